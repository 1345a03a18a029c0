/*
 * Drives the in-event menu. RIGHT_SOFT pauses a round (round state 2) and FIRE continues it (state
 * 3). Its rows toggle sound and quit: a career quits straight to the title, while multiplayer asks
 * first (state 7). With cheat mode, the EVENT row jumps to another event. One start serves all the
 * tests, and b_ and c_ wait for the title before they begin.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventMenuTest {

	@BeforeClass
	public static void start() {
		Game.start();
	}

	@Test
	public void a_continueAndSoundInTheCareerMenuThenQuitGoesStraightToTheTitle() {
		Game.career(0);
		GameContext round = GameCanvas.currentMode;
		Game.play();
		Game.press(Game.RIGHT_SOFT);
		assertEquals(2, round.state);
		Game.press(Game.FIRE);
		assertEquals(3, round.state);
		// RIGHT_SOFT reopens the menu and DOWN selects the sound row; sound is on from the start,
		// so the first FIRE turns it off and the next turns it back on.
		Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.FIRE);
		assertEquals(0, GameCanvas.soundFlag);
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.soundFlag);
		// One row below sound is quit.
		Game.press(Game.DOWN, Game.FIRE);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void b_quitInMultiplayerAsksFirst() {
		Game.title();
		Game.multiplayer(2);
		GameContext round = GameCanvas.currentMode;
		Game.play();
		// Two DOWNs reach quit; in multiplayer it shows the question (state 7) instead of leaving.
		Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(7, round.state);
		// no returns to the menu, yes ends the game
		Game.press(Game.DOWN, Game.FIRE);
		assertEquals(2, round.state);
		Game.press(Game.DOWN, Game.FIRE);
		assertEquals(7, round.state);
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void c_withCheatModeTheEventRowStartsAnotherEvent() {
		Game.title();
		Game.multiplayer(2);
		Game.cheat();
		// Place 5 replaces the current round with the puzzle and stops at its intro (state 4).
		Game.jump(5);
		assertTrue(GameCanvas.currentMode instanceof SchedulerCanvas);
		assertEquals(3, GameCanvas.gameMode);
		assertEquals(4, GameCanvas.state);
	}
}
