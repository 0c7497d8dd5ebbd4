/*
 * Runs the whole game on one canvas whose static fields hold all state. A thread calls step about
 * every 50 ms. Each step first applies any queued state change: phase 3 goes to the old state and
 * phase 0 to the new one, as runMainMenu uses them. It then runs update phase 1 and draw phase 2
 * through LevelRunner.stepState, drawing into an off-screen image that paint copies to the screen.
 * Key events become bit masks that the handlers consume. Resources come from packs of
 * length-prefixed entries, and loadLevel turns a level entry into tiles, object and zone records,
 * path nodes and a script that spawnFromData brings to life.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: it holds the whole game state in static fields, runs the main loop and hands
 * each frame to the state machine in {@link LevelRunner#stepState}. Keys set the key bits that
 * consumeKey and checkKey read; touches go to {@link KeypadController}.
 */
public final class GameScreen extends Canvas implements Runnable {

  // screen and drawing
  static Graphics screenGraphics;
  static Image screenImage;
  static TextDrawer sprites;
  static TextDrawer arrowImages;
  static TextDrawer bgImage;
  static TextDrawer bgImage2;
  static TextDrawer splashA;
  static TextDrawer splashB;
  static TextDrawer logo;
  static TextDrawer iconImage;
  static TextDrawer[] fonts = new TextDrawer[1];
  static TextDrawer[] textPool;
  /**
   * The view size used by the camera and by the visibility and distance checks; screenWidthValue
   * and screenHeightValue return the same 400 by 240 as constants.
   */
  static int screenWidth = 400;
  static int screenHeight = 240;
  static int frame;
  /**
   * Milliseconds since the previous loop pass, clamped by run to 1..100; it is 50 before the first
   * pass.
   */
  static int frameTime = 50;
  static long frameTimeAcc;
  static int loadTicks;
  static int letterboxMode;
  static int letterboxHeight;
  static int letterboxSize;
  static int fadeMode;
  static int fadeLevel;
  static int shakeX;
  static int shakeY;
  static int shakeAmpX;
  static int shakeAmpY;
  static int shakeElapsed;
  static int shakeDuration;
  static int triggerCount;
  static int lastLives;
  static int softKeyDelay;
  static int leftSoftKey = -1;
  static int rightSoftKey = -1;
  // the phone's back key (the right softkey's code): the results read it, setSoftkeys leaves it
  static int backKey = -7;
  static boolean repaint;
  static boolean redrawAll;
  static boolean redrawBackground;
  static boolean redrawHud;
  static boolean menuDirty;
  static boolean uiDirty;
  static boolean showHeader;
  static boolean blinkEnabled;
  static boolean shakeEnabled;
  static boolean splashFlagA;
  static boolean splashFlagB;
  static boolean splashFlagC;
  static boolean isLoading;
  static boolean showLoadBar;
  static boolean loadBarDirty;
  static boolean loopMusic;
  static String lastScore = "";
  static String timeText = "";
  static String textLine = "";
  static String pressKeyText = "";
  static String currentText = "";
  static String wrappedText = "";
  static String pendingText = "";
  static String typedText = "";
  static String[] pages;
  static String[] cheatCodes = {"1111", "2222", "3333", "4444", "5555", "6666", "7777"};
  static String[] texts = new String[0];

  // sound
  static boolean soundEnabled;
  static boolean musicEnabled;
  static boolean audioOn;
  static int currentSound = -1;
  static long lastSoundTime;
  static long soundEndTime = -1L;
  /**
   * One entry per sound id; initialize sets ids 0 to 4 to 0 and every later id to 1.
   */
  static int[] soundPriority = new int[46];

  // state and menus
  static int state = 1;
  static int nextState;
  /**
   * -1 means no state is queued.
   */
  static int pendingState = -1;
  static int pendingSub;
  static int pendingParam;
  static int pendingParam2;
  static int pendingParam3;
  static int loadMode;
  static int loadPhase;
  static int loadCounter;
  /**
   * Number of load steps: updateLoading counts loadCounter up to this value, so with 1 a single
   * step runs and then loadDone is set.
   */
  static int loadTotal = 1;
  static int cleanupStage;
  static int fadeDirection;
  static int selectedIndex = -1;
  static int selectedItem;
  static int scrollOffset;
  static int visibleItems;
  static int itemCount;
  static int optionSelection;
  static int menuCount;
  static int menuId;
  static int menuMode;
  static int menuState;
  /**
   * 1 is yes, the answer a freshly opened dialog starts on.
   */
  static int confirmChoice = 1;
  static int settingsSelection;
  static int helpPage;
  static int helpPageCount = 4;
  static int selectTimer;
  static int textX;
  static int textY;
  static int lineHeight;
  static int totalLines;
  static int cursorX;
  static int pendingAction;
  /**
   * -1 keeps runGameplay's restart check, which waits for exactly 0, from firing until a hazard
   * sets the delay to 20.
   */
  static int restartDelay = -1;
  static int[] itemList = new int[32];
  static int[] itemSource;
  static int[] menuSaved = new int[8];
  static int[] menuLabels = {78, 77, 79};
  static int[] flags = new int[10];
  static boolean stateChanged;
  static boolean hasPending;
  static boolean loadDone;
  static boolean pendingSelect;
  static boolean promptOpen;
  static boolean lastPromptOpen;
  static boolean inGameMenu;
  static boolean menuEnabled = true;
  static boolean levelSelectEnabled = true;
  static boolean isLoaded;
  static boolean hasReturn;
  static boolean returnFlag;
  static boolean compactMenu;
  static boolean textWrapped;
  static boolean keyDown;
  static boolean keysDisabled;
  static boolean lastCutsceneActive;
  static boolean helpPending;
  static String optionValue;

  // progress and results
  static int currentLevel;
  static int selectedLevel;
  static int unlockedLevel;
  static int levelProgress;
  static int levelIndex;
  static int savedCounter;
  static int killCount;
  static int savedKillCount;
  static int bigPickups;
  static int smallPickups;
  static int timeBonus;
  static int hitBonus;
  static int pickupBonus;
  static int totalScore;
  static int starRating;
  static int resultPhase;
  static int navState;
  static int lives;
  static int coins;
  static int score;
  static int bonus;
  static int stars;
  static int timeLeft;
  static int highScore;
  static int extraCount;
  static int unlockBits;
  static int pendingLevel;
  static int[] bestStars = new int[10];
  static int[] recordValues = new int[50];
  static int[] levelHighScores = new int[10];
  static int[] levelFlags = new int[10];
  static int[] levelIcons = {17, 19, 21, 23, 25, 27};
  static int[][] levelRows = {{17, 19}, {21}, {23}, {25, 27}, {17}, {19}, {21}, {23}, {25}, {27}};
  static long timeTaken;
  static long timeBest;
  static long timeLimit;
  static boolean soundSetting;
  static boolean musicSetting;
  static boolean extraFlag;
  static boolean highScorePending;
  static boolean unlockedNext;
  static boolean scoreDone;
  /**
   * Maps a level number to its entry in pack "/3"; as given, each level uses the entry of its own
   * number.
   */
  static int[] levelTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
  static int levelResource;

