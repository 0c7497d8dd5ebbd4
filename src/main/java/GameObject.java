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

  GameObject(int kind, int x, int y, int layer) {
    type = kind;
    this.x = x << 8;
    this.y = y << 8;
    depth = layer;
  }

  static boolean matches(int x, int y, int spriteId) {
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

  // steps the animation, a frame each 100 ms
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
  }

  void setPosition(int px, int py) {
    x = px << 8;
    y = py << 8;
  }

  void draw() {
    if (image != null) {
      image.drawSprite(GameScreen.screenGraphics, animation, animFrame,
              (x >> 8) - Painter.offsetX(1), (y >> 8) - Painter.offsetY(1), 0, 0, 0);
    }
  }

  // ---- the world: filled by play's job ----

  void applyPhysics() {
  }

  void prepare() {
  }

  void updateBounds() {
  }

  int[] saveState() {
    return new int[] {0, x, y, flags, state};
  }

  void restoreState(int[] saved) {
    x = saved[1];
    y = saved[2];
  }

  void activate() {
  }

  void deactivate() {
  }

  boolean isRespawning() {
    return false;
  }

  boolean hasItem() {
    return false;
  }

  boolean isMoving() {
    return speedX != 0 || speedY != 0;
  }

  void beginScriptedMove() {
  }

  void endScriptedMove() {
  }

  void setPose(int pose) {
  }

  void setFading(boolean fading) {
  }
}
