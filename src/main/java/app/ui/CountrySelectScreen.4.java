/*
 * A scrollable setup panel for choosing a country and adjusting match options before a game
 * starts. pressAt routes each press through a fixed priority order: the list mode used while
 * disabled is set, the random-pick button, the back button, the grid of country rows, the
 * special-mode toggle, the scrollbar, the sliders, and then the difficulty slots. onTouchUp
 * finishes the gesture using the state pressAt leaves behind: pressedSlider, hoverIndex,
 * dragThresholdPassed and mouseOverStatus. layoutRows turns line heights into section offsets,
 * scroll limits and a pixel clip rectangle, so it must run again whenever dirty or availableHeight
 * changes. updateResetLabel counts the options that differ from their defaults and shows that
 * count on the reset button.
 */
package app.ui;

import app.core.Align;
import app.core.AppSupport;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor2.NumberInputDialog;
import app.game.SoundManager;
import app.util.GridMath;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import ru.nortarex.david.cgs.game.Difficulty;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.Setup;
import ui.cell.TextButton;
import java.util.ArrayList;
import java.util.Random;

/**
 * Every field is public, so other panels and the map screen read and write this layout and option
 * state directly rather than through methods.
 */
public final class CountrySelectScreen extends Panel {
    public static final Color textColor;
    public static final Color accentColor;
    public static final Color dimColor;
    public static final Color barColor;
    public int toggleWidth;
    public int toggleHeight;
    public String caption;
    public String info;
    public TextButton hintButton;
    public String countryName;
    public int hintButtonY;
    public int panelX;
    public int panelY;
    public int selectionIndex;
    public int optionRowHeight;
    public int panelWidth;
    public int panelHeight;
    public int bodyX;
    public int bodyY;
    public String titleText;
    public int bodyWidth;
    public int contentLeft;
    public int clearHeight;
    public int cursorX;
    public int footerY;
    public int contentWidth;
    public int countryPosY;
    public int columnWidth;
    public int column1Width;
    public int listHeight;
    public int iconSize;
    public int titleHeight;
    public int nameX;
    public int slotGridHeight;
    public int infoY;
    public int firstRowY;
    public int secondRowY;
    public Callback callback;
    public int thirdRowY;
    public int fourthRowY;
    public int fifthRowY;
    public int sixthRowY;
    public int checkX;
    public int seventhRowY;
    public int checkY;
    public int optionalRowY;
    public int checkSize;
    public int eighthRowY;
    public int backX;
    public int ninthRowY;
    public int backY;
    public int tenthRowY;
    public int backWidth;
    public int eleventhRowY;
    public int actionRowHeight;
    public int cellHeight;
    public int barLimit;
    public int footerRowY;
    public int actionCenterY;
    public int pickY;
    public int clickX;
    public int actionHeight;
    public int barWidth;
    public int availableHeight;
    public int sectionWidth;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public NationInfo selectedCountry;
    public int clipHeight;
    public TextButton resetButton;
    public int textX;
    public int textY;
    public final ArrayList entries = new ArrayList<>();
    public final ArrayList highlights = new ArrayList<>();
    public final ArrayList chatList = new ArrayList<>();
    public int headerLineCount = 0;
    /**
     * The default slot is 2. updateResetLabel counts any other value as a change, and pressAt
     * skips reselecting the current slot unless a custom difficulty value also differs.
     */
    public int difficultyIndex = 2;
    public final Difficulty[] difficulties;
    public int aggressionLevel;
    public boolean dragSlotZero;
    public int cellSize;
    public boolean dragSlotFive;
    public boolean dragSlotOne;
    public boolean dragSlotTwo;
    public boolean dirty;
    public int epidemicLevel;
    public boolean animating2;
    /**
     * The default is 0.75. updateResetLabel compares against it with a 0.001 tolerance, so float
     * rounding does not count as a change.
     */
    public float mapOffsetY;
    public boolean dragSlotFour;
    public boolean autoPlay;
    public boolean hasSelection;
    public boolean autoPlay2;
    public String emptyText;
    public final ArrayList countries;
    public final int[] sectionTitleY;
    public final int[] separatorY;
    public boolean loaded;
    public final ArrayList bars;
    public float lineX;
    public float currentScroll;
    public float dragMaxY;
    public int contentLimit;
    public boolean mouseOverStatus;
    public float lastDragY;
    public boolean disabled;
    public String findQuery;
    public boolean expanded;
    public final ArrayList filteredCountries;
    public boolean dragging;
    public float dragY;
    public boolean dragThresholdPassed;
    public int hoverIndex;
    public float diceTimer;
    public float delayTime;
    public final Random random;
    /**
     * Holds the last change count shown on the reset button, so the label is rebuilt only when the
     * count moves.
     */
    public int resetCount;
    public int lastTouchX;
    public int lastTouchY;
    public boolean activeFlag;
    public int pressedSlider;
    public boolean overMap;
    public boolean dragRowMode;
    public boolean flagF;
    /**
     * The particle arrays are parallel: index i of each array describes the same particle. pressAt
     * fills slots 0 to 29, so each array needs at least 30 entries.
     */
    public final float[] particleX;
    public final float[] particleY;
    public final float[] particleSize;
    public final float[] particleSpeed;
    public final float[] particleAge;
    public final float[] particleAlpha;
    public final float[] particleLife;
    public int particleCount;
    public float burstAlpha;
    public float burstTime;
    public boolean locked;
    /**
     * Indexed by the value hitTestRow2 returns. A null slot is ignored on press, but the press is
     * still consumed.
     */
    public final NationInfo[] countryRows;
    public final Color borderColor2;
    /**
     * A reused scratch array that computePlayerListRect fills as x, y, width, height before
     * pressAt hit-tests against it.
     */
    public final int[] bounds;

