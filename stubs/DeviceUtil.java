import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the outside promotion service ("more games"), which is not rebuilt here. It reports
 * the service as on offer, shows a blank screen with the message it was given, and hands control
 * back when the player leaves it with select or back, or with a tap.
 */
final class DeviceUtil {
  static int width;
  static int height;
  static String message;
  static boolean busy;
  static boolean tapped;

  static void init(MIDlet midlet, Canvas canvas, int w, int h) {
    width = w;
    height = h;
  }

  static boolean isLargeScreen() {
    return true;
  }

  static void showMessage(String text, int kind) {
    message = text;
    busy = true;
  }

  static boolean isBusy() {
    return busy;
  }

  // 25 select and 26 back leave the screen, and so does a tap
  static boolean submitCode(int key) {
    if (key == 25 || key == 26 || tapped) {
      busy = false;
      tapped = false;
      return true;
    }
    return false;
  }

  static void flushGraphics(Graphics g) {
    g.setClip(0, 0, width, height);
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    if (message != null) {
      g.setColor(0xFFFFFF);
      g.drawString(message, width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
    }
  }

  static void notifyPress(int x, int y) {
  }

  static void notifyDrag(int x, int y) {
  }

  static void notifyRelease(int x, int y) {
    tapped = busy;
  }
}
