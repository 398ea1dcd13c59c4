/*
 * Gathers data about one chosen nation and draws it as a detail panel on the HUD. setCountry reads
 * the shared GameState singleton (country states, war manager, ranking, city manager) into text
 * fields and five nation lists. It then highlights the nation's flag, starts a fade when the
 * selection changed, and rebuilds layout and buttons. drawEntries draws the HudBase children one
 * screen region at a time, sorting each child by the layout fields, so those fields must be set
 * before it runs. drawBackdrop dims the whole screen, and drawDetailRow draws one framed
 * title/value card.
 */
package app.ui;

import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.platform.GlHolder;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.CountryRanking;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.cell.TextButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CountrySelectScreen extends HudBase {

    // Подсветка флага выбранной страны в полосе флагов.
    public static final TopBarFlagRenderer EMPTY = new TopBarFlagRenderer();

    /**
     * Shared colours: drawBackdrop uses overlayColor, and drawDetailRow uses accentColor for icon
     * and title, textColor for values and barColor for the placeholder bar.
     */
    public static final Color textColor;
    public static final Color accentColor;
    public static final Color disabledColor;
    public static final Color overlayColor;
    public static final Color barColor;
    public static final Color borderColor;

    /**
     * Text slots filled by setCountry. footerText, leftLabel, caption and actionLabel1–3 fall back
     * to a dash when data is missing; description, countryName, hintText, gameName and filterText
     * stay null.
     */
    public String footerText;
    public String leftLabel;
    public String caption;
    public String description;
    public String countryName;
    public String hintText;
    public String gameName;
    public String filterText;
    public int panelX;
    public String actionLabel1;
    public String actionLabel2;
    public int column1X;
    public String actionLabel3;
    public int column1Width;
    public int panelY;
    public int rightX;
    public int panelWidth;
    public int column2Width;
    public int column0X;
    public int panelHeight;
    public int blockY;
    public int bottomInset;
    public int checkY;
    public int bottomPanelWidth;
    public int hudButtonHeight;
    public int bottomPanelHeight;
    public int hudGap;
    public int cellWidth;
    public int actionHeight;
    public int cellSize;
    public int cellGap;
    public int rowHeight;
    public int rowGap;
    public int valueColumnY;
    /**
     * scissorX, mapPixelY, scrollOffset and scissorHeight are passed to glScissor in that order as
     * x, y, width and height when drawEntries clips the middle column.
     */
    public int scissorX;
    public int mapPixelY;
    public int scrollOffset;

    // текущая выбранная страна
    public NationInfo selectedCountry;
    public int scissorHeight;
    public TextButton actionButton;
    /**
     * Display name of the selected nation, reset to null when the selection is cleared.
     */
    public String countryName2 = null;
    /**
     * Holds tierLabel of the population tier stored in ideologyCode.
     */
    public String defaultText = "";
    public String formName = null;
    public GovernmentForm countryInfo = null;
    public int ideologyCode = 0;
    /**
     * Raw lists of NationInfo rebuilt by every setCountry call: colour neighbours, alliance
     * partners, open-war opponents, puppets of this nation, and the puppet master.
     */
    public final ArrayList allianceMembers = new ArrayList<>();
    public final ArrayList countries = new ArrayList<>();
    public final ArrayList warPartners = new ArrayList<>();
    public final ArrayList flagEntries = new ArrayList<>();
    public final ArrayList chatList = new ArrayList<>();
    /**
     * Set to 1 only when setCountry receives a different nation.
     */
    public float fadeAlpha = 0.0F;
    public int timerDuration;
    public float anchorIndex;
    public boolean touchActive;
    public boolean dragActive;
    public boolean layoutDirty;
    public final ArrayList rowEntries;
    public final ArrayList hintEntries;
    public float scrollY;
    public float scrollTarget;
    /**
     * While positive, middle-column children are drawn clipped to the scissor rectangle.
     */
    public float lineX;
    public float scrollSpeed;
    public boolean scrollActive;
    public float panelAlpha;
    public int timerAbsoluteStart;
    /**
     * Gates the extra hint line under the value in drawDetailRow.
     */
    public boolean showHintLine;
    public final Color panelColor;

    public final void setCountry(NationInfo country) {
        // Compared before assigning, so re-selecting the same nation refreshes the data without
        // restarting the fade.
        boolean countryChanged = (country != selectedCountry);
        selectedCountry = country;
        // Clearing the selection empties every list, removes the flag highlight with -1 and still
        // rebuilds the layout, so no stale rows stay on screen.
        if (country == null) {
            countryName2 = null;
            ideologyCode = 0;
            countryInfo = null;
            allianceMembers.clear();
            this.countries.clear();
            warPartners.clear();
            flagEntries.clear();
            chatList.clear();
            EMPTY.setActiveIndex(-1);
            layoutSections();
            updateButtons();
            return;
        }
        // The tier comes only from population, and defaultText is derived from that tier.
        ideologyCode = NationInfo.populationTier(country.population);
        defaultText = tierLabel(ideologyCode);
        this.countryName2 = country.getDisplayName();
        // Every slot is reset first, so a value the current nation lacks never shows the previous
        // nation's data.
        this.footerText = "—";
        this.leftLabel = "—";
        this.caption = "—";
        this.description = null;
        this.countryName = null;
        this.hintText = null;
        this.gameName = null;
        this.filterText = null;
        this.actionLabel1 = "—";
        this.actionLabel2 = "—";
        this.actionLabel3 = "—";
        allianceMembers.clear();
        this.countries.clear();
        warPartners.clear();
        flagEntries.clear();
        chatList.clear();
        formName = null;
        countryInfo = null;

        GameState gs = GameState.getInstance();
        ConcurrentHashMap cst = null;

        CountryState st = null;
        // Each lookup is guarded separately; a failure leaves its variable null, and the sections
        // that depend on it are skipped.
        try {
            cst = gs.countryStates;
            if (cst != null) {
                st = (CountryState) cst.get(country.tag);
            }
        } catch (Exception ignored) {
        }
        WarManager wm = null;
        try {
            wm = gs.warManager;
        } catch (Exception ignored) {
        }
        // Map from nation id to NationInfo, used to resolve the ids returned by getColorNeighbors
        // and to scan all players.
        Map players = (wm != null) ? wm.playersByColor : null;

        // Without a war manager the caption shows a formatted 0.0 instead of a dash.
        this.caption = UiDraw.formatDecimal(wm != null ? wm.getTerritoryValue(country.id) : 0.0);

        // Population, government form and troop counts need a country state; otherwise they keep
        // their dashes or stay null.
        if (st != null) {
            this.leftLabel = UiDraw.formatCount(st.getTotalPopulation());

            GovernmentForm f = st.currentForm;
            countryInfo = f;
            if (f != null) {
                formName = f.getLocalizedName();
            }
            this.actionLabel1 = UiDraw.formatCount(st.getInfantry());
            this.actionLabel2 = UiDraw.formatCount(st.getArtillery());
            this.actionLabel3 = UiDraw.formatCount(st.getTanks());
        }

        CountryRanking ranking = gs.getRanking();
        // Rank 0 means unranked, and a single-country table is skipped. For example, rank 5 among
        // 40 states passes "5" and "40" to the rating strings.
        int worldRank = (ranking != null && st != null) ? ranking.getRank(st) : 0;
        if (worldRank > 0 && ranking.sortedCountries.size() > 1) {
            String totalofCountries = String.valueOf(ranking.sortedCountries.size());

            this.hintText = (LanguageManager.format("rating_line", String.valueOf(worldRank), String.valueOf(ranking.sortedCountries.size())));

            this.gameName = (LanguageManager.format("rating_place_short", String.valueOf(worldRank), String.valueOf(ranking.sortedCountries.size())));

            // Подробный текст рейтинга: место по каждой из четырёх составляющих и верх таблицы
            String detailsRating2 = null;
            if (st != null && ranking.getRank(st) > 0) {
                StringBuilder sb = new StringBuilder(512);
                sb.append("[H]").append(LanguageManager.format("rating_line", String.valueOf(ranking.getRank(st)), String.valueOf(ranking.sortedCountries.size())));
                sb.append("\n[S]").append(LanguageManager.translate("rating_about")).append("\n[HR]\n");
                // One line for each of the four rating criteria, indices 0 to 3, each showing this
                // state's place in that criterion.
                for (int k = 0; k < 4; k++) {
                    sb.append("[I:").append(RatingUtils.getRatingPartIcon(k)).append("] ")
                            .append(RatingUtils.getRatingPartName(k))
                            .append('\t')
                            .append(LanguageManager.format("rating_part_place", String.valueOf(ranking.getCriterionRank(k, st))))
                            .append('\n');
                }
                sb.append("[HR]\n[H]").append(LanguageManager.translate("rating_top")).append('\n');
                List<CountryState> sorted = ranking.sortedCountries;
                int myIdx = sorted.indexOf(st);
                int lastShown = -1;
                // Показываются первые три места и места рядом со своей страной
                for (int i = 0; i < sorted.size(); i++) {
                    // With myIdx 10, indices 0, 1 and 2 are shown, then 8 through 12. If the state
                    // is missing from the list (myIdx -1), only the top three appear.
                    if (i >= 3 && (myIdx < 0 || Math.abs(i - myIdx) > 2) && i != -1) {
                        continue;
                    }
                    // A "..." line marks each skipped stretch of places, for example between index
                    // 2 and 8.
                    if (lastShown >= 0 && i - lastShown > 1) sb.append("...\n");
                    CountryState c = sorted.get(i);
                    boolean isMe = (c == st);
                    // The player's own row gets the highlight prefix here and the closing "[]" tag
                    // below.
                    if (isMe) sb.append(UiDraw.highlightTag(UiDraw.YOU_MARK));
                    sb.append(ranking.getRank(c)).append(". ");
                    // Prefers the war manager's display name for the state, found by name, and
                    // falls back to the state's localized name.
                    NationInfo ci = (GameState.current != null && GameState.current.warManager != null)
                            ? GameState.current.warManager.findPlayerByName(c.getName()) : null;
                    sb.append(ci != null ? ci.getDisplayName() : c.getLocalizedName());
                    if (c == null) {
                        sb.append(" (").append(LanguageManager.translate("rating_you")).append(')');
                    }
                    if (c == st) {
                        sb.append("[]");
                    }
                    sb.append('\n');
                    lastShown = i;
                }
                detailsRating2 = sb.toString();
            }
            this.filterText = (detailsRating2);

            // Both rank lines share the same total; countryName uses criterion 3 and description
            // uses criterion 2.
            this.countryName = (LanguageManager.format("country_sel_rank", String.valueOf(ranking.getCriterionRank(3, st)), String
                    .valueOf(totalofCountries)));

            this.description = (LanguageManager.format("country_sel_rank", String.valueOf(ranking.getCriterionRank(2, st)), String
                    .valueOf(totalofCountries)));
        }

        // A negative city index means no main city, so the footer keeps its dash.
        CityManager cm = gs.cityManager;
        if (cm != null && wm != null) {
            try {
                int main = cm.findMainCity(country.id, wm);
                if (main >= 0) {
                    this.footerText = cm.cityName(main);
                }
            } catch (Exception ignored) {
            }
        }

        if (wm != null && players != null) {

            try {
                // Nations sharing a colour border; ids not in the player map and the nation itself
                // are dropped.
                for (Integer nid : wm.getColorNeighbors(country.id)) {
                    NationInfo n = (NationInfo) players.get(nid);
                    if (n != null && n != country) {
                        allianceMembers.add(n);
                    }
                }
            } catch (Exception ignored) {
            }

            sortList(allianceMembers);

            // Alliance membership needs both this state and the state map; nations with population
            // of zero or less are never listed.
            if (st != null && cst != null) {

                for (Object o : players.values()) {
                    NationInfo p = (NationInfo) o;
                    if (p == null || p == country || p.population <= 0) {
                        continue;
                    }
                    try {
                        if (st.isInSameAlliance(p.tag, cst)) {
                            this.countries.add(p);
                        }
                    } catch (Exception ignored) {
                    }
                }
                sortList(this.countries);
            }

            // Ended wars and wars missing a side are skipped. The contains check keeps a nation
            // fighting several wars against this one to a single entry.
            try {
                for (Object ow : wm.wars) {
                    WarManager.War w = (WarManager.War) ow;
                    if (w == null || w.ended || w.from == null || w.to == null) {
                        continue;
                    }
                    NationInfo other =
                            (w.from.id == country.id) ? w.to : (w.to.id == country.id ? w.from : null);
                    if (other != null && !warPartners.contains(other)) {
                        warPartners.add(other);
                    }
                }
            } catch (Exception ignored) {
            }
            sortList(warPartners);

            // A puppet lists only its master, the first player whose tag matches, in chatList. Any
            // other nation collects, in flagEntries, the players whose state names it as master,
            // so the two lists never fill together.
            if (st != null && st.isPuppet() && st.getPuppetMasterName() != null) {

                String masterTag = st.getPuppetMasterName();
                for (Object o : players.values()) {
                    NationInfo p = (NationInfo) o;
                    if (p != null && masterTag.equals(p.tag)) {
                        this.chatList.add(p);
                        break;
                    }
                }
            } else if (cst != null) {
                for (Object o : players.values()) {
                    NationInfo p = (NationInfo) o;
                    if (p == null || p == country) {
                        continue;
                    }
                    CountryState op = (CountryState) cst.get(p.tag);
                    if (op != null && op.isPuppet() && country.tag.equals(op.getPuppetMasterName())) {
                        flagEntries.add(p);
                    }
                }
                sortList(flagEntries);
            }
        }

        // The matching flag index is handed to the shared highlight renderer.
        int anchor = CountryFlagManager.getInstance().findFlagId(country.flagKey, country.flagColor);
        EMPTY.setActiveIndex(anchor);

        if (countryChanged) {
            fadeAlpha = 1f;
        }

        // Layout and buttons are rebuilt only after every list is filled, because both read those
        // lists.
        layoutSections();
        updateButtons();
    }

    /**
     * Each child is sorted by its centre into a region: 3 for the bottom panel (tested first, so
     * it wins over columns), 1 for the middle column, 2 for the right column, 0 otherwise. Only
     * children in region aroundIndex are drawn. With column1X 100, width 200 and a 6 px margin,
     * centres from 94 to 306 fall in region 1.
     */
    public final void drawEntries(k_2 batch, int aroundIndex) {
        boolean hasMembers = false;
        boolean focus = false;
        Iterator it = super.children.iterator();
        while (it.hasNext()) {
            BaseActor child = (BaseActor) it.next();
            if (child == null || !child.visible) {
                continue;
            }
            int clickPx = UiDraw.scaled(6);
            int elemW = child.width;
            int elemH = child.height;
            // Область элемента определяется по его центру (0 — вне всех областей).
            int cx = child.x + elemW / 2;
            int cy = child.y + elemH / 2;
            int b;
            if (cy >= this.bottomInset - clickPx && cy <= this.bottomInset + this.bottomPanelHeight + clickPx
                    && cx >= this.column0X - clickPx && cx <= this.column0X + this.bottomPanelWidth + clickPx) {
                b = 3;
            } else if (cx >= this.column1X - clickPx && cx <= this.column1X + this.column1Width + clickPx) {
                b = 1;
            } else if (cx >= this.rightX - clickPx && cx <= this.rightX + this.column2Width + clickPx) {
                b = 2;
            } else {
                b = 0;
            }
            if (b == aroundIndex) {
                // The arrow is placed once, before the first drawn child, and renderPanel runs
                // after the loop only if at least one child matched.
                if (!focus) {
                    positionArrow(batch, aroundIndex);
                    focus = true;
                }
                // Элементы средней колонки рисуются с обрезкой, пока lineX > 0.
                boolean snap = this.lineX > 0f
                        && child.x >= this.column1X && child.x < this.column1X + this.column1Width;
                // Scissoring is switched on and off as consecutive children enter or leave the
                // middle column. The batch is flushed before each switch so sprites already queued
                // are drawn under the state they were queued in.
                if (snap && !hasMembers) {
                    batch.flush();
                    GlHolder.gl.glEnable(GL20.GL_SCISSOR_TEST);
                    GlHolder.gl.glScissor(this.scissorX, this.mapPixelY, this.scrollOffset, this.scissorHeight);
                    hasMembers = true;
                } else if (!snap && hasMembers) {
                    batch.flush();
                    GlHolder.gl.glDisable(GL20.GL_SCISSOR_TEST);
                    hasMembers = false;
                }
                child.draw(batch, 0, 0);
            }
        }
        // Turns clipping off if the last drawn child left it on, so later drawing is not cut to
        // the scissor rectangle.
        if (hasMembers) {
            batch.flush();
            GlHolder.gl.glDisable(GL20.GL_SCISSOR_TEST);
        }
        if (focus) {
            renderPanel(batch);
        }
    }

    @Override
    public final void drawBackdrop(k_2 batch, float parentAlpha) {
        // Skips drawing when it would be almost invisible. Otherwise the overlay's alpha is
        // scaled, for example 0.6 × 0.5 gives 0.3, and a one-pixel image is stretched over the
        // full screen.
        if (parentAlpha <= 0.01f) return;
        Color a = overlayColor;
        batch.G(a.r, a.g, a.b, a.a * parentAlpha);
        ImageManager.getImage(ImageAssets.pixelImage)
                .drawAtSize(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        batch.H(Color.WHITE);
    }

    /**
     * Draws the frame, then an accent icon and title, then either the value or a placeholder bar,
     * and an optional hint line. Everything after the frame is skipped if either shared font is
     * missing.
     */
    public final void drawDetailRow(int x, int y, int width, int height,
                              k_2 batch, String title, String value, String hint, boolean fallbackGold) {
        UiDraw.drawFrame(batch, x, y, width, this.valueColumnY,
                UiDraw.FRAME_FILL, UiDraw.FRAME_BORDER, Math.max(1, UiDraw.scaled(1)));

        BitmapFont titleFont = UiDraw.titleFont;
        BitmapFont body = UiDraw.bodyFont;
        if (titleFont == null || body == null) {
            return;
        }
        int pad = UiDraw.scaled(10);
        int bitsPerPixel = y + UiDraw.scaled(10);
        int r2 = UiDraw.scaled(14);
        Color accent = CountrySelectScreen.accentColor;
        LazyTexture tripletTopTile = LayoutMath.drawWithColor(height, accent, batch, height);
        // Centres the square icon on the title line: a 20 px line with a 14 px icon gives a 3 px
        // offset.
        tripletTopTile.drawAtSize(batch, x + pad, bitsPerPixel + (lineHeightOf(titleFont) - r2) / 2, r2, r2);
        batch.H(Color.WHITE);
        int textX = x + pad + r2 + UiDraw.scaled(6);
        drawColoredText(batch, titleFont, truncateText(MathUtil.fitWidth(x, width, pad, textX), titleFont, title), textX, bitsPerPixel, accent);

        // The value line starts one small line plus 4 scaled px below the title.
        int top = getSmallLineHeight() + bitsPerPixel + UiDraw.scaled(4);
        if (fallbackGold || value == null) {
            // Вместо значения — полоса-заглушка
            int barWidth = Math.round((width - 2 * pad) * 0.55f);
            int h = UiDraw.scaled(10);
            int barV = top + (lineHeightOf(body) - h) / 2;
            UiDraw.fillRect(batch, x + pad, barV, barWidth, h, CountrySelectScreen.barColor);
            return;
        }
        int maxTextWidth = width - 2 * pad;
        Color textColor = CountrySelectScreen.textColor;
        float baseX = body.getData().scaleX;
        float baseY = body.getData().scaleY;
        try {
            // Слишком длинное значение сначала сжимается (не меньше 0.75), затем обрезается.
            int fullWidth = UiDraw.textWidth(body, value);
            if (fullWidth > maxTextWidth && fullWidth > 0) {
                // A value 250 wide in a 200 slot is scaled by 199/250 ≈ 0.8. One 400 wide would
                // need 0.4975, so it is held at 0.75 and the rest is cut with an ellipsis.
                float f = Math.max(0.75f, (maxTextWidth - 1f) / fullWidth);
                body.getData().setScale(baseX * f, f * baseY);
            }
            String drawn = UiDraw.truncateToWidth(body, value, maxTextWidth, "…");
            UiDraw.drawText(batch, body, drawn, x + pad, top, textColor);
        } finally {
            // The body font is shared through UiDraw, so its scale is restored even if drawing
            // throws.
            body.getData().setScale(baseX, baseY);
        }

        // The hint is truncated with the title font and drawn one body line below the value.
        if (this.showHintLine && hint != null) {
            hint = truncateText(maxTextWidth, titleFont, hint);
            BitmapFont blText2 = UiDraw.bodyFont;
            int line2Y = top + (blText2 != null ? (int) Math.ceil(blText2.getLineHeight()) : CountrySelectScreen.getDefaultLineHeight());
            CountrySelectScreen.drawColoredText(batch, titleFont, hint, x + pad, line2Y, accent);
        }
    }
}
