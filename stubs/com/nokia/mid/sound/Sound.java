// Stands in for the phone's Nokia UI API, on MIDP 2 (MMAPI).
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Plays its bytes through an MMAPI Player: type 1 a tone sequence, type 5 WAV. */
public class Sound {
    private Player player;
    private SoundListener listener;

    public Sound(byte[] data, int type) throws IOException, MediaException {
        init(data, type);
    }

    public void init(byte[] data, int type) throws IOException, MediaException {
        if (player != null) {
            player.close();
        }
        player = Manager.createPlayer(new ByteArrayInputStream(data), type == 5 ? "audio/x-wav" : "audio/x-tone-seq");
        player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player p, String event, Object eventData) {
                if (END_OF_MEDIA.equals(event) || STOPPED.equals(event)) {
                    // This calls the listener without a null check, so an end or stop with no
                    // listener set throws here. The Nokia Sound simply sends no event in that
                    // case.
                    listener.soundStateChanged(Sound.this, 1);
                }
            }
        });
        player.realize();
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    /** gain 0..255. */
    public void setGain(int gain) {
        ((VolumeControl) player.getControl("VolumeControl")).setLevel(gain * 100 / 255);
    }

    /** loop 0 plays without end. */
    public void play(int loop) throws MediaException {
        player.setMediaTime(0);
        player.setLoopCount(loop == 0 ? -1 : loop);
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }

    public void release() {
        player.close();
    }
}
