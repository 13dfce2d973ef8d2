/*
 * Specializes the circular particle system so that each particle is a Sprite drawn with one given
 * texture region and vertex buffer object manager. The public constructors build an entity factory
 * that creates such a sprite at the spawn point. The shorter one places the system itself at (0,
 * 0) and takes the emitter as its first argument. The protected constructor passes a
 * caller-supplied factory through unchanged.
 */
package com.quateren.otp1.glowing_circle;

import org.andengine.entity.IEntityFactory;
import org.andengine.entity.particle.emitter.IParticleEmitter;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class CircularSpriteParticleSystem extends CircularParticleSystem<Sprite> {
	// ===========================================================
	// Constructors
	// ===========================================================

	public CircularSpriteParticleSystem(final IParticleEmitter pSpriteParticleEmitter, final int pRadius,
			final float pOffsetX, final float pOffsetY, final float pRateMinimum, final float pRateMaximum,
			final int pParticlesMaximum, final ITextureRegion pTextureRegion,
			final VertexBufferObjectManager pVertexBufferObjectManager, final double pTimeLeft) {
		this(pRadius, pOffsetX, pOffsetY, 0, 0, pSpriteParticleEmitter, pRateMinimum, pRateMaximum,
				pParticlesMaximum, pTextureRegion, pVertexBufferObjectManager, pTimeLeft);
	}

	public CircularSpriteParticleSystem(final int pRadius, final float pOffsetX, final float pOffsetY, final float pX,
			final float pY, final IParticleEmitter pSpriteParticleEmitter, final float pRateMinimum,
			final float pRateMaximum, final int pParticlesMaximum,
			final ITextureRegion pTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager,
			final double pTimeLeft) {
		// The factory is called only when a slot has never held a particle; reused slots keep
		// their existing sprite, so every sprite shares the same texture region and manager.
		super(pRadius, pOffsetX, pOffsetY, pX, pY, new IEntityFactory<Sprite>() {
			@Override
			public Sprite create(final float pX, final float pY) {
				return new Sprite(pX, pY, pTextureRegion, pVertexBufferObjectManager);
			}
		}, pSpriteParticleEmitter, pRateMinimum, pRateMaximum, pParticlesMaximum, pTimeLeft);
	}

	protected CircularSpriteParticleSystem(final int pRadius, final float pOffsetX,final float pOffsetY, final float pX, final float pY,
			final IEntityFactory<Sprite> pEntityFactory, final IParticleEmitter pSpriteParticleEmitter,
			final float pRateMinimum, final float pRateMaximum, final int pParticlesMaximum,
			final double pTimeLeft) {
		super(pRadius, pOffsetX, pOffsetY, pX, pY, pEntityFactory, pSpriteParticleEmitter, pRateMinimum, pRateMaximum, pParticlesMaximum, pTimeLeft);
	}
}
