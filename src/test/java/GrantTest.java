/*
 * Starts the first stage and checks, through reflected fields, that a tutorial box with three
 * lines opens near tick 15 and holds elapsedTicks still until key 5 closes it. It then checks that
 * the running stage adds goods to bagCounts while showing message 8 and a flash.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: sign grants fill the bag with their flash and message; tutorial events open a box that confirm closes. */
public class GrantTest {
   @Test
   public void grantsAndTutorialBoxes() {
      Play.start();
      ShopStageScreen stage = Play.enterStage();
      Play.press(Play.FIRE);
      Play.waitFor(() -> Play.get(stage, "dialog") != null, 10000);
      assertTrue(Play.stageInt("elapsedTicks") - 15 < 3);
      String[] lines = (String[])Play.get(stage, "tutorialTexts");
      assertEquals(3, lines.length);
      Play.frames(1);
      int elapsed = Play.stageInt("elapsedTicks");
      Play.frames(3);
      assertEquals(elapsed, Play.stageInt("elapsedTicks"));
      Play.press('5');
      assertNull(Play.get(stage, "dialog"));

      byte[] bag = (byte[])Play.get(stage, "bagCounts");
      assertEquals(1, bag[0]);
      // runUntil confirms any later box, so the clock keeps running until the grant lands.
      Play.runUntil(() -> bag[0] == 2, 60000);
      assertEquals(Play.message(8), Play.message());
      assertTrue(Play.stageInt("flashTimer") > 0);
      assertEquals(0, bag[2]);
      Play.runUntil(() -> bag[2] == 1, 60000);
      assertEquals(1, bag[0] - 1 + bag[1]);
   }
}
