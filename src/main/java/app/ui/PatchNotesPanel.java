/*
 * Draws a compact What's New row and, as openAmount grows from 0 to 1, a dimmed screen with a
 * frame that moves from the row rectangle to the header rectangle and then fades in the changelog.
 * The changelog is re-resolved whenever Localization.bundleVersion differs from
 * PatchNotes.lastVersion, and refreshNotes rebuilds listView when that file changes. When listView
 * exists it renders the content; otherwise entries from PatchNotes.loadPatchNotes are drawn by
 * hand in a scissor-clipped, scrolled area. The caller must fill the layout fields, which drawing
 * and hit tests share.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Placement;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.UiDraw;
import com.badlogic.gdx.files.FileHandle;
import app.render.ListView;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import java.util.List;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.PatchNotes;

/**
 * "What's New" panel: a compact menu row that opens into a scrollable
 * list of patch notes with a back button.
 */
public final class PatchNotesPanel {

    public float openAmount = 0f;           // 0 = hidden, 1 = fully open

    /** Themed accent for separators, bullets and the scrollbar thumb. */
    public static final Color headerColor = UiDraw.themeColor("9a6a1fff", "e0b45aff");

    /**
     * Non-null only when refreshNotes built a view whose model has items; while it is set,
     * drawPanel shows it instead of the hand-drawn entries.
     */
    public ListView listView;

    /** Changelog the list view was built from. */
    public FileHandle notes;

    /**
     * Area for the entries; the scissor uses its vertical range but the header's horizontal range.
     */
    public int contentX, contentY, contentWidth, contentHeight;
    /**
     * The frame's rectangle when fully open, also used for the title, the scissor width and the
     * scrollbar position.
     */
    public int headerX, headerY, headerWidth, headerHeight;
    /**
     * The compact row's rectangle, where the frame starts when the eased amount is zero.
     */
    public int panelX, panelY, panelWidth, panelHeight;
    public int lastScreenWidth, lastScreenHeight;
    public boolean hasTitle;
    /**
     * Version shown in the caption and version label, and compared with lastSeenPatchNotes to
     * decide whether the unseen marker appears.
     */
    private static final String detailedChangelog = "0.70";

    public boolean scrollReset;

    /** Eased open fraction above which the content fades in. */
    private static final float detailFadeStart = 0.85f;

    /**
     * Together with hasHeader, compact moves the drawn back button down by headerInset dp, while a
     * non-compact layout with a header moves the row down by 2 dp.
     */
    public boolean compact = false;

    /** Draws the row with the highlight fill. */
    public boolean highlighted = false;

    public boolean hasHeader = false;

    private static final int headerInset = 2;
    /**
     * Unscaled values; layoutBackButton scales the preferred size with dp and passes it to
     * MathUtil together with the minimums.
     */
    private static final int headerBackWidth = 180, headerBackHeight = 38;
    private static final int headerBackInset = 20;
    private static final int headerBackY = 16;
    private static final int headerBackMinW = 40, headerBackMinH = 16;

    /**
     * drawPanel shifts the entries up by scrollOffset and places the thumb at scrollOffset /
     * maxScroll of its track; a maxScroll of zero hides the scrollbar.
     */
    public float scrollOffset = 0f;
    public float maxScroll = 0f;
    public float scrollVelocity = 0f;
    public boolean dragging = false;

    // Per-entry y offsets and heights.
    public int[] rowOffsets;
    /**
     * Indexed like the PatchNotes.loadPatchNotes list, and must be at least as long once entries
     * are drawn by hand. Offsets are measured from contentY before scrolling and must grow with
     * the index for the culling loop's early exit.
     */
    public int[] rowHeights;
    public int hoveredRow = -1;

    /** Shared scratch colour for tinting. */
    public final Color tint = new Color();