    /**
     * Sums one point per option that is off its default, then rewrites the button caption, fill
     * color and tooltip. It returns early when there is no reset button or the sum equals
     * resetCount, so a sum that matches the cached value leaves the button untouched.
     */
    public final void updateResetLabel() {
        if(this.resetButton == null) {
            return;
        }

        // The special-mode toggle counts as one change of its own.
        int changed = this.flagF ? 1 : 0;

        // The four groups only split the sum; the order of the sections has no effect on the
        // result.
        for(int section = 0; section < 4; ++section) {
            int count;
            int extra;
            if(section == 0) {
                count = this.difficultyIndex != 2 ? 1 : 0;
                extra = this.cellSize != 50 ? 1 : 0;
            } else if(section == 1) {
                count = (this.aggressionLevel != 25 ? 1 : 0) + (this.isDifficultyChanged(1) ? 1 : 0) + (this.isDifficultyChanged(0) ? 1 : 0);
                extra = this.autoPlay2 ? 1 : 0;
            } else if(section == 2) {
                // dirty here, and autoPlay below, count as changed when false, which means their
                // default state is true.
                count = (!this.dirty ? 1 : 0) + (this.epidemicLevel != 25 ? 1 : 0);
                extra = Math.abs(this.mapOffsetY - 0.75F) > 0.001F ? 1 : 0;
            } else {
                count = (!this.autoPlay ? 1 : 0) + (this.hasSelection ? 1 : 0);
                // A non-zero seed counts as a change because zero means the seed is random;
                // updateSeedLabel reads it the same way.
                extra = Setup.seed != 0L ? 1 : 0;
            }

            changed += count + extra;
        }

        if(changed == this.resetCount) {
            return;
        }

        this.resetCount = changed;
        // For example, difficultyIndex 3 plus seed 42 gives changed = 2, so the caption becomes
        // the translated reset text followed by " (2)".
        this.resetButton.text2 = changed > 0?LanguageManager.translate("country_sel_reset") + " (" + changed + ")":LanguageManager.translate("country_sel_reset");
        TextButton button = this.resetButton;
        // The highlight fill marks that there is something to reset; dimColor is used when the
        // count is zero.
        button.fillColor = changed > 0?UiDraw.highlightColor:dimColor;
        String tooltip;
        if(changed > 0) {
            StringBuilder builder = new StringBuilder().append(LanguageManager.translate("country_sel_reset_tt")).append("\n");
            // The changed count is passed as a string argument into the formatted line that
            // follows the tooltip header.
            tooltip = LayoutMath.appendFormatted("country_sel_changed", new Object[]{String.valueOf(changed)}, builder);
        } else {
            tooltip = LanguageManager.translate("country_sel_reset_tt") + "\n" + LanguageManager.translate("country_sel_changed_none");
        }

        // The caption goes in text2 and the tooltip string in text.
        button.text = tooltip;
    }

