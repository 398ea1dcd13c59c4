/*
 * Backs an alliance and economic-union panel: static helpers draw rows, flags, titled boxes and
 * labeled bars, while instance fields hold scroll state, slider values, buttons, hint chips and
 * pooled hit areas for one view. A measuring pass records bar lengths through setBarLength and
 * suppresses hit regions; a later drawing pass paints with drawBar and registers regions that
 * findHitArea later resolves against a pointer position. confirmAction turns a slider position
 * into a tariff, discount, score or amount value and re-applies the bloc rules. collectCandidates
 * ranks countries that could join a bloc, and computeAverages condenses how every other country
 * scores against a target into averages and three relation buckets.
 */
package app.ui;

import app.core.Align;
import app.core.AppSupport;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.MapScreen.GameListener;
import app.editor.NationInfo;
import app.editor.SortComparator2;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.game.SoundManager;
import app.util.MathUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.k_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;

/**
 * One instance per open panel; the arrays and lists below are reused across frames, so their
 * counters, not their lengths, tell how many entries are current.
 */
public final class AllianceView extends HudBase {
    public static final Color highlightColor = UiDraw.highlightColor;
    public static final Color textColor = UiDraw.mutedColor;
    /**
     * Kept within 0 and scale by the inertial branch of updateAnimation; the anchor branch eases
     * toward anchor without that clamp.
     */
    public float scrollOffset;
    /** Largest allowed scroll offset. */
    public float scale;
    /**
     * Pixels per second; decays exponentially in updateAnimation and is ignored once its magnitude
     * is 1 or less.
     */
    public float scrollVelocity;
    public int columnIndex;
    public int buttonCount;
    public int hoverIndex;
    public int focusIndex;
    public CountryState centerNation;
    public CountryState allianceLeader;
    public CountryState unionLeader;
    public boolean cooldownPending;
    public boolean hasSecondLeader;
    public boolean leaderLocked;
    public int inputMode;
    public int pageSize;
    public int avgTrade;
    /** Set while the list is being dragged; suspends inertial scrolling. */
    public boolean canUsurpFlag;
    public int avgMilitary;
    public int avgInfluence;
    public int targetIndex;
    public int avgResources;
    public String title;
    /**
     * animType picks which value confirmAction writes; animStart is the slider origin and
     * animDuration its span, and a duration of 0 or less disables confirmAction.
     */
    public int animType;
    public int animStart;
    public int chipCount;
    public int animDuration;
    public String hintText;
    public String selectedResource;
    public GameListener listener;
    /** Visible region that hit areas are clipped to. */
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    /** Hit areas are reused between frames; only the first hitCount are live. */
    public final ArrayList<HitArea> hitAreas = new ArrayList<>();
    public int hitCount = 0;
    /**
     * While true, addHitRegion registers nothing and setBarLength records lengths.
     */
    public boolean measuring = false;
    /**
     * When true, addHitRegion clips every region except command 99 to clipX, clipY, clipW and
     * clipH.
     */
    public boolean active = false;
    public final int[] barLengths = new int[9];
    /** Active scroll target in px (-1 = inertial scroll). */
    public float anchor = -1.0F;
    public int buttonTotal = 0;
    public int selectedRow = -1;
    public int hoveredRow = -1;
    public int amountIndex = 0;
    public long amount = 0L;
    public int stepSize = 1;
    public long sendAmount = 0L;
    /**
     * The -1 values here, and Integer.MIN_VALUE for bestScore, hold until confirmAction writes a
     * slider-derived value.
     */
    public int tariffOverride = -1;
    public int discountOverride = -1;
    public int bestScore = Integer.MIN_VALUE;
    public int mandatoryWarOverride = -1;
    public final String[] infoLines = new String[3];
    public String[] rowLabels = new String[8];
    public final String[] captions = new String[4];
    public final int[] effectAmounts = new int[4];
    public final boolean[] effectFlags = new boolean[4];
    public final String[] effectTooltips = new String[4];
    public final Color[] resourceChipColor = new Color[4];
    /**
     * Scratch result handed to AllianceHelper.computeScore on every call in computeAverages.
     */
    public final AllianceHelper.DiplomacyScore effectSlot = new AllianceHelper.DiplomacyScore();
    public final ArrayList allianceEntries = new ArrayList<>();
    public final ArrayList candidateEntries = new ArrayList<>();
    /** Relation buckets: [good >= 10, neutral >= -20, hostile]. */
    public final int[] bucketCounts = new int[3];
    public final int[] chipIcons = new int[4];
    public final String[] resourceChipTooltip = new String[4];
    public final int[] chipValues = new int[4];
    public final String[] columnKeys = new String[4];
    public final int[] columnHeights = new int[4];
    public final HashMap<String, Integer> cache = new HashMap<>();

