/*
 * Handles touches on a diplomacy window and draws its header row. pressAt tests a touch against
 * regions in a fixed order and stops at the first match: the compact window, the header and its
 * corner button, the slider rows for the player's own country or a puppet, the gift slider, the
 * resource arrows and send button, then scrolling in the body, and finally HudBase. Row positions
 * come from fields such as armyBoxY, nuclearRowY and armyRowX, and from the cost and invest
 * bounds, so those must match the drawn layout when a touch arrives. A gift is checked for war,
 * amount, cooldown, diplomacy points and value before a SendGiftAction is forwarded. The remaining
 * methods read game state to give display ratios.
 */
package app.ui;

import app.core.Align;
import app.editor.InputActionForwarderAlt;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.game.SoundManager;
import app.util.LayoutMath;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.k_2;
import java.util.HashSet;
import ru.nortarex.david.cgs.game.CountryRanking;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.ResourceMarket;
import ru.nortarex.david.cgs.game.WarBalance;
import ru.nortarex.david.cgs.game.actions.SendGiftAction;
import ui.cell.BaseActor;
import ui.cell.TextButton;

/** Diplomacy panel: header row, slider and gift touch handling. */
public final class DiplomacyPanel3 extends HudBase {
    /**
     * Fill color of the header box and color of its "+" glyph; it is read from UiDraw when the
     * class loads.
     */
    public static final Color ACTIVE_COLOR = UiDraw.activeColor;
    /**
     * Sixteen resource identifiers that the ◄/► arrows cycle through, and resourceIndex wraps over
     * this array's length.
     */
    public static final String[] RESOURCE_NAMES = {
        "gold", "iron", "coal", "oil", "timber", "rubber", "aluminum", "uranium",
        "copper", "steel", "fuel", "ammo", "mechParts", "electronics", "trucks", "consumerGoods"
    };
    /**
     * Translation keys for the resource label in the gift-sent message, looked up with the same
     * resourceIndex, so entries must stay aligned one for one with RESOURCE_NAMES.
     */
    public static final String[] RESOURCE_KEYS = {
        "res_gold", "res_iron", "res_coal", "res_oil", "res_wood", "res_rubber",
        "res_aluminum", "res_uranium", "res_copper", "res_steel", "res_fuel",
        "res_ammo", "res_parts", "res_electronics", "res_trucks", "res_consumer_goods"
    };

    /**
     * Gift recipient: its targetId goes into SendGiftAction and the cooldown check, and its
     * colorId into the war check and the member-count lookup.
     */
    public NationInfo selectedNation;
    /**
     * Country whose panel is shown; when null, no row or slider is hit-tested. Its name is
     * compared with the player's to choose the own-slider layout or the puppet layout.
     */
    public CountryState country;
    public CountryRanking cityData;

    // Forwards commands through the action pipeline
    public InputActionForwarderAlt actionHandler;

    public boolean dirty;
    public int barTopMin = Integer.MIN_VALUE;
    public int defaultTier = 1;
    public String title = null;
    /**
     * Passed with the selected nation's colorId to warManager.hasBorder before a gift is sent.
     */
    public int targetId = -1;
    /**
     * Only its size is read here, against the nation's member count in getContributorRatio.
     */
    public final HashSet contributors = new HashSet<>();
    public String caption = null;
    public boolean compact = false;
    /**
     * Set when a header touch starts a window drag; cleared when a compact window is expanded.
     */
    public boolean clickPending = false;
    /**
     * Offset of the finger from the panel origin at the moment the header was pressed.
     */
    public int dragOffsetX = 0;
    public int dragOffsetY = 0;
    /**
     * Code of the last row hit in pressAt: 3 to 8 for own sliders, 1 and 2 for puppet rows, 10 for
     * the gift slider.
     */
    public int selectedSlot = 0;
    /**
     * Position of the last touch that hit a row; stays -1 until one does.
     */
    public float mouseX = -1.0F;
    public float mouseY = -1.0F;
    public boolean touchHeld = false;

    // Slider drag state
    public boolean draggingTaxation = false;
    public boolean draggingArtillery = false;
    public boolean draggingArtilleryBudget = false;
    public boolean draggingScience = false;
    public boolean draggingMilitary = false;
    public boolean draggingNuclear = false;

