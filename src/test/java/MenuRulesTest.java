/*
 * Calls the menu, fade and dialog routines directly on GameScreen's statics, setting the key
 * fields by hand instead of pressing keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// the rules under the menus, on GameScreen's statics
public class MenuRulesTest {
  /**
   * ORed into an item id, this top bit marks the entry as disabled, so navigation passes over it.
   */
  static final int OFF = 0x80000000;

  static void navigate(int bit) {
    GameScreen.keyPressed = bit;
    LevelRunner.navigateMenu();
  }

  /**
   * Returns only the last call's result, so fade(n) is true only if the nth step finished.
   */
  static boolean fade(int times) {
    boolean done = false;
    for (int i = 0; i < times; i++) {
      done = GameScreens.animateTransition(true);
    }
    return done;
  }

  @Test(timeout = 10000)
  public void navigateMenuSkipsDisabledEntriesAndStopsAtTheEnds() {
    GameScreen.inGameMenu = false;
    GameScreens.setItemList(-1, new int[] {72, 76 | OFF, 74, 75}, 4);
    // 2048 moves down: from 0 it skips disabled index 1 to land on 2 and stops at 3. 1024 moves
    // up, from 3 to 2 to 0, again skipping 1, and stops at 0.
    navigate(2048);
    assertEquals(2, GameScreen.selectedItem);
    navigate(2048);
    navigate(2048);
    assertEquals(3, GameScreen.selectedItem);
    navigate(1024);
    navigate(1024);
    assertEquals(0, GameScreen.selectedItem);
    navigate(1024);
    assertEquals(0, GameScreen.selectedItem);
    GameScreens.setItemList(-1, new int[] {72 | OFF, 76, 74, 75 | OFF}, 4);
    navigate(2048);
    navigate(2048);
    navigate(2048);
    assertEquals(2, GameScreen.selectedItem);
    navigate(1024);
    navigate(1024);
    assertEquals(1, GameScreen.selectedItem);
  }

  @Test
  public void navigateMenuWrapsInTheGameMenuAndScrollsItsWindow() {
    GameScreen.inGameMenu = true;
    GameScreens.setItemList(-1, new int[] {72, 76, 74, 75 | OFF, 77}, 3);
    // In the game menu, up from 0 wraps to 4 and the three-row window scrolls to offset 2; down
    // from 4 wraps back to 0 and offset 0.
    navigate(1024);
    assertEquals(4, GameScreen.selectedItem);
    assertEquals(2, GameScreen.scrollOffset);
    navigate(2048);
    assertEquals(0, GameScreen.selectedItem);
    assertEquals(0, GameScreen.scrollOffset);
    navigate(2048);
    navigate(2048);
    // The third step down skips disabled index 3 and lands on 4, scrolling to offset 2.
    navigate(2048);
    assertEquals(4, GameScreen.selectedItem);
    assertEquals(2, GameScreen.scrollOffset);
  }

  @Test
  public void animateTransitionFadesInThenOutToThePendingState() {
    GameScreen.frameTime = 100;
    GameScreen.frameTimeAcc = 0L;
    GameScreen.fadeDirection = 1;
    // At a frameTime of 100, the fade-in ends on the fourth call, with frameTimeAcc at 300.
    assertFalse(fade(3));
    assertTrue(fade(1));
    assertEquals(300L, GameScreen.frameTimeAcc);
    GameScreen.pendingSub = 4;
    GameScreen.pendingState = 7;
    // The fade-out to pendingState 7 ends on the third call, and only then are stateChanged and
    // nextState set and pendingSub cleared.
    assertFalse(fade(2));
    assertFalse(GameScreen.stateChanged);
    assertTrue(fade(1));
    assertTrue(GameScreen.stateChanged);
    assertEquals(7, GameScreen.nextState);
    assertEquals(0, GameScreen.pendingSub);
  }

  @Test
  public void animateTransitionOpensAndClosesTheDialog() {
    GameScreen.frameTime = 100;
    GameScreen.frameTimeAcc = 100L;
    GameScreen.pendingSub = 2;
    assertTrue(fade(1));
    assertTrue(GameScreen.promptOpen);
    assertEquals(1, GameScreen.fadeDirection);
    GameScreen.fadeDirection = 0;
    GameScreen.pendingSub = 3;
    assertTrue(fade(1));
    assertFalse(GameScreen.promptOpen);
  }

  @Test
  public void dialogAnswersYesByUpOrLeftAndNoByDownOrRight() {
    GameScreen.promptOpen = true;
    GameScreen.menuMode = 1;
    int[] keys = {8192, 4096, 2048, 1024};
    for (int i = 0; i < keys.length; i++) {
      GameScreen.keyPressed = keys[i];
      GameScreen.updateDialog();
      assertEquals(i % 2, GameScreen.confirmChoice);
      assertTrue(GameScreen.promptOpen);
    }
    // After the four keys alternate confirmChoice between 0 and 1 without closing the dialog,
    // 32768 answers it: pendingSelect is set, the dialog closes, menuMode returns to 0 and choice
    // 1 is kept.
    GameScreen.keyPressed = 32768;
    GameScreen.updateDialog();
    assertTrue(GameScreen.pendingSelect);
    assertFalse(GameScreen.promptOpen);
    assertEquals(0, GameScreen.menuMode);
    assertEquals(1, GameScreen.confirmChoice);
  }
}
