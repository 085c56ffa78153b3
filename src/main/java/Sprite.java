/*
 * Loads sprite sheets from resources and draws their frames into a Bitmap's int RGB pixel array.
 * load fills palette and pixels from one of two formats. A BMP is read as one byte per pixel and
 * drawn by drawFrame as a grid of fixed-size tiles. A "SPRT" file holds an RLE stream, indexed
 * through per-row offsets and per-frame tables and drawn by drawFrameRle. Tinting is global:
 * setTint sets static coefficients and the tinted flag, and every later drawFrameRle call then
 * blends through decomp and blendColor instead of copying palette colors.
 */
import java.io.InputStream;

/**
 * A sprite sheet: either an uncompressed BMP bitmap, or an RLE-compressed
 * "SPRT" sheet, depending on the resource header.
 */
public class Sprite {

    /**
     * For BMP sheets this is the image width in pixels; SPRT sheets set it to 1 so that width *
     * height equals the length of the RLE byte stream.
     */
    public short width;
    /**
     * Row count for BMP sheets; for SPRT sheets the number of RLE bytes, read as a 24-bit value.
     */
    public int height;

    /**
     * Palette size; a BMP color count of 0 is replaced with 256.
     */
    private short numPaletteEntries;
    /**
     * Frame count of a SPRT sheet; drawFrameRle returns without drawing for frame numbers outside
     * 0 to numFrames - 1.
     */
    private short numFrames;

    /**
     * Colors packed as 0xRRGGBB ints, indexed by pixel byte values, plus a frame's palette offset
     * for SPRT sheets.
     */
    public int[] palette;
    /**
     * BMP: one palette index per pixel, top row first. SPRT: the RLE stream, where each control
     * byte holds an operation in bits 6-7 and a run length of 0 to 63 in bits 0-5.
     */
    public byte[] pixels;

    /** Per-row offsets into the pixel data, in 16-bit or 24-bit form. */
    private short[] pixelOffsetsShort;
    /**
     * load allocates only one of the two arrays, chosen by the format byte, and drawFrameRle tests
     * pixelOffsetsShort for null to pick which to read. Each entry gives where one row's RLE data
     * begins in pixels.
     */
    private int[] pixelOffsetsInt;

    /**
     * Index of each frame's first row entry in the offset arrays; there are numFrames + 1 entries,
     * so frame f covers entries frameOffsets[f] up to frameOffsets[f + 1] - 1.
     */
    private short[] frameOffsets;
    /**
     * Width of each frame in columns, read as one byte; drawFrameRle never draws more columns than
     * this.
     */
    private byte[] frameWidths;

    /**
     * Added to every palette index of a frame, so frames can use different ranges of one shared
     * palette.
     */
    private short[] framePaletteOffsets;

    // Fixed-point tint coefficients, applied when Sprite.tinted is set.
    static private short tintBase = 100;
    /**
     * The initial values are unused while tinted is false; setTint stores both scaled so that 128
     * means a factor of 1.0.
     */
    static private short tintOverlay = 0;

    /**
     * When false, drawFrameRle copies palette colors directly instead of blending them.
     */
    static public boolean tinted = false;

    /**
     * Instances are made only by load.
     */
    private Sprite() {
    }

    static public void setTint(short base, short overlay) {
        // Converts percentages to 7-bit fixed point: base 100 gives (100 << 7) / 100 = 128 and
        // base 50 gives 64. Tinting is switched off only for exactly base 100 and overlay 0, the
        // identity blend.
        tintBase = (short) ((base << 7) / 100);
        tintOverlay = (short) ((overlay << 7) / 100);
        tinted = base != 100 || overlay != 0;
    }

