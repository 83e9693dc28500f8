/*
 * A mutable integer x/y pair; the no-argument constructor leaves both at zero.
 */
package com.ellaza.mapdal;

/** A point in NDS coordinates. */
public class NdsPoint {
    public int x;
    public int y;

    public NdsPoint() {
    }

    public NdsPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
