/*
 * Shows a modal panel where the player picks one of up to four options for an upgrade tier, then
 * forwards the pick as a ChooseTierOptionAction. Callers fill the public text, icon, color and
 * option arrays, choiceCount and data, then set active. After that they call render once per frame
 * and pass in keyDown, scrolled and touch events. layout turns those inputs into every position
 * and fitted string, but only when layoutDirty is set or the screen size changes, and both render
 * and touchDown call it first. Cards sit side by side, or stack in a scrolling column when space
 * is short, and a card must be selected before the action button can buy it.
 */
package ru.nortarex.david.cgs.menus;

import app.core.AppSupport;
import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.InputActionForwarder;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.effects.FadeEffect;
import app.effects.Transition;
import app.effects.UiEffects;
import app.game.SoundManager;
import app.util.MathUtil;
import app.util.ParcelZipUtil;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.Locale;

import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.UpgradeRegistry;
import ru.nortarex.david.cgs.game.actions.ChooseTierOptionAction;

public final class TierUpgradeMenu {
    /**
     * Fixed palette for card backgrounds, option rows and icon tint. C_BG is the base that the
     * selection and hover blend is added to, so even a selected card keeps a background close to
     * C_BG.
     */
    public static final Color C_BG = UiDraw.parseColor("1c1a17ff", "1c1a17ff");
    public static final Color C_FG = UiDraw.parseColor("f2efe7ff", "f2efe7ff");
    public static final Color C_FG_DIM = UiDraw.parseColor("a8a49bff", "a8a49bff");
    public static final Color C_FG_MUTE = UiDraw.parseColor("8a857cff", "8a857cff");
    public static final Color C_GOOD = UiDraw.parseColor("5cc47aff", "5cc47aff");
    public static final Color C_BAD = UiDraw.parseColor("e8564bff", "e8564bff");
    public static final Color C_NEUT = UiDraw.parseColor("4d4943ff", "4d4943ff");
    public static final Color C_ACCENT = UiDraw.parseColor("8c7a56ff", "8c7a56ff");

    /**
     * Scratch colors that almost every draw call overwrites to avoid allocating. They are static,
     * so every instance shares them, and they never carry a value from one call to the next.
     */
    public static final Color TMP = new Color();
    public static final Color TMP2 = new Color();
    public static final Color TMP3 = new Color();

    /**
     * Four labels, one for each card slot; layout measures them into choiceNumWidths with the
     * small font.
     */
    public static final String[] CHOICE_NUMS = {"1", "2", "3", "4"};

    // Layout metrics, recomputed by layout()
    public int contentX;
    public int statsY;
    /**
     * Top of the card viewport in screen pixels. Card origins in tierBoxY_ are not scrolled, and
     * drawing subtracts scroll from them, so y grows downward in this layout. hitTestOption and
     * the scissor both use the band from contentY to contentY + contentHeight.
     */
    public int contentY;
    public int contentWidth;
    public int contentHeight;
    public int cardWidth;
    public int cardHeight;
    public int cardGap;
    public int actionX;
    public int actionY;
    public int actionWidth;
    public int actionHeight;
    public int closeX;
    public int closeY;
    public int closeWidth;
    public int closeHeight;
    public int warningY;
    public int headerY;
    public int headerHeight;
    public int titleX;
    public int levelBadgeX;
    public int levelBadgeWidth;
    public int levelBadgeHeight;
    public int descriptionY;
    public int statsX;
    public int statsWidth;
    public int statsHeight;
    public int statsLabelWidth;
    public int statColumns;
    public int statColumnWidth;
    public int statRowHeight;
    public int cardInset;
    public int cardPadding;
    public int cardInnerWidth;
    public int bannerHeight;
    public int badgeDiameter;
    public int textColumnX;
    public int nameMaxWidth;
    public int lineCount;
    public int lineHeight;
    public int descriptionTop;
    public int descriptionHeight;
    public int dividerY;
    public int optionsTop;
    public int optionRowHeight;
    public int optionIconSize;
    public int buttonTop;
    public int buttonHeight;
    public int actionLabelWidth;
    public int badgeTextWidth;
    public int badgeSelectedTextWidth;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int contentTop;
    public int footerHeight;
    public int accentHeight;
    public int accentInset;
    public int headerX;
    public int innerWidth;

    /**
     * Pointer position and scroll offset captured by touchDown. touchDragged measures the whole
     * drag from these, so scroll equals scrollStart_ minus the total vertical movement rather than
     * a sum of per-event steps.
     */
    public int dragStartX_;
    public int dragStartY_;
    public float scrollStart_;

    /**
     * Must hold a non-null tier for render and purchaseOption to act. purchaseOption sends
     * tierName and tier.tier in the action it forwards.
     */
    public TierUpgradeData data;
    /**
     * Only read to reach callbacks.menu.actionForwarder when a purchase is made. If it is null,
     * the purchase still closes the menu but forwards nothing.
     */
    public CGSUpgradesMenu.MenuCallbacks callbacks;

    /**
     * Gates all input handling. render keeps drawing after active turns false for as long as fade
     * reports that it is running, so closing can still fade out.
     */
    public boolean active = false;
    /**
     * Its progress() is the panel alpha used by every draw call. close and purchaseOption both
     * reset it.
     */
    public final Transition fade = new Transition();
    /**
     * Elapsed time, read for the staggered card entrance and for the 0.4 lock that swallows input
     * early on. This class only reads it.
     */
    public float absT = 0f;
    /**
     * Number of filled choice slots. It must stay within 0..4 because every per-choice array has
     * four entries.
     */
    public int choiceCount = 0;
    /**
     * -1 means nothing is selected. hoverIndex and pressIndex use the same convention, and
     * pressIndex is set only by touchDown and cleared by a drag or by touchUp.
     */
    public int selectedIndex = -1;
    public int hoverIndex = -1;
    public int pressIndex = -1;
    public boolean pressAction = false;
    public boolean pressClose = false;
    public boolean dragging = false;
    /**
     * Vertical offset of the card list in pixels, kept within 0..maxScroll. maxScroll stays 0
     * whenever the cards fit, and then scrolling does nothing.
     */
    public float scroll = 0f;
    public float maxScroll = 0f;

    public String titleText = "";
    public String levelText = null;
    public String descriptionText = "";
    public String warningText = "";
    public String closeText = "";
    public String actionText = "";
    public String statsLabelText = "";
    public String chooseText = "";
    public String chosenText = "";
    public String hintText = "";

    /**
     * Per-choice inputs, indexed the same way as tier.options, so slot i must describe option i
     * for purchaseOption to buy what the card shows.
     */
    public final String[] choiceActionTexts = new String[4];
    public final String[] choiceNames = new String[4];
    public final String[] choiceDescriptions = new String[4];
    public final String[] choiceNotes = new String[4];
    public final int[] choiceIcons = new int[4];
    public final Color[] choiceColors = new Color[4];
    public final Color[] optionColors = new Color[4];
    /**
     * For each card and each of its rows, an index into effectNames, effectShortNames and
     * effectIcons, so every value must be 0..3. optionSigns picks the row style: 1 uses C_GOOD, -1
     * uses C_BAD, and anything else is drawn neutral.
     */
    public final int[][] optionEffectIds = new int[4][4];
    public final int[][] optionSigns = new int[4][4];
    public final String[][] optionValueTexts = new String[4][4];
    public final int[] optionCounts = new int[4];
    /**
     * Number of option rows every card reserves room for. layout reads it to place the button but
     * never computes it, so it should be at least the largest optionCounts entry.
     */
    public int maxOptionRows = 1;

    public final String[] effectNames = new String[4];
    public final String[] effectShortNames = new String[4];
    public final int[] effectIcons = new int[4];

    /**
     * One entry per stat cell in the header strip, always five. The short forms replace the long
     * ones when the long ones overflow their cell.
     */
    public final String[] statLabels = new String[5];
    public final String[] statShortLabels = new String[5];
    public final String[] statValues = new String[5];
    public final String[] statShortValues = new String[5];
    public final int[] levelIcons = new int[5];
    /**
     * When true, the fifth stat cell draws in CGSUpgradesMenu.MAX_LEVEL_COLOR.
     */
    public boolean maxLevel = false;

    /**
     * Fitted strings that layout produces from the raw texts above; render draws only these.
     */
    public String tierNameFitted = "";
    public String tierDescription = "";
    public String tierWarning = "";
    public String actionLabel = "";
    public String tierTitle = "";
    public String badgeText = "";
    public String badgeSelectedText = "";

