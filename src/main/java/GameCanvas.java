import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {
    public Image[][][] sprites;
    public Graphics           currentGraphics;
    public DirectGraphics     directGraphics;
    public int   pendingKey;
    public boolean             gameOver;
    public boolean             active;
    public boolean             dirty;
    public boolean             active2;
    public boolean             exitRequested;
    public int   heldKeysLo;
    public int   heldKeysHi;
    public int   keyRepeat;
    public int   menuCursor;
    public int   frameCount;
    public int                 tick2;
    public short[] scores;
    public String[] carrierKeys;
    public static byte difficulty;
    public String[] menuItems;
    public static Image splashImage;
    public static int frameCount2;
    public int                tick;
    public boolean            stateChanged;
    public boolean            allUnlocked;
    public byte               direction;
    public static long startTime;
    public static long pauseTime;
    public boolean             fireEnabled;
    public int                 flashTimer;
    public int                 multiplier;
    public int                 cursorX;
    public Font              font;
    public int selectedItem;
    public int highlightedItem;
    public boolean            exitState;
    public boolean           finished;
    public boolean            destroyed;
    public byte[] envelopeData;
    public String message;
    public String[][] textLines;
    public String[] menuTexts;
    public int                listLength;
    public int listOffset;
    public static final char[] digitBuffer;
    public static final char[] textBuffer;
    public int[] cardIds;
    public int[] cardValues;
    public int[] cardPositions;
    public int                 score;
    public int bestScore;
    public int bonusScore;
    public int comboCount;
    public int comboLevel;
    public int baseScore;
    public String playerName;
    public byte[] saveBuffer;
    public int saveLength;
    public byte[] recordData;
    public boolean            interrupted;
    public boolean            isExiting;
    public int recordCount;
    public short[] pathX;
    public short[] pathY;
    public int[] pathTimes;
    public byte[] pathTypes;
    public short[] pathSpeeds;
    public int[] pathColors;
    public int cameraX;
    public int cameraY;
    public int mapWidth;
    public int mapHeight;
    public int viewWidth;
    public int viewHeight;
    public int tileSize;
    public short[] objectX;
    public short[] objectY;
    public int[] objectStates;
    public int[] objectTimers;
    public int objectCount;
    public int activeObjects;
    public int playerX;
    public int playerY;
    public int playerSpeed;
    public int playerFrame;
    public int playerLives;
    public int level;
    public int levelTime;
    public int timeLeft;
    public int bonusTimer;
    public int scrollOffset;
    public int coins;
    public int ammo;
    public boolean loaderStarted;
    public boolean             finished2;
    public byte[] levelBytes;
    public byte[] headerData;
    public short[] tileMap;
    public byte[][] chunkData;
    public int tileCols;
    public int tileRows;
    public int tileOffsetX;
    public int tileOffsetY;
    public int animFrame;
    public int animTimer;
    public boolean firstRun;
    public int currentChunk;
    public byte[] chunkFlags;
    public int[] chunkOffsets;
    public int[] imageMap;
    public Image[][] cachedImages;
    public int                 currentIndex;
    public int itemCount;
    public int itemOffset;
    public int popupX;
    public int popupY;
    public int popupTimer;
    public int[] points;
    public byte[] bitCounts;
    public byte[] levelStates;
    public byte[] levelScores;
    public byte[] itemCounts;
    public byte[] itemStates;
    public byte[] upgradeLevels;
    public byte[] bonusFlags;
    public short[] itemIds;
    public int[][][] animFrames;
    public int[] animLengths;
    public int[][] spriteOffsets;
    public int[][] spriteBounds;
    public int[] spriteIds;
    public int spriteX;
    public int spriteY;
    public int spriteFrame;
    public int spriteTimer;
    public boolean             attacking;
    public static int imageWidth;
    public static int imageHeight;
    public static int paletteSize;
    public static byte[] cacheA;
    public static byte[] cacheB;
    public byte[] fontWidths;
    public int[][] shapeBounds;
    public int[][] frameSizes;
    public static final byte[] pngHeader;
    public static final byte[] pngEnd;
    public static final byte[] pngGamma;
    public static int[] colorTable;
    public int[] configData;
    public int[] playerState;
    public final Image[] iconImages;
    public final int[] keyMap;
    public static final Image[] cardImages;
    public static final int[] gameVars;
    public static final byte[] balanceParams;
    public int[] eventQueue;
    public int eventCount;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public final int[] menuValues;
    public int[] screenData;
    public int screenId;
    public int screenParam;
    public int[] screenHistory;
    public int[] historyStates;
    public int historyCount;
    public int[] screenTable;
    public int[] flags;
    public Sound[] sounds;
    public short[] soundIds;
    public boolean[] soundLoaded;
    public short currentSoundId;
    public int                volume;
    public int soundIndex;
    public int soundRepeat;
    private long               lastFrameTime;
    public long               elapsedMillis;
    public boolean paused;
    public boolean resumed;
    public boolean repaintPending;
    private int                 nextState;
    public Thread thread;
    public Object              lock;
    public boolean running;
    private int                keyBuffer;
    private boolean            audioActive;
    private static final int[]  keyBits;
    private int[] digitKeyCodes;
    public long  keysDown;
    public long  keysUp;
    public long  keysPressed;
    private int                actionCount;
    private int[] resources;
    private int                fadeTimer;
    public int                cheatFlags;
    public int   progress;
    public Image backgroundImage;
    public Image cursorImage;
    public boolean showBackground;
    public boolean showCursor;
    public int backgroundY;
    public GameMidlet midlet;

    // Конструктор игрового холста
    public GameCanvas(GameMidlet midlet) throws IOException {
        this.midlet = midlet;
        this.lock = new Object();
        // The first twelve entries are the MIDP key codes of 0-9, * and #.
        this.digitKeyCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48, 35, 0 };
        this.volume = 100;
        this.sounds = new Sound[6];
        this.soundIds = new short[6];
        this.soundLoaded = new boolean[6];
        this.screenHistory = new int[8];
        this.historyStates = new int[8];
        this.flags = new int[12];
        this.playerState = new int[32];
        this.iconImages = new Image[8];
        this.keyMap = new int[2];
        this.menuValues = new int[18];
        this.points = new int[50];
        this.bitCounts = new byte[25];
        this.chunkData = new byte[6][];
        this.firstRun = true;
        this.imageMap = new int[] { 0, 16, 1, 18, 2, 20, 3, 22, 4, 24, 7, 47, 6, 49, 5, 51, 8, 53 };
        this.currentIndex = -1;
        this.scrollOffset = 0;
        this.selectedItem = -1;
        this.highlightedItem = -1;
        this.textLines = new String[18][];
        this.cardIds = new int[] { 16, 18, 20, 22, 24 };
        this.saveBuffer = new byte[71];
        this.isExiting = false;
        this.pendingKey = -1;
    }

    /**
     * If platformRequest throws, notifyDestroyed is skipped and the app keeps running. Every
     * exception is swallowed.
     */
    private void openUrl(final String url) {
        try {
            ((MIDlet) this.midlet).platformRequest(url);
            ((MIDlet) this.midlet).notifyDestroyed();
        }
        catch (Exception ex) {}
    }

    /**
     * Returns null when the attribute is absent or reading it throws.
     */
    private String getWapLink() {
        try {
            return ((MIDlet) this.midlet).getAppProperty("WAP-LINK");
        }
        catch (Exception ex) {
            return null;
        }
    }

    // Нарезает кадры из общего листа и создаёт из них PNG-изображения
    private void loadSpriteFrames(final int sheetIdx, final int groupIdx, final int sheetMeta, final int groupMeta, final int frameCount, final int[][][] frameBounds, final boolean flip) {
        setFrameSize(sheetIdx, groupIdx, sheetMeta, groupMeta, frameCount);
        if (this.sprites == null) {
            this.sprites = new Image[sheetIdx][][];
        }
        if (this.sprites[sheetMeta] == null) {
            this.sprites[sheetMeta] = new Image[groupIdx][];
        }
        if (this.sprites[sheetMeta][groupMeta] == null) {
            this.sprites[sheetMeta][groupMeta] = new Image[frameCount];
        }
        for (int i = 0; i < frameCount; ++i) {
            // Frames lie side by side in cacheB rows of imageWidth bytes. Frame i starts i * frame
            // width columns in, with the width read from frameSizes, which must be set before this
            // loop.
            final int baseOffset = i * this.frameSizes[sheetMeta][groupMeta << 1];
            final int left = frameBounds[sheetMeta][groupMeta][i << 2] & 255;
            final int top = frameBounds[sheetMeta][groupMeta][(i << 2) + 1] & 255;
            final int right = frameBounds[sheetMeta][groupMeta][(i << 2) + 2] & 255;
            final int bottom = frameBounds[sheetMeta][groupMeta][(i << 2) + 3] & 255;
            // Bounds are inclusive, so left 2 and right 9 give 8 columns.
            final int width = right + 1 - left;
            final int height = bottom + 1 - top;
            final byte[] pixels = new byte[(right + 1 - left) * (bottom + 1 - top)];
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    // With flip, column x lands at width - 1 - x, mirroring the frame
                    // horizontally.
                    pixels[y * width + ((!flip) ? x : (width - x - 1))] = GameCanvas.cacheB[(top + y) * GameCanvas.imageWidth + left + x + baseOffset];
                }
            }
            final byte[] png = buildPng(width, height, 8, pixels, GameCanvas.cacheA, GameCanvas.cacheA[0] == -1 && GameCanvas.cacheA[1] == 0 && GameCanvas.cacheA[2] == -1);
            this.sprites[sheetMeta][groupMeta][i] = Image.createImage(png, 0, png.length);
        }
    }

    // Рисует кадр спрайта с учётом поворота и отражения
    private void drawSpriteFrame(final Graphics g, final int x, final int y, final int hFlip, final int vFlip, final int frameCount, final int[][][] frameBounds, final int frameIndex, final boolean clip) {
        final int index = frameIndex % frameCount;
        // Bound bytes are masked to 0..255. In the unrotated case with clip true, the horizontal
        // margin is measured from the right edge, as width - right - 1.
        final int left = frameBounds[hFlip][vFlip][index << 2] & 255;
        final int top = frameBounds[hFlip][vFlip][(index << 2) + 1] & 255;
        final int right = frameBounds[hFlip][vFlip][(index << 2) + 2] & 255;
        final int bottom = frameBounds[hFlip][vFlip][(index << 2) + 3] & 255;
        final int width = this.frameSizes[hFlip][vFlip << 1];
        final int height = this.frameSizes[hFlip][(vFlip << 1) + 1];
        final Image image = this.sprites[hFlip][vFlip][index];
        // DirectGraphics is fetched again only when a different Graphics is passed. drawShape
        // shares the same cached pair.
        if (g != this.currentGraphics) {
            this.directGraphics = DirectUtils.getDirectGraphics(this.currentGraphics = g);
        }
        switch (frameIndex / frameCount) {
            case 1: {
                if (clip) {
                    // The last argument is the DirectGraphics rotation in degrees. Anchor 20 is
                    // TOP | LEFT.
                    this.directGraphics.drawImage(image, x + top - (width >> 1), y + left - (height >> 1), 20, 90);
                    break;
                }
                this.directGraphics.drawImage(image, x + height - bottom - 1 - (width >> 1), y + left - (height >> 1), 20, 270);
                break;
            }
            case 2: {
                if (clip) {
                    this.directGraphics.drawImage(image, x + left - (width >> 1), y + height - bottom - 1 - (height >> 1), 20, 180);
                    break;
                }
                this.directGraphics.drawImage(image, x + width - right - 1 - (width >> 1), y + height - bottom - 1 - (height >> 1), 20, 180);
                break;
            }
            case 3: {
                if (clip) {
                    this.directGraphics.drawImage(image, x + height - bottom - 1 - (width >> 1), y + width - right - 1 - (height >> 1), 20, 270);
                    break;
                }
                this.directGraphics.drawImage(image, x + top - (width >> 1), y + width - right - 1 - (height >> 1), 20, 90);
                break;
            }
            default: {
                if (clip) {
                    g.drawImage(image, x + width - right - 1 - (width >> 1), y + top - (height >> 1), 20);
                    break;
                }
                g.drawImage(image, x + left - (width >> 1), y + top - (height >> 1), 20);
                break;
            }
        }
    }

    // Резервирует слоты под кадры/изображения
    private void ensureImageSlot(final int frameW, final int frameH, final int frameCount) {
        if (this.cachedImages == null) {
            this.cachedImages = new Image[frameW][];
        }
        if (this.cachedImages[frameCount] == null) {
            this.cachedImages[frameCount] = new Image[frameH];
        }
    }

    // Создаёт Image и кладёт в кэш
    private void loadCachedImage(final int frameW, final int frameH, final int frameCount, final int slot) {
        this.ensureImageSlot(frameW, frameH, frameCount);
        final byte[] png = buildPng(GameCanvas.imageWidth, GameCanvas.imageHeight, 8, GameCanvas.cacheB, GameCanvas.cacheA, GameCanvas.cacheA[0] == -1 && GameCanvas.cacheA[1] == 0 && GameCanvas.cacheA[2] == -1);
        this.cachedImages[frameCount][slot] = Image.createImage(png, 0, png.length);
    }

    // Удаляет Image из кэша
    private void clearCachedImage(final int gx, final int gy) {
        this.cachedImages[gx][gy] = null;
    }

    /**
     * Entries are nulled but the arrays stay, so ensureImageSlot does not reallocate them.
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
    private int getCachedSize(final int x, final int y, final int slot) {
        if (this.cachedImages == null || this.cachedImages[x] == null || this.cachedImages[x][y] == null) {
            return 0;
        }
        if (slot == 0) {
            return this.cachedImages[x][y].getWidth();
        }
        return this.cachedImages[x][y].getHeight();
    }

    // Рисует изображение из кэша
    private void drawCachedImage(final Graphics g, final int x, final int y, final int frameW, final int frameH, final int anchor) {
        g.drawImage(this.cachedImages[frameW][frameH], x, y, anchor);
    }

    // Разбирает точки фигуры, запоминает её смещение, ширину и высоту
    private void parseShapeBounds(final int bmpIdx, final int bmpCount, final int slot, final int index, int offset) {
        if (this.shapeBounds == null) {
            this.shapeBounds = new int[bmpIdx][];
        }
        if (this.shapeBounds[slot] == null) {
            this.shapeBounds[slot] = new int[bmpCount << 4];
        }
        this.shapeBounds[slot][0 + (index << 4)] = offset;
        // Record layout is 4 bytes (drawShape reads them as one skipped byte and 3 colour bytes),
        // then a point count, then x,y pairs of signed 16-bit big-endian values.
        offset += 4;
        final byte numPoints = this.headerData[offset++];
        int maxX = 0;
        int maxY = 0;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        for (int i = 0; i < numPoints; ++i) {
            // The high byte keeps its sign and the low byte is masked. For example, 0xFF,0xFE
            // gives -2 and 0x01,0x2C gives 300.
            final int x = this.headerData[offset++] << 8 | (this.headerData[offset++] & 255);
            final int y = this.headerData[offset++] << 8 | (this.headerData[offset++] & 255);
            if (x > maxX) {
                maxX = x;
            }
            else if (x < minX) {
                minX = x;
            }
            if (y > maxY) {
                maxY = y;
            }
            else if (y < minY) {
                minY = y;
            }
        }
        this.shapeBounds[slot][1 + (index << 4)] = maxX - minX;
        this.shapeBounds[slot][2 + (index << 4)] = maxY - minY;
    }

    // Рисует фигуру, заливая область под ломаной до нижней границы y
    private void drawShape(final Graphics g, final int x, final int y, final int sy, final int hFlip, final int vFlip) {
        int offset = this.shapeBounds[hFlip][0 + (vFlip << 4)];
        ++offset;
        final int color = this.headerData[offset++] << 16 | this.headerData[offset++] << 8 | this.headerData[offset++] << 0;
        g.setColor(color);
        // fillTriangle takes ARGB, so the alpha byte is set to opaque.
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
            // Scales by 2560 / sy. For example, xx 50 with sy 1280 gives 100 pixels.
            final int nx = (xx * 10 << 8) / sy;
            final int ny = (yy * 10 << 8) / sy;
            final int cx = nx + x;
            final int cy = y - ny;
            if (i > 0) {
                int fillX;
                int fillY;
                int fillW;
                int fillH;
                // The rectangle runs from the lower point (the larger screen y) down to the
                // baseline. The triangle fills the wedge above it up to the higher point.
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
    private void loadStage(final int max) throws IOException {
        this.setProgress(0);
        switch (max) {
            case 1:
                GameCanvas.frameCount2 = -1;
                this.backgroundImage = GameMidlet.loadImage(27);
                this.setProgress(30);
                this.loadSettings();
                break;

            case -1:
                this.initGame();
                this.setProgress(10);
                this.midlet.loadConfig();
                GameMidlet.openResources();
                this.setProgress(20);
                this.font = Font.getFont(64, 0, 8);
                // The font is proportional, plain and small, and its height is kept in
                // gameVars[4].
                GameCanvas.gameVars[4] = (this.font.getHeight() + 0);
                this.setProgress(60);
                this.setProgress(70);
                this.iconImages[1] = GameMidlet.loadImage(19);
                this.iconImages[2] = GameMidlet.loadImage(20);
                this.iconImages[0] = GameMidlet.loadImage(18);
                this.iconImages[4] = GameMidlet.loadImage(22);
                this.setProgress(90);
                this.scores = GameMidlet.loadShorts(17);
                this.carrierKeys = new String[this.scores.length];
                for (int i = 0; i < this.scores.length; ++i) {
                    // Each short becomes a two-char string, high byte first, so 0x1234 gives chars
                    // 0x12 and 0x34.
                    final char[] chars = { (char)((this.scores[i] & 0xFF00) >> 8), (char)(this.scores[i] & 0xFF) };
                    this.carrierKeys[i] = new String(chars);
                }
                break;

            case 2:
                this.startNewRound();
                GameMidlet.closeResources();
                break;

            case -2:
                this.cursorImage = GameMidlet.loadImage(28);
                GameMidlet.closeResources();
                break;

            case 3:
                this.saveSettings();
                // active2 is cleared only after saveSettings returns. openScreen defers screens
                // 352, 312 and 432 while it is set.
                this.active2 = false;
                break;

            case 4:
                // Drops the image reference and requests collection before the loads below, so
                // that memory can be reclaimed first.
                this.backgroundImage = null;
                System.gc();
                this.loadResources2();
                this.loadData();
                this.configData = GameMidlet.loadInts(39);
                GameMidlet.loadShorts(41);
                this.envelopeData = GameMidlet.loadBytes(40);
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
        g.setColor(fill);
        g.fillRect(44, 116, 40, 6);
        // Clearing the low bit of each channel before adding keeps carries inside the channel, so
        // the shift halves each channel. For example, 0xFF0000 and 0x0000FF give 0x7F007F. + binds
        // before >>.
        g.setColor((background & 0xFEFEFE) + (fill & 0xFEFEFE) >> 1);
        g.fillRect(44 + 40 * this.frameCount / 20, 116, 2, 6);
        this.frameCount = (this.frameCount + 1) % 20;
        g.setColor(background);
        g.fillRect(44 + 40 * this.frameCount / 20, 116, 2, 6);
        g.setColor(0);
        // drawRect covers width + 1 by height + 1 pixels, so 39x5 outlines the 40x6 fill.
        g.drawRect(44, 116, 39, 5);
    }

    private void applyFlags(final int carrierIndex, final int keyIndex) {
        this.active = false;
        this.cheatFlags = 0;
        // Only the top 4 bits matter. 0 leaves audio untouched, 0x2 turns it on and any other
        // value turns it off.
        if ((keyIndex & 0xF0000000) != 0x0) {
            this.setAudioActive((keyIndex & 0xF0000000) == 0x20000000);
        }
    }

    // Проверяет, доступен ли пункт
    private boolean isKeyEnabled(final int slot) {
        // -1 is never enabled, and ids not listed here are always enabled.
        if (slot == -1) {
            return false;
        }
        if (slot == 315 && this.screenId == 600 && GameCanvas.gameVars[12] != 2) {
            return false;
        }
        if (slot == -4000) {
            return GameCanvas.difficulty >= 1;
        }
        if (slot == 303) {
            return this.allUnlocked;
        }
        if (slot == 379) {
            return this.fireEnabled;
        }
        return true;
    }

    static {
        // keyBits holds 1 << i for i = 0..25, which is 26 entries, the same count as
        // digitKeyCodes.
        keyBits = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432 };
        cardImages = new Image[59];
        gameVars = new int[44];
        balanceParams = new byte[5];
        pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
        pngEnd = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        pngGamma = new byte[] { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
        digitBuffer = new char[6];
        textBuffer = new char[4];
        // -1 makes openScreen(352) call initGameState.
        GameCanvas.difficulty = -1;
        GameCanvas.frameCount2 = 16777215;
    }

    // Открывает экран: ведёт историю экранов и настраивает софт-клавиши
    private int openScreen(final int screen) {
        if (screen == 352 || screen == 432 || screen == 400 || screen == -1 || screen == 312 || screen == 192) {
            this.clearKeyBits(4096);
            // Screen 352 starts a fresh history and drops cursorImage. A difficulty of -1, its
            // static initial value, triggers initGameState.
            if (screen == 352) {
                this.historyCount = 0;
                this.cursorImage = null;
                if (GameCanvas.difficulty == -1) {
                    this.initGameState();
                }
            }
            if (screen != 192 && screen != 352) {
                if (screen == 312) {
                    // Keeps only the first history entry, and 312 is then pushed on top unless it
                    // equals that entry.
                    this.historyCount = 1;
                }
            }
            else {
                this.menuCursor = 0;
            }
        }
        // Cleared before the check so that only a screen deferred by this call is remembered.
        this.pendingKey = -1;
        // While active2 is set, screens 352, 312 and 432 are not opened now. The id waits in
        // pendingKey and -1 is returned.
        if (this.active2 && (screen == 352 || screen == 312 || screen == 432)) {
            // экран откроется позже, после сохранения
            this.pendingKey = screen;
            this.changeState(3);
            return -1;
        }
        // Strings 500..528 are fetched once and then reused.
        if (this.menuTexts == null) {
            this.menuTexts = new String[29];
            for (int i = 0; i <= 28; ++i) {
                this.menuTexts[i] = this.getString(i + 500);
            }
        }
        // A screen equal to the current top is not pushed again, and 432 is never recorded. The
        // history has 8 slots, so a ninth push without a reset throws
        // ArrayIndexOutOfBoundsException.
        if ((this.historyCount == 0 || screen != this.screenHistory[this.historyCount - 1]) && screen != 432) {
            this.screenHistory[this.historyCount++] = screen;
        }
        this.screenId = screen;
        this.screenData = this.buildScreenData(screen);
        this.screenParam = this.screenData[3];
        // For 312, screenParam comes from gameVars[11] instead of the record header.
        if (this.screenId == 312) {
            this.screenParam = GameCanvas.gameVars[11];
        }
        this.setupSoftKeys();
        this.dirty = true;
        GameCanvas.gameVars[2] = 0;
        GameCanvas.gameVars[6] = 60;
        return screen;
    }

    // Назначает софт-клавиши по описанию текущего экрана
    private void setupSoftKeys() {
        this.resetSoftKeys();
        // The soft-key records follow the screenData[2] items. A record whose second int (the
        // side) is 0 is not installed.
        int offset = 4 + this.screenData[2] * 4;
        if (this.screenId == 312) {
            // On screen 312 the second soft key is installed only when isFeatureEnabled() is
            // false. This writes into the fresh copy from buildScreenData, so screenTable is
            // unchanged.
            this.screenData[offset + 1 + 4] = this.isFeatureEnabled() ? 0 : 1;
        }
        if (this.screenData[offset + 1] != 0) {
            this.setSoftKey(this.screenData[offset + 0], this.screenData[offset + 1], this.screenData[offset + 2], this.screenData[offset + 3]);
        }
        offset += 4;
        if (this.screenData[offset + 1] != 0) {
            this.setSoftKey(this.screenData[offset + 0], this.screenData[offset + 1], this.screenData[offset + 2], this.screenData[offset + 3]);
        }
        this.setAudioActive(true);
    }

    // Записывает софт-клавишу в левый или правый слот
    private void setSoftKey(final int label, final int side, final int action, final int value) {
        this.setAudioActive(false);
        // Odd side values write flags[8..11] and even ones write flags[4..7]. For example, side 1
        // starts at 8 and side 2 at 4.
        int pos = 4 + (side & 1) * 4;
        this.flags[pos++] = label;
        this.flags[pos++] = side;
        this.flags[pos++] = action;
        this.flags[pos] = value;
        // flags[2] counts setSoftKey calls.
        this.flags[2]++;
        // keyMap[1] holds the label for side 2, and keyMap[0] holds it for every other side.
        final int slot = side == 2 ? 1 : 0;
        if (this.keyMap[slot] != label) {
            this.keyMap[slot] = label;
        }
    }

    // Копирует описание экрана из таблицы, добавляя служебные пункты для экранов 96 и 600
    private int[] buildScreenData(final int screen) {
        int extraCount = 0;
        // Screen ids are offsets into the flat screenTable. A record is a 4-int header whose third
        // int is the item count n, followed by n 4-int items and two 4-int soft-key records. That
        // makes 4 + (n + 2) * 4 ints, so n = 3 gives 24.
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
        // Added items go right after the header, ahead of the table's own items. For screen 600
        // with n = 3 that means 3 extra items, a 36-int array, added items at 4..15 and the copied
        // rest at 16..35.
        final int[] data = new int[baseLength + extraCount * 4];
        if (extraCount != 0) {
            System.arraycopy(this.screenTable, screen, data, 0, 4);
            // Raising the count keeps setupSoftKeys' offset of 4 + count * 4 pointing at the
            // soft-key records that follow the inserted items.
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
            // Copies the table items and both soft-key records, since the header was copied
            // separately above.
            System.arraycopy(this.screenTable, screen + 4, data, pos, baseLength - 4);
        }
        else {
            System.arraycopy(this.screenTable, screen, data, 0, baseLength);
        }
        if (screen == 524 && GameCanvas.difficulty != 3) {
            // Zeroes the side field of the second soft-key record, so setupSoftKeys skips it.
            data[4 + (data[2] + 1) * 4 + 1] = 0;
        }
        return data;
    }
}
