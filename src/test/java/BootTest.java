/*
 * Boots the MIDlet on a 400 by 240 screen to the sound prompt, menu 54; one '5' closes it with
 * sound and music on, and a second reaches the main menu, state 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
  @Test
  public void soundPromptAndTitleLeadToTheMainMenu() throws Exception {
    GameHarness.start();
    assertEquals(400, GloftICEA.game.getWidth());
    assertEquals(240, GloftICEA.game.getHeight());
    GameHarness.waitState(2);
    GameHarness.waitState(3);
    assertTrue(GameScreen.promptOpen);
    assertEquals(54, GameScreen.menuId);
    GameHarness.press('5');
    assertFalse(GameScreen.promptOpen);
    assertTrue(GameScreen.soundEnabled && GameScreen.musicEnabled);
    GameHarness.press('5');
    GameHarness.waitState(6);
  }
}
