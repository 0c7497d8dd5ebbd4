/*
 * Runs the level flow through the real game loop, starting from the main menu. Screens are reached
 * with GameScreens.setPendingScreen or by keys at the level select. play fills in the statics a
 * finished level leaves, so finishLevel can score them on the results screen, state 18. All tests
 * share one booted game and its statics, so several tests first set the fields they read, such as
 * unlockedLevel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelFlowTest {
  @BeforeClass
  public static void boot() throws Exception {
    GameHarness.toMainMenu();
  }

  // the tests open the level select themselves, not through the main menu's Play
  static void go(int state) throws Exception {
    GameScreens.setPendingScreen(state);
    GameHarness.waitState(state);
  }

  // from the level select by keys: the cursor starts before the first cell
  static void startLevel(int level) throws Exception {
    go(10);
    // The loop makes level + 1 presses of '6', because the first press only moves the cursor onto
    // cell 0; level 1 therefore takes two.
    for (int i = 0; i <= level; i++) {
      GameHarness.press('6');
    }
    GameHarness.press('5');
    GameHarness.waitState(4);
    assertEquals(level, GameScreen.currentLevel);
  }

  // what play leaves at the exit
  static void play(int count, long time, int big, int small, int hits) {
    // A fresh player, with its hit value in params[13], becomes the only sprite, and the sprite
    // and zone tables are replaced by empty ones.
    GameObject.player = new GameObject();
    GameObject.player.params = new int[40];
    GameObject.player.params[13] = hits;
    GameScreen.spriteList = new GameObject[] {GameObject.player};
    GameScreen.spriteCount = 1;
    GameScreen.spriteData = new short[660][];
    GameScreen.spriteFlags = new int[660];
    GameScreen.zones = new short[10][];
    GameScreen.killCount = count;
    GameScreen.timeTaken = time;
    GameScreen.timeBest = 60000;
    GameScreen.timeLimit = 120000;
    GameScreen.bigPickups = big;
    GameScreen.smallPickups = small;
  }

  static void finish() throws Exception {
    LevelRunner.finishLevel();
    GameHarness.waitState(18);
  }

  @Test
  public void levelSelectMovesAmongOpenLevelsAndStartsOne() throws Exception {
    GameScreen.unlockedLevel = 2;
    go(10);
    // no cell chosen yet: select starts nothing
    GameHarness.press('5');
    GameHarness.frames(3);
    assertEquals(10, GameScreen.state);
    GameHarness.press('4');
    // From before the first cell, '4' wraps to the last open level, 2, and '6' from there wraps
    // back to 0.
    assertEquals(2, GameScreen.selectedLevel);
    GameHarness.press('6');
    assertEquals(0, GameScreen.selectedLevel);
    GameHarness.press(-7);
    GameHarness.waitState(6);
    startLevel(1);
    // Starting level 1 records it as levelProgress and queues the intro, state 24, behind a
    // loading screen with loadMode 1.
    assertEquals(1, GameScreen.levelProgress);
    assertEquals(1, GameScreen.loadMode);
    assertEquals(24, GameScreen.pendingState);
  }

  @Test
  public void loadingFillsItsBarStepByStepThenGoesOn() throws Exception {
    for (int mode = 0; mode <= 2; mode += 2) {
      GameScreen.pendingParam = mode;
      GameScreen.pendingState = 6;
      GameScreens.setPendingScreen(4);
      GameHarness.waitState(4);
      int total = GameScreen.loadTotal;
      assertEquals(mode == 0 ? 8 : 10, total);
      int[] seen = {-1, 0};
      // seen[0] is the last loadCounter value read and seen[1] counts how many different values
      // were read. Polling every 5 ms must catch more than half the steps and must end on the
      // total.
      GameHarness.waitFor(() -> GameScreen.state != 4, () -> {
        if (GameScreen.loadCounter != seen[0]) {
          seen[0] = GameScreen.loadCounter;
          seen[1]++;
        }
        Thread.sleep(5);
      });
      assertTrue(seen[1] > total / 2);
      assertEquals(total, seen[0]);
      GameHarness.waitState(6);
    }
    startLevel(0);
    GameHarness.frames(3);
    assertEquals(100, GameScreen.loadTotal);
    assertTrue(GameScreen.loadCounter > 2);
  }

  @Test
  public void resultsOpenTheNextLevelFireGoesOnBackGoesToTheMenu() throws Exception {
    GameScreen.unlockedLevel = 0;
    startLevel(0);
    play(2, 30000, 10, 5, 500);
    finish();
    // 10000 + 4000 + 500: a time of 30000 beats the 60000 best for the full 10000, the 10 large
    // and 5 small pickups give 4000, and the 500 hits give 500.
    assertEquals(10000 + 4000 + 500, GameScreen.totalScore);
    assertEquals(3, GameScreen.bestStars[0]);
    assertEquals(1, GameScreen.unlockedLevel);
    assertEquals(2, GameScreen.levelHighScores[0]);
    GameHarness.press('5');
    GameHarness.press('5');
    GameHarness.waitState(4);
    assertEquals(1, GameScreen.currentLevel);
    play(1, 200000, 0, 0, 0);
    finish();
    assertEquals(2, GameScreen.starRating);
    // Back from the results passes through a loading screen to the main menu, and finishing level
    // 1 has left level 2 open.
    GameHarness.press(-7);
    GameHarness.waitState(4);
    GameHarness.waitState(6);
    assertEquals(2, GameScreen.unlockedLevel);
  }

  @Test
  public void aCountCrossingTwelveShowsTheUnlockAndStillRecordsTheLevel() throws Exception {
    java.util.Arrays.fill(GameScreen.levelHighScores, 0);
    GameScreen.levelHighScores[1] = 9;
    GameScreen.unlockedLevel = 2;
    startLevel(2);
    play(3, 30000, 0, 0, 0);
    finish();
    GameHarness.press('5');
    // The first '5' completes the results and sets scoreDone; the second still loads the next
    // level, 3.
    assertTrue(GameScreen.scoreDone);
    GameHarness.press('5');
    GameHarness.waitState(4);
    assertEquals(3, GameScreen.currentLevel);
    assertEquals(3, GameScreen.levelHighScores[2]);
    // Reaching a best total of 12 opens level 3 after level 2 and also the bonus level 8, while
    // level 4 stays closed.
    assertTrue(GameScreen.levelOpen(3) && GameScreen.levelOpen(8) && !GameScreen.levelOpen(4));
    // back to the menu the way the results leave, for the tests that follow
    play(0, 0, 0, 0, 0);
    finish();
    GameHarness.press(-7);
    GameHarness.waitState(6);
    java.util.Arrays.fill(GameScreen.levelHighScores, 0);
  }

  // yes restarts the level: RulesTest's last life lost
  @Test
  public void retryAnsweredNoQuitsToTheMenu() throws Exception {
    startLevel(0);
    go(13);
    play(0, 0, 0, 0, 0);
    go(19);
    // Frames pass until the retry prompt opens; then '8' and '5' answer it and lead to the main
    // menu.
    GameHarness.waitFor(() -> GameScreen.promptOpen, () -> GameHarness.frames(1));
    GameHarness.press('8');
    GameHarness.press('5');
    GameHarness.waitState(6);
  }

  @Test
  public void rewardScreenStepsThroughTheLevelsRewardsThenGoesOn() throws Exception {
    GameScreen.currentLevel = 3;
    GameScreen.unlockBits = 0;
    go(25);
    GameHarness.waitFor(() -> GameScreen.menuState == 2, () -> GameHarness.frames(1));
    // With currentLevel 3, unlockBits is 3 << 4 by the time menuState reaches 2.
    assertEquals(3 << 4, GameScreen.unlockBits);
    GameHarness.press(-6);
    assertEquals(4, GameScreen.menuState);
    GameHarness.press(-6);
    GameHarness.press(-6);
    GameHarness.waitState(4);
    assertEquals(4, GameScreen.currentLevel);
  }

  @Test
  public void endingFollowsTheLastStoryLevelAndLeadsToTheCredits() throws Exception {
    GameScreen.unlockedLevel = 7;
    go(10);
    // From before the first cell, '4' wraps to the last open level, 7, which ends in the ending
    // screen, state 26, and then the credits.
    GameHarness.press('4');
    GameHarness.press('5');
    GameHarness.waitState(4);
    play(3, 0, 0, 0, 0);
    finish();
    GameHarness.press('5');
    GameHarness.waitState(26);
    GameHarness.press('5');
    GameHarness.waitState(14);
    assertTrue(GameScreen.hasReturn);
  }

  @Test
  public void pauseStopsTheSoundHoldsPlayAndResumesInThePauseMenu() throws Exception {
    go(13);
    GameScreen.currentSound = 3; // as if it played: the headless MMAPI plays nothing
    GloftICEA.instance.pauseApp();
    assertEquals(-1, GameScreen.currentSound);
    assertTrue(!Painter.isChannelPlaying(0));
    // While paused, no frame runs for 300 ms; startApp then resumes into the pause menu, state 11.
    int frame = GameScreen.frame;
    Thread.sleep(300);
    assertEquals(frame, GameScreen.frame);
    GloftICEA.instance.startApp();
    GameHarness.waitState(11);
  }
}
