/*
 * Plays the puzzle at place 5 as the first of two players. While no completion is running, the
 * test turns the first row whose centre cell lacks missingSymbol, picking the direction from where
 * that symbol sits. Play goes on until the rival finishes. Then the completions and speed-ups are
 * checked, along with the score and time in the table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SchedulerCanvasTest {

	@Test
	public void turningRowsToMatchTheCentreScoresStepsUntilTheRivalFinishes() {
		Game.event(5);
		SchedulerCanvas puzzle = (SchedulerCanvas) GameCanvas.currentMode;
		Game.play();
		int matches = 0;
		while (puzzle.bonus == 0 && puzzle.lives == 0) {
			int key = 0;
			// Rows are only turned while timers[0][2] is 0, that is, while no completion is
			// running.
			for (int row = 0; row < 3 && key == 0 && puzzle.timers[0][2] == 0; row++) {
				int[] cells = puzzle.queues[row];
				int symbol = puzzle.missingSymbol;
				if (cells[2] != symbol) {
					// Rows 0 to 2 turn one way with 1, 4, 7 and the other with 3, 6, 9. The left
					// key is used when the symbol is in cell 1, or in cell 0 but not cell 3; for
					// example, cells {s, x, y, z} press the left key.
					key = cells[1] == symbol || cells[0] == symbol && cells[3] != symbol ? "147".charAt(row) : "369".charAt(row);
				}
			}
			if (key == 0) {
				Game.frames(1);
				continue;
			}
			int before = puzzle.speed[0];
			int steps = SchedulerCanvas.steps[0];
			Game.press(key);
			Game.frames(3);
			// A completion started with the step count unchanged means this turn filled the centre
			// column.
			if (puzzle.timers[0][2] > 0 && steps == SchedulerCanvas.steps[0]) {
				// the turn that completed the centre column scored and sped the player up
				assertTrue(puzzle.speed[0] > before);
				matches++;
			}
		}
		// lives 1 ends the event once the rival has finished all 4 steps.
		assertEquals(1, puzzle.lives);
		assertTrue(matches > 4 && SchedulerCanvas.steps[0] > 0);
		assertEquals(4, SchedulerCanvas.steps[1]);
		Game.results();
		assertEquals(SchedulerCanvas.steps[0], puzzle.scores[0]);
		assertEquals(puzzle.ticks / Game.canvas.fps, puzzle.finishTimes[0]);
		assertEquals(12, GameCanvas.state);
	}
}
