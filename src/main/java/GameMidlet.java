/*
 * Ties the midlet lifecycle to one static GameCanvas: the constructor builds it and starts
 * GameCanvas.gameThread, startApp shows it, pauseApp calls its hideNotify before reporting paused,
 * and destroyApp stops the game before clearing the screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    private static GameCanvas engine;
    private static Display display;

    public final void startApp() {
        // show the game canvas
        display.setCurrent(engine);
    }

    public final void pauseApp() {
        engine.hideNotify();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.stopGame();
        display.setCurrent(null);
        notifyDestroyed();
    }

    public GameMidlet() {
        display = Display.getDisplay(this);
        try {
            engine = new GameCanvas(this);
            // The thread starts before startApp shows the canvas; a failure here is only printed.
            GameCanvas.gameThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
