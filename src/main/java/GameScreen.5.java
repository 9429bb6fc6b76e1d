import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener, PlayerListener {
   private boolean inLoading;
   private boolean actionPressed;
   private byte[] dataBuffer;
   private static char[] nameChars;
   private String currentText;
   private String[][] menuLines;
   private String[] levelTitles;
   private int menuCountR;
   private int menuCountS;
   private static char[] labelBuffer;
   private int[] buttonCodes;
   private int cooldown;
   private int comboCount;
   private int bonusValue;
   private int bonusScore;
   private int focusCount;
   private int x;
   private int y;
   private byte[] charCounts;
   private String[] hints;
   private String keyLabelText;
   private int charIndex;
   private long keyTimestamp;
   private boolean inTimingWindow;
   private int nextAction;
   private byte[] itemTypes;
   private short[] elementWeights;
   private int[] elementBounds;
   private int gameMode;
   private int baseX;
   private int elementScale;
   private short[] actorData;
   private int currentMode;
   private int activeElement;
   private int activeEnemy;
   private int comboIndex;
   private int bounceCount;
   private int bonusFlag;
   private int actionType;
   private byte[] mapMeta;
   private byte[][] frameData;
   private int baseLine;
   private int cacheIndexA;
   private int cacheIndexB;
   private int hitLeft;
   private int hitRight;
   private int hitTop;
   private int hitBottom;
   private int[] counts;
   private int[] eventSlots;
   private Image[] images;
   private int[] menuIconSizes;
   private static int[] gameVars;
   private static byte[] difficultyTable;
   private int[] dirtyFlags;
   private int eventCount;

   private void updateState(int state, long keys, long keysPressed) {
      switch(state) {
      case 0:
         this.scrollText(keys, keysPressed, 395, (String)null);
         this.updateActors();
         this.checkPendingState();
         if (this.actionPressed) {
            this.clearText();
            this.setLowState(1);
            this.startGame();
         }
         break;
      case 1:
         if (!this.inLoading) {
            this.playTrack(63, true);
         }

         // itemTypes uses 8 bytes per enemy. Bit 16 of byte 1 enables the timing window.
         if ((this.itemTypes[1 + (this.activeEnemy << 3)] & 16) != 0) {
            // Bounds are 4 ints per element, scaled by elementScale as a 16.16 factor. 65536
            // leaves them unchanged.
            int lower = this.baseX + (this.elementBounds[2 + (this.activeEnemy << 2)] * this.elementScale >> 16);
            int upper = this.baseX + (this.elementBounds[3 + (this.activeEnemy << 2)] * this.elementScale >> 16);
            if (this.cacheIndexB > lower && this.cacheIndexB < upper) {
               this.inTimingWindow = true;
            } else {
               this.inTimingWindow = false;
            }
         }

         modeSwitch:
         switch(gameVars[12]) {
         case 0:
            if (this.isIdle()) {
               this.setLowState(5);
               this.clearText();
               gameVars[10] = 0;
               break;
            }

            if (this.updateActors()) {
               this.finishRound();
               if (this.actionType == 4 || this.actionType == 1) {
                  this.comboIndex = 0;
                  int num = 0;

                  while (true) {
                     if (num >= 2) {
                        break;
                     }

                     // Slot blocks are 16 ints apart. This clears the state word of both blocks,
                     // at 0 and 16.
                     this.eventSlots[num << 4] = 0;
                     ++num;
                  }
               }

               if (this.gameMode == 1) {
                  this.comboIndex = 0;
                  int slot = 0;

                  while (true) {
                     if (slot >= 2) {
                        break;
                     }

                     if (this.eventSlots[slot << 4] == 1) {
                        this.eventSlots[slot << 4] = 0;
                     }

                     ++slot;
                  }
               }

               if (this.actionType == 5 && this.gameMode != 5 && gameVars[21] == 51) {
                  gameVars[21] = 84;
               }

               if ((gameVars[0] != 0 || this.bonusScore != 0) && this.eventSlots[0] == 0 && this.eventSlots[16] == 0 && this.gameMode != 1) {
                  this.comboIndex = 0;
                  if (this.findNextTarget() != -1) {
                     this.updateSlots(this.nextAction);
                  }
               }

               if (this.gameMode == 5 && (gameVars[0] != 0 || this.bonusScore != 0)) {
                  if (this.actorData[1 + (this.activeElement << 3)] > 1) {
                     this.bounceCount = 1;
                     if (gameVars[21] != 51) {
                        if (this.bonusFlag != 0 && this.actionType == 4) {
                           gameVars[21] = 5;
                        } else if ((this.eventSlots[0] & 16) == 0) {
                           gameVars[21] = 65;
                        }
                     }
                  } else {
                     (new StringBuffer()).append("Grind has only one choice (Bail missing? check element ").append(this.activeElement).append(")").toString();
                  }
               }
            }

            if (this.gameMode != 1) {
               // Find the first untouched, collectable map item that overlaps the hit box
               int found;
               findHit: {
                  if (this.frameData[3] != null) {
                     // mapMeta[6..7] hold a big-endian offset. The per-type table starts one byte
                     // after it and gives each type a 2-byte big-endian offset to its flags byte.
                     int table = ((this.mapMeta[6] & 255) << 8 | this.mapMeta[7] & 255) + 1;
                     int length = this.frameData[3].length;
                     byte flags;
                     // Records are 7 bytes. When bit 0 of the type's flags is set, 2 more bytes
                     // follow, or 6 if bit 7 of the record's first byte is set: 7, 9 or 13 bytes.
                     // The step reads the flags of the record just examined.
                     for (int pos = 0; pos < length; pos += 7 + (flags & 1) * (2 + ((this.frameData[3][pos] & 128) >> 5))) {
                        // The low 6 bits give the type, bit 6 marks the item as taken (set below),
                        // and bit 7 only affects the record length.
                        int type = this.frameData[3][pos] & 63;
                        int entry = (this.mapMeta[table + (type << 1)] & 255) << 8 | this.mapMeta[table + (type << 1) + 1] & 255;
                        flags = this.mapMeta[entry];
                        if ((this.frameData[3][pos] & 64) == 0 && (flags & 16) != 0) {
                           // The 24-bit big-endian coordinate is scaled by 10. Bit 23 of the
                           // result decides whether the top byte is filled with ones.
                           int posX = ((this.frameData[3][pos + 1] & 255) << 16 | (this.frameData[3][pos + 2] & 255) << 8 | this.frameData[3][pos + 3] & 255) * 10;
                           if ((posX & 8388608) != 0) {
                              posX |= -16777216;
                           }

                           int posY = ((this.frameData[3][pos + 4] & 255) << 16 | (this.frameData[3][pos + 5] & 255) << 8 | this.frameData[3][pos + 6] & 255) * 10;
                           if ((posY & 8388608) != 0) {
                              posY |= -16777216;
                           }

                           // 6400 >> 8 is a factor of 25, so an 8-pixel image dimension becomes
                           // 200 world units.
                           int width = this.getImageDimension(5, type, 0) * 6400 >> 8;
                           int height = this.getImageDimension(5, type, 1) * 6400 >> 8;
                           int left = posX - (width >> 1);
                           // Stored Y grows in the opposite direction to the hit box, so it is
                           // negated.
                           int top = -posY;
                           // The record at cacheIndexA is never reported. Collecting an item
                           // resets cacheIndexA to -1.
                           if (left <= this.hitRight && left + width >= this.hitLeft && top <= this.hitBottom && top + height >= this.hitTop && this.cacheIndexA != pos) {
                              found = pos;
                              break findHit;
                           }
                        }
                     }
                  }

                  found = -1;
               }

               int hit = found;
               if (found != -1) {
                  int type = this.frameData[3][hit] & 63;
                  int entity = -1;
                  String message = null;
                  switch(type) {
                  case 5:
                     message = this.textFor(398);
                     break;
                  case 6:
                     message = this.textFor(397);
                     break;
                  case 7:
                     message = this.textFor(399);
                     break;
                  case 8:
                     gameVars[39] = 1;
                     break;
                  default:
                     if (type >= 0 && type <= 4) {
                        gameVars[26] |= 1 << type;
                        break;
                     }

                     if (type >= 9 && type <= 18) {
                        // Types 9 to 18 come in pairs: an even type maps to type - 1, an odd type
                        // to type + 1. Which one applies depends on actor field 5 being zero.
                        if ((type & 1) == 0) {
                           if (this.actorData[5 + (this.activeElement << 3)] == 0) {
                              // Leaving modeSwitch here skips the dirty entries and the taken bit,
                              // so the item stays collectable.
                              break modeSwitch;
                           }

                           entity = type - 1;
                        } else {
                           if (this.actorData[5 + (this.activeElement << 3)] != 0) {
                              break modeSwitch;
                           }

                           entity = type + 1;
                        }

                        message = this.textFor(396);
                     }
                     break;
                  }

                  if (entity != -1) {
                     // Entity entries carry bit 30 with the mode in bits 16 and up. The plain
                     // entry below has no bit 30 and holds the record offset instead.
                     this.dirtyFlags[this.eventCount++] = 1073741824 | this.currentMode << 16 | entity;
                     this.flagEntity(entity);
                  }

                  if (message != null) {
                     gameVars[40]--;
                     gameVars[41] = 1000;
                     // The counter is decremented first, so at gameVars[40] == 5 the first message
                     // shows 1.
                     this.wrapText(replace(message, "%A", String.valueOf(5 - gameVars[40])), 16, 180);
                  }

                  this.dirtyFlags[this.eventCount++] = this.currentMode << 16 | hit;
                  if (this.frameData[3] != null) {
                     // The record offset is kept, so later scans skip this item through bit 6
                     // rather than by removing bytes.
                     this.frameData[3][hit] |= 64;
                     this.cacheIndexA = -1;
                  }
               }
            }
            break;
         case 1:
            String prompt = null;
            switch(this.y) {
            case 1:
               if (this.currentText == null) {
                  prompt = (new StringBuffer()).append(replace(this.textFor(460), "%A", String.valueOf(this.x + 1))).append(" ").append(this.textFor(462)).append(" ").append(this.textFor(395)).toString();
               }

               this.scrollText(keys, keysPressed, -2, prompt);
               if (this.actionPressed) {
                  this.clearText();
                  this.y = 2;
                  gameVars[17] = 0;
                  gameVars[1] = 0;
                  this.keyTimestamp = System.currentTimeMillis();
                  RandomUtil.setSeed(this.keyTimestamp);
               }
               break;
            case 2:
               if (this.gameMode == 1 && this.cacheIndexB > this.baseLine) {
                  if (gameVars[1] < gameVars[17]) {
                     // The hint is the first charCounts[x] characters of nameChars, padded with
                     // '-' to charIndex. With charIndex 5 and a count of 2 it is two characters
                     // plus "---".
                     this.hints[this.x] = new String(nameChars, 0, ++this.charCounts[this.x]);

                     for(int pad = 0; pad < this.charIndex - this.charCounts[this.x]; ++pad) {
                        StringBuffer buffer = new StringBuffer();
                        String[] names = this.hints;
                        int player = this.x;
                        names[player] = buffer.append(names[player]).append('-').toString();
                     }

                     this.keyTimestamp = System.currentTimeMillis();
                  }

                  this.y = 3;
                  if (gameVars[1] >= gameVars[17]) {
                     // State 3 is run within the same frame, passing the same fixed mask as both
                     // held and newly pressed keys.
                     this.updateState(state, 1048608L, 1048608L);
                  }
               } else if (this.updateActors()) {
                  this.finishRound();
                  if (this.actionType == 4 || this.actionType == 1) {
                     this.comboIndex = 0;
                     this.eventSlots[0] = 0;
                  }

                  int target;
                  if (this.eventSlots[0] == 0 && (target = this.findNextTarget()) != -1) {
                     int from = -1;
                     int candidates = 0;
                     this.eventSlots[6] = -1;
                     this.eventSlots[22] = -1;

                     // Pick one of the special targets at random, each with equal chance
                     int special;
                     // Reservoir pick: the k-th candidate replaces the choice with chance 1 in k,
                     // so all candidates are equally likely. The next search starts after the
                     // position held in the upper 16 bits.
                     for (; (special = this.findSpecialTarget(target, from + 1)) != -1; from = special >> 16) {
                        ++candidates;
                        if (this.eventSlots[6] == -1) {
                           this.eventSlots[6] = special;
                        } else if (RandomUtil.nextInt(candidates) == 0) {
                           this.eventSlots[6] = special;
                        }
                     }

                     this.updateSlots(this.nextAction);
                  }
               }
               break;
            case 3:
               this.scrollText(keys, keysPressed, 395, (String)null);
               if (this.actionPressed) {
                  this.clearText();
                  if (this.charCounts[this.x] >= this.charIndex) {
                     this.setLowState(5);
                     this.clearText();
                     gameVars[10] = 0;
                  } else {
                     this.updateActors();
                     this.x = 1 - this.x;
                     this.keyLabelText = replace(this.textFor(466), "%A", String.valueOf(this.x + 1));
                     // Reseeding with the stored timestamp makes the next turn replay the same
                     // random sequence.
                     RandomUtil.setSeed(this.keyTimestamp);
                     // A reached target becomes the new target (y = 4). Otherwise the target is
                     // cleared and the turn restarts at y = 1.
                     if (gameVars[1] >= gameVars[17]) {
                        gameVars[17] = gameVars[1];
                        this.y = 4;
                     } else {
                        gameVars[17] = 0;
                        this.y = 1;
                     }

                     gameVars[1] = 0;
                  }
               }
               break;
            case 4:
               if (this.currentText == null) {
                  prompt = (new StringBuffer()).append(replace(replace(this.textFor(461), "%A", String.valueOf(this.x + 1)), "%B", String.valueOf(gameVars[17]))).append(" ").append(this.textFor(462)).append(" ").append(this.textFor(395)).toString();
               }

               this.scrollText(keys, keysPressed, -2, prompt);
               if (this.actionPressed) {
                  this.eventSlots[0] = 0;
                  this.clearText();
                  this.y = 2;
               }
            }
            break;
         case 2:
            if (this.isIdle()) {
               this.setLowState(5);
               this.clearText();
               gameVars[10] = 0;
               break;
            }

            if (this.updateActors()) {
               this.finishRound();
               if (this.gameMode == 1 && this.eventSlots[0] == 52) {
                  this.eventSlots[0] = 53;
               }

               if (this.gameMode == 0 || this.gameMode == 6) {
                  if (this.eventSlots[0] == 0) {
                     this.initStartSlots();
                  } else {
                     this.computeScore();
                  }
               }

               if (this.gameMode == 4 && this.eventSlots[0] == 52) {
                  this.eventSlots[0] = 53;
               }
            }
         }

         if (gameVars[12] != 2) {
            // 983380 is the union of the four two-bit masks below: 262148 + 524544 + 65552 +
            // 131136.
            if ((keysPressed & 983380L) != 0L) {
               for(int player = 0; player < 2; ++player) {
                  int base = player << 4;
                  if (this.eventSlots[base] == 52) {
                     int mask = 0;
                     // Each player owns 8 button codes at player << 3. eventSlots[base + 5] is the
                     // current input position.
                     switch(this.buttonCodes[(player << 3) + this.eventSlots[base + 5]]) {
                     case 26:
                        mask = 262148;
                        break;
                     case 27:
                        mask = 524544;
                        break;
                     case 28:
                        mask = 65552;
                        break;
                     case 29:
                        mask = 131136;
                        break;
                     default:
                        mask = 0;
                     }

                     // The position advances whether or not the press matched.
                     this.eventSlots[base + 5] += 1;
                     this.eventSlots[base + 4] = 34;
                     this.cooldown = 6;
                     if ((keysPressed & (long)mask) != 0L) {
                        this.eventSlots[base + 11] = 1;
                        this.eventSlots[base + 10] += 1;
                        // Subtraction binds tighter than the shift, so this is (1 - player) << 4,
                        // the other player's block at 16 or 0.
                        int other = 1 - player << 4;
                        if (this.eventSlots[other] == 52) {
                           this.eventSlots[other] = 53;
                        }
                     } else {
                        this.eventSlots[base + 11] = 0;
                     }

                     // eventSlots[6] packs a combo index in the upper 16 bits and an element index
                     // in the lower 16 bits.
                     this.bonusValue = this.elementWeights[1 + ((this.eventSlots[base + 6] & 0xffff) << 1)];

                     int length;
                     // A zero code ends the sequence, so length is between 0 and 8.
                     for(length = 0; length < 8 && this.buttonCodes[(player << 3) + length] != 0; ++length) {
                        ;
                     }

                     // The bonus needs more than 60% correct. With length 5, 4 hits (400 > 300)
                     // scale the bonus by 4/5. 3 hits (300 > 300) give none.
                     if (this.eventSlots[base + 10] * 100 > length * 60) {
                        this.comboIndex = this.eventSlots[base + 6] >> 16;
                        this.bonusValue = this.bonusValue * this.eventSlots[base + 10] / length;
                     } else {
                        this.comboIndex = 0;
                     }

                     if (this.buttonCodes[(player << 3) + this.eventSlots[base + 5]] == 0) {
                        this.eventSlots[base] = 53;
                     }
                  }
               }

               // When both slots are waiting, only slot 0 keeps waiting.
               if (this.eventSlots[0] == 52 && this.eventSlots[16] == 52) {
                  this.eventSlots[16] = 53;
               }
            }

            if (this.cooldown > 0) {
               --this.cooldown;
            }
         } else if (this.eventSlots[0] == 52 && (keysPressed & 983380L) != 0L) {
            int code;
            // When several keys are pressed, the first matching mask in this order wins.
            if ((keysPressed & 262148L) != 0L) {
               code = 26;
            } else if ((keysPressed & 524544L) != 0L) {
               code = 27;
            } else if ((keysPressed & 65552L) != 0L) {
               code = 28;
            } else {
               code = 29;
            }

            // At most 8 codes are recorded. The eighth closes the slot.
            if (this.eventSlots[5] < 8) {
               this.buttonCodes[this.eventSlots[5]++] = code;
            }

            if (this.eventSlots[5] >= 8) {
               this.eventSlots[0] = 53;
            }

            this.computeScore();
         }

         this.checkPendingState();
         if (this.inTimingWindow) {
            this.bonusScore += 5;
            this.showScoreText();
         }

         if (gameVars[21] == 51) {
            // The multiplier is (1024 + (d - 1) * 64) / 1024 with d = difficultyTable[2]. For d =
            // 3 and a weight of 100 it adds 100 * 1152 >> 10 = 112.
            this.bonusScore += this.elementWeights[1 + (this.activeEnemy << 1)] * (1024 + (difficultyTable[2] - 1 << 6)) >> 10;
            this.showScoreText();
            byte extraDelay;
            // Holding a direction sets gameVars[35] to +1 or -1. gameVars[36] restarts at 3 on a
            // change and counts up while the direction is held.
            if ((keys & 196688L) != 0L) {
               if ((keys & 131136L) != 0L) {
                  if (gameVars[35] != 1) {
                     gameVars[35] = 1;
                     gameVars[36] = 3;
                  } else {
                     gameVars[36]++;
                  }
               } else if (gameVars[35] != -1) {
                  gameVars[35] = -1;
                  gameVars[36] = 3;
               } else {
                  gameVars[36]++;
               }

               gameVars[38] = 100;
            } else {
               if (this.activeEnemy == 38 || this.activeEnemy == 41) {
                  extraDelay = difficultyTable[4];
               } else {
                  extraDelay = difficultyTable[3];
               }

               // The threshold is a random 4 to 9 plus a per-enemy extra delay.
               if (gameVars[38] > RandomUtil.nextInt(6) + 4 + extraDelay) {
                  gameVars[38] = 0;
                  // The bound shrinks with combo and score. comboCount 2 and bonusScore 300 give a
                  // 1 in 5 chance to follow the sign of gameVars[23].
                  if (RandomUtil.nextInt(10 - this.comboCount - this.bonusScore / 100) == 0) {
                     gameVars[37] = gameVars[23] > 0 ? 1 : -1;
                  } else {
                     // Gives -1, 0 or 1.
                     gameVars[37] = RandomUtil.nextInt(3) - 1;
                  }
               } else {
                  gameVars[38]++;
               }
            }
         }
         break;
      case 4:
         this.scrollText(keys, keysPressed, 395, (String)null);
         this.checkPendingState();
         if (this.actionPressed) {
            this.clearText();
            this.setLowState(gameVars[9]);
            this.startGame();
         }
         break;
      case 5:
         if (gameVars[12] != 1) {
            String summary = null;
            if (this.currentText == null) {
               summary = (new StringBuffer()).append(this.textFor(550)).append(" ").append(this.textFor(395)).toString();
            }

            this.scrollText(keys, keysPressed, -2, summary);
            if (this.actionPressed) {
               gameVars[14] = gameVars[1];
               if (gameVars[12] == 0) {
                  if (gameVars[17] < gameVars[14]) {
                     gameVars[17] = gameVars[14];
                  }

                  // counts holds three thresholds per gameVars[11], which set bits 1, 2 and 4.
                  if (gameVars[14] >= this.counts[gameVars[11] * 3]) {
                     gameVars[15] |= 1;
                  }

                  if (gameVars[14] >= this.counts[gameVars[11] * 3 + 1]) {
                     gameVars[15] |= 2;
                  }

                  if (gameVars[14] >= this.counts[gameVars[11] * 3 + 2]) {
                     gameVars[15] |= 4;
                  }

                  // 31 means all five bits set at the item pickup for types 0 to 4 were collected.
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

               this.clearText();
               this.handleCommand(1073741833);
            }
         } else if (gameVars[10] > 4) {
            this.handleCommand(1073741848);
         }
      }

      // menuCountS remembers the last enemy, so the scan runs only when activeEnemy changes.
      if (this.activeEnemy != this.menuCountS) {
         this.menuCountS = this.activeEnemy;
         this.menuLines[17] = null;

         for(int index = 0; index < this.dataBuffer.length; ++index) {
            if (this.activeEnemy == this.dataBuffer[index]) {
               this.menuCountR = this.activeEnemy;
               if (this.gameMode == 4 && this.activeEnemy != 16) {
                  this.showScoreText();
                  this.wrapText(this.levelTitles[index / 3], 17, 180);
               }
            }
         }
      }

      if (gameVars[43] > 0) {
         gameVars[43]--;
      }

      // focusCount steps one unit per call toward 8 while line 17 is shown and back toward 0
      // otherwise.
      if (this.menuLines[17] != null) {
         if (this.focusCount != 8) {
            ++this.focusCount;
            return;
         }
      } else if (this.focusCount != 0) {
         --this.focusCount;
      }

   }

   /**
    * Writes digits into the shared labelBuffer: minutes mod 10, '_', tens of seconds, seconds.
    * 125000 ms becomes "2_05".
    */
   private static void formatTime(int millis) {
      labelBuffer[0] = (char)(48 + millis / 60000 % 10);
      labelBuffer[1] = '_';
      labelBuffer[2] = (char)(48 + millis / 10000 % 6);
      labelBuffer[3] = (char)(48 + millis / 1000 % 10);
   }

   /**
    * The left slot reads menuIconSizes[1] at x 22, the right reads [0] at x 218. Unknown codes
    * draw image 0 shifted by 2.
    */
   private void drawSlotIcon(Graphics g, boolean leftSlot) {
      int slot = leftSlot ? 1 : 0;
      int iconX = leftSlot ? 22 : 218;
      int imageIndex = 0;
      int offsetX = 2;
      switch(this.menuIconSizes[slot]) {
      case 350:
      case 357:
         imageIndex = 3;
         offsetX = -2;
         break;
      case 354:
      case 358:
         imageIndex = 1;
         offsetX = -2;
         break;
      case 355:
         imageIndex = 2;
         offsetX = 0;
         break;
      case 494:
         imageIndex = 5;
         offsetX = 2;
         break;
      case 495:
         imageIndex = 6;
         offsetX = 2;
         break;
      case 496:
         imageIndex = 7;
         offsetX = -1;
      }

      // The background is drawn first. Anchor 3 is HCENTER | VCENTER, so both images are centred
      // on the point.
      g.drawImage(this.images[4], iconX, 296, 3);
      g.drawImage(this.images[imageIndex], iconX + offsetX, 296, 3);
   }
}
