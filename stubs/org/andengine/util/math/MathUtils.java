/*
 * Stand-in for AndEngine (not served by any registry): random numbers.
 */
package org.andengine.util.math;

import java.util.Random;

public class MathUtils {

	public static final Random RANDOM = new Random(System.nanoTime());

	/**
	 * A random float from pMin (inclusive) to pMax (exclusive).
	 */
	public static float random(final float pMin, final float pMax) {
		return pMin + RANDOM.nextFloat() * (pMax - pMin);
	}
}
