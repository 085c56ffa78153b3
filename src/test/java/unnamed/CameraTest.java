package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The camera on a 320x320 map: following, its edges, cursor mode 1, scrolling to a row, warps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CameraTest {
    @BeforeClass
    public static void boot() throws Exception {
        byte[] start = Harness.bytes(63, 4, 't', 's', 0, 63, 2, 1);
        byte[] scene = Harness.bytes(
                5, 10, 0, 10, 0, 13, 63, 82, // 0: at (168, 168), the camera on it every frame
                16, 8, 38, 0, 16, 9, 44, 0, 16, 10, 50, 0, 16, 11, 54, 0, 16, 12, 58, 0, 16, 13, 62, 0, 16, 14, 68, 0,
                2, 14, // 36: yield, loop
                5, 19, 0, 19, 0, 21, // 38: key 1: to (312, 312)
                5, 10, 0, 10, 0, 21, // 44: key 2: to (168, 168)
                6, 80, 0, 21, // 50: key 3: 20 pixels right
                63, 13, 1, 21, // 54: key 4: cursor mode 1
                63, 62, 12, 21, // 58: key 5: scroll to row 12
                63, -39, 16, 0, 0, 21, // 62: key 6: warp, 16 rows scrollable
                5, 1, 0, 1, 0, 21); // 68: key 7: to (24, 24)
        Harness.put("allscripts1.bin", Harness.bundle(start, scene));
        Harness.put("ts.map", Harness.map(20, 20, new byte[400], new byte[400]));
        Harness.put("ts.png", Harness.tiles(0xFFFF0000));
        Harness.boot();
    }

    private static void assertView(int x, int y) {
        assertEquals(x, Engine.viewX);
        assertEquals(y, Engine.viewY);
    }

    @Test
    public void a_viewFollowsAnActorAndStopsAtTheEdges() throws Exception {
        // Centred on the actor 48 pixels up: (168 - 88, 120 - 110).
        assertView(80, 10);
        Harness.press('1');
        assertView(144, 100);
        Harness.press('2');
        assertView(80, 10);
    }

    @Test
    public void b_cursorModeOneKeepsTheViewForSmallMovesAndJumpsForLarge() throws Exception {
        Harness.press('4');
        Harness.press('3');
        assertView(80, 10);
        Harness.press('7');
        assertView(0, 0);
    }

    @Test
    public void c_scrollsToARow() throws Exception {
        Harness.press('5');
        assertView(0, 82);
    }

    @Test
    public void d_warpChangesTheScrollableArea() throws Exception {
        Harness.press('6');
        assertView(0, 36);
    }
}
