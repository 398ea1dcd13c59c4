/*
 * Draws and updates the diplomacy panel for one selected nation: a resource gift block with a
 * percentage slider and a send button, signed gold and resource tribute sliders, and a transient
 * flash message. setSelectedNation swaps the nation and its CountryState and clears scroll,
 * allocation, hover and row state before calling refresh, so the draw methods always read data for
 * the current selection. drawGiftSection reads diplomacyCancelButtonWidth as the gift percentage
 * and saveFileActionRowWidth as the index into RESOURCE_KEYS. drawTributeSlider reads
 * goldTributePercent or resourceTributePercent, where 0 is centred and ±100 puts the knob at an
 * edge. The draw methods compute previews on every call and change no panel fields.
 */
package app.ui;

import common.MouseState;
import common.Strings;
import controls.Button;
import controls.Control;
import controls.ListView;
import editor.Listeners.ClickListener;
import editor.Listeners.DragHandler;
import editor.Listeners.HoverListener;
import editor.Listeners.ReleaseListener;
import app.editor.NationInfo;
import editor.Texts;
import editor.UiKit;
import app.editor.WarManager;
import gfx.SpriteId;
import gfx.Sprites;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.DiplomacyMath;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.ResourceMarket;
import text.Builders;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.k_2;

import java.util.ArrayList;

public final class DiplomacyPanel3 extends HudBase {
    public static final Color TEXT_COLOR = UiKit.TEXT;
    public static final Color MUTED_TEXT_COLOR = UiKit.TEXT_MUTED;
    public static final Color DISABLED_BUTTON_COLOR = UiKit.themed("bfb3a1ff", "56565bff");
    public static final Color GOLD_COLOR = Color.valueOf("d4af37ff");
    public static final Color RESOURCE_COLOR = Color.valueOf("2d6a4fff");
    public static final Color CONFIRM_COLOR = Color.valueOf("1b8a4eff");
    public static final Color FIELD_COLOR = UiKit.themed("ebe0d1ff", "2d2b28ff");

    /**
     * Localisation keys for the giftable resources; drawGiftSection indexes this array with
     * saveFileActionRowWidth and shows "?" for any index outside 0..15.
     */
    public static final String[] RESOURCE_KEYS = new String[]{
            "res_gold", "res_iron", "res_coal", "res_oil",
            "res_wood", "res_rubber", "res_aluminum", "res_uranium",
            "res_copper", "res_steel", "res_fuel", "res_ammo",
            "res_parts", "res_electronics", "res_trucks", "res_consumer_goods"
    };
    public CountryStatsPanel gameScreen;
    public NationInfo selectedNation;
    public CountryState selectedCountry;
    public ClickListener clickListener;
    /**
     * Integer.MIN_VALUE marks "no position" for these hover and press fields;
     * setActionButtonsVisible(false) writes the sentinel back so no stale press survives hidden
     * buttons.
     */
    public int hoverX = Integer.MIN_VALUE;
    public int hoverY = Integer.MIN_VALUE;
    public int pressX = Integer.MIN_VALUE;
    public int pressY = Integer.MIN_VALUE;
    public int pressedButton = Integer.MIN_VALUE;
    /**
     * Compared with the incoming nation's id in setSelectedNation to decide whether resetFilter
     * runs; -1 matches no nation.
     */
    public int selectedNationId = -1;
    public String selectedNationTag = null;
    public boolean compact = false;
    public float fadeProgress = -1.0F;
    public boolean needsLayout = false;
    public boolean showDetails = false;
    /**
     * Signed tribute percentages: positive values draw the bar right of centre (taking), negative
     * values draw it left (giving).
     */
    public int goldTributePercent = 0;
    public int resourceTributePercent = 0;
    public int government2 = 20;
    public int armyConscripts2 = 20;
    public int civilianTechAllocation = 0;
    public int infantryAllocation = 0;
    public final ArrayList<int[]> rowBounds = new ArrayList<>();
    public final ArrayList<WarManager.War> diplomacyPanel = new ArrayList<>();
    public int selectedWarId = -1;
    public int diplomacyDivisionWidth = 0;
    public int listOffset = 0;
    public int activeTab2 = 0;
    /**
     * Used by drawGiftSection as the gift percentage of the available resource (default 25),
     * clamped to 0..100 only when drawing the slider.
     */
    public int diplomacyCancelButtonWidth = 25;
    /**
     * Read by drawGiftSection as the index of the gifted resource in RESOURCE_KEYS.
     */
    public int saveFileActionRowWidth = 0;
    public float diplomacyScrollOffset = 0.0F;
    public float scrollVelocity = 0.0F;
    public String cachedLayoutWidth = null;
    /**
     * Flash message state written by flashMessage (text, the value 2.0, colour) and cleared in
     * setSelectedNation after refresh.
     */
    public String hoverKey = null;
    public float hoverXBuffer = 0.0F;
    public Color hoverXActionRow = UiKit.BORDER;
    public final HoverListener diplomacyAllyButton;
    public final ReleaseListener diplomacyActionsTypeLabel;
    public final DragHandler champion;
    public final ListView contentList;
    public final Button relationsTabButton;
    public final Button tradeTabButton;
    public final Button warTabButton;
    public final Button tributeTabButton;
    public final Button decreaseButton;
    public final Button increaseButton;
    public final Button confirmButton;
    public final Button scrollUpButton;
    public final Button scrollDownButton;
    public final Button acceptButton;
    public final Button declineButton;

