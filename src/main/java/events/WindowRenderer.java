/*
 * Draws a configurable event window (background, border, accent bar and positioned elements such
 * as images, a country flag, dividers, text, a scrollable description and a grid of option
 * buttons) through a sprite batch. Call layout first: it turns the style's percentage values into
 * pixel rectangles in elementBounds and optionBounds, fixes the scale factor, and measures the
 * description text. Call draw afterwards: it reads those cached rectangles and paints each element
 * in list order. Nested scissor clipping is kept on clipStack; every pushClip is paired with a
 * popClip, and the outermost pop turns scissoring off.
 */
package events;

import app.core.Budget;
import app.core.LayoutUtil;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.Texture;
import app.util.MathUtil;
import app.util.ParcelZipUtil;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import app.ui.CardData;

/**
 * Holds mutable public state that the caller sets (style, card, session, options, flags) before
 * calling layout and draw; one instance is reused across frames.
 */
public final class WindowRenderer {
    public EventLayout style;
    public Event card;
    /**
     * Supplies the country tag for "flag" elements; when it is null, no flag is looked up and a
     * placeholder may be drawn instead.
     */
    public CountryState session;
    /**
     * Prefix handed to EventImageCache.loadImage when image elements are resolved.
     */
    public String basePath = "";
    /**
     * Option count drives the button grid in layout; draw never reads past options.size(), even
     * when optionBounds is longer.
     */
    public final ArrayList<EventOption> options = new ArrayList<EventOption>();

    /**
     * When true, empty text and missing images, flags or options are drawn as faint labelled boxes
     * instead of being skipped.
     */
    public boolean showPlaceholders = false;
    /**
     * When true, elements marked invisible are still drawn, at alpha 0.28.
     */
    public boolean showHidden = false;

    /**
     * Ratio of the layout width to UiDraw.screenWidth, set in layout; every dp value passes
     * through scaled() with it.
     */
    public float scale = 1f;
    public int windowX;
    public int windowY;
    public int windowWidth;
    public int windowHeight;
    /**
     * One rectangle {x, y, w, h} per style element, at the same index as style.elements; it is
     * empty until layout succeeds.
     */
    public final ArrayList<int[]> elementBounds = new ArrayList<int[]>();
    /**
     * One button rectangle per option, in option order, built only for "options" elements.
     */
    public final ArrayList<int[]> optionBounds = new ArrayList<int[]>();
    /**
     * Index of the first "description" element, or -1; textHeight is its laid-out text height and
     * textMaxHeight the space inside its padding, so their difference is how far the text
     * overflows.
     */
    public int descriptionIndex = -1;
    public float textHeight = 0f;
    public float textMaxHeight = 0f;

    /**
     * Scratch colour reused by most draw calls, so its value is only meaningful right after it is
     * set.
     */
    public final Color drawColor = new Color();
    /**
     * Window accent colour, rebuilt at the start of each draw; it feeds the top accent bar,
     * element accent bars and the default option button colour.
     */
    public final Color baseColor = new Color();
    /**
     * Stack of already-intersected scissor rectangles; the top entry is the clip in force.
     */
    public final ArrayList<int[]> clipStack = new ArrayList<int[]>();

    /**
     * dim is an optional {x, y, w, h} area dimmed behind the window; hover and pressed are option
     * indices (-1 for none); scrollY shifts only the description text.
     */
    public void draw(SpriteBatch batch, int[] dim, int hover, int pressed, float scrollY) {
        if (style == null) {
            return;
        }

        // Reset every frame so an accent colour from an earlier card does not carry over when the
        // current card has none or an unparsable one.
        baseColor.set(0.55f, 0.42f, 0.22f, 1f);
        if (card != null && card.accentColor != null && card.accentColor.length() >= 6) {
            Color accent = parseColor(card.accentColor, null);
            if (accent != null) {
                baseColor.set(accent);
            }
        }
        if (dim != null && style.vignette > 0f) {
            batch.setColor(0f, 0f, 0f, style.vignette * 1f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, dim[0], dim[1], dim[2], dim[3]);
            batch.setColor(Color.WHITE);
        }

        // Only "iron" and "flat" paint a background; any other windowStyle leaves the area behind
        // the window showing.
        if ("iron".equals(style.windowStyle)) {
            batch.setColor(1f, 1f, 1f, 1f);
            UiDraw.drawIronPanel(batch, windowX, windowY, windowWidth, windowHeight);
        } else if ("flat".equals(style.windowStyle)) {
            Color bg = parseColor(style.bgColor, UiDraw.panelBgColor);
            drawColor.set(bg.r, bg.g, bg.b, bg.a * 1f);
            UiDraw.fillRect(batch, windowX, windowY, windowWidth, windowHeight, drawColor);
        }
        if (style.borderWidth > 0) {
            Color br = parseColor(style.borderColor, UiDraw.panelBorderColor);
            drawColor.set(br.r, br.g, br.b, br.a * 1f);
            drawBorder(windowX, windowY, windowWidth, windowHeight, scaled(style.borderWidth), drawColor, batch);
        }
        if (style.accentBar) {
            // Accent bar is inset by 4 dp on every side and is at least 1 pixel tall, even at very
            // small scales.
            int m = scaled(4);
            int h = Math.max(1, scaled(6));
            drawColor.set(baseColor.r, baseColor.g, baseColor.b, 1f);
            batch.setColor(drawColor);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, windowX + m, windowY + m, windowWidth - 2 * m, h);
            batch.setColor(Color.WHITE);
        }

