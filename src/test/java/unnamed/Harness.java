package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the game headless in MicroEmulator with data files that a test writes onto the class
 * path, and drives it on MicroEmulator's event thread between frames.
 */
final class Harness {
    static final int FIRE = -5;

    static void put(String name, byte[] data) throws Exception {
        File file = new File(new File(Harness.class.getResource("/").toURI()), name);
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    static void boot() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.CGame"});
        started();
    }

    static void started() throws Exception {
        await(() -> GameState.started);
        frames(3);
    }

    static void frames(int count) throws InterruptedException {
        int target = GameState.tickCount + count;
        long end = System.currentTimeMillis() + 20000;
        while (GameState.tickCount < target && CGame.running) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop stopped");
            }
            Thread.sleep(5);
        }
    }

    /** Waits up to 10 seconds for condition, then asserts it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static void serially(Runnable runnable) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            runnable.run();
            done.countDown();
        });
        done.await(10, TimeUnit.SECONDS);
    }

    static void press(int key) throws InterruptedException {
        serially(() -> CGame.gameState.keyPressed(key));
        frames(2);
        serially(() -> CGame.gameState.keyReleased(key));
        frames(2);
    }

    /** The RGB of a pixel of the last frame shown on MicroEmulator's screen. */
    static int pixel(int x, int y) throws InterruptedException {
        int[] rgb = new int[1];
        serially(() -> ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1));
        return rgb[0] & 0xFFFFFF;
    }

    /** Hands every image that MicroEmulator's screen shows, loading bar included, to listener. */
    static void onScreen(DisplayRepaintListener listener) throws Exception {
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent().addDisplayRepaintListener(listener);
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** A script bundle: version 1.0, a 3-byte offset per script, then length, reserved byte, script. */
    static byte[] bundle(byte[]... scripts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(0);
        int offset = scripts.length * 3;
        for (byte[] script : scripts) {
            word3(out, offset);
            offset += 4 + script.length;
        }
        for (byte[] script : scripts) {
            word3(out, script.length);
            out.write(0);
            out.write(script, 0, script.length);
        }
        return out.toByteArray();
    }

    /**
     * A frame bank: frames as {x, y, width, height, offset left, offset top} in a row, then the
     * font base and the text slot capacities.
     */
    static byte[] level(int[] frames, int fontBase, int... capacities) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        word(out, frames.length / 6);
        for (int i = 0; i < frames.length; i += 6) {
            word(out, frames[i]);
            word(out, frames[i + 1]);
            for (int j = 2; j < 6; j++) {
                out.write(frames[i + j]);
            }
        }
        word(out, fontBase);
        out.write(capacities.length);
        for (int capacity : capacities) {
            out.write(capacity);
        }
        return out.toByteArray();
    }

    /** A map layer of 16-pixel cells: tile bytes, then for layer 0 the collision code bytes. */
    static byte[] map(int columns, int rows, byte[] tiles, byte[] codes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(16);
        out.write(16);
        word(out, columns);
        word(out, rows);
        out.write(tiles, 0, tiles.length);
        if (codes != null) {
            out.write(codes, 0, codes.length);
        }
        return out.toByteArray();
    }

    /** A png of one colour per 16-pixel tile, left to right. */
    static byte[] tiles(int... colours) throws Exception {
        int[] pixels = new int[colours.length * 256];
        for (int p = 0; p < pixels.length; p++) {
            pixels[p] = colours[p % (colours.length * 16) / 16];
        }
        return png(colours.length * 16, 16, pixels);
    }

    static void word(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    private static void word3(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
    }

    /** A png of the given ARGB pixels, row by row. */
    static byte[] png(int width, int height, int... argb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
