/*
 * Lays out and draws rich-text tooltips with icons, colored text, tab-aligned columns, grouped
 * blocks and clickable links, and handles hover fade-in, fade-out and pinning. Callers invoke
 * show, showAtPointer or showAt each frame they want a tooltip. drawTooltip measures the text
 * through layoutFor, which caches the result, then draws the box and records where any links are.
 * A hover tooltip shown long enough, or one whose links the pointer moves onto, is pinned by
 * start; renderOverlay then redraws it every frame until the pointer leaves it. All state is kept
 * in static fields shared across frames, so drawing is expected to happen from a single render
 * thread.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.ScenarioFileResolver;
import app.editor.UiDraw;
import app.effects.FadeEffect;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Has only static state and members; the nested types hold the cached layout and the recorded link
 * rectangles.
 */
public class Tooltip {
    // Fade-out duration of a tooltip that is no longer requested.
    private static final float FADE = 0.09f;
    // Extra time a tooltip with links stays fully visible after its source stops requesting it.
    private static final float EXIT_DWELL = 0.45f;
    /**
     * Once a tooltip is pinned, requests from other sources are ignored for this many seconds
     * before the pin is released (see drawTooltip).
     */
    private static final float HOVER_DELAY = 0.3f;
    /**
     * Delay subtracted from the held time in appearAlpha; with zero, the fade-in starts on the
     * second consecutive request from the same key.
     */
    private static final float HOVER_DELAY_FAST = 0.0f;
    // Hover time after which a tooltip gets pinned.
    private static final float FADE_TOTAL = 3.9f;

    // Position of the fading-out tooltip that is still on screen.
    public static int anchorX;
    public static int anchorY;
    /**
     * Size of the last unpinned box. pendingBoxWidth includes the timer ring and
     * pendingContentWidth excludes it; pendingHeight includes padding. isOverPending and the
     * re-pinning calls reuse these values.
     */
    public static int pendingBoxWidth;
    public static int pendingHeight;
    public static int pendingContentWidth;
    /**
     * Position where the released pinned tooltip (stickyText) keeps fading out.
     */
    public static int stickyX;
    public static int stickyY;
    // Side panel the tooltip is placed beside when sideAnchored is set.
    public static int sideX;
    /**
     * show uses minBoundX as the top limit and boundsWidth as the height of the vertical range
     * that a side-anchored tooltip must stay within.
     */
    public static int minBoundX;
    public static int sideWidth;
    public static int boundsWidth;
    /**
     * Created lazily the first time a timer ring is drawn, then reused.
     */
    public static ShapeRenderer shapeRenderer;
    /**
     * Shared measuring object used by textWidth and layoutFor for plain text widths.
     */
    public static final com.badlogic.gdx.graphics.g2d.GlyphLayout measurer = new com.badlogic.gdx.graphics.g2d.GlyphLayout();

    // Pinned tooltip.
    public static String hoverText = null;
    /**
     * Box of the pinned tooltip; -1 until start sets it. Width and height come from start and
     * exclude the timer ring.
     */
    public static int hoverX = -1;
    public static int hoverY = -1;
    public static int hoverWidth = -1;
    public static int hoverHeight = -1;

    // Progress of the pin timer, in seconds.
    public static float fadeLevel = 0.0F;

    /**
     * isPinnedActive requires hoverText to be the very same String reference as lastText.
     * lastOwner is the owner, or the text when there is no owner, whose requests may update the
     * pin in place.
     */
    public static String lastText = null;
    public static Object lastOwner = null;
    /**
     * Time the pin was made; drawTooltip compares it against HOVER_DELAY.
     */
    public static long hoverStartTime = 0L;

    // Previously pinned tooltip that is fading out.
    public static String stickyText = null;
    public static long stickyStartTime = 0L;

    /**
     * renderOverlay resets this to false at the start of each frame, so a caller must set it,
     * along with sideX and sideWidth, in the same frame it calls show.
     */
    public static boolean sideAnchored = false;

    /**
     * Key and frame of the last pin-timer tick. The timer keeps counting only while the same key
     * is drawn on consecutive frames.
     */
    public static Object pendingOwner = null;
    public static long pendingFrame = -1L;

    /**
     * pinnedRegions is filled while sticky boxes (pinned or fading pinned) are drawn, and
     * hoverRegions for all other boxes. activeRegions points at one of them only while drawTooltip
     * runs.
     */
    public static final TooltipRegions pinnedRegions = new TooltipRegions();
    public static final TooltipRegions hoverRegions = new TooltipRegions();
    public static TooltipRegions activeRegions = null;
    /** The link regions of the pinned and of the hovered box, under the map input's names. */
    public static final TooltipRegions pinnedLinks = pinnedRegions;
    public static final TooltipRegions hoverLinks = hoverRegions;
    /**
     * True while the pointer is inside the box being drawn; drawRichText highlights links only
     * when it is set.
     */
    public static boolean pointerOver = false;

    // Icon tint palette, indexed by the color option of [I:index:color] tokens.
    public static final Color[] palette = {UiDraw.palette0, UiDraw.palette1, UiDraw.palette2, UiDraw.palette3,
            UiDraw.palette4, UiDraw.palette5, UiDraw.palette6, UiDraw.palette7, UiDraw.palette8, UiDraw.palette9,
            UiDraw.palette10, UiDraw.palette11, UiDraw.palette12};

    /**
     * One-entry memo for withIcon, keyed by source text and color index.
     */
    public static String cachedSource = null;
    public static int cachedColorIndex = -1;
    public static String cachedResult = null;

    /**
     * Key whose fade-in appearAlpha is timing, and when that key first appeared.
     */
    public static Object lastRawOwner = null;
    public static long lastOwnerTime = 0L;

    /**
     * Last frame in which an unpinned tooltip was requested, whether drawn or suppressed at zero
     * alpha. The fading copy waits until this frame is more than one frame old.
     */
    public static long hideFrame = -1L;

    // Last drawn unpinned tooltip, kept so it can fade out or be pinned later.
    public static String pendingText = null;
    public static float pendingAlpha = 0.0F;
    public static long pendingStart = 0L;
    /**
     * Set while renderOverlay redraws fading copies, so drawTooltip neither records them as
     * pending nor applies the pinned-owner rules to them.
     */
    public static boolean drawing = false;
    public static Object pendingOwnerObject = null;
    /**
     * Only tooltips containing links linger through EXIT_DWELL and can be pinned by moving the
     * pointer onto them.
     */
    public static boolean hasLinks = false;

    /**
     * Two layout slots filled round robin through cacheIndex, so two alternating tooltips both
     * stay cached.
     */
    public static final TooltipLayout[] layoutCache = new TooltipLayout[2];
    public static int cacheIndex = 0;
    /**
     * show writes the final x and y of the last tooltip here.
     */
    public static final int[] inputBuffer = new int[2];

    /**
     * Reused colors. scratchColor holds the current text color with alpha applied, and drawSegment
     * reads it.
     */
    public static final Color scratchColor = new Color();
    public static final Color scratchBlend = new Color();
    public static final Color scratchWhite = new Color();

    /**
     * Moves an active pin into the fading sticky slot at the same position. lastText is cleared
     * either way, so isPinnedActive becomes false even when nothing was pinned.
     */
    public static void releasePinned() {
        if (isPinnedActive()) {
            stickyText = hoverText;
            stickyX = hoverX;
            stickyY = hoverY;
            stickyStartTime = System.nanoTime();
            hoverText = null;
        }

        lastText = null;
        lastOwner = null;
    }

