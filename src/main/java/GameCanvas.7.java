import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Skeletal animation: pose evaluation, figure drawing and loading of the animation data.
public final class GameCanvas extends FullCanvas
  implements SoundListener, Runnable, CommandListener {
  public Image[][][] images;
  public boolean active;
  public boolean painted;
  public String[] options;
  public int cycle;
  public boolean paused;
  public boolean scrollPending;
  public int level;
  public int selection;
  public byte[] buffer;
  public int scroll;
  public byte[] headerData;
  public byte[][] sections;
  public int originX;
  public int originY;
  public int viewX;
  public int viewY;
  public int[] points;
  public byte[] lengthBits;
  public byte[] levelBytes;
  public byte[] refValues;
  public byte[] enemyBytes;
  public byte[] itemBytes;
  public byte[] bitstream;
  public byte[] curveData;
  public short[] curveIndex;
  public int[][][] animFrames;
  public int[] offsets;
  public int[][] hitTable;
  public int[][] masks;
  public int[] order;
  public int minX;
  public int maxX;
  public int minY;
  public int maxY;
  public boolean mirrored;
  public static byte[] cacheA;
  public static byte[] cacheB;

  // Flags every record of section 3 whose id matches num.
  private void markRecord(int num) {
    if (sections[3] == null) return;
    // Header bytes 6 and 7 give the offset of a table of 16-bit record-type offsets.
    int base = ((headerData[6] & 0xff) << 8 | headerData[7] & 0xff) + 1;
    int i=0;
    while (i<sections[3].length) {
      int b = sections[3][i]&0x3f;
      int td = (headerData[base+(b<<1)] & 0xff) << 8 | headerData[base+(b<<1)+1] & 0xff;
      byte info = headerData[td];
      // The low 6 bits hold the id; bit 0x40 is the mark.
      if (b == num) sections[3][i] |= 0x40;
      // A record is 7 bytes, plus 2 when the type's info bit 0 is set, or 6 when the record also
      // has bit 0x80 (0x80 >> 5 = 4).
      i+=7+(info&1)*(2+((sections[3][i]&0x80)>>5));
    }
  }

  // Interpolates the 25 joint positions of an animation at the given time (0..65535).
  private void computePose(int anim, int time, boolean mirrored) {
    this.mirrored = mirrored;
    short start = curveIndex[anim];
    int[] partMasks = masks[anim];
    switch (curveData[start] & 0xf) {
      case 0:
        for (; time < 0; time += 65536) {}
        for (; time >= 65536; time -= 65536) {}
        break;
      case 1:
        if (time < 0) {
          time = 0;
        } else if (time >= 65536) {
          time = 65535;
        }
        if ((time <<= 1) >= 65536) {
          time = 65536 - time;
        }
        break;
      case 2:
        if (time < 0) {
          time = 0;
          break;
        }
        if (time >= 65536) {
          time = 65535;
        }
        break;
      default:
        break;
    }
    int keyCount = curveData[start + 1] & 0xff;
    // Looping curves count one extra key so that the search below can reach the wrap-around
    // segment.
    if ((curveData[start] & 0xf) == 0) {
      keyCount++;
    }
    int keyPos = start + 5;
    int keyIndex = 0;
    int k;
    for (k = 1; k < keyCount - 1; k++) {
      int pos = start + 5 + k * 16;
      if (time >= ((curveData[pos + 2] & 0xff) << 8) + (curveData[pos + 3] & 0xff)) {
        keyPos = pos;
        keyIndex = k;
      } else {
        // Jumping k past the end also ends the loop with k != keyCount - 1, which the wrap test
        // below relies on.
        k = keyCount << 1;
      }
    }
    int keyTime = ((curveData[keyPos + 2] & 0xff) << 8) + (curveData[keyPos + 3] & 0xff);
    int nextPos;
    int blend;
    // A looping curve whose time lies past its last key blends back towards the first key over the
    // rest of the 0..65535 range.
    if ((curveData[start] & 0xf) == 0 && k == keyCount - 1) {
      nextPos = start + 5;
      // blend runs 0..255 over the segment. Bit 0x80 marks the second half, where the part mask
      // switches to the next key; e.g. keys at 1000 and 3000 with time 2500 give 1500 * 256 / 2000
      // = 192.
      if (((blend = (time - keyTime << 8) / (65535 - keyTime)) & 0x80) != 0) {
        keyIndex = 0;
      }
    } else {
      nextPos = keyPos + 12 + 4;
      if (((blend = (time - keyTime << 8) / (((curveData[nextPos + 2] & 0xff) << 8) + (curveData[nextPos + 3] & 0xff) - keyTime)) & 0x80) != 0) {
        keyIndex++;
      }
    }
    order = hitTable[0];
    if (partMasks != null) {
      // Each mask entry holds a key index in its high 16 bits and a hitTable row in its low 16
      // bits; the last entry whose key is not after keyIndex decides the draw order.
      int threshold = keyIndex << 16;
      for (int n = 0; n < partMasks.length; n++) {
        if ((partMasks[n] & ~0xffff) <= threshold) {
          order = hitTable[partMasks[n] & 0xffff];
        }
      }
    }
    // Frames are 28 bytes in bitstream: the 5-bit angles start at byte 0 and the length fractions
    // at byte 15.
    int frameA = (((curveData[keyPos] & 0xff) << 8) + (curveData[keyPos + 1] & 0xff)) * 28;
    int frameB = (((curveData[nextPos] & 0xff) << 8) + (curveData[nextPos + 1] & 0xff)) * 28;
    // Skip the 2-byte frame index and 2-byte time; the remaining key bytes hold one 4-bit ease
    // code per joint, high nibble first.
    keyPos += 4;
    int refPos = 0;
    int lengthBitPos = 0;
    int angleBitPos = 0;
    int easeIndex = 0;
    for (int p = 0; p < 25; p++) {
      byte parentA = levelBytes[p << 1];
      byte parentB;
      // A second parent of -1 means the joint is placed by angle and length from parentA, or from
      // (0, 0) with a 16-bit length when parentA is also -1.
      if ((parentB = levelBytes[(p << 1) + 1]) == -1) {
        int length;
        if (parentA != -1) {
          length = refValues[refPos] & 0xff;
          points[p << 1] = points[parentA << 1];
          points[(p << 1) + 1] = points[(parentA << 1) + 1];
          refPos++;
        } else {
          length = (refValues[refPos] & 0xff) << 8 | refValues[refPos + 1] & 0xff;
          points[p << 1] = 0;
          points[(p << 1) + 1] = 0;
          refPos += 2;
        }
        // 5-bit angles of both key frames
        int bitsLeft = 5;
        int angleA = 0;
        int angleB = 0;
        do {
          int avail = 8 - (angleBitPos & 7);
          if (bitsLeft >= avail) {
            angleA |= (bitstream[frameA + (angleBitPos >> 3)] & (1 << avail) - 1) << bitsLeft - avail;
            angleB |= (bitstream[frameB + (angleBitPos >> 3)] & (1 << avail) - 1) << bitsLeft - avail;
            angleBitPos += avail;
            bitsLeft -= avail;
          } else {
            angleA |= bitstream[frameA + (angleBitPos >> 3)] >> avail - bitsLeft & (1 << bitsLeft) - 1;
            angleB |= bitstream[frameB + (angleBitPos >> 3)] >> avail - bitsLeft & (1 << bitsLeft) - 1;
            angleBitPos += bitsLeft;
            bitsLeft = 0;
          }
        } while (bitsLeft != 0);
        int scaledA;
        // A 5-bit angle is in 32nds of a turn, so 8 becomes 64 * 360 >> 8 = 90 degrees.
        int degA = (scaledA = (angleA << 3) * 360) < 0 ? -(-scaledA >> 8) : scaledA >> 8;
        int scaledB;
        int degB = (scaledB = (angleB << 3) * 360) < 0 ? -(-scaledB >> 8) : scaledB >> 8;
        // The bit width is worked out once per joint as floor(log2(length)), e.g. 6 bits for
        // length 100, and then kept in lengthBits.
        if (lengthBits[p] == 0) {
          int rest = length;
          lengthBits[p] = 0;
          for (; rest > 1; rest >>= 1) {
            lengthBits[p]++;
          }
        }
        // length fractions of both key frames, lengthBits[p] bits each
        int lenBitsLeft = lengthBits[p];
        int lenA = 0;
        int lenB = 0;
        do {
          int avail = 8 - (lengthBitPos & 7);
          if (lenBitsLeft >= avail) {
            lenA |= (bitstream[frameA + 15 + (lengthBitPos >> 3)] & (1 << avail) - 1) << lenBitsLeft - avail;
            lenB |= (bitstream[frameB + 15 + (lengthBitPos >> 3)] & (1 << avail) - 1) << lenBitsLeft - avail;
            lengthBitPos += avail;
            lenBitsLeft -= avail;
          } else {
            lenA |= bitstream[frameA + 15 + (lengthBitPos >> 3)] >> avail - lenBitsLeft & (1 << lenBitsLeft) - 1;
            lenB |= bitstream[frameB + 15 + (lengthBitPos >> 3)] >> avail - lenBitsLeft & (1 << lenBitsLeft) - 1;
            lengthBitPos += lenBitsLeft;
            lenBitsLeft = 0;
          }
        } while (lenBitsLeft != 0);
        // A fraction is scaled to 0..256, so with 6 bits the value 63 becomes 256.
        int fracA = (lenA << 8) / ((1 << lengthBits[p]) - 1);
        int fracB = (lenB << 8) / ((1 << lengthBits[p]) - 1);
        int ease = curveData[keyPos + (easeIndex >> 1)] >> ((easeIndex + 1 & 1) << 2) & 0xf;
        int t = blend;
        easeIndex++;
        // Codes 1 and 6 ease in, 2 and 7 ease out, 3 holds the first key, 4 jumps to the second,
        // and 0 and 5 stay linear.
        switch (ease & 7) {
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
        // Codes up to 4 rotate and stretch the bone; codes 5 to 7 move its end point in a straight
        // line.
        if ((ease & 7) <= 4) {
          // interpolate angle and length
          int delta = degB - degA;
          // Bit 8 picks the longer way round, so a 90-degree change is turned into -270.
          if ((ease & 8) == 0) {
            for (; delta < -180; delta += 360) {}
            for (; delta > 180; delta -= 360) {}
          } else {
            for (; delta < 0 && delta > -180 || delta < -360; delta += 360) {}
            for (; delta > 0 && delta < 180 || delta > 360; delta -= 360) {}
          }
          int turn;
          int angle = degA + ((turn = delta * t) < 0 ? -(-turn >> 8) : turn >> 8);
          int stretch;
          int scaledLen;
          int len = (scaledLen = length * (fracA + ((stretch = (fracB - fracA) * t) < 0 ? -(-stretch >> 8) : stretch >> 8))) < 0
                  ? -(-scaledLen >> 8) : scaledLen >> 8;
          points[p << 1] += dirX(angle) * len + 2 >> 2;
          points[(p << 1) + 1] += dirY(angle) * len + 2 >> 2;
        } else {
          // interpolate the end points linearly
          int xA = dirX(degA) * fracA * length + 512 >> 10;
          int yA = dirY(degA) * fracA * length + 512 >> 10;
          int xB = dirX(degB) * fracB * length + 512 >> 10;
          int yB = dirY(degB) * fracB * length + 512 >> 10;
          points[p << 1] += xA + ((xB - xA) + 128 >> 8) * t;
          points[(p << 1) + 1] += yA + ((yB - yA) + 128 >> 8) * t;
        }
      } else {
        // extrapolated from two earlier joints
        points[p << 1] = (points[parentA << 1] << 1) - points[parentB << 1];
        points[(p << 1) + 1] = (points[(parentA << 1) + 1] << 1) - points[(parentB << 1) + 1];
        refPos++;
      }
    }
    // Only x is negated, and only after every joint is built, so each chain is computed
    // unmirrored.
    if (mirrored) {
      for (int p = 0; p < 25; p++) {
        points[p << 1] = -points[p << 1];
      }
    }
  }

  // Draws the 18 body parts of the current pose and updates the figure's bounds.
  private void drawFigure(Graphics graphics) {
    minX = maxX = originX;
    minY = maxY = -originY;
    for (int i = 0; i < 18; i++) {
      int part = order[i];
      int pos = offsets[part];
      byte sprite = enemyBytes[pos++];
      byte flags = enemyBytes[pos++];
      int diffX;
      // Joint coordinates carry 8 fraction bits; this shift rounds toward zero for both signs.
      int dx = (diffX = points[enemyBytes[pos + 1] << 1] - points[enemyBytes[pos] << 1]) < 0 ? -(-diffX >> 8) : diffX >> 8;
      int diffY;
      int dy = (diffY = points[(enemyBytes[pos + 1] << 1) + 1] - points[(enemyBytes[pos] << 1) + 1]) < 0 ? -(-diffY >> 8) : diffY >> 8;
      int lengthSq;
      int length = lengthSq = dx * dx + dy * dy;
      // integer square root by Newton's method
      if (lengthSq > 0) {
        int prev;
        do {
          prev = length;
        } while ((length = length + lengthSq / prev >> 1) < prev && length > 0);
      }
      int ny = -dy;
      int nx = dx;
      int angle;
      if (dx != 0 || ny != 0) {
        // fixed-point arctangent, 5760 units per turn
        for (; nx < 2048 && ny < 2048 && nx > -2048 && ny > -2048; nx <<= 1, ny <<= 1) {}
        for (; nx > 4096 || ny > 4096 || nx < -4096 || ny < -4096; nx >>= 1, ny >>= 1) {}
        int absX = nx > 0 ? nx : -nx;
        int absY;
        int base = (absY = ny > 0 ? ny : -ny) > absX ? 0 : -1440;
        int num = (absY > absX ? nx : ny) << 10;
        int normSq;
        int norm = normSq = nx * nx + ny * ny;
        if (normSq > 0) {
          int prev;
          do {
            prev = norm;
          } while ((norm = norm + normSq / prev >> 1) < prev && norm > 0);
        }
        int ratio = num / norm;
        if (absY > absX) {
          if (ny > 0) {
            base += 2880;
          } else {
            ratio = -ratio;
          }
        } else if (nx > 0) {
          base += 2880;
        } else {
          ratio = -ratio;
        }
        // ratio is the smaller component over the length in 1/1024 units, and the polynomial is
        // the arcsine series x + x³/6 + 3x⁵/40 + 5x⁷/112 (171, 77 and 46 out of 1024). The product
        // has 2^16 per radian, and *3667 >> 18 turns that into about 916.7 units per radian, which
        // is 5760 per turn.
        angle = base + (absY > absX ? -1 : 1) * ((ratio
                * (1024 + (ratio * ratio * (171 + (ratio * ratio * (77 + (ratio * ratio * 46 >> 20)) >> 20)) >> 20)) >> 4)
                * 3667 + 131072 >> 18);
      } else {
        angle = 0;
      }
      int rotation = angle;
      if (angle < 0) {
        // Moves the angle into 0..5759 for the step quantisation below.
        rotation += 5760;
      }
      int centerX;
      int centerY;
      if (part == 14) {
        // Part 14 is centred on joint 7, while parts 8 and 5 take their y from joints 14 and 17.
        // (a + b) * 5 >> 8 is the midpoint times 10 / 256.
        centerX = (points[14] * 10 + 128 >> 8) + originX;
        centerY = (points[15] * 10 + 128 >> 8) - originY;
      } else if (part == 8) {
        centerX = ((points[enemyBytes[pos + 1] << 1] + points[enemyBytes[pos] << 1]) * 5 + 128 >> 8) + originX;
        centerY = 0 + (points[29] * 10 + 128 >> 8) - originY;
      } else if (part == 5) {
        centerX = ((points[enemyBytes[pos + 1] << 1] + points[enemyBytes[pos] << 1]) * 5 + 128 >> 8) + originX;
        centerY = 0 + (points[35] * 10 + 128 >> 8) - originY;
      } else {
        centerX = ((points[enemyBytes[pos + 1] << 1] + points[enemyBytes[pos] << 1]) * 5 + 128 >> 8) + originX;
        centerY = ((points[(enemyBytes[pos + 1] << 1) + 1] + points[(enemyBytes[pos] << 1) + 1]) * 5 + 128 >> 8) - originY;
      }
      // Part 10 does not widen the figure's bounds.
      if (part != 10) {
        if (centerX < minX) {
          minX = centerX;
        }
        if (centerY < minY) {
          minY = centerY;
        }
        if (centerX > maxX) {
          maxX = centerX;
        }
        if (centerY > maxY) {
          maxY = centerY;
        }
      }
      int relX = centerX - viewX;
      int relY = centerY + viewY;
      // World to screen at 96 / 7500 with rounding, centred on 64, with y pointing up; relX 7500
      // lands on 160.
      int screenX = 64 + (relX * 96 + 3750) / 7500;
      int screenY = 64 - (relY * 96 + 3750) / 7500;
      int table = (enemyBytes[sprite << 2] & 0xff) << 8 | enemyBytes[(sprite << 2) + 1] & 0xff;
      pos += 2;
      int bend;
      if ((flags & 1) != 0) {
        int baseX = dx;
        int baseY = dy;
        int rawX;
        int secondX = (rawX = points[enemyBytes[pos + 1] << 1] - points[enemyBytes[pos] << 1]) < 0 ? -(-rawX >> 8) : rawX >> 8;
        int rawY;
        int secondY = (rawY = points[(enemyBytes[pos + 1] << 1) + 1] - points[(enemyBytes[pos] << 1) + 1]) < 0 ? -(-rawY >> 8) : rawY >> 8;
        int secondSq;
        int second = secondSq = secondX * secondX + secondY * secondY;
        if (secondSq > 0) {
          int prev;
          do {
            prev = second;
          } while ((second = second + secondSq / prev >> 1) < prev && second > 0);
        }
        bend = second;
        if (part == 14) {
          if (secondX < 0) {
            bend = -bend;
          }
          if (secondX == 0 && mirrored) {
            bend = -bend;
          }
        } else if (secondX * baseY - secondY * baseX > 0) {
          bend = -bend;
        }
        pos += 2;
      } else {
        bend = 0;
      }
      int third;
      if ((flags & 2) != 0) {
        int rawX;
        int thirdX = (rawX = points[enemyBytes[pos + 1] << 1] - points[enemyBytes[pos] << 1]) < 0 ? -(-rawX >> 8) : rawX >> 8;
        int rawY;
        int thirdY = (rawY = points[(enemyBytes[pos + 1] << 1) + 1] - points[(enemyBytes[pos] << 1) + 1]) < 0 ? -(-rawY >> 8) : rawY >> 8;
        int thirdSq;
        third = thirdSq = thirdX * thirdX + thirdY * thirdY;
        if (thirdSq > 0) {
          int prev;
          do {
            prev = third;
          } while ((third = third + thirdSq / prev >> 1) < prev && third > 0);
        }
      } else {
        third = 0;
      }
      // pick the frame whose measurements are closest to the current pose
      int best = -1;
      // The nearest frame in squared distance over length, third length and bend is chosen.
      // Records are 7 bytes after the count byte: steps, size, 16-bit length, signed bend, third,
      // flipped.
      int bestDist = 999999;
      byte frameCount = itemBytes[table];
      for (int f = 0; f < frameCount; f++) {
        int frameLength = (itemBytes[table + f * 7 + 3] & 0xff) << 8 | itemBytes[table + f * 7 + 4] & 0xff;
        byte frameBend = itemBytes[table + f * 7 + 5];
        int frameThird = itemBytes[table + f * 7 + 6] & 0xff;
        int dist;
        if ((dist = (length - frameLength) * (length - frameLength) + (third - frameThird) * (third - frameThird) + (bend - frameBend) * (bend - frameBend)) < bestDist) {
          best = f;
          bestDist = dist;
        }
      }
      byte steps;
      if (best != -1 && (steps = itemBytes[table + best * 7 + 1]) != 0) {
        boolean flipped;
        int step;
        if (!(flipped = itemBytes[table + best * 7 + 7] != 0)) {
          // Rotation is rounded to one of steps directions, e.g. 8 steps and 5500 give 8, which
          // wraps to 0 below. Flipped frames count the rotation backwards.
          step = (rotation * steps + 2880) / 5760;
        } else {
          step = ((5760 - rotation) * steps + 2880) / 5760;
        }
        if (step == steps) {
          step = 0;
        }
        screenY += 0;
        drawSpriteFrame(graphics, screenX, screenY, sprite, best, itemBytes[table + best * 7 + 2], animFrames, step, flipped);
      }
    }
  }

  private void loadResources2() throws IOException {
    levelBytes = GameMidlet.loadBytes(46);
    refValues = GameMidlet.loadBytes(47);
    itemBytes = GameMidlet.loadBytes(49);
    enemyBytes = GameMidlet.loadBytes(48);
    offsets = new int[18];
    // Part records follow the 48 bytes of 4-byte sprite headers. Each record is sprite, flags, two
    // joint indices, and one more joint pair per set flag bit, matching what drawFigure reads.
    int off = 48; 
    for (int n = 0; n < 18; n++) {
      offsets[n] = off; 
      byte flags = enemyBytes[off + 1]; 
      off += 2; 
      off += 2; 
      if ((flags & 1) != 0) off += 2; 
      if ((flags & 2) != 0) off += 2; 
    }
    bitstream = GameMidlet.loadBytes(50);
    curveIndex = GameMidlet.loadShorts(51);
    curveData = GameMidlet.loadBytes(52);
    setProgress(30);
    byte[] frameData = GameMidlet.loadBytes(53);
    animFrames = new int[24][][];
    int frameIdx = 0, bsPos = 0; 
    for (int part = 0; part < 12; part++) {
      int group = part + 0; 
      int off2 = (enemyBytes[(part<<2) + 0] & 0xff)<<8 | enemyBytes[(part<<2) + 0 + 1] & 0xff; 
      byte count = itemBytes[off2];
      animFrames[group] = new int[count][]; 
      for (int f = 0; f < count; f++) {
        byte size = itemBytes[off2 + f*7 + 2]; 
        boolean wrap = itemBytes[off2 + f*7 + 7] != 0; 
        animFrames[group][f] = new int[size << 2]; 
        // Per frame, frameData holds size * 4 values, a 16-bit length, then that many bitmap
        // bytes; a length of 0 means no bitmap.
        for (int k = 0; k < size<<2; k ++) animFrames[group][f][k] = frameData[bsPos ++]; 
        int len = (frameData[bsPos++] & 0xff)<<8 | frameData[bsPos++] & 0xff; 
        if (len != 0) {
          decodeBitmap(frameData, bsPos); 
          bsPos += len; 
          loadSpriteFrames(24, count, group, f, size, animFrames, wrap); 
        }
        // Progress moves from 30 towards 95 over the frames.
        setProgress(30 + (part * count + f)*65 / (12 * count)); 
      }
    }
    byte[] hitData = GameMidlet.loadBytes(54);
    if (hitData != null){
      int p = 0;
      p++; 
      byte hitCount = hitData[0]; 
      p++; 
      byte hitSize = hitData[1]; 
      hitTable = new int[hitCount][]; 
      for (int h = 0; h < hitCount; h++) {
        byte id = hitData[p++]; 
        // Rows are stored under the id read from the data, not in reading order.
        hitTable[id] = new int[hitSize]; 
        for (int t = 0; t < hitSize; t++) {
          hitTable[id][t] = (int)(hitData[p ++]); 
        }
      }
      order = hitTable[0]; 
      byte maskCount = hitData[p++]; 
      masks = new int[maskCount][]; 
      for (int h = 0; h < maskCount; h++) {
        byte maskLen = hitData[p++]; 
        masks[h] = new int[maskLen]; 
        for (int t = 0; t < maskLen; t++) {
          int hi = (int)hitData[p++]; 
          int lo = (int)hitData[p++]; 
          masks[h][t] = hi<<16 | lo; 
        }
      }
    }
    cacheA = null; 
    cacheB = null; 
  }

}
