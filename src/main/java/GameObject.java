/**
 * A thing in the world (the player, pickups, hazards, script actors) and the animation player of
 * the reward screen: it plays the animations of its sprite sheet, image.
 */
class GameObject extends Painter {
  static GameObject player;
  static GameObject leadVehicle;
  static GameObject secondVehicle;
  static GameObject secondaryObject;
  static GameObject limitObject;
  static int[][] pathTable = new int[32][];
  static int pathCount;
  static int checkpointIndex = -1;
  static int alertTimer;
  static boolean dirtyFlag;
  // the level's sprite sheet (pack "/3" entry 10)
  static TextDrawer sheet;

  // kinds: the player, pickups big and small, a hazard, the checkpoint, the exit
  static final int kindPlayer = 0;
  static final int kindBig = 1;
  static final int kindSmall = 2;
  static final int kindHazard = 3;
  static final int kindCheckpoint = 4;
  static final int kindExit = 5;
  // width and height by kind, pixels (actors past these are 16 by 24)
  static final int[] sizes = {16, 24, 16, 16, 10, 10, 16, 12, 12, 32, 24, 32};
  static final int[] colors = {0xE07020, 0xFFD020, 0xFFF080, 0xD02020, 0x20C040, 0x4060FF};
  // 8.8 fixed point, per frame
  static final int gravity = 200;
  static final int maxFall = 2560;
  static final int walkSpeed = 1024;
  static final int jumpSpeed = -2300;
  static final int dashSpeed = 2048;
  // flags: script walking, fading
  static final int scriptedFlag = 0x1000000;
  static final int fadingFlag = 0x2000000;

  int x;
  int y;
  int type;
  int state;
  int subState;
  int flags;
  int speed;
  int speedX;
  int speedY;
  int depth;
  int visibility;
  int spawnId = -1;
  int dataIndex = -1;
  int slotIndex;
  int scriptId = -1;
  int lifeTime;
  int loopMode;
  int animFrame;
  int animTimer;
  int animation;
  int nextAnimation = -1;
  int[] params;
  int[] bounds = new int[4];
  byte[][] comboBuffer;

  GameObject() {
  }

  // a world object: flags 0x200000 (in the world), its kind's size and room for its params
  GameObject(int kind, int x, int y, int layer) {
    type = kind;
    this.x = x << 8;
    this.y = y << 8;
    depth = layer;
    flags = 0x200000;
    params = new int[32];
    image = sheet;
    loopMode = 1;
    updateBounds();
  }

  // a live world object of kind spriteId stands at (x, y)
  static boolean matches(int x, int y, int spriteId) {
    for (int i = 0; i < GameScreen.spriteCount; i++) {
      GameObject obj = GameScreen.spriteList[i];
      if (obj != null && obj.type == spriteId && obj.x == x && obj.y == y) {
        return true;
      }
    }
    return false;
  }

  // ---- the animation player ----

  void setAnimation(int anim, int frame) {
    animation = anim;
    animFrame = frame;
    animTimer = 0;
  }

  void setNextAnimation(int anim) {
    nextAnimation = anim;
  }

  int currentAnimation() {
    return animation;
  }

  // the frame shown
  int getIndex() {
    return animFrame;
  }

  // frames in the current animation
  int count() {
    return image == null ? 1 : Math.max(1, image.frameCount(animation));
  }

  boolean isAnimationDone() {
    return animFrame >= count() - 1;
  }

  // steps the animation, a frame each 100 ms; a spawned object touching the player acts on it
  void update(int time) {
    animTimer += time;
    while (animTimer >= 100) {
      animTimer -= 100;
      if (animFrame < count() - 1) {
        animFrame++;
      } else if (nextAnimation >= 0) {
        setAnimation(nextAnimation, 0);
        nextAnimation = -1;
      } else if (loopMode != 0) {
        animFrame = 0;
      }
    }
    if (dataIndex != -1 && this != player && player != null && !player.isRespawning()
            && (flags & 0x40000) == 0 && touches(player)) {
      touchPlayer();
    }
  }

  void setPosition(int px, int py) {
    x = px << 8;
    y = py << 8;
  }

