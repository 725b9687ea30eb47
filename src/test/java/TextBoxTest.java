/*
 * Builds TextBox objects directly and feeds one update per frame through the static key fields. It
 * reads the private lines and scrollOffset fields to check layout, wrapping, the room kept for the
 * bar and each mode's scroll, paging and finish. Box heights are whole line steps less two, so
 * line counts map straight onto offsets.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Rules: TextBox layout splits, wraps and makes room for a scrollbar; modes 0, 1 and 2 scroll,
 * page and finish. The game loop is stopped first, so the test alone sets the published key masks.
 */
public class TextBoxTest {
   /** The small font's line step, and a width that holds "abcd" exactly. */
   private static int step, width;

   @BeforeClass
   public static void startAndStopTheLoop() {
      Play.start();
      // Setting quitting and waiting until the current MIDlet is no longer the Engine ends the
      // loop that would otherwise overwrite the key fields.
      Engine.quitting = true;
      Play.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Engine), 5000);
      Engine.setFont(8);
      step = Engine.lineGap + 2;
      width = Engine.stringWidth("abcd");
   }

   private static TextBox box(int mode, int lines, String text) {
      // A height of lines * step - 2 holds exactly that many lines; for example, 2 lines take 2 *
      // step - 2 pixels.
      TextBox box = new TextBox(mode, width, lines * step - 2, 0, 0, 0, 0);
      box.layout(text);
      return box;
   }

   private static String[] lines(TextBox box) {
      return (String[])Play.get(box, "lines");
   }

   private static int offset(TextBox box) {
      return (Integer)Play.get(box, "scrollOffset");
   }

   /** One frame with these keys pressed and held; the offset after it, or -1000 once finished. */
   private static int frame(TextBox box, int pressed, int held) {
      // Both fields are static, so each call replaces whatever the previous frame left.
      GameScreen.pressedKeys = pressed;
      GameScreen.heldKeys = held;
      return box.update() ? -1000 : offset(box);
   }

   @Test
   public void layoutSplitsOnBothSeparatorsAndWrapsTheOverflowingCharacter() {
      TextBox box = box(1, 9, "ab|cd\nabcdef\n");
      // Both '|' and '\n' end a line, "abcdef" wraps after the four characters the width holds,
      // and the trailing newline leaves an empty last line.
      assertArrayEquals(new String[] {"ab", "cd", "abcd", "ef", ""}, lines(box));
      box.layout("");
      assertEquals(0, lines(box).length);
      // Empty text gives no lines and finishes on the first update.
      assertEquals(-1000, frame(box, 0, 0));
   }

   @Test
   public void modeZeroMakesRoomForTheBarOnlyWhenTheTextIsTaller() {
      TextBox box = box(0, 2, "abcd\nx");
      assertArrayEquals(new String[] {"abcd", "x"}, lines(box));
      // Two lines fit a two-line box, so no bar room is kept; a third line narrows the clip by 5,
      // and "abcd" then splits across two lines.
      assertEquals(width, box.clipWidth);
      box.layout("abcd\nx\ny");
      assertEquals(width - 5, box.clipWidth);
      String[] lines = lines(box);
      assertEquals(4, lines.length);
      assertEquals("abcd", lines[0] + lines[1]);
   }

   @Test
   public void modeZeroScrollsWithinTheTextAndPageDownAtTheBottomFinishes() {
      TextBox box = box(0, 2, "1\n2\n3\n4\n5\n6");
      int down = box.keyMasks[1], up = box.keyMasks[0], pageDown = box.keyMasks[3], pageUp = box.keyMasks[2];
      assertEquals(0, frame(box, up, 0));
      for (int line = 1; line <= 5; line++) {
         // Each down press moves one step until the offset stops at 4 * step, which is six lines
         // less the two shown.
         assertEquals(Math.min(line, 4) * step, frame(box, down, 0));
      }
      // Page down at the bottom finishes the box; page up then moves back two lines.
      assertEquals(-1000, frame(box, pageDown, 0));
      assertEquals(2 * step, frame(box, pageUp, 0));
      assertEquals(0, frame(box, pageUp, 0));
      assertEquals(2 * step, frame(box, pageDown, 0));
      // A held key repeats only after more than five held frames.
      for (int held = 0; held < 6; held++) {
         // Six held frames leave the offset at 2 * step; the seventh moves it up one step.
         assertEquals(2 * step, frame(box, 0, up));
      }
      assertEquals(step, frame(box, 0, up));
   }

   @Test
   public void modeOnePagesAndFinishesPastTheLastPage() {
      TextBox box = box(1, 2, "1\n2\n3\n4\n5");
      int next = box.keyMasks[3];
      assertEquals(0, frame(box, 0, 0));
      // Each press moves a page of two lines; past the last page, at 4 * step, the next press
      // finishes.
      assertEquals(2 * step, frame(box, next, 0));
      assertEquals(4 * step, frame(box, next, 0));
      assertEquals(-1000, frame(box, next, 0));
   }

   @Test
   public void modeTwoScrollsInFromBelowAndFinishesOnceTheTextHasPassed() {
      TextBox box = box(2, 3, "1\n2");
      int view = 3 * step - 2, text = 2 * step - 2;
      // Mode 2 starts with the text just below the view and rises one pixel a frame. Holding the
      // first mask stops it, and holding the second adds 4 more pixels.
      assertEquals(-view, offset(box));
      assertEquals(-view + 1, frame(box, 0, 0));
      assertEquals(-view + 1, frame(box, 0, box.keyMasks[0]));
      assertEquals(-view + 5, frame(box, 0, box.keyMasks[1]));
      int frames = 1;
      while (frame(box, 0, 0) != -1000) {
         frames++;
      }
      // From -view + 5 at one pixel a frame, the offset reaches the text's height after view +
      // text - 5 frames, which is when the box finishes; the offset is then back at -view.
      assertEquals(view + text - 5, frames);
      assertEquals(-view, offset(box));
   }
}
