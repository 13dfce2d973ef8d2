/*
 * Stand-in for AndEngine (not served by any registry): where a particle system places a new particle.
 */
package org.andengine.entity.particle.emitter;

import org.andengine.engine.handler.IUpdateHandler;

public interface IParticleEmitter extends IUpdateHandler {

	/**
	 * Writes the position for the next particle to pOffset[0] (x) and pOffset[1] (y).
	 */
	void getPositionOffset(float[] pOffset);
}
