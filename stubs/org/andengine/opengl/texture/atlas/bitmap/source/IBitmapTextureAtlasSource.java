/*
 * Stand-in for AndEngine (not served by any registry): an atlas source whose pixels come from a Bitmap.
 */
package org.andengine.opengl.texture.atlas.bitmap.source;

import android.graphics.Bitmap;

import org.andengine.opengl.texture.atlas.source.ITextureAtlasSource;

public interface IBitmapTextureAtlasSource extends ITextureAtlasSource {

	@Override
	IBitmapTextureAtlasSource deepCopy();

	Bitmap onLoadBitmap(Bitmap.Config pBitmapConfig);

	Bitmap onLoadBitmap(Bitmap.Config pBitmapConfig, boolean pMutable);
}
