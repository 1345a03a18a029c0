package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultModeTest {

	@Test
	public void pressesOnTheMarkersSideFillTheMeterUntilTheDistanceIsReached() {
		Game.event(1);
		ResultMode swing = (ResultMode) GameCanvas.currentMode;
		Game.play();
		while (swing.bonus == 0 && swing.lives == 0) {
			int marker = swing.position2;
			if (Math.abs(marker) >= 105 && Math.abs(marker) < 150 && swing.eventFired == 0) {
				Game.press(marker < 0 ? '4' : '6');
			} else {
				Game.frames(1);
			}
		}
		assertEquals(1, swing.bonus);
		Game.results();
		assertEquals(256000, swing.barTargets[0]);
		assertEquals(swing.ceiling / Game.canvas.fps, swing.barValues[0]);
		// the second player has not played yet: the table leaves that row blank
		assertEquals(900, swing.barValues[1]);
		assertEquals(12, GameCanvas.state);
	}
}
