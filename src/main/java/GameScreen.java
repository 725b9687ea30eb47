/*
 * Runs the game's full-screen canvas: a fixed-rate loop on the calling thread latches key and
 * pointer input, updates and paints one current Listener screen, and animates covering and
 * uncovering transitions between screens. Screen and state changes are only queued, and
 * processPending applies them between frames once any covering transition has ended, then starts
 * an uncovering one. While resources load, a second thread eases a loading bar towards
 * Engine.loadProgress, and paint ends loading when the bar is full. Persistent settings live in
 * three fixed-size arrays written in order to one save record. Static menu helpers build a shared
 * backdrop image, step a phased menu with sliding items and dialogs, and turn chosen items into
 * screen changes or setting updates.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Listener, Runnable {
   /**
    * Persistent settings: 27 ints, 18 bytes and 12 strings. The same sizes appear as loop bounds
    * in resetSettings, loadSettings and saveSettings, so all of them must change together or an
    * existing save record is read at the wrong offsets.
    */
   private static int[] intSettings = new int[27];
   public static short[] shortTable = new short[0];
   private static byte[] byteSettings = new byte[18];
   public static String[] stringSettings = new String[12];
   /**
    * Raw input gathered by the event callbacks between frames; latchInput copies it into heldKeys,
    * pressedKeys and releasedKeys once per frame and clears the per-frame press and release bits.
    */
   private static int keysHeld = 0;
   private static int keysPressedFrame = 0;
   private static int keysReleasedFrame = 0;
   private static boolean pointerDragging = false;
   private static int pointerX;
   private static int pointerY;
   /**
    * Per-frame snapshot read by isPressed and isHeld; it stays fixed during one update, so every
    * check in a frame sees the same input.
    */
   public static int heldKeys = 0;
   public static int pressedKeys = 0;
   public static int releasedKeys = 0;
   public static GameScreen instance;
   /**
    * The one active screen that update() steps and paint() draws; it is null from the moment a
    * queued screen change is applied until the new screen object is created.
    */
   private static Listener currentScreen = null;
   /**
    * Set until initMenu completes once; while it is set, loadResources does its loading and
    * initMenu leaves the loading bar values to loadResources.
    */
   private static boolean firstRun = true;
   /**
    * When false, update() repaints only during a transition and paint() skips the screen's own
    * paint; a covering transition clears it so the effect builds over the last drawn frame.
    */
   public static boolean repaintNeeded = true;
   /**
    * Frame counts for transition types 0 to 6, looked up by transitionType in startTransition.
    */
   private static final byte[] transitionDurations = new byte[]{8, 10, 10, 8, 8, 16, 16};
   private static boolean pendingScreenChange = false;
   private static boolean pendingTransition = false;
   private static int pendingScreenId = 0;
   private static int pendingTransitionArg = 0;
   /**
    * Set by transition type -2; each startTransition then picks a fresh type with Engine.random.
    */
   private static boolean randomTransition = false;
   private static boolean transitioning = false;
   private static int transitionType = 5;
   /**
    * 1 covers the old screen before a queued change is applied; 0 uncovers the new screen
    * afterwards.
    */
   private static int transitionDirection;
   private static int transitionLength = 16;
   /**
    * Progress added per painted frame, at least 1. Length 16 with step 4 paints progress 0, 4, 8,
    * 12 and 16, then ends.
    */
   private static int transitionStep = 1;
   private static int transitionColor = -16777216;
   private static int transitionProgress;
   private static boolean loading = false;
   /**
    * Bar width in pixels that is actually drawn, eased towards Engine.loadProgress by run().
    */
   private static int loadProgress = 0;
   private static int menuX;
   private static int menuY;
   private static int menuItemX;
   private static int menuItemBaseY;
   /**
    * Entry g is the item value that opens group g: item 0 opens group 1 and item 6 opens group 2.
    * Values -1 and -2 match no item built by buildMenuItems, which also never fills group 3.
    */
   private static byte[] menuItemTable = new byte[]{-1, 0, 6, -2};
   /**
    * Item values per group, filled by buildMenuItems; a null group cannot be opened.
    */
   public static byte[][] menuItems;
   private static byte menuKind;
   private static ImageGroup menuItemSprites;
   private static ImageGroup menuBarSprites;
   private static Image dialogCornerImage;
   private static ImageGroup spriteSetC;
   private static String[] menuLabels;
   private static Image backgroundImage;
   private static Image menuBackdrop;
   private static TextBox menuDialog = null;
   /**
    * Group and item under the cursor. nextGroup and nextItem hold where the cursor lands once a
    * slide-out in phase 4 has finished.
    */
   private static byte cursorGroup;
   private static byte cursorItem;
   private static byte nextGroup;
   private static byte nextItem;
   /**
    * Menu phase: 0 browses, 1, 2, 5 and 6 show dialogs, 3 slides items in and 4 slides them out.
    * Other code sets menuPhaseNext; updateMenu applies it and calls enterMenuPhase at the start of
    * its next call.
    */
   public static byte menuPhase = 0;
   public static byte menuPhaseNext = 0;
   /**
    * Set when an option changes a setting, so the settings are saved once when the submenu is left
    * rather than on every change.
    */
   private static boolean menuDirty = false;
   public static boolean needsRebuild = false;
   public static boolean needsBackdrop = false;
   public static boolean needsReset = false;
   /**
    * Spacing between item rows in pixels: 0 stacks them all on the base line, 28 spreads them
    * fully.
    */
   private static int slideOffset;
   /**
    * Y of the highlight bar and the value it eases towards in updateScroll.
    */
   private static int currentScrollY;
   private static int targetScrollY;
   /**
    * One off-screen image shared by every caller of getBufferImage, so drawMenuBackground and
    * buildBackdrop draw into the same pixels.
    */
   private static Image bufferImage = null;

   /**
    * Zeroes every setting and blanks every string, then writes defaults. Byte 0 at 2 gives a
    * starting volume of 2 * 100 / 3 = 66 in loadResources.
    */
   private static void resetSettings() {
      for(int index = 0; index < 27; ++index) {
         intSettings[index] = 0;
      }

      for(int index = 0; index < 18; ++index) {
         byteSettings[index] = 0;
      }

      for(int index = 0; index < 12; ++index) {
         stringSettings[index] = "";
      }

      setByte(0, 2);
      setByte(1, 1);
      setInt(16, 500000);
      setInt(17, 100000);
      setInt(18, 50000);
      setInt(19, 10000);
      setInt(20, 5000);
      setString(0, "SO");
      setString(1, "TO");
      setString(2, "DO");
      setString(3, "GO");
      setString(4, "XO");
      setString(11, "0");
      setByte(3, 0);
   }

   
   /**
    * Reads the record in the order saveSettings writes it: 27 ints, then 18 bytes, then 12 UTF
    * strings. Returns false when no record exists or it is too short or malformed, leaving any
    * entries already read in place; loadOrResetSettings then resets them all.
    */
   private static boolean loadSettings() {
      byte[] data;
      if((data = Engine.readSave()) == null) {
         return false;
      } else {
         try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

            int index;
            for(index = 0; index < 27; ++index) {
               intSettings[index] = input.readInt();
            }

            for(index = 0; index < 18; ++index) {
               byteSettings[index] = input.readByte();
            }

            for(index = 0; index < 12; ++index) {
               stringSettings[index] = input.readUTF();
            }

            input.close();
            return true;
         } catch (IOException e) {
            return false;
         }
      }
   }

   
   /**
    * Builds the whole record in memory first so Engine.writeSave receives it in a single call. An
    * IOException is swallowed, and if it occurs before the write nothing is stored.
    */
   public static void saveSettings() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);

      try {
         int index;
         for(index = 0; index < 27; ++index) {
            output.writeInt(intSettings[index]);
         }

         for(index = 0; index < 18; ++index) {
            output.writeByte(byteSettings[index]);
         }

         for(index = 0; index < 12; ++index) {
            output.writeUTF(stringSettings[index]);
         }

         output.close();
         byte[] data = buffer.toByteArray();
         buffer.close();
         Engine.writeSave(data);
      } catch (IOException e) {
      }
   }

   /**
    * Falls back to defaults when no valid record exists and saves them at once, so the next launch
    * finds a record to load.
    */
   private static void loadOrResetSettings() {
      if(!loadSettings()) {
         resetSettings();
         saveSettings();
      }

   }

   private static void saveOnExit() {
      saveSettings();
   }

   public static int getInt(int index) {
      return intSettings[index];
   }

   public static void setInt(int index, int value) {
      intSettings[index] = value;
   }

   public static byte getByte(int index) {
      return byteSettings[index];
   }

   public static void setByte(int index, int value) {
      byteSettings[index] = (byte)value;
   }

   public static String getString(int index) {
      return stringSettings[index];
   }

   public static void setString(int index, String value) {
      stringSettings[index] = value;
   }

   // Maps a key code to its bit in the input masks.
   private static final int keyToMask(int keyCode) {
      // The digit, '#' and '*' cases are the standard MIDP key codes ('0' is 48), giving digits
      // '0' to '9' bits 1 to 512. The negative device codes get bits 4096 and up. Unknown codes
      // map to 0 and leave every mask unchanged.
      switch(keyCode) {
      case 35:
         return 1024;
      case 42:
         return 2048;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      case -10:
         return 524288;
      case -11:
         return 1048576;
      case -8:
         return 2097152;
      case -7:
         return 131072;
      case -6:
         return 65536;
      case -5:
         return 262144;
      case -4:
         return 32768;
      case -3:
         return 16384;
      case -2:
         return 8192;
      case -1:
         return 4096;
      case -50:
         return 4194304;
      default:
         return 0;
      }
   }

   /**
    * Sets the held bit and a press bit that lasts until the next latchInput, so a press and
    * release that both fall between two frames is still seen by isPressed for one frame.
    */
   public final void keyPressed(int keyCode) {
      int mask = keyToMask(keyCode);
      keysPressedFrame |= mask;
      keysHeld |= mask;
   }

   public final void keyReleased(int keyCode) {
      int mask = keyToMask(keyCode);
      keysReleasedFrame |= mask;
      keysHeld &= ~mask;
   }

   /**
    * The pointer acts as one more key on bit 8388608, so menu code can treat a tap like a key
    * press.
    */
   public final void pointerPressed(int x, int y) {
      keysPressedFrame |= 8388608;
      keysHeld |= 8388608;
      pointerDragging = false;
      pointerX = x;
      pointerY = y;
   }

   public final void pointerReleased(int x, int y) {
      keysReleasedFrame |= 8388608;
      // -8388609 is ~8388608, so only the pointer bit is cleared from the held mask.
      keysHeld &= -8388609;
      pointerDragging = false;
      pointerX = x;
      pointerY = y;
   }

   /**
    * A drag only updates the stored position; no mask bit changes.
    */
   public final void pointerDragged(int x, int y) {
      pointerDragging = true;
      pointerX = x;
      pointerY = y;
   }

   /**
    * Called once per frame before the screen updates; press and release bits reset here, while
    * held bits stay set until a release arrives.
    */
   private static final void latchInput() {
      pressedKeys = keysPressedFrame;
      heldKeys = keysHeld;
      releasedKeys = keysReleasedFrame;
      keysPressedFrame = 0;
      keysReleasedFrame = 0;
   }

   /**
    * Drops all raw and latched input, so keys pressed during loading, during a transition or while
    * hidden do not act afterwards.
    */
   private static final void clearInput() {
      releasedKeys = keysReleasedFrame = 0;
      heldKeys = keysHeld = 0;
      keysPressedFrame = 0;
      pressedKeys = 0;
      pointerDragging = false;
   }

   /**
    * True if any bit of mask was pressed this frame; a mask of -1 matches any key or the pointer.
    */
   public static final boolean isPressed(int mask) {
      return (pressedKeys & mask) != 0;
   }

   public static final boolean isHeld(int mask) {
      return (heldKeys & mask) != 0;
   }

   /**
    * Fills only the 176-wide centred view, not the black borders paint() draws around it.
    */
   public static final void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(Engine.offsetX, Engine.offsetY, 176, Engine.viewHeight);
   }

   private static void clipScreen(Graphics graphics) {
      graphics.setClip(Engine.offsetX, Engine.offsetY, 176, Engine.viewHeight);
   }

   public GameScreen() {
      init();
   }

   private static int clamp(int value, int min, int max) {
      value = value < min ? min : value;
      value = value > max ? max : value;
      return value;
   }

   /**
    * Does its work only while firstRun is set, which initMenu clears. processPending calls it for
    * every screen id except 1, so the first such screen change triggers the loading.
    */
   private static void loadResources() {
      if(firstRun) {
         loadOrResetSettings();
         // Int setting 0 counts each pass through this block; the progress reset in menu phase 5
         // leaves it untouched.
         setInt(0, getInt(0) + 1);
         // Forces volume byte 0 into 0 to 3: a stored 7 gives clamp(17, 10, 13) - 10 = 3, and a
         // stored -2 gives clamp(8, 10, 13) - 10 = 0.
         setByte(0, clamp(10 + getByte(0), 10, 13) - 10);
         saveSettings();
         // The loading thread starts before the resources below are registered; the last two
         // arguments of these calls rise from 0 to 100 across the list.
         startLoading();
         Engine.addResource("/C_Store.mid", 1, 0, 5);
         Engine.addResource("/config.pak", 0, 5, 10);
         Engine.addResource("/gameconfig", 1, 10, 15);
         Engine.addResource("/img.pak", 0, 15, 50);
         Engine.addResource("/stageinfo.pak", 0, 50, 55);
         Engine.addResource("/tutorial.pak", 0, 55, 60);
         Engine.addResource("/menu.pak", 0, 60, 70);
         Engine.addResource("/list.pak", 0, 70, 80);
         Engine.addResource("/account.pak", 0, 80, 85);
         Engine.addResource("/select.pak", 0, 85, 90);
         Engine.addResource("/highscore.pak", 0, 90, 100);
         AudioPlayer.load("/C_Store.mid", 1, -1);
         // Maps volume levels 0 to 3 onto 0, 33, 66 and 100 with integer division.
         AudioPlayer.setVolume(getByte(0) * 100 / 3);
         AudioPlayer.play(0);
      }

   }

   public final synchronized void sizeChanged(int width, int height) {
      // Keeps the largest size ever reported. The view is 176 wide and at most 220 high, centred.
      // For example, 240x320 gives offsetX 32, offsetY 50 and viewHeight 220.
      Engine.screenWidth = Math.max(Engine.screenWidth, width);
      Engine.screenHeight = Math.max(Engine.screenHeight, height);
      Engine.viewHeight = Math.min(Engine.screenHeight, 220);
      Engine.offsetX = Engine.screenWidth - 176 >> 1;
      Engine.offsetY = Engine.screenHeight - Engine.viewHeight >> 1;
   }

   public final void setState(int state) {
   }

   /**
    * Queues screen 1. No screen exists yet, so no covering transition starts and the change is
    * applied on the first frame of update().
    */
   public final void init() {
      instance = this;
      changeScreen(1);
   }

   /**
    * Runs the game on the calling thread until Engine.quitting is set. Each frame applies queued
    * changes, latches input, steps and repaints the screen, then sleeps for the rest of
    * Engine.frameDelay.
    */
   public final void update() {
      Display.getDisplay(Engine.midlet).setCurrent(this);
      // Passes the current size through the max logic in sizeChanged before the first frame is
      // painted.
      this.sizeChanged(this.getWidth(), this.getHeight());

      try {
         while(!Engine.quitting) {
            long frameStart = System.currentTimeMillis();
            processPending();
            // Input is discarded during loading and transitions, so keys pressed then cannot act
            // on the screen that follows.
            if(!transitioning && !loading) {
               latchInput();
            } else {
               clearInput();
            }

            // The old screen is frozen while it is being covered, but a new screen keeps running
            // while it is uncovered.
            if(!transitioning || transitionDirection != 1) {
               if(!loading) {
                  currentScreen.update();
               }
            }

            if(repaintNeeded || transitioning) {
               this.repaint();
               this.serviceRepaints();
            }

            ++Engine.frameTick;
            long elapsed;
            // With frameDelay 66 and 20 ms of work the loop sleeps 46 ms; a frame that overruns
            // only yields.
            if((elapsed = System.currentTimeMillis() - frameStart) < Engine.frameDelay) {
               Thread.sleep(Engine.frameDelay - elapsed);
            } else {
               Thread.yield();
            }
         }

         // Reached when the loop ends, including after the quit path in processPending.
         AudioPlayer.close();
      } catch (Exception e) {
      }

   }

   /**
    * -2 picks a random type at every transition start. -1 keeps the previous length and, having no
    * case in paint, ends on its first painted frame.
    */
   public static final void setTransitionType(int type) {
      randomTransition = type == -2;
      transitionType = type;
   }

   /**
    * Values below 1 become 1, so progress always grows and every transition ends.
    */
   public static final void setTransitionStep(int step) {
      transitionStep = Math.max(1, step);
   }

   /**
    * Applies queued work only while no transition runs, so a change requested with a covering
    * transition waits for it to finish. A screen change is handled first; a state change queued
    * with it stays pending and reaches the new screen after that screen's uncovering ends.
    */
   private static final void processPending() {
      if(!transitioning) {
         if(pendingScreenChange) {
            // Menu images and items are released before the next screen is created.
            releaseMenu();
            pendingScreenChange = false;
            currentScreen = null;
            Engine.frameDelay = 66;
            repaintNeeded = true;
            if(pendingScreenId != 1) {
               loadResources();
            }

            switch(pendingScreenId) {
            case 1:
               currentScreen = new SplashScreen();
               break;
            case 2:
               currentScreen = new TitleScreen();
               break;
            case 4:
               currentScreen = new HighScoreScreen();
               break;
            case 6:
               currentScreen = new ShopStageScreen();
               break;
            case 10:
               currentScreen = new Screen();
               break;
            // Any other id, such as 0 from menu action 7, saves the settings and sets
            // Engine.quitting so update() leaves its loop after this frame.
            default:
               saveOnExit();
               Engine.quitting = true;
               transitioning = true;
               return;
            }

            startTransition(0);
         } else {
            if(pendingTransition) {
               pendingTransition = false;
               Engine.frameDelay = 66;
               repaintNeeded = true;
               // A state change keeps the same screen object: setState, then init, then it is
               // uncovered.
               currentScreen.setState(pendingTransitionArg);
               currentScreen.init();
               startTransition(0);
            }

         }
      }
   }

   /**
    * Only queues the change. If a screen is showing it is covered first; otherwise the change is
    * applied on the next frame.
    */
   public static final void changeScreen(int screenId) {
      pendingScreenChange = true;
      pendingScreenId = screenId;
      if(currentScreen != null) {
         startTransition(1);
      }

   }

   /**
    * Queues a new state for the current screen and always starts a covering transition first.
    */
   public static final void changeState(int state) {
      pendingTransition = true;
      pendingTransitionArg = state;
      startTransition(1);
   }

   /**
    * Resets progress to 0; for every type except -1 the length is taken from transitionDurations,
    * so -1 keeps the old length.
    */
   private static final void startTransition(int direction) {
      transitionDirection = direction;
      transitioning = true;
      transitionProgress = 0;
      if(randomTransition) {
         transitionType = Engine.random(0, 6);
      }

      if(transitionType != -1) {
         transitionLength = transitionDurations[transitionType];
      }

   }

   /**
    * Shows the bar at 0 and starts a thread running run(). The loading flag stays set until paint
    * sees the drawn bar reach 100, so the loading steps must bring Engine.loadProgress to 100.
    */
   public static void startLoading() {
      Engine.loadProgress = 0;
      loadProgress = 0;
      loading = true;
      (new Thread(instance)).start();
      instance.repaint();
      instance.serviceRepaints();
   }

   /**
    * The outer bar is 102 wide, starting at (176 - 102) / 2 = 37. The fill starts one pixel in at
    * 38 and is loadProgress pixels wide, so at 100 it leaves one pixel at each end; height 5
    * inside 7 leaves one pixel above and below.
    */
   private static void paintLoading(Graphics graphics) {
      Engine.setFont(8);
      byte barWidth = 102;
      byte barHeight = 7;
      byte fillHeight = 5;
      Engine.drawText(graphics, "读取中", -14761217, -1, Engine.offsetX, Engine.offsetY, 176, (Engine.viewHeight >> 1) - 4, 0, 33);
      Engine.fillBox(graphics, Engine.offsetX + (176 - barWidth >> 1), Engine.offsetY + (Engine.viewHeight - barHeight >> 1), barWidth, barHeight, -14761217);
      Engine.fillBox(graphics, Engine.offsetX + 38, Engine.offsetY + (Engine.viewHeight - fillHeight >> 1), loadProgress, fillHeight, -16237825);
   }

   /**
    * Runs on the thread started by startLoading, repainting about once per Engine.frameDelay; it
    * stops when paint clears loading.
    */
   public final void run() {
      long lastTime = System.currentTimeMillis();

      while(loading) {
         // Closes a quarter of the gap per tick, at least 1. For example, target 80 at 40 steps by
         // 10. It is capped at Engine.loadProgress, so loading ends (in paint) only after it
         // reaches 100.
         loadProgress += Math.max(1, Engine.loadProgress - loadProgress >> 2);
         if(loadProgress > Engine.loadProgress) {
            loadProgress = Engine.loadProgress;
         }

         this.repaint();
         this.serviceRepaints();

         try {
            long elapsed = System.currentTimeMillis() - lastTime;
            Thread.sleep(Math.max(1L, Engine.frameDelay - elapsed));
         } catch (InterruptedException e) {
         }

         lastTime = System.currentTimeMillis();
      }

   }

   /**
    * Draws black borders around the centred 176-wide view, then either the loading bar or the
    * screen with the current transition on top. Transitions advance here by one step per painted
    * frame, so they move only as fast as repaints arrive.
    */
   public final void paint(Graphics graphics) {
      // Borders are drawn only when the screen is taller than the view, and the side borders only
      // when it is also wider than 176.
      if(Engine.viewHeight < Engine.screenHeight) {
         graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
         graphics.setColor(-16777216);
         int borderHeight;
         graphics.fillRect(0, 0, Engine.screenWidth, borderHeight = Engine.screenHeight - Engine.viewHeight >> 1);
         graphics.fillRect(0, Engine.viewHeight + borderHeight, Engine.screenWidth, borderHeight);
         if(176 < Engine.screenWidth) {
            int borderWidth;
            graphics.fillRect(0, borderHeight, borderWidth = Engine.screenWidth - 176 >> 1, Engine.viewHeight);
            graphics.fillRect(borderWidth + 176, borderHeight, borderWidth, Engine.viewHeight);
         }
      }

      clipScreen(graphics);
      if(loading) {
         paintLoading(graphics);
         // Ending loading here, after the full bar has been drawn, also ends the run() loop.
         if(loadProgress >= 100) {
            loading = false;
         }
      } else {
         // With repaintNeeded false the screen is not drawn again, so a covering effect
         // accumulates over its last frame.
         if(currentScreen != null && repaintNeeded) {
            currentScreen.paint(graphics);
         }

         if(transitioning) {
            // Once covering starts the screen stops repainting; processPending sets the flag again
            // when the change is applied.
            if(transitionDirection == 1) {
               repaintNeeded = false;
            }

            int column;
            int count;
            int row;
            int sizeX;
            int offset;
            int size;
            // Each type turns progress over length into a size: direction 0 shrinks the covered
            // area from full to nothing, and direction 1 grows it from nothing to full.
            switch(transitionType) {
            case 0:
               if(transitionDirection == 0) {
                  size = 16 * (transitionLength - transitionProgress) / transitionLength;
               } else {
                  size = 16 * transitionProgress / transitionLength;
               }

               // Type 0 fills a grid of 16-pixel cells with centred squares. Rows and columns run
               // up to height / 16 and width / 16 inclusive, so a partial last cell is covered
               // too. With length 8 and progress 2 while covering, the squares are 16 * 2 / 8 = 4
               // pixels.
               row = Engine.screenHeight / 16;

               while(true) {
                  if(row < 0) {
                     break;
                  }

                  column = Engine.screenWidth / 16;

                  while(column >= 0) {
                     Engine.fillBox(graphics, column * 16 + (16 - size) / 2, row * 16 + (16 - size) / 2, size, size, transitionColor);
                     --column;
                  }

                  --row;
               }
               break;
            case 1:
               // Type 1 draws bars from the top and bottom edges, each up to half the height, so
               // they meet in the middle at full progress.
               if(transitionDirection == 0) {
                  size = Engine.screenHeight * (transitionLength - transitionProgress) / (transitionLength << 1);
               } else {
                  size = Engine.screenHeight * transitionProgress / (transitionLength << 1);
               }

               Engine.fillBox(graphics, 0, 0, Engine.screenWidth, size, transitionColor);
               Engine.fillBox(graphics, 0, Engine.screenHeight - size, Engine.screenWidth, size, transitionColor);
               break;
            case 2:
               // Type 2 works like type 1, with bars from the left and right edges.
               if(transitionDirection == 0) {
                  size = Engine.screenWidth * (transitionLength - transitionProgress) / (transitionLength << 1);
               } else {
                  size = Engine.screenWidth * transitionProgress / (transitionLength << 1);
               }

               Engine.fillBox(graphics, 0, 0, size, Engine.screenHeight, transitionColor);
               Engine.fillBox(graphics, Engine.screenWidth - size, 0, size, Engine.screenHeight, transitionColor);
               break;
            case 3:
               // Type 3 fades one full-screen fill by putting 0 to 255 in the alpha byte while
               // keeping the colour's RGB bits.
               if(transitionDirection == 0) {
                  size = 255 * (transitionLength - transitionProgress) / transitionLength;
               } else {
                  size = 255 * transitionProgress / transitionLength;
               }

               Engine.fillBox(graphics, 0, 0, Engine.screenWidth, Engine.screenHeight, size << 24 | transitionColor & 16777215);
               break;
            case 4:
               // Type 4 grows a centred ellipse to 1.5 times the screen size. At full size the
               // corners lie inside it, because (1 / 1.5) squared taken twice is about 0.89, below
               // 1.
               if(transitionDirection == 0) {
                  sizeX = Engine.screenWidth * 3 * (transitionLength - transitionProgress) / (transitionLength << 1);
                  size = Engine.screenHeight * 3 * (transitionLength - transitionProgress) / (transitionLength << 1);
               } else {
                  sizeX = Engine.screenWidth * 3 * transitionProgress / (transitionLength << 1);
                  size = Engine.screenHeight * 3 * transitionProgress / (transitionLength << 1);
               }

               graphics.setColor(transitionColor);
               graphics.fillArc(Engine.screenWidth - sizeX >> 1, Engine.screenHeight - size >> 1, sizeX, size, 0, 360);
               break;
            case 5:
               // Type 5 draws horizontal strips for rows 0 to count, each starting one step after
               // the row above. With height 220 the strips are 22 high and count stays 10; length
               // 16 gives a divisor of 6, so row 0 is full at progress 6 and row 10 at 16.
               count = 10;
               if((size = Engine.screenHeight / 10) * 10 < Engine.screenHeight) {
                  ++count;
               }

               row = 0;

               while(true) {
                  if(row > count) {
                     break;
                  }

                  offset = size * (transitionProgress - row) / (transitionLength - count);
                  if(transitionDirection == 0) {
                     Engine.fillBox(graphics, 0, row * size + offset, Engine.screenWidth, size - offset, transitionColor);
                  } else {
                     Engine.fillBox(graphics, 0, row * size, Engine.screenWidth, offset, transitionColor);
                  }

                  ++row;
               }
               break;
            case 6:
               // Type 6 does the same with vertical strips. Width 176 gives strips 17 wide and
               // count 11, because 170 falls short of 176, and length 16 gives a divisor of 16 -
               // 11 = 5.
               count = 10;
               if((size = Engine.screenWidth / 10) * 10 < Engine.screenWidth) {
                  ++count;
               }

               column = 0;

               while(true) {
                  if(column > count) {
                     break;
                  }

                  offset = size * (transitionProgress - column) / (transitionLength - count);
                  if(transitionDirection == 0) {
                     Engine.fillBox(graphics, column * size + offset, 0, size - offset, Engine.screenHeight, transitionColor);
                  } else {
                     Engine.fillBox(graphics, column * size, 0, offset, Engine.screenHeight, transitionColor);
                  }

                  ++column;
               }
               break;
            default:
               // Any other type, including -1, finishes immediately.
               transitionProgress = transitionLength;
            }

            // Checked after drawing, so the last frame shows the effect at full progress before
            // the flag clears.
            if(transitionProgress >= transitionLength) {
               transitioning = false;
               return;
            }

            transitionProgress += transitionStep;
         }
      }

   }

   public final void hideNotify() {
      Engine.paused = true;
      AudioPlayer.pause();
      if(null != currentScreen) {
         currentScreen.hideNotify();
      }

   }

   /**
    * Input is cleared first, so keys that were marked held when the canvas was hidden start out
    * released.
    */
   public final void showNotify() {
      clearInput();
      AudioPlayer.resume();
      if(null != currentScreen) {
         currentScreen.showNotify();
      }

   }

   /**
    * Only for menu kind 0: draws image 7 of the menu pack and then backgroundImage into the shared
    * buffer, which drawBackdrop later copies to the screen.
    */
   private static void drawMenuBackground() {
      if(menuKind == 0) {
         if(menuBackdrop == null) {
            menuBackdrop = getBufferImage();
         }

         Graphics graphics = menuBackdrop.getGraphics();
         Engine.drawImageInBox(graphics, Engine.loadImage("/menu.pak", 7), 0, 0, 176, Engine.viewHeight, 0, 3);
         Engine.drawImageInBox(graphics, backgroundImage, 0, 0, 176, Engine.viewHeight, 0, 33);
      }

   }

   // Draws one sprite eight times with mirror/rotation transforms around a point.
   private static void drawDecoration(Graphics graphics, int sprite, int x, int y) {
      // Decorations are spriteSetC entries 6 to 9, the images 0 to 3 that initMenu adds last.
      // Transforms 4, 6 and 7 offset x by the height and y by the width, as for a turned sprite,
      // so each copy meets the point at a corner.
      sprite += 6;
      spriteSetC.draw(graphics, sprite, x, y - spriteSetC.getHeight(sprite));
      spriteSetC.drawTransformed(graphics, sprite, x, y - spriteSetC.getWidth(sprite), 7);
      spriteSetC.drawTransformed(graphics, sprite, x - spriteSetC.getHeight(sprite), y - spriteSetC.getWidth(sprite), 6);
      spriteSetC.drawTransformed(graphics, sprite, x - spriteSetC.getWidth(sprite), y - spriteSetC.getHeight(sprite), 2);
      spriteSetC.drawTransformed(graphics, sprite, x - spriteSetC.getWidth(sprite), y, 3);
      spriteSetC.drawTransformed(graphics, sprite, x - spriteSetC.getHeight(sprite), y, 4);
      spriteSetC.drawTransformed(graphics, sprite, x, y, 5);
      spriteSetC.drawTransformed(graphics, sprite, x, y, 1);
   }

   // Scatters non-overlapping decorations, giving up on a spot after 1024 tries.
   private static void buildBackdrop(int layout) {
      if(menuBackdrop == null) {
         menuBackdrop = getBufferImage();
      }

      Graphics graphics;
      (graphics = menuBackdrop.getGraphics()).setColor(-1);
      graphics.fillRect(0, 0, menuBackdrop.getWidth(), menuBackdrop.getHeight());
      // Each spot holds a decoration kind, an x in 0 to 176 and a y within the view height.
      int[][] spots = new int[Engine.random(3, 6)][];
      int index = 0;

      while(true) {
         if(index < spots.length) {
            int attempts = 0;

            placement:
            while(true) {
               boolean free = true;
               spots[index] = new int[]{Engine.random(0, 3), Engine.random(0, 176), Engine.random(0, Engine.viewHeight)};
               // A sprite's width serves as its radius. Two spots clash when their squared
               // distance is below the squared sum of radii, so for widths 20 and 30 the centres
               // must be at least 50 apart.
               int radius = spriteSetC.getWidth(spots[index][0] + 6);
               int other = 0;

               while(true) {
                  if(other < index) {
                     if(spots[other] == null) {
                        ++other;
                        continue;
                     }

                     int otherRadius = spriteSetC.getWidth(spots[other][0] + 6);
                     if((spots[index][1] - spots[other][1]) * (spots[index][1] - spots[other][1]) + (spots[index][2] - spots[other][2]) * (spots[index][2] - spots[other][2]) >= (radius + otherRadius) * (radius + otherRadius)) {
                        ++other;
                        continue;
                     }

                     free = false;
                     // A clash nulls the spot and it is tried again; after 1024 attempts it stays
                     // null and is skipped when drawing.
                     spots[index] = null;
                  }

                  ++attempts;
                  if(!free && attempts < 1024) {
                     continue placement;
                  }

                  ++index;
                  break placement;
               }
            }
         } else {
            for(index = 0; index < spots.length; ++index) {
               if(spots[index] != null) {
                  drawDecoration(graphics, spots[index][0], spots[index][1], spots[index][2]);
               }
            }

            // Fixed pieces from spriteSetC entries 0, 1, 2 and 5 are placed by anchor across the
            // whole view. Layout 2 leaves out entries 2 and 5, and layouts 0 and 1 add entry 3 or
            // 4 at (10, 15).
            spriteSetC.drawInBox(graphics, 0, 0, 0, 176, Engine.viewHeight, 0, 6);
            spriteSetC.drawInBox(graphics, 0, 0, 0, 176, Engine.viewHeight, 2, 10);
            spriteSetC.drawInBox(graphics, 0, 0, 0, 176, Engine.viewHeight, 5, 17);
            spriteSetC.drawInBox(graphics, 0, 0, 0, 176, Engine.viewHeight, 6, 33);
            spriteSetC.drawInBox(graphics, 1, 0, 0, 176, Engine.viewHeight, 0, 20);
            spriteSetC.drawInBox(graphics, 1, 0, 0, 176, Engine.viewHeight, 2, 24);
            spriteSetC.drawInBox(graphics, 1, 0, 0, 176, Engine.viewHeight, 1, 36);
            spriteSetC.drawInBox(graphics, 1, 0, 0, 176, Engine.viewHeight, 3, 40);
            if(layout != 2) {
               spriteSetC.drawInBox(graphics, 2, 0, 0, 176, Engine.viewHeight, 0, 20);
               spriteSetC.drawInBox(graphics, 5, 0, 0, 176, Engine.viewHeight, 0, 24);
            }

            switch(layout) {
            case 0:
               spriteSetC.draw(graphics, 3, 10, 15);
               return;
            case 1:
               spriteSetC.draw(graphics, 4, 10, 15);
            default:
               return;
            }
         }
      }
   }

   public static void initMenu(boolean loadBackground, int kind) {
      // On the first run loadResources has already started loading and drives Engine.loadProgress, so
      // these steps are skipped. firstRun is cleared only at the end of this method.
      if(!firstRun) {
         startLoading();
      }

      if(!firstRun) {
         Engine.loadProgress = 5;
      }

      // Kind 0 starts in phase 0 on group 0, showing the blinking prompt; other kinds start in
      // phase 3, sliding in their own group.
      menuPhase = (byte)(kind == 0 ? 0 : 3);
      menuX = Engine.offsetX + 88;
      // The prompt sits 33 pixels above the view's bottom. Item rows are anchored 14 pixels below
      // the view, so they rise into sight as slideOffset grows.
      menuY = Engine.offsetY + Engine.viewHeight - 33;
      menuItemX = Engine.offsetX + 88;
      menuItemBaseY = Engine.offsetY + Engine.viewHeight + 14;
      slideOffset = 0;
      currentScrollY = menuItemBaseY;
      targetScrollY = menuItemBaseY;
      menuPhaseNext = menuPhase;
      menuKind = (byte)kind;
      cursorGroup = menuKind;
      cursorItem = 0;
      nextGroup = menuKind;
      nextItem = 0;
      if(!firstRun) {
         Engine.loadProgress = 10;
      }

      // The numbered loads below read entries of /menu.pak while it is open, until closePack.
      Engine.openPack("/menu.pak");
      if(loadBackground) {
         backgroundImage = Engine.loadImage(8);
      }

      menuItemSprites = new ImageGroup();

      int index;
      // menuItemSprites entry n is image 10 + n for n from 0 to 20, so item value v draws image 10
      // + v; entry 0 also serves as the prompt.
      for(index = 10; index <= 29; ++index) {
         menuItemSprites.add(Engine.loadImage(index));
      }

      menuItemSprites.add(Engine.loadImage(30));
      if(!firstRun) {
         Engine.loadProgress = 30;
      }

      menuBarSprites = new ImageGroup();
      menuBarSprites.add(Engine.loadImage(5));
      dialogCornerImage = Engine.loadImage(6);
      // The order matters: entries 0 to 5 are the fixed pieces used by buildBackdrop, and entries
      // 6 to 9 are the decorations.
      spriteSetC = new ImageGroup();
      spriteSetC.add(Engine.loadImage(33));
      spriteSetC.add(Engine.loadImage(32));
      spriteSetC.add(Engine.loadImage(31));
      spriteSetC.add(Engine.loadImage(9));
      spriteSetC.add(Engine.loadImage(4));
      spriteSetC.add(Engine.loadImage(34));

      for(index = 0; index <= 3; ++index) {
         spriteSetC.add(Engine.loadImage(index));
      }

      // Labels 0 and 1 are the texts of dialog phases 1 and 2, label 2 that of phase 5, and phase
      // 6 joins labels 3 and 1.
      menuLabels = new String[]{Engine.decodeText(Engine.packData(36)), Engine.decodeText(Engine.packData(35)), Engine.decodeText(Engine.packData(37)), Engine.decodeText(Engine.packData(38))};
      Engine.closePack();
      if(!firstRun) {
         Engine.loadProgress = 70;
      }

      needsRebuild = true;
      // Sized from menuItemTable so every group index that an item can open has a slot.
      menuItems = new byte[menuItemTable.length][];
      buildMenuItems();
      if(!firstRun) {
         Engine.loadProgress = 80;
      }

      // Sets up the starting phase directly, since updateMenu calls enterMenuPhase only when the
      // phase changes.
      enterMenuPhase();
      if(!firstRun) {
         Engine.loadProgress = 100;
      } else {
         firstRun = false;
      }

   }

   /**
    * Releases menu images and items; bufferImage is kept, so a later getBufferImage returns the
    * same image.
    */
   public static void releaseMenu() {
      menuLabels = null;
      dialogCornerImage = null;
      menuItemSprites = menuBarSprites = spriteSetC = null;
      menuBackdrop = backgroundImage = null;
      menuItems = null;
   }

   /**
    * Kind 0 falls through from case 0 and fills groups 0, 1 and 2; kind 1 fills only groups 1 and
    * 2 and leaves group 0 null. Group 1 starts with item 2 when byte setting 3 is above 0.
    */
   private static void buildMenuItems() {
      switch(menuKind) {
      case 0:
         menuItems[0] = new byte[1];
      case 1:
         if(menuKind == 0) {
            if(getByte(3) > 0) {
               menuItems[1] = new byte[]{2, 1, 3, 6, 4, 5, 7};
            } else {
               menuItems[1] = new byte[]{1, 3, 6, 4, 5, 7};
            }
         } else {
            menuItems[1] = new byte[]{9, 19, 6, 4, 18};
         }

         // Item 10 plus the volume, so the entry's image follows the level. It is rebuilt after
         // each volume change: at volume 1 it shows item 11, and choosing 11 sets volume 2 and
         // shows 12.
         menuItems[2] = new byte[]{(byte)(10 + getByte(0)), 9};
      default:
      }
   }

   /**
    * Carries out a chosen item that opens no group: items 1 to 7 change screen or state, and items
    * 10 to 15 change settings. Items 6, 8 and 9 do nothing here.
    */
   private static void menuAction(int action) {
      switch(action) {
      case 1:
         changeState(5);
         return;
      case 2:
         changeScreen(10);
         return;
      case 3:
         HighScoreScreen.enterScore(false, 2, 5, 16, 0, 15, true, false);
         changeScreen(4);
         return;
      case 4:
         changeState(1);
         return;
      case 5:
         changeState(2);
         return;
      case 6:
         return;
      case 7:
         changeScreen(0);
         return;
      case 8:
      case 9:
      default:
         break;
      case 10:
         // Items 10 to 13 step the volume in the cycle 0, 1, 2, 3, 0. Item 13 stops playback, so
         // item 10 starts track 0 again.
         setByte(0, 1);
         AudioPlayer.setVolume(33);
         AudioPlayer.play(0);
         menuDirty = true;
         buildMenuItems();
         break;
      case 11:
         setByte(0, 2);
         AudioPlayer.setVolume(66);
         menuDirty = true;
         buildMenuItems();
         break;
      case 12:
         setByte(0, 3);
         AudioPlayer.setVolume(100);
         menuDirty = true;
         buildMenuItems();
         break;
      case 13:
         setByte(0, 0);
         AudioPlayer.setVolume(0);
         AudioPlayer.stop();
         menuDirty = true;
         buildMenuItems();
         break;
      case 14:
      case 15:
         // Item 14 stores 1 and item 15 stores 0 in byte setting 1.
         setByte(1, 15 - action);
         menuDirty = true;
         buildMenuItems();
      }

   }

   private static void drawBackdrop(Graphics graphics) {
      if(menuBackdrop != null) {
         graphics.drawImage(menuBackdrop, Engine.offsetX, Engine.offsetY, 20);
      }

   }

   private static void drawMenuBar(Graphics graphics, int x, int y) {
      // Both bar halves are 154 wide and centred on x; they shift by the same sine-driven amount
      // in opposite directions as frameTick advances.
      int wobble = GeoMath.sine(Engine.frameTick << 11) * 6 >> 6;
      menuBarSprites.drawInBox(graphics, 0, x - 77 - wobble, y + 0, 154, 0, 0, 6);
      menuBarSprites.drawInBox(graphics, 0, x - 77 + wobble, y + 0, 154, 0, 2, 10);
   }

   private static void drawBlinkingPrompt(Graphics graphics, int x, int y) {
      // Visible during 7 of every 10 frames.
      if(Engine.frameTick % 10 < 7) {
         menuItemSprites.drawInBox(graphics, 0, x, y, 0, 0, 0, 3);
      }

   }

   private static void drawMenuItem(Graphics graphics, int item, int x, int y) {
      menuItemSprites.drawInBox(graphics, item, x, y, 0, 0, 0, 3);
   }

   /**
    * Prepares the phase just entered. Dialog phases get a fresh backdrop and TextBox, and phases 3
    * and 4 set the scroll and slide targets.
    */
   public static final void enterMenuPhase() {
      // needsReset forces the phase 6 dialog and skips the background redraw.
      if(needsReset) {
         needsReset = false;
         needsBackdrop = true;
         needsRebuild = false;
         menuPhase = 6;
         menuPhaseNext = menuPhase;
      }

      menuDialog = null;
      if(needsBackdrop) {
         needsBackdrop = false;
         // Kind 0 keeps the buffer that holds its background; other kinds drop the reference, and
         // buildBackdrop fetches the shared buffer again.
         if(menuKind != 0) {
            menuBackdrop = null;
         }
      }

      if(needsRebuild) {
         needsRebuild = false;
         drawMenuBackground();
      }

      switch(menuPhase) {
      case 0:
         return;
      case 1:
         buildBackdrop(0);
         Engine.setFont(8);
         // For example, viewHeight 208 gives a box height of 124. paintMenu draws it at offsetY +
         // 61.
         menuDialog = new TextBox(0, 154, Engine.viewHeight - 10 - 61 - 13, -16777216, -16777216, 0, 0);
         menuDialog.layout(menuLabels[0]);
         return;
      case 2:
         buildBackdrop(1);
         Engine.setFont(8);
         menuDialog = new TextBox(2, 154, Engine.viewHeight - 10 - 61 - 13, -16777216, -16777216, 0, 0);
         menuDialog.layout(menuLabels[1]);
         menuDialog.textAnchor = 3;
         return;
      case 3:
         // Entering a group makes the bar start at the base line and ease up to the cursor item.
         // For 6 items with the cursor at 0 the target is base - 168, where the first item ends
         // up.
         if(cursorGroup != 0) {
            targetScrollY = menuItemBaseY - (menuItems[cursorGroup].length - cursorItem) * 28;
            currentScrollY = menuItemBaseY;
         } else {
            targetScrollY = currentScrollY = menuItemBaseY;
         }

         slideOffset = 0;
         return;
      case 4:
         // On slide-out the bar returns to the base line along with the items.
         targetScrollY = menuItemBaseY;
         return;
      case 5:
      case 6:
         buildBackdrop(2);
         Engine.setFont(8);
         // A full-view dialog with 11 pixels of margin at top and bottom, matching the offsetY +
         // 11 used in paintMenu.
         menuDialog = new TextBox(2, 154, Engine.viewHeight - 22, -16777216, -16777216, 0, 0);
         menuDialog.layout(menuPhase == 5 ? menuLabels[2] : new StringBuffer(String.valueOf(menuLabels[3])).append("\n\n\n\n\n\n\n\n").append(menuLabels[1]).toString());
         menuDialog.textAnchor = 3;
      default:
      }
   }

   /**
    * Moves half the remaining distance per call, at least 6 and at most 50 pixels, without passing
    * the target: 100 apart moves 50, 20 apart moves 10, and 4 apart moves 4.
    */
   private static void updateScroll() {
      int step;
      if(currentScrollY > targetScrollY) {
         step = Math.min(Math.max((currentScrollY - targetScrollY) * 32, 384), 3200);
         currentScrollY -= step / 64;
         if(currentScrollY < targetScrollY) {
            currentScrollY = targetScrollY;
         }
      } else if(currentScrollY < targetScrollY) {
         step = Math.min(Math.max((targetScrollY - currentScrollY) * 32, 384), 3200);
         currentScrollY += step / 64;
         if(currentScrollY > targetScrollY) {
            currentScrollY = targetScrollY;
         }
      }

   }

   /**
    * Steps the menu one frame. Returns the chosen item value, -2 when the top group of this menu
    * kind is left, or -1 otherwise.
    */
   public static int updateMenu() {
      byte result = -1;
      if(menuPhase != menuPhaseNext) {
         menuPhase = menuPhaseNext;
         enterMenuPhase();
      }

      switch(menuPhase) {
      case 0:
         // Back out of a submenu, or leave the top menu with result -2.
         if((cursorGroup != 0 && isPressed(131072) || menuItems[cursorGroup][cursorItem] == 9 && isPressed(327712)) && (cursorGroup != menuKind || (result = -2) == -2)) {
            if(menuDirty) {
               menuDirty = false;

               saveSettings();
            }

            // Finds the item that opened the current group so the cursor returns to it after the
            // slide-out; for group 2 that is item 6 in group 1.
            if(cursorGroup != menuKind) {
               search:
               for(byte group = 0; group < menuItems.length; ++group) {
                  if(menuItems[group] != null) {
                     for(byte item = 0; item < menuItems[group].length; ++item) {
                        if(menuItems[group][item] == menuItemTable[cursorGroup]) {
                           nextGroup = group;
                           nextItem = item;
                           break search;
                        }
                     }
                  }
               }

               menuPhaseNext = 4;
            }
         } else if(!isPressed(327712) && (cursorGroup != 0 || !isPressed(-1))) {
            if(isPressed(8448)) {
               ++cursorItem;
               if(cursorItem >= menuItems[cursorGroup].length) {
                  cursorItem = 0;
               }

               targetScrollY = menuItemBaseY - (menuItems[cursorGroup].length - cursorItem) * 28;
            } else if(isPressed(4100)) {
               --cursorItem;
               if(cursorItem < 0) {
                  cursorItem = (byte)(menuItems[cursorGroup].length - 1);
               }

               targetScrollY = menuItemBaseY - (menuItems[cursorGroup].length - cursorItem) * 28;
            }
         } else {
            // An item equal to menuItemTable[g] opens group g if that group exists. From group 0
            // the items slide straight in; from a submenu they slide out first.
            boolean found = false;

            for(int group = 0; group < menuItemTable.length; ++group) {
               if(menuItems[cursorGroup][cursorItem] == menuItemTable[group] && menuItems[group] != null) {
                  nextGroup = (byte)group;
                  nextItem = 0;
                  found = true;
                  break;
               }
            }

            if(found) {
               if(cursorGroup != 0) {
                  menuPhaseNext = 4;
               } else {
                  cursorItem = nextItem;
                  cursorGroup = nextGroup;
                  menuPhaseNext = 3;
               }
            } else {
               // Any other item is returned to the caller and also carried out here.
               result = menuItems[cursorGroup][cursorItem];
               menuAction(result);
            }
         }

         updateScroll();
         break;
      case 1:
      case 2:
         menuDialog.update();
         // The back key leaves the dialog by a state change, with the backdrop and background
         // rebuilt.
         if(isPressed(131072)) {
            changeState(3);
            needsBackdrop = true;
            needsRebuild = true;
         }
         break;
      case 3:
         // Items spread first and the bar scrolls afterwards: slideOffset goes 0, 9, 15, 19, 22,
         // 25, 28, then the bar eases to its target and the phase returns to 0.
         if(slideOffset == 28) {
            if(currentScrollY != targetScrollY) {
               updateScroll();
            } else {
               menuPhaseNext = 0;
            }
         } else {
            slideOffset += Math.min(Math.max((28 - slideOffset) * 21, 192), 640) / 64;
            if(slideOffset > 28) {
               slideOffset = 28;
            }
         }
         break;
      case 4:
         if(slideOffset == 0 && currentScrollY == targetScrollY) {
            cursorItem = nextItem;
            cursorGroup = nextGroup;
            if(cursorGroup != 0) {
               menuPhaseNext = 3;
            } else {
               menuPhaseNext = 0;
            }
         } else {
            // Rows close 10 pixels per frame while the bar eases back. Once both settle, the
            // cursor moves to the saved target, whose group slides in, or browsing resumes on
            // group 0.
            slideOffset -= 10;
            if(slideOffset < 0) {
               slideOffset = 0;
            }
         }

         updateScroll();
         break;
      case 5:
         // When the dialog's update returns true, or the '0' key (mask 1) is pressed, ints 1 to 14
         // and bytes 2 to 17 are cleared. The counter in int 0, ints 15 to 26, bytes 0 and 1 and
         // the strings are kept; then the settings are saved and screen 10 is queued.
         if(menuDialog.update() || isPressed(1)) {
            setInt(1, 0);
            setInt(2, 0);
            setInt(3, 0);
            setInt(4, 0);
            setInt(5, 0);
            setInt(6, 0);
            setInt(7, 0);
            setInt(8, 0);
            setInt(9, 0);
            setInt(10, 0);
            setInt(11, 0);
            setInt(12, 0);
            setInt(13, 0);
            setInt(14, 0);
            setByte(2, 0);
            setByte(3, 0);
            setByte(4, 0);
            setByte(5, 0);
            setByte(6, 0);
            setByte(7, 0);
            setByte(8, 0);
            setByte(9, 0);
            setByte(10, 0);
            setByte(11, 0);
            setByte(12, 0);
            setByte(13, 0);
            setByte(14, 0);
            setByte(15, 0);
            setByte(16, 0);
            setByte(17, 0);
            saveSettings();
            changeScreen(10);
         }
         break;
      case 6:
         // Phase 6 leaves by state change 4 only when its dialog's update returns true.
         if(menuDialog.update()) {
            changeState(4);
            needsBackdrop = true;
            needsRebuild = true;
         }
      }

      return result;
   }

   /**
    * Draws the backdrop, then whatever the current phase shows, using the positions updateMenu
    * last set.
    */
   public static void paintMenu(Graphics graphics) {
      if(menuBackdrop != null) {
         drawBackdrop(graphics);
      }

      switch(menuPhase) {
      case 0:
      case 3:
      case 4:
         drawMenuBar(graphics, menuItemX, currentScrollY);
         if(cursorGroup != 0) {
            for(int item = 0; item < menuItems[cursorGroup].length; ++item) {
               // Item n of len sits slideOffset * (len - n) above the base line. At slideOffset 28
               // the rows are 28 apart, with the last one 28 above the base, which lines them up
               // with the bar's scroll targets.
               drawMenuItem(graphics, menuItems[cursorGroup][item], menuItemX, menuItemBaseY - slideOffset * (menuItems[cursorGroup].length - item));
            }
         } else {
            drawBlinkingPrompt(graphics, menuX, menuY);
         }
         break;
      case 1:
      case 2:
         menuDialog.paint(graphics, Engine.offsetX + 11, Engine.offsetY + 61);
         Engine.drawImageInBox(graphics, dialogCornerImage, 10, 10, Engine.offsetX + 176 - 20, Engine.offsetY + Engine.viewHeight - 20, 0, 40);
         break;
      case 5:
      case 6:
         menuDialog.paint(graphics, Engine.offsetX + 11, Engine.offsetY + 11);
      }

   }

   /**
    * Created on the first call at the viewHeight of that moment; later size changes do not resize
    * it.
    */
   public static Image getBufferImage() {
      if(bufferImage == null) {
         bufferImage = Image.createImage(176, Engine.viewHeight);
      }

      return bufferImage;
   }
}
