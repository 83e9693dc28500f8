/*
 * An immutable pair of the engine's two integers, side then distance, in the order the constructor
 * takes them.
 */
package com.ellaza.poiquery;

/**
 * 沿途搜索结果在当前路线上的位置，由引擎给出的两个整数依次构成。<br>
 */
public class SideInfo {
    /** 结果位于路线的哪一侧 */
    public final int side;
    /** 结果沿路线的距离 */
    public final int distance;

    public SideInfo(int side, int distance) {
        this.side = side;
        this.distance = distance;
    }
}
