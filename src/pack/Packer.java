/*
 * Builds the game's resource files from the constant tables above main in one pass. Strings go to
 * l, the palette to p, each frame group to g0..g3, the sound bytes to s and 210 generated levels
 * to b0. The index i comes last, holding the group bounds, key table, screens and items plus the
 * byte offsets and lengths gathered while the other buffers were filled, which is why it must be
 * written after them. Levels come from makeLevel, which draws boards from a fixed seed and checks
 * them with neighbours, isEdge and distance, so each run writes the same bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Writes the game's resource files (i, l, p, g0..g3, s, b0) into the folder named by its argument.
 * The Maven build runs it before packaging; shared/RESOURCES.md is their design.
 */
public final class Packer {

    /** Platform key codes as the key tables store them, plus 20. */
    static final int UP = 19, DOWN = 18, LEFT = 17, RIGHT = 16, FIRE = 15, SOFT_LEFT = 14, SOFT_RIGHT = 13, SEND = 10;
    static final int KEY_0 = 68, KEY_2 = 70, KEY_4 = 72, KEY_5 = 73, KEY_6 = 74, KEY_8 = 76;

    /** The 89 strings, by id. */
    static final String[] STRINGS = {
        "Continue", "New game", "Yes", "No", "%1?",
        "Select", "Back", "Change", "Exit", "Back to game",
        "On", "Off", "Options", "Help", "Turn sound on", "Reset progress", "Main menu",
        "Sound", "Lights", "Loading",
        "Challenge", "More games", "About", "Statistics",
        "Menu", "Choose a world", "Choose a level",
        "Challenge", "Two players take turns: one places blocks, the other moves the runner.",
        "Trap the runner before it reaches a goal.\nMove the cursor with the arrows or 2, 4, 6, 8;"
                + " 1, 3, 7, 9 move it diagonally.\n5 or fire places a block.\nThe right soft key opens the menu.",
        "", "", "",
        "Meadow", "Desert", "Glacier",
        "Continue", "Menu", "",
        // 39: title screen
        "Start",
        // 40..63: menus outside a game
        "Trap the runner on a board of hexagons. Three worlds of 70 levels, and a challenge for two players.",
        "Version 1.0.0",
        "", "", "", "", "", "", "", "",
        "Blocks placed: %1", "Games won: %1", "Games lost: %1", "Success rate: %1%", "Challenges played: %1",
        "Rank: ",
        "Novice\n", "Beginner\n", "Apprentice\n", "Builder\n", "Trapper\n", "Expert\n", "Master\n", "Grand master\n",
        // 64..88: during play
        "Level %1 of %2\nTrap the runner!",
        "Level %1\nBlocker %2 : Runner %3",
        "Blocker: place a block.", "Runner: choose a move.",
        "The runner is trapped! The blocker wins.", "The runner escaped! The runner wins.",
        "Well done! The runner is trapped.\n",
        "Next level unlocked.", "On to the next one.", "Nice blocking.", "Clever move.",
        "The runner got away.\n",
        "Try again.", "Block the nearest goal first.", "Think one step ahead.", "Watch the runner's path.",
        "Almost had it.", "Give it another go.",
        "On to the next level.",
        "You finished this world!",
        "Tip",
        "Move the cursor with the arrows and place a block with fire or 5.",
        "The runner heads for the nearest goal. Cut off every path to win.",
        "The blocker places a block, then the runner picks a move.",
        "Runner: pick a direction with the arrows, then press fire.",
    };

    /** First string id of each group, and the end. */
    static final int[] STRING_GROUPS = { 0, 39, 40, 64, 89 };

    /** First frame id of each group, and the end. */
    static final int[] FRAME_GROUPS = { 0, 19, 21, 28, 34 };

    /** The one palette, ARGB 4444; entry 0 is the transparent pixel. */
    static final int[] PALETTE = {
        0, 0xf8af, 0xfff0, 0xffa0, 0xf36a, 0xf888, 0xf6af, 0xf0c0, 0xfc00, 0xf800, 0xf08c,
        0xf0f0, 0xf666, 0xf5a5, 0xffff, 0xf631, 0xfe22, 0xf90f, 0xf9c9, 0xfff6, 0xf143, 0xf08f,
    };

