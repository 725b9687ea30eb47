/*
 * Opens the main menu and checks its item ids and that the bar wraps at both ends. It then checks
 * that Help and About, ids 4 and 5, each open a dialog in menu phase id - 3 that the right soft
 * key closes, with the bar left on that item.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: the main menu wraps at both ends; Help and About open and close, and the menu slides back. */
public class MainMenuTest {
   private static int cursor() {
      return (Byte)Play.get(GameScreen.class, "cursorItem");
   }

   @Test
   public void barWrapsAndDialogsOpenAndClose() {
      Play.start();
      Play.openMenu();
      assertArrayEquals(new byte[] {1, 3, 6, 4, 5, 7}, GameScreen.menuItems[1]);
      Play.press(Play.UP);
      // Up from the first item wraps to the last, index 5.
      assertEquals(5, cursor());
      Play.press(Play.DOWN);
      assertEquals(0, cursor());

      for (int id = 4; id <= 5; id++) {
         Play.menuTo(id);
         Play.press(Play.FIRE);
         Play.settle();
         assertEquals(id - 3, GameScreen.menuPhase);
         assertNotNull(Play.get(GameScreen.class, "menuDialog"));
         Play.press(Play.SOFT_RIGHT);
         Play.menuSettled();
         assertNull(Play.get(GameScreen.class, "menuDialog"));
         assertEquals(28, Play.get(GameScreen.class, "slideOffset"));
         assertEquals(id, GameScreen.menuItems[1][cursor()]);
      }
   }
}
