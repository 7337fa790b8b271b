package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One looping MIDI tune, item sound of the 's' pack: 0 is the title and map music, 1 the battle
 * music. Only one tune sounds at a time, and with volume 0 none does.
 */
public final class AudioPlayer {

    public static int volume = 128; // 0 off, 128 on

    private static AudioPlayer current; // the tune sounding, or stopped last

    private int sound;
    private Player player;

    public AudioPlayer(int sound) {
        this.sound = sound;
    }

    // Stops the current tune and frees its player.
    public static void init() {
        stop();
        if (current != null && current.player != null) {
            current.player.close();
            current.player = null;
        }
        current = null;
    }

    public static void stop() {
        try {
            if (current != null && current.player != null) {
                current.player.stop();
            }
        } catch (Exception e) {
        }
    }

    // Starts this tune from its beginning in place of the current one.
    public final void play() {
        stop();
        try {
            if (this.player != null) {
                this.player.setMediaTime(0);
            }
        } catch (Exception e) {
        }
        apply();
    }

    // Brings this tune back unless it is already the current one.
    public final void refresh() {
        if (current != this) {
            play();
        }
    }

    // Makes this tune the current one and starts it where it stands, if the sound is on.
    public final void apply() {
        current = this;
        if (volume == 0) {
            return;
        }
        try {
            if (this.player == null) {
                ResourceLoader loader = new ResourceLoader('s', 0, 0);
                this.player = Manager.createPlayer(loader.openStream(this.sound), "audio/midi");
                loader.closeStream();
                this.player.setLoopCount(-1);
            }
            this.player.start();
        } catch (Exception e) {
        }
    }
}
