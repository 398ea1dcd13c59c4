/*
 * Builds and lays out a bottom-left panel that lists alliances for the military or economic side,
 * with two tabs on top that switch between the sides. setActive must run before drawing: it shows
 * or hides the actors, refills the three parallel row lists when the side changes or half a second
 * has passed, and sets the panel and tab bounds. The private draw then reads those lists,
 * lastSide, visibleRows and hasMoreRows without querying the game itself. The navigator's
 * activeSide is the shared selector: tabs write it, setActive reads it. drawRow is the single row
 * renderer for alliance, overflow, empty and outside rows.
 */
package app.ui;

import app.editor.IntMath;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.Navigator;
import app.editor.UiDraw;
import app.game.SoundManager;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.AllianceInviteAction;
import ui.cell.BaseActor;

/** Bottom-left alliance list panel with military and economic side tabs. */
public final class AllianceList {
    /**
     * Fill colour of the panel body, passed to UiDraw.drawPanel together with the shared border
     * colour.
     */
    public static final Color background = UiDraw.themeColor("f5efe0e6", "2a2a2ee6");

    /**
     * Holds the panel bounds set by setActive and forwards drawing to the outer draw with them;
     * offX is ignored and only offY shifts the panel vertically.
     */
    public final BaseActor allianceList = new BaseActor(0, 0, 1, 1, true, false) {
        @Override
        public final void draw(SpriteBatch b, int offX, int offY) {
            int px = x, py = y + offY, pw = width, ph = height;
            AllianceList.this.draw(b, px, py, pw, ph);
        }
    };
    public final TabButton militaryTab = new TabButton(0);
    public final TabButton economicTab = new TabButton(1);

    /**
     * Sorted alliance keys, with the player's own alliance moved to index 0; these are the keys
     * used to look up leaders, colours and the player match.
     */
    public final ArrayList<String> allianceNames = new ArrayList<String>();
    /**
     * Same order and length as allianceNames: the leader's bloc title, or the raw key when no
     * country with that name exists.
     */
    public final ArrayList<String> displayNames = new ArrayList<String>();
    /**
     * Same order and length as allianceNames: member count per alliance for the side the lists
     * were built for.
     */
    public final ArrayList<Integer> memberCounts = new ArrayList<Integer>();
    public String playerAlliance;
    /**
     * -1 means no list has been built yet, so the next active setActive call always rebuilds; also
     * the side draw uses for row colours.
     */
    public int lastSide = -1;
    /**
     * System.nanoTime of the last rebuild; only differences are compared, so the arbitrary origin
     * of nanoTime does not matter.
     */
    public long lastRefreshNanos;
    /**
     * Row slots that fit, counting the trailing outside row; draw subtracts reserved slots from
     * this budget.
     */
    public int visibleRows;
    public boolean hasMoreRows;
    /** Shared row-draw scratch — allocated once, not per row. */
    public final Color rowColor = new Color();

    /** Mil/econ tab selector; toggles the side on tap. */
    public final class TabButton extends BaseActor {
        /**
         * 1 selects the economic side; any other value is treated as military when tapped.
         */
        public final int side;

        public TabButton(int side) {
            super(0, 0, 1, 1, true, false);
            this.side = side;
            this.text = LanguageManager.translate(side == 1 ? "map_alliances_econ_tt" : "map_alliances_mil_tt");
        }

