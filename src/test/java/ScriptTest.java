/*
 * Runs level 0's intro script through PlayTest.enter and checks it three ways: played to its end
 * by closing each dialog, cut short by the skip, and a dialog's text paged in twos. The script
 * runs in state 24, and play (state 13) follows once it is over. Each test compares scriptCursor
 * with scriptEnd to tell whether the whole script was consumed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level 0's intro section: an actor walks in and stops, two dialogs held until closed, the other
 * actor goes, the player walks a few steps, the letterbox and the camera are given back.
 */
public class ScriptTest {
  @BeforeClass
  public static void boot() throws Exception {
    PlayTest.boot();
  }

  @Test
  public void aSectionRunsToItsEnd() throws Exception {
    PlayTest.enter(0);
    // The camera is panned to x 200 while the letterbox is in mode 1.
    PlayTest.until(() -> GameScreen.cameraX == 200, 60);
    assertEquals(1, GameScreen.letterboxMode);
    // Player flag 0x800000 stays set while the cutscene holds the player, and is clear again at
    // the end.
    assertTrue(GameScreen.cutsceneActive && (GameObject.player.flags & 0x800000) != 0);
    PlayTest.until(() -> GameScreen.objects[1] != null, 30);
    GameObject actor = GameScreen.objects[1];
    GameObject other = GameScreen.objects[2];
    PlayTest.until(() -> GameScreen.dialogShowing, 80);
    // While a dialog shows, the actor stays where it stopped and the cursor does not move for 20
    // frames: the script waits on the dialog.
    assertTrue(actor.x < 360 << 8);
    int stopped = actor.x;
    int cursor = GameScreen.scriptCursor;
    GameHarness.frames(20);
    assertEquals(stopped, actor.x);
    assertEquals(cursor, GameScreen.scriptCursor);
    int x = GameObject.player.x;
    // Each dialog is closed by a tap until the script leaves state 24.
    GameHarness.waitFor(() -> GameScreen.state != 24, () -> {
      if (GameScreen.dialogShowing) {
        GameHarness.tap(200, 120);
      }
      GameHarness.frames(1);
    });
    // Flag 0x20000000 is set on the other actor once it has gone.
    assertTrue((other.flags & 0x20000000) != 0);
    assertTrue(GameObject.player.x > x);
    assertEquals(GameScreen.scriptEnd, GameScreen.scriptCursor);
    assertFalse(GameScreen.cutsceneActive);
    assertFalse(GameScreen.skipOffered);
    assertEquals(0, GameScreen.cameraMode);
    assertNull(GameScreen.objects);
    assertEquals(0, GameObject.player.flags & (0x800000 | GameObject.scriptedFlag));
    GameHarness.waitState(13);
  }

  @Test
  public void skipRunsTheRestAtOnce() throws Exception {
    PlayTest.enter(0);
    PlayTest.until(() -> GameScreen.cameraX > 50, 30);
    // hold(-7) is the skip. It ends the cutscene at once, with the cursor at scriptEnd and the
    // letterbox in mode 2.
    PlayTest.hold(-7);
    assertFalse(GameScreen.cutsceneActive);
    assertEquals(GameScreen.scriptEnd, GameScreen.scriptCursor);
    assertFalse(GameScreen.dialogShowing);
    assertFalse(GameScreen.skipOffered);
    assertEquals(2, GameScreen.letterboxMode);
    assertEquals(0, GameObject.player.flags & (0x800000 | GameObject.scriptedFlag));
    GameHarness.waitState(13);
  }

  @Test
  public void dialogsPageTwoLinesAtATime() throws Exception {
    PlayTest.enter(0);
    PlayTest.until(() -> GameScreen.dialogShowing, 100);
    GameHarness.frames(1);
    assertEquals(2, GameScreen.dialogPageCount);
    String[] lines = LevelRunner.splitLines(GameScreen.textLine);
    assertEquals(3, lines.length);
    assertEquals(lines[0] + "\n" + lines[1] + "\n", GameScreen.pages[0]);
    assertEquals(lines[2], GameScreen.pages[1]);
    int cursor = GameScreen.scriptCursor;
    // The first '5' turns the page and keeps the dialog open with the cursor still. The second
    // closes it, and only then does the script move on.
    GameHarness.press('5');
    assertEquals(1, GameScreen.dialogPageIndex);
    assertTrue(GameScreen.dialogShowing);
    GameHarness.frames(10);
    assertEquals(cursor, GameScreen.scriptCursor);
    GameHarness.press('5');
    assertFalse(GameScreen.dialogShowing);
    PlayTest.until(() -> GameScreen.scriptCursor > cursor, 10);
  }
}
