/*
 * Builds and paints a modal dialog that asks the player to accept or decline a security alliance
 * or an economic union with another country. open reads the game state once and stores everything
 * the dialog shows in public fields: titles, the relation score against the joining threshold,
 * which join case applies, the bloc's terms as up to four label/value rows, and an optional
 * warning that the candidate leaves its current bloc. Each frame, draw reads only those fields and
 * recomputes the layout from the screen size. It shrinks spacing and drops rows until the panel
 * fits, and it records the button rectangles that buttonAt later tests against touch coordinates.
 * The measuring methods mirror the drawing methods section by section, so a change to one must be
 * matched in the other.
 */
package app.ui;

import app.core.Platform;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.CountryFlagManager;
import app.editor.AllianceAcceptTask;
import app.editor.WarManager;
import app.editor.DeclineBlocRequest;
import app.editor.Easing;
import app.editor.NationInfo;
import app.editor.UiKit;
import app.effects.PulseEffect;
import app.effects.Transition;
import app.game.SoundManager;
import app.editor.LayoutMath;
import app.layout.Spacing;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import java.util.concurrent.ConcurrentHashMap;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.AllianceInviteAction;

/**
 * Holds the state of one dialog in public fields. open must run before draw shows anything,
 * because active starts false and the text fields start empty.
 */
public final class AllianceRequestDialog {
    /**
     * Mode values accepted by open; any other value passed there is treated as MODE_SECURITY.
     */
    private static final int MODE_SECURITY = 0;
    private static final int MODE_ECONOMIC = 1;
    /**
     * Indices that buttonAt returns and that drawButton compares against hoverIndex; -1 means no
     * button.
     */
    private static final int BUTTON_ACCEPT = 0;
    private static final int BUTTON_DECLINE = 1;
    /**
     * Join case chosen by open: JOIN_INVITE when the player's side already leads a bloc,
     * JOIN_EXISTS when only the candidate's side does, and JOIN_FOUND when neither does.
     */
    private static final int JOIN_FOUND = 0;
    private static final int JOIN_EXISTS = 1;
    private static final int JOIN_INVITE = 2;
    /**
     * Capacity of rowLabels and rowValues; addRow ignores any row beyond it.
     */
    private static final int MAX_ROWS = 4;

    /**
     * draw paints while this is true or while panelAnimation is still running, so the panel can
     * keep animating after this turns false.
     */
    public boolean active = false;
    public int mode = 0;
    public final Transition panelAnimation = new Transition();
    public final PulseEffect scissorStack = new PulseEffect();
    /**
     * Index of the button held down; drawButton shifts that button's face and content by dp(3) and
     * does not lighten it.
     */
    public int hoverIndex = -1;
    /**
     * Last pointer position, -1 when there is none; drawButton lightens whichever button buttonAt
     * finds under it.
     */
    public int touchX = -1;
    public int touchY = -1;
    /**
     * Factor that scaledDp applies to gaps and padding only, not to fonts or the header; draw
     * recomputes it every frame within 0.45 to 1.
     */
    public float scale = 1.0F;
    /**
     * draw sets this false when the panel still overflows with no rows left; contentHeight and
     * drawCandidateCard then both leave out the relation line and bar.
     */
    public boolean fitsOnScreen = true;
    public AllianceAcceptTask context;
    public DeclineBlocRequest listener;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    /**
     * Button rectangles written by drawButtons and read by buttonAt. open zeroes the size, so no
     * hit is reported until the next draw lays the buttons out.
     */
    public int acceptX;
    public int acceptY;
    public int buttonWidth;
    public int buttonHeight;
    public int declineX;
    public int declineY;
    /**
     * Number of rows actually drawn this frame, never more than rowCount; draw resets it and then
     * lowers it until the panel fits.
     */
    public int visibleRows;
    public int joinMode = JOIN_FOUND;
    public String targetName;
    public String title = "";
    public String targetDisplay = "";
    public String outcomeText = "";
    public String subText = "";
    public String relationText = "";
    public int iconIndex = -1;
    /**
     * True only when the province lookup supplied a color; drawCandidateCard then passes
     * accentColor to tint the flag.
     */
    public boolean hasAccentColor;
    public final Color accentColor = new Color(1.0F, 1.0F, 1.0F, 1.0F);
    /**
     * Set only in security mode; null hides the status badge in drawCandidateCard.
     */
    public String statusText;
    public boolean atWar;
    public float relationFraction;
    public boolean relationPositive;
    public String headerText = "";
    public int rowCount;
    /**
     * Parallel arrays filled by addRow; only the first rowCount entries belong to the current
     * request.
     */
    public final String[] rowLabels = new String[MAX_ROWS];
    public final String[] rowValues = new String[MAX_ROWS];
    /**
     * Non-null only in the JOIN_INVITE case when the candidate already belongs to a bloc; its
     * presence adds the warning section to both measureHeight and draw.
     */
    public String leaveText;
    /**
     * Scratch colors shared by every drawing method. Each method sets them right before use and
     * must not rely on a value left by another.
     */
    public final Color textColor = new Color();
    public final Color fillColor = new Color();
    public final Color outlineColor = new Color();

