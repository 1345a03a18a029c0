/*
 * MIDlet entry point: startApp records the running instance and shows one GameCanvas2, which it
 * builds and initialises only on the first start. destroyApp releases the canvas before notifying
 * the platform, and both the exit command and the static shutdown go through it.
 */
package MILE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas2;

public class MILEENTRY extends MIDlet implements CommandListener {
	private Display display;
	public GameCanvas2 gameCanvas;
	public static MILEENTRY instance;

	public final void startApp() {
		instance = this;
		
		// Checked so that a restart after pauseApp reuses the existing canvas instead of building
		// a new one.
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas2();
			gameCanvas.init();
		}
		
		display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
	}

	public final void pauseApp() {
		
	}

	public final void destroyApp(boolean flag) {
		
		gameCanvas.release();
		gameCanvas = null;
		
		notifyDestroyed();
	}

	public final void commandAction(Command command, Displayable d) {
		int cmdType = command.getCommandType();
		
		switch (cmdType) {
		case Command.EXIT:
			destroyApp(true);
			notifyDestroyed();
			break;

		}
		
	}
	
	public static void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
