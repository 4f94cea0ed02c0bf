import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Winning: trapping the runner counts a win and unlocks the next level, saved.
 */
public class WinTest {

    @Test
    public void trappingTheRunnerWinsAndUnlocksTheNextLevel() throws Exception {
        Phone.firstStart();
        Phone.winLevel();
        assertEquals(1, Phone.intOf("statWins"));
        assertEquals(2, Phone.intOf("bestLevelA"));
        assertEquals(2, Phone.record("foo")[1]);
        Phone.press(Phone.FIRE, Phone.changes("boardState"));
        Phone.waitForState(1);
        assertEquals(2, Phone.intOf("savedLevel"));
    }
}