    /**
     * Load a sprite from a resource. A "SPRT" header selects the RLE format,
     * a "BM" header an uncompressed bitmap. Returns null if reading fails.
     */
    static public Sprite load(String filename, boolean hasAlpha) {
        // Returned as is if the header matches neither format, with palette and pixels left null.
        Sprite ret = new Sprite();
        try {
            InputStream is = Resources.open(filename);
            // All four header bytes are consumed in every case; for a BMP, b3 and b4 are the first
            // two bytes of the file size field.
            int b1 = is.read();
            int b2 = is.read();
            int b3 = is.read();
            int b4 = is.read();
            if (b1 == 'S' && b2 == 'P' && b3 == 'R' && b4 == 'T') {
                // A value of 1 selects 24-bit row offsets; any other value selects 16-bit ones.
                int pixelOffsetFormat = is.read();

                ret.numPaletteEntries = (short) Resources.readWord(is);
                ret.palette = new int[ret.numPaletteEntries];
                for (int i = 0; i < ret.numPaletteEntries; ++i) {
                    // SPRT palette entries are stored as red, green, blue and packed into
                    // 0xRRGGBB.
                    int r = is.read() & 0x000000ff;
                    int g = is.read() & 0x000000ff;
                    int b = is.read() & 0x000000ff;
                    ret.palette[i] = (r << 16) + (g << 8) + b;
                }

                ret.numFrames = (short) Resources.readWord(is);
                ret.frameOffsets = new short[ret.numFrames + 1];
                ret.framePaletteOffsets = new short[ret.numFrames + 1];
                ret.frameWidths = new byte[ret.numFrames + 1];
                // Reads numFrames + 1 records of offset word, palette offset word and width byte;
                // the extra record marks where the last frame ends.
                for (int i = 0; i <= ret.numFrames; ++i) {
                    ret.frameOffsets[i] = (short) Resources.readWord(is);
                    ret.framePaletteOffsets[i] = (short) Resources.readWord(is);
                    ret.frameWidths[i] = (byte) is.read();
                }

                // The last frame's end offset equals the total number of row entries, so it sizes
                // the offset table.
                short numPixels = ret.frameOffsets[ret.numFrames];
                if (pixelOffsetFormat == 1) {
                    ret.pixelOffsetsInt = new int[numPixels];
                    for (int i = 0; i < numPixels; ++i) {
                        // Each offset is three bytes, lowest first.
                        ret.pixelOffsetsInt[i] = is.read() & 0x000000ff;
                        ret.pixelOffsetsInt[i] += (is.read() & 0x000000ff) << 8;
                        ret.pixelOffsetsInt[i] += (is.read() & 0x000000ff) << 16;
                    }
                } else {
                    ret.pixelOffsetsShort = new short[numPixels];
                    for (int i = 0; i < numPixels; ++i) {
                        // Two bytes, lowest first; drawFrameRle masks with 0xffff, so offsets up
                        // to 65535 read back as positive.
                        ret.pixelOffsetsShort[i] = (short) (is.read() & 0x000000ff);
                        ret.pixelOffsetsShort[i] += (short) ((is.read() & 0x000000ff) << 8);
                    }
                }

                // The length of the RLE stream as three bytes, lowest first.
                ret.height = is.read() & 0x000000ff;
                ret.height += (is.read() & 0x000000ff) << 8;
                ret.height += (is.read() & 0x000000ff) << 16;

                // A 1-wide image lets pixels hold the whole stream as width * height bytes.
                ret.width = 1;
                ret.pixels = new byte[ret.width * ret.height];
                for (int i = 0; i < ret.width * ret.height; ++i) {
                    ret.pixels[i] = (byte) is.read();
                }
            } else if (b1 == 'B' && b2 == 'M') {
                // Uncompressed sprite
                for (int skip = 0; skip < 14; ++skip)
                    is.read();

                // Two bytes after the magic were already read, so skipping 14 more reaches byte
                // 18, the BMP width field. Only its first word is read, and the next two bytes
                // pass over the rest of that field.
                ret.width = (short) Resources.readWord(is);
                is.read();
                is.read();
                // Height is also read as one word; the four bytes skipped next cover its upper
                // half and the plane count.
                ret.height = (short) Resources.readWord(is);

                for (int skip = 0; skip < 4; ++skip)
                    is.read();

                // This word is the header's bits-per-pixel field at byte 28; the pixel loop below
                // reads one byte per pixel regardless of it.
                short numBitPlanes = (short) Resources.readWord(is);

                for (int skip = 0; skip < 16; ++skip)
                    is.read();

                // The 16 skipped bytes (compression, image size and the two resolution fields)
                // reach byte 46, the colors-used count.
                ret.numPaletteEntries = (short) Resources.readWord(is);
                if (ret.numPaletteEntries == 0)
                    ret.numPaletteEntries = 256;

                // Skipping 6 bytes reaches byte 54, where the palette starts after a 40-byte info
                // header.
                for (int skip = 0; skip < 6; ++skip)
                    is.read();

                ret.palette = new int[ret.numPaletteEntries];
                for (int i = 0; i < ret.numPaletteEntries; ++i) {
                    // BMP palette entries are blue, green, red and a reserved byte, repacked here
                    // as 0xRRGGBB.
                    int b = is.read() & 0x000000ff;
                    int g = is.read() & 0x000000ff;
                    int r = is.read() & 0x000000ff;
                    is.read();
                    ret.palette[i] = (r << 16) + (g << 8) + b;
                }

                ret.pixels = new byte[ret.width * ret.height];
                for (int y = 0; y < ret.height; ++y) {
                    // BMP rows are stored bottom-up, so the first row read fills the last row of
                    // pixels.
                    int index = (ret.height - y - 1) * ret.width;

                    int x = 0;
                    while (x < ret.width) {
                        ret.pixels[index++] = (byte) is.read();
                        x++;
                    }
                    // Each stored row is padded to a multiple of 4 bytes; for width 10 the limit
                    // is (10 + 3) & ~3 = 12, so 2 bytes are dropped.
                    while (x < ((ret.width + 3) & ~3)) {
                        is.read();
                        x++;
                    }
                }
            }
            is.close();
        } catch (Exception e) {
            return null;
        }
        return ret;
    }

