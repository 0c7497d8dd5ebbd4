/**
 * Turns touch-screen pointer events into the same key press and release calls the game gets from
 * its keypad, using a touch layout chosen for each game state. The pointer callbacks only record
 * the latest position and event kind. The work happens in update, called once per frame: it
 * rebuilds buttons, rectangular areas and the pad zone when GameScreen.state changes or a
 * relayout is flagged, then hit-tests the recorded pointer against them. Presses go straight to
 * the game through pressKey, while most releases are queued by scheduleRelease and sent at the
 * start of the next update, so a tap holds its key for one frame. Touch selections are also
 * written into GameScreen fields such as selectedIndex, and one shared instance with static pad
 * state comes from getInstance.
 */
public final class KeypadController {
   /**
    * Game state the layout was last built for; starting at -1 makes the first update count as a
    * state change unless currentState is itself -1.
    */
   private int lastState = -1;
   /**
    * Reset to -1 by update together with lastSubState, so the change test comes down to comparing
    * lastState.
    */
   private int lastScreen = -1;
   private int lastSubState = -1;
   private boolean changed = true;
   /**
    * One flag per entry of buttons, set by scheduleRelease and cleared when update sends the
    * release; its length of 14 must match the button table.
    */
   private boolean[] pendingRelease = new boolean[14];
   private boolean hasPendingRelease = false;
   /**
    * While set, update does nothing but count keyRepeatTimer down, and fires the delayed press
    * once the counter drops below zero.
    */
   private boolean keyRepeat = false;
   private int keyRepeatTimer = -1;
   private int keyRepeatType;
   /**
    * True only around the hit tests at the end of update; handleButtons, handleAreas and
    * handleZones return early otherwise, so their calls from inside the per-state switch do no hit
    * testing.
    */
   private boolean inputActive = false;
   /**
    * The per-state input handling runs only while this is negative; resetPointer sets it to -1 and
    * update counts a non-negative value down by one per frame between state changes.
    */
   private int inputDelay;
   /**
    * Asks the next update to rebuild the current state's layout without waiting for a state
    * change.
    */
   private boolean relayout = false;
   // per button: x, y, width, height, key, state, type, repeat delay
   private int[][] buttons = new int[][]{{-1, -1, -1, -1, 48, 0, 0, 0}, {-1, -1, -1, -1, 49, 0, 0, 0}, {-1, -1, -1, -1, 50, 0, 0, 0},
         {-1, -1, -1, -1, 51, 0, 0, 0}, {-1, -1, -1, -1, 52, 0, 0, 0}, {-1, -1, -1, -1, 53, 0, 0, 0},
         {-1, -1, -1, -1, 54, 0, 0, 0}, {-1, -1, -1, -1, 55, 0, 0, 0}, {-1, -1, -1, -1, 56, 0, 0, 0},
         {-1, -1, -1, -1, 57, 0, 0, 0}, {-1, -1, -1, -1, 35, 0, 0, 0}, {-1, -1, -1, -1, 42, 0, 0, 0},
         {-1, -1, -1, -1, 21, 0, 0, 0}, {-1, -1, -1, -1, 22, 0, 0, 0}};
   /**
    * Target of a delayed press: button index, the state to give it, and bit flags where 1 consumes
    * the pointer, 2 restores the state and 4 queues the release; handleButtons always uses 7.
    */
   private int repeatButton = -1;
   private int repeatState = -1;
   private int repeatFlags;
   /**
    * Set to 1 on a button touch and counted down by every handleButtons call, never below zero.
    */
   private int touchTimer;
   /**
    * Number of five-int records in areas; addArea caps it at 20, which fills the 100-int array
    * exactly.
    */
   private int areaCount;
   // per area: x, y, width, height, key
   private int[] areas = new int[100];
   /**
    * Area under the last press or drag, -1 for none; a release only fires an area's key when it
    * lands on this same area.
    */
   private int selectedArea;
   private int areaMode;
   private int repeatKey;
   // per zone: key, x, y, width, height, flags (1 active, 2 enabled, 4 hover)
   private int[] zones = new int[120];
   /**
    * Number of six-int records in zones; capped at 20 to fit the 120-int array, and sorted by key
    * in state 13 for the binary search in updatePad.
    */
   private int zoneCount;
   /**
    * Last pointer event handleZones acted on; lets the no-pointer case clear hover bits once
    * instead of on every frame.
    */
   private int lastZonePointer = -9999;
   /**
    * Pointer position at the last handleZones call, which padDirectionKey measures from the pad
    * centre; -9999 when no pointer is down.
    */
   private int zoneX = -9999;
   private int zoneY = -9999;
   /**
    * Index of the zone under a press or drag, -1 for none; the next update's switch compares it
    * with lastHoverZone.
    */
   private int hoverZone = -1;
   private int lastHoverZone = -1;
   /**
    * Key, not index, of the zone a release landed on; the next update's switch consumes it and
    * resets it to -1.
    */
   private int clickedZone = -1;
   private int itemCount;
   private Item[] items = new Item[20];
   private int selectedItem = -1;
   private Item currentItem;
   /**
    * Reset to -1 on every state change; isDragMoved compares the start and end coordinates.
    */
   private int dragStartX = -9999;
   private int dragStartY = -9999;
   private int dragTarget = -1;
   private int dragEndX = -9999;
   private int dragEndY = -9999;
   private boolean dragging = false;
   private int[] bounds = new int[]{0, 0, 0, 0};
   private int[] limits = new int[]{0, 0, 0, 0};
   private boolean showCloseIcon = false;
   private boolean showHelpIcon = false;
   private boolean iconChanged = false;

   /**
    * Three keys per folded quadrant, at bases 0, 3, 6 and 9 as chosen by padDirectionKey; within a
    * group the entry is picked by how steep the pointer direction is.
    */
   private static int[] directionKeys = new int[]{54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};
   /**
    * Pad state is static and shared through the single instance; padMode 0 holds the direction key
    * while the pad zone is hovered (updatePad), any other mode taps it from clickPad.
    */
   private static boolean padActive = false;
   /**
    * Direction key last computed for the pad, -1 for none; keyToIndex reads it.
    */
   private static int padKey = -1;
   /**
    * Key currently held down by updatePad, kept so it can be released when the direction changes
    * or the pointer leaves.
    */
   private static int heldPadKey = -1;
   private static int padMode = -1;
   private static boolean padTouched = false;
   /**
    * Last pointer event: 2 press, 0 drag, 1 release, -1 none or already consumed by a hit.
    */
   private int pointerEvent = -1;
   private static KeypadController instance;
   /**
    * -9999 marks no pointer and lies outside every area and zone rectangle the layouts create.
    */
   private int pointerX = -9999;
   private int pointerY = -9999;