  // world
  static int cameraX;
  static int cameraY;
  static int cameraMode;
  static int cameraLock;
  static int cameraShift;
  static int cameraTimer;
  static int minX;
  static int maxX;
  static int minY;
  static int maxY;
  static int scrollPosA;
  static int scrollPosB;
  static int mapWidth;
  static int mapHeight;
  static int spriteCount;
  static int spriteDataCount;
  static int zoneCount;
  static int effectCount;
  static int updateCount;
  static int drawCount;
  static int pathBufferCount;
  static int releasedCount;
  static int spriteIdCount;
  static int savedLevel = -1;
  static int cheatBits;
  static int charCount;
  static byte[] tileData;
  static byte[] slotMap;
  static short[][] spriteData;
  static short[][] zones;
  static short[][] effectData = new short[40][];
  static int[] spriteFlags;
  static int[] savedCamera;
  static int[] savedSnapshot;
  /**
   * A ring of the last 16 digit and '#' keys; keyPressed wraps charCount back to 0 when it is
   * full.
   */
  static int[] charCodes = new int[16];
  static int[][] pathBuffer;
  static short[] releasedIds = new short[64];
  static int[] spriteIds = new int[0];
  static GameObject focusObject;
  static GameObject projectile;
  static GameObject activeWidget;
  static GameObject[] spriteList;
  static GameObject[] updateList = new GameObject[60];
  static GameObject[] drawList = new GameObject[40];
  static GameObject[] objects;
  static boolean levelExitFlag;
  static boolean restartPending;
  static boolean hintShown;
  static boolean hintActive;
  static boolean skipCutscenes;
  static boolean codeEntered;
  static Object auxBuffer;
  static Object levelCache;
  static Object tileCache;
  static Object spriteTable;
  static Object scriptBuffer;
  static Object menuImage;
  static GameLoaderThread loaderThread;

  // scripts and dialogs
  static byte[] script;
  static int scriptPos;
  static int scriptEnd;
  static int scriptCursor;
  static int sectionIndex;
  static int opCount;
  static int waitTicks;
  static int holdTicks;
  static int targetX;
  static int targetY;
  static int easeFrames;
  static int smoothX;
  static int smoothY;
  static int dialogTarget;
  static int dialogMessage;
  static int dialogX;
  static int dialogY;
  static int dialogDx;
  static int dialogDy;
  static int dialogW;
  static int dialogH;
  static int dialogPageIndex;
  static int dialogPageCount;
  static int projectileTicks;
  static int[] scriptVars;
  static boolean cutsceneActive;
  static boolean cutsceneSkipping;
  static boolean skipOffered;
  static boolean dialogShowing;
  static boolean pendingHold;
  static boolean projectileDone;

  // keys: held, pressed since last read, released since last read
  static int keyState;
  /**
   * A bit mask with the same name as the keyPressed callback; inside that method the bare name
   * means this field.
   */
  static int keyPressed;
  static int keyReleased;

  static MIDlet midlet;
  static Display display;
  static GameScreen instance;
  static Thread thread;
  static boolean paused;

  // the open pack's entries
  static byte[][] pack;

  int loadStep;
  boolean scrollReady;

  /**
   * Sets the static midlet, display and instance; keyBit calls instance.getGameAction, so this
   * constructor has to run before any key arrives.
   */
  GameScreen(GloftICEA owner, Display screenDisplay) {
    midlet = owner;
    display = screenDisplay;
    instance = this;
  }

  final void initialize() {
    setFullScreenMode(true);
    // All drawing goes into this 400 by 240 off-screen image, and paint copies it to the display.
    screenImage = Image.createImage(screenWidthValue(), screenHeightValue());
    screenGraphics = screenImage.getGraphics();
    display.setCurrent(this);
    state = 1;
    stateChanged = false;
    for (int i = 0; i < soundPriority.length; i++) {
      // Sound ids above 4 get priority 1 and ids 0 to 4 get priority 0.
      soundPriority[i] = i > 4 ? 1 : 0;
    }
  }

