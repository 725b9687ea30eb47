/*
 * Opens the sound item from the title menu and presses FIRE through the volume levels. Each step
 * checks the level byte, the item's label index and the saved byte. It then goes Back and checks
 * the save again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: the volume item steps 0..3 and wraps, its label follows, and Back saves the level. */
public class SoundTest {
   @Test
   public void volumeStepsAndBackSaves() {
      Play.start();
      Play.openMenu();
      Play.menuTo(6);
      Play.press(Play.FIRE);
      Play.waitFor(() -> GameScreen.menuPhase == 0, 5000);
      assertEquals(2, (byte)(Byte)Play.get(GameScreen.class, "cursorGroup"));
      // Starting at level 2, three presses give 3, 0, 1, and the label is 10 plus the level.
      int[] levels = {3, 0, 1};
      for (int level : levels) {
         Play.press(Play.FIRE);
         assertEquals(level, GameScreen.getByte(0));
         assertEquals(10 + level, GameScreen.menuItems[2][0]);
      }
      // Byte 27 * 4 of the save still holds 2 while stepping; only Back writes the new level.
      assertEquals(2, Engine.readSave()[27 * 4]);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      Play.waitFor(() -> GameScreen.menuPhase == 0, 5000);
      assertEquals(1, (byte)(Byte)Play.get(GameScreen.class, "cursorGroup"));
      assertEquals(1, Engine.readSave()[27 * 4]);
   }
}
