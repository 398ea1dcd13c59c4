/*
 * Draws the living-standard card for one selected country into a batch and, as a side effect,
 * records hover tooltips and the map button's bounds in public fields. renderCard lays the card
 * out from top to bottom by advancing a running y. First comes a title row with the show-on-map
 * button, then a summary line with the level name and a strike, risk or rank badge. Below that are
 * a meter with a threshold marker and an optional target frame, and finally a two-column happiness
 * and consumer-goods row. After each section it tests the mouse against that section's rectangle
 * and builds a tagged tooltip string; later matches overwrite earlier ones, so the last region
 * tested wins.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.BarScale;
import app.editor.PanelWidgets;
import app.editor.TextUtil;
import app.editor.UiDraw;
import app.effects.SmoothPoint;
import app.ranking.LivingStandardRanking;
import app.resources.ResourceIcons;
import app.util.MathUtil;
import app.widgets.PanelButton;
import com.badlogic.gdx.graphics.Color;
import java.util.List;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentAspects;
import ru.nortarex.david.cgs.game.MathUtil2;
import ru.nortarex.david.cgs.game.WarBalance;

/**
 * All state is public and mutable; results of a render, such as the button rectangle and the
 * tooltip, stay in fields after renderCard returns.
 */
public final class DiplomacyPanel3 extends HudBase {
    /** Цвета карточки: {@link UiDraw#highlightColor} — активный текст, {@link UiDraw#mutedColor} — неактивный, {@link UiDraw#thinBorderColor} — рамка кнопки. */
    public static final Color ACTIVE_COLOR = UiDraw.highlightColor;
    public static final Color neutralColor = UiDraw.mutedColor;
    public static final Color BORDER_COLOR = UiDraw.thinBorderColor;

    public CountryStatsPanel gameScreen;

    public ru.nortarex.david.cgs.game.CountryState country;
    public int anchorY2 = Integer.MIN_VALUE;

    // Флаги выбранных действий; первые три включают прогноз на карточке.
    public boolean actionThreeSet = false;
    public boolean actionFourSet  = false;
    public boolean actionFiveSet  = false;
    public boolean actionSixSet   = false;
    public boolean actionEightSet = false;
    /**
     * These planned tax, conscription and social-security percentages go into projectHappiness01
     * on every render. The projected value only appears when one of the first three action flags
     * is set and the projection differs from the current happiness by at least one point.
     */
    public int distributeTax = 50;
    public int distributeConscription = 0;
    public int distributeSocial = 20;
    /**
     * This same instance is handed to societyReaction as its last argument every time the
     * happiness tooltip is built.
     */
    public final GovernmentAspects.Pressure budgetModel = new GovernmentAspects.Pressure();

    public int elapsed = 0;
    public final SmoothPoint indicatorPosition  = new SmoothPoint();

    // ── Границы кнопки «показать на карте» ──
    public int buttonX = 0;
    /**
     * Together with buttonX, these fields are rewritten on each renderCard call from the measured
     * label width, so they describe the button as it was drawn in the latest call.
     */
    public int buttonY = 0;
    public int buttonWidth = 0;
    public int buttonHeight = 0;

    public int mouseX = 0;
    public int mouseY = 0;

    /**
     * renderCard only assigns this when the mouse is over one of its hover regions and never
     * clears it itself, so a value from before the call survives when nothing is hovered.
     */
    public String tooltipText = null;

    public int boxWidth = 0;

    public String tooltipText2 = null;

    public final PanelWidgets.Toggle toggle;
    public final PanelWidgets.Selector selector;
    public final PanelButton firstButton;
    public final PanelButton secondButton;
    public final PanelButton thirdButton;
    public final PanelButton fourthButton;

    // ── Публичный интерфейс ────────────────────────────────────────────────

