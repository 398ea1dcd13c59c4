/*
 * Draws an alliance and economy panel: a three-bucket mood bar with a legend, radio-style member
 * rows with wrapped descriptions, country cards with a flag and a war or peace status, bordered
 * text and icon buttons, and a form for sending a resource amount to a chosen target. Each draw
 * method returns the height it uses, and a null batch turns it into a measure-only pass that still
 * registers hit regions wherever addHitRegion is called before the null check. The methods share
 * the public fields as state, such as bucketCounts, milTargets, resourceKeys, selectedResource and
 * sendAmount, plus the fields that mark which control is pressed. Callers set these fields before
 * drawing.
 */
package app.ui;

import app.core.Align;
import app.core.AppSupport;
import app.draw.ImageAssets;
import app.editor.GameListener;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.math.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Layout is built top-down: each section adds the height a helper returns to its running y, so
 * helpers must return the same height whether or not a batch is given.
 */
public final class AllianceView extends HudBase {
    public static final Color TEXT_COLOR = UiDraw.textColor;
    public static final Color MUTED_TEXT = UiDraw.mutedColor;
    public int anchorY3;
    public int clipY;
    public int animType;
    public CountryState boundUnion;
    public CountryState allianceCountry;
    public boolean enabled;
    public boolean hasSecondLeader;
    public boolean formExpanded;
    public int selectedIndex;
    public int rowCount;
    public int columnIndex;
    public boolean canUsurpFlag;
    public int chipTotal;
    public int entryCount;
    public String title;
    public boolean cooldownPending;
    public int hoverIndex;
    public int avgTrade;
    public String caption;
    public BitmapFont font;
    public String hintText;
    public String selectedResource;
    public GameListener listener;
    public int selectedRow;
    public long cooldownEnd;
    public int focusIndex;
    public int frame = 0;
    /**
     * Read by drawResourcesSection: when true and focusedSection is 13, that section records its
     * body span into dropTop and dropBottom.
     */
    public boolean measuring = false;
    public int allianceScrollTarget = -1;
    public int econScrollTarget = -1;
    public final boolean[] toggles = new boolean[2];
    public int activeTab = 0;
    public int focusedSection = 0;
    public int dropTop = -1;
    public int dropBottom = -1;
    /**
     * Together with entryCount, title and canUsurpFlag, picks the one pressed control: a button
     * draws pressed only when all three match its group, item and connected id and canUsurpFlag is
     * false.
     */
    public int bottomIndex = -1;
    public int amountIndex = 0;
    public long amount = 0L;
    public int pageSize = 1;
    public long sendAmount = 0L;
    public int discountOverride = -1;
    public int tariffOverride = -1;
    public int bestScore = Integer.MIN_VALUE;
    public int commonMarketOverride = -1;
    public int mandatoryWarOverride = -1;
    public final String[] effectNames = new String[4];
    public final String[] sectionTitles = new String[3];
    /**
     * Grown to the key count when needed but never shrunk, so entries past the current count can
     * be stale; callers pass the count along with the arrays.
     */
    public String[] labelBuffer = new String[8];
    public int[] rowValues = new int[8];
    public final String[] captions = new String[4];
    public final boolean[] effectFlags = new boolean[4];
    public final Color[] rowColors = new Color[4];
    public final ArrayList allianceEntries = new ArrayList<>();
    public final ArrayList leftCandidates = new ArrayList<>();
    public final ArrayList allianceInvites = new ArrayList<>();
    public final ArrayList milTargets = new ArrayList<>();
    public final ArrayList resourceKeys = new ArrayList<>();
    /**
     * Bucket sizes for the mood bar, indexed 0 to 2 in the same order as the legend keys and
     * icons.
     */
    public final int[] bucketCounts = new int[3];
    public final int[] columnWidths = new int[4];
    public final String[] columnTitles = new String[4];
    public final int[] amounts = new int[4];
    public final String[] columnKeys = new String[4];
    public final int[] columnHeights = new int[4];
    /**
     * Maps "width|text" keys to wrapped line lists for wrapText.
     */
    public final HashMap cache = new HashMap<>();

    public static final class Section {
        public String name;
        public boolean collapsed;
        public int count;

        public final ArrayList items = new ArrayList<>();

        public String label = "";
    }

    public static final class HitArea {
        public int left;

        public int top;

        public int width;