    /**
     * Returns true when the press is consumed. Each branch below returns as soon as it matches, so
     * the order of the branches is the priority between overlapping areas.
     */
    @Override
    public final boolean pressAt(int x, int y) {
        if(!this.visible) {
            return false;
        }

        // These are the hit areas of the back button, the random-pick button and the country-row
        // grid.
        boolean overControls = isInRect(x, y, this.backX, this.backY, this.backWidth, this.actionRowHeight)
                || isInRect(x, y, this.actionCenterY, this.pickY, this.actionHeight, this.actionHeight)
                || this.hitTestRow2(x, y) >= 0;

        // Clears any half-started slider or scrollbar interaction, so a later release cannot apply
        // a stale slider.
        if(this.disabled || overControls) {
            this.pressedSlider = -1;
            this.activeFlag = false;
            this.overMap = false;
            this.mouseOverStatus = false;
            this.dragRowMode = false;
            this.resetHoverStates();
        }

        // While disabled, every press is consumed here and nothing below runs. dragY records the
        // start point for list drag detection.
        if(this.disabled) {
            this.dragging = false;
            this.dragThresholdPassed = false;
            this.hoverIndex = -1;
            this.dragY = (float)y;
            if(!isInRect(x, y, this.panelX, this.panelY, this.panelWidth, this.panelHeight)) {
                this.cancelPendingChoice();
            } else if(isInRect(x, y, this.checkX - UiDraw.scaled(6), this.checkY - UiDraw.scaled(6), this.checkSize + UiDraw.scaled(12), this.checkSize + UiDraw.scaled(12))) {
                this.cancelPendingChoice();
            } else if(isInRect(x, y, this.bodyX, this.bodyY, this.bodyWidth, this.clearHeight)) {
                int editW = UiDraw.scaled(30);
                // The rightmost 30 scaled pixels of the search bar act as a clear control, but
                // only while the query has non-blank text; otherwise the whole bar opens the input
                // dialog.
                if(this.findQuery != null && !this.findQuery.trim().isEmpty() && x >= this.bodyX + this.bodyWidth - editW) {
                    this.findQuery = "";
                    this.filterItems();
                } else {
                    MapScreen screen = MapScreen.instance;
                    if(screen != null) {
                        NumberInputDialog dialog = screen.dialogPanel;
                        if(dialog != null) {
                            // The dialog opens with the current query, or an empty one, and the
                            // entered text is handled by NameInputListener2, which is bound to
                            // this panel.
                            dialog.open(LanguageManager.translate("country_sel_find_title"), this.findQuery != null?this.findQuery:"", LanguageManager.translate("country_sel_find_hint"), new NameInputListener2(this));
                        }
                    }
                }
            } else if(isInRect(x, y, this.nameX, this.footerY, this.columnWidth, this.iconSize) && this.expanded) {
                this.expanded = false;
                this.filterItems();
                SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
            } else if(isInRect(x, y, this.infoY, this.footerY, this.columnWidth, this.iconSize) && !this.expanded) {
                this.expanded = true;
                this.filterItems();
                SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
            } else {
                // Only the row under the press is remembered here. onTouchUp picks it if the
                // finger is released on the same row without dragging.
                this.hoverIndex = this.itemAt(x, y);
            }

            return true;
        }

        // Picks a random named entry. An empty candidate list plays the denied sound instead.
        if(isInRect(x, y, this.actionCenterY, this.pickY, this.actionHeight, this.actionHeight)) {
            ArrayList validCountries = new ArrayList();
            collectNamedEntries(validCountries);
            if(validCountries.isEmpty()) {
                SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
            } else {
                NationInfo randomCountry = (NationInfo)validCountries.get(this.random.nextInt(validCountries.size()));
                // This avoids picking the current country again: one reroll, then the next index.
                // For example, with 3 candidates and the current one at index 1, a second roll of
                // 1 picks (1+1)%3 = 2.
                if(validCountries.size() > 1 && this.selectedCountry != null && randomCountry.id == this.selectedCountry.id) {
                    randomCountry = (NationInfo)validCountries.get(this.random.nextInt(validCountries.size()));
                    if(randomCountry.id == this.selectedCountry.id) {
                        int idx = validCountries.indexOf(randomCountry);
                        randomCountry = (NationInfo)validCountries.get((idx + 1) % validCountries.size());
                    }
                }

                // Starts the dice feedback timer at 0.5 and resets the delay.
                this.diceTimer = 0.5F;
                this.delayTime = 0.0F;
                MapScreen screen = MapScreen.instance;
                // When a MapScreen instance exists, the pick goes through it; otherwise this panel
                // sets the country itself.
                if(screen != null) {
                    screen.selectCountry(randomCountry);
                } else {
                    this.setCountry(randomCountry);
                }
            }

            return true;
        }

        if(isInRect(x, y, this.backX, this.backY, this.backWidth, this.actionRowHeight)) {
            this.resetSelection();
            return true;
        }

        // A negative index means the press missed the grid.
        int gameIndex = this.hitTestRow2(x, y);
        if(gameIndex >= 0) {
            NationInfo nationInfo = this.countryRows[gameIndex];
            if(nationInfo != null) {
                this.handleItemPick(nationInfo);
            }

            return true;
        }

        // The toggle's hit area reaches 32 scaled pixels to its left and 8 above and below. A
        // toggleWidth of 0 turns the toggle off entirely.
        if(x >= this.textX - UiDraw.scaled(32) && x <= this.textX + this.toggleWidth && y >= this.textY - UiDraw.scaled(8) && y <= UiDraw.scaled(8) + this.textY + this.toggleHeight && this.toggleWidth > 0) {
            if(isFeatureActive()) {
                showHostOnlyDenied();
                return true;
            }

            // The local flag and Setup.specialMode are flipped together so they stay in step.
            this.flagF = !this.flagF;
            Setup.specialMode = this.flagF;
            this.toggleValue();
            SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
            if(this.flagF) {
                this.burstAlpha = 1.0F;
                this.burstTime = 0.0F;
                // Resetting the count to zero means a new burst replaces any particles left from
                // an earlier one.
                this.particleCount = 0;

                // Частицы разлетаются из центра переключателя.
                for(int i = 0; i < 30; ++i) {
                    this.particleX[i] = (float)(this.toggleWidth / 2 + this.textX);
                    this.particleY[i] = (float)(this.toggleHeight / 2 + this.textY);
                    this.particleSize[i] = (float)LayoutMath.randomOffset(200.0D, 100.0D);
                    this.particleSpeed[i] = (float)(Math.random() * 250.0D + 100.0D);
                    // The life value is scaled with the UI, from 3 to 7 scaled units.
                    this.particleLife[i] = (float)UiDraw.scaled(3) + (float)(Math.random() * UiDraw.scaled(4));
                    this.particleAge[i] = 0.0F;
                    this.particleAlpha[i] = (float)(Math.random() * 0.8F) + 0.5F;
                    ++this.particleCount;
                }
            } else {
                // Switching the mode off only hides the burst and leaves the particle data as it
                // was.
                this.burstAlpha = 0.0F;
            }

            return true;
        }

        // The press point is stored for drag handling that happens after the press.
        this.lastTouchX = x;
        this.lastTouchY = y;
        this.activeFlag = false;
        this.pressedSlider = this.sliderAt(x, y);
        boolean isSliderZone = false;
        // The content area counts as scrollable only when the content is taller than the viewport,
        // that is, when dragMaxY is greater than 0.
        if(this.dragMaxY > 0.0F && x >= this.contentLeft && x <= this.contentLeft + this.contentWidth && y >= this.cursorX && y <= this.cursorX + this.column1Width) {
            isSliderZone = true;
        }

        this.overMap = isSliderZone;
        this.mouseOverStatus = false;
        this.dragRowMode = false;
        this.dragSlotZero = false;
        this.dragSlotFive = false;
        this.dragSlotOne = false;
        this.dragSlotTwo = false;
        this.animating2 = false;
        this.dragSlotFour = false;
        // The scrollbar strip is the rightmost 24 scaled pixels of the content area, below the
        // clickX header strip. A press there jumps the scroll position at once and starts a drag.
        if(this.dragMaxY > 0.0F && x >= this.contentLeft + this.contentWidth - UiDraw.scaled(24) && x <= this.contentLeft + this.contentWidth && y >= this.clickX + this.cursorX && y <= this.cursorX + this.column1Width) {
            this.mouseOverStatus = true;
            this.dragRowMode = true;
            this.dragScrollbarTo(y);
            return true;
        }

        // A slider takes its value at the press point right away, so a tap without a drag still
        // sets it. While isFeatureActive is true the press is denied and forgotten.
        if(this.pressedSlider != -1) {
            if(isFeatureActive()) {
                SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                this.pressedSlider = -1;
                return true;
            }

            this.applySlider(x, this.pressedSlider);
            return true;
        }

        // Difficulty slots respond only when their row overlaps the scrolled viewport and the
        // press lies inside both the viewport and the row.
        if(this.overlapsViewport(this.countryPosY, this.listHeight) && this.isInViewport(y) && y >= this.countryPosY && y <= this.countryPosY + this.listHeight) {
            int slotIndex = this.findSlotIndex(x);
            if(slotIndex >= 0) {
                if(isFeatureActive()) {
                    SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                } else if(slotIndex != this.difficultyIndex || this.isDifficultyChanged(0) || this.isDifficultyChanged(1)) {
                    this.selectOption(slotIndex);
                    SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
                }

                return true;
            }
        }

        if(this.overMap) {
            this.lastDragY = (float)y;
        }

        // Presses on the header strip at the top of the content area are consumed so they do not
        // reach the controls scrolled beneath it.
        if(x >= this.contentLeft && x <= this.contentLeft + this.contentWidth && y >= this.cursorX && y < this.cursorX + this.clickX) {
            return true;
        }

        // The base panel gets the press only after every control of this panel has declined it.
        if(super.pressAt(x, y)) {
            return true;
        }

        // A press within 6 scaled pixels around the player list is also consumed.
        int pad = UiDraw.scaled(6);
        int[] rect = this.bounds;
        if(this.computePlayerListRect(rect) && isInRect(x, y, rect[0] - pad, rect[1] - pad, rect[2] + pad * 2, rect[3] + pad * 2)) {
            return true;
        }

        return false;
    }

