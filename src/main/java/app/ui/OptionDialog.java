/*
 * Shows a modal choice dialog for an event. It is either a centered panel laid out here or, when a
 * backdrop layout is supplied, a full-screen view delegated to a window renderer. show() captures
 * the event and its visible options and starts the rise transition. layout() must run before
 * draw() and the touch handlers, because it computes the geometry, scroll range and option rows
 * that both drawing and hit-testing read. Touches track a pressed option and a drag-scroll of the
 * description; releasing on the pressed option deactivates the dialog and calls the listener,
 * while draw keeps rendering until the transition finishes.
 */
package app.ui;

import app.core.AppSupport;
import static app.editor.UiDraw.dp;

import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.effects.PulseEffect;
import app.effects.Transition;
import app.game.SoundManager;
import app.core.Placement;
import app.util.MathUtil;
import app.util.ParcelZipUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import events.Event;
import events.EventImageCache;
import events.EventLayout;
import events.EventOption;
import events.WindowRenderer;
import java.util.ArrayList;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class OptionDialog {
    /**
     * Set true by show() and false once an option is selected; isShowing() also counts a
     * still-running transition, so drawing can outlive this flag.
     */
    public boolean active = false;

    public Event event;
    public EventLayout backdrop;
    public String imageFolder = "";

    public final Transition transition = new Transition();
    public final PulseEffect scissor = new PulseEffect();
    public final float[] scratch = new float[2];

    /**
     * Rows actually drawn and hit-tested; hoveredIndex, pressedIndex and the renderer's option
     * bounds all index into this list.
     */
    public final ArrayList options = new ArrayList();
    public final WindowRenderer scroll = new WindowRenderer();
    /**
     * Filled only in the backdrop branch of layout, with the full-screen rectangle the vignette
     * covers.
     */
    public final int[] bounds = new int[4];
    public OptionListener listener;
    /**
     * Pixels of description scrolled; layout, updateScroll and dragging keep it between 0 and
     * maxScroll.
     */
    public float scrollOffset = 0.0f;
    public float maxScroll = 0f;
    public boolean dragging = false;
    public int dragStartY = 0;
    public float dragStartOffset = 0f;
    /**
     * Both indices use -1 for no row.
     */
    public int hoveredIndex = -1;
    public int pressedIndex = -1;

    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;

    public int textX;
    public int textWidth;
    public int contentY;
    public int imageSize;

    public int descriptionY;
    public int textTop;
    public int viewHeight;
    public int contentHeight;

    public int listTop;
    public int optionHeight;
    public int rowGap;
    public int optionWidth;
    public int optionX;

    public final Color drawColor = new Color();
    public final Color buttonColor = new Color();

    public final void show(Event event, CountryState session, String imageFolder, EventLayout backdrop, OptionListener listener) {
        this.event = event;
        this.imageFolder = imageFolder == null ? "" : imageFolder;
        this.backdrop = backdrop;
        this.listener = listener;
        this.active = true;
        this.scrollOffset = 0f;
        this.pressedIndex = -1;
        this.hoveredIndex = -1;
        this.dragging = false;
        transition.type = Transition.TransitionType.RISE;
        transition.restart();
        scissor.start();
        options.clear();
        options.addAll(event.visibleOptions(session));
        // If the session hides every option, the first declared option is still offered, so any
        // event with options shows at least one row; an event with none leaves the list empty.
        if (options.isEmpty() && event.options != null && !event.options.isEmpty()) {
            options.add(event.options.get(0));
        }
        if (backdrop != null) {
            // The renderer receives the same option list, so the row bounds it records line up
            // with the indices optionIndexAt returns.
            scroll.style = backdrop;
            scroll.card = event;
            scroll.session = session;
            scroll.basePath = this.imageFolder != null ? this.imageFolder : "";
            scroll.options.clear();
            scroll.options.addAll(options);
        }
        SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
    }

    public final void layout() {
        if (!active) {
            clear();
            return;
        }
        if (backdrop != null) {
            // Full-screen layout handled by the window renderer
            bounds[0] = 0;
            bounds[1] = 0;
            bounds[2] = UiDraw.screenWidth;
            bounds[3] = UiDraw.screenHeight;
            scroll.layout(0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
            // The scroll range is the renderer's text overflow: for example, textHeight 900 and
            // textMaxHeight 600 give maxScroll 300, and anything that fits gives 0.
            maxScroll = Math.max(0f, scroll.textHeight - scroll.textMaxHeight);
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            if (scrollOffset < 0f) scrollOffset = 0f;
            return;
        }
        final int screenWidth = UiDraw.screenWidth;
        final int screenHeight = UiDraw.screenHeight;

        // Text and option widths are panelWidth minus dp(48), leaving dp(24) on each side, which
        // matches the dp(24) offsets used for textX and optionX below.
        panelWidth = MathUtil.clampWidth(40, screenWidth, dp(760));
        textWidth = panelWidth - dp(48);
        textX = 0;

        // The image is loaded here so that a missing file collapses the image band to 0 instead of
        // leaving an empty gap; drawImage checks imageSize again.
        imageSize = (event != null && event.image != null && !event.image.isEmpty()
                && EventImageCache.loadImage(imageFolder, event.image) != null) ? dp(170) : 0;

        // The fonts are shared, so their scale is reset to 1 before measuring, matching the scale
        // used when drawing.
        UiDraw.titleFont.getData().setScale(1f, 1f);
        GlyphLayout textThing = UiDraw.glyphLayout;
        String titleText = event != null && event.title != null ? event.title.get() : null;
        if (titleText == null) titleText = "";
        textThing.setText(UiDraw.titleFont, titleText, 0, titleText.length(), Color.WHITE, textWidth, 1, true, null);
        int titleHeight = (int) textThing.height;

        UiDraw.smallFont.getData().setScale(1f, 1f);
        String description = event != null && event.description != null ? event.description.get() : "";
        textThing.setText(UiDraw.smallFont, description, Color.WHITE, textWidth, 8, true);
        // contentHeight is the full wrapped description height, not the visible part; viewHeight
        // below is what is actually shown.
        contentHeight = (int) textThing.height;

        optionHeight = dp(54);
        rowGap       = dp(8);
        // For example, 3 options with optionHeight 54 and rowGap 8 give 3*54 + 2*8 = 178; with no
        // options the max() keeps it at 0 instead of -8.
        int optionsHeight = (options.size() * optionHeight) + (Math.max(0, options.size() - 1) * rowGap);

        int innerGap = dp(6);
        int headerHeight = MathUtil.maxOffset(18, innerGap, titleHeight);
        int bodyHeight = MathUtil.maxOffset(16, dp(14) + headerHeight, optionsHeight);
        int chromeHeight = dp(20) + bodyHeight;
        int availableHeight = screenHeight - dp(40);
        // The viewport never exceeds what the text needs. Example: content 400, available 700,
        // chrome 300 and image 170 give max(60, 230) = 230, so viewHeight is 230 and maxScroll is
        // 170.
        viewHeight = Math.min(contentHeight, Math.max(dp(60), availableHeight - chromeHeight - imageSize));
        maxScroll = Math.max(0, contentHeight - viewHeight);
        // The offset is re-clamped because a resize or a shorter text can shrink maxScroll below
        // the current offset.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0f) scrollOffset = 0f;

        // The panel height is chrome plus image band plus viewport, so only the description
        // scrolls; the title and options always stay visible.
        panelHeight = chromeHeight + imageSize + viewHeight;
        panelX = (screenWidth - panelWidth) / 2;
        panelY = MathUtil.gapBelow(screenHeight, panelHeight, 2, dp(20));

        // The vertical positions chain from one another: contentY, then descriptionY (where the
        // title is drawn), then textTop for the description, then listTop for the options.
        textX = dp(24) + panelX;
        contentY = panelY + innerGap;
        descriptionY = dp(18) + contentY + imageSize;
        textTop = MathUtil.maxOffset(14, titleHeight, descriptionY);
        listTop = MathUtil.maxOffset(16, viewHeight, textTop);
        optionX = dp(24) + panelX;
        optionWidth = panelWidth - dp(48);
    }

    public final void draw(SpriteBatch batch) {
        if (!isShowing()) {
            clear();
            return;
        }
        if (event == null) {
            return;
        }

        int screenWidth = UiDraw.screenWidth;
        int screenHeight = UiDraw.screenHeight;

        if (backdrop != null) {
            // The vignette alpha scales with the transition progress, so the darkening fades in
            // together with the window.
            if (backdrop.vignette > 0f) {
                batch.setColor(0f, 0f, 0f, transition.progress() * backdrop.vignette);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, bounds[0], bounds[1], bounds[2], bounds[3]);
                batch.setColor(Color.WHITE);
            }
            // The nested finally blocks keep every begin/clipTo paired with finishPass and end,
            // even if the renderer throws.
            transition.begin(batch);
            try {
                transition.clipTo(batch, scroll.windowX, scroll.windowY, scroll.windowWidth, scroll.windowHeight);
                try {
                    scroll.draw(batch, null, hoveredIndex, pressedIndex, scrollOffset);
                } finally {
                    transition.finishPass(batch);
                }
            } finally {
                transition.end(batch);
            }
            batch.setColor(Color.WHITE);
            UiDraw.smallFont.setColor(Color.WHITE);
            return;
        }
        // The screen dim follows the transition, reaching 75% alpha at full progress.
        batch.setColor(0f, 0f, 0f, 0.75f * transition.progress());
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, screenWidth, screenHeight);
        batch.setColor(Color.WHITE);

        buttonColor.set(0.55f, 0.42f, 0.22f, 1f);
        // A six-digit accent such as "#3366cc" is stripped to "3366cc" and gets "ff" appended for
        // full alpha before Color.valueOf; eight digits pass through. On a parse error the default
        // brown stays.
        if (event != null && event.accentColor != null && event.accentColor.length() >= 6) {
            try {
                String accentStr = event.accentColor.startsWith("#") ? event.accentColor.substring(1) : event.accentColor;
                if (accentStr.length() == 6) accentStr += "ff";
                buttonColor.set(Color.valueOf(accentStr));
            } catch (Exception e) {
                // Silent fallback
            }
        }

        transition.begin(batch);
        try {
            transition.clipTo(batch, panelX, panelY, panelWidth, panelHeight);
            try {
                batch.setColor(1f, 1f, 1f, 1f);
                UiDraw.drawFrame(batch, panelX, panelY, panelWidth, panelHeight);

                drawColor.set(buttonColor.r, buttonColor.g, buttonColor.b, 1f);
                batch.setColor(drawColor);
                // A dp(6) accent strip runs inside the frame's top edge, inset by dp(4).
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, panelX + dp(4), panelY + dp(4), panelWidth - dp(8), dp(6));
                batch.setColor(Color.WHITE);
                // Pulse phases 0 to 3 stage the image, title, description and options in turn;
                // each applyPulse is paired with restorePulse in a finally so the batch state
                // always unwinds.
                scissor.applyPulse(batch, 0);
                try {
                    drawImage(batch);
                } finally {
                    scissor.restorePulse(batch);
                }
                scissor.applyPulse(batch, 1);
                try {
                    drawColor.set(UiDraw.textColor.r, UiDraw.textColor.g, UiDraw.textColor.b, 1f);
                    UiDraw.titleFont.getData().setScale(1f, 1f);
                    String titleText = event != null && event.title != null ? event.title.get() : null;
                    if (titleText == null) titleText = "";
                    UiDraw.glyphLayout.setText(UiDraw.titleFont, titleText, 0, titleText.length(),
                            drawColor, textWidth, 1, true, null);
                    UiDraw.titleFont.draw(batch, UiDraw.glyphLayout, textX, descriptionY);
                } finally {
                    this.scissor.restorePulse(batch);
                }
                scissor.applyPulse(batch, 2);
                try {
                    drawColor.set(UiDraw.dividerColor.r, UiDraw.dividerColor.g, UiDraw.dividerColor.b, 1f);
                    batch.setColor(drawColor);
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textX, textTop - dp(8), textWidth, dp(1));
                    batch.setColor(Color.WHITE);
                    drawDescription(batch);
                } finally {
                    scissor.restorePulse(batch);
                }
                scissor.applyPulse(batch, 3);
                try {
                    drawOptions(batch);
                } finally {
                    scissor.restorePulse(batch);
                }
            } finally {
                transition.finishPass(batch);
            }
        } finally {
            transition.end(batch);
        }
        batch.setColor(Color.WHITE);
        UiDraw.smallFont.setColor(Color.WHITE);
    }

    public final void drawDescription(SpriteBatch batch) {
        String desc = event != null && event.description != null ? event.description.get() : "";
        if (desc.isEmpty()) {
            return;
        }

        // Scissoring is used only when the text overflows. The batch is flushed before enabling it
        // so earlier sprites are not clipped, and again before disabling it so the text is
        // clipped.
        boolean wrapped = maxScroll > 0f;
        if (wrapped) {
            batch.flush();
            AppSupport.gl.glEnable(GL20.GL_SCISSOR_TEST);
            applyClip(2, textX, textTop, textWidth, viewHeight);
        }
        drawColor.set(UiDraw.textColor.r, UiDraw.textColor.g, UiDraw.textColor.b, 1f);
        UiDraw.smallFont.getData().setScale(1f, 1f);
        UiDraw.glyphLayout.setText(UiDraw.smallFont, desc, 0, desc.length(), drawColor, textWidth, 8, true, null);
        // Raising the scroll offset moves the text up inside the fixed viewport.
        UiDraw.smallFont.draw(batch, UiDraw.glyphLayout, textX, textTop - (int) scrollOffset);
        if (wrapped) {
            batch.flush();
            AppSupport.gl.glDisable(GL20.GL_SCISSOR_TEST);
            // Scroll bar track and thumb at the right edge of the text area
            int barX = textX + textWidth - dp(3);
            drawColor.set(UiDraw.progressFillColor.r, UiDraw.progressFillColor.g, UiDraw.progressFillColor.b, 0.6f);
            batch.setColor(drawColor);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, barX, textTop, dp(3), viewHeight);
            // With viewHeight 230 and contentHeight 400, the ratio is 0.575 and the thumb is 132
            // tall (at least dp(20)). At offset 85 of maxScroll 170, thumbY is textTop + 98*0.5 =
            // textTop + 49.
            float thumbRatio = (float) viewHeight / Math.max(1, contentHeight);
            int thumbHeight = Math.max(dp(20), (int) (viewHeight * thumbRatio));
            // Math.max guards the divisions, although maxScroll is positive whenever this branch
            // runs.
            int thumbY = textTop + (int) ((viewHeight - thumbHeight) * (scrollOffset / Math.max(1f, maxScroll)));
            drawColor.set(UiDraw.progressTrackColor.r, UiDraw.progressTrackColor.g, UiDraw.progressTrackColor.b, 1f);
            batch.setColor(drawColor);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, barX, thumbY, dp(3), thumbHeight);
            batch.setColor(Color.WHITE);
        }
    }

    public final void drawImage(SpriteBatch batch) {
        if (imageSize <= 0) {
            return;
        }
        com.badlogic.gdx.graphics.Texture texture = EventImageCache.loadImage(imageFolder, event.image);
        if (texture == null) {
            return;
        }
        int destinationX = panelX + dp(10);
        int destinationWidth = panelWidth - dp(20);
        int destinationY = contentY + dp(6);
        // The image band starts dp(6) below contentY and is dp(6) shorter than imageSize, leaving
        // a margin above the title.
        int destinationHeight = imageSize - dp(6);
        // Scale to cover the destination area
        float scale = Math.max((float) destinationWidth / (float) texture.getWidth(), (float) destinationHeight / (float) texture.getHeight());
        int drawnWidth = Math.round(texture.getWidth() * scale);
        int drawnHeight = Math.round(texture.getHeight() * scale);
        int drawX = Align.center(destinationWidth, drawnWidth, 2, destinationX);
        int drawY = destinationY + ((destinationHeight - drawnHeight) / 2);
        batch.flush();
        AppSupport.gl.glEnable(GL20.GL_SCISSOR_TEST);
        applyClip(0, destinationX, destinationY, destinationWidth, destinationHeight);
        batch.setColor(1f, 1f, 1f, 1f);
        batch.draw(texture, drawX, drawY + drawnHeight, drawnWidth, -drawnHeight);
        batch.flush();
        AppSupport.gl.glDisable(GL20.GL_SCISSOR_TEST);
        drawColor.set(0f, 0f, 0f, 0.55f);
        batch.setColor(drawColor);
        // Dark dp(2) bands on the top and bottom edges of the image are drawn after the scissor is
        // disabled.
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, destinationX, destinationY, destinationWidth, dp(2));
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, destinationX, destinationY + destinationHeight - dp(2), destinationWidth, dp(2));
        batch.setColor(Color.WHITE);
    }

    public final void drawOptions(SpriteBatch batch) {
        for (int index = 0; index < options.size(); index++) {
            EventOption option = (EventOption) options.get(index);
            // Row positions come from the same MathUtil.itemY call as optionIndexAt, so the drawn
            // rows and their hit areas coincide.
            int optionY = MathUtil.itemY(optionHeight, rowGap, index, listTop);
            boolean hovered = hoveredIndex == index;
            // A pressed row is shifted by 2 pixels; the same offset is passed to the box, the
            // label and the tooltip so they move together.
            int pressedOffset = pressedIndex == index ? 2 : 0;
            drawColor.set(buttonColor.r * 0.55f, buttonColor.g * 0.55f, buttonColor.b * 0.55f, 1f);
            // Hover lightens the row 18% toward white only while nothing is pressed, so the
            // pressed look wins during a touch.
            if (hovered && pressedIndex == -1) {
                drawColor.lerp(Color.WHITE, 0.18f);
            }
            UiDraw.drawOptionBox(optionX, optionY, optionWidth, optionHeight, pressedOffset, drawColor, batch);
            String label = option.text == null ? "" : option.text.get();
            // An option with empty text shows the localized "btn_ok" label instead.
            if (label.isEmpty()) {
                label = LanguageManager.get("btn_ok");
            }
            UiDraw.smallFont.getData().setScale(1f, 1f);
            UiDraw.glyphLayout.setText(UiDraw.smallFont, label);
            int labelWidth = (int) UiDraw.glyphLayout.width;
            int labelHeight = (int) UiDraw.glyphLayout.height;
            UiDraw.drawLabel(LayoutMath.centered(optionWidth, labelWidth, 2, optionX, pressedOffset),
                    LayoutMath.centered(optionHeight, labelHeight, 2, optionY, pressedOffset), Color.WHITE, batch, label);
            String tooltip = option.tooltip != null ? option.tooltip.get() : "";
            if (!tooltip.isEmpty()) {
                UiDraw.secondaryFont.getData().setScale(1f, 1f);
                UiDraw.glyphLayout.setText(UiDraw.secondaryFont, tooltip);
                drawColor.set(1f, 1f, 1f, 0.75f);
                // The tooltip sits dp(11) above the row's bottom edge and follows the press
                // offset.
                UiDraw.drawTooltip(Placement.middle(optionWidth, 2, optionX, pressedOffset),
                        optionY + optionHeight - dp(11) + pressedOffset, drawColor, batch, tooltip);
            }
        }
    }

    public final boolean updateScroll(float deltaTime) {
        if (!this.active) {
            return false;
        }
        // Returns true only when the dialog is active and the description overflows; otherwise the
        // offset is left unchanged.
        if (maxScroll <= 0f) {
            return false;
        }
        scrollOffset = MathUtil.dampedValue(
                deltaTime, dp(40), scrollOffset, maxScroll, 0f);
        return true;
    }

    public final void touchDown(int x, int y) {
        if (!this.active) {
            return;
        }
        // Presses register only after pulse phase 3 is active, so options cannot be tapped before
        // they are revealed.
        pressedIndex = this.scissor.isActive(3) ? optionIndexAt(x, y) : -1;
        // The drag area is the renderer's description bounds in backdrop mode, otherwise the panel
        // viewport; null bounds disable dragging.
        int[] descBounds = backdrop != null ? scroll.getElementBounds(scroll.descriptionIndex) : new int[]{textX, textTop, textWidth, viewHeight};
        // A drag starts only when the touch missed every option and the text actually scrolls.
        if (pressedIndex == -1 && maxScroll > 0f && descBounds != null
                && x >= descBounds[0] && x <= descBounds[0] + descBounds[2]
                && y >= descBounds[1] && y <= descBounds[1] + descBounds[3]) {
            dragging = true;
            dragStartY = y;
            dragStartOffset = scrollOffset;
        }
    }

    public final void touchDragged(int y) {
        if (!this.active) {
            return;
        }
        if (dragging) {
            // The offset is the start offset plus the distance moved since touchDown, bounded by
            // maxScroll and 0. For example, start 50 and a drag from y 300 to 260 gives 90.
            scrollOffset = LayoutMath.clampFloatSum(dragStartOffset, (dragStartY - y), maxScroll, 0f);
            // Moving more than dp(8) cancels a pending press, so a scroll gesture that began over
            // an option never selects it.
            if (Math.abs(y - dragStartY) > dp(8)) {
                pressedIndex = -1;
            }
        }
    }

    public final void touchUp(int x, int y) {
        if (!this.active) {
            return;
        }
        dragging = false;
        if (pressedIndex != -1 && this.scissor.isActive(3)) {
            int releasedIndex = optionIndexAt(x, y);
            // Selection requires release over the same row that was pressed; sliding onto a
            // different row cancels it.
            if (releasedIndex == pressedIndex && releasedIndex < options.size()) {
                EventOption option = (EventOption) options.get(releasedIndex);
                // The listener is kept in a local and invoked last, after the state is reset, so a
                // callback that calls show() for a follow-up event is not overwritten.
                OptionListener callback = listener;
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                this.active = false;
                this.listener = null;
                this.pressedIndex = -1;
                this.hoveredIndex = -1;
                this.dragging = false;
                transition.hide();
                if (callback != null) {
                    callback.onSelect(option);
                }

            }
        }
        // The press is dropped on every release, whether or not it selected.
        this.pressedIndex = -1;
    }

    public final int optionIndexAt(int x, int y) {
        if (backdrop != null) {
            // Backdrop hit-testing uses the rectangles the renderer recorded; its list mirrors
            // options, so i is a valid option index.
            for (int i = 0; i < scroll.optionBounds.size(); i++) {
                int[] bounds = scroll.optionBounds.get(i);
                if (x >= bounds[0] && x <= bounds[0] + bounds[2]
                        && y >= bounds[1] && y <= bounds[1] + bounds[3]) {
                    return i;
                }
            }
            return -1;
        }
        for (int index = 0; index < options.size(); index++) {
            int optionY = MathUtil.itemY(optionHeight, rowGap, index, listTop);
            // Edges are inclusive, and a point in a rowGap between rows matches no row.
            if (x >= optionX && x <= optionX + optionWidth
                    && y >= optionY && y <= optionY + optionHeight) {
                return index;
            }
        }
        return -1;
    }

    /** Closes the dialog (its closing transition still plays). */
    public final void dismiss() {
        active = false;
        transition.hide();
    }

    public final boolean isShowing() {
        return this.active || this.transition.isRunning();
    }

    public final void clear() {
        // The event is forgotten only once inactive and the closing transition has ended, so the
        // closing animation still has content to draw.
        if (!active && event != null && !transition.isRunning()) {
            event = null;
            backdrop = null;
            options.clear();
        }
    }

    public final void applyClip(int pulsePhase, int x, int y, int width, int height) {
        // Map the local rectangle through the panel transition into screen scissor coordinates
        float inset = dp(8) * (1f - scissor.strength(pulsePhase));
        // Both corners go through the panel transition, so the clip follows the panel as it rises.
        transition.transformPoint(panelX, panelY, panelWidth, panelHeight, x, y + inset, scratch);
        int left = Math.round(scratch[0]), bottom = Math.round(scratch[1]);
        transition.transformPoint(panelX, panelY, panelWidth, panelHeight, x + width, y + height + inset, scratch);
        int w = Math.max(0, Math.round(scratch[0]) - left);
        int h = Math.max(0, Math.round(scratch[1]) - bottom);
        // Top-down coordinates become a bottom-up scissor: with screenHeight 1080, bottom 200 and
        // h 300, the scissor y is 580. Negative sizes are clamped to 0 above.
        ParcelZipUtil.setScissor(left, UiDraw.screenHeight - bottom - h, w, h);
    }

    /**
     * Called at most once per selection, after the dialog has already deactivated itself.
     */
    public interface OptionListener { void onSelect(EventOption option); }
}
