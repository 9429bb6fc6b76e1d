import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {
	public Image[][][] sprites;
	public boolean finished;
	public boolean active;
	public boolean dirty;
	public int level;
	public short[] scores;
	public String[] carrierKeys;
	public static byte difficulty;
	public String[] labels;
	public static Image background;
	public static int frameCount2;
	public int tick;
	public boolean finished2;
	public boolean allUnlocked;
	public byte direction;
	public int cursorX;
	public int lastKey;
	public int level2;
	public int activeButton;
	public int currentIndex;
	public boolean assetsLoaded;
	public boolean fireHeld;
	public String message;
	public String[][] textLines;
	public String[] menuItems;
	public int drawCount;
	public int mapHeight;
	public int[] cardCounts;
	public int flashTimer;
	public int multiplier;
	public int difficulty2;
	public int baseScore;
	public int bonusScore;
	public int boardOffset;
	public String scoreText;
	public byte[] saveBuffer;
	public int dataVersion;
	public byte[] levelTable;
	public boolean inHitWindow;
	public boolean gameOver;
	public byte[] actorData;
	public short[] cardParams;
	public int[] boardPositions;
	public int baseX;
	public int scale;
	public short[] elementOffsets;
	public short[] itemFlags;
	public int[] itemX;
	public int currentLevelIndex;
	public int column;
	public int actorIndex;
	public int holdTimer;
	public int endX;
	public int blockCount;
	public int listLength;
	public byte[] palette;
	public byte[] headerData;
	public short[] animFrames2;
	public int clipRight;
	public byte[] layerTint;
	public int[] cellCounts;
	public int hudX;
	public byte[] layerEnabled;
	public int[] playerState;
	public static final int[] gameVars;
	public static final byte[] balanceParams;
	public int[] moveHistory;
	public int lineIndex;
	public boolean infiniteMode;
	public final int[] levelStats;
	public GameMidlet midlet;

	/**
	 * True when the current set's bit in the mask is clear and the previous set has fewer than
	 * 2 + set marks.
	 */
	private boolean hasBonusUnlocked() {
		// Sets whose bit is already set in the mask never qualify.
		if ((this.direction & 1 << gameVars[11]) != 0)
			return false;
		// Set 0 never qualifies because it has no previous set.
		if (gameVars[11] != 0 && countBits(gameVars[11] - 1) < 2 + gameVars[11])
			return true;
		return false;
	}

	/**
	 * Counts the set bits in the second stat word of the given entry.
	 */
	private int countBits(int index) {
		int count = 0;
		// Each entry holds two ints, and the second is a bit field.
		for (int m = this.levelStats[(index + 0) * 2 + 1]; m != 0; m >>= 1)
			count += m & 1;
		return count;
	}

	/**
	 * Lays out (and, when doDraw is 1, draws) a block of text lines; fills a highlight behind
	 * aligns 3 and 5 and returns y after the block.
	 */
	private int drawTextLines(Graphics graphics, int blockIdx, int y, int align, int doDraw) {
		if (doDraw == 1 && (align == 3 || align == 5)) {
			final int RW = (align == 3) ? 90 : 100;
			graphics.setColor(13382451);
			graphics.fillRect(14, y, RW, (gameVars[4] + 1) * this.textLines[blockIdx].length - 1);
		}
		int startY = y;
		for (int i = 0; i < this.textLines[blockIdx].length; i++) {
			if (y > 0) {
				int lineW = stringWidth(this.textLines[blockIdx][i]), lx;
				if (align == 6)
					lx = 16;
				else if (align == 14)
					lx = 128 - lineW >> 1;
				else if (align == 12)
					lx = 16 + (96 - lineW);
				else
					lx = 16;
				// right-aligned lines that would overlap the previous one move down a row
				if (align == 12 && this.lastKey == startY && lx < this.level2)
					y += gameVars[4] + 1;
				if (doDraw == 1 && y < 128 && y > 0)
					drawText(graphics, this.textLines[blockIdx][i], lx, y - 0);
				// Records this line's right edge for the overlap test on the next block.
				this.level2 = lx + lineW;
			}
			if (y > 128) {
				// Lines below the screen are skipped, but y still advances by their full height,
				// so the returned y always reflects the whole block. With gameVars[4] = 10 and 3
				// lines left, y grows by 33.
				y += (gameVars[4] + 1) * (this.textLines[blockIdx].length - i);
				break;
			}
			y += gameVars[4] + 1;
		}
		// These aligns take no vertical space. The next block starts on the same y, which is what
		// the overlap test in the loop checks.
		if (align == 10 || align == 4
				|| align == 5)
			y = startY;
		return this.lastKey = y;
	}

	/**
	 * Writes the settings record: version, two flags, the bit mask and every level stat.
	 */
	private void saveSettings() {
		try {
			Thread.sleep(500L);
		} catch (Exception exception) {

		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// This version byte must match the check in loadSettings. The record is 4 bytes plus 4
			// per stat word, high byte first.
			out.writeByte(3);
			out.writeByte(this.finished2 ? 1 : 0);
			out.writeByte(this.allUnlocked ? 1 : 0);
			out.writeByte(this.direction);
			for (int i = 0; i < this.levelStats.length; i++) {
				out.writeByte(this.levelStats[i] >> 24);
				out.writeByte(this.levelStats[i] >> 16);
				out.writeByte(this.levelStats[i] >> 8);
				out.writeByte(this.levelStats[i]);
			}
		} catch (Exception exception) {

		}
		this.midlet.writeRecord(0, bytes.toByteArray(), true);
	}

	/**
	 * Loads the settings record; resets to defaults when it is missing, of another version or unreadable.
	 */
	private void loadSettings() {
		boolean ok = false;
		byte[] bytes;
		DataInputStream in;
		if ((bytes = this.midlet.readRecord(0)) != null)
			try {
				if ((in = new DataInputStream(new ByteArrayInputStream(bytes))).readByte() == 3) {
					this.finished2 = (in.readByte() == 1);
					this.allUnlocked = (in.readByte() == 1);
					this.direction = in.readByte();
					for (int i = 0; i < this.levelStats.length; i++)
						this.levelStats[i] = (in.readByte() & 0xFF) << 24
								| (in.readByte() & 0xFF) << 16
								| (in.readByte() & 0xFF) << 8
								| in.readByte() & 0xFF;
					ok = true;
				}
			} catch (Exception exception) {

			}
		if (!ok)
			resetSettings();
	}

	/**
	 * Resets all settings and stored progress to defaults.
	 */
	private void resetSettings() {
		this.finished2 = false;
		this.allUnlocked = false;
		this.direction = 0;
		// Clears 9 two-word entries, indexed as (mode * 3 + set) * 2 in startNewRound.
		for (int i = 0; i < 18; i++)
			this.levelStats[i] = 0;
		gameVars[11] = 0;
		this.midlet.setSetting(2, 1);
	}

	/**
	 * Marks the canvas finished and clears the keys; always returns true.
	 */
	private boolean requestExit() {
		this.finished = true;
		clearKeys();
		return true;
	}

	/**
	 * Loads url.dat to find the configured link label(s).
	 */
	private void loadLinkConfig() {
		// The -1 sentinel makes this run once, because difficulty is static.
		if (difficulty == -1) {
			difficulty = 0;
			this.labels = new String[3];
			String url;
			if ((url = getWapLink()) != null)
				try {
					InputStream in;
					if ((in = (getClass().getResourceAsStream("/url.dat"))) != null) {
						int i = in.read();
						difficulty = (byte) (0xF & i);
						boolean singleForm = ((i & 0x80) >> 7) == 1;
						// The low nibble sets difficulty, bits 4 to 6 give the entry count, and
						// the top bit puts a third label in every entry.
						int count = (i & 0x70) >> 4;
						if (count > 0) {
							for (int m = 0; m < count; m++) {
								byte[] k0 = new byte[2];
								in.read(k0);
								String k = new String(k0);
								// Entry 0 always matches. A later entry overrides it only when its
								// two-byte key equals carrierKeys[tick].
								boolean match = (m == 0 || (this.carrierKeys != null && k.equals(this.carrierKeys[this.tick])));
								byte[] l1 = new byte[in.read()];
								in.read(l1);
								if (match)
									this.labels[0] = (new String(l1)).toLowerCase();
								byte[] l2 = new byte[in.read()];
								in.read(l2);
								if (match)
									this.labels[1] = (new String(l2)).toLowerCase();
								if (singleForm) {
									byte[] l3 = new byte[in.read()];
									in.read(l3);
									if (match)
										this.labels[2] = (new String(l3)).toLowerCase();
								}
							}
							// Without the top bit, a single shared third label follows all
							// entries.
							if (!singleForm) {
								byte[] l3 = new byte[in.read()];
								in.read(l3);
								this.labels[2] = (new String(l3)).toLowerCase();
							}
						}
						switch (difficulty) {
							case 5:
								difficulty = 2;
								break;
							case 6:
								difficulty = 3;
								break;
							case 7:
								difficulty = 4;
								break;
							case 8:
								difficulty = 4;
								break;
						}
					}
					// Runs after parsing, so it sets difficulty again and replaces labels[2]
					// whenever the link is not "NO".
					loadLinkImage();
				} catch (Exception exception) {

				}
		}
	}

	/**
	 * Clears the active flag; both arguments are ignored.
	 */
	private void clearRedraw(int slot, int flag) {
		this.active = false;
	}

	/**
	 * Sets the link mode, image and address from the configured WAP link.
	 */
	private void loadLinkImage() {
		try {
			System.gc();
			String url;
			if ((url = getWapLink()) != null) {
				// "NO" selects the no-link image and keeps the third label from url.dat.
				if (!url.equals("NO")) {
					difficulty = 4;
					background = Image.createImage("/WapLink1.png");
					this.labels[2] = null;
					this.labels[2] = new String("http://" + url);
				} else {
					difficulty = 1;
					background = Image.createImage("/NoWapLink1.png");
				}
			} else {
				difficulty = 1;
				this.labels[2] = new String("http://");
			}
		} catch (IOException exception) {

		}
	}

	/** 
	 * Starts a new round: balance values, assets, counters and the level for the current mode.
	 */
	private void startNewRound() {
		if (this.levelTable == null)
			this.levelTable = new byte[] { 1, 2, 1, 1, 3, 3, 2, 2, 4, 4,
					3, 3, 5, 5, 3, 3 };
		// levelTable holds four rows of four values. Mode 0 uses the row of the current set, and
		// every other mode uses row 2. Set 1, for example, fills balanceParams[1..4] with 3, 3, 2,
		// 2.
		for (int i = 0; i < 4; i++)
			balanceParams[i + 1] = this.levelTable[(gameVars[12] == 0 ? gameVars[11]
					: 2) * 4 + i];
		GameMidlet.prepareLevel();
		// Assets load once. Later rounds reuse them.
		if (!this.assetsLoaded) {
			this.palette = GameMidlet.readBytes(77);
			this.headerData = GameMidlet.readBytes(78);
			this.animFrames2 = GameMidlet.readShorts(76);
			this.layerEnabled = GameMidlet.readBytes(89);
			this.assetsLoaded = true;
			this.layerTint = GameMidlet.readBytes(75);
		}
		resetRoundState();
		GameMidlet.prepareLevel();
		for (int i = 18; i < 40; i++)
			gameVars[i] = 0;
		this.multiplier = 1;
		this.difficulty2 = 1;
		this.mapHeight = -1;
		for (int i = 0; i < 71; i++)
			this.saveBuffer[i] = 0;
		gameVars[1] = 0;
		gameVars[26] = 0;
		gameVars[39] = 0;
		gameVars[40] = 5;
		gameVars[27] = 0;
		gameVars[24] = 0;
		gameVars[21] = 0;
		this.playerState[0] = 0;
		this.playerState[16] = 0;
		// Takes the first stat word of entry mode * 3 + set. Mode 2 with set 0, for example, reads
		// levelStats[12].
		gameVars[17] = this.levelStats[(gameVars[12] * 3 + gameVars[11]) * 2
				+ 0];
		// Mode 1 starts no level here.
		switch (gameVars[12]) {
			case 0:
				startLevel(gameVars[11]);
				break;
			case 2:
				startLevel(3);
				startCountdown();
				break;
		}
		// Sized once, at five ints per cell.
		if (this.moveHistory == null)
			this.moveHistory = new int[this.cellCounts.length * 5];
		for (int i = 0; i < this.moveHistory.length; i++)
			this.moveHistory[i] = 0;
		this.lineIndex = 0;
	}

	/**
	 * Resets per-round scores, timers and text blocks.
	 */
	private void resetRoundState() {
		this.baseScore = 0;
		this.bonusScore = 0;
		this.boardOffset = 0;
		this.hudX = 0;
		this.textLines[17] = null;
		this.textLines[16] = null;
		// 0x1D4C0 is 120000. updateTimers counts it down by the elapsed time.
		gameVars[0] = 0x1D4C0;
		gameVars[1] = 0;
		gameVars[15] = 0;
		gameVars[13] = 0;
		gameVars[41] = 0;
		gameVars[43] = 0;
		this.inHitWindow = false;
		updatePosition(0L);
	}

	/**
	 * Advances the round's timers and animations by the elapsed milliseconds; only mode 1 does anything.
	 */
	private void updateTimers(long elapsed, int id) {
		switch (id) {
			case 1:
				int delta = (int) elapsed;
				if (this.inHitWindow) {
					int sL = this.baseX
							+ (this.boardPositions[2
									+ (this.actorIndex << 2)] * this.scale >> 16);
					int sR = this.baseX
							+ (this.boardPositions[3
									+ (this.actorIndex << 2)] * this.scale >> 16);
					// Scale is 16.16 fixed point with 65536 as 1.0. Within 128 px of either window
					// edge it ramps with the distance, so 64 px gives 64 << 9 = 32768, or half
					// strength.
					int scale = 65536;
					if (this.hudX - sL < 128)
						scale = this.hudX - sL << 9;
					else if (sR - this.hudX < 128)
						scale = sR - this.hudX << 9;
					// Slows the round inside the hit window by (balanceParams[1] - 1) quarters of
					// three quarters of the scaled step. For example, with balanceParams[1] = 3,
					// delta = 40 and scale = 65536, 40 * 3 >> 2 = 30 and 2 * 30 >> 2 = 15, so
					// delta drops to 25. A value of 1 gives no slowdown.
					delta -= (balanceParams[1] - 1) * ((delta * scale >> 16) * 3 >> 2) >> 2;
				}
				gameVars[0] -= delta;
				if (gameVars[0] < 0)
					gameVars[0] = 0;
				if (this.infiniteMode)
					gameVars[0] = 0x1D4C0;
				// The timer has already run down. Only the board scroll stops while blocks or the
				// list are pending.
				if (this.blockCount != 0 || this.listLength != 0)
					delta = 0;
				this.hudX += delta;
				// Passing clipRight ends the game, except in mode 1 unless dataVersion is 2.
				if (this.hudX > this.clipRight
						&& (gameVars[12] != 1 || this.dataVersion == 2))
					this.gameOver = true;
				if (gameVars[41] > 0) {
					gameVars[41] = (int) (gameVars[41] - elapsed);
					if (gameVars[41] < 0)
						gameVars[41] = 0;
				}
				switch (gameVars[24]) {
					case 1:
						gameVars[25] = 20;
						gameVars[24] = 18;
						break;
					case 18:
						// Falls from 20 to 0 in 256 ms, then the state moves on to 19.
						gameVars[25] = (int) (gameVars[25] - (20 * elapsed >> 8));
						if (gameVars[25] < 0) {
							gameVars[25] = 0;
							gameVars[24] = 19;
						}
						break;
				}
				switch (gameVars[21]) {
					case 51:
						if (gameVars[36] != 0)
							gameVars[34] = (int) (gameVars[34] + gameVars[36]
									* gameVars[35] * elapsed);
						else
							gameVars[34] = (int) (gameVars[34] + gameVars[38]
									* gameVars[37] * elapsed);
						// Actors 38 and 41 use balanceParams[4] for the speed cap. With a value of
						// 2, the base is 3000 - 512 = 2488 before the set and bonus terms.
						int range = (this.actorIndex == 38 || this.actorIndex == 41) ? 3000 - (balanceParams[4] << 8)
								: 3000 - (balanceParams[3] << 8);
						range += (this.difficulty2 + gameVars[11]) * 350
								+ (this.bonusScore >> 2);
						if (gameVars[34] > range)
							gameVars[34] = range;
						else if (gameVars[34] < -range)
							gameVars[34] = -range;
						// Movement stops, with endX cleared, at plus or minus 65536.
						if (this.endX != 0)
							gameVars[23] = (int) (gameVars[23] + (gameVars[34] * elapsed >> 5));
						if (gameVars[23] > 65536) {
							this.endX = 0;
							gameVars[23] = 65536;
						} else if (gameVars[23] < -65536) {
							this.endX = 0;
							gameVars[23] = -65536;
						}
						break;
					case 65:
						gameVars[22] = 0;
						gameVars[23] = 0;
						gameVars[21] = 82;
						break;
					case 82:
						// Rises to 48 in about 253 ms, then starts the swing.
						gameVars[22] = (int) (gameVars[22] + (97 * elapsed >> 9));
						if (gameVars[22] > 48) {
							gameVars[21] = 51;
							gameVars[22] = 48;
							// (randomInt(2) << 1) - 1 maps 0 and 1 to -1 and +1, so the swing
							// starts at half either way.
							gameVars[23] = 32768 * ((GameMidlet.randomInt(2) << 1) - 1);
							gameVars[36] = 0;
							gameVars[38] = 0;
							gameVars[37] = 0;
							gameVars[34] = 0;
						}
						break;
					case 84:
						gameVars[22] = (int) (gameVars[22] - (97 * elapsed >> 9));
						if (gameVars[22] < 0) {
							gameVars[22] = 0;
							gameVars[21] = 0;
						}
						break;
				}
				switch (this.playerState[0]) {
					case 1:
						if (this.blockCount == 0 && this.listLength == 0) {
							this.playerState[9] = (int) (this.playerState[9] - elapsed);
							if (this.playerState[9] <= 0) {
								// An active swing is dropped. If it had already stopped, the
								// player returns to idle instead of fading.
								if (gameVars[21] == 51) {
									gameVars[21] = 84;
									if (this.endX == 0) {
										this.playerState[0] = 0;
										break;
									}
								}
								this.playerState[2] = 128;
								this.playerState[0] = 18;
								this.playerState[1] = 0;
								this.playerState[5] = 0;
								this.playerState[4] = 0;
								this.playerState[11] = 0;
								this.playerState[10] = 0;
							}
						}
						break;
					case 18:
						// Fades from 128 to 0 in 256 ms, then counts playerState[3] down from 67
						// over another 256 ms.
						this.playerState[2] = (int) (this.playerState[2] - (128 * elapsed >> 8));
						if (this.playerState[2] < 0) {
							this.playerState[2] = 0;
							this.playerState[3] = 67;
							this.playerState[0] = 51;
						}
						break;
					case 51:
						this.playerState[3] = (int) (this.playerState[3] - (67 * elapsed >> 8));
						if (this.playerState[3] < 0) {
							this.playerState[3] = 0;
							this.playerState[0] = 52;
						}
						break;
					case 52:
						this.playerState[1] = (int) (this.playerState[1] + elapsed
								* this.playerState[8]);
						if (this.playerState[1] >= 1048576)
							this.playerState[0] = 53;
						if (this.playerState[4] > 0) {
							this.playerState[4] = (int) (this.playerState[4] - (17 * elapsed >> 7));
							if (this.playerState[4] < 0)
								this.playerState[4] = 0;
						}
						break;
					case 53:
						this.playerState[2] = (int) (this.playerState[2] - (128 * elapsed >> 8));
						if (this.playerState[2] < -128) {
							if (this.playerState[1] >= 1048576
									|| this.playerState[5] >= 8) {
								this.playerState[0] = 0;
								break;
							}
							this.playerState[0] = 6;
						}
						break;
				}
				switch (gameVars[27]) {
					case 18:
						int m;
						if ((gameVars[28] = (int) (gameVars[28] - elapsed)) <= 500) {
							if (gameVars[28] <= 0) {
								gameVars[27] = 0;
								m = gameVars[31];
							} else
								m = (int) (gameVars[31] * elapsed / (gameVars[28] + elapsed));
							gameVars[1] += m;
							gameVars[31] -= m;
							gameVars[29] = 128 - gameVars[32];
							gameVars[30] = -16;
							break;
						}
						// Between 750 and 500 ms left, x slides from 0 to 128 minus the text width
						// while y drops from 55 to 0.
						if (gameVars[28] <= 750) {
							if (gameVars[31] > 0) {
								gameVars[29] = (128 - gameVars[32])
										* (750 - gameVars[28]) / 250;
								gameVars[30] = 55 * (gameVars[28] - 500) / 250;
								break;
							}
							gameVars[30] = (int) (gameVars[30] + 128 * elapsed / 250L);
						}
						break;
				}
				updatePosition(elapsed);
				break;
		}
	}

	/**
	 * Scrolls a help/status text across the screen (marquee).
	 */
	private void scrollText(long keysDown, long keysDownEdge, int index, String override) {
		// The text is resolved again only when the index changes.
		if (index != gameVars[7]) {
			if (override == null)
				override = resolveText(index);
			gameVars[7] = index;
			String newStr = override;
			// The loop turns every "~" into a space. It stops once replaceFirst hands back the
			// same reference it was given, so it relies on identity, not equals.
			while (newStr != (newStr = replaceFirst(newStr, "~", " ")))
				;
			this.message = newStr;
			gameVars[8] = stringWidth(this.message);
			// The scroll restarts 1.75 px off the start. Manual keys move it 2 px per call and
			// pause the automatic scroll for 40 calls. The automatic scroll runs at 6 px until 96
			// px, then at 0.75 px.
			gameVars[2] = -448;
			gameVars[6] = 0;
			this.fireHeld = false;
		}
		if ((keysDownEdge & 0x100020L) != 0L)
			this.fireHeld = true;
		if ((keysDown & 0x10010L) != 0L) {
			gameVars[2] += 512;
			gameVars[6] = 40;
		} else if ((keysDown & 0x20040L) != 0L) {
			gameVars[2] -= 512;
			gameVars[6] = 40;
		} else if (gameVars[6] == 0) {
			if (gameVars[2] < 24576)
				gameVars[2] += 1536;
			else
				gameVars[2] += 192;
		} else
			gameVars[6]--;
		// Positions are in 1/256 px, and + binds before <<. For a 100 px text the wrap length is
		// 260 << 8 = 66560. Adding it before % keeps the result non-negative for any value above
		// -66560.
		int textWidth = 160 + gameVars[8] << 8;
		gameVars[2] = (gameVars[2] + textWidth) % textWidth;
	}

	/**
	 * Clears the scrolling text so the next call picks a new one.
	 */
	private void clearScroll() {
		gameVars[7] = -1;
		this.fireHeld = false;
		this.message = null;
	}

	/**
	 * Switches to the sound with the given index, stopping the previous one; -1 only stops.
	 */
	private void selectIndex(int index, boolean forward) {
		if (index == -1) {
			if (this.currentIndex != -1) {
				pauseSounds();
				this.currentIndex = -1;
			}
			return;
		}
		if (index != this.currentIndex) {
			if (this.currentIndex != -1)
				pauseSounds();
			this.currentIndex = index;
			playSound(0, index, forward ? -1 : 1, false);
		}
	}

	/**
	 * Builds the two direction words (U/D/L/R) from the entered moves and finds the matching entry;
	 * its score drops 5% per earlier use, to no less than half.
	 */
	private void findMatchingSlot() {
		this.holdTimer = 0;
		int[] key = new int[] { 0, 0 };
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				// Packs move j of row i into byte j of key[i]. For example, U then D gives 0x4455.
				switch (this.cardCounts[i << 2 | j]) {
					case 26:
						key[i] |= 85 << (j << 3);
						break;
					case 27:
						key[i] |= 68 << (j << 3);
						break;
					case 28:
						key[i] |= 76 << (j << 3);
						break;
					case 29:
						key[i] |= 82 << (j << 3);
						break;
				}
			}
		}
		// Each item record is 8 shorts. A count of 1 uses the offset directly, and larger counts
		// go through elementOffsets.
		for (int i = 0; i < this.itemFlags[1 + (this.column << 3)]; i++) {
			int index = this.itemX[0 + (this.currentLevelIndex << 2)];
			if (this.itemFlags[1 + (this.column << 3)] == 1)
				index += this.itemFlags[0 + (this.column << 3)];
			else
				index += this.elementOffsets[this.itemFlags[0
						+ (this.column << 3)]
						+ i];
			short m = this.itemFlags[2 + (index << 3)];
			if (this.actorData[0 + (m << 3)] == 4
					&& this.boardPositions[1 + (m << 2)] == key[0]
					&& this.boardPositions[0 + (m << 2)] == key[1]) {
				this.baseScore = this.cardParams[1 + (m << 1)];
				int l;
				// Each earlier use takes 5% off, with a floor of 50%. Three uses give 85%, and ten
				// or more give 50%.
				if ((l = 100 - this.saveBuffer[m] * 5) < 50)
					l = 50;
				this.baseScore = this.baseScore * l / 100;
				// Later matches overwrite earlier ones, so holdTimer ends as the last matching
				// item.
				this.holdTimer = i;
			}
		}
	}

	/**
	 * Builds the score string (base + bonus, multiplier and the 1000 bonus) and starts its scroll-in.
	 */
	private void updateScoreText() {
		this.scoreText = String.valueOf(this.baseScore + this.bonusScore);
		if (this.multiplier > 1)
			this.scoreText += " x " + this.multiplier;
		if (gameVars[18] == 256)
			this.scoreText += " + 1000";
		gameVars[32] = stringWidth(this.scoreText);
		// Starts the score pop-up at y = 55, the same offset the slide-in counts down from.
		gameVars[27] = 17;
		gameVars[29] = 0;
		gameVars[30] = 55;
	}
}
