import static org.junit.Assert.*;

import org.junit.Test;

/** Job: on a filled slot, restock adds 50 for their cost; return refunds half the stock's cost and empties it. */
public class RestockTest {
   @Test
   public void restockThenReturn() {
      Play.pausedStage();
      Play.press('0');
      Play.press('5');
      Play.press('0');
      assertEquals(4, Play.phase());
      Play.press('5');
      assertEquals(500, Play.stageInt("money"));
      assertEquals(100, Play.slot(0)[1]);
      Play.press(Play.RIGHT);
      assertEquals(1, Play.stageInt("stockOption"));
      Play.press('5');
      assertEquals(1000, Play.stageInt("money"));
      assertArrayEquals(new int[] {-1, 0, 0}, Play.slot(0));
      assertEquals(1, Play.phase());
   }
}
