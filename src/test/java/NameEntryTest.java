/*
 * Reaches name entry by putting a total of 60000 in int 15, then drives the letter grid with keys
 * and reads cursorCol, cursorRow and nameInput by reflection. It checks that the grid wraps both
 * ways and that the left soft key on an empty name puts in a placeholder. Clear removes one
 * letter, or brings the placeholder back when the name is empty, and confirming writes the name
 * and score into the third row and the save.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: name entry for a new best: the grid cursor wraps, up to six letters, clear, placeholder, confirm saves. */
public class NameEntryTest {
   private static void cursorAt(int col, int row) {
      assertEquals(col, Play.get(Play.screen(), "cursorCol"));
      assertEquals(row, Play.get(Play.screen(), "cursorRow"));
   }

   private static String name() {
      return Play.get(Play.screen(), "nameInput").toString();
   }

   @Test
   public void lettersClearAndConfirmSaveTheNameInItsRow() throws Exception {
      Play.start();
      GameScreen.setInt(15, 60000);
      Play.openMenu();
      Play.menuTo(3);
      Play.press(Play.FIRE);
      Play.settle();
      assertEquals(0, Play.get(HighScoreScreen.class, "state"));
      Play.press(Play.LEFT);
      Play.press(Play.UP);
      // Left then up from the top left wraps to column 6, row 3.
      cursorAt(6, 3);
      Play.press(Play.RIGHT);
      Play.press(Play.DOWN);
      cursorAt(0, 0);

      Play.press(Play.SOFT_LEFT);
      assertEquals("SOTODO", name());
      Play.press(Play.CLEAR, 6);
      assertEquals("", name());
      Play.press(Play.CLEAR);
      assertEquals("SOTODO", name());
      Play.press(Play.CLEAR);
      Play.press(Play.DOWN);
      // SOTOD plus one letter makes six, so the second fire adds nothing.
      Play.press(Play.FIRE, 2);
      assertEquals("SOTODH", name());

      Play.press(Play.SOFT_LEFT);
      Play.settle();
      assertEquals(1, Play.get(HighScoreScreen.class, "state"));
      String[] names = {"SO", "TO", "SOTODH", "DO", "GO"};
      int[] scores = {500000, 100000, 60000, 50000, 10000};
      for (int i = 0; i < 5; i++) {
         assertEquals(names[i], GameScreen.getString(i));
         assertEquals(scores[i], GameScreen.getInt(16 + i));
      }
      assertTrue(new String(Engine.readSave(), "ISO-8859-1").contains("SOTODH"));
   }
}
