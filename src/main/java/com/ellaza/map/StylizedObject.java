/*
 * Subclasses set mHandle and mCreated themselves; the base constructor leaves the handle at 0 and
 * unowned.
 */
package com.ellaza.map;

/**
 * Base of the map objects: holds the native handle (0 = no native object) and whether this
 * wrapper owns it.
 */
public abstract class StylizedObject {

	protected long mHandle = 0;
	protected boolean mCreated = false;

	public StylizedObject() {
	}
}
