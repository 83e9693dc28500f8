/*
 * A mutable package-private holder for one fix in the integer units above; valid defaults to
 * false.
 */
package com.ellaza.mapdal;

/**
 * The fix GPSManager hands to the engine: degrees x100000, altitude in metres, hop = twice the
 * accuracy in metres, ori in degrees counter-clockwise from east, speed in m/s x128.
 */
@Internal
final class MapbarGpsInfo {
    boolean valid = false;
    int longitude;
    int latitude;
    int altitude;
    int hop;
    int ori;
    int speed;
}
