import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Options: sound and lights toggle and are kept in the record store ropt.
 */
public class OptionsTest {

    @Test
    public void soundAndLightsToggleAndAreKept() throws Exception {
        Phone.firstStart();
        Phone.toMainMenu();
        Phone.choose(2);
        Phone.waitForScreen(5);
        Phone.choose(15);
        assertEquals(0, Phone.record("ropt")[0]);
        Phone.choose(17);
        assertEquals(0, Phone.record("ropt")[1]);
        Phone.choose(17);
        assertEquals(1, Phone.record("ropt")[1]);
        assertEquals(0, ((byte[]) Phone.get("optionBytes"))[0]);
    }
}
