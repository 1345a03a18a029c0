package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image with its size, filled by GameCanvas2.loadImage.
 */
public final class Sprite {

	/**
	 * Null until filled: no constructor here sets it.
	 */
	public Image image;
	/**
	 * Set by the loader together with image.
	 */
	public int width;
	public int height;

}