    public void copyPalette(int offset, Sprite other) {
        int n = palette.length;
        if (other.palette.length < n)
            n = other.palette.length;
        // Copies entries from offset up to the shorter palette's length and leaves lower entries
        // unchanged; offset 16 with palettes of 256 and 64 entries copies entries 16 to 63.
        for (int i = offset; i < n; ++i) {
            palette[i] = other.palette[i];
        }
    }

    public int getFrameCount() {
        // Counts whole tiles in the image area; a 64 x 32 sheet with 16 x 16 tiles gives 2048 /
        // 256 = 8.
        return (width * height) / (Resources.tileWidth * Resources.tileHeight);
    }

    /**
     * Draw frame {@code frame} of this sprite sheet at (x, y) on {@code bmp}.
     * The sheet is assumed to be laid out in a grid of Resources.tileWidth x
     * Resources.tileHeight tiles.
     */
    public void drawFrame(Bitmap bmp, int x, int y, int frame, int flags, boolean cropEdges) {
        int tileWidth = Resources.tileWidth;
        int tileHeight = Resources.tileHeight;
        int cropTop = 0;
        int cropBottom = tileHeight;
        int cropLeft = 0;
        int cropRight = tileWidth;
        // Clipping uses the global Resources clip rectangle: a left or top overhang moves the
        // origin inward and skips that many source columns or rows, while the right and bottom
        // limits are each edge minus its inset.
        if (cropEdges) {
            if (x < Resources.clipLeft) {
                cropLeft = Resources.clipLeft - x;
                x = Resources.clipLeft;
            }
            if (y < Resources.clipTop) {
                cropTop = Resources.clipTop - y;
                y = Resources.clipTop;
            }
            if (x + cropRight > Resources.clipRightEdge - Resources.clipRightInset) {
                cropRight = Resources.clipRightEdge - Resources.clipRightInset - x;
            }
            if (y + cropBottom > Resources.clipBottomEdge - Resources.clipBottomInset) {
                cropBottom = Resources.clipBottomEdge - Resources.clipBottomInset - y;
            }
        }

        // Frames are numbered row by row across the sheet: with width 64 and 16-pixel tiles there
        // are 4 per row, so frame 6 is column 2 of row 1 and starts at pixel 2 * 16 + 1 * 16 * 64
        // = 1056.
        short framesPerRow = (short) (width / tileWidth);
        int frameY = frame / framesPerRow;
        int frameX = frame % framesPerRow;
        int pixelOffset = frameX * tileWidth + frameY * tileHeight * width;

        int[] destRgb = bmp.pixels;
        int destOffset = x + bmp.stride * y;

        // Frames whose tile row starts below the image are not drawn.
        if (0 <= frameY && frameY * tileHeight < this.height) {
            int destStep = 1;
            // Flag bit 1 mirrors horizontally by starting at the tile's right column and stepping
            // left; bit 2 mirrors vertically by starting at the bottom row with a negative row
            // stride.
            if ((flags & 1) != 0) {
                // Horizontal flipping
                destOffset += tileWidth - 1;
                destStep = -1;
            }
            int yStep = bmp.stride;
            if ((flags & 2) != 0) {
                // Vertical flipping
                destOffset += (tileHeight - 1) * yStep;
                yStep = -yStep;
            }

            for (int py = cropTop; py < cropBottom; ++py) {
                // Destination rows count from the clipped origin, while source row py keeps the
                // cropTop offset.
                int destPixel = destOffset + (py - cropTop) * yStep;
                int t = pixelOffset + py * width + cropLeft;
                for (int px = cropLeft; px < cropRight; ++px) {
                    int p = palette[pixels[t] & 0x000000ff];
                    // Palette color 0xff00ff is the transparent key and is never written.
                    if (p != 0x00ff00ff)
                        destRgb[destPixel] = p;
                    ++t;
                    destPixel += destStep;
                }
            }
        }
    }

