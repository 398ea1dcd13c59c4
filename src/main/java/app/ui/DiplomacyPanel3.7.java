/*
 * Draws a diplomacy HUD panel about another country and turns drag gestures into edits of its deal
 * and budget sliders. The intel box blurs each figure by the player's espionage level, and
 * selectedNation seeds that blur so it stays stable from frame to frame. onDragged is the hub of
 * the file. A pending click moves the whole panel. Otherwise a grabbed handle is resolved once
 * into a vertical scroll or a horizontal slider drag, which sets one action flag and records
 * dragOriginX and dragOriginValue. Later drag events then recompute that slider's value from this
 * origin.
 */
package app.ui;

import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.UiText;
import app.editor.FormableOverlay;
import app.draw.ImageAssets;
import app.game.SoundManager;
import app.text.TextLayout;
import app.util.TextJoin;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentAspects;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;
import ui.cell.BaseActor;
import ui.cell.TextButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k_2;

import java.util.ArrayList;

public final class DiplomacyPanel3 extends HudBase {
    public static final Color ACTIVE_COLOR = UiDraw.textColor;
    public static final Color neutralColor = UiDraw.headerColor;
    public static final Color BOX_COLOR = UiDraw.themeColor("ebe0d1ff", "2d2b28ff");
    /**
     * Pointer x where a handle grab started; onDragged compares the current x with it to decide
     * whether the gesture is horizontal.
     */
    public float dragStartX = -1.0F;
    public int dragOffsetX = 0;
    public int dragOffsetY = 0;
    /**
     * While true, drags reposition the whole panel, and dragOffsetX and dragOffsetY keep the grab
     * point under the pointer.
     */
    public boolean clickPending = false;
    /**
     * Values 1 to 8 and 10 are handled in onDragged, and it is reset to 0 as soon as the gesture
     * direction is decided.
     */
    public int dragHandle = 0; // 0: none, otherwise the slider being grabbed
    /**
     * The actionXSet flags mark which slider is in a live drag; onDragged tests gold/resource
     * first, then eight, then three to seven, then draggingTaxation, so only one should be set at
     * a time.
     */
    public boolean actionOneSet = false;
    public boolean actionTwoSet = false;
    /**
     * Set only by drags, within -100..100 in steps of 5; resourceTribute follows the same rule.
     */
    public int goldTribute = 0;
    public int resourceTribute = 0;
    public boolean actionThreeSet = false;
    /**
     * Slider values from here down to barWidth are kept within 0..100 in steps of 5 by onDragged.
     */
    public int taxRate = 50;
    public boolean actionFourSet = false;
    public int artilleryLimit = 0;
    public boolean actionFiveSet = false;
    public int artilleryBudget = 20;
    public boolean actionSixSet = false;
    public int scienceRate = 20;
    public boolean actionSevenSet = false;
    /**
     * Set by handle 7 and read by getMilitarySpendingTooltip as the spending value.
     */
    public int maxIconHeight = 50;
    public boolean actionEightSet = false;
    public int barWidth = 50;
    public CountryState country;
    public NationInfo selectedNation;
    public long lastUpdateTime = 0L;
    public final ArrayList<int[]> rowBounds = new ArrayList<>();
    public int dealTotalWidth = 0;
    public int nuclearRowY = 0;
    public final GovernmentAspects.Pressure budgetModel = new GovernmentAspects.Pressure();
    /**
     * dragOriginX and dragOriginValue are captured together when a slider drag begins, so every
     * later event adds a delta to the starting value instead of accumulating rounding.
     */
    public int dragOriginX = 0;
    public float dragOriginValue = 0.0F;
    public int cachedLeft = Integer.MIN_VALUE;
    public int cachedLayoutY = Integer.MIN_VALUE;
    /**
     * Always clamped to 0..maxScroll when the panel scrolls.
     */
    public float scrollOffset = 0f;
    public float maxScroll = 0f;
    public int dealX = 0;
    public float scrollVelocity = 0f;
    public int animStep = 0;
    public boolean expanded = false;
    /**
     * Holds the previous pointer y of a vertical scroll drag, or -1 when no scroll is active.
     */
    public int activeTab = -1;
    public int dealWidth = 0;
    /**
     * onDragged subtracts this from the pointer y to get the vertical distance of a handle grab.
     */
    public float fadeAlpha = -1f;
    public int buttonX2 = 0;
    public int buttonY = 0;
    public int buttonWidth = 0;
    public boolean compact = false;
    public boolean draggingTaxation = false;
    public int giftAmount = 25;
    public String tooltipText = null;
    public Color panelBorderColor = UiDraw.borderColor;
    public final TextButton btnFilter;
    public final TextButton confirmButton;
    public final TextButton cancelButton;
    public final TextButton closeButton;
    public final TextButton activeIndicator;

