import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-screen game canvas: main loop, key input, menus and Nokia sound playback.

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {

    // gfx

    public Image[][][] sprites;
    public Graphics currentGraphics;

    public DirectGraphics directGraphics;

    public boolean finished;

    public boolean active;

    public boolean dirty;

    public boolean canAdvance;

    public int menuCursor;

    public int heldKeysLo;

    public int tick;

    public boolean finished2;

    public boolean allUnlocked;

    public static long endTime;

    public boolean fireEnabled;

    public int lastKey;

    public int level2;

    public Font font;

    public int activeButton;

    public int currentIndex;

    public boolean assetsLoaded;

    public boolean isMoving;

    public byte[] envelopeData;

    public String message;

    public String[] menuItems;

    public int drawCount;

    public int mapHeight;

    public static final char[] textBuffer;

    public int[] cardStarts;

    public int[] boardPositions;

    public int cardTypeCount;

    public int activeLevel;

    public int bulletCount;

    public int baseX;

    public int scale;

    public int comboCount;

    public int ammo;

    // decoded bitmap info

    public static int imageWidth;

    public static int imageHeight;

    public static int imgCount;

    public static byte[] cacheA;

    public static byte[] cacheB;

    // frame size caching

    public int[][] shapeBounds;

    public int[][] frameSizes;

    public static final byte[] pngHeader;

    public static final byte[] pngEnd;

    public static final byte[] pngGamma;

    public static int[] colorTable;

    // current menu screen: flags at index 1, then four ints per item from index 4, the last one being the item's action
    public int[] currentScreen;

    public int lastArg;

    public int[] screenHistory;

    public int[] historyStates;

    public int historyDepth;

    public int[] resources;

    public int[] flags;

    public Sound[] sounds;

    public short[] soundIds;

    public boolean[] soundLoaded;

    public short soundCount;

    public int volume;

    public int actionCount;

    private long lastFrameTime;

    public long elapsedMillis;

    public boolean destroyed;

    public boolean isExiting;

    public boolean hidden;

    private int pendingState;

    public Thread gameThread;

    public Object lock;

    public boolean startLoader;

    private int nextState;

    private boolean stateChanged;

    /** Bit flag for each entry of the key code table. */
    private static final int[] keyBits = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144,
            524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432 };

    /** Key codes matched against keyBits. */
    private int[] digitKeyCodes;

    public long keysDown;

    public long keysUp;

    public long keysPressed;

    private int keyBuffer;

    private int[] cheatCodes;

    private int cheatCount;

    public int cheatFlags;

    public int progress;

    public boolean audioActive;

    public boolean exitRequested;

    public int currentState;

    public GameMidlet midlet;

    /**
     * Reads big-endian width and height, a one-byte entry count minus one, then three bytes per
     * entry into cacheA. It unpacks one index per pixel into cacheB. Results live in static
     * fields, so callers must read them before the next call.
     */
    private static void decodeBitmap(byte[] bitmap, int ptr) {

        imageWidth = (bitmap[ptr++] & 0xff) << 8 | bitmap[ptr++] & 0xff;
        imageHeight = (bitmap[ptr++] & 0xff) << 8 | bitmap[ptr++] & 0xff;

        int imageArea = imageWidth * imageHeight;

        imgCount = (bitmap[ptr++] & 0xff) + 1;

        cacheA = new byte[imgCount * 3];

        for (int i = 0; i < imgCount * 3; i++) {

            cacheA[i] = bitmap[ptr++];
        }

        cacheB = new byte[imageWidth * imageHeight];

        // Two-entry images use nibble pairs: the high nibble is a run of 1s, the low nibble a run
        // of 0s. Byte 0x32 gives three 1s then two 0s. Runs must sum exactly to the image area.
        if (imgCount == 2) {

            for (int j = 0; j < imageArea;) {

                int n = (bitmap[ptr] & 0xf0) >> 4;

                while (n > 0) {

                    cacheB[j] = 1;

                    n--;
                    j++;
                }

                n = bitmap[ptr] & 0xf;

                while (n > 0) {

                    cacheB[j] = 0;

                    n--;
                    j++;
                }

                ptr++;
            }

        } else {

            // Bits per index: 1 for up to 2 entries, 2 for up to 4, 4 for up to 16, otherwise 8.
            int n = 8;

            if (imgCount <= 2) {
                n = 1;
            }

            else if (imgCount <= 4) {
                n = 2;
            }

            else if (imgCount <= 16) {
                n = 4;
            }

            // A flag byte of 0 selects run-length data; any other value selects packed data.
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

                        // Value sits in the top n bits, the run length minus one in the rest. With
                        // n = 4, byte 0x5A gives value 5 repeated 11 times.
                        b = (bitmap[ptr] & 0xff) >> 8 - n;
                        n2 = (bitmap[ptr++] & (1 << 8 - n) - 1) + 1;
                    }

                    for (int j = 0; j < n2; j++) {

                        cacheB[i++] = (byte) b;
                    }
                }

            } else {

                int mask = (1 << n) - 1;

                for (int i = 0; i < imageArea; i++) {

                    // Indices are packed from the low bits of each byte upward. With n = 2, pixel
                    // 5 is bits 2 and 3 of the second byte.
                    cacheB[i] = (byte) (bitmap[ptr + (i * n >> 3)] >> (i * n & 7) & mask);
                }
            }
        }
    }

    /**
     * Frame width is the last decoded image width split into frameCols columns, so this must
     * follow decodeBitmap. Sizes are stored as width, height pairs.
     */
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
     * Sixteen entries per baseY row, so scale must stay in 0 to 15.
     */
    private int getTile(int baseX, int baseY, int scale) {

        return shapeBounds[baseX][scale + (baseY << 4)];
    }

    /**
     * Builds a palette PNG in memory. Width and height go only into the low two bytes of their
     * IHDR fields, so both must fit in 16 bits. pixelData holds packed rows of (width * bitDepth +
     * 7) / 8 bytes with no filter byte.
     */
    private static byte[] buildPng(int width, int height, int bitDepth, byte[] pixelData, byte[] textChunkData, boolean includeGamma) {

        // Each row gets one extra leading byte, the filter type, written as 0 (none). Example:
        // width 100 at 4 bits gives 50 data bytes, so a stride of 51; 20 rows give 1020.
        int rawLength = ((width * bitDepth + 7 >> 3) + 1) * height;
        // Largest multiple of the row stride up to 64000. Stored blocks then hold whole rows and
        // stay under the 16-bit block length limit. With a stride of 51 this is 63954.
        int blockSize = 64000 / ((width * bitDepth + 7 >> 3) + 1) * ((width * bitDepth + 7 >> 3) + 1);

        // 33 is the signature plus IHDR. 12 is the per-chunk length, type and CRC. 18 is the IDAT
        // framing plus the stream header and checksum, and 5 is added per stored block. The final
        // 12 is the end chunk.
        byte[] png = new byte[33 + (12 + textChunkData.length) + (includeGamma ? 13 : 0)
                + (18 + 5 * ((rawLength + blockSize - 1) / blockSize) + rawLength) + 12];

        System.arraycopy(pngHeader, 0, png, 0, 29);

        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;

        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;

        png[24] = (byte) bitDepth;

        int cur = 29;

        // crc32 takes an end offset and a length, so this covers bytes 12 to 28: the IHDR type and
        // its 13 data bytes.
        cur = writeInt(png, cur, crc32(png, cur, 17));

        cur = writeInt(png, cur, textChunkData.length);

        cur = writeInt(png, cur, 1347179589);

        System.arraycopy(textChunkData, 0, png, cur, textChunkData.length);

        cur += textChunkData.length;

        // Each chunk CRC covers the four type bytes plus the data, never the length field.
        cur = writeInt(png, cur, crc32(png, cur, textChunkData.length + 4));

        if (includeGamma) {

            System.arraycopy(pngGamma, 0, png, cur, 13);

            cur += 13;
        }

        // Chunk length is 2 header bytes, 4 checksum bytes, 5 bytes per block and the raw data.
        cur = writeInt(png, cur, rawLength + 6 + 5 * ((rawLength + blockSize - 1) / blockSize));

        cur = writeInt(png, cur, 1229209940);

        // Two header bytes open the compressed stream. Every block after them is stored
        // uncompressed.
        png[cur++] = 120;
        png[cur++] = -38;

        for (int i = 0; i < rawLength; i += blockSize) {

            int blockLen;

            if ((blockLen = rawLength - i) > blockSize) {

                blockLen = blockSize;
            }

            // The first header byte is 1 only on the block that ends exactly at rawLength, marking
            // it final.
            png[cur++] = (byte) (blockLen + i == rawLength ? 1 : 0);

            // Block length is little-endian, followed by its one's complement.
            png[cur++] = (byte) blockLen;
            png[cur++] = (byte) (blockLen >> 8);
            png[cur++] = (byte) ~blockLen;
            png[cur++] = (byte) (~blockLen >> 8);

            // Row range works only because blockSize is a whole number of strides.
            for (int j = i / ((width * bitDepth + 7 >> 3) + 1); j < (i + blockLen) / ((width * bitDepth + 7 >> 3) + 1); j++) {

                png[cur++] = 0;

                System.arraycopy(pixelData, j * (width * bitDepth + 7 >> 3), png, cur, width * bitDepth + 7 >> 3);

                cur += width * bitDepth + 7 >> 3;
            }
        }

        int dataLen = cur;
        // The checksum runs over the raw bytes only. It starts after the first block header and
        // skips 5 header bytes after every blockSize bytes.
        int processLen = rawLength + 5 * ((rawLength - 1) / blockSize);

        int s1 = 1;
        int s2 = 0;

        int n = blockSize;
        int ofs = cur - processLen;

        while (ofs < dataLen) {

            // Adler-32 sums modulo 65521, packed as s2 in the high half and s1 in the low half.
            s2 = (s2 + (s1 = (s1 + (png[ofs] & 0xff)) % 65521)) % 65521;

            if (--n == 0) {

                n = blockSize;
                ofs += 5;
            }

            ofs++;
        }

        cur = writeInt(png, cur, (s2 << 16) + s1);

        // 15 is the type (4), stream header (2), first block header (5) and checksum (4); 5 bytes
        // are added for each further block.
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
     * in colorTable.
     */
    private static int crc32(byte[] bytes, int end, int length) {

        int remainder = -1;

        if (colorTable == null) {

            colorTable = new int[256];

            for (int i = 0; i < colorTable.length; i++) {

                int remainder2 = i;

                for (int j = 0; j < 8; j++) {

                    if ((remainder2 & 1) == 1) {

                        remainder2 = -306674912 ^ remainder2 >>> 1;
                    }

                    else {

                        remainder2 >>>= 1;
                    }
                }

                colorTable[i] = remainder2;
            }
        }

        for (int i = end - length; i < end; i++) {

            remainder = colorTable[(remainder ^ bytes[i]) & 0xff] ^ remainder >>> 8;
        }

        return ~remainder;
    }

    /**
     * Angle in degrees, result scaled by 1024. Angles are folded into [-45, 45] so the short
     * Taylor series stays accurate.
     */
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

        // 143 / 8 = 17.875, about 1024 * pi / 180, so rad is radians scaled by 1024.
        int rad = x * 143 >> 3;

        int s = rad;

        int r2 = rad * rad;

        // Together with the shift below this is rad^3 / 6 at the same scale. Example: sinFixed(30)
        // has rad 536 and returns 512, which is 0.5.
        int r3 = (r2 + 1024 >> 11) * rad / 3;

        int term3 = r3 + 512 >> 10;

        s -= term3;

        int r5 = term3 * rad;

        int r6 = (r5 + 2048 >> 12) * rad / 5;

        s += r6 + 512 >> 10;

        return s;
    }

    /**
     * Same scaling as sinFixed; uses 1 - x^2/2 + x^4/24, so cosFixed(0) is 1024.
     */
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

    /**
     * Replaces only the first match and returns text unchanged when there is none.
     */
    private static String replaceFirst(String text, String search, String replacement) {

        int i;

        if ((i = text.indexOf(search)) >= 0) {

            return new StringBuffer().append(text.substring(0, i)).append(replacement).append(text.substring(i + search.length())).toString();
        }

        return text;
    }

    private void setAudioActive(boolean active) {

        if (audioActive == active) {
            return;
        }

        audioActive = active;
    }

    private void initGame() {

        GameMidlet.initialize(1);

        cheatCount = 0;

        cheatCodes = new int[10];

        // key sequences, one keypad digit per nibble
        cheatCodes[cheatCount++] = 0x3733;
        cheatCodes[cheatCount++] = 0x773339;
        cheatCodes[cheatCount++] = 0x62457;
        cheatCodes[cheatCount++] = 0x737843;
        cheatCodes[cheatCount++] = 0x463863;

        nextState = 0;

        stateChanged = false;

        startLoader = false;

        resources = GameMidlet.loadIntArray(0x5b);

        resetCounters();

        setAudioActive(true);
    }

    private void resetCounters() {

        setAudioActive(false);

        if (flags == null) {

            flags = new int[12];
        }

        else {
            for (int i = 0; i < flags.length; i++) {
                flags[i] = 0;
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {

    }

    private int setScene(int cmd, int arg) {

        handleCommand(cmd);

        lastArg = arg;

        return cmd;
    }

    /**
     * Needs the current entry plus one to return to. Both are popped and the earlier screen is
     * re-entered with its saved state.
     */
    private void popScene() {

        if (historyDepth > 1) {

            historyDepth--;
            historyDepth--;

            setScene(screenHistory[historyDepth], historyStates[historyDepth]);
        }
    }

    private void runMenuItem(int selected) {

        // Unless flag 0x1000 is set, the cursor is saved in the current history entry for when the
        // screen is returned to.
        if ((currentScreen[1] & 0x1000) == 0) {

            historyStates[historyDepth - 1] = selected;
        }

        runAction(currentScreen[4 + selected * 4 + 3]);
    }

    private void playSound(int index, int soundId, int looping, boolean lockSound) {

        playSoundVolume(index, soundId, looping, lockSound, this.volume);
    }

    private void playSoundVolume(int index, int soundId, int looping, boolean lockSound, int arg4) {

        // Index 0 is treated as music, higher indices as effects; each is gated by its own
        // setting.
        if (index == 0 && !midlet.musicEnabled || index >= 1 && !midlet.soundEnabled || !midlet.musicEnabled && !midlet.soundEnabled) {
            return;
        }

        if (hidden) {
            return;
        }

        try {
            int soundIndex = loadSound(soundId);
            // A flagged slot is released automatically when the listener reports state 1.
            soundLoaded[soundIndex] = lockSound;

            try {

                // Volume percent to gain: 100 gives 255, 50 gives 127. A failure here still lets
                // the sound play.
                sounds[soundIndex].setGain(arg4 * 255 / 100);

            } catch (Exception e) {
            }

            sounds[soundIndex].play(looping < 0 ? 0 : looping);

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

            // New ids take the next free slot with no bound check.
            i = soundCount++;
            soundIds[i] = (short) soundId;
        }

        else {

            if (sounds[i] != null) {
                return i;
            }
        }

        byte[] volData;
        int music;

        if ((volData = GameMidlet.loadResource(soundId)) == null) {

            // Fallback search order sets the type: index 0 (ott) maps to Sound format 1, index 2
            // (wav) to format 5. The null entry keeps these indices matching getResourceType() -
            // 2.
            String[] alternateExtensions = { "ott", null, "wav" };

            int j;

            for (j = 0; j < alternateExtensions.length; j++) {
                if (alternateExtensions[j] != null) {
                    volData = GameMidlet.readFile(GameMidlet.resourceFile(soundId, alternateExtensions[j]));
                }
                if (volData != null) {
                    break;
                }
            }

            if (volData == null) {

                throw new IOException();
            }

            music = j;
        }

        else {

            music = GameMidlet.getResourceType() - 2;
        }

        if (sounds[i] == null) {

            if (music == 0) {
                sounds[i] = new Sound(volData, 1);
            }

            if (music == 2) {
                sounds[i] = new Sound(volData, 5);
            }

            sounds[i].setSoundListener(this);
        }

        else {

            if (music == 0) {
                sounds[i].init(volData, 1);
            }

            if (music == 2) {
                sounds[i].init(volData, 5);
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
            // Id 0 marks an empty slot.
            if (soundIds[i] != 0) {
                releaseSound(soundIds[i]);
            }
        }
    }

    public final void stopSounds() {

        // One failing stop ends the loop, leaving later sounds playing.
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

        if (GameMidlet.mainThread == null) {

            GameMidlet.mainThread = new Thread(this);
            GameMidlet.mainThread.setPriority(1);
            GameMidlet.mainThread.start();
        }
    }

    public static void clearThread() {

        GameMidlet.mainThread = null;
    }

    /**
     * One Runnable serves two threads: the main loop when running on GameMidlet.mainThread, and
     * the loader otherwise.
     */
    public final void run() {

        if (Thread.currentThread() == GameMidlet.mainThread) {

            long frameTime = 0L;

            lastFrameTime = System.currentTimeMillis();

            while (GameMidlet.mainThread != null) {

                long currentTime = System.currentTimeMillis();
                frameTime = (int) (currentTime - lastFrameTime);

                lastFrameTime = currentTime;

                elapsedMillis += frameTime;

                // A pending state is applied only at frame start and only when no loader is alive.
                // The loader is started here, after the new state's flags are applied.
                if (!isLoaderAlive() && stateChanged) {

                    actionCount = currentState;

                    currentState = nextState;

                    nextState = 0;

                    stateChanged = false;

                    applyFlags(actionCount, currentState);

                    if (startLoader) {

                        startLoader = false;

                        gameThread.start();
                    }
                }

                // Releases take effect one frame late, so a key tapped within a single frame still
                // shows as held for that frame.
                keysDown &= keysUp ^ -1L;
                keysUp = 0L;

                if (isExiting && requestExit()) {
                    isExiting = false;
                    continue;
                }

                // Negative or very long gaps, such as after a pause, skip input and update for
                // this frame but still repaint.
                if (frameTime >= 0L && frameTime < 500L) {

                    try {

                        long heldKeys = keysDown;
                        long pressedKeys = keysPressed;

                        keysPressed = 0L;

                        if (checkPauseKeys(pressedKeys)) {
                            continue;
                        }

                        if (!hidden) {
                            accumulateInput(frameTime, currentState, heldKeys, pressedKeys);
                        }

                    } catch (Exception e) {
                        // A failed update skips this frame's repaint as well.
                        continue;
                    }
                }

                if (!hidden) {

                    repaintNow();
                }

                Thread.yield();
            }
        }

        else {

            // loader thread

            isExiting = false;

            // Load errors are swallowed, so the game still starts at 100 percent unless
            // finishLoading asked the loader to stop.
            try {
                loadStage(pendingState);
            } catch (IOException e) {
            }

            if (exitRequested) {

                exitRequested = false;

                return;
            }

            progress = 100;

            gameThread = null;

            startGame();
        }
    }

    /**
     * Bits 0x4000 and 0x8000 are entries 14 and 15 of digitKeyCodes. A handled press skips the
     * rest of that frame.
     */
    private boolean checkPauseKeys(long pressedKeys) {

        if ((pressedKeys & 0x4000L) != 0L && audioActive) {
            return findButton(0);
        }

        if ((pressedKeys & 0x8000L) != 0L && audioActive) {
            return findButton(1);
        }

        return false;
    }

    private void setProgress(int percent) {

        progress = percent;

        // The main loop repaints every frame anyway; only the loader needs a forced repaint.
        if (Thread.currentThread() != GameMidlet.mainThread) {
            repaintNow();
        }
    }

    /**
     * Changing the low 16 bits counts as a new screen and clears flags. A still-pending change is
     * committed first so it is not lost. Leaving the loading phase (top nibble 1) cancels a live
     * loader.
     */
    public final void setState(int state) {

        if ((currentState & 65535) != (state & 65535)) {
            resetCounters();
        }

        if (stateChanged) {

            actionCount = nextState;
            currentState = nextState;
        }

        if ((currentState & 0xf0000000) == 0x10000000) {
            finishLoading();
        }

        nextState = state;

        stateChanged = true;

        clearRedraw(currentState, nextState);
    }

    private void setStateBase(int state) {

        if (stateChanged) {

            actionCount = nextState;
            currentState = nextState;
        }

        // Keeps the upper 20 bits and replaces the low 12.
        setState(currentState & -4096 | state);
    }

    private final void setStateFlag(int state) {

        if (stateChanged) {

            actionCount = nextState;
            currentState = nextState;
        }

        else {

            actionCount = currentState;
        }

        // Keeps the low 28 bits and replaces the top nibble.
        setState(currentState & 0xfffffff | state);
    }

    private void startGame() {

        clearKeys();
        setStateFlag(0x20000000);
    }

    /**
     * digitKeyCodes must be no longer than keyBits. Duplicate codes OR their bits together.
     */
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
     * Each keypad key shifts its digit into keyBuffer four bits at a time; any other key clears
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
            default: keyBuffer = 0; break;
        }

        keyBuffer = keyBuffer << 4 | digit;

        int fullCode = keyBuffer & ~0;

        for (int i = 0; i < cheatCount; i++) {

            if (cheatCodes[i] == fullCode) {

                // Bit i of cheatFlags marks cheatCodes[i] as entered.
                cheatFlags |= 1 << i;

                keyBuffer = 0;

                break;
            }
        }

        int mask = keyMask(keyCode);

        keysDown |= mask;
        keysPressed |= mask;
        // Clearing the release bit means a release and re-press within one frame still leaves the
        // key held.
        keysUp &= ~mask;
    }

    public final void keyRepeated(int keyCode) {

        super.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {

        int mask;

        keysUp |= mask = keyMask(keyCode);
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

        destroyed = false;

        setAudioActive(false);

        midlet.destroyApp(true);
    }

    public final void showNotify() {

        hidden = false;
    }

    /**
     * Only the first hide acts. It stops sounds and has the main loop call requestExit on its next
     * frame.
     */
    public final void hideNotify() {

        if (hidden)
            return;

        hidden = true;

        pauseSounds();

        isExiting = true;
    }

    /**
     * Refused while a cancelled loader is still unwinding. The thread is only created here; the
     * main loop starts it once the loading state is applied.
     */
    private void startLoading(int nextState) {

        synchronized (lock) {

            if (exitRequested) {
                return;
            }

            pendingState = nextState;

            progress = 0;

            setStateFlag(0x10000000);

            gameThread = new Thread(this);
            gameThread.setPriority(5);

            startLoader = true;
        }
    }

    private void finishLoading() {

        synchronized (lock) {

            if (isLoaderAlive()) {

                exitRequested = true;
            }

            startLoader = false;
        }
    }

    private boolean isLoaderAlive() {

        if (gameThread != null && gameThread.isAlive()) {
            return true;
        }

        return false;
    }

    /**
     * Height is fixed at 128 whatever the screen reports.
     */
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

            if (!midlet.vibraEnabled) {
                return;
            }

            DeviceControl.startVibra(50, milliseconds);

        } catch (Exception e) {
        }
    }
}
