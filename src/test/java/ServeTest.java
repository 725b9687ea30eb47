import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job: a card hands goods to customers in its reach: one item, two of the liked group, none of the
 * disliked group or into a full cart; the fill bar grows, goods fly, stock falls, an empty slot is
 * cleared and its cards withdrawn.
 */
public class ServeTest {
   private static Actor next(int index) {
      Play.runUntil(() -> Play.board().layerSprites[5].length > 0
         && Play.board().layerSprites[5][Play.board().layerSprites[5].length - 1] != null
         && Play.stageInt("clientsLeft") == 5 - index, 60000);
      Actor[] customers = Play.board().layerSprites[5];
      return customers[customers.length - 1];
   }

   private static void pass(Actor customer) {
      Play.runUntil(() -> customer.posX > 130 || customer.posY > 40, 30000);
   }

   @Test
   public void cardsServeCustomersInReach() {
      Play.pausedStage();
      Play.press('0');
      Play.press(Play.DOWN, 2);
      Play.press('5');
      Play.cursorTo(3, 1);
      Play.press('5');
      Play.press('3', 2);

      // Type 0 neither likes nor dislikes group 2: one item a serve, until its cart is full.
      Actor first = next(0);
      first.buffer[4] = 2;
      boolean flew = false;
      while (first.posX <= 130) {
         flew |= Play.board().layerSprites[0].length > 0;
         Play.runUntil(() -> true, 100);
      }
      assertTrue(flew);
      assertEquals(2, first.parent.buffer[2]);
      assertEquals(48, Play.slot(0)[1]);
      Play.runUntil(() -> first.posY == 72 && first.posX < 150, 20000);
      Play.press('1', 2);
      ScrollLayer view = (ScrollLayer)Play.get(Play.screen(), "mapView");
      int[] shot = Play.shot();
      int barY = view.screenY + first.posY - 42 - view.scrollY;
      assertEquals(0xff0000, Play.pixel(shot, view.screenX + first.posX - 1 - view.scrollX, barY));
      Play.press('3', 2);

      Actor second = next(1);
      pass(second);
      assertEquals(0, second.parent.buffer[2]);

      Actor third = next(2);
      pass(third);
      assertTrue(third.parent.buffer[2] >= 2);
      assertEquals(0, third.parent.buffer[2] % 2);

      // The last unit of stock empties the slot and withdraws its card.
      Play.slot(0)[1] = 1;
      Actor fourth = next(3);
      pass(fourth);
      assertEquals(1, fourth.parent.buffer[2]);
      assertEquals(-1, Play.slot(0)[0]);
      assertEquals(0, Play.slot(0)[1]);
      assertEquals(0, Play.board().layerSprites[4].length);
      assertEquals(0, Play.stageInt("cardsInUse"));
   }
}
