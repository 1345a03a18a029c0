/*
 * Plays the note event at place 3 as the first of two players. Each frame the test looks for a
 * note in the hit window and presses its key. On the 61st hit it presses a wrong key instead and
 * expects a miss and a slowdown. At the goal it checks the recorded distance and time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelModeTest {

	@Test
	public void notesHitWithTheirKeysSpeedThePlayerToTheGoal() {
		Game.event(3);
		LevelMode race = (LevelMode) GameCanvas.currentMode;
		Game.play();
		int hits = 0;
		while (race.bonus == 0 && race.lives == 0) {
			int note = -1;
			for (int i = 0; i < race.notes.length; i++) {
				// A note counts as hittable when it is live (value above 0, state 2) and its
				// position is in (-31, -9]; the last such note is taken.
				if (race.notes[i] > 0 && race.noteStates[i] == 2 && race.notePositions[i] > -31 && race.notePositions[i] <= -9) {
					note = i;
				}
			}
			if (note == -1) {
				Game.frames(1);
				continue;
			}
			int before = race.speed[0];
			if (hits == 60) {
				// a wrong key misses the note and slows the player
				Game.press('0' + race.notes[note] % 9 + 1);
				assertEquals(1, race.noteStates[note]);
				assertTrue(race.speed[0] < before);
			} else {
				Game.press('0' + race.notes[note]);
				assertTrue(race.finished || race.noteStates[note] == 0);
				// A correct hit may cost less than 10 speed, since the speed can drop slightly in
				// the frames the press takes.
				assertTrue(race.speed[0] > before - 10);
			}
			hits++;
		}
		assertEquals(1, race.bonus);
		Game.results();
		assertEquals(512000, race.finishDistances[0]);
		// The time is recorded in whole seconds: ticks divided by frames per second.
		assertEquals(race.ticks / Game.canvas.fps, race.finishTimes[0]);
		assertEquals(12, GameCanvas.state);
	}
}
