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

    /** From anywhere: a new game, then stage 0's sortie. */
    static void newGameOnMap() throws Exception {
        start();
        synchronized (GameMIDlet.gameCanvas) {
            GameCanvas.battleAnim = false;
        }
        press(PAUSE, BACK, BACK, BACK);
        waitFor("the main menu", () -> GameCanvas.screenMode == 0);
        GameCanvas.selectedIndex = 0;
        press(FIRE, FIRE);
        waitFor("the map", () -> GameCanvas.screenMode == 10);
    }
}
