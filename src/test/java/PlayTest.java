/*
 * Each test reaches a level with enter or play and then drives the player by keys. until waits a
 * bounded number of frames for a goal, and poke holds the loop to change the world between frames.
 * Player positions are compared against values shifted left by 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play by keys: play, pause and a script section started in play.
 * A level is entered the way the level select does it (GameScreen.currentLevel = n;
 * LevelRunner.startLevel(false)), from state 10.
 */
public class PlayTest {
  @BeforeClass
  public static void boot() throws Exception {
    GameHarness.toMainMenu();
  }

  // from the level select into level n's intro (24), or play (13) for levels past 7
  static void enter(int n) throws Exception {
    GameScreens.setPendingScreen(10);
    GameHarness.waitState(10);
    GameScreen.currentLevel = n;
    LevelRunner.startLevel(false);
    GameHarness.waitState(n <= 7 ? 24 : 13);
  }

  // level n's intro skipped with the back key
  static void play(int n) throws Exception {
    enter(n);
    hold(-7);
    GameHarness.waitState(13);
  }

  // a key held down for two frames (a held-key query sees it)
  static void hold(int key) throws Exception {
    GloftICEA.game.keyPressed(key);
    GameHarness.frames(2);
    GloftICEA.game.keyReleased(key);
  }

  static void until(BooleanSupplier done, int frames) throws Exception {
    // done is checked before every frame and once more after the last, so a goal met on the final
    // frame still passes.
    for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
      GameHarness.frames(1);
    }
    assertTrue("not reached in " + frames + " frames", done.getAsBoolean());
  }

  // changes the world between frames
  static void poke(Runnable change) throws Exception {
    GameScreen.paused = true;
    // The sleep lets a frame in progress finish before change runs, and the frame after resuming
    // takes the change in.
    Thread.sleep(150);
    change.run();
    GameScreen.paused = false;
    GameHarness.frames(1);
  }

  static GameObject player() {
    return GameObject.player;
  }

  @Test
  public void thePlayerWalksJumpsAndTheCameraFollows() throws Exception {
    enter(8);
    GloftICEA.game.keyPressed('6');
    until(() -> player().x > 120 << 8, 40);
    GameHarness.press('8');
    until(() -> player().x > 170 << 8, 40);
    GloftICEA.game.keyReleased('6');
    until(() -> player().subState == 0, 20);
    int x = player().x;
    int y = player().y;
    assertTrue(GameScreen.cameraX > 0);
    GameHarness.press('8');
    // '8' lifts the player more than 30 << 8 above its resting y, and it lands back on exactly
    // that y.
    until(() -> player().y < y - (30 << 8), 20);
    until(() -> player().subState == 0, 40);
    assertEquals(y, player().y);
    GloftICEA.game.keyPressed('4');
    GameHarness.frames(5);
    GloftICEA.game.keyReleased('4');
    assertTrue(player().x < x);
    assertEquals(1, player().flags & 1);
    int before = player().x;
    GameHarness.press('5');
    // '5' puts the player in state 2, which returns to 0 within 12 frames after carrying it over
    // 30 << 8 further left.
    assertEquals(2, player().state);
    PlayTest.until(() -> player().state == 0, 12);
    assertTrue(player().x < before - (30 << 8));
  }

  @Test
  public void pauseMenuResumesRestartsAndQuits() throws Exception {
    play(0);
    GameHarness.press(-7);
    GameHarness.waitState(11);
    GameHarness.press(-7);
    GameHarness.waitState(13);
    GameHarness.tap(380, 20);
    GameHarness.waitState(11);
    GameHarness.press('8');
    // The second entry, id 70, restarts the level: the shift made by poke is undone, and x again
    // equals savedSnapshot[1].
    assertEquals(70, GameScreen.itemList[GameScreen.selectedItem]);
    poke(() -> player().x += 60 << 8);
    GameHarness.press('5');
    GameHarness.waitState(13);
    assertEquals(GameScreen.savedSnapshot[1], player().x);
    GameHarness.press(-7);
    GameHarness.waitState(11);
    GameHarness.press('8');
    GameHarness.press('8');
    GameHarness.press('5');
    // Two '8's and '5' open settings, state 27, with inGameMenu set, and back returns to the pause
    // menu.
    GameHarness.waitState(27);
    assertTrue(GameScreen.inGameMenu);
    GameHarness.press(-7);
    GameHarness.waitState(11);
    for (int i = 0; i < 4; i++) {
      GameHarness.press('8');
    }
    GameHarness.press('5');
    // Four '8's reach the entry that asks first, menu 67; '4' then '5' answer it and return to the
    // main menu.
    assertTrue(GameScreen.promptOpen);
    assertEquals(67, GameScreen.menuId);
    GameHarness.press('4');
    GameHarness.press('5');
    GameHarness.waitState(6);
  }

  @Test
  public void aZoneStartsATalkInPlay() throws Exception {
    play(0);
    GloftICEA.game.keyPressed('6');
    until(() -> GameScreen.cutsceneActive, 80);
    GloftICEA.game.keyReleased('6');
    GameHarness.frames(3);
    // Walking into the zone starts a cutscene with a dialog shown and keys disabled, so a '6'
    // press leaves x unchanged.
    assertTrue(GameScreen.keysDisabled);
    assertTrue(GameScreen.dialogShowing);
    int x = player().x;
    GameHarness.press('6');
    assertEquals(x, player().x);
    GameHarness.press('5');
    until(() -> !GameScreen.cutsceneActive, 20);
    assertNull(GameScreen.objects);
    // Ending the talk clears objects and sets the 2 bit of zones[0][0].
    assertEquals(2, GameScreen.zones[0][0] & 2);
    GameHarness.frames(2);
    assertFalse(GameScreen.keysDisabled);
    GloftICEA.game.keyPressed('6');
    GameHarness.frames(10);
    GloftICEA.game.keyReleased('6');
    // Keys come back two frames later, and ten frames of '6' move the player more than 20 << 8
    // without starting a new cutscene.
    assertTrue(player().x > x + (20 << 8));
    assertFalse(GameScreen.cutsceneActive);
  }
}
