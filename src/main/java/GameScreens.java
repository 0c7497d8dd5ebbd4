/*
 * Static helpers that drive the screens, menus and sound, and keep all of their state in static
 * fields of GameScreen. Menu lists are filled by setItemList, trimmed by removeItem and drawn by
 * drawItemList, which reads the scroll offset and selection those methods keep. Screen changes are
 * queued through setPendingScreen, which only sets nextState and a changed flag for the main loop;
 * animateTransition and applyPendingState decide when to queue one. Sound calls pass through
 * playSound and stopSound, which check the enable flags, priorities and a throttle before reaching
 * Painter. The reward screen is a phased routine: phase 0 loads, 1 updates, 2 draws and 3
 * releases.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen drawing, menu and sound helpers working on {@link GameScreen} state.
 */
public final class GameScreens {

  /**
   * Gives every one of the pool slots a new TextDrawer. The array is allocated with 64 slots only
   * when none exists; otherwise the existing array keeps its length and all its entries are
   * replaced.
   */
  public static void resetPool() {
    if (GameScreen.textPool == null) {
      GameScreen.textPool = new TextDrawer[64];
      for (int i = 0; i < GameScreen.textPool.length; i++) {
        GameScreen.textPool[i] = new TextDrawer();
      }
    } else {
      for (int i = 0; i < GameScreen.textPool.length; i++) {
        GameScreen.textPool[i] = new TextDrawer();
      }
    }
  }

  /**
   * The mask drops the top byte before the colour is set, so a packed ARGB value such as -1
   * becomes 0xFFFFFF.
   */
  public static void setDrawColor(int color) {
    GameScreen.screenGraphics.setColor(color & 0xFFFFFF);
  }

  /**
   * Tests bit 9 of the flags entry at index; the index must be within the flags array.
   */
  static boolean hasFlag512(int index) {
    return (GameScreen.flags[index] & 512) != 0;
  }

  /**
   * Both a pending state and a finished load are needed. Only then is the saved state queued and
   * the pending slot cleared to -1, so the state is queued once.
   */
  public static boolean applyPendingState() {
    if (!GameScreen.hasPending || !GameScreen.loadDone) {
      return false;
    }
    GameScreens.setPendingScreen(GameScreen.pendingState);
    GameScreen.hasPending = false;
    GameScreen.pendingState = -1;
    return true;
  }

  /**
   * Does not switch screens itself. It records the target and raises stateChanged for the main
   * loop to act on.
   */
  public static void setPendingScreen(int screen) {
    GameScreen.nextState = screen;
    GameScreen.stateChanged = true;
  }

  /**
   * Each value of cleanupStage does one slice of teardown; values other than 1 to 4 do nothing.
   * runAllCleanupStages calls this for stages 0 to 10 in order.
   */
  public static void runCleanupStage() {
    if (GameScreen.cleanupStage == 1) {
      // Stage 1 drops the level caches, ends any cutscene and resets levelIndex to 0.
      GameScreen.levelCache = null;
      LevelRunner.endCutscene();
      GameScreen.tileCache = null;
      GameScreen.spriteTable = null;
      GameScreen.levelIndex = 0;
      GameScreen.scriptBuffer = null;
    } else if (GameScreen.cleanupStage == 2) {
      if (GameScreen.pendingAction != 0) {
        // resetGame sets textPool to null, so stage 3 must run after this stage to rebuild the
        // pool.
        GameScreens.resetGame();
      }
    } else if (GameScreen.cleanupStage == 3) {
      GameScreens.resetPool();
    } else if (GameScreen.cleanupStage == 4) {
      Painter.releaseSet(0);
      Painter.releaseSet(1);
      GameScreen.menuImage = null;
    }
  }

  /**
   * The early returns are checked in order. While sound 0 plays, a request is dropped if its
   * priority value is greater than that of the current sound. A repeat of the current sound is
   * dropped. Ids 0 to 4 need sound enabled, higher ids need music enabled, and a higher id is
   * dropped if another was accepted less than 1000 ms ago.
   */
  static void playSound(int channel, int id, boolean repeat) {
    if (id == -1) {
      return;
    }
    if (GameScreens.isSoundPlaying(0) && GameScreen.currentSound != -1
            && GameScreen.soundPriority[id] > GameScreen.soundPriority[GameScreen.currentSound]) {
      return;
    }
    if (id == GameScreen.currentSound && GameScreens.isSoundPlaying(0)) {
      return;
    }
    if (!GameScreen.soundEnabled && id <= 4) {
      return;
    }
    if (!GameScreen.musicEnabled && id > 4) {
      return;
    }
    if (System.currentTimeMillis() - GameScreen.lastSoundTime < 1000L && id > 4) {
      return;
    }
    // The throttle time is updated even when audioOn is false and nothing gets played.
    GameScreen.lastSoundTime = System.currentTimeMillis();
    if (GameScreen.audioOn) {
      try {
        // stopSound keeps sound 0 running in some states; see its guard.
        GameScreens.stopSound();
        if (repeat) {
          // soundEndTime holds the start time for a repeating sound and -1 for a one-shot sound.
          GameScreen.soundEndTime = System.currentTimeMillis();
        } else {
          GameScreen.soundEndTime = -1L;
        }
        // Any exception from the player is swallowed, so currentSound keeps its previous value
        // when playback fails.
        Painter.playChannel(0, id, 1, 100, id);
        GameScreen.currentSound = id;
      } catch (Exception e) {
      }
    }
  }

  /**
   * The guard leaves sound 0 playing when sound is enabled and state is neither 4 nor 20. In every
   * other case the tracking fields are reset and all playback stops.
   */
  static void stopSound() {
    if (GameScreens.isSoundPlaying(0) && GameScreen.currentSound == 0 && GameScreen.soundEnabled
            && GameScreen.state != 4 && GameScreen.state != 20) {
      return;
    }
    GameScreen.soundEndTime = -1L;
    GameScreen.currentSound = -1;
    Painter.stopAll();
  }

  /**
   * The list holds at most 59 entries; any entry added after that is dropped without notice.
   */
  static final void addEntry(GameObject entry) {
    if (GameScreen.updateCount < 59) {
      GameScreen.updateList[GameScreen.updateCount] = entry;
      GameScreen.updateCount = GameScreen.updateCount + 1;
    }
  }

