import static org.junit.Assert.*;

import org.junit.Test;

/** Job: after a new best is named, the local table flashes its row; the right soft key goes back. */
public class LocalTableTest {
   /** Whether a row of the shown table changes colour from frame to frame, right of its name. */
   static boolean flashes(int row) {
      int y = (Integer)Play.get(HighScoreScreen.class, "listY") + (Integer)Play.get(HighScoreScreen.class, "rowHeight") * row + 2;
      int first = Play.pixel(Play.shot(), 100, y);
      for (int i = 0; i < 8; i++) {
         Play.frames(1);
         if (Play.pixel(Play.shot(), 100, y) != first) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void newRowFlashesAndBackReturnsToTheTitle() {
      Play.start();
      GameScreen.setInt(15, 200000);
      Play.openMenu();
      Play.menuTo(3);
      Play.press(Play.FIRE);
      Play.press(Play.SOFT_LEFT, 2);
      Play.settle();
      assertEquals(1, Play.get(HighScoreScreen.class, "state"));
      assertTrue(flashes(1));
      assertFalse(flashes(0));
      assertFalse(flashes(2));

      Play.press(Play.SOFT_RIGHT);
      Play.settle();
      assertTrue(Play.screen() instanceof TitleScreen);
   }
}