    public final String[] choiceActionLabels = new String[4];
    public final String[] choiceWrappedNames = new String[4];
    public final String[] cardTexts = new String[4];
    public final String[] choiceShortTexts = new String[4];
    public final String[][] choiceDetailTexts = new String[4][4];
    public final String[] levelNames = new String[5];
    public final String[] levelLabels = new String[5];
    /**
     * Pixel widths of optionValueTexts, used to right-align each value against the card's inner
     * edge.
     */
    public final int[][] choiceDetailWidths = new int[4][4];
    public final int[] choiceActionLabelWidths = new int[4];
    public final int[] choiceNumWidths = new int[4];
    /**
     * Unscrolled origin of each card slot. layout fills all four slots even when choiceCount is
     * smaller.
     */
    public final int[] tierBoxX_ = new int[4];
    public final int[] tierBoxY_ = new int[4];
    public final int[] levelBoxX_ = new int[5];
    public final int[] levelBoxY_ = new int[5];

    /**
     * True when at least one choice name needs more than two body-font lines. All names then
     * switch to the small font, so every card uses the same font.
     */
    public boolean useSmallFont_ = false;
    public boolean singleColumn = false;
    public boolean layoutReady_ = false;
    public boolean layoutDirty = true;
    /**
     * -1 can never match a real screen size, so the first layout call always does the full
     * computation.
     */
    public int lastW = -1;
    public int lastH = -1;

    /**
     * Returns raw when it already fits wrapWidth. Otherwise it falls back to short_ (or raw when
     * short_ is null) and cuts that to width, so an overlong short label is clipped too. useLayout
     * picks the measuring and cutting path: UiDraw.textWidth with an ellipsis, or a GlyphLayout
     * width rounded up with truncateToWidth.
     */
    public static String fitText(
            BitmapFont font, String raw, String short_, int wrapWidth, boolean useLayout) {
        if (raw == null) {
            return "";
        }
        int widthValue = useLayout
                ? UiDraw.textWidth(font, raw)
                : (int) Math.ceil(measureWidth(font, raw));
        if (widthValue <= wrapWidth) {
            return raw;
        }
        String source = short_ != null
                ? short_
                : raw;
        float maxWidth = wrapWidth;
        return useLayout
                ? UiDraw.ellipsize(font, source, maxWidth, "...")
                : UiDraw.truncateToWidth(font, source, maxWidth);
    }

    /**
     * Shortens text so its wrapped height fits maxHeight. Null or empty text, a null font or a
     * non-positive width come back unchanged, including a null raw. The 0.5 slack absorbs float
     * rounding, so text exactly one or two line heights tall is accepted.
     */
    public static String truncateText(
            BitmapFont font, String raw, int wrapWidth, float maxHeight, boolean useLayout) {
        if (font == null || raw == null || raw.isEmpty() || wrapWidth <= 0) {
            return raw;
        }
        float measured = useLayout
                ? measureLayoutHeight(wrapWidth, font, raw)
                : measureWrappedHeight(wrapWidth, font, raw);
        float limit = maxHeight + 0.5f;
        if (measured <= limit) {
            return raw;
        }
        // Cut back word by word (or six characters at a time) until the text fits
        int hi = raw.length();
        while (hi > 6) {
            int space = raw.lastIndexOf(' ', hi - 1);
            if (space > 6) {
                hi = space;
            } else {
                hi -= 6;
            }
            // Math.max keeps at least one character even when the six-character step brings hi
            // down to 1.
            String candidate = raw.substring(0, Math.max(1, hi)) + "...";
            float h = useLayout
                    ? measureLayoutHeight(wrapWidth, font, candidate)
                    : measureWrappedHeight(wrapWidth, font, candidate);
            if (h <= limit) {
                return candidate;
            }
        }
        // Reached when even a very short prefix is too tall. It falls back to cutting the whole
        // text to a single line of wrapWidth.
        float maxWidth = wrapWidth;
        return useLayout
                ? UiDraw.ellipsize(font, raw, maxWidth, "...")
                : UiDraw.truncateToWidth(font, raw, maxWidth);
    }

    /**
     * Both edges are inclusive, so a 10-pixel-wide rect at x 0 accepts x from 0 to 10. The card
     * gap keeps neighbouring cards from both claiming one point.
     */
    public static boolean isInsideRect(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && x <= rx + rw && y >= ry && y <= ry + rh;
    }

    /**
     * Returns the translation when LanguageManager has the key, and def otherwise.
     */
    public static String textOrDefault(String key, String def) {
        return LanguageManager.hasKey(key) ? LanguageManager.translate(key) : def;
    }

    /**
     * Formats a multiplier as a signed percent change. 1.25 gives pct 25 and "+25%", while 0.875
     * gives pct -12.5 and "-12.5%".
     */
    public static String formatPercentDelta(float mult) {
        float pct = (mult - 1f) * 100f;
        float abs = Math.abs(pct);
        // Values within 0.05 of a whole number print without decimals, so float noise such as
        // 10.000002 from 1.1 becomes "10". Locale.ROOT keeps the decimal separator a dot.
        String num = Math.abs(abs - Math.round(abs)) < 0.05f
                ? String.valueOf(Math.round(abs))
                : String.format(Locale.ROOT, "%.1f", abs);
        String sign = pct > 0 || num.equals("0") ? "+" : "-";
        return sign + num + "%";
    }

    /**
     * Returns 0 for a null font or null or empty text. It overwrites UiDraw.sharedLayout, so
     * anyone holding that layout must draw it before measuring again.
     */
    public static float measureWidth(BitmapFont font, String text) {
        if (font == null || text == null || text.isEmpty()) {
            return 0f;
        }
        GlyphLayout layout = UiDraw.sharedLayout;
        layout.setText(font, text);
        return layout.width;
    }

