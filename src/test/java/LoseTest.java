/*
 * Places blocks on far cells, keeping the gate open, until the runner reaches the goal; then
 * checks the loss count and that fire restarts level 1 with the runner on a free cell.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Losing: the runner reaching a goal counts a loss, and the level starts again.
 */
public class LoseTest {

    @Test
    public void runnerReachingAGoalLosesAndTheLevelStartsAgain() throws Exception {
        Phone.firstStart();
        Phone.toCursor();
        while (Phone.intOf("boardState") == 4)
            Phone.placeBlock(Phone.farCell());
        Phone.waitForState(12);
        assertEquals(1, Phone.intOf("statLosses"));
        assertEquals(1, Phone.cell(Phone.runnerCell()).state);
        Phone.press(Phone.FIRE, Phone.changes("boardState"));
        Phone.waitForState(1);
        assertEquals(1, Phone.intOf("savedLevel"));
        assertTrue(Phone.cell(Phone.runnerCell()).state == 0);
    }
}
