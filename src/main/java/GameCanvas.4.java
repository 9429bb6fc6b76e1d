import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener, SoundListener {
    public Image[][][] frames;
    public boolean active;
    public boolean finished;
    public boolean dirty;
    public boolean paused;
    public boolean soundOn;
    public int elapsed;
    public int lastTime;
    public int delta;
    public String[] texts;
    public static Image background;
    public int cursorX;
    public int cursorRow;
    public int frameCounter;
    public boolean isMoving;
    public boolean fireHeld;
    public byte[] envelopeData;
    public String message;
    public String[][] textLines;
    public String[] menuItems;
    public int drawCount;
    public int mapHeight;
    public static final char[] digitBuffer;
    public static final char[] textBuffer;
    public int[] cardCounts;
    public int flashTimer;
    public int multiplier;
    public int difficulty2;
    public int baseScore;
    public int bonusScore;
    public int boardOffset;
    public byte[] saveBuffer;
    public boolean inHitWindow;
    public int score;
    public byte[] actorData;
    public short[] cardParams;
    public int[] boardPositions;
    public int coins;
    public int bulletCount;
    public int baseX;
    public int scale;
    public short[] elementOffsets;
    public short[] itemFlags;
    public int[] itemX;
    public int cameraY;
    public int currentLevelIndex;
    public int column;
    public int actorIndex;
    public int holdTimer;
    public int endX;
    public int comboLevel;
    public int lastPhase;
    public byte[][] chunkData;
    public int hudX;
    public int[] configData;
    public int[] playerState;
    public final Image[] iconImages;
    public final int[] keyMap;
    public static final int[] gameVars;
    public static final byte[] balanceParams;
    public int[] moveHistory;
    public int lineIndex;

    private void landTrick() {
        if (coins == 5 && gameVars[0] == 0 && gameVars[27] != 0) {
            return;
        }
        // Value 5 is set by a grind with several choices in updateState. It makes the next landing
        // score nothing, and the value clears itself.
        if (gameVars[21] == 5) {
            gameVars[21] = 0;
            return;
        }

        if (coins == 1) {
            holdTimer = 0;
            if (playerState[0] == 1) {
                playerState[0] = 0;
            }
        }

        // Scoring goes on only for a bail (coins 1), phase 4, or phase 5 when coins is not 5.
        if (coins != 1 && lastPhase != 4 && (lastPhase != 5 || coins == 5)) {
            return;
        }

        // mapHeight still holds the actor from the previous updateState, because landTrick runs
        // before the actor-change check at its end.
        if (mapHeight != 16) {
            updateScoreText();
            gameVars[27] = 18;
            // Gives 1750 after a bail and 750 otherwise.
            gameVars[28] = 750 + (coins == 1 ? 1000 : 0);
        }

        if (coins == 1) {
            gameVars[31] = 0;
            multiplier = 1;
            difficulty2 = 1;
            gameVars[18] = 0;
            if (!isMoving) {
                vibrate(800L);
            }
            // gameVars[43] counts down by one on each updateState.
            gameVars[43] = 30;
        } else {
            // For example, base 200 plus bonus 50 at multiplier 2 gives 500. A full bar adds 1000
            // more, and the bar gains 500/25 = 20 of its 256.
            gameVars[31] = (baseScore + bonusScore) * multiplier;
            if (gameVars[18] == 256) {
                gameVars[31] += 1000;
            }

            gameVars[18] += gameVars[31] / 25;
            if (gameVars[18] > 256) {
                gameVars[18] = 256;
            }

            multiplier++;
            if (lastPhase == 4) {
                if (mapHeight != 16) {
                    difficulty2 = 1;
                } else {
                    // Cancels the increment above, so this case keeps the multiplier.
                    multiplier--;
                }
            } else {
                difficulty2++;
            }

            saveBuffer[drawCount]++;
        }

        baseScore = 0;
        bonusScore = 0;
    }

    private void checkPickup() {
        int hit = findHitObject();
        if (hit == -1) {
            return;
        }

        // The low six bits hold the kind. Kinds 0-4 set bits 0-4 of gameVars[26]; all five make
        // 31, which earns result bit 8.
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
                    gameVars[26] = gameVars[26] | (1 << (kind - 0));
                    break;
                }
                // Paired items: even kinds need the flag set, odd kinds need it clear
                if (kind >= 9 && kind <= 18) {
                    if ((kind & 1) == 0) {
                        if (itemFlags[5 + (column << 3)] == 0) {
                            return;
                        }
                        // Pairs are (9,10), (11,12) and so on up to (17,18). The record stores the
                        // partner kind.
                        newSkin = kind - 1;
                    } else {
                        if (itemFlags[5 + (column << 3)] != 0) {
                            return;
                        }
                        newSkin = kind + 1;
                    }
                    text = resolveText(396);
                }
                break;
        }

        if (newSkin != -1) {
            // Bit 30 marks a skin entry, and cameraY sits in the high half. This entry is written
            // before the plain object entry below.
            moveHistory[lineIndex++] = 1073741824 | (cameraY << 16) | newSkin;
            markRecord(newSkin);
        }

        if (text != null) {
            gameVars[40]--;
            gameVars[41] = 1000;
            // The shown count is 5 minus the remaining counter; for example, gameVars[40] dropping
            // to 3 shows 2. A counter at 0 or below earns result bit 32.
            setMessage(replaceFirst(text, "%A", String.valueOf(5 - gameVars[40])), 16, 100);
        }

        moveHistory[lineIndex++] = (cameraY << 16) | hit;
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
        if (coins == 4) {
            return;
        }

        int y = playerState[6] & '\uffff';
        int maxCardIndex = 0;

        for (int i = 0; i < 8; i++) {
            // Eight key bytes sit in two ints per row of four: slots 0-3 in index 1 and slots 4-7
            // in index 0. For example, slot 5 is bits 8-15 of index 0.
            int keyIndex = (boardPositions[((i & 4) == 0 ? 1 : 0) + (y << 2)] >> ((i & 3) << 3)) & 255;
            if (keyIndex != 0 && i > maxCardIndex) {
                maxCardIndex = i;
            }
            cardCounts[i] = keyToSymbol(keyIndex);
        }

        playerState[0] = 1;
        maxCardIndex++;
        // After the increment this is the symbol count. A row with a key only in slot 0 and an
        // empty row both count as 1.
        if (maxCardIndex == 1) {
            playerState[7] = 600;
        } else {
            // The window is 600 for one symbol, otherwise 400 times one more than the count. For
            // example, 3 symbols give 1600.
            playerState[7] = 400 * (maxCardIndex + 1);
        }

        // The start leaves 1000 before the deadline. If that is negative, the window shrinks by
        // the overshoot and the start becomes 0. For example, deadline 2000 and window 1600 give
        // -600, so the window is 1000 and the start 0.
        playerState[9] = deadline - playerState[7] - 1000;
        if (playerState[9] < 0) {
            playerState[7] += playerState[9];
            playerState[9] = 0;
        }

        // This is the window's reciprocal in 2^20 fixed point, the same scale as the full turn
        // drawComboPanel reads from playerState[1]. For example, 1048576/1600 = 655.
        playerState[8] = 1048576 / playerState[7];
    }

    private int countChoices(int col) {
        int count = 0;
        int lastTarget = -1;
        playerState[6] = -1;

        // Each search resumes one past the high half of the last target. Only the first target is
        // kept in playerState[6], which stays -1 when there is none.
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

        // score starts at scale and gains the unit value of the first alternate column with
        // targets. It then serves as the deadline for setupCombo.
        score = scale;

        int col = column;
        int choices = countChoices(col);

        if (choices == 0) {
            // With no target on the column, its alternates are tried. A single alternate is a
            // direct offset; several are listed in elementOffsets from the start index. Each
            // countChoices call overwrites playerState[6].
            for (int i = 0; i < itemFlags[1 + (column << 3)]; i++) {
                if (itemFlags[1 + (column << 3)] == 1) {
                    col = itemX[0 + (currentLevelIndex << 2)] + itemFlags[0 + (column << 3)];
                } else {
                    col = itemX[0 + (currentLevelIndex << 2)] + elementOffsets[(itemFlags[0 + (column << 3)]) + i];
                }

                choices = countChoices(col);
                if (choices > 0) {
                    score += computeUnitValue(itemFlags[2 + (col << 3)]);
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
        // Unlike setupCombo, the start is not clamped, so it is negative whenever score is under
        // 3000.
        playerState[9] = score - playerState[7] - 1000;
        playerState[8] = 1048576 / playerState[7];

        // Clears 16 slots, so cardCounts must hold at least 16. The record mode then fills this
        // empty list.
        for (int i = 0; i < 16; i++) {
            cardCounts[i] = 0;
        }
    }

    private boolean isIdle() {
        return gameVars[0] == 0 && gameVars[27] == 0 && bonusScore == 0 && baseScore == 0
                && playerState[0] == 0 && playerState[16] == 0 && gameVars[21] == 0
                && (coins == 5 || coins == 0 || coins == 6) ? true : false;
    }

    private void updateState(int screen, long keysHeld, long keysPressed) {
        switch (screen) {
            case 0:
                scrollText(keysHeld, keysPressed, 395, null);
                updateMovement();
                checkPendingAction();
                if (fireHeld) {
                    clearScroll();
                    setStateBase(1);
                    startGame();
                }
                break;

            case 1:
                if (!isMoving) {
                    selectIndex(-1, true);
                }

                if ((actorData[1 + (actorIndex << 3)] & 16) != 0) {
                    // scale is 16.16 fixed point, so 65536 maps offsets 1:1. inHitWindow keeps its
                    // old value for actors without flag 16.
                    int top = baseX + (((boardPositions[2 + (actorIndex << 2)] * scale) >> 16));
                    int bot = baseX + (((boardPositions[3 + (actorIndex << 2)] * scale) >> 16));
                    inHitWindow = hudX > top && hudX < bot;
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
                            if (lastPhase == 4 || lastPhase == 1) {
                                holdTimer = 0;
                                playerState[0] = 0;
                            }

                            if (coins == 1) {
                                holdTimer = 0;
                                if (playerState[0] == 1) {
                                    playerState[0] = 0;
                                }
                            }

                            // 84 keeps bit 16 of 51 but drops bit 32, so drawBalance shows the bar
                            // frame without the marker.
                            if (lastPhase == 5 && coins != 5 && gameVars[21] == 51) {
                                gameVars[21] = 84;
                            }

                            if ((gameVars[0] != 0 || bonusScore != 0) && playerState[0] == 0 && playerState[16] == 0 && coins != 1) {
                                holdTimer = 0;
                                if (findTarget() != -1) {
                                    setupCombo(score);
                                }
                            }

                            if (coins == 5 && (gameVars[0] != 0 || bonusScore != 0)) {
                                if (itemFlags[1 + (column << 3)] > 1) {
                                    endX = 1;
                                    if (gameVars[21] != 51) {
                                        if (comboLevel != 0 && lastPhase == 4) {
                                            gameVars[21] = 5;
                                        } else if ((playerState[0] & 16) == 0) {
                                            gameVars[21] = 65;
                                        }
                                    }
                                } else {
                                    new StringBuffer().append("Grind has only one choice (Bail missing? check element ").append(column).append(")").toString();
                                }
                            }
                        }

                        if (coins != 1) {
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
                            if (coins == 1 && playerState[0] == 52) {
                                playerState[0] = 53;
                            }

                            if (coins == 0 || coins == 6) {
                                if (playerState[0] == 0) {
                                    startFreeCombo();
                                } else {
                                    findMatchingSlot();
                                }
                            }

                            if (coins == 4 && playerState[0] == 52) {
                                playerState[0] = 53;
                            }
                        }
                }

                if (gameVars[12] != 2) {
                    // Compare the pressed direction with the next expected symbol
                    if ((keysPressed & 983380L) != 0L && playerState[0] == 52) {
                        int expected = 0;

                        switch (cardCounts[playerState[5]]) {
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
                        // the symbol. cardCounts holds at least 16 entries, so reading slot 8
                        // after an eighth symbol stays in range.
                        playerState[5]++;
                        playerState[4] = 17;
                        flashTimer = 6;

                        if ((keysPressed & (long) expected) != 0L) {
                            playerState[11] = 1;
                            playerState[10]++;
                        } else if ((keysPressed & ~((long) expected)) != 0L) {
                            playerState[11] = 0;
                        }

                        baseScore = cardParams[1 + ((playerState[6] & '\uffff') << 1)];
                        int length = 0;

                        while (length < 8 && cardCounts[length] != 0) {
                            ++length;
                        }

                        // More than 60% hits pays the hit share of the base score. For example, 4
                        // of 5 gives 400 > 300 and baseScore*4/5. 3 of 5 sets holdTimer to 0 and
                        // leaves baseScore unscaled.
                        if (playerState[10] * 100 > length * 60) {
                            // holdTimer takes the high half of the packed target kept in
                            // playerState[6].
                            holdTimer = playerState[6] >> 16;
                            baseScore = baseScore * playerState[10] / length;
                        } else {
                            holdTimer = 0;
                        }

                        if (cardCounts[playerState[5]] == 0) {
                            playerState[0] = 53;
                        }
                    }

                    if (flashTimer > 0) {
                        --flashTimer;
                    }
                } else if (playerState[0] == 52 && (keysPressed & 983380L) != 0L) {
                    // Record the pressed direction as a new symbol
                    int symbol;
                    // With several keys down, up wins, then down, then left, then right.
                    if ((keysPressed & 262148L) != 0L) {
                        symbol = 26;
                    } else if ((keysPressed & 524544L) != 0L) {
                        symbol = 27;
                    } else if ((keysPressed & 65552L) != 0L) {
                        symbol = 28;
                    } else {
                        symbol = 29;
                    }

                    // At most eight symbols are kept, and the eighth ends recording with state 53.
                    if (playerState[5] < 8) {
                        cardCounts[playerState[5]++] = symbol;
                    }

                    if (playerState[5] >= 8) {
                        playerState[0] = 53;
                    }

                    findMatchingSlot();
                }

                checkPendingAction();
                if (inHitWindow) {
                    bonusScore += 5;
                    updateScoreText();
                }

                // Balancing: steering keys push the balance, otherwise it drifts at random
                if (gameVars[21] == 51) {
                    // The shift applies after the multiply. The factor is 1024 plus 64 per step of
                    // balanceParams[2] above 1; for example, 3 gives 1152/1024 = 1.125.
                    bonusScore += cardParams[1 + (actorIndex << 1)] * (1024 + (balanceParams[2] - 1) * 64) >> 10;
                    updateScoreText();
                    // 196688 is the left and right masks together (65552 | 131136).
                    if ((keysHeld & 196688L) == 0L) {
                        int mask;
                        if (actorIndex != 38 && actorIndex != 41) {
                            mask = balanceParams[3];
                        } else {
                            mask = balanceParams[4];
                        }

                        if (gameVars[38] > GameMidlet.random(6) + 4 + mask) {
                            gameVars[38] = 0;
                            // As difficulty2 and bonusScore grow, the range narrows. The drift
                            // then more often pushes toward the side gameVars[23] already leans
                            // to.
                            if (GameMidlet.random(10 - difficulty2 - bonusScore / 100) == 0) {
                                gameVars[37] = gameVars[23] > 0 ? 1 : -1;
                            } else {
                                gameVars[37] = GameMidlet.random(3) - 1;
                            }
                        } else {
                            ++gameVars[38];
                        }
                    } else {
                        // Right sets direction 1 and left sets -1. A change of side restarts
                        // gameVars[36] at 3, and holding the same side counts up.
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

                        // Primes the drift counter so a new drift is drawn soon after steering
                        // stops.
                        gameVars[38] = 100;
                    }
                }
                break;

            case 4:
                scrollText(keysHeld, keysPressed, 395, null);
                checkPendingAction();
                if (fireHeld) {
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
                    if (fireHeld) {
                        gameVars[14] = gameVars[1];
                        if (gameVars[12] == 0) {
                            if (gameVars[17] < gameVars[14]) {
                                gameVars[17] = gameVars[14];
                            }

                            // configData holds three score thresholds per level index
                            // gameVars[11], giving result bits 1, 2 and 4.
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
                        changeScreen(1073741833);
                    }
                }
                break;

            default:
                break;
        }

        // mapHeight follows actorIndex. On a change, text line 17 is dropped and, for envelope
        // actors, drawCount is set. Each menu item covers three envelope entries.
        if (actorIndex != mapHeight) {
            mapHeight = actorIndex;
            textLines[17] = null;

            for (int index = 0; index < envelopeData.length; ++index) {
                if (actorIndex == envelopeData[index]) {
                    drawCount = actorIndex;
                    if (coins == 4 && actorIndex != 16) {
                        updateScoreText();
                        setMessage(menuItems[index / 3], 17, 100);
                    }
                }
            }
        }

        if (gameVars[43] > 0) {
            --gameVars[43];
        }

        // boardOffset moves one step per frame toward 8 while line 17 is shown, and back toward 0
        // otherwise.
        if (textLines[17] != null) {
            if (boardOffset != 8) {
                ++boardOffset;
            }
        } else if (boardOffset != 0) {
            --boardOffset;
        }
    }

    // Formats milliseconds as minutes, '_' and two digits of seconds
    private static void formatTime(int msec) {
        // Only one minute digit is kept, so minutes wrap past 9. For example, 83900 gives "1_23".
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
        // Only six digits are kept and higher ones drop; for example, 1234567 shows as 234567.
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
            // Adding 500 rounds to the nearest second.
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

        // gameVars[18] runs 0..256, so 256 fills all 51 pixels and 128 fills 25. When full, the
        // color alternates with bit value 2 of gameVars[10].
        g.fillRect(73, 3, 51 * gameVars[18] >> 8, 9);
        g.setColor(16777215);
        g.drawRect(72, 2, 52, 10);
    }

    /**
     * Symbols 26-29 draw 3-row triangles pointing up, down, left and right. Any other value draws
     * the right-pointing one.
     */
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
        // Together with the next check, only bit 16 of playerState[0] decides whether the panel
        // shows.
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
            // Record mode shows the last four symbols entered, 14 pixels apart.
            int first = playerState[5] < 4 ? 0 : playerState[5] - 4;

            for (int i = first; i < playerState[5]; ++i) {
                if (cardCounts[i] != 0) {
                    drawSymbol(g, startX, 45, cardCounts[i]);
                    startX += 14;
                }
            }
        } else {
            if (flashTimer > 0) {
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
                    if (cardCounts[i] != 0) {
                        drawSymbol(g, symbolX, 45, cardCounts[i]);
                        // The next expected symbol gets a 20-pixel gap, the rest 14.
                        symbolX = i == playerState[5] ? symbolX + 20 : symbolX + 14;
                    }
                }

                g.setClip(0, 0, 128, 128);
            }
        }

        // playerState[1] at 2^20 is a full turn. Past 240 degrees the arc turns red, and the
        // remaining part is drawn from 90 degrees.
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
        // The bar shows when gameVars[21] has bit 16, and the marker also needs bit 32, as in
        // state 51.
        if ((gameVars[21] & 16) == 0) {
            return;
        }

        // The bar shakes while the balance is at either extreme
        int shakeX;
        int shakeY;
        if (gameVars[23] == 65536 || gameVars[23] == -65536) {
            shakeX = GameMidlet.random(4) - 2;
            shakeY = GameMidlet.random(4) - 2;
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
            // gameVars[23] spans ±65536, and 65536*84 >> 17 = 42, so the marker reaches 42 pixels
            // either side of 64.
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

        // Undoes the translate above so later drawing does not shake.
        g.translate(-shakeX, -shakeY);
    }

    private void drawSoftKey(Graphics g, boolean right) {
        int side = right ? 1 : 0;
        // y is used as the x coordinate: 7 for the left key and 121 for the right.
        int y = right ? 121 : 7;
        int icon = 0;
        int offX = 2;

        // Codes not listed keep icon 0. Icon 4 is drawn beneath every icon as the key background.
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

        g.drawImage(iconImages[4], y, 122, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(iconImages[icon], y + offX, 122, Graphics.VCENTER | Graphics.HCENTER);
    }
}
