/*
 * Opens a challenge from the main menu and level picker, places one block as the first player,
 * then has the second player turn the runner right and checks the runner lands on the neighbour
 * that direction names.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Challenge: one player places a block, then the second chooses the runner's move.
 */
public class ChallengeTest {

    @Test
    public void secondPlayerChoosesTheRunnersMove() throws Exception {
        Phone.firstStart();
        Phone.toMainMenu();
        Phone.choose(16);
        Phone.waitForScreen(8);
        Phone.choose(18);
        Phone.waitForScreen(6);
        Phone.press(Phone.FIRE, Phone.changes("transitionPending"));
        Phone.waitForState(0);
        Phone.toCursor();
        int runner = Phone.runnerCell();
        // The gate is left open so the goal is not shut off.
        int block = -1;
        for (int i = 0; i < 60; i++)
            if (Phone.cell(i).state == 0 && i != runner && i != Phone.gate())
                block = i;
        Phone.moveCursorTo(block);
        Phone.press(Phone.FIRE, Phone.changes("statMoves"));
        Phone.waitForState(7);
        Phone.passMessages(9);
        Phone.press(Phone.RIGHT, Phone.changes("selectedDirection"));
        int direction = Phone.intOf("selectedDirection");
        int chosen = Phone.neighbor(runner, direction, false);
        Phone.moveRunner();
        assertEquals(chosen, Phone.runnerCell());
    }
}
