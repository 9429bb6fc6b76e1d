import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
    implements Runnable, CommandListener, PlayerListener {
    private final static int MAX_SLOT=2;
    private final static int SLOT_UNIT = 16;
    /**
     * eventSlots holds MAX_SLOT records of SLOT_UNIT ints; index 0 of each is its state.
     */
    private final static int SLOT_ID = 0*SLOT_UNIT;
    private static byte gameState;
    private static final int ABOUT_SCREEN=1;
    private static final int IN_WAPLINK=4;
    private String glyphSet[];
    private static Image loadingImage;
    private int activeTrackId;
    private boolean assetsLoaded,inLoading,actionPressed;
    private static char nameChars[];
    private String currentText;
    private String menuLines[][];
    private int menuCountR,menuCountS;
    private int buttonCodes[];
    private int cursorMaxX;
    private int comboCount,bonusValue,bonusScore,focusCount;
    private String pendingLabel;
    private byte slotBytes[];
    private int x,y;
    private byte charCounts[];
    private String hints[];
    private String keyLabelText;
    private int curKeyLen;
    private boolean inTimingWindow;
    private boolean keyReleased;
    private int nextAction;
    private byte itemTypes[];
    private short elementWeights[];
    private int elementBounds[];
    private int gameMode;
    private int baseX;
    private int elementScale;
    private short levelStarts[];
    private short actorData[];
    private int rowOffsets[];
    private int currentRow;
    private int activeElement;
    private int activeEnemy;
    private int comboIndex;
    private int bounceCount;
    private int actionType;
    private int livesLeft;
    private int freezeTimer;
    private byte mapData[];
    private byte mapMeta[];
    private short mapTiles[];
    private int trackLength;
    private byte animData[];
    private int[] animOffsets;
    private int trackPosition;
    private byte bitmapRaw[];
    private int eventSlots[];
    private static int gameVars[];
    private static byte[] difficultyTable;
    private short activeFlags[];
    private short activeIds[];
    private int dirtyFlags[];
    private int eventCount;
    private boolean bgmPaused;
    private int[] bestScores;
    public int gameSpeed;

    private void loadWapLink() {
        try {
            System.gc();
            String _cmd;
            if( ( _cmd = getWapLink() ) != null){
                if (_cmd.equals("NO")) {
                    gameState = ABOUT_SCREEN;
                    loadingImage = Image.createImage("/NoWapLink1.png");
                }
                else {
                    gameState = IN_WAPLINK;
                    loadingImage = Image.createImage("/WapLink1.png");
                    glyphSet[2] = null;
                    glyphSet[2] = new String("http://" + _cmd);
                }
            } else {
                // With no link, only the address is set and loadingImage keeps its current value.
                gameState = ABOUT_SCREEN;
                glyphSet[2] = new String("http://");
            }
        } catch(IOException e){
            // image could not be loaded: keep what has been set so far
        }
    }
    private void resetGame() {
        int i;
        RandomSource.releaseCache();
        // Assets are loaded only on the first reset; later resets reuse them.
        if (!assetsLoaded) {
            mapData=RandomSource.loadBytes(104);
            mapMeta = RandomSource.loadBytes(105);
            mapTiles = RandomSource.loadShorts(103);
            bitmapRaw = RandomSource.loadBytes(116);
            assetsLoaded=true;
            animData=RandomSource.loadBytes(102);
        }

        bonusValue=0;
        bonusScore=0;
        focusCount=0;
        trackPosition=0;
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
        RandomSource.releaseCache();
        // Clears 18 through 39 before the explicit settings below, which must come after this
        // loop.
        for (i = 18; i < 40; i++) {
            gameVars[i] = (0) ;
        }
        cursorMaxX=1;
        comboCount=1;
        menuCountS=-1;
        for (i=0; i<71; i++)slotBytes[i]=0;
        gameVars[1] = 0;
        gameVars[26] = 0;
        gameVars[39] = 0;
        gameVars[40] = 5;
        gameVars[27] = 0;
        gameVars[24] = 0;
        gameVars[21] = 0;
        eventSlots[SLOT_ID] = 0;
        eventSlots[SLOT_UNIT + SLOT_ID] = 0;
        // Shift binds looser than +, so the index is ((gameVars[12] << 2) + gameVars[11]) << 1.
        // Mode 1, stage 2 reads entry (4 + 2) * 2 = 12.
        gameVars[17] =bestScores[(gameVars[12] << 2) + gameVars[11] << 1];

        switch (gameVars[12]) {
            case 0:
                enterStage(gameVars[11]);
                break;
            case 1:
                enterStage(4);
                x = 0;
                keyLabelText = replace(textFor(466), "%A", "1");
                gameVars[17] = 0;
                y=1;
                curKeyLen = 0;
                // length of the stored name (up to the first zero char)
                while (curKeyLen < 12 && nameChars[curKeyLen] != 0) {
                    curKeyLen++;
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
        if (dirtyFlags == null) {
            // Allocated once, sized from animOffsets at that moment, and reused on later resets.
            dirtyFlags = new int[animOffsets.length * 5];
        }
        for (i = 0; i < dirtyFlags.length; i++) {
            dirtyFlags[i] = 0;
        }
        eventCount = 0;
		return;
    }
    private void tickGame(long elapsed, int event) {
        int _s, time;
        int i,tempb,pidx;
        switch (event) {
            default:
                break;
            case 1:
                time = (int)elapsed;
                if (inTimingWindow) {
                    tempb = baseX + (elementBounds[2 + (activeEnemy << 2)] * elementScale >> 16);
                    pidx = baseX + (elementBounds[3 + (activeEnemy << 2)] * elementScale >> 16);
                    // _s rises by 512 per unit of distance from the nearer edge, so 128 units in
                    // would reach the full 65536. For example, 64 units in gives 32768, half
                    // strength.
                    if (trackPosition - tempb < 128) {
                        _s = (trackPosition - tempb) << 9;
                    } else if (pidx - trackPosition < 128) {
                        _s = (pidx - trackPosition) << 9;
                    } else {
                        _s = 65536;
                    }
                    // Slows the clock near either edge of the active enemy's window:
                    // (difficultyTable[1] - 1) times three quarters of the scaled time, divided by
                    // 4. With a table value of 2, time 40 and _s 65536, time drops by (1 * 30) >>
                    // 2 = 7, to 33. A table value of 1 leaves time unchanged.
                    time -= (difficultyTable[1] - 1) * ((time * _s >> 16) * 3 >> 2) >> 2;
                }

                gameVars[0] -= time;
                // Clamped to exactly 0, which isIdle and finishRound test for.
                if (gameVars[0] < 0) gameVars[0]=0;
                if (bgmPaused) {
                    gameVars[0] = 120000;
                }
                // The clock has already been charged above; only the track stops while livesLeft
                // or freezeTimer is set.
                if (livesLeft != 0 || freezeTimer != 0)
                    time = 0;
                // In mode 1 the track stays still until y reaches 2; resetGame starts it at 1.
                if (gameVars[12] != 1 || y==2) trackPosition += time;
                if (trackPosition > trackLength && (gameVars[12] != 1 || y==2)) {
                    keyReleased = true;
                }
                if (gameVars[41] > 0) {
                    gameVars[41] -= elapsed;
                    if (gameVars[41] < 0) gameVars[41] = 0;
                }
                switch (gameVars[24]) {
                    default:
                        break;
                    case 1:
                        gameVars[25] = 40;
                        gameVars[24] = 18;
                        break;
                    case 18:
                        // Counts 40 down to 0 in about 256 ms.
                        gameVars[25] -= 40 * elapsed >> 8;
                        if (gameVars[25] < 0) {
                            gameVars[25] = 0;
                            gameVars[24] = 19;
                        }
                }
                switch (gameVars[21]) {
                    default:
                        break;
                    case 65:
                        gameVars[22] = 0;
                        gameVars[23] = 0;
                        gameVars[21] = 82;
                        break;
                    case 82:
                        // 178/512 per ms brings 0 up to 89 in about 256 ms.
                        gameVars[22] += 178 * elapsed >> 9;
                        if (gameVars[22] > 89) {
                            gameVars[21] = 51;
                            gameVars[22] = 89;
                            // If nextInt(2) yields 0 or 1, this is -1 or +1, shifted to -32768 or
                            // +32768, half of the ±65536 limit below.
                            gameVars[23] = (RandomSource.nextInt(2) << 1) - 1 << 15;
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
                        if (gameVars[36] != 0) {
                            gameVars[34] += gameVars[36] * gameVars[35] * elapsed;
                        } else {
                            gameVars[34] += gameVars[38] * gameVars[37] * elapsed;
                        }
                        if (activeEnemy == 38 || activeEnemy == 41) {
                            // Speed limit. Table value 2, comboCount 1, stage 0 and no bonus give
                            // 3000 - 512 + 350 = 2838.
                            tempb = 3000 - (difficultyTable[4] << 8);
                        } else {
                            tempb = 3000 - (difficultyTable[3] << 8);
                        }
                        tempb += (comboCount + gameVars[11]) * 350 + (bonusScore >> 2);
                        if (gameVars[34] > tempb) {
                            gameVars[34] = tempb;
                        } else if (gameVars[34] < -tempb) {
                            gameVars[34] = -tempb;
                        }
                        if (bounceCount != 0) {
                            gameVars[23] += gameVars[34]
                                * elapsed >> 5;
                        }
                        // Reaching either end stops further movement by clearing bounceCount.
                        if (gameVars[23] > 65536) {
                            bounceCount = (0) ;
                            gameVars[23] = 65536;
                        } else if (gameVars[23] < -65536) {
                            bounceCount = (0) ;
                            gameVars[23] = -65536;
                        }
                }
                for (i = 0; i < MAX_SLOT; i++) {
                    tempb = i << 4;//SLOT_UNIT
                    switch (eventSlots[tempb]) {
                        default:
                            break;
                        case 1:
                            if (livesLeft != 0 || freezeTimer != 0) {
                                break;
                            }
                            eventSlots[tempb + 9] -= elapsed;
                            if (eventSlots[tempb + 9] <= 0) {
                                // If the delay runs out while gameVars[21] is at 51, it is sent
                                // into retraction (84). Without bounceCount the slot is cleared
                                // instead of started.
                                if (gameVars[21] == 51) {
                                    gameVars[21] = 84;
                                    if (bounceCount == 0) {
                                        eventSlots[tempb] = 0;
                                        break;
                                    }
                                }
                                eventSlots[tempb + 2] = 240;
                                eventSlots[tempb] = 18;
                                eventSlots[tempb + 1] = 0;
                                if (gameVars[12] == 1) {
                                    // Mode 1 starts progress further along as the multiplier
                                    // grows, capped at 786432, three quarters of 1048576. A
                                    // multiplier of 3 starts at 102400.
                                    eventSlots[tempb + 1] += (cursorMaxX - 1) * 50 << 10;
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
                            // Counts 240 down to 0 in about 256 ms.
                            eventSlots[tempb + 2] -= 240 * elapsed >> 8;
                            if (eventSlots[tempb + 2] < 0) {
                                eventSlots[tempb + 2] = 0;
                                eventSlots[tempb + 3] = 127;
                                eventSlots[tempb] = 51;
                            }
                            break;
                        case 51:
                            eventSlots[tempb + 3] -= 127 * elapsed >> 8;
                            if (eventSlots[tempb + 3] < 0) {
                                eventSlots[tempb + 3] = 0;
                                eventSlots[tempb] = 52;
                            }
                            break;
                        case 52:
                            // Stage 52 advances progress at the rate set when the slot started;
                            // reaching 1048576 moves it to 53.
                            eventSlots[tempb + 1] += elapsed * eventSlots[tempb + 8];
                            if (eventSlots[tempb + 1] >= 1048576) {
                                eventSlots[tempb] = 53;
                            }
                            if (eventSlots[tempb + 4] > 0) {
                                eventSlots[tempb + 4] -= 34 * elapsed >> 7;
                                if (eventSlots[tempb + 4] < 0) {
                                    eventSlots[tempb + 4] = 0;
                                }
                            }
                            break;
                        case 53:
                            // Keeps running past 0 to -240 before the slot is freed.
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
                    case 18:
                        gameVars[28] -= elapsed;
                        if (gameVars[28] <= 500) {
                            if (gameVars[28] <= 0) {
                                gameVars[27] = 0;
                                tempb = gameVars[31];
                            } else {
                                // Pays out the share elapsed / (remaining + elapsed) of what is
                                // still pending, so it is empty when the countdown hits 0. Pending
                                // 1000 with 400 ms left after a 100 ms step pays 200. The long
                                // product avoids int overflow.
                                tempb = (int)(gameVars[31] * elapsed / (gameVars[28] + elapsed));
                            }
                            gameVars[1] += tempb;
                            gameVars[31] -= tempb;
                            gameVars[29] = 240 - gameVars[32];
                            gameVars[30] = -40;
                            break;
                        }
                        if (gameVars[28] <= 750) {
                            if (gameVars[31] > 0) {
                                // Between 750 and 500 ms left, the label slides x from 0 to 240
                                // minus its width and y from 123 down to 0.
                                gameVars[29] = (240 - gameVars[32]) * (750 - gameVars[28]) / 250;
                                gameVars[30] = 123 * (gameVars[28] - 500) / 250;
                            } else {
                                gameVars[30] += 320 * elapsed / 250;
                            }
                        }
                }

                decayOffsets(elapsed);
        }
		return;
    }
    private void scrollText(long _k, long _p, int _id, String _s) {
        // Text is rebuilt only when the id changes; gameVars[7] holds the current id, and
        // clearText sets it to -1 to force a rebuild.
        if ( _id != gameVars[7]) {
            if (_s == null) _s = textFor(_id);
            gameVars[7] = _id;
            String _re = _s;
            // repeat until replace hands back the same instance
            while (_re != (_re = replace(_re, "~", " "))) {}
            currentText = _re;
            gameVars[8] = measureText(currentText);
            // The scroll position is kept in 1/256 pixel units.
            gameVars[2] = -840;
            gameVars[6] = 0;
            actionPressed = false;
        }
        if ((_p & 0x100020L) != 0L) actionPressed = true;
        if ((_k & 0x10010L) != 0L) {
            // Manual scrolling pauses the automatic scroll for 40 calls.
            gameVars[2] = gameVars[2] + 960;
            gameVars[6] = 40;
        } else if ((_k & 0x20040L) != 0L) {
            gameVars[2] = gameVars[2] - 960;
            gameVars[6] = 40;
        } else if (gameVars[6] == 0) {
            // Scrolls fast (2880) until 180 pixels in, then slowly (360).
            if (gameVars[2] < (180 << 8)) {
                gameVars[2] += 2880;
            } else {
                gameVars[2] += 360;
            }
        } else {
            --gameVars[6];
        }
        // This parses as (272 + width) << 8. Adding _h before % keeps the position non-negative
        // for any value above -_h, since Java's % keeps the sign of the left side. A width of 100
        // gives _h = 95232.
        int _h = 272 + gameVars[8] << 8;
        gameVars[2] = (gameVars[2] + _h) % _h;
    }
    private void clearText() {
        gameVars[7] = -1;
        actionPressed = false;
        currentText = null;
    }
    private void playTrack(int mode, boolean repeat) {
        // -1 stops any track. Asking for the track already playing does not restart it.
        if (mode == -1) {
            if (activeTrackId != -1) {
                stopAllSounds();
                activeTrackId = -1;
            }
        } else if (mode != activeTrackId) {
            if (activeTrackId != -1) {
                stopAllSounds();
            }
            activeTrackId = mode;
            // A repeat count of -1 loops; otherwise the track plays once.
            playSound(0, activeTrackId, repeat ? -1 : 1, false, gameSpeed);
        }
    }
    private void computeScore() {
        int i, j, idx;
        int v[] = {0, 0};
        int n = 0;
        comboIndex = 0;
        for (int side = 0; side < 2; side++) {
            for (i = 0; i < 4; i++) {
                switch (buttonCodes[(side << 2 | i)]) {
                    default:
                        break;
                    case 26://U
                        // Packs the four keys of a side into one int, one letter code per byte at
                        // bit 8*i ('U' 85, 'D' 68, 'L' 76, 'R' 82). U then D gives 85 + (68 << 8)
                        // = 17493. It is compared with the same packing in elementBounds.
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
        // actorData holds 8 shorts per entry, with field 1 as a count. A count of 1 makes field 0
        // a direct offset; otherwise field 0 indexes into levelStarts.
        for (j = 0; j < actorData[1 + (activeElement << 3)]; j++) {
            n = rowOffsets[0 + (currentRow << 2)];
            if (actorData[1 + (activeElement << 3)] == 1)
                idx = n + actorData[0 + (activeElement << 3)];
            else
                idx = n + levelStarts[actorData[0 + (activeElement << 3)] + j];
            n = actorData[2 + (idx << 3)];
            if (itemTypes[(n << 3) + 0] == 4
                && elementBounds[1 + (n << 2)] == v[0] && elementBounds[0 + (n << 2)] == v[1]) {
                int free = 1;
                // Index 0 is skipped. A target is taken only if no active entry with a positive
                // flag already holds it.
                for (i = 1; i < activeFlags.length; i++) {
                    if (activeIds[i] == n && activeFlags[i] > 0)
                        free = 0;
                }
                if (free != 0) {
                    bonusValue = elementWeights[1 + (n << 1)];
                    // Each earlier use recorded in slotBytes takes off 5%, down to a floor of 50%.
                    // Three uses and a base of 200 give 170. A later j that matches overwrites an
                    // earlier one.
                    i = 100 - (slotBytes[n] * 5);
                    if ( i < 50)    i = 50;
                    bonusValue = bonusValue * i / 100;
                    comboIndex = j;
                }
            }
        }
    }
    private void showScoreText() {
        pendingLabel = String.valueOf(bonusValue + bonusScore);
        if (cursorMaxX > 1) {
            pendingLabel = pendingLabel
                + " x " + cursorMaxX;
        }
        if (gameVars[18] == 256) {
            pendingLabel = pendingLabel + " + 1000";
        }
        gameVars[32] = measureText(pendingLabel);
        gameVars[27] = 17;
        gameVars[29] = 0;   // score X start
        gameVars[30] = 123;  // score Y start
    }
    private void finishRound() {
        if (gameMode == 5 && gameVars[0] == 0 && gameVars[27] != 0) {
            return;
        }
        if (gameVars[21] == 5) {
            gameVars[21] = 0;
            return;
        }
        if (gameMode == 1) {
            int i;
            comboIndex = 0;
            for (i = 0; i < 2; i++) {
                if (eventSlots[i << 4] == 1) {
                    eventSlots[i << 4] = 0;
                }
            }
        }
        // Scoring happens only in mode 1, for action 4, or for action 5 outside mode 5.
        if (!((gameMode == 1) || (actionType == 4) || ((actionType == 5) && (gameMode != 5)))) {
            return;
        }
        if (menuCountS != 16) {
            showScoreText();
            gameVars[27] = 18;
            // showScoreText sets up the label; stage 18 then runs the countdown, 1750 ms in mode 1
            // and 750 otherwise.
            gameVars[28] = 750
                + ((gameMode == 1) ? 1000 : 0);
        }
        if (gameMode == 1) {
            gameVars[31] = 0;
            cursorMaxX = 1;
            comboCount=1;
            gameVars[18] = 0;
            if(!inLoading) vibrate2(800);
            gameVars[43] = 30;
        } else {
            // add score
            gameVars[31] = (bonusValue + bonusScore)
                * cursorMaxX;
            // This is checked before the meter grows below, so the +1000 applies only when the
            // meter was already full before this award.
            if (gameVars[18] == 256) {
                gameVars[31] += 1000;
            }
            // The meter grows by score / 25 and is capped at 256. An award of 500 adds 20.
            gameVars[18] += gameVars[31] / 25;
            if (gameVars[18] > 256)//max
             {
                gameVars[18] = 256;
            }
            // The multiplier is raised after the score is computed, so it applies to the next
            // award.
            cursorMaxX++;
            if (actionType == 4) {
                if (menuCountS != 16)
                    comboCount=1;
                else cursorMaxX--;
            }
            else comboCount++;
            slotBytes[menuCountR]++;
        }
        bonusValue = 0;
        bonusScore = 0;
	}
    private static int mapKeyToCode(int keyChar) {
        if (keyChar == (int) 'U') {
            return 26;
        } else if (keyChar == (int) 'D') {
            return 27;
        } else if (keyChar == (int) 'L') {
            return 28;
        } else {
            if (keyChar == (int) 'R') {
                return 29;
            }
        }
        // Any letter other than U, D, L or R maps to 0.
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

        if (gameMode == 4) {
            return;
        }
        slotCount = 0;

        side = 0;
        while (side < MAX_SLOT) {
            base = side << 4;
            if (eventSlots[base + 6] == -1) {
                eventSlots[base] = 0;
            } else {
                slotCount++;
                // The low 16 bits hold the element index; the high half holds the search position
                // used by countMatches.
                slot = eventSlots[base + 6] & 0xffff;
                comboValue = 0;
                i = 0;
                while (i < 8) {
                    // Keys 0-3 come from the bytes of elementBounds[+1] and keys 4-7 from
                    // elementBounds[+0]. comboValue ends as the highest position holding a key.
                    key = elementBounds[((i & 4) == 0 ? 1 : 0) + (slot << 2)] >> ((i & 3) << 3) & 0xff;
                    if (key != 0 && i > comboValue) {
                        comboValue = i;
                    }
                    buttonCodes[i + (side << 3)] = mapKeyToCode(key);
                    i++;
                }
                eventSlots[base] = 1;
                combo = comboValue + 1;
                if (combo == 1) {
                    eventSlots[base + 7] = 600;
                } else {
                    // A single key gets 600 ms; otherwise the duration is 400 * (keys + 1). A
                    // highest key position of 2 gives 3 keys and 1600 ms.
                    eventSlots[base + 7] = 400 * (combo + 1);
                }
                eventSlots[base + 9] = time
                    - eventSlots[base + 7]
                    - 1000;
                // When there isn't enough time before the target, the shortfall comes off the
                // duration so the slot starts now. Time 2000 with duration 1600 gives a delay of
                // -600, so the duration becomes 1000 and the delay 0.
                if (eventSlots[base + 9] < 0) {
                    eventSlots[base + 7] += eventSlots[base + 9];
                    eventSlots[base + 9] = 0;
                }
                // Progress runs in fixed point up to 1048576, so a rate of 1048576 / duration
                // finishes in about duration ms.
                eventSlots[base + 8] = 1048576 / eventSlots[base + 7];
            }
            side++;
        }
        if (slotCount > 1) {
            // With both slots active, both take the earlier delay so they start together.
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
        eventSlots[16 + 6] = -1; // second slot's target
        while ((found = findSpecialTarget(key, slot + 1)) != -1) {
            // Only the first two hits are stored, one per slot, but all of them are counted.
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
        if (gameVars[24] == 21 && gameVars[21] != 51) {
            return -1;
        }
        // Starts from elementScale; when a match comes from the actor's list, that element's power
        // is added.
        nextAction = elementScale;
        elemIndex = activeElement;
        if ((count = countMatches(elemIndex)) == 0) {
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


    private void initStartSlots() {
        if (findNextTarget() != -1) {
            eventSlots[0] = 1;
            eventSlots[7] = 2000;
            // Only slot 0 is started, with a fixed 2000 ms duration, a rate of 1048576 / 2000 =
            // 524 per ms, and a delay counted back from nextAction.
            eventSlots[9] = nextAction - eventSlots[7] - 1000;
            eventSlots[8] = 1048576 / eventSlots[7];
            for (int i = 0; i < 16; i++) {
                buttonCodes[i] = 0;
            }
        }
    }
    private boolean isIdle() {
        // Idle means time is up, no tally or pending bonus remains, both slots and gameVars[21]
        // are at rest, and the mode is 5, 0 or 6.
        if (gameVars[0] == 0
            && gameVars[27] == 0
            && bonusScore == 0
            && bonusValue == 0
            && eventSlots[0] == 0
            && eventSlots[16 + 0] == 0
            && gameVars[21] == 0 && (gameMode == 5 || gameMode == 0 || gameMode == 6)) {
            return true;
        }
        return false;
    }
}
