/*
 * The MIDlet: the first start creates the GameState canvas, whose thread runs the game until
 * running is false and then calls reset, which stops the sound and ends the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet
{
    public static GameState gameState;
    public static boolean running;
    public static boolean soundOn = true;
    public static SoundPlayer sound;
    private static CGame midlet;

    public void startApp() {
        if (!CGame.running) {
            CGame.midlet = this;
            CGame.running = true;
            CGame.gameState = new GameState();
        }
        final Display display = Display.getDisplay(this);
        if (display.getCurrent() == CGame.gameState) {
            GameState.resumeGame();
        }
        else {
            display.setCurrent(CGame.gameState);
        }
    }

    public void pauseApp() {
        CGame.gameState.suspend();
    }

    public void destroyApp(final boolean unconditional) {
        CGame.running = false;
    }

    public static void reset() {
        if (CGame.sound != null) {
            CGame.sound.stop();
        }
        CGame.midlet.notifyDestroyed();
    }
}