        // Everything the elements draw is clipped to the window rectangle; the matching popClip
        // comes after the element loop.
        pushClip(batch, windowX, windowY, windowWidth, windowHeight);

        for (int ei = 0; ei < style.elements.size(); ei++) {
            EventElement element = style.elements.get(ei);
            int[] b = getElementBounds(ei);
            // A null rectangle means layout has not produced bounds for this index (for example
            // layout was skipped or elements were added since), so the element is skipped.
            if (b == null) {
                continue;
            }
            float a = 1f;
            if (!element.visible) {
                if (!showHidden) {
                    continue;
                }
                a = 0.28f;
            }

            int ex = b[0];
            int ey = b[1];
            int ew = b[2];
            int eh = b[3];

            Color bg = parseColor(element.bgColor, null);
            if (bg != null) {
                drawColor.set(bg.r, bg.g, bg.b, bg.a * a);
                UiDraw.fillRect(batch, ex, ey, ew, eh, drawColor);
            }

            if (element.accentBar > 0) {
                Color ac = parseColor(element.accentColor, baseColor);
                drawColor.set(ac.r, ac.g, ac.b, a);
                batch.setColor(drawColor);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, ex, ey, ew, Math.max(1, scaled(element.accentBar)));
                batch.setColor(Color.WHITE);
            }

            if (element.borderWidth > 0) {
                Color bc = parseColor(element.borderColor, UiDraw.lineColor);
                drawColor.set(bc.r, bc.g, bc.b, bc.a * a);
                drawBorder(ex, ey, ew, eh, scaled(element.borderWidth), drawColor, batch);
            }

            // Content box is the element rectangle shrunk by padding on each side, never narrower
            // or shorter than 1 pixel.
            int pad = scaled(element.padding);
            int cx = ex + pad;
            int cy = ey + pad;
            int cw = Math.max(1, ew - 2 * pad);
            int ch = Math.max(1, eh - 2 * pad);