    // Gift block: resource selector, percentage slider, preview text and the send button.
    public final void drawGiftSection(k_2 batch, int x, int width, int padding) {
        // Layout stacks top to bottom from the gift row: arrow row with summary, slider 12 scaled
        // px below, preview message, then the send button.
        int top = getGiftRowY();
        int innerWidth = width - padding * 2;
        int left = x + padding;
        int arrowWidth = UiKit.scale(36);
        int arrowHeight = UiKit.scale(36);
        int right = left + innerWidth;
        int nextX = right - arrowWidth;
        int mouseX = MouseState.x;
        int mouseY = MouseState.y;
        // Hover tests are inclusive on every edge, so a pointer exactly on the border counts as
        // inside.
        boolean prevHovered = mouseX >= left && mouseX <= left + arrowWidth && mouseY >= top && mouseY <= top + arrowHeight;
        boolean nextHovered = mouseX >= nextX && mouseX <= nextX + arrowWidth && mouseY >= top && mouseY <= top + arrowHeight;
        Color buttonFill = UiKit.BUTTON_FILL;
        Color border = UiKit.BORDER;
        UiKit.drawPanel(batch, left, top, arrowWidth, arrowHeight, buttonFill, border, UiKit.scale(2));
        if (prevHovered) {
            // A 15% black overlay inset by 2 scaled px darkens the hovered arrow; the tint is
            // reset to opaque white so later draws are not darkened.
            batch.G(0.0F, 0.0F, 0.0F, 0.15F);
            Sprites.get(SpriteId.PIXEL).draw(batch, UiKit.scale(2) + left, UiKit.scale(2) + top, arrowWidth - UiKit.scale(4), arrowHeight - UiKit.scale(4));
            batch.G(1.0F, 1.0F, 1.0F, 1.0F);
        }
        int halfArrow = arrowWidth / 2;
        int centerY = arrowHeight / 2 + top;
        Color textColor = TEXT_COLOR;
        UiKit.drawTextCentered(left + halfArrow, centerY, textColor, batch, "<");
        UiKit.drawPanel(batch, nextX, top, arrowWidth, arrowHeight, buttonFill, border, UiKit.scale(2));
        if (nextHovered) {
            batch.G(0.0F, 0.0F, 0.0F, 0.15F);
            Sprites.get(SpriteId.PIXEL).draw(batch, UiKit.scale(2) + nextX, UiKit.scale(2) + top, arrowWidth - UiKit.scale(4), arrowHeight - UiKit.scale(4));
            batch.G(1.0F, 1.0F, 1.0F, 1.0F);
        }
        UiKit.drawTextCentered(nextX + halfArrow, centerY, textColor, batch, ">");
        long available = getSelectedResourceAmount();
        // Gift amount is the percentage of the available stock, truncated toward zero: 25% of 1000
        // gives 250, while 25% of 3 gives 0.75 and so 0, which blocks sending.
        long giftAmount = (long) (diplomacyCancelButtonWidth / 100.0 * available);
        int resourceIndex = saveFileActionRowWidth;
        String resourceName;
        // Both bounds are checked so a negative or too large index shows "?" instead of throwing.
        if (resourceIndex >= 0) {
            String[] keys = RESOURCE_KEYS;
            if (resourceIndex < keys.length) {
                resourceName = LanguageManager.translate(keys[resourceIndex]);
            } else {
                resourceName = "?";
            }
        } else {
            resourceName = "?";
        }
        // Builds the summary as "Name: available (p%)" and appends " = amount" only when the
        // percentage is above zero, e.g. "Iron: 1000 (25% = 250)".
        StringBuilder builder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(resourceName, ": ").append(UiKit.formatNumber(available))
                .append(" (");
        String percentText = Strings.appendInt(diplomacyCancelButtonWidth, "%", builder);
        String summary = com.esotericsoftware.kryonet.a_2.h(diplomacyCancelButtonWidth > 0
                ? Builders.appendLong(giftAmount, com.badlogic.gdx.scenes.scene2d.actions.a_2.b(percentText, " = ")) : percentText, ")");
        int labelX = UiKit.scale(8) + (left + arrowWidth);
        int labelWidth = nextX - labelX - UiKit.scale(8);
        UiKit.drawPanel(batch, labelX, top, labelWidth, arrowHeight, FIELD_COLOR, border, UiKit.scale(1));
        // The summary and the slider label draw at 0.8 scale; the scale is set back to 1.0
        // afterwards because the font is shared through UiKit.
        UiKit.font.getData().setScale(0.8F, 0.8F);
        UiKit.drawTextCentered(labelWidth / 2 + labelX, centerY, textColor, batch, summary);
        UiKit.font.getData().setScale(1.0F, 1.0F);
        int sliderY = UiKit.scale(12) + (top + arrowHeight);
        int sliderHeight = UiKit.scale(16);
        UiKit.font.getData().setScale(0.8F, 0.8F);
        StringBuilder percentBuilder = new StringBuilder();
        String percentLabel = Strings.appendInt(diplomacyCancelButtonWidth, "%", percentBuilder);
        GlyphLayout layout = UiKit.glyphLayout;
        layout.setText(UiKit.font, percentLabel);
        // The track starts after the measured percent label plus 8 scaled px, so its width shrinks
        // as the label grows from "5%" to "100%".
        int percentWidth = (int) layout.width;
        int percentSpace = UiKit.scale(8) + percentWidth;
        UiKit.drawText(left, sliderHeight / 2 + sliderY - UiKit.scale(2), textColor, batch, percentLabel);
        int trackX = UiKit.scale(4) + (left + percentSpace);
        int trackWidth = innerWidth - percentSpace - UiKit.scale(8);
        int percent = diplomacyCancelButtonWidth;
        UiKit.drawPanel(batch, trackX, sliderY, trackWidth, sliderHeight, UiKit.TRACK, border, UiKit.scale(1));
        float trackWidthF = trackWidth;
        // Fill width is the clamped percentage of the track: 25% of a 300 px track fills 75 px;
        // the fill is skipped at 0 and inset by 1 scaled px on each side.
        int fillWidth = (int) (Math.max(0, Math.min(100, percent)) / 100.0F * trackWidthF);
        if (fillWidth > 0) {
            batch.H(CONFIRM_COLOR);
            Sprites.get(SpriteId.PIXEL).draw(batch, UiKit.scale(1) + trackX, UiKit.scale(1) + sliderY, fillWidth - UiKit.scale(2), sliderHeight - UiKit.scale(2));
            batch.H(Color.WHITE);
        }
        int knobWidth = UiKit.scale(10);
        int knobHeight = UiKit.scale(20);
        // The knob is centred horizontally on the fill end and vertically on the track: a 20 px
        // knob over a 16 px track starts 2 px above it (before scaling).
        UiKit.drawPanel(batch, trackX + (int) (Math.max(0, Math.min(100, percent)) / 100.0F * trackWidthF) - knobWidth / 2, sliderY - (knobHeight - sliderHeight) / 2, knobWidth,
                knobHeight, UiKit.KNOB, border, UiKit.scale(1));
        UiKit.font.getData().setScale(1.0F, 1.0F);
        int messageY = UiKit.scale(10) + (sliderY + sliderHeight);
        int lineHeight = getSmallLineHeight();
        int messageSpace = UiKit.scale(8) + lineHeight;
        Color mutedColor = MUTED_TEXT_COLOR;
        GameState state = GameState.getInstance();
        CountryState player = state.player;
        CountryState target;
        int relationGain;
        int influenceGain;
        long cost;
        String message;
        int giftCooldownRemaining;
        // Costs and gains are computed only when both the player and the selected country exist;
        // setSelectedNation sets selectedNation and selectedCountry together, so
        // selectedNation.tag is read here alongside selectedCountry.
        if (player != null && (target = this.selectedCountry) != null) {
            cost = DiplomacyMath.giftCost(player, target);
            giftCooldownRemaining = player.giftCooldownRemaining(selectedNation.tag, state.currentTurn);
            long value = DiplomacyMath.giftValue(getSelectedResourceKey(), giftAmount, ResourceMarket.getInstance());
            int influence = this.selectedCountry.getInfluence(player.getName());
            relationGain = DiplomacyMath.relationGain(value, this.selectedCountry);
            influenceGain = DiplomacyMath.influenceGain(influence, value, this.selectedCountry);
            // Message priority: cooldown first, then a diplomacy point shortage, then a zero
            // amount (no message), then the preview when any gain is positive, otherwise a "too
            // small" warning.
            if (giftCooldownRemaining > 0) {
                message = LanguageManager.format("dip_gift_cooldown", String.valueOf(giftCooldownRemaining));
                textColor = UiKit.WARNING;
            } else if (player.getDiplomacyPoints() < cost) {
                message = LanguageManager.format("dip_gift_need_dp", UiKit.formatNumber(cost));
                textColor = UiKit.ERROR;
            } else if (giftAmount <= 0L) {
                textColor = mutedColor;
                message = "";
            } else if (relationGain > 0 || influenceGain > 0) {
                message = LanguageManager.format("dip_gift_preview", String.valueOf(relationGain), String.valueOf(influenceGain),
                        UiKit.formatNumber(cost));
            } else {
                message = LanguageManager.translate("dip_gift_too_small");
                textColor = UiKit.WARNING;
            }
        } else {
            // With no player or target every gain and cost is zero, so the last clause of canSend
            // stays false and the button draws disabled.
            textColor = mutedColor;
            influenceGain = 0;
            relationGain = 0;
            giftCooldownRemaining = 0;
            message = "";
            cost = 0L;
        }
        if (!message.isEmpty()) {
            UiKit.drawTextBlock(left, messageY, textColor, batch, UiKit.wrapText(UiKit.smallFont, message, innerWidth));
        }
        int buttonRowY = messageY + messageSpace;
        int buttonY = UiKit.scale(6) + buttonRowY;
        int buttonHeight = UiKit.scale(44);
        // canSend repeats every check behind the message so the button is enabled only when no
        // warning or error would be shown and the amount is positive.
        boolean canSend = diplomacyCancelButtonWidth > 0 && giftAmount > 0L && selectedNation != null && giftCooldownRemaining == 0 && player != null
                && player.getDiplomacyPoints() >= cost && (relationGain > 0 || influenceGain > 0);
        Color buttonColor = canSend ? CONFIRM_COLOR : DISABLED_BUTTON_COLOR;
        Color labelColor = canSend ? Color.WHITE : mutedColor;
        // Hover highlight is applied only to an enabled button, so a disabled button never reacts
        // to the pointer.
        boolean sendHovered = canSend && (mouseX >= left && mouseX <= right && (mouseY >= buttonY && mouseY <= buttonY + buttonHeight));
        UiKit.drawPanel(batch, left, buttonY, innerWidth, buttonHeight, buttonColor, border, UiKit.scale(2));
        if (sendHovered) {
            batch.G(0.0F, 0.0F, 0.0F, 0.15F);
            Sprites.get(SpriteId.PIXEL).draw(batch, UiKit.scale(4) + left, UiKit.scale(4) + buttonY, innerWidth - UiKit.scale(8), buttonHeight - UiKit.scale(8));
            // The highlight brightens each channel by 1.4 capped at 1.0 (0.5 becomes 0.7, 0.8
            // becomes 1.0) and draws it as a 2 px line near the button's bottom edge.
            Color highlight = new Color(Math.min(buttonColor.r * 1.4F, 1.0F), Math.min(buttonColor.g * 1.4F, 1.0F),
                    Math.min(buttonColor.b * 1.4F, 1.0F), 1.0F);
            batch.G(highlight.r, highlight.g, highlight.b, 1.0F);
            Sprites.get(SpriteId.PIXEL).draw(batch, UiKit.scale(4) + left, buttonY + buttonHeight - UiKit.scale(3), innerWidth - UiKit.scale(8), UiKit.scale(2));
            batch.G(1.0F, 1.0F, 1.0F, 1.0F);
        }
        String sendLabel = LanguageManager.translate("dip_send_gift");
        UiKit.drawTextCentered(innerWidth / 2 + left, buttonHeight / 2 + buttonY, labelColor, batch, sendLabel);
    }

