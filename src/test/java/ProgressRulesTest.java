/*
 * Checks progress rules through the Phone helper. A won level raises the best level of its own
 * world only, saveProgress writes every listed field and flag so that loadProgress reads them
 * back, and a short or missing record still leaves best levels at least one. The tests share one
 * MIDlet started once, so each sets the fields it relies on before acting.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Progress: unlocking by world, and the progress record written and read back.
 */
public class ProgressRulesTest {
    /**
     * The order matters: the read-back test gives field i the value i + 2, and the unlock test
     * resets the first three, the best levels, to 1.
     */
    private static final String[] FIELDS = { "bestLevelA", "bestLevelB", "bestLevelC", "gameMode", "savedWorld", "savedLevel",
            "savedChallengeWorld", "savedChallengeLevel", "runnerWins", "blockerWins", "statMoves", "statWins", "statLosses", "statChallenges" };

    @BeforeClass
    public static void startLevelOne() throws Exception {
        Phone.firstStart();
        Phone.toMainMenu();
    }

    /**
     * Calls isUnlocked with the level and 0. The test below shows that the answer follows
     * chosenWorld: level 2 is open after a win in the chosen world, but locked once chosenWorld is
     * 0.
     */
    private static boolean unlocked(int level) throws Exception {
        return ((Boolean) Phone.call("isUnlocked", new Class[] { int.class, int.class },
                new Object[] { new Integer(level), new Integer(0) })).booleanValue();
    }

    @Test
    public void aWinUnlocksTheNextLevelOfItsWorldOnly() throws Exception {
        // Puts all three best levels at 1 so that only the coming win can raise one of them.
        for (int i = 0; i < 3; i++)
            Phone.set(FIELDS[i], new Integer(1));
        Phone.choose(1);
        Phone.waitForScreen(8);
        Phone.choose(19);
        Phone.waitForScreen(6);
        Phone.press(Phone.FIRE, Phone.changes("transitionPending"));
        Phone.winLevel();
        // bestLevelB went from 1 to 2 while bestLevelA stayed at 1, so the menu choices above
        // picked the world whose best level is kept in bestLevelB.
        assertEquals(2, Phone.intOf("bestLevelB"));
        assertEquals(1, Phone.intOf("bestLevelA"));
        assertTrue(unlocked(2));
        // In world 0 the best level is still 1, so level 2 reads as locked there while level 1
        // stays open.
        Phone.set("chosenWorld", new Integer(0));
        assertFalse(unlocked(2));
        assertTrue(unlocked(1));
        Phone.toMainMenu();
    }

    @Test
    public void theRecordIsReadBackFieldByField() throws Exception {
        // Each field gets its own value, i + 2, so a field read back into the wrong place fails
        // under its own name.
        for (int i = 0; i < FIELDS.length; i++)
            Phone.set(FIELDS[i], new Integer(i + 2));
        Phone.set("hasSavedGame", Boolean.TRUE);
        Phone.set("boardOpen", Boolean.TRUE);
        // The test relies on this being the MIDlet's own array, since it checks these same flags
        // after loadProgress.
        boolean[] slots = (boolean[]) Phone.get("slotUsed");
        slots[0] = false;
        slots[1] = true;
        slots[2] = false;
        slots[3] = true;
        Phone.call("saveProgress", new Class[0], new Object[0]);
        // Everything is cleared so that the values checked after loadProgress can only have come
        // from the record.
        for (int i = 0; i < FIELDS.length; i++)
            Phone.set(FIELDS[i], new Integer(0));
        Phone.set("hasSavedGame", Boolean.FALSE);
        Phone.set("boardOpen", Boolean.FALSE);
        slots[1] = false;
        slots[3] = false;
        Phone.call("loadProgress", new Class[0], new Object[0]);
        for (int i = 0; i < FIELDS.length; i++)
            assertEquals(FIELDS[i], i + 2, Phone.intOf(FIELDS[i]));
        assertEquals(Boolean.TRUE, Phone.get("hasSavedGame"));
        assertEquals(Boolean.TRUE, Phone.get("boardOpen"));
        assertTrue(!slots[0] && slots[1] && !slots[2] && slots[3]);
        // The record written to store foo must be exactly 35 bytes long.
        assertEquals(35, Phone.record("foo").length);
    }

    @Test
    public void aShortOrMissingRecordKeepsBestLevelsAtLeastOne() throws Exception {
        Phone.set("bestLevelA", new Integer(7));
        Phone.set("bestLevelB", new Integer(5));
        // Record 1 is replaced by three zero bytes, so loadProgress meets a record shorter than
        // the one it writes.
        RecordStore store = RecordStore.openRecordStore("foo", true);
        store.setRecord(1, new byte[3], 0, 3);
        store.closeRecordStore();
        Phone.call("loadProgress", new Class[0], new Object[0]);
        // The short record reaches bestLevelA, and its 0 is raised to 1; bestLevelB lies past the
        // three bytes and keeps 5.
        assertEquals(1, Phone.intOf("bestLevelA"));
        assertEquals(5, Phone.intOf("bestLevelB"));
        // With the store deleted there is no record at all; bestLevelC, set to 0, is still raised
        // to 1, and bestLevelB stays at 5.
        RecordStore.deleteRecordStore("foo");
        Phone.set("bestLevelC", new Integer(0));
        Phone.call("loadProgress", new Class[0], new Object[0]);
        assertEquals(1, Phone.intOf("bestLevelC"));
        assertEquals(5, Phone.intOf("bestLevelB"));
    }
}
