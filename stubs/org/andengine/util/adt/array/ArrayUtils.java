/*
 * Stand-in for AndEngine (not served by any registry): array helpers.
 */
package org.andengine.util.adt.array;

public final class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * Whether the array holds an element equal to pItem (null matches null); a null array holds nothing.
	 */
	public static <T> boolean contains(final T[] pItems, final T pItem) {
		if (pItems == null) {
			return false;
		}
		for (final T item : pItems) {
			if (item == null ? pItem == null : item.equals(pItem)) {
				return true;
			}
		}
		return false;
	}
}
