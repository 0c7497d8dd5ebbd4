/**
 * The play controls' globals: the touch scheme, the input mask and the script's tint over play.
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

  // puts the player at the level's checkpoint number index (in x order)
  static void moveToCheckpoint(int index) {
    for (int i = 0; i < GameScreen.spriteDataCount; i++) {
      short[] data = GameScreen.spriteData[i];
      if (data[2] == GameObject.kindCheckpoint && index-- == 0) {
        GameObject.player.setPosition(data[4], data[5]);
        GameObject.player.speedX = 0;
        GameObject.player.speedY = 0;
        return;
      }
    }
  }
}