        public int height;

        public int padding;

        public int gap;

        public String label;

        public boolean selected;
    }

    public interface Callback {
        void accept(String value);
    }

    public final void recalcLayout() {
        // Only stamps cooldownEnd with the current System.nanoTime reading; nothing is measured or
        // placed here.
        cooldownEnd = System.nanoTime();
    }

    /**
     * The returned height is computed before the null-batch check, so measuring and drawing agree;
     * with all buckets empty only the background strip is drawn and the segment loop is skipped.
     */
    public final int drawMoodTally(k_2 batch, int startX, int startY, int width) {
        int sz = UiDraw.dp(12);
        int h = lineHeight();
        int total = MathUtil.advance(8, sz, h);
        if (batch == null) {
            return total;
        }

        int sum = bucketCounts[0] + bucketCounts[1] + bucketCounts[2];
        fillRect(batch, startX, startY, width, sz, UiDraw.panelColor);
        // The last non-empty bucket absorbs the rounding remainder.
        int lastIndex = bucketCounts[2] > 0 ? 2 : (bucketCounts[1] > 0 ? 1 : 0);
        int cx = startX;
        for (int i = 0; i < 3 && sum > 0; i++) {
            int count = bucketCounts[i];
            if (count == 0) {
                continue;
            }

            // Example with buckets {3,1,0} and width 200: sum is 4 and lastIndex is 1, so bucket 0
            // gets round(600/4f)=150 and bucket 1 gets the remaining 50, so the segments always
            // end exactly at the right edge. The count*width product is an int multiplication done
            // before the float division.
            int segW = i == lastIndex ? startX + width - cx : Math.round(count * width / (float) sum);
            // Every segment except the last is shortened by dp(2) to leave a gap, and the width is
            // clamped at zero so tiny segments never go negative.
            fillRect(batch, cx, startY, Math.max(0, i == lastIndex ? segW : segW - UiDraw.dp(2)), sz, sectionColor(i));
            cx += segW;
        }

        String[] keys = {"alliance_mood_tally_content", "alliance_mood_tally_doubt", "alliance_mood_tally_leaving"};
        int ry = startY + sz + UiDraw.dp(8);
        int labelY = UiDraw.textY(UiDraw.smallFont, ry, h);
        int icon = iconSize();
        int ix = startX;
        // Legend entries are laid out left to right and the loop stops once the cursor reaches the
        // right edge, so narrow panels drop the later buckets.
        for (int i = 0; i < 3
                && ix < startX + width; i++) {
            drawIcon(batch, i == 0 ? ImageAssets.checkIcon
                    : i == 1 ? ImageAssets.helpOutlineIcon : ImageAssets.exitIcon, ix,
                    Align.align(h, icon, 2, ry), icon, sectionColor(i));
            int lx = MathUtil.advance(6, icon, ix);
            String label = LayoutMath.appendLocalized(keys[i], " ", new StringBuilder());
            // The clip width never falls below dp(10), even when little room is left.
            String clipped = UiDraw.clipText(UiDraw.smallFont, label, Math.max(UiDraw.dp(10), startX + width - lx));
            UiDraw.drawText(lx, labelY, MUTED_TEXT, batch, clipped);
            int nx = lx + measureLayoutWidth(clipped);
            String count = formatCount(bucketCounts[i]);
            // A count is tinted in its bucket colour only when it is non-zero; empty buckets stay
            // muted.
            UiDraw.drawValueText(nx, labelY, bucketCounts[i] > 0 ? sectionColor(i) : MUTED_TEXT, batch, count);
            ix = MathUtil.advance(22, measureText(count), nx);
        }

        return total;
    }

    /**
     * Body text is indented by the icon width plus dp(8) and its wrapped height is the return
     * value; the icon is centred on the first line and nudged down dp(1).
     */
    public final int drawHeaderRow(int x, int y, int width, int iconIndex, Color color, k_2 batch, String body) {
        int icon = iconSize();
        int textX = icon + UiDraw.dp(8);
        int h = drawTextList(x + textX, y, width - textX, color, batch, body);
        if (batch != null) {
            int iconY = y + (lineHeight() - icon) / 2;
            drawIcon(batch, iconIndex, x, iconY + UiDraw.dp(1), icon, color);
        }

        return h;
    }

