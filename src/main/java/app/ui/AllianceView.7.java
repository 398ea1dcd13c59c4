/*
 * Draws two parts of the alliance screen: a summary card for the player's military alliance or
 * economic union, and a lend-lease section that lists active shipments and holds a form for
 * sending a new one. Both methods can run with a null batch, which lays out and measures the
 * content without drawing it. They take a top y and return the height they used, so callers can
 * stack sections. They read public panel fields that other code sets, such as the union heads,
 * member, war and candidate lists, and the form selections. When trackingFocus is on, they also
 * record the bounds of the focused section.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;

import icons.SpriteId;
import app.core.Align;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.Popup;
import ui.UiKit;
import util.Metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Both draw methods here lay out from the given y and return the height used; in the lend-lease
 * section, content between beginSection and endSection is tagged with section id 5.
 */
public final class AllianceView extends Panel {

    public static final Color SHADE_COLOR = new Color(0.0F, 0.0F, 0.0F, 0.45F);
    public static final Color highlightColor = UiKit.textPrimary;
    public static final Color textColor = UiKit.textSecondary;

    public float scrollAmount;
    public int panelWidth;
    public int panelHeight;
    public int contentHeight;
    /** The country the panel is shown for. */
    public CountryState playerCountry;
    /**
     * Head of the player's alliance; the alliance card reads its cohesion, names and flag
     * directly, so it must be set before that card is drawn.
     */
    public CountryState allianceHead;
    /**
     * Head of the economic union; the union card reads its fund, last payout day and names
     * directly, so it must be set before that card is drawn.
     */
    public CountryState econUnionHead;
    public boolean allianceFormOpen;
    /**
     * When true, the lend-lease section expands the new-shipment form below its toggle row;
     * otherwise only the toggle row is laid out.
     */
    public boolean lendLeaseFormOpen;
    public boolean econFormOpen;
    public long lastActionTime;
    public int scrollOffset;
    public int maxScroll;
    public int tabIndex;
    public String statusMessage;
    public boolean dirty;
    public int dragStartX;
    public int dragStartY;
    public int dragIndex;
    /** Name of the country picked as lend-lease receiver. */
    public String lendLeaseTarget;
    public String pendingTarget;
    public String pendingAction;
    public Popup.Handler popup;
    public int viewWidth;
    public long lastUpdateTime;
    public int viewHeight;
    public int tick = 0;
    /** When set, the bounds of the section {@link #focusedSection} are recorded while drawing. */
    public boolean trackingFocus = false;
    public final int[] sectionTops = new int[9];
    public int hoverSection = -1;
    public int pressedSection = -1;
    public final boolean[] sectionCollapsed = new boolean[2];
    public int focusedItem = 0;
    public int focusedSection = 0;
    /**
     * focusedTop and focusedBottom get the lend-lease form's top and bottom when trackingFocus is
     * on and focusedSection is 12; they stay -1 until then.
     */
    public int focusedTop = -1;
    public int focusedBottom = -1;
    public int selectedMember = -1;
    /**
     * Resource type 0 to 3; it marks the highlighted choice and also selects which available
     * amount scales the slider.
     */
    public int selectedResource = 0;
    /**
     * Amount chosen on the slider; shipments and the summary are computed from it, and sending is
     * offered only when it is above zero.
     */
    public long lendLeaseAmount = 0L;
    /** Index into {@link AllianceHelper#LEND_LEASE_TERMS}. */
    public int selectedTerm = 1;
    public int activeSlider = -1;
    public int dragOriginY = Integer.MIN_VALUE;
    public int pressedX = -1;
    public int pressedY = -1;
    /**
     * Refilled with the four resource sprites each time the form is drawn.
     */
    public final int[] resourceIcons = new int[4];
    public final String[] resourceLabels = new String[4];
    /**
     * Three slots rewritten from LEND_LEASE_TERMS on every form draw, so that table must hold at
     * least three entries.
     */
    public final String[] termLabels = new String[3];
    public String[] labelBuffer = new String[8];
    public int[] rowValues = new int[8];
    public final boolean[] resourceEnabled = new boolean[4];
    public final Color[] resourceColors = new Color[4];
    /**
     * Only its size is read here, to show the member count in the card's leader line.
     */
    public final ArrayList allianceMembers = new ArrayList<>();
    public final ArrayList econMembers = new ArrayList<>();
    /**
     * Empty means the card shows the peace chip; otherwise the war chip shows the number of
     * entries.
     */
    public final ArrayList allianceWars = new ArrayList<>();
    /**
     * Countries that can receive lend-lease; when empty the form toggle is hidden, and its first
     * entry is the fallback target.
     */
    public final ArrayList lendLeaseCandidates = new ArrayList<>();
    public final ArrayList offers = new ArrayList<>();
    public final int[] cellX = new int[4];
    public final int[] cellWidths = new int[4];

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
        void accept(String text);
    }

    /** Draws the alliance card ({@code kind == 0}) or the economic-union card; returns its height. */
    public final int drawUnionCard(k_2 batch, GameState state, int x, int y, int width, int kind) {
        // kind 0 picks the alliance head and members; any other value picks the economic union.
        boolean isAlliance = kind == 0;
        CountryState head = isAlliance ? allianceHead : econUnionHead;
        List members = isAlliance ? allianceMembers : econMembers;
        int pad = UiKit.dp(16);
        int stripe = UiKit.dp(4);
        int flagWidth = UiKit.dp(60);
        int flagHeight = UiKit.dp(40);
        BitmapFont titleFont = UiKit.titleFont;
        BitmapFont font = titleFont == null ? UiKit.defaultFont : titleFont;
        int titleHeight = lineHeight(font);
        int titleBlock = UiKit.dp(10) + titleHeight;
        // The header is as tall as the flag or the title plus leader line, whichever is larger;
        // the flag and text are centered in it.
        int headerHeight = Math.max(flagHeight, rowHeight() + titleBlock);
        int left = x + stripe + pad;
        int right = x + width - pad;
        int innerWidth = right - left;
        Color barColor;
        float fill;
        String status;
        if (isAlliance) {
            int cohesion = head.allianceCohesion;
            status = LanguageManager.format("alliance_cohesion", cohesion);
            // Cohesion is read as a percentage, so 45 gives a 0.45 bar fill and the warning
            // colour, since it is below 60 but at least 30.
            fill = cohesion / 100.0F;
            barColor = cohesion >= 60 ? UiKit.colorGood : cohesion >= 30 ? UiKit.colorWarning : UiKit.colorBad;
        } else {
            // Days until the next payout on a 30-day cycle, floored at zero. Example: day 110 with
            // payout day 100 gives 20 days left and a fill of 1 - 20/30, about 0.33; past 30 days
            // the bar is full.
            int daysLeft = Math.max(0, 30 - (state.day - head.econUnionPayoutDay));
            status = LanguageManager.format("econ_fund", UiKit.formatNumber(head.econUnionFund), daysLeft);
            barColor = UiKit.fundColor;
            fill = 1.0F - daysLeft / 30.0F;
        }
        // Measured with the same width the status text is later drawn in, so the reserved height
        // matches the wrapped text.
        int statusHeight = textBlockHeight(innerWidth - iconSize() - UiKit.dp(8), status);
        // The card height is known before any drawing, which lets a null batch return it as a pure
        // measurement.
        int height = UiKit.dp(14) + (pad + headerHeight) + statusHeight + pad;
        Color nameColor = highlightColor;
        if (batch != null) {
            fillRect(batch, x, y, width, height, UiKit.cardBackground);
            Color border = UiKit.border;
            UiKit.drawOutline(x, y, width, height, UiKit.dp(1), border, batch);
            // A thin stripe on the left edge in the kind's accent colour; content starts after the
            // stripe plus padding.
            fillRect(batch, x, y, stripe, height, accentColor(kind));
            int top = y + pad;
            drawFlag(left, Align.center(headerHeight, flagHeight, 2, top), flagWidth, flagHeight,
                    AllianceHelper.flagFor(state.scenario, head.getName()), batch);
            int textX = UiKit.dp(14) + (left + flagWidth);
            Color mutedColor = textColor;
            int chipWidth;
            if (isAlliance) {
                ArrayList wars = allianceWars;
                boolean atPeace = wars.isEmpty();
                String chipText = !atPeace
                        ? LanguageManager.format("alliance_status_war", Integer.valueOf(wars.size()))
                        : LanguageManager.get("alliance_status_peace");
                int chipTextWidth = UiKit.textWidth(UiKit.smallFont, chipText);
                int chipContent = UiKit.dp(18) + chipTextWidth;
                int chipWithIcon = iconSize() + chipContent;
                // The chip width is the small-font text width plus an icon and fixed margins; it
                // is placed flush with the right padding.
                chipWidth = UiKit.dp(6) + chipWithIcon;
                int chipRow = rowHeight();
                int chipHeight = UiKit.dp(6) + chipRow;
                int chipX = right - chipWidth;
                int chipY = (lineHeight(font) - chipHeight) / 2 + top;
                drawChip(batch, chipX, UiKit.dp(2) + chipY, chipWidth, chipHeight, chipText,
                        !atPeace ? UiKit.dangerBackground : UiKit.calmBackground,
                        !atPeace ? UiKit.colorBad : mutedColor,
                        !atPeace ? SpriteId.WAR : SpriteId.PEACE);
            } else {
                chipWidth = 0;
            }
            int nameHeight = lineHeight(font);
            int nameBlock = UiKit.dp(10) + nameHeight;
            int nameY = (headerHeight - (lineHeight(UiKit.smallFont) + nameBlock)) / 2 + top;
            String unionName;
            if (isAlliance) {
                unionName = head.allianceName;
            } else {
                unionName = head.econUnionName;
            }
            String title = unionName == null || unionName.isEmpty() ? head.getLocalizedName() : unionName;
            int minTitleWidth = UiKit.dp(40);
            int textSpace = right - textX;
            // The title gives up room to the chip plus a 12dp gap, but never shrinks below 40dp;
            // longer names are cut with an ellipsis. When the union name is null or empty, the
            // head's localized name is used.
            UiKit.drawText(batch, font, UiKit.truncate(font, title,
                    Math.max(minTitleWidth, textSpace - (chipWidth > 0 ? chipWidth + UiKit.dp(12) : 0)), "..."),
                    textX, nameY, nameColor);
            String leaderLine = LanguageManager.format("alliance_leader_line",
                    head == playerCountry ? LanguageManager.get("alliance_you") : head.getLocalizedName(), members.size());
            String fittedLine = UiKit.fitText(UiKit.smallFont, leaderLine, textSpace);
            int leaderY = lineHeight(font) + nameY;
            UiKit.drawLabel(textX, UiKit.dp(10) + leaderY, mutedColor, batch, fittedLine);
        }
        int headerBottom = y + pad + headerHeight;
        int statusY = UiKit.dp(14) + headerBottom;
        boolean inline;
        if (batch != null) {
            // A one-pixel divider drawn 8dp above the status row separates it from the header.
            int dividerY = statusY - UiKit.dp(8);
            inline = true;
            fillRect(batch, left, dividerY, innerWidth, UiKit.dp(1), UiKit.border);
        } else {
            inline = true;
        }
        int statusIcon = isAlliance ? SpriteId.ALLIANCE : SpriteId.FUND;
        int statusIconSize = iconSize();
        if (batch != null) {
            // The icon is tinted with the same colour as the bar, so the cohesion thresholds also
            // colour the icon.
            drawIcon(batch, statusIcon, left, (rowHeight() - statusIconSize) / 2 + statusY, statusIconSize, barColor);
        }
        int afterIcon = left + statusIconSize;
        int statusX = UiKit.dp(8) + afterIcon;
        int statusWidth = innerWidth - statusIconSize - UiKit.dp(8);
        int blockHeight = textBlockHeight(statusWidth, status);
        if (batch != null) {
            int statusTextWidth = UiKit.textWidth(UiKit.smallFont, status);
            int statusWithGap = UiKit.dp(16) + statusTextWidth;
            // Too narrow for text and bar side by side: the bar goes below the text.
            if (UiKit.dp(100) + statusWithGap > statusWidth) {
                inline = false;
            }
            String shownStatus = !inline ? UiKit.truncate(UiKit.smallFont, status, statusWidth, "...") : status;
            UiKit.drawCaption(statusX, inline ? UiKit.centerTextY(UiKit.smallFont, statusY, blockHeight) : statusY,
                    nameColor, batch, shownStatus);
            int barHeight = UiKit.dp(8);
            int barX;
            if (inline) {
                // Inline, the bar starts 16dp after the text; the check above leaves it at least
                // 100dp wide.
                barX = UiKit.dp(16) + (statusTextWidth + statusX);
            } else {
                barX = statusX;
            }
            int barY;
            if (inline) {
                barY = Align.center(blockHeight, barHeight, 2, statusY);
            } else {
                int belowText = rowHeight() + statusY;
                // On its own row, the bar sits 6dp below one text row.
                barY = UiKit.dp(6) + belowText;
            }
            int barWidth = statusX + statusWidth - barX;
            fillRect(batch, barX, barY, barWidth, barHeight, UiKit.trackColor);
            // The fill is clamped to 0..1, so a cohesion above 100 or a negative value cannot
            // overdraw the track.
            fillRect(batch, barX, barY, Math.round(barWidth * Math.max(0.0F, Math.min(1.0F, fill))), barHeight, barColor);
        }
        if (isAlliance && !trackingFocus) {
            UiKit.dp(8);
            UiKit.dp(8);
        }
        return height;
    }

    /** Draws the lend-lease section: active shipments and the form for a new one; returns its height. */
    public final int drawLendLeaseSection(k_2 batch, GameState state, int x, int y, int width) {
        String sectionTitle = LanguageManager.get("alliance_sec_lendlease");
        // The header height is added so all rows start below it.
        int top = y + drawSectionHeader(x, y, width, SpriteId.RESOURCE_2, -1, batch, sectionTitle);
        List<CountryState.LendLease> lendLeases = playerCountry.lendLeases;
        boolean hasActive = lendLeases != null && !lendLeases.isEmpty();
        ArrayList candidates = lendLeaseCandidates;
        boolean noCandidates = candidates.isEmpty();
        Color mutedColor = textColor;
        if (noCandidates && !hasActive) {
            // With nothing to show and no one to send to, the section is just the header plus a
            // note, and no section bounds are recorded.
            return top - y + drawNote(x, top, width, SpriteId.RESOURCE_2, mutedColor, batch,
                    LanguageManager.get("lendlease_none"));
        }
        beginSection(batch, 5, x, top, width);
        int pad = UiKit.dp(14);
        int shown;
        int rowY;
        if (hasActive) {
            shown = 0;
            rowY = top;
            // Null entries are skipped; a divider goes only between rows that are actually shown,
            // never above the first.
            for (int i = 0; i < playerCountry.lendLeases.size(); i++) {
                CountryState.LendLease lease = playerCountry.lendLeases.get(i);
                if (lease != null) {
                    int nextShown = shown + 1;
                    if (shown > 0) {
                        drawDivider(batch, x + pad, rowY, width - pad * 2);
                    }
                    // When the receiver is not found in the game's countries, its raw stored name
                    // is shown instead.
                    CountryState receiver = (CountryState) state.countries.get(lease.receiverName);
                    String leaseText = LanguageManager.format("lendlease_active",
                            receiver != null ? receiver.getLocalizedName() : lease.receiverName,
                            UiKit.formatNumber(lease.perShipment),
                            LanguageManager.get(AllianceHelper.resourceKey(lease.type)), lease.shipmentsLeft);
                    int minRowHeight = UiKit.dp(42);
                    int leaseRowHeight = Metrics.maxWithPadding(22, rowHeight(), minRowHeight);
                    int cancelSize = buttonSize();
                    int leaseFlagWidth = UiKit.dp(30);
                    int leaseFlagHeight = UiKit.dp(20);
                    if (batch != null) {
                        int flagX = x + pad;
                        drawFlag(flagX, Align.center(leaseRowHeight, leaseFlagHeight, 2, rowY), leaseFlagWidth,
                                leaseFlagHeight, AllianceHelper.flagFor(state.scenario, lease.receiverName), batch);
                        int textX = UiKit.dp(12) + (flagX + leaseFlagWidth);
                        String fittedText = UiKit.fitText(UiKit.smallFont, leaseText,
                                Metrics.spaceBetween(12, Metrics.alignRight(x, width, pad, cancelSize), textX));
                        UiKit.drawLabel(textX, UiKit.centerTextY(UiKit.smallFont, rowY, leaseRowHeight),
                                highlightColor, batch, fittedText);
                    }
                    // Button id 19 carries the lease's resource type and receiver name, which
                    // identify the lease to cancel.
                    drawIconButton(batch, Metrics.alignRight(x, width, pad, cancelSize),
                            Align.center(leaseRowHeight, cancelSize, 2, rowY), cancelSize, cancelSize, SpriteId.CANCEL,
                            19, lease.type, lease.receiverName, LanguageManager.get("lendlease_tt_cancel"));
                    rowY += leaseRowHeight;
                    shown = nextShown;
                }
            }
        } else {
            rowY = top;
            shown = 0;
        }
        if (!candidates.isEmpty()) {
            if (shown > 0) {
                drawDivider(batch, x + pad, rowY, width - pad * 2);
            }
            // The toggle row uses id 12, the same id that focus tracking checks for this form.
            int formTop = rowY + drawToggleRow(x, rowY, width, 12, batch, LanguageManager.get("lendlease_new"),
                    lendLeaseFormOpen);
            if (lendLeaseFormOpen) {
                drawDivider(batch, x + pad, formTop, width - pad * 2);
                int formPad = UiKit.dp(14);
                int labelX = x + formPad;
                int formWidth = width - formPad * 2;
                int fieldY = UiKit.dp(12) + formTop;
                Color accent = UiKit.formAccent;
                int labelWidth = labelColumnWidth(formWidth, "alliance_form_equipment", "alliance_form_term");
                int fieldX = labelX + labelWidth;
                int fieldWidth = formWidth - labelWidth;
                CountryState found = findCountry(lendLeaseTarget, candidates);
                // If the stored target is missing or no longer a candidate, the first candidate is
                // shown and sent to.
                CountryState target = found == null ? (CountryState) candidates.get(0) : found;
                String toLabel = LanguageManager.get("lendlease_to");
                int pickerY = fieldY + drawFormLabel(labelX, fieldY, labelWidth, pickerRowHeight(), batch, toLabel);
                int resourceY = Metrics.below(12, drawCountryPicker(batch, state, fieldX, pickerY, fieldWidth, target,
                        11, 12, candidates.size() > 1), pickerY);
                int firstIcon = SpriteId.RESOURCE_0;
                int[] icons = this.resourceIcons;
                icons[0] = firstIcon;
                icons[1] = SpriteId.RESOURCE_1;
                icons[2] = SpriteId.RESOURCE_2;
                icons[3] = SpriteId.RESOURCE_3;
                for (int type = 0; type < 4; type++) {
                    // Each label joins the resource name with the amount the player can currently
                    // spare of it.
                    String resourceLabel = LanguageManager.get(AllianceHelper.resourceKey(type)) + " "
                            + UiKit.formatNumber(AllianceHelper.available(type, playerCountry));
                    resourceLabels[type] = resourceLabel;
                }
                String equipmentLabel = LanguageManager.get("alliance_form_equipment");
                int choiceY = drawFormLabel(labelX, resourceY, labelWidth, choiceRowHeight(), batch, equipmentLabel)
                        + resourceY;
                int selected = this.selectedResource;
                String[] labels = resourceLabels;
                int columns = columnsFor(fieldWidth, labels, 4, true, 4, true);
                int[] iconIds = this.resourceIcons;
                // Saved before the form grows, so focus tracking covers the toggle row as well as
                // the form.
                int formStart = rowY;
                int amountY = Metrics.below(12, drawChoiceGrid(batch, fieldX, choiceY, fieldWidth, labels, iconIds, 4,
                        selected, 13, columns, accent), choiceY);
                CountryState sender = playerCountry;
                long available = AllianceHelper.available(this.selectedResource, sender);
                String amountLabel = LanguageManager.get("alliance_form_amount");
                int sliderY = drawFormLabel(labelX, amountY, labelWidth, rowHeight(), batch, amountLabel) + amountY;
                String amountText = LanguageManager.format("alliance_amount_of", UiKit.formatNumber(lendLeaseAmount),
                        UiKit.formatNumber(available));
                float waivedFee = 0.0F;
                int termY = Metrics.below(8, drawAmountSlider(batch, fieldX, sliderY, fieldWidth, amountText,
                        available > 0L ? (float) lendLeaseAmount / available : 0.0F, 0.0F, 14, 15, 16, available > 0L,
                        accent), sliderY);
                String[] terms = termLabels;
                int[] termMonths = AllianceHelper.LEND_LEASE_TERMS;
                for (int i = 0; i < terms.length; i++) {
                    int months = termMonths[i];
                    // Terms of one month or less read as a single shipment.
                    terms[i] = months <= 1 ? LanguageManager.get("lendlease_dur_once")
                            : LanguageManager.format("lendlease_dur_months", Integer.valueOf(months));
                }
                String termLabel = LanguageManager.get("alliance_form_term");
                int termGridY = drawFormLabel(labelX, termY, labelWidth, choiceRowHeight(), batch, termLabel) + termY;
                int summaryY = Metrics.below(14,
                        drawChoiceGrid(batch, fieldX, termGridY, fieldWidth, terms, null, terms.length, selectedTerm, 17,
                        columnsFor(fieldWidth, terms, terms.length, false, terms.length, true), accent), termGridY);
                // Allies whose leader follows doctrine 3 pay no lend-lease fee.
                CountryState feeCountry = playerCountry;
                CountryState feeLeader;
                int feeDoctrine;
                // The fee doctrine comes from the alliance leader's doctrine, and only when the
                // player is an ally and that doctrine is valid; otherwise it counts as 0.
                if (feeCountry != null && feeCountry.isAlly && (feeLeader = AllianceHelper.leaderOf(feeCountry)) != null
                        && AllianceHelper.isValidDoctrine(feeLeader.allianceDoctrine)) {
                    feeDoctrine = feeLeader.allianceDoctrine;
                } else {
                    feeDoctrine = 0;
                }
                // Doctrine 3 gives 0%; every other case gives 10%.
                int feePercent = Math.round((feeDoctrine == 3 ? 0.0F : 0.1F) * 100.0F);
                float amount = lendLeaseAmount;
                CountryState shipmentCountry = playerCountry;
                CountryState shipmentLeader;
                int shipmentDoctrine;
                if (shipmentCountry != null && shipmentCountry.isAlly
                        && (shipmentLeader = AllianceHelper.leaderOf(shipmentCountry)) != null
                        && AllianceHelper.isValidDoctrine(shipmentLeader.allianceDoctrine)) {
                    shipmentDoctrine = shipmentLeader.allianceDoctrine;
                } else {
                    shipmentDoctrine = 0;
                }
                // Each shipment is the amount minus the fee. Example: 1000 units at 10% gives 900
                // per shipment; with a term value of 3 the summary total is 2700.
                long perShipment = Math.round((1.0F - (shipmentDoctrine != 3 ? 0.1F : waivedFee)) * amount);
                // selectedTerm is clamped to 0..2, so an out-of-range index still reads a valid
                // term.
                int shipments = termMonths[Math.max(0, Math.min(selectedTerm, 2))];
                String summary = LanguageManager.format("lendlease_summary", UiKit.formatNumber(perShipment), feePercent,
                        UiKit.formatNumber(perShipment * shipments));
                String sendLabel = LanguageManager.get("lendlease_btn_send");
                boolean canSend = lendLeaseAmount > 0L && available > 0L;
                // The submit row receives the target's internal name, which identifies the
                // receiver on send.
                int afterSubmit = summaryY + drawSubmitRow(fieldX, summaryY, fieldWidth, 18, batch, summary, sendLabel,
                        target.getName(), canSend);
                // 14dp of bottom padding follows the submit row.
                rowY = UiKit.dp(14) + afterSubmit - formTop + formTop;
                if (trackingFocus && focusedSection == 12) {
                    focusedTop = formStart;
                    focusedBottom = rowY;
                }
            } else {
                rowY = formTop;
            }
        }
        // The section's bounds close here, so the stats line below falls outside section 5.
        endSection(5, top, rowY);
        CountryState self = playerCountry;
        // The totals line appears only after some units have been sent or received.
        if (self.lendLeaseSentUnits > 0L || self.lendLeaseReceivedUnits > 0L) {
            int statsY = UiKit.dp(6) + rowY;
            rowY = statsY + drawWrappedText(x, statsY, width, mutedColor, batch,
                    LanguageManager.format("lendlease_stats", UiKit.formatNumber(playerCountry.lendLeaseSentUnits),
                    UiKit.formatNumber(playerCountry.lendLeaseReceivedUnits)));
        }
        // Total height from the given y, including the header and any stats line.
        return rowY - y;
    }
}