    /**
     * Candidate entry built by collectCandidates; score combines relation, ties and the join
     * evaluation and is what the list is sorted on.
     */
    public static final class Binding {
        public CountryState country;
        public AllianceHelper.AllianceResult effect;
        public int ties;
        public int score;
    }

    /**
     * Pointer target recorded by addHitRegion; command 0 is never stored, and command 99 is only a
     * fallback in findHitArea.
     */
    public static final class HitArea {
        public int command;
        public int param;
        public int x;
        public int y;
        public int width;
        public int height;
        public String label;
        public boolean hover;
    }

    public interface Callback {
        void accept(String value);
    }

    // Layout

    public static int getHeaderHeight() {
        // Sums the medium and large line heights and passes that through MathUtil.clamp with 20
        // and a scaled 50.
        return MathUtil.clamp(20, lineHeightMedium() + lineHeightLarge(), UiDraw.scaled(50));
    }

    public static void openScreen(SoundManager.SoundEffect effect) {
        // Plays nothing unless both the platform configuration and the audio handler exist.
        if (AppSupport.platformConfig != null && AppSupport.audioHandler != null) {
            SoundManager.getInstance().play(effect);
        }
    }

    /**
     * Draws one labeled row with a signed value and a bar centered on zero.
     *
     * @return the row height
     */
    public static int drawResourceRow(k_2 batch, int x, int y, int width, int icon, String label,
                                      int value, int maxValue) {
        // Height is computed before the null check, so calling with a null batch measures the row
        // without drawing it.
        int height = MathUtil.clamp(8, lineHeightLarge(), UiDraw.scaled(22));
        if (batch == null) return height;
        int iconSize = MathUtil.clamp(4, fontLineHeight(UiDraw.font), UiDraw.scaled(14));
        // The bar starts at 42% of the width; the label gets the space left of it, minus the icon
        // and scaled padding.
        int barLeft = Math.round(width * 0.42f);
        int iconY = Align.place(height, iconSize, 2, y);
        Color muted = textColor;
        drawSwatch(batch, icon, x, iconY, iconSize, muted);
        int textCenterY = UiDraw.centerTextY(UiDraw.font, y, height);
        UiDraw.drawText(UiDraw.scaled(8) + (x + iconSize), textCenterY, highlightColor, batch,
                UiDraw.fitText(UiDraw.font, label, barLeft - iconSize - UiDraw.scaled(14)));
        String valueText = formatSigned(value);
        // The value column is reserved at the width of "+100" plus padding whatever the real
        // value, so bar widths stay equal across rows.
        int valueWidth = UiDraw.scaled(8) + measureText("+100");
        Color valueColor = value > 0 ? UiDraw.positiveColor : value < 0 ? UiDraw.negativeColor : muted;
        UiDraw.drawColoredText(batch, UiDraw.font, valueText, x + width, textCenterY, valueColor);
        int barX = x + barLeft;
        int barWidth = width - barLeft - valueWidth - UiDraw.scaled(8);
        // Narrow rows, under a scaled 40 px of bar space, show only icon, label and value.
        if (barWidth >= UiDraw.scaled(40)) {
            int barHeight = UiDraw.scaled(8);
            int barCenterY = Align.place(height, barHeight, 2, y);
            fillRect(batch, barX, barCenterY, barWidth, barHeight, UiDraw.trackColor);
            int center = barWidth / 2 + barX;
            // Half the bar width maps to maxValue, and the ratio is capped at 1; e.g. value 30,
            // maxValue 60, barWidth 200 gives 0.5 * 100 = 50 px right of center. A maxValue of 0
            // or less is treated as 1.
            int extent = Math.round(Math.min(1f, (float) Math.abs(value) / Math.max(1, maxValue)) * (barWidth / 2f));
            if (value > 0) {
                fillRect(batch, center, barCenterY, extent, barHeight, UiDraw.positiveColor);
            } else if (value < 0) {
                fillRect(batch, center - extent, barCenterY, extent, barHeight, UiDraw.negativeColor);
            }
            // Zero tick reaches a scaled 3 px past the bar on each side and is at least 1 px wide.
            int zero = center - UiDraw.scaled(1) / 2;
            fillRect(batch, zero, barCenterY - UiDraw.scaled(3),
                    Math.max(1, UiDraw.scaled(1)), UiDraw.scaled(6) + barHeight, muted);
        }
        return height;
    }

