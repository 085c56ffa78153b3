package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text slots: drawn with the level's font, edited, measured, wrapped and reloaded by scripts. */
public class TextTest {
    static final String[] LINES = {"AB", "HELLO", "XYZ", "N=", "GO", "MARK", "HELLO", "ONE TWO THREE FOUR", "", "LONGER", "", "OLD"};
    static final int WHITE = 0xFFFFFF;

    @BeforeClass
    public static void boot() throws Exception {
        byte[] start = Harness.bytes(63, 8, 't', 'x', 0, 63, 2, 1);
        byte[] scene = Harness.bytes(
                63, 82, 63, 1, 117, 0, 63, 1, 130, 0, 63, 1, 143, 0, 63, 1, 156, 0, // 0: spawn the drawers
                16, 8, 58, 0, 16, 9, 63, 0, 16, 10, 76, 0, 16, 11, 81, 0, 16, 12, 86, 0, // 18: keys 1 to 9
                16, 13, 92, 0, 16, 14, 102, 0, 16, 15, 112, 0, 16, 16, 171, 0,
                2, 10, 18, 0, // 54: yield, loop
                63, 87, 4, 3, 21, // 58: copy slot 1 into slot 2
                63, 131, 5, -1, -5, 1, 63, 131, 5, 0, -1, 0, 21, // 63: slot 3: -5 at the end, unsigned -1 first
                63, 158, 6, 2, 21, // 76: append slot 0 to slot 4
                63, 164, 7, 0, 21, // 81: mark slot 5 changed
                63, 133, 8, 0, 1, 21, // 86: measure slot 6 into registers 0 and 1
                63, 165, 1, 9, 10, 4, 63, 17, 2, 21, // 92: line 1 of slot 7 wrapped at 64 px into slot 8
                63, 138, 'o', 't', '.', 't', 'x', 't', 0, 21, // 102: switch to ot.txt
                63, 158, 11, 3, 21, // 112: append slot 1 to slot 9
                63, 104, 88, 20, 0, 13, 63, 20, 2, 0, 0, 2, 14, // 117: slot 0 left of (88, 20)
                63, 104, 88, 40, 0, 13, 63, 20, 2, 1, 0, 2, 14, // 130: centred on (88, 40)
                63, 104, 88, 60, 0, 13, 63, 20, 2, 2, 0, 2, 14, // 143: right of (88, 60)
                63, 104, 10, 100, 0, 13, 63, 22, 3, 1, 0, 0, 0, 2, 14, // 156: 3 characters of slot 1, fixed-width
                63, 2, 1); // 171: load this level again
        // Glyphs: 5 white pixels and a gap; '0' (slot 16) is 8 wide, which sets the fixed width.
        int[] frames = new int[448 * 6];
        for (int i = 1; i < 224; i++) {
            System.arraycopy(new int[] {0, 0, i == 16 ? 8 : 6, 8, 0, 0}, 0, frames, i * 6, 6);
        }
        int[] pixels = new int[64];
        for (int p = 0; p < 64; p++) {
            pixels[p] = p % 8 < 5 ? 0xFFFFFFFF : 0;
        }
        Harness.put("allscripts1.bin", Harness.bundle(start, scene));
        Harness.put("tx.bin", Harness.level(frames, 0, 4, 8, 8, 16, 8, 4, 8, 24, 24, 4, 4, 4));
        Harness.put("tx.png", Harness.png(8, 8, pixels));
        Harness.put("text.txt", String.join("\n", LINES).getBytes("ISO-8859-1"));
        LINES[11] = "NEW";
        Harness.put("ot.txt", String.join("\r\n", LINES).getBytes("ISO-8859-1"));
        Harness.boot();
    }

    @Test
    public void slotIsDrawnAlignedLeftCentreAndRight() throws Exception {
        // "AB" is 12 pixels wide: 5 white, a gap, 5 white, a gap.
        assertEquals(0, Harness.pixel(87, 21));
        assertEquals(WHITE, Harness.pixel(88, 21));
        assertEquals(WHITE, Harness.pixel(98, 21));
        assertEquals(0, Harness.pixel(81, 41));
        assertEquals(WHITE, Harness.pixel(82, 41));
        assertEquals(WHITE, Harness.pixel(92, 41));
        assertEquals(WHITE, Harness.pixel(76, 61));
        assertEquals(WHITE, Harness.pixel(86, 61));
        assertEquals(0, Harness.pixel(87, 61));
        // Fixed width: 8 pixels a character, 3 of "HELLO".
        assertEquals(WHITE, Harness.pixel(26, 101));
        assertEquals(0, Harness.pixel(17, 101));
        assertEquals(0, Harness.pixel(34, 101));
    }

    @Test
    public void copiesOneSlotIntoAnother() throws Exception {
        Harness.press('1');
        assertEquals("HELLO", Engine.getText(2));
    }

    @Test
    public void insertsSignedAndUnsignedNumbers() throws Exception {
        Harness.press('2');
        assertEquals("4294967295N=-5", Engine.getText(3));
    }

    @Test
    public void appendsOneSlotToAnother() throws Exception {
        Harness.press('3');
        assertEquals("GOAB", Engine.getText(4));
    }

    @Test
    public void marksSlotChanged() throws Exception {
        assertEquals(0, Engine.textFlags[5]);
        Harness.press('4');
        assertEquals(-1, Engine.textFlags[5]);
    }

    @Test
    public void measuresSlotIntoRegisters() throws Exception {
        Harness.press('5');
        // 30 by 7 pixels, in 1/64 cells of 16 pixels
        assertEquals(120, Actor.registers[0]);
        assertEquals(28, Actor.registers[1]);
    }

    @Test
    public void wrapsTextIntoLinesOfAWidth() throws Exception {
        Harness.press('6');
        assertEquals(2, Actor.registers[2]);
        assertEquals("THREE FOUR", Engine.getText(8));
    }

    @Test
    public void switchesToAnotherTextFile() throws Exception {
        Harness.press('7');
        assertEquals("NEW", Engine.getText(11));
        assertEquals("LONG", Engine.getText(9));
    }

    @Test
    public void reloadAfterATextSwitchKeepsTheFramesAndReadsTheText() throws Exception {
        Harness.press('1');
        Harness.press('7');
        // The frames must come from the Level loaded before: its table is gone now.
        new File(TextTest.class.getResource("/tx.bin").toURI()).delete();
        Harness.press('9');
        Harness.frames(2);
        assertTrue(CGame.running);
        assertEquals("XYZ", Engine.getText(2));
        assertEquals("NEW", Engine.getText(11));
        assertEquals(WHITE, Harness.pixel(88, 21));
    }

    @Test
    public void slotNeverGrowsPastItsCapacity() throws Exception {
        assertEquals("LONG", Engine.getText(9));
        assertEquals("", Engine.getText(10));
        Harness.press('8');
        assertEquals("LONG", Engine.getText(9));
        assertEquals("", Engine.getText(10));
    }
}
