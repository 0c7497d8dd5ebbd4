/*
 * Drives the results screen, state 18, directly with the statics LevelFlowTest.play sets. It
 * checks bonus and star boundaries, first crossings of the best-total thresholds, and how the
 * level select wraps over open story and bonus levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelRulesTest {
  @BeforeClass
  public static void boot() throws Exception {
    LevelFlowTest.boot();
  }

  // best counts of 3 from the first level on, summing to total
  static void bests(int total) {
    for (int i = 0; i < 10; i++) {
      // Fills levels from 0 with 3 each until the total runs out: bests(11) gives 3, 3, 3, 2, then
      // 0s.
      GameScreen.levelHighScores[i] = Math.max(0, Math.min(3, total - 3 * i));
    }
  }

  static void results(int level, int count, long time, int big, int small, int hits)
      throws Exception {
    GameScreen.currentLevel = GameScreen.levelProgress = level;
    LevelFlowTest.play(count, time, big, small, hits);
    GameScreens.setPendingScreen(18);
    GameHarness.waitState(18);
  }

  @Test
  public void resultBonusesAndStarsAtTheirBoundaries() throws Exception {
    // time, big, small, hits, then time bonus, pickup bonus, hit bonus, stars
    int[][] runs = {{59999, 0, 0, 0, 10000, 0, 0, 3}, {65999, 0, 0, 0, 10000, 0, 0, 3},
        {66000, 0, 0, 0, 9500, 0, 0, 2}, {119999, 0, 0, 0, 5500, 0, 0, 2},
        {120000, 30, 5, 0, 5000, 10000, 0, 3}, {120000, 34, 0, -5, 5000, 10000, 0, 3},
        {0, 0, 0, 6999, 10000, 0, 6999, 3}, {0, 0, 0, 7000, 10000, 0, 7000, 4},
        {120000, 0, 0, 4999, 5000, 0, 4999, 2}, {120000, 1, 1, 4500, 5000, 500, 4500, 3}};
    // In the rows, the time bonus drops by 500 for each whole 6000 ms past the 60000 best, so
    // 66000 gives 9500 and 119999 gives 5500; negative hits give no hit bonus.
    for (int i = 0; i < runs.length; i++) {
      int[] r = runs[i];
      results(8, 0, r[0], r[1], r[2], r[3]);
      assertEquals("run " + i, r[4], GameScreen.timeBonus);
      assertEquals("run " + i, r[5], GameScreen.pickupBonus);
      assertEquals("run " + i, r[6], GameScreen.hitBonus);
      assertEquals("run " + i, r[7], GameScreen.starRating);
    }
    assertEquals(4, GameScreen.bestStars[8]);
  }

  @Test
  public void aThresholdCrossedForTheFirstTimeShowsTheUnlockScreenFirst() throws Exception {
    // best total, level, count, then crossed
    int[][] runs = {{11, 4, 0, 0}, {12, 4, 3, 0}, {12, 0, 0, 0}, {26, 9, 0, 0}, {26, 9, 1, 1},
        {11, 4, 1, 1}};
    // bests(11) plus a count of 1 on level 4 makes 12, a first crossing. A count of 3 when
    // bests(12) already gave 12 crosses nothing, and neither does a count of 0. bests(26) leaves
    // level 9 at 0, so a count of 1 there makes 27.
    for (int i = 0; i < runs.length; i++) {
      bests(runs[i][0]);
      results(runs[i][1], runs[i][2], 0, 0, 0, 0);
      assertEquals("run " + i, runs[i][3] == 1, GameScreen.unlockedNext);
    }
    // The last row, a first crossing, is still on screen: the first '5' shows the unlock without
    // changing unlockedLevel, and the second loads level 5.
    GameScreen.unlockedLevel = 4;
    GameHarness.press('5');
    assertTrue(GameScreen.scoreDone);
    assertEquals(4, GameScreen.unlockedLevel);
    GameHarness.press('5');
    GameHarness.waitState(4);
    assertEquals(5, GameScreen.currentLevel);
    assertEquals(12, GameScreen.bestTotal());
  }

  static void walk(int unlocked, int total, String keys, int... cells) throws Exception {
    GameScreen.unlockedLevel = unlocked;
    bests(total);
    LevelFlowTest.go(10);
    for (int i = 0; i < cells.length; i++) {
      GameHarness.press(keys.charAt(i));
      assertEquals(keys + " " + i, cells[i], GameScreen.selectedLevel);
    }
  }

  @Test
  public void levelSelectWrapsOverOpenLevelsAndOpenBonusLevels() throws Exception {
    // At a total of 11 no bonus cell is open, so '6' wraps from level 3 to 0. At 12, cell 8
    // follows 3, and at 27 cells 8 and 9 are both open after level 7.
    walk(3, 11, "666664", 0, 1, 2, 3, 0, 3);
    walk(3, 12, "66666644", 0, 1, 2, 3, 8, 0, 8, 3);
    walk(7, 27, "444666", 9, 8, 7, 8, 9, 0);
  }
}