    // Wrapped lines are cached per width and text; the cache resets when the font changes or grows too large.
    public final List wrapText(int maxWidth, String text) {
        // Null or empty text returns the shared empty list and is not cached.
        if (text == null || text.isEmpty()) {
            return Collections.emptyList();
        }

        // Comparing the font by identity clears the cache whenever smallFont is swapped, because
        // widths measured with another font would be wrong.
        if (this.font != UiDraw.smallFont || this.cache.size() > 256) {
            this.cache.clear();
            this.font = UiDraw.smallFont;
        }

        String key = maxWidth + "|" + text;
        // The cached list itself is returned, so callers share it, and any change to it would
        // alter later results for the same key.
        List cached = (List) this.cache.get(key);
        if (cached != null) {
            return cached;
        }

        ArrayList result = new ArrayList();
        // With no font or a non-positive width the text is not wrapped at all and is kept as a
        // single line.
        if (UiDraw.smallFont == null || maxWidth <= 0) {
            result.add(text);
            this.cache.put(key, result);
            return result;
        }

        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        String[] arr = words;
        // Greedy wrap: a word joins the current line unless the line is already non-empty and the
        // joined text is wider than maxWidth. A single word wider than maxWidth therefore stays
        // alone on its line, unbroken. Splitting on single spaces means runs of spaces yield empty
        // words.
        for (int i = 0; i < arr.length; i++) {
            String word = arr[i];
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0
                    && measureLayoutWidth(candidate) > maxWidth) {
                result.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }

        if (line.length() > 0) {
            result.add(line.toString());
        }

        this.cache.put(key, result);
        return result;
    }

    public final int drawMemberRow(k_2 batch, int x, int y, int width, String title, String body,
            boolean active, boolean interactive, int groupIndex, int itemIndex, Color color) {
        int diameter = MathUtil.fitSquare(6, fontHeight(UiDraw.bodyFont), UiDraw.dp(16));
        int textX = x + diameter + UiDraw.dp(12);
        int textWidth = width - (textX - x);
        List lines = body != null ? wrapText(textWidth, body) : Collections.emptyList();
        // Height is labelHeight + dp(10) + dp(8), plus dp(1) and one lineHeight per wrapped line
        // when a body exists; for example 3 lines add dp(1) + 3 * lineHeight.
        int rowHeight = labelHeight() + UiDraw.dp(10)
                + (lines.isEmpty() ? 0 : UiDraw.dp(1) + lineHeight() * lines.size()) + UiDraw.dp(8);
        boolean hollowCheck = interactive && !active;
        // The hit region reaches dp(6) past both sides of the row. It is registered before the
        // null-batch return, and its flag is true only for interactive rows that are not active.
        addHitRegion(groupIndex, itemIndex, null, x - UiDraw.dp(6), y, width + UiDraw.dp(12), rowHeight, hollowCheck,
                null);
        if (batch == null) {
            return rowHeight;
        }

        int ty = y + UiDraw.dp(10);
        // diameter / 2 is integer division, so odd diameters lose half a pixel before conversion
        // to float.
        float cx = x + diameter / 2;
        float cy = ty + fontHeight(UiDraw.bodyFont) / 2;
        // Stroke colour: active and interactive uses the given colour; active alone, or
        // interactive alone, uses selectedColor; neither uses disabledColor.
        Color stroke = active ? (interactive ? color : UiDraw.selectedColor)
                : !interactive ? UiDraw.disabledColor : UiDraw.selectedColor;
        float radius = diameter / 2;
        float thickness = Math.max(1.0F, radius - Math.max(1.5F, UiDraw.scaleF(2.0F)));
        UiDraw.drawArc(cx, cy, radius, thickness, 0.0F, 360.0F, stroke, batch);
        if (active) {
            // An active row gets a second arc at half the radius inside the ring.
            UiDraw.drawArc(cx, cy, radius * 0.5F, 0.0F, 0.0F, 360.0F, stroke, batch);
        }

        Color textColor = !interactive && !active ? MUTED_TEXT : TEXT_COLOR;
        // The active title is shortened with "..." and inactive titles are only clipped; both use
        // the same width.
        if (active) {
            BitmapFont fnt = UiDraw.bodyFont;
            UiDraw.drawTextAt(batch, fnt, UiDraw.ellipsize(fnt, title, textWidth, "..."), textX, ty, textColor);
        } else {
            UiDraw.drawTextLine(textX, ty, textColor, batch, UiDraw.clipText(UiDraw.bodyFont, title, textWidth));
        }

        int lineY = ty + labelHeight() + UiDraw.dp(1);
        for (int i = 0; i < lines.size(); i++) {
            UiDraw.drawText(textX, lineY, MUTED_TEXT, batch, (String) lines.get(i));
            lineY += lineHeight();
        }

        return rowHeight;
    }

