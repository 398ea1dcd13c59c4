/*
 * Base for on-screen panels: a rectangle, children kept in absolute coordinates, a Transition for
 * show and hide, and a single press in progress. Moving the panel shifts every child by the same
 * delta. A press goes through pressAt or pressChildAt, which record the hit child, point and
 * bounds, then onTouchUp, which decides from those whether to fire the child's act. render draws
 * directly with the transition tint or, for an animating overlay, into an offscreen framebuffer
 * finished by BlurPass.applyBlur. Subclasses supply drawContent, drawBackdrop, children
 * and size.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Budget;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import app.effects.FadeEffect;
import app.effects.BlurPass;
import app.effects.Transition;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import ui.cell.BaseActor;
import com.badlogic.gdx.Gdx;

public class Panel {
    public int x;
    public int y;
    public int width;
    public int height;
    public int anchorX;
    public int anchorY;
    public java.util.ArrayList<BaseActor> children = new java.util.ArrayList<>();
    public boolean visible = true;
    public final Transition transition = new Transition();
    /**
     * The child currently held down; at most one is kept, and its pressed flag is cleared before
     * it is replaced.
     */
    public BaseActor pressedChild = null;
    /**
     * -1 in pressX means no press point, and -1 in hitWidth means no recorded bounds; onTouchUp
     * checks both before using them.
     */
    public int pressX = -1;
    public int pressY = -1;
    public int hitX = -1;
    public int hitY = -1;
    public int hitWidth = -1;
    public int hitHeight = -1;
    /**
     * Frame id of the last render call, -1 until the first one; isRecentlyVisible compares against
     * it.
     */
    public long lastFrameId = -1;
    /**
     * Children move by the same delta, so their coordinates stay absolute: x going from 10 to 30
     * adds 20 to every child.
     */
    public final void setX(int v) {
        int delta = v - x;
        x = v;
        if (delta != 0) moveChildren(delta, 0);
    }
    public final void setY(int v) {
        int delta = v - y;
        y = v;
        if (delta != 0) moveChildren(0, delta);
    }
    public final void setPosition(int newX, int newY) {
        int dx = newX - x;
        int dy = newY - y;
        x = newX;
        y = newY;
        if (dx != 0 || dy != 0) moveChildren(dx, dy);
    }
    /**
     * A hide animates only if the panel was rendered within the last two frames, otherwise
     * hideInstantly is used. visible is assigned even when it is unchanged.
     */
    public void setVisible(boolean v) {
        if (visible != v) {
            if (v) {
                transition.show();
            } else {
                boolean fadeWasOnScreen = isRecentlyVisible();
                if (fadeWasOnScreen) {
                    transition.hide();
                } else {
                    transition.hideInstantly();
                }
            }
        }
        visible = v;
    }
    public void moveChildren(int dx, int dy) {
        if (children == null) return;
        for (BaseActor child : children) {
            if (child == null) continue;
            child.x += dx;
            child.y += dy;
        }
    }
    /** Shows the panel (the achievements screen's name for setVisible). */
    public void setEnabled(boolean enabled) {
        setVisible(enabled);
    }

    /** The per-frame step under the name the screens call it by. */
    public void update(float dt) {
        updateAnimation(dt);
    }
    public void updateAnimation(float dt) {
        transition.updatePhase();
        transition.updatePhase();
        transition.advance();
        if (children == null) return;
        for (BaseActor child : children) {
            if (child == null) continue;
            child.update(dt);
        }
    }
    /**
     * Base panels consume neither scroll nor drag.
     */
    public boolean onScroll(float delta) {
        return false;
    }
    public boolean onDragged(int dx, int dy) {
        return false;
    }
    public boolean pressAt(int screenX, int screenY) {
        if (!visible) {
            return false;
        }
        if (pressedChild != null) {
            pressedChild.smooth = false;
            pressedChild = null;
        }
        pressX = -1;
        pressY = -1;
        hitWidth = -1;
        // Children are scanned from last to first, so when two overlap the later one in the list
        // wins. Edges are inclusive: a child at x 10 with width 20 takes points 10 through 30. Any
        // earlier press is already dropped, so a miss leaves nothing pressed.
        int i = children.size() - 1;
        while (i >= 0) {
            BaseActor child = children.get(i);
            if (!child.visible || !child.interactive) {
                i--;
                continue;
            }
            int cx = child.x;
            int cy = child.y;
            int cw = child.width;
            int ch = child.height;
            if (screenX < cx || screenX > cx + cw || screenY < cy || screenY > cy + ch) {
                i--;
                continue;
            }
            child.smooth = true;
            pressedChild = child;
            pressX = screenX;
            pressY = screenY;
            hitX = cx;
            hitY = cy;
            hitWidth = cw;
            hitHeight = ch;
            return true;
        }
        return false;
    }
    /**
     * Like pressAt, but it scans getChildren(), which is null by default so nothing is hit, skips
     * null entries, and drops the previous press only once a new child is hit.
     */
    public boolean pressChildAt(int screenX, int screenY) {
        List<BaseActor> panelChildren = getChildren();
        if (!visible || panelChildren == null) {
            return false;
        }
        int i = panelChildren.size() - 1;
        while (i >= 0) {
            BaseActor child = panelChildren.get(i);
            if (child == null || !child.visible || !child.interactive) {
                i--;
                continue;
            }
            int cx = child.x;
            int cy = child.y;
            int cw = child.width;
            int ch = child.height;
            if (screenX < cx || screenX > cx + cw || screenY < cy || screenY > cy + ch) {
                i--;
                continue;
            }
            if (pressedChild != null) {
                pressedChild.smooth = false;
            }
            child.smooth = true;
            pressedChild = child;
            pressX = screenX;
            pressY = screenY;
            hitX = cx;
            hitY = cy;
            hitWidth = cw;
            hitHeight = ch;
            return true;
        }
        return false;
    }
    /**
     * All press state is cleared before act runs. act fires when the release is within scaled(10)
     * of the child's current bounds, within scaled(10) of the bounds recorded at press time, or
     * within scaled(20) of the press point. With slop 20, a press at (100,100) released at
     * (112,115) gives 144 + 225 = 369, under 400, so it counts.
     */
    public boolean onTouchUp(int screenX, int screenY) {
        if (pressedChild == null) {
            return false;
        }
        BaseActor target = pressedChild;
        target.smooth = false;
        pressedChild = null;
        int cx  = target.x;
        int cy  = target.y;
        int cw  = target.width;
        int ch  = target.height;
        int tol = UiDraw.scaled(10);
        boolean insideNow =
                screenX >= cx - tol && screenX <= cx + cw + tol
                        && screenY >= cy - tol && screenY <= cy + ch + tol;
        boolean insideStart =
                hitWidth >= 0
                        && screenX >= hitX - tol && screenX <= hitX + hitWidth + tol
                        && screenY >= hitY - tol && screenY <= hitY + hitHeight + tol;
        int slop = UiDraw.scaled(20);
        boolean nearStart = false;
        if (pressX >= 0) {
            int ddx = screenX - pressX;
            int ddy = screenY - pressY;
            if (ddx * ddx + ddy * ddy <= slop * slop) {
                nearStart = true;
            }
        }
        pressX = -1;
        pressY = -1;
        hitWidth = -1;
        if (insideNow || insideStart || nearStart) {
            target.act();
            return true;
        }
        return false;
    }
    public final void cancelTouch() {
        clearPress();
    }

    /** Drops the press in progress (a drag began); the same as clearPress. */
    public final void cancelPress() {
        clearPress();
    }
    public final void clearPress() {
        if (pressedChild != null) {
            pressedChild.smooth = false;
            pressedChild = null;
        }
        pressX = -1;
        pressY = -1;
        hitWidth = -1;
    }
    /**
     * A panel that paints itself in draw(SpriteBatch) is painted from here; the base draw does not come
     * back (drawingContent), so a panel that overrides neither paints nothing.
     */
    public void drawContent(SpriteBatch blueDimpleBatch) {
        if (drawingContent) return;
        drawingContent = true;
        try {
            draw(blueDimpleBatch);
        } finally {
            drawingContent = false;
        }
    }
    private boolean drawingContent;
    public List<BaseActor> getChildren() {
        return null;
    }
    /**
     * lastFrameId is stored before any drawing, so frames that take the tinted path still count
     * for isRecentlyVisible.
     */
    public final void render(SpriteBatch blueDimpleBatch) {
        var input = AppSupport.frameInfo;
        lastFrameId = input == null ? 0L : input.getFrameId();
        // The offscreen path needs an overlay whose transition is animating and a non-null batch.
        // No other offscreen pass may be active, no earlier framebuffer failure flagged as
        // pending, and no FadeEffect running.
        if (!isOverlay() || !transition.isAnimating() || blueDimpleBatch == null
                || BlurPass.pending || BlurPass.active
                || FadeEffect.fadeDepth > 0) {
            renderTinted(blueDimpleBatch);
            return;
        }
        IntBuffer viewport = BlurPass.viewportBuffer;
        ((Buffer) viewport).clear();
        // GL_VIEWPORT
        Gdx.gl.glGetIntegerv(2978, viewport);
        int vx = viewport.get(0);
        int vy = viewport.get(1);
        int vw = viewport.get(2);
        int vh = viewport.get(3);
        // A viewport off the origin or with no area also falls back, since the offscreen pass sets
        // its viewport to 0, 0, vw, vh.
        if (vx != 0 || vy != 0 || vw <= 0 || vh <= 0) {
            renderTinted(blueDimpleBatch);
            return;
        }
        // Queued draws are flushed before the binding is read and changed, so they land in the
        // current target.
        blueDimpleBatch.flush();
        ((Buffer) viewport).clear();
        // GL_FRAMEBUFFER_BINDING
        Gdx.gl.glGetIntegerv(36006, viewport);
        int previousFbo = viewport.get(0);
        // The shared framebuffer is recreated whenever the viewport size changes, and the old one
        // is disposed first; dispose failures are ignored.
        if (BlurPass.blurShader == null
                || BlurPass.blurShader.getWidth() != vw
                || BlurPass.blurShader.getHeight() != vh) {
            if (BlurPass.blurShader != null) {
                try {
                    BlurPass.blurShader.dispose();
                } catch (Throwable ignored) {}
                BlurPass.blurShader = null;
            }
            try {
                BlurPass.blurShader = new FrameBuffer(com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888, vw, vh, false);
                BlurPass.blurShader.getColorBufferTexture().setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
            } catch (Throwable disabledLog) {
                // On failure any partial framebuffer is dropped and active is set, so later
                // frames take the tinted path while it stays set. The previous binding is restored
                // and this frame draws tinted.
                Budget.log.log("PanelLayer", "framebuffer unavailable: " + disabledLog);
                if (BlurPass.blurShader != null) {
                    try {
                        BlurPass.blurShader.dispose();
                    } catch (Throwable ignored) {}
                    BlurPass.blurShader = null;
                }
                BlurPass.active = true;
                // GL_FRAMEBUFFER
                Gdx.gl.glBindFramebuffer(36160, previousFbo);
                renderTinted(blueDimpleBatch);
                return;
            }
        }
        // The previous binding, the target size and the batch's m, n, o and p values are kept in
        // BlurPass before the offscreen pass begins.
        BlurPass.framebuffer = previousFbo;
        BlurPass.width = vw;
        BlurPass.height = vh;
        FrameBuffer fb = BlurPass.blurShader;
        // GL_FRAMEBUFFER
        Gdx.gl.glBindFramebuffer(36160, fb.getFramebufferHandle());
        Gdx.gl.glViewport(0, 0, vw, vh);
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        // GL_COLOR_BUFFER_BIT
        Gdx.gl.glClear(16384);
        BlurPass.savedSrcBlend = blueDimpleBatch.getBlendSrcFunc();
        BlurPass.savedDstBlend = blueDimpleBatch.getBlendDstFunc();
        BlurPass.savedSrcAlpha = blueDimpleBatch.getBlendSrcFuncAlpha();
        BlurPass.savedDstAlpha = blueDimpleBatch.getBlendDstFuncAlpha();
        // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA
        blueDimpleBatch.setBlendFunctionSeparate(770, 771, 1, 771);
        BlurPass.pending = true;
        // Blur follows transition progress; for SLIDE_EDGE it is scaled by 1.8 and damped, so
        // progress 0.5 feeds damp(0.9).
        float blurAmount = transition.getProgress();
        if (transition.type == Transition.TransitionType.SLIDE_EDGE) {
            blurAmount = FadeEffect.damp(blurAmount * 1.8f);
        }
        // The backdrop gets full alpha here, unlike the tinted path. The nested finally blocks
        // make transition.end and applyBlur run even if drawing throws.
        try {
            drawBackdrop(blueDimpleBatch, 1.0f);
            transition.begin(blueDimpleBatch, x, y, getWidth(), getHeight());
            try {
                drawContent(blueDimpleBatch);
            } finally {
                transition.end(blueDimpleBatch);
            }
        } finally {
            BlurPass.applyBlur(blueDimpleBatch, blurAmount);
        }
    }
    public void drawBackdrop(SpriteBatch blueDimpleBatch, float blurAlpha) {
        drawOverlay(blueDimpleBatch, blurAlpha);
    }
    public boolean isOverlay() {
        return this instanceof OverlayPanel;
    }
    /**
     * Backdrop alpha follows transition progress; the finally block pairs end and restoreTint with
     * begin and applyTint even after an exception.
     */
    private void renderTinted(SpriteBatch blueDimpleBatch) {
        float a = transition.getProgress();
        drawBackdrop(blueDimpleBatch, a);
        transition.applyTint(blueDimpleBatch);
        transition.begin(blueDimpleBatch, x, y, getWidth(), getHeight());
        try {
            drawContent(blueDimpleBatch);
        } finally {
            transition.end(blueDimpleBatch);
            transition.restoreTint(blueDimpleBatch);
        }
    }
    public boolean isBlocking() {
        return false;
    }
    /**
     * Asked by the panels below this one whether it takes their input; a blocking panel does. A
     * panel may close itself here (HudModPanel does).
     */
    public boolean blocksInput() {
        return isBlocking();
    }
    public final boolean isClosing() {
        transition.updatePhase();
        return transition.phase == Transition.TransitionPhase.CLOSING;
    }
    public final boolean isVisible() {
        return visible;
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    public final int getX() {
        return x;
    }
    public final int getY() {
        return y;
    }
    public final void open(int x, int y, int width, int height, ArrayList<BaseActor> children) {
        openPanel(x, y, width, height, children, visible, false);
    }
    public final void open(int x, int y, int width, int height, ArrayList<BaseActor> children,
                           boolean visible, boolean anchorBound) {
        openPanel(x, y, width, height, children, visible, anchorBound);
    }
    /**
     * The given list is adopted as is, not copied. With anchorBound its children are treated as
     * relative and shifted by the new x and y, so a child at (10, 5) in a panel opened at (50, 80)
     * ends at (60, 85). A visible panel starts in the OPEN phase with startTime set to now.
     */
    public final void openPanel(int x, int y, int width, int height,
                                ArrayList<BaseActor> children,
                                boolean visible, boolean anchorBound) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.visible = visible;
        if (visible) {
            transition.phase = Transition.TransitionPhase.OPEN;
            transition.startTime = System.nanoTime();
        } else {
            transition.hideInstantly();
        }
        if (anchorBound) {
            for (int i = 0; i < children.size(); ++i) {
                children.get(i).x += this.x;
                children.get(i).y += this.y;
            }
        }
        this.children = children;
    }
    /**
     * True when the last render was at most two frames ago: last frame 100 and current 102 gives
     * true, 103 gives false. A panel never rendered gives false, and without frameInfo the current
     * frame counts as 0.
     */
    public final boolean isRecentlyVisible() {
        if (lastFrameId < 0) return false;
        var input = AppSupport.frameInfo;
        long current = input == null ? 0L : input.getFrameId();
        long delta = current - lastFrameId;
        return delta <= 2;
    }
    /**
     * A hidden panel still counts as active while its transition reports it still visible.
     */
    public final boolean isActive() {
        if (visible) return true;
        return transition.isStillVisible();
    }
    public final void resetTransition() {
        transition.type = Transition.TransitionType.NONE;
    }
    public final void transformVertices(float z, float scale, float[] vertices) {
        int px = x;
        int py = y;
        int pw = getWidth();
        int ph = getHeight();
        transition.transformVertices(px, py, pw, ph, z, scale, vertices);
    }
    public boolean isPopup() {
        return this instanceof PopupPanel;
    }
    /**
     * Edges are inclusive, and the size comes from getWidth and getHeight, so subclass overrides
     * apply.
     */
    public boolean containsPoint(int x, int y) {
        if (x < this.x || x > this.x + this.getWidth()) return false;
        if (y < this.y || y > this.y + this.getHeight()) return false;
        return true;
    }

    // The pointer hooks under the names the map screen's input routing calls them by.
    private int dragLastX = -1, dragLastY = -1;

    /** A press: the child under the point is pressed; true when one was hit. */
    public boolean touchDown(int x, int y) {
        dragLastX = x;
        dragLastY = y;
        return pressAt(x, y);
    }

    /** A release: the pressed child acts when released on it. */
    public boolean touchUp(int x, int y) {
        dragLastX = -1;
        return onTouchUp(x, y);
    }

    /**
     * A drag: onDragged gets the pointer's position, as the panels' own onDragged read it; panels
     * whose onDragged takes the movement since the last event (dragsByDelta) get that instead.
     */
    public boolean touchDragged(int x, int y) {
        if (!dragsByDelta()) return onDragged(x, y);
        if (dragLastX < 0) {
            dragLastX = x;
            dragLastY = y;
            return false;
        }
        int dx = x - dragLastX;
        int dy = y - dragLastY;
        dragLastX = x;
        dragLastY = y;
        return onDragged(dx, dy);
    }

    /** True for panels whose onDragged takes the movement since the last event. */
    protected boolean dragsByDelta() {
        return false;
    }

    public boolean scrolled(float amount) {
        return onScroll(amount);
    }

    /** Takes the press when the visible panel covers the point (a press on no child still counts). */
    public boolean interceptTouch(int x, int y) {
        if (!visible || !containsPoint(x, y)) return false;
        touchDown(x, y);
        return true;
    }

    public boolean contains(int x, int y) {
        return visible && containsPoint(x, y);
    }

    public boolean isShowing() {
        return visible;
    }

    public void close() {
        setVisible(false);
    }

    // Hooks the panels override under these names; each base form hands on to the member above
    // that does the same work.
    public void draw(SpriteBatch batch) {
        if (!drawingContent) render(batch);
    }

    /** The screen dimming behind the panel; drawBackdrop draws it. */
    public void drawOverlay(SpriteBatch batch, float alpha) {
    }

    public void setActive(boolean active) {
        setVisible(active);
    }

    public int getPanelWidth() {
        return getWidth();
    }

    public boolean isModal() {
        return isBlocking();
    }

    public boolean capturesInput(int x, int y) {
        return contains(x, y);
    }

    public boolean isOpen() {
        return visible;
    }

    /** The back key: a panel that handles it returns true. */
    public boolean onBackPressed() {
        return false;
    }

    public boolean onTouchDown(int x, int y) {
        return pressAt(x, y);
    }

    /** A drag to the absolute point (x, y). */
    public boolean onDrag(int x, int y) {
        return false;
    }

    // The names the panels open themselves by: the 5-argument forms are open, the 7-argument
    // forms openPanel.
    public final void initBounds(int x, int y, int width, int height, ArrayList<BaseActor> children) {
        open(x, y, width, height, children);
    }

    public final void initialize(int x, int y, int width, int height, ArrayList<BaseActor> children) {
        open(x, y, width, height, children);
    }

    public final void layoutWidgets(int x, int y, int width, int height, ArrayList<BaseActor> children) {
        open(x, y, width, height, children);
    }

    public final void arrange(int x, int y, int width, int height, ArrayList<BaseActor> children) {
        open(x, y, width, height, children);
    }

    public final void initBounds(int x, int y, int width, int height, ArrayList<BaseActor> children,
                                 boolean visible, boolean anchorBound) {
        openPanel(x, y, width, height, children, visible, anchorBound);
    }

    public final void setPanelBounds(int x, int y, int width, int height, ArrayList<BaseActor> children,
                                     boolean visible, boolean anchorBound) {
        openPanel(x, y, width, height, children, visible, anchorBound);
    }

    public final void configure(int x, int y, int width, int height, ArrayList<BaseActor> children,
                                boolean visible, boolean anchorBound) {
        openPanel(x, y, width, height, children, visible, anchorBound);
    }

    public final void layoutPanel(int x, int y, int width, int height, ArrayList<BaseActor> children,
                                  boolean visible, boolean anchorBound) {
        openPanel(x, y, width, height, children, visible, anchorBound);
    }

    /**
     * invalidate/validate (a group whose button states changed asks for a new layout): a panel
     * draws its children from their current state every frame, so there is nothing to defer.
     */
    public void invalidate() {
    }

    public void validate() {
    }
}
