/*
 * Measures how far the stage's elapsedTicks advances over a number of frames after each speed key,
 * to check normal, slow, paused and restored speed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: keys 1 and 3 set the speed: paused, slow (every other frame), normal. */
public class SpeedTest {
   private static int ticksOver(int frames) {
      int ticks = Play.stageInt("elapsedTicks");
      Play.frames(frames);
      return Play.stageInt("elapsedTicks") - ticks;
   }

   @Test
   public void speedKeys() {
      Play.start();
      Play.enterStage();
      Play.press(Play.FIRE);
      Play.waitFor(() -> Play.get(Play.screen(), "dialog") != null, 5000);
      Play.press(Play.FIRE);
      assertTrue(ticksOver(20) >= 18);
      Play.press('1');
      int slow = ticksOver(20);
      // Slow advances about every other frame, so 20 frames give roughly 10 ticks; the test allows
      // 8 to 12.
      assertTrue(slow >= 8 && slow <= 12);
      // Two more presses of '1' reach gameSpeed 0; three of '3' then bring it to 2.
      Play.press('1', 2);
      assertEquals(0, (byte)(Byte)Play.get(Play.screen(), "gameSpeed"));
      assertEquals(0, ticksOver(10));
      Play.press('3', 3);
      assertEquals(2, (byte)(Byte)Play.get(Play.screen(), "gameSpeed"));
      assertTrue(ticksOver(10) >= 9);
   }
}
