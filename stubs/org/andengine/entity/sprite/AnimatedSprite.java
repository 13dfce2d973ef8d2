/*
 * Stand-in for AndEngine (not served by any registry): a sprite over a tiled region (one tile in size)
 * that, once animate is called, steps through the tiles, one per frame duration, on each update.
 */
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class AnimatedSprite extends Sprite {

	private final TiledTextureRegion mTiledTextureRegion;
	private long mFrameDurationMilliseconds = 0;
	private float mAnimationSeconds = 0;
	private int mCurrentTileIndex = 0;

	public AnimatedSprite(final float pX, final float pY, final TiledTextureRegion pTiledTextureRegion,
			final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
		this.mTiledTextureRegion = pTiledTextureRegion;
	}

	public void animate(final long pFrameDurationEach) {
		this.mFrameDurationMilliseconds = pFrameDurationEach;
		this.mAnimationSeconds = 0;
		this.mCurrentTileIndex = 0;
	}

	public int getCurrentTileIndex() {
		return this.mCurrentTileIndex;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if (this.mFrameDurationMilliseconds > 0) {
			this.mAnimationSeconds += pSecondsElapsed;
			final long frame = (long) (this.mAnimationSeconds * 1000) / this.mFrameDurationMilliseconds;
			this.mCurrentTileIndex = (int) (frame % this.mTiledTextureRegion.getTileCount());
		}
	}
}
