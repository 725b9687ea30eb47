/*
 * Implements a scrolling list selector. init loads icon strips from two packs, paints a fixed
 * backdrop into GameScreen's buffer image, and reads the current selection and highest index from
 * GameScreen bytes 2 and 3. Each update turns up/down keys, pressed or held past a repeat delay,
 * into changes of selected, then moves topIndex so selected stays among the five visible rows.
 * Confirm stores selected and moves to screen 6; back moves to screen 2. paint blits the backdrop,
 * then draws the pulsing highlight, row numbers, scroll arrows and the frame over it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen implements Listener, Layout {

  private ImageGroup selectIcons;
  private ImageGroup pageNumberIcons;
  private ImageGroup pageSizeIcons;
  private ImageGroup accountIcons;
  private Image background;
  /**
   * lastKey is the key combination being held and holdCount the ticks it has stayed unchanged;
   * together they drive key repeat in update.
   */
  private int lastKey = 0;
  private int holdCount = 0;
  /**
   * topIndex is the first visible entry; selected and maxIndex are entry indices, with maxIndex
   * the last valid one, so there are maxIndex + 1 entries.
   */
  public int topIndex = 0;
  public int selected = 0;
  public int maxIndex = 0;
  /**
   * Indices into selectIcons, in the order loadImages adds them.
   */
  private static int imageBackground = 0;
  private static int imageHeadingLeft = 1;
  private static int imageHeadingCenter = 2;
  private static int imageHeadingRight = 3;
  private static int imageArrowUp = 4;
  private static int imageSideLabel = 5;
  private static int imageFrameTop = 6;
  private static int imageFrameBottom = 7;
  /**
   * Static fill colour for each of the five row bands in drawBackdrop.
   */
  private static final int[] highlightColors = { 0xffffddb9, 0xfff0f0f0, 0xffd1ffcb, 0xfff0f0f0, 0xffffcbcb };
  private static int bgX = 0;
  private static int bgY = 0;
  private static int bgWidth = 176;
  private static int bgHeight = 27;
  private static int panelHeight = 48;
  private static int rowHeight = 23;
  private static int originX = 0;
  /**
   * Centres a row-high label in the top bar: (27 - 23) >> 1 = 2. labelWidth is (176 - 48 - 2) >> 1
   * = 63, one label at each edge.
   */
  private static int labelY = (bgHeight - rowHeight) >> 1;
  private static int labelWidth = (176 - panelHeight - 2) >> 1;
  private static int labelHeight = rowHeight;
  private static int padding = 2;
  private static int itemY = bgHeight;
  private static int itemWidth = 176 - (padding << 1);
  private static int headingHeight = 21;
  private static int listTopGap = 10;
  private static int listBottomGap = 13;
  private static int visibleRows = 5;
  private static int numberX = Layout.VIEW_X + padding;
  /**
   * Rows begin below the bar, the heading and the top gap; pageY and countY start at the same
   * height.
   */
  private static int listY = Layout.VIEW_Y + bgHeight + headingHeight + listTopGap;
  private static int numberWidth = 32;
  /**
   * The space left after the bar, the heading and the two gaps is split evenly over the five rows.
   */
  private static int rowStep = (Layout.VIEW_H - bgHeight - headingHeight - listTopGap - listBottomGap) / visibleRows;
  private static int pageX = Layout.VIEW_X + padding;
  private static int pageY = listY;
  private static int pageWidth = itemWidth;
  private static int pageStep = rowStep;
  /**
   * The count column is right-aligned: it ends padding pixels before the 176-pixel width.
   */
  private static int countX = Layout.VIEW_X + 176 - padding - numberWidth;
  private static int countY = listY;
  private static int countWidth = numberWidth;
  private static int countStep = rowStep;
  private static int highlightX = 0;
  private static int highlightY = bgHeight + headingHeight + listTopGap;
  private static int highlightWidth = 176;
  private static int highlightHeight = rowStep;


  public Screen() {
    init();
  }

  /**
   * Progress is reported in steps, 5, 70, 95 and 100, around the slow steps.
   */
  public final void init() {
    GameScreen.startLoading();
    Engine.loadProgress = 5;
    loadImages();
    Engine.loadProgress = 70;
    drawBackdrop();
    Engine.loadProgress = 95;
    selected = GameScreen.getByte(2);
    maxIndex = GameScreen.getByte(3);
    Engine.loadProgress = 100;
  }

  /**
   * The null check makes a second init skip reloading. Each group of images is loaded between its
   * pack's openPack and closePack: select.pak gives indices 0..27 (8 icons, 10 page digits, 10
   * size digits) and account.pak gives 32..34.
   */
  private final void loadImages() {
    if (selectIcons != null) {
      return;
    }
    Engine.openPack("/select.pak");
    selectIcons = new ImageGroup();
    for (int i = 0; i < 8; i++) {
      selectIcons.add(Engine.loadImage(0 + i));
    }
    pageNumberIcons = new ImageGroup();
    for (int i = 0; i < 10; i++) {
      pageNumberIcons.add(Engine.loadImage(8 + i));
    }
    pageSizeIcons = new ImageGroup();
    for (int i = 0; i < 10; i++) {
      pageSizeIcons.add(Engine.loadImage(18 + i));
    }
    Engine.closePack();
    Engine.openPack("/account.pak");
    accountIcons = new ImageGroup();
    for (int i = 0; i < 3; i++) {
      accountIcons.add(Engine.loadImage(32 + i));
    }
    Engine.closePack();
  }

  /**
   * Everything static is drawn once into the buffer image: a white fill (-1), the top bar, the two
   * side labels, the three heading pieces and the five coloured row bands.
   */
  private final void drawBackdrop() {
    background = GameScreen.getBufferImage();
    Graphics graphics;
    (graphics = background.getGraphics()).setColor(-1);
    graphics.fillRect(0, 0, 176, Engine.viewHeight);
    Engine.drawImageInBox(graphics, selectIcons.get(imageBackground), bgX, bgY, bgWidth, bgHeight, 0, 3);
    Engine.drawImageRect(graphics, selectIcons.get(imageSideLabel), originX, labelY, labelWidth, labelHeight, 0);
    Engine.drawImageRect(graphics, selectIcons.get(imageSideLabel), originX + 176 - labelWidth, labelY, labelWidth, labelHeight, 0);
    Engine.drawImageInBox(graphics, selectIcons.get(imageHeadingLeft), padding, itemY, itemWidth, headingHeight, 0, 6);
    Engine.drawImageInBox(graphics, selectIcons.get(imageHeadingCenter), padding, itemY, itemWidth, headingHeight, 0, 3);
    Engine.drawImageInBox(graphics, selectIcons.get(imageHeadingRight), padding, itemY, itemWidth, headingHeight, 0, 10);
    for (int row = 0; row < visibleRows; row++) {
      graphics.setColor(highlightColors[row]);
      graphics.fillRect(highlightX, highlightY + highlightHeight * row, highlightWidth, highlightHeight);
    }

  }

  public final void update() {
    int keys;
    // 12548 is the union of the up mask 4100 and the down mask 8448 that scroll tests.
    if ((keys = GameScreen.pressedKeys & 12548) != 0) {
      this.scroll(GameScreen.pressedKeys);
    }
    // held keys repeat after a short delay
    if ((keys = GameScreen.heldKeys & 12548) != 0) {
      if (lastKey == keys) {
        // Repeat starts only after the same combination is held for more than 5 ticks, then
        // scrolls every tick.
        if (++holdCount > 5) {
          this.scroll(GameScreen.heldKeys);
        }
      } else {
        lastKey = keys;
        holdCount = 0;
      }
    }
    if ((GameScreen.releasedKeys & 12548) != 0) {
      holdCount = 0;
    }
    // Keeps selected inside the window: with selected 7 and topIndex 2, 2 + 4 < 7, so topIndex
    // becomes 3.
    if (topIndex > selected) {
      topIndex = selected;
    } else if (topIndex + visibleRows - 1 < selected) {
      topIndex = selected - visibleRows + 1;
    }
    // Confirm saves the choice before leaving; back leaves without saving.
    if (GameScreen.isPressed(327712)) {
      GameScreen.setByte(2, selected);
      GameScreen.saveSettings();
      GameScreen.changeScreen(6);
    } else if (GameScreen.isPressed(131072)) {
      GameScreen.changeScreen(2);
    }
  }

  private void scroll(int keys) {
    // Up is tested first, so it wins when both are down; selected stays within 0..maxIndex.
    if ((keys & 4100) != 0) {
      if (selected > 0) {
        selected--;
      }
    } else if ((keys & 8448) != 0) {
      if (selected < maxIndex) {
        selected++;
      }
    }
  }

  public final void setState(int mode) {
  }

  public final void hideNotify() {
  }

  public final void showNotify() {
  }

  public final void paint(Graphics graphics) {
    graphics.drawImage(background, Layout.VIEW_X, Layout.VIEW_Y, 20);
    // pulsing highlight behind the selected row
    int phase;
    // phase runs 0,1,2,3,3,2,1,0 over eight ticks. At phase 0 the colour is white; at phase 3 it
    // is (23, 198, 254).
    if (Engine.frameTick / 4 % 2 == 0) {
      phase = Engine.frameTick % 4;
    } else {
      phase = 3 - Engine.frameTick % 4;
    }
    graphics.setColor(255 + -232 * phase / 3, 255 + -57 * phase / 3, 255 + -1 * phase / 3);
    // The highlight sits on the visible row of selected, i.e. row selected - topIndex.
    graphics.fillRect(Layout.VIEW_X + highlightX, Layout.VIEW_Y + highlightY + highlightHeight * (selected - topIndex), highlightWidth, highlightHeight);
    for (int row = 0; row < visibleRows; row++) {
      // Entries past maxIndex leave their rows blank; numbers are shown 1-based.
      if (topIndex + row <= maxIndex) {
        String pageLabel = new StringBuffer(String.valueOf(topIndex + row + 1)).toString();
        Engine.drawNumber(graphics, pageNumberIcons, '0', 1, pageLabel, numberX, listY + rowStep * row, numberWidth, rowStep, 3);
        // Row index r reads its value from GameScreen int 1 + r and its count from byte 4 + r;
        // both are drawn only when the value is positive.
        if (GameScreen.getInt(1 + topIndex + row) > 0) {
          Engine.drawNumber(graphics, pageSizeIcons, '0', 1, new StringBuffer(String.valueOf(GameScreen.getInt(1 + topIndex + row))).toString(), pageX, pageY + pageStep * row, pageWidth, pageStep, 3);
          Engine.drawNumber(graphics, accountIcons, '0', 1, new StringBuffer(String.valueOf(GameScreen.getByte(4 + topIndex + row))).toString(), countX, countY + countStep * row, countWidth, countStep, 3);
        }
      }
    }
    if (topIndex > 0) {
      Engine.drawImageInBox(graphics, selectIcons.get(imageArrowUp), pageX, pageY - selectIcons.getHeight(imageArrowUp) - 2, pageWidth, selectIcons.getHeight(imageArrowUp) + 2, 0, 3);
    }
    // The same arrow image drawn with transform 1 marks more entries below the fifth row.
    if (topIndex + visibleRows - 1 < maxIndex) {
      Engine.drawImageInBox(graphics, selectIcons.get(imageArrowUp), pageX, pageY + pageStep * 5, pageWidth, selectIcons.getHeight(imageArrowUp) + 2, 1, 3);
    }
    // The frame pieces are drawn last so they cover the edges of the list.
    Engine.drawImageInBox(graphics, selectIcons.get(imageFrameTop), Layout.VIEW_X, Layout.VIEW_Y, 176, Layout.VIEW_H, 0, 36);
    Engine.drawImageInBox(graphics, selectIcons.get(imageFrameBottom), Layout.VIEW_X, Layout.VIEW_Y, 176, Layout.VIEW_H, 0, 40);
  }
}