    public final int renderCard(com.badlogic.gdx.graphics.g2d.k_2 batch, int viewX, int y, int paperW,
                                ru.nortarex.david.cgs.game.CountryState selectedCountry,
                                int mx, int my) {

        int screenW = paperW;
        int paperX  = viewX;

        // The returned bottom edge comes from this measured height, not from the running y
        // advanced while drawing, so measureHeight has to match the layout below or the next card
        // will overlap or leave a gap.
        int ph  = measureHeight();

        float ls = selectedCountry.livingStandard;
        // The bucket drives both the card colour and the translated level key shown in the summary
        // line.
        int bucket    = MathUtil2.bucketOf(ls);
        boolean sc    = selectedCountry.isOnStrike();
        Color bucketColor = relationColor(bucket, sc);

        // This horizontal test is used only by the meter tooltip; the other hover regions check
        // their own x ranges.
        boolean inC = mx >= paperX && mx <= paperX + screenW;
        // Позиция страны в мировом рейтинге
        LivingStandardRanking st = GameState.instance().livingStandardRanking();
        // A country counts as ranked only when it is listed and its rank is positive; this flag
        // picks the rank badge and enables the ranking tooltip.
        boolean hasRank = st.isRanked(selectedCountry) && st.rankOf(selectedCountry) > 0;

        // ── Заголовок ──────────────────────────────────────────────────────────
        int by = y + UiDraw.scale(6);
        int bh = getCellHeight();

        // Кнопка «показать страну на карте»
        String mapLabel = ru.nortarex.david.cgs.game.LanguageManager.translate("ls_show_on_map");
        // If buttonFont is null, the width stays at scale(0), so the button collapses and the
        // title zone gets the whole paper width.
        int bmw = UiDraw.scale(0);
        if (UiDraw.buttonFont != null) {
            UiDraw.layout.setText(UiDraw.buttonFont, mapLabel);
            // The button is as wide as its label plus scaled padding; for example, a 84 px label
            // at scale 1 gives bmw 100.
            bmw = (int) UiDraw.layout.width + UiDraw.scale(16);
        }
        // Правый край кнопки = правому краю рабочей зоны, ширина — от текста + паддинг
        int bx2 = (int)paperX + (int)screenW - bmw;
        // The button hugs the right edge: with paperX 20, screenW 400 and bmw 100 it spans x 320
        // to 420 and is drawn at the header's y.
        buttonX = bx2; buttonY = by; buttonWidth = bmw; buttonHeight = bh;
        // Заголовок — в зоне левее кнопки.
        int titleZoneW = paperW - bmw;
        // The title zone excludes the button width, so the title label is measured against what is
        // left to its left.
        int maxTitle   = MathUtil.clampWidth(10, titleZoneW, UiDraw.scale(40));
        String title = ru.nortarex.david.cgs.game.LanguageManager.translate("ls_card_title");
        drawIconLabel((int)paperX, by, maxTitle, ImageAssets.peopleIcon, batch, title);

        // The hit test includes the right edge in x but excludes the bottom edge in y, so a mouse
        // exactly at by + bh is not over the button.
        boolean overlay = mx >= bx2 && mx <= (bx2 + bmw)
                && my >= by && my < (by + bh);
        UiDraw.drawBox(batch, bx2, by, bmw, bh, overlay ? UiDraw.hoverFillColor : UiDraw.panelFillColor, BORDER_COLOR, UiDraw.scale(1));
        UiDraw.drawCentered(bx2 + bmw/2, by + bh/2, overlay ? ACTIVE_COLOR : neutralColor, batch, mapLabel);
        // This tooltip cannot be overwritten by the meter tooltip, because that region starts at
        // summaryY, which is below this row.
        if (overlay) tooltipText = ru.nortarex.david.cgs.game.LanguageManager.translate("tt_ls_show_on_map");
        // ── Заголовок END ─────────────────────────────────────────────────────

        // ── Строка-резюме ─────────────────────────────────────────────────────
        by += bh + UiDraw.scale(2);
        int summaryY = by;

        // Сдвиг по разнице cap-height крупного и мелкого шрифтов
        int titleOff = Math.round(UiDraw.titleFont.getCapHeight() - UiDraw.smallFont.getCapHeight());
        int sumTextY = by + titleOff;

        String lvl = MathUtil2.bucketKey(bucket);
        String lvlTr = ru.nortarex.david.cgs.game.LanguageManager.translate(lvl);
        // The level name gets at most three fifths of the width and the status text at most two
        // fifths, so the two halves of the summary row do not run into each other.
        int levelMaxW = (int)paperW * 3 / 5;
        lvlTr = UiDraw.ellipsize(UiDraw.titleFont, lvlTr, levelMaxW, "…");
        UiDraw.drawTitleText(paperX, by, bucketColor, batch, lvlTr);

        String status; Color statusColor;

        List<ru.nortarex.david.cgs.game.CountryState> all = st.countries;
        if (sc) {
            // Rounding up means a strike with 0.2 days left still reads as 1 day rather than 0.
            int d = (int) Math.ceil(selectedCountry.strikeDaysLeft);
            StringBuilder sb = new StringBuilder();
            MathUtil.appendKey("ls_strike_badge", " ", sb);
            sb.append(d).append(" ")
                    .append(ru.nortarex.david.cgs.game.LanguageManager.translate("dip_days"));
            status = sb.toString();
            statusColor = UiDraw.negativeColor;
        } else if (selectedCountry.strikeRisk > 0.05f) {
            // This branch applies only above 5 percent risk: a risk of 0.37 gives 37 in
            // warningColor, while 0.5 or more switches the badge to negativeColor.
            int pct = Math.round(selectedCountry.strikeRisk * 100f);
            status = ru.nortarex.david.cgs.game.LanguageManager.format("ls_strike_risk_short", pct);
            statusColor = selectedCountry.strikeRisk >= 0.5f ? UiDraw.negativeColor : UiDraw.warningColor;
        } else if (hasRank) {
            status = ru.nortarex.david.cgs.game.LanguageManager.format("ls_world_rank", st.rankOf(selectedCountry), all.size());
            // The top tenth gets emphasisColor: rank 3 of 40 gives 30 <= 40, while rank 5 gives 50
            // > 40 and stays ACTIVE_COLOR.
            statusColor = st.rankOf(selectedCountry) * 10 <= all.size() ? UiDraw.emphasisColor : ACTIVE_COLOR;
        } else {
            // An empty status skips both measuring and drawing, so smallTW stays 0 and smallTX
            // falls on the right edge.
            status = "";
            statusColor = neutralColor;
        }

        // Строка справа мелким шрифтом, выровнена по правому краю
        int smallTW = 0;
        if (UiDraw.smallFont != null && !status.isEmpty()) {
            status = fitText((int)paperW * 2 / 5, status, false);
            UiDraw.layout.setText(UiDraw.smallFont, status);
            smallTW = (int) UiDraw.layout.width;
        }
        // The status text is right-aligned by subtracting its measured width; smallTX also sets
        // the left bound of the strike and rank hover regions further down.
        int smallTX = (int)(paperX + screenW) - smallTW;
        if (!status.isEmpty())
            UiDraw.drawSmallText((int)smallTX, sumTextY, statusColor, batch, status);
        // ── Строка-резюме END ─────────────────────────────────────────────────────

        // ── Полоска уровня жизни ─────────────────────────────────────────────────
        int sumH = UiDraw.titleFont != null ? (int)Math.ceil(UiDraw.titleFont.getLineHeight()) : UiDraw.scale(28);
        by += sumH + UiDraw.scale(4);
        // The meter sits below the summary line, one title-font line height plus a small gap
        // lower.
        int meterH = UiDraw.scale(10);
        int meterY = by;
        batch.H(UiDraw.panelFillColor);
        // The background track always spans the full card width, whatever the living standard.
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, paperX, meterY, screenW, meterH);
        // The filled length is the bar fraction times the width; for example, a fraction of 0.55
        // on a 400 px card gives 220 px. The fill is inset by one scaled pixel at the top, bottom
        // and left.
        int fW = (int)(BarScale.fraction(ls) * (float)screenW);
        // A zero fill draws nothing over the track.
        if (fW > 0) {
            batch.H(bucketColor);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, paperX + UiDraw.scale(1), meterY + UiDraw.scale(1),
                    MathUtil.clampWidth(2, fW, 0), meterH - UiDraw.scale(2));
        }
        // Маркер порога 40.
        int th40x = paperX + (int)(BarScale.fraction(40f) * (float)screenW);
        batch.H(UiDraw.markerColor);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, th40x - UiDraw.scale(1), meterY - UiDraw.scale(3), UiDraw.scale(2), meterH + UiDraw.scale(6));
        batch.H(Color.WHITE);

        UiDraw.drawFrame(paperX, meterY, screenW, meterH, UiDraw.scale(1), ACTIVE_COLOR, batch);

        // Only the first three action flags switch the card to projected values; the other flags
        // play no part in this method.
        boolean anySet = actionThreeSet || actionFourSet || actionFiveSet;
        // When an action is chosen, the target is the projected score; otherwise it is the
        // breakdown's own target.
        float tgtLs   = anySet
                ? calcProjectHappinessScore(selectedCountry)
                : selectedCountry.getLivingStandardBreakdown().target;
        // Стрелка-цель видна, если действие выбрано или цель отстоит от текущего уровня на 3 и больше.
        boolean showArrow = anySet || Math.abs(tgtLs - ls) >= 3f;
        if (showArrow) {
            // The target uses the same scale as the fill, so a frame at tgtX lines up with where
            // the fill would end at tgtLs; for example, with ls 42 and a target of 44.5 the gap is
            // 2.5 and no frame is drawn unless an action is set.
            int tgtX = paperX + (int)(BarScale.fraction(tgtLs) * (float)screenW);
            int ARW = UiDraw.scale(4);
            int arrowY = meterY - UiDraw.scale(2);
            Color arrowColor = anySet ? UiDraw.emphasisColor : neutralColor;
            // The frame is moved left by half its scale(4) width so that it is centred on tgtX,
            // and it is taller than the meter so it stands out above and below it.
            UiDraw.drawFrame(tgtX - UiDraw.scale(2), arrowY,
                    ARW, meterH + UiDraw.scale(4), UiDraw.scale(1), arrowColor, batch);
        }
        // This hover region runs from the top of the summary line down to the bottom of the meter
        // across the whole card width, so it also covers the status badge region tested after it.
        if (inC && (my >= summaryY && my <= meterY + meterH)) {

            MathUtil2.LivingStandardBreakdown bd = selectedCountry.getLivingStandardBreakdown();
            float soc = bd.socialWages;
            float cgsl = bd.consumerGoods;
            float warpn = bd.warPenalty;
            float ec = bd.economicCycle;
            float gov = bd.government;

            StringBuilder sb = new StringBuilder();
            // The colour is recomputed from the same living standard and strike state as
            // bucketColor, so the tooltip header matches the meter fill.
            Color livingStandardColor = relationColor(MathUtil2.bucketOf(selectedCountry.livingStandard),
                    selectedCountry.isOnStrike());
            //строка 1 — уровень жизни;
            sb.append("[H]").append(Tooltip.colorTag(livingStandardColor, ImageAssets.workerIcon))
                    .append(ru.nortarex.david.cgs.game.LanguageManager.translate("evt_var_living_standard"))
                    .append('\t')
                    .append(coloredText(String.valueOf(Math.round(selectedCountry.livingStandard)),
                            livingStandardColor))
                    .append(" / 100\n");
            //строка 2 — место страны в мировом рейтинге;
            sb.append(Tooltip.colorPrefix(ImageAssets.trophyIcon))
                    .append(st.isRanked(selectedCountry) && st.rankOf(selectedCountry) > 0
                            ? ru.nortarex.david.cgs.game.LanguageManager.format("ls_world_rank",
                                st.rankOf(selectedCountry), all.size())
                            : ru.nortarex.david.cgs.game.LanguageManager.translate("ls_world_rank_pending"))
                    .append("\n");
            //строка 3 — целевой уровень жизни;
            sb.append(Tooltip.colorPrefix(ImageAssets.myLocationIcon))
                    .append(ru.nortarex.david.cgs.game.LanguageManager.translate("ls_target_label"))
                    .append('\t').append(Math.round(bd.target))
                    .append("\n[HR]\n");
            //строка 4 — слагаемые: развитие, счастье, соцзащита;
            appendRelationLine(sb, ImageAssets.factoryIcon,
                    ru.nortarex.david.cgs.game.LanguageManager.translate("ls_term_development"), bd.development,
                    ru.nortarex.david.cgs.game.LanguageManager.format("ls_factor_max",
                            Math.round(50.0F)));
            // The numbers passed to ls_factor_max are only the printed caps; the value in each row
            // comes from the breakdown field passed before them.
            appendRelationLine(sb, ImageAssets.psychologyIcon,
                    ru.nortarex.david.cgs.game.LanguageManager.translate("stats_tab_happiness"), bd.happiness,
                    ru.nortarex.david.cgs.game.LanguageManager.format("ls_factor_max",
                            Math.round(18.0F)));
            appendRelationLine(sb, ImageAssets.healingIcon,
                    ru.nortarex.david.cgs.game.LanguageManager.translate("cgsdiplomacymenu_socialsecuritylabel"), bd.socialSecurity,
                    ru.nortarex.david.cgs.game.LanguageManager.format("ls_factor_max",
                            Math.round(10.0F)));
            //строка 5 — целевая и выплачиваемая соцзащита;
            sb.append("[S]").append("[I:-1] ").append(ru.nortarex.david.cgs.game.LanguageManager.format("ls_factor_social_paid",
                            selectedCountry.targetSocialSecurity, Math.round(selectedCountry
                            .effectiveSocialSecurity)))
                    .append("\n");
            //строка 6 — социальные выплаты;
            appendRelationLine(sb, ImageAssets.paidIcon,
                    ru.nortarex.david.cgs.game.LanguageManager.translate("budget_social_wages"), soc,
                    ru.nortarex.david.cgs.game.LanguageManager
                            .format("ls_factor_range", Math.round(8.0F)));
            //строка 7 — потребительские товары: при заметном вкладе или ненулевом спросе;
            if (Math.abs(cgsl) >= 0.5f || selectedCountry.lastGoodsDemand > 0) {
                // The goods rows are skipped only when the contribution is under 0.5 in size and
                // there is no demand; for example, cgsl 0.3 with zero demand hides both rows.
                appendRelationLine(sb,
                        ResourceIcons.resolveResourceId(GameState.instance().resources(), "consumerGoods"),
                        ru.nortarex.david.cgs.game.LanguageManager.translate("res_consumer_goods"), cgsl,
                        ru.nortarex.david.cgs.game.LanguageManager.format("ls_factor_max",
                                Math.round(14.0F)));
                // Покрытие спроса на товары
                sb.append("[S]").append("[I:-1] ").append(ru.nortarex.david.cgs.game.LanguageManager
                                .format("ls_goods_coverage",
                                        Math.round(bd.goodsCoverage * 100)));
                // Consumed and demanded amounts are added only when there is demand, so the
                // coverage line never ends in a 0 / 0 pair.
                if (selectedCountry.lastGoodsDemand > 0) {
                    sb.append(": ")
                            .append(UiDraw.formatAmount(selectedCountry.lastGoodsConsumed))
                            .append(" / ")
                            .append(UiDraw.formatAmount(selectedCountry.lastGoodsDemand));
                }
                sb.append("\n");
            }
            //строка 8 — влияние войны
            appendRelationLine(sb, ImageAssets.decoSwordsIcon,
                    ru.nortarex.david.cgs.game.LanguageManager.translate("ls_term_war"), warpn,
                    "0 … -" + Math.round(25.0F));
            //строка 9 -- экономический цикл
            if (Math.abs(ec) >= 0.5f) {
                // The cycle row appears only for a contribution of at least 0.5 in size; its sign
                // picks the up or down icon, and a null range leaves the row without a caption.
                appendRelationLine(sb,
                        ec > 0 ? ImageAssets.trendingUpIcon
                                : ImageAssets.trendingDownIcon,
                        ru.nortarex.david.cgs.game.LanguageManager.translate(
                                WarBalance.cycleZoneName(selectedCountry.getEconomicCycleZone())),
                        ec, null);
            }
            //вклад формы правления
            if (Math.abs(gov) >= 0.5f && selectedCountry.currentForm != null) {
                // A government row needs a current form because the label is that form's localized
                // name.
                appendRelationLine(sb, ImageAssets.accountBalanceIcon,
                        selectedCountry.currentForm.getLocalizedName(), gov, null);
            }
            //последствия уровня жизни: рост населения и выработка рабочих
            sb.append("[H]").append(ru.nortarex.david.cgs.game.LanguageManager.translate("ls_effects_title"))
                    .append("\n");

            // A multiplier of 1 or more picks the upward icon, and an exact 1 keeps the upward
            // icon but gets the neutral text colour because the delta is 0.
            float popGrowthMul = MathUtil2.multiplier(selectedCountry.livingStandard, 0.5f, 1.5f);
            int popGrowthIcon = popGrowthMul >= 1f ? ImageAssets.trendingUpIcon : ImageAssets.trendingDownIcon;
            int workersIcon = ImageAssets.workerIcon;

            float popGrowthDelta = popGrowthMul - 1f;
            Color popGrowthColor = popGrowthDelta > 0f
                    ? UiDraw.positiveColor
                    : popGrowthDelta < 0f ? UiDraw.negativeColor : UiDraw.neutralTextColor;
            String popGrowthVal = formatMultiplier(popGrowthMul);
            // The worker figure also multiplies in the strike output multiplier, so during a
            // strike it can drop below what the living standard alone gives.
            float workersMul = MathUtil2.multiplier(selectedCountry.livingStandard, 0.9f, 1.1f)
                    * selectedCountry.getStrikeOutputMul();
            String workersVal = formatMultiplier(workersMul);

            sb.append(Tooltip.colorTag(popGrowthColor, popGrowthIcon))
                    .append(ru.nortarex.david.cgs.game.LanguageManager.translate("dip_pop_growth")).append('\t')
                    .append(popGrowthVal).append("\n")
                    .append(Tooltip.colorPrefix(workersIcon))
                    .append(ru.nortarex.david.cgs.game.LanguageManager.translate("dip_workers")).append('\t')
                    .append(workersVal);
            // При стачке — строка о её последствиях.
            if (selectedCountry.isOnStrike()) {
                // This strike line is added only while the strike is active; it uses the same
                // rounded-up day count as the summary badge.
                sb.append("\n").append(Tooltip.colorTag(UiDraw.negativeColor,
                        ImageAssets.warningIcon))
                        .append(Tooltip.linkMarkup(ru.nortarex.david.cgs.game.LanguageManager.format("ls_strike_line",
                                        Math.round(35.0F),
                                        (int) Math.ceil(
                                                selectedCountry.strikeDaysLeft)),
                                false));
            }
            com.badlogic.gdx.scenes.scene2d.actions.a_2.d(sb, "\n", "[HR]", "\n", "[S]");
            // The meter tooltip is overwritten right after this by the strike or rank tooltip when
            // the mouse is also over the right part of the summary line.
            tooltipText = TextUtil.appendLocalizedOne(
                    "tt_happiness_vs_living", sb);
        }

        // Тултип стачки/риска на правой части строки-резюме
        if ((sc || selectedCountry.strikeRisk > 0.05f)
                && mx >= smallTX - UiDraw.scale(4) && mx <= (int)paperX + (int)screenW
                && my >= sumTextY && my < sumTextY + getBodyLineHeight()) {
            // This region runs from four scaled pixels left of the status text to the card's right
            // edge, for one body line starting at sumTextY. It applies only during a strike or
            // when risk is above 5 percent.
            StringBuilder sb = new StringBuilder();
            String text;
            if (sc) {
                sb.append("[H]")
                        .append(Tooltip.colorTag(UiDraw.negativeColor, ImageAssets.warningIcon))
                        .append(ru.nortarex.david.cgs.game.LanguageManager.translate("alert_strike_title")).append("\n");
                text = TextUtil.appendFormatted("alert_strike_body",
                        new Object[]{(int) Math.ceil(selectedCountry.strikeDaysLeft), Math.round(35.0F)}, sb);
            } else {
                // Outside a strike this branch needs risk above 0.05, so pct is at least 5; for
                // example, 0.62 gives 62 and negativeColor.
                int pct = Math.round(selectedCountry.strikeRisk * 100);
                Color rcol = pct >= 50
                        ? UiDraw.negativeColor : pct > 0
                        ? UiDraw.warningColor : UiDraw.neutralTextColor;
                sb.append("[H]")
                        .append(Tooltip.colorTag(rcol, ImageAssets.strikeRiskIcon))
                        .append(ru.nortarex.david.cgs.game.LanguageManager.translate("evt_var_strike_risk")).append('\t')
                        .append(coloredText(pct + "%", rcol)).append("\n");
                text = TextUtil.appendFormatted("tt_strike_risk",
                        new Object[]{40}, sb);
            }
            tooltipText = text;
        } else if (hasRank && mx >= smallTX - UiDraw.scale(4) && mx <= (int)paperX + (int)screenW
                && my >= sumTextY && my < sumTextY + getBodyLineHeight()) {
            // Тултип рейтинга: топ-3 и соседи страны ±2, «…» между кусками.
            StringBuilder sb = new StringBuilder();
            List<ru.nortarex.david.cgs.game.CountryState> wAll = all;
            // The ranking tooltip uses the same hover rectangle as the strike tooltip and is
            // reached only when there is no strike or notable risk.
            sb.append("[H]").append(Tooltip.colorPrefix(ImageAssets.trophyIcon))
                    .append(ru.nortarex.david.cgs.game.LanguageManager.format("tt_ls_world_rank", wAll.size()));
            // Пока места в рейтинге нет — строка ожидания
            if (st.isRanked(selectedCountry) && st.rankOf(selectedCountry) > 0) {
                sb.append("\n[S]").append(ru.nortarex.david.cgs.game.LanguageManager.translate("ls_rank_top_title"));
                // If the country is not in the list, myIdx is -1, so no neighbours match and only
                // the top three rows are listed.
                int myIdx = wAll.indexOf(selectedCountry);
                // «…» — только при разрыве между показанными строками
                int prevShown = -1;
                // For 20 countries with myIdx 9, rows 0, 1 and 2 appear, then an ellipsis, then
                // rows 7 to 11; with myIdx 3, rows 0 to 5 run on with no ellipsis.
                for (int i = 0; i < wAll.size(); i++) {
                    boolean top = i < 3;
                    boolean near = myIdx >= 0 && Math.abs(i - myIdx) <= 2;
                    if (!top && !near) continue;
                    // The ellipsis appears only when at least one index was skipped since the last
                    // row shown.
                    if (prevShown >= 0 && i - prevShown > 1)
                        sb.append("\n[I:-1] …");
                    ru.nortarex.david.cgs.game.CountryState cc = wAll.get(i);
                    sb.append("\n")
                            .append(top ? Tooltip.colorPrefix(ImageAssets.topRankIcon) : "[I:-1] ");
                    // The number shown comes from rankOf, not from the list position, so the
                    // printed ranks follow the ranking object even if the list order differs.
                    String cn = st.rankOf(cc) + ". " + (cc == selectedCountry ? ru.nortarex.david.cgs.game.LanguageManager.translate("dip_your_country") : cc.getLocalizedName());
                    String cv = String.valueOf(
                            Math.round(cc.livingStandard));
                    // Reference comparison picks out the selected country's own row, which is also
                    // labelled with the your-country text instead of its name.
                    if (cc == selectedCountry) {
                        // Свою страну выделяем цветом
                        Color warm = UiDraw.playerColor;
                        cn = coloredText(cn, warm);
                        cv = coloredText(cv, warm);
                    }
                    sb.append(cn).append('\t').append(cv);
                    prevShown = i;
                }
                tooltipText = sb.toString();
            } else {
                sb.append("\n[S]")
                        .append(ru.nortarex.david.cgs.game.LanguageManager.translate("ls_world_rank_pending"));
                tooltipText = sb.toString();
            }
        }
        // ── Полоска уровня жизни END ─────────────────────────────────────────────
        // ── Ячейки счастья и потребительских товаров ──────────────────────────
        by += meterH + UiDraw.scale(8);
        // The data row starts below the meter with a larger gap than the rows above, and its
        // height comes from getHeaderHeight.
        int dataY = by;
        int dataBodyH = getHeaderHeight();

        // Each column is half the width minus a 10 px scaled gutter; for example, screenW 400 at
        // scale 1 gives two 195 px columns.
        int col2W = (screenW - UiDraw.scale(10)) / 2;
        // ── Ячейка счастья ────────────────────────────────────────────────────
        {
            int h  = selectedCountry.getHappinessPercent();
            // The projected fraction is rounded to a whole percent, so 0.634 becomes 63.
            int np = Math.round(selectedCountry.projectHappiness01(distributeTax, distributeConscription, distributeSocial) * 100f);
            // The arrow and forecast appear only with a chosen action and a change of at least one
            // point, so tiny projection noise does not show.
            boolean showTarget = (actionThreeSet || actionFourSet || actionFiveSet)
                    && Math.abs(np - h) >= 1;
            String hStr  = h + "%" + (showTarget
                    ? TextUtil.appendFormatted("dip_happiness_arrow", new Object[]{np}, new StringBuilder(" ")) : "");
            // Without a forecast, the colour follows the current percent; with one, it shows the
            // direction, green when rising and red otherwise.
            Color hclr = !showTarget
                    ? colorForPercent(h)
                    : np > h ? UiDraw.positiveColor :
                    UiDraw.negativeColor;
            float csg = selectedCountry.goodsCoverage;
            // A negative coverage means there is no data: the cell shows a dash in the neutral
            // colour, and the tooltip uses ls_no_data.
            Color ccolor = csg < 0 ? neutralColor : colorForRatio(csg);
            String cVal = csg < 0 ? "—" : TextUtil.appendRoundedFloat(csg, 100, new StringBuilder(), "%");
            drawDoubleRow(batch, viewX, dataY, screenW, dataBodyH, false,
                    ImageAssets.psychologyIcon, hclr,
                    ru.nortarex.david.cgs.game.LanguageManager.translate("ls_happiness_policy"), hStr, hclr,
                    ResourceIcons.resolveResourceId(GameState.instance().resources(), "consumerGoods"),
                    ru.nortarex.david.cgs.game.LanguageManager.translate("res_consumer_goods"), cVal, ccolor);
            // ── Общий тултип ячейки ─────────────────────────────────────────────
            if (my >= dataY && my < dataY + dataBodyH) {
                // The left column covers viewX up to viewX + col2W inclusive; the gutter between
                // the columns sets no tooltip.
                if (mx >= viewX && mx <= viewX + col2W) {
                    // Setting np to -1 turns off the forecast in the tooltip too, so it matches
                    // what the cell shows.
                    if (!showTarget) np = -1;
                    StringBuilder hb = new StringBuilder().append("[H]");
                    int curH = selectedCountry.getHappinessPercent();
                    boolean showRow = np >= 0 && Math.abs(np - curH) >= 1;
                    // Цвет блока — по текущему счастью; прогноз после «»» окрашен по направлению.
                    Color hc = colorForPercent(curH);
                    String curStr = coloredText(TextUtil.withSuffix(curH, "%"), hc);
                    String deltaStr = showRow
                            ? com.badlogic.gdx.scenes.scene2d.actions.a_2.b(curStr, " » ")
                            .append(coloredText(TextUtil.withSuffix(np, "%"),
                                    np > curH ? UiDraw.positiveColor : UiDraw.negativeColor)).toString()
                            : curStr;
                    hb.append(Tooltip.colorTag(colorForPercent(curH), ImageAssets.psychologyIcon))
                            .append(ru.nortarex.david.cgs.game.LanguageManager.translate("stats_tab_happiness"))
                            .append('\t').append(deltaStr).append('\n');
                    hb.append(Tooltip.colorPrefix(ImageAssets.receiptIcon))
                            .append(ru.nortarex.david.cgs.game.LanguageManager.translate("dip_taxation"))
                            .append('\t').append((int) selectedCountry.actualTaxation).append("%\n")
                            .append(Tooltip.colorTag(UiDraw.militaryColor, ImageAssets.infantryIcon))
                            .append(ru.nortarex.david.cgs.game.LanguageManager.translate("dip_conscription"))
                            .append('\t').append((int) selectedCountry.actualConscription).append("%\n")
                            .append(Tooltip.colorPrefix(ImageAssets.healingIcon))
                            .append(ru.nortarex.david.cgs.game.LanguageManager.translate("cgsdiplomacymenu_socialsecuritylabel"))
                            .append('\t').append((int) selectedCountry.effectiveSocialSecurity).append("%\n");
                    float rho = selectedCountry.getPoliticsHappinessPenalty();
                    if (rho > 0.01f) {
                        // The penalty is scaled and rounded for display; for example, rho 0.3
                        // gives 20, shown as -20, and values of 0.01 or below add no row.
                        int peb = Math.round(rho / 1.5f * 100);
                        hb.append(Tooltip.colorPrefix(ImageAssets.overLimitIcon))
                                .append(ru.nortarex.david.cgs.game.LanguageManager.translate("tt_happiness_over_limit"))
                                .append('\t')
                                .append(Tooltip.linkMarkup("-" + peb, false))
                                .append('\n');
                    }
                    // Реакция общества на текущие налоги, призыв и соцзащиту.
                    GovernmentAspects.Pressure relP = selectedCountry.societyReaction(
                            selectedCountry.actualTaxation, selectedCountry.actualConscription,
                            selectedCountry.effectiveSocialSecurity, selectedCountry.actualSocialSecurity,
                            budgetModel);
                    hb.append("[S][I:-1] ")
                            .append(ru.nortarex.david.cgs.game.LanguageManager.format("gov_tt_tolerance_now",
                                    Math.round(relP.tolerance), Math.round(relP.toleranceLimit)))
                            .append('\n');
                    // Предупреждения о налоговом шоке и урезании соцзащиты.
                    if (relP.taxShock >= 1f) {
                        // A tax-shock warning appears once the value reaches 1, showing the
                        // habitual rate next to the current one.
                        hb.append(Tooltip.colorTag(UiDraw.negativeColor, ImageAssets.warningIcon))
                                .append(Tooltip.linkMarkup(ru.nortarex.david.cgs.game.LanguageManager
                                                .format(
                                                        "gov_tt_tax_shock",
                                                        Math.round(selectedCountry
                                                                .taxHabitOrLive()),
                                                        Math.round(selectedCountry.actualTaxation)),
                                        false))
                                .append('\n');
                    }
                    // A social-cut warning uses the same threshold of 1, showing the habitual
                    // social level next to the actual one.
                    if (relP.socialCut >= 1f) {
                        hb.append(Tooltip.colorTag(UiDraw.negativeColor, ImageAssets.warningIcon))
                                .append(Tooltip.linkMarkup(ru.nortarex.david.cgs.game.LanguageManager
                                                .format(
                                                        "gov_tt_social_cut",
                                                        Math.round(selectedCountry
                                                                .socialHabitOrLive()),
                                                        Math.round(selectedCountry
                                                                .actualSocialSecurity)),
                                        false))
                                .append('\n');
                    }
                    // The happiness tooltip always ends with a rule and the shared
                    // happiness-versus-living text, whether or not any warning rows were added.
                    tooltipText = hb.append("[HR]\n[S]")
                            .append(ru.nortarex.david.cgs.game.LanguageManager.translate("tt_happiness_vs_living"))
                            .toString();
                } else if (mx >= viewX + col2W + UiDraw.scale(10) && mx <= viewX + screenW) {
                    // The right column starts after the gutter; with a negative coverage it shows
                    // the no-data text instead of building the goods breakdown.
                    tooltipText = csg < 0 ? ru.nortarex.david.cgs.game.LanguageManager.translate("ls_no_data")
                            : buildGoodsText(selectedCountry);
                }
            }
        }

        // The bottom edge comes from y plus the measured height, whatever tooltip branches ran
        // above.
        return y + ph;
    }

}