    /**
     * Resets all per-request state and precomputes every string, row and flag index, so draw needs
     * no game-state lookups. Missing game data degrades instead of failing: when the target or
     * player country is absent, the outcome text is just the target's name and no relation line or
     * rows are built.
     */
    public final void open(String target, int dialogMode, AllianceAcceptTask pendingContext, DeclineBlocRequest closeCallback) {
        this.mode = dialogMode == MODE_ECONOMIC ? MODE_ECONOMIC : MODE_SECURITY;
        this.active = true;
        // A null target becomes an empty name, so the country-map lookup and the Localization
        // calls below always receive a string.
        this.targetName = target != null ? target : "";
        this.context = pendingContext;
        this.listener = closeCallback;
        this.hoverIndex = -1;
        this.touchX = -1;
        this.touchY = -1;
        // A zero button size makes buttonAt return -1, so stale rectangles from an earlier request
        // cannot register a hit.
        this.buttonWidth = 0;
        this.buttonHeight = 0;
        // Restarts the rise animation from its beginning, so reopening mid-animation does not
        // resume a half-finished transition.
        this.panelAnimation.type = Transition.TransitionType.RISE;
        this.panelAnimation.reset();
        this.scissorStack.start();
        boolean economic = this.mode == MODE_ECONOMIC;
        this.title = LanguageManager.translate(economic ? "event_econ_request" : "event_alliance_request");
        this.targetDisplay = LanguageManager.countryName(this.targetName);
        this.outcomeText = "";
        this.subText = "";
        this.leaveText = null;
        this.statusText = null;
        this.atWar = false;
        this.relationText = "";
        this.relationFraction = 0F;
        this.relationPositive = true;
        this.rowCount = 0;
        this.headerText = LanguageManager.translate(economic ? "econ_sec_rules" : "alliance_sec_charter");
        this.iconIndex = -1;
        this.hasAccentColor = false;
        GameState state = GameState.current();
        CountryState founder = state.playerCountry;
        ConcurrentHashMap<String, CountryState> countries = state.countryMap;
        CountryState targetCountry = countries != null ? countries.get(this.targetName) : null;
        WarManager cityState = state.cityState;
        NationInfo nation = cityState != null ? AllianceHelper.getProvince(cityState, this.targetName) : null;
        // The flag lookup key is the province label when that label is non-empty; otherwise it is
        // the raw target name.
        String colorKey = nation != null && nation.tag != null && !nation.tag.isEmpty() ? nation.tag : this.targetName;
        Color accent = nation != null ? nation.color : null;
        // A failing flag lookup is swallowed and leaves iconIndex at -1.
        try {
            this.iconIndex = CountryFlagManager.getInstance().findFlagId(colorKey, accent);
        } catch (Exception ignored) {
        }
        if (accent != null) {
            this.accentColor.set(accent);
            this.hasAccentColor = true;
        }
        // Fallback when either country is missing: joinMode is left untouched, and rowCount stays
        // 0, so no table is drawn.
        if (targetCountry == null || founder == null) {
            this.outcomeText = this.targetDisplay;
        } else {
            int opinion = targetCountry.getAiRelation(founder.getName());
            // The threshold starts at the mode's default and is replaced by the eligibility score
            // only when that score is positive; an exception keeps the default.
            int threshold = AllianceHelper.getAllianceDelay(this.mode);
            try {
                int eligibilityThreshold = AllianceHelper.checkAllianceEligibility(state, targetCountry, founder, this.mode).minLevel;
                if (eligibilityThreshold > 0) {
                    threshold = eligibilityThreshold;
                }
            } catch (Exception ignored) {
            }
            // Only the shown opinion is floored at -100. For example, opinion -130 with threshold
            // 40 reads "-100 / 40", while relationPositive below still compares the raw -130.
            this.relationText = LanguageManager.format("alliance_candidate_rel", Math.max(-100, opinion) + " / " + threshold);
            // Shifting by 100 and dividing by 200 maps opinions from -100 to 100 onto 0 to 1, so
            // opinion 0 fills half the bar and 100 fills all of it.
            this.relationFraction = Easing.clampQuotient(opinion + 100, 200.0F, 1.0F, 0.0F);
            this.relationPositive = opinion >= threshold;
            String founderLeaderName = AllianceHelper.getLeaderName(this.mode, founder);
            String targetLeaderName = AllianceHelper.getLeaderName(this.mode, targetCountry);
            CountryState outcomeLeader;
            // The player's side leading a bloc takes precedence: the candidate is invited into it
            // even if it leads a bloc of its own, and in that case leaveText warns that it leaves
            // its bloc.
            if (founderLeaderName != null) {
                this.joinMode = JOIN_INVITE;
                outcomeLeader = AllianceHelper.getLeader(this.mode, founder);
                this.outcomeText = LanguageManager.format("alliance_req_outcome_invite", this.targetDisplay, AllianceInviteAction.blocTitle(outcomeLeader, this.mode));
                if (targetLeaderName != null) {
                    CountryState targetLeader = AllianceHelper.getLeader(this.mode, targetCountry);
                    this.leaveText = LanguageManager.format("alliance_req_leaves", this.targetDisplay, AllianceInviteAction.blocTitle(targetLeader, this.mode));
                }
                // joinMode is set just above, which describeLeader relies on to count the
                // candidate as an extra member.
                this.subText = describeLeader(countries, outcomeLeader, founder, this.mode);
            } else if (targetLeaderName == null) {
                this.joinMode = JOIN_FOUND;
                // A union that does not exist yet gets a placeholder name built from the player's
                // localized country name; the economic and security modes build it differently.
                String name = economic ? LanguageManager.format("econ_union_default_name", founder.getLocalizedName()) : LanguageManager.translate("alliance_default_prefix") + " " + founder.getLocalizedName();
                this.outcomeText = LanguageManager.format("alliance_req_outcome_found", name);
                this.subText = LanguageManager.format("alliance_req_founding", this.targetDisplay);
                outcomeLeader = founder;
            } else {
                this.joinMode = JOIN_EXISTS;
                outcomeLeader = AllianceHelper.getLeader(this.mode, targetCountry);
                this.outcomeText = LanguageManager.format("alliance_req_outcome_join", AllianceInviteAction.blocTitle(outcomeLeader, this.mode));
                this.subText = describeLeader(countries, outcomeLeader, founder, this.mode);
            }
            // Only security mode gets a status badge. Any nonzero count of countries returned by
            // getAdjacentCountries for the candidate marks it at war, and the badge shows that
            // count.
            if (!economic) {
                int contacts = AllianceHelper.getAdjacentCountries(cityState, targetCountry.getName()).size();
                this.atWar = contacts > 0;
                this.statusText = this.atWar ? LanguageManager.format("alliance_status_war", contacts) : LanguageManager.translate("alliance_status_peace");
            }
            // The table is rebuilt from empty, and rows are only added when a leader was resolved
            // for the join case.
            this.rowCount = 0;
            if (outcomeLeader != null) {
                if (economic) {
                    boolean commonMarket;
                    int discount;
                    int tariff;
                    int fund;
                    if (this.joinMode == JOIN_FOUND) {
                        // Defaults for a union that does not exist yet
                        commonMarket = true;
                        discount = 10;
                        tariff = 5;
                        fund = 0;
                    } else {
                        commonMarket = outcomeLeader.econUnionCommonMarket;
                        discount = outcomeLeader.econUnionDiscount;
                        tariff = outcomeLeader.econUnionTariff;
                        fund = outcomeLeader.econUnionFundMode;
                    }
                    // Fund modes 1 and 2 have their own labels; every other value, including 0,
                    // shows the equal-share label.
                    String fundText = fund == 1 ? LanguageManager.translate("econ_fund_need") : fund == 2 ? LanguageManager.translate("econ_fund_leader") : LanguageManager.translate("econ_fund_equal");
                    this.addRow(LanguageManager.translate("econ_market"), LanguageManager.translate(commonMarket ? "econ_on" : "econ_off"));
                    this.addRow(LanguageManager.translate("econ_row_discount"), discount + "%");
                    this.addRow(LanguageManager.translate("econ_row_tariff"), tariff + "%");
                    this.addRow(LanguageManager.translate("econ_row_fund"), fundText);
                } else {
                    // Security rows are obligation, doctrine, subsidies and, for an existing bloc,
                    // cohesion: three or four rows, within MAX_ROWS.
                    boolean allOut = outcomeLeader.isAllianceMandatoryWar();
                    this.addRow(LanguageManager.translate("alliance_row_obligation"), LanguageManager.translate(allOut ? "alliance_obl_all" : "alliance_obl_defensive"));
                    int doctrine = 0;
                    // Doctrine is read only for an existing bloc whose leader has isAlly set. It
                    // comes from that leader's alliance leader and is used only when its tier
                    // validates; otherwise 0 selects the no-doctrine label.
                    if (this.joinMode != JOIN_FOUND && outcomeLeader.isAlly) {
                        CountryState doctrineSource = AllianceHelper.getAllianceLeader(outcomeLeader);
                        if (doctrineSource != null && AllianceHelper.isValidTier(doctrineSource.allianceDoctrine)) {
                            doctrine = doctrineSource.allianceDoctrine;
                        }
                    }
                    this.addRow(LanguageManager.translate("alliance_sec_doctrine"), LanguageManager.translate(doctrine == 0 ? "alliance_doctrine_none" : AllianceHelper.getDoctrineKey(doctrine)));
                    int subsidies = outcomeLeader.getAllianceSubsidiesPercent();
                    // Only positive values get an explicit sign: 15 shows "+15%", 0 shows "0%" and
                    // -5 shows "-5%".
                    this.addRow(LanguageManager.translate("alliance_row_subsidies"), (subsidies > 0 ? "+" : "") + subsidies + "%");
                    // Cohesion is skipped when founding and is clamped for display, so a stored
                    // 130 shows "100%" and -4 shows "0%".
                    if (this.joinMode != JOIN_FOUND) {
                        int cohesion = Math.max(0, Math.min(100, outcomeLeader.allianceCohesion));
                        this.addRow(LanguageManager.translate("alliance_req_row_cohesion"), cohesion + "%");
                    }
                }
            }
        }
        // The transition sound plays on every open, including the fallback path.
        SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
    }

