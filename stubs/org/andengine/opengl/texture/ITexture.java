/*
 * Stand-in for AndEngine (not served by any registry): a texture. Only its size is real; load() hands
 * it to the texture manager, no pixels go anywhere.
 */
package org.andengine.opengl.texture;

public interface ITexture {

	int getWidth();

	int getHeight();

	void load();
}
