import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener, PlayerListener
{

	private Image[][][] frameImages;
	private byte modeFlag;
	private short[] frameIndices;
	private short[] edgeLinks;
	private int[] edgeIds;
	private byte[] itemTypes;
	private int gameMode;
	private int musicPosition;
	private int musicTempo;
	private int baseX;
	private int elementScale;
	private int frameCounter;
	private short[] levelStarts;
	private short[] actorData;
	private int[] rowOffsets;
	private int[] stageMap;
	private int currentMode;
	private int currentStage;
	private int currentRow;
	private int activeElement;
	private int activeEnemy;
	private int comboIndex;
	private int bounceCount;
	private int bonusFlag;
	private int previousGameMode;
	private int livesLeft;
	private int freezeTimer;
	private boolean gameOverTimer;
	private boolean actionLatched;
	private byte[] mapMeta;
	private byte[][] frameData;
	private int frameCount;
	private int baseLine;
	private int animPhase;
	private int[] animOffsets;
	private int[] animTimes;
	private Image[][] imageCache;
	private int cacheIndexB;
	private int cacheWidth;
	private int cacheHeight;
	private byte[] channelPatterns;
	private byte[] chunkBytesB;
	private byte[] animDefs;
	private byte[] chunkBytesD;
	private byte[] chunkBytesE;
	private byte[] chunkBytesF;
	private short[] chunkValues;
	private int[][][] levelGrid;
	private int[] animIds;
	private int[][] groupTable;
	private int[][] imageAdvances;
	private int[] group0;
	private static int imageWidth;
	private static int imageHeight;
	private static int paletteSize;
	private static byte[] bitmapData;
	private static byte[] bitmapMask;
	private byte[] dataOffsets;
	private int[][] hitBoxes;
	private int[][] frameSpacing;
	private int[] eventSlots;
	private static Image[] cachedImages;
	private static int[] gameVars;
	private static byte[] difficultyTable;
	private int[] dirtyFlags;
	private int eventCount;
	private int[] bestScores;

	private boolean updateActors()
	{
		boolean advanced = false;
		boolean storeOffset = false;
		if (this.cacheIndexB > this.baseLine)
		{
			++this.frameCounter;
			// itemTypes field 2 is the start in frameIndices and field 3 the frame count.
			if (this.frameCounter < this.itemTypes[3 + (this.activeEnemy << 3)])
			{
				this.setFocusPosition(this.frameIndices[this.itemTypes[2 + (this.activeEnemy << 3)] + this.frameCounter], this.baseLine);
			}
			else if (this.actorData[1 + (this.activeElement << 3)] > 0)
			{
				int element = this.activeElement;
				int previousMode = this.currentMode;
				int choice = 0;
				boolean stageChanged = false;
				if (this.gameMode == 1 && gameVars[12] != 1)
				{
					// These hold the old position for now. Lines 305-306 subtract the new one,
					// leaving the change made by this call (old 500, new 470 gives 30).
					this.livesLeft = this.cacheWidth;
					this.freezeTimer = this.cacheHeight;
					storeOffset = true;
				}

				if (this.bonusFlag != 0 && (this.gameMode == 6 || gameVars[21] == 5) && !this.actionLatched)
				{
					// -1 means: jump straight to the bonus element without picking a branch
					choice = -1;
					element = this.bonusFlag;
				}
				else if (this.findSpecialTarget(this.activeElement, 0) != -1)
				{
					this.actionLatched = false;
					choice = this.comboIndex;
					this.comboIndex = 0;
				}
				else if (this.gameMode == 5)
				{
					choice = this.bounceCount;
					this.bounceCount = 0;
				}
				else if (this.gameMode == 4 || this.gameMode == 1)
				{
					this.actionLatched = false;
				}

				// An out-of-range choice falls back to the first branch.
				if (choice >= this.actorData[1 + (this.activeElement << 3)])
				{
					choice = 0;
				}

				this.previousGameMode = this.gameMode;
				short branchCount;
				byte itemKind;
				do
				{
					// -1 skips only the first lookup. Later steps always take branch 0.
					if (choice != -1)
					{
						short count = this.actorData[1 + (element << 3)];
						int index = this.actorData[0 + (element << 3)] + choice;
						int rowStart = this.rowOffsets[0 + (this.currentRow << 2)];
						// With several branches, levelStarts holds targets relative to the row. A
						// single branch leads to index itself.
						if (count > 1)
						{
							element = rowStart + this.levelStarts[index];
						}
						else
						{
							element = rowStart + index;
						}
					}

					branchCount = this.actorData[1 + (element << 3)];
					short item = this.actorData[2 + (element << 3)];
					// Kind 3 jumps to another stage's row and starts at its first element. The
					// loop passes through kind-2 elements that have branches.
					if ((itemKind = this.itemTypes[0 + (item << 3)]) == 3)
					{
						this.currentStage = this.itemTypes[5 + (item << 3)];
						byte rowInStage = this.itemTypes[6 + (item << 3)];
						this.currentRow = this.stageMap[0 + (this.currentStage << 1)] + rowInStage;
						element = this.rowOffsets[0 + (this.currentRow << 2)];
						this.currentMode = this.rowOffsets[2 + (this.currentRow << 2)];
						stageChanged = true;
					}

					choice = 0;
				}
				while (branchCount > 0 && itemKind == 2);

				this.loadUnitStats(element);
				this.setActiveUnit(this.actorData[2 + (this.activeElement << 3)], this.baseLine);
				this.setFocusPosition(this.frameIndices[this.itemTypes[2 + (this.activeEnemy << 3)]] + this.frameCounter, this.baseLine);
				// -1 means no stage to load.
				if (previousMode != this.currentMode && this.currentMode != -1)
				{
					this.loadStage(this.currentMode);
				}

				if (stageChanged)
				{
					this.gameOverTimer = false;
					this.refreshSelection(true);
				}

				advanced = true;
			}
		}

		if ((this.gameMode == 6 || gameVars[21] == 5) && this.bonusFlag != 0 && !this.actionLatched)
		{
			this.gameOverTimer = true;
			for (int slot = 0; slot < 2; slot++)
			{
				// eventSlots uses 16 ints per slot, so only offsets 0 and 16 are checked.
				int base = slot << 4;
				switch (this.eventSlots[base])
				{
					case 1:
					case 6:
						this.eventSlots[base] = 0;
						break;
					case 18:
					case 51:
					case 52:
						this.eventSlots[base] = 53;
						break;
					default:
						break;
				}
			}

			switch (gameVars[21])
			{
				case 51:
				case 82:
					gameVars[21] = 84;
					break;
				case 65:
					gameVars[21] = 0;
					break;
				default:
					break;
			}
		}

		this.cacheWidth = this.actorData[3 + (this.activeElement << 3)] * 10;
		this.cacheHeight = this.actorData[4 + (this.activeElement << 3)] * 10;
		if (this.musicTempo > 0)
		{
			// progress along the path in 16.16 fixed point
			int progress = (this.cacheIndexB - this.baseX << 16) / this.elementScale;
			int from = this.musicPosition;
			int to = this.musicPosition + 1;
			// This looks for the edgeIds segment that holds progress. If progress lies past every
			// point, from and to both end on the last point, span becomes 0, and that point is
			// used as is.
			for (int k = 1; k < this.musicTempo; k++)
			{
				to = this.musicPosition + k;
				if (progress >= this.edgeIds[from] && progress < this.edgeIds[to])
				{
					break;
				}

				from = to;
			}

			int elapsed = progress - this.edgeIds[from];
			int span;
			int offsetX;
			int offsetY;
			if ((span = this.edgeIds[to] - this.edgeIds[from]) > 0)
			{
				// This interpolates linearly and scales by 10, multiplying before dividing to keep
				// precision. With x going from 3 to 7 at a quarter of the span, the result is 30 +
				// 40 * 1 / 4 = 40.
				offsetX = this.edgeLinks[0 + (from << 1)] * 10 + (this.edgeLinks[0 + (to << 1)] - this.edgeLinks[0 + (from << 1)]) * 10 * elapsed / span;
				offsetY = this.edgeLinks[1 + (from << 1)] * 10 + (this.edgeLinks[1 + (to << 1)] - this.edgeLinks[1 + (from << 1)]) * 10 * elapsed / span;
			}
			else
			{
				offsetX = this.edgeLinks[0 + (to << 1)] * 10;
				offsetY = this.edgeLinks[1 + (to << 1)] * 10;
			}

			// on higher difficulty, blend with the second path that follows the first one
			if (difficultyTable[2] > 1 && (this.itemTypes[1 + (this.activeEnemy << 3)] & 32) != 0)
			{
				int altProgress = (this.cacheIndexB - this.baseX << 16) / this.elementScale;
				// The second path's points directly follow the first path's musicTempo points in
				// edgeIds and edgeLinks.
				int altFrom = this.musicPosition + this.musicTempo;
				int altTo = this.musicPosition + this.musicTempo + 1;
				for (int k = 1; k < this.musicTempo; k++)
				{
					altTo = this.musicPosition + k + this.musicTempo;
					if (altProgress >= this.edgeIds[altFrom] && altProgress < this.edgeIds[altTo])
					{
						break;
					}

					altFrom = altTo;
				}

				int altElapsed = altProgress - this.edgeIds[altFrom];
				int altSpan;
				int altX;
				int altY;
				if ((altSpan = this.edgeIds[altTo] - this.edgeIds[altFrom]) > 0)
				{
					altX = this.edgeLinks[0 + (altFrom << 1)] * 10
							+ (this.edgeLinks[0 + (altTo << 1)] - this.edgeLinks[0 + (altFrom << 1)]) * 10 * altElapsed / altSpan;
					altY = this.edgeLinks[1 + (altFrom << 1)] * 10
							+ (this.edgeLinks[1 + (altTo << 1)] - this.edgeLinks[1 + (altFrom << 1)]) * 10 * altElapsed / altSpan;
				}
				else
				{
					altX = this.edgeLinks[0 + (altTo << 1)] * 10;
					altY = this.edgeLinks[1 + (altTo << 1)] * 10;
				}

				// The two weights always add up to 4, and the shift covers the whole sum. Level 2
				// gives three quarters of the first path, 3 an even mix, 4 one quarter, and 5 only
				// the second path.
				offsetX = (5 - difficultyTable[2]) * offsetX + (difficultyTable[2] - 1) * altX >> 2;
				offsetY = (5 - difficultyTable[2]) * offsetY + (difficultyTable[2] - 1) * altY >> 2;
			}

			// A nonzero field 5 mirrors the horizontal offset.
			if (this.actorData[5 + (this.activeElement << 3)] != 0)
			{
				this.cacheWidth -= offsetX;
			}
			else
			{
				this.cacheWidth += offsetX;
			}

			this.cacheHeight += offsetY;
		}

		if (storeOffset)
		{
			this.livesLeft -= this.cacheWidth;
			this.freezeTimer -= this.cacheHeight;
		}

		return advanced;
	}

	private void loadStage(int stage)
	{
		// All six layers are cleared so a layer whose track is -1 does not keep the previous
		// stage's data.
		for (int i = 0; i < 6; i++)
		{
			this.frameData[i] = null;
		}

		this.frameCount = 0;
		this.animPhase = stage;
		if (this.animOffsets == null)
		{
			this.animOffsets = RandomSource.loadInts(76);
		}

		int[] tracks = RandomSource.loadInts(101);

		for (int offset = 0; offset < 6; offset++)
		{
			if (tracks[stage * 6 + offset] != -1)
			{
				this.frameData[offset] = RandomSource.loadBytes(tracks[stage * 6 + offset]);
			}
		}

		tracks = RandomSource.loadInts(114);
		int[] tracksData = RandomSource.loadInts(115);

		// Entries 0-5 and 6-11 both map to layers 0-5. Their images go to cache rows 2-13.
		for (int offset = 0; offset < 12; offset++)
		{
			if (tracks[offset] != -1)
			{
				byte[] tileset = RandomSource.loadBytes(tracks[offset]);
				byte[] tracksImages = RandomSource.loadBytes(tracksData[offset]);
				boolean[] needed = new boolean[tracksImages.length >> 1];
				int layer = offset % 6;
				if (this.frameData[layer] != null && this.dataOffsets[layer + 1] == 1)
				{
					// mark every tile that the layer's entities refer to
					int table = ((this.mapMeta[layer << 1] & 255) << 8 | this.mapMeta[(layer << 1) + 1] & 255) + 1;
					int length = this.frameData[layer].length;
					byte flags;
					// Records are 7 bytes long. Flag bit 0 adds 2 bytes, and bit 7 of the record's
					// first byte adds 4 more, so a record is 7, 9 or 13 bytes. The step uses the
					// flags and first byte of the record just read.
					for (int pos = 0; pos < length; pos += 7 + (flags & 1) * (2 + ((this.frameData[layer][pos] & 128) >> 5)))
					{
						// The low 6 bits of a record's first byte are the entity id. Bit 6 is the
						// mark set by flagEntity and line 484.
						int id = this.frameData[layer][pos] & 63;
						int entry = (this.mapMeta[table + (id << 1)] & 255) << 8 | this.mapMeta[table + (id << 1) + 1] & 255;
						flags = this.mapMeta[entry];
						needed[id] = true;
						// Flag bit 2 also needs the two tiles that follow.
						if ((flags & 4) != 0)
						{
							needed[id + 1] = true;
							needed[id + 2] = true;
						}
					}
				}

				this.allocImageRow(14, tracksImages.length >> 1, offset + 2);

				for (int tile = 0; tile < tracksImages.length >> 1; tile++)
				{
					int start = ((tracksImages[tile << 1] & 255) << 8) + (tracksImages[(tile << 1) + 1] & 255);
					// A tile's length is the next tile's start minus its own, or the rest of
					// tileset for the last tile. Empty tiles are skipped.
					if ((tile + 1 < tracksImages.length >> 1
							? ((tracksImages[tile + 1 << 1] & 255) << 8) + (tracksImages[(tile + 1 << 1) + 1] & 255) - start : tileset.length - start)
							> 0)
					{
						// Cached tiles that are still needed survive a stage change, and cached
						// ones that are no longer needed are freed.
						if (needed[tile] && this.getImageDimension(offset + 2, tile, 0) == 0)
						{
							decodeImage(tileset, start + 2);
							int row = offset + 2;
							this.allocImageRow(14, tracksImages.length >> 1, row);
							// The last argument is read from the palette, so it must be computed
							// before bitmapData is cleared below.
							byte[] png = this.buildPng(
									imageWidth,
									imageHeight,
									8,
									bitmapMask,
									bitmapData,
									bitmapData[0] == -1 && bitmapData[1] == 0 && bitmapData[2] == -1);
							this.imageCache[row][tile] = Image.createImage(png, 0, png.length);
							bitmapData = null;
							bitmapMask = null;
						}
						else if (!needed[tile] && this.getImageDimension(offset + 2, tile, 0) != 0)
						{
							this.clearImageCell(offset + 2, tile);
						}
					}
				}
			}
		}

		for (int offset = 0; offset < 6; offset++)
		{
			int table = (this.mapMeta[offset << 1] & 255) << 8 | this.mapMeta[(offset << 1) + 1] & 255;
			int count = this.mapMeta[table] & 255;
			int entry = table + 1;
			int index = 0;
			while (index < count)
			{
				// Each table holds a count byte followed by that many 16-bit entity offsets. Only
				// entities with flag bit 3 get a box, stored as 16 ints per entity: offset, width,
				// height.
				int pos = (this.mapMeta[entry] & 255) << 8 | this.mapMeta[entry + 1] & 255;
				if ((this.mapMeta[pos] & 8) != 0)
				{
					// bounding box size of the entity's outline points
					int row = offset + 2;
					if (this.hitBoxes == null)
					{
						this.hitBoxes = new int[14][];
					}

					if (this.hitBoxes[row] == null)
					{
						this.hitBoxes[row] = new int[count << 4];
					}

					this.hitBoxes[row][0 + (index << 4)] = pos;
					pos += 4;
					byte points = this.mapMeta[pos++];
					int maxX = 0;
					int maxY = 0;
					int minX = Integer.MAX_VALUE;
					int minY = Integer.MAX_VALUE;

					for (int point = 0; point < points; point++)
					{
						// The high byte keeps its sign, so coordinates are signed 16-bit.
						int x = this.mapMeta[pos++] << 8 | this.mapMeta[pos++] & 255;
						int y = this.mapMeta[pos++] << 8 | this.mapMeta[pos++] & 255;
						if (x > maxX)
						{
							maxX = x;
						}
						else if (x < minX)
						{
							minX = x;
						}

						if (y > maxY)
						{
							maxY = y;
						}
						else if (y < minY)
						{
							minY = y;
						}
					}

					this.hitBoxes[row][1 + (index << 4)] = maxX - minX;
					this.hitBoxes[row][2 + (index << 4)] = maxY - minY;
					bitmapData = null;
					bitmapMask = null;
				}

				index++;
				entry += 2;
			}
		}

		// animTimes holds pairs of a cell in cache row 5 and an index into cachedImages; -1 in
		// either skips the pair.
		for (int offset = 0; offset < this.animTimes.length >> 1; offset++)
		{
			if (this.animTimes[offset << 1] != -1 && this.animTimes[1 + (offset << 1)] != -1)
			{
				this.imageCache[5][this.animTimes[offset << 1]] = cachedImages[this.animTimes[1 + (offset << 1)]];
			}
		}

		for (int offset = 0; offset < this.eventCount; offset++)
		{
			// Bits 16-23 give the stage. Bit 30 selects marking by entity id; otherwise the low 16
			// bits are a byte offset into layer 3.
			if (stage == (this.dirtyFlags[offset] >> 16 & 255))
			{
				if ((this.dirtyFlags[offset] & 1073741824) != 0)
				{
					this.flagEntity(this.dirtyFlags[offset] & 65535);
				}
				else
				{
					this.frameData[3][this.dirtyFlags[offset] & 65535] |= 64;
				}
			}
		}

		// This is ((v12 * 4 + v11) * 2) + 1. For example, v12 = 1 and v11 = 2 give 13, the second
		// value of that pair.
		int offset = ((gameVars[12] << 2) + gameVars[11] << 1) + 1;
		if (offset >= 0 && (this.bestScores[offset] & 16) != 0)
		{
			this.flagEntity(8);
		}
	}

	/**
	 * Marks every layer 3 record with this id. mapMeta bytes 6-7 hold layer 3's table offset. This
	 * does nothing when layer 3 is not loaded.
	 */
	private void flagEntity(int target)
	{
		if (this.frameData[3] == null)
		{
			return;
		}

		int table = ((this.mapMeta[6] & 255) << 8 | this.mapMeta[7] & 255) + 1;
		int length = this.frameData[3].length;
		byte flags;

		for (int i = 0; i < length; i += 7 + (flags & 1) * (2 + ((this.frameData[3][i] & 128) >> 5)))
		{
			int id = this.frameData[3][i] & 63;
			int entry = (this.mapMeta[table + (id << 1)] & 255) << 8 | this.mapMeta[table + (id << 1) + 1] & 255;
			flags = this.mapMeta[entry];
			if (id == target)
			{
				this.frameData[3][i] |= 64;
			}
		}
	}

	private void loadResources()
	{
		this.channelPatterns = RandomSource.loadBytes(67);
		this.chunkBytesB = RandomSource.loadBytes(68);
		this.chunkBytesD = RandomSource.loadBytes(70);
		this.animDefs = RandomSource.loadBytes(69);
		this.animIds = new int[18];
		int offset = 48;

		// animDefs opens with 12 four-byte group entries (48 bytes). Then come 18 records of 4
		// bytes, plus 2 for flag bit 0 and 2 for flag bit 1.
		for (int index = 0; index < 18; index++)
		{
			this.animIds[index] = offset;
			offset++;
			byte flags = this.animDefs[offset++];
			offset += 2;
			if ((flags & 1) != 0)
			{
				offset += 2;
			}

			if ((flags & 2) != 0)
			{
				offset += 2;
			}
		}

		this.chunkBytesE = RandomSource.loadBytes(71);
		this.chunkValues = RandomSource.loadShorts(72);
		this.chunkBytesF = RandomSource.loadBytes(73);
		byte[] imageChunk = RandomSource.loadBytes(74);
		this.levelGrid = new int[24][][];
		int varOffset = 0;

		for (int group = 0; group < 12; group++)
		{
			int chunkBytesCOffset = (this.animDefs[group << 2] & 255) << 8 | this.animDefs[(group << 2) + 1] & 255;
			byte numImages = this.chunkBytesD[chunkBytesCOffset];
			this.levelGrid[group] = new int[numImages][];

			for (int image = 0; image < numImages; image++)
			{
				byte imgSections = this.chunkBytesD[chunkBytesCOffset + image * 7 + 2];
				this.levelGrid[group][image] = new int[imgSections << 2];

				for (int i = 0; i < imgSections << 2; i++)
				{
					// Each section has four box bytes: left, top, right, bottom. They are stored
					// sign-extended and masked with 255 when read.
					this.levelGrid[group][image][i] = imageChunk[varOffset++];
				}

				int bytesForSections;
				// A 16-bit length of 0 means no bitmap for this image.
				if ((bytesForSections = (imageChunk[varOffset++] & 255) << 8 | imageChunk[varOffset++] & 255) != 0)
				{
					decodeImage(imageChunk, varOffset);
					varOffset += bytesForSections;

					if (this.frameSpacing == null)
					{
						this.frameSpacing = new int[24][];
					}

					if (this.frameSpacing[group] == null)
					{
						this.frameSpacing[group] = new int[numImages << 1];
					}

					// Sections lie side by side in one strip. A 96-wide strip with 4 sections
					// gives 24 pixels each, with section i starting at x = 24 * i.
					this.frameSpacing[group][image << 1] = imageWidth / imgSections;
					this.frameSpacing[group][(image << 1) + 1] = imageHeight;

					if (this.frameImages == null)
					{
						this.frameImages = new Image[24][][];
					}

					if (this.frameImages[group] == null)
					{
						this.frameImages[group] = new Image[numImages][];
					}

					if (this.frameImages[group][image] == null)
					{
						this.frameImages[group][image] = new Image[imgSections];
					}

					// cut each section out of the decoded strip and turn it into its own image
					for (int i = 0; i < imgSections; i++)
					{
						int sectionX = i * this.frameSpacing[group][image << 1];
						int left = this.levelGrid[group][image][i << 2] & 255;
						int top = this.levelGrid[group][image][(i << 2) + 1] & 255;
						int right = this.levelGrid[group][image][(i << 2) + 2] & 255;
						int bottom = this.levelGrid[group][image][(i << 2) + 3] & 255;
						// Boxes are inclusive: left 2 and right 9 give 8 pixels.
						int width = right + 1 - left;
						int height = bottom + 1 - top;
						byte[] section = new byte[(right + 1 - left) * (bottom + 1 - top)];

						for (int y = 0; y < height; y++)
						{
							for (int x = 0; x < width; x++)
							{
								section[y * width + x] = bitmapMask[(top + y) * imageWidth + left + x + sectionX];
							}
						}

						byte[] png = this.buildPng(
								width,
								height,
								8,
								section,
								bitmapData,
								bitmapData[0] == -1 && bitmapData[1] == 0 && bitmapData[2] == -1);
						this.frameImages[group][image][i] = Image.createImage(png, 0, png.length);
					}
				}
			}
		}

		byte[] groupData;
		// When this resource is missing, groupTable, group0 and imageAdvances keep their previous
		// values.
		if ((groupData = RandomSource.loadBytes(75)) != null)
		{
			int pos = 0;
			byte groupCount = groupData[pos++];
			byte groupSize = groupData[pos++];
			this.groupTable = new int[groupCount][];

			for (int i = 0; i < groupCount; i++)
			{
				byte groupId = groupData[pos++];
				// Ids index the table, so each must be below groupCount, and id 0 must appear for
				// group0.
				this.groupTable[groupId] = new int[groupSize];

				for (int j = 0; j < groupSize; j++)
				{
					this.groupTable[groupId][j] = groupData[pos++];
				}
			}

			this.group0 = this.groupTable[0];
			byte advanceCount = groupData[pos++];
			this.imageAdvances = new int[advanceCount][];

			for (int i = 0; i < advanceCount; i++)
			{
				byte length = groupData[pos++];
				this.imageAdvances[i] = new int[length];

				for (int j = 0; j < length; j++)
				{
					byte high = groupData[pos++];
					byte low = groupData[pos++];
					// The first byte goes into the upper 16 bits.
					this.imageAdvances[i][j] = high << 16 | low;
				}
			}
		}

		bitmapData = null;
		bitmapMask = null;
	}

	// Unpacks a palette image: bitmapData gets the RGB palette, bitmapMask one palette index per pixel.
	private static void decodeImage(byte[] data, int offset)
	{
		// The header holds big-endian width and height, then palette size minus one, then RGB
		// triples. A size byte of 15 means 16 colours and 48 palette bytes.
		imageWidth = (data[offset++] & 255) << 8 | data[offset++] & 255;
		imageHeight = (data[offset++] & 255) << 8 | data[offset++] & 255;
		int imageSize = imageWidth * imageHeight;
		bitmapData = new byte[(paletteSize = (data[offset++] & 255) + 1) * 3];

		for (int i = 0; i < paletteSize * 3; ++i)
		{
			bitmapData[i] = data[offset++];
		}

		bitmapMask = new byte[imageWidth * imageHeight];
		if (paletteSize == 2)
		{
			// two colours: each byte holds a run of ones (high nibble) then a run of zeros (low nibble)
			int pixel = 0;
			while (pixel < imageSize)
			{
				// A byte of 0x35 gives three 1s and then five 0s. The runs must add up exactly to
				// imageSize.
				for (int run = (data[offset] & 240) >> 4; run > 0; run--)
				{
					bitmapMask[pixel++] = 1;
				}

				for (int run = data[offset] & 15; run > 0; run--)
				{
					bitmapMask[pixel++] = 0;
				}

				++offset;
			}
		}
		else
		{
			int bits = 8;
			// paletteSize 2 is handled above, so only 1 reaches this branch.
			if (paletteSize <= 2)
			{
				bits = 1;
			}
			else if (paletteSize <= 4)
			{
				bits = 2;
			}
			else if (paletteSize <= 16)
			{
				bits = 4;
			}

			if (data[offset++] == 0)
			{
				// run-length encoded pixels
				int pixel = 0;
				while (pixel < imageSize)
				{
					byte color;
					int run;
					if (bits == 8)
					{
						color = data[offset++];
						run = (data[offset++] & 255) + 1;
					}
					else
					{
						// The top bits hold the colour and the rest hold run - 1. With 4 bits,
						// 0x3A means colour 3 repeated 11 times. At 8 bits, a run reaches 256.
						color = (byte) ((data[offset] & 255) >> 8 - bits);
						run = (data[offset++] & (1 << 8 - bits) - 1) + 1;
					}

					for (int i = 0; i < run; ++i)
					{
						bitmapMask[pixel++] = color;
					}
				}
			}
			else
			{
				// packed pixels, lowest bits first
				int mask = (1 << bits) - 1;

				for (int i = 0; i < imageSize; ++i)
				{
					// Pixel i starts at bit i * bits. With 2 bits, pixel 5 is in byte 1 at shift
					// 2. The mask strips the sign.
					bitmapMask[i] = (byte) (data[offset + (i * bits >> 3)] >> (i * bits & 7) & mask);
				}
			}
		}
	}

	/**
	 * Rows are cache rows (layer + 2), with 16 ints per entity. Attr 0 is the entity offset, 1 the
	 * width and 2 the height.
	 */
	private int getEntityAttr(int type, int entity, int attr)
	{
		return this.hitBoxes[type][attr + (entity << 4)];
	}
}
