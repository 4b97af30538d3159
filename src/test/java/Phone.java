import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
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
        // start() clears paused after running is set, and showNotify may resume the game once the
        // canvas is shown, so pause until it stays paused; the thread then only sleeps.
        do {
            Thread.sleep(300);
            GameCanvas.pause();
            Thread.sleep(300);
        }
        while (!Boolean.TRUE.equals(get("paused")));
    }

    /** From the splash screens or any menu or page: back to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        for (int i = 0; i < 8 && state() != 11; ++i) {
            if (state() < 3) {
                tickUntil(3);
            }
            press(state() == 3 ? FIRE : RIGHT_SOFT);
            ticks(6);
        }
        tickUntil(11);
    }

    /** A new game from the main menu, its story skipped: the campaign menu. */
    static void newCampaign() throws Exception {
        toMainMenu();
        choose(0);
        tickUntil(38);
        press(RIGHT_SOFT);
        tickUntil(22);
    }

    /** From the campaign menu: attack, march out with the army menu's last entry, skip the banners. */
    static void march() {
        choose(0);
        choose(5);
        tickUntil(61);
        press(FIRE);
        press(FIRE);
        tickUntil(64);
    }

    /** Every roll of the game returns value from now on; 8 makes randomVariance exact. */
    static void fixRandom(final int value) throws Exception {
        set("random", new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    static byte[][] board() throws Exception {
        return (byte[][]) get("boardUnits");
    }

    static int[][][] armies() throws Exception {
        return (int[][][]) get("armies");
    }

    static byte[][] generals() throws Exception {
        return (byte[][]) get("generals");
    }

    /** Empties the board and puts unit codes (side * 5 + slot) at the cells {code, x, y}. */
    static void placeUnits(final int[][] units) throws Exception {
        final byte[][] board = board();
        for (int x = 0; x < 6; ++x) {
            for (int y = 0; y < 6; ++y) {
                board[x][y] = -1;
            }
        }
        for (int i = 0; i < units.length; ++i) {
            board[units[i][1]][units[i][2]] = (byte) units[i][0];
        }
    }

    static void cursor(final int x, final int y) throws Exception {
        set("cursorX", Byte.valueOf((byte) x));
        set("cursorY", Byte.valueOf((byte) y));
    }

    /** Marches on the next city; general 0's army alone meets the enemy's first army, and attacks. */
    static void fightAlone(final int ownTroops, final int enemyTroops) throws Exception {
        march();
        fixRandom(8);
        placeUnits(new int[][] {{0, 2, 2}, {5, 3, 2}});
        final int[][][] armies = armies();
        for (int slot = 1; slot < 5; ++slot) {
            armies[0][slot][1] = 0;
            armies[1][slot][1] = 0;
        }
        armies[0][0][1] = ownTroops;
        armies[1][0][1] = enemyTroops;
        set("unitActed", new boolean[] {true, false, false, false, false});
        attackFrom(2, 2, 1);
        finishCombat();
        tickUntil(68);
    }

    /** Selects the unit at x, y, chooses the attack command and fires at the target it marks. */
    static void attackFrom(final int x, final int y, final int command) throws Exception {
        cursor(x, y);
        press(FIRE);
        choose(command);
        press(FIRE);
    }

    /** Plays the fight scene out, confirming each dialog, until the action has ended. */
    static void finishCombat() throws Exception {
        for (int i = 0; i < 200 && state() == 67; ++i) {
            if (Boolean.TRUE.equals(get("dialogOpen"))) {
                press(FIRE);
            }
            else {
                ticks(1);
            }
        }
    }

    /** The lines of the text box on screen. */
    static String[] lines() throws Exception {
        return (String[]) get("wrappedLines");
    }

    static String text() throws Exception {
        final StringBuffer all = new StringBuffer();
        final String[] lines = lines();
        for (int i = 0; i < lines.length; ++i) {
            all.append(lines[i]).append('/');
        }
        return all.toString();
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
        final Graphics g = image.getGraphics();
        g.setFont(GameCanvas.font);
        GameCanvas.fullRedraw = true;
        GameCanvas.renderState(g);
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
