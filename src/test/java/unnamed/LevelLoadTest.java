package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * An anchored box off screen, a level loaded by an actor after another has drawn, a paint that
 * fails once and a load that leaves loading set.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelLoadTest {
    @BeforeClass
    public static void boot() throws Exception {
        byte[] start = Harness.bytes(63, 8, 'a', 0, 63, 2, 1);
        byte[] scene = Harness.bytes(
                63, 82, 63, 1, 17, 0, 63, 1, 26, 0, 63, 1, 46, 0, // 0: view (0, 0), spawn A, B and C
                13, 2, 14, // 14: wait
                5, 2, 0, 2, 0, 13, 1, 15, 14, // 17: A at (40, 40) draws frame 15
                5, 14, 0, 2, 0, 13, 63, 108, 0, 0, 10, 0, 10, 0, 1, 0, 1, 0, 2, 14, // 26: B at (232, 40): a centred box
                13, 16, 8, 53, 0, 2, 14, // 46: C: key 1 loads level 2
                63, 8, 'b', 0, 63, 2, 2); // 53
        byte[] next = Harness.bytes(
                63, 82, 63, 28, 0, -1, 0, 13, 63, 108, 0, 0, 16, 0, 16, 0, 0, 0, 0, 0, // 0: a green box
                16, 9, 30, 0, 16, 10, 38, 0, 2, 14, // 20: key 2 draws frame 1 once, key 3 loads script 9
                3, 1, 63, 28, -1, 0, 0, 14, // 30: frame 1 lies past b.png; the box turns red
                63, 2, 9); // 38: no script 9, so loading stays set
        Harness.put("allscripts1.bin", Harness.bundle(start, scene, next));
        Harness.put("a.bin", Harness.level(new int[20 * 6], 0xFFFF));
        Harness.put("b.bin", Harness.level(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 0, 0}, 0xFFFF));
        Harness.put("b.png", Harness.png(1, 1, 0));
        Harness.boot();
    }

    @Test
    public void a_boxOffScreenLeavesItsActorInPlace() throws Exception {
        Harness.frames(3);
        assertEquals(232, Actor.actors[2].worldX);
    }

    @Test
    public void b_levelLoadedAfterAnotherActorDrewShowsTheNewLevel() throws Exception {
        Harness.press('1');
        Harness.frames(3);
        assertEquals(0x00FF00, Harness.pixel(8, 8));
    }

    @Test
    public void c_frameThatFailsToPaintLosesOnlyThatFrame() throws Exception {
        Harness.press('2');
        assertEquals(0xFF0000, Harness.pixel(8, 8));
    }

    @Test
    public void d_loopKeepsRepaintingWhileLoadingStaysSet() throws Exception {
        Harness.serially(() -> CGame.gameState.keyPressed('3'));
        Harness.await(() -> Engine.loading);
        Thread.sleep(300);
        Harness.await(() -> !GameState.repaintPending);
    }
}