  void draw() {
    int sx = (x >> 8) - Painter.offsetX(1);
    int sy = (y >> 8) - Painter.offsetY(1);
    if ((flags & fadingFlag) != 0 && (GameScreen.frame & 1) != 0) {
      return;
    }
    if (image != null) {
      image.drawSprite(GameScreen.screenGraphics, animation, animFrame, sx, sy, 0, 0, 0);
    }
    // the blank art's stand-in: the object's box
    if ((flags & 0x200000) != 0) {
      GameScreen.setDrawColor(type >= 0 && type < colors.length ? colors[type] : 0xA0A0A0);
      GameScreen.fillRect(sx - width() / 2, sy - height(), width(), height());
    }
  }

  int width() {
    return type >= 0 && type < 6 ? sizes[type << 1] : 16;
  }

  int height() {
    return type >= 0 && type < 6 ? sizes[(type << 1) + 1] : 24;
  }

  // ---- the world ----

  // the player's moves, a path's hazard moving on it
  void applyPhysics() {
    if (this == player) {
      movePlayer();
    } else if (params != null && params[6] >= 0 && type == kindHazard) {
      followPath(pathTable[params[6]]);
    }
    updateBounds();
  }

  void movePlayer() {
    if (isRespawning()) {
      return;
    }
    boolean free = GameScreen.state == 13 && !GameScreen.cutsceneActive && (flags & 0x800000) == 0;
    boolean ground = subState == 0;
    if (state == 2) {
      speedX = params[0] * speed;
      if (--lifeTime <= 0) {
        state = 0;
      }
    } else if ((flags & scriptedFlag) != 0) {
      speedX = (flags & 1) != 0 ? -walkSpeed : walkSpeed;
    } else {
      speedX = 0;
      if (free) {
        // 4/6 and the pad's 7/9 walk, the arrows too
        if (GameScreen.consumeKey(16 | 128 | 4096, true)) {
          speedX = -walkSpeed;
          flags |= 1;
        } else if (GameScreen.consumeKey(64 | 512 | 8192, true)) {
          speedX = walkSpeed;
          flags &= ~1;
        }
        // 8 jumps, 1/2/3 in easy mode
        if (GameScreen.consumeKey(PlayerVehicle.easyMode ? 2 | 4 | 8 : 256, false) && ground) {
          speedY = jumpSpeed;
          ground = false;
          GameScreens.playSound(0, 4, false);
        }
        // 5 dashes the way the player faces
        if (GameScreen.consumeKey(16416, false) && ground) {
          state = 2;
          params[0] = (flags & 1) != 0 ? -1 : 1;
          speed = dashSpeed;
          lifeTime = 8;
        }
      }
    }
    speedY = Math.min(speedY + gravity, maxFall);
    int hw = width() >> 1;
    int h = height();
    // across: the leading edge's column against the body's rows
    if (speedX != 0) {
      int nx = x + speedX;
      int col = ((nx >> 8) + (speedX > 0 ? hw - 1 : -hw)) >> 4;
      if (solid(col, col, ((y >> 8) - h) >> 4, ((y >> 8) - 1) >> 4)) {
        nx = (speedX > 0 ? (col << 4) - hw : (col + 1 << 4) + hw) << 8;
      }
      x = nx;
    }
    // down: land on the top of the row the feet reach; up: stop under the row the head reaches
    int ny = y + speedY;
    int left = ((x >> 8) - hw) >> 4;
    int right = ((x >> 8) + hw - 1) >> 4;
    subState = 1;
    if (speedY >= 0) {
      int row = (ny >> 8) >> 4;
      if ((y >> 8) <= row << 4 && solid(left, right, row, row)) {
        ny = row << 12;
        speedY = 0;
        subState = 0;
      }
    } else {
      int row = ((ny >> 8) - h) >> 4;
      if (solid(left, right, row, row)) {
        ny = (row + 1 << 4) + h << 8;
        speedY = 0;
      }
    }
    y = ny;
    int anim = state == 2 ? 3 : subState != 0 ? 2 : speedX != 0 ? 1 : 0;
    if (anim != animation) {
      setAnimation(anim, 0);
    }
  }

  static boolean solid(int col0, int col1, int row0, int row1) {
    for (int c = col0; c <= col1; c++) {
      for (int r = row0; r <= row1; r++) {
        if (LevelRunner.getTile(c, r) != 0) {
          return true;
        }
      }
    }
    return false;
  }

