/*
 * Drives a paused shop stage through the sign-bag phase with key presses. It reads the floor
 * through the board's tile frames and the bag through its private bagCounts array. The test also
 * writes to that array to grant an arrow.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: the sign bag, placing signs on the floor, picking up, replacing and rotating arrows. */
public class SignTest {
   private static int kind(int column, int row) {
      return Play.board().getTileFrame(column, row);
   }

   @Test
   public void bagPlacePickUpReplaceRotate() {
      ShopStageScreen stage = Play.pausedStage();
      // The array is read live, so later asserts see the counts change as signs are placed and
      // picked up.
      byte[] bag = (byte[])Play.get(stage, "bagCounts");
      Play.press('7');
      assertEquals(5, Play.phase());
      Play.press(Play.DOWN, 3);
      assertEquals(0, Play.stageInt("bagCursor"));
      Play.press('5');
      Play.cursorTo(5, 2);
      Play.press('5');
      // Placing turns tile (5, 2) into frame 8 and spends the only sign in bag slot 0.
      assertEquals(8, kind(5, 2));
      assertEquals(0, bag[0]);
      Play.press(Play.RIGHT);
      Play.press('5');
      // A second placement with that slot empty shows message 4 and leaves tile (6, 2) bare.
      assertEquals(Play.message(4), Play.message());
      assertEquals(0, kind(6, 2));

      // An arrow, as the stage's grants give one: replace the sign with it, then turn it clockwise.
      bag[2] = 1;
      Play.press('7');
      Play.press(Play.DOWN, 2);
      Play.press('5');
      Play.press(Play.LEFT);
      Play.press('5');
      assertEquals(8, Play.phase());
      Play.press(Play.LEFT);
      assertEquals(10, kind(5, 2));
      assertEquals(1, bag[0]);
      assertEquals(0, bag[2]);
      // Each RIGHT press turns the arrow once, and after four turns it is back at frame 10; only
      // the first turned position is solid.
      boolean[] solid = {true, false, false, false};
      int[] kinds = {12, 11, 12, 10};
      for (int i = 0; i < 4; i++) {
         Play.press(Play.RIGHT);
         assertEquals(kinds[i], kind(5, 2));
         assertEquals(solid[i], Play.board().isSolid(5, 2));
      }
      Play.press(Play.DOWN);
      assertEquals(1, Play.phase());
      Play.press('5');
      assertArrayEquals(new byte[] {1, 0, 1, 1}, (byte[])Play.get(stage, "cursorMask"));
      // UP picks the arrow up: the tile clears and bag slot 2 gets it back.
      Play.press(Play.UP);
      assertEquals(0, kind(5, 2));
      assertEquals(1, bag[2]);
   }
}
