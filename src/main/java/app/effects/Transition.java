/*
 * The open and close animation of a panel or dialog, driven by wall-clock time from startTime.
 * Its progress goes from 0 (hidden) to 1 (open) while opening and back while closing. Between
 * begin and end the batch draws with the animation applied: the content fades with the progress
 * and, for RISE, rises into place and grows from 96 % to full size around the panel's centre; a
 * slide moves it in from an offset. Clips keep content inside the animated panel rectangle. The
 * UI is drawn y-down, so rising means coming up from a larger y.
 */
package app.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayDeque;

import app.editor.UiDraw;

public class Transition {

    /** How the content moves: NONE snaps, RISE fades and rises, SLIDE_EDGE slides, CUSTOM only fades. */
    public enum TransitionType {
        NONE, RISE, SLIDE_EDGE, CUSTOM
    }

    public enum TransitionPhase {
        HIDDEN, OPENING, OPEN, CLOSING
    }

    /** The motion asked for by name; RISE is the same as TransitionType.RISE. */
    public enum Mode {
        RISE
    }

    public static final float OPEN_SECONDS = 0.22F;
    public static final float CLOSE_SECONDS = 0.18F;

    public TransitionType type = TransitionType.RISE;
    public Mode mode;
    public TransitionPhase phase = TransitionPhase.HIDDEN;
    /** System.nanoTime() when the current phase began. */
    public long startTime;

    private final ArrayDeque<float[]> saved = new ArrayDeque<>();
    private final ArrayDeque<Matrix4> savedTransforms = new ArrayDeque<>();
    private float savedTint;
    private boolean clipping;

    // ---------------------------------------------------------------- phases

    /** Starts opening from hidden. */
    public void start() {
        phase = TransitionPhase.OPENING;
        startTime = System.nanoTime();
        if (mode == Mode.RISE) type = TransitionType.RISE;
    }

    public void restart() {
        start();
    }

    public void play() {
        start();
    }

    /** Opens, unless already open or opening. */
    public void show() {
        if (phase != TransitionPhase.OPEN && phase != TransitionPhase.OPENING) start();
    }

    /** Starts closing, unless already hidden or closing. */
    public void hide() {
        if (phase == TransitionPhase.HIDDEN || phase == TransitionPhase.CLOSING) return;
        phase = TransitionPhase.CLOSING;
        startTime = System.nanoTime();
    }

    public void startHide() {
        hide();
    }

    public void close() {
        hide();
    }

    public void hideInstantly() {
        phase = TransitionPhase.HIDDEN;
        startTime = 0L;
    }

    public void reset() {
        hideInstantly();
    }

    /** Jumps to the end of the running phase. */
    public void finish() {
        if (phase == TransitionPhase.OPENING) phase = TransitionPhase.OPEN;
        else if (phase == TransitionPhase.CLOSING) phase = TransitionPhase.HIDDEN;
    }

    public void stop() {
        finish();
    }

    /** Moves on to OPEN or HIDDEN once the running phase's time is up. */
    public void updatePhase() {
        if (type == TransitionType.NONE) {
            finish();
            return;
        }
        if (phase == TransitionPhase.OPENING && getElapsed() >= OPEN_SECONDS) phase = TransitionPhase.OPEN;
        else if (phase == TransitionPhase.CLOSING && getElapsed() >= CLOSE_SECONDS) phase = TransitionPhase.HIDDEN;
    }

    public void advance() {
        updatePhase();
    }

    public void tick() {
        updatePhase();
    }

    /** Seconds since the current phase began. */
    public float getElapsed() {
        return startTime == 0L ? 0.0F : (System.nanoTime() - startTime) / 1.0E9F;
    }

    /** 0 hidden to 1 open, eased. */
    public float getProgress() {
        updatePhase();
        switch (phase) {
            case OPENING: {
                float t = Math.min(1.0F, getElapsed() / OPEN_SECONDS);
                float u = 1.0F - t;
                return 1.0F - u * u * u;
            }
            case OPEN:
                return 1.0F;
            case CLOSING: {
                float t = Math.min(1.0F, getElapsed() / CLOSE_SECONDS);
                return 1.0F - t * t;
            }
            default:
                return 0.0F;
        }
    }

    public float progress() {
        return getProgress();
    }

    public float alpha() {
        return getProgress();
    }

    public float getAlpha() {
        return getProgress();
    }

    public boolean isRunning() {
        updatePhase();
        return phase == TransitionPhase.OPENING || phase == TransitionPhase.CLOSING;
    }

    public boolean isAnimating() {
        return isRunning();
    }

    public boolean isActive() {
        return isRunning();
    }

    public boolean isVisible() {
        updatePhase();
        return phase != TransitionPhase.HIDDEN;
    }

    /** True while open or still on screen as it closes. */
    public boolean isStillVisible() {
        return isVisible();
    }

    /** A rising panel draws a little outside its rectangle while it grows. */
    public boolean hasInset() {
        return type == TransitionType.RISE;
    }

    // ---------------------------------------------------------------- drawing

    private float riseOffset(float p) {
        return type == TransitionType.RISE ? (1.0F - p) * UiDraw.dp(24) : 0.0F;
    }

    private float scaleFor(float p) {
        return type == TransitionType.RISE ? 0.96F + 0.04F * p : 1.0F;
    }

    private void push(SpriteBatch b) {
        savedTransforms.push(new Matrix4(b.getTransformMatrix()));
        saved.push(new float[] {b.getPackedColor()});
    }

