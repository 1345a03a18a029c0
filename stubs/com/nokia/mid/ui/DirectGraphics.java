package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's DirectGraphics: flipped images are drawn with MIDP's drawRegion
 * transforms, and the colour is set from an ARGB value.
 */
public final class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform = Sprite.TRANS_NONE;
		boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean v = (manipulation & FLIP_VERTICAL) != 0;
		if (h && v) {
			transform = Sprite.TRANS_ROT180;
		} else if (h) {
			transform = Sprite.TRANS_MIRROR;
		} else if (v) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		}
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	public void setARGBColor(int argb) {
		// Alpha is dropped here; Nokia's setARGBColor blends with it.
		graphics.setColor(argb & 0xFFFFFF);
	}

}
