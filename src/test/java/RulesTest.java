/*
 * Plays level 0 through the key helpers here and PlayTest's frame stepping to check ground,
 * pickups, lives and respawn, retry, the exit and spawning by distance. Object positions are in
 * 8.8 fixed point, so they are shifted by 8 to compare with pixels. Sprite data records are short
 * arrays. In them, [0] holds flag bits (2 while the record's object is live, 4 once it is used
 * up), [2] holds the kind, and [4] and [5] hold the pixel x and y. Each test starts level 0 afresh
 * through PlayTest.play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, in level 0: a ledge at the start, a small pickup, a talk zone, the
 * checkpoint, a hazard; the exit at the far end.
 */
public class RulesTest {
  @BeforeClass
  public static void boot() throws Exception {
    PlayTest.boot();
  }

  static GameObject player() {
    return GameObject.player;
  }

  /**
   * A press stays held across frames until the matching release, so callers pair them.
   */
  static void walk(char key, boolean down) {
    if (down) {
      GloftICEA.game.keyPressed(key);
    } else {
      GloftICEA.game.keyReleased(key);
    }
  }

  /**
   * Returns the first record of the kind, or null, by scanning the first spriteDataCount entries.
   * The array returned is the stored record itself, so later reads see its flags change.
   */
  static short[] record(int kind) {
    for (int i = 0; i < GameScreen.spriteDataCount; i++) {
      if (GameScreen.spriteData[i][2] == kind) {
        return GameScreen.spriteData[i];
      }
    }
    return null;
  }

  @Test
  public void theTilesHoldThePlayerUpUntilItWalksOffTheEdge() throws Exception {
    PlayTest.play(0);
    int y = player().y;
    // 176 << 8 = 45056, which means the player stands at pixel 176 on the starting ledge.
    assertEquals(176 << 8, y);
    GameHarness.frames(5);
    assertEquals(y, player().y);
    assertEquals(0, player().subState);
    walk('6', true);
    // subState 1 marks the fall once the body has left the ledge, and subState 0 marks the landing
    // after it.
    PlayTest.until(() -> player().subState == 1, 40);
    // the ledge's last tile ends at 96: the body (16 wide) is past it
    assertTrue(player().x - (8 << 8) >= 96 << 8);
    PlayTest.until(() -> player().subState == 0, 20);
    walk('6', false);
    // The landing is at pixel 208, 32 below the ledge.
    assertEquals(208 << 8, player().y);
  }

  @Test
  public void aPickupCountsOnce() throws Exception {
    PlayTest.play(0);
    // The record is fetched before contact so that its bit 4 can be checked after the pickup.
    short[] pickup = record(GameObject.kindSmall);
    walk('6', true);
    PlayTest.until(() -> GameScreen.smallPickups > 0, 60);
    walk('6', false);
    // params[13] keeps the same count as smallPickups.
    assertEquals(1, player().params[13]);
    assertEquals(4, pickup[0] & 4);
    // Walking back and over the same spot again must not add a second pickup.
    walk('4', true);
    GameHarness.frames(10);
    walk('4', false);
    walk('6', true);
    GameHarness.frames(8);
    walk('6', false);
    assertEquals(1, GameScreen.smallPickups);
    assertEquals(1, player().params[13]);
    assertEquals(0, GameScreen.bigPickups);
  }

  // from the start, past the talk (skipped) into the hazard
  static void walkIntoTheHazard() throws Exception {
    walk('6', true);
    // The talk zone can start a cutscene before the hazard is reached; hold(-7) skips it, and the
    // walk is pressed again afterwards.
    PlayTest.until(() -> GameScreen.cutsceneActive || player().state == 7, 100);
    if (GameScreen.cutsceneActive) {
      PlayTest.hold(-7);
      PlayTest.until(() -> !GameScreen.cutsceneActive, 5);
      walk('6', true);
    }
    PlayTest.until(() -> player().state == 7, 60);
    walk('6', false);
  }

