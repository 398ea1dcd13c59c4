/*
 * Drives a diplomacy HUD panel for one selected nation and its CountryState. It turns slider
 * clicks into percentages stepped by 5, and it recolours and relabels action buttons from the
 * player's gold, diplomacy points and the nation's liberty desire. It also measures text and
 * section heights for layout. The layout helpers share mutable state: wrapText caches its last
 * text, width and font and leaves its split lines in buttonLabels. Several cached coordinates use
 * Integer.MIN_VALUE to mean "not yet computed", so moveChildren shifts only the ones already set.
 * Deactivating the panel also hides the linked stats panel and the shared popup.
 */
package app.ui;

import app.core.Align;
import app.editor.DragHandler;
import app.editor.LayoutMath;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import Numbers.MathUtil;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.TutorialManager;
import ui.cell.TextButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

/**
 * <p>UI-панель дипломатии с вкладками, данными ИИ и действиями.</p>
 */
public final class DiplomacyPanel3 extends HudBase {
    public static final Color neutralColor = UiDraw.MUTED_TEXT;
    public static final Color DISABLED_BUTTON_COLOR = UiDraw.themed("bfb3a1ff", "56565bff");
    public static final Color colorGold = Color.valueOf("d4af37ff");

    public static final Color BLUE = Color.valueOf("1e3a8aff");
    /**
     * Keys indexed by resourceIndex. getResourceName falls back to "gold" for any index outside
     * 0..15, and getResourceAmount reads "gold" through getGold rather than by key.
     */
    public static final String[] RESOURCE_NAMES = {
        "gold", "iron", "coal", "oil", "timber",
        "rubber", "aluminum", "uranium", "copper", "steel",
        "fuel", "ammo", "mechParts", "electronics", "trucks", "consumerGoods"
    };
    /**
     * May be null; setActive checks it before hiding the stats panel.
     */
    public CountryStatsPanel gameScreen;

    public NationInfo selectedNation;
    public CountryState country;

    /** <summaryRu>Суммарная высота заголовочного блока.</summaryRu>
     *  @return возвращает целочисленное count/measure. */
    public static int randomOffsetSum() {
        // Static, so it depends only on dp scaling and font line heights, never on panel size. The
        // fixed paddings add 8+4+8+8 = 28 dp on top of the cell height, one title line and the
        // nested section from randomOffsetSumB. Each dp call is rounded on its own.
        return UiDraw.dp(8) + getCellHeight() + UiDraw.dp(4)
            + randomOffsetSumB() + UiDraw.dp(8)
            + getTitleLineHeight() + UiDraw.dp(8);
    }
    /** <summaryRu>Высота вложенной секции заголовочного блока.</summaryRu>
     *  @return возвращает целочисленное count/measure. */
    public static int randomOffsetSumB() {
        // The fixed paddings sum to 7+3+6+4+7 = 27 dp, plus one title line and one body line.
        return UiDraw.dp(7) // padding
            + getTitleLineHeight() + UiDraw.dp(3)
            + getBodyLineHeight() + UiDraw.dp(6)
            + UiDraw.dp(4) + UiDraw.dp(7);
    }
    /** <summaryRu>Нужна ли узкая компоновка.</summaryRu>
     *  @return возвращает boolean: true — условие выполнено. */
    public final boolean isLowInfluence() {
        // Узкий режим: левая колонка не вмещает пять строк текста
        // или заголовочный блок выше трети экрана.
        int leftBodyCap = MathUtil.columnWidth(8, LayoutMath.subtractProduct(10, 2, LayoutMath.subtractProduct(32, 2, panelWidth)), 2);
        // The column width is derived from panelWidth through the MathUtil and LayoutMath helpers
        // and compared against the height of five body lines.
        if (leftBodyCap < getBodyLineHeight() * 5) return true;
        // This second check does not use panelWidth at all, so on a short screen the narrow layout
        // is chosen whatever the panel width is.
        int stackedHeaderH = randomOffsetSum();
        if (stackedHeaderH > UiDraw.screenHeight / 3) return true;
        return false;
    }