    /**
     * Blend a source palette color with an existing destination color using
     * the per-channel fade values {@link #tintBase} and {@link #tintOverlay}.
     */
    static final public int blendColor(int src, int dest) {
        // Red is shifted right by 7 before multiplying so the product stays small; green and blue
        // are multiplied in place, then shifted. With tintBase 128 and tintOverlay 0 the source
        // comes back unchanged; with tintBase 64, red 0xff gives 0x1fe00 * 64 = 0x7f8000, masked
        // to 0x7f0000.
        int r = (((src & 0x00ff0000) >> 7) * tintBase) + (((dest & 0x00ff0000) >> 7) * tintOverlay);
        int g = ((src & 0x0000ff00) * tintBase + (dest & 0x0000ff00) * tintOverlay) >> 7;
        int b = ((src & 0x000000ff) * tintBase + (dest & 0x000000ff) * tintOverlay) >> 7;
        // Each channel is clamped to its own field, so a sum that overflows saturates at full
        // intensity instead of spilling into the next channel.
        if (r < 0) r = 0; else if (r > 0x00ff0000) r = 0x00ff0000;
        if (g < 0) g = 0; else if (g > 0x0000ff00) g = 0x0000ff00;
        if (b < 0) b = 0; else if (b > 0x000000ff) b = 0x000000ff;
        return (r & 0x00ff0000) | (g & 0x0000ff00) | (b & 0x000000ff);
    }

