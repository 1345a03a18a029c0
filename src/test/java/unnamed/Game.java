package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import MILE.MILEENTRY;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host inside the test JVM and drives it through
 * the canvas's own key handlers, one frame of the game's loop at a time.
 */
public final class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static GameCanvas2 canvas;

	/** Starts the MIDlet and waits for the title menu. */
	public static void start() {
		Headless.main(new String[] {"--usesystemclassloader", "MILE.MILEENTRY"});
		waitUntil(() -> MILEENTRY.instance != null && MILEENTRY.instance.gameCanvas != null, 10000);
		canvas = MILEENTRY.instance.gameCanvas;
		title();
	}

	/** Waits until the title menu has finished its animation. */
	public static void title() {
		until(() -> GameCanvas.state == 1 && canvas.resources.introTicks >= 64, 300);
	}

	public static void frames(int n) {
		int end = canvas.frameCount + n;
		waitUntil(() -> canvas.frameCount >= end, 10000);
	}

	/** Runs frames until the condition holds, failing after max frames. */
	public static void until(BooleanSupplier condition, int max) {
		int end = canvas.frameCount + max;
		waitUntil(() -> condition.getAsBoolean() || canvas.frameCount >= end, 60000);
		assertTrue("condition not reached in " + max + " frames", condition.getAsBoolean());
	}

	public static void hold(int key) {
		canvas.keyPressed(key);
		frames(2);
	}

	public static void release(int key) {
		canvas.keyReleased(key);
		frames(2);
	}

	public static void press(int... keys) {
		for (int key : keys) {
			hold(key);
			release(key);
		}
	}

	/** Moves the title menu to an item and takes it. */
	public static void menu(int item) {
		while (GameCanvas.menuIndex != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	private static void waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
