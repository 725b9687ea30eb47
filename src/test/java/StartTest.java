/*
 * Boots the game and polls the splash screen and the loading fields until loading ends. It then
 * samples screen pixels until the title prompt has been both shown and hidden. Finally it presses
 * FIRE and polls the menu's slide offset. The loops have no timeout and end only as the running
 * game changes those fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: start, loading bar, title with its blinking prompt, a key slides the main menu in. */
public class StartTest {
   @Test
   public void splashThenLoadingThenTitleThenMenuSlidesIn() {
      Play.boot();
      Play.waitFor(() -> Play.screen() instanceof SplashScreen, 10000);
      Play.waitFor(() -> (Boolean)Play.get(GameScreen.class, "loading"), 10000);
      int seen = 0;
      boolean filling = false;
      while ((Boolean)Play.get(GameScreen.class, "loading")) {
         int progress = (Integer)Play.get(GameScreen.class, "loadProgress");
         // Progress may never go back; filling records that a value strictly between 0 and 100 was
         // seen.
         assertTrue(progress >= seen);
         filling |= progress > 0 && progress < 100;
         seen = progress;
      }
      assertTrue(filling);
      assertEquals(100, Play.get(GameScreen.class, "loadProgress"));
      Play.settle();
      assertTrue(Play.screen() instanceof TitleScreen);

      // The prompt sits centred at viewHeight - 33 and shows 7 frames in 10.
      boolean shown = false, hidden = false;
      // Pixel (5, viewHeight - 33) stands for the background, and the centre pixel at x 88 for the
      // prompt.
      int background = Play.pixel(Play.shot(), 5, Engine.viewHeight - 33);
      while (!(shown && hidden)) {
         boolean prompt = Play.pixel(Play.shot(), 88, Engine.viewHeight - 33) != background;
         shown |= prompt;
         hidden |= !prompt;
      }

      Play.press(Play.FIRE);
      assertEquals(1, (byte)(Byte)Play.get(GameScreen.class, "cursorGroup"));
      boolean sliding = false;
      // Loops until the menu phase is 0 and the offset has reached 28, recording whether an offset
      // between 0 and 28 was seen.
      while (GameScreen.menuPhase != 0 || (Integer)Play.get(GameScreen.class, "slideOffset") != 28) {
         int slide = (Integer)Play.get(GameScreen.class, "slideOffset");
         sliding |= slide > 0 && slide < 28;
      }
      assertTrue(sliding);
      assertEquals(28, Play.get(GameScreen.class, "slideOffset"));
   }
}
