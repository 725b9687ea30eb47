import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs: Continue appears once a later stage was reached and opens the stage list; the list stays
 * within 0..highest reached, held keys repeat after five frames, back returns to the title, and
 * confirm saves the choice and opens the stage.
 */
public class StageListTest {
   private static int selected() {
      return ((Screen)Play.screen()).selected;
   }

   @Test
   public void continueOpensStageList() {
      Play.start();
      Play.openMenu();
      assertEquals(1, GameScreen.menuItems[1][0]);
      // A later stage reached: the title built next lists Continue first.
      GameScreen.setByte(3, 4);
      Play.menuTo(3);
      Play.press(Play.FIRE);
      Play.press(Play.SOFT_RIGHT);
      Play.settle();
      Play.openMenu();
      assertEquals(2, GameScreen.menuItems[1][0]);
      Play.press(Play.FIRE);
      Play.settle();
      assertTrue(Play.screen() instanceof Screen);

      Play.press(Play.UP);
      assertEquals(0, selected());
      Play.press(Play.DOWN, 5);
      assertEquals(4, selected());
      Play.hold(Play.UP, 4);
      assertEquals(3, selected());
      Play.hold(Play.UP, 12);
      assertEquals(0, selected());

      Play.press(Play.SOFT_RIGHT);
      Play.settle();
      assertTrue(Play.screen() instanceof TitleScreen);

      Play.openMenu();
      Play.press(Play.FIRE);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.settle();
      assertTrue(Play.screen() instanceof ShopStageScreen);
      assertEquals(1, GameScreen.getByte(2));
      assertEquals(1, Engine.readSave()[27 * 4 + 2]);
   }
}
