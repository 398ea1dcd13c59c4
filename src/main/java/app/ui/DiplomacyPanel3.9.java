/*
 * Draws the diplomacy panel once per frame: a framed header with the selected nation's flag and
 * title bar, then a clipped, scrolled content area. For another country the content is a column of
 * ratings; for the player's own country it is resource rows, region and timeline cards, and a
 * two-tab block of budget sliders or an army overview. While drawing, it records layout state that
 * other code reads later: section tops, tab and army-button bounds, war-row bounds and
 * contentHeight for scrolling. It also sets tooltip whenever the mouse is over a row. Popups, side
 * buttons, the scrollbar and toast come after the clipped content, and the tooltip is shown and
 * cleared last.
 */
package app.ui;

import app.effects.SmoothPoint;
import app.core.Align;
import app.core.AppSupport;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import editor.CityState;
import app.editor.LayoutMath;
import app.editor.NationInfo;
import editor.PanelListeners;
import editor.Scales;
import app.editor.UiDraw;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.DiplomacyRules;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentAspects;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.MathUtil2;
import ru.nortarex.david.cgs.game.Region;
import app.editor.Navigator;
import util.MathUtil;
import ui.cell.BaseActor;
import widget.HeaderBar;
import ui.cell.TextButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.k_2;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Holds the current selection, the positions recorded during draw, the budget slider values and
 * the panel's buttons; draw both reads this state and rewrites much of it every frame, so the
 * recorded positions match the last frame drawn.
 */
public final class DiplomacyPanel3 extends HudBase {
    public static final Color TEXT = UiDraw.textColor;
    public static final Color MUTED = UiDraw.mutedColor;
    public static final Color POSITIVE = UiDraw.themed("268026ff", "38b038ff");
    public static final Color VASSAL = UiDraw.themed("3359a6ff", "598cf2ff");
    public static final Color gold = UiDraw.themed("8c661aff", "d9a633ff");
    public static final Color DIVIDER = UiDraw.dividerColor;
    public static final Color SECONDARY = UiDraw.secondaryColor;
    public static final Color action = UiDraw.themed("665a47ff", "b0acb8ff");
    public static final Color service = UiDraw.themed("4a8c3fff", "56c45eff");
    public static final Color zone = UiDraw.themed("c47f17ff", "e6a020ff");
    public static final Color diplomaticFlag = UiDraw.themed("3b6ea8ff", "5b9ef5ff");
    public static final Color milMedalHint = UiDraw.themed("888888ff", "707070ff");
    public static final Color milMedalStrong = UiDraw.themed("1e3a8aff", "7ba3dcff");
    /**
     * Resource identifiers in a fixed order; consumerGoods also appears on its own as the icon
     * name for the goods-coverage half of the happiness row.
     */
    public static final String[] RESOURCE_KEYS = {"gold", "iron", "coal", "oil", "timber", "rubber", "aluminum", "uranium",
            "copper", "steel", "fuel", "ammo", "mechParts", "electronics", "trucks", "consumerGoods"};
    /**
     * Set on every expanded, non-hidden frame to the virtual y of the header's lower edge, which
     * is where the clipped content view begins.
     */
    public int contentTop;
    public SubPanel linkedPanel;
    /**
     * Lower edge of the clipped view: contentTop plus the view height left under the header.
     */
    public int contentBottom;
    /**
     * Content rows are drawn only when both selectedNation and selectedCountry are non-null;
     * otherwise a single "select a country" line appears.
     */
    public NationInfo selectedNation;
    public CountryState selectedCountry;
    public int topSectionEnd;
    public Region selectedRegion;
    public PanelListeners.PressHandler pressHandler;
    public boolean listDirty;
    public PanelListeners.FlagHandler flagHandler;
    public String pendingKey;
    public String pendingTitle;
    public String pendingText;
    public int contentCursor;
    /**
     * Integer.MIN_VALUE marks a group header with no position; draw skips the war, relations,
     * vassal and leverage headers until a real y has been stored in their field.
     */
    public int warHeaderY = Integer.MIN_VALUE;
    public int relationsHeaderY = Integer.MIN_VALUE;
    public int vassalHeaderY = Integer.MIN_VALUE;
    public int leverageHeaderY = Integer.MIN_VALUE;
    public int tradeHeaderY = Integer.MIN_VALUE;
    public int pactHeaderY = Integer.MIN_VALUE;
    public int actionsHeaderY = Integer.MIN_VALUE;
    public final String[] buttonLabels = new String[2];
    /**
     * Group header positions and the fields below up to collapsed are stored state that draw does
     * not read, except where noted.
     */
    public int pageIndex = 1;
    public String filterText = null;
    public BitmapFont cachedFont = null;
    /**
     * -1 means no own country is known, so the own-country layout never appears; otherwise the own
     * layout is used when selectedNation.id equals this value.
     */
    public int playerId = -1;
    public final HashSet expandedIds = new HashSet<>();
    public String searchQuery = "";
    /**
     * sabotageActive or intelActive turns on the progress bar above the espionage button;
     * intelActive chooses the intel labels when both are set.
     */
    public boolean sabotageActive = false;
    /**
     * Read as a percentage: 50 fills half the bar width, and 100 or more switches the fill to the
     * danger color.
     */
    public int operationProgress = 0;
    /**
     * When true, draw hands off to drawCollapsed and returns before any content, side buttons,
     * scrollbar or tooltip are drawn.
     */
    public boolean collapsed = false;
    public int hoveredRow = 0;
    public float dragStartX = -1.0F;
    public float dragStartY = -1.0F;
    /**
     * The conscription and social security flags decide whether the projected-happiness arrow is
     * repeated beside those rows; the science and military flags are not read in draw.
     */
    public boolean conscriptionChanged = false;
    public boolean socialSecurityChanged = false;
    public boolean scienceChanged = false;
    public boolean militaryChanged = false;
    /**
     * Slider values in percent. Tax, conscription and social security are passed to
     * projectHappiness01 every frame to preview happiness. socialSecurityRate also sets the tax
     * slider's tolerance through taxToleranceAt.
     */
    public int taxRate = 50;
    public int conscriptionRate = 0;
    public int socialSecurityRate = 20;
    public int scienceRate = 20;
    public int militarySpending = 50;
    public final GovernmentAspects.Budget budgetModel = new GovernmentAspects.Budget();
    /**
     * Drives the nuclear row's status label: below 10, 10 to 24, 25 to 49, and 50 or more each
     * pick their own label and color.
     */
    public int nuclearSpending = 50;
    /**
     * The nuclear row is drawn only while this is positive and the player's own country with a
     * reactor is selected.
     */
    public int nuclearRowY = 0;
    /**
     * Only the active tab's top is non-zero: the management tab zeroes militaryTop and the army
     * tab zeroes managementTop. This lets code that reads them tell which tab's rows are on
     * screen.
     */
    public int managementTop = 0;
    public long lastUpdateTime = 0L;
    public int militaryTop = 0;
    /**
     * Filled once per army-tab frame with one {x, y, width, height, index} array per war row;
     * index points into activeWars from the same frame.
     */
    public final ArrayList<int[]> warRowBounds = new ArrayList<>();
    /**
     * Rebuilt from scratch each army-tab frame with the unfinished, unsuspended wars the player's
     * side fights in.
     */
    public final ArrayList<CityState.CityRecord> activeWars = new ArrayList<>();
    /**
     * Starts at -1 so the first army-tab frame always calls onWarsChanged, even when the player
     * has no wars.
     */
    public int lastWarCount = -1;
    /**
     * Bounds of the "open army" button, set while the army tab is drawn; the management tab sets
     * armyButtonWidth to 0 so the stored box has no width there.
     */
    public int armyButtonX = 0;
    public int armyButtonY = 0;
    public int armyButtonWidth = 0;
    public int armyButtonHeight = 0;
    /**
     * 0 selects the management tab with budget sliders; 1 selects the army tab. Any other value
     * draws the army content but leaves both tabs unselected.
     */
    public int activeTab = 0;
    /**
     * Smoothly moves the underline toward the selected tab; draw retargets it each frame and draws
     * it at its current, possibly mid-animation, position.
     */
    public final SmoothPoint tabIndicator = new SmoothPoint();
    /**
     * Tab bar geometry recorded by draw: both tabs share tabsY, tabWidth and tabHeight, and the
     * army tab starts at the horizontal middle of the inner width.
     */
    public int tabsY = 0;
    public int managementTabX = 0;
    public int armyTabX = 0;
    public int tabWidth = 0;
    public int tabHeight = 0;
    /**
     * Row positions from the own-country layout, recorded so that other code can find the
     * diplomacy row, workers row, region stats and timeline card.
     */
    public int diplomacyRowY = 0;
    public int workersRowY = 0;
    public int regionStatsY = 0;
    public int timelineY = 0;
    public int regionStatsHeight = 0;
    /**
     * Height of one own-country stat row in the last frame; it equals rowHeight() at that time.
     */
    public int ownRowHeight = 0;
    public int ownSectionX = 0;
    public int ownSectionWidth = 0;
    public int topSectionHeight = 0;
    public boolean supportPopupOpen = false;
    public boolean filterPopupOpen = false;
    public boolean intelActive = false;
    /**
     * Set while rows are drawn when the mouse lies over them. The last assignment in a frame wins,
     * and the end of draw shows it and resets it to null, so it never carries into the next frame.
     */
    public String tooltip = null;
    /**
     * Scroll offset in virtual pixels, taken off every content row's y. A scrollbar appears only
     * when maxScroll is positive, with the thumb placed by scrollY / maxScroll.
     */
    public float scrollY = 0.0F;
    public float maxScroll = 0.0F;
    public float scrollVelocity = 0.0F;
    public boolean dragging = false;
    /**
     * Height of the content without scrolling, measured from the panel top to the end of the last
     * separator; scrollY is added back so the value does not change as the user scrolls.
     */
    public int contentHeight = 0;
    public String footerText = null;
    public String toastText = null;
    /**
     * A toast is drawn only while toastTimer is positive and toastText is non-null.
     */
    public float toastTimer = 0.0F;
    public float toastElapsed = 0.0F;
    public int toastCount = 0;
    public final PanelListeners.ScrollHandler scrollHandler;
    public final PanelListeners.TapHandler tapHandler;
    public final PanelListeners.KeyHandler keyHandler;
    public final PanelListeners.DragHandler dragHandler;
    public final HeaderBar dragOverlay;
    public final TextButton btnRemove;
    public final TextButton allianceButton;
    public final TextButton cedeLandButton;
    public final TextButton btnUp;
    public final TextButton btnDown;
    public final TextButton addButton;
    public final TextButton buttonQuit;
    public final TextButton actionButton;
    public final TextButton allyButton;
    public final TextButton espionageButton;
    public final TextButton btnFilter;
    public final TextButton supportButton;
    public final TextButton uprisingButton;
    public final TextButton btnDetails;
    public final TextButton btnOk;
    public final TextButton activeIndicator;
    public final TextButton bribeButton;
    public final TextButton btnLocked;

