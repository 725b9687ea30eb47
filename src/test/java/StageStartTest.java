import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job: the intro shows the goal; confirm starts the clock and the scrolling ticker. */
public class StageStartTest {
   @Test
   public void introShowsGoalThenConfirmStarts() {
      Play.start();
      ShopStageScreen stage = Play.enterStage();
      assertEquals(0, Play.phase());
      Play.frames(5);
      assertEquals(0, Play.stageInt("elapsedTicks"));
      assertEquals(1600, Play.stageInt("goalMoney"));
      // The goal panel stands bottom-centred on the middle of the view.
      Image goal = ((ImageGroup)Play.get(stage, "imgTitle")).get(0);
      int[] colour = new int[1];
      goal.getRGB(colour, 0, 1, 0, 0, 1, 1);
      assertEquals(colour[0] & 0xffffff, Play.pixel(Play.shot(), 88, Engine.viewHeight / 2 - 2));

      Play.press(Play.FIRE);
      assertEquals(1, Play.phase());
      assertEquals(((String[])Play.get(stage, "promptTexts"))[1], Play.get(stage, "tickerText"));
      int ticks = Play.stageInt("elapsedTicks");
      int tickerX = Play.stageInt("tickerX");
      Play.frames(4);
      assertTrue(Play.stageInt("elapsedTicks") > ticks);
      assertTrue(Play.stageInt("tickerX") < tickerX);
   }
}
