/*
 * Starts the game: the constructor stores the MIDlet in a static field, and the first startApp
 * call fetches the Display, creates a single GameCanvas, shows it and runs it on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
    public static GameCanvas gameCanvas;
    public static GameMIDlet instance;
    public static Display display;

    public GameMIDlet() {
        instance = this;
    }

    protected final void startApp() throws MIDletStateChangeException {
        if (display == null) {
            display = Display.getDisplay(this);
        }

        // Later startApp calls, such as on resume, skip this block, so the canvas and its thread
        // are created only once.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
