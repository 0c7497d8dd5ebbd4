/*
 * Checks KeypadController without the game loop. The loop is paused once, and then each test sets
 * a state and calls update so the controller builds that state's touch layout. It then feeds
 * touches, calling update after each, so GameScreen's key fields show what a single frame would
 * produce.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// KeypadController's rules, one update at a time while the game's own loop stands still
public class KeypadRulesTest {
  static KeypadController kc;

  @BeforeClass
  public static void startPaused() throws Exception {
    GameHarness.start();
    // Stops the game's own frames and waits out one in progress, so only these tests call update.
    GameScreen.paused = true;
    Thread.sleep(200);
    kc = KeypadController.getInstance(GloftICEA.game);
  }

  @Before
  public void clear() {
    // Each flag's last-seen copy is cleared with it, so no test starts with a dialog or cutscene
    // that another left open.
    GameScreen.promptOpen = false;
    GameScreen.lastPromptOpen = false;
    GameScreen.cutsceneActive = false;
    GameScreen.lastCutsceneActive = false;
  }

  // a new layout, and no keys down
  static void layout(int state) {
    GameScreen.state = state;
    kc.update();
    GameScreen.resetInput();
  }

  // kind: 2 press, 0 drag, 1 release; then one frame
  static void touch(int kind, int x, int y) {
    if (kind == 2) {
      kc.pointerPressed(x, y);
    } else if (kind == 0) {
      kc.pointerDragged(x, y);
    } else {
      kc.pointerReleased(x, y);
    }
    kc.update();
  }

  /**
   * Input is cleared first, so the returned keyPressed holds only this press and release.
   */
  static int tap(int x, int y) {
    GameScreen.resetInput();
    touch(2, x, y);
    touch(1, x, y);
    return GameScreen.keyPressed;
  }

  // buttons hold all four edges, areas their left and top for a touch but not for the release
  @Test
  public void buttonEdgesCountAreaEdgesOnlyForTheTouch() {
    layout(18);
    // (400, 240) is one past the last pixel of the 400 by 240 screen, yet it still falls inside a
    // button of this layout.
    touch(2, 400, 240);
    assertEquals(32, GameScreen.keyPressed);
    layout(26);
    assertEquals(0, tap(45, 239));
    GameScreen.selectedIndex = -1;
    // (0, 195) lies on the area's left and top edges: the press selects it (selectedIndex 0), but
    // the release there fires nothing. (1, 196) and (44, 239) fire, and (45, 239) is outside the
    // area.
    assertEquals(0, tap(0, 195));
    assertEquals(0, GameScreen.selectedIndex);
    assertEquals(32768, tap(1, 196));
    assertEquals(32768, tap(44, 239));
  }

  @Test
  public void aReleaseFiresOnlyOnTheAreaTheTouchBeganOrWasDraggedOnto() {
    layout(7);
    touch(2, 143, 90);
    touch(1, 275, 123);
    assertEquals(0, GameScreen.keyPressed);
    assertEquals(0, GameScreen.optionSelection);
    touch(2, 143, 90);
    touch(0, 275, 123);
    touch(1, 275, 123);
    assertEquals(32, GameScreen.keyPressed);
    assertEquals(1, GameScreen.optionSelection);
    GameScreen.resetInput();
    kc.update();
    touch(2, 275, 123);
    touch(0, 10, 10);
    touch(1, 275, 123);
    assertEquals(0, GameScreen.keyPressed);
  }

  @Test
  public void aTapsKeyIsReleasedOnTheNextFrameAndOnlyOnce() {
    layout(26);
    tap(20, 215);
    assertEquals(32768, GameScreen.keyState);
    assertEquals(0, GameScreen.keyReleased);
    kc.update();
    assertEquals(0, GameScreen.keyState);
    assertEquals(32768, GameScreen.keyReleased);
    GameScreen.resetInput();
    kc.update();
    assertEquals(0, GameScreen.keyPressed | GameScreen.keyReleased);
  }

  // right, then clockwise round the pad centre (57, 181): 6 9 8 7 4 1 2 3
  @Test
  public void thePadHoldsTheDirectionOfItsSectorAndNoneInItsDeadCentre() {
    layout(13);
    int[][] points = {{97, 181, 64}, {97, 221, 512}, {57, 221, 256}, {17, 221, 128},
        {17, 181, 16}, {17, 141, 2}, {57, 141, 4}, {97, 141, 8}};
    touch(2, 57, 181);
    assertEquals(0, GameScreen.keyState);
    for (int i = 0; i < points.length; i++) {
      touch(0, points[i][0], points[i][1]);
      assertEquals(points[i][2], GameScreen.keyState);
    }
    // (66, 190) is 9 pixels off the centre on each axis, inside the dead centre, so no direction
    // is held; moving out again restores one.
    touch(0, 66, 190);
    assertEquals(0, GameScreen.keyState);
    touch(0, 97, 141);
    assertEquals(8, GameScreen.keyState);
    touch(1, 97, 141);
    assertEquals(0, GameScreen.keyState);
  }
}