  /**
   * Returns the game to its start-up state. Lists, image sets, level data and vehicle globals are
   * released, every counter is set to zero, and menuDirty and redrawHud are set so the next frame
   * redraws the menu and HUD.
   */
  static void resetGame() {
    LevelRunner.resetLists();
    TextDrawer.setMode(1);
    GameScreen.menuImage = null;
    GameScreen.textPool = null;
    Painter.releaseSet(0);
    Painter.releaseSet(1);
    LevelData.reset();
    PlayerVehicle.resetGlobals();
    LevelRunner.clearFocus();
    GameScreen.lives = 0;
    GameScreen.coins = 0;
    GameScreen.score = 0;
    GameScreen.bonus = 0;
    GameScreen.timeLeft = 0;
    GameScreen.stars = 0;
    GameScreen.uiDirty = false;
    GameScreen.menuDirty = true;
    GameScreen.redrawHud = true;
  }

  /**
   * Failures during the flush are ignored, so one bad frame does not stop the loop.
   */
  static void flushScreen() {
    try {
      DeviceUtil.flushGraphics(GameScreen.screenGraphics);
    } catch (Exception e) {
    }
  }

  /**
   * Uses the same guard as stopSound for sound 0, but stops only channel 0. It clears the tracking
   * fields only when audio is on.
   */
  static void stopSoundOnChannel(int channel) {
    if (GameScreens.isSoundPlaying(0) && GameScreen.currentSound == 0 && GameScreen.soundEnabled
            && GameScreen.state != 4 && GameScreen.state != 20) {
      return;
    }
    if (GameScreen.audioOn) {
      Painter.stopChannel(0);
      GameScreen.soundEndTime = -1L;
      GameScreen.currentSound = -1;
    }
  }

  /**
   * Draws the full score screen each time it is called: a gradient background, a title, and score
   * and high-score rows with their icons. It also draws three slots that show extraCount filled
   * and the rest empty, and a prompt that blinks.
   */
  public static void drawScoreScreen() {
    GameScreen.fillGradient(0, 0, GameScreen.screenWidthValue(), GameScreen.screenHeightValue(), -6684673,
            -16745729, 16);
    GameScreen.sprites.drawSprite(GameScreen.screenGraphics, 38, 0, -2, 0, 0, 0, 0);
    GameScreen.fonts[0].drawWrapped(GameScreen.screenGraphics,
            GameScreen.getString(163).toUpperCase(), GameScreen.screenWidthValue() >> 1, 12, 3);
    GameScreen.sprites.drawSprite(GameScreen.screenGraphics, 32, 0, 50, 65, 0, 0, 0);
    GameScreen.sprites.drawSprite(GameScreen.screenGraphics, 32, 0, 50, 117, 0, 0, 0);
    GameScreen.fonts[0].selectPalette(2);
    GameScreen.fonts[0].drawText(GameScreen.screenGraphics,
            GameScreen.getString(263).toUpperCase(), GameScreen.screenWidthValue() >> 1, 42, 3);
    GameScreen.fonts[0].selectPalette(0);
    GameScreen.arrowImages.drawSprite(GameScreen.screenGraphics, 30, 0, 62, 60, 0, 0, 0);
    GameScreen.arrowImages.drawSprite(GameScreen.screenGraphics, 29, 0, 62, 112, 0, 0, 0);
    // The slots are 25 px apart around the centre. On a 400 px wide screen, k = 1, 2, 3 gives x =
    // 164, 189, 214.
    for (int k = 1; k <= 3; k++) {
      if (k <= GameScreen.extraCount) {
        GameScreen.arrowImages.drawSprite(GameScreen.screenGraphics, 32, 0,
                (GameScreen.screenWidthValue() >> 1) - 61 + k * 25, 164, 0, 0, 0);
      } else {
        GameScreen.arrowImages.drawSprite(GameScreen.screenGraphics, 33, 0,
                (GameScreen.screenWidthValue() >> 1) - 61 + k * 25, 164, 0, 0, 0);
      }
    }
    GameScreen.sprites.drawSprite(GameScreen.screenGraphics, 39, 0,
            (GameScreen.screenWidthValue() >> 1) + 75 - 30
                    + 40, 60, 0, 0, 0);
    GameScreen.sprites.drawSprite(GameScreen.screenGraphics, 39, 0,
            (GameScreen.screenWidthValue() >> 1) + 75 - 30
                    + 40, 112, 0, 0, 0);
    // Alignment 1 is used for both numbers, drawn at the same x, so the score and high score line
    // up in one column.
    GameScreen.fonts[0].drawText(GameScreen.screenGraphics, "" + GameScreen.score,
            (GameScreen.screenWidthValue() >> 1) + 75 + 40 + 6, 65, 1);
    GameScreen.fonts[0].drawText(GameScreen.screenGraphics, "" + GameScreen.highScore,
            (GameScreen.screenWidthValue() >> 1) + 75 + 40 + 6, 117, 1);
    // The clip stays set after this method returns, so any later drawing is limited to the band
    // from y = 190 down.
    GameScreen.setClip(0, 190, GameScreen.screenWidthValue(), GameScreen.screenHeightValue() - 190);
    // Bit 9 of the millisecond clock changes every 512 ms, so the prompt is shown for 512 ms and
    // hidden for 512 ms.
    if ((System.currentTimeMillis() & 512L) != 0L) {
      GameScreen.pressKeyText = GameScreen.getString(66).toUpperCase();
      GameScreen.pressKeyText = GameScreen.fonts[0].wrap(GameScreen.pressKeyText, 320);
      GameScreen.fonts[0].drawWrapped(GameScreen.screenGraphics, GameScreen.pressKeyText, 200,
              192, 1);
    }
  }

  /**
   * Finds the entry equal to id and removes it by moving every later entry down one slot. The high
   * bit set on the match is overwritten by the entry that moves in. The isItem flag is not read.
   */
  public static void removeItem(int id, boolean isItem) {
    boolean found = false;
    for (int i = 0; i < GameScreen.itemCount; i++) {
      if (GameScreen.itemList[i] == id) {
        GameScreen.itemList[i] = GameScreen.itemList[i] | Integer.MIN_VALUE;
        found = true;
      }
      if (found) {
        GameScreen.itemList[i] = GameScreen.itemList[i + 1];
      }
    }
    if (found) {
      GameScreen.itemCount = GameScreen.itemCount - 1;
      // After removal the selection is clamped to 0 if it is now past the end. The scroll offset
      // is then changed only when the selection falls below the visible window.
      if (GameScreen.selectedItem >= GameScreen.itemCount) {
        GameScreen.selectedItem = 0;
      }
      if (GameScreen.selectedItem > GameScreen.visibleItems - 1) {
        GameScreen.scrollOffset = GameScreen.selectedItem - (GameScreen.visibleItems - 1);
      }
    }
  }