    public static String formatSigned(int value) {
        // Positive values get a "+" prefix; 0 gives "0" and -5 gives "-5".
        return value > 0 ? Align.withSign(value, "+") : String.valueOf(value);
    }

    public static void drawFlag(int x, int y, int width, int height, NationInfo nation, k_2 batch) {
        if (batch == null || nation == null) return;
        Color flagColor = nation.color;
        LazyTexture flag = null;
        // Any failure while looking up the flag leaves flag null, so only the color stripe and the
        // border are drawn.
        try {
            flag = ImageManager.getImage(CountryFlagManager.getInstance()
                    .findFlagId(nation.flagCode, flagColor));
        } catch (Exception ignored) {
        }
        // Without a flag image the stripe and border cover the whole box.
        int fw = width;
        int fh = height;
        if (flag != null) {
            // Fit within the box preserving aspect ratio, centered.
            flag.ensureLoaded();
            if (flag.width > 0) {
                flag.ensureLoaded();
                if (flag.height > 0) {
                    flag.ensureLoaded();
                    // Uses the smaller of the two scales; e.g. a 300x150 flag in a 60x40 box gives
                    // s = 0.2, a 60x30 image centered 5 px down.
                    float widthScale = (float) width / flag.width;
                    flag.ensureLoaded();
                    float s = Math.min(widthScale, (float) height / flag.height);
                    flag.ensureLoaded();
                    fw = Math.max(1, Math.round(flag.width * s));
                    flag.ensureLoaded();
                    fh = MathUtil.roundScaled(flag.height, s, 1);
                    x = Align.place(width, fw, 2, x);
                    y = Align.place(height, fh, 2, y);
                }
            }
        }
        if (flag != null) {
            flag.drawAtSize(batch, x, y, fw, fh);
        }
        // Stripe in the nation color, a scaled 3 px high, placed at the y + fh edge of the drawn
        // flag.
        if (flagColor != null) {
            fillRect(batch, x, y + fh - UiDraw.scaled(3), fw, UiDraw.scaled(3), nation.color);
        }
        Color border = UiDraw.borderColor;
        // The border sits one scaled pixel outside the flag on every side.
        UiDraw.drawBorder(x - UiDraw.scaled(1), y - UiDraw.scaled(1),
                UiDraw.scaled(2) + fw, UiDraw.scaled(2) + fh, UiDraw.scaled(1), border, batch);
    }

    public static int layoutWidth(String text) {
        // Returns 0 with no text or no font; otherwise overwrites the shared UiDraw.glyphLayout
        // before reading its width.
        if (text == null || UiDraw.font == null) return 0;
        GlyphLayout layout = UiDraw.glyphLayout;
        layout.setText(UiDraw.font, text);
        return (int) layout.width;
    }

    public static int measureText(String str) {
        return (str == null || UiDraw.font == null) ? 0 : UiDraw.measureText(UiDraw.font, str);
    }

