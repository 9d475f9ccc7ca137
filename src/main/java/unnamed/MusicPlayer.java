/*
 * Plays one MIDI resource at a time through a single shared instance. play releases any current
 * player and builds a new one from the resource. It then realizes and prefetches it, applies the
 * loop count and stored volume, and starts it. stop and each new play go through closePlayer,
 * which stops, deallocates and closes the player. setVolume records the level for later players
 * and also applies it at once when a volume control is available.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI music player using the MMAPI Player/VolumeControl contract.
 */
final class MusicPlayer {
    private static final MusicPlayer instance = new MusicPlayer();
    private VolumeControl volumeControl;
    private Player player;
    private boolean muted;
    private int loopCount = 1;
    /**
     * Applied to each new player in play; MMAPI volume levels run from 0 to 100.
     */
    private int volume = 50;

    public static MusicPlayer getInstance() {
        return instance;
    }

    private MusicPlayer() {
    }

    public void setVolume(int volumeLevel) {
        this.volume = volumeLevel;
        if (player != null) {
            volumeControl = (VolumeControl) player.getControl("VolumeControl");

        }

        if (volumeControl != null) {
            volumeControl.setLevel(volumeLevel);
        }

    }

    void play(String src, int loops) {
        if (muted) {
            return;
        }
        // The old player is released even when src is null, so play(null, n) silences the music
        // unless muted.
        closePlayer();
        if (src == null) {
            return;
        }
        loopCount = loops;
        try {
            InputStream is = getClass().getResourceAsStream(src);
            player = Manager.createPlayer(is, "audio/midi");
            // realize and prefetch come before setLoopCount because MMAPI rejects a loop count on
            // a started player.
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            volumeControl = (VolumeControl) player.getControl("VolumeControl");

            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {

           e.printStackTrace();
        }

        // player is null here only if createPlayer failed; a failure after creation still reaches
        // start.
        if (player != null) {
            try {
                player.start();
            } catch (MediaException e) {
              e.printStackTrace();
            }
        }
    }

    void stop() {
        closePlayer();
        loopCount = 1;
    }

    private void closePlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {

                e.printStackTrace();
            }
            player.deallocate();
            player.close();
            // Clearing the field makes a second closePlayer do nothing.
            player = null;
        }
    }
}
