/*
 * Stand-in for AndEngine (not served by any registry): something placed in a texture atlas, with its
 * position and size in the atlas.
 */
package org.andengine.opengl.texture.atlas.source;

public interface ITextureAtlasSource {

	int getTextureX();

	int getTextureY();

	void setTextureX(int pTextureX);

	void setTextureY(int pTextureY);

	int getTextureWidth();

	int getTextureHeight();

	void setTextureWidth(int pTextureWidth);

	void setTextureHeight(int pTextureHeight);

	ITextureAtlasSource deepCopy();
}