    public final int drawAllianceMember(k_2 batch, GameState state, int x, int y, int width, CountryState entry,
            int leftIndex, int rightIndex, boolean showArrows) {
        int rowH = rowHeight();
        int cx = x;
        int right = x + width;
        // The arrow buttons are square at row height and register their hit regions even on a
        // measure pass; the card body then shrinks to fit between them.
        if (showArrows) {
            drawActionButton(batch, cx, y, rowH, rowH, ImageAssets.chevronLeftIcon, leftIndex, 0, null, null);
            drawActionButton(batch, right - rowH, y, rowH, rowH, ImageAssets.chevronRightIcon, rightIndex, 0, null, null);
            cx = MathUtil.advance(6, rowH, cx);
            right = LayoutMath.remainingSpace(6, rowH, right);
        }

        if (batch == null) {
            return rowH;
        }

        fillRect(batch, cx, y, right - cx, rowH, UiDraw.cardColor);
        int flagW = UiDraw.dp(30);
        int flagH = UiDraw.dp(20);
        drawFlag(cx + UiDraw.dp(10), Align.align(rowH, flagH, 2, y), flagW, flagH,
                AllianceHelper.getProvince(state.geography, entry.getName()), batch);
        int nameX = MathUtil.advance(10, cx, flagW);
        int textX = nameX + UiDraw.dp(10);
        // Shows the at-war status whenever the adjacent-country list for this entry's name is
        // non-empty, and the accent colour marks that case.
        boolean atWar = !AllianceHelper.getAdjacentCountries(state.geography, entry.getName()).isEmpty();
        String status = LanguageManager.translate(atWar ? "alliance_member_at_war"
                : "alliance_member_at_peace");
        int statusWidth = measureLayoutWidth(status);
        BitmapFont nameFont = UiDraw.bodyFont;
        // The name's width budget leaves room for the status text and the dp(10) margins, so the
        // status drawn after the name stays inside the card.
        String name = UiDraw.ellipsize(nameFont, entry.getLocalizedName(),
                MathUtil.clampTo(12, right - UiDraw.dp(10) - textX - statusWidth, UiDraw.dp(40)),
                "...");
        UiDraw.drawTextAt(batch, nameFont, name, textX, UiDraw.textY(nameFont, y, rowH), TEXT_COLOR);
        int statusX = textX + UiDraw.textWidth(nameFont, name) + UiDraw.dp(10);
        UiDraw.drawText(statusX, UiDraw.textY(UiDraw.smallFont, y, rowH), atWar ? UiDraw.accentColor : MUTED_TEXT,
                batch, status);
        return rowH;
    }

    @Override
    public final boolean containsPoint(int px, int py) {
        // Both edges are inclusive, so a panel of width w accepts w+1 columns; an invisible panel
        // never contains a point.
        return this.visible && px >= this.x && px <= this.x + this.width && py >= this.y
                && py <= this.y + this.height;
    }

    public final void drawButton(k_2 batch, int x, int y, int width, int height, String label, boolean selected,
            int groupIndex, int itemIndex, String connectedId, String tooltip) {
        // Registered before the size check, so zero-sized buttons still get a region.
        addHitRegion(groupIndex, itemIndex, connectedId, x, y, width, height, true, tooltip);
        if (batch == null || width <= 0 || height <= 0) {
            return;
        }

        boolean even = this.bottomIndex == groupIndex && this.entryCount == itemIndex
                && sameText(this.title, connectedId) && !this.canUsurpFlag;
        // A pressed button is filled and its border and label move down dp(1); unpressed buttons
        // draw only border and label, with no fill.
        int pressed = even ? UiDraw.dp(1) : 0;
        if (even) {
            fillRect(batch, x, y + pressed, width, height,
                    selected ? UiDraw.selectedFill : UiDraw.normalFill);
        }

        UiDraw.drawBorder(x, y + pressed, width, height, UiDraw.dp(1), UiDraw.lineColor, batch);
        drawSlot(batch, x, y + pressed, width, height, groupIndex, label, false,
                selected ? UiDraw.accentColor : TEXT_COLOR);
    }

