/*
 * Stand-in for AndEngine (not served by any registry): moves a particle's entity colour from
 * (pFromRed, pFromGreen, pFromBlue) to (pToRed, pToGreen, pToBlue) over its life time span (see
 * BaseSpanParticleModifier).
 */
package org.andengine.entity.particle.modifier;

import org.andengine.entity.IEntity;

public class ColorParticleModifier<T extends IEntity> extends BaseSpanParticleModifier<T> {

	private final float mFromRed;
	private final float mToRed;
	private final float mFromGreen;
	private final float mToGreen;
	private final float mFromBlue;
	private final float mToBlue;

	public ColorParticleModifier(final float pFromTime, final float pToTime, final float pFromRed, final float pToRed,
			final float pFromGreen, final float pToGreen, final float pFromBlue, final float pToBlue) {
		super(pFromTime, pToTime);
		this.mFromRed = pFromRed;
		this.mToRed = pToRed;
		this.mFromGreen = pFromGreen;
		this.mToGreen = pToGreen;
		this.mFromBlue = pFromBlue;
		this.mToBlue = pToBlue;
	}

	@Override
	protected void onSetProgress(final IEntity pEntity, final float pProgress) {
		pEntity.setColor(interpolate(this.mFromRed, this.mToRed, pProgress), interpolate(this.mFromGreen, this.mToGreen, pProgress),
				interpolate(this.mFromBlue, this.mToBlue, pProgress));
	}
}
