/*
 * Builds and draws an alliance panel for the player's country. refreshData copies a GameState
 * snapshot into the view's lists: members of the player's two blocs, one Section per enemy
 * bordering the bloc, allied countries to invite, countries to send resources to, and resource
 * keys the player holds. It also clamps the selected amounts. drawCandidateList and drawCandidate
 * lay those lists out as rows, while drawRow handles plain rows. Every draw method also accepts a
 * null batch: it still computes heights and registers hit regions, so the same code serves for
 * measuring and for drawing. refreshData has to run before drawing, because the row code reads
 * boundUnion and the candidate lists.
 */
package app.ui;

import app.core.Align;
import app.draw.ImageAssets;
import app.editor.CompatUtils;
import app.editor.KindPredicate;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.editor.WarManager;

import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.ResourceMarket;
import ru.nortarex.david.cgs.game.actions.CallAlliesAction;
import ru.nortarex.david.cgs.game.actions.SendResourcesAction;

/**
 * Keeps all panel state in public mutable fields that the draw methods and refreshData share;
 * nothing here synchronises access, so all calls are expected to come from one thread.
 */
public final class AllianceView extends HudBase {

    // === Color constants ===
    public static final Color highlightColor = UiDraw.highlightColor, textColor = UiDraw.textColor;

    // === Instance fields ===
    public float scrollOffset;
    public float scale;
    public float scrollVelocity;
    public int focusIndex;
    public CountryState boundUnion;
    public CountryState allianceCountry;
    public CountryState centerNation;
    public boolean cooldownPending;
    public boolean hasSecondLeader;
    public boolean hasLeader;
    public String hoveredName;
    public boolean expanded;
    /**
     * Nanosecond timestamp of the last full refresh; refreshData skips its work until 250 ms have
     * passed unless forced.
     */
    public long lastClickTime;
    /**
     * Nanosecond timestamp of the last candidate collection, which refreshData repeats at most
     * every two seconds unless forced.
     */
    public long endTime;
    public int selectedRow;
    public boolean canUsurpFlag;
    public int hoverId;
    public int entryCount;
    public int hoverIndex;
    /**
     * Compared with a row's country name through namesMatch to decide whether that row or button
     * is drawn pressed.
     */
    public String title;
    public boolean dragging;
    public int lastTouchY;
    /**
     * Name of the selected country in allianceInvites; refreshData keeps it while that country is
     * still listed, otherwise moves to the first entry, or null when the list is empty.
     */
    public String caption;
    /**
     * Name of the selected send target in milTargets, kept or replaced by the same rule as
     * caption.
     */
    public String hintText;
    /**
     * Current resource key; refreshData resets it to the first entry of resourceKeys when the key
     * is no longer held.
     */
    public String selectedResource;
    /**
     * When non-zero and more than 2.5 s old at a refresh, the six override and best-score fields
     * below are cleared and this is set back to zero.
     */
    public long cooldownEnd;
    public int touchY;
    public boolean measuring = false;
    /**
     * Set to 1 only when reset is called with mode 1, otherwise 0.
     */
    public int bitmaskTarget = 0;
    public float anchor = -1.0F;
    public int allianceScrollTarget = -1;
    public int econScrollTarget = -1;
    public int activeId = 0;
    /**
     * Expand flags for the non-allowed candidates, indexed by the offset passed to
     * drawCandidateList (0 or 1).
     */
    public final boolean[] toggles = new boolean[2];
    public final HashSet<String> markedNames = new HashSet<>();
    public int activeTab = 0;
    public int focusedSection = 0;
    /**
     * dropTop and dropBottom record the span from the "more" toggle row to the end of the expanded
     * list, but only during a measuring pass while focusedSection is 11.
     */
    public int dropTop = -1;
    public int dropBottom = -1;
    /**
     * Together with entryCount, identifies the pressed hit region: bottomIndex holds its id and
     * entryCount its index or offset.
     */
    public int bottomIndex = -1;
    public int amountIndex = 0;
    /**
     * Unit count chosen for amountIndex; refreshData clamps it to 0..getUnitCount(amountIndex,
     * boundUnion).
     */
    public long amount = 0L;
    public int pageSize = 1;
    /**
     * Amount of selectedResource to send, clamped on refresh to 0..the amount held, and to 0 when
     * no resource is selected.
     */
    public long sendAmount = 0L;
    public int discountOverride = -1;
    public int tariffOverride = -1;
    public int bestScore = Integer.MIN_VALUE;
    public int bestIntelOverride = -1;
    public int bestIntelAmount = -1;
    public int bestIntelTarget = -1;
    public final String[] headerTexts = new String[4];
    public final String[] sectionTitles = new String[3];
    public String[] labelBuffer = new String[8];
    /**
     * Scratch buffers for the detail line of one candidate row, at most four parts: proximity,
     * bloc, relation and the "ok" note.
     */
    public final String[] effectTexts = new String[4];
    public final Color[] rowColors = new Color[4];
    /**
     * Members of the player's mode-0 bloc, filled from listMembers on each refresh.
     */
    public final ArrayList allianceEntries = new ArrayList();
    public final ArrayList econLines = new ArrayList();
    /**
     * Sections, one per enemy bordering the bloc, in the order they were first found.
     */
    public final ArrayList candidateEntries = new ArrayList();
    /**
     * Candidate Bindings for offset 0; diploRows holds those for offset 1. Both are refilled by
     * collectRelations at most every two seconds.
     */
    public final ArrayList leftCandidates = new ArrayList();
    public final ArrayList diploRows = new ArrayList();
    /**
     * Allied countries in name order: those in the same mode-0 bloc that have adjacent countries
     * come first, then all the rest.
     */
    public final ArrayList allianceInvites = new ArrayList();
    public final ArrayList milTargets = new ArrayList();
    /**
     * Keys from the first 20 market resources, excluding the five unit kinds, that the player
     * holds a positive amount of.
     */
    public final ArrayList resourceKeys = new ArrayList();
    public final String[] buttonLabels = new String[3];
    public final String[] amountLabels = new String[4];
    public final int[] amounts = new int[4];
    public final HashMap rowCache = new HashMap();