    // Slider values
    public int taxRate = 50;
    public int artilleryLimit = 0;
    public int artilleryBudget = 20;
    public int scienceRate = 20;
    /**
     * Holds the military slider's value, which is recorded as the drag origin when that row is
     * pressed.
     */
    public int maxIconHeight = 50;
    /**
     * Holds the value of the nuclear-row slider, which is set through setPolice.
     */
    public int barWidth = 50;

    /**
     * Top of the nuclear slider row; that row is hit-tested only while this is above 0 and the
     * player's reactor level is above 0.
     */
    public int nuclearRowY = 0;
    /**
     * Top of the first of the five own-country slider rows used when dragHandle is 0.
     */
    public int armyBoxY = 0;
    public long lastUpdateTime = 0L;
    /**
     * Compared with screenY as the top of the single military row used when dragHandle is not 0;
     * it must be above 0 for that row to be hit.
     */
    public int armyRowX = 0;
    public int lastTouchX = 0;
    public int lastTouchY = 0;
    public int cellIndex = 0;
    /**
     * A value of 0 selects the layout with five rows plus the nuclear row; any other value leaves
     * only the military row.
     */
    public int dragHandle = 0;
    public int hoverIndex = 0;
    public int cooldownFrames = 0;
    public int dealX = 0;
    public int dealWidth = 0;
    public int buttonX = 0;
    public int buttonWidth = 0;
    public int buttonHeight = 0;
    public int animStep = 0;
    /**
     * Gates every gift control in pressAt: the slider, the resource arrows and the send button.
     */
    public boolean confirmed = false;
    public boolean draggingSocial = false; // dragging giftAmount slider
    public int giftAmount = 25; // percent of selected resource stockpile
    /**
     * Touch x and slider value captured when a slider drag starts, as the reference point for
     * later movement.
     */
    public int dragOriginX = 0;
    public float dragOriginValue = 0.0F;
    /**
     * Index shared by RESOURCE_NAMES and RESOURCE_KEYS; the arrows keep it within 0..15 by
     * wrapping.
     */
    public int resourceIndex = 0;
    /**
     * Touches in the body start scrolling only while this is above 0.
     */
    public float maxScroll = 0.0F;
    public float scrollVelocity = 0.0F;
    public boolean expanded = false;
    /**
     * Receives the screen y where a scroll touch in the body began; -1 until that happens.
     */
    public int activeTab = -1;
    public String tooltipText = null;
    public int elapsed = 0;

    public final TextButton btnUp;
    public final TextButton btnDown;
    public final TextButton buttonQuit;
    public final TextButton btnFilter;
    public final TextButton btnLeft;
    public final TextButton btnRight;
    public final TextButton btnAction;
    public final TextButton supportButton;
    public final TextButton btnClose;