    /** <summaryRu>Переводит позицию курсора на слайдере в процент (шаг 5).</summaryRu>
     *  @param mouseX параметр mouseX.
     *  @param w0 параметр w0.
     *  @param li параметр li.
     *  @param gold параметр gold. */
    public final void setPercent(int mouseX, int w0, int li, boolean gold) {
        int raw = LayoutMath.clampDifference((int) (((float) (mouseX - w0) / li) * 200), 100, 100, -100);
        // Rounds to the nearest multiple of 5. A raw value of 37 gives 7.4, which rounds to 7 and
        // is stored as 35; 38 gives 7.6, stored as 40; -37 gives -7.4, stored as -35.
        int snapped = Math.round(raw / 5f) * 5;
        // The flag selects which tribute field receives the value; the other field keeps its
        // previous setting.
        if (gold) goldTribute = snapped;
        else resourceTribute = snapped;
    }

    /** <summaryRu>Переводит позицию курсора в процент (0…100, шаг 5) и логирует клик.</summaryRu>
     *  @param mouseX параметр mouseX.
     *  @param sliderX параметр sliderX.
     *  @param sliderW параметр sliderW. */
    public final void setSocialPercent(int mouseX, int sliderX, int sliderW) {
        // A cursor 120 px into a 200 px slider gives 0.6 × 100 = 60. Positions left or right of
        // the slider clamp to 0 or 100 before the rounding below.
        int p = Math.max(0, Math.min(100, (int) (((float) (mouseX - sliderX) / sliderW) * 100)));
        // For example, 62 becomes 12.4 and is stored as 60, while 63 becomes 12.6 and is stored as
        // 65.
        artilleryBudget = Math.round(p / 5f) * 5;
        // Клик по слайдеру логируется как взаимодействие с UI.
        TutorialManager.getInstance().onClickEvent("dip_social", Analytics.EventCategory.CLICK_UI);
    }

    /** <summaryRu>Переводит позицию курсора в процент (0…100, шаг 5).</summaryRu>
     *  @param mouseX параметр mouseX.
     *  @param sliderX параметр sliderX.
     *  @param sliderW параметр sliderW. */
    public final void setInfluencePercent(int mouseX, int sliderX, int sliderW) {
        int p = Math.max(0, Math.min(100, (int) (((float) (mouseX - sliderX) / sliderW) * 100)));
        // Same mapping as setSocialPercent, but it stores into giftAmount and logs nothing.
        // giftAmount also sets the percent label measured in getInvestBounds, so the slider
        // geometry can change after this call.
        giftAmount = Math.round(p / 5f) * 5;
    }

    // При скрытии панели скрываются и связанные окна.
    @Override
    public final void setActive(boolean active) {
        // The base state is updated first. The linked windows are only ever hidden here, so
        // activating the panel leaves them as they were.
        super.setActive(active);
        if (!active) {
            CountryStatsPanel panel = gameScreen;
            if (panel != null) panel.setActive(false);
            // The popup is a shared instance, so hiding this panel hides whatever that instance
            // currently shows.
            PopupPanel popup = PopupPanel.getInstance();
            if (popup != null) popup.setActive(false);
        }
    }


    public String footerText;
    /**
     * Integer.MIN_VALUE marks each of these cached positions as not yet computed; moveChildren
     * skips them until they are assigned.
     */
    public int barTopMin = Integer.MIN_VALUE;
    public int barTop = Integer.MIN_VALUE;
    public int cachedLeft = Integer.MIN_VALUE;
    public int cachedRight = Integer.MIN_VALUE;
    public int cachedHeight = Integer.MIN_VALUE;
    public int anchorY2 = Integer.MIN_VALUE;
    public int cachedLayoutY = Integer.MIN_VALUE;
    public int cachedLayoutWidth = Integer.MIN_VALUE;

    /**
     * Output of wrapText: index 0 holds the first or only line, and index 1 holds the second line
     * or null.
     */
    public final String[] buttonLabels = new String[2];
    /**
     * The line count (1 or 2) from the last wrapText call, returned on a cache hit; title,
     * maxWidth and font form the cache key.
     */
    public int defaultTier = 1;
    public String title = null;
    public int maxWidth = -1;
    public BitmapFont font = null;
    public String statusText = null;

    /**
     * Tribute percentages written by setPercent in steps of 5.
     */
    public int goldTribute = 0;
    public int resourceTribute = 0;
    /**
     * Written by setSocialPercent within 0..100 in steps of 5; default 20.
     */
    public int artilleryBudget = 20;
    public int reservePercent = 20;
    public int nuclearRowY = 0;
    public int rowOffset = 0;
    public long lastTimestamp = 0L;
    public int elapsed = 0;

