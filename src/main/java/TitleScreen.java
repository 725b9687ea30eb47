/*
 * Passes every frame and transition call to GameScreen's shared menu code, set up as kind 0 when
 * constructed.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen 2: the title and its menu, kind 0 of GameScreen's menu code.
 */
public final class TitleScreen implements Listener {
   public TitleScreen() {
      GameScreen.initMenu(true, 0);
   }

   public final void update() {
      GameScreen.updateMenu();
   }

   public final void paint(Graphics graphics) {
      GameScreen.paintMenu(graphics);
   }

   public final void setState(int state) {
      // Both the next and the current phase get the given value.
      GameScreen.menuPhaseNext = (byte)state;
      GameScreen.menuPhase = GameScreen.menuPhaseNext;
   }

   public final void init() {
      GameScreen.enterMenuPhase();
   }

   public final void hideNotify() {
   }

   public final void showNotify() {
   }
}
