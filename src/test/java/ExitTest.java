import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job: Exit saves and ends the MIDlet. */
public class ExitTest {
   @Test
   public void exitSavesAndEndsTheLoop() {
      Play.start();
      GameScreen.setString(3, "EXIT");
      Play.openMenu();
      Play.menuTo(7);
      Play.press(Play.FIRE);
      // The emulator puts its launcher in place of a MIDlet that was destroyed.
      Play.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Engine), 5000);
      assertTrue(Engine.quitting);
      int tick = Engine.frameTick;
      try {
         Thread.sleep(300);
      } catch (InterruptedException e) {
      }
      assertEquals(tick, Engine.frameTick);
      assertEquals(1, Engine.readInt(Engine.readSave(), 0));
      assertTrue(new String(Engine.readSave()).contains("EXIT"));
   }
}
