import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Finishing a world: after its level 70 the game goes on at level 1 of the next world.
 */
public class WorldEndTest {

    @Test
    public void continuedGameGoesOnToTheNextWorldAfterItsLastLevel() throws Exception {
        Phone.firstStart();
        Phone.set("savedWorld", new Integer(1));
        Phone.set("savedLevel", new Integer(70));
        Phone.set("bestLevelB", new Integer(70));
        Phone.call("saveProgress", new Class[0], new Object[0]);
        Phone.restart();
        Phone.answerSound(false);
        Phone.waitForState(1);
        assertEquals(70, Phone.intOf("savedLevel"));
        Phone.winLevel();
        Phone.press(Phone.FIRE, Phone.changes("resultWdouble"));
        Phone.waitForState(13);
        Phone.press(Phone.FIRE, Phone.changes("resultWdouble"));
        Phone.waitForState(1);
        assertEquals(2, Phone.intOf("savedWorld"));
        assertEquals(1, Phone.intOf("savedLevel"));
    }
}
