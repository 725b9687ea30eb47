/*
 * Reads menu.pak, highscore.pak and stageinfo.pak through Engine's pack calls. openPack leaves the
 * entries in Engine.packEntries, where loadImage and packData reach them by index, until closePack
 * clears them. loadImage with a path and readEntry each read one entry and leave no pack open.
 * Texts decode and split on a separator, and numbers read big-endian.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules: a pak is a short count, then int-sized entries; images, texts and big-endian numbers read from them. */
public class PakTest {
   @BeforeClass
   public static void startGame() {
      Play.start();
   }

   @Test
   public void entriesAreImagesAndTexts() {
      assertSame(Engine.openPack("/menu.pak"), Engine.packEntries);
      assertEquals(39, Engine.packEntries.length);
      Image bar = Engine.loadImage(5);
      assertEquals(77, bar.getWidth());
      assertEquals(24, bar.getHeight());
      assertArrayEquals(new String[] {"关于", "便利店经营游戏", "版本 1.0"}, Engine.split(Engine.decodeText(Engine.packData(35)), '\n'));
      Engine.closePack();
      assertNull(Engine.packEntries);

      Image title = Engine.loadImage("/menu.pak", 7);
      assertEquals(176, title.getWidth());
      assertEquals(220, title.getHeight());
      assertNull(Engine.packEntries);

      String[] lines = Engine.split(Engine.decodeText(Engine.readEntry("/highscore.pak", 56)), '\n');
      assertEquals(13, lines.length);
      assertEquals("上传中：", lines[7]);
      assertEquals("无法连接网络，请稍后再试。", lines[12]);
      assertNull(Engine.decodeText(null));
      // Empty fields at both ends and between the commas are kept, making five fields.
      assertArrayEquals(new String[] {"", "a", "", "b", ""}, Engine.split(",a,,b,", ','));
   }

   @Test
   public void numbersAreBigEndian() {
      short[] stage = Engine.toShorts(Engine.readEntry("/stageinfo.pak", 13));
      assertArrayEquals(new short[] {41, 55, 125, 0, 1, 0, 3, 6, 2, 5}, java.util.Arrays.copyOf(stage, 10));
      assertEquals(Engine.readEntry("/stageinfo.pak", 13).length / 2, stage.length);

      // A PNG: its signature, then the header's width 176 (0xb0) and height 220 (0xdc).
      byte[] png = Engine.readEntry("/menu.pak", 7);
      // The signature bytes 0x89 0x50 read as one short, and with 0x4e 0x47 as one int.
      assertEquals((short)0x8950, Engine.readShort(png, 0));
      assertEquals(0x89504e47, Engine.readInt(png, 0));
      assertEquals(176, Engine.readInt(png, 16));
      assertEquals(220, Engine.readInt(png, 20));
      // 0x00 0x01 0x80 0x00 reads as 0x18000, so the 0x80 byte is not sign-extended.
      assertEquals(0x18000, Engine.readInt(new byte[] {0, 1, (byte)0x80, 0}, 0));
   }
}