    /**
     * Lays out and paints the whole dialog every frame. The fitting pass works only because
     * measureHeight consumes the same heights as the draw helpers. The buttons are drawn last so
     * that drawButtons records their final rectangles for buttonAt.
     */
    public final void draw(SpriteBatch batch) {
        // Drawing continues after active turns false until the panel animation stops.
        if (!this.active && !this.panelAnimation.isRunning()) {
            return;
        }
        int screenWidth = Platform.graphics.getWidth();
        int screenHeight = Platform.graphics.getHeight();
        boolean economic = this.mode == MODE_ECONOMIC;
        Color accent = economic ? UiKit.economicColor : UiKit.allianceColor;
        // The backdrop dims with the animation: full progress gives 0.72 black alpha, and half
        // progress gives 0.36.
        batch.setColor(0.0F, 0.0F, 0.0F, this.panelAnimation.progress() * 0.72F);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, screenWidth, screenHeight);
        batch.setColor(Color.WHITE);
        this.panelWidth = LayoutMath.minInset(32, screenWidth, UiKit.dp(560));
        int padding = UiKit.dp(18);
        int innerWidth = this.panelWidth - padding * 2;
        // Fitting state is reset every frame, so rows dropped on a small screen come back when the
        // screen grows.
        this.scale = 1.0F;
        this.visibleRows = this.rowCount;
        this.fitsOnScreen = true;
        int maxHeight = screenHeight - UiKit.dp(24);
        int needed = measureHeight(innerWidth);
        if (needed > maxHeight) {
            // Shrink the spacing first, then drop table rows, then the relation bar
            this.scale = Math.max(0.45F, (float) maxHeight / needed);
            // Rows are removed from the end one at a time, re-measuring after each, so the
            // earliest rows are kept longest.
            while (measureHeight(innerWidth) > maxHeight && this.visibleRows > 0) {
                this.visibleRows--;
            }
            if (measureHeight(innerWidth) > maxHeight) {
                this.fitsOnScreen = false;
            }
        }
        // Measured again because scale, visibleRows and fitsOnScreen may all have changed, and
        // each of them alters the result.
        this.panelHeight = measureHeight(innerWidth);
        this.panelX = (screenWidth - this.panelWidth) / 2;
        int margin = UiKit.dp(12);
        this.panelY = LayoutMath.centeredClamp(screenHeight, this.panelHeight, 2, margin);
        // Animation begin and end, and the transform apply and restore, are paired through nested
        // finally blocks, so the batch state is restored even if a section throws.
        this.panelAnimation.begin(batch);
        try {
            this.panelAnimation.applyTransform(batch, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
            try {
                batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                UiKit.drawPanel(batch, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 1.0F);
                int contentX = this.panelX + padding;
                int top = this.panelY + UiKit.dp(4);
                int y;
                // Each section is bracketed by beginSection with its own index from 0 to 4 and by
                // endSection in a finally block.
                this.scissorStack.beginSection(batch, 0);
                try {
                    y = drawHeader(UiKit.dp(4) + this.panelX, top, this.panelWidth - UiKit.dp(8), accent, batch, economic);
                } finally {
                    this.scissorStack.endSection(batch);
                }
                // Gaps between sections use scaledDp, so they are what shrinks when scale drops.
                y += scaledDp(12);
                this.scissorStack.beginSection(batch, 1);
                try {
                    y = drawCandidateCard(contentX, y, innerWidth, accent, batch);
                } finally {
                    this.scissorStack.endSection(batch);
                }
                y += scaledDp(12);
                this.scissorStack.beginSection(batch, 2);
                try {
                    y = drawOutcome(contentX, y, innerWidth, accent, batch);
                } finally {
                    this.scissorStack.endSection(batch);
                }
                this.scissorStack.beginSection(batch, 3);
                try {
                    // Rows and the leave warning share section 3, and each is drawn only when
                    // measureHeight also counted it.
                    if (this.visibleRows > 0) {
                        y = drawRows(batch, contentX, y + scaledDp(12), innerWidth);
                    }
                    if (this.leaveText != null) {
                        y = drawLeaveSection(batch, contentX, y + scaledDp(10), innerWidth);
                    }
                } finally {
                    this.scissorStack.endSection(batch);
                }
                // The buttons are anchored to the panel bottom, dp(16) above its edge, with
                // headerLineHeight as their height.
                int buttonsHeight = headerLineHeight();
                int buttonsY = this.panelY + this.panelHeight - UiKit.dp(16) - buttonsHeight;
                this.scissorStack.beginSection(batch, 4);
                try {
                    // Taking the larger y keeps the buttons at the bottom unless the content ends
                    // below that point, in which case they follow the content.
                    drawButtons(batch, contentX, Math.max(y + scaledDp(12), buttonsY), innerWidth);
                } finally {
                    this.scissorStack.endSection(batch);
                }
            } finally {
                this.panelAnimation.restoreTransform(batch);
            }
        } finally {
            this.panelAnimation.end(batch);
        }
        // Leaves the batch white for whatever draws next.
        batch.setColor(Color.WHITE);
    }

