/*
 * Shows an error panel with the exception's title, a scrollable trace, and copy and OK buttons
 * that also answer to Ctrl+C and Escape or Enter. The constructors build the full report, which is
 * what gets copied, and a trace of at most 80 lines, which is what gets drawn. render recomputes
 * the whole layout every frame and stores button rectangles and maxScroll in fields that the input
 * handlers installed by show then use. OK, or a failed return to the menu, goes through
 * restartGame.
 */
package app.editor;

import app.core.AppSupport;
import app.core.Budget;
import app.editor.LayoutMath;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.ScreenAdapter;
import app.input.InputAdapter;
import app.util.MathUtil;
import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * A crash screen that shows the error and a scrollable, copyable trace.
 *
 * <p>Design: a single panel over a dark overlay. Top: title bar
 * (red-ish). Middle: error message and scrollable trace area. Bottom:
 * two action buttons (copy, OK) and a hint line.</p>
 */
public final class CrashScreen extends ScreenAdapter {

    public final GameContext game;
    /**
     * Copied to the clipboard in full, while only shortTrace is drawn.
     */
    public final String fullTrace;
    public final String title;
    /**
     * Capped at 80 lines by the Throwable constructor, but left uncut by the String constructor.
     */
    public final String shortTrace;

    // ── Render state ─────────────────────────────────────────────────
    public SpriteBatch batch;
    /**
     * Its combined matrix is the batch's projection; it is set up again in show and on resize.
     */
    public OrthographicCamera frameBuffer;
    /**
     * Written by render each frame; the touch handlers hit-test against the values from the most
     * recent frame.
     */
    public int panelX, panelY, panelWidth;
    public int textTop;
    public int copyButtonX, copyButtonY, copyButtonWidth, copyButtonHeight;
    public int okButtonX, okButtonY, okButtonWidth, okButtonHeight;
    /**
     * Set on touchDown over a button and cleared on every touchUp; render draws a pressed button
     * with state 2.
     */
    public boolean copyPressed = false;
    public boolean okPressed = false;
    /**
     * Kept within [0, maxScroll] by both the wheel and drag handlers; maxScroll is 0 until the
     * first full render.
     */
    public float scrollOffset = 0;
    public float maxScroll = 0;
    /**
     * Drives the fade-in, which render computes as elapsed / 0.3, capped at 1.
     */
    public float elapsed = 0;
    /**
     * Seconds during which the copy button reads "copied"; set to 2 after a successful copy and
     * counted down in render.
     */
    public float copiedTimer = 0;
    public boolean dragging = false;
    public int dragStartY = 0;

    /**
     * @param game  the active GameContext (for return-to-menu)
     * @param trace the text shown and copied as the trace
     */
    public CrashScreen(GameContext game, String trace) {
        this.game = game;
        this.fullTrace = trace;
        // The given text is used as the trace as is, with a fixed title and no 80-line cap.
        this.title = "CRASH / ERROR";
        this.shortTrace = trace;
    }

    /**
     * @param game     the active GameContext (for return-to-menu)
     * @param throwable the exception that caused the crash
     */
    public CrashScreen(GameContext game, Throwable throwable) {
        this.game = game;
        this.fullTrace = CrashReport.buildReport(Thread.currentThread(), throwable);
        // For example, an IllegalStateException with the message "bad" gives
        // "IllegalStateException: bad"; a null message gives just the class name.
        this.title = throwable.getClass().getSimpleName()
            + (throwable.getMessage() != null ? ": " + throwable.getMessage() : "");
        // String.split drops trailing empty strings, so blank lines at the end of the report are
        // not counted toward the cap.
        String[] lines = fullTrace.split("\n");
        StringBuilder sb = new StringBuilder();
        int maxLines = Math.min(lines.length, 80);
        for (int i = 0; i < maxLines; i++) {
            sb.append(lines[i]).append("\n");
        }
        // A 100-line report keeps its first 80 lines and adds "... (20 more lines)".
        if (lines.length > 80) {
            sb.append("... (").append(lines.length - 80).append(" more lines)\n");
        }
        this.shortTrace = sb.toString();
    }