    public final java.util.ArrayList<int[]> rowBounds = new java.util.ArrayList<int[]>();

    public final java.util.ArrayList<WarManager.War> entries = new java.util.ArrayList<WarManager.War>();
    public int selectedIndex = -1;
    public int hoverIndex = 0;
    public int scrollOffset = 0;
    public int maxScroll = 0;
    public int visibleRows = 0;
    public int activeTab2 = 0;
    public int activeTab = 0;
    public int listScroll = 0;
    public int listScrollMax = 0;
    public int detailScroll = 0;
    public int detailScrollMax = 0;
    public int pendingAmount = 0;
    public int hoverRow = 0;
    /**
     * Written by setInfluencePercent within 0..100 in steps of 5; default 25.
     */
    public int giftAmount = 25;
    public int resourceIndex = 0;
    public String tooltipText = null;
    public Color accentColor = UiDraw.ACCENT;
    public int highlightTimer = 0;

    public final DragHandler actionRow;
    public final TextButton closeButton;
    public final TextButton backButton;
    public final TextButton buttonQuit;
    public final TextButton secondaryButton;
    public final TextButton allyButton;
    public final TextButton supportButton;
    public final TextButton tributeButton;
    public final TextButton giftButton;
    public final TextButton demandButton;
    public final TextButton btnDetails;
    public final TextButton btnOk;
    public final TextButton activeIndicator;
    public final TextButton bribeButton;
    public final TextButton btnLocked;

    // ── Перемещение ──
    public int cellIndex = 0;
    public int dragOffsetY = 0;
    public float dragStartX = -1;
    public float fadeAlpha = -1f;
    public boolean dragging = false;

    public final void updateIntegrationButtons(CountryState player) {
        final TextButton button = buttonQuit;

        // Защита: если кнопка не инициализирована — выходим
        if (button == null || this.country == null) return;

        setWidgetsVisible(true);
        // Progress and liberty are read once. The liberty check takes priority, so a nation with
        // liberty 60 and progress 100 still shows the blocked label.
        final float progress = getIntegrationProgressWith(player);
        final float libertyDesire = this.country.getLibertyDesire();
        final Color neutral = neutralColor;
        final Color disabled = DISABLED_BUTTON_COLOR;

        // Текст кнопки по состоянию:
        //   1) liberty ≥ 50 → "недоступно";
        //   2) progress ≥ 100 (готов) → "Включить сейчас";
        //   3) иначе «Инвестировать» с ценой сегмента и % прогресса.
        if (libertyDesire >= 50) {
            // The blocked label shows liberty cut to an int, so 57.9 displays as 57.
            button.label = ru.nortarex.david.cgs.game.LanguageManager.format("dip_vassal_integrate_blocked",
                (int) this.country.getLibertyDesire());
            button.fillColor = disabled;
            button.textColor = neutral;
        } else if (progress >= 100f) {
            button.label = ru.nortarex.david.cgs.game.LanguageManager.translate("dip_vassal_integrate_now");
            button.fillColor = colorGold;
            button.textColor = UiDraw.DARK_TEXT;
        } else {
            // Сегмент: золото + очки дипломатии + прогресс
            final long    influenceSeg = ru.nortarex.david.cgs.game.WarBalance.intelligenceCost(this.country);
            final long    pointsSeg    = ru.nortarex.david.cgs.game.WarBalance.diplomacyCost(player, this.country);
            // Segment progress is round((ratio + 0.5) × 5). A territory size ratio of 1.0 gives
            // 7.5, shown as 8; a ratio of 0.3 gives 4.
            final java.lang.String segT = this.country == null ? "0" : java.lang.String.valueOf(
                Math.round((ru.nortarex.david.cgs.game.WarBalance.territorySizeRatio(player, country) + 0.5f) * 5));
            button.label = ru.nortarex.david.cgs.game.LanguageManager.format(
                "dip_vassal_invest",
                UiDraw.formatNumber(influenceSeg),
                java.lang.String.valueOf(pointsSeg),
                segT);
            // Blue fill with white text only when gold covers influenceSeg and points cover
            // pointsSeg. If either falls short, the disabled colours apply, but the label still
            // shows both prices.
            button.fillColor = (player.getGold() >= influenceSeg && player.diplomacyPoints >= pointsSeg) ? BLUE : disabled;
            button.textColor = (player.getGold() >= influenceSeg && player.diplomacyPoints >= pointsSeg) ? Color.WHITE : neutral;
        }
        // The tooltip is set on every path, including the blocked one.
        button.tooltip = ru.nortarex.david.cgs.game.LanguageManager.translate("tt_dip_vassal_integration");

        // Кнопки договоров зависят только от очков дипломатии.
        final long    treatyCost = ru.nortarex.david.cgs.game.WarBalance.treatyBaseCost(player);
        // The secondary and ally buttons ignore gold and liberty. They share one flag based on
        // diplomacy points and differ only in their enabled text colour.
        final boolean affordable = player.diplomacyPoints >= treatyCost;
        secondaryButton.fillColor = affordable ? UiDraw.BUTTON_FILL : disabled;
        secondaryButton.textColor = affordable ? UiDraw.SECONDARY_TEXT : neutral;
        allyButton.fillColor      = affordable ? UiDraw.BUTTON_FILL : disabled;
        allyButton.textColor      = affordable ? UiDraw.ALLY_TEXT : neutral;
    }

