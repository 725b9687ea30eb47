/*
 * Wraps a string into lines that fit a width, then shows them in a clipped box in one of three
 * scroll modes. layout must run before paint and update: it splits the text, and in mode 0 it
 * splits again 5 pixels narrower once the lines exceed maxHeight, leaving room for a scrollbar; it
 * then sets totalHeight, pageHeight and viewHeight. update runs once per tick on key state and
 * returns true when the text is finished or empty: mode 0 scrolls by line or page, mode 1 pages
 * forward, mode 2 drifts the text up from below the box. paint draws from scrollOffset and adds a
 * scrollbar when wrapped.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBox {

  /**
   * By their use in update: 0 line up (pause in mode 2), 1 line down (fast in mode 2), 2 page up,
   * 3 page down or continue.
   */
  public int[] keyMasks = new int[]{4100, 8448, 16400, 295008};
  public int mode;
  private boolean wrapped;
  public int textWidth;
  public int viewHeight;
  private int baseWidth;
  /**
   * maxHeight is compared with stacked line heights, so it limits the box height.
   */
  private int maxHeight;
  private String[] lines;
  private int pageHeight;
  private int lineHeight;
  private int totalHeight;
  public int clipWidth;
  public int bgColor;
  public int textColor;
  public int shadowColor;
  public int scrollbarColor = 0xff666666;
  public int thumbColor = 0xffaaaaaa;
  /**
   * Bit 1 shrinks the width to the longest line, bit 2 lets viewHeight fit short text, bit 4 shows
   * the whole text with no scrollbar.
   */
  public int flags;
  public int textStyle = 0;
  public int textAnchor = 6;
  public int scrollStep = 1;
  private int holdFrames = 0;
  private int scrollOffset;
  public int fontHeight = 8;

  public TextBox(int mode, int baseWidth, int maxHeight, int textColor, int shadowColor, int bgColor, int flags) {
    this.mode = mode;
    this.baseWidth = baseWidth;
    this.maxHeight = maxHeight;
    this.textColor = textColor;
    this.shadowColor = shadowColor;
    this.bgColor = bgColor;
    this.flags = flags;
  }

  public final void layout(String text) {
    int oldFont = Engine.font.getSize();
    Engine.setFont(fontHeight);
    clearLines();
    lineHeight = Engine.lineGap + 2;
    Vector pending = new Vector();
    clipWidth = baseWidth;
    wrapped = false;
    int start = 0;
    int length = text.length();
    int width;
    for (int index = 0; index < length; index++) {
      if (text.charAt(index) != '\n' && text.charAt(index) != '|') {
        // The width is measured up to and including this character; on overflow the line ends
        // before it, and index-- makes the same character start the next line.
        if ((width = Engine.stringWidth(text.substring(start, index + 1))) > clipWidth) {
          pending.addElement(text.substring(start, index));
          start = index;
          index--;
        }
      } else {
        pending.addElement(text.substring(start, index));
        // A '\n' or '|' ends the line and is itself dropped.
        start = index + 1;
      }
      if (index == length - 1) {
        pending.addElement(text.substring(start, length));
      }
      // text overflows: lay it out again, leaving room for a scrollbar
      if (mode == 0 && !wrapped && (flags & 4) == 0 && ((width = pending.size() * lineHeight - 2) > maxHeight || width == maxHeight && index < length - 1)) {
        wrapped = true;
        index = -1;
        start = 0;
        clipWidth = baseWidth - 5;
        pending.removeAllElements();
      }
    }
    lines = new String[pending.size()];
    pending.copyInto(lines);
    // Five lines of 12 give 5 * 12 - 2 = 58.
    totalHeight = lines.length * lineHeight - 2;
    if ((flags & 1) != 0) {
      clipWidth = 0;
      for (int i = 0; i < lines.length; i++) {
        if ((width = Engine.stringWidth(lines[i])) > clipWidth) {
          clipWidth = width;
        }
      }
      textWidth = clipWidth;
      if (wrapped) {
        // A wrapped box keeps its 5-pixel bar column outside the text width.
        textWidth += 5;
      }
    } else {
      textWidth = baseWidth;
    }
    if ((flags & 4) != 0) {
      viewHeight = totalHeight;
      pageHeight = totalHeight;
    } else {
      // Whole lines that fit. With maxHeight 58 and lineHeight 12, this gives 60 / 12 * 12 = 60.
      pageHeight = (maxHeight + 2) / lineHeight * lineHeight;
      if ((flags & 2) != 0) {
        // Short text shrinks the view to the text; longer text shows whole lines only.
        viewHeight = totalHeight <= maxHeight ? totalHeight : pageHeight - 2;
      } else {
        viewHeight = maxHeight;
      }
    }
    // Mode 2 starts one view height below the top, so the first line enters from the bottom edge.
    scrollOffset = mode == 2 ? -viewHeight : 0;
    Engine.setFont(oldFont);
  }

  private void clearLines() {
    lines = null;
  }

  public final void paint(Graphics graphics, int x, int y) {
    Engine.fillBox(graphics, x, y, textWidth, viewHeight, bgColor);
    int oldClipX = graphics.getClipX();
    int oldClipY = graphics.getClipY();
    int oldClipWidth = graphics.getClipWidth();
    int oldClipHeight = graphics.getClipHeight();
    // The background fills textWidth, including the bar column, but text is clipped to clipWidth;
    // the caller's clip is restored afterwards.
    graphics.clipRect(x, y, clipWidth, viewHeight);
    int line;
    int lineY;
    if (mode == 2 && scrollOffset < 0) {
      lineY = -scrollOffset;
      line = 0;
    } else {
      line = scrollOffset / lineHeight;
      lineY = -scrollOffset % lineHeight;
    }
    // Mode 1 draws up to pageHeight so a page shows all of its whole lines.
    int limit = mode == 1 ? pageHeight : viewHeight;
    int oldFont = Engine.font.getSize();
    Engine.setFont(fontHeight);
    for (; line < lines.length && lineY < limit; lineY += lineHeight) {
      Engine.drawText(graphics, lines[line], textColor, shadowColor, x, y + lineY, clipWidth, Engine.lineGap, textStyle, textAnchor);
      ++line;
    }
    Engine.setFont(oldFont);
    graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    if (wrapped) {
      // scrollbar: end caps with arrows, a track and a thumb sized to the visible part
      int barX = x + textWidth - 5;
      int trackY = y + 5 - 1;
      int trackHeight = viewHeight - 8;
      Engine.fillBorder(graphics, barX, y, 5, 5, 1, scrollbarColor);
      Engine.fillBorder(graphics, barX, y + viewHeight - 5, 5, 5, 1, scrollbarColor);
      Engine.fillBorder(graphics, barX, trackY, 5, trackHeight, 1, scrollbarColor);
      int thumbHeight;
      // Thumb length is the share of text in view: viewHeight 60, totalHeight 120, trackHeight 52
      // gives 50 * 60 / 120 = 25. At scrollOffset 30 its offset is 25 * 30 / 60 + 1 = 13.
      if ((thumbHeight = (trackHeight - 2) * viewHeight / totalHeight) < 1) {
        thumbHeight = 1;
      }
      int thumbOffset = (trackHeight - 2 - thumbHeight) * scrollOffset / (totalHeight - viewHeight) + 1;
      // These six single pixels draw the small arrows in the two end caps.
      Engine.fillBox(graphics, barX + 2, y + 1, 1, 1, thumbColor);
      Engine.fillBox(graphics, barX + 1, y + 2, 1, 1, thumbColor);
      Engine.fillBox(graphics, barX + 3, y + 2, 1, 1, thumbColor);
      Engine.fillBox(graphics, barX + 2, y + viewHeight - 2, 1, 1, thumbColor);
      Engine.fillBox(graphics, barX + 1, y + viewHeight - 3, 1, 1, thumbColor);
      Engine.fillBox(graphics, barX + 3, y + viewHeight - 3, 1, 1, thumbColor);
      Engine.fillBox(graphics, barX + 1, trackY + thumbOffset, 3, thumbHeight, thumbColor);
    }
  }

  public final boolean update() {
    if (lines != null && lines.length != 0) {
      switch (mode) {
        case 0:
          // A press acts at once; a hold repeats only after more than 5 ticks.
          if (holdFrames > 5 && GameScreen.isHeld(keyMasks[0]) || GameScreen.isPressed(keyMasks[0])) {
            scrollOffset -= lineHeight;
          } else if (holdFrames > 5 && GameScreen.isHeld(keyMasks[1]) || GameScreen.isPressed(keyMasks[1])) {
            scrollOffset += lineHeight;
          } else if (holdFrames > 5 && GameScreen.isHeld(keyMasks[2]) || GameScreen.isPressed(keyMasks[2])) {
            scrollOffset -= pageHeight;
          } else if (holdFrames > 5 && GameScreen.isHeld(keyMasks[3]) || GameScreen.isPressed(keyMasks[3])) {
            // Page down at the end of the text reports completion instead of scrolling.
            if (scrollOffset >= totalHeight - viewHeight) {
              return true;
            }

            scrollOffset += pageHeight;
          }

          if (GameScreen.isHeld(keyMasks[0] | keyMasks[1] | keyMasks[2] | keyMasks[3])) {
            ++holdFrames;
          } else {
            holdFrames = 0;
          }

          // The end clamp comes before the zero clamp, so text shorter than the view always ends
          // at offset 0.
          if (scrollOffset + viewHeight > totalHeight) {
            scrollOffset = totalHeight - viewHeight;
          }

          if (scrollOffset < 0) {
            scrollOffset = 0;
          }
          break;
        case 1:
          if (GameScreen.isPressed(keyMasks[3])) {
            // Pages forward while another page starts inside the text; at the last page the key
            // finishes the box.
            if (scrollOffset + pageHeight < totalHeight) {
              scrollOffset += pageHeight;
            } else {
              return true;
            }
          }
          break;
        case 2:
          if (!GameScreen.isHeld(keyMasks[0])) {
            if (GameScreen.isHeld(keyMasks[1])) {
              scrollOffset += scrollStep << 2;
            } else {
              scrollOffset += scrollStep;
            }
          }

          // Once all lines have scrolled out, the offset resets to the start and true is returned,
          // so a caller that keeps updating sees the text scroll again.
          if (scrollOffset >= totalHeight) {
            scrollOffset = -viewHeight;
            return true;
          }
      }

      return false;
    }

    return true;
  }
}
