/**
 * The loaded level's data.
 */
final class LevelData {
  static void reset() {
    GameScreen.tileData = null;
    GameScreen.script = null;
  }
}
