import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. startApp creates GameScreen once and runs its loop on a thread of its own; the
 * MIDlet is destroyed when the loop ends. It also holds the state and helpers every screen shares:
 * the view, the clocks, the resources and paks, the save record, text and drawing.
 */
public final class Engine extends MIDlet implements Runnable {
   public static Engine midlet;
   public static boolean quitting = false;
   public static boolean paused = false;
   public static int frameDelay = 66;
   // Display size, and the 176 x viewHeight view centred on it at offsetX, offsetY.
   public static int screenWidth;
   public static int screenHeight;
   public static int viewHeight;
   public static int offsetX;
   public static int offsetY;
   // frameTick counts loop frames; frameCount is the stage's own clock.
   public static int frameTick;
   public static int frameCount;
   // Percent the loading bar moves towards.
   public static int loadProgress;
   public static byte[][] packEntries;
   public static Random random = new Random();
   public static Font font = Font.getDefaultFont();
   public static int lineGap = font.getHeight();
   // Preloaded resources by name: byte[] for raw files, byte[][] for paks.
   private static Hashtable resources = new Hashtable();

   protected void startApp() {
      if (midlet == null) {
         midlet = this;
         new GameScreen();
         new Thread(this).start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      quitting = true;
   }

   public void run() {
      GameScreen.instance.update();
      notifyDestroyed();
   }

   public static int random(int min, int max) {
      return min + Math.abs(random.nextInt() % (max - min + 1));
   }

   /**
    * Type 0 is a pak, type 1 a raw file. loadProgress moves from..to over the load.
    */
   public static void addResource(String name, int type, int from, int to) {
      loadProgress = from;
      resources.put(name, type == 0 ? (Object)readPack(name) : readResource(name));
      loadProgress = to;
   }

   public static byte[] readResource(String name) {
      Object cached = resources.get(name);
      if (cached instanceof byte[]) {
         return (byte[])cached;
      }

      try {
         InputStream input = Engine.class.getResourceAsStream(name);
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] chunk = new byte[4096];
         for (int count; (count = input.read(chunk)) > 0; ) {
            output.write(chunk, 0, count);
         }
         input.close();
         return output.toByteArray();
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * A pak is a big-endian short entry count, then each entry as an int length and its bytes.
    */
   private static byte[][] readPack(String name) {
      Object cached = resources.get(name);
      if (cached instanceof byte[][]) {
         return (byte[][])cached;
      }

      byte[] data = readResource(name);
      byte[][] entries = new byte[readShort(data, 0)][];
      for (int index = 0, offset = 2; index < entries.length; ++index) {
         entries[index] = new byte[readInt(data, offset)];
         System.arraycopy(data, offset + 4, entries[index], 0, entries[index].length);
         offset += 4 + entries[index].length;
      }
      return entries;
   }

   public static byte[][] openPack(String name) {
      return packEntries = readPack(name);
   }

   public static void closePack() {
      packEntries = null;
   }

   public static byte[] packData(int index) {
      return packEntries[index];
   }

   public static byte[] readEntry(String name, int index) {
      return readPack(name)[index];
   }

   public static Image loadImage(int index) {
      return Image.createImage(packEntries[index], 0, packEntries[index].length);
   }

   public static Image loadImage(String name, int index) {
      openPack(name);
      Image image = loadImage(index);
      closePack();
      return image;
   }

   public static short readShort(byte[] data, int offset) {
      return (short)((data[offset] << 8) | (data[offset + 1] & 255));
   }

   public static int readInt(byte[] data, int offset) {
      return (readShort(data, offset) << 16) | (readShort(data, offset + 2) & 65535);
   }

   public static short[] toShorts(byte[] data) {
      short[] values = new short[data.length >> 1];
      for (int index = 0; index < values.length; ++index) {
         values[index] = readShort(data, index << 1);
      }
      return values;
   }

   public static String decodeText(byte[] data) {
      try {
         return data == null ? null : new String(data, "UTF-8");
      } catch (IOException e) {
         return null;
      }
   }

   public static String[] split(String text, char separator) {
      Vector parts = new Vector();
      int start = 0;
      for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
         parts.addElement(text.substring(start, end));
      }
      parts.addElement(text.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   /**
    * Groups the digits in threes: 1234567 gives "1,234,567".
    */
   public static String formatNumber(int value) {
      StringBuffer text = new StringBuffer(String.valueOf(value));
      for (int index = text.length() - 3; index > (value < 0 ? 1 : 0); index -= 3) {
         text.insert(index, ',');
      }
      return text.toString();
   }

   public static boolean hasBit(int value, int mask) {
      return (value & mask) != 0;
   }

   public static int setBits(int value, int bits, int mask, int shift) {
      return value & ~mask | bits << shift & mask;
   }

   public static int setFlag(int value, boolean set, int mask) {
      return set ? value | mask : value & ~mask;
   }

   /**
    * The box (x, y, w, h) under a MIDP transform about the centre (cx, cy), given in 1/64 units.
    * Returns the new x, y, width and height; transforms 4..7 swap width and height.
    */
   public static int[] mirrorOffsets(int x, int y, int w, int h, int cx, int cy, int transform) {
      cx >>= 6;
      cy >>= 6;
      int left = x - cx;
      int top = y - cy;
      int right = left + w;
      int bottom = top + h;
      if (transform >= 4) {
         int swap = left;
         left = top;
         top = swap;
         swap = right;
         right = bottom;
         bottom = swap;
      }
      // After the swap, bit 1 of 0..3 and bit 0 of 4..7 mirror x; the other bit mirrors y.
      if (((transform >= 4 ? transform : transform >> 1) & 1) != 0) {
         int swap = left;
         left = -right;
         right = -swap;
      }
      if (((transform >= 4 ? transform >> 1 : transform) & 1) != 0) {
         int swap = top;
         top = -bottom;
         bottom = -swap;
      }
      return new int[] {left + cx, top + cy, right - left, bottom - top};
   }

   public static byte[] readSave() {
      try {
         RecordStore store = RecordStore.openRecordStore("save", true);
         byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
         store.closeRecordStore();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   public static void writeSave(byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore("save", true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * size is a Font.SIZE_* value: 8 is small.
    */
   public static void setFont(int size) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
      lineGap = font.getHeight();
   }

   public static int stringWidth(String text) {
      return font.stringWidth(text);
   }

   // Top-left of a width x height item placed in the box (x, y, w, h) by a Graphics anchor.
   private static int[] place(int width, int height, int x, int y, int w, int h, int anchor) {
      return new int[] {
         (anchor & Graphics.RIGHT) != 0 ? x + w - width : (anchor & Graphics.HCENTER) != 0 ? x + (w - width >> 1) : x,
         (anchor & Graphics.BOTTOM) != 0 ? y + h - height : (anchor & Graphics.VCENTER) != 0 ? y + (h - height >> 1) : y};
   }

   /**
    * Style 256 puts a shadow of color2 under the text.
    */
   public static void drawText(Graphics g, String text, int color, int color2, int x, int y, int w, int h, int style, int anchor) {
      int[] at = place(font.stringWidth(text), font.getHeight(), x, y, w, h, anchor);
      g.setFont(font);
      if ((style & 256) != 0) {
         g.setColor(color2);
         g.drawString(text, at[0] + 1, at[1] + 1, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(color);
      g.drawString(text, at[0], at[1], Graphics.TOP | Graphics.LEFT);
   }

   /**
    * One glyph image per character, index char - base; characters without a glyph are skipped.
    */
   public static void drawNumber(Graphics g, ImageGroup glyphs, int base, int spacing, String text, int x, int y, int w, int h, int anchor) {
      int width = -spacing;
      int height = 0;
      for (int index = 0; index < text.length(); ++index) {
         int glyph = text.charAt(index) - base;
         if (glyph >= 0 && glyph < glyphs.count()) {
            width += glyphs.getWidth(glyph) + spacing;
            height = Math.max(height, glyphs.getHeight(glyph));
         }
      }
      int[] at = place(width, height, x, y, w, h, anchor);
      for (int index = 0; index < text.length(); ++index) {
         int glyph = text.charAt(index) - base;
         if (glyph >= 0 && glyph < glyphs.count()) {
            glyphs.draw(g, glyph, at[0], at[1]);
            at[0] += glyphs.getWidth(glyph) + spacing;
         }
      }
   }

   /**
    * The alpha is in the top byte: 0 draws nothing, 255 fills, anything between blends.
    */
   public static void fillBox(Graphics g, int x, int y, int w, int h, int argb) {
      if (argb >>> 24 == 255) {
         g.setColor(argb);
         g.fillRect(x, y, w, h);
      } else if (argb >>> 24 != 0 && w > 0 && h > 0) {
         int[] pixels = new int[w * h];
         for (int index = 0; index < pixels.length; ++index) {
            pixels[index] = argb;
         }
         g.drawRGB(pixels, 0, w, x, y, w, h, true);
      }
   }

   public static void fillBorder(Graphics g, int x, int y, int w, int h, int thickness, int argb) {
      fillBox(g, x, y, w, thickness, argb);
      fillBox(g, x, y + h - thickness, w, thickness, argb);
      fillBox(g, x, y + thickness, thickness, h - (thickness << 1), argb);
      fillBox(g, x + w - thickness, y + thickness, thickness, h - (thickness << 1), argb);
   }

   public static void drawImageInBox(Graphics g, Image image, int x, int y, int w, int h, int transform, int anchor) {
      int[] at = transform < 4 ? place(image.getWidth(), image.getHeight(), x, y, w, h, anchor) : place(image.getHeight(), image.getWidth(), x, y, w, h, anchor);
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, at[0], at[1], Graphics.TOP | Graphics.LEFT);
   }

   public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int dx, int dy) {
      if (w > 0 && h > 0) {
         g.drawRegion(image, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * The image, transformed, repeated over the rectangle from its top-left corner.
    */
   public static void drawImageRect(Graphics g, Image image, int x, int y, int w, int h, int transform) {
      int stepX = transform < 4 ? image.getWidth() : image.getHeight();
      int stepY = transform < 4 ? image.getHeight() : image.getWidth();
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(x, y, w, h);
      for (int tileY = y; tileY < y + h; tileY += stepY) {
         for (int tileX = x; tileX < x + w; tileX += stepX) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, tileX, tileY, Graphics.TOP | Graphics.LEFT);
         }
      }
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}