    public final void setSelectedNation(NationInfo nation) {
        // The old offset is kept before the fields are zeroed so adjustScroll receives it, and the
        // call runs only when there was a non-zero offset.
        float scroll = diplomacyScrollOffset;
        diplomacyScrollOffset = 0.0F;
        scrollVelocity = 0.0F;
        if (scroll != 0.0F) this.adjustScroll(0, (int) scroll);
        CountryStatsPanel panel = gameScreen;
        if (panel != null) panel.setVisible(false);
        // Row bounds and allocation values belong to the previous nation, so they are cleared
        // before the new one is stored.
        rowBounds.clear();
        infantryAllocation = 0;
        diplomacyDivisionWidth = 0;
        civilianTechAllocation = 0;
        this.selectedNation = nation;
        // The filter is reset when the selection is cleared (passing -1) or the id changes;
        // reselecting the same nation keeps it.
        if (nation == null || selectedNationId != nation.id) resetFilter(nation != null ? nation.id : -1);
        if (nation != null) {
            // The country is looked up by the nation's tag in GameState's countries.
            this.selectedCountry = ((CountryState) GameState.getInstance().countries.get(nation.tag));
            String previousTag = this.selectedNationTag;
            // Hover state is reset only when a previous tag existed and differs from the new one;
            // clearing the selection always resets it.
            if (previousTag != null && !nation.tag.equals(previousTag)) resetHover();
        } else {
            this.selectedCountry = null;
            resetHover();
        }

        // refresh runs before the flash message is cleared, so any message set during refresh is
        // also removed.
        this.refresh();
        hoverKey = null;
        hoverXBuffer = 0.0F;
    }

