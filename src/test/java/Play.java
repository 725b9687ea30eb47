import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game as the emulator starts it (headless) and plays it with keys through GameScreen.
 * Every test class runs in a JVM of its own, so each one starts a fresh game.
 */
public final class Play {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

   /** Starts the MIDlet with extra emulator arguments, without waiting. */
   public static void boot(String... extra) {
      System.setProperty("java.awt.headless", "true");
      String[] args = new String[extra.length + 3];
      args[0] = "--appclassloader";
      args[1] = "system";
      System.arraycopy(extra, 0, args, 2, extra.length);
      args[args.length - 1] = "Engine";
      Headless.main(args);
   }

   /** Starts the game and waits for the title. */
   public static void start(String... extra) {
      boot(extra);
      waitFor(() -> screen() instanceof TitleScreen && idle(), 30000);
   }

   public static Object get(Class<?> type, String name) {
      try {
         Field field = type.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(null);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   public static Object get(Object owner, String name) {
      try {
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         return field.get(owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   public static void set(Object owner, String name, Object value) {
      try {
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         field.set(owner, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   public static Listener screen() {
      return (Listener)get(GameScreen.class, "currentScreen");
   }

   /** No transition, loading or pending screen change: a key pressed now reaches the screen. */
   public static boolean idle() {
      // Pending flags first: processPending clears them before it starts the next transition.
      return GameScreen.instance != null && !(Boolean)get(GameScreen.class, "pendingScreenChange") && !(Boolean)get(GameScreen.class, "pendingTransition")
         && !(Boolean)get(GameScreen.class, "transitioning") && !(Boolean)get(GameScreen.class, "loading") && screen() != null;
   }

   public static void waitFor(BooleanSupplier condition, long millis) {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting in " + screen());
         }
         try {
            Thread.sleep(2);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   /** Waits for n more frames of the game loop. */
   public static void frames(int n) {
      int end = Engine.frameTick + n;
      waitFor(() -> Engine.frameTick >= end, 20000 + n * 200L);
   }

   public static void settle() {
      do {
         waitFor(Play::idle, 30000);
         frames(2);
      } while (!idle());
   }

   /**
    * Waits for the loop to finish a frame: it sleeps then, so a key given now is not lost between
    * latchInput's read of the pressed keys and its clearing of them.
    */
   private static void frameStart() {
      int tick = Engine.frameTick;
      waitFor(() -> Engine.frameTick != tick, 20000);
   }

   /** A key pressed and released within one frame, once the game is idle. */
   public static void press(int keyCode) {
      settle();
      frameStart();
      GameScreen.instance.keyPressed(keyCode);
      GameScreen.instance.keyReleased(keyCode);
      frames(2);
   }

   public static void press(int keyCode, int times) {
      for (int i = 0; i < times; i++) {
         press(keyCode);
      }
   }

   /** A key held down for n frames. */
   public static void hold(int keyCode, int n) {
      settle();
      frameStart();
      GameScreen.instance.keyPressed(keyCode);
      frames(n);
      GameScreen.instance.keyReleased(keyCode);
      frames(2);
   }

   /** The current screen painted into a view-sized image, as ARGB pixels. */
   public static int[] shot() {
      Image image = Image.createImage(176, Engine.viewHeight);
      screen().paint(image.getGraphics());
      int[] pixels = new int[176 * Engine.viewHeight];
      image.getRGB(pixels, 0, 176, 0, 0, 176, Engine.viewHeight);
      return pixels;
   }

   public static int pixel(int[] shot, int x, int y) {
      return shot[y * 176 + x] & 0xffffff;
   }

   /** Waits until the menu has slid in and scrolled, and reads keys again. */
   public static void menuSettled() {
      settle();
      waitFor(() -> GameScreen.menuPhase == 0 && GameScreen.menuPhaseNext == 0
         && get(GameScreen.class, "currentScrollY").equals(get(GameScreen.class, "targetScrollY")), 5000);
   }

   /** From the title prompt: a key opens the main menu. */
   public static void openMenu() {
      press(FIRE);
      menuSettled();
   }

   /** Moves the bar of the open menu down to the item with this id. */
   public static void menuTo(int id) {
      menuSettled();
      byte group = (Byte)get(GameScreen.class, "cursorGroup");
      for (int i = 0; GameScreen.menuItems[group][(Byte)get(GameScreen.class, "cursorItem")] != id; i++) {
         if (i == 10) {
            throw new AssertionError("no item " + id + " in the menu");
         }
         press(DOWN);
         menuSettled();
      }
   }

   /** From the title: New game, then the first stage of the list, at its intro. */
   public static ShopStageScreen enterStage() {
      openMenu();
      menuTo(1);
      press(FIRE);
      press('0');
      press(FIRE);
      settle();
      return (ShopStageScreen)screen();
   }

   /** A player who reached stage n: Continue from the title, then stage n of the list, at its intro. */
   public static ShopStageScreen continueStage(int n) {
      GameScreen.setByte(3, n);
      openMenu();
      menuTo(3);
      press(FIRE);
      press(SOFT_RIGHT);
      openMenu();
      press(FIRE);
      press(DOWN, n);
      press(FIRE);
      settle();
      return (ShopStageScreen)screen();
   }

   /** The first stage started from the title, its intro confirmed, its speed set to paused. */
   public static ShopStageScreen pausedStage() {
      start();
      ShopStageScreen stage = enterStage();
      press(FIRE);
      press('1', 2);
      return stage;
   }

   /**
    * On a paused stage: 50 of goods group 0 into the first slot, cards of it on the three top
    * shelves above the first aisle, then normal speed.
    */
   public static void stockShelves() {
      press('0');
      press('5');
      for (int column = 2; column <= 4; column++) {
         cursorTo(column, 1);
         press('5');
      }
      press('3', 2);
   }

   /** The stage's board (a TileMap) and its sprite layers. */
   public static TileMap board() {
      return (TileMap)get(screen(), "board");
   }

   public static int stageInt(String name) {
      return (Integer)get(screen(), name);
   }

   public static int phase() {
      return (Byte)get(screen(), "phase");
   }

   /** The stage's message on show, and its message number i. */
   public static String message() {
      return (String)get(screen(), "message");
   }

   public static String message(int i) {
      return ((String[])get(screen(), "messages"))[i];
   }

   public static int[] slot(int i) {
      return ((int[][])get(screen(), "boardSlots"))[i];
   }

   /** Runs the stage's clock fast, closing its tutorial boxes, until the condition holds. */
   public static void runUntil(BooleanSupplier condition, long millis) {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out running the stage");
         }
         Engine.frameDelay = 5;
         if (get(screen(), "dialog") != null) {
            press(FIRE);
         }
         frames(1);
      }
   }

   /** The board cursor's tile. */
   public static void cursorTo(int column, int row) {
      for (int i = 0; i < 30 && stageInt("playerCol") != column; i++) {
         press(stageInt("playerCol") < column ? RIGHT : LEFT);
      }
      for (int i = 0; i < 30 && stageInt("playerRow") != row; i++) {
         press(stageInt("playerRow") < row ? DOWN : UP);
      }
      if (stageInt("playerCol") != column || stageInt("playerRow") != row) {
         throw new AssertionError("the cursor does not move in phase " + phase());
      }
   }

   /**
    * One run of the game with the emulator's file record store, for RestartTest: prints the run
    * count and volume level, steps the volume once if asked, then exits through the menu.
    */
   public static void main(String[] args) {
      start("--rms", "file");
      System.out.println("runs=" + GameScreen.getInt(0) + " volume=" + GameScreen.getByte(0));
      openMenu();
      if (args.length > 0) {
         menuTo(6);
         press(FIRE);
         menuSettled();
         press(FIRE);
         press(DOWN);
         press(FIRE);
      }
      menuTo(7);
      press(FIRE);
      waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Engine), 5000);
      System.exit(0);
   }
}