    /**
     * The click sound is best effort: any failure in it is swallowed so it cannot stop the return
     * to the menu.
     */
    public static void restartGame(CrashScreen screen) {
        try {
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        } catch (Exception e) {
            // ignored
        }
        try {
            // The crash and pause state is cleared before returnToMenu, so the menu does not start
            // with crashActive still set or a screen still pending.
            screen.game.crashActive = false;
            screen.game.pendingScreen = null;
            screen.game.paused = false;
            screen.game.returnToMenu();
        } catch (Exception e) {
            // If returnToMenu throws, a TaskRunner with code 7 is posted through the platform
            // config instead.
            b_2 pc = AppSupport.platformConfig;
            pc.handler.post(new TaskRunner(7, pc));
        }
    }

    public static void copyToClipboard(CrashScreen screen) {
        try {
            Budget.platformConfig.getClipboard().setContents(screen.fullTrace);
            // The timer is set only after the copy call returns, so a failed copy never shows
            // "copied".
            screen.copiedTimer = 2.0f;
        } catch (Exception e) {
            AppSupport.platformConfig.error(
                "CrashScreen", "Failed to copy to clipboard", e);
            // A failed copy is logged and returns early, so no click sound plays.
            return;
        }
        try {
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        } catch (Exception e) {
            // ignored
        }
    }

