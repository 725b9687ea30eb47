/*
 * Fills ints 0..26 and bytes 2..17 with known values and chooses New game, checking that menu
 * phase 5 asks first and changes nothing. Key 0 then confirms and leads to a Screen, with ints
 * 1..14 and bytes 2..17 cleared, the other ints kept, byte 0 at 2 and byte 4 of the save at 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: New game asks first; confirming clears ints 1..14 and bytes 2..17, then opens the stage list. */
public class NewGameTest {
   @Test
   public void confirmClearsProgressAndOpensStageList() {
      Play.start();
      for (int i = 0; i < 27; i++) {
         GameScreen.setInt(i, 1000 + i);
      }
      for (int i = 4; i < 18; i++) {
         GameScreen.setByte(i, 2);
      }
      GameScreen.setByte(2, 1);
      Play.openMenu();
      Play.menuTo(1);
      Play.press(Play.FIRE);
      Play.settle();
      assertEquals(5, GameScreen.menuPhase);
      assertTrue(Play.screen() instanceof TitleScreen);
      assertEquals(1001, GameScreen.getInt(1));

      Play.press('0');
      Play.settle();
      assertTrue(Play.screen() instanceof Screen);
      for (int i = 0; i < 27; i++) {
         assertEquals(i >= 1 && i <= 14 ? 0 : 1000 + i, GameScreen.getInt(i));
      }
      for (int i = 2; i < 18; i++) {
         assertEquals(0, GameScreen.getByte(i));
      }
      assertEquals(2, GameScreen.getByte(0));
      assertEquals(0, Engine.readSave()[4]);
   }
}
