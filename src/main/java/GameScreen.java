import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Key handling, screen navigation, menu layout and loading-screen drawing for the game canvas;
 * gameState, pressed-key masks and the image/bitmap tables are static, so they are shared by every
 * instance.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener, PlayerListener {

    private Image[][][] imageBank;
    private int     pendingScreen;
    private boolean  paused;
    private boolean   busy;
    private boolean musicEnabled;
    private boolean busy2;
    private boolean    introDone;
    private boolean  bonusReady;
    private boolean  musicPlaying;
    private boolean  confirmPending;
    private int    cursorX;
    private int    cursorY;
    private int    scrollX;
    private int    scrollY;
    private int   frameTick;
    private int    savedChecksum;
    private int    resultCode;
    private short[] labelOffsets;
    private String[] levelNames;
    private short[] codeOffsets;
    private short    codeCount;
    private byte    nameCursor;
    /**
     * -1 means the url.dat header has not been read yet; changeScreen reads it only while the
     * value is still -1, so it runs at most once per process.
     */
    private static byte gameState = -1;
    private String[] glyphSet;
    private static Image loadingImage;
    private static int   backgroundColor = 0xffffff;
    private int levelIndex;
    private boolean    lastRound;
    private boolean allUnlocked;
    private byte clearedMask;
    private static long pressedMaskA;
    private static long pressedMaskB;
    private boolean keyRepeatFlag;
    private int   drawY;
    private int    menuRowF;
    private int    activeSlot;
    private int     fontIndex;
    private int    activeTrackId;
    private boolean assetsLoaded;
    private boolean inLoading;
    private boolean      actionPressed;
    private byte[]  dataBuffer;
    private static char[] nameChars = new char[12];
    private String  currentText;
    private String[][] menuLines;
    private String[] levelTitles;
    private int menuCountR;
    private int menuCountS;
    private static char[] digitBuffer = new char[6];
    private static char[] labelBuffer = new char[4];
    private int[] fontImageIds;
    private int[] fontRecords;
    private int[] buttonCodes;
    private int   cooldown;
    private int cursorMaxX;
    private int   comboCount;
    private int   bonusValue;
    private int bonusScore;
    private int   focusCount;
    private String     pendingLabel;
    private byte[] slotBytes;
    private int     x;
    private int    y;
    private byte[] charCounts;
    private String[]        hints;
    private String           keyLabelText;
    private int    charIndex;
    private long   keyTimestamp;
    private boolean       inTimingWindow;
    private boolean keyReleased;
    private int nextAction;
    private short[] frameIndices;
    private short[]          edgeLinks;
    private int[]    edgeIds;
    private byte[]            itemTypes;
    private short[]    elementWeights;
    private int[]    elementBounds;
    private int              musicTrack;
    private int         fontIndexB;
    private int          musicPosition;
    private int            musicTempo;
    private int            baseX;
    private int          elementScale;
    private int baseX2;
    private short []  levelStarts;
    private short[]   actorData;
    private int[]       rowOffsets;
    private int[]key;
    private int    spriteX;
    private int currentMode;
    private int  currentStage;
    private int  currentRow;
    private int    activeElement;
    private int            activeEnemy;
    private int comboIndex;
    private int           bounceCount;
    private int     bonusFlag;
    private int firstRow;
    private int     currentLevel;
    private int     actionType;
    private int     livesLeft;
    private int  freezeTimer;
    private boolean        gameOverFlag;
    private boolean  actionLatched;
    private byte[]         mapData;
    private byte[]         mapMeta;
    private short[]       mapTiles;
    private byte[][]         frameData;
    private int        frameCount;
    private int        focusSlot;
    private int             flagBits;
    private int          baseLine;
    private int sfxIndex;
    private boolean firstRun;
    private int          animPhase;
    private byte[]          animData;
    private int[]   animOffsets;
    private int[]    animTimes;
    private Image[][]        imageCache;
    private int       cacheIndexA;
    private int       cacheIndexB;
    private int     cacheWidth;
    private int     cacheHeight;
    private int      cacheSlot;
    private int       cacheCount;
    private int[]   cacheSizes;
    private byte[]     headerBytes;
    private byte[]    channelPatterns;
    private byte[]          chunkBytesB;
    private byte[]        animDefs;
    private byte[]          chunkBytesD;
    private byte[]          chunkBytesE;
    private byte[]          chunkBytesF;
    private short[]           dataOffsets;
    private int[][][]          levelGrid;
    private int[]       animIds;
    private int[][]      groupTable;
    private int[][]  imageAdvances;
    private int[]           group0;
    private int          hitLeft;
    private int        hitRight;
    private int          hitTop;
    private int       hitBottom;
    private boolean levelLoaded;
    private static int    imageWidth;
    private static int    imageHeight;
    private static int    paletteSize;
    private static byte[] bitmapData;
    private static byte[]   bitmapMask;
    private byte[]   bitmapRaw;
    private int[][]    hitBoxes;
    private int[][]    frameSpacing;
    private static byte[]    pngHeader = {-119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,0,0,0,0,0,0,0,0,8,3,0,0,0};
    private static byte[] pngEnd = {0,0,0,0,73,69,78,68,-82,66,96,-126};
    private static byte[] pngHeader2 = {0,0,0,1,116,82,78,83,0,64,-26,-40,102};
    private static int[]     crcTable;
    private int[]         counts;
    private int[] eventSlots;
    private Image[]   images;
    private int[]         menuIconSizes;
    private static Image[]    cachedImages = new Image[59];
    private static int[] gameVars = new int[44];
    private static byte[]       difficultyTable = new byte[5];
    private short[]     activeFlags;
    private short[]  activeIds;
    private int[]      dirtyFlags;
    private int         eventCount;
    private boolean bgmEnabled;
    private boolean bgmPaused;
    private int[]    bestScores;
    private int[]          menuDef;
    private int             currentScreen;
    private int             currentSlotCount;
    private int[] screenHistory;
    private int[] historyStack;
    private int             stackDepth;
    private int[]        intTable;
    private int[]          fieldBuf;
    private static String[] resourceNames = new String[] { "mid", "wav", "amr", "mmf", "spf", "mp3", "bin" };
    /**
     * Indexes match resourceNames one to one; "bin" has no entry here.
     */
    private static String[] mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg" };
    private Player[]      players;
    private InputStream[] playerStreams;
    private int[]mimeIndex;
    private short[]      playerPriorities;
    private short[] playCounts;
    private boolean[]   loopFlags;
    private int            activePlayers;
    private int      cachedBytes;
    public int   gameSpeed;
    private int      loopRemaining;
    public int   targetFps;
    private int   frameBudget;
    private long  lastTickMs;
    private long  elapsedMs;
    private boolean lagged;
    private boolean suspended;
    private int          loopState;
    private Thread gameThread;
    private Object lock;
    private boolean gameStarted;
    private int     nextFlags;
    private boolean hasPendingInput;
    /**
     * Entry i is 1 << i, one bit per slot of the 26-entry keyCodeTable.
     */
    private static final int[] keyBits = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432 };
    private int[] keyCodeTable;
    private long   frameStartNanos;
    private long   frameEndNanos;
    private long   frameDeltaNanos;
    private int      codeBuffer;
    private int[] cheatCodes;
    private int              cheatCount;
    private int              cheatMask;
    private Image      backgroundImage;
    private Image buttonImageB;
    private boolean  fullScreen;
    private boolean     exitRequested;
    private static byte[] pngSignature = {-119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,0,0,0,0,0,0,0,0,8,3,0,0,0,0,0,0,0,73,69,78,68,-82,66,96,-126,0,0,0,1,116,82,78,83,0,64,-26,-40,102};
    private static int[] bitmapOffsets;
    private int auxCounter;
    private RandomSource app;
    private Graphics bufferGraphics;

    public GameScreen(RandomSource app)
    {
        // With false, key events are still delivered to the canvas key callbacks as well as to the
        // polled key state.
        super(false);
        this.app = app;
        this.lock = new Object();
        // 48-57 are the character codes of '0'-'9', 42 is '*' and 35 is '#'; the order must match
        // keyBits.
        this.keyCodeTable = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -8, 42, 48, 35, 0 };
        int[] flagMasks = { 8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216 };
        this.gameSpeed = 100;
        this.app = app;
        // The six player slots use parallel arrays, so every array below must keep length 6.
        this.players = new Player[6];
        this.playerPriorities = new short[6];
        this.loopFlags = new boolean[6];
        this.playCounts = new short[6];
        this.playerStreams = new InputStream[6];
        this.mimeIndex = new int[6];
        int[] ones = { 1, 1, 1, 1 };
        this.screenHistory = new int[8];
        this.historyStack = new int[8];
        this.fieldBuf = new int[12];
        this.eventSlots = new int[32];
        this.images = new Image[8];
        this.menuIconSizes = new int[2];
        this.bestScores = new int[24];
        this.cacheSizes = new int[50];
        this.headerBytes = new byte[25];
        this.frameData = new byte[6][];
        this.firstRun = true;
        this.animTimes = new int[] { 0, 16, 1, 18, 2, 20, 3, 22, 4, 24, 7, 47, 6, 49, 5, 51, 8, 53 };
        this.cacheIndexA = -1;
        this.actionType = 0;
        this.activeSlot = -1;
        this.fontIndex = -1;
        this.activeTrackId = -1;
        this.menuLines = new String[18][];
        this.fontImageIds = new int[] { 16, 18, 20, 22, 24 };
        this.slotBytes = new byte[71];
        this.charCounts = new byte[2];
        this.hints = new String[2];
        this.keyReleased = false;
        this.pendingScreen = -1;
    }
    private void openUrl(String url)
    {
        // WRAPPER.exit is reached only when platformRequest returns; if it throws, the exception
        // is swallowed and the game keeps running.
        try
        {
            ((MIDlet) this.app).platformRequest(url);
            WRAPPER.exit(this.app);
            return;
        }
        catch (Exception ex)
        {
            return;
        }
    }
    private String getWapLink()
    {
        // Null covers both a missing property and any exception; changeScreen skips url.dat when
        // it gets null.
        try { return ((MIDlet) app).getAppProperty("WAP-LINK"); }
        catch (Exception e) { return null; }
    }
    
    /**
     * rows only matters on the first call; later calls never resize the outer array.
     */
    private void allocImageRow(int rows, int cols, int row) {
        if (imageCache == null) imageCache = new Image[rows][];
        if (imageCache[row] == null) imageCache[row] = new Image[cols];
    }
    
    private void clearImageCell(int row, int col) {
        imageCache[row][col] = null;
    }
    
    /**
     * axis 0 gives the width, any other value the height; 0 is returned while the cell is not
     * loaded.
     */
    private int getImageDimension(int row, int col, int axis) {
        if (imageCache != null && imageCache[row] != null && imageCache[row][col] != null) {
            if (axis == 0) return imageCache[row][col].getWidth();
            return imageCache[row][col].getHeight();
        }
        return 0;
    }
    
    private void drawImageTile(Graphics g, int x, int y, int row, int col, int spare) {
        // Anchor 20 is Graphics.TOP | LEFT, so (x, y) is the tile's top-left corner.
        g.drawImage(imageCache[row][col], x, y, 20);
    }
    
    private void drawProgressBar(Graphics g, int fillColor, int trackColor) {
        g.setColor(trackColor);
        g.fillRect(40, 300, 160, 6);
        // Clearing each channel's low bit lets the sum be halved without carrying into the next
        // channel; 0xff0000 and 0x0000ff blend to 0x7f007f.
        g.setColor((fillColor & 0xfefefe) + (trackColor & 0xfefefe) >> 1);
        // The previous marker is repainted in the blended colour as a trail. Steps are 8 px,
        // matching the marker width; tick 5 gives x = 80, tick 19 ends at 200, the track's right
        // edge.
        g.fillRect(40 + 160 * this.frameTick / 20, 300, 8, 6);
        this.frameTick = (this.frameTick + 1) % 20;
        g.setColor(fillColor);
        g.fillRect(40 + 160 * this.frameTick / 20, 300, 8, 6);
        g.setColor(0);
        // drawRect covers w+1 by h+1 pixels, so 159x5 outlines the same 160x6 track.
        g.drawRect(40, 300, 159, 5);
    }
    
    private boolean checkKeyAction(int keyCode) {
        // -1 is always rejected; the remaining codes are gated by screen, state or unlock flags.
        if (keyCode == -1) return false;
        if (keyCode == 315 && currentScreen == 904 && gameVars[12] != 2) return false;
        if (keyCode == -4000) { if (gameState >= 1) return true; return false; }
        if (keyCode == 303) return allUnlocked;
        if (keyCode == 379) return keyRepeatFlag;
        return true;
    }
    
    private int changeScreen(int screenId) {
        int hi = screenId;
        // Entering any of these six screens calls setState(4096) first.
        if (hi == 452 || hi == 680 || hi == 500 || hi == 796 || hi == 424 || hi == 304) {
            setState(4096);
            if (hi == 452) {
                // 452 is the root screen: the history is emptied before it is pushed again.
                stackDepth = 0;
                buttonImageB = null;
                if (gameState == -1) {
                    GameScreen gs = this;
                    if (gs.gameState == -1) {
                        gs.gameState = 0;
                        gs.glyphSet = new String[3];
                        String wap = gs.getWapLink();
                        if (wap != null) {
                            try {
                                InputStream is;
                                // Header byte: bit 7 is the extra-string flag, bits 4-6 the entry
                                // count, the low nibble the initial gameState.
                                if ((is = gs.getClass().getResourceAsStream("/url.dat")) != null) {
                                    int b = is.read();
                                    int flag = (b & 0x80) >> 7;
                                    int count = (b & 0x70) >> 4;
                                    gs.gameState = (byte)(b & 0xf);
                                    if (count > 0) {
                                        // Each entry is a 2-byte id followed by single-byte-length
                                        // strings. Entry 0 always applies as the default; later
                                        // entries override it only when the id equals the current
                                        // level name.
                                        for (int i = 0; i < count; i++) {
                                            byte[] idb = new byte[2];
                                            is.read(idb);
                                            String id = new String(idb);
                                            boolean match = (i == 0) || (gs.levelNames != null && id.equals(gs.levelNames[gs.levelIndex]));
                                            // read() returns -1 at end of stream, and the negative
                                            // array size throws into the empty catch, keeping
                                            // whatever was parsed so far.
                                            int l = is.read();
                                            byte[] label = new byte[l];
                                            is.read(label);
                                            if (match) gs.glyphSet[0] = new String(label).toLowerCase();
                                            l = is.read();
                                            byte[] url = new byte[l];
                                            is.read(url);
                                            if (match) gs.glyphSet[1] = new String(url).toLowerCase();
                                            if (flag == 1) {
                                                l = is.read();
                                                byte[] extra = new byte[l];
                                                is.read(extra);
                                                if (match) gs.glyphSet[2] = new String(extra).toLowerCase();
                                            }
                                        }
                                        // With the flag clear, one shared trailing string replaces
                                        // the per-entry third string.
                                        if (flag == 0) {
                                            byte[] fb = new byte[is.read()];
                                            is.read(fb);
                                            gs.glyphSet[2] = new String(fb).toLowerCase();
                                        }
                                    }
                                    // remap gameState
                                    switch (gs.gameState) {
                                        // Header values 5-8 fold into states 2-4; other values are
                                        // kept as read.
                                        case 5: gs.gameState = 2; break;
                                        case 6: gs.gameState = 3; break;
                                        case 7: gs.gameState = 4; break;
                                        case 8: gs.gameState = 4; break;
                                    }
                                }
                                gs.loadWapLink();
                            } catch (Exception e) {}
                        }
                    }
                }
            }
            if (hi == 304 || hi == 452) scrollY = 0;
            else if (hi == 424) stackDepth = 1;
        }
        pendingScreen = -1;
        // While busy2 is set, these screens are deferred to thread mode 3 through pendingScreen,
        // and -1 tells the caller no switch happened yet.
        if (busy2 && (hi == 452 || hi == 424 || hi == 680)) {
            pendingScreen = hi;
            startThread(3);
            return -1;
        }
        if (levelTitles == null) {
            levelTitles = new String[29];
            // Titles come from text ids 500-528, built once.
            for (int i = 0; i <= 28; i++) levelTitles[i] = textFor(i + 500);
        }
        // A screen is not pushed twice in a row, and 680 is never pushed; screenHistory has 8
        // slots, so stackDepth must stay below 8.
        if ((stackDepth == 0 || hi != screenHistory[stackDepth - 1]) && hi != 680) {
            screenHistory[stackDepth++] = hi;
        }
        currentScreen = hi;
        menuDef = buildScreenLayout(hi);
        currentSlotCount = menuDef[3];
        layoutMenu();
        musicEnabled = true;
        gameVars[2] = 0;
        gameVars[6] = 60;
        return hi;
    }
    
    private void layoutMenu() {
        clearFieldBuf();
        // A layout is 4 header ints, menuDef[2] items of 4 ints each, then two 4-int soft-key
        // records; with 3 items the first record starts at 16 and the second at 20.
        int base = 4 + (menuDef[2] << 2);
        if (currentScreen == 424) {
            // Writing 0 into a record's second field hides that soft key, because only nonzero
            // fields are passed to setMenuItem.
            menuDef[base + 1 + 4] = isAvailable() ? 0 : 1;
        } else if (currentScreen == 632) {
            // Minus binds before the shift, so 5 slots give (5 - 1) >> 1 = 2.
            int lastIndex = currentSlotCount - 1 >> 1;
            menuDef[base + 1 + 4] = currentSlotCount > 2 && (activeFlags[lastIndex] <= 0 || activeFlags[0] < activeFlags[lastIndex]) ? 0 : 1;
        }
        if (menuDef[base + 1] != 0) {
            setMenuItem(menuDef[base], menuDef[base + 1], menuDef[base + 2], menuDef[base + 3]);
        }
        base += 4;
        if (menuDef[base + 1] != 0) {
            setMenuItem(menuDef[base], menuDef[base + 1], menuDef[base + 2], menuDef[base + 3]);
        }
        setFullScreenFlag(true);
    }
    
    private void setMenuItem(int item, int slot, int valueA, int valueB) {
        setFullScreenFlag(false);
        int zero = 0;
        // Odd slots fill fieldBuf[4..7] and even slots fill fieldBuf[8..11]; fieldBuf[2] counts
        // the items set.
        int index = 4 + (1 - (slot & 1) << 2);
        fieldBuf[index++] = item;
        fieldBuf[index++] = slot;
        fieldBuf[index++] = valueA;
        fieldBuf[index] = valueB;
        fieldBuf[2]++;
        int column = slot == 2 ? 1 : 0;
        if (menuIconSizes[column] != item) {
            menuIconSizes[column] = item;
        }
    }
    
    private int[] buildScreenLayout(int screenId) {
        int count = 0;
        // Header field 2 of the packed table is the item count, and the +2 adds the two soft-key
        // records; 3 items give 4 + (5 << 2) = 24 ints.
        int size = 4 + (intTable[screenId + 2] + 2 << 2);
        int isStart = screenId == 904 ? 1 : 0;
        int hasPair = (screenId == 108 || screenId == 904) ? 1 : 0;
        int isTwo = screenId == 108 ? 1 : 0;
        int isFive = screenId == 64 ? 1 : 0;
        // Injected items go in front of the table's own: 904 and 108 get three each, 64 gets five
        // (ids 250-254).
        if (isStart != 0) count++;
        if (hasPair != 0) { count++; count++; }
        if (isFive != 0) count += 5;
        else if (isTwo != 0) count++;
        int[] layout = new int[size + (count << 2)];
        if (count != 0) {
            // Only the 4 header ints are copied first, so the count can be raised before the
            // original items follow the injected ones.
            System.arraycopy(intTable, screenId, layout, 0, 4);
            layout[2] += count;
            int pos = 4;
            if (isStart != 0) {
                layout[4] = 352; layout[6] = 2; layout[7] = 1073741831; pos += 4;
            }
            if (hasPair != 0) {
                layout[pos] = 320; layout[pos+2] = 2; layout[pos+3] = 67109120; pos += 4;
                layout[pos] = 321; layout[pos+2] = 2; layout[pos+3] = 67109376; pos += 4;
            }
            if (isTwo != 0) {
                layout[pos] = 325; layout[pos+2] = 2; layout[pos+3] = 262208; pos += 4;
            }
            if (isFive != 0) {
                for (int k = 0; k < 5; k++) {
                    layout[pos] = k + 250; layout[pos+2] = 2; layout[pos+3] = k + 1073741874; pos += 4;
                }
            }
            System.arraycopy(intTable, screenId + 4, layout, pos, size - 4);
            if (isFive != 0) {
                // On screen 64 header field 3 is offset by levelIndex; with no level (-1) the
                // first soft key is hidden instead.
                if (levelIndex != -1) layout[3] += levelIndex;
                else layout[4 + (layout[2] << 2) + 1] = 0;
            }
        } else {
            System.arraycopy(intTable, screenId, layout, 0, size);
        }
        // Screen 828 shows its second soft key only in gameState 3; screen 532 shows exactly one
        // of its two soft keys, depending on bonusReady.
        if (screenId == 828 && gameState != 3) layout[4 + (layout[2] + 1 << 2) + 1] = 0;
        if (screenId == 532) {
            if (bonusReady) layout[4 + (layout[2] + 1 << 2) + 1] = 0;
            else layout[4 + (layout[2] << 2) + 1] = 0;
        }
        return layout;
    }
}
