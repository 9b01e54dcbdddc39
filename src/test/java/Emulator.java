import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host inside the test JVM, with the project's device
 * descriptor and record stores in memory, and presses keys as a player does. Each test class runs
 * in a JVM of its own, so each gets a fresh emulator.
 */
class Emulator {
  static final int SOFT_LEFT = -21;
  static final int SOFT_RIGHT = -22;
  static final int SELECT = -20;
  static final int FIVE = Canvas.KEY_NUM5;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;

  interface Condition {
    boolean holds();
  }

  static long started;
  static boolean openingPlayed;

  /** Starts the emulator and waits for the second splash, which waits for a key. */
  static void start() {
    started = System.currentTimeMillis();
    Thread thread = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--device",
        "org/microemu/device/default/lvtale.xml", "LvTale"}));
    thread.setDaemon(true);
    thread.start();
    waitFor(() -> current() instanceof SplashCanvas && ((SplashCanvas) current()).waitingForKey, 20000);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Displayable current() {
    try {
      return display().getCurrent();
    } catch (NullPointerException notYet) {
      return null;
    }
  }

  /** Waits until a screen of the given type is the current one, and returns it. */
  static <T> T shown(Class<T> type) {
    waitFor(() -> type.isInstance(current()));
    return type.cast(current());
  }

  static void waitFor(Condition condition) {
    waitFor(condition, 10000);
  }

  static void waitFor(Condition condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      sleep(10);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** One press and release; on the game canvas it waits for the frame that takes the key. */
  static void press(int keyCode) {
    Displayable before = current();
    waitFor(() -> before.isShown());
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
    if (before instanceof LvTaleCanvas) {
      // Both events arrive before a frame takes the key, so it is taken once.
      long end = System.currentTimeMillis() + 300;
      while (!(game().keyCode == keyCode && game().keyReleased) && System.currentTimeMillis() < end) {
        sleep(1);
      }
      waitFor(() -> game().keyCode == Canvas.KEY_NUM0 || current() != before);
      sleep(30);
    } else {
      sleep(100);
    }
  }

  static void press(int... keyCodes) {
    for (int keyCode : keyCodes) {
      press(keyCode);
    }
  }

  static LvTaleCanvas game() {
    return LvTaleCanvas.instance;
  }

  static MenuCanvas toMenu() {
    start();
    press(FIVE);
    return shown(MenuCanvas.class);
  }

  /** 开始游戏, then F1 out of the intro, then through the opening caption and dialogue. */
  static LvTaleCanvas newGame() {
    toMenu();
    press(SELECT);
    shown(TextCanvas.class);
    press(SOFT_LEFT);
    waitFor(() -> current() == game());
    // The caption (kind 17) plays first, then the dialogue (kind 2) with the player's portrait.
    waitFor(() -> top() != null && top()[0] == 1 && top()[2] == 17);
    waitFor(() -> top() != null && top()[0] == 2 && top()[11] == -5, 5000);
    settle();
    openingPlayed = true;
    return game();
  }

  /** Presses 5 until no message is left, waiting out animations between presses. */
  static void settle() {
    sleep(300);
    for (int i = 0; i < 40 && game().hasPendingMessage(); i++) {
      waitFor(() -> !game().waiting, 20000);
      press(FIVE);
      sleep(200);
    }
    assertTrue(!game().hasPendingMessage());
  }

  /** Holds an arrow until the player stops or steps run out; returns the steps taken. */
  static int walk(int keyCode, int steps) {
    int taken = 0;
    for (; taken < steps; taken++) {
      int x = game().playerX;
      int y = game().playerY;
      press(keyCode);
      if (x == game().playerX && y == game().playerY) {
        break;
      }
    }
    return taken;
  }

  /** The top message in the queue, as drawEvents picks it. */
  static byte[] top() {
    return game().topVisibleMessage();
  }

  /**
   * Puts the player one step before tile (column, row) and takes the step with the arrow, so that
   * the probe at the feet' leading edge lands in that tile.
   */
  static void stepInto(int column, int row, int arrow) {
    LvTaleCanvas game = game();
    int x = column * 16;
    int y = row * 16;
    if (arrow == RIGHT) {
      place(x - 32, y - 30);
    } else if (arrow == LEFT) {
      place(x + 17, y - 30);
    } else if (arrow == UP) {
      place(x - 5, y - 10);
    } else {
      place(x - 5, y - 47);
    }
    press(arrow);
  }

  static void place(int x, int y) {
    game().playerX = x;
    game().playerY = y;
    game().scrollCamera(x + 2, y + 10, 23, 38);
  }

  /** The loaded effects that show the given frame. */
  static int countEffects(int frame) {
    int count = 0;
    for (int i = 0; i < game().effectCount; i++) {
      if (game().effects[i] != null && game().effects[i][1] == frame) {
        count++;
      }
    }
    return count;
  }
}