   /**
    * Records a press for the next update to process; only the latest event between two updates is
    * seen, so a press and a release in the same frame leave just the release.
    */
   final void pointerPressed(int x, int y) {
      this.pointerX = x;
      this.pointerY = y;
      this.pointerEvent = 2;
      DeviceUtil.notifyPress(this.pointerX, this.pointerY);
   }

   /**
    * Records a release, which update turns into a tap on the button or area under (x, y).
    */
   final void pointerReleased(int x, int y) {
      this.pointerX = x;
      this.pointerY = y;
      this.pointerEvent = 1;
      DeviceUtil.notifyRelease(this.pointerX, this.pointerY);
   }

   /**
    * Records a drag; the handlers treat it like a press, so sliding onto a control selects it.
    */
   final void pointerDragged(int x, int y) {
      this.pointerX = x;
      this.pointerY = y;
      this.pointerEvent = 0;
      DeviceUtil.notifyDrag(this.pointerX, this.pointerY);
   }

   /**
    * Marks the current event as consumed so later handlers in this update, and later updates,
    * ignore it, and clears inputDelay so the per-state input step keeps running.
    */
   private void resetPointer() {
      this.pointerX = -9999;
      this.pointerY = -9999;
      this.pointerEvent = -1;
      this.inputDelay = -1;
   }

