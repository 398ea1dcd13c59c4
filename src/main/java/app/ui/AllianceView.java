/*
 * Builds a centred alliance panel that starts hidden, and supplies the static helpers that measure
 * and draw its rows. Several draw helpers accept a null batch and then only measure, returning the
 * height the same content would take, so one routine can size a layout before painting it. Line
 * heights come from the current UiDraw fonts, with density-based fallbacks when no font is loaded.
 * Icons are picked from numeric codes, and 0 means no icon: drawIconAt, drawRowLabel and
 * iconSlotWidth all treat a non-positive code as absent.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.UiDraw;
import app.effects.Transition;
import layout.Layout;
import util.MathUtil;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class AllianceView extends HudBase {

    public static final Color SHADE_COLOR = new Color(0f, 0f, 0f, 0.45f); // translucent black
    public static final Color highlightColor = UiDraw.accentColor;
    public static final Color textColor = UiDraw.subtleColor;

    public static final class Binding {
        public CountryState country;
        public AllianceHelper.DiplomacyScore effect;
        public int level;
        public int amount;
    }

    // Cached decimal strings for 0..255.
    public static final String[] glyphTable = new String[256];

    public AllianceView() {
        int screenWidth = UiDraw.screenWidth;
        int screenHeight = UiDraw.screenHeight;
        // Width is capped at dp(760) and at the screen width less dp(16), then raised to at least
        // dp(340). The floor wins over the screen cap, so with density 1 a 320-wide screen gives
        // min(304, 760) = 304, then max(340, 304) = 340. The panel is then wider than the screen,
        // and the x origin below becomes (320 - 340) / 2 = -10.
        int width = Math.max(UiDraw.dp(340), Math.min(screenWidth - UiDraw.dp(16), UiDraw.dp(760)));
        // Height uses the same clamp between dp(300) and dp(720), with dp(32) of screen margin.
        int height = Math.max(UiDraw.dp(300), Math.min(screenHeight - UiDraw.dp(32), UiDraw.dp(720)));
        // Centring uses integer division, so an odd leftover pixel goes to the right or bottom
        // edge.
        initBounds((screenWidth - width) / 2, (screenHeight - height) / 2, width, height, new ArrayList<>());
        Transition.TransitionType type = Transition.TransitionType.RISE;
        transition.type = type;
        // The panel is built hidden; nothing in this constructor shows it.
        setVisible(false);
    }

    public float scrollOffset;
    public float scrollMax;
    public float dragStartY;
    public int contentTop;
    public int contentHeight;
    public int listTop;
    public int listHeight;
    public int tabIndex;
    public int hoveredRow;
    public CountryState selectedCountry;
    public CountryState targetCountry;
    public CountryState partnerCountry;
    public boolean dragging;
    public boolean measuring;
    public boolean active;
    public String title;
    public boolean enabled;
    public long cooldownEnd;
    public long lastRefreshTime;
    public int entryCount;
    public int selectedIndex;
    public int amountIndex;
    public boolean cooldownPending;
    public int lendleaseAmount;
    public int lendleaseDuration;
    public int bitmaskTarget;
    public int lendleaseResource;
    public String caption;
    public boolean confirmPending;
    public int buttonLeft;
    public int buttonTop;
    public int buttonWidth;
    public int buttonHeight;
    public Object pendingAction;
    public String hintText;
    public BitmapFont cachedFont;
    public String playerName;
    public String lastPlayerName;
    public MapScreen.GameListener listener;
    public int innerLeft;
    public int innerTop;
    public int innerWidth;
    public long lastClickTime;
    public int innerHeight;
    public final ArrayList rows = new ArrayList<>();
    public int visibleTab = 0;
    public boolean dirty = false;
    public boolean closing = false;
    public final int[] layoutCache = new int[9];
    public int page = 0;
    public float dragAnchor = -1.0F;
    public int firstVisibleRow = 0;
    public int pressedIndex = -1;
    public int pressedButton = -1;
    public int listMode = 0;
    public final boolean[] sectionExpanded = new boolean[2];
    public final HashSet<String> selectedCountries = new HashSet<>();
    public int selectionCount = 0;
    public int lastDay = 0;
    public int hoverColumn = -1;
    public int hoverCell = -1;
    public int focusIndex = -1;
    public int refreshDay = 0;
    public long lastUpdateMillis = 0L;
    public int amountStep = 1;
    public long messageTime = 0L;
    public int editIndex = -1;
    public int editColumn = -1;
    public int lastTurn = Integer.MIN_VALUE;
    public int prevButtonX = -1;
    public int nextButtonX = -1;
    public int confirmButtonX = -1;
    public final int[] columnValues = new int[4];
    public final String[] columnTitles = new String[4];
    public final String[] tierNames = new String[3];
    public String[] labelBuffer = new String[8];
    public int[] rowValues = new int[8];
    public final String[] statLabels = new String[4];
    public final int[] statValues = new int[4];
    public final boolean[] effectFlags = new boolean[4];
    public final String[] valueTexts = new String[4];
    public final String[] deltaTexts = new String[4];
    public final Color[] deltaColors = new Color[4];
    public final AllianceHelper.Formation formation = new AllianceHelper.Formation();
    public final ArrayList allianceEntries = new ArrayList<>();
    public final ArrayList diploRows = new ArrayList<>();
    public final ArrayList memberRows = new ArrayList<>();
    public final ArrayList candidateRows = new ArrayList<>();
    public final ArrayList outgoingRows = new ArrayList<>();
    public final ArrayList incomingRows = new ArrayList<>();
    public final ArrayList suzerainRows = new ArrayList<>();
    public final ArrayList partnerRows = new ArrayList<>();
    public final String[] bucketLabels = new String[3];
    public final int[] bucketCounts = new int[3];
    public final int[] amounts = new int[4];
    public final String[] amountTexts = new String[4];
    public final int[] costValues = new int[4];
    public final String[] costTexts = new String[4];
    public final int[] costTiers = new int[4];
    public final HashMap textCache = new HashMap<>();

    public static final class HitArea {
        public int left, top, width, height, padding, gap;
        public String label;
        public boolean selected;
    }

    /**
     * Two nulls compare equal; a null and a non-null never do.
     */
    public static boolean equalsNullable(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void drawColoredRect(k_2 batch, int x, int y, int width, int height, Color color) {
        // Nothing is drawn for a null batch or colour, or for a zero or negative size. This lets
        // callers pass computed sizes without checking them first.
        if (batch != null && color != null && width > 0 && height > 0) {
            batch.G(color.r, color.g, color.b, color.a * 1.0F);
            // A built-in white pixel is stretched to the rectangle. After the call to G, the fill
            // comes out in the requested colour.
            ImageManager.getBuiltin(ImageAssets.whitePixel).drawAtSize(batch, x, y, width, height);
            batch.H(Color.WHITE);
        }
    }

    public static CountryState findCountry(String name, ArrayList<CountryState> countries) {
        // A null name returns null before the loop, so equals is never called on null.
        if (name == null) {
            return null;
        }
        // The first country whose name matches wins; if none matches, the result is null.
        for (CountryState country : countries) {
            if (name.equals(country.getName())) {
                return country;
            }
        }
        return null;
    }

    public static int drawEffectLines(k_2 batch, int strategicType, int left, int top, int groupWidth) {
        // Slots are read only for a valid tier. For any other value effectCount stays 0, so the
        // array is never indexed out of range.
        boolean valid = AllianceHelper.isValidTier(strategicType);
        int[][] slots = AllianceHelper.TIER_SLOTS;
        int effectCount = valid ? slots[strategicType].length : 0;
        // Tier 3 gets one extra lend-lease entry after its effects.
        int total = (strategicType == 3 ? 1 : 0) + effectCount;
        // Returns 0 when there is nothing to show or no font to measure with, so callers reserve
        // no height.
        if (total == 0 || UiDraw.font == null) {
            return 0;
        }
        // Width of the separator, measured once and reused for every entry's wrap test.
        int lead = measureLayoutWidth(" \u00b7 "); // " · " separator
        int pen = left;
        int line = 0;
        for (int e = 0; e < total; e++) {
            String t;
            Color color;
            // Entries below effectCount come from the tier's slot and multiplier tables. The
            // remaining one is the lend-lease entry.
            if (e < effectCount) {
                int code = slots[strategicType][e];
                float m = AllianceHelper.TIER_MULTIPLIERS[strategicType][e];
                // For these effects a multiplier below 1 is the benefit.
                boolean exemplary = (code != 10 && code != 19 && code != 16 && code != 8 && code != 28 && code != 18)
                        ? m > 1f : m < 1f;
                // Effect codes without a dedicated key share "alliance_fx_generic".
                String key = code == 17 ? "alliance_fx_defence"
                        : code == 10 ? "alliance_fx_exhaustion"
                        : code == 9 ? "alliance_fx_attack"
                        : code == 19 ? "alliance_fx_justify"
                        : code == 16 ? "alliance_fx_infamy"
                        : code == 8 ? "alliance_fx_upkeep"
                        : code == 28 ? "alliance_fx_division"
                        : code == 7 ? "alliance_fx_manpower"
                        : code == 18 ? "alliance_fx_losses" : "alliance_fx_generic";
                // The multiplier becomes a whole signed percentage. For example, 1.25 gives 25,
                // shown with a "+" prefix, and 0.9 gives round(-10.0) = -10, whose minus sign
                // comes from String.valueOf. Exactly 1 gives 0, which has no prefix.
                int plusPct = Math.round((m - 1f) * 100f);
                StringBuilder sb = new StringBuilder();
                t = LanguageManager.format(key, Layout.appendSuffix((plusPct > 0 ? Layout.prefixInt(plusPct, "+") : String.valueOf(plusPct)), "%", sb));
                // Green or red follows the benefit test above, not the sign of the percentage.
                color = exemplary ? UiDraw.positiveColor : UiDraw.negativeColor;
            } else {
                t = LanguageManager.translate("alliance_fx_lendlease");
                color = UiDraw.positiveColor;
            }
            int textWidth = measureLayoutWidth(t);
            // An entry wraps only when it is not first on its line and the separator plus its text
            // would pass the group's right edge. A wrapped entry starts flush left with no
            // separator.
            if (pen > left && pen + lead + textWidth > left + groupWidth) {
                line++;
                pen = left;
            } else if (pen > left) {
                // The separator is drawn only between entries on the same line. A null batch skips
                // drawing but still advances pen, so a measuring pass wraps exactly like a drawing
                // pass.
                if (batch != null) {
                    UiDraw.drawText(pen, lineHeight() * line + top, textColor, batch, " \u00b7 ");
                }
                pen += lead;
            }
            // A single entry wider than the whole group is shortened to fit, then re-measured so
            // pen advances by the shortened width.
            if (textWidth > groupWidth) {
                t = UiDraw.fitText(UiDraw.font, t, groupWidth);
                textWidth = measureLayoutWidth(t);
            }
            if (batch != null) {
                UiDraw.drawText(pen, lineHeight() * line + top, color, batch, t);
            }
            pen += textWidth;
        }
        // The height covers every line used. For example, one wrap gives line = 1 and a result of
        // two line heights.
        return lineHeight() * (line + 1);
    }

    public static int categoryIcon(int category) {
        switch (category) {
            case 1:
                return ImageAssets.decoSwordsIcon;
            case 2:
                return ImageAssets.shieldIcon;
            case 3:
                return ImageAssets.goodsIcon;
            case 4:
                return ImageAssets.factoryIcon;
            case 5:
                return ImageAssets.coinIcon;
            case 6:
                return ImageAssets.anchorIcon;
            case 10:
                return ImageAssets.planeIcon;
            case 11:
                return ImageAssets.groupAddIcon;
            case 12:
                return ImageAssets.tankBadgeIcon;
            case 13:
                return ImageAssets.goodsIcon;
            case 14:
                return ImageAssets.starIcon;
            default:
                return 0;
        }
    }

    /** Draws a text line; with no width it is drawn as is and its height is returned, else fitted and centred. */
    public static int drawHeaderText(int x, int y, int width, int height, k_2 batch, String text) {
        // Header text always uses the subtle text colour, whatever the caller's context.
        Color color = textColor;
        if (width <= 0) {
            if (batch != null) {
                UiDraw.drawText(x, y, color, batch, text);
            }
            int line = lineHeight();
            // Only this free-width branch reports a height: one line plus dp(4). The fitted,
            // centred branch returns 0.
            return UiDraw.dp(4) + line;
        }
        if (batch != null) {
            // dp(10) is kept back from the box width so the fitted text never touches its edges.
            String fitted = UiDraw.fitText(UiDraw.font, text, width - UiDraw.dp(10));
            UiDraw.drawText(x, UiDraw.baselineY(UiDraw.font, y, height), color, batch, fitted);
        }
        return 0;
    }

    public static int computeLabelWidth(int width, String a, String b) {
        // Panels narrower than dp(440) get no separate label band, and 0 tells the caller to lay
        // labels out inline.
        if (UiDraw.font == null || width < UiDraw.dp(440)) {
            return 0;
        }
        // The band must hold the widest of the fixed "lendlease_to" and "alliance_form_amount"
        // labels, key a, and key b when b is given.
        int textW = Math.max(measureLayoutWidth(LanguageManager.translate("lendlease_to")),
                measureLayoutWidth(LanguageManager.translate(a)));
        textW = Math.max(textW, measureLayoutWidth(LanguageManager.translate("alliance_form_amount")));
        if (b != null) {
            textW = Math.max(textW, measureLayoutWidth(LanguageManager.translate(b)));
        }
        int band = textW + UiDraw.dp(18);
        // dp(18) of padding is added, and the band is dropped if it would take more than 30% of
        // the width. For example, at width 1000 a band up to 300 is kept and 301 returns 0.
        return band <= width * 3 / 10 ? band : 0;
    }

    public static void drawDivider(k_2 b, int lx, int y, int lw) {
        if (b == null) {
            return;
        }
        drawColoredRect(b, lx, y, lw, UiDraw.dp(1), UiDraw.dividerColor);
    }

    public static void drawIconAt(k_2 b, int icon, int x, int y, int size, Color tint) {
        // Codes of 0 or below are skipped, which is how the icon lookups signal no icon.
        if (b == null || icon <= 0) {
            return;
        }
        try {
            b.H(UiDraw.tintFor(tint == null ? UiDraw.defaultColor : tint, icon));
            ImageManager.getResolved(icon).drawAtSize(b, x, y, size, size);
        } catch (Exception iconFail) {
            // Drawing failures are ignored; the colour is reset below.
        } finally {
            // finally calls H with WHITE whether the draw succeeds or throws, so later draws on
            // this batch never inherit the tint.
            b.H(Color.WHITE);
        }
    }

    public static void drawRowLabel(k_2 b, int x, int y, int w, int h, int strategicType, String t,
                                    boolean ellipsis, Color color) {
        int leftIcon = iconForEffect(strategicType);
        int size = iconSize();
        // dp(12) of the row width is kept as side padding; the icon slot, when present, comes out
        // of the remaining text budget.
        int avail = w - UiDraw.dp(12);
        int textBudget = avail - (leftIcon > 0 ? UiDraw.dp(6) + size : 0);
        // With ellipsis set, overflow is cut with "..." and measured and drawn through UiDraw's
        // styled path. Otherwise fitText and measureLayoutWidth are used. The measuring call
        // always matches the one that shortened the text.
        String fitted = ellipsis ? UiDraw.ellipsize(UiDraw.font, t, textBudget, "...")
                : UiDraw.fitText(UiDraw.font, t, textBudget);
        int textWidth = ellipsis ? UiDraw.textWidth(UiDraw.font, fitted) : measureLayoutWidth(fitted);
        // Icon and text are centred as one group inside w, so a row with an icon shifts its text
        // right by half the slot.
        int pen = (w - (textWidth + (leftIcon > 0 ? UiDraw.dp(6) + size : 0))) / 2 + x;
        if (leftIcon > 0) {
            // The icon is centred vertically in the row height; the text uses the font baseline
            // for the same row.
            drawIconAt(b, leftIcon, pen, Layout.centerOffset(h, size, 2, y), size, color);
            pen = MathUtil.advancePast(6, size, pen);
        }
        int baseline = UiDraw.baselineY(UiDraw.font, y, h);
        if (ellipsis) {
            UiDraw.drawTextStyled(pen, baseline, color, b, fitted);
        } else {
            UiDraw.drawText(pen, baseline, color, b, fitted);
        }
    }

    public static Color tierColor(int tier) {
        // Only tier 0 is positive and only tier 1 neutral. Every other value, including negatives,
        // gets the negative colour.
        return tier == 0 ? UiDraw.positiveColor : tier == 1 ? UiDraw.neutralColor : UiDraw.negativeColor;
    }

    public static int titleRowHeight() {
        return MathUtil.clampSpan(14, largeLineHeight(), UiDraw.dp(36));
    }

    public static int rowHeight() {
        return MathUtil.clampSpan(12, lineHeight(), UiDraw.dp(28));
    }

    public static int defaultRowHeight() {
        return MathUtil.clampSpan(14, lineHeight(), UiDraw.dp(32));
    }

    public static void drawArrowIcon(int x, int y, int size, Color color, k_2 front, boolean reverse) {
        if (front == null) {
            return;
        }
        // One right-pointing chevron serves both directions; the angle below turns it.
        int iconNumber = ImageAssets.chevronRightIcon;
        try {
            LazyTexture icon = ImageManager.getResolved(iconNumber);
            front.H(UiDraw.tintFor(color, iconNumber));
            int halfSize = size / 2;
            // Chevron turned by -90° when reversed, else by 90°.
            float angle = reverse ? -90f : 90f;
            // load is called before width and height are read, so the source region spans the
            // whole texture rather than an unloaded size.
            icon.load();
            int width = icon.width;
            icon.load();
            icon.drawRegion(front, x, y, halfSize, halfSize, size, size, 1f, 1f, angle,
                    0, width, icon.height, true);
        } catch (Exception iconFail) {
            // Drawing failures are ignored; the colour is reset below.
        } finally {
            front.H(Color.WHITE);
        }
    }

    public static int largeLineHeight() {
        BitmapFont big = UiDraw.largeFont;
        // Without a large font, the fallback is 18 dp scaled by fontScale. For example, density 2
        // and fontScale 1 give 36.
        return big != null ? (int) Math.ceil(big.getLineHeight())
                : Math.round(18f * UiDraw.density * UiDraw.fontScale);
    }

    public static int iconSlotWidth(int strategicType) {
        // The slot is the icon size plus dp(6) of gap, and 0 when the effect has no icon. This
        // matches the offset drawRowLabel applies.
        if (iconForEffect(strategicType) > 0) {
            int size = iconSize();
            return UiDraw.dp(6) + size;
        }
        return 0;
    }

    public static int labelWidth(int strategicType, String text) {
        // dp(26) is added to the icon slot and text width as fixed padding around the label.
        return UiDraw.dp(26) + iconSlotWidth(strategicType) + measureLayoutWidth(text);
    }

    public static int columnWidth() {
        return MathUtil.clampSpan(12, lineHeight(), UiDraw.dp(30));
    }

    public static int capHeight(BitmapFont font) {
        // With a font, the cap height is rounded and never less than 1, so icon sizes derived from
        // it stay positive.
        return font != null ? Math.max(1, Math.round(font.getCapHeight()))
                : MathUtil.clampRound(UiDraw.density * 10f, UiDraw.fontScale, 1);
    }

    public static int wrappedRowHeight(int width, String text) {
        int textWidth = UiDraw.font != null ? UiDraw.textWidth(UiDraw.font, text) : 0;
        // The text stays on one row when it fits with dp(16) before it and dp(100) reserved after
        // it. With no font its width counts as 0, so only the width test decides.
        if (UiDraw.dp(16) + textWidth + UiDraw.dp(100) <= width) {
            return lineHeight();
        }
        // Otherwise the row keeps a single line height and adds dp(8) and dp(6) of padding around
        // it.
        return UiDraw.dp(8) + lineHeight() + UiDraw.dp(6);
    }

    public static int lineHeight() {
        // Without a font, the fallback is 15 dp scaled by fontScale. For example, density 2 and
        // fontScale 1 give 30.
        return UiDraw.font != null ? (int) Math.ceil(UiDraw.font.getLineHeight())
                : Math.round(15f * UiDraw.density * UiDraw.fontScale);
    }

    public static void showConfirm(String title, String message, Runnable onConfirm) {
        MapScreen host = MapScreen.instance;
        // With no screen or board to show a dialog on, the action runs at once without asking.
        if (host == null || host.board == null) {
            onConfirm.run();
            return;
        }
        // Cancel is passed an empty action, so declining just closes the dialog.
        host.board.show(title, message, LanguageManager.translate("menu_ok"),
                LanguageManager.translate("menu_cancel"), onConfirm, () -> {
                });
    }

    public static String resolveCountryName(GameState state, String id) {
        CountryState country = id != null ? (CountryState) state.countries.get(id) : null;
        // An unknown id falls back to the raw id, and a null id to an empty string, so callers
        // always get a non-null text.
        return country != null ? country.getLocalizedName() : (id != null ? id : "");
    }

    /** Name of the entry {@code step} places after {@code current}, wrapping around; null for an empty list. */
    public static String neighbourName(ArrayList<CountryState> neighbours, String current, int step) {
        if (neighbours.isEmpty()) {
            return null;
        }
        // If current is not in the list, index stays 0 and the step counts from the first entry.
        int index = 0;
        for (int i = 0; i < neighbours.size(); i++) {
            if (neighbours.get(i).getName().equals(current)) {
                index = i;
                break;
            }
        }
        int size = neighbours.size();
        int next = (index + step) % size;
        // Java's % keeps the sign, so a second modulo is needed for negative steps. For example,
        // with size 5, index 0 and step -1, next is -1, and (-1 + 5) % 5 = 4 selects the last
        // entry.
        return neighbours.get((next + size) % size).getName();
    }

    /** Cached string for small non-negative ints. */
    public static String cachedIndexString(int n) {
        // Values outside 0..255 are formatted fresh each time and never stored.
        if (n < 0 || n >= glyphTable.length) return String.valueOf(n);
        String s = glyphTable[n];
        // Each slot is filled on first use and reused afterwards.
        if (s == null) { s = String.valueOf(n); glyphTable[n] = s; }
        return s;
    }

    public static int iconSize() {
        // The icon size follows the font's cap height, using the bounds 5 and dp(14), so icons
        // scale with the text beside them.
        return MathUtil.clampSpan(5, capHeight(UiDraw.font), UiDraw.dp(14));
    }

    public static int iconForEffect(int strategicType) {
        // Effect types not listed here have no icon and return 0.
        switch (strategicType) {
            case 4:
                return ImageAssets.checkIcon;
            case 5:
                return ImageAssets.decoSwordsIcon;
            case 6:
                return ImageAssets.campaignIcon;
            case 7:
                return ImageAssets.tankBadgeIcon;
            case 8:
                return ImageAssets.goldIcon;
            case 9:
                return ImageAssets.exitIcon;
            case 10:
                return ImageAssets.workspacePremiumIcon;
            case 18:
                return ImageAssets.arrowForwardIcon;
            case 20:
                return ImageAssets.exitIcon;
            case 24:
                return ImageAssets.groupAddIcon;
            case 23:
                return ImageAssets.ringTexture;
            case 33:
                return ImageAssets.goodsIcon;
            case 40:
                return ImageAssets.arrowForwardIcon;
            case 21:
                return ImageAssets.closeIcon;
            case 22:
                return ImageAssets.workspacePremiumIcon;
            default:
                return 0;
        }
    }

    public static Color accentFor(int tier) {
        // Only tier 1 gets the primary colour; every other tier gets the secondary one.
        return tier == 1 ? UiDraw.primaryColor : UiDraw.secondaryColor;
    }

    /** Icon, label, optional number and a trailing rule; returns the row height. */
    public static int drawActionRow(int x, int y, int w, int icon, int number, k_2 b, String value) {
        // The row height is one line plus dp(10). It is returned even when nothing is drawn, so a
        // null batch still gives the layout its height.
        int h = UiDraw.dp(10) + lineHeight();
        if (b == null || UiDraw.font == null || value == null) {
            return h;
        }
        int cap = capHeight(UiDraw.font);
        int ic = MathUtil.clampRound(cap, 1.6f, UiDraw.dp(14));
        // cy is half a cap height below y. The icon is centred on it and the trailing rule is
        // drawn at it, so both line up with the text.
        int cy = y + cap / 2;
        int iy = cy - ic / 2;
        Color c = textColor;
        drawIconAt(b, icon, x, iy, ic, c);
        int tx = x + ic + UiDraw.dp(6);
        int end = x + w;
        // The label is ellipsized to the space from its start to the row's right edge, using the
        // limits 40 and dp(20).
        String shot = UiDraw.ellipsize(UiDraw.font, value, MathUtil.clampWidth(40, end - tx, UiDraw.dp(20)), "...");
        UiDraw.drawTextStyled(tx, y, c, b, shot);
        int vx = tx + UiDraw.textWidth(UiDraw.font, shot);
        // A negative number means no count is shown. Values from 0 to 255 reuse cached strings.
        if (number >= 0) {
            String n = cachedIndexString(number);
            UiDraw.drawText(vx + UiDraw.dp(8), y, c, b, n);
            vx += UiDraw.dp(8) + measureLayoutWidth(n);
        }
        int rx = vx + UiDraw.dp(10);
        int rw = end - rx;
        // The trailing rule is drawn only when more than dp(8) of width is left after the text and
        // dp(10) of gap.
        if (rw > UiDraw.dp(8)) {
            UiDraw.drawRect(b, rx, cy, rw, UiDraw.dp(1), UiDraw.lineColor, false);
        }
        return h;
    }

    /** Largest column count (at most {@code max}) whose cells fit every text; 1 if none does. */
    public static int countFittingColumns(int width, String[] texts, int textCount, boolean banner, int max,
                                          boolean requireDivisor) {
        int gap = UiDraw.dp(6);
        int indent = 0;
        // A banner reserves a left indent, a minimum banner width plus dp(6), that every cell
        // loses.
        if (banner) {
            int minBannerWidth = MathUtil.scaledOffset(10, columnWidth(), UiDraw.dp(16));
            indent = minBannerWidth + UiDraw.dp(6);
        }
        // Counts are tried from the largest allowed down to 2, so the first fit is the widest
        // layout. No count above textCount is tried, and 0 or 1 texts go straight to 1.
        for (int count = Math.min(max, textCount); count > 1; count--) {
            // With requireDivisor set, only counts that fill every row are allowed. For example,
            // with 6 texts and max 4, count 4 is skipped and 3 is tried next.
            if (requireDivisor && textCount % count != 0) {
                continue;
            }
            int cellWidth = MathUtil.fitCount(16, LayoutMath.solveScaled(count, 1, gap, width, count), indent);
            boolean fits = true;
            for (int i = 0; i < textCount; i++) {
                // One text wider than the cell rejects the whole count.
                if (measureLayoutWidth(texts[i]) > cellWidth) {
                    fits = false;
                    break;
                }
            }
            if (fits) {
                return count;
            }
        }
        return 1;
    }
}
