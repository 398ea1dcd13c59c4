/*
 * Provides the diplomacy panel's static helpers, which fall into two groups: actions on the
 * selected nation and layout or drawing helpers. The action helpers read the panel's country,
 * selectedNation and selectedId. They check game rules and diplomacy points, then either forward a
 * DiplomacyAction, open a naming prompt, start map painting, or fill the shared MapScreen board
 * dialog. When an action is refused they show a red message and play the denied sound. The drawing
 * helpers size rows from UiDraw fonts, falling back to scaled constants when a font is missing.
 * They build colour-tagged tooltip strings and draw boxed titles, relation bars and flags.
 */
package app.ui;

import app.base.MathSupport;
import app.core.Align;
import app.core.ResourceIcons;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.MapScreen.ClickListener;
import app.editor.MapScreen.DialogHost;
import app.editor.MapScreen.InputActionForwarderAlt;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.k_2;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryModifiers;
import ru.nortarex.david.cgs.game.CountryRanking;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GoodsSupply;
import ru.nortarex.david.cgs.game.GovernmentAspects;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;
import ru.nortarex.david.cgs.game.actions.DiplomacyAction;
import ui.cell.TextButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Panel state lives in public fields that the static helpers read and write through an explicit
 * panel argument. The layout fields (panelX to rowHeight) hold pixel positions, and the slider
 * fields start at 50, 20, 20 and 50.
 */
public final class DiplomacyPanel3 extends HudBase {
    /**
     * Both colours come from UiDraw.themeColor, which picks between two RGBA hex variants.
     * drawTitleBox uses this one as the box fill and ACCENT_COLOR for the value text.
     */
    public static final Color LIGHT_TEXT_COLOR = UiDraw.themeColor("f2ded9ff", "2e1a1cff");
    public static final Color ACCENT_COLOR = UiDraw.themeColor("af261eff", "f85858ff");
    public String headerText;
    public DialogHost confirmDialog;
    public NationInfo selectedNation;
    public CountryState country;
    public CountryRanking cityData;
    public CountryState counterpartNation;
    public InputActionForwarderAlt actionHandler;
    public boolean dirty;
    public ClickListener clickListener;
    public int lastTurn = Integer.MIN_VALUE;
    public final String[] buttonLabels = new String[2];
    public String title = null;
    public int maxWidth = -1;
    public int selectedId = -1;
    public final HashSet contributors = new HashSet<>();
    public String filter = "";
    public boolean actionSixSet = false;
    public int selectedTab = 0;
    public float lastFillRatio = -1.0F;
    public boolean actionEightSet = false;
    public boolean actionFourSet = false;
    public boolean enabled = false;
    public boolean actionFiveSet = false;
    public boolean actionSevenSet = false;
    public int firstSliderValue = 50;
    public int secondSliderValue = 20;
    public int thirdSliderValue = 20;
    public int fourthSliderValue = 50;
    public int pendingCount = 0;
    public long lastUpdateTime = 0L;
    public final ArrayList<int[]> markedRanges = new ArrayList<>();
    public int panelX = 0;
    public int panelY = 0;
    public int panelWidth = 0;
    public int panelHeight = 0;
    public int headerY = 0;
    public int listY = 0;
    public int listHeight = 0;
    public int rowHeight = 0;
    public int scrollOffset = 0;
    public int hoverIndex = 0;
    public String tooltipText2 = null;
    public Color messageColor = UiDraw.borderColor;
    public int messageTimer = 0;
    public final TextButton btnClose;
    public final TextButton btnRemove;
    public final TextButton btnAdd;
    public final TextButton btnMinus;
    public final TextButton addButton;
    public final TextButton buttonQuit;
    public final TextButton btnDown;
    public final TextButton btnExtra;
    public final TextButton armyArea;
    public final TextButton btnBack;
    public final TextButton btnInfo;
    public final TextButton btnOptions;

    /**
     * Adds up the panel's vertical layout: the outer padding, one cell, the large font's line
     * height rounded up (scale(28) if that font is not loaded), three spacer gaps and the header
     * block. Because it is static, callers can size the panel before any instance exists.
     */
    public static int measureHeight() {
        int height = UiDraw.scale(6);
        height += getCellHeight();
        height += UiDraw.scale(2);
        BitmapFont largeFont = UiDraw.largeFont;
        height += largeFont != null ? (int) Math.ceil(largeFont.getLineHeight()) : UiDraw.scale(28);
        height += UiDraw.scale(4);
        height += UiDraw.scale(10);
        height += UiDraw.scale(8);
        height += getHeaderHeight();
        return height + UiDraw.scale(6);
    }