  // back and forth between the path's points: params[7] the point it heads for, params[8] the way
  void followPath(int[] path) {
    int px = path[7 + (params[7] << 1)];
    int py = path[8 + (params[7] << 1)];
    int step = path[0] << 8;
    if (GameScreen.distance(px - x) <= step && GameScreen.distance(py - y) <= step) {
      x = px;
      y = py;
      if (params[7] + params[8] < 0 || params[7] + params[8] > path[1]) {
        params[8] = -params[8];
      }
      params[7] += params[8];
    } else {
      x += Math.max(-step, Math.min(step, px - x));
      y += Math.max(-step, Math.min(step, py - y));
    }
  }

  // visibility 1 on screen, 2 near the player; a spawned object far away goes back to its record
  void prepare() {
    updateBounds();
    int sx = (x >> 8) - GameScreen.cameraX;
    int sy = (y >> 8) - GameScreen.cameraY;
    visibility = sx > -64 && sx < GameScreen.screenWidth + 64 && sy > -64
            && sy < GameScreen.screenHeight + 64 ? 1 : 0;
    if (player == null || dataIndex == -1) {
      return;
    }
    int dx = GameScreen.distance(x - player.x) >> 8;
    int dy = GameScreen.distance(y - player.y) >> 8;
    if (dx < GameScreen.screenWidth && dy < GameScreen.screenHeight) {
      visibility |= 2;
    } else if (spawnId <= 20000 && (dx > GameScreen.screenWidth + 64
            || dy > GameScreen.screenHeight + 64)) {
      LevelRunner.removeSprite(this);
      visibility = 0;
    }
  }

  void updateBounds() {
    int hw = width() << 7;
    bounds[0] = x - hw;
    bounds[1] = y - (height() << 8);
    bounds[2] = x + hw;
    bounds[3] = y;
  }

  boolean touches(GameObject other) {
    return bounds[0] < other.bounds[2] && other.bounds[0] < bounds[2] && bounds[1] < other.bounds[3]
            && other.bounds[1] < bounds[3];
  }

  // what touching the player does: pickups count once, a hazard costs a life, the checkpoint
  // saves, the exit ends the level
  void touchPlayer() {
    switch (type) {
      case kindBig:
      case kindSmall:
        LevelRunner.releaseSprite(this);
        if (type == kindBig) {
          GameScreen.bigPickups++;
          GameScreen.killCount++;
          player.params[13] += 5;
        } else {
          GameScreen.smallPickups++;
          player.params[13]++;
        }
        GameScreens.playSound(0, 1, false);
        break;
      case kindHazard:
        player.state = 7;
        player.speedX = 0;
        player.params[31]--;
        GameScreen.restartPending = true;
        GameScreen.restartDelay = 20;
        GameScreens.playSound(0, 2, false);
        break;
      case kindCheckpoint:
        if (GameScreen.spriteData[dataIndex][8] == 0) {
          GameScreen.spriteData[dataIndex][8] = 1;
          checkpointIndex = dataIndex;
          LevelRunner.saveCheckpoint(x, y);
        }
        break;
      case kindExit:
        GameScreen.levelExitFlag = true;
        player.flags |= 0x800000;
        break;
      default:
        break;
    }
  }

  // [0] kind, [1] x, [2] y, [3] flags, [4] state, then the count and the pickups
  int[] saveState() {
    return new int[] {type, x, y, flags, state, params[13], GameScreen.bigPickups,
        GameScreen.smallPickups};
  }

  void restoreState(int[] saved) {
    x = saved[1];
    y = saved[2];
    flags = saved[3] & ~(0x800000 | scriptedFlag);
    params[13] = saved[5];
    GameScreen.bigPickups = saved[6];
    GameScreen.smallPickups = saved[7];
    speedX = 0;
    speedY = 0;
    updateBounds();
  }

  // a script's object kept active and drawn wherever it is
  void activate() {
    flags |= 0x400000;
  }

  void deactivate() {
    flags &= ~0x400000;
  }

  boolean isRespawning() {
    return state == 7;
  }

  boolean hasItem() {
    return false;
  }

  boolean isMoving() {
    return speedX != 0 || speedY != 0;
  }

  // the script walks the player the way it faces
  void beginScriptedMove() {
    flags |= scriptedFlag;
  }

  void endScriptedMove() {
    flags &= ~scriptedFlag;
    speedX = 0;
  }

  void setPose(int pose) {
    setAnimation(pose, 0);
  }

  void setFading(boolean fading) {
    flags = fading ? flags | fadingFlag : flags & ~fadingFlag;
  }
}
