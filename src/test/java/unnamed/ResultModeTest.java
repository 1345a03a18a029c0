package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultModeTest {

	@Test
	public void pressesOnTheMarkersSideFillTheMeterUntilTheDistanceIsReached() {
		// Place 1 in the order is the swing event.
		Game.event(1);
		ResultMode swing = (ResultMode) GameCanvas.currentMode;
		Game.play();
		Game.swing();
		assertEquals(1, swing.bonus);
		Game.results();
		// The finish distance is stored at the goal, 256000.
		assertEquals(256000, swing.finishDistances[0]);
		assertEquals(swing.ticks / Game.canvas.fps, swing.finishTimes[0]);
		// the second player has not played yet: the table leaves that row blank
		assertEquals(900, swing.finishTimes[1]);
		assertEquals(12, GameCanvas.state);
	}
}
