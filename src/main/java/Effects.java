/**
 * Short-lived effect objects spawned beside the level's own.
 */
final class Effects {
  // a record in effectData (its id past 20000) spawned at once into the world's list
  static GameObject spawn(int kind, int anim, int x, int y, GameObject parent) {
    for (int i = 0; i < GameScreen.effectData.length; i++) {
      if (GameScreen.effectData[i] == null) {
        short[] data = {0, (short) (20001 + i), (short) kind, (short) anim, (short) x, (short) y, 0,
            0, 0};
        GameScreen.effectData[i] = data;
        GameScreen.effectCount++;
        GameScreen.spawnFromData(i, data);
        if ((data[0] & 2) != 0) {
          GameObject effect = GameScreen.spriteList[GameScreen.spriteCount - 1];
          effect.setAnimation(anim, 0);
          return effect;
        }
        GameScreen.effectData[i] = null;
        GameScreen.effectCount--;
        break;
      }
    }
    return null;
  }

  static void detach(GameObject obj) {
  }

  static void resetEffects() {
    GameScreen.effectData = new short[40][];
    GameScreen.effectCount = 0;
  }

  // the angle index of a direction, 0 to 255 around the circle
  static int angleOf(int dx, int dy) {
    int ax = dx < 0 ? -dx : dx;
    int ay = dy < 0 ? -dy : dy;
    if (ax == 0 && ay == 0) {
      return 0;
    }
    int angle = ax >= ay ? 32 * ay / ax : 64 - 32 * ax / ay;
    if (dx < 0) {
      angle = 128 - angle;
    }
    return (dy < 0 ? 256 - angle : angle) & 255;
  }
}
