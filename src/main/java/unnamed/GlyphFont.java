/*
 * Derives an advance width for each of 224 character slots from paired Level entries, then
 * measures and draws byte strings with that table. charIndex gives the slot used both for the
 * width table and for the glyph's two tiles, at baseOffset plus the slot and 224 further on. Every
 * advance is the slot width plus Engine.letterSpacing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Bitmap font whose glyphs are tile pairs of a Level, starting at baseOffset.
public class GlyphFont {
    public byte[] widths;
    public int baseOffset;
    
    public GlyphFont(final Level tileRenderer, final int baseOffset) {
        int n = 0;
        this.baseOffset = baseOffset;
        this.widths = new byte[224];
        // Slot i pairs frame i+baseOffset with frame i+baseOffset+224; width runs from the left
        // offset to offset plus frame width, minus one. Example: offset 2, width 5 and no width on
        // the second frame gives 2+5-2-1 = 4.
        for (int i = 1; i < 224; ++i) {
            final int n2 = i + this.baseOffset;
            final byte alphaByte = tileRenderer.offsetLeft(n2);
            final byte alphaByte2 = tileRenderer.offsetLeft(n2 + 224);
            final int splashDimsRaw = alphaByte + tileRenderer.widthOf(n2);
            final int n4 = alphaByte2 + tileRenderer.widthOf(n2 + 224);
            // A nonzero width on the second frame widens the glyph to cover both frames, from the
            // smaller start to the larger end.
            if (alphaByte2 != n4) {
                final byte b = (alphaByte < alphaByte2) ? alphaByte : alphaByte2;
                final int n5 = (splashDimsRaw > n4) ? splashDimsRaw : n4;
                this.widths[i] = (byte)(n5 - b - 1);
                ++n;
            }
            else {
                this.widths[i] = (byte)(splashDimsRaw - alphaByte - 1);
                if (alphaByte != 0) {
                    ++n;
                }
            }
        }
        // Slot 0 (codes up to 32) and slot 128 get two thirds of slot 33's width (code 65) minus
        // one, e.g. 9*2/3-1 = 5.
        this.widths[128] = (this.widths[0] = (byte)(this.widths[33] * 2 / 3 - 1));
    }
    
    public int charIndex(final int n) {
        // Masks to 0..255 so negative bytes count as high codes, e.g. byte -1 gives 255 and slot
        // 223.
        final int n2 = n & 0xFF;
        int n3 = n2 - 32;
        if (n2 < 32) {
            n3 = 0;
        }
        return n3;
    }
    
    // Draws the text and returns the x position after its last character.
    public int drawText(final Graphics graphics, final byte[] array, final int n, final int n2, int x, final int n3, final boolean background) {
        final byte letterSpacing = Engine.letterSpacing;
        // The bearing of the first character shifts every glyph of the string left by the same
        // amount.
        final int bearing = -this.leftBearing(array[n] & 0xFF);
        for (int n4 = n + n2, i = n; i < n4; ++i) {
            if (array[i] == 0) {
                break;
            }
            final int charIndex = this.charIndex(array[i]);
            if (background) {
                final byte b = this.widths[charIndex];
                final byte b2 = this.widths[16];
            }
            final int n5 = charIndex + this.baseOffset;
            if (Actor.level.widthOf(n5) != 0) {
                Actor.level.drawTile(graphics, n5, x + bearing, n3, false);
                Actor.level.drawTile(graphics, n5 + 224, x + bearing, n3, false);
            }
            // With background set, every character advances by slot 16 (code 48), giving
            // fixed-width text.
            x += (background ? this.widths[16] : this.widths[charIndex]) + letterSpacing;
        }
        return x;
    }
    
    public int charAdvance(final int n) {
        return this.widths[this.charIndex(n)] + Engine.letterSpacing;
    }
    
    public int measureText(final byte[] array, final int n, final int n2) {
        final byte letterSpacing = Engine.letterSpacing;
        int n3 = 0;
        int n4;
        // A negative length measures up to the end of the array, or to the first zero byte if that
        // comes sooner.
        if (n2 < 0) {
            n4 = array.length;
        }
        else {
            n4 = n2 + n;
        }
        for (int i = n; i < n4 && array[i] != 0; ++i) {
            n3 += this.widths[this.charIndex(array[i])] + letterSpacing;
        }
        return n3;
    }
    
    public int leftBearing(final int n) {
        final int charIndex = this.charIndex(n);
        // Slot 0 borrows the Level offset of the code 65 glyph.
        if (charIndex == 0) {
            return Actor.level.offsetLeft(this.baseOffset + this.charIndex(65));
        }
        final byte alphaByte = Actor.level.offsetLeft(this.baseOffset + charIndex);
        final byte alphaByte2 = Actor.level.offsetLeft(this.baseOffset + charIndex + 224);
        if (alphaByte < alphaByte2 || Actor.level.widthOf(this.baseOffset + charIndex + 224) == 0) {
            return alphaByte;
        }
        return alphaByte2;
    }
    
    public int lineHeight() {
        // Level width of the code 65 glyph scaled by 10/8, e.g. 16*10>>3 = 20.
        return Actor.level.widthOf(this.baseOffset + 65 - 32) * 10 >> 3;
    }
}
