/*
 * Buys one item on a paused stage, then walks the in-game menu through Back, help, sound, restart
 * and quit. After each step it asserts the menu, money, phase, slot or screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: the in-game menu: back resumes as it was, help, sound, restart, quit to the title. */
public class StageMenuTest {
   @Test
   public void menuBackHelpSoundRestartQuit() {
      ShopStageScreen stage = Play.pausedStage();
      Play.press('0');
      Play.press('5');
      Play.press(Play.SOFT_LEFT);
      Play.menuSettled();
      // menuTo selects by these ids, so 4 opens help, 6 sound, 19 restart and 18 quit.
      assertArrayEquals(new byte[] {9, 19, 6, 4, 18}, GameScreen.menuItems[1]);
      Play.press(Play.FIRE);
      Play.settle();
      assertNull(GameScreen.menuItems);
      assertNotNull(Play.get(stage, "mapView"));
      // Money 1000 and phase 1 show that Back resumed the stage as it was.
      assertEquals(1000, Play.stageInt("money"));
      assertEquals(1, Play.phase());

      Play.press(Play.SOFT_LEFT);
      Play.menuTo(4);
      Play.press(Play.FIRE);
      Play.settle();
      assertEquals(1, GameScreen.menuPhase);
      Play.press(Play.SOFT_RIGHT);
      Play.menuTo(6);
      Play.press(Play.FIRE);
      Play.menuSettled();
      Play.press(Play.FIRE);
      assertEquals(3, GameScreen.getByte(0));
      Play.press(Play.SOFT_RIGHT);
      Play.menuTo(19);
      Play.press(Play.FIRE);
      Play.settle();
      // Restart keeps the same stage object but resets it: phase 0, money back to 1500, slot 0
      // empty.
      assertSame(stage, Play.screen());
      assertNull(GameScreen.menuItems);
      assertEquals(0, Play.phase());
      assertEquals(1500, Play.stageInt("money"));
      assertEquals(-1, Play.slot(0)[0]);

      Play.press(Play.SOFT_LEFT);
      Play.menuTo(18);
      Play.press(Play.FIRE);
      Play.settle();
      assertTrue(Play.screen() instanceof TitleScreen);
   }
}
