/**
 * Prepares assets for GameScreen.pendingLevel in the background, pauses 400 ms, then clears
 * GameScreen.loaderThread; exceptions are ignored, and nothing runs if that field is null.
 */
final class GameLoaderThread extends Thread
{
  private final GameScreen owner;

  GameLoaderThread(GameScreen screen)
  {
    owner = screen;
  }

  public final void run() {
    if (GameScreen.loaderThread != null) {
      try {
        GameScreen.prepareAssets(GameScreen.pendingLevel);
        Thread.sleep(400L);
      }
      catch (Exception e) {
      }
      GameScreen.loaderThread = null;
    }
  }
}
