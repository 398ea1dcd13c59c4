/*
 * Drives a scenario selection screen. It builds per-scenario state, loads preview and
 * background-map textures in the background, animates a spring-driven carousel, and draws the
 * header, scenario bar, cards, arrows and buttons every frame. The constructor groups runs of
 * consecutive scenarios into groups/groupRanges, which the bar, the header label and stepGroup all
 * read. Scroll position is the integer currentIndex plus the pixel scrollOffset. Indices are
 * unbounded and are folded into the list by wrapIndex, so the carousel cycles. render writes the
 * hit rectangles for arrows, buttons, bar and card slots, so the input adapter installed in show
 * always tests against the last drawn frame.
 */
package app.editor;

import app.core.AppSupport;
import app.calc.OffsetMath;
import app.core.Budget;
import app.core.CoreUtil;
import com.badlogic.gdx.utils.Array;
import app.core.ScreenUtil;
import app.draw.BackgroundManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import com.badlogic.gdx.files.FileHandle;
import app.game.HapticManager;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import app.num.NumberOps;
import app.render2.TextureLoader;
import app.render2.TileShadowDrawer;
import com.badlogic.gdx.ScreenAdapter;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;

/** Scenario selection menu — free-scroll carousel. */
public class MenuScreen extends ScreenAdapter {
    /**
     * Shared palette, public so other code can read it. BG_PAPER also clears the screen and
     * colours the edge fades in render.
     */
    public static final Color MUTED_TEXT   = new Color(0.78f, 0.75f, 0.68f, 0.85f);
    public static final Color LIGHT_TEXT   = new Color(0.95f, 0.93f, 0.88f, 1f);
    public static final Color BG_PAPER     = new Color(0.03f, 0.03f, 0.08f, 1f);
    public static final Color BADGE_COLOR  = new Color(0.75f, 0.65f, 0.20f, 0.9f);
    public static final Color BADGE_DARK   = new Color(0.05f, 0.04f, 0.02f, 1f);
    /** Label colour of a disabled navigation arrow. */
    public static final Color DISABLED_ARROW_TEXT = UiDraw.themed("1e1b1433", "dfdfe433");

    /**
     * Rebuilt by updateProjection at construction and on resize, and handed to the batch at the
     * start of every frame.
     */
    public Matrix4 projection;

    // Arrow frame rects (updated each frame for hit testing)
    public int arrowL_x;
    public int arrowL_y;
    /**
     * arrowW and arrowH are shared by both arrows. They are only written in render after the cards
     * are placed, so all arrow fields stay 0 until the first frame.
     */
    public int arrowW;
    public int arrowH;
    public int arrowR_x;
    public int arrowR_y;
    // Play/Back button rects
    public int playBtn_x;
    public int playBtn_y;
    public int playBtn_w;
    public int playBtn_h;
    public int backBtn_x;
    public int backBtn_y;
    public int backBtn_w;
    public int backBtn_h;
    // Scenario bar geometry shared by drawing and input handling.
    public int carousel_x;
    public int carousel_y;
    public int carousel_w;
    public int carousel_h;
    /**
     * overlay_y/overlay_h describe a band 10 dp taller than the bar on each side. When there are
     * fewer than two scenarios, render zeroes the bar width and heights, and indexAtX then returns
     * 0.
     */
    public int overlay_y;
    public int overlay_h;

    // Per-scenario textures and load state
    public Texture[] previews = new Texture[0];
    public Texture[] pictures = new Texture[0];  // map images
    public float[] aspectRatios = new float[0];
    /**
     * requestThumbnail sets loadPending for an index. The branch without a background map clears
     * it and sets loadDone, so a scenario is either unrequested, in flight or finished.
     */
    public boolean[] loadDone = new boolean[0];
    public boolean[] loadPending = new boolean[0];

    public boolean disposed    = false;
    /**
     * render stops scanning once loadedCount reaches the scenario count, and asks for a new
     * thumbnail only while pendingCount is below 2.
     */
    public int     loadedCount = 0;
    public int     pendingCount = 0;

    // Free-scroll state
    /** Snapped nearest card index. */
    public int currentIndex = 0;
    /** Sub-card pixel offset. */
    public float scrollOffset = 0f;
    /** Spring velocity of the carousel. */
    public float scrollVelocity = 0f;
    /** True while the spring is animating between cards. */
    public boolean scrolling = false;
    /** Target card index driven by the spring. */
    public int targetIndex = 0;

    // Temp colors (reused to avoid per-frame allocation).
    public final Color labelColor = new Color();
    /**
     * tintColor is reset several times per frame (bar label, header group name), so a Color taken
     * from it is only valid until its next set.
     */
    public final Color tintColor  = new Color();

    // Input bookkeeping
    public boolean leftPressed = false;
    public boolean rightPressed = false;
    public boolean playPressed = false;
    public boolean backPressed = false;
    /**
     * Integer.MIN_VALUE means no slot, because slot numbers are unwrapped carousel positions and
     * may be negative. render compares it with each drawn slot to pick the hovered card.
     */
    public int     pressSlot   = Integer.MIN_VALUE; // carousel slot under pointer
    /**
     * -1 means none. Otherwise render highlights that bar segment and shows the scenario's name
     * and year under the bar.
     */
    public int     pressIndex  = -1;               // scenario under bar pointer
    public float   pressDownX = 0f;
    public float   pressDownY = 0f;
    public float   pressTime = 0f;
    public boolean carouselDragged = false;
    public int     dragPointer = 0;
    public boolean barDragged = false;

    // Ring buffer of recent drag samples.
    public final long[]  sampleTimes  = new long[8];
    public final float[] sampleValues = new float[8];
    /**
     * The buffer is written at sampleCount % 8, so only the last eight samples survive.
     * sampleCount keeps growing, and min(sampleCount, 8) tells how many slots hold data.
     */
    public int   sampleCount = 0;
    public float flingVelocity = 0f;
    public long  lastTapTime = 0L;
    public long  pressStartTime = 0L;
    public int   tapCount = 0;

    // Button/arrow press animation
    public boolean playHover = false;
    public boolean backHover = false;
    public boolean leftHover = false;
    public boolean rightHover = false;
    /**
     * The *Scale values ease toward 1 while hovered and back toward 0 otherwise, and turn into a
     * button offset of up to 3 px. The *Hold values count seconds held and drop to 0 on release.
     */
    public float playScale = 0f;
    public float backScale = 0f;
    public float leftScale = 0f;
    public float rightScale = 0f;
    public float playHold = 0f;
    public float backHold = 0f;
    public float leftHold = 0f;
    public float rightHold = 0f;
    /**
     * Set to 1 by a long jump in menuScrollTo and drained in render over 0.18 s. Cards are dimmed
     * by up to 60% while it is above 0.
     */
    public float flash = 0f;

    public final int[] cardSize = new int[2];
    /**
     * Accumulates frame time up to 0.5 s. render divides it by 0.5 to get openT, the 0..1 opacity
     * factor applied to almost everything drawn.
     */
    public float fadeIn = 0f;
    /**
     * Smoothed parallax offsets for the backdrop. Each frame moves them toward a target computed
     * from the accelerometer.
     */
    public float backdropOffsetX = 0f;
    public float backdropOffsetY = 0f;

    // Hit rect caches
    public final int[] carouselSlotX = new int[8];
    public final int[] carouselSlotY = new int[8];
    public final int[] carouselSlotW = new int[8];
    public final int[] carouselSlotH = new int[8];
    /**
     * Filled in drawing order for the seven cards render draws (offsets -3..3). slotAt returns a
     * position in these arrays, and carouselSlotIndex maps it back to the unwrapped slot number.
     */
    public final int[] carouselSlotIndex = new int[8];
    public int carouselSlotCount = 0;

    /**
     * groups.get(i) and groupRanges.get(i) describe the same run. The int[] holds the inclusive
     * {first, last} scenario indices of that run.
     */
    public final ArrayList<ScenarioData.ScenarioGroup> groups = new ArrayList<ScenarioData.ScenarioGroup>();
    public final ArrayList<int[]> groupRanges = new ArrayList<int[]>();

    // Cached description layout
    public final GlyphLayout descLayout = new GlyphLayout();
    /**
     * Cache key for the fitted description. lastFitText is reused while both the text and the max
     * width match, and resize clears the key so the next frame fits the text again.
     */
    public String  lastText = null;
    public int     lastTextWidth = -1;
    public String  lastFitText = null;
    public boolean initialized = false;
    /**
     * Makes render use the stiffer spring constant 26 instead of 13, matching what menuScrollTo
     * used to compute the start velocity.
     */
    public boolean instantScroll = false;
    /**
     * Stops launchSelected from posting a second task. show clears it when the screen is shown
     * again.
     */
    public boolean launching = false;