    /**
     * Lays out and paints the whole panel and, along the way, updates the layout fields and the
     * tooltip; nothing is drawn and nothing is recorded while the panel is hidden.
     */
    @Override
    public final void draw(k_2 batch) {
        Color secondary = SECONDARY;
        HeaderBar header = this.dragOverlay;
        if (!isShown()) {
            return;
        }
        int x = panelX();
        int y = panelY();
        int width = panelWidth();
        int height = panelHeight();
        int pad = UiDraw.dp(32);
        // A collapsed panel draws only its compact form, so none of the layout fields are
        // refreshed for that frame.
        if (collapsed) {
            drawCollapsed(batch, x, y, width, height);
            return;
        }
        UiDraw.drawPanel(batch, x, y, width, height);
        // Inset frame drawn dp(12) inside the panel edge on every side, so it is dp(24) narrower
        // and shorter than the panel.
        UiDraw.drawInset(batch, UiDraw.dp(12) + x, UiDraw.dp(12) + y, width - UiDraw.dp(24), height - UiDraw.dp(24), UiDraw.dp(16));
        int headerHeight = UiDraw.dp(44);
        int left = x + pad;
        int headerTop = y + pad;
        Color text = TEXT;
        int borderWidth = UiDraw.dp(3);
        int innerWidth = width - pad * 2;
        // Header box spans the inner width between the dp(32) pads and is dp(44) tall, outlined in
        // the text color with a dp(3) border.
        UiDraw.drawBox(batch, left, headerTop, innerWidth, headerHeight, text, text, borderWidth);
        Color accent = UiDraw.accentColor;
        batch.setColor(accent);
        // Corner ornaments of the header box
        ImageManager.get(ImageAssets.pixel).draw(batch, left - UiDraw.dp(2), headerTop - UiDraw.dp(2), UiDraw.dp(8), UiDraw.dp(8));
        LazyTexture topRight = ImageManager.get(ImageAssets.pixel);
        int right = left + innerWidth;
        // Each corner ornament is a dp(8) square that overhangs the box by dp(2). The right and
        // bottom squares start dp(6) inside the edge, so their outer side ends dp(2) past it
        // (right - 6 + 8 = right + 2).
        topRight.draw(batch, right - UiDraw.dp(6), headerTop - UiDraw.dp(2), UiDraw.dp(8), UiDraw.dp(8));
        LazyTexture bottomLeft = ImageManager.get(ImageAssets.pixel);
        int cornerX = left - UiDraw.dp(2);
        int headerBottom = headerTop + headerHeight;
        bottomLeft.draw(batch, cornerX, headerBottom - UiDraw.dp(6), UiDraw.dp(8), UiDraw.dp(8));
        ImageManager.get(ImageAssets.pixel).draw(batch, right - UiDraw.dp(6), headerBottom - UiDraw.dp(6), UiDraw.dp(8), UiDraw.dp(8));
        Color white = Color.WHITE;
        // Tint goes back to white so the flag and title that follow are not tinted with the accent
        // color.
        batch.setColor(white);
        int titleX = UiDraw.dp(10) + left;
        // With a selected nation the flag sits dp(8) from the header's left edge, centered
        // vertically in the header. The title then starts dp(10) after the end point that flagEnd
        // works out from the flag's width and drawFlag's result.
        if (this.selectedNation != null) {
            int flagHeight = headerHeight - UiDraw.dp(16);
            int flagWidth = UiDraw.dp(34);
            int flagX = UiDraw.dp(8) + left;
            int flagResult = drawFlag(flagX, Align.center(headerHeight, flagHeight, 2, headerTop), flagWidth, flagHeight, this.selectedNation, batch);
            titleX = LayoutMath.flagEnd(flagWidth, flagResult, 2, flagX, flagResult) + UiDraw.dp(10);
        }
        int titleWidth = MathUtil.fitWithin(10, right - titleX, UiDraw.dp(40));
        // The header bar takes offsets relative to the panel origin, so the absolute titleX and
        // headerTop are turned into offsets before it is drawn at x, y.
        header.setOffsetX(titleX - x);
        header.setOffsetY(headerTop - y);
        header.setWidth(titleWidth);
        header.setHeight(headerHeight);
        header.draw(batch, x, y);
        int closeSize = UiDraw.dp(28);
        int panelRight = x + width;
        // Close box sits dp(8) in from the panel's top-right corner and is dp(28) square.
        int closeX = panelRight - closeSize - UiDraw.dp(8);
        int closeY = UiDraw.dp(8) + y;
        UiDraw.drawBox(batch, closeX, closeY, closeSize, closeSize, UiDraw.buttonColor, UiDraw.outlineColor, UiDraw.dp(2));
        String symbol = collapsed ? "+" : "\u2014";
        int halfClose = closeSize / 2;
        UiDraw.drawCentered(closeX + halfClose, closeY + halfClose, text, batch, symbol);
        if (collapsed) {
            return;
        }
        // Flush before clipping starts, so the frame and header already batched are painted
        // without the clip rectangle.
        batch.flush();
        int screenWidth = UiDraw.virtualWidth;
        int screenHeight = UiDraw.virtualHeight;
        // Factors that turn virtual layout units into backbuffer pixels; clipping works in real
        // pixels while all layout here uses virtual units.
        float scaleX = (float) AppSupport.graphics.getWidth() / screenWidth;
        float scaleY = (float) AppSupport.graphics.getHeight() / screenHeight;
        int viewHeight = height - (headerBottom - y);
        float viewHeightF = viewHeight;
        // Clip the scrolling content to the area below the header
        AppSupport.gl.glEnable(3089);
        // glScissor counts y from the bottom of the framebuffer, while this layout counts down
        // from the top, so the bottom of the view is flipped. Example: virtual height 720,
        // headerBottom 100, viewHeight 500 gives 720 - 100 - 500 = 120 virtual units from the
        // bottom, then scaled by scaleY.
        AppSupport.gl.glScissor((int) (x * scaleX), (int) ((screenHeight - headerBottom - viewHeight) * scaleY), (int) (width * scaleX), (int) (scaleY * viewHeightF));
        contentTop = headerBottom;
        contentBottom = headerBottom + viewHeight;
        contentCursor = 0;
        // Content starts dp(16) under the header and moves up by the scroll offset; every later
        // row is placed relative to this value.
        int rowY = UiDraw.dp(16) + headerBottom - (int) scrollY;
        if (this.selectedNation != null && this.selectedCountry != null) {
            GameState game = GameState.get();
            CountryState player = game.getPlayerCountry();
            int ownId = this.playerId;
            boolean ownCountry;
            // The own-country layout is chosen only when a player id is known and matches the
            // selected nation.
            if (ownId != -1 && this.selectedNation.id == ownId) {
                ownCountry = true;
            } else {
                ownCountry = false;
            }
            float mouseScaleX = (float) AppSupport.graphics.getWidth() / UiDraw.virtualWidth;
            float mouseScaleY = (float) AppSupport.graphics.getHeight() / UiDraw.virtualHeight;
            // The mouse is turned into virtual units with the same factors as the layout; input y
            // grows downward, as the layout does.
            int mouseX = (int) (AppSupport.input.getX() / mouseScaleX);
            int mouseY = (int) (AppSupport.input.getY() / mouseScaleY);
            // When the pointer is above the content view or below the panel, mouseY becomes -1 so
            // that no row hover test in the content matches.
            if (mouseY < headerBottom || mouseY > y + height) {
                mouseY = -1;
            }
            Color muted = MUTED;
            String empty = "";
            if (!ownCountry) {
                // Foreign country: ratings card, then stat bars. Each drawStatBar call returns the
                // y where the next bar starts, which keeps the bars in a chain.
                drawRatingsCard(batch, left, rowY, innerWidth, rowHeight(), true, this.selectedCountry, this.selectedNation, player, mouseX, mouseY);
                int cardHeight = rowHeight();
                int relationY = statsGap() + cardHeight + rowY;
                int relation = relationValue();
                // Marker value passed to the relation bar shrinks as the time scale grows: a time
                // scale of 2 gives (int)(70 / 2) = 35, and 0.5 gives 140.
                int relationMarker = (int) (70.0F / EpochManager.get().getTimeScale());
                int relationIcon = ImageAssets.relation;
                String relationLabel = LanguageManager.get("dip_relation");
                String relationText = new StringBuilder().append(relation > 0 ? "+" : "").append(relation).toString();
                Color positive = POSITIVE;
                Color neutral = action;
                // Relation color ladder: 70 or more is positive, 25 to 69 secondary, -24 to 24
                // neutral, and -25 or less danger. For example, 40 is secondary and -30 is danger.
                Color relationColor = relation >= 70 ? positive : relation >= 25 ? secondary : relation > -25 ? neutral : UiDraw.dangerColor;
                float relationF = relation;
                int influenceY = drawStatBar(batch, left, relationY, innerWidth, relationIcon, null, relationLabel, relationText, relationColor, relationF, -100.0F, 100.0F,
                        relation >= 70 ? positive : relation >= 25 ? secondary : relation > -25 ? neutral : UiDraw.dangerColor, true, relationMarker);
                int influence = this.selectedCountry.getInfluence(player.getName());
                int required = DiplomacyRules.requiredInfluence(player, this.selectedCountry);
                // The bar maximum is capped at 100. Example: required 150 and influence 120 gives
                // enough = 1 because 120 < 150 is false, the text "120 / 100" and a full bar.
                int displayMax = Math.min(100, required);
                int enough;
                if (influence >= required) {
                    enough = 1;
                } else {
                    enough = 0;
                }
                int nextY = drawStatBar(batch, left, influenceY, innerWidth, ImageAssets.influence, enough != 0 ? positive : UiDraw.influenceColor,
                        LanguageManager.get("dip_influence"), influence + " / " + displayMax,
                        enough != 0 ? positive : neutral, influence, 0.0F, displayMax, enough != 0 ? positive : Color.valueOf("8c40d9ff"),
                        false, -1.0F);
                // Liberty desire is shown only for puppets, on a 0–100 bar with a marker at 50.
                if (this.selectedCountry.isPuppet()) {
                    float libertyDesire = this.selectedCountry.getLibertyDesire();
                    int libertyIcon = ImageAssets.libertyDesire;
                    Color alert = UiDraw.alertColor;
                    String libertyLabel = LanguageManager.get("dip_liberty_desire");
                    String libertyText = Align.appendValue((int) libertyDesire, " / 100", new StringBuilder());
                    Color danger = UiDraw.dangerColor;
                    nextY = drawStatBar(batch, left, nextY, innerWidth, libertyIcon, alert, libertyLabel, libertyText, danger, libertyDesire, 0.0F, 100.0F, danger, true, 50.0F);
                }
                CountryState country = this.selectedCountry;
                float livingStandard = country.livingStandard;
                boolean onStrike = country.isOnStrike();
                Color livingColor = livingStandardColor(MathUtil2.levelOf(livingStandard), onStrike);
                Navigator ranking = game.getRanking();
                String livingLabel = LanguageManager.get("evt_var_living_standard");
                // The world rank is appended to the label only when the country is ranked with a
                // rank above 0; otherwise the plain label is used.
                String livingTitle = ranking.isRanked(this.selectedCountry) && ranking.rankOf(this.selectedCountry) > 0
                        ? com.badlogic.gdx.scenes.scene2d.actions.a_2.b(livingLabel, " (")
                        .append(LanguageManager.format("ls_world_rank_short", Integer.valueOf(ranking.rankOf(this.selectedCountry)),
                        Integer.valueOf(ranking.rankedCount()))).append(")").toString() : livingLabel;
                boolean observer = game.observer;
                // Marker shows the player's own living standard as a percentage so the two can be
                // compared. Observers have no own country, so -1 is passed instead.
                int afterLiving = drawStatBar(batch, left, nextY, innerWidth, ImageAssets.livingStandard, livingColor, livingTitle,
                        LanguageManager.get(MathUtil2.levelKey(MathUtil2.levelOf(livingStandard))),
                        livingColor, Scales.toFraction(livingStandard) * 100.0F, 0.0F, 100.0F, livingColor, false,
                        !observer ? Scales.toFraction(player.livingStandard) * 100.0F : -1.0F);
                // The living standard tooltip covers the whole bar, from where it starts (nextY)
                // up to but not including where the next row begins.
                if (mouseX >= left && mouseX <= right && (mouseY >= nextY && mouseY < afterLiving)) {
                    tooltip = livingStandardTooltip(this.selectedCountry, !observer ? player : null);
                }
                // The status text also picks the left-hand color: allies keep the positive color,
                // puppets switch to the vassal color, and independents use plain text.
                String statusText = LanguageManager.get("dip_independent");
                if (this.selectedCountry.isAlly()) {
                    statusText = LanguageManager.get("dip_allied");
                } else if (this.selectedCountry.isPuppet()) {
                    statusText = LanguageManager.get("dip_is_puppet");
                    positive = VASSAL;
                } else {
                    positive = text;
                }
                float infamy = this.selectedCountry.getInfamy();
                // Infamy at 28 or more draws the infamy value in the danger color.
                int infamous = infamy >= 28.0F ? 1 : 0;
                GovernmentForm form = this.selectedCountry.currentForm;
                String formName = form != null ? form.getLocalizedName() : empty;
                int rowH = rowHeight();
                drawDoubleRow(batch, left, afterLiving, innerWidth, rowH, true, ImageAssets.status, null, LanguageManager.get("dip_status"), statusText, positive,
                        ImageAssets.diplomacyPoints, LanguageManager.get("dip_diplo_pts"),
                        String.valueOf(player.getDiplomacyPoints()), UiDraw.highlightColor);
                int exhaustionY = afterLiving + rowH;
                int exhaustionIcon = ImageAssets.warExhaustion;
                String exhaustionLabel = LanguageManager.get("war_exhaustion");
                StringBuilder builder = new StringBuilder();
                String exhaustionText = Align.appendValue((int) (this.selectedCountry.getWarExhaustion() * 100.0F), "%", builder);
                Color danger = UiDraw.dangerColor;
                drawDoubleRow(batch, left, exhaustionY, innerWidth, rowH, false, exhaustionIcon, null, exhaustionLabel, exhaustionText, danger, ImageAssets.infamy,
                        LanguageManager.get("infamy_label"),
                        Align.appendValue((int) infamy, " / 100", new StringBuilder()), infamous != 0 ? danger : text);
                int financeY = exhaustionY + rowH;
                // The government form half has icon -1, so that cell gets no icon; its tooltip is
                // shown only over the right half of the row.
                drawDoubleRow(batch, left, financeY, innerWidth, rowH, true, ImageAssets.finance, null, LanguageManager.get("dip_finance_cost_label"),
                        UiDraw.formatNumber(getIntegrationCost()) + " " + LanguageManager.get("dip_gold"), neutral, -1,
                        LanguageManager.get("dip_gov_form"), formName, text);
                int middle = innerWidth / 2 + left;
                if (mouseX >= middle && mouseX <= right && mouseY >= financeY && mouseY <= financeY + rowH) {
                    tooltip = governmentTooltip(formName, this.selectedCountry.currentForm);
                }
                int happinessY = financeY + rowH;
                int happinessPercent = this.selectedCountry.getHappinessPercent();
                float goodsCoverage = this.selectedCountry.goodsCoverage;
                // A negative goods coverage means no data: a dash in the muted color, and a "no
                // data" tooltip instead of the goods breakdown.
                String coverageText = goodsCoverage < 0.0F ? "\u2014" : LayoutMath.percent(goodsCoverage, 100.0F, new StringBuilder(), "%");
                drawDoubleRow(batch, left, happinessY, innerWidth, rowH, false, ImageAssets.happiness, happinessColor(happinessPercent),
                        LanguageManager.get("stats_tab_happiness"), LayoutMath.join(happinessPercent, "%"),
                        happinessColor(happinessPercent), AppSupport.iconFor(GameState.get().getResourceAtlas(), "consumerGoods"),
                        LanguageManager.get("res_consumer_goods"), coverageText,
                        goodsCoverage < 0.0F ? muted : coverageColor(goodsCoverage));
                // The happiness row splits its tooltip at the middle: the left half explains
                // happiness against living standard, and the right half covers goods coverage.
                if (mouseY >= happinessY && mouseY <= happinessY + rowH) {
                    if (mouseX >= left && mouseX <= middle) {
                        tooltip = LanguageManager.get("tt_happiness_vs_living");
                    } else if (mouseX > middle && mouseX <= right) {
                        tooltip = goodsCoverage < 0.0F ? LanguageManager.get("ls_no_data") : goodsTooltip(this.selectedCountry);
                    }
                }
                // The closing separator sits below the happiness row, spaced by MathUtil.below(12,
                // rowH, happinessY). Its end sets contentHeight.
                int separatorY = MathUtil.below(12, rowH, happinessY);
                UiDraw.drawSeparator(batch, left, separatorY, innerWidth);
                // scrollY is added back so the height does not depend on scrolling. Example:
                // separator at 700 while scrolled 200, panel y 50 and separator height 2 gives 2 +
                // 700 + 200 - 50 = 852.
                contentHeight = UiDraw.separatorHeight() + separatorY + (int) scrollY - y;
                footerText = buildFooter(ownCountry);
            } else {
                // Own country: the section start and width are recorded first, so that code
                // reading them has the same bounds as the rows drawn below.
                ownSectionX = left;
                ownSectionWidth = innerWidth;
                // With a top section, rowY moves past it and its section break; without one,
                // topSectionHeight is reset to 0 so an old height does not linger.
                if (hasTopSection()) {
                    rowY = drawSectionBreak(batch, left, drawTopSection(batch, left, rowY, innerWidth, this.selectedCountry, mouseX, mouseY), innerWidth, false);
                } else {
                    topSectionHeight = 0;
                }
                int minTitleHeight = UiDraw.dp(22);
                // Title row height is the text line height padded by 5, but never less than
                // dp(22); the exact rule is in MathUtil.padToMin.
                int titleHeight = MathUtil.padToMin(5, textLineHeight(), minTitleHeight);
                int titleTop;
                if (hasTopSection()) {
                    titleTop = this.topSectionEnd;
                } else {
                    titleTop = rowY;
                }
                BitmapFont font = UiDraw.font;
                int titleBottom = rowY + titleHeight;
                int baseline = UiDraw.textBaseline(font, titleTop, titleBottom - titleTop);
                String yourCountry = LanguageManager.get("dip_your_country");
                UiDraw.drawSmallText(left, glyphHeight() + baseline - glyphDescent(), gold, batch, yourCountry);
                GovernmentForm form = this.selectedCountry.currentForm;
                String formName = form != null ? form.getLocalizedName() : empty;
                if (!formName.isEmpty()) {
                    BitmapFont mainFont = UiDraw.font;
                    if (mainFont != null) {
                        // The government form name is cut with an ellipsis to half the inner width
                        // and right-aligned; its icon sits dp(6) to its left and is sized to fit
                        // the text line.
                        String shortName = UiDraw.ellipsize(mainFont, formName, innerWidth / 2, "\u2026");
                        int nameX = right - UiDraw.textWidth(UiDraw.font, shortName);
                        UiDraw.drawLabel(nameX, baseline, text, batch, shortName);
                        int maxIconSize = UiDraw.dp(14);
                        int iconSize = MathUtil.fitWithin(2, textLineHeight(), maxIconSize);
                        int iconX = nameX - iconSize - UiDraw.dp(6);
                        GovernmentIcons.draw(batch, this.selectedCountry.currentForm, iconX, (glyphHeight() - iconSize) / 2.0F + baseline, iconSize, GovernmentIcons.colorOf(this.selectedCountry.currentForm));
                        // The government tooltip covers from the icon to the right edge, across
                        // the title row's height.
                        if (mouseX >= iconX && mouseX <= right && mouseY >= rowY && mouseY <= titleBottom) {
                            tooltip = governmentTooltip(formName, this.selectedCountry.currentForm);
                        }
                    }
                }
                batch.setColor(DIVIDER);
                // Divider of dp(2) under the title; the stats begin dp(10) below it.
                ImageManager.get(ImageAssets.pixel).draw(batch, left, titleBottom, innerWidth, UiDraw.dp(2));
                batch.setColor(white);
                int statsTop = UiDraw.dp(10) + titleBottom;
                int rowH = rowHeight();
                ownRowHeight = rowH;
                drawRatingsCard(batch, left, statsTop, innerWidth, rowH, false, this.selectedCountry, this.selectedNation, player, mouseX, mouseY);
                int pointsY = statsTop + rowH;
                // diplomacyRowY is stored before the row is drawn so it matches the y used for the
                // diplomacy points and gold row.
                diplomacyRowY = pointsY;
                drawDoubleRow(batch, left, pointsY, innerWidth, rowH, true, ImageAssets.diplomacyPoints, null, LanguageManager.get("dip_diplo_pts"),
                        UiDraw.formatNumber(player.getDiplomacyPoints()), milMedalStrong, ImageAssets.gold, LanguageManager.get("dip_gold"),
                        UiDraw.formatNumber(player.getGold()), UiDraw.goldColor);
                int soldiersY = pointsY + rowH;
                int soldiersIcon = ImageAssets.soldiers;
                Color alert = UiDraw.alertColor;
                String soldiersLabel = LanguageManager.get("dip_soldiers_active");
                String soldiersText = UiDraw.formatNumber(player.getMilitaryCount());
                int strengthIcon = ImageAssets.strength;
                String strengthLabel = LanguageManager.get("mil_strength");
                String strengthText = UiDraw.formatNumber(player.calculateTotalStrength());
                Color highlight = UiDraw.highlightColor;
                drawDoubleRow(batch, left, soldiersY, innerWidth, rowH, false, soldiersIcon, alert, soldiersLabel, soldiersText, text, strengthIcon, strengthLabel, strengthText, highlight);
                // The manpower report appears over the left half of the soldiers row and over the
                // whole workers row below it.
                if (mouseX >= left && (mouseX <= innerWidth / 2 + left && mouseY >= soldiersY && mouseY <= soldiersY + rowH)) {
                    tooltip = player.getManpowerReport();
                }
                int workersY = soldiersY + rowH;
                this.workersRowY = workersY;
                drawDoubleRow(batch, left, workersY, innerWidth, rowH, true, ImageAssets.livingStandard, null, LanguageManager.get("dip_workers"),
                        UiDraw.formatNumber(player.getWorkersCount()), text, ImageAssets.manpower, LanguageManager.get("mil_manpower"),
                        UiDraw.formatNumber(player.getManpower()), text);
                if (mouseX >= left && mouseX <= right && mouseY >= workersY && mouseY <= workersY + rowH) {
                    tooltip = player.getManpowerReport();
                }
                // Region stats, timeline card and tabs are chained: each draw returns its end,
                // drawSectionBreak adds a break after it, and the nested assignments record
                // regionStatsY and timelineY on the way down to tabsTop.
                int tabsTop = drawSectionBreak(batch, left,
                        drawTimelineCard(batch, left, timelineY = drawSectionBreak(batch, left, drawRegionStats(batch, left, regionStatsY = MathUtil.below(10, rowH, workersY), innerWidth, player, mouseX, mouseY), innerWidth, true),
                        innerWidth, player, mouseX, mouseY), innerWidth, true);
                // Management / army tab bar
                int halfWidth = innerWidth / 2;
                this.tabsY = tabsTop;
                this.managementTabX = left;
                // middle is both the army tab's left edge and the center of the inner width; the
                // army tab reuses it for the center tick on each war bar.
                int middle = this.armyTabX = left + halfWidth;
                this.tabWidth = halfWidth;
                int tabH = tabHeight = UiDraw.dp(36);
                int managementSelected;
                if (this.activeTab == 0) {
                    managementSelected = 1;
                } else {
                    managementSelected = 0;
                }
                // The selected tab is filled with the text color and its label drawn in the accent
                // color; the other tab uses the fill color and plain text.
                UiDraw.drawBox(batch, this.managementTabX, this.tabsY, halfWidth, tabH, managementSelected != 0 ? text : UiDraw.fillColor, text, UiDraw.dp(2));
                // When a translation key is missing, the literal after the colon is used as the
                // tab label.
                String managementLabel = LanguageManager.has("tab_management")
                        ? LanguageManager.get("tab_management")
                        : "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435";
                BitmapFont managementFont = UiDraw.font;
                int managementX = this.managementTabX;
                int quarterWidth = halfWidth / 2;
                int managementTop = this.tabsY;
                UiDraw.drawCenteredText(batch, managementFont, managementLabel, managementX + quarterWidth, tabHeight / 2 + managementTop, managementSelected != 0 ? accent : text);
                int armySelected;
                if (this.activeTab == 1) {
                    armySelected = 1;
                } else {
                    armySelected = 0;
                }
                UiDraw.drawBox(batch, this.armyTabX, this.tabsY, halfWidth, tabHeight, armySelected != 0 ? text : UiDraw.fillColor, text, UiDraw.dp(2));
                String armyLabel = LanguageManager.has("tab_army") ? LanguageManager.get("tab_army")
                        : "\u0410\u0440\u043c\u0438\u044f";
                BitmapFont armyFont = UiDraw.font;
                int armyCenterX = this.armyTabX + quarterWidth;
                int armyTop = this.tabsY;
                UiDraw.drawCenteredText(batch, armyFont, armyLabel, armyCenterX, tabHeight / 2 + armyTop, armySelected != 0 ? accent : text);
                int selectedTabX = managementSelected != 0 ? this.managementTabX : this.armyTabX;
                float indicatorX = UiDraw.dp(2) + selectedTabX;
                float indicatorWidth = halfWidth - UiDraw.dp(4);
                SmoothPoint indicator = this.tabIndicator;
                // The indicator is retargeted to the selected tab, inset dp(2) on each side. It is
                // drawn at its current animated position as a dp(3) strip along the tab's lower
                // edge.
                indicator.animateTo(indicatorX, indicatorWidth);
                batch.setColor(highlight);
                ImageManager.get(ImageAssets.pixel).draw(batch, (int) indicator.currentX(), this.tabsY + tabHeight - UiDraw.dp(3), (int) indicator.currentWidth(), UiDraw.dp(3));
                batch.setColor(white);
                int sectionTop = MathUtil.below(12, tabHeight, tabsTop);
                int blockHeight = UiDraw.dp(56);
                int spacingBase = UiDraw.dp(56);
                // Slider blocks are dp(72) apart, while each block's hover area is dp(56) tall, so
                // the dp(16) gaps between blocks show no tooltip.
                int rowSpacing = UiDraw.dp(16) + spacingBase;
                if (this.activeTab == 0) {
                    // Army tab bounds are cleared so that a press check reading them finds no army
                    // content while the management tab is shown.
                    this.militaryTop = 0;
                    armyButtonWidth = 0;
                    this.managementTop = UiDraw.dp(8) + sectionTop;
                    int happinessPercent = player.getHappinessPercent();
                    // The projection uses the slider values, not applied values. Example: current
                    // happiness 62 and projection 0.584 gives Math.round(58.4) = 58, which differs
                    // by at least 1, so the preview counts as changed and uses the loss color.
                    int projected = Math.round(player.projectHappiness01(taxRate, conscriptionRate, socialSecurityRate) * 100.0F);
                    int changed;
                    if (Math.abs(projected - happinessPercent) >= 1) {
                        changed = 1;
                    } else {
                        changed = 0;
                    }
                    Color previewColor = changed == 0 ? muted : projected > happinessPercent ? UiDraw.gainColor : UiDraw.lossColor;
                    String arrowText = LanguageManager.format("dip_happiness_arrow", projected);
                    int taxIcon = ImageAssets.tax;
                    String taxLabel = LanguageManager.get("dip_taxation");
                    StringBuilder builder = new StringBuilder();
                    String taxText = Align.appendValue(taxRate, "%", builder);
                    // drawInfoRow returns the x where its text ends, so taxTextWidth is the width
                    // of the tax label and value measured from left.
                    int taxTextWidth = drawInfoRow(taxIcon, left, this.managementTop, batch, taxLabel, taxText) - left;
                    int previewX;
                    if (UiDraw.font != null) {
                        String previewText;
                        if (changed != 0) {
                            previewText = LanguageManager.format("dip_happiness_preview", happinessPercent, projected);
                        } else {
                            previewText = LanguageManager.format("dip_happiness_now", happinessPercent);
                        }
                        GlyphLayout layout = UiDraw.layout;
                        layout.setText(UiDraw.font, previewText);
                        int previewEnd = taxTextWidth + (int) layout.width;
                        // Fall back to the short form when the preview does not fit
                        if (UiDraw.dp(12) + previewEnd > innerWidth) {
                            // The long "now → projected" text is replaced by the short arrow form,
                            // or just the current percentage, when it would come within dp(12) of
                            // the inner width.
                            if (changed != 0) {
                                previewText = arrowText;
                            } else {
                                previewText = LayoutMath.join(happinessPercent, "%");
                            }
                            layout.setText(UiDraw.font, previewText);
                        }
                        // The preview is right-aligned, and previewX is kept for the hover test at
                        // the end of this tab.
                        previewX = right - (int) layout.width;
                        UiDraw.drawText(previewX, this.managementTop, previewColor, batch, previewText);
                    } else {
                        // Without a font nothing is measured, so previewX is set to the right edge
                        // and the preview hover area shrinks to that edge.
                        previewX = right;
                    }
                    int taxTop = this.managementTop;
                    int taxSliderY = UiDraw.dp(24) + taxTop;
                    int taxSliderHeight = UiDraw.dp(22);
                    int taxValue = taxRate;
                    Color taxLow = Color.valueOf("91c068ff");
                    Color taxHigh = Color.valueOf("d44646ff");
                    // The tax slider's first argument is the tax tolerance at the current social
                    // security rate, so moving the social security slider changes how the tax
                    // slider is drawn.
                    drawSlider(player.taxToleranceAt(socialSecurityRate), left, taxSliderY, innerWidth, taxSliderHeight, taxValue, taxLow, taxHigh, batch);
                    int conscriptionIcon = ImageAssets.soldiers;
                    String conscriptionLabel = LanguageManager.get("dip_conscription");
                    StringBuilder conscriptionBuilder = new StringBuilder();
                    String conscriptionText = Align.appendValue(conscriptionRate, "%", conscriptionBuilder);
                    drawInfoRow(conscriptionIcon, left, this.managementTop + rowSpacing, batch, conscriptionLabel, conscriptionText);
                    // The projected arrow is repeated on the conscription row only when
                    // conscriptionChanged is set and a font exists.
                    if (conscriptionChanged && UiDraw.font != null) {
                        GlyphLayout layout = UiDraw.layout;
                        layout.setText(UiDraw.font, arrowText);
                        UiDraw.drawText(right - (int) layout.width, this.managementTop + rowSpacing, previewColor, batch, arrowText);
                    }
                    int conscriptionTop = this.managementTop + rowSpacing;
                    int conscriptionSliderY = UiDraw.dp(24) + conscriptionTop;
                    int conscriptionSliderHeight = UiDraw.dp(22);
                    int conscriptionValue = conscriptionRate;
                    Color conscriptionLow = Color.valueOf("91c068ff");
                    Color conscriptionHigh = Color.valueOf("1e3a8aff");
                    drawSlider(player.getDraftTolerance(), left, conscriptionSliderY, innerWidth, conscriptionSliderHeight, conscriptionValue, conscriptionLow, conscriptionHigh, batch);
                    int socialIcon = ImageAssets.socialSecurity;
                    String socialLabel = LanguageManager.get("cgsdiplomacymenu_socialsecuritylabel");
                    StringBuilder socialBuilder = new StringBuilder();
                    String socialText = Align.appendValue(socialSecurityRate, "%", socialBuilder);
                    int socialBase = this.managementTop;
                    int twoRows = rowSpacing * 2;
                    drawInfoRow(socialIcon, left, socialBase + twoRows, batch, socialLabel, socialText);
                    if (socialSecurityChanged && UiDraw.font != null) {
                        GlyphLayout layout = UiDraw.layout;
                        layout.setText(UiDraw.font, arrowText);
                        UiDraw.drawText(right - (int) layout.width, this.managementTop + twoRows, previewColor, batch, arrowText);
                    }
                    int socialTop = this.managementTop + twoRows;
                    // Social security and science pass a fixed 100 as the first slider argument,
                    // where tax and conscription pass the player's tolerance.
                    drawSlider(100.0F, left, UiDraw.dp(24) + socialTop, innerWidth, UiDraw.dp(22), socialSecurityRate, Color.valueOf("91c068ff"),
                            Color.valueOf("3b82f6ff"), batch);
                    int scienceIcon = ImageAssets.science;
                    String scienceLabel = LanguageManager.get("cgsdiplomacymenu_sciencelabel");
                    StringBuilder scienceBuilder = new StringBuilder();
                    String scienceText = Align.appendValue(scienceRate, "%", scienceBuilder);
                    int scienceBase = this.managementTop;
                    int threeRows = rowSpacing * 3;
                    drawInfoRow(scienceIcon, left, scienceBase + threeRows, batch, scienceLabel, scienceText);
                    int scienceTop = this.managementTop + threeRows;
                    drawSlider(100.0F, left, UiDraw.dp(24) + scienceTop, innerWidth, UiDraw.dp(22), scienceRate, Color.valueOf("84ccf7ff"),
                            Color.valueOf("1d4ed8ff"), batch);
                    int militaryIcon = ImageAssets.militarySpending;
                    String militaryLabel = LanguageManager.get("dip_military_spending");
                    StringBuilder militaryBuilder = new StringBuilder();
                    String militaryText = Align.appendValue(militarySpending, "%", militaryBuilder);
                    int militaryBase = this.managementTop;
                    int fourRows = rowSpacing * 4;
                    drawInfoRow(militaryIcon, left, militaryBase + fourRows, batch, militaryLabel, militaryText);
                    int militaryRowTop = this.managementTop + fourRows;
                    // The military slider also gets the military baseline of the player's
                    // government form.
                    drawMilitarySlider(batch, left, UiDraw.dp(24) + militaryRowTop, innerWidth, UiDraw.dp(22), militarySpending,
                            GovernmentAspects.forForm(player.currentForm).militaryBaseline);
                    // This tab's content ends one block height below the fifth row's top; the
                    // closing separator sits dp(4) below that.
                    int blockEnd = this.managementTop + fourRows + blockHeight;
                    int separatorY = UiDraw.dp(4) + blockEnd;
                    UiDraw.drawSeparator(batch, left, separatorY, innerWidth);
                    contentHeight = UiDraw.separatorHeight() + separatorY + (int) scrollY - y;
                    footerText = buildFooter(ownCountry);
                    // Each hover area starts at its row's top and is blockHeight tall. The rows
                    // are tested in order, so a later match would overwrite tooltip, although the
                    // gaps between blocks keep them from overlapping.
                    if (mouseX >= left && mouseX <= right) {
                        int rowTop = this.managementTop;
                        if (mouseY >= rowTop && mouseY < rowTop + blockHeight) {
                            StringBuilder tipBuilder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b("[H]"
                                    + Tooltips.icon(ImageAssets.tax) + LanguageManager.get("tt_dip_tax"), "\n")
                                    .append(Tooltips.icon(ImageAssets.happiness));
                            tooltip = LayoutMath.appendFormatted("gov_tt_tax_tolerance",
                                    new Object[]{Math.round(player.taxToleranceAt(socialSecurityRate)), Math.round(player.taxHabitOrLive())},
                                    tipBuilder);
                        }
                    }
                    if (mouseX >= left && mouseX <= right) {
                        int rowTop = this.managementTop + rowSpacing;
                        if (mouseY >= rowTop && mouseY < rowTop + blockHeight) {
                            StringBuilder tipBuilder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b("[H]"
                                    + Tooltips.coloredIcon(alert, ImageAssets.soldiers) + LanguageManager.get("tt_dip_cons"), "\n")
                                    .append(Tooltips.icon(ImageAssets.happiness));
                            tooltip = LayoutMath.appendFormatted("gov_tt_draft_tolerance",
                                    new Object[]{Math.round(player.getDraftTolerance()), Math.round(player.draftHabitOrLive())},
                                    tipBuilder);
                        }
                    }
                    if (mouseX >= left && mouseX <= right) {
                        int rowTop = this.managementTop + twoRows;
                        if (mouseY >= rowTop && mouseY < rowTop + blockHeight) {
                            tooltip = new StringBuilder("[H]").append(Tooltips.icon(ImageAssets.socialSecurity))
                                    .append(LanguageManager.has("tt_dip_social_security")
                                    ? LanguageManager.get("tt_dip_social_security")
                                    : "Controls social security funding.").toString();
                        }
                    }
                    if (mouseX >= left && mouseX <= right) {
                        int rowTop = this.managementTop + threeRows;
                        if (mouseY >= rowTop && mouseY < rowTop + blockHeight) {
                            tooltip = Tooltips.icon(ImageAssets.science) + LanguageManager.get("cgsdiplomacymenu_sciencetooltip");
                        }
                    }
                    if (mouseX >= left && mouseX <= right) {
                        int rowTop = this.managementTop + fourRows;
                        if (mouseY >= rowTop && mouseY < rowTop + blockHeight) {
                            tooltip = militarySpendingTooltip(player);
                        }
                    }
                    // The preview text hover is tested last, so over the preview it replaces the
                    // tax row tooltip set above.
                    if (mouseX >= previewX && mouseX <= right) {
                        int rowTop = this.managementTop;
                        if (mouseY >= rowTop && mouseY < textLineHeight() + rowTop) {
                            tooltip = Tooltips.icon(ImageAssets.livingStandard)
                                    + LanguageManager.format("tt_happiness_preview", Math.round(projectedHappiness(player)))
                                    + "\n[HR]\n[S]" + LanguageManager.get("tt_happiness_vs_living");
                        }
                    }
                } else {
                    // Army tab: managementTop is zeroed and militaryTop recorded, the reverse of
                    // the management branch.
                    this.managementTop = 0;
                    int militaryStart = this.militaryTop = UiDraw.dp(8) + sectionTop;
                    int militaryIcon = ImageAssets.militarySpending;
                    String militaryLabel = LanguageManager.get("dip_military_spending");
                    StringBuilder builder = new StringBuilder();
                    String militaryText = Align.appendValue(militarySpending, "%", builder);
                    drawInfoRow(militaryIcon, left, this.militaryTop, batch, militaryLabel, militaryText);
                    int militaryRowTop = this.militaryTop;
                    drawMilitarySlider(batch, left, UiDraw.dp(24) + militaryRowTop, innerWidth, UiDraw.dp(22), militarySpending, GovernmentAspects.forForm(player.currentForm).militaryBaseline);
                    int unitsTop = militaryStart + rowSpacing;
                    int hasArtillery;
                    // Artillery is drawn in color when the factory level is above 0 or the tech
                    // for the upgrade is available; otherwise it is greyed with the hint color.
                    // Tanks follow the same rule.
                    if (player.artilleryFactoryLevel <= 0 && !player.hasTechForUpgrade("artilleryfactory")) {
                        hasArtillery = 0;
                    } else {
                        hasArtillery = 1;
                    }
                    int hasTanks;
                    if (player.tankFactoryLevel <= 0 && !player.hasTechForUpgrade("tankfactory")) {
                        hasTanks = 0;
                    } else {
                        hasTanks = 1;
                    }
                    String infantryName = LanguageManager.get("res_infantry");
                    String artilleryName = LanguageManager.get("res_artillery");
                    String tanksName = LanguageManager.get("res_tanks");
                    int unitIconSize = UiDraw.dp(16);
                    int unitRowHeight = UiDraw.dp(20);
                    // The shared font is scaled to 0.8 for the unit list and set back to 1.0 after
                    // the tanks row. Skipping the reset would shrink all later text that uses this
                    // font.
                    UiDraw.font.getData().setScale(0.8F);
                    Color infantryColor = service;
                    Color disabledColor = milMedalHint;
                    batch.setColor(infantryColor);
                    LazyTexture infantryIcon = ImageManager.get(ImageAssets.soldiers);
                    // Icons are dp(16) inside dp(20) rows, so they are centered with a dp(2) inset
                    // at the top.
                    int iconInset = (unitRowHeight - unitIconSize) / 2;
                    infantryIcon.draw(batch, left, unitsTop + iconInset, unitIconSize, unitIconSize);
                    batch.setColor(white);
                    String infantryText = infantryName + ": " + UiDraw.formatNumber(player.getInfantry()) + " "
                            + LanguageManager.get("mil_div");
                    GlyphLayout layout = UiDraw.layout;
                    layout.setText(UiDraw.font, infantryText);
                    int labelX = left + unitIconSize;
                    UiDraw.drawText(UiDraw.dp(4) + labelX, Align.center(unitRowHeight, (int) layout.height, 2, unitsTop), infantryColor, batch, infantryText);
                    int artilleryY = unitsTop + unitRowHeight;
                    Color artilleryColor = zone;
                    batch.setColor(hasArtillery != 0 ? artilleryColor : disabledColor);
                    ImageManager.get(ImageAssets.artillery).draw(batch, left, artilleryY + iconInset, unitIconSize, unitIconSize);
                    batch.setColor(white);
                    String artilleryText = artilleryName + ": " + UiDraw.formatNumber(player.getArtillery()) + " "
                            + LanguageManager.get("mil_bat");
                    layout.setText(UiDraw.font, artilleryText);
                    UiDraw.drawText(UiDraw.dp(4) + labelX, Align.center(unitRowHeight, (int) layout.height, 2, artilleryY), hasArtillery != 0 ? artilleryColor : disabledColor, batch, artilleryText);
                    int tanksY = artilleryY + unitRowHeight;
                    Color tanksColor = diplomaticFlag;
                    batch.setColor(hasTanks != 0 ? tanksColor : disabledColor);
                    ImageManager.get(ImageAssets.tanks).draw(batch, left, tanksY + iconInset, unitIconSize, unitIconSize);
                    batch.setColor(white);
                    String tanksText = tanksName + ": " + UiDraw.formatNumber(player.getTanks()) + " " + LanguageManager.get("mil_units");
                    layout.setText(UiDraw.font, tanksText);
                    UiDraw.drawText(UiDraw.dp(4) + labelX, Align.center(unitRowHeight, (int) layout.height, 2, tanksY), hasTanks == 0 ? disabledColor : tanksColor, batch, tanksText);
                    UiDraw.font.getData().setScale(1.0F);
                    // "Open army" button
                    int buttonTop = UiDraw.dp(8) + (tanksY + unitRowHeight);
                    int minButtonHeight = UiDraw.dp(36);
                    // Button height is the line height padded by 16, with dp(36) as the floor.
                    int buttonHeight = MathUtil.padToMin(16, textLineHeight(), minButtonHeight);
                    this.armyButtonX = left;
                    this.armyButtonY = buttonTop;
                    armyButtonWidth = innerWidth;
                    this.armyButtonHeight = buttonHeight;
                    int hovered;
                    // The hover test uses a half-open range vertically, so the button's last pixel
                    // row already belongs to the content below.
                    if (mouseX >= left && (mouseX <= right && mouseY >= buttonTop && mouseY < buttonTop + buttonHeight)) {
                        hovered = 1;
                    } else {
                        hovered = 0;
                    }
                    UiDraw.drawBox(batch, left, buttonTop, innerWidth, buttonHeight, hovered != 0 ? UiDraw.hoverColor : UiDraw.fillColor, text, UiDraw.dp(2));
                    int buttonPad = UiDraw.dp(10);
                    int armyIconSize = UiDraw.dp(18);
                    int armyIconId = ImageManager.resolve(ImageAssets.army);
                    LazyTexture armyIcon = LayoutMath.tintedTexture(armyIconId, highlight, batch, armyIconId);
                    int armyIconX = left + buttonPad;
                    armyIcon.draw(batch, armyIconX, Align.center(buttonHeight, armyIconSize, 2, buttonTop), armyIconSize, armyIconSize);
                    int arrowSize = UiDraw.dp(22);
                    int arrowX = right - buttonPad - arrowSize;
                    batch.setColor(UiDraw.iconColor(text, ImageAssets.arrow));
                    ImageManager.get(ImageAssets.arrow).draw(batch, arrowX, Align.center(buttonHeight, arrowSize, 2, buttonTop), arrowSize, arrowSize);
                    batch.setColor(white);
                    int labelStart = UiDraw.dp(8) + (armyIconX + armyIconSize);
                    String openArmyLabel = LanguageManager.get("mil_open_army");
                    // The label is shortened to fit between the icon and the arrow, leaving a
                    // dp(6) gap before the arrow.
                    String openArmyText = fitText(arrowX - UiDraw.dp(6) - labelStart, openArmyLabel, false);
                    UiDraw.drawText(labelStart, UiDraw.textBaseline(UiDraw.font, buttonTop, buttonHeight), text, batch, openArmyText);
                    if (hovered != 0) {
                        tooltip = LanguageManager.get("mil_tt_open_army");
                    }
                    int afterButton = MathUtil.below(8, buttonHeight, buttonTop);
                    int cardsY = UiDraw.dp(6) + afterButton;
                    // Two stat cards share the inner width with a dp(8) gap, using
                    // MathUtil.columnWidth for the column width.
                    int cardWidth = MathUtil.columnWidth(8, innerWidth, 2);
                    drawStatCard(batch, left, cardsY, cardWidth, UiDraw.dp(56), LanguageManager.get("mil_strength"),
                            UiDraw.formatNumber(player.calculateTotalStrength()));
                    drawStatCard(batch, UiDraw.dp(8) + (left + cardWidth), cardsY, cardWidth, UiDraw.dp(56),
                            LanguageManager.get("mil_manpower"), UiDraw.formatNumber(player.getManpower()));
                    int warsTop = MathUtil.below(14, UiDraw.dp(56), cardsY);
                    // Collect the ongoing wars the player takes part in
                    this.warRowBounds.clear();
                    ArrayList<CityState.CityRecord> wars = activeWars;
                    wars.clear();
                    CityState warState = GameState.get().getWars();
                    int playerSide;
                    if (warState != null) {
                        // Without a war state, the player side is -1 and no wars are collected.
                        playerSide = warState.playerSideId();
                    } else {
                        playerSide = -1;
                    }
                    if (warState != null && playerSide != -1) {
                        ArrayList allWars = warState.wars;
                        if (allWars != null) {
                            for (CityState.CityRecord war : (ArrayList<CityState.CityRecord>) allWars) {
                                // A war counts when it is neither finished nor suspended and the
                                // player's side is its attacker or its defender.
                                if (!war.finished && !war.suspended && (war.attacker.id == playerSide || war.defender.id == playerSide)) {
                                    wars.add(war);
                                }
                            }
                        }
                    }
                    // Only a change in the number of wars calls onWarsChanged; a war replaced by
                    // another in the same frame leaves the count, and so the call, unchanged.
                    if (wars.size() != lastWarCount) {
                        lastWarCount = wars.size();
                        onWarsChanged();
                    }
                    int warIconSize = UiDraw.dp(14);
                    batch.setColor(UiDraw.highlightColor);
                    ImageManager.get(ImageAssets.war).draw(batch, left, warsTop, warIconSize, warIconSize);
                    batch.setColor(Color.WHITE);
                    String activeWarsLabel = LanguageManager.get("mil_active_wars");
                    UiDraw.drawSmallText(UiDraw.dp(6) + (left + warIconSize), UiDraw.dp(1) + warsTop, text, batch, activeWarsLabel);
                    int warY = UiDraw.dp(20) + warsTop;
                    if (wars.isEmpty()) {
                        String peaceLabel = LanguageManager.get("mil_at_peace");
                        UiDraw.drawSmallText(left, UiDraw.dp(2) + warY, UiDraw.secondaryColor, batch, peaceLabel);
                        warY = UiDraw.dp(34) + warY;
                    } else {
                        for (int index = 0; index < wars.size(); index++) {
                            CityState.CityRecord war = wars.get(index);
                            int attacking;
                            if (war.attacker.id == playerSide) {
                                attacking = 1;
                            } else {
                                attacking = 0;
                            }
                            // The bounds are stored before the row is drawn; each row is dp(32)
                            // tall, and index matches the position in activeWars.
                            this.warRowBounds.add(new int[]{left, warY, innerWidth, UiDraw.dp(32), index});
                            String matchup = war.attacker.getName().toUpperCase() + " vs " + war.defender.getName().toUpperCase();
                            // The small font is set to 0.9 for the matchup line and 0.8 for the
                            // war goal, then back to 1.0 before the bar is drawn.
                            UiDraw.smallFont.getData().setScale(0.9F);
                            UiDraw.drawSmallText(left, warY, text, batch, matchup);
                            String goal = CityState.warGoalLabel(war);
                            if (goal != null && !goal.isEmpty()) {
                                BitmapFont smallFont = UiDraw.smallFont;
                                if (smallFont != null) {
                                    smallFont.getData().setScale(0.8F);
                                    GlyphLayout goalLayout = UiDraw.layout;
                                    goalLayout.setText(UiDraw.smallFont, goal);
                                    UiDraw.drawSmallText(right - (int) goalLayout.width, warY, muted, batch, goal);
                                }
                            }
                            UiDraw.smallFont.getData().setScale(1.0F);
                            float balance = war.balance;
                            // A side with no strength overrides the stored balance: a defender at
                            // 0 forces +1 and an attacker at 0 forces -1, checked in that order.
                            if (war.defender.strength <= 0) {
                                balance = 1.0F;
                            } else if (war.attacker.strength <= 0) {
                                balance = -1.0F;
                            }
                            float halfBalance = balance / 2.0F;
                            // The player's share of the bar is clamped to 0–1. Example: balance
                            // 0.4 gives 0.2 + 0.5 = 0.7 when attacking and 0.5 - 0.2 = 0.3 when
                            // defending; with an inner width of 400 that is 280 or 120 pixels.
                            float share = Math.max(0.0F, Math.min(1.0F, attacking != 0 ? halfBalance + 0.5F : 0.5F - halfBalance));
                            Color ownColor = (attacking != 0 ? war.attacker : war.defender).color;
                            Color enemyColor = (attacking != 0 ? war.defender : war.attacker).color;
                            int barY = UiDraw.dp(14) + warY;
                            int barHeight = UiDraw.dp(12);
                            batch.setColor(enemyColor);
                            ImageManager.get(ImageAssets.pixel).draw(batch, left, barY, innerWidth, barHeight);
                            batch.setColor(ownColor);
                            ImageManager.get(ImageAssets.pixel).draw(batch, left, barY, (int) (innerWidth * share), barHeight);
                            Color whiteColor = Color.WHITE;
                            batch.setColor(whiteColor);
                            Color outline = UiDraw.outlineColor;
                            UiDraw.drawOutline(left, barY, innerWidth, barHeight, UiDraw.dp(1), outline, batch);
                            batch.setColor(Color.BLACK);
                            // A black dp(2) tick at the horizontal middle marks the even point on
                            // every bar.
                            ImageManager.get(ImageAssets.pixel).draw(batch, middle - UiDraw.dp(1), barY, UiDraw.dp(2), barHeight);
                            batch.setColor(whiteColor);
                            // The next war row starts below this one's dp(32) height, spaced by
                            // MathUtil.below(6, …).
                            warY = MathUtil.below(6, UiDraw.dp(32), warY);
                        }
                    }
                    float warExhaustion = player.getWarExhaustion();
                    String exhaustionLabel = LanguageManager.get("mil_war_exhaustion");
                    UiDraw.drawSmallText(left, warY, UiDraw.secondaryColor, batch, exhaustionLabel);
                    String exhaustionText = Align.appendValue((int) (warExhaustion * 100.0F), "%", new StringBuilder());
                    if (UiDraw.smallFont != null) {
                        GlyphLayout exhaustionLayout = UiDraw.layout;
                        exhaustionLayout.setText(UiDraw.smallFont, exhaustionText);
                        UiDraw.drawSmallText(right - (int) exhaustionLayout.width, warY, text, batch, exhaustionText);
                    }
                    int exhaustionBarY = UiDraw.dp(14) + warY;
                    int exhaustionBarHeight = UiDraw.dp(8);
                    batch.setColor(UiDraw.fillColor);
                    ImageManager.get(ImageAssets.pixel).draw(batch, left, exhaustionBarY, innerWidth, exhaustionBarHeight);
                    // The bar color fades from green to red as exhaustion grows: 0.25 gives red
                    // 0.25 and green 0.75. The width is clamped to the inner width.
                    batch.setColor(warExhaustion, 1.0F - warExhaustion, 0.0F, 1.0F);
                    ImageManager.get(ImageAssets.pixel).draw(batch, left, exhaustionBarY, (int) (Math.max(0.0F, Math.min(1.0F, warExhaustion)) * innerWidth), exhaustionBarHeight);
                    batch.setColor(Color.WHITE);
                    Color barOutline = UiDraw.outlineColor;
                    UiDraw.drawOutline(left, exhaustionBarY, innerWidth, exhaustionBarHeight, UiDraw.dp(1), barOutline, batch);
                    // Section end is placed below the exhaustion label and bar; the separator
                    // drawn there sets contentHeight the same way as in the other branches.
                    int sectionEnd = MathUtil.below(10, UiDraw.dp(14) + exhaustionBarHeight, warY);
                    UiDraw.drawSeparator(batch, left, sectionEnd, innerWidth);
                    contentHeight = UiDraw.separatorHeight() + sectionEnd + (int) scrollY - y;
                    footerText = buildFooter(ownCountry);
                    // Over the military slider block the spending tooltip replaces any earlier
                    // tooltip from this tab.
                    if (mouseX >= left && mouseX <= right) {
                        int rowTop = this.militaryTop;
                        if (mouseY >= rowTop && mouseY < rowTop + blockHeight) {
                            tooltip = militarySpendingTooltip(player);
                        }
                    }
                }
            }
        } else {
            // Without a full selection, only this prompt line is drawn, and contentHeight and
            // footerText keep their last values.
            String selectText = LanguageManager.get("dip_select_country");
            UiDraw.drawText(left, UiDraw.dp(4) + rowY, text, batch, selectText);
        }
        batch.setColor(Color.WHITE);
        // Side buttons are drawn later, outside the clip region
        for (BaseActor actor : (ArrayList<BaseActor>) actors) {
            // The five side buttons are left out here because drawSideButton draws them after
            // clipping ends; drawing them here would clip them and paint them twice.
            if (actor != null && actor.isVisible() && actor != btnOk && actor != btnDetails && actor != this.activeIndicator && actor != bribeButton && actor != btnLocked) {
                actor.draw(batch, 0, 0);
            }
        }
        int warHeader = warHeaderY;
        // Each group header is drawn only when its y differs from the Integer.MIN_VALUE sentinel,
        // with its own label key and icon.
        if (warHeader != Integer.MIN_VALUE) {
            String label = LanguageManager.get("diplo_grp_war");
            drawGroupHeader(left, warHeader, innerWidth, ImageAssets.war, batch, label);
        }
        int relationsHeader = relationsHeaderY;
        if (relationsHeader != Integer.MIN_VALUE) {
            String label = LanguageManager.get("diplo_grp_relations");
            drawGroupHeader(left, relationsHeader, innerWidth, ImageAssets.relations, batch, label);
        }
        int vassalHeader = vassalHeaderY;
        if (vassalHeader != Integer.MIN_VALUE) {
            String label = LanguageManager.get("dip_vassal_section");
            drawGroupHeader(left, vassalHeader, innerWidth, ImageAssets.vassals, batch, label);
        }
        int leverageHeader = leverageHeaderY;
        if (leverageHeader != Integer.MIN_VALUE) {
            String label = LanguageManager.get("diplo_grp_leverage");
            drawGroupHeader(left, leverageHeader, innerWidth, ImageAssets.diplomacyPoints, batch, label);
        }
        // Nuclear spending row, only for the player's own country with a reactor
        if (this.nuclearRowY > 0) {
            CountryState country = this.selectedCountry;
            if (country != null) {
                NationInfo nation = this.selectedNation;
                if (nation != null) {
                    int ownId = this.playerId;
                    // The row needs a known player id that matches the selected nation and a
                    // reactor level above 0; otherwise nothing is drawn even when nuclearRowY is
                    // set.
                    if (ownId != -1 && nation.id == ownId && country.nuclearReactorLevel > 0) {
                        StringBuilder builder = new StringBuilder();
                        MathUtil.appendLabel("dip_nuclear_spending", ": ", builder);
                        String spendingText = Align.appendValue(this.nuclearSpending, "%", builder);
                        int spending = this.nuclearSpending;
                        String statusLabel;
                        Color statusColor;
                        // Status thresholds: spending 5 picks destroy in red, 15 pause in orange,
                        // 30 normal in the secondary color, and 50 or more mass production.
                        if (spending < 10) {
                            statusLabel = LanguageManager.get("nuke_status_destroy");
                            statusColor = Color.RED;
                        } else if (spending < 25) {
                            statusLabel = LanguageManager.get("nuke_status_pause");
                            statusColor = Color.ORANGE;
                        } else if (spending < 50) {
                            statusLabel = LanguageManager.get("nuke_status_normal");
                            statusColor = UiDraw.secondaryColor;
                        } else {
                            statusLabel = LanguageManager.get("nuke_status_mass");
                            statusColor = Color.valueOf("d4a017ff");
                        }
                        // Font scale 0.85 for the spending label and status, set back to 1.0
                        // before the slider is drawn.
                        UiDraw.font.getData().setScale(0.85F);
                        UiDraw.drawText(left, this.nuclearRowY, text, batch, spendingText);
                        GlyphLayout layout = UiDraw.layout;
                        layout.setText(UiDraw.font, statusLabel);
                        batch.setColor(statusColor);
                        UiDraw.drawText(right - (int) layout.width, this.nuclearRowY, statusColor, batch, statusLabel);
                        batch.setColor(Color.WHITE);
                        UiDraw.font.getData().setScale(1.0F);
                        int rowTop = this.nuclearRowY;
                        drawNuclearSlider(batch, left, UiDraw.dp(24) + rowTop, innerWidth, UiDraw.dp(22), this.nuclearSpending);
                        // The mouse position is worked out again here because the earlier values
                        // were local to the selection branch.
                        float mouseScaleX = (float) AppSupport.graphics.getWidth() / UiDraw.virtualWidth;
                        float mouseScaleY = (float) AppSupport.graphics.getHeight() / UiDraw.virtualHeight;
                        int mouseX = (int) (AppSupport.input.getX() / mouseScaleX);
                        int mouseY = (int) (AppSupport.input.getY() / mouseScaleY);
                        if (mouseX >= left && mouseX <= right) {
                            int sliderTop = this.nuclearRowY;
                            // The nuclear tooltip area starts at the row's label and is dp(56)
                            // tall, so it includes the slider.
                            if (mouseY >= sliderTop && mouseY <= UiDraw.dp(56) + sliderTop) {
                                String hint = LanguageManager.has("tt_dip_nuke_spending")
                                        ? LanguageManager.get("tt_dip_nuke_spending")
                                        : "Controls nuclear weapon production and maintenance costs. Below 10%: nukes are destroyed. 10-25%: pause production. 25-50%: normal production. 50-100%: mass production.";
                                tooltip = Tooltips.icon(ImageAssets.nuclear) + hint;
                            }
                        }
                    }
                }
            }
        }
        BaseActor quit = buttonQuit;
        if (quit != null && quit.isVisible()) {
            // The confirm popup is drawn while the quit button is visible; the support and filter
            // popups also need their flag set and their button visible.
            drawConfirmPopup(batch, x, y, width, height, pad, headerBottom);
        }
        if (supportPopupOpen) {
            BaseActor support = supportButton;
            if (support != null && support.isVisible()) {
                drawSupportPopup(batch, x, width, pad);
            }
        }
        if (filterPopupOpen) {
            BaseActor filter = this.btnFilter;
            if (filter != null && filter.isVisible()) {
                drawFilterPopup(batch, x, width, pad);
            }
        }
        // Progress bar of a running sabotage or intel operation
        if (sabotageActive || intelActive) {
            BaseActor espionage = this.espionageButton;
            if (espionage != null && this.selectedCountry != null) {
                // The progress bar sits dp(22) above the espionage button's stored position and
                // spans the inner width.
                int barX = espionage.x;
                int barY = espionage.y - UiDraw.dp(22);
                int barHeight = UiDraw.dp(10);
                UiDraw.drawBox(batch, barX, barY, innerWidth, barHeight, UiDraw.fillColor, UiDraw.outlineColor, UiDraw.dp(2));
                int progress = this.operationProgress;
                // The fill width is the progress fraction of the inner width, minus a dp(2) inset
                // on each side. Example: 50 with width 400 gives 200, drawn 196 wide.
                int fillWidth = (int) (progress / 100.0F * innerWidth);
                if (fillWidth > 0) {
                    batch.setColor(progress >= 100 ? UiDraw.dangerColor : UiDraw.highlightColor);
                    ImageManager.get(ImageAssets.pixel)
                            .draw(batch, UiDraw.dp(2) + barX, UiDraw.dp(2) + barY, fillWidth - UiDraw.dp(4), barHeight - UiDraw.dp(4));
                    batch.setColor(Color.WHITE);
                }
                boolean intel = intelActive;
                String progressKey;
                if (intel) {
                    progressKey = "dip_intel_progress";
                } else {
                    progressKey = "dip_sabotage_progress";
                }
                StringBuilder builder;
                String labelKey;
                if (intel) {
                    builder = new StringBuilder();
                    labelKey = "dip_intel_label";
                } else {
                    builder = new StringBuilder();
                    labelKey = "dip_sabotage_label";
                }
                StringBuilder labelBuilder = builder.append(LanguageManager.get(labelKey));
                String label = Align.appendValue(this.operationProgress, "%", labelBuilder);
                // When the translation key for the progress text exists, its formatted text
                // replaces the label built from the label key and the percentage.
                if (LanguageManager.has(progressKey)) {
                    label = LanguageManager.format(progressKey, this.operationProgress);
                }
                UiDraw.font.getData().setScale(0.7F);
                GlyphLayout layout = UiDraw.layout;
                layout.setText(UiDraw.font, label);
                UiDraw.font.setColor(text);
                // The label is drawn right-aligned to the bar's end, dp(16) above it, at font
                // scale 0.7. The scale and font color are then set back so later text is not
                // affected.
                UiDraw.font.draw(batch, label, barX + innerWidth - layout.width, barY - UiDraw.dp(16));
                UiDraw.font.getData().setScale(1.0F);
                UiDraw.font.setColor(Color.WHITE);
            }
        }
        // Flush while clipping is still on, so queued content is cut to the view; the calls that
        // follow draw outside the clip.
        batch.flush();
        AppSupport.gl.glDisable(3089);
        HudBase linked = linkedPanel;
        // The first two side buttons are marked active when the linked panel or the government
        // menu is open.
        boolean linkedOpen = linked != null && linked.isOpen();
        HudBase government = GovernmentMenu.instance();
        boolean governmentOpen = government != null && government.isOpen();
        drawSideButton(batch, btnOk, ImageAssets.overview, true, linkedOpen);
        drawSideButton(batch, btnDetails, ImageAssets.army, false, governmentOpen);
        drawSideButton(batch, this.activeIndicator, ImageAssets.libertyDesire, false, false);
        drawExtraButtons(batch);
        drawSideButton(batch, bribeButton, ImageAssets.chart, false, false);
        drawSideButton(batch, btnLocked, ImageAssets.catalog, false, false);
        // Scrollbar
        if (maxScroll > 0.0F) {
            int barX = panelRight - UiDraw.dp(6);
            int trackHeight = viewHeight - UiDraw.dp(4);
            float scroll = scrollY;
            float max = maxScroll;
            // Thumb height is the track scaled by the share of content on view, never below
            // dp(20). Example: track 496, view 500 and maxScroll 500 gives 248; scrolled 250 puts
            // the thumb (496 - 248) × 0.5 = 124 below the top of the track.
            int thumbHeight = Math.max(UiDraw.dp(20), (int) (trackHeight * (viewHeightF / (viewHeightF + max))));
            int thumbY = UiDraw.dp(2) + headerBottom + (int) ((trackHeight - thumbHeight) * (scroll / max));
            UiDraw.fillRect(batch, barX, UiDraw.dp(2) + headerBottom, UiDraw.dp(4), trackHeight, UiDraw.dividerColor);
            UiDraw.fillRect(batch, barX, thumbY, UiDraw.dp(4), thumbHeight, UiDraw.scrollThumbColor);
        }
        if (toastTimer > 0.0F && toastText != null) {
            drawToast(batch, x, y, width, height);
        }
        // The tooltip is drawn after everything else so it stays on top, then cleared so a later
        // frame shows one only when it is hovered again.
        String tip = tooltip;
        if (tip != null) {
            Tooltips.show(batch, tip);
            tooltip = null;
        }
    }
}