    /**
     * The guards need a country, a selected nation and a selected id other than -1. Without any of
     * them the call does nothing and shows no message.
     */
    public static void changeRelations(DiplomacyPanel3 panel, boolean improve) {
        if (panel.country == null || panel.selectedNation == null || panel.selectedId == -1) return;
        GameState gs = GameState.current();
        CountryState player = gs.player;
        if (player == null) return;

        // The cost depends on the player, the target's rank and the current AI relation, so the
        // price changes as relations move.
        long cost = panel.selectedNation == null ? 0L
                : WarBalance.relationChangeCost(GameState.current().player, panel.selectedNation.rank,
                        panel.getAiRelation());
        // Diplomacy points are checked before the relation bound. A nation already at 100 with too
        // few points therefore gets the "need diplomacy" message rather than "already max".
        if (player.getDiplomacyPoints() < cost) {
            panel.showMessage(LanguageManager.format("indicator_need_diplomacy", cost), Color.RED);
            SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
            return;
        }

        int currentRel = panel.getAiRelation();
        
        // Relations are bounded to -100..100. For example, improving at 100 or worsening at -100
        // is refused, while improving at 99 goes ahead.
        if ((improve && currentRel >= 100) || (!improve && currentRel <= -100)) {
            panel.showMessage(LanguageManager.translate(improve ? "dip_rel_already_max" : "dip_rel_already_min"), Color.RED);
            SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
            return;
        }

        DiplomacyAction action = new DiplomacyAction(
            0,
            improve ? DiplomacyAction.DiplomacyType.IMPROVE_RELATIONS 
                    : DiplomacyAction.DiplomacyType.WORSEN_RELATIONS,
            panel.selectedNation.name,
            cost
        );
        // When an action handler is set, the action is forwarded instead of applied here.
        // Otherwise it runs at once against the current game state.
        InputActionForwarderAlt actionHandler = panel.actionHandler;
        if (actionHandler != null) {
            actionHandler.forward(action);
        } else {
            action.execute(gs);
        }
        
        // The success sound, message and refresh always follow, even when the action was only
        // forwarded and has not yet taken effect.
        SoundManager.getInstance().play(SoundManager.SoundEffect.DIPLOMACY_POINT);
        panel.showMessage(LanguageManager.translate(improve ? "dip_msg_rel_improved" : "dip_msg_rel_worsened"), improve ? Color.GREEN : Color.ORANGE);
        panel.refresh();
    }

    /**
     * Maps a tier to a colour. When lowest is set, or the tier is 1 or below, the result is the
     * bad colour; tier 2 gives warn and any higher tier gives good. For example, tierColor(3,
     * false) is good but tierColor(3, true) is bad.
     */
    public static Color tierColor(int tier, boolean lowest) {
        if (!lowest && tier > 1) {
            if (tier == 2) {
                return UiDraw.warnColor;
            }
            return UiDraw.goodColor;
        }
        return UiDraw.badColor;
    }

    /**
     * The type argument is passed to the alliance checks. Type 1 selects the economic-union name
     * strings, and any other value selects the alliance strings.
     */
    public static void inviteToAlliance(DiplomacyPanel3 panel, int type) {
        if (panel.country == null || panel.selectedNation == null) return;
        GameState gs = GameState.current();

        // A war between the selected id and the selected nation blocks any invitation before
        // eligibility is checked.
        if (gs.warManager.atWar(panel.selectedId, panel.selectedNation.id)) {
            panel.showMessage(LanguageManager.translate("dip_war_status"), Color.RED);
            return;
        }

        CountryState player = gs.player;
        if (player == null) return;
        AllianceHelper.AllianceResult result =
            AllianceHelper.checkAllianceEligibility(gs, panel.country, player, type);
        if (!result.allowed) {
            panel.showMessage(LanguageManager.format("dip_invite_refuses", AllianceHelper.describeAllianceReason(result)), Color.RED);
            SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
            return;
        }

        String selectedName = panel.selectedNation.name;
        // Naming is offered only when neither the player nor the target already has a leader for
        // this alliance type. Otherwise the invite is sent with a null name, as it is when the map
        // screen or its dialog panel is missing.
        boolean leadershipAvailable =
            AllianceHelper.getLeaderName(type, player) == null
            && AllianceHelper.getLeaderName(type, panel.country) == null;
        MapScreen mapScreen = MapScreen.instance;
        if (leadershipAvailable && mapScreen != null && mapScreen.dialogPanel != null) {
            // The default name is the player's localized name formatted into the union string, or
            // the alliance prefix plus a space and that name. NameInputListener is handed the
            // default so it can fall back on it.
            String defaultName = type == 1
                ? LanguageManager.format("econ_union_default_name", player.getLocalizedName())
                : LanguageManager.translate("alliance_default_prefix") + " " + player.getLocalizedName();
            mapScreen.dialogPanel.showTextInput(
                LanguageManager.translate(type == 1 ? "econ_name_prompt" : "alliance_name_prompt"),
                defaultName,
                LanguageManager.translate("alliance_name_hint"),
                new NameInputListener(panel, selectedName, type, defaultName));
        } else {
            panel.sendAllianceInvite(type, selectedName, null);
        }
    }