    public final void drawMarker(k_2 batch) {
        // Nothing is drawn when the indicator is hidden or the map screen's clipboard model is not
        // interactive.
        if (activeIndicator == null || !activeIndicator.visible) return;
        if (MapScreen.instance == null || !MapScreen.instance.clipboardModel.interactive) return;

        float r = UiDraw.scaleFloat(4.5f);
        float cx = activeIndicator.x + activeIndicator.width - UiDraw.scale(9);
        float cy = activeIndicator.y + UiDraw.scale(10);

        // The outline disc is drawn first and is larger by at least 1.5 px, so the smaller filled
        // disc drawn on top leaves only a rim of outline colour.
        UiDraw.drawArc(cx, cy, r + Math.max(1.5f, UiDraw.scaleFloat(2.0f)), 0, 0, 360, UiDraw.outlineColor, batch);
        UiDraw.drawArc(cx, cy, r, 0, 0, 360, FormableOverlay.heldColor, batch);
        batch.H(Color.WHITE);
    }

    public final String getTributeTrendKey() {
        int totalGold = goldTribute;
        int totalRes = resourceTribute;
        
        float forecastChange = 0.0f;
        // Positive tribute shares count at full weight and negative ones at half weight, so gold
        // 40 and resource -20 give 0.4 - 0.1 = 0.3 before the drift below.
        forecastChange += (totalRes > 0 ? (float)totalRes / 100.0f * 1.0f : (float)totalRes / 100.0f * 0.5f);
        forecastChange += (totalGold > 0 ? (float)totalGold / 100.0f * 1.0f : (float)totalGold / 100.0f * 0.5f);
        // The constant drift means both shares at zero give -0.2, which reports "down".
        forecastChange -= 0.20f; 

        if (country != null) {
            GameState gs = GameState.get();
            if (gs.playerCountry != null) {
                int playerStr = gs.playerCountry.calculateTotalStrength();
                int countryStr = country.calculateTotalStrength();
                // The +2.0 outweighs any tribute setting: the lowest sum is -0.5 - 0.5 - 0.2 =
                // -1.2, which becomes 0.8, so a stronger country always reports "up".
                if (countryStr > playerStr) forecastChange += 2.0f;
                else if (countryStr * 2 > playerStr) forecastChange += 0.5f;
            }
        }

        // Results within ±0.05 fall through to "hold".
        if (forecastChange > 0.05f) return "dip_tribute_ld_up";
        if (forecastChange < -0.05f) return "dip_tribute_ld_down";
        return "dip_tribute_ld_hold";
    }

