/*
 * Builds and runs a scrollable, draggable panel where the player composes an ultimatum to one
 * nation: an army-commitment slider from 10 to 100 percent plus toggles for annexation or
 * territory claims, tribute, leaving an alliance and gold. The toggle flags, armyPercent and
 * demandedTiles are set by the button actions and the slider. estimateAcceptance turns them into a
 * score, and refreshControls turns score and flags into button labels, colours and row positions.
 * drawContent calls refreshControls every frame, then draws the header, a scissor-clipped
 * scrolling body and a scrollbar. The touch handlers share the drag flags, scrollOffset and
 * maxScroll. sliderRowY is only known after the first draw, so the slider cannot be hit-tested
 * before then.
 */
package app.ui;

import app.core.AppSupport;
import app.util.MathUtil;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor2.CloseAction;
import app.editor.DemandHandler;
import app.editor.LayoutMath;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.math.ScalarMath;
import app.util.ParcelZipUtil;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;
import ui.cell.BaseActor;
import ui.cell.Button;
import ui.cell.TextButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class UltimatumDialog
extends Panel {
    public static final Color titleColor = UiDraw.panelColor;
    public static final Color annexColor = UiDraw.colorFromHex("bfb3a1ff", "56565bff");
    public static final Color sendColor = UiDraw.colorFromHex("bfb3a1ff", "56565bff");
    public static final Color warningColor = UiDraw.colorFromHex("665950ff", "86868bff");
    /**
     * Nation the ultimatum targets; while it is null, estimateAcceptance returns -999 and
     * refreshControls does nothing.
     */
    public NationInfo targetNation;
    public DemandHandler demandHandler;
    public CloseAction closeAction;
    /**
     * Tiles claimed from the target; their count against targetNation.territoryCount gives the
     * claimed fraction used in scoring, labels and infamy risk.
     */
    public final HashSet demandedTiles = new HashSet();
    /** The same tile set under the names the map selection and the send action use. */
    public final HashSet selection = demandedTiles;
    public final HashSet extraDemands = demandedTiles;
    /** Whether the last map selection left any tiles. */
    public boolean hasSelection = false;
    /**
     * Offset from the dialog's top edge to the first demand row, before scrolling; refreshControls
     * only relays out rows when it is not -1.
     */
    public int sliderTop = -1;
    public boolean annexSelected = false;
    public boolean tributeDemanded = false;
    public boolean leaveAlliance = false;
    public boolean goldDemanded = false;
    /**
     * Kept between 10 and 100 by setArmyPercent; the share of the player's total strength
     * committed to the threat.
     */
    public int armyPercent = 50;
    public boolean draggingSlider = false;
    /**
     * Kept within 0..maxScroll by the drag and wheel handlers; maxScroll is 0 when all content
     * fits.
     */
    public float scrollOffset = 0.0f;
    public float maxScroll = 0.0f;
    public boolean draggingList = false;
    /**
     * -1 means no list drag is in progress; otherwise it holds the previous event's y, so each
     * drag step scrolls by the movement since the last event.
     */
    public int dragStartY = -1;
    public boolean draggingDialog = false;
    public int dragOffsetX = 0;
    public int dragOffsetY = 0;
    /**
     * Screen y of the slider bar, written by drawContent and read by pressAt's slider hit test; it
     * stays -1 until the first draw.
     */
    public int sliderRowY = -1;
    public final TextButton annexButton;
    public final TextButton demandButton;
    public final TextButton puppetButton;
    public final TextButton leaveButton;
    public final TextButton goldButton;
    public final TextButton sendButton;
    public final Button titleLabel;
    public final Button armyLabel;

    /**
     * Lays the rows out top-down, each button row taking buttonHeight plus gap. Taking dp as
     * identity: armyLabelY = 32+44+16+3 = 95, sliderY = 125 and demandsLabelY = 125+56+32 = 213.
     * The five demand rows then sit 72 apart from buttonStart, the send row sits a further 104
     * below the gold row, and totalHeight comes to buttonStart+480.
     */
    public UltimatumDialog() {
        int dialogWidth = UiDraw.dp(450);
        dialogWidth = MathUtil.clampSize(60, UiDraw.screenWidth, dialogWidth);
        int padding = UiDraw.dp(32);
        int width = dialogWidth;
        int innerWidth = width - padding * 2;
        int buttonHeight = UiDraw.dp(56);
        int gap = UiDraw.dp(16);
        int titleHeight = UiDraw.dp(44);
        int titleY = padding;
        int armyLabelY = titleY + titleHeight + gap + UiDraw.dp(3);
        int sliderY = armyLabelY + UiDraw.dp(30);
        int demandsLabelY = sliderY + UiDraw.dp(56) + gap + gap;
        int buttonStart = MathUtil.clampIntRange(30, gap, demandsLabelY);
        this.sliderTop = buttonStart;
        int currentY = buttonStart;
        int annexY = currentY;
        currentY += buttonHeight + gap;
        int claimY = currentY;
        currentY += buttonHeight + gap;
        int tributeY = currentY;
        currentY += buttonHeight + gap;
        int leaveY = currentY;
        currentY += buttonHeight + gap;
        int goldY = currentY;
        currentY += buttonHeight + gap + UiDraw.dp(32);
        int sendButtonY = currentY;
        int totalHeight = sendButtonY + buttonHeight + padding;
        int dialogX = UiDraw.screenWidth / 2 - dialogWidth / 2;
        int dialogY = UiDraw.statusBarHeight();
        // The panel may not exceed the screen height left below the status bar; whatever does not
        // fit becomes the scroll range.
        int actualHeight = MathUtil.clampSize(20, UiDraw.screenHeight - dialogY, totalHeight);
        this.maxScroll = Math.max(0, totalHeight - actualHeight);
        ArrayList buttons = new ArrayList();
        this.titleLabel = new Button(padding, padding, innerWidth, titleHeight, titleColor, LanguageManager.translate("dip_ultimatum_title"));
        this.armyLabel = new Button(padding, armyLabelY, innerWidth, UiDraw.dp(30), titleColor, "");
        // Hidden because drawContent draws this label's text itself and skips the label when it
        // draws the children.
        this.armyLabel.visible = false;
        Button demandsHeader = new Button(padding, demandsLabelY, innerWidth, UiDraw.dp(30), titleColor, LanguageManager.translate("dip_ultimatum_demands"));
        demandsHeader.visible = false;
        // The integer passed to UltimatumButtonTask tells the buttons apart: 0 annex, 1 puppet, 2
        // leave, 3 gold, 4 send. The territory button gets its own UltimatumTerritoryAction instead.
        this.annexButton = new TextButton(padding, annexY, innerWidth, buttonHeight, LanguageManager.translate("dip_ultimatum_annex"), annexColor, titleColor, new UltimatumButtonTask(this, 0));
        this.annexButton.icon = ImageAssets.nuclearWeaponIcon;
        this.annexButton.centered = true;
        buttons.add(this.annexButton);
        this.demandButton = new TextButton(padding, claimY, innerWidth, buttonHeight, LanguageManager.translate("dip_btn_demanded_territories"), annexColor, titleColor, new UltimatumTerritoryAction(this));
        this.demandButton.icon = ImageAssets.globeIcon;
        this.demandButton.centered = true;
        buttons.add(this.demandButton);
        this.puppetButton = new TextButton(padding, tributeY, innerWidth, buttonHeight, LanguageManager.translate("dip_ultimatum_puppet"), annexColor, titleColor, new UltimatumButtonTask(this, 1));
        this.puppetButton.icon = ImageAssets.handshakeIcon;
        this.puppetButton.centered = true;
        buttons.add(this.puppetButton);
        this.leaveButton = new TextButton(padding, leaveY, innerWidth, buttonHeight, LanguageManager.translate("dip_ultimatum_leave_alliance"), annexColor, titleColor, new UltimatumButtonTask(this, 2));
        this.leaveButton.icon = ImageAssets.rivalsIcon;
        this.leaveButton.centered = true;
        buttons.add(this.leaveButton);
        this.goldButton = new TextButton(padding, goldY, innerWidth, buttonHeight, LanguageManager.translate("dip_ultimatum_gold"), annexColor, titleColor, new UltimatumButtonTask(this, 3));
        this.goldButton.icon = ImageAssets.menuMoneyIcon;
        this.goldButton.centered = true;
        buttons.add(this.goldButton);
        this.sendButton = new TextButton(padding, sendButtonY, innerWidth, buttonHeight, LanguageManager.translate("dip_ultimatum_send"), UiDraw.accentColor, Color.WHITE, new UltimatumButtonTask(this, 4));
        this.sendButton.icon = ImageAssets.ultimatumIcon;
        buttons.add(this.sendButton);
        // Starts hidden; a caller must fill targetNation and show the dialog before it draws or
        // takes input.
        this.openPanel(dialogX, dialogY, width, actualHeight, buttons, false, true);
        this.setVisible(false);
    }

    /**
     * Returns -999 when the target or player cannot be resolved and 999 when no demand is chosen.
     * Otherwise it returns 150 times committed army over defending strength, minus the
     * infamy-scaled demand cost, minus 100, plus the target's AI relation to the player.
     * refreshControls treats 0 or more as likely. Example: strength 1000 at 50% commits 500
     * against a defence of 250, giving 300. Gold alone costs 300, so the score is 300-300-100 =
     * -100, and it needs a relation of at least 100.
     */
    public final int estimateAcceptance() {
        String leaderKey;
        if (this.targetNation == null) {
            return -999;
        }
        GameState st = GameState.current();
        ConcurrentHashMap countryMap = st.countryMap;
        CountryState target = (CountryState)countryMap.get(this.targetNation.name);
        CountryState player = st.playerCountry;
        if (player == null || target == null) {
            return -999;
        }
        float oldScore = player.calculateTotalStrength();
        int armyCommitted = (int)(this.armyPercent / 100.0f * oldScore);
        int targetStrength = target.calculateTotalStrength();
        WarManager wm = st.warManager;
        // A target already at war defends with at least half the strength of its opponent, so an
        // ultimatum to a target facing a strong enemy is scored against a larger defence.
        if (wm != null && wm.hasActiveBubble(this.targetNation.id)) {
            int targetId = this.targetNation.id;
            // Only the first matching active war is looked at
            CountryState opponent = null;
            Iterator iterator = wm.wars.iterator();
            while (iterator.hasNext()) {
                WarManager.War w = (WarManager.War)iterator.next();
                if (!w.active || w.ended || w.opponentId != targetId) continue;
                String opponentKey = w.opponentKey;
                if (opponentKey == null) continue;
                opponent = (CountryState)countryMap.get(opponentKey);
                break;
            }
            if (opponent != null) {
                targetStrength = Math.max(targetStrength, (int)(0.5f * (float)opponent.calculateTotalStrength()));
            }
        }
        // Every other country with the same alliance leader name adds its full strength; the
        // target is skipped by name so it is not counted twice.
        if (target.isAlly() && (leaderKey = target.getAllianceLeaderName()) != null) {
            for (CountryState other : (Collection<CountryState>)countryMap.values()) {
                if (!other.isAlly() || !leaderKey.equals(other.getAllianceLeaderName()) || other.getName().equals(target.getName())) continue;
                targetStrength += other.calculateTotalStrength();
            }
        }
        int aiEstimate = 0;
        // Tile claims only change the cost while annexSelected is true. A claimed fraction f
        // (clamped by clampQuotient) costs 2000*sqrt(f): 25 of 100 tiles costs 1000, while a full
        // annexation with no tiles costs 2000.
        if (this.annexSelected) {
            int territoryCount;
            HashSet dt = this.demandedTiles;
            if (dt != null && !dt.isEmpty()) {
                territoryCount = this.targetNation.pixels;
                float frac = LayoutMath.clampQuotient(this.demandedTiles.size(), Math.max(1, territoryCount), 1.0f, 0.0f);
                aiEstimate += (int)(2000.0 * Math.sqrt(frac));
            } else {
                aiEstimate += 2000;
            }
        }
        if (this.tributeDemanded) {
            aiEstimate += 1000;
        }
        if (this.leaveAlliance) {
            // Leaving the alliance costs 100 if the target shares an alliance with the player and
            // 350 otherwise.
            boolean isSibling = target.isInSameAlliance(player.getName(), countryMap);
            aiEstimate += (int)(500.0f * (isSibling ? 0.2f : 0.7f));
        }
        if (this.goldDemanded) {
            aiEstimate += 300;
        }
        if (aiEstimate == 0) {
            return 999;
        }
        // Infamy scales the whole demand cost linearly; infamy 20 gives a factor of 1.5, so a 2000
        // cost becomes 3000.
        aiEstimate = (int)((1.0f + player.getInfamy() / 40.0f) * (float)aiEstimate);
        int score = (int)((float)armyCommitted / (float)Math.max(1, targetStrength) * 150.0f) - aiEstimate - 100;
        return score += target.getAiRelation(player.getName());
    }

    /**
     * Besides recolouring, this call changes state. It clears demandedTiles when tribute is
     * chosen, clears leaveAlliance when the target is not in an alliance, and clears goldDemanded
     * while the gold cooldown runs. Because drawContent calls it every frame, these rules take
     * hold within one frame of any toggle.
     */
    public final void refresh() {
        refreshControls();
    }

    /** Rows are laid out again before a drag is measured against them. */
    public final void ensureLayout() {
        refreshControls();
    }

    public final void refreshControls() {
        if (this.targetNation == null) {
            return;
        }
        GameState st = GameState.current();
        CountryState target = st.countryMap.get(this.targetNation.name);
        CountryState player = st.playerCountry;
        this.titleLabel.setText(LanguageManager.format("dip_ultimatum_title_country", this.targetNation.getDisplayName().toUpperCase()));
        if (player != null) {
            float oldScore = player.calculateTotalStrength();
            int armyCommitted = (int)((float)this.armyPercent / 100.0f * oldScore);
            this.armyLabel.setText(LanguageManager.format("dip_ultimatum_army", this.armyPercent, armyCommitted));
        }
        // Computed before the resets below, so a flag this call clears still counts as a chosen
        // demand until the next refresh.
        boolean none = !this.annexSelected && !this.tributeDemanded && !this.leaveAlliance && !this.goldDemanded;
        Color unselectedColor = Color.valueOf("3a352eff");
        // A territory claim takes precedence in the display: the annex button is drawn unselected
        // even if annexSelected is set. Example: 30 of 120 tiles shows 25%, and a territoryCount
        // of 0 shows 0% to avoid dividing by zero.
        if (this.demandedTiles != null && !this.demandedTiles.isEmpty()) {
            int tc = this.targetNation.pixels;
            int pct = tc > 0 ? Math.round(100.0f * (float)this.demandedTiles.size() / (float)tc) : 0;
            this.demandButton.text2 = LanguageManager.format("dip_ultimatum_demanded_territories", pct);
            this.demandButton.fillColor = UiDraw.accentColor;
            this.demandButton.textColor = Color.WHITE;
            this.annexButton.text2 = LanguageManager.translate("dip_ultimatum_annex");
            this.annexButton.fillColor = unselectedColor;
            this.annexButton.textColor = Color.WHITE;
        } else {
            this.demandButton.text2 = LanguageManager.translate("dip_btn_demanded_territories");
            this.demandButton.fillColor = unselectedColor;
            this.demandButton.textColor = Color.WHITE;
            this.annexButton.text2 = LanguageManager.translate("dip_ultimatum_annex");
            this.annexButton.fillColor = this.annexSelected ? UiDraw.accentColor : unselectedColor;
            this.annexButton.textColor = Color.WHITE;
        }
        this.puppetButton.fillColor = this.tributeDemanded ? Color.valueOf("1e3a8aff") : unselectedColor;
        this.puppetButton.textColor = Color.WHITE;
        // Tribute and tile claims exclude each other; choosing tribute drops any claimed tiles.
        if (this.tributeDemanded) {
            this.demandedTiles.clear();
        }
        if (target != null && target.isAlly()) {
            this.leaveButton.visible = true;
            this.leaveButton.fillColor = this.leaveAlliance ? Color.valueOf("915617ff") : unselectedColor;
            this.leaveButton.textColor = Color.WHITE;
        } else {
            this.leaveButton.visible = false;
            this.leaveAlliance = false;
        }
        if (target != null) {
            // Gold can be demanded from one target only once per 730 days. Example: last demand on
            // day 100 and now day 500 leaves 330 days, shown in the label while the toggle is
            // forced off.
            int cooldownRemaining = 730 - (st.day - target.lastGoldUltimatumDay);
            if (cooldownRemaining > 0) {
                this.goldDemanded = false;
                this.goldButton.text2 = LanguageManager.translate("dip_ultimatum_gold") + " (" + cooldownRemaining + "d)";
                this.goldButton.fillColor = unselectedColor;
                this.goldButton.textColor = warningColor;
            } else {
                this.goldButton.text2 = LanguageManager.translate("dip_ultimatum_gold");
                this.goldButton.fillColor = this.goldDemanded ? Color.valueOf("d4af37ff") : unselectedColor;
                this.goldButton.textColor = Color.WHITE;
            }
        } else {
            this.goldButton.fillColor = this.goldDemanded ? Color.valueOf("d4af37ff") : unselectedColor;
            this.goldButton.textColor = Color.WHITE;
        }
        // The send label has three states. With no demand it is greyed. With a demand chosen but
        // fewer than 75 diplomacy points it shows the cost. Otherwise it shows the estimated
        // outcome.
        if (none) {
            this.sendButton.text2 = LanguageManager.translate("dip_ultimatum_send");
            this.sendButton.fillColor = sendColor;
            this.sendButton.textColor = warningColor;
        } else if (player != null && player.diplomacyPoints < 75L) {
            this.sendButton.text2 = LayoutMath.appendLocalized("dip_ultimatum_send", " (75 DP)", new StringBuilder());
            this.sendButton.fillColor = sendColor;
            this.sendButton.textColor = warningColor;
        } else {
            int score = this.estimateAcceptance();
            if (score >= 0) {
                this.sendButton.text2 = LanguageManager.translate("dip_ultimatum_send") + " (" + LanguageManager.translate("dip_ultimatum_likely") + ")";
                this.sendButton.fillColor = new Color(0.15f, 0.5f, 0.15f, 1.0f);
                this.sendButton.textColor = Color.WHITE;
            } else {
                this.sendButton.text2 = LanguageManager.translate("dip_ultimatum_send") + " (" + LanguageManager.translate("dip_ultimatum_unlikely") + ")";
                this.sendButton.fillColor = UiDraw.accentColor;
                this.sendButton.textColor = Color.WHITE;
            }
        }
        // Re-places the buttons in screen space, shifting them up by scrollOffset, and closes the
        // gap when the leave row is hidden. contentY repeats the stacking without the scroll
        // offset, so that totalHeight, maxScroll and the panel height follow the rows actually
        // shown.
        if (this.sliderTop != -1) {
            int sTop = this.y + this.sliderTop - (int)this.scrollOffset;
            int buttonHeight = UiDraw.dp(56);
            int gap = UiDraw.dp(16);
            int currentY = sTop;
            this.annexButton.y = currentY;
            this.demandButton.y = currentY += buttonHeight + gap;
            this.puppetButton.y = currentY += buttonHeight + gap;
            currentY += buttonHeight + gap;
            // Same rows without the scroll offset, used for the content height
            int contentY = this.sliderTop + (buttonHeight + gap) * 3;
            if (this.leaveButton.visible) {
                this.leaveButton.y = currentY;
                currentY += buttonHeight + gap;
                contentY += buttonHeight + gap;
            }
            this.goldButton.y = currentY;
            currentY += buttonHeight + gap + UiDraw.dp(16);
            this.sendButton.y = currentY;
            int contentSendY = contentY + buttonHeight + gap + UiDraw.dp(16);
            int totalHeight = contentSendY + buttonHeight + UiDraw.dp(32);
            int actualHeight = MathUtil.clampSize(20, UiDraw.screenHeight - this.y, totalHeight);
            this.maxScroll = Math.max(0, totalHeight - actualHeight);
            this.scrollOffset = Math.max(0.0f, Math.min(this.maxScroll, this.scrollOffset));
            this.height = actualHeight;
        }
    }

    /**
     * Maps a screen x across the option width onto 10..100, clamping outside positions and
     * truncating. Example: left 32, width 386 and x 225 give 193/386 = 0.5, so 45+10 = 55.
     */
    public final void setArmyPercent(int screenX, int optionsLeft, int optionsWidth) {
        int newPercent = (int)(Math.max(0.0f, Math.min(1.0f, (float)(screenX - optionsLeft) / (float)optionsWidth)) * 90.0f) + 10;
        this.armyPercent = newPercent;
        this.refreshControls();
    }

    /**
     * Only one gesture is served per event, in this order: moving the dialog, then the slider,
     * then scrolling the list.
     */
    @Override
    public final boolean onDragged(int screenX, int screenY) {
        if (!this.visible) {
            return false;
        }
        this.ensureLayout();
        if (this.draggingDialog) {
            // The new position comes from the pointer minus the grab offset, so the point first
            // touched stays under the finger, and LayoutMath keeps the dialog on screen.
            int nx = LayoutMath.clampDifference(UiDraw.screenWidth, this.width, screenX - this.dragOffsetX, 0);
            int ny = LayoutMath.clampDifferenceAlt(44, UiDraw.screenHeight, screenY - this.dragOffsetY, 0);
            this.setX(nx);
            this.setY(ny);
            return true;
        }
        if (this.draggingSlider) {
            int padding = UiDraw.dp(32);
            int left = this.x + padding;
            int optionsWidth = this.width - padding * 2;
            this.setArmyPercent(screenX, left, optionsWidth);
            return true;
        }
        if (this.draggingList && this.dragStartY != -1) {
            float oldScroll = this.scrollOffset;
            // Dragging upward raises the offset. After clamping, the children move by the amount
            // actually scrolled, so they stop at the ends. Example: y 400 to 380 scrolls by 20 and
            // moves the children up 20.
            this.scrollOffset = this.dragStartY - screenY + this.scrollOffset;
            this.scrollOffset = Math.max(0.0f, Math.min(this.maxScroll, this.scrollOffset));
            float delta = this.scrollOffset - oldScroll;
            if (delta != 0.0f) {
                this.moveChildren(0, (int)(-delta));
            }
            this.dragStartY = screenY;
            return true;
        }
        return false;
    }

    @Override
    public final boolean pressAt(int screenX, int screenY) {
        if (!this.visible) {
            return false;
        }
        // Presses are tested in this order: the close box, the header (start moving), the slider
        // band, then the scrollable body.
        int px = this.x;
        int py = this.y;
        int pw = this.width;
        int padding = UiDraw.dp(32);
        int headerHeight = UiDraw.dp(44) + padding;
        int closeSize = UiDraw.dp(28);
        int closeX = px + pw - closeSize - UiDraw.dp(8);
        int closeY = py + UiDraw.dp(8);
        // The press on the close box is only consumed here; closing happens in onTouchUp if the
        // release lands on the box too.
        if (screenX >= closeX && screenX <= closeX + closeSize && screenY >= closeY && screenY <= closeY + closeSize) {
            return true;
        }
        // The header band covers the title height plus the top padding; the grab offset is stored
        // so that onDragged can keep it constant.
        if (screenX >= px && screenX <= px + pw && screenY >= py && screenY <= py + headerHeight) {
            this.draggingDialog = true;
            this.dragOffsetX = screenX - px;
            this.dragOffsetY = screenY - py;
            return true;
        }
        int overlayY = py + headerHeight;
        int rowHeight = UiDraw.dp(56);
        int lx = px + padding;
        int innerWidth = pw - padding * 2;
        // The slider's hit area extends 20 dp beyond each side and 16 dp above and below the bar's
        // row, making it easier to grab; the value jumps to the pressed position at once.
        if (this.sliderRowY != -1 && screenX >= lx - UiDraw.dp(20) && screenX <= lx + innerWidth + UiDraw.dp(20) && screenY >= this.sliderRowY - UiDraw.dp(16) && screenY <= this.sliderRowY + rowHeight + UiDraw.dp(16)) {
            this.draggingSlider = true;
            this.setArmyPercent(screenX, lx, innerWidth);
            return true;
        }
        // A press in the scrollable body arms list dragging but still reaches the children, so a
        // button can be tapped. The press counts as handled if either one takes it.
        if (this.maxScroll > 0.0f && screenX >= px && screenX <= px + pw && screenY > overlayY && screenY <= py + this.height) {
            this.draggingList = true;
            this.dragStartY = screenY;
        }
        if (super.pressAt(screenX, screenY)) {
            return true;
        }
        return this.draggingList;
    }

    @Override
    public final boolean onTouchUp(int screenX, int screenY) {
        if (this.draggingDialog) {
            this.draggingDialog = false;
        }
        // Every drag state is reset before the close test, so any release ends a dialog, slider or
        // list drag even when it lands elsewhere.
        this.draggingSlider = false;
        this.draggingList = false;
        this.dragStartY = -1;
        int closeSize = UiDraw.dp(28);
        int closeX = this.x + this.width - closeSize - UiDraw.dp(8);
        int closeY = this.y + UiDraw.dp(8);
        // Closing hides the dialog and then runs closeAction when one is set.
        if (screenX >= closeX && screenX <= closeX + closeSize && screenY >= closeY && screenY <= closeY + closeSize) {
            this.setVisible(false);
            if (this.closeAction != null) {
                this.closeAction.run();
            }
            return true;
        }
        return super.onTouchUp(screenX, screenY);
    }

    @Override
    public final void drawContent(SpriteBatch batch) {
        if (!this.isShowing()) {
            return;
        }
        // Refreshing first means labels, colours, row positions and maxScroll match the current
        // flags before anything is drawn.
        this.refreshControls();
        int px = this.x;
        int py = this.y;
        int pw = this.width;
        int ph = this.height;
        int padding = UiDraw.dp(32);
        UiDraw.drawPanelBackground(batch, px, py, pw, ph);
        UiDraw.drawInnerFrame(batch, px + UiDraw.dp(12), py + UiDraw.dp(12), pw - UiDraw.dp(24), ph - UiDraw.dp(24), UiDraw.dp(16));
        int headerHeight = UiDraw.dp(44);
        String title = this.titleLabel != null && this.titleLabel.text != null ? this.titleLabel.text : LanguageManager.translate("dip_ultimatum_title");
        int headerLeft = px + padding;
        int headerTop = py + padding;
        int headerWidth = pw - padding * 2;
        UiDraw.drawFramedRect(batch, headerLeft, headerTop, headerWidth, headerHeight, titleColor, titleColor, UiDraw.dp(3));
        int headerBottom = headerTop + headerHeight;
        batch.setColor(UiDraw.iconTint);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, headerLeft - UiDraw.dp(2), headerTop - UiDraw.dp(2), UiDraw.dp(8), UiDraw.dp(8));
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, headerLeft + headerWidth - UiDraw.dp(6), headerTop - UiDraw.dp(2), UiDraw.dp(8), UiDraw.dp(8));
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, headerLeft - UiDraw.dp(2), headerBottom - UiDraw.dp(6), UiDraw.dp(8), UiDraw.dp(8));
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, headerLeft + headerWidth - UiDraw.dp(6), headerBottom - UiDraw.dp(6), UiDraw.dp(8), UiDraw.dp(8));
        batch.setColor(Color.WHITE);
        UiDraw.drawTitle(px + pw / 2, py + padding + headerHeight / 2, UiDraw.iconTint, batch, title);
        int closeSize = UiDraw.dp(28);
        int closeX = px + pw - closeSize - UiDraw.dp(8);
        int closeY = py + UiDraw.dp(8);
        UiDraw.drawFramedRect(batch, closeX, closeY, closeSize, closeSize, UiDraw.frameColor, UiDraw.trackColor, UiDraw.dp(2));
        UiDraw.drawCloseGlyph(closeX + closeSize / 2, closeY + closeSize / 2, titleColor, batch, "X");
        // Flushing before the scissor is enabled keeps the header and close box from being clipped
        // with the body.
        batch.flush();
        // Content below the header is clipped to the rest of the panel
        int clipH = ph - (headerBottom - py);
        // 3089 = GL_SCISSOR_TEST
        AppSupport.primaryStore.glEnable(3089);
        // The scissor rectangle counts y from the bottom, so the top-down header bottom is
        // flipped. Example: screen height 800, headerBottom 120 and clipH 500 give 800-120-500 =
        // 180.
        ParcelZipUtil.setScissor(px, UiDraw.screenHeight - headerBottom - clipH, pw, clipH);
        int currentY = headerBottom + UiDraw.dp(16) - (int)this.scrollOffset;
        int lx = px + padding;
        int innerWidth = pw - padding * 2;
        batch.setColor(titleColor);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, lx, currentY, innerWidth, UiDraw.dp(4));
        batch.setColor(Color.WHITE);
        currentY += UiDraw.dp(16);
        UiDraw.drawLabel(lx, currentY, titleColor, batch, this.armyLabel.text);
        // Recorded in screen space after scrolling, so pressAt hit-tests the slider where it was
        // last drawn.
        this.sliderRowY = currentY += UiDraw.dp(30);
        int rowHeight = UiDraw.dp(56);
        int barHeight = UiDraw.dp(22);
        int sliderX = lx;
        int sliderY = currentY;
        int sliderW = innerWidth;
        int sliderH = barHeight;
        UiDraw.drawFramedRect(batch, sliderX, sliderY, sliderW, sliderH, UiDraw.gaugeBackground, UiDraw.trackColor, UiDraw.dp(1));
        // The fill fraction is (armyPercent-10)/90, so 10% draws an empty bar and 55% a half one;
        // the fill colour shifts from the lighter to the darker red as the value rises.
        float pctFrac = LayoutMath.clampQuotient(this.armyPercent - 10, 90.0f, 1.0f, 0.0f);
        int fillW = (int)((float)sliderW * pctFrac);
        Color cLow = Color.valueOf("d44646ff");
        Color cHigh = Color.valueOf("591616ff");
        batch.setColor(new Color(cLow).lerp(cHigh, pctFrac));
        if (fillW > 0) {
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, sliderX + UiDraw.dp(1), sliderY + UiDraw.dp(1), fillW - UiDraw.dp(2), sliderH - UiDraw.dp(2));
        }
        batch.setColor(Color.WHITE);
        int markerW = UiDraw.dp(14);
        int markerH = sliderH + UiDraw.dp(8);
        // The marker is centred on the end of the fill and kept within the bar's ends.
        int pointerX = Math.max(sliderX - markerW / 2, Math.min(sliderX + sliderW - markerW / 2, sliderX + fillW - markerW / 2));
        int pointerY = sliderY - (markerH - sliderH) / 2;
        UiDraw.drawFramedRect(batch, pointerX, pointerY, markerW, markerH, UiDraw.gaugeMarker, UiDraw.trackColor, UiDraw.dp(1));
        int tickY = sliderY + rowHeight;
        batch.setColor(UiDraw.tickColor);
        // Dashes 8 px long every 14 px; the last one is shortened so it does not run past the bar.
        for (int tx = 0; tx < sliderW; tx += 14) {
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, sliderX + tx, tickY + UiDraw.dp(8), Math.min(8, sliderW - tx), 2);
        }
        batch.setColor(Color.WHITE);
        currentY = tickY + UiDraw.dp(24);
        UiDraw.drawLabel(lx, currentY, titleColor, batch, LanguageManager.translate("dip_ultimatum_demands"));
        CountryState myEarly = GameState.current().playerCountry;
        if (myEarly != null) {
            float infamyRisk;
            // The infamy risk is 0 with no target or no demand; otherwise WarBalance.fundingScore
            // combines the chosen demands with the claimed and total tile counts.
            if (this.targetNation == null || !this.annexSelected && !this.tributeDemanded && !this.leaveAlliance && !this.goldDemanded) {
                infamyRisk = 0.0f;
            } else {
                long tilesClaimedCount = this.demandedTiles != null && !this.demandedTiles.isEmpty() ? this.demandedTiles.size() : 0L;
                infamyRisk = WarBalance.fundingScore(this.annexSelected, this.tributeDemanded, this.leaveAlliance, this.goldDemanded, tilesClaimedCount, this.targetNation.pixels);
            }
            String infamyText = LanguageManager.format("dip_ultimatum_infamy", (int)Math.ceil(infamyRisk), myEarly.getInfamy());
            GlyphLayout layout = UiDraw.glyphLayout;
            layout.setText(UiDraw.labelFont, infamyText);
            // The text turns to the accent colour once current infamy plus the risk reaches 28;
            // its measured width is used to right-align it to the padding.
            Color drawColor = myEarly.getInfamy() + infamyRisk >= 28.0f ? UiDraw.accentColor : titleColor;
            UiDraw.drawLabel(px + pw - padding - (int)layout.width, currentY, drawColor, batch, infamyText);
        }
        currentY += UiDraw.dp(24);
        batch.setColor(Color.WHITE);
        int i = 0;
        int n = this.children.size();
        while (i < n) {
            BaseActor child = this.children.get(i);
            // The two labels are skipped because their text was already drawn directly above.
            if (child != null && child.visible && child != this.titleLabel && child != this.armyLabel) {
                child.draw(batch, 0, 0);
            }
            ++i;
        }
        // Flushing before the scissor is disabled makes the batched child draws obey the clip.
        batch.flush();
        AppSupport.primaryStore.glDisable(3089);
        if (this.maxScroll > 0.0f) {
            int scrollX = px + pw - UiDraw.dp(6);
            int viewportH = clipH - UiDraw.dp(4);
            // The thumb height is viewport times visible over total content, with a minimum of 20
            // dp, and its position follows scrollOffset/maxScroll. Example: clipH 500 and
            // maxScroll 250 give about two thirds of the track.
            int thumbH = Math.max(UiDraw.dp(20), (int)((float)viewportH * ((float)clipH / (this.maxScroll + (float)clipH))));
            int thumbY = headerBottom + UiDraw.dp(2) + (int)((float)(viewportH - thumbH) * (this.scrollOffset / this.maxScroll));
            UiDraw.fillRect(batch, scrollX, headerBottom + UiDraw.dp(2), UiDraw.dp(4), viewportH, UiDraw.tickColor);
            UiDraw.fillRect(batch, scrollX, thumbY, UiDraw.dp(4), thumbH, UiDraw.scrollBarColor);
        }
    }

    /**
     * Always consumes the event by closing the dialog: it hides it and runs closeAction when one
     * is set.
     */
    @Override
    public final boolean isBlocking() {
        this.setVisible(false);
        if (this.closeAction != null) {
            this.closeAction.run();
        }
        return true;
    }

    @Override
    public final boolean onScroll(float y) {
        if (this.visible && this.maxScroll > 0.0f) {
            // The pointer is read in real window pixels and divided by the window-to-UI ratio to
            // get UI coordinates. Only a wheel over the panel scrolls it.
            float scaleX = (float)AppSupport.graphics.getWidth() / (float)UiDraw.screenWidth;
            float scaleY = (float)AppSupport.graphics.getHeight() / (float)UiDraw.screenHeight;
            int sx = (int)(AppSupport.inputHandler.getX() / scaleX);
            int sy = (int)(AppSupport.inputHandler.getY() / scaleY);
            if (sx >= this.x && sx <= this.x + this.width && sy >= this.y && sy <= this.y + this.height) {
                // Each wheel unit scrolls 120, clamped to the range. The buttons follow on the
                // next frame when refreshControls repositions them from scrollOffset.
                this.scrollOffset += y * 120.0f;
                this.scrollOffset = ScalarMath.clamp(this.scrollOffset, 0.0f, this.maxScroll);
                return true;
            }
            return false;
        }
        return false;
    }
}
