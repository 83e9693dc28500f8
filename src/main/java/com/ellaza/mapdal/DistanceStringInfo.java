/*
 * Pairs a distance's text, without its unit, with a unit code; only the engine makes instances
 * through the private constructor, and both fields are final, so a result never changes once made.
 */
package com.ellaza.mapdal;

/**
 * A distance as display text, from {@link NaviCoreUtil#distance2String(int, int, boolean)}.
 */
public final class DistanceStringInfo {
    /** 距离文字，不含单位，例如"1.5" */
    public final String distance;
    /** 单位，参见{@link NaviCoreUtil.GisUnit} */
    public final int unit;

    /** Only the engine creates instances. */
    private DistanceStringInfo(String distance, int unit) {
        this.distance = distance;
        this.unit = unit;
    }

    @Override
    public String toString() {
        return "DistanceStringInfo [distance=" + distance + ", unit=" + unit + "]";
    }
}
