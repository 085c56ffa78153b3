/*
 * Drives sound, pause, resume, saving and exit through one start script that reads a saved game,
 * then loops, dispatching keys 1 to 7 and a resume event to small handlers. Two identical one-note
 * MIDI files serve as tracks 3 and 4. The tests look into MicroEmulator's open-player list and the
 * SoundPlayer's current player through reflection to see which players stay open. They run in name
 * order: b and c turn sound back on at their end for the next test, and e ends the game and starts
 * a fresh instance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Sound, pause and resume, save and load across a restart, and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundSaveTest {
    @BeforeClass
    public static void boot() throws Exception {
        byte[] start = Harness.bytes(
                63, 39, 63, 17, 0, 63, 40, 1, 0, // 0: load: register 0 = loaded, register 1 = word 0
                16, 8, 45, 0, 16, 9, 60, 0, 16, 10, 62, 0, 16, 11, 69, 0, 16, 12, 73, 0, // 9: keys 1 to 7
                16, 13, 77, 0, 16, 14, 84, 0, 17, 31, 91, 0, // 29: and the resume
                2, 10, 9, 0, // 41: yield, loop
                30, 3, 210, 4, -1, 1, 41, 3, 0, 63, 38, 63, 17, 2, 21, // 45: word 0 = 1234, save: register 2
                63, 5, // 60: exit
                63, 216, 2, 63, 0, 3, 21, // 62: loop for ever, play track 3
                63, 45, 0, 21, // 69: sound off
                63, 45, 1, 21, // 73: sound on
                63, 0, 3, 63, 0, 4, 21, // 77: play track 3, then track 4
                63, 0, 3, 63, 45, 0, 21, // 84: play track 3, then sound off
                4, 5, 21); // 91: count resumes in register 5
        Harness.put("allscripts1.bin", Harness.bundle(start));
        // A note on at tick 0 and off at tick 480, with 24 ticks a beat, makes a track 20 beats
        // long.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 480));
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, midi);
        Harness.put("3.mid", midi.toByteArray());
        Harness.put("4.mid", midi.toByteArray());
        Harness.boot();
    }

    /** The players that MicroEmulator holds open, as a track left playing would stay. */
    private static List<?> openPlayers() throws ReflectiveOperationException {
        // Field.get returns MicroEmulator's list object itself, so each call shows the players
        // open at that moment.
        Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        return (List<?>) field.get(null);
    }

    /**
     * Reads the player that CGame.sound holds now, where null means nothing is playing; a
     * reflection failure becomes an AssertionError so callers, including await lambdas, need not
     * handle a checked exception.
     */
    private static Player player() {
        try {
            Field field = SoundPlayer.class.getDeclaredField("player");
            field.setAccessible(true);
            return (Player) field.get(CGame.sound);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void a_loadingWithNoSavedGameReturnsZero() {
        // Nothing has been saved when the start script loads, so both the loaded flag and word 0
        // read as zero.
        assertEquals(0, Actor.registers[0]);
        assertEquals(0, Actor.registers[1]);
    }

    @Test
    public void b_trackPlaysAndStopsWhenSoundIsTurnedOff() throws Exception {
        Harness.press('3');
        Harness.await(() -> CGame.sound != null && player() != null);
        Player player = player();
        assertEquals(Player.STARTED, player.getState());
        // A loop count of -1 is the MMAPI setting for looping for ever, which the handler behind
        // key 3 asks for.
        Field loops = player.getClass().getDeclaredField("iLoopCount");
        loops.setAccessible(true);
        assertEquals(-1, loops.getInt(player));
        assertEquals(80, SoundPlayer.volume);
        Harness.press('4');
        // Turning sound off both clears the held player and closes it, so no open player is left
        // behind.
        assertNull(player());
        assertEquals(Player.CLOSED, player.getState());
        assertFalse(CGame.soundOn);
        Harness.press('5');
        assertTrue(CGame.soundOn);
    }

    /**
     * Runs the frame that takes key on MicroEmulator's event thread while holding the player's
     * lock, so the workers that the frame starts begin only after all its sound requests.
     */
    private static void frameHoldingTheSound(int key) throws InterruptedException {
        // keyReleased runs after the lock is dropped, and frames(3) gives the workers time to act
        // on the frame's requests.
        Harness.serially(() -> {
            synchronized (CGame.sound) {
                CGame.gameState.keyPressed(key);
                CGame.gameState.serviceRepaints();
            }
            CGame.gameState.keyReleased(key);
        });
        Harness.frames(3);
    }

    @Test
    public void c_onlyTheLastSoundRequestOfAFrameStays() throws Exception {
        // Key 6 asks for track 3 and then track 4 in one frame; exactly one player stays open, and
        // it is the held one.
        frameHoldingTheSound('6');
        Harness.await(() -> player() != null);
        assertEquals(Collections.singletonList(player()), openPlayers());
        frameHoldingTheSound('7');
        // Key 7 plays track 3 and then turns sound off in the same frame, so nothing is held or
        // open; key 5 restores sound for d.
        assertNull(player());
        assertTrue(openPlayers().isEmpty());
        Harness.press('5');
    }

    @Test
    public void d_pauseMutesAndResumeRestores() throws Exception {
        // Showing another screen hides the game canvas, which mutes sound; showing the canvas
        // again restores it.
        Harness.serially(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("away")));
        Harness.await(() -> !CGame.soundOn);
        Harness.serially(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(CGame.gameState));
        Harness.await(() -> CGame.soundOn);
        Harness.frames(2);
        int resumes = Actor.registers[5];
        // pauseApp has muted by the time it returns, as the assertion runs straight after it;
        // startApp takes effect over the next frames, and the script's resume handler counts it
        // exactly once in register 5.
        Harness.serially(() -> MIDletBridge.getMIDletAccess().pauseApp());
        assertFalse(CGame.soundOn);
        Harness.serially(() -> {
            try {
                MIDletBridge.getMIDletAccess().startApp();
            } catch (MIDletStateChangeException e) {
                throw new AssertionError(e);
            }
        });
        Harness.frames(3);
        assertTrue(CGame.soundOn);
        assertEquals(resumes + 1, Actor.registers[5]);
        // A track must start again after the resume.
        Harness.press('3');
        Harness.await(() -> player() != null);
    }

    @Test
    public void e_savedWordReadsBackAfterTheGameStartsAgain() throws Exception {
        // Key 1 stores 1234 in word 0 and saves, and register 2 gets the save's result, 1.
        Harness.press('1');
        assertEquals(1, Actor.registers[2]);
        Harness.press('2');
        // Key 2 exits; once the current MIDlet is no longer a CGame, initMIDlet starts a fresh
        // one, Harness.started waits for it, and the new run's start script reads the saved word
        // back.
        Harness.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof CGame));
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Harness.started();
        assertEquals(1, Actor.registers[0]);
        assertEquals(1234, Actor.registers[1]);
    }
}
