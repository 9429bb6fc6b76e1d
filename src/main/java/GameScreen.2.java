import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas: handles input, menu commands and painting for the game states.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener, PlayerListener {

    private int pendingScreen;
    private boolean paused;
    private boolean busy;
    private boolean musicEnabled;
    private boolean busy2;
    private boolean bonusReady;
    private boolean musicPlaying;
    private boolean confirmPending;
    private int slotX;
    private int pendingInputLo;
    private int pendingInputHi;
    private int cursorY;
    private int savedChecksum;
    private int resultCode;
    private String[] levelNames;
    private short[] codeOffsets;
    private short codeCount;
    private byte nameCursor;
    private static byte gameState;
    private String[] glyphSet;
    private static int backgroundColor;
    private int levelIndex;
    private boolean lastRound;
    private boolean allUnlocked;
    private byte unlockedLevels;
    private static long pressedMaskA;
    private static long pressedMaskB;
    private boolean keyRepeatFlag;
    private int activeSlot;
    private static char[] nameChars;
    private String[] levelTexts;
    private boolean keyReleased;
    private int bonusFlag;
    private int firstRow;
    private int currentLevel;
    private int[] menuIconSizes;
    private static int[] gameVars;
    private static byte[] difficultyTable;
    private short[] activeFlags;
    private boolean bgmEnabled;
    private boolean bgmPaused;
    private int[] bestScores;
    private int[] menuDef;
    private int currentScreen;
    private int currentSlotCount;
    private int[] historyStack;
    private int stackDepth;
    private int[] fieldBuf;
    private long elapsedMs;
    private int cheatMask;
    private Image backgroundImage;
    private Image buttonImageB;
    private int currentState;
    private GameMIDlet app;

    /**
     * Processes menu actions identified by the command code.
     * Handles level selection, best scores, navigation, option toggles
     * and screen transitions triggered from the UI layer.
     */
    private void handleCommand(int cmd) {
        busy = false;

        if ((cmd & 0x40000000) != 0) {
            // first entry that is still positive
            int j;
            // j stops at the first entry after index 0 that is still positive. Bought entries are
            // negated, so they are skipped. j equals the length when everything is bought, which
            // is why every later use checks j < activeFlags.length.
            for (j = 1; j < activeFlags.length && activeFlags[j] <= 0; j++) {
            }

            switch (cmd) {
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
                case 0x40000003: {
                    if (cursorY == 3) {
                        lastRound = true;
                        busy2 = true;
                        if (stackDepth > 2) {
                            popState();
                        } else {
                            changeScreen(424);
                        }
                    } else {
                        cursorY++;
                        changeScreen(currentScreen);
                    }
                    break;
                }
                case 0x40000004:
                    if (!isAvailable()) {
                        changeScreen(336);
                    }
                    break;
                case 0x40000005:
                case 0x4000000F:
                    playTrack(-1, false);
                    setState(8192);
                    startThread(2);
                    stackDepth = 1;
                    break;
                case 0x40000006: {
                    playTrack(-1, false);
                    setLowState(2);
                    startGame();
                    clearText();
                    changeScreen(904);
                    break;
                }
                case 0x40000007:
                    clearFieldBuf();
                    setLowState(gameVars[9] != 1 ? gameVars[9] : 4);
                    startGame();
                    refreshSelection(false);
                    break;
                case 0x40000008:
                    reset();
                    busy2 = true;
                    changeScreen(452);
                    break;
                case 0x40000009: {
                    // round finished: check for a new best score
                    playTrack(-1, false);
                    resultCode = 66;

                    keyRepeatFlag = false;
                    // bestScores holds two ints per mode and difficulty: the even index is the
                    // best score and the odd index is the earned-bit mask. For example,
                    // gameVars[12] = 1 and gameVars[11] = 2 give score index 12 and mask index 13.
                    if (gameVars[14] > bestScores[(gameVars[12] * 4 + gameVars[11]) * 2]) {
                        bestScores[(gameVars[12] * 4 + gameVars[11]) * 2] = gameVars[14];
                        keyRepeatFlag = true;
                        resultCode = 65;
                    }

                    int k_irrel = 0;
                    if (gameVars[11] < 3 && countBits(gameVars[11]) < 3 + gameVars[11]) {
                        k_irrel = 1;
                    }

                    int srcBits = bestScores[(gameVars[12] * 4 + gameVars[11]) * 2 + 1];
                    codeCount = 0;
                    // Each of the six bits in gameVars[15] pays codeOffsets[l] only when it is set
                    // this round and not yet in the stored mask, so a bit is paid once per mode
                    // and difficulty. For example, stored 0b000101 and earned 0b000111 pays only
                    // bit 1. Bits 0 to 2 also add one point to difficultyTable[0].
                    for (int l = 0; l < 6; l++) {
                        if ((srcBits & 1 << l) == 0 && (gameVars[15] & 1 << l) != 0) {
                            codeCount += codeOffsets[l];
                            if (l < 3) {
                                difficultyTable[0]++;
                            }
                            resultCode = 65;
                        }
                    }

                    // codeCount is a short, so the compound additions narrow silently and totals
                    // above 32767 wrap. activeFlags[0] is the balance that purchases spend.
                    activeFlags[0] += codeCount;
                    // The merge must come after the loop above, which compares against the mask as
                    // it was before this round.
                    bestScores[(gameVars[12] * 4 + gameVars[11]) * 2 + 1] |= gameVars[15];

                    if (!allUnlocked) {
                        // This scans only mask indices 1, 3, 5 and 7, the four difficulties of
                        // gameVars[12] == 0. All six bits must be set (0x3f) in each. Once true,
                        // it is never cleared here.
                        allUnlocked = true;
                        for (int i1 = 0; i1 < 4; i1++) {
                            if (bestScores[i1 * 2 + 1] != 0x3f) {
                                allUnlocked = false;
                            }
                        }
                    }

                    // This is true only when the count at line 158 was below 3 + gameVars[11] and
                    // the same count taken now reaches it. The stored mask is updated in between,
                    // so the flag marks a threshold crossed during this round. Case 0x4000000A
                    // consumes it once.
                    musicPlaying = k_irrel != 0 && countBits(gameVars[11]) >= 3 + gameVars[11];
                    busy2 = true;
                    changeScreen(gameVars[12] < 2 ? 680 : 500);
                    System.gc();
                    break;
                }
                case 0x4000000A:
                    if (musicPlaying) {
                        musicPlaying = false;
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
                case 0x4000000B: {
                    if (cursorY == 0) {
                        popState();
                    } else {
                        cursorY--;
                        changeScreen(currentScreen);
                    }
                    break;
                }
                case 0x4000000C: {
                    if (cursorY == 4) {
                        popState();
                    } else {
                        cursorY++;
                        changeScreen(currentScreen);
                    }
                    break;
                }
                case 0x4000000D:
                    launchUrl(glyphSet[2]);
                    break;
                case 0x40000010:
                    changeScreen(452);
                    System.gc();
                    break;
                case 0x40000011:
                    // difficultyTable[1..4] are packed one byte each into an int. For example,
                    // values 2, 3, 1 and 5 give 0x02030105. Cases 0x40000013 and 0x40000014
                    // recompare the packed value to detect any change made on screen 532.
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
                        busy2 = true;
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
                    // bonusReady applies to one visit of screen 532 only.
                    bonusReady = false;
                    break;
                }
                case 0x40000014: {
                    if (savedChecksum != ((difficultyTable[1] << 24) | (difficultyTable[2] << 16) | (difficultyTable[3] << 8) | difficultyTable[4])) {
                        busy2 = true;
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
                    if (activeFlags[slot] > 0 && activeFlags[0] >= activeFlags[slot]) {
                        activeFlags[0] -= activeFlags[slot];
                        activeFlags[slot] = (short) (-activeFlags[slot]);
                        layoutMenu();
                        busy2 = true;
                    }
                    break;
                }
                // This unwinds three screens of history in one step.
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
                    launchUrl(glyphSet[2]);
                    break;
                case 0x4000001B:
                    launchUrl(glyphSet[2]);
                    break;
                case 0x4000001C:
                    popState();
                    break;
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
                        int l1 = levelIndex;
                        int i2 = cmd - 0x40000032;
                        app.loadPack(levelNames[i2]);
                        busy2 = true;
                        menuIconSizes[0] = 0;
                        menuIconSizes[1] = 0;
                        levelIndex = i2;
                        levelTexts = null;
                        gameState = -1;
                        if (l1 == -1) {
                            setState(1);
                        } else {
                            changeScreen(452);
                        }
                    }
                    break;
            }
        } else {
            switch (cmd & 0xFFFF0000) {
                case 0x00010000:
                    app.setOption(1, cmd & 0x1);
                    setState(2);
                    break;
                case 0x00040000: {
                    historyStack[stackDepth] = -1;
                    changeScreen(cmd & 0xFFFF);
                    break;
                }
                case 0x00080000: {
                    popState();
                    break;
                }
                case 0x00100000: {
                    // A zero low half reruns the current selection instead of replacing it.
                    if ((cmd & 0xFFFF) > 0) {
                        currentSlotCount = cmd & 0xFFFF;
                    }
                    int slot = currentSlotCount;
                    if ((menuDef[1] & 0x1000) == 0) {
                        historyStack[stackDepth - 1] = slot;
                    }
                    // Menu entries are four ints starting at menuDef[4], and the fourth holds the
                    // command. For example, slot 2 runs menuDef[15]. The slot is kept in history
                    // unless bit 0x1000 of menuDef[1] is set.
                    handleCommand(menuDef[4 + (slot << 2) + 3]);
                    break;
                }
                case 0x00800000: {
                    setFullScreenFlag(false);
                    ((WRAPPER) app).destroyApp2(false);
                    break;
                }
                case 0x04000000: {
                    // toggle the option whose number is in bits 8..15
                    int reason = cmd >> 8 & 0xff;
                    if (reason == 1) {
                        playTrack(-1, false);
                    }
                    app.setOption(reason, app.nextOptionValue(reason));
                    if (reason == 2 && app.getOption(2) == 1) {
                        vibrate2(250L);
                    }
                    musicEnabled = true;
                    busy2 = true;
                    break;
                }
            }
        }
    }

    private synchronized void onInput(long pressed, int keyCode, long dpadKey, long fireKey) {
        // For state code 0x20002001, elapsed time is scaled by 235/256 and capped so slotX does
        // not exceed 750. For example, 100 ms becomes 91 ms.
        int j = 536879105;
        if (keyCode == j) {
            pressed = (pressed * 235L) >> 8;
            if (slotX + pressed > 750L) {
                pressed = 750L - slotX;
            }
        }

        slotX = (int) (slotX + pressed);
        // Below one 50 ms step, input is only accumulated, so keys seen between steps still reach
        // the next dispatch.
        if (slotX < 50) {
            pendingInputLo = (int) (pendingInputLo | dpadKey);
            pendingInputHi = (int) (pendingInputHi | fireKey);
        } else {
            long i1 = dpadKey | pendingInputLo;
            long j1 = fireKey | pendingInputHi;

            pendingInputLo = 0;
            pendingInputHi = 0;
            int steps = 0;

            busy = true;
            // run one step per 50 ms elapsed, at most 15 while busy
            do {
                slotX -= 50;
                // The first step always dispatches. Catch-up steps dispatch only while busy stays
                // true and fewer than 15 have run, and handleCommand clears busy, so a command
                // ends the catch-up. Leftover time under 50 ms carries over: 170 ms gives three
                // steps and a remainder of 20.
                if (steps == 0 || busy && steps < 15) {
                    dispatchEvent(keyCode, i1, j1);
                    // After the first dispatch, the fire bits and both static masks are cleared so
                    // catch-up steps do not repeat a press. The dpad bits in i1 are kept.
                    j1 = pressedMaskB = pressedMaskA = 0L;
                }
                steps++;
            } while (slotX >= 50);
        }

        if (currentState == 536879105 && currentState == keyCode) {
            tickGame(pressed, keyCode & 0xFFF);

            // A pending release gets one extra dispatch and tick with no keys, so the game sees
            // the key go up.
            if (keyReleased) {
                dispatchEvent(keyCode, 0L, 0L);
                tickGame(0L, keyCode & 0xFFF);
                keyReleased = false;
            }
        }
    }

    private void dispatchEvent(int keyCode, long pressed, long dpadKey) {
        int code = keyCode & 0xFFF;
        gameVars[10]++;
        // While a screen switch is pending, only codes whose top nibble is 0x2 act, and every
        // other input is swallowed.
        if (pendingScreen != -1) {
            switch (keyCode & 0xF0000000) {
                case 0x20000000:
                    if ((keyCode & 0xF000) != 0x1000) {
                        setState(4096);
                    }
                    changeScreen(pendingScreen);
                    break;
            }
            return;
        }
        // A confirm on a 0x2 code runs the selected record's command. In scene 0x2xxx, this
        // happens only for code 2. The selection survives only for code 0x20002001.
        if (activeSlot != -1) {
            boolean flag = false;
            if ((keyCode & 0xF0000000) == 0x20000000) {
                flag = true;
            }
            if ((keyCode & 0xF000) == 0x2000 && code != 2) {
                flag = false;
            }
            if (flag) {
                int action = fieldBuf[4 + (activeSlot << 2) + 3];
                if (action != 0) {
                    handleCommand(action);
                    activeSlot = -1;
                    busy = false;
                    return;
                }
            }
            if (keyCode != 0x20002001) {
                activeSlot = -1;
            }
        }
        if ((dpadKey & 0x100020L) != 0L
                && (keyCode & 0xF0000000) == 0x20000000
                && ((keyCode & 0xF000) != 0x2000 || (keyCode & 0xFFF) == 2)
                && (fieldBuf[5] == 1 || fieldBuf[9] == 1)) {
            findActiveSlot(0);
        }
        if ((keyCode & 0xF000F000) == 0x20002000 && code != 2) {
            if (code != 4) {
                gameVars[9] = code;
                if (gameVars[12] == 0 && code != 5) {
                    if (fieldBuf[2] == 0) {
                        refreshSelection(false);
                    }
                } else if (fieldBuf[2] != 0) {
                    clearFieldBuf();
                }
            }
            if (paused) {
                paused = false;
                handleCommand(0x40000006);
            } else if ((dpadKey & 0xc00L) != 0L) {
                handleCommand(0x40000006);
            } else {
                updateState(code, pressed, dpadKey);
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
        if (keyCode == 1) {
            changeScreen(16);
            startGame();
        } else if ((keyCode & 0xF000) != 0x1000 && keyCode != 0x20000001
                && keyCode != 0x20002002 && keyCode != 0x20000005) {
            switch (keyCode) {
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
                case 0x20000000:
                    busy2 = true;
                    if (levelIndex == -1) {
                        setState(5);
                        break;
                    }
                    getString(0);
                    app.loadPack(levelNames[levelIndex]);
                    setState(1);
                    break;
                case 0x20000002:
                    // The elapsedMs checks keep these screens from being left before 3 and 6
                    // seconds respectively.
                    if (elapsedMs > 3000L) {
                        setState(3);
                    }
                    break;
                case 0x20000003:
                    setState(6);
                    break;
                case 0x20000004:
                    if (fieldBuf[7] == 0 && fieldBuf[11] == 0) {
                        showPopup(351, 1, 0, 262596);
                        setFullScreenFlag(true);
                        app.setOption(4, 30);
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
            switch (keyCode & 0xF0000000) {
                case 0:
                    startGame();
                    break;
                case 0x20000000:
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
                    // The low byte of menuDef[1] selects how this screen reacts to dpad input.
                    switch (menuDef[1] & 0xff) {
                        case 6:
                            if ((dpadKey & 0x20040L) != 0L) {
                                // gameVars[11] wraps through 0 to 3 in both directions, which the
                                // bestScores indexing depends on.
                                gameVars[11]++;
                                if (gameVars[11] >= 4) {
                                    gameVars[11] = 0;
                                }
                                musicEnabled = true;
                                layoutMenu();
                            }
                            if ((dpadKey & 0x10010L) != 0L) {
                                gameVars[11]--;
                                if (gameVars[11] < 0) {
                                    gameVars[11] = 3;
                                }
                                musicEnabled = true;
                                layoutMenu();
                            }
                            break;
                        case 7: {
                            // length of the entered name
                            int k;
                            for (k = 0; k < 12 && nameChars[k] != 0; k++) {
                            }
                            if ((dpadKey & 0x20040L) != 0L) {
                                nameCursor++;
                                // The cursor may sit one past the last character to append, but
                                // never beyond index 11 of the 12-char buffer. For example, with a
                                // length of 3 it ranges from 0 to 3.
                                if (nameCursor >= k + 1 || nameCursor >= 12) {
                                    nameCursor = 0;
                                }
                            } else if ((dpadKey & 0x10010L) != 0L) {
                                nameCursor--;
                                if (nameCursor < 0) {
                                    nameCursor = (byte) k;
                                    nameCursor = nameCursor != 12 ? nameCursor : 11;
                                }
                            } else if ((dpadKey & 0x40004L) != 0L) {
                                // Characters cycle through 'a' to 'z' (97 to 122). Stepping past
                                // either end clears the character only at the last position and
                                // not at index 0. This keeps the name from becoming empty or
                                // leaving a gap.
                                if (nameChars[nameCursor] == 0) {
                                    nameChars[nameCursor] = 97;
                                } else {
                                    nameChars[nameCursor]++;
                                    if (nameChars[nameCursor] > 122) {
                                        if (nameCursor >= k - 1 && nameCursor != 0) {
                                            nameChars[nameCursor] = 0;
                                        } else {
                                            nameChars[nameCursor] = 97;
                                        }
                                    }
                                }
                            } else if ((dpadKey & 0x80100L) != 0L) {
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
                        case 8:
                            if ((dpadKey & 0x20040L) != 0L) {
                                // difficultyTable[0] is a pool of free points. Each entry stays
                                // within 1 to 5, and a point moves between the pool and entry
                                // currentSlotCount >> 1.
                                if (difficultyTable[0] > 0
                                        && difficultyTable[currentSlotCount >> 1] < 5) {
                                    difficultyTable[0]--;
                                    difficultyTable[currentSlotCount >> 1]++;
                                }
                            } else if ((dpadKey & 0x10010L) != 0L) {
                                if (difficultyTable[currentSlotCount >> 1] > 1) {
                                    difficultyTable[currentSlotCount >> 1]--;
                                    difficultyTable[0]++;
                                }
                            } else {
                                moveSelection(dpadKey);
                            }
                            break;
                        case 9:
                            moveSelection(dpadKey);
                            break;
                        case 10:
                            break;
                        default:
                            // With no selectable slot, a press scrolls gameVars[2] by 960 and sets
                            // a 40-step hold in gameVars[6]. When no key is pressed, the hold
                            // counts down, and after that gameVars[2] advances 360 per step.
                            if (currentSlotCount < 0) {
                                if ((pressed & 0x80100L) != 0L) {
                                    gameVars[2] += 960;
                                    gameVars[6] = 40;
                                } else if ((pressed & 0x40004L) != 0L) {
                                    gameVars[2] -= 960;
                                    gameVars[6] = 40;
                                } else if (gameVars[6] == 0) {
                                    gameVars[2] += 360;
                                } else {
                                    gameVars[6]--;
                                }
                            } else {
                                moveSelection(dpadKey);
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // Each debug bit acts once and then clears the whole mask. Bit 1 unlocks and bit 2 adds
        // funds, each on only the two named screens.
        if ((cheatMask & 1) != 0) {
            if (currentScreen == 424) {
                unlockedLevels |= 1 << gameVars[11];
                busy2 = true;
                changeScreen(424);
            } else if (currentScreen == 452) {
                allUnlocked = true;
                busy2 = true;
                changeScreen(452);
            }
            cheatMask = 0;
        } else if ((cheatMask & 2) != 0) {
            if (currentScreen == 632) {
                activeFlags[0] += 5000;
                busy2 = true;
                changeScreen(632);
            } else if (currentScreen == 532) {
                difficultyTable[0] += 3;
                busy2 = true;
                changeScreen(532);
            }
            cheatMask = 0;
        }
    }

    private boolean findActiveSlot(int direction) {
        for (int i = 0; i < 2; i++) {
            // This checks field 1 of the two four-int records in fieldBuf, at indices 5 and 9.
            // Direction 0 matches value 1 and any other direction matches 2. The last match wins,
            // activeSlot is left unchanged when nothing matches, and the result is always false.
            if (fieldBuf[4 + (i << 2) + 1] == (direction == 0 ? 1 : 2)) {
                activeSlot = i;
            }
        }
        return false;
    }

    private void moveSelection(long dpadKey) {
        if ((dpadKey & 0xc0104L) != 0L) {
            int i = (dpadKey & 0x80100L) != 0L ? 1 : -1;
            do {
                // Adding menuDef[2] before the modulo keeps the index non-negative when stepping
                // back from 0. The loop only ends on an entry of type 2 or 4 that checkKeyAction
                // accepts, so at least one entry must qualify.
                currentSlotCount = (currentSlotCount + i + menuDef[2]) % menuDef[2];
            } while ((menuDef[4 + (currentSlotCount << 2) + 2] != 2
                    && menuDef[4 + (currentSlotCount << 2) + 2] != 4)
                    || !checkKeyAction(menuDef[4 + (currentSlotCount << 2)]));

            if (currentScreen == 632) {
                layoutMenu();
            }
        }
    }

    /** Paints the screen for the given state code. */
    private synchronized void paintScreen(Graphics g, int keyCode) {
        if (g == null) {
            return;
        }
        g.setClip(0, 0, 240, 320);

        if ((keyCode & 0xf0000000) == 0x10000000 && (keyCode & 0xf000) != 0
                || pendingScreen != -1) {
            drawProgressBar(g, 13382451, 13421772);
            return;
        }
        if ((keyCode & 0xf0000000) == 0) {
            return;
        }

        int j = keyCode & 0xfff;
        switch (keyCode & 0xf000) {
            case 0:
                if (j != 1 && j != 5) {
                    if (keyCode == 536870916 && elapsedMs > 3000L && buttonImageB != null) {
                        g.setColor(13382451);
                        g.fillRect(0, 0, 240, 320);
                        if (buttonImageB != null) {
                            g.drawImage(buttonImageB, 120, 160, 3);
                        }
                        // After the first paint of this view, the background image is released and
                        // is not drawn again.
                        backgroundImage = null;
                        backgroundColor = 0;
                        break;
                    }
                    if (backgroundImage != null) {
                        g.setColor(backgroundColor);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(backgroundImage, 120, 160, 3);
                    }
                    if ((keyCode & 0xf0000000) == 0x10000000) {
                        drawProgressBar(g, 16724787, 0xffffff);
                    }
                    break;
                }
                drawMenu(g);
                break;
            case 0x2000:
                if (j != 2) {
                    drawScene(g);
                    break;
                }
            // Scene code 2 falls through on purpose and is painted as a menu.
            case 0x1000:
                drawMenu(g);
                break;
            default:
                break;
        }

        boolean flag = (keyCode & 0xf000) != 0x2000 || j == 2;
        if (flag || gameVars[12] == 0) {
            boolean flag1 = false;
            // With gameVars[24] == 21 in a scene, icons are drawn only when bonusFlag matches the
            // record's row. Outside that, bit 3 of the dispatch counter gameVars[10] alternates
            // the effect every eight dispatches.
            if (!flag && gameVars[24] == 21 && (gameVars[10] & 8) == 8) {
                flag1 = true;
            }
            // fieldBuf[5] and fieldBuf[9] are field 1 of the two slot records that findActiveSlot
            // scans. A value of 2 selects the currentLevel row; otherwise firstRow is used.
            if (fieldBuf[5] != 0 && (!flag1 || bonusFlag == (fieldBuf[5] == 2 ? currentLevel : firstRow))) {
                drawSlotIcon(g, fieldBuf[5] == 2);
            }
            if (fieldBuf[9] != 0 && (!flag1 || bonusFlag == (fieldBuf[9] == 2 ? currentLevel : firstRow))) {
                drawSlotIcon(g, fieldBuf[9] == 2);
            }
        }
    }

}
