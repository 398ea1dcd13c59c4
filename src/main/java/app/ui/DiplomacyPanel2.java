/*
 * Draws and drives a modal diplomacy editor with two lists: nations on the left, from which one
 * subject is picked, and every other nation on the right, with controls to change the subject's
 * relation score, alliance, war and vassal link. showFor rebuilds the nation list from the war
 * manager and picks a subject. refreshLists derives both filtered lists and their scroll limits,
 * and drawing and touch handling share the geometry that layout computes. A press inside a list
 * starts a drag that scrolls with inertia or, if short, becomes a tap in onTouchUp. Every edit
 * goes straight through DiplomacyUtil, and the counts (plus the lists when filtering by links) are
 * then recomputed.
 */
package app.ui;

import app.core.Input2;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.core.Layout;
import app.draw.CountryFlagManager;
import app.editor.Easing;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.SortComparator;
import app.editor.UiKit;
import app.editor.WarManager;
import app.editor2.NumberInputDialog;
import app.effects.Transition;
import app.game.SoundManager;
import app.util.MathUtil;
import app.util.ParcelZipUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.esotericsoftware.kryonet.a_2;
import ru.nortarex.david.cgs.game.DiplomacyUtil;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.cell.Button;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public final class DiplomacyPanel2 extends Panel {

    /**
     * The status colors are reused for the row accent stripes, status text, toggle fills and
     * footer legend, so one color means the same status everywhere in the panel.
     */
    public static final Color SHADE_COLOR = new Color(0.00f, 0.00f, 0.020f, 0.55f);
    public static final Color LINK_COLOR = UiKit.textColor;
    public static final Color TEXT_COLOR = UiKit.mutedTextColor;
    public static final Color ACCENT_COLOR = UiKit.themed("2d6b3fff", "4caf68ff");
    public static final Color WAR_COLOR = UiKit.themed("991b1bff", "e05a54ff");
    public static final Color VASSAL_COLOR = UiKit.themed("6b4a9eff", "a98ce0ff");
    public static final Color BUTTON_COLOR = UiKit.themed("cfc5b4ff", "35332fff");
    public static final Color SELECTED_ROW_COLOR = UiKit.themed("e2d7b8ff", "3a3630ff");
    public static final Color EVEN_ROW_COLOR = UiKit.themed("efe8dbff", "232120ff");
    public static final Color ODD_ROW_COLOR = UiKit.themed("e6dece7f", "1b1a197f");
    public static final Color DARK_TEXT_COLOR = new Color(0.13f, 0.12f, 0.10f, 1f);

    /**
     * Shared viewport height of both lists; with the row heights it sets both maximum scroll
     * values in refreshLists and the scrollbar track size.
     */
    public int listHeight;
    public int rightX;
    public int rightWidth;
    public int subjectY;
    public int subjectHeight;
    public int leftSearchY;
    public int rightSearchY;
    public int searchHeight;
    public int countryRowHeight;
    public int relationRowHeight;
    public int rowButtonHeight;
    /**
     * Horizontal positions of the per-row controls in the relation list, filled in by layout and
     * read by both drawContent and onTouchUp, so drawing and hit testing always agree.
     */
    public int minusX;
    public int valueX;
    public int valueWidth;
    public int plusX;
    public int stepButtonWidth;
    public int allyButtonX;
    public int warButtonX;
    public int vassalButtonX;
    public int toggleButtonWidth;
    public int resetButtonX;
    public int resetButtonWidth;
    public int onlyLinksX;
    public int onlyLinksWidth;
    public int clearX;
    public int clearWidth;
    public int actionButtonHeight;

    /**
     * The subject nation whose relations the right list edits, or null when there is none, in
     * which case the right list and the subject actions are not drawn or handled.
     */
    public NationInfo selected;
    /**
     * Cached by updateCounts for the subject summary line, so drawing never has to count every
     * frame.
     */
    public int allyCount;
    public int warCount;
    public int linkCount;

    /**
     * Scroll offsets in pixels, each kept within 0 and its max; the velocities feed the inertia in
     * updateAnimation after a drag ends.
     */
    public float listScroll;
    public float listMaxScroll;
    public float listScrollVelocity;
    public float relationScroll;
    public float relationMaxScroll;
    public float relationScrollVelocity;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int yHeader;
    public int yFooter;
    public int xLeftPanel;
    public int wLeftPanel;
    public int listTop;
    /**
     * allCountries holds every eligible nation in sorted order; the two filtered lists are rebuilt
     * from it by refreshLists and hold the rows actually drawn and tapped.
     */
    public final ArrayList<NationInfo> allCountries = new ArrayList<NationInfo>();
    public final ArrayList<NationInfo> filteredCountries = new ArrayList<NationInfo>();
    public final ArrayList<NationInfo> filteredRelations = new ArrayList<NationInfo>();
    /**
     * searchText filters the left list and listSearchText filters the right list; both are set
     * from the search dialog and cleared by showFor.
     */
    public String searchText = "";
    public String listSearchText = "";
    /**
     * When true, the right list keeps only nations with war, alliance, a vassal link or a nonzero
     * relation with the subject.
     */
    public boolean onlyLinks = false;
    /**
     * -1 means no drag, 0 means the country list is being dragged and 1 means the relation list is
     * being dragged; pressAt sets it and onTouchUp and setVisible reset it.
     */
    public int dragMode = -1;
    public int dragStartX;
    public int dragStartY;
    public int lastDragY;
    public float dragStartScroll;

    /**
     * Computes geometry right away so the fields hold usable sizes even before showFor is called.
     */
    public DiplomacyPanel2() {
        layout();
    }

    /**
     * Fits a sprite inside the box while keeping its aspect ratio, using the smaller of the two
     * axis scales. For example, a 60 by 40 flag in a 30 by 30 box gets scale 0.5 and draws 30 by
     * 20 inside the box. If the sprite is missing or reports no size, it is stretched to the whole
     * box instead (or only the border is drawn when it is null), so a row never loses its frame.
     */
    public static void drawFittedIcon(SpriteBatch batch, int x, int y, int width, int height, int spriteId) {
        LazyTexture icon = ImageManager.getImage(spriteId);
        float iconWidth;
        if (icon == null) {
            iconWidth = 0;
        } else {
            icon.ensureLoaded();
            iconWidth = icon.width;
        }
        float iconHeight;
        if (icon == null) {
            iconHeight = 0;
        } else {
            icon.ensureLoaded();
            iconHeight = icon.height;
        }
        if (iconWidth <= 0 || iconHeight <= 0) {
            if (icon != null)
                icon.drawAtSize(batch, x, y, width, height);
            UiKit.drawBorder(x, y, width, height, UiKit.dp(1), UiKit.borderColor, batch);
            return;
        }
        float scale = Math.min(width / iconWidth, height / iconHeight);
        int drawWidth = LayoutMath.scaleToInt(iconWidth, scale, 1);
        int drawHeight = LayoutMath.scaleToInt(iconHeight, scale, 1);
        int drawX = Layout.centered(width, drawWidth, 2, x);
        int drawY = Layout.centered(height, drawHeight, 2, y);
        icon.drawAtSize(batch, drawX, drawY, drawWidth, drawHeight);
        UiKit.drawBorder(drawX, drawY, drawWidth, drawHeight, UiKit.dp(1), UiKit.borderColor, batch);
    }

    /**
     * Draws a color swatch with its label and returns the x where the next entry should start: the
     * label's end plus a 14dp gap, which lets the footer chain entries left to right.
     */
    public static int drawLegendEntry(int x, int y, Color color, SpriteBatch batch, String text) {
        int swatchSize = UiKit.dp(10);
        batch.setColor(color);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y + UiKit.dp(2), swatchSize, swatchSize);
        batch.setColor(Color.WHITE);
        int textX = x + swatchSize + UiKit.dp(5);
        UiKit.drawSmallText(textX, y, TEXT_COLOR, batch, text);
        GlyphLayout layout = UiKit.glyphLayout;
        layout.setText(UiKit.smallFont, text);
        return textX + (int) layout.width + UiKit.dp(14);
    }

    /**
     * Draws a box button with a centered label whose text color comes from drawHoverTint. Labels
     * wider than the button minus 6dp are drawn at a reduced font scale in proportion, so a 120
     * wide label in 90 of room is drawn at three quarters size.
     */
    public static void drawButton(SpriteBatch batch, int x, int y, int width, int height, String label, Color fill,
            boolean showRim, int mouseX, int mouseY) {
        Color text = drawHoverTint(batch, x, y, width, height, fill, showRim, mouseX, mouseY);
        BitmapFont font = UiKit.smallFont;
        float originalScale = font == null ? 1f : font.getData().scaleX;
        GlyphLayout layout = UiKit.glyphLayout;
        layout.setText(UiKit.smallFont, label);
        float maxWidth = width - UiKit.dp(6);
        // shrink the label so it fits inside the button
        if (UiKit.smallFont != null && layout.width > maxWidth && layout.width > 0) {
            UiKit.smallFont.getData().setScale(originalScale * (maxWidth / layout.width), originalScale * (maxWidth / layout.width));
        }
        // The original scale is restored after drawing because UiKit.smallFont is shared with
        // every other small text draw in the panel.
        UiKit.drawCenteredSmallText(x + width / 2, y + height / 2, text, batch, label);
        if (UiKit.smallFont != null)
            UiKit.smallFont.getData().setScale(originalScale, originalScale);
    }

    /**
     * Draws the button box and picks a readable text color. When showRim is false the fill is
     * never brightened and disabled text is returned, which is how the relation step buttons look
     * inert during war.
     */
    public static Color drawHoverTint(SpriteBatch batch, int x, int y, int width, int height, Color fill,
            boolean showRim, int mouseX, int mouseY) {
        Color drawFill = showRim && isInside(mouseX, mouseY, x, y, width, height)
                ? fill.cpy().mul(1.18f, 1.18f, 1.18f, 1f)
                : fill;
        UiKit.drawBox(batch, x, y, width, height, drawFill, UiKit.borderColor, UiKit.dp(1));
        // Weighted brightness of the fill (red, green, blue weighted 0.299, 0.587, 0.114); fills
        // below 0.52 get white text, lighter fills get dark text.
        float brightness = drawFill.r * 0.299f + drawFill.g * 0.587f + drawFill.b * 0.114f;
        if (!showRim) return UiKit.disabledTextColor;
        return brightness < 0.52f ? Color.WHITE : DARK_TEXT_COLOR;
    }

    /**
     * Shortens text to fit maxWidth with a trailing "...", using the chosen font. Text that
     * already fits, or a null text or font, comes back unchanged.
     */
    public static String ellipsize(int maxWidth, String text, boolean useSmallFont) {
        BitmapFont font = useSmallFont ? UiKit.smallFont : UiKit.font;
        if (text == null || font == null) return text;
        GlyphLayout layout = UiKit.glyphLayout;
        layout.setText(font, text);
        if (layout.width <= maxWidth)
            return text;
        String value = text;
        // Candidates are measured with the "..." included, and the first that fits is returned. If
        // the loop runs down to a single character without fitting, that value is returned without
        // the ellipsis.
        while (value.length() > 1) {
            value = (a_2.f(1, 0, value));
            layout.setText(font, value + "...");
            if (layout.width <= maxWidth)
                return a_2.h(value, "...");
        }
        return value;
    }

    /**
     * Edges are inclusive, so a point exactly on the right or bottom edge counts as inside, and
     * boxes that touch can both claim their shared edge.
     */
    public static boolean isInside(int x, int y, int rectX, int rectY, int width, int height) {
        return x >= rectX && x <= rectX + width && y >= rectY && y <= rectY + height;
    }

    /**
     * Rounds the font's line height up to whole pixels and falls back to fixed dp sizes when the
     * font is not loaded yet, so layout still works before fonts exist.
     */
    public static int getFontLineHeight() {
        return UiKit.font == null ? UiKit.dp(17) : (int) Math.ceil(UiKit.font.getLineHeight());
    }

    public static int getSmallFontLineHeight() {
        return UiKit.smallFont == null ? UiKit.dp(13) : (int) Math.ceil(UiKit.smallFont.getLineHeight());
    }

    /**
     * Case-insensitive substring match on display name or code. filter must already be lowercased,
     * which refreshLists does after trimming.
     */
    public static boolean matchesFilter(NationInfo country, String filter) {
        String name = country.getDisplayName();
        if (name != null && name.toLowerCase().contains(filter)) return true;
        String code = country.tag;
        return code != null && code.toLowerCase().contains(filter);
    }

    @Override
    public final void setVisible(boolean visible) {
        super.setVisible(visible);
        // Dropping the drag state on hide keeps a drag that was in progress from steering a list
        // or blocking inertia when the panel is shown again.
        if (!visible) dragMode = -1;
    }

    @Override
    public final void updateAnimation(float deltaTime) {
        super.updateAnimation(deltaTime);
        // Inertia runs only for a list that is not being dragged right now. Velocity decays by
        // 0.92 each frame until it is no larger than 0.5. For example, a velocity of 60 at
        // deltaTime 1/60 moves the list one pixel, then drops to 55.2.
        if (dragMode != 0 && Math.abs(listScrollVelocity) > 0.5f) {
            listScroll = MathUtil.clamp(listScroll + listScrollVelocity * deltaTime, 0, listMaxScroll);
            listScrollVelocity *= 0.92f;
        }
        if (dragMode != 1 && Math.abs(relationScrollVelocity) > 0.5f) {
            relationScroll = MathUtil.clamp(relationScroll + relationScrollVelocity * deltaTime, 0, relationMaxScroll);
            relationScrollVelocity *= 0.92f;
        }
    }

    /**
     * Must be called after any change to the searches, onlyLinks, the subject or the country set.
     * It rebuilds both visible lists, recomputes max scroll as rows times row height minus the
     * viewport (30 rows of 32 in 400 gives 560, and it never goes below 0), clamps both offsets
     * and refreshes the counts.
     */
    public final void refreshLists() {
        filteredCountries.clear();
        String query = searchText.trim().toLowerCase();
        for (NationInfo country : allCountries)
            if (query.isEmpty() || matchesFilter(country, query)) filteredCountries.add(country);
        filteredRelations.clear();
        String relationQuery = listSearchText.trim().toLowerCase();
        if (selected != null) {
            for (NationInfo other : allCountries) {
                // The subject itself is never listed against itself; the comparison is by id
                // rather than by reference.
                if (other.id == selected.id) continue;
                if (!relationQuery.isEmpty() && !matchesFilter(other, relationQuery)) continue;
                if (onlyLinks && selected != null && !DiplomacyUtil.isAtWar(selected, other)
                        && !DiplomacyUtil.isAllied(selected, other)
                        && DiplomacyUtil.getVassalLink(selected, other) == 0
                        && DiplomacyUtil.getRelation(selected, other) == 0) continue;
                filteredRelations.add(other);
            }
        }
        listMaxScroll = Math.max(0, filteredCountries.size() * countryRowHeight - listHeight);
        relationMaxScroll = Math.max(0, filteredRelations.size() * relationRowHeight - listHeight);
        listScroll = MathUtil.clamp(listScroll, 0, listMaxScroll);
        relationScroll = MathUtil.clamp(relationScroll, 0, relationMaxScroll);
        updateCounts();
    }

    /**
     * Recomputes every position from the current screen size and font metrics, from top to bottom:
     * header, subject row, search fields, then lists filling the space above the footer. showFor
     * calls it each time the panel opens, so a change in resolution is picked up then.
     */
    public final void layout() {
        int screenWidth = UiKit.screenWidth;
        int screenHeight = UiKit.screenHeight;
        panelWidth = LayoutMath.fitSize(40, screenWidth, UiKit.dp(1000));
        panelHeight = LayoutMath.fitSize(40, screenHeight, UiKit.dp(640));
        panelX = (screenWidth - panelWidth) / 2;
        panelY = (screenHeight - panelHeight) / 2;
        yHeader = LayoutMath.atLeast(16, getSmallFontLineHeight() + getFontLineHeight(), UiKit.dp(52));
        yFooter = UiKit.dp(60);
        searchHeight = LayoutMath.atLeast(14, getSmallFontLineHeight(), UiKit.dp(30));
        subjectHeight = LayoutMath.atLeast(14, getFontLineHeight(), UiKit.dp(36));
        actionButtonHeight = subjectHeight - UiKit.dp(8);
        int outerInset = UiKit.dp(14);
        int columnGap = UiKit.dp(12);
        xLeftPanel = panelX + outerInset;
        wLeftPanel = MathUtil.clampInt((int) (panelWidth * 0.32f), UiKit.dp(190), UiKit.dp(300));
        rightX = xLeftPanel + wLeftPanel + columnGap;
        rightWidth = LayoutMath.remaining(panelX, panelWidth, outerInset, rightX);
        subjectY = panelY + yHeader + UiKit.dp(6);
        leftSearchY = subjectY + subjectHeight + UiKit.dp(6);
        rightSearchY = leftSearchY;
        listTop = leftSearchY + searchHeight + UiKit.dp(8);
        // The list viewport takes whatever height is left between listTop and the footer, minus a
        // 6dp margin.
        listHeight = panelY + panelHeight - yFooter - listTop - UiKit.dp(6);
        countryRowHeight = LayoutMath.atLeast(12, getFontLineHeight(), UiKit.dp(32));
        rowButtonHeight = LayoutMath.atLeast(10, getSmallFontLineHeight(), UiKit.dp(24));
        // A relation row is tall enough for a name line plus the control strip; the controls sit
        // at the row's bottom, 6dp above the next row.
        relationRowHeight = LayoutMath.atLeast(16, getFontLineHeight() + rowButtonHeight, UiKit.dp(58));
        stepButtonWidth = UiKit.dp(26);
        valueWidth = UiKit.dp(46);
        resetButtonWidth = UiKit.dp(26);
        minusX = UiKit.dp(8) + rightX;
        valueX = minusX + stepButtonWidth;
        plusX = valueX + valueWidth;
        resetButtonX = rightX + rightWidth - UiKit.dp(8) - resetButtonWidth;
        int togglesX = plusX + stepButtonWidth + UiKit.dp(10);
        int availableWidth = LayoutMath.alignEnd(8, resetButtonX, togglesX);
        // The three toggles share the room between the plus button and the reset button. The 8dp
        // removed covers the two 4dp gaps between them, and each toggle is at least 34dp wide even
        // if that overruns the room.
        toggleButtonWidth = Math.max(UiKit.dp(34), (availableWidth - UiKit.dp(8)) / 3);
        allyButtonX = togglesX;
        warButtonX = allyButtonX + toggleButtonWidth + UiKit.dp(4);
        vassalButtonX = warButtonX + toggleButtonWidth + UiKit.dp(4);
        clearWidth = UiKit.dp(96);
        onlyLinksWidth = UiKit.dp(120);
        // Clear and only-links are right-aligned in the subject row, and the subject info text is
        // ellipsized to stop before onlyLinksX.
        clearX = rightX + rightWidth - clearWidth;
        onlyLinksX = clearX - onlyLinksWidth - UiKit.dp(6);
        ArrayList buttons = new ArrayList();
        int doneWidth = UiKit.dp(180);
        int doneHeight = UiKit.dp(44);
        int doneX = LayoutMath.alignEnd(14, panelX + panelWidth, doneWidth);
        int doneY = Layout.centered(yFooter, doneHeight, 2, panelY + panelHeight - yFooter);
        buttons.add(new Button(doneX, doneY, doneWidth, doneHeight, LanguageManager.translate("pregame_dip_done"),
                UiKit.primaryButtonColor, Color.WHITE, new Runnable() {
                    @Override
                    public final void run() {
                        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                        setVisible(false);
                    }
                }));
        // The current visibility is saved and reapplied around initialize, so laying out again
        // keeps the panel shown or hidden as it was.
        boolean visible = this.visible;
        initialize(0, 0, screenWidth, screenHeight, buttons);
        transition.type = Transition.TransitionType.RISE;
        setVisible(visible);
    }

    /**
     * Draws a 4dp track and thumb only when the list can scroll. The thumb length follows the
     * visible fraction, with a 20dp minimum. For example, with listHeight 400 and maxScroll 560,
     * the fraction is 400/960, so the thumb is about 165 of a 396 track; at scroll 280 it sits
     * halfway along the free 231 pixels.
     */
    public final void drawScrollbar(SpriteBatch batch, int x, float scroll, float maxScroll) {
        if (maxScroll <= 0) return;
        int trackHeight = listHeight - UiKit.dp(4);
        int thumbHeight = Math.max(UiKit.dp(20), (int) (trackHeight * (listHeight / (listHeight + maxScroll))));
        int thumbY = listTop + UiKit.dp(2) + (int) (scroll / maxScroll * (trackHeight - thumbHeight));
        batch.setColor(UiKit.scrollTrackColor);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, listTop + UiKit.dp(2), UiKit.dp(4), trackHeight);
        batch.setColor(UiKit.borderColor);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, thumbY, UiKit.dp(4), thumbHeight);
        batch.setColor(Color.WHITE);
    }

    /**
     * A read-only search box: it shows the trimmed query with an accent border when one is set,
     * and otherwise the translated placeholder. Tapping it opens the dialog in onTouchUp rather
     * than editing in place.
     */
    public final void drawSearchField(int x, int y, int width, int mouseX, int mouseY, SpriteBatch batch, String value) {
        boolean hasValue = value != null && !value.trim().isEmpty();
        boolean hover = isInside(mouseX, mouseY, x, y, width, searchHeight);
        UiKit.drawBox(batch, x, y, width, searchHeight, hover ? UiKit.buttonColor : UiKit.fieldColor,
                hasValue ? ACCENT_COLOR : UiKit.borderColor, UiKit.dp(1));
        String text = hasValue ? value.trim() : LanguageManager.translate("pregame_dip_search");
        text = ellipsize(width - UiKit.dp(20), text, true);
        UiKit.drawSmallText(x + UiKit.dp(10), UiKit.centerTextY(UiKit.smallFont, y, searchHeight),
                hasValue ? LINK_COLOR : TEXT_COLOR, batch, text);
    }

    /**
     * The relation list only takes input when a subject exists, since it is empty without one.
     */
    public final boolean isOverRelationList(int x, int y) {
        return selected != null
                && isInside(x, y, rightX, listTop, rightWidth, listHeight);
    }

    /**
     * Opens the panel for a nation. It re-runs layout, then rebuilds allCountries from the war
     * manager's players, keeping only those with provinces and a nation state, in SortComparator
     * order. A previous subject that is no longer listed is dropped. The argument becomes the
     * subject if it has a nation state; otherwise the previous subject is kept, or the first
     * nation is used.
     */
    public final void showFor(NationInfo selectedCountry) {
        layout();
        allCountries.clear();
        WarManager warManager = GameState.getInstance().warManager;
        if (warManager != null) {
            for (NationInfo country : warManager.playersByColor.values())
                if (country != null && country.pixels > 0 && DiplomacyUtil.getNationState(country) != null)
                    allCountries.add(country);
            Collections.sort(allCountries, new SortComparator(3));
            if (selected != null && !allCountries.contains(selected)) selected = null;
        }
        if (selectedCountry != null && DiplomacyUtil.getNationState(selectedCountry) != null)
            selected = selectedCountry;
        else if (selected == null && !allCountries.isEmpty()) selected = allCountries.get(0);
        searchText = "";
        listSearchText = "";
        // Searches and all scroll and inertia state are reset before refreshLists so max scroll is
        // computed for the unfiltered lists.
        listScroll = relationScroll = listScrollVelocity = relationScrollVelocity = 0;
        refreshLists();
        if (selected != null) {
            // Scrolls the left list just enough to show the subject's row. For example, at index
            // 20 with 32 pixel rows and a 400 viewport, the row spans 640 to 672, so listScroll
            // becomes 272, then it is clamped to the max.
            int index = filteredCountries.indexOf(selected);
            if (index >= 0) {
                int top = index * countryRowHeight;
                if (top < listScroll)
                    listScroll = top;
                else if (top + countryRowHeight > listScroll + listHeight)
                    listScroll = top + countryRowHeight - listHeight;
                listScroll = MathUtil.clamp(listScroll, 0, listMaxScroll);
            }
        }
        super.setVisible(true);
    }

    /**
     * Opens the shared text dialog prefilled with the current query for the chosen list. If the
     * map screen or its dialog is absent, nothing happens.
     */
    public final void openSearchDialog(boolean country) {
        MapScreen mapScreen = MapScreen.instance;
        if (mapScreen == null || mapScreen.dialogPanel == null) return;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        mapScreen.dialogPanel.open(LanguageManager.translate("pregame_dip_search_title"),
                country ? searchText : listSearchText, LanguageManager.translate("pregame_dip_search"),
                new NumberInputDialog.Listener2() {
                    @Override
                    public final void onCancel() {
                    }

                    @Override
                    public final void onSubmit(String value) {
                        if (country) {
                            searchText = value == null ? "" : value;
                            listScroll = 0;
                        } else {
                            listSearchText = value == null ? "" : value;
                            relationScroll = 0;
                        }
                        refreshLists();
                    }
                });
    }

    /**
     * Counts over all nations, not the filtered rows, so the summary ignores the searches. A
     * nation at war is counted only as war even if also allied, while a vassal link is counted on
     * top of either.
     */
    public final void updateCounts() {
        linkCount = warCount = allyCount = 0;
        if (selected == null) return;
        for (NationInfo other : allCountries) {
            if (other.id == selected.id) continue;
            if (DiplomacyUtil.isAtWar(selected, other))
                ++warCount;
            else if (DiplomacyUtil.isAllied(selected, other)) ++allyCount;
            if (DiplomacyUtil.getVassalLink(selected, other) != 0) ++linkCount;
        }
    }

    /**
     * Steps the relation score within -100 to 100 and reports whether anything was stored. For
     * example, 95 plus 10 stores 100 and returns true, while 100 plus 10 clamps back to 100 and
     * returns false. While the pair is at war the score is never changed.
     */
    public final boolean adjustRelation(int delta, NationInfo target) {
        int original = DiplomacyUtil.getRelation(selected, target);
        int updated = MathUtil.clampInt(original + delta, -100, 100);
        if (updated == original) return false;
        if (DiplomacyUtil.isAtWar(selected, target)) return false;
        DiplomacyUtil.setRelation(updated, selected, target);
        return true;
    }

    @Override
    public final boolean onDragged(int screenX, int screenY) {
        // Any drag cancels a pending button press. While no list drag is active the event is still
        // consumed, because the panel is modal.
        if (!visible) return false;
        clearPress();
        if (dragMode < 0) return true;
        // Moving the pointer up by some pixels scrolls the list down by the same amount from where
        // the drag began. The velocity is the last step times 10, so a final 6 pixel move leaves
        // 60 for the inertia after release.
        float scroll = MathUtil.clamp(dragStartScroll + (dragStartY - screenY), 0,
                dragMode == 0 ? listMaxScroll : relationMaxScroll);
        if (dragMode == 0) {
            listScroll = scroll;
            listScrollVelocity = (lastDragY - screenY) * 10f;
        } else {
            relationScroll = scroll;
            relationScrollVelocity = (lastDragY - screenY) * 10f;
        }
        lastDragY = screenY;
        return true;
    }

    @Override
    public final boolean pressAt(int x, int y) {
        if (!visible) return false;
        if (super.pressAt(x, y)) return true;
        if (isInside(x, y, xLeftPanel, listTop, wLeftPanel, listHeight)) {
            dragMode = 0;
            dragStartX = x;
            dragStartY = y;
            lastDragY = y;
            dragStartScroll = listScroll;
            listScrollVelocity = relationScrollVelocity = 0;
            return true;
        }
        if (isOverRelationList(x, y)) {
            dragMode = 1;
            dragStartX = x;
            dragStartY = y;
            lastDragY = y;
            dragStartScroll = relationScroll;
            listScrollVelocity = relationScrollVelocity = 0;
        }
        return true;
    }

    @Override
    public final boolean onTouchUp(int x, int y) {
        if (!visible) return false;
        // A press handled by a base button also ends any list drag, so that release is never
        // treated as a list tap.
        if (super.onTouchUp(x, y)) {
            dragMode = -1;
            return true;
        }
        int activeDragMode = dragMode;
        if (activeDragMode >= 0) {
            dragMode = -1;
            // a short drag counts as a tap
            if (Math.abs(x - dragStartX) + Math.abs(y - dragStartY) < UiKit.dp(10)) {
                if (activeDragMode == 0) {
                    if (isInside(x, y, xLeftPanel, listTop, wLeftPanel, listHeight)) {
                        // Converts the tap into a row index in content space. For example, a tap
                        // 50 pixels below listTop with listScroll 100 and 32 pixel rows gives
                        // 150/32, which is index 4.
                        int index = (int) ((y - listTop + listScroll) / countryRowHeight);
                        if (index >= 0 && index < filteredCountries.size()) {
                            NationInfo country = filteredCountries.get(index);
                            if (country != selected) {
                                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                                selected = country;
                                // The new subject gets a fresh right list from the top; the map
                                // selection follows only when the map screen allows selection.
                                relationScroll = relationScrollVelocity = 0;
                                refreshLists();
                                MapScreen mapScreen = MapScreen.instance;
                                if (mapScreen != null && mapScreen.selectionEnabled)
                                    mapScreen.setSelectedRegion(country);
                            }
                        }
                    }
                } else if (selected != null && isOverRelationList(x, y)) {
                    int index = (int) ((y - listTop + relationScroll) / relationRowHeight);
                    if (index >= 0 && index < filteredRelations.size()) {
                        NationInfo target = filteredRelations.get(index);
                        // This row top must match the one drawContent computes for the control
                        // strip; a tap counts only within the strip's height, and taps elsewhere
                        // in the row do nothing.
                        int rowTop = LayoutMath.rowEnd(index, relationRowHeight, listTop - (int) relationScroll,
                                relationRowHeight) - rowButtonHeight - UiKit.dp(6);
                        if (y >= rowTop && y <= rowTop + rowButtonHeight) {
                            boolean changed = false;
                            if (isInside(x, y, minusX, rowTop, stepButtonWidth, rowButtonHeight))
                                changed = adjustRelation(-10, target);
                            else if (isInside(x, y, plusX, rowTop, stepButtonWidth, rowButtonHeight))
                                changed = adjustRelation(10, target);
                            else if (isInside(x, y, allyButtonX, rowTop, toggleButtonWidth, rowButtonHeight)) {
                                changed = DiplomacyUtil.setAllied(selected, target,
                                        !DiplomacyUtil.isAllied(selected, target));
                            } else if (isInside(x, y, warButtonX, rowTop, toggleButtonWidth, rowButtonHeight)) {
                                changed = DiplomacyUtil.setAtWar(selected, target,
                                        !DiplomacyUtil.isAtWar(selected, target));
                            } else if (isInside(x, y, vassalButtonX, rowTop, toggleButtonWidth, rowButtonHeight)) {
                                // cycles none -> vassal -> overlord -> none
                                int currentLink = DiplomacyUtil.getVassalLink(selected, target);
                                // Traced on the stored values: 0 becomes 1 (shown as vassal), 1
                                // becomes -1 (shown as overlord) and -1 becomes 0.
                                int wantedLink = currentLink == -1 ? 0
                                        : currentLink == 1 ? -1 : 1;
                                changed = DiplomacyUtil.setVassalLink(wantedLink, selected, target);
                            } else if (isInside(x, y, resetButtonX, rowTop, resetButtonWidth, rowButtonHeight)) {
                                changed = DiplomacyUtil.resetRelations(selected, target);
                            } else
                                return true;
                            // Each control reports success, so a refused or no-op change plays the
                            // denied sound instead of the apply sound.
                            SoundManager.getInstance().play(changed ? SoundManager.SoundEffect.UI_MODIFIER_APPLY
                                    : SoundManager.SoundEffect.DENIED);
                            if (changed) {
                                updateCounts();
                                // The list is rebuilt only when filtering by links, since an edit
                                // can add or remove a nation from the filtered rows; otherwise the
                                // rows stay where they are.
                                if (onlyLinks) refreshLists();
                            }
                        }
                    }
                }
            }
            // Any release that ends a list drag, tap or not, stops here, so the header controls
            // below only react to presses that began outside both lists.
            return true;
        }
        // These close-button bounds must match the box drawn in drawContent.
        int closeSize = UiKit.dp(28);
        int closeX = panelX + panelWidth - closeSize - UiKit.dp(10);
        int closeY = panelY + UiKit.dp(10);
        if (isInside(x, y, closeX, closeY, closeSize, closeSize)) {
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            setVisible(false);
            return true;
        }
        if (isInside(x, y, xLeftPanel, leftSearchY, wLeftPanel, searchHeight)) {
            openSearchDialog(true);
            return true;
        }
        if (isInside(x, y, rightX, rightSearchY, rightWidth, searchHeight)) {
            openSearchDialog(false);
            return true;
        }
        // The subject actions are hit-tested at the same vertical offset and height that
        // drawContent uses for their buttons.
        if (selected != null
                && isInside(x, y, onlyLinksX, subjectY + UiKit.dp(4), onlyLinksWidth, actionButtonHeight)) {
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            onlyLinks = !onlyLinks;
            relationScroll = 0;
            refreshLists();
            return true;
        }
        if (selected != null
                && isInside(x, y, clearX, subjectY + UiKit.dp(4), clearWidth, actionButtonHeight)) {
            SoundManager.getInstance().play(SoundManager.SoundEffect.UI_MODIFIER_APPLY);
            // Clears every relation between the subject and each other nation, then rebuilds both
            // lists and shows a toast naming the subject.
            NationInfo subject = selected;
            for (NationInfo other : allCountries)
                if (other != null && other.id != subject.id) DiplomacyUtil.resetRelations(subject, other);
            refreshLists();
            MapScreen mapScreen = MapScreen.instance;
            if (mapScreen != null)
                mapScreen.showToast(LanguageManager.format("pregame_dip_cleared", selected.getDisplayName()));
        }
        return true;
    }

    @Override
    public final void drawContent(SpriteBatch batch) {
        if (!isActive()) return;
        float scaleX = Input2.graphics.getWidth() / (float) UiKit.screenWidth;
        float scaleY = Input2.graphics.getHeight() / (float) UiKit.screenHeight;
        int mouseX = (int) (Input2.input.getX() / scaleX);
        int mouseY = (int) (Input2.input.getY() / scaleY);
        UiKit.drawPanel(batch, panelX, panelY, panelWidth, panelHeight);
        int inset = UiKit.dp(4);
        UiKit.fillHeaderRect(batch, panelX + inset, panelY + inset, panelWidth - inset * 2,
                yHeader - inset, UiKit.borderColor);
        int iconSize = UiKit.dp(20);
        int titleY = panelY + inset + UiKit.dp(8);
        batch.setColor(Color.WHITE);
        ImageManager.getImage(ImageAssets.handshakeStatIcon).drawAtSize(batch, panelX + UiKit.dp(16), titleY, iconSize, iconSize);
        UiKit.drawText(LayoutMath.offsetBy(
                16, panelX, iconSize) + UiKit.dp(8), titleY, Color.WHITE, batch, LanguageManager.translate("pregame_dip_title"));
        UiKit.drawSmallText(panelX + UiKit.dp(16),
                titleY + getFontLineHeight() + UiKit.dp(2),
                new Color(0.82f, 0.79f, 0.72f, 1f), batch, LanguageManager.translate("pregame_dip_hint"));
        int closeSize = UiKit.dp(28);
        int closeX = panelX + panelWidth - closeSize - UiKit.dp(10);
        int closeY = panelY + UiKit.dp(10);
        UiKit.drawBox(batch, closeX, closeY, closeSize, closeSize,
                isInside(mouseX, mouseY, closeX, closeY, closeSize, closeSize) ? UiKit.dangerHoverColor : UiKit.dangerColor,
                UiKit.borderColor, UiKit.dp(1));
        batch.setColor(UiKit.iconTint(UiKit.iconColor, ImageAssets.closeIcon));
        ImageManager.getImage(ImageAssets.closeIcon).drawAtSize(batch, closeX + (closeSize - closeSize * 4 / 5) / 2,
                closeY + (closeSize - closeSize * 4 / 5) / 2, closeSize * 4 / 5, closeSize * 4 / 5);
        batch.setColor(Color.WHITE);
        drawSearchField(xLeftPanel, leftSearchY, wLeftPanel, mouseX, mouseY, batch, searchText);
        drawSearchField(rightX, rightSearchY, rightWidth, mouseX, mouseY, batch, listSearchText);
        UiKit.drawSmallText(xLeftPanel + UiKit.dp(2), UiKit.centerTextY(UiKit.smallFont, subjectY, subjectHeight),
                TEXT_COLOR, batch, LanguageManager.translate("pregame_dip_pick_country"));
        if (selected != null) {
            int actionY = subjectY + UiKit.dp(4);
            int actionHeight = actionButtonHeight - UiKit.dp(6);
            int flagWidth = actionHeight * 3 / 2;
            int flagId = CountryFlagManager.getInstance().getFlagSpriteId(selected.tag,
                    selected.name);
            drawFittedIcon(batch, rightX, actionY + UiKit.dp(3), flagWidth, actionHeight, flagId);
            int infoX = rightX + flagWidth + UiKit.dp(8);
            int infoWidth = Easing.fillRemainder(8,
                    onlyLinksX, infoX, 0);
            UiKit.drawText(infoX, actionY + UiKit.dp(1), LINK_COLOR, batch,
                    ellipsize(infoWidth, selected.getDisplayName(), false));
            UiKit.drawSmallText(infoX, actionY + getFontLineHeight() + UiKit.dp(1), TEXT_COLOR, batch,
                    ellipsize(infoWidth,
                            LanguageManager.format("pregame_dip_summary", new Object[] { allyCount, warCount, linkCount }), true));
            drawButton(batch, onlyLinksX, actionY, onlyLinksWidth, actionButtonHeight, LanguageManager.translate("pregame_dip_only_links"),
                    onlyLinks ? ACCENT_COLOR : BUTTON_COLOR, true, mouseX, mouseY);
            drawButton(batch, clearX, actionY, clearWidth, actionButtonHeight, LanguageManager.translate("pregame_dip_clear"),
                    UiKit.dangerColor, true, mouseX, mouseY);
        }
        UiKit.drawBox(batch, xLeftPanel - UiKit.dp(3), listTop - UiKit.dp(3), wLeftPanel + UiKit.dp(6),
                listHeight + UiKit.dp(6), UiKit.listBackgroundColor, UiKit.borderColor, UiKit.dp(1));
        // The batch is flushed before the scissor test is enabled and again before it is disabled,
        // so only the rows are clipped. The y argument is mirrored with screenHeight because rows
        // are laid out growing downward.
        batch.flush();
        Input2.gl.glEnable(GL20.GL_SCISSOR_TEST);
        ParcelZipUtil.setScissor(xLeftPanel, UiKit.screenHeight - (listTop + listHeight), wLeftPanel, listHeight);
        for (int i = 0; i < filteredCountries.size(); ++i) {
            int y = listTop - (int) listScroll + i * countryRowHeight;
            // Rows fully outside the viewport are skipped; partial rows are drawn and clipped.
            if (y + countryRowHeight < listTop || y > listTop + listHeight)
                continue;
            NationInfo country = filteredCountries.get(i);
            boolean selectedRow = selected != null && country.id == selected.id;
            // Hover is shown only when no drag is active and the pointer is inside both the row
            // and the visible list, so clipped rows never light up.
            boolean hover = dragMode < 0 && isInside(mouseX, mouseY, xLeftPanel, y, wLeftPanel, countryRowHeight)
                    && isInside(mouseX, mouseY, xLeftPanel, listTop, wLeftPanel, listHeight);
            Color rowColor = selectedRow ? SELECTED_ROW_COLOR
                    : hover ? UiKit.hoverRowColor
                            : (i % 2 == 0 ? EVEN_ROW_COLOR : ODD_ROW_COLOR);
            UiKit.fillRect(batch, xLeftPanel, y, wLeftPanel, countryRowHeight - UiKit.dp(2), rowColor);
            int flagHeight = countryRowHeight - UiKit.dp(12);
            // Flags use a 3 by 2 box, and drawFittedIcon keeps each flag's own ratio inside it.
            int flagWidth = flagHeight * 3 / 2;
            int flagId = CountryFlagManager.getInstance().getFlagSpriteId(country.tag,
                    country.name);
            drawFittedIcon(batch, xLeftPanel + UiKit.dp(6), y + UiKit.dp(5), flagWidth, flagHeight, flagId);
            UiKit.drawSmallText(LayoutMath.offsetBy(
                    6, xLeftPanel, flagWidth) + UiKit.dp(8), UiKit.centerTextY(UiKit.smallFont, y, countryRowHeight),
                    LINK_COLOR, batch, ellipsize(wLeftPanel - (LayoutMath.offsetBy(
                            6, xLeftPanel, flagWidth) + UiKit.dp(8) - xLeftPanel) - UiKit.dp(8),
                            country.getDisplayName(), true));
        }
        batch.flush();
        Input2.gl.glDisable(GL20.GL_SCISSOR_TEST);
        drawScrollbar(batch, xLeftPanel + wLeftPanel - UiKit.dp(5), listScroll, listMaxScroll);
        UiKit.drawBox(batch, rightX - UiKit.dp(3), listTop - UiKit.dp(3), rightWidth + UiKit.dp(6),
                listHeight + UiKit.dp(6), UiKit.listBackgroundColor, UiKit.borderColor, UiKit.dp(1));
        if (selected == null)
            UiKit.drawCenteredSmallText(rightX + rightWidth / 2, listTop + listHeight / 2, TEXT_COLOR, batch, LanguageManager.translate("pregame_dip_no_subject"));
        else if (filteredRelations.isEmpty())
            UiKit.drawCenteredSmallText(rightX + rightWidth / 2, listTop + listHeight / 2, TEXT_COLOR, batch, LanguageManager.translate("pregame_dip_empty"));
        else {
            batch.flush();
            Input2.gl.glEnable(GL20.GL_SCISSOR_TEST);
            ParcelZipUtil.setScissor(rightX, UiKit.screenHeight - (listTop + listHeight), rightWidth, listHeight);
            for (int i = 0; i < filteredRelations.size(); ++i) {
                int y = listTop - (int) relationScroll + i * relationRowHeight;
                if (y + relationRowHeight < listTop || y > listTop + listHeight) continue;
                NationInfo other = filteredRelations.get(i);
                boolean war = DiplomacyUtil.isAtWar(selected, other);
                boolean ally = DiplomacyUtil.isAllied(selected, other);
                int link = DiplomacyUtil.getVassalLink(selected, other);
                int relation = DiplomacyUtil.getRelation(selected, other);
                Color rowColor = i % 2 == 0 ? EVEN_ROW_COLOR : ODD_ROW_COLOR;
                UiKit.fillRect(batch, rightX, y, rightWidth, relationRowHeight - UiKit.dp(3), rowColor);
                // Stripe and status share one precedence: war, then vassal or overlord, then ally;
                // neutral rows get no stripe.
                Color accent = war ? WAR_COLOR : link != 0 ? VASSAL_COLOR : ally ? ACCENT_COLOR : null;
                if (accent != null) {
                    batch.setColor(accent);
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, rightX, y, UiKit.dp(3), relationRowHeight - UiKit.dp(3));
                    batch.setColor(Color.WHITE);
                }
                int flagHeight = UiKit.dp(14);
                int flagWidth = flagHeight * 3 / 2;
                int flagY = y + UiKit.dp(6);
                int flagId = CountryFlagManager.getInstance().getFlagSpriteId(other.tag,
                        other.name);
                drawFittedIcon(batch, rightX + UiKit.dp(9),
                        flagY, flagWidth, flagHeight, flagId);
                String status = war ? LanguageManager.translate("pregame_dip_war")
                        : link == 1 ? LanguageManager.translate("pregame_dip_vassal")
                                : link == -1 ? LanguageManager.translate("pregame_dip_overlord")
                                        : ally ? LanguageManager.translate("pregame_dip_ally")
                                                : LanguageManager.translate("pregame_dip_neutral");
                Color statusColor = war ? WAR_COLOR
                        : link != 0 ? VASSAL_COLOR : ally ? ACCENT_COLOR : TEXT_COLOR;
                GlyphLayout layout = UiKit.glyphLayout;
                layout.setText(UiKit.smallFont, status);
                int statusWidth = (int) layout.width;
                int nameX = LayoutMath.offsetBy(
                        9, rightX, flagWidth) + UiKit.dp(8);
                int statusX = LayoutMath.alignEnd(10, rightX + rightWidth, statusWidth);
                // The name is centered vertically on the flag by cap height, and the status text
                // is shifted by the cap-height difference so both lines share a baseline.
                int nameY = flagY + Math.round((flagHeight - UiKit.font.getCapHeight()) / 2f);
                UiKit.drawText(nameX,
                        nameY, LINK_COLOR, batch,
                        ellipsize(Easing.fillRemainder(10,
                                statusX, nameX, UiKit.dp(40)), other.getDisplayName(), false));
                UiKit.drawSmallText(statusX,
                        nameY + Math.round(UiKit.font.getCapHeight() - UiKit.smallFont.getCapHeight()),
                        statusColor, batch, status);
                int rowTop = y + relationRowHeight - rowButtonHeight - UiKit.dp(6);
                // During war the step buttons use the plain fill with showRim false, so they show
                // no hover and use disabled text, matching adjustRelation refusing changes.
                drawButton(batch, minusX, rowTop, stepButtonWidth, rowButtonHeight, "-", war ? BUTTON_COLOR : UiKit.buttonColor,
                        !war, mouseX, mouseY);
                UiKit.drawBox(batch, valueX, rowTop, valueWidth, rowButtonHeight,
                        UiKit.valueBoxColor, UiKit.borderColor, UiKit.dp(1));
                Color relationColor = relation > 0 ? ACCENT_COLOR : relation < 0 ? WAR_COLOR : TEXT_COLOR;
                UiKit.drawCenteredSmallText(valueX
                        + valueWidth / 2, rowTop + rowButtonHeight / 2, relationColor, batch, (relation > 0 ? "+" : "") + relation);
                drawButton(batch, plusX, rowTop, stepButtonWidth, rowButtonHeight, "+", war ? BUTTON_COLOR : UiKit.buttonColor,
                        !war, mouseX, mouseY);
                drawButton(batch, allyButtonX, rowTop, toggleButtonWidth, rowButtonHeight,
                        LanguageManager.translate("pregame_dip_ally"), ally ? ACCENT_COLOR : BUTTON_COLOR,
                        true, mouseX, mouseY);
                drawButton(batch, warButtonX, rowTop, toggleButtonWidth, rowButtonHeight,
                        LanguageManager.translate("pregame_dip_war"), war ? WAR_COLOR : BUTTON_COLOR, true,
                        mouseX, mouseY);
                drawButton(batch, vassalButtonX, rowTop, toggleButtonWidth, rowButtonHeight,
                        link == -1 ? LanguageManager.translate("pregame_dip_overlord") : LanguageManager.translate("pregame_dip_vassal"),
                        link != 0 ? VASSAL_COLOR : BUTTON_COLOR, true, mouseX, mouseY);
                Color closeColor = drawHoverTint(batch, resetButtonX, rowTop, resetButtonWidth, rowButtonHeight, UiKit.buttonColor, true, mouseX, mouseY);
                // The reset icon takes four fifths of the smaller button side, but is never below
                // 12dp.
                int resetIconSize = Math.max(UiKit.dp(12), Math.min(resetButtonWidth, rowButtonHeight) * 4 / 5);
                Easing.drawWithColor(ImageAssets.closeIcon, closeColor, batch, ImageAssets.closeIcon)
                        .drawAtSize(batch, Layout.centered(resetButtonWidth, resetIconSize, 2, resetButtonX),
                                Layout.centered(rowButtonHeight, resetIconSize, 2, rowTop), resetIconSize, resetIconSize);
                batch.setColor(Color.WHITE);
            }
            batch.flush();
            Input2.gl.glDisable(GL20.GL_SCISSOR_TEST);
            drawScrollbar(batch, rightX + rightWidth - UiKit.dp(5), relationScroll, relationMaxScroll);
        }
        // The legend is centered vertically in the footer band, with entries chained through the x
        // each call returns.
        int legendY = UiKit.centerTextY(UiKit.smallFont,
                panelY + panelHeight - yFooter, yFooter);
        int legendX = panelX + UiKit.dp(16);
        legendX = drawLegendEntry(legendX, legendY, ACCENT_COLOR, batch, LanguageManager.translate("pregame_dip_ally"));
        legendX = drawLegendEntry(legendX, legendY, WAR_COLOR, batch, LanguageManager.translate("pregame_dip_war"));
        drawLegendEntry(legendX, legendY, VASSAL_COLOR, batch, LanguageManager.translate("pregame_dip_vassal"));
        for (BaseActor child : children)
            if (child != null && child.visible) child.draw(batch, 0, 0);
    }

    @Override
    public final void drawBackdrop(SpriteBatch batch, float amount) {
        // The shade's alpha is scaled by the transition amount so the backdrop fades with the
        // panel, and near-zero amounts skip drawing entirely.
        if (amount <= 0.01f) return;
        batch.setColor(SHADE_COLOR.r, SHADE_COLOR.g, SHADE_COLOR.b,
                SHADE_COLOR.a * amount);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, UiKit.screenWidth, UiKit.screenHeight);
        batch.setColor(Color.WHITE);
    }

    @Override
    public final boolean containsPoint(int x, int y) {
        // While visible the panel claims every screen point, which makes it modal.
        return visible;
    }

    @Override
    public final boolean onScroll(float amountY) {
        if (!visible) return false;
        float scaleX = Input2.graphics.getWidth() / (float) UiKit.screenWidth;
        float scaleY = Input2.graphics.getHeight() / (float) UiKit.screenHeight;
        int mouseX = (int) (Input2.input.getX() / scaleX);
        int mouseY = (int) (Input2.input.getY() / scaleY);
        if (isInside(mouseX, mouseY, xLeftPanel, listTop, wLeftPanel, listHeight)) {
            listScroll = MathUtil.clamp(listScroll + amountY * UiKit.dp(60),
                    0, listMaxScroll);
            listScrollVelocity = 0;
        } else if (isOverRelationList(mouseX, mouseY)) {
            relationScroll = MathUtil.clamp(
                    relationScroll + amountY * UiKit.dp(60), 0,
                    relationMaxScroll);
            relationScrollVelocity = 0;
        }
        return true;
    }
}
