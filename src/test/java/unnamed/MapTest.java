/*
 * Boots one engine for the whole class and loads a level whose tile map, second map layer and
 * actors the tests read back through screen pixels, registers and actor fields. The start script
 * names the resources, then waits for key 9, so boot() can install its screen watcher before the
 * load begins. The tests run in name order on that shared state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level with a tile sheet, a second sheet and two map layers: drawing, collision, screen modes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00, WHITE = 0xFFFFFF;
    /**
     * Written by the Harness.onScreen callback and read by the test thread, hence volatile.
     */
    static volatile boolean barShown;
    static volatile int barProgress;

    @BeforeClass
    public static void boot() throws Exception {
        byte[] start = Harness.bytes(
                63, 4, 't', 's', 0, 63, 3, 't', '2', 0, 63, 64, 's', 's', 0, 63, 90, 'l', 'y', 0, 63, 8, 'l', 'v', 0,
                13, 16, 16, 32, 0, 2, 14, // 25: wait for key 9
                63, 230, 63, 2, 1); // 32: load level 1 with the loading bar
        // Each spawn in the first line jumps to a byte position given in the comments below, so
        // adding or removing a byte before an entry shifts every later position and breaks the
        // spawns.
        byte[] scene = Harness.bytes(
                63, 82, 63, 1, 41, 0, 63, 1, 57, 0, 63, 1, 68, 0, 63, 1, 82, 0, 63, 1, 118, 0, 63, 1, 130, 0,
                13, 16, 15, 33, 0, 2, 14, // 22: key 8: the level without tiles
                63, 4, 'n', 'o', 0, 63, 2, 2, // 33
                5, 6, 0, 9, 0, 13, 63, 107, 0, 4, 63, 17, 4, 1, 0, 14, // 41: W walks right, register 4
                5, 3, 0, 9, 0, 63, 7, 13, 1, 0, 14, // 57: S1 snaps to the floor
                5, 5, 0, 9, 0, 6, 0, 0, 63, 7, 13, 1, 0, 14, // 68: S2 snaps onto the slope
                5, 7, 0, 5, 0, 7, 0, 0, -1, 5, 63, 17, 5, 7, 16, 0, 0, 2, 63, 17, 6, // 82: P probes
                5, 8, 0, 5, 0, 6, 0, 0, 63, 9, 0, 63, 17, 7, 0,
                63, 19, 3, 5, 2, 0, 3, 0, 13, 1, 0, 14, // 118: M1 in the 15-cell screen grid
                63, 19, 1, 63, 104, 10, 20, 5, 13, 1, 0, 14); // 130: M2 10, 20 from the screen's centre
        byte[] bare = Harness.bytes(63, 82, 63, 28, 0, 0, -1, 13, 63, 108, 0, 0, 16, 0, 16, 0, 0, 0, 0, 0, 2, 14);
        Harness.put("allscripts1.bin", Harness.bundle(start, scene, bare));
        // Both arrays are 20 by 20 cells, indexed row * 20 + column: one holds tile numbers, the
        // other collision codes.
        byte[] tiles = new byte[400];
        byte[] codes = new byte[400];
        tiles[0] = 3;
        tiles[1] = 5;
        tiles[3] = 4;
        // Row 10 (indices 200 to 219) becomes a floor of tile 2 and code 127 across every column,
        // and column 8 of rows 0 to 9 a wall of code 127; the ternary leaves the lower rows of
        // column 8 as they were. With 16-pixel cells the wall starts at x 128, which d's walker
        // stops short of at 123, and the floor starts at y 160, just under e's 159.
        for (int i = 0; i < 20; i++) {
            tiles[200 + i] = 2;
            codes[200 + i] = 127;
            codes[i * 20 + 8] = i < 10 ? (byte) 127 : codes[i * 20 + 8];
        }
        // A code 2 cell in row 9 (y 144 to 159), which e's second actor settles on at y 148, above
        // the floor.
        codes[9 * 20 + 5] = 2;
        // Read back by P's probe into register 5, as c checks.
        codes[5 * 20 + 7] = 9;
        byte[] layer = new byte[400];
        layer[2] = 1;
        Harness.put("ts.map", Harness.map(20, 20, tiles, codes));
        Harness.put("ly.map", Harness.map(20, 20, layer, null));
        // The second sheet's first tile lies under the tile sheet's transparent first tile.
        Harness.put("ts.png", Harness.tiles(0, 0xFFFF0000, 0xFF00FF00));
        Harness.put("t2.png", Harness.tiles(0xFF0000FF, 0xFF0000FF));
        Harness.put("ss.png", Harness.tiles(0xFFFFFF00));
        Harness.put("lv.bin", Harness.level(new int[] {0, 0, 8, 8, -4, -8}, 0xFFFF));
        Harness.put("lv.png", Harness.tiles(0xFFFFFFFF));
        Harness.boot();
        Harness.onScreen(image -> {
            int[] rgb = new int[2];
            image.getRGB(rgb, 0, 2, 10, 99, 2, 1);
            // Counts a frame only while Engine.loading is set and the sampled pixel has the bar's
            // colour, and keeps the highest progress seen.
            if (Engine.loading && rgb[0] == 0xFF0D0080) {
                barShown = true;
                barProgress = Math.max(barProgress, Engine.progress);
            }
        });
        // The press releases the start script only once the watcher is in place; the 40 frames
        // cover the load and the actors' movement, and tests a to f then read the result without
        // stepping further.
        Harness.press('9');
        Harness.frames(40);
    }

    @Test
    public void a_loadingBarShowsWhileTheLevelLoads() throws Exception {
        assertTrue(barShown);
        assertEquals(100, barProgress);
        assertEquals(0, Harness.pixel(10, 99));
    }

    @Test
    public void b_mapLayersAndSheetsAreDrawn() throws Exception {
        assertEquals(GREEN, Harness.pixel(8, 8));
        assertEquals(BLUE, Harness.pixel(24, 8));
        assertEquals(YELLOW, Harness.pixel(40, 8));
        assertEquals(0, Harness.pixel(56, 8));
        assertEquals(RED, Harness.pixel(8, 168));
    }

    @Test
    public void c_tileCodesAreProbed() {
        assertEquals(9, Actor.registers[5]);
        assertEquals(127, Actor.registers[6]);
        assertEquals(1, Actor.registers[7]);
    }

    @Test
    public void d_blockedStepStops() {
        assertEquals(123, Actor.actors[1].worldX);
        assertEquals(127, Actor.registers[4]);
    }

    @Test
    public void e_actorSnapsOntoFloorAndSlope() {
        assertEquals(159, Actor.actors[2].worldY);
        assertEquals(148, Actor.actors[3].worldY);
    }

    @Test
    public void f_screenModesPlaceActors() throws Exception {
        assertEquals(WHITE, Harness.pixel(28, 46));
        assertEquals(WHITE, Harness.pixel(35, 53));
        assertEquals(0, Harness.pixel(36, 53));
        assertEquals(WHITE, Harness.pixel(94, 122));
        assertEquals(WHITE, Harness.pixel(101, 129));
        assertEquals(0, Harness.pixel(102, 129));
    }

    @Test
    public void g_missingSheetAndMapLeaveTheLevelWithoutTiles() throws Exception {
        // Key 8 switches to a level whose sheet and map cannot be found, so this test has to stay
        // last.
        Harness.press('8');
        Harness.frames(3);
        assertTrue(CGame.running);
        assertTrue(Engine.noTiles);
        assertNull(Engine.tileImages);
        assertEquals(BLUE, Harness.pixel(8, 8));
        assertEquals(0, Harness.pixel(8, 168));
    }
}
