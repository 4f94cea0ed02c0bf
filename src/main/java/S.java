/*
 * Wraps a single GameCanvas in the MIDlet lifecycle: the constructor builds it and starts its game
 * thread, startApp shows it and clears the static GameCanvas.paused flag, pauseApp hides it and
 * sets that flag, and destroyApp stops the game and releases both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {

    private static GameCanvas game;
    private static Display display;

    public final void startApp() {
        display.setCurrent(game);
        GameCanvas.paused = false;
    }

    public final void pauseApp() {
        game.hideNotify();
        notifyPaused();
        GameCanvas.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        // game stays null if the constructor threw or destroyApp already ran, so
        // GameCanvas.stopGame() is then skipped.
        if (game != null) {
            GameCanvas.stopGame();
        }
        game = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public S() {
        display = Display.getDisplay(this);
        try {
            game = new GameCanvas(this);
            // start game thread
            GameCanvas.gameThread.start();
        } catch (Exception error) {
            // Construction failures are only printed, so game can stay null and startApp then
            // passes null to setCurrent.
            error.printStackTrace();
        }
    }
}
