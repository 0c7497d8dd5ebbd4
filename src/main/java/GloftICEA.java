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

  public final void destroyApp(boolean paramBoolean) {
    if (GameScreen.state == 18) {
      if (GameScreen.stageIndex < 7) {
        if (GameScreen.lastStage == GameScreen.stageIndex) {
          GameScreen.stageIndex++;
          GameScreen.lastStage++;
        }
        GameScreen.frameCount++;
        LevelRunner.saveProgress();
      } else {
        GameScreen.frameCount++;
        LevelRunner.saveProgress();
      }
    } else if (GameScreen.state == 26)
      LevelRunner.saveProgress();
    else if ((GameScreen.state == 14) && (GameScreen.finished))
      LevelRunner.saveProgress();
    if (game != null)
      GameScreen.release();
  }
}
