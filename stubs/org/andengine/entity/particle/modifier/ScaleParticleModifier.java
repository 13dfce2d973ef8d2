/*
 * Stand-in for AndEngine (not served by any registry): scales a particle's entity from pFromScale to
 * pToScale over its life time span (see BaseSpanParticleModifier).
 */
package org.andengine.entity.particle.modifier;

import org.andengine.entity.IEntity;

public class ScaleParticleModifier<T extends IEntity> extends BaseSpanParticleModifier<T> {

	private final float mFromScale;
	private final float mToScale;

	public ScaleParticleModifier(final float pFromTime, final float pToTime, final float pFromScale, final float pToScale) {
		super(pFromTime, pToTime);
		this.mFromScale = pFromScale;
		this.mToScale = pToScale;
	}

	@Override
	protected void onSetProgress(final IEntity pEntity, final float pProgress) {
		pEntity.setScale(interpolate(this.mFromScale, this.mToScale, pProgress));
	}
}
