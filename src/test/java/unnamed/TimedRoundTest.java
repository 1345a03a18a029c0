/*
 * Plays the first career event to a win by pressing the key for activeSlot ('1' + slot) until
 * bonus is set. It then checks the 150 kg score, the standings (state 8) and the computer players'
 * slot values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedRoundTest {

	@Test
	public void pressingTheShownKeysWinsAndTheTableHasTheComputerTimes() {
		Game.start();
		Game.career(0);
		TimedRound round = (TimedRound) GameCanvas.currentMode;
		Game.play();
		while (round.bonus == 0) {
			Game.press('1' + round.activeSlot);
		}
		assertEquals(0, round.lives);
		Game.results();
		assertEquals(150, TimedRound.score);
		assertEquals(150, GameCanvas.stageScores[0]);
		assertEquals(8, GameCanvas.state);
		for (int cpu = 1; cpu < 3; cpu++) {
			// Each computer player's slot value falls within 7 to 15.
			assertTrue(round.slots[cpu] >= 7 && round.slots[cpu] <= 15);
		}
		Game.press(Game.FIRE);
		assertEquals(9, GameCanvas.state);
	}
}
