/*
 * Lays out and draws one tutorial hint card per call, using the card position and size from the
 * previous call to animate. It measures the message, sizes a card inside the vertical band between
 * the menu bar and the bottom edge, and picks a spot around the target that avoids the target and
 * any open side panel. It then eases the card toward that spot and draws the arrow, card, header,
 * step bar, typed-out text, icon and progress line. Callers supply alpha, typeProgress,
 * fullTextShown and icon. The results go back into the panel, arrow and smoothing fields, and the
 * first call snaps the card into place.
 */
package ru.nortarex.david.cgs.game;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.util.MathUtil;
import app.render2.GlyphLayoutCache;
import app.ui.DiplomacyPanel3;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;

import ru.nortarex.david.cgs.menus.MainMenu;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public final class ControlPanel {
    /**
     * panelX/panelY hold the smoothed position of the last drawn card and panelWidth/panelHeight
     * its size. arrowX/arrowY are the target centre clamped to at least 18 dimen inside the
     * unsmoothed card bounds.
     */
    public float panelX, panelY, panelWidth, panelHeight, arrowX, arrowY;
    public final app.math.FloatPair dragStartPos = new app.math.FloatPair(), lastPos = new app.math.FloatPair();
    public final Rectangle targetRect = new Rectangle(), clipRect = new Rectangle();
    public boolean active = false;
    public float pulse = 0f;
    public float alpha = 0f;
    /**
     * Read as elapsed reveal time: it is multiplied by characters per second for the typewriter
     * effect and also drives the action-line blink; nothing here advances it.
     */
    public float typeProgress = 0f;
    /**
     * When true the whole message is drawn at once and typeProgress no longer limits it.
     */
    public boolean fullTextShown = false;
    /**
     * Length of the last drawn message; stays -1 until a hint with text has been drawn.
     */
    public int textLength = -1;
    public final app.math.FloatPair smoothedPos = new app.math.FloatPair();
    /**
     * While false the next draw places the card directly at its computed spot instead of easing
     * toward it.
     */
    public boolean initialized = false;

    // contextual tutorial hint state
    public Analytics step = null;
    /**
     * Reused scratch rectangle: holds each candidate placement during the search, then the final
     * unsmoothed card bounds.
     */
    public final Rectangle boundsRect = new Rectangle();
    /**
     * Target grown by 18 dimen on every side; placements are scored by how much they cover this
     * area.
     */
    public final Rectangle targetHighlightRect = new Rectangle();
    /**
     * Reused to hold the open side panel's full-height column that the card tries not to cover.
     */
    public final Rectangle unitRect = new Rectangle();
    public int arrowSide = -1; // 0=top 1=right 2=bottom 3=left -1=none
    /**
     * Drawn beside the text only when the wrapped text is at least 1.6 line heights tall and the
     * desired text width exceeds 240 dimen.
     */
    public com.badlogic.gdx.graphics.Texture icon = null;

    public int highlightIndex = -1;
    public final HintPanel panel;

    /**
     * Sets up the HintPanel with start time 0, speed 1.2, a disabled style and an empty queue;
     * drawTutorialHint never reads it.
     */
    public ControlPanel() {
        panel = new HintPanel();
        panel.startTime = 0;
        panel.speed = 1.2f;
        panel.style = new HintPanel.HintStyle();
        panel.style.enabled = false;
        panel.texture = new ShapeRenderer();
    }

    /**
     * Falls back to 13 scaled units when the font is not loaded; used for the header height and
     * the action-line height.
     */
    public static float fontLineHeight() {
        return UiDraw.font != null ? UiDraw.font.getLineHeight() : UiDraw.dimen(13);
    }

    /**
     * Area of the intersection, or 0 when the rectangles only touch or are apart. Example:
     * (0,0,10,10) and (5,5,10,10) give x = 10-5 = 5, y = 5, area 25.
     */
    public static float overlapArea(Rectangle a, Rectangle b) {
        float x = Math.min(a.x + a.width, b.x + b.width) - Math.max(a.x, b.x);
        float y = Math.min(a.y + a.height, b.y + b.height) - Math.max(a.y, b.y);
        return (x <= 0 || y <= 0) ? 0f : x * y;
    }

    /**
     * Packs pixel i of a tightly packed byte array into an RGBA int with red in the top byte; for
     * bpp 3 alpha is forced to 255. With bpp 4, pixel 2 reads bytes 8 to 11.
     */
    public static int readPixel(byte[] p, int i, int bpp) {
        int pi = i * bpp;
        int a = bpp == 4 ? (p[pi + 3] & 255) : 255;
        return ((p[pi] & 255) << 24) | ((p[pi + 1] & 255) << 16) | ((p[pi + 2] & 255) << 8) | a;
    }

    // Tutorial hint card: header with title and step counter, step progress bar,
    // the typed-out message with an optional icon, and a progress/action line.
    public final void drawTutorialHint(SpriteBatch batch, Analytics tp, Rectangle target, MainMenu mm, MapScreen ui, int W, int H, boolean tapHint) {
        // Reset before the null-text return so callers see width 0 when no card was drawn.
        panelWidth = 0f;
        if (tp.text == null) return;
        TutorialManager tm = TutorialManager.getInstance();

        // Where the message may be placed (between the menu bar and the bottom edge).
        int topInset = UiDraw.topInset();
        float minY = topInset + UiDraw.dimen(6);
        float maxY = H - UiDraw.dimen(10);
        if (mm != null) {
            int barBottom = mm.getBarBottom();
            if (barBottom > 0) maxY = Math.min(maxY, barBottom - UiDraw.dimen(8));
        }
        // If the band is shorter than 80 dimen, it widens to almost the full screen and ignores
        // the menu bar, so the card always has room.
        if (maxY - minY < UiDraw.dimen(80)) {
            minY = UiDraw.dimen(4);
            maxY = H - UiDraw.dimen(4);
        }

        // Open side panel, which the message avoids covering where it can.
        Rectangle occupied = unitRect;
        boolean hasOccupied = false;
        if (ui != null) {
            DiplomacyPanel3 dp = ui.activePanel;
            if (dp != null && dp.visible) {
                occupied.set(dp.x, 0, dp.getWidth(), UiDraw.defaultHeight);
                hasOccupied = true;
            } else if (ui.upgradesMenu != null && ui.upgradesMenu.visible) {
                occupied.set(ui.upgradesMenu.x, 0, ui.upgradesMenu.width, UiDraw.defaultHeight);
                hasOccupied = true;
            } else if (ui.buildQueue != null && ui.buildQueue.visible) {
                occupied.set(ui.buildQueue.x, 0, ui.buildQueue.getWidth(), UiDraw.defaultHeight);
                hasOccupied = true;
            } else if (ui.chatLogPanel != null && ui.chatLogPanel.visible) {
                occupied.set(ui.chatLogPanel.x, 0, ui.chatLogPanel.width, UiDraw.defaultHeight);
                hasOccupied = true;
            } else if (ui.battlePanel != null && ui.battlePanel.visible) {
                occupied.set(ui.battlePanel.x, 0, ui.battlePanel.width, UiDraw.defaultHeight);
                hasOccupied = true;
            } else if (ui.buildPanel != null && ui.buildPanel.visible) {
                occupied.set(ui.buildPanel.x, 0, ui.buildPanel.width, UiDraw.defaultHeight);
                hasOccupied = true;
            } else if (ui.blurTool != null && ui.blurTool.visible && ui.conferenceState != null) {
                occupied.set(ui.blurTool.x, 0, ui.blurTool.width, UiDraw.defaultHeight);
                hasOccupied = true;
            } else if (ui.bannerPanel != null && ui.bannerPanel.visible) {
                occupied.set(ui.bannerPanel.x, 0, ui.bannerPanel.width, UiDraw.defaultHeight);
                hasOccupied = true;
            }
        }

        // Header title for the current step.
        String title = tm.currentStep == null ? LanguageManager.translate("tut_title_generic") : switch (tm.currentStep) {
            case "INTRO" -> LanguageManager.translate("tut_title_intro");
            case "TERRITORY_CAPTURE" -> LanguageManager.translate("tut_title_war");
            case "DIPLOMACY_OWN" -> LanguageManager.translate("tut_title_dip_own");
            case "DIPLOMACY_OTHER" -> LanguageManager.translate("tut_title_dip_other");
            case "TUTORIAL_COMPLETE" -> LanguageManager.translate("tut_title_complete");
            default -> LanguageManager.translate("tut_title_generic");
        };
        // Step number comes from the active tutorial's own ordered step list.
        int number = (tm.active && tm.stepIndex >= 0) ? Math.min(tm.stepIndex + 1, tm.steps.size()) : 0;
        int total = tm.active ? tm.steps.size() : 0;
        String stepLabel = total > 0 ? LanguageManager.format("tut_step_of", number, total) : "";

        String progress;
        progress = null;
        // War progress magnitude becomes a percentage capped at 25 and shown against 25, e.g.
        // progress -0.18 shows 18 of 25 and 0.4 shows 25 of 25.
        if (tp.onAlternate != null) {
            WarManager.War war = tp.onAlternate.owner.findFrontEntry();
            if (war != null) {
                int pct = Math.round(Math.abs(war.progress) * 100);
                progress = LanguageManager.format("tut_cap_push_progress", Math.min(pct, 25), 25);
            }
        }
        // After this chain progress is never null; placeholders are substituted by hand, and
        // without a count target the tap flag picks between the two prompts.
        if (progress == null) progress = tp.requiredCount > 0 ? LanguageManager.translate("tut_task_progress")
                                                            .replace("{0}", String.valueOf(tp.count))
                                                            .replace("{1}", String.valueOf(tp.requiredCount))
                                      : tapHint ? LanguageManager.translate("tut_action_hint") : LanguageManager.translate("tut_tap_continue");

        float padX = UiDraw.dimen(16), padY = UiDraw.dimen(10);
        float gap = Math.max(padY, (UiDraw.scaledFont != null ? UiDraw.scaledFont.getLineHeight() : UiDraw.dimen(18)) * 0.35f);
        float headerH = fontLineHeight() + UiDraw.dimen(10);
        float progressH = UiDraw.dimen(3);
        float textTop = UiDraw.dimen(9);
        float divider = 1f;
        float textBottom = UiDraw.dimen(7);
        // Space for the divider and action line is reserved only when there is progress text.
        float progressTextH = progress.isEmpty() ? 0f : (textTop + divider + textBottom + fontLineHeight());
        float maxW = W - UiDraw.dimen(24);
        // Near a target the card may be no wider than the larger free side beside it, but never
        // narrower than 40% of the screen. For W 1000, target x 700 and width 100, left is 676 and
        // right 176, so maxW = min(976, 676).
        if (target != null) {
            float targetMargin = UiDraw.dimen(24);
            float leftLimit = target.x - targetMargin;
            float rightLimit = W - (target.x + target.width) - targetMargin;
            float actionLimit = Math.max(Math.max(leftLimit, rightLimit), W * 0.40f);
            maxW = Math.min(maxW, actionLimit);
        }
        if (hasOccupied) {
            // A panel centred in the left half leaves room to its right; otherwise the room is to
            // its left. The cap applies only when at least 240 dimen remain.
            float availableRight = occupied.x + occupied.width / 2f < W / 2f
                ? W - (occupied.x + occupied.width) : occupied.x;
            if (availableRight >= UiDraw.dimen(240)) maxW = Math.min(maxW, availableRight - UiDraw.dimen(24));
        }
        float minW = UiDraw.dimen(180), maxDesiredW = UiDraw.dimen(420);
        final float iconSize = UiDraw.dimen(46);
        // Text width is clamped to 180..420 dimen; on narrow screens the 180 minimum can exceed
        // maxW minus padding.
        float desiredTextW = Math.max(minW, Math.min(maxDesiredW, maxW - padX * 2));
        float maxH = maxY - minY;
        float textH = 0f, wrappedTextW = 0f;
        float textScale = 1f;
        // the font's own scale, given back after each scaled measure and draw
        float fontScale = UiDraw.scaledFont != null ? UiDraw.scaledFont.getData().scaleX : 1f;
        // Shrink the text in up to three steps until the card fits vertically.
        for (int i = 0; i < 3; i++) {
            textScale = i == 0 ? 1f : i == 1 ? 0.88f : 0.76f;
            if (UiDraw.scaledFont != null) UiDraw.scaledFont.getData().setScale(textScale, textScale);
            UiDraw.glyphLayout.setText(UiDraw.scaledFont, tp.text, Color.WHITE,
                desiredTextW, Align.left, true);
            wrappedTextW = UiDraw.glyphLayout.width;
            textH = UiDraw.glyphLayout.height;
            if (UiDraw.scaledFont != null) UiDraw.scaledFont.getData().setScale(fontScale, fontScale);
            // Two 3-dimen borders, header, step bar, gap, text, action line and closing gap; this
            // is the same sum used for panelH.
            float neededH = UiDraw.dimen(3) * 2 + headerH + progressH + gap + textH + progressTextH + gap;
            if (neededH <= maxH) break;
        }
        float iconW = 0f, iconH = 0f;
        if (icon != null && textH >= (UiDraw.scaledFont != null ? UiDraw.scaledFont.getLineHeight() : UiDraw.dimen(18)) * 1.6f
                && desiredTextW > UiDraw.dimen(240)) {
            // Fit the icon into a square box, keeping its aspect ratio.
            float iconBox = Math.min(iconSize, textH);
            float iconScale = Math.min(iconBox / icon.getTextureData().getWidth(), iconBox / icon.getTextureData().getHeight());
            iconW = icon.getTextureData().getWidth() * iconScale;
            iconH = icon.getTextureData().getHeight() * iconScale;
        }
        float iconGap = iconW > 0 ? UiDraw.dimen(12) : 0f;
        // The card hugs the wrapped text, icon and padding, with a floor of 220 dimen unless maxW
        // is smaller.
        float panelW = Math.min(maxW, wrappedTextW + iconW + iconGap + padX * 2);
        panelW = Math.max(panelW, Math.min(maxW, UiDraw.dimen(220)));
        float panelH = UiDraw.dimen(3) * 2 + headerH + progressH + gap
            + textH + progressTextH + gap;
        if (panelH > maxH) panelH = maxH;
        panelWidth = panelW;
        panelHeight = panelH;

        float obstacleMargin = UiDraw.dimen(18);
        float finalX, finalY;
        arrowSide = -1;
        if (target != null) {
            targetHighlightRect.set(target.x - obstacleMargin, target.y - obstacleMargin,
                target.width + obstacleMargin * 2, target.height + obstacleMargin * 2);
            float gapPanel = obstacleMargin;
            float targetCenterX = target.x + target.width / 2f;
            float targetCenterY = target.y + target.height / 2f;
            // Candidate positions around the target: {x, y, arrow side}.
            float[][] placements = {
                {targetCenterX - panelW / 2f, target.y + target.height + gapPanel, 0f},
                {targetCenterX - panelW / 2f, target.y - gapPanel - panelH, 2f},
                {target.x + target.width + gapPanel, targetCenterY - panelH / 2f, 3f},
                {target.x - gapPanel - panelW, targetCenterY - panelH / 2f, 1f}
            };
            float bestScore = Float.MAX_VALUE, bestX = 0f, bestY = 0f;
            int bestSide = -1;
            // Each candidate is clamped 10 dimen inside the screen sides and into the band. Its
            // score is the area covering the target highlight and the side panel plus the distance
            // clamping moved it. The lowest score wins, ties keep the earlier candidate, and a
            // zero score ends the search.
            for (int i = 0; i < placements.length; i++) {
                float cx = placements[i][0], cy = placements[i][1];
                if (cx < UiDraw.dimen(10)) cx = UiDraw.dimen(10);
                else if (cx + panelW > W - UiDraw.dimen(10)) cx = Math.max(UiDraw.dimen(10), W - UiDraw.dimen(10) - panelW);
                if (cy < minY) cy = minY;
                else if (cy + panelH > maxY) cy = Math.max(minY, maxY - panelH);
                boundsRect.set(cx, cy, panelW, panelH);
                float overlap = overlapArea(boundsRect, targetHighlightRect);
                if (hasOccupied) overlap += overlapArea(boundsRect, occupied);
                float drift = Math.abs(cx - placements[i][0]) + Math.abs(cy - placements[i][1]);
                float score = overlap + drift;
                if (score < bestScore) {
                    bestScore = score;
                    bestX = cx;
                    bestY = cy;
                    bestSide = (int) placements[i][2];
                }
                if (score == 0f) break;
            }
            finalX = bestX;
            finalY = bestY;
            boundsRect.set(finalX, finalY, panelW, panelH);
            // The arrow is shown only when the chosen card does not cover the highlighted target.
            arrowSide = overlapArea(boundsRect, targetHighlightRect) == 0 ? bestSide : -1;
            arrowX = Math.max(boundsRect.x + UiDraw.dimen(18), Math.min(boundsRect.x + panelW - UiDraw.dimen(18), targetCenterX));
            arrowY = Math.max(boundsRect.y + UiDraw.dimen(18), Math.min(boundsRect.y + panelH - UiDraw.dimen(18), targetCenterY));
        } else {
            finalX = W / 2f - panelW / 2f;
            if (hasOccupied) {
                float centerX = occupied.x + occupied.width / 2f;
                // Without a target, a panel on the left centres the card between the panel's right
                // edge and W, at (x+width+W)/2. Otherwise it centres the card between 0 and the
                // panel's x.
                finalX = centerX < W / 2f ? (occupied.x + W + occupied.width) / 2f - panelW / 2f
                    : occupied.x / 2f - panelW / 2f;
            }
            finalY = (minY + maxY) / 2f - panelH / 2f;
            if (finalX < UiDraw.dimen(10)) finalX = UiDraw.dimen(10);
            else if (finalX + panelW > W - UiDraw.dimen(10)) finalX = Math.max(UiDraw.dimen(10), W - UiDraw.dimen(10) - panelW);
            if (finalY < minY) finalY = minY;
            else if (finalY + panelH > maxY) finalY = Math.max(minY, maxY - panelH);
            boundsRect.set(finalX, finalY, panelW, panelH);
        }
        if (!initialized) {
            smoothedPos.x = boundsRect.x;
            smoothedPos.y = boundsRect.y;
            initialized = true;
        } else {
            // dt·9 capped at 0.95 is eased by 1-(1-k)²; at dt 1/60, k goes 0.15 → 0.2775, the
            // blend factor passed to MathUtil.blend.
            float k = Math.min(AppContext.graphics.getDeltaTime() * 9f, 0.95f);
            k = 1f - (float) Math.pow(1f - k, 2);
            smoothedPos.x = MathUtil.blend(boundsRect.x, smoothedPos.x, k, smoothedPos.x);
            smoothedPos.y = MathUtil.blend(boundsRect.y, smoothedPos.y, k, smoothedPos.y);
        }
        // Everything below draws at the smoothed position, while arrowX/arrowY were clamped
        // against the unsmoothed bounds.
        finalX = smoothedPos.x;
        finalY = smoothedPos.y;
        panelX = finalX;
        panelY = finalY;
        float a = alpha;
        // Small directional marker on the card's edge, pointing at the target.
        if (arrowSide >= 0 && target != null) {
            int arrowLength = UiDraw.dimen(10);
            Color arrowColor = UiDraw.outlineColor;
            batch.setColor(arrowColor.r, arrowColor.g, arrowColor.b, a);
            // One-pixel lines shrink by 2 each step, from 2·arrowLength wide farthest from the
            // card to 2 wide beside its edge.
            for (int d = 0; d < arrowLength; d++) {
                int width = (arrowLength - d) * 2;
                switch (arrowSide) {
                    case 0 -> ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, (int)(arrowX - width / 2f), (int)(finalY - arrowLength + d), width, 1);
                    case 1 -> ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, (int)(finalX + panelW + arrowLength - d - 1), (int)(arrowY - width / 2f), 1, width);
                    case 2 -> ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, (int)(arrowX - width / 2f), (int)(finalY + panelH + arrowLength - d - 1), width, 1);
                    case 3 -> ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, (int)(finalX - arrowLength + d), (int)(arrowY - width / 2f), 1, width);
                }
            }
            batch.setColor(Color.WHITE);
        }
        // Card: shadow, outline and background.
        batch.setColor(0f, 0f, 0f, 0.45f * a);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, (int)(finalX + UiDraw.dimen(5)), (int)(finalY + UiDraw.dimen(5)), (int)panelW, (int)panelH);
        Color outlineColor = UiDraw.outlineColor;
        batch.setColor(outlineColor.r, outlineColor.g, outlineColor.b, a);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, (int)finalX, (int)finalY, (int)panelW, (int)panelH);
        int border = UiDraw.dimen(3);
        Color panelColor = UiDraw.panelColor;
        batch.setColor(panelColor.r, panelColor.g, panelColor.b, a);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, (int)(finalX + border), (int)(finalY + border), (int)(panelW - border * 2), (int)(panelH - border * 2));

        // Header bar with the step title and the step counter.
        float headerTop = finalY + border;
        Color headerColor = UiDraw.headerColor;
        batch.setColor(headerColor.r, headerColor.g, headerColor.b, a);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, (int)(finalX + border), (int)headerTop, (int)(panelW - border * 2), (int)headerH);
        if (UiDraw.font != null) {
            UiDraw.font.setColor(UiDraw.titleColor.r, UiDraw.titleColor.g, UiDraw.titleColor.b, a);
            // The title is fitted into the width left after the step label and 20 dimen of
            // padding; the label sits 8 dimen from the inner right edge.
            float stepWidth = stepLabel.isEmpty() ? 0f : GlyphLayoutCache.getTextWidth(UiDraw.font, stepLabel);
            float headerTextY = headerTop + (headerH - UiDraw.font.getCapHeight()) / 2;
            UiDraw.font.draw(batch, UiDraw.fitText(UiDraw.font, title, panelW - border * 2 - stepWidth - UiDraw.dimen(20)),
                    finalX + border + UiDraw.dimen(8), headerTextY);
            if (!stepLabel.isEmpty()) {
                    UiDraw.font.draw(batch, stepLabel,
                    finalX + border + (panelW - border * 2) - stepWidth - UiDraw.dimen(8), headerTextY);
            }
            UiDraw.font.setColor(Color.WHITE);
        }

        float progressTop = headerTop + headerH;
        batch.setColor(0f, 0f, 0f, 0.30f * a);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, (int)(finalX + border), (int)progressTop, (int)(panelW - border * 2), (int)progressH);
        if (total > 0) {
                // Fill fraction of the step bar from number and total; drawn only when the
                // tutorial is active.
                float percent = LayoutMath.clampQuotient(number, total, 1f, 0f);
            Color progressColor = UiDraw.progressColor;
            batch.setColor(progressColor.r, progressColor.g, progressColor.b, a);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, (int)(finalX + border), (int)progressTop, (int)((panelW - border * 2) * percent), (int)progressH);
        }
        batch.setColor(Color.WHITE);

        String visible = tp.text;
        textLength = visible.length();
        if (!fullTextShown) {
            int shown;
            if (textLength <= 0) {
                shown = 0;
            } else {
                // Typewriter reveal: the number of shown characters grows with typeProgress.
                float cps = Math.max(90f, textLength / 1.6f);
                shown = (int)(typeProgress * cps);
            }
            // The string is cut only while characters remain hidden; Math.max keeps a negative
            // typeProgress from producing a negative index.
            if (shown < textLength) visible = visible.substring(0, Math.max(0, shown));
        }
        float textX = finalX + padX + iconW + iconGap, textY = progressTop + progressH + gap;
        // Redrawn at the scale chosen in the fit loop so the wrapped height matches textH.
        if (UiDraw.scaledFont != null) UiDraw.scaledFont.getData().setScale(textScale, textScale);
        UiDraw.scaledFont.setColor(UiDraw.textColor.r, UiDraw.textColor.g, UiDraw.textColor.b, a);
        UiDraw.scaledFont.draw(batch, visible, textX, textY,
            Math.max(1f, panelW - padX * 2f - iconW - iconGap), Align.left, true);
        UiDraw.scaledFont.setColor(Color.WHITE);
        if (UiDraw.scaledFont != null) UiDraw.scaledFont.getData().setScale(fontScale, fontScale);
        if (iconW > 0) {
            // The icon bobs by up to 4 dimen, with one cycle every 2π·1.2 ≈ 7.5 seconds.
            float floatY = textY + (float) Math.sin(System.currentTimeMillis() / 1200.0) * UiDraw.dimen(4);
            batch.setColor(1f, 1f, 1f, 0.90f * a);
            batch.draw(icon, finalX + padX, floatY, iconW, iconH);
            batch.setColor(Color.WHITE);
        }

        if (!progress.isEmpty() && UiDraw.font != null) {
            // The divider sits textTop below the text, and the label is drawn at divider plus
            // textBottom.
            float actionY = textY + textH + textTop;
            float actionBottom = actionY + divider + textBottom;
            Color accentForAction = UiDraw.accentColor;
            batch.setColor(accentForAction.r, accentForAction.g, accentForAction.b, 0.80f * a);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, (int)(finalX + padX), (int)actionY, (int)(panelW - padX * 2), (int)divider);
            boolean hasRequiredCount = tp.requiredCount > 0;
                Color actionColor = hasRequiredCount ? UiDraw.activeColor : UiDraw.inactiveColor;
            // Count tasks show a steady active colour; prompts blink between 0.24 and 1.0 alpha
            // following typeProgress.
            float blink = hasRequiredCount ? 1f : 0.62f + (float) Math.sin(typeProgress * 3.2f) * 0.38f;
            UiDraw.font.setColor(actionColor.r, actionColor.g, actionColor.b, a * blink);
            UiDraw.font.draw(batch, UiDraw.fitText(UiDraw.font, progress, panelW - padX * 2),
                    finalX + padX, actionBottom);
            UiDraw.font.setColor(Color.WHITE);
        }
    }

}
