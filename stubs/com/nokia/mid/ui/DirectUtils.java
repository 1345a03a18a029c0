package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's UI API, which no package registry serves: hands out a DirectGraphics that
 * draws through MIDP's own Graphics.
 */
public final class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}

}
