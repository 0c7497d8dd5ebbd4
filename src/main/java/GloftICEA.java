/*
 * MIDlet entry point that builds one shared GameScreen on first start and forwards pause to it; on
 * destroy it saves progress, sometimes advancing it first according to GameScreen.state, before
 * releasing the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftICEA extends MIDlet
{
  static GameScreen game = null;
  
  public static GloftICEA instance;

  public GloftICEA()
  {
    instance = this;
  }

  public final void startApp()
  {
    // The screen is created only once, so a restart after pauseApp reuses it and skips initialize.
    if (game == null)
    {
      game = new GameScreen(this, Display.getDisplay(this));
      game.initialize();
    }
    game.start();
  }

  public final void pauseApp() {
    GameScreen.pause();
  }

  public final void destroyApp(boolean unconditional) {
    // In state 18, levelProgress always advances; unlockedLevel and currentLevel advance only when
    // the newest unlocked level is being played and unlockedLevel is below 7.
    if (GameScreen.state == 18) {
      if (GameScreen.unlockedLevel < 7) {
        if (GameScreen.currentLevel == GameScreen.unlockedLevel) {
          GameScreen.unlockedLevel++;
          GameScreen.currentLevel++;
        }
        GameScreen.levelProgress++;
        LevelRunner.saveProgress();
      } else {
        GameScreen.levelProgress++;
        LevelRunner.saveProgress();
      }
    } else if (GameScreen.state == 26)
      LevelRunner.saveProgress();
    else if ((GameScreen.state == 14) && (GameScreen.hasReturn))
      LevelRunner.saveProgress();
    if (game != null)
      GameScreen.release();
  }
}
