/*
 * Stand-in for AndEngine (not served by any registry): one particle of a particle system: its entity
 * and its life time. Each update adds the elapsed seconds to the life time and updates the entity; a
 * particle with an expire time (-1: none) expires once its life time passes it.
 */
package org.andengine.entity.particle;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.IEntity;
import org.andengine.opengl.util.GLState;

public class Particle<T extends IEntity> {

	private T mEntity;
	private float mLifeTime = 0;
	private float mExpireTime = -1;
	private boolean mExpired = false;

	public T getEntity() {
		return this.mEntity;
	}

	public void setEntity(final T pEntity) {
		this.mEntity = pEntity;
	}

	public float getLifeTime() {
		return this.mLifeTime;
	}

	public float getExpireTime() {
		return this.mExpireTime;
	}

	public void setExpireTime(final float pExpireTime) {
		this.mExpireTime = pExpireTime;
	}

	public boolean isExpired() {
		return this.mExpired;
	}

	public void setExpired(final boolean pExpired) {
		this.mExpired = pExpired;
	}

	protected void onUpdate(final float pSecondsElapsed) {
		if (!this.mExpired) {
			this.mLifeTime += pSecondsElapsed;
			this.mEntity.onUpdate(pSecondsElapsed);
			if (this.mExpireTime != -1 && this.mLifeTime > this.mExpireTime) {
				this.setExpired(true);
			}
		}
	}

	public void onDraw(final GLState pGLState, final Camera pCamera) {
		if (!this.mExpired) {
			this.mEntity.onDraw(pGLState, pCamera);
		}
	}

	/**
	 * Makes the particle new again: its entity is reset, its life time starts over. The expire time
	 * stays.
	 */
	public void reset() {
		this.mEntity.reset();
		this.mLifeTime = 0;
		this.mExpired = false;
	}
}
