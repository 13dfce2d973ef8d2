/*
 * Stand-in for AndEngine (not served by any registry): base of the modifiers that move a particle's
 * entity from a start value to an end value while the particle's life time goes from pFromTime to
 * pToTime (start value when spawned, end value after). Only the entity's IEntity side is used, so the
 * modifiers implement the raw IParticleModifier: a modifier made for one entity type may be added to
 * a particle system of another (the app adds <UncoloredSprite> modifiers to Sprite systems).
 */
package org.andengine.entity.particle.modifier;

import org.andengine.entity.IEntity;
import org.andengine.entity.particle.Particle;

@SuppressWarnings("rawtypes")
public abstract class BaseSpanParticleModifier<T extends IEntity> implements IParticleModifier {

	private final float mFromTime;
	private final float mToTime;

	public BaseSpanParticleModifier(final float pFromTime, final float pToTime) {
		this.mFromTime = pFromTime;
		this.mToTime = pToTime;
	}

	@Override
	public void onInitializeParticle(final Particle pParticle) {
		this.onSetProgress(pParticle.getEntity(), 0);
	}

	@Override
	public void onUpdateParticle(final Particle pParticle) {
		final float lifeTime = pParticle.getLifeTime();
		if (lifeTime >= this.mFromTime) {
			final float span = this.mToTime - this.mFromTime;
			final float progress = (span <= 0 || lifeTime >= this.mToTime) ? 1 : (lifeTime - this.mFromTime) / span;
			this.onSetProgress(pParticle.getEntity(), progress);
		}
	}

	/**
	 * @param pProgress 0 at the start of the span, 1 at its end.
	 */
	protected abstract void onSetProgress(IEntity pEntity, float pProgress);

	protected static float interpolate(final float pFrom, final float pTo, final float pProgress) {
		return pFrom + (pTo - pFrom) * pProgress;
	}
}
