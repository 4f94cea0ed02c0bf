/*
 * Checks GameCanvas's board methods directly through Phone's reflection, on the board that one
 * first start leaves for the whole class. board() overwrites every cell state and the runner's
 * index, so each test builds its own layout rather than relying on level 1's, and computeDistances
 * and findBestMove then work from that state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board's rules: hex neighbours at every edge, distances from the goals and the runner's
 * choice of move.
 */
public class BoardRulesTest {

    @BeforeClass
    public static void startLevelOne() throws Exception {
        Phone.firstStart();
    }

    @Test
    public void neighboursEndAtTheEdgesWithoutWrap() throws Exception {
        // Numbered as Packer numbers cells, 30 is column 3 row 4, and directions 0..5 run
        // clockwise from straight up: 29, then 38 and 39 on the right, 31 below, 22 and 21 on the
        // left.
        int[] inner = { 29, 38, 39, 31, 22, 21 };
        for (int dir = 0; dir < 6; dir++)
            assertEquals(inner[dir], Phone.neighbor(30, dir, false));
        // column 0, column 6, top and bottom of an odd column, top and bottom of an even column
        int[][] offEdge = { { 4, 5 }, { 4, 4 }, { 55, 1 }, { 55, 2 }, { 9, 0 }, { 16, 3 }, { 17, 5 }, { 17, 0 },
                { 17, 1 }, { 25, 4 }, { 25, 3 }, { 25, 2 } };
        for (int i = 0; i < offEdge.length; i++)
            assertEquals(-1, Phone.neighbor(offEdge[i][0], offEdge[i][1], false));
        // Cell 4 is column 0 row 4 and cell 16 column 1 row 7; the half-row offset of odd columns
        // puts their neighbours at 12 and 25.
        assertEquals(12, Phone.neighbor(4, 1, false));
        assertEquals(25, Phone.neighbor(16, 2, false));
    }

    @Test
    public void neighboursCrossToTheOppositeEdgeWithWrap() throws Exception {
        // With wrap, a step off one edge lands on the opposite edge and the reverse step comes
        // back; the last check shows an inner neighbour is unchanged.
        assertEquals(55, Phone.neighbor(4, 5, true));
        assertEquals(4, Phone.neighbor(55, 2, true));
        assertEquals(16, Phone.neighbor(9, 0, true));
        assertEquals(9, Phone.neighbor(16, 3, true));
        assertEquals(25, Phone.neighbor(17, 1, true));
        assertEquals(17, Phone.neighbor(25, 3, true));
        assertEquals(39, Phone.neighbor(30, 2, true));
    }

    /** Clears the board, then places the goals, the blocks and the runner. */
    private static void board(int runner, int[] goals, int[] blocks) throws Exception {
        for (int i = 0; i < 60; i++)
            Phone.cell(i).state = 0;
        for (int i = 0; i < goals.length; i++)
            Phone.cell(goals[i]).state = 1;
        for (int i = 0; i < blocks.length; i++)
            Phone.cell(blocks[i]).state = 2;
        ((Cash[]) Phone.get("actors"))[0].index = runner;
    }

    private static int bestMove() throws Exception {
        Cash runner = ((Cash[]) Phone.get("actors"))[0];
        return ((Integer) Phone.call("findBestMove", new Class[] { Cash.class }, new Object[] { runner })).intValue();
    }

    @Test
    public void distancesGrowFromTheGoalsAndBlocksPassNoneOn() throws Exception {
        board(30, new int[] { 27 }, new int[] { 28 });
        // Goal 27 is column 3 row 1 with block 28 below it; 28 still gets distance 1 but passes
        // none on, so 29 is reached around through 19 and 20 as 1, 2, 3.
        Phone.call("computeDistances", new Class[0], new Object[0]);
        assertEquals(0, Phone.cell(27).distance);
        assertEquals(1, Phone.cell(26).distance);
        assertEquals(1, Phone.cell(28).distance);
        // 29 lies beyond the block: the way round is longer
        assertEquals(3, Phone.cell(29).distance);
    }

    @Test
    public void runnerTakesAGoalFirstThenTheShortestWay() throws Exception {
        // Goal 39 is beside the runner, so it steps there; goal 33, column 3 row 7, is three steps
        // down and 31 is the only neighbour two steps from it.
        board(30, new int[] { 39 }, new int[0]);
        assertEquals(39, bestMove());
        board(30, new int[] { 33 }, new int[0]);
        assertEquals(31, bestMove());
    }

    @Test
    public void runnerWithNoWayToAGoalHasNoMove() throws Exception {
        // Blocks 1 and 9 are the only neighbours of corner goal 0; the second board blocks all six
        // neighbours of the runner.
        board(30, new int[] { 0 }, new int[] { 1, 9 });
        assertEquals(-1, bestMove());
        board(30, new int[] { 0 }, new int[] { 29, 38, 39, 31, 22, 21 });
        assertEquals(-1, bestMove());
    }
}
