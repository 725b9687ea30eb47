/**
 * The view, taken from Engine when first used (after the view is sized), and the customers'
 * speeds in 1/64 px per frame. Walkers decide at tile centres (pixel 11 of 22, 8 of 16), so every
 * speed steps onto them: 1 or 2 px a frame.
 */
public interface Layout {
   int VIEW_X = Engine.offsetX;
   int VIEW_Y = Engine.offsetY;
   int VIEW_H = Engine.viewHeight;
   int CLIENT0_SPEED_X = 128;
   int CLIENT0_SPEED_Y = 128;
   int CLIENT1_SPEED_X = 64;
   int CLIENT1_SPEED_Y = 64;
   int CLIENT2_SPEED_X = 128;
   int CLIENT2_SPEED_Y = 64;
   int CLIENT3_SPEED_X = 64;
   int CLIENT3_SPEED_Y = 128;
   int CLIENT4_SPEED_X = 128;
   int CLIENT4_SPEED_Y = 128;
   int CLIENT5_SPEED_X = 64;
   int CLIENT5_SPEED_Y = 64;
   int CLIENT6_SPEED_X = 128;
   int CLIENT6_SPEED_Y = 128;
}
