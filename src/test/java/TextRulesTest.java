/*
 * Calls the MIDlet's text routines directly through Phone.call: replacePlaceholder and
 * formatString fill %n placeholders, layoutText breaks lines, and buildStatsText gives the rank
 * and success rate. The layout helper copies out the entries in use, six shorts each, for the
 * tests to inspect. All the tests share one MIDlet that starts once in the main menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text rules: placeholders, line layout, and the statistics rank.
 */
public class TextRulesTest {

    @BeforeClass
    public static void startInTheMainMenu() throws Exception {
        Phone.firstStart();
        Phone.toMainMenu();
    }

    /**
     * Fills placeholder number index with value; as the test shows, only its first occurrence is
     * replaced, and text without one comes back unchanged.
     */
    private static String fill(String text, String value, int index) throws Exception {
        return (String) Phone.call("replacePlaceholder", new Class[] { String.class, String.class, int.class },
                new Object[] { text, value, new Integer(index) });
    }

    @Test
    public void placeholdersFillTheirFirstPlaceOnly() throws Exception {
        assertEquals("a x b %1", fill("a %1 b %1", "x", 1));
        assertEquals("none", fill("none", "x", 1));
        // formatString fills %1 and %2 in order from the array, one value each.
        assertEquals("Level 3 of 70", Phone.call("formatString", new Class[] { String.class, String[].class },
                new Object[] { "Level %1 of %2", new String[] { "3", "70" } }));
    }

    /** Lays text out in a box of the given width; returns the word entries. */
    private static short[] layout(String text, int width) throws Exception {
        // Only the text and the width vary between calls; the height is 200 and the other
        // arguments stay fixed.
        Phone.call("layoutText", new Class[] { int.class, int.class, String.class, int.class, int.class, boolean.class, boolean.class },
                new Object[] { new Integer(0), new Integer(1024), text, new Integer(width), new Integer(200), Boolean.FALSE, Boolean.FALSE });
        // Only the first textCommandCount shorts belong to this layout, so the copy stops there
        // and ignores anything left over in textCommands.
        short[] commands = new short[Phone.intOf("textCommandCount")];
        System.arraycopy((short[]) Phone.get("textCommands"), 0, commands, 0, commands.length);
        return commands;
    }

    @Test
    public void linesBreakAtNewlinesAndWhereTheWidthEnds() throws Exception {
        short[] words = layout("one\ntwo", 90);
        // Two text lines give a lineCount of 3, so lineCount runs one above the number of lines;
        // that is why the next case subtracts one.
        assertEquals(3, Phone.intOf("lineCount"));
        // The second entry's fourth short is larger than the first's, which the test takes as the
        // word after the newline sitting lower down.
        assertTrue(words[9] > words[3]);
        words = layout("one two three four five six", 40);
        int lines = Phone.intOf("lineCount") - 1;
        assertTrue(lines >= 3);
        // In each entry the third short plus the fifth must stay within the width of 40, so no
        // word runs past the box.
        for (int i = 0; i < words.length; i += 6)
            assertTrue(words[i + 2] + words[i + 4] <= 40);
    }

    @Test
    public void aWordLongerThanALineIsSplit() throws Exception {
        // A 26-letter word at width 30 must be cut into more than one entry, each at most 30 wide.
        // The second shorts add back up to 26, so no letter is lost or repeated.
        short[] parts = layout("abcdefghijklmnopqrstuvwxyz", 30);
        int letters = 0;
        for (int i = 0; i < parts.length; i += 6) {
            assertTrue(parts[i + 4] <= 30);
            letters += parts[i + 1];
        }
        assertTrue(parts.length > 6);
        assertEquals(26, letters);
    }

    /**
     * Sets statMoves and returns the first line of the statistics text, which is the rank line.
     */
    private static String rankAt(int moves) throws Exception {
        Phone.set("statMoves", new Integer(moves));
        String text = (String) Phone.call("buildStatsText", new Class[0], new Object[0]);
        return text.substring(0, text.indexOf('\n'));
    }

    @Test
    public void theRankRisesPastEachThreshold() throws Exception {
        // Wins and losses are zeroed so that the rank depends on statMoves alone.
        Phone.set("statWins", new Integer(0));
        Phone.set("statLosses", new Integer(0));
        // The edges: 100 moves is still Novice and 101 is Beginner, 5000 is Expert and 5001 is
        // Master, and 7001 is Grand master.
        assertEquals("Rank: Novice", rankAt(100));
        assertEquals("Rank: Beginner", rankAt(101));
        assertEquals("Rank: Expert", rankAt(5000));
        assertEquals("Rank: Master", rankAt(5001));
        assertEquals("Rank: Grand master", rankAt(7001));
        // 1 win in 1 + 3 games gives 25%, and with no moves the rank falls back to Novice.
        Phone.set("statMoves", new Integer(0));
        Phone.set("statWins", new Integer(1));
        Phone.set("statLosses", new Integer(3));
        String text = (String) Phone.call("buildStatsText", new Class[0], new Object[0]);
        assertTrue(text.indexOf("Success rate: 25%") > 0);
        assertEquals("Rank: Novice", text.substring(0, text.indexOf('\n')));
    }
}
