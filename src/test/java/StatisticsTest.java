/*
 * Wins one level from a first start and checks the whole statistics text: one block placed, one
 * win, 100% success and the rank Novice.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Statistics: the counts and the rank.
 */
public class StatisticsTest {

    @Test
    public void statisticsShowTheCountsAndTheRank() throws Exception {
        Phone.firstStart();
        Phone.winLevel();
        Phone.toMainMenu();
        Phone.choose(7);
        Phone.waitForScreen(7);
        assertEquals("Rank: Novice\nBlocks placed: 1\nGames won: 1\nGames lost: 0\nSuccess rate: 100%\nChallenges played: 0\n",
                Phone.get("textBuffer"));
    }
}