    /** Width, height and palette entry of each frame. */
    static final int[][] FRAMES = {
        { 64, 24, 1 }, { 6, 6, 2 }, { 7, 4, 3 }, { 7, 4, 3 }, { 1, 1, 0 }, { 1, 1, 0 },
        { 1, 11, 4 }, { 3, 11, 4 }, { 3, 11, 4 }, { 5, 5, 5 }, { 22, 14, 4 }, { 22, 14, 6 },
        { 12, 8, 7 }, { 12, 8, 8 }, { 12, 8, 9 }, { 12, 8, 10 }, { 12, 8, 11 }, { 12, 8, 12 },
        { 80, 14, 3 },
        { 96, 48, 13 }, { 80, 40, 14 },
        { 9, 9, 14 }, { 7, 9, 3 }, { 9, 9, 3 }, { 13, 11, 15 }, { 15, 15, 16 }, { 15, 15, 17 }, { 13, 13, 2 },
        { 14, 11, 18 }, { 14, 11, 19 }, { 36, 36, 20 }, { 1, 1, 0 }, { 1, 1, 0 }, { 13, 11, 21 },
    };

    /** Sounds 3, 4, 6, 7 and 10 are Sound objects, in slots 0..4; the others are none. */
    static final int[] SOUND_SLOTS = { -1, -1, -1, 0, 1, -1, 2, 3, -1, -1, 4, -1 };

    /** Placeholder sound bytes. */
    static final byte[] SOUND_DATA = { 2, 74, 58, 64, 4, 0, 11, 32 };

    /** Screen definitions 0 and 2..8, back to back; screen 1 points at screen 0's. */
    static final int[][] SCREENS = {
        { 0, -1, 10, 0, 1, 16, 2, 7, 3, 5, 8, 4, -1 },
        null,
        { 0, 24, 5, 9, 2, 3, 10, 4 },
        { 1, 22, 1, 40 },
        { 1, 13, 1, 29 },
        { 0, 12, 2, 15, 17 },
        { 2, 26, 0 },
        { 1, 23, 3, 0 },
        { 5, 25, 3, 18, 19, 20 },
    };

    /** Type, param, state and label of items 0..21. */
    static final int[][] ITEMS = {
        { 3, 0, 2, 0 }, { 3, 0, 0, 1 }, { 1, 5, 0, 12 }, { 1, 4, 0, 13 }, { 2, 1, 0, 8 }, { 1, 3, 0, 22 },
        { 2, 1, 0, 14 }, { 1, 7, 0, 23 }, { 3, 1, 0, 15 }, { 2, 0, 0, 9 }, { 3, 1, 0, 16 }, { 2, 0, 0, 6 },
        { 2, 0, 0, 2 }, { 2, 0, 0, 3 }, { 2, 0, 0, 21 }, { 4, 0, 0, 17 }, { 3, 0, 0, 20 }, { 4, 1, 0, 18 },
        { 3, 0, 0, 33 }, { 3, 0, 0, 34 }, { 3, 0, 0, 35 }, { 0, 0, 2, 0 },
    };

    /** Board columns and cells. */
    static final int COLUMNS = 7, CELLS = 60;

    /**
     * args[0] must name the output folder, or the first line throws before anything is written;
     * the boolean mkdirs returns is not checked.
     */
    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        DataOutputStream stringData = new DataOutputStream(strings);
        // Byte offset in l at which each of the four string groups begins; these become ints 0..3
        // of the index.
        int[] stringOffsets = new int[4];
        for (int group = 0; group < 4; group++) {
            stringOffsets[group] = strings.size();
            // writeUTF puts a two-byte length before each string, so each empty string still takes
            // two bytes; group 1 holds only id 39.
            for (int id = STRING_GROUPS[group]; id < STRING_GROUPS[group + 1]; id++)
                stringData.writeUTF(STRINGS[id]);
        }
        write(out, "l", strings.toByteArray());

        ByteArrayOutputStream palettes = new ByteArrayOutputStream();
        DataOutputStream paletteData = new DataOutputStream(palettes);
        // A leading byte 1, then the entry count 22 including the transparent entry 0, which
        // itself is not written: 2 + 21 × 2 = 44 bytes.
        paletteData.writeByte(1);
        paletteData.writeByte(PALETTE.length);
        for (int i = 1; i < PALETTE.length; i++)
            paletteData.writeShort(PALETTE[i]);
        write(out, "p", palettes.toByteArray());

