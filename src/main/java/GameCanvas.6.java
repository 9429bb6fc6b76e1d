import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public final class GameCanvas
        extends FullCanvas
        implements SoundListener, Runnable, CommandListener
{
    public Image[][][] imageBank;
    public Graphics bufferGraphics;
    public boolean running;
    public boolean paused;
    public boolean repaintPending;
    public int gameState;
    public String[] texts;
    public static Image splashImage;
    public static int frameCount;
    public int keyState;
    public byte menuMode;
    public static long lastTickTime;
    public int menuIndex;
    public int menuTop;
    public String message;
    public int score;
    public short[] cardLinks;
    public short[] cardRanges;
    public int[] cardStarts;
    public byte[] actorData;
    public int coins;
    public int activeLevel;
    public int bulletCount;
    public int baseX;
    public int scale;
    public int comboCount;
    public short[] elementOffsets;
    public short[] itemFlags;
    public int[] itemX;
    public int[] itemY;
    public int levelId;
    public int actorType;
    public int currentLevelIndex;
    public int column;
    public int actorIndex;
    public int holdTimer;
    public int endX;
    public int comboLevel;
    public int lastPhase;
    public int savedOffsetX;
    public int listLength;
    public boolean canAdvance;
    public boolean interacting;
    public byte[] palette;
    public byte[] headerData;
    public short[] animFrames2;
    public byte[][] chunkData;
    public int progressOffset;
    public int activeSlot;
    public int activeIndex;
    public int activeFlags;
    public int clipLeft;
    public int clipRight;
    public boolean hasActive;
    public int currentLayer;
    public byte[] layerTint;
    public int[] cellCounts;
    public int[] imageMap;
    public Image[][] cachedImages;
    public int lastHitObject;
    public int hudX;
    public int offsetX;
    public int offsetY;
    public int cameraX;
    public int cameraY;
    public int hitLeft;
    public int hitRight;
    public int hitTop;
    public int hitBottom;
    public static byte[] cacheA;
    public static byte[] cacheB;
    public byte[] layerEnabled;
    public int[] playerState;
    public final Image[] iconImages;
    public static final Image[] cardImages;
    public static final int[] gameVars;
    public static final byte[] balanceParams;
    public int[] moveHistory;
    public int lineIndex;
    public final int[] levelStats;
    public Sound[] sounds;
    public boolean[] soundLoaded;

    /**
     * Advances along the current card's path and switches to the next card when it runs out.
     * Returns true when a new card was entered.
     */
    private boolean updateMovement() {
        boolean pass = false;
        boolean needReset = false;

        // The segment ends once hudX passes clipRight. comboCount then steps through the actor's
        // links, and the card changes only after the last link.
        if (hudX > clipRight) {
            comboCount++;

            // actorData rows are 8 bytes: 0 type, 1 flags, 2 first cardLinks index, 3 link count,
            // 5 actor type, 6 link id.
            if (comboCount < actorData[3 + actorIndex * 8]) {
                setPreview(cardLinks
                        [actorData[2 + actorIndex * 8] + comboCount], clipRight);
            } else if (itemFlags[1 + column * 8] > 0) {
                int nextCard = column;
                int prevLevel = levelId;
                int listIndex = 0;
                boolean levelChanged = false;

                // Captures the offsets before they are recomputed below. They become a difference
                // at the end of the method.
                if (coins == 1 && gameVars[12] != 1) {
                    savedOffsetX = offsetX;
                    listLength = offsetY;
                    needReset = true;
                }

                // listIndex −1 makes the first loop pass use comboLevel as the card itself instead
                // of looking it up in a successor list.
                if (comboLevel != 0
                        && (coins == 6 || gameVars[21] == 5)
                        && !interacting) {

                    listIndex = -1;
                    nextCard  = comboLevel;
                } else if (findNextTarget(column, 0) != -1) {
                    interacting = false;
                    listIndex   = holdTimer;
                    holdTimer   = 0;
                } else if (coins == 5) {
                    listIndex = endX;
                    endX      = 0;
                } else if (coins == 4 || coins == 1) {
                    interacting = false;
                }

                // A stored index beyond the successor list falls back to the first successor. −1
                // is not caught here and keeps its meaning.
                if (listIndex >= itemFlags[1 + column * 8]) {
                    listIndex = 0;
                }

                lastPhase = coins;

                short itemCount;
                byte refType;

                // Follow redirecting cards (type 2) until a playable one is reached.
                do {
                    // Card rows in itemFlags are 8 shorts: 0 list start, 1 list length, 2
                    // actorData row, 3 and 4 offsets, 5 mirror flag. With more than one successor
                    // the list goes through elementOffsets. Card numbers are relative to the
                    // current level's first card.
                    if (listIndex != -1) {
                        short listLen = itemFlags[1 + nextCard * 8];
                        int refCol = itemFlags[0 + nextCard * 8]
                                + listIndex;
                        int levelBase = itemX[0
                                + currentLevelIndex * 4];

                        if (listLen > 1) {
                            nextCard = levelBase
                                    + elementOffsets[refCol];
                        } else {
                            nextCard = levelBase
                                    + refCol;
                        }
                    }

                    itemCount = itemFlags[1 + nextCard * 8];
                    short refIdx = itemFlags[2 + nextCard * 8];

                    // Type 3 moves to another level: its index is the itemY entry for the actor
                    // type (2 ints per type) plus the link byte, and play resumes at that level's
                    // first card. Only type 2 repeats the loop, so type 3 also ends it.
                    if ((refType = actorData[0 + refIdx * 8]) == 3) {
                        actorType = actorData[5 + refIdx * 8];

                        byte linkId =
                                actorData[6 + refIdx * 8];
                        currentLevelIndex =
                                itemY[0
                                + actorType * 2]
                                + linkId;
                        nextCard =
                                itemX[0
                                + currentLevelIndex * 4];
                        levelId  =
                                itemX[2
                                + currentLevelIndex * 4];
                        levelChanged = true;
                    }

                    // Every further hop takes the first successor.
                    listIndex = 0;
                } while (!(itemCount <= 0 || refType != 2));

                loadCard(nextCard);
                setCurrentUnit(itemFlags[2 + column * 8], clipRight);
                setPreview(cardLinks
                        [actorData[2 + actorIndex * 8]]
                        + comboCount, clipRight);

                // The level's assets are reloaded only when the id changed and is not −1.
                if (prevLevel != levelId
                        && levelId != -1) {

                    loadLevel(levelId);
                }

                if (levelChanged) {
                    canAdvance = false;
                    playCurrentSprite0(true);
                }

                pass = true;
            }
        }

        if ((coins == 6 || gameVars[21] == 5)
                && comboLevel != 0
                && !interacting) {

            canAdvance = true;

            for (int pi = 0; pi < 2; pi++) {
                // Each player's state is 16 ints; only the first is remapped here.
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

        // Card offsets are stored ×10 smaller than offsetX; the path offsets added below use the
        // same ×10 units.
        offsetX = itemFlags[3 + column * 8] * 10;
        offsetY = itemFlags[4 + column * 8] * 10;

        if (bulletCount > 0) {
            // Interpolate the position between the two path points around the current time.
            int p  = (hudX - baseX << 16) / scale;
            int ix1 = activeLevel;
            int ix2 = activeLevel + 1;

            // Looks for ix1/ix2 with cardStarts[ix1] <= p < cardStarts[ix2]. If no segment
            // matches, the loop ends with ix1 == ix2 on the last point, so dv is 0 and the
            // position holds at that point.
            for (int ci = 1; ci < bulletCount; ci++) {
                ix2 = activeLevel + ci;

                if (p >= cardStarts[ix1]
                        && p < cardStarts[ix2]) {
                    break;
                }

                ix1 = ix2;
            }

            p -= cardStarts[ix1];
            int xOff = 0;
            int yOff = 0;
            int dv = cardStarts[ix2] - cardStarts[ix1];

            // Linear interpolation between the two stored points, scaled ×10 like offsetX.
            // Example: x goes from 3 to 7 and p is 100 into a dv of 400, giving 30 + 40·100/400 =
            // 40.
            if (dv > 0) {
                xOff =
                        cardRanges[
                        0 + ix1 * 2] * 10 + (cardRanges[
                        0 + ix2 * 2] - cardRanges[
                        0 + ix1 * 2]) * 10 * p / dv;
                yOff =
                        cardRanges[
                        1 + ix1 * 2] * 10 + (cardRanges[
                        1 + ix2 * 2] - cardRanges[
                        1 + ix1 * 2]) * 10 * p / dv;
            } else {
                xOff =
                        cardRanges[
                        0 + ix2 * 2] * 10;
                yOff =
                        cardRanges[
                        1 + ix2 * 2] * 10;
            }

            if (balanceParams[2] > 1
                    && (actorData[1 + actorIndex * 8]
                    & 0x20) != 0) {

                // Blend with the alternative path stored after the main one.
                p = (hudX - baseX << 16) / scale;
                // The alternate path has the same bulletCount points and is stored straight after
                // the main one in cardStarts and cardRanges.
                ix1 = activeLevel + bulletCount;
                ix2 = activeLevel + bulletCount + 1;

                for (int ci = 1; ci < bulletCount; ci++) {
                    ix2 = activeLevel + ci + bulletCount;

                    if (p >= cardStarts[ix1]
                            && p < cardStarts[ix2]) {
                        break;
                    }

                    ix1 = ix2;
                }

                p -= cardStarts[ix1];
                int xDest = 0;
                int yDest = 0;

                dv = cardStarts[ix2] - cardStarts[ix1];

                if (dv > 0) {
                    xDest =
                            cardRanges[
                            0 + ix1 * 2] * 10 + (cardRanges[
                            0 + ix2 * 2] - cardRanges[
                            0 + ix1 * 2]) * 10 * p / dv;
                    yDest =
                            cardRanges[
                            1 + ix1 * 2] * 10 + (cardRanges[
                            1 + ix2 * 2] - cardRanges[
                            1 + ix1 * 2]) * 10 * p / dv;
                } else {
                    xDest =
                            cardRanges[
                            0 + ix2 * 2] * 10;
                    yDest =
                            cardRanges[
                            1 + ix2 * 2] * 10;
                }

                // The weights 5 − b and b − 1 always sum to 4, so >> 2 divides by 4. b = 2 gives ¾
                // main and ¼ alternate path, and b = 5 gives only the alternate path. The shift
                // rounds negative sums down.
                xOff = (xOff * (5 - balanceParams[2])
                        + xDest * (balanceParams[2] - 1)) >> 2;
                yOff = (yOff * (5 - balanceParams[2])
                        + yDest * (balanceParams[2] - 1)) >> 2;
            }

            // A nonzero mirror flag subtracts the horizontal path offset instead of adding it.
            if (itemFlags[5 + column * 8] != 0) {
                offsetX -= xOff;
            } else {
                offsetX += xOff;
            }

            offsetY += yOff;
        }

        // These fields held the offsets from before this update, so they end as old minus new. For
        // example, 500 before and 320 after leaves 180.
        if (needReset) {
            savedOffsetX -= offsetX;
            listLength -= offsetY;
        }

        return pass;
    }

    /**
     * Loads the scenery chunks and images of the given level, reporting progress on the way.
     */
    private void loadLevel(int level) {
        // Slots are cleared first, so a layer with no chunk in this level stays null and is
        // skipped by drawing and hit tests.
        for (int i = 0; i < 6; i++) {
            chunkData[i] = null;
        }

        progressOffset = 0;
        currentLayer = level;

        setProgress(10);

        if (cellCounts == null) {
            cellCounts = GameMidlet.loadIntArray(55);
        }

        int[] chunkIds = GameMidlet.loadIntArray(74);

        for (int i = 0; i < 6; i++) {
            // chunkIds holds 6 ids per level; −1 means the layer has no chunk.
            if (chunkIds[level * 6 + i] != -1) {
                chunkData[i] = GameMidlet.loadByteArray(chunkIds[level * 6 + i]);
            }
        }

        setProgress(15);

        int[] spriteIds  = GameMidlet.loadIntArray(87);
        int[] tableIds2  = GameMidlet.loadIntArray(88);

        // 12 sprite sets share the 6 layers through i % 6. Set i fills image slot i + 2, which is
        // the slot renderScene reads for layer i when i < 6.
        for (int i = 0; i < 12; i++) {
            if (spriteIds[i] != -1) {
                byte[] spriteData = GameMidlet.loadByteArray(spriteIds[i]);
                byte[] tableData  = GameMidlet.loadByteArray(tableIds2[i]);
                boolean[] usedIndices =
                        new boolean[tableData.length >> 1];

                int layer = i % 6;

                // Mark the sprites the layer's objects actually use.
                if (chunkData[layer] != null
                        && layerEnabled[layer + 1] == 1) {

                    int hOffset = headerData[layer << 1] & 0xFF;
                    int headerOff = (hOffset << 8)
                            | headerData[(layer << 1) + 1] & 0xFF;
                    int visTable = headerOff + 1;
                    int length = chunkData[layer].length;
                    byte opts;

                    // A record is 7 bytes: an id byte (low 6 bits sprite index, bit 6 disabled,
                    // bit 7 wide sizes) and two 24-bit coordinates. If sprite header bit 0 is set,
                    // two sizes follow, 1 byte each or 3 bytes each with bit 7, making 9 or 13
                    // bytes. opts is set in the body before the step reads it.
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

                // tableData is a list of 16-bit big-endian offsets into spriteData. An entry runs
                // to the next offset, and the last entry runs to the end of the data. Empty
                // entries are skipped.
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
                        // Images already cached are kept rather than decoded again. Cached images
                        // this level does not use are dropped.
                        if (usedIndices[j]
                                && getCachedSize(i + 2, j, 0) == 0) {

                            decodeBitmap(spriteData, begin + 2);

                            loadCachedImage(14,
                                    tableData.length >> 1, i + 2,
                                    j);

                            cacheA = null;
                            cacheB = null;

                            // Maps layer and entry to 0–359, so progress runs from 15 to 74.
                            // Example: set 8 is layer 2, entry 5 of 10, giving 120 + 30 = 150,
                            // reported as 40.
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
            // Each layer table starts with an object count, followed by 16-bit pointers to object
            // headers. Headers with bit 3 get shape bounds parsed.
            int objOffset = headerData[i << 1] & 0xFF;

            objOffset <<= 8;
            objOffset |= headerData[(i << 1) + 1] & 0xFF;
            int objCount = headerData[objOffset] & 255;

            objOffset++;

            for (int j = 0; j < objCount; j++) {
                int off = (headerData[objOffset] & 255) << 8;

                off |= headerData[objOffset + 1] & 255;

                byte flags = headerData[off];

                if ((flags & 8) != 0) {
                    int k = 0;

                    parseShapeBounds(14,
                            objCount, i + 2,
                            j, off);

                    cacheA = null;
                    cacheB = null;
                }

                objOffset += 2;
            }
        }

        // imageMap holds pairs of (slot in cachedImages[5], cardImages index). A pair with −1 on
        // either side is skipped.
        for (int i = 0; i < imageMap.length >> 1; i++) {
            if (imageMap[i << 1] != -1
                    && imageMap[1 + (i << 1)]
                    != -1) {
                cachedImages[5][imageMap[i << 1]] =
                        cardImages[imageMap[1 + (i << 1)]];
            }
        }

        for (int i = 0; i < lineIndex; i++) {
            // The chunks were just reloaded, so saved changes are applied again. Bits 16–23 select
            // the level, bit 30 chooses markRecord over disabling the object, and the low 16 bits
            // give the record or chunk offset.
            if (level == (moveHistory[i] >> 16 & 255)) {
                if ((moveHistory[i] & 0x40000000)
                        != 0) {
                    markRecord(moveHistory[i] & 0xFFFF);
                } else {
                    chunkData[3][moveHistory[i] & 0xFFFF] |=
                            64;
                }
            }
        }

        int idx;

        // Example: gameVars[12] = 1 and gameVars[11] = 2 give index 11. A negative result skips
        // the levelStats read.
        if ((idx = (gameVars[12] * 3 + gameVars[11])
                * 2 + 1) >= 0
                && (levelStats[idx] & 0x10)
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
        // Drawing is clipped to the requested rectangle. The screen is 128 pixels square with its
        // centre at 64.
        g.setClip(x, y, x2 - x, y2 - y);

        // palette holds 6 bytes per tint: sky RGB, then ground RGB.
        byte layerColor = layerTint[currentLayer];
        int type = 0;
        int bgY    = 64;
        // A zero factor would divide by zero, so the horizon then stays at 64. Example: a factor
        // of 128 gives a divisor of 10000; cameraY 5000 then shifts the horizon by 128 to −64,
        // leaving only ground.
        int bgh = animFrames2[1] == 0 ? 0 :
                (cameraY << 8)
                / (20000 * animFrames2[1] >> 8);

        bgh = bgY - bgh;

        if (bgh - progressOffset > 0) {
            g.setColor(
                    (palette[layerColor * 6] & 255) << 16
                    | (palette[layerColor * 6 + 1] & 255)
                    << 8
                    | palette[layerColor * 6 + 2] & 255);

            g.fillRect(0, 0, 128, bgh - progressOffset);
        }

        if (bgh < 128) {
            g.setColor(
                    (palette[layerColor * 6 + 3] & 255)
                    << 16
                    | (palette[layerColor * 6 + 4]
                    & 255)
                    << 8 | palette[layerColor * 6 + 5]
                    & 255);

            g.fillRect(0, bgh, 128, 128 - bgh);
        }

        for (int i = 0; i < 6; i++) {
            switch (i) {
            // Slot 4 draws notes and shapes instead of scenery, and only while activeSlot is not
            // −1 and hasActive is set.
            case 4:
                if (activeSlot != -1 && hasActive) {
                    // Position between clipLeft and clipRight as an 8-bit fraction, then widened
                    // to 16.16. clipRight must differ from clipLeft. Example: 30 of 120 gives 64,
                    // then 16384.
                    int frac = (hudX - clipLeft << 8)
                            / (clipRight - clipLeft);

                    frac <<= 8;

                    renderNote(activeIndex, frac,
                            (activeFlags & 4) != 0);

                    paintShapes(g);
                }
                break;
            default:
                if ((chunkData[i] != null || i == -1)
                        && layerEnabled[i + 1] == 1) {

                    int ai = i + 2;
                    int drawCount = 0;

                    // Parallax scale of this layer.
                    int scaleX = 20000
                            * animFrames2[(i + 1) * 2
                            + 0] >> 8;
                    int scaleY = 20000
                            * animFrames2[(i + 1) * 2
                            + 1] >> 8;
                    // A factor of 256 gives scale 20000, meaning 10000 world units per 128 pixels.
                    // The px3..dx1 and py3..dy1 bounds reach 128 pixels each side of the camera, a
                    // coarse cull before the exact screen test.
                    int px2  = (cameraX << 8) / scaleX;
                    int py2  = (cameraY << 8) / scaleY;
                    int px3  = cameraX - ((128 * scaleX) >> 8);
                    int py3  = cameraY - ((128 * scaleY) >> 8);
                    int dx1  = cameraX + ((128 * scaleX) >> 8);
                    int dy1  = cameraY + ((128 * scaleY) >> 8);

                    int hOffset = headerData[i << 1] & 0xFF;
                    int headerOffset =
                            (hOffset << 8)
                            | headerData[(i << 1) + 1]
                            & 0xFF;
                    int visIdxTable = headerOffset + 1;
                    int length = chunkData[i].length;
                    byte row;

                    // Same record stride as in loadLevel: 7, 9 or 13 bytes. row is assigned in the
                    // body before the step uses it.
                    for (int idx = 0;
                            idx < length;
                            idx +=
                            7 + (row & 1)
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
                        row = headerData[spriteOffset];

                        // Objects with id bit 6 set are neither drawn nor hit-tested.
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

                            if (fx1 < dx1
                                    && fy1 < dy1) {
                                if ((row & 1) != 0) {
                                    int flipFlag =
                                            ((chunkData[i][idx]
                                            & 0x80) >> 7) + 1;
                                    int fx2;

                                    // flipFlag 1 means one-byte sizes at idx+7 and idx+8.
                                    // Otherwise the sizes are 3 bytes at idx+7..9 and idx+10..12.
                                    // Sizes are unsigned, so fx2 >= fx1 and fy2 >= fy1.
                                    if (flipFlag == 1) {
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

                                    if (fx2 > px3) {
                                        int fy2;

                                        if (flipFlag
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

                                        if (fy2 > py3) {
                                            // Screen rectangle of the object. A point at the
                                            // camera position maps to 64, the screen centre.
                                            int base = 64
                                                    + (fx1 << 8)
                                                    / scaleX
                                                    - px2;
                                            int mxi  = 64
                                                    + (fy1 << 8)
                                                    / scaleY
                                                    - py2;
                                            int rxi  = 64
                                                    + (fx2 << 8)
                                                    / scaleX
                                                    - px2;
                                            int myi  = 64
                                                    + (fy2 << 8)
                                                    / scaleY
                                                    - py2;

                                            if (base < x2
                                                    && mxi < y2
                                                    && rxi > x
                                                    && myi > y) {
                                                int hPix;

                                                if ((hPix =
                                                        getCachedSize(ai, spriteIdx,
                                                        0)) != 0) {
                                                    int wPix =
                                                            getCachedSize(ai, spriteIdx,
                                                            1);

                                                    // Cached size index 0 is used as the horizontal tile
                                                    // step and index 1 as the vertical step.
                                                    if ((row
                                                            & 4) != 0) {
                                                        // Sloped strip with optional end pieces.
                                                        int g2 =
                                                                getCachedSize(ai, spriteIdx + 1, 0);
                                                        int h2 =
                                                                getCachedSize(ai, spriteIdx + 2, 0);
                                                        // Each middle tile is offset by ht·(wx −
                                                        // base)/slopeRun pixels, where ht is signed.
                                                        // Example: ht 8, run 32 and 16 pixels in gives +4.
                                                        int slopeRun =
                                                                headerData[spriteOffset + 4]
                                                                & 0xFF;
                                                        byte ht =
                                                                headerData[spriteOffset + 5];

                                                        // Keeps the slope division from dividing by zero.
                                                        if (slopeRun
                                                                == 0) {
                                                            slopeRun =
                                                                    1;
                                                        }

                                                        if (g2
                                                                != 0) {
                                                            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                                                            drawCachedImage(g, base, mxi, ai, spriteIdx + 1,
                                                                    20);
                                                        }

                                                        // Middle tiles are clipped between the two end
                                                        // pieces over the full screen height. The caller's
                                                        // clip is restored afterwards.
                                                        g.setClip(base + g2, 0, rxi - base - g2 - h2,
                                                                128);

                                                        for (int wx = base + g2;
                                                                wx < rxi - h2;
                                                                wx += hPix) {

                                                            drawCachedImage(g, wx, mxi
                                                                    + (wx
                                                                    - base)
                                                                    * ht
                                                                    / slopeRun,
                                                                    ai, spriteIdx,
                                                                    20);
                                                        }

                                                        g.setClip(x, y,
                                                                x2 - x,
                                                                y2 - y);

                                                        if (h2
                                                                != 0) {
                                                            drawCachedImage(g, rxi - h2,
                                                                    mxi
                                                                    + (rxi - h2 - base)
                                                                    * ht
                                                                    / slopeRun,
                                                                    ai, spriteIdx + 2,
                                                                    20);
                                                        }
                                                    } else {
                                                        // Tiles repeat across the rectangle, and the clip
                                                        // trims the last row and column.
                                                        g.setClip(base,
                                                                mxi,
                                                                rxi - base,
                                                                myi - mxi);

                                                        for (int wy = mxi;
                                                                wy
                                                                < myi;
                                                                wy += wPix) {
                                                            for (int wx = base;
                                                                    wx
                                                                    < rxi;
                                                                    wx
                                                                    += hPix) {
                                                                drawCachedImage(g, wx, wy,
                                                                        ai, spriteIdx, 20);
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

                                                    g.fillRect(base,
                                                            mxi,
                                                            rxi - base,
                                                            myi - mxi);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    int hPix;

                                    if (fx1 > px3
                                            && fy1 > py3
                                            && (hPix =
                                            getCachedSize(ai, spriteIdx, 0)) != 0) {
                                        int wPix =
                                                getCachedSize(ai, spriteIdx, 1);

                                        // Point objects are centred horizontally on fx1 and rest
                                        // their bottom row on fy1.
                                        int base = 64
                                                + (fx1 << 8)
                                                / scaleX
                                                - px2
                                                - (hPix >> 1);

                                        int mxi  = 64
                                                + (fy1 << 8)
                                                / scaleY
                                                - py2
                                                - wPix
                                                + 1;

                                        if (base < x2
                                                && mxi < y2
                                                && base
                                                + hPix > x
                                                && mxi
                                                + wPix > y) {
                                            drawCachedImage(g, base, mxi, ai, spriteIdx,
                                                    20);
                                        }
                                    }
                                }
                            }

                            // Shapes are tested separately from the image above, using getTile
                            // sizes.
                            if ((row & 8) != 0) {
                                int hPix =
                                        getTile(ai, spriteIdx, 1)
                                        * 10;
                                int wPix =
                                        getTile(ai, spriteIdx, 2)
                                        * 10;

                                if (fx1 < dx1
                                        && fx1 + hPix > px3
                                        && fy1 > py3
                                        && fy1 - wPix < dy1) {

                                    drawShape(g, 64
                                            + (fx1 << 8)
                                            / scaleX
                                            - px2,
                                            64
                                            + (fy1 << 8)
                                            / scaleY
                                            - py2,
                                            scaleY, ai, spriteIdx);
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

        // Bytes 6–7 of headerData point to layer 3's sprite table (layer × 2).
        int zoneOffset = headerData[6] & 0xFF;
        int headerOffset;

        zoneOffset <<= 8;
        zoneOffset |= headerData[7] & 0xFF;

        int objTable = zoneOffset + 1;
        int length = chunkData[3].length;
        byte type;

        // Same 7, 9 or 13 byte record stride as the scenery walk. type is read before the step
        // needs it.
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

            // Only enabled objects whose sprite header has bit 4 set can be hit.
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

                // Converts pixel sizes to world units at unit parallax; 32 pixels becomes 2500.
                int w = getCachedSize(3 + 2, spriteIdx, 0) * 20000 >> 8;
                int h = getCachedSize(3 + 2, spriteIdx, 1) * 20000 >> 8;

                x1   -= w >> 1;
                // y is negated to match the hit box's vertical sense. The object then spans y1 to
                // y1 + h, with x centred on the stored coordinate.
                y1   = -y1;

                if (x1 <= hitRight && x1 + w >= hitLeft
                        && y1 <= hitBottom && y1 + h >= hitTop
                        && lastHitObject != idx) {
                    // Returns the record's byte offset, the value markObjectDone takes.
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
        // drops it unless moveHistory applies it again.
        chunkData[3][off] |= 64;
        // Lets the next hit test report any object again.
        lastHitObject = -1;
    }
}