    public final void drawInfoPanel(k_2 batch, int x, int width, int padding) {
        // The info box starts 12 scaled px below the filter button.
        int infoY = btnFilter.y + btnFilter.height + UiDraw.scale(12);
        int panelWidth = width - padding * 2;
        int panelX = x + padding;
        
        CountryState playerState = GameState.get().playerCountry;
        // Treated as a percentage: formatEstimate shows exact figures at 99.5 or more and "?" at 0
        // or less.
        float intelLevel = this.country.getEspionageLevelFrom(playerState.getName());

        int rowHeight = UiDraw.scale(20);
        int headerHeight = UiDraw.scale(28);
        // The height reserves a header, eight row heights and 32 scaled px of spacing.
        int intelHeight = headerHeight + rowHeight * 8 + UiDraw.scale(32);
        int panelPaddingY = UiDraw.scale(16);
        int panelTotalHeight = intelHeight + panelPaddingY;

        // The outer box is drawn before the header strip so the strip and its thinner border sit
        // on top.
        UiDraw.drawPanel(batch, panelX, infoY, panelWidth, panelTotalHeight, BOX_COLOR, UiDraw.borderColor, UiDraw.scale(2));
        UiDraw.drawPanel(batch, panelX, infoY, panelWidth, UiDraw.scale(28), UiDraw.headerFillColor, UiDraw.borderColor, UiDraw.scale(1));

        // The title reads the translated intel label followed by " (N%)", with the level truncated
        // to an int.
        String statusT = TextJoin.appendAndBuild((int) intelLevel, "%)",
                com.badlogic.gdx.scenes.scene2d.actions.a_2.b(TextLayout.scaledTranslation(UiDraw.font, 0.8f, 0.8f, "dip_intel_tt"), " ("));
        com.badlogic.gdx.graphics.g2d.d_2 gl = UiDraw.glyphLayout;
        UiDraw.drawTextCentered(panelX + panelWidth / 2, infoY + UiDraw.scale(14), ACTIVE_COLOR, batch, statusT); UiDraw.font.getData().K(1, 1);
        
        int currentY = infoY + UiDraw.scale(32);
        String taxationT = TextLayout.scaledTranslation(UiDraw.font, 0.85f, 0.85f, "ingame_top_res_economy");
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, neutralColor, batch, taxationT); UiDraw.font.getData().K(1, 1);
        currentY += rowHeight;

        UiDraw.font.getData().K(0.8f, 0.8f);
        
