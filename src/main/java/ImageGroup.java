/*
 * Holds images in the order they are added and draws one by that index. It can draw the image
 * plainly at its top-left, under a MIDP transform, placed in a box by an anchor, or repeated over
 * a rectangle. The last two hand the work to Engine's helpers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An ordered list of images, drawn by index. Transforms are the MIDP Sprite.TRANS_* values 0..7;
 * 4 and up swap width and height.
 */
public final class ImageGroup {
   private final Vector images = new Vector();

   public final void add(Image image) {
      images.addElement(image);
   }

   public final Image get(int index) {
      return (Image)images.elementAt(index);
   }

   public final int count() {
      return images.size();
   }

   public final int getWidth(int index) {
      return get(index).getWidth();
   }

   public final int getHeight(int index) {
      return get(index).getHeight();
   }

   public final void draw(Graphics graphics, int index, int x, int y) {
      graphics.drawImage(get(index), x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawTransformed(Graphics graphics, int index, int x, int y, int transform) {
      Image image = get(index);
      // The whole image is the source region, so the transform turns all of it.
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawInBox(Graphics graphics, int index, int x, int y, int w, int h, int transform, int anchor) {
      // The box placement uses the swapped size for transforms 4 and up.
      Engine.drawImageInBox(graphics, get(index), x, y, w, h, transform, anchor);
   }

   public final void fill(Graphics graphics, int index, int x, int y, int w, int h, int transform) {
      Engine.drawImageRect(graphics, get(index), x, y, w, h, transform);
   }
}