    // === Static inner classes ===
    public static final class Section {
        public String name; public boolean collapsed; public int count; public String label = ""; public final ArrayList items = new ArrayList();
    }
    /**
     * One candidate row: the country, the AllianceResult that decides whether it may be invited, a
     * proximity level (2 border, 1 region, anything else far) and an amount.
     */
    public static final class Binding {
        public CountryState country; public AllianceHelper.AllianceResult effect; public int level, amount;
    }
    public static final class HitArea {
        public int left, top, width, height, padding, gap; public String label; public boolean selected;
    }
    public interface Callback { void accept(final String s); }

    /**
     * Clears scroll, hover, toggle and marking state before showing the panel; mode 1 only changes
     * bitmaskTarget.
     */
    public final void reset(final int mode) {
        bitmaskTarget = mode == 1 ? 1 : 0;
        scrollOffset = 0.0F;
        scrollVelocity = 0.0F;
        anchor = -1.0F;
        activeId = 0;
        hoveredName = null;
        cooldownPending = false;
        hasSecondLeader = false;
        hasLeader = false;
        toggles[0] = false;
        toggles[1] = false;
        expanded = false;
        markedNames.clear();
        focusedSection = 0;
        // Forces a refresh so the first frame drawn after showing uses current data rather than a
        // throttled older snapshot.
        refreshData(GameState.current(), true);
        setVisible(true);
    }