    /**
     * Works only on a puppet whose puppet master is the player. Any other country returns silently
     * without a message.
     */
    public static void vassalTransfer(DiplomacyPanel3 panel, boolean isOur) {
        if (panel.country == null || panel.selectedNation == null || panel.selectedId == -1) return;
        CountryState player = GameState.current().player;
        if (player == null) return;
        if (!panel.country.isPuppet()) return;
        if (!player.getName().equals(panel.country.getPuppetMasterName())) return;

        if (player.diplomacyPoints < WarBalance.vassalTransferCost(player)) {
            panel.showMessage(LanguageManager.translate("dip_vassal_msg_no_dp"), Color.RED);
            SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
            return;
        }

        MapScreen mapScreen = MapScreen.instance;
        if (mapScreen != null) {
            NationInfo selected = panel.selectedNation;
            String selectedName = selected.name;
            int selectedNationId = selected.id;
            // isOur swaps the two ids. Taking land makes the panel's selected id the recipient and
            // the selected nation the donor; giving reverses them.
            int recipientId = isOur ? panel.selectedId : selectedNationId;
            int donorId = isOur ? selectedNationId : panel.selectedId;
            // Starts map painting for the chosen pair. VassalTransferRunnable receives the nation
            // name and direction to act when painting completes. Without a MapScreen instance
            // nothing happens, even though points were already checked.
            mapScreen.startPainting(
                    recipientId,
                    donorId,
                    isOur ? "vassal_take" : "vassal_give",
                    null,
                    false,
                    new VassalTransferRunnable(panel, selectedName, isOur)
            );
        }
    }

