// Stands in for the phone's Nokia UI API, on MIDP 2.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Turns the image counter-clockwise by manipulation degrees (90, 180 or 270); Sprite turns clockwise. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = manipulation == 90 ? Sprite.TRANS_ROT270 : manipulation == 180 ? Sprite.TRANS_ROT180 : Sprite.TRANS_ROT90;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Fills with the colour's RGB part (MIDP draws opaque) and leaves the Graphics colour as it was. */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(color);
    }
}