    /**
     * Called once per frame after normal UI drawing. Order matters: fading hover copy first, then
     * the pointer-leave check, then the fading released pin, and finally the live pin, so the
     * pinned box ends up on top.
     */
    /** renderOverlay under the name the settings screen calls it by. */
    public static void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        renderOverlay(batch);
    }

    public static void renderOverlay(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        sideAnchored = false;
        // The fading copy is drawn only once no unpinned tooltip has been requested for more than
        // one frame, i.e. after its source stopped calling show.
        if (pendingText != null && AppSupport.graphics.getFrameId() > hideFrame + 1L) {
            float age = secondsSince(pendingStart);
            // A linked tooltip whose source stopped asking becomes pinned if the pointer is over
            // it, so its links can be clicked.
            if (hasLinks && isOverPending()) {
                start(pendingText, pendingOwnerObject, anchorX, anchorY, pendingContentWidth, pendingHeight);
            } else {
                // Linked tooltips stay fully visible for EXIT_DWELL first. For example, 0.5 s
                // after the last request the age becomes 0.05 and progress is 0.05 / 0.09, about
                // 0.56.
                if (hasLinks) {
                    age = Math.max(0.0F, age - EXIT_DWELL);
                }
                float progress = age / FADE;
                if (progress >= 1.0F) {
                    pendingText = null;
                } else {
                    // Fade scales the alpha the copy had when last drawn; below 0.01 it is dropped
                    // early instead of being drawn invisibly.
                    float fade = (1.0F - FadeEffect.easeInCubic(progress)) * pendingAlpha;
                    if (fade <= 0.01F) {
                        pendingText = null;
                    } else {
                        drawing = true;
                        try {
                            drawTooltip(batch, pendingText, anchorX, anchorY, false, fade, null, true);
                        } finally {
                            drawing = false;
                        }
                    }
                }
            }
        }

        String current = hoverText;
        // This is a reference comparison: if hoverText was replaced by any String other than the
        // one start stored, the pin loses its owner binding.
        if (current == null || current != lastText) {
            lastText = null;
            lastOwner = null;
        }

        if (hoverText != null) {
            com.badlogic.gdx.backends.android.w_2 input = AppSupport.input;
            // When input.L is set and button 2 is not pressed, a pointer outside the pinned box
            // (edges inclusive) ends the pin. An active pin fades out; an inactive one vanishes at
            // once.
            if (input.justTouched() && !input.isButtonPressed(2)) {
                int mx = AppSupport.volatileCounterI;
                int my = AppSupport.volatileCounterJ;
                boolean inside = mx >= hoverX && mx <= hoverX + hoverWidth && my >= hoverY
                        && my <= hoverY + hoverHeight;
                if (!inside) {
                    if (isPinnedActive()) {
                        releasePinned();
                    } else {
                        hoverText = null;
                    }
                }
            }
        }

        if (stickyText != null) {
            // A released pin fades from full alpha over FADE and is then dropped.
            float progress = secondsSince(stickyStartTime) / FADE;
            if (progress >= 1.0F) {
                stickyText = null;
            } else {
                drawing = true;
                try {
                    drawTooltip(batch, stickyText, stickyX, stickyY, true, 1.0F - FadeEffect.easeInCubic(progress),
                            null, true);
                } finally {
                    drawing = false;
                }
            }
        }

        String pinned = hoverText;
        if (pinned != null) {
            // The pinned tooltip is drawn sticky at full alpha, so it records pinnedRegions and
            // never shows the timer ring.
            drawTooltip(batch, pinned, hoverX, hoverY, true, 1.0F, null, true);
        }
    }

    /**
     * Converts the nanoTime difference to seconds; for example, 450,000,000 ns gives 0.45.
     */
    public static float secondsSince(long startTime) {
        return (System.nanoTime() - startTime) / 1_000_000_000.0f;
    }

    /**
     * Row height is the font line height, or scaled(13) when there is no font, but never below
     * scaled(18), rounded up. A 16 px line height at scale 1 gives 18.
     */
    public static int rowHeight() {
        BitmapFont f = UiDraw.font;
        float lh = f != null ? f.getLineHeight() : UiDraw.scaled(13);
        return (int) Math.ceil(Math.max(lh, UiDraw.scaled(18)));
    }

    /**
     * Bold text is measured through UiDraw.measureText; other text goes through the shared
     * measurer. Both use UiDraw.font.
     */
    public static float textWidth(String str, boolean strong) {
        if (strong)
            return UiDraw.measureText(UiDraw.font, str);
        BitmapFont f = UiDraw.font;
        com.badlogic.gdx.graphics.g2d.GlyphLayout tl = measurer;
        tl.setText(f, str);
        return tl.width;
    }

    /**
     * Wraps the text in palette7 for good or palette9 for bad, closed by "[]", which openTagAt
     * treats as closing the color.
     */
    public static String colorize(String text, boolean good) {
        return (good ? UiDraw.colorTag(UiDraw.palette7) : UiDraw.colorTag(UiDraw.palette9)) + text + "[]";
    }

    /**
     * Zero, and also NaN (both comparisons fail), returns the text uncolored.
     */
    public static String colorBySign(String text, float value) {
        if (value > 0) {
            return colorize(text, true);
        } else if (value < 0) {
            return colorize(text, false);
        }
        return text;
    }

    /**
     * Puts the iconTag token after any leading [W], [H] or [S] markers, so layoutFor still finds
     * those markers at the line start. Negative index, null or empty text is returned unchanged.
     */
    public static String withIcon(int colorIndex, String s) {
        if (colorIndex < 0 || s == null || s.isEmpty())
            return s;

        // Repeated calls with the same text and index return the cached string without rebuilding
        // it.
        if (colorIndex == cachedColorIndex && (s == cachedSource || s.equals(cachedSource))) {
            return cachedResult;
        }

        int insertPos = 0;

        // Markers are skipped in any order. For "[W][H]Gold", insertPos becomes 6 and the icon
        // lands before "Gold".
        while (s.startsWith("[W]", insertPos) || s.startsWith("[H]", insertPos)
                || s.startsWith("[S]", insertPos)) {
            insertPos += 3;
        }

        String result;
        // Text that already has an icon at that spot, or that starts with a divider, is left as
        // is.
        if (s.startsWith("[I:", insertPos) || s.startsWith("[HR]", 0)) {
            result = s;
        } else {
            String iconToken = iconTag(colorIndex);
            result = s.substring(0, insertPos) + iconToken + s.substring(insertPos);
        }

        // The result is cached even when it is unchanged.
        cachedSource = s;
        cachedColorIndex = colorIndex;
        cachedResult = result;
        return result;
    }

    // Pins the fading tooltip when the pointer has moved onto it while another source asks for a tooltip.
    public static boolean pinPendingIfHovered(Object owner, String text) {
        // The fading copy is pinned only when it has links, belongs to another source, dates from
        // an earlier frame, is within EXIT_DWELL + FADE (0.54 s) of its last request, and lies
        // under the pointer.
        if (pendingText == null || !hasLinks) {
            return false;
        }
        // When the same source asks again, this returns false and the normal show path redraws it.
        if (owner != null ? owner == pendingOwnerObject : text.equals(pendingText)) {
            return false;
        }
        // A request already recorded in this frame means the pending copy is not left over from a
        // previous frame.
        if (AppSupport.graphics.getFrameId() <= hideFrame) {
            return false;
        }
        if (secondsSince(pendingStart) > EXIT_DWELL + FADE) {
            return false;
        }
        if (!isOverPending()) {
            return false;
        }
        start(pendingText, pendingOwnerObject, anchorX, anchorY, pendingContentWidth, pendingHeight);
        return true;
    }

    public static boolean isOverPinned(int sx, int sy) {
        // Only counts when pinnedRegions was filled this frame or the one before, so a pin that is
        // no longer drawn does not capture the pointer.
        if (hoverText == null || pinnedRegions.frameId < AppSupport.graphics.getFrameId() - 1L)
            return false;
        return sx >= hoverX && sx < hoverX + hoverWidth && sy >= hoverY && sy < hoverY + hoverHeight;
    }

    /**
     * Color falls back from the argument to iconColor and then to palette11. The tint is applied
     * around drawIconFitted and reset to white afterwards.
     */
    public static void drawIcon(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int iconIndex, int x, int y, int size,
            Color color) {
        if (iconIndex < 0 || size <= 0)
            return;
        if (color == null) {
            color = iconColor(iconIndex);
        }
        if (color == null) {
            color = UiDraw.palette11;
        }
        batch.setColor(UiDraw.iconTint(iconIndex, color, color.a * 1.0f));
        drawIconFitted(batch, iconIndex, x, y, size);
        batch.setColor(Color.WHITE);
    }

    // Draws the icon scaled to its opaque content bounds, which are computed once per image and cached.
    public static void drawIconFitted(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int iconIndex, int x, int y,
            int size) {
        // Content bounds are stored in handleMap under the resolved id as {x, y, width, height}.
        // An empty array means the image was already scanned and had no opaque content.
        LazyTexture tex = ImageManager.getResolved(iconIndex);
        Integer id = ImageManager.resolveId(iconIndex);
        int[] r;
        // Leaving the labeled block early skips the file scan when bounds are already cached; the
        // lock is held only for the map lookups, not during the scan.
        cached: {
            String path;
            synchronized (ImageManager.lock) {
                r = (int[]) ImageManager.handleMap.get(id);
                if (r != null) {
                    if (r.length == 0) {
                        r = null;
                    }
                    break cached;
                }
                path = (String) ImageManager.pathsById.get(id);
            }
            int[] found = null;
            if (path != null) {
                Pixmap bm = null;
                try {
                    // The path is tried as given and then with an "assets/" prefix.
                    FileHandle fh = ScenarioFileResolver.resolveFile(path);
                    if (!fh.exists())
                        fh = ScenarioFileResolver.resolveFile("assets/".concat(path));
                    if (fh.exists()) {
                        bm = new Pixmap(fh);
                        Pixmap bb = bm;
                        int w = bb.getWidth(), h = bb.getHeight();
                        // RGBA8888 pixels are read straight from the buffer; in a 10 px wide
                        // image, the alpha of pixel (2, 1) is byte (1 * 10 + 2) * 4 + 3 = 51.
                        // Other formats go through bb.J per pixel.
                        ByteBuffer bbuf = bm.getFormat() == Pixmap.Format.RGBA8888 ? bm.getPixels() : null;
                        int maxX = -1, minX = w, minY = h, maxY = -1;
                        for (int py = 0; py < h; py++)
                            for (int px = 0; px < w; px++) {
                                int a = (bbuf != null ? (int) bbuf.get((py * w + px) * 4 + 3) : bb.getPixel(px, py)) & 0xFF;
                                // Pixels with alpha under 24 of 255 are treated as empty, so faint
                                // edges do not widen the bounds.
                                if (a >= 24) {
                                    if (px < minX)
                                        minX = px;
                                    if (px > maxX)
                                        maxX = px;
                                    if (py < minY)
                                        minY = py;
                                    // Rows are scanned top to bottom, so the latest qualifying row
                                    // is always the largest y.
                                    maxY = py;
                                }
                            }
                        // For opaque pixels spanning x 3..12 and y 5..8, the result is {3, 5, 10,
                        // 4}; no opaque pixel leaves found null.
                        found = maxX < 0 ? null : new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
                    }
                } catch (Exception ignored) {
                    found = null;
                } finally {
                    if (bm != null)
                        bm.dispose();
                }
            }
            synchronized (ImageManager.lock) {
                // emptyInts stands for "scanned, nothing found", so the scan runs at most once per
                // id in the normal case.
                ImageManager.handleMap.put(id, found != null ? found : ImageManager.emptyInts);
                r = found;
            }
        }
        if (r != null && r[2] > 0 && r[3] > 0) {
            // The longer content side is scaled to 80% of size: a 40x20 content area at size 18
            // gets scale 0.36, about 14x7, placed inside the square through Align.place.
            float scale = size * 0.8f / Math.max(r[2], r[3]);
            int drawW = MathUtil.scaleToInt(r[2], scale, 1);
            int drawH = MathUtil.scaleToInt(r[3], scale, 1);
            tex.drawSubRegion(Align.place(size, drawW, 2, x), Align.place(size, drawH, 2, y), drawW, drawH, r[0], r[1],
                    r[2], r[3], batch);
            return;
        }
        // With no usable bounds, the whole texture is stretched to the square.
        tex.drawAtSize(batch, x, y, size, size);
    }

    /**
     * Like show, but it ignores side anchoring, skips the final clamp and passes allowTimer false,
     * so the pin timer never runs for these tooltips.
     */
    public static void showAtPointer(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, String spec, Object owner) {
        if (spec.trim().isEmpty())
            return;

        if (pinPendingIfHovered(owner, spec))
            return;

        int mx = AppSupport.volatileCounterI;
        int my = AppSupport.volatileCounterJ;
        int h = MathUtil.addGaps(12, 2, layoutFor(spec).height);
        int tipX = UiDraw.scaled(16) + mx;
        int tipY = UiDraw.scaled(16) + my;
        // When the box would run past the bottom edge, MathUtil.fitInside picks another y;
        // negative results are clamped to 0 at the call.
        if (tipY + h > UiDraw.screenHeight) {
            tipY = MathUtil.fitInside(16, my, h);
        }
        drawTooltip(batch, spec, tipX, tipY < 0 ? 0 : tipY, false, appearAlpha(owner, spec), owner, false);
    }

    // Draws one line of rich text: [I:index(:color)] icons, [L:target]...[/L] links and [#rrggbb] color tags.
    // `bold` draws through the header font path; `tintIcons` makes untinted icons use the current text color.
    public static void drawRichText(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, String text, float x, float y,
            Color baseColor, float alpha, boolean bold, boolean tintIcons) {
        if (text == null || text.isEmpty())
            return;

        int iconSize = UiDraw.scaled(18);
        int iconGap = UiDraw.scaled(4);
        float capHeight = UiDraw.font.getCapHeight();
        Color current = baseColor;
        scratchColor.set(baseColor.r, baseColor.g, baseColor.b, baseColor.a * alpha);

        float regionStart = 0;
        String regionTarget = null;
        String openColor = null;
        int pos = 0;
        boolean regionHot = false;

        // Each pass draws the plain text before the next [I:, [L: or [/L] tag, then handles that
        // tag. Other bracket text, such as color tags, is drawn as part of the plain chunks.
        while (pos < text.length()) {
            int tagStart = findMarkupStart(pos, text);
            int tagEnd = tagStart >= 0 ? text.indexOf(']', tagStart) : -1;

            // With no further tag, or a tag missing its ']', the rest is drawn and the loop ends.
            // x is only advanced when a link is open, so its underline reaches the end.
            if (tagStart < 0 || tagEnd < 0) {
                String tail = text.substring(pos);
                // openColor records a color tag left open by an earlier chunk; when it is set, the
                // chunk is passed through a_2.h with it before drawing.
                if (openColor != null)
                    tail = com.esotericsoftware.kryonet.a_2.h(openColor, tail);
                drawSegment(batch, tail, x, y, bold);
                if (regionTarget != null)
                    x = textWidth(tail, bold) + x;
                break;
            }

            if (tagStart > pos) {
                String plainChunk = text.substring(pos, tagStart);
                if (openColor != null)
                    plainChunk = com.esotericsoftware.kryonet.a_2.h(openColor, plainChunk);
                drawSegment(batch, plainChunk, x, y, bold);
                x += textWidth(plainChunk, bold);
                // Only the chunk just drawn is inspected, so openColor reflects a tag still open
                // at its end.
                openColor = openTagAt(plainChunk);
            }

            Color next;
            if (text.startsWith("[I:", tagStart)) {
                // For "[I:12:3]", end1 is the second ':' and the index is 12. Without a second ':'
                // inside the tag, the index runs to ']'.
                int sp = tagStart + 3;
                int end1 = text.indexOf(':', sp);
                if (end1 < 0 || end1 >= tagEnd)
                    end1 = tagEnd;
                int iconIndex = parseIndex(sp, end1, text);
                next = current;
                if (iconIndex >= 0) {
                    Color iconTint = null;
                    // Icons inside a link take the link color rather than their own tint.
                    if (regionTarget != null) {
                        iconTint = current;
                    } else {
                        int vtx = end1 + 1;
                        if (vtx < tagEnd) {
                            if (text.charAt(vtx) == '#') {
                                int h0 = end1 + 2;
                                int rgb = -1;
                                // Exactly six hex digits are accepted. "#FF8800" gives rgb
                                // 0xFF8800, so red 1.0, green 136/255 and blue 0. Any other length
                                // or digit leaves the tint unset.
                                if (tagEnd - h0 == 6) {
                                    rgb = 0;
                                    for (int j = h0; j < tagEnd; j++) {
                                        int d = Character.digit(text.charAt(j), 16);
                                        if (d < 0) {
                                            rgb = -1;
                                            break;
                                        }
                                        rgb = rgb << 4 | d;
                                    }
                                }
                                if (rgb >= 0) {
                                    iconTint = scratchWhite.set((rgb >> 16 & 0xFF) / 255.0F,
                                            (rgb >> 8 & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F, 1.0F);
                                }
                            } else {
                                // A decimal option selects a palette entry; out-of-range values
                                // fall through to the defaults.
                                int pi = parseIndex(vtx, tagEnd, text);
                                if (pi >= 0 && pi < palette.length) {
                                    iconTint = palette[pi];
                                }
                            }
                        }
                        if (iconTint == null) {
                            // Default order: the current text color when tintIcons is set, else
                            // iconColor, else the current color.
                            Color fallback = tintIcons ? current : null;
                            if (fallback == null) {
                                fallback = iconColor(iconIndex);
                            }
                            iconTint = fallback;
                        }
                    }
                    if (iconTint == null) {
                        iconTint = current;
                    }

                    batch.setColor(UiDraw.iconTint(iconIndex, iconTint, iconTint.a * alpha));
                    // The icon is centered on the cap height of the text baseline.
                    drawIconFitted(batch, iconIndex, (int) x, (int) (capHeight / 2.0F + y - iconSize / 2.0F),
                            iconSize);
                    batch.setColor(Color.WHITE);
                }
                // The advance happens even when the index is invalid, which is how the "[I:-1] "
                // prefix from layoutFor indents wrapped lines without drawing anything.
                x += (float) (iconSize + iconGap);

            } else if (text.startsWith("[L:", tagStart)) {
                // A new link closes the previous link's underline and region first.
                if (regionTarget != null)
                    drawLinkUnderline(batch, regionTarget, regionStart, x, y, capHeight, alpha, regionHot);
                regionTarget = text.substring(tagStart + 3, tagEnd);
                int labelStart = tagEnd + 1;
                // The label runs to the next [/L], or to the end of the text when there is none,
                // and its width sizes the hover test and the highlight.
                int closeIdx = text.indexOf("[/L]", labelStart);
                if (closeIdx < 0)
                    closeIdx = text.length();
                float segW = richTextWidth(text.substring(labelStart, closeIdx), bold);
                // Hover counts only when the pointer is in this tooltip's box, within scaled(3) of
                // the label horizontally and inside the row vertically.
                if (!pointerOver) {
                    regionHot = false;
                } else {
                    float lh = rowHeight();
                    float top = y - (lh - capHeight) / 2.0F;
                    float pxm = AppSupport.volatileCounterI;
                    float pym = AppSupport.volatileCounterJ;
                    regionHot = pxm >= x - UiDraw.scaled(3) && pxm < x + segW + UiDraw.scaled(3) && pym >= top
                            && pym < top + lh;
                }
                if (regionHot) {
                    int lh = rowHeight();
                    Color lc = UiDraw.linkColor;
                    // The hovered link gets a faint highlight at 16% of the link color.
                    batch.setColor(lc.r, lc.g, lc.b, 0.16F * alpha);
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, Math.round(x) - UiDraw.scaled(3),
                            Math.round(y - (lh - capHeight) / 2.0F), MathUtil.addGaps(3, 2, Math.round(segW)), lh);
                    batch.setColor(Color.WHITE);
                }
                // Text after the link tag is drawn in the link color until the link closes.
                next = UiDraw.linkColor;
                scratchColor.set(next.r, next.g, next.b, next.a * alpha);
                regionStart = x;

            } else {
                // Any other matched tag, i.e. [/L], ends the link region and returns to the base
                // color.
                if (regionTarget != null)
                    drawLinkUnderline(batch, regionTarget, regionStart, x, y, capHeight, alpha, regionHot);
                scratchColor.set(baseColor.r, baseColor.g, baseColor.b, baseColor.a * alpha);
                next = baseColor;
                regionTarget = null;
            }

            current = next;
            pos = tagEnd + 1;
        }

        // A link left open at the end of the line is still underlined and recorded.
        if (regionTarget != null)
            drawLinkUnderline(batch, regionTarget, regionStart, x, y, capHeight, alpha, regionHot);
    }

    /**
     * Bold text goes through UiDraw.drawText at rounded coordinates; plain text draws straight
     * from the font at the float position.
     */
    public static void drawSegment(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, String content, float x, float y,
            boolean bold) {
        if (content.isEmpty())
            return;
        Color color = scratchColor;
        if (bold) {
            UiDraw.drawText(batch, UiDraw.font, content, Math.round(x), Math.round(y), color);
        } else {
            UiDraw.font.setColor(color);
            UiDraw.font.draw(batch, content, x, y);
        }
    }

    /**
     * Without an owner, the text itself identifies the source for fade-in, pinning and the timer.
     */
    public static void show(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, String s) {
        show(batch, s, null);
    }

    /**
     * Places the tooltip near the pointer, or beside the side panel when sideAnchored is set,
     * clamps it onto the screen, and draws it with the fade-in alpha and the pin timer enabled.
     */
    public static void show(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, String s, Object owner) {
        if (s == null || s.trim().isEmpty())
            return;

        if (pinPendingIfHovered(owner, s))
            return;

        int mx = AppSupport.volatileCounterI;
        int my = AppSupport.volatileCounterJ;
        int[] bounds = inputBuffer;
        TooltipLayout layout = layoutFor(s);
        int height = MathUtil.addGaps(12, 2, layout.height);
        int width = MathUtil.addGaps(12, 2, (int) Math.ceil(layout.width));
        int x, y;
        if (sideAnchored) {
            // To the right of the panel with a scaled(8) gap, flipping to the left side when it
            // would overflow the screen.
            int panelGap = UiDraw.scaled(8);
            x = sideX + sideWidth + panelGap;
            if (x + width > UiDraw.screenWidth)
                x = sideX - panelGap - width;
            if (x < 0)
                x = 0;

            // Prefers the pointer minus a third of the height, clamped to the range. With my 300,
            // height 90, minBoundX 100 and boundsWidth 400, y = max(100, min(270, 410)) = 270.
            int preferred = my - height / 3;
            int top = minBoundX;
            y = Math.max(top, Math.min(preferred, boundsWidth + top - height));
        } else {
            x = UiDraw.scaled(16) + mx;
            y = UiDraw.scaled(16) + my;
            if (y + height > UiDraw.screenHeight) {
                y = MathUtil.fitInside(16, my, height);
            }
        }

        // Final clamp keeps the top on screen, and also the bottom when the box fits.
        if (y < 0)
            y = 0;
        int screenHeight = UiDraw.screenHeight;
        if (y + height > screenHeight)
            y = Math.max(0, screenHeight - height);

        bounds[0] = x;
        bounds[1] = y;
        drawTooltip(batch, s, x, y, false, appearAlpha(owner, s), owner, true);
    }

    /**
     * Draws at the given position keyed by the text. The timer is allowed, and drawTooltip still
     * shifts the box if it overflows.
     */
    public static void showAt(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, String s, int x, int y) {
        drawTooltip(batch, s, x, y, false, appearAlpha(null, s), null, true);
    }

    /**
     * Shared draw path. It applies the pinned-tooltip rules, suppresses invisible frames, shifts
     * the box onto the screen, runs the pin timer, records the pending copy, then draws the
     * shadow, frame, ring, group backgrounds and lines.
     */
    public static void drawTooltip(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, String s, int x, int y, boolean sticky,
            float alpha, Object owner, boolean allowTimer) {
        if (s == null || s.trim().isEmpty()) {
            return;
        }

        // These rules apply only to fresh unpinned requests while a tooltip is pinned; sticky
        // draws and fading copies skip them.
        if (!sticky && !drawing && hoverText != null) {
            if (isPinnedActive()) {
                Object ownerKey = (owner != null) ? owner : s;
                Object pinnedOwner = lastOwner;
                // A request from the pinned source, or with the same text, is absorbed by the pin
                // instead of drawing a second box.
                if (ownerKey == pinnedOwner || ownerKey.equals(pinnedOwner) || s.equals(hoverText)) {
                    AppSupport.graphics.getFrameId();
                    if (!s.equals(hoverText)) {
                        // Same source with new text: resize the pinned box in place.
                        TooltipLayout currentLayout = layoutFor(s);
                        hoverText = s;
                        lastText = s;
                        hoverWidth = MathUtil.addGaps(12, 2, (int) Math.ceil(currentLayout.width));
                        hoverHeight = MathUtil.addGaps(12, 2, currentLayout.height);

                        int screenWidth = UiDraw.screenWidth;
                        // A grown box is moved back with MathUtil.clampPos; its top-left otherwise
                        // stays where the pin was made.
                        if (hoverX + hoverWidth > screenWidth) {
                            hoverX = MathUtil.clampPos(16, screenWidth - hoverWidth, 0);
                        }
                        int screenHeight = UiDraw.screenHeight;
                        if (hoverY + hoverHeight > screenHeight) {
                            hoverY = MathUtil.clampPos(16, screenHeight - hoverHeight, 0);
                        }
                    }
                    return;
                }
                // Other sources are ignored during the first HOVER_DELAY after pinning, then the
                // pin is released and their tooltip draws normally.
                if (secondsSince(hoverStartTime) <= HOVER_DELAY) {
                    return;
                }
                releasePinned();
            } else if (s.equals(hoverText)) {
                return;
            }
        }

        // Near-zero alpha, such as the first frame from appearAlpha, draws nothing but still marks
        // the frame as requested, so the old fading copy does not reappear.
        if (!sticky && alpha <= 0.004f) {
            hideFrame = AppSupport.graphics.getFrameId();
            return;
        }

        // The box is content plus scaled(12) padding on each side, plus scaled(24) for the ring.
        // Content 200 wide at scale 1 gives w 224 and boxW 248.
        TooltipLayout layout = layoutFor(s);
        int pad = UiDraw.scaled(12);
        int contentW = (int) Math.ceil(layout.width);
        int padding = pad * 2;
        int w = contentW + padding;
        int boxH = layout.height + padding;

        // The pin timer ring is only shown for plain hover tooltips while nothing is pinned.
        boolean withTimer = !sticky && hoverText == null && allowTimer;
        int boxW = withTimer ? w + UiDraw.scaled(24) : w;
        int screenWidth = UiDraw.screenWidth;
        int screenHeight = UiDraw.screenHeight;

        // Overflowing boxes are pulled in to scaled(16) from the right or bottom edge, but never
        // past 0.
        if (x + boxW > screenWidth) {
            x = screenWidth - boxW - UiDraw.scaled(16);
            if (x < 0)
                x = 0;
        }
        if (y + boxH > screenHeight) {
            y = screenHeight - boxH - UiDraw.scaled(16);
            if (y < 0)
                y = 0;
        }

        Object ownerKey = (owner != null) ? owner : s;

        // Delta time adds up only while the same key is drawn in consecutive frames; a new key or
        // a skipped frame restarts it from 0.
        if (withTimer) {
            long frame = AppSupport.graphics.getFrameId();
            if (ownerKey.equals(pendingOwner) && frame <= pendingFrame + 1L) {
                fadeLevel = AppSupport.graphics.getDeltaTime() + fadeLevel;
                if (fadeLevel >= FADE_TOTAL) {
                    // After FADE_TOTAL seconds the tooltip is pinned in place without the ring
                    // width, and it is not drawn as a hover box this frame.
                    start(s, owner, x, y, boxW - UiDraw.scaled(24), boxH);
                    return;
                }
            } else {
                pendingOwner = ownerKey;
                fadeLevel = 0f;
            }
            pendingFrame = frame;
        }

        // The last unpinned request is remembered so renderOverlay can fade it out, or pin it,
        // once its source stops calling.
        if (!sticky && !drawing) {
            hideFrame = AppSupport.graphics.getFrameId();
            pendingText = s;
            anchorX = x;
            anchorY = y;
            pendingAlpha = alpha;
            pendingStart = System.nanoTime();
            pendingOwnerObject = owner;
            pendingBoxWidth = boxW;
            pendingHeight = boxH;
            pendingContentWidth = boxW - (withTimer ? UiDraw.scaled(24) : 0);
            // Any "[L:" in the text makes the tooltip linger and pinnable.
            hasLinks = s.contains("[L:");
        }

        // Link regions are rebuilt each time the box is drawn, and stamped with the frame so
        // targetAt ignores stale ones.
        TooltipRegions tipRegions = sticky ? pinnedRegions : hoverRegions;
        tipRegions.count = 0;
        tipRegions.frameId = AppSupport.graphics.getFrameId();
        tipRegions.alpha = alpha;
        int mx = AppSupport.volatileCounterI, my = AppSupport.volatileCounterJ;
        activeRegions = tipRegions;
        pointerOver = mx >= x && mx < x + boxW && my >= y && my < y + boxH;
        // Drop shadow offset by scaled(4), at 40% of the alpha.
        batch.setColor(0f, 0f, 0f, 0.4f * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, UiDraw.scaled(4) + x, UiDraw.scaled(4) + y,
                boxW, boxH);
        Color borderColor = sticky ? UiDraw.panelDark : UiDraw.panelLight;
        Color fillColor = UiDraw.panelBorder;
        UiDraw.drawFrame(alpha, x, y, boxW, boxH, UiDraw.scaled(2), fillColor, borderColor, batch);

        if (withTimer) {
            // The ring has radius scaled(8) near the top-right padding corner. Shape drawing
            // happens between batch.u() and batch.g().
            int glow = UiDraw.scaled(8);
            int gx = MathUtil.centerOffset(x, boxW, pad, glow);
            int gy = y + pad + glow;
            batch.end();
            if (Tooltip.shapeRenderer == null)
                Tooltip.shapeRenderer = new ShapeRenderer();
            AppSupport.primaryStore.glEnable(3042);
            AppSupport.primaryStore.glBlendFunc(770, 771);
            Tooltip.shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
            Tooltip.shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
            AppSupport.primaryStore.glLineWidth(2f);
            Color ring = UiDraw.panelLight;
            Tooltip.shapeRenderer.setColor(ring.r, ring.g, ring.b, 0.3f * alpha);
            float fx = gx;
            float fy = gy;
            float fr = glow;
            Tooltip.shapeRenderer.circle(fx, fy, fr);
            Tooltip.shapeRenderer.setColor(ring.r, ring.g, ring.b, alpha);
            // The arc grows clockwise from 270 degrees with the timer; 1.95 s of the 3.9 s gives
            // 180 degrees.
            float sweep = Math.min(1f, fadeLevel / FADE_TOTAL);
            if (sweep > 0f)
                Tooltip.shapeRenderer.arc(fx, fy, fr, 270.0f, sweep * 360.0f, 30);
            Tooltip.shapeRenderer.end();
            AppSupport.primaryStore.glLineWidth(1f);
            batch.begin();
        }

        int textX = x + pad;
        // Text stays clear of the ring area on the right, and columns are right-aligned against
        // textRight.
        int textRight = x + boxW - pad - (withTimer ? UiDraw.scaled(24) : 0);
        int lineHeight = layout.lineHeight;
        float capHeight = UiDraw.font.getCapHeight();
        int inset = UiDraw.pixelAligned(UiDraw.scaled(2));
        int bodyY = y + pad;

        for (int i = 0; i < layout.lines.size(); i++) {
            TooltipLine ln = layout.lines.get(i);

            // The first line of a [W] group draws the group background, sized by groupHeight from
            // layoutFor, with an accent strip on its left edge.
            if (ln.groupStart) {
                if (i > 0) {
                    // The gap before a group and the padding after it must match the additions in
                    // layoutFor, or text would overflow the measured box.
                    bodyY += UiDraw.scaled(4);
                }
                int bx = x + inset;
                int bw = boxW - inset * 2;
                int bh = ln.groupHeight;

                if (bw > 0 && bh > 0) {
                    Color track = UiDraw.trackColor;
                    batch.setColor(track.r, track.g, track.b, track.a * alpha);
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, bx, bodyY, bw, bh);
                    Color accent = UiDraw.palette9;
                    batch.setColor(accent.r, accent.g, accent.b, accent.a * alpha);
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, bx, bodyY,
                            Math.max(2, UiDraw.scaled(3)), bh);
                    batch.setColor(Color.WHITE);
                }
                bodyY = UiDraw.scaled(5) + bodyY;
            }

            int kind = ln.kind;
            if (kind == 3) {
                // Dividers take scaled(11) of height with the rule in its middle, drawn in two
                // halves.
                int rule = UiDraw.scaled(11);
                int ruleY = rule / 2 + bodyY;
                int ruleW = textRight - textX;

                if (ruleW > 0) {
                    Color divider = UiDraw.dividerColor;
                    Color tint = scratchBlend;
                    tint.set(divider.r, divider.g, divider.b, divider.a * alpha);
                    int lineThick = Math.max(1, UiDraw.scaled(1));
                    int halfL = ruleW / 2;
                    UiDraw.drawRect(batch, textX, ruleY, halfL, lineThick, tint, true);
                    UiDraw.drawRect(batch, textX + halfL, ruleY, ruleW - halfL, lineThick, tint, false);
                }
                bodyY += rule;
            } else if (kind == 4) {
                bodyY += UiDraw.scaled(6);
            } else {
                // Headers (kind 1) are bold and draw below their topGap; headers inside groups use
                // palette9 and tint their icons; secondary lines use palette10.
                int lineY = bodyY + ln.topGap;
                Color c;
                if (kind == 2) {
                    c = UiDraw.palette10;
                } else {
                    c = ln.grouped && kind == 1 ? UiDraw.palette9 : UiDraw.textColor;
                }
                boolean bodyBold = kind == 1;
                boolean tintIcons = ln.grouped && kind == 1;
                float ty = com.badlogic.gdx.scenes.scene2d.actions.a_2.a(lineHeight, capHeight, 2.0f, lineY);
                drawRichText(batch, ln.text, textX, ty, c, alpha, bodyBold, tintIcons);
                String[] columns = ln.columns;
                // Columns are drawn from right to left. In multi-column rows, rx steps by the
                // shared layout.columnWidths, whose index 0 is the rightmost column, plus
                // scaled(14), so columns line up across rows; a single column steps by its own
                // width.
                if (columns != null) {
                    int n = columns.length;
                    int last = n - 1;
                    float rx = textRight;
                    for (int ci = last; ci >= 0; ci--) {
                        boolean secondary = ln.columnSecondary[ci];
                        if (!ln.columns[ci].isEmpty()) {
                            drawRichText(batch, ln.columns[ci], rx - ln.columnWidths[ci], ty,
                                    secondary ? UiDraw.palette10 : c, alpha, bodyBold && !secondary, tintIcons);
                        }
                        rx -= (n == 1 ? ln.columnWidths[ci] : layout.columnWidths[last - ci]) + UiDraw.scaled(14);
                    }
                }
                bodyY = lineY + lineHeight;
            }

            // The end of a group adds scaled(5), plus scaled(4) when more lines follow, mirroring
            // the height pass in layoutFor.
            if (ln.groupEnd) {
                bodyY = UiDraw.scaled(5) + (i + 1 < layout.lines.size() ? UiDraw.scaled(4) : 0) + bodyY;
            }
        }

        // Regions are recorded only during drawTooltip. The font and batch colors are reset to
        // white for later drawing.
        activeRegions = null;
        BitmapFont font = UiDraw.font;
        Color white = Color.WHITE;
        font.setColor(white);
        batch.setColor(white);
    }

    // Underlines a link and records its clickable region in the active region set.
    public static void drawLinkUnderline(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, String target, float x0, float x1,
            float y, float capHeight, float alpha, boolean hot) {
        if (x1 <= x0)
            return;
        Color lc = UiDraw.linkColor;

        int thick = hot ? Math.max(2, UiDraw.scaled(2)) : Math.max(1, UiDraw.scaled(1));
        batch.setColor(lc.r, lc.g, lc.b, lc.a * alpha);
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        int left = Math.round(x0);
        int top = Math.round(y + capHeight + UiDraw.scaled(2));
        float span = x1 - x0;
        pixel.drawAtSize(batch, left, top, Math.round(span), thick);
        batch.setColor(Color.WHITE);
        if (activeRegions != null) {
            int lh = rowHeight();
            int ry = Math.round(y - (lh - capHeight) / 2f);
            TooltipRegions regions = activeRegions;
            int rx = Math.round(x0) - UiDraw.scaled(3);
            int rw = MathUtil.addGaps(3, 2, Math.round(span));
            int count = regions.count;
            // At most MAX links per tooltip are recorded; any further links are still drawn but
            // cannot be clicked.
            if (count < TooltipRegions.MAX) {
                regions.xs[count] = rx;
                regions.ys[count] = ry;
                regions.widths[count] = rw;
                regions.heights[count] = lh;
                regions.targets[count] = target;
                regions.count = count + 1;
            }
        }
    }

    /**
     * A new key returns 0 for its first frame and starts the clock; after that the alpha eases up
     * over 0.05 s.
     */
    public static float appearAlpha(Object owner, String text) {
        Object key = (owner != null) ? owner : text;
        if (!key.equals(lastRawOwner)) {
            lastRawOwner = key;
            lastOwnerTime = System.nanoTime();
            return 0;
        }
        float held = secondsSince(lastOwnerTime) - HOVER_DELAY_FAST;
        if (held <= 0)
            return 0;
        return FadeEffect.easeOut(held / 0.05F);
    }

    /** The names callers use for {@link #colorize}: good text green, bad text red. */
    public static String linkMarkup(String text, boolean good) {
        return colorize(text, good);
    }

    public static String wrapText(String text, boolean good) {
        return colorize(text, good);
    }

    /** A multiplier text coloured by the sign of its offset from 1.00. */
    public static String formatByAlignment(String text, int offset) {
        return colorBySign(text, offset);
    }

    public static String withColorPrefix(int colorIndex, String s) {
        return withIcon(colorIndex, s);
    }

    public static String colorPrefix(int colorIndex) {
        return iconTag(colorIndex);
    }

    public static String colorTag(Color c, int colorIndex) {
        return coloredIconTag(c, colorIndex);
    }

    public static String tintedIcon(Color c, int colorIndex) {
        return coloredIconTag(c, colorIndex);
    }

    public static void showWithOwner(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, String s, Object owner) {
        show(batch, s, owner);
    }

    /** An icon followed by a number, as a tooltip line starts: "[I:icon] value ". */
    public static String valueLine(int icon, int value) {
        return iconTag(icon) + value + " ";
    }

    public static String iconTag(int colorIndex) {
        return com.esotericsoftware.kryonet.a_2.g(colorIndex, "[I:", "] ");
    }

    /**
     * A palette color (matched by reference) becomes an index option, and any other color a
     * six-digit hex option. For example, a color (1, 0.5, 0) gives hex ff8000.
     */
    public static String coloredIconTag(Color c, int colorIndex) {
        if (c == null)
            return iconTag(colorIndex);
        for (int i = 0; i < palette.length; i++) {
            if (palette[i] == c)
                return "[I:" + colorIndex + ":" + i + "] ";
        }
        return Align.openTag(colorIndex, "[I:", ":#")
                .append(String.format("%02x%02x%02x", Math.round(c.r * 255) & 0xFF,
                        Math.round(c.g * 255) & 0xFF, Math.round(c.b * 255) & 0xFF))
                .append("] ").toString();
    }

    /**
     * Default tint per icon index for the known icon groups; any other index returns null, so
     * callers fall back to the text color.
     */
    public static Color iconColor(int iconIndex) {
        if (iconIndex < 0)
            return null;

        if (iconIndex == ImageAssets.menuAttachMoneyIcon || iconIndex == ImageAssets.goldIcon
                || iconIndex == ImageAssets.monetizationIcon || iconIndex == ImageAssets.paidIcon
                || iconIndex == ImageAssets.menuMoneyIcon || iconIndex == ImageAssets.paymentsIcon
                || iconIndex == ImageAssets.accountBalanceWalletIcon || iconIndex == ImageAssets.accountBalanceIcon
                || iconIndex == ImageAssets.receiptIcon || iconIndex == ImageAssets.percentIcon
                || iconIndex == ImageAssets.trophyIcon || iconIndex == ImageAssets.workspacePremiumIcon
                || iconIndex == ImageAssets.militaryTechIcon || iconIndex == ImageAssets.decoCastleIcon) {
            return UiDraw.palette0;
        }

        if (iconIndex == ImageAssets.skullIcon || iconIndex == ImageAssets.warIcon
                || iconIndex == ImageAssets.decoSwordsIcon || iconIndex == ImageAssets.singleSwordIcon
                || iconIndex == ImageAssets.warExhaustionIcon || iconIndex == ImageAssets.sabotageIcon
                || iconIndex == ImageAssets.aggressionIcon || iconIndex == ImageAssets.rivalsIcon
                || iconIndex == ImageAssets.proxyWarIcon || iconIndex == ImageAssets.ultimatumIcon
                || iconIndex == ImageAssets.trendingDownIcon || iconIndex == ImageAssets.gaugeTexture
                || iconIndex == ImageAssets.fireIcon || iconIndex == ImageAssets.whatshotIcon
                || iconIndex == ImageAssets.radiationIcon || iconIndex == ImageAssets.rocketLaunchIcon
                || iconIndex == ImageAssets.shieldIcon || iconIndex == ImageAssets.closeIcon
                || iconIndex == ImageAssets.singleSwordIcon) {
            return UiDraw.palette2;
        }

        if (iconIndex == ImageAssets.handshakeStatIcon || iconIndex == ImageAssets.handshakeIcon
                || iconIndex == ImageAssets.allianceIcon || iconIndex == ImageAssets.unionIcon
                || iconIndex == ImageAssets.nonAggressionIcon || iconIndex == ImageAssets.diploTruceIcon
                || iconIndex == ImageAssets.groupsIcon || iconIndex == ImageAssets.groupAddIcon
                || iconIndex == ImageAssets.peopleIcon || iconIndex == ImageAssets.manpowerIcon
                || iconIndex == ImageAssets.manpowerStatIcon || iconIndex == ImageAssets.personIcon
                || iconIndex == ImageAssets.navDiplomacyIcon || iconIndex == ImageAssets.globeIcon
                || iconIndex == ImageAssets.languageIcon || iconIndex == ImageAssets.flagIcon
                || iconIndex == ImageAssets.policeIcon || iconIndex == ImageAssets.recordVoiceOverIcon) {
            return UiDraw.palette3;
        }

        if (iconIndex == ImageAssets.trendingUpIcon || iconIndex == ImageAssets.charmHeartIcon
                || iconIndex == ImageAssets.mapStatIcon || iconIndex == ImageAssets.healingIcon
                || iconIndex == ImageAssets.checkIcon || iconIndex == ImageAssets.mapIcon) {
            return UiDraw.palette1;
        }

        if (iconIndex == ImageAssets.scienceIcon || iconIndex == ImageAssets.flaskIcon
                || iconIndex == ImageAssets.menuFlareIcon || iconIndex == ImageAssets.flareIcon
                || iconIndex == ImageAssets.psychologyIcon || iconIndex == ImageAssets.eduIcon
                || iconIndex == ImageAssets.accountTreeIcon || iconIndex == ImageAssets.churchIcon
                || iconIndex == ImageAssets.autoAwesomeIcon) {
            return UiDraw.palette4;
        }

        if (iconIndex == ImageAssets.factoryIcon || iconIndex == ImageAssets.constructionIcon
                || iconIndex == ImageAssets.hardwareIcon || iconIndex == ImageAssets.workerIcon
                || iconIndex == ImageAssets.warningIcon || iconIndex == ImageAssets.hourglassIcon
                || iconIndex == ImageAssets.timerIcon || iconIndex == ImageAssets.strengthIcon
                || iconIndex == ImageAssets.speedIcon || iconIndex == ImageAssets.campaignIcon) {
            return UiDraw.palette6;
        }

        if (iconIndex == ImageAssets.autorenewIcon || iconIndex == ImageAssets.linkIcon) {
            return UiDraw.palette5;
        }
        return null;
    }

    /**
     * Pinned means start stored this exact String in both fields; replacing hoverText with another
     * object breaks the link.
     */
    public static boolean isPinnedActive() {
        String pinned = hoverText;
        return pinned != null && pinned == lastText;
    }

    // Splits the text into wrapped lines and measures the box; the last two layouts are cached.
    public static TooltipLayout layoutFor(String source) {
        String s = source;
        // Wrap width is scaled(380) or 60% of the screen, whichever is smaller; a 500 px screen
        // gives 300.
        float maxWidth = Math.min(UiDraw.scaled(380), UiDraw.screenWidth * 0.6f);
        int lineHeight = rowHeight();
        TooltipLayout[] cache = layoutCache;
        // A cached layout is reused only if the font, wrap width, row height, font mode and text
        // all match, so a screen or font change rebuilds it.
        for (TooltipLayout c : cache) {
            if (c != null && c.font == UiDraw.font && c.maxWidth == maxWidth && c.lineHeight == lineHeight
                    && c.fontMode == UiDraw.fontMode() && source.equals(c.source))
                return c;
        }

        TooltipLayout layout = new TooltipLayout();
        layout.source = source;
        layout.maxWidth = maxWidth;
        layout.font = UiDraw.font;
        layout.lineHeight = lineHeight;
        layout.fontMode = UiDraw.fontMode();

        // Legacy hex color tags are mapped to the palette's color tags.
        if (source.indexOf("[#") >= 0) {
            StringBuilder st = null;
            int cp = 0, p = source.indexOf("[#");
            while (p >= 0) {
                int e = source.indexOf(']', p);
                if (e < 0)
                    break;
                String repl = null;
                // Only tags of exactly six hex digits qualify: "[#44FF44]" puts its ']' 8 after
                // the '['. Unmatched colors are kept as they are.
                if (e - p == 8) {
                    String hex = source.substring(p + 2, e);
                    if (hex.equalsIgnoreCase("44FF44") || hex.equalsIgnoreCase("88CC88"))
                        repl = UiDraw.colorTag(UiDraw.palette7);
                    else if (hex.equalsIgnoreCase("FF4444") || hex.equalsIgnoreCase("FF8888"))
                        repl = UiDraw.colorTag(UiDraw.palette9);
                    else if (hex.equalsIgnoreCase("FFAA55"))
                        repl = UiDraw.colorTag(UiDraw.palette8);
                    else if (hex.equalsIgnoreCase("AAAAAA"))
                        repl = UiDraw.colorTag(UiDraw.palette10);
                }
                if (repl != null) {
                    if (st == null)
                        st = new StringBuilder(source.length() + 16);
                    st.append(source, cp, p).append(repl);
                    cp = e + 1;
                }
                p = source.indexOf("[#", e + 1);
            }
            if (st != null)
                s = st.append(source, cp, source.length()).toString();
        }

        ArrayList<TooltipLine> lines = layout.lines;
        int from = 0;
        int len = s.length();
        // Splitting uses `from <= len`, so text ending in '\n' yields a final empty line, which
        // the blank cleanup later removes.
        while (from <= len) {
            int nl = s.indexOf('\n', from);
            if (nl < 0)
                nl = len;
            String logical = s.substring(from, nl);

            if (logical.endsWith("\r"))
                logical = com.esotericsoftware.kryonet.a_2.f(1, 0, logical);

            // [W] is removed before the [H] and [S] checks, so "[W][H]" gives a grouped header.
            boolean grouped = logical.startsWith("[W]");
            if (grouped)
                logical = logical.substring(3);

            String trimmed = logical.trim();

            if (trimmed.isEmpty()) {
                TooltipLine sp = new TooltipLine(4);
                sp.grouped = grouped;
                lines.add(sp);
            } else if (trimmed.equals("[HR]")) {
                TooltipLine dv = new TooltipLine(3);
                dv.grouped = grouped;
                lines.add(dv);
            } else {
                int kind;
                if (logical.startsWith("[H]")) {
                    logical = logical.substring(3);
                    kind = 1;
                } else if (logical.startsWith("[S]")) {
                    logical = logical.substring(3);
                    kind = 2;
                } else if (!trimmed.startsWith("--- [") || !trimmed.endsWith("] ---") || trimmed.length() <= 10) {
                    kind = 0;
                } else {
                    logical = trimmed.substring(5, trimmed.length() - 5).trim();
                    if (logical.endsWith(":"))
                        logical = logical.substring(0, logical.length() - 1).trim();
                    kind = 1;
                }

                int tab0 = logical.indexOf('\t');
                if (tab0 >= 0) {
                    // Tab-separated columns are right-aligned; an open color carries over to the next column.
                    TooltipLine row = new TooltipLine(kind);
                    row.grouped = grouped;
                    row.text = logical.substring(0, tab0);
                    // The limit -1 keeps empty trailing columns. "Attack\t+5\t[S]base" gives text
                    // "Attack" and columns "+5" and "base", the second marked secondary.
                    String[] cols = logical.substring(tab0 + 1).split(String.valueOf('\t'), -1);
                    row.columns = new String[cols.length];
                    row.columnSecondary = new boolean[cols.length];
                    String inherit = openTagAt(row.text);
                    for (int ci = 0; ci < cols.length; ci++) {
                        String col = cols[ci].trim();
                        if (col.startsWith("[S]")) {
                            col = col.substring(3);
                            row.columnSecondary[ci] = true;
                        } else if (inherit != null && !col.startsWith("[#")) {
                            col = inherit.concat(col);
                        }
                        row.columns[ci] = col;
                        inherit = openTagAt(col);
                    }
                    lines.add(row);
                } else {
                    BitmapFont f = UiDraw.font;
                    com.badlogic.gdx.graphics.g2d.GlyphLayout tl = measurer;
                    tl.setText(f, " ");
                    float spaceWidth = tl.width;

                    boolean startsWithI = logical.startsWith("[I:");
                    // Wrapping is greedy: words are added until the next one would pass maxWidth,
                    // and a single word wider than maxWidth still gets a line of its own.
                    String[] words = logical.split(" ");
                    StringBuilder currentLine = new StringBuilder();
                    boolean needsSeparator = false;
                    float currentLineWidth = 0f;

                    for (String word : words) {
                        float ww = richTextWidth(word, kind == 1);
                        float addedWidth = (currentLine.length() > 0 ? spaceWidth : 0f) + ww;

                        if (currentLine.length() > 0 && currentLineWidth + addedWidth > maxWidth) {
                            String lineText = currentLine.toString();
                            TooltipLine wrappedLine = new TooltipLine(kind);
                            wrappedLine.grouped = grouped;
                            wrappedLine.text = lineText;
                            lines.add(wrappedLine);

                            currentLine.setLength(0);
                            // "[I:-1] " draws nothing but advances like an icon, so continuation
                            // lines align after the leading icon; the width counted here mirrors
                            // that advance.
                            if (startsWithI) {
                                // Continuation lines are indented past the leading icon.
                                currentLine.append("[I:-1] ");
                                int iconOnly = UiDraw.scaled(18);
                                currentLineWidth = UiDraw.scaled(4) + iconOnly + spaceWidth;
                            } else {
                                currentLineWidth = 0f;
                            }

                            // A color or a link still open at the end of the finished line is
                            // reopened at the start of the next, so each line stays self-contained
                            // for drawRichText.
                            String openColor = openTagAt(lineText);
                            if (openColor != null)
                                currentLine.append(openColor);

                            int s0 = lineText.lastIndexOf("[L:");
                            int s0e;
                            String linkStart;
                            if (s0 >= 0 && lineText.indexOf("[/L]", s0) < 0
                                    && (s0e = lineText.indexOf(']', s0)) >= 0) {
                                linkStart = lineText.substring(s0, s0e + 1);
                            } else {
                                linkStart = null;
                            }
                            if (linkStart != null)
                                currentLine.append(linkStart);
                            needsSeparator = false;
                        }

                        // No space is added right after an opening link tag, or after a color tag
                        // of at most 11 characters that ends the line, so the next word attaches
                        // directly to its tag.
                        if (currentLine.length() > 0 && needsSeparator) {
                            int cl = currentLine.length();
                            if (cl != 0) {
                                int lastChar = cl - 1;
                                if (currentLine.charAt(lastChar) == ']') {
                                    // No space right after an opening link or color tag.
                                    int ls = currentLine.lastIndexOf("[L:");
                                    if (ls < 0 || currentLine.indexOf("]", ls) != lastChar) {
                                        int cc = currentLine.lastIndexOf("[#");
                                        if (cc < 0 || currentLine.indexOf("]", cc) != lastChar || cl - cc > 11) {
                                            currentLine.append(' ');
                                            currentLineWidth += spaceWidth;
                                        }
                                    }
                                } else {
                                    currentLine.append(' ');
                                    currentLineWidth += spaceWidth;
                                }
                            } else {
                                currentLine.append(' ');
                                currentLineWidth += spaceWidth;
                            }
                        }
                        currentLine.append(word);
                        currentLineWidth += ww;
                        needsSeparator = true;
                    }

                    TooltipLine ln = new TooltipLine(kind);
                    ln.grouped = grouped;
                    ln.text = currentLine.toString();
                    lines.add(ln);
                }
            }

            if (nl >= len)
                break;
            from = nl + 1;
        }

        // Drop blank lines at the edges and next to headers, dividers and other blanks.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).kind != 4)
                continue;
            boolean atEdge = (i == 0) || (i == lines.size() - 1);
            TooltipLine nxt = (i + 1 < lines.size()) ? lines.get(i + 1) : null;
            TooltipLine prev = (i > 0) ? lines.get(i - 1) : null;
            boolean besideBlockKind = (nxt != null && (nxt.kind == 4 || nxt.kind == 1 || nxt.kind == 3))
                    || (prev != null && (prev.kind == 3 || prev.kind == 4));
            if (atEdge || besideBlockKind)
                lines.remove(i);
        }

        // Drop spacers on the border between grouped and ungrouped lines.
        for (int i = lines.size() - 1; i >= 0; i--) {
            TooltipLine line = lines.get(i);
            if (line.kind != 4 && line.kind != 3)
                continue;
            TooltipLine nxt = (i + 1 < lines.size()) ? lines.get(i + 1) : null;
            TooltipLine prev = (i > 0) ? lines.get(i - 1) : null;
            boolean remove = line.grouped
                    ? prev == null || !prev.grouped || nxt == null || !nxt.grouped
                    : prev != null && prev.grouped || nxt != null && nxt.grouped;
            if (remove)
                lines.remove(i);
        }

        // Dividers left at the very start or end are removed.
        while (!lines.isEmpty() && lines.get(0).kind == 3)
            lines.remove(0);
        while (!lines.isEmpty() && ((TooltipLine) Align.fromEnd(lines, 1)).kind == 3)
            lines.remove(lines.size() - 1);

        int maxCols = 0;
        for (int i = 0; i < lines.size(); i++) {
            TooltipLine ln = lines.get(i);
            if (ln.kind == 3 || ln.kind == 4)
                continue;

            // Header text and non-secondary header columns are measured bold, as drawTooltip draws
            // them.
            boolean bold = ln.kind == 1;
            ln.width = ln.text.isEmpty() ? 0f : richTextWidth(ln.text, bold);
            if (ln.columns != null) {
                ln.columnWidths = new float[ln.columns.length];
                for (int ci = 0; ci < ln.columns.length; ci++) {
                    ln.columnWidths[ci] = ln.columns[ci].isEmpty() ? 0f
                            : richTextWidth(ln.columns[ci], bold && !ln.columnSecondary[ci]);
                }
                if (ln.columns.length >= 2) {
                    maxCols = Math.max(maxCols, ln.columns.length);
                }
            }
        }

        // Column widths counted from the right edge, shared by all multi-column rows.
        float[] colWidths = new float[maxCols];
        for (int i = 0; i < lines.size(); i++) {
            TooltipLine line = lines.get(i);
            if (line.columns != null && line.columns.length >= 2) {
                int n = line.columns.length;
                for (int j = 0; j < n; j++) {
                    colWidths[j] = Math.max(colWidths[j], line.columnWidths[n - 1 - j]);
                }
            }
        }
        layout.columnWidths = colWidths;

        int totalH = 0;
        TooltipLine groupOpener = null;
        float maxW = 0f;
        int i = 0;
        while (i < lines.size()) {
            TooltipLine line = lines.get(i);
            TooltipLine prev = i > 0 ? lines.get(i - 1) : null;
            i++;
            TooltipLine next = i < lines.size() ? lines.get(i) : null;

            boolean grouped = line.grouped;
            boolean opens = grouped && (prev == null || !prev.grouped);
            line.groupStart = opens;
            line.groupEnd = grouped && (next == null || !next.grouped);
            if (opens) {
                // A group opens with scaled(5) padding at top and bottom in its background height,
                // and the lines' advances are added to the opener below.
                line.groupHeight = UiDraw.scaled(5) * 2;
                totalH = MathUtil.addGap(5, prev != null ? UiDraw.scaled(4) : 0, totalH);
                groupOpener = line;
            }

            int kind = line.kind;
            int advance;
            if (kind == 3) {
                advance = UiDraw.scaled(11);
            } else if (kind == 4) {
                advance = UiDraw.scaled(6);
            } else {
                float lineW = line.width;
                if (line.columns != null) {
                    int n = line.columns.length;
                    // A single column adds a scaled(18) gap and its own width; multi-column rows
                    // use the shared widths, so every such row reports the same column span.
                    if (n == 1) {
                        lineW += UiDraw.scaled(18) + line.columnWidths[0];
                    } else {
                        lineW += (float) MathUtil.addGaps(14, n - 1, UiDraw.scaled(18));
                        for (int j = 0; j < n; j++)
                            lineW += colWidths[j];
                    }
                }
                maxW = Math.max(maxW, lineW);
                int hdrPad;
                // A header that follows text gets scaled(7) extra space above it, unless it opens
                // a group or follows a divider or blank.
                if (kind == 1 && !line.groupStart && prev != null && prev.kind != 3 && prev.kind != 4) {
                    hdrPad = UiDraw.scaled(7);
                } else {
                    hdrPad = 0;
                }
                line.topGap = hdrPad;
                advance = hdrPad + layout.lineHeight;
            }
            totalH += advance;

            if (line.grouped && groupOpener != null) {
                groupOpener.groupHeight += advance;
            }
            // Closing a group adds the same scaled(5), plus scaled(4) when more lines follow, that
            // drawTooltip adds.
            if (line.groupEnd) {
                totalH = UiDraw.scaled(5) + (next != null ? UiDraw.scaled(4) : 0) + totalH;
                groupOpener = null;
            }
        }

        layout.width = maxW;
        layout.height = totalH;
        // The new layout overwrites the older of the two slots.
        int slot = cacheIndex;
        cache[slot] = layout;
        cacheIndex = (slot + 1) % cache.length;
        return layout;
    }

    /**
     * With a missing target only the plain label is returned; a null label stays null.
     */
    public static String link(String target, String label) {
        if (target == null || target.isEmpty() || label == null || label.isEmpty())
            return label;
        return "[L:" + target + "]" + label + "[/L]";
    }

    public static String withLink(String target, String label) {
        return link(target, label);
    }

    public static String linkText(String target, String label) {
        return link(target, label);
    }

    /** measure under the name the link tooltips size their box by. */
    public static int[] dimensions(String s) {
        return measure(s);
    }

    /**
     * Pins the tooltip and binds it to the owner, or to the text when there is none. The pending
     * copy, the released pin and the timer are cleared so only the new pin shows.
     */
    public static void start(String s, Object owner, int x, int y, int width, int height) {
        hoverText = s;
        hoverX = x;
        hoverY = y;
        hoverWidth = width;
        hoverHeight = height;
        lastText = s;
        lastOwner = (owner != null) ? owner : s;

        AppSupport.graphics.getFrameId();
        hoverStartTime = System.nanoTime();
        fadeLevel = 0.0f;
        pendingText = null;
        stickyText = null;
    }

    /**
     * Returns a new array of width and height passed through MathUtil.clampInt, as show does.
     */
    public static int[] measure(String s) {
        int[] size = new int[2];
        TooltipLayout layout = layoutFor(s);
        size[0] = MathUtil.addGaps(12, 2, (int) Math.ceil(layout.width));
        size[1] = MathUtil.addGaps(12, 2, layout.height);
        return size;
    }

    /**
     * Mirrors the advance in drawRichText: text widths plus scaled(18 + 4) per icon tag. Link tags
     * add nothing, and an unterminated tag is measured as text.
     */
    public static float richTextWidth(String word, boolean bold) {
        int iconSize = UiDraw.scaled(18);
        int iconPad = UiDraw.scaled(4);
        float width = 0f;
        int pos = 0;
        while (pos < word.length()) {
            int tagStart = findMarkupStart(pos, word);
            int tagEnd = tagStart >= 0 ? word.indexOf(']', tagStart) : -1;
            if (tagStart < 0 || tagEnd < 0) {
                width += textWidth(word.substring(pos), bold);
                break;
            }
            if (tagStart > pos)
                width += textWidth(word.substring(pos, tagStart), bold);
            if (word.startsWith("[I:", tagStart))
                width += (float) (iconSize + iconPad);

            pos = tagEnd + 1;
        }
        return width;
    }

    /**
     * Returns the earliest of "[I:", "[L:" or "[/L]", or -1. Color tags are not markup here and
     * stay in the plain text.
     */
    public static int findMarkupStart(int fromIndex, String str) {
        int i1 = str.indexOf("[I:", fromIndex);
        int i2 = str.indexOf("[L:", fromIndex);
        if (i2 >= 0 && (i1 < 0 || i2 < i1))
            i1 = i2;
        int i3 = str.indexOf("[/L]", fromIndex);
        return i3 >= 0 && (i1 < 0 || i3 < i1) ? i3 : i1;
    }

    // Returns the color tag still open at the end of the text, or null.
    public static String openTagAt(String text) {
        int depth = 0;
        String open = null;
        int e;
        for (int p = 0; p < text.length(); p = e + 1) {
            int s = text.indexOf('[', p);
            if (s < 0)
                break;
            e = text.indexOf(']', s);
            if (e < 0)
                break;
            int inner = s + 1;
            if (e == inner) {
                if (depth > 0)
                    depth--;
                if (depth == 0)
                    open = null;
            } else if (text.charAt(inner) == '#') {
                depth++;
                open = text.substring(s, e + 1);
            }
        }
        return depth > 0 ? open : null;
    }

    /**
     * Digits only; a sign, space or empty range gives -1. The limit of nine digits keeps the value
     * within int range.
     */
    public static int parseIndex(int start, int end, String word) {
        if (start >= end || end - start > 9)
            return -1;
        int index = 0;
        for (int i = start; i < end; i++) {
            char c = word.charAt(i);
            if (c < '0' || c > '9')
                return -1;
            index = index * 10 + (c - '0');
        }
        return index;
    }

    /**
     * Uses the box including the ring width and padding, so the ring area also counts as being
     * over the tooltip.
     */
    public static boolean isOverPending() {
        int mx = AppSupport.volatileCounterI;
        int my = AppSupport.volatileCounterJ;
        return mx >= anchorX && mx < anchorX + pendingBoxWidth && my >= anchorY && my < anchorY + pendingHeight;
    }

    // Cached wrapped layout so the tooltip box can be sized before drawing.
    public static final class TooltipLayout {
        /**
         * source through fontMode form the cache key checked in layoutFor.
         */
        public String source;
        public float maxWidth;
        public BitmapFont font;
        public int lineHeight;
        public boolean fontMode;
        /**
         * Widest line in pixels without the padding; height already includes group padding and
         * header gaps.
         */
        public float width;
        public int height;
        public final ArrayList<TooltipLine> lines = new ArrayList<>();
        /**
         * Shared column widths indexed from the rightmost column.
         */
        public float[] columnWidths = new float[0];
    }

    // Clickable link regions ([L:target]...[/L]) recorded while a tooltip is drawn.
    public static final class TooltipRegions {
        private static final int MAX = 24;
        public int count;
        public float alpha;
        public final int[] xs = new int[MAX];
        public final int[] ys = new int[MAX];
        public final int[] widths = new int[MAX];
        public final int[] heights = new int[MAX];
        public final String[] targets = new String[MAX];
        public long frameId = -1L;

        /**
         * Returns null once the regions are more than one frame old. Later regions are checked
         * first.
         */
        public final String linkAt(int px, int py) {
            return targetAt(px, py);
        }

        public final String targetAt(int px, int py) {
            if (frameId < AppSupport.graphics.getFrameId() - 1L)
                return null;
            for (int i = count - 1; i >= 0; i--)
                if (px >= xs[i] && px < xs[i] + widths[i] && py >= ys[i] && py < ys[i] + heights[i])
                    return targets[i];
            return null;
        }
    }

    public static final class TooltipLine {
        public String[] columns; // tab-separated columns, null for a plain row
        public boolean[] columnSecondary; // column was marked with [S]
        public float width;
        /**
         * Per-row widths in left-to-right order, unlike the right-indexed widths on TooltipLayout.
         */
        public float[] columnWidths;
        public int topGap; // extra gap above a header that follows text
        public boolean grouped; // line was marked with [W]
        public boolean groupStart; // first line of a [W] group, draws the group background
        public boolean groupEnd; // last line of a [W] group, adds bottom padding
        public int groupHeight; // background height, set on the group's first line
        public String text = "";
        public final int kind; // 0 body, 1 header, 2 secondary, 3 divider, 4 blank

        public TooltipLine(int kind) {
            this.kind = kind;
        }
    }

    /** A button's tooltip at (x, y) (the editor hub's call). */
    public static void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, String text, int x, int y) {
        drawTooltip(batch, text, x, y, false, 1.0F, null, false);
    }
}