        // Workers
        String workersVal = formatEstimate(intelLevel, country.getWorkersCount());
        String workersLblT = UiText.appendTranslation("dip_workers", ":", new StringBuilder("- "));
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, workersLblT);
        gl.c(UiDraw.font, workersVal);
        // Labels sit 8 scaled px from the left edge; the value's x is taken from the right edge
        // minus gl.d and 8 scaled px, so it grows leftward.
        UiDraw.drawText(panelX + panelWidth - (int)gl.d - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, workersVal);
        currentY += rowHeight;

        // Taxation (Gold)
        float realGdp = (float) country.getWorkersCount() * country.actualTaxation * 0.00001f;
        long actualTaxation = (long)realGdp;
        String taxVal = formatEstimate(intelLevel, actualTaxation);
        String taxLblT = UiText.appendTranslation("dip_taxation", ":", new StringBuilder("- "));
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, taxLblT);
        gl.c(UiDraw.font, taxVal);
        UiDraw.drawText(panelX + panelWidth - (int)gl.d - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, taxVal);
        currentY += rowHeight;

        // Production
        long estGross = Math.max(0L, country.lastGrossGold - actualTaxation);
        String grossVal = formatEstimate(intelLevel, estGross);
        String grossLblT = UiText.appendTranslation("dip_production_label", ":", new StringBuilder("- "));
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, grossLblT);
        gl.c(UiDraw.font, grossVal);
        UiDraw.drawText(panelX + panelWidth - (int)gl.d - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, grossVal);
        currentY = TextLayout.advance(8, rowHeight, currentY);

        // Military
        UiDraw.font.getData().K(0.85f, 0.85f);
        String militaryT = LanguageManager.translate("dip_army");
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, neutralColor, batch, militaryT); UiDraw.font.getData().K(1, 1);
        currentY += rowHeight;

        UiDraw.font.getData().K(0.8f, 0.8f);
        String totalArmyVal = formatEstimate(intelLevel, country.getMilitaryCount());
        String totalArmyT = UiText.appendTranslation("dip_total_army", ":", new StringBuilder("- "));
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, totalArmyT);
        gl.c(UiDraw.font, totalArmyVal);
        UiDraw.drawText(panelX + panelWidth - (int)gl.d - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, totalArmyVal);
        currentY += rowHeight;

        // Unit counts are read by string resource keys, so these must match the keys CountryState
        // stores.
        String infVal = formatEstimate(intelLevel, country.getResourceAmount("infantry"));
        String infT = LanguageManager.translate("dip_intel_infantry");
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, infT);
        gl.c(UiDraw.font, infVal);
        UiDraw.drawText(panelX + panelWidth - (int)gl.d - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, infVal);
        currentY += rowHeight;

        String artVal = formatEstimate(intelLevel, country.getResourceAmount("artillery"));
        String artT = LanguageManager.translate("dip_intel_artillery");
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, artT);
        gl.c(UiDraw.font, artVal);
        UiDraw.drawText(panelX + panelWidth - (int)gl.d - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, artVal);
        currentY += rowHeight;

        String tankVal = formatEstimate(intelLevel, country.getResourceAmount("tanks"));
        String tankT = LanguageManager.translate("dip_intel_tanks");
        UiDraw.drawText(panelX + UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, tankT);
        gl.c(UiDraw.font, tankVal);
        UiDraw.drawText(panelX + panelWidth - (int)gl.d - UiDraw.scale(8), currentY, ACTIVE_COLOR, batch, tankVal);

        UiDraw.font.getData().K(1, 1);
    }

    public final String getMilitarySpendingTooltip(CountryState state) {
        String spendT = "[H]" + MenuScreen2.iconTag(ImageAssets.shieldIcon) + LanguageManager.translate("tt_dip_mil_spending");
        // The government form's military floor is rounded, and its line is added only when it
        // rounds above 0.
        int floorTier = java.lang.Math.round(GovernmentAspects.profileFor(state.currentForm).militaryFloor);
        if (floorTier > 0) {
            StringBuilder floorLine = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(spendT, "\n").append(MenuScreen2.iconTag(ImageAssets.accountBalanceIcon));
            spendT = UiText.appendFormatted("gov_tt_military_floor", new Object[]{floorTier}, floorLine);
        }
        StringBuilder capLine = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(spendT, "\n").append(MenuScreen2.tintedIconTag(UiDraw.iconTint, ImageAssets.decoShieldIcon));
        // The spending shown is maxIconHeight, the value that slider 7 edits.
        String spending = String.valueOf(maxIconHeight);
        float tierCount = WarBalance.territoryTierCount(state);
        return UiText.appendFormatted("mil_tt_spend_cap",
                new Object[]{spending,
                String.valueOf(java.lang.Math.max(3, java.lang.Math.min(40, (int) (WarBalance.militarySpendingFactor(maxIconHeight) * tierCount + 0.001F))))},
                capLine);
    }

    @Override
    public final boolean onDragged(int x, int y) {
        // Drags are not consumed while the panel is hidden or compact.
        if (!this.visible) return false;
        if (this.compact) return false;
        clearPress();
        if (clickPending) {
            // The panel's new x is clamped so it never leaves the screen horizontally.
            int nx = Math.max(0, Math.min(x - dragOffsetX, UiDraw.screenWidth - getWidth()));
            int ny = UiText.clampRange(44, UiDraw.screenHeight, y - dragOffsetY, 0);
            setX(nx);
            setY(ny);
            return true;
        }

        // A grabbed handle is turned into either a scroll or a slider drag exactly once per
        // gesture.
        if (dragHandle != 0) {
            float dx = x - dragStartX;
            float dy = y - fadeAlpha;
            float threshold = UiDraw.scale(12);
            // A move of more than 12 scaled px that is mostly vertical turns into scrolling, and
            // activeTab starts tracking y from here.
            if (Math.abs(dy) > threshold && Math.abs(dy) > Math.abs(dx)) {
                dragHandle = 0;
                expanded = true;
                activeTab = y;
                scrollVelocity = 0;
                return true;
            }
            // Until the move is long enough and mostly horizontal, the event is consumed and
            // dragHandle stays set, so the next event tests again.
            if (!(Math.abs(dx) > threshold) || !(Math.abs(dx) > Math.abs(dy))) {
                return true;
            }

            if (dragHandle != 0) {
                UiDraw.scale(32);
                getWidth();
                UiDraw.scale(28);
                GameState.get();

                // Each branch first sets its value from the pointer position with a setter, then
                // records the origin for the relative updates below.
                if (dragHandle == 1) {
                    actionOneSet = true;
                    int[] bounds = getInfoBounds();
                    setPercent(x, bounds[0], bounds[1], true);
                    dragOriginX = x;
                    dragOriginValue = goldTribute;
                } else if (dragHandle == 2) {
                    actionTwoSet = true;
                    int[] bounds = getInfoBounds();
                    setPercent(x, bounds[0], bounds[1], false);
                    dragOriginX = x;
                    dragOriginValue = resourceTribute;
                } else if (dragHandle == 3) {
                    actionThreeSet = true;
                    int[] bounds = getBounds();
                    setTaxOrConsumption(x, bounds[0], bounds[1], true);
                    dragOriginX = x;
                    dragOriginValue = taxRate;
                } else if (dragHandle == 4) {
                    actionFourSet = true;
                    int[] bounds = getBounds();
                    setTaxOrConsumption(x, bounds[0], bounds[1], false);
                    dragOriginX = x;
                    dragOriginValue = artilleryLimit;
                } else if (dragHandle == 5) {
                    actionFiveSet = true;
                    int[] bounds = getBounds();
                    setSocialPercent(x, bounds[0], bounds[1]);
                    dragOriginX = x;
                    dragOriginValue = artilleryBudget;
                } else if (dragHandle == 6) {
                    actionSixSet = true;
                    int[] bounds = getBounds();
                    setScience(x, bounds[0], bounds[1]);
                    dragOriginX = x;
                    dragOriginValue = scienceRate;
                } else if (dragHandle == 7) {
                    actionSevenSet = true;
                    int[] bounds = getBounds();
                    setMilitary(x, bounds[0], bounds[1]);
                    dragOriginX = x;
                    dragOriginValue = maxIconHeight;
                } else if (dragHandle == 8) {
                    actionEightSet = true;
                    int[] bounds = getBounds();
                    setPolice(x, bounds[0], bounds[1]);
                    dragOriginX = x;
                    dragOriginValue = barWidth;
                } else if (dragHandle == 10) {
                    draggingTaxation = true;
                    int[] bounds = getInvestBounds();
                    setInfluencePercent(x, bounds[0], bounds[1]);
                    dragOriginX = x;
                    dragOriginValue = giftAmount;
                }
            }
            // Clearing the handle stops this branch from running again during the same gesture.
            dragHandle = 0;
        }

        if (actionOneSet || actionTwoSet) {
            int[] bounds = getInfoBounds();
            int len = bounds[1];
            int dx = x - dragOriginX;
            // A drag across the full bar spans the whole -100..100 range
            float deltaPercent = (dx * 200f) / (float) len;
            boolean isGold = actionOneSet;
            int newVal = Math.round(dragOriginValue + deltaPercent);

            newVal = Math.max(-100, Math.min(100, newVal));
            // Snapping comes after clamping, and since -100 and 100 are multiples of 5 the result
            // stays in range; for example, 37 becomes round(7.4) × 5 = 35.
            newVal = Math.round(newVal / 5f) * 5;
            if (isGold) {
                goldTribute = newVal;
            } else {
                resourceTribute = newVal;
            }
            return true;
        }

        if (actionEightSet) {
            int[] bounds = getBounds();
            int len = bounds[1];
            int dx = x - dragOriginX;
            // Here the full bar spans 100 points, so a 400 px bar with dx 40 adds 10.
            float deltaPercent = (dx * 100f) / (float) len;
            int newVal = Math.round(dragOriginValue + deltaPercent);
            newVal = Math.max(0, Math.min(100, newVal));
            newVal = Math.round(newVal / 5f) * 5; // Snap to multiples of 5
            barWidth = newVal;

            // The slider sound plays at most once every 100 ms while dragging.
            long now = System.currentTimeMillis();
            if (now - lastUpdateTime >= 100L) {
                SoundManager.get().play(SoundManager.SoundEffect.UI_SLIDER);
                lastUpdateTime = now;
            }
            return true;
        }

        if (actionThreeSet || actionFourSet || actionFiveSet || actionSixSet || actionSevenSet) {
            int[] bounds = getBounds();
            int len = bounds[1];
            int dx = x - dragOriginX;
            float deltaPercent = (dx * 100f) / (float) len;
            int newVal = Math.round(dragOriginValue + deltaPercent);
            newVal = Math.max(0, Math.min(100, newVal));
            newVal = Math.round(newVal / 5f) * 5; // Snap to multiples of 5
            
            // When several flags are set, seven takes priority, then three, four, five and six.
            if (actionSevenSet) {
                maxIconHeight = newVal;
            } else if (actionThreeSet) {
                taxRate = newVal;
            } else if (actionFourSet) {
                artilleryLimit = newVal;
            } else if (actionFiveSet) {
                artilleryBudget = newVal;
            } else if (actionSixSet) {
                scienceRate = newVal;
            }

            long now = System.currentTimeMillis();
            if (now - lastUpdateTime >= 100L) {
                SoundManager.get().play(SoundManager.SoundEffect.UI_SLIDER);
                lastUpdateTime = now;
            }
            return true;
        }

        // The gift slider uses the invest bounds and, unlike the budget sliders, plays no sound.
        if (draggingTaxation) {
            int[] bounds = getInvestBounds();
            int len = bounds[1];
            int dx = x - dragOriginX;
            float deltaPercent = (dx * 100f) / (float) len;
            int newVal = Math.round(dragOriginValue + deltaPercent);
            newVal = Math.max(0, Math.min(100, newVal));
            newVal = Math.round(newVal / 5f) * 5;
            giftAmount = newVal;
            return true;
        }

        if (expanded && activeTab != -1) {
            // Dragging upward (y decreasing) makes the delta positive and scrolls further down the
            // content.
            float dragDelta = (float) (activeTab - y);
            float oldScroll = scrollOffset;
            scrollOffset += dragDelta;
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
            // Only the change that survives clamping is applied, so children stop moving at either
            // end of the scroll range.
            float applied = scrollOffset - oldScroll;
            if (applied != 0) {
                moveChildren(0, (int) -applied);
            }
            // The raw delta is kept even when clamping absorbed it.
            scrollVelocity = dragDelta;
            activeTab = y;
            return true;
        }

        // false means no state claimed the drag, so it can pass to other handlers.
        return false;
    }

    public final String formatEstimate(float intelLevel, long val) {
        // Intel of 99.5 or more shows the exact value, and 0 or less shows only "?".
        if (intelLevel >= 99.5f) return UiDraw.formatNumber(val);
        if (intelLevel <= 0) return "?";
        // Jitter range: higher intelLevel -> lower jitter
        java.util.Random r = new java.util.Random(selectedNation.id.hashCode() + (int)intelLevel);
        float range = 1.0f - intelLevel / 100f;
        // The jitter is uniform in [-range, range]; intel 60 gives range 0.4, so a value of 1000
        // shows somewhere between 600 and 1400.
        float jitter = r.nextFloat() * range * 2f - range;
        float magnitude = Math.abs(val);
        // The estimate is built from the magnitude, and the sign is added back as a "-" prefix
        // below.
        long done = (long)(jitter * magnitude + magnitude);
        
        // Below 25% intel the estimate is rounded down to its leading power of ten: 3456 makes p
        // climb 10, 100, 1000 and gives 3000; because p starts at 10, small values round to tens.
        if (intelLevel < 25f) {
            // Round to powers of 10
            long p = 10;
            while (p * 10 < done) p *= 10;
            if (p == 0) p = 1;
            done = (done / p) * p;
            return "~ " + (val < 0 && done > 0 ? "-" : "") + UiDraw.formatNumber(done);
        } else {
            // At 25% intel or more the jittered value is shown without rounding.
            return "~ " + (val < 0 && done > 0 ? "-" : "") + UiDraw.formatNumber(done);
        }
    }
}
