/*
 * Builds a multi-part sprite from a byte blob and a shared image array, then animates, moves and
 * draws it. create first gathers the images into an ImageGroup, then parse reads parts, frames,
 * frame lists and pose boxes, and buildPose fills the extra transform tables whose bits are set.
 * tableIndex picks which transform table draw and refreshPose read. poseId picks a row of
 * frameList and frameId an entry in that row, which framePoses maps to currentPose. Positions live
 * in worldX/worldY and are converted to posX/posY by GeoMath.unitsOf after every move.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {

  public int frame = 0;
  public byte boneCount;
  public byte paletteIndex;
  public ImageGroup sheet;
  public byte layer;
  /**
   * The bounds start inverted (min 127, max -128) so the first expandBounds call replaces all
   * four; they are bytes, so edges outside -128..127 wrap.
   */
  public byte minX = 127;
  public byte minY = 127;
  public byte maxX = -128;
  public byte maxY = -128;
  public byte offsetX = 0;
  public byte offsetY = 0;
  public short posX = 0;
  public short posY = 0;
  public byte tableIndex = 0;
  public boolean visible = true;
  public boolean flipX = true;
  public boolean flipY = true;
  public byte scale;
  public byte animSpeed;
  /**
   * Per-transform tables indexed [transform][part]. parse fills slot 0; buildPose fills slots 1..7
   * only for bits set in the blob's transform mask, so other slots stay null and tableIndex must
   * only name a built slot.
   */
  public byte[][] tileWidth = new byte[8][];
  public byte[][] tileHeight = new byte[8][];
  public byte[][] tileDx = new byte[8][];
  public byte[][] tileDy = new byte[8][];
  public byte[] partImage;
  /**
   * After parse this is the same array as tileFlags[0]; draw reads its flags whatever tableIndex
   * is.
   */
  public byte[] partFlags;
  public byte[][] tileFlags = new byte[8][];
  public Pose currentPose;
  private Pose[][] poseTable = new Pose[8][0];
  /**
   * frameParts holds, for each frame, the part indices it draws; framePoses holds that frame's
   * pose index, where a negative value keeps the previous currentPose.
   */
  private byte[][] frameParts;
  private byte[] framePoses;
  /**
   * One row per animation, each a list of frame indices read as unsigned bytes.
   */
  public byte[][] frameList = new byte[0][];
  public byte poseId = 0;
  public byte frameId = 0;
  /**
   * Scratch arrays sized by the blob's last three bytes; copy duplicates them so each instance
   * keeps its own values. byteBuffer is not allocated here.
   */
  public byte[] buffer;
  public short[] shortBuffer;
  public int[] intBuffer;
  public byte[] byteBuffer;
  public Actor parent;
  public int deltaX;
  public int deltaY;
  public byte stepBits = 4;
  public int worldX;
  public int worldY;
  // tile whose centre the walker last decided at; -1 before the first
  public byte prevCol = -1;
  public byte prevRow = -1;
  // tile flags after applying a transform, indexed [tile flags][transform]
  public static final byte[][] mirrorTable = new byte[][]{
    new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, new byte[]{1, 0, 3, 2, 5, 4, 7, 6},
    new byte[]{2, 3, 0, 1, 6, 7, 4, 5}, new byte[]{3, 2, 1, 0, 7, 6, 5, 4},
    new byte[]{4, 6, 5, 7, 0, 2, 1, 3}, new byte[]{5, 7, 4, 6, 1, 3, 0, 2},
    new byte[]{6, 4, 7, 5, 2, 0, 3, 1}, new byte[]{7, 5, 6, 4, 3, 1, 2, 0}
  };

  /**
   * The header is data[1] groups of two bytes: a start offset added to firstImage, then a count.
   * Images are appended in order, so groups (0,3),(5,2) with firstImage 10 put images
   * 10,11,12,15,16 at sheet indices 0..4.
   */
  private void loadImages(byte[] data, Image[] images, int firstImage) {
    int groupCount = data[1] & 255;
    this.sheet = new ImageGroup();
    int pos = 2;
    while (groupCount > 0) {
      int start = firstImage + (data[pos++] & 255);
      int count = data[pos++] & 255;
      for (int i = 0; i < count; i++) {
        this.sheet.add(images[start + i]);
      }

      --groupCount;
    }

  }

  private void parse(byte[] data) {
    int pos = 2;
    // Skips the image-group header that loadImages read, 2 + 2 per group; with 2 groups the part
    // count is at byte 6.
    pos += (data[1] & 255) << 1;
    int partCount = data[pos++] & 255;
    this.partImage = new byte[partCount];
    this.tileDx[0] = new byte[partCount];
    this.tileDy[0] = new byte[partCount];
    this.tileWidth[0] = new byte[partCount];
    this.tileHeight[0] = new byte[partCount];
    this.tileFlags[0] = new byte[partCount];
    for (int part = 0; part < this.partImage.length; part++) {
      // Each part takes four bytes: sheet image, x offset, y offset, transform flags.
      this.partImage[part] = data[pos++];
      this.tileDx[0][part] = data[pos++];
      this.tileDy[0][part] = data[pos++];
      this.tileFlags[0][part] = data[pos++];
      // flags 4 and above swap width and height
      if (this.tileFlags[0][part] < 4) {
        this.tileWidth[0][part] = (byte) this.sheet.getWidth(this.partImage[part]);
        this.tileHeight[0][part] = (byte) this.sheet.getHeight(this.partImage[part]);
      } else {
        this.tileWidth[0][part] = (byte) this.sheet.getHeight(this.partImage[part]);
        this.tileHeight[0][part] = (byte) this.sheet.getWidth(this.partImage[part]);
      }

      // Only untransformed parts widen the bounds, so getWidth and getHeight describe table 0.
      this.expandBounds(this.tileDx[0][part], this.tileDy[0][part], this.tileWidth[0][part] & 255, this.tileHeight[0][part] & 255);
    }

    // Each frame is a length byte, that many part indices, then its pose byte.
    int frameCount = data[pos++] & 255;
    this.frameParts = new byte[frameCount][];
    this.framePoses = new byte[frameCount];
    for (int i = 0; i < frameCount; i++) {
      byte length = data[pos++];
      this.frameParts[i] = new byte[length];
      System.arraycopy(data, pos, this.frameParts[i], 0, length);
      pos += length;
      this.framePoses[i] = data[pos++];
    }

    int listCount = data[pos++];
    this.frameList = new byte[listCount][];
    for (int i = 0; i < listCount; i++) {
      byte length = data[pos++];
      this.frameList[i] = new byte[length];
      System.arraycopy(data, pos, this.frameList[i], 0, length);
      pos += length;
    }

    // Each pose is a box count followed by five bytes per box: an id, then four bytes handed to
    // Pose.addPart as one box.
    int poseCount = data[pos++];
    this.poseTable[0] = new Pose[poseCount];
    for (int i = 0; i < poseCount; i++) {
      byte boxCount = data[pos++];
      this.poseTable[0][i] = new Pose();
      for (int j = 0; j < boxCount; j++) {
        this.poseTable[0][i].addPart(0, data[pos++], new byte[]{data[pos++], data[pos++], data[pos++], data[pos++]});
      }
    }

    // Bit i for i in 1..7 asks for transform table i; bit 0 is never tested because table 0 always
    // exists.
    int transformMask = data[pos++];
    for (int i = 1; i < 8; i++) {
      if (Engine.hasBit(transformMask, 1 << i)) {
        this.buildPose(i);
      }
    }

    this.partFlags = this.tileFlags[0];
    // The starting pose comes from the first frame of the first list; tableIndex is still 0 here,
    // so table 0 is used.
    if (this.framePoses[this.frameList[0][0] & 255] >= 0) {
      this.currentPose = this.poseTable[this.tableIndex][this.framePoses[this.frameList[0][0] & 255]];
    }

    // One byte holds two values: low nibble scale, high nibble animSpeed. For 0x3A, scale is 10
    // and animSpeed 3.
    this.scale = (byte) (data[pos] & 15);
    this.animSpeed = (byte) ((data[pos++] & 255) >>> 4);
    this.layer = (byte) (data[pos++] & 255);
    this.buffer = new byte[data[pos++]];
    this.shortBuffer = new short[data[pos++]];
    this.intBuffer = new int[data[pos]];
  }

  /**
   * Derives table `transform` from table 0: flags go through mirrorTable, each part box through
   * Engine.mirrorOffsets, which returns dx, dy, width, height, and every pose is copied and
   * transformed. It uses offsetX/offsetY as they are when called, which during parse are still 0.
   */
  private void buildPose(int transform) {
    int partCount = this.tileFlags[0].length;
    this.tileFlags[transform] = new byte[partCount];
    this.tileDx[transform] = new byte[partCount];
    this.tileDy[transform] = new byte[partCount];
    this.tileWidth[transform] = new byte[partCount];
    this.tileHeight[transform] = new byte[partCount];
    for (int i = 0; i < partCount; i++) {
      this.tileFlags[transform][i] = lookupMirror(this.tileFlags[0][i], transform);
      int[] box;
      this.tileDx[transform][i] = (byte) (box = Engine.mirrorOffsets(this.tileDx[0][i], this.tileDy[0][i], this.tileWidth[0][i] & 255, this.tileHeight[0][i] & 255, this.offsetX, this.offsetY, transform))[0];
      this.tileDy[transform][i] = (byte) box[1];
      this.tileWidth[transform][i] = (byte) box[2];
      this.tileHeight[transform][i] = (byte) box[3];
    }

    int poseCount = this.poseTable[0].length;
    this.poseTable[transform] = new Pose[poseCount];
    for (int i = 0; i < poseCount; i++) {
      this.poseTable[transform][i] = this.poseTable[0][i].copy();
      this.poseTable[transform][i].transform(transform, this.offsetX, this.offsetY);
    }

  }

  /**
   * loadImages must run before parse, because parse reads part sizes from the sheet.
   */
  public static final Actor create(byte[] data, Image[] images, int firstImage) {
    Actor actor;
    (actor = new Actor()).loadImages(data, images, firstImage);
    actor.parse(data);
    return actor;
  }

  /**
   * A positive count opens count null slots at index: length 5, index 2, count 2 moves
   * source[2..4] to result[4..6]. A negative count removes -count entries: length 5, index 1,
   * count -2 copies source[3..4] into result[1..2] of a length-3 array. Count 0 returns a plain
   * copy.
   */
  public static final Actor[] insertSlots(Actor[] actors, int index, int count) {
    int length = actors.length;
    Actor[] source = actors;
    Actor[] result = new Actor[length + count];
    System.arraycopy(source, 0, result, 0, index);
    if (count > 0) {
      System.arraycopy(source, index, result, index + count, length - index);
    } else {
      System.arraycopy(source, index - count, result, index, length + count - index);
    }

    return result;
  }

  /**
   * Grows the bounding box to cover the rectangle; results are stored as bytes.
   */
  private void expandBounds(int x, int y, int width, int height) {
    if (x < this.minX) {
      this.minX = (byte) x;
    }

    if (y < this.minY) {
      this.minY = (byte) y;
    }

    if (x + width > this.maxX) {
      this.maxX = (byte) (x + width);
    }

    if (y + height > this.maxY) {
      this.maxY = (byte) (y + height);
    }

  }

  /**
   * Asking for the pose already shown does nothing, so calling this every tick does not restart
   * the animation; a new pose starts at frame 0.
   */
  public final void setPose(int pose) {
    if (this.poseId == pose) {
      return;
    }
    this.poseId = (byte) pose;
    this.frameId = 0;
    this.refreshPose();
  }

  public final void setPoseFrame(int pose, int frameIndex) {
    this.poseId = (byte) pose;
    this.frameId = (byte) frameIndex;
    this.refreshPose();
  }

  /**
   * Steps back one frame and returns false, or returns true without moving when already on frame
   * 0; nextFrame does the same at the last frame. Neither wraps.
   */
  public final boolean prevFrame() {
    if (this.frameId > 0) {
      --this.frameId;
      this.refreshPose();
      return false;
    }

    return true;
  }

  public final boolean nextFrame() {
    if (this.frameId < this.frameList[this.poseId].length - 1) {
      ++this.frameId;
      this.refreshPose();
      return false;
    }

    return true;
  }

  public final void advanceFrame() {
    ++this.frameId;
    // Unlike nextFrame, this loops back to the first frame.
    if (this.frameId >= this.frameList[this.poseId].length) {
      this.frameId = 0;
    }

    this.refreshPose();
  }

  /**
   * Looks up the pose of the current frame in the active transform table; a negative pose entry
   * leaves currentPose as it was.
   */
  private final void refreshPose() {
    byte pose;
    if ((pose = this.framePoses[this.frameList[this.poseId][this.frameId] & 255]) >= 0) {
      this.currentPose = this.poseTable[this.tableIndex][pose];
    }

  }

  /**
   * worldX/worldY keep the fine position and accumulate deltas; posX/posY are recomputed from them
   * each time, so they are never edited directly.
   */
  public final void moveBy(int dx, int dy) {
    this.worldX += dx;
    this.worldY += dy;
    this.posX = (short) GeoMath.unitsOf(this.worldX);
    this.posY = (short) GeoMath.unitsOf(this.worldY);
  }

  public final void moveByVelocity() {
    this.worldX += this.deltaX;
    this.worldY += this.deltaY;
    this.posX = (short) GeoMath.unitsOf(this.worldX);
    this.posY = (short) GeoMath.unitsOf(this.worldY);
  }

  public final void moveTo(int x, int y) {
    this.worldX = x;
    this.worldY = y;
    this.posX = (short) GeoMath.unitsOf(this.worldX);
    this.posY = (short) GeoMath.unitsOf(this.worldY);
  }

  /**
   * Height and width come from the bounds gathered in parse, i.e. from untransformed parts.
   */
  public final int getHeight() {
    return this.maxY - this.minY;
  }

  public final int getWidth() {
    return this.maxX - this.minX;
  }

  private static byte lookupMirror(int flags, int transform) {
    return mirrorTable[flags][transform];
  }

  /**
   * Parts are drawn from the last listed to the first, so the first part of a frame ends up on
   * top. x and y are added to posX/posY as an extra screen offset; a hidden actor draws nothing.
   */
  public final void draw(Graphics graphics, int x, int y) {
    if (this.visible) {
      for (int i = this.frameParts[this.frameList[this.poseId][this.frameId] & 255].length - 1; i >= 0; --i) {
        int part = this.frameParts[this.frameList[this.poseId][this.frameId] & 255][i] & 255;
        this.sheet.drawTransformed(graphics, this.partImage[part] & 255, this.posX + this.tileDx[this.tableIndex][part] + x, this.posY + this.tileDy[this.tableIndex][part] + y, this.partFlags[part]);
      }

    }
  }

  /**
   * Both overlap forms test boxes of currentPose placed at posX/posY; box indices choose which
   * boxes, and strict is passed to Pose.overlap unchanged.
   */
  public static final boolean overlap(Actor first, int firstBox, Actor second, int secondBox, boolean strict) {
    return Pose.overlap(first.currentPose, firstBox, first.posX, first.posY, second.currentPose, secondBox, second.posX, second.posY, strict);
  }

  public static final boolean overlap(Actor actor, int box, Pose pose, int poseBox, int x, int y, boolean strict) {
    return Pose.overlap(actor.currentPose, box, actor.posX, actor.posY, pose, poseBox, x, y, strict);
  }

  /**
   * Layout, frame and pose tables are shared with the source, so changing their contents affects
   * both actors; only the scratch buffers are duplicated. parent, deltaX, deltaY, stepBits and
   * prevCol/prevRow keep their default values in the copy.
   */
  public final Actor copy() {
    Actor copy;
    (copy = new Actor()).sheet = this.sheet;
    copy.layer = this.layer;
    copy.scale = this.scale;
    copy.animSpeed = this.animSpeed;
    copy.posX = this.posX;
    copy.posY = this.posY;
    copy.worldX = this.worldX;
    copy.worldY = this.worldY;
    copy.minX = this.minX;
    copy.maxX = this.maxX;
    copy.minY = this.minY;
    copy.maxY = this.maxY;
    copy.tableIndex = this.tableIndex;
    copy.offsetX = this.offsetX;
    copy.offsetY = this.offsetY;
    copy.flipX = this.flipX;
    copy.flipY = this.flipY;
    copy.visible = this.visible;
    copy.partImage = this.partImage;
    copy.tileFlags = this.tileFlags;
    copy.tileDx = this.tileDx;
    copy.tileDy = this.tileDy;
    copy.tileWidth = this.tileWidth;
    copy.tileHeight = this.tileHeight;
    copy.partFlags = this.partFlags;
    copy.poseTable = this.poseTable;
    copy.currentPose = this.currentPose;
    copy.frameParts = this.frameParts;
    copy.framePoses = this.framePoses;
    copy.frameList = this.frameList;
    copy.poseId = this.poseId;
    copy.frameId = this.frameId;
    if (this.buffer != null) {
      copy.buffer = new byte[this.buffer.length];
      System.arraycopy(this.buffer, 0, copy.buffer, 0, this.buffer.length);
    }

    if (this.shortBuffer != null) {
      copy.shortBuffer = new short[this.shortBuffer.length];
      System.arraycopy(this.shortBuffer, 0, copy.shortBuffer, 0, this.shortBuffer.length);
    }

    if (this.intBuffer != null) {
      copy.intBuffer = new int[this.intBuffer.length];
      System.arraycopy(this.intBuffer, 0, copy.intBuffer, 0, this.intBuffer.length);
    }

    if (this.byteBuffer != null) {
      copy.byteBuffer = new byte[this.byteBuffer.length];
      System.arraycopy(this.byteBuffer, 0, copy.byteBuffer, 0, this.byteBuffer.length);
    }

    return copy;
  }
}
