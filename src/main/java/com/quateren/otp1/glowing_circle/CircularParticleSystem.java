/*
 * Draws a trail of particles laid down one at a time around a circle, so that one full turn takes
 * the configured number of seconds. On each engine update, the base update runs first, including
 * the registered emitter. Then spawnParticles advances the sweep angle and places at most one
 * particle through spawnParticleAt. Finally every live particle gets the modifiers and its own
 * update. Live particles sit at the front of one fixed array; expired ones are shifted behind them
 * by moveParticleToEnd and reused by later spawns. Spawning stops after one full circle unless
 * resetRadian rewinds the sweep.
 */
package com.quateren.otp1.glowing_circle;

import android.annotation.SuppressLint;

import java.util.ArrayList;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.IEntityFactory;
import org.andengine.entity.particle.emitter.IParticleEmitter;
import org.andengine.entity.particle.initializer.IParticleInitializer;
import org.andengine.entity.particle.modifier.IParticleModifier;
import org.andengine.opengl.util.GLState;
import org.andengine.util.math.MathUtils;

/**
 * Particle system that spawns its particles one after another along a circle.
 */
public class CircularParticleSystem<T extends IEntity> extends Entity {
    // ===========================================================
    // Constants
    // ===========================================================

    private static final float[] positionOffset = new float[2];

    // ===========================================================
    // Fields
    // ===========================================================

    protected final IEntityFactory<T> mEntityFactory;
    protected final IParticleEmitter mParticleEmitter;

    protected final ArrayList<IParticleInitializer<T>> mParticleInitializers = new ArrayList<IParticleInitializer<T>>();
    protected final ArrayList<IParticleModifier<T>> mParticleModifiers = new ArrayList<IParticleModifier<T>>();
    /**
     * Slots 0 to mParticlesAlive - 1 hold live particles in spawn order, and slots after that hold
     * expired particles kept for reuse, or null where no particle was ever created; the length is
     * mParticlesMaximum.
     */
    protected final ParticlePublic<T>[] mParticles;
    private final float rateMin;
    private final float rateMax;
    protected final int mParticlesMaximum;
    protected int mParticlesAlive;

    private boolean particlesSpawnEnabled = true;
    protected int mRadius = 0;

    protected float mOffsetX = 0f;
    protected float mOffsetY = 0f;
    /**
     * Seconds for one full revolution: each update advances the sweep by 360 * elapsed / mTimeLeft
     * degrees.
     */
    protected double mTimeLeft;

    /**
     * Sweep angle in radians; it starts at -π/2 and decreases as the circle is drawn, and spawning
     * ends once it falls below -π/2 - 2π.
     */
    public double degreeTotalRad = -Math.PI / 2;
    /**
     * Angle swept but not yet spent on a spawn; each spawn consumes one step and the remainder
     * carries to the next update.
     */
    public double currentDegreeTotalRad = 0;

    // ===========================================================
    // Constructors
    // ===========================================================

    public CircularParticleSystem(final int pRadius, final float pOffsetX, final float pOffsetY,
            final float pX, final float pY, final IEntityFactory<T> pEntityFactory,
            final IParticleEmitter pParticleEmitter, final float pRateMin, final float pRateMax,
            final int pParticlesMaximum, final double pTimeLeft) {
        super(pX, pY);

        this.mEntityFactory = pEntityFactory;
        this.mParticleEmitter = pParticleEmitter;
        // Java cannot create a generic array, so a raw array is allocated and assigned unchecked;
        // every slot starts null and is filled lazily by spawnParticleAt.
        this.mParticles = new ParticlePublic[pParticlesMaximum];

        this.rateMin = pRateMin;
        this.rateMax = pRateMax;
        this.mParticlesMaximum = pParticlesMaximum;
        this.mRadius = pRadius;
        this.mOffsetX = pOffsetX;
        this.mOffsetY = pOffsetY;
        this.mTimeLeft = pTimeLeft;

        // Registering the emitter makes it update together with this entity, through
        // super.onManagedUpdate.
        this.registerUpdateHandler(this.mParticleEmitter);
    }

