/*
 * Plays careers to their end with cheat mode and event jumps, and checks which end screen follows
 * the last standings. A computer winner gets the podium (state 18) at once, one human winner first
 * gets state 17, and a single player who cleared the career gets the end text. A last test checks
 * that a puzzle ended early keeps the computer's steps. All tests share one start, and each begins
 * at the title where the previous one left off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order keeps a_ to d_ in sequence, because each test starts at the title the one before
 * returned to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {

	@BeforeClass
	public static void start() {
		Game.start();
	}

	/** From a round's table: fire through the standings until the next intro or the end. */
	private static void next() {
		while (GameCanvas.state == 8 || GameCanvas.state == 9) {
			Game.press(Game.FIRE);
		}
	}

	@Test
	public void a_aComputerWinnerGetsThePodiumAtOnceAndTheFinishedCareerLeavesTheSoundSetting() throws Exception {
		Game.career(0);
		Game.cheat();
		// Place 5 is the puzzle (SchedulerCanvas); the 100 frames let the computer players make
		// progress before FIRE ends it.
		Game.jump(5);
		Game.play();
		Game.frames(100);
		// cheat mode lets fire end the puzzle
		Game.press(Game.FIRE);
		Game.results();
		next();
		Game.intro();
		// After the puzzle's standings, the next intro is a key event, which lift casts to
		// TimedRound.
		Game.lift();
		Game.results();
		next();
		assertEquals(18, GameCanvas.state);
		assertEquals(0, GameCanvas.activeCount);
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.state);
		RecordStore store = RecordStore.openRecordStore("StrongMan", false);
		// Record 1 is 4 bytes, the single int that MenuTest reads as the sound flag, so the
		// finished career left no save.
		assertEquals(4, store.getRecordSize(1));
		store.closeRecordStore();
		Game.menu(0);
		// With no save, Continue shows the notice (state 20), as it does on a first start.
		assertEquals(20, GameCanvas.state);
		Game.press(Game.FIRE);
	}

	@Test
	public void b_oneHumanWinnerGetsTheWinnerAnimationThenThePodium() {
		Game.career(0);
		Game.cheat();
		Game.jump(6);
		Game.lift();
		Game.results();
		next();
		assertEquals(17, GameCanvas.state);
		assertEquals(1, GameCanvas.activeCount);
		assertEquals("PLAYER 1 WINS!", GameCanvas.infoText);
		Game.frames(10);
		Game.press(Game.FIRE);
		assertEquals(18, GameCanvas.state);
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void c_aSinglePlayerWhoClearedTheCareerSeesTheEndText() {
		Game.career(0);
		Game.cheat();
		// Place 1 is the swing event; winning it marks stage 0 as cleared, which leads to
		// activeCount -1 and the end text.
		Game.jump(1);
		Game.play();
		Game.swing();
		Game.results();
		assertEquals(true, GameCanvas.stageCleared[0]);
		next();
		assertEquals(18, GameCanvas.state);
		assertEquals(-1, GameCanvas.activeCount);
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void d_whenFireEndsThePuzzleEarlyTheComputerKeepsTheStepsItCompleted() {
		Game.career(0);
		Game.cheat();
		Game.jump(5);
		SchedulerCanvas puzzle = (SchedulerCanvas) GameCanvas.currentMode;
		Game.play();
		// Wait until the computer player 1 has finished a step, so that FIRE ends the puzzle with
		// that step already done.
		Game.until(() -> SchedulerCanvas.steps[1] == 1, 1000);
		Game.press(Game.FIRE);
		Game.results();
		assertTrue(puzzle.scores[1] >= 1);
	}
}
