/*
 * Drives a full-screen game canvas whose own thread waits for the first paint, loads screen
 * settings, key bindings and the start script, then loops once per frameIntervalMs until
 * CGame.running is false. Each pass counts updates, asks for a repaint unless one is pending and
 * sleeps out the frame; paint draws a loading bar or the engine's frame. Key events are matched
 * against keyMap triples into three per-slot flag arrays that pause and resume clear. painting and
 * repaintPending are shared by the loop thread and paint.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameState extends Canvas implements Runnable
{
    /**
     * Key codes in groups of three, one group per action slot; 81 entries come from the level map
     * and the rest stay zero, which never matches because updateKeys ignores code 0.
     */
    private static short[] keyMap;
    /**
     * Per-slot press flags: set when a mapped key goes down, slot 30 for any mapped key, slot 31
     * on pause.
     */
    public static byte[] pressFlags;
    /**
     * Per-slot release flags, with slot 30 for any mapped key and slot 31 set on resume.
     */
    public static byte[] releaseFlags;
    /**
     * Per-slot held state: 1 after a press, 0 after the matching release.
     */
    public static byte[] heldFlags;
    public static int selectedIndex;
    public static int currentLevel;
    public static int tickCount;
    public static int mode;
    public static int frameIntervalMs;
    private Thread gameThread;
    public static boolean debugMode;
    public static long elapsedTicks;
    public static long lastInputTime;
    private static boolean initialized;
    private long fpsWindowStart;
    private long updateNow;
    private long updateCounter;
    public static int fps;
    private int fpsRunningSum;
    private long drawWindowStart;
    private long drawNow;
    private long drawCounter;
    private int drawFps;
    /**
     * Ten values from the screen header; loadKeyMap substitutes them for small nonzero map bytes.
     */
    public static short[] keyCodes; 
    public static byte state; 
    public static boolean started;
    /**
     * -1 when no sound setting is saved; otherwise 1 or 0 for the setting stored at pause.
     */
    private static byte savedSoundState;
    public static boolean painting; 
    /**
     * Set by the loop before it repaints and cleared by paint, so the loop never queues a second
     * repaint while one is outstanding.
     */
    public static boolean repaintPending;
    private volatile boolean painted;
    private static long lastFrameTime;
    private static long nextFrameDeadline; 
    private long lastTickMark;
    public static int scaleFactor;
    private int[] fpsHistory;
    private int fpsIndex;
    private static boolean timerStarted;

    /**
     * Reads /id.ent: a count byte, then records with a screen width and height. A record matching
     * the canvas size, or the first record when acceptAny is true, supplies keyCodes and the
     * SoundPlayer mode, volume and pan, and ends the scan. Returns true only on a size match; read
     * errors are swallowed.
     */
    private boolean loadHeader(final boolean acceptAny) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        boolean matched = false;
        try {
            final InputStream in = Engine.openResource("/id.ent");
            for (int count = in.read(), i = 0; i < count; ++i) {
                Engine.readWord(in);
                final int recordWidth = Engine.readWord(in);
                final int recordHeight = Engine.readWord(in);
                if (recordWidth == width && recordHeight == height) {
                    matched = true;
                }
                Engine.skipWord(in);
                Engine.skipWord(in);
                if (matched || acceptAny) {
                    in.read();
                    in.read();
                    in.read();
                    in.read();
                    in.read();
                    in.read();
                    in.read();
                    in.read();
                    in.read();
                    for (int j = 0; j < 10; ++j) {
                        GameState.keyCodes[j] = (short)Engine.readWord(in);
                    }
                    SoundPlayer.mode = in.read();
                    SoundPlayer.volume = in.read();
                    SoundPlayer.pan = in.read();
                    in.read();
                    in.read();
                    break;
                }
                in.skip(54L);
            }
            in.close();
            System.gc();
        }
        catch (Exception ex) {}
        return matched;
    }
    
    /**
     * Scans /k.map for the record whose id byte equals level, skipping 81 bytes per other
     * record, and loads its 81 bytes into keyMap. Example: records 0 then 2, asking for 2, reads
     * id 0, skips, reads id 2 and loads. Returns false at end of stream or on a read error.
     */
    public static boolean loadKeyMap(final int level) {
        GameState.currentLevel = level;
        int id = -1;
        int code = -1;
        InputStream in = null;
        try {
            in = Engine.openResource("/k.map");
            while (id != level) {
                id = in.read();
                if (id == -1) {
                    in.close();
                    return false;
                }
                if (level != id) {
                    in.skip(81L);
                }
            }
            for (int i = 0; i < 81; ++i) {
                code = in.read();
                // Nonzero bytes below 20 are indices into keyCodes offset by one, e.g. byte 3
                // becomes keyCodes[2].
                if (code < 20 && code != 0) {
                    code = GameState.keyCodes[code - 1];
                }
                GameState.keyMap[i] = (short)code;
            }
            in.close();
            System.gc();
            return true;
        }
        catch (Exception ex) {
            try {
                in.close();
            }
            catch (Exception ex2) {}
            return false;
        }
    }
    
    public GameState() {
        this.fpsWindowStart = 0L;
        GameState.started = false;
        this.painted = false;
        this.lastTickMark = 0L;
        this.fpsHistory = new int[16];
        this.setFullScreenMode(true);
        GameState.keyMap = new short[90];
        GameState.heldFlags = new byte[33];
        GameState.pressFlags = new byte[33];
        GameState.releaseFlags = new byte[33];
        (this.gameThread = new Thread(this)).start();
    }
    
    public void startGame() {
        // The first pass accepts only an exact screen-size match.
        if (!this.loadHeader(false)) { 
            this.loadHeader(true); // in case screen size is different
        }
        // The level id is state doubled, e.g. state 1 loads map record 2.
        loadKeyMap((byte)(GameState.state << 1));
        Engine.screenWidth = this.getWidth(); // set screen w/h in Engine
        Engine.screenHeight = this.getHeight();
        Engine.clipWidth = Engine.screenWidth; // set clip w/h in Engine
        Engine.clipHeight = Engine.screenHeight;
        GameState.frameIntervalMs = 100;
        clearFlags(); // set all key flags to 0
        Actor.startGame("Startscript.bin");
        System.gc();
        GameState.elapsedTicks = 0L;
        GameState.lastInputTime = System.currentTimeMillis();
        GameState.started = true;
    }
    
    public static void updateKeys(final int keyCode, final byte pressed, final boolean b2) {
        int slot = 0;
        if (keyCode == 0) {
            return; // if no keycode
        }
        if (pressed != 0) { // if keyPressed
            // Each triple is one slot; a key listed in several triples marks every one of them,
            // and the last such slot below 13 becomes selectedIndex.
            for (int i = 0; i < GameState.keyMap.length; i += 3) {
                if (GameState.keyMap[i] == keyCode || GameState.keyMap[i + 1] == keyCode || GameState.keyMap[i + 2] == keyCode) {
                    GameState.pressFlags[slot] = 1;
                    GameState.heldFlags[slot] = 1;
                    if (GameState.pressFlags[30] == 0) {
                        GameState.pressFlags[30] = 1;
                    }
                    if (slot < 13) {
                        selectedIndex = slot;
                    }
                }
                ++slot;
            }
        }
        else { // if keyReleased
            for (int j = 0; j < GameState.keyMap.length; j += 3) {
                if (keyMap[j] == keyCode || GameState.keyMap[j + 1] == keyCode || GameState.keyMap[j + 2] == keyCode) {
                    GameState.releaseFlags[slot] = 1;
                    GameState.heldFlags[slot] = 0;
                    if (GameState.releaseFlags[30] == 0) {
                        GameState.releaseFlags[30] = 1;
                    }
                }
                ++slot;
            }
        }
    }
    
    public void keyPressed(final int key) {
        GameState.lastInputTime = System.currentTimeMillis();
        updateKeys(key, (byte)1, true);
    }

    public void keyReleased(final int key) {
        GameState.lastInputTime = System.currentTimeMillis();
        updateKeys(key, (byte)0, true);
    }
    
    public static void clearFlags() {
        for (int i = 0; i < 32; ++i) {
            GameState.heldFlags[i] = (GameState.pressFlags[i] = (GameState.releaseFlags[i] = 0));
        }
    }
    
    public static void resumeGame() {
        clearFlags();
        GameState.releaseFlags[31] = 1;
        GameState.releaseFlags[30] = 1;
        // Sound is restored only if a pause saved it, and the marker returns to -1 so the next
        // pause saves again.
        if (GameState.savedSoundState != -1) {
        	CGame.soundOn = (GameState.savedSoundState != 0);
        }
        GameState.savedSoundState = -1;
        // Clearing both flags unblocks paint and the loop's repaint.
        GameState.painting = false;
        GameState.repaintPending = false;
    }
    
    public static void pauseGame() {
        clearFlags();
        GameState.pressFlags[31] = 1;
        GameState.pressFlags[30] = 1;
        // Only the first of repeated pauses saves the sound setting, so a second pause cannot
        // store the already muted value.
        if (GameState.savedSoundState == -1) {
            GameState.savedSoundState = (byte)(CGame.soundOn ? 1 : 0);
            CGame.soundOn = false;
        }
    }
    
    public void showNotify() {
        resumeGame();
    }
    
    public void hideNotify() {
        pauseGame();
    }
    
    public void suspend() {
        pauseGame();
    }
    
    private final void drawOverlay(final Graphics graphics) {
    }
    
    public void paint(final Graphics graphics) {
        if (!CGame.running) {
            return;
        }
        if (Engine.loading) {
            // The loading bar is 15 px high, 10 px from each side, its top 128 px above the bottom
            // edge; e.g. 240x320 at progress 50 gives a frame from y 192 with 107 px of bright
            // fill in a 214 px track.
            int w = this.getWidth();
            int h = this.getHeight();
            int border = 10;
            
            int top = h - 64 - 15;
            int outerBottom = h - 64;
            int fillTop = outerBottom - 64;
            int fillBottom = fillTop + 15;
            int fillRight = w - 10;
            int intWidth = fillRight - border;
            int barWidth = (intWidth - 6) * Engine.progress / 100;
            
            graphics.setClip(0, 0, w, h);
            graphics.setColor(13, 0, 128);
            graphics.drawRect(border, fillTop, fillRight - border, fillBottom - fillTop);
            graphics.setColor(196, 0, 5);
            graphics.fillRect(border + 3, fillTop + 3, barWidth, fillBottom - fillTop - 6 + 1);
            graphics.setColor(89, 0, 2);
            graphics.fillRect(border + 3 + barWidth, fillTop + 3, fillRight - border - barWidth - 6, fillBottom - fillTop - 6 + 1);
            GameState.repaintPending = false;
            return;
        }
        // Set before the started check so that the first paint releases run's wait and loading
        // begins.
        this.painted = true;
        if (!GameState.started) {
            return;
        }
        // Skips a paint that arrives while another is still in progress.
        if (GameState.painting) {
        	return;
        }
        GameState.painting = true;
        int screenWidth = Engine.screenWidth;
        int screenHeight = Engine.screenHeight;
        try {
            if (Engine.buffered) Engine.renderFrame(graphics);
            this.drawOverlay(graphics);
            this.drawNow = System.currentTimeMillis();
            this.drawCounter++;
            if (this.drawNow - this.drawWindowStart > 999L) {
                this.drawFps = (int)this.drawCounter;
                this.drawCounter = 0L;
                this.drawWindowStart = System.currentTimeMillis();
            }
            GameState.painting = false;
            GameState.repaintPending = false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            GameState.painting = false;
            GameState.repaintPending = false;
        }
    }
    
    /**
     * Counts loop passes; once more than 999 ms have passed since the window began, fps takes the
     * count and a new window starts. Engine.tick runs here only in debug mode.
     */
    public void updateFps() {
        if (GameState.debugMode) { Engine.tick(); }
        
        this.updateNow = System.currentTimeMillis();
        this.updateCounter++;
        
        if (this.updateNow - this.fpsWindowStart > 999L) {
            GameState.fps = (int)this.updateCounter;
            this.updateCounter = 0L;
            this.fpsWindowStart = System.currentTimeMillis();
        }
    }
    
    public void run() {
        if (!GameState.started) {
            try {
                // wait for the first paint before loading
                for (;!this.painted; Thread.sleep(10L)) {}
            }
            catch (InterruptedException ex) {}
            this.startGame();
        }
        do {
            if (!GameState.timerStarted) {
                GameState.nextFrameDeadline = System.currentTimeMillis();
                GameState.timerStarted = true;
            }
            final long currentTimeMillis = System.currentTimeMillis();
            this.updateFps();
            // fpsHistory is a 16-entry ring of fps samples; subtracting the overwritten sample
            // before adding the new one keeps fpsRunningSum equal to the sum of the last 16, and the
            // 0xF mask wraps index 15 to 0.
            this.fpsIndex++;
            this.fpsIndex &= 0xF;
            this.fpsRunningSum = this.fpsRunningSum-this.fpsHistory[this.fpsIndex];
            this.fpsRunningSum = this.fpsRunningSum + GameState.fps;
            this.fpsHistory[this.fpsIndex] = GameState.fps;
            // serviceRepaints blocks until the queued paint has run, so drawing happens within
            // this pass.
            if (!repaintPending) {
                GameState.repaintPending = true;
                this.repaint();
                this.serviceRepaints();
            }
            GameState.lastFrameTime = System.currentTimeMillis();
            // Sleeps the rest of the frame: a pass taking 30 ms at 100 ms per frame sleeps 70, and
            // an overrun skips the sleep.
            final long delay = GameState.frameIntervalMs - (GameState.lastFrameTime - currentTimeMillis);
            if (delay > 0L) {
                try {
                    Thread.sleep(delay);
                }
                catch (InterruptedException ex2) {}
                GameState.nextFrameDeadline = currentTimeMillis + GameState.frameIntervalMs;
            }
            else {
                GameState.nextFrameDeadline += GameState.frameIntervalMs;
            }
        } while (CGame.running);
        // suspend runs pauseGame, clearing input and muting sound, before CGame.reset.
        CGame.gameState.suspend();
        CGame.reset();
    }
    
    static {
        GameState.currentLevel = 0;
        GameState.tickCount = 0;
        GameState.mode = 0;
        GameState.debugMode = false;
        GameState.initialized = false;
        GameState.keyCodes = new short[10];
        GameState.state = 0;
        GameState.savedSoundState = -1;
        GameState.painting = false;
        GameState.repaintPending = false;
        GameState.lastFrameTime = 0L;
        GameState.nextFrameDeadline = 0L;
        GameState.scaleFactor = 1;
        GameState.timerStarted = false;
    }
}
