/*
 * Walks through each screen reachable from the main menu by keys on the running game, reading
 * screenImage pixels where the statics alone show nothing. Name order runs the tests from a to z,
 * so each test starts where the previous one left off, and the exit, which ends the game thread,
 * runs last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// each screen from the main menu, by keys; the exit runs last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  @BeforeClass
  public static void toMainMenu() throws Exception {
    GameHarness.toMainMenu();
  }

  static void press(int key) throws Exception {
    GameHarness.press(key);
  }

  static void go(int key, int state) throws Exception {
    press(key);
    GameHarness.waitState(state);
  }

  // moves the main menu's cursor to item and chooses it
  static void choose(int item, int state) throws Exception {
    // '2' lowers selectedItem and '8' raises it, one press per loop until the cursor is on item.
    GameHarness.waitFor(() -> GameScreen.selectedItem == item,
        () -> press(GameScreen.selectedItem > item ? '2' : '8'));
    go('5', state);
  }

  // true when the screen shows color somewhere in the rectangle
  static boolean shows(int color, int x, int y, int w, int h) throws Exception {
    int[] rgb = new int[w * h];
    // The pixels are copied while the loop is paused, so no frame draws into the image during the
    // copy.
    PlayTest.poke(() -> GameScreen.screenImage.getRGB(rgb, 0, w, x, y, w, h));
    for (int i = 0; i < rgb.length; i++) {
      if ((rgb[i] & 0xFFFFFF) == color) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void aPlayOpensTheLevelSelect() throws Exception {
    choose(0, 10);
    go(-7, 6);
  }

  @Test
  public void bExtrasLeadToSettingsHelpAndCredits() throws Exception {
    // Settings, help and credits are entered from Extras after 0, 1 and 2 presses of '8'; back
    // returns each to Extras and then to the main menu.
    choose(1, 7);
    go('5', 27);
    go(-7, 7);
    press('8');
    go('5', 15);
    go(-7, 7);
    press('8');
    press('8');
    go('5', 14);
    go(-7, 7);
    go(-7, 6);
  }

  // a sound reaches MMAPI through Painter, which loads its WAV from "/1"; off, it stays silent
  @Test
  public void dSettingsToggleSoundAndMusicAndSaveThem() throws Exception {
    choose(1, 7);
    go('5', 27);
    press('5');
    press('8');
    Thread.sleep(1100);
    Painter.sounds[6] = null;
    // sounds[6] is nulled just before the toggle, so if it stays null, turning sound off loaded
    // nothing.
    press('5');
    assertFalse(GameScreen.soundEnabled || GameScreen.musicEnabled || GameScreen.audioOn);
    assertNull(Painter.sounds[6]);
    go(-7, 7);
    assertNull(Painter.players[0]);
    assertEquals(-1, GameScreen.currentSound);
    GameScreen.soundSetting = true;
    GameScreen.musicSetting = true;
    // loadProgress reads back the saved settings, overwriting the true values set above with the
    // stored false.
    LevelRunner.loadProgress();
    assertFalse(GameScreen.soundSetting || GameScreen.musicSetting);
    go('5', 27);
    press('5');
    press('2');
    Thread.sleep(1100);
    press('5');
    assertTrue(GameScreen.soundEnabled && GameScreen.musicEnabled && GameScreen.soundSetting
        && GameScreen.musicSetting);
    assertNotNull(Painter.sounds[6]);
    go(-7, 7);
    go(-7, 6);
  }

  @Test
  public void eHelpPagesLeftAndRight() throws Exception {
    choose(1, 7);
    press('8');
    go('5', 15);
    press('6');
    assertEquals(1, GameScreen.helpPage);
    press('4');
    // From page 1, two presses of '4' wrap through page 0 to the last page.
    press('4');
    assertEquals(GameScreen.helpPageCount - 1, GameScreen.helpPage);
    // a press that comes before the help's drawing turns the page on the next frame
    PlayTest.poke(() -> {
      // The press and the stepState call both happen while frames are held, and from the last page
      // '6' wraps to page 0.
      GloftICEA.game.keyPressed('6');
      LevelRunner.stepState(GloftICEA.game, 2);
    });
    GloftICEA.game.keyReleased('6');
    GameHarness.frames(1);
    assertEquals(0, GameScreen.helpPage);
    go(-7, 7);
    go(-7, 6);
  }

  @Test
  public void fCreditsScrollFasterOnDownAndLeaveFromTheEnding() throws Exception {
    choose(1, 7);
    press('8');
    press('8');
    go('5', 14);
    int start = Scroller.scrollPos;
    GameHarness.frames(5);
    int slow = Scroller.scrollPos - start;
    GloftICEA.game.keyPressed('8');
    GameHarness.frames(1);
    start = Scroller.scrollPos;
    GameHarness.frames(5);
    int fast = Scroller.scrollPos - start;
    GloftICEA.game.keyReleased('8');
    assertTrue(slow > 0 && fast > 2 * slow);
    go(-7, 7);
    GameScreen.hasReturn = true;
    press('8');
    press('8');
    go('5', 14);
    // Entered with hasReturn set, -6 leaves the credits straight to the main menu and clears the
    // flag.
    go(-6, 6);
    assertFalse(GameScreen.hasReturn);
  }

  @Test
  public void gPromotionShowsItsScreenAndReturns() throws Exception {
    choose(2, 20);
    assertTrue(DeviceUtil.isBusy());
    GameHarness.frames(2);
    assertTrue(shows(0xFFFFFF, 150, 120, 100, 16));
    // A drag alone at (200, 20) does not leave the promotion screen; a full tap there does,
    // returning to the menu with item 2 selected.
    GloftICEA.game.pointerDragged(200, 20);
    GameHarness.frames(3);
    assertTrue(DeviceUtil.isBusy());
    GameHarness.tap(200, 20);
    assertFalse(DeviceUtil.isBusy());
    assertEquals(2, GameScreen.selectedItem);
  }

  @Test
  public void hDebugCodeThreeShowsTheFpsLine() throws Exception {
    press('#');
    for (int i = 0; i < 4; i++) {
      press('3');
    }
    press('#');
    // '#', four '3's and '#' set cheatBits to 4, and red pixels appear in the top-left 80 by 24
    // corner; four more '3's and '#' clear it.
    assertEquals(4, GameScreen.cheatBits);
    assertTrue(shows(0xFF0000, 0, 0, 80, 24));
    for (int i = 0; i < 4; i++) {
      press('3');
    }
    press('#');
    assertEquals(0, GameScreen.cheatBits);
  }

  @Test
  public void zExitAsksFirstThenEnds() throws Exception {
    press(-7);
    GameHarness.frames(10);
    assertTrue(GameScreen.promptOpen);
    // Back on the main menu asks before exiting, menu 93; '8' then '5' answer it and the game
    // keeps running.
    assertEquals(93, GameScreen.menuId);
    press('8');
    press('5');
    assertFalse(GameScreen.promptOpen);
    assertEquals(2, GameScreen.selectedItem);
    assertNotNull(GameScreen.thread);
    choose(3, 6);
    GameHarness.frames(10);
    assertTrue(GameScreen.promptOpen);
    press('2');
    // Only keyPressed is sent, because press would wait for frames, which stop once the thread
    // ends.
    GloftICEA.game.keyPressed('5');
    long end = System.currentTimeMillis() + 5000;
    while (GameScreen.thread != null && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    assertNull(GameScreen.thread);
  }
}
