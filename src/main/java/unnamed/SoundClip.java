/*
 * Holds a media Player together with a name; it has no methods.
 */
package unnamed;

import javax.microedition.media.Player;

public final class SoundClip {
	
	public Player player;
	public String name;

}