    /**
     * Single stage of RLE decoding: apply an "operation" to a series of pixels,
     * blending them into {@code dest}. Returns the new read offset.
     */
    private int decomp(int operation, int size, int offset, int[] dest, int write, int step, int key) {
        // Handles only the three drawing operations; a skip run (0x00) leaves dest and offset
        // unchanged, and callers advance write by size themselves. step is col from drawFrameRle,
        // +1 or -1 for a flipped frame.
        switch (operation) {

            case 0x000000c0:
                // Repeat next pixel, blended
                int repeat = palette[key + (pixels[offset++] & 0x000000ff)];
                while (size-- != 0) {
                    dest[write] = blendColor(repeat, dest[write]);
                    write += step;
                }
                break;

            case 0x00000040:
                // Draw multiple pixels (various colors)
                while (size-- != 0) {
                    dest[write] = blendColor(palette[key + (pixels[offset++] & 0x000000ff)], dest[write]);
                    write += step;
                }
                break;

            case 0x00000080:
                // Draw multiple pixels (various colors), index 0 is transparent
                while (size-- != 0) {
                    int p = pixels[offset++] & 0x000000ff;
                    if (p != 0)
                        dest[write] = blendColor(palette[key + p], dest[write]);
                    write += step;
                }
                break;

        }
        return offset;
    }

