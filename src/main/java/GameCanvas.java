/*
 * Runs a game on a full-screen canvas in which a jointed figure follows a track of cards, with
 * timed key combos, a balance meter, pickups and a scored results screen. A main-loop thread reads
 * keys, banks time and steps either the menu logic or the round logic, then repaints. A second
 * thread built from the same Runnable loads resource stages while a progress bar shows. Control
 * flows through currentState, a packed int with a category in the top four bits, a subtype in bits
 * 12-15 and an id in the low twelve; setState only queues a value, which the main loop applies
 * once no loader is alive. The static gameVars array carries most round and menu values between
 * these parts, and menuValues, written by saveSettings, keeps the best score and objective mask of
 * each mode and set.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public final class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {
    // gfx
    public Image[][][] sprites;
    /**
     * The Graphics that directGraphics was last fetched for. drawSpriteFrame and drawShape fetch a
     * new DirectGraphics only when they are handed a different Graphics, so these two fields must
     * change together.
     */
    public Graphics           currentGraphics;
    public DirectGraphics     directGraphics;
    /**
     * Screen id that openScreen put off because a save was due, or -1 for none. While it is not
     * -1, dispatchInput does nothing in a step but open it, and paintFrame shows only the progress
     * bar.
     */
    public int   pendingKey;
    /**
     * Set by requestPause after the canvas was hidden; the next gameplay step in dispatchInput
     * turns it into command 1073741830, which opens screen 600.
     */
    public boolean             pauseRequested;
    /**
     * True while accumulateInput may run extra 50 ms catch-up steps in the same frame.
     * handleCommand, clearRedraw, applyFlags and dispatchInput clear it, so no further step is
     * dispatched after a command.
     */
    public boolean             catchUpAllowed;
    /**
     * Asks paintMenu to wrap the title and item texts into textLines again; openScreen and the
     * setting toggle set it, and paintMenu clears it at its end.
     */
    public boolean             dirty;
    /**
     * Set whenever progress or a setting changes. While it is set, openScreen sends screens 352,
     * 312 and 432 through loader stage 3 first, so the record is written before they open.
     */
    public boolean             saveNeeded;
    /**
     * Set by the results command when this round's objective marks first reached the count that
     * opens the next set; the following command shows screen 336 once and clears it.
     */
    public boolean             levelUnlocked;
    /**
     * Milliseconds banked by accumulateInput and spent in 50 ms steps. In running play the bank is
     * capped at 200, so at most four steps can be owed.
     */
    public int   timeBank;
    /**
     * Held-key bits gathered over frames too short to make a 50 ms step; they are merged into the
     * next step so that a brief hold is not lost.
     */
    public int   bufferedHeldKeys;
    /**
     * Pressed-edge bits held back in the same way as bufferedHeldKeys, so a tap in a short frame
     * still reaches a step.
     */
    public int   bufferedPressedKeys;
    /**
     * Page index 0 to 3 of the paged screens 64 and 128. resolveText also uses it to pick titles
     * 390 + page and 400 + page.
     */
    public int   menuCursor;
    /**
     * Position 0 to 19 of the moving marker in drawProgressBar, advanced by one each time the bar
     * is drawn.
     */
    public int   frameCount;
    /**
     * Track that the result screens play: 45 by default, 44 when the round set a new best or
     * earned an objective bit that was not stored before.
     */
    public int                 resultSound;
    /**
     * Shorts from resource 17. Each one is split into its high and low byte to form a
     * two-character key in carrierKeys.
     */
    public short[] scores;
    /**
     * Two-character keys built by loader stage -1; loadLinkConfig compares each link entry's key
     * with the one at carrierIndex.
     */
    public String[] carrierKeys;
    /**
     * Static link state: -1 until loadLinkConfig has run, then a small mode value that
     * isKeyEnabled, handleCommand, resolveText and buildScreenData compare against 1, 2, 3 and 4.
     */
    public static byte linkMode;
    /**
     * Three link strings: [0] and [1] are the labels shown for ids -4000 and -4001, and [2] is the
     * address passed to openUrl.
     */
    public String[] linkTexts;
    /**
     * Image picked by loadLinkImage; when it is set, paintMenu draws it over the whole of screen
     * 524 and of any screen with layout 10.
     */
    public static Image linkImage;
    /**
     * Fill colour behind the splash backgroundImage. Loader stage 1 sets -1, and paintFrame sets 0
     * once the cursor image has been shown.
     */
    public static int backgroundColor;
    /**
     * Index into carrierKeys whose key loadLinkConfig compares each link entry against.
     */
    public int                carrierIndex;
    /**
     * Saved flag; once the intro pages have been read, a new mode-0 game opens set screen 312
     * instead of page screen 64.
     */
    public boolean            introDone;
    /**
     * Saved flag that makes item 303 visible. The results command sets it once menuValues entries
     * 1, 3 and 5, the masks of the three mode-0 sets, all hold 63, meaning all six objective bits.
     */
    public boolean            allUnlocked;
    /**
     * Saved bitmask with one bit per set; a set bit opens that set even when isLocked would keep
     * it shut. The menu cheat on screen 312 sets the bit of the selected set.
     */
    public byte               unlockedMask;
    /**
     * Static key bits that accumulateInput ORs into the pressed keys of the next step, then zeroes
     * after the first dispatched step.
     */
    public static long startTime;
    /**
     * Static key bits ORed into the held keys of the next step and cleared at the same point as
     * startTime.
     */
    public static long pauseTime;
    /**
     * Set by the results command when the score beat the stored best; it makes item 379 visible on
     * the result screen.
     */
    public boolean             newBest;
    /**
     * Counts handleEvent calls; paintFrame runs the garbage collector whenever it is a multiple of
     * 10.
     */
    public int                 flashTimer;
    /**
     * Value drawTextLines last returned. The next block compares its start with it to find
     * right-aligned lines that would collide with the previous block.
     */
    public int                 lastBlockY;
    /**
     * Right edge in pixels of the last line drawTextLines laid out.
     */
    public int                 lastLineRight;
    /**
     * Font used for all text. Loader stage -1 sets it and stores its height in gameVars[4]; every
     * line of text steps by that height + 1.
     */
    public Font              font;
    /**
     * Soft-key record (0 or 1) that findButton matched, or -1. In menus dispatchInput runs that
     * record's command; in play checkPendingAction turns it into a branch choice.
     */
    public int selectedItem;
    /**
     * Sound id last started by playTrack, or -1 when none; asking again for the playing id does
     * nothing.
     */
    public int activeTrackId;
    /**
     * Set once startNewRound has loaded the scenery tables, so later rounds skip that load.
     */
    public boolean            assetsLoaded;
    /**
     * When true, a bail does not vibrate and the play step does not stop the music.
     */
    public boolean           finished;
    /**
     * Set when the select bits are pressed during scrollText; the state step that owns the message
     * then ends it.
     */
    public boolean            scrollDismissed;
    /**
     * Bytes from resource 40 read in threes, the first of each three being a unit id. Trick menu
     * item 500 + k shows unit envelopeData[k * 3], and a match at entry index picks trick name
     * index / 3.
     */
    public byte[] envelopeData;
    /**
     * Marquee text set by scrollText; paintBoard draws it while it is not null.
     */
    public String message;
    /**
     * Wrapped text blocks made by setMessage: [0] the menu title, [item + 1] the menu items, [16]
     * the pickup message and [17] the trick name.
     */
    public String[][] textLines;
    /**
     * Strings 500 to 528, filled once by the first openScreen.
     */
    public String[] trickNames;
    /**
     * Last unit found in envelopeData; landTrick counts its uses in unitUseCounts.
     */
    public int                lastListedUnit;
    /**
     * Unit seen at the end of the previous updateState; startNewRound sets -1 so the first unit of
     * a round counts as a change.
     */
    public int lastUnit;
    /**
     * Six digit characters that drawHud fills for the score and for the best score.
     */
    public static final char[] digitBuffer;
    /**
     * Four characters written by formatTime: minutes, '_', tens of seconds and seconds.
     */
    public static final char[] textBuffer;
    /**
     * Indexes into cardImages of the five pickup icons, in the bit order of gameVars[26].
     */
    public int[] cardIds;
    /**
     * Horizontal step after each pickup icon in paintBoard, read from resource 16.
     */
    public int[] cardValues;
    /**
     * Arrow symbols 26 to 29 of the current combo, ended by a 0. Sixteen entries are allocated
     * while at most eight are filled, so reading one past the last symbol stays in range.
     */
    public int[] cardPositions;
    /**
     * Steps left to colour the combo panel's hit box green or red after a press.
     */
    public int                 panelFlashTimer;
    /**
     * Score multiplier: starts at 1, grows by one per landed trick and returns to 1 on a bail.
     */
    public int bestScore;
    /**
     * Chain counter starting at 1; it narrows the balance drift in updateState and widens the
     * balance range in updateTimers.
     */
    public int bonusScore;
    /**
     * Base points of the trick in progress, taken from the unit's score and then cut by the hit
     * share or by earlier uses.
     */
    public int comboCount;
    /**
     * Points gained during the trick, from interrupted windows and from balancing; landTrick
     * clears it.
     */
    public int comboLevel;
    /**
     * HUD slide offset from 0 to 8, in 32nds of the screen height.
     */
    public int hudOffset;
    /**
     * Popup text built by updateScoreText and drawn by paintBoard.
     */
    public String scoreText;
    /**
     * Use count for each of 71 units; each earlier use lowers the score findMatchingSlot grants by
     * 5%.
     */
    public byte[] unitUseCounts;
    public int saveLength;
    /**
     * Four rows of four balance values; startNewRound copies one row into balanceParams[1..4].
     */
    public byte[] recordData;
    /**
     * True while roundPosition lies inside the flagged window of the current unit. It slows time
     * in updateTimers and adds 5 to comboLevel per play step.
     */
    public boolean            interrupted;
    /**
     * Set by updateTimers once roundPosition passed animEndTime, so accumulateInput runs one more
     * zero-time step in the same frame.
     */
    public boolean            unitEnded;
    /**
     * Deadline computed by findTarget: the current segment length, plus the unit length of the
     * alternate column when one is used.
     */
    public int recordCount;
    /**
     * Animation ids listed per unit; a unit's first index and count sit in unitBytes.
     */
    public short[] unitAnimIds;
    /**
     * Path points as x, y pairs, multiplied by 10 when used so they match figureX and figureY.
     */
    public short[] pathPoints;
    /**
     * Path point times as 16-bit fractions of the unit's segment, where 65536 is the whole
     * segment.
     */
    public int[] pathTimes;
    public byte[] unitBytes;
    /**
     * Two shorts per unit: the path start index and the score, which stays -1 for types without
     * one.
     */
    public short[] unitShorts;
    /**
     * Four ints per unit: two packed words (symbol letters for type 4, markers for type 2), then
     * the interrupt window start and end as fractions of the segment.
     */
    public int[] unitInts;
    public int unitCount;
    /**
     * Type of currentUnit, copied by setCurrentUnit; values 0 to 6 steer scoring, balancing,
     * branching and pickups.
     */
    public int unitType;
    /**
     * First index of the current unit's path in pathTimes and pathPoints.
     */
    public int pathStart;
    /**
     * Number of path points of the current unit, halved when flag 0x20 stores a second path after
     * the first.
     */
    public int pathPointCount;
    /**
     * roundPosition at which the current unit began.
     */
    public int segmentStart;
    /**
     * Length of the current unit in milliseconds, from computeUnitValue.
     */
    public int segmentLength;
    /**
     * Which of the unit's animations plays now; updateMovement steps it when an animation ends.
     */
    public int animIndex;
    /**
     * Card offsets relative to the current row's first card, used when a card lists more than one
     * successor.
     */
    public short[] successorOffsets;
    public short[] cardRecords;
    /**
     * Four ints per row: the first card, the card count and the scenery id.
     */
    public int[] levelRows;
    /**
     * Two ints per level; the first is that level's first row in levelRows.
     */
    public int[] levelFirstRows;
    public int levelCount;
    /**
     * Scenery of the current row; updateMovement reloads the layers only when it changes.
     */
    public int sceneryId;
    /**
     * Level picked by startLevel or by a type-3 link.
     */
    public int currentLevel;
    /**
     * Row in levelRows that the current card belongs to.
     */
    public int levelRow;
    /**
     * Card whose record drives position, successors and mirroring.
     */
    public int currentCard;
    /**
     * Unit of the current card, set by setCurrentUnit.
     */
    public int currentUnit;
    /**
     * Successor slot chosen by the combo; updateMovement uses it and resets it to 0.
     */
    public int successorIndex;
    /**
     * Successor slot chosen by balancing; updateTimers clears it at either end of the balance
     * range.
     */
    public int grindSuccessor;
    /**
     * Card picked with a soft key at a branch, or 0 for none; updateMovement jumps straight to it.
     */
    public int chosenButtonItem;
    /**
     * Row card offered on the right-hand soft key, or 0.
     */
    public int rightButtonItem;
    /**
     * Row card offered on the left-hand soft key, or 0.
     */
    public int leftButtonItem;
    /**
     * Type of the unit that was left on the last card change; landTrick scores based on it.
     */
    public int previousUnitType;
    /**
     * Camera offset from the figure that decays toward 0; after a bail it starts at the old
     * position so the camera eases across.
     */
    public int cameraDriftX;
    /**
     * Vertical part of the same easing offset.
     */
    public int cameraDriftY;
    /**
     * When set, updatePosition stops moving the camera once the drift has settled; a branch jump
     * sets it and a level change clears it.
     */
    public boolean cameraHeld;
    /**
     * Set when a branch choice arrives while a combo is still running, so updateMovement does not
     * take the branch yet.
     */
    public boolean             choiceDeferred;
    /**
     * Sky and ground tints from resource 77, read by renderScene.
     */
    public byte[] backgroundColors;
    /**
     * Object header table from resource 78. Two bytes per layer give that layer's table offset;
     * each object header starts with a flag byte (1 sized, 4 sloped strip, 8 shape, 16 hit-tested)
     * and an RGB colour.
     */
    public byte[] headerData;
    /**
     * Parallax factors per layer starting at index 2, x then y; entry 1 drives the horizon line.
     */
    public short[] layerScales;
    /**
     * Object records of the six scenery layers; bit 6 of a record's first byte stops it from being
     * drawn or hit.
     */
    public byte[][] chunkData;
    /**
     * Pixels held back from the sky fill; loadLevel resets it to 0.
     */
    public int horizonGap;
    /**
     * renderScene draws the figure unless this is -1.
     */
    public int figureVisibility;
    /**
     * Animation currently posed, set by setPreview.
     */
    public int currentAnim;
    /**
     * The value 4 holds the current card's mirror flag, which renderScene passes to computePose.
     */
    public int flagBits;
    /**
     * roundPosition at which the current animation began.
     */
    public int animStartTime;
    /**
     * roundPosition at which the current animation ends; passing it advances the animation or the
     * card.
     */
    public int animEndTime;
    /**
     * renderScene draws the figure only while this is true.
     */
    public boolean firstRun;
    /**
     * Scenery id loaded by loadLevel; renderScene picks its tint by it.
     */
    public int loadedSceneryId;
    /**
     * One tint index per scenery id, into backgroundColors.
     */
    public byte[] sceneryBackgrounds;
    /**
     * Loaded once; its length times 5 sizes eventQueue.
     */
    public int[] chunkOffsets;
    /**
     * Pairs of (index in cachedImages slot 5, index in cardImages); loadLevel links each pair
     * after it loads a level.
     */
    public int[] imageMap;
    /**
     * Fourteen image slots; loadLevel fills slots 2 to 13 with scenery sprites, and a null entry
     * means not loaded.
     */
    public Image[][] cachedImages;
    /**
     * Record offset that findHitObject passes over; -1 when none.
     */
    public int                 ignoredItem;
    /**
     * Time along the track in milliseconds, advanced by updateTimers; units and animations are
     * placed on it.
     */
    public int roundPosition;
    /**
     * World x of the figure: the card offset times 10 plus the interpolated path offset.
     */
    public int figureX;
    /**
     * World y of the figure, built the same way as figureX.
     */
    public int figureY;
    /**
     * Camera x in world units, following the figure plus its drift.
     */
    public int cameraX;
    /**
     * Camera y in world units, 2000 off the figure plus its drift.
     */
    public int cameraY;
    /**
     * Twenty-five joints as x, y pairs, in 256ths of the bone-length unit.
     */
    public int[] points;
    /**
     * Bit width of each joint's length field, 0 until computePose first works it out.
     */
    public byte[] bitCounts;
    /**
     * Two bytes per joint: parent A, and parent B or -1.
     */
    public byte[] jointParents;
    /**
     * Length bytes read in joint order: two for a root joint and one for a child; joints built
     * from two parents take a byte slot without reading it.
     */
    public byte[] boneLengths;
    /**
     * Twelve 4-byte sprite entries, whose first two bytes are a frameRecords offset, followed by
     * the 18 part records.
     */
    public byte[] partRecords;
    /**
     * Per sprite table: a count byte, then seven bytes per frame: rotation steps, frame count,
     * two-byte length, bend, third measure and a flip flag.
     */
    public byte[] frameRecords;
    /**
     * Pose frames of 28 bytes holding the packed joint angles and length fractions.
     */
    public byte[] poseFrames;
    /**
     * Animation records at animStarts offsets: mode nibble, key count, duration byte, two-byte
     * size (low byte first), then 16-byte keys.
     */
    public byte[] animData;
    /**
     * Start offset in animData of each animation.
     */
    public short[] animStarts;
    /**
     * Bound quadruples (left, top, right, bottom) per sprite and frame, read from resource 53.
     */
    public int[][][] animFrames;
    /**
     * Offset of each of the 18 part records in partRecords.
     */
    public int[] partOffsets;
    /**
     * Rows of part indexes giving the drawing order; row 0 is the default.
     */
    public int[][] drawOrders;
    /**
     * Per animation, entries of key index << 16 | drawOrders row, or null when the order never
     * changes.
     */
    public int[][] drawOrderSwitches;
    /**
     * Draw order chosen by the last computePose.
     */
    public int[] drawOrder;
    /**
     * Bounds of the drawn figure in world units with y negated, set by drawFigure and read by
     * findHitObject.
     */
    public int figureMinX;
    public int figureMaxX;
    public int figureMinY;
    public int figureMaxY;
    /**
     * Mirror flag of the last pose; drawFigure uses it to sign the bend of part 14.
     */
    public boolean             actorFlipped;
    // decoded bitmap info
    public static int imageWidth;
    /**
     * imageWidth, imageHeight, paletteSize, bitmapPalette and bitmapPixels are the static output
     * of decodeBitmap; each call overwrites them.
     */
    public static int imageHeight;
    public static int paletteSize;
    public static byte[] bitmapPalette;
    public static byte[] bitmapPixels;
    /**
     * One entry per layer at index layer + 1; only layers with 1 are loaded into sprites and
     * drawn.
     */
    public byte[] layerFlags;
    // frame size caching
    public int[][] shapeBounds;
    /**
     * Per sprite, a pair of frame width and frame height, written by setFrameSize.
     */
    public int[][] frameSizes;
    /**
     * Fixed leading PNG bytes copied by buildPng; width, height and bit depth are written into the
     * copy at 18, 22 and 24.
     */
    public static final byte[] pngHeader;
    /**
     * Fixed 12 bytes appended at the end of every PNG that buildPng makes.
     */
    public static final byte[] pngEnd;
    /**
     * Fixed 13-byte chunk that buildPng inserts only when the first palette entry is 255, 0, 255.
     */
    public static final byte[] pngGamma;
    /**
     * CRC table built on the first crc32 call and kept.
     */
    public static int[] crcTable;
    /**
     * Three score goals per set, at set * 3 + k, for objective bits 1, 2 and 4.
     */
    public int[] configData;
    /**
     * Two blocks of 16 ints, of which the code reads [0] and [16]. In block 0: [0] combo phase,
     * [1] dial fill, [2] panel slide, [3] symbol slide, [4] press nudge, [5] cursor, [6] target,
     * [7] window ms, [8] dial speed, [9] wait ms, [10] hits, [11] last result.
     */
    public int[] playerState;
    /**
     * Icons drawn on the soft keys; index 4 is the background drawn under every key.
     */
    public final Image[] iconImages;
    /**
     * Label of the soft key in each slot: [1] for side 2, [0] for any other side.
     */
    public final int[] keyMap;
    /**
     * Static shared images; entry 42 is the digit strip drawDigits slides under a clip.
     */
    public static final Image[] cardImages;
    /**
     * Shared round and menu values. Among them: 0 time left in ms, 1 score, 2 scroll offset in
     * 256ths of a pixel, 4 font height, 6 scroll idle countdown, 9 saved play state id, 10 step
     * counter, 11 selected set, 12 mode, 14 last score, 15 objective mask, 17 best, 18 bonus meter
     * 0 to 256, 21 balance phase, 23 balance position, 26 pickup bits, 41 message timer, 43 shake
     * steps.
     */
    public static final int[] gameVars;
    /**
     * Entries 1 to 4 come from recordData: [1] slows time in interrupted windows, [2] raises unit
     * length, score and path blend, [3] and [4] bound the balance drift and range.
     */
    public static final byte[] balanceParams;
    /**
     * Pickups taken this round, one int each: scenery id << 16 | record offset, with bit 30 for a
     * switch entry. loadLevel replays them so taken objects stay hidden after a reload.
     */
    public int[] eventQueue;
    /**
     * Number of entries used in eventQueue.
     */
    public int eventCount;
    /**
     * Toggled by a cheat code; when true, paintBoard shows the card number and successor count in
     * the corner.
     */
    public boolean soundEnabled;
    /**
     * Toggled by a cheat code; when true, updateTimers keeps the round clock full.
     */
    public boolean vibrationEnabled;
    /**
     * Eighteen ints, two per mode and set at (mode * 3 + set) * 2: the best score, then the
     * six-bit objective mask.
     */
    public final int[] menuValues;
    // current menu screen: flags at index 1, then four ints per item from index 4, the last one being the item's action
    public int[] screenData;
    /**
     * Id of the screen now shown; it is also its offset in screenTable.
     */
    public int screenId;
    /**
     * Selected item on the current screen, or negative when none is selectable and the list
     * scrolls freely.
     */
    public int screenParam;
    /**
     * Stack of up to 8 screen ids; the top entry is the screen now shown.
     */
    public int[] screenHistory;
    /**
     * Selection saved for each history entry, restored by popScene.
     */
    public int[] historyStates;
    public int historyCount;
    /**
     * Screen descriptions from resource 91, addressed by screen id as an offset.
     */
    public int[] screenTable;
    /**
     * Twelve ints: [2] counts setSoftKey calls, [4..7] hold the record with an even side and
     * [8..11] the record with an odd side, each label, side, action, command.
     */
    public int[] softKeyRecords;
    /**
     * Six Sound slots, filled in order by loadSound.
     */
    public Sound[] sounds;
    /**
     * Resource id held by each slot; 0 marks a free slot.
     */
    public short[] soundIds;
    /**
     * Slots whose sound is released once it reports state 1.
     */
    public boolean[] soundLoaded;
    /**
     * Next free slot index handed out by loadSound.
     */
    public short currentSoundId;
    /**
     * Playback volume in percent, turned into a 0 to 255 gain.
     */
    public int                volume;
    /**
     * State that was current before the last queued state took effect.
     */
    public int previousState;
    public int soundRepeat;
    /**
     * System time of the previous main-loop frame.
     */
    private long               lastFrameTime;
    /**
     * Milliseconds since loader stage -5 or state 2 last reset it; splash states wait on it.
     */
    public long               elapsedMillis;
    public boolean paused;
    /**
     * Set by hideNotify so the next frame asks for the pause.
     */
    public boolean wasHidden;
    /**
     * True while the canvas is hidden; steps, repaints and sound start are skipped.
     */
    public boolean screenHidden;
    /**
     * Stage number the loader thread passes to loadStage.
     */
    private int                 nextState;
    /**
     * Loader thread created by startLoading and started by the main loop.
     */
    public Thread thread;
    /**
     * Guards loaderCancelled, nextState and loaderPending between startLoading and finishLoading.
     */
    public Object              lock;
    /**
     * Set when a loader thread was made but not yet started; the main loop starts it once the
     * loading state applies.
     */
    public boolean loaderPending;
    /**
     * State queued by setState, applied by the main loop.
     */
    private int                pendingState;
    /**
     * True while pendingState waits to be applied.
     */
    private boolean            statePending;
    /** Bit flag for each entry of the key code table. */
    private static final int[]  keyBits;
    /** Key codes matched against keyBits. */
    private int[] digitKeyCodes;
    /**
     * Bits of keys held now. keyReleased marks bits in keysUp, which the main loop removes at the
     * start of the next frame.
     */
    public long  keysDown;
    /**
     * Bits released since the last frame.
     */
    public long  keysUp;
    /**
     * Bits of keys pressed since the last frame; the main loop takes and clears it every frame.
     */
    public long  keysPressed;
    /**
     * Last typed keypad digits, four bits each, compared with cheatCodes.
     */
    private int                codeBuffer;
    /**
     * Digit sequences that set cheatFlags bits when typed.
     */
    private int[] cheatCodes;
    /**
     * Number of codes in cheatCodes.
     */
    private int                cheatCount;
    /**
     * Bit i is set when code i was typed; dispatchInput acts on bits 1 to 16 and applyFlags clears
     * all of them.
     */
    public int                cheatFlags;
    /**
     * Loading progress in percent.
     */
    public int   progress;
    /**
     * Splash picture drawn centred by paintFrame; dropped before the round data loads.
     */
    public Image backgroundImage;
    /**
     * Picture shown on the last splash state after 3 s; opening screen 352 drops it.
     */
    public Image cursorImage;
    /**
     * Soft-key state flag set by setSoftKeysEnabled; checkSoftKeys reads soft keys only while it
     * is true.
     */
    public boolean softKeysEnabled;
    /**
     * Set by finishLoading when a loader still runs; that loader then returns without calling
     * startGame.
     */
    public boolean loaderCancelled;
    /**
     * Packed state in effect: category in bits 28-31, subtype in bits 12-15, id in bits 0-11.
     */
    public int currentState;
    public GameMidlet midlet;

    // Конструктор игрового холста
    public GameCanvas(GameMidlet midlet) throws IOException {
        // Sizes set here are relied on later: points holds 25 joints, textLines 18 blocks,
        // unitUseCounts 71 units, chunkData six layers and sounds six slots.
        this.midlet = midlet;
        this.lock = new Object();
        // Entry i of this table pairs with bit 1 << i of keyBits. A code listed twice, such as -5
        // at entries 20 and 21, sets both bits, so a select test with 0x100020 accepts key 53
        // through bit 5 and -5 through bit 20.
        this.digitKeyCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48, 35, 0 };
        this.volume = 100;
        this.sounds = new Sound[6];
        this.soundIds = new short[6];
        this.soundLoaded = new boolean[6];
        this.screenHistory = new int[8];
        this.historyStates = new int[8];
        this.softKeyRecords = new int[12];
        this.playerState = new int[32];
        this.iconImages = new Image[8];
        this.keyMap = new int[2];
        this.menuValues = new int[18];
        this.points = new int[50];
        this.bitCounts = new byte[25];
        this.chunkData = new byte[6][];
        this.firstRun = true;
        // Pairs of a slot-5 cache index and a cardImages index; loadLevel links each pair after
        // loading a level.
        this.imageMap = new int[] { 0, 16, 1, 18, 2, 20, 3, 22, 4, 24, 7, 47, 6, 49, 5, 51, 8, 53 };
        this.ignoredItem = -1;
        this.previousUnitType = 0;
        this.selectedItem = -1;
        this.activeTrackId = -1;
        this.textLines = new String[18][];
        this.cardIds = new int[] { 16, 18, 20, 22, 24 };
        this.unitUseCounts = new byte[71];
        this.unitEnded = false;
        this.pendingKey = -1;
    }

    /**
     * Asks the platform to open the address, then ends the application; any exception is
     * swallowed, so on failure the application keeps running.
     */
    private void openUrl(final String url) {
        try {
            this.midlet.platformRequest(url);
            this.midlet.notifyDestroyed();
        }
        catch (Exception ex) {}
    }

    /**
     * Reads the WAP-LINK application property; null when it is absent or the read fails.
     */
    private String getWapLink() {
        try {
            return this.midlet.getAppProperty("WAP-LINK");
        }
        catch (Exception ex) {
            return null;
        }
    }

    // Нарезает кадры из общего листа и создаёт из них PNG-изображения
    private void loadSpriteFrames(final int sheetCount, final int groupCount, final int sheet, final int group, final int frameCount, final int[][][] frameBounds, final boolean flip) {
        // Must run right after decodeBitmap, whose static output it cuts up. setFrameSize stores
        // the per-frame width as imageWidth divided by frameCount, which the loop below needs as
        // the column step.
        setFrameSize(sheetCount, groupCount, sheet, group, frameCount);
        // Arrays are created lazily level by level, so the first call fixes sheetCount and
        // groupCount for every later one.
        if (this.sprites == null) {
            this.sprites = new Image[sheetCount][][];
        }
        if (this.sprites[sheet] == null) {
            this.sprites[sheet] = new Image[groupCount][];
        }
        if (this.sprites[sheet][group] == null) {
            this.sprites[sheet][group] = new Image[frameCount];
        }
        for (int i = 0; i < frameCount; ++i) {
            // Frames lie side by side in bitmapPixels rows of imageWidth bytes. Frame i starts i * frame
            // width columns in, with the width read from frameSizes, which must be set before this
            // loop.
            final int baseOffset = i * this.frameSizes[sheet][group << 1];
            // Each frame has four bound bytes read unsigned; the box is inclusive, so left 2 and
            // right 9 give a width of 8.
            final int left = frameBounds[sheet][group][i << 2] & 255;
            final int top = frameBounds[sheet][group][(i << 2) + 1] & 255;
            final int right = frameBounds[sheet][group][(i << 2) + 2] & 255;
            final int bottom = frameBounds[sheet][group][(i << 2) + 3] & 255;
            final int width = right + 1 - left;
            final int height = bottom + 1 - top;
            final byte[] pixels = new byte[(right + 1 - left) * (bottom + 1 - top)];
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    // With flip the column is mirrored: for width 8 source column 0 lands at
                    // column 7.
                    pixels[y * width + ((!flip) ? x : (width - x - 1))] = GameCanvas.bitmapPixels[(top + y) * GameCanvas.imageWidth + left + x + baseOffset];
                }
            }
            // The extra fixed chunk goes in only when the first palette entry is 255, 0, 255.
            final byte[] png = buildPng(width, height, 8, pixels, GameCanvas.bitmapPalette, GameCanvas.bitmapPalette[0] == -1 && GameCanvas.bitmapPalette[1] == 0 && GameCanvas.bitmapPalette[2] == -1);
            this.sprites[sheet][group][i] = Image.createImage(png, 0, png.length);
        }
    }

    // Рисует кадр спрайта с учётом поворота и отражения
    private void drawSpriteFrame(final Graphics g, final int x, final int y, final int sheet, final int group, final int frameCount, final int[][][] frameBounds, final int frameIndex, final boolean flipped) {
        // frameIndex packs a quarter turn and an image: the remainder by frameCount picks the
        // image and the quotient picks the case below. With frameCount 8, frameIndex 11 draws
        // image 3 in case 1.
        final int index = frameIndex % frameCount;
        // Bound bytes are masked to 0..255. In the unrotated case with flipped true, the horizontal
        // margin is measured from the right edge, as width - right - 1.
        final int left = frameBounds[sheet][group][index << 2] & 255;
        final int top = frameBounds[sheet][group][(index << 2) + 1] & 255;
        final int right = frameBounds[sheet][group][(index << 2) + 2] & 255;
        final int bottom = frameBounds[sheet][group][(index << 2) + 3] & 255;
        final int width = this.frameSizes[sheet][group << 1];
        final int height = this.frameSizes[sheet][(group << 1) + 1];
        final Image image = this.sprites[sheet][group][index];
        // A DirectGraphics is fetched only for a new Graphics; the rotating cases draw through it,
        // the plain case draws with g itself.
        if (g != this.currentGraphics) {
            this.directGraphics = DirectUtils.getDirectGraphics(this.currentGraphics = g);
        }
        // Anchor 20 is TOP | LEFT. Each case offsets the cropped image so the full frame box of
        // width by height is centred on x, y; rotation swaps which bound gives the horizontal
        // margin, and flipping measures it from the other edge.
        switch (frameIndex / frameCount) {
            case 1: {
                if (flipped) {
                    // Quarter 1: flipped frames turn by 90 and the others by 270, with the top
                    // margin used horizontally.
                    this.directGraphics.drawImage(image, x + top - (width >> 1), y + left - (height >> 1), 20, 90);
                    break;
                }
                this.directGraphics.drawImage(image, x + height - bottom - 1 - (width >> 1), y + left - (height >> 1), 20, 270);
                break;
            }
            case 2: {
                if (flipped) {
                    this.directGraphics.drawImage(image, x + left - (width >> 1), y + height - bottom - 1 - (height >> 1), 20, 180);
                    break;
                }
                this.directGraphics.drawImage(image, x + width - right - 1 - (width >> 1), y + height - bottom - 1 - (height >> 1), 20, 180);
                break;
            }
            case 3: {
                if (flipped) {
                    this.directGraphics.drawImage(image, x + height - bottom - 1 - (width >> 1), y + width - right - 1 - (height >> 1), 20, 270);
                    break;
                }
                this.directGraphics.drawImage(image, x + top - (width >> 1), y + width - right - 1 - (height >> 1), 20, 90);
                break;
            }
            default: {
                if (flipped) {
                    g.drawImage(image, x + width - right - 1 - (width >> 1), y + top - (height >> 1), 20);
                    break;
                }
                g.drawImage(image, x + left - (width >> 1), y + top - (height >> 1), 20);
                break;
            }
        }
    }

    // Резервирует слоты под кадры/изображения
    private void ensureImageSlot(final int slotCount, final int imageCount, final int slot) {
        // The outer array is created on the first call only, so slotCount counts just then; each
        // slot is sized by the first imageCount given for it.
        if (this.cachedImages == null) {
            this.cachedImages = new Image[slotCount][];
        }
        if (this.cachedImages[slot] == null) {
            this.cachedImages[slot] = new Image[imageCount];
        }
    }

    // Создаёт Image и кладёт в кэш
    private void loadCachedImage(final int slotCount, final int imageCount, final int slot, final int index) {
        // Turns the bitmap decodeBitmap left in the static fields into the image at slot, index;
        // callers null those fields afterwards.
        this.ensureImageSlot(slotCount, imageCount, slot);
        final byte[] png = buildPng(GameCanvas.imageWidth, GameCanvas.imageHeight, 8, GameCanvas.bitmapPixels, GameCanvas.bitmapPalette, GameCanvas.bitmapPalette[0] == -1 && GameCanvas.bitmapPalette[1] == 0 && GameCanvas.bitmapPalette[2] == -1);
        this.cachedImages[slot][index] = Image.createImage(png, 0, png.length);
    }

    // Удаляет Image из кэша
    private void clearCachedImage(final int slot, final int index) {
        // Dropping the reference makes getCachedSize report 0, which loadLevel and renderScene
        // read as not loaded.
        this.cachedImages[slot][index] = null;
    }

    /**
     * Empties every entry but keeps the arrays, so their sizes carry over to the next level;
     * startLevel calls it before loading.
     */
    private void clearImageCache() {
        if (this.cachedImages != null) {
            for (int i = 0; i < this.cachedImages.length; ++i) {
                if (this.cachedImages[i] != null) {
                    for (int j = 0; j < this.cachedImages[i].length; ++j) {
                        this.clearCachedImage(i, j);
                    }
                }
            }
        }
    }

    // Возвращает ширину (slot == 0) или высоту изображения из кэша
    private int getCachedSize(final int slot, final int index, final int dimension) {
        // 0 stands for not loaded: a missing slot or entry gives 0 for either dimension. Dimension
        // 0 asks for the width and any other value for the height.
        if (this.cachedImages == null || this.cachedImages[slot] == null || this.cachedImages[slot][index] == null) {
            return 0;
        }
        if (dimension == 0) {
            return this.cachedImages[slot][index].getWidth();
        }
        return this.cachedImages[slot][index].getHeight();
    }

    // Рисует изображение из кэша
    private void drawCachedImage(final Graphics g, final int x, final int y, final int slot, final int index, final int anchor) {
        g.drawImage(this.cachedImages[slot][index], x, y, anchor);
    }

    // Разбирает точки фигуры, запоминает её смещение, ширину и высоту
    private void parseShapeBounds(final int slotCount, final int shapeCount, final int slot, final int index, int offset) {
        // Header layout at offset: a flag byte, three colour bytes, a point count, then signed
        // 16-bit x, y pairs. Each shape keeps a 16-int row: [0] the header offset so drawShape can
        // reread the points, [1] the x span and [2] the y span.
        if (this.shapeBounds == null) {
            this.shapeBounds = new int[slotCount][];
        }
        if (this.shapeBounds[slot] == null) {
            this.shapeBounds[slot] = new int[shapeCount << 4];
        }
        this.shapeBounds[slot][0 + (index << 4)] = offset;
        // Skips the flag byte and the three colour bytes.
        offset += 4;
        final byte numPoints = this.headerData[offset++];
        // maxX and maxY start at 0 rather than at the first point, so a span measured here always
        // reaches 0: x values 10 to 40 give a width of 40.
        int maxX = 0;
        int maxY = 0;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        for (int i = 0; i < numPoints; ++i) {
            final int x = this.headerData[offset++] << 8 | (this.headerData[offset++] & 255);
            final int y = this.headerData[offset++] << 8 | (this.headerData[offset++] & 255);
            if (x > maxX) {
                maxX = x;
            }
            if (x < minX) {
                minX = x;
            }
            if (y > maxY) {
                maxY = y;
            }
            if (y < minY) {
                minY = y;
            }
        }
        this.shapeBounds[slot][1 + (index << 4)] = maxX - minX;
        this.shapeBounds[slot][2 + (index << 4)] = maxY - minY;
    }

    // Рисует фигуру, заливая область под ломаной до нижней границы y
    private void drawShape(final Graphics g, final int x, final int y, final int scaleY, final int slot, final int index) {
        // Rereads the header that parseShapeBounds recorded: skip the flag byte, take the RGB
        // colour, then the point count and points.
        int offset = this.shapeBounds[slot][0 + (index << 4)];
        ++offset;
        final int color = (this.headerData[offset++] & 255) << 16 | (this.headerData[offset++] & 255) << 8 | (this.headerData[offset++] & 255) << 0;
        g.setColor(color);
        // DirectGraphics triangles take ARGB, so full alpha is added to the colour.
        final int argb = color | 255 << 24;
        final byte numPoints = this.headerData[offset++];
        int prevX = 0;
        int prevY = 0;
        if (g != this.currentGraphics) {
            this.directGraphics = DirectUtils.getDirectGraphics(this.currentGraphics = g);
        }
        for (int i = 0; i < numPoints; ++i) {
            final int xx = this.headerData[offset++] << 8 | (this.headerData[offset++] & 255);
            final int yy = this.headerData[offset++] << 8 | (this.headerData[offset++] & 255);
            // Scales by 2560 / scaleY. For example, xx 50 with scaleY 1280 gives 100 pixels.
            final int nx = (xx * 10 << 8) / scaleY;
            final int ny = (yy * 10 << 8) / scaleY;
            final int cx = nx + x;
            // Screen y grows downward, so the scaled point height is subtracted from the baseline
            // y.
            final int cy = y - ny;
            if (i > 0) {
                int fillX;
                int fillY;
                int fillW;
                int fillH;
                // Each segment fills the area under it down to baseline y: a right triangle
                // between the segment and the horizontal through its lower point, then a rectangle
                // from that level down to y. Here the current point is higher on screen, so the
                // horizontal edge is at prevY.
                if (prevY > cy) {
                    this.directGraphics.fillTriangle(prevX, prevY, cx, cy, cx, prevY, argb);
                    if (cx > prevX) {
                        fillX = prevX;
                        fillY = prevY;
                        fillW = cx - prevX;
                        fillH = y - prevY;
                    }
                    else {
                        fillX = cx;
                        fillY = prevY;
                        fillW = prevX - cx;
                        fillH = y - prevY;
                    }
                }
                else {
                    // Here the previous point is the higher one, so the horizontal edge runs at
                    // cy.
                    this.directGraphics.fillTriangle(prevX, prevY, cx, cy, prevX, cy, argb);
                    if (cx > prevX) {
                        fillX = prevX;
                        fillY = cy;
                        fillW = cx - prevX;
                        fillH = y - cy;
                    }
                    else {
                        fillX = cx;
                        fillY = cy;
                        fillW = prevX - cx;
                        fillH = y - cy;
                    }
                }
                g.fillRect(fillX, fillY, fillW, fillH);
            }
            prevX = cx;
            prevY = cy;
        }
    }

    // Загружает ресурсы для заданного этапа загрузки
    private void loadStage(final int stage) throws IOException {
        // Runs on the loader thread with the stage from startLoading. Stages: 1 splash and
        // settings, -1 start-up, -5 menu icons, 2 new round, -2 cursor image, 3 save, 4 round
        // data. Every stage starts at 0 and ends at progress 100.
        this.setProgress(0);
        switch (stage) {
            case 1:
                // -1 here; paintFrame fills with it behind the splash image.
                GameCanvas.backgroundColor = -1;
                this.backgroundImage = GameMidlet.loadImage(27);
                this.setProgress(30);
                this.loadSettings();
                break;

            case -1:
                this.initGame();
                this.setProgress(10);
                this.midlet.loadSettings();
                GameMidlet.loadResourceFile(1);
                this.setProgress(20);
                // Proportional, plain, small font (64, 0 and 8 in the Font constants).
                this.font = Font.getFont(64, 0, 8);
                // Every text layout steps by this height + 1.
                GameCanvas.gameVars[4] = this.font.getHeight();
                this.setProgress(60);
                this.setProgress(70);
                this.iconImages[1] = GameMidlet.loadImage(19);
                this.iconImages[2] = GameMidlet.loadImage(20);
                this.iconImages[0] = GameMidlet.loadImage(18);
                this.iconImages[4] = GameMidlet.loadImage(22);
                this.setProgress(90);
                this.scores = GameMidlet.loadShortArray(17);
                this.carrierKeys = new String[this.scores.length];
                for (int i = 0; i < this.scores.length; ++i) {
                    // The high byte becomes the first character and the low byte the second:
                    // 0x3132 gives the characters 0x31 and 0x32.
                    final char[] chars = { (char)((this.scores[i] & 0xFF00) >> 8), (char)(this.scores[i] & 0xFF) };
                    this.carrierKeys[i] = new String(chars);
                }
                break;

            case 2:
                this.startNewRound();
                GameMidlet.releaseResource();
                break;

            case -2:
                this.cursorImage = GameMidlet.loadImage(28);
                GameMidlet.releaseResource();
                break;

            case 3:
                this.saveSettings();
                // saveNeeded is cleared only after saveSettings returns. openScreen defers screens
                // 352, 312 and 432 while it is set.
                this.saveNeeded = false;
                break;

            case 4:
                // The splash image is dropped and memory collected before the large round data
                // loads.
                this.backgroundImage = null;
                System.gc();
                this.loadFigureData();
                this.loadData();
                this.configData = GameMidlet.loadIntArray(39);
                GameMidlet.loadShortArray(41);
                this.envelopeData = GameMidlet.loadResourceBytes(40);
                this.loadResources();
                break;

            case -5:
                this.iconImages[3] = GameMidlet.loadImage(21);
                this.iconImages[5] = GameMidlet.loadImage(23);
                this.iconImages[6] = GameMidlet.loadImage(25);
                this.iconImages[7] = GameMidlet.loadImage(24);
                this.backgroundImage = GameMidlet.loadImage(26);
                this.elapsedMillis = 0L;
                break;
        }
        this.setProgress(100);
    }

    // Рисует шкалу прогресса
    private void drawProgressBar(final Graphics g, final int background, final int fill) {
        // Draws a 40 by 6 bar at 44, 116 with a 2-pixel marker that moves 2 pixels per call and
        // wraps after 20 calls.
        g.setColor(fill);
        g.fillRect(44, 116, 40, 6);
        // Masking with 0xFEFEFE drops each channel's low bit, so adding two colours cannot carry
        // into the next channel, and the shift then averages each channel. 0xCC3333 and 0xCCCCCC
        // give 0xCC7F7F.
        g.setColor((background & 0xFEFEFE) + (fill & 0xFEFEFE) >> 1);
        g.fillRect(44 + 40 * this.frameCount / 20, 116, 2, 6);
        // The old marker cell was repainted in the mixed colour; the marker then advances and its
        // new cell is painted in the background colour.
        this.frameCount = (this.frameCount + 1) % 20;
        g.setColor(background);
        g.fillRect(44 + 40 * this.frameCount / 20, 116, 2, 6);
        g.setColor(0);
        g.drawRect(44, 116, 39, 5);
    }

    /**
     * Called by the main loop each time a queued state takes effect. It stops catch-up steps and
     * drops cheat flags, so a cheat acts only within the state where it was typed.
     */
    private void applyFlags(final int oldState, final int newState) {
        this.catchUpAllowed = false;
        this.cheatFlags = 0;
        // Only the top 4 bits matter. 0 leaves the soft keys untouched, 0x2 enables them and any
        // other value disables them.
        if ((newState & 0xF0000000) != 0x0) {
            this.setSoftKeysEnabled((newState & 0xF0000000) == 0x20000000);
        }
    }

    // Проверяет, доступен ли пункт
    private boolean isKeyEnabled(final int id) {
        // Decides whether a menu entry is shown and selectable; paintMenu skips and moveCursor
        // passes over ids that give false.
        if (id == -1) {
            return false;
        }
        // Item 315 on screen 600 appears only in mode 2.
        if (id == 315 && this.screenId == 600 && GameCanvas.gameVars[12] != 2) {
            return false;
        }
        if (id == -4000) {
            return GameCanvas.linkMode >= 1;
        }
        if (id == 303) {
            return this.allUnlocked;
        }
        if (id == 379) {
            return this.newBest;
        }
        return true;
    }

    static {
        keyBits = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432 };
        // 59 static image slots; loadResources fills 16 to 24, 42 and 47 to 53.
        cardImages = new Image[59];
        gameVars = new int[44];
        balanceParams = new byte[5];
        pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
        pngEnd = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        pngGamma = new byte[] { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
        digitBuffer = new char[6];
        textBuffer = new char[4];
        // -1 makes openScreen(352) call loadLinkConfig.
        GameCanvas.linkMode = -1;
        // White until loader stage 1 sets -1.
        GameCanvas.backgroundColor = 16777215;
    }

    // Открывает экран: ведёт историю экранов и настраивает софт-клавиши
    private int openScreen(final int screen) {
        // These screens need the menu subtype 4096 before they are built; other screens keep the
        // current state.
        if (screen == 352 || screen == 432 || screen == 400 || screen == -1 || screen == 312 || screen == 192) {
            this.setState(4096);
            // Screen 352 starts a fresh history and drops cursorImage. A linkMode of -1, its
            // static initial value, triggers loadLinkConfig.
            if (screen == 352) {
                this.historyCount = 0;
                this.cursorImage = null;
                if (GameCanvas.linkMode == -1) {
                    this.loadLinkConfig();
                }
            }
            // Screen 312 cuts the history back to its first entry before it is pushed, so Back
            // from it returns there; screens 192 and 352 reset the page to 0.
            if (screen != 192 && screen != 352) {
                if (screen == 312) {
                    this.historyCount = 1;
                }
            }
            else {
                this.menuCursor = 0;
            }
        }
        this.pendingKey = -1;
        // While saveNeeded is set, screens 352, 312 and 432 are not opened now. The id waits in
        // pendingKey and -1 is returned.
        if (this.saveNeeded && (screen == 352 || screen == 312 || screen == 432)) {
            // экран откроется позже, после сохранения
            this.pendingKey = screen;
            this.startLoading(3);
            return -1;
        }
        // Trick names load once, on the first screen opened, from strings 500 to 528.
        if (this.trickNames == null) {
            this.trickNames = new String[29];
            for (int i = 0; i <= 28; ++i) {
                this.trickNames[i] = this.resolveText(i + 500);
            }
        }
        // A screen is pushed only when it differs from the top entry, and 432 is never pushed.
        if ((this.historyCount == 0 || screen != this.screenHistory[this.historyCount - 1]) && screen != 432) {
            this.screenHistory[this.historyCount++] = screen;
        }
        this.screenId = screen;
        this.screenData = this.buildScreenData(screen);
        // Word 3 of the screen header is the item selected on entry; set screen 312 selects the
        // current set instead.
        this.screenParam = this.screenData[3];
        if (this.screenId == 312) {
            this.screenParam = GameCanvas.gameVars[11];
        }
        this.setupSoftKeys();
        this.dirty = true;
        // Scroll offset and idle countdown restart, so a new screen begins at its top with a
        // 60-step pause before auto-scroll.
        GameCanvas.gameVars[2] = 0;
        GameCanvas.gameVars[6] = 60;
        return screen;
    }

    // Назначает софт-клавиши по описанию текущего экрана
    private void setupSoftKeys() {
        // The two soft-key records follow the screenData[2] item records, four ints each: label,
        // side, action, command. A record with side 0 leaves its key empty.
        this.clearSoftKeys();
        int offset = 4 + this.screenData[2] * 4;
        if (this.screenId == 312) {
            // On screen 312 the second soft key is installed only when isLocked() is
            // false. This writes into the fresh copy from buildScreenData, so screenTable is
            // unchanged.
            this.screenData[offset + 1 + 4] = this.isLocked() ? 0 : 1;
        }
        if (this.screenData[offset + 1] != 0) {
            this.setSoftKey(this.screenData[offset + 0], this.screenData[offset + 1], this.screenData[offset + 2], this.screenData[offset + 3]);
        }
        offset += 4;
        if (this.screenData[offset + 1] != 0) {
            this.setSoftKey(this.screenData[offset + 0], this.screenData[offset + 1], this.screenData[offset + 2], this.screenData[offset + 3]);
        }
        this.setSoftKeysEnabled(true);
    }

    // Записывает софт-клавишу в левый или правый слот
    private void setSoftKey(final int label, final int side, final int action, final int value) {
        // Soft keys are disabled first; callers enable them again once both keys are set.
        this.setSoftKeysEnabled(false);
        // Odd side values write softKeyRecords[8..11] and even ones write softKeyRecords[4..7]. For example, side 1
        // starts at 8 and side 2 at 4.
        int pos = 4 + (side & 1) * 4;
        this.softKeyRecords[pos++] = label;
        this.softKeyRecords[pos++] = side;
        this.softKeyRecords[pos++] = action;
        this.softKeyRecords[pos] = value;
        // softKeyRecords[2] counts setSoftKey calls.
        this.softKeyRecords[2]++;
        // Side 2 labels keyMap[1], drawn on the right; every other side labels keyMap[0], drawn on
        // the left.
        final int slot = side == 2 ? 1 : 0;
        if (this.keyMap[slot] != label) {
            this.keyMap[slot] = label;
        }
    }

    // Копирует описание экрана из таблицы, добавляя служебные пункты для экранов 96 и 600
    private int[] buildScreenData(final int screen) {
        // screenTable holds each screen at offset screen: a 4-int header (title, flags, item
        // count, first selection), then item count + 2 records of 4 ints, the last two being the
        // soft keys. A fresh copy is returned, so callers may change it.
        int extraCount = 0;
        // For a screen with 3 items this is 4 + 5 * 4 = 24 ints.
        final int baseLength = 4 + (this.screenTable[screen + 2] + 2) * 4;
        final boolean addExit = screen == 600;
        final boolean addArrows = screen == 96 || screen == 600;
        if (addExit) {
            extraCount++;
        }
        if (addArrows) {
            extraCount++;
            extraCount++;
        }
        final int[] data = new int[baseLength + extraCount * 4];
        // Added records go right after the header, ahead of the table's own items, and data[2]
        // grows to match. Screen 600 gets an item labelled 352 that runs command 1073741831;
        // screens 96 and 600 get items 320 and 321 whose commands 0x4000100 and 0x4000200 toggle
        // settings 1 and 2.
        if (extraCount != 0) {
            System.arraycopy(this.screenTable, screen, data, 0, 4);
            data[2] += extraCount;
            int pos = 4;
            if (addExit) {
                data[4] = 352;
                data[6] = 2;
                data[7] = 1073741831;
                pos += 4;
            }
            if (addArrows) {
                data[pos + 0] = 320;
                data[pos + 2] = 2;
                data[pos + 3] = 67109120;
                pos += 4;
                data[pos + 0] = 321;
                data[pos + 2] = 2;
                data[pos + 3] = 67109376;
                pos += 4;
            }
            System.arraycopy(this.screenTable, screen + 4, data, pos, baseLength - 4);
        }
        else {
            System.arraycopy(this.screenTable, screen, data, 0, baseLength);
        }
        // On screen 524 the second soft key loses its side, and so its key, unless linkMode is 3.
        if (screen == 524 && GameCanvas.linkMode != 3) {
            data[4 + (data[2] + 1) * 4 + 1] = 0;
        }
        return data;
    }

  /**
   * Commands with bit 30 set are fixed actions chosen by exact value; any other command is routed
   * by its high 16 bits with the low bits as its argument. A case that breaks out of the first
   * switch goes Back through popScene.
   */
  private void handleCommand(int cmd)
  {
    // Clearing catchUpAllowed ends the catch-up loop in accumulateInput for this batch.
    catchUpAllowed = false;
    if ((cmd & 0x40000000) != 0)
    {
      switch (cmd)
      {
      // Starts mode 0: the set screen once the intro pages were read, otherwise page screen 64.
      case 1073741824:
        gameVars[12] = 0;
        if (introDone)
        {
          openScreen(312);
          return;
        }
        openScreen(64);
        return;
      case 1073741825:
        return;
      case 1073741826:
        // Starts mode 2 through screen 292.
        gameVars[12] = 2;
        openScreen(292);
        return;
      case 1073741827:
      {
        // Next intro page. After page 3 the intro counts as read and a save is due; reached from
        // deeper than two screens it goes Back, otherwise to set screen 312.
        if (menuCursor == 3)
        {
          introDone = true;
          saveNeeded = true;
          if (historyCount > 2)
            break;
          openScreen(312);
          return;
        }
        menuCursor++;
        openScreen(screenId);
        return;
      }
      case 1073741828:
        // Screen 224 opens only for a set that isLocked allows.
        if (!isLocked())
        {
          openScreen(224);
        }
        return;
      case 1073741829:
      // Starts a round: music off, gameplay subtype 8192, and loader stage 2 runs startNewRound;
      // the history keeps only its first entry.
      case 1073741839:
        playTrack(-1, false);
        setState(8192);
        startLoading(2);
        historyCount = 1;
        return;
      case 1073741830:
        // Music off, state id 2 and screen 600, which paintFrame draws as a menu over the gameplay
        // subtype.
        playTrack(-1, false);
        setStateBase(2);
        startGame();
        clearScroll();
        openScreen(600);
        return;
      case 1073741831:
        /* Pause / Continue */
        clearSoftKeys();

        // Resumes the saved state id. Id 1 is replaced by 4, whose step shows message 395 until it
        // is dismissed and then returns to gameVars[9].
        int state = (gameVars[9] != 1) ? gameVars[9] : 4;
        setStateBase(state);

        startGame();
        // Rebuilds the branch soft keys of the current row without resetting the choice.
        updateSelection(false);
        return;
      case 1073741832:
        // Wipes progress, marks a save and returns to screen 352.
        resetSettings();
        saveNeeded = true;
        openScreen(352);
        return;
      case 1073741833:
      {
        playTrack(-1, false);
        // Result track: 45 unless a new best or a new objective bit below switches it to 44.
        resultSound = 45;
        newBest = false;
        // menuValues keeps two ints per group and level: the best score, then a six-bit objective
        // mask. Group 1, level 2 gives index (3 + 2) * 2 = 10 for the best and 11 for the mask.
        if (gameVars[14] > menuValues[(gameVars[12] * 3 + gameVars[11]) * 2 + 0])
        {
          menuValues[(gameVars[12] * 3 + gameVars[11]) * 2 + 0] = gameVars[14];
          newBest = true;
          resultSound = 44;
        }
        // Taken before the mask is merged, so levelUnlocked is set only when this result crosses the
        // threshold.
        boolean wasLocked = gameVars[11] < 2 && countBits(gameVars[11]) < 3 + gameVars[11];
        int oldMask = menuValues[(gameVars[12] * 3 + gameVars[11]) * 2 + 1];
        // Any objective bit new to this entry also earns track 44.
        for (int bit = 0; bit < 6; bit++)
        {
          if ((oldMask & 1 << bit) == 0 && (gameVars[15] & 1 << bit) != 0)
          {
            resultSound = 44;
          }
        }
        menuValues[(gameVars[12] * 3 + gameVars[11]) * 2 + 1] |= gameVars[15];
        // Once true it is not recomputed here; otherwise it is rebuilt from the masks of the three
        // mode-0 sets.
        if (!allUnlocked)
        {
          allUnlocked = true;
          for (int level = 0; level < 3; level++)
          {
            if (menuValues[2 * level + 1] != 63)
            {
              allUnlocked = false;
            }
          }
        }
        levelUnlocked = wasLocked && countBits(gameVars[11]) >= 3 + gameVars[11];
        saveNeeded = true;
        // Modes 0 and 1 go to screen 432, mode 2 to screen 400.
        openScreen(gameVars[12] < 2 ? 432 : 400);
        System.gc();
        return;
      }
      case 1073741834:
        // Screen 336 is shown once after a set became available, then the set screen.
        if (levelUnlocked)
        {
          levelUnlocked = false;
          openScreen(336);
        }
        else
        {
          openScreen(312);
        }
        System.gc();
        return;
      case 1073741835:
        // Previous page; at page 0 it goes Back instead.
        if (menuCursor == 0)
          break;
        menuCursor--;
        openScreen(screenId);
        return;
      case 1073741836:
        // Next page; at page 3 it goes Back instead.
        if (menuCursor == 3)
          break;
        menuCursor++;
        openScreen(screenId);
        return;
      case 1073741837:
        // Opens the link address and ends the application.
        openUrl(linkTexts[2]);
        return;
      case 1073741840:
        openScreen(352);
        System.gc();
        return;
      case 1073741846:
        return;
      case 1073741847:
        openScreen(312);
        return;
      case 1073741848:
        return;
      case 1073741849:
      case 1073741851:
        openUrl(linkTexts[2]);
        return;
      case 1073741852:
        popScene();
        return;
      case 1073741853:
        // Link screen by linkMode: 3 or above opens 572 with a 40-step scroll pause, 2 opens 540
        // and anything else 524.
        if (linkMode >= 3)
        {
          openScreen(572);
          gameVars[6] = 40;
          return;
        }
        if (linkMode != 2 && linkMode != 4)
        {
          openScreen(524);
          return;
        }
        openScreen(540);
        return;
      case 1073741854:
        break;
      default:
        return;
      }
      popScene();
      return;
    }

    switch (cmd & 0xFFFF0000)
    {
    // 0x10000: stores the low bit as setting 1 and moves to state 2.
    case 65536:
      midlet.setSetting(1, cmd & 1);
      setState(2);
      return;
    case 262144:
      // 0x40000: opens the screen in the low 16 bits; the slot the new screen is pushed into
      // starts with selection -1.
      historyStates[historyCount] = -1;
      openScreen(cmd & 0xFFFF);
      return;
    // 0x80000 goes Back.
    case 524288:
      popScene();
      return;
    case 1048576:
      // 0x100000 runs the selected item, or the item in the low bits when that is above 0.
      if ((cmd & 0xFFFF) > 0)
        screenParam = cmd & 0xFFFF;
      runMenuItem(screenParam);
      return;
    case 8388608:
      // 0x800000 quits.
      quitApp();
      return;
    case 67108864:
    {
      // 0x4000000 toggles the setting whose id sits in bits 8-15: it writes back the value
      // isSettingClear returns for that id, stops music first for setting 1, and buzzes 250 ms
      // when setting 2 ends up 1.
      int id = (cmd & 0xFF00) >> 8;
      if (id == 1)
        playTrack(-1, false);
      midlet.setSetting(id, midlet.isSettingClear(id));
      if (id == 2)
      {
        if (midlet.getSetting(2) == 1)
        {
          vibrate(250);
        }
      }

      dirty = saveNeeded = true;
    }
      break;
    }
  }

  private boolean findButton(int mode)
  {
    // Marks as selectedItem the soft-key record whose side equals 1 for mode 1, or 2 for any other
    // mode; when both match the later record wins. It returns false in every case.
    final int realMode = (mode == 1) ? 1 : 2;
    for (int i = 0; i < 2; i++)
    {
      if (softKeyRecords[4 + i * 4 + 1] == realMode)
      {
        selectedItem = i;
      }
    }
    return false;
  }

  private void moveCursor(long pressedKeys)
  {
    // Bits 8 and 19 step down and bits 2 and 18 step up; other keys leave the cursor alone.
    if ((pressedKeys & 0xC0104L) == 0)
    {
      return;
    }
    final int direction = (pressedKeys & 0x80100L) != 0 ? 1 : -1;
    /* Skip entries that cannot be selected */
    do
    {
      screenParam = (screenParam + direction + screenData[2]) % screenData[2];
    } while (screenData[4 + screenParam * 4 + 2] != 2 &&
             screenData[4 + screenParam * 4 + 2] != 4 ||
           !isKeyEnabled(screenData[4 + screenParam * 4 + 0]));
    if (screenId == 312)
    {
      gameVars[11] = screenParam;

      setupSoftKeys();
    }
  }

  private synchronized void accumulateInput(long ticks, int state, long heldKeys, long pressedKeys)
  {
    // The static pauseTime and startTime carry bits in from elsewhere; both are cleared after the
    // first step is dispatched.
    heldKeys |= pauseTime;
    pressedKeys |= startTime;
    boolean gameRunning = state == 536879105;
    if (gameRunning)
    {
      ticks = (ticks * 180) >> 8;
      if (timeBank + ticks > 200)
      {
        ticks = (200 - timeBank);
      }
    }
    timeBank += ticks;
    /* Input is handed on in steps of 50 ms */
    if (timeBank < (1000 / 20))
    {
      bufferedHeldKeys |= heldKeys;
      bufferedPressedKeys |= pressedKeys;
    }
    else
    {
      heldKeys |= bufferedHeldKeys;
      pressedKeys |= bufferedPressedKeys;
      bufferedHeldKeys = 0;
      bufferedPressedKeys = 0;
      int step = 0;
      this.catchUpAllowed = true;
      // The first step always runs. Further catch-up steps run only while this.catchUpAllowed
      // stays true, four at most. handleCommand clears this.catchUpAllowed, so after a command the
      // rest of the banked time is used up without dispatching.
      do
      {
        timeBank -= (1000 / 20);
        if (step == 0 || (this.catchUpAllowed && step < 4))
        {
          dispatchInput((1000 / 20), state, heldKeys, pressedKeys);
          pressedKeys = 0;
          pauseTime = 0;
          startTime = 0;
        }
        ++step;
      } while (timeBank >= (1000 / 20));
    }

    // Timers advance only when both currentState and state are 536879105.
    if (currentState == 536879105)
    {
      if (currentState == state)
      {
        updateTimers(ticks, state & 0xFFF);

        // When updateTimers found roundPosition past animEndTime, one extra zero-time step with
        // no keys follows in the same call.
        if (unitEnded)
        {
          dispatchInput(0, state, 0, 0);
          updateTimers(0, state & 0xFFF);

          unitEnded = false;
        }
      }
    }
  }

  /**
   * state packs a category in bits 28-31, a subtype in bits 12-15 and a state id in bits 0-11.
   * heldKeys and pressedKeys hold key bits.
   */
  private void dispatchInput(long ticks, int state, long heldKeys, long pressedKeys)
  {
    final int stateId = state & 0xFFF;
    final int category = state & 0xF0000000;
    final int subtype = state & 0xF000;

    gameVars[10]++;
    if (pendingKey != -1)
    {
      switch (category)
      {
      case 536870912:
        if (subtype != 4096)
        {
          setState(4096);
        }
        openScreen(pendingKey);
        break;
      }
      return;
    }

    boolean buttonValid = selectedItem != -1;
    if (buttonValid)
    {
      if (category != 536870912)
      {
        buttonValid = false;
      }
      if (subtype == 8192)
      {
        if (stateId != 2)
        {
          buttonValid = false;
        }
      }
      int infoStringId;

      if (buttonValid && (infoStringId = softKeyRecords[4 + selectedItem * 4 + 3]) != 0)
      {
        handleCommand(infoStringId);
        selectedItem = -1;
        catchUpAllowed = false;
        return;
      }

      if (state != 536879105)
      {
        selectedItem = -1;
      }
    }

    boolean selectKey = (pressedKeys & 0x100020L) != 0;
    if (selectKey &&
         category == 536870912 &&
         (subtype != 8192 ||
         stateId == 2))
    {
      if (softKeyRecords[5] == 1 || softKeyRecords[9] == 1)
      {
        findButton(1);

      }
    }

    if ((state & 0xF000F000) == 536879104 &&
         stateId != 2)
    {
      if (stateId != 4)
      {
        gameVars[9] = stateId;
        if (gameVars[12] == 0 && stateId != 5)
        {
          if (softKeyRecords[2] == 0)
            updateSelection(false);
        }
        else if (softKeyRecords[2] != 0)
        {
          clearSoftKeys();
        }
      }
      if (pauseRequested)
      {
        pauseRequested = false;
        handleCommand(1073741830);
        return;
      }
      else if ((pressedKeys & 3072) != 0)
      {
        // Key bits 0xC00 also leave the game, the same as when pauseRequested is set.
        handleCommand(1073741830);
        return;
      }

      updateState(stateId, heldKeys, pressedKeys);

      if ((cheatFlags & 4) != 0)
      {
        gameVars[1] = 500000;
        gameVars[26] = 31;
        gameVars[39] = 1;
        gameVars[40] = 0;
        gameVars[0] = 0;
      }
      else if ((cheatFlags & 8) != 0)
      {
        soundEnabled = !soundEnabled;
        cheatFlags = 0;
      }
      else if ((cheatFlags & 16) != 0)
      {
        vibrationEnabled = !vibrationEnabled;
        cheatFlags = 0;
      }
    }
    else
    {
      pauseRequested = false;
      handleEvent(state, heldKeys, pressedKeys);
      if ((cheatFlags & 1) != 0)
      {
        if (screenId == 312)
        {
          unlockedMask |= 1 << screenParam;
          saveNeeded = true;
          openScreen(312);
        }
        else if (screenId == 352)
        {
          allUnlocked = true;
          saveNeeded = true;
          openScreen(352);
        }
        cheatFlags = 0;
        return;
      }
      else if ((cheatFlags & 2) != 0)
      {
        cheatFlags = 0;
      }
    }
  }

  private synchronized void paintFrame(Graphics realGraphics, int state)
  {
    if (realGraphics == null)
      return;

    // flashTimer is advanced by handleEvent, not here.
    if (flashTimer % 10 == 0)
    {
      System.gc();
    }
    realGraphics.setClip(0, 0, 128, 128);

    if ((state & 0xF0000000) == 268435456 &&
        (state & 0xF000) != 0 || pendingKey != -1)
    {
      drawProgressBar(realGraphics, 0xCC3333, 0xCCCCCC);
      return;
    }
    else if ((state & 0xF0000000) == 0)
    {
      return;
    }

    final int stateId = state & 0xFFF;

    realGraphics.setFont(font);

    final int subtype = state & 0xF000;

    switch (subtype)
    {
    case 0:
      if (stateId != 1 && stateId != 5)
      {
        if (state == 536870916 &&
            elapsedMillis > 3000 &&
            cursorImage != null)
        {
          realGraphics.setColor(0xCC3333);

          realGraphics.fillRect(0, 0, 128, 128);
          if (cursorImage != null)
          {
            realGraphics.drawImage(cursorImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
          }

          backgroundImage = null;
          backgroundColor = 0;
          break;
        }

        if (backgroundImage != null)
        {
          realGraphics.setColor(backgroundColor);
          realGraphics.fillRect(0, 0, 128, 128);
          realGraphics.drawImage(backgroundImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
        if ((state & 0xF0000000) == 268435456)
        {
          drawProgressBar(realGraphics, 0xFF3333, 0xFFFFFF);
        }
        break;
      }
      paintMenu(realGraphics, state);
      break;
    case 8192:
      if (stateId != 2)
      {
        paintBoard(realGraphics);
        break;
      }
    case 4096:
      paintMenu(realGraphics, state);
      break;
    default:
      break;
    }
    /* Anything but the running game screen */
    boolean dialogActive = subtype != 8192 || stateId == 2;

    if (dialogActive || gameVars[12] == 0)
    {
      /* Buttons blink while the game is running */
      boolean blinkOff = !dialogActive && gameVars[24] == 21 &&
                             (gameVars[10] & 0x08) == 0x08;

      if (softKeyRecords[5] != 0)
      {
        // The sides cross over here: the side-2 (right-hand) button is checked against leftButtonItem
        // and the other against rightButtonItem, so in the blink-off phase the chosen button is hidden.
        if (!blinkOff || chosenButtonItem == (softKeyRecords[5] == 2 ? leftButtonItem : rightButtonItem))
          drawSoftKey(realGraphics, softKeyRecords[5] == 2);
      }
      if (softKeyRecords[9] != 0)
      {
        if (!blinkOff || chosenButtonItem == (softKeyRecords[9] == 2 ? leftButtonItem : rightButtonItem))
          drawSoftKey(realGraphics, softKeyRecords[9] == 2);
      }
    }
  }

  private String resolveText(final int id)
  {
    String txt = null;
    if (id >= 0)
    {
      txt = midlet.getString(id);

      switch (id)
      {
      case 378:
      {
        int realLevelId = 345 + gameVars[11] + 1;
        txt = replaceFirst(txt,
                            "%A",
                            midlet.getString(realLevelId));
        break;
      }
      case 423:
        txt = replaceFirst(txt,
                            "%A",
                            String.valueOf(configData[gameVars[11] * 3]));
        break;
      case 424:
        txt = replaceFirst(txt,
                            "%A",
                            String.valueOf(configData[gameVars[11] * 3 + 1]));
        break;
      case 425:
        txt = replaceFirst(txt,
                            "%A",
                            String.valueOf(configData[gameVars[11] * 3 + 2]));
        break;
      }
    }
    else if (id == -3000)
    {
      int chapterId = 390 + menuCursor;
      txt = midlet.getString(chapterId);
    }
    else if (id == -3001)
    {
      int questId = 400 + menuCursor;
      txt = midlet.getString(questId);
    }
    else if (id == -2001)
    {
      formatTime(gameVars[13]);
      txt = new String(textBuffer);
    }
    else if (id == -2003)
    {
      txt = String.valueOf(menuValues[(gameVars[12] * 3 + gameVars[11]) * 2 + 0]);
    }
    else if (id == -2004)
    {
      txt = String.valueOf(gameVars[14]);
    }
    else if (id == -5006)
    {
      int graffitiId = 428 + gameVars[11];
      txt = midlet.getString(graffitiId);
    }
    else if (id == -4000)
    {
      txt = linkTexts[0];
    }
    else if (id == -4001)
    {
      if (linkMode == 3)
      {
        txt = midlet.getString(384);
      }
      else
      {
        txt = linkTexts[1];
      }
    }
    return txt;
  }

  private void paintMenu(Graphics realGraphics, int state)
  {
    final int layout = screenData[1] & 0xFF;

    realGraphics.setColor(0);
    realGraphics.fillRect(0, 0, 128, 128);

    final int textTop = gameVars[4] + 2;
    final int listTop = 7 + textTop + 3;

    final int windowHeight = 6 * (gameVars[4] + 1);

    int y = listTop;
    int listHeight = 0;
    int cursorOffset = 0;

    /* First pass measures the entries, second pass draws them */
    for (int i = 0; i < 2; i++)
    {
      int listY = listTop;
      if (i == 1)
      {
        if (listHeight <= windowHeight)
        {
          listY += (windowHeight - listHeight) >> 2;
        }
      }

      int passStartY = y;
      if (i == 1)
      {
        if (layout != 10)
        {
          if (screenParam >= 0 && listHeight > windowHeight)
          {
            gameVars[2] = cursorOffset - (windowHeight >> 1) << 8;
          }
          if (listHeight > windowHeight &&
               gameVars[2] >= 0)
          {
            if (gameVars[2] > (listHeight - windowHeight) << 8)
            {
              gameVars[2] = (listHeight - windowHeight) << 8;
            }
          }
          else
          {
            gameVars[2] = 0;
          }
          y = listY - (gameVars[2] >> 8);
        }
      }
      for (int item = 0; item < screenData[2]; item++)
      {
        final int buttonId = screenData[4 + item * 4 + 0];
        if (!isKeyEnabled(buttonId))
        {
          continue;
        }

        if (dirty && i == 0)
        {
          String txt = resolveText(buttonId);

          if ((screenData[4 + item * 4 + 3] & 0x4000000) > 0)
          {
            txt += ": " + resolveText((midlet.getSetting((screenData[
                4 + item * 4 + 3] & 0xFF00) >> 8)) == 0 ?
                                       355 : 354);
          }
          if (screenId == 312)
          {
            // Locked levels show ????? unless their bit in unlockedMask is set.
            if (item != 0 &&
                 countBits(item - 1) < 2 + item &&
                 (unlockedMask & 1 << item) == 0)
            {
              txt = "?????";
            }
          }
          if (txt != null)
          {
            int off = 96;
            if (screenId == 432 ||
                 screenId == 224)
            {
              off = 96 - (charWidth('X') << 1);
            }
            setMessage(txt, item + 1, off);
          }
        }

        charWidth('0');

        if (buttonId >= -5005 && buttonId <= -5000)
        {
          int markY = y + (gameVars[4] + 1) *
                  (textLines[item].length - 1);

          if (i == 1 &&
              (menuValues[(gameVars[12] * 3 + gameVars[11]) * 2 + 1]
               >> (-buttonId - 5000) &
               1) != 0)
          {
            realGraphics.setColor(0xCC3333);
            realGraphics.drawString("X",
                                     126,
                                     markY + 2,
                                     24);
          }

          y += (gameVars[4] + 1) *
                  (textLines[item].length);
        }
        else if (buttonId >= 500 && buttonId <= 528)
        {
          int itemIndex = buttonId - 500;

          byte unit = envelopeData[itemIndex * 3];
          if (screenId == 0)
          {
            y = drawTextLines(realGraphics,
                    item + 1,
                    y,
                    screenData[4 + item * 4 + 2] + (screenParam == item ? 1 : 0),
                    i);

            if (screenParam == item)
            {
              cursorOffset = y - passStartY - 8;
            }
          }
          else
          {
            int nextY = drawTextLines(realGraphics,
                                 item + 1,
                                 y,
                                 -1,
                                 i);
            if (i == 1 &&
                 unitBytes[0 + (unit << 3)] ==
                 4)
            {
              /* Count the symbols packed into the two sequence words */
              int pos;
              for (pos = 0; pos < 8 &&
                   unitInts[((pos & 4) == 0 ? 1 : 0) + (unit << 2)] >> ((pos & 3) << 3) != 0; pos++)
              {
              }

              int padStep = 90 /
                             pos;

              realGraphics.setColor(0xFFFFFF);
              for (int spriteIdx = 0; spriteIdx < pos; spriteIdx++)
              {
                drawSymbol(realGraphics,
                                  41 + padStep * spriteIdx,
                                  nextY + 3,
                                  keyToSymbol(unitInts[((spriteIdx & 4) == 0 ? 1 : 0) + (unit << 2)] >> ((spriteIdx & 3) << 3) & 0xFF));
              }
            }

            y = nextY + (gameVars[4] + 1);
          }
        }
        else
        {
          y = drawTextLines(realGraphics,
                    item + 1,
                    y,
                    screenData[4 + item * 4 + 2] + (screenParam == item ? 1 : 0),
                    i);

          if (screenParam == item)
          {
            cursorOffset = y - passStartY - 8;
          }
        }

        if (buttonId == 379)
        {
          y += gameVars[4] + 1;
        }
      }
      if (i == 0)
      {
        listHeight = y - passStartY;
      }
      else if ((gameVars[10] & 8) == 8 &&
                listHeight > windowHeight)
      {
        /* Scroll arrows */
        final int arrowX = 14 - (gameVars[4] >> 1);
        realGraphics.setColor(0xFFFFFF);
        if (gameVars[2] != 0)
        {
          drawSymbol(realGraphics,
                            arrowX,
                            listY + 1,
                            26);
        }
        if (gameVars[2] <
             ((listHeight - windowHeight) << 8))
        {
          drawSymbol(realGraphics,
                            arrowX,
                            listY +
                            (windowHeight - 4),
                            27);
        }
      }
    }
    realGraphics.setColor(0);
    realGraphics.fillRect(0,
                          0,
                          128,
                          listTop);
    realGraphics.fillRect(0,
                          listTop + windowHeight,
                          128,
                          128);

    if (dirty)
    {
      String textValue = resolveText(screenData[0]);
      /* If has page counter */
      if (screenId == 128)
      {
        textValue += " " + (menuCursor + 1) + "/" + 4;
      }
      else if (screenId == 64)
      {
        textValue += " " + (menuCursor + 1) + "/" + 4;
      }
      setMessage(textValue, 0, 96);
    }

    realGraphics.setColor(0xCC3333);
    realGraphics.fillRect(7,
                           7,
                           95,
                           textTop);

    drawTextLines(realGraphics,
                   0,
                   7 +
                   ((textTop - gameVars[4]) >> 1) +
                   (0),
                   6,
                   1);

    if (screenId == 524 && linkImage != null)
    {
      realGraphics.setColor(0);
      realGraphics.fillRect(0, 0, 128, 128);
      realGraphics.drawImage(linkImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
    }

    if (layout == 10 && linkImage != null)
    {
      realGraphics.setColor(0);
      realGraphics.fillRect(0, 0, 128, 128);
      realGraphics.drawImage(linkImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
    }
    dirty = false;
  }

  private void handleEvent(final int state, long heldKeys, long pressedKeys)
  {
    flashTimer++;
    if (state == 1)
    {
      openScreen(16);
      startGame();
      return;
    }
    final int category = state & 0xF0000000;
    if ((state & 0xF000) != 4096 && state != 536870913 && state != 536879106 && state != 536870917)
    {
      switch (state)
      {
      case 0:
        startLoading(-1);
        return;
      case 2:
        startLoading(-5);

        elapsedMillis = 0;
        return;
      case 3:
        startLoading(1);
        return;
      case 4:
        startLoading(-2);
        return;
      case 5:
        openScreen(-1);
        startGame();
        return;
      case 6:
        startLoading(4);
        return;
      case 536870912:
        setState(1);
        return;
      case 536870914:
        if (elapsedMillis > 3000)
        {
          setState(3);
          return;
        }
        break;
      case 536870915:
        setState(6);
        return;
      case 536870916:
        // softKeyRecords[7] and softKeyRecords[11] hold the commands of both buttons. If neither has one, message
        // 351 is shown. 262496 is 0x40000 | 352: it opens screen 352 without a history entry.
        if (softKeyRecords[7] == 0 &&
             softKeyRecords[11] == 0)
        {
          setSoftKey(351, 1, 0, 262496);
          setSoftKeysEnabled(true);
        }
        break;
      case 536870918:
        if (elapsedMillis > 6000)
        {
          setState(4);
          return;
        }
        break;
      default:
        break;
      }
      return;
    }
    switch (category)
    {
    case 0:
      startGame();
      return;
    case 536870912:
      if (screenId == 352)
      {
        playTrack(42, false);
      }
      if (screenId == 336)
      {
        playTrack(43, false);
      }
      if (screenId == -1 ||
           screenId == 432 ||
           screenId == 400)
      {
        playTrack(resultSound, false);
      }
      switch (screenData[1] & 0xFF)
      {
      case 6:
        moveCursor(pressedKeys);
        return;
      case 7:
        return;
      case 8:
        return;
      case 9:
        return;
      case 10:
        return;
      default:
        if (screenParam < 0)
        {
          /* Free scrolling when no entry is selectable */
          if ((heldKeys & 0x80100L) != 0)
          {
            gameVars[2] += 512;
            gameVars[6] = 40;
            return;
          }
          if ((heldKeys & 0x40004L) != 0)
          {
            gameVars[2] -= 512;
            gameVars[6] = 40;
            return;
          }
          if (gameVars[6] == 0)
          {
            gameVars[2] += 192;
            return;
          }
          gameVars[6]--;
          return;
        }
        moveCursor(pressedKeys);
        return;
      }
    default:
      break;
    }
  }

	/**
	 * True when the current set's bit in the mask is clear and the previous set has fewer than
	 * 2 + set marks.
	 */
	private boolean isLocked() {
		if ((this.unlockedMask & 1 << gameVars[11]) != 0)
			return false;
		if (gameVars[11] != 0 && countBits(gameVars[11] - 1) < 2 + gameVars[11])
			return true;
		return false;
	}

	/**
	 * Counts the set bits in the second stat word of the given entry.
	 */
	private int countBits(int index) {
		int count = 0;
		for (int m = this.menuValues[index * 2 + 1]; m != 0; m >>= 1)
			count += m & 1;
		return count;
	}

	/**
	 * Lays out (and, when doDraw is 1, draws) a block of text lines; fills a highlight behind
	 * aligns 3 and 5 and returns y after the block.
	 */
	private int drawTextLines(Graphics graphics, int blockIdx, int y, int align, int doDraw) {
		if (doDraw == 1 && (align == 3 || align == 5)) {
			final int highlightWidth = (align == 3) ? 90 : 100;
			graphics.setColor(13382451);
			graphics.fillRect(14, y, highlightWidth, (gameVars[4] + 1) * this.textLines[blockIdx].length - 1);
		}
		int startY = y;
		for (int i = 0; i < this.textLines[blockIdx].length; i++) {
			if (y > 0) {
				int lineW = stringWidth(this.textLines[blockIdx][i]), lx;
				if (align == 6)
					lx = 16;
				else if (align == 14)
					lx = 128 - lineW >> 1;
				else if (align == 12)
					lx = 16 + (96 - lineW);
				else
					lx = 16;
				// right-aligned lines that would overlap the previous one move down a row
				if (align == 12 && this.lastBlockY == startY && lx < this.lastLineRight)
					y += gameVars[4] + 1;
				if (doDraw == 1 && y < 128 && y > 0)
					drawText(graphics, this.textLines[blockIdx][i], lx, y);
				this.lastLineRight = lx + lineW;
			}
			if (y > 128) {
				y += (gameVars[4] + 1) * (this.textLines[blockIdx].length - i);
				break;
			}
			y += gameVars[4] + 1;
		}
		if (align == 10 || align == 4
				|| align == 5)
			y = startY;
		return this.lastBlockY = y;
	}

	/**
	 * Writes the settings record: version, two flags, the bit mask and every level stat.
	 */
	private void saveSettings() {
		try {
			Thread.sleep(500L);
		} catch (Exception exception) {

		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(3);
			out.writeByte(this.introDone ? 1 : 0);
			out.writeByte(this.allUnlocked ? 1 : 0);
			out.writeByte(this.unlockedMask);
			for (int i = 0; i < this.menuValues.length; i++) {
				out.writeByte(this.menuValues[i] >> 24);
				out.writeByte(this.menuValues[i] >> 16);
				out.writeByte(this.menuValues[i] >> 8);
				out.writeByte(this.menuValues[i]);
			}
		} catch (Exception exception) {

		}
		this.midlet.setSlot(0, bytes.toByteArray(), true);
	}

	/**
	 * Loads the settings record; resets to defaults when it is missing, of another version or unreadable.
	 */
	private void loadSettings() {
		boolean ok = false;
		byte[] bytes;
		DataInputStream in;
		if ((bytes = this.midlet.getSlot(0)) != null)
			try {
				if ((in = new DataInputStream(new ByteArrayInputStream(bytes))).readByte() == 3) {
					this.introDone = (in.readByte() == 1);
					this.allUnlocked = (in.readByte() == 1);
					this.unlockedMask = in.readByte();
					for (int i = 0; i < this.menuValues.length; i++)
						this.menuValues[i] = (in.readByte() & 0xFF) << 24
								| (in.readByte() & 0xFF) << 16
								| (in.readByte() & 0xFF) << 8
								| in.readByte() & 0xFF;
					ok = true;
				}
			} catch (Exception exception) {

			}
		if (!ok)
			resetSettings();
	}

	/**
	 * Resets all settings and stored progress to defaults.
	 */
	private void resetSettings() {
		this.introDone = false;
		this.allUnlocked = false;
		this.unlockedMask = 0;
		for (int i = 0; i < 18; i++)
			this.menuValues[i] = 0;
		gameVars[11] = 0;
		this.midlet.setSetting(2, 1);
	}

	/**
	 * Asks for the pause screen and clears the keys; always returns true.
	 */
	private boolean requestPause() {
		this.pauseRequested = true;
		clearKeys();
		return true;
	}

	/**
	 * Loads url.dat to find the configured link label(s).
	 */
	private void loadLinkConfig() {
		// The -1 sentinel makes this run once, because linkMode is static.
		if (linkMode == -1) {
			linkMode = 0;
			this.linkTexts = new String[3];
			String url;
			if ((url = getWapLink()) != null)
				try {
					InputStream in;
					if ((in = (getClass().getResourceAsStream("/url.dat"))) != null) {
						int i = in.read();
						linkMode = (byte) (0xF & i);
						boolean singleForm = ((i & 0x80) >> 7) == 1;
						// The low nibble sets linkMode, bits 4 to 6 give the entry count, and
						// the top bit puts a third label in every entry.
						int count = (i & 0x70) >> 4;
						if (count > 0) {
							for (int m = 0; m < count; m++) {
								byte[] keyBytes = new byte[2];
								in.read(keyBytes);
								String key = new String(keyBytes);
								// Entry 0 always matches. A later entry overrides it only when its
								// two-byte key equals carrierKeys[carrierIndex].
								boolean match = (m == 0 || (this.carrierKeys != null && key.equals(this.carrierKeys[this.carrierIndex])));
								byte[] l1 = new byte[in.read()];
								in.read(l1);
								if (match)
									this.linkTexts[0] = (new String(l1)).toLowerCase();
								byte[] l2 = new byte[in.read()];
								in.read(l2);
								if (match)
									this.linkTexts[1] = (new String(l2)).toLowerCase();
								if (singleForm) {
									byte[] l3 = new byte[in.read()];
									in.read(l3);
									if (match)
										this.linkTexts[2] = (new String(l3)).toLowerCase();
								}
							}
							if (!singleForm) {
								byte[] l3 = new byte[in.read()];
								in.read(l3);
								this.linkTexts[2] = (new String(l3)).toLowerCase();
							}
						}
						switch (linkMode) {
							case 5:
								linkMode = 2;
								break;
							case 6:
								linkMode = 3;
								break;
							case 7:
								linkMode = 4;
								break;
							case 8:
								linkMode = 4;
								break;
						}
						in.close();
					}
					// Runs after parsing, so it sets linkMode again and replaces linkTexts[2]
					// whenever the link is not "NO".
					loadLinkImage();
				} catch (Exception exception) {

				}
		}
	}

	/**
	 * Clears catchUpAllowed; both arguments are ignored.
	 */
	private void clearRedraw(int slot, int flag) {
		this.catchUpAllowed = false;
	}

	/**
	 * Sets the link mode, image and address from the configured WAP link.
	 */
	private void loadLinkImage() {
		try {
			System.gc();
			String url;
			if ((url = getWapLink()) != null) {
				if (!url.equals("NO")) {
					linkMode = 4;
					linkImage = Image.createImage("/WapLink1.png");
					this.linkTexts[2] = null;
					this.linkTexts[2] = new String("http://" + url);
				} else {
					linkMode = 1;
					linkImage = Image.createImage("/NoWapLink1.png");
				}
			} else {
				linkMode = 1;
				this.linkTexts[2] = new String("http://");
			}
		} catch (IOException exception) {

		}
	}

	/** 
	 * Starts a new round: balance values, assets, counters and the level for the current mode.
	 */
	private void startNewRound() {
		if (this.recordData == null)
			this.recordData = new byte[] { 1, 2, 1, 1, 3, 3, 2, 2, 4, 4,
					3, 3, 5, 5, 3, 3 };
		// recordData holds four rows of four values. Mode 0 uses the row of the current set, and
		// every other mode uses row 2. Set 1, for example, fills balanceParams[1..4] with 3, 3, 2,
		// 2.
		for (int i = 0; i < 4; i++)
			balanceParams[i + 1] = this.recordData[(gameVars[12] == 0 ? gameVars[11]
					: 2) * 4 + i];
		GameMidlet.releaseResource();
		if (!this.assetsLoaded) {
			this.backgroundColors = GameMidlet.loadResourceBytes(77);
			this.headerData = GameMidlet.loadResourceBytes(78);
			this.layerScales = GameMidlet.loadShortArray(76);
			this.layerFlags = GameMidlet.loadResourceBytes(89);
			this.assetsLoaded = true;
			this.sceneryBackgrounds = GameMidlet.loadResourceBytes(75);
		}
		resetRoundState();
		GameMidlet.releaseResource();
		for (int i = 18; i < 40; i++)
			gameVars[i] = 0;
		this.bestScore = 1;
		this.bonusScore = 1;
		this.lastUnit = -1;
		for (int i = 0; i < 71; i++)
			this.unitUseCounts[i] = 0;
		gameVars[1] = 0;
		gameVars[26] = 0;
		gameVars[39] = 0;
		gameVars[40] = 5;
		gameVars[27] = 0;
		gameVars[24] = 0;
		gameVars[21] = 0;
		this.playerState[0] = 0;
		this.playerState[16] = 0;
		// Takes the first stat word of entry mode * 3 + set. Mode 2 with set 0, for example, reads
		// menuValues[12].
		gameVars[17] = this.menuValues[(gameVars[12] * 3 + gameVars[11]) * 2
				+ 0];
		switch (gameVars[12]) {
			case 0:
				startLevel(gameVars[11]);
				break;
			case 2:
				startLevel(3);
				startFreeCombo();
				break;
		}
		if (this.eventQueue == null)
			this.eventQueue = new int[this.chunkOffsets.length * 5];
		for (int i = 0; i < this.eventQueue.length; i++)
			this.eventQueue[i] = 0;
		this.eventCount = 0;
	}

	/**
	 * Resets per-round scores, timers and text blocks.
	 */
	private void resetRoundState() {
		this.comboCount = 0;
		this.comboLevel = 0;
		this.hudOffset = 0;
		this.roundPosition = 0;
		this.textLines[17] = null;
		this.textLines[16] = null;
		gameVars[0] = 0x1D4C0;
		gameVars[1] = 0;
		gameVars[15] = 0;
		gameVars[13] = 0;
		gameVars[41] = 0;
		gameVars[43] = 0;
		this.interrupted = false;
		updatePosition(0L);
	}

	/**
	 * Advances the round's timers and animations by the elapsed milliseconds; only mode 1 does anything.
	 */
	private void updateTimers(long elapsed, int id) {
		switch (id) {
			case 1:
				int delta = (int) elapsed;
				if (this.interrupted) {
					int sL = this.segmentStart
							+ (this.unitInts[2
									+ (this.currentUnit << 2)] * this.segmentLength >> 16);
					int sR = this.segmentStart
							+ (this.unitInts[3
									+ (this.currentUnit << 2)] * this.segmentLength >> 16);
					int scale = 65536;
					if (this.roundPosition - sL < 128)
						scale = this.roundPosition - sL << 9;
					else if (sR - this.roundPosition < 128)
						scale = sR - this.roundPosition << 9;
					delta -= (balanceParams[1] - 1) * ((delta * scale >> 16) * 3 >> 2) >> 2;
				}
				gameVars[0] -= delta;
				if (gameVars[0] < 0)
					gameVars[0] = 0;
				if (this.vibrationEnabled)
					gameVars[0] = 0x1D4C0;
				if (this.cameraDriftX != 0 || this.cameraDriftY != 0)
					delta = 0;
				this.roundPosition += delta;
				// Passing animEndTime sets unitEnded, except in mode 1 unless saveLength is 2.
				if (this.roundPosition > this.animEndTime
						&& (gameVars[12] != 1 || this.saveLength == 2))
					this.unitEnded = true;
				if (gameVars[41] > 0) {
					gameVars[41] = (int) (gameVars[41] - elapsed);
					if (gameVars[41] < 0)
						gameVars[41] = 0;
				}
				switch (gameVars[24]) {
					case 1:
						gameVars[25] = 20;
						gameVars[24] = 18;
						break;
					case 18:
						gameVars[25] = (int) (gameVars[25] - (20 * elapsed >> 8));
						if (gameVars[25] < 0) {
							gameVars[25] = 0;
							gameVars[24] = 19;
						}
						break;
				}
				switch (gameVars[21]) {
					case 51:
						if (gameVars[36] != 0)
							gameVars[34] = (int) (gameVars[34] + gameVars[36]
									* gameVars[35] * elapsed);
						else
							gameVars[34] = (int) (gameVars[34] + gameVars[38]
									* gameVars[37] * elapsed);
						int range = (this.currentUnit == 38 || this.currentUnit == 41) ? 3000 - (balanceParams[4] << 8)
								: 3000 - (balanceParams[3] << 8);
						range += (this.bonusScore + gameVars[11]) * 350
								+ (this.comboLevel >> 2);
						if (gameVars[34] > range)
							gameVars[34] = range;
						else if (gameVars[34] < -range)
							gameVars[34] = -range;
						// Movement stops, with grindSuccessor cleared, at plus or minus 65536.
						if (this.grindSuccessor != 0)
							gameVars[23] = (int) (gameVars[23] + (gameVars[34] * elapsed >> 5));
						if (gameVars[23] > 65536) {
							this.grindSuccessor = 0;
							gameVars[23] = 65536;
						} else if (gameVars[23] < -65536) {
							this.grindSuccessor = 0;
							gameVars[23] = -65536;
						}
						break;
					case 65:
						gameVars[22] = 0;
						gameVars[23] = 0;
						gameVars[21] = 82;
						break;
					case 82:
						gameVars[22] = (int) (gameVars[22] + (97 * elapsed >> 9));
						if (gameVars[22] > 48) {
							gameVars[21] = 51;
							gameVars[22] = 48;
							// (nextRandom(2) << 1) - 1 maps 0 and 1 to -1 and +1, so the swing
							// starts at half either way.
							gameVars[23] = 32768 * ((GameMidlet.nextRandom(2) << 1) - 1);
							gameVars[36] = 0;
							gameVars[38] = 0;
							gameVars[37] = 0;
							gameVars[34] = 0;
						}
						break;
					case 84:
						gameVars[22] = (int) (gameVars[22] - (97 * elapsed >> 9));
						if (gameVars[22] < 0) {
							gameVars[22] = 0;
							gameVars[21] = 0;
						}
						break;
				}
				switch (this.playerState[0]) {
					case 1:
						if (this.cameraDriftX == 0 && this.cameraDriftY == 0) {
							this.playerState[9] = (int) (this.playerState[9] - elapsed);
							if (this.playerState[9] <= 0) {
								if (gameVars[21] == 51) {
									gameVars[21] = 84;
									if (this.grindSuccessor == 0) {
										this.playerState[0] = 0;
										break;
									}
								}
								this.playerState[2] = 128;
								this.playerState[0] = 18;
								this.playerState[1] = 0;
								this.playerState[5] = 0;
								this.playerState[4] = 0;
								this.playerState[11] = 0;
								this.playerState[10] = 0;
							}
						}
						break;
					case 18:
						this.playerState[2] = (int) (this.playerState[2] - (128 * elapsed >> 8));
						if (this.playerState[2] < 0) {
							this.playerState[2] = 0;
							this.playerState[3] = 67;
							this.playerState[0] = 51;
						}
						break;
					case 51:
						this.playerState[3] = (int) (this.playerState[3] - (67 * elapsed >> 8));
						if (this.playerState[3] < 0) {
							this.playerState[3] = 0;
							this.playerState[0] = 52;
						}
						break;
					case 52:
						this.playerState[1] = (int) (this.playerState[1] + elapsed
								* this.playerState[8]);
						if (this.playerState[1] >= 1048576)
							this.playerState[0] = 53;
						if (this.playerState[4] > 0) {
							this.playerState[4] = (int) (this.playerState[4] - (17 * elapsed >> 7));
							if (this.playerState[4] < 0)
								this.playerState[4] = 0;
						}
						break;
					case 53:
						this.playerState[2] = (int) (this.playerState[2] - (128 * elapsed >> 8));
						if (this.playerState[2] < -128) {
							if (this.playerState[1] >= 1048576
									|| this.playerState[5] >= 8) {
								this.playerState[0] = 0;
								break;
							}
							this.playerState[0] = 6;
						}
						break;
				}
				switch (gameVars[27]) {
					case 18:
						int m;
						if ((gameVars[28] = (int) (gameVars[28] - elapsed)) <= 500) {
							if (gameVars[28] <= 0) {
								gameVars[27] = 0;
								m = gameVars[31];
							} else
								m = (int) (gameVars[31] * elapsed / (gameVars[28] + elapsed));
							gameVars[1] += m;
							gameVars[31] -= m;
							gameVars[29] = 128 - gameVars[32];
							gameVars[30] = -16;
							break;
						}
						if (gameVars[28] <= 750) {
							if (gameVars[31] > 0) {
								gameVars[29] = (128 - gameVars[32])
										* (750 - gameVars[28]) / 250;
								gameVars[30] = 55 * (gameVars[28] - 500) / 250;
								break;
							}
							gameVars[30] = (int) (gameVars[30] + 128 * elapsed / 250L);
						}
						break;
				}
				updatePosition(elapsed);
				break;
		}
	}

	/**
	 * Scrolls a help/status text across the screen (marquee).
	 */
	private void scrollText(long keysDown, long keysDownEdge, int index, String override) {
		if (index != gameVars[7]) {
			if (override == null)
				override = resolveText(index);
			gameVars[7] = index;
			String newStr = override;
			while (newStr != (newStr = replaceFirst(newStr, "~", " ")))
				;
			this.message = newStr;
			gameVars[8] = stringWidth(this.message);
			gameVars[2] = -448;
			gameVars[6] = 0;
			this.scrollDismissed = false;
		}
		if ((keysDownEdge & 0x100020L) != 0L)
			this.scrollDismissed = true;
		if ((keysDown & 0x10010L) != 0L) {
			gameVars[2] += 512;
			gameVars[6] = 40;
		} else if ((keysDown & 0x20040L) != 0L) {
			gameVars[2] -= 512;
			gameVars[6] = 40;
		} else if (gameVars[6] == 0) {
			if (gameVars[2] < 24576)
				gameVars[2] += 1536;
			else
				gameVars[2] += 192;
		} else
			gameVars[6]--;
		int textWidth = 160 + gameVars[8] << 8;
		gameVars[2] = (gameVars[2] + textWidth) % textWidth;
	}

	/**
	 * Clears the scrolling text so the next call picks a new one.
	 */
	private void clearScroll() {
		gameVars[7] = -1;
		this.scrollDismissed = false;
		this.message = null;
	}

	/**
	 * Switches to the sound with the given index, stopping the previous one; -1 only stops.
	 */
	private void playTrack(int index, boolean repeat) {
		if (index == -1) {
			if (this.activeTrackId != -1) {
				pauseSounds();
				this.activeTrackId = -1;
			}
			return;
		}
		if (index != this.activeTrackId) {
			if (this.activeTrackId != -1)
				pauseSounds();
			this.activeTrackId = index;
			playSound(0, index, repeat ? -1 : 1, false);
		}
	}

	/**
	 * Builds the two direction words (U/D/L/R) from the entered moves and finds the matching entry;
	 * its score drops 5% per earlier use, to no less than half.
	 */
	private void findMatchingSlot() {
		this.successorIndex = 0;
		int[] key = new int[] { 0, 0 };
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				switch (this.cardPositions[i << 2 | j]) {
					case 26:
						key[i] |= 85 << (j << 3);
						break;
					case 27:
						key[i] |= 68 << (j << 3);
						break;
					case 28:
						key[i] |= 76 << (j << 3);
						break;
					case 29:
						key[i] |= 82 << (j << 3);
						break;
				}
			}
		}
		// Each item record is 8 shorts. A count of 1 uses the offset directly, and larger counts
		// go through successorOffsets.
		for (int i = 0; i < this.cardRecords[1 + (this.currentCard << 3)]; i++) {
			int index = this.levelRows[0 + (this.levelRow << 2)];
			if (this.cardRecords[1 + (this.currentCard << 3)] == 1)
				index += this.cardRecords[0 + (this.currentCard << 3)];
			else
				index += this.successorOffsets[this.cardRecords[0
						+ (this.currentCard << 3)]
						+ i];
			short unit = this.cardRecords[2 + (index << 3)];
			if (this.unitBytes[0 + (unit << 3)] == 4
					&& this.unitInts[1 + (unit << 2)] == key[0]
					&& this.unitInts[0 + (unit << 2)] == key[1]) {
				this.comboCount = this.unitShorts[1 + (unit << 1)];
				int l;
				if ((l = 100 - this.unitUseCounts[unit] * 5) < 50)
					l = 50;
				this.comboCount = this.comboCount * l / 100;
				// Later matches overwrite earlier ones, so successorIndex ends as the last matching
				// item.
				this.successorIndex = i;
			}
		}
	}

	/**
	 * Builds the score string (base + bonus, multiplier and the 1000 bonus) and starts its scroll-in.
	 */
	private void updateScoreText() {
		this.scoreText = String.valueOf(this.comboCount + this.comboLevel);
		if (this.bestScore > 1)
			this.scoreText += " x " + this.bestScore;
		if (gameVars[18] == 256)
			this.scoreText += " + 1000";
		gameVars[32] = stringWidth(this.scoreText);
		gameVars[27] = 17;
		gameVars[29] = 0;
		gameVars[30] = 55;
	}

    private void landTrick() {
        if (unitType == 5 && gameVars[0] == 0 && gameVars[27] != 0) {
            return;
        }
        if (gameVars[21] == 5) {
            gameVars[21] = 0;
            return;
        }

        if (unitType == 1) {
            successorIndex = 0;
            if (playerState[0] == 1) {
                playerState[0] = 0;
            }
        }

        // Scoring goes on only for a bail (unitType 1), phase 4, or phase 5 when unitType is not 5.
        if (unitType != 1 && previousUnitType != 4 && (previousUnitType != 5 || unitType == 5)) {
            return;
        }

        // lastUnit still holds the actor from the previous updateState, because landTrick runs
        // before the actor-change check at its end.
        if (lastUnit != 16) {
            updateScoreText();
            gameVars[27] = 18;
            gameVars[28] = 750 + (unitType == 1 ? 1000 : 0);
        }

        if (unitType == 1) {
            gameVars[31] = 0;
            bestScore = 1;
            bonusScore = 1;
            gameVars[18] = 0;
            if (!finished) {
                vibrate(800L);
            }
            gameVars[43] = 30;
        } else {
            gameVars[31] = (comboCount + comboLevel) * bestScore;
            if (gameVars[18] == 256) {
                gameVars[31] += 1000;
            }

            gameVars[18] += gameVars[31] / 25;
            if (gameVars[18] > 256) {
                gameVars[18] = 256;
            }

            bestScore++;
            if (previousUnitType == 4) {
                if (lastUnit != 16) {
                    bonusScore = 1;
                } else {
                    bestScore--;
                }
            } else {
                bonusScore++;
            }

            unitUseCounts[lastListedUnit]++;
        }

        comboCount = 0;
        comboLevel = 0;
    }

    private void checkPickup() {
        int hit = findHitObject();
        if (hit == -1) {
            return;
        }

        int kind = chunkData[3][hit] & 63;
        int newSkin = -1;
        String text = null;

        switch (kind) {
            case 5:
                text = resolveText(398);
                break;
            case 6:
                text = resolveText(397);
                break;
            case 7:
                text = resolveText(399);
                break;
            case 8:
                gameVars[39] = 1;
                break;
            default:
                if (kind >= 0 && kind <= 4) {
                    gameVars[26] = gameVars[26] | (1 << kind);
                    break;
                }
                // Paired items: even kinds need the flag set, odd kinds need it clear
                if (kind >= 9 && kind <= 18) {
                    if ((kind & 1) == 0) {
                        if (cardRecords[5 + (currentCard << 3)] == 0) {
                            return;
                        }
                        newSkin = kind - 1;
                    } else {
                        if (cardRecords[5 + (currentCard << 3)] != 0) {
                            return;
                        }
                        newSkin = kind + 1;
                    }
                    text = resolveText(396);
                }
                break;
        }

        if (newSkin != -1) {
            // Bit 30 marks a skin entry, and sceneryId sits in the high half. This entry is written
            // before the plain object entry below.
            eventQueue[eventCount++] = 1073741824 | (sceneryId << 16) | newSkin;
            markRecord(newSkin);
        }

        if (text != null) {
            gameVars[40]--;
            gameVars[41] = 1000;
            setMessage(replaceFirst(text, "%A", String.valueOf(5 - gameVars[40])), 16, 100);
        }

        eventQueue[eventCount++] = (sceneryId << 16) | hit;
        markObjectDone(hit);
    }

    // Maps the direction letters U, D, L, R to arrow symbols
    private static int keyToSymbol(int k) {
        if (k == 85) return 26;
        if (k == 68) return 27;
        if (k == 76) return 28;
        if (k == 82) return 29;
        return 0;
    }

    private void setupCombo(int deadline) {
        if (unitType == 4) {
            return;
        }

        int unit = playerState[6] & 0xFFFF;
        int maxCardIndex = 0;

        for (int i = 0; i < 8; i++) {
            int keyIndex = (unitInts[((i & 4) == 0 ? 1 : 0) + (unit << 2)] >> ((i & 3) << 3)) & 255;
            if (keyIndex != 0 && i > maxCardIndex) {
                maxCardIndex = i;
            }
            cardPositions[i] = keyToSymbol(keyIndex);
        }

        playerState[0] = 1;
        maxCardIndex++;
        if (maxCardIndex == 1) {
            playerState[7] = 600;
        } else {
            playerState[7] = 400 * (maxCardIndex + 1);
        }

        // The start leaves 1000 before the deadline. If that is negative, the window shrinks by
        // the overshoot and the start becomes 0. For example, deadline 2000 and window 1600 give
        // -600, so the window is 1000 and the start 0. The window is never less than 1.
        playerState[9] = deadline - playerState[7] - 1000;
        if (playerState[9] < 0) {
            playerState[7] = Math.max(1, playerState[7] + playerState[9]);
            playerState[9] = 0;
        }

        playerState[8] = 1048576 / playerState[7];
    }

    private int countChoices(int col) {
        int count = 0;
        int lastTarget = -1;
        playerState[6] = -1;

        for (int target; (target = findNextTarget(col, lastTarget + 1)) != -1; lastTarget = target >> 16) {
            if (count == 0) {
                playerState[6 + (count << 4)] = target;
            }
            count++;
        }

        return count;
    }

    private int findTarget() {
        if (gameVars[24] == 21 && gameVars[21] != 51) {
            return -1;
        }

        // recordCount starts at segmentLength and gains the unit value of the first alternate column with
        // targets. It then serves as the deadline for setupCombo.
        recordCount = segmentLength;

        int col = currentCard;
        int choices = countChoices(col);

        if (choices == 0) {
            // With no target on the column, its alternates are tried. A single alternate is a
            // direct offset; several are listed in successorOffsets from the start index. Each
            // countChoices call overwrites playerState[6].
            for (int i = 0; i < cardRecords[1 + (currentCard << 3)]; i++) {
                if (cardRecords[1 + (currentCard << 3)] == 1) {
                    col = levelRows[0 + (levelRow << 2)] + cardRecords[0 + (currentCard << 3)];
                } else {
                    col = levelRows[0 + (levelRow << 2)] + successorOffsets[(cardRecords[0 + (currentCard << 3)]) + i];
                }

                choices = countChoices(col);
                if (choices > 0) {
                    recordCount += computeUnitValue(cardRecords[2 + (col << 3)]);
                    break;
                }
            }
        }

        return choices > 0 ? col : -1;
    }

    private void startFreeCombo() {
        if (findTarget() == -1) {
            return;
        }

        playerState[0] = 1;
        playerState[7] = 2000;
        // Unlike setupCombo, the start is not clamped, so it is negative whenever recordCount is under
        // 3000.
        playerState[9] = recordCount - playerState[7] - 1000;
        playerState[8] = 1048576 / playerState[7];

        // Clears 16 slots, so cardPositions must hold at least 16. The record mode then fills this
        // empty list.
        for (int i = 0; i < 16; i++) {
            cardPositions[i] = 0;
        }
    }

    private boolean isIdle() {
        return gameVars[0] == 0 && gameVars[27] == 0 && comboLevel == 0 && comboCount == 0
                && playerState[0] == 0 && playerState[16] == 0 && gameVars[21] == 0
                && (unitType == 5 || unitType == 0 || unitType == 6);
    }

    private void updateState(int stateId, long keysHeld, long keysPressed) {
        switch (stateId) {
            case 0:
                scrollText(keysHeld, keysPressed, 395, null);
                updateMovement();
                checkPendingAction();
                if (scrollDismissed) {
                    clearScroll();
                    setStateBase(1);
                    startGame();
                }
                break;

            case 1:
                if (!finished) {
                    playTrack(-1, true);
                }

                if ((unitBytes[1 + (currentUnit << 3)] & 16) != 0) {
                    // unitInts[2] and [3] are fractions of segmentLength, 65536 being 1.0. interrupted keeps its
                    // old value for actors without flag 16.
                    int top = segmentStart + (((unitInts[2 + (currentUnit << 2)] * segmentLength) >> 16));
                    int bot = segmentStart + (((unitInts[3 + (currentUnit << 2)] * segmentLength) >> 16));
                    interrupted = roundPosition > top && roundPosition < bot;
                }

                switch (gameVars[12]) {
                    case 0:
                        if (isIdle()) {
                            setStateBase(5);
                            clearScroll();
                            gameVars[10] = 0;
                            break;
                        }

                        if (updateMovement()) {
                            landTrick();
                            if (previousUnitType == 4 || previousUnitType == 1) {
                                successorIndex = 0;
                                playerState[0] = 0;
                            }

                            if (unitType == 1) {
                                successorIndex = 0;
                                if (playerState[0] == 1) {
                                    playerState[0] = 0;
                                }
                            }

                            if (previousUnitType == 5 && unitType != 5 && gameVars[21] == 51) {
                                gameVars[21] = 84;
                            }

                            if ((gameVars[0] != 0 || comboLevel != 0) && playerState[0] == 0 && playerState[16] == 0 && unitType != 1) {
                                successorIndex = 0;
                                if (findTarget() != -1) {
                                    setupCombo(recordCount);
                                }
                            }

                            if (unitType == 5 && (gameVars[0] != 0 || comboLevel != 0)) {
                                if (cardRecords[1 + (currentCard << 3)] > 1) {
                                    grindSuccessor = 1;
                                    if (gameVars[21] != 51) {
                                        if (chosenButtonItem != 0 && previousUnitType == 4) {
                                            gameVars[21] = 5;
                                        } else if ((playerState[0] & 16) == 0) {
                                            gameVars[21] = 65;
                                        }
                                    }
                                } else {
                                    new StringBuffer().append("Grind has only one choice (Bail missing? check element ").append(currentCard).append(")").toString();
                                }
                            }
                        }

                        if (unitType != 1) {
                            checkPickup();
                        }
                        break;

                    case 2:
                        if (isIdle()) {
                            setStateBase(5);
                            clearScroll();
                            gameVars[10] = 0;
                            break;
                        }

                        if (updateMovement()) {
                            landTrick();
                            if (unitType == 1 && playerState[0] == 52) {
                                playerState[0] = 53;
                            }

                            if (unitType == 0 || unitType == 6) {
                                if (playerState[0] == 0) {
                                    startFreeCombo();
                                } else {
                                    findMatchingSlot();
                                }
                            }

                            if (unitType == 4 && playerState[0] == 52) {
                                playerState[0] = 53;
                            }
                        }
                }

                if (gameVars[12] != 2) {
                    // Compare the pressed direction with the next expected symbol
                    if ((keysPressed & 983380L) != 0L && playerState[0] == 52) {
                        int expected = 0;

                        switch (cardPositions[playerState[5]]) {
                            case 26:
                                expected = 262148;
                                break;
                            case 27:
                                expected = 524544;
                                break;
                            case 28:
                                expected = 65552;
                                break;
                            case 29:
                                expected = 131136;
                        }

                        // The cursor advances on every press, right or wrong, so a miss uses up
                        // the symbol. cardPositions holds at least 16 entries, so reading slot 8
                        // after an eighth symbol stays in range.
                        playerState[5]++;
                        playerState[4] = 17;
                        panelFlashTimer = 6;

                        if ((keysPressed & expected) != 0L) {
                            playerState[11] = 1;
                            playerState[10]++;
                        } else if ((keysPressed & ~((long) expected)) != 0L) {
                            playerState[11] = 0;
                        }

                        comboCount = unitShorts[1 + ((playerState[6] & 0xFFFF) << 1)];
                        int length = 0;

                        while (length < 8 && cardPositions[length] != 0) {
                            ++length;
                        }

                        // More than 60% hits pays the hit share of the base score. For example, 4
                        // of 5 gives 400 > 300 and comboCount*4/5. 3 of 5 sets successorIndex to 0 and
                        // leaves comboCount unscaled.
                        if (playerState[10] * 100 > length * 60) {
                            // successorIndex takes the high half of the packed target kept in
                            // playerState[6].
                            successorIndex = playerState[6] >> 16;
                            comboCount = comboCount * playerState[10] / length;
                        } else {
                            successorIndex = 0;
                        }

                        if (cardPositions[playerState[5]] == 0) {
                            playerState[0] = 53;
                        }
                    }

                    if (panelFlashTimer > 0) {
                        --panelFlashTimer;
                    }
                } else if (playerState[0] == 52 && (keysPressed & 983380L) != 0L) {
                    // Record the pressed direction as a new symbol
                    int symbol;
                    if ((keysPressed & 262148L) != 0L) {
                        symbol = 26;
                    } else if ((keysPressed & 524544L) != 0L) {
                        symbol = 27;
                    } else if ((keysPressed & 65552L) != 0L) {
                        symbol = 28;
                    } else {
                        symbol = 29;
                    }

                    if (playerState[5] < 8) {
                        cardPositions[playerState[5]++] = symbol;
                    }

                    if (playerState[5] >= 8) {
                        playerState[0] = 53;
                    }

                    findMatchingSlot();
                }

                checkPendingAction();
                if (interrupted) {
                    comboLevel += 5;
                    updateScoreText();
                }

                // Balancing: steering keys push the balance, otherwise it drifts at random
                if (gameVars[21] == 51) {
                    comboLevel += unitShorts[1 + (currentUnit << 1)] * (1024 + (balanceParams[2] - 1) * 64) >> 10;
                    updateScoreText();
                    if ((keysHeld & 196688L) == 0L) {
                        int mask;
                        if (currentUnit != 38 && currentUnit != 41) {
                            mask = balanceParams[3];
                        } else {
                            mask = balanceParams[4];
                        }

                        if (gameVars[38] > GameMidlet.nextRandom(6) + 4 + mask) {
                            gameVars[38] = 0;
                            // As bonusScore and comboLevel grow, the range narrows. The drift
                            // then more often pushes toward the side gameVars[23] already leans
                            // to.
                            if (GameMidlet.nextRandom(Math.max(1, 10 - bonusScore - comboLevel / 100)) == 0) {
                                gameVars[37] = gameVars[23] > 0 ? 1 : -1;
                            } else {
                                gameVars[37] = GameMidlet.nextRandom(3) - 1;
                            }
                        } else {
                            ++gameVars[38];
                        }
                    } else {
                        if ((keysHeld & 131136L) != 0L) {
                            if (gameVars[35] != 1) {
                                gameVars[35] = 1;
                                gameVars[36] = 3;
                            } else {
                                ++gameVars[36];
                            }
                        } else if (gameVars[35] != -1) {
                            gameVars[35] = -1;
                            gameVars[36] = 3;
                        } else {
                            ++gameVars[36];
                        }

                        gameVars[38] = 100;
                    }
                }
                break;

            case 4:
                scrollText(keysHeld, keysPressed, 395, null);
                checkPendingAction();
                if (scrollDismissed) {
                    clearScroll();
                    setStateBase(gameVars[9]);
                    startGame();
                }
                break;

            case 5:
                if (gameVars[12] != 1) {
                    String message = null;
                    if (this.message == null) {
                        message = new StringBuffer().append(resolveText(550)).append(" ").append(resolveText(395)).toString();
                    }

                    scrollText(keysHeld, keysPressed, -2, message);
                    if (scrollDismissed) {
                        gameVars[14] = gameVars[1];
                        if (gameVars[12] == 0) {
                            if (gameVars[17] < gameVars[14]) {
                                gameVars[17] = gameVars[14];
                            }

                            if (gameVars[14] >= configData[gameVars[11] * 3]) {
                                gameVars[15] |= 1;
                            }

                            if (gameVars[14] >= configData[gameVars[11] * 3 + 1]) {
                                gameVars[15] |= 2;
                            }

                            if (gameVars[14] >= configData[gameVars[11] * 3 + 2]) {
                                gameVars[15] |= 4;
                            }

                            if (gameVars[26] == 31) {
                                gameVars[15] |= 8;
                            }

                            if (gameVars[39] != 0) {
                                gameVars[15] |= 16;
                            }

                            if (gameVars[40] <= 0) {
                                gameVars[15] |= 32;
                            }
                        }

                        clearScroll();
                        handleCommand(1073741833);
                    }
                }
                break;

            default:
                break;
        }

        // lastUnit follows currentUnit. On a change, text line 17 is dropped and, for envelope
        // actors, lastListedUnit is set. Each menu item covers three envelope entries.
        if (currentUnit != lastUnit) {
            lastUnit = currentUnit;
            textLines[17] = null;

            for (int index = 0; index < envelopeData.length; ++index) {
                if (currentUnit == envelopeData[index]) {
                    lastListedUnit = currentUnit;
                    if (unitType == 4 && currentUnit != 16) {
                        updateScoreText();
                        setMessage(trickNames[index / 3], 17, 100);
                    }
                }
            }
        }

        if (gameVars[43] > 0) {
            --gameVars[43];
        }

        // hudOffset moves one step per frame toward 8 while line 17 is shown, and back toward 0
        // otherwise.
        if (textLines[17] != null) {
            if (hudOffset != 8) {
                ++hudOffset;
            }
        } else if (hudOffset != 0) {
            --hudOffset;
        }
    }

    // Formats milliseconds as minutes, '_' and two digits of seconds
    private static void formatTime(int msec) {
        textBuffer[0] = (char) (48 + msec / 60000 % 10);
        textBuffer[1] = '_';
        textBuffer[2] = (char) (48 + msec / 10000 % 6);
        textBuffer[3] = (char) (48 + msec / 1000 % 10);
    }

    private void drawHud(Graphics g, boolean showTime) {
        g.setColor(0);
        g.drawRect(0, 0, 59, 20);
        g.setColor(13382451);
        g.fillRect(1, 1, 58, 19);

        int s = gameVars[1];
        for (int i = 0; i < 6; ++i) {
            digitBuffer[5 - i] = (char) (48 + s % 10);
            s /= 10;
        }

        drawDigits(g, digitBuffer, 2, 12);

        int hi = gameVars[17];
        for (int i = 0; i < 6; ++i) {
            digitBuffer[5 - i] = (char) (48 + hi % 10);
            hi /= 10;
        }

        drawDigits(g, digitBuffer, 2, 2);

        if (showTime) {
            formatTime(gameVars[0] + 500);
            drawDigits(g, textBuffer, 37, 7);
        }

        g.setClip(0, 0, 128, 128);
    }

    private static void drawBar(Graphics g) {
        g.setColor(0);
        g.fillRect(73, 3, 51, 9);
        if (gameVars[18] == 256 && (gameVars[10] & 2) == 0) {
            g.setColor(15658615);
        } else {
            g.setColor(13404211);
        }

        g.fillRect(73, 3, 51 * gameVars[18] >> 8, 9);
        g.setColor(16777215);
        g.drawRect(72, 2, 52, 10);
    }

    private static void drawSymbol(Graphics g, int x, int y, int sym) {
        int i;
        if (sym == 26) {
            --y;

            for (i = 0; i < 3; ++i) {
                g.drawLine(x - i, y + i, x + i, y + i);
            }
        } else if (sym == 27) {
            ++y;

            for (i = 0; i < 3; ++i) {
                g.drawLine(x - i, y - i, x + i, y - i);
            }
        } else if (sym == 28) {
            --x;

            for (i = 0; i < 3; ++i) {
                g.drawLine(x + i, y - i, x + i, y + i);
            }
        } else {
            ++x;

            for (i = 0; i < 3; ++i) {
                g.drawLine(x - i, y - i, x - i, y + i);
            }
        }
    }

    private void drawComboPanel(Graphics g) {
        if ((playerState[0] & 16) == 0 && (playerState[16] & 16) == 0) {
            return;
        }

        if ((playerState[0] & 16) == 0) {
            return;
        }

        int ox = playerState[2];

        g.setColor(0);
        g.fillRect(ox + 21, 36, 71, 18);

        if (gameVars[12] == 2) {
            g.setColor(13404211);
            g.fillRect(ox + 23, 38, 67, 14);
            int startX = ox + 32;
            g.setColor(0);
            int first = playerState[5] < 4 ? 0 : playerState[5] - 4;

            for (int i = first; i < playerState[5]; ++i) {
                if (cardPositions[i] != 0) {
                    drawSymbol(g, startX, 45, cardPositions[i]);
                    startX += 14;
                }
            }
        } else {
            if (panelFlashTimer > 0) {
                g.setColor(playerState[11] == 1 ? 7859831 : 15628151);
            } else {
                g.setColor(15658615);
            }

            g.fillRect(ox + 23, 38, 17, 14);
            g.setColor(13404211);
            g.fillRect(ox + 40, 38, 50, 14);
            if ((playerState[0] & 32) != 0) {
                int startX = ox + playerState[3];
                g.setClip(ox + 23, 38, 67, 14);
                int symbolX = startX + 32 + playerState[4];
                g.setColor(0);

                for (int i = playerState[5]; i < 8; ++i) {
                    if (cardPositions[i] != 0) {
                        drawSymbol(g, symbolX, 45, cardPositions[i]);
                        symbolX = i == playerState[5] ? symbolX + 20 : symbolX + 14;
                    }
                }

                g.setClip(0, 0, 128, 128);
            }
        }

        int angle = 360 * playerState[1] >> 20;
        if (angle > 360) {
            angle = 360;
        }

        g.setColor(0);
        g.fillArc(ox + 91, 35, 20, 20, 0, 360);
        g.setColor(16777215);
        g.fillArc(ox + 92, 36, 18, 18, 0, 360);
        g.setColor(angle > 240 ? 16711680 : 13404211);
        g.fillArc(ox + 92, 36, 18, 18, 90, 360 - angle);
        if (gameVars[12] != 2) {
            g.setColor(0);
            g.fillRect(ox + 40, 38, 2, 14);
        }
    }

    private static void drawBalance(Graphics g) {
        if ((gameVars[21] & 16) == 0) {
            return;
        }

        // The bar shakes while the balance is at either extreme
        int shakeX;
        int shakeY;
        if (gameVars[23] == 65536 || gameVars[23] == -65536) {
            shakeX = GameMidlet.nextRandom(4) - 2;
            shakeY = GameMidlet.nextRandom(4) - 2;
        } else {
            shakeX = 0;
            shakeY = 0;
        }

        g.translate(shakeX, shakeY);
        g.setColor(15649928);
        g.fillRect(64 - gameVars[22], 37, gameVars[22] << 1, 6);
        g.setColor(0);
        g.drawRect(64 - gameVars[22], 37, gameVars[22] << 1, 6);
        if ((gameVars[21] & 32) != 0) {
            int end = 64 + (gameVars[23] * 84 >> 17);
            int x1;
            int width;
            if (end < 64) {
                x1 = end;
                width = 64 - end;
            } else {
                x1 = 64;
                width = end - 64;
            }

            g.setColor(-3394765);
            g.fillRect(x1 + 1, 35, width - 2, 10);
            g.setColor(-14145496);
            g.drawRect(x1, 34, width - 1, 11);
            g.setColor(0);
            g.fillRect(62, 34, 4, 12);
        }

        g.translate(-shakeX, -shakeY);
    }

    private void drawSoftKey(Graphics g, boolean right) {
        int side = right ? 1 : 0;
        // x is 7 for the left key and 121 for the right.
        int x = right ? 121 : 7;
        int icon = 0;
        int offX = 2;

        switch (keyMap[side]) {
            case 350:
            case 357:
                icon = 3;
                offX = -2;
                break;
            case 354:
            case 358:
                icon = 1;
                offX = 0;
                break;
            case 355:
                icon = 2;
                offX = 0;
                break;
            case 494:
                icon = 5;
                offX = 2;
                break;
            case 495:
                icon = 6;
                offX = 2;
                break;
            case 496:
                icon = 7;
                offX = 0;
        }

        g.drawImage(iconImages[4], x, 122, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(iconImages[icon], x + offX, 122, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void paintBoard(Graphics graphics) {
        int shakeX = 0;
        int shakeY = 0;
        if (gameVars[43] != 0) {
            shakeX = (GameMidlet.nextRandom(4) - 2) * 750 * 10 / 96;
            shakeY = (GameMidlet.nextRandom(4) - 2) * 750 * 10 / 96;
        }
        cameraX -= shakeX;
        cameraY -= shakeY;
        renderScene(graphics, 0, 0, 128, 128);
        cameraX += shakeX;
        cameraY += shakeY;
        graphics.setClip(0, 0, 128, 128);
        if ((gameVars[27] & 0x10) != 0 && (playerState[0] & 0) == 0 && (gameVars[27] != 18 || gameVars[28] >= 500)) {
            drawLabel(graphics, scoreText, 64 - (gameVars[29] >> 1) - (gameVars[32] >> 1), gameVars[30], gameVars[32]);
        }
        if (textLines[17] != null) {
            drawMessageBox(graphics, textLines[17], 25 - (gameVars[4] * ((textLines[17].length << 1) - 1) >> 2));
        }
        // hudOffset is in 32nds of the 128-pixel screen: 8 moves the HUD up 32 pixels, 32 moves
        // it fully off.
        graphics.translate(0, -(128 * hudOffset >> 5));
        drawHud(graphics, gameVars[12] != 1);
        drawBar(graphics);
        graphics.translate(0, 128 * hudOffset >> 5);
        graphics.setClip(0, 0, 128, 128);
        drawComboPanel(graphics);
        switch (gameVars[12]) {
            case 0:
                {
                    drawBalance(graphics);
                    int x = 85;
                    for (int slot = 0; slot < 5; slot++) {
                        if ((gameVars[26] & 1 << slot) != 0) {
                            graphics.drawImage(cardImages[cardIds[slot]], x, 14 - (128 * hudOffset >> 5), 20);
                        }
                        x += cardValues[slot];
                    }
                    break;
                }
            default:
                break;
        }
        if (message != null) {
            drawLabel(graphics, message, 136 - (gameVars[2] >> 8), 42 - (gameVars[4] >> 1), gameVars[8]);
        }
        if (gameVars[41] > 0) {
            drawMessageBox(graphics, textLines[16], 48);
        }
        if (soundEnabled) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 40, 15);
            graphics.setColor(16711935);
            graphics.drawString(String.valueOf(currentCard - levelRows[0 + (levelRow << 2)]), 1, 0, 20);
            graphics.setColor(65535);
            graphics.drawString(String.valueOf(cardRecords[1 + (currentCard << 3)]), 21, 0, 20);
        }
    }

    private void drawMessageBox(Graphics graphics, String[] lines, int y) {
        int length;
        int boxHeight = (length = lines.length) * (gameVars[4] + 1) + 3;
        graphics.setColor(13382451);
        graphics.fillRect(12, y, 104, boxHeight);
        graphics.setColor(0);
        graphics.drawRect(11, y - 1, 105, boxHeight + 1);
        for (int index = 0; index < length; index++) {
            drawText(graphics, lines[index], 128 - stringWidth(lines[index]) >> 1, y + 2 + index * (gameVars[4] + 1));
        }
    }

    private void drawLabel(Graphics graphics, String s, int x, int y, int w) {
        graphics.setColor(13382451);
        graphics.fillRect(x - 4, y - 2, w + 8, gameVars[4] + 4);
        graphics.setColor(0);
        graphics.drawRect(x - 4 - 1, y - 2 - 1, w + 8 + 1, gameVars[4] + 4 + 1);
        drawText(graphics, s, x, y);
    }

    private void loadResources() throws IOException {
        setProgress(0);
        cardImages[16] = GameMidlet.loadImage(29);
        cardImages[18] = GameMidlet.loadImage(30);
        cardImages[20] = GameMidlet.loadImage(31);
        cardImages[22] = GameMidlet.loadImage(32);
        cardImages[24] = GameMidlet.loadImage(33);
        cardImages[47] = GameMidlet.loadImage(35);
        cardImages[49] = GameMidlet.loadImage(36);
        cardImages[51] = GameMidlet.loadImage(37);
        cardImages[53] = GameMidlet.loadImage(38);
        setProgress(15);
        setProgress(60);
        setProgress(75);
        setProgress(90);
        gameVars[16] = 5;
        cardValues = GameMidlet.loadIntArray(16);
        cardImages[42] = GameMidlet.loadImage(34);
        GameMidlet.releaseResource();
        cardPositions = new int[16];
        setProgress(100);
    }

    // Wraps the text into lines no wider than maxWidth; '~' is a non-breaking space.
    private void setMessage(String s, int index, int maxWidth) {
        int width;
        if ((width = stringWidth(s)) <= maxWidth && s.indexOf(10) == -1) {
            textLines[index] = new String[1];
            String[] parts = textLines[index];
            String text = s;
            while (text != (text = replaceFirst(text, "~", " "))) {}
            parts[0] = text;
            return;
        }
        char[] chars = s.toCharArray();
        int spaceWidth = charWidth(' ');
        // the first pass counts the lines, the second one fills them
        for (int pass = 0; pass < 2; pass++) {
            int lineCount = 0;
            int lineStart = 0;
            int wordWidth = 0;
            int wordLength = 0;
            int lineWidth = 0;
            for (int pos = 0; pos < chars.length; pos++) {
                if (chars[pos] != ' ' && chars[pos] != '\n') {
                    if (chars[pos] == '~') {
                        wordWidth += spaceWidth;
                    } else {
                        wordWidth += charWidth(chars[pos]);
                    }
                    wordLength++;
                }
                if (pos == chars.length - 1 || chars[pos] == ' ' || chars[pos] == '\n') {
                    int nextLineWidth;
                    if (lineWidth + wordWidth + spaceWidth > maxWidth) {
                        int lineEnd = pos - wordLength + (pos == chars.length - 1 ? 1 : 0);
                        if (lineWidth != 0) {
                            if (pass == 1) {
                                textLines[index][lineCount] = new String(chars, lineStart, lineEnd - 1 - lineStart);
                            }
                            lineCount++;
                        }
                        lineStart = lineEnd;
                        nextLineWidth = 0;
                    } else {
                        nextLineWidth = lineWidth + spaceWidth;
                    }
                    lineWidth = nextLineWidth + wordWidth;
                    wordWidth = 0;
                    wordLength = 0;
                    if (pos == chars.length - 1 || chars[pos] == '\n') {
                        if (pass == 1) {
                            textLines[index][lineCount] = new String(chars, lineStart, pos - lineStart + (pos == chars.length - 1 ? 1 : 0));
                        }
                        lineStart = pos + 1;
                        lineCount++;
                        lineWidth = 0;
                    }
                }
            }
            if (pass == 0) {
                textLines[index] = new String[lineCount];
            }
        }
        for (int j = 0; j < textLines[index].length; j++) {
            String[] parts = textLines[index];
            int partIndex = j;
            String text = textLines[index][j];
            while (text != (text = replaceFirst(text, "~", " "))) {}
            parts[partIndex] = text;
        }
    }

    private int stringWidth(String s) {
        return font.stringWidth(s);
    }

    private int charWidth(char c) {
        return font.charWidth(c);
    }

    private static void drawText(Graphics graphics, String s, int x, int y) {
        if (y >= -32 && y <= 160) {
            graphics.setColor(16777215);
            graphics.drawString(s, x, y + 2, 20);
            return;
        }
    }

    private static void drawDigits(Graphics graphics, char[] chars, int x, int y) {
        int index = 0;
        while (index < chars.length) {
            int digit;
            if ((digit = chars[index] - 48) == 47) {
                digit = 10;
            }
            graphics.setClip(x, y, 4, 7);
            graphics.drawImage(cardImages[42], x - 4 * digit, y, 20);
            index++;
            x += gameVars[16];
        }
    }

    private void checkPendingAction() {
        if (gameVars[12] != 0) {
            return;
        }
        if (gameVars[24] != 19) {
            selectedItem = -1;
            return;
        }
        if (selectedItem != -1) {
            gameVars[24] = 21;
            // Button 0 takes rightButtonItem. updateSelection stores the right-hand item there.
            if (selectedItem == 0) {
                chosenButtonItem = rightButtonItem;
            } else {
                chosenButtonItem = leftButtonItem;
            }
            if (playerState[0] == 6 || playerState[0] == 53 || playerState[0] == 52 && playerState[5] != 0) {
                choiceDeferred = true;
            }
            selectedItem = -1;
        }
    }

    /**
     * Every table starts with an unsigned 16-bit count. Records are flattened at fixed strides: 8
     * entries per type in unitBytes, 2 in unitShorts, 4 in unitInts; 8 per item in
     * cardRecords, 4 in levelRows, 2 in levelFirstRows. Fields must be read in exactly this order.
     */
    private void loadData() throws IOException {
        InputStream input = new DataInputStream(GameMidlet.openResourceEntry(90));
        DataInputStream reader;
        unitAnimIds = new short[(reader = new DataInputStream(input)).readShort() & 0xffff];
        for (int k = 0; k < unitAnimIds.length; k++) {
            unitAnimIds[k] = (short) (reader.readByte() & 0xff);
        }
        int rangeCount = reader.readShort() & 0xffff;
        pathPoints = new short[rangeCount << 1];
        pathTimes = new int[rangeCount];
        for (int j = 0; j < rangeCount; j++) {
            pathTimes[j] = reader.readShort() & 0xffff;
            pathPoints[0 + (j << 1)] = reader.readShort();
            pathPoints[1 + (j << 1)] = reader.readShort();
        }
        unitCount = reader.readShort() & 0xffff;
        unitBytes = new byte[unitCount << 3];
        unitShorts = new short[unitCount << 1];
        unitInts = new int[unitCount << 2];
        for (int j = 0; j < unitCount; j++) {
            int base8 = j << 3;
            int base2 = j << 1;
            int base4 = j << 2;
            // low nibble is the record type, high nibble its flags
            unitBytes[0 + base8] = (byte) (reader.readByte() & 0xff);
            unitBytes[1 + base8] = (byte) (0xf0 & unitBytes[0 + base8]);
            unitBytes[0 + base8] = (byte) (0xf & unitBytes[0 + base8]);
            unitShorts[1 + base2] = -1;
            switch (unitBytes[0 + base8]) {
                case 4:
                case 5:
                    unitShorts[1 + base2] = (short) (reader.readShort() & 0xffff);
                case 0:
                case 1:
                case 6:
                    {
                        unitBytes[2 + base8] = (byte) (reader.readByte() & 0xff);
                        unitBytes[3 + base8] = (byte) (reader.readByte() & 0xff);
                        // Low 11 bits go to unitShorts, the top 5 bits to unitBytes[4].
                        int code = reader.readShort() & 0xffff;
                        unitShorts[0 + base2] = (short) (code & 0x7ff);
                        unitBytes[4 + base8] = (byte) (code >> 11);
                        if ((unitBytes[1 + base8] & 0x10) != 0) {
                            unitInts[2 + base4] = reader.readShort() & 0xffff;
                            unitInts[3 + base4] = reader.readShort() & 0xffff;
                        }
                        if (unitShorts[1 + base2] == -1) {
                            break;
                        }
                    }
                case 2:
                    unitInts[0 + base4] = reader.readByte() & 0xff;
                    unitInts[0 + base4] = reader.readByte() & 0xff | unitInts[0 + base4] << 8;
                    unitInts[0 + base4] = reader.readByte() & 0xff | unitInts[0 + base4] << 8;
                    unitInts[0 + base4] = reader.readByte() & 0xff | unitInts[0 + base4] << 8;
                    unitInts[1 + base4] = reader.readByte() & 0xff;
                    unitInts[1 + base4] = reader.readByte() & 0xff | unitInts[1 + base4] << 8;
                    unitInts[1 + base4] = reader.readByte() & 0xff | unitInts[1 + base4] << 8;
                    unitInts[1 + base4] = reader.readByte() & 0xff | unitInts[1 + base4] << 8;
                    break;
                case 3:
                    unitBytes[5 + base8] = (byte) (reader.readShort() & 0xffff);
                    unitBytes[6 + base8] = (byte) (reader.readShort() & 0xffff);
                    break;
                default:
                    break;
            }
        }
        int offsetCount = reader.readShort() & 0xffff;
        successorOffsets = new short[offsetCount];
        for (int j = 0; j < offsetCount; j++) {
            successorOffsets[j] = (short) (reader.readByte() & 0xff);
        }
        int itemCount = reader.readShort() & 0xffff;
        cardRecords = new short[itemCount << 3];
        for (int j = 0; j < itemCount; j++) {
            int base8 = j << 3;
            // Bits 0-9 hold the offset into successorOffsets, bits 10-13 the element count, bits
            // 14-15 a flag.
            int packed = reader.readShort() & 0xffff;
            cardRecords[0 + base8] = (short) (packed & 0x3ff);
            cardRecords[1 + base8] = (short) (packed >> 10 & 0xf);
            cardRecords[5 + base8] = (short) (packed >> 14);
            cardRecords[3 + base8] = reader.readShort();
            cardRecords[4 + base8] = reader.readShort();
            cardRecords[2 + base8] = (short) (reader.readByte() & 0xff);
        }
        int rowCount = reader.readShort() & 0xffff;
        levelRows = new int[rowCount << 2];
        for (int j = 0; j < rowCount; j++) {
            int base4 = j << 2;
            levelRows[0 + base4] = reader.readShort() & 0xffff;
            levelRows[1 + base4] = reader.readByte() & 0xff;
            levelRows[2 + base4] = reader.readByte() & 0xff;
        }
        levelCount = reader.readShort() & 0xffff;
        levelFirstRows = new int[levelCount << 1];
        for (int j = 0; j < levelCount; j++) {
            levelFirstRows[0 + (j << 1)] = reader.readShort() & 0xffff;
            levelFirstRows[1 + (j << 1)] = reader.readShort() & 0xffff;
        }
        reader.close();
        input.close();
    }

    // Moves the value towards zero by an amount proportional to the elapsed time.
    private static int decayOffset(int value, long elapsed) {
        if (value > 0) {
            if ((value = (int) (value - (100 * elapsed >> 4))) < 0) {
                value = 0;
            }
        } else if (value < 0 && (value = (int) (value + (100 * elapsed >> 4))) > 0) {
            value = 0;
        }
        return value;
    }

    private void updatePosition(long elapsed) {
        cameraDriftX = decayOffset(cameraDriftX, elapsed);
        cameraDriftY = decayOffset(cameraDriftY, elapsed);
        // While cameraHeld, once both offsets have settled the camera is left where it is.
        if (cameraHeld && cameraDriftX == 0 && cameraDriftY == 0) {
            return;
        }
        cameraX = figureX + cameraDriftX;
        cameraY = figureY + cameraDriftY - 2000;
    }

    private int computeUnitValue(int unit) {
        byte count = unitBytes[3 + (unit << 3)];
        byte base = unitBytes[2 + (unit << 3)];
        int total = 0;
        for (int j = 0; j < count; j++) {
            short id = unitAnimIds[j + base];
            int size;
            int bonus = (size = animData[animStarts[id] + 3] & 0xff | animData[animStarts[id] + 4] << 8) * (balanceParams[2] - 1) * 64 >> 10;
            int partial;
            total = (partial = total + animData[animStarts[id] + 2] * 50) + (bonus * partial >> 16);
        }
        return total;
    }

    private void setCurrentUnit(int unit, int offset) {
        currentUnit = unit;
        unitType = unitBytes[0 + (currentUnit << 3)];
        pathStart = unitShorts[0 + (currentUnit << 1)];
        pathPointCount = unitBytes[4 + (currentUnit << 3)];
        // Flag 0x20 halves the path point count.
        if ((unitBytes[1 + (currentUnit << 3)] & 0x20) != 0) {
            pathPointCount >>= 1;
        }
        segmentStart = offset;
        segmentLength = computeUnitValue(currentUnit);
        animIndex = 0;
    }

    private void loadCard(int index) {
        int base = index << 3;
        currentCard = index;
        // Bit 4 of flagBits mirrors the item's 2-bit flag.
        if (cardRecords[5 + base] != 0) {
            flagBits |= 4;
        } else {
            flagBits &= ~4;
        }
        figureX = cardRecords[3 + base] * 10;
        figureY = cardRecords[4 + base] * 10;
    }

    private void setPreview(int index, int offset) {
        int base = animData[animStarts[index] + 2] * 50;
        int size;
        int bonusValue = base + (((size = animData[animStarts[index] + 3] & 0xff | animData[animStarts[index] + 4] << 8) * (balanceParams[2] - 1) * 64 >> 10) * base >> 16);
        currentAnim = index;
        animStartTime = offset;
        animEndTime = offset + bonusValue;
    }

    /**
     * The order matters. loadCard sets currentCard for setCurrentUnit, which sets currentUnit for
     * setPreview.
     */
    private void startLevel(int i) {
        clearImageCache();
        System.gc();
        currentLevel = i;
        levelRow = levelFirstRows[0 + (currentLevel << 1)];
        sceneryId = levelRows[2 + (levelRow << 2)];
        loadCard(levelRows[0 + (levelRow << 2)]);
        setCurrentUnit(cardRecords[2 + (currentCard << 3)], 0);
        setPreview(unitAnimIds[unitBytes[2 + (currentUnit << 3)]] + animIndex, 0);
        loadLevel(sceneryId);
        updateSelection(true);
        updateMovement();
        cameraDriftX = 0;
        cameraDriftY = 0;
        cameraHeld = false;
        updatePosition(0L);
    }

    /**
     * Returns slot << 16 | type for the first element from slot onwards whose type is 4, or -1 if
     * there is none. A single-element item uses its offset directly instead of successorOffsets.
     */
    private int findNextTarget(int index, int slot) {
        int base = index << 3;
        short offset = cardRecords[0 + base];
        short count = cardRecords[1 + base];
        for (; slot < count; slot++) {
            int itemBase = levelRows[0 + (levelRow << 2)];
            int itemIndex;
            if (count == 1) {
                itemIndex = itemBase + offset;
            } else {
                itemIndex = itemBase + successorOffsets[offset + slot];
            }
            short target = cardRecords[2 + (itemIndex << 3)];
            if (unitBytes[0 + (target << 3)] == 4) {
                return slot << 16 | target;
            }
        }
        return -1;
    }

    private void updateSelection(boolean reset) {
        int leftIndex = -1;
        int rightIndex = -1;
        int first;
        int end = (first = levelRows[0 + (levelRow << 2)]) + levelRows[1 + (levelRow << 2)];
        int prevA = keyMap[0];
        int prevB = keyMap[1];
        int newA = 0;
        int newB = 0;
        for (; first < end; first++) {
            short itemType = cardRecords[2 + (first << 3)];
            if (unitBytes[0 + (itemType << 3)] == 2) {
                int unitCode = 0;
                int unitLevel = 0;
                switch (unitInts[0 + (itemType << 2)]) {
                    case 1162889552:
                        unitCode = 35;
                        unitLevel = 494;
                        break;
                    case 1279869266:
                        unitCode = 37;
                        unitLevel = 495;
                        break;
                    case 1413565510:
                        unitCode = 36;
                        unitLevel = 496;
                        break;
                    default:
                        break;
                }
                if (unitInts[1 + (itemType << 2)] == 541807436) {
                    leftIndex = first;
                    gameVars[19] = unitCode;
                    newA = unitLevel;
                }
                if (unitInts[1 + (itemType << 2)] == 541807442) {
                    rightIndex = first;
                    gameVars[20] = unitCode;
                    newB = unitLevel;
                }
            }
        }
        // Slots are reset and set again only when a side changed or softKeyRecords[2] is 0. Both sides must
        // be present to enable the soft keys again.
        if (prevA != newA || prevB != newB || softKeyRecords[2] == 0) {
            clearSoftKeys();
            if (newA != 0 && newB != 0) {
                setSoftKey(newA, 1, 0, 0);
                setSoftKey(newB, 2, 0, 0);
                setSoftKeysEnabled(true);
            }
        }
        if (leftIndex != -1 || rightIndex != -1) {
            if (reset) {
                gameVars[24] = 19;
            }
            if (rightIndex != -1) {
                // rightButtonItem takes the right-hand item and leftButtonItem the left-hand one. A
                // missing side clears its gameVars entry.
                rightButtonItem = rightIndex;
            } else {
                rightButtonItem = 0;
                gameVars[20] = 0;
            }
            if (leftIndex != -1) {
                leftButtonItem = leftIndex;
            } else {
                leftButtonItem = 0;
                gameVars[19] = 0;
            }
        }
        if (reset) {
            chosenButtonItem = 0;
        }
    }

    /**
     * Advances along the current card's path and switches to the next card when it runs out.
     * Returns true when a new card was entered.
     */
    private boolean updateMovement() {
        boolean pass = false;
        boolean needReset = false;

        // The segment ends once roundPosition passes animEndTime. animIndex then steps through the actor's
        // links, and the card changes only after the last link.
        if (roundPosition > animEndTime) {
            animIndex++;

            // unitBytes rows are 8 bytes: 0 type, 1 flags, 2 first unitAnimIds index, 3 link count,
            // 5 level, 6 link id.
            if (animIndex < unitBytes[3 + currentUnit * 8]) {
                setPreview(unitAnimIds
                        [unitBytes[2 + currentUnit * 8] + animIndex], animEndTime);
            } else if (cardRecords[1 + currentCard * 8] > 0) {
                int nextCard = currentCard;
                int prevSceneryId = sceneryId;
                int listIndex = 0;
                boolean levelChanged = false;

                if (unitType == 1 && gameVars[12] != 1) {
                    cameraDriftX = figureX;
                    cameraDriftY = figureY;
                    needReset = true;
                }

                // listIndex −1 makes the first loop pass use chosenButtonItem as the card itself instead
                // of looking it up in a successor list.
                if (chosenButtonItem != 0
                        && (unitType == 6 || gameVars[21] == 5)
                        && !choiceDeferred) {

                    listIndex = -1;
                    nextCard  = chosenButtonItem;
                } else if (findNextTarget(currentCard, 0) != -1) {
                    choiceDeferred = false;
                    listIndex   = successorIndex;
                    successorIndex   = 0;
                } else if (unitType == 5) {
                    listIndex = grindSuccessor;
                    grindSuccessor      = 0;
                } else if (unitType == 4 || unitType == 1) {
                    choiceDeferred = false;
                }

                if (listIndex >= cardRecords[1 + currentCard * 8]) {
                    listIndex = 0;
                }

                previousUnitType = unitType;

                short itemCount;
                byte refType;

                // Follow redirecting cards (type 2) until a playable one is reached.
                do {
                    // Card rows in cardRecords are 8 shorts: 0 list start, 1 list length, 2
                    // unitBytes row, 3 and 4 offsets, 5 mirror flag. With more than one successor
                    // the list goes through successorOffsets. Card numbers are relative to the
                    // current level's first card.
                    if (listIndex != -1) {
                        short listLen = cardRecords[1 + nextCard * 8];
                        int refCol = cardRecords[0 + nextCard * 8]
                                + listIndex;
                        int levelBase = levelRows[0
                                + levelRow * 4];

                        if (listLen > 1) {
                            nextCard = levelBase
                                    + successorOffsets[refCol];
                        } else {
                            nextCard = levelBase
                                    + refCol;
                        }
                    }

                    itemCount = cardRecords[1 + nextCard * 8];
                    short refIdx = cardRecords[2 + nextCard * 8];

                    // Type 3 moves to another level: its index is the levelFirstRows entry for the level
                    // in byte 5 (2 ints per level) plus the link byte, and play resumes at that level's
                    // first card. Only type 2 repeats the loop, so type 3 also ends it.
                    if ((refType = unitBytes[0 + refIdx * 8]) == 3) {
                        currentLevel = unitBytes[5 + refIdx * 8];

                        byte linkId =
                                unitBytes[6 + refIdx * 8];
                        levelRow =
                                levelFirstRows[0
                                + currentLevel * 2]
                                + linkId;
                        nextCard =
                                levelRows[0
                                + levelRow * 4];
                        sceneryId  =
                                levelRows[2
                                + levelRow * 4];
                        levelChanged = true;
                    }

                    listIndex = 0;
                } while (!(itemCount <= 0 || refType != 2));

                loadCard(nextCard);
                setCurrentUnit(cardRecords[2 + currentCard * 8], animEndTime);
                setPreview(unitAnimIds
                        [unitBytes[2 + currentUnit * 8]]
                        + animIndex, animEndTime);

                if (prevSceneryId != sceneryId
                        && sceneryId != -1) {

                    loadLevel(sceneryId);
                }

                if (levelChanged) {
                    cameraHeld = false;
                    updateSelection(true);
                }

                pass = true;
            }
        }

        if ((unitType == 6 || gameVars[21] == 5)
                && chosenButtonItem != 0
                && !choiceDeferred) {

            cameraHeld = true;

            for (int pi = 0; pi < 2; pi++) {
                int base = pi << 4;

                switch (playerState[base + 0]) {
                case 1:
                case 6:
                    playerState[base + 0]   = 0;
                    break;
                case 51:
                case 18:
                case 52:
                    playerState[base + 0]   = 53;
                    break;
                default:
                }
            }

            switch (gameVars[21]) {
            case 82:
            case 51:
                gameVars[21]     = 84;
                break;
            case 65:
                gameVars[21]     = 0;
                break;
            default:
            }
        }

        // Card offsets are stored ×10 smaller than figureX; the path offsets added below use the
        // same ×10 units.
        figureX = cardRecords[3 + currentCard * 8] * 10;
        figureY = cardRecords[4 + currentCard * 8] * 10;

        if (pathPointCount > 0) {
            // Interpolate the position between the two path points around the current time.
            int p  = (roundPosition - segmentStart << 16) / segmentLength;
            int ix1 = pathStart;
            int ix2 = pathStart + 1;

            // Looks for ix1/ix2 with pathTimes[ix1] <= p < pathTimes[ix2]. If no segment
            // matches, the loop ends with ix1 == ix2 on the last point, so dv is 0 and the
            // position holds at that point.
            for (int ci = 1; ci < pathPointCount; ci++) {
                ix2 = pathStart + ci;

                if (p >= pathTimes[ix1]
                        && p < pathTimes[ix2]) {
                    break;
                }

                ix1 = ix2;
            }

            p -= pathTimes[ix1];
            int xOff = 0;
            int yOff = 0;
            int dv = pathTimes[ix2] - pathTimes[ix1];

            // Linear interpolation between the two stored points, scaled ×10 like figureX.
            // Example: x goes from 3 to 7 and p is 100 into a dv of 400, giving 30 + 40·100/400 =
            // 40.
            if (dv > 0) {
                xOff =
                        pathPoints[
                        0 + ix1 * 2] * 10 + (pathPoints[
                        0 + ix2 * 2] - pathPoints[
                        0 + ix1 * 2]) * 10 * p / dv;
                yOff =
                        pathPoints[
                        1 + ix1 * 2] * 10 + (pathPoints[
                        1 + ix2 * 2] - pathPoints[
                        1 + ix1 * 2]) * 10 * p / dv;
            } else {
                xOff =
                        pathPoints[
                        0 + ix2 * 2] * 10;
                yOff =
                        pathPoints[
                        1 + ix2 * 2] * 10;
            }

            if (balanceParams[2] > 1
                    && (unitBytes[1 + currentUnit * 8]
                    & 0x20) != 0) {

                // Blend with the alternative path stored after the main one.
                p = (roundPosition - segmentStart << 16) / segmentLength;
                // The alternate path has the same pathPointCount points and is stored straight after
                // the main one in pathTimes and pathPoints.
                ix1 = pathStart + pathPointCount;
                ix2 = pathStart + pathPointCount + 1;

                for (int ci = 1; ci < pathPointCount; ci++) {
                    ix2 = pathStart + ci + pathPointCount;

                    if (p >= pathTimes[ix1]
                            && p < pathTimes[ix2]) {
                        break;
                    }

                    ix1 = ix2;
                }

                p -= pathTimes[ix1];
                int xDest = 0;
                int yDest = 0;

                dv = pathTimes[ix2] - pathTimes[ix1];

                if (dv > 0) {
                    xDest =
                            pathPoints[
                            0 + ix1 * 2] * 10 + (pathPoints[
                            0 + ix2 * 2] - pathPoints[
                            0 + ix1 * 2]) * 10 * p / dv;
                    yDest =
                            pathPoints[
                            1 + ix1 * 2] * 10 + (pathPoints[
                            1 + ix2 * 2] - pathPoints[
                            1 + ix1 * 2]) * 10 * p / dv;
                } else {
                    xDest =
                            pathPoints[
                            0 + ix2 * 2] * 10;
                    yDest =
                            pathPoints[
                            1 + ix2 * 2] * 10;
                }

                xOff = (xOff * (5 - balanceParams[2])
                        + xDest * (balanceParams[2] - 1)) >> 2;
                yOff = (yOff * (5 - balanceParams[2])
                        + yDest * (balanceParams[2] - 1)) >> 2;
            }

            if (cardRecords[5 + currentCard * 8] != 0) {
                figureX -= xOff;
            } else {
                figureX += xOff;
            }

            figureY += yOff;
        }

        if (needReset) {
            cameraDriftX -= figureX;
            cameraDriftY -= figureY;
        }

        return pass;
    }

    /**
     * Loads the scenery chunks and images of the given level, reporting progress on the way.
     */
    private void loadLevel(int level) {
        for (int i = 0; i < 6; i++) {
            chunkData[i] = null;
        }

        horizonGap = 0;
        loadedSceneryId = level;

        setProgress(10);

        if (chunkOffsets == null) {
            chunkOffsets = GameMidlet.loadIntArray(55);
        }

        int[] chunkIds = GameMidlet.loadIntArray(74);

        for (int i = 0; i < 6; i++) {
            if (chunkIds[level * 6 + i] != -1) {
                chunkData[i] = GameMidlet.loadResourceBytes(chunkIds[level * 6 + i]);
            }
        }

        setProgress(15);

        int[] spriteIds  = GameMidlet.loadIntArray(87);
        int[] tableIds  = GameMidlet.loadIntArray(88);

        for (int i = 0; i < 12; i++) {
            if (spriteIds[i] != -1) {
                byte[] spriteData = GameMidlet.loadResourceBytes(spriteIds[i]);
                byte[] tableData  = GameMidlet.loadResourceBytes(tableIds[i]);
                boolean[] usedIndices =
                        new boolean[tableData.length >> 1];

                int layer = i % 6;

                // Mark the sprites the layer's objects actually use.
                if (chunkData[layer] != null
                        && layerFlags[layer + 1] == 1) {

                    int hOffset = headerData[layer << 1] & 0xFF;
                    int headerOff = (hOffset << 8)
                            | headerData[(layer << 1) + 1] & 0xFF;
                    int visTable = headerOff + 1;
                    int length = chunkData[layer].length;
                    byte opts;

                    for (int idx = 0;
                            idx < length;
                            idx +=
                            7 + (opts & 1)
                            * (2 + ((chunkData[layer][idx]
                            & 0x80) >> 5))) {

                        int spriteIdx          =
                                chunkData[layer][idx]
                                & 0x3F;
                        int spriteOffsetInHeader =
                                (headerData[visTable + (spriteIdx << 1)]
                                & 0xFF) << 8;
                        spriteOffsetInHeader |=
                                headerData[visTable + (spriteIdx << 1) + 1]
                                & 0xFF;

                        opts =
                                headerData[spriteOffsetInHeader];

                        usedIndices[spriteIdx] = true;

                        if ((opts & 4) != 0) {
                            usedIndices[spriteIdx + 1] = true;
                            usedIndices[spriteIdx + 2] = true;
                        }
                    }
                }

                ensureImageSlot(14,
                        tableData.length >> 1, i + 2);

                for (int j = 0; j < tableData.length >> 1; j++) {
                    int begin = ((tableData[j * 2] & 255) << 8);
                    begin += tableData[j * 2 + 1] & 255;

                    int length;

                    if (j + 1 < tableData.length >> 1) {
                        length =
                                ((tableData[(j + 1) * 2] & 255) << 8);
                        length +=
                                tableData[(j + 1) * 2 + 1] & 255;
                        length -= begin;
                    } else {
                        length =
                                spriteData.length - begin;
                    }

                    if (length > 0) {
                        if (usedIndices[j]
                                && getCachedSize(i + 2, j, 0) == 0) {

                            decodeBitmap(spriteData, begin + 2);

                            loadCachedImage(14,
                                    tableData.length >> 1, i + 2,
                                    j);

                            bitmapPalette = null;
                            bitmapPixels = null;

                            int part =
                                    i % 6 * 60
                                    + j * 60 / (tableData.length >> 1);

                            setProgress(15 + part / 6);
                        } else if (!usedIndices[j]
                                && getCachedSize(i + 2, j, 0) != 0) {

                            clearCachedImage(i + 2, j);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 6; i++) {
            int objOffset = headerData[i << 1] & 0xFF;

            objOffset <<= 8;
            objOffset |= headerData[(i << 1) + 1] & 0xFF;
            int objCount = headerData[objOffset] & 255;

            objOffset++;

            for (int j = 0; j < objCount; j++) {
                int off = (headerData[objOffset] & 255) << 8;

                off |= headerData[objOffset + 1] & 255;

                byte headerFlags = headerData[off];

                if ((headerFlags & 8) != 0) {
                    parseShapeBounds(14,
                            objCount, i + 2,
                            j, off);

                    bitmapPalette = null;
                    bitmapPixels = null;
                }

                objOffset += 2;
            }
        }

        for (int i = 0; i < imageMap.length >> 1; i++) {
            if (imageMap[i << 1] != -1
                    && imageMap[1 + (i << 1)]
                    != -1) {
                cachedImages[5][imageMap[i << 1]] =
                        cardImages[imageMap[1 + (i << 1)]];
            }
        }

        for (int i = 0; i < eventCount; i++) {
            if (level == (eventQueue[i] >> 16 & 255)) {
                if ((eventQueue[i] & 0x40000000)
                        != 0) {
                    markRecord(eventQueue[i] & 0xFFFF);
                } else {
                    chunkData[3][eventQueue[i] & 0xFFFF] |=
                            64;
                }
            }
        }

        int idx;

        // Example: gameVars[12] = 1 and gameVars[11] = 2 give index 11. A negative result skips
        // the menuValues read.
        if ((idx = (gameVars[12] * 3 + gameVars[11])
                * 2 + 1) >= 0
                && (menuValues[idx] & 0x10)
                != 0) {

            markRecord(8);
        }

        setProgress(95);
    }

    /**
     * Draws the sky and ground bands and the scenery layers within the given clip rectangle.
     */
    private void renderScene(Graphics g, int x, int y,
            int x2, int y2) {
        g.setClip(x, y, x2 - x, y2 - y);

        // backgroundColors holds 6 bytes per tint: sky RGB, then ground RGB.
        byte layerColor = sceneryBackgrounds[loadedSceneryId];
        int bgY    = 64;
        int bgh = layerScales[1] == 0 ? 0 :
                (cameraY << 8)
                / (20000 * layerScales[1] >> 8);

        bgh = bgY - bgh;

        if (bgh - horizonGap > 0) {
            g.setColor(
                    (backgroundColors[layerColor * 6] & 255) << 16
                    | (backgroundColors[layerColor * 6 + 1] & 255)
                    << 8
                    | backgroundColors[layerColor * 6 + 2] & 255);

            g.fillRect(0, 0, 128, bgh - horizonGap);
        }

        if (bgh < 128) {
            g.setColor(
                    (backgroundColors[layerColor * 6 + 3] & 255)
                    << 16
                    | (backgroundColors[layerColor * 6 + 4]
                    & 255)
                    << 8 | backgroundColors[layerColor * 6 + 5]
                    & 255);

            g.fillRect(0, bgh, 128, 128 - bgh);
        }

        for (int i = 0; i < 6; i++) {
            switch (i) {
            // Slot 4 draws notes and shapes instead of scenery, and only while figureVisibility is not
            // −1 and firstRun is set.
            case 4:
                if (figureVisibility != -1 && firstRun) {
                    // Position between animStartTime and animEndTime as an 8-bit fraction, then widened
                    // to 16.16. animEndTime must differ from animStartTime. Example: 30 of 120 gives 64,
                    // then 16384.
                    int frac = (roundPosition - animStartTime << 8)
                            / (animEndTime - animStartTime);

                    frac <<= 8;

                    computePose(currentAnim, frac,
                            (flagBits & 4) != 0);

                    drawFigure(g);
                }
                break;
            default:
                if ((chunkData[i] != null || i == -1)
                        && layerFlags[i + 1] == 1) {

                    int slot = i + 2;
                    int drawCount = 0;

                    // Parallax scale of this layer.
                    int scaleX = 20000
                            * layerScales[(i + 1) * 2
                            + 0] >> 8;
                    int scaleY = 20000
                            * layerScales[(i + 1) * 2
                            + 1] >> 8;
                    // A factor of 256 gives scale 20000, meaning 10000 world units per 128 pixels.
                    // The cullLeft..cullRight and cullTop..cullBottom bounds reach 128 pixels each side of the camera, a
                    // coarse cull before the exact screen test.
                    int camX  = (cameraX << 8) / scaleX;
                    int camY  = (cameraY << 8) / scaleY;
                    int cullLeft  = cameraX - ((128 * scaleX) >> 8);
                    int cullTop  = cameraY - ((128 * scaleY) >> 8);
                    int cullRight  = cameraX + ((128 * scaleX) >> 8);
                    int cullBottom  = cameraY + ((128 * scaleY) >> 8);

                    int hOffset = headerData[i << 1] & 0xFF;
                    int headerOffset =
                            (hOffset << 8)
                            | headerData[(i << 1) + 1]
                            & 0xFF;
                    int visIdxTable = headerOffset + 1;
                    int length = chunkData[i].length;
                    byte opts;

                    // Same record stride as in loadLevel: 7, 9 or 13 bytes. opts is assigned in the
                    // body before the step uses it.
                    for (int idx = 0;
                            idx < length;
                            idx +=
                            7 + (opts & 1)
                            * (2 + ((chunkData[i][idx]
                            & 0x80) >> 5))) {

                        int spriteIdx =
                                chunkData[i][idx] & 0x3F;
                        int spriteOffset =
                                (headerData[visIdxTable + (spriteIdx << 1)] & 255) << 8;

                        spriteOffset |=
                                headerData[visIdxTable
                                + (spriteIdx << 1) + 1]
                                & 255;
                        opts = headerData[spriteOffset];

                        if ((chunkData[i][idx] & 64) == 0) {
                            int fx1 =
                                    ((chunkData[i][idx + 1] & 255) << 16
                                    | (chunkData[i][idx + 2] & 255) << 8
                                    | chunkData[i][idx + 3] & 255)
                                    * 10;

                            // Sign-extend the 24-bit coordinate.
                            if ((fx1 & 0x800000) != 0) {
                                fx1 |= 0xff000000;
                            }

                            int fy1 =
                                    ((chunkData[i][idx + 4] & 255) << 16
                                    | (chunkData[i][idx + 5] & 255) << 8
                                    | chunkData[i][idx + 6] & 255)
                                    * 10;

                            if ((fy1 & 0x800000) != 0) {
                                fy1 |= 0xff000000;
                            }

                            if (fx1 < cullRight
                                    && fy1 < cullBottom) {
                                if ((opts & 1) != 0) {
                                    int sizeFormat =
                                            ((chunkData[i][idx]
                                            & 0x80) >> 7) + 1;
                                    int fx2;

                                    // sizeFormat 1 means one-byte sizes at idx+7 and idx+8.
                                    // Otherwise the sizes are 3 bytes at idx+7..9 and idx+10..12.
                                    // Sizes are unsigned, so fx2 >= fx1 and fy2 >= fy1.
                                    if (sizeFormat == 1) {
                                        fx2 = fx1
                                                + (chunkData[i][idx + 7] & 255)
                                                * 10;
                                    } else {
                                        fx2 = fx1
                                                + ((chunkData[i][idx + 7] & 255) << 16
                                                | (chunkData[i][idx + 8] & 255) << 8
                                                | chunkData[i][idx + 9] & 255)
                                                * 10;
                                    }

                                    if (fx2 > cullLeft) {
                                        int fy2;

                                        if (sizeFormat
                                                == 1) {
                                            fy2 =
                                                    fy1
                                                    + (chunkData[i][idx + 8] & 255)
                                                    * 10;
                                        } else {
                                            fy2 =
                                                    fy1
                                                    + ((chunkData[i][idx + 10] & 255) << 16
                                                    | (chunkData[i][idx + 11] & 255) << 8
                                                    | chunkData[i][idx + 12] & 255)
                                                    * 10;
                                        }

                                        if (fy2 > cullTop) {
                                            int left = 64
                                                    + (fx1 << 8)
                                                    / scaleX
                                                    - camX;
                                            int top  = 64
                                                    + (fy1 << 8)
                                                    / scaleY
                                                    - camY;
                                            int right  = 64
                                                    + (fx2 << 8)
                                                    / scaleX
                                                    - camX;
                                            int bottom  = 64
                                                    + (fy2 << 8)
                                                    / scaleY
                                                    - camY;

                                            if (left < x2
                                                    && top < y2
                                                    && right > x
                                                    && bottom > y) {
                                                int width;

                                                if ((width =
                                                        getCachedSize(slot, spriteIdx,
                                                        0)) != 0) {
                                                    int height =
                                                            getCachedSize(slot, spriteIdx,
                                                            1);

                                                    if ((opts
                                                            & 4) != 0) {
                                                        // Sloped strip with optional end pieces.
                                                        int startW =
                                                                getCachedSize(slot, spriteIdx + 1, 0);
                                                        int endW =
                                                                getCachedSize(slot, spriteIdx + 2, 0);
                                                        // Each middle tile is offset by ht·(wx −
                                                        // left)/slopeRun pixels, where ht is signed.
                                                        // Example: ht 8, run 32 and 16 pixels in gives +4.
                                                        int slopeRun =
                                                                headerData[spriteOffset + 4]
                                                                & 0xFF;
                                                        byte ht =
                                                                headerData[spriteOffset + 5];

                                                        if (slopeRun
                                                                == 0) {
                                                            slopeRun =
                                                                    1;
                                                        }

                                                        if (startW
                                                                != 0) {
                                                            drawCachedImage(g, left, top, slot, spriteIdx + 1,
                                                                    20);
                                                        }

                                                        g.setClip(left + startW, 0, right - left - startW - endW,
                                                                128);

                                                        for (int wx = left + startW;
                                                                wx < right - endW;
                                                                wx += width) {

                                                            drawCachedImage(g, wx, top
                                                                    + (wx
                                                                    - left)
                                                                    * ht
                                                                    / slopeRun,
                                                                    slot, spriteIdx,
                                                                    20);
                                                        }

                                                        g.setClip(x, y,
                                                                x2 - x,
                                                                y2 - y);

                                                        if (endW
                                                                != 0) {
                                                            drawCachedImage(g, right - endW,
                                                                    top
                                                                    + (right - endW - left)
                                                                    * ht
                                                                    / slopeRun,
                                                                    slot, spriteIdx + 2,
                                                                    20);
                                                        }
                                                    } else {
                                                        g.setClip(left,
                                                                top,
                                                                right - left,
                                                                bottom - top);

                                                        for (int wy = top;
                                                                wy
                                                                < bottom;
                                                                wy += height) {
                                                            for (int wx = left;
                                                                    wx
                                                                    < right;
                                                                    wx
                                                                    += width) {
                                                                drawCachedImage(g, wx, wy,
                                                                        slot, spriteIdx, 20);
                                                            }
                                                        }

                                                        g.setClip(x, y,
                                                                x2 - x,
                                                                y2 - y);
                                                    }
                                                } else {
                                                    // No image: fill with the object's colour.
                                                    g.setColor(
                                                            (headerData[spriteOffset + 1]
                                                            & 255)
                                                            << 16
                                                            | (headerData[spriteOffset + 2]
                                                            & 255)
                                                            << 8
                                                            | headerData[spriteOffset + 3]
                                                            & 255);

                                                    g.fillRect(left,
                                                            top,
                                                            right - left,
                                                            bottom - top);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    int width;

                                    if (fx1 > cullLeft
                                            && fy1 > cullTop
                                            && (width =
                                            getCachedSize(slot, spriteIdx, 0)) != 0) {
                                        int height =
                                                getCachedSize(slot, spriteIdx, 1);

                                        int left = 64
                                                + (fx1 << 8)
                                                / scaleX
                                                - camX
                                                - (width >> 1);

                                        int top  = 64
                                                + (fy1 << 8)
                                                / scaleY
                                                - camY
                                                - height
                                                + 1;

                                        if (left < x2
                                                && top < y2
                                                && left
                                                + width > x
                                                && top
                                                + height > y) {
                                            drawCachedImage(g, left, top, slot, spriteIdx,
                                                    20);
                                        }
                                    }
                                }
                            }

                            if ((opts & 8) != 0) {
                                int width =
                                        getTile(slot, spriteIdx, 1)
                                        * 10;
                                int height =
                                        getTile(slot, spriteIdx, 2)
                                        * 10;

                                if (fx1 < cullRight
                                        && fx1 + width > cullLeft
                                        && fy1 > cullTop
                                        && fy1 - height < cullBottom) {

                                    drawShape(g, 64
                                            + (fx1 << 8)
                                            / scaleX
                                            - camX,
                                            64
                                            + (fy1 << 8)
                                            / scaleY
                                            - camY,
                                            scaleY, slot, spriteIdx);
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the offset of the first active object in layer 3 that overlaps the hit box,
     * or -1 if none does.
     */
    private int findHitObject() {
        if (chunkData[3] == null) {
            return -1;
        }

        int zoneOffset = headerData[6] & 0xFF;
        int headerOffset;

        zoneOffset <<= 8;
        zoneOffset |= headerData[7] & 0xFF;

        int objTable = zoneOffset + 1;
        int length = chunkData[3].length;
        byte type;

        for (int idx = 0; idx < length;
                idx += 7 + (type & 1)
                * (2 + ((chunkData[3][idx] & 0x80)
                >> 5))) {

            int spriteIdx =
                    chunkData[3][idx] & 0x3F;

            headerOffset =
                    (headerData[objTable + (spriteIdx << 1)] & 255) << 8;
            headerOffset |=
                    headerData[objTable
                    + (spriteIdx << 1) + 1]
                    & 255;
            type = headerData[headerOffset];

            if ((chunkData[3][idx] & 64) == 0
                    && (type & 16) != 0) {
                int x1 =
                        ((chunkData[3][idx + 1] & 255) << 16
                        | (chunkData[3][idx + 2] & 255) << 8
                        | chunkData[3][idx + 3] & 255)
                        * 10;

                // Sign-extend the 24-bit coordinate.
                if ((x1 & 0x800000) != 0) {
                    x1 |= 0xff000000;
                }

                int y1 =
                        ((chunkData[3][idx + 4] & 255) << 16
                        | (chunkData[3][idx + 5] & 255) << 8
                        | chunkData[3][idx + 6] & 255)
                        * 10;

                if ((y1 & 0x800000) != 0) {
                    y1 |= 0xff000000;
                }

                int w = getCachedSize(3 + 2, spriteIdx, 0) * 20000 >> 8;
                int h = getCachedSize(3 + 2, spriteIdx, 1) * 20000 >> 8;

                x1   -= w >> 1;
                y1   = -y1;

                if (x1 <= figureMaxX && x1 + w >= figureMinX
                        && y1 <= figureMaxY && y1 + h >= figureMinY
                        && ignoredItem != idx) {
                    return idx;
                }
            }
        }

        return -1;
    }

    /**
     * Disables the layer 3 object at the given offset.
     */
    private void markObjectDone(int off) {
        if (chunkData[3] == null) {
            return;
        }

        // Bit 6 removes the object from drawing and hit tests. It lives in chunkData, so a reload
        // drops it unless eventQueue applies it again.
        chunkData[3][off] |= 64;
        ignoredItem = -1;
    }

    // Skeletal animation: pose evaluation, figure drawing and loading of the animation data.

  // Flags every record of section 3 whose id matches num.
  private void markRecord(int num) {
    if (chunkData[3] == null) return;
    int base = ((headerData[6] & 0xff) << 8 | headerData[7] & 0xff) + 1;
    int i=0;
    while (i<chunkData[3].length) {
      int b = chunkData[3][i]&0x3f;
      int td = (headerData[base+(b<<1)] & 0xff) << 8 | headerData[base+(b<<1)+1] & 0xff;
      byte info = headerData[td];
      if (b == num) chunkData[3][i] |= 0x40;
      i+=7+(info&1)*(2+((chunkData[3][i]&0x80)>>5));
    }
  }

  // Interpolates the 25 joint positions of an animation at the given time (0..65535).
  private void computePose(int anim, int time, boolean mirrored) {
    this.actorFlipped = mirrored;
    short start = animStarts[anim];
    int[] orderSwitches = drawOrderSwitches[anim];
    switch (animData[start] & 0xf) {
      case 0:
        for (; time < 0; time += 65536) {}
        for (; time >= 65536; time -= 65536) {}
        break;
      case 1:
        if (time < 0) {
          time = 0;
        } else if (time >= 65536) {
          time = 65535;
        }
        if ((time <<= 1) >= 65536) {
          time = 131071 - time;
        }
        break;
      case 2:
        if (time < 0) {
          time = 0;
          break;
        }
        if (time >= 65536) {
          time = 65535;
        }
        break;
      default:
        break;
    }
    int keyCount = animData[start + 1] & 0xff;
    if ((animData[start] & 0xf) == 0) {
      keyCount++;
    }
    int keyPos = start + 5;
    int keyIndex = 0;
    int k;
    for (k = 1; k < keyCount - 1; k++) {
      int pos = start + 5 + k * 16;
      if (time >= ((animData[pos + 2] & 0xff) << 8) + (animData[pos + 3] & 0xff)) {
        keyPos = pos;
        keyIndex = k;
      } else {
        k = keyCount << 1;
      }
    }
    int keyTime = ((animData[keyPos + 2] & 0xff) << 8) + (animData[keyPos + 3] & 0xff);
    int nextPos;
    int blend;
    if ((animData[start] & 0xf) == 0 && k == keyCount - 1) {
      nextPos = start + 5;
      if (((blend = (time - keyTime << 8) / (65535 - keyTime)) & 0x80) != 0) {
        keyIndex = 0;
      }
    } else {
      nextPos = keyPos + 12 + 4;
      if (((blend = (time - keyTime << 8) / (((animData[nextPos + 2] & 0xff) << 8) + (animData[nextPos + 3] & 0xff) - keyTime)) & 0x80) != 0) {
        keyIndex++;
      }
    }
    drawOrder = drawOrders[0];
    if (orderSwitches != null) {
      // Each mask entry holds a key index in its high 16 bits and a drawOrders row in its low 16
      // bits; the last entry whose key is not after keyIndex decides the draw order.
      int threshold = keyIndex << 16;
      for (int n = 0; n < orderSwitches.length; n++) {
        if ((orderSwitches[n] & ~0xffff) <= threshold) {
          drawOrder = drawOrders[orderSwitches[n] & 0xffff];
        }
      }
    }
    // Frames are 28 bytes in poseFrames: the 5-bit angles start at byte 0 and the length fractions
    // at byte 15.
    int frameA = (((animData[keyPos] & 0xff) << 8) + (animData[keyPos + 1] & 0xff)) * 28;
    int frameB = (((animData[nextPos] & 0xff) << 8) + (animData[nextPos + 1] & 0xff)) * 28;
    keyPos += 4;
    int refPos = 0;
    int lengthBitPos = 0;
    int angleBitPos = 0;
    int easeIndex = 0;
    for (int p = 0; p < 25; p++) {
      byte parentA = jointParents[p << 1];
      byte parentB;
      if ((parentB = jointParents[(p << 1) + 1]) == -1) {
        int length;
        if (parentA != -1) {
          length = boneLengths[refPos] & 0xff;
          points[p << 1] = points[parentA << 1];
          points[(p << 1) + 1] = points[(parentA << 1) + 1];
          refPos++;
        } else {
          length = (boneLengths[refPos] & 0xff) << 8 | boneLengths[refPos + 1] & 0xff;
          points[p << 1] = 0;
          points[(p << 1) + 1] = 0;
          refPos += 2;
        }
        // 5-bit angles of both key frames
        int bitsLeft = 5;
        int angleA = 0;
        int angleB = 0;
        do {
          int avail = 8 - (angleBitPos & 7);
          if (bitsLeft >= avail) {
            angleA |= (poseFrames[frameA + (angleBitPos >> 3)] & (1 << avail) - 1) << bitsLeft - avail;
            angleB |= (poseFrames[frameB + (angleBitPos >> 3)] & (1 << avail) - 1) << bitsLeft - avail;
            angleBitPos += avail;
            bitsLeft -= avail;
          } else {
            angleA |= poseFrames[frameA + (angleBitPos >> 3)] >> avail - bitsLeft & (1 << bitsLeft) - 1;
            angleB |= poseFrames[frameB + (angleBitPos >> 3)] >> avail - bitsLeft & (1 << bitsLeft) - 1;
            angleBitPos += bitsLeft;
            bitsLeft = 0;
          }
        } while (bitsLeft != 0);
        int scaledA;
        int degA = (scaledA = (angleA << 3) * 360) < 0 ? -(-scaledA >> 8) : scaledA >> 8;
        int scaledB;
        int degB = (scaledB = (angleB << 3) * 360) < 0 ? -(-scaledB >> 8) : scaledB >> 8;
        // The bit width is worked out once per joint as floor(log2(length)), e.g. 6 bits for
        // length 100, and then kept in bitCounts.
        if (bitCounts[p] == 0) {
          int rest = length;
          bitCounts[p] = 0;
          for (; rest > 1; rest >>= 1) {
            bitCounts[p]++;
          }
        }
        // length fractions of both key frames, bitCounts[p] bits each
        int lenBitsLeft = bitCounts[p];
        int lenA = 0;
        int lenB = 0;
        do {
          int avail = 8 - (lengthBitPos & 7);
          if (lenBitsLeft >= avail) {
            lenA |= (poseFrames[frameA + 15 + (lengthBitPos >> 3)] & (1 << avail) - 1) << lenBitsLeft - avail;
            lenB |= (poseFrames[frameB + 15 + (lengthBitPos >> 3)] & (1 << avail) - 1) << lenBitsLeft - avail;
            lengthBitPos += avail;
            lenBitsLeft -= avail;
          } else {
            lenA |= poseFrames[frameA + 15 + (lengthBitPos >> 3)] >> avail - lenBitsLeft & (1 << lenBitsLeft) - 1;
            lenB |= poseFrames[frameB + 15 + (lengthBitPos >> 3)] >> avail - lenBitsLeft & (1 << lenBitsLeft) - 1;
            lengthBitPos += lenBitsLeft;
            lenBitsLeft = 0;
          }
        } while (lenBitsLeft != 0);
        int fracA = (lenA << 8) / ((1 << bitCounts[p]) - 1);
        int fracB = (lenB << 8) / ((1 << bitCounts[p]) - 1);
        int ease = animData[keyPos + (easeIndex >> 1)] >> ((easeIndex + 1 & 1) << 2) & 0xf;
        int t = blend;
        easeIndex++;
        switch (ease & 7) {
          case 1:
          case 6:
            t = t * t >> 8;
            break;
          case 2:
          case 7:
            t = 256 - ((256 - t) * (256 - t) >> 8);
            break;
          case 3:
            t = 0;
            break;
          case 4:
            t = 256;
            break;
          default:
            break;
        }
        if ((ease & 7) <= 4) {
          // interpolate angle and length
          int delta = degB - degA;
          if ((ease & 8) == 0) {
            for (; delta < -180; delta += 360) {}
            for (; delta > 180; delta -= 360) {}
          } else {
            for (; delta < 0 && delta > -180 || delta < -360; delta += 360) {}
            for (; delta > 0 && delta < 180 || delta > 360; delta -= 360) {}
          }
          int turn;
          int angle = degA + ((turn = delta * t) < 0 ? -(-turn >> 8) : turn >> 8);
          int stretch;
          int scaledLen;
          int len = (scaledLen = length * (fracA + ((stretch = (fracB - fracA) * t) < 0 ? -(-stretch >> 8) : stretch >> 8))) < 0
                  ? -(-scaledLen >> 8) : scaledLen >> 8;
          points[p << 1] += cosFixed(angle) * len + 2 >> 2;
          points[(p << 1) + 1] += sinFixed(angle) * len + 2 >> 2;
        } else {
          // interpolate the end points linearly
          int xA = cosFixed(degA) * fracA * length + 512 >> 10;
          int yA = sinFixed(degA) * fracA * length + 512 >> 10;
          int xB = cosFixed(degB) * fracB * length + 512 >> 10;
          int yB = sinFixed(degB) * fracB * length + 512 >> 10;
          points[p << 1] += xA + ((xB - xA) + 128 >> 8) * t;
          points[(p << 1) + 1] += yA + ((yB - yA) + 128 >> 8) * t;
        }
      } else {
        // extrapolated from two earlier joints
        points[p << 1] = (points[parentA << 1] << 1) - points[parentB << 1];
        points[(p << 1) + 1] = (points[(parentA << 1) + 1] << 1) - points[(parentB << 1) + 1];
        refPos++;
      }
    }
    if (mirrored) {
      for (int p = 0; p < 25; p++) {
        points[p << 1] = -points[p << 1];
      }
    }
  }

  // Draws the 18 body parts of the current pose and updates the figure's bounds.
  private void drawFigure(Graphics graphics) {
    figureMinX = figureMaxX = figureX;
    figureMinY = figureMaxY = -figureY;
    for (int i = 0; i < 18; i++) {
      int part = drawOrder[i];
      int pos = partOffsets[part];
      byte sprite = partRecords[pos++];
      byte partFlags = partRecords[pos++];
      int diffX;
      int dx = (diffX = points[partRecords[pos + 1] << 1] - points[partRecords[pos] << 1]) < 0 ? -(-diffX >> 8) : diffX >> 8;
      int diffY;
      int dy = (diffY = points[(partRecords[pos + 1] << 1) + 1] - points[(partRecords[pos] << 1) + 1]) < 0 ? -(-diffY >> 8) : diffY >> 8;
      int lengthSq;
      int length = lengthSq = dx * dx + dy * dy;
      // integer square root by Newton's method
      if (lengthSq > 0) {
        int prev;
        do {
          prev = length;
        } while ((length = length + lengthSq / prev >> 1) < prev && length > 0);
      }
      int ny = -dy;
      int nx = dx;
      int angle;
      if (dx != 0 || ny != 0) {
        // fixed-point arctangent, 5760 units per turn
        for (; nx < 2048 && ny < 2048 && nx > -2048 && ny > -2048; nx <<= 1, ny <<= 1) {}
        for (; nx > 4096 || ny > 4096 || nx < -4096 || ny < -4096; nx >>= 1, ny >>= 1) {}
        int absX = nx > 0 ? nx : -nx;
        int absY;
        int base = (absY = ny > 0 ? ny : -ny) > absX ? 0 : -1440;
        int num = (absY > absX ? nx : ny) << 10;
        int normSq;
        int norm = normSq = nx * nx + ny * ny;
        if (normSq > 0) {
          int prev;
          do {
            prev = norm;
          } while ((norm = norm + normSq / prev >> 1) < prev && norm > 0);
        }
        int ratio = num / norm;
        if (absY > absX) {
          if (ny > 0) {
            base += 2880;
          } else {
            ratio = -ratio;
          }
        } else if (nx > 0) {
          base += 2880;
        } else {
          ratio = -ratio;
        }
        angle = base + (absY > absX ? -1 : 1) * ((ratio
                * (1024 + (ratio * ratio * (171 + (ratio * ratio * (77 + (ratio * ratio * 46 >> 20)) >> 20)) >> 20)) >> 4)
                * 3667 + 131072 >> 18);
      } else {
        angle = 0;
      }
      int rotation = angle;
      if (angle < 0) {
        rotation += 5760;
      }
      int centerX;
      int centerY;
      if (part == 14) {
        centerX = (points[14] * 10 + 128 >> 8) + figureX;
        centerY = (points[15] * 10 + 128 >> 8) - figureY;
      } else if (part == 8) {
        centerX = ((points[partRecords[pos + 1] << 1] + points[partRecords[pos] << 1]) * 5 + 128 >> 8) + figureX;
        centerY = (points[29] * 10 + 128 >> 8) - figureY;
      } else if (part == 5) {
        centerX = ((points[partRecords[pos + 1] << 1] + points[partRecords[pos] << 1]) * 5 + 128 >> 8) + figureX;
        centerY = (points[35] * 10 + 128 >> 8) - figureY;
      } else {
        centerX = ((points[partRecords[pos + 1] << 1] + points[partRecords[pos] << 1]) * 5 + 128 >> 8) + figureX;
        centerY = ((points[(partRecords[pos + 1] << 1) + 1] + points[(partRecords[pos] << 1) + 1]) * 5 + 128 >> 8) - figureY;
      }
      if (part != 10) {
        if (centerX < figureMinX) {
          figureMinX = centerX;
        }
        if (centerY < figureMinY) {
          figureMinY = centerY;
        }
        if (centerX > figureMaxX) {
          figureMaxX = centerX;
        }
        if (centerY > figureMaxY) {
          figureMaxY = centerY;
        }
      }
      int relX = centerX - cameraX;
      int relY = centerY + cameraY;
      int screenX = 64 + (relX * 96 + 3750) / 7500;
      int screenY = 64 - (relY * 96 + 3750) / 7500;
      int table = (partRecords[sprite << 2] & 0xff) << 8 | partRecords[(sprite << 2) + 1] & 0xff;
      pos += 2;
      int bend;
      if ((partFlags & 1) != 0) {
        int baseX = dx;
        int baseY = dy;
        int rawX;
        int secondX = (rawX = points[partRecords[pos + 1] << 1] - points[partRecords[pos] << 1]) < 0 ? -(-rawX >> 8) : rawX >> 8;
        int rawY;
        int secondY = (rawY = points[(partRecords[pos + 1] << 1) + 1] - points[(partRecords[pos] << 1) + 1]) < 0 ? -(-rawY >> 8) : rawY >> 8;
        int secondSq;
        int second = secondSq = secondX * secondX + secondY * secondY;
        if (secondSq > 0) {
          int prev;
          do {
            prev = second;
          } while ((second = second + secondSq / prev >> 1) < prev && second > 0);
        }
        bend = second;
        if (part == 14) {
          if (secondX < 0) {
            bend = -bend;
          }
          if (secondX == 0 && actorFlipped) {
            bend = -bend;
          }
        } else if (secondX * baseY - secondY * baseX > 0) {
          bend = -bend;
        }
        pos += 2;
      } else {
        bend = 0;
      }
      int third;
      if ((partFlags & 2) != 0) {
        int rawX;
        int thirdX = (rawX = points[partRecords[pos + 1] << 1] - points[partRecords[pos] << 1]) < 0 ? -(-rawX >> 8) : rawX >> 8;
        int rawY;
        int thirdY = (rawY = points[(partRecords[pos + 1] << 1) + 1] - points[(partRecords[pos] << 1) + 1]) < 0 ? -(-rawY >> 8) : rawY >> 8;
        int thirdSq;
        third = thirdSq = thirdX * thirdX + thirdY * thirdY;
        if (thirdSq > 0) {
          int prev;
          do {
            prev = third;
          } while ((third = third + thirdSq / prev >> 1) < prev && third > 0);
        }
      } else {
        third = 0;
      }
      // pick the frame whose measurements are closest to the current pose
      int best = -1;
      int bestDist = 999999;
      byte frameCount = frameRecords[table];
      for (int f = 0; f < frameCount; f++) {
        int frameLength = (frameRecords[table + f * 7 + 3] & 0xff) << 8 | frameRecords[table + f * 7 + 4] & 0xff;
        byte frameBend = frameRecords[table + f * 7 + 5];
        int frameThird = frameRecords[table + f * 7 + 6] & 0xff;
        int dist;
        if ((dist = (length - frameLength) * (length - frameLength) + (third - frameThird) * (third - frameThird) + (bend - frameBend) * (bend - frameBend)) < bestDist) {
          best = f;
          bestDist = dist;
        }
      }
      byte steps;
      if (best != -1 && (steps = frameRecords[table + best * 7 + 1]) != 0) {
        boolean flipped;
        int step;
        if (!(flipped = frameRecords[table + best * 7 + 7] != 0)) {
          step = (rotation * steps + 2880) / 5760;
        } else {
          step = ((5760 - rotation) * steps + 2880) / 5760;
        }
        if (step == steps) {
          step = 0;
        }
        drawSpriteFrame(graphics, screenX, screenY, sprite, best, frameRecords[table + best * 7 + 2], animFrames, step, flipped);
      }
    }
  }

  private void loadFigureData() throws IOException {
    jointParents = GameMidlet.loadResourceBytes(46);
    boneLengths = GameMidlet.loadResourceBytes(47);
    frameRecords = GameMidlet.loadResourceBytes(49);
    partRecords = GameMidlet.loadResourceBytes(48);
    partOffsets = new int[18];
    int off = 48; 
    for (int n = 0; n < 18; n++) {
      partOffsets[n] = off; 
      byte partFlags = partRecords[off + 1]; 
      off += 2; 
      off += 2; 
      if ((partFlags & 1) != 0) off += 2; 
      if ((partFlags & 2) != 0) off += 2; 
    }
    poseFrames = GameMidlet.loadResourceBytes(50);
    animStarts = GameMidlet.loadShortArray(51);
    animData = GameMidlet.loadResourceBytes(52);
    setProgress(30);
    byte[] frameData = GameMidlet.loadResourceBytes(53);
    animFrames = new int[24][][];
    int bsPos = 0; 
    for (int part = 0; part < 12; part++) {
      int group = part + 0; 
      int frameTable = (partRecords[(part<<2) + 0] & 0xff)<<8 | partRecords[(part<<2) + 0 + 1] & 0xff; 
      byte count = frameRecords[frameTable];
      animFrames[group] = new int[count][]; 
      for (int f = 0; f < count; f++) {
        byte size = frameRecords[frameTable + f*7 + 2]; 
        boolean flipped = frameRecords[frameTable + f*7 + 7] != 0; 
        animFrames[group][f] = new int[size << 2]; 
        for (int k = 0; k < size<<2; k ++) animFrames[group][f][k] = frameData[bsPos ++]; 
        int len = (frameData[bsPos++] & 0xff)<<8 | frameData[bsPos++] & 0xff; 
        if (len != 0) {
          decodeBitmap(frameData, bsPos); 
          bsPos += len; 
          loadSpriteFrames(24, count, group, f, size, animFrames, flipped); 
        }
        setProgress(30 + (part * count + f)*65 / (12 * count)); 
      }
    }
    byte[] hitData = GameMidlet.loadResourceBytes(54);
    if (hitData != null){
      int p = 0;
      p++; 
      byte hitCount = hitData[0]; 
      p++; 
      byte hitSize = hitData[1]; 
      drawOrders = new int[hitCount][]; 
      for (int h = 0; h < hitCount; h++) {
        byte id = hitData[p++]; 
        drawOrders[id] = new int[hitSize]; 
        for (int t = 0; t < hitSize; t++) {
          drawOrders[id][t] = hitData[p ++]; 
        }
      }
      drawOrder = drawOrders[0]; 
      byte maskCount = hitData[p++]; 
      drawOrderSwitches = new int[maskCount][]; 
      for (int h = 0; h < maskCount; h++) {
        byte maskLen = hitData[p++]; 
        drawOrderSwitches[h] = new int[maskLen]; 
        for (int t = 0; t < maskLen; t++) {
          int hi = hitData[p++]; 
          int lo = hitData[p++]; 
          drawOrderSwitches[h][t] = hi<<16 | lo & 0xff; 
        }
      }
    }
    bitmapPalette = null; 
    bitmapPixels = null; 
  }

    // Full-screen game canvas: main loop, key input, menus and Nokia sound playback.

    /**
     * Reads big-endian width and height, a one-byte entry count minus one, then three bytes per
     * entry into bitmapPalette. It unpacks one index per pixel into bitmapPixels. Results live in static
     * fields, so callers must read them before the next call.
     */
    private static void decodeBitmap(byte[] bitmap, int ptr) {

        imageWidth = (bitmap[ptr++] & 0xff) << 8 | bitmap[ptr++] & 0xff;
        imageHeight = (bitmap[ptr++] & 0xff) << 8 | bitmap[ptr++] & 0xff;

        int imageArea = imageWidth * imageHeight;

        paletteSize = (bitmap[ptr++] & 0xff) + 1;

        bitmapPalette = new byte[paletteSize * 3];

        for (int i = 0; i < paletteSize * 3; i++) {

            bitmapPalette[i] = bitmap[ptr++];
        }

        bitmapPixels = new byte[imageWidth * imageHeight];

        if (paletteSize == 2) {

            for (int j = 0; j < imageArea;) {

                int n = (bitmap[ptr] & 0xf0) >> 4;

                while (n > 0) {

                    bitmapPixels[j] = 1;

                    n--;
                    j++;
                }

                n = bitmap[ptr] & 0xf;

                while (n > 0) {

                    bitmapPixels[j] = 0;

                    n--;
                    j++;
                }

                ptr++;
            }

        } else {

            int n = 8;

            if (paletteSize <= 2) {
                n = 1;
            }

            else if (paletteSize <= 4) {
                n = 2;
            }

            else if (paletteSize <= 16) {
                n = 4;
            }

            boolean runLength = bitmap[ptr++] == 0;

            if (runLength) {

                for (int i = 0; i < imageArea;) {

                    int b;
                    int n2;

                    if (n == 8) {

                        b = bitmap[ptr++];
                        n2 = (bitmap[ptr++] & 0xff) + 1;
                    }

                    else {

                        b = (bitmap[ptr] & 0xff) >> 8 - n;
                        n2 = (bitmap[ptr++] & (1 << 8 - n) - 1) + 1;
                    }

                    for (int j = 0; j < n2; j++) {

                        bitmapPixels[i++] = (byte) b;
                    }
                }

            } else {

                int mask = (1 << n) - 1;

                for (int i = 0; i < imageArea; i++) {

                    bitmapPixels[i] = (byte) (bitmap[ptr + (i * n >> 3)] >> (i * n & 7) & mask);
                }
            }
        }
    }

    private void setFrameSize(int imgCount, int frameCount, int imageIdx, int frameIdx, int frameCols) {

        if (frameSizes == null) {
            frameSizes = new int[imgCount][];
        }

        if (frameSizes[imageIdx] == null) {
            frameSizes[imageIdx] = new int[frameCount << 1];
        }

        frameSizes[imageIdx][frameIdx << 1] = imageWidth / frameCols;
        frameSizes[imageIdx][(frameIdx << 1) + 1] = imageHeight;
    }

    /**
     * Sixteen entries per index row, so field must stay in 0 to 15.
     */
    private int getTile(int slot, int index, int field) {

        return shapeBounds[slot][field + (index << 4)];
    }

    private static byte[] buildPng(int width, int height, int bitDepth, byte[] pixelData, byte[] palette, boolean includeGamma) {

        int rawLength = ((width * bitDepth + 7 >> 3) + 1) * height;
        int blockSize = 64000 / ((width * bitDepth + 7 >> 3) + 1) * ((width * bitDepth + 7 >> 3) + 1);

        byte[] png = new byte[33 + (12 + palette.length) + (includeGamma ? 13 : 0)
                + (18 + 5 * ((rawLength + blockSize - 1) / blockSize) + rawLength) + 12];

        System.arraycopy(pngHeader, 0, png, 0, 29);

        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;

        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;

        png[24] = (byte) bitDepth;

        int cur = 29;

        cur = writeInt(png, cur, crc32(png, cur, 17));

        cur = writeInt(png, cur, palette.length);

        cur = writeInt(png, cur, 1347179589);

        System.arraycopy(palette, 0, png, cur, palette.length);

        cur += palette.length;

        cur = writeInt(png, cur, crc32(png, cur, palette.length + 4));

        if (includeGamma) {

            System.arraycopy(pngGamma, 0, png, cur, 13);

            cur += 13;
        }

        cur = writeInt(png, cur, rawLength + 6 + 5 * ((rawLength + blockSize - 1) / blockSize));

        cur = writeInt(png, cur, 1229209940);

        png[cur++] = 120;
        png[cur++] = -38;

        for (int i = 0; i < rawLength; i += blockSize) {

            int blockLen;

            if ((blockLen = rawLength - i) > blockSize) {

                blockLen = blockSize;
            }

            png[cur++] = (byte) (blockLen + i == rawLength ? 1 : 0);

            png[cur++] = (byte) blockLen;
            png[cur++] = (byte) (blockLen >> 8);
            png[cur++] = (byte) ~blockLen;
            png[cur++] = (byte) (~blockLen >> 8);

            for (int j = i / ((width * bitDepth + 7 >> 3) + 1); j < (i + blockLen) / ((width * bitDepth + 7 >> 3) + 1); j++) {

                png[cur++] = 0;

                System.arraycopy(pixelData, j * (width * bitDepth + 7 >> 3), png, cur, width * bitDepth + 7 >> 3);

                cur += width * bitDepth + 7 >> 3;
            }
        }

        int dataLen = cur;
        int processLen = rawLength + 5 * ((rawLength - 1) / blockSize);

        int s1 = 1;
        int s2 = 0;

        int n = blockSize;
        int ofs = cur - processLen;

        while (ofs < dataLen) {

            s2 = (s2 + (s1 = (s1 + (png[ofs] & 0xff)) % 65521)) % 65521;

            if (--n == 0) {

                n = blockSize;
                ofs += 5;
            }

            ofs++;
        }

        cur = writeInt(png, cur, (s2 << 16) + s1);

        cur = writeInt(png, cur, crc32(png, cur, 15 + rawLength + 5 * ((rawLength - 1) / blockSize)));

        System.arraycopy(pngEnd, 0, png, cur, 12);

        return png;
    }

    private static int writeInt(byte[] arr, int off, int i) {

        arr[off++] = (byte) (i >> 24);
        arr[off++] = (byte) (i >> 16);
        arr[off++] = (byte) (i >> 8);
        arr[off++] = (byte) i;

        return off;
    }

    /**
     * Table-driven CRC-32 over bytes [end - length, end). The table is built on first use and kept
     * in crcTable.
     */
    private static int crc32(byte[] bytes, int end, int length) {

        int remainder = -1;

        if (crcTable == null) {

            crcTable = new int[256];

            for (int i = 0; i < crcTable.length; i++) {

                int entry = i;

                for (int j = 0; j < 8; j++) {

                    if ((entry & 1) == 1) {

                        entry = -306674912 ^ entry >>> 1;
                    }

                    else {

                        entry >>>= 1;
                    }
                }

                crcTable[i] = entry;
            }
        }

        for (int i = end - length; i < end; i++) {

            remainder = crcTable[(remainder ^ bytes[i]) & 0xff] ^ remainder >>> 8;
        }

        return ~remainder;
    }

    private static int sinFixed(int x) {

        while (x > 180) {
            x -= 360;
        }

        while (x < -180) {
            x += 360;
        }

        if (x > 135) {
            return sinFixed(180 - x);
        }

        if (x > 45) {
            return cosFixed(x - 90);
        }

        if (x < -135) {
            return -sinFixed(x + 180);
        }

        if (x < -45) {
            return -cosFixed(x + 90);
        }

        int rad = x * 143 >> 3;

        int s = rad;

        int r2 = rad * rad;

        int r3 = (r2 + 1024 >> 11) * rad / 3;

        int term3 = r3 + 512 >> 10;

        s -= term3;

        int r5 = term3 * rad;

        int r6 = (r5 + 2048 >> 12) * rad / 5;

        s += r6 + 512 >> 10;

        return s;
    }

    private static int cosFixed(int x) {

        while (x > 180) {
            x -= 360;
        }

        while (x < -180) {
            x += 360;
        }

        if (x > 135) {
            return -cosFixed(180 - x);
        }

        if (x > 45) {
            return sinFixed(90 - x);
        }

        if (x < -135) {
            return -cosFixed(x + 180);
        }

        if (x < -45) {
            return sinFixed(90 + x);
        }

        int rad = x * 143 >> 3;

        int s = 1024;

        int r2 = rad * rad;

        int r3 = r2 + 1024 >> 11;

        s -= r3;

        int r4 = r3 * rad / 3;

        int r5 = (r4 + 512 >> 10) * rad;

        s += r5 + 2048 >> 12;

        return s;
    }

    private static String replaceFirst(String text, String search, String replacement) {

        int i;

        if ((i = text.indexOf(search)) >= 0) {

            return new StringBuffer().append(text.substring(0, i)).append(replacement).append(text.substring(i + search.length())).toString();
        }

        return text;
    }

    private void setSoftKeysEnabled(boolean active) {

        if (softKeysEnabled == active) {
            return;
        }

        softKeysEnabled = active;
    }

    private void initGame() {

        GameMidlet.loadResourceFile(1);

        cheatCount = 0;

        cheatCodes = new int[10];

        // key sequences, one keypad digit per nibble
        cheatCodes[cheatCount++] = 0x3733;
        cheatCodes[cheatCount++] = 0x773339;
        cheatCodes[cheatCount++] = 0x62457;
        cheatCodes[cheatCount++] = 0x737843;
        cheatCodes[cheatCount++] = 0x463863;

        pendingState = 0;

        statePending = false;

        loaderPending = false;

        screenTable = GameMidlet.loadIntArray(0x5b);

        clearSoftKeys();

        setSoftKeysEnabled(true);
    }

    private void clearSoftKeys() {

        setSoftKeysEnabled(false);

        if (softKeyRecords == null) {

            softKeyRecords = new int[12];
        }

        else {
            for (int i = 0; i < softKeyRecords.length; i++) {
                softKeyRecords[i] = 0;
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {

    }

    private int setScene(int cmd, int arg) {

        openScreen(cmd);

        screenParam = arg;

        return cmd;
    }

    private void popScene() {

        if (historyCount > 1) {

            historyCount--;
            historyCount--;

            setScene(screenHistory[historyCount], historyStates[historyCount]);
        }
    }

    private void runMenuItem(int selected) {

        if ((screenData[1] & 0x1000) == 0) {

            historyStates[historyCount - 1] = selected;
        }

        handleCommand(screenData[4 + selected * 4 + 3]);
    }

    private void playSound(int index, int soundId, int looping, boolean lockSound) {

        playSoundVolume(index, soundId, looping, lockSound, this.volume);
    }

    private void playSoundVolume(int index, int soundId, int looping, boolean lockSound, int volume) {

        // Index 0 is treated as music, higher indices as effects; both are gated by setting 1,
        // the sound prompt's answer.
        if (midlet.getSetting(1) == 0) {
            return;
        }

        if (screenHidden) {
            return;
        }

        try {
            int slot = loadSound(soundId);
            soundLoaded[slot] = lockSound;

            try {

                sounds[slot].setGain(volume * 255 / 100);

            } catch (Exception e) {
            }

            sounds[slot].play(looping < 0 ? 0 : looping);

            return;

        } catch (Exception e) {
        }
    }

    public final void soundStateChanged(Sound sound, int state) {

        if (state == 1) {

            int i;

            for (i = 0; i < sounds.length; i++) {
                if (sounds[i] == sound) {
                    break;
                }
            }

            if (i < sounds.length && soundLoaded[i]) {

                soundLoaded[i] = false;

                releaseSound(soundIds[i]);
            }
        }
    }

    private int findSoundSlot(int id) {

        int i;

        for (i = 0; i < soundIds.length; i++) {
            if (soundIds[i] == id) {
                break;
            }
        }

        if (i < soundIds.length) {
            return i;
        }

        return -1;
    }

    private int loadSound(int soundId) throws Exception {

        int i;

        if ((i = findSoundSlot(soundId)) == -1) {

            i = currentSoundId++;
            soundIds[i] = (short) soundId;
        }

        else {

            if (sounds[i] != null) {
                return i;
            }
        }

        byte[] soundData;
        int format;

        if ((soundData = GameMidlet.loadResourceBytes(soundId)) == null) {

            // Fallback search order sets the type: index 0 (ott) maps to Sound format 1, index 2
            // (wav) to format 5. The null entry keeps these indices matching getResFlags() -
            // 2.
            String[] alternateExtensions = { "ott", null, "wav" };

            int j;

            for (j = 0; j < alternateExtensions.length; j++) {
                if (alternateExtensions[j] != null) {
                    soundData = GameMidlet.readResource(GameMidlet.resourcePath(soundId, alternateExtensions[j]));
                }
                if (soundData != null) {
                    break;
                }
            }

            if (soundData == null) {

                throw new IOException();
            }

            format = j;
        }

        else {

            format = GameMidlet.getResFlags() - 2;
        }

        if (sounds[i] == null) {

            if (format == 0) {
                sounds[i] = new Sound(soundData, 1);
            }

            if (format == 2) {
                sounds[i] = new Sound(soundData, 5);
            }

            sounds[i].setSoundListener(this);
        }

        else {

            if (format == 0) {
                sounds[i].init(soundData, 1);
            }

            if (format == 2) {
                sounds[i].init(soundData, 5);
            }
        }

        return i;
    }

    private void releaseSound(int soundId) {

        int i;

        if ((i = findSoundSlot(soundId)) != -1) {

            try {
                sounds[i].release();
                sounds[i] = null;
            } catch (Exception e) {
            }
        }
    }

    public final void releaseAllSounds() {

        for (int i = 0; i < soundIds.length; i++) {
            if (soundIds[i] != 0) {
                releaseSound(soundIds[i]);
            }
        }
    }

    public final void stopSounds() {

        try {
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            }
        } catch (Exception e) {
        }
    }

    public final void pauseSounds() {

        stopSounds();
    }

    public final void startThread() {

        if (GameMidlet.gameThread == null) {

            GameMidlet.gameThread = new Thread(this);
            GameMidlet.gameThread.setPriority(1);
            GameMidlet.gameThread.start();
        }
    }

    public static void clearThread() {

        GameMidlet.gameThread = null;
    }

    /**
     * One Runnable serves two threads: the main loop when running on GameMidlet.gameThread, and
     * the loader otherwise.
     */
    public final void run() {

        if (Thread.currentThread() == GameMidlet.gameThread) {

            long frameTime = 0L;

            lastFrameTime = System.currentTimeMillis();

            while (GameMidlet.gameThread != null) {

                long currentTime = System.currentTimeMillis();
                frameTime = (int) (currentTime - lastFrameTime);

                lastFrameTime = currentTime;

                elapsedMillis += frameTime;

                if (!isLoaderAlive() && statePending) {

                    previousState = currentState;

                    currentState = pendingState;

                    pendingState = 0;

                    statePending = false;

                    applyFlags(previousState, currentState);

                    if (loaderPending) {

                        loaderPending = false;

                        thread.start();
                    }
                }

                keysDown &= keysUp ^ -1L;
                keysUp = 0L;

                if (wasHidden && requestPause()) {
                    wasHidden = false;
                    continue;
                }

                if (frameTime >= 0L && frameTime < 500L) {

                    try {

                        long heldKeys = keysDown;
                        long pressedKeys = keysPressed;

                        keysPressed = 0L;

                        if (checkSoftKeys(pressedKeys)) {
                            continue;
                        }

                        if (!screenHidden) {
                            accumulateInput(frameTime, currentState, heldKeys, pressedKeys);
                        }

                    } catch (Exception e) {
                        continue;
                    }
                }

                if (!screenHidden) {

                    repaintNow();
                }

                Thread.yield();
            }
        }

        else {

            // loader thread

            wasHidden = false;

            try {
                loadStage(nextState);
            } catch (IOException e) {
            }

            if (loaderCancelled) {

                loaderCancelled = false;

                return;
            }

            progress = 100;

            thread = null;

            startGame();
        }
    }

    private boolean checkSoftKeys(long pressedKeys) {

        if ((pressedKeys & 0x4000L) != 0L && softKeysEnabled) {
            return findButton(0);
        }

        if ((pressedKeys & 0x8000L) != 0L && softKeysEnabled) {
            return findButton(1);
        }

        return false;
    }

    private void setProgress(int percent) {

        progress = percent;

        if (Thread.currentThread() != GameMidlet.gameThread) {
            repaintNow();
        }
    }

    public final void setState(int state) {

        if ((currentState & 65535) != (state & 65535)) {
            clearSoftKeys();
        }

        if (statePending) {

            previousState = pendingState;
            currentState = pendingState;
        }

        if ((currentState & 0xf0000000) == 0x10000000) {
            finishLoading();
        }

        pendingState = state;

        statePending = true;

        clearRedraw(currentState, pendingState);
    }

    private void setStateBase(int state) {

        if (statePending) {

            previousState = pendingState;
            currentState = pendingState;
        }

        setState(currentState & -4096 | state);
    }

    private final void setStateFlag(int state) {

        if (statePending) {

            previousState = pendingState;
            currentState = pendingState;
        }

        else {

            previousState = currentState;
        }

        setState(currentState & 0xfffffff | state);
    }

    private void startGame() {

        clearKeys();
        setStateFlag(0x20000000);
    }

    private int keyMask(int keyCode) {

        int mask = 0;
        int[] digits = digitKeyCodes;
        int[] bits = keyBits;
        for (int i = digits.length - 1; i >= 0; i--) {
            if (keyCode == digits[i]) {
                mask |= bits[i];
            }
        }
        return mask;
    }

    /**
     * Each keypad key shifts its digit into codeBuffer four bits at a time; any other key clears
     * it. A code matches only when it equals the whole buffer, so it must be typed right after a
     * clearing key or 0. Only the last eight digits are kept.
     */
    public final void keyPressed(int keyCode) {

        int digit = 0;
        switch (keyCode) {
            case Canvas.KEY_NUM0: digit = 0; break;
            case Canvas.KEY_NUM1: digit = 1; break;
            case Canvas.KEY_NUM2: digit = 2; break;
            case Canvas.KEY_NUM3: digit = 3; break;
            case Canvas.KEY_NUM4: digit = 4; break;
            case Canvas.KEY_NUM5: digit = 5; break;
            case Canvas.KEY_NUM6: digit = 6; break;
            case Canvas.KEY_NUM7: digit = 7; break;
            case Canvas.KEY_NUM8: digit = 8; break;
            case Canvas.KEY_NUM9: digit = 9; break;
            case Canvas.KEY_STAR: digit = 10; break;
            case Canvas.KEY_POUND: digit = 11; break;
            default: codeBuffer = 0; break;
        }

        codeBuffer = codeBuffer << 4 | digit;

        int fullCode = codeBuffer & ~0;

        for (int i = 0; i < cheatCount; i++) {

            if (cheatCodes[i] == fullCode) {

                cheatFlags |= 1 << i;

                codeBuffer = 0;

                break;
            }
        }

        int mask = keyMask(keyCode);

        keysDown |= mask;
        keysPressed |= mask;
        keysUp &= ~mask;
    }

    public final void keyRepeated(int keyCode) {

        super.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {

        keysUp |= keyMask(keyCode);
    }

    private void clearKeys() {

        keysDown = (keysPressed = 0L) | (keysUp = 0L);
    }

    public final void pointerPressed(int x, int y) {

    }

    public final void pointerReleased(int x, int y) {

    }

    public final void pointerDragged(int x, int y) {

    }

    private void quitApp() {

        paused = false;

        setSoftKeysEnabled(false);

        midlet.destroyApp(true);
    }

    public final void showNotify() {

        screenHidden = false;
    }

    /**
     * Only the first hide acts. It stops sounds and has the main loop call requestPause on its next
     * frame.
     */
    public final void hideNotify() {

        if (screenHidden)
            return;

        screenHidden = true;

        pauseSounds();

        wasHidden = true;
    }

    private void startLoading(int stage) {

        synchronized (lock) {

            if (loaderCancelled) {
                return;
            }

            nextState = stage;

            progress = 0;

            setStateFlag(0x10000000);

            thread = new Thread(this);
            thread.setPriority(5);

            loaderPending = true;
        }
    }

    private void finishLoading() {

        synchronized (lock) {

            if (isLoaderAlive()) {

                loaderCancelled = true;
            }

            loaderPending = false;
        }
    }

    private boolean isLoaderAlive() {

        if (thread != null && thread.isAlive()) {
            return true;
        }

        return false;
    }

    public final int getHeight() {
        return 128;
    }

    private void repaintNow() {

        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {

        try {
            paintFrame(graphics, currentState);
        } catch (Exception e) {
        }
    }

    private void vibrate(long milliseconds) {

        try {

            if (midlet.getSetting(2) == 0) {
                return;
            }

            DeviceControl.startVibra(50, milliseconds);

        } catch (Exception e) {
        }
    }
}
