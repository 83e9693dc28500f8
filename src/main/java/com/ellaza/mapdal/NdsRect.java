/*
 * A mutable rectangle given by its four edges; the no-argument constructor leaves all of them at
 * zero, and the order of the edges is never checked.
 */
package com.ellaza.mapdal;

/** A rectangle in NDS coordinates. */
public class NdsRect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public NdsRect() {
    }

    public NdsRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