  final void start() {
    paused = false;
    redrawAll = true;
    display.setCurrent(this);
    // Only one loop thread is ever started, so a resume after a pause reuses the running thread.
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  // pauseApp: the sound stops and the loop holds; play goes to its pause menu
  static void pause() {
    paused = true;
    Painter.stopAll();
    currentSound = -1;
    if (state == 13 && !cutsceneActive) {
      GameScreens.setPendingScreen(11);
    }
  }

  static void release() {
    // Clearing thread makes run's loop condition false, so the loop ends after its current pass.
    thread = null;
    Painter.stopAll();
  }

  public final void run() {
    long last = System.currentTimeMillis();
    while (thread == Thread.currentThread()) {
      long now = System.currentTimeMillis();
      // For example, 130 ms since the last pass gives 100 and 0 ms gives 1, which keeps timers
      // from jumping after a stall.
      frameTime = (int) Math.min(100L, Math.max(1L, now - last));
      last = now;
      if (!paused) {
        step();
      }
      long spent = System.currentTimeMillis() - now;
      try {
        // Holds each pass near 50 ms: a step that took 30 ms sleeps 20, and one that took 60 ms
        // still sleeps the minimum of 5.
        Thread.sleep(Math.max(5L, 50L - spent));
      } catch (InterruptedException e) {
      }
    }
  }

  // one frame: a pending state change, update, paint, then the touch controller
  final void step() {
    // GameObject.draw reads the parity of this counter to skip fading objects on odd frames.
    frame++;
    loadTicks += frameTime;
    // The change is applied between frames, so the new state's phase 0 runs before its first
    // update.
    if (stateChanged) {
      stateChanged = false;
      LevelRunner.stepState(this, 3);
      state = nextState;
      LevelRunner.stepState(this, 0);
    }
    // Answers the dialog before the state's update, so the handler sees pendingSelect in the same
    // frame.
    if (promptOpen && menuMode == 1 && pendingSub == 0) {
      updateDialog();
    }
    if (state == 10) {
      // the level select chooses only an open level
      menuEnabled = levelOpen(selectedLevel);
    }
    // keyPressed and keyReleased are also written by the key callbacks; clearing only the bits
    // seen before the update keeps presses that arrive during it for the next frame.
    int seen = keyPressed;
    int seenReleased = keyReleased;
    LevelRunner.stepState(this, 1);
    keyPressed &= ~seen;
    keyReleased &= ~seenReleased;
    // A handler may have narrowed the clip, so the full screen is restored before drawing and
    // again before the overlays.
    screenGraphics.setClip(0, 0, screenWidthValue(), screenHeightValue());
    LevelRunner.stepState(this, 2);
    // redrawAll lasts for a single draw pass.
    redrawAll = false;
    screenGraphics.setClip(0, 0, screenWidthValue(), screenHeightValue());
    // The dialog is drawn over whatever the state drew, except in state 20, which flushes the
    // screen instead.
    if (promptOpen && menuMode == 1 && state != 20) {
      drawDialog();
    }
    if (state == 20) {
      GameScreens.flushScreen();
    }
    GameScreens.drawButtons(screenGraphics);
    repaint();
    serviceRepaints();
    // The touch controller runs after painting, on the frame's final key bits.
    KeypadController.getInstance(this).update();
  }

  // the two-choice dialog opened by setupTextScreen: 1 answers yes, 0 no
  static void updateDialog() {
    // 1028 is up or digit 2 and 4112 is left or digit 4, so these answer yes.
    if (consumeKey(1028 | 4112, false)) {
      confirmChoice = 1;
      selectedIndex = -1;
    }
    // 2304 is down or digit 8 and 8256 is right or digit 6, so these answer no.
    if (consumeKey(2304 | 8256, false)) {
      confirmChoice = 0;
      selectedIndex = -1;
    }
    // 49184 is the left softkey, fire or digit 5; confirming closes the prompt, and the state's
    // handler reads pendingSelect and confirmChoice.
    if (consumeKey(49184, false)) {
      pendingSelect = true;
      promptOpen = false;
      menuMode = 0;
      repaint = true;
      redrawAll = true;
      GameScreens.playSound(0, 6, false);
    }
  }

  // the question, then yes and no, each in the middle of the touch area that answers it: the
  // dialog table that KeypadController lays out in this state
  static void drawDialog() {
    Graphics g = screenGraphics;
    setDrawColor(0x1C4F8F);
    fillRect(10, 40, screenWidthValue() - 20, 160);
    fonts[0].selectPalette(0);
    fonts[0].drawWrapped(g, wrappedText, screenWidthValue() >> 1, 50, 17);
    // State 27, or state 6 with menu 93, uses the Alt table; state 6 with any menu but 67 uses the
    // Default table; everything else, such as the pause menu's quit prompt, uses the base table.
    int[][] areas = state == 27 || state == 6 && menuId == 93 ? ButtonLayout.dialogButtonsAlt
            : state == 6 && menuId != 67 ? ButtonLayout.dialogButtonsDefault : ButtonLayout.dialogButtons;
    // Two labels are drawn, and each dialog table has exactly two pairs.
    for (int i = 0; i < dialogItems.length; i++) {
      fonts[0].drawText(g, getString(dialogItems[i]).toUpperCase(), areas[i][0] + 40, areas[i][1] + 30,
              Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  // text ids of the dialog's yes and no
  static final int[] dialogItems = {55, 56};

  // ---- keys ----

  static int keyBit(int key) {
    // digits 0-9 are bits 1 to 512, then up, down, left, right, fire, the softkeys, * and #
    if (key >= KEY_NUM0 && key <= KEY_NUM9) {
      // Digit keys map to their own bit, so '3' (code 51 against KEY_NUM0's 48) gives 1 << 3 = 8.
      return 1 << key - KEY_NUM0;
    }
    switch (key) {
      case KEY_STAR:
        return 131072;
      case KEY_POUND:
        return 262144;
      // Codes 21 and -6 are taken as the left softkey (32768), and 22 and -7 as the right one
      // (65536), which backKey's -7 matches.
      case 21:
      case -6:
        return 32768;
      case 22:
      case -7:
        return 65536;
      default:
        break;
    }
    int action = 0;
    // getGameAction throws IllegalArgumentException for a code that is not a valid key, and such a
    // key then maps to no bit.
    try {
      action = instance.getGameAction(key);
    } catch (Exception e) {
    }
    switch (action) {
      case UP:
        return 1024;
      case DOWN:
        return 2048;
      case LEFT:
        return 4096;
      case RIGHT:
        return 8192;
      case FIRE:
        return 16384;
      default:
        return 0;
    }
  }

  public final void keyPressed(int key) {
    int bit = keyBit(key);
    // The held bit lasts until the release, while the pressed bit lasts until a reader consumes it
    // or step clears it.
    keyState |= bit;
    keyPressed |= bit;
    // a debug code: its digits, then '#' hands them to drawDebugOverlay
    if (key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_POUND) {
      // The 17th code overwrites slot 0.
      if (charCount == charCodes.length) {
        charCount = 0;
      }
      // '#' is stored as KEY_POUND minus KEY_NUM0, which is 35 - 48 = -13.
      charCodes[charCount++] = key - KEY_NUM0;
      if (key == KEY_POUND) {
        codeEntered = true;
      }
    }
  }

  public final void keyReleased(int key) {
    int bit = keyBit(key);
    keyState &= ~bit;
    keyReleased |= bit;
  }

  // one-shot when hold is false: the press is used up; held state when hold is true
  static boolean consumeKey(int mask, boolean hold) {
    if (hold) {
      // Held queries read the live state and consume nothing.
      return (keyState & mask) != 0;
    }
    if ((keyPressed & mask) != 0) {
      // All bits in the mask are cleared, so a press of any one key in the mask also uses up the
      // others.
      keyPressed &= ~mask;
      return true;
    }
    return false;
  }

  // a query that leaves the press for later readers
  static boolean checkKey(int mask, boolean hold) {
    return ((hold ? keyState : keyPressed) & mask) != 0;
  }

  static void resetInput() {
    keyState = 0;
    keyPressed = 0;
    keyReleased = 0;
  }

  protected final void pointerPressed(int x, int y) {
    KeypadController.getInstance(this).pointerPressed(x, y);
  }

  protected final void pointerReleased(int x, int y) {
    KeypadController.getInstance(this).pointerReleased(x, y);
  }

  protected final void pointerDragged(int x, int y) {
    KeypadController.getInstance(this).pointerDragged(x, y);
  }

  protected final void paint(Graphics g) {
    if (screenImage != null) {
      g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  // ---- texts ----

  static String getString(int id) {
    // Out-of-range or missing ids give an empty string rather than null.
    if (id < 0 || id >= texts.length || texts[id] == null) {
      return "";
    }
    return texts[id];
  }

  // puts value in place of the text's "%0"
  static String formatString(String text, String value) {
    // Only the first "%0" is replaced: "LEVEL %0" with "3" gives "LEVEL 3".
    int at = text.indexOf("%0");
    if (at < 0) {
      return text;
    }
    return new StringBuffer().append(text.substring(0, at)).append(value)
            .append(text.substring(at + 2)).toString();
  }

  static String languageCode(int index) {
    // The index is ignored, so openPackAt treats "/en" as the text pack.
    return "en";
  }

  // ---- drawing ----

  static int screenWidthValue() {
    return 400;
  }

  static int screenHeightValue() {
    return 240;
  }

  static void setClip(int x, int y, int w, int h) {
    screenGraphics.setClip(x, y, w, h);
  }

  static int getClipX() {
    return screenGraphics.getClipX();
  }

  static int getClipY() {
    return screenGraphics.getClipY();
  }

  static int getClipW() {
    return screenGraphics.getClipWidth();
  }

  static int getClipH() {
    return screenGraphics.getClipHeight();
  }

  static void setClipOn(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  static void setDrawColor(int color) {
    // The alpha byte is dropped.
    screenGraphics.setColor(color & 0xFFFFFF);
  }

  static void fillRect(int x, int y, int w, int h) {
    screenGraphics.fillRect(x, y, w, h);
  }

  static void fillRectOn(Graphics g, int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

  static void drawRect(int x, int y, int w, int h) {
    screenGraphics.drawRect(x, y, w, h);
  }

  // vertical bands from c1 at the top to c2 at the bottom
  static void fillGradient(int x, int y, int w, int h, int c1, int c2, int steps) {
    if (steps < 1 || h <= 0) {
      return;
    }
    // Integer division makes the bands tile without gaps: with h 240 and 16 steps, band i covers
    // rows 15i to 15i + 14.
    for (int i = 0; i < steps; i++) {
      int y0 = y + h * i / steps;
      int y1 = y + h * (i + 1) / steps;
      screenGraphics.setColor(mix(c1, c2, i, steps));
      screenGraphics.fillRect(x, y0, w, y1 - y0);
    }
  }

  static int mix(int c1, int c2, int i, int n) {
    // A linear blend per channel: i = 0 gives c1, and fillGradient's last band, i = steps - 1,
    // stops one step short of c2.
    int r = ((c1 >> 16 & 255) * (n - i) + (c2 >> 16 & 255) * i) / n;
    int g = ((c1 >> 8 & 255) * (n - i) + (c2 >> 8 & 255) * i) / n;
    int b = ((c1 & 255) * (n - i) + (c2 & 255) * i) / n;
    return r << 16 | g << 8 | b;
  }

  // covers the rectangle with color at level percent
  static void drawTranslucent(int color, int level, int x, int y, int w, int h) {
    if (w <= 0 || h <= 0) {
      return;
    }
    // Level 50 gives alpha 127, and anything over 100 is treated as 100.
    int alpha = (level > 100 ? 100 : level) * 255 / 100;
    int[] row = new int[w];
    for (int i = 0; i < w; i++) {
      row[i] = alpha << 24 | color & 0xFFFFFF;
    }
    // With a scan length of 0, every one of the h rows reads the same w pixels, so one row buffer
    // covers the rectangle.
    screenGraphics.drawRGB(row, 0, 0, x, y, w, h, true);
  }

  static void drawIcon(TextDrawer img, int frameIndex, int x, int y) {
    if (img != null) {
      img.drawFrame(screenGraphics, frameIndex, x, y, 0);
    }
  }

  // shows what has been drawn so far while the boot loads
  static void drawSplash() {
    if (instance != null) {
      // Pushes the off-screen image to the display right away, outside the frame loop.
      instance.repaint();
      instance.serviceRepaints();
    }
  }

  static void setSoftkeys(int left, int right, boolean inPlay) {
    leftSoftKey = left;
    rightSoftKey = right;
    if (inPlay) {
      // During play, a softkey change asks for a HUD redraw.
      redrawHud = true;
    }
  }

  static void playTrack(int track) {
    GameScreens.playSound(0, track, false);
  }

  static void playTrack(int channel, int id, boolean repeat) {
    // The channel argument is ignored, and sound always plays on channel 0.
    GameScreens.playSound(0, id, repeat);
  }

  static void stopAll() {
    GameScreens.stopSound();
  }

  // ---- resources: a pack is a big-endian count, then each entry's length and bytes ----

  static void openPack(String name) {
    // Replaces the open pack; entries are then read by index from pack.
    pack = readPack(name);
  }

  static void openPackAt(String name, int entry) {
    openPack(name);
    // Only the language pack gets split into texts.
    if (name.equals("/" + languageCode(0))) {
      // one text a line, the line number its id
      String all = utf8(pack[entry]);
      // Line count is newlines plus one: "A\nB" gives 2 texts, and a trailing newline adds a last
      // empty text.
      int count = 1;
      for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1)) {
        count++;
      }
      texts = new String[count];
      int start = 0;
      for (int i = 0; i < count; i++) {
        int end = all.indexOf('\n', start);
        // A line without a following newline runs to the end of the data.
        texts[i] = unescape(all.substring(start, end < 0 ? all.length() : end));
        start = end + 1;
      }
    }
  }

  static void loadPackEntries(String name, int first, int last) {
    byte[][] entries = readPack(name);
    // The range is inclusive and clipped to the pack's size.
    for (int i = first; i <= last && i < entries.length; i++) {
      Painter.cache(i, entries[i]);
    }
  }

  // entry as big-endian shorts
  static Object loadResourceBlob(int entry) {
    byte[] data = pack[entry];
    // An odd trailing byte is dropped: 5 bytes give 2 shorts.
    short[] values = new short[data.length >> 1];
    for (int i = 0; i < values.length; i++) {
      values[i] = readShort(data, i << 1);
    }
    return values;
  }

  static TextDrawer loadFontData(Object source, int entry, int code, boolean flagA, boolean flagB) {
    // Only the entry is used; the source, code and flags do not affect the result.
    return new TextDrawer(pack[entry]);
  }

  static void flushCache() {
    // Later reads of pack entries need another openPack.
    pack = null;
  }

  static byte[][] readPack(String name) {
    try {
      DataInputStream data = new DataInputStream(GameScreen.class.getResourceAsStream(name));
      // The format is an unsigned 16-bit entry count, then for each entry a 32-bit length followed
      // by that many bytes.
      byte[][] entries = new byte[data.readUnsignedShort()][];
      for (int i = 0; i < entries.length; i++) {
        entries[i] = new byte[data.readInt()];
        data.readFully(entries[i]);
      }
      data.close();
      return entries;
    } catch (Exception e) {
      // Any failure yields zero entries, so a later read of an entry by index throws.
      return new byte[0][];
    }
  }

  static String utf8(byte[] data) {
    try {
      return new String(data, "UTF-8");
    } catch (Exception e) {
      // Falls back to the platform's default encoding.
      return new String(data);
    }
  }

  // "\n" in a text line stands for a line break
  static String unescape(String line) {
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      // Only a backslash followed by 'n' is replaced; a lone backslash is kept.
      if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
        out.append('\n');
        i++;
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  static short readShort(byte[] data, int pos) {
    // The result is signed: bytes 0xFF 0xFE give -2, and every header field from readShort has
    // this range.
    return (short) ((data[pos] & 255) << 8 | data[pos + 1] & 255);
  }

  static int readInt(byte[] data, int pos) {
    return (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8
            | data[pos + 3] & 255;
  }

  static int distance(int value) {
    return value < 0 ? -value : value;
  }

  // ---- the start state and loading ----

  final void updateState(int phase) {
    if (phase == 1) {
      // The start state leaves for screen 2 on its first update.
      GameScreens.setPendingScreen(2);
    }
  }

  // one load step a frame; sets loadDone when the mode's steps are done
  final void updateLoading() {
    if (loadDone) {
      return;
    }
    switch (loadMode) {
      case 0:
        // Boot mode: step 0 loads the logo from pack "/4" and drops the pack, and step 1 loads the
        // shared resources.
        if (loadCounter == 0) {
          openPack("/4");
          logo = LevelRunner.loadFont(2, 1, true, true);
          flushCache();
        } else if (loadCounter == 1) {
          GameScreens.loadResources();
        }
        break;
      case 1:
        loadLevelStep();
        break;
      default:
        // Every other mode resets the game and loads resources on its first step.
        if (loadCounter == 0) {
          GameScreens.resetGame();
          GameScreens.loadResources();
        }
        break;
    }
    // This also offsets loadLevelStep's decrement: at loadTotal - 1 with the loader still running,
    // the counter goes to loadTotal - 2 and back up, so the same step is checked again next frame.
    loadCounter++;
    loadBarDirty = true;
    // Input is cleared so keys pressed during loading do not act on the next screen.
    if (loadCounter >= loadTotal) {
      loadCounter = loadTotal;
      loadDone = true;
      resetInput();
    }
  }

  // level loading (mode 1)
  final void loadLevelStep() {
    if (loadCounter == 0) {
      GameScreens.resetGame();
      levelResource = levelTable[currentLevel];
      // Clearing the cache and setting pendingLevel before the loader starts makes loadLevel read
      // fresh data for this level.
      levelCache = null;
      pendingLevel = levelResource;
      loaderThread = new GameLoaderThread(this);
      loaderThread.start();
    } else if (loadCounter == loadTotal - 1) {
      if (loaderThread != null) {
        // the bar waits for the loader thread
        loadCounter--;
        return;
      }
      // The level starts only once loaderThread is null.
      LevelRunner.restartLevel(0);
    }
  }

  final void drawMenuHeader() {
    GameScreens.drawHeader();
  }

  // ---- menus and play ----

  // main menu entries: play, extras, the promotion while DeviceUtil offers it, exit
  static final int[] mainItems = {72, 76, 75};
  static final int[] mainItemsPromo = {72, 76, 74, 75};

  final void runMainMenu(int phase) {
    if (phase == 0) {
      inGameMenu = false;
      GameScreens.loadResources();
      // The four-entry list with the promotion is used when DeviceUtil.isLargeScreen is true.
      GameScreens.setItemList(0, DeviceUtil.isLargeScreen() ? mainItemsPromo : mainItems, 4);
      setSoftkeys(43, 41, false);
      selectedIndex = -1;
      fadeDirection = 1;
      frameTimeAcc = 0L;
      repaint = true;
    }
    if (phase == 1) {
      if (pendingSelect) {
        pendingSelect = false;
        // Menu 93 is the exit prompt, and yes ends the application.
        if (menuId == 93 && confirmChoice == 1) {
          GloftICEA.instance.destroyApp(true);
          GloftICEA.instance.notifyDestroyed();
          return;
        }
      }
      if (!promptOpen && pendingSub == 0) {
        LevelRunner.navigateMenu();
        if (selectedItem >= itemCount) {
          // KeypadController's corner area (back) sets the selection past the entries
          selectedItem = itemCount - 1;
        }
        // The top four bits are masked off before ids are compared.
        int id = itemList[selectedItem] & 0xFFFFFFF;
        // The select press is read once, so both tests below see the same value.
        boolean select = consumeKey(49184, false);
        // The right softkey, or selecting exit (id 75), opens the exit prompt (menu 93) instead of
        // leaving at once.
        if (consumeKey(65536, false) || select && id == 75) {
          GameScreens.playSound(0, 5, false);
          GameScreens.setupTextScreen(93, 1, false);
          confirmChoice = 1;
          pendingSub = 2;
        } else if (select) {
          GameScreens.playSound(0, 6, false);
          pendingSub = 4;
          // Id 72 goes to the level select (state 10) and 76 to state 7; every other id, including
          // the promotion 74, goes to state 20.
          pendingState = id == 72 ? 10 : id == 76 ? 7 : 20;
          if (id == 74) {
            DeviceUtil.showMessage(getString(64).toUpperCase(), 0);
          }
        }
      }
      GameScreens.animateTransition(true);
    }
    if (phase == 2) {
      GameScreens.drawBackground();
      if (!promptOpen) {
        GameScreens.drawItemList(screenGraphics, 120);
      }
    }
    if (phase == 3) {
      // Remembers the cursor when the menu is left.
      menuSaved[0] = selectedItem;
    }
  }

  // the pause menu: resume, restart from the checkpoint, settings, help (an icon), quit to the
  // menu, and the back icon; levels 7 to 9 have no restart
  final void runPauseMenu(int phase) {
    if (phase == 0) {
      setSoftkeys(-1, -1, false);
      compactMenu = currentLevel >= 7;
      inGameMenu = false;
      GameScreens.setItemList(-1, compactMenu ? pauseShort : pauseItems,
              compactMenu ? pauseShort.length : pauseItems.length);
      selectedIndex = -1;
      repaint = true;
    }
    if (phase == 1) {
      if (pendingSelect) {
        pendingSelect = false;
        // Menu 67 is the quit prompt: yes stops the sound and queues state 6 through screen 4.
        if (menuId == 67 && confirmChoice == 1) {
          GameScreens.stopSound();
          pendingParam = 2;
          pendingState = 6;
          GameScreens.setPendingScreen(4);
        }
      }
      // The menu takes no keys while a prompt is open or a change is already queued.
      if (promptOpen || stateChanged) {
        return;
      }
      LevelRunner.navigateMenu();
      // The right softkey acts as resume (68), and no key gives -1, which matches no branch.
      int item = consumeKey(65536, false) ? 68 : consumeKey(49184, false)
              ? itemList[selectedItem] : -1;
      if (item == 68) {
        GameScreens.playSound(0, 5, false);
        GameScreens.setPendingScreen(13);
      } else if (item == 70) {
        GameScreens.playSound(0, 6, false);
        LevelRunner.restartLevel(1);
        GameScreens.setPendingScreen(13);
      } else if (item == 78 || item == 77) {
        GameScreens.playSound(0, 6, false);
        inGameMenu = true;
        // runSubMenu returns to pendingParam2 on back, so the settings come back to this pause
        // menu (11).
        pendingParam2 = 11;
        GameScreens.setPendingScreen(item == 78 ? 27 : 15);
      } else if (item == 71) {
        GameScreens.playSound(0, 6, false);
        GameScreens.setupTextScreen(67, 1, false);
        promptOpen = true;
      }
    }
    if (phase == 2) {
      LevelRunner.drawHud();
      // Play stays visible under a half-strength black cover.
      drawTranslucent(0, 50, 0, 0, screenWidthValue(), screenHeightValue());
      if (!promptOpen) {
        GameScreens.drawItemList(screenGraphics, compactMenu ? 120 : 135);
      }
    }
  }

  // text ids of the pause entries
  static final int[] pauseItems = {68, 70, 78, 77, 71, 68};
  static final int[] pauseShort = {68, 78, 77, 71, 68};

  // the settings: sound, music and, once isLoaded, help; settingsSelection is the cursor
  final void runSubMenu(int phase) {
    // The help entry only exists once isLoaded is set.
    int count = isLoaded ? 3 : 2;
    if (phase == 0) {
      settingsSelection = 0;
      selectedIndex = -1;
      setSoftkeys(43, 41, false);
      repaint = true;
    }
    if (phase == 1) {
      if (pendingSub == 0) {
        // 1028 is up or 2 and 2304 is down or 8, and both wrap around the ends of the list.
        if (consumeKey(1028, false) && --settingsSelection < 0) {
          settingsSelection = count - 1;
        }
        if (consumeKey(2304, false) && ++settingsSelection >= count) {
          settingsSelection = 0;
        }
        if (consumeKey(65536, false)) {
          GameScreens.playSound(0, 5, false);
          pendingSub = 4;
          // Back returns to the screen that opened the settings.
          pendingState = pendingParam2;
        } else if (consumeKey(49184, false) && settingsSelection < count) {
          if (settingsSelection == 2) {
            pendingSub = 4;
            pendingState = 15;
          } else {
            // The XOR flips only the selected setting: selection 0 turns sound over and leaves
            // music as it is.
            boolean sound = soundEnabled ^ settingsSelection == 0;
            boolean music = musicEnabled ^ settingsSelection == 1;
            // Sound that is playing is stopped when either setting is turned off.
            if (soundEnabled && !sound || musicEnabled && !music) {
              GameScreens.stopSound();
            }
            GameScreens.setSoundFlags(sound, music);
            soundSetting = sound;
            musicSetting = music;
            LevelRunner.saveProgress();
          }
          GameScreens.playSound(0, 6, false);
        }
      }
      GameScreens.animateTransition(true);
    }
    if (phase == 2) {
      Graphics g = screenGraphics;
      GameScreens.drawBackground();
      sprites.drawSprite(g, 37, 0, -2, 0, 0, 0, 0);
      fonts[0].selectPalette(0);
      fonts[0].drawText(g, getString(78).toUpperCase(), screenWidthValue() >> 1, 10, 3);
      for (int i = 0; i < count; i++) {
        // Each setting shows an on text or an off text, and the third row is the help label (77).
        int id = i == 0 ? (soundEnabled ? 264 : 265) : i == 1 ? (musicEnabled ? 266 : 267) : 77;
        sprites.drawSprite(g, i == settingsSelection ? 29 : 30, selectedIndex == i ? 1 : 0,
                ArrayTable.menuX[i], ArrayTable.menuY[i] - 11, 0, 0, 0);
        fonts[0].drawText(g, getString(id).toUpperCase(), ArrayTable.menuX[i], ArrayTable.menuY[i] + 5, 3);
      }
    }
  }

  // play: the pause key, the world, the camera, a lost life, the exit; script sections started
  // by zones run here as in the intro
  final void runGameplay(int phase) {
    if (phase == 0) {
      setSoftkeys(-1, -1, true);
      inGameMenu = false;
      redrawBackground = true;
      lastLives = -1;
    }
    if (phase == 1) {
      // Key input is blocked while a cutscene runs.
      keysDisabled = cutsceneActive;
      // Either softkey opens the pause menu, but only outside cutscenes.
      if (!cutsceneActive && consumeKey(32768 | 65536, false)) {
        GameScreens.setPendingScreen(11);
        return;
      }
      runSection();
      if (restartPending && restartDelay == 0) {
        // The life count is kept across restartLevel and put back after it. A player on 1 who hits
        // a hazard drops to 0 and goes to screen 19, so 3 lives allow two restarts.
        int left = GameObject.player.params[31];
        if (left > 0) {
          LevelRunner.restartLevel(1);
          GameObject.player.params[31] = left;
        } else {
          GameScreens.setPendingScreen(19);
        }
      } else if (levelExitFlag) {
        LevelRunner.finishLevel();
      }
    }
    if (phase == 2) {
      redrawHud = true;
      LevelRunner.drawHud();
    }
  }

  // a frame of the world with the script section, if one runs: fire pages its dialog, the
  // script moves the camera while its camera mode is set
  static void runSection() {
    if (cutsceneActive) {
      // 16416 is fire or 5; paging past the last page keeps the index on that page and hides the
      // dialog.
      if (dialogShowing && consumeKey(16416, false) && ++dialogPageIndex >= dialogPageCount) {
        dialogPageIndex = dialogPageCount - 1;
        dialogShowing = false;
      }
      LevelRunner.runScript();
    }
    LevelRunner.updateWorld();
    if (!cutsceneActive) {
      // Dialog and hold flags are cleared once no cutscene runs, so they never carry into play.
      dialogShowing = false;
      pendingHold = false;
    }
    if (cutsceneActive && cameraMode != 0) {
      // smoothX and smoothY are 8.8 fixed point; the script's camera replaces the follow camera.
      cameraX = smoothX >> 8;
      cameraY = smoothY >> 8;
    } else {
      LevelRunner.updateCamera(false);
    }
  }

  // the level's intro: its script section 0 runs, then play begins
  static void runLevelIntro(int phase) {
    if (phase == 0) {
      setSoftkeys(-1, -1, false);
      // Play starts at once when there is no script or section 0 cannot begin.
      if (script == null || !LevelRunner.beginSection(0)) {
        GameScreens.setPendingScreen(13);
      }
    }
    // The update is skipped in a frame where a change is already queued.
    if (phase == 1 && !stateChanged) {
      runSection();
      if (!cutsceneActive) {
        GameScreens.setPendingScreen(13);
      }
    }
    if (phase == 2) {
      LevelRunner.drawHud();
    }
  }

  // the ending after the last story level (state 26): select goes on to the credits, which
  // return from there (hasReturn)
  static void runEnding(int phase) {
    if (phase == 0) {
      setSoftkeys(-1, 45, false);
      fadeDirection = 1;
      frameTimeAcc = 0L;
      selectedIndex = -1;
      repaint = true;
    }
    if (phase == 1) {
      if (pendingSub == 0 && consumeKey(49184, false)) {
        GameScreens.playSound(0, 6, false);
        hasReturn = true;
        pendingSub = 4;
        pendingState = 14;
      }
      GameScreens.animateTransition(true);
    }
    // The text is drawn only when asked for, and repaint is then cleared so later frames keep the
    // image.
    if (phase == 2 && (repaint || redrawAll)) {
      GameScreens.drawBackground();
      fonts[0].selectPalette(0);
      fonts[0].drawWrapped(screenGraphics, getString(243).toUpperCase(), screenWidthValue() >> 1,
              screenHeightValue() >> 1, 3);
      repaint = false;
    }
  }

  // run by the loader thread while the bar fills: level id's data and the world's sheet
  static void prepareAssets(int id) {
    // Runs on the loader thread: it reads all of "/3", keeps entry id as the level data and uses
    // the last entry as the world's sheet.
    byte[][] levels = readPack("/3");
    levelCache = levels[id];
    GameObject.sheet = new TextDrawer(levels[levels.length - 1]);
  }

  // after the results, when they crossed a threshold for the first time: the bonus level it opens
  static void drawUnlockScreen() {
    Graphics g = screenGraphics;
    // The total without this level plus this run's count is tested against the second threshold.
    // Bonus levels 8 and 9 are shown one-based, as 9 and 10.
    int level = bestTotalWithout(currentLevel) + killCount >= ArrayTable.unlockThresholds[1] ? 10 : 9;
    fillGradient(0, 0, screenWidthValue(), screenHeightValue(), -6684673, -16745729, 16);
    sprites.drawSprite(g, 38, 0, -2, 0, 0, 0, 0);
    fonts[0].selectPalette(0);
    fonts[0].drawText(g, new StringBuffer().append(getString(0).toUpperCase()).append(" ")
            .append(level).toString(), screenWidthValue() >> 1, 12, 3);
    sprites.drawSprite(g, 35, 0, (screenWidthValue() >> 1) - 20, 90, 0, 0, 0);
    // Bit 9 of the clock blinks the prompt, showing it for 512 ms and hiding it for 512 ms.
    if ((System.currentTimeMillis() & 512L) != 0L) {
      fonts[0].drawWrapped(g, fonts[0].wrap(getString(66).toUpperCase(), 320), screenWidthValue() >> 1, 192, 1);
    }
  }

  // the touch controls: the pad, jump, action and the pause corner (KeypadController's areas)
  static void drawHudIcons() {
    arrowImages.drawSprite(screenGraphics, 35, 0, 57, 181, 0, 0, 0);
    arrowImages.drawSprite(screenGraphics, 36, selectedIndex == 0 ? 1 : 0, 369, 165, 0, 0, 0);
    arrowImages.drawSprite(screenGraphics, 37, selectedIndex == 1 ? 1 : 0, 312, 209, 0, 0, 0);
    arrowImages.drawSprite(screenGraphics, 38, selectedIndex == 2 ? 1 : 0, 380, 20, 0, 0, 0);
  }

  // the icon of the collected count
  static void drawHudExtra() {
    arrowImages.drawSprite(screenGraphics, 28, 0, 295, 12, 0, 0, 0);
  }

  // a script's tint over play (PlayerVehicle.messageCode the colour), for messageTimer ms or
  // until cleared when the timer is negative
  static void updateOverlay() {
    if (PlayerVehicle.messageCode != 0) {
      // The tint is drawn at 40 percent.
      drawTranslucent(PlayerVehicle.messageCode, 40, 0, 0, screenWidth, screenHeight);
      // A positive timer counts down by frameTime and clears the message at or below 0; a timer
      // that starts at 0 or less is never counted.
      if (PlayerVehicle.messageTimer > 0 && (PlayerVehicle.messageTimer -= frameTime) <= 0) {
        PlayerVehicle.clearMessage();
      }
    }
  }

  // reads level entry resource of pack "/3" (the format is in tools/packs.py) and puts the
  // player at its start
  static void loadLevel(int resource) {
    // Cached data is reused when the same entry is already loaded.
    if (levelCache == null || pendingLevel != resource) {
      pendingLevel = resource;
      prepareAssets(resource);
    }
    byte[] data = (byte[]) levelCache;
    // Header: width and height at 0 and 2, the player's start at 4 and 6, the camera bounds at 8
    // to 14, best and limit seconds at 16 and 18, the counts of objects, zones, path nodes and
    // script bytes at 20 to 26, and the body from 28.
    mapWidth = readShort(data, 0);
    mapHeight = readShort(data, 2);
    minX = readShort(data, 8);
    maxX = readShort(data, 10);
    minY = readShort(data, 12);
    maxY = readShort(data, 14);
    timeBest = readShort(data, 16) * 1000L;
    timeLimit = readShort(data, 18) * 1000L;
    int objectTotal = readShort(data, 20);
    zoneCount = readShort(data, 22);
    int nodeTotal = readShort(data, 24);
    int scriptLength = readShort(data, 26);
    int pos = 28;
    // Four tiles to a byte, rounded up: a 10 by 10 map takes 25 bytes and a 101-tile map takes 26.
    tileData = new byte[mapWidth * mapHeight + 3 >> 2];
    System.arraycopy(data, pos, tileData, 0, tileData.length);
    pos += tileData.length;
    // The object and zone tables have a fixed size of 660 and 10 records.
    spriteData = new short[660][];
    spriteFlags = new int[660];
    zones = new short[10][];
    // Each record is 9 shorts; all object records come first and zone records follow.
    for (int i = 0; i < objectTotal + zoneCount; i++) {
      short[] record = new short[9];
      for (int k = 0; k < record.length; k++, pos += 2) {
        record[k] = readShort(data, pos);
      }
      if (i < objectTotal) {
        spriteData[i] = record;
      } else {
        zones[i - objectTotal] = record;
      }
    }
    spriteDataCount = objectTotal;
    // The path count is reset before the new nodes are added.
    GameObject.pathCount = 0;
    for (int i = 0; i < nodeTotal; i++) {
      // Each path node is 7 shorts.
      int[] node = new int[7];
      for (int k = 0; k < node.length; k++, pos += 2) {
        node[k] = readShort(data, pos);
      }
      LevelRunner.addPathNode(node);
    }
    LevelRunner.buildPaths();
    script = null;
    if (scriptLength > 0) {
      script = new byte[scriptLength];
      System.arraycopy(data, pos, script, 0, scriptLength);
    }
    // Up to 200 live objects; slotMap's 120 entries start at -1, meaning free.
    spriteList = new GameObject[200];
    slotMap = new byte[120];
    for (int i = 0; i < slotMap.length; i++) {
      slotMap[i] = -1;
    }
    GameObject.player = new GameObject(GameObject.kindPlayer, readShort(data, 4),
            readShort(data, 6), 1);
    // The player starts with 3 lives.
    GameObject.player.params[31] = 3;
    GameObject.player.slotIndex = LevelRunner.findFreeSlot();
    GameScreens.registerEntry(GameObject.player);
    GameObject.checkpointIndex = -1;
    releasedCount = 0;
    bigPickups = 0;
    smallPickups = 0;
    timeTaken = 0;
    levelExitFlag = false;
    // The camera puts the player in the horizontal centre and 160 pixels from the top: a player at
    // (500, 300) gives a camera at (300, 140) before clamping.
    cameraX = LevelRunner.clamp((GameObject.player.x >> 8) - (screenWidth >> 1), minX, maxX);
    cameraY = LevelRunner.clamp((GameObject.player.y >> 8) - (screenHeight << 1) / 3, minY, maxY);
  }

  // a record near the player: a zone (index -1) starts its script section, an object record
  // (spriteData, or effectData when its id is past 20000) becomes a live object
  static void spawnFromData(int index, short[] data) {
    // A record with bit 2 set (it has already spawned) or bit 4 set is skipped.
    if ((data[0] & 6) != 0) {
      return;
    }
    if (index < 0) {
      if (script != null && !cutsceneActive) {
        // A zone is flagged before its section starts, so it fires once.
        data[0] |= 2;
        LevelRunner.beginSection(data[3]);
      }
      return;
    }
    int slot = LevelRunner.findFreeSlot();
    // Without a free slot the record stays unflagged and is tried again later.
    if (slot < 0) {
      return;
    }
    GameObject obj = new GameObject(data[2], data[4], data[5], 1);
    obj.slotIndex = slot;
    obj.dataIndex = index;
    // Effect records keep their id above 20000, so GameObject.prepare, which only releases
    // spawnIds of 20000 or less, never returns them to their record.
    obj.spawnId = data[1] > 20000 ? data[1] : index;
    obj.scriptId = data[1];
    // A record's path field is one-based: 3 selects pathTable[2], and 0 gives -1, which
    // applyPhysics treats as no path.
    obj.params[6] = data[6] - 1;
    // The path walk starts forward, from point 0 to point 1.
    obj.params[8] = 1;
    // Effects.spawn reads this bit to know whether the object was created.
    data[0] |= 2;
    GameScreens.registerEntry(obj);
  }

  // the story levels reached, and the bonus levels 8 and 9 once the total reaches their threshold
  static boolean levelOpen(int level) {
    int total = bestTotal();
    // Negative levels are never open; levels up to unlockedLevel are open, and 8 and 9 open by the
    // best total.
    return level >= 0 && (level <= unlockedLevel
            || level == 8 && total >= ArrayTable.unlockThresholds[0]
            || level == 9 && total >= ArrayTable.unlockThresholds[1]);
  }

  // the sum of the best per-level counts
  static int bestTotal() {
    int total = 0;
    for (int i = 0; i < levelHighScores.length; i++) {
      total += levelHighScores[i];
    }
    return total;
  }

  // the total without the given level's best
  static int bestTotalWithout(int level) {
    return bestTotal() - levelHighScores[level];
  }

  // a story level's result: the next level opens, and the level's best count is saved
  static void commitLevel() {
    // The next level opens only when the frontier level is finished, and the count stops at 7.
    if (currentLevel == unlockedLevel && unlockedLevel < 7) {
      unlockedLevel++;
    }
    // levelProgress is raised only around saveProgress, so the saved value is one higher than the
    // field afterwards.
    levelProgress++;
    highScorePending = true;
    LevelRunner.saveProgress();
    levelProgress--;
  }

  // the level is over, the results come next: they show this run's count against the best
  static void prepareResults(int delay) {
    resultPhase = 0;
    score = killCount;
    // The best shown is the larger of this run's count and the stored best.
    highScore = Math.max(killCount, levelHighScores[currentLevel]);
    extraCount = killCount;
  }

  // the story is over (ending and credits): the next run starts from the first level
  static void resetSession() {
    currentLevel = 0;
    levelProgress = 0;
  }
}
