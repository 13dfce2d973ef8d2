/*
 * Stand-in for AndEngine (not served by any registry): the fixed orientation a game asks for.
 */
package org.andengine.engine.options;

public enum ScreenOrientation {
	LANDSCAPE_FIXED,
	PORTRAIT_FIXED
}
