/*
 * Runs a timed matching race: three rows of five symbols are rotated by key presses, and a centre
 * column showing one symbol in every row raises speed[0]. Racer 0 is the player and racer 1 a
 * rival, each moving through legs counted in steps. isOver is the per-frame driver: it paints with
 * drawFrame, tests the end conditions, then runs serviceQueues, updateGrid, tickBlink,
 * stepPosition and decayTimers in that order. Symbols live in queues, drawn positions in offsets
 * at 256 units per cell, and match flashes in timers. At round end finishRound turns progress into
 * scores and times, which isActive shows as a ranked table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SchedulerCanvas extends BaseScreen {
	
	public final int tileAt(int i) {
		return counts[i];
	}
	
	public final int getLevel() {
		return 0;
	}
	
	public static int[] counts = {0, 0, 0};
	/**
	 * Completed legs per racer, shared statically; 4 is the last leg, and a racer is done once its
	 * distance also reaches targetDistance there.
	 */
	public static int[] steps = {0, 0};
	/**
	 * Symbol ids per row and column; offsets holds each cell's drawn position (256 per cell) and
	 * timers counts down the flash after a match.
	 */
	public int[][] queues;
	public int[][] timers;
	public int[][] offsets;
	
	/**
	 * Seconds before the round is forced over; isOver compares ticks against fps times this.
	 */
	public int tickLimit = 60;

	/**
	 * initGrid must run before setupDefaults, which rerolls a column of the new queues.
	 */
	public final void reset() {
		initGrid();
		SchedulerCanvas.steps[0] = 0;
		SchedulerCanvas.steps[1] = 0;
		ticks = 0;
		
		running = false;
		super.reset();
		
		setupDefaults();
	}
	
	private void setupDefaults() {
		// One leg is 25600 units, so the whole course of four legs plus the last is 128000, the
		// constant finishRound uses.
		targetDistance = 400 * 64;
		timeLimit = 60;
		
		cooldownMax = 5;
		fillUnique(queues, queues[0].length / 2);
	}
	
	public final void save(DataOutputStream dataOutputStream) throws IOException {
		super.save(dataOutputStream);
		
		dataOutputStream.writeInt(SchedulerCanvas.steps[0]);
		dataOutputStream.writeInt(SchedulerCanvas.steps[1]);
		
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 5; j++) {
				dataOutputStream.writeInt(queues[i][j]);
				dataOutputStream.writeInt(timers[i][j]);
				dataOutputStream.writeInt(offsets[i][j]);
			}
		}
	}

	/**
	 * Only the base state and step counts are read back; the grid is rebuilt fresh and the
	 * defaults reapplied.
	 */
	public final void load(DataInputStream dataInputStream) throws IOException {
		super.load(dataInputStream);
		
		steps[0] = dataInputStream.readInt();
		steps[1] = dataInputStream.readInt();
		
		initGrid();
		setupDefaults();
	}
	
	// variables
	public boolean running;
	
	public static String labelText;
	
	public int panelCenterX;
	
	public int gridX = 0;
	public int gridY = 0;
	
	public int cellSize;
	public int demoTimer = 0;
	
	/**
	 * Symbol that hasMissing found in every row; drawFrame shows it in the side panel.
	 */
	public int missingSymbol;
	
	public int blink = 0;
	
	public int[] scores = {0, 0, 0};
	
	public final boolean isOver() {
		drawFrame();
		
		// Result phase: the bonus or lives flag picks which key is drawn, score counts up each
		// frame to a cap of 32, and at 20 the round is scored and state cleared.
		if (running) {
			if (isReady(0)) {
				if (bonus == 0 && GameCanvas.soundFlag == 1)
					GameContext.canvas.playEffect(1);
				
				bonus = 1;
			} else {
				lives = 1;
			}

			if (score < 32) score++;
			if (bonus == 1) drawLeftKey(88, 68, score);
			if (lives == 1) drawRightKey(88, 68, score);
			
			if (score >= 20) {
				finishRound();
				state = 0;
			}
		}

		// While the rival is still racing, rivalTicks follows ticks, so afterwards it holds the
		// elapsed time at which the rival finished.
		if (steps[1] < 4 || distance[1] < targetDistance) {
			rivalTicks = ticks;
		}

		// End checks are timeout, any racer finished, or key 18 while cheated; each sets running
		// and returns before the per-tick updates.
		if (ticks > (GameContext.canvas.fps * tickLimit)) {
			running = true;
			return true;
		}
		
		for (int i = 0; i < steps.length; i++) {
			if (isReady(i)) {
				running = true;
				return true;
			}
		}

		if (GameContext.cheated)
			if (GameCanvas2.pressedKeys[18] != 0) {
				running = true;
				return true;
			}
				
		serviceQueues();
		updateGrid();
		tickBlink();
		stepPosition();
		decayTimers();
		
		ticks++;
		
		return true;
	}

	public final void onResume() {
		
	}
	
	private void finishRound() {
		// Time is stored in whole seconds; the score is legs completed plus one for crossing the
		// last line, so a finished racer scores 5.
		finishTimes[GameCanvas.playerIndex] = ticks / GameContext.canvas.fps;
		scores[GameCanvas.playerIndex] = steps[0];

		if (distance[0] >= targetDistance) scores[GameCanvas.playerIndex]++;

		// With several humans, the later slots are marked 900, which isActive shows as empty rows,
		// and the rival is not simulated.
		if (GameCanvas.humanCount > 1) {
			for (int i = GameCanvas.playerIndex + 1; i < GameCanvas.playerCount; i++)
				finishTimes[i] = 900;

			return;
		}
		
		// The unfinished rival is extrapolated from its pace: distance becomes total units
		// covered, then is scaled to the 128000-unit course. With fps 30 and timeLimit 60 (1800
		// ticks), rivalTicks 1800 and a total of 51200 project 4500 ticks, over the limit, so
		// distance stays 51200*1800/1800 = 51200, giving steps 2 and distance 0.
		if (steps[1] < 4 || distance[1] < targetDistance) {
			distance[1] += steps[1] * targetDistance;
			
			int projected;
			// Example: rivalTicks 600, distance 64000 gives projected 1200 ticks, compared against
			// timeLimit times ticks per second.
			if ((projected = rivalTicks * 128000 / distance[1]) > (timeLimit * GameContext.canvas.fps)) {
				distance[1] = GameCanvas.min(distance[1] * (timeLimit * GameContext.canvas.fps) / rivalTicks, 100 * 1280);
				rivalTicks = timeLimit * GameContext.canvas.fps;
			}
			else {
				rivalTicks = projected;
				distance[1] = 100 * 1280;
			}
			
			// A full course is stored as leg 4 with full distance, the shape isReady tests for.
			if (distance[1] >= 100 * 1280) {
				distance[1] = targetDistance;
				steps[1] = 4;
			}
			else {
				steps[1] = distance[1] / targetDistance;
				distance[1] %= targetDistance;
			}
		}
		
		finishTimes[1] = rivalTicks / GameContext.canvas.fps;
		scores[1] = steps[1];
		
		if (distance[1] >= targetDistance) scores[1]++;
		
		GameCanvas.slotIndex++;
	}
	
	/**
	 * Counts each non-zero flash timer down once per frame, stopping at 0; tryMatch starts them at
	 * 20.
	 */
	private void decayTimers() {
		for (int i = 0; i < timers.length; i++) {
			for (int j = 0; j < timers[i].length; j++) {
				if (timers[i][j] != 0) timers[i][j]--;
			}
		}
	}

	/**
	 * A racer reaching targetDistance below leg 4 moves to the next leg with distance and speed
	 * cleared; a finished racer is left untouched; any other is moved by advance.
	 */
	private void serviceQueues() {
		for (int i = 0; i < distance.length; i++) {
			if (distance[i] >= targetDistance) {
				if (steps[i] < 4) {
					steps[i]++;
					
					distance[i] = 0;
					speed[i] = 0;
				}
			} else {
				advance(i);
			}
		}
	}
	
	private boolean isReady(int i) {
		if (distance[i] >= targetDistance && steps[i] == 4)
			return true;
		return false;
	}
	
	/*
	 * PAINT
	 */
	
	public final void drawFrame() {
		GameContext.drawing = true;
		
		GameContext.canvas.fillRect(0, 0, 176, 220, 0xFF264249);
		
		GameContext.canvas.drawSprite(GameCanvas.LOGO_SPRITES[0], 0, 0);
			
		// toIndex maps the leg's distance to a progress frame; frame 14 is drawn as frame 0 in the
		// label but still adds an extra mark in drawLevelMarks.
		int str1 = toIndex(distance[0]);
		
		int str1s = str1;
		if (str1 == 14) str1 = 0;
		
		int px;
		
		// The player moves right 34 px per leg from x 2 on the upper track; the rival moves left
		// from x 138 with a sprite one stage above, clamped to 0..2.
		drawPlayerLabel((px = 2 + steps[0] * 34) + (0), 13, str1, GameCanvas.sortedStages[GameCanvas.playerIndex], 0, true);
		
		drawLevelMarks(2, 13, 34, 0, str1s);
		
		int str2 = toIndex(distance[1]);
		
		int str2s = str2;
		if (str2 == 14) str2 = 0;
		
		drawPlayerLabel(136 - steps[1] * 34 + 2 + (0), 69, str2, GameCanvas.clamp(GameCanvas.sortedStages[GameCanvas.playerIndex] + 1, 0, 2), 1, true);
		drawLevelMarks(139, 69, -34, 1, str2s);
		
		cellSize = GameCanvas.LOGO_SPRITES[3].width;
		
		gridX = 9;
		gridY = 150;
		
		for (int i = 0; i < queues.length; i++) {
			for (int j = 0; j < queues[i].length; j++) {
				int sx = queues[i][j];
				
				int offset = offsets[i][j];
				// Offsets are clamped to 0..256*columns, so a cell entering at -256 waits at the
				// left edge.
				offset = GameCanvas.clamp(offset, 0, calcUnit(queues[i].length));
				
				int remain = cellSize; 
				
				// A cell past the last column is split so it wraps: five columns, cellSize 16 and
				// offset 1088 give width 68 and remain 4, so 12 px are drawn at x 77 and 4 px at
				// the row's left edge.
				if (offset > calcUnit(queues[i].length - 1)) {
					int width = offset * cellSize >> 8;
					
					remain = width - (calcUnit(queues[i].length - 1) * cellSize >> 8);

					GameContext.canvas.drawSpriteFrame(GameCanvas.LOGO_SPRITES[3], gridX + width, gridY + (i * cellSize), cellSize - remain, cellSize, 0, cellSize * sx, 0);
					
					offset = calcUnit(0);
				}
				
				int width = offset * cellSize >> 8;	
					
				GameContext.canvas.drawSpriteFrame(GameCanvas.LOGO_SPRITES[3], gridX + width, gridY + (i * cellSize), remain, cellSize, cellSize - remain, cellSize * sx, 0);
			}
		}
		
		for (int i = 0; i < queues.length; i++) {
			for (int j = 0; j < queues[i].length; j++) {
				int offset = GameCanvas.LOGO_SPRITES[4].width - cellSize >> 1;
				
				// The flash sprite is centred over the cell and shows on alternate pairs of frames
				// while its timer runs, e.g. at 19 and 18 but not 17 and 16.
				if ((timers[i][j] > 0) && ((timers[i][j] / 2) & 1) == 1)
					GameContext.canvas.drawSprite(GameCanvas.LOGO_SPRITES[4], gridX + ((calcUnit(j) * cellSize) >> 8) - offset, gridY + i * cellSize - offset);
			}
		}

		// Addition binds before the shift, so this is the midpoint between sprite 8's right edge
		// and the 176 px screen edge.
		panelCenterX = 176 + GameCanvas.LOGO_SPRITES[8].width >> 1;
	
		GameContext.canvas.drawSprite(GameCanvas.LOGO_SPRITES[9], panelCenterX - (GameCanvas.LOGO_SPRITES[9].width >> 1), 141);
		
		GameContext.canvas.drawSpriteFrame(GameCanvas.LOGO_SPRITES[3], panelCenterX - (GameCanvas.LOGO_SPRITES[9].width >> 1) + 10, 149, cellSize, cellSize, 0, cellSize * missingSymbol, 0);
		// Remaining whole seconds of the round.
		GameCanvas.drawTextCentered(menu.timeString((timeLimit * GameContext.canvas.fps - ticks) / GameContext.canvas.fps), panelCenterX - 34 + 11, 190, 2);
		
		GameContext.canvas.drawSprite(GameCanvas.LOGO_SPRITES[8], 0, 141);
	}

	/**
	 * Draws one mark per completed leg, k px apart and each 3 px higher than the previous; with
	 * progress frame 14 one extra mark is drawn, 1 px higher than the rest.
	 */
	private void drawLevelMarks(int i, int j, int k, int map, int s) {
		int n = steps[map];
		if (s == 14) n++;

		int value = GameCanvas.TEXT_INFO.length - 1;

		for (int n2 = 0; n2 < n; ++n2) {
			int n4;
			if (n2 == n - 1 && s == 14) {
				n4 = j + 1;
			}
			else {
				n4 = j + 2;
			}
			GameCanvas.drawSpriteFrame(GameCanvas.LOGO_SPRITES[2], i + n2 * k + GameCanvas.TEXT_INFO[value][0], n4 + GameCanvas.TEXT_INFO[value][1] - times3(n2), GameCanvas.TEXT_RECTS[value]);
		}
	}

	
	/**
	 * Draws half the racer sprite, frame 1 taking the second half and frame 14 drawing none, then
	 * the progress frame and the name; the player's name sits right of the marker until leg 4 and
	 * then left, the rival's the other way.
	 */
	private static void drawPlayerLabel(int x, int y, int frame, int spriteIndex, int player, boolean drawText) {
		if (frame != 14) {
			int value = GameCanvas.LOGO_SPRITES[5 + spriteIndex].width >> 1;
			
			GameContext.canvas.drawSpriteFrame(GameCanvas.LOGO_SPRITES[5 + spriteIndex], x + GameCanvas.LABEL_INFO[frame][0], y + GameCanvas.LABEL_INFO[frame][1] - times3(steps[player]), GameCanvas.LOGO_SPRITES[5 + spriteIndex].width >> 1, GameCanvas.LOGO_SPRITES[5 + spriteIndex].height, (frame == 1 ? value : 0), 0, 0);
		}
		
		int type2TextX = x + GameCanvas.TEXT_INFO[frame][0];
		
		GameCanvas.drawSpriteFrame(GameCanvas.LOGO_SPRITES[2], type2TextX, y + GameCanvas.TEXT_INFO[frame][1] - times3(steps[player]), GameCanvas.TEXT_RECTS[frame]);
		
		if (player == 0) {
			labelText = GameCanvas.messageTexts[5 + GameCanvas.playerIndex];
			
			if (steps[0] < 4)
				type2TextX += GameCanvas.TEXT_RECTS[0][2] + 2;
			else
				type2TextX -= 2 + GameCanvas.textWidth(labelText, 0);
		}
		
		if (player == 1) {
			labelText = GameCanvas.messageTexts[14];

			if (steps[1] < 4)
				type2TextX -= 2 + GameCanvas.textWidth(labelText, 0);
			else
				type2TextX += GameCanvas.TEXT_RECTS[0][2] + 2;
		}
		
		if (drawText)
			GameCanvas.drawTextCentered(labelText, type2TextX, y, 0);
	}
	
	public final String getTitle() {
		return GameCanvas.rankLabels[3];
	}
	
	public final String getSubtitle() {
		return GameCanvas.resultLabels[3];
	}
	
	/**
	 * Builds and paints the ranked table only while GameContext.running is set, then clears it so
	 * later frames skip the rebuild; the screen stays until key 18 is pressed.
	 */
	public final boolean isActive() {
		if (GameContext.running) {
			String[][] data = new String[4][GameCanvas.playerCount];
			
			int[] arr = GameCanvas.sortIndices(scores, finishTimes);
			
			for (int i = 0; i < GameCanvas.playerCount; i++) {
				if (arr[i] < GameCanvas.humanCount)
					data[0][i] = "P" + (arr[i] + 1) + "  ";
				else
					data[0][i] = "CPU ";
				
				data[1][i] = GameCanvas.difficultyLabels[GameCanvas.sortedStages[arr[i]]];
				
				if (GameCanvas.stageCleared[arr[i]]) {
					data[2][i] = " X";
					data[3][i] = " X:XX  ";
				} else if (finishTimes[arr[i]] == 900) {
					data[0][i] = "";
					data[1][i] = "";
					data[2][i] = "";
					data[3][i] = "";
				} else {
					data[2][i] = " " + scores[arr[i]];
					data[3][i] = " " + menu.timeString(finishTimes[arr[i]]);
				}
			}
			
			// drawBlocks is first called only to measure; subtraction binds before the shift, so n
			// centres the table on the 176 px screen.
			int n = 176 - menu.drawBlocks(data, 0, 0, true) >> 1;
			
			GameCanvas.drawBackground();
			
			menu.drawBlocks(data, n, 89, false);
			
			GameContext.running = false;
		}
		
		if (GameCanvas2.pressedKeys[18] != 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * With 256 units per cell, calcUnit(j) is column j's rest offset.
	 */
	private static int calcUnit(int n) {
		return n * 256;
	}
	
	private static int times3(int n) {
		return n * 3;
	}
	
	/**
	 * Moves current toward target by |step|, snapping to target once closer than a step: 0 toward
	 * 256 by 63 goes 63, 126, 189, 252, 256.
	 */
	private static int stepToward(int current, int target, int step) {
		if (GameCanvas.abs(target - current) < GameCanvas.abs(step))
			return target;
		
		if (target < current) 
			step = -GameCanvas.abs(step);
		
		return current + step;
	}
	
	/**
	 * Moves every offset toward its column's rest position; at 63 per frame a one-cell move takes
	 * five frames.
	 */
	private void moveGrid(int[][] queues, int step) {
		for (int i = 0; i < queues.length; i++) {
			for (int j = 0; j < queues[i].length; j++) {
				queues[i][j] = stepToward(queues[i][j], calcUnit(j), step);
			}
		}
	}
	
	/**
	 * A full leg maps to the last TEXT_RECTS index: targetDistance 25600 gives divisor 100, and a
	 * = 25600 gives 256*(len-1)>>8 = len-1.
	 */
	private static int toIndex(int a) {
		return GameCanvas.wrapValue(a * (GameCanvas.TEXT_RECTS.length - 1) / (targetDistance >> 8) >> 8, 0, GameCanvas.TEXT_RECTS.length - 1);
	}
	
	private static void setAt(int i, int value, int[] a) {
		a[i] = value;
	}
	
	// GAMEPLAY
	
	private void rotateRightRow(int a) {
		// Symbols and offsets rotate together, so each cell keeps an offset one cell left of its
		// new slot and moveGrid slides it right; the wrapped cell starts at -256.
		rotateRight(queues[a]);
		rotateRight(offsets[a]);
		offsets[a][0] = calcUnit(-1);
	}
	
	/**
	 * Moves every element up one index; the last wraps to index 0.
	 */
	private static void rotateRight(int[] a) {
		final int b = a[a.length - 1];
		
		for (int i = a.length - 2; i >= 0; i--) {
			a[i + 1] = a[i];
		}
		
		a[0] = b;
	}
	
	private void shiftRowLeft(int a) {
		// Set before rotating so the wrapped cell ends at 256*columns and slides in from the
		// right, drawn split by drawFrame; the other cells slide one cell left.
		offsets[a][0] = calcUnit(offsets[a].length);
		rotateLeft(queues[a]);
		rotateLeft(offsets[a]);
	}
	
	private static void rotateLeft(int[] a) {
		final int b = a[0];
		
		for (int i = 0; i < a.length - 1; i++) {
			a[i] = a[i + 1];
		}
		
		a[a.length - 1] = b;
	}

	private boolean checkColumn(int[][] queues, int column) {
		// in demo mode a match is forced every 15 ticks
		if (GameContext.cheated) {
			demoTimer++;
			
			if (demoTimer == 15) {
				demoTimer = 0;
				return true;
			}
			
			return false;
		}
		
		// A match needs every row to hold the same symbol in this column.
		for (int i = 0; i < queues.length - 1; i++) {
			if (queues[i][column] != queues[i + 1][column]) return false;
		}
		
		return true;
	}

	/**
	 * Tests the centre column; on a match it adds 102 to speed[0], rerolls the centre cells and
	 * starts their 20-frame flash. Returning true while the flash runs blocks row input in
	 * updateGrid.
	 */
	private boolean tryMatch(int[][] queues) {
		final int center = queues[0].length / 2;
		
		if (checkColumn(queues, center)) {
			if (GameCanvas.soundFlag == 1)
				GameContext.canvas.playEffect(0);
			
			speed[0] += 102;
			
			for (int i = 0; i < queues.length; i++) {
				setAt(center, randomValue(), queues[i]);
				timers[i][center] = 20;
				
				fillUnique(queues, center);
			}
		}

		return timers[0][center] > 0;
	}
	
	/**
	 * True only when no row is still sliding.
	 */
	private boolean isSorted(int[][] queues) {
		for (int i = 0; i < queues.length; i++) {
			for (int j = 0; j < queues[i].length; j++) {
				if (queues[i][j] != calcUnit(j)) return false;
			}
		}
		
		return true;
	}

	/**
	 * Returns false once a symbol 0..7 stands in every row, leaving the lowest such symbol in
	 * missingSymbol; returns true while none does.
	 */
	private boolean hasMissing(int[][] queues) {
		boolean found = false;
		
		for (int i = 0; i < 8; i++) {
			// If no symbol qualifies, missingSymbol is left at 7.
			missingSymbol = i;
			
			for (int j = 0; j < queues.length; j++) {
				found = false;
				
				for (int k = 0; k < queues[0].length; k++) {
					if (i == queues[j][k]) {
						found = true;
						
						break;
					}
				}
				
				if (!found) break;
			}
			
			if (found) break;
		}

		return !found;
	}
	
	/**
	 * Rerolls only the given column until one symbol stands in every row; hasMissing leaves that
	 * symbol in missingSymbol.
	 */
	private void fillUnique(int[][] queues, int center) {
		while (hasMissing(queues)) {
			for (int b = 0; b < queues.length; b++) {
				queues[b][center] = randomValue();
			}
		}
	}

	/**
	 * Symbol ids bounded to 0..7, the range hasMissing scans.
	 */
	private int randomValue() {
		return GameCanvas.clamp(GameCanvas.nextRandom(), 0, 7);
	}
	
	/**
	 * Replaces all three grids with every cell at rest, so input is accepted at once, and rerolls
	 * column 0 until one symbol stands in every row.
	 */
	private void initGrid() {
		queues = new int[3][5];
		timers = new int[3][5];
		offsets = new int[3][5];
		
		for (int i = 0; i < queues.length; i++) {
			for (int j = 0; j < queues[i].length; j++) {
				queues[i][j] = randomValue();
				offsets[i][j] = calcUnit(j);
				timers[i][j] = 0;
			}
		}
		
		fillUnique(queues, 0);
	}

	private void updateGrid() {
		moveGrid(offsets, 63);

		// Rows move only when nothing slides and no flash runs; keys 4, 7 and 10 rotate rows 0 to
		// 2 right, keys 6, 9 and 12 rotate them left.
		if (isSorted(offsets) && !tryMatch(queues)) {
			if (GameCanvas2.pressedKeys[4] != 0) {
				rotateRightRow(0);
			}

			if (GameCanvas2.pressedKeys[7] != 0) {
				rotateRightRow(1);
			}

			if (GameCanvas2.pressedKeys[10] != 0) {
				rotateRightRow(2);
			}

			if (GameCanvas2.pressedKeys[6] != 0) {
				shiftRowLeft(0);
			}

			if (GameCanvas2.pressedKeys[9] != 0) {
				shiftRowLeft(1);
			}

			if (GameCanvas2.pressedKeys[12] != 0) {
				shiftRowLeft(2);
			}
		}

		// Speed falls by one each frame, then passes through wrapValue with bounds 0 and 1536.
		speed[0]--;
		speed[0] = GameCanvas.wrapValue(speed[0], 0, 1536);
	}
	
	/**
	 * blink counts down from 8 to -75 and restarts, an 84-frame cycle in which direction is 1 for
	 * the 8 frames where blink is positive.
	 */
	public final void tickBlink() {
		blink--;
		
		if (blink < -75) {
			blink = 8;
		}
		
		direction = 0;
		
		if (blink > 0) {
			direction = 1;
		}
	}
	
	public final void updateAi() {
		int playerIndex = GameCanvas.humanCount;
		
		// With one human, slot 1 is skipped because finishRound simulates it as the rival.
		if (GameCanvas.humanCount == 1) playerIndex++;

		for (int i = playerIndex; i < GameCanvas.playerCount; i++) {
			int a = GameCanvas.clamp(GameCanvas.nextRandom(), 1, 5);
			int b = GameCanvas.clamp(GameCanvas.nextRandom(), 0, tickLimit / 2) + tickLimit / 2;
			
			scores[i] = a;
			finishTimes[i] = b;
		}

		for (int i = 0; i < GameCanvas.playerCount; i++) {
			// Each score point weighs a full tickLimit and time left is added: score 5, time 40,
			// tickLimit 60 gives 300 + 60 - 40 = 320.
			int a = (scores[i] * tickLimit) + tickLimit - finishTimes[i];
			menu.addScore(i, a);
		}
		
		// Cleared stages are marked 900 only after points are added.
		for (int i = 0; i < GameCanvas.playerCount; i++) {
			if (GameCanvas.stageCleared[i])
				finishTimes[i] = 900;
		}
	}
}
