/*
 * Stand-in for AndEngine (not served by any registry): the GL state handed to drawing code. Nothing is
 * drawn; it only holds the flags set on it.
 */
package org.andengine.opengl.util;

public class GLState {

	private boolean mDitherEnabled = false;

	public void enableDither() {
		this.mDitherEnabled = true;
	}

	public boolean isDitherEnabled() {
		return this.mDitherEnabled;
	}
}
