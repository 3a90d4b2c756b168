import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music through MMAPI players, one per track: 0 the menu music, 1 the sample played
 * in the options, 2 the title and race music.
 */
public final class AudioControl {

    public static boolean soundOn = false;
    public static byte currentTrack = 0;

    private static final String[] files = {"/menu.wav", "/sample.wav", "/race.wav"};
    private static Player[] players = new Player[files.length];

    // A track that plays already goes on; nothing sounds while sound is off.
    public static final void play(byte track, boolean loop) {
        if (!soundOn) {
            return;
        }
        try {
            Player p = players[track];
            // A track that is already running is left alone, so calling play again for the same
            // track does not restart it.
            if (p != null && p.getState() == Player.STARTED) {
                return;
            }
            // Every other track is closed before this one starts, so only one player holds the
            // audio at a time.
            for (int i = 0; i < players.length; i++) {
                if (i != track) {
                    stop((byte) i);
                }
            }
            if (p == null) {
                p = Manager.createPlayer(AudioControl.class.getResourceAsStream(files[track]), "audio/x-wav");
                p.realize();
                players[track] = p;
            }
            // A loop count of -1 repeats until the player is stopped; 1 plays the track once.
            p.setLoopCount(loop ? -1 : 1);
            currentTrack = track;
            p.start();
        } catch (Exception e) {
            System.out.println("sound error " + track);
        }
    }

    public static final void pause(byte track) {
        try {
            if (players[track] != null) {
                players[track].stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The player is closed and dropped, so the next play creates and realizes it again from the
     * jar.
     */
    public static final void stop(byte track) {
        pause(track);
        if (players[track] != null) {
            players[track].close();
            players[track] = null;
        }
    }
}
