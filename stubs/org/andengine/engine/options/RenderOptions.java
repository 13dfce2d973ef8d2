/*
 * Stand-in for AndEngine (not served by any registry): render settings; only held, nothing is drawn.
 */
package org.andengine.engine.options;

public class RenderOptions {

	private boolean mDithering = false;

	public boolean isDithering() {
		return this.mDithering;
	}

	public void setDithering(final boolean pDithering) {
		this.mDithering = pDithering;
	}
}
