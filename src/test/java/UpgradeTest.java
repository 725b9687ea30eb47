import static org.junit.Assert.*;

import org.junit.Test;

/** Job: upgrades raise the card limit and the slot count for their price, up to their caps. */
public class UpgradeTest {
   @Test
   public void upgradesToCapAndMoneyMessages() {
      Play.pausedStage();
      Play.press('9');
      assertEquals(6, Play.phase());
      Play.press('5', 3);
      assertEquals(6, Play.stageInt("cardLimit"));
      assertEquals(900, Play.stageInt("money"));
      Play.press('5');
      assertEquals(Play.message(5), Play.message());
      assertEquals(900, Play.stageInt("money"));
      Play.press(Play.DOWN);
      Play.press('5');
      assertEquals(3, ((int[][])Play.get(Play.screen(), "boardSlots")).length);
      assertEquals(400, Play.stageInt("money"));
      Play.press('5');
      assertEquals(Play.message(0), Play.message());
      Play.press('9');
      assertEquals(1, Play.phase());
   }
}