    public static int getTierColorId(int tier) {
        // Tiers other than 0, 1 and 2, negatives included, all get the wallet icon.
        switch (tier) {
            case 0: return ImageAssets.goodsIcon;
            case 1: return ImageAssets.monetizationIcon;
            case 2: return ImageAssets.receiptIcon;
            default: return ImageAssets.accountBalanceWalletIcon;
        }
    }

    public static void showNotice(String message) {
        MapScreen screen = MapScreen.instance;
        // Dropped silently when no map screen exists or the message is null.
        if (screen != null && message != null) {
            screen.showToast(message);
        }
    }

    public static int centerTextX(int y, int height) {
        // Returns a y, not an x: the top that vertically centers a medium line, a scaled 2 px gap
        // and one font line; e.g. 18 + 2 + 16 = 36 in a height of 60 gives y + 12.
        int bodyHeight = lineHeightMedium() + UiDraw.scaled(2);
        int totalHeight = bodyHeight + fontLineHeight(UiDraw.font);
        return (height - totalHeight) / 2 + y;
    }

    public static void drawTitledBox(int x, int y, int width, int height, Color boxColor, Color labelColor,
                                     k_2 batch, String title) {
        if (batch == null) return;
        fillRect(batch, x, y, width, height, boxColor);
        // Title is cut with "..." to the width minus a scaled 8 px, then centered horizontally in
        // the box.
        String shown = UiDraw.trimText(UiDraw.font, title, width - UiDraw.scaled(8), "...");
        int textX = (width - UiDraw.measureText(UiDraw.font, shown)) / 2 + x;
        int textY = UiDraw.centerTextY(UiDraw.font, y, height);
        UiDraw.drawTextAt(textX, textY, labelColor, batch, shown);
    }

    public static void drawLabeledBar(k_2 batch, int x, int y, int width, int height, String label,
                                      Color boxColor, Color labelColor, int icon) {
        if (batch == null) return;
        fillRect(batch, x, y, width, height, boxColor);
        int iconSize = MathUtil.clampedSize(4, height, lineHeightSmall());
        String shown = UiDraw.trimText(UiDraw.font, label,
                MathUtil.fitSize(8, width, iconSize) - UiDraw.scaled(6), "...");
        int gap = UiDraw.scaled(6) + iconSize;
        // Icon, gap and text are centered as one group, so the icon's left edge moves with the
        // label width.
        int swatchRight = (width - (UiDraw.measureText(UiDraw.font, shown) + gap)) / 2 + x;
        int swatchBottom = Align.place(height, iconSize, 2, y);
        drawSwatch(batch, icon, swatchRight, swatchBottom, iconSize, labelColor);
        int textY = UiDraw.centerTextY(UiDraw.font, y, height);
        UiDraw.drawTextAt(UiDraw.scaled(6) + (swatchRight + iconSize), textY, labelColor, batch, shown);
    }

    // ---- Animation ----------------------------------------------------------

    @Override
    public final void updateAnimation(float delta) {
        // The base update always runs; scrolling advances only while the view is active.
        super.updateAnimation(delta);
        if (!isActive()) return;
        // Long frames are capped at 0.1 s so a stall cannot throw the list far in one step.
        float dt = Math.min(delta, 0.1f);
        // Each frame covers min(1, dt * 14) of the remaining distance, about 23% at 60 fps; within
        // 0.5 px it snaps, sets anchor back to -1 and hands control to inertial scrolling.
        // Velocity is zeroed so no fling follows the arrival.
        if (anchor >= 0f && !canUsurpFlag) {
            float diff = anchor - scrollOffset;
            if (Math.abs(diff) < 0.5f) {
                scrollOffset = anchor;
                anchor = -1f;
            } else {
                scrollOffset += diff * Math.min(1f, dt * 14f);
            }
            scrollVelocity = 0f;
            return;
        }
        if (!canUsurpFlag && Math.abs(scrollVelocity) > 1f) {
            scrollOffset += scrollVelocity * dt;
            // Velocity keeps 0.02^dt of itself: 2% after one second, about 68% after a 0.1 s
            // frame.
            scrollVelocity = (float) (Math.pow(0.02, dt) * scrollVelocity);
            // Hitting either end stops the fling as well as clamping.
            if (scrollOffset < 0f) {
                scrollOffset = 0f;
                scrollVelocity = 0f;
            }
            if (scrollOffset > scale) {
                scrollOffset = scale;
                scrollVelocity = 0f;
            }
        }
    }

