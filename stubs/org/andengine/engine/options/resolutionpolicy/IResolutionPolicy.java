/*
 * Stand-in for AndEngine (not served by any registry): decides the size of the render surface when it
 * is measured, and reports it to the surface through the Callback.
 */
package org.andengine.engine.options.resolutionpolicy;

public interface IResolutionPolicy {

	void onMeasure(Callback pCallback, int pWidthMeasureSpec, int pHeightMeasureSpec);

	public interface Callback {
		void onResolutionChanged(int pWidth, int pHeight);
	}
}
