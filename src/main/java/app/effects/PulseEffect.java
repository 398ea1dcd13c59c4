/*
 * Animates a staggered reveal for up to five indexed items after start. Each item's strength rises
 * from 0 to 1; applyPulse shifts drawing by up to scaledSize(8) and fades it by that strength, and
 * restorePulse undoes both. The animation switches itself off 0.51 seconds after start.
 */
package app.effects;

import app.editor.UiDraw;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

public final class PulseEffect {
	
	public long startTime = 0L;
	public boolean active = false;
	public final Matrix4 savedProjection = new Matrix4();
	public final Matrix4 pulseProjection = new Matrix4();
	public boolean shifted = false, fadeApplied = false;

	public final boolean isActive(int index) {
		return strength(index) >= 0.5f;
	}
	
	public final void applyPulse(final SpriteBatch batch, int index) {
		// The flags are reset before any early return, so a restorePulse paired with this call
		// undoes only what was applied here.
		shifted = false; fadeApplied = false;
		if (batch == null) return;
		if (active && (System.nanoTime() - startTime) / 1e9f >= 0.51f) active = false;
		if (!active) return;
		float strength = strength(index);
		if (strength >= 1f) return;		// fully revealed — no correction applied
		float shiftY = (1f - strength) * UiDraw.scaledSize(8);
		if (shiftY > 0.01f) { 
			batch.flush();
			Matrix4 baseProj = batch.getTransformMatrix(); savedProjection.set(baseProj);
			Matrix4 proj = pulseProjection; proj.set(savedProjection);
			proj.translate(0f, shiftY, 0f); batch.setTransformMatrix(proj); shifted = true; 
		}
		fadeApplied = FadeEffect.pushFade(batch, strength);
	}
	
	public final void restorePulse(final SpriteBatch batch) { 
		if (batch == null) return;
		// Undone in reverse order of application: the fade level is popped before the saved matrix
		// is put back.
		if (fadeApplied) { fadeApplied = false; FadeEffect.popFade(batch); }
		if (shifted) {
			shifted = false; batch.flush(); batch.setTransformMatrix(savedProjection); 
		}
	}

	public final float strength(int index) {
		if (active && (System.nanoTime() - startTime) / 1e9f >= 0.51f) active = false;
		if (!active) return 1f;
		// The index is clamped to 0..4, so later items share the 0.29 second delay; for index 2 at
		// 0.3 seconds, t = 0.3 - 0.05 - 0.12 = 0.13 and the curve gets 0.13 / 0.22.
		float t = (System.nanoTime() -startTime) / 1e9f - 0.05f - Math.min(Math.max(index, 0), 4) * 0.060f;
		if (t <= 0f) return 0f; 
		return FadeEffect.easeOut(t / 0.22f);
	}

	public final void start() {
		startTime = System.nanoTime();
		active = true;
	}


	// The names the panels bracket each revealed section by.
	public final void begin(final SpriteBatch batch, int index) { applyPulse(batch, index); }
	public final void end(final SpriteBatch batch) { restorePulse(batch); }
	public final void beginSection(final SpriteBatch batch, int index) { applyPulse(batch, index); }
	public final void endSection(final SpriteBatch batch) { restorePulse(batch); }
	/** Starts the reveal again from the first item. */
	public final void reset() { start(); }
}
