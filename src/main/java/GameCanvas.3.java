/*
 * A full-screen game canvas base that runs the game loop, routes key input, caches up to three
 * sounds, walks menu layouts and loads the game's data tables. startLoop starts a low-priority
 * thread whose run loop advances game time in fixed 100 ms steps through updateTimed and onTick,
 * then repaints. setRunMode can instead start a thread that calls runAsyncInit once. Key events
 * are mapped to bit flags that collect in pendingKeys and hintState, and each full step copies
 * them into inputFlags and activeCount. Most state is static, so every instance shares it.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends FullCanvas implements Runnable
{

	/**
	 * Returns the slot of the sound built from the given chunk, creating it in a free slot if needed.
	 */
	public final int loadSound(int i)
	{
		// A negative chunk index means there is no sound, so no slot is touched.
		if (i < 0)
		{
			return -1;
		}
		// The first pass returns a slot that already holds this chunk, so loading the same sound
		// again reuses its Sound object.
		for (int j = 0; j < 3; j++)
		{
			if ((sounds[j] != null) && (soundIds[j] == i))
			{
				return j;
			}
		}
		// The second pass fills the first empty slot. A chunk that cannot be read, or whose header
		// matches no format, moves on to the next empty slot, which reads the same chunk again.
		for (int j = 0; j < 3; j++)
		{
			if (sounds[j] != null) continue;
			byte[] abyte0;
			if ((abyte0 = readChunk(i)) == null) continue;
			int k;
			k = -1;
			// Packs the first four bytes big-endian, so the chunk must hold at least four bytes.
			int l = (abyte0[0] & 255) << 24 | (abyte0[1] & 255) << 16 | (abyte0[2] & 255) << 8 | abyte0[3];

			// Match the header against the known sound formats.
			for (int i1 = 0; i1 < colorPalette.length; i1 += 2)
			{
				// colorPalette holds pairs of header value and mask. A later match overrides an
				// earlier one, and the pair index k picks the type in moveDeltas; with two pairs k
				// is 0 or 1.
				if ((l & colorPalette[(i1 + 1)]) == colorPalette[i1])
				{
					k = i1 >> 1;
				}
			}
			if (k == -1)
			{
				continue;
			}
			// The same bytes and type are passed both to the constructor and to init.
			sounds[j] = new Sound(abyte0, moveDeltas[k]);
			sounds[j].init(abyte0, moveDeltas[k]);
			// Recording the chunk id lets the first pass find this slot next time.
			soundIds[j] = i;
			return j;
		}
		// Reached when all three slots are taken by other chunks or no empty slot could be filled.
		return -1;
	}

	/**
	 * Stops every loaded sound but keeps it in its slot. hideNotify calls this when it pauses the
	 * game.
	 */
	private void stopSounds()
	{
		for (int i = 0; i < 3; i++)
		{
			if (sounds[i] != null)
			{
				sounds[i].stop();
			}
		}
	}

	/**
	 * Called to advance the game by the given number of milliseconds.
	 */
	public synchronized void updateTimed(long delta) { }

	/**
	 * Called once after each full time step.
	 */
	public synchronized void onTick() { }

	/**
	 * This method is called when the runMode is set to asynchronous initialisation in setRunMode. The call is done in a separate thread.
	 */
	public void runAsyncInit() { 	}

	//---------------------------------------------------------------------------------------------------
	// runMode flags.

	 

	public final void setRunMode(int flags)
	{
		// Already have asynchronous mode running, don't allow another.
		if ((runMode & 0x10000000) != 0 && (flags & 0x10000000) != 0)
		{
			// A second asynchronous request while one is running is ignored, and runMode stays as
			// it was.
			return;
		}

		// Set flags.
		runMode = flags;

		// Each mode change clears the key-sequence history and the matched action bits, so earlier
		// presses cannot trigger actions in the new mode.
		pendingAction2 = 0;
		actionFlags = 0;

		// The new thread is not loopThread, so run calls runAsyncInit and then clears this flag.
		if ((runMode & 0x10000000) != 0)
		{
			Thread thread;
			(thread = new Thread(this)).setPriority(5);
			thread.start();
		}
	}

	//---------------------------------------------------------------------------------------------------
	// Game loop.

	 

	/**
	 * This method starts the calling of update and repaint on a background thread, 'run' is the method called in the new thread.
	 */
	public final void startLoop()
	{
		// Only one loop thread runs at a time, so repeated calls do nothing until stopLoop clears
		// the field.
		if (loopThread == null)
		{
			(loopThread = new Thread(this)).setPriority(1);
			loopThread.start();
			// Both clocks start at the current time, so the first pass sees zero elapsed time.
			frameStartTime = GameCanvas.lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * This method stops the game loop thread.
	 */
	public static void stopLoop()
	{
		// The loop checks this field at the end of each pass and exits once it is null.
		loopThread = null;
	}

	// javax.microedition.lcdui.Canvas interface.


	public void hideNotify()
	{
		// Bit 0 of difficulty is the pause flag. Pausing only happens when a run mode is set and
		// the game is not already paused; OR-ing 17 sets bits 0 and 4.
		if (runMode != 0 && (difficulty & 1) == 0)
		{
			// Remember previous state and pause game.
			difficulty |= 17;

			// Stop all sounds.
			stopSounds();

			// Stop any vibration.
			vibrate(0);
		}
	}

	/**
	 * An existing method of FullCanvas that we extend to resume the game when shown.
	 */
	public void showNotify()
	{
		// Resume game.
		difficulty &= -2;
		// Clears held and queued keys so that keys held while hidden do not stay pressed. Only bit
		// 0 of difficulty is cleared, so bit 4 remains set.
		hintState = 0;
		pendingKeys = 0;
	}

	/**
	 * This method calls the MIDlet destroyApp and then calls notifyDestroyed.
	 */
	public final void quit()
	{
		// Clearing the thread first lets the run loop exit before the MIDlet is destroyed.
		loopThread = null;
		app.destroyApp(true);
		((MIDlet) app).notifyDestroyed();
	}

	/**
	 * The background thread that is created by setRunMode with the asynchronous flag or when startLoop is called.
	 */
	 
	public void run()
	{
		// Special case for pause using this thread.
		if (Thread.currentThread() == loopThread)
		{
			// This thread is active when the canvas is shown.
			while (true)
			{
				// Don't do anything if paused or not shown.
				if (!isShown())
				{
					// Hide and pause.
					hideNotify();
				}
				else if ((difficulty & 1) == 0)
				{
					// Get current time.
					long time;
					// The milliseconds not yet fed to updateTimed.
					long timeStepsRemaining = (time = System.currentTimeMillis()) - frameStartTime;
					int steps = 0;

					// Update game using an even tick interval.
					while (timeStepsRemaining > 0)
					{
						// The time left to the next 100 ms boundary. Example: lastFrameTime 1000,
						// frameStartTime 1040 and time 1290 give a 60 ms step, then a 100 ms step,
						// then a partial updateTimed(90).
						long timeStep = lastFrameTime + 100 - frameStartTime;

						// Step past to catch up with game time.
						if (timeStepsRemaining >= timeStep)
						{
							// Only step forward a certain amount.
							if (++steps > 2)
							{
								// Skip.
								lastFrameTime = time;

								// Leave this loop.
								timeStepsRemaining = 0;
								// At most two full steps run per pass. On a third, lastFrameTime
								// jumps to now and the backlog is dropped.
								continue;
							}

							// Set current key commands.
							inputFlags = pendingKeys;
							// activeCount joins held keys with keys pressed since the last step,
							// so a tap released before the step still counts. Clearing pendingKeys
							// gives each press to exactly one full step.
							activeCount = hintState | pendingKeys;
							pendingKeys = 0;

							// Update game to catch up with the next time step.
							updateTimed(timeStep);

							// Synchronized update method.
							onTick();

							// Increase timestep count and actual time.
							lastFrameTime += 100;
							// After the first step, frameStartTime equals lastFrameTime.
							frameStartTime += timeStep;
							timeStepsRemaining -= timeStep;
						}
						else
						{
							// Update game for an incomplete time step.
							updateTimed(timeStepsRemaining);
							// A partial step does not move lastFrameTime, so the next pass's first
							// full step is shorter by the same amount.
							timeStepsRemaining = 0;
						}
					}

					// Reset in-game time until the next frame is due.
					frameStartTime = time;

					// Stop vibrating?
					if (GameCanvas.startTime != 0) if (GameCanvas.startTime < time) vibrate(0);

					// Perform other drawing.
					if (runMode != 0)
					{
						// serviceRepaints makes the paint finish on this thread before the next
						// pass starts.
						repaint();
						serviceRepaints();
					}
				}
				else
				{
					// Handle paused state.
					if (isShown())
					{
						// Resume.
						showNotify();
					}
				}

				// Don't overdo it.
				try
				{
					// The loop only yields and never sleeps, so it runs again as soon as it is
					// scheduled.
					Thread.yield();
				} catch (Exception e) {}

				// Stop the thread.
				if (loopThread == null) break;
			}
		}
		else if ((runMode & 0x10000000) != 0)
		{
			// Handle asynchronous initialisation in this new thread.
			runAsyncInit();

			// Stop asynchronous mode.
			runMode &= -268435457;
		}
	}

	/**
	 * angleTable holds pairs of key code and game key bit. The first matching pair wins; a missing
	 * table or an unknown key gives -1.
	 */
	private static int mapKey(int keyCode)
	{
		if (angleTable != null)
		{
			for (int unicode = 0; unicode < angleTable.length; unicode += 2)
			{
				if (keyCode == angleTable[unicode])
				{
					return angleTable[(unicode + 1)];
				}
			}
		}
		return -1;
	}

	private void applyKeyState(int key, boolean pressed)
	{
		if (key != -1)
		{
			// This key pauses the game on press, does nothing on release, and is never recorded as
			// input.
			if (key == 8192)
			{
				if (pressed)
				{
					hideNotify();
				}
				return;
			}
			if (pressed)
			{
				// A soft key bit is ignored while its label is null, so a hidden soft key gives no
				// input.
				if (((key == 33554432) && (leftSoftKeyLabel == null)) ||
						((key == 16777216) && (rightSoftKeyLabel == null)))
				{
					return;
				}

				// pendingKeys collects presses until the next full step, and hintState marks keys
				// as held until they are released.
				pendingKeys |= key;
				hintState |= key;
				// Only keys in the low 16 bits feed the sequence history.
				if ((key & 65535) != 0)
				{
					int k = 0;
					// k becomes the index of the lowest set bit; for example, key 32 gives k = 5.
					while ((key & 1) == 0)
					{
						key >>= 1;
						k++;
					}

					// Shifts in four bits per press, so the value holds the last eight presses,
					// the newest lowest.
					pendingAction2 = pendingAction2 << 4 | k;
					if (keyMasks == null)
					{
						// Built lazily as pairs of mask and pattern. The loop below sets each mask
						// to cover as many low nibbles as its pattern has hex digits.
						keyMasks = new int[] { 0, 492419, 0, 4617271, 0, 1587575, 0, 469383, 0, 603015, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1 };
						for (int l = 0; l < keyMasks.length; l += 2)
						{
							int i1;
							if ((i1 = keyMasks[(l + 1)]) != -1)
							{
								int i2 = 0;
								// The shift is masked so the digit count also ends for negative
								// values. For example, pattern 0x123 has three digits and gets
								// mask 0xFFF. Pattern -1 keeps mask 0, so it can never match.
								while (i1 != 0)
								{
									i1 = i1 >> 4 & 268435455;
									i2++;
								}
								keyMasks[l] = (1 << (i2 << 2)) - 1;
							}
						}
					}

					for (int l = 0; l < keyMasks.length; l += 2)
					{
						// When the latest presses equal a pattern, bit l/2 of actionFlags is set.
						// The bits add up until setRunMode clears them.
						if ((pendingAction2 & keyMasks[l]) == keyMasks[(l + 1)])
						{
							actionFlags |= 1 << (l >> 1);
						}
					}
					return;
				}
			}
			else
			{
				// Release clears only the held bit; pendingKeys keeps the press so a short tap
				// still reaches the next step.
				hintState &= (key ^ 0xFFFFFFFF);
			}
		}
	}

	/**
	 * An existing method of FullCanvas that we override to sort key input into the game.
	 *
	 * @param keyCode
	 *        key code
	 */
	public void keyPressed(int keyCode)
	{
		applyKeyState(mapKey(keyCode), true);
	}

	/**
	 * An existing method of FullCanvas that we override to sort key input into the game.
	 *
	 * @param keyCode
	 *        key code
	 */
	public void keyReleased(int keyCode)
	{
		applyKeyState(mapKey(keyCode), false);
	}


	/**
	 * Returns the label as passed, null included.
	 */
	private static String normalizeLabel(String s, boolean flag)
	{
		if (s != null)
		{
			s.length();
		}
		return s;
	}

	/**
	 * Records start at word 3 and each is as long as the low byte of its first word. A record
	 * whose top byte is zero is a soft-key label: it holds a string id and a side, 0 for left.
	 * frameCount becomes the index, counting all records, of the first record whose flags meet
	 * filterFlags, or 0 if none does.
	 */
	public final void setLayout(int idx, int filterFlags, boolean applySoftKeys)
	{
		currentLayout = frameParts[idx];
		if (currentLayoutIndex != idx)
		{
			// Entering a different layout stores the previous index and selection in its word 1;
			// for example, leaving layout 2 at item 4 stores 2<<16|4. restoreSelection reads this
			// back.
			currentLayout[1] = currentLayoutIndex << 16 | frameCount;
		}

		int keyLeftString = -1;
		int keyRightString = -1;
		currentLayoutIndex = idx;
		frameCount = -1;

		int index = 0;
		// Every record must have a nonzero length byte, or the walk does not advance.
		for (int offset = 3; offset < currentLayout.length; offset += currentLayout[offset] & 0xFF)
		{
			if ((currentLayout[offset] & 0xFF000000) == 0)
			{
				if (currentLayout[(offset + 2)] == 0)
				{
					keyLeftString = currentLayout[(offset + 1)];
				}
				else
				{
					keyRightString = currentLayout[(offset + 1)];
				}
			}
			else if (((currentLayout[offset] & filterFlags) != 0) && (frameCount == -1))
			{
				frameCount = index;
			}
			index++;
		}

		if (frameCount == -1)
		{
			frameCount = 0;
		}

		if (applySoftKeys)
		{
			setSoftKeyLabels(keyLeftString != -1 ? getString(keyLeftString) : null, keyRightString != -1 ? getString(keyRightString) : null);
		}
	}

	public void selectItem(int idx, int filter)
	{
		setLayout(idx, filter, true);
	}

	public void restoreSelection()
	{
		// Reads the parent index and selection from the back-link. The parent's own word 1 is
		// saved first because setLayout overwrites it, and it is written back afterwards.
		int menuID = currentLayout[1] >> 16;
		int selectID = currentLayout[1] & 0xFFFF;
		int entryData = frameParts[menuID][1];
		selectItem(menuID, 0);

		frameCount = selectID;
		currentLayout[1] = entryData;
	}

	/**
	 * Walks the records by their length bytes. Returns the start offset of the idx-th record, or
	 * -1 when idx is past the last one.
	 */
	public final int itemOffset(int menu, int idx)
	{
		int offs = 3;

		while (offs < frameParts[menu].length)
		{
			if (idx-- == 0)
			{
				return offs;
			}

			offs += frameParts[menu][offs] & 0xFF;
		}

		return -1;
	}

	public final int currentItemOffset(int idx)
	{
		return itemOffset(currentLayoutIndex, idx);
	}

	/**
	 * Moves |v| selectable items (flag 0x100) forward or back and wraps with the item count in
	 * word 0. Items that cannot be selected are passed without using up v.
	 */
	public final void moveSelection(int v, int filterFlags, boolean flag)
	{
		int counter;
		int step = counter = frameCount;
		int step2 = currentLayout[0];
		int step3 = (int) (v > 0 ? 1 : -1);

		while (true)
		{
			// Adding the count before the modulo keeps the index non-negative; with 5 items,
			// moving back from 0 gives (0-1+5)%5 = 4.
			step = step + step3 + step2;

			// Wrap around.
			step %= step2;

			int itemOffset = currentItemOffset(step);
			if ((currentLayout[itemOffset] & 0x100) != 0)
			{
				if ((v -= step3) == 0)
				{
					break;
				}
			}

			// Safety brake (to exit if infinite loop).
			if (step == counter)
			{
				// Flags for initial option not found, return.
				return;
			}
		}

		// Only reached once enough selectable items were passed. Coming back to the start first
		// leaves the selection as it was.
		frameCount = (int) step;
	}

	/**
	 * Returns the offset of the first label record on side 1 when the argument is true, or side 0
	 * when it is false, and -1 if there is none.
	 */
	public final int findSpecialItem(boolean normalLabels)
	{
		int offs = 3;

		while (offs < currentLayout.length)
		{
			if ((currentLayout[offs] & 0xFF000000) == 0)
			{
				// Soft key label entry.
				if (currentLayout[(offs + 2)] == (normalLabels ? 1 : 0))
				{
					return offs;
				}
			}

			offs += currentLayout[offs] & 0xFF;
		}

		return -1;
	}

	public final void appendItems(int menuID, int labels, int[] idx)
	{
		int[] oldMenu = frameParts[5];
		// Stores the record length in the low byte so layout walks can step over the new record.
		idx[0] |= idx.length;
		frameParts[5] = new int[oldMenu.length + idx.length];
		// Copies the three header words; the item count is then raised by one.
		System.arraycopy(oldMenu, 0, frameParts[5], 0, 3);
		frameParts[5][0]++;
		int i = 3;
		int j = 3;
		int k = 0;
		// The new item is inserted as the seventh entry of menu 5.
		while (k < frameParts[5][0])
		{
			// The new record goes in as the seventh record, so layout 5 must already have at least
			// six.
			if (k != 6)
			{
				int n = oldMenu[i] & 0xFF;
				for (int l = 0; l < n; l++)
				{
					frameParts[5][(j++)] = oldMenu[(i++)];
				}
			}
			else
			{
				for (int i1 = 0; i1 < idx.length; i1++)
				{
					frameParts[5][(j++)] = idx[i1];
				}
			}
			k++;
		}
	}

	/**
	 * A four-word record marked selectable with a nonzero top byte. Its length byte is zero until
	 * appendItems fills it in.
	 */
	public static int[] makeItemRecord(int flags, int label, int data)
	{
		return new int[] { 0x3000000 | 0x100, -1000, -1, data };
	}

	 

	// Abstract methods.

	public abstract String getTitle();

	public abstract void paintContent(Graphics g);

	 

	// Helper methods.
	/**
	 * Short hand for Graphics.setClip.
	 */
	private static void setClipRect(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	public final int measureItem(int idx)
	{
		// -1 measures as 0 without calling getFrameProperty.
		if (idx == -1)
		{
			return 0;
		}

		return getFrameProperty(idx, 0, 0, 4);
	}

	public final void setSoftKeys(int leftLabel, int rightLabel)
	{
		// A negative id hides that soft key.
		setSoftKeyLabels(leftLabel >= 0 ? getString(leftLabel) : null, rightLabel >= 0 ? getString(rightLabel) : null);
	}

	/**
	 * This method sets the soft key labels (set to null to hide a soft key). If both labels are unchanged, no change is applied.
	 *
	 * @param leftLabel
	 *        left soft key label
	 * @param rightLabel
	 *        right soft key label
	 */
	public final void setSoftKeyLabels(String leftLabel, String rightLabel)
	{
		// The soft key ids are worked out and stored even when the labels have not changed.
		leftSoftKeyId = softKeyId(leftLabel);
		pendingLeftAction = softKeyId(rightLabel);
		leftLabel = normalizeLabel(leftLabel, true);
		rightLabel = normalizeLabel(rightLabel, false);

		// If labels have not changed, send no update.
		if (((leftLabel == leftSoftKeyLabel) || ((leftLabel != null) && (leftLabel.equals(leftSoftKeyLabel)))) &&
				((rightLabel == rightSoftKeyLabel) || ((rightLabel != null) && (rightLabel.equals(rightSoftKeyLabel)))))
		{
			return;
		}

		// Set the labels.
		leftSoftKeyLabel = leftLabel;
		rightSoftKeyLabel = rightLabel;
	}

	private int softKeyId(String s)
	{
		if (s == null)
		{
			return -1;
		}
		// Maps a label to a code by comparing it with entries of the string table; null or an
		// unknown label gives -1.
		if (s.equals(getString(5)) || s.equals(getString(6)))
		{
			return 3;
		}
		if (s.equals(getString(9)) || s.equals(getString(7)) || s.equals(getString(4)))
		{
			return 1;
		}
		if (s.equals(getString(8)))
		{
			return 2;
		}
		if (s.equals(getString(0)))
		{
			return 4;
		}
		if (s.equals(getString(10)))
		{
			return -2;
		}
		return -1;
	}

	 

	public final void loadResources()
	{
		// Reads the fixed chunk indices. levelTable and colorMap load only once, and all other
		// tables are read again on every call.
		ammoCounts = readChunk(54);
		decayTable = readChunk(51);
		curveSets = new int[4][];
		barColors = readIntArray(85);
		curveSets[0] = readIntArray(84);
		curveSets[1] = readIntArray(83);
		curveSets[2] = readIntArray(82);
		curveSets[3] = readIntArray(81);
		extraTable = readIntArray(86);
		soundData = new byte[3][];
		soundData[0] = readChunk(87);
		soundData[1] = readChunk(88);
		soundData[2] = readChunk(89);

		if (levelTable == null)
		{
			levelTable = new int[13][];
			for (int i = 0; i < 13; i++)
			{
				levelTable[i] = readIntArray(i + 55);
			}
		}

		if (colorMap == null)
		{
			colorMap = new int[13][];
			for (int i = 0; i < 13; i++)
			{
				colorMap[i] = readIntArray(i + 68);
			}
		}

		int[] table;
		table = readIntArray(90);
		groupTables = new int[13][];

		// Split the shared table into one group per level.
		int pos = 0;
		// Splits one shared table in order. Each level takes (length - 2) / (word 1 + 1) entries,
		// so a 42-word level with word 1 = 4 takes 8. levelTable must be loaded first.
		for (int i = 0; i < groupTables.length; i++)
		{
			int count = (levelTable[i].length - 2) / (levelTable[i][1] + 1);
			groupTables[i] = new int[count];
			for (int j = 0; j < count; j++)
			{
				groupTables[i][j] = table[(pos + j)];
			}
			pos += count;
		}

		// Every icon slot starts as -1 except slot 5.
		iconIds = new int[6];
		for (int i = 0; i < 6; i++)
		{
			iconIds[i] = -1;
		}

		iconIds[5] = loadImageSlot(43, -1, 1, true);
		menuLayout = readIntArray(45);
		iconImages[0] = loadImage(46);
		iconImages[1] = loadImage(47);
		iconImages[2] = loadImage(48);
		iconImages[3] = loadImage(49);
		dialOffsets = readChunk(50);
		GameCanvas.chunkIndex = readIntArray(127);
	}

	public static void allocateBuffers()
	{
		// Only missing buffers are created, so repeated calls keep the existing ones.
		if (cellTypes == null)
		{
			cellTypes = new byte[138 * 128];
		}
		if (columnBottom == null)
		{
			columnBottom = new int[128];
		}
		if (bannerImage == null)
		{
			bannerImage = Image.createImage((int) (90), (int) (30));
		}
		if (backBuffer == null)
		{
			backBuffer = Image.createImage((int) (128), (int) (91));
		}
		if (scratchB == null)
		{
			scratchB = new int[1024];
		}
		if (crossings == null)
		{
			crossings = new int[64];
		}
	}

	public static void freeBuffers()
	{
		// Drops the references so that allocateBuffers creates fresh buffers next time.
		cellTypes = null;
		columnBottom = null;
		bannerImage = null;
		cachedGraphics = null;
		backBuffer = null;
		scratchB = null;
		crossings = null;
	}

	public final void flushPending()
	{
		// -1 means no frame is pending, so the image is released at most once per value set.
		if (GameCanvas.pendingFrame != -1)
		{
			releaseImage(pendingFrame);
			pendingFrame = -1;
		}
	}

	public final byte[] readChunk(int idx)
	{
		byte[] chunk = null;
		// imageData holds a 9-byte record per chunk: a source id, then offset and size read by
		// readInt. Chunk 3 uses bytes 27 to 35. A source id of -1 reads a separate resource named
		// "ur" plus the index.
		int resourceID = imageData[(idx * 9)];
		int blockSize = readInt(imageData, idx * 9 + 5);
		if (resourceID != -1)
		{
			int pos = readInt(imageData, idx * 9 + 1);
			if (GameCanvas.spriteData[resourceID] != null)
			{
				chunk = new byte[blockSize];
				// Copies the bytes so the caller gets its own array. If the source block is not
				// loaded, the result is null.
				System.arraycopy(GameCanvas.spriteData[resourceID], pos, chunk, 0, blockSize);
			}
		}
		else
		{
			chunk = readResource("ur" + idx, blockSize);
		}
		return chunk;
	}

	public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color)
	{
		// Colour 26 picks one fixed RGB value, and any other value picks the other.
		g.setColor((color == 26) ? 100 : 3905759);
		g.fillRect((int) (x), (int) (y), (int) (w), (int) (h));
	}

	private void paintMenu(Graphics g, int scrollX, int contentY, int contentW, int contentH, String[] options)
	{
		int menuHeight = contentH - 4;
		fillRectColor(g, scrollX - 2, 66 - scrollOffset, 124, contentH + scrollOffset + 2, 26);
		fillRectColor(g, scrollX, 66, 120, contentH, 27);

		// While tapCount is over 10000, the indicator shows on 3 of every 8 frames.
		if (tapCount > 10000 && (frameCounter2 & 7) < 3)
		{
			drawFrame(g, labelIds[33], 0, scrollX + 120 + 2, 66 - scrollOffset, 24);
		}

		if (GameCanvas.menuFlags != -1)
		{
			// menuFlags packs a label index in the high nibble and a frame in the low nibble.
			// Index 0 always draws frame 0, and -1 draws nothing.
			int index = GameCanvas.menuFlags >> 4 & 15;
			int frame = GameCanvas.menuFlags & 15;
			if (index == 0)
			{
				frame = 0;
			}
			if (labelIds[(index + 39)] != -1)
			{
				drawFrame(g, labelIds[(index + 39)], frame, scrollX, 66, 36);
			}
		}

		if (options != null)
		{
			int height = options.length * 12;
			// elapsed is the scroll offset in 1/256 pixel, kept between (menuHeight - height) << 8
			// and 0. With contentH 64 and 8 options, the position ranges from -36 to 0.
			if (elapsed > 0)
			{
				elapsed = 0;
			}
			if (elapsed < (menuHeight - height << 8))
			{
				elapsed = (menuHeight - height << 8);
			}
			int position = elapsed >> 8;

			if (height > menuHeight)
			{
				drawScrollBar(g, scrollX + 120 - 2 - 4, 68, menuHeight, -position, height, false);
			}
			else
			{
				// A list that fits is centred; 4 rows in 60 pixels start 6 pixels down.
				position = menuHeight - height >> 1;
			}
			g.setClip(scrollX + 2, 68, 114, menuHeight);
			int screenY = position + 68;

			for (int i = 0; i < options.length; i++)
			{
				// Skips rows far outside the panel, and the clip trims the rest.
				if (screenY >= 56 && screenY < contentH + 68 - 2 + 12)
				{
					drawText(g, options[i], scrollX + 2, screenY, 20, -1);
				}
				screenY += 12;
			}
			// Restores the full 128 by 128 clip for later drawing.
			g.setClip(0, 0, 128, 128);
		}
	}

	/**
	 * Inserts two interpolated points between each pair of curve points using cubic segments.
	 */
	private static short[] smoothCurve(short[] curve)
	{
		// The first 7 shorts are copied as they are. The points at odd indices from 5 to limit
		// form a closed loop, because neighbour indices wrap modulo limit - 5. The input needs
		// more than 9 shorts, or it is returned unchanged.
		int limit = curve.length - 2;
		if (limit > 7)
		{
			short[] smoothed = new short[(limit - 5 >> 1 << 2) + 7];
			int index = 0;
			while (index < 7)
			{
				smoothed[index] = curve[index];
				index++;
			}
			index = 7;
			while (index <= limit)
			{
				int ia = index - 2;
				int ib = index;
				// ic is the point before P and id is the point after Q, both wrapped around the
				// loop.
				int ic = 7 + (index + limit - 16) % (limit - 5);
				int id = 7 + (index - 5) % (limit - 5);
				short px = curve[ia];
				short qx = curve[ib];
				short rx = curve[ic];
				short sx = curve[id];
				short py = curve[(ia + 1)];
				short qy = curve[(ib + 1)];
				short ry = curve[(ic + 1)];
				short sy = curve[(id + 1)];
				int len1 = isqrt((qx - rx) * (qx - rx) + (qy - ry) * (qy - ry));
				int len4 = isqrt((px - sx) * (px - sx) + (py - sy) * (py - sy));
				int len0 = isqrt((px - qx) * (px - qx) + (py - qy) * (py - qy));
				int cx;
				int cy;
				if (len1 != 0)
				{
					int minLen;
					// The first control point moves P along the direction from R to Q by half the
					// shorter of |RP| and |PQ|. A zero-length chord uses P itself.
					int scale = (((minLen = isqrt((rx - px) * (rx - px) + (ry - py) * (ry - py))) < len0 ? minLen : len0) << 8) / len1;

					cx = px + ((qx - rx) * scale >> 9);
					cy = py + ((qy - ry) * scale >> 9);
				}
				else
				{
					cx = px;
					cy = py;
				}

				int dx;
				int dy;
				if (len4 != 0)
				{
					int minLen2;
					int scale2 = (((minLen2 = isqrt((qx - sx) * (qx - sx) + (qy - sy) * (qy - sy))) < len0 ? minLen2 : len0) << 8) / len4;

					dx = qx + ((px - sx) * scale2 >> 9);
					dy = qy + ((py - sy) * scale2 >> 9);
				}
				else
				{
					dx = qx;
					dy = qy;
				}

				// Power-basis coefficients of the cubic Bezier P, C, D, Q.
				int ax = 3 * (cx - px);
				int bx = 3 * (dx - cx) - ax;
				int cCoeff = qx - px - ax - bx;
				int ay = 3 * (cy - py);
				int by = 3 * (dy - cy) - ay;
				int cCoeff2 = qy - py - ay - by;
				int curveIndex = 1;

				while (curveIndex < 3)
				{
					// Evaluates at t = curveIndex/2, so each segment writes its midpoint and then
					// exactly Q. The output has twice as many points.
					smoothed[(index - 7 >> 1 << 2) + (curveIndex << 1) + 5] = (short) (px
							+ (curveIndex * (ax + (curveIndex * (bx + (curveIndex * cCoeff >> 1)) >> 1)) >> 1));
					smoothed[(index - 7 >> 1 << 2) + (curveIndex << 1) + 6] = (short) (py
							+ (curveIndex * (ay + (curveIndex * (by + (curveIndex * cCoeff2 >> 1)) >> 1)) >> 1));
					curveIndex++;
				}
				index += 2;
			}
			curve = smoothed;
		}
		return curve;
	}

	public GameMidlet app;
	public static int runMode;
	public static int inputFlags;
	public static int activeCount;
	public static int actionFlags;
	/**
	 * Starts with the pause bit set; the loop's first pass with the canvas shown calls showNotify
	 * to clear it.
	 */
	public static int difficulty = 1;
	 
	/**
	 * When nonzero and already passed, the loop stops vibration.
	 */
	private static long startTime;
	private static long frameTime;
	 
	/**
	 * Tells the loop thread apart from the async thread in run; null ends the loop.
	 */
	private static Thread loopThread;
	private static byte[] imageData;
	private static int[] angleTable;
	private static int[] colorTable;
	/**
	 * Lies on the 100 ms step grid, while frameStartTime is the time already fed to updateTimed.
	 */
	private static long lastFrameTime;
	private static long frameStartTime;
	public static int pendingKeys;
	private static byte[] paletteData2;
	private static byte[][] spriteData;
	/**
	 * Bits of keys currently held down.
	 */
	private static int hintState;
	/**
	 * Pairs of sound header value and mask, used by loadSound.
	 */
	private int[] colorPalette = { 38418944, -256, 1380533830, -1 };
	private int[] intTable = new int[256];
	private Image[][] frameImages = new Image[128][];
	private byte[][] byteCache = new byte[128][];
	private static byte[] buffer;
	private static int[] fontSizes = new int[2];
	private static Font[] fonts = new Font[2];
	public static String leftSoftKeyLabel;
	public static String rightSoftKeyLabel;
	public int[][] frameParts;
	/**
	 * History of key presses, four bits per press.
	 */
	private static int pendingAction2;
	private static int[] keyMasks;
	public int[] currentLayout;
	public int currentLayoutIndex;
	public int frameCount;
	public static int frameCounter2;
	public static int tapCount;
	public static int animPhase;
	public static int gameState;
	public static int leftSoftKeyId;
	public static int pendingLeftAction;
	public static final int[] labelIds = new int[76];
	private static int[] chunkIndex;
	public static byte[] ammoCounts;
	private static byte[] decayTable;
	public static int scrollOffset;
	private static byte[] cellTypes;
	private static int[] crossings;
	private static int[] scratchB;
	private static int[] columnBottom;
	private static int[] barColors;
	private static Image backBuffer;
	private static Image bannerImage;
	private static Graphics cachedGraphics;
	private static byte[][] soundData;
	private static int[] iconIds;
	private static int[] menuLayout;
	private static int[][] curveSets;
	private static int[] extraTable;
	/**
	 * -1 means no frame is waiting to be released.
	 */
	private static int pendingFrame = -1;	private static Image[] iconImages;
	private static byte[] dialOffsets;
	public static int elapsed;
	private static byte menuFlags;
	public static int[][] levelTable;
	public static int[][] colorMap;
	private static int[][] groupTables;
	/**
	 * Sound type for each header format pair.
	 */
	private int[] moveDeltas = { 1, 5 };
	/**
	 * Three sound slots; soundIds holds the chunk each slot was built from.
	 */
	private Sound[] sounds = new Sound[3];
	private int[] soundIds = new int[3];
}
