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
        int gate = Phone.gate();
        while (Phone.intOf("resultWdouble") == 4) {
            // a free cell far from the goal, away from the runner's way
            int far = -1;
            for (int i = 0; i < 60; i++)
                if (Phone.cell(i).state == 0 && i != Phone.runnerCell() && i != gate
                        && (far < 0 || Phone.cell(i).distance > Phone.cell(far).distance))
                    far = i;
            Phone.placeBlock(far);
        }
        Phone.waitForState(12);
        assertEquals(1, Phone.intOf("statLosses"));
        assertEquals(1, Phone.cell(Phone.runnerCell()).state);
        Phone.press(Phone.FIRE, Phone.changes("resultWdouble"));
        Phone.waitForState(1);
        assertEquals(1, Phone.intOf("savedLevel"));
        assertTrue(Phone.cell(Phone.runnerCell()).state == 0);
    }
}
