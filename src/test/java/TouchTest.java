/*
 * Walks the game's screens by taps at fixed screen points. Each test goes on from the state the
 * one before it left, which is why the methods run in name order. tap waits for a target state
 * after the tap, go switches screens through GameScreens.setPendingScreen, and until steps up to
 * 400 frames. Dialog answers are found from the white pixels in the drawn frame rather than from
 * fixed points. Most tests end on the title, state 6, where the next one starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// each screen by taps from the game's own start
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
  @BeforeClass
  public static void boot() throws Exception {
    GameHarness.boot();
  }

  static void tap(int x, int y, int state) throws Exception {
    GameHarness.tap(x, y);
    GameHarness.waitState(state);
  }

  static void go(int state) throws Exception {
    GameScreens.setPendingScreen(state);
    GameHarness.waitState(state);
  }

  /**
   * Fails if the condition still does not hold after 400 frames.
   */
  static void until(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      GameHarness.frames(1);
    }
    assertTrue(done.getAsBoolean());
  }

  static void dialog() throws Exception {
    until(() -> GameScreen.promptOpen);
    // Two more frames let the prompt be drawn into screenImage before drawnAt reads it.
    GameHarness.frames(2);
  }

  // the middle of the white text drawn in the rectangle, read while the game stands still
  static int[] drawnAt(int x, int y, int w, int h) throws Exception {
    int[] rgb = new int[w * h];
    PlayTest.poke(() -> GameScreen.screenImage.getRGB(rgb, 0, w, x, y, w, h));
    // The box starts with its minimum at (w, h) and its maximum at -1, so box[2] stays -1 when no
    // white pixel is found. Example: white at columns 10..30 and rows 5..9 of the rectangle at
    // (200, 100) gives the point (220, 107).
    int[] box = {w, h, -1, -1};
    for (int i = 0; i < rgb.length; i++) {
      if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
        box[0] = Math.min(box[0], i % w);
        box[1] = Math.min(box[1], i / w);
        box[2] = Math.max(box[2], i % w);
        box[3] = Math.max(box[3], i / w);
      }
    }
    assertTrue(box[2] >= 0);
    return new int[] {x + (box[0] + box[2]) / 2, y + (box[1] + box[3]) / 2};
  }

  // a tap on the drawn answer: yes left, no right, below the question
  static void answer(boolean yes) throws Exception {
    // The no half starts at x 200 and the yes half at x 10, each 190 wide, with both at y 100 and
    // 100 high.
    int[] at = drawnAt(yes ? 10 : 200, 100, 190, 100);
    GameHarness.tap(at[0], at[1]);
  }

  @Test
  public void aSoundPromptsTwoAnswersThenTheTitle() throws Exception {
    dialog();
    answer(false);
    assertFalse(GameScreen.promptOpen || GameScreen.soundEnabled);
    // A tap in the middle leads on to the title. go(3) then returns to the prompt to answer yes.
    tap(200, 120, 6);
    go(3);
    dialog();
    answer(true);
    assertTrue(GameScreen.soundEnabled);
    tap(200, 120, 6);
  }

  @Test
  public void bMainMenuEntriesCornerButtonsAndArea() throws Exception {
    tap(270, 110, 7);
    tap(377, 222, 6);
    // The corner at (377, 214) opens the prompt with menuId 93.
    GameHarness.tap(377, 214);
    dialog();
    assertEquals(93, GameScreen.menuId);
    answer(false);
    assertFalse(GameScreen.promptOpen);
    // These three corner taps leave "9" as the typed text.
    GameHarness.tap(20, 20);
    GameHarness.tap(300, 20);
    GameHarness.tap(20, 20);
    assertEquals("9", GameScreen.typedText);
    tap(190, 235, 20);
    tap(200, 120, 6);
  }

  @Test
  public void cExtrasSettingsHelpAndCredits() throws Exception {
    tap(270, 110, 7);
    tap(143, 90, 27);
    boolean sound = GameScreen.soundEnabled;
    // A second tap on the same entry flips the sound setting.
    GameHarness.tap(143, 90);
    assertTrue(sound != GameScreen.soundEnabled);
    tap(377, 222, 7);
    tap(275, 123, 15);
    // Page 1 is reached with the right arrow. Two taps on the left one then go from 1 to 0, then
    // round to the last page.
    GameHarness.tap(370, 117);
    assertEquals(1, GameScreen.helpPage);
    GameHarness.tap(25, 117);
    GameHarness.tap(25, 117);
    assertEquals(GameScreen.helpPageCount - 1, GameScreen.helpPage);
    tap(377, 222, 7);
    tap(180, 178, 14);
    tap(377, 222, 7);
    tap(377, 222, 6);
  }

  @Test
  public void dLevelSelectChoosesOnlyOpenCells() throws Exception {
    GameScreen.unlockedLevel = 3;
    for (int i = 0; i < 4; i++) {
      GameScreen.levelHighScores[i] = 3;
    }
    tap(143, 89, 10);
    // This tap is on a cell that is not open, so the state stays 10.
    GameHarness.tap(165, 129);
    GameHarness.frames(5);
    assertEquals(10, GameScreen.state);
    // no level load begins (startLevel would set pendingSub 1)
    assertEquals(0, GameScreen.pendingSub);
    tap(377, 220, 6);
    tap(143, 89, 10);
    // The open cell at (237, 74) starts level 2 and goes to state 4.
    tap(237, 74, 4);
    assertEquals(2, GameScreen.currentLevel);
  }

  @Test
  public void eResultsRetryRewardAndTheEndingsCorner() throws Exception {
    GameScreen.currentLevel = 0;
    // Finishing leads to results (state 18), and a tap there moves on to the next level.
    LevelFlowTest.play(0, 0L, 0, 0, 0);
    LevelRunner.finishLevel();
    GameHarness.waitState(18);
    tap(200, 120, 4);
    assertEquals(1, GameScreen.currentLevel);
    LevelFlowTest.play(0, 0L, 0, 0, 0);
    // The retry prompt (state 19) is answered twice. First yes at (138, 155) back to play (13),
    // then no at (273, 175) to state 4.
    for (int answer = 1; answer >= 0; answer--) {
      go(19);
      dialog();
      tap(answer == 1 ? 138 : 273, answer == 1 ? 155 : 175, answer == 1 ? 13 : 4);
    }
    GameHarness.waitState(6);
    // With level 3 and no unlock bits, taps on state 25 step menuState to 2 and then 4, then move
    // on to level 4.
    GameScreen.currentLevel = 3;
    GameScreen.unlockBits = 0;
    go(25);
    GameHarness.tap(200, 120);
    assertEquals(2, GameScreen.menuState);
    GameHarness.tap(200, 120);
    assertEquals(4, GameScreen.menuState);
    tap(200, 120, 4);
    assertEquals(4, GameScreen.currentLevel);
    go(26);
    // The corner at (20, 215) leads from state 26 to 14 with hasReturn set, and the same corner
    // then goes on to the title.
    tap(20, 215, 14);
    assertTrue(GameScreen.hasReturn);
    tap(20, 215, 6);
  }

  // bonus level 9 (cell 8, open by the count): no intro; the pad held right then slid left, jump,
  // action, the pause corner, the pause menu's resume and main menu with its dialog
  @Test
  public void fPlayPadJumpActionPauseCornerAndPauseMenu() throws Exception {
    for (int i = 0; i < 4; i++) {
      GameScreen.levelHighScores[i] = 3;
    }
    go(10);
    // Cell (165, 184) goes straight into play, state 13.
    tap(165, 184, 13);
    GameObject p = GameObject.player;
    int x = p.x;
    // Pressing at (97, 181) holds the pad right; the drag to x 17 turns it left, after which flag
    // bit 1 is set.
    GloftICEA.game.pointerPressed(97, 181);
    GameHarness.frames(20);
    assertTrue(p.x > x);
    GloftICEA.game.pointerDragged(17, 181);
    GameHarness.frames(2);
    x = p.x;
    GameHarness.frames(3);
    assertTrue(p.x < x);
    assertEquals(1, p.flags & 1);
    GloftICEA.game.pointerReleased(17, 181);
    GameHarness.frames(6);
    x = p.x;
    int y = p.y;
    // The jump tap raises the player without moving it sideways. The later tap at (312, 209) is
    // the action, state 2.
    GameHarness.tap(369, 165);
    assertTrue(p.y < y);
    assertEquals(x, p.x);
    GameHarness.frames(40);
    GameHarness.tap(312, 209);
    assertEquals(2, p.state);
    // The corner at (380, 20) opens the pause (state 11), and (85, 60) resumes. (146, 138) asks
    // about the main menu with menuId 67, and yes leads to state 4.
    tap(380, 20, 11);
    tap(85, 60, 13);
    tap(380, 20, 11);
    GameHarness.tap(146, 138);
    dialog();
    assertEquals(67, GameScreen.menuId);
    tap(138, 155, 4);
    GameHarness.waitState(6);
  }

  // a level from the level select, its intro paged by taps, then the pad held right into the
  // level's talk
  static void toTheTalk(int cellX) throws Exception {
    go(10);
    tap(cellX, 74, 24);
    // Up to 400 frames are stepped while the intro runs, each open dialog closed by a tap.
    for (int i = 0; i < 400 && GameScreen.state == 24; i++) {
      if (GameScreen.dialogShowing) {
        GameHarness.tap(200, 120);
      }
      GameHarness.frames(1);
    }
    GameHarness.waitState(13);
    // The pad is held right only until the talk's cutscene begins.
    GloftICEA.game.pointerPressed(97, 181);
    until(() -> GameScreen.cutsceneActive);
    GloftICEA.game.pointerReleased(97, 181);
  }

  @Test
  public void gTheIntroAndTheTalkPageByTaps() throws Exception {
    toTheTalk(93);
    until(() -> GameScreen.dialogShowing);
    // The tap at (61, 66) closes the talk's dialog.
    GameHarness.tap(61, 66);
    assertFalse(GameScreen.dialogShowing);
  }

  @Test
  public void hTheSkipAreaEndsTheTalk() throws Exception {
    toTheTalk(165);
    until(() -> GameScreen.skipOffered);
    // The skip area at (377, 220) ends the talk with the cursor at scriptEnd.
    GameHarness.tap(377, 220);
    assertFalse(GameScreen.cutsceneActive);
    assertEquals(GameScreen.scriptEnd, GameScreen.scriptCursor);
  }
}