    /**
     * Paints one button: its face is lightened on hover, and it is shifted down and right while
     * held. Its icon and label are centered together as one group.
     */
    public final void drawButton(int x, int y, int width, int height, int icon, int index, Color color, SpriteBatch batch, String label) {
        // Hover is reported only while the dialog is active, so a closing panel shows no hover
        // highlight.
        boolean hovered = this.active && buttonAt(this.touchX, this.touchY) == index;
        int pressOffset = this.hoverIndex == index ? UiKit.dp(3) : 0;
        // Lightening applies only when the button is hovered but not held, so a pressed button
        // keeps its base color.
        float lighten = hovered && pressOffset == 0 ? 0.1F : 0.0F;
        // Each channel is capped at 1, so a red of 0.95 lightens to 1.0 rather than 1.05.
        this.fillColor.set(Math.min(1.0F, color.r + lighten), Math.min(1.0F, color.g + lighten), Math.min(1.0F, color.b + lighten), 1.0F);
        UiKit.drawButtonFace(1.0F, x, y, width, height, pressOffset, this.fillColor, batch);
        Color labelColor = UiKit.buttonTextColor;
        this.textColor.set(labelColor.r, labelColor.g, labelColor.b, 1.0F);
        int cap = capHeight(UiKit.bodyFont);
        int iconSize = LayoutMath.minInset(16, height, UiKit.dp(6) + cap);
        // The label is truncated with "..." to leave room for the icon.
        String text = UiKit.truncate(UiKit.bodyFont, label, LayoutMath.maxInset(28, width - iconSize, UiKit.dp(30)), "...");
        int textWidth = UiKit.textWidth(UiKit.bodyFont, text);
        // The icon, an 8dp gap and the text are centered as one block, and the block moves with
        // the press offset like the face does.
        int iconX = (width - (UiKit.dp(8) + iconSize + textWidth)) / 2 + x + pressOffset;
        batch.setColor(UiKit.tinted(icon, this.textColor, 1.0F));
        ImageManager.getImage(icon).draw(batch, iconX, Easing.centerWithin(height, iconSize, 2, y, pressOffset), iconSize, iconSize);
        batch.setColor(Color.WHITE);
        UiKit.drawText(batch, UiKit.bodyFont, text, UiKit.dp(8) + (iconX + iconSize), UiKit.centerTextY(UiKit.bodyFont, y + pressOffset, height), this.textColor);
    }