    // ── Сдвиг дочерних виджетов и кэшированных координат на dy ──
    @Override
    public final void moveChildren(int dx, int dy) {
        // dx is never applied to the cached values below. Each one is shifted by dy only once it
        // holds a real value.
        super.moveChildren(dx, dy);
        // These two treat zero or negative as unset, unlike the MIN_VALUE fields below.
        if (nuclearRowY > 0) nuclearRowY += dy;
        if (elapsed > 0) elapsed += dy;
        if (cachedHeight != Integer.MIN_VALUE) cachedHeight += dy;
        if (anchorY2 != Integer.MIN_VALUE) anchorY2 += dy;
        if (cachedLayoutY != Integer.MIN_VALUE) cachedLayoutY += dy;
        if (cachedLayoutWidth != Integer.MIN_VALUE) cachedLayoutWidth += dy;
        if (barTopMin != Integer.MIN_VALUE) barTopMin += dy;
        if (barTop != Integer.MIN_VALUE) barTop += dy;
        if (cachedLeft != Integer.MIN_VALUE) cachedLeft += dy;
        if (cachedRight != Integer.MIN_VALUE) cachedRight += dy;
        // The side buttons are placed again from the new panelX and panelY rather than shifted.
        // Their right edge lands on panelX, and the stack starts 80 dp below panelY.
        if (btnOk != null) { btnOk.x = panelX - btnOk.width; btnOk.y = panelY + UiDraw.dp(80); }
        // The second button starts 80 + 56 + 16 = 152 dp below panelY. The following ones use
        // LayoutMath.addProduct with counts 2, 3 and 4 from the same 80 dp base.
        if (btnDetails != null) { btnDetails.x = panelX - btnDetails.width; btnDetails.y=panelY+UiDraw.dp(80)+UiDraw.dp(56)+UiDraw.dp(16); }
        if (activeIndicator != null) { activeIndicator.x = panelX - activeIndicator.width; activeIndicator.y = LayoutMath.addProduct(16, UiDraw.dp(56), 2, panelY + UiDraw.dp(80)); }
        if (bribeButton != null) { bribeButton.x = panelX - bribeButton.width; bribeButton.y = LayoutMath.addProduct(16, UiDraw.dp(56), 3, panelY + UiDraw.dp(80)); }
        if (btnLocked != null) { btnLocked.x = panelX - btnLocked.width; btnLocked.y = LayoutMath.addProduct(16, UiDraw.dp(56), 4, panelY + UiDraw.dp(80)); }
    }

    /** <summaryRu>Высота секции уровня зависимости.</summaryRu>
     *  @return возвращает целочисленное count/measure. */
    public final int measureTierHeight() {
        // Without a country, the description counts as one line.
        int tierLines = 1;
        if (country != null) {
            int tierIdx = ru.nortarex.david.cgs.game.WarBalance.tierFromLiberty(
                ru.nortarex.david.cgs.game.WarBalance.puppetLiberty(country));
            // Tier index 0 selects the puppet text, 1 the vassal text, and any other value the
            // dominion text.
            String tierDescKey = switch (tierIdx) {
                case 0 -> "dip_tier_puppet_desc";
                case 1 -> "dip_tier_vassal_desc";
                default -> "dip_tier_dominion_desc";
            };
            String tierDesc = ru.nortarex.david.cgs.game.LanguageManager.translate(tierDescKey);
            // The description wraps inside the panel minus 32 dp on each side.
            int tierWrapW = panelWidth - UiDraw.dp(32) * 2;
            // wrapText returns 1 or 2, so this section never grows past two description lines. The
            // call also replaces wrapText's cached text and buttonLabels.
            tierLines = wrapText(tierWrapW, tierDesc);
        }
        // With two description lines the height is 8+10+5+6+4 = 33 dp plus four title line
        // heights; each description line is counted at title line height.
        return UiDraw.dp(8)                                         // padY
            + getTitleLineHeight()                         // titleRow
            + UiDraw.dp(10)                                      // gap
            + UiDraw.dp(5)                                       // gap
            + getTitleLineHeight()                         // controlHeader
            + UiDraw.dp(6)                                       // gap
            + (tierLines * getTitleLineHeight())   // description
            + UiDraw.dp(4);                                       // padY
    }

