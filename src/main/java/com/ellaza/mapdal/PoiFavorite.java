/*
 * A mutable place record whose two Points start non-null at (0,0) so they can be set in place,
 * while the string fields start null.
 */
package com.ellaza.mapdal;

import android.graphics.Point;

/** A place: a destination of a route plan or a POI result. Positions are in 1e-5 degrees. */
public class PoiFavorite {
    public int type;
    public Point pos = new Point();
    public Point displayPos = new Point();
    public String name;
    public String address;
    public String phoneNumber;
    public String regionName;
    public String typeName;

    public PoiFavorite() {
    }
}
