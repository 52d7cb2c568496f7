/*
 * Plays one looping MIDI track at a time from /res/music/, picked by index into trackNames.
 * playTrack tears down the current player before loading the next one. stopMusic and resumeMusic
 * pause and restart playback through the shared stopped flag, and both start helpers do nothing
 * while stopped is set or no player exists. Player, track and flag are static, so every instance
 * shares them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
    public static Player player;
    /**
     * 20 means no track is set to play yet. It cannot clash with a real track, because trackNames
     * has only indices 0–5.
     */
    public static int currentTrack = 20;
    public static boolean stopped = false;
    public String[] trackNames = {"tree", "water", "town", "cave", "main", "boss"};

    /**
     * Returns null when the media API rejects the resource or reading it fails, and startPlayback
     * then skips playback because player is null.
     */
    private Player loadMidi(String filename) {
        InputStream stream = getClass().getResourceAsStream(filename);
        Player p = null;
        try {
            p = Manager.createPlayer(stream, "audio/midi");
        } catch (MediaException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return p;
    }

    private static void startPlayback(boolean loop, boolean reset) {
        try {
            if (stopped || player == null) {
                return;
            }
            // realize and prefetch must come before start, and any MediaException they throw lands
            // in the catch below.
            player.realize();
            player.prefetch();
            if (loop) {
                player.setLoopCount(-1);
            }

            player.start();
        } catch (MediaException e) {
            // The track did not start: a later request for it loads it again.
            currentTrack = 20;
            return;
        }
    }

    private static void restartPlayback() {
        try {
            if (stopped || player == null) {
                return;
            }

            // No realize or prefetch here, because stopMusic only stops the player and does not
            // deallocate it.
            player.setLoopCount(-1);
            player.start();
        } catch (MediaException e) {
            return;
        }
    }

    public static void stopMusic() {
        try {
            if (player == null) {
                return;
            }

            player.stop();
            // The flag is set only after stop succeeds, so a failed stop leaves playback counted
            // as running.
            stopped = true;
        } catch (MediaException e) {
            return;
        }
    }

    public final void playTrack(int index) {
        try {
            if (currentTrack != 20) {
                // Asking for the track already set returns early, so repeated calls do not restart
                // the music.
                if (currentTrack == index) {
                    return;
                }
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                currentTrack = index;
            } else {
                currentTrack = index;
            }
        } catch (Exception e) {}
        // For example, index 2 loads /res/music/town.mid.
        player = loadMidi(new StringBuffer("/res/music/").append(trackNames[index]).append(".mid").toString());
        startPlayback(true, true);
    }

    public static void resumeMusic() {
        if (!stopped) {
            return;
        }
        stopped = false;
        restartPlayback();
    }
}
