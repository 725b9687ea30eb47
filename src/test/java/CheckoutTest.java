import static org.junit.Assert.*;

import org.junit.Test;

/** Job: at the counter the customer pays the cart's sale money after its paying animation. */
public class CheckoutTest {
   @Test
   public void fullCartPaysAtTheCounter() {
      ShopStageScreen stage = Play.pausedStage();
      Play.stockShelves();
      Play.runUntil(() -> Play.board().layerSprites[5].length > 0, 20000);
      Actor customer = Play.board().layerSprites[5][0];
      Actor cart = customer.parent;

      // Type 0 likes group 0: two items a serve fill its cart of twelve on the first aisle.
      Play.runUntil(() -> customer.buffer[1] == 1, 60000);
      assertEquals(12, cart.buffer[2]);
      assertEquals(240, cart.intBuffer[2]);
      assertEquals(1, cart.buffer[1]);
      assertEquals(4, customer.poseId);
      assertEquals(13, Play.board().getTileFrame(cart.posX / 22, cart.posY / 16));
      Actor entrance = (Actor)Play.get(stage, "entranceMarker");
      assertEquals(1, entrance.poseId);
      assertEquals(1000, Play.stageInt("money"));
      assertEquals(6, Play.stageInt("approvalsLeft"));

      Play.runUntil(() -> customer.buffer[1] == 2, 20000);
      assertEquals(1240, Play.stageInt("money"));
      assertEquals(5, Play.stageInt("approvalsLeft"));
      assertEquals(2, cart.buffer[1]);
      Play.runUntil(() -> entrance.poseId == 0, 5000);
   }
}
