/*
 * Checks that a career outlives a restart. A second JVM, given a fresh temporary home, plays the
 * first start and exits. This JVM then starts the MIDlet on the same file-backed record store, and
 * the ordered tests check the restored sound setting and career, the replace prompt, the character
 * choice and a store that cannot be opened. Each test picks up on the screen the one before it
 * left.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs a_ to d_ in sequence, and each test relies on the screen the previous one ended
 * on; d_ destroys the store folder, so it has to run last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

	/**
	 * The first start, in its own JVM: sound turned off, then a career with the third character whose
	 * key event is won, saved as the next event starts.
	 */
	public static void main(String[] args) {
		// args[0] is the temporary home made in start(); Game.start(home) points user.home there,
		// so the file store is written where the second start will look.
		Game.start(args[0]);
		// Title item 3 opens the screen whose first FIRE toggles sound (state 2 in MenuTest);
		// sound begins on, so this FIRE turns it off and RIGHT_SOFT returns to the title.
		Game.menu(3);
		Game.press(Game.FIRE, Game.RIGHT_SOFT);
		// Character 2 is the third; the computer players take characters 0 and 1, giving
		// sortedStages {2, 0, 1}.
		Game.career(2);
		Game.cheat();
		Game.lift();
		Game.results();
		// Fire through the standings (states 8 and 9) until the career moves on to its next event.
		while (GameCanvas.state == 8 || GameCanvas.state == 9) {
			Game.press(Game.FIRE);
		}
		// Waiting for the next intro lets the career be saved before the exit; status 0 tells
		// start() that every step finished without throwing.
		Game.intro();
		System.exit(0);
	}

	@BeforeClass
	public static void start() throws Exception {
		// A new directory for each run, so no store from an earlier run is found.
		String home = Files.createTempDirectory("career").toString();
		// The same java binary and class path run this class's main in a headless JVM, with the
		// home folder as its argument.
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), CareerTest.class.getName(), home)
			.inheritIO().start();
		// waitFor returns false if two minutes pass before the child ends.
		assertTrue(first.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, first.exitValue());
		// Only after the child has exited does this JVM start on the same home, so it reads the
		// saved store.
		Game.start(home);
	}

	@Test
	public void a_aNewStartKeepsTheSoundSettingAndContinueResumesTheSavedCareer() {
		// Sound stays off because the child stored the setting; no midiClip means no title music
		// was started.
		assertEquals(0, GameCanvas.soundFlag);
		assertNull(Game.canvas.midiClip);
		// Continue resumes the saved career at its second event's intro, with the lifted 150 kg
		// recorded against the first stage as not cleared.
		Game.menu(0);
		assertEquals(4, GameCanvas.state);
		assertTrue(GameCanvas.currentMode instanceof ResultMode);
		assertEquals(1, GameCanvas.currentMode.state);
		assertEquals(2, GameCanvas.progress);
		assertArrayEquals(new int[] {2, 0, 1}, GameCanvas.sortedStages);
		assertEquals(150, GameCanvas.stageScores[0]);
		assertEquals(false, GameCanvas.stageCleared[0]);
		Game.play();
		// In a career the in-event menu's quit row goes straight back to the title.
		Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void b_aNewCareerAsksBeforeItReplacesTheSave() {
		Game.menu(1);
		// A save exists, so New career asks first: DOWN then FIRE answers no and stays on the
		// title, while FIRE alone accepts and moves on to the character choice.
		assertEquals(11, GameCanvas.state);
		Game.press(Game.DOWN, Game.FIRE);
		assertEquals(1, GameCanvas.state);
		Game.menu(1);
		Game.press(Game.FIRE);
		assertEquals(5, GameCanvas.state);
	}

	@Test
	public void c_theCharacterChoiceShowsHintsAndIsSavedWhenLeftWithBack() {
		Game.until(() -> Game.canvas.game.selected == 0, 5);
		Game.press(Game.RIGHT);
		assertEquals(1, Game.canvas.game.selected);
		// '#' opens the hint screen, state 21, and RIGHT_SOFT closes it again.
		Game.press('#');
		assertEquals(21, GameCanvas.state);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(5, GameCanvas.state);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(1, GameCanvas.state);
		// Continue now resumes at the character choice, which shows that backing out of it saved
		// the career there.
		Game.menu(0);
		assertEquals(5, GameCanvas.state);
		Game.choose(1);
		// the computer players take the other characters
		assertArrayEquals(new int[] {1, 0, 2}, GameCanvas.sortedStages);
		assertEquals(9, GameCanvas.state);
	}

	@Test
	public void d_aSaveThatCannotOpenTheStoreIsDroppedAndPlayGoesOn() throws Exception {
		// a plain file in place of the store's folder: the store cannot be created
		File[] folders = new File(System.getProperty("user.home"), ".microemulator").listFiles((dir, name) -> name.startsWith("suite-"));
		// The files are deleted first because File.delete cannot remove a folder that still has
		// contents.
		for (File file : folders[0].listFiles()) {
			assertTrue(file.delete());
		}
		assertTrue(folders[0].delete() && folders[0].createNewFile());
		Game.press(Game.FIRE);
		Game.intro();
		Game.play();
		Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.FIRE);
		Game.menu(1);
		// The replace prompt is only answered if it appears.
		if (GameCanvas.state == 11) {
			Game.press(Game.FIRE);
		}
		Game.until(() -> GameCanvas.state == 5, 20);
		// back saves, and goes on to the title although the save is dropped
		Game.press(Game.RIGHT_SOFT);
		assertEquals(1, GameCanvas.state);
	}
}
