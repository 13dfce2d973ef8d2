/*
 * Stand-in for AndEngine (not served by any registry): how a texture is sampled (held only).
 */
package org.andengine.opengl.texture;

public class TextureOptions {

	public static final TextureOptions NEAREST = new TextureOptions(false);
	public static final TextureOptions BILINEAR = new TextureOptions(true);
	public static final TextureOptions DEFAULT = NEAREST;

	private final boolean mSmooth;

	private TextureOptions(final boolean pSmooth) {
		this.mSmooth = pSmooth;
	}

	public boolean isSmooth() {
		return this.mSmooth;
	}
}
