/*
 * Specializes GlowingParticleSystem for Sprite particles, each drawn with one given texture region
 * and vertex buffer object manager. Both public constructors create an entity factory that builds
 * a sprite at the requested point. The shorter one positions the system at (0, 0) and takes the
 * emitter first. The protected constructor forwards a caller-supplied factory unchanged. Unlike
 * the circular variant, no radius or sweep time is passed.
 */
package com.quateren.otp1.glowing_circle;

import org.andengine.entity.IEntityFactory;
import org.andengine.entity.particle.emitter.IParticleEmitter;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class GlowingSpriteParticleSystem extends GlowingParticleSystem<Sprite> {
	// ===========================================================
	// Constructors
	// ===========================================================

	public GlowingSpriteParticleSystem(final IParticleEmitter pSpriteParticleEmitter,
            final float pOffsetX, final float pOffsetY, final float pRateMinimum, final float pRateMaximum,
			final int pParticlesMaximum, final ITextureRegion pTextureRegion,
			final VertexBufferObjectManager pVertexBufferObjectManager) {
	    this(pOffsetX, pOffsetY, 0, 0, pSpriteParticleEmitter, pRateMinimum, pRateMaximum, pParticlesMaximum, pTextureRegion, pVertexBufferObjectManager);
	}

	public GlowingSpriteParticleSystem(final float pOffsetX, final float pOffsetY, final float pX, final float pY,
			final IParticleEmitter pSpriteParticleEmitter, final float pRateMinimum, final float pRateMaximum,
			final int pParticlesMaximum, final ITextureRegion pTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		// The anonymous factory captures the texture region and manager, so every sprite it
		// creates shares them.
		super(pOffsetX, pOffsetY, pX, pY, new IEntityFactory<Sprite>() {
			@Override
			public Sprite create(final float pX, final float pY) {
				return new Sprite(pX, pY, pTextureRegion, pVertexBufferObjectManager);
			}
		}, pSpriteParticleEmitter, pRateMinimum, pRateMaximum, pParticlesMaximum);
	}

	protected GlowingSpriteParticleSystem(final float pOffsetX, final float pOffsetY, final float pX, final float pY,
			final IEntityFactory<Sprite> pEntityFactory, final IParticleEmitter pSpriteParticleEmitter,
			final float pRateMinimum, final float pRateMaximum, final int pParticlesMaximum) {
		super(pOffsetX, pOffsetY, pX, pY, pEntityFactory, pSpriteParticleEmitter, pRateMinimum, pRateMaximum, pParticlesMaximum);
	}
}
