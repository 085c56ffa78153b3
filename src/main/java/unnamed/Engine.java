/*
 * Static engine state that Actor extends: resource reading, the screen and map view, the three
 * display-list slots that Actor records into and paints from, text slots, map layers and sheets,
 * and the camera. Positions marked 1/128 px are fixed point, as Actor's preciseX.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds the engine's static state and the code that turns it into a frame. Actor records entries
 * through drawSprite, drawSpriteText and drawSpriteBox into slots[recordSlot], and drawScene
 * clears the screen, paints map layers 0 and 1 around viewX, viewY, then replays slots[drawSlot]
 * on top. Level fills textCapacities before loadText lays out the text slots. loadLayer for layer
 * 0 sets the cell and map sizes that rebuildView turns into the scroll limits used by clampView
 * and computeCamera. initEngine has to run before any recording or drawing, because it creates the
 * slots. Resource words are little-endian.
 */
public class Engine
{
    public static int screenWidth;
    public static int screenHeight;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Copies of screenWidth and screenHeight taken by initEngine; drawScene clips to this size and
     * clears it.
     */
    public static int screenW;
    public static int screenH;
    /**
     * Size of the map view, copied from clipWidth and clipHeight. drawLayer draws only the cells
     * it covers, and rebuildView subtracts it from the map size to get the scroll limits.
     */
    public static int viewW;
    public static int viewH;
    /**
     * Top-left corner of the view in map pixels, kept between 0 and limitX, limitY by clampView.
     */
    public static int viewX;
    public static int viewY;
    /**
     * Pixel size of a map cell; loadLayer replaces it with the size read from a layer 0 file.
     */
    public static int cellWidth = 16;
    public static int cellHeight = 16;
    public static boolean buffered;
    public static boolean loading;
    public static int progress;
    public static boolean paintEnabled;
    public static byte letterSpacing = 1;
    public static boolean needRefresh;
    public static boolean ready;
    public static boolean drawn;
    /**
     * True until a level with a tile sheet loads, so actors of the start script skip tile codes.
     */
    public static boolean noTiles = true;
    public static boolean hasSprites;
    public static boolean hasAltSprite;
    public static int result;
    public static int lastKey;
    public static int pendingX;
    public static int pendingY;
    public static int scrollStepX;
    public static int scrollStepY;
    public static int scrollDeltaX;
    public static int scrollDeltaY;
    /**
     * drawSpriteBox packs these into 0xRRGGBB at the moment it records a box.
     */
    public static int fillR;
    public static int fillG;
    public static int fillB;
    /**
     * While shakeOn is set, drawScene reads these: the offsets in pixels, the frames per
     * half-swing and the frame count after which shaking stops.
     */
    public static int shakeAmountX;
    public static int shakeAmountY;
    public static int shakePeriod;
    public static int shakeTime;
    public static boolean shakeOn;
    /**
     * Frames drawn since the shake began; drawScene sets it back to 0 when it reaches shakeTime.
     */
    private static int shakeFrame;
    /**
     * Text slot i occupies textData from textStarts[i] up to textStarts[i + 1]; textCapacities
     * holds the capacities read by Level.
     */
    public static byte[] textCapacities;
    public static short[] textStarts;
    public static byte[] textData;
    public static byte[] textFlags;
    public static GlyphFont font;
    public static Image spriteSheet;
    public static Image tileSheet;
    public static Image altSheet;
    /**
     * Cells cut from tileSheet and altSheet by loadTiles; drawLayer numbers the altSheet cells
     * after the tileSheet ones.
     */
    public static Image[] tileImages;
    public static Image[] tileMasks;
    public static int tileCols;
    public static int spriteCols;
    public static int altCols;
    public static int altCount;
    /**
     * Map layer 0 is tileData with a collision code per cell in tileCodes; layer 1 is layerData.
     * mapCols by mapRows cells make the map, scrollCols by scrollRows the part the view may scroll
     * over.
     */
    public static byte[] tileData;
    public static byte[] layerData;
    public static int[] tileCodes;
    public static int tileCount;
    public static int scrollCols;
    public static int scrollRows;
    public static int mapCols;
    public static int mapRows;
    /**
     * Largest allowed viewX and viewY, set by rebuildView; 0 when the scroll area is no bigger
     * than the view, and 0 before rebuildView runs, which pins the view to 0,0.
     */
    private static int limitX;
    private static int limitY;
    /**
     * In mode 0, computeCamera moves the view onto the target at once; in any other mode it leaves
     * viewX and viewY as they are.
     */
    public static int cursorMode;
    /**
     * Camera target in 1/128 px; computeCamera clamps it so that a view centred on it stays inside
     * the scroll limits.
     */
    public static int targetX;
    public static int targetY;
    public static int lastX;
    public static int lastY;
    /**
     * Half the view in 1/128 px, the distance from the view's corner to its centre.
     */
    public static int camOffX;
    public static int camOffY;
    public static int snapX;
    public static int snapY;
    /**
     * A view top in 1/128 px that the next frame scrolls to; Integer.MIN_VALUE when none waits.
     */
    public static int scrollY = Integer.MIN_VALUE;
    public static int scrollBaseY;
    /**
     * Three display lists of int[8] entries. Recording goes into slots[recordSlot] while drawScene
     * replays slots[drawSlot], so one list can be drawn while another fills.
     */
    private static Vector[] slots;
    private static int recordSlot;
    private static int drawSlot;