    /**
     * Draw frame {@code frame} of this RLE-compressed sprite at
     * (x, y) on {@code bmp}, clipped to the clip bounds of {@code bmp}.
     */
    public void drawFrameRle(Bitmap bmp, int x, int y, int frame, int flags, boolean cropFlag) {
        // Columns skipped at the start of each row
        int cropLeft = 0;
        // Rows skipped at the start of the frame
        int cropTop = 0;

        // Validate frame number
        if (frame < 0 || frame >= numFrames)
            return;

        short paletteOffset = framePaletteOffsets[frame];

        int col = 0;
        int colW = 0;

        // X clipping & flipping. If flipping, swap clipping
        if ((flags & 1) == 0) {
            // Unflipped: a left overhang moves x to clipLeft and skips that many source columns,
            // and colW is the room up to clipRight. For example x = -3 with clipLeft 0 gives
            // cropLeft 3 and x 0.
            if (x < bmp.clipLeft) {
                cropLeft = bmp.clipLeft - x;
                x = bmp.clipLeft;
            }
            col = 1;
            colW = bmp.clipRight - x;
        } else {
            // Flipped: the frame is drawn leftward from x - 1, so the right clip edge takes the
            // place of the left one and colW is the room down to clipLeft.
            --x;
            if (x >= bmp.clipRight) {
                cropLeft = x - bmp.clipRight + 1;
                x = bmp.clipRight - 1;
            }
            col = -1;
            colW = x - bmp.clipLeft + 1;
        }
        // Crop to right frame edge
        if (colW + cropLeft > frameWidths[frame]) {
            colW = frameWidths[frame] - cropLeft;
        }
        // No visible columns, done
        if (colW <= 0)
            return;

        int row = 0;
        int rowH = 0;

        // Y clipping & flipping. If flipping, swap clipping
        if ((flags & 2) == 0) {
            if (y < bmp.clipTop) {
                cropTop = bmp.clipTop - y;
                y = bmp.clipTop;
            }
            row = 1;
            rowH = bmp.clipBottom - y;
        } else {
            // Vertical flipping mirrors the same logic: rows are drawn upward from y - 1, and
            // clipBottom takes the place of clipTop.
            --y;
            if (y >= bmp.clipBottom) {
                cropTop = y - bmp.clipBottom + 1;
                y = bmp.clipBottom - 1;
            }
            row = -1;
            rowH = y - bmp.clipTop + 1;
        }
        // No visible rows, done
        if (rowH <= 0)
            return;

        // p indexes the row offset table; starting cropTop entries in skips hidden rows, and
        // rowCount is limited both to the frame's remaining rows and to the visible height.
        int p = frameOffsets[frame] + cropTop;
        int rowCount = frameOffsets[frame + 1] - p;
        if (rowCount > rowH)
            rowCount = rowH;

        // The rows are drawn only when cropFlag is false.
        if (!cropFlag) {
            // Rendering loop
            int[] destRgb = bmp.pixels;

            int i = 0, skip = 0, write = 0;
            int offset = 0;

            // "Outer" loop: advance by rows
            while (i < rowCount) {
                // Each row starts at its own offset in pixels, so a row is decoded without reading
                // the rows before it.
                if (pixelOffsetsShort != null)
                    offset = pixelOffsetsShort[p] & 0x0000ffff;
                else
                    offset = pixelOffsetsInt[p];

                // remaining counts visible columns left in this row; the crop loop and the
                // visible-pixel loop below both draw from it.
                int remaining = colW;
                skip = cropLeft;

                // Destination index
                write = x + y * bmp.stride;

                if (!tinted) {
                    // This loop consumes runs hidden entirely by cropLeft. A run that crosses the
                    // crop edge has its visible remainder drawn, and then the loop stops. For
                    // example, with skip = 5 and an 8-pixel literal run, 5 index bytes are skipped
                    // and 3 pixels are drawn.
                    while (skip > 0) {
                        byte b = pixels[offset++];
                        // The top two bits select the operation: 0x00 skips pixels, 0x40 lists
                        // indices, 0x80 lists indices with 0 transparent, and 0xc0 repeats one
                        // index.
                        int operation = b & 0x000000c0;
                        byte size = (byte) (b & 0x0000003f);
                        // A run ending exactly at the crop edge is consumed whole, which brings skip
                        // to 0 and ends the loop.
                        if (size > skip) {
                            size -= skip;

                            // Skip ahead, if needed
                            if (operation == 0x00000040 || operation == 0x00000080)
                                offset += skip;

                            // The visible part of the crossing run is also limited to the visible
                            // columns.
                            if (size > remaining)
                                size = (byte) remaining;
                            remaining -= size;
                            // col > 0 writes rightward; otherwise the frame is flipped and pixels
                            // are written leftward.
                            if (col > 0) {
                                switch (operation) {

                                    case 0x000000c0:
                                        // Repeat next pixel
                                        int repeat = palette[paletteOffset + (pixels[offset++] & 0x000000ff)];
                                        while (size-- != 0) {
                                            destRgb[write++] = repeat;
                                        }
                                        break;

                                    case 0x00000040:
                                        // Draw multiple pixels (various colors)
                                        while (size-- != 0) {
                                            destRgb[write++] = palette[paletteOffset + (pixels[offset++] & 0x000000ff)];
                                        }
                                        break;

                                    case 0x00000000:
                                        // Skip pixels
                                        write += size;
                                        break;

                                    case 0x00000080:
                                        // Draw multiple pixels (various colors), index 0 is transparent
                                        while (size-- != 0) {
                                            int p2 = pixels[offset++] & 0x000000ff;
                                            if (p2 != 0)
                                                destRgb[write++] = palette[paletteOffset + p2];
                                            else
                                                write++;
                                        }
                                        break;
                                }
                            } else {
                                switch (operation) {

                                    case 0x000000c0:
                                        // Repeat next pixel
                                        int repeat = palette[paletteOffset + (pixels[offset++] & 0x000000ff)];
                                        while (size-- != 0) {
                                            destRgb[write--] = repeat;
                                        }
                                        break;

                                    case 0x00000040:
                                        // Draw multiple pixels (various colors)
                                        while (size-- != 0) {
                                            destRgb[write--] = palette[paletteOffset + (pixels[offset++] & 0x000000ff)];
                                        }
                                        break;

                                    case 0x00000000:
                                        // Skip pixels
                                        write -= size;
                                        break;

                                    case 0x00000080:
                                        // Draw multiple pixels (various colors), index 0 is transparent
                                        while (size-- != 0) {
                                            int p2 = pixels[offset++] & 0x000000ff;
                                            if (p2 != 0)
                                                destRgb[write--] = palette[paletteOffset + p2];
                                            else
                                                write--;
                                        }
                                        break;
                                }
                            }
                            // Leaves the crop loop; any columns still in remaining are drawn by the
                            // visible-pixel loop.
                            break;
                        }
                        // A fully hidden run is consumed: skip drops by its length and offset
                        // moves past its data, one byte for a repeat, size bytes for literals and
                        // none for a skip run.
                        skip -= size;
                        // Special case: 1 argument
                        if (operation == 0x000000c0) {
                            ++offset;
                            continue;
                        }
                        // Skip size pixels
                        if (operation != 0x00000000)
                            offset += size;
                    }
                } else {
                    // Same as above, but use blendColor to tint sprite
                    while (skip > 0) {
                        byte b = pixels[offset++];
                        int operation = b & 0x000000c0;
                        byte size = (byte) (b & 0x0000003f);
                        // Same bookkeeping as the untinted crop loop, except that the visible part
                        // of a crossing run is drawn through decomp.
                        if (size > skip) {
                            size -= skip;

                            // Skip ahead, if needed
                            if (operation == 0x00000040 || operation == 0x00000080)
                                offset += skip;

                            if (size > remaining)
                                size = (byte) remaining;

                            // decomp does not return the write position, so write is advanced by size
                            // below.
                            offset = decomp(operation, size, offset, bmp.pixels, write, col, paletteOffset);

                            if (col > 0)
                                write += size;
                            else
                                write -= size;
                            remaining -= size;
                            break;
                        }
                        skip -= size;
                        // Special case: 1 argument

                        if (operation == 0x000000c0) {
                            offset++;
                            continue;
                        }
                        // Skip size pixels
                        if (operation != 0x00000000)
                            offset += size;
                    }
                }
                // Visible pixels
                if (!tinted) {
                    // Just copy
                    while (remaining > 0) {
                        // Runs are cut at the row's last visible column; data past that point is
                        // never read, because the next row starts from its own offset.
                        byte b = pixels[offset++];
                        int operation = b & 0x000000c0;
                        byte size = (byte) (b & 0x0000003f);
                        if (size > remaining)
                            size = (byte) remaining;
                        remaining -= size;
                        switch (operation) {

                            case 0x000000c0:
                                // Repeat next pixel
                                int repeat = palette[paletteOffset + (pixels[offset++] & 0x000000ff)];
                                while (size-- != 0) {
                                    destRgb[write] = repeat;
                                    write += col;
                                }
                                break;

                            case 0x00000040:
                                // Draw multiple pixels (various colors)
                                while (size-- != 0) {
                                    destRgb[write] = palette[paletteOffset + (pixels[offset++] & 0x000000ff)];
                                    write += col;
                                }
                                break;

                            case 0x00000000:
                                // Skip pixels
                                write += col * size;
                                break;

                            case 0x00000080:
                                // Draw multiple pixels (various colors), index 0 is transparent
                                while (size-- != 0) {
                                    int p2 = pixels[offset++] & 0x000000ff;
                                    if (p2 != 0)
                                        destRgb[write] = palette[paletteOffset + p2];
                                    write += col;
                                }
                                break;
                        }
                    }
                } else {
                    // Same as above, but use blendColor to tint sprite
                    while (remaining > 0) {
                        byte b = pixels[offset++];
                        int operation = b & 0x000000c0;
                        byte size = (byte) (b & 0x0000003f);
                        if (size > remaining)
                            size = (byte) remaining;

                        // decomp blends each pixel over the color already in bmp.pixels.
                        offset = decomp(operation, size, offset, bmp.pixels, write, col, paletteOffset);

                        if (col > 0)
                            write += size;
                        else
                            write -= size;
                        remaining -= size;
                    }
                }
                // Rows advance downward, or upward when vertically flipped, using one offset-table
                // entry per row.
                y += row;
                ++p;
                ++i;
            }
        }
    }
}