    /**
     * Registers the hit region first, so a null batch or zero size still leaves a clickable area,
     * and then draws a faded or boxed row with its label.
     */
    public final void drawRow(final int x, final int y, final int width, final int height, final int id,
                              final Color color, final com.badlogic.gdx.graphics.g2d.k_2 batch, final String text,
                              final String name, final String tag, final boolean selected) {
        addHitRegion(id, 0, name, x, y, width, height, selected, tag);
        if (batch != null && width > 0 && height > 0) {
            // The 2dp inset is applied only to the row currently pressed: selected, matching
            // bottomIndex, entryCount 0, a title match, and canUsurpFlag clear.
            final int pad = selected && bottomIndex == id && entryCount == 0 &&
                    namesMatch(title, name) && !canUsurpFlag ? UiDraw.dp(2) : 0;
            if (!selected) {
                UiDraw.fadedRect(0.45F, x, y, width, height, 0, color, batch);
            } else {
                UiDraw.box(x, y, width, height, pad, color, batch);
            }
            drawLabel(batch, x + pad, y + pad, width, height, id, text, false,
                    selected ? UiDraw.lighten(color) : textColor);
        }
    }

    /**
     * Lays out one candidate row from the right edge inward: the optional action button, then the
     * optional relation bar, and the text gets what is left. The row height is always
     * getHeaderHeight(), whatever the content.
     */
    public final int drawCandidate(final com.badlogic.gdx.graphics.g2d.k_2 batch, final GameState state,
                                   final int x, final int y, final int width,
                                   final Binding binding, final int offset) {
        final int rowH = getHeaderHeight();
        final int pad = UiDraw.dp(14);
        final boolean canInvite = binding.effect.allowed;
        final String ownLeader = AllianceHelper.getLeaderName(offset, boundUnion);
        final String theirLeader = AllianceHelper.getLeaderName(offset, binding.country);
        // Without an allowed effect there is no button. When the player has no leader the label is
        // "join theirs" if the candidate already has one, else "invite"; when the player has a
        // leader it is "poach" or "invite" by the same test.
        final String buttonText = canInvite ? (ownLeader == null
                ? LanguageManager.translate(theirLeader != null ? "alliance_btn_join_their" : "alliance_btn_invite")
                : LanguageManager.translate(theirLeader != null ? "alliance_btn_poach" : "alliance_btn_invite")) : null;
        final boolean hasButton = buttonText != null;
        // Button width is text width plus 32dp and scaledSize(24), capped at a third of the row;
        // for a 600px row the cap is 200.
        final int buttonW = hasButton
                ? Math.min(width / 3,
                scaledSize(24) + (UiDraw.dp(32) + measureText(buttonText)))
                : 0;
        final AllianceHelper.AllianceResult effect = binding.effect;
        final int minLevel = effect.minLevel;
        // The relation bar is only shown for refused candidates that have a positive minimum level
        // and whose refusal reason is not the leader one.
        final boolean showRelation = !canInvite && minLevel > 0 && !"alliance_reason_leader".equals(effect.reasonKey);
        final int relation = binding.country.getAiRelation(boundUnion.getName());
        final String relationText = showRelation
                ? LanguageManager.format("alliance_candidate_rel",
                Math.max(-100, relation) + " / " + minLevel)
                : null;
        final int relationW = showRelation ? UiDraw.dp(90) + UiDraw.dp(10) + measureLayoutWidth(relationText) : 0;
        final int flagW = UiDraw.dp(34);
        final int flagH = UiDraw.dp(23);
        final int flagX = x + pad;
        final int textX = flagX + flagW + UiDraw.dp(12);
        final int max = x + width - pad;
        // Each element on the right also reserves a 12dp gap. For example, x 0, width 600, pad 14
        // and a 150px button give max 586 and textRight 424; textX is 60, so the name gets 364px.
        final int textRight = max - (buttonW > 0 ? UiDraw.dp(12) + buttonW : 0)
                - (relationW > 0 ? UiDraw.dp(12) + relationW : 0);
        final int maxTextW = textRight - textX;
        if (batch != null) {
            drawFlag(flagX, Align.centerY(rowH, flagH, 2, y),
                    flagW, flagH,
                    AllianceHelper.getProvince(state.warManager, binding.country.getName()), batch);
            final int textY = centerTextX(y, rowH);
            UiDraw.drawText(batch,
                    UiDraw.nameFont,
                    UiDraw.ellipsize(UiDraw.nameFont,
                            binding.country.getLocalizedName(),
                            maxTextW, "..."),
                    textX, textY,
                    canInvite ? highlightColor : textColor);

            final int level = binding.level;
            final String proximityText = LanguageManager.translate(
                    level == 2 ? "alliance_prox_border" :
                            (level == 1 ? "alliance_prox_region" : "alliance_prox_far"));
            effectTexts[0] = proximityText;
            rowColors[0] = textColor;
            // count grows with each optional part: at most 1 proximity + 1 bloc + 2 invite notes =
            // 4, which is the size of effectTexts.
            int count = 1;

            if (theirLeader != null) {
                final CountryState bloc = (CountryState) state.countries.get(theirLeader);
                effectTexts[1] = LanguageManager.format(
                        "alliance_in_bloc", bloc != null ? bloc.getLocalizedName() : theirLeader);
                rowColors[1] = textColor;
                count = 2;
            }

            if (canInvite) {
                effectTexts[count] = LanguageManager.format(
                        "alliance_candidate_rel", formatSigned(relation));
                rowColors[count++] = textColor;
                effectTexts[count] = LanguageManager.translate("alliance_candidate_ok");
                rowColors[count++] = UiDraw.positiveColor;
            } else if (!showRelation) {
                effectTexts[count] = AllianceHelper.describeReason(effect);
                rowColors[count++] = textColor;
            }

            final int lineY = textY + rowTextOffset();
            final int detailY = lineY + UiDraw.dp(2);
            final int sepW = measureLayoutWidth(" \u00b7 ");
            int cursorX = textX;
            // Parts are drawn on one line, with a middle-dot separator only between drawn parts.
            // The loop stops when the separator would reach textRight or no more than 12dp
            // remains, and the last part that fits is clipped rather than dropped.
            for (int n = 0; n < count; n++) {
                int remaining = textRight - textX;
                final String part = effectTexts[n];
                if (part != null && !part.isEmpty()) {
                    if (cursorX > textX) {
                        final int next = cursorX + sepW;
                        if (next >= textRight) {
                            break;
                        }
                        UiDraw.drawInlineText(cursorX, detailY, textColor, batch, " \u00b7 ");
                        cursorX = next;
                        remaining = textRight - cursorX;
                    }

                    if (remaining <= UiDraw.dp(12)) {
                        break;
                    }

                    final String clipped = UiDraw.clipText(UiDraw.labelFont, part, remaining);
                    UiDraw.drawInlineText(cursorX, detailY, rowColors[n], batch, clipped);
                    cursorX += measureLayoutWidth(clipped);
                }
            }

            if (showRelation) {
                final int relX = max - relationW;
                final int midY = y + rowH / 2;
                UiDraw.drawInlineText(relX,
                        UiDraw.textBaseline(
                                UiDraw.labelFont,
                                midY - lineHeight() / 2,
                                lineHeight()),
                        relation >= minLevel ? UiDraw.positiveColor : textColor,
                        batch, relationText);
                final int relEnd = relX + measureLayoutWidth(relationText);
                final int barX = relEnd + UiDraw.dp(10);
                final int barW = max - barX;
                final int barH = UiDraw.dp(6);
                final int barY = midY - barH / 2;
                fillRect(batch, barX, barY, barW, barH, UiDraw.trackColor);
                // Bar fill is the relation clamped to 0..100 as a share of barW: relation 40 on a
                // 200px bar fills 80px, and a negative relation fills nothing.
                fillRect(batch, barX, barY,
                        Math.round(Math.max(0, Math.min(100, relation)) * barW / 100.0F),
                        barH, UiDraw.relationColor);
                // The minimum-level marker, max(2, dp(2)) wide and 4dp taller than the bar at top
                // and bottom, is shifted left by max(1, dp(1)) so it straddles the point
                // offsetByRatio returns for minLevel capped at 100.
                fillRect(batch,
                        LayoutMath.offsetByRatio(Math.min(100, minLevel) * barW, 100.0F, barX)
                                - Math.max(1, UiDraw.dp(1)),
                        barY - UiDraw.dp(4),
                        Math.max(2, UiDraw.dp(2)),
                        UiDraw.dp(8) + barH,
                        highlightColor);
            }
        }

        if (canInvite) {
            final int btnX = max - buttonW;
            final int btnY = y + (rowH - buttonHeight()) / 2;
            final int btnH = buttonHeight();
            final Color btnColor = UiDraw.positiveColor;
            final String countryName = binding.country.getName();
            // Registered outside the batch check so measuring passes also know the button; id 24
            // uses offset as its index and the country name as its label.
            addHitRegion(24, offset, countryName, btnX, btnY, buttonW, btnH, true, null);
            if (batch != null && buttonW > 0 && btnH > 0) {
                // A pressed button needs id 24, the same offset and a matching title; it is drawn
                // 1dp lower on a selection fill.
                final boolean pressed = bottomIndex == 24 && entryCount == offset &&
                        namesMatch(title, countryName) && !canUsurpFlag;
                final int shift = pressed ? UiDraw.dp(1) : 0;
                if (pressed) {
                    fillRect(batch, btnX, btnY + shift, buttonW, btnH, UiDraw.selectionColor);
                }

                UiDraw.drawOutline(btnX, btnY + shift, buttonW, btnH,
                        UiDraw.dp(1), btnColor, batch);

                drawLabel(batch, btnX, btnY + shift, buttonW, btnH,
                        24, buttonText, true, btnColor);
            }
        }

        return rowH;
    }

