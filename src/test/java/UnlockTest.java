import static org.junit.Assert.*;

import org.junit.Test;

/** Job: selling 50 of a tier unlocks the group's next tier, once, with the new-goods view and message. */
public class UnlockTest {
   @Test
   public void fiftySoldUnlocksNextTierOnce() {
      ShopStageScreen stage = Play.pausedStage();
      Play.stockShelves();
      byte[] group0 = ((byte[][])Play.get(stage, "shopRows"))[0];
      assertEquals(0, group0[2]);
      Play.runUntil(() -> Play.phase() == 2, 90000);
      assertEquals(50, ((int[][])Play.get(stage, "soldCounts"))[0][0]);
      assertEquals(1, group0[2]);
      assertEquals(Play.message(7), Play.message());
      assertEquals(0, Play.stageInt("shopCursor"));
      assertEquals(1, Play.stageInt("tierCursor"));
      Play.frames(1);
      int elapsed = Play.stageInt("elapsedTicks");
      Play.frames(3);
      assertEquals(elapsed, Play.stageInt("elapsedTicks"));
      Play.press('5');
      assertEquals(1, Play.phase());

      // More of the same tier sold never opens the view again.
      Play.press('1', 2);
      Play.press('0');
      Play.press(Play.LEFT);
      Play.press('5');
      for (int column = 2; column <= 4; column++) {
         Play.cursorTo(column, 1);
         Play.press('5');
      }
      Play.press('3', 2);
      Play.runUntil(() -> ((int[][])Play.get(stage, "soldCounts"))[0][0] > 52 || Play.phase() != 1, 90000);
      assertEquals(1, Play.phase());
   }
}
