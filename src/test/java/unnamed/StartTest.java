package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsSplashesLoadsTextsAndImagesAndReachesTheTitleMenu() {
		Game.start();
		assertEquals(1, GameCanvas.state);
		// both splash screens were shown and released, the bar ran to its end
		assertEquals(2, GameCanvas.splashIndex);
		assertNull(Game.canvas.game.splashImages[0]);
		assertEquals(100, GameCanvas.loadPercent);
		assertEquals("CONTINUE", GameCanvas.menuLabels[0]);
		assertEquals("DONE", GameCanvas.strings[47]);
		assertTrue(GameCanvas.tipTexts[3].endsWith("\n\nVERSION 1.0.1"));
		// the whole text file is read, to its last byte
		assertEquals(2062, GameCanvas2.readResource("/text.dat", new byte[5000]));
		Sprite[][] groups = {GameCanvas.MAIN_SPRITES, GameCanvas.OPTION_SPRITES, GameCanvas.LEVEL_SPRITES,
			GameCanvas.MARK_SPRITES, GameCanvas.SLOT_SPRITES, GameCanvas.BADGE_SPRITES, GameCanvas.LOGO_SPRITES};
		for (Sprite[] group : groups) {
			for (Sprite sprite : group) {
				assertNotNull(sprite.image);
			}
		}
		assertEquals(176, GameCanvas.MAIN_SPRITES[2].width);
		// the title music plays
		assertEquals(Player.STARTED, Game.canvas.midiClip.player.getState());
	}
}
