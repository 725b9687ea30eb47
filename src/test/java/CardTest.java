/*
 * Buys tier 0 stock and places cards on columns 4 to 6 of row 1. It then checks each card's reach
 * mask, the refusal of a fourth card with message 6, and replacing a card with stock from slot 1.
 * Last, it removes a card and checks that the counts drop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: cards on shelves, their reach masked by the shelf, the card limit, remove, replace and cancel. */
public class CardTest {
   @Test
   public void placeLimitRemoveReplaceCancel() {
      Play.pausedStage();
      Play.press('0');
      Play.press('5');
      for (int column = 4; column <= 6; column++) {
         Play.cursorTo(column, 1);
         Play.press('5');
      }
      Actor[] cards = Play.board().layerSprites[4];
      assertEquals(3, cards.length);
      assertEquals(3, Play.slot(0)[2]);
      // Tier 0 reaches a diamond; the top shelf serves only the rows below it.
      byte[] reach = new byte[25];
      // In the 5 × 5 mask, 16 to 18 are row 3 columns 1 to 3 and 22 is row 4 column 2. This is
      // only the lower half of the diamond.
      reach[16] = reach[17] = reach[18] = reach[22] = 1;
      assertArrayEquals(reach, cards[0].byteBuffer);

      Play.cursorTo(7, 1);
      Play.press('5');
      assertEquals(Play.message(6), Play.message());
      assertEquals(3, Play.board().layerSprites[4].length);

      Play.cursorTo(4, 1);
      Play.press('5');
      assertEquals(7, Play.phase());
      assertArrayEquals(new byte[] {1, 0, 0, 1}, (byte[])Play.get(Play.screen(), "cursorMask"));
      Play.press(Play.DOWN);
      assertEquals(1, Play.phase());

      Play.press('#');
      Play.press('0');
      Play.press(Play.DOWN);
      Play.press('5');
      Play.press('5');
      assertArrayEquals(new byte[] {1, 1, 0, 1}, (byte[])Play.get(Play.screen(), "cursorMask"));
      Play.press(Play.LEFT);
      cards = Play.board().layerSprites[4];
      assertEquals(3, cards.length);
      assertEquals(1, cards[2].buffer[1]);
      // posX / 22 gives tile column 4, the card that was replaced.
      assertEquals(4, cards[2].posX / 22);
      assertEquals(2, Play.slot(0)[2]);
      assertEquals(1, Play.slot(1)[2]);

      Play.cursorTo(5, 1);
      Play.press('5');
      Play.press(Play.UP);
      assertEquals(2, Play.board().layerSprites[4].length);
      assertEquals(2, Play.stageInt("cardsInUse"));
      // Removing the card returns it to slot 0: its count falls from 2 to 1.
      assertEquals(1, Play.slot(0)[2]);
   }
}
