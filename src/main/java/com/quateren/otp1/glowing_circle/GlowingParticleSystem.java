package com.quateren.otp1.glowing_circle;

import org.andengine.entity.IEntity;
import org.andengine.entity.IEntityFactory;
import org.andengine.entity.particle.emitter.IParticleEmitter;

/**
 * Particle system for the pulsing ring around the knob. It keeps CircularParticleSystem's particle
 * slots and set-up, drawing and modifier updates, but spawns differently: particles appear at the points the
 * emitter gives on its circle outline, at a rate between rateMin and rateMax per second, up to the
 * maximum. As in CircularParticleSystem, the ring is drawn one radius above the offset point: for
 * an emitter centred on (mOffsetX, mOffsetY) the ring is centred on (mOffsetX, mOffsetY + radius).
 * Each particle lives as long as the system takes to fill the ring (maximum / rateMax seconds) and
 * then gives its slot to a new one, so the ring and its modifiers start over each period: the pulse.
 */
public class GlowingParticleSystem<T extends IEntity> extends CircularParticleSystem<T> {

    private static final float[] positionOffset = new float[2];

    /**
     * Particles owed by the rate but not spawned yet (fractions carry over between frames).
     */
    private float particlesDue = 0;
    /**
     * Seconds each particle lives; -1 (never expire) when rateMax is not positive.
     */
    private final float particleLifeTime;

    public GlowingParticleSystem(final float pOffsetX, final float pOffsetY, final float pX, final float pY,
            final IEntityFactory<T> pEntityFactory, final IParticleEmitter pParticleEmitter,
            final float pRateMin, final float pRateMax, final int pParticlesMaximum) {
        super(0, pOffsetX, pOffsetY, pX, pY, pEntityFactory, pParticleEmitter, pRateMin, pRateMax,
                pParticlesMaximum, 0);
        // The circular sweep is replaced by the spawning below.
        setParticlesSpawnEnabled(false);
        this.particleLifeTime = (pRateMax > 0) ? pParticlesMaximum / pRateMax : -1;
    }

    @Override
    public void reset() {
        super.reset();
        this.particlesDue = 0;
    }

    @Override
    protected void onManagedUpdate(final float pSecondsElapsed) {
        this.spawnParticles(pSecondsElapsed);
        super.onManagedUpdate(pSecondsElapsed);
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
        this.mParticleEmitter.getPositionOffset(positionOffset);
        final float dx = positionOffset[0] - this.mOffsetX;
        final float dy = positionOffset[1] - this.mOffsetY;
        final float radius = (float) Math.sqrt(dx * dx + dy * dy);
        final float pX = positionOffset[0];
        final float pY = positionOffset[1] + radius;

        this.spawnParticleAt(pX, pY).setExpireTime(this.particleLifeTime);
    }
}
