// Stands in for the phone's Nokia UI API, on MIDP 2.
package com.nokia.mid.sound;

public interface SoundListener {
    /** event 1: the sound has stopped. */
    void soundStateChanged(Sound sound, int event);
}