    public final GameContext game;
    public final SpriteBatch  batch;
    public final ArrayList<ScenarioData> scenarios;

    /** Constructs the menu screen, loads scenario data and groups consecutive scenarios. */
    public MenuScreen(GameContext game) {
        this.game  = game;
        this.batch = game.batch;
        this.scenarios = ScenarioData.loadScenarios(true);

        // Groups are compared by reference, so only consecutive scenarios holding the same object
        // share a range, and a run of null groups also forms a range. Example: groups A, A, B, A
        // give ranges {0,1}, {2,2}, {3,3}.
        groups.clear();
        groupRanges.clear();
        int[] current = null;
        ScenarioData.ScenarioGroup currentGroup = null;
        for (int i = 0; i < scenarios.size(); i++) {
            ScenarioData.ScenarioGroup group = scenarios.get(i).group;
            if (current == null || group != currentGroup) {
                current = new int[] { i, i };
                currentGroup = group;
                groups.add(group);
                groupRanges.add(current);
            } else {
                current[1] = i;
            }
        }

        // initialize must run before show or render touch the per-scenario arrays. The projection
        // needs the current viewport size before the first frame.
        initialize(); updateProjection();
    }

    /** Returns the scenario index under an x coordinate of the scenario bar. */
    public static int indexAtX(MenuScreen screen, int x) {
        // Maps x linearly onto count equal segments and clamps, so points beyond either end pick
        // the first or last scenario. Example: bar at x 100, width 600, 6 scenarios, x 350 gives
        // 250 * 6 / 600 = 2. With no scenarios, or no bar, it returns 0.
        int count = screen.scenarios.size();
        if (count <= 0 || screen.carousel_w <= 0) return 0;
        return MathUtil.clampInt((x - screen.carousel_x) * count / screen.carousel_w, 0, count - 1);
    }

    /** Stores a timestamped drag sample in the ring buffer. */
    public static void recordDragSample(MenuScreen screen, float value) {
        // Once eight samples exist, each new one overwrites the oldest. Times come from
        // System.nanoTime, so only differences between samples mean anything.
        int slot = screen.sampleCount % 8;
        long now = System.nanoTime();
        screen.sampleTimes[slot] = now;
        screen.sampleValues[slot] = value;
        screen.sampleCount++;
    }

    /** True when the pointer is still within the tap slop of the press position. */
    public static boolean isNearPress(MenuScreen screen, int x, int y) {
        // The tap slop is a 20 px square around the press-down position, not a circle. Moving 19
        // px on both axes still counts as near.
        return Math.abs(x - screen.pressDownX) < 20f && Math.abs(y - screen.pressDownY) < 20f;
    }