        @Override
        public final void act() {
            if (Navigator.current().activeSide != side) {
                // Normalises the stored side to 0 or 1, so setActive and draw only ever index the
                // two side arrays.
                Navigator.current().activeSide = side != 1 ? 0 : 1;
                // A failing sound call is swallowed, so the side switch made above still holds.
                try {
                    SoundManager.get().play(SoundManager.SoundEffect.TAB_SWITCH);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public final void draw(SpriteBatch b, int offX, int offY) {
            // Nothing is drawn until the font is loaded, since label widths depend on it.
            if (!visible || UiDraw.font == null) return;
            int px = x, py = y + offY, pw = width, ph = height;
            boolean sel = Navigator.current().activeSide == side;
            // Accent stripe at the tab bottom, at least 2 px even at small UI scales; the content
            // area is the tab height minus this stripe.
            int stripeH = Math.max(2, UiDraw.scale(3));
            Color tabAccent = side == 1 ? UiDraw.economicColor : UiDraw.militaryColor;
            if (sel) {
                UiDraw.fillRect(b, px, py, pw, ph - stripeH, UiDraw.selectedColor);
                UiDraw.fillRect(b, px, py + ph - stripeH, pw, stripeH, tabAccent);
            } else {
                // Unselected tabs draw only a hover glow whose alpha is the animated value, and
                // nothing at all when it is 0.
                float t = getAnimatedValue();
                if (t > 0f) {
                    b.setColor(UiDraw.glowColor.r, UiDraw.glowColor.g, UiDraw.glowColor.b, UiDraw.glowColor.a * t);
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(b, px, py, pw, ph - UiDraw.scale(1));
                    b.setColor(Color.WHITE);
                }
            }
            String tabText = LanguageManager.translate(side == 1 ? "map_alliances_econ" : "map_alliances_mil");
            int contentH = ph - stripeH;
            int iconSize = MathUtil.clampRange(12, contentH, UiDraw.scale(18));
            int labelAvail = MathUtil.remainingSpan(12, pw, iconSize) - UiDraw.scale(6);
            // The selected label is shortened with a trailing "..." and measured with textWidth,
            // while unselected labels are clipped and measured through the shared glyphLayout.
            String fitLabel = sel ? UiDraw.ellipsize(UiDraw.font, tabText, labelAvail, "...") : UiDraw.clipText(UiDraw.font, tabText, labelAvail);
            int labelW;
            if (sel) {
                labelW = UiDraw.textWidth(UiDraw.font, fitLabel);
            } else {
                UiDraw.glyphLayout.setText(UiDraw.font, fitLabel);
                labelW = (int) UiDraw.glyphLayout.width;
            }
            int groupW = MathUtil.sumWithGap(6, iconSize, labelW);
            // Centres the icon and label group, but never closer than scale(4) to the left edge:
            // with pw 120 and groupW 80 the group starts at px + 20, while with groupW 130 the
            // centred offset would be -5 and scale(4) is used instead.
            int groupX = px + Math.max(UiDraw.scale(4), (pw - groupW) / 2);
            int tabIcon = side == 1 ? ImageAssets.goldIcon : ImageAssets.decoSwordsIcon;
            // The white colour is restored in finally, so a failing image lookup cannot leave the
            // batch tinted for later draws.
            try {
                b.setColor(UiDraw.tintColor(sel ? tabAccent : UiDraw.textMuted, tabIcon));
                ImageManager.getResolved(tabIcon).drawAtSize(b, groupX, py + (contentH - iconSize) / 2, iconSize, iconSize);
            } catch (Exception e) {
            } finally {
                b.setColor(Color.WHITE);
            }
            int labelY = UiDraw.centerTextY(UiDraw.font, py, contentH);
            if (sel) UiDraw.drawEllipsizedText(groupX + iconSize + UiDraw.scale(6), labelY, UiDraw.textPrimary, b, fitLabel);
            else UiDraw.drawText(groupX + iconSize + UiDraw.scale(6), labelY, UiDraw.textMuted, b, fitLabel);
        }
    }

    /** Header height, shared by layout and the panel backdrop. */
    public static int headerHeight() {
        // Same header height is used for both tabs and as the first row offset in draw, so both
        // stay aligned.
        int headerH = UiDraw.scale(34);
        // Falls back to scale(15) when the font is not loaded yet.
        int headerTextH = UiDraw.font != null ? (int) Math.ceil(UiDraw.font.getLineHeight()) : UiDraw.scale(15);
        return MathUtil.fitSpan(16, headerTextH, headerH);
    }

    /** Shows or hides the panel; rows are rebuilt when the side changes or 500 ms have passed. */
    public final void setActive(int bottom, int top, boolean active) {
        militaryTab.visible = active;
        economicTab.visible = active;
        allianceList.visible = active;

        // Hiding forgets the side, so reopening the panel always rebuilds the lists.
        if (!active) {
            lastSide = -1;
            return;
        }

        int side = Navigator.current().activeSide;
        long nowNanos = System.nanoTime();
        // Rebuilds when the side changed or more than 500 000 000 ns (half a second) passed;
        // otherwise only layout runs below.
        if (side != lastSide || nowNanos - lastRefreshNanos > 500_000_000L) {
            lastRefreshNanos = nowNanos;
            lastSide = side;
            Navigator nav = Navigator.current();
            // Player's own alliance first, the others sorted by name.
            allianceNames.clear();
            GameState game = GameState.current;
            if (game != null) {
                ConcurrentHashMap<String, CountryState> countries = game.countries;
                if (countries != null) {
                    nav.updateAlliances(countries);
                    // Only index 1 is economic; every other side reads the military slot 0.
                    Set<String> alliances = nav.allianceSets[side == 1 ? 1 : 0];
                    String own = nav.playerAlliances[side == 1 ? 1 : 0];
                    // The player's own alliance is skipped here so that the sort leaves it out and
                    // it can be inserted first.
                    for (String name : alliances) {
                        if (!name.equals(own)) {
                            allianceNames.add(name);
                        }
                    }
                    Collections.sort(allianceNames);
                    // The player's alliance is put on top only when it is in the current set; a
                    // null or stale value leaves the list purely sorted.
                    if (own != null && alliances.contains(own)) {
                        allianceNames.add(0, own);
                    }
                }
            }
            // The alliances are refreshed again from the current game state before playerAlliance
            // is read; draw compares row keys against that value to mark the player's row.
            GameState latest = GameState.current;
            if (latest != null) {
                ConcurrentHashMap<String, CountryState> countries = latest.countries;
                if (countries != null) {
                    nav.updateAlliances(countries);
                }
            }
            playerAlliance = nav.playerAlliances[side == 1 ? 1 : 0];

            displayNames.clear();
            memberCounts.clear();
            GameState state = GameState.current;
            ConcurrentHashMap<String, CountryState> cc = state != null ? state.countries : null;
            for (int i = 0; i < allianceNames.size(); i++) {
                String alName = allianceNames.get(i);
                // Alliance keys double as country names: the country found under a key supplies
                // the bloc title for this side.
                CountryState leader = cc != null ? cc.get(alName) : null;
                String loc = leader != null ? AllianceInviteAction.blocTitle(leader, side) : alName;
                displayNames.add(loc);
                memberCounts.add(AllianceHelper.countMembers(cc, alName, side));
            }
        }

        int margin = UiDraw.scale(10);
        // Panel width is a quarter of the screen held between scale(240) and scale(300); at scale
        // 1 an 800 px screen gives 200, raised to 240.
        int panelW = Math.max(UiDraw.scale(240), Math.min(UiDraw.scale(300), UiDraw.screenWidth / 4));
        int rowH = headerHeight();

        int rowTextH = UiDraw.font != null ? (int) Math.ceil(UiDraw.font.getLineHeight()) : UiDraw.scale(15);
        int rowHeight = MathUtil.fitSpan(7, rowTextH, UiDraw.scale(22));
        int contentTop = margin + rowH + UiDraw.scale(8);
        // One row per alliance, or one for the empty message, plus one for the outside row: three
        // alliances give 4 rows, none gives 2.
        int totalRows = Math.max(1, allianceNames.size()) + 1;
        // At least two rows always fit, and the divisor is kept at 1 or more to avoid dividing by
        // zero.
        int maxRows = Math.max(2, (bottom - top - contentTop - margin) / Math.max(1, rowHeight));
        visibleRows = Math.min(totalRows, maxRows);
        // When true, draw reserves one slot for the "more" line as well as the outside row.
        hasMoreRows = totalRows > maxRows;
        int panelH = MathUtil.computeSpan(visibleRows, rowHeight, contentTop, margin);
        int panelX = UiDraw.scale(12);
        // The panel grows upward from the given bottom edge.
        int panelY = bottom - panelH;

        allianceList.x = panelX; allianceList.y = panelY; allianceList.width = panelW; allianceList.height = panelH;

        // The tabs share the inner width; the economic tab takes the remainder, so an inner width
        // of 221 splits into 110 and 111.
        int tabW = panelW - margin * 2;
        int halfW = tabW / 2;
        int tabX = panelX + margin, tabY = panelY + margin;
        int hdrH = headerHeight();
        militaryTab.x = tabX; militaryTab.y = tabY; militaryTab.width = halfW; militaryTab.height = hdrH;
        int hdrH2 = headerHeight();
        economicTab.x = tabX + halfW; economicTab.y = tabY; economicTab.width = tabW - halfW; economicTab.height = hdrH2;
    }

    private void draw(SpriteBatch batch, int x, int y, int width, int height) {
        // Without a font no text can be measured, so the whole panel is skipped.
        if (UiDraw.font == null) return;

        UiDraw.drawPanel(batch, x, y, width, height, background, UiDraw.borderColor, UiDraw.scale(1));
        int pad = UiDraw.scale(10);
        int contentX = x + pad;
        int contentY = y + pad;

        // Must match the row height setActive used for visibleRows, or rows would overflow the
        // panel height.
        int rowHeight = MathUtil.fitSpan(7, UiDraw.font != null ? (int) Math.ceil(UiDraw.font.getLineHeight()) : UiDraw.scale(15), UiDraw.scale(22));

        int y2 = contentY + headerHeight();
        // One-pixel divider drawn along the bottom of the header band, just above the list.
        int edgeY = y2 - UiDraw.scale(1);
        int innerW = width - pad * 2;
        UiDraw.fillRect(batch, contentX, edgeY, innerW, UiDraw.scale(1), UiDraw.trackColor);

        int side = lastSide;
        Navigator nav = Navigator.current();
        y2 += UiDraw.scale(8);

        boolean hasOverflow = hasMoreRows;
        // Budget of row slots; the outside row always takes one.
        int budget = visibleRows;
        int countRows = allianceNames.isEmpty() ? 1 : allianceNames.size();
        // With overflow two slots are reserved (more line and outside row), else one: with 10
        // alliances and 6 slots, 4 alliance rows are drawn and the more line reports 6.
        int visible = hasOverflow ? Math.max(0, budget - 2) : Math.min(countRows, budget - 1);
        String youSuffix = LanguageManager.translate("alliance_you");
        // An empty list shows one muted message row without a colour dot, matching the single row
        // counted by setActive.
        if (allianceNames.isEmpty()) {
            drawRow(batch, contentX, y2, innerW, rowHeight, null, LanguageManager.translate("map_alliances_empty"), null, false, false);
            y2 += rowHeight;
        } else {
            for (int i = 0; i < visible && i < allianceNames.size(); i++) {
                String name = allianceNames.get(i);
                boolean isPlayer = name.equals(playerAlliance);
                // Writes this alliance's colour into the shared rowColor, which is then used as
                // the row's dot colour.
                nav.fillAllianceColor(side, rowColor, name);
                String displayName = displayNames.get(i);
                if (isPlayer) {
                    // The player's row gets the separator and the localised "you" text added to
                    // its title, and drawRow ellipsizes it instead of clipping.
                    displayName = com.esotericsoftware.kryonet.a_2.i(displayName, " · ", youSuffix);
                }
                String cntStr = String.valueOf(memberCounts.get(i));
                drawRow(batch, contentX, y2, innerW, rowHeight, rowColor, displayName, cntStr, isPlayer, false);
                y2 += rowHeight;
            }
            if (hasOverflow) {
                // Counts all alliances not shown above, not only those past the available space.
                String moreText = LanguageManager.format("map_alliances_more", allianceNames.size() - visible);
                drawRow(batch, contentX, y2, innerW, rowHeight, null, moreText, null, false, true);
                y2 += rowHeight;
            }
        }
        // rowColor is passed to Navigator.restoreColor before being reused as the dot colour of
        // the trailing outside row.
        Navigator.restoreColor(null, rowColor);
        String outsideLabel = LanguageManager.translate("map_alliances_outside");
        drawRow(batch, contentX, y2, innerW, rowHeight, rowColor, outsideLabel, null, false, true);
    }

    /** Draws one row: optional color dot, label and trailing count. */
    public static void drawRow(SpriteBatch batch, int x, int area, int w, int rowHeight,
                                Color accent, String label, String cntStr, boolean isPlayer, boolean muted) {
        // area is the row's top y; with no accent the label starts at the row's left edge.
        int textX = x;
        if (accent != null) {
            // The dot size is derived from the row height and capped against scale(16); the label
            // then starts scale(8) past it.
            int dotPad = UiDraw.scale(12);
            int dotSize = LayoutMath.clampDifferenceAlt(8, rowHeight, UiDraw.scale(16), dotPad);
            int dotY = IntMath.centerIn(rowHeight, dotSize, 2, area);
            // The border colour fills the whole square and the accent is inset by one scaled pixel
            // on each side, leaving a thin outline.
            UiDraw.fillRect(batch, x, dotY, dotSize, dotSize, UiDraw.borderColor);
            UiDraw.fillRect(batch, x + UiDraw.scale(1), dotY + UiDraw.scale(1), dotSize - UiDraw.scale(2), dotSize - UiDraw.scale(2), accent);
            textX = x + dotSize + UiDraw.scale(8);
        }
        int cntW = 0;
        int rightEdge = x + w;
        int textY = UiDraw.centerTextY(UiDraw.font, area, rowHeight);
        // The count is right-aligned to the row edge in muted colour, and scale(10) of gap is
        // reserved before the label.
        if (cntStr != null) {
            UiDraw.glyphLayout.setText(UiDraw.font, cntStr);
            cntW = (int) UiDraw.glyphLayout.width;
            UiDraw.drawText(rightEdge - cntW, textY, UiDraw.textMuted, batch, cntStr);
            cntW += UiDraw.scale(10);
        }
        // The label keeps at least scale(20) of width even when the count leaves less, so it may
        // overlap the count in very narrow rows.
        int labelMax = Math.max(UiDraw.scale(20), rightEdge - cntW - textX);
        Color labelColor;
        if (muted) labelColor = UiDraw.textMuted; else labelColor = UiDraw.textPrimary;
        if (isPlayer) UiDraw.drawEllipsizedText(textX, textY, labelColor, batch, UiDraw.ellipsize(UiDraw.font, label, labelMax, "..."));
        else UiDraw.drawText(textX, textY, labelColor, batch, UiDraw.clipText(UiDraw.font, label, labelMax));
    }
}
