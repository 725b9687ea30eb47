/*
 * Starts the first stage and checks that the right soft key pauses, holding elapsedTicks still,
 * and then resumes. It also checks that hideNotify pauses while LEFT is held, and that showNotify
 * clears the held bit 16384 while the stage stays paused until the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: the right soft key pauses and resumes; hiding the canvas pauses, showing it clears held keys. */
public class PauseTest {
   @Test
   public void pauseResumeHideShow() {
      Play.start();
      Play.enterStage();
      Play.press(Play.FIRE);
      Play.press(Play.SOFT_RIGHT);
      assertTrue(Engine.paused);
      int ticks = Play.stageInt("elapsedTicks");
      Play.frames(5);
      assertEquals(ticks, Play.stageInt("elapsedTicks"));
      Play.press(Play.SOFT_RIGHT);
      assertFalse(Engine.paused);
      Play.frames(3);
      assertTrue(Play.stageInt("elapsedTicks") > ticks);

      GameScreen.instance.keyPressed(Play.LEFT);
      Play.frames(2);
      // After two frames, the held LEFT shows as bit 16384.
      assertTrue(GameScreen.isHeld(16384));
      GameScreen.instance.hideNotify();
      assertTrue(Engine.paused);
      GameScreen.instance.showNotify();
      Play.frames(2);
      assertFalse(GameScreen.isHeld(16384));
      ticks = Play.stageInt("elapsedTicks");
      Play.frames(3);
      assertEquals(ticks, Play.stageInt("elapsedTicks"));
      Play.press(Play.SOFT_RIGHT);
      assertFalse(Engine.paused);
   }
}