  public static void drawHeader() {
    GameScreen.setDrawColor(-1245185);
    GameScreen.fillRect(0, 0, GameScreen.screenWidthValue(), GameScreen.screenHeightValue());
    GameScreen.screenGraphics.setColor(1343156);
    GameScreen.fillRect(0, 0, GameScreen.screenWidthValue(), 20);
    GameScreen.screenGraphics.setColor(5110781);
    GameScreen.fillRect(0, 20, GameScreen.screenWidthValue(), 3);
  }

  /**
   * Returns false when audio is off or the player throws, so callers can treat "not playing" and
   * "unknown" the same way.
   */
  static boolean isSoundPlaying(int channel) {
    if (GameScreen.audioOn) {
      try {
        return Painter.isChannelPlaying(channel);
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Runs the stages one after another in a single call, then resets the counter to 0 so a later
   * staged teardown starts again from the beginning.
   */
  public static void runAllCleanupStages() {
    GameScreen.cleanupStage = 0;
    while (GameScreen.cleanupStage <= 10) {
      runCleanupStage();
      GameScreen.cleanupStage = GameScreen.cleanupStage + 1;
    }
    GameScreen.cleanupStage = 0;
  }

  /**
   * audioOn is true when either kind of sound is enabled; playSound and isSoundPlaying check it
   * before reaching the player.
   */
  static void setSoundFlags(boolean sfx, boolean music) {
    GameScreen.musicEnabled = music;
    GameScreen.soundEnabled = sfx;
    GameScreen.audioOn = GameScreen.musicEnabled || GameScreen.soundEnabled;
  }

  /**
   * Draws up to visibleItems rows starting at scrollOffset, with the row index wrapping modulo
   * itemCount. The first row starts above baseY by 15 px for each extra row: 4 visible rows with
   * baseY 200 start at 155. Rows then step down by 30 px, or 35 px in state 6 with no prompt open.
   */
  public static void drawItemList(Graphics g, int baseY) {
    int visibleCount =
            GameScreen.itemCount < GameScreen.visibleItems ? GameScreen.itemCount :
                    GameScreen.visibleItems;
    int yPos = baseY - (visibleCount - 1) * 15;
    for (int i = 0; i < visibleCount; i++) {
      int idx = (GameScreen.scrollOffset + i) % GameScreen.itemCount;
      if (idx >= 0) {
        String label;
        if (GameScreen.itemSource != null) {
          // The low 28 bits of an entry are its string id; the top bits carry flags such as the
          // disabled bit.
          int textId = GameScreen.itemList[idx] & 268435455;
          label = GameScreen.getString(textId).toUpperCase();
        } else {
          // With no source array, each row is labelled with string 0 and its 1-based position, for
          // example "<string 0> 3".
          label = new StringBuffer().append(GameScreen.getString(0).toUpperCase()).append(" ")
                  .append(idx + 1).toString();
        }
        GameScreen.fonts[0].prepareText(label.toUpperCase());
        // The base sprite depends on the state, and x is a text shift used only in states 10 and
        // 21. Below, the sprite moves up by 2 for a disabled row and by 1 for any other row.
        int sprite = 6;
        if (GameScreen.state == 6 && !GameScreen.promptOpen) {
          sprite = 29;
        }
        int x = 0;
        if (GameScreen.state == 10) {
          sprite = 9;
          x = 25;
        } else if (GameScreen.state == 21) {
          sprite = 20;
          x = 38;
        }
        // The high bit marks a disabled entry
        if ((GameScreen.itemList[idx] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
          sprite += 2;
          GameScreen.fonts[0].selectPalette(1);
        } else if (i + GameScreen.scrollOffset == GameScreen.selectedItem) {
          // String id 74 gets its own palette: 2 when the row is selected and 3 when it is not.
          if ((GameScreen.itemList[idx] & 268435455) == 74) {
            GameScreen.fonts[0].selectPalette(2);
          } else {
            GameScreen.fonts[0].selectPalette(0);
          }
          sprite++;
          if (GameScreen.blinkEnabled && GameScreen.frame % 2 == 1
                  && GameScreen.pendingSub != 0) {
          }
        } else {
          if ((GameScreen.itemList[idx] & 268435455) == 74) {
            GameScreen.fonts[0].selectPalette(3);
          } else {
            GameScreen.fonts[0].selectPalette(0);
          }
          sprite++;
        }
        int xStart = 0;
        int yStart = 0;
        int xOffset1 = 0;
        int yOffset1 = 0;
        // Layout offsets come from ArrayTable.valuesE and valuesF. When optionValue is set to
        // something other than "0", row i uses index i. Otherwise it uses i + 1 with a larger y
        // shift. In levels 7 to 9, rows 2 to 5 take remapped indexes with extra adjustments.
        if (GameScreen.optionValue != null && !GameScreen.optionValue.equals("0")) {
          if (GameScreen.currentLevel == 7 || GameScreen.currentLevel == 8 || GameScreen.currentLevel == 9) {
            if (i == 4) {
              xOffset1 = ArrayTable.valuesE[2] - 95;
              yOffset1 = ArrayTable.valuesF[2];
            } else if (i == 3) {
              xOffset1 = ArrayTable.valuesE[4];
              yOffset1 = ArrayTable.valuesF[4] + 30;
            } else if (i == 5) {
              xOffset1 = ArrayTable.valuesE[6];
              yOffset1 = ArrayTable.valuesF[6];
            } else {
              xOffset1 = ArrayTable.valuesE[i];
              yOffset1 = ArrayTable.valuesF[i];
            }
          } else {
            xOffset1 = ArrayTable.valuesE[i];
            yOffset1 = ArrayTable.valuesF[i];
          }
        } else if (GameScreen.currentLevel == 7 || GameScreen.currentLevel == 8 || GameScreen.currentLevel == 9) {
          if (i == 3) {
            xOffset1 = ArrayTable.valuesE[5] - 95;
            yOffset1 = ArrayTable.valuesF[5] + 25;
          } else if (i == 2) {
            xOffset1 = ArrayTable.valuesE[4];
            yOffset1 = ArrayTable.valuesF[4] + 36;
          } else if (i == 4) {
            xOffset1 = ArrayTable.valuesE[6];
            yOffset1 = ArrayTable.valuesF[6] + 6;
          } else {
            xOffset1 = ArrayTable.valuesE[i + 1];
            yOffset1 = ArrayTable.valuesF[i + 1] + 10;
          }
        } else {
          xOffset1 = ArrayTable.valuesE[i + 1];
          yOffset1 = ArrayTable.valuesF[i + 1] + 15;
        }
        // State 6 takes its per-row offsets from a separate table for large screens.
        if (GameScreen.state == 6) {
          if (!DeviceUtil.isLargeScreen()) {
            xStart = ArrayTable.mainMenuOffsetX[i];
            yStart = ArrayTable.mainMenuOffsetY[i];
          } else {
            xStart = ArrayTable.mainMenuExtendedOffsetX[i];
            yStart = ArrayTable.mainMenuExtendedOffsetY[i];
          }
        }
        // In state 11 the rows below limit get per-row sprites 29, 48 or 50, chosen by row
        // position. The row boundaries move down by one when compactMenu is false or when
        // optionValue is set. Rows at or past limit use sprite 46, or 47 when the row is selected.
        // In compact mode those rows are drawn 30 px lower.
        if (GameScreen.state == 11) {
          int limit;
          if (GameScreen.optionValue != null && !GameScreen.optionValue.equals("0")) {
            limit = GameScreen.compactMenu ? 5 : 6;
          } else {
            limit = GameScreen.compactMenu ? 4 : 5;
          }
          if (i < limit) {
            // A selected row uses frame 1 only while selectedIndex is not -1; otherwise it is
            // drawn in its normal frame.
            if (i + GameScreen.scrollOffset == GameScreen.selectedItem) {
              if (GameScreen.optionValue != null && !GameScreen.optionValue.equals("0")) {
                if ((i > 0 && i < (GameScreen.compactMenu ? 3 : 4))
                        || i == (GameScreen.compactMenu ? 4 : 5)) {
                  GameScreen.sprites.drawSprite(g, 29,
                          GameScreen.selectedIndex != -1 ? 1 : 0,
                          (GameScreen.screenWidthValue() >> 1) + xOffset1,
                          yPos + yOffset1, 0, 0, 0);
                } else if (i == (GameScreen.compactMenu ? 3 : 4)) {
                  GameScreen.sprites.drawSprite(g, 48,
                          GameScreen.selectedIndex != -1 ? 1 : 0,
                          (GameScreen.screenWidthValue() >> 1) + xOffset1,
                          yPos + yOffset1, 0, 0, 0);
                } else if (i == 0) {
                  GameScreen.sprites.drawSprite(g, 50,
                          GameScreen.selectedIndex != -1 ? 1 : 0,
                          (GameScreen.screenWidthValue() >> 1) + xOffset1,
                          yPos + yOffset1, 0, 0, 0);
                }
              } else if (i >= (GameScreen.compactMenu ? 2 : 3)
                      && i != (GameScreen.compactMenu ? 3 : 4)) {
                if (i == (GameScreen.compactMenu ? 2 : 3)) {
                  GameScreen.sprites.drawSprite(g, 48,
                          GameScreen.selectedIndex != -1 ? 1 : 0,
                          (GameScreen.screenWidthValue() >> 1) + xOffset1,
                          yPos + yOffset1, 0, 0, 0);
                }
              } else {
                GameScreen.sprites.drawSprite(g, 29,
                        GameScreen.selectedIndex != -1 ? 1 : 0,
                        (GameScreen.screenWidthValue() >> 1) + xOffset1,
                        yPos + yOffset1, 0, 0, 0);
              }
            } else if (GameScreen.optionValue != null
                    && !GameScreen.optionValue.equals("0")) {
              if ((i > 0 && i < (GameScreen.compactMenu ? 3 : 4))
                      || i == (GameScreen.compactMenu ? 4 : 5)) {
                GameScreen.sprites.drawSprite(g, 29, 0,
                        (GameScreen.screenWidthValue() >> 1) + xOffset1,
                        yPos + yOffset1, 0, 0, 0);
              } else if (i == (GameScreen.compactMenu ? 3 : 4)) {
                GameScreen.sprites.drawSprite(g, 48, 0,
                        (GameScreen.screenWidthValue() >> 1) + xOffset1,
                        yPos + yOffset1, 0, 0, 0);
              } else if (i == 0) {
                GameScreen.sprites.drawSprite(g, 50, 0,
                        (GameScreen.screenWidthValue() >> 1) + xOffset1,
                        yPos + yOffset1, 0, 0, 0);
              }
            } else if (i >= (GameScreen.compactMenu ? 2 : 3)
                    && i != (GameScreen.compactMenu ? 3 : 4)) {
              if (i == (GameScreen.compactMenu ? 2 : 3)) {
                GameScreen.sprites.drawSprite(g, 48, 0,
                        (GameScreen.screenWidthValue() >> 1) + xOffset1,
                        yPos + yOffset1, 0, 0, 0);
              }
            } else {
              GameScreen.sprites.drawSprite(g, 29, 0,
                      (GameScreen.screenWidthValue() >> 1) + xOffset1,
                      yPos + yOffset1, 0, 0, 0);
            }
          } else if (i + GameScreen.scrollOffset == GameScreen.selectedItem && GameScreen.selectedIndex != -1) {
            GameScreen.sprites.drawSprite(g, 47, 0, (GameScreen.screenWidthValue() >> 1) + xOffset1,
                    yPos + yOffset1 + (GameScreen.compactMenu ? 30 : 0), 0, 0, 0);
          } else {
            GameScreen.sprites.drawSprite(g, 46, 0, (GameScreen.screenWidthValue() >> 1) + xOffset1,
                    yPos + yOffset1 + (GameScreen.compactMenu ? 30 : 0), 0, 0, 0);
          }
        } else if (i < (DeviceUtil.isLargeScreen() ? 4 : 3)) {
          if (DeviceUtil.isLargeScreen()) {
            if (GameScreen.selectedIndex != -1 && i == GameScreen.selectedIndex) {
              GameScreen.sprites.drawSprite(g, i != 2 ? sprite : 52, 1,
                      (GameScreen.screenWidthValue() >> 1) + xStart, yPos + yStart, 0, 0, 0);
            } else {
              GameScreen.sprites.drawSprite(g, i != 2 ? sprite : 52, 0,
                      (GameScreen.screenWidthValue() >> 1) + xStart, yPos + yStart, 0, 0, 0);
            }
          } else if (GameScreen.selectedIndex != -1 && i == GameScreen.selectedIndex) {
            GameScreen.sprites.drawSprite(g, sprite, 1, (GameScreen.screenWidthValue() >> 1) + xStart,
                    yPos + yStart, 0, 0, 0);
          } else {
            GameScreen.sprites.drawSprite(g, sprite, 0, (GameScreen.screenWidthValue() >> 1) + xStart,
                    yPos + yStart, 0, 0, 0);
          }
        } else {
          GameScreen.sprites.drawSprite(g, 47, 0,
                  (GameScreen.screenWidthValue() >> 1) + xStart, yPos + yStart, 0, 0, 0);
        }
        // In state 11, text is drawn only for rows below maxText and for the row equal to
        // extraText. The other rows show only their sprite.
        if (GameScreen.state == 11) {
          int maxText;
          int extraText;
          if (GameScreen.optionValue != null
                  && !GameScreen.optionValue.equals("0")) {
            maxText = GameScreen.compactMenu ? 3 : 4;
            extraText = GameScreen.compactMenu ? 4 : 5;
          } else {
            maxText = GameScreen.compactMenu ? 2 : 3;
            extraText = GameScreen.compactMenu ? 3 : 4;
          }
          if (i < maxText || i == extraText) {
            GameScreen.fonts[0].drawText(g, label.toUpperCase(),
                    (GameScreen.screenWidthValue() >> 1) - x + xOffset1, yPos + 15 + yOffset1, 3);
          }
        } else if (i < (DeviceUtil.isLargeScreen() ? 4 : 3)) {
          GameScreen.fonts[0].drawText(g, label.toUpperCase(),
                  (GameScreen.screenWidthValue() >> 1) - x + xStart, yPos + 15 + yStart, 3);
        }
      }
      if (GameScreen.state == 6 && !GameScreen.promptOpen) {
        yPos += 35;
      } else {
        yPos += 30;
      }
    }
  }

  /**
   * Copies items into itemList, which must be at least items.length long. The selection is
   * restored from menuSaved[selected], or set to 0 when selected is negative. The window scrolls
   * so the selection is on its last visible row: with 3 visible and selection 5, scrollOffset
   * becomes 3.
   */
  public static void setItemList(int selected, int[] items, int visible) {
    GameScreen.itemSource = items;
    GameScreen.itemCount = items.length;
    for (int i = 0; i < GameScreen.itemCount; i++) {
      GameScreen.itemList[i] = items[i];
    }
    GameScreen.scrollOffset = 0;
    GameScreen.visibleItems = visible;
    GameScreen.selectedItem = selected < 0 ? 0 : GameScreen.menuSaved[selected];
    if (GameScreen.selectedItem > GameScreen.itemCount) {
      GameScreen.selectedItem = 0;
    }
    if (GameScreen.selectedItem > GameScreen.visibleItems - 1) {
      GameScreen.scrollOffset = GameScreen.selectedItem - (GameScreen.visibleItems - 1);
    }
  }

  /**
   * Loads the two background images from pack "/5" when either one is missing, then flushes the
   * pack cache. When both are already loaded, it does nothing.
   */
  public static void loadResources() {
    if (GameScreen.bgImage == null || GameScreen.bgImage2 == null) {
      GameScreen.openPack("/5");
      GameScreen.bgImage = LevelRunner.loadFont(0, 1, true, true);
      GameScreen.bgImage2 = LevelRunner.loadFont(1, 1, true, true);
      GameScreen.flushCache();
    }
  }

  /**
   * Without a background image, or when pendingParam is 0, the screen is filled with flat colours:
   * the header, plain black, or a three-band layout in state 4 or state 24. Otherwise a frame of
   * bgImage is drawn at the fixed point (200, 120).
   */
  public static void drawBackground() {
    if (GameScreen.bgImage == null || GameScreen.pendingParam == 0) {
      if (GameScreen.showHeader) {
        GameScreens.drawHeader();
      } else if ((GameScreen.state != 4 || GameScreen.loadMode == 0 || GameScreen.loadMode == 2)
              && GameScreen.state != 24) {
        GameScreen.setDrawColor(0);
        GameScreen.fillRect(0, 0, GameScreen.screenWidthValue(), GameScreen.screenHeightValue());
      } else {
        GameScreen.screenGraphics.setColor(-1245185);
        GameScreen.fillRect(0, 0, GameScreen.screenWidthValue(), GameScreen.screenHeightValue());
        GameScreen.setDrawColor(820735);
        GameScreen.fillRect(0, 0, GameScreen.screenWidthValue(), 25);
        GameScreen.setDrawColor(9434879);
        GameScreen.fillRect(0, GameScreen.screenHeightValue() - 45, GameScreen.screenWidthValue(), 45);
      }
    } else if (GameScreen.state == 10 || GameScreen.state == 7 || GameScreen.state == 27) {
      GameScreen.bgImage.drawSprite(GameScreen.screenGraphics, 3, 0, 200, 120, 0, 0, 0);
    } else {
      GameScreen.bgImage.drawSprite(GameScreen.screenGraphics,
              GameScreen.state == 6 ? 2 : 3, 0, 200, 120, 0, 0, 0);
    }
  }

  /**
   * Sets up a single text page: the string is upper-cased and wrapped to 375 px, and the selection
   * is cleared to -1. lineHeight is read after prepareText so that it matches the prepared text.
   * Both text coordinates take the value of y, and isCenter is not read.
   */
  public static void setupTextScreen(int textId, int y, boolean isCenter) {
    GameScreen.menuMode = 1;
    GameScreen.textWrapped = false;
    GameScreen.menuId = textId;
    GameScreen.currentText = GameScreen.getString(textId).toUpperCase();
    GameScreen.textX = y;
    GameScreen.textY = y;
    GameScreen.selectedIndex = -1;
    GameScreen.wrappedText = GameScreen.fonts[0].wrap(GameScreen.currentText, 375);
    GameScreen.fonts[0].prepareText(GameScreen.wrappedText);
    GameScreen.lineHeight = TextDrawer.getLineHeight();
    GameScreen.repaint = true;
  }

  /**
   * Checks the key masks in a fixed order and the first match picks the code; with no match the
   * code stays 0. A code accepted by submitCode queues screen 6, and any exception is ignored.
   */
  static void resolveKeyMode() {
    int keyCode = 0;
    if (GameScreen.consumeKey(1028, false)) {
      keyCode = 21;
    } else if (GameScreen.consumeKey(2304, false)) {
      keyCode = 32;
    } else if (GameScreen.consumeKey(4112, false)) {
      keyCode = 23;
    } else if (GameScreen.consumeKey(8256, false)) {
      keyCode = 24;
    } else if (GameScreen.consumeKey(65536, false)) {
      keyCode = 26;
    } else if (GameScreen.consumeKey(49184, false)) {
      keyCode = 25;
    }
    try {
      if (DeviceUtil.submitCode(keyCode)) {
        GameScreens.setPendingScreen(6);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Adds the entry while there is room and records its list position in slotMap under the entry's
   * slotIndex. The position is stored as a byte.
   */
  static void registerEntry(GameObject entry) {
    if (GameScreen.spriteCount < GameScreen.spriteList.length) {
      GameScreen.spriteList[GameScreen.spriteCount] = entry;
      GameScreen.slotMap[entry.slotIndex] = (byte) GameScreen.spriteCount;
      GameScreen.spriteCount = GameScreen.spriteCount + 1;
    }
  }

  /**
   * Nothing is drawn while softKeyDelay is positive. The left key draws string 162 as text, or
   * sprite 24, or sprite 27 when either key is 50. Frame 1 is used when the state's specific
   * selectedIndex value matches. The right key draws an icon for 162, or sprite 26 in state 26 and
   * in state 14 when hasReturn is set.
   */
  public static void drawButtons(Graphics g) {
    if (GameScreen.softKeyDelay > 0) {
      return;
    }
    int num = 24;
    if (GameScreen.leftSoftKey == 50 || GameScreen.rightSoftKey == 50) {
      num = 27;
    }
    if (GameScreen.fonts[0] != null) {
      GameScreen.fonts[0].selectPalette(0);
      if (GameScreen.leftSoftKey != -1) {
        if (GameScreen.leftSoftKey == 162) {
          GameScreen.fonts[0].drawText(g,
                  GameScreen.getString(162).toUpperCase(),
                  GameScreen.screenWidthValue() - 2, GameScreen.screenHeightValue() - 2, 40);
        } else if (GameScreen.sprites != null) {
          int selected = 0;
          // In state 10 the highlight index is unlockedLevel + 1, plus 1 or 2 when the best total
          // reaches the first or second unlock threshold.
          if (GameScreen.state == 10) {
            selected = GameScreen.unlockedLevel + 1;
            if (GameScreen.bestTotal() >= ArrayTable.unlockThresholds[1]) {
              selected += 2;
            } else if (GameScreen.bestTotal() >= ArrayTable.unlockThresholds[0]) {
              selected++;
            }
          }
          if (GameScreen.state != 11 && GameScreen.state != 13) {
            if ((GameScreen.state != 6 || GameScreen.selectedIndex != (
                    DeviceUtil.isLargeScreen() ? 4 : 3)) && (
                    GameScreen.state != 15 || GameScreen.selectedIndex != 2) && (
                    GameScreen.state != 7 || GameScreen.selectedIndex != 3) && (
                    GameScreen.state != 27 || GameScreen.selectedIndex != (GameScreen.isLoaded ?
                            3 : 2)) && (GameScreen.state != 14 || GameScreen.selectedIndex != 0) && (
                    GameScreen.state != 26 || GameScreen.selectedIndex != 0) && (
                    GameScreen.state != 10 || GameScreen.selectedIndex != selected)) {
              GameScreen.sprites.drawSprite(g, num, 0,
                      GameScreen.screenWidthValue() - 2 - 42, GameScreen.screenHeightValue(), 0, 0, 0);
            } else {
              GameScreen.sprites.drawSprite(g, num, 1,
                      GameScreen.screenWidthValue() - 2 - 42, GameScreen.screenHeightValue(), 0, 0, 0);
            }
          }
        }
      }
      if (GameScreen.rightSoftKey != -1) {
        if (GameScreen.rightSoftKey == 162) {
          if (GameScreen.selectedIndex == 1) {
            GameScreen.drawIcon(GameScreen.iconImage, 20,
                    GameScreen.screenWidthValue() - 2 - 35,
                    GameScreen.screenHeightValue() - 2 - 30);
          } else {
            GameScreen.drawIcon(GameScreen.iconImage, 19,
                    GameScreen.screenWidthValue() - 2 - 35,
                    GameScreen.screenHeightValue() - 2 - 30);
          }
        } else if (GameScreen.sprites != null) {
          if (GameScreen.state == 26
                  || GameScreen.state == 14 && GameScreen.hasReturn) {
            if (GameScreen.selectedIndex == 0) {
              GameScreen.sprites.drawSprite(g, 26, 1, 44, GameScreen.screenHeightValue(), 0, 0, 0);
            } else {
              GameScreen.sprites.drawSprite(g, 26, 0, 44, GameScreen.screenHeightValue(), 0, 0, 0);
            }
          }
        }
      }
    }
  }

  /**
   * The title is drawn every call, but the grid is drawn only when a repaint is requested, and the
   * repaint flag is then cleared. The grid has 4 columns 72 px apart, and rows 55 px apart
   * starting at (72, 55). Slots 1 to 8 hold levels 1 to 8, and slots 10 and 11 hold levels 9 and
   * 10.
   */
  public static void drawLevelMap() {
    if (GameScreen.repaint || GameScreen.redrawAll) {
      GameScreens.drawBackground();
    }
    int unlocked = GameScreen.bestTotal();
    GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
            37, 0, -2, 0, 0, 0, 0);
    GameScreen.fonts[0].selectPalette(0);
    GameScreen.fonts[0].drawText(GameScreen.screenGraphics,
            GameScreen.getString(244).toUpperCase(), GameScreen.screenWidthValue() >> 1, 10, 3);
    if (GameScreen.repaint || GameScreen.redrawAll) {
      GameScreen.repaint = false;
      GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
              42, 0, 315, 2, 0, 0, 0);
      GameScreen.fonts[0].drawText(GameScreen.screenGraphics,
              new StringBuffer().append(unlocked).append("/").append(30).toString(),
              341, 23, 36);
      // blink is 1 on odd frames while a transition is pending; otherwise the selected cell uses
      // frame 0.
      int blink = GameScreen.frame % 2 != 1 || GameScreen.pendingSub == 0 ? 0 : 1;
      int cellX = 72;
      int cellY = 55;
      int level = 1;
      // 12 grid slots, slots 9 and 12 stay empty, slots 10 and 11 are bonus levels
      for (int slot = 1; slot <= 12; slot++) {
        if (slot == 10 || slot == 11) {
          cellX += 2;
        }
        if (slot != 9 && slot != 12) {
          // A level is locked when it is more than one past unlockedLevel, unless it is a bonus
          // slot whose threshold the best total has reached.
          if (level > GameScreen.unlockedLevel + 1 && (slot != 10 || unlocked < ArrayTable.unlockThresholds[0])
                  && (slot != 11 || unlocked < ArrayTable.unlockThresholds[1])) {
            if (slot == 10 || slot == 11) {
              GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
                      36, 0, cellX, cellY, 0, 0, 0);
            } else {
              GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
                      33, 0, cellX, cellY, 0, 0, 0);
            }
          } else {
            if (slot == 10 || slot == 11) {
              if (GameScreen.selectedLevel + 1 == level) {
                if (GameScreen.selectedIndex != -1) {
                  GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
                          34, 0, cellX, cellY, 0, 0, 0);
                } else {
                  GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
                          34, 1, cellX, cellY, 0, 0, 0);
                }
              } else {
                GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
                        35, 0, cellX, cellY, 0, 0, 0);
              }
            } else {
              if (GameScreen.selectedLevel + 1 == level) {
                GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
                        31, blink, cellX, cellY, 0, 0, 0);
              } else {
                GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
                        32, 0, cellX, cellY, 0, 0, 0);
              }
              if (GameScreen.selectedIndex != -1 && GameScreen.selectedIndex == slot - 1) {
                GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
                        31, 1, cellX, cellY, 0, 0, 0);
              }
            }
            GameScreen.fonts[0].drawText(GameScreen.screenGraphics, "" + level,
                    cellX + 20, cellY + 10, 3);
            // Each level shows 3 star slots, and levelHighScores gives how many are filled. (star
            // - 1) << 4 places the stars 16 px apart.
            for (int star = 1; star <= 3; star++) {
              if (star <= GameScreen.levelHighScores[level - 1]) {
                GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
                        43, 0, cellX + (star - 1 << 4), cellY + 20, 0, 0, 0);
              } else {
                GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
                        44, 0, cellX + (star - 1 << 4), cellY + 20, 0, 0, 0);
              }
            }
          }
          // A locked bonus slot also shows one star icon and the total it needs.
          if ((slot == 10 || slot == 11) && (slot != 10 || unlocked < ArrayTable.unlockThresholds[0])
                  && (slot != 11 || unlocked < ArrayTable.unlockThresholds[1])) {
            GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
                    43, 0, cellX, cellY + 20, 0, 0, 0);
            int required = ArrayTable.unlockThresholds[0];
            if (slot == 11) {
              required = ArrayTable.unlockThresholds[1];
            }
            GameScreen.fonts[0].drawText(GameScreen.screenGraphics,
                    new StringBuffer().append(required).append("").toString(), cellX + 16 + 5,
                    cellY + 30, 33);
          }
          level++;
        }
        if (slot % 4 == 0) {
          cellX = 72;
          cellY += 55;
        } else {
          cellX += 72;
        }
      }
    }
  }

  /**
   * frameTimeAcc goes from 0 up to 300 ms while fading in and back down to 0 while fading out. A
   * pending sub-action starts a fade-out. Returns true only on the frame where a fade finishes.
   * The fadeOut argument is not read.
   */
  public static boolean animateTransition(boolean fadeOut) {
    if (GameScreen.pendingSub != 0 && GameScreen.fadeDirection == 0) {
      GameScreen.fadeDirection = -1;
    }
    if (GameScreen.fadeDirection > 0) {
      GameScreen.frameTimeAcc = GameScreen.frameTimeAcc + GameScreen.frameTime;
      GameScreen.repaint = true;
      if (GameScreen.frameTimeAcc > 300L) {
        GameScreen.frameTimeAcc = 300L;
        GameScreen.fadeDirection = 0;
        return true;
      }
    } else if (GameScreen.fadeDirection < 0) {
      GameScreen.frameTimeAcc = GameScreen.frameTimeAcc - GameScreen.frameTime;
      GameScreen.repaint = true;
      if (GameScreen.frameTimeAcc <= 0L) {
        GameScreen.frameTimeAcc = 0L;
        GameScreen.fadeDirection = 0;
        // When the fade-out ends, the pending sub-action is applied. Value 4 queues the saved
        // state and 1 queues state 4. Values 2 and 3 open or close the prompt and start a fade-in.
        // pendingSub is then cleared.
        if (GameScreen.pendingSub == 4) {
          GameScreens.setPendingScreen(GameScreen.pendingState);
        } else if (GameScreen.pendingSub == 1) {
          GameScreens.setPendingScreen(4);
        } else if (GameScreen.pendingSub == 2) {
          GameScreen.promptOpen = true;
          GameScreen.fadeDirection = 1;
        } else if (GameScreen.pendingSub == 3) {
          GameScreen.promptOpen = false;
          GameScreen.fadeDirection = 1;
        }
        GameScreen.pendingSub = 0;
        return true;
      }
    }
    return false;
  }

  public static void releaseImages() {
    GameScreen.bgImage = null;
    GameScreen.bgImage2 = null;
  }

  /**
   * Clips the rectangle to the current clip by hand. For example, x = -10 and width 50 with a clip
   * from 0 to 240 fills from 0 to 40. The clip is set back afterwards.
   */
  public static void fillRectClipped(int x, int y, int width, int height) {
    int clipX = GameScreen.getClipX();
    int clipY = GameScreen.getClipY();
    int clipWidth = GameScreen.getClipW();
    int clipHeight = GameScreen.getClipH();
    int x2 = x > clipX ? x : clipX;
    int y2 = y > clipY ? y : clipY;
    int rightX = x + width < clipX + clipWidth ? x + width : clipX + clipWidth;
    int bottomY = y + height < clipY + clipHeight ? y + height : clipY + clipHeight;
    GameScreen.fillRect(x2, y2, rightX - x2, bottomY - y2);
    GameScreen.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Tests bit 8 of the flags entry at index.
   */
  static boolean hasFlag256(int index) {
    return (GameScreen.flags[index] & 256) != 0;
  }

  /**
   * Phase 0 loads assets and starts in menuState 3, phase 1 updates, phase 2 draws and phase 3
   * drops the widget. Any exception in any phase is swallowed.
   */
  public static void runRewardScreen(GameScreen gs, int phase) {
    try {
      if (phase == 0) {
        GameScreens.loadResources();
        GameScreen.playTrack(-1, 45, false);
        if (GameScreen.activeWidget == null) {
          GameScreen.activeWidget = new GameObject();
          GameScreen.openPack("/7");
          GameScreen.activeWidget.image = LevelRunner.loadFont(6, 511, true,
                  true);
          GameScreen.flushCache();
        }
        GameScreen.menuState = 3;
        GameScreen.repaint = true;
      }
      if (phase == 3) {
        GameScreen.activeWidget = null;
      }
      if (phase == 1) {
        // Pressing key 32768 outside states 2 and 4 skips the animation. It sets the bit of every
        // row of the current level and goes to state 2.
        if (GameScreen.menuState != 2 && GameScreen.menuState != 4
                && GameScreen.consumeKey(32768, false)) {
          for (int i = 0; i < GameScreen.levelRows[GameScreen.currentLevel].length; i++) {
            // A row value r maps to bit (r - 17) >> 1, so r = 21 uses bit 2.
            if ((GameScreen.unlockBits >> (
                    GameScreen.levelRows[GameScreen.currentLevel][i] - 17 >> 1) & 1) == 0) {
              GameScreen.unlockBits = GameScreen.unlockBits | 1 << (
                      GameScreen.levelRows[GameScreen.currentLevel][i] - 17 >> 1);
            }
          }
          GameScreen.menuState = 2;
          return;
        }
        if (GameScreen.consumeKey(65536, false) && GameScreen.rightSoftKey != -1) {
          GameScreen.pendingParam = 2;
          GameScreen.pendingState = 6;
          GameScreens.setPendingScreen(4);
          GameScreens.releaseImages();
          // unlockedLevel goes up only when the current level is the highest unlocked one, and
          // never past 7. Each increase is saved.
          if (GameScreen.currentLevel == GameScreen.unlockedLevel && GameScreen.unlockedLevel < 7) {
            GameScreen.unlockedLevel = GameScreen.unlockedLevel + 1;
            LevelRunner.saveProgress();
          }
        }
        switch (GameScreen.menuState) {
          case 0:
            // State 0 waits for the reveal animation's last frame, then starts the fly animation.
            // The cursor moves to the icon that matches pendingLevel, or stays on the last icon if
            // none matches.
            if (GameScreen.activeWidget.getIndex() == GameScreen.activeWidget.count() - 1) {
              GameScreen.activeWidget.setAnimation(GameScreen.pendingLevel, 0);
              GameScreen.menuState = 1;
              for (int i = 0; i < GameScreen.levelIcons.length; i++) {
                GameScreen.cursorX = 80 + i * 25;
                if (GameScreen.levelIcons[i] == GameScreen.pendingLevel) {
                  break;
                }
              }
            }
            break;
          case 1:
            if (GameScreen.activeWidget.getIndex() == GameScreen.activeWidget.count() - 1) {
              // pendingLevel is a row value plus 1, so subtracting 1 gives back the row's bit: row
              // 21 gives pendingLevel 22 and bit 2 again.
              GameScreen.unlockBits = GameScreen.unlockBits | 1 << (
                      GameScreen.pendingLevel - 1 - 17 >> 1);
              GameScreen.menuState = 3;
            }
            break;
          case 2:
            if (GameScreen.consumeKey(32768, false)) {
              GameScreen.menuState = 4;
              GameScreen.playTrack(-1, 45, false);
            }
            break;
          case 3:
            // State 3 picks the first row whose bit is still clear and animates it. When every bit
            // is set, it moves on to state 2.
            for (int i = 0; i < GameScreen.levelRows[GameScreen.currentLevel].length; i++) {
              if ((GameScreen.unlockBits >> (
                      GameScreen.levelRows[GameScreen.currentLevel][i] - 17 >> 1) & 1) == 0) {
                GameScreen.menuState = 0;
                GameScreen.activeWidget.setAnimation(
                        GameScreen.levelRows[GameScreen.currentLevel][i] + 1, 0);
                GameScreen.pendingLevel =
                        GameScreen.levelRows[GameScreen.currentLevel][i] + 1;
                return;
              }
            }
            GameScreen.menuState = 2;
            break;
          case 4:
            // Advancing waits until no transition is pending, so it cannot cut into a fade.
            if (GameScreen.pendingSub == 0 && GameScreen.consumeKey(32768, false)) {
              LevelRunner.advanceLevel(gs);
            }
            break;
          default:
            break;
        }
        GameScreen.activeWidget.update(GameScreen.frameTime);
        GameScreens.animateTransition(true);
      }
      if (phase == 2) {
        GameScreens.drawBackground();
        GameScreens.setDrawColor(11857407);
        int bandHeight = 125;
        GameScreens.fillRectClipped(0, 50, GameScreen.screenWidthValue(), bandHeight);
        GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
                2, 0, GameScreen.screenWidthValue() >> 1, GameScreen.screenHeightValue() >> 1, 0, 0, 0);
        GameScreen.sprites.drawSprite(GameScreen.screenGraphics,
                3, 0, GameScreen.screenWidthValue() >> 1, GameScreen.screenHeightValue() >> 1, 0, 0, 0);
        GameScreen.fonts[0].selectPalette(0);
        GameScreen.fonts[0].drawText(GameScreen.screenGraphics,
                GameScreen.getString(215).toUpperCase(), GameScreen.screenWidthValue() >> 1, 58, 3);
        if (GameScreen.menuState != 4) {
          // Icons are 25 px apart from x = 80. An icon whose unlock bit is clear shows sprite 31
          // instead of its own icon.
          for (int i = 0; i < GameScreen.levelIcons.length; i++) {
            int iconX = 80 + i * 25;
            if ((GameScreen.unlockBits >> i & 1) == 0) {
              GameScreen.activeWidget.image.drawSprite(GameScreen.screenGraphics,
                      31, 0, iconX, 156, 0, 0, 0);
            } else {
              GameScreen.activeWidget.image.drawSprite(GameScreen.screenGraphics,
                      GameScreen.levelIcons[i], 0, iconX, 156, 0, 0, 0);
            }
          }
        }
        if (GameScreen.menuState == 0) {
          GameScreen.activeWidget.setPosition(GameScreen.screenWidthValue() >> 1,
                  GameScreen.screenHeightValue() >> 1);
          GameScreen.activeWidget.draw();
        } else if (GameScreen.menuState == 1) {
          GameScreen.activeWidget.setPosition(GameScreen.cursorX, 146);
          GameScreen.activeWidget.draw();
        } else if (GameScreen.menuState == 2) {
          GameScreen.fonts[0].drawText(GameScreen.screenGraphics,
                  GameScreen.getString(216).toUpperCase(), GameScreen.screenWidthValue() >> 1,
                  (GameScreen.screenHeightValue() >> 1) - 10, 3);
        } else if (GameScreen.menuState == 4) {
          GameScreen.fonts[0].drawText(GameScreen.screenGraphics,
                  GameScreen.getString(238).toUpperCase(), GameScreen.screenWidthValue() >> 1,
                  GameScreen.screenHeightValue() >> 1, 3);
        }
      }
    } catch (Exception e) {
    }
  }
}