    /**
     * Names are absolute class-path paths such as /name.map. A missing resource gives null, which
     * the loaders in this class check for.
     */
    public static InputStream openResource(final String name) {
        return Engine.class.getResourceAsStream(name);
    }

    public static int readWord(final InputStream in) throws IOException {
        // Low byte first, each byte masked, so the result lies in 0 to 65535: the bytes 0x34, 0x12
        // give 0x1234.
        return in.read() & 0xFF | (in.read() & 0xFF) << 8;
    }

    public static void skipWord(final InputStream in) throws IOException {
        in.read();
        in.read();
    }

    public static int readLength(final InputStream in) throws IOException {
        // Three bytes, low first, as Harness.bundle writes offsets and lengths: 0x10, 0x00, 0x01
        // give 0x010010 = 65552.
        return readWord(in) | (in.read() & 0xFF) << 16;
    }

    public static void readFully(final InputStream in, final byte[] buffer, int offset, int length) throws IOException {
        // InputStream.read may return fewer bytes than asked for, so this loops until length bytes
        // have arrived. If the stream ends first it throws IOException, which the loaders catch.
        while (length > 0) {
            final int read = in.read(buffer, offset, length);
            if (read < 0) {
                throw new IOException("end of stream");
            }
            offset += read;
            length -= read;
        }
    }

    public static void initEngine() {
        screenW = screenWidth;
        screenH = screenHeight;
        viewW = clipWidth;
        viewH = clipHeight;
        // record indexes these, and drawScene and beginFrame index them, so nothing may be drawn
        // or recorded before this runs.
        slots = new Vector[] { new Vector(), new Vector(), new Vector() };
        recordSlot = 0;
        drawSlot = 0;
        buffered = true;
    }

    public static void renderFrame(final Graphics graphics) {
        // A pending scroll is applied once, before actors sort and paint: scrollY 10496 gives
        // viewY 10496 >> 7 = 82, which is then clamped. Setting scrollY back to MIN_VALUE keeps
        // the next frame from repeating the scroll.
        if (scrollY != Integer.MIN_VALUE) {
            viewY = scrollY >> 7;
            scrollY = Integer.MIN_VALUE;
            clampView();
        }
        Actor.sortActors();
        Actor.paint(graphics);
    }

    public static void tick() {
        ++GameState.elapsedTicks;
    }

    public static void beginFrame() {
        // Empties only the record slot, so a list still being drawn from another slot survives.
        slots[recordSlot].removeAllElements();
    }

    public static void setRecordSlot(final int slot) {
        recordSlot = slot;
    }

    public static void setDrawSlot(final int slot) {
        drawSlot = slot;
    }

    /**
     * Ends the frame's key events: a press or release in slots first to last counts for one
     * frame, while the held state stays.
     */
    public static void clearKeyEvents(final int first, final int last) {
        for (int i = first; i <= last; ++i) {
            GameState.pressFlags[i] = 0;
            GameState.releaseFlags[i] = 0;
        }
    }