    public final void drawActionButton(k_2 batch, int x, int y, int width, int height, int iconIndex,
            int groupIndex, int itemIndex, String connectedId, String tooltip) {
        addHitRegion(groupIndex, itemIndex, connectedId, x, y, width, height, true, tooltip);
        if (batch == null) {
            return;
        }

        boolean pressed = this.bottomIndex == groupIndex && this.entryCount == itemIndex
                && sameText(this.title, connectedId) && !this.canUsurpFlag;
        int pushed = pressed ? UiDraw.dp(1) : 0;
        if (pressed) {
            fillRect(batch, x, y + pushed, width, height, UiDraw.normalFill);
        }

        UiDraw.drawBorder(x, y + pushed, width, height, UiDraw.dp(1), UiDraw.lineColor, batch);
        // Icon side is three fifths of the smaller side but at least dp(12); a 40 by 30 button
        // gets 30*3/5 = 18.
        int icon = Math.max(UiDraw.dp(12), Math.min(width, height) * 3 / 5);
        drawIcon(batch, iconIndex, Align.align(width, icon, 2, x), Align.align(height, icon, 2, y + pushed),
                icon, TEXT_COLOR);
    }

    public final int drawResourcesSection(k_2 batch, GameState state, int startX, int startY, int width) {
        String label = LanguageManager.translate("econ_sec_resources");
        int h = drawSectionTitle(startX, startY, width, ImageAssets.steelIcon, -1, batch, label);
        int y = startY + h;
        int bodyTop = y;
        ArrayList targets = this.milTargets;
        // With no targets the section shows only its title and a "none" row and returns early,
        // skipping drawBar and closeSection.
        if (targets.isEmpty()) {
            return y - startY + drawHeaderRow(startX, y, width, ImageAssets.goodsIcon, MUTED_TEXT, batch,
                    LanguageManager.translate("econ_res_none"));
        }

        drawBar(batch, 6, startX, y, width);
        int mx = UiDraw.dp(14);
        y += drawToggleHeader(startX, y, width, 13, batch, LanguageManager.translate("econ_res_new"), formExpanded);
        if (formExpanded) {
            drawPanelFrame(batch, startX + mx, y, width - mx * 2);
            int pad = UiDraw.dp(14);
            int px = startX + pad;
            int pw = width - pad * 2;
            y += UiDraw.dp(12);
            Color color = tierColor(1);
            int labelWidth = labelWidth(pw, "alliance_form_resource", null);
            int cx = px + labelWidth;
            int cw = pw - labelWidth;
            // Falls back to the first target when hintText names none of the targets, so the form
            // always has a recipient.
            CountryState defaultTarget = findCountry(this.hintText, targets);
            if (defaultTarget == null) {
                defaultTarget = (CountryState) targets.get(0);
            }

            String targetLabel = LanguageManager.translate("lendlease_to");
            y += drawLabelRow(px, y, labelWidth, rowHeight(), batch, targetLabel);
            // Arrow ids 34 and 35 are active only when there is more than one target to cycle
            // through.
            y += drawAllianceMember(batch, state, cx, y, cw, defaultTarget, 34, 35,
                    targets.size() > 1) + UiDraw.dp(12);
            List keys = this.resourceKeys;
            if (keys.isEmpty()) {
                y += drawTextList(cx, y, cw, MUTED_TEXT, batch,
                        LanguageManager.translate("econ_res_empty"));
                y += UiDraw.dp(10);
            } else {
                int n = keys.size();
                if (this.labelBuffer.length < n) {
                    this.labelBuffer = new String[n];
                    this.rowValues = new int[n];
                }

                int day = state.getCurrentDay();
                // Stays 0 when selectedResource is not among the keys, so the first option is
                // highlighted.
                int selectedRowIndex = 0;
                for (int i = 0; i < n; i++) {
                    String key = (String) keys.get(i);
                    // Reads amounts from boundUnion, which must be set whenever resourceKeys is
                    // non-empty.
                    this.labelBuffer[i] = Curves.resourceLabel(key) + " "
                            + UiDraw.formatAmount(this.boundUnion.getResourceAmount(key));
                    this.rowValues[i] = AppSupport.resolveResourceId(day, key);
                    if (key.equals(this.selectedResource)) {
                        selectedRowIndex = i;
                    }
                }

                String resourceLabel = LanguageManager.translate("alliance_form_resource");
                y += drawLabelRow(px, y, labelWidth, spacing(), batch, resourceLabel);
                y += drawOptionGrid(batch, cx, y, cw, this.labelBuffer, this.rowValues, n, selectedRowIndex, 36,
                        fitColumns(cw, this.labelBuffer, n, true, 4, false), color) + UiDraw.dp(12);
                long maximum = this.selectedResource != null
                        ? this.boundUnion.getResourceAmount(this.selectedResource)
                        : 0L;
                String amountLabel = LanguageManager.translate("alliance_form_amount");
                y += drawLabelRow(px, y, labelWidth, lineHeight(), batch, amountLabel);
                String hint = LanguageManager.format("alliance_amount_of",
                        UiDraw.formatAmount(this.sendAmount), UiDraw.formatAmount(maximum));
                // The slider position is sendAmount over the available amount, for example 250 of
                // 1000 gives 0.25. When nothing is available it is 0 and the slider is drawn
                // disabled.
                float sliderValue = maximum > 0L ? (float) this.sendAmount / (float) maximum : 0.0F;
                y += drawSlider(batch, cx, y, cw, hint, sliderValue, 0.0F, 37, 38, 39,
                        maximum > 0L, color) + UiDraw.dp(8);
                String sendLabel = LanguageManager.translate("econ_res_btn_send");
                // Sending is enabled only for a positive amount, and the target's name is passed
                // as the button's connected id.
                y += drawField(cx, y, cw, 40, batch, null, sendLabel,
                        defaultTarget.getName(), this.sendAmount > 0L);
                y += UiDraw.dp(14);
            }

            if (this.measuring && this.focusedSection == 13) {
                this.dropTop = bodyTop;
                this.dropBottom = y;
            }
        }

        // Pairs with drawBar(…, 6, …) above; both run only when there is at least one target.
        closeSection(6, bodyTop, y);
        return y - startY;
    }

