/*
 * Fixed pool of up to 360 particles stored in parallel float arrays, one slot per index.
 * allocateParticle hands out the next slot at particleCount and seeds its age, rotation and spin.
 * emitBurst fills the other arrays with a random outward motion, size growth, shade and alpha for
 * each slot it gets. Slots are only ever appended here, so particleCount must be lowered elsewhere
 * for space to free up.
 */
package app.editor;

import app.util.MathUtil;
import com.badlogic.gdx.graphics.Texture;

/** Particle pool stored in parallel arrays. */
public final class ParticleSystem {
    public static final int MAX_PARTICLES = 360;

    // Parallel arrays — one entry per live particle
    public final float[] posX      = new float[MAX_PARTICLES];
    public final float[] posY      = new float[MAX_PARTICLES];
    public final float[] velX      = new float[MAX_PARTICLES];
    public final float[] velY      = new float[MAX_PARTICLES];
    public final float[] driftX    = new float[MAX_PARTICLES];
    public final float[] driftY    = new float[MAX_PARTICLES];
    public final float[] age       = new float[MAX_PARTICLES];
    public final float[] lifetime  = new float[MAX_PARTICLES];
    public final float[] startSize = new float[MAX_PARTICLES];
    public final float[] endSize   = new float[MAX_PARTICLES];
    public final float[] rotation  = new float[MAX_PARTICLES]; // degrees
    public final float[] spin      = new float[MAX_PARTICLES];
    public final float[] shade     = new float[MAX_PARTICLES];
    public final float[] alpha     = new float[MAX_PARTICLES];
    public int particleCount;

    public long lastUpdateTime;

    public Texture texture;

    /** Add a new particle. Returns index or -1 if full. */
    // The arrays above under the names the road renderer's smoke uses.
    public final float[] particleX = posX, particleY = posY, velocityX = velX, velocityY = velY;
    public final float[] particleAge = age, particleLifetime = lifetime;
    public final float[] particleStartSize = startSize, particleEndSize = endSize;
    public final float[] particleStartAngle = rotation, particleSpinSpeed = spin;
    public final float[] particleShade = shade, particleMaxAlpha = alpha;
    /** The smoke sprite, made by the road renderer on first draw. */
    public Texture particleTexture;

    public int obtainSlot() {
        return allocateParticle();
    }

    public int allocateParticle() {
        // Once 360 slots are in use, every allocation fails with -1.
        if (particleCount >= MAX_PARTICLES) return -1;
        int i = particleCount;
        particleCount++;
        age[i] = 0f;
        rotation[i] = MathUtil.random(360f); // random rotation
        spin[i] = MathUtil.random(-45f, 45f); // slight spin
        return i;
    }

    /** Spawns up to count particles at the given point, flying off in random directions. */
    public void emitBurst(float worldX, float worldY, int count, float intensity) {
        // Maps intensity 0 to scale 0.85 and intensity 1 to 1.0, scaling both the start and end
        // size.
        float sizeScale = intensity * 0.15f + 0.85f;
        for (int idx = 0; idx < count; idx++) {
            int pi = allocateParticle();
            // Stops at the first failed allocation, so the rest of the burst is dropped when the
            // pool is full.
            if (pi < 0) break;

            // 6.2831855 is 2π as a float, so the direction is uniform around the circle.
            float angle = MathUtil.random(6.2831855f);
            float dirX = MathUtil.cos(angle);
            float dirY = MathUtil.sin(angle);
            float speed = MathUtil.random(1.0f, 5.0f);
            float dist  = MathUtil.random(8.0f, 20.0f);

            posX[pi] = worldX;
            posY[pi] = worldY;
            velX[pi] = dirX * speed;
            velY[pi] = speed * dirY;
            driftX[pi] = dirX * dist;
            // Adds 1 to 4 units of upward bias on top of the outward drift in y.
            driftY[pi] = MathUtil.random(1.0f, 4.0f) + dirY * dist;
            lifetime[pi] = MathUtil.random(0.75f, 1.3f);
            startSize[pi] = MathUtil.random(2.5f, 4.0f) * sizeScale;
            endSize[pi] = MathUtil.random(9.0f, 15.0f) * sizeScale;
            // About 40 percent of particles get a light shade from 0.75 to 1, and the rest get a
            // dark shade from 0 to 0.3.
            shade[pi] = MathUtil.rng.nextFloat() < 0.4f ? MathUtil.random(0.75f, 1.0f) : MathUtil.random(0.0f, 0.3f);
            alpha[pi] = MathUtil.random(0.5f, 0.75f);
        }
    }

}
