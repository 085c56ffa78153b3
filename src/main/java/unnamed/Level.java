/*
 * The frame bank of a level: /name.bin places each frame in /name.png and gives its offset from
 * an actor's position, then the font base and the text slot capacities; /name.png holds the
 * pictures. A missing png is a transparent placeholder.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Level
{
    private static Level previous;
    private int[] frameX;
    private int[] frameY;
    private byte[] widths;
    private byte[] heights;
    private byte[] lefts;
    private byte[] tops;
    private Image image;

    /**
     * With reuse true the frames of the Level loaded before are kept; otherwise they are read,
     * and Engine.textCapacities and Engine.font are set from the table.
     */
    public Level(final String name, final boolean reuse) {
        if (reuse && previous != null) {
            this.frameX = previous.frameX;
            this.frameY = previous.frameY;
            this.widths = previous.widths;
            this.heights = previous.heights;
            this.lefts = previous.lefts;
            this.tops = previous.tops;
            this.image = previous.image;
        }
        else {
            this.read(name);
        }
        previous = this;
    }

    private void read(final String name) {
        int right = 1;
        int bottom = 1;
        try {
            final InputStream in = Engine.openResource("/" + name + ".bin");
            final int count = Engine.readWord(in);
            this.frameX = new int[count];
            this.frameY = new int[count];
            this.widths = new byte[count];
            this.heights = new byte[count];
            this.lefts = new byte[count];
            this.tops = new byte[count];
            for (int i = 0; i < count; ++i) {
                this.frameX[i] = Engine.readWord(in);
                this.frameY[i] = Engine.readWord(in);
                this.widths[i] = (byte)in.read();
                this.heights[i] = (byte)in.read();
                this.lefts[i] = (byte)in.read();
                this.tops[i] = (byte)in.read();
                right = Math.max(right, this.frameX[i] + this.widthOf(i));
                bottom = Math.max(bottom, this.frameY[i] + this.heightOf(i));
            }
            final int fontBase = Engine.readWord(in);
            Engine.textCapacities = new byte[in.read()];
            Engine.readFully(in, Engine.textCapacities, 0, Engine.textCapacities.length);
            in.close();
            Engine.font = fontBase == 0xFFFF ? null : new GlyphFont(this, fontBase);
        }
        catch (IOException e) {}
        this.image = Engine.loadImage("/" + name + ".png");
        if (this.image == null) {
            this.image = Image.createRGBImage(new int[right * bottom], right, bottom, true);
        }
    }

    public byte offsetLeft(final int frame) {
        return this.lefts[frame];
    }

    public byte offsetTop(final int frame) {
        return this.tops[frame];
    }

    public int widthOf(final int frame) {
        return this.widths[frame] & 0xFF;
    }

    public int heightOf(final int frame) {
        return this.heights[frame] & 0xFF;
    }

    public void drawTile(final Graphics graphics, final int frame, final int x, final int y, final boolean mirror) {
        final int width = this.widthOf(frame);
        final int height = this.heightOf(frame);
        if (width == 0 || height == 0) {
            return;
        }
        graphics.drawRegion(this.image, this.frameX[frame], this.frameY[frame], width, height, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + this.lefts[frame], y + this.tops[frame], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A reused Level starts again: its text slots are read again from the text file.
     */
    public void reset() {
        if (Engine.textCapacities != null && Engine.textCapacities.length > 0) {
            Engine.loadText(Actor.textFileName);
        }
    }
}
