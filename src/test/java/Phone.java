import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts MidletHost once per test JVM in MicroEmulator without a window (memory record store,
 * the system class loader so the tests see the game's own classes), holds the game thread with
 * GameCanvas.pause() and then drives the ticks the way run() does.
 */
final class Phone {
    static final int LEFT_SOFT = 1;
    static final int RIGHT_SOFT = 2;
    static final int UP = 3;
    static final int DOWN = 4;
    static final int LEFT = 5;
    static final int RIGHT = 6;
    static final int FIRE = 7;
    private static boolean started;

    private Phone() {
    }

    static void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Headless.main(new String[] {"--appclassloader", "system", "MidletHost"});
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(get("running")); ++i) {
            Thread.sleep(50);
        }
        GameCanvas.pause();
        // One more tick may be under way; after this the thread only sleeps in its paused loop.
        Thread.sleep(600);
    }

    /** One tick of run() with a key press pending. */
    static void press(final int key) {
        GameCanvas.pendingKey = key;
        GameCanvas.handleInput();
        GameCanvas.pendingKey = -1;
        GameCanvas.updateState();
    }

    static void release(final int key) {
        GameCanvas.pendingRelease = key;
        GameCanvas.handleInput();
        GameCanvas.pendingRelease = -1;
        GameCanvas.updateState();
    }

    static void ticks(final int n) {
        for (int i = 0; i < n; ++i) {
            GameCanvas.updateState();
        }
    }

    static int state() {
        return GameCanvas.pendingState;
    }

    /** Ticks until the game shows the given screen, failing after 30 ticks. */
    static void tickUntil(final int state) {
        for (int i = 0; i < 30 && state() != state; ++i) {
            GameCanvas.updateState();
        }
        if (state() != state) {
            throw new AssertionError("expected state " + state + " but was " + state());
        }
    }

    /** Moves the menu cursor down to the item and confirms it with fire. */
    static void choose(final int item) {
        for (int i = 0; i < 20 && GameCanvas.menuSel != item; ++i) {
            press(DOWN);
        }
        if (GameCanvas.menuSel != item) {
            throw new AssertionError("menu item " + item + " cannot be reached");
        }
        press(FIRE);
    }

    static Object get(final String name) throws Exception {
        return field(name).get(null);
    }

    static void set(final String name, final Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(final String name) throws Exception {
        final Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** What the screen shows now, drawn by renderState into an image of the screen's size. */
    static Image screen() {
        final Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        image.getGraphics().setFont(GameCanvas.font);
        GameCanvas.fullRedraw = true;
        GameCanvas.renderState(image.getGraphics());
        return image;
    }

    static int pixel(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static byte[] record(final int id) throws Exception {
        final RecordStore rs = RecordStore.openRecordStore("x", false);
        try {
            return rs.getRecord(id);
        }
        finally {
            rs.closeRecordStore();
        }
    }
}
