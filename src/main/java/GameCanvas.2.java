import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements CommandListener, Runnable, SoundListener
{
  public Image[][][]          sprites;
  public DirectGraphics       g;
  public int                  pendingKey;
  public boolean              finished;
  public boolean              active;
  public boolean              dirty;
  public boolean              active2;
  public boolean              canAdvance;
  public int                  menuCursor;
  public int                  heldKeysLo;
  public int                  frameCounter;
  public int                  cursorRow;
  public int                  activeLevel;
  public short[]              scores;
  public static byte          difficulty;
  public String[]             labels;
  public static Image         background;
  public static int           frameCount2;
  public int                  currentIndex;
  public boolean              finished2;
  public boolean              allUnlocked;
  public byte                 direction;
  public static long          lastTickTime;
  public static long          endTime;
  public boolean              newBest;
  public int                  tick;
  public int                  cursorX;
  public Font                 font;
  public int                  activeButton;
  public int                  drawCount;
  public byte[]               envelopeData;
  public String               message;
  public String[][]           textLines;
  public int                  mapHeight;
  public int                  scale;
  public static final char[]  textBuffer;
  public int                  lastKey;
  public boolean              gameOver;
  public byte[]               actorData;
  public int[]                keySequences;
  public int                  difficulty2;
  public int                  frameDelay;
  public int                  animationFrame;
  public int                  comboLevel;
  public int                  choiceA;
  public int                  choiceB;
  public int[]                configData;
  public static final int[]   gameVars;
  public boolean              isSelected;
  public boolean              infiniteMode;
  public final int[]          levelStats;
  public int[]                currentScreen;
  public int                  screenId;
  public int                  lastArg;
  public int[]                historyStates;
  public int                  historyDepth;
  public int[]                flags;
  public long                 elapsedMillis;
  public int                  cheatFlags;
  public Image                backgroundImage;
  public Image                cursorImage;
  public int                  currentState;
  public GameMidlet           midlet;

  /**
   * Runs a command code. Codes with bit 0x40000000 are single actions; the others carry an action
   * in the upper 16 bits and an argument in the lower 16. An action that breaks out of the first
   * switch closes the scene through popScene.
   */
  private void handleCommand2(int cmd)
  {
    // Clearing active ends the catch-up loop in accumulateInput for this batch.
    active = false;
    if ((cmd & 0x40000000) != 0)
    {
      switch (cmd)
      {
      case 1073741824:
        gameVars[12] = 0;
        if (finished2)
        {
          handleCommand(312);
          return;
        }
        handleCommand(64);
        return;
      case 1073741825:
        return;
      case 1073741826:
        gameVars[12] = 2;
        handleCommand(292);
        return;
      case 1073741827:
      {
        // Pages forward through rows 0 to 3. On the last page it marks the sequence finished, then
        // either closes the scene when history is deeper than 2 or opens 312.
        int musicId = cursorRow;
        if (musicId == 3)
        {
          finished2 = true;
          active2 = true;
          if (historyDepth > 2)
            break;
          handleCommand(312);
          return;
        }
        cursorRow++;
        handleCommand(screenId);
        return;
      }
      case 1073741828:
        if (!hasBonusUnlocked())
        {
          handleCommand(224);
        }
        return;
      case 1073741829:
      case 1073741839:
        selectIndex(-1, false);
        setState(8192);
        startLoading(2);
        historyDepth = 1;
        return;
      case 1073741830:
        selectIndex(-1, false);
        setStateBase(2);
        startGame();
        clearScroll();
        handleCommand(600);
        return;
      case 1073741831:
        /* Pause / Continue */
        resetCounters();

        int state = (gameVars[9] != 1) ? gameVars[9] : 4;
        setStateBase(state);

        startGame();
        updateSelection(false);
        return;
      case 1073741832:
        resetSettings();
        active2 = true;
        handleCommand(352);
        return;
      case 1073741833:
      {
        selectIndex(-1, false);
        // 45 is the plain result; 44 is chosen for a new best or a newly met objective.
        activeLevel = 45;
        newBest = false;
        // levelStats keeps two ints per group and level: the best score, then a six-bit objective
        // mask. Group 1, level 2 gives index (3 + 2) * 2 = 10 for the best and 11 for the mask.
        if (gameVars[14] > levelStats[(gameVars[12] * 3 + gameVars[11]) * 2 + 0])
        {
          levelStats[(gameVars[12] * 3 + gameVars[11]) * 2 + 0] = gameVars[14];
          newBest = true;
          activeLevel = 44;
        }
        // Taken before the mask is merged, so canAdvance is set only when this result crosses the
        // threshold.
        boolean wasLocked = gameVars[11] < 2 && countBits(gameVars[11]) < 3 + gameVars[11];
        int oldMask = levelStats[(gameVars[12] * 3 + gameVars[11]) * 2 + 1];
        for (int bit = 0; bit < 6; bit++)
        {
          if ((oldMask & 1 << bit) == 0 && (gameVars[15] & 1 << bit) != 0)
          {
            activeLevel = 44;
          }
        }
        levelStats[(gameVars[12] * 3 + gameVars[11]) * 2 + 1] |= gameVars[15];
        if (!allUnlocked)
        {
          allUnlocked = true;
          for (int level = 0; level < 3; level++)
          {
            // 63 means all six objective bits. Only the group 0 entries, at indices 1, 3 and 5,
            // are checked.
            if (levelStats[2 * level + 1] != 63)
            {
              allUnlocked = false;
            }
          }
        }
        canAdvance = wasLocked && countBits(gameVars[11]) >= 3 + gameVars[11];
        active2 = true;
        handleCommand(gameVars[12] < 2 ? 432 : 400);
        System.gc();
        return;
      }
      case 1073741834:
        if (canAdvance)
        {
          canAdvance = false;
          handleCommand(336);
        }
        else
        {
          handleCommand(312);
        }
        System.gc();
        return;
      case 1073741835:
        // Rows run 0 to 3; at either end the scene is closed instead.
        if (cursorRow == 0)
          break;
        cursorRow--;
        handleCommand(screenId);
        return;
      case 1073741836:
        if (cursorRow == 3)
          break;
        cursorRow++;
        handleCommand(screenId);
        return;
      case 1073741837:
        openUrl(labels[2]);
        return;
      case 1073741840:
        handleCommand(352);
        System.gc();
        return;
      case 1073741846:
        return;
      case 1073741847:
        handleCommand(312);
        return;
      case 1073741848:
        return;
      case 1073741849:
      case 1073741851:
        openUrl(labels[2]);
        return;
      case 1073741852:
        popScene();
        return;
      case 1073741853:
        if (difficulty >= 3)
        {
          handleCommand(572);
          gameVars[6] = 40;
          return;
        }
        if (difficulty != 2 && difficulty != 4)
        {
          handleCommand(524);
          return;
        }
        handleCommand(540);
        return;
      case 1073741854:
        break;
      default:
        return;
      }
      popScene();
      return;
    }

    switch (cmd & 0xFFFF0000)
    {
    case 65536:
      midlet.setSetting(1, cmd & 1);
      setState(2);
      return;
    case 262144:
      // A -1 in the history slot keeps this push from being returned to.
      historyStates[historyDepth] = -1;
      handleCommand(cmd & 0xFFFF);
      return;
    case 524288:
      popScene();
      return;
    case 1048576:
      // Argument 0 reuses the last menu item.
      if ((cmd & 0xFFFF) > 0)
        lastArg = cmd & 0xFFFF;
      runMenuItem(lastArg);
      return;
    case 8388608:
      quitApp();
      return;
    case 67108864:
    {
      // Bits 8 to 15 carry the setting id, so 0x04000200 steps setting 2.
      int id = (cmd & 0xFF00) >> 8;
      if (id == 1)
        selectIndex(-1, false);
      midlet.setSetting(id, midlet.nextSettingValue(id));
      if (id == 2)
      {
        if (midlet.getSetting(2) == 1)
        {
          // Vibrates for 250 ms when setting 2 turns on.
          vibrate(250);
        }
      }

      dirty = active2 = true;
    }
      break;
    }
  }

  /**
   * Mode 1 is kept and any other becomes 2. The last matching button of the two wins, and the
   * result is always false.
   */
  private boolean findButton(int mode)
  {
    final int realMode = (mode == 1) ? 1 : 2;
    for (int i = 0; i < 2; i++)
    {
      if (flags[4 + i * 4 + 1] == realMode)
      {
        activeButton = i;
      }
    }
    return false;
  }

  /**
   * Any key bit in 0xC0104 moves the cursor; bits in 0x80100 move it forward, the others back.
   */
  private void moveCursor(long active)
  {
    if ((active & 0xC0104L) == 0)
    {
      return;
    }
    final int direction = (active & 0x80100L) != 0 ? 1 : -1;
    /* Skip entries that cannot be selected */
    do
    {
      // Adding the entry count before the modulo keeps the index non-negative: at 0, moving back
      // over 5 entries gives (0 - 1 + 5) % 5 = 4. At least one entry must be of type 2 or 4 and
      // enabled, or this loop does not end.
      lastArg = (lastArg + direction + currentScreen[2]) % currentScreen[2];
    } while (currentScreen[4 + lastArg * 4 + 2] != 2 &&
             currentScreen[4 + lastArg * 4 + 2] != 4 ||
           !isKeyEnabled(currentScreen[4 + lastArg * 4 + 0]));
    // On screen 312 the cursor also chooses the level in gameVars[11].
    if (screenId == 312)
    {
      gameVars[11] = lastArg;

      refreshScreen();
    }
  }

  /**
   * Adds elapsed time and buffers keys, then hands input on in fixed 50 ms steps. For command
   * 536879105 the time is first scaled to 180/256, so 100 ms counts as 70, and the bank is capped
   * at 200 ms.
   */
  private synchronized void accumulateInput(long ticks, int cmd, long type, long active)
  {
    // The static endTime and lastTickTime carry bits in from elsewhere; both are cleared after the
    // first step is dispatched.
    type |= endTime;
    active |= lastTickTime;
    boolean realCommand = cmd == 536879105;
    if (realCommand)
    {
      ticks = (ticks * 180) >> 8;
      // Capping at 200 keeps at most four steps banked.
      if (menuCursor + ticks > (200))
      {
        ticks = ((200) - menuCursor);
      }
    }
    menuCursor += ticks;
    /* Input is handed on in steps of 50 ms */
    if (menuCursor < (1000 / 20))
    {
      // Below one step, keys are kept so a short press between calls is not lost.
      heldKeysLo |= type;
      frameCounter |= active;
    }
    else
    {
      type |= heldKeysLo;
      active |= frameCounter;
      heldKeysLo = 0;
      frameCounter = 0;
      int buttonMode = 0;
      this.active = true;
      // The first step always runs. Further catch-up steps run only while this.active stays true,
      // four at most. handleCommand2 clears this.active, so after a command the rest of the banked
      // time is used up without dispatching.
      do
      {
        menuCursor -= (1000 / 20);
        if (buttonMode == 0 || ((this.active) && buttonMode < 4))
        {
          dispatchInput((1000 / 20), cmd, type, active);
          // New key presses reach only the first step of a batch; later steps see none.
          active = 0;
          endTime = 0;
          lastTickTime = 0;
        }
        ++buttonMode;
      } while (menuCursor >= (1000 / 20));
    }

    // Timers advance only when both the current state and cmd are 536879105.
    if (currentState == 536879105)
    {
      if (currentState == cmd)
      {
        updateTimers(ticks, cmd & 0xFFF);

        // A game over raised by updateTimers gets one extra zero-time step, so it is handled in
        // the same call.
        if (gameOver)
        {
          dispatchInput(0, cmd, 0, 0);
          updateTimers(0, cmd & 0xFFF);

          gameOver = false;
        }
      }
    }
  }

  /**
   * type packs a category in bits 28-31, a subtype in bits 12-15 and a state in bits 0-11. tmp
   * holds key bits.
   */
  private void dispatchInput(long ticks, int type, long state, long tmp)
  {
    final int typedButton = type & 0xFFF;
    final int arithCommand = type & 0xF0000000;
    final int commandType = type & 0xF000;

    // Counts dispatched steps. Bit 3 of this counter drives blinking and flips every 8 steps,
    // about 400 ms.
    gameVars[10]++;
    // While a command is queued in pendingKey, only category 0x20000000 runs it, switching to
    // subtype 4096 first; all other input is dropped.
    if (pendingKey != -1)
    {
      switch (arithCommand)
      {
      case 536870912:
        if (commandType != 4096)
        {
          setState(4096);
        }
        handleCommand(pendingKey);
        break;
      }
      return;
    }

    boolean buttonValid = activeButton != -1;
    // A held button fires its command only in category 0x20000000, and under subtype 8192 only in
    // state 2.
    if (buttonValid)
    {
      if (arithCommand != 536870912)
      {
        buttonValid = false;
      }
      if (commandType == 8192)
      {
        if (typedButton != 2)
        {
          buttonValid = false;
        }
      }
      int infoStringId;

      if (buttonValid && (infoStringId = flags[4 + activeButton * 4 + 3]) != 0)
      {
        handleCommand2(infoStringId);
        activeButton = -1;
        active = false;
        return;
      }

      // The selection is kept only in state 536879105.
      if (type != 536879105)
      {
        activeButton = -1;
      }
    }

    // 0x100020 are the select keys; they pick button mode 1 when either button slot uses it.
    boolean selectKey = ((tmp & 0x100020L) != 0);
    if (selectKey &&
         arithCommand == 536870912 &&
         (commandType != 8192 ||
         typedButton == 2))
    {
      if (flags[5] == 1 || flags[9] == 1)
      {
        findButton(1);

      }
    }

    // 0x20002000 with a state other than 2 is the running game screen.
    if ((type & (0xF000F000)) == 536879104 &&
         typedButton != 2)
    {
      if ((typedButton != 4))
      {
        // State 4 is not saved as the resume state.
        gameVars[9] = typedButton;
        if (gameVars[12] == 0 && typedButton != 5)
        {
          if (flags[2] == 0)
            updateSelection(false);
        }
        else if (flags[2] != 0)
        {
          resetCounters();
        }
      }
      if (finished)
      {
        finished = false;
        handleCommand2(1073741830);
        return;
      }
      else if ((tmp & 3072) != 0)
      {
        // Key bits 0xC00 also leave the game, the same as when finished is set.
        handleCommand2(1073741830);
        return;
      }

      updateFrame(typedButton, state, tmp);

      // Bit 4 is never cleared here, so its values are set again on every step; bits 8 and 16
      // toggle once.
      if ((cheatFlags & 4) != 0)
      {
        gameVars[1] = 500000;
        gameVars[26] = 31;
        gameVars[39] = 1;
        gameVars[40] = 0;
        gameVars[0] = 0;
      }
      else if ((cheatFlags & 8) != 0)
      {
        isSelected = !isSelected;
        cheatFlags = 0;
      }
      else if ((cheatFlags & 16) != 0)
      {
        infiniteMode = !infiniteMode;
        cheatFlags = 0;
      }
    }
    else
    {
      finished = false;
      handleEvent(type, state, tmp);
      // Bit 1 unlocks the current entry of screen 312, or everything on 352, then redraws that
      // screen.
      if ((cheatFlags & 1) != 0)
      {
        if (screenId == 312)
        {
          direction |= 1 << lastArg;
          active2 = true;
          handleCommand(312);
        }
        else if (screenId == 352)
        {
          allUnlocked = true;
          active2 = true;
          handleCommand(352);
        }
        cheatFlags = 0;
        return;
      }
      else if ((cheatFlags & 2) != 0)
      {
        cheatFlags = 0;
      }
    }
  }

  private synchronized void paintFrame(Graphics realGraphics, int pendingState)
  {
    if (realGraphics == null)
      return;

    // tick is advanced by handleEvent, not here.
    if (tick % 10 == 0)
    {
      System.gc();
    }
    // All drawing assumes a 128 by 128 screen.
    realGraphics.setClip(0, 0, 128, 128);

    // A loading state with a subtype, or a queued command, shows only the progress bar.
    if ((pendingState & 0xF0000000) == 268435456 &&
        (pendingState & 0xF000) != 0 || pendingKey != -1)
    {
      drawProgressBar(realGraphics, 0xCC3333, 0xCCCCCC);
      return;
    }
    else if ((pendingState & 0xF0000000) == 0)
    {
      return;
    }

    final int commandState = pendingState & 0xFFF;

    realGraphics.setFont(font);

    final int commandType = pendingState & 0xF000;

    switch (commandType)
    {
    case 0:
      if (commandState != 1 && commandState != 5)
      {
        // After 3 s in state 536870916 the cursor image replaces the background, which is then
        // released.
        if (pendingState == 536870916 &&
            elapsedMillis > 3000 &&
            cursorImage != null)
        {
          realGraphics.setColor(0xCC3333);

          realGraphics.fillRect(0, 0, 128, 128);
          if (cursorImage != null)
          {
            realGraphics.drawImage(cursorImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
          }

          backgroundImage = null;
          frameCount2 = 0;
          break;
        }

        if (backgroundImage != null)
        {
          realGraphics.setColor(frameCount2);
          realGraphics.fillRect(0, 0, 128, 128);
          realGraphics.drawImage(backgroundImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
        if ((pendingState & 0xF0000000) == 268435456)
        {
          drawProgressBar(realGraphics, 0xFF3333, 0xFFFFFF);
        }
        break;
      }
      paintMenu(realGraphics, pendingState);
      break;
    case 8192:
      if (commandState != 2)
      {
        paintGame(realGraphics);
        break;
      }
    // Subtype 8192 in state 2 falls through and draws the menu over the game.
    case 4096:
      paintMenu(realGraphics, pendingState);
      break;
    default:
      break;
    }
    /* Anything but the running game screen */
    boolean dialogActive = commandType != 8192 || commandState == 2;

    if (dialogActive || gameVars[12] == 0)
    {
      /* Buttons blink while the game is running */
      boolean paintSprite = !dialogActive && gameVars[24] == 21 &&
                             (gameVars[10] & 0x08) == 0x08;

      if (flags[5] != 0)
      {
        // In the blink-off phase only the button matching comboLevel is drawn.
        if (!paintSprite || comboLevel == (flags[5] == 2 ? choiceB : choiceA))
          drawButtons(realGraphics, flags[5] == 2);
      }
      if (flags[9] != 0)
      {
        if (!paintSprite || comboLevel == (flags[9] == 2 ? choiceB : choiceA))
          drawButtons(realGraphics, flags[9] == 2);
      }
    }
  }

  /**
   * Ids of 0 and up come from the string table, some with %A filled in; negative ids are built
   * values. Any other negative id gives null, which callers skip.
   */
  private String resolveText(final int id)
  {
    String txt = null;
    if (id >= 0)
    {
      txt = midlet.getString(id);

      switch (id)
      {
      case 378:
      {
        // Level names follow string 345, so level 0 is string 346.
        int realLevelId = 345 + gameVars[11] + 1;
        txt = replaceFirst(txt,
                            "%A",
                            midlet.getString(realLevelId));
        break;
      }
      case 423:
        // configData holds three values per level.
        txt = replaceFirst(txt,
                            "%A",
                            String.valueOf(configData[gameVars[11] * 3]));
        break;
      case 424:
        txt = replaceFirst(txt,
                            "%A",
                            String.valueOf(configData[gameVars[11] * 3 + 1]));
        break;
      case 425:
        txt = replaceFirst(txt,
                            "%A",
                            String.valueOf(configData[gameVars[11] * 3 + 2]));
        break;
      }
    }
    else if (id == -3000)
    {
      int chapterId = 390 + cursorRow;
      txt = midlet.getString(chapterId);
    }
    else if (id == -3001)
    {
      int questId = 400 + cursorRow;
      txt = midlet.getString(questId);
    }
    else if (id == -2001)
    {
      formatTime(gameVars[13]);
      txt = new String(textBuffer);
    }
    else if (id == -2003)
    {
      txt = String.valueOf(levelStats[(gameVars[12] * 3 + gameVars[11]) * 2 + 0]);
    }
    else if (id == -2004)
    {
      txt = String.valueOf(gameVars[14]);
    }
    else if (id == -5006)
    {
      int graffitiId = 428 + gameVars[11];
      txt = midlet.getString(graffitiId);
    }
    else if (id == -4000)
    {
      txt = labels[0];
    }
    else if (id == -4001)
    {
      if (difficulty == 3)
      {
        txt = midlet.getString(384);
      }
      else
      {
        txt = labels[1];
      }
    }
    return txt;
  }

  /**
   * Draws a scrolling list in two passes: the first wraps the texts and measures their height, the
   * second draws them. gameVars[4] is the line height less one, and gameVars[2] is the scroll
   * offset in 1/256 pixel.
   */
  private void paintMenu(Graphics realGraphics, int pendingState)
  {
    final int command = currentScreen[1] & 0xFF;

    realGraphics.setColor(0);
    realGraphics.fillRect(0, 0, 128, 128);

    final int textTop = gameVars[4] + 2;
    final int localVarTop = 7 + textTop + 3;

    // The window holds six lines: with gameVars[4] of 9 it is 60 pixels.
    final int items = 6 * (gameVars[4] + 1);

    int idx = localVarTop;
    int localVarBound = 0;
    int localVarLastCursor = 0;

    /* First pass measures the entries, second pass draws them */
    for (int i = 0; i < 2; i++)
    {
      int localVarPos = localVarTop;
      if (i == 1)
      {
        if (localVarBound <= items)
        {
          // A list that fits is moved down by a quarter of the spare height: 20 spare pixels give
          // 5.
          localVarPos += (items - localVarBound) >> 2;
        }
      }

      int oldIdx = idx;
      if (i == 1)
      {
        if (command != 10)
        {
          if (lastArg >= 0 && (localVarBound > items))
          {
            // The shift binds after the subtraction, so the selected entry is centred and the
            // result scaled by 256.
            gameVars[2] = localVarLastCursor - ((items) >> 1) << 8;
          }
          // Clamped to 0 through (height - window) * 256; a list that fits never scrolls.
          if (localVarBound > items &&
               gameVars[2] >= 0)
          {
            if ((gameVars[2] > (localVarBound - items) << 8))
            {
              gameVars[2] = (localVarBound - items) << 8;
            }
          }
          else
          {
            gameVars[2] = 0;
          }
          idx = localVarPos - (gameVars[2] >> 8);
        }
      }
      for (int itemCount = 0; itemCount < currentScreen[2]; itemCount++)
      {
        final int buttonId = currentScreen[4 + itemCount * 4 + 0];
        if (!isKeyEnabled(buttonId))
        {
          continue;
        }

        // Texts are wrapped only when dirty and only in the measuring pass; dirty is cleared at
        // the end.
        if (dirty && i == 0)
        {
          String txt = resolveText(buttonId);

          if ((currentScreen[4 + itemCount * 4 + 3] & 0x4000000) > 0)
          {
            txt += ": " + resolveText((midlet.getSetting((currentScreen[
                4 + itemCount * 4 + 3] & 0xFF00) >> 8)) == 0 ?
                                       355 : 354);
          }
          if (screenId == 312)
          {
            // Locked levels show ????? unless their bit in direction is set.
            if (itemCount != 0 &&
                 countBits(itemCount - 1) < 2 + itemCount &&
                 (direction & 1 << itemCount) == 0)
            {
              txt = "?????";
            }
          }
          if (txt != null)
          {
            int off = 96;
            if (screenId == 432 ||
                 screenId == 224)
            {
              // Leaves two X widths free for the mark column at the right.
              off = 96 - (charWidth('X') << 1);
            }
            setMessage(txt, itemCount + 1, off);
          }
        }

        charWidth('0');

        if (buttonId >= -5005 && buttonId <= -5000)
        {
          int markY = idx + (gameVars[4] + 1) *
                  (textLines[itemCount].length - 1);

          // Ids -5000 to -5005 map to objective bits 0 to 5, so -5003 tests bit 3.
          if (i == 1 &&
              (levelStats[(gameVars[12] * 3 + gameVars[11]) * 2 + 1]
               >> (-buttonId - 5000) &
               1) != 0)
          {
            realGraphics.setColor(0xCC3333);
            realGraphics.drawString("X",
                                     126,
                                     markY + 2,
                                     24);
          }

          idx += (gameVars[4] + 1) *
                  (textLines[itemCount].length);
        }
        else if (buttonId >= 500 && buttonId <= 528)
        {
          int itemIndex = buttonId - 500;

          byte env1 = envelopeData[itemIndex * 3];
          if (screenId == 0)
          {
            idx = drawTextLines(realGraphics,
                    itemCount + 1,
                    idx,
                    currentScreen[4 + itemCount * 4 + 2] + (lastArg == itemCount ? 1 : 0),
                    i);

            if (lastArg == itemCount)
            {
              localVarLastCursor = idx - oldIdx - 8;
            }
          }
          else
          {
            int tmpIdx = drawTextLines(realGraphics,
                                 itemCount + 1,
                                 idx,
                                 -1,
                                 i);
            if (i == 1 &&
                 actorData[0 + (env1 << 3)] ==
                 4)
            {
              /* Count the symbols packed into the two sequence words */
              int pos;
              // Up to eight symbols are packed one per byte: positions 0-3 in the second sequence
              // word of the actor, 4-7 in the first. Counting stops when no higher byte is set.
              for (pos = 0; pos < 8 &&
                   keySequences[((pos & 4) == 0 ? 1 : 0) + (env1 << 2)] >> ((pos & 3) << 3) != 0; pos++)
              {
              }

              // At least one symbol is needed here. Three symbols give a step of 30, drawn at x
              // 41, 71 and 101.
              int padStep = 90 /
                             pos;

              realGraphics.setColor(0xFFFFFF);
              for (int spriteIdx = 0; spriteIdx < pos; spriteIdx++)
              {
                drawSymbol(realGraphics,
                                  41 + padStep * spriteIdx,
                                  tmpIdx + 3,
                                  keyToSymbol(keySequences[((spriteIdx & 4) == 0 ? 1 : 0) + (env1 << 2)] >> ((spriteIdx & 3) << 3) & 0xFF));
              }
            }

            idx = tmpIdx + (gameVars[4] + 1);
          }
        }
        else
        {
          idx = drawTextLines(realGraphics,
                    itemCount + 1,
                    idx,
                    currentScreen[4 + itemCount * 4 + 2] + (lastArg == itemCount ? 1 : 0),
                    i);

          if (lastArg == itemCount)
          {
            localVarLastCursor = idx - oldIdx - 8;
          }
        }

        if (buttonId == 379)
        {
          idx += gameVars[4] + 1;
        }
      }
      if (i == 0)
      {
        localVarBound = idx - oldIdx;
      }
      else if ((gameVars[10] & 8) == 8 &&
                localVarBound > items)
      {
        /* Scroll arrows */
        final int cache = (14 - ((gameVars[4] >> 1)));
        realGraphics.setColor(0xFFFFFF);
        // Arrows blink with bit 3 of the step counter and show only on a side where more text
        // lies.
        if (gameVars[2] != 0)
        {
          drawSymbol(realGraphics,
                            cache,
                            localVarPos + 1,
                            26);
        }
        if (gameVars[2] <
             ((localVarBound - items) << 8))
        {
          drawSymbol(realGraphics,
                            cache,
                            localVarPos +
                            ((items) - 4),
                            27);
        }
      }
    }
    // Black bands above and below the window hide entries scrolled out of it, before the title is
    // drawn on top.
    realGraphics.setColor(0);
    realGraphics.fillRect(0,
                          0,
                          128,
                          localVarTop);
    realGraphics.fillRect(0,
                          localVarTop + (items),
                          128,
                          128);

    if (dirty)
    {
      String textValue = resolveText(currentScreen[0]);
      /* If has page counter */
      if (screenId == 128)
      {
        textValue += " " + (cursorRow + 1) + "/" + 4;
      }
      else if (screenId == 64)
      {
        textValue += " " + (cursorRow + 1) + "/" + 4;
      }
      setMessage(textValue, 0, 96);
    }

    realGraphics.setColor(0xCC3333);
    realGraphics.fillRect(7,
                           7,
                           95,
                           textTop);

    drawTextLines(realGraphics,
                   0,
                   7 +
                   ((textTop - gameVars[4]) >> 1) +
                   (0),
                   6,
                   1);

    if (screenId == 524 && background != null)
    {
      realGraphics.setColor(0);
      realGraphics.fillRect(0, 0, 128, 128);
      realGraphics.drawImage(background, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
    }

    if (command == 10 && background != null)
    {
      realGraphics.setColor(0);
      realGraphics.fillRect(0, 0, 128, 128);
      realGraphics.drawImage(background, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
    }
    dirty = false;
  }

  private void handleEvent(final int cmd, long type, long active)
  {
    tick++;
    if (cmd == 1)
    {
      handleCommand(16);
      startGame();
      return;
    }
    final int eventType = cmd & 0xF0000000;
    if ((cmd & 0xF000) != 4096 && cmd != 536870913 && cmd != 536879106 && cmd != 536870917)
    {
      switch (cmd)
      {
      case 0:
        startLoading(-1);
        return;
      case 2:
        startLoading(-5);

        elapsedMillis = 0;
        return;
      case 3:
        startLoading(1);
        return;
      case 4:
        startLoading(-2);
        return;
      case 5:
        handleCommand(-1);
        startGame();
        return;
      case 6:
        startLoading(4);
        return;
      case 536870912:
        setState(1);
        return;
      case 536870914:
        if (elapsedMillis > 3000)
        {
          setState(3);
          return;
        }
        break;
      case 536870915:
        setState(6);
        return;
      case 536870916:
        // flags[7] and flags[11] hold the commands of both buttons. If neither has one, message
        // 351 is shown. 262496 is 0x40000 | 352: it opens screen 352 without a history entry.
        if (flags[7] == 0 &&
             flags[11] == 0)
        {
          showMessage(351, 1, 0, 262496);
          setDialogVisible(true);
        }
        break;
      case 536870918:
        if (elapsedMillis > 6000)
        {
          setState(4);
          return;
        }
        break;
      default:
        break;
      }
      return;
    }
    switch (eventType)
    {
    case 0:
      startGame();
      return;
    case 536870912:
      if (screenId == 352)
      {
        selectIndex(42, false);
      }
      if (screenId == 336)
      {
        selectIndex(43, false);
      }
      if (screenId == -1 ||
           screenId == 432 ||
           screenId == 400)
      {
        selectIndex(activeLevel, false);
      }
      switch (currentScreen[1] & 0xFF)
      {
      case 6:
        moveCursor(active);
        return;
      case 7:
        return;
      case 8:
        return;
      case 9:
        return;
      case 10:
        return;
      default:
        if (lastArg < 0)
        {
          /* Free scrolling when no entry is selectable */
          if ((type & 0x80100L) != 0)
          {
            // Keys move 512, two pixels, per step. After 40 idle steps, about 2 s, the list drifts
            // by 0.75 pixel per step.
            gameVars[2] += 512;
            gameVars[6] = 40;
            return;
          }
          if ((type & 0x40004L) != 0)
          {
            gameVars[2] -= 512;
            gameVars[6] = 40;
            return;
          }
          if (gameVars[6] == 0)
          {
            gameVars[2] += 192;
            return;
          }
          gameVars[6]--;
          return;
        }
        moveCursor(active);
        return;
      }
    default:
      break;
    }
  }
}
