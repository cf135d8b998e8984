package com.peldavo.touchclass.view.webviewer;

/**
 * Rectangle of a text selection in view pixels: left, top, width and height.
 */
public class TCRect {
    public int x;
    public int y;
    public int w;
    public int h;

    public TCRect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