    /**
     * Returns true when the touch is consumed. The order of the checks matters, because each
     * region returns as soon as it matches.
     */
    @Override
    public final boolean pressAt(int screenX, int screenY) {
        // Gift controls require this button, and the gift slider counts as a hit row only while
        // the button is also visible.
        BaseActor va = supportButton;
        // A hidden panel refuses the touch before anything is recorded, so lastTouchX and
        // lastTouchY reflect only visible presses.
        if(!visible) return false;
        lastTouchX = screenX;
        lastTouchY = screenY;

        // Window bounds for all hit checks
        int wx = x, wy = y, ww = getWidth();

        // Compact mode: tap to expand
        if(compact) {
            // Any tap inside the whole window expands it and clears pending drag and scroll state.
            // A tap outside returns false so other actors can take it.
            if(screenX >= wx && screenX <= wx + ww && screenY >= wy && screenY <= getHeight() + wy) {
                compact = false;
                clickPending = false;
                expanded = false;
                return true;
            }
            return false;
        }

        int titleH = UiDraw.scale(32);
        // The header is the title band plus a 44px band, both scaled; at scale 1 it covers 76px
        // below wy.
        int headerH = titleH + UiDraw.scale(44);

        // Header: the corner button swallows the tap, the rest starts a window drag
        if(screenX >= wx && screenX <= wx + ww && screenY >= wy && screenY <= wy + headerH) {
            // The corner button is sized and placed exactly like the "+" box in drawHeader, so the
            // two must change together. A touch on it is consumed without starting a drag.
            int arrowS = UiDraw.scale(28), arrowX = wx + ww - arrowS - UiDraw.scale(8), arrowY = wy + UiDraw.scale(8);
            if(screenX >= arrowX && screenX <= arrowX + arrowS && screenY >= arrowY && screenY <= arrowY + arrowS) return true;
            clickPending = true;
            // The offset is kept so the window can follow the finger with the grabbed point held
            // fixed.
            dragOffsetX = screenX - x;
            dragOffsetY = screenY - y;
            return true;
        }

        // Row under the touch: 3..8 own sliders, 1/2 puppet rows, 10 gift slider
        int reach;
        // Without a country there are no rows, and the touch falls through to the later checks.
        if(country == null) reach = 0;
        else {
            GameState state = GameState.current();
            int iconSize = UiDraw.scale(32);
            // Rows span the window width minus an icon-sized inset on each side.
            int touchX = wx + iconSize;
            int touchW = getWidth() - iconSize * 2;
            UiDraw.scale(28);

            if(country.getName().equals(state.player.getName())) {
                // Each row is a 56px slider plus a 16px gap
                int rowH = UiDraw.scale(56);
                // Example at scale 1 with armyBoxY 100: rows start at 100, 172, 244, 316 and 388,
                // and each is hit for y in [top, top+56). A y of 160 lies in a gap and falls
                // through.
                int rowSpacing = UiDraw.scale(16) + rowH;
                if(dragHandle == 0) {
                    int r0 = armyBoxY;
                    int r1 = r0 + rowSpacing;
                    int r2 = r1 + rowSpacing;
                    int r3 = r2 + rowSpacing;
                    int r4 = r3 + rowSpacing;

                    if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r0 && screenY < r0 + UiDraw.scale(56)) reach = 3;
                    else if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r1 && screenY < r1 + UiDraw.scale(56)) reach = 4;
                    else if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r2 && screenY < r2 + UiDraw.scale(56)) reach = 5;
                    else if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r3 && screenY < r3 + UiDraw.scale(56)) reach = 6;
                    else if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r4 && screenY < r4 + UiDraw.scale(56)) reach = 7;
                    else if(nuclearRowY > 0 && state.player.nuclearReactorLevel > 0 && screenX >= touchX && screenX <= touchX + touchW && screenY >= nuclearRowY && screenY < nuclearRowY + UiDraw.scale(56)) reach = 8;
                    else reach = 0;
                } else {
                    // Alternate layout with only the military row at armyRowX, which reports slot
                    // 7 like r4 does.
                    if(armyRowX > 0 && screenX >= touchX && screenX <= touchX + touchW && screenY >= armyRowX && screenY < armyRowX + UiDraw.scale(56)) reach = 7;
                    else reach = 0;
                }
            } else if(country.getPuppetMasterName() != null && country.getPuppetMasterName().equals(state.player.getName())) {
                // getInfoBounds gives [left, width]. Each puppet row's band runs from hpH above
                // its y to 2*hpH below it; for example relY 200 and hpH 14 give y from 186 up to
                // 227.
                int[] bounds = getInfoBounds();
                int hpH = UiDraw.scale(14);
                int relY = computeRowY(true), barY = computeRowY(false);
                if(relY > 0 && screenX >= bounds[0] && screenX <= bounds[0] + bounds[1] && screenY >= relY - hpH && screenY < hpH * 2 + relY) reach = 1;
                else if(barY > 0 && screenX >= bounds[0] && screenX <= bounds[0] + bounds[1] && screenY >= barY - hpH && screenY < hpH * 2 + barY) reach = 2;
                else if(confirmed && va != null && va.visible) {
                    int cY = getCostY();
                    int resY = cY + UiDraw.scale(36) + UiDraw.scale(12);
                    int btnH = UiDraw.scale(16);
                    int margin = UiDraw.scale(8);
                    int[] investBounds = getInvestBounds();
                    int bx = investBounds[0], bw = investBounds[1];
                    // The hit box is padded by the margin on every side; with margin 8 it spans x
                    // from bx-8 to bx+bw+8.
                    if(screenX >= bx - margin && screenX <= bx + bw + margin && screenY >= resY - margin && screenY <= resY + btnH + margin) reach = 10;
                    else reach = 0;
                } else reach = 0;
            } else reach = 0;
        }
        // A hit row is recorded and the touch consumed, returning before the drag-start code
        // below.
        if(reach != 0) {
            mouseX = screenX;
            mouseY = screenY;
            selectedSlot = reach;
            return true;
        }

        // Start dragging the own slider under the touch
        if(country != null) {
            GameState state = GameState.current();
            int iconSize = UiDraw.scale(32);
            int touchX = wx + iconSize;
            int touchW = getWidth() - iconSize * 2;
            UiDraw.scale(28);

            if(country.getName().equals(state.player.getName())) {
                int rowH = UiDraw.scale(56);
                int rowSpacing = UiDraw.scale(16) + rowH;
                if(dragHandle == 0) {
                    int r0 = armyBoxY;
                    int r1 = r0 + rowSpacing;
                    int r2 = r1 + rowSpacing;
                    int r3 = r2 + rowSpacing;
                    int r4 = r3 + rowSpacing;

                    // Row 0 passes true to setTaxOrConsumption and records taxRate; row 1 passes
                    // false and records artilleryLimit.
                    if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r0 && screenY < r0 + UiDraw.scale(56)) {
                        draggingTaxation = true;
                        int[] bounds = getBounds();
                        setTaxOrConsumption(screenX, bounds[0], bounds[1], true);
                        dragOriginX = screenX;
                        dragOriginValue = taxRate;
                        return true;
                    }
                    if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r1 && screenY < r1 + UiDraw.scale(56)) {
                        draggingArtillery = true;
                        int[] bounds = getBounds();
                        setTaxOrConsumption(screenX, bounds[0], bounds[1], false);
                        dragOriginX = screenX;
                        dragOriginValue = artilleryLimit;
                        return true;
                    }
                    if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r2 && screenY < r2 + UiDraw.scale(56)) {
                        draggingArtilleryBudget = true;
                        int[] bounds = getBounds();
                        setSocialPercent(screenX, bounds[0], bounds[1]);
                        dragOriginX = screenX;
                        dragOriginValue = artilleryBudget;
                        return true;
                    }
                    if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r3 && screenY < r3 + UiDraw.scale(56)) {
                        draggingScience = true;
                        int[] bounds = getBounds();
                        setScience(screenX, bounds[0], bounds[1]);
                        dragOriginX = screenX;
                        dragOriginValue = scienceRate;
                        return true;
                    }
                    if(screenX >= touchX && screenX <= touchX + touchW && screenY >= r4 && screenY < r4 + UiDraw.scale(56)) {
                        draggingMilitary = true;
                        int[] bounds = getBounds();
                        setMilitary(screenX, bounds[0], bounds[1]);
                        dragOriginX = screenX;
                        dragOriginValue = maxIconHeight;
                        return true;
                    }
                    if(nuclearRowY > 0 && state.player.nuclearReactorLevel > 0 && screenX >= touchX && screenX <= touchX + touchW && screenY >= nuclearRowY && screenY < nuclearRowY + UiDraw.scale(56)) {
                        draggingNuclear = true;
                        int[] bounds = getBounds();
                        setPolice(screenX, bounds[0], bounds[1]);
                        dragOriginX = screenX;
                        dragOriginValue = barWidth;
                        return true;
                    }
                } else {
                    if(armyRowX > 0 && screenX >= touchX && screenX <= touchX + touchW && screenY >= armyRowX && screenY < armyRowX + UiDraw.scale(56)) {
                        draggingMilitary = true;
                        int[] bounds = getBounds();
                        setMilitary(screenX, bounds[0], bounds[1]);
                        dragOriginX = screenX;
                        dragOriginValue = maxIconHeight;
                        return true;
                    }
                }
            }
        }

        // Gift amount slider
        if(confirmed && va != null) {
            int cY = getCostY();
            int resY = cY + UiDraw.scale(36) + UiDraw.scale(12);
            int btnH = UiDraw.scale(16);
            int margin = UiDraw.scale(8);
            int[] investBounds = getInvestBounds();
            int bx = investBounds[0], bw = investBounds[1];
            if(screenX >= bx - margin && screenX <= bx + bw + margin && screenY >= resY - margin && screenY <= resY + btnH + margin) {
                draggingSocial = true;
                setInfluencePercent(screenX, bx, bw);
                dragOriginX = screenX;
                dragOriginValue = giftAmount;
                return true;
            }
        }

        if(confirmed && confirmed && va != null) {
            // Gift layout: 36px arrows at each end of the cost row, and a 44px send button that
            // starts 80 scaled px below cY (36 + 12 + 16 + 16).
            int sideW = UiDraw.scale(32);
            int bx = this.x + sideW, bw = getWidth() - sideW * 2, cY = getCostY();
            int arrowW2 = UiDraw.scale(36), rowH2 = UiDraw.scale(36);
            SoundManager.SoundEffect clickSnd = SoundManager.SoundEffect.BUTTON_CLICK;

            // Resource selection: ◄ / ►
            if(screenX >= bx && screenX <= bx + arrowW2 && screenY >= cY && screenY <= cY + rowH2) {
                // Stepping back from index 0 wraps to the last resource.
                resourceIndex--; if(resourceIndex < 0) resourceIndex = RESOURCE_NAMES.length - 1;
                SoundManager.getInstance().play(clickSnd); return true;
            }
            if(screenX >= bx + bw - arrowW2 && screenX <= bx + bw && screenY >= cY && screenY <= cY + rowH2) {
                // Stepping past the last resource wraps to index 0.
                resourceIndex++; if(resourceIndex >= RESOURCE_NAMES.length) resourceIndex = 0;
                SoundManager.getInstance().play(clickSnd); return true;
            }
            // Send button at bottom
            int selY = cY + rowH2 + UiDraw.scale(12), sendY = selY + UiDraw.scale(16) + UiDraw.scale(16), sendH = UiDraw.scale(44);
            if(screenX >= bx && screenX <= bx + bw && screenY >= sendY && screenY <= sendY + sendH) {
                if(selectedNation != null && country != null) {
                    GameState gs = GameState.current();
                    // The gift is refused while hasBorder reports true for targetId and the
                    // nation's colorId; no other check runs in that case.
                    boolean atWar = gs.warManager.hasBorder(targetId, selectedNation.colorId);
                    SoundManager.SoundEffect deniedS = SoundManager.SoundEffect.DENIED;
                    if(atWar) {
                        showMessage(LanguageManager.translate("dip_war_status"), Color.RED); SoundManager.getInstance().play(deniedS);
                    } else {
                        double fillR = getResourceAmount();
                        // The amount is giftAmount percent of the stockpile, truncated: 25% of
                        // 1000 gives 250, while 25% of 3 gives 0 and is refused as nothing to
                        // send.
                        long amt = (long)(giftAmount / 100.0 * fillR);
                        if (amt <= 0 || giftAmount <= 0) { showMessage(LanguageManager.translate("dip_msg_nothing_to_send"), Color.RED); SoundManager.getInstance().play(deniedS); return true; }
                        CountryState self = gs.player;
                        // The cooldown, diplomacy-point and value checks run only when a player
                        // exists. Each refusal shows a red message, plays the denied sound and
                        // consumes the touch.
                        if(self != null) {
                            int cdR = self.giftCooldownRemaining(selectedNation.targetId, gs.turn);
                            if(cdR > 0) { showMessage(LanguageManager.format("dip_gift_cooldown", String.valueOf(cdR)), Color.RED); SoundManager.getInstance().play(deniedS); return true; }
                            long giftDPCost = WarBalance.espionageCost(self, country);
                            if(self.getDiplomacyPoints() < giftDPCost) {
                                showMessage(LanguageManager.format("dip_gift_need_dp", UiDraw.formatAmount(giftDPCost)), Color.RED);
                                SoundManager.getInstance().play(deniedS); return true;
                            }
                            // The value test passes if either the population-ratio bonus or the
                            // influence-based pressure of the scaled amount is positive.
                            long adjAmt = WarBalance.scaleByResource(getResourceName(), amt, ResourceMarket.getInstance());
                            int infl = country.getInfluence(self.getName());
                            if(WarBalance.populationRatioBonus(adjAmt, country) <= 0 && WarBalance.populationPressure(infl, adjAmt, country) <= 0) {
                                showMessage(LanguageManager.translate("dip_gift_too_small"), Color.RED); SoundManager.getInstance().play(deniedS); return true;
                            }
                        }
                        // The action carries the percentage, not amt; amt feeds only the checks
                        // above and the message.
                        SendGiftAction giftAction = new SendGiftAction(0, selectedNation.targetId, getResourceName(), giftAmount);
                        // The gift goes through the action pipeline when one is set; otherwise it
                        // is executed at once on the current state.
                        if(actionHandler != null) actionHandler.forward(giftAction);
                        else giftAction.execute(GameState.current());
                        if("gold".equals(getResourceName())) SoundManager.getInstance().play(SoundManager.SoundEffect.COINS);
                        else SoundManager.getInstance().play(SoundManager.SoundEffect.PURCHASE);
                        String fAmt = UiDraw.formatAmount(amt);
                        // The label falls back to "?" when resourceIndex is outside the key array.
                        String rLabel = resourceIndex >= 0 && resourceIndex < RESOURCE_KEYS.length ? LanguageManager.translate(RESOURCE_KEYS[resourceIndex]) : "?";
                        showMessage(LanguageManager.format("dip_msg_gift_sent", fAmt, rLabel), Color.GREEN);
                        refresh();
                    }
                }
                // Any touch on the send button is consumed, even when no nation or country is
                // selected.
                return true;
            }
        }
        // Touch in the body of a scrollable panel starts scrolling
        if(maxScroll > 0 && screenX >= wx && screenX <= wx + ww && screenY > wy + headerH && screenY <= getHeight() + wy) {
            expanded = true;
            // Stores the start y for scrolling, and zeroing the velocity clears any scroll speed
            // left over.
            activeTab = screenY;
            scrollVelocity = 0;
        }
        // Parent handles window drag
        if(super.pressAt(screenX, screenY)) return true;
        if(compact) return false;
        return expanded || super.pressAt(screenX, screenY);
    }

    /** Integration progress of the shown country when {@code master} is integrating it, else 0. */
    public final float getIntegrationProgress(CountryState master) {
        CountryState country = this.country;
        // Both names must be present and equal; any null yields 0.
        if (country != null && master != null && country.getIntegrationMasterName() != null
                && this.country.getIntegrationMasterName().equals(master.getName())) {
            return this.country.getIntegrationProgress();
        }
        return 0.0F;
    }

    // --- Draw diplomacy row (flag + name + corner button) ---
    public final void drawHeader(k_2 batch, int x, int y, int width, int height) {
        Color fill = ACTIVE_COLOR;
        Color border = UiDraw.borderColor;
        // Frame border is 2 scaled px wide.
        UiDraw.drawBox(batch, x, y, width, height, fill, border, UiDraw.scale(2));
        int pad = UiDraw.scale(5);
        int textX = UiDraw.scale(3) + (x + pad);
        if (this.selectedNation != null) {
            int flagH = UiDraw.scale(26);
            // The flag is fitted inside the header padding, and its drawn width is used to move
            // the name's start to the right.
            int flagW = drawFlagImage(textX, y + pad, flagH, height - pad * 2, this.selectedNation, batch);
            textX = LayoutMath.advance(8, Align.center(flagH, flagW, 2, flagW), textX);
        }
        int btnSize = UiDraw.scale(28);
        int btnX = x + width - btnSize - UiDraw.scale(8);
        int btnY = UiDraw.scale(8) + y;
        // The name gets the space from its start to 6px before the corner button; with no room or
        // no font, no name is drawn.
        int textWidth = btnX - textX - UiDraw.scale(6);
        BitmapFont font = UiDraw.font;
        if (font != null && textWidth > 0) {
            NationInfo nation = this.selectedNation;
            if (nation != null) {
                // Names that are too long are cut and end with an ellipsis so they fit.
                String name = UiDraw.ellipsize(font, nation.getName(), textWidth, "\u2026");
                GlyphLayout layout = UiDraw.layout;
                layout.setText(UiDraw.font, name);
                // The name is centered vertically by its measured glyph height, then lifted by 2
                // scaled px.
                UiDraw.drawText(textX, Align.center(height, (int) layout.height, 2, y) - UiDraw.scale(2), Color.WHITE, batch, name);
            }
        }
        UiDraw.drawBox(batch, btnX, btnY, btnSize, btnSize, UiDraw.buttonColor, border, UiDraw.scale(2));
        int half = btnSize / 2;
        // The "+" is centered in the button and drawn in the header fill color.
        UiDraw.drawCenteredText(btnX + half, btnY + half, fill, batch, "+");
    }

    /** Share of contributors against the selected nation's member count, capped at 1. */
    public final float getContributorRatio() {
        WarManager warManager = GameState.current().warManager;
        NationInfo nation;
        NationInfo found;
        int required;
        long total;
        if (warManager != null && (nation = this.selectedNation) != null
                && (found = warManager.findNation(nation.colorId)) != null && (required = found.memberCount) > 0) {
            // The total is the nation's member count only when the war manager, the selected
            // nation and the lookup are all present and the count is positive; otherwise it is 0
            // and the ratio is 0.
            total = required;
        } else {
            total = 0L;
        }
        if (total > 0L) {
            HashSet contributors = this.contributors;
            if (!contributors.isEmpty()) {
                // Example: 3 contributors of 4 members gives 0.75, while 6 of 4 is capped at 1.0;
                // an empty set gives 0.
                return Math.min(1.0F, (float) contributors.size() / total);
            }
        }
        return 0.0F;
    }
}
