import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet read from a pack entry: a count of animations, then per animation a frame count
 * and each frame's width and height, then an optional fill colour. The art is a blank placeholder:
 * a sheet with a fill colour (the backgrounds) draws its frames as plain rectangles centred on the
 * point given, any other sheet draws nothing. As fonts[0] it is the bitmap font, whose blank glyphs are drawn with
 * the phone's own font in the selected palette colour; "\0" to "\9" in a text switch palettes.
 */
final class TextDrawer {
  static final Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  static final int[] palettes = {0xFFFFFF, 0x1C3A5E, 0xFFE040, 0x8090A0};

  static int lines;
  static int mode;
  static int lineSpacing;

  int[][] frames = new int[0][];
  short[] charMap;
  int palette;
  int firstPalette;
  int fill = -1;

  TextDrawer() {
  }

  TextDrawer(byte[] data) {
    if (data == null || data.length < 2) {
      return;
    }
    int pos = 2;
    frames = new int[GameScreen.readShort(data, 0)][];
    for (int a = 0; a < frames.length; a++) {
      int count = data[pos++] & 255;
      frames[a] = new int[count << 1];
      for (int i = 0; i < frames[a].length; i++) {
        frames[a][i] = GameScreen.readShort(data, pos);
        pos += 2;
      }
    }
    if (pos + 4 <= data.length) {
      fill = GameScreen.readInt(data, pos);
    }
  }

  static int lineCount() {
    return lines;
  }

  static void setMode(int value) {
    mode = value;
  }

  static int getLineHeight() {
    return systemFont.getHeight() + lineSpacing;
  }

  // frames in animation anim
  int frameCount(int anim) {
    return anim >= 0 && anim < frames.length ? frames[anim].length >> 1 : 0;
  }

  void drawSprite(Graphics g, int anim, int frame, int x, int y, int a, int b, int c) {
    if (fill >= 0 && frame < frameCount(anim)) {
      int w = frames[anim][frame << 1];
      int h = frames[anim][(frame << 1) + 1];
      g.setColor(fill);
      g.fillRect(x - (w >> 1), y - (h >> 1), w, h);
    }
  }

  void drawFrame(Graphics g, int frame, int x, int y, int flags) {
  }

  int frameWidth(int i) {
    return frameCount(i) > 0 ? frames[i][0] : 0;
  }

  int frameHeight(int i) {
    return frameCount(i) > 0 ? frames[i][1] : 0;
  }

  // ---- the font ----

  void setCharMap(short[] map) {
    charMap = map;
  }

  void initPalette(int index) {
    firstPalette = index;
    palette = index;
  }

  void selectPalette(int index) {
    palette = index;
  }

  int fontHeight() {
    return systemFont.getHeight();
  }

  int getLineSpacing() {
    return lineSpacing;
  }

  void setLineSpacing(int spacing) {
    lineSpacing = spacing;
  }

  // the text without its palette codes
  static String plain(String s) {
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
        i++;
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  static int width(String s) {
    return systemFont.stringWidth(plain(s));
  }

  // a text at an anchor (MIDP anchor bits, 2 centres vertically, 0 is top left); '\n' starts a
  // new line, one line height lower
  void drawText(Graphics g, String s, int x, int y, int anchor) {
    int w = width(s);
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= w >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= w;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= systemFont.getHeight() >> 1;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= systemFont.getHeight();
    }
    g.setFont(systemFont);
    g.setColor(palettes[palette & 3]);
    int left = x;
    int start = 0;
    for (int i = 0; i <= s.length(); i++) {
      boolean newLine = i < s.length() && s.charAt(i) == '\n';
      if (newLine || i == s.length() || s.charAt(i) == '\\' && i + 1 < s.length()
              && Character.isDigit(s.charAt(i + 1))) {
        String part = s.substring(start, i);
        g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
        x += systemFont.stringWidth(part);
        if (newLine) {
          x = left;
          y += getLineHeight();
          start = i + 1;
        } else if (i < s.length()) {
          g.setColor(palettes[(s.charAt(i + 1) - '0') & 3]);
          start = i + 2;
          i++;
        }
      }
    }
  }

  // lines split at '\n', the block placed at the anchor
  void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
    String[] parts = LevelRunner.splitLines(s);
    int step = getLineHeight();
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= (parts.length - 1) * step >> 1;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= (parts.length - 1) * step;
    }
    for (int i = 0; i < parts.length; i++) {
      drawText(g, parts[i], x, y + i * step, anchor);
    }
  }

  // breaks the text at spaces so that no line is wider than width
  String wrap(String s, int width) {
    StringBuffer out = new StringBuffer();
    String[] parts = LevelRunner.splitLines(s);
    for (int p = 0; p < parts.length; p++) {
      if (p > 0) {
        out.append('\n');
      }
      String line = "";
      String rest = parts[p];
      while (rest.length() > 0) {
        int space = rest.indexOf(' ');
        String word = space < 0 ? rest : rest.substring(0, space);
        rest = space < 0 ? "" : rest.substring(space + 1);
        String next = line.length() == 0 ? word : line + " " + word;
        if (line.length() > 0 && width(next) > width) {
          out.append(line).append('\n');
          line = word;
        } else {
          line = next;
        }
      }
      out.append(line);
    }
    return out.toString();
  }

  void prepareText(String s) {
    lines = LevelRunner.splitLines(s).length;
  }

  // [0] the line count, then each line's start and end in s, wrapped at width
  int[] layoutLines(String s, int width, int flags) {
    String[] parts = LevelRunner.splitLines(wrap(s, width));
    int[] result = new int[1 + (parts.length << 1)];
    result[0] = parts.length;
    int pos = 0;
    for (int i = 0; i < parts.length; i++) {
      while (pos < s.length() && (s.charAt(pos) == ' ' || s.charAt(pos) == '\n')) {
        pos++;
      }
      result[1 + (i << 1)] = pos;
      pos += parts[i].length();
      result[2 + (i << 1)] = pos;
    }
    return result;
  }

  void drawLines(Graphics g, String s, int[] layout, int x, int y, int first, int count, int anchor) {
    for (int i = 0; i < count && first + i < layout[0]; i++) {
      int line = first + i;
      drawText(g, s.substring(layout[1 + (line << 1)], layout[2 + (line << 1)]), x,
              y + i * getLineHeight(), anchor);
    }
  }
}
