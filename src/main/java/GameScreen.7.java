import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener, PlayerListener {
    private String[] stringTable;
    private int activeSlot;
    private int fontIndex;
    private String[][] menuLines;
    private int[] intTable;
    private int[] resourceTable;
    private int[] slotValues;
    private short[] tempItems;
    private short[] pointCoords;
    private int[] pointIds;
    private byte[] data;
    private short[] types;
    private int[] posX;
    private int spriteX;
    private int gameMode;
    private int musicPosition;
    private int musicTempo;
    private int baseX;
    private int elementScale;
    private int frameCounter;
    private short[] linkIndices;
    private short[] width;
    private int[] groupRecords;
    private int[] stageEntries;
    private int stageCount;
    private int currentMode;
    private int currentStage;
    private int currentRow;
    private int activeElement;
    private int activeEnemy;
    private int bonusFlag;
    private int firstRow;
    private int currentLevel;
    private int livesLeft;
    private int freezeTimer;
    private boolean gameOverFlag;
    private boolean actionLatched;
    private int focusSlot;
    private int flagBits;
    private int baseX2;
    private int baseLine;
    private Image[][] imageCache;
    private int cacheWidth;
    private int cacheHeight;
    private int cacheSlot;
    private int cacheCount;
    private byte[] unitStats;
    private short[] unitOffsets;
    private int[][] offsetTable;
    private int[][] sizeTable;
    private int[] slotStates;
    private int[] menuItemIds;
    private static Image[] images;
    private static int[] gameState;
    private static byte[] options;
    private short[] slotAmounts;
    private short[] slotEntities;
    private int[] menuFlags;

    private void drawMenuBox(Graphics graphics, String[] strArr, int y) {
        int length = strArr.length;
        int boxHeight = length * (gameState[4] + 1) + 3;
        graphics.setColor(13382451);
        graphics.fillRect(28, y, 184, boxHeight);
        graphics.setColor(0);
        // The outline sits one pixel outside the filled area.
        graphics.drawRect(28 - 1, y - 1, 184 + 1, boxHeight + 1);
        for (int line = 0; line < length; line++) {
            // Subtraction binds before the shift, so this centres on 240 px: width 100 gives x =
            // 70.
            drawText(graphics, strArr[line], 240 - measureText(strArr[line]) >> 1, y + 2 - 2 + line * (gameState[4] + 1));
        }
    }

    private void drawLabelBox(Graphics graphics, String str, int x, int y, int textWidth) {
        graphics.setColor(13382451);
        graphics.fillRect(x - 10, y - 5, textWidth + 20, gameState[4] + 10);
        graphics.setColor(0);
        graphics.drawRect(x - 10 - 1, y - 5 - 1, textWidth + 20 + 1, gameState[4] + 10 + 1);
        drawText(graphics, str, x, y - 2);
    }

    private void initGlyphTables() {
        images[16] = Resources.loadImage(44);
        images[18] = Resources.loadImage(45);
        images[20] = Resources.loadImage(46);
        images[22] = Resources.loadImage(47);
        images[24] = Resources.loadImage(48);
        images[47] = Resources.loadImage(53);
        images[49] = Resources.loadImage(54);
        images[51] = Resources.loadImage(55);
        images[53] = Resources.loadImage(56);
        images[26] = Resources.loadImage(49);
        images[27] = Resources.loadImage(50);
        images[28] = Resources.loadImage(51);
        images[29] = Resources.loadImage(52);
        // widest digit glyph
        for (char c = '0'; c <= '9'; c++) {
            int advance = glyphAdvance(c);
            // gameState[16] only grows here, so it keeps the widest advance of the current font.
            if (advance > gameState[16]) {
                gameState[16] = advance;
            }
        }
        resourceTable = Resources.readIntArray(16);
        Resources.finishLoading();
        slotValues = new int[16];
    }

    private void wrapText(String str, int index, int maxWidth) {
        int textWidth = measureText(str);
        // 10 is '\n'. A text that fits and has no newline skips wrapping and becomes one line.
        if (textWidth <= maxWidth && str.indexOf(10) == -1) {
            menuLines[index] = new String[1];
            String[] lines = menuLines[index];
            String line = str;
            // repeat until replace hands back the same string
            while (line != (line = replace(line, "~", " "))) {}
            lines[0] = line;
            return;
        }
        char[] charArray = str.toCharArray();
        int spaceWidth = glyphAdvance(' ');
        // first pass counts the lines, second pass fills them
        for (int pass = 0; pass < 2; pass++) {
            int lineCount = 0;
            int lineStart = 0;
            int wordWidth = 0;
            int wordLength = 0;
            int lineWidth = 0;
            for (int pos = 0; pos < charArray.length; pos++) {
                if (charArray[pos] != ' ' && charArray[pos] != '\n') {
                    // A tilde is measured as a space but never breaks a line; tildes become spaces
                    // only after wrapping.
                    if (charArray[pos] == '~') {
                        wordWidth += spaceWidth;
                    } else {
                        wordWidth += glyphAdvance(charArray[pos]);
                    }
                    wordLength++;
                }
                if (pos == charArray.length - 1 || charArray[pos] == ' ' || charArray[pos] == '\n') {
                    int newLineWidth;
                    // The word plus a separating space no longer fits, so the line so far is
                    // closed. A word wider than maxWidth on an empty line is never split and
                    // overflows.
                    if (lineWidth + wordWidth + spaceWidth > maxWidth) {
                        // Index of the word's first char. At the last char, pos is inside the
                        // word, hence +1: in "ab cd" at pos 4 with length 2 this gives 3; at the
                        // space at pos 2 with "ab" it gives 0.
                        int wordStart = pos - wordLength + (pos == charArray.length - 1 ? 1 : 0);
                        if (lineWidth != 0) {
                            if (pass == 1) {
                                // Subtracting 1 drops the space or newline that preceded the moved
                                // word.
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
            if (pass == 0) {
                // Allocated only after the counting pass, so both passes must run identical logic
                // or pass 1 indexes past the end.
                menuLines[index] = new String[lineCount];
            }
        }
        for (int line = 0; line < menuLines[index].length; line++) {
            String[] lines = menuLines[index];
            int target = line;
            String current = menuLines[index][line];
            while (current != (current = replace(current, "~", " "))) {}
            lines[target] = current;
        }
    }

    private int measureText(String str) {
        int font = this.fontIndex;
        // With no font selected the width is 0.
        if (font < 0) {
            return 0;
        }
        String charset = Resources.fontCharsets[font];
        int length = str.length();
        int[] widths = Resources.glyphWidths[font];
        int total = 0;
        char charAt;
        // Measuring stops at the first newline. Chars missing from the charset give indexOf −1 and
        // use widths[0].
        for (int i = 0; i < length && (charAt = str.charAt(i)) != '\n'; i++) {
            total += widths[charset.indexOf(charAt) + 1];
        }
        return total;
    }

    private int glyphAdvance(char c) {
        return Resources.glyphWidths[fontIndex][Resources.fontCharsets[fontIndex].indexOf(c) + 1];
    }

    private void drawText(Graphics graphics, String str, int x, int y) {
        // Text with y outside −80..400 is skipped entirely.
        if (y >= -80 && y <= 400) {
            measureText(str);
            int imageSet = Resources.fontData[Resources.fontOffsets[fontIndex] + 7];
            int length = str.length();
            for (int i = 0; i < length; i++) {
                int indexOf = Resources.fontCharsets[fontIndex].indexOf(str.charAt(i));
                // Unknown chars are not drawn but still advance x by widths[0].
                if (indexOf > -1) {
                    // Anchor 20 is TOP | LEFT.
                    graphics.drawImage(Resources.glyphImages[imageSet][indexOf], x, y + Resources.glyphOffsets[imageSet][(indexOf << 1) + 1], 20);
                }
                x += Resources.glyphWidths[fontIndex][indexOf + 1];
            }
        }
    }

    private void drawGlyphs(Graphics graphics, char[] cArr, int x, int y) {
        // Fixed pitch of the widest digit, starting half a cell in so each glyph is centred; a
        // pitch of 9 starts 4 px right of x.
        int glyphX = x + (gameState[16] - 1 >> 1);
        y -= 4;
        for (int i = 0; i < cArr.length; i++) {
            int imageSet = Resources.fontData[Resources.fontOffsets[fontIndex] + 7];
            // Every char must be in the font's charset; −1 here would index out of bounds.
            int indexOf = Resources.fontCharsets[fontIndex].indexOf(cArr[i]);
            // Anchor 17 is TOP | HCENTER.
            graphics.drawImage(Resources.glyphImages[imageSet][indexOf], glyphX, y + Resources.glyphOffsets[imageSet][(indexOf << 1) + 1], 17);
            glyphX += gameState[16];
        }
    }

    private void checkPendingState() {
        if (gameState[12] != 0) {
            return;
        }
        // Outside state 19 any pending slot is dropped.
        if (gameState[24] != 19) {
            activeSlot = -1;
            return;
        }
        if (activeSlot != -1) {
            gameState[24] = 21;
            if (activeSlot == 0) {
                bonusFlag = currentLevel;
            } else {
                bonusFlag = firstRow;
            }
            for (int i = 0; i < 2; i++) {
                // Each slot record spans 16 ints.
                int base = i << 4;
                // && binds tighter than ||, so the test of field 5 applies only to state 52;
                // states 6 and 53 latch unconditionally.
                if (slotStates[base] == 6 || slotStates[base] == 53 || slotStates[base] == 52 && slotStates[base + 5] != 0) {
                    actionLatched = true;
                }
            }
            activeSlot = -1;
        }
    }

    private void loadLevelData() throws IOException {
        // Closing in below also closes this wrapper and the resource stream under it.
        InputStream stream = new DataInputStream(Resources.openResource(117));
        DataInputStream in = new DataInputStream(stream);
        tempItems = new short[in.readShort() & 0xffff];
        for (int i = 0; i < tempItems.length; i++) {
            tempItems[i] = (short) (in.readByte() & 0xff);
        }
        int pointCount = in.readShort() & 0xffff;
        pointCoords = new short[pointCount << 1];
        pointIds = new int[pointCount];
        for (int i = 0; i < pointCount; i++) {
            pointIds[i] = in.readShort() & 0xffff;
            pointCoords[0 + (i << 1)] = in.readShort();
            pointCoords[1 + (i << 1)] = in.readShort();
        }
        spriteX = in.readShort() & 0xffff;
        data = new byte[spriteX << 3];
        types = new short[spriteX << 1];
        posX = new int[spriteX << 2];
        for (int i = 0; i < spriteX; i++) {
            int byteBase = i << 3;
            int shortBase = i << 1;
            int intBase = i << 2;
            data[byteBase + 0] = in.readByte();
            // The header byte splits into flag bits (high nibble, kept in byte 1) and a type (low
            // nibble, byte 0). Flag 0x10 adds two shorts and 0x20 halves the tempo.
            data[byteBase + 1] = (byte) (0xf0 & data[byteBase + 0]);
            data[byteBase + 0] = (byte) (0xf & data[byteBase + 0]);
            types[shortBase + 1] = -1;
            switch (data[byteBase + 0]) {
                case 4:
                case 5:
                    types[shortBase + 1] = in.readShort();
                    // fall through
                case 0:
                case 1:
                case 6:
                    {
                        data[byteBase + 2] = in.readByte();
                        data[byteBase + 3] = in.readByte();
                        int packed = in.readShort() & 0xffff;
                        // The low 11 bits give 0..2047. The remaining top 5 bits give 0..31
                        // because packed was masked to 16 bits.
                        types[shortBase + 0] = (short) (packed & 0x7ff);
                        data[byteBase + 4] = (byte) (packed >> 11);
                        if ((data[byteBase + 1] & 0x10) != 0) {
                            posX[intBase + 2] = in.readShort() & 0xffff;
                            posX[intBase + 3] = in.readShort() & 0xffff;
                        }
                        // Types 4 and 5 stored an extra short here, so they fall through and also
                        // read the two 32-bit values below; types 0, 1 and 6 stop.
                        if (types[shortBase + 1] == -1) {
                            break;
                        }
                    }
                    // fall through
                case 2:
                    // Big-endian 32-bit values built byte by byte. Every read here must follow the
                    // file layout exactly or all later records shift.
                    posX[intBase + 0] = in.readByte() & 0xff;
                    posX[intBase + 0] = in.readByte() & 0xff | posX[intBase + 0] << 8;
                    posX[intBase + 0] = in.readByte() & 0xff | posX[intBase + 0] << 8;
                    posX[intBase + 0] = in.readByte() & 0xff | posX[intBase + 0] << 8;
                    posX[intBase + 1] = in.readByte() & 0xff;
                    posX[intBase + 1] = in.readByte() & 0xff | posX[intBase + 1] << 8;
                    posX[intBase + 1] = in.readByte() & 0xff | posX[intBase + 1] << 8;
                    posX[intBase + 1] = in.readByte() & 0xff | posX[intBase + 1] << 8;
                    break;
                case 3:
                    // Each short is truncated to its low byte.
                    data[byteBase + 5] = (byte) (in.readShort() & 0xffff);
                    data[byteBase + 6] = (byte) (in.readShort() & 0xffff);
                    break;
                default:
                    break;
            }
        }
        int linkCount = in.readShort() & 0xffff;
        linkIndices = new short[linkCount];
        for (int i = 0; i < linkCount; i++) {
            linkIndices[i] = (short) (in.readByte() & 0xff);
        }
        int nodeCount = in.readShort() & 0xffff;
        width = new short[nodeCount << 3];
        for (int i = 0; i < nodeCount; i++) {
            int base = i << 3;
            int packed = in.readShort() & 0xffff;
            // Packed node: 10 bits of first link, 4 bits of count, top 2 bits of flag (0..3).
            width[base + 0] = (short) (packed & 0x3ff);
            width[base + 1] = (short) (packed >> 10 & 0xf);
            width[base + 5] = (short) (packed >> 14);
            width[base + 3] = in.readShort();
            width[base + 4] = in.readShort();
            width[base + 2] = (short) (in.readByte() & 0xff);
        }
        int groupCount = in.readShort() & 0xffff;
        groupRecords = new int[groupCount << 2];
        for (int i = 0; i < groupCount; i++) {
            int base = i << 2;
            groupRecords[base + 0] = in.readShort() & 0xffff;
            groupRecords[base + 1] = in.readByte() & 0xff;
            groupRecords[base + 2] = in.readByte() & 0xff;
        }
        stageCount = in.readShort() & 0xffff;
        stageEntries = new int[stageCount << 1];
        for (int i = 0; i < stageCount; i++) {
            stageEntries[0 + (i << 1)] = in.readShort() & 0xffff;
            stageEntries[1 + (i << 1)] = in.readShort() & 0xffff;
        }
        in.close();
        stream.close();
    }

    private static int decayValue(int value, long elapsed) {
        if (value > 0) {
            // Moves the value toward zero by 100 × elapsed / 16, clamping at zero instead of
            // crossing it; elapsed 16 removes 100.
            if ((value = (int) (value - (100 * elapsed >> 4))) < 0) {
                value = 0;
            }
        } else if (value < 0 && (value = (int) (value + (100 * elapsed >> 4))) > 0) {
            value = 0;
        }
        return value;
    }

    private void decayOffsets(long elapsed) {
        livesLeft = decayValue(livesLeft, elapsed);
        freezeTimer = decayValue(freezeTimer, elapsed);
        // Once both offsets have run out after game over, the last cacheSlot and cacheCount stay
        // put.
        if (gameOverFlag && livesLeft == 0 && freezeTimer == 0) {
            return;
        }
        cacheSlot = cacheWidth + livesLeft;
        cacheCount = cacheHeight + freezeTimer - 2000;
    }

    private int computeUnitPower(int entity) {
        byte count = data[3 + (entity << 3)];
        byte first = data[2 + (entity << 3)];
        int power = 0;
        for (int i = 0; i < count; i++) {
            short unit = tempItems[i + first];
            // Little-endian 16 bits, with an unsigned low byte and a signed high byte.
            int bonus = unitStats[unitOffsets[unit] + 3] & 0xff | unitStats[unitOffsets[unit] + 4] << 8;
            // Scale is bonus × (options[2] − 1) / 16. For example, bonus 256 and options[2] 3 give
            // 512 << 6 >> 10 = 32.
            int scale = bonus * (options[2] - 1) << 6 >> 10;
            int base;
            // The bonus applies to the running total, so it compounds across units: base is the
            // previous power plus stat × 50, and a scale of 65536 would double it.
            power = (base = power + unitStats[unitOffsets[unit] + 2] * 50) + (scale * base >> 16);
        }
        return power;
    }

    private void setActiveUnit(int entity, int start) {
        this.activeEnemy = entity;
        gameMode = data[0 + (this.activeEnemy << 3)];
        musicPosition = types[0 + (this.activeEnemy << 1)];
        musicTempo = data[4 + (this.activeEnemy << 3)];
        if ((data[1 + (this.activeEnemy << 3)] & 0x20) != 0) {
            // Flag bit 0x20 halves the stored tempo.
            musicTempo >>= 1;
        }
        this.baseX = start;
        elementScale = computeUnitPower(this.activeEnemy);
        frameCounter = 0;
    }

    private void loadUnitStats(int node) {
        int base = node << 3;
        this.activeElement = node;
        if (width[base + 5] != 0) {
            flagBits |= 4;
        } else {
            flagBits &= ~4;
        }
        // Stored coordinates are scaled by 10.
        cacheWidth = width[base + 3] * 10;
        cacheHeight = width[base + 4] * 10;
    }

    private void setFocusPosition(int unit, int start) {
        int basePower = unitStats[unitOffsets[unit] + 2] * 50;
        int bonus = unitStats[unitOffsets[unit] + 3] & 0xff | unitStats[unitOffsets[unit] + 4] << 8;
        int power = basePower + ((bonus * (options[2] - 1) << 6 >> 10) * basePower >> 16);
        this.focusSlot = unit;
        this.baseX2 = start;
        baseLine = start + power;
    }

    private void enterStage(int stage) {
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
        // The order matters: loadUnitStats sets activeElement for setActiveUnit, which sets
        // activeEnemy and resets frameCounter for setFocusPosition.
        currentRow = stageEntries[0 + (this.currentStage << 1)];
        currentMode = groupRecords[2 + (currentRow << 2)];
        loadUnitStats(groupRecords[0 + (currentRow << 2)]);
        setActiveUnit(width[2 + (activeElement << 3)], 0);
        // frameCounter was just reset, so this is the first unit in the enemy's item range.
        setFocusPosition(tempItems[data[2 + (activeEnemy << 3)]] + frameCounter, 0);
        loadStage(currentMode);
        refreshSelection(true);
        updateActors();
        livesLeft = 0;
        freezeTimer = 0;
        gameOverFlag = false;
        // With both offsets zero and gameOverFlag cleared, this sets cacheSlot to cacheWidth and
        // cacheCount to cacheHeight − 2000.
        decayOffsets(0L);
    }

    private int findSpecialTarget(int node, int start) {
        int base = node << 3;
        short first = width[base + 0];
        short count = width[base + 1];
        // Resumes scanning at start so a caller can continue after a previous hit.
        for (; start < count; start++) {
            int groupStart = groupRecords[0 + (currentRow << 2)];
            int index;
            // A single-entry node stores the offset directly; otherwise it indexes linkIndices.
            if (count == 1) {
                index = groupStart + first;
            } else {
                index = groupStart + linkIndices[first + start];
            }
            short entity = width[2 + (index << 3)];
            if (data[0 + (entity << 3)] == 4) {
                boolean free = true;
                // Slot 0 is not checked. The entity counts as taken only while some slot holds it
                // with a positive amount.
                for (int i = 1; i < slotAmounts.length; i++) {
                    if (slotEntities[i] == entity && slotAmounts[i] > 0) {
                        free = false;
                    }
                }
                if (free) {
                    // Packs the resume position in the high 16 bits and the entity in the low 16;
                    // -1 means nothing free.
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
        int end = (node = groupRecords[0 + (currentRow << 2)]) + groupRecords[1 + (currentRow << 2)];
        int oldLevelItem = menuItemIds[0];
        int oldRowItem = menuItemIds[1];
        int levelItem = 0;
        int rowItem = 0;
        for (; node < end; node++) {
            short entity = width[2 + (node << 3)];
            if (data[0 + (entity << 3)] == 2) {
                int icon = 0;
                int item = 0;
                switch (posX[0 + (entity << 2)]) {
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
                if (posX[1 + (entity << 2)] == 541807436) {
                    levelIndex = node;
                    gameState[19] = icon;
                    levelItem = item;
                }
                if (posX[1 + (entity << 2)] == 541807442) {
                    rowIndex = node;
                    gameState[20] = icon;
                    rowItem = item;
                }
            }
        }
        // The menu is rebuilt when either item changed or menuFlags[2] is clear. Items are set
        // only when both a level and a row entry exist.
        if (oldLevelItem != levelItem || oldRowItem != rowItem || menuFlags[2] == 0) {
            clearFieldBuf();
            if (levelItem != 0 && rowItem != 0) {
                setMenuItem(levelItem, 1, 0, 0);
                setMenuItem(rowItem, 2, 0, 0);
                setFullScreenFlag(true);
            }
        }
        // If neither entry is found, firstRow, currentLevel and the icons keep their old values.
        if (levelIndex != -1 || rowIndex != -1) {
            if (reset) {
                // State 19 is what checkPendingState waits for before acting on activeSlot.
                gameState[24] = 19;
            }
            if (rowIndex != -1) {
                firstRow = rowIndex;
            } else {
                firstRow = 0;
                gameState[20] = 0;
            }
            if (levelIndex != -1) {
                currentLevel = levelIndex;
            } else {
                currentLevel = 0;
                gameState[19] = 0;
            }
        }
        if (reset) {
            bonusFlag = 0;
        }
    }
}
