import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Base of the world's objects: the sprite sheet it animates. Its statics draw the tile layers and
 * play the sounds of pack "/1" (one placeholder WAV per sound id) through MMAPI.
 */
class Painter {
  static final int channels = 2;
  static byte[][] sounds = new byte[46][];
  static Player[] players = new Player[channels];

  TextDrawer image;

  static void cache(int id, byte[] data) {
    if (id >= 0 && id < sounds.length) {
      sounds[id] = data;
    }
  }

  // layer 0 the sky, layer 1 the tiles (the blank art's stand-in: a box per solid tile)
  static void drawLayer(Graphics g, int x, int y, int layer) {
    if (layer == 0) {
      g.setColor(0x9CD8F0);
      g.fillRect(x, y, GameScreen.screenWidth, GameScreen.screenHeight);
      return;
    }
    g.setColor(0x5A6E8C);
    int left = offsetX(1) - x;
    int top = offsetY(1) - y;
    for (int row = top >> 4; row <= top + GameScreen.screenHeight >> 4; row++) {
      for (int col = left >> 4; col <= left + GameScreen.screenWidth >> 4; col++) {
        if (row >= 0 && row < GameScreen.mapHeight && col >= 0 && col < GameScreen.mapWidth
                && LevelRunner.getTile(col, row) != 0) {
          g.fillRect((col << 4) - left, (row << 4) - top, 16, 16);
        }
      }
    }
  }

  // the camera offset of a layer
  static int offsetX(int layer) {
    return GameScreen.cameraX;
  }

  static int offsetY(int layer) {
    return GameScreen.cameraY;
  }

  static void playChannel(int channel, int id, int loops, int volume, int priority) throws Exception {
    stopChannel(channel);
    if (sounds[id] == null) {
      GameScreen.loadPackEntries("/1", 0, sounds.length - 1);
    }
    Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
    players[channel] = player;
    player.realize();
    player.setLoopCount(loops);
    VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
    if (control != null) {
      control.setLevel(volume);
    }
    player.start();
  }

  static void stopChannel(int channel) {
    Player player = players[channel];
    players[channel] = null;
    if (player != null) {
      try {
        player.stop();
      } catch (Exception e) {
      }
      player.close();
    }
  }

  static void stopAll() {
    for (int i = 0; i < channels; i++) {
      stopChannel(i);
    }
  }

  static boolean isChannelPlaying(int channel) {
    return players[channel] != null && players[channel].getState() == Player.STARTED;
  }

  // frees a loaded set of sounds
  static void releaseSet(int set) {
    for (int i = set == 0 ? 2 : 0; i < (set == 0 ? sounds.length : 2); i++) {
      sounds[i] = null;
    }
  }
}
