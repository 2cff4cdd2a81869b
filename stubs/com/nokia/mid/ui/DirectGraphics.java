/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no registry
 * serves. Only the member that GameScreen calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Fills the triangle with the colour argb (the alpha byte is ignored: always opaque). */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb);
}
