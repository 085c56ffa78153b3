/*
 * Runs on the shipped data in a fixed order. The first test checks pixels at the box's edges after
 * a few frames; the second presses fire on MicroEmulator's event thread and waits for the MIDlet
 * to end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The shipped data: the start script draws its box until fire ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {
    @BeforeClass
    public static void boot() throws Exception {
        Harness.boot();
    }

    @Test
    public void a_bootsFromTheShippedDataAndDrawsTheBox() throws Exception {
        Harness.frames(3);
        assertEquals(176, Engine.screenW);
        assertEquals(0x28A028, Harness.pixel(88, 110));
        // The box is filled with 0x28A028; x 56 is its left edge, and x 55 already lies outside
        // it.
        assertEquals(0x28A028, Harness.pixel(56, 86));
        assertEquals(0, Harness.pixel(55, 86));
        assertEquals(0, Harness.pixel(120, 110));
    }

    @Test
    public void b_firePressEndsTheGameAndTheMIDlet() throws Exception {
        Harness.serially(() -> CGame.gameState.keyPressed(Harness.FIRE));
        Harness.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof CGame));
        assertFalse(CGame.running);
    }
}
