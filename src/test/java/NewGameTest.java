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
        Phone.press(Phone.UP, Phone.changes("rowIndex columnIndex"));
        assertEquals(69, selection());
        Phone.press(Phone.DOWN, Phone.changes("rowIndex columnIndex"));
        assertEquals(1, selection());
        Phone.press(Phone.RIGHT, Phone.changes("rowIndex columnIndex"));
        assertEquals(2, selection());
        // After 2 s without a key the picked number blinks; a release the picker takes starts the 2 s again.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.get("flashing").equals(Boolean.TRUE);
            }
        });
        Phone.press(Phone.FIRE, Phone.changes("flashing"));
        assertEquals(6, Phone.screen());
        assertEquals(Boolean.FALSE, Phone.get("transitionPending"));
        Phone.press(Phone.LEFT, Phone.changes("rowIndex columnIndex"));
        Phone.press(Phone.FIRE, Phone.changes("transitionPending"));
        Phone.waitForState(1);
        assertEquals(1, Phone.intOf("savedWorld"));
        assertEquals(1, Phone.intOf("savedLevel"));
    }
}