    public final String getStatusText() {
        return statusText;
    }

    public final long getIntegrationCost() {
        // Базовая стоимость ×1.5; без сильного влияния (< 75) — ещё ×2,
        // затем делится на множитель скорости эпохи.
        if (selectedNation == null || country == null) return 999999L;

        // Reached only with both a nation and a country selected; otherwise the caller gets
        // 999999. The player comes from the global GameState.
        CountryState player = GameState.getInstance().playerCountry;

        // Without a player, influence counts as 0, which selects the doubled price.
        int playerInfluence = player != null && country != null ? country.getInfluence(player.getName()) : 0;

        // Worked example: an influenceCost of 100 becomes 150 after ×1.5 and rounding. Influence
        // 50 is below 75, so ×2 gives 300, and a speed multiplier of 2 gives 150. The result is
        // never below 1.
        return Math.max(1L, (long) (Math.round(ru.nortarex.david.cgs.game.WarBalance.influenceCost(player, country) * 1.5)
            * (playerInfluence >= 75 ? 1 : 2) / EpochManager.getInstance().getSpeedMultiplier()));
    }

    // ── Координата x и ширина области содержимого ──
    public final int[] getBounds() {
        // Same 32 dp side insets as getInfoBounds but with no minimum, so a panel narrower than 64
        // dp yields a negative width.
        int contentW = getWidth() - UiDraw.dp(32) * 2;
        int contentX = panelX + UiDraw.dp(32);
        return new int[]{contentX, contentW};
    }

    /** Разбивает текст не более чем на две строки по ширине; результат кэшируется
     *  по тексту, ширине и шрифту.
     *  @param maxWidth допустимая ширина
     *  @param text исходный текст
     *  @return число строк (1 или 2) */
    public final int wrapText(int maxWidth, String text) {
        BitmapFont bitmap = UiDraw.bodyFont;
        // A cache hit needs non-null text plus the same width and font. It returns the stored
        // count without rebuilding buttonLabels; null text always recomputes.
        if (text != null && text.equals(title) && maxWidth == this.maxWidth && bitmap == font) return defaultTier;
        // The key is stored before measuring, so even the early single-line returns leave a valid
        // cache entry.
        title = text;
        this.maxWidth = maxWidth;
        font = bitmap;
        String raw = text != null ? text : "";
        buttonLabels[0] = raw;
        buttonLabels[1] = null;
        defaultTier = 1;
        // Without a font or a positive width, the text stays on one line unmeasured, and
        // buttonLabels[0] holds the text or an empty string.
        if (bitmap != null && text != null && maxWidth > 0) {
            GlyphLayout gl = UiDraw.glyphLayout;
            gl.setText(bitmap, text);
            if (gl.width <= maxWidth) return 1;
            int idx = -1, safe = 0;
            // Grows the prefix one character at a time and measures each, so a cache miss costs up
            // to one layout per character. safe ends as the longest prefix that fits, and idx as
            // the last space inside it.
            for (int i = 1; i <= text.length(); i++) {
                gl.setText(bitmap, text.substring(0, i));
                if (gl.width > maxWidth) break;
                safe = i;
                if (text.charAt(i - 1) == ' ') idx = i - 1;
            }
            // With no usable space, the break falls after the last character that fits; a space at
            // index 0 counts as unusable.
            if (idx <= 0) idx = safe;
            // When not even the first character fits, the text stays on one line through fitText.
            if (idx <= 0) { buttonLabels[0] = fitText(maxWidth, text, true); return 1; }
            // Example: if "Trade pact offer" fits only up to "Trade pact of", the last space is at
            // index 10, giving "Trade pact" and "offer".
            buttonLabels[0] = text.substring(0, idx).trim();
            // Only the second line passes through fitText at the same width; anything beyond two
            // lines is handled there.
            buttonLabels[1] = fitText(maxWidth, text.substring(idx).trim(), true);
            defaultTier = 2;
            return 2;
        }
        return 1;
    }
    /** <summaryRu>Отношение ИИ выбранной страны к игроку.</summaryRu>
     *  @return возвращает целочисленное count/measure. */
    public final int getAiRelation() {
        if (country == null) return 0;
        GameState gs = GameState.getInstance();
        // The stored playerName takes precedence over the player country's name; with neither, the
        // relation is 0.
        String player = gs.playerName != null ? gs.playerName : (gs.playerCountry != null ? gs.playerCountry.getName() : null);
        return player == null ? 0 : country.getAiRelation(player);
    }

