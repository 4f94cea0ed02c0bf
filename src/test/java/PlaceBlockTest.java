import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Placing a block: it lands where the cursor is, and the runner steps toward a goal.
 */
public class PlaceBlockTest {

    @Test
    public void blockLandsUnderTheCursorAndTheRunnerMovesTowardAGoal() throws Exception {
        Phone.firstStart();
        Phone.toCursor();
        int runner = Phone.runnerCell();
        int target = Phone.neighbor(Phone.cursorCell(), 2, true);
        Phone.press('9', Phone.cursorMoves());
        assertEquals(target, Phone.cursorCell());
        Phone.press('5', Phone.changes("statMoves"));
        assertEquals(2, Phone.cell(target).state);
        Phone.waitForState(4);
        assertEquals(1, Phone.intOf("statMoves"));
        assertTrue(Phone.runnerCell() != runner);
        assertTrue(Phone.cell(Phone.runnerCell()).distance < Phone.cell(runner).distance);
    }
}