    public final void setActionButtonsVisible(boolean visible) {
        // Each button is null-checked before its visibility is set.
        Control decrease = decreaseButton;
        if (decrease != null) decrease.visible = visible;
        Control increase = increaseButton;
        if (increase != null) increase.visible = visible;
        Control confirm = confirmButton;
        if (confirm != null) confirm.visible = visible;
        if (!visible) {
            hoverX = Integer.MIN_VALUE;
            hoverY = Integer.MIN_VALUE;
            pressX = Integer.MIN_VALUE;
            pressY = Integer.MIN_VALUE;
            pressedButton = Integer.MIN_VALUE;
        }
    }

    @Override
    public final int getPanelWidth() {
        // In compact mode the width is capped at 200 scaled px; a smaller panelWidth passes
        // through unchanged.
        return compact ? Math.min(UiKit.scale(200), panelWidth) : panelWidth;
    }

    /**
     * Returns y plus a fixed block height, so callers can stack the gold and resource sliders
     * whether or not a note is drawn.
     */
    public final int drawTributeSlider(k_2 batch, int x, int y, int width, boolean gold, CountryState player) {
        int percent = gold ? goldTributePercent : resourceTributePercent;
        String percentText = Texts.join(percent, "%");
        int percentWidth = UiKit.textWidth(UiKit.font, percentText);
        String label = LanguageManager.translate(gold ? "dip_tribute_gold_label" : "dip_tribute_res_label");
        // The label is ellipsized to the width left after the right-aligned percent text and a 10
        // scaled px gap.
        String fittedLabel = ellipsize(width - percentWidth - UiKit.scale(10), label, false);
        Color textColor = TEXT_COLOR;
        UiKit.drawText(x, y, textColor, batch, fittedLabel);
        UiKit.drawValue(x + width - percentWidth, y, textColor, batch, percentText);
        int labelBottom = getLineHeight() + y;
        int barY = UiKit.scale(4) + labelBottom;
        int barHeight = UiKit.scale(14);
        Color barColor = gold ? GOLD_COLOR : RESOURCE_COLOR;
        Color trackColor = UiKit.TRACK;
        Color border = UiKit.BORDER;
        UiKit.drawPanel(batch, x, barY, width, barHeight, trackColor, border, UiKit.scale(1));
        int center = width / 2;
        float widthF = width;
        // The bar spans -100..100 over the full width, so a fill covers |percent|/200 of it: 50%
        // on a 200 px bar fills 50 px right of the 100 px centre, and the knob sits at 150 px.
        int fillWidth = (int) (Math.abs(percent) / 200.0F * widthF);
        batch.H(barColor);
        // The bar grows right from the centre for positive values and left for negative ones.
        if (percent > 0) {
            Sprites.get(SpriteId.PIXEL).draw(batch, x + center, UiKit.scale(1) + barY, fillWidth - UiKit.scale(1), barHeight - UiKit.scale(2));
        } else if (percent < 0) {
            Sprites.get(SpriteId.PIXEL).draw(batch, center + x - fillWidth, UiKit.scale(1) + barY, fillWidth - UiKit.scale(1), barHeight - UiKit.scale(2));
        }
        batch.H(Color.WHITE);
        int knobWidth = UiKit.scale(10);
        int knobHeight = UiKit.scale(16);
        UiKit.drawPanel(batch, (int) ((percent + 100) / 200.0F * widthF) + x - knobWidth / 2, barY - (knobHeight - barHeight) / 2, knobWidth, knobHeight, UiKit.KNOB, border,
                UiKit.scale(1));
        Color noteColor = MUTED_TEXT_COLOR;
        String note = "";
        CountryState target;
        if (gold && (target = this.selectedCountry) != null) {
            // Integration level is clamped to 0..4 and adds 5% per level, giving a multiplier from
            // 1.0 to 1.2.
            float integrationBonus = Math.min(4, Math.max(0, target.getIntegrationLevel())) * 0.05F + 1.0F;
            if (percent > 0) {
                // Positive gold tribute previews the target's non-negative income times the
                // percentage and the bonus, rounded up: 50% of 1000 at level 4 gives 600.
                note = LanguageManager.format("dip_tribute_flow",
                        UiKit.formatNumber((long) Math.ceil(percent / 100.0F * Math.max(0L, this.selectedCountry.getDynamicGoldIncomePerSec()) * integrationBonus)));
                noteColor = UiKit.GAIN;
            } else if (percent < 0) {
                // Negative gold tribute previews a subsidy from the player's own non-negative
                // income with no integration bonus, rounded up.
                note = LanguageManager.format("dip_tribute_subsidy",
                        UiKit.formatNumber((long) Math.ceil(-percent / 100.0F * Math.max(0L, player.getDynamicGoldIncomePerSec()))));
                noteColor = UiKit.LOSS;
            }
        } else if (!gold) {
            // Resource tribute shows only a sign-based note with no computed amount.
            if (percent > 0) {
                note = LanguageManager.translate("dip_tribute_res_take");
                noteColor = UiKit.GAIN;
            } else if (percent < 0) {
                note = LanguageManager.translate("dip_tribute_res_give");
                noteColor = UiKit.LOSS;
            }
        }
        if (!note.isEmpty()) {
            String wrapped = UiKit.wrapText(UiKit.smallFont, note, widthF);
            // The note starts 18 scaled px below the bar top, 4 px under the bar's 14 px height.
            int noteY = UiKit.scale(14) + barY;
            UiKit.drawTextBlock(x, UiKit.scale(4) + noteY, noteColor, batch, wrapped);
        }
        return getTributeBlockHeight() + y;
    }

    /**
     * Stores the message text, the value 2.0 and the colour in the hover fields, replacing any
     * earlier flash; setSelectedNation clears the text and the 2.0 value.
     */
    public final void flashMessage(String message, Color color) {
        hoverKey = message;
        hoverXBuffer = 2.0F;
        this.hoverXActionRow = color;
    }
}
