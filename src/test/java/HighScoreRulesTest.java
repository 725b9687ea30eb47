/*
 * Checks the score rules directly, with the game started once for the class so GameScreen's store
 * exists. It covers the rank enterScore gives a total against a table seeded into ints 16..20,
 * parseConfig reached by reflection, and the padding and hex encoding HttpDownloader gives a key.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the score jobs: the rank of a new total, the server's answer, the score's encoding. */
public class HighScoreRulesTest {
   @BeforeClass
   public static void start() {
      Play.start();
   }

   @Test
   public void enterScoreRanksANewTotalAboveTheFirstLowerScore() {
      int[] table = {500, 400, 300, 200, 100};
      for (int i = 0; i < 5; i++) {
         GameScreen.setInt(16 + i, table[i]);
      }
      // Each pair is a total put in int 15 and its expected rank. 300 ties the third row and ranks
      // 3, below it. 100 ties the last row and gets -1.
      int[][] cases = {{501, 0}, {300, 3}, {101, 4}, {100, -1}};
      for (int[] c : cases) {
         GameScreen.setInt(15, c[0]);
         assertEquals(c[1], HighScoreScreen.enterScore(false, 2, 5, 16, 0, 15, true, false));
      }
      // Passing -1 where 15 was gives -1, whatever int 15 holds.
      assertEquals(-1, HighScoreScreen.enterScore(false, 2, 5, 16, 0, -1, true, false));
   }

   @Test
   public void parseConfigStoresTheTopRowsRankTokenAndNotice() throws Exception {
      HighScoreScreen.enterScore(false, 2, 5, 16, 0, -1, true, false);
      Method parse = HighScoreScreen.class.getDeclaredMethod("parseConfig", String.class);
      parse.setAccessible(true);
      GameScreen.setString(10, "old");
      // The bg rows put upper-cased names in strings 5..9 and scores in ints 21..25. The sixth
      // row, ranked 8, lands in int 26 as 7. The empty ni leaves string 10 as it was.
      assertTrue((Boolean)parse.invoke(null, "bg=1,ann,900;2,bo,800;3,cy,700;4,di,600;5,ed,500;8,me,300#ui=8#st=T9#ni="));
      String[] names = {"ANN", "BO", "CY", "DI", "ED"};
      for (int i = 0; i < 5; i++) {
         assertEquals(names[i], GameScreen.getString(5 + i));
         assertEquals(900 - 100 * i, GameScreen.getInt(21 + i));
      }
      assertEquals(7, GameScreen.getInt(26));
      assertEquals("T9", GameScreen.getString(11));
      assertEquals("old", GameScreen.getString(10));

      // A sixth row ranked 1 gives 0 in int 26, and a non-empty ni replaces string 10.
      assertTrue((Boolean)parse.invoke(null, "bg=1,me,950;2,ann,900;3,bo,800;4,cy,700;5,di,600;1,me,950#ui=1#st=T9#ni=hi"));
      assertEquals(0, GameScreen.getInt(26));
      assertEquals("hi", GameScreen.getString(10));

      // Without bg the answer is false, yet st is still stored.
      assertFalse((Boolean)parse.invoke(null, "#st=T10"));
      assertEquals("T10", GameScreen.getString(11));
      assertFalse((Boolean)parse.invoke(null, ""));
   }

   @Test
   public void randomPadAndXorHexDecodeWithTheKeysDigits() {
      for (int key : new int[] {4821, 7, -7648}) {
         String pad = HttpDownloader.randomPad(key);
         String digits = "";
         for (int i = 1; i < pad.length(); i += 2) {
            digits += pad.charAt(i);
            assertTrue(Character.isDigit(pad.charAt(i + 1)));
         }
         assertTrue(Character.isUpperCase(pad.charAt(0)));
         assertEquals(key, Integer.parseInt(digits));
         // xorHex gives the key XOR the value in hex, so a second XOR with the key returns 600000.
         assertEquals(600000, (int)Long.parseLong(HttpDownloader.xorHex(key, 600000), 16) ^ key);
      }
   }
}
