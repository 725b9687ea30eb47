import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Rules at the menu's edges: any key opens it from the prompt, keys are ignored while it slides,
 * back in the main menu returns to the prompt, and leaving the sound submenu (back key or Back
 * item) puts the bar on Sound.
 */
public class MenuEdgesTest {
   private static int value(String name) {
      return ((Number)Play.get(GameScreen.class, name)).intValue();
   }

   private static void key(int keyCode) {
      GameScreen.instance.keyPressed(keyCode);
      GameScreen.instance.keyReleased(keyCode);
   }

   @Test
   public void promptSlideBackAndSubmenuReturn() {
      Play.start();
      // The back key is a key like any other at the prompt.
      Play.press(Play.SOFT_RIGHT);
      assertEquals(1, value("cursorGroup"));
      Play.waitFor(() -> value("slideOffset") > 0, 5000);
      key(Play.DOWN);
      Play.frames(2);
      assertEquals(3, GameScreen.menuPhase);
      Play.menuSettled();
      assertEquals(0, value("cursorItem"));

      Play.press(Play.SOFT_RIGHT);
      Play.menuSettled();
      assertEquals(0, value("cursorGroup"));
      assertEquals(0, value("slideOffset"));

      Play.openMenu();
      int[][] leave = {{Play.SOFT_RIGHT}, {Play.DOWN, Play.FIRE}};
      for (int[] keys : leave) {
         Play.menuTo(6);
         Play.press(Play.FIRE);
         Play.menuSettled();
         assertEquals(2, value("cursorGroup"));
         for (int keyCode : keys) {
            Play.press(keyCode);
         }
         Play.menuSettled();
         assertEquals(1, value("cursorGroup"));
         int item = value("cursorItem");
         assertEquals(6, GameScreen.menuItems[1][item]);
         assertEquals(value("menuItemBaseY") - (GameScreen.menuItems[1].length - item) * 28, value("currentScrollY"));
      }
   }
}