    /**
     * Nothing happens unless a selected nation, a selected id and the map screen's board are all
     * present. The enemy's CountryState must also be found through the war manager and the
     * countries map.
     */
    public static void confirmJustifyWar(DiplomacyPanel3 panel) {
        GameState gs = GameState.current();
        if (panel.selectedNation == null) return;
        int selectedId = panel.selectedId;
        if (selectedId == -1) return;
        MapScreen mapScreen = MapScreen.instance;
        if (mapScreen == null || mapScreen.board == null) return;

        WarManager warManager = gs.warManager;
        // The enemy comes from the selected id via getPlayerByColor. The claimant is the panel's
        // selected nation, looked up by name.
        NationInfo enemy = warManager != null ? warManager.getPlayerByColor(selectedId) : null;
        if (enemy == null) return;
        ConcurrentHashMap countries = gs.countries;
        if (countries == null) return;
        CountryState enemyState = (CountryState) countries.get(enemy.name);
        if (enemyState == null) return;
        CountryState claimant = (CountryState) countries.get(panel.selectedNation.name);
        // A claimant missing from the map counts as territory size 0, which leaves the cost at its
        // minimum.
        long sizeDp = claimant != null ? claimant.getTerritorySize() : 0L;
        float baseCost = 60;
        // Territory adds size/10, capped at 240, to a base of 60; the sum is scaled by 0.8 and
        // truncated. For example, size 1000 gives (100 + 60) × 0.8 = 128, and size 5000 hits the
        // cap, giving (240 + 60) × 0.8 = 240.
        float scaledCost = (int) ((Math.min(240.0F, sizeDp / 10.0F) + baseCost) * 0.8F);
        // The enemy's modifier 19 scales the cost, and the result is rounded and kept at least 1.
        // planningCost is separate: the enemy's diplomacy cost multiplier times 70, so a
        // multiplier of 1.5 gives 105.
        int requiredDp = Math.max(1, Math.round(CountryModifiers.get(19, enemyState) * scaledCost));
        long planningCost = Math.round(enemyState.getDiplomacyCostMultiplier() * 70.0F);

        NationInfo claimantInfo = panel.selectedNation;
        // every change to the dialog's settings is preceded by ensureEditable()
        MessageDialog dialog = MapScreen.instance.board;
        dialog.ensureEditable();
        dialog.warStyle = true;
        dialog.ensureEditable();
        dialog.accentColor.set(0.9F, 0.12F, 0.12F, 1.0F);
        int warIcon = ImageAssets.warIcon;
        dialog.ensureEditable();
        dialog.iconId = warIcon;
        int decoSwordsIcon = ImageAssets.decoSwordsIcon;
        dialog.ensureEditable();
        dialog.backgroundId = decoSwordsIcon;
        dialog.ensureEditable();
        dialog.maxWidth = 620;
        Color buttonColor = new Color(0.62F, 0.14F, 0.12F, 1.0F);
        dialog.ensureEditable();
        dialog.buttonColor = buttonColor;
        WarComparisonPanel comparison = new WarComparisonPanel(enemy, claimantInfo, requiredDp, planningCost);
        // The panel's filter text becomes the comparison's reason, the number of contributors
        // becomes the block count, and the fill ratio is clamped to 0..1. A null filter becomes an
        // empty reason.
        String reason = panel.filter;
        int blocks = panel.contributors.size();
        float claimable = panel.getFillRatio();
        comparison.reason = reason == null ? "" : reason;
        comparison.blockCount = Math.max(0, blocks);
        comparison.claimRatio = Math.max(0.0F, Math.min(1.0F, claimable));
        // Codes 18, 19 and 20 pick which DiplomacyActionTask branch runs for the comparison's
        // confirm, its cancel, and the dialog's own cancel.
        DiplomacyActionTask confirmTask = new DiplomacyActionTask(panel, 18);
        DiplomacyActionTask cancelTask = new DiplomacyActionTask(panel, 19);
        comparison.onConfirm = confirmTask;
        comparison.onCancel = cancelTask;
        dialog.ensureEditable();
        dialog.contentView = comparison;
        // The condition provider receives the planning cost and enemy state, so the dialog can
        // check diplomacy points against the planning cost.
        DiplomacyPointsCondition condition = new DiplomacyPointsCondition(planningCost, enemyState);
        dialog.ensureEditable();
        dialog.conditionProvider = condition;
        String importantText = LanguageManager.translate("jw_confirm");
        // When the translation lookup returns the key itself, the text is treated as missing and
        // the generic OK label is used. Likewise, a null cancel translation falls back to
        // "Cancel".
        String importantLabel = importantText != null && !importantText.equals("jw_confirm")
                ? importantText
                : LanguageManager.translate("menu_ok");
        dialog.show(
                LanguageManager.translate("dip_justify_confirm_title"),
                LanguageManager.format("jw_intro", claimantInfo.getDisplayName()),
                importantLabel,
                LanguageManager.translate("menu_cancel") != null ? LanguageManager.translate("menu_cancel") : "Cancel",
                new JustifyWarRunnable(panel, claimantInfo),
                new DiplomacyActionTask(panel, 20));
    }

    /**
     * Writes one tooltip row: icon and label, an optional limit column, and the amount rounded
     * with a sign. A row is skipped only when the amount rounds to zero and there is no limit. For
     * example, 0.4 with a limit shows "0", while -2.6 shows -3 in the bad colour.
     */
    public static void appendRelationLine(StringBuilder out, int iconId, String label, float amount,
                                          String limit) {
        if (Math.abs(amount) < 0.5f && limit == null) return;
        out.append(Tooltip.colorPrefix(iconId))
           .append(label).append('\t');
        if (limit != null) out.append("[S]").append(limit).append('\t');
        int rounded = Math.round(amount);
        String shown = rounded > 0
                ? UiDraw.colorTag(UiDraw.goodColor) + "+" + rounded + "[]"
                : (rounded < 0 ? UiDraw.colorTag(UiDraw.badColor) + rounded + "[]" : "0");
        out.append(shown).append("\n");
    }