    // Entries are {kind, screen, x, y, frame or text, alignX or width, alignY or height, style or colour}.
    private static void record(final int kind, final boolean screen, final int x, final int y, final int a, final int b, final int c, final int d) {
        // Each entry is a new array, so later changes to the fill colour or to the caller's values
        // leave entries already recorded unchanged.
        slots[recordSlot].addElement(new int[] { kind, screen ? 1 : 0, x, y, a, b, c, d });
    }

    public static void drawSprite(final boolean screen, final int frame, final int x, final int y) {
        // Kind 0: drawScene draws this frame of the current Level at x, y plus the frame's
        // offsets.
        record(0, screen, x, y, frame, 0, 0, 0);
    }

    /**
     * kind chooses how drawScene treats the text: 3 is proportional and 5 is fixed-width. Entries
     * of any other kind are recorded, but drawScene draws nothing for them.
     */
    public static void drawSpriteText(final boolean screen, final int kind, final int x, final int y, final int alignX, final int alignY, final int text, final int style) {
        record(kind, screen, x, y, text, alignX, alignY, style);
    }

    public static void drawSpriteBox(final boolean screen, final int kind, final int x, final int y, final int width, final int height) {
        // The colour is taken when the entry is recorded: 40, 160, 40 pack to 0x28A028. Kind 6
        // draws an outline and kind 7 a filled box.
        record(kind, screen, x, y, 0, width, height, fillR << 16 | fillG << 8 | fillB);
    }

