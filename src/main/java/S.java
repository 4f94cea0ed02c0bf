import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {

    private static b game;
    private static Display display;

    public final void startApp() {
        display.setCurrent(game);
        b.a_17 = false;
    }

    public final void pauseApp() {
        game.hideNotify();
        notifyPaused();
        b.a_17 = true;
    }

    public final void destroyApp(boolean unconditional) {
        // game stays null if the constructor threw or destroyApp already ran, so b.a() is then
        // skipped.
        if (game != null) {
            b.a();
        }
        game = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        // Comes last: the application manager treats the MIDlet as destroyed once told.
        notifyDestroyed();
    }

    public S() {
        display = Display.getDisplay(this);
        try {
            game = new b(this);
            // start game thread
            b.a_19.start();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
}