    /**
     * Splits the width into two equal buttons with a gap between them and stores their geometry
     * for buttonAt. For example, a width of 500 with a gap of 12 gives halves of 244, and decline
     * starts at x + 256.
     */
    public final void drawButtons(SpriteBatch batch, int x, int y, int width) {
        this.buttonHeight = headerLineHeight();
        int gap = UiKit.dp(12);
        int half = (width - gap) / 2;
        this.buttonWidth = half;
        this.acceptX = x;
        this.declineX = x + half + gap;
        this.acceptY = y;
        this.declineY = y;
        drawButton(x, y, half, this.buttonHeight, ImageAssets.checkIcon, BUTTON_ACCEPT, UiKit.acceptColor, batch, LanguageManager.translate("menu_btn_accept"));
        drawButton(this.declineX, this.declineY, this.buttonWidth, this.buttonHeight, ImageAssets.closeIcon, BUTTON_DECLINE, UiKit.declineColor, batch, LanguageManager.translate("menu_btn_decline"));
    }

    /**
     * Draws the colored title band with a darker 3dp strip along its bottom and returns the band's
     * bottom edge as the next y.
     */
    public final int drawHeader(int x, int y, int width, Color color, SpriteBatch batch, boolean economic) {
        int height = LayoutMath.maxPadded(20, titleLineHeight(), UiKit.dp(42));
        fillRect(batch, x, y, width, height, color, 1.0F);
        // The strip uses 70% of each channel of the band color.
        this.fillColor.set(color.r * 0.7F, color.g * 0.7F, color.b * 0.7F, 1.0F);
        int bottom = y + height;
        fillRect(batch, x, bottom - UiKit.dp(3), width, UiKit.dp(3), this.fillColor, 1.0F);
        Color contrast = UiKit.contrastColor(color);
        this.textColor.set(contrast.r, contrast.g, contrast.b, 1.0F);
        int cap = capHeight(UiKit.bodyFont);
        int iconSize = LayoutMath.minInset(14, height, UiKit.dp(8) + cap);
        int iconX = UiKit.dp(14) + x;
        // The icon is centered in the band height minus the strip, so it sits visually above the
        // strip.
        int iconY = (height - UiKit.dp(3) - iconSize) / 2 + y;
        batch.setColor(UiKit.tinted(economic ? ImageAssets.unionIcon : ImageAssets.allianceIcon, this.textColor, 1.0F));
        ImageManager.getImage(economic ? ImageAssets.unionIcon : ImageAssets.allianceIcon).draw(batch, iconX, iconY, iconSize, iconSize);
        batch.setColor(Color.WHITE);
        int textX = UiKit.dp(10) + (iconX + iconSize);
        // The title is truncated with "..." to the space right of the icon.
        String text = UiKit.truncate(UiKit.bodyFont, this.title, Easing.fillRemainder(14, x + width, textX, UiKit.dp(40)), "...");
        BitmapFont font = UiKit.bodyFont;
        UiKit.drawText(batch, font, text, textX, UiKit.centerTextY(font, y, height - UiKit.dp(3)), this.textColor);
        return bottom;
    }

