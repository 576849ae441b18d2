import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless phone, as the README's start does, and
 * presses its keys.
 */
final class Phone {
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int BACK = Canvas.KEY_NUM0;
    static final int PAUSE = Canvas.KEY_NUM7;

    static synchronized GameCanvas start() throws Exception {
        if (GameMIDlet.gameCanvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet", "--propertiesjad", "game.jad"});
            waitFor("the MIDlet started", () -> GameMIDlet.gameCanvas != null);
        }
        return GameMIDlet.gameCanvas;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses each key and waits until the game has taken it and nothing is pending. */
    static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            GameMIDlet.gameCanvas.keyPressed(keyCode);
            Thread.sleep(120);
            settle();
        }
    }

    static void settle() throws Exception {
        waitFor("the game to settle", () -> !GameCanvas.pending());
        Thread.sleep(60);
    }

    /** Chooses the entry of the menu shown that reads label. */
    static void choose(String label) throws Exception {
        int index = java.util.Arrays.asList(GameCanvas.menu).indexOf(label);
        if (index < 0) {
            throw new AssertionError(label + " not in " + java.util.Arrays.toString(GameCanvas.menu));
        }
        GameCanvas.selectedIndex = index;
        press(FIRE);
    }

    static String text(int index) {
        return GameText.getString(index);
    }

    /** Puts a unit on a tile and the cursor on it. */
    static void place(Role role, int x, int y) {
        synchronized (GameMIDlet.gameCanvas) {
            Role.setRolePosition(role, x, y);
            Role.setCursorPosition(x, y);
            Role.rebuildRoleArray();
            Role.sortRolesByY();
        }
    }

    /** randomRange answers min + each value in turn, then min. */
    static void dice(final int... values) {
        GameCanvas.random = new java.util.Random() {
            int next;

            public int nextInt(int bound) {
                return next < values.length ? Math.min(values[next++], bound - 1) : 0;
            }
        };
    }

    /** The main menu: as the start shows it, or as the game's own return puts it up. */
    static void toMainMenu() throws Exception {
        start();
        waitFor("the main menu", () -> GameCanvas.menu != null);
        synchronized (GameMIDlet.gameCanvas) {
            if (GameCanvas.screenMode != 0) {
                GameMIDlet.gameCanvas.startLevel(0, 0);
            }
        }
    }

    /** From anywhere: a new game, then stage 0's sortie. */
    static void newGameOnMap() throws Exception {
        toMainMenu();
        GameCanvas.battleAnim = false;
        choose(text(2));
        choose(text(76));
        waitFor("the map", () -> GameCanvas.screenMode == 10);
        settle();
    }
}
