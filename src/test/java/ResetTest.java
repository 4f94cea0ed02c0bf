/*
 * Wins one level, answers Yes to the reset question from the main menu, and checks that both the
 * fields and the record in store foo are back at their start values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Reset progress, after Yes, clears the best levels and the statistics.
 */
public class ResetTest {

    @Test
    public void resetAfterYesClearsBestLevelsAndStatistics() throws Exception {
        Phone.firstStart();
        Phone.winLevel();
        Phone.toMainMenu();
        Phone.choose(8);
        Phone.press(Phone.LEFT_SOFT, Phone.changes("inPopup"));
        Phone.waitForScreen(0);
        assertEquals(1, Phone.intOf("bestLevelA"));
        assertEquals(0, Phone.intOf("statWins"));
        byte[] record = Phone.record("foo");
        assertEquals(1, record[1]);
        assertEquals(0, record[22]);
    }
}
