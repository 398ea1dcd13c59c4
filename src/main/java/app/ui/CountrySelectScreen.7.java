/*
 * Builds the country-select screen, which draws a fading search panel with a scrollable, clipped
 * country list, section header boxes and icon rows, and handles the settings sliders. drawPanel
 * reads the layout fields and scroll state that other code sets, and draws only the rows that are
 * visible. onSliderChanged turns a pointer x position on a bar into a 0–100 value, snaps it near
 * marked points, and writes the result both to this screen's fields and to the shared GameState.
 * The difficulty sliders feed back into difficultyIndex and the label of the difficulty button,
 * and updateButtons restyles the play and hint buttons from the current selection flags.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.game.SoundManager;
import ru.nortarex.david.cgs.game.Difficulty;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.TextButton;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import java.util.ArrayList;

public final class CountrySelectScreen extends DummyScreen {
    public static final Color textColor;
    public static final Color accentColor;
    public static final Color hostColor;
    public static final Color disabledColor;
    public static final Color battleColor;
    public static final Color dimColor;
    public static final Color highlightColor2;
    public static final Color readyColor;
    public static final Color notReadyColor;
    public static final Color disabledTextColor;
    public static final Color frameColor;
    /**
     * Filled in as the size ribbon in each list row, indexed by the nation's population tier
     * clamped to 0..length-1, so a tier past either end takes the first or last colour.
     */
    public static final Color[] PLAYER_COLORS_LIGHT;
    public String caption;
    public String gameName;
    public String description;
    public String actionLabel2;
    public TextButton hintButton;
    public String actionLabel3;
    public int barX;
    public int panelX;
    public int barWidth;
    public int panelY;
    public int contentLimit;
    public int panelWidth;
    public int panelHeight;
    public int bodyX;
    public int bodyY;
    public String footerText;
    public int bodyWidth;
    public String hintText;
    public int clearHeight;
    public int footerY;
    public int columnWidth;
    public int iconSize;
    public int nameX;
    public int infoY;
    public int listX;
    public int listY;
    public DifficultyButton actionHandler;
    public int bottomRowY;
    public int listWidth;
    public int listHeight2;
    public int itemHeight;
    public int checkX;
    public int review0;
    public int checkY;
    public int checkSize;
    public int review1;
    public int iconX;
    public int layoutWidth;
    public int layoutHeight;
    public int layoutMargin;
    public int anchorIndex;
    public ListEntry detailView;
    public int actionRowHeight;
    public int rowGap2;
    public int barLimit;
    public ListEntry epidemicsOption;
    public int sectionTop;
    public NationInfo selectedCountry;
    public ListEntry aiDisableOption;
    public int sectionBottom;
    public TextButton playButton;
    public TextButton footerCard;
    public String countryName2 = null;
    public String formName = null;
    public GovernmentForm countryInfo = null;
    /**
     * Raw list; the code shown here does not read it.
     */
    public final ArrayList rowList = new ArrayList<>();
    /**
     * Index into difficulties; 2 is the starting entry, and onSliderChanged moves it whenever the
     * custom bonuses match another preset.
     */
    public int difficultyIndex = 2;
    public final Difficulty[] difficulties;
    public int aggressionLevel;
    public boolean dragSlotZero;
    public int cellSize;
    public float battleBuff;
    public float devBuff;
    public boolean dragSlotTwo;
    public int epidemicLevel;
    public boolean dragSlotFour;
    public float mapOffsetY;
    public boolean layoutDirty;
    public boolean hasSelection;
    public final ArrayList bars;
    /**
     * boundsA, boundsB and boundsC are indexed by section, as is countryNames; drawEntry takes a
     * section's height as boundsB minus boundsA and its top edge from boundsC.
     */
    public final int[] boundsA;
    public final int[] boundsB;
    public final int[] boundsC;
    public boolean flagD;
    public boolean animating;
    public final ArrayList entries;
    public float lastDragY;
    public int dragPointer;
    public float dragMaxY;
    public float fadeAmount;
    public String findQuery;
    public boolean expanded;
    public final ArrayList allCountries;
    public final ArrayList filteredCountries;
    /**
     * listScroll is the list's pixel scroll offset and maxScroll its limit; drawPanel only shows a
     * scrollbar while maxScroll is above zero.
     */
    public float listScroll;
    public float maxScroll;
    /**
     * Index into filteredCountries that gets the inset outline, kept apart from selectedCountry,
     * which gets the outer highlight.
     */
    public int selectedIndex;
    public boolean dragging;
    public int scrollTarget;
    public boolean flagF;
    public boolean initialized;
    public final String[] countryNames;
    /**
     * Scratch colour that drawPanel overwrites with a new colour and alpha before each scrollbar
     * fill, so its value between calls means nothing.
     */
    public final Color borderColor;

    public final void drawPanel(k_2 batch, int mouseX, int mouseY) {
        // fadeAmount drives both the dimming and a slide-in: at 0.5 the backdrop alpha is 0.275
        // and everything is drawn (int)(0.5 * dp(14)) lower, and values past 1 are capped so the
        // slide is 0.
        float fade = this.fadeAmount;
        if (fade <= 0.01F) {
            return;
        }
        float panelAlpha = Math.min(1.0F, fade);
        int slide = (int) ((1.0F - panelAlpha) * UiDraw.dp(14));
        batch.G(0.0F, 0.0F, 0.02F, panelAlpha * 0.55F);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        batch.H(Color.WHITE);
        UiDraw.drawWindowFrame(batch, panelX, panelY + slide, panelWidth, panelHeight);

        int pad = UiDraw.dp(18);
        if (UiDraw.font != null) {
            String findMapTitle = LanguageManager.translate("country_sel_find_title");
            UiDraw.drawText(panelX + pad, panelY + pad + slide, textColor, batch, findMapTitle);
        }

        int closeX = checkX - UiDraw.dp(6);
        int closeY = checkY - UiDraw.dp(6);
        int closeS = checkSize + UiDraw.dp(12);
        boolean closeHot = isInRect(mouseX, mouseY, closeX, closeY, closeS, closeS);
        batch.H(UiDraw.iconTint(closeHot ? UiDraw.highlightColor : accentColor, ImageAssets.closeIcon));
        ImageManager.getImage(ImageAssets.closeIcon)
                .draw(batch, checkX, checkY + slide, checkSize, checkSize);
        batch.H(Color.WHITE);

        String findHint = LanguageManager.translate("country_sel_find_hint");
        drawEntryRow(batch, bodyX, bodyY + slide, bodyWidth, clearHeight, findQuery, findHint, mouseX, mouseY, true);
        String sortAZ = LanguageManager.translate("country_sel_sort_az");
        drawButton(batch, nameX, footerY + slide, columnWidth, iconSize, sortAZ, !expanded, mouseX, mouseY);
        String sortSize = LanguageManager.translate("country_sel_sort_size");
        drawButton(batch, infoY, footerY + slide, columnWidth, iconSize, sortSize, expanded, mouseX, mouseY);

        float scaleX = (float) AppSupport.graphics.getWidth() / UiDraw.screenWidth;
        float scaleY = (float) AppSupport.graphics.getHeight() / UiDraw.screenHeight;
        // Pending drawing is flushed before the scissor goes on, so earlier sprites are not
        // clipped to the list box.
        batch.flush();
        // 3089 = GL_SCISSOR_TEST, clips the list to its area
        AppSupport.primaryStore.glEnable(3089);
        // Layout values are in virtual screen units, so they are scaled to real pixels, and the y
        // is measured from the bottom by subtracting the list's bottom edge from screenHeight, as
        // GL scissor boxes expect.
        AppSupport.primaryStore.glScissor(
                (int) (listX * scaleX),
                (int) ((UiDraw.screenHeight - listY - slide - listHeight2) * scaleY),
                (int) (listWidth * scaleX), (int) (listHeight2 * scaleY));

        // Only visible rows are drawn: with listScroll 130, itemHeight 40 and listHeight2 200,
        // rows 3 through 8 are drawn, capped at the last index. An empty list gives lastRow -1 and
        // the loop is skipped.
        int firstRow = Math.max(0, (int) (listScroll / itemHeight));
        int lastRow = Math.min(filteredCountries.size() - 1, (int) ((listScroll + listHeight2) / itemHeight));
        // No row is shown as hovered while the list is being dragged.
        int hoveredRow = dragging ? -1 : itemAt(mouseX, mouseY);
        for (int row = firstRow; row <= lastRow; row++) {
            int rowY = listY + slide + row * itemHeight - (int) listScroll;
            NationInfo nation = (NationInfo) filteredCountries.get(row);
            boolean hovered = row == hoveredRow;
            boolean even = (row & 1) == 0;
            boolean selected = row == selectedIndex;
            // Hover takes the place of the stripe that even rows get; odd rows that are not
            // hovered get no fill.
            if (hovered) {
                UiDraw.fillRect(batch, listX, rowY, listWidth, itemHeight, UiDraw.hoverColor);
            } else if (even) {
                UiDraw.fillRect(batch, listX, rowY, listWidth, itemHeight, battleColor);
            }
            // The outer border marks the nation already chosen, matched by id rather than by row.
            boolean current = selectedCountry != null && selectedCountry.id == nation.id;
            if (current) {
                UiDraw.drawRect(listX, rowY, listWidth, itemHeight, UiDraw.dp(2),
                        highlightColor2, batch);
            }
            if (selected) {
                int inset = UiDraw.dp(3);
                UiDraw.drawRect(listX + inset, rowY + inset, listWidth - 2 * inset, itemHeight - 2 * inset,
                        Math.max(1, UiDraw.dp(2)), textColor, batch);
            }

            int flagWidth = UiDraw.dp(30);
            int flagHeight = Math.min(itemHeight - UiDraw.dp(12), UiDraw.dp(20));
            int flagX = listX + UiDraw.dp(6);
            drawItemIcon(flagX, Align.center(itemHeight, flagHeight, 2, rowY),
                    flagWidth, flagHeight, nation, batch);
            // The territory value comes from the shared war manager and is 0 when there is none.
            // It is right-aligned at embX, and the ribbon and name are then placed to the left of
            // its measured width.
            int tier = NationInfo.populationTier(nation.population);
            int ribbonSize = UiDraw.dp(8);
            int embX = listX + listWidth - UiDraw.dp(10);
            WarManager wm = GameState.getInstance().warManager;
            double econ = wm != null ? wm.getTerritoryValue(nation.id) : 0.0D;
            String embText = UiDraw.formatNumber(econ);
            int embWidth = 0;
            if (UiDraw.smallFont != null) {
                // Without a small font embWidth stays 0, so the ribbon sits right at embX.
                embWidth = measureTextWidth(UiDraw.smallFont, embText);
                UiDraw.drawSmallText(embX - embWidth, UiDraw.centerTextY(UiDraw.smallFont, rowY, itemHeight),
                        accentColor, batch, embText);
            }
            int ribbonX = Numbers.MathUtil.leftOf(6, embX - embWidth, ribbonSize);
            int ribbonY = Align.center(itemHeight, ribbonSize, 2, rowY);
            UiDraw.fillRect(batch, ribbonX, ribbonY, ribbonSize, ribbonSize,
                    PLAYER_COLORS_LIGHT[Math.max(0, Math.min(PLAYER_COLORS_LIGHT.length - 1, tier))]);
            int nameLeft = flagX + flagWidth + UiDraw.dp(8);
            // The name's right limit is set left of the ribbon, and a name is drawn only if that
            // limit is over dp(20). truncateText shortens it to fit.
            int nameRight = Numbers.MathUtil.leftOf(8, Numbers.MathUtil.leftOf(6, embX - embWidth, ribbonSize), nameLeft);
            if (UiDraw.font != null && nameRight > UiDraw.dp(20)) {
                String rowName = nation.getDisplayName();
                rowName = truncateText(nameRight, UiDraw.font, rowName);
                UiDraw.drawText(nameLeft, UiDraw.centerTextY(UiDraw.font, rowY, itemHeight),
                        current ? hostColor : textColor, batch, rowName);
            }
        }

        // The list rows are flushed before the scissor is turned off, so they are clipped while
        // the empty message, scrollbar and count below are not.
        batch.flush();
        AppSupport.primaryStore.glDisable(3089);
        if (filteredCountries.isEmpty() && UiDraw.font != null) {
            String filterEmpty = LanguageManager.translate("country_sel_find_none");
            UiDraw.drawCenteredText(listX + listWidth / 2, listY + slide + listHeight2 / 2, accentColor, batch, filterEmpty);
        }
        if (maxScroll > 0.0F) {
            int scrollSize = UiDraw.dp(5);
            int scrollX = listX + listWidth - scrollSize;
            // The thumb is sized to the visible share of the content, but never below dp(26). With
            // 10 rows of 40 and a 200-high list the ratio is 0.5, giving a 100-high thumb moved by
            // listScroll / maxScroll across the remaining 100.
            float scrollRatio = (float) listHeight2 / (filteredCountries.size() * itemHeight);
            int scrollHeight = Math.max(UiDraw.dp(26), (int) (listHeight2 * scrollRatio));
            int scrollY = listY + slide + (int) (listScroll / maxScroll * (listHeight2 - scrollHeight));
            this.borderColor.set(textColor).a = 0.12F;
            UiDraw.fillRect(batch, scrollX, listY + slide, scrollSize, listHeight2, this.borderColor);
            this.borderColor.set(accentColor).a = 0.8F;
            UiDraw.fillRect(batch, scrollX, scrollY, scrollSize, scrollHeight, this.borderColor);
        }
        if (UiDraw.smallFont != null) {
            // Shows the filtered count against the full list size, under the list box.
            String countText = LanguageManager.format("country_sel_find_count",
                    String.valueOf(filteredCountries.size()), String.valueOf(allCountries.size()));
            UiDraw.drawSmallText(listX, listY + slide + listHeight2 + UiDraw.dp(5), accentColor, batch, countText);
        }
    }

    // draws a section header box with its icon and title
    public final void drawEntry(k_2 batch, int labelX, int labelY) {
        // labelX is used as a section index into the bounds arrays and countryNames. Sections
        // outside the viewport are skipped before any drawing.
        int top = boundsC[labelX];
        int height = boundsB[labelX] - boundsA[labelX];
        if (!overlapsViewport(top, height)) {
            return;
        }
        UiDraw.drawBox(batch, barX - UiDraw.dp(12), top,
                Numbers.MathUtil.paddedSize(12, 2, barWidth), height,
                UiDraw.panelFillColor, UiDraw.lineColor, Math.max(1, UiDraw.dp(1)));
        BitmapFont resName = UiDraw.smallFont;
        // Without the small font only the box is drawn, with no icon or title.
        if (resName == null) {
            return;
        }
        int headerHeight = headerHeight();
        // The icon and title are centred vertically in the header band, halfway between dp(18) and
        // headerHeight() below the top, moved down by dp(1).
        int nameMid = (UiDraw.dp(18) + headerHeight) / 2 + top;
        int flagY = UiDraw.dp(1) + nameMid;
        int flagWidth = UiDraw.dp(14);
        LayoutMath.drawWithColor(labelY, disabledColor, batch,
                        labelY).draw(batch, barX, flagY - flagWidth / 2, flagWidth, flagWidth);
        batch.H(Color.WHITE);
        int textX = barX + flagWidth + UiDraw.dp(7);
        // nameRight is a width, the space from the text start to the box's right edge, and the
        // title is cut with an ellipsis to fit it.
        int nameRight = barX + barWidth - textX;
        String reviewName = UiDraw.ellipsize(resName, countryNames[labelX], nameRight, "\u2026");
        UiDraw.drawFontText(batch, resName, reviewName, textX, flagY - fontLineHeight(resName) / 2, disabledColor);
    }

    // draws an icon with a label followed by a separator line
    public final void drawButtonRow(int rowItem, int cellLeft, int rowWidth, int cellIndex,
                                     k_2 batch, String label) {
        // The row's vertical middle comes from LayoutMath.divideOffset applied to cellLeft and
        // rowGap2, and the icon and label are centred on it.
        int cellY = LayoutMath.divideOffset(4, rowGap2, 2, cellLeft);
        int flagWidth = UiDraw.dp(14);
        LayoutMath.drawWithColor(cellIndex, disabledColor, batch,
                        cellIndex).draw(batch, rowItem, cellY - flagWidth / 2, flagWidth, flagWidth);
        batch.H(Color.WHITE);
        if (UiDraw.smallFont == null || label == null) return;
        int valueX = rowItem + flagWidth + UiDraw.dp(7);
        // The label may use the row width minus the icon, its gap and a dp(16) margin on the
        // right.
        int fitWidth = rowWidth - (valueX - rowItem) - UiDraw.dp(16);
        String info = UiDraw.ellipsize(UiDraw.smallFont, label, fitWidth, "\u2026");
        UiDraw.drawFontText(batch, UiDraw.smallFont, info, valueX, cellY - fontLineHeight(UiDraw.smallFont) / 2, disabledColor);
        // The separator line starts dp(8) after the drawn label and runs to the row's right edge.
        // It is left out when dp(8) or less would remain.
        int lineX = UiDraw.textWidth(UiDraw.smallFont, info) + valueX + UiDraw.dp(8);
        int availWidth = rowItem + rowWidth - lineX;
        if (availWidth > UiDraw.dp(8)) {
            UiDraw.fillRect(batch, lineX, cellY,
                    availWidth, Math.max(1, UiDraw.dp(1)), UiDraw.lineColor);
        }
    }

    public final void updateButtons() {
        // Playing is offered once a country is chosen, when hasSelection is set, or when flagF is
        // set while flagD is clear.
        boolean canPlay = selectedCountry != null || hasSelection || (flagF && !flagD);
        if (playButton != null) {
            // Both buttons stay enabled in either state; only the text, colours and icon change,
            // so the not-ready play button shows the pick prompt with a search icon.
            playButton.enabled = true;
            if (canPlay) {
                playButton.text = LanguageManager.translate("country_sel_play");
                playButton.backgroundColor = UiDraw.highlightColor;
                playButton.textColor = Color.WHITE;
                playButton.icon = ImageAssets.playArrowIcon;
            } else {
                playButton.text = LanguageManager.translate("country_sel_play_pick");
                playButton.backgroundColor = UiDraw.mutedColor;
                playButton.textColor = UiDraw.mutedTextColor;
                playButton.icon = ImageAssets.searchIcon;
            }
        }
        if (hintButton != null) {
            hintButton.enabled = true;
            // The hint text follows animating on its own, while its colours also depend on
            // canPlay: ready or not-ready colours when play is possible, and dim colours
            // otherwise.
            hintButton.text = LanguageManager.translate(animating
                    ? "country_sel_ready" : "country_sel_not_ready");
            if (canPlay) {
                hintButton.backgroundColor = animating ? readyColor : notReadyColor;
                hintButton.textColor = Color.WHITE;
            } else {
                hintButton.backgroundColor = dimColor;
                hintButton.textColor = disabledTextColor;
            }
        }
    }

    public final void onSliderChanged(int mouseX, int sliderIndex) {
        // The pointer x is turned into a 0–100 value along the bar, clamped at both ends, so a
        // press left of barX gives 0 and one past the end gives 100.
        float progress = Math.max(0.0F, Math.min(1.0F, (float) (mouseX - barX) / barWidth));
        int value = Math.round(progress * 100.0F);
        SoundManager.SoundEffect hoverSnd = SoundManager.SoundEffect.UI_SLIDER;
        // Sliders 1 and 2 go to the difficulty-bonus branch at the end of this method; the others
        // are handled here and return early.
        if (sliderIndex != 1 && sliderIndex != 2) {
            if (sliderIndex == 4) {
                float level = value;
                float scale;
                // snaps to 0.75 near the 18.75 mark
                if (Math.abs(level - 18.75F) <= 2.0F) {
                    scale = 0.75F;
                } else {
                    scale = level / 25.0F;
                }
                // A sound plays only when the level in 25ths changes, so dragging within one step
                // is silent. Value 75 stores a scale of 3.0.
                if (Math.round(scale * 25.0F) != Math.round(mapOffsetY * 25.0F)) {
                    SoundManager.getInstance().play(hoverSnd);
                }
                mapOffsetY = scale;
                GameState.getInstance().mapOffsetY = scale;
                return;
            }
            // Slider 5 snaps to 50 and the rest of this branch snaps to 25, in each case within 2
            // units.
            if (sliderIndex == 5) {
                if (Math.abs(value - 50) <= 2) {
                    value = 50;
                }
            } else if (Math.abs(value - 25) <= 2) {
                value = 25;
            }
            int oldLevel = sliderIndex == 0 ? aggressionLevel
                    : sliderIndex == 1 ? Math.round(normalizeByRate(battleBuff, 1))
                    : sliderIndex == 2 ? Math.round(normalizeByRate(devBuff, 0))
                    : sliderIndex == 3 ? epidemicLevel
                    : sliderIndex == 4 ? Math.round(mapOffsetY * 25.0F)
                    : sliderIndex == 5 ? cellSize : -1;
            float fraction = value / 25.0F;
            if (oldLevel != value) {
                SoundManager.getInstance().play(hoverSnd);
            }
            if (sliderIndex == 0) {
                aggressionLevel = value;
                GameState state = GameState.getInstance();
                int percent;
                // Aggression uses two slopes: value 25 gives percent 50 and factor 0.5, 50 gives
                // 1.0, 60 gives 200 and factor 2.0, and 100 gives 6.0, so the upper half rises
                // five times as fast.
                if (value <= 50) {
                    percent = value * 2 - 100;
                } else {
                    percent = (value - 50) * 10;
                }
                percent += 100;
                state.aggressionFactor = percent / 100.0F;
            } else if (sliderIndex == 5) {
                cellSize = value;
                GameState.getInstance().cellSizeIndex = levelToIndex(value);
            } else if (sliderIndex == 3) {
                epidemicLevel = value;
                // The epidemic rate is stored as value / 25, so the snapped 25 gives 1.0 and 100
                // gives 4.0.
                GameState.getInstance().epidemicRate = fraction;
            }
            return;
        }
        // Slider 2 sets the development bonus using difficulty field 0, and slider 1 sets the
        // battle bonus using field 1.
        boolean dev = sliderIndex == 2;
        int f = dev ? 0 : 1;
        float mult = difficulties[difficultyIndex].valueFor(f);
        float nextVal = dev ? devBuff : battleBuff;
        // If the new value is within 2 of where the current preset's multiplier sits, that exact
        // multiplier is kept. Otherwise the NORMAL multiplier is scaled by value / 25, so value 50
        // gives twice NORMAL.
        if (!(Math.abs(value - normalizeByRate(mult, f)) <= 2.0F)) {
            mult = Difficulty.NORMAL.valueFor(f) * (value / 25.0F);
        }
        int newLevel = Math.round(normalizeByRate(mult, f));
        int oldLevel = Math.round(normalizeByRate(nextVal, f));
        if (newLevel != oldLevel) {
            SoundManager.getInstance().play(hoverSnd);
        }
        if (dev) {
            devBuff = mult;
        } else {
            battleBuff = mult;
        }
        // The two bonuses are matched back to a preset. If fromScores returns one that is not in
        // difficulties, the index and button label stay as they were.
        Difficulty n = Difficulty.fromScores(devBuff, battleBuff);
        int idx = difficultyIndex;
        for (int i = 0; i < difficulties.length; i++) {
            if (difficulties[i] == n) {
                idx = i;
                break;
            }
        }
        if (idx != difficultyIndex) {
            difficultyIndex = idx;
            TextButton button = actionHandler;
            if (button != null) button.text = getDifficultyLabel();
        }
        // Called on every change, including when the preset index stays the same.
        applyDifficulty();
    }
}
