/*
 * Static state only, with no methods: the credits text and its line table, slow, fast and current
 * speeds, the drawing area, and an offscreen image with its Graphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The credits' scrolling ring buffer.
 */
final class Scroller {
  static TextDrawer font;
  static int textOffset;
  static int spacing;
  static int lineHeight;
  static int slowSpeed;
  static int fastSpeed;
  static int speed;
  static int areaX;
  static int areaY;
  static int areaWidth;
  static int bufferHeight;
  static int bufferOffset;
  static int scrollPos;
  static int totalHeight;
  static int lastLine;
  static Image buffer;
  static Graphics bufferGraphics;
  static String text;
  static int[] lines;
}