        // One file per frame group as FRAME_GROUPS bounds them: g0 holds frames 0..18, g1 19..20,
        // g2 21..27 and g3 28..33.
        for (int group = 0; group < 4; group++) {
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            DataOutputStream frameData = new DataOutputStream(frames);
            // Each frame is width and height as shorts, a zero byte, width × height bytes all
            // equal to its palette entry, then a closing zero byte; frame 0, 64 × 24, takes 4 + 1
            // + 1536 + 1 = 1542 bytes.
            for (int frame = FRAME_GROUPS[group]; frame < FRAME_GROUPS[group + 1]; frame++) {
                int[] f = FRAMES[frame];
                frameData.writeShort(f[0]);
                frameData.writeShort(f[1]);
                frameData.writeByte(0);
                for (int i = 0; i < f[0] * f[1]; i++)
                    frameData.writeByte(f[2]);
                frameData.writeByte(0);
            }
            write(out, "g" + group, frames.toByteArray());
        }

        ByteArrayOutputStream sounds = new ByteArrayOutputStream();
        int[] soundOffsets = new int[12];
        int[] soundLengths = new int[12];
        // A sound without a slot writes nothing and keeps length 0, so its offset equals the next
        // one's: sounds 0..3 all start at 0, sound 4 at 8, and s ends at 40 bytes after five
        // 8-byte copies.
        for (int n = 0; n < 12; n++) {
            soundOffsets[n] = sounds.size();
            if (SOUND_SLOTS[n] >= 0) {
                sounds.write(SOUND_DATA, 0, SOUND_DATA.length);
                soundLengths[n] = SOUND_DATA.length;
            }
        }
        write(out, "s", sounds.toByteArray());

