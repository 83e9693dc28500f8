/*
 * Wraps one PoiFavorite, created up front so the engine can fill it in place.
 */
package com.ellaza.poiquery;

import com.ellaza.mapdal.PoiFavorite;

/**
 * 一条搜索结果，由引擎填写。<br>
 */
public class PoiFavoriteInfo {
    /** 结果的POI信息 */
    public PoiFavorite fav = new PoiFavorite();

    public PoiFavoriteInfo() {
    }
}
