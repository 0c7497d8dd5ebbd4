/*
 * Drives a level while it runs. stepState runs one phase of the current screen state. During play,
 * updateWorld spawns sprites near the player from the x-sorted sprite data, orders them into the
 * draw list, and runs physics and updates, while drawHud paints that list, the HUD, shake, fade,
 * letterbox and dialog box. Cutscenes are byte-coded script sections: beginSection selects one,
 * runScript executes its opcodes a frame at a time, and skipCutscene runs it to the end. All state
 * is shared through static fields of GameScreen, GameObject and related classes, so order matters:
 * restartLevel reloads before its first updateWorld, saveCheckpoint records what restartLevel(1)
 * restores, and addPathNode feeds buildPaths.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds only static methods; every piece of state they read or change lives in GameScreen,
 * GameObject and the other classes they call.
 */
public final class LevelRunner {

	/**
	 * Resets the per-attempt flags, then rebuilds according to resetType: 0 reloads the level from
	 * its resource and makes the start the checkpoint, 1 rolls back to the last checkpoint, and
	 * any other value only refreshes. Every path ends with one world update and a forced camera
	 * update, so the first frame after a restart already has nearby sprites spawned and the view
	 * placed.
	 */
	static void restartLevel(int resetType) {
		GameScreen.levelExitFlag = false;
		GameScreen.redrawBackground = true;
		GameScreen.redrawHud = true;
		GameObject.dirtyFlag = false;
		// A pending restart is consumed here, clearing its delay; otherwise the hint is allowed to
		// show again.
		if (GameScreen.restartPending) {
			GameScreen.restartDelay = -1;
			GameScreen.restartPending = false;
		} else {
			GameScreen.hintShown = false;
		}

		// An active cutscene is first run to its end, which also releases a dialog projectile and
		// drops the script objects before the level state is rebuilt.
		if (GameScreen.cutsceneActive) {
			skipCutscene();
		}

		// Full reload: lists are emptied before loadLevel refills them, the data is sorted by x
		// because updateWorld binary-searches it, and saveCheckpoint(-1, -1) records the start so
		// a later restartLevel(1) has a snapshot to return to.
		if (resetType == 0) {
			resetLists();
			clearFocus();
			Effects.resetEffects();
			GameScreen.loadLevel(GameScreen.levelResource);
			sortSpriteData(0);
			saveCheckpoint(-1, -1);
			GameScreen.killCount = 0;
			GameScreen.savedKillCount = 0;
			GameScreen.triggerCount = 0;
		} else if (resetType == 1) {
			// The loop walks backward from the end of spriteList, removing every sprite until it
			// meets the player. The secondary object is stepped over, and removeSprite's swap with
			// the last entry can move it down into a freed slot. An exception from removeSprite
			// ends the loop instead of propagating.
			int spriteIndex = GameScreen.spriteCount;
			// removes every sprite stored after the player, except the secondary object
			while (GameScreen.spriteList[spriteIndex - 1] != GameObject.player) {
				try {
					if (GameScreen.spriteList[spriteIndex - 1] == GameObject.secondaryObject) {
						spriteIndex--;
						continue;
					}
					removeSprite(GameScreen.spriteList[spriteIndex - 1]);
					spriteIndex--;
					continue;
				} catch (Exception e) {
				}
				break;
			}

			// Both references are cleared before the rollback; updateWorld treats a null
			// limitObject as no extra spawn range, and updateCamera skips nothing for a null
			// focus.
			GameScreen.focusObject = null;
			GameObject.limitObject = null;
			// Rollback only happens when the checkpoint was taken on this level; otherwise only
			// the removal above and the final refresh take place.
			if (GameScreen.savedLevel == GameScreen.currentLevel) {
				if (GameObject.player != null && GameScreen.savedSnapshot != null) {
					// The player is restored from the snapshot and set back to state 0 and
					// animation 0 with params[31] at 3, the count drawHud shows as three life
					// icons; comboBuffer gets a fresh 3 by 8 buffer.
					GameObject.player.restoreState(GameScreen.savedSnapshot);
					GameObject.player.params[31] = 3;
					GameObject.player.state = 0;
					GameObject.player.subState = 0;
					GameObject.player.setAnimation(0, 0);
					GameObject.player.comboBuffer = new byte[3][8];
				}

				// The checkpoint's own sprite entry gets column 8 cleared, using the index
				// GameObject keeps for it.
				if (GameObject.checkpointIndex != -1) {
					GameScreen.spriteData[GameObject.checkpointIndex][8] = 0;
				}

				// Bit 4 marks an entry as released: releaseSprite sets it and updateWorld never
				// spawns such entries. Entries released after the checkpoint have no spriteFlags
				// mark from saveCheckpoint, so their bit is cleared and they can spawn again,
				// while those released before stay gone. The fixed bound of 660 requires
				// spriteData and spriteFlags to have at least that many slots.
				for (int i = 0; i < 660; i++) {
					if (GameScreen.spriteData[i] != null && (GameScreen.spriteData[i][0] & 4) != 0
							&& GameScreen.spriteFlags[i] == 0) {
						GameScreen.spriteData[i][0] &= ~4;
					}
				}

				// Zeroing each zone's state word clears bits 2 and 4, which updateWorld checks
				// before spawning from a zone, so every zone can trigger again.
				for (int i = 0; i < 10; i++) {
					if (GameScreen.zones[i] != null) {
						GameScreen.zones[i][0] = 0;
					}
				}

				GameScreen.killCount = GameScreen.savedKillCount;
				// savedCamera uses saveCheckpoint's layout: 0 the mode, 1 and 2 the position, 3
				// and 4 the scroll positions, 5 minX, 6 maxX, 7 minY and 8 maxY.
				if (GameScreen.savedCamera != null) {
					GameScreen.cameraMode = GameScreen.savedCamera[0];
					GameScreen.cameraX = GameScreen.savedCamera[1];
					GameScreen.cameraY = GameScreen.savedCamera[2];
					GameScreen.scrollPosA = GameScreen.savedCamera[3];
					GameScreen.scrollPosB = GameScreen.savedCamera[4];
					GameScreen.maxX = GameScreen.savedCamera[6];
					GameScreen.maxY = GameScreen.savedCamera[8];
					GameScreen.minX = GameScreen.savedCamera[5];
					GameScreen.minY = GameScreen.savedCamera[7];
				}
			}
		}

		// These run for every resetType; updateCamera(true) takes the tracking branch regardless
		// of the level flags and alertTimer.
		updateWorld();
		PlayerVehicle.clearMessage();
		updateCamera(true);
		GameScreen.resetInput();
	}

	/**
	 * Builds the results through GameScreen.prepareResults(1000), silences channel 0 and queues
	 * screen 18, whose phases in stepState work out the time, pickup and hit bonuses and the star
	 * rating.
	 */
	static void finishLevel() {
		GameScreen.prepareResults(1000);
		GameScreen.levelExitFlag = false;
		GameScreens.stopSoundOnChannel(0);
		GameScreens.setPendingScreen(18);
	}

	/**
	 * x and y are the shake amplitudes in pixels; duration is given in frames and stored in
	 * milliseconds, because drawHud adds frameTime to shakeElapsed once per frame. With frameTime
	 * 50, startShake(0, 3, 4) shakes for 200 ms, flipping shakeY between +3 and -3 while shakeX
	 * stays 0.
	 */
	public static void startShake(int x, int y, int duration) {
		GameScreen.shakeElapsed = 0;
		GameScreen.shakeDuration = duration * GameScreen.frameTime;
		GameScreen.shakeAmpX = x;
		GameScreen.shakeAmpY = y;
	}

	/**
	 * Allocates empty update and draw lists of 60 and 40 slots and drops every per-level array so
	 * loadLevel can rebuild them; insert caps the draw list at 39 entries.
	 */
	static void resetLists() {
		GameScreen.updateList = new GameObject[60];
		GameScreen.updateCount = 0;
		GameScreen.drawList = new GameObject[40];
		GameScreen.drawCount = 0;
		GameScreen.spriteList = null;
		GameScreen.spriteCount = 0;
		GameScreen.spriteData = null;
		GameScreen.spriteFlags = null;
		GameScreen.spriteDataCount = 0;
		GameScreen.auxBuffer = null;
		GameScreen.slotMap = null;
		GameScreen.zoneCount = 0;
		GameScreen.zones = null;
	}