    // ---- Hit areas ----------------------------------------------------------

    public final void addButton(int amount, String caption, boolean flag) {
        // At most four buttons; further calls are ignored.
        if (buttonCount >= captions.length) return;
        captions[buttonCount] = caption;
        effectAmounts[buttonCount] = amount;
        effectFlags[buttonCount] = flag;
        buttonCount++;
    }

    public final void addHitRegion(int cmd, int param, String label, int x, int y, int width, int height,
                                   boolean hover, String tip) {
        // Command 0 and empty or negative sizes never create an area.
        if (measuring || cmd == 0) return;
        if (width <= 0 || height <= 0) return;
        int right = x + width;
        int bottom = y + height;

        // Clip to the visible region; command 99 is never clipped.
        if (active && cmd != 99) {
            if (x < clipX) x = clipX;
            if (y < clipY) y = clipY;
            if (right > clipX + clipW) right = clipX + clipW;
            if (bottom > clipY + clipH) bottom = clipY + clipH;
            // Regions clipped away entirely are dropped rather than stored with zero size.
            if (right <= x || bottom <= y) return;
        }

        HitArea area;
        // Entries past hitCount are reused before new ones are allocated, so the pool only grows;
        // every field is overwritten so nothing stale from a reused entry survives.
        if (hitCount < hitAreas.size()) {
            area = hitAreas.get(hitCount);
        } else {
            area = new HitArea();
            hitAreas.add(area);
        }
        hitCount++;
        area.command = cmd;
        area.param = param;
        area.label = label;
        area.x = x;
        area.y = y;
        area.width = right - x;
        area.height = bottom - y;
        area.hover = hover;
    }

    public final void addHint(int icon, int value, String label) {
        // Zero-valued hints are skipped, and at most four chips are kept.
        if (value == 0 || chipCount >= chipIcons.length) return;
        chipIcons[chipCount] = icon;
        resourceChipTooltip[chipCount] = label;
        chipValues[chipCount] = value;
        chipCount++;
    }

    /**
     * Finds the hit area under the point; areas with command 99 only serve as a fallback,
     * and other areas near the point are matched by the closest center.
     */
    public final HitArea findHitArea(int mx, int my) {
        // Walks from the last area added, so later regions win an exact hit; a containing
        // command-99 area is remembered, and after the loop that is the earliest added one.
        int i = hitCount - 1;
        HitArea fallback = null;
        while (i >= 0) {
            HitArea a = hitAreas.get(i);
            if (mx >= a.x && mx <= a.x + a.width && my >= a.y && my <= a.y + a.height) {
                if (a.command != 99) return a;
                fallback = a;
            }
            i--;
        }
        HitArea bestChoice = null;
        long bestChoiceDist = Long.MAX_VALUE;
        for (i = 0; i < hitCount; i++) {
            HitArea a = hitAreas.get(i);
            if (a.command == 99) continue;
            // Second pass: each non-99 area is widened by a padding from MathUtil.scaledPadding
            // based on a scaled 36 px and its own size, and the nearest center wins; with strict
            // <, equal distances keep the earlier area.
            int padX = MathUtil.scaledPadding(UiDraw.scaled(36), a.width, 2, 0);
            int padY = MathUtil.scaledPadding(UiDraw.scaled(36), a.height, 2, 0);
            if (mx < a.x - padX || mx > a.x + a.width + padX
                    || my < a.y - padY || my > a.y + a.height + padY) continue;
            // Squared distances use long; e.g. center (100, 50) and pointer (106, 58) give 36 + 64
            // = 100.
            long dx = (a.x + a.width / 2) - mx;
            long dy = (a.y + a.height / 2) - my;
            long dist = dx * dx + dy * dy;
            if (dist < bestChoiceDist) {
                bestChoiceDist = dist;
                bestChoice = a;
            }
        }
        // A nearby area beats a command-99 fallback; returns null when neither matched.
        return bestChoice != null ? bestChoice : fallback;
    }

