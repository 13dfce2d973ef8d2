/*
 * Stand-in for AndEngine (not served by any registry): base of resolution policies, with the check
 * that both measure specs are EXACTLY.
 */
package org.andengine.engine.options.resolutionpolicy;

import android.view.View.MeasureSpec;

public abstract class BaseResolutionPolicy implements IResolutionPolicy {

	protected static void throwOnNotMeasureSpecEXACTLY(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		if (MeasureSpec.getMode(pWidthMeasureSpec) != MeasureSpec.EXACTLY
				|| MeasureSpec.getMode(pHeightMeasureSpec) != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("This resolution policy needs MeasureSpec.EXACTLY for width and height (the render surface must fill its parent)");
		}
	}
}
