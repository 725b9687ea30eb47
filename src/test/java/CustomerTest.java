import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job: customers arrive on time with their carts, follow the aisles and the arrows, and leave the board. */
public class CustomerTest {
   private static boolean onBoard(Actor customer) {
      return Arrays.asList(Play.board().layerSprites[5]).contains(customer);
   }

   @Test
   public void customersArriveWalkAndLeave() {
      Play.start();
      ShopStageScreen stage = Play.enterStage();
      Play.press(Play.FIRE);
      Play.runUntil(() -> Play.board().layerSprites[5].length > 0, 20000);
      assertTrue(Play.stageInt("elapsedTicks") >= 30);
      assertEquals(5, Play.stageInt("clientsLeft"));
      Actor first = Play.board().layerSprites[5][0];
      Actor cart = first.parent;
      assertSame(first, cart.parent);
      assertSame(cart, Play.board().layerSprites[6][0]);
      assertEquals(33, first.posX);

      // Down from the door, then right along the first aisle, the cart ahead.
      Play.runUntil(() -> first.posX > 60, 20000);
      assertEquals(40, first.posY);
      assertEquals(40, cart.posY);
      assertEquals(first.posX + 8, cart.posX);

      // An arrow pointing up where the aisle turns sends the next customer back out of the door.
      Play.press('1', 2);
      ((byte[])Play.get(stage, "bagCounts"))[2] = 1;
      Play.press('7');
      Play.press(Play.DOWN, 2);
      Play.press('5');
      Play.cursorTo(1, 2);
      Play.press('5');
      Play.press(Play.DOWN);
      assertEquals(10, Play.board().getTileFrame(1, 2));
      Play.press('3', 2);
      Play.runUntil(() -> Play.board().layerSprites[5].length > 1, 20000);
      Actor second = Play.board().layerSprites[5][1];
      Play.runUntil(() -> !onBoard(second), 30000);
      assertTrue(second.posY < 0);

      // The first walks the aisles, passes the counter with an empty cart, and leaves at the bottom.
      Play.runUntil(() -> first.buffer[1] == 2, 60000);
      assertEquals(1500, Play.stageInt("money"));
      Play.runUntil(() -> !onBoard(first), 30000);
      assertTrue(first.posY > 192);
   }
}
