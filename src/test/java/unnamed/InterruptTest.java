/*
 * Simulates an incoming call by showing another Displayable over the canvas and then bringing the
 * canvas back. On a title screen the interruption pauses to state 13 and closes the music; FIRE
 * returns to state 2 and restarts the music. During play it opens the in-event menu, and FIRE
 * continues the round.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import MILE.MILEENTRY;
import org.junit.Test;

public class InterruptTest {

	/**
	 * Three frames on each side let the frame loop see the canvas hidden and then shown again.
	 */
	private static void call() {
		Display display = Display.getDisplay(MILEENTRY.instance);
		display.setCurrent(new Form("CALL"));
		Game.frames(3);
		display.setCurrent(Game.canvas);
		Game.frames(3);
	}

	@Test
	public void aCallPausesMenusAndOpensTheEventMenuAndFireResumes() {
		Game.start();
		Game.menu(3);
		// The player is taken before the call, because the interruption sets midiClip to null.
		Player music = Game.canvas.midiClip.player;
		call();
		assertEquals(13, GameCanvas.state);
		assertNull(Game.canvas.midiClip);
		assertEquals(Player.CLOSED, music.getState());
		Game.press(Game.FIRE);
		assertEquals(2, GameCanvas.state);
		assertEquals(Player.STARTED, Game.canvas.midiClip.player.getState());
		// RIGHT_SOFT goes back to the title so the career can be started from there.
		Game.press(Game.RIGHT_SOFT);
		Game.career(0);
		Game.play();
		call();
		assertEquals(4, GameCanvas.state);
		assertEquals(2, GameCanvas.currentMode.state);
		Game.press(Game.FIRE);
		assertEquals(3, GameCanvas.currentMode.state);
	}
}
