/*
 * Immutable pair of int coordinates, readable only through getters.
 */
package com.ellaza.map;

/**
 * 整型二维向量
 */
public class Vector2D {
	private int x;
	private int y;

	public Vector2D(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
