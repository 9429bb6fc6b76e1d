// Stands in for the phone's Nokia UI API, on MIDP 2.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;

public class DeviceControl {
    /** MIDP 2 vibrates through a Display, which only the MIDlet can get: it sets this when it shows its FullCanvas. */
    public static Display display;

    /** MIDP 2 has no vibration frequency, so freq is not used. */
    public static void startVibra(int freq, long duration) {
        display.vibrate((int) duration);
    }
}