    public CircularParticleSystem(final int pRadius, final float pOffsetX, final float pOffsetY,
            final IEntityFactory<T> pEntityFactory, final IParticleEmitter pParticleEmitter,
            final float pRateMin, final float pRateMax, final int pParticlesMaximum,
            final double pTimeLeft) {
        this(pRadius, pOffsetX, pOffsetY, 0.0f, 0.0f, pEntityFactory, pParticleEmitter, pRateMin,
                pRateMax, pParticlesMaximum, pTimeLeft);
    }

    /**
     * Rewinds the sweep to its start so another full circle can be drawn; the live particles, the
     * particle count and the skipped first spawn are left as they are.
     */
    public void resetRadian() {
        degreeTotalRad = -Math.PI / 2;
        currentDegreeTotalRad = 0;
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public boolean isParticlesSpawnEnabled() {
        return this.particlesSpawnEnabled;
    }

    public void setParticlesSpawnEnabled(final boolean pParticlesSpawnEnabled) {
        this.particlesSpawnEnabled = pParticlesSpawnEnabled;
    }

    public IEntityFactory<T> getParticleFactory() {
        return this.mEntityFactory;
    }

    public IParticleEmitter getParticleEmitter() {
        return this.mParticleEmitter;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void reset() {
        super.reset();

        // Only the count drops to zero; the particle objects stay in their slots, and
        // spawnParticleAt resets and reuses them.
        this.mParticlesAlive = 0;
    }

    /**
     * Lint's WrongCall check flags direct onDraw calls, but here the system draws its particles
     * itself.
     */
    @SuppressLint("WrongCall")
    @Override
    protected void onManagedDraw(final GLState pGLState, final Camera pCamera) {
        final ParticlePublic<T>[] particles = this.mParticles;
        // Only live slots are drawn, from the back, so slot 0, the oldest live particle, is drawn
        // last.
        for (int i = this.mParticlesAlive - 1; i >= 0; i--) {
            particles[i].onDraw(pGLState, pCamera);
        }
    }

    @Override
    protected void onManagedUpdate(final float pSecondsElapsed) {
        // Runs this entity's update handlers first, so the emitter is updated before any spawn in
        // this frame.
        super.onManagedUpdate(pSecondsElapsed);

        if (this.isParticlesSpawnEnabled()) {
            this.spawnParticles(pSecondsElapsed);
        }

        int particlesAlive = this.mParticlesAlive;

        final ArrayList<IParticleModifier<T>> particleModifiers = this.mParticleModifiers;
        int particleModifierCount = particleModifiers.size() - 1;

        final ParticlePublic<T>[] particles = this.mParticles;
        // Iterating backwards matters: removing slot i shifts only the slots above it, which were
        // already visited, so no unvisited particle is skipped.
        for (int i = particlesAlive - 1; i >= 0; i--) {
            final ParticlePublic<T> particle = particles[i];

            for (int j = particleModifierCount; j >= 0; j--) {
                particleModifiers.get(j).onUpdateParticle(particle);
            }

            particle.onUpdate(pSecondsElapsed);
            if (particle.isExpired()) {
                // The count is lowered before the move because moveParticleToEnd uses the new
                // count both as the shift length and as the destination slot.
                this.mParticlesAlive = --particlesAlive;
                this.moveParticleToEnd(i);
            }
        }
    }

    /**
     * Example: with five live particles and slot 1 expired, the count is already 4, so slots 2 to
     * 4 shift down to 1 to 3 and the expired particle lands in slot 4. The survivors keep their
     * order. If the expired particle was the last live one, nothing shifts.
     */
    protected void moveParticleToEnd(final int pIndex) {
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

    public void removeParticleModifier(final IParticleModifier<T> pParticleModifier) {
        this.mParticleModifiers.remove(pParticleModifier);
    }

    public void addParticleInitializer(final IParticleInitializer<T> pParticleInitializer) {
        this.mParticleInitializers.add(pParticleInitializer);
    }

    public void removeParticleInitializer(final IParticleInitializer<T> pParticleInitializer) {
        this.mParticleInitializers.remove(pParticleInitializer);
    }

    private boolean skipFirstSpawn = true;

    private void spawnParticles(final float pSecondsElapsed) {
        // The very first enabled update spawns nothing and does not advance the sweep; resetRadian
        // does not restore this skip.
        if (skipFirstSpawn) {
            skipFirstSpawn = false;
        } else {
            // While every slot is live, the sweep angle does not advance, so the circle pauses
            // instead of skipping positions.
            if (this.mParticlesAlive < this.mParticlesMaximum) {
                this.mParticleEmitter.getPositionOffset(positionOffset);

                // Example: with mTimeLeft 2 and a 0.016 s frame, degree is 2.88, about 0.0503 rad.
                double degree = 360 * pSecondsElapsed;
                degree = degree / this.mTimeLeft;

                double degreeRad = degree * Math.PI / 180;
                degreeTotalRad = degreeTotalRad - degreeRad;
                currentDegreeTotalRad = currentDegreeTotalRad + degreeRad;

                // Stop once a full circle has been covered.
                if (degreeTotalRad < -Math.PI / 2 - 2 * Math.PI) {
                    return;
                }

                // One particle per 1.2 degrees of travelled angle.
                final double spawnStepRad = 0.020943951023931952;
                // At most one particle is spawned per update. In the example above, 0.0503 minus
                // one step leaves about 0.029 rad carried to the next update, so a frame covering
                // several steps still yields a single particle.
                if (currentDegreeTotalRad > spawnStepRad) {
                    currentDegreeTotalRad = currentDegreeTotalRad - spawnStepRad;
                } else {
                    return;
                }

                // Points lie on a circle of radius mRadius centred at (mOffsetX, mOffsetY +
                // mRadius). At the sweep start -π/2, angle is 3π/2, which gives (mOffsetX, mOffsetY +
                // 2·mRadius). As the sweep angle falls, x grows and y shrinks first.
                double angle = Math.PI - degreeTotalRad;
                double x = mRadius * Math.cos(angle);
                double y = mRadius - mRadius * Math.sin(angle);

                float pX = (float) x + mOffsetX;
                float pY = (float) y + mOffsetY;

                this.spawnParticleAt(pX, pY);
            }
        }
    }

    /**
     * Sets up the particle in the next free slot at (pX, pY) and counts it live.
     */
    protected ParticlePublic<T> spawnParticleAt(final float pX, final float pY) {
        // The caller must keep mParticlesAlive below mParticlesMaximum or this indexes past the
        // array; spawnParticles checks this first.
        ParticlePublic<T> particle = this.mParticles[this.mParticlesAlive];

        /* Update or initialize an existing particle. */
        if (particle == null) {
            particle = new ParticlePublic<T>();

            this.mParticles[this.mParticlesAlive] = particle;

            particle.setEntity(this.mEntityFactory.create(pX, pY));
        } else {
            // A slot that already holds a particle is reset and moved to the new point, so the
            // factory is not called again.
            particle.reset();

            particle.getEntity().setPosition(pX, pY);
        }

        final ArrayList<IParticleInitializer<T>> particleInitializers = this.mParticleInitializers;

        // Initializers and then modifiers are applied in reverse order of registration, before the
        // particle counts as live.
        for (int i = particleInitializers.size() - 1; i >= 0; i--) {
            particleInitializers.get(i).onInitializeParticle(particle);
        }

        final ArrayList<IParticleModifier<T>> particleModifiers = this.mParticleModifiers;

        for (int i = particleModifiers.size() - 1; i >= 0; i--) {
            particleModifiers.get(i).onInitializeParticle(particle);
        }

        this.mParticlesAlive++;
        return particle;
    }

    /**
     * Returns rateMin when both bounds match, otherwise a random value between them from
     * MathUtils.
     */
    protected float determineCurrentRate() {
        final float currentRate;
        if (this.rateMin == this.rateMax) {
            currentRate = this.rateMin;
        } else {
            currentRate = MathUtils.random(this.rateMin, this.rateMax);
        }
        return currentRate;
    }
}