    /**
     * Compact rows use scale(2) instead of scale(8) of top padding, then add a standard button
     * height and a scale(10) bottom gap.
     */
    public static int buttonRowHeight(boolean compact) {
        int height = UiDraw.scale(compact ? 2 : 8);
        height += UiDraw.buttonHeight();
        return height + UiDraw.scale(10);
    }

    /**
     * This and smallCapHeight round the loaded font's cap height, falling back to scale(10) and
     * scale(7) when no font is loaded.
     */
    public static int bodyCapHeight() {
        BitmapFont bodyFont = UiDraw.bodyFont;
        return bodyFont != null ? Math.round(bodyFont.getCapHeight()) : UiDraw.scale(10);
    }

    public static int smallCapHeight() {
        BitmapFont smallFont = UiDraw.smallFont;
        return smallFont != null ? Math.round(smallFont.getCapHeight()) : UiDraw.scale(7);
    }

    /**
     * Coverage of at least 0.95 is good and at least 0.6 is warn; anything lower, including
     * negative values, is bad.
     */
    public static Color coverageColor(float coverage) {
        return coverage >= 0.95F ? UiDraw.goodColor : coverage >= 0.6F ? UiDraw.warnColor : UiDraw.badColor;
    }

    public static String buildGoodsTooltip(CountryState country) {
        float goodsCoverage = country.goodsCoverage;
        StringBuilder builder = new StringBuilder("[H]");
        builder.append(Tooltip.colorPrefix(ResourceIcons.iconFor(GameState.current().getResources(), "consumerGoods")));
        builder.append(LanguageManager.translate("res_consumer_goods"));
        builder.append('\t');
        // Coverage is clamped at zero before converting to a percentage. For example, 0.734 shows
        // 73 in the warn colour, and -0.2 shows 0 in the bad colour.
        builder.append(colorize(LanguageManager.format("ls_goods_coverage",
                Integer.valueOf(Math.round(Math.max(0.0F, goodsCoverage) * 100.0F))), coverageColor(goodsCoverage)));
        builder.append('\n');
        // The fix kind picks the second line. NONE shows a check mark with the full-supply text,
        // TECH names the light-industry upgrade, and other kinds show their own label key with a
        // warning icon.
        GoodsSupply.Fix fix = country.goodsFix();
        if (fix == GoodsSupply.Fix.NONE) {
            int checkIcon = ImageAssets.checkIcon;
            builder.append(Tooltip.tintedIcon(UiDraw.goodColor, checkIcon));
            builder.append(Tooltip.wrapText(LanguageManager.translate("ls_goods_full"), true));
        } else if (fix == GoodsSupply.Fix.TECH) {
            builder.append(Tooltip.colorPrefix(ImageAssets.researchIcon));
            builder.append(colorize(LanguageManager.format("ls_goods_need_tech",
                    LanguageManager.translate("upg_light_ind")), UiDraw.warnColor));
        } else {
            builder.append(Tooltip.colorPrefix(ImageAssets.warningIcon));
            builder.append(colorize(LanguageManager.translate(GoodsSupply.labelKey(fix)), UiDraw.warnColor));
        }
        return builder.append("\n[HR]\n[S]").append(LanguageManager.translate("tt_ls_goods")).toString();
    }