    public static boolean isInside(CrashScreen screen,
                                    int mx, int my, int x, int y, int w, int h) {
        // Both edges count as inside: a button of width 140 at x = 100 takes any mx from 100 to
        // 240.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    @Override
    public void show() {
        // Each call to show creates a new batch and camera and restarts the fade and scroll from
        // zero.
        batch = new SpriteBatch();
        frameBuffer = new OrthographicCamera();
        frameBuffer.setToOrtho(true, Budget.graphics.getWidth(), Budget.graphics.getHeight());
        batch.setProjectionMatrix(frameBuffer.combined);
        elapsed = 0;
        scrollOffset = 0;
        AppSupport.inputHandler.setInputProcessor(new InputAdapter() {
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == 111 || keycode == 66) { // Escape, Enter
                    restartGame(CrashScreen.this);
                    return true;
                }
                if (keycode == 31) { // C, with either Ctrl key held
                    if (AppSupport.inputHandler.isKeyPressed(129)
                            || AppSupport.inputHandler.isKeyPressed(130)) {
                        copyToClipboard(CrashScreen.this);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean scrolled(float amountX, float amountY) {
                float delta = amountY * 30f;
                // Each wheel step moves 30 pixels; from offset 10, amountY = -1 gives -20, which
                // is clamped to 0.
                scrollOffset = Math.max(0, Math.min(scrollOffset + delta, maxScroll));
                return true;
            }

            @Override
            public boolean touchDown(int x, int y, int pointer, int button) {
                if (isInside(CrashScreen.this, x, y,
                        copyButtonX, copyButtonY, copyButtonWidth, copyButtonHeight)) {
                    copyPressed = true;
                    return true;
                }
                if (isInside(CrashScreen.this, x, y,
                        okButtonX, okButtonY, okButtonWidth, okButtonHeight)) {
                    okPressed = true;
                    return true;
                }
                // A press outside both buttons starts a drag scroll, and the event is consumed
                // either way.
                dragging = true;
                dragStartY = y;
                return true;
            }

            @Override
            public boolean touchDragged(int x, int y, int pointer) {
                if (dragging) {
                    // dragStartY is updated after each event, so every event adds only its own
                    // movement; dragging from y = 300 to y = 340 adds 40.
                    float delta = y - dragStartY;
                    scrollOffset = Math.max(0,
                        Math.min(scrollOffset + delta, maxScroll));
                    dragStartY = y;
                }
                return true;
            }

            @Override
            public boolean touchUp(int x, int y, int pointer, int button) {
                // An action fires only when the release lands on the same button that was pressed,
                // so a press that slides off a button cancels it.
                if (copyPressed && isInside(CrashScreen.this, x, y,
                        copyButtonX, copyButtonY, copyButtonWidth, copyButtonHeight)) {
                    copyToClipboard(CrashScreen.this);
                } else if (okPressed && isInside(CrashScreen.this, x, y,
                        okButtonX, okButtonY, okButtonWidth, okButtonHeight)) {
                    restartGame(CrashScreen.this);
                }
                // All press and drag state is cleared on every release, whether or not an action
                // fired.
                copyPressed = false;
                okPressed = false;
                dragging = false;
                return true;
            }
        });
    }

    @Override
    public void render(float delta) {
        elapsed += delta;
        // The timer keeps counting down even when the fonts are missing and the frame stops after
        // the clear.
        if (copiedTimer > 0) copiedTimer -= delta;

        AppSupport.primaryStore.glClearColor(0.12f, 0.04f, 0.04f, 1f);
        AppSupport.primaryStore.glClear(16384);

        // Without the fonts only the background is cleared; the layout fields keep their previous
        // values, so buttons cannot be hit before the first full frame.
        if (UiDraw.titleFont == null || UiDraw.traceFont
                == null) return;

        int screenW = AppSupport.graphics.getWidth();
        int screenH = AppSupport.graphics.getHeight();
        // The fade reaches 0.5 at 0.15 s and 1 from 0.3 s onward; every color below is scaled by
        // it.
        float fadeAlpha = Math.min(1f, elapsed / 0.3f);

        panelWidth = MathUtil.clamp(
            20, screenW, UiDraw.scale(700));
        textTop = screenH - UiDraw.scale(40);
        panelX = (screenW - panelWidth) / 2;
        panelY = UiDraw.scale(20);

        // ── Buttons along the bottom of the panel ────────────────────
        copyButtonWidth = UiDraw.scale(140);
        copyButtonHeight = UiDraw.scale(44);
        okButtonWidth = UiDraw.scale(140);
        okButtonHeight = UiDraw.scale(44);
        int btnGap = UiDraw.scale(15);
        int btnsTotal = copyButtonWidth + btnGap + okButtonWidth;
        int btnsStartX = LayoutMath.sumOffsets(panelWidth, btnsTotal, 2, panelX);
        // drawPanel gets textTop as the panel's height, so the buttons end scale(16) short of the
        // panel's edge at panelY + textTop.
        int btnsY = panelY + textTop - copyButtonHeight - UiDraw.scale(16);

        copyButtonX = btnsStartX;
        copyButtonY = btnsY;
        okButtonX = btnsStartX + copyButtonWidth + btnGap;
        okButtonY = btnsY;

        batch.begin();

        // ════════════════════════════════════════════════════════════════════
        // BACKDROP: semi-transparent dark overlay
        // ════════════════════════════════════════════════════════════════════
        batch.setColor(0f, 0f, 0f, fadeAlpha * 0.75f);
        ImageManager.getImage(ImageAssets.pixelImage).draw(
            batch, 0, 0, screenW, screenH);
        // Later drawing starts from white tinted with the fade alpha, until the next setColor.
        batch.setColor(1f, 1f, 1f, fadeAlpha);

        // ════════════════════════════════════════════════════════════════════
        // MAIN PANEL with red accent
        // ════════════════════════════════════════════════════════════════════
        UiDraw.drawPanel(batch,
            panelX, panelY, panelWidth, textTop);

        // ── Title bar (red accent strip) ─────────────────────────────────
        int titleH = UiDraw.scale(38);
        batch.setColor(0.70f, 0.10f, 0.10f, 0.85f * fadeAlpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(
            batch,
            panelX + 5,
            panelY + 5,
            panelWidth - 10,
            titleH);
        batch.setColor(Color.WHITE);

        Color titleDark = new Color(0f, 0f, 0f, fadeAlpha);
        if (UiDraw.criticalFont != null) {
            GlyphLayout gl = UiDraw.layout;
            gl.setText(UiDraw.criticalFont, "CRITICAL ERROR");
            int tw = (int) gl.width;
            int th = (int) gl.height;
            int titleTextX = LayoutMath.sumOffsets(panelWidth, tw, 2, panelX);
            int titleTextY = LayoutMath.sumOffsets(titleH, th, 2, panelY + 5);
            UiDraw.drawTextLine(titleTextX, titleTextY,
                titleDark, batch, "CRITICAL ERROR");
        }

        // ── Error message text ───────────────────────────────────────────
        int msgTop = panelY + 5 + titleH + UiDraw.scale(12);
        int msgLeft = panelX + UiDraw.scale(16);
        int msgW = panelWidth - UiDraw.scale(32);
        int traceBottom = btnsY - UiDraw.scale(10);

        Color msgColor = new Color(0f, 0f, 0f, fadeAlpha);
        BitmapFont f = UiDraw.titleFont;
        String msgText = title.length() > 120
            ? title.substring(0, 117) + "..."
            : title;
        GlyphLayout gl = UiDraw.layout;
        // Wrapped text, left-aligned (8).
        gl.setText(f, msgText, msgColor, msgW, 8, true);
        // The height must be read now, because the shared layout is reused later for the button
        // labels and the hint.
        int msgTextH = (int) gl.height;
        f.setColor(msgColor);
        f.draw(batch, gl, msgLeft, msgTop);

        // ── Decorative rule ──────────────────────────────────────────────
        int rule2Y = msgTop + msgTextH + UiDraw.scale(8);
        batch.setColor(0.60f, 0.20f, 0.20f, 0.5f * fadeAlpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(
            batch, msgLeft, rule2Y, msgW, 1);
        batch.setColor(Color.WHITE);

        // ── Trace area (scrollable) ──────────────────────────────────────
        int traceTop = rule2Y + UiDraw.scale(6);
        // The trace takes the message's left edge and width and fills the space down to 10 scaled
        // units above the buttons.
        int traceLeft = msgLeft;
        int traceW = msgW;
        int traceH = traceBottom - traceTop;

        BitmapFont monoFont = UiDraw.traceFont;
        Color traceColor = new Color(0f, 0f, 0f, fadeAlpha);
        // A separate layout measures the trace so that measuring it does not disturb the shared
        // UiDraw.layout.
        GlyphLayout traceGl = new GlyphLayout();
        traceGl.setText(monoFont, shortTrace, traceColor, traceW, 8, true);
        float traceTotalH = traceGl.height;
        // With a trace 900 px tall, a 400 px area and scale(10) = 10, the trace can scroll by 510
        // px.
        maxScroll = Math.max(0, traceTotalH - traceH + UiDraw.scale(10));

        // 3089: GL_SCISSOR_TEST
        AppSupport.primaryStore.glEnable(3089);
        // glScissor counts y from the bottom of the screen, so the area's lower edge, traceBottom
        // in these top-down coordinates, becomes screenH - traceBottom.
        AppSupport.primaryStore.glScissor(
            traceLeft, screenH - traceBottom,
            traceW, traceH);
        monoFont.setColor(traceColor);
        monoFont.draw(batch, shortTrace, traceLeft,
            traceTop - scrollOffset, traceW, 8, true);
        // The batch is flushed while clipping is still on, so the queued trace glyphs are drawn
        // clipped, not after glDisable.
        batch.flush();
        AppSupport.primaryStore.glDisable(3089);

        // ── Scrollbar ────────────────────────────────────────────────────
        if (maxScroll > 0 && traceH > 20) {
            int sbW = UiDraw.scale(4);
            int sbX = panelX + panelWidth
                - UiDraw.scale(14);
            // The thumb's share of the track equals the visible share of the trace: 400 px shown
            // of 1000 gives a 160 px thumb, but never less than scale(20).
            int sbH = Math.max(
                UiDraw.scale(20),
                (int) (((float) traceH / traceTotalH) * traceH));
            // At offset 0 the thumb sits at traceTop; at maxScroll its far end reaches traceTop +
            // traceH.
            int sbY = traceTop
                + (int) ((scrollOffset / maxScroll) * (traceH - sbH));
            batch.setColor(0.20f, 0.15f, 0.10f, fadeAlpha * 0.3f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(
                batch, sbX, traceTop, sbW, traceH);
            batch.setColor(0.70f, 0.30f, 0.20f, fadeAlpha * 0.7f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(
                batch, sbX, sbY, sbW, sbH);
            batch.setColor(Color.WHITE);
        }

        // ── Buttons ──────────────────────────────────────────────────────
        int copyState = copyPressed ? 2 : 0;
        // The same press state goes to drawButton and to centerWithOffset, so each label is placed
        // for the state its button is drawn in.
        int okState = okPressed ? 2 : 0;
        Color copyColor = new Color(0.55f, 0.30f, 0.10f, fadeAlpha);
        Color okColor = new Color(0.15f, 0.40f, 0.15f, fadeAlpha);
        batch.setColor(1, 1, 1, fadeAlpha);
        UiDraw.drawButton(copyButtonX, copyButtonY,
            copyButtonWidth, copyButtonHeight, copyState, copyColor, batch);
        UiDraw.drawButton(okButtonX, okButtonY,
            okButtonWidth, okButtonHeight, okState, okColor, batch);

        // Copy button label
        Color btnDark = new Color(0f, 0f, 0f, fadeAlpha);
        // The copy label is translated and follows copiedTimer; the OK label below is always the
        // literal "OK".
        String copyLabel = LanguageManager.translate(
            copiedTimer > 0 ? "copied" : "copy");
        gl.setText(f, copyLabel);
        UiDraw.drawLabel(
            UiLayout.centerWithOffset(
                copyButtonWidth, (int) gl.width, 2, copyButtonX, copyState),
            UiLayout.centerWithOffset(
                copyButtonHeight, (int) gl.height, 2, copyButtonY, copyState),
            btnDark, batch, copyLabel);

        // OK button label
        gl.setText(f, "OK");
        UiDraw.drawLabel(
            UiLayout.centerWithOffset(
                okButtonWidth, (int) gl.width, 2, okButtonX, okState),
            UiLayout.centerWithOffset(
                okButtonHeight, (int) gl.height, 2, okButtonY, okState),
            btnDark, batch, "OK");

        // Hint line at bottom
        Color hintColor = new Color(0f, 0f, 0f, fadeAlpha * 0.6f);
        // The hint sits scale(4) before the panel's far edge and is centred the same way as the
        // buttons.
        if (UiDraw.traceFont != null) {
            gl.setText(UiDraw.traceFont,
                "Ctrl+C to copy  |  Scroll to see full trace");
            int hintX = LayoutMath.sumOffsets(
                panelWidth, (int) gl.width, 2, panelX);
            UiDraw.drawCaption(hintX,
                panelY + textTop - UiDraw.scale(4),
                hintColor, batch,
                "Ctrl+C to copy  |  Scroll to see full trace");
        }

        batch.setColor(Color.WHITE);
        batch.end();
    }

    @Override
    public void resize(int width, int height) {
        // A resize before show has created the camera and batch is ignored.
        if (frameBuffer != null) {
            frameBuffer.setToOrtho(true, width, height);
            batch.setProjectionMatrix(frameBuffer.combined);
        }
    }

    @Override
    public void dispose() {
        // Only the batch is released; setting it to null makes a second dispose do nothing.
        if (batch != null) {
            batch.dispose();
            batch = null;
        }
    }
}