        ByteArrayOutputStream levels = new ByteArrayOutputStream();
        int[] levelOffsets = new int[210];
        int[] levelLengths = new int[210];
        // Level k = world × 70 + level − 1 runs 0..209; records differ in length, so each one's
        // offset and length are kept for the index.
        for (int world = 0; world < 3; world++) {
            for (int level = 1; level <= 70; level++) {
                int k = world * 70 + level - 1;
                byte[] record = makeLevel(world, level);
                levelOffsets[k] = levels.size();
                levelLengths[k] = record.length;
                levels.write(record, 0, record.length);
            }
        }
        write(out, "b0", levels.toByteArray());

        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream indexData = new DataOutputStream(index);
        // 17 header bytes, all zero except 4..15, which hold 2 for each sound that has a slot.
        byte[] header = new byte[17];
        for (int n = 0; n < 12; n++)
            header[4 + n] = (byte) (SOUND_SLOTS[n] >= 0 ? 2 : 0);
        indexData.write(header);
        // 214 shorts back to back: keys at 0..32, string group bounds at 33..37, frame group
        // bounds at 38..42, eight constants at 43..50, four at 51..54, sound slots at 55..66,
        // screen data from 67, screen offsets at 117..125 and items at 126..213.
        short[] shorts = new short[214];
        // 33 entries, filling shorts 0..32 exactly.
        int[] keys = {
            UP, KEY_2, DOWN, KEY_8, LEFT, KEY_4, RIGHT, KEY_6,
            SOFT_LEFT, FIRE, KEY_5, SEND, FIRE, KEY_5, UP, KEY_2, DOWN, KEY_8,
            SOFT_LEFT, FIRE, KEY_5, SEND, 0, 0, SOFT_LEFT, FIRE, KEY_5, SEND, KEY_0,
            LEFT, KEY_4, RIGHT, KEY_6,
        };
        put(shorts, 0, keys);
        put(shorts, 33, STRING_GROUPS);
        put(shorts, 38, FRAME_GROUPS);
        put(shorts, 43, new int[] { 0, 90, 180, 270, 8192, 16384, 180, 0 });
        put(shorts, 51, new int[] { 5, 6, 0, 5 });
        // A sound with no slot stores 0 here, like slot 0; only its header byte and its length of
        // 0 differ.
        for (int n = 0; n < 12; n++)
            shorts[55 + n] = (short) (SOUND_SLOTS[n] >= 0 ? SOUND_SLOTS[n] : 0);
        int offset = 0;
        // Screens are packed from short 67 in order, each offset counted from 67: screen 0 at 0,
        // screen 2 at 13, screen 3 at 21, and so on for 47 shorts in all. The null screen 1 gets
        // offset 0 and so shares screen 0's data.
        for (int screen = 0; screen < SCREENS.length; screen++) {
            if (SCREENS[screen] == null) {
                shorts[117 + screen] = 0;
                continue;
            }
            shorts[117 + screen] = (short) offset;
            put(shorts, 67 + offset, SCREENS[screen]);
            offset += SCREENS[screen].length;
        }
        // Four shorts per item from 126; the 22 items end on short 213, the last one.
        for (int item = 0; item < ITEMS.length; item++)
            put(shorts, 126 + item * 4, ITEMS[item]);
        for (int i = 0; i < shorts.length; i++)
            indexData.writeShort(shorts[i]);
        // 658 ints: string group offsets at 0..3, sound offsets at 4..15, sound lengths at 16..27,
        // then one triple per level from 28: a 0, the offset in b0 and the record length.
        int[] ints = new int[658];
        System.arraycopy(stringOffsets, 0, ints, 0, 4);
        System.arraycopy(soundOffsets, 0, ints, 4, 12);
        System.arraycopy(soundLengths, 0, ints, 16, 12);
        for (int k = 0; k < 210; k++) {
            ints[28 + 3 * k] = 0;
            ints[29 + 3 * k] = levelOffsets[k];
            ints[30 + 3 * k] = levelLengths[k];
        }
        for (int i = 0; i < ints.length; i++)
            indexData.writeInt(ints[i]);
        // The whole index is 17 + 214 × 2 + 658 × 4 = 3077 bytes, big-endian as DataOutputStream
        // writes.
        write(out, "i", index.toByteArray());
    }

    /**
     * The level rule. Each goal is an edge cell whose neighbours are all blocked but one, its gate;
     * the runner starts inside, with a way to every gate and at least as many steps from each as
     * there are goals, so closing the gates one a turn always traps it. Along a world the goals grow from 1 to 3 and the
     * other blocked cells fall from 16 to 4, fewer in later worlds. A draw that breaks the rule is
     * drawn again from the same seeded sequence.
     */
    static byte[] makeLevel(int world, int level) {
        // Seeding from world and level makes every draw, retries included, repeat on each run;
        // world 1 level 5 uses seed 1005.
        Random random = new Random(world * 1000 + level);
        // Integer division gives one goal for levels 1..24, two for 25..47 and three for 48..70.
        int goalCount = 1 + (level - 1) * 3 / 70;
        // Level 1 of world 0 gets 16, level 70 of world 0 gets 16 − 12 = 4, and world 2 level 70
        // would get 0 and is raised to 4.
        int extraCount = 16 - (level - 1) * 12 / 69 - world * 2;
        if (extraCount < 4)
            extraCount = 4;
        while (true) {
            // Cell states while drawing: 0 free, 1 goal, 2 blocked, 3 gate; a fresh array each
            // pass means a rejected draw leaves nothing behind.
            int[] state = new int[CELLS];
            int[] goals = new int[goalCount];
            int[] gates = new int[goalCount];
            boolean valid = true;
            for (int g = 0; g < goalCount && valid; g++) {
                int goal = random.nextInt(CELLS);
                int[] around = neighbours(goal);
                // A goal must be on the edge with it and all its neighbours still free, so no
                // goal's ring overlaps another's.
                if (!isEdge(goal) || state[goal] != 0)
                    valid = false;
                for (int i = 0; i < around.length && valid; i++)
                    if (state[around[i]] != 0)
                        valid = false;
                if (!valid)
                    break;
                goals[g] = goal;
                // One random neighbour becomes the gate, kept passable as state 3; the rest of the
                // ring is blocked, so the goal can only be entered through its gate.
                gates[g] = around[random.nextInt(around.length)];
                state[goal] = 1;
                for (int i = 0; i < around.length; i++)
                    state[around[i]] = around[i] == gates[g] ? 3 : 2;
            }
            // Extra blocks land only on free cells, and a taken cell is simply drawn again; when a
            // goal draw failed, this loop does not run.
            for (int placed = 0; valid && placed < extraCount;) {
                int cell = random.nextInt(CELLS);
                if (state[cell] == 0) {
                    state[cell] = 2;
                    placed++;
                }
            }
            int start = -1;
            int bestDistance = -1;
            // The start is the inner free cell whose nearest gate is farthest away; strict > keeps
            // the lowest-numbered cell on ties.
            for (int cell = 0; valid && cell < CELLS; cell++) {
                if (isEdge(cell) || state[cell] != 0)
                    continue;
                int nearest = 99;
                for (int g = 0; g < goalCount; g++) {
                    int steps = distance(state, cell, gates[g]);
                    // An unreachable gate makes nearest −1, which never beats bestDistance, so a
                    // cell cut off from any gate is never chosen.
                    nearest = Math.min(nearest, steps < 0 ? -1 : steps);
                }
                if (nearest > bestDistance) {
                    bestDistance = nearest;
                    start = cell;
                }
            }
            // A rejected draw loops back on the same Random, so the next pass draws new cells;
            // bestDistance ≥ goalCount puts the runner at least as many steps from each gate as
            // there are goals.
            if (!valid || start < 0 || bestDistance < goalCount)
                continue;
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            // Only state 2 counts as blocked; gates are written as free cells, so a record is 3 +
            // blocked + goalCount bytes.
            int blocked = 0;
            for (int cell = 0; cell < CELLS; cell++)
                if (state[cell] == 2)
                    blocked++;
            // write(int) keeps only the low byte, which holds cell numbers below 60 and these
            // counts.
            record.write(start);
            record.write(blocked);
            record.write(goalCount);
            for (int cell = 0; cell < CELLS; cell++)
                if (state[cell] == 2)
                    record.write(cell);
            for (int g = 0; g < goalCount; g++)
                record.write(goals[g]);
            return record.toByteArray();
        }
    }

    /**
     * Cells come in blocks of 17 per column pair, 9 for the even column then 8 for the odd one;
     * cell 30 gives 30 / 17 × 2 + 1 = column 3.
     */
    static int column(int cell) {
        return cell / 17 * 2 + (cell % 17 >= 9 ? 1 : 0);
    }

    /**
     * Cell 30 has 30 % 17 = 13, past the 9 cells of the even column, so row 13 − 9 = 4.
     */
    static int row(int cell) {
        return cell % 17 >= 9 ? cell % 17 - 9 : cell % 17;
    }

    /**
     * Inverse of column and row: column 3, row 4 gives 17 + 9 + 4 = 30.
     */
    static int cell(int column, int row) {
        return column / 2 * 17 + (column % 2 == 1 ? 9 : 0) + row;
    }

    /**
     * Edge cells lose at least one of six neighbours off the board: all of columns 0 and 6, and
     * the first and last row of every column.
     */
    static boolean isEdge(int cell) {
        return neighbours(cell).length < 6;
    }

    /** The cells beside one on the board: odd columns sit half a row lower. */
    static int[] neighbours(int cell) {
        int column = column(cell);
        int row = row(cell);
        int odd = column % 2;
        // In an odd column the side neighbours are rows r and r + 1, in an even one r − 1 and r;
        // cell 30, column 3 row 4, gets 29 and 31 above and below, 21 and 22 on the left, 38 and
        // 39 on the right.
        int[][] steps = { { 0, -1 }, { 0, 1 }, { -1, odd - 1 }, { -1, odd }, { 1, odd - 1 }, { 1, odd } };
        int[] found = new int[6];
        int count = 0;
        for (int i = 0; i < 6; i++) {
            int c = column + steps[i][0];
            int r = row + steps[i][1];
            // Odd columns have rows 0..7 and even ones 0..8, so the bound depends on the target
            // column.
            if (c >= 0 && c < COLUMNS && r >= 0 && r < (c % 2 == 1 ? 8 : 9))
                found[count++] = cell(c, r);
        }
        int[] result = new int[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    /** Steps between two cells over free cells and gates, or -1 when no way joins them. */
    static int distance(int[] state, int from, int to) {
        // Breadth-first search; steps is set when a cell is queued, so each cell enters the queue
        // at most once and CELLS slots suffice.
        int[] steps = new int[CELLS];
        java.util.Arrays.fill(steps, -1);
        int[] queue = new int[CELLS];
        int head = 0;
        int tail = 0;
        queue[tail++] = from;
        steps[from] = 0;
        while (head < tail) {
            int cell = queue[head++];
            // from is entered whatever its state, but other cells only when free or a gate, so to
            // is reached only if it is one of those or equals from.
            if (cell == to)
                return steps[cell];
            int[] around = neighbours(cell);
            for (int i = 0; i < around.length; i++) {
                if (steps[around[i]] < 0 && (state[around[i]] == 0 || state[around[i]] == 3)) {
                    steps[around[i]] = steps[cell] + 1;
                    queue[tail++] = around[i];
                }
            }
        }
        return -1;
    }

    /**
     * Each value is cast to short, keeping its low 16 bits; −1 in the screen data stays −1.
     */
    static void put(short[] shorts, int at, int[] values) {
        for (int i = 0; i < values.length; i++)
            shorts[at + i] = (short) values[i];
    }

    /**
     * FileOutputStream replaces any file already there under that name.
     */
    static void write(File folder, String name, byte[] data) throws IOException {
        FileOutputStream stream = new FileOutputStream(new File(folder, name));
        stream.write(data);
        stream.close();
    }
}
