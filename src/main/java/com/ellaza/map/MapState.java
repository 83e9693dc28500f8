/*
 * Plain snapshot of map view values in public fields: center, heading, zoom, elevation, shift and
 * viewport.
 */
package com.ellaza.map;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * 地图状态快照
 */
public class MapState {
	public Point worldCenter;
	public float heading;
	public float zoomLevel;
	public float elevation;
	public float viewShift;
	public Rect viewport;
}
