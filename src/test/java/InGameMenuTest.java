/*
 * Opens the in-game menu twice: item 9 returns to play in state 1, and item 10 asks a question
 * that the left soft key confirms, leaving the main menu with no game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The in-game menu: back to the game; main menu ends the game after Yes.
 */
public class InGameMenuTest {

    @Test
    public void backReturnsToTheGameAndMainMenuEndsItAfterYes() throws Exception {
        Phone.firstStart();
        Phone.press(Phone.RIGHT_SOFT, Phone.changes("playing"));
        Phone.waitForScreen(2);
        Phone.choose(9);
        Phone.waitForState(1);
        Phone.press(Phone.RIGHT_SOFT, Phone.changes("playing"));
        Phone.waitForScreen(2);
        Phone.choose(10);
        assertEquals(Boolean.TRUE, Phone.get("inPopup"));
        Phone.press(Phone.LEFT_SOFT, Phone.changes("inPopup"));
        Phone.waitForScreen(0);
        assertEquals(Boolean.FALSE, Phone.get("inGame"));
    }
}