    public final int drawField(int x, int y, int width, int icon, k_2 batch, String description,
            String buttonLabel, String targetId, boolean enabled) {
        int rowHeight = boxHeight();
        int innerWidth = width;
        // The action button takes dp(44) plus its label and icon widths, capped at the full width.
        // The description gets what is left minus a dp(14) gap.
        int textWidth = UiDraw.dp(44) + measureLayoutWidth(buttonLabel) + iconWidth(icon);
        int actionWidth = Math.min(innerWidth, textWidth);
        int descWidth = innerWidth - actionWidth - UiDraw.dp(14);
        // The description is wrapped beside the button only when that leftover exceeds dp(80).
        // Taking dp(n) as n, width 200 with a 100-wide button leaves 86 and wraps beside it, while
        // a 120-wide button leaves 66 and sends the text below.
        List subLines = description != null && descWidth > UiDraw.dp(80) ? wrapText(descWidth, description)
                : Collections.emptyList();
        int descHeight = subLines.size() * lineHeight();
        int rh = Math.max(rowHeight, descHeight);
        Color muted = MUTED_TEXT;
        if (batch != null && !subLines.isEmpty()) {
            // Centres the description block vertically in the row: it uses the font height for the
            // first line and lineHeight for each line after it.
            int infoTop = (rh - (fontHeight(UiDraw.smallFont) + (descHeight - lineHeight()))) / 2 + y;
            for (int i = 0; i < subLines.size(); i++) {
                UiDraw.drawText(x, infoTop, muted, batch, (String) subLines.get(i));
                infoTop += lineHeight();
            }
        }

        int actionX = x + innerWidth - actionWidth;
        // The button keeps its box height and is centred vertically when the description makes the
        // row taller.
        drawRow(actionX, Align.align(rh, rowHeight, 2, y), actionWidth, rowHeight, icon,
                UiDraw.buttonColor, batch, buttonLabel, targetId, null, enabled);
        // A description too long to sit beside the button goes below it.
        return description != null && subLines.isEmpty()
                ? UiDraw.dp(6) + drawTextList(x, y + rh + UiDraw.dp(6), width, muted, batch, description) + rh
                : rh;
    }
}
