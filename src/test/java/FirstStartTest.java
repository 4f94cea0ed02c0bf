import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A first start goes into level 1 of world 1 with its opening message, then the tips, once.
 */
public class FirstStartTest {

    @Test
    public void firstStartOpensLevelOneWithItsMessageAndTips() throws Exception {
        Phone.firstStart();
        String[] strings = (String[]) Phone.get("strings");
        assertEquals(0, Phone.intOf("savedWorld"));
        assertEquals(1, Phone.intOf("savedLevel"));
        assertEquals("Level 1 of 70\nTrap the runner!", Phone.get("textBuffer"));
        Phone.press(Phone.FIRE, Phone.changes("boardState"));
        Phone.waitForState(3);
        assertEquals(strings[85], Phone.get("textBuffer"));
        Phone.press(Phone.FIRE, Phone.changes("textBuffer"));
        assertEquals(strings[86], Phone.get("textBuffer"));
        Phone.press(Phone.FIRE, Phone.changes("boardState"));
        Phone.waitForState(4);
        // The tips are kept as shown, so the next level goes straight to the cursor.
        Phone.placeBlock(Phone.gate());
        Phone.press(Phone.FIRE, Phone.changes("boardState"));
        Phone.waitForState(1);
        Phone.press(Phone.FIRE, Phone.changes("boardState"));
        Phone.waitForState(4);
    }
}
