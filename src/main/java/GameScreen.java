/*
 * Runs a MIDP game canvas with two threads on one Runnable. The main loop reads keys into bit
 * masks, feeds them to onInput in fixed 50 ms steps, and repaints. A loader thread, started by
 * startThread(stage), does the slow work for a loading state. A state is one int: the top nibble
 * selects loading (0x1) or interactive (0x2), bits 12..15 select boot, menu or play, and the low
 * 12 bits a sub-state. setState only queues a state, and run applies it at the start of a frame.
 * Menus come from intTable records through changeScreen, buildScreenLayout and drawMenu. Play
 * walks a node graph through tickGame and updateActors, drawScene draws the map and a jointed
 * figure, progress is saved to a record slot, and MMAPI players play the sounds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener, PlayerListener {
    /**
     * Number of event slot records in eventSlots. Each record is SLOT_UNIT ints wide, so slot i
     * starts at i << 4 and the 32-int array holds exactly two records.
     */
    private final static int MAX_SLOT=2;
    private final static int SLOT_UNIT = 16;
    /**
     * Offset of the phase field inside a slot record. resetGame, isIdle and tickGame read
     * eventSlots[SLOT_UNIT * i + SLOT_ID] as slot i's phase.
     */
    private final static int SLOT_ID = 0*SLOT_UNIT;
    /**
     * Values that loadWapLink stores in gameState. handleCommand, buildScreenLayout and textFor
     * compare gameState with 2, 3 and 4, and those values can also come from the remapped url.dat
     * byte.
     */
    private static final int ABOUT_SCREEN=1;
    private static final int IN_WAPLINK=4;

    private Image[][][] imageBank;
    /**
     * Screen id held back by changeScreen while unsaved progress is being written by loader stage
     * 3. dispatchEvent opens it once the loader has finished; -1 means nothing is waiting.
     */
    private int     pendingScreen;
    private boolean  paused;
    /**
     * Set by onInput before its catch-up loop and cleared by handleCommand, setState and
     * dispatchEvent. A command or a state change in one step therefore stops any further steps in
     * the same frame.
     */
    private boolean   catchUpAllowed;
    private boolean rewrapText;
    private boolean unsavedChanges;
    private boolean    introDone;
    private boolean  bonusReady;
    private boolean  levelUnlocked;
    private boolean  confirmPending;
    /**
     * Milliseconds not yet used up by 50 ms steps. Frames shorter than one step only add to it,
     * and their keys wait in pendingHeld and pendingPressed so that they still reach the next
     * step.
     */
    private int    pendingMs;
    private int    pendingHeld;
    private int    pendingPressed;
    /**
     * Page index of the paged screens: 76 uses pages 0..3 and the screen paged by
     * 0x4000000B/0x4000000C uses pages 0..4. textFor ids -3000 and -3001 also add it to their text
     * id.
     */
    private int    scrollY;
    private int   frameTick;
    /**
     * The four ratings difficultyTable[1..4] packed one byte each when screen 532 is entered. On
     * leaving, they are compared with the current ratings to decide whether a save is needed.
     */
    private int    savedChecksum;
    private int    resultCode;
    private short[] packedLanguageCodes;
    private String[] languageCodes;
    private short[] goalCoins;
    private short    coinsEarned;
    private byte    nameCursor;
    /**
     * Static link state. It is -1 until screen 452 first reads the link data, and is then set from
     * url.dat and overridden by loadWapLink. Value 3 enables the second soft key on screen 828.
     */
    private static byte gameState = -1;
    private String[] linkTexts;
    private static Image linkImage;
    private static int   backgroundColor = 0xffffff;
    private int languageIndex;
    private boolean    lastRound;
    private boolean allUnlocked;
    private byte unlockedMask;
    private static long pressedMaskA;
    private static long pressedMaskB;
    private boolean newBestScore;
    private int   linesEndY;
    private int    lineEndX;
    private int    activeSlot;
    private int     fontIndex;
    private int    activeTrackId;
    private boolean assetsLoaded;
    private boolean inLoading;
    private boolean      actionPressed;
    private byte[]  dataBuffer;
    /**
     * Player name of up to 12 chars, ended by the first zero char. It is stored in the save
     * record, edited on menu type 7 with the letters 'a'..'z', and supplies the hint letters in
     * mode 1.
     */
    private static char[] nameChars = new char[12];
    private String  currentText;
    private String[][] menuLines;
    private String[] trickNames;
    private int listedEnemy;
    private int lastEnemy;
    /**
     * Six HUD digits, filled right to left from gameVars[1] and gameVars[17] by drawScene.
     */
    private static char[] digitBuffer = new char[6];
    /**
     * Time label written by formatTime: a minute digit, a '_' separator, then two second digits.
     */
    private static char[] labelBuffer = new char[4];
    private int[] statusIconIds;
    private int[] statusIconSpacing;
    private int[] buttonCodes;
    private int   panelFlashTimer;
    /**
     * Score multiplier applied by finishRound. It rises by one per scoring element and returns to
     * 1 when an element of type 1 ends the run.
     */
    private int multiplier;
    private int   comboCount;
    /**
     * Points for the matched key sequence, set by computeScore or by the key judging in
     * updateState, and cleared by finishRound after it is scored.
     */
    private int   bonusValue;
    /**
     * Points gathered step by step: +5 per step inside a timing window and a weighted amount per
     * step while the balance meter runs.
     */
    private int bonusScore;
    /**
     * Slide offset of the HUD, 0..8. drawScene moves the top bar up by 320 * n >> 5, which is 10
     * px per step, while a trick name box is shown.
     */
    private int   focusCount;
    private String     pendingLabel;
    /**
     * Count per entity of how often it has scored. computeScore takes 5% off per earlier use, down
     * to half.
     */
    private byte[] enemyUses;
    private int     currentPlayer;
    /**
     * Mode 1 turn state: 1 prompt, 2 play, 3 result, 4 prompt with a target score to match.
     */
    private int    turnPhase;
    /**
     * Number of hint letters each of the two mode 1 players has collected. A turn ends the game
     * once a count reaches charIndex.
     */
    private byte[] charCounts;
    private String[]        hints;
    private String           keyLabelText;
    private int    charIndex;
    /**
     * Time value that seeds the random generator when a mode 1 run starts. Phase 3 seeds again
     * with the same value, so the next player meets the same random choices.
     */
    private long   keyTimestamp;
    private boolean       inTimingWindow;
    private boolean unitEnded;
    /**
     * Time budget from findNextTarget: the active enemy's elementScale, plus the duration of the
     * element one branch further when the target lies there. updateSlots schedules the key panel
     * against it.
     */
    private int nextAction;
    /**
     * Tables read by loadLevelData. frameIndices lists animation units per entity, edgeLinks and
     * edgeIds hold path points, and itemTypes, elementWeights and elementBounds describe entities
     * 8, 2 and 4 slots wide.
     */
    private short[] frameIndices;
    private short[]          edgeLinks;
    private int[]    edgeIds;
    private byte[]            itemTypes;
    private short[]    elementWeights;
    private int[]    elementBounds;
    private int              elementCount;
    private int         elementType;
    private int          pathStart;
    private int            pathLength;
    private int            enemyStart;
    private int          elementScale;
    private int frameCounter;
    private short []  levelStarts;
    /**
     * Graph nodes, 8 shorts each: [0] first branch or direct offset, [1] branch count, [2] entity,
     * [3] and [4] position in tenths of world units, [5] mirrored flag.
     */
    private short[]   actorData;
    /**
     * Row records of 4 ints: [0] first node, [1] node count, [2] map mode that loadStage loads for
     * the row.
     */
    private int[]       rowOffsets;
    private int[]stageRows;
    private int    stageCount;
    private int currentMode;
    private int  currentStage;
    private int  currentRow;
    private int    activeElement;
    private int            activeEnemy;
    private int comboIndex;
    private int           bounceCount;
    private int     bonusElement;
    private int secondSlotElement;
    private int     firstSlotElement;
    private int     actionType;
    /**
     * Camera lag behind the figure in world units, decayed toward zero by decayOffsets. While
     * either part is nonzero, tickGame holds trackTime and the slot delays still.
     */
    private int     cameraDriftX;
    private int  cameraDriftY;
    /**
     * Keeps the camera still once the drift has run out. It is set while updateActors jumps to a
     * bonus element and cleared on a stage change.
     */
    private boolean        cameraHeld;
    /**
     * Set when a soft-key choice arrives while a key panel is still in progress. While set,
     * updateActors does not jump to bonusElement; the next branch that has a special target clears
     * it.
     */
    private boolean  choiceDeferred;
    private byte[]         mapData;
    private byte[]         mapMeta;
    private short[]       mapTiles;
    /**
     * Map records per layer for the loaded stage. Layer 3 holds the collectable items, and bit 6
     * of a record's first byte marks the record as taken or hidden.
     */
    private byte[][]         frameData;
    private int        frameCount;
    private int        currentAnim;
    /**
     * Bit 2 makes drawScene draw the figure mirrored; setActiveElement copies it from node field
     * 5.
     */
    private int             flagBits;
    /**
     * Track-time span of the current animation unit. drawScene maps trackTime inside it to one
     * animation cycle, and updateActors moves on once trackTime passes unitEnd.
     */
    private int          unitStart;
    private int unitEnd;
    private boolean showFigure;
    private int          loadedStage;
    private byte[]          stageBackgrounds;
    private int[]   animOffsets;
    private int[]    imageMap;
    /**
     * Decoded tile images by row and tile id. Rows 2..13 are the twelve tilesets and row 5 also
     * takes the item pictures. getImageDimension returns 0 for an empty cell.
     */
    private Image[][]        imageCache;
    private int       ignoredItem;
    /**
     * Play clock in milliseconds along the element graph. tickGame advances it, and it is compared
     * with unitEnd and with the enemy window bounds.
     */
    private int       trackTime;
    /**
     * Figure position in world units, 25 units per screen pixel. setActiveElement and updateActors
     * set it from node data times 10, plus any path offset.
     */
    private int     figureX;
    private int     figureY;
    private int      cameraX;
    private int       cameraY;
    /**
     * Positions of 25 joints as x, y pairs, scaled by 256. drawScene rebuilds them every frame
     * from the pose data.
     */
    private int[]   jointPositions;
    private byte[]     jointBits;
    private byte[]    jointParents;
    private byte[]          boneLengths;
    private byte[]        partRecords;
    private byte[]          frameRecords;
    private byte[]          poseFrames;
    private byte[]          animData;
    private short[]           animStarts;
    /**
     * For each sprite group and image, four bound bytes per cell: left, top, right and bottom of
     * the trimmed picture inside the cell.
     */
    private int[][][]          animFrames;
    private int[]       animIds;
    private int[][]      drawOrders;
    private int[][]  drawOrderSwitches;
    private int[]           drawOrder;
    /**
     * Bounding box of the drawn figure parts in world units. drawScene rebuilds it each frame and
     * updateState tests it against map items.
     */
    private int          figureMinX;
    private int        figureMaxX;
    private int          figureMinY;
    private int       figureMaxY;
    private boolean actorFlipped;
    private static int    imageWidth;
    private static int    imageHeight;
    private static int    paletteSize;
    /**
     * Output of decodeImage, shared through static fields. Each caller reads it before the next
     * decode and then sets both to null.
     */
    private static byte[] decodedPalette;
    private static byte[]   decodedPixels;
    private byte[]   layerFlags;
    /**
     * Per tile row, 16 ints per entity with an outline: [0] offset of its definition in mapMeta,
     * [1] width and [2] height of its outline points.
     */
    private int[][]    hitBoxes;
    private int[][]    frameSizes;
    private static byte[]    pngHeader = {-119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,0,0,0,0,0,0,0,0,8,3,0,0,0};
    private static byte[] pngEnd = {0,0,0,0,73,69,78,68,-82,66,96,-126};
    private static byte[] trnsChunk = {0,0,0,1,116,82,78,83,0,64,-26,-40,102};
    private static int[]     crcTable;
    /**
     * Three score thresholds per level (index level * 3 + k). textFor shows them and the results
     * step turns them into goal bits 1, 2 and 4.
     */
    private int[]         counts;
    /**
     * Two slot records of 16 ints. [+0] phase (0 idle, 1 waiting, 18 slide in, 51 scroll in, 52
     * input, 53 slide out); [+1] timer, 0..1 << 20; [+2] panel x; [+3] scroll; [+4] icon bump;
     * [+5] key index; [+6] target (branch << 16 | entity, or -1); [+7] duration; [+8] timer rate;
     * [+9] delay; [+10] hits; [+11] last key correct.
     */
    private int[] eventSlots;
    private Image[]   images;
    private int[]         softKeyItems;
    /**
     * Shared images by index. 4..12 are menu pictures, 14/15/46 are star and mark icons, 16..24
     * status icons, 26..29 the four key icons, and 47..53 item pictures.
     */
    private static Image[]    cachedImages = new Image[59];
    /**
     * Shared game variables, among them: [0] play time left in ms, [1] score, [2] scroll offset in
     * 1/256 px, [4] font line height, [6] scroll hold, [9] last play sub-state, [10] dispatch
     * count, [11] level 0..3, [12] mode 0..2, [14] final score, [15] goal bits, [17] best or
     * target score, [18] bonus meter 0..256, [21] balance meter state, [26] item bits, [27] score
     * label state, [43] shake steps.
     */
    private static int[] gameVars = new int[44];
    /**
     * [0] unspent rating points; [1..4] four ratings from 1 to 5, edited on menu type 8 and read
     * by tickGame, computeUnitPower, updateActors and the balance meter.
     */
    private static byte[]       difficultyTable = new byte[5];
    /**
     * [0] is the coin balance and [1..] the prices of entries for sale. A bought entry is stored
     * negated, so a positive value means not yet bought.
     */
    private short[]     activeFlags;
    /**
     * Entity id that each activeFlags entry unlocks. findSpecialTarget and computeScore skip an
     * entity while a matching entry still has a positive price.
     */
    private short[]  activeIds;
    /**
     * Records of items taken this run, replayed by loadStage when a stage is reloaded. Bits 16..23
     * hold the mode and bit 30 marks an entity id rather than a record offset.
     */
    private int[]      dirtyFlags;
    private int         eventCount;
    private boolean bgmEnabled;
    private boolean bgmPaused;
    /**
     * 24 ints, two per (mode * 4 + level): the even one is the best score, the odd one a 6-bit
     * mask of goals reached.
     */
    private int[]    bestScores;
    /**
     * Current screen record: [0] title text id, [1] flags (low byte is the menu type; 0x1000 means
     * the cursor is not saved), [2] item count, [3] first focused item. Then come item records of
     * 4 ints (text id, unused here, kind, action) and two soft-key records.
     */
    private int[]          menuDef;
    private int             currentScreen;
    private int             currentSlotCount;
    /**
     * Screen ids of the navigation stack, with historyStack holding the cursor saved for each
     * entry. stackDepth counts the entries.
     */
    private int[] screenHistory;
    private int[] historyStack;
    private int             stackDepth;
    private int[]        intTable;
    /**
     * [2] counts the soft-key items set. Two 4-int records sit at 4 and 8: item id, slot (1 or 2,
     * 0 hides), a value, and the action run on confirm.
     */
    private int[]          softKeyRecords;
    private static String[] resourceNames = new String[] { "mid", "wav", "amr", "mmf", "spf", "mp3", "bin" };
    private static String[] mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg" };
    /**
     * Six sound slots. soundIds, playerStreams, mimeIndex, releaseFlags and playCounts use the
     * same index, and activePlayers is the next unused slot.
     */
    private Player[]      players;
    private InputStream[] playerStreams;
    private int[]mimeIndex;
    private short[]      soundIds;
    private short[] playCounts;
    private boolean[]   releaseFlags;
    private int            activePlayers;
    private int      cachedBytes;
    /**
     * Used as the VolumeControl level when music is started by playTrack.
     */
    public int   gameSpeed;
    private int      loopRemaining;
    public int   targetFps;
    private int   frameBudget;
    private long  lastTickMs;
    private long  elapsedMs;
    private boolean pausePending;
    private boolean suspended;
    private int          loaderStage;
    private Thread loaderThread;
    private Object lock;
    private boolean loaderPending;
    /**
     * State queued by setState. run copies it into currentState at the start of the next frame
     * when no loader thread is alive.
     */
    private int     pendingState;
    private boolean hasPendingState;
    /**
     * Bit for entry i of keyCodeTable. Input code tests these masks: fire 0x100020, up 0x40004,
     * down 0x80100, left 0x10010, right 0x20040, '*' and '#' 0xc00.
     */
    private static final int[] keyBits = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432 };
    private int[] keyCodeTable;
    /**
     * Key masks. heldKeys stays set until a release is applied at the next frame start, and
     * pressedKeys is consumed once per frame.
     */
    private long   heldKeys;
    private long   releasedKeys;
    private long   pressedKeys;
    /**
     * Last keypad digits typed, four bits each, compared with cheatCodes on every key press.
     */
    private int      codeBuffer;
    private int[] cheatCodes;
    private int              cheatCount;
    /**
     * Bit i is set when cheatCodes[i] has been typed. run clears it whenever a queued state is
     * applied, and dispatchEvent clears it after most uses.
     */
    private int              cheatMask;
    private Image      backgroundImage;
    private Image buttonImageB;
    private boolean  softKeysEnabled;
    /**
     * Set by setState when it leaves a loading state while the loader still runs. The loader then
     * returns without calling startGame, and startThread refuses new loaders until that happens.
     */
    private boolean     loaderCancelled;
    private static byte[] pngSignature = {-119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,0,0,0,0,0,0,0,0,8,3,0,0,0,0,0,0,0,73,69,78,68,-82,66,96,-126,0,0,0,1,116,82,78,83,0,64,-26,-40,102};
    private static int[] bitmapOffsets;
    /**
     * State used for dispatch and painting. Its top nibble is 0x1 for loading or 0x2 for
     * interactive, bits 12..15 choose boot (0), menu (0x1000) or play (0x2000), and the low 12
     * bits a sub-state.
     */
    private int currentState;
    private GameMidlet app;
    private Graphics bufferGraphics;

    public GameScreen(GameMidlet app)
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which build
        // heldKeys, pressedKeys and the code buffer.
        super(false);
        this.app = app;
        this.lock = new Object();
        // Entry i maps a key code to bit 1 << i. '2' (entry 2) and code -1 (entry 18) together
        // form the up mask 0x40004. The codes '*', '0', '#' and 0 appear twice, so their presses
        // set two bits.
        this.keyCodeTable = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -8, 42, 48, 35, 0 };
        int[] flagMasks = { 8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216 };
        this.gameSpeed = 100;
        this.app = app;
        this.players = new Player[6];
        this.soundIds = new short[6];
        this.releaseFlags = new boolean[6];
        this.playCounts = new short[6];
        this.playerStreams = new InputStream[6];
        this.mimeIndex = new int[6];
        int[] ones = { 1, 1, 1, 1 };
        this.screenHistory = new int[8];
        this.historyStack = new int[8];
        this.softKeyRecords = new int[12];
        this.eventSlots = new int[32];
        this.images = new Image[8];
        this.softKeyItems = new int[2];
        this.bestScores = new int[24];
        // Room for 25 joints as x, y pairs; jointBits caches the bit width of each joint's packed
        // length.
        this.jointPositions = new int[50];
        this.jointBits = new byte[25];
        this.frameData = new byte[6][];
        this.showFigure = true;
        this.imageMap = new int[] { 0, 16, 1, 18, 2, 20, 3, 22, 4, 24, 7, 47, 6, 49, 5, 51, 8, 53 };
        this.ignoredItem = -1;
        this.actionType = 0;
        this.activeSlot = -1;
        this.fontIndex = -1;
        this.activeTrackId = -1;
        // Wrapped text per row: 0 is the title, 1..15 the menu items by index + 1, 16 the pickup
        // message, and 17 the trick name.
        this.menuLines = new String[18][];
        // Indices into cachedImages of the five item icons drawn in the HUD, in the order of
        // gameVars[26] bits 0..4.
        this.statusIconIds = new int[] { 16, 18, 20, 22, 24 };
        this.enemyUses = new byte[71];
        this.charCounts = new byte[2];
        this.hints = new String[2];
        this.unitEnded = false;
        this.pendingScreen = -1;
        setFullScreenMode(true);
    }
    private void openUrl(String url)
    {
        // notifyDestroyed is reached only when platformRequest returns; if it throws, the exception
        // is swallowed and the game keeps running.
        try
        {
            ((MIDlet) this.app).platformRequest(url);
            this.app.notifyDestroyed();
            return;
        }
        catch (Exception ex)
        {
            return;
        }
    }
    /**
     * Returns the application property, or null when reading it throws.
     */
    private String getWapLink()
    {
        try { return ((MIDlet) app).getAppProperty("WAP-LINK"); }
        catch (Exception e) { return null; }
    }
    
    /**
     * Creates the cache array and the given row on first use. A row that already exists keeps its
     * old length even when cols differs.
     */
    private void allocImageRow(int rows, int cols, int row) {
        if (imageCache == null) imageCache = new Image[rows][];
        if (imageCache[row] == null) imageCache[row] = new Image[cols];
    }
    
    private void clearImageCell(int row, int col) {
        imageCache[row][col] = null;
    }
    
    /**
     * A missing array, row or cell gives 0. loadStage and drawScene take 0 as "no image loaded".
     */
    private int getImageDimension(int row, int col, int axis) {
        if (imageCache != null && imageCache[row] != null && imageCache[row][col] != null) {
            if (axis == 0) return imageCache[row][col].getWidth();
            return imageCache[row][col].getHeight();
        }
        return 0;
    }
    
    private void drawImageTile(Graphics g, int x, int y, int row, int col, int spare) {
        // Anchor 20 is TOP | LEFT, so x, y is the tile's top-left corner.
        g.drawImage(imageCache[row][col], x, y, 20);
    }
    
    /**
     * A marker 8 px wide walks along a 160 px track in 20 steps, advancing frameTick by one per
     * paint. The old position is repainted in a blend of both colours first, leaving a trail.
     */
    private void drawProgressBar(Graphics g, int fillColor, int trackColor) {
        g.setColor(trackColor);
        g.fillRect(40, 300, 160, 6);
        // Masking the low bit of each channel keeps the sum of two channels from carrying into its
        // neighbour; + binds tighter than >>. For 0xcc3333 and 0xcccccc, 0xcc3232 + 0xcccccc =
        // 0x198fefe, and shifting gives 0xcc7f7f.
        g.setColor((fillColor & 0xfefefe) + (trackColor & 0xfefefe) >> 1);
        // With frameTick 19 the trail is drawn at x 192, then the tick wraps to 0 and the marker
        // is drawn at x 40.
        g.fillRect(40 + 160 * this.frameTick / 20, 300, 8, 6);
        this.frameTick = (this.frameTick + 1) % 20;
        g.setColor(fillColor);
        g.fillRect(40 + 160 * this.frameTick / 20, 300, 8, 6);
        g.setColor(0);
        g.drawRect(40, 300, 159, 5);
    }
    
    /**
     * Decides whether a menu item is shown and can take focus. drawMenu and moveSelection both ask
     * it, so a hidden item takes no row and is skipped by the cursor.
     */
    private boolean checkKeyAction(int itemId) {
        if (itemId == -1) return false;
        if (itemId == 315 && currentScreen == 904 && gameVars[12] != 2) return false;
        if (itemId == -4000) { if (gameState >= 1) return true; return false; }
        if (itemId == 303) return allUnlocked;
        if (itemId == 379) return newBestScore;
        return true;
    }
    
    private int changeScreen(int screenId) {
        int hi = screenId;
        // These screens queue state 4096, whose top nibble is 0. The next dispatch sees top nibble
        // 0 and calls startGame, which promotes it to the interactive menu state 0x20001000.
        if (hi == 452 || hi == 680 || hi == 500 || hi == 796 || hi == 424 || hi == 304) {
            setState(4096);
            // Screen 452 clears the history. The first time it is reached it also reads the link
            // data, in the current language.
            if (hi == 452) {
                stackDepth = 0;
                buttonImageB = null;
                if (gameState == -1) {
                    GameScreen gs = this;
                    if (gs.gameState == -1) {
                        gs.gameState = 0;
                        gs.linkTexts = new String[3];
                        String wap = gs.getWapLink();
                        if (wap != null) {
                            try {
                                InputStream is;
                                // First byte of url.dat: bit 7 tells whether each entry has its
                                // own third string, bits 4..6 give the entry count, and bits 0..3
                                // the initial gameState.
                                if ((is = gs.getClass().getResourceAsStream("/url.dat")) != null) {
                                    int b = is.read();
                                    int flag = (b & 0x80) >> 7;
                                    int count = (b & 0x70) >> 4;
                                    gs.gameState = (byte)(b & 0xf);
                                    if (count > 0) {
                                        // Each entry is a 2-byte id followed by single-byte-length
                                        // strings. Entry 0 always applies as the default; later
                                        // entries override it only when the id equals the current
                                        // language code.
                                        for (int i = 0; i < count; i++) {
                                            byte[] idb = new byte[2];
                                            is.read(idb);
                                            String id = new String(idb);
                                            boolean match = (i == 0) || (gs.languageCodes != null && id.equals(gs.languageCodes[gs.languageIndex]));
                                            int l = is.read();
                                            byte[] label = new byte[l];
                                            is.read(label);
                                            if (match) gs.linkTexts[0] = new String(label).toLowerCase();
                                            l = is.read();
                                            byte[] url = new byte[l];
                                            is.read(url);
                                            if (match) gs.linkTexts[1] = new String(url).toLowerCase();
                                            if (flag == 1) {
                                                l = is.read();
                                                byte[] extra = new byte[l];
                                                is.read(extra);
                                                if (match) gs.linkTexts[2] = new String(extra).toLowerCase();
                                            }
                                        }
                                        // Without per-entry third strings, one shared third string
                                        // follows all entries.
                                        if (flag == 0) {
                                            byte[] fb = new byte[is.read()];
                                            is.read(fb);
                                            gs.linkTexts[2] = new String(fb).toLowerCase();
                                        }
                                    }
                                    // remap gameState
                                    switch (gs.gameState) {
                                        case 5: gs.gameState = 2; break;
                                        case 6: gs.gameState = 3; break;
                                        case 7: gs.gameState = 4; break;
                                        case 8: gs.gameState = 4; break;
                                    }
                                    is.close();
                                }
                                // loadWapLink sets gameState again from the WAP-LINK property,
                                // replacing the value read above, unless the code above threw
                                // first.
                                gs.loadWapLink();
                            } catch (Exception e) {}
                        }
                    }
                }
            }
            // The history was cleared for 452, so it restarts at depth 0. Screen 424 keeps only
            // the bottom entry, so the new screen sits directly above it.
            if (hi == 304 || hi == 452) scrollY = 0;
            else if (hi == 424) stackDepth = 1;
        }
        pendingScreen = -1;
        // While unsavedChanges is set, these screens are deferred to thread mode 3 through pendingScreen,
        // and -1 tells the caller no switch happened yet.
        if (unsavedChanges && (hi == 452 || hi == 424 || hi == 680)) {
            pendingScreen = hi;
            startThread(3);
            return -1;
        }
        // Trick names come from text ids 500..528, one per 3-byte dataBuffer entry. They are
        // dropped on a language change and rebuilt here.
        if (trickNames == null) {
            trickNames = new String[29];
            for (int i = 0; i <= 28; i++) trickNames[i] = textFor(i + 500);
        }
        // The same screen is not pushed twice in a row, and 680 is never pushed, so popState can
        // never return to it.
        if ((stackDepth == 0 || hi != screenHistory[stackDepth - 1]) && hi != 680) {
            screenHistory[stackDepth++] = hi;
        }
        currentScreen = hi;
        menuDef = buildScreenLayout(hi);
        // Starts the cursor on the record's preferred item; popState overwrites it with the saved
        // cursor afterwards.
        currentSlotCount = menuDef[3];
        layoutMenu();
        rewrapText = true;
        // Resets the list scroll and gives 60 steps before a text-only screen starts to scroll by
        // itself.
        gameVars[2] = 0;
        gameVars[6] = 60;
        return hi;
    }
    
    private void layoutMenu() {
        clearSoftKeys();
        // Skips the header and the item records to reach the two soft-key records. Field 1 of each
        // record is the slot, and 0 hides the key.
        int base = 4 + (menuDef[2] << 2);
        if (currentScreen == 424) {
            // On 424 the second soft key shows only when the selected level is open.
            menuDef[base + 1 + 4] = isLocked() ? 0 : 1;
        } else if (currentScreen == 632) {
            // On 632, lastIndex is the activeFlags entry of the focused item. With focus 4,
            // lastIndex is 1.
            int lastIndex = currentSlotCount - 1 >> 1;
            // The second soft key (buy) is hidden when focus is past index 2 and the entry is
            // bought (negative) or costs more than the balance.
            menuDef[base + 1 + 4] = currentSlotCount > 2 && (activeFlags[lastIndex] <= 0 || activeFlags[0] < activeFlags[lastIndex]) ? 0 : 1;
        }
        if (menuDef[base + 1] != 0) {
            setMenuItem(menuDef[base], menuDef[base + 1], menuDef[base + 2], menuDef[base + 3]);
        }
        base += 4;
        if (menuDef[base + 1] != 0) {
            setMenuItem(menuDef[base], menuDef[base + 1], menuDef[base + 2], menuDef[base + 3]);
        }
        setSoftKeysEnabled(true);
    }
    
    private void setMenuItem(int item, int slot, int valueA, int valueB) {
        setSoftKeysEnabled(false);
        // Odd slots fill softKeyRecords[4..7] and even slots fill softKeyRecords[8..11]; softKeyRecords[2] counts
        // the items set.
        int index = 4 + (1 - (slot & 1) << 2);
        softKeyRecords[index++] = item;
        softKeyRecords[index++] = slot;
        softKeyRecords[index++] = valueA;
        softKeyRecords[index] = valueB;
        softKeyRecords[2]++;
        // Slot 2 fills softKeyItems[1] and any other slot fills [0]. drawSlotIcon reads the same
        // pairing, so the icon follows the record's slot.
        int column = slot == 2 ? 1 : 0;
        if (softKeyItems[column] != item) {
            softKeyItems[column] = item;
        }
    }
    
    private int[] buildScreenLayout(int screenId) {
        int count = 0;
        // Screen ids are offsets into intTable. The record size is 4 header ints plus 4 per item,
        // plus 2 soft-key records.
        int size = 4 + (intTable[screenId + 2] + 2 << 2);
        // Three screens get items made here and placed before their stored items: 904 gets one,
        // 108 gets three, 64 gets five. count sums them and each adds 4 ints.
        int isStart = screenId == 904 ? 1 : 0;
        int hasPair = (screenId == 108 || screenId == 904) ? 1 : 0;
        int isTwo = screenId == 108 ? 1 : 0;
        int isFive = screenId == 64 ? 1 : 0;
        if (isStart != 0) count++;
        if (hasPair != 0) { count++; count++; }
        if (isFive != 0) count += 5;
        else if (isTwo != 0) count++;
        int[] layout = new int[size + (count << 2)];
        if (count != 0) {
            // The header is copied first so that its item count can be raised by the extra items.
            System.arraycopy(intTable, screenId, layout, 0, 4);
            layout[2] += count;
            int pos = 4;
            if (isStart != 0) {
                // Kind 2 makes the item selectable. The action 0x40000007 resumes play.
                layout[4] = 352; layout[6] = 2; layout[7] = 1073741831; pos += 4;
            }
            if (hasPair != 0) {
                // The action 0x04000000 | n << 8 toggles setting n, so these two items toggle
                // settings 1 and 2 and show on/off.
                layout[pos] = 320; layout[pos+2] = 2; layout[pos+3] = 67109120; pos += 4;
                layout[pos] = 321; layout[pos+2] = 2; layout[pos+3] = 67109376; pos += 4;
            }
            if (isTwo != 0) {
                // Action 0x00040000 | 64 opens screen 64, the language list.
                layout[pos] = 325; layout[pos+2] = 2; layout[pos+3] = 262208; pos += 4;
            }
            if (isFive != 0) {
                for (int k = 0; k < 5; k++) {
                    // Language k gets text id 250 + k and action 0x40000032 + k, which
                    // handleCommand turns back into index k.
                    layout[pos] = k + 250; layout[pos+2] = 2; layout[pos+3] = k + 1073741874; pos += 4;
                }
            }
            // The stored items and the two soft-key records follow the extra items.
            System.arraycopy(intTable, screenId + 4, layout, pos, size - 4);
            if (isFive != 0) {
                // On screen 64 header field 3 is offset by languageIndex; with no language (-1) the
                // first soft key is hidden instead.
                if (languageIndex != -1) layout[3] += languageIndex;
                else layout[4 + (layout[2] << 2) + 1] = 0;
            }
        } else {
            System.arraycopy(intTable, screenId, layout, 0, size);
        }
        // Hides the second soft key of 828 unless gameState is 3.
        if (screenId == 828 && gameState != 3) layout[4 + (layout[2] + 1 << 2) + 1] = 0;
        // On 532 exactly one soft key is hidden: the second while a bonus is ready, else the
        // first.
        if (screenId == 532) {
            if (bonusReady) layout[4 + (layout[2] + 1 << 2) + 1] = 0;
            else layout[4 + (layout[2] << 2) + 1] = 0;
        }
        return layout;
    }


    /**
     * Processes menu actions identified by the command code.
     * Handles level selection, best scores, navigation, option toggles
     * and screen transitions triggered from the UI layer.
     */
    private void handleCommand(int cmd) {
        // Any command ends the catch-up steps of the current onInput call.
        catchUpAllowed = false;

        // Bit 30 marks a game action. Other commands carry a type in the high 16 bits and an
        // argument in the low 16 bits.
        if ((cmd & 0x40000000) != 0) {
            // first entry that is still positive
            int j;
            // j stops at activeFlags.length when every entry is bought, and the affordability
            // checks below test j first.
            for (j = 1; j < activeFlags.length && activeFlags[j] <= 0; j++) {
            }

            switch (cmd) {
                // Mode 0 shows the four pages of screen 76 until lastRound is set, then goes
                // straight to level choice 424.
                case 0x40000000:
                    gameVars[12] = 0;
                    if (lastRound) {
                        changeScreen(424);
                    } else {
                        changeScreen(76);
                    }
                    break;
                case 0x40000001:
                    gameVars[12] = 1;
                    changeScreen(780);
                    break;
                case 0x40000002:
                    gameVars[12] = 2;
                    changeScreen(404);
                    break;
                // On the last page of 76, lastRound is set and saved; going back needs more than
                // two history entries, else 424 opens.
                case 0x40000003: {
                    if (scrollY == 3) {
                        lastRound = true;
                        unsavedChanges = true;
                        if (stackDepth > 2) {
                            popState();
                        } else {
                            changeScreen(424);
                        }
                    } else {
                        scrollY++;
                        changeScreen(currentScreen);
                    }
                    break;
                }
                case 0x40000004:
                    if (!isLocked()) {
                        changeScreen(336);
                    }
                    break;
                // Queues play sub-state 0x2000, then loader stage 2 runs resetGame under the
                // loading state 0x10002000. When the loader ends, startGame turns it into
                // 0x20002000.
                case 0x40000005:
                case 0x4000000F:
                    playTrack(-1, false);
                    setState(8192);
                    startThread(2);
                    stackDepth = 1;
                    break;
                // Opens pause screen 904 over play. setLowState(2) makes the sub-state code 2,
                // which paintScreen and dispatchEvent treat as a menu.
                case 0x40000006: {
                    playTrack(-1, false);
                    setLowState(2);
                    startGame();
                    clearText();
                    changeScreen(904);
                    break;
                }
                // Resumes the saved play sub-state. A saved code of 1 becomes 4, so active play
                // restarts through the "press to continue" step of updateState.
                case 0x40000007:
                    clearSoftKeys();
                    setLowState(gameVars[9] != 1 ? gameVars[9] : 4);
                    startGame();
                    refreshSelection(false);
                    break;
                // Clears all progress, then saves before opening 452.
                case 0x40000008:
                    reset();
                    unsavedChanges = true;
                    changeScreen(452);
                    break;
                case 0x40000009: {
                    // round finished: check for a new best score
                    playTrack(-1, false);
                    // 66 and 65 are the tracks played on the result screens. 65 is chosen when a
                    // best score or a new goal was earned.
                    resultCode = 66;

                    newBestScore = false;
                    // Best scores are kept per (mode * 4 + level). Mode 0, level 2 uses
                    // bestScores[4] for the score and bestScores[5] for the goal mask.
                    if (gameVars[14] > bestScores[(gameVars[12] * 4 + gameVars[11]) * 2]) {
                        bestScores[(gameVars[12] * 4 + gameVars[11]) * 2] = gameVars[14];
                        newBestScore = true;
                        resultCode = 65;
                    }

                    // 3 + gameVars[11] is the goal count isLocked asks of this level before the
                    // next one opens, so this records whether the next level was still closed.
                    int belowUnlockBefore = 0;
                    if (gameVars[11] < 3 && countBits(gameVars[11]) < 3 + gameVars[11]) {
                        belowUnlockBefore = 1;
                    }

                    int srcBits = bestScores[(gameVars[12] * 4 + gameVars[11]) * 2 + 1];
                    coinsEarned = 0;
                    // Each of the six bits in gameVars[15] pays goalCoins[l] only when it is set
                    // this round and not yet in the stored mask, so a bit is paid once per mode
                    // and difficulty. For example, stored 0b000101 and earned 0b000111 pays only
                    // bit 1. Bits 0 to 2 also add one point to difficultyTable[0].
                    for (int l = 0; l < 6; l++) {
                        if ((srcBits & 1 << l) == 0 && (gameVars[15] & 1 << l) != 0) {
                            coinsEarned += goalCoins[l];
                            if (l < 3) {
                                difficultyTable[0]++;
                            }
                            resultCode = 65;
                        }
                    }

                    // coinsEarned is a short, so the compound additions narrow silently and totals
                    // above 32767 wrap. activeFlags[0] is the balance that purchases spend.
                    activeFlags[0] += coinsEarned;
                    bestScores[(gameVars[12] * 4 + gameVars[11]) * 2 + 1] |= gameVars[15];

                    // allUnlocked turns true once all four mode 0 level masks have all six goal
                    // bits (0x3f), and it never turns back here.
                    if (!allUnlocked) {
                        allUnlocked = true;
                        for (int i = 0; i < 4; i++) {
                            if (bestScores[i * 2 + 1] != 0x3f) {
                                allUnlocked = false;
                            }
                        }
                    }

                    // This is true only when the count taken for belowUnlockBefore was below 3 + gameVars[11] and
                    // the same count taken now reaches it. The stored mask is updated in between,
                    // so the flag marks a threshold crossed during this round. Case 0x4000000A
                    // consumes it once.
                    levelUnlocked = belowUnlockBefore != 0 && countBits(gameVars[11]) >= 3 + gameVars[11];
                    unsavedChanges = true;
                    // Modes 0 and 1 show result screen 680, mode 2 shows 500. The save is deferred
                    // through unsavedChanges.
                    changeScreen(gameVars[12] < 2 ? 680 : 500);
                    System.gc();
                    break;
                }
                // After the results: first an unlock notice, then the rating screen if points are
                // unspent, then the shop if something is affordable, else level choice.
                case 0x4000000A:
                    if (levelUnlocked) {
                        levelUnlocked = false;
                        changeScreen(436);
                    } else if (difficultyTable[0] != 0) {
                        changeScreen(584);
                    } else if (j < activeFlags.length && activeFlags[0] >= activeFlags[j]) {
                        changeScreen(608);
                    } else {
                        changeScreen(424);
                    }
                    System.gc();
                    break;
                // Page back; at page 0 this returns to the previous screen.
                case 0x4000000B: {
                    if (scrollY == 0) {
                        popState();
                    } else {
                        scrollY--;
                        changeScreen(currentScreen);
                    }
                    break;
                }
                // Page forward up to page 4; from page 4 it returns.
                case 0x4000000C: {
                    if (scrollY == 4) {
                        popState();
                    } else {
                        scrollY++;
                        changeScreen(currentScreen);
                    }
                    break;
                }
                case 0x4000000D:
                    openUrl(linkTexts[2]);
                    break;
                case 0x40000010:
                    changeScreen(452);
                    System.gc();
                    break;
                case 0x40000011:
                    // The ratings are small positive bytes, so each fits its own byte of the
                    // packed int. The same packing is compared when leaving 532.
                    savedChecksum = (difficultyTable[1] << 24) | (difficultyTable[2] << 16) | (difficultyTable[3] << 8) | difficultyTable[4];
                    bonusReady = true;
                    changeScreen(532);
                    break;
                case 0x40000012:
                    savedChecksum = (difficultyTable[1] << 24) | (difficultyTable[2] << 16) | (difficultyTable[3] << 8) | difficultyTable[4];
                    changeScreen(532);
                    break;
                case 0x40000013: {
                    if (savedChecksum != ((difficultyTable[1] << 24) | (difficultyTable[2] << 16) | (difficultyTable[3] << 8) | difficultyTable[4])) {
                        unsavedChanges = true;
                    }
                    if (j < activeFlags.length && activeFlags[0] >= activeFlags[j] && !bonusReady) {
                        changeScreen(608);
                    } else {
                        if (!bonusReady) {
                            changeScreen(424);
                        } else {
                            popState();
                        }
                    }
                    bonusReady = false;
                    break;
                }
                case 0x40000014: {
                    if (savedChecksum != ((difficultyTable[1] << 24) | (difficultyTable[2] << 16) | (difficultyTable[3] << 8) | difficultyTable[4])) {
                        unsavedChanges = true;
                    }
                    if (j < activeFlags.length && activeFlags[0] >= activeFlags[j]) {
                        changeScreen(608);
                    } else {
                        changeScreen(424);
                    }
                    break;
                }
                case 0x40000015: {
                    // buy the selected entry if affordable; bought entries are stored negated
                    int slot = (currentSlotCount - 1) >> 1;
                    // Only an entry with a positive price that the balance covers is bought. For
                    // balance 500 and price 300, 200 is left and the price is stored as -300.
                    if (activeFlags[slot] > 0 && activeFlags[0] >= activeFlags[slot]) {
                        activeFlags[0] -= activeFlags[slot];
                        activeFlags[slot] = (short) (-activeFlags[slot]);
                        layoutMenu();
                        unsavedChanges = true;
                    }
                    break;
                }
                // Each popState removes the top entry and re-pushes the one below, so three calls
                // leave the stack three entries shorter.
                case 0x40000016:
                    popState();
                    popState();
                    popState();
                    break;
                case 0x40000017: {
                    if (difficultyTable[0] != 0) {
                        changeScreen(584);
                    } else if (j < activeFlags.length && activeFlags[0] >= activeFlags[j]) {
                        changeScreen(608);
                    } else {
                        changeScreen(424);
                    }
                    break;
                }
                case 0x40000018: {
                    playTrack(-1, false);
                    resultCode = 66;
                    changeScreen(796);
                    break;
                }
                case 0x40000019:
                    openUrl(linkTexts[2]);
                    break;
                case 0x4000001B:
                    openUrl(linkTexts[2]);
                    break;
                case 0x4000001C:
                    popState();
                    break;
                // Link and about screens are chosen from gameState: 3 and above opens 876 with a
                // 40-step scroll hold, 2 or 4 opens 844, and anything else 828.
                case 0x4000001D:
                    if (gameState >= 3) {
                        changeScreen(876);
                        gameVars[6] = 40;
                    } else if (gameState == 2 || gameState == 4) {
                        changeScreen(844);
                    } else {
                        changeScreen(828);
                    }
                    break;
                case 0x4000001E:
                    popState();
                    break;
                // confirmPending records that the shop was opened by 0x4000001F, so 0x40000021
                // pops back instead of going to level choice.
                case 0x4000001F:
                    confirmPending = true;
                    changeScreen(632);
                    break;
                case 0x40000020:
                    changeScreen(632);
                    break;
                case 0x40000021:
                    if (confirmPending) {
                        popState();
                    } else {
                        changeScreen(424);
                    }
                    confirmPending = false;
                    break;
                default:
                    // level selection commands
                    if (cmd >= 0x40000032) {
                        // The language index is the offset from 0x40000032. With no earlier
                        // language (first start) state 1 is queued, which opens screen 16. A later
                        // change returns to 452.
                        int previousLanguage = languageIndex;
                        int language = cmd - 0x40000032;
                        app.setLocale(languageCodes[language]);
                        unsavedChanges = true;
                        softKeyItems[0] = 0;
                        softKeyItems[1] = 0;
                        languageIndex = language;
                        trickNames = null;
                        // -1 makes the next visit to 452 read the link data again, in the new
                        // language.
                        gameState = -1;
                        if (previousLanguage == -1) {
                            setState(1);
                        } else {
                            changeScreen(452);
                        }
                    }
                    break;
            }
        } else {
            switch (cmd & 0xFFFF0000) {
                // Stores bit 0 of the command as setting 1 and queues boot state 2, whose dispatch
                // starts loader stage -5.
                case 0x00010000:
                    app.setSetting(1, cmd & 0x1);
                    setState(2);
                    break;
                // Initialises the saved cursor of the entry that changeScreen is about to push.
                case 0x00040000: {
                    historyStack[stackDepth] = -1;
                    changeScreen(cmd & 0xFFFF);
                    break;
                }
                case 0x00080000: {
                    popState();
                    break;
                }
                // A positive low half chooses the item directly; otherwise the focused item is
                // used. The cursor is saved for popState unless the record's flag 0x1000 is set,
                // then the item's action runs.
                case 0x00100000: {
                    if ((cmd & 0xFFFF) > 0) {
                        currentSlotCount = cmd & 0xFFFF;
                    }
                    int slot = currentSlotCount;
                    if ((menuDef[1] & 0x1000) == 0) {
                        historyStack[stackDepth - 1] = slot;
                    }
                    handleCommand(menuDef[4 + (slot << 2) + 3]);
                    break;
                }
                // Disables the soft keys before handing over to destroyApp.
                case 0x00800000: {
                    setSoftKeysEnabled(false);
                    app.destroyApp(false);
                    break;
                }
                case 0x04000000: {
                    // toggle the option whose number is in bits 8..15
                    int reason = cmd >> 8 & 0xff;
                    if (reason == 1) {
                        playTrack(-1, false);
                    }
                    app.setSetting(reason, app.isSettingClear(reason));
                    if (reason == 2 && app.getSetting(2) == 1) {
                        vibrate(250L);
                    }
                    rewrapText = true;
                    unsavedChanges = true;
                    break;
                }
            }
        }
    }

    private synchronized void onInput(long frameMs, int state, long held, long pressed) {
        // For state code 0x20002001, elapsed time is scaled by 235/256 and capped so pendingMs does
        // not exceed 750. For example, 100 ms becomes 91 ms.
        if (state == 536879105) {
            frameMs = (frameMs * 235L) >> 8;
            if (pendingMs + frameMs > 750L) {
                frameMs = 750L - pendingMs;
            }
        }

        // pendingMs is an int, so frames are assumed to be short; run only passes frames under 500
        // ms.
        pendingMs = (int) (pendingMs + frameMs);
        // Under one step, only the key bits are kept. For example, two 20 ms frames wait, and a
        // third makes 60 ms, which runs one step with all three frames' keys.
        if (pendingMs < 50) {
            pendingHeld = (int) (pendingHeld | held);
            pendingPressed = (int) (pendingPressed | pressed);
        } else {
            // Keys from the waiting frames are merged with this frame's keys for the first step.
            long stepHeld = held | pendingHeld;
            long stepPressed = pressed | pendingPressed;

            pendingHeld = 0;
            pendingPressed = 0;
            int steps = 0;

            catchUpAllowed = true;
            // run one step per 50 ms elapsed, at most 15 while catchUpAllowed
            do {
                pendingMs -= 50;
                // The first step always dispatches. Catch-up steps dispatch only while
                // catchUpAllowed stays true and fewer than 15 have run, and handleCommand clears
                // catchUpAllowed, so a command ends the catch-up. Leftover time under 50 ms carries
                // over: 170 ms gives three steps and a remainder of 20.
                if (steps == 0 || catchUpAllowed && steps < 15) {
                    dispatchEvent(state, stepHeld, stepPressed);
                    // After the first dispatch, the fire bits and both static masks are cleared so
                    // catch-up steps do not repeat a press. The dpad bits in stepHeld are kept.
                    stepPressed = pressedMaskB = pressedMaskA = 0L;
                }
                steps++;
            } while (pendingMs >= 50);
        }

        // The play tick runs once per frame with the whole frame time, but only in active play.
        // The check on currentState skips it when a dispatch has already moved to another state
        // this frame.
        if (currentState == 536879105 && currentState == state) {
            tickGame(frameMs, state & 0xFFF);

            // When tickGame found trackTime past unitEnd, one extra dispatch and tick follow with
            // no keys.
            if (unitEnded) {
                dispatchEvent(state, 0L, 0L);
                tickGame(0L, state & 0xFFF);
                unitEnded = false;
            }
        }
    }

    private void dispatchEvent(int state, long held, long pressed) {
        int code = state & 0xFFF;
        // Counts dispatches. Bit 3 flips every eight dispatches and drives blinking arrows, the
        // level picker arrows and the bonus icon; bit 1 flashes the full meter.
        gameVars[10]++;
        // While a deferred screen waits, only interactive states act, by opening it. If the save
        // is still needed, changeScreen defers it again and starts loader stage 3, and the next
        // interactive dispatch retries.
        if (pendingScreen != -1) {
            switch (state & 0xF0000000) {
                case 0x20000000:
                    if ((state & 0xF000) != 0x1000) {
                        setState(4096);
                    }
                    changeScreen(pendingScreen);
                    break;
            }
            return;
        }
        // activeSlot is set when a soft key is pressed. It is confirmed only in interactive
        // states, and in play only on the pause menu (code 2). Then the record's action runs.
        if (activeSlot != -1) {
            boolean confirm = false;
            if ((state & 0xF0000000) == 0x20000000) {
                confirm = true;
            }
            if ((state & 0xF000) == 0x2000 && code != 2) {
                confirm = false;
            }
            if (confirm) {
                int action = softKeyRecords[4 + (activeSlot << 2) + 3];
                if (action != 0) {
                    handleCommand(action);
                    activeSlot = -1;
                    catchUpAllowed = false;
                    return;
                }
            }
            // Active play keeps the choice so that checkPendingAction can use it as a branch pick.
            if (state != 0x20002001) {
                activeSlot = -1;
            }
        }
        // Fire also acts as the soft key whose record has slot 1, as long as a menu is showing.
        if ((pressed & 0x100020L) != 0L
                && (state & 0xF0000000) == 0x20000000
                && ((state & 0xF000) != 0x2000 || (state & 0xFFF) == 2)
                && (softKeyRecords[5] == 1 || softKeyRecords[9] == 1)) {
            findActiveSlot(0);
        }
        // Play sub-states other than the pause menu.
        if ((state & 0xF000F000) == 0x20002000 && code != 2) {
            // Code 4 (resume prompt) is not stored, so resuming from it still returns to the code
            // stored before. In mode 0 the branch soft keys are rebuilt when missing; in other
            // modes they are removed.
            if (code != 4) {
                gameVars[9] = code;
                if (gameVars[12] == 0 && code != 5) {
                    if (softKeyRecords[2] == 0) {
                        refreshSelection(false);
                    }
                } else if (softKeyRecords[2] != 0) {
                    clearSoftKeys();
                }
            }
            // paused is set by run after hideNotify, so the first step after the screen returns
            // opens the pause menu.
            if (paused) {
                paused = false;
                handleCommand(0x40000006);
            } else if ((pressed & 0xc00L) != 0L) {
                handleCommand(0x40000006);
            } else {
                updateState(code, held, pressed);
                // cheatMask bit 2 is not cleared here. On each step it sets a score, all five
                // items, the item 8 flag and no messages left, and stops the clock, so the results
                // step grants every goal.
                if ((cheatMask & 4) != 0) {
                    gameVars[1] = 500000;
                    gameVars[26] = 31;
                    gameVars[39] = 1;
                    gameVars[40] = 0;
                    gameVars[0] = 0;
                } else if ((cheatMask & 8) != 0) {
                    bgmEnabled = !bgmEnabled;
                    cheatMask = 0;
                } else if ((cheatMask & 16) != 0) {
                    bgmPaused = !bgmPaused;
                    cheatMask = 0;
                }
            }
            return;
        }

        paused = false;
        // State 1 is queued after a language is chosen or loaded; it opens menu 16 and becomes
        // interactive.
        if (state == 1) {
            changeScreen(16);
            startGame();
        } else if ((state & 0xF000) != 0x1000 && state != 0x20000001
                && state != 0x20002002 && state != 0x20000005) {
            // Boot chain: state 0 starts loader -1, which ends in 0x20000000. Language known gives
            // state 1; otherwise state 5 opens the language list. State 2 loads with stage -5 and
            // waits 3 s (0x20000002), then 3 and stage 1, then 6 and stage 4. After 6 s
            // (0x20000006) comes 4 with stage -2, and 0x20000004 offers the key to screen 452.
            switch (state) {
                case 0:
                    startThread(-1);
                    break;
                case 2:
                    startThread(-5);
                    elapsedMs = 0L;
                    break;
                case 3:
                    startThread(1);
                    break;
                case 4:
                    startThread(-2);
                    break;
                case 5:
                    changeScreen(64);
                    startGame();
                    break;
                case 6:
                    startThread(4);
                    break;
                // The first interactive state after the boot loader.
                case 0x20000000:
                    unsavedChanges = true;
                    if (languageIndex == -1) {
                        setState(5);
                        break;
                    }
                    app.getString(0);
                    app.setLocale(languageCodes[languageIndex]);
                    setState(1);
                    break;
                case 0x20000002:
                    if (elapsedMs > 3000L) {
                        setState(3);
                    }
                    break;
                case 0x20000003:
                    setState(6);
                    break;
                // Shown once: item 351 with action 0x00040000 | 452 opens screen 452 when
                // confirmed.
                case 0x20000004:
                    if (softKeyRecords[7] == 0 && softKeyRecords[11] == 0) {
                        setMenuItem(351, 1, 0, 262596);
                        setSoftKeysEnabled(true);
                        app.setSetting(4, 30);
                    }
                    break;
                case 0x20000006:
                    if (elapsedMs > 6000L) {
                        setState(4);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Menu states. A state whose top nibble is 0, such as 4096 from changeScreen, is made
            // interactive here.
            switch (state & 0xF0000000) {
                case 0:
                    startGame();
                    break;
                case 0x20000000:
                    // Each screen starts its track; playTrack ignores a request for the track
                    // already playing, so calling it every step keeps the music going.
                    if (currentScreen == 452) {
                        playTrack(62, false);
                    }
                    if (currentScreen == 436) {
                        playTrack(64, false);
                    }
                    if (currentScreen == 796 || currentScreen == 680
                            || currentScreen == 500) {
                        playTrack(resultCode, false);
                    }
                    // The low byte of the record flags is the menu type: 6 level picker, 7 name
                    // editor, 8 rating editor, 9 plain list, 10 full-screen picture, anything else
                    // a list or scrolling text.
                    switch (menuDef[1] & 0xff) {
                        // Right and left cycle the level 0..3 with wrap-around and rewrap the
                        // level text.
                        case 6:
                            if ((pressed & 0x20040L) != 0L) {
                                gameVars[11]++;
                                if (gameVars[11] >= 4) {
                                    gameVars[11] = 0;
                                }
                                rewrapText = true;
                                layoutMenu();
                            }
                            if ((pressed & 0x10010L) != 0L) {
                                gameVars[11]--;
                                if (gameVars[11] < 0) {
                                    gameVars[11] = 3;
                                }
                                rewrapText = true;
                                layoutMenu();
                            }
                            break;
                        case 7: {
                            // length of the entered name
                            int k;
                            // k is the name length. The cursor may sit on position k to add a
                            // letter.
                            for (k = 0; k < 12 && nameChars[k] != 0; k++) {
                            }
                            // Right from the last allowed position wraps to position 0; left from
                            // 0 wraps to the end (position k, at most 11).
                            if ((pressed & 0x20040L) != 0L) {
                                nameCursor++;
                                if (nameCursor >= k + 1 || nameCursor >= 12) {
                                    nameCursor = 0;
                                }
                            } else if ((pressed & 0x10010L) != 0L) {
                                nameCursor--;
                                if (nameCursor < 0) {
                                    nameCursor = (byte) k;
                                    nameCursor = nameCursor != 12 ? nameCursor : 11;
                                }
                            } else if ((pressed & 0x40004L) != 0L) {
                                // Up steps the letter through 'a'..'z'; an empty position starts
                                // at 'a'.
                                if (nameChars[nameCursor] == 0) {
                                    nameChars[nameCursor] = 97;
                                } else {
                                    nameChars[nameCursor]++;
                                    // Past 'z', the last letter of a name longer than one letter
                                    // (or a position past it) becomes zero and shortens the name;
                                    // any other position wraps to 'a'.
                                    if (nameChars[nameCursor] > 122) {
                                        if (nameCursor >= k - 1 && nameCursor != 0) {
                                            nameChars[nameCursor] = 0;
                                        } else {
                                            nameChars[nameCursor] = 97;
                                        }
                                    }
                                }
                            } else if ((pressed & 0x80100L) != 0L) {
                                // Down is the mirror of up: an empty position starts at 'z', and
                                // below 'a' it either shortens the name or wraps to 'z'.
                                if (nameChars[nameCursor] == 0) {
                                    nameChars[nameCursor] = 122;
                                } else {
                                    nameChars[nameCursor]--;
                                    if (nameChars[nameCursor] < 'a') {
                                        if (nameCursor >= k - 1 && nameCursor != 0) {
                                            nameChars[nameCursor] = 0;
                                        } else {
                                            nameChars[nameCursor] = 122;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // currentSlotCount >> 1 maps the focus index 3, 5, 7, 9 to ratings 1..4,
                        // the same rows on which drawMenu draws the stars.
                        case 8:
                            if ((pressed & 0x20040L) != 0L) {
                                // Right moves a point from the pool into the focused rating, up to
                                // 5.
                                if (difficultyTable[0] > 0
                                        && difficultyTable[currentSlotCount >> 1] < 5) {
                                    difficultyTable[0]--;
                                    difficultyTable[currentSlotCount >> 1]++;
                                }
                            } else if ((pressed & 0x10010L) != 0L) {
                                // Left moves a point back, down to 1, so every rating stays within
                                // 1..5.
                                if (difficultyTable[currentSlotCount >> 1] > 1) {
                                    difficultyTable[currentSlotCount >> 1]--;
                                    difficultyTable[0]++;
                                }
                            } else {
                                moveSelection(pressed);
                            }
                            break;
                        case 9:
                            moveSelection(pressed);
                            break;
                        case 10:
                            break;
                        default:
                            // With no selectable slot, a press scrolls gameVars[2] by 960 and sets
                            // a 40-step hold in gameVars[6]. When no key is held, the hold
                            // counts down, and after that gameVars[2] advances 360 per step.
                            if (currentSlotCount < 0) {
                                // gameVars[2] is in 1/256 px, so 960 moves the text 3.75 px per
                                // step and 360 about 1.4 px.
                                if ((held & 0x80100L) != 0L) {
                                    gameVars[2] += 960;
                                    gameVars[6] = 40;
                                } else if ((held & 0x40004L) != 0L) {
                                    gameVars[2] -= 960;
                                    gameVars[6] = 40;
                                } else if (gameVars[6] == 0) {
                                    gameVars[2] += 360;
                                } else {
                                    gameVars[6]--;
                                }
                            } else {
                                moveSelection(pressed);
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // Bit 0 opens the selected level on 424 or sets allUnlocked on 452; bit 1 adds 5000 coins
        // on 632 or three rating points on 532. Each is cleared after one use, and the screen is
        // rebuilt to show the change.
        if ((cheatMask & 1) != 0) {
            if (currentScreen == 424) {
                unlockedMask |= 1 << gameVars[11];
                unsavedChanges = true;
                changeScreen(424);
            } else if (currentScreen == 452) {
                allUnlocked = true;
                unsavedChanges = true;
                changeScreen(452);
            }
            cheatMask = 0;
        } else if ((cheatMask & 2) != 0) {
            if (currentScreen == 632) {
                activeFlags[0] += 5000;
                unsavedChanges = true;
                changeScreen(632);
            } else if (currentScreen == 532) {
                difficultyTable[0] += 3;
                unsavedChanges = true;
                changeScreen(532);
            }
            cheatMask = 0;
        }
    }

    private boolean findActiveSlot(int direction) {
        for (int i = 0; i < 2; i++) {
            // This checks field 1 of the two four-int records in softKeyRecords, at indices 5 and 9.
            // Direction 0 matches value 1 and any other direction matches 2. The last match wins,
            // activeSlot is left unchanged when nothing matches, and the result is always false.
            if (softKeyRecords[4 + (i << 2) + 1] == (direction == 0 ? 1 : 2)) {
                activeSlot = i;
            }
        }
        return false;
    }

    private void moveSelection(long pressed) {
        // Up or down keys: '2', '8', -1 or -2.
        if ((pressed & 0xc0104L) != 0L) {
            // Down steps forward and up steps back.
            int i = (pressed & 0x80100L) != 0L ? 1 : -1;
            do {
                // Adding the item count keeps the operand non-negative, so with 5 items and focus
                // 0, up gives (0 - 1 + 5) % 5 = 4. Items other than kind 2 or 4, or hidden by
                // checkKeyAction, are stepped over.
                currentSlotCount = (currentSlotCount + i + menuDef[2]) % menuDef[2];
            } while ((menuDef[4 + (currentSlotCount << 2) + 2] != 2
                    && menuDef[4 + (currentSlotCount << 2) + 2] != 4)
                    || !checkKeyAction(menuDef[4 + (currentSlotCount << 2)]));

            // The shop's buy key depends on the focused entry, so its soft keys are rebuilt.
            if (currentScreen == 632) {
                layoutMenu();
            }
        }
    }

    /** Paints the screen for the given state code. */
    private synchronized void paintScreen(Graphics g, int state) {
        if (g == null) {
            return;
        }
        // The whole 240 x 320 screen.
        g.setClip(0, 0, 240, 320);

        // Loading states with a nonzero sub-state, and any deferred screen, show only the moving
        // progress bar over the last frame.
        if ((state & 0xf0000000) == 0x10000000 && (state & 0xf000) != 0
                || pendingScreen != -1) {
            drawProgressBar(g, 13382451, 13421772);
            return;
        }
        // States with top nibble 0 are about to be promoted by dispatchEvent and are not drawn.
        if ((state & 0xf0000000) == 0) {
            return;
        }

        int code = state & 0xfff;
        switch (state & 0xf000) {
            // Boot sub-states. Codes 1 and 5 are menus (screens 16 and 64); the others show the
            // current boot picture.
            case 0:
                if (code != 1 && code != 5) {
                    // In state 0x20000004, after 3 s with its image loaded, the final boot picture
                    // replaces the background for good.
                    if (state == 536870916 && elapsedMs > 3000L && buttonImageB != null) {
                        g.setColor(13382451);
                        g.fillRect(0, 0, 240, 320);
                        if (buttonImageB != null) {
                            g.drawImage(buttonImageB, 120, 160, 3);
                        }
                        backgroundImage = null;
                        backgroundColor = 0;
                        break;
                    }
                    if (backgroundImage != null) {
                        g.setColor(backgroundColor);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(backgroundImage, 120, 160, 3);
                    }
                    // A boot loader that is still running adds its progress bar over the picture.
                    if ((state & 0xf0000000) == 0x10000000) {
                        drawProgressBar(g, 16724787, 0xffffff);
                    }
                    break;
                }
                drawMenu(g);
                break;
            // Play sub-states draw the scene, except code 2 (pause menu), which falls through to
            // the menu painter.
            case 0x2000:
                if (code != 2) {
                    drawScene(g);
                    break;
                }
            case 0x1000:
                drawMenu(g);
                break;
            default:
                break;
        }

        // Soft-key icons are drawn over every menu, and over play only in mode 0, where they show
        // the branch choices.
        boolean paintedAsMenu = (state & 0xf000) != 0x2000 || code == 2;
        if (paintedAsMenu || gameVars[12] == 0) {
            boolean onlyBonusRow = false;
            // With gameVars[24] == 21 in a scene, icons are drawn only when bonusElement matches the
            // record's row. Outside that, bit 3 of the dispatch counter gameVars[10] alternates
            // the effect every eight dispatches.
            if (!paintedAsMenu && gameVars[24] == 21 && (gameVars[10] & 8) == 8) {
                onlyBonusRow = true;
            }
            // softKeyRecords[5] and softKeyRecords[9] are field 1 of the two slot records that findActiveSlot
            // scans. A value of 2 selects the firstSlotElement row; otherwise secondSlotElement is used.
            if (softKeyRecords[5] != 0 && (!onlyBonusRow || bonusElement == (softKeyRecords[5] == 2 ? firstSlotElement : secondSlotElement))) {
                drawSlotIcon(g, softKeyRecords[5] == 2);
            }
            if (softKeyRecords[9] != 0 && (!onlyBonusRow || bonusElement == (softKeyRecords[9] == 2 ? firstSlotElement : secondSlotElement))) {
                drawSlotIcon(g, softKeyRecords[9] == 2);
            }
        }
    }


	private void load() {
		byte[] data = null;
		boolean restored = false;

		// The layout is: marker, language, lastRound, allUnlocked, unlockedMask, 24 big-endian
		// ints, 5 ratings, 12 name bytes, then activeFlags as big-endian shorts. save writes the
		// same order.
		data = app.getSlot(0);

		if (data != null) {
			try {
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

				// -12 marks a valid save record
				if (input.readByte() == -12) {
					languageIndex = input.readByte();
					lastRound = input.readByte() == 1;
					allUnlocked = input.readByte() == 1;
					unlockedMask = input.readByte();

					// Each byte is masked before shifting, so a saved negative score comes back
					// exactly.
					for (int i = 0; i < bestScores.length; i++) {
						bestScores[i] = ((input.readByte() & 0xFF) << 24) | ((input.readByte() & 0xFF) << 16)
								| ((input.readByte() & 0xFF) << 8) | (input.readByte() & 0xFF);
					}

					for (int i = 0; i < 5; i++) {
						difficultyTable[i] = input.readByte();
					}

					// Name chars are saved as single bytes, which is enough for 'a'..'z' and zero.
					for (int i = 0; i < 12; i++) {
						nameChars[i] = (char) input.readByte();
					}

					// The number of prices read follows the current array length, so it must equal
					// the length that was saved.
					if (activeFlags == null) {
						activeFlags = new short[4];
					}

					for (int i = 0; i < activeFlags.length; i++) {
						activeFlags[i] = (short) (((input.readByte() & 0xFF) << 8) | (input.readByte() & 0xFF));
					}

					restored = true;
				}

			} catch (Exception streamError) {
			}
		}

		// A missing record, a wrong marker or a stream that ends early all land here, so fields
		// read before the failure are replaced by defaults. reset() leaves languageIndex alone, so -1
		// alone marks "no save".
		if (!restored) {
			reset();
			languageIndex = -1;
		}
	}

	private void reset() {
		lastRound = false;
		allUnlocked = false;

		unlockedMask = 0;

		// Clears all 24 best-score and goal-mask ints.
		for (int i = 0; i < 12 * 2; i++) {
			bestScores[i] = 0;
		}

		difficultyTable[0] = 0;

		// The pool is empty and every rating starts at the minimum of 1.
		for (int i = 1; i < 5; i++) {
			difficultyTable[i] = 1;
		}

		// Default name, zero-filled after the fifth letter.
		nameCursor = 0;
		nameChars[0] = 'h';
		nameChars[1] = 'o';
		nameChars[2] = 'r';
		nameChars[3] = 's';
		nameChars[4] = 'e';

		for (int i = 5; i < 12; i++) {
			nameChars[i] = 0;
		}

		// Turns every bought (negative) price back into a sale price and empties the balance; on a
		// first start the prices are loaded instead.
		if (activeFlags != null) {
			for (int i = 1; i < activeFlags.length; i++) {
				if (activeFlags[i] < 0) {
					activeFlags[i] = (short) (-activeFlags[i]);
				}
			}

			activeFlags[0] = 0;
		} else {
			activeFlags = GameMidlet.loadShortArray(0x003C);
		}

		gameVars[11] = 0;
		// Setting 2 is vibration, which vibrate checks.
		app.setSetting(2, 1);
	}

	private void save() {
		try {
			// save runs on the loader thread as stage 3, so this pause keeps the progress bar on
			// screen and does not hold up the main loop.
			Thread.sleep(500);
		} catch (Exception timingError) {
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);

		try {
			// The marker is the value load tests before trusting the record.
			output.writeByte(-12);
			output.writeByte(languageIndex);
			output.writeByte(lastRound ? 1 : 0);
			output.writeByte(allUnlocked ? 1 : 0);
			output.writeByte(unlockedMask);

			// writeByte keeps the low 8 bits, so each int goes out as four big-endian bytes.
			for (int i = 0; i < bestScores.length; i++) {
				output.writeByte(bestScores[i] >> 24);
				output.writeByte(bestScores[i] >> 16);
				output.writeByte(bestScores[i] >> 8);
				output.writeByte(bestScores[i]);
			}

			for (int i = 0; i < 5; i++) {
				output.writeByte(difficultyTable[i]);
			}

			for (int i = 0; i < 12; i++) {
				output.writeByte(nameChars[i]);
			}

			// Prices go out as two bytes each, high byte first; a bought (negative) price keeps
			// its sign through load's short cast.
			for (int i = 0; i < activeFlags.length; i++) {
				output.writeByte(activeFlags[i] >> 8);
				output.writeByte(activeFlags[i]);
			}
		} catch (Exception writeError) {
		}

		// The record is written even when a write failed part-way, holding the bytes written until
		// then.
		app.setSlot(0, buffer.toByteArray(), true);
	}

	/**
	 * Draws or measures menuLines[menuId] from rowY and returns the y below the last row. align is
	 * the item kind plus 1 when focused: 3 and 5 are focused kinds 2 and 4, 6 is the title, 12
	 * right-aligned, 14 centred.
	 */
	private int drawLines(Graphics graphics, int menuId, int rowY, int align, int pass) {
		// Only pass 1 paints. A focused item gets a highlight box one line height per row; kind 4
		// uses a narrow box except on screen 532.
		if (pass == 1 && (align == 3 || align == 5)) {
			int boxWidth;

			if (align == 3) {
				boxWidth = 140;
			} else {
				if (currentScreen != 532) {
					boxWidth = 70;
				} else {
					boxWidth = 180;
				}
			}

			graphics.setColor(13382451);

			graphics.fillRect(30, rowY,
					boxWidth,
					(gameVars[4] + 1) * menuLines[menuId].length - 1);
		}

		int startY = rowY;

		for (int row = 0; row < menuLines[menuId].length; row++) {
			// Rows at or above the top edge are only counted.
			if (rowY > 0) {
				int width = measureText(menuLines[menuId][row]);

				int x;

				if (align == 6) {
					x = 34;
				} else if (align == 14) {
					x = (240 - width) >> 1;
				} else {
					x = 34;

					// Right alignment ends every row at x 206 (34 + 172).
					if (align == 12) {
						x = 34 + (172 - width);
					}
				}

				if (align == 12) {
					// A right-aligned text that would run into the end of the previous text on the
					// same starting row moves down a row.
					if (linesEndY == startY && x < lineEndX) {
						rowY += (gameVars[4] + 1);
					}
				}

				if (pass == 1 && rowY < 320 && rowY > 0) {
					drawText(graphics, menuLines[menuId][row], x, rowY - 2);
				}

				// lineEndX and linesEndY let the next item detect that overlap.
				lineEndX = x + width;
			}

			// Once past the bottom edge, the rest of the rows are counted in one step instead of
			// measured.
			if (rowY > 320) {
				rowY += (gameVars[4] + 1) * (menuLines[menuId].length - row);
				break;
			}

			rowY += (gameVars[4] + 1);
		}

		// These kinds restore the start y, so the next item is placed on the same row, for a label
		// and value shown side by side.
		if (align == 10 || align == 4 || align == 5) {
			rowY = startY;
		}

		linesEndY = rowY;

		return rowY;
	}

	private void drawMenu(Graphics graphics) {
		// Layout: a title bar at y 83, the list window starting 7 px below it, and a window 7 line
		// heights tall.
		int menuType = menuDef[1] & 255;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		int rowH = gameVars[4] + 2;
		int menuY = 7 + rowH;
		int y = menuY + 83;
		int menuR = 7 * (gameVars[4] + 1);
		int menuY2 = y;
		int contentH = 0;
		int focusY = 0;
		int pass = 0;
		// pass 0 lays out and measures the content, pass 1 scrolls and draws it
		while (pass < 2) {
			int menuYFix = menuY2;
			// Content that fits the window is pushed down by a quarter of the free space. For a
			// 140 px window and 100 px of content, that is 10 px.
			if (pass == 1 && contentH <= menuR) {
				menuYFix = menuY2 + ((menuR - contentH) >> 2);
			}
			int passStartY = y;
			if (pass == 1 && menuType != 10) {
				// With a focus and content taller than the window, the scroll puts the bottom of
				// the focused item at the middle of the window. focusY 180 with a 140 px window
				// gives a scroll of 110 px.
				if (currentSlotCount >= 0 && contentH > menuR) {
					gameVars[2] = (focusY - (menuR >> 1)) << 8;
				}
				// Clamps the scroll to 0..(contentH - menuR) px, kept in 1/256 px.
				if (contentH <= menuR || gameVars[2] < 0) {
					gameVars[2] = 0;
				} else if (gameVars[2] > (contentH - menuR) << 8) {
					gameVars[2] = (contentH - menuR) << 8;
				}
				y = menuYFix - (gameVars[2] >> 8);
			}
			// Screen 76 draws a fixed picture for each page above its text, six line heights tall
			// in both passes so that the measurement matches.
			if (currentScreen == 76) {
				if (pass == 1) {
					int drawY = y;
					if (scrollY == 0) {
						drawY += (((gameVars[4] + 1) * 6) - 27) / 2;
						graphics.setColor(13404211);
						graphics.fillRect(75, drawY, 93, 27);
						graphics.setColor(15658615);
						graphics.fillRect(41, drawY, 34, 27);
						graphics.drawImage(cachedImages[28], 58, drawY + 12, 3);
						graphics.drawImage(cachedImages[29], 91, drawY + 12, 3);
						graphics.drawImage(cachedImages[29], 119, drawY + 12, 3);
						graphics.drawImage(cachedImages[28], 147, drawY + 12, 3);
						graphics.setColor(16777215);
						graphics.fillArc(172, drawY - 5, 32, 32, 0, 360);
						graphics.setColor(13404211);
						graphics.fillArc(172, drawY - 5, 32, 32, 90, 250);
						graphics.setColor(0);
						graphics.fillRect(70, drawY, 5, 27);
					} else if (scrollY == 1) {
						int snow = drawY + ((((gameVars[4] + 1) * 5) / 4) + 24);
						graphics.drawImage(images[4], 75, snow, 3);
						graphics.drawImage(images[5], 77, snow, 3);
						graphics.drawImage(images[4], 120, snow, 3);
						graphics.drawImage(images[7], 119, snow, 3);
						graphics.drawImage(images[4], 165, snow, 3);
						graphics.drawImage(images[6], 167, snow, 3);
					} else if (scrollY == 2) {
						int barY = drawY + ((((gameVars[4] + 1) * 6) - 16) / 2);
						graphics.setColor(15649928);
						graphics.fillRect(31, barY - 5 + 2, 178, 10);
						graphics.setColor(-3394765);
						graphics.fillRect(121, barY + 2 - 11 + 1, 36, 20);
						graphics.setColor(-14145496);
						graphics.drawRect(120, barY + 2 - 11, 37, 21);
						graphics.setColor(0);
						graphics.fillRect(117, barY + 2 - 11, 7, 22);
					} else {
						int barY = drawY + ((((gameVars[4] + 1) * 6) - 16) / 2);
						graphics.setColor(13404211);
						graphics.fillRect(73, barY + 1, 46, 16);
						graphics.setColor(16777215);
						graphics.drawRect(72, barY, 94, 17);
					}
				}
				y += (gameVars[4] + 1) * 6;
			}
			// Level picker: the level picture, a lock mark when isLocked, blinking arrows on both
			// sides, and the level text wrapped into row 1.
			if (menuType == 6) {
				if (pass == 1) {
					graphics.drawImage(cachedImages[4 + gameVars[11]], (240 - cachedImages[4].getWidth()) >> 1, y, 20);
					if (isLocked()) {
						graphics.drawImage(cachedImages[8],
								(240 + cachedImages[4 + gameVars[11]].getWidth()) >> 1,
								y + cachedImages[4 + gameVars[11]].getHeight(), 40);
					}
				}
				// The picture height counts in both passes, so the layout and the drawing agree.
				y += 6 + cachedImages[4 + gameVars[11]].getHeight();
				if ((gameVars[10] & 8) == 8 && pass == 1) {
					graphics.drawImage(cachedImages[9],
							(80 + cachedImages[9].getWidth()) >> 1, y, 20);
					graphics.drawImage(cachedImages[11],
							(400 - cachedImages[9].getWidth()) >> 1, y, 24);
				}
				// While rewrapText is set, texts are wrapped into menuLines in pass 0 only. It
				// is cleared at the end so later frames reuse the wrapped lines.
				if (rewrapText && pass == 0) {
					wrapText(textFor(345 + gameVars[11]), 1, 172);
				}
				y = drawLines(graphics, 1, y - 2, 14, pass);
			}
			// h walks the 4-int item records after the header.
			int index = 0;
			int h = 4;
			while (index < menuDef[2]) {
				int dataID = menuDef[h];
				// Hidden items take no space and keep their old menuLines row.
				if (checkKeyAction(dataID)) {
					if (rewrapText && pass == 0) {
						String text = textFor(dataID);
						// Bit 26 of the action marks a toggle. Its label gets ": " and text 354
						// when the setting numbered in bits 8..15 is nonzero, else 355.
						if ((menuDef[h + 3] & 67108864) > 0) {
							StringBuffer append = new StringBuffer().append(text).append(": ");
							text = textFor(app.getSetting((menuDef[h + 3] >> 8) & 255) == 0 ? 355 : 354);
							text = append.append(text).toString();
						}
						if (text != null) {
							int txtEndX = 172;
							// Screens 680 and 336 wrap narrower to leave room for the check mark
							// image.
							if ((currentScreen == 680) || currentScreen == 336) {
								txtEndX -= cachedImages[15].getWidth() + 2;
							}
							wrapText(text, index + 1, txtEndX);
						}
					}
					// Right column of numbers, five digit widths left of x 206.
					int rightAlignX = 206 - (glyphAdvance('0') * 5);
					// Ids -5000..-5005 are goal lines. A check mark is drawn when bit (-id - 5000)
					// of the current mode and level mask is set, so -5002 tests bit 2.
					if (dataID >= -5005 && dataID <= -5000) {
						int markY = y + ((gameVars[4] + 1) * (menuLines[index].length - 1));
						if (pass == 1 && ((bestScores[(((gameVars[12] << 2) + gameVars[11]) << 1) + 1] >>
								((-dataID) - 5000)) & 1) != 0) {
							graphics.drawImage(cachedImages[15], 206,
									markY + ((gameVars[4] + 1 - cachedImages[15].getHeight()) >> 1), 24);
						}
						y += (gameVars[4] + 1) * menuLines[index].length;
					} else if (dataID == -5007) {
						if (pass == 1) {
							int iconY = y + ((gameVars[4] + 1 - cachedImages[14].getHeight()) >> 1);
							// On screen 532, row 1 shows the point pool and rows 3, 5, 7, 9 show
							// five stars for ratings 1..4, the empty-star image marking stars
							// beyond the rating.
							if (currentScreen == 532) {
								if (index == 1) {
									graphics.drawImage(cachedImages[14], 120, iconY, 20);
									drawText(graphics, String.valueOf(difficultyTable[0]),
											120 + cachedImages[14].getWidth() + 2, y - 2);
								} else if (index == 3 || index == 5 || index == 7
										|| index == 9) {
									int starNum = difficultyTable[(index - 1) >> 1];
									for (int star = 0; star < 5; star++) {
										Image image = cachedImages[star >= starNum ? 46 : 14];
										graphics.drawImage(image,
												120 + (star * 18), iconY - 1, 20);
									}
								}
							} else if (currentScreen == 584) {
								if (pass == 1) {
									graphics.drawImage(cachedImages[14], 120, iconY, 20);
									drawText(graphics, String.valueOf(difficultyTable[0]),
											120 + cachedImages[14].getWidth() + 2, y - 2);
								}
							}
						}
						y += gameVars[4] + 1;
					} else if (dataID == -5008) {
						// Price rows 4, 6, 8 show activeFlags[1..3] ((index >> 1) - 1). A bought
						// (negative) price shows a check mark instead of a number.
						if (pass == 1 && (index == 4 || index == 6 || index == 8)) {
							if (activeFlags[(index >> 1) - 1] < 0) {
								graphics.drawImage(cachedImages[15], rightAlignX - 2,
										y + ((gameVars[4] + 1 - cachedImages[15].getHeight()) >> 1), 24);
							} else {
								drawText(graphics, new StringBuffer().append("$").append(activeFlags[(index >> 1) - 1]).toString(), rightAlignX,
										y - 2);
							}
						}
						y += gameVars[4] + 1;
					} else if (dataID == -5009) {
						if (pass == 1) {
							drawText(graphics, new StringBuffer().append("$").append(activeFlags[0]).toString(), rightAlignX, y - 2);
						}
						y += gameVars[4] + 1;
					} else if (dataID < 500 || dataID > 528) {
						y = drawLines(graphics, index + 1, y,
								menuDef[h + 2] + (currentSlotCount == index ? 1 : 0), pass);
						if (currentSlotCount == index) {
							focusY = y - passStartY;
						}
					} else {
						// Each trick has three bytes in dataBuffer, and the first is its entity
						// id.
						int code = dataBuffer[(dataID - 500) * 3];
						if (currentScreen != 632) {
							y = drawLines(graphics, index + 1, y, -1, pass);
							// For a key-sequence entity, its keys are drawn as icons after the
							// name.
							if (pass == 1 && itemTypes[(code << 3) + 0] == 4) {
								int btnNum = 0;
								for (int i = 0; i < 8; i++) {
									// Keys 0..3 are bytes of word 1, lowest first, and keys 4..7
									// bytes of word 0. The first zero byte ends the count.
									if ((elementBounds[(code << 2) + ((i & 4) == 0 ? 1 : 0)] >> ((i & 3) << 3)) == 0) {
										break;
									}
									btnNum++;
								}
								// The icons share 148 px evenly: four keys get 37 px each.
								int dx = 148 / btnNum;
								for (int i = 0; i < btnNum; i++) {
									// mapKeyToCode turns the key char into the icon index 26..29.
									int moneyType = ((elementBounds[(code << 2) + ((i & 4) == 0 ? 1 : 0)] >> ((i & 3) << 3)) & 255);
									graphics.drawImage(cachedImages[mapKeyToCode(moneyType)],
											92 + (dx * i), y, 20);
								}
							}
							y += gameVars[4] + 1;
						} else {
							y = drawLines(graphics, index + 1, y,
									menuDef[h + 2] + (currentSlotCount == index ? 1 : 0), pass);
							if (currentSlotCount == index) {
								focusY = y - passStartY;
							}
						}
					}
					// Item 379 is followed by a blank row.
					if (dataID == 379) {
						y += gameVars[4] + 1;
					}
				}
				index++;
				h += 4;
			}
			// Pass 0 only measures. Pass 1 draws blinking arrows when the content is taller than
			// the window: up when scrolled, down unless at the end.
			if (pass == 0) {
				contentH = y - passStartY;
			} else if ((gameVars[10] & 8) == 8 && contentH > menuR) {
				int arrowX = 30 - (gameVars[4] >> 1);
				if (gameVars[2] != 0) {
					graphics.drawImage(cachedImages[10], arrowX, menuYFix + index, 17);
				}
				if (gameVars[2] >= (contentH - menuR) << 8) {
					if (gameVars[2] < ((contentH - menuR) + (gameVars[4] + 1)) << 8) {
					}
				} else {
					graphics.drawImage(cachedImages[12], arrowX, (menuYFix + menuR) - index - 1, 33);
				}
			}
			pass++;
		}
		// Name editor: the name centred, one underline per unused position, and arrows above and
		// below the cursor.
		if (menuType == 7) {
			int nameY = y + ((menuR - y) + menuY2 >> 1);
			graphics.setColor(-1);
			// Unused positions are as wide as 'w' plus 1 px.
			int ccw = glyphAdvance('w');
			int len = 0;
			while (len < 12 && nameChars[len] != 0) {
				len++;
			}
			String name = new String(nameChars, 0, len);
			int nameWidth = measureText(name);
			// Centres the name plus the underlines together. Three letters of 30 px total and 9
			// empty positions of 11 px give a width of 129 and x = 55.
			int x2 = (240 - (nameWidth + ((12 - len) * (1 + ccw)))) >> 1;
			drawText(graphics, name, x2, nameY - 4);
			x2 += nameWidth;
			for (int i = len; i < 12; i++) {
				graphics.fillRect(x2, nameY + (gameVars[4] >> 1), ccw, 2);
				x2 += ccw + 1;
			}
			int nameX = (240 - (nameWidth + ((12 - len) * (1 + ccw)))) >> 1;
			int cursorX;
			// On a letter, the cursor is centred on it; past the name, it is centred on an
			// underline.
			if (nameCursor < len) {
				cursorX = nameX + (measureText(name.substring(0, nameCursor)) + (glyphAdvance(nameChars[nameCursor]) >> 1));
			} else {
				cursorX = nameX + (nameWidth + (nameCursor - len) * (ccw + 1) + (ccw + 1 >> 1));
			}
			graphics.drawImage(cachedImages[10], cursorX, nameY - 1, 33);
			graphics.drawImage(cachedImages[12], cursorX, nameY + gameVars[4] + 1, 17);
		}
		// Blanks the areas above and below the list window so that scrolled rows do not show
		// there.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, menuY + 83);
		graphics.fillRect(0, (menuY + 83) + menuR, 240, 320);
		// The title is wrapped only when rewrapText is set, into row 0.
		if (rewrapText) {
			String title = textFor(menuDef[0]);
			if (currentScreen == 140) {
				// Screen 140 adds "n/5" and screen 76 adds "n/4" to the title, n being scrollY +
				// 1.
				title = new StringBuffer().append(title).append(" ").append(scrollY + 1).append("/").append(5).toString();
			} else if (currentScreen == 76) {
				title = new StringBuffer().append(title).append(" ").append(scrollY + 1).append("/").append(4).toString();
			}
			wrapText(title, 0, 172);
		}
		graphics.setColor(13382451);
		graphics.fillRect(15, 83, 173, rowH);
		// Title bar with the title vertically centred in it.
		drawLines(graphics, 0, 83 + (rowH - gameVars[4] >> 1), 6, 1);
		// Screen 828 and menu type 10 cover everything with the link picture, when one was loaded.
		if (currentScreen == 828 && linkImage != null) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(linkImage, 120, 160, 3);
		}
		if (menuType == 10 && linkImage != null) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(linkImage, 120, 160, 3);
		}
		// Later frames reuse the wrapped rows until a screen change or a setting change asks
		// again.
		rewrapText = false;
	}

	/**
	 * Counts the goal bits of mode 0, level index; the masks use only the low six bits. 0b101101
	 * gives 4.
	 */
	private int countBits(int index) {
		int count = 0;
		for (int i = bestScores[((index + 0) << 1) + 1]; i != 0; i >>= 1) {
			count += i & 1;
		}
		return count;
	}

	private boolean isLocked() {
		if ((unlockedMask & (1 << gameVars[11])) != 0) {
			return false;
		}
		// Level n needs n + 2 goals on level n - 1, so level 1 needs 3 goals on level 0 and level
		// 3 needs 5 on level 2. Level 0 is always open, and unlockedMask bits open levels by
		// cheat.
		if (gameVars[11] != 0 && countBits(gameVars[11] - 1) < (gameVars[11] + 2)) {
			return true;
		}
		return false;
	}

	private String textFor(int id) {
		String name = null;
		// Non-negative ids are strings from app.getString, some with %A filled in. Negative ids
		// are values computed here.
		if (id >= 0) {
			name = app.getString(id);
			int nameLength;
			switch (id) {
				case 377:
					nameLength = 0;
					while (nameLength < 12) {
						if (nameChars[nameLength] != 0) {
							nameLength++;
						} else {
							break;
						}
					}
					name = replace(name, "%A", new String(nameChars, 0, nameLength));
					break;
				case 378:
					// Fills in the name of the next level (text 345 + level + 1).
					name = replace(name, "%A", app.getString(345 + gameVars[11] + 1));
					break;
				case 423:
					// Texts 423..425 show the three score thresholds of the current level.
					name = replace(name, "%A", String.valueOf(counts[gameVars[11] * 3]));
					break;
				case 424:
					name = replace(name, "%A", String.valueOf(counts[(gameVars[11] * 3) + 1]));
					break;
				case 425:
					name = replace(name, "%A", String.valueOf(counts[(gameVars[11] * 3) + 2]));
					break;
				default:
					break;
			}
		} else if (id == -2010) {
			// Mode 1 text: the player number and the name typed so far.
			name = replace(replace(app.getString(463), "%A", String.valueOf(currentPlayer + 1)), "%B", new String(nameChars, 0, charIndex));
		} else if (id == -3000) {
			name = app.getString(390 + scrollY);
		} else if (id == -3001) {
			name = app.getString(400 + scrollY);
		} else if (id == -2001) {
			// The play time from gameVars[13], formatted as "m_ss".
			formatTime(gameVars[13]);
			name = new String(labelBuffer);
		} else if (id == -2003) {
			name = String.valueOf(bestScores[(((gameVars[12] << 2) + gameVars[11]) << 1) + 0]);
		} else if (id == -2002) {
			name = String.valueOf(coinsEarned);
		} else if (id == -2004) {
			name = String.valueOf(gameVars[14]);
		} else if (id == -5006) {
			name = app.getString(428 + gameVars[11]);
		} else if (id == -5007) {
			name = String.valueOf(difficultyTable[0]);
		} else if (id == -4000) {
			name = linkTexts[0];
		} else if (id == -4001) {
			if (gameState == 3) {
				name = app.getString(384);
			} else {
				name = linkTexts[1];
			}
		}
		return name;
	}


    private void loadWapLink() {
        try {
            System.gc();
            String link;
            if( ( link = getWapLink() ) != null){
                // The property value "NO" selects the picture with no link; any other value
                // becomes an http address.
                if (link.equals("NO")) {
                    gameState = ABOUT_SCREEN;
                    linkImage = Image.createImage("/NoWapLink1.png");
                }
                else {
                    gameState = IN_WAPLINK;
                    linkImage = Image.createImage("/WapLink1.png");
                    linkTexts[2] = null;
                    linkTexts[2] = new String("http://" + link);
                }
            } else {
                // With no link, only the address is set and linkImage keeps its current value.
                gameState = ABOUT_SCREEN;
                linkTexts[2] = new String("http://");
            }
        } catch(IOException e){
            // image could not be loaded: keep what has been set so far
        }
    }
    private void resetGame() {
        int i;
        // Called by loader stage 2 to start a run.
        GameMidlet.releaseResource();
        // Map-wide tables are read once and kept for later runs.
        if (!assetsLoaded) {
            mapData=GameMidlet.loadResourceBytes(104);
            mapMeta = GameMidlet.loadResourceBytes(105);
            mapTiles = GameMidlet.loadShortArray(103);
            layerFlags = GameMidlet.loadResourceBytes(116);
            assetsLoaded=true;
            stageBackgrounds=GameMidlet.loadResourceBytes(102);
        }

        bonusValue=0;
        bonusScore=0;
        focusCount=0;
        trackTime=0;
        menuLines[17]=null;
        menuLines[16]=null;
        gameVars[0]=120000;//gametime mseconds
        gameVars[1]=0;//score
        gameVars[15]=(0) ;
        gameVars[13]=0;
        gameVars[41]=0;

        gameVars[43]=(0) ;
        inTimingWindow=false;
        decayOffsets(0);
        GameMidlet.releaseResource();
        // Clears the per-run animation and state values 18..39, among them the bonus meter, the
        // balance meter, the score label and the item bits.
        for (i = 18; i < 40; i++) {
            gameVars[i] = (0) ;
        }
        // Multiplier and combo start at 1. lastEnemy -1 makes the first updateState step rescan
        // the trick list.
        multiplier=1;
        comboCount=1;
        lastEnemy=-1;
        for (i=0; i<71; i++)enemyUses[i]=0;
        gameVars[1] = 0;
        gameVars[26] = 0;
        gameVars[39] = 0;
        gameVars[40] = 5;
        gameVars[27] = 0;
        gameVars[24] = 0;
        gameVars[21] = 0;
        eventSlots[SLOT_ID] = 0;
        eventSlots[SLOT_UNIT + SLOT_ID] = 0;
        // Shown as the upper HUD number. Modes 0 and 2 show the stored best score of this mode and
        // level; mode 1 uses it as the target.
        gameVars[17] =bestScores[(gameVars[12] << 2) + gameVars[11] << 1];

        // Mode 0 plays stage gameVars[11]. Modes 1 and 2 play stage 4: mode 1 sets up the
        // two-player turns, and mode 2 arms free key entry.
        switch (gameVars[12]) {
            case 0:
                enterStage(gameVars[11]);
                break;
            case 1:
                enterStage(4);
                currentPlayer = 0;
                keyLabelText = replace(textFor(466), "%A", "1");
                gameVars[17] = 0;
                turnPhase=1;
                charIndex = 0;
                // length of the stored name (up to the first zero char)
                while (charIndex < 12 && nameChars[charIndex] != 0) {
                    charIndex++;
                }
                charCounts[0] = 0;
                charCounts[1] = 0;
                hints[0] = "";
                hints[1] = "";
                break;
            case 2:
                enterStage(4);
                initStartSlots();
                break;
        }
        // Room for five taken-item records per stage entry of animOffsets, created once and
        // cleared every run.
        if (dirtyFlags == null) {
            dirtyFlags = new int[animOffsets.length * 5];
        }
        for (i = 0; i < dirtyFlags.length; i++) {
            dirtyFlags[i] = 0;
        }
        eventCount = 0;
		return;
    }
    private void tickGame(long elapsed, int event) {
        int strength, time;
        int i,tempb,upper;
        switch (event) {
            default:
                break;
            // Only event code 1 (active play) advances anything.
            case 1:
                time = (int)elapsed;
                // strength is 0 at the window edge and full at 128 units inside, so the slowing
                // fades in and out.
                if (inTimingWindow) {
                    tempb = enemyStart + (elementBounds[2 + (activeEnemy << 2)] * elementScale >> 16);
                    upper = enemyStart + (elementBounds[3 + (activeEnemy << 2)] * elementScale >> 16);
                    // strength rises by 512 per unit of distance from the nearer edge, so 128 units in
                    // would reach the full 65536. For example, 64 units in gives 32768, half
                    // strength.
                    if (trackTime - tempb < 128) {
                        strength = (trackTime - tempb) << 9;
                    } else if (upper - trackTime < 128) {
                        strength = (upper - trackTime) << 9;
                    } else {
                        strength = 65536;
                    }
                    // Slows the clock near either edge of the active enemy's window:
                    // (difficultyTable[1] - 1) times three quarters of the scaled time, divided by
                    // 4. With a table value of 2, time 40 and strength 65536, time drops by (1 * 30) >>
                    // 2 = 7, to 33. A table value of 1 leaves time unchanged.
                    time -= (difficultyTable[1] - 1) * ((time * strength >> 16) * 3 >> 2) >> 2;
                }

                // The clock cannot go below 0. bgmPaused (cheat bit 4) keeps refilling it to
                // 120000.
                gameVars[0] -= time;
                if (gameVars[0] < 0) gameVars[0]=0;
                if (bgmPaused) {
                    gameVars[0] = 120000;
                }
                // The clock has already been charged above; only the track stops while cameraDriftX
                // or cameraDriftY is set.
                if (cameraDriftX != 0 || cameraDriftY != 0)
                    time = 0;
                // In mode 1 the track stays still until turnPhase reaches 2; resetGame starts it at 1.
                if (gameVars[12] != 1 || turnPhase==2) trackTime += time;
                if (trackTime > unitEnd && (gameVars[12] != 1 || turnPhase==2)) {
                    unitEnded = true;
                }
                // Countdown in ms for the pickup message box.
                if (gameVars[41] > 0) {
                    gameVars[41] -= elapsed;
                    if (gameVars[41] < 0) gameVars[41] = 0;
                }
                // Intro of the branch choice: state 1 sets a 40-unit countdown, 18 runs it down in
                // 256 ms, and 19 is the state that checkPendingAction waits for.
                switch (gameVars[24]) {
                    default:
                        break;
                    case 1:
                        gameVars[25] = 40;
                        gameVars[24] = 18;
                        break;
                    case 18:
                        gameVars[25] -= 40 * elapsed >> 8;
                        if (gameVars[25] < 0) {
                            gameVars[25] = 0;
                            gameVars[24] = 19;
                        }
                }
                // Balance meter: 65 starts, 82 grows the bar width gameVars[22] to 89 in about 256
                // ms, 51 runs the needle, and 84 shrinks the bar back to 0 and ends.
                switch (gameVars[21]) {
                    default:
                        break;
                    case 65:
                        gameVars[22] = 0;
                        gameVars[23] = 0;
                        gameVars[21] = 82;
                        break;
                    case 82:
                        gameVars[22] += 178 * elapsed >> 9;
                        if (gameVars[22] > 89) {
                            gameVars[21] = 51;
                            gameVars[22] = 89;
                            // The needle starts half way toward a random side, since ((0 or 1) <<
                            // 1) - 1 is -1 or 1 and << 15 gives ±32768.
                            gameVars[23] = (GameMidlet.nextRandom(2) << 1) - 1 << 15;
                            gameVars[36] = 0;
                            gameVars[38] = 0;
                            gameVars[37] = 0;
                            gameVars[34] = 0;
                        }
                        break;
                    case 84:
                        gameVars[22] -= 178 * elapsed >> 9;
                        if (gameVars[22] < 0) {
                            gameVars[22] = 0;
                            gameVars[21] = 0;
                        }
                        break;
                    case 51:
                        // Needle speed comes from the player's push ([36] steps in direction [35])
                        // when present, else from the random drift ([38] times [37]).
                        if (gameVars[36] != 0) {
                            gameVars[34] += gameVars[36] * gameVars[35] * elapsed;
                        } else {
                            gameVars[34] += gameVars[38] * gameVars[37] * elapsed;
                        }
                        // The speed limit drops 256 per point of the rating for these two enemies
                        // (rating 4) and for the others (rating 3).
                        if (activeEnemy == 38 || activeEnemy == 41) {
                            tempb = 3000 - (difficultyTable[4] << 8);
                        } else {
                            tempb = 3000 - (difficultyTable[3] << 8);
                        }
                        // Combo, level and balance score raise the limit. Rating 1, combo 1, level
                        // 0 and no score give 3000 - 256 + 350 = 3094.
                        tempb += (comboCount + gameVars[11]) * 350 + (bonusScore >> 2);
                        if (gameVars[34] > tempb) {
                            gameVars[34] = tempb;
                        } else if (gameVars[34] < -tempb) {
                            gameVars[34] = -tempb;
                        }
                        // The needle moves only while bounceCount is set; reaching either end
                        // (±65536) clears it, which counts as losing the balance.
                        if (bounceCount != 0) {
                            gameVars[23] += gameVars[34]
                                * elapsed >> 5;
                        }
                        if (gameVars[23] > 65536) {
                            bounceCount = (0) ;
                            gameVars[23] = 65536;
                        } else if (gameVars[23] < -65536) {
                            bounceCount = (0) ;
                            gameVars[23] = -65536;
                        }
                }
                // Advances the two key panels.
                for (i = 0; i < MAX_SLOT; i++) {
                    tempb = i << 4;//SLOT_UNIT
                    switch (eventSlots[tempb]) {
                        default:
                            break;
                        // Phase 1 waits out the delay, paused while the camera drifts.
                        case 1:
                            if (cameraDriftX != 0 || cameraDriftY != 0) {
                                break;
                            }
                            eventSlots[tempb + 9] -= elapsed;
                            if (eventSlots[tempb + 9] <= 0) {
                                // A panel that opens during the balance meter ends the meter. If
                                // the balance was lost, the panel is dropped instead of shown.
                                if (gameVars[21] == 51) {
                                    gameVars[21] = 84;
                                    if (bounceCount == 0) {
                                        eventSlots[tempb] = 0;
                                        break;
                                    }
                                }
                                // Starts sliding in from x 240 with the timer at 0 and the key
                                // index, hits and flags cleared.
                                eventSlots[tempb + 2] = 240;
                                eventSlots[tempb] = 18;
                                eventSlots[tempb + 1] = 0;
                                if (gameVars[12] == 1) {
                                    // In mode 1 the timer starts ahead by (multiplier - 1) * 50 <<
                                    // 10, at most 786432 (three quarters), so later combos leave
                                    // less time. Multiplier 3 starts at 102400.
                                    eventSlots[tempb + 1] += (multiplier - 1) * 50 << 10;
                                    if (eventSlots[tempb + 1] > 786432) {
                                        eventSlots[tempb + 1] = 786432;
                                    }
                                }
                                eventSlots[tempb + 5] = 0;
                                eventSlots[tempb + 4] = 0;
                                eventSlots[tempb + 11] = 0;
                                eventSlots[tempb + 10] = 0;
                            }
                            break;
                        case 18:
                            // Slides 240 px in about 256 ms, then starts scrolling the keys in.
                            eventSlots[tempb + 2] -= 240 * elapsed >> 8;
                            if (eventSlots[tempb + 2] < 0) {
                                eventSlots[tempb + 2] = 0;
                                eventSlots[tempb + 3] = 127;
                                eventSlots[tempb] = 51;
                            }
                            break;
                        // Scrolls the key strip 127 px in about 256 ms, then opens input.
                        case 51:
                            eventSlots[tempb + 3] -= 127 * elapsed >> 8;
                            if (eventSlots[tempb + 3] < 0) {
                                eventSlots[tempb + 3] = 0;
                                eventSlots[tempb] = 52;
                            }
                            break;
                        case 52:
                            // The timer fills at the rate set by updateSlots and reaches 1 << 20
                            // when the duration has passed, which closes the panel.
                            eventSlots[tempb + 1] += elapsed * eventSlots[tempb + 8];
                            if (eventSlots[tempb + 1] >= 1048576) {
                                eventSlots[tempb] = 53;
                            }
                            if (eventSlots[tempb + 4] > 0) {
                                // The icon bump from a key press decays by 34 px per 128 ms.
                                eventSlots[tempb + 4] -= 34 * elapsed >> 7;
                                if (eventSlots[tempb + 4] < 0) {
                                    eventSlots[tempb + 4] = 0;
                                }
                            }
                            break;
                        case 53:
                            // Slides out to the left and goes idle at -240.
                            eventSlots[tempb + 2] -= 240 * elapsed >> 8;
                            if (eventSlots[tempb + 2] < -240) {
                                eventSlots[tempb] = 0;
                            }
                            break;
                    }
                }

                // score tally animation
                switch (gameVars[27]) {
                    default:
                        break;
                    // Phase 17 shows the label. Phase 18 counts down gameVars[28]: for the first
                    // 250 ms the label moves, and in the last 500 ms the award in gameVars[31]
                    // pours into the score.
                    case 18:
                        gameVars[28] -= elapsed;
                        if (gameVars[28] <= 500) {
                            if (gameVars[28] <= 0) {
                                gameVars[27] = 0;
                                tempb = gameVars[31];
                            } else {
                                // Each step moves the share of the remainder that matches the
                                // elapsed part of the time left, so the award ends on time. 300
                                // left with 250 ms left and a 50 ms step moves 50.
                                tempb = (int)(gameVars[31] * elapsed / (gameVars[28] + elapsed));
                            }
                            gameVars[1] += tempb;
                            gameVars[31] -= tempb;
                            gameVars[29] = 240 - gameVars[32];
                            gameVars[30] = -40;
                            break;
                        }
                        // From 750 to 500 ms left the label slides from the centre (x 0, y 123)
                        // toward the top-left corner. With nothing to add it falls off the bottom
                        // instead.
                        if (gameVars[28] <= 750) {
                            if (gameVars[31] > 0) {
                                gameVars[29] = (240 - gameVars[32]) * (750 - gameVars[28]) / 250;
                                gameVars[30] = 123 * (gameVars[28] - 500) / 250;
                            } else {
                                gameVars[30] += 320 * elapsed / 250;
                            }
                        }
                }

                // The camera catches up with the figure.
                decayOffsets(elapsed);
        }
		return;
    }
    private void scrollText(long held, long pressed, int id, String text) {
        // gameVars[7] holds the id of the text shown, so a new id (or -1 after clearText) reloads
        // it. Id -2 uses the text passed in.
        if ( id != gameVars[7]) {
            if (text == null) text = textFor(id);
            gameVars[7] = id;
            String shown = text;
            // repeat until replace hands back the same instance
            while (shown != (shown = replace(shown, "~", " "))) {}
            currentText = shown;
            gameVars[8] = measureText(currentText);
            // -840 starts the text 3 px beyond the right edge, since drawScene draws it at 248 -
            // (gameVars[2] >> 8).
            gameVars[2] = -840;
            gameVars[6] = 0;
            actionPressed = false;
        }
        // actionPressed lets the callers continue once fire has been pressed while the text shows.
        if ((pressed & 0x100020L) != 0L) actionPressed = true;
        // Left and right nudge the text 3.75 px per step and hold auto-scroll for 40 steps.
        if ((held & 0x10010L) != 0L) {
            gameVars[2] = gameVars[2] + 960;
            gameVars[6] = 40;
        } else if ((held & 0x20040L) != 0L) {
            gameVars[2] = gameVars[2] - 960;
            gameVars[6] = 40;
        } else if (gameVars[6] == 0) {
            // The text moves in fast (11.25 px per step) until it has travelled 180 px, then slows
            // to about 1.4 px.
            if (gameVars[2] < (180 << 8)) {
                gameVars[2] += 2880;
            } else {
                gameVars[2] += 360;
            }
        } else {
            --gameVars[6];
        }
        // This parses as (272 + width) << 8. Adding wrap before % keeps the position non-negative
        // for any value above -wrap, since Java's % keeps the sign of the left side. A width of 100
        // gives wrap = 95232.
        int wrap = 272 + gameVars[8] << 8;
        gameVars[2] = (gameVars[2] + wrap) % wrap;
    }
    /**
     * A gameVars[7] of -1 makes the next scrollText load its text again.
     */
    private void clearText() {
        gameVars[7] = -1;
        actionPressed = false;
        currentText = null;
    }
    /**
     * -1 stops the music. The same id is ignored, and a new id stops the old sounds before
     * starting.
     */
    private void playTrack(int trackId, boolean repeat) {
        if (trackId == -1) {
            if (activeTrackId != -1) {
                stopAllSounds();
                activeTrackId = -1;
            }
        } else if (trackId != activeTrackId) {
            if (activeTrackId != -1) {
                stopAllSounds();
            }
            activeTrackId = trackId;
            // Music uses slot 0; repeat plays forever, else once.
            playSound(0, activeTrackId, repeat ? -1 : 1, false, gameSpeed);
        }
    }
    /**
     * Mode 2 scoring: finds a branch of the active element whose key sequence equals the keys
     * entered.
     */
    private void computeScore() {
        int i, j, idx;
        int v[] = {0, 0};
        int n = 0;
        comboIndex = 0;
        // Packs buttonCodes 0..3 into v[0] and 4..7 into v[1] as char bytes, the same layout that
        // elementBounds words 1 and 0 use.
        for (int side = 0; side < 2; side++) {
            for (i = 0; i < 4; i++) {
                switch (buttonCodes[(side << 2 | i)]) {
                    default:
                        break;
                    case 26://U
                        v[side] |= 85 << (i << 3);
                        break;
                    case 27://D
                        v[side] |= 68 << (i << 3);
                        break;
                    case 28://L
                        v[side] |= 76 << (i << 3);
                        break;
                case 29://R
                        v[side] |= 82 << (i << 3);
                        break;
                }
            }
        }
        // Each branch of the active element is a candidate target.
        for (j = 0; j < actorData[1 + (activeElement << 3)]; j++) {
            n = rowOffsets[0 + (currentRow << 2)];
            if (actorData[1 + (activeElement << 3)] == 1)
                idx = n + actorData[0 + (activeElement << 3)];
            else
                idx = n + levelStarts[actorData[0 + (activeElement << 3)] + j];
            n = actorData[2 + (idx << 3)];
            // Only a key-sequence entity whose both words match exactly, and which is not locked
            // behind an unbought price, scores.
            if (itemTypes[(n << 3) + 0] == 4
                && elementBounds[1 + (n << 2)] == v[0] && elementBounds[0 + (n << 2)] == v[1]) {
                int free = 1;
                for (i = 1; i < activeFlags.length; i++) {
                    if (activeIds[i] == n && activeFlags[i] > 0)
                        free = 0;
                }
                if (free != 0) {
                    bonusValue = elementWeights[1 + (n << 1)];
                    // Each earlier use recorded in enemyUses takes off 5%, down to a floor of 50%.
                    // Three uses and a base of 200 give 170. A later j that matches overwrites an
                    // earlier one.
                    i = 100 - (enemyUses[n] * 5);
                    if ( i < 50)    i = 50;
                    bonusValue = bonusValue * i / 100;
                    comboIndex = j;
                }
            }
        }
    }
    private void showScoreText() {
        // The label shows the pending award, times the multiplier, and "+ 1000" once the bonus
        // meter is full; it ends up as "300 x 2 + 1000".
        pendingLabel = String.valueOf(bonusValue + bonusScore);
        if (multiplier > 1) {
            pendingLabel = pendingLabel
                + " x " + multiplier;
        }
        if (gameVars[18] == 256) {
            pendingLabel = pendingLabel + " + 1000";
        }
        // The label width centres the box, and state 17 shows it in drawScene.
        gameVars[32] = measureText(pendingLabel);
        gameVars[27] = 17;
        gameVars[29] = 0;   // score X start
        gameVars[30] = 123;  // score Y start
    }
    private void finishRound() {
        // At time-out with the tally still running, the end of an element of type 5 waits for a
        // later call.
        if (elementType == 5 && gameVars[0] == 0 && gameVars[27] != 0) {
            return;
        }
        // State 5 of the balance meter marks a jump to a bonus element; that transition skips
        // scoring once and clears the mark.
        if (gameVars[21] == 5) {
            gameVars[21] = 0;
            return;
        }
        // Type 1 drops any panel still waiting to open.
        if (elementType == 1) {
            int i;
            comboIndex = 0;
            for (i = 0; i < MAX_SLOT; i++) {
                if (eventSlots[i << 4] == 1) {
                    eventSlots[i << 4] = 0;
                }
            }
        }
        // Only type 1 elements and ends of actions of type 4, or of type 5 leaving a non-type-5
        // element, are scored.
        if (!((elementType == 1) || (actionType == 4) || ((actionType == 5) && (elementType != 5)))) {
            return;
        }
        // Entity 16 scores without showing the label.
        if (lastEnemy != 16) {
            showScoreText();
            gameVars[27] = 18;
            gameVars[28] = 750
                + ((elementType == 1) ? 1000 : 0);
        }
        // Type 1 ends the combo: no award, multiplier and combo back to 1, meter empty, a
        // vibration, and 30 steps of screen shake.
        if (elementType == 1) {
            gameVars[31] = 0;
            multiplier = 1;
            comboCount=1;
            gameVars[18] = 0;
            if(!inLoading) vibrate(800);
            gameVars[43] = 30;
        } else {
            // add score
            gameVars[31] = (bonusValue + bonusScore)
                * multiplier;
            // A full bonus meter adds 1000 to the award.
            if (gameVars[18] == 256) {
                gameVars[31] += 1000;
            }
            // Each 25 points fill one step of the meter up to 256; an award of 500 adds 20.
            gameVars[18] += gameVars[31] / 25;
            if (gameVars[18] > 256)//max
             {
                gameVars[18] = 256;
            }
            // Key sequence actions (type 4) keep the combo at 1. After entity 16 the multiplier is
            // not raised.
            multiplier++;
            if (actionType == 4) {
                if (lastEnemy != 16)
                    comboCount=1;
                else multiplier--;
            }
            else comboCount++;
            // Counted for the 5% repeat cut in computeScore.
            enemyUses[listedEnemy]++;
        }
        bonusValue = 0;
        bonusScore = 0;
	}
    /**
     * Maps a key char to its icon index 26..29 (up, down, left, right), which is also the code
     * stored in buttonCodes; anything else, including a zero byte, gives 0.
     */
    private static int mapKeyToCode(int keyChar) {
        if (keyChar == 'U') {
            return 26;
        } else if (keyChar == 'D') {
            return 27;
        } else if (keyChar == 'L') {
            return 28;
        } else {
            if (keyChar == 'R') {
                return 29;
            }
        }
        return 0;
    }
    private void updateSlots(int time) {
        int slotCount;
        int i;
        int side;
        int key;
        int combo;
        int base;
        int slot;
        int comboValue;

        // Type 4 elements do not open key panels.
        if (elementType == 4) {
            return;
        }
        slotCount = 0;

        side = 0;
        while (side < MAX_SLOT) {
            base = side << 4;
            // A slot without a target (-1) goes idle.
            if (eventSlots[base + 6] == -1) {
                eventSlots[base] = 0;
            } else {
                slotCount++;
                // The target's low 16 bits are the entity whose key chars are read.
                slot = eventSlots[base + 6] & 0xffff;
                comboValue = 0;
                i = 0;
                while (i < 8) {
                    // Fills the slot's 8 buttonCodes; comboValue ends as the position of the last
                    // key, so 3 keys give 2.
                    key = elementBounds[((i & 4) == 0 ? 1 : 0) + (slot << 2)] >> ((i & 3) << 3) & 0xff;
                    if (key != 0 && i > comboValue) {
                        comboValue = i;
                    }
                    buttonCodes[i + (side << 3)] = mapKeyToCode(key);
                    i++;
                }
                eventSlots[base] = 1;
                combo = comboValue + 1;
                // One key gets 600 ms, n keys get 400 * (n + 1): 3 keys get 1600 ms.
                if (combo == 1) {
                    eventSlots[base + 7] = 600;
                } else {
                    eventSlots[base + 7] = 400 * (combo + 1);
                }
                // The panel should close 1000 ms before the time budget ends, so the delay is the
                // budget minus the duration minus 1000.
                eventSlots[base + 9] = time
                    - eventSlots[base + 7]
                    - 1000;
                // When there isn't enough time before the target, the shortfall comes off the
                // duration so the slot starts now. Time 2000 with duration 1600 gives a delay of
                // -600, so the duration becomes 1000 and the delay 0. It is never less than 1 ms.
                if (eventSlots[base + 9] < 0) {
                    eventSlots[base + 7] = Math.max(1, eventSlots[base + 7] + eventSlots[base + 9]);
                    eventSlots[base + 9] = 0;
                }
                // The timer rate makes eventSlots[+1] reach 1 << 20 after the duration: 1600 ms
                // gives 655 per ms.
                eventSlots[base + 8] = 1048576 / eventSlots[base + 7];
            }
            side++;
        }
        // With two panels, both use the earlier delay so that they open together.
        if (slotCount > 1) {
            if (eventSlots[9] < eventSlots[25]) {
                eventSlots[25] = eventSlots[9];
                return;
            }
            eventSlots[9] = eventSlots[25];
        }
    }

    private int countMatches(int key) {
        int count;
        int slot;
        int found;
        count = 0;
        slot = -1;
        eventSlots[6] = -1;     // first slot's target
        eventSlots[SLOT_UNIT + 6] = -1; // second slot's target
        // findSpecialTarget returns branch << 16 | entity. The next search starts one branch
        // later, so each free target is counted once and the first two are kept.
        while ((found = findSpecialTarget(key, slot + 1)) != -1) {
            if (count < 2) {
                eventSlots[6 + (count << 4)] = found;
            }
            // continue searching after the index kept in the high half
            slot = found >> 16;
            count++;
        }
        return count;
    }

    private int findNextTarget() {
        int elemIndex;
        int result;
        int i;
        int count;

        count = 0;
        // No new panel while the branch choice runs, except during the balance meter.
        if (gameVars[24] == 21 && gameVars[21] != 51) {
            return -1;
        }
        // The budget starts with the remaining enemy's duration.
        nextAction = elementScale;
        elemIndex = activeElement;
        if ((count = countMatches(elemIndex)) == 0) {
            // With no target on the active node, each branch node is tried in turn. The first one
            // with targets wins, and its element's duration is added to the budget.
            for (i = 0; i < actorData[1 + (activeElement << 3)]; i++) {
                result = rowOffsets[0 + (currentRow << 2)];
                if (actorData[1 + (activeElement << 3)] == 1) {
                    elemIndex = result + actorData[0 + (activeElement << 3)];
                } else {
                    elemIndex = result + levelStarts[actorData[0 + (activeElement << 3)] + i];
                }
                if ((count = countMatches(elemIndex)) > 0) {
                    nextAction +=
                        computeUnitPower(actorData[2 + (elemIndex << 3)]);
                    break;
                }
            }
        }
        if (count > 0) {
            return elemIndex;
        }
        return -1;
    }


    /**
     * Mode 2 arms slot 0 for free entry: 2000 ms long, closing 1000 ms before the budget ends,
     * with all 16 key codes cleared.
     */
    private void initStartSlots() {
        if (findNextTarget() != -1) {
            eventSlots[0] = 1;
            eventSlots[7] = 2000;
            eventSlots[9] = nextAction - eventSlots[7] - 1000;
            eventSlots[8] = 1048576 / eventSlots[7];
            for (int i = 0; i < 16; i++) {
                buttonCodes[i] = 0;
            }
        }
    }
    /**
     * The run is over only when time is out, the tally is done, nothing is pending, both panels
     * are idle, the meter is off and the element is of type 5, 0 or 6.
     */
    private boolean isIdle() {
        if (gameVars[0] == 0
            && gameVars[27] == 0
            && bonusScore == 0
            && bonusValue == 0
            && eventSlots[0] == 0
            && eventSlots[SLOT_UNIT + SLOT_ID] == 0
            && gameVars[21] == 0 && (elementType == 5 || elementType == 0 || elementType == 6)) {
            return true;
        }
        return false;
    }


   private void updateState(int state, long keys, long keysPressed) {
      switch(state) {
      // Intro text; fire starts play (sub-state 1).
      case 0:
         this.scrollText(keys, keysPressed, 395, (String)null);
         this.updateActors();
         this.checkPendingAction();
         if (this.actionPressed) {
            this.clearText();
            this.setLowState(1);
            this.startGame();
         }
         break;
      // Active play.
      case 1:
         if (!this.inLoading) {
            this.playTrack(63, true);
         }

         // Entity flag 16 marks a timing window between bounds 2 and 3, scaled by elementScale >>
         // 16 from enemyStart. Inside it the clock slows and bonusScore grows.
         if ((this.itemTypes[1 + (this.activeEnemy << 3)] & 16) != 0) {
            int lower = this.enemyStart + (this.elementBounds[2 + (this.activeEnemy << 2)] * this.elementScale >> 16);
            int upper = this.enemyStart + (this.elementBounds[3 + (this.activeEnemy << 2)] * this.elementScale >> 16);
            if (this.trackTime > lower && this.trackTime < upper) {
               this.inTimingWindow = true;
            } else {
               this.inTimingWindow = false;
            }
         }

         modeSwitch:
         switch(gameVars[12]) {
         case 0:
            // Time out with everything settled moves to the results (sub-state 5) and restarts the
            // dispatch count.
            if (this.isIdle()) {
               this.setLowState(5);
               this.clearText();
               gameVars[10] = 0;
               break;
            }

            // updateActors returns true when the run moved to a new element.
            if (this.updateActors()) {
               this.finishRound();
               // Actions of type 4 or 1 end both panels.
               if (this.actionType == 4 || this.actionType == 1) {
                  this.comboIndex = 0;
                  int num = 0;

                  while (true) {
                     if (num >= MAX_SLOT) {
                        break;
                     }

                     this.eventSlots[num << 4] = 0;
                     ++num;
                  }
               }

               if (this.elementType == 1) {
                  this.comboIndex = 0;
                  int slot = 0;

                  while (true) {
                     if (slot >= MAX_SLOT) {
                        break;
                     }

                     if (this.eventSlots[slot << 4] == 1) {
                        this.eventSlots[slot << 4] = 0;
                     }

                     ++slot;
                  }
               }

               // Leaving a balance element with the meter still running shrinks it away.
               if (this.actionType == 5 && this.elementType != 5 && gameVars[21] == 51) {
                  gameVars[21] = 84;
               }

               // With time or bonus left, both panels idle and not on a type 1 element, the next
               // key panel is planned.
               if ((gameVars[0] != 0 || this.bonusScore != 0) && this.eventSlots[0] == 0 && this.eventSlots[16] == 0 && this.elementType != 1) {
                  this.comboIndex = 0;
                  if (this.findNextTarget() != -1) {
                     this.updateSlots(this.nextAction);
                  }
               }

               if (this.elementType == 5 && (gameVars[0] != 0 || this.bonusScore != 0)) {
                  // A type 5 element with more than one branch starts the balance meter: 65 opens
                  // it, and state 5 instead marks a chosen bonus branch of a type 4 action. The
                  // meter is not opened while panel 0 is on screen.
                  if (this.actorData[1 + (this.activeElement << 3)] > 1) {
                     this.bounceCount = 1;
                     if (gameVars[21] != 51) {
                        if (this.bonusElement != 0 && this.actionType == 4) {
                           gameVars[21] = 5;
                        } else if ((this.eventSlots[0] & 16) == 0) {
                           gameVars[21] = 65;
                        }
                     }
                  } else {
                     (new StringBuffer()).append("Grind has only one choice (Bail missing? check element ").append(this.activeElement).append(")").toString();
                  }
               }
            }

            if (this.elementType != 1) {
               // Find the first untouched, collectable map item that overlaps the hit box
               int found;
               findHit: {
                  // Layer 3 holds the items; its entity table starts at mapMeta bytes 6..7.
                  if (this.frameData[3] != null) {
                     int table = ((this.mapMeta[6] & 255) << 8 | this.mapMeta[7] & 255) + 1;
                     int length = this.frameData[3].length;
                     byte flags;
                     for (int pos = 0; pos < length; pos += 7 + (flags & 1) * (2 + ((this.frameData[3][pos] & 128) >> 5))) {
                        int type = this.frameData[3][pos] & 63;
                        int entry = (this.mapMeta[table + (type << 1)] & 255) << 8 | this.mapMeta[table + (type << 1) + 1] & 255;
                        flags = this.mapMeta[entry];
                        if ((this.frameData[3][pos] & 64) == 0 && (flags & 16) != 0) {
                           // Positions are stored in tenths of world units as 24-bit values; bit
                           // 23 of the scaled value is treated as the sign and extended to all
                           // high bits.
                           int posX = ((this.frameData[3][pos + 1] & 255) << 16 | (this.frameData[3][pos + 2] & 255) << 8 | this.frameData[3][pos + 3] & 255) * 10;
                           if ((posX & 8388608) != 0) {
                              posX |= -16777216;
                           }

                           int posY = ((this.frameData[3][pos + 4] & 255) << 16 | (this.frameData[3][pos + 5] & 255) << 8 | this.frameData[3][pos + 6] & 255) * 10;
                           if ((posY & 8388608) != 0) {
                              posY |= -16777216;
                           }

                           // Image sizes become world units at 25 per pixel (6400 >> 8).
                           int width = this.getImageDimension(5, type, 0) * 6400 >> 8;
                           int height = this.getImageDimension(5, type, 1) * 6400 >> 8;
                           int left = posX - (width >> 1);
                           int top = -posY;
                           // The record at ignoredItem is never reported. Collecting an item
                           // resets ignoredItem to -1.
                           if (left <= this.figureMaxX && left + width >= this.figureMinX && top <= this.figureMaxY && top + height >= this.figureMinY && this.ignoredItem != pos) {
                              found = pos;
                              break findHit;
                           }
                        }
                     }
                  }

                  found = -1;
               }

               int hit = found;
               // Item types: 0..4 are the five collectables, 5..7 show messages, 8 is a special
               // item, and 9..18 come in pairs that also mark their partner.
               if (found != -1) {
                  int type = this.frameData[3][hit] & 63;
                  int entity = -1;
                  String message = null;
                  switch(type) {
                  case 5:
                     message = this.textFor(398);
                     break;
                  case 6:
                     message = this.textFor(397);
                     break;
                  case 7:
                     message = this.textFor(399);
                     break;
                  case 8:
                     gameVars[39] = 1;
                     break;
                  default:
                     // The five collectables set bits 0..4 of gameVars[26]; all five (31) earn a
                     // goal on the results step.
                     if (type >= 0 && type <= 4) {
                        gameVars[26] |= 1 << type;
                        break;
                     }

                     if (type >= 9 && type <= 18) {
                        // An even type is collected only while the figure is mirrored and an odd
                        // type only while it is not. Otherwise the step ends without taking the
                        // item.
                        if ((type & 1) == 0) {
                           if (this.actorData[5 + (this.activeElement << 3)] == 0) {
                              break modeSwitch;
                           }

                           entity = type - 1;
                        } else {
                           if (this.actorData[5 + (this.activeElement << 3)] != 0) {
                              break modeSwitch;
                           }

                           entity = type + 1;
                        }

                        message = this.textFor(396);
                     }
                     break;
                  }

                  if (entity != -1) {
                     // The partner is recorded with bit 30 and marked now, so it stays hidden on
                     // this and later loads of the stage.
                     this.dirtyFlags[this.eventCount++] = 1073741824 | this.currentMode << 16 | entity;
                     this.flagEntity(entity);
                  }

                  // Each message lowers the count of five and shows "%A" as how many were found,
                  // for 1000 ms.
                  if (message != null) {
                     gameVars[40]--;
                     gameVars[41] = 1000;
                     this.wrapText(replace(message, "%A", String.valueOf(5 - gameVars[40])), 16, 180);
                  }

                  // The record offset is kept with the mode in bits 16..23, so loadStage can hide
                  // it again.
                  this.dirtyFlags[this.eventCount++] = this.currentMode << 16 | hit;
                  if (this.frameData[3] != null) {
                     this.frameData[3][hit] |= 64;
                     this.ignoredItem = -1;
                  }
               }
            }
            break;
         case 1:
            String prompt = null;
            // Two-player mode: each turn tries to match or beat the other's score; losing a turn
            // earns one letter of the name.
            switch(this.turnPhase) {
            case 1:
               if (this.currentText == null) {
                  prompt = (new StringBuffer()).append(replace(this.textFor(460), "%A", String.valueOf(this.currentPlayer + 1))).append(" ").append(this.textFor(462)).append(" ").append(this.textFor(395)).toString();
               }

               // The prompt is built once; id -2 keeps it while it scrolls.
               this.scrollText(keys, keysPressed, -2, prompt);
               if (this.actionPressed) {
                  this.clearText();
                  // Starting the turn clears the target and score and fixes the random seed for
                  // the turn.
                  this.turnPhase = 2;
                  gameVars[17] = 0;
                  gameVars[1] = 0;
                  this.keyTimestamp = System.currentTimeMillis();
                  GameMidlet.setRandomSeed(this.keyTimestamp);
               }
               break;
            case 2:
               // A type 1 element ending the run ends the turn.
               if (this.elementType == 1 && this.trackTime > this.unitEnd) {
                  if (gameVars[1] < gameVars[17]) {
                     // The hint is the first charCounts[currentPlayer] characters of nameChars, padded with
                     // '-' to charIndex. With charIndex 5 and a count of 2 it is two characters
                     // plus "---".
                     this.hints[this.currentPlayer] = new String(nameChars, 0, ++this.charCounts[this.currentPlayer]);

                     for(int pad = 0; pad < this.charIndex - this.charCounts[this.currentPlayer]; ++pad) {
                        StringBuffer buffer = new StringBuffer();
                        String[] names = this.hints;
                        int player = this.currentPlayer;
                        names[player] = buffer.append(names[player]).append('-').toString();
                     }

                     this.keyTimestamp = System.currentTimeMillis();
                  }

                  this.turnPhase = 3;
                  // Matching the target skips the result text by feeding a fire press straight
                  // into phase 3.
                  if (gameVars[1] >= gameVars[17]) {
                     this.updateState(state, 1048608L, 1048608L);
                  }
               } else if (this.updateActors()) {
                  // Normal play as in mode 0, with one panel.
                  this.finishRound();
                  if (this.actionType == 4 || this.actionType == 1) {
                     this.comboIndex = 0;
                     this.eventSlots[0] = 0;
                  }

                  int target;
                  if (this.eventSlots[0] == 0 && (target = this.findNextTarget()) != -1) {
                     int from = -1;
                     int candidates = 0;
                     this.eventSlots[6] = -1;
                     this.eventSlots[22] = -1;

                     // Pick one of the special targets at random, each with equal chance
                     int special;
                     // Each new candidate replaces the kept one with chance 1 / count, so every
                     // free target ends up chosen with the same chance.
                     for (; (special = this.findSpecialTarget(target, from + 1)) != -1; from = special >> 16) {
                        ++candidates;
                        if (this.eventSlots[6] == -1) {
                           this.eventSlots[6] = special;
                        } else if (GameMidlet.nextRandom(candidates) == 0) {
                           this.eventSlots[6] = special;
                        }
                     }

                     this.updateSlots(this.nextAction);
                  }
               }
               break;
            case 3:
               this.scrollText(keys, keysPressed, 395, (String)null);
               if (this.actionPressed) {
                  this.clearText();
                  // A player whose hint is full ends the game. Otherwise the turn passes,
                  // replaying the same seed.
                  if (this.charCounts[this.currentPlayer] >= this.charIndex) {
                     this.setLowState(5);
                     this.clearText();
                     gameVars[10] = 0;
                  } else {
                     this.updateActors();
                     this.currentPlayer = 1 - this.currentPlayer;
                     this.keyLabelText = replace(this.textFor(466), "%A", String.valueOf(this.currentPlayer + 1));
                     GameMidlet.setRandomSeed(this.keyTimestamp);
                     // A reached target becomes the new target (turnPhase = 4). Otherwise the target is
                     // cleared and the turn restarts at turnPhase = 1.
                     if (gameVars[1] >= gameVars[17]) {
                        gameVars[17] = gameVars[1];
                        this.turnPhase = 4;
                     } else {
                        gameVars[17] = 0;
                        this.turnPhase = 1;
                     }

                     gameVars[1] = 0;
                  }
               }
               break;
            case 4:
               if (this.currentText == null) {
                  prompt = (new StringBuffer()).append(replace(replace(this.textFor(461), "%A", String.valueOf(this.currentPlayer + 1)), "%B", String.valueOf(gameVars[17]))).append(" ").append(this.textFor(462)).append(" ").append(this.textFor(395)).toString();
               }

               this.scrollText(keys, keysPressed, -2, prompt);
               if (this.actionPressed) {
                  // Fire starts the challenge turn with the panel cleared.
                  this.eventSlots[0] = 0;
                  this.clearText();
                  this.turnPhase = 2;
               }
            }
            break;
         // Free mode: scoring comes from computeScore on the entered keys.
         case 2:
            if (this.isIdle()) {
               this.setLowState(5);
               this.clearText();
               gameVars[10] = 0;
               break;
            }

            if (this.updateActors()) {
               this.finishRound();
               // After a type 1 element, or on a type 4 element, an open input panel is closed.
               if (this.elementType == 1 && this.eventSlots[0] == 52) {
                  this.eventSlots[0] = 53;
               }

               // Types 0 and 6 either arm a new free entry or score the keys entered so far.
               if (this.elementType == 0 || this.elementType == 6) {
                  if (this.eventSlots[0] == 0) {
                     this.initStartSlots();
                  } else {
                     this.computeScore();
                  }
               }

               if (this.elementType == 4 && this.eventSlots[0] == 52) {
                  this.eventSlots[0] = 53;
               }
            }
         }

         // Judging of key panels in modes 0 and 1. Any direction press on a panel in input phase
         // counts as the next key.
         if (gameVars[12] != 2) {
            if ((keysPressed & 983380L) != 0L) {
               for(int player = 0; player < MAX_SLOT; ++player) {
                  int base = player << 4;
                  if (this.eventSlots[base] == 52) {
                     int mask = 0;
                     // Converts the expected key into its pair of key bits: up, down, left, right.
                     switch(this.buttonCodes[(player << 3) + this.eventSlots[base + 5]]) {
                     case 26:
                        mask = 262148;
                        break;
                     case 27:
                        mask = 524544;
                        break;
                     case 28:
                        mask = 65552;
                        break;
                     case 29:
                        mask = 131136;
                        break;
                     default:
                        mask = 0;
                     }

                     // Every press moves on, bumps the icons 34 px and flashes the panel for 6
                     // steps, green for correct and red for wrong.
                     this.eventSlots[base + 5] += 1;
                     this.eventSlots[base + 4] = 34;
                     this.panelFlashTimer = 6;
                     if ((keysPressed & mask) != 0L) {
                        this.eventSlots[base + 11] = 1;
                        this.eventSlots[base + 10] += 1;
                        // A correct key on one panel closes the other, so the player follows only
                        // one sequence.
                        int other = 1 - player << 4;
                        if (this.eventSlots[other] == 52) {
                           this.eventSlots[other] = 53;
                        }
                     } else {
                        this.eventSlots[base + 11] = 0;
                     }

                     // The award is the target entity's weight.
                     this.bonusValue = this.elementWeights[1 + ((this.eventSlots[base + 6] & 0xffff) << 1)];

                     int length;
                     for(length = 0; length < 8 && this.buttonCodes[(player << 3) + length] != 0; ++length) {
                        ;
                     }

                     // More than 60% correct keeps the branch and scales the award by hits /
                     // length: 4 of 5 gives weight * 4 / 5. 3 of 5 (300 vs 300) is not enough and
                     // clears the choice.
                     if (this.eventSlots[base + 10] * 100 > length * 60) {
                        this.comboIndex = this.eventSlots[base + 6] >> 16;
                        this.bonusValue = this.bonusValue * this.eventSlots[base + 10] / length;
                     } else {
                        this.comboIndex = 0;
                     }

                     // The panel closes after as many presses as it has keys, right or wrong.
                     if (this.eventSlots[base + 5] >= length) {
                        this.eventSlots[base] = 53;
                     }
                  }
               }

               // If both panels are still in input, the second is closed.
               if (this.eventSlots[0] == 52 && this.eventSlots[16] == 52) {
                  this.eventSlots[16] = 53;
               }
            }

            if (this.panelFlashTimer > 0) {
               --this.panelFlashTimer;
            }
         } else if (this.eventSlots[0] == 52 && (keysPressed & 983380L) != 0L) {
            // Free mode records up to eight direction presses into buttonCodes.
            int code;
            if ((keysPressed & 262148L) != 0L) {
               code = 26;
            } else if ((keysPressed & 524544L) != 0L) {
               code = 27;
            } else if ((keysPressed & 65552L) != 0L) {
               code = 28;
            } else {
               code = 29;
            }

            if (this.eventSlots[5] < 8) {
               this.buttonCodes[this.eventSlots[5]++] = code;
            }

            if (this.eventSlots[5] >= 8) {
               this.eventSlots[0] = 53;
            }

            this.computeScore();
         }

         this.checkPendingAction();
         // +5 per step inside the timing window, with the label refreshed.
         if (this.inTimingWindow) {
            this.bonusScore += 5;
            this.showScoreText();
         }

         if (gameVars[21] == 51) {
            // The balance meter adds the enemy's weight scaled by (1024 + (rating - 1) * 64) /
            // 1024 each step: weight 40 with rating 3 gives 45.
            this.bonusScore += this.elementWeights[1 + (this.activeEnemy << 1)] * (1024 + (difficultyTable[2] - 1 << 6)) >> 10;
            this.showScoreText();
            byte extraDelay;
            // Left or right push the needle: a new direction starts at 3, and each further step in
            // the same direction adds one. Setting [38] to 100 marks fresh input.
            if ((keys & 196688L) != 0L) {
               if ((keys & 131136L) != 0L) {
                  if (gameVars[35] != 1) {
                     gameVars[35] = 1;
                     gameVars[36] = 3;
                  } else {
                     gameVars[36]++;
                  }
               } else if (gameVars[35] != -1) {
                  gameVars[35] = -1;
                  gameVars[36] = 3;
               } else {
                  gameVars[36]++;
               }

               gameVars[38] = 100;
            } else {
               if (this.activeEnemy == 38 || this.activeEnemy == 41) {
                  extraDelay = difficultyTable[4];
               } else {
                  extraDelay = difficultyTable[3];
               }

               // Without input, after 4..9 steps plus the rating, a new random drift is chosen.
               // Fresh input (100) makes the first idle step choose at once.
               if (gameVars[38] > GameMidlet.nextRandom(6) + 4 + extraDelay) {
                  gameVars[38] = 0;
                  // The bound shrinks with combo and score, down to 1. comboCount 2 and bonusScore
                  // 300 give a 1 in 5 chance to follow the sign of gameVars[23].
                  if (GameMidlet.nextRandom(Math.max(1, 10 - this.comboCount - this.bonusScore / 100)) == 0) {
                     gameVars[37] = gameVars[23] > 0 ? 1 : -1;
                  } else {
                     gameVars[37] = GameMidlet.nextRandom(3) - 1;
                  }
               } else {
                  gameVars[38]++;
               }
            }
         }
         break;
      // Resume prompt: fire returns to the saved play sub-state.
      case 4:
         this.scrollText(keys, keysPressed, 395, (String)null);
         this.checkPendingAction();
         if (this.actionPressed) {
            this.clearText();
            this.setLowState(gameVars[9]);
            this.startGame();
         }
         break;
      case 5:
         // Modes 0 and 2 show a summary; fire records the final score and turns it into goal bits.
         if (gameVars[12] != 1) {
            String summary = null;
            if (this.currentText == null) {
               summary = (new StringBuffer()).append(this.textFor(550)).append(" ").append(this.textFor(395)).toString();
            }

            this.scrollText(keys, keysPressed, -2, summary);
            if (this.actionPressed) {
               gameVars[14] = gameVars[1];
               if (gameVars[12] == 0) {
                  if (gameVars[17] < gameVars[14]) {
                     gameVars[17] = gameVars[14];
                  }

                  // Bits 1, 2 and 4 for reaching each of the level's three thresholds.
                  if (gameVars[14] >= this.counts[gameVars[11] * 3]) {
                     gameVars[15] |= 1;
                  }

                  if (gameVars[14] >= this.counts[gameVars[11] * 3 + 1]) {
                     gameVars[15] |= 2;
                  }

                  if (gameVars[14] >= this.counts[gameVars[11] * 3 + 2]) {
                     gameVars[15] |= 4;
                  }

                  // Bit 8 for all five collectables, bit 16 for the special item, bit 32 for
                  // finding all five messages.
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

               this.clearText();
               // 0x40000009 stores the records and opens the result screen.
               this.handleCommand(1073741833);
            }
         } else if (gameVars[10] > 4) {
            // Mode 1 leaves after five dispatches through 0x40000018.
            this.handleCommand(1073741848);
         }
      }

      // lastEnemy remembers the last enemy, so the scan runs only when activeEnemy changes.
      if (this.activeEnemy != this.lastEnemy) {
         this.lastEnemy = this.activeEnemy;
         this.menuLines[17] = null;

         for(int index = 0; index < this.dataBuffer.length; ++index) {
            if (this.activeEnemy == this.dataBuffer[index]) {
               this.listedEnemy = this.activeEnemy;
               // Key sequence entities other than 16 show their trick name in a box (row 17) with
               // the score label.
               if (this.elementType == 4 && this.activeEnemy != 16) {
                  this.showScoreText();
                  this.wrapText(this.trickNames[index / 3], 17, 180);
               }
            }
         }
      }

      // Screen shake counts down one step per dispatch.
      if (gameVars[43] > 0) {
         gameVars[43]--;
      }

      // The HUD slides up one step per dispatch while a trick name shows (to 8) and back down
      // afterwards.
      if (this.menuLines[17] != null) {
         if (this.focusCount != 8) {
            ++this.focusCount;
            return;
         }
      } else if (this.focusCount != 0) {
         --this.focusCount;
      }

   }

   private static void formatTime(int millis) {
      // Minutes are kept to one digit. 83500 ms gives '1', '_', '2', '3'.
      labelBuffer[0] = (char)(48 + millis / 60000 % 10);
      labelBuffer[1] = '_';
      labelBuffer[2] = (char)(48 + millis / 10000 % 6);
      labelBuffer[3] = (char)(48 + millis / 1000 % 10);
   }

   /**
    * The left slot reads softKeyItems[1] at x 22, the right reads [0] at x 218. Unknown codes
    * draw image 0 shifted by 2.
    */
   private void drawSlotIcon(Graphics g, boolean leftSlot) {
      int slot = leftSlot ? 1 : 0;
      int iconX = leftSlot ? 22 : 218;
      int imageIndex = 0;
      int offsetX = 2;
      switch(this.softKeyItems[slot]) {
      case 350:
      case 357:
         imageIndex = 3;
         offsetX = -2;
         break;
      case 354:
      case 358:
         imageIndex = 1;
         offsetX = -2;
         break;
      case 355:
         imageIndex = 2;
         offsetX = 0;
         break;
      case 494:
         imageIndex = 5;
         offsetX = 2;
         break;
      case 495:
         imageIndex = 6;
         offsetX = 2;
         break;
      case 496:
         imageIndex = 7;
         offsetX = -1;
      }

      // Each icon sits on the backdrop image 4.
      g.drawImage(this.images[4], iconX, 296, 3);
      g.drawImage(this.images[imageIndex], iconX + offsetX, 296, 3);
   }


	private void drawScene(Graphics g) {
		// 处理震动效果
		int dx = 0;
		int dy = 0;
		// While shaking, the camera jitters up to 3 px sideways and 5 px vertically (25 world
		// units per px), and is restored at the end of the frame.
		if (gameVars[43] != 0) {
			dx = (GameMidlet.nextRandom(7) - 3) * 600 * 10 / 240;
			dy = (GameMidlet.nextRandom(10) - 5) * 600 * 10 / 240;
		}

		cameraX -= dx;
		cameraY -= dy;

		// 绘制背景
		g.setClip(0, 0, 240, 320);
		// Each background has 6 bytes in mapData: sky RGB then ground RGB.
		byte bg = stageBackgrounds[loadedStage];

		// The horizon sits at the screen centre, moved by the camera height scaled by the sky
		// layer's factor in mapTiles[1]; a factor of 0 keeps it fixed.
		int horizon = 160 - (mapTiles[1] == 0 ? 0 : (cameraY << 8) / (6400 * mapTiles[1] >> 8));

		if (horizon > 0) {
			g.setColor((mapData[bg * 6] & 0xff) << 16 | (mapData[bg * 6 + 1] & 0xff) << 8 | mapData[bg * 6 + 2] & 0xff);
			g.fillRect(0, 0, 240, horizon);
		}
		if (horizon < 320) {
			g.setColor((mapData[bg * 6 + 3] & 0xff) << 16 | (mapData[bg * 6 + 4] & 0xff) << 8 | mapData[bg * 6 + 5] & 0xff);
			g.fillRect(0, horizon, 240, 320 - horizon);
		}

		// 绘制图层
		for (int layer = 0; layer < 6; layer++) {
			// Layers 0..5 are drawn back to front, and the figure is drawn as layer 4.
			switch (layer) {
			case 4:
				// 绘制角色骨骼动画
				if (showFigure) {
					// One animation cycle is 0x10000: (trackTime - unitStart) is scaled to 0..256 of
					// the span from unitStart to unitEnd, then shifted up 8 bits, so the halfway
					// point gives 0x8000. unitEnd must differ from unitStart or this divides by
					// zero.
					int pos = (trackTime - unitStart << 8) / (unitEnd - unitStart) << 8;

					int slot = currentAnim;
					boolean flip = (flagBits & 4) != 0;
					actorFlipped = flip;

					// Animation header: byte 0 low nibble is the mode (0 loop, 1 ping-pong, 2
					// hold), byte 1 the key count, and keys of 16 bytes start at byte 5 with their
					// time in bytes 2..3.
					int node = animStarts[slot];
					int[] animList = drawOrderSwitches[slot];

					switch (animData[node] & 0xf) {
						case 0: // 循环
							while (pos < 0) pos += 0x10000;
							while (pos >= 0x10000) pos -= 0x10000;
							break;
						// Ping-pong runs the cycle twice as fast and mirrors the second half: pos
						// 0xC000 becomes 0x18000, then 0x1FFFF - 0x18000 = 0x7FFF.
						case 1: // 往复
							if (pos < 0) pos = 0;
							else if (pos >= 0x10000) pos = 0x10000 - 1;
							pos <<= 1;
							if (pos >= 0x10000) pos = 0x1FFFF - pos;
							break;
						case 2: // 夹住
							if (pos < 0) pos = 0;
							else if (pos >= 0x10000) pos = 0x10000 - 1;
							break;
						default:
							break;
					}

					int tcount = animData[node + 1] & 0xff;

					// Looping adds a wrap segment from the last key back to the first.
					if ((animData[node] & 0x0f) == 0) {
						tcount++;
					}

					// 查找当前所在的关键帧
					int node1 = node + 5;
					int tn1 = 0;
					int i;
					// Finds the last key at or before pos. Setting i past the end stops the loop,
					// so i is tcount - 1 afterwards only when every key was passed.
					for (i = 1; i < tcount - 1; i++) {
						int j = node + 5 + (i << 4);

						if (pos >= ((animData[j + 2] & 0xff) << 8) + (animData[j + 3] & 0xff)) {
							node1 = j;
							tn1 = i;
						}
						else {
							i = tcount << 1;
						}
					}

					int basepos = ((animData[node1 + 2] & 0xff) << 8) + (animData[node1 + 3] & 0xff);
					int pos2;
					int node2;

					// On the wrap segment, the next key is the first and the segment ends at
					// 65535.
					if ((animData[node] & 0x0f) == 0 && i == tcount - 1) {
						node2 = node + 5;
						// pos2 is the 0..256 fraction between the two keys; from 128 the nearer
						// key counts as the current one for draw order.
						pos2 = (pos - basepos << 8) / (65535 - basepos);

						if ((pos2 & 0x80) != 0)
							tn1 = 0;
					}
					else {
						node2 = node1 + 12 + 4;
						pos2 = (pos - basepos << 8) / (((animData[node2 + 2] & 0xff) << 8) + (animData[node2 + 3] & 0xff) - basepos);

						if ((pos2 & 0x80) != 0)
							tn1++;
					}

					// 处理帧列表
					drawOrder = drawOrders[0];
					// Each draw order switch applies from its key index on; the last one at or
					// before the current key wins.
					if (animList != null) {
						int frameKey = tn1 << 16;
						for (int entry = 0; entry < animList.length; entry++) {
							if ((animList[entry] & 0xffff0000) <= frameKey) {
								drawOrder = drawOrders[animList[entry] & 0xffff];
							}
						}
					}

					// 两个关键帧的数据
					int rl1 = (((animData[node1] & 0xff) << 8) + (animData[node1 + 1] & 0xff)) * 36;
					int rl2 = (((animData[node2] & 0xff) << 8) + (animData[node2 + 1] & 0xff)) * 36;

					int ocol = node1 + 4;
					int offset1 = 0;
					int bitPos = 0;
					int channel = 0;

					// 25 joints, each stored as x and y in jointPositions. A pattern pair of (parent,
					// -1) is a bone from that parent. A pair of (-1, -1) is a root, which starts
					// at the origin. A pair of (a, b) mirrors joint b through joint a. Every
					// referenced joint must come earlier in the list.
					for (int rp = 0; rp < 25; rp++) {
						byte pc1 = jointParents[rp << 1];
						byte pc2 = jointParents[(rp << 1) + 1];

						// A bone: the child starts at its parent (one length byte) or, for a root,
						// at the origin (two length bytes). Then it moves along the interpolated
						// angle and length.
						if (pc2 == -1) {
							int rd;
							if (pc1 != -1) {
								rd = boneLengths[offset1] & 0xff;
								jointPositions[rp << 1] = jointPositions[pc1 << 1];
								jointPositions[(rp << 1) + 1] = jointPositions[(pc1 << 1) + 1];
								offset1++;
							}
							else {
								rd = (boneLengths[offset1] & 0xff) << 8 | boneLengths[offset1 + 1] & 0xff;
								jointPositions[rp << 1] = 0;
								jointPositions[(rp << 1) + 1] = 0;
								offset1 += 2;
							}

							// An angle byte is a fraction of a turn: 64 gives 90 degrees.
							int rotate = (poseFrames[rl1 + channel] & 0xff) * 360;
							int angle1 = rotate < 0 ? -(-rotate >> 8) : rotate >> 8;
							rotate = (poseFrames[rl2 + channel] & 0xff) * 360;
							int angle2 = rotate < 0 ? -(-rotate >> 8) : rotate >> 8;

							// 长度所需的位数
							if (jointBits[rp] == 0) {
								int rdd = rd;
								jointBits[rp] = 0;

								while (rdd > 1) {
									rdd >>= 1;
									jointBits[rp]++;
								}
							}

							// The bit width of a bone is floor(log2(length)), cached per joint: a
							// length of 200 gives 7 bits.
							int bd = jointBits[rp];
							int data1 = 0;
							int data2 = 0;

							// 按位读取两个关键帧的长度
							do {
								// Reads bd bits most significant first from both poses. The bit
								// position runs on across all joints of the pose.
								int been = 8 - (bitPos & 7);

								if (bd >= been) {
									data1 |= (poseFrames[rl1 + 23 + (bitPos >> 3)] & (1 << been) - 1) << bd - been;
									data2 |= (poseFrames[rl2 + 23 + (bitPos >> 3)] & (1 << been) - 1) << bd - been;
									bitPos += been;
									bd -= been;
								}
								else {
									data1 |= poseFrames[rl1 + 23 + (bitPos >> 3)] >> been - bd & (1 << bd) - 1;
									data2 |= poseFrames[rl2 + 23 + (bitPos >> 3)] >> been - bd & (1 << bd) - 1;
									bitPos += bd;
									bd = 0;
								}
							} while (bd != 0);

							// Scales the packed length to 0..256 of the bone length: 127 of 7 bits
							// gives 256.
							int p1 = (data1 << 8) / ((1 << jointBits[rp]) - 1);
							int p2 = (data2 << 8) / ((1 << jointBits[rp]) - 1);

							// Each channel has a nibble in the key (even channels in the high
							// nibble): bits 0..2 pick the curve and bit 3 the long way round.
							int ld = animData[ocol + (channel >> 1)] >> ((channel + 1 & 1) << 2) & 0xf;
							int t = pos2;
							channel++;

							// 插值曲线
							switch (ld & 7) {
							// Ease-in squares t, ease-out mirrors it, 3 holds the first key and 4
							// jumps to the second. At t = 128, ease-in gives 64 and ease-out 192.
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

							// Curves 0..4 blend angle and length; 5..7 blend the end points in a
							// straight line instead.
							if ((ld & 7) <= 4) {
								int angle = angle2 - angle1;

								if ((ld & 8) == 0) {
									while (angle < -180) angle += 360;
									while (angle > 180) angle -= 360;
								}
								else {
									while (angle < 0 && angle > -180 || angle < -360) angle += 360;
									while (angle > 0 && angle < 180 || angle > 360) angle -= 360;
								}

								// 角度插值
								int turn = angle * t;
								// Angles and lengths are blended with rounding toward zero on both
								// sides, so negative steps shrink like positive ones.
								int ldx = angle1 + (turn < 0 ? -(-turn >> 8) : turn >> 8);

								// 长度插值
								int grow = (p2 - p1) * t;
								int scaled = rd * (p1 + (grow < 0 ? -(-grow >> 8) : grow >> 8));
								int len = scaled < 0 ? -(-scaled >> 8) : scaled >> 8;

								// fixedCos is 1024-scaled, so cos * len >> 2 keeps positions
								// scaled by 256.
								jointPositions[rp << 1] += fixedCos(ldx) * len + 2 >> 2;
								jointPositions[(rp << 1) + 1] += fixedSin(ldx) * len + 2 >> 2;
							}
							else {
								// 端点插值
								int x1 = fixedCos(angle1) * p1 * rd + 512 >> 10;
								int y1 = fixedSin(angle1) * p1 * rd + 512 >> 10;
								int x2 = fixedCos(angle2) * p2 * rd + 512 >> 10;
								int y2 = fixedSin(angle2) * p2 * rd + 512 >> 10;

								jointPositions[rp << 1] += x1 + (x2 - x1 + 128 >> 8) * t;
								jointPositions[(rp << 1) + 1] += y1 + (y2 - y1 + 128 >> 8) * t;
							}
						}
						else { // 反转坐标
							// Reflect pc2 through pc1, giving 2*pc1 - pc2. One byte of boneLengths
							// is still skipped to keep offsets aligned.
							jointPositions[rp << 1] = (jointPositions[pc1 << 1] << 1) - jointPositions[pc2 << 1];
							jointPositions[(rp << 1) + 1] = (jointPositions[(pc1 << 1) + 1] << 1) - jointPositions[(pc2 << 1) + 1];
							offset1++;
						}
					}

					// Mirroring flips every joint's x.
					if (flip) {
						for (int rp = 0; rp < 25; rp++) {
							jointPositions[rp << 1] = -jointPositions[rp << 1];
						}
					}

					// The part box starts at the figure's own position.
					figureMinX = figureMaxX = figureX;
					figureMinY = figureMaxY = -figureY;

					for (int rp = 0; rp < 18; rp++) {
						int part = drawOrder[rp];
						int def = animIds[part];

						// Part record: sprite, attribute bits, two joints for the bone, then two
						// joints for twist (attribute bit 0) and two for spread (bit 1).
						byte sprite = partRecords[def++];
						byte attr = partRecords[def++];

						// Bone vector, scaled back from 256 with rounding toward zero.
						int d = jointPositions[partRecords[def + 1] << 1] - jointPositions[partRecords[def] << 1];
						int bx = d < 0 ? -(-d >> 8) : d >> 8;
						d = jointPositions[(partRecords[def + 1] << 1) + 1] - jointPositions[(partRecords[def] << 1) + 1];
						int by = d < 0 ? -(-d >> 8) : d >> 8;

						// 牛顿迭代求平方根
						int lenSq = bx * bx + by * by;
						// Newton's method from lenSq down: 100 gives 50, 26, 14, 10, 10 and stops
						// at 10.
						int len = lenSq;
						if (lenSq > 0) {
							int prev;
							do {
								prev = len;
							} while ((len = len + lenSq / prev >> 1) < prev && len > 0);
						}

						// 定点反正切，单位为 1/16 度
						int sEw = bx;
						int sNs = -by;
						int angle;

						// Arctangent in sixteenths of a degree (5760 is a full turn). The vector
						// is first scaled into 2048..4096 so the fixed-point divide keeps its
						// precision.
						if (bx != 0 || sNs != 0) {
							while (sEw < 2048 && sNs < 2048 && sEw > -2048 && sNs > -2048) { sEw <<= 1; sNs <<= 1; }
							while (sEw > 4096 || sNs > 4096 || sEw < -4096 || sNs < -4096) { sEw >>= 1; sNs >>= 1; }

							int absX = sEw > 0 ? sEw : -sEw;
							int absY = sNs > 0 ? sNs : -sNs;
							int base = absY > absX ? 0 : -1440;
							int num = (absY > absX ? sEw : sNs) << 10;

							int normSq = sEw * sEw + sNs * sNs;
							int norm = normSq;
							if (normSq > 0) {
								int prev;
								do {
									prev = norm;
								} while ((norm = norm + normSq / prev >> 1) < prev && norm > 0);
							}

							int slope = num / norm;
							if (absY > absX) {
								if (sNs > 0) {
									base += 2880;
								} else {
									slope = -slope;
								}
							} else if (sEw > 0) {
								base += 2880;
							} else {
								slope = -slope;
							}

							angle = base + (absY > absX ? -1 : 1) * ((slope * (1024
									+ (slope * slope * (171 + (slope * slope * (77 + (slope * slope * 46 >> 20)) >> 20)) >> 20))
									>> 4) * 3667 + 131072 >> 18);
						}
						else {
							angle = 0;
						}

						// Brings the angle into 0..5760.
						int rot = angle;
						if (angle < 0) {
							rot += 5760;
						}

						int sx1;
						int sy1;

						// Part 14 hangs from joint 7. Parts 8 and 5 take the bone's mid x but the
						// y of joints 14 and 17, lifted by 25; the rest sit at the bone's
						// midpoint.
						if (part == 14) {
							sx1 = (jointPositions[14] * 10 + 128 >> 8) + figureX;
							sy1 = (jointPositions[15] * 10 + 128 >> 8) - figureY;
						}
						else if (part == 8) {
							sx1 = ((jointPositions[partRecords[def + 1] << 1] + jointPositions[partRecords[def] << 1]) * 5 + 128 >> 8) + figureX;
							sy1 = -25 + (jointPositions[29] * 10 + 128 >> 8) - figureY;
						}
						else if (part == 5) {
							sx1 = ((jointPositions[partRecords[def + 1] << 1] + jointPositions[partRecords[def] << 1]) * 5 + 128 >> 8) + figureX;
							sy1 = -25 + (jointPositions[35] * 10 + 128 >> 8) - figureY;
						}
						else {
							sx1 = ((jointPositions[partRecords[def + 1] << 1] + jointPositions[partRecords[def] << 1]) * 5 + 128 >> 8) + figureX;
							sy1 = ((jointPositions[(partRecords[def + 1] << 1) + 1] + jointPositions[(partRecords[def] << 1) + 1]) * 5 + 128 >> 8) - figureY;
						}

						// Part 10 is left out of the pickup box.
						if (part != 10) {
							if (sx1 < figureMinX)
								figureMinX = sx1;
							if (sy1 < figureMinY)
								figureMinY = sy1;
							if (sx1 > figureMaxX)
								figureMaxX = sx1;
							if (sy1 > figureMaxY)
								figureMaxY = sy1;
						}

						// World to screen at 25 units per pixel, rounded, with y up: 250 units
						// right of the camera is 10 px right of centre.
						int screenX = 120 + ((sx1 - cameraX) * 240 + 3000) / 6000;
						int screenY = 160 - ((sy1 + cameraY) * 240 + 3000) / 6000;

						int koff = (partRecords[sprite << 2] & 0xff) << 8 | partRecords[(sprite << 2) + 1] & 0xff;

						def += 2;

						int twist;
						// Twist is the length of a second vector. Its sign comes from its side of
						// the bone, or for part 14 from its x and the mirror flag.
						if ((attr & 1) != 0) {
							int nd = jointPositions[partRecords[def + 1] << 1] - jointPositions[partRecords[def] << 1];
							int nx = nd < 0 ? -(-nd >> 8) : nd >> 8;
							nd = jointPositions[(partRecords[def + 1] << 1) + 1] - jointPositions[(partRecords[def] << 1) + 1];
							int ny = nd < 0 ? -(-nd >> 8) : nd >> 8;

							int nSq = nx * nx + ny * ny;
							twist = nSq;
							if (nSq > 0) {
								int prev;
								do {
									prev = twist;
								} while ((twist = twist + nSq / prev >> 1) < prev && twist > 0);
							}

							if (part == 14) {
								if (nx < 0) twist = -twist;
								if (nx == 0 && actorFlipped) twist = -twist;
							}
							else if (nx * by - ny * bx > 0) {
								twist = -twist;
							}

							def += 2;
						}
						else {
							twist = 0;
						}

						int spread;
						if ((attr & 2) != 0) {
							int md = jointPositions[partRecords[def + 1] << 1] - jointPositions[partRecords[def] << 1];
							int mx = md < 0 ? -(-md >> 8) : md >> 8;
							md = jointPositions[(partRecords[def + 1] << 1) + 1] - jointPositions[(partRecords[def] << 1) + 1];
							int my = md < 0 ? -(-md >> 8) : md >> 8;

							int mSq = mx * mx + my * my;
							spread = mSq;
							if (mSq > 0) {
								int prev;
								do {
									prev = spread;
								} while ((spread = spread + mSq / prev >> 1) < prev && spread > 0);
							}
						}
						else {
							spread = 0;
						}

						// 选择最接近的帧
						int best = -1;
						// Picks the stored image set whose length, spread and twist are nearest,
						// by the sum of squared differences.
						int bestDistance = 999999;
						byte count = frameRecords[koff];

						for (int j = 0; j < count; j++) {
							// Image set records are 7 bytes after a count byte: frames per turn,
							// cells stored, length (2 bytes), twist, spread and a mirror flag.
							int frameLength = (frameRecords[koff + j * 7 + 3] & 0xff) << 8 | frameRecords[koff + j * 7 + 4] & 0xff;
							byte frameTwist = frameRecords[koff + j * 7 + 5];
							int frameSpread = frameRecords[koff + j * 7 + 6] & 0xff;

							int distance = (len - frameLength) * (len - frameLength) + (spread - frameSpread) * (spread - frameSpread) + (twist - frameTwist) * (twist - frameTwist);

							if (distance < bestDistance) {
								best = j;
								bestDistance = distance;
							}
						}

						byte frames;
						if (best != -1 && (frames = frameRecords[koff + best * 7 + 1]) != 0) {
							int mirror = frameRecords[koff + best * 7 + 7] != 0 ? 1 : 0;

							int frame;
							if (mirror == 0) {
								// Rounds the angle to the nearest of the frames per turn; a
								// mirrored set counts the other way round. With 16 frames, 180
								// degrees (2880) gives 8.
								frame = (rot * frames + 2880) / 5760;
							} else {
								frame = ((5760 - rot) * frames + 2880) / 5760;
							}

							// A full turn wraps to frame 0.
							if (frame == frames) frame = 0;

							byte codeLen = frameRecords[koff + best * 7 + 2];
							// Stored cells cover one quarter turn. The frame picks the cell and
							// frame / cells the rotation: with 4 cells, frame 8 is cell 0 turned
							// 180 degrees.
							int cell = frame % codeLen;

							// Trimmed bounds of the cell inside its w x h box, used to place the
							// rotated picture.
							int u1 = animFrames[sprite][best][cell << 2] & 0xff;
							int v1 = animFrames[sprite][best][(cell << 2) + 1] & 0xff;
							int u2 = animFrames[sprite][best][(cell << 2) + 2] & 0xff;
							int v2 = animFrames[sprite][best][(cell << 2) + 3] & 0xff;

							int w = frameSizes[sprite][best << 1];
							int h = frameSizes[sprite][(best << 1) + 1];

							Image image = imageBank[sprite][best][cell];
							int pw = image.getWidth();
							int ph = image.getHeight();
							int sx = screenX - (w >> 1);
							int sy = screenY - (h >> 1);

							// Draws the cell with the quarter rotation and optional mirror,
							// offsetting the top-left corner so that the trimmed bounds land where
							// the full box would put them.
							switch (frame / codeLen) {
								case 1:
									if (mirror != 0) g.drawRegion(image, 0, 0, pw, ph, Sprite.TRANS_MIRROR_ROT270, sx + v1, sy + u1, 20);
									else g.drawRegion(image, 0, 0, pw, ph, Sprite.TRANS_ROT90, sx + h - v2 - 1, sy + u1, 20);
									break;
								case 2:
									if (mirror != 0) g.drawRegion(image, 0, 0, pw, ph, Sprite.TRANS_MIRROR_ROT180, sx + u1, sy + h - v2 - 1, 20);
									else g.drawRegion(image, 0, 0, pw, ph, Sprite.TRANS_ROT180, sx + w - u2 - 1, sy + h - v2 - 1, 20);
									break;
								case 3:
									if (mirror != 0) g.drawRegion(image, 0, 0, pw, ph, Sprite.TRANS_MIRROR_ROT90, sx + h - v2 - 1, sy + w - u2 - 1, 20);
									else g.drawRegion(image, 0, 0, pw, ph, Sprite.TRANS_ROT270, sx + v1, sy + w - u2 - 1, 20);
									break;
								default:
									if (mirror != 0) g.drawRegion(image, 0, 0, pw, ph, Sprite.TRANS_MIRROR, sx + w - u2 - 1, sy + v1, 20);
									else g.drawImage(image, sx + u1, sy + v1, 20);
									break;
							}
						}
					}
				}

				break;
			default:
			{
				// Layer 4 is the skeleton. Other layers are drawn only when they have data and
				// their flag in layerFlags is 1.
				if ((frameData[layer] == null && layer != -1) || layerFlags[layer + 1] != 1) break;

				// 图层循环
				int cacheRow = layer + 2;
				// Parallax: a factor of 256 moves the layer at 25 units per pixel like the figure,
				// and larger factors make it move slower.
				int scaleX = 6400 * mapTiles[layer + 1 << 1] >> 8;
				int scaleY = 6400 * mapTiles[(layer + 1 << 1) + 1] >> 8;
				int x1 = (cameraX << 8) / scaleX;
				int y1 = (cameraY << 8) / scaleY;
				// Visible world range, extended by one screen width and height on each side of the
				// camera.
				int x3 = cameraX - (scaleX * 240 >> 8);
				int y3 = cameraY - (scaleY * 320 >> 8);
				int x2 = cameraX + (scaleX * 240 >> 8);
				int y2 = cameraY + (scaleY * 320 >> 8);

				// The layer's entity table is at the 2-byte offset in mapMeta; +1 skips its count
				// byte. Entries point to definitions: flags, RGB colour, then run and rise.
				int table = ((mapMeta[layer << 1] & 0xff) << 8 | mapMeta[(layer << 1) + 1] & 0xff) + 1;

				int length = frameData[layer].length;
				byte flags;
				// Records are 7 bytes. An area entry adds 2 bytes of size, or 6 when bit 7 of the
				// first byte is set. flags is read in the body before this step uses it.
				for (int pos = 0; pos < length; pos += 7 + (flags & 1) * (2 + ((frameData[layer][pos] & 0x80) >> 5))) {
					int type = frameData[layer][pos] & 0x3f;

					int entry = (mapMeta[table + (type << 1)] & 0xff) << 8 | mapMeta[table + (type << 1) + 1] & 0xff;

					flags = mapMeta[entry];

					// Bit 6 marks a taken or hidden record.
					if ((frameData[layer][pos] & 0x40) == 0) {
						int px = ((frameData[layer][pos + 1] & 0xff) << 16 | (frameData[layer][pos + 2] & 0xff) << 8 | frameData[layer][pos + 3] & 0xff) * 10;
						if ((px & 0x800000) != 0) px |= 0xff000000;
						int py = ((frameData[layer][pos + 4] & 0xff) << 16 | (frameData[layer][pos + 5] & 0xff) << 8 | frameData[layer][pos + 6] & 0xff) * 10;
						if ((py & 0x800000) != 0) py |= 0xff000000;

						// 主体绘制
						if (px < x2 && py < y2) {
							// Flag bit 0 marks an area tiled with the image. Its size follows as
							// 1-byte values, or 3-byte values when bit 7 of the record's first
							// byte is set.
							if ((flags & 1) != 0) {
								// 重复平铺区域
								int wide = ((frameData[layer][pos] & 0x80) >> 7) + 1;
								int rw;

								if (wide == 1) rw = px + (frameData[layer][pos + 7] & 0xff) * 10;
								else rw = px + ((frameData[layer][pos + 7] & 0xff) << 16 | (frameData[layer][pos + 8] & 0xff) << 8 | frameData[layer][pos + 9] & 0xff) * 10;

								if (rw > x3) {
									int rh;
									if (wide == 1) rh = py + (frameData[layer][pos + 8] & 0xff) * 10;
									else rh = py + ((frameData[layer][pos + 10] & 0xff) << 16 | (frameData[layer][pos + 11] & 0xff) << 8 | frameData[layer][pos + 12] & 0xff) * 10;

									if (rh > y3) {
										int sx1 = 120 + (px << 8) / scaleX - x1;
										int sy1 = 160 + (py << 8) / scaleY - y1;
										int sx2 = 120 + (rw << 8) / scaleX - x1;
										int sy2 = 160 + (rh << 8) / scaleY - y1;

										// Skips areas fully off screen.
										if (sx1 < 240 && sy1 < 320 && sx2 > 0 && sy2 > 0) {
											int w = getImageDimension(cacheRow, type, 0);
											if (w != 0) {
												int h = getImageDimension(cacheRow, type, 1);

												// 装饰物沿斜线平铺
												if ((flags & 4) != 0) {
													// Diagonal strip: code + 1 is the left cap and code
													// + 2 is the right cap. Each pixel of x drops the
													// strip by rise/run. A zero run is treated as 1 to avoid
													// dividing by zero.
													int leftCapWidth = getImageDimension(cacheRow, type + 1, 0);
													int rightCapWidth = getImageDimension(cacheRow, type + 2, 0);
													int run = mapMeta[entry + 4] & 0xff;
													byte rise = mapMeta[entry + 5];

													if (run == 0) run = 1;

													// 左
													if (leftCapWidth != 0) {
														drawImageTile(g, sx1, sy1, cacheRow, type + 1, 20);
													}

													// 中
													g.setClip(sx1 + leftCapWidth, 0, sx2 - sx1 - leftCapWidth - rightCapWidth, 320);
													// The strip between the caps is clipped and tiled
													// left to right, each tile lowered by rise / run per
													// pixel from the area's left edge.
													for (int tileX = sx1 + leftCapWidth; tileX < sx2 - rightCapWidth; tileX += w) {
														drawImageTile(g, tileX, sy1 + (tileX - sx1) * rise / run, cacheRow, type, 20);
													}
													g.setClip(0, 0, 240, 320);

													// 右
													if (rightCapWidth != 0) {
														drawImageTile(g, sx2 - rightCapWidth, sy1 + (sx2 - rightCapWidth - sx1) * rise / run, cacheRow, type + 2, 20);
													}
												}
												else {
													g.setClip(sx1, sy1, sx2 - sx1, sy2 - sy1);
													for (int ty = sy1; ty < sy2; ty += h) {
														for (int tx = sx1; tx < sx2; tx += w) {
															drawImageTile(g, tx, ty, cacheRow, type, 20);
														}
													}
													g.setClip(0, 0, 240, 320);
												}
											}
											else {
												// 无图片时填充纯色
												g.setColor((mapMeta[entry + 1] & 0xff) << 16 | (mapMeta[entry + 2] & 0xff) << 8 | mapMeta[entry + 3] & 0xff);
												// An area without an image is filled with the colour
												// from its definition.
												g.fillRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
											}
										}
									}
								}
							}
							else {
								int w;
								// A single sprite is anchored at its bottom centre on the record
								// position.
								if (px > x3 && py > y3 && (w = getImageDimension(cacheRow, type, 0)) != 0) {
									int h = getImageDimension(cacheRow, type, 1);
									int sx = 120 + (px << 8) / scaleX - x1 - (w >> 1);
									int sy = 160 + (py << 8) / scaleY - y1 - h + 1;

									if (sx < 240 && sy < 320 && sx + w > 0 && sy + h > 0)
										drawImageTile(g, sx, sy, cacheRow, type, 20);
								}
							}
						}

						// 多边形地形绘制
						if ((flags & 8) != 0) {
							// Flag bit 8 marks a filled outline, culled with the bounding size
							// stored in hitBoxes.
							int codeLen = getEntityAttr(cacheRow, type, 1) * 10;
							int codeArea = getEntityAttr(cacheRow, type, 2) * 10;

							if (px < x2 && px + codeLen > x3 && py > y3 && py - codeArea < y2) {
								int sx1 = 120 + (px << 8) / scaleX - x1;
								int sy1 = 160 + (py << 8) / scaleY - y1;

								int metaPos = hitBoxes[cacheRow][type << 4];
								metaPos++;

								// 红 绿 蓝
								g.setColor(mapMeta[metaPos++] & 0xff, mapMeta[metaPos++] & 0xff, mapMeta[metaPos++] & 0xff);

								// Outline points are signed 16-bit pairs in tenths of world units.
								byte points = mapMeta[metaPos++];
								int lastY = 0;
								int lastX = 0;
								for (int p = 0; p < points; p++) {
									int vx = mapMeta[metaPos++] << 8 | mapMeta[metaPos++] & 0xff;
									int vy = mapMeta[metaPos++] << 8 | mapMeta[metaPos++] & 0xff;

									int ex = (vx * 10 << 8) / scaleY + sx1;
									int ey = sy1 - (vy * 10 << 8) / scaleY;

									if (p > 0) {
										// Each segment is filled down to the baseline sy1: a
										// triangle for the slope plus a rectangle under it.
										if (lastY > ey) {
											g.fillTriangle(lastX, lastY, ex, ey, ex, lastY);
											if (ex > lastX) {
												g.fillRect(lastX, lastY, ex - lastX, sy1 - lastY);
											}
											else {
												g.fillRect(ex, lastY, lastX - ex, sy1 - lastY);
											}
										}
										else {
											g.fillTriangle(lastX, lastY, ex, ey, lastX, ey);
											if (ex > lastX) {
												g.fillRect(lastX, ey, ex - lastX, sy1 - ey);
											}
											else {
												g.fillRect(ex, ey, lastX - ex, sy1 - ey);
											}
										}
									}

									lastX = ex;
									lastY = ey;
								}
							}
						}
					}
				}

				break;
			}
			}
		}

		// Removes the shake offset again, so that only this frame is moved.
		cameraX += dx;
		cameraY += dy;

		g.setClip(0, 0, 240, 320);

		if ((gameVars[27] & 0x10) != 0) {
			// The score label shows while it is new (17) or until 500 ms before the tally ends
			// (18).
			if (gameVars[27] != 18 || gameVars[28] >= 500) {
				drawLabelBox(g, pendingLabel, 120 - (gameVars[29] >> 1) - (gameVars[32] >> 1), gameVars[30], gameVars[32]);
			}
		}

		if (menuLines[17] != null) {
			// The trick name box is centred vertically around y 59.
			drawMenuBox(g, menuLines[17], 59 - (gameVars[4] * ((menuLines[17].length << 1) - 1) >> 2));
		}

		// 绘制顶部分数栏
		g.translate(0, -(320 * focusCount >> 5));

		boolean showTimer = gameVars[12] != 1;

		g.setColor(0);
		// Score panel: current score below, best or target score above.
		g.drawRect(0, 0, 102, 37);
		g.setColor(0xcc3333);
		g.fillRect(1, 1, 101, 36);

		int score = gameVars[1];

		// Six digits with leading zeros: 1234 shows as "001234".
		for (int i = 0; i < 6; i++) {
			digitBuffer[5 - i] = (char) (48 + score % 10); score /= 10;
		}

		drawGlyphs(g, digitBuffer, 2, 22);

		score = gameVars[17];

		for (int i = 0; i < 6; i++) {
			digitBuffer[5 - i] = (char) (48 + score % 10); score /= 10;
		}

		drawGlyphs(g, digitBuffer, 2, 2);

		// 计时器
		if (showTimer) {
			// Adding 500 rounds the time left to the nearest second: 1400 ms shows "0_01".
			formatTime(gameVars[0] + 500);
			drawGlyphs(g, labelBuffer, 63, 12);
		}
		g.setClip(0, 0, 240, 320);

		// 血条
		g.setColor(0);
		g.fillRect(139, 3, 93, 16);

		if (gameVars[18] == 256 && (gameVars[10] & 2) == 0)
			g.setColor(0xeeee77);
		else g.setColor(0xcc8833);

		// Meter width is 93 px times the fill: 128 of 256 gives 46 px. A full meter flashes.
		g.fillRect(139, 3, 93 * gameVars[18] >> 8, 16);

		g.setColor(0xffffff);
		g.drawRect(138, 2, 94, 17);

		g.translate(0, 320 * focusCount >> 5);

		g.setClip(0, 0, 240, 320);

		// 技能栏
		if ((eventSlots[0] & 0x10) != 0 || (eventSlots[16] & 0x10) != 0) {
			for (int i = 0; i < MAX_SLOT; i++) {
				int index = i << 4;
				// Panel rows are 40 px apart.
				int rowY = i * 40 - 17;

				if ((eventSlots[index] & 0x10) != 0) {
					int slideX = eventSlots[index + 2];

					g.setColor(0);
					g.fillRect(slideX + 36, rowY + 82, 137, 37);
					g.fillArc(slideX + 171, rowY + 81, 34, 34, 0, 360);

					if (gameVars[12] != 2) {
						// Key cell colour: green or red for 6 steps after a press, depending on
						// the last key, else yellow.
						g.setColor(panelFlashTimer > 0 ? eventSlots[index + 11] == 1 ? 0x77ee77 : 0xee7777 : 0xeeee77);
						g.fillRect(slideX + 41, rowY + 87, 34, 27);
						g.setColor(0xcc8833);
						g.fillRect(slideX + 75, rowY + 87, 93, 27);

						// Phases 51..53 have bit 5 set and show the key strip. The current key
						// gets 36 px of room, the others 28.
						if ((eventSlots[index] & 0x20) != 0) {
							int scroll = slideX + eventSlots[index + 3];
							g.setClip(slideX + 41, rowY + 87, 127, 27);
							int iconX = scroll + 58 + eventSlots[index + 4];
							int base = i << 3;

							for (int k = eventSlots[index + 5]; k < 8; k++) {
								if (buttonCodes[k + base] != 0) {
									g.drawImage(cachedImages[buttonCodes[k + base]], iconX, rowY + 99, 3);
									if (k == eventSlots[index + 5]) {
										iconX += 36;
									} else {
										iconX += 28;
									}
								}
							}
							g.setClip(0, 0, 240, 320);
						}
					}
					else {
						g.setColor(0xcc8833);
						g.fillRect(slideX + 41, rowY + 87, 127, 27);
						int iconX = slideX + 58;

						// Free mode shows the last four keys entered.
						for (int k = eventSlots[5] < 4 ? 0 : eventSlots[5] - 4; k < eventSlots[5]; k++) {
							if (buttonCodes[k] != 0) {
								g.drawImage(cachedImages[buttonCodes[k]], iconX, rowY + 99, 3);
								iconX += 28;
							}
						}
					}

					// 计时圆盘
					int sweep = 360 * eventSlots[index + 1] >> 20;
					if (sweep > 360) {
						sweep = 360;
					}

					g.setColor(0xffffff);
					g.fillArc(slideX + 172, rowY + 82, 32, 32, 0, 360);
					g.setColor(sweep > 240 ? 0xff0000 : 0xcc8833);
					g.fillArc(slideX + 172, rowY + 82, 32, 32, 90, 360 - sweep);

					if (gameVars[12] != 2) {
						g.setColor(0);
						g.fillRect(slideX + 75, rowY + 87, 5, 27);
					}
				}
			}
		}

		switch (gameVars[12]) {
		case 0:
		{
			// 力量条
			if ((gameVars[21] & 0x10) != 0) {
				int shakeX;
				int shakeY;
				// The bar shakes while the needle rests against an end.
				if (gameVars[23] != -65536 && gameVars[23] != 65536) {
					shakeX = 0;
					shakeY = 0;
				} else {
					shakeX = GameMidlet.nextRandom(7) - 3;
					shakeY = GameMidlet.nextRandom(10) - 5;
				}

				g.translate(shakeX, shakeY);
				g.setColor(0xeecc88);
				g.fillRect(120 - gameVars[22], 88, gameVars[22] << 1, 10);
				g.setColor(0);
				g.drawRect(120 - gameVars[22], 88, gameVars[22] << 1, 10);

				if ((gameVars[21] & 0x20) != 0) {
					// The needle spans ±77 px: 32768 puts it at x 158.
					int needle = 120 + (gameVars[23] * 155 >> 17);
					int barX;
					int barW;
					if (needle < 120) {
						barX = needle;
						barW = 120 - needle;
					} else {
						barX = 120;
						barW = needle - 120;
					}

					g.setColor(0xffcc3333);
					g.fillRect(barX + 1, 83, barW - 2, 20);
					g.setColor(0xff282828);
					g.drawRect(barX, 82, barW - 1, 21);
					g.setColor(0);
					g.fillRect(117, 82, 7, 22);
				}

				g.translate(-shakeX, -shakeY);
			}

			// 状态图标
			int iconX = 158;
			// Item icons for bits 0..4 of gameVars[26], spaced by the loaded table, sliding with
			// the HUD.
			for (int k = 0; k < 5; k++) {
				if ((gameVars[26] & 1 << k) != 0) {
					g.drawImage(cachedImages[statusIconIds[k]], iconX, 24 - (320 * focusCount >> 5), 20);
				}
				iconX += statusIconSpacing[k];
			}

			break;
		}
		case 1:
			// Mode 1 shows the current player label in the HUD and, in phase 3, the hint earned so
			// far.
			drawText(g, keyLabelText, 78, 12 + (gameVars[5] >> 1) - ((gameVars[4] >> 1) + 2) - (320 * focusCount >> 5));
			if (turnPhase == 3) {
				int hintWidth = measureText(hints[currentPlayer]);
				drawLabelBox(g, hints[currentPlayer], 240 - hintWidth >> 1, 120 + (gameVars[4] >> 1), hintWidth);
			}
			break;
		default:
			break;
		}

		// 绘制专用文本内容
		if (currentText != null) {
			// The marquee text runs leftward from x 248.
			drawLabelBox(g, currentText, 248 - (gameVars[2] >> 8), 106 - (gameVars[4] >> 1), gameVars[8]);
		}

		// The pickup message shows while its countdown runs.
		if (gameVars[41] > 0) {
			drawMenuBox(g, menuLines[16], 116);
		}

		// 调试信息
		if (bgmEnabled) {
			// With cheat bit 3 on, shows the active node's index within its row and its branch
			// count.
			g.setColor(0);
			g.fillRect(0, 0, 40, 15);
			g.setColor(0xff00ff);
			g.drawString(String.valueOf(activeElement - rowOffsets[currentRow << 2]), 1, 0, 20);
			g.setColor(0x00ffff);
			g.drawString(String.valueOf(actorData[1 + (activeElement << 3)]), 21, 0, 20);
		}
	}


    private void drawMenuBox(Graphics graphics, String[] strArr, int y) {
        int length = strArr.length;
        // One line height per row plus 3 px, in a box from x 28 to 212.
        int boxHeight = length * (gameVars[4] + 1) + 3;
        graphics.setColor(13382451);
        graphics.fillRect(28, y, 184, boxHeight);
        graphics.setColor(0);
        graphics.drawRect(28 - 1, y - 1, 184 + 1, boxHeight + 1);
        for (int line = 0; line < length; line++) {
            // Each line is centred on the screen.
            drawText(graphics, strArr[line], 240 - measureText(strArr[line]) >> 1, y + 2 - 2 + line * (gameVars[4] + 1));
        }
    }

    private void drawLabelBox(Graphics graphics, String str, int x, int y, int textWidth) {
        graphics.setColor(13382451);
        // The box pads the text by 10 px sideways and 5 px vertically.
        graphics.fillRect(x - 10, y - 5, textWidth + 20, gameVars[4] + 10);
        graphics.setColor(0);
        graphics.drawRect(x - 10 - 1, y - 5 - 1, textWidth + 20 + 1, gameVars[4] + 10 + 1);
        drawText(graphics, str, x, y - 2);
    }

    /**
     * Loader stage 4 loads the HUD and item pictures. Indices 26..29 are the key icons that
     * buttonCodes values refer to, and imageMap links 16..24 and 47..53 to item types.
     */
    private void initGlyphTables() {
        cachedImages[16] = GameMidlet.loadImage(44);
        cachedImages[18] = GameMidlet.loadImage(45);
        cachedImages[20] = GameMidlet.loadImage(46);
        cachedImages[22] = GameMidlet.loadImage(47);
        cachedImages[24] = GameMidlet.loadImage(48);
        cachedImages[47] = GameMidlet.loadImage(53);
        cachedImages[49] = GameMidlet.loadImage(54);
        cachedImages[51] = GameMidlet.loadImage(55);
        cachedImages[53] = GameMidlet.loadImage(56);
        cachedImages[26] = GameMidlet.loadImage(49);
        cachedImages[27] = GameMidlet.loadImage(50);
        cachedImages[28] = GameMidlet.loadImage(51);
        cachedImages[29] = GameMidlet.loadImage(52);
        // widest digit glyph
        for (char c = '0'; c <= '9'; c++) {
            int advance = glyphAdvance(c);
            // gameVars[16] only grows here, so it keeps the widest advance of the current font.
            if (advance > gameVars[16]) {
                gameVars[16] = advance;
            }
        }
        statusIconSpacing = GameMidlet.loadIntArray(16);
        GameMidlet.releaseResource();
        // Two panels of eight key codes each.
        buttonCodes = new int[16];
    }

    private void wrapText(String str, int index, int maxWidth) {
        int textWidth = measureText(str);
        // A text that fits and has no newline becomes one row.
        if (textWidth <= maxWidth && str.indexOf(10) == -1) {
            menuLines[index] = new String[1];
            String[] lines = menuLines[index];
            String line = str;
            // repeat until replace hands back the same string
            while (line != (line = replace(line, "~", " "))) {}
            lines[0] = line;
            return;
        }
        // '~' is a non-breaking space: it is measured as a space inside a word and turned into ' '
        // after wrapping.
        char[] charArray = str.toCharArray();
        int spaceWidth = glyphAdvance(' ');
        // first pass counts the lines, second pass fills them
        for (int pass = 0; pass < 2; pass++) {
            int lineCount = 0;
            int lineStart = 0;
            int wordWidth = 0;
            int wordLength = 0;
            int lineWidth = 0;
            // Words end at a space, a newline or the last char.
            for (int pos = 0; pos < charArray.length; pos++) {
                if (charArray[pos] != ' ' && charArray[pos] != '\n') {
                    if (charArray[pos] == '~') {
                        wordWidth += spaceWidth;
                    } else {
                        wordWidth += glyphAdvance(charArray[pos]);
                    }
                    wordLength++;
                }
                if (pos == charArray.length - 1 || charArray[pos] == ' ' || charArray[pos] == '\n') {
                    int newLineWidth;
                    // A word that does not fit starts a new row; the row before ends one char
                    // before the word, which drops the separating space. A single word wider than
                    // the limit still gets its own row.
                    if (lineWidth + wordWidth + spaceWidth > maxWidth) {
                        int wordStart = pos - wordLength + (pos == charArray.length - 1 ? 1 : 0);
                        if (lineWidth != 0) {
                            if (pass == 1) {
                                menuLines[index][lineCount] = new String(charArray, lineStart, wordStart - 1 - lineStart);
                            }
                            lineCount++;
                        }
                        lineStart = wordStart;
                        newLineWidth = 0;
                    } else {
                        newLineWidth = lineWidth + spaceWidth;
                    }
                    lineWidth = newLineWidth + wordWidth;
                    wordWidth = 0;
                    wordLength = 0;
                    // A newline or the end closes the current row.
                    if (pos == charArray.length - 1 || charArray[pos] == '\n') {
                        if (pass == 1) {
                            menuLines[index][lineCount] = new String(charArray, lineStart, pos - lineStart + (pos == charArray.length - 1 ? 1 : 0));
                        }
                        lineStart = pos + 1;
                        lineCount++;
                        lineWidth = 0;
                    }
                }
            }
            // Pass 0 only counts rows; the array is then sized and pass 1 fills it.
            if (pass == 0) {
                menuLines[index] = new String[lineCount];
            }
        }
        for (int line = 0; line < menuLines[index].length; line++) {
            String[] lines = menuLines[index];
            String current = menuLines[index][line];
            while (current != (current = replace(current, "~", " "))) {}
            lines[line] = current;
        }
    }

    private int measureText(String str) {
        int font = this.fontIndex;
        // No font is loaded before the boot loader runs, so widths are 0 then.
        if (font < 0) {
            return 0;
        }
        String charset = GameMidlet.textLines[font];
        int length = str.length();
        int[] widths = GameMidlet.textWidths[font];
        int total = 0;
        char c;
        for (int i = 0; i < length && (c = str.charAt(i)) != '\n'; i++) {
            // Widths are indexed by charset position plus 1, so a char missing from the font uses
            // widths[0]. Measuring stops at a newline.
            total += widths[charset.indexOf(c) + 1];
        }
        return total;
    }

    private int glyphAdvance(char c) {
        return GameMidlet.textWidths[fontIndex][GameMidlet.textLines[fontIndex].indexOf(c) + 1];
    }

    private void drawText(Graphics graphics, String str, int x, int y) {
        // Text far off screen is skipped.
        if (y >= -80 && y <= 400) {
            measureText(str);
            int imageSet = GameMidlet.layoutTable[GameMidlet.textIds[fontIndex] + 7];
            int length = str.length();
            for (int i = 0; i < length; i++) {
                int indexOf = GameMidlet.textLines[fontIndex].indexOf(str.charAt(i));
                // A char missing from the font draws nothing but still advances by widths[0].
                if (indexOf > -1) {
                    graphics.drawImage(GameMidlet.imageBanks[imageSet][indexOf], x, y + GameMidlet.frameOffsets[imageSet][(indexOf << 1) + 1], 20);
                }
                x += GameMidlet.textWidths[fontIndex][indexOf + 1];
            }
        }
    }

    private void drawGlyphs(Graphics graphics, char[] cArr, int x, int y) {
        // Fixed-width digits: each glyph is centred (anchor TOP | HCENTER) in a cell as wide as
        // the widest digit.
        int glyphX = x + (gameVars[16] - 1 >> 1);
        y -= 4;
        for (int i = 0; i < cArr.length; i++) {
            int imageSet = GameMidlet.layoutTable[GameMidlet.textIds[fontIndex] + 7];
            int indexOf = GameMidlet.textLines[fontIndex].indexOf(cArr[i]);
            graphics.drawImage(GameMidlet.imageBanks[imageSet][indexOf], glyphX, y + GameMidlet.frameOffsets[imageSet][(indexOf << 1) + 1], 17);
            glyphX += gameVars[16];
        }
    }

    private void checkPendingAction() {
        if (gameVars[12] != 0) {
            return;
        }
        // The branch choice is only taken while the choice intro has finished (state 19); any
        // earlier soft-key press is dropped.
        if (gameVars[24] != 19) {
            activeSlot = -1;
            return;
        }
        // The chosen soft key picks the bonus branch, and the meter's state becomes 21.
        if (activeSlot != -1) {
            gameVars[24] = 21;
            if (activeSlot == 0) {
                bonusElement = firstSlotElement;
            } else {
                bonusElement = secondSlotElement;
            }
            for (int i = 0; i < MAX_SLOT; i++) {
                int base = i << 4;
                // If a panel is open, waiting or partly entered, the jump waits for updateActors'
                // next branch.
                if (eventSlots[base] == 6 || eventSlots[base] == 53 || eventSlots[base] == 52 && eventSlots[base + 5] != 0) {
                    choiceDeferred = true;
                }
            }
            activeSlot = -1;
        }
    }

    private void loadLevelData() throws IOException {
        InputStream stream = new DataInputStream(GameMidlet.openResourceEntry(117));
        DataInputStream in = new DataInputStream(stream);
        // Animation unit list: a count, then one byte per unit.
        frameIndices = new short[in.readShort() & 0xffff];
        for (int i = 0; i < frameIndices.length; i++) {
            frameIndices[i] = (short) (in.readByte() & 0xff);
        }
        // Path points: a time key, then x and y in tenths of world units.
        int pointCount = in.readShort() & 0xffff;
        edgeLinks = new short[pointCount << 1];
        edgeIds = new int[pointCount];
        for (int i = 0; i < pointCount; i++) {
            edgeIds[i] = in.readShort() & 0xffff;
            edgeLinks[0 + (i << 1)] = in.readShort();
            edgeLinks[1 + (i << 1)] = in.readShort();
        }
        elementCount = in.readShort() & 0xffff;
        itemTypes = new byte[elementCount << 3];
        elementWeights = new short[elementCount << 1];
        elementBounds = new int[elementCount << 2];
        for (int i = 0; i < elementCount; i++) {
            int byteBase = i << 3;
            int shortBase = i << 1;
            int intBase = i << 2;
            itemTypes[byteBase + 0] = in.readByte();
            // The high nibble holds flags (0x10 timing window, 0x20 second path); the low nibble
            // is the type.
            itemTypes[byteBase + 1] = (byte) (0xf0 & itemTypes[byteBase + 0]);
            itemTypes[byteBase + 0] = (byte) (0xf & itemTypes[byteBase + 0]);
            // -1 marks entities without a weight; a type 0, 1 or 6 entity then stops before the
            // key sequence.
            elementWeights[shortBase + 1] = -1;
            switch (itemTypes[byteBase + 0]) {
                case 4:
                case 5:
                    elementWeights[shortBase + 1] = in.readShort();
                    // fall through
                case 0:
                case 1:
                case 6:
                    {
                        itemTypes[byteBase + 2] = in.readByte();
                        itemTypes[byteBase + 3] = in.readByte();
                        // The low 11 bits are the first path point and the top 5 bits the path
                        // length.
                        int packed = in.readShort() & 0xffff;
                        elementWeights[shortBase + 0] = (short) (packed & 0x7ff);
                        itemTypes[byteBase + 4] = (byte) (packed >> 11);
                        if ((itemTypes[byteBase + 1] & 0x10) != 0) {
                            elementBounds[intBase + 2] = in.readShort() & 0xffff;
                            elementBounds[intBase + 3] = in.readShort() & 0xffff;
                        }
                        if (elementWeights[shortBase + 1] == -1) {
                            break;
                        }
                    }
                    // fall through
                case 2:
                    // Key chars as two big-endian words, read by refreshSelection, computeScore
                    // and updateSlots.
                    elementBounds[intBase + 0] = in.readByte() & 0xff;
                    elementBounds[intBase + 0] = in.readByte() & 0xff | elementBounds[intBase + 0] << 8;
                    elementBounds[intBase + 0] = in.readByte() & 0xff | elementBounds[intBase + 0] << 8;
                    elementBounds[intBase + 0] = in.readByte() & 0xff | elementBounds[intBase + 0] << 8;
                    elementBounds[intBase + 1] = in.readByte() & 0xff;
                    elementBounds[intBase + 1] = in.readByte() & 0xff | elementBounds[intBase + 1] << 8;
                    elementBounds[intBase + 1] = in.readByte() & 0xff | elementBounds[intBase + 1] << 8;
                    elementBounds[intBase + 1] = in.readByte() & 0xff | elementBounds[intBase + 1] << 8;
                    break;
                // A stage jump: target stage and row within it.
                case 3:
                    itemTypes[byteBase + 5] = (byte) (in.readShort() & 0xffff);
                    itemTypes[byteBase + 6] = (byte) (in.readShort() & 0xffff);
                    break;
                default:
                    break;
            }
        }
        int linkCount = in.readShort() & 0xffff;
        levelStarts = new short[linkCount];
        for (int i = 0; i < linkCount; i++) {
            levelStarts[i] = (short) (in.readByte() & 0xff);
        }
        int nodeCount = in.readShort() & 0xffff;
        actorData = new short[nodeCount << 3];
        for (int i = 0; i < nodeCount; i++) {
            int base = i << 3;
            // 10 bits of branch offset, 4 bits of branch count, 2 bits of mirror flag.
            int packed = in.readShort() & 0xffff;
            actorData[base + 0] = (short) (packed & 0x3ff);
            actorData[base + 1] = (short) (packed >> 10 & 0xf);
            actorData[base + 5] = (short) (packed >> 14);
            actorData[base + 3] = in.readShort();
            actorData[base + 4] = in.readShort();
            actorData[base + 2] = (short) (in.readByte() & 0xff);
        }
        int groupCount = in.readShort() & 0xffff;
        rowOffsets = new int[groupCount << 2];
        for (int i = 0; i < groupCount; i++) {
            int base = i << 2;
            rowOffsets[base + 0] = in.readShort() & 0xffff;
            rowOffsets[base + 1] = in.readByte() & 0xff;
            rowOffsets[base + 2] = in.readByte() & 0xff;
        }
        // Per stage, the first row and a second value.
        stageCount = in.readShort() & 0xffff;
        stageRows = new int[stageCount << 1];
        for (int i = 0; i < stageCount; i++) {
            stageRows[0 + (i << 1)] = in.readShort() & 0xffff;
            stageRows[1 + (i << 1)] = in.readShort() & 0xffff;
        }
        in.close();
        stream.close();
    }

    private static int decayValue(int value, long elapsed) {
        if (value > 0) {
            // Moves toward 0 by 6.25 units per ms without crossing it: 500 after 40 ms is 250.
            if ((value = (int) (value - (100 * elapsed >> 4))) < 0) {
                value = 0;
            }
        } else if (value < 0 && (value = (int) (value + (100 * elapsed >> 4))) > 0) {
            value = 0;
        }
        return value;
    }

    private void decayOffsets(long elapsed) {
        cameraDriftX = decayValue(cameraDriftX, elapsed);
        cameraDriftY = decayValue(cameraDriftY, elapsed);
        // Once both offsets have run out while cameraHeld is set, the last cameraX and cameraY
        // stay put.
        if (cameraHeld && cameraDriftX == 0 && cameraDriftY == 0) {
            return;
        }
        // The camera sits 2000 units (80 px) above the figure, plus the drift.
        cameraX = figureX + cameraDriftX;
        cameraY = figureY + cameraDriftY - 2000;
    }

    private int computeUnitPower(int entity) {
        byte count = itemTypes[3 + (entity << 3)];
        byte first = itemTypes[2 + (entity << 3)];
        int power = 0;
        for (int i = 0; i < count; i++) {
            short unit = frameIndices[i + first];
            // A unit's bonus is a little-endian short at bytes 3..4, and byte 2 times 50 is its
            // base time.
            int bonus = animData[animStarts[unit] + 3] & 0xff | animData[animStarts[unit] + 4] << 8;
            // Scale is bonus × (difficultyTable[2] − 1) / 16. For example, bonus 256 and difficultyTable[2] 3 give
            // 512 << 6 >> 10 = 32.
            int scale = bonus * (difficultyTable[2] - 1) << 6 >> 10;
            int base;
            // Each unit's rating scale applies to the running total including earlier units, not
            // just its own time.
            power = (base = power + animData[animStarts[unit] + 2] * 50) + (scale * base >> 16);
        }
        return power;
    }

    private void setActiveUnit(int entity, int start) {
        this.activeEnemy = entity;
        elementType = itemTypes[0 + (this.activeEnemy << 3)];
        pathStart = elementWeights[0 + (this.activeEnemy << 1)];
        pathLength = itemTypes[4 + (this.activeEnemy << 3)];
        // With the second path flag, the point count is halved: the second half is the alternate
        // path that updateActors blends in.
        if ((itemTypes[1 + (this.activeEnemy << 3)] & 0x20) != 0) {
            pathLength >>= 1;
        }
        this.enemyStart = start;
        // elementScale is the entity's total duration, used as the scale for path progress and
        // windows.
        elementScale = computeUnitPower(this.activeEnemy);
        frameCounter = 0;
    }

    private void setActiveElement(int node) {
        int base = node << 3;
        this.activeElement = node;
        // Node field 5 sets or clears the mirror bit used by drawScene.
        if (actorData[base + 5] != 0) {
            flagBits |= 4;
        } else {
            flagBits &= ~4;
        }
        figureX = actorData[base + 3] * 10;
        figureY = actorData[base + 4] * 10;
    }

    private void setCurrentAnim(int unit, int start) {
        int basePower = animData[animStarts[unit] + 2] * 50;
        int bonus = animData[animStarts[unit] + 3] & 0xff | animData[animStarts[unit] + 4] << 8;
        // Same time as one step of computeUnitPower; unitEnd marks when updateActors moves on.
        int power = basePower + ((bonus * (difficultyTable[2] - 1) << 6 >> 10) * basePower >> 16);
        this.currentAnim = unit;
        this.unitStart = start;
        unitEnd = start + power;
    }

    private void enterStage(int stage) {
        // Drops every tile image so loadStage decodes only what the new stage needs.
        if (imageCache != null) {
            for (int i = 0; i < imageCache.length; i++) {
                if (imageCache[i] != null) {
                    for (int j = 0; j < imageCache[i].length; j++) {
                        clearImageCell(i, j);
                    }
                }
            }
        }
        System.gc();
        this.currentStage = stage;
        // The order matters: setActiveElement sets activeElement for setActiveUnit, which sets
        // activeEnemy and resets frameCounter for setCurrentAnim.
        currentRow = stageRows[0 + (this.currentStage << 1)];
        currentMode = rowOffsets[2 + (currentRow << 2)];
        setActiveElement(rowOffsets[0 + (currentRow << 2)]);
        setActiveUnit(actorData[2 + (activeElement << 3)], 0);
        setCurrentAnim(frameIndices[itemTypes[2 + (activeEnemy << 3)]] + frameCounter, 0);
        loadStage(currentMode);
        refreshSelection(true);
        updateActors();
        cameraDriftX = 0;
        cameraDriftY = 0;
        cameraHeld = false;
        // With both offsets zero and cameraHeld cleared, this sets cameraX to figureX and
        // cameraY to figureY − 2000.
        decayOffsets(0L);
    }

    private int findSpecialTarget(int node, int start) {
        int base = node << 3;
        short first = actorData[base + 0];
        short count = actorData[base + 1];
        // A node with one branch stores the offset directly; otherwise its branches are entries in
        // levelStarts.
        for (; start < count; start++) {
            int groupStart = rowOffsets[0 + (currentRow << 2)];
            int index;
            // A single-entry node stores the offset directly; otherwise it indexes levelStarts.
            if (count == 1) {
                index = groupStart + first;
            } else {
                index = groupStart + levelStarts[first + start];
            }
            short entity = actorData[2 + (index << 3)];
            // Only key-sequence entities (type 4) count, and only when no unbought price locks
            // them.
            if (itemTypes[0 + (entity << 3)] == 4) {
                boolean free = true;
                for (int i = 1; i < activeFlags.length; i++) {
                    if (activeIds[i] == entity && activeFlags[i] > 0) {
                        free = false;
                    }
                }
                if (free) {
                    return start << 16 | entity;
                }
            }
        }
        return -1;
    }

    private void refreshSelection(boolean reset) {
        int levelIndex = -1;
        int rowIndex = -1;
        int node;
        // Scans the nodes of the current row.
        int end = (node = rowOffsets[0 + (currentRow << 2)]) + rowOffsets[1 + (currentRow << 2)];
        int oldLevelItem = softKeyItems[0];
        int oldRowItem = softKeyItems[1];
        int levelItem = 0;
        int rowItem = 0;
        for (; node < end; node++) {
            short entity = actorData[2 + (node << 3)];
            // Type 2 entities mark the soft-key branches. Word 0 chooses the icon and menu item,
            // and one of two word 1 values marks the first or second slot.
            if (itemTypes[0 + (entity << 3)] == 2) {
                int icon = 0;
                int item = 0;
                switch (elementBounds[0 + (entity << 2)]) {
                    case 1162889552:
                        icon = 35;
                        item = 494;
                        break;
                    case 1279869266:
                        icon = 37;
                        item = 495;
                        break;
                    case 1413565510:
                        icon = 36;
                        item = 496;
                        break;
                    default:
                        break;
                }
                if (elementBounds[1 + (entity << 2)] == 541807436) {
                    levelIndex = node;
                    gameVars[19] = icon;
                    levelItem = item;
                }
                if (elementBounds[1 + (entity << 2)] == 541807442) {
                    rowIndex = node;
                    gameVars[20] = icon;
                    rowItem = item;
                }
            }
        }
        // The menu is rebuilt when either item changed or softKeyRecords[2] is clear. Items are set
        // only when both a level and a row entry exist.
        if (oldLevelItem != levelItem || oldRowItem != rowItem || softKeyRecords[2] == 0) {
            clearSoftKeys();
            if (levelItem != 0 && rowItem != 0) {
                setMenuItem(levelItem, 1, 0, 0);
                setMenuItem(rowItem, 2, 0, 0);
                setSoftKeysEnabled(true);
            }
        }
        // If neither entry is found, secondSlotElement, firstSlotElement and the icons keep their old values.
        if (levelIndex != -1 || rowIndex != -1) {
            if (reset) {
                // State 19 is what checkPendingAction waits for before acting on activeSlot.
                gameVars[24] = 19;
            }
            // A missing slot's element and icon are cleared.
            if (rowIndex != -1) {
                secondSlotElement = rowIndex;
            } else {
                secondSlotElement = 0;
                gameVars[20] = 0;
            }
            if (levelIndex != -1) {
                firstSlotElement = levelIndex;
            } else {
                firstSlotElement = 0;
                gameVars[19] = 0;
            }
        }
        if (reset) {
            bonusElement = 0;
        }
    }


	private boolean updateActors()
	{
		boolean advanced = false;
		boolean storeOffset = false;
		// The unit is finished.
		if (this.trackTime > this.unitEnd)
		{
			++this.frameCounter;
			// The entity still has units: the next one starts where this ended.
			if (this.frameCounter < this.itemTypes[3 + (this.activeEnemy << 3)])
			{
				this.setCurrentAnim(this.frameIndices[this.itemTypes[2 + (this.activeEnemy << 3)] + this.frameCounter], this.unitEnd);
			}
			else if (this.actorData[1 + (this.activeElement << 3)] > 0)
			{
				// Otherwise the run moves to a branch of the current node.
				int element = this.activeElement;
				int previousMode = this.currentMode;
				int choice = 0;
				boolean stageChanged = false;
				if (this.elementType == 1 && gameVars[12] != 1)
				{
					// These hold the old position for now. The storeOffset block at the end subtracts the new one,
					// leaving the change made by this call (old 500, new 470 gives 30).
					this.cameraDriftX = this.figureX;
					this.cameraDriftY = this.figureY;
					storeOffset = true;
				}

				// A chosen bonus branch jumps straight to its element.
				if (this.bonusElement != 0 && (this.elementType == 6 || gameVars[21] == 5) && !this.choiceDeferred)
				{
					// -1 means: jump straight to the bonus element without picking a branch
					choice = -1;
					element = this.bonusElement;
				}
				else if (this.findSpecialTarget(this.activeElement, 0) != -1)
				{
					// A node with a special target takes the branch chosen by the key panels.
					this.choiceDeferred = false;
					choice = this.comboIndex;
					this.comboIndex = 0;
				}
				else if (this.elementType == 5)
				{
					// On a balance element, bounceCount decides: 1 (kept balance) takes branch 1,
					// 0 takes branch 0.
					choice = this.bounceCount;
					this.bounceCount = 0;
				}
				else if (this.elementType == 4 || this.elementType == 1)
				{
					this.choiceDeferred = false;
				}

				// A choice beyond the node's branches falls back to branch 0.
				if (choice >= this.actorData[1 + (this.activeElement << 3)])
				{
					choice = 0;
				}

				this.actionType = this.elementType;
				short branchCount;
				byte itemKind;
				// Follows the chosen branch, then branch 0 of any type 2 node with branches, so
				// choice markers are passed through. A type 3 entry jumps to its stage row and
				// ends the walk on that row's first node.
				do
				{
					if (choice != -1)
					{
						short count = this.actorData[1 + (element << 3)];
						int index = this.actorData[0 + (element << 3)] + choice;
						int rowStart = this.rowOffsets[0 + (this.currentRow << 2)];
						if (count > 1)
						{
							element = rowStart + this.levelStarts[index];
						}
						else
						{
							element = rowStart + index;
						}
					}

					branchCount = this.actorData[1 + (element << 3)];
					short item = this.actorData[2 + (element << 3)];
					if ((itemKind = this.itemTypes[0 + (item << 3)]) == 3)
					{
						this.currentStage = this.itemTypes[5 + (item << 3)];
						byte rowInStage = this.itemTypes[6 + (item << 3)];
						this.currentRow = this.stageRows[0 + (this.currentStage << 1)] + rowInStage;
						element = this.rowOffsets[0 + (this.currentRow << 2)];
						this.currentMode = this.rowOffsets[2 + (this.currentRow << 2)];
						stageChanged = true;
					}

					choice = 0;
				}
				while (branchCount > 0 && itemKind == 2);

				// The new element, enemy and unit all start at the old unitEnd, so the clock runs
				// on without a gap.
				this.setActiveElement(element);
				this.setActiveUnit(this.actorData[2 + (this.activeElement << 3)], this.unitEnd);
				this.setCurrentAnim(this.frameIndices[this.itemTypes[2 + (this.activeEnemy << 3)]] + this.frameCounter, this.unitEnd);
				// A new map mode reloads the map.
				if (previousMode != this.currentMode && this.currentMode != -1)
				{
					this.loadStage(this.currentMode);
				}

				// After a stage jump the camera follows again and the soft keys are rebuilt.
				if (stageChanged)
				{
					this.cameraHeld = false;
					this.refreshSelection(true);
				}

				advanced = true;
			}
		}

		// While jumping to a bonus branch, the panels close and the meter shrinks away.
		if ((this.elementType == 6 || gameVars[21] == 5) && this.bonusElement != 0 && !this.choiceDeferred)
		{
			this.cameraHeld = true;
			for (int slot = 0; slot < MAX_SLOT; slot++)
			{
				int base = slot << 4;
				switch (this.eventSlots[base])
				{
					case 1:
					case 6:
						this.eventSlots[base] = 0;
						break;
					case 18:
					case 51:
					case 52:
						this.eventSlots[base] = 53;
						break;
					default:
						break;
				}
			}

			switch (gameVars[21])
			{
				case 51:
				case 82:
					gameVars[21] = 84;
					break;
				case 65:
					gameVars[21] = 0;
					break;
				default:
					break;
			}
		}

		// Position is the node position plus the path offset.
		this.figureX = this.actorData[3 + (this.activeElement << 3)] * 10;
		this.figureY = this.actorData[4 + (this.activeElement << 3)] * 10;
		// progress is the 16.16 fraction of elementScale: 500 ms into 1000 gives 32768.
		if (this.pathLength > 0)
		{
			// progress along the path in 16.16 fixed point
			int progress = (this.trackTime - this.enemyStart << 16) / this.elementScale;
			int from = this.pathStart;
			int to = this.pathStart + 1;
			// Finds the path segment whose time keys bracket progress.
			for (int k = 1; k < this.pathLength; k++)
			{
				to = this.pathStart + k;
				if (progress >= this.edgeIds[from] && progress < this.edgeIds[to])
				{
					break;
				}

				from = to;
			}

			int elapsed = progress - this.edgeIds[from];
			int span;
			int offsetX;
			int offsetY;
			if ((span = this.edgeIds[to] - this.edgeIds[from]) > 0)
			{
				// Linear blend inside the segment: from x 10 to 30 (tenths) at half the span gives
				// 100 + 100 = 200 world units.
				offsetX = this.edgeLinks[0 + (from << 1)] * 10 + (this.edgeLinks[0 + (to << 1)] - this.edgeLinks[0 + (from << 1)]) * 10 * elapsed / span;
				offsetY = this.edgeLinks[1 + (from << 1)] * 10 + (this.edgeLinks[1 + (to << 1)] - this.edgeLinks[1 + (from << 1)]) * 10 * elapsed / span;
			}
			else
			{
				offsetX = this.edgeLinks[0 + (to << 1)] * 10;
				offsetY = this.edgeLinks[1 + (to << 1)] * 10;
			}

			// on higher difficulty, blend with the second path that follows the first one
			if (difficultyTable[2] > 1 && (this.itemTypes[1 + (this.activeEnemy << 3)] & 32) != 0)
			{
				// The second path follows the first pathLength points in the tables.
				int altProgress = (this.trackTime - this.enemyStart << 16) / this.elementScale;
				// The second path's points directly follow the first path's pathLength points in
				// edgeIds and edgeLinks.
				int altFrom = this.pathStart + this.pathLength;
				int altTo = this.pathStart + this.pathLength + 1;
				for (int k = 1; k < this.pathLength; k++)
				{
					altTo = this.pathStart + k + this.pathLength;
					if (altProgress >= this.edgeIds[altFrom] && altProgress < this.edgeIds[altTo])
					{
						break;
					}

					altFrom = altTo;
				}

				int altElapsed = altProgress - this.edgeIds[altFrom];
				int altSpan;
				int altX;
				int altY;
				if ((altSpan = this.edgeIds[altTo] - this.edgeIds[altFrom]) > 0)
				{
					altX = this.edgeLinks[0 + (altFrom << 1)] * 10
							+ (this.edgeLinks[0 + (altTo << 1)] - this.edgeLinks[0 + (altFrom << 1)]) * 10 * altElapsed / altSpan;
					altY = this.edgeLinks[1 + (altFrom << 1)] * 10
							+ (this.edgeLinks[1 + (altTo << 1)] - this.edgeLinks[1 + (altFrom << 1)]) * 10 * altElapsed / altSpan;
				}
				else
				{
					altX = this.edgeLinks[0 + (altTo << 1)] * 10;
					altY = this.edgeLinks[1 + (altTo << 1)] * 10;
				}

				// Rating 2 uses 3/4 of the main path and 1/4 of the alternate; rating 5 uses only
				// the alternate.
				offsetX = (5 - difficultyTable[2]) * offsetX + (difficultyTable[2] - 1) * altX >> 2;
				offsetY = (5 - difficultyTable[2]) * offsetY + (difficultyTable[2] - 1) * altY >> 2;
			}

			// Mirrored nodes walk the path in -x.
			if (this.actorData[5 + (this.activeElement << 3)] != 0)
			{
				this.figureX -= offsetX;
			}
			else
			{
				this.figureX += offsetX;
			}

			this.figureY += offsetY;
		}

		// Completes the drift as old position minus new, which decayOffsets then eases out.
		if (storeOffset)
		{
			this.cameraDriftX -= this.figureX;
			this.cameraDriftY -= this.figureY;
		}

		return advanced;
	}

	private void loadStage(int stage)
	{
		for (int i = 0; i < 6; i++)
		{
			this.frameData[i] = null;
		}

		// Clears all six layers first, so a layer without data for this mode stays empty.
		this.frameCount = 0;
		this.loadedStage = stage;
		if (this.animOffsets == null)
		{
			this.animOffsets = GameMidlet.loadIntArray(76);
		}

		// Six resource ids per mode, one per layer; -1 means none.
		int[] tracks = GameMidlet.loadIntArray(101);

		for (int offset = 0; offset < 6; offset++)
		{
			if (tracks[stage * 6 + offset] != -1)
			{
				this.frameData[offset] = GameMidlet.loadResourceBytes(tracks[stage * 6 + offset]);
			}
		}

		// Twelve tilesets with their index tables; tileset k serves layer k % 6 and cache row k +
		// 2.
		tracks = GameMidlet.loadIntArray(114);
		int[] tracksData = GameMidlet.loadIntArray(115);

		for (int offset = 0; offset < 12; offset++)
		{
			if (tracks[offset] != -1)
			{
				byte[] tileset = GameMidlet.loadResourceBytes(tracks[offset]);
				byte[] tracksImages = GameMidlet.loadResourceBytes(tracksData[offset]);
				// Only tiles that the layer's records use are decoded.
				boolean[] needed = new boolean[tracksImages.length >> 1];
				int layer = offset % 6;
				if (this.frameData[layer] != null && this.layerFlags[layer + 1] == 1)
				{
					// mark every tile that the layer's entities refer to
					int table = ((this.mapMeta[layer << 1] & 255) << 8 | this.mapMeta[(layer << 1) + 1] & 255) + 1;
					int length = this.frameData[layer].length;
					byte flags;
					for (int pos = 0; pos < length; pos += 7 + (flags & 1) * (2 + ((this.frameData[layer][pos] & 128) >> 5)))
					{
						// The low 6 bits of a record's first byte are the entity id. Bit 6 is the
						// mark set by flagEntity and by the item pickup in updateState.
						int id = this.frameData[layer][pos] & 63;
						int entry = (this.mapMeta[table + (id << 1)] & 255) << 8 | this.mapMeta[table + (id << 1) + 1] & 255;
						flags = this.mapMeta[entry];
						needed[id] = true;
						// Slope strips also need the two cap tiles that follow their id.
						if ((flags & 4) != 0)
						{
							needed[id + 1] = true;
							needed[id + 2] = true;
						}
					}
				}

				this.allocImageRow(14, tracksImages.length >> 1, offset + 2);

				for (int tile = 0; tile < tracksImages.length >> 1; tile++)
				{
					// Tile offsets are 2-byte starts; a tile's length is the next start minus its
					// own, or the rest of the tileset for the last one. Empty tiles are skipped.
					int start = ((tracksImages[tile << 1] & 255) << 8) + (tracksImages[(tile << 1) + 1] & 255);
					if ((tile + 1 < tracksImages.length >> 1
							? ((tracksImages[tile + 1 << 1] & 255) << 8) + (tracksImages[(tile + 1 << 1) + 1] & 255) - start : tileset.length - start)
							> 0)
					{
						// A tile is decoded only when needed and missing; a loaded tile that is no
						// longer needed is freed.
						if (needed[tile] && this.getImageDimension(offset + 2, tile, 0) == 0)
						{
							// The image data begins 2 bytes after the tile start.
							decodeImage(tileset, start + 2);
							int row = offset + 2;
							this.allocImageRow(14, tracksImages.length >> 1, row);
							// The last argument is read from the palette, so it must be computed
							// before decodedPalette is cleared below.
							byte[] png = this.buildPng(
									imageWidth,
									imageHeight,
									8,
									decodedPixels,
									decodedPalette,
									decodedPalette[0] == -1 && decodedPalette[1] == 0 && decodedPalette[2] == -1);
							this.imageCache[row][tile] = Image.createImage(png, 0, png.length);
							decodedPalette = null;
							decodedPixels = null;
						}
						else if (!needed[tile] && this.getImageDimension(offset + 2, tile, 0) != 0)
						{
							this.clearImageCell(offset + 2, tile);
						}
					}
				}
			}
		}

		// Collects the outline sizes used for culling polygons.
		for (int offset = 0; offset < 6; offset++)
		{
			int table = (this.mapMeta[offset << 1] & 255) << 8 | this.mapMeta[(offset << 1) + 1] & 255;
			int count = this.mapMeta[table] & 255;
			int entry = table + 1;
			int index = 0;
			while (index < count)
			{
				int pos = (this.mapMeta[entry] & 255) << 8 | this.mapMeta[entry + 1] & 255;
				if ((this.mapMeta[pos] & 8) != 0)
				{
					// bounding box size of the entity's outline points
					int row = offset + 2;
					if (this.hitBoxes == null)
					{
						this.hitBoxes = new int[14][];
					}

					if (this.hitBoxes[row] == null)
					{
						this.hitBoxes[row] = new int[count << 4];
					}

					// Keeps the definition offset so drawScene can read the colour and points.
					this.hitBoxes[row][0 + (index << 4)] = pos;
					pos += 4;
					byte points = this.mapMeta[pos++];
					int maxX = 0;
					int maxY = 0;
					int minX = Integer.MAX_VALUE;
					int minY = Integer.MAX_VALUE;

					for (int point = 0; point < points; point++)
					{
						int x = this.mapMeta[pos++] << 8 | this.mapMeta[pos++] & 255;
						int y = this.mapMeta[pos++] << 8 | this.mapMeta[pos++] & 255;
						if (x > maxX)
						{
							maxX = x;
						}
						if (x < minX)
						{
							minX = x;
						}

						if (y > maxY)
						{
							maxY = y;
						}
						if (y < minY)
						{
							minY = y;
						}
					}

					this.hitBoxes[row][1 + (index << 4)] = maxX - minX;
					this.hitBoxes[row][2 + (index << 4)] = maxY - minY;
					decodedPalette = null;
					decodedPixels = null;
				}

				index++;
				entry += 2;
			}
		}

		// imageMap holds pairs of a cell in cache row 5 and an index into cachedImages; -1 in
		// either skips the pair.
		for (int offset = 0; offset < this.imageMap.length >> 1; offset++)
		{
			if (this.imageMap[offset << 1] != -1 && this.imageMap[1 + (offset << 1)] != -1)
			{
				this.imageCache[5][this.imageMap[offset << 1]] = cachedImages[this.imageMap[1 + (offset << 1)]];
			}
		}

		// Replays this stage's pickups so taken items stay hidden.
		for (int offset = 0; offset < this.eventCount; offset++)
		{
			if (stage == (this.dirtyFlags[offset] >> 16 & 255))
			{
				if ((this.dirtyFlags[offset] & 1073741824) != 0)
				{
					this.flagEntity(this.dirtyFlags[offset] & 65535);
				}
				else
				{
					this.frameData[3][this.dirtyFlags[offset] & 65535] |= 64;
				}
			}
		}

		// If the special-item goal was already earned in this mode and level, item 8 is hidden.
		int offset = ((gameVars[12] << 2) + gameVars[11] << 1) + 1;
		if (offset >= 0 && (this.bestScores[offset] & 16) != 0)
		{
			this.flagEntity(8);
		}
	}

	private void flagEntity(int target)
	{
		if (this.frameData[3] == null)
		{
			return;
		}

		// Layer 3's entity table, as in drawScene.
		int table = ((this.mapMeta[6] & 255) << 8 | this.mapMeta[7] & 255) + 1;
		int length = this.frameData[3].length;
		byte flags;

		for (int i = 0; i < length; i += 7 + (flags & 1) * (2 + ((this.frameData[3][i] & 128) >> 5)))
		{
			int id = this.frameData[3][i] & 63;
			int entry = (this.mapMeta[table + (id << 1)] & 255) << 8 | this.mapMeta[table + (id << 1) + 1] & 255;
			flags = this.mapMeta[entry];
			// Every record of the target id is hidden, not just the first.
			if (id == target)
			{
				this.frameData[3][i] |= 64;
			}
		}
	}

	private void loadResources()
	{
		this.jointParents = GameMidlet.loadResourceBytes(67);
		this.boneLengths = GameMidlet.loadResourceBytes(68);
		this.frameRecords = GameMidlet.loadResourceBytes(70);
		this.partRecords = GameMidlet.loadResourceBytes(69);
		this.animIds = new int[18];
		// The first 48 bytes are the group table; part record offsets start after it.
		int offset = 48;

		// partRecords opens with 12 four-byte group entries (48 bytes). Then come 18 records of 4
		// bytes, plus 2 for flag bit 0 and 2 for flag bit 1.
		for (int index = 0; index < 18; index++)
		{
			this.animIds[index] = offset;
			offset++;
			byte flags = this.partRecords[offset++];
			offset += 2;
			if ((flags & 1) != 0)
			{
				offset += 2;
			}

			if ((flags & 2) != 0)
			{
				offset += 2;
			}
		}

		this.poseFrames = GameMidlet.loadResourceBytes(71);
		this.animStarts = GameMidlet.loadShortArray(72);
		this.animData = GameMidlet.loadResourceBytes(73);
		byte[] imageChunk = GameMidlet.loadResourceBytes(74);
		this.animFrames = new int[24][][];
		int varOffset = 0;

		for (int group = 0; group < 12; group++)
		{
			// Each group's 2-byte offset into frameRecords, where its count of image sets starts.
			int groupOffset = (this.partRecords[group << 2] & 255) << 8 | this.partRecords[(group << 2) + 1] & 255;
			byte numImages = this.frameRecords[groupOffset];
			this.animFrames[group] = new int[numImages][];

			for (int image = 0; image < numImages; image++)
			{
				// Cells stored per image set (byte 2 of its 7-byte record); each cell has four
				// bound bytes.
				byte imgSections = this.frameRecords[groupOffset + image * 7 + 2];
				this.animFrames[group][image] = new int[imgSections << 2];

				for (int i = 0; i < imgSections << 2; i++)
				{
					this.animFrames[group][image][i] = imageChunk[varOffset++];
				}

				int bytesForSections;
				// A 2-byte length follows the bounds; zero means the set has no picture data.
				if ((bytesForSections = (imageChunk[varOffset++] & 255) << 8 | imageChunk[varOffset++] & 255) != 0)
				{
					decodeImage(imageChunk, varOffset);
					varOffset += bytesForSections;

					if (this.frameSizes == null)
					{
						this.frameSizes = new int[24][];
					}

					if (this.frameSizes[group] == null)
					{
						this.frameSizes[group] = new int[numImages << 1];
					}

					// The decoded picture is a strip of equal cells side by side.
					this.frameSizes[group][image << 1] = imageWidth / imgSections;
					this.frameSizes[group][(image << 1) + 1] = imageHeight;

					if (this.imageBank == null)
					{
						this.imageBank = new Image[24][][];
					}

					if (this.imageBank[group] == null)
					{
						this.imageBank[group] = new Image[numImages][];
					}

					if (this.imageBank[group][image] == null)
					{
						this.imageBank[group][image] = new Image[imgSections];
					}

					// cut each section out of the decoded strip and turn it into its own image
					for (int i = 0; i < imgSections; i++)
					{
						int sectionX = i * this.frameSizes[group][image << 1];
						int left = this.animFrames[group][image][i << 2] & 255;
						int top = this.animFrames[group][image][(i << 2) + 1] & 255;
						int right = this.animFrames[group][image][(i << 2) + 2] & 255;
						int bottom = this.animFrames[group][image][(i << 2) + 3] & 255;
						// Each cell is cropped to its bounds and becomes its own image.
						int width = right + 1 - left;
						int height = bottom + 1 - top;
						byte[] section = new byte[(right + 1 - left) * (bottom + 1 - top)];

						for (int y = 0; y < height; y++)
						{
							for (int x = 0; x < width; x++)
							{
								section[y * width + x] = decodedPixels[(top + y) * imageWidth + left + x + sectionX];
							}
						}

						byte[] png = this.buildPng(
								width,
								height,
								8,
								section,
								decodedPalette,
								decodedPalette[0] == -1 && decodedPalette[1] == 0 && decodedPalette[2] == -1);
						this.imageBank[group][image][i] = Image.createImage(png, 0, png.length);
					}
				}
			}
		}

		byte[] groupData;
		// When this resource is missing, drawOrders, drawOrder and drawOrderSwitches keep their
		// previous values.
		if ((groupData = GameMidlet.loadResourceBytes(75)) != null)
		{
			int pos = 0;
			// Draw-order data: group count and size, then entries of a group id plus its part
			// order, then switch lists.
			byte groupCount = groupData[pos++];
			byte groupSize = groupData[pos++];
			this.drawOrders = new int[groupCount][];

			for (int i = 0; i < groupCount; i++)
			{
				byte groupId = groupData[pos++];
				// Ids index the table, so each must be below groupCount, and id 0 must appear for
				// drawOrder.
				this.drawOrders[groupId] = new int[groupSize];

				for (int j = 0; j < groupSize; j++)
				{
					this.drawOrders[groupId][j] = groupData[pos++];
				}
			}

			this.drawOrder = this.drawOrders[0];
			byte advanceCount = groupData[pos++];
			this.drawOrderSwitches = new int[advanceCount][];

			for (int i = 0; i < advanceCount; i++)
			{
				byte length = groupData[pos++];
				this.drawOrderSwitches[i] = new int[length];

				for (int j = 0; j < length; j++)
				{
					byte high = groupData[pos++];
					byte low = groupData[pos++];
					// A switch packs its key index in the high half and the order id in the low
					// half.
					this.drawOrderSwitches[i][j] = high << 16 | low & 0xff;
				}
			}
		}

		decodedPalette = null;
		decodedPixels = null;
	}

	// Unpacks a palette image: decodedPalette gets the RGB palette, decodedPixels one palette index per pixel.
	private static void decodeImage(byte[] data, int offset)
	{
		// Header: 16-bit width and height, palette size minus one, then 3 bytes per colour.
		imageWidth = (data[offset++] & 255) << 8 | data[offset++] & 255;
		imageHeight = (data[offset++] & 255) << 8 | data[offset++] & 255;
		int imageSize = imageWidth * imageHeight;
		decodedPalette = new byte[(paletteSize = (data[offset++] & 255) + 1) * 3];

		for (int i = 0; i < paletteSize * 3; ++i)
		{
			decodedPalette[i] = data[offset++];
		}

		decodedPixels = new byte[imageWidth * imageHeight];
		// Two colours use nibble runs: 0x32 gives three pixels of 1 then two of 0.
		if (paletteSize == 2)
		{
			// two colours: each byte holds a run of ones (high nibble) then a run of zeros (low nibble)
			int pixel = 0;
			while (pixel < imageSize)
			{
				for (int run = (data[offset] & 240) >> 4; run > 0; run--)
				{
					decodedPixels[pixel++] = 1;
				}

				for (int run = data[offset] & 15; run > 0; run--)
				{
					decodedPixels[pixel++] = 0;
				}

				++offset;
			}
		}
		else
		{
			// Bits per index for the smaller palettes; the two-colour case never reaches here.
			int bits = 8;
			if (paletteSize <= 2)
			{
				bits = 1;
			}
			else if (paletteSize <= 4)
			{
				bits = 2;
			}
			else if (paletteSize <= 16)
			{
				bits = 4;
			}

			// A zero flag byte selects run-length data.
			if (data[offset++] == 0)
			{
				// run-length encoded pixels
				int pixel = 0;
				while (pixel < imageSize)
				{
					byte color;
					int run;
					// 8-bit colours use a colour byte and a run-minus-one byte; smaller ones share
					// a byte. With 4 bits, 0x5A is colour 5 for 11 pixels.
					if (bits == 8)
					{
						color = data[offset++];
						run = (data[offset++] & 255) + 1;
					}
					else
					{
						color = (byte) ((data[offset] & 255) >> 8 - bits);
						run = (data[offset++] & (1 << 8 - bits) - 1) + 1;
					}

					for (int i = 0; i < run; ++i)
					{
						decodedPixels[pixel++] = color;
					}
				}
			}
			else
			{
				// packed pixels, lowest bits first
				int mask = (1 << bits) - 1;

				for (int i = 0; i < imageSize; ++i)
				{
					// Packed pixels are read from the low bits of each byte: with 4 bits, pixel 1
					// is the high nibble of byte 0.
					decodedPixels[i] = (byte) (data[offset + (i * bits >> 3)] >> (i * bits & 7) & mask);
				}
			}
		}
	}

	private int getEntityAttr(int type, int entity, int attr)
	{
		// Reads field attr of the entity's 16-int record in the hitBoxes row.
		return this.hitBoxes[type][attr + (entity << 4)];
	}

    public void startThread() {
        if (GameMidlet.gameThread == null) {
            GameMidlet.gameThread = new Thread(this);
            // Lowest thread priority, below the loader's normal priority.
            GameMidlet.gameThread.setPriority(1);
            GameMidlet.gameThread.start();
        }
    }

    /**
     * The loop checks gameThread each frame and ends once it is null.
     */
    public static void stopThread() {
        GameMidlet.gameThread = null;
    }

    /**
     * One Runnable serves two threads: the main loop when running on GameMidlet.gameThread, and
     * the loader (stage loaderStage) otherwise.
     */
    public void run() {
        if (Thread.currentThread() == GameMidlet.gameThread) {
            long frameMs = 0L;
            lastTickMs = System.currentTimeMillis();
            while (GameMidlet.gameThread != null) {
                long now = System.currentTimeMillis();
                frameMs = now - lastTickMs;
                lastTickMs = now;
                // Wall time since the last reset, used by the boot waits.
                elapsedMs += frameMs;
                // A pending state is applied only at frame start and only when no loader is alive;
                // the loader is started here, after the loading state is applied.
                if ((loaderThread == null || !loaderThread.isAlive()) && hasPendingState) {
                    currentState = pendingState;
                    pendingState = 0;
                    hasPendingState = false;
                    catchUpAllowed = false;
                    cheatMask = 0;
                    // Soft keys work only in interactive states.
                    if ((currentState & 0xF0000000) != 0) {
                        setSoftKeysEnabled((currentState & 0xF0000000) == 0x20000000);
                    }
                    if (loaderPending) {
                        loaderPending = false;
                        loaderThread.start();
                    }
                }
                // Releases take effect one frame late, so a key tapped within a frame still shows
                // as held for that frame.
                heldKeys &= ~releasedKeys;
                releasedKeys = 0L;
                // After hideNotify the next dispatch opens the pause menu (dispatchEvent: paused).
                if (pausePending) {
                    pausePending = false;
                    paused = true;
                    heldKeys = pressedKeys = releasedKeys = 0L;
                    continue;
                }
                // Negative or very long gaps, such as after a pause, skip input for this frame.
                if (frameMs >= 0L && frameMs < 500L) {
                    try {
                        long held = heldKeys;
                        long pressed = pressedKeys;
                        pressedKeys = 0L;
                        // Bits 0x4000 and 0x8000 are the soft keys -7 and -6 of keyCodeTable.
                        if ((pressed & 0x4000L) != 0L && softKeysEnabled) {
                            if (findActiveSlot(0)) continue;
                        } else if ((pressed & 0x8000L) != 0L && softKeysEnabled) {
                            if (findActiveSlot(1)) continue;
                        }
                        // While hidden, no input is processed and nothing is painted.
                        if (!suspended) {
                            onInput(frameMs, currentState, held, pressed);
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
                // Paints the frame at once with the state just updated.
                if (!suspended) {
                    repaint();
                    serviceRepaints();
                }
                // A frame of 20 ms at least: onInput scales play time by 235/256 in whole
                // milliseconds, so back-to-back frames of 0 or 1 ms would stop the game clock.
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                }
            }
        } else {
            // Loader thread.
            pausePending = false;
            try {
                switch (loaderStage) {
                    // Boot load: fonts, menu images, language codes, cheat table and the saved
                    // progress.
                    case -1:
                        app.markStarted();
                        GameMidlet.loadResourceFile(1);
                        cheatCount = 0;
                        cheatCodes = new int[10];
                        // key sequences, one keypad digit per nibble
                        cheatCodes[cheatCount++] = 0x3733;
                        cheatCodes[cheatCount++] = 0x773339;
                        cheatCodes[cheatCount++] = 0x62457;
                        cheatCodes[cheatCount++] = 0x737843;
                        cheatCodes[cheatCount++] = 0x463863;
                        intTable = GameMidlet.loadIntArray(91);
                        app.loadSettings();
                        GameMidlet.initTables();
                        fontIndex = GameMidlet.loadTextItem(28);
                        // Line height of the bitmap font; [5] is the height of the HUD row the
                        // mode-1 label is centred on, drawn in the same font.
                        gameVars[4] = GameMidlet.textSpacing[fontIndex];
                        gameVars[5] = gameVars[4];
                        images[1] = GameMidlet.loadImage(19);
                        images[2] = GameMidlet.loadImage(20);
                        images[0] = GameMidlet.loadImage(18);
                        images[4] = GameMidlet.loadImage(22);
                        // The menu pictures: levels, lock, arrows, star, check mark, empty star.
                        for (int i = 4; i <= 12; i++) {
                            cachedImages[i] = GameMidlet.loadImage(26 + i);
                        }
                        cachedImages[14] = GameMidlet.loadImage(43);
                        cachedImages[15] = GameMidlet.loadImage(57);
                        cachedImages[46] = GameMidlet.loadImage(58);
                        packedLanguageCodes = GameMidlet.loadShortArray(17);
                        languageCodes = new String[packedLanguageCodes.length];
                        for (int i = 0; i < packedLanguageCodes.length; i++) {
                            // Two chars per short, high byte first.
                            char[] chars = { (char) ((packedLanguageCodes[i] & 0xFF00) >> 8), (char) (packedLanguageCodes[i] & 0xFF) };
                            languageCodes[i] = new String(chars);
                        }
                        // languageIndex must be known when state 0x20000000 is dispatched (-1 asks
                        // for the language).
                        load();
                        break;
                    // Stage -5 loads the boot pictures and restarts the wait clock; 1 and -2 load
                    // single pictures.
                    case -5:
                        images[3] = GameMidlet.loadImage(21);
                        images[5] = GameMidlet.loadImage(23);
                        images[6] = GameMidlet.loadImage(25);
                        images[7] = GameMidlet.loadImage(24);
                        backgroundImage = GameMidlet.loadImage(26);
                        elapsedMs = 0L;
                        break;
                    case 1:
                        backgroundImage = GameMidlet.loadImage(27);
                        break;
                    case -2:
                        buttonImageB = GameMidlet.loadImage(29);
                        GameMidlet.releaseResource();
                        break;
                    // Stage 2 starts a run, 3 writes the save, and 4 loads the play resources.
                    case 2:
                        resetGame();
                        GameMidlet.releaseResource();
                        break;
                    case 3:
                        save();
                        // Deferred screens (pendingScreen) wait for this.
                        unsavedChanges = false;
                        break;
                    case 4:
                        backgroundImage = null;
                        System.gc();
                        loadResources();
                        loadLevelData();
                        counts = GameMidlet.loadIntArray(39);
                        goalCoins = GameMidlet.loadShortArray(41);
                        dataBuffer = GameMidlet.loadResourceBytes(40);
                        activeIds = GameMidlet.loadShortArray(42);
                        initGlyphTables();
                        break;
                }
            } catch (IOException e) {
            }
            // A cancelled loader leaves the state alone.
            if (loaderCancelled) {
                loaderCancelled = false;
                return;
            }
            loaderThread = null;
            // Turns the loading state into the interactive one with the same sub-state.
            startGame();
        }
    }

    /**
     * The new state is applied by the main loop at the start of its next frame. Changing the low
     * 16 bits clears the soft keys; leaving a loading state cancels a live loader.
     */
    public void setState(int state) {
        // Changing the sub-state clears the soft keys, so each screen or step sets its own.
        if ((currentState & 0xFFFF) != (state & 0xFFFF)) {
            clearSoftKeys();
        }
        // A state still pending counts as current, so calls in one frame build on each other.
        if (hasPendingState) {
            currentState = pendingState;
        }
        // Leaving a loading state: a running loader is told not to finish, and one not yet started
        // is dropped.
        if ((currentState & 0xF0000000) == 0x10000000) {
            synchronized (lock) {
                if (loaderThread != null && loaderThread.isAlive()) {
                    loaderCancelled = true;
                }
                loaderPending = false;
            }
        }
        pendingState = state;
        hasPendingState = true;
        catchUpAllowed = false;
    }

    /**
     * Keeps the upper 20 bits of the state and replaces the sub-state.
     */
    private void setLowState(int state) {
        // Keeps mode and section and swaps the low 12 bits: 0x20002001 with 5 gives 0x20002005.
        if (hasPendingState) {
            currentState = pendingState;
        }
        setState(currentState & -4096 | state);
    }

    private void startGame() {
        // Clears keys so that a press does not carry over into the new state.
        heldKeys = pressedKeys = releasedKeys = 0L;
        if (hasPendingState) {
            currentState = pendingState;
        }
        setState(currentState & 0x0FFFFFFF | 0x20000000);
    }

    private void startThread(int stage) {
        synchronized (lock) {
            // No new loader while a cancelled one is still running.
            if (loaderCancelled) {
                return;
            }
            loaderStage = stage;
            if (hasPendingState) {
                currentState = pendingState;
            }
            // Loading keeps the sub-state; run starts the thread once the state is applied.
            setState(currentState & 0x0FFFFFFF | 0x10000000);
            loaderThread = new Thread(this);
            loaderThread.setPriority(5);
            loaderPending = true;
        }
    }

    /**
     * Needs the current entry plus one to return to; the earlier screen is re-entered with its
     * saved cursor.
     */
    private void popState() {
        if (stackDepth > 1) {
            // Stack [452, 424, 336] at depth 3 drops to depth 1; 424 is re-entered (depth 2) with
            // its saved cursor.
            stackDepth -= 2;
            int slot = historyStack[stackDepth];
            changeScreen(screenHistory[stackDepth]);
            currentSlotCount = slot;
        }
    }

    private void clearSoftKeys() {
        setSoftKeysEnabled(false);
        for (int i = 0; i < softKeyRecords.length; i++) {
            softKeyRecords[i] = 0;
        }
    }

    private void setSoftKeysEnabled(boolean on) {
        softKeysEnabled = on;
    }

    public void paint(Graphics g) {
        // Paint errors are swallowed, so a bad frame does not stop the loop.
        try {
            paintScreen(g, currentState);
        } catch (Exception e) {
        }
    }

    /**
     * Duplicate codes in keyCodeTable OR their bits together.
     */
    private int keyMask(int keyCode) {
        int mask = 0;
        for (int i = keyCodeTable.length - 1; i >= 0; i--) {
            if (keyCode == keyCodeTable[i]) {
                mask |= keyBits[i];
            }
        }
        return mask;
    }

    /**
     * Each keypad key shifts its digit (* = 10, # = 11) into codeBuffer four bits at a time; any
     * other key clears it. A cheat matches only when it equals the whole buffer.
     */
    public void keyPressed(int keyCode) {
        int digit = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            digit = keyCode - KEY_NUM0;
        } else if (keyCode == KEY_STAR) {
            digit = 10;
        } else if (keyCode == KEY_POUND) {
            digit = 11;
        } else {
            codeBuffer = 0;
        }
        // Pressing 1 then 2 leaves 0x12 in the low byte; only the last eight digits fit the int.
        codeBuffer = codeBuffer << 4 | digit;
        for (int i = 0; i < cheatCount; i++) {
            if (cheatCodes[i] == codeBuffer) {
                // Bit i of cheatMask marks cheatCodes[i] as entered.
                cheatMask |= 1 << i;
                codeBuffer = 0;
                break;
            }
        }
        // Updates the key masks after the code check.
        int mask = keyMask(keyCode);
        heldKeys |= mask;
        pressedKeys |= mask;
        // A press after a release in the same frame still counts as held.
        releasedKeys &= ~mask;
    }

    /**
     * The release is applied at the next frame start.
     */
    public void keyReleased(int keyCode) {
        releasedKeys |= keyMask(keyCode);
    }

    public void showNotify() {
        // The next frame resumes input and painting.
        suspended = false;
    }

    /**
     * Only the first hide acts: it stops the sounds and has the main loop open the pause menu.
     */
    public void hideNotify() {
        if (suspended) {
            return;
        }
        suspended = true;
        stopAllSounds();
        pausePending = true;
    }

    public void commandAction(Command c, Displayable d) {
    }

    /**
     * Plays resource id on a player slot chosen by id; slot is the caller's channel (0 = music).
     * loops -1 repeats forever; releaseAtEnd releases the player when it reaches the end.
     */
    private void playSound(int slot, int id, int loops, boolean releaseAtEnd, int vol) {
        // Setting 1 of 0 mutes all sounds, and nothing starts while hidden.
        if (app.getSetting(1) == 0 || suspended) {
            return;
        }
        try {
            // Reuses a prefetched player or creates one.
            int i = loadSound(id);
            releaseFlags[i] = releaseAtEnd;
            try {
                ((VolumeControl) players[i].getControl("VolumeControl")).setLevel(vol);
            } catch (Exception e) {
            }
            // Restarts from the beginning each time.
            players[i].setMediaTime(0L);
            players[i].setLoopCount(loops);
            players[i].start();
        } catch (Exception e) {
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
        if (END_OF_MEDIA.equals(event)) {
            int i;
            for (i = 0; i < players.length; i++) {
                if (players[i] == player) {
                    break;
                }
            }
            // Players marked on start are closed at their end to free the slot.
            if (i < players.length && releaseFlags[i]) {
                releaseFlags[i] = false;
                releaseSound(soundIds[i]);
            }
        }
    }

    private int findSoundSlot(int id) {
        for (int i = 0; i < soundIds.length; i++) {
            if (soundIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The type is the resource's flags - 2 (index into mimeTypes), or the extension of the
     * /_<id>.<ext> file found.
     */
    private int loadSound(int id) throws Exception {
        int i;
        // A new id takes the next free slot; at most six ids can be held.
        if ((i = findSoundSlot(id)) == -1) {
            i = activePlayers++;
            soundIds[i] = (short) id;
        } else if (players[i] != null) {
            // A player already created is reused as is.
            return i;
        }
        byte[] data;
        int type;
        if ((data = GameMidlet.loadResourceBytes(id)) == null) {
            for (type = 0; type < mimeTypes.length; type++) {
                if ((data = GameMidlet.readResource(GameMidlet.resourcePath(id, resourceNames[type]))) != null) {
                    break;
                }
            }
            if (data == null) {
                throw new IOException();
            }
        } else {
            // A packed resource gives its type from its flags; otherwise files are tried in
            // mimeTypes order.
            type = GameMidlet.getResFlags() - 2;
        }
        mimeIndex[i] = type;
        playerStreams[i] = new ByteArrayInputStream(data);
        players[i] = Manager.createPlayer(playerStreams[i], mimeTypes[type]);
        players[i].addPlayerListener(this);
        // Prefetching lets start begin at once.
        players[i].prefetch();
        return i;
    }

    private void releaseSound(int id) {
        int i;
        if ((i = findSoundSlot(id)) != -1) {
            try {
                // Closing frees the player; the slot keeps its id for reuse.
                players[i].close();
                players[i] = null;
                playerStreams[i] = null;
            } catch (Exception e) {
            }
        }
    }

    public void releaseAllPlayers() {
        for (int i = 0; i < soundIds.length; i++) {
            // Slots never assigned still have id 0 and are skipped.
            if (soundIds[i] != 0) {
                releaseSound(soundIds[i]);
            }
        }
    }

    /**
     * One failing stop ends the loop, leaving later players playing.
     */
    public void stopAllSounds() {
        try {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].stop();
                }
            }
        } catch (Exception e) {
        }
    }

    private void vibrate(long ms) {
        try {
            // Setting 2 of 0 turns vibration off.
            if (app.getSetting(2) == 0) {
                return;
            }
            Display.getDisplay(app).vibrate((int) ms);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces only the first match and returns s itself when there is none.
     */
    private static String replace(String s, String find, String rep) {
        int i;
        if ((i = s.indexOf(find)) >= 0) {
            return new StringBuffer().append(s.substring(0, i)).append(rep).append(s.substring(i + find.length())).toString();
        }
        return s;
    }

    private static int fixedSin(int deg) {
        while (deg > 180) {
            deg -= 360;
        }
        while (deg < -180) {
            deg += 360;
        }
        // Folds the angle into -45..45 through symmetry, where the short series is accurate.
        if (deg > 135) {
            return fixedSin(180 - deg);
        }
        if (deg > 45) {
            return fixedCos(deg - 90);
        }
        if (deg < -135) {
            return -fixedSin(deg + 180);
        }
        if (deg < -45) {
            return -fixedCos(deg + 90);
        }
        // deg * 143 >> 3 approximates radians times 1024. fixedSin(30) is 536 - 24 + 0 = 512, half
        // of 1024.
        int rad = deg * 143 >> 3;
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

    /**
     * Same scaling as fixedSin; uses 1 - x^2/2 + x^4/24, so fixedCos(0) is 1024.
     */
    private static int fixedCos(int deg) {
        while (deg > 180) {
            deg -= 360;
        }
        while (deg < -180) {
            deg += 360;
        }
        if (deg > 135) {
            return -fixedCos(180 - deg);
        }
        if (deg > 45) {
            return fixedSin(90 - deg);
        }
        if (deg < -135) {
            return -fixedCos(deg + 180);
        }
        if (deg < -45) {
            return fixedSin(90 + deg);
        }
        int rad = deg * 143 >> 3;
        int s = 1024;
        int r2 = rad * rad;
        // fixedCos(30) is 1024 - 140 + 3 = 887, close to 0.866 * 1024.
        int r3 = r2 + 1024 >> 11;
        s -= r3;
        int r4 = r3 * rad / 3;
        int r5 = (r4 + 512 >> 10) * rad;
        s += r5 + 2048 >> 12;
        return s;
    }

    /**
     * Builds a palette PNG in memory: IHDR from pngHeader, PLTE, the optional tRNS of trnsChunk
     * (index 0 transparent), IDAT of stored deflate blocks, and pngEnd. px holds rows of
     * (w * depth + 7) / 8 bytes with no filter byte; w and h must fit in 16 bits.
     */
    private static byte[] buildPng(int w, int h, int depth, byte[] px, byte[] palette, boolean trns) {
        // Each row adds one filter byte: width 10 at depth 8 gives a stride of 11.
        int stride = (w * depth + 7 >> 3) + 1;
        int rawLength = stride * h;
        // Largest multiple of the row stride up to 64000, so stored blocks hold whole rows.
        int blockSize = 64000 / stride * stride;
        // Size: 29 bytes of header plus its CRC, PLTE with 12 bytes of overhead, the optional
        // 13-byte tRNS, IDAT (18 bytes of overhead plus 5 per block plus the data) and 12 for
        // IEND.
        byte[] png = new byte[33 + (12 + palette.length) + (trns ? 13 : 0)
                + (18 + 5 * ((rawLength + blockSize - 1) / blockSize) + rawLength) + 12];
        System.arraycopy(pngHeader, 0, png, 0, 29);
        // Writes width and height as 16-bit values and the bit depth into the header.
        png[18] = (byte) (w >> 8);
        png[19] = (byte) w;
        png[22] = (byte) (h >> 8);
        png[23] = (byte) h;
        png[24] = (byte) depth;
        int cur = 29;
        // CRC of the header chunk's type and data, the 17 bytes before cur.
        cur = writeInt(png, cur, crc32(png, cur, 17));
        cur = writeInt(png, cur, palette.length);
        // "PLTE"
        cur = writeInt(png, cur, 1347179589);
        System.arraycopy(palette, 0, png, cur, palette.length);
        cur += palette.length;
        cur = writeInt(png, cur, crc32(png, cur, palette.length + 4));
        if (trns) {
            System.arraycopy(trnsChunk, 0, png, cur, 13);
            cur += 13;
        }
        // IDAT length: the data, 2 zlib bytes, 4 checksum bytes and 5 per block.
        cur = writeInt(png, cur, rawLength + 6 + 5 * ((rawLength + blockSize - 1) / blockSize));
        // "IDAT", then the zlib header
        cur = writeInt(png, cur, 1229209940);
        png[cur++] = 120;
        png[cur++] = -38;
        for (int i = 0; i < rawLength; i += blockSize) {
            int blockLen;
            // Blocks hold whole rows, since blockSize is a multiple of the stride.
            if ((blockLen = rawLength - i) > blockSize) {
                blockLen = blockSize;
            }
            // Stored block: final flag, then the length little-endian and its one's complement.
            png[cur++] = (byte) (blockLen + i == rawLength ? 1 : 0);
            png[cur++] = (byte) blockLen;
            png[cur++] = (byte) (blockLen >> 8);
            png[cur++] = (byte) ~blockLen;
            png[cur++] = (byte) (~blockLen >> 8);
            // Copies each row with its zero filter byte.
            for (int j = i / stride; j < (i + blockLen) / stride; j++) {
                // filter type 0 (none)
                png[cur++] = 0;
                System.arraycopy(px, j * (stride - 1), png, cur, stride - 1);
                cur += stride - 1;
            }
        }
        // Adler-32 over the raw bytes, skipping the 5 header bytes after every blockSize bytes.
        int dataLen = cur;
        // Span of data bytes plus the skipped block headers between them.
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
        // IDAT CRC over its type, zlib header, blocks and checksum: 4 + 2 + 5 * blocks + data + 4.
        cur = writeInt(png, cur, crc32(png, cur, 15 + rawLength + 5 * ((rawLength - 1) / blockSize)));
        // The closing chunk ends the image.
        System.arraycopy(pngEnd, 0, png, cur, 12);
        return png;
    }

    /**
     * Writes v big-endian and returns the next offset.
     */
    private static int writeInt(byte[] arr, int off, int v) {
        arr[off++] = (byte) (v >> 24);
        arr[off++] = (byte) (v >> 16);
        arr[off++] = (byte) (v >> 8);
        arr[off++] = (byte) v;
        return off;
    }

    /**
     * CRC-32 over bytes [end - length, end); crcTable is built on first use.
     */
    private static int crc32(byte[] bytes, int end, int length) {
        int remainder = -1;
        // Builds the 256-entry table for the reflected CRC-32 that PNG chunks use.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < crcTable.length; i++) {
                int r = i;
                for (int j = 0; j < 8; j++) {
                    if ((r & 1) == 1) {
                        r = -306674912 ^ r >>> 1;
                    } else {
                        r >>>= 1;
                    }
                }
                crcTable[i] = r;
            }
        }
        for (int i = end - length; i < end; i++) {
            remainder = crcTable[(remainder ^ bytes[i]) & 0xff] ^ remainder >>> 8;
        }
        // The final inversion completes the standard CRC.
        return ~remainder;
    }

    /**
     * For GameMidlet.loadImageFrames. A null palette (image without a palette resource) means the
     * pixel bytes are grey levels. Index 0 is transparent when its colour is magenta FF00FF, as for
     * buildPng's other callers.
     */
    public static Image buildPngImage(int w, int h, int depth, byte[] px, int len, byte[] palette, int alpha, int flags) {
        // The grey palette maps index k to (k, k, k), so index 0 is black and never transparent.
        if (palette == null) {
            palette = new byte[768];
            for (int i = 0; i < 768; i++) {
                palette[i] = (byte) (i / 3);
            }
        }
        byte[] png = buildPng(w, h, depth, px, palette, palette[0] == -1 && palette[1] == 0 && palette[2] == -1);
        return Image.createImage(png, 0, png.length);
    }
}
