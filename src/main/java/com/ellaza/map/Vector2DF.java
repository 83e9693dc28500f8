/*
 * Immutable pair of float coordinates, readable only through getters.
 */
package com.ellaza.map;

/**
 * 浮点二维向量
 */
public class Vector2DF {
	private float x;
	private float y;

	public Vector2DF(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
