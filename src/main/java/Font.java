public class Font {

	public byte[] advanceTable;
	public int offset;

	/**
	 * Construct a font from a glyph sheet holding two layers of 224 glyphs
	 * each; the advance of each glyph is computed from the horizontal extents
	 * of both layers.
	 */
	public Font(DataSource fontFile, int offset) {
		this.offset = offset;

		// There are 224 glyphs, covering codes 0x20 to 0xFF after toGlyphIndex. The second layer's
		// entries start 224 further on.
		advanceTable = new byte[14 * 16];
		for (int i = 1; i < 14 * 16; i++) {
			int index = i + offset;
			byte start_1 = fontFile.byteAt(index);
			byte start_2 = fontFile.byteAt(index + (14 * 16));
			int end_1 = start_1 + fontFile.intAt(index);
			int end_2 = start_2 + fontFile.intAt(index + (14 * 16));
			if (start_2 != end_2) {
				// Second layer present: the advance spans both layers
				advanceTable[i] = (byte) (((end_1 > end_2) ? end_1 : end_2) - ((start_1 < start_2) ? start_1 : start_2) - 1);
			} else {
				// First layer only
				advanceTable[i] = (byte) (end_1 - start_1 - 1);
			}
		}

		// Glyph 0 (space) and glyph 128 (code 0xA0) get two thirds of the advance of glyph 0x21,
		// the "A", minus 1. For example, an "A" advance of 9 gives 5.
		advanceTable[16 * 8] = advanceTable[0] = (byte) (advanceTable[0x21] * 2 / 3 - 1);
	}

	/**
	 * Convert a character to a glyph index. Characters below 0x20 are
	 * remapped to glyph index 0, the same as a space.
	 */
	public int toGlyphIndex(int cp) {
		// Masking makes signed bytes from 0x80 upward map to 0x80 to 0xFF; for example, byte -1
		// becomes glyph 0xDF.
		cp &= 0xff;
		cp -= 0x20;
		if (cp < 0) {
			cp = 0x00;
		}
		return cp;
	}

	public int drawText(Bitmap bmp, byte[] text, int charPos, int charMax, int x, int y,
			boolean lightVersion) {
		byte spacing = Resources.letterSpacing;
		// Bearing of the first character shifts every glyph, but not the returned position
		int bearing = -getMinBearing(text[charPos] & 0xff);

		final int end = charPos + charMax;
		// Drawing stops after charMax characters or at a zero byte, whichever comes first.
		while (charPos < end && text[charPos] != 0) {
			// The glyph sheet index includes offset, but advanceTable is indexed without it.
			int glyph = toGlyphIndex(text[charPos]) + offset;

			int add;
			if (lightVersion) {
				// Every character uses the advance of glyph 16, the "0", which gives fixed-width
				// text.
				add = advanceTable[16] + spacing;
			} else {
				add = advanceTable[toGlyphIndex(text[charPos])] + spacing;
			}

			// Glyphs with a zero entry are not drawn, but x still advances past them.
			if (FontHolder.glyphSheet.intAt(glyph) != 0) {
				FontHolder.glyphSheet.drawFrame(bmp, glyph, x + bearing, y, false);
				// The second layer of each glyph is 224 frames further on in the sheet.
				FontHolder.glyphSheet.drawFrame(bmp, glyph + 224, x + bearing, y, false);
			}

			x += add;
			charPos++;
		}
		return x;
	}

	/**
	 * Get the advance of a specific character, i.e. how much the text pointer
	 * should be shifted when drawing it.
	 */
	public int getAdvance(int cp) {
		return advanceTable[toGlyphIndex(cp)] + Resources.letterSpacing;
	}

	/**
	 * Measure the width of {@code text}.
	 * Instead of {@code text.length}, {@code textLength} is used as a maximum.
	 * Control characters, such as '\n', are not handled.
	 */
	public int measureText(byte[] text, int textStart, int textLength) {
		int width = 0;
		byte spacing = Resources.letterSpacing;
		int i = textStart;
		int end;
		// A negative textLength measures up to the end of the array or the first zero byte.
		if (textLength < 0) {
			end = text.length;
		} else {
			end = textStart + textLength;
		}
		while (i < end && text[i] != 0) {
			width += advanceTable[toGlyphIndex(text[i])] + spacing;
			i++;
		}
		return width;
	}

	/**
	 * Get the number of pixels by which a character starts to the right.
	 * Glyph index 0 uses the bearing of "A".
	 */
	public int getMinBearing(int cp) {
		int c = toGlyphIndex(cp);
		if (c == 0) {
			return FontHolder.glyphSheet.byteAt(offset + toGlyphIndex(0x41));
		}
		byte a = FontHolder.glyphSheet.byteAt(offset + c);
		byte b = FontHolder.glyphSheet.byteAt(offset + c + 224);

		return (a < b || FontHolder.glyphSheet.intAt(offset + c + 224) == 0) ? a : b;
	}

	/**
	 * Get the required line height: the height of an "A" glyph times 1.25.
	 */
	public int getLineHeight() {
		// Multiplying by 10 and shifting right by 3 is a truncated multiply by 1.25; for example,
		// height 12 gives 15.
		return (FontHolder.glyphSheet.heightAt(offset + 0x41 - 0x20) * 10) >> 3;
	}
}
