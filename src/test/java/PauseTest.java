import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Pause: when the phone pauses the MIDlet during play, play stops and the in-game menu shows.
 */
public class PauseTest {

    @Test
    public void pausingDuringPlayShowsTheInGameMenu() throws Exception {
        Phone.firstStart();
        MIDletBridge.getMIDletAccess(Phone.midlet()).pauseApp();
        Phone.waitForScreen(2);
        assertEquals(Boolean.TRUE, Phone.get("inGame"));
    }
}