    /** Line height of the UI font. */
    public static int lineHeight() {
        // Rounds the font's line height up; before the font exists it estimates 17 units scaled,
        // so uiScale 2 with fontScale 1 gives 34.
        BitmapFont font = UiDraw.font;
        return font != null ? (int) Math.ceil(font.getLineHeight())
                : Math.round(UiDraw.uiScale * 17.0f * UiDraw.fontScale);
    }

    /** Back-button rectangle under the header: x, y, width, height. */
    public final int[] layoutBackButton() {
        // A fresh array is built on each call; drawBackButton and isBackButtonAt both derive their
        // rectangle from it.
        final int[] box = new int[4];
        int bw = MathUtil.clampSize(headerBackMinW, headerWidth, UiDraw.dp(headerBackWidth));
        int bh = MathUtil.fitSize(headerBackMinH, lineHeight(), UiDraw.dp(headerBackHeight));
        int bx = MathUtil.placeAligned(headerBackInset, headerX + headerWidth, bw);
        int by = MathUtil.placeAligned(headerBackY, headerY + headerHeight, bh);
        box[0] = bx;
        box[1] = by;
        box[2] = bw;
        box[3] = bh;
        return box;
    }

    /** Draws the "Back" button. */
    public final void drawBackButton(final SpriteBatch batch, final float alpha) {
        int[] bb = this.layoutBackButton();
        int shift =  (hasHeader && compact) ? UiDraw.dp(headerInset) : 0;
        int by = bb[1] + shift;
        UiDraw.drawPanel(alpha, bb[0], by, bb[2], bb[3],
                0, UiDraw.panelFill, batch);
        // The label is centred on the box: x is the box midpoint and y starts half a line above
        // the middle, so a 38-pixel box with 17-pixel lines starts the text 11 pixels down. 8 dp
        // stays clear on each side.
        tint.set(1f, 1f, 1f, alpha);
        UiDraw.drawLabel(
                batch, LanguageManager.translate("menu_back"),
                bb[0] + bb[2] / 2, by + bb[3] / 2 - lineHeight() / 2,
                bb[2] - UiDraw.dp(16), tint);
    }

