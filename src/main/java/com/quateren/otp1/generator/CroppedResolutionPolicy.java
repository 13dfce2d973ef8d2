/*
 * Picks a surface size that keeps the design aspect ratio and still covers the whole measured
 * area, so one dimension overflows the screen and is cropped. onMeasure reports that size to the
 * engine callback and records how much of the design falls outside the screen. Callers read that
 * amount through the two margin getters after measuring.
 */
package com.quateren.otp1.generator;

import android.view.View;

import org.andengine.engine.options.resolutionpolicy.BaseResolutionPolicy;

/**
 * Gets the resolution as appropriate as possible to fill all of the given area without changing the aspect ratio. That causes some of the area to be cropped.
 */
public class CroppedResolutionPolicy extends BaseResolutionPolicy {
	// ===========================================================
	// Fields
	// ===========================================================
	private final float designWidth;
	private final float designHeight;
	/**
	 * Margins are per side and in design units, not pixels, and stay 0 until onMeasure has run.
	 */
	private float marginVertical = 0;
	private float marginHorizontal = 0;

	// ===========================================================
	// Constructors
	// ===========================================================

	public CroppedResolutionPolicy(final float pDesignWidth, final float pDesignHeight) {
		this.designWidth = pDesignWidth;
		this.designHeight = pDesignHeight;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public float getMarginVertical() {
		return marginVertical;
	}

	public float getMarginHorizontal() {
		return marginHorizontal;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onMeasure(final Callback pCallback, final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		throwOnNotMeasureSpecEXACTLY(pWidthMeasureSpec, pHeightMeasureSpec);

		final int pWidth = android.view.View.MeasureSpec.getSize(pWidthMeasureSpec);
		final int pHeight = android.view.View.MeasureSpec.getSize(pHeightMeasureSpec);

		final float viewAspectRatio = this.designWidth / this.designHeight;
		final float surfaceAspectRatio = (float) pWidth / pHeight;

		int finalWidth, finalHeight;
		// Example with an 800x480 design on a 1024x768 surface: 1.33 < 1.67, so the height stays
		// 768 and the width becomes 1280, wider than the screen.
		if (surfaceAspectRatio < viewAspectRatio) {
			// Surface is Taller
			finalHeight = pHeight;
			finalWidth = (int) (finalHeight * viewAspectRatio);

			// Continuing that example: (800 - 1.33 * 480) / 2 = 80 design units are hidden on each
			// side.
			this.marginHorizontal = (designWidth - surfaceAspectRatio * designHeight) / 2;
			this.marginVertical = 0;
		} else {
			// Surface is Wider
			finalWidth = pWidth;
			finalHeight = (int) (finalWidth / viewAspectRatio);

			// A 1920x1080 surface with the same design gives (480 - 800 / 1.78) / 2 = 15 design
			// units hidden at the top and at the bottom.
			this.marginVertical = (designHeight - designWidth / surfaceAspectRatio) / 2;
			this.marginHorizontal = 0;
		}

		pCallback.onResolutionChanged(finalWidth, finalHeight);
	}
}
