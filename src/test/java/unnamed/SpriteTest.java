/*
 * Loads a level whose sheet holds five 8 by 8 frames in red, green, blue, yellow and magenta, with
 * a scene that centres the view on a director and spawns five actors to draw them. Each test steps
 * frames and reads screen pixels or registers. No method order is set, so each check has to hold
 * whatever the tests before it left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** A level's frames drawn by actors: position, animation, priority and shake. */
public class SpriteTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00, MAGENTA = 0xFF00FF;

    @BeforeClass
    public static void boot() throws Exception {
        byte[] start = Harness.bytes(63, 8, 'l', 'v', 0, 63, 2, 1);
        byte[] scene = Harness.bytes(
                63, 104, 12, -12, 10, // 0: the director to (188, 208)
                63, 82, // 5: the camera on it: view (100, 50)
                63, 1, 45, 0, 63, 1, 58, 0, 63, 1, 70, 0, 63, 1, 79, 0, 63, 1, 92, 0, // 7: spawn A to E
                63, 79, 1, // 27: one sort pass a frame
                16, 4, 38, 0, // 30: fire: shake
                2, 10, 27, 0, // 34: yield, loop
                63, 181, 4, 0, 1, 6, 21, // 38: shake by 4, 0 every frame for 6 frames
                5, 10, 0, 6, 0, 13, 19, 0, 3, 1, 2, 1, 14, // 45: A at (168, 104) animates frames 0-2
                5, 12, 0, 8, 0, 63, 92, 1, 13, 1, 3, 14, // 58: B at (200, 136), priority 1, frame 3
                5, 12, 0, 8, 0, 13, 1, 4, 14, // 70: C at (200, 136), frame 4
                5, 40, 0, 6, 0, 3, 0, 13, 4, 10, 1, 0, 14, // 79: D off screen at (648, 104) counts in register 10
                5, 7, 0, 4, 0, 13, 4, 11, 18, 0, 3, 2, 14); // 92: E at (120, 72) counts in register 11
        Harness.put("allscripts1.bin", Harness.bundle(start, scene));
        // Frame i takes the 8-pixel strip at x i * 8 of a 40 by 8 sheet filled with colours[i]; p
        // / 8 * 40 + i * 8 + p % 8 places pixel p of that strip in rows of 40 pixels.
        int[] colours = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFFFF00FF};
        int[] frames = new int[30];
        int[] pixels = new int[40 * 8];
        for (int i = 0; i < 5; i++) {
            System.arraycopy(new int[] {i * 8, 0, 8, 8, -4, -4}, 0, frames, i * 6, 6);
            for (int p = 0; p < 64; p++) {
                pixels[p / 8 * 40 + i * 8 + p % 8] = colours[i];
            }
        }
        Harness.put("lv.bin", Harness.level(frames, 0xFFFF));
        Harness.put("lv.png", Harness.png(40, 8, pixels));
        Harness.boot();
        Harness.frames(5);
    }

    @Test
    public void frameShowsAtItsWorldPositionLessTheView() throws Exception {
        // A at (168, 104), less the view (100, 50), is (68, 54); with the frame's -4 offsets its
        // square covers x 64 to 71 and y 50 to 57, so the pixels just outside stay black.
        assertEquals(100, Engine.viewX);
        assertEquals(50, Engine.viewY);
        assertTrue(Harness.pixel(64, 50) != 0);
        assertTrue(Harness.pixel(71, 57) != 0);
        assertEquals(0, Harness.pixel(63, 54));
        assertEquals(0, Harness.pixel(72, 54));
        assertEquals(0, Harness.pixel(68, 58));
    }

    @Test
    public void animationFlipsThroughItsFrames() throws Exception {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            // (68, 54) is A's centre; over 8 frames it must show frames 0 to 2 and nothing else.
            seen.add(Harness.pixel(68, 54));
            Harness.frames(1);
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(RED, GREEN, BLUE)), seen);
    }

    @Test
    public void actorsOutsideTheViewAreCulled() throws Exception {
        Harness.frames(3);
        // D, off screen, has counted only once, while E keeps counting and draws at (120, 72) less
        // the view, which is (20, 22).
        assertEquals(1, Actor.registers[10]);
        assertTrue(Actor.registers[11] > 3);
        assertTrue(Harness.pixel(20, 22) != 0);
    }

    @Test
    public void higherPriorityDrawsOver() throws Exception {
        // B and C overlap at (200, 136), screen (100, 86), and B's priority 1 puts its yellow
        // frame over C's magenta.
        assertEquals(YELLOW, Harness.pixel(100, 86));
    }

    @Test
    public void shakeMovesWorldDrawingThenStops() throws Exception {
        Harness.serially(() -> CGame.gameState.keyPressed(Harness.FIRE));
        boolean right = false;
        boolean left = false;
        // At rest the yellow square covers x 96 to 103; a 4-pixel shake reaches 107 to the right
        // and 93 to the left, each of which must show in the 6 frames, and three frames after
        // release the square is back, with 103 yellow and 107 black.
        for (int i = 0; i < 6; i++) {
            Harness.frames(1);
            right |= Harness.pixel(107, 86) == YELLOW;
            left |= Harness.pixel(93, 86) == YELLOW;
        }
        Harness.serially(() -> CGame.gameState.keyReleased(Harness.FIRE));
        Harness.frames(3);
        assertTrue(right && left);
        assertEquals(0, Harness.pixel(107, 86));
        assertEquals(YELLOW, Harness.pixel(103, 86));
    }
}
