/*
 * Opens help and then about from the main menu, checks each shows its string and scrolls one line
 * on down, and that the right soft key returns to screen 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Help and about open and scroll; back returns to the main menu.
 */
public class HelpAboutTest {

    @Test
    public void helpAndAboutOpenScrollAndGoBack() throws Exception {
        Phone.firstStart();
        Phone.toMainMenu();
        String[] strings = (String[]) Phone.get("strings");
        Phone.choose(3);
        Phone.waitForScreen(4);
        assertEquals(strings[29], Phone.get("textBuffer"));
        Phone.press(Phone.DOWN, Phone.changes("currentLine"));
        assertEquals(1, Phone.intOf("currentLine"));
        Phone.press(Phone.RIGHT_SOFT, Phone.changes("screenDepth"));
        Phone.waitForScreen(0);
        Phone.choose(5);
        Phone.waitForScreen(3);
        // About joins the description and the version with a blank line.
        assertEquals(strings[40] + "\n\n" + strings[41], Phone.get("textBuffer"));
        Phone.press(Phone.DOWN, Phone.changes("currentLine"));
        assertEquals(1, Phone.intOf("currentLine"));
        Phone.press(Phone.RIGHT_SOFT, Phone.changes("screenDepth"));
        Phone.waitForScreen(0);
    }
}
