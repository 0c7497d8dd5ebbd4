/**
 * The play controls' globals: the touch scheme, the input mask and the on-screen message.
 */
final class PlayerVehicle {
  static boolean easyMode;
  static int inputMask;
  static int messageCode;
  static int messageTimer;

  static void clearMessage() {
    messageCode = 0;
    messageTimer = 0;
  }

  static void resetGlobals() {
    clearMessage();
    inputMask = 0;
  }

  static void moveToCheckpoint(int index) {
  }
}
