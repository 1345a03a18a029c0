/*
 * Walks the title screen's menus on one in-memory start. It covers wrapping selection, Continue
 * with no save, the sound toggle and its stored record, the help and tip pages, and both answers
 * to Exit. The tests run in name order, because each one leaves the screen the next expects, and
 * the last one ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import MILE.MILEENTRY;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * h_ ends the MIDlet, so name order has to put it after the others.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void start() {
		Game.start();
	}

	@Test
	public void a_titleMenuMovesWithUpAndDownAndWraps() {
		assertEquals(0, GameCanvas.menuIndex);
		Game.press(Game.UP);
		// UP from item 0 wraps to item 4, and three DOWNs from 4 wrap through 0 to 2, so the title
		// has five items.
		assertEquals(4, GameCanvas.menuIndex);
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN);
		assertEquals(2, GameCanvas.menuIndex);
		Game.press(Game.UP, Game.UP);
		assertEquals(0, GameCanvas.menuIndex);
	}

	@Test
	public void b_continueWithoutASaveShowsTheNotice() {
		// The memory store holds no career, so Continue shows the notice (state 20).
		Game.menu(0);
		assertEquals(20, GameCanvas.state);
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void c_soundIsTurnedOffAndOnAndStored() throws Exception {
		Game.menu(3);
		assertEquals(2, GameCanvas.state);
		// FIRE on the first row of screen 2 toggles sound and writes the new flag at once as
		// record 1.
		Game.press(Game.FIRE);
		assertEquals(0, GameCanvas.soundFlag);
		assertNull(Game.canvas.midiClip);
		assertEquals(0, storedSoundFlag());
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.soundFlag);
		assertEquals(Player.STARTED, Game.canvas.midiClip.player.getState());
		assertEquals(1, storedSoundFlag());
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void e_helpPagesTurnWithTheSoftKeys() {
		// From row 0, DOWN and FIRE open help (state 22).
		Game.press(Game.DOWN, Game.FIRE);
		assertEquals(22, GameCanvas.state);
		assertEquals(0, GameCanvas.pageIndex);
		Game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
		assertEquals(2, GameCanvas.pageIndex);
		Game.press(Game.LEFT_SOFT);
		assertEquals(1, GameCanvas.pageIndex);
		// From page 1, the third RIGHT_SOFT runs past the last page and goes back to screen 2.
		Game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT, Game.RIGHT_SOFT);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void f_tipsEndWithTheVersionAndBackReturnsToTheTitle() {
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(23, GameCanvas.state);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(1, GameCanvas.pageIndex);
		// Two entries per tip page: page 1 uses entries 2 and 3, and entry 3 ends with the
		// version.
		assertTrue(GameCanvas.tipTexts[(GameCanvas.pageIndex << 1) + 1].endsWith("VERSION 1.0.1"));
		Game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT, Game.RIGHT_SOFT);
		assertEquals(2, GameCanvas.state);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void g_exitAsksAndNoReturnsToTheTitle() {
		Game.menu(4);
		assertEquals(19, GameCanvas.state);
		// Exit asks first (state 19); DOWN then FIRE answers no.
		Game.press(Game.DOWN, Game.FIRE);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void h_exitYesEndsTheMidlet() {
		MILEENTRY midlet = MILEENTRY.instance;
		Game.menu(4);
		// the frame loop ends with the MIDlet, so the key is not released
		Game.canvas.keyPressed(Game.FIRE);
		// Poll for up to five seconds with yield instead of frames, because the frame loop stops
		// along with the MIDlet.
		long end = System.currentTimeMillis() + 5000;
		while (MILEENTRY.instance != null && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		assertNull(MILEENTRY.instance);
		assertNull(midlet.gameCanvas);
		assertEquals(1, Game.canvas.stopped);
	}

	private static int storedSoundFlag() throws Exception {
		// false means the store is opened but never created, so this throws if the sound flag was
		// not saved; the finally block closes it whichever way the read ends.
		RecordStore store = RecordStore.openRecordStore("StrongMan", false);
		try {
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
		} finally {
			store.closeRecordStore();
		}
	}
}