    /**
     * Draws one summary cell. When a label is given and the cell is not empty, it draws a tinted
     * flag and the name as one horizontally centered block; otherwise it draws a placeholder bar.
     * The value text is drawn beneath in either case.
     */
    public final void drawCountryRow(int bx, int by, int bw, int flagResIdx, k_2 b, String flagLabel, String valueText, boolean empty) {
        UiDraw.drawPanelBox(b, bx, by, bw, this.sectionWidth, UiDraw.panelColor, UiDraw.panelBorder, Math.max(1, UiDraw.scaled(1)));
        BitmapFont font = UiDraw.font;
        if (font == null) {
            return;
        }

        // The first line sits 9 scaled pixels below the cell top, and the flag is centered
        // vertically on that line's height.
        int row1Y = UiDraw.scaled(9) + by;
        int fontH = lineHeightOf(font);
        int flagSize = UiDraw.scaled(16);
        Color accent = accentColor;
        if (!empty && flagLabel != null) {
            // Флаг, отступ и название ужимаются и центрируются одним блоком.
            int flagGap = UiDraw.scaled(5);
            // Room left for the name. With scale 1 and bw = 120, this is 120 - 16 - 5 - 10 = 89.
            int maxTextW = bw - flagSize - flagGap - UiDraw.scaled(10);
            float scaleX = font.getData().scaleX;
            float scaleY = font.getData().scaleY;
            try {
                int rawW = UiDraw.measureWidth(font, flagLabel);
                if (rawW > maxTextW && rawW > 0) {
                    // The font shrinks no further than 0.75. For example, rawW = 150 with maxTextW
                    // = 89 gives 88/150 ≈ 0.59, which is clamped to 0.75; truncation then trims
                    // whatever still overflows.
                    float f = Math.max(0.75F, (maxTextW - 1.0F) / rawW);
                    font.getData().setScale(scaleX * f, f * scaleY);
                }
                String shown = UiDraw.truncateToWidth(font, flagLabel, maxTextW, "…");
                // Centering uses the truncated width, so the flag moves along with a shortened
                // name.
                int startX = bx + (bw - (flagSize + flagGap + UiDraw.measureWidth(font, shown))) / 2;
                b.H(UiDraw.tintWithAlpha(accent, flagResIdx));
                ImageManager.getResolved(flagResIdx).draw(b, startX, fontH / 2 + row1Y - flagSize / 2, flagSize, flagSize);
                b.H(Color.WHITE);
                UiDraw.drawText(b, font, shown, startX + flagSize + flagGap, row1Y, textColor);
            } finally {
                font.getData().setScale(scaleX, scaleY);
            }
        } else {
            // The placeholder bar is 45% of the cell width and 8 scaled pixels tall, drawn in
            // barColor.
            int pillW = Math.round(bw * 0.45F);
            int pillH = UiDraw.scaled(8);
            UiDraw.fillRectangle(b,
                    Align.align(bw, pillW, 2, bx),
                    Align.align(fontH, pillH, 2, row1Y),
                    pillW, pillH, barColor);
        }

        BitmapFont labelFont = UiDraw.labelFont;
        // The value line is drawn one default line height below the first line, limited to the
        // cell width minus 8 scaled pixels.
        drawCenteredText(bx + bw / 2, getDefaultLineHeight() + row1Y - UiDraw.scaled(1), getSmallLineHeight(), bw - UiDraw.scaled(8), accent, labelFont, b, valueText);
    }