    public final void drawPanel(final SpriteBatch batch, final float alpha) {
        // A nearly closed panel draws nothing at all, not even the dimming.
        if (openAmount <= 0.001f) return;

        // Ease the open amount
        float t = MathUtil.easeCurve(openAmount, 2f, 3f, openAmount * openAmount);
        // Dim the whole screen
        batch.setColor(0, 0, 0.01f, 0.55f * t * alpha);
        // One stretched pixel texture covers the screen for dimming and is reused below for
        // separators and the scrollbar.
        LazyTexture pt = ImageManager.getImage(ImageAssets.pixelImage);
        pt.drawAtSize(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        batch.setColor(Color.WHITE);

        // Interpolate panel position & size
        int drawX = (int)(this.panelX + (headerX - this.panelX) * t);
        // Linear blend from the row rectangle at t 0 to the header rectangle at t 1; for example,
        // panelY 500, headerY 100 and t 0.5 give drawY 300.
        int drawY = (int)(this.panelY + (headerY - this.panelY) * t);
        int drawW = (int)(this.panelWidth + (headerWidth - this.panelWidth) * t);
        int drawH = (int)(this.panelHeight + (headerHeight - this.panelHeight) * t);

        // Panel frame with interpolated rect
        batch.setColor(1, 1, 1, alpha);
        UiDraw.drawFrame(batch, drawX, drawY, drawW, drawH);

        // Content only once the panel is nearly open
        if (t < detailFadeStart) {
            // Until the eased amount reaches detailFadeStart, only the dimming and the frame
            // appear.
            batch.setColor(Color.WHITE);
            return;
        }
        // Ramps from 0 at t 0.85 to the full alpha at t 1; for example, t 0.925 with alpha 1 gives
        // 0.5.
        final float contentAlpha = (t - 0.85f) / 0.15f * alpha;

        // Fetched before the branches because both the empty check and the hand-drawn rows need
        // it.
        List<PatchNotes.PatchNote> entries = PatchNotes.loadPatchNotes();

        // Title in header area
        Color goldBright = UiDraw.accentColor;
        // tint is shared scratch, so every use sets all four components first, with contentAlpha
        // as the alpha.
        tint.set(goldBright.r, goldBright.g, goldBright.b, contentAlpha);
        String title = LanguageManager.translate("patchnotes_title");
        UiDraw.drawLeftText(
                contentX, headerY + UiDraw.dp(14), tint, batch, title);
        String version = LanguageManager.format("app_version", detailedChangelog);
        BitmapFont small = UiDraw.smallFont;
        // Right-aligned by measuring the text with the small font; skipped while that font is
        // missing.
        if (small != null) {
            GlyphLayout lay = UiDraw.textLayout; lay.setText(small, version);
            tint.set(UiDraw.dimColor.r, UiDraw.dimColor.g, UiDraw.dimColor.b, contentAlpha);
            UiDraw.drawText(
                    contentX + contentWidth - (int)lay.width, headerY + UiDraw.dp(20),
                    tint, batch, version);
        }

        // Separator line under the title
        int titleH = UiDraw.titleFont != null
                ?  (int)Math.ceil(UiDraw.titleFont.getLineHeight()) : Math.round(UiDraw.uiScale * 22.0f * UiDraw.fontScale);
        // titleH falls back to a 22-unit estimate when the title font is missing; the separator
        // sits 18 dp below the title line.
        int sepY = headerY + titleH + UiDraw.dp(18);
        // A 48 dp accent stub is followed by a thinner divider across the rest of the width, 1 dp
        // lower; both are at least 1 pixel thick.
        tint.set(headerColor.r, headerColor.g, headerColor.b, contentAlpha * 0.85f);
        batch.setColor(tint);
        pt.drawAtSize(batch, contentX, sepY, UiDraw.dp(48), Math.max(1, UiDraw.dp(3)));
        tint.set(UiDraw.dividerColor.r, UiDraw.dividerColor.g, UiDraw.dividerColor.b, contentAlpha);
        batch.setColor(tint);
        pt.drawAtSize(
                batch, contentX + UiDraw.dp(48), sepY + UiDraw.dp(1),
                contentWidth - UiDraw.dp(48), Math.max(1, UiDraw.dp(1)));
        batch.setColor(Color.WHITE);

        if (listView != null) {
            // The list view path draws the content and the back button, then returns, so the
            // scissor and scrollbar below never apply to it.
            listView.draw(batch, contentAlpha);
            this.drawBackButton(batch, contentAlpha);
            batch.setColor(Color.WHITE);
            return;
        }

        if (entries.isEmpty()) {
            tint.set(UiDraw.dimColor.r, UiDraw.dimColor.g, UiDraw.dimColor.b, contentAlpha);
            String empty = LanguageManager.translate("patchnotes_empty");
            UiDraw.drawMessage(
                    contentX, contentY + UiDraw.dp(6),
                    tint, batch, empty);
            this.drawBackButton(batch, contentAlpha);
            batch.setColor(Color.WHITE);
            return;
        }

        // Enable scissor clipping for content area (3089 = GL_SCISSOR_TEST)
        batch.flush();
        // The flush just before pushes geometry that is already batched, so the scissor clips only
        // the entries drawn from here on.
        AppSupport.gl.glEnable(3089);
        // UI coordinates are scaled to back-buffer pixels, and y is flipped because the scissor
        // origin is the bottom-left. For example, screenHeight 720, contentY 100 and contentHeight
        // 500 give a bottom of 120 before scaling.
        float scaleX = (float)AppSupport.graphics.getBackBufferWidth() / UiDraw.screenWidth;
        float scaleY = (float)AppSupport.graphics.getBackBufferHeight() / UiDraw.screenHeight;
        AppSupport.gl.glScissor(
                (int)(headerX * scaleX),
                (int)((UiDraw.screenHeight - (contentY + contentHeight)) * scaleY),
                (int)(headerWidth * scaleX),
                (int)(contentHeight * scaleY));

        int cy = contentY - (int)scrollOffset;
        // Draw only the entries near the visible range.
        for (int i = 0; i < entries.size(); i++) {
            int entryY = cy + rowOffsets[i];
            int rowH = rowHeights[i];
            // Rows ending more than 24 dp above the area are skipped, and the loop stops at the
            // first row starting more than 24 dp below it.
            if (entryY + rowH < contentY - UiDraw.dp(24)) continue;
            if (entryY > contentY + contentHeight + UiDraw.dp(24)) break;
            PatchNotes.PatchNote entry = entries.get(i);

            // Kind 0 is a section heading: accent text with a half-alpha rule one line plus 2 dp
            // below it.
            if (entry.kind == 0) {
                tint.set(UiDraw.accentColor.r, UiDraw.accentColor.g, UiDraw.accentColor.b, contentAlpha);
                UiDraw.drawTextAt(contentX, entryY, tint, batch, entry.text);
                tint.set(headerColor.r, headerColor.g, headerColor.b, contentAlpha * 0.5f);
                batch.setColor(tint);
                pt.drawAtSize(
                        batch, contentX, entryY + lineHeight() + UiDraw.dp(2),
                        contentWidth, Math.max(1, UiDraw.dp(1)));
                batch.setColor(Color.WHITE);
            } else {
                // Kind 1 gets a larger bullet in the header colour and accent text; any other kind
                // is drawn dimmed.
                int isCurrent = entry.kind == 1 ? 1 : 0;

                int bulletSize = isCurrent != 0
                        ? Math.max(UiDraw.dp(5), UiDraw.dp(6)) : Math.max(UiDraw.dp(4), UiDraw.dp(4));
                tint.set(isCurrent != 0 ? headerColor.r : UiDraw.dimColor.r,
                        isCurrent != 0 ? headerColor.g : UiDraw.dimColor.g,
                        isCurrent != 0 ? headerColor.b : UiDraw.dimColor.b, contentAlpha);
                batch.setColor(tint);
                ImageManager.getImage(ImageAssets.dotIcon).drawAtSize(
                        batch, contentX + UiDraw.dp(3),
                        entryY + lineHeight() / 2 - bulletSize / 2,
                        bulletSize, bulletSize);
                batch.setColor(Color.WHITE);

                Color c = isCurrent != 0 ? UiDraw.accentColor : UiDraw.dimColor;
                int textX = contentX + UiDraw.dp(18);
                int textW = contentWidth - UiDraw.dp(18);
                BitmapFont font = UiDraw.font;
                String text = entry.text;
                if (font != null && text != null) {
                    // The font is shared, so its colour components are copied first and restored
                    // in finally, even if drawing throws. Keeping only the Color reference would
                    // read values that setColor has already replaced.
                    final Color oldFc = font.getColor();
                    float oldR = oldFc.r, oldG = oldFc.g, oldB = oldFc.b, oldA = oldFc.a;
                    try {
                        font.setColor(c.r, c.g, c.b, contentAlpha);
                        // 8 = left alignment, wrapped
                        font.draw(batch, text, textX, entryY, textW, 8, true);
                    } finally {
                        font.setColor(oldR, oldG, oldB, oldA);
                    }
                }
            }
        }

        // Flush and disable scissor
        batch.flush();
        // Disabled only after the flush, so the clipped entries are drawn while the scissor is
        // still on.
        AppSupport.gl.glDisable(3089);

        // Scrollbar
        if (maxScroll > 0) {
            int sbX = headerX + headerWidth - UiDraw.dp(10);
            int sbW = Math.max(1, UiDraw.dp(3));
            tint.set(UiDraw.barColor.r, UiDraw.barColor.g, UiDraw.barColor.b, contentAlpha);
            batch.setColor(tint);
            pt.drawAtSize(batch, sbX, contentY, sbW, contentHeight);

            // contentHeight is divided by a float sum, so this is not integer division. For
            // example, contentHeight 400 and maxScroll 600 give 0.4 and a 160-pixel thumb, which
            // is never less than 24 dp.
            float thumbRatio = contentHeight / (contentHeight + maxScroll);
            int thumbH = Math.max(UiDraw.dp(24), (int)(contentHeight * thumbRatio));
            // At scrollOffset 300 of 600, the thumb sits halfway down its free travel: (400 - 160)
            // * 0.5 = 120 below contentY.
            int thumbY = contentY + (int)((scrollOffset / maxScroll) * (contentHeight - thumbH));
            tint.set(headerColor.r, headerColor.g, headerColor.b, contentAlpha);
            batch.setColor(tint);
            pt.drawAtSize(batch, sbX - UiDraw.dp(1), thumbY, sbW + UiDraw.dp(2), thumbH);
            batch.setColor(Color.WHITE);
        }

        this.drawBackButton(batch, contentAlpha);
        batch.setColor(Color.WHITE);
    }

    /** Draws the compact "What's new" row; fades out as the panel opens. */
    public final void drawWhatsNew(final SpriteBatch batch, final float alpha) {
        // Reload when the language bundle changed.
        if (LanguageManager.bundleVersion != PatchNotes.lastVersion) {
            // A changed language bundle resolves the changelog again; recording the version stops
            // this from repeating every frame.
            PatchNotes.cachedFile = PatchNotes.findChangelog("patchnotes/0.70/", GameSettings.getInstance().language);
            PatchNotes.lastVersion = LanguageManager.bundleVersion;
        }
        // Nothing to show without a changelog or entries.
        if (PatchNotes.cachedFile == null && PatchNotes.loadPatchNotes().isEmpty()) {
            return;
        }
        // Runs before the visibility check, so listView stays in step with the cached file even
        // while the row is hidden.
        this.refreshNotes();
        // The row fades as the panel opens; for example, alpha 1 and openAmount 0.995 give 0.005,
        // which is below the cutoff.
        if (alpha * (1f - this.openAmount) <= 0.01f) return;
        // Notes for this version already seen.
        boolean seen = detailedChangelog.equals(GameSettings.getInstance().lastSeenPatchNotes);

        int y = panelY + ((hasHeader && !compact) ? UiDraw.dp(2) : 0);
        UiDraw.drawPanel(
                alpha * (1f - this.openAmount), panelX, y, panelWidth, panelHeight,
                0, highlighted ? UiDraw.highlightBoxColor : UiDraw.boxColor, batch);

        // Document icon, vertically centred.
        int iconSize = Math.min(panelHeight - UiDraw.dp(16), UiDraw.dp(22));
        // The icon is at most 22 dp and leaves at least 16 dp of the row's height free.
        int iconX = panelX + UiDraw.dp(14);
        int iconY = Placement.center(panelHeight, iconSize, 2, y);
        Color goldBright = UiDraw.accentColor;
        tint.set(goldBright.r, goldBright.g, goldBright.b, alpha * (1f - this.openAmount));
        batch.setColor(UiDraw.tintedColor(tint, ImageAssets.campaignIcon));
        ImageManager.getImage(ImageAssets.campaignIcon).drawAtSize(
                batch, iconX, iconY, iconSize, iconSize);
        batch.setColor(Color.WHITE);

        int textX = iconX + iconSize + UiDraw.dp(10);
        // Room for the marker dot is taken from the text width only while the notes are unseen.
        int dotSize = !seen ? UiDraw.dp(18) : 0;
        int textW = panelX + panelWidth - UiDraw.dp(14) - dotSize - textX;
        // Caption with the version number.
        String caption = LanguageManager.translate("menu_whats_new").toUpperCase()
                + "  \u00b7  " + detailedChangelog;
        tint.set(goldBright.r, goldBright.g, goldBright.b, alpha * (1f - this.openAmount));
        // The caption is shortened with an ellipsis to fit textW.
        String fitted = UiDraw.fitText(
                UiDraw.font, caption, textW, "...");
        UiDraw.drawTextAt(
                textX, UiDraw.centerTextY(UiDraw.font, y, panelHeight),
                tint, batch, fitted);

        // Marker dot while the notes are unseen.
        if (!seen) {
            // The dot sits 12 dp from the row's right edge and is centred vertically.
            int d = Math.max(UiDraw.dp(7), UiDraw.dp(8));
            tint.set(UiDraw.badgeColor.r, UiDraw.badgeColor.g, UiDraw.badgeColor.b,
                    alpha * (1f - this.openAmount));
            batch.setColor(tint);
            ImageManager.getImage(ImageAssets.dotIcon).drawAtSize(
                    batch, panelX + panelWidth - d - UiDraw.dp(12),
                    y + panelHeight / 2 - d / 2, d, d);
            batch.setColor(Color.WHITE);
        }
    }

    /** Where the menu placed the theme toggle beside the compact row, and whether the row is joined to it. */
    public int toggleX, toggleY;
    public boolean attached;

    // The names the title menu calls the members of this panel by.
    public final void refresh() {
        refreshNotes();
    }

    /** The compact row. */
    public final void draw(final SpriteBatch batch, final float alpha) {
        drawWhatsNew(batch, alpha);
    }

    /** The opening or open notes. */
    public final void drawDialog(final SpriteBatch batch, final float alpha) {
        drawPanel(batch, alpha);
    }

    public final boolean isDialogAt(final int screenX, final int screenY) {
        return isHeaderAt(screenX, screenY);
    }

    public final boolean isButtonAt(final int screenX, final int screenY) {
        return isPanelAt(screenX, screenY);
    }

    /** Whether the point lies on the back button. */
    public final boolean isBackButtonAt(final int screenX, final int screenY) {
        int[] bb = this.layoutBackButton();
        // Half-open test: points on the right and bottom edges lie outside the button.
        return screenX >= bb[0] && screenX < bb[0] + bb[2]
                && screenY >= bb[1] && screenY < bb[1] + bb[3];
    }

    public final boolean isHeaderAt(final int screenX, final int screenY) {
        // Same half-open test, against the header rectangle.
        return screenX >= this.headerX
                && screenX < this.headerX + this.headerWidth
                && screenY >= this.headerY
                && screenY < this.headerY + this.headerHeight;
    }

    public final boolean isPanelAt(final int screenX, final int screenY) {
        return screenX >= this.panelX
                && screenX < this.panelX + this.panelWidth
                && screenY >= this.panelY
                && screenY < this.panelY + this.panelHeight;
    }

    /** Reload entries when the change-log resource changed; rebuild the view. */
    public final void refreshNotes() {
        // Same bundle check as drawWhatsNew, so either entry point picks up a language change.
        if (LanguageManager.bundleVersion != PatchNotes.lastVersion) {
            PatchNotes.cachedFile = PatchNotes.findChangelog("patchnotes/0.70/", GameSettings.getInstance().language);
            PatchNotes.lastVersion = LanguageManager.bundleVersion;
        }
        // Files are compared by identity; when the file is unchanged, the current view and its
        // scroll state are kept.
        if (PatchNotes.cachedFile == this.notes) return;
        // The old view is disposed before it is dropped. A file with no items leaves listView
        // null, so drawPanel falls back to the hand-drawn entries.
        if (this.listView != null) this.listView.dispose();
        this.listView = null;
        this.notes = PatchNotes.cachedFile;
        this.scrollReset = false;
        if (this.notes != null) {
            ListView lv = new ListView(this.notes);
            if (!lv.model.items.isEmpty()) {
                this.listView = lv;
                // Layout happens here only once the content area has a width; at zero width the
                // new view is left without a layout.
                if (this.contentWidth > 0) {
                    lv.layout(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
                }
            }
        }
    }
}
