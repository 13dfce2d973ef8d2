/*
 * Stand-in for AndEngine (not served by any registry): horizontal alignment of text lines.
 */
package org.andengine.util.adt.align;

public enum HorizontalAlign {
	CENTER
}