    /**
     * A seed of zero is shown as the translated random-seed text; any other value is shown as its
     * number.
     */
    public final void updateSeedLabel() {
        long l = Setup.seed;
        this.emptyText = l != 0L?String.valueOf(l):LanguageManager.translate("country_sel_seed_random");
    }

    /**
     * Stacks the sections from top to bottom, each row offset building on the one before it, then
     * derives the scroll range and the clip rectangle. Call it after dirty or availableHeight
     * changes.
     */
    public final void layoutRows() {
        int headerMin = UiDraw.scaled(40);
        int headerH = GridMath.paddedSize(20, getDefaultLineHeight(), headerMin);
        int subHeaderMin = UiDraw.scaled(32);
        int subHeaderH = GridMath.paddedSize(14, getDefaultLineHeight(), subHeaderMin);
        int z = getSmallLineHeight();
        int titleH = UiDraw.scaled(18) + z;
        int pad = UiDraw.scaled(10);
        int itemPad = UiDraw.scaled(2);
        int sectionGap = UiDraw.scaled(12);
        int titleGap = UiDraw.scaled(12);
        int optionMin = UiDraw.scaled(24);
        int optionH = GridMath.paddedSize(5, getDefaultLineHeight(), optionMin);
        int optionBody = UiDraw.scaled(22) + optionH;
        // Each option row is the padded line height plus 22 scaled pixels, plus 12 more for
        // spacing.
        this.optionRowHeight = UiDraw.scaled(12) + optionBody;
        int[] titleY = this.sectionTitleY;
        titleY[0] = 0;
        this.titleHeight = titleH;
        int gridH = GridMath.gridHeight(6, headerH, titleH);
        this.listHeight = UiDraw.scaled(18);
        this.slotGridHeight = gridH;
        // The first option row begins below the slot strip and the six-item grid.
        this.firstRowY = this.listHeight + pad + gridH;
        int rowH = this.optionRowHeight;
        int rowStep = rowH + pad;
        this.secondRowY = this.firstRowY + rowStep;
        int[] separators = this.separatorY;
        // Each later section follows the same pattern: a separator, then its title titleGap below
        // the separator, then its first row titleH below the title.
        separators[0] = headerH + sectionGap + this.secondRowY;
        titleY[1] = separators[0] + titleGap;
        this.thirdRowY = titleY[1] + titleH;
        this.fourthRowY = this.thirdRowY + rowStep;
        this.fifthRowY = this.fourthRowY + rowStep;
        this.sixthRowY = this.fifthRowY + rowStep;
        int subHeaderBlock = subHeaderH + sectionGap;
        separators[1] = this.sixthRowY + subHeaderBlock;
        titleY[2] = separators[1] + titleGap;
        this.seventhRowY = titleY[2] + titleH;
        int rowY = pad + subHeaderH + this.seventhRowY;
        // The optional row exists only while dirty is true. When it is hidden, eighthRowY takes
        // the same rowY, so every later row moves up by one rowStep.
        if(this.dirty) {
            this.optionalRowY = rowY;
            rowY += rowStep;
        } else {
            // строка скрыта
            this.optionalRowY = -1073741824;
        }

        this.eighthRowY = rowY;
        separators[2] = rowH + sectionGap + rowY;
        titleY[3] = separators[2] + titleGap;
        this.ninthRowY = titleY[3] + titleH;
        // The last section's lines are packed tighter: each step is the sub-header height plus 2
        // scaled pixels.
        int lineStep = subHeaderH + itemPad;
        this.tenthRowY = this.ninthRowY + lineStep;
        this.eleventhRowY = this.tenthRowY + lineStep;
        separators[3] = this.eleventhRowY + subHeaderBlock;
        this.footerRowY = separators[3] + titleGap;
        int listBottom = this.footerRowY + headerH;
        // The total content height includes the clickX header strip and 24 scaled pixels of bottom
        // padding.
        this.contentLimit = UiDraw.scaled(24) + this.clickX + listBottom;
        this.column1Width = this.availableHeight;
        // For example, a contentLimit of 900 in a 600-tall viewport allows scrolling by 300;
        // content shorter than the viewport gives 0.
        this.dragMaxY = Math.max(0.0F, this.contentLimit - this.column1Width);
        // Both scroll values are clamped into [0, dragMaxY], so shrinking the content or growing
        // the viewport never leaves the view past the end.
        if(this.lineX > this.dragMaxY) {
            this.lineX = this.dragMaxY;
        }

        if(this.lineX < 0.0F) {
            this.lineX = 0.0F;
        }

        if(this.currentScroll > this.dragMaxY) {
            this.currentScroll = this.dragMaxY;
        }

        if(this.currentScroll < 0.0F) {
            this.currentScroll = 0.0F;
        }

        // Converts the viewport from design units to a bottom-origin pixel rectangle. For example,
        // with designHeight 720, cursorX 100, column1Width 500 and a 1440-pixel screen, clipY =
        // (720 - 100 - 500) × 2 = 240.
        int d1 = UiDraw.designWidth;
        int d2 = UiDraw.designHeight;
        float scaleX = (float)AppSupport.graphics.getWidth() / d1;
        float scaleY = (float)AppSupport.graphics.getHeight() / d2;
        this.clipX = (int)(this.contentLeft * scaleX);
        this.clipY = (int)((d2 - this.cursorX - this.column1Width) * scaleY);
        this.clipWidth = (int)(this.contentWidth * scaleX);
        // The clip height leaves out the clickX header strip, so scrolled rows are never drawn
        // under it.
        this.clipHeight = (int)((this.column1Width - this.clickX) * scaleY);
        // This must run after the clamping above, so applyScroll only sees values inside the new
        // range.
        this.applyScroll();
    }