    /**
     * Draws a bordered box with a small centred title above a large accent-coloured value. Both
     * texts are shrunk to fit, and font scale is restored afterwards so other text is not
     * affected.
     */
    public static void drawTitleBox(k_2 batch, int x, int y, int width, int height, String title, String value) {
        UiDraw.drawBox(batch, x, y, width, height, LIGHT_TEXT_COLOR, UiDraw.borderColor, UiDraw.scale(2));
        BitmapFont largeFont = UiDraw.largeFont;
        int capHeight = largeFont != null ? Math.round(largeFont.getCapHeight()) : UiDraw.scale(12);
        int titleLineHeight = getTitleLineHeight();
        // Centres the combined title and value block vertically. The block height is the title
        // line height, the large font's cap height and a scale(4) gap.
        int textY = LayoutMath.center(height - (UiDraw.scale(4) + titleLineHeight + capHeight), 2.0F, y);
        if (UiDraw.smallFont != null) {
            GlyphLayout layout = UiDraw.layout;
            layout.setText(UiDraw.smallFont, title);
            // A title wider than the box minus scale(8) is redrawn at 0.85 scale. It may still
            // overflow if 0.85 is not enough.
            if (layout.width > width - UiDraw.scale(8)) {
                UiDraw.smallFont.getData().setScale(0.85F, 0.85F);
                layout.setText(UiDraw.smallFont, title);
            }
            UiDraw.drawText(width / 2 + x - (int) (layout.width / 2.0F), textY, UiDraw.headingColor, batch, title);
            UiDraw.smallFont.getData().setScale(1.0F, 1.0F);
        }
        if (UiDraw.largeFont != null) {
            GlyphLayout layout = UiDraw.layout;
            layout.setText(UiDraw.largeFont, value);
            int available = width - UiDraw.scale(10);
            float textWidth = layout.width;
            float availableWidth = available;
            float scale;
            // The value is scaled to fit exactly. For example, a 300 px value in 200 px of room is
            // drawn at scale 0.667.
            if (textWidth > availableWidth) {
                scale = availableWidth / textWidth;
            } else {
                scale = 1.0F;
            }
            if (scale < 1.0F) {
                UiDraw.largeFont.getData().setScale(scale, scale);
            }
            layout.setText(UiDraw.largeFont, value);
            int valueX = width / 2 + x - (int) (layout.width / 2.0F);
            int valueY = getTitleLineHeight() + textY;
            UiDraw.drawTextPlain(valueX, UiDraw.scale(4) + valueY, ACCENT_COLOR, batch, value);
            if (scale < 1.0F) {
                UiDraw.largeFont.getData().setScale(1.0F, 1.0F);
            }
        }
    }

    /**
     * A null form gives just the "form: name" header line. Otherwise the tooltip adds the regime
     * line and the aspects summary with its detail lines.
     */
    public static String buildGovernmentTooltip(String formName, GovernmentForm form) {
        String header = LanguageManager.translate("dip_gov_form") + ": " + formName;
        if (form == null) {
            return header;
        }
        GovernmentAspects.Summary aspects = GovernmentAspects.of(form);
        StringBuilder builder = new StringBuilder("[H]");
        HashMap<GovernmentForm, GovernmentStyle.Entry> styles = GovernmentStyle.entries;
        GameState state = GameState.instance;
        String noMap = null;
        WarManager warManager;
        if (state != null) {
            warManager = state.warManager;
        } else {
            warManager = null;
        }
        // The icon depends on the current map name when a war manager exists, and is looked up
        // with a null map name otherwise.
        int iconId = GovernmentStyle.iconFor(warManager != null ? warManager.mapName : noMap, form);
        builder.append(Tooltip.tintedIcon(GovernmentStyle.colorFor(form), iconId));
        builder.append(header);
        builder.append("\n");
        builder.append(Tooltip.colorPrefix(RegimeText.iconFor(form.regime)));
        builder.append(RegimeText.nameOf(form.regime));
        builder.append("\n");
        builder.append(Tooltip.colorPrefix(ImageAssets.governmentIcon));
        builder.append(RegimeText.aspectsSummary(aspects));
        RegimeText.appendAspects(builder, aspects);
        return builder.toString();
    }

    /**
     * The fill width uses the percent clamped to 0..100, so 40% of a 200 px bar fills 80 px. The
     * colour blend uses the unclamped percent.
     */
    public static void drawRelationBar(float value, int x, int y, int width, int height, int percent, Color fromColor,
            Color toColor, k_2 batch) {
        Color fill = UiDraw.panelFill;
        Color border = UiDraw.borderColor;
        UiDraw.drawBox(batch, x, y, width, height, fill, border, UiDraw.scale(1));
        int filled = (int) (Math.max(0, Math.min(100, percent)) / 100.0F * width);
        batch.H(new Color(fromColor).lerp(toColor, percent / 100.0F));
        if (filled > 0) {
            // The fill is inset by scale(1) on each side so it sits inside the border.
            ImageManager.get(ImageAssets.whitePixel).draw(batch, UiDraw.scale(1) + x, UiDraw.scale(1) + y,
                    filled - UiDraw.scale(2), height - UiDraw.scale(2));
        }
        batch.H(Color.WHITE);
        drawTickMarks(0.0F, value, x, y, width, height, batch);
        int markerWidth = UiDraw.scale(14);
        int markerHeight = UiDraw.scale(8) + height;
        int halfMarker = markerWidth / 2;
        int markerY = y - (markerHeight - height) / 2;
        // The marker is centred on the end of the fill, and its left edge is clamped to stay
        // between x - half and x + width - half. It reaches scale(4) beyond the bar on both edges.
        UiDraw.drawBox(batch, Math.max(x - halfMarker, Math.min(x + width - halfMarker, x + filled - halfMarker)),
                markerY, markerWidth, markerHeight, UiDraw.markerColor, border, UiDraw.scale(1));
    }