    /**
     * Clears the screen, draws map layers 0 and 1 at the view, then the entries of the draw slot
     * in the order they were recorded. While shaking, all but screen entries move by
     * +shakeAmountX,+shakeAmountY and -shakeAmountX,-shakeAmountY in turns of shakePeriod frames,
     * for shakeTime frames.
     */
    public static void drawScene(final Graphics graphics, final Level level) {
        int shakeX = 0;
        int shakeY = 0;
        if (shakeOn) {
            shakeX = shakeAmountX;
            shakeY = shakeAmountY;
            // The sign flips every shakePeriod frames. A period of 2 gives +, +, -, -, + for
            // shakeFrame 0 to 4, and Math.max keeps a period of 0 from dividing by zero.
            if ((shakeFrame / Math.max(shakePeriod, 1) & 1) != 0) {
                shakeX = -shakeX;
                shakeY = -shakeY;
            }
            if (++shakeFrame >= shakeTime) {
                shakeOn = false;
                shakeFrame = 0;
            }
        }
        // The clip is reset to the whole screen before clearing to black, so nothing of the last
        // frame shows through.
        graphics.setClip(0, 0, screenW, screenH);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenW, screenH);
        // Both layers are drawn before any entry, so every recorded entry lands on top of the map.
        if (tileData != null) {
            drawLayer(graphics, tileData, null, shakeX, shakeY);
        }
        if (layerData != null && spriteSheet != null) {
            drawLayer(graphics, layerData, spriteSheet, shakeX, shakeY);
        }
        final Vector entries = slots[drawSlot];
        for (int i = 0; i < entries.size(); ++i) {
            final int[] entry = (int[])entries.elementAt(i);
            // Entries marked screen ignore the shake; all others shift with the map.
            final int x = entry[1] != 0 ? entry[2] : entry[2] + shakeX;
            final int y = entry[1] != 0 ? entry[3] : entry[3] + shakeY;
            switch (entry[0]) {
            case 0:
                level.drawTile(graphics, entry[4], x, y, false);
                break;
            case 3:
            case 5:
                if (font != null) {
                    drawText(graphics, entry[0] == 5, x, y, entry[4], entry[5], entry[6], entry[7]);
                }
                break;
            case 6:
                graphics.setColor(entry[7]);
                // drawRect covers width + 1 by height + 1 pixels, so subtracting 1 makes the
                // outline exactly width by height.
                graphics.drawRect(x, y, entry[5] - 1, entry[6] - 1);
                break;
            case 7:
                graphics.setColor(entry[7]);
                graphics.fillRect(x, y, entry[5], entry[6]);
                break;
            }
        }
        needRefresh = false;
    }

    // Tile v of a layer is cell v - 1 of the sheet; without a sheet, layer 0 draws tileImages
    // followed by tileMasks.
    private static void drawLayer(final Graphics graphics, final byte[] data, final Image sheet, final int shakeX, final int shakeY) {
        final int columns = sheet == null ? 0 : sheet.getWidth() / cellWidth;
        // Starts at the row holding the view's top edge and stops at the first row that begins at
        // or below the bottom edge, never past mapRows. With viewY 10 and 16-pixel cells, drawing
        // starts at row 0, partly above the screen.
        for (int row = viewY / cellHeight; row < mapRows && row * cellHeight < viewY + viewH; ++row) {
            for (int col = viewX / cellWidth; col < mapCols && col * cellWidth < viewX + viewW; ++col) {
                final int index = row * mapCols + col;
                // Bytes are read unsigned. Byte 0 gives -1, an empty cell, and so does an index
                // beyond the data; both are skipped.
                final int tile = index < data.length ? (data[index] & 0xFF) - 1 : -1;
                final int x = col * cellWidth - viewX + shakeX;
                final int y = row * cellHeight - viewY + shakeY;
                if (tile < 0) {
                    continue;
                }
                if (sheet != null) {
                    // A tile whose row lies below the bottom of the sheet is not drawn, so the
                    // cell stays empty.
                    if (columns > 0 && (tile / columns + 1) * cellHeight <= sheet.getHeight()) {
                        graphics.drawRegion(sheet, tile % columns * cellWidth, tile / columns * cellHeight, cellWidth, cellHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                else if (tile < tileImages.length) {
                    graphics.drawImage(tileImages[tile], x, y, Graphics.TOP | Graphics.LEFT);
                }
                else if (tile - tileImages.length < tileMasks.length) {
                    graphics.drawImage(tileMasks[tile - tileImages.length], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // Kind 5 text is fixed-width and at most style characters long.
    private static void drawText(final Graphics graphics, final boolean fixed, int x, int y, final int text, final int alignX, final int alignY, final int style) {
        final int start = textStarts[text];
        int length = textStarts[text + 1] - start;
        int width;
        if (fixed) {
            if (style < length) {
                length = style;
            }
            int count = 0;
            while (count < length && textData[start + count] != 0) {
                ++count;
            }
            // Fixed width counts the characters up to the first zero byte and gives each one the
            // advance of '0'.
            width = count * font.charAdvance('0');
        }
        else {
            width = textWidth(text);
        }
        // alignX and alignY count in half sizes: 0 keeps x as the left edge, 1 centres and 2 makes
        // x the right edge. With width 40 and alignX 1, x moves left by 40 * 1 >> 1 = 20.
        x -= width * alignX >> 1;
        y -= textHeight(text) * alignY >> 1;
        font.drawText(graphics, textData, start, length, x, y, fixed);
    }

    /**
     * Lays out one slot per textCapacities entry and fills slot i with line i of the text file, cut
     * to the slot's capacity; a missing file leaves every slot empty.
     */
    public static void loadText(final String name) {
        final int count = textCapacities.length;
        textStarts = new short[count + 1];
        for (int i = 0; i < count; ++i) {
            // Starts are running sums of the unsigned capacities: capacities 4 and 10 give starts
            // 0, 4, 14.
            textStarts[i + 1] = (short)(textStarts[i] + (textCapacities[i] & 0xFF));
        }
        // The slots start as zero bytes, so getText of a slot the file never fills is empty.
        textData = new byte[textStarts[count]];
        textFlags = new byte[count];
        final InputStream in = openResource("/" + name);
        if (in == null) {
            return;
        }
        try {
            int slot = 0;
            int pos = 0;
            for (int c = in.read(); c != -1 && slot < count; c = in.read()) {
                if (c == '\n') {
                    pos = 0;
                    ++slot;
                }
                else if (c != '\r' && pos < textStarts[slot + 1] - textStarts[slot]) {
                    textData[textStarts[slot] + pos++] = (byte)c;
                }
            }
            in.close();
        }
        catch (IOException e) {}
    }

    public static String getText(final int index) {
        final StringBuffer buffer = new StringBuffer();
        // Stops at the first zero byte or at the slot's end, since a full slot has no terminator.
        // Each byte becomes a char from 0 to 255.
        for (int i = textStarts[index]; i < textStarts[index + 1] && textData[i] != 0; ++i) {
            buffer.append((char)(textData[i] & 0xFF));
        }
        return buffer.toString();
    }

    public static void setText(final int index, final String text) {
        final int start = textStarts[index];
        final int capacity = textStarts[index + 1] - start;
        // Text longer than the slot is cut. A shorter text gets a zero byte after it so getText
        // stops there, and each char is stored as its low byte.
        final int length = Math.min(text.length(), capacity);
        for (int i = 0; i < length; ++i) {
            textData[start + i] = (byte)text.charAt(i);
        }
        if (length < capacity) {
            textData[start + length] = 0;
        }
        textFlags[index] = -1;
    }

    public static int textWidth(final int index) {
        return font.measureText(textData, textStarts[index], textStarts[index + 1] - textStarts[index]);
    }

    public static int textHeight(final int index) {
        return font.lineHeight();
    }

    /**
     * Wraps text src at spaces into lines no wider than width pixels, a word too wide for any line
     * standing alone; copies line number line into text dest and returns the line count.
     */
    public static int wrapText(final int line, final int src, final int dest, final int width) {
        final String text = getText(src);
        final int start = textStarts[src];
        String chosen = "";
        int lines = 0;
        int lineStart = 0;
        while (lineStart < text.length()) {
            int lineEnd = -1;
            // Each space and the end of the text is a possible break, and the last one that still
            // fits is kept. The first break is kept even when it is too wide, which puts an
            // over-long word on a line of its own.
            for (int i = lineStart; i <= text.length(); ++i) {
                if (i == text.length() || text.charAt(i) == ' ') {
                    // Measures the bytes of slot src directly, which works because getText turns
                    // each byte into exactly one char, so String positions match byte positions.
                    if (lineEnd >= 0 && font.measureText(textData, start + lineStart, i - lineStart) > width) {
                        break;
                    }
                    lineEnd = i;
                }
            }
            if (lines == line) {
                chosen = text.substring(lineStart, lineEnd);
            }
            ++lines;
            // Skips the space at the break.
            lineStart = lineEnd + 1;
        }
        setText(dest, chosen);
        return lines;
    }

    /**
     * Gives null for a missing or unreadable image and leaves the fallback to the caller.
     */
    static Image loadImage(final String path) {
        final InputStream in = openResource(path);
        if (in == null) {
            return null;
        }
        try {
            return Image.createImage(in);
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads a png; with a mask, pixels where the mask image is transparent become transparent.
     * A missing file gives a 1x1 image.
     */
    public static Image loadSheet(final String path, final String maskPath) {
        final Image image = loadImage(path);
        if (image == null) {
            return Image.createImage(1, 1);
        }
        final Image mask = maskPath == null ? null : loadImage(maskPath);
        if (mask == null) {
            return image;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // Only the area both images share is masked; pixels outside the mask keep their own alpha.
        final int maskWidth = Math.min(width, mask.getWidth());
        final int maskHeight = Math.min(height, mask.getHeight());
        final int[] maskPixels = new int[maskWidth * maskHeight];
        mask.getRGB(maskPixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);
        for (int y = 0; y < maskHeight; ++y) {
            for (int x = 0; x < maskWidth; ++x) {
                // A mask pixel with alpha 0 turns the image pixel into fully transparent black.
                if (maskPixels[y * maskWidth + x] >>> 24 == 0) {
                    pixels[y * width + x] = 0;
                }
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Reads map layer /name.map; returns false if it is absent, and an absent layer 0 leaves the
     * level without tiles.
     */
    public static boolean loadLayer(final String name, final int layer, final int unused) {
        final InputStream in = openResource("/" + name + ".map");
        if (in == null) {
            if (layer == 0) {
                noTiles = true;
            }
            return false;
        }
        try {
            // Header: cell width and height as bytes, then columns and rows as words. A layer 0
            // file continues with one collision-code byte per cell after the tile bytes.
            final int width = in.read();
            final int height = in.read();
            final int columns = readWord(in);
            final int rows = readWord(in);
            final byte[] data = new byte[columns * rows];
            readFully(in, data, 0, data.length);
            // Only layer 0 sets the cell and map sizes; drawLayer indexes layer 1 with layer 0's
            // mapCols.
            if (layer == 0) {
                final byte[] codes = new byte[data.length];
                readFully(in, codes, 0, codes.length);
                cellWidth = width;
                cellHeight = height;
                // The scroll area starts as the whole map. rebuildView has to run afterwards so
                // the limits follow it.
                scrollCols = mapCols = columns;
                scrollRows = mapRows = rows;
                tileData = data;
                tileCount = data.length;
                tileCodes = new int[tileCount];
                for (int i = 0; i < tileCount; ++i) {
                    tileCodes[i] = codes[i] & 0xFF;
                }
            }
            else {
                layerData = data;
            }
            in.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Row-major: column 3, row 2 on a 20-column map is 43. A column outside 0 to mapCols - 1 gives
     * -1.
     */
    public static int tileIndex(final int col, final int row) {
        if (col < 0 || col >= mapCols) {
            return -1;
        }
        return row * mapCols + col;
    }

    /**
     * Cuts whole cells left to right, then top to bottom, dropping partial cells at the right and
     * bottom edges; a 48x16 sheet of 16-pixel cells gives 3. A null sheet gives none.
     */
    private static Image[] cutTiles(final Image sheet) {
        if (sheet == null) {
            return new Image[0];
        }
        final int columns = sheet.getWidth() / cellWidth;
        final Image[] tiles = new Image[columns * (sheet.getHeight() / cellHeight)];
        for (int i = 0; i < tiles.length; ++i) {
            tiles[i] = Image.createImage(sheet, i % columns * cellWidth, i / columns * cellHeight, cellWidth, cellHeight, Sprite.TRANS_NONE);
        }
        return tiles;
    }

    /**
     * Run this only after the cell size is known, since cutTiles divides the sheets by it.
     */
    public static void loadTiles() {
        tileImages = cutTiles(tileSheet);
        tileMasks = cutTiles(altSheet);
    }

    private static void clampView() {
        viewX = Math.max(0, Math.min(viewX, limitX));
        viewY = Math.max(0, Math.min(viewY, limitY));
    }

    public static void rebuildView() {
        // The limit is the scroll area minus the view in pixels: 20 columns of 16 pixels with
        // viewW 176 give limitX 144.
        limitX = Math.max(0, scrollCols * cellWidth - viewW);
        limitY = Math.max(0, scrollRows * cellHeight - viewH);
        clampView();
        snapX = viewW >> 1;
        snapY = viewH >> 1;
        scrollBaseY = viewH >> 1;
    }

    /**
     * Keeps the target where the view stays inside the scroll limits; in cursor mode 0 the view
     * moves onto it at once.
     */
    public static void computeCamera() {
        camOffX = (viewW >> 1) << 7;
        camOffY = (viewH >> 1) << 7;
        // The target stays between half a view and the limit plus half a view: with viewW 176 and
        // limitX 144, targetX in pixels stays within 88 to 232.
        targetX = Math.max(camOffX, Math.min(targetX, (limitX << 7) + camOffX));
        targetY = Math.max(camOffY, Math.min(targetY, (limitY << 7) + camOffY));
        if (cursorMode == 0) {
            lastX = targetX;
            lastY = targetY;
            // The subtraction happens before >> 7, so the corner is target minus half the view,
            // converted from 1/128 px to pixels.
            viewX = lastX - camOffX >> 7;
            viewY = lastY - camOffY >> 7;
            Actor.cameraDirty = true;
        }
    }

    /**
     * Clamps a view that was changed elsewhere back inside the limits and clears the flag that
     * computeCamera set.
     */
    public static void applyScroll() {
        clampView();
        Actor.cameraDirty = false;
    }
}
