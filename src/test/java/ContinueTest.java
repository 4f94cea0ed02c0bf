import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Continue: a game in progress is there again after the MIDlet starts anew.
 */
public class ContinueTest {

    @Test
    public void gameInProgressComesBackAfterARestart() throws Exception {
        Phone.firstStart();
        Phone.winLevel();
        Phone.press(Phone.FIRE, Phone.changes("boardState"));
        Phone.waitForState(1);
        Phone.restart();
        Phone.answerSound(false);
        Phone.waitForState(1);
        assertEquals(2, Phone.intOf("savedLevel"));
        assertEquals(2, Phone.intOf("bestLevelA"));
    }
}
