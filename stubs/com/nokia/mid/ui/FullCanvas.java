// Stands in for the phone's Nokia UI API, on MIDP 2.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas over the whole screen; soft keys (-6, -7) and select (-5) reach keyPressed as key codes. */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
