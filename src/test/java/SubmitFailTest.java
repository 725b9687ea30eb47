import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** Job: a submission cancelled, one with the server stopped, one it refuses: each goes back to the table. */
public class SubmitFailTest {
   /** Whether anything is drawn on the white middle of the view. */
   private static boolean textInTheMiddle() {
      int[] shot = Play.shot();
      for (int y = Engine.viewHeight / 2 - 10; y < Engine.viewHeight / 2 + 10; y++) {
         for (int x = 40; x < 136; x++) {
            if (Play.pixel(shot, x, y) != 0xffffff) {
               return true;
            }
         }
      }
      return false;
   }

   private static void noNetworkThenBack() {
      Play.press(Play.SOFT_LEFT);
      ScoreSubmitTest.waitForState(7);
      Play.press(Play.SOFT_RIGHT);
      ScoreSubmitTest.waitForState(1);
   }

   @Test
   public void cancelledStoppedOrRefusedSubmissionsReturnToTheTable() throws Exception {
      // A server that takes the connection and never answers.
      ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
      ScoreSubmitTest.startWithServerAt(silent.getLocalPort());
      Play.openMenu();
      Play.menuTo(3);
      Play.press(Play.FIRE);
      ScoreSubmitTest.waitForState(1);
      Play.press(Play.SOFT_LEFT);
      ScoreSubmitTest.waitForState(3);
      assertTrue(textInTheMiddle());
      Play.press(Play.SOFT_RIGHT);
      ScoreSubmitTest.waitForState(1);

      silent.close();
      noNetworkThenBack();

      ScoreServer server = new ScoreServer(silent.getLocalPort());
      // A stored token that carries a forged score (pn=1): the server refuses it and answers a new token.
      GameScreen.setString(11, "0&pn=1");
      noNetworkThenBack();
      assertEquals("1", GameScreen.getString(11));
      server.stop();
   }
}