    /** <summaryRu>Координата x и ширина (не меньше 40dp) информационной области.</summaryRu>
     *  @return возвращает целочисленное count/measure. */
    public final int[] getInfoBounds() {
        int ipw = getWidth() - UiDraw.dp(32) * 2;
        // Width is floored at 40 dp. A panel 80 dp wide leaves 16 dp of inset width, which becomes
        // 40 dp and runs past the right inset.
        return new int[]{panelX + UiDraw.dp(32), Math.max(UiDraw.dp(40), ipw)};
    }

    /** <summaryRu>Координата y под кнопкой поддержки.</summaryRu> */
    public final int getCostY() {
        // Needs supportButton already laid out; the cost line sits 12 dp below its bottom edge.
        return supportButton.y + supportButton.height + UiDraw.dp(12);
    }

    public final long getResourceAmount() {
        GameState gs = GameState.getInstance();
        if (gs.playerCountry == null) return 0;
        String res = getResourceName();
        // Returns 0 when there is no player country.
        return "gold".equals(res) ? gs.playerCountry.getGold() : gs.playerCountry.getResourceAmount(res);
    }

    /** <summaryRu>Ключ выбранного ресурса; по умолчанию gold.</summaryRu>
     *  @return возвращает объект String. */
    public final String getResourceName() {
        return (resourceIndex >= 0 && resourceIndex < RESOURCE_NAMES.length) ? RESOURCE_NAMES[resourceIndex] : "gold";
    }
    /** <summaryRu>Координата x и ширина слайдера с учётом подписи процента.</summaryRu>
     *  @return возвращает целочисленное count/measure. */
    // Подпись процента измеряется уменьшенным (0.8) шрифтом.
    public final int[] getInvestBounds() {
        int x = panelX;
        int showW = getWidth();
        int showPad = UiDraw.dp(32);
        // The label font is shared, so its scale is set to 0.8 only for measuring and restored to
        // 1 below; leaving it scaled would shrink later labels drawn with it.
        UiDraw.labelFont.getData().setScale(0.8f, 0.8f);
        StringBuilder PCT_SUFFIX = new StringBuilder();
        // The label is built from giftAmount and "%", so the slider shifts whenever the number of
        // digits changes, for example between 5 and 100.
        String lblText = Align.concat(giftAmount, "%", PCT_SUFFIX);
        GlyphLayout lg = UiDraw.glyphLayout; lg.setText(UiDraw.labelFont, lblText);
        int lw = (int)lg.width;
        int rightLabelSpace = lw + UiDraw.dp(8);
        UiDraw.labelFont.getData().setScale(1f, 1f);
        // The slider starts after the 32 dp inset, the label space and 4 dp. Its width removes
        // both insets, the label space and a further 8 dp.
        return new int[]{x + showPad + rightLabelSpace + UiDraw.dp(4), showW - showPad * 2 - rightLabelSpace - UiDraw.dp(8)};
    }

    // ── Строка-снимок текущего состояния панели ──
    public final String describe(boolean selectedTabHasContent) {
        // Values are joined with "|" in a fixed order, and "-" marks no selected nation.
        // isLowInfluence is recomputed on every call.
        return (selectedNation == null ? "-" : selectedNation.code)
            + "|" + selectedTabHasContent
            + "|" + activeTab2
            + "|" + (country != null && country.isPuppet())
            + "|" + (country != null && country.hasPendingLandIntegration())
            + "|" + isSelected()
            + "|" + isLowInfluence()
            + "|" + selectedIndex;
    }

}