    /**
     * Draws the candidate card: flag, name, leader line, optional status badge and optional
     * relation bar. It returns y plus contentHeight, so its layout must stay consistent with that
     * method.
     */
    public final int drawCandidateCard(int x, int y, int width, Color color, SpriteBatch batch) {
        int height = contentHeight();
        fillRect(batch, x, y, width, height, UiKit.cardColor, 1.0F);
        Color track = UiKit.trackColor;
        this.outlineColor.set(track.r, track.g, track.b, 1.0F);
        UiKit.drawRoundedBox(x, y, width, height, UiKit.radius(2), this.outlineColor, batch);
        fillRect(batch, x, y, UiKit.dp(4), height, color, 1.0F);
        int padding = UiKit.dp(14);
        int flagX = LayoutMath.sumPadded(4, x, padding);
        // The flag keeps a 3:2 ratio: with titleLineHeight 24 and dp(38) below 48, it is 48 tall
        // and 72 wide.
        int flagWidth = Math.max(UiKit.dp(38), titleLineHeight() * 2) * 3 / 2;
        int flagHeight = Math.max(UiKit.dp(38), titleLineHeight() * 2);
        BitmapFont nameFont = UiKit.largeFont == null ? UiKit.bodyFont : UiKit.largeFont;
        int nameBlock = UiKit.dp(8) + capHeight(nameFont);
        // The row is as tall as the taller of the flag and the text stack; flag and text are each
        // centered in it.
        int rowHeight = Math.max(flagHeight, smallLineHeight() + nameBlock);
        int top = scaledDp(14) + y;
        batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        this.outlineColor.set(track.r, track.g, track.b, 1.0F);
        // fillColor carries the accent into drawFlag; without an accent, null is passed instead,
        // so a stale scratch value is never used.
        if (this.hasAccentColor) {
            this.fillColor.set(this.accentColor.r, this.accentColor.g, this.accentColor.b, 1.0F);
        }
        int flagY = Spacing.centered(rowHeight, flagHeight, 2, top);
        UiKit.drawFlag(batch, this.iconIndex, flagX, flagY, flagWidth, flagHeight, this.hasAccentColor ? this.fillColor : null, this.outlineColor, UiKit.radius(2));
        batch.setColor(Color.WHITE);
        int textX = UiKit.dp(14) + (flagX + flagWidth);
        int right = x + width - padding;
        int badgeWidth;
        if (this.statusText != null) {
            badgeWidth = UiKit.textWidth(UiKit.smallFont, this.statusText) + UiKit.dp(18);
            int badgeHeight = UiKit.dp(8) + smallLineHeight();
            Color badgeBackground = this.atWar ? UiKit.panelBg : UiKit.stripeColor;
            Color badgeText = this.atWar ? UiKit.highlightText : UiKit.mutedTextColor;
            int badgeX = right - badgeWidth;
            // The badge is centered on the name's cap height, then drawn dp(2) lower.
            int badgeY = (capHeight(nameFont) - badgeHeight) / 2 + top;
            fillRect(batch, badgeX, UiKit.dp(2) + badgeY, badgeWidth, badgeHeight, badgeBackground, 1.0F);
            this.textColor.set(badgeText.r, badgeText.g, badgeText.b, 1.0F);
            int labelX = (badgeWidth - UiKit.textWidth(UiKit.smallFont, this.statusText)) / 2 + badgeX;
            UiKit.drawSmallLabel(labelX, UiKit.centerTextY(UiKit.smallFont, UiKit.dp(2) + badgeY, badgeHeight), this.textColor, batch, this.statusText);
        } else {
            badgeWidth = 0;
        }
        int nameHeight;
        if (this.subText.isEmpty()) {
            nameHeight = capHeight(nameFont);
        } else {
            nameHeight = capHeight(UiKit.smallFont) + (UiKit.dp(8) + capHeight(nameFont));
        }
        int nameY = Spacing.centered(rowHeight, nameHeight, 2, top);
        int available = right - textX;
        // The name gives way to the badge plus a 12dp gap, but it never narrows below dp(40).
        int nameWidth = Math.max(UiKit.dp(40), available - (badgeWidth > 0 ? UiKit.dp(12) + badgeWidth : 0));
        Color body = UiKit.bodyTextColor;
        this.textColor.set(body.r, body.g, body.b, 1.0F);
        UiKit.drawText(batch, nameFont, UiKit.truncate(nameFont, this.targetDisplay, nameWidth, "..."), textX, nameY, this.textColor);
        Color muted = UiKit.mutedTextColor;
        this.textColor.set(muted.r, muted.g, muted.b, 1.0F);
        if (!this.subText.isEmpty()) {
            // The leader line is clipped to the full available width, not the width reduced by the
            // badge.
            String sub = UiKit.clipText(UiKit.smallFont, this.subText, available);
            UiKit.drawSmallNote(textX, UiKit.dp(8) + (capHeight(nameFont) + nameY), this.textColor, batch, sub);
        }
        // This condition must match relationHeight in contentHeight, or the card height and its
        // content would disagree.
        if (this.fitsOnScreen && !this.relationText.isEmpty()) {
            int lineY = scaledDp(12) + (rowHeight + top);
            int labelX = LayoutMath.sumPadded(4, x, padding);
            int labelWidth = UiKit.textWidth(UiKit.smallFont, this.relationText);
            Color relationColor = this.relationPositive ? UiKit.positiveColor : muted;
            this.textColor.set(relationColor.r, relationColor.g, relationColor.b, 1.0F);
            UiKit.drawSmallLabel(labelX, lineY, this.textColor, batch, this.relationText);
            int barHeight = UiKit.dp(8);
            int barX = UiKit.dp(14) + (labelX + labelWidth);
            int barWidth = Math.max(UiKit.dp(30), right - barX);
            int barY = Math.round((UiKit.smallFont.getCapHeight() - barHeight) / 2.0F) + lineY;
            fillRect(batch, barX, barY, barWidth, barHeight, UiKit.barTrackColor, 1.0F);
            // The fill width scales with relationFraction: a 200 px bar at 0.5 fills 100 px. The
            // fill takes the positive color at or above the threshold and the section accent below
            // it.
            fillRect(batch, barX, barY, Math.round(barWidth * this.relationFraction), barHeight, this.relationPositive ? relationColor : color, 1.0F);
        }
        return y + height;
    }

    /**
     * Draws the wrapped outcome text in a tinted box. The box height formula must equal the
     * outcome term in measureHeight.
     */
    public final int drawOutcome(int x, int y, int width, Color color, SpriteBatch batch) {
        int height = scaledDp(12) + measureTextHeight(width - UiKit.dp(24), UiKit.bodyFont, this.outcomeText) + scaledDp(12);
        // The tint is stronger on a dark theme, alpha 0.22 against 0.14.
        this.fillColor.set(color.r, color.g, color.b, UiKit.isDarkTheme() ? 0.22F : 0.14F);
        fillRect(batch, x, y, width, height, this.fillColor, 1.0F);
        Color track = UiKit.trackColor;
        this.outlineColor.set(track.r, track.g, track.b, 1.0F);
        UiKit.drawRoundedBox(x, y, width, height, UiKit.radius(2), this.outlineColor, batch);
        fillRect(batch, x, y, UiKit.dp(4), height, color, 1.0F);
        int textX = UiKit.dp(14) + x;
        int textWidth = width - UiKit.dp(24);
        Color body = UiKit.bodyTextColor;
        this.textColor.set(body.r, body.g, body.b, 1.0F);
        int textY = scaledDp(12) + y;
        // measureTextHeight also writes to sharedLayout, so it must run, as it does in the height
        // line above, before the layout is used here for drawing.
        GlyphLayout layout = UiKit.sharedLayout;
        layout.setText(UiKit.bodyFont, this.outcomeText, this.textColor, textWidth, 8, true);
        UiKit.bodyFont.draw(batch, layout, textX, textY);
        return y + height;
    }

