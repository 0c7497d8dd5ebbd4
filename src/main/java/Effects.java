/**
 * Short-lived effect objects spawned beside the level's own.
 */
final class Effects {
  static GameObject spawn(int kind, int anim, int x, int y, GameObject parent) {
    GameObject effect = new GameObject(kind, x, y, 0);
    effect.setAnimation(anim, 0);
    return effect;
  }

  static void detach(GameObject obj) {
  }

  static void resetEffects() {
    GameScreen.effectData = new short[40][];
    GameScreen.effectCount = 0;
  }

  // the angle index of a direction, 0 to 255 around the circle
  static int angleOf(int dx, int dy) {
    return 0;
  }
}
