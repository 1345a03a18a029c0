package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import MILE.MILEENTRY;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host inside the test JVM and drives it through
 * the canvas's own key handlers, one frame of the game's loop at a time.
 */
public final class Game {
	/**
	 * Raw key codes in the negative style many handsets use; digits and '#' are passed as their
	 * character codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static GameCanvas2 canvas;

	/** Starts the MIDlet and waits for the title menu. */
	public static void start() {
		// The store lives in memory, so nothing outlasts this JVM.
		start("--rms", "memory");
	}

	/** Starts the MIDlet with its record store in files under that home, where a later start finds it. */
	public static void start(String home) {
		// The file store goes under user.home, so this must be set before the emulator starts.
		System.setProperty("user.home", home);
		start("--rms", "file");
	}

	private static void start(String rms, String store) {
		// The system class loader keeps the MIDlet's classes the same ones the tests read statics
		// from.
		Headless.main(new String[] {"--usesystemclassloader", rms, store, "MILE.MILEENTRY"});
		// Wall-clock wait: no frames run before the canvas exists.
		waitUntil(() -> MILEENTRY.instance != null && MILEENTRY.instance.gameCanvas != null, 10000);
		canvas = MILEENTRY.instance.gameCanvas;
		title();
	}

	/** Waits until the title menu has finished its animation. */
	public static void title() {
		// Keys are pressed only once introTicks has reached 64.
		until(() -> GameCanvas.state == 1 && canvas.game.introTicks >= 64, 300);
	}

	/** Starts a career from the title and takes the character; ends at the first event's intro. */
	public static void career(int character) {
		menu(1);
		// A save first asks to be replaced (11); fire answers yes.
		if (GameCanvas.state == 11) {
			press(FIRE);
		}
		choose(character);
		until(() -> GameCanvas.state == 9, 20);
		press(FIRE);
		intro();
	}

	/** Starts a game for 2 or 3 players, each taking the next character; ends at the first intro. */
	public static void multiplayer(int players) {
		menu(2);
		// The player count starts at 2; right raises it to 3.
		until(() -> GameCanvas.humanCount == 2, 5);
		if (players == 3) {
			press(RIGHT);
		}
		press(DOWN, FIRE);
		for (int player = 0; player < players; player++) {
			choose(player);
		}
		until(() -> GameCanvas.state == 9, 20);
		// The hand-over prompt takes one fire per player before the first turn.
		while (GameCanvas.state == 9) {
			press(FIRE);
		}
		intro();
	}

	/** Takes a character on the character choice. */
	public static void choose(int character) {
		until(() -> GameCanvas.state == 5 && Game.canvas.game.selected != -1, 20);
		// Only steps right, so the current choice must be at or left of the wanted character.
		while (Game.canvas.game.selected < character) {
			press(RIGHT);
		}
		press(FIRE);
	}

	/** Waits for an event's intro. */
	public static void intro() {
		until(() -> GameCanvas.state == 4 && GameCanvas.currentMode.state == 1, 100);
	}

	/** From an event's intro: starts the countdown, skips it with fire and waits for play. */
	public static void play() {
		press(FIRE);
		until(() -> GameCanvas.currentMode.state == 3, 100);
		press(FIRE);
		until(() -> GameCanvas.currentMode.step >= canvas.fps * 3, 10);
	}

	/** From an event's intro: opens its help and types the cheat code, then goes back. */
	public static void cheat() {
		press(LEFT_SOFT);
		press('2', '4', '3', '2', '8');
		// Help may have two pages; each is left with the right soft key.
		while (GameCanvas.currentMode.state == 4) {
			press(RIGHT_SOFT);
		}
	}

	/** From an intro with cheat mode on: the in-event menu's EVENT row starts the event at that place in the order. */
	public static void jump(int place) {
		play();
		press(RIGHT_SOFT);
		until(() -> GameCanvas.currentMode.state == 2, 5);
		// Up moves to the EVENT row, where left and right change the place.
		press(UP);
		while (GameCanvas.progress != place) {
			press(GameCanvas.progress < place ? RIGHT : LEFT);
		}
		press(FIRE);
		intro();
	}

	/** A game of two players whose first intro jumps to the event at that place, played without cheat mode. */
	public static void event(int place) {
		start();
		multiplayer(2);
		cheat();
		jump(place);
		// Typing the code again in help turns cheat mode off.
		press(LEFT_SOFT);
		while (GameCanvas.currentMode.state == 4) {
			press(RIGHT_SOFT);
		}
		assertFalse(GameContext.cheated);
	}

	/** Plays a key event to its win, holding the shown key as cheat mode allows. */
	public static void lift() {
		TimedRound round = (TimedRound) GameCanvas.currentMode;
		play();
		while (round.bonus == 0) {
			int key = '1' + round.activeSlot;
			// One frame down per hit, against four for press, so the keys come faster.
			canvas.keyPressed(key);
			frames(1);
			canvas.keyReleased(key);
		}
	}

	/** Plays the swing event to its end, pressing 4 or 6 on the marker's side as it passes the best band. */
	public static void swing() {
		ResultMode swing = (ResultMode) GameCanvas.currentMode;
		while (swing.bonus == 0 && swing.lives == 0) {
			int marker = swing.position2;
			// Presses only while the marker is 105 to 149 from the centre on either side and
			// eventFired is 0.
			if (Math.abs(marker) >= 105 && Math.abs(marker) < 150 && swing.eventFired == 0) {
				press(marker < 0 ? '4' : '6');
			} else {
				frames(1);
			}
		}
	}

	/** After a round: fire records it, and fire again leaves the table of all players. */
	public static void results() {
		until(() -> GameCanvas.currentMode.state == 0, 400);
		press(FIRE);
		until(() -> GameCanvas.state == 8 || GameCanvas.state == 12, 100);
	}

	public static void frames(int n) {
		// Counted in the game's own frames; n frames taking more than ten seconds fail.
		int end = canvas.frameCount + n;
		waitUntil(() -> canvas.frameCount >= end, 10000);
		assertTrue("the frame loop stopped", canvas.frameCount >= end);
	}

	/** Runs frames until the condition holds, failing after max frames. */
	public static void until(BooleanSupplier condition, int max) {
		int end = canvas.frameCount + max;
		// max bounds the frames; the 60-second wall clock only catches a stalled loop.
		waitUntil(() -> condition.getAsBoolean() || canvas.frameCount >= end, 60000);
		// Checked again after the wait, so a condition met on the last frame passes.
		assertTrue("condition not reached in " + max + " frames", condition.getAsBoolean());
	}

	/** Presses and releases each key, each for two frames, so that a frame sees every change. */
	public static void press(int... keys) {
		for (int key : keys) {
			canvas.keyPressed(key);
			frames(2);
			canvas.keyReleased(key);
			frames(2);
		}
	}

	/** Moves the title menu to an item and takes it. */
	public static void menu(int item) {
		// Steps down only; the menu wraps, so every item is reached.
		while (GameCanvas.menuIndex != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	private static void waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				// Frames run on the game's own thread, so this only polls.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