    // ---- Action --------------------------------------------------------------

    /**
     * Applies the slider position to the value of the active slider.
     *
     * @param value slider position
     * @param refresh whether dependent values are recomputed
     */
    public final void confirmAction(int value, boolean refresh) {
        if (centerNation == null || animDuration <= 0) return;
        // t is the slider position relative to animStart over animDuration, passed through
        // LayoutMath.clampQuotient with bounds 1 and 0.
        float t = LayoutMath.clampQuotient(value - animStart, animDuration, 1f, 0f);
        // Unlisted animType values change nothing.
        switch (animType) {
            case 14:
                amount = Math.round(AllianceHelper.getUnitCount(amountIndex, centerNation) * t);
                break;
            case 37:
                sendAmount = selectedResource != null
                        ? Math.round(centerNation.getResourceAmount(selectedResource) * t) : 0L;
                break;
            case 26:
                // E.g. t = 0.37 gives an override of 37; case 29 maps the discount the same way.
                tariffOverride = Math.round(t * 100f);
                applyAllianceRules();
                if (refresh) recalcLayout();
                break;
            case 29:
                discountOverride = Math.round(t * 100f);
                applyAllianceRules();
                if (refresh) recalcLayout();
                break;
            case 41:
                // Maps t onto -100 to 100 in steps of 10; e.g. t = 0.83 gives 66, 6.6 rounds to 7,
                // so 70, and t = 0.5 gives 0. The refresh here re-applies economic union rules
                // instead of recalculating layout.
                bestScore = Math.round((t * 200f - 100f) / 10f) * 10;
                applyAllianceRules();
                if (refresh) applyEconomicUnionRules();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the name of the economic union (type 1) or alliance (other types),
     * falling back to the leader's country name.
     */
    public final String getUnionName(int type) {
        CountryState leader;
        // Type 1 uses the union leader and union name; any other type uses the alliance leader and
        // alliance name.
        if (type == 1) {
            leader = unionLeader;
        } else {
            leader = allianceLeader;
        }
        if (leader == null) {
            return "";
        }
        String name;
        if (type == 1) {
            name = leader.econUnionName;
        } else {
            name = leader.allianceName;
        }
        // No leader gives an empty string; a null or empty bloc name falls back to the leader's
        // localized name.
        return name == null || name.isEmpty() ? leader.getLocalizedName() : name;
    }

    // ---- Scoring backend --------------------------------------------------

    /** Fills out with the best six candidates for joining the bloc of the given type. */
    public final void collectCandidates(GameState state, ArrayList<CountryState> countries, int type,
                                        ArrayList<Binding> out) {
        // Earlier contents of out are discarded even if no candidate qualifies.
        out.clear();
        WarManager wars = state.warManager;
        ArrayList<Binding> candidates = new ArrayList<>();
        String ownBloc = AllianceHelper.getBlocName(type, centerNation);
        Iterator<CountryState> iterator = countries.iterator();
        while (iterator.hasNext()) {
            CountryState country = iterator.next();
            // Skips the viewing country itself, countries with no territory, members of the same
            // bloc and excluded countries.
            if (country == centerNation || country.getTerritorySize() <= 0
                    || AllianceHelper.areInSameBloc(centerNation, country, type)
                    || state.isExcluded(country.getName())) {
                continue;
            }
            String otherBloc = AllianceHelper.getBlocName(type, country);
            ConcurrentHashMap relations = state.relations;
            int ties;
            // Ties are counted against our bloc if we have one, else against the candidate's bloc,
            // else between the two countries alone.
            if (ownBloc != null) {
                ties = AllianceHelper.countBlocTies(wars, relations, country.getName(), ownBloc, type);
            } else if (otherBloc != null) {
                ties = AllianceHelper.countBlocTies(wars, relations, centerNation.getName(), otherBloc, type);
            } else {
                ties = AllianceHelper.countTies(wars, centerNation.getName(), country.getName());
            }
            int aiRelation = country.getAiRelation(centerNation.getName());
            // Countries without ties are listed only when relations are good enough.
            if (ties == 0 && aiRelation < 30) {
                continue;
            }
            Binding binding = new Binding();
            binding.country = country;
            binding.ties = ties;
            binding.effect = AllianceHelper.evaluateJoin(state, country, centerNation, type);
            int required = binding.effect.requiredRelation;
            // A requirement of 0 or less costs a flat shortfall of 60. E.g. ties 2, required 50,
            // relation 35, join possible: shortfall 15, base 50 + 1000 - 60 = 990, score 1025.
            // With relation 40, ties 0 and no requirement: 40 - 240 = -200.
            int shortfall = required > 0 ? Math.max(0, required - aiRelation) : 60;
            int bonus = binding.effect.possible ? 1000 : 0;
            int base = ties * 25 + (bonus - shortfall * 4);
            // Relation counts for no less than -50, so a hostile country is not buried below what
            // ties and the 1000 bonus can lift.
            binding.score = Math.max(-50, aiRelation) + base;
            candidates.add(binding);
        }
        // out receives at most six entries, in the order SortComparator2(6) defines.
        Collections.sort(candidates, new SortComparator2(6));
        for (int i = 0; i < candidates.size() && i < 6; i++) {
            out.add(candidates.get(i));
        }
    }

    public final void drawBar(k_2 batch, int index, int x, int y, int width) {
        if (batch == null) return;
        // The recorded length is used as the panel height; an unmeasured or empty bar draws
        // nothing.
        int length = barLengths[index];
        if (length <= 0) return;
        fillRect(batch, x, y, width, length, UiDraw.panelColor);
        Color border = UiDraw.borderColor;
        UiDraw.drawBorder(x, y, width, length, UiDraw.scaled(1), border, batch);
    }

    public final void setBarLength(int index, int start, int end) {
        // Outside the measuring pass lengths stay frozen, so the drawing pass uses what was
        // measured.
        if (measuring) {
            barLengths[index] = end - start;
        }
    }

    /**
     * Scores every other valid country against the target, counts them into relation buckets
     * and stores the averages.
     *
     * @return the number of countries counted
     */
    public final int computeAverages(GameState state, ArrayList<CountryState> countries, CountryState target,
                                     int type) {
        int[] buckets = bucketCounts;
        // Buckets are reset every call, but the averages below are left unchanged when no country
        // qualifies.
        buckets[2] = 0;
        buckets[1] = 0;
        buckets[0] = 0;
        int resourcesSum = 0;
        int influenceSum = 0;
        int count = 0;
        int tradeSum = 0;
        int militarySum = 0;
        for (int i = 0; i < countries.size(); i++) {
            CountryState country = countries.get(i);
            if (country != null && target != null && country != centerNation && country != target
                    && !state.isExcluded(country.getName())) {
                AllianceHelper.DiplomacyScore score =
                        AllianceHelper.computeScore(country, target, type, 0, true, effectSlot);
                int relation = score.relation;
                int bucket;
                // E.g. relation 10 counts as good, -20 as neutral and -21 as hostile.
                if (relation >= 10) {
                    bucket = 0;
                } else if (relation >= -20) {
                    bucket = 1;
                } else {
                    bucket = 2;
                }
                buckets[bucket]++;
                tradeSum += score.trade;
                militarySum += score.military;
                influenceSum += score.influence;
                resourcesSum += score.resources;
                count++;
            }
        }
        if (count > 0) {
            float n = count;
            // Float division with Math.round: sums of 7 over 2 give 4, while -7 over 2 gives -3
            // because -3.5 rounds up.
            avgTrade = Math.round(tradeSum / n);
            avgMilitary = Math.round(militarySum / n);
            avgInfluence = Math.round(influenceSum / n);
            avgResources = Math.round(resourcesSum / n);
        }
        return count;
    }
}
