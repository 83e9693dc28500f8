/*
 * A mutable result holder; pos starts as a non-null (0,0) Point, while name and address start
 * null.
 */
package com.ellaza.poiquery;

import android.graphics.Point;

/**
 * 逆地理编码的结果：离请求点最近地点的名称、地址和位置。<br>
 */
public class ReverseGeocoderDetail {
    /** 地点名称 */
    public String name;
    /** 地点地址 */
    public String address;
    /** 地点位置，单位1e-5度 */
    public Point pos = new Point();

    public ReverseGeocoderDetail() {
    }
}
