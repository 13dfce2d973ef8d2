package com.quateren.otp1.glowing_circle;

import android.annotation.SuppressLint;

import java.util.ArrayList;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.IEntityFactory;
import org.andengine.entity.particle.emitter.IParticleEmitter;
import org.andengine.entity.particle.modifier.IParticleModifier;
import org.andengine.opengl.util.GLState;
import org.andengine.util.math.MathUtils;

/**
 * Particle system for the pulsing ring around the knob. Particles spawn at the points the emitter
 * gives on its circle outline, at a rate between rateMin and rateMax per second, up to the maximum.
 * As in CircularParticleSystem, the ring is drawn one radius above the offset point: for an emitter
 * centred on (mOffsetX, mOffsetY) the ring is centred on (mOffsetX, mOffsetY + radius). Each particle
 * lives as long as the system takes to fill the ring (maximum / rateMax seconds) and then gives its
 * slot to a new one, so the ring and its modifiers start over each period: the pulse.
 */
public class GlowingParticleSystem<T extends IEntity> extends Entity {
    // ===========================================================
    // Constants
    // ===========================================================

    private static final float[] positionOffset = new float[2];

    // ===========================================================
    // Fields
    // ===========================================================

    protected final IEntityFactory<T> mEntityFactory;
    protected final IParticleEmitter mParticleEmitter;

    protected final ArrayList<IParticleModifier<T>> mParticleModifiers = new ArrayList<IParticleModifier<T>>();
    /**
     * Slots [0, mParticlesAlive) hold live particles, later slots expired ones kept for reuse (or
     * null), as in CircularParticleSystem.
     */
    protected final ParticlePublic<T>[] mParticles;
    private final float rateMin;
    private final float rateMax;
    protected final int mParticlesMaximum;
    protected int mParticlesAlive;
    /**
     * Particles owed by the rate but not spawned yet (fractions carry over between frames).
     */
    private float particlesDue = 0;
    /**
     * Seconds each particle lives; -1 (never expire) when rateMax is not positive.
     */
    private final float particleLifeTime;

    protected float mOffsetX = 0f;
    protected float mOffsetY = 0f;

    // ===========================================================
    // Constructors
    // ===========================================================

    public GlowingParticleSystem(final float pOffsetX, final float pOffsetY, final float pX, final float pY,
            final IEntityFactory<T> pEntityFactory, final IParticleEmitter pParticleEmitter,
            final float pRateMin, final float pRateMax, final int pParticlesMaximum) {
        super(pX, pY);

        this.mEntityFactory = pEntityFactory;
        this.mParticleEmitter = pParticleEmitter;
        this.mParticles = new ParticlePublic[pParticlesMaximum];

        this.rateMin = pRateMin;
        this.rateMax = pRateMax;
        this.mParticlesMaximum = pParticlesMaximum;
        this.mOffsetX = pOffsetX;
        this.mOffsetY = pOffsetY;
        this.particleLifeTime = (pRateMax > 0) ? pParticlesMaximum / pRateMax : -1;

        // The emitter is updated along with this entity.
        this.registerUpdateHandler(this.mParticleEmitter);
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void reset() {
        super.reset();

        this.mParticlesAlive = 0;
        this.particlesDue = 0;
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onManagedDraw(final GLState pGLState, final Camera pCamera) {
        final ParticlePublic<T>[] particles = this.mParticles;
        for (int i = this.mParticlesAlive - 1; i >= 0; i--) {
            particles[i].onDraw(pGLState, pCamera);
        }
    }

    @Override
    protected void onManagedUpdate(final float pSecondsElapsed) {
        super.onManagedUpdate(pSecondsElapsed);

        this.spawnParticles(pSecondsElapsed);

        int particlesAlive = this.mParticlesAlive;

        final ArrayList<IParticleModifier<T>> particleModifiers = this.mParticleModifiers;
        int particleModifierCount = particleModifiers.size() - 1;

        final ParticlePublic<T>[] particles = this.mParticles;
        // Walked backwards, as in CircularParticleSystem.
        for (int i = particlesAlive - 1; i >= 0; i--) {
            final ParticlePublic<T> particle = particles[i];

            for (int j = particleModifierCount; j >= 0; j--) {
                particleModifiers.get(j).onUpdateParticle(particle);
            }

            particle.onUpdate(pSecondsElapsed);
            if (particle.isExpired()) {
                this.mParticlesAlive = --particlesAlive;
                this.moveParticleToEnd(i);
            }
        }
    }

    private void moveParticleToEnd(final int pIndex) {
        final ParticlePublic<T>[] particles = this.mParticles;
        final ParticlePublic<T> particle = particles[pIndex];
        final int numParticlesToEndOfArray = this.mParticlesAlive - pIndex;
        if (numParticlesToEndOfArray > 0)
            System.arraycopy(particles, pIndex + 1, particles, pIndex, numParticlesToEndOfArray);
        particles[this.mParticlesAlive] = particle;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public void addParticleModifier(final IParticleModifier<T> pParticleModifier) {
        this.mParticleModifiers.add(pParticleModifier);
    }

    private void spawnParticles(final float pSecondsElapsed) {
        // Particles owed beyond the free slots are dropped rather than saved for later.
        final int free = this.mParticlesMaximum - this.mParticlesAlive;
        this.particlesDue = Math.min(this.particlesDue + this.determineCurrentRate() * pSecondsElapsed, free);
        final int count = (int) this.particlesDue;
        this.particlesDue -= count;
        for (int i = 0; i < count; i++) {
            this.spawnParticle();
        }
    }

    private void spawnParticle() {
        ParticlePublic<T> particle = this.mParticles[this.mParticlesAlive];

        this.mParticleEmitter.getPositionOffset(positionOffset);
        final float dx = positionOffset[0] - this.mOffsetX;
        final float dy = positionOffset[1] - this.mOffsetY;
        final float radius = (float) Math.sqrt(dx * dx + dy * dy);
        final float pX = positionOffset[0];
        final float pY = positionOffset[1] + radius;

        if (particle == null) {
            particle = new ParticlePublic<T>();
            this.mParticles[this.mParticlesAlive] = particle;
            particle.setEntity(this.mEntityFactory.create(pX, pY));
        } else {
            particle.reset();
            particle.getEntity().setPosition(pX, pY);
        }
        particle.setExpireTime(this.particleLifeTime);

        final ArrayList<IParticleModifier<T>> particleModifiers = this.mParticleModifiers;
        for (int i = particleModifiers.size() - 1; i >= 0; i--) {
            particleModifiers.get(i).onInitializeParticle(particle);
        }

        this.mParticlesAlive++;
    }

    /**
     * Returns rateMin when both bounds match; otherwise a random value between them.
     */
    protected float determineCurrentRate() {
        if (this.rateMin == this.rateMax) {
            return this.rateMin;
        }
        return MathUtils.random(this.rateMin, this.rateMax);
    }
}