    /**
     * 85 and above is good, 50 to 84 is warn, and below 50 is bad.
     */
    public static Color percentColor(int percent) {
        return percent >= 85 ? UiDraw.goodColor : percent >= 50 ? UiDraw.warnColor : UiDraw.badColor;
    }

    /**
     * Returns "?" when the homeland name is null or empty. It returns the raw homeland name when
     * no country with that name exists, and the localized name otherwise.
     */
    public static String homelandDisplayName(CountryState.PopulationGroup group) {
        String homelandName = group.homelandName;
        if (homelandName != null && !homelandName.isEmpty()) {
            CountryState homeland = (CountryState) GameState.current().countries.get(group.homelandName);
            if (homeland != null) {
                return homeland.getLocalizedName();
            }
            return group.homelandName;
        }
        return "?";
    }

    /**
     * Fits the flag inside width × height while keeping its aspect ratio, then centres it in the
     * box and returns the width actually drawn. For example, a 300 × 150 flag in a 60 × 40 box
     * scales by min(0.2, 0.267) = 0.2, giving 60 × 30.
     */
    public static int drawFlag(int x, int y, int width, int height, NationInfo nation, k_2 batch) {
        LazyTexture flag = null;
        try {
            flag = ImageManager.get(CountryFlagManager.getInstance().getFlagId(nation.flagCode, nation.color));
        } catch (Exception e) {
            // without a flag only the placeholder box is drawn
        }
        int drawHeight;
        int drawWidth;
        if (flag != null) {
            flag.load();
            if (flag.width > 0) {
                flag.load();
                if (flag.height > 0) {
                    flag.load();
                    float scaleX = (float) width / flag.width;
                    flag.load();
                    float scale = Math.min(scaleX, (float) height / flag.height);
                    flag.load();
                    drawWidth = Math.max(1, Math.round(flag.width * scale));
                    flag.load();
                    drawHeight = MathSupport.scaleRound(flag.height, scale, 1);
                    x = Align.center(width, drawWidth, 2, x);
                    y = Align.center(height, drawHeight, 2, y);
                } else {
                    drawWidth = width;
                    drawHeight = height;
                }
            } else {
                // If the flag has a zero width or height, or could not be obtained, the whole box
                // is used, so a placeholder still fills the space.
                drawWidth = width;
                drawHeight = height;
            }
        } else {
            drawWidth = width;
            drawHeight = height;
        }
        // The background rectangle is drawn first so transparent parts of the flag, or a missing
        // flag, show a neutral fill.
        batch.G(0.8F, 0.76F, 0.68F, 1.0F);
        ImageManager.get(ImageAssets.whitePixel).draw(batch, x, y, drawWidth, drawHeight);
        Color white = Color.WHITE;
        batch.H(white);
        if (flag != null) {
            flag.draw(batch, x, y, drawWidth, drawHeight);
        }
        Color nationColor = nation.color;
        // A scale(3) strip in the nation's colour runs along the edge at y + drawHeight, and only
        // when the nation has a colour.
        if (nationColor != null) {
            batch.H(nationColor);
            ImageManager.get(ImageAssets.whitePixel).draw(batch, x, y + drawHeight - UiDraw.scale(3), drawWidth,
                    UiDraw.scale(3));
            batch.H(white);
        }
        Color frame = UiDraw.frameColor;
        UiDraw.drawOutline(x, y, drawWidth, drawHeight, UiDraw.scale(1), frame, batch);
        return drawWidth;
    }

    /**
     * The header is one title line and one body line plus scale(8) of padding. measureHeight uses
     * this value.
     */
    public static int getHeaderHeight() {
        int height = getTitleLineHeight();
        height += getBodyLineHeight();
        return UiDraw.scale(8) + height;
    }

    /**
     * The closing "[]" ends the colour tag, so text after it returns to the previous colour.
     */
    public static String colorize(String text, Color color) {
        return UiDraw.colorTag(color) + text + "[]";
    }
}
