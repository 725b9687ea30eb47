/*
 * Starts the game against a local ScoreServer and sets a best score. It then opens the high-score
 * table, submits that score and waits on the screen's state field through each step. It checks the
 * fields stored from the reply before paging back to the title. The two static helpers are also
 * used by SubmitFailTest.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job: the table's left soft key sends the new best to the score server; rank, online table, notice, back. */
public class ScoreSubmitTest {
   /** Starts the game with its score setting pointing at this machine's port. */
   static void startWithServerAt(int port) throws Exception {
      // The game reads Score-Server from a JAD properties file given to Play.start; the assert
      // checks that the value reached the app properties.
      File jad = File.createTempFile("score", ".jad");
      jad.deleteOnExit();
      Files.write(jad.toPath(), ("Score-Server: http://127.0.0.1:" + port + "\n").getBytes());
      Play.start("--propertiesjad", jad.getPath());
      assertEquals("http://127.0.0.1:" + port, Engine.midlet.getAppProperty("Score-Server"));
   }

   static int state() {
      return (Integer)Play.get(HighScoreScreen.class, "state");
   }

   static void waitForState(int state) {
      // A state counts as reached only once Play also reports idle, within ten seconds.
      Play.waitFor(() -> state() == state && Play.idle(), 10000);
   }

   @Test
   public void submitStoresTheAnswerAndShowsRankOnlineTableAndNotice() throws Exception {
      // Port 0 lets the system pick a free port, read back through port().
      ScoreServer server = new ScoreServer(0);
      startWithServerAt(server.port());
      // The value set in slot 15 is expected back in slot 21 once the reply is stored.
      GameScreen.setInt(15, 600000);
      Play.openMenu();
      Play.menuTo(3);
      Play.press(Play.FIRE);
      Play.press(Play.FIRE, 2);
      Play.press(Play.SOFT_LEFT);
      waitForState(1);
      Play.press(Play.SOFT_LEFT);
      // State 3 can pass quickly, so it is awaited without the idle condition before state 4 is.
      Play.waitFor(() -> state() == 3, 5000);
      waitForState(4);
      // With one score stored, the server's reply carries rank 1 and a count of one score; these
      // lines check where the reply was kept.
      assertEquals("AA", GameScreen.getString(5));
      assertEquals(600000, GameScreen.getInt(21));
      assertEquals(0, GameScreen.getInt(26));
      assertEquals("1", GameScreen.getString(11));
      assertEquals("排行榜共有1个成绩", GameScreen.getString(10));

      Play.press(Play.SOFT_RIGHT);
      waitForState(5);
      assertTrue(LocalTableTest.flashes(0));
      Play.press(Play.SOFT_RIGHT);
      waitForState(6);
      Play.press(Play.SOFT_RIGHT);
      Play.settle();
      assertTrue(Play.screen() instanceof TitleScreen);
      server.stop();
   }
}