    /**
     * Near-integers print bare, so 3.001 gives "3". Anything else gets one decimal with a dot, so
     * 2.46 gives "2.5".
     */
    public static String formatNumber(float value) {
        if (Math.abs(value - Math.round(value)) < 0.005f) {
            return String.valueOf(Math.round(value));
        }
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Wraps text at wrapWidth using the shared layout. It adds the line height and removes the cap
     * height, so the result is roughly one line height per wrapped line, which matches the
     * lineCount * lineHeight budgets that layout sets.
     */
    public static float measureWrappedHeight(int wrapWidth, BitmapFont font, String text) {
        if (font == null || text == null || text.isEmpty() || wrapWidth <= 0) {
            return 0f;
        }
        GlyphLayout layout = UiDraw.sharedLayout;
        layout.setText(font, text, 0, text.length(), Color.WHITE, wrapWidth, 8, true, null);
        return font.getLineHeight() + layout.height - font.getCapHeight();
    }

    /**
     * Same measure as measureWrappedHeight but through UiDraw.layoutWrapped. Invalid input or a
     * null layout gives 0.
     */
    public static float measureLayoutHeight(int wrapWidth, BitmapFont font, String text) {
        float result = 0f;
        if (font != null && text != null && !text.isEmpty() && wrapWidth > 0) {
            GlyphLayout layout = UiDraw.layoutWrapped(font, text, Color.WHITE, wrapWidth, 8);
            if (layout != null) {
                result = font.getLineHeight() + layout.height - font.getCapHeight();
            }
        }
        return result;
    }

    /**
     * Returns -1 until layout has run once. Only points inside the content band count, so the
     * hidden part of a card scrolled under the header or footer cannot be hit. Scroll is
     * subtracted from the stored origins, and the first card that contains the point wins.
     */
    public final int hitTestOption(int touchXPos, int touchYPos) {
        if (!layoutReady_) {
            return -1;
        }
        if (touchYPos >= contentY && touchYPos <= contentY + contentHeight) {
            for (int i = 0; i < choiceCount; i++) {
                if (isInsideRect(touchXPos, touchYPos, tierBoxX_[i], tierBoxY_[i] - (int) scroll,
                        cardWidth, cardHeight)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Does nothing unless data, its tier and tier.options[index] exist and index is below
     * choiceCount. It plays the purchase sound and closes the menu before forwarding, so the menu
     * is closed even when there is no forwarder.
     */
    public final void purchaseOption(int index) {
        TierUpgradeData current = data;
        if (current == null) {
            return;
        }
        UpgradeRegistry.TierChoice tier = current.tier;
        if (tier == null || index < 0 || index >= choiceCount) {
            return;
        }
        UpgradeRegistry.TierOption option = tier.options[index];
        if (option == null) {
            return;
        }
        SoundManager.instance().play(SoundManager.SoundEffect.PURCHASE);
        active = false;
        fade.reset();
        if (callbacks != null) {
            InputActionForwarder forwarder = callbacks.menu.actionForwarder;
            if (forwarder != null) {
                // The action carries 0, the tier's name, tier.tier and the chosen option's id.
                forwarder.forward(new ChooseTierOptionAction(
                        0, data.tierName, data.tier.tier, option.id));
            }
        }
    }

    /**
     * Draws nothing once the menu is inactive and the fade has finished, or while data or its tier
     * is missing. layout runs before any position is read, so a resize is handled within the same
     * frame.
     */
    public final void render(SpriteBatch batch) {
        if (!active && !fade.isRunning()) {
            return;
        }
        if (data == null || data.tier == null) {
            return;
        }
        int screenW = AppSupport.graphics.getWidth();
        int screenH = AppSupport.graphics.getHeight();
        layout();
        float alpha = fade.progress();
        // Skips frames whose alpha is too small to see, which also avoids layering an invisible
        // backdrop.
        if (alpha <= 0.004f) {
            return;
        }
        // The full-screen backdrop darkens the game at up to 62% opacity, scaled by the fade.
        batch.setColor(0f, 0f, 0f, 0.62f * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, screenW, screenH);

        fade.drawFrame(batch, panelX, panelY, panelWidth, panelHeight);
        // fade.end sits in finally so the frame opened by drawFrame is closed even if panel
        // drawing throws.
        try {
            renderPanel(batch, alpha);
        } finally {
            fade.end(batch);
        }

        batch.setColor(Color.WHITE);
    }

    /**
     * Drawing order: glow, panel card, accent bar, header, stats strip, close button, clipped
     * cards, scrollbar, then the footer with the warning and action button. Later items draw on
     * top of earlier ones.
     */
    public final void renderPanel(SpriteBatch batch, float alpha) {
        UiEffects.drawShaderGlow(batch, panelX, panelY, panelWidth, panelHeight, 0f, 0f, 0f, alpha * 0.5f, UiDraw.dp(22));
        UiDraw.drawCard(batch, panelX, panelY, panelWidth, panelHeight, alpha);

        // The accent bar takes the selected card's color, falls back to the hovered card's color,
        // and uses C_ACCENT when neither exists.
        int selAccent = selectedIndex;
        if (selAccent < 0) {
            selAccent = hoverIndex;
        }
        Color accentColor = selAccent >= 0 ? choiceColors[selAccent] : C_ACCENT;
        batch.setColor(accentColor.r, accentColor.g, accentColor.b, alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, panelX + accentInset, panelY + accentInset, panelWidth - accentInset * 2, accentHeight);

        BitmapFont smallFont = UiDraw.smallFont;
        int cardLineH = smallFont != null ? (int) Math.ceil(smallFont.getLineHeight()) : UiDraw.dp(16);
        BitmapFont headerFont = UiDraw.headerFont;
        int nameLineH = headerFont != null ? (int) Math.ceil(headerFont.getLineHeight()) : UiDraw.dp(26);
        int iconId = data.iconId;
        // iconId 0 or below means no header icon. layout also leaves titleX at headerX in that
        // case, so the title takes the icon's space.
        if (iconId > 0) {
            batch.setColor(UiDraw.tintWithAlpha(iconId, UiDraw.colorIconDefault, alpha));
            ImageManager.getImage(data.iconId)
                    .drawAtSize(batch, headerX, Align.align(headerHeight, nameLineH, 2, headerY), nameLineH, nameLineH);
        }
        TMP.set(UiDraw.colorTextPrimary.r, UiDraw.colorTextPrimary.g, UiDraw.colorTextPrimary.b, alpha);
        UiDraw.drawHeader(titleX, UiDraw.textBaseline(UiDraw.headerFont, headerY, headerHeight), TMP, batch, tierNameFitted);
        // The level badge draws only when levelText is set and layout gave it a width; its text is
        // inset 8dp from the badge's left edge.
        if (levelText != null && levelBadgeWidth > 0) {
            int by = Align.align(headerHeight, levelBadgeHeight, 2, headerY);
            TMP.set(UiDraw.colorButton.r, UiDraw.colorButton.g, UiDraw.colorButton.b, alpha);
            batch.setColor(TMP);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, levelBadgeX, by, levelBadgeWidth, levelBadgeHeight);
            TMP.set(UiDraw.colorOutline.r, UiDraw.colorOutline.g, UiDraw.colorOutline.b, alpha);
            UiDraw.drawRectOutline(levelBadgeX, by, levelBadgeWidth, levelBadgeHeight, UiDraw.dp(1), TMP, batch);
            TMP.set(UiDraw.colorSubtext.r, UiDraw.colorSubtext.g, UiDraw.colorSubtext.b, alpha);
            UiDraw.drawCaption(UiDraw.dp(8) + levelBadgeX, UiDraw.textBaseline(UiDraw.smallFont, by, levelBadgeHeight), TMP, batch, levelText);
        }
        TMP.set(UiDraw.colorTextMuted.r, UiDraw.colorTextMuted.g, UiDraw.colorTextMuted.b, alpha);
        UiDraw.drawText(headerX, descriptionY, TMP, batch, tierDescription);

        TMP.set(UiDraw.colorButton.r, UiDraw.colorButton.g, UiDraw.colorButton.b, alpha);
        batch.setColor(TMP);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, statsX, statsY, statsWidth, statsHeight);
        TMP.set(UiDraw.colorBorder.r, UiDraw.colorBorder.g, UiDraw.colorBorder.b, alpha);
        UiDraw.drawRectOutline(statsX, statsY, statsWidth, statsHeight, UiDraw.dp(1), TMP, batch);
        // statsLabelWidth is non-zero only when layout kept the stats label, so the caption and
        // the column offset appear or vanish together.
        if (statsLabelWidth > 0) {
            TMP2.set(UiDraw.colorSubtext.r, UiDraw.colorSubtext.g, UiDraw.colorSubtext.b, alpha);
            UiDraw.drawCaption(UiDraw.dp(10) + statsX, UiDraw.textBaseline(UiDraw.smallFont, statsY, statsHeight), TMP2, batch, tierTitle);
        }
        // Five stat cells placed by layout in rows of statColumns. A cell whose left edge is
        // within 2dp of the strip's left edge gets no divider, so the first column has no stray
        // line when there is no label.
        for (int j = 0; j < 5; j++) {
            int cx = levelBoxX_[j];
            int cy = levelBoxY_[j];
            if (cx > UiDraw.dp(2) + statsX) {
                batch.setColor(TMP);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, cx, UiDraw.dp(6) + cy, UiDraw.dp(1), statRowHeight - UiDraw.dp(12));
            }
            int lx = UiDraw.dp(10) + cx;
            TMP2.set(UiDraw.colorTextMuted.r, UiDraw.colorTextMuted.g, UiDraw.colorTextMuted.b, alpha);
            UiDraw.drawText(lx, UiDraw.dp(7) + cy, TMP2, batch, levelNames[j]);
            int valY = UiDraw.dp(3) + MathUtil.spreadSpace(7, cy, cardLineH);
            BitmapFont bodyFont = UiDraw.bodyFont;
            int bodyLineH = bodyFont != null ? (int) Math.ceil(bodyFont.getLineHeight()) : UiDraw.dp(20);
            // Only the fifth cell can use the max-level color. The third cell's icon always uses
            // UiDraw.colorLevel2.
            boolean isMaxCol = j == 4 && maxLevel;
            Color valueColor = isMaxCol ? CGSUpgradesMenu.MAX_LEVEL_COLOR : UiDraw.colorTextPrimary;
            Color iconTint = isMaxCol ? CGSUpgradesMenu.MAX_LEVEL_COLOR
                    : j == 2 ? UiDraw.colorLevel2 : UiDraw.colorIconDefault;
            batch.setColor(UiDraw.tintWithAlpha(levelIcons[j], iconTint, alpha));
            ImageManager.getImage(levelIcons[j]).drawAtSize(batch, lx, Align.align(bodyLineH, cardLineH, 2, valY), cardLineH, cardLineH);
            TMP2.set(valueColor.r, valueColor.g, valueColor.b, alpha);
            UiDraw.drawString(batch, UiDraw.bodyFont, levelLabels[j], UiDraw.dp(6) + (lx + cardLineH), UiDraw.textBaseline(UiDraw.bodyFont, valY, bodyLineH), TMP2);
        }

        // The close button brightens only while it is pressed; there is no hover state for it.
        boolean closeHover = pressClose;
        TMP.set(UiDraw.colorButton.r, UiDraw.colorButton.g, UiDraw.colorButton.b, (closeHover ? 1f : 0.7f) * alpha);
        batch.setColor(TMP);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, closeX, closeY, closeWidth, closeHeight);
        TMP.set(UiDraw.colorOutline.r, UiDraw.colorOutline.g, UiDraw.colorOutline.b, alpha);
        UiDraw.drawRectOutline(closeX, closeY, closeWidth, closeHeight, UiDraw.dp(1), TMP, batch);
        Color closeFg = closeHover ? UiDraw.colorTextPrimary : UiDraw.colorTextMuted;
        TMP.set(closeFg.r, closeFg.g, closeFg.b, alpha);
        UiDraw.drawText(UiDraw.dp(11) + closeX, UiDraw.textBaseline(UiDraw.smallFont, closeY, closeHeight), TMP, batch, closeText);

        batch.setColor(Color.WHITE);
        // Clipping is needed only when the cards overflow the viewport. The batch is flushed first
        // so draws already queued are not clipped.
        boolean needsScissor = maxScroll > 0f;
        if (needsScissor) {
            batch.flush();
            // When fade.hasInset() is true, the clip grows 24dp on every side beyond the content
            // rectangle.
            int clipExpansion = fade.hasInset() ? UiDraw.dp(24) : 0;
            // 3089 = GL_SCISSOR_TEST
            AppSupport.primaryStore.glEnable(3089);
            // The clip's y is taken as viewportHeight minus the content's bottom edge, turning
            // this layout's top-down y into a bottom-up y.
            ParcelZipUtil.setScissor(contentX - clipExpansion, UiDraw.viewportHeight
                    - (contentY + contentHeight) - clipExpansion, contentWidth + clipExpansion * 2
                    , Math.max(0, contentHeight) + clipExpansion * 2);
        }

        for (int i = 0; i < choiceCount; i++) {
            // Staggered entrance: card i starts 0.05 × i later than card 0 and finishes 0.22 after
            // its own start. At absT 0.1, card 2 gets (0.1 − 0.1) / 0.22 = 0, so it is skipped,
            // while card 0 is already 0.45 of the way in.
            float cardT = FadeEffect.easeOut((absT - i * 0.05f) / 0.22f);
            float cardAlpha = alpha * cardT;
            if (cardAlpha <= 0.01f) {
                continue;
            }
            boolean selected = i == selectedIndex;
            boolean hovered = i == hoverIndex;
            boolean pressed = i == pressIndex;
            BitmapFont sf = UiDraw.smallFont;
            int slh = sf != null ? (int) Math.ceil(sf.getLineHeight()) : UiDraw.dp(16);
            BitmapFont bf = UiDraw.bodyFont;
            int blh = bf != null ? (int) Math.ceil(bf.getLineHeight()) : UiDraw.dp(20);
            int x = tierBoxX_[i];
            // While entering, each card also slides up from 12dp below its place, by (1 − cardT) ×
            // 12dp.
            int y = tierBoxY_[i] - (int) scroll
                    + (int) ((1f - cardT) * UiDraw.dp(12));
            int w = cardWidth;
            int h = cardHeight;
            // A pressed card's frame and every inner position move down and right by 2dp.
            int pressOffset = pressed ? UiDraw.dp(2) : 0;
            Color color = choiceColors[i];
            Color base = TMP3;
            base.set(color.r, color.g, color.b, 1f);

            if (selected) {
                UiEffects.drawShaderGlow(batch, x, y, w, h,
                        base.r, base.g, base.b, cardAlpha * 0.5f, UiDraw.dp(18));
            }
            // The card background is C_BG plus a small share of the choice color: 6% when
            // selected, 3.5% when hovered, none otherwise.
            float blend = selected ? 0.06f : hovered ? 0.035f : 0f;
            TMP.set(
                    base.r * blend + C_BG.r,
                    base.g * blend + C_BG.g,
                    blend * base.b + C_BG.b,
                    1f);
            UiDraw.drawFrame(cardAlpha, x, y, w, h, pressOffset, TMP, batch);
            int fx = x + pressOffset;
            int fy = y + pressOffset;
            int cardPad = cardInset;
            int ix = fx + cardPadding;
            int bannerX = fx + cardPad;
            int bannerY = fy + cardPad;
            int bannerW = w - cardPad * 2;
            // The banner is layered in three passes: a half-bright base, a vertical gradient whose
            // strength follows selection or hover, and a 2dp full-color rule along its bottom.
            batch.setColor(base.r * 0.5f, base.g * 0.5f, base.b * 0.5f, cardAlpha);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, bannerX, bannerY, bannerW, bannerHeight);
            float gradA = selected ? 0.62f : hovered ? 0.48f : 0.34f;
            batch.setColor(base.r, base.g, base.b, gradA * cardAlpha);
            float bannerTop = bannerY;
            ImageManager.getImage(ImageAssets.gradientVerticalImage).draw(batch, bannerX, bannerTop, bannerW, bannerHeight, true);
            batch.setColor(base.r, base.g, base.b, cardAlpha);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, bannerX, bannerHeight + bannerY - UiDraw.dp(2), bannerW, UiDraw.dp(2));
            // The round badge sits 10dp in from the banner's left edge and is centred vertically.
            // It is a dark disc with a lightened ring 2dp thick, and the choice icon is drawn at
            // 56% of the diameter.
            float radius = badgeDiameter / 2f;
            float cx = UiDraw.dp(10) + bannerX + radius;
            float cy = bannerHeight / 2f + bannerTop;
            TMP2.set(base.r * 0.28f, base.g * 0.28f, base.b * 0.28f, cardAlpha);
            UiDraw.drawArc(cx, cy, radius, 0f, 0f, 360f, TMP2, batch);
            TMP2.set(base).lerp(Color.WHITE, 0.3f);
            TMP2.a = cardAlpha;
            UiDraw.drawArc(cx, cy, radius, radius - UiDraw.dpFloat(2f), 0f, 360f, TMP2, batch);
            int is = Math.round(badgeDiameter * 0.56f);
            Color iconWhite = C_FG;
            batch.setColor(iconWhite.r, iconWhite.g, iconWhite.b, cardAlpha);
            float halfIcon = is / 2f;
            ImageManager.getResolved(choiceIcons[i]).drawAtSize(batch, Math.round(cx - halfIcon), Math.round(cy - halfIcon), is, is);
            // The note line plus the name lines form one block, centred vertically in the banner;
            // the name starts below the note line.
            int descTopPadding = UiDraw.dp(2) + slh;
            int descSpan = lineCount * lineHeight + descTopPadding;
            int labelTopStart = Align.align(bannerHeight, descSpan, 2, bannerY);
            if (cardTexts[i] != null) {
                TMP.set(1f, 1f, 1f, cardAlpha * 0.78f);
                UiDraw.drawCaption(textColumnX + fx, labelTopStart, TMP, batch, cardTexts[i]);
            }
            int textBlock = MathUtil.spreadSpace(2, slh, labelTopStart);
            TMP.set(iconWhite.r, iconWhite.g, iconWhite.b, cardAlpha);
            BitmapFont titleFont = useSmallFont_ ? UiDraw.smallFont : UiDraw.bodyFont;
            GlyphLayout wrapped = UiDraw.layoutWrapped(titleFont, choiceWrappedNames[i], TMP, nameMaxWidth, 8);
            if (wrapped != null) {
                int nameX = textColumnX + fx;
                if (titleFont != null) {
                    UiDraw.drawGlyphs(batch, titleFont, wrapped, nameX, textBlock);
                }
            }
            Color dimColor = C_FG_DIM;
            // The short description is drawn from the shared layout straight after it is set,
            // wrapped to cardInnerWidth and placed at descriptionTop, which layout aligned across
            // cards.
            if (choiceShortTexts[i] != null && UiDraw.smallFont != null) {
                TMP.set(dimColor.r, dimColor.g, dimColor.b, cardAlpha);
                GlyphLayout infoLayout = UiDraw.sharedLayout;
                infoLayout.setText(UiDraw.smallFont, choiceShortTexts[i], TMP, cardInnerWidth, 8, true);
                UiDraw.smallFont.draw(batch, infoLayout, ix, fy + descriptionTop);
            }
            batch.setColor(1f, 1f, 1f, cardAlpha * 0.08f);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, ix, fy + dividerY, cardInnerWidth, UiDraw.dp(1));
            // Option rows are optionRowHeight apart starting at optionsTop, each inset 2dp at top
            // and bottom. Signed rows get a faint tinted fill and a 2dp stripe on the left;
            // neutral rows get neither, and their icon is dimmer.
            for (int j = 0; j < optionCounts[i]; j++) {
                int oy = fy + optionsTop;
                int oh = optionRowHeight;
                int eff = optionSigns[i][j];
                int op = optionEffectIds[i][j];
                int rowH = oh - UiDraw.dp(4);
                int rowY = j * oh + oy + UiDraw.dp(2);
                Color effectColor = eff == 1 ? C_GOOD : eff == -1 ? C_BAD : C_NEUT;
                if (eff != 0) {
                    batch.setColor(effectColor.r, effectColor.g, effectColor.b, cardAlpha * 0.09f);
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, ix, rowY, cardInnerWidth, rowH);
                    batch.setColor(effectColor.r, effectColor.g, effectColor.b, 0.55f * cardAlpha);
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, ix, rowY, UiDraw.dp(2), rowH);
                }
                float iconRadius = optionIconSize / 2f;
                float braCenterX = UiDraw.dp(6) + ix + iconRadius;
                float bracketCenterY = rowH / 2f + rowY;
                TMP.set(effectColor.r, effectColor.g, effectColor.b,
                        (eff == 0 ? 1f : 0.92f) * cardAlpha);
                // The effect icon disc uses the row's effect color. The icon inside is 62% of
                // optionIconSize, centred on the disc.
                UiDraw.drawArc(braCenterX, bracketCenterY, iconRadius, 0f,
                        0f, 360f, TMP, batch);
                int braSize = Math.round(optionIconSize * 0.62f);
                batch.setColor(1f, 1f, 1f, (eff == 0 ? 0.7f : 1f) * cardAlpha);
                float halfBra = braSize / 2f;
                ImageManager.getResolved(effectIcons[op]).drawAtSize(
                        batch,
                        Math.round(braCenterX - halfBra),
                        Math.round(bracketCenterY - halfBra),
                        braSize,
                        braSize);
                int textColX = UiDraw.dp(8) + (UiDraw.dp(6) + ix + optionIconSize);
                Color nameColor = eff == 0 ? dimColor : iconWhite;
                TMP.set(nameColor.r, nameColor.g, nameColor.b, cardAlpha);
                UiDraw.drawLabel(textColX, UiDraw.textBaseline(UiDraw.bodyFont, rowY, rowH), TMP, batch, choiceDetailTexts[i][j]);
                // Values are right-aligned 8dp inside the card using the widths from layout.
                // Neutral values use the small muted text, and signed values use the body font in
                // the effect color.
                int rightEdge = ix + cardInnerWidth - UiDraw.dp(8);
                if (eff == 0) {
                    TMP.set(C_FG_MUTE.r, C_FG_MUTE.g, C_FG_MUTE.b, cardAlpha);
                    UiDraw.drawText(rightEdge - choiceDetailWidths[i][j],
                            UiDraw.textBaseline(UiDraw.smallFont, rowY, rowH), TMP, batch, optionValueTexts[i][j]);
                } else {
                    TMP.set(effectColor.r, effectColor.g, effectColor.b, cardAlpha);
                    BitmapFont valueFont = UiDraw.bodyFont;
                    UiDraw.drawString(batch, valueFont, optionValueTexts[i][j], rightEdge
                            - choiceDetailWidths[i][j],
                            UiDraw.textBaseline(valueFont, rowY, rowH), TMP);
                }
            }
            int by2 = fy + buttonTop;
            int bw2 = cardInnerWidth;
            int bh2 = buttonHeight;
            // The choose button's fill is 100% opaque when selected, 34% when hovered and 12%
            // otherwise. Its label is centred together with a check icon that appears only when
            // selected. Example: width 200, label 80, check 20 → checkSpace 28, so the left edge
            // is (200 − 108) / 2 = 46 past ix.
            float badgeAlpha = selected ? 1f : hovered ? 0.34f : 0.12f;
            batch.setColor(color.r, color.g, color.b, badgeAlpha * cardAlpha);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, ix, by2, bw2, bh2);
            TMP.set(color.r, color.g, color.b, (selected ? 1f : 0.65f) * cardAlpha);
            UiDraw.drawRectOutline(ix, by2, bw2, bh2, UiDraw.dp(1), TMP, batch);
            Color badgeTextColor = selected ? optionColors[i] : iconWhite;
            TMP.set(badgeTextColor.r, badgeTextColor.g, badgeTextColor.b, cardAlpha);
            String badgeLabel = selected ? badgeSelectedText : badgeText;
            int labelWidthPx = selected ? badgeSelectedTextWidth : badgeTextWidth;
            int checkW = slh + UiDraw.dp(4);
            int checkSpace = selected ? UiDraw.dp(8) + checkW : 0;
            int badgeLeft = (bw2 - (checkSpace + labelWidthPx)) / 2 + ix;
            int badgeIconY = Align.align(bh2, checkW, 2, by2);
            if (selected) {
                batch.setColor(UiDraw.textureTint(TMP, ImageAssets.checkIcon));
                ImageManager.getResolved(ImageAssets.checkIcon).drawAtSize(batch, badgeLeft, badgeIconY, checkW, checkW);
            }
            UiDraw.drawString(batch, UiDraw.bodyFont, badgeLabel, badgeLeft + checkSpace, UiDraw.textBaseline(UiDraw.bodyFont, by2, bh2), TMP);
            // A selected card gets a 2dp outline drawn 2dp outside its frame. A hovered card gets
            // a fainter 1dp outline on its edge.
            if (selected) {
                TMP.set(base.r, base.g, base.b, cardAlpha);
                UiDraw.drawRectOutline(fx - UiDraw.dp(2), fy - UiDraw.dp(2), UiDraw.dp(4) + w, UiDraw.dp(4) + h,
                        UiDraw.dp(2), TMP, batch);
            } else if (hovered) {
                TMP.set(base.r, base.g, base.b, 0.6f * cardAlpha);
                UiDraw.drawRectOutline(fx, fy, w, h, UiDraw.dp(1), TMP, batch);
            }
            // Dim the cards that are not chosen once a choice exists
            if (selectedIndex >= 0 && !selected) {
                // Unselected cards are darkened more (42%) than an unselected card under the
                // pointer (18%), so hovering still shows through.
                float dim2 = hovered ? 0.18f : 0.42f;
                batch.setColor(0f, 0f, 0f, dim2 * cardAlpha);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, fx, fy, w, h);
            }

            batch.setColor(Color.WHITE);
        }
        // Flushing before disabling the scissor makes sure the queued card draws are actually
        // clipped.
        if (needsScissor) {
            batch.flush();
            AppSupport.primaryStore.glDisable(3089);
        }

        // The scrollbar thumb height is the visible fraction of the track, with a 20dp minimum,
        // and its offset follows scroll / maxScroll. Example: contentHeight 400, maxScroll 200,
        // track 396 → thumb 396 × 400 / 600 = 264. At scroll 100 it sits (396 − 264) × 0.5 = 66
        // down.
        if (maxScroll > 0f) {
            int trackX = panelX + panelWidth - UiDraw.dp(10);
            int trackH = contentHeight - UiDraw.dp(4);
            float ratio = scroll / maxScroll;
            float viewportF = contentHeight;
            int thumbH = Math.max(UiDraw.dp(20), (int) (trackH * (viewportF / (maxScroll + viewportF))));
            TMP.set(UiDraw.colorBorder.r, UiDraw.colorBorder.g, UiDraw.colorBorder.b, alpha);
            batch.setColor(TMP);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, trackX, UiDraw.dp(2) + contentY, UiDraw.dp(4), trackH);
            TMP.set(UiDraw.colorTextMuted.r, UiDraw.colorTextMuted.g, UiDraw.colorTextMuted.b, alpha);
            batch.setColor(TMP);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, trackX, UiDraw.dp(2) + contentY + (int) ((trackH - thumbH) * ratio), UiDraw.dp(4), thumbH);
            batch.setColor(Color.WHITE);
        }

        // The footer warning text sits 6dp right of an icon one small-font line square.
        BitmapFont wf = UiDraw.smallFont;
        int il = wf != null ? (int) Math.ceil(wf.getLineHeight()) : UiDraw.dp(16);
        TMP.set(UiDraw.colorIconHeader.r, UiDraw.colorIconHeader.g, UiDraw.colorIconHeader.b, alpha);
        batch.setColor(UiDraw.textureTint(TMP, ImageAssets.warningIcon));
        ImageManager.getImage(ImageAssets.warningIcon).drawAtSize(batch, headerX, warningY, il, il);
        UiDraw.drawText(UiDraw.dp(6) + (headerX + il), warningY, TMP, batch, tierWarning);
        // With a selection, the action button uses the accent color (darkened 20% while pressed)
        // and shows that choice's action label in its option color. Without one it is drawn
        // inactive with the generic label and no press offset.
        boolean hasSelection = selectedIndex >= 0;
        String buttonText = hasSelection ? choiceActionLabels[selectedIndex] : actionLabel;
        if (hasSelection) {
            TMP2.set(accentColor.r, accentColor.g, accentColor.b, 1f);
            if (pressAction) {
                TMP2.lerp(Color.BLACK, 0.2f);
            }
            TMP2.a = 1f;
            UiDraw.drawFrame(alpha, actionX, actionY, actionWidth, actionHeight, pressAction ? UiDraw.dp(2) : 0,
                    TMP2, batch);
            Color btnText = optionColors[selectedIndex];
            TMP.set(btnText.r, btnText.g, btnText.b, alpha);
        } else {
            Color inactive = UiDraw.colorInactive;
            TMP2.set(inactive.r, inactive.g, inactive.b, 1f);
            UiDraw.drawFrame(alpha, actionX, actionY, actionWidth, actionHeight, 0, TMP2, batch);
            Color inactiveText = UiDraw.colorInactiveText;
            TMP.set(inactiveText.r, inactiveText.g, inactiveText.b, alpha);
        }
        int pressOffset = hasSelection && pressAction ? UiDraw.dp(2) : 0;
        int ax = hasSelection ? choiceActionLabelWidths[selectedIndex] : actionLabelWidth;
        UiDraw.drawLabel(Align.align(actionWidth, ax, 2, actionX + pressOffset), UiDraw.textBaseline(UiDraw.bodyFont, actionY + pressOffset, actionHeight), TMP, batch, buttonText);
        batch.setColor(Color.WHITE);
        batch.setColor(Color.WHITE);
    }

    /**
     * Repeated calls are harmless: only the first call while active resets the fade.
     */
    public final void close() {
        if (!active) {
            return;
        }
        active = false;
        fade.reset();
    }

    /**
     * Returns false when inactive so other handlers can take the key. While active it consumes
     * every key, and during the first 0.4 of absT it ignores them.
     */
    public final boolean keyDown(int keycode) {
        if (!active) {
            return false;
        }
        if (absT < 0.4f) {
            return true;
        }
        switch (keycode) {
            case Input.Keys.ESCAPE:
            case Input.Keys.BACK:
                close();
                return true;
            case Input.Keys.UP:
            case Input.Keys.W:
            case Input.Keys.LEFT:
            case Input.Keys.A:
                // Moving back wraps around: from index 0 or from no selection it goes to the last
                // card, so with three cards 0 goes to 2. With no choices, select(-1) is rejected.
                select((selectedIndex <= 0 ? choiceCount : selectedIndex) - 1);
                return true;
            case Input.Keys.DOWN:
            case Input.Keys.S:
            case Input.Keys.RIGHT:
            case Input.Keys.D:
                // Moving forward wraps from the last card to 0 and starts at 0 when nothing is
                // selected. Math.max prevents a modulo by zero.
                select(selectedIndex >= 0 ? (selectedIndex + 1) % Math.max(1, choiceCount) : 0);
                return true;
            case Input.Keys.ENTER:
            case Input.Keys.SPACE:
            case Input.Keys.NUMPAD_ENTER:
                // Confirm buys the selected card, or selects the first card when none is chosen,
                // so two presses are always needed to buy.
                if (selectedIndex >= 0) {
                    purchaseOption(selectedIndex);
                } else {
                    select(0);
                }
                return true;
            case Input.Keys.NUM_1:
            case Input.Keys.NUMPAD_1:
                // Number keys select by slot. select ignores slots at or beyond choiceCount.
                select(0);
                return true;
            case Input.Keys.NUM_2:
            case Input.Keys.NUMPAD_2:
                select(1);
                return true;
            case Input.Keys.NUM_3:
            case Input.Keys.NUMPAD_3:
                select(2);
                return true;
            case Input.Keys.NUM_4:
            case Input.Keys.NUMPAD_4:
                select(3);
                return true;
            default:
                return true;
        }
    }

    /**
     * Returns straight away unless this is the first call, layoutDirty is set or the screen size
     * changed. The order matters because each block uses values from the one before: card width,
     * header and stats, card internals, panel height and scroll, positions, then fitted strings.
     */
    public final void layout() {
        int screenW = AppSupport.graphics.getWidth();
        int screenH = AppSupport.graphics.getHeight();
        if (layoutReady_ && !layoutDirty && screenW == lastW
                && screenH == lastH) {
            return;
        }
        lastW = screenW;
        lastH = screenH;
        layoutDirty = false;
        layoutReady_ = true;
        int columns = Math.max(1, choiceCount);
        int margin = UiDraw.dp(18);
        cardGap = UiDraw.dp(14);
        accentHeight = UiDraw.dp(6);
        accentInset = UiDraw.scaleUnit(4);
        BitmapFont sf = UiDraw.smallFont;
        int cardLineH = sf != null ? (int) Math.ceil(sf.getLineHeight()) : UiDraw.dp(16);
        BitmapFont bf = UiDraw.bodyFont;
        int blh = bf != null ? (int) Math.ceil(bf.getLineHeight()) : UiDraw.dp(20);
        BitmapFont hf = UiDraw.headerFont;
        int nameLineH = hf != null ? (int) Math.ceil(hf.getLineHeight()) : UiDraw.dp(26);
        // The preferred panel is 280dp per card plus gaps and margins, clamped to between 32 and
        // the screen width. Example at dp 1 with three cards: 840 + 28 + 36 = 904. The card width
        // is then solved from the width left after the margins.
        int desired = UiDraw.dp(280) * columns;
        int gaps = columns - 1;
        int margins = margin * 2;
        int tmp = MathUtil.clampToRange(32, screenW, cardGap * gaps + desired + margins);
        int cardW = LayoutMath.solveLinearDivide(cardGap, gaps, tmp - margins, columns);
        // Cards stack in one column in compact mode or when they would be narrower than 220dp. The
        // panel then takes at most 520dp and the screen width minus 24dp.
        singleColumn = UiDraw.isCompactMode() || cardW < UiDraw.dp(220);
        if (singleColumn) {
            panelWidth = Math.min(screenW - UiDraw.dp(24), UiDraw.dp(520));
            cardWidth = panelWidth - margins;
        } else {
            panelWidth = tmp;
            cardWidth = cardW;
        }
        innerWidth = panelWidth - margins;
        closeHeight = UiDraw.dp(10) + cardLineH;
        closeWidth = UiDraw.dp(22) + (int) measureWidth(UiDraw.smallFont, closeText);
        headerHeight = Math.max(nameLineH, closeHeight);
        levelBadgeHeight = UiDraw.dp(6) + cardLineH;
        statRowHeight = UiDraw.dp(7) + MathUtil.spreadSpace(3, UiDraw.dp(7) + cardLineH, blh);
        // The stats label is limited to 90dp and is dropped entirely in single-column mode.
        String shortSrc = statsLabelText;
        String shortTitle = shortSrc != null
                && !shortSrc.isEmpty()
                && !singleColumn
                ? UiDraw.ellipsize(UiDraw.smallFont, statsLabelText, UiDraw.dp(90), "...")
                : "";
        // Try a labelled 5-column row, then an unlabelled one, then fall back to 3 columns
        for (int variant = 0; variant < 3; variant++) {
            tierTitle = variant == 0 ? shortTitle : "";
            if (variant == 0 && tierTitle.isEmpty()) {
                continue;
            }
            statsLabelWidth = tierTitle.isEmpty()
                    ? 0
                    : UiDraw.textWidth(UiDraw.smallFont, tierTitle) + UiDraw.dp(20);
            statColumns = variant < 2 ? 5 : 3;
            statColumnWidth = (innerWidth - statsLabelWidth) / statColumns;
            if (variant == 2) {
                break;
            }
            boolean fits = true;
            int fitInnerW = statColumnWidth - UiDraw.dp(20);
            int fitLabelMax = fitInnerW - cardLineH - UiDraw.dp(6);
            for (int fi = 0; fi < 5; fi++) {
                if (measureWidth(UiDraw.smallFont, statShortLabels[fi]) > fitInnerW
                        || UiDraw.textWidth(UiDraw.bodyFont, statShortValues[fi]) > fitLabelMax) {
                    fits = false;
                    break;
                }
            }
            if (fits) {
                break;
            }
        }
        // Computes ceil(5 / statColumns): 5 columns give one row and 3 give two.
        int statRows = (statColumns + 4) / statColumns;
        statsHeight = statRowHeight * statRows;
        // contentTop adds up the accent bar, header, description line, stats strip and the gaps
        // between them.
        int tn = MathUtil.spreadSpace(4, UiDraw.dp(12) + accentHeight + headerHeight, cardLineH);
        tn = UiDraw.dp(10) + tn + statsHeight;
        contentTop = UiDraw.dp(14) + tn;
        actionHeight = UiDraw.dp(16) + blh;
        footerHeight = UiDraw.dp(12) + (UiDraw.dp(8) + (UiDraw.dp(10) + cardLineH) + actionHeight);
        cardInset = UiDraw.scaleUnit(4);
        cardPadding = UiDraw.dp(12);
        cardInnerWidth = Math.max(UiDraw.dp(40), cardWidth - cardPadding * 2);
        badgeDiameter = UiDraw.dp(18) + blh;
        textColumnX = UiDraw.dp(10) + (UiDraw.dp(10) + cardInset + badgeDiameter);
        nameMaxWidth = MathUtil.shrinkWithMin(10, cardWidth - textColumnX - cardInset, UiDraw.dp(40));
        useSmallFont_ = false;
        for (int j = 0; j < choiceCount; j++) {
            // Measures every name in the body font first; one name taller than two lines switches
            // all cards to the small font.
            if (measureLayoutHeight(nameMaxWidth, UiDraw.bodyFont, choiceNames[j]) > blh * 2 + 0.5f) {
                useSmallFont_ = true;
                break;
            }
        }
        BitmapFont nameFont = useSmallFont_ ? UiDraw.smallFont
                : UiDraw.bodyFont;
        lineHeight = useSmallFont_ ? cardLineH : blh;
        lineCount = 1;
        // If any name needs more than one line in the chosen font, every card reserves two,
        // keeping banner heights equal.
        for (int j = 0; j < choiceCount; j++) {
            if (measureLayoutHeight(nameMaxWidth, nameFont, choiceNames[j]) > lineHeight + 0.5f) {
                lineCount = 2;
            }
        }
        for (int j = 0; j < choiceCount; j++) {
            // Names are cut to the shared line budget. Notes are cut to one line of the same
            // width, and a null note stays null so no note is drawn.
            choiceWrappedNames[j] = truncateText(nameFont, choiceNames[j], nameMaxWidth, lineCount * lineHeight, true);
            String rawText = choiceNotes[j];
            cardTexts[j] = rawText != null ? UiDraw.ellipsize(UiDraw.smallFont, rawText, nameMaxWidth, "...") : null;
        }
        int nameSpan = lineCount * lineHeight + (UiDraw.dp(2) + cardLineH);
        // The banner fits whichever is taller, the badge or the note-and-name block, plus 10dp
        // above and below.
        bannerHeight = Math.max(badgeDiameter, nameSpan) + UiDraw.dp(10) * 2;
        int descMaxLines = singleColumn ? 2 : 3;
        descriptionTop = UiDraw.dp(10) + (cardInset + bannerHeight);
        descriptionHeight = 0;
        // Descriptions get at most 3 small lines side by side and 2 when stacked.
        // descriptionHeight takes the tallest, so dividers and rows line up across cards.
        for (int j = 0; j < choiceCount; j++) {
            String desc = choiceDescriptions[j];
            if (desc == null) {
                choiceShortTexts[j] = null;
            } else {
                String fitted = choiceShortTexts[j] = truncateText(UiDraw.smallFont, desc, cardInnerWidth, descMaxLines * cardLineH, false);
                descriptionHeight = Math.max(descriptionHeight,
                        (int) Math.ceil(measureWrappedHeight(cardInnerWidth, UiDraw.smallFont, fitted)));
            }
        }
        dividerY = UiDraw.dp(10) + (descriptionTop + descriptionHeight);
        optionsTop = UiDraw.dp(8) + (UiDraw.dp(1) + dividerY);
        optionIconSize = UiDraw.dp(8) + cardLineH;
        optionRowHeight = UiDraw.dp(6) + Math.max(blh, optionIconSize);
        // The button is placed after maxOptionRows rows on every card, whatever each card's own
        // count.
        buttonTop = UiDraw.dp(6) + (maxOptionRows * optionRowHeight + optionsTop);
        buttonHeight = UiDraw.dp(10) + blh;
        cardHeight = UiDraw.dp(12) + (buttonTop + buttonHeight) + cardInset;
        int maxPanelHeight = screenH - UiDraw.dp(28);
        // Stacked cards add their heights and gaps, while side-by-side cards need only one card
        // height. The panel is capped at the screen height minus 28dp, and the viewport keeps at
        // least 60dp. Example: three stacked cards of 300 with 14 gaps give 928. With contentTop
        // 150, a footer of 100 and a screen of 800, the panel is 772, contentHeight 522 and
        // maxScroll 406.
        int cardsHeight = singleColumn
                ? cardGap * gaps + cardHeight * columns
                : cardHeight;
        panelHeight = Math.min(contentTop + cardsHeight + footerHeight, maxPanelHeight);
        contentHeight = Math.max(UiDraw.dp(60), panelHeight - contentTop - footerHeight);
        maxScroll = Math.max(0, cardsHeight - contentHeight);
        // Clamping keeps an earlier scroll from pointing past the end after the panel grows or the
        // cards shrink.
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }
        panelX = (screenW - panelWidth) / 2;
        panelY = (screenH - panelHeight) / 2;
        contentX = panelX + margin;
        contentY = panelY + contentTop;
        contentWidth = innerWidth;
        // All four slots are positioned whatever choiceCount is, so the arrays never hold stale
        // origins.
        for (int i = 0; i < 4; i++) {
            if (singleColumn) {
                tierBoxX_[i] = contentX;
                tierBoxY_[i] = MathUtil.slotPosition(cardHeight, cardGap, i, contentY);
            } else {
                tierBoxX_[i] = MathUtil.slotPosition(cardWidth, cardGap, i, contentX);
                tierBoxY_[i] = contentY;
            }
        }
        headerX = panelX + margin;
        headerY = UiDraw.dp(12) + (panelY + accentHeight);
        closeX = panelX + panelWidth - margin - closeWidth;
        closeY = Align.align(headerHeight, closeHeight, 2, headerY);
        // The title shifts right past the header icon only when data has an icon, matching the
        // check in renderPanel.
        titleX = headerX + (data != null && data.iconId > 0 ? UiDraw.dp(10) + nameLineH : 0);
        levelBadgeWidth = levelText != null ? UiDraw.textWidth(UiDraw.smallFont, levelText) + UiDraw.dp(16) : 0;
        // The title's room is what lies between its start and the close button, less 12dp and the
        // level badge with its 10dp gap, but never below 40dp.
        int titleRoom = closeX - UiDraw.dp(12) - titleX;
        int usableWidth = Math.max(UiDraw.dp(40),
                titleRoom - (levelBadgeWidth > 0 ? levelBadgeWidth + UiDraw.dp(10) : 0));
        tierNameFitted = UiDraw.truncateToWidth(UiDraw.headerFont, titleText, usableWidth);
        // The level badge follows the fitted title's actual width rather than the room it was
        // allowed.
        levelBadgeX = UiDraw.dp(10) + (titleX + (int) measureWidth(UiDraw.headerFont, tierNameFitted));
        descriptionY = UiDraw.dp(4) + (headerY + headerHeight);
        tierDescription = UiDraw.truncateToWidth(UiDraw.smallFont, descriptionText, innerWidth);
        statsX = headerX;
        statsWidth = innerWidth;
        statsY = UiDraw.dp(10) + (descriptionY + cardLineH);
        int labelMax = MathUtil.shrinkWithMin(20, statColumnWidth, UiDraw.dp(20));
        int valueMax = MathUtil.shrinkWithMin(6, labelMax - cardLineH, UiDraw.dp(20));
        // Cells fill rows of statColumns: with three columns, cell 3 lands at column 0, row 1.
        for (int i = 0; i < 5; i++) {
            int col = i % statColumns;
            int row = i / statColumns;
            levelBoxX_[i] = col * statColumnWidth + (statsX + statsLabelWidth);
            levelBoxY_[i] = row * statRowHeight + statsY;
            levelNames[i] = fitText(UiDraw.smallFont, statLabels[i], statShortLabels[i], labelMax, false);
            levelLabels[i] = fitText(UiDraw.bodyFont, statValues[i], statShortValues[i], valueMax, true);
        }
        // The footer stacks the warning line at its top and the action button 8dp below it, full
        // inner width.
        warningY = UiDraw.dp(10) + (panelY + panelHeight - footerHeight);
        actionX = headerX;
        actionWidth = innerWidth;
        actionY = UiDraw.dp(8) + (warningY + cardLineH);
        tierWarning = UiDraw.truncateToWidth(UiDraw.smallFont, warningText,
                MathUtil.shrinkWithMin(6, innerWidth - cardLineH, UiDraw.dp(20)));
        float actionTextMax = MathUtil.shrinkWithMin(24, actionWidth, UiDraw.dp(40));
        actionLabel = UiDraw.truncateToWidth(UiDraw.bodyFont, actionText, actionTextMax);
        actionLabelWidth = (int) measureWidth(UiDraw.bodyFont, actionLabel);
        // Each choice's action label is fitted to the same width as the generic label, so
        // switching selection never overflows the button.
        for (int i = 0; i < choiceCount; i++) {
            choiceActionLabels[i] = UiDraw.truncateToWidth(UiDraw.bodyFont, choiceActionTexts[i], actionTextMax);
            choiceActionLabelWidths[i] = (int) measureWidth(UiDraw.bodyFont, choiceActionLabels[i]);
        }
        // Signed values share one column width so they line up across cards
        int widestSigned = 0;
        // Neutral values are measured in the small font and signed ones in the body font, matching
        // how renderPanel draws each kind.
        for (int i = 0; i < choiceCount; i++) {
            for (int j = 0; j < optionCounts[i]; j++) {
                choiceDetailWidths[i][j] = optionSigns[i][j] == 0
                        ? (int) measureWidth(UiDraw.smallFont, optionValueTexts[i][j])
                        : UiDraw.textWidth(UiDraw.bodyFont, optionValueTexts[i][j]);
                if (optionSigns[i][j] != 0) {
                    widestSigned = Math.max(widestSigned, choiceDetailWidths[i][j]);
                }
            }
        }
        // Every signed row reserves the widest signed value's width, so names end at the same
        // point on every card. With signed widths 40 and 55, both rows reserve 55.
        int nameLeft = UiDraw.dp(8) + (UiDraw.dp(6) + optionIconSize);
        for (int i = 0; i < choiceCount; i++) {
            for (int j = 0; j < optionCounts[i]; j++) {
                int valueW = optionSigns[i][j] == 0 ? choiceDetailWidths[i][j] : widestSigned;
                int nameMax = MathUtil.shrinkBy(10, MathUtil.shrinkBy(8, cardInnerWidth, valueW), nameLeft);
                int effect = optionEffectIds[i][j];
                choiceDetailTexts[i][j] = fitText(UiDraw.bodyFont, effectNames[effect], effectShortNames[effect],
                        Math.max(UiDraw.dp(20), nameMax), false);
            }
        }
        // The badge text limit subtracts the check icon's space and padding from the inner width.
        // The chosen and unchosen labels share that limit, so the centred badge fits in both
        // states.
        int badgeMax = LayoutMath.subtractSpan(4, cardLineH, cardInnerWidth - UiDraw.dp(16)) - UiDraw.dp(8);
        badgeText = UiDraw.ellipsize(UiDraw.bodyFont, chooseText, Math.max(UiDraw.dp(20), badgeMax), "...");
        badgeSelectedText = UiDraw.ellipsize(UiDraw.bodyFont, chosenText, Math.max(UiDraw.dp(20), badgeMax), "...");
        badgeTextWidth = UiDraw.textWidth(UiDraw.bodyFont, badgeText);
        badgeSelectedTextWidth = UiDraw.textWidth(UiDraw.bodyFont, badgeSelectedText);
        for (int i = 0; i < 4; i++) {
            choiceNumWidths[i] = UiDraw.textWidth(UiDraw.smallFont, CHOICE_NUMS[i]);
        }
    }

    /**
     * Each unit of amount moves the list 40dp, clamped to 0..maxScroll. While active it always
     * returns true, swallowing the event even when nothing can scroll.
     */
    public final boolean scrolled(float amount) {
        if (!active) {
            return false;
        }
        if (absT < 0.4f) {
            return true;
        }
        if (maxScroll <= 0f) {
            return true;
        }
        scroll = FadeEffect.clampRange(
                scroll + amount * UiDraw.dp(40), 0f, maxScroll);
        return true;
    }

    /**
     * Out-of-range indexes and re-selecting the current card are ignored, so the select sound does
     * not repeat.
     */
    public final void select(int index) {
        if (index < 0 || index >= choiceCount || index == selectedIndex) {
            return;
        }
        selectedIndex = index;
        if (maxScroll > 0f) {
            // Keep the chosen card inside the visible area
            float y = tierBoxY_[index] - contentY;
            float h = cardHeight + y;
            if (y < scroll) {
                scroll = y;
            } else if (h > scroll + contentHeight) {
                scroll = h - contentHeight;
            }
            scroll = FadeEffect.clampRange(scroll, 0f, maxScroll);
        }
        SoundManager.instance().play(SoundManager.SoundEffect.SELECT);
    }

    /**
     * Runs layout first so hit rectangles match the current screen, then records where the drag
     * started. The close button takes priority, then the action button (only once a card is
     * selected), then the cards.
     */
    public final boolean touchDown(int x, int y) {
        if (!active) {
            return false;
        }
        if (absT < 0.4f) {
            return true;
        }
        layout();
        dragStartX_ = x;
        dragStartY_ = y;
        scrollStart_ = scroll;
        dragging = false;
        pressIndex = -1;
        pressAction = false;
        pressClose = false;
        if (isInsideRect(x, y, closeX, closeY, closeWidth, closeHeight)) {
            pressClose = true;
            return true;
        }
        if (selectedIndex >= 0 && isInsideRect(x, y, actionX, actionY, actionWidth, actionHeight)) {
            pressAction = true;
            return true;
        }
        pressIndex = hitTestOption(x, y);
        return true;
    }

    /**
     * Does nothing when there is nothing to scroll. A move past 8dp on either axis turns the
     * gesture into a drag and cancels any pending press, so releasing later activates nothing.
     */
    public final boolean touchDragged(int x, int y) {
        if (!active) {
            return false;
        }
        if (absT < 0.4f) {
            return true;
        }
        if (maxScroll <= 0f) {
            return true;
        }
        int dy = y - dragStartY_;
        int dx = x - dragStartX_;
        if (!dragging && (Math.abs(dy) > UiDraw.dp(8) || Math.abs(dx) > UiDraw.dp(8))) {
            dragging = true;
            pressIndex = -1;
            pressAction = false;
            pressClose = false;
        }
        if (dragging) {
            // Moving the pointer up gives a negative dy and raises scroll, so the content follows
            // the finger.
            scroll = FadeEffect.clampRange(scrollStart_ - dy, 0f, maxScroll);
        }
        return true;
    }

    /**
     * A release activates something only if the gesture never became a drag and ends inside the
     * same target that was pressed. A first tap on a card selects it, and a second tap on the
     * selected card buys it.
     */
    public final boolean touchUp(int x, int y) {
        if (!active) {
            return false;
        }
        if (absT < 0.4f) {
            return true;
        }
        boolean wasDrag = dragging;
        dragging = false;
        if (pressClose) {
            pressClose = false;
            if (!wasDrag && isInsideRect(x, y, closeX, closeY, closeWidth, closeHeight)) {
                SoundManager.instance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                close();
            }
            return true;
        }
        if (pressAction) {
            pressAction = false;
            if (!wasDrag && selectedIndex >= 0
                    && isInsideRect(x, y, actionX, actionY, actionWidth, actionHeight)) {
                purchaseOption(selectedIndex);
            }
            return true;
        }
        int hit = hitTestOption(x, y);
        int pressSnapshot = pressIndex;
        pressIndex = -1;
        if (!wasDrag && pressSnapshot >= 0 && hit == pressSnapshot) {
            if (pressSnapshot == selectedIndex) {
                purchaseOption(pressSnapshot);
            } else {
                select(pressSnapshot);
            }
        }
        return true;
    }

    /**
     * Carries the tier being offered. This menu reads only tierName, iconId and tier; the other
     * fields travel with it unused here.
     */
    public static final class TierUpgradeData {
        public String tierName;
        public String name;
        public int iconId;
        public int level;
        public String description;
        public float currentValue;
        public float nextValue;
        public long cost;
        public int maxLevel;
        public float multiplier;
        public long nextCost;
        public String category;
        public float progress;
        public UpgradeRegistry.TierChoice tier;
    }
}
