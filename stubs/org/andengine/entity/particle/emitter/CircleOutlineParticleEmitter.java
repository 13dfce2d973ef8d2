/*
 * Stand-in for AndEngine (not served by any registry): emits particles at random points on the outline
 * of a circle.
 */
package org.andengine.entity.particle.emitter;

import org.andengine.util.math.MathUtils;

public class CircleOutlineParticleEmitter implements IParticleEmitter {

	private final float mCenterX;
	private final float mCenterY;
	private final float mRadius;

	public CircleOutlineParticleEmitter(final float pCenterX, final float pCenterY, final float pRadius) {
		this.mCenterX = pCenterX;
		this.mCenterY = pCenterY;
		this.mRadius = pRadius;
	}

	@Override
	public void getPositionOffset(final float[] pOffset) {
		final double angle = MathUtils.RANDOM.nextDouble() * 2 * Math.PI;
		pOffset[0] = this.mCenterX + (float) (Math.cos(angle) * this.mRadius);
		pOffset[1] = this.mCenterY + (float) (Math.sin(angle) * this.mRadius);
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
	}

	@Override
	public void reset() {
	}
}
