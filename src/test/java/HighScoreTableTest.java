import static org.junit.Assert.*;

import org.junit.Test;

/** Job: High scores shows the local table, or name entry when the last total beats it; back returns. */
public class HighScoreTableTest {
   @Test
   public void tableFromTitleThenNameEntryForANewBest() {
      Play.start();
      Play.openMenu();
      Play.menuTo(3);
      Play.press(Play.FIRE);
      Play.settle();
      assertTrue(Play.screen() instanceof HighScoreScreen);
      assertEquals(1, Play.get(HighScoreScreen.class, "state"));
      Play.press(Play.SOFT_RIGHT);
      Play.settle();
      assertTrue(Play.screen() instanceof TitleScreen);

      GameScreen.setInt(15, 600000);
      Play.openMenu();
      Play.menuTo(3);
      Play.press(Play.FIRE);
      Play.settle();
      assertEquals(0, Play.get(HighScoreScreen.class, "state"));
      assertEquals(600000, GameScreen.getInt(16));
      assertEquals(500000, GameScreen.getInt(17));
   }
}