    /**
     * Draws the terms table: a truncated header, a divider, then visibleRows rows with muted
     * labels on the left and values right-aligned.
     */
    public final int drawRows(SpriteBatch batch, int x, int y, int width) {
        int height = rowsHeight();
        Color muted = UiKit.mutedTextColor;
        this.textColor.set(muted.r, muted.g, muted.b, 1.0F);
        UiKit.drawSmallLabel(x, y, this.textColor, batch, UiKit.truncate(UiKit.smallFont, this.headerText, width, "..."));
        fillRect(batch, x, UiKit.dp(4) + (smallLineHeight() + y), width, Math.max(1, UiKit.dp(2)), UiKit.trackColor, 1.0F);
        int firstRowY = UiKit.dp(2) + (UiKit.dp(8) + (smallLineHeight() + y));
        int rowHeight = LayoutMath.maxPadded(10, titleLineHeight(), UiKit.dp(28));
        for (int row = 0; row < this.visibleRows; row++) {
            int rowY = row * rowHeight + firstRowY;
            // Odd rows, the second and fourth, get a stripe at 0.7 alpha.
            if (row % 2 == 1) {
                fillRect(batch, x, rowY, width, rowHeight, UiKit.stripeColor, 0.7F);
            }
            int textY = UiKit.centerTextY(UiKit.bodyFont, rowY, rowHeight);
            int valueWidth = UiKit.textWidth(UiKit.bodyFont, this.rowValues[row]);
            // Values get at most half the width, and the label is clipped to whatever the value
            // leaves, with a floor of dp(30).
            int maxValueWidth = width / 2;
            int valueSpace = Math.min(valueWidth, maxValueWidth);
            Color labelColor = UiKit.mutedTextColor;
            this.textColor.set(labelColor.r, labelColor.g, labelColor.b, 1.0F);
            String label = UiKit.clipText(UiKit.bodyFont, this.rowLabels[row], LayoutMath.maxInset(20, width - valueSpace, UiKit.dp(30)));
            UiKit.drawLabel(UiKit.dp(6) + x, textY, this.textColor, batch, label);
            Color valueColor = UiKit.bodyTextColor;
            this.textColor.set(valueColor.r, valueColor.g, valueColor.b, 1.0F);
            String value = UiKit.truncate(UiKit.bodyFont, this.rowValues[row], maxValueWidth, "...");
            // The value is right-aligned with a dp(6) inset, using the width of the truncated
            // string.
            UiKit.drawText(batch, UiKit.bodyFont, value, x + width - UiKit.dp(6) - UiKit.textWidth(UiKit.bodyFont, value), textY, this.textColor);
        }
        return y + height;
    }

    /**
     * The text wraps in the width minus dp(20) of padding minus an icon column one small line tall
     * plus dp(10). The result is never below one small line plus dp(12).
     */
    public final int leaveHeight(int width) {
        int row = smallLineHeight() + UiKit.dp(10);
        int minimum = smallLineHeight() + UiKit.dp(12);
        return LayoutMath.maxPadded(12, measureTextHeight(width - UiKit.dp(20) - row, UiKit.smallFont, leaveText), minimum);
    }

    /**
     * Draws the warning box that tells the player the candidate leaves its current bloc: a warning
     * icon beside wrapped text in highlight color.
     */
    public final int drawLeaveSection(SpriteBatch batch, int x, int y, int width) {
        int height = leaveHeight(width);
        fillRect(batch, x, y, width, height, UiKit.panelBg, 1.0F);
        Color line = UiKit.trackColor;
        this.outlineColor.set(line.r, line.g, line.b, 1.0F);
        UiKit.drawRoundedBox(x, y, width, height, UiKit.radius(2), this.outlineColor, batch);
        int iconSize = smallLineHeight();
        int iconEnd = LayoutMath.sumPadded(10, x, iconSize);
        int textX = UiKit.dp(10) + iconEnd;
        Color text = UiKit.bodyTextColor;
        this.textColor.set(text.r, text.g, text.b, 1.0F);
        GlyphLayout layout = UiKit.sharedLayout;
        layout.setText(UiKit.smallFont, leaveText, this.textColor, Easing.fillRemainder(10, x + width, textX, UiKit.dp(40)), 8, true);
        // The wrapped text block is centered vertically in the box.
        int textY = Math.round((height - layout.height) / 2.0F) + y;
        Color warning = UiKit.highlightText;
        this.textColor.set(warning.r, warning.g, warning.b, 1.0F);
        batch.setColor(UiKit.tinted(ImageAssets.warningIcon, this.textColor, 1.0F));
        // The icon is aligned to the cap height of the first text line, not to the whole block.
        ImageManager.getImage(ImageAssets.warningIcon).draw(batch, UiKit.dp(10) + x, Math.round((UiKit.smallFont.getCapHeight() - iconSize) / 2.0F) + textY, iconSize, iconSize);
        batch.setColor(Color.WHITE);
        UiKit.smallFont.draw(batch, layout, textX, textY);
        return y + height;
    }

    /**
     * Used both as the button height and as the bottom space measureHeight reserves for the
     * buttons.
     */
    public static int headerLineHeight() {
        return LayoutMath.maxPadded(22, titleLineHeight(), UiKit.dp(44));
    }

    /**
     * Mirrors the candidate card's layout in drawCandidateCard: top padding, the taller of the
     * flag and the text stack, bottom padding, and the relation line when shown.
     */
    public final int contentHeight() {
        BitmapFont nameFont = UiKit.largeFont;
        int nameBlock = UiKit.dp(8) + capHeight(nameFont == null ? UiKit.bodyFont : nameFont);
        int textBlock = smallLineHeight() + nameBlock;
        int titleWithMeta = Math.max(Math.max(UiKit.dp(38), titleLineHeight() * 2), textBlock) + scaledDp(14);
        int relationHeight = fitsOnScreen && !relationText.isEmpty() ? scaledDp(12) + smallLineHeight() : 0;
        return scaledDp(14) + (titleWithMeta + relationHeight);
    }

