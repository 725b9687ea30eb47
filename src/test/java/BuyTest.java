/*
 * Drives a paused stage through key presses. It opens the shop with 0, moves the group and tier
 * cursors, and buys with 5. It then moves the board cursor with # and buys into the same slot
 * again. Finally it tries another group and leaves with *.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: buying 50 of a goods tier into an empty slot, its messages, the slot keys, restocking where it stands. */
public class BuyTest {
   @Test
   public void buyPicksGroupTierAndSlot() {
      Play.pausedStage();
      Play.press('0');
      assertEquals(3, Play.phase());
      Play.press(Play.DOWN);
      assertEquals(1, Play.stageInt("shopCursor"));
      Play.press(Play.UP);
      Play.press(Play.RIGHT);
      assertEquals(1, Play.stageInt("tierCursor"));
      Play.press('5');
      assertEquals(Play.message(3), Play.message());
      assertEquals(1500, Play.stageInt("money"));

      Play.press(Play.LEFT);
      Play.press('5');
      assertEquals(1000, Play.stageInt("money"));
      // The tier 0 buy takes 500: money goes from 1500 to 1000 and slot 0 holds 50.
      assertArrayEquals(new int[] {0, 50, 0}, Play.slot(0));
      assertEquals(1, Play.phase());

      Play.press('#');
      assertEquals(1, Play.stageInt("boardCursor"));
      Play.press('0');
      Play.press('5');
      // The second buy adds 50 more to the same slot, not slot 1.
      assertArrayEquals(new int[] {0, 100, 0}, Play.slot(0));
      assertEquals(-1, Play.slot(1)[0]);
      assertEquals(500, Play.stageInt("money"));
      assertEquals(3, Play.phase());

      Play.press(Play.DOWN);
      Play.press('5');
      assertEquals(Play.message(0), Play.message());
      // This buy shows message 0 and leaves money at 500.
      assertEquals(500, Play.stageInt("money"));
      Play.press('*');
      assertEquals(0, Play.stageInt("boardCursor"));
      assertEquals(4, Play.phase());
   }
}
