/*
 * Stand-in for AndEngine (not served by any registry): fades a particle's entity from pFromAlpha to
 * pToAlpha over its life time span (see BaseSpanParticleModifier).
 */
package org.andengine.entity.particle.modifier;

import org.andengine.entity.IEntity;

public class AlphaParticleModifier<T extends IEntity> extends BaseSpanParticleModifier<T> {

	private final float mFromAlpha;
	private final float mToAlpha;

	public AlphaParticleModifier(final float pFromTime, final float pToTime, final float pFromAlpha, final float pToAlpha) {
		super(pFromTime, pToTime);
		this.mFromAlpha = pFromAlpha;
		this.mToAlpha = pToAlpha;
	}

	@Override
	protected void onSetProgress(final IEntity pEntity, final float pProgress) {
		pEntity.setAlpha(interpolate(this.mFromAlpha, this.mToAlpha, pProgress));
	}
}