    /** Starts drawing the panel at (x, y, w, h) with the animation applied. */
    public void begin(SpriteBatch b, int x, int y, int w, int h) {
        float p = getProgress();
        push(b);
        Matrix4 m = new Matrix4(b.getTransformMatrix());
        float s = scaleFor(p);
        float cx = x + w / 2.0F, cy = y + h / 2.0F;
        m.translate(cx, cy + riseOffset(p), 0.0F).scale(s, s, 1.0F).translate(-cx, -cy, 0.0F);
        b.setTransformMatrix(m);
        fadeBatch(b, p);
    }

    /** Starts drawing with the fade and rise applied (no growth). */
    public void begin(SpriteBatch b) {
        float p = getProgress();
        push(b);
        Matrix4 m = new Matrix4(b.getTransformMatrix()).translate(0.0F, riseOffset(p), 0.0F);
        b.setTransformMatrix(m);
        fadeBatch(b, p);
    }

    private static void fadeBatch(SpriteBatch b, float p) {
        Color c = b.getColor();
        b.setColor(c.r, c.g, c.b, c.a * p);
    }

    /** Ends what begin (or apply, draw, pushBounds ...) started. */
    public void end(SpriteBatch b) {
        if (clipping) endClip(b);
        if (savedTransforms.isEmpty()) return;
        b.setTransformMatrix(savedTransforms.pop());
        b.setPackedColor(saved.pop()[0]);
    }

    /** Starts drawing content that slides in from (dx, dy) away as the panel opens. */
    public void apply(SpriteBatch b, float dx, float dy) {
        float p = getProgress();
        push(b);
        b.setTransformMatrix(new Matrix4(b.getTransformMatrix()).translate((1.0F - p) * dx, (1.0F - p) * dy, 0.0F));
    }

    public void drawOffset(SpriteBatch b, float dx, float dy) {
        apply(b, dx, dy);
    }

    public void apply(SpriteBatch b, int x, int y, int w, int h) {
        begin(b, x, y, w, h);
    }

    public void applyTransform(SpriteBatch b, int x, int y, int w, int h) {
        begin(b, x, y, w, h);
    }

    public void draw(SpriteBatch b, int x, int y, int w, int h) {
        begin(b, x, y, w, h);
    }

    public void drawFrame(SpriteBatch b, int x, int y, int w, int h) {
        begin(b, x, y, w, h);
    }

    public void pushBounds(SpriteBatch b, int x, int y, int w, int h) {
        begin(b, x, y, w, h);
    }

    public void restore(SpriteBatch b) {
        end(b);
    }

    public void clearTransform(SpriteBatch b) {
        end(b);
    }

    public void resetTransform(SpriteBatch b) {
        end(b);
    }

    public void restoreTransform(SpriteBatch b) {
        end(b);
    }

    public void popBounds(SpriteBatch b) {
        end(b);
    }

    public void finish(SpriteBatch b) {
        end(b);
    }

    /** Multiplies the batch colour's alpha by the progress, until restoreTint. */
    public void applyTint(SpriteBatch b) {
        savedTint = b.getPackedColor();
        fadeBatch(b, getProgress());
    }

    public void restoreTint(SpriteBatch b) {
        b.setPackedColor(savedTint);
    }

    /** Clips drawing to the panel rectangle as the animation currently places it. */
    public void clipTo(SpriteBatch b, int x, int y, int w, int h) {
        float[] p0 = new float[2], p1 = new float[2];
        transformPoint(x, y, w, h, x, y, p0);
        transformPoint(x, y, w, h, x + w, y + h, p1);
        b.flush();
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // GL counts scissor rows from the bottom; the UI's y runs down from the top.
        HdpiUtils.glScissor(Math.round(p0[0]), Gdx.graphics.getHeight() - Math.round(p1[1]),
                Math.max(0, Math.round(p1[0] - p0[0])), Math.max(0, Math.round(p1[1] - p0[1])));
        clipping = true;
    }

    public void pushClip(SpriteBatch b, int x, int y, int w, int h) {
        clipTo(b, x, y, w, h);
    }

    public void beginClip(SpriteBatch b, int x, int y, int w, int h) {
        clipTo(b, x, y, w, h);
    }

    public void endClip(SpriteBatch b) {
        if (!clipping) return;
        b.flush();
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        clipping = false;
    }

    public void popClip(SpriteBatch b) {
        endClip(b);
    }

    public void finishPass(SpriteBatch b) {
        endClip(b);
    }

    public void abort(SpriteBatch b) {
        endClip(b);
    }

    /** Where the point (px, py) of the panel (x, y, w, h) is drawn now; written to out[0], out[1]. */
    public void transformPoint(int x, int y, int w, int h, float px, float py, float[] out) {
        float p = getProgress();
        float s = scaleFor(p);
        float cx = x + w / 2.0F, cy = y + h / 2.0F;
        out[0] = cx + (px - cx) * s;
        out[1] = cy + (py - cy) * s + riseOffset(p);
    }

    /** Moves the (x, y) of each SpriteBatch vertex (5 floats) as transformPoint does, times scale; z is unused. */
    public void transformVertices(int x, int y, int w, int h, float z, float scale, float[] vertices) {
        float p = getProgress();
        float s = scaleFor(p) * scale;
        float cx = x + w / 2.0F, cy = y + h / 2.0F;
        for (int i = 0; i + 1 < vertices.length; i += 5) {
            vertices[i] = cx + (vertices[i] - cx) * s;
            vertices[i + 1] = cy + (vertices[i + 1] - cy) * s + riseOffset(p);
        }
    }
}
