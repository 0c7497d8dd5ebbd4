import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator, in this JVM, and drives it by keys and touches.
 */
final class GameHarness {
  static void start() throws Exception {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "400", "240",
        "GloftICEA"});
    long end = System.currentTimeMillis() + 20000;
    while (GloftICEA.game == null || GameScreen.state == 1) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the MIDlet did not start");
      }
      Thread.sleep(20);
    }
  }

  // past the splash screens to the sound prompt
  static void boot() throws Exception {
    start();
    waitFor(() -> GameScreen.state == 2 && GloftICEA.game.loadStep >= 4, () -> Thread.sleep(5));
    GameScreen.loadTicks = 18000;
    waitState(3);
  }

  // yes at the sound prompt, then the title, to the main menu
  static void toMainMenu() throws Exception {
    boot();
    press('5');
    press('5');
    waitState(6);
  }

  static void waitState(int state) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (GameScreen.state != state || GameScreen.stateChanged) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("state " + GameScreen.state + " instead of " + state);
      }
      Thread.sleep(10);
    }
    frames(2);
  }

  // steps until done, for the 20 s that waitState allows
  static void waitFor(BooleanSupplier done, Step step) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("still waiting in state " + GameScreen.state);
      }
      step.run();
    }
  }

  interface Step {
    void run() throws Exception;
  }

  static void frames(int count) throws Exception {
    int start = GameScreen.frame;
    long end = System.currentTimeMillis() + 20000;
    while (GameScreen.frame < start + count) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("frames stopped at " + GameScreen.frame + " in state "
            + GameScreen.state + (GameScreen.paused ? ", paused" : ""));
      }
      Thread.sleep(5);
    }
  }

  // a key tap: down for a frame, then up
  static void press(int key) throws Exception {
    GloftICEA.game.keyPressed(key);
    frames(1);
    GloftICEA.game.keyReleased(key);
    frames(1);
  }

  static void tap(int x, int y) throws Exception {
    GloftICEA.game.pointerPressed(x, y);
    frames(2);
    GloftICEA.game.pointerReleased(x, y);
    frames(3);
  }
}
