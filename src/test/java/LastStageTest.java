import static org.junit.Assert.*;

import org.junit.Test;

/** Job: clearing the last stage marks the game complete for the title. */
public class LastStageTest {
   @Test
   public void lastStageClearedShowsGameComplete() {
      Play.start();
      ShopStageScreen stage = Play.continueStage(13);
      assertEquals(13, Play.get(stage, "stageNo"));
      Play.press(Play.FIRE);
      Play.press('1', 2);
      Play.set(stage, "money", 9000);
      Play.set(stage, "elapsedTicks", 2000);
      Play.press('3', 2);
      Play.runUntil(() -> Play.phase() >= 10, 60000);
      while (Play.phase() != 13) {
         Play.press(Play.FIRE);
      }
      Play.press(Play.FIRE);
      Play.settle();
      assertTrue(GameScreen.needsReset);
      assertEquals(9000, GameScreen.getInt(14));
      assertEquals(13, GameScreen.getByte(3));

      // A new best total: the name entry, the table, then the title with the game-complete text.
      assertTrue(Play.screen() instanceof HighScoreScreen);
      Play.press(Play.SOFT_LEFT, 2);
      Play.press(Play.SOFT_RIGHT);
      Play.settle();
      assertTrue(Play.screen() instanceof TitleScreen);
      assertEquals(6, GameScreen.menuPhase);
      assertFalse(GameScreen.needsReset);
   }
}
