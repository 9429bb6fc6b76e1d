/*
 * Runs the MIDlet lifecycle and loads the shared game data. On the first startApp it creates the
 * GameScreen; later calls resume it. It also loads localized strings from ini files through a
 * small ring cache, and keeps seven persistent byte slots in a single RMS record. Packed resources
 * live in bank files chosen through /table.raw, and their entries feed the int and short decoders,
 * the image frame banks and the text items. The static fields resData, resId, resFlags and
 * resLength are shared between calls. markStarted must run before any resource lookup, because
 * appClass is only set there. initTables must run before loadTextItem, and loadSettings and
 * setSetting dereference gameScreen, so the screen must exist first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet {
    /**
     * Set by loadSettings and reused by saveRecords, so saving before loading has no store name.
     */
    private String recordStoreName;
    /**
     * Static, so it outlives one startApp call; null means the screen has not been built yet or
     * was dropped in destroyApp.
     */
    private static GameScreen gameScreen;
    /**
     * Flat int records read from entry 180; loadTextItem treats an entry id as a base offset and
     * uses the ints at base through base+9.
     */
    public static int[] layoutTable;
    /**
     * Thirty-two frame banks filled by loadImageFrames; a null slot counts as free.
     */
    public static Image[][] imageBanks;
    /**
     * Parallel to imageBanks, with an x,y pair per frame at 2*frame and 2*frame+1.
     */
    public static int[][] frameOffsets;
    /**
     * The text arrays are parallel, with three slots; a null entry in textLines marks the slot as
     * free.
     */
    public static int[] textIds;
    public static int[] textSpacing;
    /**
     * Per slot, index 0 holds the minimum width of a space and index i+1 holds the advance of
     * character i.
     */
    public static int[][] textWidths;
    public static String[] textLines;
    private static Font[] fonts;
    private static int fontCount;
    private static String[] fontNames;
    private static int fontNameCount;
    /**
     * Passed to buildPngImage for every decoded frame.
     */
    private static int alphaValue = 255;
    /**
     * soundOn and vibeOn are kept mutually exclusive by setSetting.
     */
    public boolean soundOn;
    public boolean vibeOn;

    /**
     * The only source of the class used by getResourceAsStream in findResource and readResource;
     * it stays null until markStarted runs.
     */
    private static Class appClass;
    /**
     * Stays null until getString resolves it, or until setLocale forces it.
     */
    private String iniPath;
    /**
     * Holds the whole content of the one bank file currently in memory; resId is that bank's
     * number.
     */
    private static byte[] resData;
    private static int resId;
    /**
     * The flags byte of the last entry found; resLength is the payload size found by
     * openResourceEntry.
     */
    private static int resFlags;
    private static int resLength;
    /**
     * Pairs of (unsigned entry id, bank number) read from /table.raw.
     */
    private static byte[] resTable;

    /**
     * A null value means getString has not run yet; that first call also allocates the cache.
     */
    private String localeCode;
    /**
     * A ring of cacheSize strings, filled in blocks of cacheBlockSize consecutive keys; cacheHead
     * is the next slot to write and cacheCount grows up to cacheSize.
     */
    private int cacheSize;
    private int cacheBlockSize;
    private String[] cacheStrings;
    /**
     * An unused slot holds -1; keys are stored as short, so keys above 32767 would not match.
     */
    private short[] cacheKeys;
    private int cacheCount;
    private int cacheHead;

    /**
     * Seven slots. A caller's index idx maps to idx+2, so -2 holds the frame rate, -1 holds the
     * settings and 0 to 4 are free for callers.
     */
    private byte[][] slotData;
    /**
     * Five bytes: 0 is sound, 1 is vibration, 2 and 3 have no side effect, and 4 is the game
     * speed.
     */
    private byte[] settings;
    private boolean started;
    public static Thread gameThread;
    private static Display display;
    /**
     * State of the linear congruential generator in nextRandom.
     */
    private static long randSeed;

    static {
        // Seeds from the clock, so runs differ unless setRandomSeed is called.
        System.gc();
        randSeed = System.currentTimeMillis();
    }

    /**
     * Records the runtime class used for every resource lookup and lets loadSettings choose its
     * sound default.
     */
    public final void markStarted() {
        appClass = getClass();
        started = true;
    }

    /**
     * Works from the last index to the first, so vibration is applied before sound. If both bytes
     * are 1, turning sound on then clears vibration, and both the flag and the byte end up 0.
     */
    private void applySettings(byte[] bytes) {
        int i = bytes.length;
        while (--i >= 0) {
            setSetting(i, bytes[i]);
        }
    }

    /**
     * Stores the byte first, then applies its effect. Turning sound or vibration on switches the
     * other off through a nested call; that call passes 0, so it goes no deeper. Turning either
     * off stops all sounds. Key 4 copies the full int to gameSpeed while the stored byte is
     * truncated, so 300 is saved as 44. A key beyond the array length throws.
     */
    public final void setSetting(int key, int value) {
        settings[key] = (byte) value;
        boolean on = value != 0;
        switch (key) {
            case 0:
                soundOn = on;
                if (on && vibeOn) {
                    setSetting(1, 0);
                }
                if (!on) {
                    gameScreen.stopAllSounds();
                }
                return;
            case 1:
                vibeOn = on;
                if (on && soundOn) {
                    setSetting(0, 0);
                }
                if (!on) {
                    gameScreen.stopAllSounds();
                }
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                gameScreen.gameSpeed = value;
        }
    }

    public final int getSetting(int key) {
        return settings[key];
    }

    /**
     * Returns an int flag rather than a boolean: 1 when the stored byte is zero, otherwise 0.
     */
    public final int isSettingClear(int key) {
        return settings[key] == 0 ? 1 : 0;
    }

    /**
     * Builds a fallback path from the upper-case hex id; for example, 180 with "png" gives
     * "/_B4.png".
     */
    public static String resourcePath(int id, String ext) {
        return new StringBuffer().append("/_").append(
                Integer.toHexString(id).toUpperCase()).append(".").append(ext).toString();
    }

    /**
     * Only probes that the resource exists. It closes the stream and returns the path, or null
     * when the resource is absent.
     */
    private static String findResource(String path) {
        InputStream in = appClass.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            in.close();
        } catch (IOException e) {
            // ignore
        }
        return path;
    }

    /**
     * "en" maps to the default file, and any other code maps to /sr_<code>.ini without checking
     * that it exists. localeCode is unchanged, so the device locale still picks the table inside
     * the file. The cache is cleared because it holds strings from the old file.
     */
    public final void setLocale(String code) {
        if (code.equals("en")) {
            iniPath = "/sr.ini";
        } else {
            iniPath = new StringBuffer().append("/sr_").append(code).append(".ini").toString();
        }
        clearStringCache();
    }

    /**
     * Runs safely before the first getString, since cacheCount is then 0 and the loop body never
     * runs. Keys are left as they are; the reset counters make the next lookups reload.
     */
    private void clearStringCache() {
        int i = 0;
        while (i < cacheCount) {
            cacheStrings[i] = null;
            i++;
        }
        cacheHead = 0;
        cacheCount = 0;
    }

    /**
     * The first call lowercases the platform locale, so "en-US" becomes "en-us"; a missing
     * property becomes an empty code.
     */
    public final String getString(int key) {
        if (localeCode == null) {
            localeCode = System.getProperty("microedition.locale");
            if (localeCode == null) {
                localeCode = "";
            }
            localeCode = localeCode.toLowerCase();
            int blockSize = 25;
            int cacheLen = 50;
            cacheSize = cacheLen;
            cacheBlockSize = blockSize;
            cacheStrings = new String[cacheLen];
            cacheKeys = new short[cacheSize];
            int i = 0;
            while (i < cacheKeys.length) {
                cacheKeys[i] = -1;
                i++;
            }
            cacheHead = 0;
            cacheCount = 0;
        }
        // Tries the full locale, then its first two characters, then /sr.ini; "de-de" tries
        // /sr_de-de.ini, /sr_de.ini, then /sr.ini. If none exists, iniPath stays null, the read
        // below fails and null is returned.
        if (iniPath == null) {
            iniPath = findResource(new StringBuffer().append("/sr_").append(localeCode).append(".ini").toString());
            if (iniPath == null) {
                // try the language part of the locale, then the default file
                boolean have = false;
                if (localeCode.length() > 2) {
                    iniPath = findResource(new StringBuffer().append("/sr_").append(
                            localeCode.substring(0, 2)).append(".ini").toString());
                    have = iniPath != null;
                }
                if (!have) {
                    iniPath = findResource("/sr.ini");
                }
            }
        }
        // search the cache
        int idx;
        // With a full ring the scan starts cacheBlockSize slots behind the head; for example, head
        // 25 gives (25+50-25)%50 = 0. Otherwise it starts at 0.
        if (cacheCount == cacheSize) {
            idx = ((cacheHead + cacheSize) - cacheBlockSize) % cacheSize;
        } else {
            idx = 0;
        }
        int searched = 0;
        while (searched < cacheCount) {
            if (cacheKeys[idx] == key) {
                return cacheStrings[idx];
            }
            idx++;
            // Wraps to 0 at the end of the array or at an unused key, and visits at most
            // cacheCount slots.
            if (idx >= cacheSize || cacheKeys[idx] == -1) {
                idx = 0;
            }
            searched++;
        }
        // load from the ini file
        try {
            // File layout: an int locale count, then entries of (UTF name, int table offset). The
            // first name that prefixes localeCode wins; if none does, the last entry is used.
            DataInputStream ds = new DataInputStream(getClass().getResourceAsStream(iniPath));
            int localeCount = ds.readInt();
            int bytesSkipped = 4;
            int chosenTableOffset = 0;
            int localesRead = 0;
            while (true) {
                String localeName = ds.readUTF();
                int tableOffset = ds.readInt();
                // Counts a 2-byte UTF length, the name and a 4-byte offset. This equals the real
                // byte count only for ASCII locale names.
                int entryLength = 4 + localeName.length() + 2;
                bytesSkipped += entryLength;
                boolean chosen = (++localesRead >= localeCount) || localeCode.startsWith(localeName);
                if (chosen) {
                    chosenTableOffset = tableOffset;
                    break;
                }
            }
            // skip to the key table
            long toSkip = chosenTableOffset - bytesSkipped;
            long skipped = 0;
            while (skipped != toSkip) {
                skipped += ds.skip(toSkip - skipped);
            }
            // The table is an int count, an ignored int, then (int key, UTF string) pairs. The
            // loop relies on keys ascending and stops at the first key past the block.
            int entryCount = ds.readInt();
            ds.readInt();
            // Loads the whole block around the key, so later neighbouring keys hit the cache; key
            // 57 with blocks of 25 caches keys 50 to 74.
            int blockStart = (key / cacheBlockSize) * cacheBlockSize;
            int blockEnd = (blockStart + cacheBlockSize) - 1;
            int foundIdx = -1;
            int i = 0;
            while (i < entryCount) {
                int keyRead = ds.readInt();
                if (keyRead <= blockEnd) {
                    String strVal = ds.readUTF();
                    if (keyRead >= blockStart) {
                        // Overwrites the oldest slot once the ring is full; cacheCount stops
                        // growing at cacheSize.
                        cacheStrings[cacheHead] = strVal;
                        cacheKeys[cacheHead] = (short) keyRead;
                        if (keyRead == key) {
                            foundIdx = cacheHead;
                        }
                        cacheHead++;
                        if (cacheCount < cacheSize) {
                            cacheCount++;
                        }
                        if (cacheHead == cacheSize) {
                            cacheHead = 0;
                        }
                    }
                    i++;
                } else {
                    break;
                }
            }
            ds.close();
            // Null comes back when the key is not in its block, or on any read error.
            if (foundIdx != -1) {
                return cacheStrings[foundIdx];
            }
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    /**
     * Record layout: an int slot count, then for each slot an int length and its bytes. A length
     * of 0 leaves the slot null, and a count above 7 stops at the overflow while keeping the slots
     * read so far.
     */
    public final void loadSettings() {
        slotData = new byte[7][];
        recordStoreName = "RSAD8";
        try {
            byte[] recordData = readRecordStore(recordStoreName);
            DataInputStream ds = recordData != null
                    ? new DataInputStream(new ByteArrayInputStream(recordData))
                    : null;
            if (ds != null) {
                int size = ds.readInt();
                int i = 0;
                while (i < size) {
                    int len = ds.readInt();
                    if (len > 0) {
                        byte[] arr = new byte[len];
                        ds.readFully(arr, 0, len);
                        slotData[i] = arr;
                    }
                    i++;
                }
            }
        } catch (Exception ex) {
            // ignore
        }

        byte[] raw = getSlot(-2);
        if (raw != null) {
            // Two bytes, low byte first, matching destroyApp; [44,1] gives 44 | 256 = 300.
            gameScreen.targetFps = raw[0] & 0xFF | (raw[1] << 8);
        }
        settings = getSlot(-1);
        // With no saved settings the defaults are {0,0,1,1,100}.
        if (settings == null) {
            settings = new byte[5];
            int i = 0;
            while (i < settings.length) {
                settings[i] = (byte) (
                        i == 4 ? 100
                        : i == 0 || i == 1 ? 0
                        : i < 5 ? 1 : 0
                );
                i++;
            }
        }
        // Stores the same array object as slot -1, so later setSetting writes land in what
        // saveRecords serializes.
        setSlot(-1, settings, false);
        applySettings(settings);
        if (started) {
            // turn sound on when neither sound nor vibration is enabled
            if (settings[0] != 1 && settings[1] != 1) {
                setSetting(0, 1);
            }
        } else {
            // Without markStarted both outputs are forced off, and this also calls stopAllSounds.
            setSetting(0, 0);
            setSetting(1, 0);
        }
    }

    /**
     * Valid indexes run from -2 to 4. flush writes every slot at once, not just this one.
     */
    public final void setSlot(int idx, byte[] data, boolean flush) {
        slotData[idx + 2] = data;
        if (flush) {
            saveRecords();
        }
    }

    public final byte[] getSlot(int idx) {
        return slotData[idx + 2];
    }

    /**
     * RMS limits store names to 32 characters, hence the truncation. Opens without creating and
     * returns the first record, or null when the store is missing, empty or fails.
     */
    private static byte[] readRecordStore(String name) {
        String fixed = name;
        if (fixed.length() > 32) {
            fixed = fixed.substring(0, 32);
        }
        byte[] result;
        try {
            RecordStore rs = RecordStore.openRecordStore(fixed, false);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                result = e.nextRecord();
                rs.closeRecordStore();
            } else {
                result = null;
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    /**
     * Writes the same layout that loadSettings reads, with null slots written as length 0.
     */
    private void saveRecords() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(slotData.length);
            for (int i = 0; i < slotData.length; i++) {
                byte[] slot = slotData[i];
                if (slot != null) {
                    dos.writeInt(slot.length);
                    dos.write(slot);
                } else {
                    dos.writeInt(0);
                }
            }
            String name = recordStoreName;
            byte[] data = baos.toByteArray();
            String fixed = name;
            if (fixed.length() > 32) {
                fixed = fixed.substring(0, 32);
            }
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(fixed, true);
                int deleteId = -1;
                if (rs.getNumRecords() > 0) {
                    RecordEnumeration e = rs.enumerateRecords(null, null, false);
                    deleteId = e.nextRecordId();
                    e.destroy();
                }
                // The new record is added before the old one is deleted, so a failed add leaves
                // the previous save in place.
                rs.addRecord(data, 0, data.length);
                if (deleteId != -1) {
                    rs.deleteRecord(deleteId);
                }
                rs.closeRecordStore();
            } catch (Exception ex) {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Tries the packed bank entry first, then a standalone /_<HEX>.png. If both fail, an
     * IOException escapes unchecked through rethrow.
     */
    public static Image loadImage(int id) {
        try {
            byte[] data = loadResourceBytes(id);
            if (data != null) {
                return Image.createImage(data, 0, data.length);
            }
            try {
                Image img = Image.createImage(resourcePath(id, "png"));
                if (img != null) {
                    return img;
                }
            } catch (Exception ex) {
            }
            throw new IOException();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * ".raw" files begin with a 4-byte big-endian length; any other file is read byte by byte
     * until EOF. A missing resource or any error gives null.
     */
    public static byte[] readResource(String path) {
        byte[] result = null;
        try {
            InputStream is = appClass.getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            if (path.endsWith(".raw")) {
                int len = dis.readInt();
                result = new byte[len];
                dis.readFully(result);
                dis.close();
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int c;
                while ((c = dis.read()) != -1) {
                    baos.write(c);
                }
                dis.close();
                result = baos.toByteArray();
            }
        } catch (Throwable t) {
            result = null;
        }
        return result;
    }

    public static int getResFlags() {
        return resFlags;
    }

    /**
     * Loads the id table on first use. Bank 1 is /res.raw and any other bank n is /res<n>.raw, so
     * 3 gives /res3.raw. The old bank is dropped and collected first, so only one bank sits in
     * memory. resId changes even if the read fails.
     */
    public static void loadResourceFile(int id) {
        if (resTable == null) {
            resTable = readResource("/table.raw");
        }
        String name;
        if (id == 1) {
            name = "/res.raw";
        } else {
            name = new StringBuffer().append("/res").append(id).append(".raw").toString();
        }
        resData = null;
        System.gc();
        resId = id;
        resData = readResource(name);
    }

    /**
     * Keeps resId, so the next openResourceEntry reloads the same bank.
     */
    public static void releaseResource() {
        resData = null;
        System.gc();
    }

    /**
     * Compares ids unsigned, but the bank byte is read signed. An id not in the table maps to bank
     * 1; with table bytes [5,2,9,3], entry 9 maps to bank 3.
     */
    private static void selectResource(int resourceId) {
        int bank = 1;
        int idx = 0;
        while (idx < resTable.length) {
            if ((0xFF & resTable[idx]) == resourceId) {
                bank = resTable[idx + 1];
                break;
            }
            idx += 2;
        }
        // load the bank file holding this resource if it is not the current one
        if (bank != resId) {
            loadResourceFile(bank);
        }
    }

    /**
     * Bank header: one count byte, then count records of 10 bytes (id, flags, int offset, int
     * size), then the data area. Returns a stream positioned at the payload, or null if the id is
     * missing.
     */
    public static DataInputStream openResourceEntry(int entryId) {
        try {
            selectResource(entryId);
            if (resData == null) {
                loadResourceFile(resId != 0 ? resId : 1);
            }
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(resData));
            int count = ds.read() & 0xFF;
            int length = 0;
            int flags = 0;
            int size = 0;
            int i = 0;
            int id;
            do {
                i++;
                id = ds.readByte() & 0xFF;
                if (entryId == id) {
                    flags = ds.readByte() & 0xFF;
                    length = ds.readInt();
                    size = ds.readInt();
                    break;
                } else {
                    // The id byte is already consumed, so 9 bytes finish the record.
                    long lim = 9L;
                    long skipped = 0L;
                    while (skipped != lim) {
                        skipped += ds.skip(lim - skipped);
                    }
                }
            } while (i < count);
            if (entryId != id) {
                ds = null;
            } else {
                // Skips the remaining headers, then the offset into the data. With count 4 and a
                // match at record 2 with offset 100, this skips 20+100 = 120 bytes.
                long toSkip = ((count - i) * 10) + length;
                long skipped = 0L;
                while (skipped != toSkip) {
                    skipped += ds.skip(toSkip - skipped);
                }
                resLength = size;
                resFlags = flags;
            }
            return ds;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Big-endian pairs, with an odd trailing byte ignored; bytes 01 02 give 258. Shifts bind
     * looser than minus, so j starts at (i-1)*2 and the loop walks back from the end.
     */
    public static short[] loadShortArray(int entryId) {
        byte[] raw = loadResourceBytes(entryId);
        if (raw == null) {
            return null;
        }
        short[] result = new short[raw.length >> 1];
        int i = result.length;
        int j;
        for (j = i - 1 << 1; --i >= 0; j -= 2) {
            result[i] = (short) (
                    ((raw[j] & 0xFF) << 8)
                    | (raw[j + 1] & 0xFF)
                    );
        }
        return result;
    }

    /**
     * The same scheme as loadShortArray with 4-byte big-endian values; 1 to 3 trailing bytes are
     * ignored.
     */
    public static int[] loadIntArray(int entryId) {
        byte[] raw = loadResourceBytes(entryId);
        if (raw == null) {
            return null;
        }
        int[] result = new int[raw.length >> 2];
        int i = result.length;
        int j;
        for (j = i - 1 << 2; --i >= 0; j -= 4) {
            result[i] = (raw[j] & 0xFF) << 24
                    | ((raw[j + 1] & 0xFF) << 16)
                    | ((raw[j + 2] & 0xFF) << 8)
                    | (raw[j + 3] & 0xFF);
        }
        return result;
    }

    /**
     * On the fast path the header is parsed straight from the bytes in memory. selectResource runs
     * first because it may swap in another bank before count is read.
     */
    public static byte[] loadResourceBytes(int entryId) {
        try {
            byte[] result;
            if (resData != null) {
                selectResource(entryId);
                int count = resData[0] & 0xFF;
                int flags = 0;
                int i = 0;
                int j = 1;
                while (true) {
                    int id = resData[j] & 0xFF;
                    flags = resData[j + 1] & 0xFF;
                    int offset = (resData[j + 2] & 0xFF) << 24
                            | (resData[j + 3] & 0xFF) << 16
                            | (resData[j + 4] & 0xFF) << 8
                            | (resData[j + 5] & 0xFF);
                    int size = (resData[j + 6] & 0xFF) << 24
                            | (resData[j + 7] & 0xFF) << 16
                            | (resData[j + 8] & 0xFF) << 8
                            | (resData[j + 9] & 0xFF);
                    i++;
                    j += 10;
                    if (entryId == id) {
                        resFlags = flags;
                        result = new byte[size];
                        // After record i, j is 1+10i, so j+(count-i)*10 is the end of the header,
                        // 1+10*count, and offset is added to that; with count 3, data starts at
                        // byte 31.
                        System.arraycopy(resData, j + ((count - i) * 10 + offset), result, 0, size);
                        return result;
                    }
                    if (i >= count) {
                        break;
                    }
                }
            } else {
                DataInputStream ds = openResourceEntry(entryId);
                if (ds != null) {
                    result = new byte[resLength];
                    ds.readFully(result);
                    ds.close();
                    return result;
                }
            }
            // Also reached when the id is absent from its bank. Only IOException is caught here.
            return readResource(resourcePath(entryId, "raw"));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The same seed replays the same sequence.
     */
    public static void setRandomSeed(long seed) {
        randSeed = seed;
    }

    /**
     * Takes bits 16 to 31 of the new state as a value from 0 to 65535 and scales it; 32768 with
     * bound 10 gives 32768*10/65536 = 5, so positive bounds give a result from 0 to bound-1.
     */
    public static int nextRandom(int upperBound) {
        randSeed = randSeed * 1091289595L + 2542161L;
        return (int) ((randSeed >> 16 & 0xFFFF) * upperBound / 65536L);
    }

    /**
     * If the constructor throws, gameScreen stays null and the next startApp retries. The state is
     * set to 0 before the thread starts.
     */
    public void startApp() {
        if (gameScreen != null) {
            gameScreen.startThread();
            gameScreen.showNotify();
        } else {
            try {
                gameScreen = new GameScreen(this);
            } catch (Exception e) {
                return;
            }
            display = Display.getDisplay(this);
            display.setCurrent(gameScreen);
            gameScreen.setState(0);
            gameScreen.startThread();
        }
    }

    public void pauseApp() {
        if (gameScreen != null) {
            gameScreen.hideNotify();
            gameScreen.releaseAllPlayers();
        }
        notifyPaused();
    }

    /**
     * Stores the frame rate low byte first for loadSettings and saves every slot. Errors while
     * saving are ignored, so notifyDestroyed still runs.
     */
    public void destroyApp(boolean unconditional) {
        gameScreen.hideNotify();
        GameScreen.stopThread();
        try {
            int fps = gameScreen.targetFps;
            setSlot(-2, new byte[]{(byte) fps, (byte) (fps >> 8)}, false);
            saveRecords();
            gameScreen.stopAllSounds();
        } catch (Exception e) {
        }
        gameScreen = null;
        notifyDestroyed();
    }

    /**
     * Sets the capacities: 32 image banks, 3 text slots and 8 fonts. The layout comes from entry
     * 180.
     */
    public static void initTables() {
        int bankSlots = 32;
        frameOffsets = new int[bankSlots][];
        imageBanks = new Image[bankSlots][];
        layoutTable = loadIntArray(180);
        int textSlots = 3;
        textIds = new int[textSlots];
        textWidths = new int[textSlots][];
        textSpacing = new int[textSlots];
        textLines = new String[textSlots];
        int fontSlots = 8;
        fonts = new Font[fontSlots];
        fontNames = new String[fontSlots];
        fontCount = 0;
        fontNameCount = 0;
    }

    /**
     * Without flag 65536 the frame multiplier is forced to 1. A negative base id returns -1 before
     * any stream is opened.
     */
    private static int loadImageFrames(int baseId, int paletteIndex, int durationOverride, int loadFlags) {
        byte[] buffer = null;
        byte[] palette = null;
        int frameIdx = 0;
        if ((loadFlags & 65536) == 0) {
            durationOverride = 1;
        }
        if (baseId < 0) {
            return -1;
        }
        if (paletteIndex >= 0) {
            DataInputStream ps = new DataInputStream(openResourceEntry(paletteIndex));
            try {
                // The first byte holds the entry count minus one, with 3 bytes per entry, so 15
                // gives 48 bytes.
                palette = new byte[(ps.read() + 1) * 3];
                ps.read(palette, 0, palette.length);
            } catch (Exception ex) {
            }
            try {
                ps.close();
            } catch (Exception ex) {
            }
        }
        DataInputStream gs = new DataInputStream(openResourceEntry(baseId));
        Image[] frames;
        int[] offsets;
        try {
            // Header: 16-bit flags, width and height, a compression byte, one ignored byte, the
            // frame count, then four ignored bytes.
            int flags = gs.read() << 8 | gs.read();
            int cellWidth = gs.read() << 8 | gs.read();
            int cellHeight = gs.read() << 8 | gs.read();
            int compressionType = gs.read();
            gs.read();
            int rawFrameCount = gs.read();
            gs.read();
            gs.read();
            gs.read();
            gs.read();

            frames = new Image[rawFrameCount * durationOverride];
            offsets = new int[frames.length * 2];
            // Sized to the full cell and reused for every frame; each image is built from only
            // frameW*frameH bytes of it.
            byte[] imagePixels = new byte[cellWidth * cellHeight];

            int srcFrameIndex = 0;
            while (srcFrameIndex < rawFrameCount) {
                switch (compressionType & 0xf0) {
                    // Each frame is an int length followed by encoded image bytes, with zero
                    // offsets.
                    case 32: {
                        int pngLength = gs.readInt();
                        offsets[frameIdx * 2] = 0;
                        offsets[frameIdx * 2 + 1] = 0;
                        if (buffer == null || buffer.length < pngLength) {
                            buffer = new byte[pngLength];
                        }
                        gs.read(buffer, 0, pngLength);
                        frames[frameIdx] = Image.createImage(buffer, 0, pngLength);
                        frameIdx++;
                        break;
                    }
                    case 16: {
                        // A per-frame header gives the x,y offset, the width and height trimmed
                        // from the cell, a stored frame index, an ignored byte and a 16-bit
                        // compressed size.
                        int offsetX = gs.read();
                        int offsetY = gs.read();
                        int frameW = cellWidth - gs.read();
                        int frameH = cellHeight - gs.read();
                        int storedFrameIndex = gs.read();
                        gs.read();
                        int compressedSize = gs.read() << 8 | gs.read();
                        if (buffer == null || buffer.length < compressedSize) {
                            buffer = new byte[compressedSize];
                        }
                        gs.read(buffer, 0, compressedSize);
                        // run-length data: opcode table, run length table, then pixel data
                        int pixelPos = 0;
                        int opPos = 2;
                        // Two bytes give N; opcodes start at 2, run lengths at 2+N and pixel data
                        // at 2+2N. Decoding stops at a run length of 0.
                        int tableSize = (0xff & buffer[0]) << 8 | 0xff & buffer[1];
                        int lengthPos = 2 + tableSize;
                        int dataPos = lengthPos + tableSize;
                        while (true) {
                            int op = buffer[opPos++] & 0xff;
                            int runLength = buffer[lengthPos++] & 0xff;
                            if (runLength <= 0) {
                                break;
                            }
                            switch (op) {
                                case 0: {
                                    int k = 0;
                                    while (k < runLength) {
                                        imagePixels[pixelPos++] = buffer[dataPos++];
                                        k++;
                                    }
                                    break;
                                }
                                // Repeats one data byte; op 1 with length 4 and value 7 writes
                                // 7,7,7,7. Any other op consumes no data.
                                case 1: {
                                    int value = buffer[dataPos++] & 0xff;
                                    int runCount = 0;
                                    while (runCount < runLength) {
                                        imagePixels[pixelPos++] = (byte) value;
                                        runCount++;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // Frames are only stored when the multiplier is at most 1. Flag 4096
                        // aborts with -1, and a mismatched stored index advances the slot but
                        // leaves its image null.
                        if (durationOverride <= 1) {
                            if ((flags & 4096) == 0) {
                                offsets[frameIdx * 2] = offsetX;
                                offsets[frameIdx * 2 + 1] = offsetY;
                                if (storedFrameIndex == srcFrameIndex) {
                                    frames[frameIdx] = GameScreen.buildPngImage(frameW, frameH, 8, imagePixels, frameW * frameH, palette, alphaValue, flags);
                                }
                                frameIdx++;
                            } else {
                                return -1;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                srcFrameIndex++;
            }
        } catch (Exception ex) {
            return -1;
        }
        try {
            gs.close();
        } catch (Exception ex) {
        }
        // The frames go into the first null bank, whose index is returned.
        int freeSlot = -1;
        int i = 0;
        while (i < imageBanks.length) {
            if (imageBanks[i] == null) {
                freeSlot = i;
                break;
            }
            i++;
        }
        imageBanks[freeSlot] = frames;
        frameOffsets[freeSlot] = offsets;
        return freeSlot;
    }

    /**
     * Reads the record from entry 28 and takes the first free of three text slots, returning -1
     * when all are used.
     */
    public static int loadTextItem(int textId) {
        DataInputStream ds = openResourceEntry(28);
        int slot = 0;
        while (slot < 3) {
            if (textLines[slot] == null) {
                break;
            }
            slot++;
        }
        if (slot >= 3) {
            return -1;
        }
        try {
            // The record begins with an int layout base, followed by the text, an unsigned space
            // width, an unsigned spacing, a signed extra spacing and a signed fixed width, where
            // -1 means use each glyph's width.
            int imageId = ds.readInt();
            if (imageId >= 0) {
                int base = imageId;
                int type = layoutTable[base];
                int imageIndex = layoutTable[base + 1];
                int flags = layoutTable[base + 3];
                // Layout ints: [0] type, [1] image index, [2] palette, [3] flags with bit 1
                // meaning loaded, [6] frame multiplier, [7] and [8] bank, [9] use count.
                layoutTable[base + 9]++;
                if ((flags & 1) == 0) {
                    switch (type) {
                        case 655872: {
                            int paletteId = layoutTable[base + 2];
                            int bankId = loadImageFrames(imageIndex, paletteId, layoutTable[base + 6], flags);
                            layoutTable[base + 3] |= 1;
                            layoutTable[base + 7] = bankId;
                            layoutTable[base + 8] = bankId;
                            break;
                        }
                        case 655873: {
                            if ((flags & 256) != 0) {
                                int bankId = loadImageFrames(imageIndex, layoutTable[base + 2], 1, flags);
                                layoutTable[base + 8] = bankId;
                                // The font name is stored as UTF in the entry just before the
                                // image entry.
                                DataInputStream nameIn = openResourceEntry(imageIndex - 1);
                                try {
                                    fontNames[fontNameCount] = nameIn.readUTF();
                                    layoutTable[base + 6] = fontNameCount++;
                                    nameIn.close();
                                } catch (Exception e) {
                                }
                                break;
                            }
                            // the entry value packs the face, style and size of a system font
                            fonts[fontCount] = Font.getFont(imageIndex & 96, imageIndex & 7, imageIndex & 24);
                            // Overwrites the image index with the font index.
                            layoutTable[base + 1] = fontCount++;
                            layoutTable[base + 3] |= 1;
                            break;
                        }
                        default:
                            break;
                    }
                    System.gc();
                }
            }
            textIds[slot] = imageId;
            String text = ds.readUTF();
            textLines[slot] = text;
            Image[] glyphs = imageBanks[layoutTable[imageId + 7]];
            textWidths[slot] = new int[text.length() + 1];
            textWidths[slot][0] = ds.readByte() & 255;
            textSpacing[slot] = ds.readByte() & 255;
            int extraSpacing = ds.readByte();
            int fixedWidth = ds.readByte();
            int i = 0;
            while (i < text.length()) {
                // The glyph is picked by character position, not code. With a glyph 6 wide and
                // extra spacing 1, the advance is 7; a space is raised to at least the width in
                // index 0, so 8 wins over 7.
                int advance = (fixedWidth > -1 ? fixedWidth : glyphs[i].getWidth()) + extraSpacing;
                textWidths[slot][i + 1] = advance;
                if (text.charAt(i) == ' ') {
                    textWidths[slot][i + 1] = Math.max(textWidths[slot][i + 1], textWidths[slot][0]);
                }
                i++;
            }
            return slot;
        } catch (Exception e) {
            return -1;
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked, so any Throwable passes through. The declared
        // return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
