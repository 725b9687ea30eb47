import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job: closing time: queuing customers leave upwards, refunds count up and are booked, the
 * statistics and rating follow; a met goal saves the bests, unlocks and chooses the next stage and
 * sends a new best total to the name entry; a missed goal goes back to the title.
 */
public class ClosingTest {
   @Test
   public void metGoalThenMissedGoal() {
      ShopStageScreen stage = Play.pausedStage();
      Play.stockShelves();
      Play.runUntil(() -> Play.phase() == 2, 120000);
      Play.press(Play.FIRE);
      // Stock of group 1 that no card sells: refunded at closing.
      Play.press('#');
      Play.press('0');
      Play.press(Play.DOWN);
      Play.press(Play.LEFT);
      Play.press('5');
      assertArrayEquals(new int[] {3, 50, 0}, Play.slot(1));
      Play.runUntil(() -> Play.phase() == 9, 120000);
      Actor[] customers = Play.board().layerSprites[5];
      int leaving = 0;
      for (Actor customer : customers) {
         leaving += customer.buffer[1] == 3 ? 1 : 0;
      }
      assertEquals(leaving, Play.stageInt("leftoverClients"));
      assertTrue(Play.stageInt("pendingRevenue") > 0);
      Play.runUntil(() -> Play.phase() == 10, 30000);
      int pending = Play.stageInt("pendingRevenue");
      int money = Play.stageInt("money");
      Play.press(Play.FIRE);
      assertEquals(11, Play.phase());
      assertTrue(Play.stageInt("money") > money && Play.stageInt("money") < money + pending);
      Play.press(Play.FIRE);
      assertEquals(12, Play.phase());
      assertEquals(money + pending, Play.stageInt("money"));
      money += pending;
      assertTrue(money >= 1600);
      // No full cart for every customer and some still queuing: no rating point.
      assertEquals(0, Play.stageInt("rating"));
      Play.press(Play.FIRE);
      assertTrue(Play.stageInt("idleTicks") >= 50);

      GameScreen.setInt(20, 1000);
      Play.press(Play.FIRE);
      assertEquals(13, Play.phase());
      Play.press(Play.FIRE);
      Play.settle();
      assertEquals(money, GameScreen.getInt(1));
      assertEquals(1, GameScreen.getByte(2));
      assertEquals(1, GameScreen.getByte(3));
      assertEquals(money, GameScreen.getInt(15));
      assertTrue(Play.screen() instanceof HighScoreScreen);
      assertEquals(0, Play.get(HighScoreScreen.class, "state"));
      assertEquals(money, GameScreen.getInt(20));

      // The name entry, the table, then the stage list: stage 1 is chosen. It misses its goal.
      Play.press(Play.SOFT_LEFT, 2);
      Play.press(Play.SOFT_RIGHT);
      Play.settle();
      assertTrue(Play.screen() instanceof Screen);
      assertEquals(1, ((Screen)Play.screen()).selected);
      Play.press(Play.FIRE);
      Play.settle();
      Play.press(Play.FIRE);
      Play.runUntil(() -> Play.phase() >= 10, 120000);
      Play.press(Play.FIRE, 2);
      assertEquals(12, Play.phase());
      assertEquals(-1, Play.stageInt("rating"));
      Play.press(Play.FIRE, 2);
      Play.settle();
      assertTrue(Play.screen() instanceof TitleScreen);
      assertEquals(0, GameScreen.getInt(2));
      assertEquals(1, GameScreen.getByte(3));
   }
}
