/*
 * Runs a board game on a 128 by 128 Nokia full-screen canvas, along with the title sequence, menu
 * screens, text panels and loading screens around it. The board has 60 cells with six neighbours
 * each: one side drops blocks on free cells, and a runner steps toward goal cells, moved by the
 * code in normal mode and steered by a second player in challenge mode. Every field is static.
 * run() on gameThread loads the packed index tables, then loops: it ticks a smoothed clock, drains
 * the key events queued by keyPressed and keyReleased, advances either the menu screen stack or
 * the board state machine, and waits on a repaint. paint() picks the loading screen, the menus
 * (paintGame) or the board (paintBoard) from loadingShown and playing, and draws palette-decoded
 * frames and the shared text layout built by layoutText. Options and progress are kept in two
 * RecordStore records, and long loads call pumpFrame so the loading animation keeps moving.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The constructor that takes the midlet stores this canvas in instance and creates gameThread on
 * it. The static methods use instance to request repaints, as the lock that guards the key queue,
 * and to inject synthetic key presses.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Colour tables read once from resource p. Entry 0 of each table is never filled and stays 0,
     * so palette index 0 always decodes to a fully transparent pixel.
     */
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    /**
     * Decoded frames by frame number. Each array holds width*height pixels followed by the width,
     * the height and a 4444 flag. A null entry means the frame's group is not loaded.
     */
    private static short[][] decodedFrames = new short[34][];
    /**
     * soundGroupLoaded marks which of the two sound groups has its Sound objects built. sounds is
     * indexed by the slot in dataShorts[55 + sound], not by the sound number.
     */
    private static boolean[] soundGroupLoaded;
    private static Sound[] sounds;
    /**
     * Sound number of the type-2 sound started last, or -1. stopSound stops a sound only when it
     * matches this value.
     */
    private static int playingSound;
    private static boolean soundsReady = false;
    private static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private static Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Cache of the font last set on fontGraphics. paint resets lastFontKey to -1, so the first
     * drawText of every paint sets the font again.
     */
    private static int lastFontKey = -1;
    private static int lastFontTick = -1;
    private static Graphics fontGraphics = null;
    /**
     * Copy of the clip last set through setClip, kept so paintText can narrow the clip and then
     * restore it exactly.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int tickCount;
    /**
     * Milliseconds since startTime, smoothed by updateTimer. Animation, blinking, scroll easing
     * and board timers read this value rather than the raw clock.
     */
    private static int smoothClock;
    private static int gameTime;
    /**
     * Smoothed milliseconds added by the last updateTimer, never negative. Countdown timers
     * subtract it once per tick.
     */
    private static int frameDelta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static int currentTime;
    private static int previousTime;
    /**
     * How many of the four sampleTimes entries hold real readings, capped at 4.
     */
    private static int sampleCount;
    private static int averageFrameTime;
    private static int startTime;
    private static int[] sampleTimes = new int[4];
    /**
     * Four option bytes saved as record ropt. Byte 0 gates every sound, byte 1 gates the
     * backlight, and byte 3 is set to 1 whenever a game is torn down. activateItem can flip any
     * byte named by a type-4 menu item.
     */
    private static byte[] optionBytes;
    /**
     * Index tables read in this order from resource i at start-up. The rest of the class finds
     * frame ranges, string ranges, sound data, menu items, screen layouts and level file positions
     * by fixed offsets into these arrays.
     */
    private static byte[] dataHeader;
    private static short[] dataShorts;
    private static int[] dataInts;
    private static boolean initialized;
    private static boolean menuReady;
    /**
     * True while layoutText works through a long text. paint then draws the boxed loading message,
     * and drawScrollArrows and drawSoftKeys draw nothing.
     */
    private static boolean loading;
    private static int loadingDots;
    private static DataInputStream resourceStream;
    private static boolean lightsEnabled = true;
    private static long lastLightTime = 0L;
    /**
     * Text strings, loaded group by group from resource l. A null first entry of a group means the
     * group is not loaded.
     */
    private static String[] strings = new String[89];
    /**
     * Key event queue, filled by keyPressed and keyReleased on the UI thread and drained by
     * processKeys on the game thread. Codes are stored shifted by 20 into the range 0..79, and
     * keyIsPress tells presses from releases.
     */
    private static int[] keyBuffer = new int[20];
    /**
     * Held state per stored code. processKeys sets it on a press and clears it on a release, and
     * clearKeys wipes all of it.
     */
    private static boolean[] keyDown = new boolean[80];
    private static boolean[] keyIsPress = new boolean[20];
    private static int keyCount = 0;
    /**
     * Set by every key event. After a repaint, run() keeps yielding until a whole spin passes
     * without a new event.
     */
    private static boolean keyPending;
    private static Graphics canvasGraphics;
    /**
     * Handshake between requestRepaint and paint. paint draws only when repaintRequested is set,
     * and it sets paintDone when finished; waitForPaint and run() spin on paintDone.
     */
    private static boolean repaintRequested = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveStream;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream loadStream;
    /**
     * inGame means the board and its resources are set up. playing means the board, not a menu,
     * has control. inGame without playing is the pause menu, which drawBackgroundPanel draws over
     * the board.
     */
    private static boolean inGame;
    private static boolean playing;
    /**
     * True only while waitForPaint is showing a frame, so that paint chooses the loading screen.
     */
    private static boolean loadingShown;
    private static boolean redrawNeeded;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameCanvas instance;
    /**
     * Set when a menu choice should start or resume play. On its next pass run() sees it and
     * switches to playing.
     */
    private static boolean transitionPending;
    /**
     * inMainMenu covers the title sequence that comes before the menu stack. inPopup marks an open
     * confirmation popup. menuArmed means the title has done its one-time progress load.
     * screenStackReady means the menu stack has been built once.
     */
    private static boolean inMainMenu;
    private static boolean inPopup;
    private static boolean menuArmed;
    private static boolean screenStackReady;
    private static int popupAction;
    private static String popupText;
    /**
     * Menu screen stack, up to five deep. screenSelections keeps the selected row of each level,
     * so popScreen can restore it.
     */
    private static int[] screenIds = new int[5];
    private static int[] screenSelections = new int[5];
    /**
     * Ids of the items shown on the current list screen. Items with state 2 are left out.
     */
    private static int[] screenItems = new int[9];
    private static int screenDepth;
    private static int selectedIndex;
    private static int itemCount;
    /**
     * Kind of the current screen, read from its definition: 0 is a list, 1 is scrolling text, 2 is
     * the level grid, and 5 is a list whose disabled rows get side markers.
     */
    private static int screenType;
    private static int headerTextId;
    private static int scrollTop;
    /**
     * Screens to push on top of the base screen at the next refreshScreen, or -1 for none.
     */
    private static int pendingMenuScreen;
    private static int pendingGameScreen;
    private static int visibleRows;
    /**
     * Pixel y of the highlighted list row, or -1 when no row is highlighted, as on text screens
     * and while a popup is open.
     */
    private static int cursorY;
    private static int popupCursor;
    /**
     * Scroll offset of the laid-out text in 1/1024 pixel units. Shifting right by 10 gives pixels.
     */
    private static int scrollPos;
    /**
     * State of the two scroll motions. An eased scroll covers flingDistance over flingDuration ms,
     * starting at flingBasePos. A velocity scroll adds flingVelocity every 10 ms and decays.
     */
    private static int flingBasePos;
    private static int flingDuration;
    private static int flingStartTime;
    private static int flingDistance;
    private static int flingVelocity;
    private static int flingTimer;
    private static boolean textDirty;
    /**
     * Bit 1 lets the up and down actions scroll the current text. setAction(-1) sets every bit,
     * and 0 turns scrolling off.
     */
    private static int pendingAction;
    private static int popupResumeAction;
    /**
     * Action value saved for a board message, restored when play resumes from the pause menu.
     */
    private static int savedAction;
    private static String textBuffer;
    /**
     * Output of layoutText. A text run takes six shorts: start, length, x, y, width and font
     * height. A single negative short switches the font, stored as -(v+1), or the colour, stored
     * as -(v+1+16383). paintText tells the two kinds apart by sign.
     */
    private static short[] textCommands = new short[1200];
    /**
     * Pixel y of the start of each laid-out line. lineStarts[lineCount-1] is the bottom of the
     * text.
     */
    private static short[] lineStarts = new short[200];
    /**
     * Inline images, four shorts each: image value, x, y and height.
     */
    private static short[] glyphCommands = new short[80];
    private static int textCommandCount;
    private static int glyphCommandCount;
    /**
     * One past the last line index a scroll may start from. See the end of layoutText for how it
     * is found.
     */
    private static int lineLimit;
    private static int lineCount;
    private static int textViewHeight;
    private static int textHeight;
    private static int savedX;
    /**
     * Number of view-height pages the panel text spans, found by drawPanel. It bounds popupCursor.
     */
    private static int pageCount;
    private static int maxLine;
    /**
     * Arguments of the last layoutText call made with save set. They let a board message be laid
     * out again after the menus have reused the shared text buffers.
     */
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    /**
     * Box around the laid-out text, including padding. paintText clips to its height, and the
     * scroll arrows are placed from its top.
     */
    private static int textAreaX;
    private static int textAreaY;
    private static int textAreaWidth;
    private static int textAreaHeight;
    /**
     * Top-left where paintText draws the text. moveAnchor shifts it together with the text area.
     */
    private static int textX;
    private static int textY;
    private static int maxLineWidth;
    private static int textFont;
    private static int currentLine;
    private static boolean textLaidOut;
    /**
     * Mersenne Twister state of 624 words. mtIndex is the next word to temper, and at 624 the
     * whole table is regenerated.
     */
    private static int[] mtState;
    private static int mtIndex;
    private static Random random;
    private static int lastYieldTime;
    private static int loadingStep;
    private static int progressBarX;
    /**
     * Lifetime counters saved with the progress record. buildStatsText turns them into the
     * statistics page.
     */
    private static int statMoves;
    private static int statWins;
    private static int statLosses;
    private static int statChallenges;
    private static int[] statStrings;
    private static int[] statValues;
    /**
     * Highest unlocked level for each of the three worlds. Each starts at 1 and rises when a
     * normal-mode level is won.
     */
    private static int bestLevelA;
    private static int bestLevelB;
    private static int bestLevelC;
    /**
     * Raw level records for the three worlds, 70 per world, all read on the first startLevel.
     */
    private static FrameSet[] levelsA;
    private static FrameSet[] levelsB;
    private static FrameSet[] levelsC;
    private static boolean levelsLoaded;
    /**
     * actors[0] is the runner, actors[1] is the block cursor, and in challenge mode actors[2] is
     * an extra hidden actor. gridCells holds the 60 board cells, column by column.
     */
    private static Cash[] actors;
    private static Player[] gridCells;
    private static int actorCount;
    private static int gridSize;
    /**
     * Board geometry in pixels. setupBoard sets it up, and layoutCell turns column and row into
     * cell centres from it.
     */
    private static int gridOriginX;
    private static int gridOriginY;
    private static int gridWidth;
    private static int gridHeight;
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Frame numbers that startLevel gives to plain cells, highlighted cells and goal overlays.
     */
    private static int normalSprite;
    private static int highlightSprite;
    private static int goalSprite;
    /**
     * Frontier of the breadth-first search in computeDistances. The copy holds the round being
     * expanded while the next round fills cellQueue.
     */
    private static int[] cellQueue;
    private static int queueCount;
    private static int[] cellQueueCopy;
    private static int queueCopyCount;
    private static int[] backgroundTiles;
    /**
     * Direction-choosing phase of board state 9. Phase 1 blinks the valid neighbours, phase 2
     * leaves them lit, and phase 0 clears them.
     */
    private static int phase;
    private static int selectedDirection;
    private static boolean showDirectionArrow;
    /**
     * Which of the six directions around the runner lead to a free or goal cell, worked out when
     * phase 1 starts.
     */
    private static boolean[] validMoves;
    private static int phaseTimer;
    private static int phaseCounter;
    private static boolean blinkState;
    /**
     * Tip slots. slotUsed persists with the progress record, so a tip shown once never shows
     * again, and pendingSlot is the tip on screen.
     */
    private static boolean[] slotUsed;
    private static int[] slotNext;
    private static int[] slotTexts;
    private static int pendingSlot;
    /**
     * Invisible actor whose slide animates board message panels. run() moves the text anchor to
     * its position every tick.
     */
    private static Cash panelActor;
    /**
     * Saved game position for both modes, plus the two challenge win counters, all written by
     * saveProgress.
     */
    private static int savedWorld;
    private static int savedLevel;
    private static int savedChallengeLevel;
    private static int savedChallengeWorld;
    private static int runnerWins;
    private static int blockerWins;
    private static boolean hasSavedGame;
    /**
     * 0 is normal mode, where the runner moves by itself, and 1 is challenge mode, where a second
     * player picks its step.
     */
    private static int gameMode;
    private static boolean boardOpen;
    /**
     * Flags that decide whether the intro, hint and tip states show a message or pass straight on
     * to the next state.
     */
    private static boolean showIntro;
    private static boolean showHintA;
    private static boolean showHintB;
    private static boolean showTipsA;
    private static boolean showTipsB;
    /**
     * State that follows the tip chain of state 8: 10 in normal mode and 9 in challenge mode.
     */
    private static int fallbackState;
    private static int boardState;
    /**
     * Cell chosen for the block being dropped. paintBoard lifts its overlay during the drop.
     */
    private static int targetCell;
    /**
     * Cell the runner moves to next, or -1 once findBestMove has found no way out.
     */
    private static int chosenCell;
    private static boolean hintsEnabled;
    private static int cellTimer;
    /**
     * Text of the last board message, laid out again when play resumes and reshowMessage is set.
     */
    private static String lastMessage;
    private static boolean reshowMessage;
    /**
     * When set, confirmSelection starts levelToStart instead of the cell under the level-grid
     * cursor.
     */
    private static boolean levelPreset;
    /**
     * First visible row and the pixel scroll of the level grid.
     */
    private static int scrollBaseRow;
    private static int scrollBaseY;
    private static boolean scrollDirty;
    /**
     * Cursor column (0..3) and row on the level grid.
     */
    private static int columnIndex;
    private static int rowIndex;
    /**
     * Selection flash on the level grid. After blinkTimer runs out, flashOn toggles every 200 ms.
     */
    private static boolean flashing;
    private static boolean flashOn;
    private static int blinkTimer;
    private static int blinkPeriodTimer;
    private static Cash selectorActor;
    /**
     * Rows in the level grid. Eighteen rows of four cover numbers 1 to 72, and only 1 to 70 are
     * used.
     */
    private static int rowCount;
    /**
     * Title dialog step and its countdown in ms. paintGame advances both.
     */
    private static int dialogType;
    private static int dialogTimer;
    /**
     * confirmMode picks the mode a level choice starts (0 normal, 1 challenge). chosenWorld is the
     * world being browsed.
     */
    private static int confirmMode;
    private static int chosenWorld;
    private static int levelToStart;
    private static boolean levelChosen;
    /**
     * Y of the lower scroll arrow. List screens outside a popup reset it to 119, and otherwise it
     * keeps its last value.
     */
    private static int bottomY;
    /**
     * Requests from menus and from hideNotify that run() acts on at a safe point in its loop.
     */
    private static boolean restartRequested;
    private static boolean leaveRequested;

    /**
     * Loads the palettes on first use, then decodes one frame group from resource g<group>. The
     * group covers frames dataShorts[group+38] up to but not including dataShorts[group+39]. If
     * the first of these is already decoded, the whole group counts as loaded. Read errors are
     * swallowed and leave frames null.
     */
    private static void loadFrameGroup(int group) {
        try {
            if (!palettesLoaded) {
                openResource("p", 0L);
                int count = resourceStream.readByte();
                // Counts are stored as unsigned bytes, so a stored 200 reads as -56 and is
                // corrected back to 200.
                if (count < 0)
                    count += 256;
                palettes = new short[count][];
                for (int i = 0; i < count; i++) {
                    int size = resourceStream.readByte();
                    if (size < 0)
                        size += 256;
                    palettes[i] = new short[size];
                    // The loop starts at 1, so entry 0 is never read from the file and stays 0.
                    for (int j = 1; j < size; j++)
                        palettes[i][j] = resourceStream.readShort();
                }
                palettesLoaded = true;
            }
        } catch (Exception exception) {
        }
        int frame = dataShorts[group + 38];
        if (decodedFrames[frame] != null)
            return;
        try {
            openResource("g" + group, 0L);
            for (; frame < dataShorts[group + 39]; frame++) {
                // pumpFrame between frames lets the loading screen repaint during a long decode.
                pumpFrame();
                readFrame(frame);
            }
            closeResource();
        } catch (Exception exception) {
        }
    }

    /**
     * Drops a group's frames so the next loadFrameGroup decodes it again. System.gc asks the VM to
     * reclaim the memory straight away.
     */
    private static void unloadFrameGroup(int group) {
        for (int i = dataShorts[group + 38]; i < dataShorts[group + 39]; i++)
            decodedFrames[i] = null;
        System.gc();
    }

    /**
     * Reads one frame from the open resource: a width and a height as shorts, a palette number,
     * one palette-index byte per pixel in row order, and one more byte that is skipped.
     */
    private static void readFrame(int frame) {
        try {
            short width = resourceStream.readShort();
            short height = resourceStream.readShort();
            int size = width * height;
            int palette = resourceStream.readUnsignedByte();
            decodedFrames[frame] = new short[size + 3];
            boolean translucent = false;
            for (int i = 0; i < size; i++) {
                int index = resourceStream.readUnsignedByte();
                short pixel = 0;
                if (index < 0)
                    index += 256;
                // Index 0 keeps pixel value 0, which is a fully transparent 4444 value, and this
                // also sets the 4444 flag below.
                if (index != 0)
                    pixel = palettes[palette][index];
                // Any pixel whose top nibble is not fully set marks the frame for the 4444 path.
                if ((pixel & 0xf000) != 0xf000)
                    translucent = true;
                decodedFrames[frame][i] = pixel;
            }
            // The width, height and flag go after the pixels, so drawSprite finds them at
            // length-3. A 10 by 8 frame gets an 83-short array with its width at index 80.
            decodedFrames[frame][size] = width;
            decodedFrames[frame][size + 1] = height;
            decodedFrames[frame][size + 2] = (short) (translucent ? 1 : 0);
            resourceStream.readUnsignedByte();
        } catch (Exception exception) {
        }
    }

    /**
     * Frames are drawn straight from the decoded shorts, in the 444 or 4444 format chosen by the
     * flag stored after the pixels. The anchor uses Graphics values, so 3 centres the frame and 17
     * is top-centre.
     */
    private static void drawSprite(int frame, int x, int y, int anchor, int transform) {
        // Rotation and flip values for drawPixels come from a table indexed by transform.
        short manipulation = dataShorts[transform + 43];
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(canvasGraphics);
        int info = decodedFrames[frame].length - 3;
        short width = decodedFrames[frame][info];
        short height = decodedFrames[frame][info + 1];
        boolean transparent = false;
        // Nokia's quarter-turn values 90 and 270 both have the 2 bit set and 180 does not. For a
        // quarter turn, the anchor offsets therefore use the width and height swapped.
        int left = x - anchorOffsetX(anchor, (manipulation & 2) == 0 ? width : height);
        int top = y - anchorOffsetY(anchor, (manipulation & 2) == 0 ? height : width);
        int format = DirectGraphics.TYPE_USHORT_444_RGB;
        if (decodedFrames[frame][info + 2] != 0) {
            transparent = true;
            format = DirectGraphics.TYPE_USHORT_4444_ARGB;
        }
        // The pixel data is passed to drawPixels directly. The transparency flag and format follow
        // the 4444 flag that readFrame stored after the pixels.
        directGraphics.drawPixels(decodedFrames[frame], transparent, 0, width, left, top, width, height, manipulation, format);
    }

    /**
     * Builds the Sound objects of one of two groups on first use. The group's sounds are numbered
     * dataShorts[group+53] onward, with the count at dataShorts[group+51], and stored back to back
     * in resource s from byte offset dataInts[first+4].
     */
    private static void loadSounds(int group) {
        if (!soundsReady) {
            soundGroupLoaded = new boolean[2];
            sounds = new Sound[5];
            playingSound = -1;
            for (int i = 0; i < 2; i++)
                soundGroupLoaded[i] = false;
            soundsReady = true;
        }
        if (soundGroupLoaded[group])
            return;
        short first = dataShorts[group + 53];
        short count = dataShorts[group + 51];
        openResource("s", dataInts[first + 4]);
        for (int i = first; i < first + count; i++) {
            pumpFrame();
            // For each sound, the type comes from dataHeader, the byte length from dataInts and
            // the target slot from dataShorts. Every sound is read in full to keep the stream in
            // step, but only type 2 becomes a Sound object.
            byte type = dataHeader[i + 4];
            int length = dataInts[i + 16];
            short slot = dataShorts[i + 55];
            byte[] data = new byte[length];
            try {
                readFully(0, length, data);
                if (type == 2)
                    sounds[slot] = new Sound(data, 1);
            } catch (Exception exception) {
            }
        }
        soundGroupLoaded[group] = true;
    }

    /**
     * Plays a sound once. Nothing happens when option byte 0 is off or the sound has type 0. Every
     * loaded sound is stopped first, so at most one plays at a time.
     */
    private static void playSound(int sound, int loops) {
        byte type = dataHeader[sound + 4];
        if (optionBytes[0] == 0 || type == 0)
            return;
        stopAllSounds();
        short slot = dataShorts[sound + 55];
        if (type == 2) {
            if (playingSound != -1)
                stopSound(playingSound);
            try {
                sounds[slot].play(1);
            } catch (Exception exception) {
            }
            playingSound = sound;
        }
    }

    /**
     * Stops a type-2 sound only if it is the one recorded as playing, and clears that record
     * first.
     */
    private static void stopSound(int sound) {
        short slot = dataShorts[sound + 55];
        if (dataHeader[sound + 4] == 2 && sound == playingSound) {
            playingSound = -1;
            try {
                sounds[slot].stop();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Stops every sound of a group. A group that was never loaded is skipped, since its slots hold
     * no Sound objects.
     */
    private static void stopSoundGroup(int group) {
        if (!soundGroupLoaded[group])
            return;
        short first = dataShorts[group + 53];
        short count = dataShorts[group + 51];
        for (int i = first; i < first + count; i++)
            stopSound(i);
    }

    /**
     * Before the first loadSounds call the arrays do not exist, so this does nothing.
     */
    private static void stopAllSounds() {
        if (!soundsReady)
            return;
        for (int i = 0; i < 2; i++)
            stopSoundGroup(i);
    }

    /**
     * Offset from the anchor point to the left edge. HCENTER gives half the width, RIGHT gives the
     * full width, and anything else gives 0. With anchor 17 (TOP|HCENTER) and width 30, the left
     * edge lies 15 pixels left of x.
     */
    private static int anchorOffsetX(int anchor, int width) {
        if ((anchor & Graphics.HCENTER) != 0)
            return width >> 1;
        if ((anchor & Graphics.RIGHT) != 0)
            return width;
        return 0;
    }

    /**
     * Same idea vertically: VCENTER gives half the height, BOTTOM the full height, and otherwise
     * 0.
     */
    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0)
            return height >> 1;
        if ((anchor & Graphics.BOTTOM) != 0)
            return height;
        return 0;
    }

    /**
     * Draws s with a device font (0, 1, 2 or 16 in the low seven bits) through drawString, or with
     * a bitmap font (3 and up) through the glyph overload after turning the anchor into a top-left
     * point. Font 1024 is the small bold device font with the outline bit set. A null s draws as
     * empty.
     */
    private static void drawText(int font, String s, int x, int y, int anchor) {
        if (s == null)
            s = "";
        if ((font & 0x7f) >= 3) {
            x -= anchorOffsetX(anchor, measureText(font, s));
            y -= anchorOffsetY(anchor, getFontHeight(font));
        }
        Graphics graphics = canvasGraphics;
        int key = font & 0x7f;
        // tickCount changes every tick, so the font is also re-set once per tick.
        if (fontGraphics != graphics || lastFontTick != tickCount || lastFontKey != key) {
            fontGraphics = graphics;
            lastFontTick = tickCount;
            lastFontKey = key;
            graphics.setFont(getFont(key));
        }
        // The outline passes are drawn in black, and the caller's colour is put back for the final
        // pass.
        int color = canvasGraphics.getColor();
        canvasGraphics.setColor(0);
        // 0x400 draws a one pixel black outline first
        if ((font & 0x400) != 0) {
            if ((font & 0x7f) >= 3)
                drawText(font & 0x7f, s, x - 1, y);
            else
                canvasGraphics.drawString(s, x - 1, y, anchor);
            if ((font & 0x7f) >= 3)
                drawText(font & 0x7f, s, x, y - 1);
            else
                canvasGraphics.drawString(s, x, y - 1, anchor);
            if ((font & 0x7f) >= 3)
                drawText(font & 0x7f, s, x + 1, y);
            else
                canvasGraphics.drawString(s, x + 1, y, anchor);
            if ((font & 0x7f) >= 3)
                drawText(font & 0x7f, s, x, y + 1);
            else
                canvasGraphics.drawString(s, x, y + 1, anchor);
        }
        canvasGraphics.setColor(color);
        if ((font & 0x7f) >= 3) {
            drawText(font & 0x7f, s, x, y);
            return;
        }
        canvasGraphics.drawString(s, x, y, anchor);
    }

    /**
     * Device fonts measure with Font.stringWidth. Bitmap fonts sum the advance width of each glyph
     * from the dataHeader tables.
     */
    private static int measureText(int font, String s) {
        if ((font & 0x7f) >= 3) {
            int key = font & 0x7f;
            int width = 0;
            for (int i = 0; i < s.length(); i++) {
                int index = glyphIndex(key, s.charAt(i));
                width += dataHeader[1 + (dataHeader[key - 3] + index)];
            }
            return width;
        }
        return getFont(font).stringWidth(s);
    }

    /**
     * Unknown keys return null, so callers must pass 0, 1, 2 or 16 in the low bits.
     */
    private static Font getFont(int font) {
        switch (font & 0x7f) {
        case 0:
            return smallBoldFont;
        case 1:
            return mediumBoldFont;
        case 2:
            return largeFont;
        case 16:
            return systemFont;
        default:
            return null;
        }
    }

    /**
     * Bitmap fonts read their height from dataHeader. Unknown device keys give -1.
     */
    private static int getFontHeight(int font) {
        int key;
        if ((key = font & 0x7f) >= 3)
            return dataHeader[4 + (key - 3)];
        switch (key) {
        case 0:
            return smallBoldFont.getHeight();
        case 1:
            return mediumBoldFont.getHeight();
        case 2:
            return largeFont.getHeight();
        case 16:
            return systemFont.getHeight();
        default:
            return -1;
        }
    }

    /**
     * Keeps a copy of the clip in the static fields, because paintText narrows the clip and needs
     * to restore it exactly.
     */
    private static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Restarts tick counting and the frame-time history. smoothClock is set to real elapsed time,
     * so timers that read it continue from the present rather than jumping.
     */
    private static void resetTimer() {
        tickCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        gameTime = 0;
        smoothClock = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++)
            sampleTimes[i] = 0;
        lastLightTime = 0L;
        blinkOn = true;
        lastBlinkTime = 0;
    }

    /**
     * Each tick smoothClock advances by the average frame time over up to
     * the last four samples, then moves a quarter of the remaining gap toward real time.
     * frameDelta is how far it moved. Example: samples 0, 40, 80, 120 average 40. With smoothClock
     * at 100 and real time 120, it goes to 140 and then to 140 + (120-140)/4 = 135, so frameDelta
     * is 35.
     */
    private static void updateTimer() {
        tickCount++;
        previousTime = smoothClock;
        currentTime = (int) System.currentTimeMillis() - startTime;
        int elapsed = currentTime - previousTime;
        // The four-entry history shifts left and takes the newest real time. The average then
        // spans from the oldest kept sample to now.
        for (int i = 0; i < 3; i++)
            sampleTimes[i] = sampleTimes[i + 1];
        sampleTimes[3] = currentTime;
        if (sampleCount < 4)
            sampleCount++;
        if (sampleCount > 1)
            averageFrameTime = (currentTime - sampleTimes[4 - sampleCount]) / (sampleCount - 1);
        else
            averageFrameTime = 0;
        frameDelta = smoothClock;
        smoothClock += averageFrameTime;
        smoothClock += currentTime - smoothClock >> 2;
        frameDelta = smoothClock - frameDelta;
        // A gap of more than two seconds between the smoothed and real clocks, as after the app
        // was hidden, counts as a plain 10 ms tick instead of a huge step.
        if (elapsed < -2000 || elapsed > 2000)
            frameDelta = 10;
        if (frameDelta < 0)
            frameDelta = 0;
        // gameTime advances only while the board has control.
        if (playing)
            gameTime += frameDelta;
        // blinkOn flips every 300 ms of smoothClock. Menu moves set it on and reset lastBlinkTime,
        // so the cursor shows at once.
        if (smoothClock - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = smoothClock;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", optionBytes);
    }

    /**
     * Called during long loads on the game thread. It ticks the clock and, at most once every 250
     * ms of smoothClock, shows one frame of the loading screen through waitForPaint. It returns at
     * once until run() has set initialized.
     */
    private static void pumpFrame() {
        if (!initialized)
            return;
        updateTimer();
        // If lastYieldTime is ahead of the clock, it is moved 1000 ms back, so the check below
        // yields straight away.
        if (lastYieldTime > smoothClock)
            lastYieldTime = smoothClock - 1000;
        if (smoothClock - lastYieldTime > 250) {
            waitForPaint();
            lastYieldTime = smoothClock;
        }
    }

    /**
     * On hiding, the title screen gets its key, sounds stop and play drops back to the menus at the
     * game thread's next tick.
     */
    public final void hideNotify() {
        // keyPressed adds 20 back, so the code queued here is dataShorts[18] itself.
        if (inMainMenu && !inPopup)
            instance.keyPressed(dataShorts[18] - 20);
        stopAllSounds();
        if (playing)
            leaveRequested = true;
    }

    /**
     * Keys may have been released while the canvas was hidden, so held states are cleared. The
     * next loop pass redraws, since paint ignores the system's own repaint.
     */
    public final void showNotify() {
        clearKeys();
        redrawNeeded = true;
        if (inMainMenu && !inPopup)
            instance.keyPressed(dataShorts[18] - 20);
    }

    /**
     * Returns record 1 of the named store, or null when the store does not exist or cannot be
     * read. The store is closed either way.
     */
    private static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception exception) {
        }
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception exception) {
        }
        return data;
    }

    /**
     * Opens or creates the store and puts data in record 1. The first write adds it and later
     * writes replace it. Any failure makes the result false.
     */
    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean success = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0)
                store.addRecord(bytes, 0, bytes.length);
            else
                store.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception exception) {
            success = false;
        }
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception exception) {
        }
        return success;
    }

    /**
     * Closes and forgets the current resource stream. Close errors are ignored.
     */
    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception exception) {
            }
            resourceStream = null;
        }
    }

    /**
     * Opens the named class-path resource as resourceStream, closing any stream already open, and
     * skips skip bytes. getResourceAsStream is tried up to 100 times while it returns null.
     */
    private static void openResource(String name, long skip) {
        try {
            pumpFrame();
            closeResource();
            InputStream in = null;
            int tries = 0;
            while (in == null && tries < 100) {
                in = instance.getClass().getResourceAsStream("/" + name);
                tries++;
            }
            DataInputStream stream = new DataInputStream(in);
            // InputStream.skip may skip fewer bytes than asked, so the loop repeats until the
            // whole offset is consumed.
            for (; skip > 0L; skip -= stream.skip(skip))
                ;
            resourceStream = stream;
        } catch (Exception exception) {
        }
    }

    /**
     * InputStream.read may return fewer bytes than asked, so the loop keeps reading into the rest
     * of the buffer until length bytes are in.
     */
    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        int read;
        for (; length > 0; length -= read) {
            read = resourceStream.read(buffer, offset, length);
            offset += read;
        }
    }

    private static byte[] readBlock(int file, int offset, int length, byte[] buffer) {
        byte[] data = new byte[length];
        try {
            openResource("b" + file, offset);
            readFully(0, length, data);
            closeResource();
        } catch (IOException ioexception) {
        }
        return data;
    }

    /**
     * The backlight is at full level only while lightsEnabled and option byte 1 are both set, and
     * off otherwise. run() repeats this every 3000 ms of currentTime.
     */
    private static void updateLights() {
        boolean on = lightsEnabled && optionBytes[1] != 0;
        try {
            DeviceControl.setLights(0, on ? 100 : 0);
        } catch (Exception exception) {
        }
    }

    /**
     * A group covers strings[dataShorts[g+33]] up to dataShorts[g+34]. Nulling them frees the text
     * and makes loadStrings read the group again.
     */
    private static void clearStrings(int group) {
        for (int i = dataShorts[group + 33]; i < dataShorts[group + 34]; i++)
            strings[i] = null;
    }

    /**
     * A group whose first string is present counts as loaded. Otherwise its strings are read with
     * readUTF, one after another, from offset dataInts[group] of resource l.
     */
    private static void loadStrings(int group) {
        if (strings[dataShorts[group + 33]] != null)
            return;
        try {
            openResource("l", dataInts[group]);
            for (int i = dataShorts[group + 33]; i < dataShorts[group + 34]; i++)
                strings[i] = resourceStream.readUTF();
            closeResource();
        } catch (Exception exception) {
        }
    }

    /**
     * Replaces only the first %index in s and returns s unchanged when there is none. "%1 of %2"
     * with value "5" and index 1 gives "5 of %2".
     */
    private static String replacePlaceholder(String s, String value, int index) {
        String placeholder = "%" + index;
        int pos;
        if ((pos = s.indexOf(placeholder)) == -1)
            return s;
        return s.substring(0, pos) + value + s.substring(pos + placeholder.length(), s.length());
    }

    /**
     * values[0] fills %1, values[1] fills %2, and so on. With {"3", "70"}, "Level %1/%2" becomes
     * "Level 3/70".
     */
    private static String formatString(String s, String[] values) {
        for (int i = 0; i < values.length; i++)
            s = replacePlaceholder(s, values[i], i + 1);
        return s;
    }

    /**
     * Queued events are dropped under the same lock the key callbacks hold. Held flags are cleared
     * outside it, since only the game thread reads them.
     */
    private static void clearKeys() {
        synchronized (instance) {
            keyCount = 0;
        }
        for (int i = 0; i < 80; i++)
            keyDown[i] = false;
    }

    /**
     * Runs on the UI thread. Codes from -20 to 59 are accepted and stored as 0..79, and other
     * codes are ignored. Once 19 events are waiting the queue is emptied first, so a burst while
     * the game thread is busy drops the older input instead of overrunning the 20-entry arrays.
     */
    public final synchronized void keyPressed(int key) {
        if (key + 20 >= 80 | key < -20)
            return;
        keyPending = true;
        if (keyCount >= 19)
            clearKeys();
        key += 20;
        keyBuffer[keyCount] = key;
        keyIsPress[keyCount] = true;
        keyCount++;
    }

    /**
     * Same queueing as keyPressed, with the event marked as a release.
     */
    public final synchronized void keyReleased(int key) {
        if (key + 20 >= 80 | key < -20)
            return;
        keyPending = true;
        if (keyCount >= 19)
            clearKeys();
        key += 20;
        keyBuffer[keyCount] = key;
        keyIsPress[keyCount] = false;
        keyCount++;
    }

    /**
     * Runs once per loop pass on the game thread and gives each queued event to whatever has
     * control: text scrolling first when pendingAction allows it, then the popup, the title, the
     * current menu screen, or the board. Actions are matched through keyMatches, so one action can
     * cover several key codes. A release counts only if the key is still marked held, so a release
     * whose press was cleared never fires.
     */
    private static void processKeys() {
        int n;
        for (n = 0; n < keyCount; n++) {
            int key = keyBuffer[n];
            if (keyIsPress[n]) {
                keyDown[key] = true;
                if (pendingAction != 0) {
                    if (pendingAction == 0)
                        continue;
                    // A key that scrolled the text is used up and reaches no other handler.
                    boolean scrolled = false;
                    if ((pendingAction & 1) == 1) {
                        if (keyMatches(key, 131086)) {
                            scrollLine(4);
                            scrolled = true;
                        } else if (keyMatches(key, 131088)) {
                            scrollLine(2);
                            scrolled = true;
                        }
                    }
                    if (scrolled)
                        continue;
                }
                if (!playing) {
                    // While a transition to play is pending, menu keys are ignored, so the menu
                    // cannot change under it.
                    if (transitionPending)
                        continue;
                    if (inPopup) {
                        if (keyMatches(key, 262162)) {
                            playSound(1, 1);
                            activateItem(12, 1);
                        }
                        if (keyMatches(key, 13)) {
                            playSound(1, 1);
                            activateItem(13, 1);
                        }
                        // popupCursor stays between 0 and pageCount-1.
                        if (keyMatches(key, 131086) && --popupCursor < 0)
                            popupCursor = 0;
                        if (keyMatches(key, 131088) && ++popupCursor >= pageCount - 1)
                            popupCursor = pageCount - 1;
                    } else if (inMainMenu) {
                        // The leave-title action works only after run() has armed the title.
                        // Leaving frees the title frames and strings and then builds the menu
                        // stack through refreshScreen.
                        if (menuArmed && keyMatches(key, 327704)) {
                            inMainMenu = false;
                            unloadFrameGroup(1);
                            clearStrings(1);
                            refreshScreen();
                            clearKeys();
                        }
                    } else {
                        switch (screenType) {
                        case 0:
                        case 5: {
                            int step = 0;
                            if (keyMatches(key, 131086))
                                step = -1;
                            if (keyMatches(key, 131088))
                                step = 1;
                            // skips disabled items
                            while (step != 0) {
                                blinkOn = true;
                                lastBlinkTime = smoothClock;
                                if ((selectedIndex += step) < 0)
                                    selectedIndex = itemCount - 1;
                                if (selectedIndex >= itemCount)
                                    selectedIndex = 0;
                                // Example: with items A, B and C, B having state 1 and A selected,
                                // a down press lands on B, sees it is not selectable and moves on
                                // to C.
                                if (dataShorts[126 + ((screenItems[selectedIndex] << 2) + 2)] == 0)
                                    step = 0;
                            }
                            int item = screenItems[selectedIndex];
                            if (!keyMatches(key, 262162) && !keyMatches(key, 131101) && !keyMatches(key, 131103))
                                break;
                            // Select plays the click sound and activates the item with mode 1.
                            int mode = 1;
                            if (keyMatches(key, 262162))
                                playSound(1, 1);
                            else if (keyMatches(key, 131101))
                                mode = 2;
                            else if (keyMatches(key, 131103))
                                mode = 3;
                            activateItem(item, mode);
                            break;
                        }
                        case 1: {
                            int screen = 0;
                            if (screenStackReady)
                                screen = screenIds[screenDepth];
                            // Screen 4 is a scrolling text page. Down stops at the last line a
                            // scroll may start from, and up works while any text lies above the
                            // view.
                            if (screen == 4) {
                                if (keyMatches(key, 131088)) {
                                    if (currentLine < lineLimit - 1)
                                        scrollLine(2);
                                } else if (keyMatches(key, 131086)) {
                                    if (currentLine > 0 || scrollPos > 0)
                                        scrollLine(4);
                                } else if (keyMatches(key, 13)) {
                                    popScreen();
                                }
                                continue;
                            }
                            break;
                        }
                        case 2: {
                            int screen = screenIds[screenDepth];
                            rowKeys: {
                                if (screen == 6) {
                                    boolean up = keyMatches(key, 131072);
                                    boolean down = keyMatches(key, 131074);
                                    boolean left = keyMatches(key, 131076);
                                    boolean right = keyMatches(key, 131078);
                                    if (up || down || left || right) {
                                        // If the cursor row has scrolled out of view, the first
                                        // direction press only pulls the cursor back into view.
                                        if (clampRowScroll())
                                            break rowKeys;
                                        clearRowTimers();
                                    }
                                    if (up) {
                                        scrollUp();
                                    } else if (down) {
                                        scrollDown();
                                    } else if (left) {
                                        // Left from column 0 wraps to column 3 of the row above.
                                        if (columnIndex > 0) {
                                            columnIndex--;
                                        } else {
                                            columnIndex = 3;
                                            scrollUp();
                                        }
                                    } else if (right) {
                                        int index = getSelectionIndex();
                                        // Right moves along the row unless it is at column 3 or on
                                        // level 70, the last cell. In those cases it wraps to
                                        // column 0 of the next row, and scrollDown wraps the last
                                        // row to the top.
                                        if (columnIndex < 3 && index != 70) {
                                            columnIndex++;
                                        } else {
                                            columnIndex = 0;
                                            scrollDown();
                                        }
                                    }
                                    if (keyMatches(key, 13)) {
                                        popScreen();
                                        clearRowTimers();
                                        clearKeys();
                                    }
                                }
                            }
                            // Up and down on a grid screen restart the blink, so the cursor shows
                            // at once.
                            if (!keyMatches(key, 131086) && !keyMatches(key, 131088))
                                continue;
                            blinkOn = true;
                            lastBlinkTime = smoothClock;
                            continue;
                        }
                        default:
                            break;
                        }
                        // Back plays sound 0. On the base screen it resumes play (item 9) in game
                        // or asks to quit (item 4) outside it. On deeper screens it pops with item
                        // 11.
                        if (keyMatches(key, 13)) {
                            playSound(0, 1);
                            if (screenDepth == 0) {
                                if (inGame)
                                    activateItem(9, 1);
                                else
                                    activateItem(4, 1);
                            } else {
                                activateItem(11, 1);
                            }
                        }
                    }
                } else {
                    boolean handled;
                    // In the listed board states, back leaves to the pause menu. The key queue is
                    // cleared so the press does not also reach the menu.
                    if (keyMatches(key, 13)) {
                        handled = true;
                        switch (boardState) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 14:
                            leaveGame();
                            clearKeys();
                            break;
                        default:
                            handled = false;
                            break;
                        }
                        if (handled)
                            continue;
                    }
                    // The advance action moves a message state to its successor. In states 3 and 8
                    // it first tries the next tip of the chain.
                    if (keyMatches(key, 262152)) {
                        handled = true;
                        switch (boardState) {
                        case 0:
                            setBoardState(1);
                            break;
                        case 1:
                            setBoardState(2);
                            break;
                        case 2:
                            setBoardState(3);
                            break;
                        case 3:
                            if (!tryAssignSelected())
                                setBoardState(4);
                            break;
                        case 7:
                            if (gameMode == 0) {
                                setBoardState(10);
                                break;
                            }
                            setBoardState(8);
                            break;
                        case 8:
                            if (!tryAssignSelected())
                                setBoardState(fallbackState);
                            break;
                        case 11:
                            if (gameMode != 0 && gameMode != 1) {
                                setBoardState(14);
                                break;
                            }
                            // Winning level 70 of the current mode leads to the closing message of
                            // state 13 instead of a next level.
                            if (savedLevel == 70 && gameMode == 0 || savedChallengeLevel == 70 && gameMode == 1) {
                                setBoardState(13);
                                break;
                            }
                            if (gameMode == 0) {
                                incrementSavedLevel();
                                startLevel();
                                break;
                            }
                            if (gameMode == 1)
                                setBoardState(14);
                            break;
                        case 12:
                            if (gameMode == 0) {
                                startLevel();
                                break;
                            }
                            if (gameMode == 1) {
                                if (savedChallengeLevel == 70) {
                                    setBoardState(13);
                                    break;
                                }
                                setBoardState(14);
                            }
                            break;
                        case 13:
                            // In world 2 this ends the session through restartRequested. Otherwise
                            // chosenWorld moves to the world after the game's, and confirmSelection
                            // starts it in the game's mode at level 1, because levelPreset makes
                            // it use levelToStart.
                            if (getSavedWorld() == 2) {
                                hasSavedGame = false;
                                restartRequested = true;
                                break;
                            }
                            levelToStart = 1;
                            chosenWorld = getSavedWorld() + 1;
                            confirmMode = gameMode;
                            levelPreset = true;
                            confirmSelection();
                            break;
                        case 14:
                            incrementSavedLevel();
                            startLevel();
                            break;
                        default:
                            handled = false;
                            break;
                        }
                        if (handled)
                            continue;
                    }
                    switch (boardState) {
                    case 4:
                    case 5:
                    case 6:
                    case 10: {
                        // The cursor moves with wrap-around, so leaving one edge enters the cell
                        // on the opposite edge.
                        Cash cursor = actors[1];
                        int dir = -1;
                        if (keyMatches(key, 131072))
                            dir = 0;
                        if (keyMatches(key, 131074))
                            dir = 3;
                        if (keyMatches(key, 71))
                            dir = 1;
                        if (keyMatches(key, 77))
                            dir = 2;
                        if (keyMatches(key, 75))
                            dir = 4;
                        if (keyMatches(key, 69))
                            dir = 5;
                        // The two horizontal actions zig-zag. In a shifted column, left is
                        // direction 5 and right is 1. In an unshifted column they are 4 and 2,
                        // which keeps the cursor near its row.
                        int shift = gridCells[cursor.index].shifted ? 1 : 0;
                        if (keyMatches(key, 131076))
                            dir = shift + 4;
                        else if (keyMatches(key, 131078))
                            dir = 2 - shift;
                        if (dir >= 0)
                            placeActor(cursor, getNeighbor(cursor.index, dir, true));
                        break;
                    }
                    default:
                        break;
                    }
                    switch (boardState) {
                    case 4:
                        // A block can be placed only on a free cell that the runner does not
                        // occupy.
                        if (keyMatches(key, 131084)) {
                            int cell = actors[1].index;
                            if (isCellWalkable(gridCells[cell])) {
                                targetCell = cell;
                                setBoardState(6);
                            }
                        }
                        break;
                    case 9: {
                        // Right and up step the direction clockwise, left and down
                        // counter-clockwise. moveSelection skips directions that are not valid
                        // moves.
                        int step = 0;
                        if (keyMatches(key, 131078))
                            step = 1;
                        if (keyMatches(key, 131072))
                            step = 1;
                        if (keyMatches(key, 131076))
                            step = -1;
                        if (keyMatches(key, 131074))
                            step = -1;
                        moveSelection(step);
                        if (keyMatches(key, 131084)) {
                            int cell = findSelectedCell();
                            int from = actors[0].index;
                            boolean free = isCellWalkable(gridCells[cell]);
                            boolean goal = isGoalCell(gridCells[cell]);
                            boolean adjacent = false;
                            for (int dir = 0; dir < 6; dir++) {
                                if (getNeighbor(gridCells[cell].index, dir, false) == from) {
                                    adjacent = true;
                                    break;
                                }
                            }
                            // The step is accepted only onto a free or goal cell beside the
                            // runner.
                            if (adjacent && (goal || free)) {
                                chosenCell = cell;
                                setBoardState(10);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                // On the level grid, select acts on release, so a press that cleared the queue or
                // moved the cursor cannot start a level by mistake.
                if (!playing && screenType == 2 && !keyMatches(key, 13)) {
                    int screen = screenIds[screenDepth];
                    if (screen == 6) {
                        boolean select = keyMatches(key, 262152);
                        boolean back = keyMatches(key, 13);
                        if (select)
                            confirmSelection();
                        else if (back)
                            popScreen();
                        if (select || back) {
                            clearRowTimers();
                            clearKeys();
                        }
                    }
                }
            }
        }
        // Events are handled in arrival order each tick. An event queued after the loop's last
        // look at the count moves to the front for the next tick; the queue is locked meanwhile.
        synchronized (instance) {
            for (int i = n; i < keyCount; i++) {
                keyBuffer[i - n] = keyBuffer[i];
                keyIsPress[i - n] = keyIsPress[i];
            }
            keyCount = Math.max(keyCount - n, 0);
        }
    }

    /**
     * Held test for a single code or for an action of several codes. Codes of 80 and up are never
     * held.
     */
    private static boolean isKeyHeld(int key) {
        if (key >= 65536) {
            // high word: number of alternatives, low word: table offset
            for (int i = 0; i < key >> 16; i++) {
                short code;
                if ((code = dataShorts[(key & 0xffff) + i]) < 80 && keyDown[code])
                    return true;
            }
            return false;
        }
        if (key < 80)
            return keyDown[key];
        return false;
    }

    /**
     * An action below 65536 is a single code. Otherwise its high half counts the alternative codes
     * stored in dataShorts from the low half. For example, (3 << 16) | 20 matches dataShorts[20],
     * [21] or [22].
     */
    private static boolean keyMatches(int key, int action) {
        if (action < 65536)
            return key == action;
        for (int i = 0; i < action >> 16; i++)
            if (dataShorts[(action & 0xffff) + i] == key)
                return true;
        return false;
    }

    /**
     * Marks the next paint as requested. serviceRepaints asks MIDP to run the pending paint before
     * it returns, and callers still spin on paintDone.
     */
    private void requestRepaint() {
        paintDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        lastFontKey = -1;
        // Paints that requestRepaint did not ask for return without drawing. The screen is then
        // drawn only from game-thread state at a known point.
        if (!repaintRequested)
            return;
        repaintRequested = false;
        DirectUtils.getDirectGraphics(graphics);
        canvasGraphics = graphics;
        if (loadingShown) {
            // While text is being laid out, a box with one to three cycling dots is drawn. Its
            // width is measured with three dots, so the box does not change size as the dots
            // change.
            if (loading) {
                String s = strings[19];
                for (int i = 0; i < 1 + loadingDots % 3; i++)
                    s = s + '.';
                loadingDots++;
                int textWidth = measureText(0, strings[19] + "...");
                int boxWidth = textWidth + (textWidth >> 2);
                int height = smallBoldFont.getHeight();
                int top = 64 - (height >> 1) - height;
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(64 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
                canvasGraphics.setColor(7829367);
                canvasGraphics.fillRect(64 - (boxWidth >> 1), top, boxWidth, height << 1);
                canvasGraphics.setColor(16777215);
                canvasGraphics.drawRect(64 - (boxWidth >> 1), top, boxWidth, height << 1);
                drawText(0, s, 64 - (measureText(0, strings[19] + "...") >> 1), 64, 36);
                loading = false;
            } else {
                // loadingStep cycles 0, 1, 2 and picks one of three positions for frame 1 over
                // frame 0.
                if (loadingStep >= 0 && loadingStep < 3) {
                    if (++loadingStep >= 3)
                        loadingStep = 0;
                } else {
                    loadingStep = 0;
                }
                if (!menuReady) {
                    canvasGraphics.setColor(15467);
                    canvasGraphics.fillRect(0, 0, 128, 128);
                } else {
                    clearBackground();
                    canvasGraphics.setColor(16449387);
                    drawText(1024, strings[19], 64, 59, 33);
                }
                if (menuReady) {
                    int x = 32;
                    int y = 64;
                    drawSprite(0, 32, 64, 20, 0);
                    switch (loadingStep) {
                    case 0:
                        x += 18;
                        y += 11;
                        break;
                    case 1:
                        x += 48;
                        y += 12;
                        break;
                    case 2:
                        x += 31;
                        y += 18;
                        break;
                    default:
                        break;
                    }
                    drawSprite(1, x, y, 33, 0);
                } else {
                    // Before menuReady, a red block moves 8 pixels per paint along an 85-pixel
                    // bar. The clip keeps it inside the bar, and it returns to the start after
                    // passing the end.
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(20, 67, 89, 12);
                    setClip(22, 69, 85, 8);
                    canvasGraphics.setColor(16711680);
                    canvasGraphics.fillRect(22 + progressBarX, 69, 8, 8);
                    setClip(0, 0, 128, 128);
                    if ((progressBarX += 8) > 85)
                        progressBarX = 0;
                }
            }
        } else if (!playing) {
            paintGame();
        } else {
            paintBoard();
        }
        paintDone = true;
    }

    /**
     * Shows one loading frame from the game thread. loadingShown makes paint choose the loading
     * screen, and the thread yields until paint sets paintDone. If a paint is already outstanding,
     * it returns at once.
     */
    private static void waitForPaint() {
        if (!paintDone)
            return;
        redrawNeeded = false;
        loadingShown = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception exception) {
            }
        } while (!paintDone);
        loadingShown = false;
        System.gc();
    }

    /**
     * The game thread. Start-up reads the index tables, the options and the first resources. Each
     * pass then ticks the clock, refreshes the backlight every 3000 ms, processes keys, advances
     * the active mode and repaints. The loop ends after stopGame clears gameThread.
     */
    public final void run() {
        initialized = false;
        paintDone = true;
        pendingAction = 0;
        startFling(0, 0);
        scrollPos = 0;
        flingTimer = 0;
        flingStartTime = 0;
        textBuffer = null;
        try {
            // The index resource holds exactly 17 header bytes, 214 shorts and 658 ints in that
            // order. Every fixed offset used elsewhere depends on these sizes.
            openResource("i", 0L);
            dataHeader = new byte[17];
            readFully(0, 17, dataHeader);
            dataShorts = new short[214];
            for (int i = 0; i < 214; i++)
                dataShorts[i] = resourceStream.readShort();
            dataInts = new int[658];
            for (int i = 0; i < 658; i++)
                dataInts[i] = resourceStream.readInt();
            closeResource();
        } catch (IOException ioexception) {
        }
        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            smoothClock = 0;
            currentTime = 0;
            previousTime = 0;
            resetTimer();
            // A missing record or one that is not 4 bytes long falls back to defaults with sound
            // and backlight on.
            if ((optionBytes = readRecord("ropt")) == null || optionBytes.length != 4) {
                optionBytes = new byte[4];
                for (int i = 0; i < 4; i++)
                    optionBytes[i] = 0;
                optionBytes[0] = 1;
                optionBytes[1] = 1;
            }
            // Whatever was saved, option byte 0 starts at 0 here. Item 6's action is what sets it
            // to 1.
            optionBytes[0] = 0;
            loadSounds(0);
            inMainMenu = true;
            pendingMenuScreen = -1;
            menuArmed = false;
            screenStackReady = false;
            headerTextId = -1;
            pendingGameScreen = -1;
            cursorY = -1;
            inPopup = false;
            resetStats();
            // String ids of the five statistic lines, filled in order by buildStatsText.
            statStrings = new int[5];
            statStrings[0] = 50;
            statStrings[1] = 51;
            statStrings[2] = 52;
            statStrings[3] = 53;
            statStrings[4] = 54;
            statValues = new int[5];
            statValues[0] = 0;
            statValues[1] = 0;
            statValues[2] = 0;
            statValues[3] = 0;
            statValues[4] = 0;
            backgroundTiles = new int[16];
            pendingSlot = -1;
            // Tip chains: slot 0 leads to 1 and slot 2 leads to 3. The texts are strings 85 to 88.
            slotUsed = new boolean[4];
            for (int i = 0; i < 4; i++)
                slotUsed[i] = false;
            slotNext = new int[4];
            slotTexts = new int[4];
            slotTexts[0] = 85;
            slotTexts[1] = 86;
            slotTexts[2] = 87;
            slotTexts[3] = 88;
            slotNext[0] = 1;
            slotNext[1] = -1;
            slotNext[2] = 3;
            slotNext[3] = -1;
            resetActorState(panelActor = new Cash());
            levelsLoaded = false;
            levelsA = new FrameSet[70];
            levelsB = new FrameSet[70];
            levelsC = new FrameSet[70];
            for (short i = 0; i < 70; i++) {
                levelsA[i] = new FrameSet();
                levelsB[i] = new FrameSet();
                levelsC[i] = new FrameSet();
            }
            resetBest();
            hasSavedGame = false;
            boardOpen = false;
            savedWorld = 0;
            savedChallengeWorld = 0;
            savedLevel = 1;
            savedChallengeLevel = 1;
            gameMode = 0;
            runnerWins = 0;
            blockerWins = 0;
            // Eighteen rows of four cells hold levels 1 to 70.
            rowCount = 18;
            scrollBaseRow = 0;
            scrollBaseY = 0;
            columnIndex = 0;
            rowIndex = 0;
            resetActorState(selectorActor = new Cash());
            reshowMessage = false;
            levelPreset = false;
            loadStrings(0);
            initialized = true;
            // menuReady is set only after group 0 is decoded. Until then paint draws the plain
            // progress bar instead of the frames.
            loadFrameGroup(0);
            menuReady = true;
        }
        inGame = false;
        playing = false;
        loadingShown = false;
        redrawNeeded = false;
        loading = false;
        refreshScreen();
        clearKeys();
        while (gameThread != null) {
            updateTimer();
            if (currentTime - lastLightTime >= 3000L) {
                updateLights();
                lastLightTime = currentTime;
            }
            processKeys();
            if (leaveRequested) {
                leaveRequested = false;
                if (playing)
                    leaveGame();
            }
            // A held up or down action adds frameDelta*48 to the scroll velocity while no eased
            // scroll runs. A 40 ms tick adds 1920 units, about two pixels per 10 ms step.
            if (pendingAction != 0 && (pendingAction & 1) != 0) {
                if (isKeyHeld(131086) && !isScrolling() && (currentLine > 0 || scrollPos > 0))
                    addFlingOffset(-frameDelta * 48);
                if (isKeyHeld(131088) && !isScrolling() && currentLine < lineLimit - 1)
                    addFlingOffset(frameDelta * 48);
            }
            if (playing) {
                boolean stillPlaying;
                if (!restartRequested) {
                    for (short i = 0; i < actorCount; i++)
                        updateActorMove(actors[i]);
                    updateActorMove(panelActor);
                    // The message text follows panelActor as it slides into place.
                    moveAnchor(panelActor.tileX, panelActor.tileY);
                    // After the menus have used the shared text buffers, the last board message is
                    // laid out again in the states that show one.
                    if (reshowMessage) {
                        if ((boardState == 1 || boardState == 0 || boardState == 2 || boardState == 7
                                || boardState == 11 || boardState == 12 || boardState == 14
                                || boardState == 13) && lastMessage != null)
                            showMessage(lastMessage, false);
                        reshowMessage = false;
                    }
                    switch (boardState) {
                    case 6:
                        // The dropped block settles after cellTimer runs out. Then state 7
                        // continues play, or, if findBestMove found no move for the runner, state
                        // 11 ends the round.
                        if ((cellTimer -= frameDelta) <= 0) {
                            cellTimer = 0;
                            if (chosenCell >= 0) {
                                setBoardState(7);
                                break;
                            }
                            setBoardState(11);
                        }
                        break;
                    case 9:
                        if (phase == 1) {
                            // The valid neighbours blink every 200 ms. After nine toggles, phase 2
                            // leaves them lit.
                            if ((phaseTimer -= frameDelta) <= 0) {
                                blinkState = !blinkState;
                                phaseCounter++;
                                phaseTimer = 200;
                                setBlink(blinkState);
                            }
                            if (phaseCounter >= 9)
                                setPhase(2);
                        }
                        break;
                    case 10:
                        // The timer runs only after the runner's move animation has finished. A
                        // goal ends the round as state 12, and otherwise play returns to state 2.
                        if (isActorIdle(actors[0]) && (cellTimer -= frameDelta) <= 0) {
                            cellTimer = 0;
                            if (isGoalCell(gridCells[chosenCell])) {
                                setBoardState(12);
                                break;
                            }
                            setBoardState(2);
                        }
                        break;
                    default:
                        break;
                    }
                    redrawNeeded = true;
                    stillPlaying = true;
                } else {
                    stillPlaying = false;
                }
                if (!stillPlaying) {
                    // Teardown after a restart request. It frees board arrays, marks a game as
                    // played in option byte 3, saves options and progress with boardOpen false,
                    // and unloads the board strings, frames and sounds before returning to the
                    // menus.
                    for (short i = 0; i < actors.length; i++)
                        actors[i] = null;
                    actors = null;
                    for (short i = 0; i < gridCells.length; i++)
                        gridCells[i] = null;
                    gridCells = null;
                    cellQueue = null;
                    cellQueueCopy = null;
                    optionBytes[3] = 1;
                    saveOptions();
                    boardOpen = false;
                    saveProgress();
                    validMoves = null;
                    clearStrings(3);
                    unloadFrameGroup(2);
                    unloadFrameGroup(3);
                    // This drops the in-game Sound objects. With soundGroupLoaded[1] false,
                    // loadSounds rebuilds them for the next game.
                    if (soundsReady) {
                        stopSoundGroup(1);
                        if (soundGroupLoaded[1]) {
                            short first = dataShorts[54];
                            short count = dataShorts[52];
                            for (int i = first; i < first + count; i++) {
                                if (dataHeader[i + 4] == 2) {
                                    short slot = dataShorts[i + 55];
                                    sounds[slot] = null;
                                }
                            }
                            soundGroupLoaded[1] = false;
                        }
                    }
                    resetMenuFlags();
                    resetTimer();
                    inGame = false;
                    playing = false;
                    redrawNeeded = false;
                    refreshScreen();
                    clearKeys();
                }
            } else {
                boolean stay;
                if (inMainMenu) {
                    if (!menuArmed && !inPopup) {
                        loadProgress();
                        // With no game to continue and a game already played once, the splash
                        // dialog runs. Otherwise the title is skipped straight away.
                        if (!canContinue() && optionBytes[3] != 0)
                            startDialog(0);
                        else
                            instance.keyPressed(dataShorts[18] - 20);
                        menuArmed = true;
                    }
                    redrawNeeded = true;
                    stay = true;
                } else if (!transitionPending) {
                    // The scroll window follows the selection one row at a time.
                    while (scrollTop > selectedIndex)
                        scrollTop--;
                    while (scrollTop + visibleRows <= selectedIndex)
                        scrollTop++;
                    updateScroll();
                    reshowMessage = true;
                    int screen = 0;
                    if (screenStackReady)
                        screen = screenIds[screenDepth];
                    if (screen == 6) {
                        updateActorMove(selectorActor);
                        if (!scrollDirty || !isActorIdle(selectorActor))
                            scrollBaseY = selectorActor.tileY;
                        if (isActorIdle(selectorActor))
                            scrollDirty = true;
                    }
                    redrawNeeded = true;
                    stay = true;
                } else {
                    stay = false;
                }
                // A pending transition switches to play. The first time, board strings, frames and
                // sounds are loaded, the 60 cells and the actors are built, and the saved level
                // starts.
                if (!stay) {
                    redrawNeeded = false;
                    playing = true;
                    if (!inGame) {
                        clearStrings(2);
                        popupText = null;
                        resetTimer();
                        inGame = true;
                        loadStrings(3);
                        loadFrameGroup(2);
                        loadFrameGroup(3);
                        loadSounds(1);
                        restartRequested = false;
                        gridOriginX = 0;
                        gridOriginY = 0;
                        actorCount = 0;
                        actors = new Cash[5];
                        gridSize = 60;
                        gridCells = new Player[60];
                        for (short i = 0; i < gridCells.length; i++)
                            gridCells[i] = new Player();
                        cellQueue = new int[50];
                        cellQueueCopy = new int[50];
                        setupBoard();
                        startLevel();
                        levelChosen = false;
                    } else if (savedText != null) {
                        layoutText(savedX, savedFont, savedText, savedWidth, savedHeight, false, savedCentered);
                        pendingAction = savedAction;
                    }
                    clearKeys();
                }
            }
            updateFling();
            // After asking for a repaint, the thread yields until paint has finished and no key
            // event arrived during the last spin.
            if (redrawNeeded) {
                instance.requestRepaint();
                do {
                    keyPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception exception) {
                    }
                } while (!paintDone || keyPending);
                redrawNeeded = false;
                continue;
            }
            try {
                Thread.yield();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Clearing gameThread ends run()'s loop after its current pass. Sounds stop and options are
     * saved at once.
     */
    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    /**
     * Returns to the pause menu. With playing false but inGame still set, refreshScreen pushes the
     * in-game screen.
     */
    private static void leaveGame() {
        stopAllSounds();
        playing = false;
        refreshScreen();
    }

    /**
     * Rebuilds the screen stack from scratch for the current mode. The title loads its frames and
     * strings and may open the popup for item 6. In game, the pause screen or a pending one is
     * pushed. Otherwise the menu stack is built, with a one-time setup on its first build.
     */
    private static void refreshScreen() {
        if (inMainMenu) {
            loadFrameGroup(1);
            loadStrings(1);
            optionBytes[0] = 0;
            tryOpenPopup(6);
            return;
        }
        transitionPending = false;
        screenDepth = -1;
        if (inGame) {
            if (pendingGameScreen != -1) {
                pushScreen(pendingGameScreen);
                pendingGameScreen = -1;
            } else {
                pushScreen(2);
            }
            stopAllSounds();
            return;
        }
        loadStrings(2);
        if (!screenStackReady) {
            try {
                String url;
                // With no X-Mrg-GMG-URL application property, item 14's state becomes 2, which
                // hides it.
                if ((url = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || url.equals(""))
                    dataShorts[184] = 2;
            } catch (Exception exception) {
                dataShorts[184] = 2;
            }
            // Item 14 goes into the root menu before the item that follows item 16, and later
            // entries shift up one slot over the last one. For [a, 16, b, c, x], b is at 2, so the
            // list becomes [a, 16, 14, b, c].
            int first = indexOfItem(0, 16);
            short menu = dataShorts[117];
            int insertAt = indexOfItem(0, dataShorts[67 + (menu + 4 + first)]);
            for (int i = dataShorts[67 + (menu + 2)] - 1; i > insertAt; i--)
                dataShorts[67 + (menu + i + 3)] = dataShorts[67 + (menu + i + 2)];
            dataShorts[67 + (menu + insertAt + 3)] = 14;
            if (!screenStackReady) {
                levelChosen = false;
                chosenWorld = 0;
                confirmMode = 0;
                // The first build picks a start. A game left open resumes. If no game has ever
                // been played, world 0 level 1 starts directly. Otherwise the menu shows.
                if (canContinue()) {
                    resumeGame();
                    transitionPending = true;
                } else if (optionBytes[3] == 0) {
                    startNormalGame(0, 1);
                    transitionPending = true;
                } else {
                    resetMenuFlags();
                }
                screenStackReady = true;
            }
        }
        pushScreen(0);
        if (pendingMenuScreen != -1) {
            pushScreen(pendingMenuScreen);
            pendingMenuScreen = -1;
        }
    }

    /**
     * Returns true when the caller may carry out the item's action now: either a popup is already
     * open, which is how a confirmed action runs, or the item's param is not 1. Otherwise it opens
     * a centred confirmation panel reading strings[4] with the item's label as %1, and returns
     * false.
     */
    private static boolean tryOpenPopup(int item) {
        short kind = dataShorts[126 + ((item << 2) + 1)];
        if (!inPopup && kind == 1) {
            inPopup = true;
            popupAction = item;
            popupResumeAction = pendingAction;
            popupText = replacePlaceholder(strings[4], strings[dataShorts[126 + ((item << 2) + 3)]], 1);
            drawPanel(1024, "\u0016" + popupText, 16, getHeaderHeight(), 96, 108 - getHeaderHeight(), 8, 11, 15, false);
            // setAction(-1) lets the up and down actions scroll the popup text.
            setAction(-1, false);
            popupCursor = 0;
            return false;
        }
        return true;
    }

    /**
     * Carries out menu item item. Its four-short record at dataShorts[126 + item*4] holds a type,
     * a param, a state and a label. Type 1 pushes screen param, type 4 toggles option byte param,
     * and types 2 and 3 run actions by item number, after a confirmation popup when the item asks
     * for one. Every branch needs mode 1.
     */
    private static void activateItem(int item, int mode) {
        short type = dataShorts[126 + (item << 2)];
        short param = dataShorts[126 + ((item << 2) + 1)];
        if (type == 1 && mode == 1)
            pushScreen(param);
        if (type == 4 && mode == 1) {
            // The option byte flips between 0 and 1 and is saved at once.
            optionBytes[param] = (byte) (1 - optionBytes[param]);
            saveOptions();
            if (param == 0) {
                // Turning sound on plays sound 3 as feedback. Turning it off stops sounds, and
                // playSound then returns early.
                stopAllSounds();
                playSound(3, 1);
            }
            if (param == 1)
                updateLights();
        }
        if (type == 2 && mode == 1 && tryOpenPopup(item)) {
            if (item == 9)
                transitionPending = true;
            if (item == 4)
                midlet.destroyApp(false);
            if (item == 11)
                popScreen();
            if (item == 12) {
                // The confirmed action runs while inPopup is still set, which is what lets
                // tryOpenPopup pass it through. The popup closes afterwards.
                activateItem(popupAction, 1);
                inPopup = false;
                setAction(popupResumeAction, false);
            }
            if (item == 13) {
                inPopup = false;
                setAction(popupResumeAction, false);
            }
            if (item == 8) {
                // Item 8 as an action deletes every record store of the suite and then exits.
                String[] names = RecordStore.listRecordStores();
                for (int i = 0; i < names.length; i++) {
                    try {
                        RecordStore.deleteRecordStore(names[i]);
                    } catch (Exception exception) {
                    }
                }
                midlet.destroyApp(false);
            }
            if (item == 6)
                optionBytes[0] = 1;
        }
        if (type == 3 && mode == 1 && tryOpenPopup(item)) {
            switch (item) {
            case 0:
                resumeGame();
                transitionPending = true;
                break;
            case 1:
                confirmMode = 0;
                pushScreen(8);
                break;
            case 8:
                // Item 8 as a game action resets the best levels, stats and tips, saves that, and
                // hides the resume item by setting item 0's state to 2.
                hasSavedGame = false;
                resetBest();
                resetStats();
                pendingSlot = -1;
                for (int i = 0; i < 4; i++)
                    slotUsed[i] = false;
                saveProgress();
                dataShorts[128] = 2;
                break;
            case 16:
                confirmMode = 1;
                pushScreen(8);
                break;
            case 18:
                chosenWorld = 0;
                pushScreen(6);
                break;
            case 19:
                chosenWorld = 1;
                pushScreen(6);
                break;
            case 20:
                chosenWorld = 2;
                pushScreen(6);
                break;
            default:
                break;
            }
            if (item == 10) {
                transitionPending = true;
                restartRequested = true;
            }
        }
    }

    /**
     * Sets up the screen on top of the stack from its definition at dataShorts[67 + dataShorts[117
     * + screen]]. The definition holds a type, a header string, a count, and then items or a text
     * source.
     */
    private static void openScreen() {
        int screen = screenIds[screenDepth];
        short def = dataShorts[screen + 117];
        screenType = dataShorts[def + 67];
        headerTextId = dataShorts[67 + (def + 1)];
        itemCount = 0;
        scrollTop = 0;
        switch (screen) {
        case 0:
            resetMenuFlags();
            // dataShorts[160] is item 8's state: selectable on screen 0, hidden on screen 2. Both
            // are set before the list below is built.
            dataShorts[160] = 0;
            break;
        case 2:
            dataShorts[160] = 2;
            break;
        default:
            break;
        }
        setAction(0, false);
        int rowHeight = getFontHeight(1024);
        if (screenType == 5)
            rowHeight = getFontHeight(1024);
        // visibleRows is the list height divided by the row height. With a 39-pixel header and
        // 12-pixel rows, (108-39)/12 gives 5 rows.
        visibleRows = (108 - getHeaderHeight()) / rowHeight;
        while (scrollTop > selectedIndex)
            scrollTop--;
        while (scrollTop + visibleRows <= selectedIndex)
            scrollTop++;
        visibleRows = (108 - getHeaderHeight()) / getFontHeight(1024);
        if (screenType == 0 || screenType == 5) {
            int firstEnabled = -1;
            for (int i = 3; i < dataShorts[67 + (def + 2)] + 3; i++) {
                short item;
                // Items with state 2 are hidden and left out of the list. The first item with
                // state 0 is remembered as a fallback.
                if ((item = dataShorts[67 + (def + i)]) != -1 && dataShorts[126 + ((item << 2) + 2)] != 2) {
                    screenItems[itemCount] = item;
                    if (firstEnabled == -1 && dataShorts[126 + ((item << 2) + 2)] == 0)
                        firstEnabled = itemCount;
                    itemCount++;
                }
            }
            // If the restored selection has become unselectable, the first selectable item is
            // chosen instead.
            if (dataShorts[126 + ((screenItems[selectedIndex] << 2) + 2)] != 0 && firstEnabled > -1)
                selectedIndex = firstEnabled;
        } else if (screenType == 1) {
            // Text screens take a string by id, with screen 3 adding strings[41], or build the
            // statistics page. The text is laid out into the panel.
            String s = "";
            short source = dataShorts[67 + (def + 2)];
            short id = dataShorts[67 + (def + 3)];
            switch (source) {
            case 1:
                s = strings[id];
                if (screen == 3)
                    s = s + "\n\n" + strings[41];
                break;
            case 3:
                if (id < 256) {
                    StringBuffer buffer = new StringBuffer();
                    if (id == 0)
                        buffer.append(buildStatsText());
                    s = buffer.toString();
                }
                break;
            default:
                break;
            }
            drawPanel(1024, s, 16, getHeaderHeight(), 96, 108 - getHeaderHeight(), 0, 0, 15, false);
            setAction(-1, false);
            itemCount++;
        } else if (screenType == 2 && screen == 6) {
            clearKeys();
            clearRowTimers();
            clampRowScroll();
        }
        updateScroll();
    }

    /**
     * Saves the current selection, pushes the screen with its selection at 0, and sets it up.
     */
    private static void pushScreen(int screen) {
        if (screenDepth >= 0)
            screenSelections[screenDepth] = selectedIndex;
        screenDepth++;
        screenIds[screenDepth] = screen;
        selectedIndex = 0;
        openScreen();
    }

    /**
     * Restores the selection saved for the screen below and sets it up again.
     */
    private static void popScreen() {
        screenDepth--;
        selectedIndex = screenSelections[screenDepth];
        openScreen();
    }

    /**
     * Searches the root screen definition at dataShorts[117] and returns the item's position, or
     * -1.
     */
    private static int indexOfItem(int menu, int item) {
        short def = dataShorts[117];
        for (int i = 0; i < dataShorts[67 + (def + 2)]; i++) {
            if (dataShorts[67 + (def + 3 + i)] == item)
                return i;
        }
        return -1;
    }

    /**
     * cursorY is the highlighted row's pixel y on list screens, and -1 otherwise or while a popup
     * is open.
     */
    private static void updateScroll() {
        if (screenType != 0 && screenType != 5) {
            cursorY = -1;
        } else {
            int rowHeight = getFontHeight(1024);
            if (screenType == 5)
                rowHeight = getFontHeight(1024);
            cursorY = getHeaderHeight() + (selectedIndex - scrollTop) * rowHeight;
        }
        if (inPopup)
            cursorY = -1;
    }

    /**
     * The up arrow sits 13 pixels above the text area, or at y 30 on the base screen. The down
     * arrow sits at bottomY.
     */
    private static void drawScrollArrows(boolean up, boolean down) {
        if (loading)
            return;
        if (!inPopup && (screenType == 0 || screenType == 5))
            bottomY = 119;
        int top = textAreaY - 13;
        int bottom = bottomY;
        int screen = 0;
        if (screenStackReady)
            screen = screenIds[screenDepth];
        if (screen == 0)
            top = 30;
        if (up)
            drawSprite(2, 64, top, 17, 0);
        if (down)
            drawSprite(3, 64, bottom, 33, 0);
    }

    /**
     * Labels are string ids, and -1 means none. A label with an icon is drawn as that icon.
     * Otherwise its text is drawn at the left or right bottom corner.
     */
    private static void drawSoftKeys(int left, int right) {
        if (loading)
            return;
        if (drawSoftKey(true, left))
            left = -1;
        if (drawSoftKey(false, right))
            right = -1;
        canvasGraphics.setColor(16777215);
        if (left != -1)
            drawText(1024, strings[left], 2, 127, 36);
        if (right != -1)
            drawText(1024, strings[right], 126, 127, 40);
    }

    /**
     * Draws every state except the board and loading screens: the popup, the title sequence, text
     * page 4, and the list, text and level-grid screens.
     */
    private static void paintGame() {
        setClip(0, 0, 128, 128);
        if (inPopup) {
            drawBackgroundPanel();
            int top = textY;
            canvasGraphics.setColor(16449387);
            paintText(1024, textX, top, scrollPos >> 10);
            boolean up = false;
            if (currentLine > 0 || scrollPos > 0)
                up = true;
            boolean down = false;
            if (currentLine < lineLimit - 1)
                down = true;
            drawScrollArrows(up, down);
            drawSoftKeys(2, 3);
            return;
        }
        if (inMainMenu) {
            if (canContinue()) {
                canvasGraphics.setColor(15467);
                canvasGraphics.fillRect(0, 0, 128, 128);
            } else {
                // The title dialog counts down in paint. After 3000 ms the splash changes to step
                // 1. After another 3000 ms a synthetic press of dataShorts[18] is queued.
                if ((dialogTimer -= frameDelta) <= 0) {
                    switch (dialogType) {
                    case 0:
                        startDialog(1);
                        break;
                    case 1:
                        instance.keyPressed(dataShorts[18] - 20);
                        break;
                    default:
                        break;
                    }
                }
                switch (dialogType) {
                case 0:
                    canvasGraphics.setColor(4964844);
                    canvasGraphics.fillRect(0, 0, 128, 128);
                    drawSprite(20, 64, 64, 3, 0);
                    break;
                case 1:
                    clearBackground();
                    drawSprite(19, 64, 79, 3, 0);
                    drawSprite(18, 64, 2, 17, 0);
                    break;
                default:
                    break;
                }
            }
            drawSoftKeys(39, -1);
            return;
        }
        int screen = 0;
        if (screenStackReady)
            screen = screenIds[screenDepth];
        if (screen == 4) {
            drawBackgroundPanel();
            canvasGraphics.setColor(16449387);
            paintText(textFont, textX, textY, scrollPos >> 10);
            drawSoftKeys(-1, 6);
            boolean up = false;
            if (currentLine > 0 || scrollPos > 0)
                up = true;
            boolean down = false;
            if (currentLine < lineLimit - 1)
                down = true;
            drawScrollArrows(up, down);
            return;
        }
        drawBackgroundPanel();
        int y = getHeaderHeight();
        int leftKey = -1;
        boolean up = false;
        boolean down = false;
        int rightKey;
        // Right soft key label: back (6) on sub-screens, 9 on the in-game base screen, 8 on the
        // out-of-game base screen.
        if (screenDepth > 0)
            rightKey = 6;
        else if (inGame)
            rightKey = 9;
        else
            rightKey = 8;
        switch (screenType) {
        case 0:
            for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; row++) {
                int offset = screenItems[row] << 2;
                short type = dataShorts[offset + 126];
                short param = dataShorts[126 + (offset + 1)];
                short state = dataShorts[126 + (offset + 2)];
                short label = dataShorts[126 + (offset + 3)];
                String text = strings[label];
                int color = 16449387;
                if (type == 4) {
                    // Option items show their label, " : ", and strings[10] when the byte is 1 or
                    // strings[11] otherwise.
                    String prefix = text + " : ";
                    if (optionBytes[param] == 1)
                        text = prefix + strings[10];
                    else
                        text = prefix + strings[11];
                }
                // Disabled rows are greyed. The selected row picks the left soft-key label by item
                // type.
                if (state == 1) {
                    color = 5592405;
                } else if (row == selectedIndex) {
                    color = 16449387;
                    if (type == 4) {
                        leftKey = 7;
                    } else if (type == 5) {
                        int on = 0;
                        if (optionBytes[param] != 0)
                            on = 1;
                        leftKey = on + 10;
                    } else {
                        leftKey = 5;
                    }
                }
                canvasGraphics.setColor(color);
                drawText(1024, text, 64, y, 17);
                y += getFontHeight(1024);
            }
            if (scrollTop > 0)
                up = true;
            if (scrollTop < itemCount - visibleRows)
                down = true;
            drawScrollArrows(up, down);
            drawSoftKeys(leftKey, rightKey);
            return;
        case 1: {
            canvasGraphics.setColor(16449387);
            paintText(1024, 16, textAreaY, scrollPos >> 10);
            // The scroll bar is redrawn only when the scroll changed. The thumb position is
            // track*pos/total and its length is track*view/total, with round caps made from two
            // 5-pixel circles.
            if (textDirty) {
                int pos = scrollPos;
                int view = 108 - getHeaderHeight() << 10;
                int total = (lineStarts[lineLimit - 1] << 10) + (108 - getHeaderHeight() << 10);
                canvasGraphics.setColor(16569856);
                int track = 108 - getHeaderHeight() - 5;
                int thumbY = track * pos / total;
                int thumbHeight = track * view / total;
                int exact = 0;
                if (track * view % total == 0)
                    exact = 1;
                int length = thumbHeight + (1 - exact);
                canvasGraphics.fillArc(122, getHeaderHeight() + thumbY, 5, 5, 0, 360);
                canvasGraphics.fillArc(122, getHeaderHeight() + thumbY + length, 5, 5, 0, 360);
                canvasGraphics.fillRect(122, getHeaderHeight() + thumbY + 2, 5, length);
                textDirty = false;
            }
            boolean scrollUpShown = false;
            if (currentLine > 0 || scrollPos > 0)
                scrollUpShown = true;
            boolean scrollDownShown = false;
            if (currentLine < lineLimit - 1)
                scrollDownShown = true;
            drawScrollArrows(scrollUpShown, scrollDownShown);
            drawSoftKeys(-1, rightKey);
            return;
        }
        case 2:
            if (screenIds[screenDepth] == 6) {
                int cellHeightPx = (108 - getHeaderHeight()) / 4;
                int cx = 16 + columnIndex * 24 + 12;
                int cy;
                if ((cy = getHeaderHeight() + rowIndex * cellHeightPx + (cellHeightPx >> 1) - scrollBaseY) >= getHeaderHeight()
                        && cy <= getHeaderHeight() + (108 - getHeaderHeight()))
                    drawSprite(10, cx, cy, 3, 0);
                drawGrid();
                // The grid selection stays steady until blinkTimer runs out, then flashes every
                // 200 ms until a key resets it.
                if (!flashing) {
                    if ((blinkTimer -= frameDelta) <= 0) {
                        flashing = true;
                        flashOn = true;
                        blinkPeriodTimer = 200;
                    }
                } else if ((blinkPeriodTimer -= frameDelta) <= 0) {
                    flashOn = !flashOn;
                    blinkPeriodTimer += 200;
                }
                int fx = 16 + columnIndex * 24 + 12;
                int fy = getHeaderHeight() + rowIndex * ((108 - getHeaderHeight()) / 4) + ((108 - getHeaderHeight()) / 4 >> 1) - scrollBaseY;
                if (flashing && flashOn && fy >= getHeaderHeight() && fy <= getHeaderHeight() + (108 - getHeaderHeight()))
                    drawSprite(11, fx, fy, 3, 0);
                int selectKey = -1;
                // The select label appears only on unlocked levels.
                if (isUnlocked(getSelectionIndex(), chosenWorld))
                    selectKey = 5;
                drawSoftKeys(selectKey, 6);
            }
            break;
        case 5:
            for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; row++) {
                int offset = screenItems[row] << 2;
                short type = dataShorts[offset + 126];
                if (dataShorts[126 + (offset + 2)] != 1 && row == selectedIndex) {
                    if (type != 4 && type != 5)
                        leftKey = 5;
                    else
                        leftKey = 7;
                }
                int item = offset >> 2;
                int rowY = y;
                short label = dataShorts[126 + ((item << 2) + 3)];
                canvasGraphics.setColor(16449387);
                drawText(1024, strings[label], 64, rowY, 17);
                // Rows with state 1 get a marker on each side of their label.
                if (dataShorts[126 + ((item << 2) + 2)] == 1) {
                    int markX = 64 - (measureText(1024, strings[label]) >> 1) - 6;
                    int markY = rowY + (getFontHeight(1024) >> 1);
                    drawSprite(9, markX, markY, 10, 0);
                    drawSprite(9, 128 - markX, markY, 6, 0);
                }
                y += getFontHeight(1024);
            }
            if (scrollTop > 0)
                up = true;
            if (scrollTop < itemCount - visibleRows)
                down = true;
            drawScrollArrows(up, down);
            drawSoftKeys(leftKey, rightKey);
            return;
        default:
            break;
        }
    }

    /**
     * Maps a soft-key label to an icon frame. Icons exist only after menuReady. Returns whether an
     * icon was drawn.
     */
    private static boolean drawSoftKey(boolean left, int label) {
        int sprite = -1;
        if (menuReady) {
            switch (label) {
            case 2:
            case 5:
            case 7:
            case 36:
            case 39:
                sprite = 12;
                break;
            case 3:
                sprite = 14;
                break;
            case 6:
            case 8:
            case 9:
            case 37:
                sprite = 13;
                // In play on the board, frame 15 replaces frame 13.
                if (inGame && (playing || !inGame))
                    sprite = 15;
                break;
            case 10:
                sprite = 16;
                break;
            case 11:
                sprite = 17;
                break;
            default:
                break;
            }
        }
        if (sprite == -1)
            return false;
        int anchor = left ? 36 : 40;
        int x = 2;
        // 0xd masks the horizontal anchor bits, so a right-anchored key sits at x 126.
        if ((anchor & 0xd) == Graphics.RIGHT)
            x = 126;
        drawSprite(sprite, x, 126, anchor, 0);
        return true;
    }

    /**
     * True while an eased scroll has time left.
     */
    private static boolean isScrolling() {
        return flingStartTime + flingDuration > smoothClock;
    }

    /**
     * Starts an eased scroll from the current position over duration ms and drops any velocity.
     * Duration 0 only resets the base.
     */
    private static void startFling(int duration, int distance) {
        flingBasePos = scrollPos;
        flingStartTime = smoothClock;
        flingDistance = distance;
        flingDuration = duration;
        flingVelocity = 0;
    }

    /**
     * Velocity scrolling replaces an eased target, so updateFling switches to the velocity branch.
     */
    private static void addFlingOffset(int velocity) {
        flingVelocity += velocity;
        flingDistance = 0;
    }

    /**
     * Keeps the scroll between 0 and the start of line lineLimit-1.
     */
    private static void clampScroll() {
        if (scrollPos < 0) {
            scrollPos = 0;
            return;
        }
        if (lineLimit > 0 && scrollPos > lineStarts[lineLimit - 1] << 10)
            scrollPos = lineStarts[lineLimit - 1] << 10;
    }

    /**
     * Advances whichever scroll is running and then finds currentLine. For a 250 ms scroll, half
     * is 125. At 62 ms, offset is -63, remaining is 62, eased is 125 - 3844/125 = 95, negated to
     * -95, so progress is 30, 12% of the distance, with the middle reached at 125 ms.
     */
    private static void updateFling() {
        if (textBuffer == null)
            return;
        if (flingStartTime + flingDuration > smoothClock && flingDuration != 0) {
            // eased scroll towards the target over flingDuration
            int half = flingDuration >> 1;
            int offset = smoothClock - flingStartTime - half;
            int distance = offset < 0 ? -offset : offset;
            int remaining = half - distance;
            int eased = half - remaining * remaining / half;
            if (offset < 0)
                eased = -eased;
            int progress = eased + half;
            scrollPos = flingBasePos + progress * flingDistance / flingDuration;
            textDirty = true;
            return;
        }
        if (flingVelocity != 0) {
            flingTimer += frameDelta;
            // Every 10 ms of frame time, the velocity moves the scroll and shrinks to 920/1024 of
            // itself. It stops once below 10 units.
            while (flingTimer > 10) {
                flingBasePos = scrollPos += flingVelocity;
                if ((flingVelocity = flingVelocity * 920 >> 10) > -10 && flingVelocity < 10)
                    flingVelocity = 0;
                clampScroll();
                flingTimer -= 10;
            }
            textDirty = true;
        } else {
            scrollPos = flingBasePos + flingDistance;
        }
        clampScroll();
        // currentLine becomes the line whose span holds the top of the view.
        for (int i = 0; i < lineLimit; i++) {
            if (lineStarts[i] <= scrollPos >> 10 && lineStarts[i + 1] > scrollPos >> 10) {
                currentLine = i;
                return;
            }
        }
    }

    /**
     * With save set, the action is also kept for restoring after the pause menu.
     */
    private static void setAction(int action, boolean save) {
        if (save)
            savedAction = action;
        pendingAction = action;
    }

    /**
     * Breaks text into lines of width pixels and fills textCommands, glyphCommands and lineStarts.
     * Control codes switch font, colour and alignment and place images. Spaces collapse, words
     * wrap at the last break that fits, and a word too long for any line is split. At each
     * alignment change or line end, the finished segment is shifted for right or centre alignment,
     * and at each line end, items are centred vertically in the line. Outside play it yields to
     * the loading screen every 250 ms.
     */
    private static void layoutText(int x, int font, String text, int width, int height, boolean save, boolean centered) {
        currentLine = 0;
        lineCount = 0;
        scrollPos = 0;
        startFling(0, 0);
        int lastYield = (int) System.currentTimeMillis();
        textLaidOut = false;
        if (save) {
            savedX = x;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        textBuffer = text;
        textViewHeight = height;
        textCommandCount = 0;
        lineLimit = 0;
        maxLineWidth = 0;
        int cmdCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(font);
        int spaceWidth = measureText(font, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        lineStarts[0] = 0;
        int lineIndex = 1;
        int cursorX = 0;
        int rightEdge = width;
        int glyphCount = 0;
        int leftMargin = 0;
        int rightMargin = width;
        int imageBottom = -1;
        int vAlignGlyph = 0;
        int hAlignGlyph = 0;
        int wordWidth = 0;
        int vAlignCmd = 0;
        boolean alignChanged = false;
        int hAlignCmd = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            if ((!inGame || !playing && inGame) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                loading = true;
                waitForPaint();
                lastYield = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            boolean lineDone = false;
            switch (ch) {
            // A newline moves below any floating image that is still beside the text.
            case '\n':
                if (lineY < imageBottom - lineHeight)
                    lineY = imageBottom - lineHeight;
                imageBottom = -1;
                lineDone = true;
                break;
            case '\u0013':
            case '\u0019':
            case '\u001b':
            case '\u001c': {
                // control code followed by a decimal value and ':'
                int start = pos - 1;
                int value = 0;
                for (; text.charAt(pos) != ':'; pos++)
                    value = value * 10 + (text.charAt(pos) - 48);
                pos++;
                if (ch != '\u0019' && ch != '\u001c') {
                    if (ch == '\u001b') {
                        textCommands[cmdCount++] = (short) -(value + 1 + 16383);
                        break;
                    }
                    // A font code always switches measuring to font 1024. paintText decides at
                    // draw time which font the code means.
                    textCommands[cmdCount++] = (short) -(value + 1);
                    font = 1024;
                    spaceWidth = measureText(1024, " ");
                    fontHeight = getFontHeight(1024);
                    if (cursorX == segmentStart)
                        lineHeight = fontHeight;
                    break;
                }
                // Only image values 2 and 3 have a size: 15 by 15 and 13 by 13 pixels.
                int size = value == 2 ? 983055 : value == 3 ? 851981 : 0;
                int imageWidth = size >> 16 & 0xffff;
                int imageHeight = size & 0xffff;
                // An inline image sits at the cursor. If it overflows and could fit on a fresh
                // line, the code is read again at the start of the next line.
                if (ch == '\u0019') {
                    itemX = cursorX;
                    if ((cursorX += imageWidth) > rightEdge && width >= imageWidth) {
                        pos = start;
                        lineDone = true;
                        cursorX -= imageWidth;
                        break;
                    }
                    glyphCommands[glyphCount++] = (short) value;
                    glyphCommands[glyphCount++] = (short) itemX;
                    glyphCommands[glyphCount++] = (short) lineY;
                    glyphCommands[glyphCount++] = (short) imageHeight;
                    if (lineHeight < imageHeight)
                        lineHeight = imageHeight;
                    segmentEnd = cursorX;
                    if (pos == length)
                        lineDone = true;
                    break;
                }
                // A floating image at the start of a line takes a margin on the left or right, or
                // sits centred on its own lines, adding a lineStarts entry for each font height it
                // covers. Mid-line, the line is finished and the code read again.
                if (cursorX == 0) {
                    switch (align) {
                    case 0:
                        itemX = 0;
                        leftMargin = imageWidth;
                        cursorX = imageWidth;
                        break;
                    case 1: {
                        int left = width - imageWidth;
                        itemX = left;
                        rightMargin = left;
                        rightEdge = left;
                        break;
                    }
                    case 2:
                        itemX = (width - imageWidth) / 2;
                        lineHeight = imageHeight;
                        lineDone = true;
                        for (int step = fontHeight; step < imageHeight; step += fontHeight) {
                            lineStarts[lineIndex] = (short) (lineY + step);
                            lineIndex++;
                        }
                        break;
                    default:
                        break;
                    }
                    segmentStart = cursorX;
                    imageBottom = lineY + imageHeight + 2;
                    glyphCommands[glyphCount++] = (short) value;
                    glyphCommands[glyphCount++] = (short) itemX;
                    glyphCommands[glyphCount++] = (short) lineY;
                    glyphCommands[glyphCount++] = (short) imageHeight;
                    vAlignGlyph = glyphCount;
                    hAlignGlyph = glyphCount;
                    break;
                }
                lineDone = true;
                pos = start;
                break;
            }
            case '\u0014':
            case '\u0015':
            case '\u0016':
                alignChanged = true;
                nextAlign = ch - 20;
                if (centered && align == 1 && nextAlign == 0 && cursorX > segmentStart)
                    lineDone = true;
                if (align == 2 && nextAlign != 2 && cursorX > segmentStart)
                    lineDone = true;
                break;
            case ' ':
                // A space adds width only after text on the segment, and a run of spaces counts as
                // one.
                if (cursorX > segmentStart)
                    cursorX += spaceWidth;
                for (; pos < length && text.charAt(pos) == ' '; pos++)
                    ;
                break;
            default: {
                pos--;
                int wordStart = pos;
                int lastBreak = -1;
                int available = rightEdge - cursorX;
                boolean forceBreak = false;
                int lineSpace = rightMargin - leftMargin;
                for (; pos <= length; pos++) {
                    int c = pos == length ? -1 : (int) text.charAt(pos);
                    // A word ends at a space, newline, tab, control character or the end of the
                    // text.
                    if (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1) {
                        int measured;
                        if ((measured = measureText(font, text.substring(wordStart, pos))) > available) {
                            // The text up to the last break that fit is kept. A space-ended word
                            // that would fit a fresh line ends this one.
                            if (lastBreak >= 0) {
                                pos = lastBreak;
                                if (c == 32 && measured - wordWidth < lineSpace)
                                    forceBreak = true;
                                break;
                            }
                            // A word that fits a fresh line but not the rest of this one moves
                            // down whole.
                            if (available < lineSpace && measured < lineSpace) {
                                pos = wordStart;
                                lineDone = true;
                                break;
                            }
                            // word longer than a line: split it
                            pos = wordStart + 1;
                            int partWidth;
                            wordWidth = partWidth = measureText(font, text.substring(wordStart, pos));
                            for (; partWidth < available; partWidth = measureText(font, text.substring(wordStart, pos))) {
                                pos++;
                                wordWidth = partWidth;
                            }
                            if (wordStart == --pos) {
                                if (partWidth < lineSpace) {
                                    lineDone = true;
                                    break;
                                }
                                pos++;
                                wordWidth = measureText(font, text.substring(wordStart, pos));
                            }
                            break;
                        }
                        lastBreak = pos;
                        wordWidth = measured;
                        // Other break characters end the scan, with trailing spaces trimmed from
                        // the measured width.
                        if (c != 32) {
                            for (; text.charAt(pos - 1) == ' '; pos--)
                                ;
                            int trimmed = 0;
                            if (pos > wordStart)
                                trimmed = measureText(font, text.substring(wordStart, pos));
                            wordWidth = trimmed;
                            break;
                        }
                    }
                }
                if (!lineDone) {
                    // Emits one run of six shorts. Its font height is used later for vertical
                    // centring.
                    itemX = cursorX;
                    segmentEnd = cursorX += wordWidth;
                    textCommands[cmdCount++] = (short) wordStart;
                    textCommands[cmdCount++] = (short) (pos - wordStart);
                    textCommands[cmdCount++] = (short) itemX;
                    textCommands[cmdCount++] = (short) lineY;
                    textCommands[cmdCount++] = (short) wordWidth;
                    textCommands[cmdCount++] = (short) fontHeight;
                    if (forceBreak)
                        lineDone = true;
                    if (lineHeight < fontHeight)
                        lineHeight = fontHeight;
                }
                break;
            }
            }
            if (pos == length)
                lineDone = true;
            if (alignChanged || lineDone) {
                if (maxLineWidth < cursorX)
                    maxLineWidth = cursorX;
                if (align != 0) {
                    // Example: with the right edge at 80 and the segment ending at 50, right
                    // alignment shifts the segment by 30 and centring shifts it by (30+1)/2 = 15.
                    int shift = rightEdge - segmentEnd;
                    if (align == 2)
                        shift = (shift + 1) / 2;
                    while (hAlignCmd < cmdCount) {
                        if (textCommands[hAlignCmd] >= 0) {
                            textCommands[hAlignCmd + 2] += shift;
                            hAlignCmd += 6;
                            continue;
                        }
                        hAlignCmd++;
                    }
                    for (; hAlignGlyph < glyphCount; hAlignGlyph += 4)
                        glyphCommands[hAlignGlyph + 1] += shift;
                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        cursorX = segmentStart;
                        rightEdge = segmentStart + shift;
                    } else if (nextAlign == 1) {
                        cursorX = segmentEnd;
                    } else {
                        cursorX = segmentStart;
                        rightEdge -= segmentEnd;
                    }
                } else {
                    hAlignCmd = cmdCount;
                    hAlignGlyph = glyphCount;
                }
                segmentStart = cursorX;
                alignChanged = false;
                align = nextAlign;
            }
            if (lineDone) {
                while (vAlignCmd < cmdCount) {
                    if (textCommands[vAlignCmd] >= 0) {
                        // Each item is centred in the line height. A 12-pixel word on a 15-pixel
                        // line moves down 1 pixel, since 3/2 rounds down.
                        textCommands[vAlignCmd + 3] += (lineHeight - textCommands[vAlignCmd + 5]) / 2;
                        vAlignCmd += 6;
                        continue;
                    }
                    vAlignCmd++;
                }
                for (; vAlignGlyph < glyphCount; vAlignGlyph += 4)
                    glyphCommands[vAlignGlyph + 2] += (lineHeight - glyphCommands[vAlignGlyph + 3]) / 2;
                lineY += lineHeight;
                lineHeight = fontHeight;
                // Side margins from a floating image apply until the line passes the image's
                // bottom.
                if (lineY > imageBottom) {
                    cursorX = 0;
                    rightEdge = width;
                    leftMargin = 0;
                    rightMargin = width;
                } else {
                    cursorX = leftMargin;
                    rightEdge = rightMargin;
                }
                segmentStart = cursorX;
                segmentEnd = cursorX;
                lineStarts[lineIndex] = (short) lineY;
                lineIndex++;
            }
        }
        // Lines are added until the text clears the bottom of the last floating image.
        while (lineY <= imageBottom) {
            lineY += fontHeight;
            lineStarts[lineIndex] = (short) lineY;
            lineIndex++;
        }
        textHeight = lineY;
        textCommandCount = cmdCount;
        glyphCommandCount = glyphCount;
        lineCount = lineIndex;
        while (lineIndex > 1) {
            lineIndex--;
            if (lineStarts[lineCount - 1] - lineStarts[lineIndex - 1] > height) {
                lineIndex++;
                break;
            }
        }
        lineLimit = lineIndex;
        textLaidOut = true;
        loading = false;
    }

    /**
     * Draws the laid-out text at (x, y), scrolled up by scroll pixels and clipped to the text
     * area. Runs above the view are skipped, and drawing stops at the first run below it. Font
     * codes 0 and other values pick the base font or font 1024, and colour code 0 restores the
     * caller's colour.
     */
    private static void paintText(int font, int x, int y, int scroll) {
        if (!textLaidOut)
            return;
        int color = canvasGraphics.getColor();
        int baseFont = font;
        int index = 0;
        int oldX = clipX;
        int oldY = clipY;
        int oldWidth = clipWidth;
        int oldHeight = clipHeight;
        int right = oldX + oldWidth;
        int bottom = oldY + oldHeight;
        int top = y - 1;
        // The clip height is the text area minus its padding on both sides, plus 2 pixels.
        int limit = top + textAreaHeight - (textY - textAreaY << 1) + 2;
        int clipLeft = oldX < 0 ? 0 : oldX;
        int clipTop = top > oldY ? top : oldY;
        setClip(clipLeft, clipTop, (128 < right ? 128 : right) - clipLeft, (limit < bottom ? limit : bottom) - clipTop);
        while (index < textCommandCount) {
            if (textCommands[index] >= 0) {
                int dy;
                if ((dy = textCommands[index + 3] - scroll) > -textCommands[index + 5] && dy <= textViewHeight) {
                    int ty = dy + y;
                    int tx = x + textCommands[index + 2];
                    short start = textCommands[index];
                    drawText(font, textBuffer.substring(start, start + textCommands[index + 1]), tx, ty, 20);
                } else if (dy >= 0) {
                    break;
                }
                index += 6;
                continue;
            }
            int code;
            if ((code = -textCommands[index] - 1) < 16383) {
                font = code == 0 ? baseFont : 1024;
            } else {
                code -= 16383;
                int newColor;
                if (code == 0) {
                    newColor = color;
                } else {
                    int value = 16777215;
                    if (code == 1)
                        value = 16449387;
                    else if (code == 2)
                        value = 16777215;
                    newColor = value;
                }
                canvasGraphics.setColor(newColor);
            }
            index++;
        }
        for (int i = 0; i < glyphCommandCount; i += 4) {
            int dy;
            if ((dy = glyphCommands[i + 2] - scroll) >= -glyphCommands[i + 3] && dy < textViewHeight) {
                int gx = x + glyphCommands[i + 1];
                short glyph = glyphCommands[i];
                int gy = dy + y;
                if (glyph == 2)
                    drawSprite(25, gx, gy, 20, 0);
                else if (glyph == 3)
                    drawSprite(27, gx, gy, 20, 0);
            } else if (dy >= 0) {
                break;
            }
        }
        setClip(oldX, oldY, oldWidth, oldHeight);
        canvasGraphics.setColor(color);
    }

    /**
     * Lays out text centred in a box 96 pixels wide, less padding, then shrinks the text area to
     * the widest line and, for one page, to the text height, before adding the padding back. It
     * also counts the pages for the popup cursor.
     */
    private static void drawPanel(int font, String text, int x, int y, int width, int height, int padX, int padY, int color, boolean save) {
        int innerHeight = height - (padY << 1);
        int innerWidth = 96 - (padX << 1);
        layoutText(-1, 1024, text, innerWidth - 2, innerHeight, save, true);
        pageCount = 1;
        // A new page starts each time a line starts a full view height below the first line of the
        // current page.
        for (int i = 1; i < lineCount; i++) {
            if (lineStarts[i] - lineStarts[currentLine] >= textViewHeight) {
                currentLine = i - 1;
                pageCount++;
            }
        }
        maxLine = lineLimit - 1;
        textAreaX = padX + 16;
        textAreaY = y + padY;
        textAreaWidth = innerWidth;
        textAreaHeight = innerHeight;
        textX = textAreaX;
        textY = textAreaY;
        int contentHeight;
        if ((contentHeight = textHeight) < textAreaHeight)
            textY += textAreaHeight - contentHeight >> 1;
        if (pageCount == 1) {
            int spare = innerHeight - contentHeight;
            textAreaY += spare >> 1;
            textAreaHeight -= spare;
        }
        int spareWidth = innerWidth - maxLineWidth;
        textAreaX += spareWidth >> 1;
        textAreaWidth -= spareWidth;
        textAreaX -= padX;
        textAreaY -= padY;
        textAreaWidth += padX << 1;
        textAreaHeight += padY << 1;
        textFont = 1024;
        currentLine = 0;
    }

    /**
     * Direction 4 scrolls up a line and direction 2 down, both eased over 250 ms. Up from inside a
     * line first snaps back to that line's start. Returns false at either end.
     */
    private static boolean scrollLine(int direction) {
        if (direction == 4 && (scrollPos & 0x3ff) != 0 && !isScrolling()) {
            startFling(250, -(scrollPos - (lineStarts[currentLine] << 10)));
            return true;
        }
        if (direction == 2 && ++currentLine > maxLine) {
            currentLine = maxLine;
            return false;
        }
        if (direction == 4 && --currentLine < 0) {
            currentLine = 0;
            return false;
        }
        startFling(250, (lineStarts[currentLine] << 10) - scrollPos);
        return true;
    }

    /**
     * Moves the text and its area together, so a sliding panel carries its text.
     */
    private static void moveAnchor(int x, int y) {
        int dx = x - textX;
        int dy = y - textY;
        textX = x;
        textY = y;
        textAreaX += dx;
        textAreaY += dy;
    }

    /**
     * Position of c in the bitmap font's character table. Characters not in the table map to glyph
     * 0.
     */
    private static int glyphIndex(int font, char c) {
        for (int i = 0; i < dataHeader[3 + (font + 1 - 3)] - dataHeader[3 + (font - 3)]; i++) {
            if (dataHeader[4 + (dataHeader[3 + (font - 3)] + i)] == c)
                return i;
        }
        return 0;
    }

    /**
     * Draws each glyph's frame, stored 1-based with 0 meaning none, at its offset, and advances by
     * the glyph's width.
     */
    private static void drawText(int font, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int index = glyphIndex(font, s.charAt(i));
            byte frame;
            if ((frame = dataHeader[17 + (dataHeader[16 + (font - 3)] + index)]) > 0)
                drawSprite(frame - 1, x + dataHeader[2 + (dataHeader[1 + (font - 3)] + index)],
                        y + dataHeader[3 + (dataHeader[2 + (font - 3)] + index)], 20, 0);
            x += dataHeader[1 + (dataHeader[font - 3] + index)];
        }
    }

    /**
     * Fills the 624-word twister state from seed, each word derived from the one before and its
     * index.
     */
    private static void seedRandom(int seed) {
        mtState = new int[624];
        mtState[0] = seed;
        mtIndex = 1;
        while (mtIndex < 624) {
            mtState[mtIndex] = 1812433253 * (mtState[mtIndex - 1] ^ mtState[mtIndex - 1] >> 30) + mtIndex;
            mtIndex++;
        }
    }

    /**
     * Regenerates all 624 words when the index runs out, then tempers and returns the next word.
     */
    private static int nextRandom() {
        int[] mag = new int[2];
        mag[1] = -1727483681;
        if (mtIndex >= 624) {
            int i;
            for (i = 0; i < 227; i++) {
                int y = mtState[i] & 0x8000000 | mtState[i + 1] & 0x7fffffff;
                mtState[i] = mtState[i + 397] ^ y >> 1 ^ mag[y & 1];
            }
            for (; i < 623; i++) {
                int y = mtState[i] & 0x8000000 | mtState[i + 1] & 0x7fffffff;
                mtState[i] = mtState[i - 227] ^ y >> 1 ^ mag[y & 1];
            }
            int y = mtState[623] & 0x8000000 | mtState[0] & 0x7fffffff;
            mtState[623] = mtState[396] ^ y >> 1 ^ mag[y & 1];
            mtIndex = 0;
        }
        int value = mtState[mtIndex++];
        value ^= value >> 11;
        value ^= value << 7 & 0x9d2c5680;
        value ^= value << 15 & 0xefc60000;
        return value ^ value >> 18;
    }

    /**
     * Non-negative value from a lazily created java.util.Random. Messages take it modulo a count
     * to pick a variant string.
     */
    private static int randomPositive() {
        if (random == null)
            random = new Random();
        return random.nextInt() & 0x7fffffff;
    }

    private static void resetStats() {
        statMoves = 0;
        statWins = 0;
        statLosses = 0;
        statChallenges = 0;
    }

    /**
     * Builds the statistics page. The score is moves + wins*25 + losses*5 and chooses a rank
     * string. With 40 moves, 30 wins and 10 losses, the score is 840, which gives rank 2
     * (strings[58]), and the win rate is 3000/40 = 75%.
     */
    private static String buildStatsText() {
        int games = statWins + statLosses;
        int percent = 0;
        if (games != 0)
            percent = statWins * 100 / games;
        statValues[0] = statMoves;
        statValues[1] = statWins;
        statValues[2] = statLosses;
        statValues[3] = percent;
        statValues[4] = statChallenges;
        StringBuffer buffer = new StringBuffer();
        int score = statMoves + statWins * 25 + statLosses * 5;
        buffer.append(strings[55]);
        int rank = 0;
        if (score > 7000)
            rank = 7;
        else if (score > 5000)
            rank = 6;
        else if (score > 3500)
            rank = 5;
        else if (score > 2000)
            rank = 4;
        else if (score > 1000)
            rank = 3;
        else if (score > 500)
            rank = 2;
        else if (score > 100)
            rank = 1;
        buffer.append(strings[rank + 56]);
        for (int i = 0; i < 5; i++) {
            buffer.append(replacePlaceholder(strings[statStrings[i]], String.valueOf(statValues[i]), 1));
            buffer.append("\n");
        }
        return buffer.toString();
    }

    private static void resetBest() {
        bestLevelA = 1;
        bestLevelB = 1;
        bestLevelC = 1;
    }

    /**
     * Best unlocked level of chosenWorld, or 0 for any other world number.
     */
    private static int getBestLevel() {
        int best = 0;
        switch (chosenWorld) {
        case 0:
            best = bestLevelA;
            break;
        case 1:
            best = bestLevelB;
            break;
        case 2:
            best = bestLevelC;
            break;
        default:
            break;
        }
        return best;
    }

    /**
     * A level is open if it is not above the best level of chosenWorld.
     */
    private static boolean isUnlocked(int level, int world) {
        return level <= getBestLevel();
    }

    /**
     * Progress record layout, 35 bytes in all: three best levels as shorts, the saved-game flag,
     * mode, both worlds and levels and both win counts as bytes, four int stats, boardOpen, and
     * four tip flags. loadProgress must read in the same order.
     */
    private static void saveProgress() {
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(saveBuffer);
            saveStream.writeShort(bestLevelA);
            saveStream.writeShort(bestLevelB);
            saveStream.writeShort(bestLevelC);
            saveStream.writeBoolean(hasSavedGame);
            saveStream.writeByte(gameMode);
            saveStream.writeByte(savedWorld);
            saveStream.writeByte(savedLevel);
            saveStream.writeByte(savedChallengeWorld);
            saveStream.writeByte(savedChallengeLevel);
            saveStream.writeByte(runnerWins);
            saveStream.writeByte(blockerWins);
            saveStream.writeInt(statMoves);
            saveStream.writeInt(statWins);
            saveStream.writeInt(statLosses);
            saveStream.writeInt(statChallenges);
            saveStream.writeBoolean(boardOpen);
            for (int i = 0; i < 4; i++)
                saveStream.writeBoolean(slotUsed[i]);
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            saveStream = null;
            writeRecord("foo", data);
        } catch (Exception exception) {
        }
    }

    /**
     * Reads the record in the order saveProgress wrote it. A short or bad record keeps the fields
     * read before the error. Best levels are raised to at least 1.
     */
    private static void loadProgress() {
        byte[] data;
        if ((data = readRecord("foo")) != null) {
            try {
                loadBuffer = new ByteArrayInputStream(data);
                loadStream = new DataInputStream(loadBuffer);
                bestLevelA = loadStream.readShort();
                bestLevelB = loadStream.readShort();
                bestLevelC = loadStream.readShort();
                hasSavedGame = loadStream.readBoolean();
                gameMode = loadStream.readByte();
                savedWorld = loadStream.readByte();
                savedLevel = loadStream.readByte();
                savedChallengeWorld = loadStream.readByte();
                savedChallengeLevel = loadStream.readByte();
                runnerWins = loadStream.readByte();
                blockerWins = loadStream.readByte();
                statMoves = loadStream.readInt();
                statWins = loadStream.readInt();
                statLosses = loadStream.readInt();
                statChallenges = loadStream.readInt();
                boardOpen = loadStream.readBoolean();
                for (int i = 0; i < 4; i++)
                    slotUsed[i] = loadStream.readBoolean();
                loadBuffer = null;
                loadStream = null;
            } catch (Exception exception) {
            }
        }
        if (bestLevelA <= 0)
            bestLevelA = 1;
        if (bestLevelB <= 0)
            bestLevelB = 1;
        if (bestLevelC <= 0)
            bestLevelC = 1;
    }

    /**
     * Type 1 marks a cursor-style actor, which paintBoard draws only for actors[1].
     */
    private static void initActor(Cash actor) {
        resetActorState(actor);
        actor.type = 1;
    }

    /**
     * Puts the actor on the cell's exact centre. moveActorToCell adds 3 pixels instead.
     */
    private static void placeActor(Cash actor, int cell) {
        actor.index = cell;
        actor.tileX = gridCells[cell].x;
        actor.tileY = gridCells[cell].y;
    }

    /**
     * Refreshes the goal distances and returns the runner's next cell, or -1 when every route is
     * cut. A neighbouring goal is always taken. A free neighbour replaces the current choice when
     * it is nearer and either has reach above 1 or the current choice has reach 0.
     */
    private static int findBestMove(Cash actor) {
        computeDistances();
        int best = -1;
        for (int dir = 0; dir < 6; dir++) {
            int neighbor;
            Player cell;
            if ((neighbor = getNeighbor(actor.index, dir, false)) >= 0 && ((cell = gridCells[neighbor]).state == 1
                    || isCellWalkable(cell) && (best == -1 || cell.distance < gridCells[best].distance
                            && (cell.reach > 1 || gridCells[best].reach == 0))))
                best = neighbor;
        }
        if (best < 0 || gridCells[best].distance == 666)
            best = -1;
        return best;
    }

    /**
     * The runner stands 3 pixels below the cell centre. With animate set, it slides there over 150
     * ms.
     */
    private static void moveActorToCell(Cash actor, int cell, boolean animate) {
        actor.index = cell;
        short x = gridCells[cell].x;
        short y = (short) (gridCells[cell].y + 3);
        if (animate) {
            startActorMove(actor, x, y, 150);
            return;
        }
        actor.tileX = x;
        actor.tileY = y;
    }

    /**
     * Restores the drawable defaults and leaves the move fields as they are.
     */
    private static void resetActorState(Cash actor) {
        actor.visible = true;
        actor.index = 0;
        actor.sprite = 0;
        actor.anchor = 0;
        actor.tileX = 0;
        actor.tileY = 0;
    }

    /**
     * Position is (start + step*time) >> 10, with step in 1/1024 pixels per millisecond. When the
     * time reaches the total, the move ends.
     */
    private static void updateActorMove(Cash actor) {
        if (actor.moveState == 1) {
            actor.moveTime += frameDelta;
            if (actor.moveTime >= actor.moveTotal) {
                actor.moveTime = actor.moveTotal;
                actor.moveState = 0;
            }
            int x = actor.startX + actor.stepX * actor.moveTime >> 10;
            int y = actor.startY + actor.stepY * actor.moveTime >> 10;
            actor.tileX = (short) x;
            actor.tileY = (short) y;
        }
    }

    /**
     * Type 3 actors draw as sprites, and anchor 33 (HCENTER|BOTTOM) stands the sprite on its
     * point.
     */
    private static void setActorSprite(Cash actor, int sprite) {
        actor.type = 3;
        actor.sprite = sprite;
        actor.anchor = 33;
    }

    /**
     * Stores the per-millisecond step and the start position in 1/1024 pixels, so updateActorMove
     * needs no division.
     */
    private static void startActorMove(Cash actor, int x, int y, int duration) {
        int dx = x - actor.tileX;
        int dy = y - actor.tileY;
        actor.stepX = (dx << 10) / duration;
        actor.stepY = (dy << 10) / duration;
        actor.startX = actor.tileX << 10;
        actor.startY = actor.tileY << 10;
        actor.moveTime = 0;
        actor.moveTotal = duration;
        actor.moveState = 1;
    }

    private static boolean isActorIdle(Cash actor) {
        return actor.moveState == 0;
    }

    /**
     * Cell centre from column and row. With 15 by 12 cells and origin (10, 8), column 1 row 0,
     * which is shifted, lands at (32, 20).
     */
    private static void layoutCell(Player cell) {
        int x = (cellWidth >> 1) + cell.column * cellWidth;
        int y = (cell.shifted ? cellHeight : cellHeight >> 1) + cell.row * cellHeight;
        cell.x = (short) (gridOriginX + x);
        cell.y = (short) (gridOriginY + y);
    }

    /**
     * Free means state 0 and not under the runner.
     */
    private static boolean isCellWalkable(Player cell) {
        boolean occupied = actors[0].index == cell.index;
        return cell.state == 0 && !occupied;
    }

    private static boolean isGoalCell(Player cell) {
        return cell.state == 1;
    }

    /**
     * Actors are appended to a 5-slot array, and the slot order gives their roles.
     */
    private static void addActor(Cash actor) {
        actors[actorCount] = actor;
        actorCount++;
    }

    /**
     * Directions run clockwise from up: 0 up, 1 up-right, 2 down-right, 3 down, 4 down-left, 5
     * up-left. Without wrap, an edge gives -1. With wrap, leaving an edge enters the opposite
     * edge: column 0 row 3 going up-left reaches column 6 row 3, index 3*17 + 3 = 54.
     */
    private static int getNeighbor(int cell, int dir, boolean wrap) {
        int result = -1;
        int column = gridCells[cell].column;
        int row = gridCells[cell].row;
        boolean shifted = gridCells[cell].shifted;
        if (!wrap) {
            if (column == 0 && (dir == 5 || dir == 4) || column == 6 && (dir == 1 || dir == 2)
                    || row == 0 && shifted && dir == 0 || row == 7 && shifted && dir == 3
                    || row == 0 && !shifted && (dir == 5 || dir == 0 || dir == 1)
                    || row == 8 && !shifted && (dir == 4 || dir == 3 || dir == 2))
                return -1;
        } else {
            boolean wraps = true;
            int newRow = -1;
            int newColumn = -1;
            if (column == 0 && (dir == 5 || dir == 4)) {
                newRow = row;
                newColumn = 6;
            } else if (column == 6 && (dir == 1 || dir == 2)) {
                newRow = row;
                newColumn = 0;
            } else if (row == 0 && shifted && dir == 0) {
                newRow = 7;
                newColumn = column;
            } else if (row == 7 && shifted && dir == 3) {
                newRow = 0;
                newColumn = column;
            } else if (row == 0 && !shifted && (dir == 5 || dir == 0 || dir == 1)) {
                newRow = 8;
                newColumn = column;
            } else if (row == 8 && !shifted && (dir == 4 || dir == 3 || dir == 2)) {
                newRow = 0;
                newColumn = column;
            } else {
                wraps = false;
            }
            if (wraps)
                return (newColumn >> 1) * 17 + ((newColumn & 1) != 0 ? 9 : 0) + newRow;
        }
        // Columns alternate between 9 unshifted and 8 shifted cells, 17 per pair. So within the
        // grid the neighbours are at offsets -1, +8, +9, +1, -8 and -9.
        switch (dir) {
        case 0:
            result = cell - 1;
            break;
        case 1:
            result = cell + 8;
            break;
        case 2:
            result = cell + 9;
            break;
        case 3:
            result = cell + 1;
            break;
        case 4:
            result = cell - 8;
            break;
        case 5:
            result = cell - 9;
            break;
        default:
            break;
        }
        if (wrap) {
            if (result < 0)
                result += gridSize;
            if (result >= gridSize)
                result -= gridSize;
        } else if (result < 0 || result >= gridSize) {
            result = -1;
        }
        return result;
    }

    private static void enqueueCell(int cell) {
        cellQueue[queueCount] = cell;
        queueCount++;
    }

    /**
     * Distance is the step count to the nearest goal, with 666 meaning unreached. Reach starts at
     * 2 on goals and grows by one for each neighbour with reach above 1 that expands into a cell.
     * Only free cells are queued, so blocks cut routes.
     */
    private static void computeDistances() {
        queueCount = 0;
        queueCopyCount = 0;
        for (int i = 0; i < gridSize; i++) {
            gridCells[i].queued = false;
            if (gridCells[i].state == 1) {
                gridCells[i].distance = 0;
                gridCells[i].reach = 2;
                enqueueCell(i);
            } else {
                gridCells[i].distance = 666;
                gridCells[i].reach = 0;
            }
        }
        // breadth-first search outwards from the goal cells
        while (queueCount > 0) {
            queueCopyCount = queueCount;
            for (int i = 0; i < queueCount; i++)
                cellQueueCopy[i] = cellQueue[i];
            queueCount = 0;
            for (int i = 0; i < queueCopyCount; i++) {
                Player cell;
                if ((cell = gridCells[cellQueueCopy[i]]).distance != 666) {
                    for (int dir = 0; dir < 6; dir++) {
                        int neighbor;
                        if ((neighbor = getNeighbor(cell.index, dir, false)) >= 0) {
                            if (gridCells[neighbor].distance > cell.distance + 1)
                                gridCells[neighbor].distance = cell.distance + 1;
                            if (cell.reach > 1)
                                gridCells[neighbor].reach++;
                            if (isCellWalkable(gridCells[neighbor]) && !gridCells[neighbor].queued) {
                                enqueueCell(neighbor);
                                gridCells[neighbor].queued = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the 4 by 4 background tiles of 36 pixels, the cells with their overlays, the actors,
     * the direction arrow, any message, and the soft keys.
     */
    private static void paintBoard() {
        int x = 0;
        int y = 0;
        int tile = 0;
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                drawSprite(backgroundTiles[tile], x, y, 20, 0);
                tile++;
                x += 36;
            }
            x = 0;
            y += 36;
        }
        for (int i = 0; i < gridCells.length; i++) {
            Player cell = gridCells[i];
            drawSprite(cell.highlighted ? cell.altSprite : cell.sprite, cell.x, cell.y, 3, 0);
            if (cell.overlay >= 0) {
                int lift = 0;
                // During a drop, the block is lifted and falls in the first 100 ms. With cellTimer
                // at 400, the lift is 100*108/9/100 = 12 pixels, and from 300 down it is 0.
                if (i == targetCell && boardState == 6 && (lift = (cellTimer - 300) * 108 / 9 / 100) < 0)
                    lift = 0;
                drawSprite(cell.overlay, cell.x, cell.y - lift, 3, 0);
            }
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].visible && actors[i].type != 1) {
                short actorX = actors[i].tileX;
                short actorY = actors[i].tileY;
                short type = actors[i].type;
                int sprite = actors[i].sprite;
                int anchor = actors[i].anchor;
                switch (type) {
                case 0: {
                    int width = sprite >> 16;
                    int height = sprite & 0xffff;
                    canvasGraphics.setColor(anchor);
                    canvasGraphics.drawRect(actorX - (width >> 1), actorY - (height >> 1), width, height);
                    break;
                }
                case 3:
                    drawSprite(sprite, actorX, actorY, anchor, 0);
                    break;
                default:
                    break;
                }
            } else if (actors[i].visible && actors[i].type == 1 && i == 1) {
                // smoothClock % 800 * 14 / 800 runs 0..13 every 800 ms, and folding values above 7
                // gives a 0..7..0 hop. For example, 600 ms gives 10, which folds to 4.
                int bounce;
                if ((bounce = smoothClock % 800 * 14 / 800) > 7)
                    bounce = 14 - bounce;
                drawSprite(21, actors[1].tileX, actors[1].tileY - bounce, 33, 0);
            }
        }
        int target;
        // In challenge mode, an arrow on the target cell shows the chosen direction.
        if (showDirectionArrow && (target = getNeighbor(actors[0].index, selectedDirection, false)) >= 0) {
            short arrowX = gridCells[target].x;
            int arrowY = gridCells[target].y;
            int sprite = -1;
            int anchor = -1;
            int transform = 0;
            switch (selectedDirection) {
            case 0:
                sprite = 22;
                anchor = 17;
                arrowY -= 3;
                break;
            case 1:
                sprite = 23;
                anchor = 24;
                break;
            case 2:
                transform = 5;
                sprite = 23;
                anchor = 40;
                break;
            case 3:
                transform = 5;
                sprite = 22;
                anchor = 33;
                break;
            case 4:
                transform = 6;
                sprite = 23;
                anchor = 36;
                break;
            case 5:
                transform = 4;
                sprite = 23;
                anchor = 20;
                break;
            default:
                break;
            }
            drawSprite(sprite, arrowX, arrowY, anchor, transform);
        }
        switch (boardState) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 7:
        case 8:
        case 11:
        case 12:
        case 13:
        case 14: {
            // Messages are not drawn when the board is only the background of the pause menu.
            if (!playing && inGame)
                break;
            canvasGraphics.setColor(16777215);
            paintText(textFont, textX, textY, scrollPos >> 10);
            boolean up = false;
            if (currentLine > 0 || scrollPos > 0)
                up = true;
            boolean down = false;
            if (currentLine < lineLimit - 1)
                down = true;
            drawScrollArrows(up, down);
            drawSoftKeys(36, -1);
            int title = -1;
            if (boardState == 1 && gameMode == 0) {
                switch (getSavedWorld()) {
                case 0:
                    title = 33;
                    break;
                case 1:
                    title = 34;
                    break;
                case 2:
                    title = 35;
                    break;
                default:
                    break;
                }
            } else if (boardState == 0) {
                title = 27;
            } else if (boardState == 3 || boardState == 8) {
                title = 84;
            }
            if (title >= 0)
                drawText(1024, strings[title], 64, 8, 17);
            break;
        }
        default:
            break;
        }
        if (playing || !inGame)
            drawSoftKeys(-1, 37);
    }

    /**
     * Plays a board effect once.
     */
    private static void playEffect(int sound) {
        randomPositive();
        playSound(sound, 1);
    }

    /**
     * Phase 0 clears highlights and the arrow. Phase 1 finds the valid directions and moves the
     * selection off an invalid one. Phase 2 lights the valid neighbours.
     */
    private static void setPhase(int newPhase) {
        phase = newPhase;
        switch (newPhase) {
        case 0:
            setBlink(false);
            showDirectionArrow = false;
            break;
        case 1: {
            phaseCounter = 0;
            phaseTimer = 200;
            blinkState = false;
            for (int dir = 0; dir < 6; dir++) {
                int neighbor = getNeighbor(actors[0].index, dir, false);
                boolean valid = false;
                if (neighbor >= 0 && (isCellWalkable(gridCells[neighbor]) || isGoalCell(gridCells[neighbor])))
                    valid = true;
                validMoves[dir] = valid;
            }
            int cell;
            if ((cell = findSelectedCell()) >= 0 && !isCellWalkable(gridCells[cell]) && !isGoalCell(gridCells[cell]))
                moveSelection(1);
            break;
        }
        case 2:
            setBlink(true);
            break;
        default:
            break;
        }
        clearKeys();
    }

    /**
     * Lights or clears the neighbours of the runner in valid directions.
     */
    private static void setBlink(boolean on) {
        for (int dir = 0; dir < 6; dir++) {
            int neighbor;
            if ((neighbor = getNeighbor(actors[0].index, dir, false)) >= 0 && validMoves[dir])
                gridCells[neighbor].highlighted = on;
        }
    }

    /**
     * Steps the direction by step until it reaches a valid one, trying at most six times. From 5
     * with step 1, it goes to 0.
     */
    private static void moveSelection(int step) {
        int tries = 0;
        if (step != 0) {
            do {
                if ((selectedDirection += step) < 0)
                    selectedDirection += 6;
                if (selectedDirection >= 6)
                    selectedDirection -= 6;
                tries++;
            } while (!validMoves[selectedDirection] && tries < 6);
        }
    }

    /**
     * If the selected direction points off the grid, the selection moves on once before returning.
     */
    private static int findSelectedCell() {
        int from;
        int cell;
        if ((cell = getNeighbor(from = actors[0].index, selectedDirection, false)) == -1) {
            moveSelection(1);
            cell = getNeighbor(from, selectedDirection, false);
        }
        return cell;
    }

    /**
     * This looks forward from slot for an unused tip slot. It stops with nothing found when it
     * meets a used slot whose slotNext entry is -1. A found slot is marked used and saved with
     * the progress, so each tip appears once.
     */
    private static boolean tryAssignSlot(int slot) {
        int found = -1;
        search: {
            if (slotUsed[slot]) {
                do {
                    if (slotNext[slot] == -1)
                        break search;
                    slot++;
                } while (slotUsed[slot]);
                found = slot;
            } else {
                found = slot;
            }
        }
        if (found != -1) {
            pendingSlot = found;
            slotUsed[found] = true;
            showMessage(strings[slotTexts[pendingSlot]], true);
        }
        return found != -1;
    }

    /**
     * slotNext gives the next slot of a tip chain: 0 leads to 1 and 2 leads to 3, while 1 and 3
     * end their chains.
     */
    private static boolean tryAssignSelected() {
        int next;
        if ((next = slotNext[pendingSlot]) != -1)
            return tryAssignSlot(next);
        return false;
    }

    /**
     * Sets up the saved position of the saved mode. It does not start play.
     */
    private static void resumeGame() {
        if (gameMode == 0) {
            startNormalGame(savedWorld, savedLevel);
            return;
        }
        if (gameMode == 1)
            startChallengeGame(savedChallengeWorld, savedChallengeLevel, false);
    }

    /**
     * Records a normal-mode game at world and level and marks it as saved.
     */
    private static void startNormalGame(int world, int level) {
        gameMode = 0;
        hasSavedGame = true;
        savedWorld = world;
        savedLevel = level;
    }

    /**
     * reset starts both players' win counts again.
     */
    private static void startChallengeGame(int world, int level, boolean reset) {
        hasSavedGame = true;
        gameMode = 1;
        savedChallengeWorld = world;
        savedChallengeLevel = level;
        if (reset) {
            runnerWins = 0;
            blockerWins = 0;
        }
    }

    /**
     * Advances the saved level of the current mode.
     */
    private static void incrementSavedLevel() {
        if (gameMode == 0) {
            savedLevel++;
            return;
        }
        if (gameMode == 1)
            savedChallengeLevel++;
    }

    /**
     * Saved level of the current mode, or -1 for another mode.
     */
    private static int getSavedLevel() {
        int level = -1;
        if (gameMode == 0)
            level = savedLevel;
        else if (gameMode == 1)
            level = savedChallengeLevel;
        return level;
    }

    /**
     * Saved world of the current mode, or -1 for another mode.
     */
    private static int getSavedWorld() {
        int world = -1;
        if (gameMode == 0)
            world = savedWorld;
        else if (gameMode == 1)
            world = savedChallengeWorld;
        return world;
    }

    /**
     * startLevel saves boardOpen as true, and ending a game saves it as false again. So this
     * holds only for a started game that was never ended.
     */
    private static boolean canContinue() {
        return hasSavedGame && boardOpen;
    }

    /**
     * Resets the board flags, creates the actors, and sets the geometry: cellWidth 108/7 = 15,
     * cellHeight 108/9 = 12, origin (10, 8).
     */
    private static void setupBoard() {
        boardOpen = true;
        showIntro = true;
        showHintA = true;
        showHintB = true;
        fallbackState = -1;
        boardState = -1;
        targetCell = 0;
        chosenCell = 0;
        cellTimer = 0;
        hintsEnabled = true;
        lastMessage = null;
        Cash runner = new Cash();
        resetActorState(runner);
        setActorSprite(runner, 25);
        addActor(runner);
        Cash cursor = new Cash();
        initActor(cursor);
        addActor(cursor);
        if (gameMode == 1) {
            Cash extra = new Cash();
            initActor(extra);
            addActor(extra);
            extra.visible = false;
        }
        phase = -1;
        selectedDirection = 0;
        phaseTimer = 0;
        phaseCounter = 0;
        blinkState = false;
        showDirectionArrow = false;
        validMoves = new boolean[6];
        setPhase(0);
        gridWidth = 108;
        gridHeight = 108;
        cellWidth = gridWidth / 7;
        cellHeight = gridHeight / 9;
        gridOriginX = 128 - gridWidth >> 1;
        gridOriginY = 4 + (116 - gridHeight >> 1);
        for (int i = 0; i < gridSize; i++)
            layoutCell(gridCells[i]);
        int start = actors[0].index;
        moveActorToCell(actors[0], start, false);
        int cursorCell = actors[1].index;
        actors[1].tileX = gridCells[cursorCell].x;
        actors[1].tileY = gridCells[cursorCell].y;
    }

    /**
     * Saves progress, resets all 60 cells with their columns and rows, reads the level records
     * once, then applies the saved level. The record's bytes are the start cell, the blocked
     * count, the goal count, the blocked cells and the goal cells, so [12, 2, 1, 5, 30, 40] starts
     * on 12, blocks 5 and 30, and sets a goal on 40.
     */
    private static void startLevel() {
        saveProgress();
        normalSprite = 28;
        goalSprite = 33;
        highlightSprite = 29;
        seedRandom(getSavedLevel());
        for (short i = 0; i < gridCells.length; i++) {
            Player cell = gridCells[i];
            cell.index = i;
            cell.highlighted = false;
            cell.x = 0;
            cell.y = 0;
            cell.state = 0;
            nextRandom();
            cell.sprite = normalSprite;
            cell.altSprite = highlightSprite;
            cell.overlay = -1;
            int pair = i / 17;
            int offset;
            if ((offset = i % 17) < 9) {
                cell.shifted = false;
                cell.column = pair << 1;
                cell.row = offset;
            } else {
                cell.shifted = true;
                cell.column = (pair << 1) + 1;
                cell.row = offset - 9;
            }
            layoutCell(cell);
        }
        mtState = null;
        for (int i = 0; i < gridSize; i++) {
            Player cell = gridCells[i];
            cell.state = 0;
            cell.overlay = -1;
        }
        int level = getSavedLevel();
        int world = getSavedWorld();
        if (!levelsLoaded) {
            for (short i = 0; i < 70; i++) {
                levelsA[i].data = readBlock(dataInts[28 + i * 3], dataInts[28 + (i * 3 + 1)], dataInts[28 + (i * 3 + 2)], null);
                levelsB[i].data = readBlock(dataInts[28 + (i + 70) * 3], dataInts[28 + ((i + 70) * 3 + 1)],
                        dataInts[28 + ((i + 70) * 3 + 2)], null);
                levelsC[i].data = readBlock(dataInts[28 + (i + 140) * 3], dataInts[28 + ((i + 140) * 3 + 1)],
                        dataInts[28 + ((i + 140) * 3 + 2)], null);
            }
            levelsLoaded = true;
        }
        int index = level - 1;
        byte[] data;
        switch (world) {
        case 0:
            data = levelsA[index].data;
            break;
        case 1:
            data = levelsB[index].data;
            break;
        case 2:
            data = levelsC[index].data;
            break;
        default:
            data = null;
            break;
        }
        byte start = data[0];
        byte blockedCount = data[1];
        byte goalCount = data[2];
        int offset = 3;
        seedRandom(getSavedLevel());
        for (int i = 0; i < blockedCount; i++) {
            byte cellIndex = data[i + 3];
            Player cell = gridCells[cellIndex];
            cell.state = 2;
            nextRandom();
            cell.overlay = 24;
            offset++;
        }
        for (int i = 0; i < goalCount; i++) {
            byte cellIndex = data[offset + i];
            Player cell = gridCells[cellIndex];
            cell.state = 1;
            int sprite = goalSprite;
            nextRandom();
            cell.overlay = sprite;
        }
        mtState = null;
        moveActorToCell(actors[0], start, false);
        computeDistances();
        if (gameMode == 0) {
            showIntro = true;
            showHintA = false;
            showHintB = false;
            fallbackState = 10;
            showTipsB = false;
            showTipsA = true;
        } else if (gameMode == 1) {
            showIntro = true;
            showHintA = true;
            showHintB = true;
            fallbackState = 9;
            showTipsA = true;
            showTipsB = true;
        }
        // The cursor starts on the first free neighbour of the runner.
        int from = actors[0].index;
        int first = -1;
        for (int dir = 0; dir < 6; dir++) {
            int neighbor;
            if ((neighbor = getNeighbor(from, dir, false)) >= 0 && isCellWalkable(gridCells[neighbor])) {
                first = neighbor;
                break;
            }
        }
        placeActor(actors[1], first);
        int tile = 0;
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                backgroundTiles[tile] = 30;
                tile++;
            }
        }
        // A challenge level just chosen from the menu opens with state 0's message. Other starts
        // use state 1.
        if (levelChosen && gameMode == 1) {
            setBoardState(0);
            return;
        }
        setBoardState(1);
    }

    /**
     * Of the board states, 0 and 1 are opening messages, 2 a hint, and 3 and 8 tip
     * chains. 4 places a block with the cursor, 6 drops it and 7 is the second hint. 9 chooses the
     * actor's direction and 10 moves it. 11 follows when findBestMove finds no move and counts a
     * win; 12 follows when the actor ends on a goal and counts a loss. 13 and 14 are closing
     * messages. Leaving state 9 always resets the direction phase first.
     */
    private static void setBoardState(int state) {
        if (boardState == 9)
            setPhase(0);
        boardState = state;
        setAction(0, true);
        switch (state) {
        case 0:
            showMessage(strings[28], true);
            break;
        case 1:
            setActorSprite(actors[0], 25);
            if (!showIntro) {
                setBoardState(2);
                break;
            }
            if (gameMode == 0) {
                String[] values = { String.valueOf(getSavedLevel()), "70" };
                showMessage(formatString(strings[64], values), true);
                break;
            }
            if (gameMode == 1) {
                // These values fill %1 to %3 in order: level, blockerWins, runnerWins.
                String[] values = { String.valueOf(getSavedLevel()), String.valueOf(blockerWins), String.valueOf(runnerWins) };
                showMessage(formatString(strings[65], values), true);
            }
            break;
        case 2:
            setActorSprite(actors[0], 25);
            if (!showHintA) {
                setBoardState(3);
                break;
            }
            showMessage(strings[66], true);
            break;
        case 3:
            if (!showTipsA) {
                setBoardState(4);
                break;
            }
            if (!tryAssignSlot(0))
                setBoardState(4);
            break;
        case 4:
            updateSelector(true);
            break;
        case 6: {
            cellTimer = 400;
            Player cell = gridCells[targetCell];
            cell.state = 2;
            randomPositive();
            cell.overlay = 24;
            statMoves++;
            chosenCell = findBestMove(actors[0]);
            playEffect(6);
            break;
        }
        case 7:
            if (!showHintB) {
                setBoardState(8);
                break;
            }
            showMessage(strings[67], true);
            break;
        case 8:
            if (!showTipsB) {
                setBoardState(fallbackState);
                break;
            }
            if (!tryAssignSlot(2))
                setBoardState(9);
            break;
        case 9:
            updateSelector(false);
            setPhase(1);
            break;
        case 10:
            cellTimer = 200;
            playEffect(5);
            moveActorToCell(actors[0], chosenCell, true);
            break;
        case 11: {
            playEffect(7);
            setActorSprite(actors[0], 26);
            if (gameMode == 0)
                statWins++;
            else if (gameMode == 1)
                statChallenges++;
            if (gameMode == 0) {
                int world = savedWorld;
                int nextLevel = savedLevel + 1;
                switch (world) {
                case 0:
                    if (nextLevel > bestLevelA)
                        bestLevelA = nextLevel;
                    break;
                case 1:
                    if (nextLevel > bestLevelB)
                        bestLevelB = nextLevel;
                    break;
                case 2:
                    if (nextLevel > bestLevelC)
                        bestLevelC = nextLevel;
                    break;
                default:
                    break;
                }
            }
            if (gameMode == 1)
                blockerWins++;
            saveProgress();
            StringBuffer buffer = new StringBuffer();
            if (gameMode == 0) {
                buffer.append(strings[70]);
                if (getSavedLevel() != 70)
                    buffer.append(strings[71 + randomPositive() % 4]);
            } else {
                buffer.append(strings[68]);
            }
            showMessage(buffer.toString(), true);
            break;
        }
        case 12: {
            playEffect(10);
            if (gameMode == 0)
                statLosses++;
            else if (gameMode == 1)
                statChallenges++;
            if (gameMode == 1)
                runnerWins++;
            saveProgress();
            StringBuffer buffer = new StringBuffer();
            if (gameMode == 0) {
                buffer.append(strings[75]);
                buffer.append(strings[76 + randomPositive() % 6]);
            } else {
                buffer.append(strings[69]);
            }
            showMessage(buffer.toString(), true);
            break;
        }
        case 13:
            showMessage(strings[83], true);
            break;
        case 14:
            showMessage(strings[82], true);
            break;
        default:
            break;
        }
        clearKeys();
    }

    /**
     * Lays out text in a panel of height 2*(64 - header) and slides it in from 128 pixels above
     * over 300 ms. With a 20-pixel header, the panel is 88 pixels tall.
     */
    private static void showMessage(String text, boolean hideCursor) {
        lastMessage = text;
        int height = 2 * (64 - getHeaderHeight());
        drawPanel(1024, text, 16, getHeaderHeight(), 96, height, 0, 0, 15, true);
        setAction(-1, true);
        int top = textAreaY;
        panelActor.tileX = 16;
        panelActor.tileY = (short) (top - 128);
        startActorMove(panelActor, 16, top, 300);
        moveAnchor(panelActor.tileX, panelActor.tileY);
        if (hideCursor)
            actors[1].visible = false;
        showDirectionArrow = false;
    }

    /**
     * With free set, the cursor shows for placing blocks. Otherwise it hides, and in challenge
     * mode the direction arrow shows instead.
     */
    private static void updateSelector(boolean free) {
        if (!hintsEnabled) {
            actors[1].visible = false;
            showDirectionArrow = false;
            return;
        }
        if (free) {
            actors[1].visible = true;
            if (gameMode == 1)
                showDirectionArrow = false;
            return;
        }
        actors[1].visible = false;
        if (gameMode == 1)
            showDirectionArrow = true;
    }

    /**
     * The next flash starts after 2000 ms without a grid key.
     */
    private static void clearRowTimers() {
        flashing = false;
        blinkTimer = 2000;
        blinkPeriodTimer = 0;
        flashOn = true;
    }

    /**
     * Level number under the grid cursor. Row 2, column 3 gives 1 + 8 + 3 = 12.
     */
    private static int getSelectionIndex() {
        return 1 + ((rowIndex << 2) + columnIndex);
    }

    /**
     * Draws the level numbers that are visible plus one row either side. Unlocked numbers use the
     * highlight colour.
     */
    private static void drawGrid() {
        setClip(16, getHeaderHeight(), 96, 108 - getHeaderHeight());
        int number = 1;
        int best = getBestLevel();
        for (int row = 0; row < rowCount; row++) {
            for (int column = 0; column < 4; column++) {
                int x = 16 + column * 24;
                int y = getHeaderHeight() + row * ((108 - getHeaderHeight()) / 4) - scrollBaseY;
                if (number <= 70 && y >= getHeaderHeight() - (108 - getHeaderHeight()) / 4
                        && y <= getHeaderHeight() + (108 - getHeaderHeight()) + (108 - getHeaderHeight()) / 4) {
                    int color = number <= best ? 16449387 : 16777215;
                    int fontHeight = getFontHeight(1024);
                    x += 12;
                    int textTop = y + (((108 - getHeaderHeight()) / 4 >> 1) - (fontHeight >> 1));
                    canvasGraphics.setColor(color);
                    drawText(1024, String.valueOf(number), x, textTop, 17);
                }
                number++;
            }
        }
        setClip(0, 0, 128, 128);
    }

    /**
     * Returns true and moves the cursor to the first or last visible row when its centre lies
     * outside the view.
     */
    private static boolean clampRowScroll() {
        boolean changed = false;
        int rowY;
        if ((rowY = rowIndex * ((108 - getHeaderHeight()) / 4) + ((108 - getHeaderHeight()) / 4 >> 1)) < scrollBaseY) {
            rowIndex = scrollBaseRow;
            changed = true;
        } else if (rowY > scrollBaseY + (108 - getHeaderHeight())) {
            rowIndex = scrollBaseRow + 4 - 1;
            changed = true;
        }
        return changed;
    }

    /**
     * Starts the chosen level if it is unlocked. Called from the menu, play begins through
     * transitionPending. In game, the level starts at once.
     */
    private static void confirmSelection() {
        int level = getSelectionIndex();
        if (levelPreset)
            level = levelToStart;
        if (isUnlocked(level, chosenWorld)) {
            levelToStart = level;
            if (confirmMode == 0) {
                levelPreset = false;
                startNormalGame(chosenWorld, levelToStart);
                saveProgress();
            } else if (confirmMode == 1) {
                levelPreset = false;
                startChallengeGame(chosenWorld, levelToStart, true);
                saveProgress();
            }
            levelChosen = true;
            transitionPending = true;
            if (inGame)
                startLevel();
        }
    }

    /**
     * Up from row 0 wraps to the last row and moves the column left until the number is at most
     * 70. From column 3, 72 and 71 step down to column 1, which is 70.
     */
    private static void scrollUp() {
        if (rowIndex > 0) {
            if (rowIndex == scrollBaseRow) {
                scrollBaseRow--;
                scrollBaseY -= (108 - getHeaderHeight()) / 4;
            }
            rowIndex--;
            return;
        }
        rowIndex = rowCount - 1;
        scrollBaseY = (scrollBaseRow = rowCount - 4) * ((108 - getHeaderHeight()) / 4);
        int index = getSelectionIndex();
        int column = columnIndex;
        for (; column >= 0 && index > 70; index--, column--)
            columnIndex--;
    }

    /**
     * Rows whose first number is above 70 are passed over. Past the last row, it wraps to the top.
     */
    private static void scrollDown() {
        while (rowIndex < rowCount - 1) {
            if (rowIndex == scrollBaseRow + 4 - 1) {
                scrollBaseRow++;
                scrollBaseY += (108 - getHeaderHeight()) / 4;
            }
            rowIndex++;
            if (getSelectionIndex() <= 70)
                return;
        }
        scrollBaseRow = 0;
        rowIndex = 0;
        scrollBaseY = 0;
    }

    /**
     * Each dialog step lasts 3000 ms, and step 1 plays sound 4.
     */
    private static void startDialog(int type) {
        dialogType = type;
        dialogTimer = 3000;
        if (type == 1)
            playSound(4, 1);
    }

    /**
     * Item 0 (resume) shows only with a saved game, and items 16, 19 and 20 are made selectable.
     */
    private static void resetMenuFlags() {
        int state = hasSavedGame ? 0 : 2;
        dataShorts[128] = (short) state;
        dataShorts[192] = 0;
        dataShorts[204] = 0;
        dataShorts[208] = 0;
    }

    private static void clearBackground() {
        canvasGraphics.setColor(15467);
        canvasGraphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Behind a menu, the board is drawn if in game, and a plain fill otherwise. Then the header
     * and the selection bar are drawn.
     */
    private static void drawBackgroundPanel() {
        if (!playing && inGame)
            paintBoard();
        else
            clearBackground();
        int screen = 0;
        if (screenStackReady)
            screen = screenIds[screenDepth];
        if (screen != 0 && headerTextId != -1) {
            canvasGraphics.setColor(16449387);
            drawText(1024, strings[headerTextId], 64, 8, 17);
        }
        if (screen == 0)
            drawSprite(18, 64, 2, 17, 0);
        if (!inPopup && (screenType == 0 || screenType == 5)) {
            // selection bar behind the current item
            int barY = cursorY + (getFontHeight(1024) >> 1);
            int offset = screenItems[selectedIndex] << 2;
            short param = dataShorts[126 + (offset + 1)];
            StringBuffer buffer = new StringBuffer();
            buffer.append(strings[dataShorts[126 + (offset + 3)]]);
            if (dataShorts[offset + 126] == 4) {
                buffer.append(" : ");
                buffer.append(optionBytes[param] != 0 ? strings[10] : strings[11]);
            }
            // The bar covers the label width less 23 pixels, kept between x 23 and 105, with end
            // caps. Too narrow a bar collapses to its midpoint.
            int width = measureText(1024, buffer.toString()) - 23;
            int left = 64 - (width >> 1);
            int right = left + width;
            int from = left >= 23 ? left : 23;
            int to = right <= 105 ? right : 105;
            if (from > to)
                to = from = from + to >> 1;
            for (int x = from; x < to; x++)
                drawSprite(6, x, barY, 3, 0);
            drawSprite(7, from, barY, 10, 0);
            drawSprite(8, to, barY, 6, 0);
        }
    }

    /**
     * Header height is 12 plus two small-font lines, 39 on the base screen outside play and
     * popups, and 20 on the board while playing.
     */
    private static int getHeaderHeight() {
        int height = 12 + 2 * getFontHeight(0);
        int screen = 0;
        if (screenStackReady)
            screen = screenIds[screenDepth];
        if (screen == 0 && !inPopup && !inGame)
            height = 39;
        else if (inGame && (playing || !inGame))
            return 20;
        return height;
    }

    public GameCanvas() {
    }

    /**
     * Stores the midlet, used for app properties and exiting, and creates the game thread, which
     * is started elsewhere.
     */
    public GameCanvas(GameMidlet gameMidlet) {
        midlet = gameMidlet;
        instance = this;
        gameThread = new Thread(this);
    }
}
