/*
 * Exposes the engine particle's per-frame update as a public method, with its behaviour unchanged.
 */
package com.quateren.otp1.glowing_circle;

import org.andengine.entity.IEntity;
import org.andengine.entity.particle.Particle;

public class ParticlePublic<T extends IEntity> extends Particle<T> {
	@Override
	public void onUpdate(final float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);
	}
}
