/*
 * Loads level 0 once into a shared TileMap and checks several things: its parsed size, tiles and
 * actors, the tile bit setters on a separate map, a customer copy moving against walls, and a
 * viewport scrolled through many positions painting the same pixels as one placed directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the stage's board: level and actor parsing, tile bits, walker collisions, scrolling. */
public class BoardRulesTest {
   private static TileMap board;
   private static byte[] placements;

   @BeforeClass
   public static void startAndLoad() {
      Play.start();
      board = new TileMap();
      // loadLevel returns the placement bytes, whose first byte is the count of placed actors.
      placements = board.loadLevel(0);
   }

   @Test
   public void levelAndActorsParse() {
      assertEquals(10, board.mapCols);
      assertEquals(12, board.mapRows);
      // Ten columns of 22 px give 220.
      assertEquals(220, board.pixelWidth);
      assertEquals(1, board.getTileFrame(0, 0));
      assertEquals(6, board.getTileFrame(4, 1));
      assertEquals(13, board.getTileFrame(1, 10));
      assertEquals(15, board.getTileFrame(1, 11));
      assertNotNull(board.tileLayers[2]);
      // The player, the entrance marker and the exit marker.
      assertEquals(3, placements[0]);
      Actor customer = board.sprites[5];
      assertEquals(6, customer.frameList.length);
      assertEquals(1, customer.currentPose.partMasks[0]);
      assertEquals(-11, customer.currentPose.partX(0));
      assertEquals(16, customer.currentPose.partHeight(0));
      assertEquals(-7, customer.minX);
      assertEquals(22, customer.getHeight());
      assertEquals(8, board.sprites[3].frameList[2].length);
   }

   @Test
   public void tileBitsKeepTypeKindAndSolidApart() {
      // A fresh map keeps these writes out of the shared board that the other tests read.
      TileMap map = new TileMap();
      map.loadLevel(0);
      map.setTileFrame(12, 3, 2);
      map.setTileType(5, 3, 2);
      map.setSolid(true, 3, 2);
      assertEquals(12, map.getTileFrame(3, 2));
      assertEquals(5, map.getTileType(3, 2));
      assertEquals(2, map.getTileVariant(3, 2));
      map.setSolid(false, 3, 2);
      // Clearing the solid flag zeroes the variant but leaves the frame and the type bits.
      assertEquals(0, map.getTileVariant(3, 2));
      assertEquals(12, map.getTileFrame(3, 2));
   }

   @Test
   public void walkersStopAtWallsAndPassAlongAisles() {
      // A copy, so moving it leaves the board's own sprite where it was.
      Actor walker = board.sprites[5].copy();
      // Centre of tile (1, 2): a wall to the left, the aisle to the right.
      walker.moveTo(33 << 6, 40 << 6);
      walker.deltaX = -128;
      // Blocked on the left: the 0x02 bit comes back and x stays at 33.
      assertEquals(0x02, board.moveSprite(walker, -1, false));
      assertEquals(33, walker.posX);
      walker.deltaX = 128;
      assertEquals(0, board.moveSprite(walker, -1, false));
      // A speed of 128 is 2 px a frame, so x goes from 33 to 35.
      assertEquals(35, walker.posX);
      // Up from (1, 2) is floor, down is a shelf.
      walker.moveTo(33 << 6, 40 << 6);
      walker.deltaX = 0;
      walker.deltaY = 128;
      assertEquals(0x04, board.moveSprite(walker, -1, false));
      assertEquals(40, walker.posY);
   }

   /**
    * Draws the layer onto a 176 × 100 image and reads back its ARGB pixels for comparison.
    */
   private static int[] paint(ScrollLayer layer) {
      Image image = Image.createImage(176, 100);
      layer.paint(image.getGraphics());
      int[] pixels = new int[176 * 100];
      image.getRGB(pixels, 0, 176, 0, 0, 176, 100);
      return pixels;
   }

   @Test
   public void scrollingRepaintsAcrossTheWrap() {
      ScrollLayer moved = board.addViewport();
      moved.setSize(176, 100);
      // Steps of 7 up to 294 move the view across the layer's wrap many times before the final
      // position.
      for (int step = 0; step <= 300; step += 7) {
         moved.centerOn(step, step * 2 / 3);
      }
      moved.centerOn(120, 90);
      // centerOn puts the point at the view's middle: 120 − 88 = 32 and 90 − 50 = 40.
      assertEquals(120 - 88, moved.scrollX);
      assertEquals(90 - 50, moved.scrollY);
      ScrollLayer fresh = board.addViewport();
      fresh.setSize(176, 100);
      fresh.centerOn(120, 90);
      assertArrayEquals(paint(fresh), paint(moved));
      moved.centerOn(1000, -5);
      // Clamped to the board: 220 − 176 = 44 on the right and 0 at the top.
      assertEquals(220 - 176, moved.scrollX);
      assertEquals(0, moved.scrollY);
   }
}