            if ("image".equals(element.kind)) {
                // A non-empty imageOverride wins over the card's image for the element's slot;
                // with no card the name is empty.
                String img = element.imageOverride != null && !element.imageOverride.isEmpty()
                        ? element.imageOverride
                        : (card != null ? card.imageForSlot(element.imageSlot) : "");
                Texture tex = EventImageCache.loadImage(basePath, img);
                if (tex == null) {
                    if (showPlaceholders) {
                        drawPlaceholder(batch, cx, cy, cw, ch, a, LanguageManager.get("evla_ph_image"));
                    }
                } else {
                    float sx;
                    float sy;
                    // fit 2 stretches each axis on its own, fit 1 uses the smaller ratio so the
                    // whole image fits, and any other value uses the larger ratio so the box is
                    // covered. For a 200x100 box and a 400x400 texture, fit 1 gives 0.25 on both
                    // axes and fit default gives 0.5, which overflows the box height.
                    switch (element.fit) {
                    case 2:
                        sx = (float) cw / tex.getWidth();
                        sy = (float) ch / tex.getHeight();
                        break;
                    case 1:
                        sx = sy = Math.min((float) cw / tex.getWidth(), (float) ch / tex.getHeight());
                        break;
                    default:
                        sx = sy = Math.max((float) cw / tex.getWidth(), (float) ch / tex.getHeight());
                        break;
                    }
                    int dw = MathUtil.roundScaled(tex.getWidth(), sx, 1);
                    int dh = MathUtil.roundScaled(tex.getHeight(), sy, 1);
                    int dx = LayoutUtil.centerIn(cw, dw, 2, cx);
                    int dy = LayoutUtil.centerIn(ch, dh, 2, cy);
                    // Clipping to the content box is only needed when the scaled image is larger
                    // than the box, which happens with the cover mode.
                    boolean clip = dw > cw || dh > ch;
                    if (clip) {
                        pushClip(batch, cx, cy, cw, ch);
                    }
                    batch.setColor(1f, 1f, 1f, a);
                    // Drawn with a negative height to flip the image vertically.
                    batch.draw(tex, dx, dy + dh, dw, -dh);
                    batch.setColor(Color.WHITE);
                    if (clip) {
                        popClip(batch);
                    }
                }
            } else if ("flag".equals(element.kind)) {
                LazyTexture flag = null;
                // Any exception during the tag or flag lookup is treated as "no flag", so a
                // placeholder can be shown instead of the frame failing.
                try {
                    String tag = session != null ? session.getTag() : null;
                    if (tag != null) {
                        flag = ImageManager.getImage(CountryFlagManager.getInstance().getFlag(tag, Color.GRAY));
                    }
                } catch (Exception ignored) {
                    flag = null;
                }
                if (flag == null) {
                    if (showPlaceholders) {
                        drawPlaceholder(batch, cx, cy, cw, ch, a, LanguageManager.get("evla_ph_flag"));
                    }
                } else {
                    flag.ensureLoaded();
                    // Flag keeps its aspect ratio: the factor is the smaller of width-fit and
                    // height-fit, and the result is centred in the content box.
                    float fs = (float) cw / flag.width;
                    flag.ensureLoaded();
                    fs = Math.min(fs, (float) ch / flag.height);
                    flag.ensureLoaded();
                    int aw = Math.max(1, Math.round(flag.width * fs));
                    flag.ensureLoaded();
                    int ah = MathUtil.roundScaled(flag.height, fs, 1);
                    batch.setColor(1f, 1f, 1f, a);
                    flag.draw(batch, cx + (cw - aw) / 2, LayoutUtil.centerIn(ch, ah, 2, cy), aw, ah);
                    batch.setColor(Color.WHITE);
                }
            } else if ("divider".equals(element.kind)) {
                Color dc = parseColor(element.textColor, UiDraw.lineColor);
                drawColor.set(dc.r, dc.g, dc.b, dc.a * a);
                // Divider fills the full element rectangle, ignoring padding, and uses textColor
                // as its colour.
                UiDraw.fillRect(batch, ex, ey, ew, Math.max(1, eh), drawColor);
            } else if ("options".equals(element.kind)) {
                // Empty optionBounds means layout found no options, so at most a placeholder is
                // drawn.
                if (optionBounds.isEmpty()) {
                    if (showPlaceholders) {
                        int[] ob = null;
                        // Searches for this element's own index by identity; the first element
                        // with the same reference supplies the placeholder rectangle, which spans
                        // the whole element rather than the padded box.
                        for (int ei2 = 0; ei2 < style.elements.size(); ei2++) {
                            if (style.elements.get(ei2) == element) {
                                ob = getElementBounds(ei2);
                                break;
                            }
                        }
                        if (ob != null) {
                            drawPlaceholder(batch, ob[0], ob[1], ob[2], ob[3], a, LanguageManager.get("evla_ph_options"));
                        }
                    }
                } else {
                    Color oc = parseColor(element.optionColor, null);
                    BitmapFont bmFont = getFont(element);

                    // Fonts are shared objects, so the current scale is saved here and restored
                    // after the loop.
                    float prevScale = bmFont.getData().scaleX;
                    for (int bi = 0; bi < optionBounds.size(); bi++) {
                        if (bi >= options.size()) {
                            break;
                        }
                        int[] ob = optionBounds.get(bi);
                        Color bgCol = new Color();
                        if (oc != null) {
                            bgCol.set(oc.r, oc.g, oc.b, a);
                        } else {
                            // With no optionColor, buttons use the window accent darkened to 55
                            // percent.
                            bgCol.set(baseColor.r * 0.55f, baseColor.g * 0.55f, baseColor.b * 0.55f, a);
                        }
                        // Hover highlight only shows when no button is pressed, so a press does
                        // not light up a different hovered button.
                        if (hover == bi && pressed == -1) {
                            bgCol.lerp(Color.WHITE, 0.18f);
                        }
                        // Pressed button is drawn inset by 2 dp (at least 1 pixel), and its border
                        // and label move by the same inset.
                        int pressInset = (pressed == bi) ? Math.max(1, scaled(2)) : 0;
                        UiDraw.drawButton(ob[0], ob[1], ob[2], ob[3], pressInset, bgCol, batch);
                        Color obc = parseColor(element.optionBorderColor, null);
                        if (obc != null) {
                            drawColor.set(obc.r, obc.g, obc.b, obc.a * a);
                            UiDraw.strokeRect(batch, ob[0] + pressInset, ob[1] + pressInset, ob[2], ob[3], drawColor);
                        }
                        String label = options.get(bi).text == null ? "" : options.get(bi).text.get();
                        if (label.isEmpty()) {
                            // Options with no text get the localized "btn_ok" label so a button is
                            // never blank.
                            label = LanguageManager.get("btn_ok");
                        }
                        // Label colour falls back from optionTextColor to textColor and finally to
                        // white.
                        Color txt = parseColor(element.optionTextColor, parseColor(element.textColor, Color.WHITE));

                        bmFont.getData().setScale(scale * element.fontScale, scale * element.fontScale);
                        UiDraw.glyphLayout.setText(bmFont, label);
                        int tx = LayoutMath.centered(ob[2], (int) UiDraw.glyphLayout.width, 2, ob[0], pressInset);
                        int ty = LayoutMath.centered(ob[3], (int) UiDraw.glyphLayout.height, 2, ob[1], pressInset);
                        drawColor.set(txt.r, txt.g, txt.b, 1f * a);
                        bmFont.setColor(drawColor);
                        bmFont.draw(batch, UiDraw.glyphLayout, tx, ty);
                        bmFont.setColor(Color.WHITE);
                    }

                    bmFont.getData().setScale(prevScale, prevScale);
                }
            } else if ("description".equals(element.kind)) {
                // Only description elements follow scrollY; other text elements are drawn with no
                // offset.
                drawText(batch, element, cx, cy, cw, ch, a, scrollY);
            } else if (element.isText()) {
                drawText(batch, element, cx, cy, cw, ch, a, 0f);
            }
        }

        popClip(batch);
        batch.setColor(Color.WHITE);
    }

    /**
     * Lays out the element text with wrapping at the content width, and clips to the content box
     * only when the laid-out text is taller than that box.
     */
    public void drawText(SpriteBatch batch, EventElement element, int cx, int cy, int cw, int ch, float a, float scrollY) {
        String txt = getText(element);
        if (txt.isEmpty()) {
            return;
        }
        BitmapFont font = getFont(element);
        Color tc = parseColor(element.textColor, UiDraw.textColor);
        drawColor.set(tc.r, tc.g, tc.b, tc.a * a);

        // Font scale is shared state, so it is saved here and restored at the end.
        float prevScale = font.getData().scaleX;
        font.getData().setScale(scale * element.fontScale, scale * element.fontScale);
        UiDraw.glyphLayout.setText(font, txt, 0, txt.length(), drawColor, cw, getAlignFlags(element), element.wrap, (String) null);
        boolean clip = UiDraw.glyphLayout.height > ch;
        if (clip) {
            pushClip(batch, cx, cy, cw, ch);
        }

        if (element.shadow) {
            // Main colour is copied before the shadow pass because drawColor could be changed
            // while the shadow layout is built.
            Color tc2 = new Color(drawColor);
            Color sc = new Color(0f, 0f, 0f, 0.45f * a);
            // Shadow uses the same layout rebuilt in translucent black and drawn 1 dp (at least 1
            // pixel) down and right; the layout is then rebuilt in the text colour for the main
            // pass.
            UiDraw.glyphLayout.setText(font, txt, 0, txt.length(), sc, cw, getAlignFlags(element), element.wrap, (String) null);
            font.draw(batch, UiDraw.glyphLayout, cx + Math.max(1, scaled(1)), cy - scrollY + Math.max(1, scaled(1)));
            drawColor.set(tc2);
            UiDraw.glyphLayout.setText(font, txt, 0, txt.length(), drawColor, cw, getAlignFlags(element), element.wrap, (String) null);
        }
        // Subtracting scrollY moves the text up as the scroll value grows; the clip hides what
        // leaves the box.
        font.draw(batch, UiDraw.glyphLayout, cx, cy - scrollY);

        if (clip) {
            popClip(batch);
        }

        font.getData().setScale(prevScale, prevScale);
    }

    /**
     * Faint filled box with a thin border and a centred label, all scaled by the element alpha.
     */
    public void drawPlaceholder(SpriteBatch batch, int x, int y, int w, int h, float a, String label) {
        drawColor.set(1f, 1f, 1f, 0.06f * a);
        UiDraw.fillRect(batch, x, y, w, h, drawColor);
        drawColor.set(1f, 1f, 1f, 0.3f * a);
        drawBorder(x, y, w, h, Math.max(1, scaled(1)), drawColor, batch);

        // Label scale never goes below 0.5 so the text stays readable in small layouts.
        float labelScale = Math.max(0.5f, scale * 0.9f);
        UiDraw.uiFont.getData().setScale(labelScale, labelScale);
        drawColor.set(1f, 1f, 1f, 0.55f * a);
        UiDraw.drawCenteredText(x + w / 2, y + h / 2, drawColor, batch, label);
        // Restores uiFont to scale 1, not to its earlier scale.
        UiDraw.uiFont.getData().setScale(1f, 1f);
    }

    /**
     * Computes all cached rectangles for the given available area; on a null style or a
     * non-positive size it leaves everything cleared, so draw then shows only the window frame.
     */
    public void layout(int x, int y, int width, int height) {
        elementBounds.clear();
        optionBounds.clear();
        descriptionIndex = -1;
        textHeight = 0f;
        textMaxHeight = 0f;
        if (style == null || width <= 0 || height <= 0) {
            return;
        }
        float fw = width;
        // Scale is the available width over the screen width; a full-screen layout gives 1.
        scale = fw / Math.max(1, UiDraw.screenWidth);
        // Minimum sizes are in dp, scaled, and never larger than the available area.
        int minW = Math.min(width, Math.round(UiDraw.dp(style.minWidth) * scale));
        int minH = Math.min(height, Math.round(UiDraw.dp(style.minHeight) * scale));
        windowWidth = MathUtil.roundScaled(fw, style.widthPct, minW);
        float fh = height;
        windowHeight = MathUtil.roundScaled(fh, style.heightPct, minH);
        windowWidth = Math.min(windowWidth, width);
        windowHeight = Math.min(windowHeight, height);
        windowX = LayoutUtil.percentOf(fw, style.centerXPct, x) - windowWidth / 2;
        windowY = LayoutUtil.percentOf(fh, style.centerYPct, y) - windowHeight / 2;
        // Keep the window inside the available area.
        windowX = Math.max(x, Math.min(width + x - windowWidth, windowX));
        // Example: x=0, width=800, windowWidth=400 and a computed windowX of 500 give min(400,
        // 500) = 400, so the right edge lands exactly at 800.
        windowY = Math.max(y, Math.min(y + height - windowHeight, windowY));

        for (int ei = 0; ei < style.elements.size(); ei++) {
            int[] bounds = new int[4];
            EventElement element = style.elements.get(ei);
            // Element positions and sizes are percentages of the window, not of the available
            // area; width and height go through roundScaled with 1 as the last argument.
            int ex = bounds[0] = LayoutUtil.percentOf(windowWidth, element.x, windowX);
            int ey = bounds[1] = LayoutUtil.percentOf(windowHeight, element.y, windowY);
            int ew = MathUtil.roundScaled(windowWidth, element.w, 1);
            bounds[2] = ew;
            int eh = MathUtil.roundScaled(windowHeight, element.h, 1);
            bounds[3] = eh;
            elementBounds.add(bounds);

            if ("options".equals(element.kind)) {
                // Columns start as one per option; optionColumns > 0 caps that, otherwise a
                // non-horizontal element stacks everything in one column.
                int columns = Math.max(1, options.size());
                int pad = scaled(element.padding);
                int gap = scaled(element.gap);
                int cx = ex + pad;
                int cy = ey + pad;
                int cw = Math.max(1, ew - pad * 2);
                int ch = Math.max(1, eh - pad * 2);
                if (element.optionColumns > 0) {
                    columns = Math.min(element.optionColumns, columns);
                } else if (!element.horizontal) {
                    columns = 1;
                }
                int count = options.size();
                int optionH;
                // A positive optionHeight fixes the button height in dp; otherwise the height is
                // shared out from the content height in the grid step below.
                if (element.optionHeight > 0) {
                    optionH = Math.max(1, scaled(element.optionHeight));
                } else {
                    optionH = 0;
                }
                int optionAlign = element.optionAlign;
                if (count > 0) {
                    int cols = Math.max(1, Math.min(columns, count));
                    // Example: 5 options with optionColumns 3 give cols=3 and rows=2, with the
                    // second row holding 2 buttons.
                    int rows = LayoutMath.divCeil(count, cols, 1, cols);
                    int optionW = Math.max(1, LayoutMath.cellSize(cols, 1, gap, cw, cols));
                    if (optionH <= 0) {
                        optionH = Math.max(1, LayoutMath.cellSize(rows, 1, gap, ch, rows));
                    }
                    // Total block height is rows times button height plus the gaps between rows;
                    // alignment only applies when that block is shorter than the content box.
                    int totalH = (rows - 1) * gap + optionH * rows;
                    if (totalH < ch) {
                        if (optionAlign == 1) {
                            cy = LayoutUtil.centerIn(ch, totalH, 2, cy);
                        } else if (optionAlign == 2) {
                            // Align 2 pushes the block by the unused height so it ends at the far
                            // edge of the content box; align 1 centres it and other values leave
                            // it at the start.
                            cy += ch - totalH;
                        }
                    }
                    for (int oi = 0; oi < count; oi++) {
                        int[] ob = new int[4];
                        int col = oi % cols;
                        int row = oi / cols;
                        // The last row may hold fewer options; it is centered horizontally.
                        int inRow = Math.min(cols, count - row * cols);
                        // Each row's horizontal start is the content x plus half of the space the
                        // row's buttons and gaps leave unused, then columns step by width plus
                        // gap.
                        ob[0] = MathUtil.gridPos(optionW, gap, col, (cw - ((inRow - 1) * gap + optionW * inRow)) / 2 + cx);
                        ob[1] = MathUtil.gridPos(optionH, gap, row, cy);
                        ob[2] = optionW;
                        ob[3] = optionH;
                        optionBounds.add(ob);
                    }
                }
            } else if ("description".equals(element.kind) && descriptionIndex < 0) {
                descriptionIndex = ei;
                int pad2 = scaled(element.padding) * 2;
                textMaxHeight = Math.max(1, eh - pad2);
                BitmapFont font = getFont(element);
                float prevScale = font.getData().scaleX;
                // Measurement must use the same font, scale, width, alignment and wrap as
                // drawText, or textHeight would not match what is drawn.
                font.getData().setScale(element.fontScale * scale, element.fontScale * scale);
                String txt = getText(element);
                UiDraw.glyphLayout.setText(font, txt, 0, txt.length(), Color.WHITE, Math.max(1, ew - pad2),
                        getAlignFlags(element), element.wrap, (String) null);
                textHeight = UiDraw.glyphLayout.height;
                font.getData().setScale(prevScale, prevScale);
            }
        }
    }

    /**
     * Title and description come from the card, other kinds from the element's own text; with
     * showPlaceholders an empty result becomes a localized placeholder, and the method never
     * returns null.
     */
    public String getText(EventElement element) {
        String txt = "";
        if ("title".equals(element.kind)) {
            txt = card != null && card.title != null ? card.title.get() : "";
            if (txt.isEmpty() && showPlaceholders) {
                txt = LanguageManager.get("evla_ph_title");
            }
        } else if ("description".equals(element.kind)) {
            txt = card != null && card.description != null ? card.description.get() : "";
            if (txt.isEmpty() && showPlaceholders) {
                txt = LanguageManager.get("evla_ph_desc");
            }
        } else {
            txt = element.text == null ? "" : element.text.get();
            if (txt.isEmpty() && showPlaceholders) {
                txt = LanguageManager.get("evla_ph_text");
            }
        }
        return txt == null ? "" : txt;
    }

    /**
     * Maps align 1 to 1 and align 2 to 16; every other value, including 0 and unknown ones, gives
     * 8. The result is passed as the horizontal alignment to the glyph layout.
     */
    public static int getAlignFlags(EventElement element) {
        switch (element.align) {
        case 1:
            return 1;
        case 2:
            return 16;
        default:
            return 8;
        }
    }

    /**
     * Font 3 falls back to titleFont when extraFont is not set; any value other than 0, 2 or 3
     * gives defaultFont.
     */
    public static BitmapFont getFont(EventElement element) {
        switch (element.font) {
        case 2:
            return UiDraw.titleFont;
        case 3:
            return UiDraw.extraFont != null ? UiDraw.extraFont : UiDraw.titleFont;
        case 0:
            return UiDraw.uiFont;
        default:
            return UiDraw.defaultFont;
        }
    }

    /**
     * Accepts 6 or 8 hex digits with an optional leading '#'; six digits get full alpha appended.
     * "#abc" fails the length check and "#12345" fails after the '#' is removed; both, and any
     * parse exception, return the fallback, which may be null.
     */
    public static Color parseColor(String value, Color fallback) {
        if (value == null || value.length() < 6) {
            return fallback;
        }
        try {
            String s = value.startsWith("#") ? value.substring(1) : value;
            if (s.length() == 6) {
                s = s + "ff";
            }
            if (s.length() != 8) {
                return fallback;
            }
            return Color.valueOf(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Returns null instead of throwing for an index that layout did not produce.
     */
    public int[] getElementBounds(int index) {
        if (index < 0 || index >= elementBounds.size()) {
            return null;
        }
        return elementBounds.get(index);
    }

    /**
     * Converts a dp value to pixels at the current layout scale; 0 is passed as the last argument
     * to roundScaled.
     */
    public int scaled(int value) {
        return MathUtil.roundScaled(UiDraw.dp(value), scale, 0);
    }

    /**
     * Each new clip is intersected with the current one, so nested clips can only shrink. Example:
     * (0,0,100,100) then (50,50,100,100) gives (50,50,50,50); rectangles that do not overlap give
     * zero width or height.
     */
    public void pushClip(SpriteBatch batch, int x, int y, int w, int h) {
        int[] rect = { x, y, w, h };
        if (!clipStack.isEmpty()) {
            // Intersect with the current clip rectangle.
            int[] prev = (int[]) LayoutUtil.fromEnd(clipStack, 1);
            int l = Math.max(prev[0], x);
            int b = Math.max(prev[1], y);
            int r = Math.min(prev[0] + prev[2], x + w);
            int t = Math.min(prev[1] + prev[3], y + h);
            rect = new int[] { l, b, Math.max(0, r - l), Math.max(0, t - b) };
        }
        clipStack.add(rect);
        applyClip(batch, rect);
    }

    /**
     * Popping on an empty stack does nothing, so an extra pop is harmless.
     */
    public void popClip(SpriteBatch batch) {
        if (clipStack.isEmpty()) {
            return;
        }
        clipStack.remove(clipStack.size() - 1);
        if (clipStack.isEmpty()) {
            // Flushing first makes sprites already batched render under the old scissor before it
            // is turned off.
            batch.flush();
            // 3089 = GL_SCISSOR_TEST
            Budget.primaryStore.glDisable(3089);
        } else {
            applyClip(batch, (int[]) LayoutUtil.fromEnd(clipStack, 1));
        }
    }

    /**
     * Batched sprites are flushed before the scissor changes, otherwise they would be drawn with
     * the new rectangle.
     */
    public static void applyClip(SpriteBatch batch, int[] rect) {
        batch.flush();
        // 3089 = GL_SCISSOR_TEST
        Budget.primaryStore.glEnable(3089);
        // The scissor box has its origin at the bottom, so y is flipped.
        ParcelZipUtil.setScissor(rect[0], UiDraw.screenHeight - rect[1] - rect[3], rect[2], rect[3]);
    }

    /**
     * Draws four strips of thickness t along the rectangle's edges; the corners are drawn twice,
     * and a thickness of 0 or less draws nothing.
     */
    public static void drawBorder(int x, int y, int w, int h, int t, Color c, SpriteBatch batch) {
        if (t <= 0) {
            return;
        }
        batch.setColor(c);
        LazyTexture px = ImageManager.getImage(ImageAssets.pixelImage);
        px.draw(batch, x, y, w, t);
        px.draw(batch, x, y + h - t, w, t);
        px.draw(batch, x, y, t, h);
        px.draw(batch, x + w - t, y, t, h);
        batch.setColor(Color.WHITE);
    }
}
