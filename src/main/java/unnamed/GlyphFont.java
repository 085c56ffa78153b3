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
    
    public GlyphFont(final Level level, final int baseOffset) {
        this.baseOffset = baseOffset;
        this.widths = new byte[224];
        // Slot i pairs frame i+baseOffset with frame i+baseOffset+224; width runs from the left
        // offset to offset plus frame width, minus one. Example: offset 2, width 5 and no width on
        // the second frame gives 2+5-2-1 = 4.
        for (int i = 1; i < 224; ++i) {
            final int frame = i + this.baseOffset;
            final byte start = level.offsetLeft(frame);
            final byte secondStart = level.offsetLeft(frame + 224);
            final int end = start + level.widthOf(frame);
            final int secondEnd = secondStart + level.widthOf(frame + 224);
            // A nonzero width on the second frame widens the glyph to cover both frames, from the
            // smaller start to the larger end.
            if (secondStart != secondEnd) {
                final byte left = (start < secondStart) ? start : secondStart;
                final int right = (end > secondEnd) ? end : secondEnd;
                this.widths[i] = (byte)(right - left - 1);
            }
            else {
                this.widths[i] = (byte)(end - start - 1);
            }
        }
        // Slot 0 (codes up to 32) and slot 128 get two thirds of slot 33's width (code 65) minus
        // one, e.g. 9*2/3-1 = 5.
        this.widths[128] = (this.widths[0] = (byte)(this.widths[33] * 2 / 3 - 1));
    }
    
    public int charIndex(final int character) {
        // Masks to 0..255 so negative bytes count as high codes, e.g. byte -1 gives 255 and slot
        // 223.
        final int code = character & 0xFF;
        int index = code - 32;
        if (code < 32) {
            index = 0;
        }
        return index;
    }
    
    // Draws the text and returns the x position after its last character.
    public int drawText(final Graphics graphics, final byte[] text, final int offset, final int length, int x, final int y, final boolean fixedWidth) {
        final byte letterSpacing = Engine.letterSpacing;
        // The bearing of the first character shifts every glyph of the string left by the same
        // amount.
        final int bearing = -this.leftBearing(text[offset] & 0xFF);
        for (int end = offset + length, i = offset; i < end; ++i) {
            if (text[i] == 0) {
                break;
            }
            final int charIndex = this.charIndex(text[i]);
            final int frame = charIndex + this.baseOffset;
            if (Actor.level.widthOf(frame) != 0) {
                Actor.level.drawTile(graphics, frame, x + bearing, y, false);
                Actor.level.drawTile(graphics, frame + 224, x + bearing, y, false);
            }
            // With fixedWidth set, every character advances by slot 16 (code 48).
            x += (fixedWidth ? this.widths[16] : this.widths[charIndex]) + letterSpacing;
        }
        return x;
    }
    
    public int charAdvance(final int character) {
        return this.widths[this.charIndex(character)] + Engine.letterSpacing;
    }
    
    public int measureText(final byte[] text, final int offset, final int length) {
        final byte letterSpacing = Engine.letterSpacing;
        int width = 0;
        int end;
        // A negative length measures up to the end of the array, or to the first zero byte if that
        // comes sooner.
        if (length < 0) {
            end = text.length;
        }
        else {
            end = length + offset;
        }
        for (int i = offset; i < end && text[i] != 0; ++i) {
            width += this.widths[this.charIndex(text[i])] + letterSpacing;
        }
        return width;
    }
    
    public int leftBearing(final int character) {
        final int charIndex = this.charIndex(character);
        // Slot 0 borrows the Level offset of the code 65 glyph.
        if (charIndex == 0) {
            return Actor.level.offsetLeft(this.baseOffset + this.charIndex(65));
        }
        final byte start = Actor.level.offsetLeft(this.baseOffset + charIndex);
        final byte secondStart = Actor.level.offsetLeft(this.baseOffset + charIndex + 224);
        if (start < secondStart || Actor.level.widthOf(this.baseOffset + charIndex + 224) == 0) {
            return start;
        }
        return secondStart;
    }
    
    public int lineHeight() {
        // Level width of the code 65 glyph scaled by 10/8, e.g. 16*10>>3 = 20.
        return Actor.level.widthOf(this.baseOffset + 65 - 32) * 10 >> 3;
    }
}
