/**
 * Commands that scripts give to objects.
 */
final class ObjectControl {
  static void dispose(GameObject obj) {
    if (obj != null) {
      // Sets flag bit 29 on the object; a null object is ignored.
      obj.flags |= 0x20000000;
    }
  }

  static void reset(GameObject obj, int state, boolean stop) {
    obj.state = state;
    // Speeds are zeroed only when stop is set.
    if (stop) {
      obj.speedX = 0;
      obj.speedY = 0;
    }
  }
}
