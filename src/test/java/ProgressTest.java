/*
 * Checks that level progress outlives a restart, and that saving then loading restores every saved
 * static field. The first test finishes level 0 through the LevelFlowTest helpers, then shuts the
 * app down and clears the statics before starting it again, so the values can come back only from
 * what was stored. The second test gives each field a distinct value, saves, resets and loads. It
 * then compares the fields with copies taken before the save. Both tests rely on the single boot
 * done by LevelFlowTest.boot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProgressTest {
  @BeforeClass
  public static void boot() throws Exception {
    LevelFlowTest.boot();
  }

  @Test
  public void progressComesBackAfterTheGameIsClosedAndStartedAgain() throws Exception {
    // Starting from 0 means the 1 asserted later can only come from finishing level 0.
    GameScreen.unlockedLevel = 0;
    LevelFlowTest.startLevel(0);
    LevelFlowTest.play(3, 30000, 0, 0, 0);
    LevelFlowTest.finish();
    int stars = GameScreen.bestStars[0];
    GloftICEA.instance.destroyApp(true);
    Thread.sleep(200);
    // a new start has fresh statics: only the record store keeps the progress
    LevelRunner.resetProgress();
    GloftICEA.game = null;
    GloftICEA.instance.startApp();
    // The asserts run only once the new start has reached state 3.
    GameHarness.waitState(3);
    assertEquals(1, GameScreen.unlockedLevel);
    assertEquals(3, GameScreen.levelHighScores[0]);
    assertEquals(stars, GameScreen.bestStars[0]);
    assertTrue(stars > 0);
  }

  @Test
  public void everySavedFieldComesBackAsItWasSaved() throws Exception {
    GameScreen.returnFlag = true;
    GameScreen.soundSetting = true;
    GameScreen.musicSetting = true;
    GameScreen.extraFlag = true;
    GameScreen.currentLevel = 5;
    GameScreen.unlockedLevel = 6;
    GameScreen.savedCounter = 200;
    GameScreen.highScorePending = false;
    // The values fill recordValues up to 49 and the first 10 slots of the other two arrays. They
    // are not small: at i = 49 the record is -3430049 and bestStars at 9 is 900027, so the round
    // trip must keep full int values.
    for (int i = 0; i < 50; i++) {
      GameScreen.recordValues[i] = -70001 * i;
      if (i < 10) {
        GameScreen.levelHighScores[i] = i % 4;
        GameScreen.bestStars[i] = 100003 * i;
      }
    }
    // The copies are taken before the save, because resetProgress changes the arrays themselves.
    int[] scores = GameScreen.levelHighScores.clone();
    int[] stars = GameScreen.bestStars.clone();
    int[] records = GameScreen.recordValues.clone();
    LevelRunner.saveProgress();
    LevelRunner.resetProgress();
    // These three flags are also cleared by hand, so the assert below can pass only if
    // loadProgress sets them back.
    GameScreen.returnFlag = GameScreen.soundSetting = GameScreen.musicSetting = false;
    LevelRunner.loadProgress();
    assertTrue(GameScreen.returnFlag && GameScreen.soundSetting && GameScreen.musicSetting
        && GameScreen.extraFlag);
    assertEquals(5, GameScreen.currentLevel);
    assertEquals(6, GameScreen.unlockedLevel);
    assertEquals(200, GameScreen.savedCounter);
    assertArrayEquals(scores, GameScreen.levelHighScores);
    assertArrayEquals(stars, GameScreen.bestStars);
    assertArrayEquals(records, GameScreen.recordValues);
  }
}
