/*
 * Boots the game, answers its sound prompt with no ('8' then '5'), and checks that sound, music
 * and audio stay off, also once the title (state 6) is reached.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundPromptTest {
  @Test
  public void answeringNoKeepsSoundOff() throws Exception {
    GameHarness.boot();
    GameHarness.press('8');
    GameHarness.press('5');
    assertFalse(GameScreen.promptOpen);
    assertFalse(GameScreen.soundEnabled || GameScreen.musicEnabled || GameScreen.audioOn);
    GameHarness.press('5');
    GameHarness.waitState(6);
    assertFalse(GameScreen.audioOn);
  }
}