    /**
     * Completes the gesture that pressAt began. Outside the list mode it ends slider and scrollbar
     * interactions; in the list mode it turns a clean tap into a pick.
     */
    @Override
    public final boolean onTouchUp(int x, int y) {
        if(!this.disabled && this.hoverIndex < 0) {
            // Captured before the flags are cleared, so a drag release is still consumed instead
            // of reaching the base panel.
            boolean wasDragging = this.dragSlotZero || this.dragSlotFive || this.dragSlotOne || this.dragSlotTwo || this.animating2 || this.dragSlotFour;
            this.dragSlotZero = false;
            this.dragSlotFive = false;
            this.dragSlotOne = false;
            this.dragSlotTwo = false;
            this.animating2 = false;
            this.dragSlotFour = false;
            // mouseOverStatus is set only by a press on the scrollbar, so it means the gesture
            // started there.
            boolean overMapAtPress = this.mouseOverStatus;
            this.mouseOverStatus = false;
            this.dragRowMode = false;
            // The drag flags are cleared even when the panel is hidden, so no drag survives while
            // it is invisible.
            if(!this.visible) {
                return false;
            } else if(!this.activeFlag && this.pressedSlider != -1) {
                this.applySlider(x, this.pressedSlider);
                this.pressedSlider = -1;
                return true;
            } else {
                if(overMapAtPress) {
                    this.resetHoverStates();
                    return true;
                } else if(wasDragging) {
                    return true;
                } else {
                    return super.onTouchUp(x, y);
                }
            }
        } else {
            // The list branch always consumes the release and clears the drag state first.
            boolean wasThreshold = this.dragThresholdPassed;
            this.dragging = false;
            this.dragThresholdPassed = false;
            int rowIndex = this.hoverIndex;
            this.hoverIndex = -1;
            // A pick requires no drag past the threshold, the same row under the release as under
            // the press, and an index still inside the filtered list. For example, pressing row 4
            // and releasing over row 5 picks nothing.
            if(!wasThreshold && rowIndex >= 0 && this.itemAt(x, y) == rowIndex && rowIndex < this.filteredCountries.size()) {
                this.handleItemPick((NationInfo)this.filteredCountries.get(rowIndex));
            }

            return true;
        }
    }
}
