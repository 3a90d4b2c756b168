import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Player;

/* SoundManager for J2ME
 * Keeps Player objects in a hash table
 */
public final class SoundManager {
	private static Hashtable players = new Hashtable();
	
	/**
	 * Stops every stored player that is not closed; one failure aborts the rest of the loop.
	 */
	public static final void stopAll() {
		try {
			for (Enumeration e = players.keys(); e.hasMoreElements();) {
				Player p;
				if ((p = (Player) players.get(e.nextElement())) != null)
					if (p.getState() != Player.CLOSED)
						p.stop();
			}
		} catch (Exception e) {
			System.out.println("sound stop error.");
		}
	}
}
