/*
 * Shifts WGS-84 longitude and latitude into GCJ-02. A point inside a fixed longitude/latitude box
 * is moved by offsets computed from its distance to 105 degrees east and 35 degrees north. Those
 * offsets are then scaled from metres to degrees on the Krasovsky ellipsoid at that latitude.
 * Points outside the box come back unchanged.
 */
package com.ellaza.android.location;

/**
 * GPS坐标（WGS-84）转换为地图坐标（GCJ-02）
 */
final class CoordinateConverter {

    /** Semi-major axis and eccentricity squared of the Krasovsky 1940 ellipsoid. */
    private static final double AXIS = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    /**
     * @param lonLat {经度, 纬度}，WGS-84
     * @return 新的 {经度, 纬度}；中国以外的点不变
     */
    static double[] wgs84ToGcj02(double[] lonLat) {
        // lonLat needs at least two elements and is only read, never modified.
        double lon = lonLat[0];
        double lat = lonLat[1];
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            // Points outside the box come back in a new array too, so the caller always gets a
            // fresh array.
            return new double[] { lon, lat };
        }
        double dLat = offsetLat(lon - 105.0, lat - 35.0);
        double dLon = offsetLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        // magic is 1 - e² sin²φ, the term that both radii of curvature below depend on.
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Divides the offset by the meridian radius a(1-e²)/magic^1.5 and turns the resulting
        // radians into degrees.
        dLat = (dLat * 180.0) / ((AXIS * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        // Divides by the parallel radius a·cosφ/√magic, so the same offset moves longitude more at
        // higher latitudes.
        dLon = (dLon * 180.0) / (AXIS / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[] { lon + dLon, lat + dLat };
    }

    /**
     * Polynomial plus sine terms in x and y, the degrees east of 105 and north of 35; offsetLon
     * has the same shape with its own coefficients.
     */
    private static double offsetLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double offsetLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
