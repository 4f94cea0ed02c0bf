import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Finishing a world: after its level 70 the game goes on at level 1 of the next world.
 */
public class WorldEndTest {

    @BeforeClass
    public static void startLevelOne() throws Exception {
        Phone.firstStart();
    }

    /** Saves the game as the fields now hold it, then starts the MIDlet again, which continues it. */
    private static void continueSavedGame() throws Exception {
        Phone.call("saveProgress", new Class[0], new Object[0]);
        Phone.restart();
        Phone.answerSound(false);
        Phone.waitForState(1);
    }

    @Test
    public void continuedGameGoesOnToTheNextWorldAfterItsLastLevel() throws Exception {
        Phone.set("gameMode", new Integer(0));
        Phone.set("savedWorld", new Integer(1));
        Phone.set("savedLevel", new Integer(70));
        Phone.set("bestLevelB", new Integer(70));
        continueSavedGame();
        assertEquals(70, Phone.intOf("savedLevel"));
        Phone.winLevel();
        Phone.press(Phone.FIRE, Phone.changes("boardState"));
        Phone.waitForState(13);
        Phone.press(Phone.FIRE, Phone.changes("boardState"));
        Phone.waitForState(1);
        assertEquals(2, Phone.intOf("savedWorld"));
        assertEquals(1, Phone.intOf("savedLevel"));
    }

    @Test
    public void continuedChallengeGoesOnAsAChallengeInTheNextWorld() throws Exception {
        Phone.set("gameMode", new Integer(1));
        Phone.set("savedChallengeWorld", new Integer(1));
        Phone.set("savedChallengeLevel", new Integer(70));
        continueSavedGame();
        // The first player blocks far from the goals; the second walks the runner onto one.
        while (Phone.intOf("boardState") != 12) {
            Phone.passMessages(4);
            Phone.moveCursorTo(Phone.farCell());
            Phone.press(Phone.FIRE, Phone.changes("statMoves"));
            Phone.waitForState(7);
            Phone.passMessages(9);
            int runner = Phone.runnerCell();
            while (Phone.cell(Phone.neighbor(runner, Phone.intOf("selectedDirection"), false)).distance
                    >= Phone.cell(runner).distance)
                Phone.press(Phone.RIGHT, Phone.changes("selectedDirection"));
            Phone.moveRunner();
        }
        Phone.press(Phone.FIRE, Phone.changes("boardState"));
        Phone.waitForState(13);
        Phone.press(Phone.FIRE, Phone.changes("boardState"));
        assertEquals(1, Phone.intOf("gameMode"));
        assertEquals(2, Phone.intOf("savedChallengeWorld"));
        assertEquals(1, Phone.intOf("savedChallengeLevel"));
    }
}
