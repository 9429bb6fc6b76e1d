import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {
    public Image[][][] spriteFrames;
    public boolean isFullGame;
    public boolean firstInstall;
    public boolean paused;
    public boolean scrolling;
    public int score;
    public int money;
    public int scoreMultiplier;
    public static byte gameState;
    public static Image screenImage;
    public static int frame;
    public int keyState;
    public static long start;
    public Font font;
    public int activeButton;
    public String message;
    public String[][] textLines;
    public int[] cardIds;
    public int[] cardSpacing;
    public int[] cardCounts;
    public int scrollPos;
    public int scrollTarget;
    public int boardOffset;
    public String scoreText;
    public int cursor;
    public short[] cardLinks;
    public short[] cardRanges;
    public int[] cardStarts;
    public byte[] actorData;
    public short[] cardParams;
    public int[] boardPositions;
    public int cardTypeCount;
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
    public int ammo;
    public int cameraY;
    public int actorType;
    public int currentLevelIndex;
    public int column;
    public int actorIndex;
    public int comboLevel;
    public int choiceA;
    public int choiceB;
    public int driftX;
    public int listLength;
    public boolean attacking;
    public boolean interrupted;
    public int activeIndex;
    public int activeFlags;
    public int clipLeft;
    public int clipRight;
    public int offsetX;
    public int offsetY;
    public int cameraX;
    public int cameraY2;
    public byte[] curveData;
    public short[] curveIndex;
    public int[] playerState;
    public final int[] keyMap;
    public static final Image[] cardImages;
    public static final int[] gameVars;
    public static final byte[] balanceParams;
    public boolean isSelected;
    public int[] flags;

    private void paintBoard(Graphics graphics) {
        int shakeX = 0;
        int shakeY = 0;
        if (gameVars[43] != 0) {
            // Each step of random(4)-2 is 7500/96, truncated to 78. A step of -2 gives -156.
            shakeX = (Resources.random(4) - 2) * 750 * 10 / 96;
            shakeY = (Resources.random(4) - 2) * 750 * 10 / 96;
        }
        // The shake is applied to the camera only for renderScene and undone at once, so it never
        // accumulates.
        cameraX -= shakeX;
        cameraY2 -= shakeY;
        renderScene(graphics, 0, 0, 128, 128);
        cameraX += shakeX;
        cameraY2 += shakeY;
        graphics.setClip(0, 0, 128, 128);
        if ((gameVars[27] & 0x10) != 0 && (playerState[0] & 0) == 0 && (gameVars[27] != 18 || gameVars[28] >= 500)) {
            drawLabel(graphics, scoreText, 64 - (gameVars[29] >> 1) - (gameVars[32] >> 1), gameVars[30], gameVars[32]);
        }
        if (textLines[17] != null) {
            // Raises the box by about half its height. gameVars[4] serves as the line height here.
            drawMessageBox(graphics, textLines[17], 25 - (gameVars[4] * ((textLines[17].length << 1) - 1) >> 2));
        }
        // boardOffset is in 32nds of the 128-pixel screen: 8 moves the HUD up 32 pixels, 32 moves
        // it fully off.
        graphics.translate(0, -(128 * boardOffset >> 5));
        drawHud(graphics, gameVars[12] != 1);
        drawBar(graphics);
        graphics.translate(0, 128 * boardOffset >> 5);
        graphics.setClip(0, 0, 128, 128);
        drawDial(graphics);
        switch (gameVars[12]) {
            case 0:
                {
                    drawShake(graphics);
                    int x = 85;
                    for (int slot = 0; slot < 5; slot++) {
                        if ((gameVars[26] & 1 << slot) != 0) {
                            graphics.drawImage(cardImages[cardIds[slot]], x, 14 - (128 * boardOffset >> 5), 20);
                        }
                        // The position advances even for hidden cards, so every slot keeps a fixed
                        // x.
                        x += cardSpacing[slot];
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
        if (isSelected) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 40, 15);
            graphics.setColor(16711935);
            graphics.drawString(String.valueOf(column - itemX[0 + (currentLevelIndex << 2)]), 1, 0, 20);
            graphics.setColor(65535);
            graphics.drawString(String.valueOf(itemFlags[1 + (column << 3)]), 21, 0, 20);
        }
    }

    /**
     * Draws the lines centered on the 128-pixel width, one line height plus 1 pixel apart, over a
     * filled box with a 1-pixel border.
     */
    private void drawMessageBox(Graphics graphics, String[] lines, int y) {
        int length;
        int boxHeight = (length = lines.length) * (gameVars[4] + 1) + 3;
        graphics.setColor(13382451);
        graphics.fillRect(12, y, 104, boxHeight);
        graphics.setColor(0);
        graphics.drawRect(11, y - 1, 105, boxHeight + 1);
        for (int index = 0; index < length; index++) {
            drawText(graphics, lines[index], 128 - stringWidth(lines[index]) >> 1, y + 2 - 0 + index * (gameVars[4] + 1));
        }
    }

    private void drawLabel(Graphics graphics, String s, int x, int y, int w) {
        graphics.setColor(13382451);
        graphics.fillRect(x - 4, y - 2, w + 8, gameVars[4] + 4);
        graphics.setColor(0);
        graphics.drawRect(x - 4 - 1, y - 2 - 1, w + 8 + 1, gameVars[4] + 4 + 1);
        drawText(graphics, s, x, y - 0);
    }

    private void loadResources() throws IOException {
        setProgress(0);
        cardImages[16] = Resources.loadImage(29);
        cardImages[18] = Resources.loadImage(30);
        cardImages[20] = Resources.loadImage(31);
        cardImages[22] = Resources.loadImage(32);
        cardImages[24] = Resources.loadImage(33);
        cardImages[47] = Resources.loadImage(35);
        cardImages[49] = Resources.loadImage(36);
        cardImages[51] = Resources.loadImage(37);
        cardImages[53] = Resources.loadImage(38);
        setProgress(15);
        setProgress(60);
        setProgress(75);
        setProgress(90);
        gameVars[16] = 5;
        cardSpacing = Resources.loadIntArray(16);
        cardImages[42] = Resources.loadImage(34);
        Resources.finishLoading();
        cardCounts = new int[16];
        setProgress(100);
    }

    // Wraps the text into lines no wider than maxWidth; '~' is a non-breaking space.
    private void setMessage(String s, int index, int maxWidth) {
        int width;
        if ((width = stringWidth(s)) <= maxWidth && s.indexOf(10) == -1) {
            textLines[index] = new String[1];
            String[] parts = textLines[index];
            String text = s;
            // Repeats until replaceFirst hands back the same reference, so it stops only once
            // replaceFirst returns the string object it was given.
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
                        // This is where the word that did not fit begins. At the last character
                        // pos still belongs to the word, hence the +1.
                        int lineEnd = pos - wordLength + (pos == chars.length - 1 ? 1 : 0);
                        // A word wider than maxWidth on an empty line stays on that line instead
                        // of emitting an empty one.
                        if (lineWidth != 0) {
                            if (pass == 1) {
                                // The -1 drops the separator in front of the moved word. With
                                // lineStart 0 and lineEnd 6 for "ab cd ef", "ab cd" is stored.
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
        // Text outside -32..160 is skipped. That range is wider than the 128-pixel screen, so
        // partly visible lines still draw.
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
            // '_' selects glyph 10 of the digit strip.
            if ((digit = chars[index] - 48) == 47) {
                digit = 10;
            }
            // The 4x7 clip shows one glyph of the strip image. It is left set, so callers must
            // reset the clip afterwards.
            graphics.setClip(x, y, 4, 7);
            graphics.drawImage(cardImages[42], x - 4 * digit, y, 20);
            index++;
            // gameVars[16] is the digit advance, set to 5 by loadResources, so there is 1 pixel
            // between 4-pixel glyphs.
            x += gameVars[16];
        }
    }

    /**
     * A button press counts only while gameVars[12] is 0 and gameVars[24] is 19. In any other
     * gameVars[24] state it is discarded.
     */
    private void checkPendingAction() {
        if (gameVars[12] != 0) {
            return;
        }
        if (gameVars[24] != 19) {
            activeButton = -1;
            return;
        }
        if (activeButton != -1) {
            gameVars[24] = 21;
            // Button 0 takes choiceA. updateSelection stores the right-hand item there.
            if (activeButton == 0) {
                comboLevel = choiceA;
            } else {
                comboLevel = choiceB;
            }
            if (playerState[0] == 6 || playerState[0] == 53 || playerState[0] == 52 && playerState[5] != 0) {
                interrupted = true;
            }
            activeButton = -1;
        }
    }

    /**
     * Every table starts with an unsigned 16-bit count. Records are flattened at fixed strides: 8
     * entries per type in actorData, 2 in cardParams, 4 in boardPositions; 8 per item in
     * itemFlags, 4 in itemX, 2 in itemY. Fields must be read in exactly this order.
     */
    private void loadData() throws IOException {
        InputStream input = new DataInputStream(Resources.openStream(90));
        DataInputStream reader;
        cardLinks = new short[(reader = new DataInputStream(input)).readShort() & 0xffff];
        for (int k = 0; k < cardLinks.length; k++) {
            cardLinks[k] = (short) (reader.readByte() & 0xff);
        }
        int rangeCount = reader.readShort() & 0xffff;
        cardRanges = new short[rangeCount << 1];
        cardStarts = new int[rangeCount];
        for (int j = 0; j < rangeCount; j++) {
            cardStarts[j] = reader.readShort() & 0xffff;
            cardRanges[0 + (j << 1)] = reader.readShort();
            cardRanges[1 + (j << 1)] = reader.readShort();
        }
        cardTypeCount = reader.readShort() & 0xffff;
        actorData = new byte[cardTypeCount << 3];
        cardParams = new short[cardTypeCount << 1];
        boardPositions = new int[cardTypeCount << 2];
        for (int j = 0; j < cardTypeCount; j++) {
            int base8 = j << 3;
            int base2 = j << 1;
            int base4 = j << 2;
            // low nibble is the record type, high nibble its flags
            actorData[0 + base8] = (byte) (reader.readByte() & 0xff);
            actorData[1 + base8] = (byte) (0xf0 & actorData[0 + base8]);
            actorData[0 + base8] = (byte) (0xf & actorData[0 + base8]);
            cardParams[1 + base2] = -1;
            // Types 4 and 5 read one extra short, then share the 0/1/6 fields. If that short is
            // not -1 they also fall into the two type-2 ints. A stored 0xffff becomes -1 and so
            // skips them.
            switch (actorData[0 + base8]) {
                case 4:
                case 5:
                    cardParams[1 + base2] = (short) (reader.readShort() & 0xffff);
                case 0:
                case 1:
                case 6:
                    {
                        actorData[2 + base8] = (byte) (reader.readByte() & 0xff);
                        actorData[3 + base8] = (byte) (reader.readByte() & 0xff);
                        // Low 11 bits go to cardParams, the top 5 bits to actorData[4].
                        int code = reader.readShort() & 0xffff;
                        cardParams[0 + base2] = (short) (code & 0x7ff);
                        actorData[4 + base8] = (byte) (code >> 11);
                        // Flag 0x10 adds two unsigned shorts.
                        if ((actorData[1 + base8] & 0x10) != 0) {
                            boardPositions[2 + base4] = reader.readShort() & 0xffff;
                            boardPositions[3 + base4] = reader.readShort() & 0xffff;
                        }
                        if (cardParams[1 + base2] == -1) {
                            break;
                        }
                    }
                case 2:
                    // Reads two 32-bit big-endian ints one byte at a time.
                    boardPositions[0 + base4] = reader.readByte() & 0xff;
                    boardPositions[0 + base4] = reader.readByte() & 0xff | boardPositions[0 + base4] << 8;
                    boardPositions[0 + base4] = reader.readByte() & 0xff | boardPositions[0 + base4] << 8;
                    boardPositions[0 + base4] = reader.readByte() & 0xff | boardPositions[0 + base4] << 8;
                    boardPositions[1 + base4] = reader.readByte() & 0xff;
                    boardPositions[1 + base4] = reader.readByte() & 0xff | boardPositions[1 + base4] << 8;
                    boardPositions[1 + base4] = reader.readByte() & 0xff | boardPositions[1 + base4] << 8;
                    boardPositions[1 + base4] = reader.readByte() & 0xff | boardPositions[1 + base4] << 8;
                    break;
                case 3:
                    // The shorts are kept only as their low byte.
                    actorData[5 + base8] = (byte) (reader.readShort() & 0xffff);
                    actorData[6 + base8] = (byte) (reader.readShort() & 0xffff);
                    break;
                default:
                    break;
            }
        }
        int offsetCount = reader.readShort() & 0xffff;
        elementOffsets = new short[offsetCount];
        for (int j = 0; j < offsetCount; j++) {
            elementOffsets[j] = (short) (reader.readByte() & 0xff);
        }
        int itemCount = reader.readShort() & 0xffff;
        itemFlags = new short[itemCount << 3];
        for (int j = 0; j < itemCount; j++) {
            int base8 = j << 3;
            // Bits 0-9 hold the offset into elementOffsets, bits 10-13 the element count, bits
            // 14-15 a flag.
            int packed = reader.readShort() & 0xffff;
            itemFlags[0 + base8] = (short) (packed & 0x3ff);
            itemFlags[1 + base8] = (short) (packed >> 10 & 0xf);
            itemFlags[5 + base8] = (short) (packed >> 14);
            itemFlags[3 + base8] = reader.readShort();
            itemFlags[4 + base8] = reader.readShort();
            itemFlags[2 + base8] = (short) (reader.readByte() & 0xff);
        }
        int itemXCount = reader.readShort() & 0xffff;
        itemX = new int[itemXCount << 2];
        for (int j = 0; j < itemXCount; j++) {
            int base4 = j << 2;
            itemX[0 + base4] = reader.readShort() & 0xffff;
            itemX[1 + base4] = reader.readByte() & 0xff;
            itemX[2 + base4] = reader.readByte() & 0xff;
        }
        ammo = reader.readShort() & 0xffff;
        itemY = new int[ammo << 1];
        for (int j = 0; j < ammo; j++) {
            itemY[0 + (j << 1)] = reader.readShort() & 0xffff;
            itemY[1 + (j << 1)] = reader.readShort() & 0xffff;
        }
        reader.close();
        input.close();
    }

    // Moves the value towards zero by an amount proportional to the elapsed time.
    private static int decayOffset(int value, long elapsed) {
        // Decays 6.25 units per elapsed unit, e.g. 16 gives 100. It clamps at zero so the sign
        // never flips.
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
        driftX = decayOffset(driftX, elapsed);
        listLength = decayOffset(listLength, elapsed);
        // While attacking, once both offsets have settled the camera is left where it is.
        if (attacking && driftX == 0 && listLength == 0) {
            return;
        }
        cameraX = offsetX + driftX;
        cameraY2 = offsetY + listLength - 2000;
    }

    private int computeUnitValue(int unit) {
        byte count = actorData[3 + (unit << 3)];
        byte base = actorData[2 + (unit << 3)];
        int total = 0;
        for (int j = 0; j < count; j++) {
            short id = cardLinks[j + base];
            int size;
            // The size is 16-bit little-endian; the high byte is not masked, so it is
            // sign-extended.
            int bonus = (size = curveData[curveIndex[id] + 3] & 0xff | curveData[curveIndex[id] + 4] << 8) * (balanceParams[2] - 1) * 64 >> 10;
            int partial;
            // Each linked entry adds 50 per unit plus bonus/65536 of the running total, so the
            // bonus compounds over the loop.
            total = (partial = total + curveData[curveIndex[id] + 2] * 50) + (bonus * partial >> 16);
        }
        return total;
    }

    private void setCurrentUnit(int unit, int offset) {
        actorIndex = unit;
        coins = actorData[0 + (actorIndex << 3)];
        activeLevel = cardParams[0 + (actorIndex << 1)];
        bulletCount = actorData[4 + (actorIndex << 3)];
        // Flag 0x20 halves the bullet count.
        if ((actorData[1 + (actorIndex << 3)] & 0x20) != 0) {
            bulletCount >>= 1;
        }
        baseX = offset;
        scale = computeUnitValue(actorIndex);
        comboCount = 0;
    }

    private void loadCard(int index) {
        int base = index << 3;
        column = index;
        // Bit 4 of activeFlags mirrors the item's 2-bit flag.
        if (itemFlags[5 + base] != 0) {
            activeFlags |= 4;
        } else {
            activeFlags &= ~4;
        }
        // Stored coordinates are scaled by 10 to camera units.
        offsetX = itemFlags[3 + base] * 10;
        offsetY = itemFlags[4 + base] * 10;
    }

    private void setPreview(int index, int offset) {
        int base = curveData[curveIndex[index] + 2] * 50;
        int size;
        // Same formula as one step of computeUnitValue, starting from a total of zero.
        int bonusValue = base + (((size = curveData[curveIndex[index] + 3] & 0xff | curveData[curveIndex[index] + 4] << 8) * (balanceParams[2] - 1) * 64 >> 10) * base >> 16);
        activeIndex = index;
        clipLeft = offset;
        clipRight = offset + bonusValue;
    }

    /**
     * The order matters. loadCard sets column for setCurrentUnit, which sets actorIndex for
     * setPreview.
     */
    private void startLevel(int i) {
        clearImageCache();
        System.gc();
        actorType = i;
        currentLevelIndex = itemY[0 + (actorType << 1)];
        cameraY = itemX[2 + (currentLevelIndex << 2)];
        loadCard(itemX[0 + (currentLevelIndex << 2)]);
        setCurrentUnit(itemFlags[2 + (column << 3)], 0);
        setPreview(cardLinks[actorData[2 + (actorIndex << 3)]] + comboCount, 0);
        loadLevel(cameraY);
        updateSelection(true);
        updateMovement();
        // Zeroing the drift before updatePosition(0) puts the camera exactly on the new offsets.
        driftX = 0;
        listLength = 0;
        attacking = false;
        updatePosition(0L);
    }

    /**
     * Returns slot << 16 | type for the first element from slot onwards whose type is 4, or -1 if
     * there is none. A single-element item uses its offset directly instead of elementOffsets.
     */
    private int findNextTarget(int index, int slot) {
        int base = index << 3;
        short offset = itemFlags[0 + base];
        short count = itemFlags[1 + base];
        for (; slot < count; slot++) {
            int itemBase = itemX[0 + (currentLevelIndex << 2)];
            int itemIndex;
            if (count == 1) {
                itemIndex = itemBase + offset;
            } else {
                itemIndex = itemBase + elementOffsets[offset + slot];
            }
            short target = itemFlags[2 + (itemIndex << 3)];
            if (actorData[0 + (target << 3)] == 4) {
                return slot << 16 | target;
            }
        }
        return -1;
    }

    private void updateSelection(boolean reset) {
        int leftIndex = -1;
        int rightIndex = -1;
        int first;
        // Scans the items of the current level, from its first index for its count.
        int end = (first = itemX[0 + (currentLevelIndex << 2)]) + itemX[1 + (currentLevelIndex << 2)];
        int prevA = keyMap[0];
        int prevB = keyMap[1];
        int newA = 0;
        int newB = 0;
        for (; first < end; first++) {
            short itemType = itemFlags[2 + (first << 3)];
            if (actorData[0 + (itemType << 3)] == 2) {
                int unitCode = 0;
                int unitLevel = 0;
                switch (boardPositions[0 + (itemType << 2)]) {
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
                if (boardPositions[1 + (itemType << 2)] == 541807436) {
                    leftIndex = first;
                    gameVars[19] = unitCode;
                    newA = unitLevel;
                }
                if (boardPositions[1 + (itemType << 2)] == 541807442) {
                    rightIndex = first;
                    gameVars[20] = unitCode;
                    newB = unitLevel;
                }
            }
        }
        // Slots are reset and set again only when a side changed or flags[2] is 0. Both sides must
        // be present to restart audio.
        if (prevA != newA || prevB != newB || flags[2] == 0) {
            resetCounters();
            if (newA != 0 && newB != 0) {
                setSlot(newA, 1, 0, 0);
                setSlot(newB, 2, 0, 0);
                setAudioActive(true);
            }
        }
        if (leftIndex != -1 || rightIndex != -1) {
            if (reset) {
                gameVars[24] = 19;
            }
            if (rightIndex != -1) {
                // The sides cross over here: choiceA takes the right-hand item and choiceB the
                // left-hand one. A missing side clears its gameVars entry.
                choiceA = rightIndex;
            } else {
                choiceA = 0;
                gameVars[20] = 0;
            }
            if (leftIndex != -1) {
                choiceB = leftIndex;
            } else {
                choiceB = 0;
                gameVars[19] = 0;
            }
        }
        if (reset) {
            comboLevel = 0;
        }
    }
}
