/*
 * Starts the MIDlet and waits for a popup, then checks that it asks the question in strings[14]
 * with the first option byte still 0, and that answering Yes sets that byte to 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Start: the loading screen ends in the sound question; Yes turns sound on.
 */
public class StartTest {

    @Test
    public void loadingEndsInTheSoundQuestionAndYesTurnsSoundOn() throws Exception {
        Phone.start();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Boolean.TRUE.equals(Phone.get("inPopup"));
            }
        });
        String[] strings = (String[]) Phone.get("strings");
        assertEquals(strings[14] + "?", Phone.get("popupText"));
        assertEquals(0, ((byte[]) Phone.get("optionBytes"))[0]);
        Phone.answerSound(true);
        Phone.waitForState(1);
        assertEquals(1, ((byte[]) Phone.get("optionBytes"))[0]);
    }
}