    /** Returns the cached carousel slot containing the point, or -1. */
    public static int slotAt(MenuScreen screen, int x, int y) {
        // Scans in drawing order (left to right) and the first match wins, which matters where
        // scaled cards overlap.
        for (int i = 0; i < screen.carouselSlotCount; i++) {
            if (pointInRect(x, y, screen.carouselSlotX[i], screen.carouselSlotY[i],
                    screen.carouselSlotW[i], screen.carouselSlotH[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks up "scenario_" + folderName. A missing key leaves tr equal to the key, so it falls
     * back to the title, and to the folder name if the title is null.
     */
    public static String displayName(ScenarioData s) {
        // Try i18n first (scenario_{folderName}).
        String key = "scenario_" + s.folderName;
        String tr = LanguageManager.hasKey(key) ? LanguageManager.translate(key) : key;
        // A translation equal to its key falls back to the title, then the folder name.
        if (tr.equals(key)) tr = s.title;
        return tr == null ? s.folderName : tr;
    }

    /** Draws a navigation arrow; disabled arrows are drawn flat. */
    public static void drawArrow(SpriteBatch batch, int x, int y, int w, int h, String label, boolean enabled,
            boolean pressed, float scale, float alpha) {
        // A disabled arrow ignores pressed and scale. It draws only a faint border, a panel fill
        // inset by 2 px, and the label in DISABLED_ARROW_TEXT.
        if (!enabled) {
            Color border = UiDraw.borderColor;
            batch.setColor(border.r, border.g, border.b, 0.15f * alpha);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x, y, w, h);
            Color panel = UiDraw.panelColor;
            batch.setColor(panel.r, panel.g, panel.b, alpha * 0.1f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x + 2, y + 2, w - 4, h - 4);
            if (UiDraw.headingFont != null) {
                UiDraw.drawCenteredText(w / 2 + x, h / 2 + y, DISABLED_ARROW_TEXT, batch, label);
            }
            return;
        }
        // A scale of 0..1 becomes an offset of 0..3 px that shifts the body, the pressed highlight
        // and the label together.
        int offset = (int) (3f * scale);
        UiDraw.drawButtonBody(x, y, w, h, offset, UiDraw.buttonColor, batch);
        // The pressed overlay and the 2 px accent line are drawn only once scale is below 0.1. The
        // batch is then set back to white.
        if (pressed && scale < 0.1f) {
            batch.setColor(1f, 1f, 1f, 0.07f);
            LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
            int innerX = x + 4 + offset;
            int innerW = w - 8;
            pixel.draw(batch, innerX, y + 4 + offset, innerW, h - 8);
            Color accent = UiDraw.accentColor;
            batch.setColor(accent.r, accent.g, accent.b, 0.7f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, innerX, y + h - 3 + offset, innerW, 2);
            batch.setColor(1f, 1f, 1f, 1f);
        }
        if (UiDraw.headingFont != null) {
            UiDraw.drawCenteredText(OffsetMath.centered(w, 2, x, offset), OffsetMath.centered(h, 2, y, offset),
                UiDraw.textColor, batch, label);
        }
    }

    /** Distance between neighbouring card centres. */
    public static int cardSpacingPx() {
        // Must give the same value as the spacing render computes (18 dp plus 45% of the screen
        // width). menuScrollTo and snapScroll convert pixels to cards with this value, while
        // render draws with its own. Example: width 1000 and dp(18) = 18 gives 468.
        int cardW = (int) (UiDraw.screenWidth * 0.45f);
        return UiDraw.dp(18) + cardW;
    }

    public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        // Half-open test: left and top edges are inside, right and bottom edges outside, so two
        // touching rectangles never both match a point.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static int lineHeight(BitmapFont font, int fallbackSp) {
        // The dp fallback gives a usable height before the font is loaded. A loaded font's line
        // height is truncated to int.
        return font != null ? (int) font.getLineHeight() : UiDraw.dp(fallbackSp);
    }

    /** X coordinate where segment {@code index} of {@code count} starts on the scenario bar. */
    public final int segmentX(int index, int count) {
        // Multiplies in long so carousel_w * index cannot overflow. Each start is computed
        // independently, so widths differ by at most 1 px and the last segment ends exactly at
        // carousel_x + carousel_w. Example: width 100, count 3 gives starts 0, 33, 66, 100.
        return carousel_x + (int) ((long) carousel_w * index / count);
    }

    /**
     * Same body and pressed overlay as an enabled drawArrow, but with a caller-chosen colour,
     * buttonFont and a white label.
     */
    public final void drawButton(int x, int y, int w, int h, Color color, String label, float scale, boolean pressed) {
        int offset = (int) (3f * scale);
        UiDraw.drawButtonBody(x, y, w, h, offset, color, batch);
        if (pressed && scale < 0.1f) {
            batch.setColor(1f, 1f, 1f, 0.07f);
            LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
            int innerX = x + 4 + offset;
            int innerW = w - 8;
            pixel.draw(batch, innerX, y + 4 + offset, innerW, h - 8);
            Color accent = UiDraw.accentColor;
            batch.setColor(accent.r, accent.g, accent.b, 0.7f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, innerX, y + h - 3 + offset, innerW, 2);
            batch.setColor(1f, 1f, 1f, 1f);
        }
        if (UiDraw.buttonFont != null) {
            UiDraw.drawButtonText(OffsetMath.centered(w, 2, x, offset), OffsetMath.centered(h, 2, y, offset),
                Color.WHITE, batch, label);
        }
    }

    /** Selection header: name, capped wrapped description, and group/counter line. */
    public final void drawSelectionInfo(float openT, int spacing, int screenW, int cardW,
                                        int titleY, int smallH, int headingH) {
        ArrayList<ScenarioData> list = scenarios;
        if (list.isEmpty()) return;
        // Fractional card position. Adding 16384.5 before the int cast makes truncation act as
        // round-half-up even for negative positions down to about -16384. Example: pos -1.3 gives
        // (int) 16383.2 - 16384 = -1, and pos -1.7 gives -2.
        float pos = currentIndex - scrollOffset / spacing;
        int nearest = (int) (pos + 16384.5) - 16384;
        // The header fades as the carousel moves away from a card: distance 0.25 gives alpha 0.5,
        // and distance 0.5 (halfway between two cards) or more gives 0. The result is then
        // multiplied by openT.
        float alpha = MathUtil.clamp(1f - Math.abs(pos - nearest) * 2f, 0f, 1f) * openT;
        int scenarioIdx = wrapIndex(nearest);
        ScenarioData s = list.get(scenarioIdx);
        Color white = Color.WHITE;
        batch.setColor(white);
        Color fg = labelColor;

        if (UiDraw.headingFont != null) {
            fg.set(LIGHT_TEXT);
            fg.a = alpha;
            String name = displayName(s);
            UiDraw.drawCenteredText(screenW / 2, titleY, fg, batch, name);
        }

        // The underline is at most 200 dp wide and at most half a card wide, centred, 4 dp below
        // the title's vertical centre.
        int lineW = Math.min(UiDraw.dp(200), cardW / 2);
        Color fallback = UiDraw.fallbackColor;
        batch.setColor(fallback.r, fallback.g, fallback.b, 0.7f * alpha);
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        int lineX = (screenW - lineW) / 2;
        int titleMid = headingH / 2 + titleY;
        int lineY = UiDraw.dp(4) + titleMid;
        pixel.draw(batch, lineX, lineY, lineW, 1);
        batch.setColor(white);

        int descY = UiDraw.dp(12) + titleMid;
        String subtitle = s.description;
        String desc;
        // A translation under "scenario_<folder>_desc" is used only when the scenario has a
        // non-empty description of its own. An empty or null description means no description line
        // at all.
        if (subtitle != null && !subtitle.isEmpty()) {
            StringBuilder builder = new StringBuilder("scenario_");
            String key = CoreUtil.appendAndBuild(s.folderName, "_desc", builder);
            String translated = LanguageManager.hasKey(key) ? LanguageManager.translate(key) : key;
            desc = translated.equals(key) ? s.description : translated;
        } else {
            desc = null;
        }
        Color muted = MUTED_TEXT;
        String groupName = "";
        int spacingGap = 0;
        if (desc != null && UiDraw.smallFont != null) {
            // Description width is capped at 560 dp and keeps at least 24 dp of margin on each
            // side.
            int maxWidth = Math.min(screenW - UiDraw.dp(48), UiDraw.dp(560));
            BitmapFont font = UiDraw.smallFont;
            GlyphLayout layout = descLayout;
            String fitted;
            if (font != null) {
                // The fitted description is cached per text and width.
                if (desc.equals(lastText) && maxWidth == lastTextWidth) {
                    fitted = lastFitText;
                } else {
                    BitmapFont measureFont = UiDraw.smallFont;
                    int len = desc.length();
                    float width = maxWidth;
                    layout.setText(measureFont, desc, 0, len, white, width, 1, true, null);
                    Array runs = layout.runs;
                    if (runs.size > 2) {
                        // Add words until the text with an ellipsis no longer fits in two lines.
                        String[] words = desc.split("\\s+");
                        StringBuilder builder = new StringBuilder();
                        fitted = "";
                        // Each candidate is the words so far plus "...". The loop keeps the last
                        // candidate that left runs.size at 2 or less, so the fitted text ends with
                        // the ellipsis. If even the first word overflows, fitted stays empty and
                        // the whole description is used.
                        for (String word : words) {
                            int previous = builder.length();
                            if (previous > 0) builder.append(' ');
                            builder.append(word);
                            String candidate = builder + "...";
                            descLayout.setText(UiDraw.smallFont, candidate, Color.WHITE, width, 1, true);
                            if (runs.size > 2) {
                                builder.setLength(previous);
                                break;
                            }
                            fitted = candidate;
                        }
                        if (fitted.isEmpty()) fitted = desc;
                    } else {
                        fitted = desc;
                    }
                    lastText = desc;
                    lastTextWidth = maxWidth;
                    lastFitText = fitted;
                }
            } else {
                fitted = desc;
            }
            fg.set(muted);
            fg.a = muted.a * alpha;
            // The layout is rebuilt every frame with the muted colour and the current alpha, even
            // when the fitted string came from the cache.
            descLayout.setText(UiDraw.smallFont, fitted, fg, maxWidth, 1, true);
            /* The layout carries its own colours, so the font colour is
               reset to white for drawing and restored afterwards. */
            float savedR = UiDraw.smallFont.getColor().r;
            float savedG = UiDraw.smallFont.getColor().g;
            float savedB = UiDraw.smallFont.getColor().b;
            float savedA = UiDraw.smallFont.getColor().a;
            UiDraw.smallFont.setColor(Color.WHITE);
            UiDraw.smallFont.draw(batch, layout, (screenW - maxWidth) / 2, descY);
            UiDraw.smallFont.setColor(savedR, savedG, savedB, savedA);
        }

        int counterY = NumberOps.fitOffset(6, smallH * 2, descY);
        if (UiDraw.smallFont != null) {
            // The group label prefers a translation of groupId, then the group's name. If both are
            // missing it stays empty, nameW becomes 0, and only the counter is drawn, centred.
            int grp = groupIndexOf(scenarioIdx);
            ArrayList<ScenarioData.ScenarioGroup> groupList = groups;
            if (grp >= 0) {
                ScenarioData.ScenarioGroup g1 = groupList.get(grp);
                if (g1 != null) {
                    String id = g1.groupId;
                    if (id != null && LanguageManager.hasKey(id)) {
                        groupName = LanguageManager.translate(g1.groupId);
                    } else {
                        String name = g1.name;
                        if (name != null) groupName = name;
                    }
                }
            }
            // The counter is 1-based: wrapped index 4 of 12 scenarios shows "5 / 12".
            String counter = (scenarioIdx + 1) + " / " + list.size();
            ScenarioData.ScenarioGroup g = grp >= 0 ? groupList.get(grp) : null;
            Color topColor;
            if (g == null || (topColor = g.color) == null) topColor = UiDraw.fallbackColor;
            // The group name uses the group colour mixed 35% toward white. A null group or colour
            // uses fallbackColor.
            Color groupTint = tintColor.set(topColor).lerp(white, 0.35f);
            groupTint.a = alpha;
            fg.set(muted);
            fg.a = muted.a * alpha;
            int nameW;
            if (!groupName.isEmpty()) {
                GlyphLayout measure = UiDraw.glyphLayout;
                measure.setText(UiDraw.smallFont, groupName);
                nameW = (int) measure.width;
            } else {
                nameW = 0;
            }
            GlyphLayout measure = UiDraw.glyphLayout;
            measure.setText(UiDraw.smallFont, counter);
            int counterW = (int) measure.width;
            if (nameW > 0) spacingGap = UiDraw.dp(16);
            // Name, gap and counter are centred as one row. The dot sits at the middle of the 16
            // dp gap, at half the cap height, and the counter starts after the second half of the
            // gap.
            int startX = (screenW - (nameW + spacingGap + counterW)) / 2;
            if (nameW > 0) {
                UiDraw.drawText(startX, counterY, groupTint, batch, groupName);
                int halfGap = spacingGap / 2;
                int dotX = nameW + halfGap + startX;
                Color dotColor = UiDraw.fallbackColor;
                batch.setColor(dotColor.r, dotColor.g, dotColor.b, alpha * 0.75f);
                // The dot is at least 2 px even when dp(3) rounds smaller.
                int dotSz = Math.max(2, UiDraw.dp(3));
                BitmapFont font = UiDraw.smallFont;
                int capH = font != null ? Math.round(font.getCapHeight()) : smallH / 2;
                LazyTexture dot = ImageManager.getImage(ImageAssets.pixelImage);
                int halfDot = dotSz / 2;
                int dotY = capH / 2 + counterY - halfDot;
                dot.draw(batch, dotX - halfDot, dotY, dotSz, dotSz);
                batch.setColor(white);
                startX = dotX + halfGap;
            }
            UiDraw.drawText(startX, counterY, fg, batch, counter);
        }
    }

    /** Returns the group range containing a normalized scenario index. */
    public final int groupIndexOf(int scenarioIdx) {
        // Linear scan of inclusive ranges. An unwrapped index outside 0..size-1 returns -1, so
        // callers wrap it first.
        for (int i = 0; i < groupRanges.size(); i++) {
            int[] r = groupRanges.get(i);
            if (scenarioIdx >= r[0] && scenarioIdx <= r[1]) return i;
        }
        return -1;
    }

    public final void drawRect(float x, float y, float w, float h) {
        ImageManager.getImage(ImageAssets.pixelImage).drawStretched(batch, x, y, w, h, true);
    }

    /** Starts the spring toward a card index; far targets jump directly. */
    public final void menuScrollTo(int index, boolean instant) {
        // With zero or one scenario there is nothing to scroll. Motion is cleared and targetIndex
        // is left as it was.
        if (scenarios.size() <= 1) {
            scrollOffset = 0f; scrollVelocity = 0f; scrolling = false; return;
        }
        // Read before snapScroll changes currentIndex, so the scroll sound plays only when the
        // destination actually changes.
        int previousTarget = scrolling ? targetIndex : currentIndex;
        // Folds whole cards of offset into currentIndex, leaving scrollOffset within half a card.
        // The already-there test and the velocity formula below rely on this.
        snapScroll();
        if (index == currentIndex && Math.abs(scrollOffset) < 0.5f) {
            currentIndex = index; targetIndex = index;
            scrollOffset = 0f; scrollVelocity = 0f; scrolling = false; return;
        }
        // Distance counts unwrapped cards from the snapped card, so scrollToIndex's shortest-way
        // diff is what is measured here.
        int distance = Math.abs(index - currentIndex);
        SoundManager.SoundEffect sound = SoundManager.SoundEffect.UI_SCENARIO_SCROLL;
        /* Cards more than three items away do not run the spring. */
        if (distance > 3) {
            currentIndex = index; targetIndex = index;
            scrollOffset = 0f; scrollVelocity = 0f; scrolling = false;
            flash = 1f;
            SoundManager.instance().play(sound);
            return;
        }
        if (index != previousTarget) SoundManager.instance().play(sound);
        instantScroll = instant;
        scrolling = true; targetIndex = index;
        // instant selects the stiffer constant 26. render uses the same constant through
        // instantScroll while the spring runs.
        float spring = instant ? 26f : 13f;
        float offset = scrollOffset;
        // The target offset is spacing * (currentIndex - index), so the start velocity is
        // proportional to the remaining pixel distance. Example: currentIndex 5, index 6, offset
        // 0, spacing 468, spring 13 gives -(0 + 468) * 13 * 0.6 = -3650.4 px/s. The negative value
        // moves the view toward higher indices.
        int steps = currentIndex - index;
        float targetVelocity = -(offset - cardSpacingPx() * steps) * spring * 0.6f;
        /* Only speed up an in-flight animation in the commanded direction. */
        if (scrollVelocity * targetVelocity >= 0f && Math.abs(targetVelocity) > Math.abs(scrollVelocity)) scrollVelocity = targetVelocity;
    }

    /** Lazily builds the per-scenario state arrays once. */
    public final void initialize() {
        // Later calls (show calls it again) return at once, so the arrays and any loaded textures
        // survive the screen being shown again.
        if (initialized) return; initialized = true;
        int len = scenarios.size();
        previews = new Texture[len];
        pictures = new Texture[len];
        aspectRatios = new float[len];
        loadDone = new boolean[len];
        loadPending = new boolean[len];

        loadedCount = 0;

        // Default aspect until the preview is loaded.
        for (int i = 0; i < len; i++) {
            // A 1.6 width:height ratio stands in until the preview's real ratio replaces it.
            // render fits each card to this ratio.
            aspectRatios[i] = 1.6f;
        }
    }

    /** Cycles to the given scenario index, optionally jumping instead of animating. */
    public void scrollToIndex(int targetScenarioIndex, boolean instant) {
        int len = scenarios.size();
        if (len <= 0) return;
        // Starting from the pending target while animating lets repeated requests chain from where
        // the carousel is heading, not from where it currently is.
        int start = scrolling ? targetIndex : currentIndex;
        int cur = wrapIndex(start);
        // Takes the shorter way around the cycle. With 10 scenarios, going from 1 to 9 gives a raw
        // diff of 8, which is above 5 and becomes -2. A diff of exactly half the count is kept as
        // is.
        int diff = targetScenarioIndex - cur;
        if (diff > len / 2) diff -= len;
        if (diff < -len / 2) diff += len;
        if (diff == 0 && scrollOffset == 0f) return;
        if (instant) {
            /* Direct jump: set final state without velocity animation. */
            currentIndex = start + diff;
            targetIndex = currentIndex;
            scrollOffset = 0f; scrollVelocity = 0f;
            scrolling = false;
            SoundManager.instance().play(SoundManager.SoundEffect.UI_SLIDER);
            return;
        }
        // The animated path goes through menuScrollTo, which still jumps directly, with a flash,
        // when the diff is more than three cards.
        menuScrollTo(start + diff, false);
    }

    /** Starts the focused scenario. */
    public final void launchSelected() {
        if (scenarios.isEmpty()) return;
        SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        HapticManager.instance().vibrate(4);
        // Uses the target card while animating, so a launch during a scroll picks the card being
        // scrolled to.
        ScenarioData data = scenarios.get(wrapIndex(scrolling ? targetIndex : currentIndex));
        // launching blocks further posts until show clears it; the click sound and vibration still
        // play on every call.
        if (!launching) {
            launching = true;
            AppSupport.app.postRunnable(new MenuTask(this, 0, data));
        }
    }

    public final void requestThumbnail(int index) {
        // Returns early for out-of-range indices and for scenarios already loaded or in flight, so
        // the render scan can call it every frame.
        if (index < 0 || index >= scenarios.size() || loadDone[index] || loadPending[index]) return;
        loadPending[index] = true; pendingCount++;
        final ScenarioData data = scenarios.get(index);
        // Decode size is 60% of the screen width clamped to 640..1600. For example, width 1920
        // gives 1152, and width 800 gives 640.
        final int decodeSize = MathUtil.clampInt((int) (UiDraw.screenWidth * 0.6f), 640, 1600);
        /* The background map is requested only after the preview has arrived. */
        TextureLoader.loadPreviewAsync(data, decodeSize, new TextureLoader.Callback() {
            @Override
            public final void onLoaded(Texture preview) {
                MenuScreen screen = MenuScreen.this;
                // The screen may have been disposed while the preview was loading. The late
                // texture is then disposed instead of stored, and the request is no longer in flight.
                if (screen.disposed) { if (preview != null) preview.dispose(); screen.loadPending[index] = false; screen.pendingCount--; return; }
                screen.previews[index] = preview;
                // A null preview keeps the default ratio but still goes on to the background-map
                // step.
                if (preview != null) screen.aspectRatios[index] = (float) preview.getWidth() / preview.getHeight();
                FileHandle background = ScenarioFileResolver.resolveFile(ScenarioData.getBackgroundMapPath(data.directory));
                // Without a map file the scenario is finished here. Otherwise completion is left
                // to BackgroundMapCallback, which receives the screen and the index.
                if (background.exists()) {
                    TextureLoader.loadTextureAsync(background, decodeSize, new BackgroundMapCallback(screen, index));
                } else {
                    screen.pictures[index] = null; screen.loadDone[index] = true; screen.loadPending[index] = false;
                    screen.pendingCount--; screen.loadedCount++;
                }
            }
        });
    }

    /** Snaps the scroll to the nearest integer card position. */
    public final void snapScroll() {
        // Returns before the division when the spacing is not positive.
        int sp = cardSpacingPx();
        if (sp <= 0) return;
        float spacing = sp;
        // Keeps the fractional position but moves whole cards into currentIndex. Example:
        // currentIndex 5, offset 600, spacing 468 gives pos 3.718 and near 4, so the offset
        // becomes (4 - 3.718) * 468 ≈ 132. The position 4 - 132 / 468 is still 3.718.
        float pos = currentIndex - scrollOffset / spacing;
        int near = (int) (pos + 16384.5) - 16384;
        scrollOffset = (near - pos) * spacing;
        currentIndex = near;
    }

    /** Moves by {@code delta} cards, at most three away from the snapped card. */
    public final void nudgeScroll(int delta, boolean instant) {
        snapScroll();
        // While animating, delta is added to the target so repeated taps queue up. The result is
        // clamped to three cards from the snapped card, which keeps menuScrollTo on its spring
        // path instead of its jump path.
        int anchor = (scrolling ? targetIndex : currentIndex) + delta;
        int base = currentIndex;
        menuScrollTo(MathUtil.clampInt(anchor, base - 3, base + 3), instant);
    }

    /** Moves to the first scenario of the previous or next group. */
    public final void stepGroup(int direction) {
        if (groupRanges.isEmpty()) return;
        // Going back first returns to the start of the current group. Only from a group's first
        // card does it go to the previous group's start, wrapping from the first group to the
        // last.
        int current = wrapIndex(scrolling ? targetIndex : currentIndex);
        int current_group = groupIndexOf(current);
        if (current_group < 0) return;
        int[] range = groupRanges.get(current_group);
        int target;
        if (direction < 0) {
            target = range[0];
            if (current <= target) {
                current_group = (current_group - 1 + groupRanges.size()) % groupRanges.size();
                target = groupRanges.get(current_group)[0];
            }
        } else {
            // Going forward always goes to the next group's start, wrapping from the last group to
            // the first. scrollToIndex then takes the shorter way around.
            target = groupRanges.get((current_group + 1) % groupRanges.size())[0];
        }
        scrollToIndex(target, false);
    }

    /** Rebuilds the y-down camera projection for the current viewport size. */
    public final void updateProjection() {
        int w = AppSupport.graphics.getWidth();
        int h = AppSupport.graphics.getHeight();
        Matrix4 matrix = projection = new Matrix4();
        float height = h;
        matrix.setToOrtho2D(0, 0, w, height);
        float[] values = projection.val;
        // Entries 5 and 13 of values are overwritten so y grows downward: -2/height and +1 map y =
        // 0 to the top edge (+1) and y = height to the bottom edge (-1).
        values[5] = -2f / height;
        values[13] = 1f;
    }

    /** Returns the scenario index wrapped into the valid scenario range. */
    public final int wrapIndex(int index) {
        int count = scenarios.size();
        if (count <= 0) return 0;
        // The double modulo wraps negatives upward: with 5 scenarios, -1 % 5 = -1, plus 5 is 4,
        // and 4 % 5 is 4. An empty list gives 0, which is not a valid index, so callers check for
        // emptiness first.
        return ((index % count) + count) % count;
    }

    /** Releases the textures owned by the menu. */
    @Override
    public final void dispose() {
        // Set first so that thumbnail callbacks arriving later dispose their textures instead of
        // storing them.
        disposed = true;
        for (int i = 0; i < previews.length; i++) { if (previews[i] != null) previews[i].dispose(); previews[i] = null; loadDone[i] = false; }
        loadedCount = 0;
        for (int i = 0; i < pictures.length; i++) {
            Texture picture = pictures[i];
            if (picture != null) {
                // The shared default map is not owned by the menu.
                LazyTexture defaultMap = ImageManager.getImage(ImageAssets.bgMap);
                defaultMap.ensureLoaded();
                if (picture != defaultMap.texture) pictures[i].dispose();
            }
            pictures[i] = null;
        }
    }

    @Override
    public void show() {
        // Clears disposed so loading can resume after an earlier dispose. The focused card's
        // thumbnail is requested at once instead of waiting for the render scan.
        disposed = false;
        initialize();
        if (!scenarios.isEmpty() && !loadDone[wrapIndex(currentIndex)]) requestThumbnail(wrapIndex(currentIndex));
        SoundManager.instance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
        launching = false;
        // Clears press and hover state left from the last visit, so nothing is drawn pressed and
        // no bar segment or card is highlighted.
        leftPressed = false; rightPressed = false; playPressed = false; backPressed = false;
        pressIndex = -1;
        pressSlot = Integer.MIN_VALUE;

        // Each show installs a new InputAdapterImpl for this screen.
        Budget.inputHandler.setInputProcessor(new ScreenInputAdapter(this, 3));
    }

    /** Called every frame: loads thumbnails, animates and draws the menu. */
    @Override
    public void render(float delta) {
        ArrayList<ScenarioData> list = scenarios;
        // Preload scan window. Ask at most a couple of uncached items at a time,
        // nearest to the focused card first.
        int len = list.size();
        // No scan when the list is empty, every scenario is loaded, or the screen is disposed.
        if (len <= 0 || loadedCount >= len || disposed) { }
        else if (pendingCount < 2) {
            int knownSnapped = scrolling ? targetIndex : currentIndex;
            int scanStart = wrapIndex(knownSnapped);
            int found = -1;
            // Searches outward from the focused card, alternating forward and backward, so the
            // nearest unrequested scenario loads first. Example: focus 3 of 10 checks 3, 3, 4, 2,
            // 5, 1 and so on.
            for (int offset = 0; offset < len; offset++) {
                int next = wrapIndex(scanStart + offset);
                if (!loadDone[next] && !loadPending[next]) { found = next; break; }
                int previous = wrapIndex(scanStart - offset);
                if (!loadDone[previous] && !loadPending[previous]) { found = previous; break; }
            }
            if (found >= 0) requestThumbnail(found);
        }

        // openT rises linearly from 0 to 1 over the first 0.5 s the screen is shown.
        fadeIn = Math.min(fadeIn + delta, 0.5f);
        float openT = fadeIn / 0.5f;

        // Button/arrow press animations and hold timers.
        playScale = playHover ? NumberOps.riseTo(delta, 14f, playScale, 1f) : NumberOps.fallTo(delta, 10f, playScale, 0f);
        backScale = backHover ? NumberOps.riseTo(delta, 14f, backScale, 1f) : NumberOps.fallTo(delta, 10f, backScale, 0f);
        leftScale = leftHover ? NumberOps.riseTo(delta, 14f, leftScale, 1f) : NumberOps.fallTo(delta, 10f, leftScale, 0f);
        rightScale = rightHover ? NumberOps.riseTo(delta, 14f, rightScale, 1f) : NumberOps.fallTo(delta, 10f, rightScale, 0f);
        playHold = playPressed ? playHold + delta : 0f;
        backHold = backPressed ? backHold + delta : 0f;
        leftHold = leftPressed ? leftHold + delta : 0f;
        rightHold = rightPressed ? rightHold + delta : 0f;
        // flash drains linearly from 1 to 0 in 0.18 s; at 60 fps each frame removes about 0.093.
        flash = Math.max(0f, flash - delta / 0.18f);

        BackgroundManager.getInstance().update(delta);

        Color paper = BG_PAPER;
        ScreenUtil.clear(paper);
        batch.setProjectionMatrix(projection);
        batch.begin();

        int w = UiDraw.screenWidth, h = UiDraw.screenHeight;

        // Accelerometer parallax for the backdrop.
        float[] accel = {Budget.inputHandler.getAccelerometerX(), Budget.inputHandler.getAccelerometerY()};
        // Each frame moves the offsets 2.5 * delta of the way toward -8 * ax horizontally and 4 *
        // (ay - 5) vertically, about 4% per frame at 60 fps. An ay reading of 5 gives no vertical
        // shift.
        float ax = accel[0];
        float ay = accel[1];
        float offX = backdropOffsetX;
        backdropOffsetX = (-ax * 8f - offX) * 2.5f * delta + offX;
        float offY = backdropOffsetY;
        backdropOffsetY = ((ay - 5f) * 4f - offY) * 2.5f * delta + offY;
        BackgroundManager backgroundManager = BackgroundManager.getInstance();
        backgroundManager.renderWithOverlay(batch, openT, backdropOffsetX, backdropOffsetY, 45.0f, 25.0f);
        // The darkening alpha is 0.55 * openT, reduced to 0.16 of that when isDefaultOnly()
        // returns true.
        batch.setColor(0f, 0f, .02f, (backgroundManager.isDefaultOnly() ? 0.16f : 1f) * 0.55f * openT);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, w, h);

        TileShadowDrawer.drawShadowTiles(batch, UiDraw.screenWidth, UiDraw.screenHeight, backdropOffsetX, backdropOffsetY, openT);
        batch.setColor(.0f, .0f, .03f, .40f * openT);
        LazyTexture bottomShade = ImageManager.getImage(ImageAssets.gradientVerticalImage);
        // The bottom shade covers the lower two thirds of the screen and the top shade the upper
        // third.
        int third = h / 3;
        int twoThirds = h * 2 / 3;
        bottomShade.draw(batch, 0, third, w, twoThirds);
        float thirdAlpha = openT * 0.3f;
        batch.setColor(.0f, .0f, .03f, thirdAlpha);
        ImageManager.getImage(ImageAssets.gradientVerticalImage).draw(batch, 0, 0, w, third);

        // Title panel
        int minHeadH = UiDraw.dp(44);
        int headH = NumberOps.paddedSize(16, lineHeight(UiDraw.headingFont, 20), minHeadH);
        // The title panel is at most 360 dp wide, keeps 20 dp margins, and sits 8 dp from the top
        // with a 6 px drop shadow.
        int panelW = Math.min(w - UiDraw.dp(40), UiDraw.dp(360));
        int panelX = (w - panelW) / 2;
        int top = UiDraw.dp(8);
        Color shadow = UiDraw.barColor;
        batch.setColor(shadow.r, shadow.g, shadow.b, 0.8f);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, panelX + 6, top + 6, panelW, headH);
        Color panel = UiDraw.panelColor;
        Color border = UiDraw.borderColor;
        UiDraw.drawFrame(batch, panelX, top, panelW, headH, panel, border, 3);
        if (UiDraw.headingFont != null) {
            String title = LanguageManager.translate("scenario_title");
            UiDraw.drawCenteredText(panelW / 2 + panelX, headH / 2 + top, UiDraw.textColor, batch, title);
        }

        // Scenario bar: one segment per scenario, dividers between groups.
        int smallH = lineHeight(UiDraw.smallFont, 13);
        int nextY;
        // The bar and its label need at least two scenarios. Otherwise the bar geometry is zeroed
        // and the cards start 8 dp under the title panel.
        if (list.size() > 1) {
            carousel_h = UiDraw.dp(12);
            carousel_y = UiDraw.dp(12) + (top + headH);
            carousel_w = Math.min(w - UiDraw.dp(48), UiDraw.dp(620));
            carousel_x = (w - carousel_w) / 2;
            overlay_y = carousel_y - UiDraw.dp(10);
            overlay_h = UiDraw.dp(20) + carousel_h;
            nextY = NumberOps.fitOffset(8, carousel_y + carousel_h, smallH);
            int count = list.size();
            if (count > 1) {
                int focus = wrapIndex(scrolling ? targetIndex : currentIndex);
                int focusGroup = groupIndexOf(focus);
                batch.setColor(shadow.r, shadow.g, shadow.b, openT * 0.65f);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, carousel_x - UiDraw.dp(3), carousel_y - UiDraw.dp(3),
                    UiDraw.dp(6) + carousel_w, UiDraw.dp(6) + carousel_h);
                batch.setColor(panel.r, panel.g, panel.b, openT * 0.22f);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, carousel_x, carousel_y, carousel_w, carousel_h);
                ArrayList<ScenarioData.ScenarioGroup> groupList = groups;
                for (int i = 0; i < count; i++) {
                    // The focused segment is skipped here and drawn last, taller and framed, so it
                    // sits above the group dividers.
                    if (i != focus) {
                        int segX = segmentX(i, count);
                        int segW = segmentX(i + 1, count) - segmentX(i, count);
                        // Each segment loses 1 px to leave a gap, unless it is only 1 px wide.
                        if (segW > 1) segW--;
                        int grp = groupIndexOf(i);
                        ScenarioData.ScenarioGroup g = grp >= 0 ? groupList.get(grp) : null;
                        Color segColor;
                        if (g == null || (segColor = g.color) == null) segColor = UiDraw.fallbackColor;
                        boolean hovered = i == pressIndex;
                        // Alpha tiers: 0.85 for the pressed segment, 0.62 for others in the
                        // focused group, 0.34 for the rest, all times openT.
                        batch.setColor(segColor.r, segColor.g, segColor.b, (hovered ? 0.85f : grp == focusGroup ? 0.62f : 0.34f) * openT);
                        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, segX, carousel_y, segW, carousel_h);
                        if (hovered) {
                            batch.setColor(1f, 1f, 1f, openT * 0.18f);
                            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, segX, carousel_y, segW, Math.max(1, carousel_h / 4));
                        }
                    }
                }
                Color divider = UiDraw.borderColor;
                batch.setColor(divider.r, divider.g, divider.b, 0.9f * openT);
                // A divider marks the start of every group except the first. Each is 2 px wide and
                // 6 dp taller than the bar.
                for (int i = 1; i < groupRanges.size(); i++) {
                    int divX = segmentX(groupRanges.get(i)[0], count);
                    ImageManager.getImage(ImageAssets.pixelImage).draw(batch, divX - 1, carousel_y - UiDraw.dp(3), 2, UiDraw.dp(6) + carousel_h);
                }
                int focusX = segmentX(focus, count);
                int focusW = segmentX(focus + 1, count) - segmentX(focus, count);
                if (focusW > 1) focusW--;
                int focusY = carousel_y - UiDraw.dp(4);
                int focusH = UiDraw.dp(8) + carousel_h;
                ScenarioData.ScenarioGroup focusG = focusGroup >= 0 ? groupList.get(focusGroup) : null;
                Color focusColor;
                if (focusG == null || (focusColor = focusG.color) == null) focusColor = UiDraw.fallbackColor;
                Color focusFrame = UiDraw.borderColor;
                batch.setColor(focusFrame.r, focusFrame.g, focusFrame.b, openT);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, focusX - UiDraw.dp(2), focusY - UiDraw.dp(2),
                    UiDraw.dp(4) + focusW, UiDraw.dp(4) + focusH);
                batch.setColor(focusColor.r, focusColor.g, focusColor.b, openT);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, focusX, focusY, focusW, focusH);
                batch.setColor(1f, 1f, 1f, thirdAlpha);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, focusX, focusY, focusW, Math.max(1, focusH / 4));
                Color white = Color.WHITE;
                batch.setColor(white);
                if (UiDraw.smallFont != null) {
                    // Label: hovered scenario, or the focused group with its year range.
                    int hovered = pressIndex;
                    String label;
                    Color labelTint;
                    if (hovered >= 0 && hovered < count) {
                        ScenarioData data = list.get(hovered);
                        label = displayName(data);
                        if (data.year > 0) label = label + "   " + data.year;
                        labelTint = tintColor.set(LIGHT_TEXT);
                        int grp = groupIndexOf(pressIndex);
                        if (grp >= 0) {
                            ScenarioData.ScenarioGroup g = groupList.get(grp);
                            Color c;
                            if (g == null || (c = g.color) == null) c = UiDraw.fallbackColor;
                            labelTint = tintColor.set(c).lerp(white, 0.45f);
                        }
                    } else {
                        label = "";
                        if (focusGroup >= 0 && focusGroup < groupRanges.size()) {
                            int[] range = groupRanges.get(focusGroup);
                            ScenarioData.ScenarioGroup g = groupList.get(focusGroup);
                            if (g != null) {
                                String id = g.groupId;
                                if (id != null && LanguageManager.hasKey(id)) {
                                    label = LanguageManager.translate(g.groupId);
                                } else {
                                    String name = g.name;
                                    if (name != null) label = name;
                                }
                            }
                            // The year range uses only positive years. Example: years 12, 0 and 15
                            // in a group give "12 - 15", a single distinct year is printed once,
                            // and no positive year leaves just the name.
                            int maxYear = Integer.MIN_VALUE;
                            int minYear = Integer.MAX_VALUE;
                            for (int i = range[0]; i <= range[1]; i++) {
                                int year = list.get(i).year;
                                if (year > 0) {
                                    if (year < minYear) minYear = year;
                                    if (year > maxYear) maxYear = year;
                                }
                            }
                            if (minYear != Integer.MAX_VALUE) {
                                if (minYear == maxYear) {
                                    if (label.isEmpty()) {
                                        label = String.valueOf(minYear);
                                    } else {
                                        label = label + "   " + minYear;
                                    }
                                } else {
                                    String years = minYear + " - " + maxYear;
                                    label = !label.isEmpty() ? label + "   " + years : years;
                                }
                            }
                        }
                        ScenarioData.ScenarioGroup g = focusGroup >= 0 ? groupList.get(focusGroup) : null;
                        Color c;
                        if (g == null || (c = g.color) == null) c = UiDraw.fallbackColor;
                        // The group label uses the group colour mixed 50% toward white, slightly
                        // lighter than the hovered-scenario tint.
                        labelTint = tintColor.set(c).lerp(Color.WHITE, 0.5f);
                    }
                    labelTint.a = openT;
                    int centerX = UiDraw.screenWidth / 2;
                    int labelY = UiDraw.dp(8) + (carousel_y + carousel_h);
                    UiDraw.drawCenteredSmallText(centerX, lineHeight(UiDraw.smallFont, 13) / 2 + labelY, labelTint, batch, label);
                }
            }
        } else {
            carousel_w = 0;
            carousel_h = 0;
            overlay_h = 0;
            nextY = UiDraw.dp(8) + (top + headH);
        }

        // Carousel geometry
        int cardW = (int) (w * 0.45f);
        int cardH = (int) (h * 0.44f);
        // This must match cardSpacingPx, which menuScrollTo and snapScroll use to convert between
        // pixels and cards.
        int spacing = UiDraw.dp(18) + cardW;

        // Advance carousel toward the spring-driven target.
        if (scrolling) {
            float ks = instantScroll ? 26f : 13f;
            // Caps the step at 0.05 s so one long frame cannot overshoot the target.
            float dt = Math.min(delta, 0.05f);
            // rest is the offset at which the target card is centred, and x is the current
            // displacement from it.
            float rest = (currentIndex - targetIndex) * spacing;
            float x = scrollOffset - rest;
            /* Damped-spring closed-form step. */
            float v = ks * x + scrollVelocity;
            float decay = (float) Math.exp(-ks * dt);
            float displacement = SpringMath.scaleAffine(v, dt, x, decay);
            // The velocity follows the critically damped solution (v0 - k * v * t) * e^(-k t),
            // with v = k * x0 + v0, so the carousel settles without oscillating.
            scrollVelocity = (scrollVelocity - ks * v * dt) * decay;
            scrollOffset = rest + displacement;
            // Settles within half a pixel and below 20 px/s. currentIndex then takes the target
            // and the offset clears, moving the view by less than half a pixel.
            if (Math.abs(displacement) < 0.5f && Math.abs(scrollVelocity) < 20f) {
                scrolling = false; instantScroll = false; currentIndex = targetIndex;
                scrollOffset = 0f; scrollVelocity = 0f;
            }
        }

        // Bottom control panel and vertical placement of the cards.
        int minBtnH = UiDraw.dp(38);
        int btnH = NumberOps.paddedSize(16, lineHeight(UiDraw.buttonFont, 18), minBtnH);
        int pad = UiDraw.dp(12);
        int innerW = Math.min(w - UiDraw.dp(28), UiDraw.dp(400));
        int padTwice = pad * 2;
        int controlW = innerW + padTwice;
        int controlH = btnH + padTwice;
        int controlX = (w - controlW) / 2;
        int versionGap = UiDraw.dp(6) + smallH;
        // The control panel sits 4 dp above the version-text line at the bottom. bottomReserve
        // keeps the cards clear of both.
        int controlY = h - controlH - versionGap - UiDraw.dp(4);
        int bottomReserve = UiDraw.dp(14) + (controlH + versionGap);
        int headingH = lineHeight(UiDraw.headingFont, 20);
        int infoH = NumberOps.fitOffset(6, smallH * 2 + (UiDraw.dp(12) + headingH), smallH);
        int infoBlock = UiDraw.dp(4) + infoH;
        int cardTop = UiDraw.dp(8) + nextY;
        // Space for the cards and the info block between the bar and the controls. When both do
        // not fit, the card height shrinks, but not below 90 dp.
        int available = h - bottomReserve - cardTop;
        if (cardH + infoBlock > available) {
            cardH = Math.max(UiDraw.dp(90), available - infoBlock);
        }
        // Card plus info block are centred vertically in the available space, but never placed
        // above cardTop.
        int centeredTop = (available - (cardH + infoBlock)) / 2 + cardTop;
        int cardX = (w - cardW) / 2;
        if (centeredTop >= cardTop) cardTop = centeredTop;

        // Clip the cards to the carousel band.
        int clipX = UiDraw.dp(20);
        int clipTop = cardTop - UiDraw.dp(16);
        int clipH = UiDraw.dp(32) + cardH;
        batch.end();
        AppSupport.gl.glEnable(3089); // GL_SCISSOR_TEST
        HdpiUtils.glScissor(clipX, h - clipTop - clipH, w - clipX * 2, clipH);
        batch.begin();
        // Slots are rebuilt every frame, so card hit tests always use the last drawn positions.
        carouselSlotCount = 0;
        if (!list.isEmpty()) {
            float spacingF = spacing;
            int nearest = (int) (currentIndex - scrollOffset / spacingF + 16384.5) - 16384;
            float flashDim = 1f - flash * 0.6f;
            // Seven cards, three on each side of the nearest. Slots are wrapped, so a short list
            // shows the same scenario in several slots.
            for (int offset = -3; offset <= 3; offset++) {
                int slot = nearest + offset;
                int scenarioIdx = wrapIndex(slot);
                // Pixel offset of this slot from the centre. With offset 0, slot currentIndex + 1
                // sits one spacing to the right.
                float cardOffset = (slot - currentIndex) * spacing + scrollOffset;

                // Cards shrink and fade with distance from the centre.
                float tT = Math.abs(cardOffset) / spacingF;
                float sc = MathUtil.lerp(1f, 0.68f, MathUtil.clamp(tT, 0f, 1f));
                float fade = MathUtil.lerp(1f, 0.45f, MathUtil.clamp(tT, 0f, 1f));
                // Hover needs the pressed slot and excludes the slot at currentIndex. A hovered
                // card is 0.32 brighter and 3% larger.
                boolean hover = slot == pressSlot && slot != currentIndex;
                if (hover) {
                    fade = Math.min(1f, fade + 0.32f);
                    sc += 0.03f;
                }

                float ar;
                if (scenarioIdx >= 0 && scenarioIdx < aspectRatios.length) {
                    ar = aspectRatios[scenarioIdx];
                } else {
                    ar = 1.6f;
                }
                float cardWF = cardW;
                int nominalH = (int) (cardWF / ar);
                int nominalW;
                // Fits the ratio inside cardW x cardH. Example: a 450x300 card with ratio 1.6
                // gives height 281 at full width; ratio 1.2 gives 375, which exceeds 300, so the
                // height becomes 300 and the width 360.
                if (nominalH > cardH) {
                    nominalW = (int) (cardH * ar);
                    nominalH = cardH;
                } else {
                    nominalW = cardW;
                }
                int[] size = cardSize;
                size[0] = nominalW; size[1] = nominalH;
                float thumbW = nominalW * sc, thumbH = nominalH * sc;

                float viewX = NumberOps.lerpSpan(cardWF, thumbW, 0.5f, cardX + cardOffset);
                float viewY = NumberOps.lerpSpan(cardH, thumbH, 0.5f, cardTop);
                float finalAlpha = fade * openT * flashDim;
                int slotCount = carouselSlotCount;
                // Eight slots are cached but the loop draws seven, so the cap is never hit.
                if (slotCount < 8) {
                    carouselSlotX[slotCount] = (int) viewX; carouselSlotY[slotCount] = (int) viewY;
                    carouselSlotW[slotCount] = (int) thumbW; carouselSlotH[slotCount] = (int) thumbH;
                    carouselSlotIndex[slotCount] = slot; carouselSlotCount = slotCount + 1;
                }

                // Frame padding grows with the card scale (4 * sc + 2). The shadow offset and
                // stroke width are larger for the card within 0.1 spacing of the centre.
                int framePad = (int) (sc * 4f) + 2;
                int shadowOffset = tT < 0.1f ? 6 : 3;

                // Shadow
                Color cardShadow = UiDraw.barColor;
                batch.setColor(cardShadow.r, cardShadow.g, cardShadow.b, finalAlpha * 0.7f);
                float framePadF = framePad;
                float frameX = viewX - framePadF;
                float shadowOffsetF = shadowOffset;
                float frameY = viewY - framePadF;
                float grow = framePad * 2;
                float frameW = thumbW + grow;
                float frameH = grow + thumbH;
                // Layers are drawn back to front: shadow, frame, stroke, dark fill, map picture,
                // blue tint, preview, hover highlight, badge.
                drawRect(frameX + shadowOffsetF, shadowOffsetF + frameY, frameW, frameH);

                // Frame in the group colour
                Color groupColor = UiDraw.panelColor;
                ScenarioData.ScenarioGroup g = list.get(scenarioIdx).group;
                Color frameColor;
                // The frame takes the group colour, or panelColor when the group or its colour is
                // null.
                if (g == null || (frameColor = g.color) == null) frameColor = groupColor;
                batch.setColor(frameColor.r, frameColor.g, frameColor.b, finalAlpha);
                drawRect(frameX, frameY, frameW, frameH);

                // Border stroke
                int strokeWidth = tT < 0.1f ? 3 : 2;
                Color stroke = UiDraw.borderColor;
                batch.setColor(stroke.r, stroke.g, stroke.b, finalAlpha);
                float strokeF = strokeWidth;
                drawRect(frameX, frameY, frameW, strokeF);
                float bottom = viewY + thumbH;
                drawRect(frameX, bottom + framePadF - strokeF, frameW, strokeF);
                drawRect(frameX, frameY, strokeF, frameH);
                float right = viewX + thumbW;
                drawRect(framePadF + right - strokeF, frameY, strokeF, frameH);

                // Dark background behind the map picture
                batch.setColor(0.13f, 0.31f, .51f, finalAlpha);
                drawRect(viewX, viewY, thumbW, thumbH);
                batch.setColor(1f, 1f, 1f, 1f);

                // Map picture (bottom layer)
                Texture picture;
                if (scenarioIdx >= 0 && scenarioIdx < pictures.length) {
                    picture = pictures[scenarioIdx];
                } else {
                    picture = null;
                }
                if (picture != null) {
                    batch.setColor(1f, 1f, 1f, finalAlpha);
                    int srcW = picture.getWidth();
                    int srcH = picture.getHeight();
                    batch.draw(picture, viewX, viewY, thumbW, thumbH, 0, 0, srcW, srcH, false, true);
                }
                // A light blue tint at 22% covers the card whether or not a picture was drawn.
                batch.setColor(0.55f, 0.72f, .86f, finalAlpha * 0.22f);
                drawRect(viewX, viewY, thumbW, thumbH);
                batch.setColor(1f, 1f, 1f, 1f);

                // Preview render (top layer)
                Texture preview;
                if (scenarioIdx >= 0 && scenarioIdx < previews.length) {
                    preview = previews[scenarioIdx];
                } else {
                    preview = null;
                }
                // The preview is drawn at 75% over the map picture. When neither texture exists, a
                // dark placeholder fills the card.
                if (preview != null) {
                    batch.setColor(1f, 1f, 1f, 0.75f * finalAlpha);
                    int srcW = preview.getWidth();
                    int srcH = preview.getHeight();
                    batch.draw(preview, viewX, viewY, thumbW, thumbH, 0, 0, srcW, srcH, false, true);
                } else if (picture == null) {
                    batch.setColor(0.08f, 0.08f, 0.18f, finalAlpha);
                    drawRect(viewX, viewY, thumbW, thumbH);
                }

                // Hover highlight
                if (hover) {
                    batch.setColor(1f, 1f, 1f, 0.1f * openT);
                    drawRect(viewX, viewY, thumbW, thumbH);
                    batch.setColor(1f, 1f, 1f, 1f);
                }

                // Year badge
                if (tT < 0.3f) {
                    int year = list.get(scenarioIdx).year;
                    if (year > 0) {
                        String yearStr = String.valueOf(year);
                        int bw = (int) (60f * sc), bh = (int) (22f * sc);
                        int bx = Math.round(right) - bw;
                        int tx = bx - 4;
                        int by = Math.round(bottom) - bh;
                        int ty = by - 4;
                        batch.setColor(stroke.r, stroke.g, stroke.b, finalAlpha);
                        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, bx - 6, by - 6, bw + 4, bh + 4);
                        batch.setColor(BADGE_COLOR.r, BADGE_COLOR.g, BADGE_COLOR.b, BADGE_COLOR.a * finalAlpha);
                        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, tx, ty, bw, bh);
                        if (UiDraw.smallFont != null) {
                            GlyphLayout glyphLayout = UiDraw.glyphLayout;
                            glyphLayout.setText(UiDraw.smallFont, yearStr);
                            int gw = (int) glyphLayout.width, gh = (int) glyphLayout.height;
                            UiDraw.drawText(CoreUtil.centerOffset(bw, gw, 2, tx), CoreUtil.centerOffset(bh, gh, 2, ty),
                                BADGE_DARK, batch, yearStr);
                        }
                    }
                }
            }
        }

        // The scissor is turned off before the edge fades, arrows and controls so they are not
        // clipped to the card band.
        batch.end();
        AppSupport.gl.glDisable(3089); // GL_SCISSOR_TEST
        batch.begin();

        // Edge fades.
        int edge = UiDraw.dp(26);
        batch.setColor(paper.r, paper.g, paper.b, 0.85f * openT);
        ImageManager.getImage(ImageAssets.gradientHorizontalLeftRight).draw(batch, 0, 0, edge, h);
        ImageManager.getImage(ImageAssets.gradientHorizontalRightLeft).draw(batch, w - edge, 0, edge, h);

        // Navigation arrows, selection header and action buttons.
        Color white = Color.WHITE;
        batch.setColor(white);
        arrowW = UiDraw.dp(44);
        arrowH = UiDraw.dp(56);
        int gap = UiDraw.dp(3);
        // The arrows sit 3 dp outside the nominal card width and are centred on the card height.
        // The positions are stored for input hit testing.
        arrowL_x = cardX - arrowW - gap;
        int arrowY = arrowL_y = CoreUtil.centerOffset(cardH, arrowH, 2, cardTop);
        arrowR_x = cardX + cardW + gap;
        arrowR_y = arrowY;
        // Both arrows are drawn disabled when there is at most one scenario.
        boolean scrolCarousel = list.size() > 1;
        boolean scrolStep = list.size() > 1;
        drawArrow(batch, arrowL_x, arrowL_y, arrowW, arrowH, "<", scrolCarousel, leftPressed && scrolCarousel, leftScale, openT);
        drawArrow(batch, arrowR_x, arrowR_y, arrowW, arrowH, ">", scrolStep, rightPressed && scrolStep, rightScale, openT);

        // The selection header starts 14 dp below the cards.
        drawSelectionInfo(openT, spacing, w, cardW, UiDraw.dp(14) + (cardH + cardTop), smallH, headingH);

        Color controlShadow = UiDraw.barColor;
        batch.setColor(controlShadow.r, controlShadow.g, controlShadow.b, 0.8f);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, controlX + 6, controlY + 6, controlW, controlH);
        UiDraw.drawFrame(batch, controlX, controlY, controlW, controlH, UiDraw.panelColor, UiDraw.borderColor, 3);
        // Back takes 36% of the row, play the rest.
        int buttonGap = UiDraw.dp(10);
        int buttonsW = innerW - buttonGap;
        // Example: innerW 400 and a 10 dp gap give back 140 (390 * 0.36 truncated) and play 250.
        int backW = (int) (buttonsW * 0.36f);
        backBtn_w = backW;
        playBtn_w = buttonsW - backW;
        backBtn_h = btnH;
        playBtn_h = btnH;
        int backX = controlX + pad;
        backBtn_x = backX;
        int backY = controlY + pad;
        backBtn_y = backY;
        playBtn_x = backX + backW + buttonGap;
        playBtn_y = backY;
        drawButton(backX, backY, backW, btnH, UiDraw.secondaryColor, LanguageManager.translate("scenario_back"), backScale, backPressed);
        drawButton(playBtn_x, playBtn_y, playBtn_w, playBtn_h, UiDraw.accentColor, LanguageManager.translate("scenario_play"), playScale, playPressed);

        batch.setColor(white);
        if (UiDraw.smallFont != null) {
            int vy = h - smallH - UiDraw.dp(3);
            String vt = LanguageManager.translateOrDefault("app_version", "0.70");
            UiDraw.drawText(UiDraw.dp(8), vy, MUTED_TEXT, batch, vt);
        }
        batch.end();
    }

    @Override
    public void resize(int w, int h) {
        // cardSpacingPx and render read these sizes, so they are updated before the projection is
        // rebuilt.
        UiDraw.screenWidth = w;
        UiDraw.screenHeight = h;
        updateProjection();
        // A new width changes the description's max width, so the cache is cleared and the next
        // frame fits the text again.
        lastText = null;
        lastTextWidth = -1;
    }
}
