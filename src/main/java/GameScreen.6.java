import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener, PlayerListener {
	private Image[][][] frameImages;
	private String currentText;
	private String[][] menuLines;
	private static char[] num_tmp;
	private static char[] timeBuf;
	private int[] statusIcons;
	private int[] statusIconSpacing;
	private int[] buttonCodes;
	private int cooldown;
	private int ms8eyeY;
	private String pendingLabel;
	private int x;
	private int y;
	private String[] text_str;
	private String word_str;
	private short[] actor_cn;
	private int[] handles;
	private int handleLocked;
	private int aniScene2;
	private byte[] mapData;
	private byte[] mapMeta;
	private short[] mapTiles;
	private byte[][] frameData;
	private int focusSlot;
	private int flagBits;
	private int baseX2;
	private int baseLine;
	private boolean firstRun;
	private int stageIndex;
	private byte[] stageBackground;
	private int animTime;
	private int cx1;
	private int cy1;
	private int savecx;
	private int savecy;
	private int[] cacheSizes;
	private byte[] headerBytes;
	private byte[] channelPatterns;
	private byte[] chunkBytesB;
	private byte[] animDefs;
	private byte[] chunkBytesD;
	private byte[] chunkBytesE;
	private byte[] chunkBytesF;
	private short[] dataOffsets;
	private int[][][] levelGrid;
	private int[] animIds;
	private int[][] groupTable;
	private int[][] imageAdvances;
	private int[] group0;
	private int hitLeft;
	private int hitRight;
	private int hitTop;
	private int hitBottom;
	private boolean levelLoaded;
	private byte[] bitmapRaw;
	private int[][] shapeOffsets;
	private int[][] frameSpacing;
	private int[] eventSlots;
	private static Image[] cached_images_game;
	private static int[] gameVars;
	private boolean bgmEnabled;

	private void drawScene(Graphics g) {
		// 处理震动效果
		int dx = 0;
		int dy = 0;
		if (gameVars[43] != 0) {
			// Shake offsets are in world units. Values from -3 to 3 and -5 to 4 become up to 75
			// and 125 units, which is 3 and 5 pixels at 25 units per pixel.
			dx = (RandomSource.nextInt(7) - 3) * 600 * 10 / 240;
			dy = (RandomSource.nextInt(10) - 5) * 600 * 10 / 240;
		}

		// The camera is moved only for this frame and restored after the layers. Without the
		// restore, the shake would accumulate.
		savecx -= dx;
		savecy -= dy;

		// 绘制背景
		g.setClip(0, 0, 240, 320);
		byte bg = stageBackground[stageIndex];

		// The sky and ground split moves with camera y. A zero scale leaves it at mid-screen and
		// avoids a divide by zero.
		int horizon = 160 - (mapTiles[1] == 0 ? 0 : (savecy << 8) / (6400 * mapTiles[1] >> 8));

		if (horizon > 0) {
			// Each background uses 6 bytes of mapData: RGB for the sky, then RGB for the ground.
			g.setColor((mapData[bg * 6] & 0xff) << 16 | (mapData[bg * 6 + 1] & 0xff) << 8 | mapData[bg * 6 + 2] & 0xff);
			g.fillRect(0, 0, 240, horizon);
		}
		if (horizon < 320) {
			g.setColor((mapData[bg * 6 + 3] & 0xff) << 16 | (mapData[bg * 6 + 4] & 0xff) << 8 | mapData[bg * 6 + 5] & 0xff);
			g.fillRect(0, horizon, 240, 320 - horizon);
		}

		// 绘制图层
		for (int layer = 0; layer < 6; layer++) {
			switch (layer) {
			case 4:
				// 绘制角色骨骼动画
				if (firstRun) {
					// One animation cycle is 0x10000: (animTime - baseX2) is scaled to 0..256 of
					// the span from baseX2 to baseLine, then shifted up 8 bits, so the halfway
					// point gives 0x8000. baseLine must differ from baseX2 or this divides by
					// zero.
					int pos = (animTime - baseX2 << 8) / (baseLine - baseX2) << 8;

					int slot = focusSlot;
					boolean flip = (flagBits & 4) != 0;
					levelLoaded = flip;

					int node = dataOffsets[slot];
					int[] animList = imageAdvances[slot];

					switch (chunkBytesF[node] & 0xf) {
						case 0: // 循环
							while (pos < 0) pos += 0x10000;
							while (pos >= 0x10000) pos -= 0x10000;
							break;
						case 1: // 往复
							if (pos < 0) pos = 0;
							else if (pos >= 0x10000) pos = 0x10000 - 1;
							pos <<= 1;
							if (pos >= 0x10000) pos = 0x10000 - pos;
							break;
						case 2: // 夹住
							if (pos < 0) pos = 0;
							else if (pos >= 0x10000) pos = 0x10000 - 1;
							break;
						default:
							break;
					}

					// In loop mode one extra key is counted so that the last segment, running back
					// to the first key, can be chosen.
					int tcount = chunkBytesF[node + 1] & 0xff;

					if ((chunkBytesF[node] & 0x0f) == 0) {
						tcount++;
					}

					// 查找当前所在的关键帧
					int node1 = node + 5;
					int tn1 = 0;
					int i;
					// Keys are 16 bytes each, starting at node + 5, with their start position in
					// bytes 2 and 3. Setting i past tcount ends the search at the first key that
					// starts after pos.
					for (i = 1; i < tcount - 1; i++) {
						int j = node + 5 + (i << 4);

						if (pos >= ((chunkBytesF[j + 2] & 0xff) << 8) + (chunkBytesF[j + 3] & 0xff)) {
							node1 = j;
							tn1 = i;
						}
						else {
							i = tcount << 1;
						}
					}

					int basepos = ((chunkBytesF[node1 + 2] & 0xff) << 8) + (chunkBytesF[node1 + 3] & 0xff);
					int pos2;
					int node2;

					// In loop mode the last segment blends from the last key back to the first key
					// over the rest of the cycle, up to 65535.
					if ((chunkBytesF[node] & 0x0f) == 0 && i == tcount - 1) {
						node2 = node + 5;
						pos2 = (pos - basepos << 8) / (65535 - basepos);

						// pos2 is the 0..256 fraction through the segment. Past the halfway point,
						// the nearer key is the next one and is used for the frame-group lookup.
						if ((pos2 & 0x80) != 0)
							tn1 = 0;
					}
					else {
						node2 = node1 + 12 + 4;
						pos2 = (pos - basepos << 8) / (((chunkBytesF[node2 + 2] & 0xff) << 8) + (chunkBytesF[node2 + 3] & 0xff) - basepos);

						if ((pos2 & 0x80) != 0)
							tn1++;
					}

					// 处理帧列表
					group0 = groupTable[0];
					if (animList != null) {
						// Entries pack a key index in the high 16 bits and a group index in the
						// low 16 bits. The last entry in list order whose key is at or before tn1
						// wins.
						int frameKey = tn1 << 16;
						for (int i0 = 0; i0 < animList.length; i0++) {
							if ((animList[i0] & 0xffff0000) <= frameKey) {
								group0 = groupTable[animList[i0] & 0xffff];
							}
						}
					}

					// 两个关键帧的数据
					int rl1 = (((chunkBytesF[node1] & 0xff) << 8) + (chunkBytesF[node1 + 1] & 0xff)) * 36;
					int rl2 = (((chunkBytesF[node2] & 0xff) << 8) + (chunkBytesF[node2 + 1] & 0xff)) * 36;

					int ocol = node1 + 4;
					int offset1 = 0;
					int bitPos = 0;
					int channel = 0;

					// 25 joints, each stored as x and y in cacheSizes. A pattern pair of (parent,
					// -1) is a bone from that parent. A pair of (-1, -1) is a root, which starts
					// at the origin. A pair of (a, b) mirrors joint b through joint a. Every
					// referenced joint must come earlier in the list.
					for (int rp = 0; rp < 25; rp++) {
						byte pc1 = channelPatterns[rp << 1];
						byte pc2 = channelPatterns[(rp << 1) + 1];

						if (pc2 == -1) {
							int rd;
							if (pc1 != -1) {
								// A child bone length takes one byte and a root length takes two.
								// offset1 must advance in step with the joint order.
								rd = chunkBytesB[offset1] & 0xff;
								cacheSizes[rp << 1] = cacheSizes[pc1 << 1];
								cacheSizes[(rp << 1) + 1] = cacheSizes[(pc1 << 1) + 1];
								offset1++;
							}
							else {
								rd = (chunkBytesB[offset1] & 0xff) << 8 | chunkBytesB[offset1 + 1] & 0xff;
								cacheSizes[rp << 1] = 0;
								cacheSizes[(rp << 1) + 1] = 0;
								offset1 += 2;
							}

							// An angle byte maps to whole degrees. For example, 64 * 360 >> 8
							// gives 90.
							int rotate = (chunkBytesE[rl1 + channel] & 0xff) * 360;
							int angle1 = rotate < 0 ? -(-rotate >> 8) : rotate >> 8;
							rotate = (chunkBytesE[rl2 + channel] & 0xff) * 360;
							int angle2 = rotate < 0 ? -(-rotate >> 8) : rotate >> 8;

							// 长度所需的位数
							if (headerBytes[rp] == 0) {
								int rdd = rd;
								headerBytes[rp] = 0;

								while (rdd > 1) {
									rdd >>= 1;
									headerBytes[rp]++;
								}
							}

							int bd = headerBytes[rp];
							int data1 = 0;
							int data2 = 0;

							// 按位读取两个关键帧的长度
							do {
								int been = 8 - (bitPos & 7);

								if (bd >= been) {
									data1 |= (chunkBytesE[rl1 + 23 + (bitPos >> 3)] & (1 << been) - 1) << bd - been;
									data2 |= (chunkBytesE[rl2 + 23 + (bitPos >> 3)] & (1 << been) - 1) << bd - been;
									bitPos += been;
									bd -= been;
								}
								else {
									data1 |= chunkBytesE[rl1 + 23 + (bitPos >> 3)] >> been - bd & (1 << bd) - 1;
									data2 |= chunkBytesE[rl2 + 23 + (bitPos >> 3)] >> been - bd & (1 << bd) - 1;
									bitPos += bd;
									bd = 0;
								}
							} while (bd != 0);

							// Scale the packed length to a 0..256 fraction of rd. With 4 bits, a
							// raw value of 15 gives 256 and a raw value of 7 gives 119.
							int p1 = (data1 << 8) / ((1 << headerBytes[rp]) - 1);
							int p2 = (data2 << 8) / ((1 << headerBytes[rp]) - 1);

							// Each byte holds two 4-bit curve codes. Even channels use the high
							// nibble and odd channels use the low nibble.
							int ld = chunkBytesF[ocol + (channel >> 1)] >> ((channel + 1 & 1) << 2) & 0xf;
							int t = pos2;
							channel++;

							// 插值曲线
							switch (ld & 7) {
							case 1:
							case 6:
								t = t * t >> 8;
								break;
							case 2:
							case 7:
								t = 256 - ((256 - t) * (256 - t) >> 8);
								break;
							case 3:
								t = 0;
								break;
							case 4:
								t = 256;
								break;
							default:
								break;
							}

							// Codes 0 to 4 interpolate angle and length separately. Codes 5 to 7
							// interpolate the two end points in a straight line.
							if ((ld & 7) <= 4) {
								int angle = angle2 - angle1;

								// With bit 8 clear, the joint turns the short way, within 180
								// degrees either side. With bit 8 set, it turns the long way
								// round.
								if ((ld & 8) == 0) {
									while (angle < -180) angle += 360;
									while (angle > 180) angle -= 360;
								}
								else {
									while (angle < 0 && angle > -180 || angle < -360) angle += 360;
									while (angle > 0 && angle < 180 || angle > 360) angle -= 360;
								}

								// 角度插值
								int turn = angle * t;
								int ldx = angle1 + (turn < 0 ? -(-turn >> 8) : turn >> 8);

								// 长度插值
								int grow = (p2 - p1) * t;
								int scaled = rd * (p1 + (grow < 0 ? -(-grow >> 8) : grow >> 8));
								int len = scaled < 0 ? -(-scaled >> 8) : scaled >> 8;

								cacheSizes[rp << 1] += fixedCos(ldx) * len + 2 >> 2;
								cacheSizes[(rp << 1) + 1] += fixedSin(ldx) * len + 2 >> 2;
							}
							else {
								// 端点插值
								int x1 = fixedCos(angle1) * p1 * rd + 512 >> 10;
								int y1 = fixedSin(angle1) * p1 * rd + 512 >> 10;
								int x2 = fixedCos(angle2) * p2 * rd + 512 >> 10;
								int y2 = fixedSin(angle2) * p2 * rd + 512 >> 10;

								cacheSizes[rp << 1] += x1 + (x2 - x1 + 128 >> 8) * t;
								cacheSizes[(rp << 1) + 1] += y1 + (y2 - y1 + 128 >> 8) * t;
							}
						}
						else { // 反转坐标
							// Reflect pc2 through pc1, giving 2*pc1 - pc2. One byte of chunkBytesB
							// is still skipped to keep offsets aligned.
							cacheSizes[rp << 1] = (cacheSizes[pc1 << 1] << 1) - cacheSizes[pc2 << 1];
							cacheSizes[(rp << 1) + 1] = (cacheSizes[(pc1 << 1) + 1] << 1) - cacheSizes[(pc2 << 1) + 1];
							offset1++;
						}
					}

					// The flip negates x only after every joint has been built, so mirrored joints
					// are computed unflipped.
					if (flip) {
						for (int rp = 0; rp < 25; rp++) {
							cacheSizes[rp << 1] = -cacheSizes[rp << 1];
						}
					}

					// The bounding box is seeded with the character origin. y is negated because
					// world y points up.
					hitLeft = hitRight = cx1;
					hitTop = hitBottom = -cy1;

					for (int rp = 0; rp < 18; rp++) {
						int part = group0[rp];
						int def = animIds[part];

						byte sprite = animDefs[def++];
						byte attr = animDefs[def++];

						// A part is drawn along the bone between two joints. The vector is shifted
						// down 8 bits, rounding toward zero.
						int d = cacheSizes[animDefs[def + 1] << 1] - cacheSizes[animDefs[def] << 1];
						int bx = d < 0 ? -(-d >> 8) : d >> 8;
						d = cacheSizes[(animDefs[def + 1] << 1) + 1] - cacheSizes[(animDefs[def] << 1) + 1];
						int by = d < 0 ? -(-d >> 8) : d >> 8;

						// 牛顿迭代求平方根
						int lenSq = bx * bx + by * by;
						// Integer Newton square root that stops once the estimate no longer
						// shrinks. For lenSq = 100 it goes 100, 50, 26, 14, 10 and ends at 10. The
						// len > 0 test stops the loop if the value wraps negative.
						int len = lenSq;
						if (lenSq > 0) {
							int prev;
							do {
								prev = len;
							} while ((len = len + lenSq / prev >> 1) < prev && len > 0);
						}

						// 定点反正切，单位为 1/16 度
						int sEw = bx;
						int sNs = -by;
						int angle;

						if (bx != 0 || sNs != 0) {
							// Rescale the vector to a magnitude of about 2048..4096 so the squares
							// below fit in an int and the quotient keeps enough precision.
							while (sEw < 2048 && sNs < 2048 && sEw > -2048 && sNs > -2048) { sEw <<= 1; sNs <<= 1; }
							while (sEw > 4096 || sNs > 4096 || sEw < -4096 || sNs < -4096) { sEw >>= 1; sNs >>= 1; }

							int absX = sEw > 0 ? sEw : -sEw;
							int absY = sNs > 0 ? sNs : -sNs;
							int base = absY > absX ? 0 : -1440;
							int num = (absY > absX ? sEw : sNs) << 10;

							int normSq = sEw * sEw + sNs * sNs;
							int norm = normSq;
							if (normSq > 0) {
								int prev;
								do {
									prev = norm;
								} while ((norm = norm + normSq / prev >> 1) < prev && norm > 0);
							}

							int slope = num / norm;
							if (absY > absX) {
								if (sNs > 0) {
									base += 2880;
								} else {
									slope = -slope;
								}
							} else if (sEw > 0) {
								base += 2880;
							} else {
								slope = -slope;
							}

							// The slope is the smaller component over the length, in 1/1024 units,
							// so it stays within 45 degrees. The polynomial is an arcsine series
							// with coefficients 171, 77 and 46 over 1024, close to 1/6, 3/40 and
							// 5/112. Multiplying by 3667 and shifting right by 18 turns radians
							// into 1/16 degrees, since 3667/4 is close to 16*180/pi. Adding 131072
							// rounds the result.
							angle = base + (absY > absX ? -1 : 1) * ((slope * (1024
									+ (slope * slope * (171 + (slope * slope * (77 + (slope * slope * 46 >> 20)) >> 20)) >> 20))
									>> 4) * 3667 + 131072 >> 18);
						}
						else {
							angle = 0;
						}

						int rot = angle;
						if (angle < 0) {
							rot += 5760;
						}

						int sx1;
						int sy1;

						// Part 14 is placed at joint 7. Parts 8 and 5 take their x from the bone
						// midpoint but their y from joints 14 and 17, raised by 25. Multiplying by
						// 5 on a sum of two joints is the same as multiplying their average by 10.
						if (part == 14) {
							sx1 = (cacheSizes[14] * 10 + 128 >> 8) + cx1;
							sy1 = (cacheSizes[15] * 10 + 128 >> 8) - cy1;
						}
						else if (part == 8) {
							sx1 = ((cacheSizes[animDefs[def + 1] << 1] + cacheSizes[animDefs[def] << 1]) * 5 + 128 >> 8) + cx1;
							sy1 = -25 + (cacheSizes[29] * 10 + 128 >> 8) - cy1;
						}
						else if (part == 5) {
							sx1 = ((cacheSizes[animDefs[def + 1] << 1] + cacheSizes[animDefs[def] << 1]) * 5 + 128 >> 8) + cx1;
							sy1 = -25 + (cacheSizes[35] * 10 + 128 >> 8) - cy1;
						}
						else {
							sx1 = ((cacheSizes[animDefs[def + 1] << 1] + cacheSizes[animDefs[def] << 1]) * 5 + 128 >> 8) + cx1;
							sy1 = ((cacheSizes[(animDefs[def + 1] << 1) + 1] + cacheSizes[(animDefs[def] << 1) + 1]) * 5 + 128 >> 8) - cy1;
						}

						if (part != 10) {
							if (sx1 < hitLeft)
								hitLeft = sx1;
							if (sy1 < hitTop)
								hitTop = sy1;
							if (sx1 > hitRight)
								hitRight = sx1;
							if (sy1 > hitBottom)
								hitBottom = sy1;
						}

						// 6000 world units span the 240-pixel screen, which is 25 units per pixel.
						// Adding 3000 rounds to the nearest pixel, and y is flipped about screen
						// row 160.
						int screenX = 120 + ((sx1 - savecx) * 240 + 3000) / 6000;
						int screenY = 160 - ((sy1 + savecy) * 240 + 3000) / 6000;

						int koff = (animDefs[sprite << 2] & 0xff) << 8 | animDefs[(sprite << 2) + 1] & 0xff;

						def += 2;

						int twist;
						// Attribute bit 1 takes a second joint pair as the twist. Its sign comes
						// from the cross product with the bone, or, for part 14, from the side it
						// points to. A zero case follows the flip.
						if ((attr & 1) != 0) {
							int nd = cacheSizes[animDefs[def + 1] << 1] - cacheSizes[animDefs[def] << 1];
							int nx = nd < 0 ? -(-nd >> 8) : nd >> 8;
							nd = cacheSizes[(animDefs[def + 1] << 1) + 1] - cacheSizes[(animDefs[def] << 1) + 1];
							int ny = nd < 0 ? -(-nd >> 8) : nd >> 8;

							int nSq = nx * nx + ny * ny;
							twist = nSq;
							if (nSq > 0) {
								int prev;
								do {
									prev = twist;
								} while ((twist = twist + nSq / prev >> 1) < prev && twist > 0);
							}

							if (part == 14) {
								if (nx < 0) twist = -twist;
								if (nx == 0 && levelLoaded) twist = -twist;
							}
							else if (nx * by - ny * bx > 0) {
								twist = -twist;
							}

							def += 2;
						}
						else {
							twist = 0;
						}

						int spread;
						if ((attr & 2) != 0) {
							int md = cacheSizes[animDefs[def + 1] << 1] - cacheSizes[animDefs[def] << 1];
							int mx = md < 0 ? -(-md >> 8) : md >> 8;
							md = cacheSizes[(animDefs[def + 1] << 1) + 1] - cacheSizes[(animDefs[def] << 1) + 1];
							int my = md < 0 ? -(-md >> 8) : md >> 8;

							int mSq = mx * mx + my * my;
							spread = mSq;
							if (mSq > 0) {
								int prev;
								do {
									prev = spread;
								} while ((spread = spread + mSq / prev >> 1) < prev && spread > 0);
							}
						}
						else {
							spread = 0;
						}

						// 选择最接近的帧
						int best = -1;
						int mindis1 = 999999;
						byte count = chunkBytesD[koff];

						for (int j = 0; j < count; j++) {
							int id = (chunkBytesD[koff + j * 7 + 3] & 0xff) << 8 | chunkBytesD[koff + j * 7 + 4] & 0xff;
							byte k1 = chunkBytesD[koff + j * 7 + 5];
							int k2 = chunkBytesD[koff + j * 7 + 6] & 0xff;

							int dis1 = (len - id) * (len - id) + (spread - k2) * (spread - k2) + (twist - k1) * (twist - k1);

							if (dis1 < mindis1) {
								best = j;
								mindis1 = dis1;
							}
						}

						byte frames;
						if (best != -1 && (frames = chunkBytesD[koff + best * 7 + 1]) != 0) {
							int mirror = chunkBytesD[koff + best * 7 + 7] != 0 ? 1 : 0;

							int frame;
							if (mirror == 0) {
								// Rounds the angle to one of frames directions. With 8 frames, rot
								// 720 (45 degrees) gives frame 1, and rot 5400 gives 8, which
								// wraps to 0. A mirrored variant counts direction the other way.
								frame = (rot * frames + 2880) / 5760;
							} else {
								frame = ((5760 - rot) * frames + 2880) / 5760;
							}

							if (frame == frames) frame = 0;

							byte codeLen = chunkBytesD[koff + best * 7 + 2];
							// Only codeLen images are stored. frame / codeLen picks a quarter-turn
							// rotation, so with 8 frames and 2 cells, frame 5 is cell 1 rotated
							// 180 degrees.
							int cell = frame % codeLen;

							// u1, v1, u2 and v2 bound the stored image inside a w by h cell, so
							// the draw position is recomputed for each rotation. Anchor 20 is TOP
							// | LEFT.
							int u1 = levelGrid[sprite][best][cell << 2] & 0xff;
							int v1 = levelGrid[sprite][best][(cell << 2) + 1] & 0xff;
							int u2 = levelGrid[sprite][best][(cell << 2) + 2] & 0xff;
							int v2 = levelGrid[sprite][best][(cell << 2) + 3] & 0xff;

							int w = frameSpacing[sprite][best << 1];
							int h = frameSpacing[sprite][(best << 1) + 1];

							Image img5 = frameImages[sprite][best][cell];
							int pw = img5.getWidth();
							int ph = img5.getHeight();
							int sx = screenX - (w >> 1);
							int sy = screenY - (h >> 1);

							switch (frame / codeLen) {
								case 1:
									if (mirror != 0) g.drawRegion(img5, 0, 0, pw, ph, Sprite.TRANS_MIRROR_ROT270, sx + v1, sy + u1, 20);
									else g.drawRegion(img5, 0, 0, pw, ph, Sprite.TRANS_ROT90, sx + h - v2 - 1, sy + u1, 20);
									break;
								case 2:
									if (mirror != 0) g.drawRegion(img5, 0, 0, pw, ph, Sprite.TRANS_MIRROR_ROT180, sx + u1, sy + h - v2 - 1, 20);
									else g.drawRegion(img5, 0, 0, pw, ph, Sprite.TRANS_ROT180, sx + w - u2 - 1, sy + h - v2 - 1, 20);
									break;
								case 3:
									if (mirror != 0) g.drawRegion(img5, 0, 0, pw, ph, Sprite.TRANS_MIRROR_ROT90, sx + h - v2 - 1, sy + w - u2 - 1, 20);
									else g.drawRegion(img5, 0, 0, pw, ph, Sprite.TRANS_ROT270, sx + v1, sy + w - u2 - 1, 20);
									break;
								default:
									if (mirror != 0) g.drawRegion(img5, 0, 0, pw, ph, Sprite.TRANS_MIRROR, sx + w - u2 - 1, sy + v1, 20);
									else g.drawImage(img5, sx + u1, sy + v1, 20);
									break;
							}
						}
					}
				}

				break;
			default:
			{
				// Layer 4 is the skeleton. Other layers are drawn only when they have data and
				// their flag in bitmapRaw is 1.
				if ((frameData[layer] == null && layer != -1) || bitmapRaw[layer + 1] != 1) break;

				// 图层循环
				int zl1 = layer + 2;
				// Parallax scale: a scale of 256 gives 6400, which is 25 world units per pixel.
				// x3..x2 and y3..y2 cover one full screen beyond each edge.
				int k1 = 6400 * mapTiles[layer + 1 << 1] >> 8;
				int k2 = 6400 * mapTiles[(layer + 1 << 1) + 1] >> 8;
				int x1 = (savecx << 8) / k1;
				int y1 = (savecy << 8) / k2;
				int x3 = savecx - (k1 * 240 >> 8);
				int y3 = savecy - (k2 * 320 >> 8);
				int x2 = savecx + (k1 * 240 >> 8);
				int y2 = savecy + (k2 * 320 >> 8);

				int ttx = ((mapMeta[layer << 1] & 0xff) << 8 | mapMeta[(layer << 1) + 1] & 0xff) + 1;

				int fdlen = frameData[layer].length;
				byte attr1;
				// Records are 7 bytes. An area entry adds 2 bytes of size, or 6 when bit 7 of the
				// first byte is set. attr1 is read in the body before this step uses it.
				for (int i2 = 0; i2 < fdlen; i2 += 7 + (attr1 & 1) * (2 + ((frameData[layer][i2] & 0x80) >> 5))) {
					int codeindex = frameData[layer][i2] & 0x3f;

					int entry = (mapMeta[ttx + (codeindex << 1)] & 0xff) << 8 | mapMeta[ttx + (codeindex << 1) + 1] & 0xff;

					attr1 = mapMeta[entry];

					// Bit 6 of the first byte skips drawing, but the record length still counts.
					if ((frameData[layer][i2] & 0x40) == 0) {
						int px = ((frameData[layer][i2 + 1] & 0xff) << 16 | (frameData[layer][i2 + 2] & 0xff) << 8 | frameData[layer][i2 + 3] & 0xff) * 10;
						if ((px & 0x800000) != 0) px |= 0xff000000;
						int py = ((frameData[layer][i2 + 4] & 0xff) << 16 | (frameData[layer][i2 + 5] & 0xff) << 8 | frameData[layer][i2 + 6] & 0xff) * 10;
						if ((py & 0x800000) != 0) py |= 0xff000000;

						// 主体绘制
						if (px < x2 && py < y2) {
							if ((attr1 & 1) != 0) {
								// 重复平铺区域
								int wide = ((frameData[layer][i2] & 0x80) >> 7) + 1;
								int rw;

								if (wide == 1) rw = px + (frameData[layer][i2 + 7] & 0xff) * 10;
								else rw = px + ((frameData[layer][i2 + 7] & 0xff) << 16 | (frameData[layer][i2 + 8] & 0xff) << 8 | frameData[layer][i2 + 9] & 0xff) * 10;

								if (rw > x3) {
									int rh;
									if (wide == 1) rh = py + (frameData[layer][i2 + 8] & 0xff) * 10;
									else rh = py + ((frameData[layer][i2 + 10] & 0xff) << 16 | (frameData[layer][i2 + 11] & 0xff) << 8 | frameData[layer][i2 + 12] & 0xff) * 10;

									if (rh > y3) {
										int sx1 = 120 + (px << 8) / k1 - x1;
										int sy1 = 160 + (py << 8) / k2 - y1;
										int sx2 = 120 + (rw << 8) / k1 - x1;
										int sy2 = 160 + (rh << 8) / k2 - y1;

										if (sx1 < 240 && sy1 < 320 && sx2 > 0 && sy2 > 0) {
											int w = getImageDimension(zl1, codeindex, 0);
											if (w != 0) {
												int h = getImageDimension(zl1, codeindex, 1);

												// 装饰物沿斜线平铺
												if ((attr1 & 4) != 0) {
													// Diagonal strip: code + 1 is the left cap and code
													// + 2 is the right cap. Each pixel of x drops the
													// strip by r1/r. A zero r is treated as 1 to avoid
													// dividing by zero.
													int stepx = getImageDimension(zl1, codeindex + 1, 0);
													int stepx1 = getImageDimension(zl1, codeindex + 2, 0);
													int r = mapMeta[entry + 4] & 0xff;
													byte r1 = mapMeta[entry + 5];

													if (r == 0) r = 1;

													// 左
													if (stepx != 0) {
														drawImageTile(g, sx1, sy1, zl1, codeindex + 1, 20);
													}

													// 中
													g.setClip(sx1 + stepx, 0, sx2 - sx1 - stepx - stepx1, 320);
													for (int i4 = sx1 + stepx; i4 < sx2 - stepx1; i4 += w) {
														drawImageTile(g, i4, sy1 + (i4 - sx1) * r1 / r, zl1, codeindex, 20);
													}
													g.setClip(0, 0, 240, 320);

													// 右
													if (stepx1 != 0) {
														drawImageTile(g, sx2 - stepx1, sy1 + (sx2 - stepx1 - sx1) * r1 / r, zl1, codeindex + 2, 20);
													}
												}
												else {
													g.setClip(sx1, sy1, sx2 - sx1, sy2 - sy1);
													for (int ty = sy1; ty < sy2; ty += h) {
														for (int tx = sx1; tx < sx2; tx += w) {
															drawImageTile(g, tx, ty, zl1, codeindex, 20);
														}
													}
													g.setClip(0, 0, 240, 320);
												}
											}
											else {
												// 无图片时填充纯色
												g.setColor((mapMeta[entry + 1] & 0xff) << 16 | (mapMeta[entry + 2] & 0xff) << 8 | mapMeta[entry + 3] & 0xff);
												g.fillRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
											}
										}
									}
								}
							}
							else {
								int w;
								if (px > x3 && py > y3 && (w = getImageDimension(zl1, codeindex, 0)) != 0) {
									int h = getImageDimension(zl1, codeindex, 1);
									// Single images are anchored at bottom centre on their point.
									int sx = 120 + (px << 8) / k1 - x1 - (w >> 1);
									int sy = 160 + (py << 8) / k2 - y1 - h + 1;

									if (sx < 240 && sy < 320 && sx + w > 0 && sy + h > 0)
										drawImageTile(g, sx, sy, zl1, codeindex, 20);
								}
							}
						}

						// 多边形地形绘制
						if ((attr1 & 8) != 0) {
							int codeLen = getEntityAttr(zl1, codeindex, 1) * 10;
							int codeArea = getEntityAttr(zl1, codeindex, 2) * 10;

							if (px < x2 && px + codeLen > x3 && py > y3 && py - codeArea < y2) {
								int sx1 = 120 + (px << 8) / k1 - x1;
								int sy1 = 160 + (py << 8) / k2 - y1;

								int j1 = shapeOffsets[zl1][codeindex << 4];
								j1++;

								// 红 绿 蓝
								g.setColor(mapMeta[j1++], mapMeta[j1++], mapMeta[j1++]);

								byte points = mapMeta[j1++];
								int y1st = 0;
								int x1st = 0;
								for (int p = 0; p < points; p++) {
									int vx = mapMeta[j1++] << 8 | mapMeta[j1++] & 0xff;
									int vy = mapMeta[j1++] << 8 | mapMeta[j1++] & 0xff;

									int ex = (vx * 10 << 8) / k2 + sx1;
									int ey = sy1 - (vy * 10 << 8) / k2;

									if (p > 0) {
										if (y1st > ey) {
											g.fillTriangle(x1st, y1st, ex, ey, ex, y1st);
											if (ex > x1st) {
												g.fillRect(x1st, y1st, ex - x1st, sy1 - y1st);
											}
											else {
												g.fillRect(ex, y1st, x1st - ex, sy1 - y1st);
											}
										}
										else {
											g.fillTriangle(x1st, y1st, ex, ey, x1st, ey);
											if (ex > x1st) {
												g.fillRect(x1st, ey, ex - x1st, sy1 - ey);
											}
											else {
												g.fillRect(ex, ey, x1st - ex, sy1 - ey);
											}
										}
									}

									x1st = ex;
									y1st = ey;
								}
							}
						}
					}
				}

				break;
			}
			}
		}

		savecx += dx;
		savecy += dy;

		g.setClip(0, 0, 240, 320);

		if ((gameVars[27] & 0x10) != 0) {
			if (gameVars[27] != 18 || gameVars[28] >= 500) {
				drawLabelBox(g, pendingLabel, 120 - (gameVars[29] >> 1) - (gameVars[32] >> 1), gameVars[30], gameVars[32]);
			}
		}

		if (menuLines[17] != null) {
			drawMenuBox(g, menuLines[17], 59 - (gameVars[4] * ((menuLines[17].length << 1) - 1) >> 2));
		}

		// 绘制顶部分数栏
		g.translate(0, -(320 * ms8eyeY >> 5));

		boolean showTimer = gameVars[12] != 1;

		g.setColor(0);
		g.drawRect(0, 0, 102, 37);
		g.setColor(0xcc3333);
		g.fillRect(1, 1, 101, 36);

		int score = gameVars[1];

		// Six digits with leading zeros. Higher digits are dropped.
		for (int i1 = 0; i1 < 6; i1++) {
			num_tmp[5 - i1] = (char) (48 + score % 10); score /= 10;
		}

		drawGlyphs(g, num_tmp, 2, 22);

		score = gameVars[17];

		for (int i1 = 0; i1 < 6; i1++) {
			num_tmp[5 - i1] = (char) (48 + score % 10); score /= 10;
		}

		drawGlyphs(g, num_tmp, 2, 2);

		// 计时器
		if (showTimer) {
			formatTime(gameVars[0] + 500);
			drawGlyphs(g, timeBuf, 63, 12);
		}
		g.setClip(0, 0, 240, 320);

		// 血条
		g.setColor(0);
		g.fillRect(139, 3, 93, 16);

		if (gameVars[18] == 256 && (gameVars[10] & 2) == 0)
			g.setColor(0xeeee77);
		else g.setColor(0xcc8833);

		// Health runs from 0 to 256 across 93 pixels. A full bar is highlighted unless bit 2 of
		// gameVars[10] is set.
		g.fillRect(139, 3, 93 * gameVars[18] >> 8, 16);

		g.setColor(0xffffff);
		g.drawRect(138, 2, 94, 17);

		g.translate(0, 320 * ms8eyeY >> 5);

		g.setClip(0, 0, 240, 320);

		// 技能栏
		if ((eventSlots[0] & 0x10) != 0 || (eventSlots[16] & 0x10) != 0) {
			for (int i = 0; i < 2; i++) {
				int index = i << 4;
				int rowY = i * 40 - 17;

				if ((eventSlots[index] & 0x10) != 0) {
					int xpress = eventSlots[index + 2];

					g.setColor(0);
					g.fillRect(xpress + 36, rowY + 82, 137, 37);
					g.fillArc(xpress + 171, rowY + 81, 34, 34, 0, 360);

					if (gameVars[12] != 2) {
						g.setColor(cooldown > 0 ? eventSlots[index + 11] == 1 ? 0x77ee77 : 0xee7777 : 0xeeee77);
						g.fillRect(xpress + 41, rowY + 87, 34, 27);
						g.setColor(0xcc8833);
						g.fillRect(xpress + 75, rowY + 87, 93, 27);

						if ((eventSlots[index] & 0x20) != 0) {
							int scroll = xpress + eventSlots[index + 3];
							g.setClip(xpress + 41, rowY + 87, 127, 27);
							int iconX = scroll + 58 + eventSlots[index + 4];
							int base = i << 3;

							for (int k = eventSlots[index + 5]; k < 8; k++) {
								if (buttonCodes[k + base] != 0) {
									g.drawImage(cached_images_game[buttonCodes[k + base]], iconX, rowY + 99, 3);
									if (k == eventSlots[index + 5]) {
										iconX += 36;
									} else {
										iconX += 28;
									}
								}
							}
							g.setClip(0, 0, 240, 320);
						}
					}
					else {
						g.setColor(0xcc8833);
						g.fillRect(xpress + 41, rowY + 87, 127, 27);
						int iconX = xpress + 58;

						// Shows at most the four codes just before eventSlots[5].
						for (int k = eventSlots[5] < 4 ? 0 : eventSlots[5] - 4; k < eventSlots[5]; k++) {
							if (buttonCodes[k] != 0) {
								g.drawImage(cached_images_game[buttonCodes[k]], iconX, rowY + 99, 3);
								iconX += 28;
							}
						}
					}

					// 计时圆盘
					int sweep = 360 * eventSlots[index + 1] >> 20;
					if (sweep > 360) {
						sweep = 360;
					}

					g.setColor(0xffffff);
					g.fillArc(xpress + 172, rowY + 82, 32, 32, 0, 360);
					g.setColor(sweep > 240 ? 0xff0000 : 0xcc8833);
					g.fillArc(xpress + 172, rowY + 82, 32, 32, 90, 360 - sweep);

					if (gameVars[12] != 2) {
						g.setColor(0);
						g.fillRect(xpress + 75, rowY + 87, 5, 27);
					}
				}
			}
		}

		switch (gameVars[12]) {
		case 0:
		{
			// 力量条
			if ((gameVars[21] & 0x10) != 0) {
				int shakeX;
				int shakeY;
				// The power bar shakes only while the needle sits at either end, plus or minus
				// 65536.
				if (gameVars[23] != -65536 && gameVars[23] != 65536) {
					shakeX = 0;
					shakeY = 0;
				} else {
					shakeX = RandomSource.nextInt(7) - 3;
					shakeY = RandomSource.nextInt(10) - 5;
				}

				g.translate(shakeX, shakeY);
				g.setColor(0xeecc88);
				g.fillRect(120 - gameVars[22], 88, gameVars[22] << 1, 10);
				g.setColor(0);
				g.drawRect(120 - gameVars[22], 88, gameVars[22] << 1, 10);

				if ((gameVars[21] & 0x20) != 0) {
					// The needle travels 77 pixels either side of centre. For example, 65536 * 155
					// >> 17 gives 77.
					int needle = 120 + (gameVars[23] * 155 >> 17);
					int barX;
					int barW;
					if (needle < 120) {
						barX = needle;
						barW = 120 - needle;
					} else {
						barX = 120;
						barW = needle - 120;
					}

					g.setColor(0xffcc3333);
					g.fillRect(barX + 1, 83, barW - 2, 20);
					g.setColor(0xff282828);
					g.drawRect(barX, 82, barW - 1, 21);
					g.setColor(0);
					g.fillRect(117, 82, 7, 22);
				}

				g.translate(-shakeX, -shakeY);
			}

			// 状态图标
			int iconX = 158;
			for (int k = 0; k < 5; k++) {
				if ((gameVars[26] & 1 << k) != 0) {
					// The icons are drawn after the slide is undone, so they subtract it
					// themselves.
					g.drawImage(cached_images_game[statusIcons[k]], iconX, 24 - (320 * ms8eyeY >> 5), 20);
				}
				iconX += statusIconSpacing[k];
			}

			break;
		}
		case 1:
			drawText(g, word_str, 78, 12 + (gameVars[5] >> 1) - ((gameVars[4] >> 1) + 2) - (320 * ms8eyeY >> 5));
			if (y == 3) {
				int w1 = measureText(text_str[x]);
				drawLabelBox(g, text_str[x], 240 - w1 >> 1, 120 + (gameVars[4] >> 1), w1);
			}
			break;
		default:
			break;
		}

		// 绘制专用文本内容
		if (currentText != null) {
			drawLabelBox(g, currentText, 248 - (gameVars[2] >> 8), 106 - (gameVars[4] >> 1), gameVars[8]);
		}

		if (gameVars[41] > 0) {
			drawMenuBox(g, menuLines[16], 116);
		}

		// 调试信息
		if (bgmEnabled) {
			g.setColor(0);
			g.fillRect(0, 0, 40, 15);
			g.setColor(0xff00ff);
			g.drawString(String.valueOf(aniScene2 - handles[handleLocked << 2]), 1, 0, 20);
			g.setColor(0x00ffff);
			g.drawString(String.valueOf(actor_cn[1 + (aniScene2 << 3)]), 21, 0, 20);
		}
	}
}