  @Test
  public void aHazardCostsALifeAndTheCheckpointIsWhereThePlayerComesBack() throws Exception {
    PlayTest.play(0);
    walkIntoTheHazard();
    // params[31] is the lives: 3 at the start, so one hazard leaves 2.
    assertEquals(2, player().params[31]);
    assertTrue(player().isRespawning());
    short[] checkpoint = GameScreen.spriteData[GameObject.checkpointIndex];
    assertEquals(GameObject.kindCheckpoint, checkpoint[2]);
    PlayTest.until(() -> player().state == 0, 40);
    // One more frame passes before the position is read.
    GameHarness.frames(1);
    // The checkpoint record holds pixels, so it is shifted into fixed point to compare with the
    // player.
    assertEquals(checkpoint[4] << 8, player().x);
    assertEquals(checkpoint[5] << 8, player().y);
    assertEquals(2, player().params[31]);
    assertEquals(1, player().params[13]);
    // State 13 is play, and the respawn keeps the one pickup (params[13]).
    assertEquals(13, GameScreen.state);
  }

  @Test
  public void theLastLifeLostAsksForARetry() throws Exception {
    PlayTest.play(0);
    // Two hazards, each followed by a wait for the respawn, take the lives from 3 to 1.
    for (int i = 0; i < 2; i++) {
      walkIntoTheHazard();
      PlayTest.until(() -> player().state == 0, 40);
      GameHarness.frames(2);
    }
    assertEquals(1, player().params[31]);
    walkIntoTheHazard();
    GameHarness.waitState(19);
    assertEquals(0, player().params[31]);
    PlayTest.until(() -> GameScreen.promptOpen, 20);
    assertEquals(101, GameScreen.menuId);
    // '4' then '5' pick and confirm the answer that goes back to play. The retry refills the lives
    // to 3 and takes x from savedSnapshot[1].
    GameHarness.press('4');
    GameHarness.press('5');
    GameHarness.waitState(13);
    assertEquals(3, player().params[31]);
    assertEquals(GameScreen.savedSnapshot[1], player().x);
  }

  @Test
  public void reachingTheExitEndsTheLevel() throws Exception {
    PlayTest.play(0);
    short[] exit = record(GameObject.kindExit);
    // The player is placed 40 px before the exit, so a short walk right reaches it. The results
    // state is 18.
    PlayTest.poke(() -> player().setPosition(exit[4] - 40, exit[5]));
    walk('6', true);
    GameHarness.waitState(18);
    walk('6', false);
    assertFalse(GameScreen.levelExitFlag);
    assertTrue(GameScreen.timeTaken > 0);
  }

  @Test
  public void onlyWhatIsNearThePlayerSpawns() throws Exception {
    PlayTest.play(0);
    short[] first = record(GameObject.kindSmall);
    short[] exit = record(GameObject.kindExit);
    checkNear();
    // At the start the first pickup is live and the far exit is not; after the jump to the exit
    // the two swap.
    assertEquals(2, first[0] & 2);
    assertEquals(0, exit[0] & 2);
    PlayTest.poke(() -> player().setPosition(exit[4] - 40, exit[5]));
    GameHarness.frames(2);
    checkNear();
    assertEquals(0, first[0] & 2);
    assertEquals(2, exit[0] & 2);
  }

  // every live object is within a screen of the player, every record within it is live
  static void checkNear() throws Exception {
    // The lists are read inside poke so the game cannot change them midway.
    PlayTest.poke(() -> {
      int px = player().x >> 8;
      for (int i = 0; i < GameScreen.spriteCount; i++) {
        GameObject obj = GameScreen.spriteList[i];
        // 400 + 64 = 464 px either side of the player is the widest an object may be.
        assertTrue(obj == player() || Math.abs((obj.x >> 8) - px) < 400 + 64);
      }
      for (int i = 0; i < GameScreen.spriteDataCount; i++) {
        short[] data = GameScreen.spriteData[i];
        // Records under 380 px away and not used up must be live, and those over 464 px must not
        // be. Between the two nothing is checked, so a record 420 px away may be either.
        if (Math.abs(data[4] - px) < 380 && (data[0] & 4) == 0) {
          assertEquals(2, data[0] & 2);
        } else if (Math.abs(data[4] - px) > 464) {
          assertEquals(0, data[0] & 2);
        }
      }
    });
  }
}