	/**
	 * Linear scan of the first spriteIdCount ids; the first one GameObject.matches accepts for the
	 * object's position wins, and -1 means none did.
	 */
	static final int findSpriteIndex(GameObject obj) {
		for (int i = 0; i < GameScreen.spriteIdCount; ++i) {
			if (GameObject.matches(obj.x, obj.y,
					GameScreen.spriteIds[i])) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Clears the mask bits from the held, pressed and released key state alike; clearKeys(-1)
	 * clears every bit.
	 */
	public static void clearKeys(int mask) {
		GameScreen.keyState &= ~mask;
		GameScreen.keyPressed &= ~mask;
		GameScreen.keyReleased &= ~mask;
	}

	/**
	 * Collects raw path nodes for buildPaths. The buffer is created on first use with 600 slots,
	 * and nodes beyond that are dropped without notice. The array reference itself is stored;
	 * buildPaths reads slot 0 as the node id, 1 as zero for a path head, 2 and 6 as values copied
	 * into the path, 3 and 4 as coordinates and 5 as the id of the next node.
	 */
	static void addPathNode(int[] node) {
		if (GameScreen.pathBuffer == null) {
			GameScreen.pathBuffer = new int[600][];
			GameScreen.pathBufferCount = 0;
		}

		if (GameScreen.pathBufferCount < GameScreen.pathBuffer.length) {
			GameScreen.pathBuffer[GameScreen.pathBufferCount++] = node;
		}

	}

	// runs the current cutscene section to its end at once
	private static void skipCutscene() {
		// cutsceneSkipping makes runScript pass animation waits (opcode 41) and dialog holds at
		// once; it stays set until beginSection starts a new cutscene. The loop repeats until the
		// cursor reaches scriptEnd; opCount, counted from beginSection, being zero also stops it.
		GameScreen.cutsceneSkipping = true;

		// Each pass stands in for one frame: both redraw flags set, one runScript call, then every
		// script object updated with the frame time, in reverse slot order.
		do {
			GameScreen.redrawBackground = true;
			GameScreen.redrawHud = true;
			runScript();

			for (int i = 39; i >= 0; --i) {
				GameObject object;
				if ((object = GameScreen.objects[i]) != null) {
					object.update(GameScreen.frameTime);
				}
			}
		} while (GameScreen.scriptCursor < GameScreen.scriptEnd
				&& GameScreen.opCount != 0);

		// A dialog projectile left by opcode 43 command 31 is released and cleared before
		// endCutscene drops the script objects.
		if (GameScreen.cutsceneSkipping && GameScreen.projectile != null) {
			releaseSprite(GameScreen.projectile);
			GameScreen.projectile = null;
		}

		endCutscene();
	}

	/**
	 * Takes an object out of play for good: its spawn id is logged in releasedIds while room
	 * remains, it is flagged 0x40000 so isActive and shouldDraw reject it, and its data entry gets
	 * bit 4 so updateWorld will not spawn it again. Spawn ids above 20000 belong to effectData,
	 * whose entry is then cleared and effectCount decremented. Null is ignored.
	 */
	static void releaseSprite(GameObject obj) {
		if (obj == null) {
			return;
		}

		if (obj.spawnId != -1
				&& GameScreen.releasedCount < GameScreen.releasedIds.length) {
			GameScreen.releasedIds[GameScreen.releasedCount++] = (short) obj.spawnId;
		}

		short[][] data = GameScreen.spriteData;
		if (obj.spawnId > 20000) {
			data = GameScreen.effectData;
		}

		obj.flags |= 0x40000;
		if (obj.dataIndex != -1 && data[obj.dataIndex] != null) {
			data[obj.dataIndex][0] |= 4;
		}

		removeSprite(obj);
		if (obj.spawnId > 20000) {
			if (obj.dataIndex != -1) {
				data[obj.dataIndex] = null;
			}
			--GameScreen.effectCount;
		}

		// A released type 40 object that holds the focus in state 1 also gives the focus up, the
		// same way clearFocus does.
		if (obj.type == 40 && obj.state == 1
				&& GameScreen.focusObject == obj) {
			GameScreen.focusObject.state = 0;
			GameScreen.focusObject = null;
			Effects.detach(obj);
		}

	}

	/**
	 * Returns the first slotMap index whose value is -1, meaning no sprite uses it, or -1 when
	 * every slot is taken.
	 */
	static byte findFreeSlot() {
		for (byte i = 0; i < GameScreen.slotMap.length; ++i) {
			if (GameScreen.slotMap[i] == -1) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Selects script section sectionIndex for runScript and resets the per-section cutscene state;
	 * the first call of a cutscene marks it active and clears skipping. A negative index clears
	 * the camera target and returns false while leaving the cutscene marked active.
	 */
	static boolean beginSection(int sectionIndex) {
		if (!GameScreen.cutsceneActive) {
			GameScreen.cutsceneActive = true;
			GameScreen.cutsceneSkipping = false;
		}

		if (sectionIndex < 0) {
			GameScreen.sectionIndex = -1;
			GameScreen.targetX = 0;
			GameScreen.targetY = 0;
			GameScreen.easeFrames = 0;
			return false;
		}

		// each section is a length-prefixed block in the script
		GameScreen.sectionIndex = 0;
		// Byte 0 of the script is skipped, and scriptEnd briefly holds each section's length while
		// walking. For lengths 10 and 6, index 1 moves pos from 1 to 13, reads 6 there, then ends
		// with pos 15, end 21 and cursor 15.
		GameScreen.scriptPos = 1;
		GameScreen.scriptEnd = GameScreen.readShort(GameScreen.script, GameScreen.scriptPos);
		while (GameScreen.sectionIndex < sectionIndex) {
			GameScreen.sectionIndex++;
			GameScreen.scriptPos += 2 + GameScreen.scriptEnd;
			GameScreen.scriptEnd = GameScreen.readShort(
					GameScreen.script, GameScreen.scriptPos);
		}

		GameScreen.scriptPos += 2;
		GameScreen.scriptEnd += GameScreen.scriptPos;
		GameScreen.scriptCursor = GameScreen.scriptPos;
		GameScreen.opCount = 0;
		GameScreen.waitTicks = 0;
		GameScreen.targetX = 0;
		GameScreen.targetY = 0;
		GameScreen.easeFrames = 0;
		// A fresh 40-slot object table and 32 script variables are allocated per section, and
		// endCutscene drops both. The smoothed camera point starts at the current camera in 8-bit
		// fixed point, so opcode 11 eases from where the view already is.
		GameScreen.objects = new GameObject[40];
		GameScreen.scriptVars = new int[32];
		GameScreen.smoothX = GameScreen.cameraX << 8;
		GameScreen.smoothY = GameScreen.cameraY << 8;
		GameScreen.skipOffered = false;
		return true;
	}

	/**
	 * Puts the focus object back to state 0, detaches it through Effects and clears cameraLock,
	 * which also ends the lock-follow branch in updateCamera.
	 */
	static void clearFocus() {
		if (GameScreen.focusObject != null) {
			GameScreen.focusObject.state = 0;
			Effects.detach(GameScreen.focusObject);
			GameScreen.focusObject = null;
		}

		GameScreen.cameraLock = 0;
	}

	/**
	 * Tests bit flag of cheatBits. Only flag 6 is one-shot: reading it while set clears every
	 * cheat bit; other flags are left as they are.
	 */
	public static final boolean consumeFlag(int flag) {
		boolean active;
		if ((active = (GameScreen.cheatBits & 1 << flag) != 0)
				&& flag == 6) {
			GameScreen.cheatBits = 0;
		}

		return active;
	}

	/**
	 * Ends the cutscene once; a second call returns at once. updateWorld only reads the script
	 * objects while cutsceneActive is set, which is cleared here together with the objects and
	 * variables; the camera mode returns to 0.
	 */
	static void endCutscene() {
		if (!GameScreen.cutsceneActive) {
			return;
		}

		GameScreen.cutsceneActive = false;
		GameScreen.redrawBackground = true;
		GameScreen.redrawHud = true;
		GameScreen.objects = null;
		GameScreen.scriptVars = null;
		GameScreen.skipOffered = false;
		GameScreen.cameraMode = 0;
	}

	/**
	 * When a code entry has finished, every entered character code but the last is joined as
	 * decimal text into typedText; a text equal to cheatCodes[i] toggles cheat bit i and clears
	 * the text. With cheat flag 2 set, a 24-pixel strip shows 1000 divided by frameTime, rounded
	 * to nearest: frameTime 30 gives 33 (remainder 10 is below 15), frameTime 60 gives 17
	 * (remainder 40 reaches 30). Math.max keeps a zero frame time from dividing by zero.
	 */
	private static void drawDebugOverlay() {
		if (GameScreen.codeEntered) {
			GameScreen.typedText = "";

			for (int i = 0; i < GameScreen.charCount - 1; ++i) {
				GameScreen.typedText = new StringBuffer()
						.append(GameScreen.typedText)
						.append(Integer
								.toString(GameScreen.charCodes[i]))
						.toString();
			}

			GameScreen.charCount = 0;
			GameScreen.codeEntered = false;
		}

		for (int i = 0; i < GameScreen.cheatCodes.length; ++i) {
			if (GameScreen.typedText.equals(GameScreen.cheatCodes[i])) {
				GameScreen.cheatBits ^= 1 << i;
				GameScreen.typedText = "";
			}
		}

		if (consumeFlag(2)) {
			Graphics graphics;
			(graphics = GameScreen.screenGraphics)
					.setColor(0);
			GameScreen.fillRect(0, 0, GameScreen.screenWidth, 24);
			graphics.setColor(16711680);
			int frame = Math.max(1,
					GameScreen.frameTime);
			graphics.drawString(new StringBuffer()
					.append("fps: ")
					.append(1000 / frame
							+ (1000 % frame >= frame / 2 ? 1 : 0))
					.toString(), 2, 2, 0);
		}

	}

	/**
	 * Turns the buffered nodes into packed int paths in GameObject.pathTable, then frees the
	 * buffer. First each node's next id in slot 5 is replaced by the index of the node carrying
	 * that id, or -1 when no node does. Then every head, a node whose slot 1 is zero, becomes one
	 * path over the nodes that follow it; the head supplies only slots 0 and 6 and none of its
	 * coordinates.
	 */
	static void buildPaths() {
		for (int i = 0; i < GameScreen.pathBufferCount; ++i) {
			if (GameScreen.pathBuffer[i][5] != -1) {
				int next = -1;

				for (int j = 0; j < GameScreen.pathBufferCount; ++j) {
					if (GameScreen.pathBuffer[j][0] == GameScreen.pathBuffer[i][5]) {
						next = j;
						break;
					}
				}

				GameScreen.pathBuffer[i][5] = next;
			}
		}

		for (int i = 0; i < GameScreen.pathBufferCount; ++i) {
			if (GameScreen.pathBuffer[i][1] == 0) {
				// n counts the nodes after the head. Layout: 0 head value, 1 segment count n-1, 2
				// to 5 minX, minY, maxX, maxY, 6 head value, then n x,y pairs in 8-bit fixed point
				// from 7, n-1 segment angles and n-1 per-segment values. For head, A, B, C, n is 3
				// and size 17: points at 7 to 12, angles at 13 and 14, values at 15 and 16.
				int nodeCount = 0;

				for (int link = i; GameScreen.pathBuffer[link][5] != -1; link = GameScreen.pathBuffer[link][5]) {
					++nodeCount;
				}

				int pointsEnd = 7 + (nodeCount << 1) + (nodeCount - 1);
				int size = pointsEnd + (nodeCount - 1);
				GameObject.pathTable[GameObject.pathCount] = new int[size];
				int[] path = GameObject.pathTable[GameObject.pathCount];
				path[0] = GameScreen.pathBuffer[i][2];
				path[1] = nodeCount - 1;
				path[6] = GameScreen.pathBuffer[i][6];
				int pos = 7;

				int node = GameScreen.pathBuffer[i][5];
				for (int k = 0; k < nodeCount; ++k) {
					path[pos++] = GameScreen.pathBuffer[node][3] << 8;
					path[pos++] = GameScreen.pathBuffer[node][4] << 8;
					node = GameScreen.pathBuffer[node][5];
				}

				// One angle per consecutive pair of nodes, from Effects.angleOf of the vector
				// pointing from the next node back to the current one, shifted into 8-bit fixed
				// point.
				for (int link = GameScreen.pathBuffer[i][5]; link != -1
						&& GameScreen.pathBuffer[link][5] != -1; link = GameScreen.pathBuffer[link][5]) {
					int after;
					if ((after = GameScreen.pathBuffer[link][5]) != -1) {
						int x1 = GameScreen.pathBuffer[link][3];
						int y1 = GameScreen.pathBuffer[link][4];
						int x2 = GameScreen.pathBuffer[after][3];
						int y2 = GameScreen.pathBuffer[after][4];
						path[pos++] = Effects.angleOf(x1 - x2, y1 - y2) << 8;
					}
				}

				int link;
				// Each node that has a successor contributes its slot 2 as the value of the
				// segment it starts.
				if ((link = GameScreen.pathBuffer[i][5]) != -1) {
					for (; GameScreen.pathBuffer[link][5] != -1; link = GameScreen.pathBuffer[link][5]) {
						path[pos++] = GameScreen.pathBuffer[link][2];
					}

					int index = GameObject.pathCount;
					int[] bounds = GameObject.pathTable[index];
					// Bounds start at Integer.MAX_VALUE for the minimums but at 0 for the
					// maximums, so a maximum never falls below 0. The loop covers (segments * 2) +
					// 2 values, which is 2n, exactly the n points.
					bounds[2] = Integer.MAX_VALUE;
					bounds[3] = Integer.MAX_VALUE;
					bounds[4] = 0;
					bounds[5] = 0;
					int segments = GameObject.pathTable[index][1];

					for (int k = 7; k < (segments << 1) + 2 + 7; k += 2) {
						int px = bounds[k];
						int py = bounds[k + 1];
						if (px < bounds[2]) {
							bounds[2] = px;
						}

						if (px > bounds[4]) {
							bounds[4] = px;
						}

						if (py < bounds[3]) {
							bounds[3] = py;
						}

						if (py > bounds[5]) {
							bounds[5] = py;
						}
					}

					// Every side is padded by 15360, which is 60 pixels in 8-bit fixed point.
					bounds[2] -= 15360;
					bounds[4] += 15360;
					bounds[3] -= 15360;
					bounds[5] += 15360;
					++GameObject.pathCount;
				}
			}
		}

		// The buffer is released here; addPathNode allocates a new one on its next call.
		GameScreen.pathBuffer = null;
		GameScreen.pathBufferCount = 0;
	}

	/**
	 * Sorts the first spriteDataCount entries ascending by x (column 4) with an exchange sort,
	 * which updateWorld's binary search depends on; the argument is ignored. Every entry in that
	 * range must be non-null, and equal x values keep no particular order.
	 */
	public static void sortSpriteData(int unused) {
		for (int i = 0; i < GameScreen.spriteDataCount - 1; ++i) {
			for (int j = i; j < GameScreen.spriteDataCount; ++j) {
				if (GameScreen.spriteData[i][4] > GameScreen.spriteData[j][4]) {
					short[] tmp = GameScreen.spriteData[i];
					GameScreen.spriteData[i] = GameScreen.spriteData[j];
					GameScreen.spriteData[j] = tmp;
				}
			}
		}

	}

	// inserts into the draw list ordered by depth, then by x
	private static void insert(GameObject obj) {
		// Depth rises through the list and drawHud paints in list order, so lower depth is drawn
		// first; within one depth a larger x comes earlier and an equal x goes ahead of those
		// already there. Past 39 entries new objects are dropped, which keeps insertAt inside the
		// 40-slot array.
		if (GameScreen.drawCount >= 39) {
			return;
		}

		for (int i = 0; i < GameScreen.drawCount; ++i) {
			GameObject other = GameScreen.drawList[i];
			if (obj.depth == other.depth ? obj.x >= other.x
					: obj.depth < other.depth) {
				insertAt(GameScreen.drawList, obj, i, GameScreen.drawCount);
				++GameScreen.drawCount;
				return;
			}
		}

		insertAt(GameScreen.drawList, obj, GameScreen.drawCount,
				GameScreen.drawCount);
		++GameScreen.drawCount;
	}

	/**
	 * One of the tests updateWorld uses before GameScreens.addEntry. Types 44, 42 and 65551 always
	 * pass and get the 0x40000000 latch; after that, any object carrying the latch passes unless
	 * it is released (0x40000) or has visibility 0. Otherwise an object needs flag 0x200000 plus
	 * either visibility bit 2 or flag 0x400000.
	 */
	public static boolean isActive(GameObject obj) {
		if (obj.type == 44 || obj.type == 42
				|| obj.type == 65551) {
			obj.flags |= 0x40000000;
			return true;
		} else if ((obj.flags & 0x40000) != 0) {
			return false;
		} else if (obj.visibility == 0) {
			return false;
		} else if ((obj.flags & 0x40000000) != 0) {
			return true;
		} else {
			return (obj.flags & 0x200000) != 0
					&& ((obj.visibility & 2) != 0 || (obj.flags & 0x400000) != 0);
		}
	}

	/**
	 * Limits value to min..max; when min exceeds max the result is max.
	 */
	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	/**
	 * Moves cameraX and cameraY toward a view built from the player, or from a point between the
	 * player and the secondary object, plus a speed-based look-ahead and the current shake, then
	 * clamps them to minX..maxX and minY..maxY. Object positions are in 8-bit fixed point while
	 * the camera values are pixels.
	 */
	public static void updateCamera(boolean force) {
		int lookAhead = 60;
		int targetY = GameObject.player.y;
		int targetX;
		if (GameScreen.cameraLock == 0) {
			// When the secondary object is active and farther away than a fifth of the screen
			// width, compared in fixed point, the view aims four fifths of the way toward it
			// horizontally and halfway vertically: player x 1000 and secondary x 2000 give 200 +
			// 1600 = 1800.
			if (GameObject.secondaryObject != null
					&& GameObject.secondaryObject.state != 0
					&& GameScreen.distance(GameObject.player.x
							- GameObject.secondaryObject.x) > GameScreen
							.screenWidthValue()
							/ 5 << 8) {
				targetX = GameObject.player.x
						/ 5
						+ (GameObject.secondaryObject.x << 2)
						/ 5;
				targetY = (GameObject.player.y >> 1)
						+ (GameObject.secondaryObject.y >> 1);
			} else {
				targetX = GameObject.player.x;
			}
		} else {
			// While cameraLock is set the view shakes on every call, and once cameraTimer passes
			// three frames the lock moves toward the player by 6656 (26 pixels) plus the player's
			// horizontal speed; within 6656 of the player it is released. The view itself keeps
			// following the player meanwhile.
			startShake(0, 3, 4);
			if ((GameScreen.cameraTimer += GameScreen.frameTime) > 3
					* GameScreen.frameTime) {
				if (GameScreen.cameraLock
						- GameObject.player.x < 0) {
					GameScreen.cameraLock = GameScreen.cameraLock
							+ GameObject.player.speedX + 6656;
				}

				if (GameScreen.cameraLock
						- GameObject.player.x > 0) {
					GameScreen.cameraLock = GameScreen.cameraLock
							+ GameObject.player.speedX - 6656;
				}
			}

			targetX = GameObject.player.x;
			if (Math.abs(GameScreen.cameraLock - GameObject.player.x) <= 6656
					&& GameScreen.cameraTimer > 3 * GameScreen.frameTime) {
				GameScreen.cameraLock = 0;
			}
		}

		// checkKey reporting the key mask 16416 dismisses the hint.
		if (GameScreen.checkKey(16416, true)) {
			GameScreen.hintActive = false;
		}

		int shiftTarget;
		// The look-ahead grows with speed: 60 pixels times speed over 5120, negative when moving
		// or facing the other way, so a horizontal speed of 2560 gives 30 pixels. State 2 uses the
		// player's speed field and the sign of params[0]; other states use the size of speedX and
		// facing bit 1 of flags.
		if (GameObject.player.state == 2) {
			if (GameObject.player.params[0] < 0) {
				lookAhead = -60;
			}

			shiftTarget = lookAhead
					* GameObject.player.speed
					/ 5120;
		} else {
			if ((GameObject.player.flags & 1) != 0) {
				lookAhead = -60;
			}

			shiftTarget = lookAhead
					* Math.abs(GameObject.player.speedX)
					/ 5120;
		}

		// cameraShift walks 4 pixels per call toward the target and snaps once within 4, so the
		// look-ahead never jumps.
		if (GameScreen.cameraShift != shiftTarget) {
			if (GameScreen.cameraShift < shiftTarget) {
				GameScreen.cameraShift += 4;
			}

			if (GameScreen.cameraShift > shiftTarget) {
				GameScreen.cameraShift -= 4;
			}

			if (Math.abs(GameScreen.cameraShift - shiftTarget) <= 4) {
				GameScreen.cameraShift = shiftTarget;
			}
		}

		// The target sits horizontally centred and two thirds down the screen: with a 240-pixel
		// height, viewY is the target's y minus 160.
		int viewX = (targetX >> 8) - (GameScreen.screenWidth >> 1)
				+ GameScreen.cameraShift
				+ GameScreen.shakeX;
		int viewY = (targetY >> 8) - (GameScreen.screenHeight << 1)
				/ 3 + GameScreen.shakeY;
		// On levels with hasFlag256, while the player plays animation 240 or 241, the view is
		// lowered by the player's bounding-box height.
		if (GameScreens
				.hasFlag256(GameScreen.currentLevel)
				&& (GameObject.player.currentAnimation() == 240 || GameObject.player
						.currentAnimation() == 241)) {
			viewY += GameObject.player.bounds[3] - GameObject.player.bounds[1] >> 8;
		}

		// Precedence makes this (no flag 256 and the lead vehicle test and alertTimer-- <= 0) or
		// force; alertTimer is only decremented when the first two parts hold. The tracking branch
		// eases x but snaps y to viewY; the other branch eases both axes toward targets clamped to
		// the level bounds.
		if (!GameScreens
				.hasFlag256(GameScreen.currentLevel)
				&& (!GameScreens.hasFlag512(GameScreen.currentLevel) || GameObject.leadVehicle == null
						|| GameObject.leadVehicle.state == 15
						|| GameObject.leadVehicle.state == 14
						|| GameObject.leadVehicle.state == 16
						|| GameObject.leadVehicle.state == 19 || GameObject.leadVehicle.state == 28)
				&& GameObject.alertTimer-- <= 0 || force) {
			// Outside states 2 and 7 the view leads a quarter screen in the facing direction;
			// after easing, cameraX is limited so the player stays between frontMargin and
			// backMargin pixels from the left edge. With width 320: margin 80, front 120, back
			// 240, so a player at pixel 500 keeps cameraX within 260 to 380.
			int margin = GameScreen.screenWidth >> 2;
			if (GameObject.player.state != 2
					&& GameObject.player.state != 7) {
				if ((GameObject.player.flags & 1) == 0) {
					viewX += margin;
				} else {
					viewX -= margin;
				}
			}

			int clampedX = clamp(viewX, GameScreen.minX, GameScreen.maxX);
			GameScreen.cameraX += easeStep(clampedX - GameScreen.cameraX);
			int playerX = GameObject.player.x >> 8;
			int frontMargin;
			// Level 7 outside easy mode drops the extra 40 pixels of front margin.
			if (GameScreen.currentLevel == 7
					&& !PlayerVehicle.easyMode) {
				frontMargin = margin;
			} else {
				frontMargin = margin + 40;
			}

			int backMargin = GameScreen.screenWidth - margin;
			if (GameScreen.cameraX > playerX - frontMargin) {
				GameScreen.cameraX = playerX - frontMargin;
			}

			if (GameScreen.cameraX < playerX - backMargin) {
				GameScreen.cameraX = playerX - backMargin;
			}

			GameScreen.cameraY = viewY;
		} else {
			int clampedX = clamp(viewX, GameScreen.minX, GameScreen.maxX);
			GameScreen.cameraX += easeStep(clampedX - GameScreen.cameraX);
			int clampedY = clamp(viewY, GameScreen.minY, GameScreen.maxY);
			GameScreen.cameraY += easeStep(clampedY - GameScreen.cameraY);
		}

		// The final clamp overrides the margin limits wherever they would push the view past the
		// level edges.
		if (GameScreen.cameraX > GameScreen.maxX) {
			GameScreen.cameraX = GameScreen.maxX;
		}

		if (GameScreen.cameraY > GameScreen.maxY) {
			GameScreen.cameraY = GameScreen.maxY;
		}

		if (GameScreen.cameraX < GameScreen.minX) {
			GameScreen.cameraX = GameScreen.minX;
		}

		if (GameScreen.cameraY < GameScreen.minY) {
			GameScreen.cameraY = GameScreen.minY;
		}
	}

	/**
	 * Linear scan of spriteList for the first object whose scriptId equals id; negative ids return
	 * null without scanning.
	 */
	public static GameObject findSpriteById(int id) {
		if (id < 0) {
			return null;
		}

		for (int i = 0; i < GameScreen.spriteCount; ++i) {
			GameObject obj;
			if ((obj = GameScreen.spriteList[i]) != null
					&& obj.scriptId == id) {
				return obj;
			}
		}

		return null;
	}

	/**
	 * Shifts arr[idx..count-1] up one place and stores obj at idx; an idx outside the array is
	 * ignored. The caller must keep count below arr.length, since arr[count] is written.
	 */
	private static void insertAt(GameObject[] arr, GameObject obj, int idx,
			int count) {
		if (idx >= 0 && idx < arr.length) {
			for (int i = count; i > idx; --i) {
				arr[i] = arr[i - 1];
			}

			arr[idx] = obj;
		}
	}

	/**
	 * Records the checkpoint that restartLevel(1) restores: kill count, level, a player snapshot
	 * with x and y replaced when both differ from -1, the camera in a 9-slot array, and a
	 * spriteFlags mark on every entry already released (bit 4) so the rollback keeps those gone. A
	 * sound plays only in state 13, which stepState routes to runGameplay.
	 */
	public static void saveCheckpoint(int x, int y) {
		GameScreen.savedKillCount = GameScreen.killCount;
		GameScreen.savedLevel = GameScreen.currentLevel;
		GameScreen.savedSnapshot = GameObject.player.saveState();
		if (x != -1 && y != -1) {
			GameScreen.savedSnapshot[1] = x;
			GameScreen.savedSnapshot[2] = y;
		}

		for (int i = 0; i < 660; ++i) {
			if (GameScreen.spriteData[i] != null
					&& (GameScreen.spriteData[i][0] & 4) != 0) {
				GameScreen.spriteFlags[i] = 1;
			}
		}

		GameScreen.savedCamera = new int[9];
		GameScreen.savedCamera[0] = GameScreen.cameraMode;
		GameScreen.savedCamera[1] = GameScreen.cameraX;
		GameScreen.savedCamera[2] = GameScreen.cameraY;
		GameScreen.savedCamera[3] = GameScreen.scrollPosA;
		GameScreen.savedCamera[4] = GameScreen.scrollPosB;
		GameScreen.savedCamera[6] = GameScreen.maxX;
		GameScreen.savedCamera[8] = GameScreen.maxY;
		GameScreen.savedCamera[5] = GameScreen.minX;
		GameScreen.savedCamera[7] = GameScreen.minY;
		if (GameScreen.state == 13) {
			GameScreens.playSound(0, 10, false);
		}

	}

	// tiles are packed four to a byte, two bits each
	static int getTile(int col, int row) {
		// Returns the 2-bit tile code of a map cell: col 5, row 2 on a 10-wide map is index 25,
		// byte 6, shift 2, so bits 2 and 3 of that byte. Cells outside the map read as 1, and an
		// exception while reading the packed data reads as 0.
		if (col >= 0 && col < GameScreen.mapWidth
				&& row >= 0 && row < GameScreen.mapHeight) {
			int idx = col + row
					* GameScreen.mapWidth;

			try {
				int shift = idx % 4 << 1;
				return (GameScreen.tileData[idx >> 2] & 3 << shift) >> shift;
			} catch (Exception e) {
				return 0;
			}
		}
		return 1;
	}

	/**
	 * Decides whether updateWorld inserts an object into the draw list, following isActive but
	 * with the 0x80000000 latch and visibility bit 1 instead of bit 2. An object that fails the
	 * flag and visibility tests is still drawn when its type is 65547.
	 */
	private static boolean shouldDraw(GameObject obj) {
		if (obj.type == 44 || obj.type == 42
				|| obj.type == 65551) {
			obj.flags |= 0x80000000;
			return true;
		} else if ((obj.flags & 0x40000) != 0) {
			return false;
		} else if (obj.visibility == 0) {
			return false;
		} else if ((obj.flags & 0x80000000) != 0) {
			return true;
		} else if ((obj.flags & 0x200000) == 0 && obj.type != 44
				|| (obj.visibility & 1) == 0 && (obj.flags & 0x400000) == 0) {
			return obj.type == 65547;
		} else {
			return true;
		}
	}

	/**
	 * Advances the current cutscene section by one frame: eases the scripted camera point, updates
	 * the script objects, then executes opcodes until the section ends or a wait returns. Each
	 * opcode is one byte followed by its operands; shorts and ints come from readShort and
	 * readInt, single bytes are read unsigned, and an opcode the switch does not list consumes
	 * only its own byte.
	 */
	static void runScript() {
		// Reaching the end with no wait pending ends the cutscene; a wait still pending is counted
		// down first.
		if (GameScreen.scriptCursor == GameScreen.scriptEnd
				&& GameScreen.waitTicks == 0) {
			endCutscene();
			return;
		}

		// Each call moves the smoothed point 1/easeFrames of the way to the target, which is
		// linear: from 0 toward 1000 over 4 frames it gives 250, 500, 750, then 1000.
		if (GameScreen.easeFrames > 0) {
			GameScreen.smoothX = ((GameScreen.easeFrames - 1)
					* GameScreen.smoothX + GameScreen.targetX)
					/ GameScreen.easeFrames;
			GameScreen.smoothY = ((GameScreen.easeFrames - 1)
					* GameScreen.smoothY + GameScreen.targetY)
					/ GameScreen.easeFrames;
			--GameScreen.easeFrames;
		}

		// Objects flagged 0x20000000 are frozen. params[0] and params[1], set by opcode 31, act as
		// a per-frame velocity in fixed point, and objects flagged 0x8000000 are disposed through
		// ObjectControl once their animation finishes, with the animation rewound.
		for (int i = 0; i < 40; ++i) {
			GameObject obj;
			if ((obj = GameScreen.objects[i]) != null
					&& (obj.flags & 0x20000000) == 0) {
				obj.update(GameScreen.frameTime);
				if (obj.params != null
						&& (obj.params[0] != 0 || obj.params[1] != 0)) {
					obj.x += obj.params[0];
					obj.y += obj.params[1];
					obj.updateBounds();
				}

				if ((obj.flags & 0x8000000) != 0 && obj.isAnimationDone()) {
					ObjectControl.dispose(obj);
					obj.animFrame = 0;
					obj.animTimer = 0;
				}
			}
		}

		do {
			// While a hold from command 26 or 27 is pending and the dialog still shows, each
			// expired wait is re-armed with holdTicks, so the script stays paused until the dialog
			// closes; skipping bypasses this. When the wait finally runs out, both the hold and
			// the dialog flag are cleared.
			if (GameScreen.pendingHold && GameScreen.waitTicks <= 0
					&& GameScreen.dialogShowing && !GameScreen.cutsceneSkipping) {
				GameScreen.waitTicks = GameScreen.holdTicks;
			}

			// A wait costs one call per tick; returning leaves the cursor on the next opcode.
			if (GameScreen.waitTicks > 0) {
				--GameScreen.waitTicks;
				return;
			}

			if (GameScreen.pendingHold) {
				GameScreen.pendingHold = false;
				GameScreen.dialogShowing = false;
			}

			// Guards a cursor already at or past scriptEnd, since the loop condition only tests
			// for equality.
			if (GameScreen.scriptCursor >= GameScreen.scriptEnd) {
				return;
			}

			int opStart = GameScreen.scriptCursor;
			byte opcode = GameScreen.script[GameScreen.scriptCursor++];
			++GameScreen.opCount;
			switch (opcode) {
			// 11: camera target x and y in pixels plus an easing frame count; a count of zero
			// snaps the smoothed point at once.
			case 11: {
				short x = GameScreen.readShort(
						GameScreen.script,
						GameScreen.scriptCursor);
				GameScreen.scriptCursor += 2;
				short y = GameScreen.readShort(
						GameScreen.script,
						GameScreen.scriptCursor);
				GameScreen.scriptCursor += 2;
				int frames = GameScreen.script[GameScreen.scriptCursor++] & 255;
				GameScreen.targetX = x << 8;
				GameScreen.targetY = y << 8;
				if (frames == 0) {
					GameScreen.smoothX = GameScreen.targetX;
					GameScreen.smoothY = GameScreen.targetY;
				}

				GameScreen.easeFrames = frames;
				break;
			}
			// 21: creates a script object in the given slot from kind, x, y and layer; the byte
			// after the slot is skipped.
			case 21: {
				int slot = GameScreen.script[GameScreen.scriptCursor++] & 255;
				GameScreen.scriptCursor++;
				int kind = GameScreen.script[GameScreen.scriptCursor++] & 255;
				short x = GameScreen.readShort(
						GameScreen.script,
						GameScreen.scriptCursor);
				GameScreen.scriptCursor += 2;
				short y = GameScreen.readShort(
						GameScreen.script,
						GameScreen.scriptCursor);
				GameScreen.scriptCursor += 2;
				int layer = GameScreen.script[GameScreen.scriptCursor++] & 255;
				GameScreen.objects[slot] = new GameObject(kind, x, y, layer);
				break;
			}
			case 22: {
				int slot = GameScreen.script[GameScreen.scriptCursor++] & 255;
				GameScreen.objects[slot] = null;
				break;
			}
			// 23 and 24 set and clear an object's flag bits from a 4-byte mask.
			case 23: {
				int slot = GameScreen.script[GameScreen.scriptCursor++] & 255;
				int mask = GameScreen.readInt(GameScreen.script,
						GameScreen.scriptCursor);
				GameScreen.scriptCursor += 4;
				GameScreen.objects[slot].flags |= mask;
				break;
			}
			case 24: {
				int slot = GameScreen.script[GameScreen.scriptCursor++] & 255;
				int mask = GameScreen.readInt(GameScreen.script,
						GameScreen.scriptCursor);
				GameScreen.scriptCursor += 4;
				GameScreen.objects[slot].flags &= ~mask;
				break;
			}
			// 25: animation and follow-up animation, 255 meaning none; with both none only
			// loopMode returns to 0, otherwise both are set and loopMode becomes -1.
			case 25: {
				int slot = GameScreen.script[GameScreen.scriptCursor++] & 255;
				int animation;
				if ((animation = GameScreen.script[GameScreen.scriptCursor++] & 255) == 255) {
					animation = -1;
				}

				int nextAnimation;
				if ((nextAnimation = GameScreen.script[GameScreen.scriptCursor++] & 255) == 255) {
					nextAnimation = -1;
				}

				if (animation < 0 && nextAnimation < 0) {
					GameScreen.objects[slot].loopMode = 0;
					break;
				}

				GameScreen.objects[slot].setAnimation(animation, 0);
				GameScreen.objects[slot].setNextAnimation(nextAnimation);
				GameScreen.objects[slot].loopMode = -1;
				break;
			}
			case 26: {
				int slot = GameScreen.script[GameScreen.scriptCursor++] & 255;
				int animation = GameScreen.script[GameScreen.scriptCursor++] & 255;
				GameScreen.objects[slot].setAnimation(animation, 0);
				break;
			}
			// 27: the animation number is the operand plus a script variable set earlier by opcode
			// 46.
			case 27: {
				int slot = GameScreen.script[GameScreen.scriptCursor++] & 255;
				int animation = GameScreen.script[GameScreen.scriptCursor++] & 255;
				int varIndex = GameScreen.script[GameScreen.scriptCursor++] & 255;
				GameScreen.objects[slot].setAnimation(animation
						+ GameScreen.scriptVars[varIndex],
						0);
				break;
			}
			case 29: {
				int slot = GameScreen.script[GameScreen.scriptCursor++] & 255;
				ObjectControl.dispose(GameScreen.objects[slot]);
				break;
			}
			case 30: {
				int slot = GameScreen.script[GameScreen.scriptCursor++] & 255;
				short x = GameScreen.readShort(
						GameScreen.script,
						GameScreen.scriptCursor);
				GameScreen.scriptCursor += 2;
				short y = GameScreen.readShort(
						GameScreen.script,
						GameScreen.scriptCursor);
				GameScreen.scriptCursor += 2;
				GameScreen.objects[slot].x = x << 8;
				GameScreen.objects[slot].y = y << 8;
				break;
			}
			// 31: velocity in pixels per frame, stored in fixed point in params, which is created
			// with two slots when absent; the update loop above applies it each call.
			case 31: {
				int slot = GameScreen.script[GameScreen.scriptCursor++] & 255;
				short vx = GameScreen.readShort(
						GameScreen.script,
						GameScreen.scriptCursor);
				GameScreen.scriptCursor += 2;
				short vy = GameScreen.readShort(
						GameScreen.script,
						GameScreen.scriptCursor);
				GameScreen.scriptCursor += 2;
				if (GameScreen.objects[slot].params == null) {
					GameScreen.objects[slot].params = new int[2];
				}

				GameScreen.objects[slot].params[0] = vx << 8;
				GameScreen.objects[slot].params[1] = vy << 8;
				break;
			}
			case 33: {
				int slot = GameScreen.script[GameScreen.scriptCursor++] & 255;
				int value = GameScreen.script[GameScreen.scriptCursor++] & 255;
				GameScreen.objects[slot].subState = value;
				break;
			}
			case 41: {
				// waits until the object's animation has finished
				int slot = GameScreen.script[GameScreen.scriptCursor++] & 255;
				// Rewinds to the opcode and undoes the count so the same test repeats on the next
				// call; cutsceneSkipping lets it pass at once.
				if (!GameScreen.objects[slot].isAnimationDone()
						&& !GameScreen.cutsceneSkipping) {
					GameScreen.scriptCursor = opStart;
					--GameScreen.opCount;
					return;
				}
				break;
			}
			// 42: waits the given number of calls, 0 to 255.
			case 42:
				GameScreen.waitTicks = GameScreen.script[GameScreen.scriptCursor++] & 255;
				break;
			// 43: a command byte and an argument byte. Command 0 controls the player, 4 the
			// letterbox, 3 and 6 activate or deactivate the sprite with that scriptId, 12 to 14
			// start fades, 24, 25 and 31 open dialogs for targets 1, 2 and 3, 26 holds for the
			// argument's tick count, and other commands do nothing.
			case 43: {
				int command = GameScreen.script[GameScreen.scriptCursor++] & 255;
				int arg = GameScreen.script[GameScreen.scriptCursor++] & 255;
				if (command == 0) {
					switch (arg) {
					case 0:
						PlayerVehicle.messageCode = 0;
						PlayerVehicle.messageTimer = 0;
						break;
					// 1 shows message code 294270 with timer -1, clears every key and resets the
					// player through ObjectControl.
					case 1:
						PlayerVehicle.messageCode = 294270;
						PlayerVehicle.messageTimer = -1;
						clearKeys(-1);
						ObjectControl.reset(
								GameObject.player, 0, true);
						break;
					case 2:
						GameObject.player.flags &= ~0x800000;
						break;
					// 3 sets flag 0x800000 and stops the player; 2 and 4 clear that flag again, 4
					// also clearing the message.
					case 3:
						GameObject.player.flags |= 0x800000;
						GameObject.player.speedX = 0;
						GameObject.player.speedY = 0;
						break;
					case 4:
						PlayerVehicle.messageCode = 0;
						GameObject.player.flags &= ~0x800000;
						break;
					case 5:
						GameObject.player.beginScriptedMove();
						break;
					case 6:
						GameObject.player.endScriptedMove();
						break;
					default:
						break;
					}
				} else if (command == 4) {
					// Arguments 1 and 4 show a bar of height 75 or 24 at once; 2 and 5 let drawHud
					// shrink letterboxSize to zero and then turn the letterbox off; 3 and 6 let
					// drawHud grow it to letterboxHeight and then switch to mode 1. Argument 6
					// reuses mode 3 with height 24.
					switch (arg) {
					case 0:
						GameScreen.letterboxMode = 0;
						GameScreen.letterboxHeight = 0;
						GameScreen.letterboxSize = 0;
						break;
					case 1:
						GameScreen.letterboxHeight = 75;
						GameScreen.letterboxMode = 1;
						GameScreen.letterboxSize = 75;
						break;
					case 2:
						GameScreen.letterboxHeight = 75;
						GameScreen.letterboxMode = 2;
						break;
					case 3:
						GameScreen.letterboxHeight = 75;
						GameScreen.letterboxMode = 3;
						break;
					case 4:
						GameScreen.letterboxHeight = 24;
						GameScreen.letterboxMode = 4;
						GameScreen.letterboxSize = 24;
						break;
					case 5:
						GameScreen.letterboxHeight = 24;
						GameScreen.letterboxMode = 5;
						break;
					case 6:
						GameScreen.letterboxHeight = 24;
						GameScreen.letterboxMode = 3;
						break;
					default:
						break;
					}
				} else if (command == 3) {
					GameScreen.setSoftkeys(-1, -1, true);
					GameScreen.redrawHud = true;
					GameScreen.redrawBackground = true;
					GameObject target;
					if ((target = findSpriteById(arg)) != null) {
						target.activate();
					}
				} else if (command == 6) {
					GameObject target;
					if ((target = findSpriteById(arg)) != null) {
						target.deactivate();
					}
				} else if (command == 12) {
					// Fade modes are stepped in updateWorld: 2 raises fadeLevel to 60 then becomes
					// mode 1, and 3 lowers it to 0 then becomes mode 0; command 12 jumps straight
					// to mode 1 at level 80.
					GameScreen.fadeMode = 1;
					GameScreen.fadeLevel = 80;
				} else if (command == 13) {
					GameScreen.fadeMode = 3;
				} else if (command == 14) {
					GameScreen.fadeMode = 2;
				} else if (command == 2) {
					GameScreen.cameraMode = arg;
					GameScreen.cameraShift = 0;
					GameScreen.redrawBackground = true;
					GameScreen.redrawHud = true;
				} else if (command == 10) {
					PlayerVehicle.moveToCheckpoint(arg);
				} else if (command == 21) {
					// 21 moves the lead vehicle to a script object's position, puts it in state 13
					// and sets its params[10] to 1.
					GameObject.leadVehicle.x = GameScreen.objects[arg].x;
					GameObject.leadVehicle.y = GameScreen.objects[arg].y;
					GameObject.leadVehicle.state = 13;
					GameObject.leadVehicle.params[10] = 1;
				} else if (command == 19) {
					// 19 offers or withdraws skipping; updateWorld only skips while skipOffered is
					// true.
					if (arg == 0) {
						GameScreen.skipOffered = false;
						GameScreen.setSoftkeys(-1, -1, true);
					} else if (arg == 1) {
						GameScreen.skipOffered = true;
						GameScreen.setSoftkeys(-1, 162, true);
					}
				} else if (command == 18) {
					if (arg == 0) {
						GameObject.player.params[19] = 1;
					} else if (arg == 1) {
						GameObject.player.params[19] = 0;
					}
				} else if (command == 7) {
					GameScreen.playTrack(arg);
				} else if (command == 20) {
					if (arg == 0) {
						GameScreen.shakeEnabled = false;
					} else if (arg == 1) {
						GameScreen.redrawHud = true;
						GameScreen.redrawBackground = true;
						GameScreen.shakeEnabled = true;
					}
				} else if (command == 22) {
					startShake(0, 3, arg);
				} else if (command == 23) {
					GameObject.player.setPose(arg);
				} else if (command == 24) {
					showDialog(1, arg);
				} else if (command == 25) {
					showDialog(2, arg);
				} else if (command == 31) {
					showDialog(3, arg);
				} else if (command == 26) {
					GameScreen.waitTicks = arg;
					GameScreen.holdTicks = arg;
					GameScreen.pendingHold = true;
				} else if (command == 27) {
					// 27 turns an existing dialog projectile back by reversing its velocity and
					// marks it done; drawHud releases it once projectileTicks reaches 16 again and
					// then clears the hold. Without a projectile it only closes the dialog.
					if (GameScreen.projectile != null) {
						GameScreen.projectileDone = true;
						GameScreen.projectile.speedX = -GameScreen.projectile.speedX;
						GameScreen.projectile.speedY = -GameScreen.projectile.speedY;
						GameScreen.projectileTicks = 0;
						GameScreen.waitTicks = GameScreen.holdTicks;
						GameScreen.pendingHold = true;
						GameScreen.dialogShowing = true;
					} else {
						GameScreen.dialogShowing = false;
					}
				}
				break;
			}
			// 46: sets a script variable to an unsigned byte value for opcode 27.
			case 46: {
				int varIndex = GameScreen.script[GameScreen.scriptCursor++] & 255;
				int value = GameScreen.script[GameScreen.scriptCursor++] & 255;
				GameScreen.scriptVars[varIndex] = value;
				break;
			}
			default:
				break;
			}
		} while (GameScreen.scriptCursor != GameScreen.scriptEnd);
	}

	/**
	 * Opens a dialog for target 1 or 2, a script object, or target 3, a projectile spawned near
	 * the player; works out where the box starts, builds the text with a speaker header and splits
	 * it into two-line pages. drawHud then grows the box from that start toward the top-left
	 * corner and draws pages[dialogPageIndex].
	 */
	private static void showDialog(int target, int messageId) {
		GameScreen.dialogTarget = target;
		GameScreen.dialogMessage = messageId;
		GameScreen.dialogShowing = true;
		GameScreen.projectileDone = false;
		// The start is the speaker's screen pixel minus Painter's offsets and 7 pixels up; past x
		// 200 it moves 48 pixels left.
		if (GameScreen.dialogTarget < 3
				&& GameScreen.objects[GameScreen.dialogTarget] != null) {
			GameScreen.dialogX = (GameScreen.objects[GameScreen.dialogTarget].x >> 8)
					- Painter.offsetX(1);
			GameScreen.dialogY = (GameScreen.objects[GameScreen.dialogTarget].y >> 8)
					- Painter.offsetY(1) - 7;
			if (GameScreen.dialogX > 200) {
				GameScreen.dialogX -= 48;
			}
		} else if (GameScreen.dialogTarget == 3) {
			// A new projectile starts 20 pixels above the player moving 2 pixels right and up per
			// tick, and the box waits for projectileTicks to reach 16; with a projectile already
			// present the ticks are set to 16 so the box appears at once.
			if (GameScreen.projectile == null) {
				GameScreen.projectile = Effects.spawn(
						68,
						41,
						GameObject.player.x >> 8,
						(GameObject.player.y >> 8) - 20, null);
				GameScreen.projectile.speedX = 512;
				GameScreen.projectile.speedY = -512;
				GameScreen.projectile.depth = GameObject.player.depth;
				GameScreen.projectile.flags |= 0xc0000000;
				GameScreen.projectile.setAnimation(1, 6);
				GameScreen.projectileTicks = 0;
			} else {
				GameScreen.projectileTicks = 16;
			}

			GameScreen.dialogX = (GameScreen.projectile.x >> 8)
					- Painter.offsetX(1);
			GameScreen.dialogY = (GameScreen.projectile.y >> 8)
					- Painter.offsetY(1) - 7;
			if (GameScreen.dialogX > 200) {
				GameScreen.dialogX -= 48;
			}
		}

		// dx and dy bring the box to 0,0 in about seven steps while drawHud widens it by 43 and
		// heightens it by 3 per step: from 48 by 24, seven steps give 349 by 45, after which
		// drawHud sets the full 355 by 50.
		GameScreen.dialogDx = (0 - GameScreen.dialogX) / 7;
		GameScreen.dialogDy = (0 - GameScreen.dialogY) / 7;
		GameScreen.dialogW = 48;
		GameScreen.dialogH = 24;
		// Header strings 234 to 237 are chosen by target, and target 1 uses 235 only when
		// inputMask bit 1 is set. Header and message are joined with the literal sequences \0 and
		// \1 and upper-cased.
		String text = new StringBuffer()
				.append("\\0")
				.append(GameScreen
						.getString(234)
						.toUpperCase())
				.append(" \\1")
				.append(GameScreen
						.getString(messageId)
						.toUpperCase())
				.toString();
		if (GameScreen.dialogTarget == 1
				&& (PlayerVehicle.inputMask & 1) != 0) {
			text = new StringBuffer()
					.append("\\0")
					.append(GameScreen
							.getString(235)
							.toUpperCase())
					.append(" \\1")
					.append(GameScreen
							.getString(messageId)
							.toUpperCase())
					.toString();
		} else if (GameScreen.dialogTarget == 2) {
			text = new StringBuffer()
					.append("\\0")
					.append(GameScreen
							.getString(237)
							.toUpperCase())
					.append(" \\1")
					.append(GameScreen
							.getString(messageId)
							.toUpperCase())
					.toString();
		} else if (GameScreen.dialogTarget == 3) {
			text = new StringBuffer()
					.append("\\0")
					.append(GameScreen
							.getString(236)
							.toUpperCase())
					.append(" \\1")
					.append(GameScreen
							.getString(messageId)
							.toUpperCase())
					.toString();
		}

		GameScreen.textLine = GameScreen.fonts[0]
				.wrap(text,
						GameScreen.screenWidthValue() - 55);
		int textStart = 0;
		int newlineIndex = 0;
		int lineCount = 0;

		// Counts lines by newlines, ignoring a newline that ends the text: three lines separated
		// by two newlines count 3, and a trailing newline adds none.
		do {
			++lineCount;
			if ((newlineIndex = GameScreen.textLine.indexOf(10, newlineIndex)) >= 0
					&& newlineIndex != GameScreen.textLine.length() - 1) {
				newlineIndex++;
			} else {
				newlineIndex = -1;
			}
		} while (newlineIndex >= 0);

		// two lines per page
		int pageCount;
		// Odd counts round up: 5 lines make 3 pages.
		String[] pages = new String[pageCount = (lineCount >> 1) + lineCount % 2];

		for (int i = 0; i < pageCount; ++i) {
			pages[i] = "";
		}

		int cursor = 0;

		// Each page takes up to two lines, each followed by a newline; the last line runs to the
		// end of the text and closes its page early.
		for (int pageIndex = 0; pageIndex < pageCount; ++pageIndex) {
			int lineOnPage = 0;
			do {
				lineOnPage++;
				if ((cursor = GameScreen.textLine.indexOf(10, cursor)) >= 0
						&& cursor != GameScreen.textLine.length() - 1) {
					pages[pageIndex] = new StringBuffer()
							.append(pages[pageIndex])
							.append(GameScreen.textLine
									.substring(textStart, cursor))
							.append('\n').toString();
					cursor++;
					textStart = cursor;
				} else {
					cursor = GameScreen.textLine.length();
					pages[pageIndex] = new StringBuffer().append(pages[pageIndex]).append(
							GameScreen.textLine.substring(textStart, cursor)).toString();
					lineOnPage = 2;
				}
			} while (lineOnPage < 2);
		}

		GameScreen.pages = pages;
		GameScreen.dialogPageIndex = 0;
		GameScreen.dialogPageCount = GameScreen.pages.length;
	}

	/**
	 * Runs one gameplay frame: rebuilds the draw and update lists, spawns sprites from zones,
	 * sprite data and effect data near the player, applies physics and updates, then steps the
	 * fade. Any exception ends the frame silently, leaving the lists as far as they were built.
	 */
	public static void updateWorld() {
		try {
			GameScreen.drawCount = 0;
			GameScreen.updateCount = 0;
			if (GameScreen.cutsceneActive) {
				// Skipping needs skipOffered together with either the key mask 65536 being
				// consumed or the skipCutscenes setting. Otherwise the script objects are prepared
				// and offered to the draw list in reverse slot order.
				if (GameScreen.skipOffered
						&& GameScreen.consumeKey(65536, true)
						|| GameScreen.skipCutscenes
								&& GameScreen.skipOffered) {
					skipCutscene();
					clearKeys(-1);
				} else {
					for (int i = 39; i >= 0; --i) {
						GameObject object;
						if ((object = GameScreen.objects[i]) != null) {
							object.prepare();
							if (shouldDraw(object)) {
								insert(object);
							}
						}
					}
				}
			}

			// A zone spawns when the player is strictly inside its rectangle, with columns 4 and 5
			// the corner and 7 and 8 the size in pixels, and its state word has neither bit 4 nor
			// bit 2.
			if (GameScreen.zoneCount > 0) {
				for (int i = 0; i < GameScreen.zoneCount; ++i) {
					short[] zone;
					if ((zone = GameScreen.zones[i]) != null) {
						int zoneX = zone[4] << 8;
						int zoneY = zone[5] << 8;
						int zoneW = zone[7] << 8;
						int zoneH = zone[8] << 8;
						if (GameObject.player.x < zoneX + zoneW
								&& GameObject.player.x > zoneX
								&& GameObject.player.y < zoneY + zoneH
								&& GameObject.player.y > zoneY
								&& (zone[0] & 4) == 0
								&& (zone[0] & 2) == 0) {
							GameScreen.spawnFromData(-1, zone);
						}
					}
				}
			}

			// binary search for a sprite near the player, then spawn visible neighbours on both sides
			short[][] data = GameScreen.spriteData;
			// The search halves toward the player, steps forward past null entries and stops after
			// count iterations. Once an entry within one screen width of the player is found, the
			// next iteration walks from it leftward and then rightward while entries stay within a
			// screen width, or within the limit object's bounds when those reach further, spawning
			// each within a screen height that is not type 106 and has neither bit 4 nor bit 2.
			int count = GameScreen.spriteDataCount;
			int left = 0;
			int right = count - 1;
			int mid = count >> 1;
			int iterations = 0;
			int centerIndex = -1;

			do {
				++iterations;
				short[] entry;
				if ((entry = data[mid]) != null) {
					if (centerIndex != -1) {
						int entryX = entry[4] << 8;
						int entryY = entry[5] << 8;
						boolean inRange = entryX - GameObject.player.x > -(GameScreen.screenWidth << 8);
						if (GameObject.limitObject != null) {
							int edge = GameObject.player.x - (GameScreen.screenWidth << 8);
							inRange = entryX > (GameObject.limitObject.params[0] < edge ? GameObject.limitObject.params[0] : edge);
						}

						while (inRange) {
							if (entry[2] != 106
									&& entryY - GameObject.player.y > -(GameScreen.screenHeight << 8)
									&& entryY - GameObject.player.y < GameScreen.screenHeight << 8
									&& (entry[0] & 4) == 0
									&& (entry[0] & 2) == 0) {
								GameScreen.spawnFromData(mid, entry);
							}

							if (--mid < 0) {
								break;
							}

							if ((entry = data[mid]) != null) {
								entryX = entry[4] << 8;
								entryY = entry[5] << 8;
							}

							inRange = entryX - GameObject.player.x > -(GameScreen.screenWidth << 8);
							if (GameObject.limitObject != null) {
								int edge = GameObject.player.x - (GameScreen.screenWidth << 8);
								inRange = entryX > (GameObject.limitObject.params[0] < edge ? GameObject.limitObject.params[0] : edge);
							}
						}

						int index = centerIndex;
						short[] nextEntry;
						int nextX = (nextEntry = data[index])[4] << 8;
						int nextY = nextEntry[5] << 8;
						boolean nextInRange = nextX - GameObject.player.x < GameScreen.screenWidth << 8;
						if (GameObject.limitObject != null) {
							int edge = GameObject.player.x + (GameScreen.screenWidth << 8);
							nextInRange = nextX < (GameObject.limitObject.params[2] > edge ? GameObject.limitObject.params[2] : edge);
						}

						while (nextInRange) {
							if (nextEntry[2] != 106
									&& nextY - GameObject.player.y > -(GameScreen.screenHeight << 8)
									&& nextY - GameObject.player.y < GameScreen.screenHeight << 8
									&& (nextEntry[0] & 4) == 0
									&& (nextEntry[0] & 2) == 0) {
								GameScreen.spawnFromData(index, nextEntry);
							}

							index++;
							if (index > count - 1) {
								break;
							}

							if ((nextEntry = data[index]) != null) {
								nextX = nextEntry[4] << 8;
								nextY = nextEntry[5] << 8;
							}

							nextInRange = nextX - GameObject.player.x < GameScreen.screenWidth << 8;
							if (GameObject.limitObject != null) {
								int edge = GameObject.player.x + (GameScreen.screenWidth << 8);
								nextInRange = nextX < (GameObject.limitObject.params[2] > edge ? GameObject.limitObject.params[2] : edge);
							}
						}
						break;
					}

					int entryX = entry[4] << 8;
					// A player more than a screen width right of the entry moves the search up,
					// more than a width left moves it down, otherwise the entry becomes the
					// centre. With count 9, mid starts at 4 and becomes (4 + 8) >> 1 = 6 when the
					// player is far to the right.
					if (GameObject.player.x - entryX > GameScreen.screenWidth << 8) {
						left = mid;
						mid = mid + right >> 1;
					} else if (GameObject.player.x - entryX < -(GameScreen.screenWidth << 8)) {
						right = mid;
						mid = left + right >> 1;
					} else {
						centerIndex = mid;
					}
				} else {
					mid++;
				}
			} while (iterations < count);

			// Effect entries spawn when less than a screen width to the right of the player, with
			// no left limit, and either of one of the listed kinds or within a screen height and
			// free of bits 4 and 2.
			if (GameScreen.effectCount > 0) {
				for (int i = 0; i < 40; ++i) {
					short[] effect;
					if ((effect = GameScreen.effectData[i]) != null) {
						int effectX = effect[4] << 8;
						int effectY = effect[5] << 8;
						short kind;
						if (effectX - GameObject.player.x < GameScreen.screenWidth << 8
								&& ((kind = effect[2]) == 44 || kind == 65550 || kind == 65551
										|| effectY - GameObject.player.y > -(GameScreen.screenHeight << 8)
										&& effectY - GameObject.player.y < GameScreen.screenHeight << 8
										&& (effect[0] & 4) == 0 && (effect[0] & 2) == 0)) {
							GameScreen.spawnFromData(i, effect);
						}
					}
				}
			}

			// The player is inserted into the draw list and handed to addEntry before any other
			// sprite; the others follow in spriteList order.
			insert(GameObject.player);
			GameScreens.addEntry(GameObject.player);

			for (int i = 0; i < GameScreen.spriteCount; ++i) {
				GameObject obj;
				if ((obj = GameScreen.spriteList[i]) != null
						&& obj != GameObject.player) {
					obj.prepare();
					// These types, type 65537 with params[10] at 1 and type 37 with params[2] at 3
					// are forced visible on both bits 1 and 2 before the draw and activity tests.
					if (obj.type == 1073741824
							|| obj.type == 65537
							&& obj.params[10] == 1
							|| obj.type == 65550
							|| obj.type == 65551
							|| obj.type == 49
							|| obj.type == 58
							|| obj.type == 37
							&& obj.params[2] == 3) {
						obj.visibility |= 1;
						obj.visibility |= 2;
					}

					if (shouldDraw(obj)) {
						insert(obj);
					}

					// Released objects are skipped. Lead and second vehicles, the focus object,
					// type 40, type 65543 with params[2] at 1 and type 45 with positive lifeTime
					// are queued even when isActive refuses them, and they get visibility bit 2.
					if ((obj.flags & 0x40000) == 0
							&& (isActive(obj)
									|| obj == GameObject.leadVehicle
									|| obj == GameScreen.focusObject
									|| obj == GameObject.secondVehicle
									|| obj.type == 40
									|| obj.type == 65543
									&& obj.params[2] == 1 || obj.type == 45
									&& obj.lifeTime > 0)) {
						if (obj == GameObject.leadVehicle
								|| obj == GameScreen.focusObject
								|| obj == GameObject.secondVehicle
								|| obj.type == 40
								|| obj.type == 65543
								&& obj.params[2] == 1 || obj.type == 45
								&& obj.lifeTime > 0) {
							obj.visibility |= 2;
						}

						GameScreens.addEntry(obj);
					}
				}
			}

			// Physics runs in two passes so objects of type Integer.MIN_VALUE apply theirs after
			// all other objects.
			for (int i = 0; i < GameScreen.updateCount; ++i) {
				GameObject obj2;
				if ((obj2 = GameScreen.updateList[i]).type != Integer.MIN_VALUE) {
					obj2.applyPhysics();
				}
			}

			for (int i = 0; i < GameScreen.updateCount; ++i) {
				GameObject obj2;
				if ((obj2 = GameScreen.updateList[i]).type == Integer.MIN_VALUE) {
					obj2.applyPhysics();
				}
			}

			// The player in state 7 and types 42, 43, 47 and 57 get physics but no update call.
			for (int i = 0; i < GameScreen.updateCount; ++i) {
				if ((GameScreen.updateList[i] != GameObject.player || GameScreen.updateList[i].state != 7)
						&& GameScreen.updateList[i].type != 42
						&& GameScreen.updateList[i].type != 43
						&& GameScreen.updateList[i].type != 47
						&& GameScreen.updateList[i].type != 57) {
					GameScreen.updateList[i].update(GameScreen.frameTime);
				}
			}

			// The returns here only leave the method; the fade is the last step of the frame.
			switch (GameScreen.fadeMode) {
			case 2:
				if (GameScreen.fadeLevel < 60) {
					++GameScreen.fadeLevel;
					return;
				}
				GameScreen.fadeMode = 1;
				return;
			case 3:
				if (GameScreen.fadeLevel > 0) {
					--GameScreen.fadeLevel;
					return;
				}
				GameScreen.fadeMode = 0;
				return;
			default:
				return;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs one phase of the current screen state. In the cases handled inline, phase 0 sets the
	 * state up, 1 handles input and timers, 2 draws and 3 releases resources; other states are
	 * delegated to GameScreen, GameScreens or instance methods. Screens change through
	 * pendingState, pendingSub, pendingParam and setPendingScreen rather than directly. The debug
	 * overlay runs after every call, and any exception ends the call silently.
	 */
	public static void stepState(GameScreen instance, int phase) {
		try {
			switch (GameScreen.state) {
			case 1:
				instance.updateState(phase);
				break;
			case 2: {
				try {
					if (phase == 0) {
						instance.loadStep = 0;
					}

					// Phase 1 loads in steps, one per call: the first opens a pack and loads both
					// splash images, the second loads saved progress and the sprite sheet, the
					// third the arrow images, the fourth calls stopAll; loadStep keeps counting
					// past 3.
					if (phase == 1) {
						switch (instance.loadStep) {
						case 0:
							GameScreen.openPack("/4");
							GameScreen.splashA = loadFont(0, 1,
									true, true);
							GameScreen.splashB = loadFont(1, 1,
									true, true);
							GameScreen.drawSplash();
							GameScreen.repaint = true;
							GameScreen.loadPackEntries("/1", 0, 1);
							GameScreen.splashFlagA = false;
							GameScreen.splashFlagB = false;
							GameScreen.splashFlagC = false;
							break;
						case 1:
							loadProgress();
							GameScreen.openPack("/5");
							if (GameScreen.sprites == null) {
								GameScreen.sprites = loadFont(3, 1,
										true, true);
							}
							break;
						case 2:
							if (GameScreen.arrowImages == null) {
								GameScreen.arrowImages = loadFont(2, 1,
										true, true);
							}

							GameScreen.drawSplash();
							break;
						case 3:
							GameScreen.stopAll();
							break;
						default:
							break;
						}

						++instance.loadStep;
						// From 6000 ticks on, the device helper, the language strings and the main
						// font with its palette and character map are set up on each call.
						if (GameScreen.loadTicks >= 6000) {
							DeviceUtil.init(GloftICEA.instance, instance,
									GameScreen.screenWidthValue(),
									GameScreen.screenHeightValue());

							try {
								GameScreen.openPackAt(new StringBuffer().append("/").append(GameScreen.languageCode(0)).toString(), 0);
								splitLines(GameScreen.getString(219).toUpperCase());
								GameScreen.openPack("/2");
								GameScreen.fonts[0] = loadFont(0, 7,
										false, false);
								GameScreen.fonts[0].initPalette(0);
								short[] charMap = (short[]) GameScreen
										.loadResourceBlob(1);
								GameScreen.fonts[0].setCharMap(charMap);
								GameScreen.drawSplash();
							} catch (Exception e) {
							}
						}

						// After 18000 ticks with all four steps done and no pending state applied,
						// the loading screen is queued to lead to state 3 with parameter 0.
						if (GameScreen.loadTicks > 18000 && !GameScreens.applyPendingState()
								&& instance.loadStep >= 4) {
							GameScreen.pendingState = 3;
							GameScreen.pendingParam = 0;
							GameScreens.setPendingScreen(4);
						}
					}

					if (phase == 2) {
						// Splash timing: under 6000 ticks the first image centred on a solid fill,
						// under 12000 frame 0 of the second image, under 18000 its frame 1.
						if (GameScreen.loadTicks < 6000) {
							GameScreen.setDrawColor(-16607751);
							GameScreen.fillRect(0, 0,
									GameScreen.screenWidthValue(),
									GameScreen.screenHeightValue());
							GameScreen.splashA
									.drawFrame(
											GameScreen.screenGraphics,
											0,
											GameScreen.screenWidthValue()
													- GameScreen.splashA.frameWidth(0) >> 1,
											GameScreen.screenHeightValue()
													- GameScreen.splashA.frameHeight(0) >> 1,
											0);
						} else if (GameScreen.loadTicks < 12000) {
							GameScreen.setDrawColor(-1);
							GameScreen.fillRect(0, 0,
									GameScreen.screenWidthValue(),
									GameScreen.screenHeightValue());
							GameScreen.splashB
									.drawFrame(
											GameScreen.screenGraphics,
											0,
											GameScreen.screenWidthValue()
													- GameScreen.splashB.frameWidth(0) >> 1,
											GameScreen.screenHeightValue()
													- GameScreen.splashB.frameHeight(0) >> 1,
											0);
						} else if (GameScreen.loadTicks < 18000) {
							GameScreen.setDrawColor(-1);
							GameScreen.fillRect(0, 0,
									GameScreen.screenWidthValue(),
									GameScreen.screenHeightValue());
							GameScreen.splashB
									.drawFrame(
											GameScreen.screenGraphics,
											1,
											GameScreen.screenWidthValue()
													- GameScreen.splashB.frameWidth(1) >> 1,
											GameScreen.screenHeightValue()
													- GameScreen.splashB.frameHeight(1) >> 1,
											0);
						}

						GameScreen.repaint = false;
					}

					// Phase 3 drops both splash images.
					if (phase == 3) {
						GameScreen.splashA = null;
						GameScreen.splashB = null;
					}
					break;
				} catch (Exception e) {
					break;
				}
			}
			// Sound prompt using text screen 54: choice 1 calls setSoundFlags(true, true) and
			// plays sound 0, any other choice calls setSoundFlags(false, false); the key mask
			// 16416 then leads to state 6.
			case 3:
				if (phase == 0) {
					GameScreen.setSoftkeys(-1, -1, false);
					GameScreens.setupTextScreen(54, 1, false);
					GameScreen.promptOpen = true;
					GameScreen.fadeDirection = 1;
					GameScreen.frameTimeAcc = 0L;
				}

				if (phase == 1) {
					if (GameScreen.pendingSelect) {
						GameScreen.pendingSelect = false;
						if (GameScreen.menuId == 54) {
							if (GameScreen.confirmChoice == 1) {
								GameScreen.selectTimer = 0;
								GameScreens.setSoundFlags(true, true);
								GameScreens.playSound(0, 0, false);
							} else {
								GameScreen.selectTimer = 0;
								GameScreens.setSoundFlags(false, false);
							}
						}
					}

					if (GameScreen.consumeKey(16416, false)) {
						GameScreens.setPendingScreen(6);
					}
				}

				if (phase == 2) {
					// The logo and the prompt are drawn only once the prompt is closed; the prompt
					// text shows while bit 0x200 of the millisecond clock is set, so it is on for
					// 512 ms and off for 512 ms.
					if (GameScreen.logo != null && !GameScreen.promptOpen) {
						GameScreen.logo.drawSprite(
								GameScreen.screenGraphics,
								0, 0, 200, 119, 0, 0, 0);
					}

					// blinking "press key" text
					if (!GameScreen.promptOpen && (System.currentTimeMillis() & 0x200L) != 0L) {
						GameScreen.pressKeyText = GameScreen
								.getString(66)
								.toUpperCase();
						GameScreen.pressKeyText = GameScreen.fonts[0]
								.wrap(GameScreen.pressKeyText, 320);
						GameScreen.fonts[0].selectPalette(2);
						GameScreen.fonts[0]
								.drawWrapped(GameScreen.screenGraphics,
										GameScreen.pressKeyText,
										GameScreen
												.screenWidthValue() >> 1,
										195, 3);
					}
				}
				break;
			// Loading screen: pendingParam chooses the mode, with 8, 100 or 10 steps, and mode 1
			// also resets the pool and releases images. updateLoading advances loadCounter until
			// loadDone, after which the pending state is applied.
			case 4: {
				if (phase == 0) {
					GameScreen.isLoading = true;
					GameScreen.setSoftkeys(-1, -1, false);
					GameScreen.selectTimer = 1;
					GameScreen.selectedIndex = -1;
					GameScreen.loadDone = false;
					GameScreen.hasPending = true;
					GameScreen.loadCounter = 0;
					GameScreen.loadMode = GameScreen.pendingParam;
					GameScreen.pathBufferCount = 0;
					GameScreen.restartPending = false;
					GameScreen.pendingText = "";
					switch (GameScreen.loadMode) {
					case 0:
						GameScreen.loadTotal = 8;
						break;
					case 1:
						GameScreen.loadTotal = 100;
						GameScreens.resetPool();
						break;
					case 2:
						GameScreen.loadTotal = 10;
						break;
					default:
						break;
					}

					GameScreen.showLoadBar = true;
					GameScreen.loadBarDirty = true;
					GameScreen.loadPhase = 0;
					GameScreen.resetInput();
					GameObject.dirtyFlag = false;
					if (GameScreen.loadMode == 1) {
						GameScreens.releaseImages();
					}
				}

				// Leaving the loading screen sets pendingParam to 5.
				if (phase == 3) {
					GameScreen.pendingParam = 5;
				}

				if (phase == 1) {
					instance.updateLoading();
					if (GameScreen.loadDone) {
						GameScreens.applyPendingState();
					}
				}

				if (phase == 2 && GameScreen.showLoadBar) {
					GameScreen.setClip(0, 0,
							GameScreen.screenWidthValue(),
							GameScreen
									.screenHeightValue());
					if (GameScreen.loadBarDirty
							&& GameScreen.isLoading
							|| GameScreen.redrawAll) {
						GameScreens.drawBackground();
					}

					if (GameScreen.showLoadBar) {
						int barWidth;
						// The bar is 158 pixels scaled by progress and capped at full: counter 4
						// of 8 gives 79. Without the sprite sheet a plain rectangle bar is drawn
						// and the switch is left at once.
						if ((barWidth = 158 * GameScreen.loadCounter
								/ GameScreen.loadTotal) > 158) {
							barWidth = 158;
						}

						if (GameScreen.sprites == null) {
							GameScreen.setDrawColor(16777215);
							GameScreen.drawRect(121, 223, 158, 17);
							GameScreen.setDrawColor(9437184);
							GameScreen.fillRect(122, 224, barWidth - 2, 15);
							break;
						}

						if (GameScreen.loadMode != 0) {
							if (GameScreen.pendingParam == 1) {
								GameScreen.setDrawColor(9434879);
							} else {
								GameScreen.setDrawColor(0);
							}

							GameScreen.fillRect(158, 195, 100, 22);
							if (GameScreen.pendingParam == 1) {
								GameScreen.fonts[0]
										.drawText(GameScreen.screenGraphics,
												GameScreen
														.getString(262)
														.toUpperCase(),
												GameScreen
														.screenWidthValue() >> 1,
												10, 3);
							}

							GameScreen.fonts[0].selectPalette(0);
							GameScreen.fonts[0]
									.drawText(GameScreen.screenGraphics,
											GameScreen
													.getString(64)
													.toUpperCase(),
											(GameScreen
													.screenWidthValue() >> 1) - 14,
											206, 3);
							// The percentage is loadCounter times 100/total in integer arithmetic;
							// with 10 steps each one adds 10.
							GameScreen.fonts[0]
									.drawText(GameScreen.screenGraphics,
											new StringBuffer()
													.append("    ")
													.append(GameScreen.loadCounter
															* (100 / GameScreen.loadTotal))
													.toString(),
											(GameScreen
													.screenWidthValue() >> 1) + 30,
											206, 3);
						}

						if (GameScreen.loadMode == 1
								&& (GameScreen.isLoading || GameScreen.redrawAll)
								&& GameScreen.loadMode != 0) {
							instance.drawMenuHeader();
						}

						if (GameScreen.isLoading
								|| GameScreen.redrawAll) {
							GameScreen.sprites
									.drawSprite(GameScreen.screenGraphics, GameScreen.pendingParam == 1 ? 14
											: 13, 0,
											GameScreen.screenWidthValue() >> 1,
											223, 0, 0, 0);
							GameScreen.isLoading = false;
						}

						// The full bar sprite is revealed only as far as barWidth by clipping.
						GameScreen.setClip(121, 215, barWidth, 17);
						GameScreen.sprites.drawSprite(
								GameScreen.screenGraphics,
								15,
								0,
								GameScreen.screenWidthValue() >> 1,
								223, 0, 0, 0);
						GameScreen.setClip(0, 0,
								GameScreen.screenWidthValue(),
								GameScreen
										.screenHeightValue());
					}
				}
				break;
			}
			case 6:
				instance.runMainMenu(phase);
				break;
			// Options menu with three entries, 0 to menuCount 2, wrapping at both ends. The key
			// mask 65536 returns to state 6; confirming entry 0, 1 or 2 queues state 27, 15 or 14
			// behind a transition.
			case 7:
				if (phase == 0) {
					GameScreen.selectedIndex = -1;
					GameScreen.optionSelection = 0;
					GameScreen.setSoftkeys(43, 41, false);
					GameScreen.repaint = true;
				}

				if (phase == 1) {
					GameScreen.menuCount = 2;
					if (GameScreen.pendingSelect) {
						GameScreen.pendingSelect = false;
						GameScreen.frameTimeAcc = 0L;
						GameScreen.fadeDirection = 1;
					} else {
						if (GameScreen.consumeKey(1028, false)) {
							if (--GameScreen.optionSelection < 0) {
								GameScreen.optionSelection = GameScreen.menuCount;
							}

							GameScreen.repaint = true;
						}

						if (GameScreen.consumeKey(2304, false)) {
							if (++GameScreen.optionSelection > GameScreen.menuCount) {
								GameScreen.optionSelection = 0;
							}

							GameScreen.repaint = true;
						}

						if (GameScreen.consumeKey(65536, false)) {
							GameScreens.playSound(0, 5, false);
							GameScreen.pendingSub = 4;
							GameScreen.pendingState = 6;
						}

						switch (GameScreen.optionSelection) {
						case 0:
							if (GameScreen.consumeKey(49184, false)) {
								GameScreens.playSound(0, 6, false);
								GameScreen.pendingSub = 4;
								GameScreen.pendingState = 27;
								GameScreen.pendingParam2 = 7;
								GameScreen.pendingParam3 = 5;
							}
							break;
						case 1:
							if (GameScreen.consumeKey(49184, false)) {
								GameScreens.playSound(0, 6, false);
								GameScreen.pendingSub = 4;
								GameScreen.pendingState = 15;
								GameScreen.pendingParam2 = 7;
								GameScreen.pendingParam3 = 5;
							}
							break;
						case 2:
							if (GameScreen.consumeKey(49184, false)) {
								GameScreens.playSound(0, 6, false);
								GameScreen.pendingSub = 4;
								GameScreen.pendingState = 14;
								GameScreen.pendingParam3 = 5;
							}
							break;
						default:
							break;
						}

						GameScreens.animateTransition(true);
					}
				}

				if (phase == 2 && (GameScreen.repaint || GameScreen.redrawAll)) {
					GameScreens.drawBackground();
					if (!GameScreen.promptOpen) {
						drawMenu();
						GameScreen.setClip(0, 0,
								GameScreen.screenWidthValue(),
								GameScreen
										.screenHeightValue());
					}

					GameScreen.repaint = true;
				}
				break;
			// Level select: levels up to unlockedLevel are always reachable, and 8 and 9 join once
			// bestTotal reaches unlockThresholds[0] and [1].
			case 10: {
				if (phase == 0) {
					GameScreen.setSoftkeys(43, 41, false);
					GameScreen.fadeDirection = 1;
					GameScreen.frameTimeAcc = 0L;
					GameScreen.selectedIndex = -1;
					GameScreen.selectedLevel = -1;
					GameScreen.repaint = true;
				}

				if (phase == 1) {
					int unlocked = GameScreen.unlockedLevel;
					int total = GameScreen.bestTotal();
					// Backward below 0 wraps to the highest reachable level. Stepping back onto a
					// level beyond unlockedLevel lands on 8 when the second threshold is met,
					// otherwise on unlockedLevel.
					if (GameScreen.consumeKey(4112, false)) {
						if (--GameScreen.selectedLevel < 0) {
							if (total >= ArrayTable.unlockThresholds[1]) {
								GameScreen.selectedLevel = 9;
							} else if (total >= ArrayTable.unlockThresholds[0]) {
								GameScreen.selectedLevel = 8;
							} else {
								GameScreen.selectedLevel = unlocked;
							}
						} else if (GameScreen.selectedLevel > unlocked) {
							if (GameScreen.selectedLevel == 8
									&& total >= ArrayTable.unlockThresholds[1]) {
								GameScreen.selectedLevel = 8;
							} else {
								GameScreen.selectedLevel = unlocked;
							}
						}

						GameScreen.repaint = true;
					}

					// Forward past the unlocked level jumps to the bonus levels or wraps to 0:
					// with unlocked 3 and only the first threshold met, 3 goes to 8, then 8 goes
					// to 0.
					if (GameScreen.consumeKey(8256, false)) {
						if (++GameScreen.selectedLevel > unlocked) {
							if (total >= ArrayTable.unlockThresholds[1]) {
								if (GameScreen.selectedLevel > 9) {
									GameScreen.selectedLevel = 0;
								}
							} else if (total >= ArrayTable.unlockThresholds[0]) {
								if (GameScreen.selectedLevel > 8
										&& total < ArrayTable.unlockThresholds[1]) {
									GameScreen.selectedLevel = 0;
								} else if (GameScreen.selectedLevel < 8) {
									GameScreen.selectedLevel = 8;
								}
							}

							if (total < ArrayTable.unlockThresholds[0]) {
								GameScreen.selectedLevel = 0;
							}
						}

						GameScreen.repaint = true;
					}

					// Confirming requires menuEnabled and starts the chosen level through
					// startLevel(false), with levelProgress set to it as well.
					if (GameScreen.consumeKey(49184, false)
							&& GameScreen.menuEnabled) {
						GameScreens.playSound(0, 6, false);
						GameScreen.levelProgress = GameScreen.currentLevel = GameScreen.selectedLevel;
						startLevel(false);
					}

					if (GameScreen.consumeKey(65536, false)) {
						GameScreens.playSound(0, 5, false);
						GameScreens.setPendingScreen(6);
					}

					GameScreens.animateTransition(true);
				}

				if (phase == 2) {
					GameScreen.repaint = true;
					GameScreens.drawLevelMap();
					GameScreen.setClip(0, 0,
							GameScreen.screenWidthValue(),
							GameScreen
									.screenHeightValue());
				}
				break;
			}
			case 11:
				instance.runPauseMenu(phase);
				break;
			case 13:
				instance.runGameplay(phase);
				break;
			// Credits: the version from the MIDlet's properties is formatted into string 144, laid
			// out, and drawn line by line into an off-screen ring buffer that phase 2 draws twice
			// so it wraps.
			case 14:
				if (phase == 0) {
					GameScreen.textLine = GameScreen
							.formatString(GameScreen
									.getString(144)
									.toUpperCase(),
									GameScreen.midlet.getAppProperty("MIDlet-Version"));
					GameScreen.fonts[0].prepareText(GameScreen.textLine);
					GameScreen.totalLines = TextDrawer.lineCount();
					GameScreen.fonts[0].setLineSpacing(3);
					TextDrawer font = GameScreen.fonts[0];
					String text = GameScreen.textLine;
					int width = GameScreen.screenWidthValue();
					int textOffset = GameScreen.fonts[0].fontHeight() + 5;
					int spacing = GameScreen.fonts[0].getLineSpacing();
					// scrolling credits buffer
					Scroller.font = font;
					Scroller.textOffset = textOffset;
					Scroller.spacing = spacing;
					// lineHeight is the font height plus 5 plus the line spacing.
					Scroller.lineHeight = Scroller.textOffset + Scroller.spacing;
					Scroller.slowSpeed = 20;
					Scroller.fastSpeed = 60;
					// The fast speed drops to ten times the line height when that height is under
					// 6 pixels.
					if (60 / 10 > Scroller.lineHeight) {
						Scroller.fastSpeed = Scroller.lineHeight * 10;
					}

					Scroller.areaX = 0;
					if (DisplayConfig.rotated) {
						Scroller.areaY = 50 + Scroller.lineHeight;
					} else {
						Scroller.areaY = 50 - Scroller.lineHeight;
					}

					Scroller.areaWidth = width;
					// The buffer holds 140 pixels rounded down to whole lines plus one more line:
					// lineHeight 18 gives 7 × 18 + 18 = 144. On a rotated display the image is
					// created with width and height swapped.
					Scroller.bufferHeight = 140 / Scroller.lineHeight * Scroller.lineHeight + Scroller.lineHeight;
					Scroller.scrollPos = 0;
					if (DisplayConfig.rotated) {
						Scroller.bufferOffset = GameScreen.screenHeightValue() - Scroller.bufferHeight;
						Scroller.buffer = Image.createImage(Scroller.bufferHeight, Scroller.areaWidth);
					} else {
						Scroller.buffer = Image.createImage(Scroller.areaWidth, Scroller.bufferHeight);
					}

					(Scroller.bufferGraphics = Scroller.buffer.getGraphics()).setColor(0);
					GameScreen.fillRectOn(Scroller.bufferGraphics, 0, 0 + Scroller.bufferOffset,
							Scroller.areaWidth, Scroller.bufferHeight);
					Scroller.text = text;
					Scroller.lines = Scroller.font.layoutLines(Scroller.text, 310, 0);
					Scroller.totalHeight = Scroller.lineHeight * Scroller.lines[0];
					Scroller.lastLine = -1;
					if (GameScreen.hasReturn) {
						GameScreen.setSoftkeys(-1, 45, false);
					} else {
						GameScreen.setSoftkeys(43, -1, false);
					}

					GameScreen.repaint = true;
					instance.scrollReady = false;
					GameScreen.loopMusic = true;
					GameScreen.selectedIndex = -1;
				}

				if (phase == 1) {
					if (GameScreens.isSoundPlaying(0)) {
						GameScreen.loopMusic = true;
					}

					if (GameScreen.loopMusic && !GameScreens.isSoundPlaying(0) || GameScreen.redrawAll) {
						GameScreen.loopMusic = false;
						GameScreens.playSound(0, 0, false);
					}

					// scrollPos counts tenths of a pixel: the slow speed 20 moves 2 pixels per
					// update and the fast speed 60 moves 6 while the key mask 2304 is held.
					Scroller.speed = Scroller.slowSpeed;
					if (GameScreen.consumeKey(2304, true)) {
						Scroller.speed = Scroller.fastSpeed;
					}

					Scroller.scrollPos += Scroller.speed;
					// Without hasReturn, the key mask 65536 returns to the menu. With hasReturn,
					// key mask 32768 saves progress and either, once scrollReady, queues state 20
					// with a message, or, when DeviceUtil is not busy, resets the session and
					// returns to the menu; a busy DeviceUtil sets scrollReady, and phase 2 then
					// shows string 243 instead of the credits.
					if (GameScreen.consumeKey(65536, false) && !GameScreen.hasReturn) {
						GameScreens.playSound(0, 5, false);
						GameScreen.pendingSub = 4;
						GameScreen.pendingState = 7;
						GameScreens.setPendingScreen(6);
					} else if (GameScreen.hasReturn
							&& GameScreen.consumeKey(32768, false)) {
						if (instance.scrollReady) {
							GameScreen.hasReturn = false;
							GameScreen.returnFlag = true;
							saveProgress();
							GameScreen.pendingSub = 4;
							GameScreen.pendingState = 20;
							DeviceUtil.showMessage(GameScreen
									.getString(64)
									.toUpperCase(),
									0);
							GameScreens.stopSoundOnChannel(0);
						} else if (!DeviceUtil.isBusy()) {
							GameScreen.hasReturn = false;
							saveProgress();
							GameScreen.resetSession();
							GameScreen.pendingSub = 4;
							GameScreen.pendingState = 6;
							GameScreens.setPendingScreen(6);
						}

						if (DeviceUtil.isBusy()) {
							instance.scrollReady = true;
						}
					}

					GameScreens.animateTransition(true);
				}

				if (phase == 2) {
					if (GameScreen.repaint || GameScreen.redrawAll) {
						GameScreen.setClip(
								0,
								0,
								GameScreen.screenWidthValue(),
								GameScreen
										.screenHeightValue());
						GameScreen.setDrawColor(0);
						GameScreen.fillRect(0, 0,
								GameScreen.screenWidthValue(),
								GameScreen
										.screenHeightValue());
					}

					if (instance.scrollReady) {
						GameScreen.setClip(
								0,
								0,
								GameScreen.screenWidthValue(),
								GameScreen
										.screenHeightValue());
						GameScreen.fillRect(0, 0,
								GameScreen.screenWidthValue(),
								GameScreen
										.screenHeightValue());
						GameScreen.textLine = GameScreen
								.getString(243)
								.toUpperCase();
						GameScreen.textLine = GameScreen.fonts[0].wrap(GameScreen.textLine, GameScreen.screenWidthValue() - 60);
						GameScreen.fonts[0].prepareText(GameScreen.textLine);
						GameScreen.totalLines = TextDrawer.lineCount();
						GameScreen.fonts[0].selectPalette(0);
						int spacing = GameScreen.fonts[0].getLineSpacing();
						GameScreen.fonts[0].setLineSpacing(spacing);
						GameScreen.fonts[0].drawWrapped(GameScreen.screenGraphics,
										GameScreen.textLine,
										GameScreen
												.screenWidthValue() >> 1,
										(GameScreen
												.screenHeightValue() >> 1) + 5,
										3);
						GameScreen.setClip(0, 0,
								GameScreen.screenWidthValue(),
								GameScreen
										.screenHeightValue());
						GameScreen.fonts[0]
								.setLineSpacing(spacing);
					} else {
						Graphics graphics = GameScreen.screenGraphics;
						int offset = Scroller.scrollPos / 10;
						int line;
						// renders a newly reached line into the ring buffer
						if ((line = Scroller.scrollPos / 10 % Scroller.totalHeight / Scroller.lineHeight) != Scroller.lastLine) {
							Scroller.lastLine = line;
							int rowY = offset / Scroller.lineHeight % (Scroller.bufferHeight / Scroller.lineHeight) * Scroller.lineHeight;
							Scroller.bufferGraphics.setColor(0);
							GameScreen.setClipOn(Scroller.bufferGraphics, 0, rowY + Scroller.bufferOffset,
									Scroller.areaWidth, Scroller.lineHeight);
							GameScreen.fillRectOn(Scroller.bufferGraphics, 0, rowY + Scroller.bufferOffset,
									Scroller.areaWidth, Scroller.lineHeight);
							Scroller.font.drawLines(Scroller.bufferGraphics, Scroller.text, Scroller.lines,
									Scroller.areaWidth >> 1, rowY + Scroller.textOffset + Scroller.bufferOffset,
									line, 1, 33);
						}

						// The buffer is drawn at the scroll offset and again one buffer height
						// away, so the two copies join; the clip leaves out one line height at the
						// leading edge.
						int scroll = offset % Scroller.bufferHeight;
						if (DisplayConfig.rotated) {
							GameScreen.setClip(Scroller.areaX, Scroller.areaY - Scroller.lineHeight,
									Scroller.areaWidth, Scroller.bufferHeight - Scroller.lineHeight);
							graphics.drawImage(Scroller.buffer, Scroller.areaY + scroll, Scroller.areaX, 20);
							graphics.drawImage(Scroller.buffer, Scroller.areaY - (Scroller.bufferHeight - scroll),
									Scroller.areaX, 20);
						} else {
							GameScreen.setClip(Scroller.areaX, Scroller.areaY + Scroller.lineHeight,
									Scroller.areaWidth, Scroller.bufferHeight - Scroller.lineHeight);
							graphics.drawImage(Scroller.buffer, Scroller.areaX, Scroller.areaY - scroll, 20);
							graphics.drawImage(Scroller.buffer, Scroller.areaX,
									Scroller.areaY + (Scroller.bufferHeight - scroll), 20);
						}

						GameScreen.setClip(0, 0,
								GameScreen.screenWidthValue(),
								GameScreen
										.screenHeightValue());
						if (GameScreen.repaint
								|| GameScreen.redrawAll) {
							GameScreen.fonts[0]
									.drawText(GameScreen.screenGraphics,
											GameScreen
													.getString(79)
													.toUpperCase(),
											GameScreen
													.screenWidthValue() >> 1,
											10, 3);
						}

						GameScreen.setClip(0, 0,
								GameScreen.screenWidthValue(),
								GameScreen
										.screenHeightValue());
						GameScreen.repaint = false;
					}
				}

				// Phase 3 drops the buffer, layout and text and asks the VM to collect garbage.
				if (phase == 3) {
					Scroller.lines = null;
					Scroller.text = null;
					Scroller.buffer = null;
					Scroller.bufferGraphics = null;
					System.gc();
				}
				break;
			// Help pages: text id 193 plus the page, wrapping both ways over helpPageCount. Back
			// returns to state 27 from the in-game menu, otherwise to pendingParam2. While an
			// arrow's key mask is held, that arrow is drawn pressed and a repaint stays requested.
			case 15: {
				if (phase == 0) {
					GameScreen.helpPage = 0;
					GameScreen.setSoftkeys(43, 45, false);
					GameScreen.repaint = true;
					GameScreen.selectedIndex = -1;
				}

				if (phase == 1) {
					if (GameScreen.consumeKey(65536, false)) {
						GameScreens.playSound(0, 5, false);
						if (GameScreen.inGameMenu) {
							GameScreens.setPendingScreen(27);
						} else {
							GameScreens.setPendingScreen(GameScreen.pendingParam2);
						}
					}

					if (GameScreen.consumeKey(4112, false)) {
						if (--GameScreen.helpPage < 0) {
							GameScreen.helpPage = GameScreen.helpPageCount - 1;
						}

						GameScreen.repaint = true;
					}

					if (GameScreen.consumeKey(8256, false)) {
						if (++GameScreen.helpPage > GameScreen.helpPageCount - 1) {
							GameScreen.helpPage = 0;
						}

						GameScreen.repaint = true;
					}
				}

				if (phase == 2 && (GameScreen.repaint || GameScreen.redrawAll)) {
					GameScreen.setDrawColor(284836);
					GameScreen.fillRect(0, 0, GameScreen.screenWidthValue(), GameScreen.screenHeightValue());
					GameScreen.sprites.drawSprite(GameScreen.screenGraphics, 0, 0, GameScreen.screenWidthValue() >> 1, 0, 0, 0, 0);
					GameScreen.fonts[0].selectPalette(0);
					GameScreen.fonts[0].drawText(GameScreen.screenGraphics, GameScreen.getString(77).toUpperCase(), GameScreen.screenWidthValue() >> 1, 10, 3);
					GameScreen.fonts[0].selectPalette(0);
					int spacing = GameScreen.fonts[0].getLineSpacing();
					GameScreen.fonts[0].setLineSpacing(spacing);
					GameScreen.textLine = GameScreen.getString(193 + GameScreen.helpPage).toUpperCase();
					GameScreen.textLine = GameScreen.fonts[0].wrap(GameScreen.textLine, 260);
					GameScreen.fonts[0].drawWrapped(GameScreen.screenGraphics, GameScreen.textLine, GameScreen.screenWidthValue() >> 1, 25, 17);
					GameScreen.fonts[0].setLineSpacing(spacing);
					String pageText = new StringBuffer().append(GameScreen.helpPage + 1).append(" / ").append(GameScreen.helpPageCount).toString();
					GameScreen.fonts[0].selectPalette(0);
					GameScreen.fonts[0].drawText(GameScreen.screenGraphics, pageText, GameScreen.screenWidthValue() >> 1, GameScreen.screenHeightValue() - 18, 17);
					GameScreen.arrowImages.drawSprite(GameScreen.screenGraphics, 21, 0, (GameScreen.screenWidthValue() >> 1) - 185, GameScreen.screenHeightValue() - 120, 0, 0, 0);
					GameScreen.arrowImages.drawSprite(GameScreen.screenGraphics, 23, 0, (GameScreen.screenWidthValue() >> 1) + 185, GameScreen.screenHeightValue() - 120, 0, 0, 0);
					if (GameScreen.checkKey(4112, false)) {
						GameScreen.arrowImages.drawSprite(GameScreen.screenGraphics, 22, 0, (GameScreen.screenWidthValue() >> 1) - 185, GameScreen.screenHeightValue() - 120, 0, 0, 0);
						GameScreen.repaint = true;
					}

					if (GameScreen.checkKey(8256, false)) {
						GameScreen.arrowImages.drawSprite(GameScreen.screenGraphics, 24, 0, (GameScreen.screenWidthValue() >> 1) + 185, GameScreen.screenHeightValue() - 120, 0, 0, 0);
						GameScreen.repaint = true;
					}
				}
				break;
			}
			case 18: {
				if (phase == 0) {
					GameScreen.setSoftkeys(-1, -1, false);
					GameScreen.fadeDirection = 1;
					GameScreen.frameTimeAcc = 0L;
					// faster completion earns a larger time bonus, from 10000 down to 5000
					if (GameScreen.timeTaken >= GameScreen.timeLimit) {
						GameScreen.timeBonus = 5000;
					} else if (GameScreen.timeTaken < GameScreen.timeBest) {
						GameScreen.timeBonus = 10000;
					} else {
						GameScreen.timeBonus = (int) (10000L - (GameScreen.timeTaken - GameScreen.timeBest) / ((GameScreen.timeLimit - GameScreen.timeBest) / 10L) * 500L);
					}

					// hitBonus is the player's params[13], the counter drawHud shows, floored at
					// 0; pickups add 300 or 200 each, capped at 10000.
					if ((GameScreen.hitBonus = GameObject.player.params[13]) < 0) {
						GameScreen.hitBonus = 0;
					}

					if ((GameScreen.pickupBonus = GameScreen.bigPickups * 300 + GameScreen.smallPickups * 200) > 10000) {
						GameScreen.pickupBonus = 10000;
					}

					// Stars: 17000 and above gives 4, 10000 and above 3, 5000 and above 2,
					// anything lower 1. Only a better star count than the stored best is saved
					// right away.
					if ((GameScreen.totalScore = GameScreen.timeBonus + GameScreen.pickupBonus
							+ GameScreen.hitBonus) >= 17000) {
						GameScreen.starRating = 4;
					} else if (GameScreen.totalScore >= 10000 && GameScreen.totalScore < 17000) {
						GameScreen.starRating = 3;
					} else if (GameScreen.totalScore >= 5000 && GameScreen.totalScore < 10000) {
						GameScreen.starRating = 2;
					} else {
						GameScreen.starRating = 1;
					}

					boolean improved = false;
					if (GameScreen.starRating > GameScreen.bestStars[GameScreen.currentLevel]) {
						GameScreen.bestStars[GameScreen.currentLevel] = GameScreen.starRating;
						improved = true;
					}

					if (improved) {
						saveProgress();
					}

					GameScreen.repaint = true;
					GameScreen.highScorePending = true;
					GameScreen.scoreDone = false;
					int total = GameScreen.bestTotal();
					// unlockedNext is set when replacing this level's best with killCount carries
					// the total across either unlock threshold.
					int newTotal = GameScreen.bestTotalWithout(GameScreen.currentLevel) + GameScreen.killCount;
					GameScreen.unlockedNext = total < ArrayTable.unlockThresholds[1]
							&& newTotal >= ArrayTable.unlockThresholds[1]
							|| total < ArrayTable.unlockThresholds[0]
							&& newTotal >= ArrayTable.unlockThresholds[0];
					// Levels up to 7 are committed through commitLevel; later ones record the high
					// score by raising levelProgress for saveProgress, which writes to index
					// levelProgress - 1, and lowering it again.
					if (GameScreen.currentLevel <= 7) {
						GameScreen.commitLevel();
					} else {
						++GameScreen.levelProgress;
						GameScreen.highScorePending = true;
						saveProgress();
						--GameScreen.levelProgress;
					}

					GameScreens.playSound(0, 3, false);
				}

				if (phase == 1) {
					// a key pressed while the fade to the next screen runs is dropped
					if (GameScreen.pendingSub == 0
							&& GameScreen.consumeKey(16416, false)) {
						// An unlock first switches to the unlock screen and needs a second
						// confirm. Otherwise levels up to 7 move on through advanceLevel, while
						// later levels save and return to the menu through the loading screen.
						if (GameScreen.unlockedNext) {
							GameScreen.unlockedNext = false;
							GameScreen.scoreDone = true;
						} else if (GameScreen.currentLevel <= 7) {
							advanceLevel(instance);
							GameScreens.resetGame();
							GameScreen.resultPhase = 1;
						} else {
							++GameScreen.levelProgress;
							GameScreen.highScorePending = true;
							saveProgress();
							GameScreens.resetGame();
							GameScreen.resultPhase = 1;
							GameScreen.pendingParam = 2;
							GameScreen.pendingState = 6;
							GameScreens.setPendingScreen(4);
						}

						GameScreens.playSound(0, 6, false);
					} else if (GameScreen.pendingSub == 0
							&& GameScreen.consumeKey(65536, false)
							&& GameScreen.backKey != -1) {
						// Back, accepted only while backKey is not -1, returns to the menu;
						// finishing the newest unlocked level below 7 unlocks the next one and
						// saves.
						GameScreen.pendingParam = 2;
						GameScreen.pendingState = 6;
						GameScreens.setPendingScreen(4);
						if (GameScreen.currentLevel == GameScreen.unlockedLevel && GameScreen.unlockedLevel < 7) {
							++GameScreen.unlockedLevel;
							saveProgress();
						}
					}

					GameScreens.animateTransition(true);
				}

				if (phase == 2) {
					if (GameScreen.repaint || GameScreen.redrawAll) {
						drawHud();
					}

					// The screen is revealed from the centre over 300 ms: width 320 with
					// frameTimeAcc at 150 shows the middle 160 pixels.
					int revealWidth = (int) (GameScreen.screenWidthValue() * GameScreen.frameTimeAcc / 300L);
					GameScreen.setClip(GameScreen.screenWidthValue() - revealWidth >> 1, 0, revealWidth,
							GameScreen.screenHeightValue());
					if (GameScreen.resultPhase != 1) {
						if (GameScreen.scoreDone) {
							GameScreen.drawUnlockScreen();
						} else {
							GameScreens.drawScoreScreen();
						}
					}

					GameScreen.repaint = false;
				}
				break;
			}
			// Continue prompt using text screen 101: choice 1 restarts from the checkpoint with
			// restartLevel(1) and resumes gameplay, leaving the switch before the transition;
			// choice 0 returns to the menu through the loading screen.
			case 19: {
				if (phase == 0) {
					GameScreen.setSoftkeys(-1, 41, false);
					GameScreen.fadeDirection = 1;
					GameScreen.frameTimeAcc = 0L;
					GameScreen.repaint = true;
					GameScreen.pendingSub = 2;
					GameScreens.setupTextScreen(101, 1, false);
					GameScreen.selectedIndex = -1;
				}

				if (phase == 1) {
					if (GameScreen.pendingSelect) {
						GameScreen.pendingSelect = false;
						GameScreen.frameTimeAcc = 0L;
						GameScreen.fadeDirection = 1;
						if (GameScreen.confirmChoice == 1) {
							restartLevel(1);
							GameScreens.setPendingScreen(13);
							break;
						}

						if (GameScreen.confirmChoice == 0) {
							GameScreen.pendingParam = 2;
							GameScreen.pendingState = 6;
							GameScreens.setPendingScreen(4);
						}
					}

					GameScreens.animateTransition(true);
				}

				if (phase == 2 && (GameScreen.repaint || GameScreen.redrawAll)) {
					drawHud();
					GameScreen.repaint = true;
				}
				break;
			}
			// On entry sound stops and images are released; on exit the selected item is kept in
			// menuSaved; the update and draw phases hand over to resolveKeyMode and
			// runAllCleanupStages.
			case 20:
				if (phase == 0) {
					GameScreens.stopSound();
					GameScreen.setSoftkeys(-1, -1, false);
					GameScreen.repaint = true;
					GameScreens.releaseImages();
				}

				if (phase == 3) {
					GameScreen.menuSaved[0] = GameScreen.selectedItem;
				}

				if (phase == 1) {
					GameScreens.resolveKeyMode();
				}

				if (phase == 2) {
					GameScreens.runAllCleanupStages();
				}
				break;
			case 24:
				GameScreen.runLevelIntro(phase);
				break;
			case 25:
				GameScreens.runRewardScreen(instance, phase);
				break;
			case 26:
				GameScreen.runEnding(phase);
				break;
			case 27:
				instance.runSubMenu(phase);
				break;
			default:
				break;
			}

			// Runs after every handled state and phase, so a cheat code typed on any screen takes
			// effect and the frame-rate strip overlays every phase.
			drawDebugOverlay();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Forwards to GameScreen.loadFontData with null as its first argument.
	 */
	static TextDrawer loadFont(int type, int code, boolean flagA, boolean flagB) {
		return GameScreen.loadFontData(null, type, code, flagA, flagB);
	}

	// moves the menu selection, skipping disabled entries
	public static void navigateMenu() {
		// Items with the top bit set in itemList are disabled; when none is enabled the method
		// returns with menuEnabled false, which the level select checks before confirming.
		GameScreen.menuEnabled = false;

		for (int i = 0; i < GameScreen.itemCount; ++i) {
			if ((GameScreen.itemList[i] & 0x80000000) != Integer.MIN_VALUE) {
				GameScreen.menuEnabled = true;
				break;
			}
		}

		if (!GameScreen.menuEnabled) {
			return;
		}

		int from = GameScreen.selectedItem;
		int fromScroll = GameScreen.scrollOffset;
		// Up moves past disabled items, scrolling the window when the item leaves it. Below 0 the
		// in-game menu wraps to the last item and shows the last page, max(0, itemCount -
		// visibleItems); other menus snap back to the starting item. With items A, disabled B, C,
		// going up from C lands on A.
		if (GameScreen.consumeKey(1028, false)) {
			do {
				if (--GameScreen.selectedItem < GameScreen.scrollOffset) {
					--GameScreen.scrollOffset;
				}

				if (GameScreen.selectedItem < 0) {
					if (GameScreen.inGameMenu) {
						GameScreen.selectedItem = GameScreen.itemCount - 1;
						GameScreen.scrollOffset = 0 > GameScreen.itemCount
								- GameScreen.visibleItems ? 0
								: GameScreen.itemCount - GameScreen.visibleItems;
					} else {
						GameScreen.selectedItem = from;
						GameScreen.scrollOffset = fromScroll;
					}
				}
			} while ((GameScreen.itemList[GameScreen.selectedItem] & 0x80000000) == Integer.MIN_VALUE);

			GameScreen.repaint = true;
			if (GameScreen.state == 11) {
				GameScreen.repaint = false;
				GameScreen.menuDirty = true;
			}
		}

		// Down mirrors up, wrapping to 0 in the in-game menu. In state 11, which stepState routes
		// to runPauseMenu, both directions mark menuDirty instead of a full repaint.
		if (GameScreen.consumeKey(2304, false)) {
			do {
				if (++GameScreen.selectedItem > GameScreen.scrollOffset
						+ GameScreen.visibleItems - 1) {
					++GameScreen.scrollOffset;
				}

				if (GameScreen.selectedItem == GameScreen.itemCount) {
					int scroll;
					if (GameScreen.inGameMenu) {
						GameScreen.selectedItem = 0;
						scroll = 0;
					} else {
						GameScreen.selectedItem = from;
						scroll = fromScroll;
					}
					GameScreen.scrollOffset = scroll;
				}
			} while ((GameScreen.itemList[GameScreen.selectedItem] & 0x80000000) == Integer.MIN_VALUE);

			GameScreen.repaint = true;
			if (GameScreen.state == 11) {
				GameScreen.repaint = false;
				GameScreen.menuDirty = true;
			}
		}
	}

	/**
	 * Writes the whole save as record 1 of 257 bytes: bytes 0 to 6 hold returnFlag, soundSetting,
	 * musicSetting, currentLevel, extraFlag, unlockedLevel and savedCounter, then one byte per
	 * level high score, ten best-star ints and fifty record ints. 7 + 40 + 200 bytes leave exactly
	 * 10 for high scores. Record 1 must already exist, which loadProgress, run during the splash
	 * steps, ensures on an empty store; any failure is swallowed.
	 */
	public static void saveProgress() {
		try {
			byte[] data = new byte[257];
			RecordStore store = RecordStore.openRecordStore("IceAge4", true);
			int pos = 0;
			pos++;
			data[0] = (byte) (GameScreen.returnFlag ? 1 : 0);
			pos++;
			data[1] = (byte) (GameScreen.soundSetting ? 1 : 0);
			pos++;
			data[2] = (byte) (GameScreen.musicSetting ? 1 : 0);
			pos++;
			data[3] = (byte) GameScreen.currentLevel;
			pos++;
			data[4] = (byte) (GameScreen.extraFlag ? 1 : 0);
			pos++;
			data[5] = (byte) GameScreen.unlockedLevel;
			pos++;
			data[6] = (byte) GameScreen.savedCounter;
			// A pending high score is merged first, keeping the larger of killCount and the stored
			// score at levelProgress - 1.
			if (GameScreen.highScorePending) {
				if (GameScreen.killCount > GameScreen.levelHighScores[GameScreen.levelProgress - 1]) {
					GameScreen.levelHighScores[GameScreen.levelProgress - 1] = GameScreen.killCount;
				}

				GameScreen.highScorePending = false;
			}

			for (int i = 0; i < GameScreen.levelHighScores.length; ++i) {
				// High scores keep only their low 8 bits; loadProgress reads them back as 0 to
				// 255.
				data[pos++] = (byte) GameScreen.levelHighScores[i];
			}

			// ints are stored little-endian
			for (int i = 0; i < 10; ++i) {
				data[pos++] = (byte) GameScreen.bestStars[i];
				data[pos++] = (byte) (GameScreen.bestStars[i] >> 8 & 255);
				data[pos++] = (byte) (GameScreen.bestStars[i] >> 16 & 255);
				data[pos++] = (byte) (GameScreen.bestStars[i] >> 24);
			}

			for (int i = 0; i < 50; ++i) {
				data[pos++] = (byte) GameScreen.recordValues[i];
				data[pos++] = (byte) (GameScreen.recordValues[i] >> 8 & 255);
				data[pos++] = (byte) (GameScreen.recordValues[i] >> 16 & 255);
				data[pos++] = (byte) (GameScreen.recordValues[i] >> 24);
			}

			store.setRecord(1, data, 0, 257);
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads record 1 back in saveProgress's layout. currentLevel is read signed, so a stored -1
	 * survives, the other bytes are read unsigned, and extraFlag counts only an exact 1. An empty
	 * store gets a zero-filled record 1 while the in-memory values stay as they are. Failures are
	 * swallowed.
	 */
	static void loadProgress() {
		try {
			byte[] data = new byte[257];
			RecordStore store;
			if ((store = RecordStore.openRecordStore("IceAge4",
					true)) != null
					&& store.getNumRecords() > 0) {
				store.getRecord(1, data, 0);
				int pos = 0;
				pos++;
				GameScreen.returnFlag = (data[0] & 255) != 0;
				pos++;
				GameScreen.soundSetting = (data[1] & 255) != 0;
				pos++;
				GameScreen.musicSetting = (data[2] & 255) != 0;
				pos++;
				GameScreen.currentLevel = data[3];
				pos++;
				GameScreen.extraFlag = data[4] == 1;
				pos++;
				GameScreen.unlockedLevel = data[5] & 255;
				pos++;
				GameScreen.savedCounter = data[6] & 255;
				for (int i = 0; i < GameScreen.levelHighScores.length; ++i) {
					GameScreen.levelHighScores[i] = data[pos++] & 255;
				}

				for (int i = 0; i < 10; ++i) {
					GameScreen.bestStars[i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8)
							+ ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
				}

				for (int i = 0; i < 50; ++i) {
					GameScreen.recordValues[i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8)
							+ ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
				}
			} else {
				store.addRecord(data, 0, 257);
			}

			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Clears progress in memory only: level -1, unlocks, selection, stars, records, high scores
	 * and the music setting; returnFlag and soundSetting are kept, and nothing is written until
	 * saveProgress runs.
	 */
	static void resetProgress() {
		GameScreen.currentLevel = -1;
		GameScreen.extraFlag = false;
		GameScreen.unlockedLevel = 0;
		GameScreen.selectedLevel = 0;
		GameScreen.musicSetting = false;

		for (int i = 0; i < GameScreen.bestStars.length; ++i) {
			GameScreen.bestStars[i] = 0;
		}

		for (int i = 0; i < GameScreen.recordValues.length; ++i) {
			GameScreen.recordValues[i] = 0;
		}

		GameScreen.savedCounter = 0;

		for (int i = 0; i < GameScreen.levelHighScores.length; ++i) {
			GameScreen.levelHighScores[i] = 0;
		}

	}

	/**
	 * Paints one frame: the draw list over the background layers, the gameplay HUD in state 13,
	 * shake, fade, letterbox and dialog box. It also steps the timers these use, so it has to run
	 * once per frame.
	 */
	static void drawHud() {
		// After triggerCount is reset to 0, the first two calls return at once: 0 becomes 1, then
		// 1 to 2 and 2 to 3 both return, and the third call passes and sets -1, which lets every
		// later call through.
		if (GameScreen.triggerCount == 0) {
			GameScreen.triggerCount = 1;
		}

		if (GameScreen.triggerCount++ < 3 && GameScreen.triggerCount > 1) {
			return;
		}

		GameScreen.triggerCount = -1;
		GameScreen.setClip(0, 0,
				GameScreen.screenWidth,
				GameScreen.screenHeight);
		boolean backgroundDrawn = false;
		int i = 0;

		try {
			// Background layers 0 and 1 are drawn just before the first object with depth above
			// -10, so objects at -10 or below end up behind them; when no such object exists only
			// layer 1 is drawn, after the list. An exception stops the rest of the list.
			for (; i < GameScreen.drawCount; i++) {
				GameObject obj = GameScreen.drawList[i];
				if (!backgroundDrawn && obj.depth > -10) {
					Painter.drawLayer(
							GameScreen.screenGraphics, 0, 0,
							0);
					Painter.drawLayer(
							GameScreen.screenGraphics, 0, 0,
							1);
					backgroundDrawn = true;
				}

				obj.draw();
			}

			if (!backgroundDrawn) {
				Painter.drawLayer(
						GameScreen.screenGraphics, 0, 0,
						1);
			}
		} catch (Exception e) {
		}

		GameScreen.setClip(0, 0,
				GameScreen.screenWidthValue(),
				GameScreen.screenHeightValue());
		if (GameScreen.state == 13) {
			GameScreen.updateOverlay();
			if (!GameScreen.dialogShowing && !GameScreen.cutsceneActive && !GameObject.player.isRespawning()) {
				GameScreen.drawHudIcons();
				if (!GameObject.player.hasItem()) {
					GameScreen.drawHudExtra();
				}
			}

			if (GameScreen.redrawBackground
					|| GameScreen.redrawAll) {
				GameScreen.setDrawColor(0);
				GameScreen.fillRect(0, 0,
						GameScreen.screenWidthValue(), 0);
				GameScreen.fillRect(0,
						0 + GameScreen.screenHeight,
						GameScreen.screenWidthValue(),
						GameScreen.screenHeightValue()
								- GameScreen.screenHeight);
				GameScreen.arrowImages.drawSprite(GameScreen.screenGraphics,
						PlayerVehicle.easyMode ? 0 : 1, 0,
						(GameScreen.screenWidthValue() >> 1) - 40,
						GameScreen.screenHeightValue() >> 1, 0, 0, 0);
				GameScreen.redrawHud = true;
			}

			if (GameScreen.state == 13) {
				GameScreen.timeTaken += GameScreen.frameTime;
			}

			// The clock is capped at 24 hours, 86400000 ms, and shown as minutes, a spaced colon
			// and two-digit seconds: 125000 ms reads 2 : 05.
			if (GameScreen.timeTaken > 86400000L) {
				GameScreen.timeTaken = 86400000L;
			}

			long time;
			long minute = (time = GameScreen.timeTaken) / 1000L / 60L;
			long second;
			String secondText;
			if ((second = time / 1000L - minute * 60L) < 10L) {
				secondText = new StringBuffer()
						.append("0").append(second).toString();
			} else {
				secondText = new StringBuffer().append("")
						.append(second).toString();
			}

			GameScreen.timeText = new StringBuffer().append(minute).append(" : ").append(secondText).toString();
			// Lives are redrawn only when the count changes or the HUD is dirty, as three icons 20
			// pixels apart, full for each remaining life.
			if (GameScreen.lastLives != GameObject.player.params[31]
					|| GameScreen.redrawHud) {
				for (int life = 0; life < 3; ++life) {
					GameScreen.arrowImages.drawSprite(GameScreen.screenGraphics,
							life < GameObject.player.params[31] ? 26
									: 27, 0, 40 + life
									* 20 - 3, 3, 0, 0, 0);
				}

				GameScreen.lastLives = GameObject.player.params[31];
			}

			// The counter is capped at 999 and printed as three digits, so 42 becomes 042; the
			// text is redrawn only when it changes or the HUD is dirty.
			if (GameObject.player.params[13] >= 999) {
				GameObject.player.params[13] = 999;
			}

			int[] digits;
			(digits = new int[3])[0] = GameObject.player.params[13] % 10;
			digits[1] = GameObject.player.params[13] / 10 % 10;
			digits[2] = GameObject.player.params[13] / 100;
			String scoreText = new StringBuffer()
					.append("").append(digits[2]).append(digits[1]).append(digits[0]).toString();
			if (!GameScreen.lastScore.equals(scoreText)
					|| GameScreen.redrawHud) {
				GameScreen.fonts[0]
						.selectPalette(0);
				GameScreen.fonts[0]
						.drawText(GameScreen.screenGraphics,
								scoreText,
								310,
								5, 0);
				GameScreen.lastScore = scoreText;
			}
		}

		// Shake alternates each frame between plus and minus the amplitude until shakeElapsed
		// reaches shakeDuration, then everything returns to zero.
		if (GameScreen.shakeElapsed < GameScreen.shakeDuration) {
			GameScreen.shakeX = GameScreen.shakeX == GameScreen.shakeAmpX ? -GameScreen.shakeAmpX
					: GameScreen.shakeAmpX;
			GameScreen.shakeY = GameScreen.shakeY == GameScreen.shakeAmpY ? -GameScreen.shakeAmpY
					: GameScreen.shakeAmpY;
			GameScreen.shakeElapsed += GameScreen.frameTime;
		} else {
			GameScreen.shakeDuration = 0;
			GameScreen.shakeX = 0;
			GameScreen.shakeY = 0;
		}

		if (GameScreen.fadeMode != 0) {
			int level = GameScreen.fadeLevel;
			GameScreen.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// Fade level 100 paints a solid fill; other non-zero levels go through drawTranslucent
			// with that level.
			if (level != 0) {
				if (level == 100) {
					GameScreen.screenGraphics.setColor(21);
					GameScreen.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				} else {
					GameScreen.drawTranslucent(21, level, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				}
			}
		}

		// Modes 1 and 4 draw a bar twice letterboxHeight tall plus a 2-pixel line, only while a
		// dialog shows and its box has reached x or y 0. Modes 2 and 5 shrink and 3 and 6 grow
		// letterboxSize by one per frame before switching to modes 0 and 1.
		switch (GameScreen.letterboxMode) {
		case 1:
		case 4:
			GameScreen.setSoftkeys(-1, 162, true);
			if (GameScreen.dialogX > 0 && GameScreen.dialogY > 0 || !GameScreen.dialogShowing) {
				break;
			}

			GameScreen.setClip(0, 0,
					GameScreen.screenWidth,
					GameScreen.screenHeightValue());
			GameScreen.screenGraphics.setColor(-1245185);
			GameScreen.fillRect(0, 0,
					GameScreen.screenWidth,
					GameScreen.letterboxHeight << 1);
			GameScreen.screenGraphics.setColor(-6956046);
			GameScreen.fillRect(0, GameScreen.letterboxHeight << 1,
					GameScreen.screenWidth, 2);
			break;
		case 2:
		case 5:
			if (GameScreen.letterboxSize > 0) {
				--GameScreen.letterboxSize;
			} else {
				GameScreen.letterboxMode = 0;
			}

			GameScreen.setClip(0, 0,
					GameScreen.screenWidth,
					GameScreen.screenHeight);
			GameScreen.fillGradient(0, 0,
					GameScreen.screenWidth,
					GameScreen.letterboxSize, -1245185, -1245185, 32);
			break;
		case 3:
		case 6:
			if (GameScreen.letterboxSize < GameScreen.letterboxHeight) {
				++GameScreen.letterboxSize;
			} else {
				GameScreen.letterboxMode = 1;
			}

			GameScreen.setClip(0, 0,
					GameScreen.screenWidth,
					GameScreen.screenHeight);
			GameScreen.fillGradient(0, 0,
					GameScreen.screenWidth,
					GameScreen.letterboxSize, -1245185, -1245185, 32);
			break;
		default:
			break;
		}

		if (GameScreen.dialogShowing) {
			// While the box grows on page 0 it moves by dialogDx and dialogDy each frame; once x
			// or y is no longer positive it snaps to the full box at 0,0. For target 3 the
			// projectile first flies for 16 ticks, fading once marked done.
			if (GameScreen.cutsceneActive
					&& GameScreen.dialogShowing
					&& (GameScreen.projectileTicks >= 16 || GameScreen.dialogTarget < 3)
					&& !GameScreen.projectileDone) {
				// the dialog box grows out of the speaker
				if (GameScreen.dialogX > 0
						&& GameScreen.dialogY > 0
						&& GameScreen.dialogPageIndex == 0) {
					GameScreen.dialogX += GameScreen.dialogDx;
					GameScreen.dialogY += GameScreen.dialogDy;
					GameScreen.dialogW += 43;
					GameScreen.dialogH += 3;
				} else {
					GameScreen.dialogX = 0;
					GameScreen.dialogY = 0;
					GameScreen.dialogW = 355;
					GameScreen.dialogH = 50;
				}
			} else if (GameScreen.projectile != null) {
				GameScreen.projectile.x += GameScreen.projectile.speedX;
				GameScreen.projectile.y += GameScreen.projectile.speedY;
				++GameScreen.projectileTicks;
				if (GameScreen.projectileDone) {
					GameScreen.projectile.setFading(true);
				}

				GameScreen.projectile.setAnimation(0, 6);
			}

			// A done projectile is released after its ticks and the hold ends, letting runScript
			// continue. Otherwise the box is drawn as a framed panel while it moves and as page
			// text once it sits at 0,0.
			if (GameScreen.projectileTicks >= 16
					&& GameScreen.projectileDone) {
				if (GameScreen.projectile != null) {
					releaseSprite(GameScreen.projectile);
					GameScreen.projectile = null;
				}

				GameScreen.pendingHold = false;
				GameScreen.dialogShowing = false;
				GameScreen.waitTicks = 0;
			} else if ((GameScreen.projectileTicks >= 16 || GameScreen.dialogTarget < 3)
					&& !GameScreen.projectileDone) {
				int boxX = GameScreen.dialogX;
				int boxY = GameScreen.dialogY - 3;
				int boxW = GameScreen.dialogW;
				int boxH = GameScreen.dialogH;
				GameScreen.setClip(boxX, boxY, boxW, boxH);
				if (GameScreen.dialogX == 0
						&& GameScreen.dialogY == 0) {
					GameScreen.fonts[0].selectPalette(1);
					GameScreen.fonts[0]
							.drawText(GameScreen.screenGraphics,
									GameScreen.pages[GameScreen.dialogPageIndex],
									boxX + 6, boxY + 5, 20);
				} else {
					GameScreen.setDrawColor(-6956046);
					GameScreen.fillRect(boxX, boxY, boxW, boxH);
					GameScreen.setDrawColor(-1179649);
					GameScreen.fillRect(boxX + 1, boxY + 1,
							boxW - 3, boxH - 3);
					GameScreen.fillRect(boxX + 2, boxY + 2,
							boxW - 5, boxH - 5);
				}

				// Sprite 34 is drawn below the box with frame 1 when selectedIndex is 0, inside a
				// fixed 48-pixel clip.
				GameScreen.setClip(37, 42, 48, 48);
				GameScreen.arrowImages.drawSprite(
						GameScreen.screenGraphics,
						34,
						GameScreen.selectedIndex == 0 ? 1 : 0,
						boxX + 60, boxY + boxH + 20,
						0, 0, 0);
				GameScreen.setClip(0, 0,
						GameScreen.screenWidthValue(),
						GameScreen
								.screenHeightValue());
			}

			// A showing dialog forces the background and HUD to repaint next frame; outside state
			// 13 the method stops here.
			GameScreen.redrawBackground = true;
			GameScreen.redrawHud = true;
			if (GameScreen.state != 13) {
				return;
			}

			GameScreen.updateOverlay();
		}

		// params[17] at 25 keeps a 10-pixel shake going, renewed one frame at a time.
		if (GameObject.player != null
				&& GameObject.player.params[17] == 25) {
			startShake(10, 10, 1);
		}

		if (GameScreen.restartDelay > 0) {
			--GameScreen.restartDelay;
		}
	}

	/**
	 * Draws the title, string 76, and each option from 0 to menuCount at the positions in
	 * ArrayTable: sprite 29 for the option under the cursor, frame 1 while the confirm key mask is
	 * held or for selectedIndex, and sprite 30 otherwise. Labels are centred in the in-game menu,
	 * else placed at the item's table x.
	 */
	public static void drawMenu() {
		GameScreen.fonts[0].selectPalette(0);
		if (GameScreen.inGameMenu) {
			GameScreen.fonts[0].drawText(GameScreen.screenGraphics, GameScreen.getString(76).toUpperCase(), GameScreen.screenWidthValue() >> 1, 55, 3);
		} else {
			GameScreen.sprites.drawSprite(GameScreen.screenGraphics, 37, 0, -2, 0, 0, 0, 0);
			GameScreen.fonts[0].drawText(GameScreen.screenGraphics, GameScreen.getString(76).toUpperCase(), GameScreen.screenWidthValue() >> 1, 10, 3);
		}

		for (int item = 0; item <= GameScreen.menuCount; ++item) {
			String label = GameScreen.getString(GameScreen.menuLabels[item]).toUpperCase();
			GameScreen.fonts[0].selectPalette(0);
			if (item == GameScreen.optionSelection) {
				int frame = 0;
				if (GameScreen.consumeKey(49184, true)) {
					frame = 1;
				}

				if (GameScreen.selectedIndex != -1 && GameScreen.selectedIndex == item) {
					GameScreen.sprites.drawSprite(GameScreen.screenGraphics, 29, 1, ArrayTable.menuX[item], ArrayTable.menuY[item] - 11, 0, 0, 0);
				} else {
					GameScreen.sprites.drawSprite(GameScreen.screenGraphics, 29, frame, ArrayTable.menuX[item], ArrayTable.menuY[item] - 11, 0, 0, 0);
				}
			} else if (GameScreen.selectedIndex != -1 && GameScreen.selectedIndex == item) {
				GameScreen.sprites.drawSprite(GameScreen.screenGraphics, 30, 1, ArrayTable.menuX[item], ArrayTable.menuY[item] - 11, 0, 0, 0);
			} else {
				GameScreen.sprites.drawSprite(GameScreen.screenGraphics, 30, 0, ArrayTable.menuX[item], ArrayTable.menuY[item] - 11, 0, 0, 0);
			}

			GameScreen.fonts[0].drawText(GameScreen.screenGraphics, label, GameScreen.inGameMenu ? GameScreen.screenWidthValue() >> 1 : ArrayTable.menuX[item],
					ArrayTable.menuY[item] + 5, 3);
		}

	}

	/**
	 * Splits at each newline into at most 200 pieces; text after the 200th newline is dropped. An
	 * empty final piece is kept, so a text ending in one newline gives a trailing empty string.
	 */
	public static String[] splitLines(String text) {
		String[] someLines = new String[200];
		String separator = "\n";
		String remaining = text;
		int count = 0;

		for (int i = 0; i < 200; ++i) {
			int newlineIndex;
			if ((newlineIndex = remaining.indexOf(separator)) == -1) {
				someLines[count++] = remaining;
				break;
			}

			String line = remaining.substring(0, newlineIndex);
			remaining = remaining.substring(newlineIndex + 1);
			someLines[count++] = line;
		}

		String[] result = new String[count];

		for (int i = 0; i < count; ++i) {
			result[i] = someLines[i];
		}

		return result;
	}

	/**
	 * levelProgress is capped at the table length. The last three table entries lead to navState
	 * 0, the ending path; otherwise the next level starts, skipping one level whose flag word has
	 * the top bit set. With a 10-entry table, finishing level 7 or later goes to the ending, and
	 * level 6 goes to 7, or to 8 if 7 is flagged, which then also leads to the ending.
	 */
	public static void advanceLevel(GameScreen instance) {
		if (++GameScreen.levelProgress >= GameScreen.levelTable.length) {
			GameScreen.levelProgress = GameScreen.levelTable.length;
		}

		if (GameScreen.currentLevel >= GameScreen.levelTable.length - 3) {
			GameScreen.navState = 0;
			dispatchNavState(instance);
			return;
		}

		++GameScreen.currentLevel;
		if ((GameScreen.levelFlags[GameScreen.currentLevel] & 0x80000000) == Integer.MIN_VALUE) {
			++GameScreen.currentLevel;
		}

		if (GameScreen.currentLevel > GameScreen.levelTable.length - 3) {
			GameScreen.navState = 0;
			dispatchNavState(instance);
			return;
		}

		GameScreen.navState = 1;
		dispatchNavState(instance);
	}

	/**
	 * navState 0 queues the loading screen toward state 26 with parameter 2, 1 starts the current
	 * level, and 2 queues state 25 with sub-state 4.
	 */
	private static void dispatchNavState(GameScreen instance) {
		switch (GameScreen.navState) {
		case 0:
			GameScreen.pendingParam = 2;
			GameScreen.pendingState = 26;
			GameScreens.setPendingScreen(4);
			return;
		case 1:
			startLevel(false);
			break;
		case 2:
			GameScreen.pendingSub = 4;
			GameScreen.pendingState = 25;
			return;
		default:
			break;
		}

	}

	/**
	 * Saves progress, then queues the level: state 24, handled by runLevelIntro, for levels up to
	 * 7 when cutscenes are not skipped, otherwise state 13 for gameplay; resume picks sub-state 0
	 * instead of 1.
	 */
	public static void startLevel(boolean resume) {
		GameScreen.loadCounter = GameScreen.screenHeightValue() - 50;
		GameScreen.repaint = true;
		saveProgress();
		GameScreen.pendingSub = resume ? 0 : 1;
		GameScreen.pendingState = GameScreen.currentLevel <= 7 && !GameScreen.skipCutscenes ? 24 : 13;
		GameScreen.pendingParam = 1;
	}

	// swaps the last sprite into the freed slot
	static void removeSprite(GameObject obj) {
		// slotMap maps an object's slotIndex to its position in spriteList, -1 when absent, so
		// removing an object that is not listed does nothing. Bit 2 of its data entry is cleared,
		// which lets updateWorld spawn it again unless bit 4 is set.
		if (obj == null) {
			return;
		}

		short[][] data = GameScreen.spriteData;
		if (obj.spawnId > 20000) {
			data = GameScreen.effectData;
		}

		byte freeSlot;
		if ((freeSlot = GameScreen.slotMap[obj.slotIndex]) < 0) {
			return;
		}

		GameScreen.spriteList[freeSlot] = GameScreen.spriteList[GameScreen.spriteCount - 1];
		if (obj.dataIndex != -1 && data[obj.dataIndex] != null) {
			data[obj.dataIndex][0] &= ~2;
		}

		// The moved sprite's map entry is updated before the removed one is set to -1, so removing
		// the last sprite, which moves onto itself, still leaves it unmapped.
		GameScreen.slotMap[GameScreen.spriteList[freeSlot].slotIndex] = freeSlot;
		GameScreen.slotMap[obj.slotIndex] = -1;
		GameScreen.spriteList[GameScreen.spriteCount - 1] = null;
		--GameScreen.spriteCount;
		if (obj == GameObject.leadVehicle) {
			GameObject.leadVehicle = null;
		}

		if (obj == GameObject.secondVehicle) {
			GameObject.secondVehicle = null;
		}

	}

	/**
	 * Returns the signed step the camera takes toward a distance in pixels: over 44 it moves 22,
	 * 22 to 44 moves 16, 6 to 21 moves 70 percent plus one, 2 to 5 moves 1, and 0 or 1 moves the
	 * whole way. A delta of -10 gives -8.
	 */
	static int easeStep(int delta) {
		int sign;
		if (delta > 0) {
			sign = 1;
		} else if (delta == 0) {
			sign = 0;
		} else {
			sign = -1;
		}

		int step;
		if ((step = delta * sign) > 44) {
			step = 22;
		} else if (step >= 22) {
			step = 16;
		} else if (step >= 6) {
			step = step * 70 / 100 + 1;
		} else if (step > 1) {
			step = 1;
		}

		return step * sign;
	}
}
