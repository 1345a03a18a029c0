package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class EventIntroTest {

	@Test
	public void introHelpCheatCodeAndCountdown() {
		Game.start();
		Game.career(1);
		GameContext round = GameCanvas.currentMode;
		assertTrue(round.statusText.startsWith("KEY LIFT\n150 KG TO LIFT"));
		assertTrue(round.statusText.endsWith("GOAL: LIFT IN TIME"));
		Game.press(Game.LEFT_SOFT);
		assertEquals(4, round.state);
		// a wrong key starts the code again
		Game.press('2', '4', '9');
		assertEquals(0, round.hintIndex);
		Game.press('2', '4', '3', '2');
		assertFalse(GameContext.cheated);
		// The fifth digit completes the code and turns cheat mode on.
		Game.press('8');
		assertTrue(GameContext.cheated);
		assertTrue(round.menu.showEventChoice);
		// the key event's help has a second page before it returns to the intro
		Game.press(Game.RIGHT_SOFT);
		assertEquals(4, round.state);
		assertEquals(1, round.phase);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(1, round.state);
		Game.press(Game.FIRE);
		// step counts frames from the countdown's start; its three seconds are fps * 3 steps.
		Game.until(() -> round.state == 3 && round.step > 1, 60);
		// the first beep of the countdown stopped the other effects
		assertEquals(Player.CLOSED, Game.canvas.game.soundEffects[4].player.getState());
		assertTrue(round.step < Game.canvas.fps * 3);
		// Fire skips what is left of the countdown.
		Game.press(Game.FIRE);
		assertTrue(round.step >= Game.canvas.fps * 3);
		assertEquals(3, round.state);
	}
}
