/*
 * Stand-in for AndEngine (not served by any registry): the region of a texture taken by an atlas
 * source; position and size are read from the source (so they follow the source when an atlas build
 * places it).
 */
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.atlas.source.ITextureAtlasSource;

public class TextureRegion implements ITextureRegion {

	protected final ITexture mTexture;
	protected final ITextureAtlasSource mTextureAtlasSource;

	public TextureRegion(final ITexture pTexture, final ITextureAtlasSource pTextureAtlasSource) {
		this.mTexture = pTexture;
		this.mTextureAtlasSource = pTextureAtlasSource;
	}

	@Override
	public ITexture getTexture() {
		return this.mTexture;
	}

	@Override
	public float getTextureX() {
		return this.mTextureAtlasSource.getTextureX();
	}

	@Override
	public float getTextureY() {
		return this.mTextureAtlasSource.getTextureY();
	}

	@Override
	public float getWidth() {
		return this.mTextureAtlasSource.getTextureWidth();
	}

	@Override
	public float getHeight() {
		return this.mTextureAtlasSource.getTextureHeight();
	}
}