    /**
     * Draws the candidates for offset 1 from diploRows and for any other offset from
     * leftCandidates, and returns the height used including the section header. Allowed candidates
     * come first; the refused ones follow below a toggle row, or directly when none are allowed.
     */
    public final int drawCandidateList(final com.badlogic.gdx.graphics.g2d.k_2 batch, final GameState state,
                                       final int x, final int y, final int width, final int offset) {
        final String header = LanguageManager.translate("alliance_sec_candidates");
        final int top = y + drawSectionHeader(x, y, width,
                ImageAssets.groupAddIcon, -1, batch, header);
        final List rows = offset == 1 ? diploRows : leftCandidates;
        // With no candidates only a "none" row follows the header, and finishSection is not
        // called.
        if (rows.isEmpty()) {
            return top - y + drawHeaderRow(x, top, width,
                    ImageAssets.searchIcon, textColor, batch,
                    LanguageManager.translate("alliance_candidates_none"));
        } else {
            drawBar(batch, 4, x, top, width);
            final int pad = UiDraw.dp(14);
            int allowedCount = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (((Binding) rows.get(i)).effect.allowed) {
                    allowedCount++;
                }
            }

            final int otherCount = rows.size() - allowedCount;
            int rowY = top;
            int drawn = 0;

            // First pass: allowed rows only, with a separator before every row after the first.
            for (int i = 0; i < rows.size(); i++) {
                final Binding allowed = (Binding) rows.get(i);
                if (allowed.effect.allowed) {
                    final int next = drawn + 1;
                    if (drawn > 0) {
                        final int sepY = rowY;
                        final int sepX = x + pad;
                        final int sepW = width - pad * 2;
                        drawSeparator(batch, sepX, sepY, sepW);
                    }

                    rowY += drawCandidate(batch, state, x, rowY, width, allowed, offset);
                    drawn = next;
                }
            }

            if (otherCount > 0) {
                final boolean hasAllowed = allowedCount > 0;
                // Refused rows are always shown when nothing is allowed, since there is then no
                // toggle row to expand them; otherwise toggles[offset] decides.
                final boolean showOthers = !hasAllowed || toggles[offset];
                int listY = rowY;
                if (hasAllowed) {
                    // The toggle row counts as a drawn row, so it gets a separator and every
                    // refused row after it does too.
                    drawn++;
                    if (drawn > 1) {
                        drawSeparator(batch, x + pad, listY, width - pad * 2);
                    }

                    listY += drawMemberRow(x, listY, width, 11, batch,
                            LanguageManager.format("alliance_candidates_more", otherCount), showOthers);
                }

                if (showOthers) {
                    for (int i = 0; i < rows.size(); i++) {
                        final Binding other = (Binding) rows.get(i);
                        if (!other.effect.allowed) {
                            final int next = drawn + 1;
                            if (drawn > 0) {
                                drawSeparator(batch, x + pad, listY, width - pad * 2);
                            }

                            listY += drawCandidate(batch, state, x, listY, width, other, offset);
                            drawn = next;
                        }
                    }

                    // Only a measuring pass with section 11 focused records the span from the
                    // toggle row to the last refused row.
                    if (hasAllowed && measuring && focusedSection == 11) {
                        dropTop = rowY;
                        dropBottom = listY;
                    }
                }

                rowY = listY;
            }

            // rowY now marks the bottom of everything drawn, the expanded refused rows included.
            finishSection(4, top, rowY);
            return rowY - y;
        }
    }

    /**
     * Rebuilds all lists from the game state, throttled to once every 250 ms unless forced.
     * Candidate relations are refreshed only every two seconds, and stale override values are
     * cleared 2.5 s after cooldownEnd.
     */
    public final void refreshData(final GameState state, final boolean force) {
        final long now = System.nanoTime();
        if (force || now - lastClickTime >= 250000000L) {
            lastClickTime = now;
            boundUnion = state.playerCountry;
            allianceEntries.clear();
            econLines.clear();
            candidateEntries.clear();
            // Both blocs are cleared before the lookups, so a player outside a bloc leaves them
            // null instead of stale.
            allianceCountry = null;
            centerNation = null;
            if (boundUnion != null) {
                final ConcurrentHashMap countries = state.countries;
                final WarManager wars = state.warManager;
                final String leader = AllianceHelper.getLeaderName(0, boundUnion);
                if (leader != null) {
                    allianceEntries.addAll(
                            AllianceHelper.listMembers(countries, leader, 0));
                    allianceCountry = (CountryState) countries.get(leader);
                    if (wars != null) {
                        // Sections are found through the map but kept in a list to keep first-seen
                        // order. For example, members A and B, with A bordering X and Y and B
                        // bordering X, give X [A, B] then Y [A].
                        final HashMap<String, Section> byEnemy = new HashMap<>();
                        final List<Section> sections = new ArrayList<>();
                        for (final CountryState ally : (ArrayList<CountryState>) allianceEntries) {
                            for (final String enemyName : (ArrayList<String>) AllianceHelper.getAdjacentCountries(wars, ally.getName())) {
                                final CountryState neighbour = (CountryState) countries.get(enemyName);
                                // Countries led by the same mode-0 leader as the player are not
                                // treated as enemies, so bloc members never get a section.
                                if (AllianceHelper.sameLeader(boundUnion, neighbour, 0)) {
                                    continue;
                                }
                                Section section = byEnemy.get(enemyName);
                                if (section == null) {
                                    section = new Section();
                                    section.name = enemyName;
                                    byEnemy.put(enemyName, section);
                                    sections.add(section);
                                }
                                section.items.add(ally.getName());
                                if (ally == boundUnion) {
                                    section.collapsed = true;
                                }
                            }
                        }
                        for (final Section section : sections) {
                            final StringBuilder list = new StringBuilder();
                            for (final Object itemObj : section.items) {
                                final String allyName = (String) itemObj;
                                final CountryState ally = (CountryState) countries.get(allyName);
                                String display = allyName;
                                if (list.length() > 0) {
                                    list.append(", ");
                                }
                                // The player's own entry is shown with the translated "you" text;
                                // a name missing from the map is shown unchanged.
                                if (ally == boundUnion) {
                                    display = LanguageManager.translate("alliance_you");
                                } else if (ally != null) {
                                    display = ally.getLocalizedName();
                                }
                                list.append(display);
                            }
                            section.label = list.toString();
                            final CountryState enemy = (CountryState) countries.get(section.name);
                            // The callable count is only computed for enemies the player borders,
                            // because collapsed is set only when the player was among the members
                            // that added to the section.
                            section.count = section.collapsed
                                    ? CallAlliesAction.callableCount(state, boundUnion, enemy)
                                    : 0;
                        }
                        candidateEntries.addAll(sections);
                    }
                }

                final String econLeader = AllianceHelper.getLeaderName(1, boundUnion);
                if (econLeader != null) {
                    econLines.addAll(
                            AllianceHelper.listMembers(countries, econLeader, 1));
                    centerNation = (CountryState) countries.get(econLeader);
                }

                allianceInvites.clear();
                // A single name-sorted copy of the countries, with KindPredicate(1) matches
                // removed, feeds the invite list, the send targets and collectRelations.
                final ArrayList sorted = new ArrayList(countries.values());
                CompatUtils.removeIfMatches(sorted, new KindPredicate(1));
                Collections.sort(sorted, AllianceHelper.BY_NAME);
                final ArrayList others = new ArrayList();
                for (final CountryState country : (ArrayList<CountryState>) sorted) {
                    if (country != boundUnion && AllianceHelper.areAllied(state, boundUnion, country)) {
                        final boolean sameBloc = AllianceHelper.sameLeader(boundUnion, country, 0);
                        final boolean noNeighbours = AllianceHelper.getAdjacentCountries(wars, country.getName()).isEmpty();
                        // Same-bloc allies that border someone go first; everything else is
                        // appended after the loop, and both groups keep name order.
                        if (sameBloc && !noNeighbours) {
                            allianceInvites.add(country);
                        } else {
                            others.add(country);
                        }
                    }
                }
                allianceInvites.addAll(others);
                if (caption == null || findByName(caption, allianceInvites) == null) {
                    caption = allianceInvites.isEmpty() ? null : ((CountryState) allianceInvites.get(0)).getName();
                }
                milTargets.clear();
                for (final CountryState target : (ArrayList<CountryState>) sorted) {
                    if (target != boundUnion && SendResourcesAction.canSend(boundUnion, target)) {
                        milTargets.add(target);
                    }
                }
                if (hintText == null || findByName(hintText, milTargets) == null) {
                    hintText = milTargets.isEmpty() ? null : ((CountryState) milTargets.get(0)).getName();
                }
                resourceKeys.clear();
                final String[] allResources = ResourceMarket.RESOURCES;
                // Indices 0 to 19 are read directly, so RESOURCES must hold at least 20 entries.
                for (int resIdx = 0; resIdx < 20; resIdx++) {
                    final String key = allResources[resIdx];
                    if (!"infantry".equals(key) && !"artillery".equals(key) && !"tanks".equals(key)
                            && !"aircraft".equals(key) && !"ships".equals(key)
                            && boundUnion.getResourceAmount(key) > 0L) {
                        resourceKeys.add(key);
                    }
                }
                if (selectedResource == null || !resourceKeys.contains(selectedResource)) {
                    selectedResource = resourceKeys.isEmpty() ? null : (String) resourceKeys.get(0);
                }
                // For example, a sendAmount of 500 with 300 held becomes 300, and it becomes 0
                // when no resource is selected.
                sendAmount = Math.max(0L, Math.min(sendAmount,
                        selectedResource != null
                                ? boundUnion.getResourceAmount(selectedResource) : 0L));
                amount = Math.max(0L,
                        Math.min(amount, AllianceHelper.getUnitCount(amountIndex, boundUnion)));
                // The relation collection uses the same now value as the throttle above, so both
                // intervals are measured from one timestamp.
                if (force || now - endTime > 2000000000L) {
                    endTime = now;
                    collectRelations(state, sorted, 0, leftCandidates);
                    collectRelations(state, sorted, 1, diploRows);
                }
                // A cooldownEnd of 0 means none is pending, so the overrides stay as they are
                // until a time is set.
                if (cooldownEnd != 0L && now - cooldownEnd > 2500000000L) {
                    discountOverride = -1;
                    tariffOverride = -1;
                    bestScore = Integer.MIN_VALUE;
                    bestIntelOverride = -1;
                    bestIntelAmount = -1;
                    bestIntelTarget = -1;
                    cooldownEnd = 0L;
                }
            }
        }
    }

}
