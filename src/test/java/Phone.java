import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless mode, as a phone runs it, and plays it with the key
 * codes a phone sends. GameCanvas's own state is read by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** A condition to wait for. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the emulator on GameMidlet, with record stores in memory. */
    static void start() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "128", "128", "--appclassloader", "system",
                "GameMidlet" });
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return get("gameThread") != null && get("menuReady").equals(Boolean.TRUE);
            }
        });
    }

    /**
     * Closes GameMidlet as the emulator does, then starts it again in the same emulator, which keeps
     * its record stores. A phone starts with new static fields; the ones the waits read are set
     * back to their defaults here.
     */
    static void restart() throws Exception {
        Thread oldThread = (Thread) get("gameThread");
        MIDletBridge.getMIDletAccess(midlet()).destroyApp(true);
        oldThread.join(5000);
        set("initialized", Boolean.FALSE);
        set("playing", Boolean.FALSE);
        set("inPopup", Boolean.FALSE);
        set("transitionPending", Boolean.FALSE);
        set("boardState", new Integer(0));
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return get("initialized").equals(Boolean.TRUE);
            }
        });
    }

    /** Answers the start-up sound question. */
    static void answerSound(boolean on) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return get("inPopup").equals(Boolean.TRUE);
            }
        });
        press(on ? LEFT_SOFT : RIGHT_SOFT, changes("inPopup"));
    }

    /** A first start: sound on, then straight into level 1 of world 1. */
    static void firstStart() throws Exception {
        start();
        answerSound(true);
        waitForState(1);
    }

    /** Goes on past the board's messages and tips until the cursor is free. */
    static void toCursor() throws Exception {
        passMessages(4);
    }

    /** Goes on past the board's messages and tips until the board is in the given state. */
    static void passMessages(int state) throws Exception {
        while (intOf("boardState") != state)
            press(FIRE, changes("boardState textBuffer"));
    }

    /** Moves the cursor to a cell, a column at a time, then a row at a time. */
    static void moveCursorTo(int target) throws Exception {
        while (cursorCell() != target) {
            Player from = cell(cursorCell());
            Player to = cell(target);
            if (to.column != from.column)
                press(to.column < from.column ? LEFT : RIGHT, cursorMoves());
            else
                press(to.row < from.row ? UP : DOWN, cursorMoves());
        }
    }

    /** Holds once the cursor has left the cell it is on now. */
    static Condition cursorMoves() throws Exception {
        final int from = cursorCell();
        return new Condition() {
            public boolean holds() throws Exception {
                return cursorCell() != from;
            }
        };
    }

    /** Places a block on a cell, then waits until the runner has answered. */
    static void placeBlock(int target) throws Exception {
        moveCursorTo(target);
        press(FIRE, changes("statMoves"));
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                int state = intOf("boardState");
                return state == 4 || state == 11 || state == 12;
            }
        });
    }

    /** Wins the level on the board by shutting its goals off, one at a time. */
    static void winLevel() throws Exception {
        toCursor();
        while (intOf("boardState") == 4)
            placeBlock(gate());
        waitForState(11);
    }

    /** A free cell far from the goals, away from the runner's way and off the gate. */
    static int farCell() throws Exception {
        int far = -1;
        for (int i = 0; i < 60; i++)
            if (cell(i).state == 0 && i != runnerCell() && i != gate()
                    && (far < 0 || cell(i).distance > cell(far).distance))
                far = i;
        return far;
    }

    /** In a challenge, sends the runner the chosen way and waits until its move is over. */
    static void moveRunner() throws Exception {
        press(FIRE, changes("boardState"));
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return intOf("boardState") != 10;
            }
        });
    }

    /** The free cell beside a goal: blocking it shuts the goal off. */
    static int gate() throws Exception {
        for (int i = 0; i < 60; i++) {
            if (cell(i).state != 1)
                continue;
            for (int dir = 0; dir < 6; dir++) {
                int next = neighbor(i, dir, false);
                if (next >= 0 && cell(next).state == 0)
                    return next;
            }
        }
        return -1;
    }

    static int neighbor(int cell, int dir, boolean wrap) throws Exception {
        return ((Integer) call("getNeighbor", new Class[] { int.class, int.class, boolean.class },
                new Object[] { new Integer(cell), new Integer(dir), Boolean.valueOf(wrap) })).intValue();
    }

    /** From the board, through the in-game menu, to the main menu. */
    static void toMainMenu() throws Exception {
        press(RIGHT_SOFT, changes("playing"));
        waitForScreen(2);
        choose(10);
        press(LEFT_SOFT, changes("inPopup"));
        waitForScreen(0);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Presses and releases a key until the game has taken it, as its effect shows. The game drops
     * a key that lands in the tick in which its state changes; once the run loop has emptied the
     * queue, a dropped key has left no effect and is pressed again.
     */
    static void press(int key, Condition taken) throws Exception {
        for (int i = 0; i < 5; i++) {
            waitForInput();
            canvas().keyPressed(key);
            waitForKeys();
            canvas().keyReleased(key);
            waitForKeys();
            if (taken.holds())
                return;
        }
        throw new AssertionError("key " + key + " not taken");
    }

    /**
     * Waits until the game reads keys: past the tick of the run loop under way, which may have
     * changed the state and so clears the queue at its end, and not while the menus switch to the
     * board.
     */
    private static void waitForInput() throws Exception {
        final int tick = intOf("tickCount");
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return intOf("tickCount") != tick
                        && (get("playing").equals(Boolean.TRUE) || get("transitionPending").equals(Boolean.FALSE));
            }
        });
    }

    /** Holds once any of the named fields, split by spaces, differs from its value now. */
    static Condition changes(final String names) throws Exception {
        final String before = values(names);
        return new Condition() {
            public boolean holds() throws Exception {
                return !values(names).equals(before);
            }
        };
    }

    private static String values(String names) throws Exception {
        String[] fields = names.split(" ");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            Object value = get(fields[i]);
            if (value instanceof byte[])
                value = new String((byte[]) value);
            buffer.append(value).append('|');
        }
        return buffer.toString();
    }

    private static void waitForKeys() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get("keyCount")).intValue() == 0 || get("gameThread") == null;
            }
        });
    }

    static GameCanvas canvas() throws Exception {
        return (GameCanvas) get("instance");
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    /** Waits until the board is in the given state. */
    static void waitForState(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return Boolean.TRUE.equals(get("playing")) && intOf("boardState") == state;
            }
        });
    }

    /** Waits until the menus show the given screen; while refreshScreen builds them, the depth is -1. */
    static void waitForScreen(final int screen) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !Boolean.TRUE.equals(get("playing")) && !Boolean.TRUE.equals(get("inPopup")) && intOf("screenDepth") >= 0
                        && screen() == screen;
            }
        });
    }

    static int screen() throws Exception {
        return ((int[]) get("screenIds"))[intOf("screenDepth")];
    }

    /** Moves the menu selection to the item and selects it: a screen, a question, play or an option changes. */
    static void choose(int item) throws Exception {
        int[] items = (int[]) get("screenItems");
        for (int i = 0; i < 12 && items[intOf("selectedIndex")] != item; i++)
            press(DOWN, changes("selectedIndex"));
        press(FIRE, changes("screenDepth inPopup transitionPending optionBytes"));
    }

    static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int intOf(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls one of GameCanvas's static methods. */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /** The record of a store, or null when it is missing. */
    static byte[] record(String store) throws Exception {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(store, false);
            byte[] data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            return data;
        } catch (Exception missing) {
            return null;
        }
    }

    /** The cell the cursor is on. */
    static int cursorCell() throws Exception {
        return ((Cash[]) get("actors"))[1].index;
    }

    static int runnerCell() throws Exception {
        return ((Cash[]) get("actors"))[0].index;
    }

    static Player cell(int index) throws Exception {
        return ((Player[]) get("gridCells"))[index];
    }
}
