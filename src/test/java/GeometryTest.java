import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules: images placed in boxes by anchor and transform, repeated over rectangles, glyph numbers; pose boxes turned and met. */
public class GeometryTest {
   private static final int RED = 0xff0000, BLUE = 0x0000ff, GREEN = 0x00ff00, WHITE = 0xffffff;
   private static Image canvas;

   @BeforeClass
   public static void startGame() {
      Play.start();
   }

   /** A group of w x h images, each of one colour with its top-left pixel red. */
   private static ImageGroup marked(int... whc) {
      ImageGroup group = new ImageGroup();
      for (int i = 0; i < whc.length; i += 3) {
         int[] pixels = new int[whc[i] * whc[i + 1]];
         java.util.Arrays.fill(pixels, 0xff000000 | whc[i + 2]);
         pixels[0] = 0xffff0000;
         group.add(Image.createRGBImage(pixels, whc[i], whc[i + 1], false));
      }
      return group;
   }

   private static Graphics clear() {
      canvas = Image.createImage(40, 40);
      return canvas.getGraphics();
   }

   private static int at(int x, int y) {
      int[] pixel = new int[1];
      canvas.getRGB(pixel, 0, 1, x, y, 1, 1);
      return pixel[0] & 0xffffff;
   }

   private static void assertPixels(int color, int... xy) {
      for (int i = 0; i < xy.length; i += 2) {
         assertEquals("(" + xy[i] + ", " + xy[i + 1] + ")", color, at(xy[i], xy[i + 1]));
      }
   }

   @Test
   public void drawInBoxPlacesByAnchorAndTurnsSwapTheSize() {
      ImageGroup images = marked(6, 4, BLUE);
      images.drawInBox(clear(), 0, 10, 10, 20, 20, 0, Graphics.RIGHT | Graphics.BOTTOM);
      assertPixels(RED, 24, 26);
      assertPixels(BLUE, 29, 29, 25, 26);
      assertPixels(WHITE, 23, 26, 30, 29, 29, 30, 24, 25);

      // TRANS_ROT90: 4 x 6, centred at (18, 17), the red corner turned to the top right.
      images.drawInBox(clear(), 0, 10, 10, 20, 20, 5, Graphics.HCENTER | Graphics.VCENTER);
      assertPixels(RED, 21, 17);
      assertPixels(BLUE, 18, 17, 18, 22);
      assertPixels(WHITE, 17, 17, 22, 17, 18, 16, 18, 23);
   }

   @Test
   public void fillRepeatsTheTurnedImageFromTheTopLeftWithinTheRect() {
      Graphics g = clear();
      g.setClip(0, 0, 12, 40);
      // 3 x 2 turned by TRANS_ROT90 steps 2 across and 3 down, its red corner at the top right.
      marked(3, 2, BLUE).fill(g, 0, 5, 5, 20, 7, 5);
      assertEquals(0, g.getClipX());
      assertEquals(12, g.getClipWidth());
      assertEquals(40, g.getClipHeight());
      assertPixels(RED, 6, 5, 8, 5, 10, 5, 6, 8, 10, 11);
      assertPixels(BLUE, 5, 5, 7, 5, 11, 7, 11, 11, 5, 10);
      assertPixels(WHITE, 4, 5, 5, 4, 12, 5, 5, 12);
   }

   @Test
   public void drawNumberPlacesGlyphsAndSkipsTheRest() {
      ImageGroup glyphs = marked(2, 5, BLUE, 3, 5, GREEN, 4, 6, BLUE);
      // "2,1": glyphs 4 and 3 wide, spacing 1, no glyph for ','; 8 x 6 at the bottom right of 20 x 10.
      Engine.drawNumber(clear(), glyphs, '0', 1, "2,1", 0, 0, 20, 10, Graphics.RIGHT | Graphics.BOTTOM);
      assertPixels(RED, 12, 4, 17, 4);
      assertPixels(BLUE, 15, 9);
      assertPixels(GREEN, 19, 8);
      assertPixels(WHITE, 11, 4, 16, 4, 20, 4, 12, 3, 17, 9);
   }

   /** A 22 x 16 tile with a red box (2, 3, 5, 4), drawn turned about its centre: the red is the turned box. */
   @Test
   public void mirrorOffsetsTurnABoxAsTheImageTurns() {
      int[] pixels = new int[22 * 16];
      for (int i = 0; i < pixels.length; i++) {
         pixels[i] = i % 22 >= 2 && i % 22 < 7 && i / 22 >= 3 && i / 22 < 7 ? 0xffff0000 : 0xff0000ff;
      }
      ImageGroup tile = new ImageGroup();
      tile.add(Image.createRGBImage(pixels, 22, 16, false));
      for (int t = 0; t < 8; t++) {
         // The centre (11, 8) lands on (20, 20): the box's (x, y) on (x + 9, y + 12).
         tile.drawTransformed(clear(), 0, t < 4 ? 9 : 12, t < 4 ? 12 : 9, t);
         int[] box = Engine.mirrorOffsets(2, 3, 5, 4, 11 << 6, 8 << 6, t);
         for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
               boolean inside = x - 9 >= box[0] && x - 9 < box[0] + box[2] && y - 12 >= box[1] && y - 12 < box[1] + box[3];
               assertEquals("transform " + t + " at " + x + ", " + y, inside, at(x, y) == RED);
            }
         }
      }
   }

   @Test
   public void poseTurnsACopyAboutACentreIn64ths() {
      Pose tile = new Pose();
      tile.addPart(0, 1, new byte[] {2, 3, 5, 4});
      Pose mirrored = tile.copy();
      mirrored.transform(2, 11 << 6, 8 << 6);
      assertArrayEquals(new int[] {15, 3, 5, 4}, box(mirrored, 0));
      assertArrayEquals(new int[] {2, 3, 5, 4}, box(tile, 0));
      // TRANS_ROT90 puts the box above the tile: a negative y.
      tile.transform(5, 11 << 6, 8 << 6);
      assertArrayEquals(new int[] {12, -1, 4, 5}, box(tile, 0));
   }

   private static int[] box(Pose pose, int part) {
      return new int[] {pose.partX(part), pose.partY(part), pose.partWidth(part), pose.partHeight(part)};
   }

   @Test
   public void overlapStrictNeedsASharedPixelLooseAcceptsTouching() {
      Pose a = new Pose();
      a.addPart(0, 1, new byte[] {-5, -5, 10, 10});
      Pose b = new Pose();
      b.addPart(0, 1, new byte[] {0, 0, 4, 4});
      b.addPart(0, 1, new byte[] {0, 0, 0, 4});
      assertTrue(Pose.overlap(a, 0, 0, 0, b, 0, 4, -8, true));
      assertFalse(Pose.overlap(a, 0, 0, 0, b, 0, 5, -9, true));
      assertTrue(Pose.overlap(a, 0, 0, 0, b, 0, 5, -9, false));
      assertFalse(Pose.overlap(a, 0, 0, 0, b, 0, 6, 0, false));
      assertFalse(Pose.overlap(a, 0, 0, 0, b, 1, 0, 0, false));
      assertFalse(Pose.overlap(a, 0, 0, 0, b, 2, 0, 0, false));
   }
}
