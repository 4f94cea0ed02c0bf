import static org.junit.Assert.*;

import org.junit.Test;

/**
 * New game: the world choice, then the level picker, which wraps and where a locked level
 * cannot be picked.
 */
public class NewGameTest {

    private static int selection() throws Exception {
        return ((Integer) Phone.call("getSelectionIndex", new Class[0], new Object[0])).intValue();
    }

    @Test
    public void worldChoiceAndLevelPickerStartOnlyUnlockedLevels() throws Exception {
        Phone.firstStart();
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.waitForScreen(8);
        Phone.choose(19);
        Phone.waitForScreen(6);
        // up from the first row wraps to the last level, down from the last row to the first
        Phone.press(Phone.UP);
        assertEquals(69, selection());
        Phone.press(Phone.DOWN);
        assertEquals(1, selection());
        Phone.press(Phone.RIGHT);
        assertEquals(2, selection());
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertEquals(6, Phone.screen());
        assertEquals(Boolean.FALSE, Phone.get("playing"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitForState(1);
        assertEquals(1, Phone.intOf("savedWorld"));
        assertEquals(1, Phone.intOf("savedLevel"));
    }
}
