import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
		implements Runnable, CommandListener, PlayerListener {

	private static byte gameState;

	private boolean musicEnabled;

	private int x;
	private int cursorY;
	private int charIndex;

	private int drawY;
	private int menuRowF;

	private int currentSlotCount;

	private int currentScreen;

	private byte[] dataBuffer;

	private short codeCount;

	private int[] counts;

	private int levelIndex;

	private byte clearedMask;
	private boolean lastRound;
	private boolean allUnlocked;

	private RandomSource app;

	private int[] menuDef;
	private int[] bestScores;

	private short[] activeFlags;

	private static byte[] difficultyTable;
	private byte nameCursor;
	private static char[] nameChars;
	private static char[] labelBuffer;

	private static int[] gameVars;

	private static Image loadingImage;

	private Image[] images;
	private static Image[] cachedImages;

	private String[][] menuLines;
	private int[] elementBounds;

	private String[] glyphSet;
	private byte[] itemTypes;

	private void load() {
		byte[] data = null;
		boolean restored = false;

		data = app.loadRecord(0);

		if (data != null) {
			try {
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

				// -12 marks a valid save record
				if (input.readByte() == -12) {
					levelIndex = input.readByte();
					lastRound = input.readByte() == 1;
					allUnlocked = input.readByte() == 1;
					clearedMask = input.readByte();

					for (int i = 0; i < bestScores.length; i++) {
						bestScores[i] = ((input.readByte() & 0xFF) << 24) | ((input.readByte() & 0xFF) << 16)
								| ((input.readByte() & 0xFF) << 8) | (input.readByte() & 0xFF);
					}

					for (int i = 0; i < 5; i++) {
						difficultyTable[i] = input.readByte();
					}

					for (int i = 0; i < 12; i++) {
						// Names are stored one byte per char, so only chars 0-127 read back
						// unchanged; higher bytes come back sign-extended.
						nameChars[i] = (char) input.readByte();
					}

					// The number of flags read comes from the existing array, so it must equal the
					// count save() wrote.
					if (activeFlags == null) {
						activeFlags = new short[4];
					}

					for (int i = 0; i < activeFlags.length; i++) {
						activeFlags[i] = (short) (((input.readByte() & 0xFF) << 8) | (input.readByte() & 0xFF));
					}

					restored = true;
				}

			} catch (Exception streamError) {
			}
		}

		// A missing record, a wrong marker or a stream that ends early all land here, so fields
		// read before the failure are replaced by defaults. reset() leaves levelIndex alone, so -1
		// alone marks "no save".
		if (!restored) {
			reset();
			levelIndex = -1;
		}
	}

	private void reset() {
		lastRound = false;
		allUnlocked = false;

		clearedMask = 0;

		// bestScores must hold at least 24 entries here.
		for (int i = 0; i < 12 * 2; i++) {
			bestScores[i] = 0;
		}

		difficultyTable[0] = 0;

		for (int i = 1; i < 5; i++) {
			difficultyTable[i] = 1;
		}

		nameCursor = 0;
		nameChars[0] = 'h';
		nameChars[1] = 'o';
		nameChars[2] = 'r';
		nameChars[3] = 's';
		nameChars[4] = 'e';

		for (int i = 5; i < 12; i++) {
			nameChars[i] = 0;
		}

		if (activeFlags != null) {
			// Entry 0 is zeroed; the others keep their magnitude and lose only a negative sign,
			// which drawMenu shows as a mark instead of a "$" amount.
			for (int i = 1; i < activeFlags.length; i++) {
				if (activeFlags[i] < 0) {
					activeFlags[i] = (short) (-activeFlags[i]);
				}
			}

			activeFlags[0] = 0;
		} else {
			activeFlags = RandomSource.loadShorts(0x003C);
		}

		gameVars[11] = 0;
		app.setOption(2, 1);
	}

	private void save() {
		try {
			Thread.sleep(500);
		} catch (Exception timingError) {
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);

		try {
			// Field order and widths must match load() exactly. writeByte keeps the low 8 bits, so
			// the shifts emit big-endian bytes; with 24 scores and 4 flags the record is 126
			// bytes.
			output.writeByte(-12);
			output.writeByte(levelIndex);
			output.writeByte(lastRound ? 1 : 0);
			output.writeByte(allUnlocked ? 1 : 0);
			output.writeByte(clearedMask);

			for (int i = 0; i < bestScores.length; i++) {
				output.writeByte(bestScores[i] >> 24);
				output.writeByte(bestScores[i] >> 16);
				output.writeByte(bestScores[i] >> 8);
				output.writeByte(bestScores[i]);
			}

			for (int i = 0; i < 5; i++) {
				output.writeByte(difficultyTable[i]);
			}

			for (int i = 0; i < 12; i++) {
				output.writeByte(nameChars[i]);
			}

			for (int i = 0; i < activeFlags.length; i++) {
				output.writeByte(activeFlags[i] >> 8);
				output.writeByte(activeFlags[i]);
			}
		} catch (Exception writeError) {
		}

		app.saveRecord(0, buffer.toByteArray(), true);
	}

	private int drawLines(Graphics graphics, int menuId, int rowY, int align, int pass) {
		if (pass == 1 && (align == 3 || align == 5)) {
			int boxWidth;

			if (align == 3) {
				boxWidth = 140;
			} else {
				if (currentScreen != 532) {
					boxWidth = 70;
				} else {
					boxWidth = 180;
				}
			}

			graphics.setColor(13382451);

			graphics.fillRect(30, rowY,
					boxWidth,
					(gameVars[4] + 1) * menuLines[menuId].length - 1);
		}

		int startY = rowY;

		for (int row = 0; row < menuLines[menuId].length; row++) {
			if (rowY > 0) {
				int width = measureText(menuLines[menuId][row]);

				int x;

				if (align == 6) {
					x = 34;
				} else if (align == 14) {
					// 14 centres the text in the 240 px width; 12 right-aligns it to x 206 (34 +
					// 172).
					x = (240 - width) >> 1;
				} else {
					x = 34;

					if (align == 12) {
						x = 34 + (172 - width);
					}
				}

				if (align == 12) {
					// Right-aligned text that would start left of where the previous block's last
					// line ended moves down a row, but only when this block starts where the
					// previous call stopped.
					if (drawY == startY && x < menuRowF) {
						rowY += (gameVars[4] + 1);
					}
				}

				if (pass == 1 && rowY < 320 && rowY > 0) {
					drawText(graphics, menuLines[menuId][row], x, rowY - 2);
				}

				menuRowF = x + width;
			}

			// Rows below the screen are not drawn, yet rowY still advances by their full height so
			// the returned height stays right for scrolling.
			if (rowY > 320) {
				rowY += (gameVars[4] + 1) * (menuLines[menuId].length - row);
				break;
			}

			rowY += (gameVars[4] + 1);
		}

		// These alignments return the start position, so the next block is drawn over the same
		// rows.
		if (align == 10 || align == 4 || align == 5) {
			rowY = startY;
		}

		drawY = rowY;

		return rowY;
	}

	private void drawMenu(Graphics graphics) {
		int menuType = menuDef[1] & 255;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		int rowH = gameVars[4] + 2;
		int menuY = 7 + rowH;
		int y = menuY + 83;
		int menuR = 7 * (gameVars[4] + 1);
		int menuY2 = y;
		int contentH = 0;
		int focusY = 0;
		int pass = 0;
		// pass 0 lays out and measures the content, pass 1 scrolls and draws it
		while (pass < 2) {
			int menuYFix = menuY2;
			// Content shorter than the viewport is moved down by a quarter of the spare height.
			if (pass == 1 && contentH <= menuR) {
				menuYFix = menuY2 + ((menuR - contentH) >> 2);
			}
			int passStartY = y;
			if (pass == 1 && menuType != 10) {
				if (currentSlotCount >= 0 && contentH > menuR) {
					// gameVars[2] is the scroll offset in 8.8 fixed point. With a row height of
					// 16, menuR is 112, and focusY 100 gives (100 - 56) << 8 = 11264, which
					// centres the focused row before clamping to (contentH - menuR) << 8.
					gameVars[2] = (focusY - (menuR >> 1)) << 8;
				}
				if (contentH <= menuR || gameVars[2] < 0) {
					gameVars[2] = 0;
				} else if (gameVars[2] > (contentH - menuR) << 8) {
					gameVars[2] = (contentH - menuR) << 8;
				}
				y = menuYFix - (gameVars[2] >> 8);
			}
			if (currentScreen == 76) {
				if (pass == 1) {
					int drawY = y;
					if (cursorY == 0) {
						drawY += (((gameVars[4] + 1) * 6) - 27) / 2;
						graphics.setColor(13404211);
						graphics.fillRect(75, drawY, 93, 27);
						graphics.setColor(15658615);
						graphics.fillRect(41, drawY, 34, 27);
						graphics.drawImage(cachedImages[28], 58, drawY + 12, 3);
						graphics.drawImage(cachedImages[29], 91, drawY + 12, 3);
						graphics.drawImage(cachedImages[29], 119, drawY + 12, 3);
						graphics.drawImage(cachedImages[28], 147, drawY + 12, 3);
						graphics.setColor(16777215);
						graphics.fillArc(172, drawY - 5, 32, 32, 0, 360);
						graphics.setColor(13404211);
						graphics.fillArc(172, drawY - 5, 32, 32, 90, 250);
						graphics.setColor(0);
						graphics.fillRect(70, drawY, 5, 27);
					} else if (cursorY == 1) {
						int snow = drawY + ((((gameVars[4] + 1) * 5) / 4) + 24);
						graphics.drawImage(images[4], 75, snow, 3);
						graphics.drawImage(images[5], 77, snow, 3);
						graphics.drawImage(images[4], 120, snow, 3);
						graphics.drawImage(images[7], 119, snow, 3);
						graphics.drawImage(images[4], 165, snow, 3);
						graphics.drawImage(images[6], 167, snow, 3);
					} else if (cursorY == 2) {
						int pOS = drawY + ((((gameVars[4] + 1) * 6) - 16) / 2);
						graphics.setColor(15649928);
						graphics.fillRect(31, pOS - 5 + 2, 178, 10);
						graphics.setColor(-3394765);
						graphics.fillRect(121, pOS + 2 - 11 + 1, 36, 20);
						graphics.setColor(-14145496);
						graphics.drawRect(120, pOS + 2 - 11, 37, 21);
						graphics.setColor(0);
						graphics.fillRect(117, pOS + 2 - 11, 7, 22);
					} else {
						int pOS2 = drawY + ((((gameVars[4] + 1) * 6) - 16) / 2);
						graphics.setColor(13404211);
						graphics.fillRect(73, pOS2 + 1, 46, 16);
						graphics.setColor(16777215);
						graphics.drawRect(72, pOS2, 94, 17);
					}
				}
				y += (gameVars[4] + 1) * 6;
			}
			if (menuType == 6) {
				if (pass == 1) {
					graphics.drawImage(cachedImages[4 + gameVars[11]], (240 - cachedImages[4].getWidth()) >> 1, y, 20);
					if (isAvailable()) {
						graphics.drawImage(cachedImages[8],
								(240 + cachedImages[4 + gameVars[11]].getWidth()) >> 1,
								y + cachedImages[4 + gameVars[11]].getHeight(), 40);
					}
				}
				y += 6 + cachedImages[4 + gameVars[11]].getHeight();
				if ((gameVars[10] & 8) == 8 && pass == 1) {
					graphics.drawImage(cachedImages[9],
							(80 + cachedImages[9].getWidth()) >> 1, y, 20);
					graphics.drawImage(cachedImages[11],
							(400 - cachedImages[9].getWidth()) >> 1, y, 24);
				}
				// While musicEnabled is set, texts are wrapped into menuLines in pass 0 only. It
				// is cleared at the end so later frames reuse the wrapped lines.
				if (musicEnabled && pass == 0) {
					wrapText(textFor(345 + gameVars[11]), 1, 172);
				}
				y = drawLines(graphics, 1, y - 2, 14, pass);
			}
			int index = 0;
			int h = 4;
			// Items start at menuDef[4] in groups of four: [h] id, [h+2] alignment, [h+3] flags.
			while (index < menuDef[2]) {
				int dataID = menuDef[h];
				if (checkKeyAction(dataID)) {
					if (musicEnabled && pass == 0) {
						String text = textFor(dataID);
						// Flag bit 0x4000000 appends the value of the option numbered in bits
						// 8-15: text 355 when it is 0, else 354.
						if ((menuDef[h + 3] & 67108864) > 0) {
							StringBuffer append = new StringBuffer().append(text).append(": ");
							text = textFor(app.getOption((menuDef[h + 3] >> 8) & 255) == 0 ? 355 : 354);
							text = append.append(text).toString();
						}
						if (text != null) {
							int txtEndX = 172;
							if ((currentScreen == 680) || currentScreen == 336) {
								txtEndX -= cachedImages[15].getWidth() + 2;
							}
							wrapText(text, index + 1, txtEndX);
						}
					}
					// Leaves room for five digit widths before the right edge at 206.
					int rightAlignX = 206 - (glyphAdvance((char) 48) * 5);
					if (dataID >= -5005 && dataID <= -5000) {
						int markY = y + ((gameVars[4] + 1) * (menuLines[index].length - 1));
						// bestScores holds a pair per slot k = gameVars[12]*4 + gameVars[11]: [2k]
						// is the score and [2k+1] a bit mask. Ids -5000..-5005 test bits 0..5, so
						// gameVars[12] 1, gameVars[11] 2 and id -5003 test bit 3 of
						// bestScores[13].
						if (pass == 1 && ((bestScores[(((gameVars[12] << 2) + gameVars[11]) << 1) + 1] >>
								((-dataID) - 5000)) & 1) != 0) {
							graphics.drawImage(cachedImages[15], 206,
									markY + ((gameVars[4] + 1 - cachedImages[15].getHeight()) >> 1), 24);
						}
						y += (gameVars[4] + 1) * menuLines[index].length;
					} else if (dataID == -5007) {
						if (pass == 1) {
							int iconY = y + ((gameVars[4] + 1 - cachedImages[14].getHeight()) >> 1);
							if (currentScreen == 532) {
								if (index == 1) {
									graphics.drawImage(cachedImages[14], 120, iconY, 20);
									drawText(graphics, String.valueOf((int) difficultyTable[0]),
											120 + cachedImages[14].getWidth() + 2, y - 2);
								} else if (index == 3 || index == 5 || index == 7
										|| index == 9) {
									// Rows 3, 5, 7 and 9 show difficultyTable[1..4] as five stars
									// filled up to the value; row 7 reads difficultyTable[3].
									int starNum = difficultyTable[(index - 1) >> 1];
									for (int star = 0; star < 5; star++) {
										Image image = cachedImages[star >= starNum ? 46 : 14];
										graphics.drawImage(image,
												120 + (star * 18), iconY - 1, 20);
									}
								}
							} else if (currentScreen == 584) {
								if (pass == 1) {
									graphics.drawImage(cachedImages[14], 120, iconY, 20);
									drawText(graphics, String.valueOf((int) difficultyTable[0]),
											120 + cachedImages[14].getWidth() + 2, y - 2);
								}
							}
						}
						y += gameVars[4] + 1;
					} else if (dataID == -5008) {
						if (pass == 1 && (index == 4 || index == 6 || index == 8)) {
							// Rows 4, 6 and 8 map to activeFlags[1..3]; a negative entry draws the
							// mark instead of the amount.
							if (activeFlags[(index >> 1) - 1] < (short) 0) {
								graphics.drawImage(cachedImages[15], rightAlignX - 2,
										y + ((gameVars[4] + 1 - cachedImages[15].getHeight()) >> 1), 24);
							} else {
								drawText(graphics, new StringBuffer().append("$").append(activeFlags[(index >> 1) - 1]).toString(), rightAlignX,
										y - 2);
							}
						}
						y += gameVars[4] + 1;
					} else if (dataID == -5009) {
						if (pass == 1) {
							drawText(graphics, new StringBuffer().append("$").append(activeFlags[0]).toString(), rightAlignX, y - 2);
						}
						y += gameVars[4] + 1;
					} else if (dataID < 500 || dataID > 528) {
						y = drawLines(graphics, index + 1, y,
								menuDef[h + 2] + (currentSlotCount == index ? 1 : 0), pass);
						if (currentSlotCount == index) {
							int newFocusY = y - passStartY;
							focusY = newFocusY;
						}
					} else {
						// dataBuffer holds three bytes per id from 500 to 528. The first byte is
						// the code indexing itemTypes (8 per code) and elementBounds (4 per code).
						int code = dataBuffer[(dataID - 500) * 3];
						if (currentScreen != 632) {
							y = drawLines(graphics, index + 1, y, -1, pass);
							if (pass == 1 && itemTypes[(code << 3) + 0] == (byte) 4) {
								int btnNum = 0;
								for (int i = 0; i < 8; i++) {
									// Eight byte-sized codes are packed into two ints: i 0-3 come
									// from elementBounds[code*4+1] and i 4-7 from
									// elementBounds[code*4], lowest byte first. Counting stops
									// where this byte and every higher byte of the int are zero.
									if ((elementBounds[(code << 2) + ((i & 4) == 0 ? 1 : 0)] >> ((i & 3) << 3)) == 0) {
										break;
									}
									btnNum++;
								}
								// For example, three codes give 148 / 3 = 49 px spacing, with
								// icons at x 92, 141 and 190.
								int dx = 148 / btnNum;
								for (int i2 = 0; i2 < btnNum; i2++) {
									int moneyType = ((elementBounds[(code << 2) + ((i2 & 4) == 0 ? 1 : 0)] >> ((i2 & 3) << 3)) & 255);
									graphics.drawImage(cachedImages[mapKeyToCode(moneyType)],
											92 + (dx * i2), y, 20);
								}
							}
							y += gameVars[4] + 1;
						} else {
							y = drawLines(graphics, index + 1, y,
									menuDef[h + 2] + (currentSlotCount == index ? 1 : 0), pass);
							if (currentSlotCount == index) {
								focusY = y - passStartY;
							}
						}
					}
					// Id 379 is followed by an extra empty row.
					if (dataID == 379) {
						y += gameVars[4] + 1;
					}
				}
				index++;
				h += 4;
			}
			if (pass == 0) {
				contentH = y - passStartY;
			} else if ((gameVars[10] & 8) == 8 && contentH > menuR) {
				int arrowX = 30 - (gameVars[4] >> 1);
				if (gameVars[2] != 0) {
					graphics.drawImage(cachedImages[10], arrowX, menuYFix + index, 17);
				}
				if (gameVars[2] >= (contentH - menuR) << 8) {
					if (gameVars[2] < ((contentH - menuR) + (gameVars[4] + 1)) << 8) {
					}
				} else {
					graphics.drawImage(cachedImages[12], arrowX, (menuYFix + menuR) - index - 1, 33);
				}
			}
			pass++;
		}
		if (menuType == 7) {
			int nameY = y + ((menuR - y) + menuY2 >> 1);
			graphics.setColor(-1);
			int ccw = glyphAdvance('w');
			int len = 0;
			while (len < 12 && nameChars[len] != (char) 0) {
				len++;
			}
			String name = new String(nameChars, 0, len);
			int nameWidth = measureText(name);
			// The 12 slots are centred: typed chars, then an underline as wide as 'w' plus a 1 px
			// gap for each empty slot.
			int x2 = (240 - (nameWidth + ((12 - len) * (1 + ccw)))) >> 1;
			drawText(graphics, name, x2, nameY - 4);
			x2 += nameWidth;
			for (int i3 = len; i3 < 12; i3++) {
				graphics.fillRect(x2, nameY + (gameVars[4] >> 1), ccw, 2);
				x2 += ccw + 1;
			}
			int nameX = (240 - (nameWidth + ((12 - len) * (1 + ccw)))) >> 1;
			int cursorX;
			if (nameCursor < len) {
				// The cursor centres over its char, or over its empty slot; with len 5 and
				// nameCursor 7 the offset is nameWidth + 2*(ccw+1) + (ccw+1)/2.
				cursorX = nameX + (measureText(name.substring(0, nameCursor)) + (glyphAdvance(nameChars[nameCursor]) >> 1));
			} else {
				cursorX = nameX + (nameWidth + (nameCursor - len) * (ccw + 1) + (ccw + 1 >> 1));
			}
			graphics.drawImage(cachedImages[10], cursorX, nameY - 1, 33);
			graphics.drawImage(cachedImages[12], cursorX, nameY + gameVars[4] + 1, 17);
		}
		// The masks above and below the viewport come after the content so scrolled rows outside
		// it are hidden, and the title bar is drawn over them.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, menuY + 83);
		graphics.fillRect(0, (menuY + 83) + menuR, 240, 320);
		if (musicEnabled) {
			String title = textFor(menuDef[0]);
			if (currentScreen == 140) {
				// Screen 140 adds "n/5" and screen 76 adds "n/4" to the title, n being cursorY +
				// 1.
				title = new StringBuffer().append(title).append(" ").append(cursorY + 1).append("/").append(5).toString();
			} else if (currentScreen == 76) {
				title = new StringBuffer().append(title).append(" ").append(cursorY + 1).append("/").append(4).toString();
			}
			wrapText(title, 0, 172);
		}
		graphics.setColor(13382451);
		graphics.fillRect(15, 83, 173, rowH);
		drawLines(graphics, 0, 83 + (rowH - gameVars[4] >> 1), 6, 1);
		// Drawn last so it covers the whole menu.
		if (currentScreen == 828 && loadingImage != null) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(loadingImage, 120, 160, 3);
		}
		if (menuType == 10 && loadingImage != null) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(loadingImage, 120, 160, 3);
		}
		musicEnabled = false;
	}

	private int countBits(int index) {
		int count = 0;
		// Counts the set bits of the mask word of pair index, bestScores[2*index+1].
		for (int i = bestScores[((index + 0) << 1) + 1]; i != 0; i >>= 1) {
			count += i & 1;
		}
		return count;
	}

	private boolean isAvailable() {
		if ((clearedMask & (1 << gameVars[11])) != 0) {
			return false;
		}
		// A slot is offered only if it is not yet cleared and the previous slot's mask has fewer
		// than gameVars[11]+2 bits set. Slot 0 never is. For example, slot 2 needs countBits(1) <
		// 4.
		if (gameVars[11] != 0 && countBits(gameVars[11] - 1) < (gameVars[11] + 2)) {
			return true;
		}
		return false;
	}

	private String textFor(int id) {
		String name = null;
		if (id >= 0) {
			name = app.getString(id);
			int ini2;
			// %A in the fetched text is replaced per id; the name ends at the first zero char or
			// after 12.
			switch (id) {
				case 377:
					ini2 = 0;
					while (ini2 < 12) {
						if (nameChars[ini2] != 0) {
							ini2++;
						} else {
							break;
						}
					}
					name = replace(name, "%A", new String(nameChars, 0, ini2));
					break;
				case 378:
					// Uses the entry after 345 + gameVars[11].
					name = replace(name, "%A", app.getString(345 + gameVars[11] + 1));
					break;
				case 423:
					// counts holds three values per gameVars[11].
					name = replace(name, "%A", String.valueOf(counts[gameVars[11] * 3]));
					break;
				case 424:
					name = replace(name, "%A", String.valueOf(counts[(gameVars[11] * 3) + 1]));
					break;
				case 425:
					name = replace(name, "%A", String.valueOf(counts[(gameVars[11] * 3) + 2]));
					break;
				default:
					break;
			}
		} else if (id == -2010) {
			name = replace(replace(app.getString(463), "%A", String.valueOf(x + 1)), "%B", new String(nameChars, 0, charIndex));
		} else if (id == -3000) {
			name = app.getString(390 + cursorY);
		} else if (id == -3001) {
			name = app.getString(400 + cursorY);
		} else if (id == -2001) {
			formatTime(gameVars[13]);
			name = new String(labelBuffer);
		} else if (id == -2003) {
			name = String.valueOf(bestScores[(((gameVars[12] << 2) + gameVars[11]) << 1) + 0]);
		} else if (id == -2002) {
			name = String.valueOf((int) codeCount);
		} else if (id == -2004) {
			name = String.valueOf(gameVars[14]);
		} else if (id == -5006) {
			name = app.getString(428 + gameVars[11]);
		} else if (id == -5007) {
			name = String.valueOf((int) difficultyTable[0]);
		} else if (id == -4000) {
			name = glyphSet[0];
		} else if (id == -4001) {
			if (gameState == 3) {
				name = app.getString(384);
			} else {
				name = glyphSet[1];
			}
		}
		return name;
	}
}