   /**
    * Runs once per frame in a fixed order: a counting delayed press blocks everything else, then
    * last frame's queued releases are sent, then the layout for the current state is rebuilt if
    * needed, then the pointer is hit-tested against buttons, areas and zones, and finally the pad
    * is updated. Zone hover and click results are read in the switch before handleZones refreshes
    * them, so they act one frame late.
    */
   public final void update() {
      // a delayed button press is waiting for its timer
      if (this.keyRepeat) {
         // Worked example: a delay of 3 fires on the fourth update, as the counter goes 2, 1, 0
         // and then -1.
         this.keyRepeatTimer--;
         if (this.keyRepeatTimer < 0) {
            this.keyRepeat = false;
            // Type 1 is the delayed button press queued by handleButtons with flags 7: press the
            // key, consume the pointer, restore the button state and queue the release.
            if (this.keyRepeatType == 1) {
               int button = this.repeatButton;
               pressKey(this.buttons[button][4]);
               if ((this.repeatFlags & 1) != 0) {
                  this.resetPointer();
               }

               if ((this.repeatFlags & 2) != 0) {
                  this.buttons[button][5] = this.repeatState;
               }

               if ((this.repeatFlags & 4) != 0) {
                  this.scheduleRelease(this.buttons[button][4]);
               }
               return;
            }

            if (this.keyRepeatType == 2) {
               pressKey(this.repeatKey);
               this.scheduleRelease(this.repeatKey);
            }
         }
         // Returning here keeps the rest of the frame, including new pointer input, from running
         // while a delay is counting.
         return;
      }

      // release keys pressed during the previous frame
      if (this.hasPendingRelease) {
         this.hasPendingRelease = false;
         for (int i = 0; i < this.buttons.length; i++) {
            if (this.pendingRelease[i]) {
               releaseKey(this.buttons[i][4]);
               // Clearing the event here ends a tap that handleAreas left unconsumed, so the same
               // release is not processed again.
               this.pointerEvent = -1;
               this.pendingRelease[i] = false;
            }
         }
      }

      int state;
      boolean stateChanged;
      // lastScreen and lastSubState are set back to -1 below, so only a change of
      // GameScreen.state starts a new layout.
      if ((state = GameScreen.state) == this.lastState && -1 == this.lastSubState && -1 == this.lastScreen) {
         stateChanged = false;
      } else {
         this.lastState = state;
         this.lastScreen = -1;
         this.lastSubState = -1;
         stateChanged = true;
      }

      this.changed = stateChanged;
      if (this.changed) {
         // On a state change every control of the old state is dropped before the switch below
         // builds the new layout.
         this.resetPointer();
         this.clearAreas();

         for (int i = 0; i < this.buttons.length; i++) {
            // Index 4 holds the button's key code and survives the reset; position, size, state,
            // type and delay are zeroed.
            for (int j = 0; j < this.buttons[i].length; j++) {
               if (j != 4) {
                  this.buttons[i][j] = 0;
               }
            }
         }

         this.zoneCount = 0;
         this.itemCount = 0;
         this.currentItem = null;
         this.showCloseIcon = false;
         this.showHelpIcon = false;

         for (int i = 0; i < this.buttons.length; i++) {
            this.hideButton(i);
         }

         this.dragging = false;
         this.dragStartX = -1;
         this.dragStartY = -1;
         this.dragTarget = -1;
         this.dragEndX = -1;
         this.dragEndY = -1;
         // updatePad and clickPad do nothing until state 13 turns the pad back on.
         padActive = false;
      } else if (this.inputDelay >= 0) {
         this.inputDelay--;
      }

      switch (this.lastState) {
      case 3:
         // The layout is built on the first frame of a state and again whenever relayout is set.
         if (this.changed || this.relayout) {
            this.relayout = false;
            this.clearAreas();
            // While promptOpen this state shows a two-choice dialog; otherwise one area covers 400 x 240
            // from the origin.
            if (GameScreen.promptOpen) {
               this.addAreas(2, ButtonLayout.dialogButtons, 80, 60, 53);
            } else {
               this.addArea(0, 0, 400, 240, 53);
            }

            this.updateIcons();
         }

         // inputActive is false throughout the switch, so handleButtons here only counts
         // touchTimer down and handleAreas returns at once; the real hit tests run after the
         // switch.
         if (this.inputDelay < 0) {
            // This frame's layout step has already run, so a change of promptOpen rebuilds the layout
            // on the next update.
            if (GameScreen.lastPromptOpen != GameScreen.promptOpen) {
               GameScreen.lastPromptOpen = GameScreen.promptOpen;
               this.relayout = true;
            }

            this.handleButtons();
            this.handleAreas();
            // hoverZone comes from the previous frame's handleZones; leaving a hovered zone counts
            // as a pad click, as does a release on it.
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            // Resetting clickedZone here makes one release trigger clickPad only once.
            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      case 6:
         if (this.changed || this.relayout) {
            this.relayout = false;
            this.clearAreas();
            if (!GameScreen.promptOpen) {
               // Four menu entries while the promotion is on offer (DeviceUtil.isLargeScreen), three otherwise.
               if (DeviceUtil.isLargeScreen()) {
                  this.addAreas(4, ButtonLayout.mainMenuButtonsExtended, 110, 50, 53);
               } else {
                  this.addAreas(3, ButtonLayout.mainMenuButtons, 110, 50, 53);
               }

               // Buttons 10 and 9 get type 1, which sends the key on release rather than on touch
               // down.
               this.setButton(10, 0, 0, 40, 40);
               this.setButton(9, 280, 0, 40, 40);
               this.addArea(355, 194, 45, 40, 22);
            } else if (GameScreen.menuId == 93) {
               this.addAreas(2, ButtonLayout.dialogButtonsAlt, 80, 60, 53);
            } else if (GameScreen.menuId == 67) {
               this.addAreas(2, ButtonLayout.dialogButtons, 80, 60, 53);
            } else {
               this.addAreas(2, ButtonLayout.dialogButtonsDefault, 80, 60, 53);
            }

            this.updateIcons();
         }

         if (this.inputDelay < 0) {
            if (GameScreen.lastPromptOpen != GameScreen.promptOpen) {
               GameScreen.lastPromptOpen = GameScreen.promptOpen;
               this.relayout = true;
            }

            this.handleAreas();
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      case 7:
         if (this.changed || this.relayout) {
            this.relayout = false;
            this.clearAreas();
            // Three options-menu entries plus a corner area with key 22.
            this.addAreas(3, ButtonLayout.optionsMenuButtons, 110, 50, 53);
            this.addArea(355, 200, 45, 45, 22);
            this.updateIcons();
         }

         if (this.inputDelay < 0) {
            this.handleAreas();
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      case 10:
         if (this.changed || this.relayout) {
            this.relayout = false;
            // The number of level areas depends on the total: at least unlockThresholds[1] shows 10,
            // at least unlockThresholds[0] 9, otherwise unlockedLevel + 1: with unlockedLevel 2 below both
            // three levels are touchable.
            if (GameScreen.bestTotal() >= ArrayTable.unlockThresholds[1]) {
               this.addAreas(10, ButtonLayout.levelButtons, 45, 35, 53);
            } else if (GameScreen.bestTotal() >= ArrayTable.unlockThresholds[0]) {
               this.addAreas(9, ButtonLayout.levelButtons, 45, 35, 53);
            } else {
               this.addAreas(GameScreen.unlockedLevel + 1, ButtonLayout.levelButtons, 45, 35, 53);
            }

            this.addArea(355, 200, 45, 40, 22);
            this.updateIcons();
         }

         if (this.inputDelay < 0) {
            this.handleAreas();
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      case 11:
         if (this.changed || this.relayout) {
            this.relayout = false;
            this.clearAreas();
            if (!GameScreen.promptOpen) {
               // The entry count depends on whether a profile name other than "0" exists and on
               // currentLevel being 7, 8 or 9, which drops one entry.
               if (GameScreen.optionValue != null && !GameScreen.optionValue.equals("0")) {
                  if (GameScreen.currentLevel != 7 && GameScreen.currentLevel != 8 && GameScreen.currentLevel != 9) {
                     this.addAreas(7, ButtonLayout.profilePauseMenuButtons, 130, 50, 53);
                  } else {
                     this.addAreas(6, ButtonLayout.profilePauseMenuButtonsShort, 130, 50, 53);
                  }
               } else if (GameScreen.currentLevel != 7 && GameScreen.currentLevel != 8 && GameScreen.currentLevel != 9) {
                  this.addAreas(6, ButtonLayout.pauseMenuButtons, 130, 50, 53);
               } else {
                  this.addAreas(5, ButtonLayout.pauseMenuButtonsShort, 130, 50, 53);
               }
            } else {
               this.addAreas(2, ButtonLayout.dialogButtons, 80, 60, 53);
            }

            this.updateIcons();
         }

         if (this.inputDelay < 0) {
            if (GameScreen.lastPromptOpen != GameScreen.promptOpen) {
               GameScreen.lastPromptOpen = GameScreen.promptOpen;
               this.relayout = true;
            }

            this.handleAreas();
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      case 13:
         if (this.changed || this.relayout) {
            this.relayout = false;
            // Play gets the pad zone plus action areas; a cutscene (cutsceneActive) gets three plain
            // areas and an inactive pad.
            if (!GameScreen.cutsceneActive) {
               padActive = false;
               padKey = -1;
               heldPadKey = -1;
               padMode = 0;
               padTouched = false;

               // directional pad zone: key 10000 at (-10, 114), size 134 x 134
               int slot = -1;
               // Reuse the existing pad zone, else the first inactive slot, else append; on a
               // fresh state zoneCount is 0, so the pad goes into slot 0 and zoneCount becomes 1,
               // while a cutscene toggle finds the zone already there.
               int offset = 0;
               for (int i = 0; i < this.zoneCount; i++) {
                  if (this.zones[offset] == 10000) {
                     slot = i;
                     break;
                  }
                  offset += 6;
               }

               if (slot == -1) {
                  offset = 0;
                  for (int i = 0; i < this.zoneCount; i++) {
                     if ((this.zones[offset + 5] & 1) == 0) {
                        slot = i;
                        break;
                     }
                     offset += 6;
                  }
               }

               // With all 20 slots active the pad zone is not added.
               if (slot == -1 && this.zoneCount < 20) {
                  slot = this.zoneCount;
                  this.zoneCount++;
               }

               if (slot >= 0) {
                  int base = slot * 6;
                  this.zones[base] = 10000;
                  this.zones[base + 1] = -10;
                  this.zones[base + 2] = 114;
                  this.zones[base + 3] = 134;
                  this.zones[base + 4] = 134;
                  // Flags 3 make the zone active and enabled, the two bits handleZones needs
                  // before it hit-tests a zone.
                  this.zones[base + 5] = 3;
               }

               // sort the zones by key
               int first = 0;
               // Exchange sort that swaps whole six-int records, so each zone's rectangle and
               // flags stay with its key; updatePad's binary search needs the keys ascending.
               int[] record = new int[6];
               for (int i = 0; i < this.zoneCount - 1; i++) {
                  int second = first + 6;
                  for (int j = i + 1; j < this.zoneCount; j++) {
                     if (this.zones[first] > this.zones[second]) {
                        System.arraycopy(this.zones, first, record, 0, 6);
                        System.arraycopy(this.zones, second, this.zones, first, 6);
                        System.arraycopy(record, 0, this.zones, second, 6);
                     }
                     second += 6;
                  }
                  first += 6;
               }

               padActive = true;
               // Area order matters to handleAreas in state 13: index 0 and 1 press keys on touch,
               // index 2 is the top-right corner area.
               this.addArea(342, 138, 55, 55, PlayerVehicle.easyMode ? 51 : 56);
               this.addArea(285, 182, 55, 55, 53);
               this.addArea(360, 0, 40, 40, 21);
               this.setButton(10, 0, 0, 40, 40);
            } else {
               padActive = false;
               // The cutscene layout adds no button 10, and padActive false makes the pad zone
               // inert.
               this.addArea(37, 42, 48, 48, 53);
               this.addArea(355, 200, 45, 40, 22);
               this.addArea(360, 0, 40, 40, 21);
            }

            this.updateIcons();
         }

         if (this.inputDelay < 0) {
            // A cutscene starting or ending clears the areas now and rebuilds them on the next update, so
            // no touch can hit the old layout in between.
            if (GameScreen.lastCutsceneActive != GameScreen.cutsceneActive) {
               this.clearAreas();
               this.relayout = true;
               GameScreen.lastCutsceneActive = GameScreen.cutsceneActive;
            }

            this.handleButtons();
            this.handleAreas();
            // updatePad runs again at the end of update; here it still sees last frame's hover
            // bits.
            this.updatePad();
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      case 14:
         if (this.changed || this.relayout) {
            this.relayout = false;
            this.clearAreas();
            // hasReturn moves the corner area to the bottom left and mirrors the two key-56
            // areas; the corner stays at index 0, which handleAreas treats differently from the
            // others.
            if (GameScreen.hasReturn) {
               this.addArea(0, 195, 45, 45, 21);
               this.addArea(45, 0, 355, 240, 56);
               this.addArea(0, 0, 45, 195, 56);
            } else {
               this.addArea(355, 200, 45, 45, 22);
               this.addArea(0, 0, 355, 240, 56);
               this.addArea(355, 0, 45, 195, 56);
            }

            this.updateIcons();
         }

         if (this.inputDelay < 0) {
            this.handleAreas();
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      case 15:
         if (this.changed || this.relayout) {
            this.relayout = false;
            // No clearAreas here; the layout relies on the clear done when the state changed.
            this.addArea(0, 90, 50, 55, 52);
            this.addArea(345, 90, 50, 55, 54);
            this.addArea(355, 200, 45, 45, 22);
            this.updateIcons();
         }

         if (this.inputDelay < 0) {
            this.handleAreas();
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      case 18:
         if (this.changed || this.relayout) {
            this.relayout = false;
            // A single full-screen button of type 2, which fires on touch down rather than on
            // release.
            this.setButton(5, 0, 0, 400, 240, 2);
            this.updateIcons();
         }

         if (this.inputDelay < 0) {
            this.handleButtons();
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      case 19:
         if (this.changed || this.relayout) {
            this.relayout = false;
            // Out of game this state adds no areas.
            if (GameScreen.promptOpen) {
               this.addAreas(2, ButtonLayout.dialogButtons, 80, 60, 53);
            }

            this.updateIcons();
         }

         if (this.inputDelay < 0) {
            if (GameScreen.lastPromptOpen != GameScreen.promptOpen) {
               GameScreen.lastPromptOpen = GameScreen.promptOpen;
               this.relayout = true;
            }

            this.handleAreas();
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      case 24:
         if (this.changed || this.relayout) {
            this.relayout = false;
            // A full-screen type-1 button, which fires on release.
            this.setButton(5, 0, 0, 400, 240);
            this.updateIcons();
         }

         if (this.inputDelay < 0) {
            this.handleButtons();
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      case 25:
         if (this.changed || this.relayout) {
            this.relayout = false;
            this.addArea(0, 0, 400, 240, 21);
            this.updateIcons();
         }

         if (this.inputDelay < 0) {
            this.handleButtons();
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      case 26:
         if (this.changed || this.relayout) {
            this.relayout = false;
            // Only a bottom-left corner area with key 21.
            this.addArea(0, 195, 45, 45, 21);
            this.updateIcons();
         }

         if (this.inputDelay < 0) {
            this.handleAreas();
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      case 27:
         if (this.changed || this.relayout) {
            this.relayout = false;
            this.clearAreas();
            if (!GameScreen.promptOpen) {
               // Two entries until GameScreen.isLoaded is set, three after.
               this.addAreas(!GameScreen.isLoaded ? 2 : 3, ButtonLayout.optionsMenuButtons, 110, 50, 53);
               this.addArea(355, 200, 45, 45, 22);
            } else if (GameScreen.helpPending) {
               this.addArea(0, 0, 400, 240, 53);
               GameScreen.helpPending = false;
            } else {
               this.addAreas(2, ButtonLayout.dialogButtonsAlt, 80, 60, 53);
            }

            this.updateIcons();
         }

         if (this.inputDelay < 0) {
            if (GameScreen.lastPromptOpen != GameScreen.promptOpen) {
               GameScreen.lastPromptOpen = GameScreen.promptOpen;
               this.relayout = true;
            } else if (GameScreen.helpPending) {
               this.relayout = true;
            }

            this.handleAreas();
            if (this.lastHoverZone != this.hoverZone) {
               if (this.lastHoverZone >= 0) {
                  this.clickPad();
               }

               this.lastHoverZone = this.hoverZone;
            }

            if (this.clickedZone >= 0) {
               this.clickPad();
               this.clickedZone = -1;
            }
         }
         break;
      default:
         break;
      }

      // Hit testing happens only here, with inputActive set, so the handler calls made inside the
      // switch stay inert.
      this.inputActive = true;
      if (this.pointerEvent != -1) {
         // Buttons are tested before areas; a button that consumes the event sets pointerEvent to
         // -1, so handleAreas then returns at once.
         this.handleButtons(this.pointerX, this.pointerY);
         this.handleAreas(this.pointerX, this.pointerY);
      }

      // Zones are handled on every frame, even without a pointer event, so hover bits get cleared
      // once the pointer is gone.
      if (this.zoneCount > 0) {
         this.handleZones(this.pointerX, this.pointerY);
      }

      this.inputActive = false;
      if (padActive) {
         this.updatePad();
      }
   }

   // releases the button's key at the start of the next update
   private void scheduleRelease(int key) {
      // Only the first button carrying the key is marked; a key that no button carries is never
      // queued and so never released this way.
      for (int i = 0; i < this.buttons.length; i++) {
         if (this.buttons[i][4] == key) {
            this.hasPendingRelease = true;
            this.pendingRelease[i] = true;
            return;
         }
      }
   }

   /**
    * State 0 makes handleButtons skip the button entirely.
    */
   private void hideButton(int index) {
      this.buttons[index][5] = 0;
   }

   /**
    * State 1 makes the button visible and unpressed; type 0 holds its key while touched, type 1
    * fires on release and type 2 fires on touch down. The delay at index 7 is left as it is.
    */
   private void setButton(int index, int x, int y, int width, int height, int type) {
      this.buttons[index][0] = x;
      this.buttons[index][1] = y;
      this.buttons[index][2] = width;
      this.buttons[index][3] = height;
      this.buttons[index][5] = 1;
      this.buttons[index][6] = type;
   }

   /**
    * Defaults to type 1, fire on release.
    */
   private void setButton(int index, int x, int y, int width, int height) {
      this.setButton(index, x, y, width, height, 1);
   }

   private void handleButtons() {
      this.handleButtons(this.pointerX, this.pointerY);
   }

   /**
    * Walks buttons from the highest index down and lets only the first visible one containing (x,
    * y) take the event, so higher indices sit on top; every other visible button returns to state
    * 1. Unlike handleAreas, the rectangle test includes the right and bottom edges.
    */
   private void handleButtons(int x, int y) {
      // touchTimer counts down on every call, including the inert calls from the switch.
      if (this.touchTimer > 0) {
         this.touchTimer--;
      }

      if (!this.inputActive) {
         return;
      }

      if (this.pointerEvent == -1) {
         return;
      }

      boolean hit = false;
      for (int index = this.buttons.length - 1; index >= 0; index--) {
         int type = this.buttons[index][6];
         if (this.buttons[index][5] > 0) {
            switch (type) {
            case 0:
               // Type 0 holds its key: pressed once when the touch enters (state 2) and released
               // when the touch lifts inside or moves off.
               if (!hit && x >= this.buttons[index][0] && x <= this.buttons[index][0] + this.buttons[index][2] && y >= this.buttons[index][1] && y <= this.buttons[index][1] + this.buttons[index][3]) {
                  hit = true;
                  if (this.pointerEvent == 1) {
                     releaseKey(this.buttons[index][4]);
                     this.buttons[index][5] = 1;
                     this.resetPointer();
                     break;
                  }

                  // Only press and drag reach this check, since a release already broke out above.
                  if (this.pointerEvent != 2 && this.pointerEvent != 0) {
                     break;
                  }

                  if (this.buttons[index][5] != 2) {
                     pressKey(this.buttons[index][4]);
                  }

                  this.touchTimer = 1;
                  this.buttons[index][5] = 2;
                  break;
               }

               // The touch is elsewhere or another button took the hit, so a held type-0 key is
               // released.
               if (this.buttons[index][5] == 2) {
                  releaseKey(this.buttons[index][4]);
               }

               this.buttons[index][5] = 1;
               break;
            case 1:
               if (!hit && x >= this.buttons[index][0] && x <= this.buttons[index][0] + this.buttons[index][2] && y >= this.buttons[index][1] && y <= this.buttons[index][1] + this.buttons[index][3]) {
                  hit = true;
                  if (this.pointerEvent == 1) {
                     // A non-zero delay at index 7 defers the press through keyRepeat; update then
                     // presses, consumes the pointer, restores state 1 and queues the release.
                     if (this.buttons[index][7] > 0) {
                        this.keyRepeat = true;
                        this.keyRepeatType = 1;
                        this.keyRepeatTimer = this.buttons[index][7];
                        this.repeatButton = index;
                        this.repeatState = 1;
                        this.repeatFlags = 7;
                        break;
                     }

                     // Immediate tap: the key goes down now and up on the next update.
                     pressKey(this.buttons[index][4]);
                     this.resetPointer();
                     this.buttons[index][5] = 1;
                     this.scheduleRelease(this.buttons[index][4]);
                     this.touchTimer = 1;
                     break;
                  }

                  if (this.pointerEvent != 2 && this.pointerEvent != 0) {
                     break;
                  }

                  // Press or drag only highlights a type-1 button; nothing is sent until release.
                  this.touchTimer = 1;
                  this.buttons[index][5] = 2;
                  break;
               }

               this.buttons[index][5] = 1;
               break;
            case 2:
               if (!hit && x >= this.buttons[index][0] && x <= this.buttons[index][0] + this.buttons[index][2] && y >= this.buttons[index][1] && y <= this.buttons[index][1] + this.buttons[index][3]) {
                  hit = true;
                  // Type 2 acts on touch down; after the immediate path resetPointer sets
                  // pointerEvent to -1, so the check below breaks and the button stays in state 1.
                  if (this.pointerEvent == 2) {
                     if (this.buttons[index][7] > 0) {
                        this.keyRepeat = true;
                        this.keyRepeatType = 1;
                        this.keyRepeatTimer = this.buttons[index][7];
                        this.repeatButton = index;
                        this.repeatState = 1;
                        this.repeatFlags = 7;
                     } else {
                        pressKey(this.buttons[index][4]);
                        this.resetPointer();
                        this.scheduleRelease(this.buttons[index][4]);
                        this.buttons[index][5] = 1;
                     }
                  }

                  if (this.pointerEvent != 2 && this.pointerEvent != 0) {
                     break;
                  }

                  this.touchTimer = 1;
                  this.buttons[index][5] = 2;
                  break;
               }

               this.buttons[index][5] = 1;
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * The area ints remain in the array but are ignored past areaCount.
    */
   private void clearAreas() {
      this.areaCount = 0;
      this.selectedArea = -1;
      this.areaMode = 0;
   }

   /**
    * Replaces the area list with count rectangles of one size, taking each top-left corner from
    * positions[i]; each area is stored with the given key, and positions needs at least count rows.
    */
   private void addAreas(int count, int[][] positions, int width, int height, int key) {
      this.clearAreas();
      for (int i = 0; i < count; i++) {
         this.addArea(positions[i][0], positions[i][1], width, height, key);
      }
   }

   /**
    * Appends one five-int record; calls past 20 areas are dropped without notice.
    */
   private void addArea(int x, int y, int width, int height, int key) {
      if (this.areaCount < 20) {
         int offset = this.areaCount * 5;
         this.areas[offset] = x;
         this.areas[offset + 1] = y;
         this.areas[offset + 2] = width;
         this.areas[offset + 3] = height;
         this.areas[offset + 4] = key;
         this.areaCount++;
      }
   }

   private int handleAreas() {
      return this.handleAreas(this.pointerX, this.pointerY);
   }

   /**
    * Finds the first area, in insertion order, containing (x, y) with left and top edges
    * inclusive, then acts on the event kind: press or drag selects it and writes the selection
    * into GameScreen for the current state, a release on the selected area fires its key, and
    * moving off every area while one was selected undoes the selection. Returns the area index, or
    * -1.
    */
   private int handleAreas(int x, int y) {
      if (!this.inputActive) {
         return -1;
      }

      if (this.pointerEvent == -1) {
         return -1;
      }

      int area = -1;
      int offset = 0;
      for (int i = 0; i < this.areaCount; i++) {
         int areaX = this.areas[offset];
         int areaY = this.areas[offset + 1];
         int areaWidth = this.areas[offset + 2];
         int areaHeight = this.areas[offset + 3];
         offset += 5;
         if (x >= areaX && y >= areaY && x < areaX + areaWidth && y < areaY + areaHeight) {
            area = i;
            break;
         }
      }

      if (area >= 0) {
         // Press and drag are handled alike, so dragging across areas moves the selection every
         // frame.
         switch (this.pointerEvent) {
         case 0:
         case 2:
            this.selectedArea = area;
            switch (GameScreen.state) {
            case 3:
               // In two-choice dialogs area 0 means confirm: area 0 gives confirmChoice 1 and area
               // 1 gives 0.
               GameScreen.selectedIndex = GameScreen.confirmChoice = area == 0 ? 1 : 0;
               break;
            case 6:
               if (GameScreen.promptOpen) {
                  GameScreen.selectedIndex = GameScreen.confirmChoice = area == 0 ? 1 : 0;
                  break;
               }

               GameScreen.selectedItem = area;
               GameScreen.selectedIndex = area;
               break;
            case 7:
               GameScreen.optionSelection = area;
               GameScreen.selectedIndex = area;
               break;
            case 10:
               // Level areas select only while levelSelectEnabled is set.
               if (GameScreen.levelSelectEnabled) {
                  GameScreen.selectedLevel = area;
                  GameScreen.selectedIndex = area;
               }
               break;
            case 11:
               if (GameScreen.promptOpen) {
                  GameScreen.selectedIndex = GameScreen.confirmChoice = area == 0 ? 1 : 0;
                  break;
               }

               GameScreen.selectedItem = area;
               GameScreen.selectedIndex = area;
               break;
            case 13:
               GameScreen.selectedIndex = area;
               GameScreen.selectedItem = area;
               // Area 0 presses 49 or 51 in easy mode, by bit 1 of the player's flags, and 56
               // otherwise, unless the player's state is 16; area 1 presses 53.
               if (!GameScreen.keysDisabled) {
                  if (GameScreen.selectedIndex == 0 && GameObject.player.state != 16) {
                     if (PlayerVehicle.easyMode) {
                        if ((GameObject.player.flags & 1) != 0) {
                           pressKey(49);
                        } else {
                           pressKey(51);
                        }
                     } else {
                        pressKey(56);
                     }
                  } else if (GameScreen.selectedIndex == 1) {
                     pressKey(53);
                  }

                  // The queued releases make some presses last one frame: 49 and 51 are queued for
                  // area 0 and for areas past 2, and 53 for areas past 2. A non-easy 56 or an
                  // area-1 53 stays down, pressed again each update while the event remains a
                  // press, until the pointer leaves or lifts.
                  if (GameScreen.selectedIndex != 0 && GameScreen.selectedIndex != 1 && GameScreen.selectedIndex != 2) {
                     this.scheduleRelease(53);
                  }

                  if (GameScreen.selectedIndex != 1 && GameScreen.selectedIndex != 2) {
                     this.scheduleRelease(49);
                     this.scheduleRelease(51);
                  }
               }
               break;
            case 14:
               GameScreen.selectedItem = area;
               GameScreen.selectedIndex = area;
               // Area 0 is the corner area; every other area presses 56, which is released when
               // the pointer leaves all areas.
               if (GameScreen.selectedItem > 0) {
                  pressKey(56);
               }
               break;
            case 15:
               GameScreen.selectedItem = area;
               GameScreen.selectedIndex = area;
               break;
            case 19:
               GameScreen.selectedIndex = GameScreen.confirmChoice = area == 0 ? 1 : 0;
               break;
            case 26:
               GameScreen.selectedItem = area;
               GameScreen.selectedIndex = area;
               break;
            case 27:
               if (GameScreen.promptOpen) {
                  GameScreen.selectedIndex = GameScreen.confirmChoice = area == 0 ? 1 : 0;
                  break;
               }

               GameScreen.settingsSelection = area;
               GameScreen.selectedIndex = area;
               break;
            default:
               break;
            }
            break;
         case 1:
            // A release fires only when the touch began on, or was dragged onto, this same area.
            if (this.selectedArea == area) {
               int areaX = this.areas[area * 5];
               int areaY = this.areas[area * 5 + 1];
               int areaWidth = this.areas[area * 5 + 2];
               int areaHeight = this.areas[area * 5 + 3];
               // This second test excludes the left and top edges, so a release exactly on them is
               // found above but fires nothing.
               if (this.pointerX > areaX && this.pointerY > areaY && this.pointerX < areaX + areaWidth && this.pointerY < areaY + areaHeight) {
                  switch (GameScreen.state) {
                  case 13:
                     GameScreen.selectedIndex = -1;
                     break;
                  default:
                     break;
                  }

                  // The key goes down now and up at the next update, whose pending-release pass
                  // also clears pointerEvent.
                  pressKey(this.areas[area * 5 + 4]);
                  this.scheduleRelease(this.areas[area * 5 + 4]);
               }
               break;
            }

            // A release on a different area from the selected one consumes the event without
            // firing anything.
            this.resetPointer();
            break;
         default:
            break;
         }
      } else if (this.selectedArea >= 0) {
         // the pointer left the selected area
         this.selectedArea = area;
         // In state 13 the key pressed for the area that was left is queued for release by the
         // same choices used to press it, and selectedIndex is cleared.
         if (GameScreen.state == 13) {
            if (!GameScreen.keysDisabled) {
               if (GameScreen.selectedIndex == 0 && GameObject.player.state != 16) {
                  if (PlayerVehicle.easyMode) {
                     if ((GameObject.player.flags & 1) != 0) {
                        this.scheduleRelease(49);
                     } else {
                        this.scheduleRelease(51);
                     }
                  } else {
                     this.scheduleRelease(56);
                  }
               } else if (GameScreen.selectedIndex == 1) {
                  if (!GameScreen.keysDisabled) {
                     this.scheduleRelease(53);
                  } else {
                     this.scheduleRelease(22);
                  }
               } else if (GameScreen.selectedIndex == 2) {
                  this.scheduleRelease(21);
               }
            } else if (GameScreen.selectedIndex == 0) {
               this.scheduleRelease(53);
            } else if (GameScreen.selectedIndex == 1) {
               this.scheduleRelease(22);
            } else if (GameScreen.selectedIndex == 2) {
               this.scheduleRelease(21);
            }

            GameScreen.selectedIndex = -1;
         } else if (GameScreen.state == 14) {
            // Releases the 56 pressed by the larger state-14 areas.
            this.scheduleRelease(56);
         } else if (GameScreen.state == 6 || GameScreen.state == 11 || GameScreen.state == 3 || GameScreen.state == 10 || GameScreen.state == 7 || GameScreen.state == 27
               || GameScreen.state == 15 || GameScreen.state == 14 || GameScreen.state == 26 || GameScreen.state == 19) {
            // Menu states only drop their highlight.
            GameScreen.selectedIndex = -1;
         }
      }

      return area;
   }

   /**
    * Updates hover bit 4 on zones that are both active and enabled, and on release records the key
    * of the first such zone under the pointer in clickedZone. The position is stored in zoneX and
    * zoneY on every call, including -9999 when no pointer is down.
    */
   private void handleZones(int x, int y) {
      if (!this.inputActive) {
         return;
      }

      if (this.zoneCount == 0) {
         return;
      }

      int offset = 0;
      this.zoneX = x;
      this.zoneY = y;
      this.hoverZone = -1;
      this.clickedZone = -1;
      switch (this.pointerEvent) {
      case -1:
         // Hover bits are cleared only on the first frame without a pointer.
         if (this.lastZonePointer != -1) {
            this.lastZonePointer = -1;
            for (int i = 0; i < this.zoneCount; i++) {
               this.zones[offset + 5] &= ~4;
               offset += 6;
            }
         }
         break;
      case 0:
      case 2:
         this.lastZonePointer = this.pointerEvent;
         boolean hit = false;
         for (int i = 0; i < this.zoneCount; i++) {
            if ((this.zones[offset + 5] & 1) != 0 && (this.zones[offset + 5] & 2) != 0) {
               int zoneLeft = this.zones[offset + 1];
               int zoneTop = this.zones[offset + 2];
               int zoneWidth = this.zones[offset + 3];
               int zoneHeight = this.zones[offset + 4];
               // Only the first matching zone in array order gets hover; hoverZone is its index,
               // and all other checked zones lose the bit.
               if (!hit && containsPoint(x, y, zoneLeft, zoneTop, zoneWidth, zoneHeight)) {
                  this.zones[offset + 5] |= 4;
                  hit = true;
                  this.hoverZone = i;
               } else {
                  this.zones[offset + 5] &= ~4;
               }
            }
            offset += 6;
         }
         break;
      case 1:
         this.lastZonePointer = this.pointerEvent;
         for (int i = 0; i < this.zoneCount; i++) {
            // The first active, enabled zone under the pointer wins; hover is cleared on every
            // zone because the touch has ended.
            if (this.clickedZone < 0 && (this.zones[offset + 5] & 1) != 0 && (this.zones[offset + 5] & 2) != 0
                  && containsPoint(x, y, this.zones[offset + 1], this.zones[offset + 2], this.zones[offset + 3], this.zones[offset + 4])) {
               this.clickedZone = this.zones[offset];
            }

            this.zones[offset + 5] &= ~4;
            offset += 6;
         }

         // A click consumes the pointer so the release is not seen again next update.
         if (this.clickedZone >= 0) {
            this.resetPointer();
         }
         break;
      default:
         break;
      }
   }

   /**
    * True while the last recorded event is a drag that nothing has consumed.
    */
   public final boolean isPointerDragged() {
      return this.pointerEvent == 0;
   }

   /**
    * Both coordinates must differ, so a purely horizontal or vertical move between the drag start
    * and end counts as not moved.
    */
   public final boolean isDragMoved() {
      return this.pointerEvent == 0 && this.dragStartX != this.dragEndX && this.dragStartY != this.dragEndY;
   }

   /**
    * Shows or hides button 12 from showCloseIcon and button 13 from showHelpIcon. Without
    * iconChanged a shown close icon gets a zero-size rectangle at the origin, which the inclusive
    * test in handleButtons matches only at exactly (0, 0); with iconChanged it gets 40 x 40 in the
    * top right, and hiding it clears iconChanged.
    */
   private void updateIcons() {
      if (!this.iconChanged) {
         if (this.showCloseIcon) {
            this.setButton(12, 0, 0, 0, 0);
         } else {
            this.hideButton(12);
         }
      } else if (this.showCloseIcon) {
         this.setButton(12, 360, 0, 40, 40);
      } else {
         this.hideButton(12);
         this.iconChanged = false;
      }

      if (this.showHelpIcon) {
         this.setButton(13, 355, 205, 45, 35);
         return;
      }

      this.hideButton(13);
   }

   /**
    * All four edges are exclusive, so a point on the border is outside.
    */
   private static boolean containsPoint(int x, int y, int left, int top, int width, int height) {
      return x > left && y > top && x < left + width && y < top + height;
   }

   // presses the pad direction while the pointer hovers the pad zone
   private void updatePad() {
      if (!padActive) {
         return;
      }

      // Mode 0 holds a direction key for as long as the pointer hovers the pad zone.
      if (padActive && padMode == 0) {
         int key = 10000;
         int low = 0;
         int high = this.zoneCount;
         int found;
         while (true) {
            if (high <= low) {
               found = -1;
               break;
            }

            // Binary search over the zone keys for 10000, which relies on state 13 having sorted
            // the zones by key.
            int middle = low + (high - low >> 1);
            int middleKey = this.zones[middle * 6];
            if (key > middleKey) {
               low = middle;
               continue;
            }

            if (key >= middleKey) {
               found = middle;
               break;
            }

            high = middle;
         }

         // Found and hovered: the direction is recomputed every frame, and the held key is swapped
         // only when it changes, releasing the old one first; a negative result presses nothing.
         if (found >= 0 && (this.zones[found * 6 + 5] & 4) != 0) {
            padKey = this.padDirectionKey();
            if (heldPadKey != padKey) {
               if (heldPadKey >= 0) {
                  releaseKey(heldPadKey);
               }

               heldPadKey = padKey;
               if (padKey >= 0) {
                  pressKey(padKey);
               }
            }
            return;
         }

         // Not hovered: both the computed and the held key are released and cleared.
         if (padKey >= 0) {
            releaseKey(padKey);
         }

         if (heldPadKey >= 0) {
            releaseKey(heldPadKey);
         }

         padKey = -1;
         heldPadKey = -1;
      }
   }

   /**
    * In any pad mode except 0 this sends a one-frame press of the direction under the last zone
    * position; in mode 0 it only clears padKey, because updatePad handles held presses. A
    * dead-centre result is negative and sends nothing.
    */
   private void clickPad() {
      if (!padActive) {
         return;
      }

      if (padActive && padMode != 0 && (padKey = this.padDirectionKey()) >= 0) {
         pressKey(padKey);
         this.scheduleRelease(padKey);
      }

      padKey = -1;
   }

   // maps the pointer position relative to the pad centre (57, 181) to a direction key
   private int padDirectionKey() {
      // Screen y grows downward, so a positive dy lies below the centre.
      int dy = this.zoneY - 181;
      int dx = this.zoneX - 57;
      int sector = 0;
      // Each quadrant is rotated onto the one where dx and dy are both non-negative, and sector
      // records which one: 0 when both are non-negative, 3 when only dx is negative, 6 when both
      // are, 9 when only dy is.
      if (dx < 0 && dy < 0) {
         sector = 6;
         dx = -dx;
         dy = -dy;
      } else if (dx < 0) {
         sector = 3;
         int swap = -dx;
         dx = dy;
         dy = swap;
      } else if (dy < 0) {
         sector = 9;
         int swap = -dy;
         dy = dx;
         dx = swap;
      }

      // Within 10 pixels of the centre on both axes there is no direction, returned as -9999.
      if (dx < 10 && dy < 10) {
         return -9999;
      }

      if (dx != 0) {
         // slope is dy/dx in 8.8 fixed point and squared is 256 times its square, so 54 and 1200
         // split ratios near 0.46 and 2.17. In sector 0, dx 20 and dy 5 give slope 64 and squared
         // 16, so directionKeys[0]; dx 10 and dy 10 give 256 and directionKeys[1]; dx 5 and dy 20
         // give 4096 and directionKeys[2].
         int slope = (dy << 8) / dx;
         int squared = slope * slope >> 8;
         if (squared <= 54) {
            return directionKeys[sector];
         }

         if (squared <= 1200) {
            return directionKeys[sector + 1];
         }

         return directionKeys[sector + 2];
      }

      // A dx of 0 lies straight along the folded y axis and takes the steepest key of the group.
      return directionKeys[sector + 2];
   }

   /**
    * Maps the current pad key to an index only while the player is not moving; every other case
    * gives 0. In easy mode 49, 50 and 51 give 8, 1 and 2 and 56 gives 0; otherwise those three
    * give 0 and 56 gives 5, while 52, 54, 55 and 57 give 7, 3, 6 and 4 in both modes.
    */
   public static int keyToIndex() {
      if (!GameObject.player.isMoving()) {
         switch (padKey) {
         case 49:
            if (PlayerVehicle.easyMode) {
               return 8;
            }

            return 0;
         case 50:
            if (PlayerVehicle.easyMode) {
               return 1;
            }

            return 0;
         case 51:
            if (PlayerVehicle.easyMode) {
               return 2;
            }

            return 0;
         case 52:
            return 7;
         case 54:
            return 3;
         case 55:
            return 6;
         case 56:
            if (PlayerVehicle.easyMode) {
               return 0;
            }

            return 5;
         case 57:
            return 4;
         default:
            break;
         }
      }

      return 0;
   }

   private static void pressKey(int key) {
      // GameScreen.keyDown reflects only the latest press or release, not how many keys are down.
      GameScreen.keyDown = true;
      GloftICEA.game.keyPressed(key);
   }

   private static void releaseKey(int key) {
      GameScreen.keyDown = false;
      GloftICEA.game.keyReleased(key);
   }

   /**
    * The screen argument is not stored.
    */
   private KeypadController(GameScreen screen) {
   }

   /**
    * Creates the single instance on the first call; later calls return it and ignore their
    * argument.
    */
   public static KeypadController getInstance(GameScreen screen) {
      if (instance == null) {
         instance = new KeypadController(screen);
      }

      return instance;
   }
}
