/*
 * Plain bag of public fields for callout title and subtitle sizes, colors, icons and anchor.
 */
package com.ellaza.map;

/**
 * 标注样式
 */
public class CalloutStyle {
	public int titleSize;
	public int subtitleSize;
	public int titleColor;
	public int subtitleColor;
	public int titleColorHighlighted;
	public int subtitleColorHighlighted;
	public int leftIcon;
	public int rightIcon;
	public Vector2DF anchor;
}
