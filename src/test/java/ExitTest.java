/*
 * Chooses Exit from the main menu, confirms with the left soft key and waits, up to Phone's
 * ten-second limit, for the game thread to be cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Exit, after Yes, destroys the MIDlet.
 */
public class ExitTest {

    @Test
    public void exitAfterYesDestroysTheMidlet() throws Exception {
        Phone.firstStart();
        Phone.toMainMenu();
        Phone.choose(4);
        assertEquals(Boolean.TRUE, Phone.get("inPopup"));
        Phone.press(Phone.LEFT_SOFT, Phone.changes("gameThread"));
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.get("gameThread") == null;
            }
        });
    }
}
