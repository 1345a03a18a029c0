/*
 * Plays three-player games. The players take characters and pass the phone in turn, each lifts the
 * key event, and the standings are scored. After the real rounds, the test swaps in its own score
 * table through reflection. This checks the 5, 3 and 1 points, shared places for ties, and how
 * many winners are counted.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * b_ continues the game a_ started, and c_ reuses that canvas, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiplayerTest {

	@BeforeClass
	public static void start() {
		Game.start();
	}

	@Test
	public void a_threePlayersPickCharactersAndPassThePhoneInTurn() {
		Game.menu(2);
		assertEquals(3, GameCanvas.state);
		// The count starts at 2 (Game.multiplayer waits for that), and RIGHT raises it to 3; DOWN
		// and FIRE then confirm.
		Game.press(Game.RIGHT);
		assertEquals(3, GameCanvas.humanCount);
		Game.press(Game.DOWN, Game.FIRE);
		for (int player = 0; player < 3; player++) {
			Game.until(() -> GameCanvas.state == 5 && Game.canvas.game.selected != -1, 20);
			assertEquals(player, GameCanvas.playerIndex);
			assertEquals("PLAYER " + (player + 1), Game.canvas.game.hintText);
			// characters already taken are skipped
			assertEquals(player, Game.canvas.game.selected);
			Game.press(Game.FIRE);
		}
		// Each player takes the first character not yet taken, so the three end up with 0, 1 and
		// 2.
		assertArrayEquals(new int[] {0, 1, 2}, GameCanvas.sortedStages);
		assertEquals(9, GameCanvas.state);
		// the prompt steps back one player for each fire, then the first player's turn starts
		Game.frames(2);
		// Before the first turn the prompt counts down from player 1 to 0, and the next FIRE
		// starts player 0's intro.
		assertEquals(1, GameCanvas.cursor);
		Game.press(Game.FIRE);
		assertEquals(0, GameCanvas.cursor);
		Game.press(Game.FIRE);
		assertEquals(9, GameCanvas.state);
		Game.press(Game.FIRE);
		Game.intro();
		assertEquals(0, GameCanvas.playerIndex);
	}

	@Test
	public void b_eachPlayerLiftsInTurnAndEqualScoresShareThePoints() {
		Game.cheat();
		for (int player = 0; player < 3; player++) {
			assertEquals(player, GameCanvas.playerIndex);
			Game.lift();
			Game.results();
			if (player < 2) {
				// the hand-over prompt names the next player
				assertEquals(12, GameCanvas.state);
				// The prompt's cursor shows the player who lifts next.
				assertEquals(player + 1, GameCanvas.cursor);
				Game.press(Game.FIRE);
				Game.intro();
			}
		}
		assertEquals(8, GameCanvas.state);
		// All three lifted 150 kg, so all share first place: rankSlots stays all 0 and activeCount
		// is 3.
		assertArrayEquals(new int[] {150, 150, 150}, GameCanvas.stageScores);
		Game.press(Game.FIRE);
		assertEquals(9, GameCanvas.state);
		assertEquals(3, GameCanvas.activeCount);
		assertArrayEquals(new int[] {0, 0, 0}, GameCanvas.rankSlots);
	}

	@Test
	public void c_pointsAreFiveThreeAndOneAndTiesShareAPlace() throws Exception {
		// event 1: the first two tie and share 5, the third gets 1; event 2: 0 gets no points;
		// totals 5, 8 and 6
		standings(new int[][] {{10, 0, 0, 0}, {10, 4, 0, 0}, {4, 8, 0, 0}});
		// Totals 5, 8 and 6 give one winner, player 1, and the ranking 1, 2, 0.
		assertEquals(1, GameCanvas.activeCount);
		assertEquals(1, GameCanvas.stageIndexList[0]);
		assertArrayEquals(new int[] {1, 2, 0}, GameCanvas.rankOrder);
		// totals 5, 5 and 1: two winners, the third has the third place
		standings(new int[][] {{10, 0, 0, 0}, {10, 0, 0, 0}, {4, 0, 0, 0}});
		assertEquals(2, GameCanvas.activeCount);
		// Two players on 5 share slot 0, and the player on 1 is placed in slot 2, so slot 1 is
		// left empty.
		assertArrayEquals(new int[] {0, 0, 2}, GameCanvas.rankSlots);
		standings(new int[][] {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
		// With every score 0, all three tie and count as winners.
		assertEquals(3, GameCanvas.activeCount);
	}

	private static void standings(int[][] scores) throws Exception {
		// scoreTable is private, so reflection writes it: one row per player, one column for each
		// of four events.
		Field table = GameCanvas.class.getDeclaredField("scoreTable");
		table.setAccessible(true);
		table.set(null, scores);
		// Setting pendingReturn makes the game redo the standings from the table; it clears the
		// flag when done, and the test waits up to five frames.
		GameCanvas.pendingReturn = true;
		Game.until(() -> !GameCanvas.pendingReturn, 5);
	}
}
