import static org.junit.Assert.*;

import org.junit.Test;

/** Job: the cursor moves tile by tile within the board, held keys repeat, the view follows, shelves show their reach. */
public class CursorTest {
   @Test
   public void cursorMovesViewFollowsShelvesHighlight() {
      ShopStageScreen stage = Play.pausedStage();
      assertEquals(4, Play.stageInt("playerCol"));
      assertEquals(2, Play.stageInt("playerRow"));
      Play.press(Play.LEFT);
      assertEquals(3, Play.stageInt("playerCol"));
      ScrollLayer view = (ScrollLayer)Play.get(stage, "mapView");
      assertEquals(0, view.scrollX);

      Play.hold(Play.RIGHT, 16);
      assertEquals(9, Play.stageInt("playerCol"));
      assertEquals(220 - 176, view.scrollX);
      Play.press(Play.RIGHT);
      assertEquals(9, Play.stageInt("playerCol"));
      Play.press(Play.DOWN, 9);
      assertEquals(11, Play.stageInt("playerRow"));
      assertEquals(192 - view.viewHeight, view.scrollY);

      // A shelf serving the row below lights the floor tile below it; one serving both rows, both.
      Play.cursorTo(4, 1);
      Actor[] lights = Play.board().layerSprites[2];
      assertEquals(1, lights.length);
      assertEquals(4, lights[0].posX / 22);
      assertEquals(2, lights[0].posY / 16);
      Play.press(Play.DOWN, 2);
      assertEquals(2, Play.board().layerSprites[2].length);
      Play.press(Play.DOWN);
      assertEquals(0, Play.board().layerSprites[2].length);
   }
}