    /**
     * Converts to pixels with dp and then applies the current scale, so only values routed through
     * here shrink when the panel is tight.
     */
    public final int scaledDp(int value) {
        return LayoutMath.roundScaled(UiKit.dp(value), this.scale, 1);
    }

    /**
     * Sums every section in draw order, using the current scale, visibleRows, fitsOnScreen and
     * leaveText. Any section added to draw needs a matching term here.
     */
    public final int measureHeight(int width) {
        // The header term uses unscaled dp values, so the header never shrinks.
        int y = UiKit.dp(4) + Math.max(UiKit.dp(42), titleLineHeight() + UiKit.dp(20)) + scaledDp(12);
        y += contentHeight() + scaledDp(12);
        y += scaledDp(12) + measureTextHeight(width - UiKit.dp(24), UiKit.bodyFont, this.outcomeText) + scaledDp(12);
        if (this.visibleRows > 0) {
            y += scaledDp(12) + rowsHeight();
        }
        if (this.leaveText != null) {
            y += scaledDp(10) + leaveHeight(width);
        }
        // Adds the button height, a scaled gap and the bottom padding below the content.
        return LayoutMath.sumPadded(16, headerLineHeight() + scaledDp(12), y);
    }

    /**
     * Hit-tests the rectangles drawButtons stored last; edges are inclusive and accept is tested
     * first. It returns -1 when nothing is hit or no buttons have been laid out.
     */
    public final int buttonAt(int mouseX, int mouseY) {
        if (this.buttonWidth <= 0 || this.buttonHeight <= 0) {
            return -1;
        }
        if (mouseX >= this.acceptX && mouseX <= this.acceptX + this.buttonWidth && mouseY >= this.acceptY && mouseY <= this.acceptY + this.buttonHeight) {
            return BUTTON_ACCEPT;
        }
        return mouseX >= this.declineX && mouseX <= this.declineX + this.buttonWidth && mouseY >= this.declineY && mouseY <= this.declineY + this.buttonHeight ? BUTTON_DECLINE : -1;
    }

    /**
     * Builds the leader line: the leader's name, or the player's own label when the leader is the
     * player, plus the member count. It returns an empty string when there is no leader.
     */
    public final String describeLeader(ConcurrentHashMap<String, CountryState> countries, CountryState leader, CountryState founder, int allianceMode) {
        if (leader == null) {
            return "";
        }
        // In the JOIN_INVITE and JOIN_EXISTS cases the count is raised by one, so a bloc of 3
        // shows 4; joinMode must already be set.
        int members = AllianceHelper.countMembers(countries, leader.getName(), allianceMode);
        // The candidate joining the bloc counts as one more member
        if (this.joinMode == JOIN_INVITE || this.joinMode == JOIN_EXISTS) {
            members++;
        }
        String leaderName = leader == founder ? LanguageManager.translate("alliance_you") : leader.getLocalizedName();
        return LanguageManager.format("alliance_leader_line", leaderName, members);
    }

    /**
     * Adds a row until MAX_ROWS is reached, then silently drops any further row; null text is
     * stored as empty.
     */
    public final void addRow(String label, String value) {
        if (this.rowCount >= MAX_ROWS) {
            return;
        }
        this.rowLabels[this.rowCount] = label != null ? label : "";
        this.rowValues[this.rowCount] = value != null ? value : "";
        this.rowCount++;
    }

    /**
     * Mirrors drawRows: the header line, an 8dp and a 2dp gap, one row height per visible row, and
     * 6dp of bottom padding.
     */
    public final int rowsHeight() {
        int header = smallLineHeight();
        int y = UiKit.dp(8) + header;
        y = UiKit.dp(2) + y;
        y = Math.max(UiKit.dp(28), UiKit.dp(10) + titleLineHeight()) * this.visibleRows + y;
        return UiKit.dp(6) + y;
    }

    /**
     * Without a loaded font, falls back to 18 dp-like units scaled by density and uiScale;
     * smallLineHeight below uses 15.
     */
    public static int titleLineHeight() {
        return UiKit.bodyFont != null ? (int) Math.ceil(UiKit.bodyFont.getLineHeight()) : Math.round(UiKit.density * 18.0F * UiKit.uiScale);
    }

    public static int smallLineHeight() {
        return UiKit.smallFont != null ? (int) Math.ceil(UiKit.smallFont.getLineHeight()) : Math.round(UiKit.density * 15.0F * UiKit.uiScale);
    }

    /**
     * The result is never below 1, even for a font with no cap height.
     */
    public static int capHeight(BitmapFont font) {
        return font != null ? Math.max(1, Math.round(font.getCapHeight())) : LayoutMath.roundScaled(UiKit.density * 10.0F, UiKit.uiScale, 1);
    }

    /**
     * Returns 0 for a null font, null or empty text, or a non-positive width. Otherwise it wraps
     * the text in the shared layout, replacing whatever that layout held.
     */
    public static int measureTextHeight(int width, BitmapFont font, String text) {
        if (font == null || text == null || text.isEmpty() || width <= 0) {
            return 0;
        }
        GlyphLayout layout = UiKit.sharedLayout;
        layout.setText(font, text, 0, text.length(), Color.WHITE, width, 8, true, null);
        return (int) Math.ceil(layout.height);
    }

    /**
     * Skips zero or negative sizes, multiplies the color's own alpha by the given alpha, and
     * leaves the batch white afterwards.
     */
    public static void fillRect(SpriteBatch batch, int x, int y, int width, int height, Color color, float alpha) {
        if (width <= 0 || height <= 0) {
            return;
        }
        batch.setColor(color.r, color.g, color.b, color.a * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x, y, width, height);
        batch.setColor(Color.WHITE);
    }
}
