import javax.microedition.lcdui.Graphics;

/**
 * A screen as GameScreen runs it: update and paint once a frame, setState and init on a
 * transition, hideNotify and showNotify when the canvas is hidden and shown again.
 */
public interface Listener {
   void update();

   void paint(Graphics graphics);

   void setState(int state);

   void init();

   void hideNotify();

   void showNotify();
}
