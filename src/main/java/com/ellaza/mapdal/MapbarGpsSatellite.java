/*
 * An immutable package-private record of one satellite, set once in the constructor and read
 * through the getters.
 */
package com.ellaza.mapdal;

/**
 * One visible satellite, as GPSManager.updateSatelliteStatus passes it to the engine.
 */
@Internal
final class MapbarGpsSatellite {
    private final int prn;
    private final float elevation;
    private final float azimuth;
    private final float snr;

    MapbarGpsSatellite(int prn, float elevation, float azimuth, float snr) {
        this.prn = prn;
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.snr = snr;
    }

    /**
     * Passed through as given, with no range check.
     */
    int getPrn() {
        return prn;
    }

    /** 仰角(度) */
    float getElevation() {
        return elevation;
    }

    /** 方位角(度) */
    float getAzimuth() {
        return azimuth;
    }

    /** 信噪比 */
    float getSnr() {
        return snr;
    }
}
