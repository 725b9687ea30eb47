/**
 * Collision boxes of a pose or of the tile kinds: per part a mask and a box in pixels (x, y,
 * width, height) relative to the owner's position.
 */
public final class Pose {
   public int partCount = 0;
   public int[] partMasks = new int[0];
   private byte[][] boxes = new byte[0][];

   /**
    * Every part is a box; the type is kept by the data only.
    */
   public final void addPart(int type, int mask, byte[] box) {
      int[] masks = new int[partCount + 1];
      byte[][] grown = new byte[partCount + 1][];
      System.arraycopy(partMasks, 0, masks, 0, partCount);
      System.arraycopy(boxes, 0, grown, 0, partCount);
      masks[partCount] = mask;
      grown[partCount] = box;
      partMasks = masks;
      boxes = grown;
      ++partCount;
   }

   public final Pose copy() {
      Pose copy = new Pose();
      for (int part = 0; part < partCount; ++part) {
         copy.addPart(0, partMasks[part], new byte[] {boxes[part][0], boxes[part][1], boxes[part][2], boxes[part][3]});
      }
      return copy;
   }

   /**
    * Turns every box by a MIDP transform about the centre (cx, cy), given in 1/64 units.
    */
   public final void transform(int transform, int cx, int cy) {
      for (int part = 0; part < partCount; ++part) {
         int[] box = Engine.mirrorOffsets(partX(part), partY(part), partWidth(part), partHeight(part), cx, cy, transform);
         boxes[part] = new byte[] {(byte)box[0], (byte)box[1], (byte)box[2], (byte)box[3]};
      }
   }

   public final int partX(int part) {
      return boxes[part][0];
   }

   public final int partY(int part) {
      return boxes[part][1];
   }

   public final int partWidth(int part) {
      return boxes[part][2] & 255;
   }

   public final int partHeight(int part) {
      return boxes[part][3] & 255;
   }

   /**
    * Whether box a of first at (x1, y1) meets box b of second at (x2, y2). Strict asks for a shared
    * pixel; otherwise boxes that touch meet too. Empty boxes meet nothing.
    */
   public static final boolean overlap(Pose first, int a, int x1, int y1, Pose second, int b, int x2, int y2, boolean strict) {
      if (a >= first.partCount || b >= second.partCount || first.partWidth(a) == 0 || first.partHeight(a) == 0
       || second.partWidth(b) == 0 || second.partHeight(b) == 0) {
         return false;
      }

      int left = Math.max(x1 + first.partX(a), x2 + second.partX(b));
      int top = Math.max(y1 + first.partY(a), y2 + second.partY(b));
      int right = Math.min(x1 + first.partX(a) + first.partWidth(a), x2 + second.partX(b) + second.partWidth(b));
      int bottom = Math.min(y1 + first.partY(a) + first.partHeight(a), y2 + second.partY(b) + second.partHeight(b));
      return strict ? left < right && top < bottom : left <= right && top <= bottom;
   }
}
