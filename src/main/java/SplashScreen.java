import javax.microedition.lcdui.Graphics;

/**
 * Screen 1, shown before any resource is loaded: a plain white screen for about two seconds,
 * then the title.
 */
public final class SplashScreen implements Listener {
   private int frames = 0;

   public final void update() {
      if (++frames == 30) {
         GameScreen.changeScreen(2);
      }
   }

   public final void paint(Graphics graphics) {
      GameScreen.fillScreen(graphics, -1);
   }

   public final void setState(int state) {
   }

   public final void init() {
   }

   public final void hideNotify() {
   }

   public final void showNotify() {
   }
}
