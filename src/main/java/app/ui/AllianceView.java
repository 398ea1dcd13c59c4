/*
 * Builds a centred alliance panel that starts hidden, and supplies the static helpers that measure
 * and draw its rows. Several draw helpers accept a null batch and then only measure, returning the
 * height the same content would take, so one routine can size a layout before painting it. Line
 * heights come from the current UiDraw fonts, with density-based fallbacks when no font is loaded.
 * Icons are picked from numeric codes, and 0 means no icon: drawIconAt, drawRowLabel and
 * iconSlotWidth all treat a non-positive code as absent.
 */
package app.ui;

import app.core.AppSupport;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.UiDraw;
import app.effects.Transition;
import app.core.Layout;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import app.core.Align;
import app.core.Budget;
import app.draw.CountryFlagManager;
import app.editor.MapScreen.GameListener;
import app.editor.NationInfo;
import app.editor.SortComparator2;
import app.editor.WarManager;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import app.editor.GameScreen;
import editor.UiUtil;
import com.badlogic.gdx.scenes.scene2d.actions.a_2;
import java.util.List;
import ru.nortarex.david.cgs.game.actions.SetAllianceDoctrineAction;
import app.editor.CompatUtils;
import app.editor.KindPredicate;
import ru.nortarex.david.cgs.game.ResourceMarket;
import ru.nortarex.david.cgs.game.actions.CallAlliesAction;
import ru.nortarex.david.cgs.game.actions.SendResourcesAction;
import app.editor.Easing;
import app.editor.UiKit;
import app.editor.Widgets;
import ru.nortarex.david.cgs.game.actions.AllianceRulesAction;
import ru.nortarex.david.cgs.game.actions.EconomicUnionRulesAction;
import app.editor.ActionRunnable;
import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.actions.AllianceInviteAction;
import ru.nortarex.david.cgs.game.actions.JoinAllyWarAction;
import ru.nortarex.david.cgs.game.actions.LendLeaseAction;
import ru.nortarex.david.cgs.game.actions.UsurpLeadershipAction;
import app.editor.Metrics;
import app.effects.Curves;
import ru.nortarex.david.cgs.game.InputAction;

public final class AllianceView extends Panel {
    public static final class Binding {
        public CountryState country;
        public AllianceHelper.AllianceResult effect;
        public int ties;
        public int score;
 public int level, amount;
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
    public float scrollMax;
    public float dragStartY;
    public int contentTop;
    public int contentHeight;
    public int listTop;
    public int listHeight;
    public int tabIndex;
    public CountryState selectedCountry;
    public CountryState targetCountry;
    public CountryState partnerCountry;
    public boolean dragging;
    /** Press and list-drag state the map's input clears when a gesture ends. */
    public boolean pressed;
    public Object dragItem;
    public String title;
    public boolean enabled;
    public long cooldownEnd;
    public int entryCount;

    /*
     * Renders the alliance and economic-union rule editors and turns pointer input into rule choices.
     * Drawing methods lay out option grids, radio-style rows and sliders, register hit regions, and
     * return the height they used, so callers can stack sections vertically. pressAt records where a
     * press landed and either starts a slider drag or stores a pending tap target. onDragged then
     * continues that slider drag or switches to list scrolling. Pending edits live in the override
     * fields until applyAllianceRules or applyEconomicUnionRules merges them with the country's
     * current values and queues a rules action.
     */
    public int selectedIndex;
    public boolean cooldownPending;
    public int lendleaseAmount;
    public int lendleaseDuration;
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

    /**
     * Two nulls compare equal; a null and a non-null never do.
     */
    public static boolean equalsNullable(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void drawColoredRect(SpriteBatch batch, int x, int y, int width, int height, Color color) {
        // Nothing is drawn for a null batch or colour, or for a zero or negative size. This lets
        // callers pass computed sizes without checking them first.
        if (batch != null && color != null && width > 0 && height > 0) {
            batch.setColor(color.r, color.g, color.b, color.a * 1.0F);
            // A built-in white pixel is stretched to the rectangle. After the call to G, the fill
            // comes out in the requested colour.
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, width, height);
            batch.setColor(Color.WHITE);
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

    public static int drawEffectLines(SpriteBatch batch, int strategicType, int left, int top, int groupWidth) {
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
                return ImageAssets.goldIcon;
            case 6:
                return ImageAssets.sailingIcon;
            case 10:
                return ImageAssets.badgeTexture;
            case 11:
                return ImageAssets.groupAddIcon;
            case 12:
                return ImageAssets.tankBadgeIcon;
            case 13:
                return ImageAssets.goodsIcon;
            case 14:
                return ImageAssets.workspacePremiumIcon;
            default:
                return 0;
        }
    }

    /** Draws a text line; with no width it is drawn as is and its height is returned, else fitted and centred. */
    public static int drawHeaderText(int x, int y, int width, int height, SpriteBatch batch, String text) {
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

    public static void drawDivider(SpriteBatch b, int lx, int y, int lw) {
        if (b == null) {
            return;
        }
        drawColoredRect(b, lx, y, lw, UiDraw.dp(1), UiDraw.dividerColor);
    }

    public static void drawIconAt(SpriteBatch b, int icon, int x, int y, int size, Color tint) {
        // Codes of 0 or below are skipped, which is how the icon lookups signal no icon.
        if (b == null || icon <= 0) {
            return;
        }
        try {
            b.setColor(UiDraw.tintFor(tint == null ? UiDraw.defaultColor : tint, icon));
            ImageManager.getResolved(icon).drawAtSize(b, x, y, size, size);
        } catch (Exception iconFail) {
            // Drawing failures are ignored; the colour is reset below.
        } finally {
            // finally calls H with WHITE whether the draw succeeds or throws, so later draws on
            // this batch never inherit the tint.
            b.setColor(Color.WHITE);
        }
    }

    public static void drawRowLabel(SpriteBatch b, int x, int y, int w, int h, int strategicType, String t,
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

    public static void drawArrowIcon(int x, int y, int size, Color color, SpriteBatch front, boolean reverse) {
        if (front == null) {
            return;
        }
        // One right-pointing chevron serves both directions; the angle below turns it.
        int iconNumber = ImageAssets.chevronRightIcon;
        try {
            LazyTexture icon = ImageManager.getResolved(iconNumber);
            front.setColor(UiDraw.tintFor(color, iconNumber));
            int halfSize = size / 2;
            // Chevron turned by -90° when reversed, else by 90°.
            float angle = reverse ? -90f : 90f;
            // load is called before width and height are read, so the source region spans the
            // whole texture rather than an unloaded size.
            icon.ensureLoaded();
            int width = icon.width;
            icon.ensureLoaded();
            icon.drawRegion(front, x, y, halfSize, halfSize, size, size, 1f, 1f, angle,
                    0, width, icon.height, true);
        } catch (Exception iconFail) {
            // Drawing failures are ignored; the colour is reset below.
        } finally {
            front.setColor(Color.WHITE);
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
        CountryState country = id != null ? state.countries.get(id) : null;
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
    public static int drawActionRow(int x, int y, int w, int icon, int number, SpriteBatch b, String value) {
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

    /**
     * One instance per open panel; the arrays and lists below are reused across frames, so their
     * counters, not their lengths, tell how many entries are current.
     */
    public int columnIndex;
    public int buttonCount;
    public int hoverIndex;
    public CountryState centerNation;
    public CountryState allianceLeader;
    public CountryState unionLeader;
    public boolean hasSecondLeader;
    public boolean leaderLocked;
    public int inputMode;
    public int avgTrade;
    /** Set while the list is being dragged; suspends inertial scrolling. */
    public boolean canUsurpFlag;
    public int avgMilitary;
    public int avgInfluence;
    public int targetIndex;
    public int avgResources;
    /**
     * animType picks which value confirmAction writes; animStart is the slider origin and
     * animDuration its span, and a duration of 0 or less disables confirmAction.
     */
    public int animType;
    public int animStart;
    public int chipCount;
    public int animDuration;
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
    public int buttonTotal = 0;
    public int selectedRow = -1;
    public int hoveredRow = -1;
    public int amountIndex = 0;
    public long amount = 0L;
    public int stepSize = 1;
    public long sendAmount = 0L;
    public int discountOverride = -1;
    public int bestScore = Integer.MIN_VALUE;
    public final String[] infoLines = new String[3];
    public final String[] captions = new String[4];
    public final int[] effectAmounts = new int[4];
    public final String[] effectTooltips = new String[4];
    public final Color[] resourceChipColor = new Color[4];
    /**
     * Scratch result handed to AllianceHelper.computeScore on every call in computeAverages.
     */
    public final AllianceHelper.DiplomacyScore effectSlot = new AllianceHelper.DiplomacyScore();
    public final ArrayList candidateEntries = new ArrayList<>();
    public final int[] chipIcons = new int[4];
    public final String[] resourceChipTooltip = new String[4];
    public final int[] chipValues = new int[4];
    public final String[] columnKeys = new String[4];
    public final int[] columnHeights = new int[4];
    public final HashMap cache = new HashMap<>();

    // Layout

    public static int getHeaderHeight() {
        // Sums the medium and large line heights and passes that through MathUtil.clamp with 20
        // and a scaled 50.
        return MathUtil.paddedAtLeast(20, lineHeightMedium() + lineHeightLarge(), UiDraw.scaled(50));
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
    public static int drawResourceRow(SpriteBatch batch, int x, int y, int width, int icon, String label,
                                      int value, int maxValue) {
        // Height is computed before the null check, so calling with a null batch measures the row
        // without drawing it.
        int height = MathUtil.paddedAtLeast(8, lineHeightLarge(), UiDraw.scaled(22));
        if (batch == null) return height;
        int iconSize = MathUtil.clampSize(4, fontLineHeight(UiDraw.font), UiDraw.scaled(14));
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

    public static void drawFlag(int x, int y, int width, int height, NationInfo nation, SpriteBatch batch) {
        if (batch == null || nation == null) return;
        Color flagColor = nation.color;
        LazyTexture flag = null;
        // Any failure while looking up the flag leaves flag null, so only the color stripe and the
        // border are drawn.
        try {
            flag = ImageManager.getImage(CountryFlagManager.getInstance()
                    .findFlagId(nation.tag, flagColor));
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
                                     SpriteBatch batch, String title) {
        if (batch == null) return;
        fillRect(batch, x, y, width, height, boxColor);
        // Title is cut with "..." to the width minus a scaled 8 px, then centered horizontally in
        // the box.
        String shown = UiDraw.trimText(UiDraw.font, title, width - UiDraw.scaled(8), "...");
        int textX = (width - UiDraw.measureText(UiDraw.font, shown)) / 2 + x;
        int textY = UiDraw.centerTextY(UiDraw.font, y, height);
        UiDraw.drawTextAt(textX, textY, labelColor, batch, shown);
    }

    public static void drawLabeledBar(SpriteBatch batch, int x, int y, int width, int height, String label,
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
        // pressAt and onTouchUp read the area under these names
        area.left = area.id = cmd;
        area.top = param;
        area.padding = area.width;
        area.caption = label;
        area.selected = area.active = hover;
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
        if (boundUnion == null || animDuration <= 0) return;
        // t is the slider position relative to animStart over animDuration, passed through
        // LayoutMath.clampQuotient with bounds 1 and 0.
        float t = LayoutMath.clampQuotient(value - animStart, animDuration, 1f, 0f);
        // Unlisted animType values change nothing.
        switch (animType) {
            case 14:
                // the lend-lease form keeps its unit kind and amount under these names
                amountIndex = lendLeaseKind;
                amount = Math.round(AllianceHelper.getUnitCount(amountIndex, boundUnion) * t);
                lendLeaseAmount = amount;
                break;
            case 37:
                sendAmount = selectedResource != null
                        ? Math.round(boundUnion.getResourceAmount(selectedResource) * t) : 0L;
                break;
            case 26:
                // E.g. t = 0.37 gives an override of 37; case 29 maps the tariff the same way.
                discountOverride = Math.round(t * 100f);
                if (refresh) applyEconomicUnionRules();
                if (refresh) recalcLayout();
                break;
            case 29:
                tariffOverride = Math.round(t * 100f);
                if (refresh) applyEconomicUnionRules();
                if (refresh) recalcLayout();
                break;
            case 41:
                // Maps t onto -100 to 100 in steps of 10; e.g. t = 0.83 gives 66, 6.6 rounds to 7,
                // so 70, and t = 0.5 gives 0. The refresh here applies the alliance rules and
                // recalculates layout.
                subsidiesOverride = Math.round((t * 200f - 100f) / 10f) * 10;
                if (refresh) applyAllianceRules();
                if (refresh) recalcLayout();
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
            ConcurrentHashMap relations = state.countries;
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
            int required = binding.effect.minLevel;
            // A requirement of 0 or less costs a flat shortfall of 60. E.g. ties 2, required 50,
            // relation 35, join possible: shortfall 15, base 50 + 1000 - 60 = 990, score 1025.
            // With relation 40, ties 0 and no requirement: 40 - 240 = -200.
            int shortfall = required > 0 ? Math.max(0, required - aiRelation) : 60;
            int bonus = binding.effect.allowed ? 1000 : 0;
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

    public final void drawBar(SpriteBatch batch, int index, int x, int y, int width) {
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
                tradeSum += score.discount;
                militarySum += score.marketAdjust;
                influenceSum += score.fundPenalty;
                resourcesSum += score.subsidy;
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

    /*
     * Lays out and draws the diplomacy panel for the selected country, showing either its military
     * alliance or its economic union depending on bitmaskTarget. drawDiplomacyPanel stacks sections
     * from top to bottom. Each sub-draw returns the height it used, and the next section starts that
     * far down plus a dp(22) gap, so the method can return the total height below oy. The same method
     * also works as a measuring pass: drawing is skipped while batch is null, and while measuring is
     * set it records scroll targets and the span of one expanded row. It reads leader references,
     * member and war lists, averaged mood factors and pending rule overrides from fields; a pending
     * override wins over the leader's stored value.
     */

    /**
     * Diplomacy panel: the military alliance view and the economic union view of the selected country.
     */


    /**
     * Accent colour for active or positive values, such as a chosen doctrine name or a trade stat
     * above zero.
     */
    public static final Color HIGHLIGHT_COLOR = UiDraw.ACCENT;
    /** Leader of the selected country's economic union. */
    public CountryState centerNationTarget;
    /** Whether the doctrine choices are expanded. */
    public boolean doctrineExpanded;
    public boolean showDetails;
    /** Whether the mood causes are expanded. */
    public boolean causesExpanded;
    public long lastUpdateTime;
    public int pressedRow;
    public boolean compactLayout;
    public String statusText;
    public boolean pendingRefresh;
    public int dragStartScroll;
    public int visibleHeight;
    public String tooltipText;
    public BitmapFont titleFont;
    public String selectedCountryId;
    public String hoverCountryId;
    public int panelLeft;
    public int panelTop;
    public int panelHeight;
    public int frameCount = 0;
    /** 1 shows the economic union, anything else the military alliance. */
    public int bitmaskTarget = 0;
    /**
     * Offset from the panel top (oy) to the lend-lease section in the alliance view; it starts at
     * -1 and is written here only during a measuring pass.
     */
    public int allianceScrollTarget = -1;
    /**
     * Offset from oy to the resources section in the economic view; it starts at -1 and is written
     * here only while measuring.
     */
    public int econScrollTarget = -1;
    /** Rule row whose editor is open. */
    public int activeId = 0;
    public final HashSet<String> markedNames = new HashSet<>();
    /** Selected statistics period. */
    public int activeTab = 0;
    /**
     * Top and bottom, in panel coordinates, of the expanded content of the row named by bestScore;
     * both stay -1 until a measuring pass records them.
     */
    public int dropTop = -1;
    public int dropBottom = -1;
    public int selectedCandidate = -1;
    public int pageIndex = 0;
    public int pageCount = 1;
    public long lastRefreshTime = 0L;
    /**
     * Integer.MIN_VALUE, not -1, marks "no override" here, because subsidies are shown signed and
     * a negative percentage must still be a valid override.
     */
    public int subsidiesOverride = Integer.MIN_VALUE;
    public final String[] tabLabels = new String[3];
    public int[] sectionHeights = new int[8];
    public final String[] factorLabels = new String[4];
    public final Color[] statColors = new Color[4];
    /**
     * Alliance member list, handed unchanged to drawMemberList in the alliance view.
     */
    public final ArrayList allianceMembers = new ArrayList<>();
    /**
     * Economic union member list, passed both to computeAverages for the mood section and to
     * drawMemberList.
     */
    public final ArrayList econLines = new ArrayList<>();
    /**
     * Holds WarEntry objects, cast one by one when the wars section is drawn; the section is
     * skipped while this list is empty.
     */
    public final ArrayList warEntries = new ArrayList<>();
    /**
     * When the selected country has no alliance leader, a non-empty list still brings the
     * lend-lease section into the panel.
     */
    public final ArrayList lendLeaseEntries = new ArrayList<>();
    /**
     * When the selected country has no union leader, a non-empty list still brings the resources
     * section into the economic view.
     */
    public final ArrayList milTargets = new ArrayList<>();
    /**
     * Scratch array reused for the three period labels of the trade grid, so it is overwritten on
     * every call.
     */
    public final String[] buttonLabels = new String[3];
    public final int[] optionValues = new int[3];
    public final String[] statTexts = new String[4];
    public final HashMap tabCache = new HashMap<>();

    /** A war of the alliance against another country. */
    public static final class WarEntry {
        /**
         * Enemy country id, looked up in state.countries; entries whose id is not found are not
         * drawn.
         */
        public String countryId;
        /**
         * False gives the row a join-war button; true gives a call button, but only when callCount
         * is above zero.
         */
        public boolean joined;
        /**
         * Count shown on the call button through the alliance_btn_call format; zero or less leaves
         * a joined war without a button.
         */
        public int callCount;
        public final ArrayList participants = new ArrayList<>();
        /**
         * Inserted into the alliance_war_row text under the enemy name; it defaults to empty so
         * that format always gets a string.
         */
        public String description = "";
    }

    public static final class ClickArea {
        public int x;
        public int y;
        public int width;
        public int height;
        public int action;
        public int argument;
        public String key;
        public boolean enabled;
    }

    public interface Callback {
        void accept(String countryName);
    }

    /**
     * Draws the panel at (ox, oy) with width panelWidth and returns the height used, bottom - oy.
     * With a null batch the drawing branches are skipped but every height is still summed, so a
     * caller can measure before drawing or scrolling. Section order in the code is screen order.
     * Each section header, section body and list returns its own height, and the running y is
     * always that bottom plus dp(22). When no country is selected, only the wrapped hint is drawn
     * and its height is returned.
     */
    public final int drawDiplomacyPanel(SpriteBatch batch, GameState state, int ox, int oy, int panelWidth) {
        CountryState selected = boundUnion;
        if (selected == null) {
            return drawWrappedText(ox, oy, panelWidth, textColor, batch,
                    LanguageManager.translate("dip_select_country"));
        }
        int bottom;
        // bitmaskTarget equal to 1 picks the economic union view; every other value falls through
        // to the military alliance view in the else branch.
        if (bitmaskTarget == 1) {
            CountryState leader = centerNationTarget;
            // A null union leader means the selected country belongs to no union, so only the
            // empty panel, the candidate list and possibly the resources section are laid out.
            if (leader != null) {
                // Reference comparison: true only when the selected country object is itself the
                // union leader. The flag is handed to the rule editors, the member list and the
                // buttons.
                boolean isLeader = leader == selected;
                int y = oy + drawFactionRow(batch, state, ox, oy, panelWidth, 1);
                ArrayList members = econLines;
                // The mood section appears only when computeAverages returns a value above zero
                // for the union members; otherwise y stays at the bottom of the faction row.
                if (computeAverages(state, members, centerNationTarget, 1) > 0) {
                    int sectionTop = UiDraw.dp(22) + y;
                    String moodTitle = LanguageManager.translate("alliance_mood_sec");
                    int contentTop = sectionTop + drawSectionHeader(ox, sectionTop, panelWidth,
                            ImageAssets.handshakeStatIcon, -1, batch, moodTitle);
                    // Section 8 is opened here and closed by endSection with the final bottom,
                    // which includes the expanded causes when they are shown.
                    beginSection(batch, 8, ox, contentTop, panelWidth);
                    int inset = UiDraw.dp(14);
                    int innerX = ox + inset;
                    int innerWidth = panelWidth - inset * 2;
                    int tallyY = UiDraw.dp(14) + contentTop;
                    int tallyBottom = drawMoodTally(batch, innerX, tallyY, innerWidth) + tallyY;
                    int causesTop = UiDraw.dp(10) + tallyBottom;
                    drawSeparator(batch, innerX, causesTop, innerWidth);
                    // The causes toggle is row id 14, the same number bestScore is compared with
                    // below; causesExpanded decides whether the factor block follows.
                    int causesBottom = causesTop + drawMemberRow(ox, causesTop, panelWidth, 14, batch,
                            LanguageManager.translate("alliance_mood_causes"), causesExpanded);
                    if (causesExpanded) {
                        int factorsY = UiDraw.dp(4) + causesBottom;
                        if (batch != null) {
                            // The icon is centred on the small text line: a line height of 20 and
                            // an icon of 16 put the icon 2 px below factorsY.
                            int factorIcon = iconSize();
                            drawIcon(batch, ImageAssets.accountTreeIcon, innerX,
                                    (smallLineHeight() - factorIcon) / 2 + factorsY, factorIcon, textColor);
                            String factorsLabel = UiDraw.ellipsize(UiDraw.smallFont,
                                    LanguageManager.translate("alliance_mood_factors"),
                                    innerWidth - factorIcon - UiDraw.dp(8), "...");
                            UiDraw.drawSmallText(UiDraw.dp(8) + (innerX + factorIcon), factorsY, textColor, batch,
                                    factorsLabel);
                        }
                        int rowY = LayoutMath.sumPadded(8, smallLineHeight(), factorsY);
                        // Bar scale: largest factor rounded up to a multiple of ten, at least 20.
                        int scale = (Math.max(Math.max(Math.max(20, Math.abs(hoverIndex)), Math.abs(this.avgMilitary)),
                                Math.max(Math.abs(avgTrade), Math.abs(this.avgInfluence))) + 9) / 10 * 10;
                        // Counts the factor rows actually drawn, so a single neutral line can
                        // stand in when every factor is zero.
                        int factorCount;
                        // Each factor row is drawn only for a non-zero value, and its returned
                        // height moves rowY down for the next row.
                        if (hoverIndex != 0) {
                            rowY += drawResourceRow(batch, innerX, rowY, innerWidth, ImageAssets.handshakeStatIcon,
                                    LanguageManager.translate("alliance_mood_relations"), hoverIndex, scale);
                            factorCount = 1;
                        } else {
                            factorCount = 0;
                        }
                        if (avgTrade != 0) {
                            rowY += drawResourceRow(batch, innerX, rowY, innerWidth, ImageAssets.percentIcon,
                                    LanguageManager.translate("alliance_mood_discount"), avgTrade, scale);
                            factorCount++;
                        }
                        int trade = this.avgMilitary;
                        // The trade icon follows the sign of the factor: trending down below zero,
                        // trending up above it.
                        if (trade != 0) {
                            rowY += drawResourceRow(batch, innerX, rowY, innerWidth,
                                    trade < 0 ? ImageAssets.trendingDownIcon : ImageAssets.trendingUpIcon,
                                    LanguageManager.translate("alliance_mood_trade"), this.avgMilitary, scale);
                            factorCount++;
                        }
                        if (this.avgInfluence != 0) {
                            rowY += drawResourceRow(batch, innerX, rowY, innerWidth,
                                    ImageAssets.accountBalanceWalletIcon,
                                    LanguageManager.translate("alliance_mood_fund_leader"), this.avgInfluence, scale);
                            factorCount++;
                        }
                        // Only when none of the four factors was drawn does the neutral line with
                        // a check icon take their place; otherwise rowY already marks the bottom.
                        int factorsBottom = factorCount == 0
                                ? rowY + drawHeaderRow(innerX, rowY, innerWidth, ImageAssets.checkIcon, textColor, batch,
                                LanguageManager.translate("alliance_mood_neutral")) : rowY;
                        int ruleY = UiDraw.dp(10) + factorsBottom;
                        // The rule line always shows the fixed value -20, passed through
                        // formatSigned into the alliance_mood_rule text.
                        int ruleBottom = ruleY + drawHeaderRow(innerX, ruleY, innerWidth, ImageAssets.policeIcon,
                                textColor, batch, LanguageManager.format("alliance_mood_rule", formatSigned(-20)));
                        int noteY = UiDraw.dp(6) + ruleBottom;
                        int noteBottom = noteY + drawHeaderRow(innerX, noteY, innerWidth, ImageAssets.globeIcon,
                                textColor, batch, LanguageManager.translate("alliance_mood_tariff_note"));
                        // dp(12) of padding closes the expanded causes block, and that bottom is
                        // what endSection and the measured span receive.
                        causesBottom = UiDraw.dp(12) + noteBottom;
                        // During a measuring pass, the span from the causes toggle to the end of
                        // its expanded content is recorded when bestScore names this row.
                        if (measuring && bestScore == 14) {
                            dropTop = causesTop;
                            dropBottom = causesBottom;
                        }
                    }
                    endSection(8, contentTop, causesBottom);
                    // Net effect: y becomes causesBottom, so the trade section starts below the
                    // mood section.
                    y = causesBottom - sectionTop + sectionTop;
                }
                int tradeTop = UiDraw.dp(22) + y;
                String tradeTitle = LanguageManager.translate("econ_sec_trade");
                int tradeContent = tradeTop + drawSectionHeader(ox, tradeTop, panelWidth, ImageAssets.paymentsIcon, -1,
                        batch, tradeTitle);
                String monthLabel = LanguageManager.translate("econ_period_month");
                String[] periodLabels = buttonLabels;
                periodLabels[0] = monthLabel;
                periodLabels[1] = LanguageManager.translate("econ_period_year");
                periodLabels[2] = LanguageManager.translate("econ_period_all");
                int[] periodIcons = {ImageAssets.timerIcon, ImageAssets.autorenewIcon, ImageAssets.eduIcon};
                int period = activeTab;
                String[] optionLabels;
                // The period grid marks activeTab as selected. Its option width is first measured
                // from the same three labels, and the grid's height is added to reach the stat
                // cells.
                int periodBottom = tradeContent + drawOptionGrid(batch, ox, tradeContent, panelWidth,
                        optionLabels = buttonLabels, periodIcons, 3, period, 46,
                        measureOptionWidth(panelWidth, optionLabels, 3, true, 3, false), scaledGap(1));
                int statsTop = UiDraw.dp(10) + periodBottom;
                String boughtLabel = LanguageManager.translate("econ_stat_bought");
                String[] labels = statLabels;
                labels[0] = boughtLabel;
                labels[1] = LanguageManager.translate("econ_stat_sold");
                labels[2] = LanguageManager.translate("econ_stat_tariff");
                labels[3] = LanguageManager.translate("econ_stat_fund");
                int gap = UiDraw.dp(8);
                // Four stat cells fit in one row on panels at least dp(560) wide; narrower panels
                // start with two columns.
                int columns = panelWidth >= UiDraw.dp(560) ? 4 : 2;
                int maxLines;
                int cellWidth;
                // Falls back to two columns when a caption would need more than two lines.
                while (true) {
                    cellWidth = UiUtil.solveScaled(columns, 1, gap, panelWidth, columns);
                    maxLines = 1;
                    for (int i = 0; i < 4; i++) {
                        String label = labels[i];
                        maxLines = Math.max(maxLines, wrapText(cellWidth - UiDraw.dp(20), label).size());
                    }
                    if (maxLines <= 2 || columns <= 2) {
                        break;
                    }
                    columns = 2;
                }
                // The caption area holds at most two lines and every cell gets the same height, so
                // cells in one grid row line up even when only one caption wraps.
                int captionLines = Math.min(2, maxLines);
                int captionPad = UiDraw.dp(12);
                int captionHeight = smallLineHeight() * captionLines + captionPad;
                int valueTop = UiDraw.dp(6) + captionHeight;
                int valueBottom = largeLineHeight() + valueTop;
                int cellHeight = UiDraw.dp(10) + valueBottom;
                // Cell i sits at column i % columns and row i / columns; with two columns, cell 3
                // is at column 1 of row 1.
                for (int i = 0; i < 4; i++) {
                    int cellX = LayoutMath.gridOrigin(cellWidth, gap, i % columns, ox);
                    int cellY = LayoutMath.gridOrigin(cellHeight, gap, i / columns, statsTop);
                    // Cell positions are computed on every pass, but the stat lookup and all
                    // drawing happen only when a batch is present.
                    if (batch != null) {
                        // Maps caption index to stat kind: bought is 0, sold is 1, tariff is 3 and
                        // fund is 2, so the tariff and fund kinds are swapped relative to the
                        // caption order. The value is read for the selected country and the chosen
                        // period.
                        int statKind = i == 0 ? 0 : i == 1 ? 1 : i == 2 ? 3 : 2;
                        long value = AllianceHelper.getEconStat(boundUnion, statKind, activeTab);
                        fillRect(batch, cellX, cellY, cellWidth, cellHeight, UiDraw.PANEL_BG);
                        Color border = UiDraw.BORDER;
                        UiDraw.drawBorder(cellX, cellY, cellWidth, cellHeight, UiDraw.dp(1), border, batch);
                        String label = labels[i];
                        List lines = wrapText(cellWidth - UiDraw.dp(20), label);
                        for (int line = 0; line < lines.size() && line < captionLines; line++) {
                            String text = (String) lines.get(line);
                            // On the last allowed caption line, when more wrapped lines remain,
                            // this line and only the next one are joined with a space and
                            // shortened to the cell width; any lines beyond those are dropped.
                            if (line == captionLines - 1 && lines.size() > captionLines) {
                                text = UiDraw.fitText(UiDraw.smallFont,
                                        a_2.b(text, " ").append((String) lines.get(line + 1)).toString(),
                                        cellWidth - UiDraw.dp(20));
                            }
                            int textX = UiDraw.dp(10);
                            int textY = UiDraw.dp(12) + cellY;
                            UiDraw.drawText(textX + cellX, smallLineHeight() * line + textY, textColor, batch, text);
                        }
                        String valueText = UiDraw.formatNumber(value);
                        int captionTop = UiDraw.dp(12) + cellY;
                        int captionEnd = smallLineHeight() * captionLines + captionTop;
                        int valueY = UiDraw.dp(6) + captionEnd;
                        int minIcon = UiDraw.dp(18);
                        // The stat icon tracks the main font's line height through
                        // LayoutMath.atLeastPadded, with dp(18) passed as the minimum.
                        int statIcon = LayoutMath.atLeastPadded(8, lineHeight(UiDraw.mainFont), minIcon);
                        drawIcon(batch, getTierColorId(i), UiDraw.dp(10) + cellX,
                                (lineHeight(UiDraw.mainFont) - statIcon) / 2 + valueY, statIcon,
                                value > 0L ? UiDraw.POSITIVE : textColor);
                        BitmapFont font = UiDraw.mainFont;
                        UiDraw.drawString(batch, font,
                                UiDraw.ellipsize(font, valueText, LayoutMath.spaceLeft(28, cellWidth, statIcon), "..."),
                                LayoutMath.sumPadded(18, cellX, statIcon), valueY,
                                value > 0L ? HIGHLIGHT_COLOR : textColor);
                    }
                }
                // Net result: statsTop + rows * (cellHeight + gap) - gap, where rows = (columns +
                // 3) / columns is 1 for four columns and 2 for two. Example: statsTop 300,
                // cellHeight 90, gap 8, two columns gives 300 + 196 - 8 = 488.
                int statsBottom = (cellHeight + gap) * ((columns + 3) / columns) + (statsTop - tradeTop) - gap + tradeTop;
                int rulesTop = UiDraw.dp(22) + statsBottom;
                String rulesTitle = LanguageManager.translate("econ_sec_rules");
                int rulesContent = rulesTop + drawSectionHeader(ox, rulesTop, panelWidth, ImageAssets.receiptIcon, -1,
                        batch, rulesTitle);
                beginSection(batch, 7, ox, rulesContent, panelWidth);
                int inset = UiDraw.dp(14);
                int marketOverride = this.commonMarketOverride;
                // A pending override of 0 or more takes precedence; only a negative override reads
                // the leader's stored common-market flag.
                boolean commonMarket = marketOverride >= 0 ? marketOverride == 1
                        : centerNationTarget.econUnionCommonMarket;
                int marketBottom = rulesContent + drawItemRow(batch, ox, rulesContent, panelWidth, 3,
                        LanguageManager.translate("econ_market"),
                        LanguageManager.translate(commonMarket ? "econ_on" : "econ_off"));
                // Rule rows carry ids 3 to 6. When openSection matches a row, its editor from
                // drawRulesSection is inserted directly beneath it, and every following row shifts
                // down by the editor's height.
                int discountY = openSection == 3
                        ? marketBottom + drawRulesSection(batch, ox, marketBottom, panelWidth, 3, isLeader) : marketBottom;
                int lineX = ox + inset;
                int lineWidth = panelWidth - inset * 2;
                drawSeparator(batch, lineX, discountY, lineWidth);
                int discountValue = this.discountOverride;
                // A negative override means none, so the leader's discount is shown; for example,
                // an override of 15 shows "15%" whatever the stored value is.
                int discount = discountValue < 0 ? centerNationTarget.econUnionDiscount : discountValue;
                int tariffY = discountY + drawItemRow(batch, ox, discountY, panelWidth, 4,
                        LanguageManager.translate("econ_row_discount"), UiUtil.join(discount, "%"));
                if (openSection == 4) {
                    tariffY += drawRulesSection(batch, ox, tariffY, panelWidth, 4, isLeader);
                }
                drawSeparator(batch, lineX, tariffY, lineWidth);
                int tariffValue = this.tariffOverride;
                int tariff = tariffValue < 0 ? centerNationTarget.econUnionTariff : tariffValue;
                int fundY = tariffY + drawItemRow(batch, ox, tariffY, panelWidth, 5,
                        LanguageManager.translate("econ_row_tariff"), UiUtil.join(tariff, "%"));
                if (openSection == 5) {
                    fundY += drawRulesSection(batch, ox, fundY, panelWidth, 5, isLeader);
                }
                drawSeparator(batch, lineX, fundY, lineWidth);
                int fundMode = this.fundModeOverride;
                if (fundMode < 0) {
                    fundMode = centerNationTarget.econUnionFundMode;
                }
                int rulesBottom = fundY + drawItemRow(batch, ox, fundY, panelWidth, 6,
                        LanguageManager.translate("econ_row_fund"),
                        LanguageManager.translate(fundMode != 1 ? fundMode != 2 ? "econ_fund_equal" : "econ_fund_leader"
                        : "econ_fund_need"));
                if (openSection == 6) {
                    rulesBottom += drawRulesSection(batch, ox, rulesBottom, panelWidth, 6, isLeader);
                }
                endSection(7, rulesContent, rulesBottom);
                // rulesTop is subtracted and added back, so the members list starts dp(22) below
                // rulesBottom.
                int membersY = UiDraw.dp(22) + (rulesBottom - rulesTop + rulesTop);
                int membersBottom = membersY + drawMemberList(batch, state, ox, membersY, panelWidth, 1, isLeader, members);
                int candidatesY = UiDraw.dp(22) + membersBottom;
                int candidatesBottom = candidatesY + drawCandidateList(batch, state, ox, candidatesY, panelWidth, 1);
                int resourcesY = UiDraw.dp(22) + candidatesBottom;
                // Records how far below oy the resources section starts, so a caller can scroll
                // straight to it after measuring.
                if (measuring) {
                    econScrollTarget = resourcesY - oy;
                }
                int resourcesBottom = resourcesY + drawResourcesSection(batch, state, ox, resourcesY, panelWidth);
                int buttonsY = UiDraw.dp(22) + resourcesBottom;
                bottom = buttonsY + drawButtons(batch, ox, buttonsY, panelWidth, 1, isLeader);
            } else {
                // No union: an empty-state panel with mode 1 stands in for the faction row, the
                // rules and the member list.
                int y = oy + drawEmptyPanel(batch, ox, oy, panelWidth, 1);
                int candidatesY = UiDraw.dp(22) + y;
                bottom = candidatesY + drawCandidateList(batch, state, ox, candidatesY, panelWidth, 1);
                // Even without a union, the resources section is added when milTargets holds
                // entries.
                if (!milTargets.isEmpty()) {
                    int resourcesY = UiDraw.dp(22) + bottom;
                    if (measuring) {
                        econScrollTarget = resourcesY - oy;
                    }
                    bottom = resourcesY + drawResourcesSection(batch, state, ox, resourcesY, panelWidth);
                }
            }
        } else {
            // The selected country's own lend-leases; a null list counts the same as an empty one
            // in hasLendLeases.
            List<CountryState.AidShipment> lendLeases = selected.lendLeases;
            boolean hasLendLeases = lendLeases != null && !lendLeases.isEmpty();
            CountryState leader = allianceLeader;
            if (leader != null) {
                // True only when the selected country is the alliance leader itself; this decides
                // first-pick, cooldown and cost text, and which rows can be edited.
                boolean isLeader = leader == boundUnion;
                int y = oy + drawFactionRow(batch, state, ox, oy, panelWidth, 0);
                ArrayList wars = warEntries;
                if (!wars.isEmpty()) {
                    int sectionTop = UiDraw.dp(22) + y;
                    String warsTitle = LanguageManager.translate("alliance_sec_wars");
                    int contentTop = sectionTop + drawSectionHeader(ox, sectionTop, panelWidth, ImageAssets.decoSwordsIcon,
                            wars.size(), batch, warsTitle);
                    beginSection(batch, 0, ox, contentTop, panelWidth);
                    CountryFlagManager flags = CountryFlagManager.getInstance();
                    int inset = UiDraw.dp(14);
                    int rowY = contentTop;
                    int shown = 0;
                    // Entries whose enemy is missing from state.countries are skipped without
                    // taking up a row, so shown counts only the drawn rows.
                    for (int i = 0; i < wars.size(); i++) {
                        WarEntry entry = (WarEntry) wars.get(i);
                        CountryState enemy = state.countries.get(entry.countryId);
                        if (enemy != null) {
                            int nextShown = shown + 1;
                            // Separators go only between visible rows, never above the first one.
                            if (shown > 0) {
                                drawSeparator(batch, ox + inset, rowY, panelWidth - inset * 2);
                            }
                            int warRowHeight = rowHeight();
                            String tooltip;
                            String buttonLabel;
                            Color buttonColor;
                            int buttonKind;
                            // Three cases: not yet joined gives a join button (kind 5); joined
                            // with pending calls gives a call button (kind 6) showing the count;
                            // joined with no calls gives no button and a width of zero.
                            if (!entry.joined) {
                                buttonLabel = LanguageManager.translate("alliance_btn_join_war");
                                tooltip = LanguageManager.format("alliance_tt_join_war", enemy.getLocalizedName());
                                buttonColor = UiDraw.WAR_BUTTON;
                                buttonKind = 5;
                            } else {
                                int calls = entry.callCount;
                                if (calls > 0) {
                                    buttonLabel = LanguageManager.format("alliance_btn_call", calls);
                                    tooltip = LanguageManager.translate("alliance_tt_call");
                                    buttonColor = UiDraw.CALL_BUTTON;
                                    buttonKind = 6;
                                } else {
                                    buttonKind = 0;
                                    buttonColor = null;
                                    buttonLabel = null;
                                    tooltip = null;
                                }
                            }
                            int buttonWidth;
                            if (buttonLabel != null) {
                                // The button is capped at a third of the panel. Example:
                                // panelWidth 600 caps it at 200, while a 24-wide icon and a
                                // 140-wide label with dp(32) padding would ask for 196 + dp(32) -
                                // 32.
                                int maxButton = panelWidth / 3;
                                int labelWidth = textWidth(buttonLabel);
                                int paddedLabel = UiDraw.dp(32) + labelWidth;
                                buttonWidth = Math.min(maxButton, buttonIconWidth(buttonKind) + paddedLabel);
                            } else {
                                buttonWidth = 0;
                            }
                            int flagWidth = UiDraw.dp(34);
                            int flagHeight = UiDraw.dp(23);
                            int flagX = ox + inset;
                            int nameX = UiDraw.dp(12) + (flagX + flagWidth);
                            int rightEdge = ox + panelWidth - inset;
                            // The name column runs from just right of the flag to the right inset,
                            // minus the button and a dp(12) gap when a button is present.
                            int nameWidth = rightEdge - (buttonWidth > 0 ? UiDraw.dp(12) + buttonWidth : 0) - nameX;
                            if (batch != null) {
                                drawFlag(flagX, Align.centered(warRowHeight, flagHeight, 2, rowY), flagWidth, flagHeight,
                                        AllianceHelper.flagOf(flags, entry.countryId), batch);
                                int textY = centeredTextY(rowY, warRowHeight);
                                BitmapFont font = UiDraw.mainFont;
                                String enemyName = enemy.getLocalizedName();
                                float maxWidth = nameWidth;
                                UiDraw.drawString(batch, font, UiDraw.ellipsize(font, enemyName, maxWidth, "..."), nameX,
                                        textY, UiDraw.TITLE);
                                // The details line sits one large line height plus dp(2) below the
                                // name and is fitted to the same width as the name.
                                String details = LanguageManager.format("alliance_war_row", entry.description);
                                String detailsText = UiDraw.fitText(UiDraw.smallFont, details, maxWidth);
                                int detailsY = largeLineHeight() + textY;
                                UiDraw.drawText(nameX, UiDraw.dp(2) + detailsY, textColor, batch, detailsText);
                            }
                            if (buttonLabel != null) {
                                // The button is centred vertically in the row and passes the enemy
                                // id, so the press is tied to that war.
                                drawActionButton(rightEdge - buttonWidth, (warRowHeight - buttonHeight()) / 2 + rowY,
                                        buttonWidth, buttonHeight(), buttonKind, buttonColor, batch, buttonLabel,
                                        entry.countryId, tooltip, true);
                            }
                            rowY += warRowHeight;
                            shown = nextShown;
                        }
                    }
                    endSection(0, contentTop, rowY);
                    // y becomes the bottom of the last war row drawn.
                    y = rowY - sectionTop + sectionTop;
                }
                int doctrineTop = UiDraw.dp(22) + y;
                String doctrineTitle = LanguageManager.translate("alliance_sec_doctrine");
                int doctrineContent = doctrineTop + drawSectionHeader(ox, doctrineTop, panelWidth,
                        ImageAssets.militaryTechIcon, -1, batch, doctrineTitle);
                beginSection(batch, 1, ox, doctrineContent, panelWidth);
                int inset = UiDraw.dp(14);
                // Doctrine ids 1 to 4 are the selectable ones; the leader's current value goes
                // through hasDoctrine before any name or icon is chosen.
                int doctrine = allianceLeader.allianceDoctrine;
                boolean hasDoctrine = AllianceHelper.hasDoctrine(doctrine);
                // Cohesion is shown as a whole percentage, e.g. a ratio of 0.756 becomes
                // round(75.6) = 76.
                int cohesion = Math.round(AllianceHelper.cohesionRatio(allianceLeader.allianceCohesion) * 100.0F);
                int padding = UiDraw.dp(14);
                // The doctrine icon spans two main-font lines, but never less than dp(24).
                int doctrineIconSize = Math.max(UiDraw.dp(24), lineHeight(UiDraw.mainFont) * 2);
                int iconX = ox + padding;
                int textX = UiDraw.dp(12) + (iconX + doctrineIconSize);
                int right = ox + panelWidth;
                int textRight = right - padding;
                int availableWidth = textRight - textX;
                String badge;
                if (hasDoctrine) {
                    badge = LanguageManager.format("alliance_doctrine_active", cohesion);
                } else {
                    badge = null;
                }
                int badgeWidth;
                if (badge != null) {
                    int badgeTextWidth = UiDraw.measureWidth(UiDraw.smallFont, badge);
                    badgeWidth = UiDraw.dp(18) + badgeTextWidth;
                } else {
                    badgeWidth = 0;
                }
                String firstKey = "alliance_doctrine_first";
                int effectsHeight;
                // The effects text is measured first with a null batch, because the block height
                // is needed whether or not anything is drawn. The same text is drawn for real
                // further down when a batch exists.
                if (hasDoctrine) {
                    effectsHeight = drawDoctrineEffects(null, doctrine, textX, 0, availableWidth);
                } else {
                    effectsHeight = drawWrappedText(textX, 0, availableWidth, textColor, null,
                            LanguageManager.translate(isLeader ? "alliance_doctrine_first" : "alliance_doctrine_not_leader"));
                }
                int headerPad = UiDraw.dp(14);
                // Block height is the name line plus dp(14), plus the effects height with
                // LayoutMath.sumPadded padding of 4, plus dp(12) more below.
                int headerHeight = LayoutMath.sumPadded(4, largeLineHeight() + headerPad, effectsHeight);
                int blockHeight = UiDraw.dp(12) + headerHeight;
                if (batch != null) {
                    int rowTop = UiDraw.dp(14) + doctrineContent;
                    // Icon by doctrine: 2 gives swords, 3 groups, 4 bolt, and any other active
                    // value a shield. With no doctrine the generic doctrine icon is shown in the
                    // plain text colour.
                    drawIcon(batch, hasDoctrine
                            ? doctrine != 2
                            ? doctrine != 3 ? doctrine != 4 ? ImageAssets.shieldIcon : ImageAssets.speedIcon
                            : ImageAssets.groupsIcon
                            : ImageAssets.decoSwordsIcon : ImageAssets.militaryTechIcon,
                            iconX, lineHeight(UiDraw.mainFont) / 2 + rowTop - doctrineIconSize / 2, doctrineIconSize,
                            hasDoctrine ? UiDraw.DOCTRINE_ACTIVE : textColor);
                    String doctrineName = LanguageManager.translate(hasDoctrine ? AllianceHelper.doctrineNameKey(doctrine)
                            : "alliance_doctrine_none");
                    BitmapFont font = UiDraw.mainFont;
                    // The name is shortened so it never runs into the cohesion badge, leaving a
                    // dp(10) gap when the badge is present.
                    UiDraw.drawString(batch, font, UiDraw.ellipsize(font, doctrineName,
                            availableWidth - (badgeWidth > 0 ? UiDraw.dp(10) + badgeWidth : 0), "..."), textX, rowTop,
                            hasDoctrine ? HIGHLIGHT_COLOR : textColor);
                    if (badge != null) {
                        int badgeLine = smallLineHeight();
                        int badgeHeight = UiDraw.dp(4) + badgeLine;
                        drawBadge(textRight - badgeWidth, lineHeight(UiDraw.mainFont) / 2 + rowTop - badgeHeight / 2,
                                badgeWidth, badgeHeight, UiDraw.BADGE_BG, UiDraw.BADGE_TEXT, batch, badge);
                    }
                    int nameBottom = largeLineHeight() + rowTop;
                    int effectsY = UiDraw.dp(4) + nameBottom;
                    if (hasDoctrine) {
                        drawDoctrineEffects(batch, doctrine, textX, effectsY, availableWidth);
                    } else {
                        drawWrappedText(textX, effectsY, availableWidth, textColor, batch,
                                LanguageManager.translate(!isLeader ? "alliance_doctrine_not_leader" : firstKey));
                    }
                }
                int optionsTop = doctrineContent + blockHeight;
                // A leader with no doctrine sees the options straight away with no toggle row;
                // everyone else must expand them through the toggle.
                boolean canPickFirst = isLeader && !hasDoctrine;
                boolean showOptions = canPickFirst || doctrineExpanded;
                int daysLeft;
                if (isLeader && hasDoctrine) {
                    // Days left in a yearly cooldown. Example: day 500 with the doctrine set on
                    // day 300 gives 365 - 200 = 165; a value of zero or below means the doctrine
                    // can be changed.
                    daysLeft = 365 - (state.day - allianceLeader.allianceDoctrineDay);
                } else {
                    daysLeft = 0;
                }
                int optionsY;
                // Toggle row id 10: non-leaders see the "all doctrines" label, and a leader sees
                // either the days left or the change label.
                if (!canPickFirst) {
                    drawSeparator(batch, ox + inset, optionsTop, panelWidth - inset * 2);
                    optionsY = drawMemberRow(ox, optionsTop, panelWidth, 10, batch,
                            !isLeader ? LanguageManager.translate("alliance_doctrine_all")
                            : daysLeft > 0
                            ? LanguageManager.format("alliance_doctrine_cooldown_left", Integer.valueOf(daysLeft))
                            : LanguageManager.translate("alliance_doctrine_change"), showOptions) + optionsTop;
                } else {
                    optionsY = optionsTop;
                }
                if (showOptions) {
                    // Lists doctrines 1 to 4 and skips the one already in force.
                    for (int option = 1; option < 5; option++) {
                        if (option != doctrine) {
                            drawSeparator(batch, ox + inset, optionsY, panelWidth - inset * 2);
                            int optionInset = UiDraw.dp(14);
                            // Non-leaders get a fixed reason key, so they never get a choose
                            // button; for a leader, any non-null reason from
                            // SetAllianceDoctrineAction also hides it.
                            String blockReason = isLeader
                                    ? SetAllianceDoctrineAction.blockReason(state, boundUnion, option)
                                    : "alliance_doctrine_not_leader";
                            boolean canChoose = isLeader && blockReason == null;
                            String chooseLabel;
                            if (canChoose) {
                                chooseLabel = LanguageManager.translate("alliance_doctrine_choose");
                            } else {
                                chooseLabel = null;
                            }
                            int buttonWidth;
                            if (chooseLabel != null) {
                                int maxButton = panelWidth / 3;
                                int labelWidth = textWidth(chooseLabel);
                                int paddedLabel = UiDraw.dp(32) + labelWidth;
                                buttonWidth = Math.min(maxButton, buttonIconWidth(4) + paddedLabel);
                            } else {
                                buttonWidth = 0;
                            }
                            int minIcon = UiDraw.dp(20);
                            int optionIconSize = LayoutMath.sizeFor(2, lineHeight(UiDraw.mainFont) * 2, minIcon);
                            int optionIconX = ox + optionInset;
                            int optionTextX = UiDraw.dp(12) + (optionIconX + optionIconSize);
                            int optionRight = right - optionInset;
                            int optionTextWidth = optionRight - (buttonWidth > 0 ? UiDraw.dp(12) + buttonWidth : 0)
                                    - optionTextX;
                            // Each option's effects are measured before drawing for the same
                            // reason as the current doctrine: the row height must be known in the
                            // measuring pass too.
                            int optionEffects = drawDoctrineEffects(null, option, optionTextX, 0, optionTextWidth);
                            int optionPad = UiDraw.dp(12);
                            int optionContent = LayoutMath.sumPadded(3, largeLineHeight() + optionPad, optionEffects);
                            int optionHeight = UiDraw.dp(10) + optionContent;
                            // With a choose button, LayoutMath.atLeastPadded is given the small
                            // button height, padding 16 and the text height to size the row.
                            if (canChoose) {
                                optionHeight = LayoutMath.atLeastPadded(16, smallButtonHeight(), optionHeight);
                            }
                            if (batch != null) {
                                int rowTop = UiDraw.dp(12) + optionsY;
                                drawIcon(batch, option != 2
                                        ? option != 3 ? option != 4 ? ImageAssets.shieldIcon : ImageAssets.speedIcon
                                        : ImageAssets.groupsIcon : ImageAssets.decoSwordsIcon,
                                        optionIconX, lineHeight(UiDraw.mainFont) / 2 + rowTop - optionIconSize / 2,
                                        optionIconSize, UiDraw.DOCTRINE_ICON);
                                String optionName = UiDraw.ellipsize(UiDraw.mainFont,
                                        LanguageManager.translate(AllianceHelper.doctrineNameKey(option)), optionTextWidth,
                                        "...");
                                UiDraw.drawString(batch, UiDraw.mainFont, optionName, optionTextX, rowTop, HIGHLIGHT_COLOR);
                                int nameBottom = largeLineHeight() + rowTop;
                                drawDoctrineEffects(batch, option, optionTextX, UiDraw.dp(3) + nameBottom, optionTextWidth);
                            }
                            if (canChoose) {
                                // The small button carries code 4 with the option id as its
                                // argument, which identifies the doctrine to pick.
                                drawSmallButton(batch, optionRight - buttonWidth,
                                        (optionHeight - smallButtonHeight()) / 2 + optionsY, buttonWidth,
                                        smallButtonHeight(), chooseLabel, false, 4, option, null,
                                        LanguageManager.translate("alliance_doctrine_pick"));
                            }
                            optionsY += optionHeight;
                        }
                    }
                    String note;
                    // Footer note: non-leaders are told why they cannot choose, and a leader whose
                    // cooldown has run out sees the change cost. A leader still in cooldown or
                    // picking a first doctrine gets no note.
                    if (!isLeader) {
                        note = LanguageManager.translate("alliance_doctrine_not_leader");
                    } else if (hasDoctrine && daysLeft <= 0) {
                        note = LanguageManager.format("alliance_doctrine_cost",
                                AllianceHelper.doctrineChangeCost(boundUnion));
                    } else {
                        note = null;
                    }
                    if (note != null) {
                        int noteX = ox + inset;
                        int noteWidth = panelWidth - inset * 2;
                        drawSeparator(batch, noteX, optionsY, noteWidth);
                        int noteY = UiDraw.dp(10) + optionsY;
                        int noteBottom = noteY + drawWrappedText(noteX, noteY, noteWidth, textColor, batch, note);
                        optionsY = UiDraw.dp(8) + noteBottom;
                    }
                    // In a measuring pass, the span from the toggle row down to the end of the
                    // options is recorded when bestScore names row 10.
                    if (measuring && bestScore == 10) {
                        dropTop = optionsTop;
                        dropBottom = optionsY;
                    }
                }
                endSection(1, doctrineContent, optionsY);
                // Subtracting and adding doctrineTop leaves optionsY, so the charter starts dp(22)
                // below the doctrine section.
                int charterTop = UiDraw.dp(22) + (optionsY - doctrineTop + doctrineTop);
                String charterTitle = LanguageManager.translate("alliance_sec_charter");
                int charterContent = charterTop + drawSectionHeader(ox, charterTop, panelWidth,
                        ImageAssets.receiptIcon, -1, batch, charterTitle);
                beginSection(batch, 2, ox, charterContent, panelWidth);
                int charterInset = UiDraw.dp(14);
                int warOverride = this.mandatoryWarOverride;
                // A pending override of 0 or more wins; a negative one reads
                // isAllianceMandatoryWar from the leader.
                boolean mandatoryWar = warOverride >= 0 ? warOverride == 1 : allianceLeader.isAllianceMandatoryWar();
                int obligationBottom = charterContent + drawItemRow(batch, ox, charterContent, panelWidth, 1,
                        LanguageManager.translate("alliance_row_obligation"),
                        LanguageManager.translate(mandatoryWar ? "alliance_obl_all" : "alliance_obl_defensive"));
                // Charter rows are ids 1 and 2; a matching openSection opens that row's editor
                // beneath it, as in the economic rules.
                int subsidiesY = openSection == 1
                        ? obligationBottom + drawRulesSection(batch, ox, obligationBottom, panelWidth, 1, isLeader)
                        : obligationBottom;
                drawSeparator(batch, ox + charterInset, subsidiesY, panelWidth - charterInset * 2);
                int subsidiesValue = this.subsidiesOverride;
                // formatSigned keeps the sign visible, so a value of 5 reads with a plus and -5
                // with a minus, followed by "%".
                int subsidies = subsidiesValue == Integer.MIN_VALUE ? allianceLeader.getAllianceSubsidiesPercent()
                        : subsidiesValue;
                int charterBottom = subsidiesY + drawItemRow(batch, ox, subsidiesY, panelWidth, 2,
                        LanguageManager.translate("alliance_row_subsidies"), formatSigned(subsidies) + "%");
                if (openSection == 2) {
                    charterBottom += drawRulesSection(batch, ox, charterBottom, panelWidth, 2, isLeader);
                }
                endSection(2, charterContent, charterBottom);
                int membersY = UiDraw.dp(22) + (charterBottom - charterTop + charterTop);
                int membersBottom = membersY + drawMemberList(batch, state, ox, membersY, panelWidth, 0, isLeader,
                        allianceMembers);
                int candidatesY = UiDraw.dp(22) + membersBottom;
                int candidatesBottom = candidatesY + drawCandidateList(batch, state, ox, candidatesY, panelWidth, 0);
                int lendLeaseY = UiDraw.dp(22) + candidatesBottom;
                // Records where the lend-lease section starts relative to oy, for scrolling to it
                // after a measuring pass.
                if (measuring) {
                    allianceScrollTarget = lendLeaseY - oy;
                }
                int lendLeaseBottom = lendLeaseY + drawLendLeaseSection(batch, state, ox, lendLeaseY, panelWidth);
                int buttonsY = UiDraw.dp(22) + lendLeaseBottom;
                bottom = buttonsY + drawButtons(batch, ox, buttonsY, panelWidth, 0, isLeader);
            } else {
                int y = oy + drawEmptyPanel(batch, ox, oy, panelWidth, 0);
                int candidatesY = UiDraw.dp(22) + y;
                bottom = candidatesY + drawCandidateList(batch, state, ox, candidatesY, panelWidth, 0);
                // With no alliance, the lend-lease section still appears when either the panel's
                // own entries or the selected country's lend-leases exist.
                if (!lendLeaseEntries.isEmpty() || hasLendLeases) {
                    int lendLeaseY = UiDraw.dp(22) + bottom;
                    if (measuring) {
                        allianceScrollTarget = lendLeaseY - oy;
                    }
                    bottom = lendLeaseY + drawLendLeaseSection(batch, state, ox, lendLeaseY, panelWidth);
                }
            }
        }
        // Height of everything laid out, measured from the panel top that was passed in.
        return bottom - oy;
    }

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

    /**
     * Keeps all panel state in public mutable fields that the draw methods and refreshData share;
     * nothing here synchronises access, so all calls are expected to come from one thread.
     */


    // === Color constants ===
    public static final Color highlightColor = UiDraw.highlightColor, textColor = UiDraw.textColor;
    public CountryState boundUnion;
    public CountryState allianceCountry;
    public boolean hasLeader;
    public String hoveredName;
    public boolean expanded;
    /**
     * Nanosecond timestamp of the last candidate collection, which refreshData repeats at most
     * every two seconds unless forced.
     */
    public long endTime;
    public int hoverId;
    public int lastTouchY;
    public int touchY;
    /**
     * Expand flags for the non-allowed candidates, indexed by the offset passed to
     * drawCandidateList (0 or 1).
     */
    public final boolean[] toggles = new boolean[2];
    public int focusedSection = 0;
    /**
     * Together with entryCount, identifies the pressed hit region: bottomIndex holds its id and
     * entryCount its index or offset.
     */
    public int bottomIndex = -1;
    public int pageSize = 1;
    public int bestIntelOverride = -1;
    public int bestIntelAmount = -1;
    public int bestIntelTarget = -1;
    public final String[] headerTexts = new String[4];
    public final String[] sectionTitles = new String[3];
    /**
     * Scratch buffers for the detail line of one candidate row, at most four parts: proximity,
     * bloc, relation and the "ok" note.
     */
    public final String[] effectTexts = new String[4];
    public final Color[] rowColors = new Color[4];
    public final String[] amountLabels = new String[4];
    public final HashMap rowCache = new HashMap();

    /**
     * Clears scroll, hover, toggle and marking state before showing the panel; mode 1 only changes
     * bitmaskTarget.
     */
    public final void reset(final int mode) {
        bitmaskTarget = mode == 1 ? 1 : 0;
        scrollOffset = 0.0F;
        scrollVelocity = 0.0F;
        anchor = -1.0F;
        openSection = 0;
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
                              final Color color, final com.badlogic.gdx.graphics.g2d.SpriteBatch batch, final String text,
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
    public final int drawCandidate(final com.badlogic.gdx.graphics.g2d.SpriteBatch batch, final GameState state,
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
                final CountryState bloc = state.countries.get(theirLeader);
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
    public final int drawCandidateList(final com.badlogic.gdx.graphics.g2d.SpriteBatch batch, final GameState state,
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
            warEntries.clear();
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
                        final HashMap<String, WarEntry> byEnemy = new HashMap<>();
                        final List<WarEntry> sections = new ArrayList<>();
                        for (final CountryState ally : (ArrayList<CountryState>) allianceEntries) {
                            for (final String enemyName : (ArrayList<String>) AllianceHelper.getAdjacentCountries(wars, ally.getName())) {
                                final CountryState neighbour = (CountryState) countries.get(enemyName);
                                // Countries led by the same mode-0 leader as the player are not
                                // treated as enemies, so bloc members never get a section.
                                if (AllianceHelper.sameLeader(boundUnion, neighbour, 0)) {
                                    continue;
                                }
                                WarEntry section = byEnemy.get(enemyName);
                                if (section == null) {
                                    section = new WarEntry();
                                    section.countryId = enemyName;
                                    byEnemy.put(enemyName, section);
                                    sections.add(section);
                                }
                                section.participants.add(ally.getName());
                                if (ally == boundUnion) {
                                    section.joined = true;
                                }
                            }
                        }
                        for (final WarEntry section : sections) {
                            final StringBuilder list = new StringBuilder();
                            for (final Object itemObj : section.participants) {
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
                            section.description = list.toString();
                            final CountryState enemy = (CountryState) countries.get(section.countryId);
                            // The callable count is only computed for enemies the player borders,
                            // because joined is set only when the player was among the members
                            // that added to the section.
                            section.callCount = section.joined
                                    ? CallAlliesAction.callableCount(state, boundUnion, enemy)
                                    : 0;
                        }
                        warEntries.addAll(sections);
                    }
                }

                final String econLeader = AllianceHelper.getLeaderName(1, boundUnion);
                if (econLeader != null) {
                    econLines.addAll(
                            AllianceHelper.listMembers(countries, econLeader, 1));
                    centerNation = (CountryState) countries.get(econLeader);
                }
                // the sections read the blocs' leaders and members under these names
                playerCountry = boundUnion;
                allianceLeader = allianceHead = allianceCountry;
                centerNationTarget = econUnionHead = centerNation;
                allianceMembers.clear();
                allianceMembers.addAll(allianceEntries);
                econMembers.clear();
                econMembers.addAll(econLines);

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
                // the lend-lease section and its target picker list the same countries
                lendLeaseCandidates.clear();
                lendLeaseCandidates.addAll(allianceInvites);
                lendLeaseEntries.clear();
                lendLeaseEntries.addAll(allianceInvites);
                allianceTargets.clear();
                allianceTargets.addAll(allianceInvites);
                milTargets.clear();
                for (final CountryState target : (ArrayList<CountryState>) sorted) {
                    if (target != boundUnion && SendResourcesAction.canSend(boundUnion, target)) {
                        milTargets.add(target);
                    }
                }
                if (hintText == null || findByName(hintText, milTargets) == null) {
                    hintText = milTargets.isEmpty() ? null : ((CountryState) milTargets.get(0)).getName();
                }
                // the resources form's arrows step through the same send targets
                transferTargets.clear();
                transferTargets.addAll(milTargets);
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
                lendLeaseAmount = Math.max(0L,
                        Math.min(lendLeaseAmount, AllianceHelper.getUnitCount(lendLeaseKind, boundUnion)));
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
                    subsidiesOverride = Integer.MIN_VALUE;
                    commonMarketOverride = -1;
                    fundModeOverride = -1;
                    mandatoryWarOverride = -1;
                    bestIntelOverride = -1;
                    bestIntelAmount = -1;
                    bestIntelTarget = -1;
                    cooldownEnd = 0L;
                }
            }
        }
    }
    public int cursorX;
    public Widgets.Entry entry;
    public int anchorX;
    public int anchorY;
    public int focusTop = -1;
    public int focusBottom = -1;
    public int mode = 0;
    public final int[] slotValues = new int[4];
    public final String[] rowLabels = new String[3];
    public final String[] slotLabels = new String[4];
    public final Color[] slotColors = new Color[4];
    public int[] rowValues = new int[8];
    public final int[] slotIcons = new int[4];
    public final String[] slotHints = new String[4];

    public static final class Section {
        public String name;
        public boolean collapsed;
        public int count;
        public final ArrayList items = new ArrayList<>();
        public String label = "";
    }

    /**
     * pressAt uses left as the region id (99 is ignored) and top as the entry count. It also reads
     * label, width and padding, and acts only when selected is true.
     */
    public static final class HitArea {        public String label;
        public boolean selected;

        public int left, top, width, height, padding, gap;

        public int command;
        public int param;
        public int x;
        public int y;
        public boolean hover;

		/**
		 * Matched against pressedKind; it is the case value the release dispatches on.
		 */
		public int id;
		public int w;
		public int h;
		public String caption;
		/**
		 * Inactive areas never trigger an action, even when the press and release both land on
		 * them.
		 */
		public boolean active;
        public int index;
    }

    @Override
    public final boolean onDragged(int screenX, int screenY) {
        if (!visible) return false;
        // Any pending press state is cleared first, so a drag never also counts as a plain press.
        clearPress();
        if (enabled) {
            confirmAction(screenX, false);
            return true;
        }
        // Start scrolling once the pointer has moved far enough from a press inside the list area.
        if (!canUsurpFlag && Math.abs(screenY - selectedRow) > UiKit.scaled(8)
            && selectedRow >= buttonTotal && selectedRow <= buttonTotal + cursorX) {
            canUsurpFlag = true;
            scrolling = true;
            // Clearing anchor and bottomIndex drops the pending tap, so releasing after a scroll
            // selects nothing.
            anchor = -1f;
            bottomIndex = -1;
        }
        if (canUsurpFlag) {
            // The delta is positive when the pointer moves up. A move from y 300 to y 280 adds 20
            // to the offset before clamping.
            float delta = columnIndex - screenY;
            scrollOffset = Easing.clampFloatSum(scrollOffset, delta, scale, 0f);
            scrollVelocity = delta * 30f;
            columnIndex = screenY;
            return true;
        }
        // Dragging outside a slider or scroll is consumed only while the pointer stays inside the
        // panel.
        return containsPoint(screenX, screenY);
    }

    @Override
    public final boolean pressAt(int screenX, int screenY) {
        if (!visible) return false;
        if (!containsPoint(screenX, screenY)) return false;

        // Both the press origin and the last drag position start at the press point, so the first
        // scroll delta is measured from here.
        selectedRow = screenY;
        columnIndex = screenY;
        canUsurpFlag = false;
        scrollVelocity = 0f;
        enabled = false;

        HitArea hit = findHitArea(screenX, screenY);
        bottomIndex = -1;
        // A region registered with its selected flag false, or with id 99, is ignored, and the
        // press is still consumed.
        if (hit != null && hit.left != 99 && hit.selected) {
            switch (hit.left) {
                // These regions follow the pointer while it is held down.
                case 14, 26, 29, 37, 41 -> {
                    enabled = true;
                    sliderDragging = true;
                    animType = hit.left;
                    // The track starts a small margin inside the region and spans its width less
                    // both margins, so confirmAction can map the pointer X into the track.
                    animStart = hit.x + UiKit.scaled(6);
                    animDuration = MathUtil.scaleFactor(12, hit.padding, 1);
                    // The value jumps to the pressed position at once instead of waiting for the
                    // first drag event.
                    confirmAction(screenX, false);
                }
                default -> {
                    bottomIndex = hit.left;
                    entryCount = hit.top;
                    title = hit.label;
                    // the release (onTouchUp) matches the press under these names
                    pressedKind = bottomIndex;
                    pressedParam = entryCount;
                    pressedText = title;
                }
            }
        }
        return true;
    }

    public final int drawOptionGrid(SpriteBatch batch, int left, int top, int width, String[] labels, int[] icons, int totalCount, int selectedIndex, int actionId, int baseId, Color accent) {
        if (totalCount <= 0) return 0;

        // The column count is baseId clamped to between 1 and totalCount. With totalCount 5 and
        // baseId 3 there are 3 columns, and cell 4 lands in column 1, row 1.
        int columns = Math.max(1, Math.min(baseId, totalCount));
        int gap = UiKit.scaled(6);
        int cellWidth = Easing.solveScaled(columns, 1, gap, width, columns);
        int height = cellHeight();
        int rows = Easing.scaleIndex(totalCount, columns, 1, columns);

        for (int index = 0; index < totalCount; index++) {
            int cellX = MathUtil.gridPos(cellWidth, gap, index % columns, left);
            int cellY = MathUtil.gridPos(height, gap, index / columns, top);
            boolean active = index == selectedIndex;

            // An actionId of 0 draws a display-only grid with no hit regions. The flag passed is
            // false for the active cell.
            if (actionId != 0) {
                addHitRegion(actionId, index, null, cellX, cellY, cellWidth, height, !active, null);
            }

            // A null batch runs layout only, registering hits and returning the height without
            // drawing.
            if (batch != null) {
                if (active) {
                    drawCellBackground(batch, cellX, cellY, cellWidth, height, accent);
                } else {
                    drawCellBackground(batch, cellX, cellY, cellWidth, height, UiKit.idleColor);
                    UiKit.drawFrame(cellX, cellY, cellWidth, height, UiKit.scaled(1), UiKit.borderColor, batch);
                }

                Color textColor = active ? UiKit.brighten(accent) : highlightColor;
                int textX = cellX + UiKit.scaled(8);
                // An icon is used only when the array reaches this index and holds a positive id.
                // With an icon the caption sits after it; without one the caption is centred.
                boolean hasIcon = icons != null && index < icons.length && icons[index] > 0;
                if (hasIcon) {
                    int iconSize = MathUtil.iconSize(10, height, UiKit.scaled(16));
                    drawIcon(batch, icons[index], textX, Layout.centerY(height, iconSize, 2, cellY), iconSize, textColor);
                    textX = MathUtil.advance(6, iconSize, textX);
                }
                String caption = UiKit.fitText(UiKit.font, labels[index], MathUtil.remainingWidth(8, cellX + cellWidth, textX));
                if (!hasIcon) {
                    textX = cellX + (cellWidth - measureLayoutWidth(caption)) / 2;
                }
                UiKit.drawText(textX, UiKit.baselineY(UiKit.font, cellY, height), textColor, batch, caption);
            }
        }

        // The total height has no trailing gap. For example, 2 rows of height 40 with gap 6 give
        // 86.
        return rows * (height + gap) - gap;
    }

    public final void applyAllianceRules() {
        if (allianceCountry == null || allianceCountry != boundUnion) return;
        // Unedited values fall back to the country's stored subsidy percentage and war obligation.
        int subsidies = subsidiesOverride == Integer.MIN_VALUE ? allianceCountry.getAllianceSubsidiesPercent() : subsidiesOverride;
        boolean mandatoryWar = mandatoryWarOverride >= 0 ? mandatoryWarOverride == 1 : allianceCountry.isAllianceMandatoryWar();
        queueAction(new AllianceRulesAction(GameState.getInstance().localPlayerId, subsidies, mandatoryWar));
    }

    public final int drawRulesSection(SpriteBatch batch, int left, int top, int width, int action, boolean dealActive) {
        int inset = UiKit.scaled(14);
        int contentX = left + inset;
        int contentWidth = width - inset * 2;
        int y = top + UiKit.scaled(2);
        Color accent = colorForTarget(bitmaskTarget);
        Color textColor = AllianceView.textColor;

        // The action picks one rule editor. Rows that share an id act as one radio group, told
        // apart by their index argument.
        switch (action) {
            case 1 -> {
                boolean fullAid = mandatoryWarOverride >= 0 ? mandatoryWarOverride == 1 : allianceCountry.isAllianceMandatoryWar();
                y += drawMemberRow(batch, contentX, y, contentWidth, LanguageManager.translate("alliance_obl_defensive"), LanguageManager.translate("alliance_obl_defensive_hint"), !fullAid, dealActive, 3, 0, accent);
                y += drawMemberRow(batch, contentX, y, contentWidth, LanguageManager.translate("alliance_obl_all"), LanguageManager.translate("alliance_obl_all_hint"), fullAid, dealActive, 3, 1, accent);
            }
            case 2 -> {
                int percentage = subsidiesOverride == Integer.MIN_VALUE ? allianceCountry.getAllianceSubsidiesPercent() : subsidiesOverride;
                y += UiKit.scaled(6);
                // Maps a subsidy range of -100 to 100 onto 0 to 1, so 20 becomes 0.6. Id 41 is one
                // of the draggable regions in pressAt.
                y += drawSlider(batch, contentX, y, contentWidth, null, (percentage + 100) / 200f, 0.5f, 41, 42, 43, dealActive, accent);
                y += drawHeaderRow(contentX, y, contentWidth, ImageAssets.helpOutlineIcon, textColor, batch, LanguageManager.translate("alliance_subsidies_hint"));
            }
            case 3 -> {
                boolean marketOn = commonMarketOverride >= 0 ? commonMarketOverride == 1 : centerNation.econUnionCommonMarket;
                y += drawMemberRow(batch, contentX, y, contentWidth, LanguageManager.translate("econ_on"), LanguageManager.translate("econ_market_hint"), marketOn, dealActive, 25, 0, accent);
                y += drawMemberRow(batch, contentX, y, contentWidth, LanguageManager.translate("econ_off"), null, !marketOn, dealActive, 25, 1, accent);
            }
            case 4 -> {
                int discountPercent = discountOverride < 0 ? centerNation.econUnionDiscount : discountOverride;
                y += UiKit.scaled(6);
                // Discount and tariff map 0 to 100 percent onto 0 to 1, so 35 becomes 0.35.
                y += drawSlider(batch, contentX, y, contentWidth, null, discountPercent / 100f, 0f, 26, 27, 28, dealActive, accent);
                y += drawHeaderRow(contentX, y, contentWidth, ImageAssets.helpOutlineIcon, textColor, batch, LanguageManager.translate("econ_discount_hint"));
            }
            case 5 -> {
                int tariffPercent = tariffOverride < 0 ? centerNation.econUnionTariff : tariffOverride;
                y += UiKit.scaled(6);
                y += drawSlider(batch, contentX, y, contentWidth, null, tariffPercent / 100f, 0f, 29, 30, 31, dealActive, accent);
                y += drawHeaderRow(contentX, y, contentWidth, ImageAssets.helpOutlineIcon, textColor, batch, LanguageManager.translate("econ_tariff_hint"));
            }
            case 6 -> {
                int modeIdx = fundModeOverride < 0 ? centerNation.econUnionFundMode : fundModeOverride;
                String[] modeKeys = {"econ_fund_equal", "econ_fund_need", "econ_fund_leader"};
                for (int mi = 0; mi < 3; mi++) {
                    String k = modeKeys[mi];
                    // Each fund mode's hint key is its label key with "_hint" appended, and the
                    // row at index mi is on when it equals the current mode.
                    y += drawMemberRow(batch, contentX, y, contentWidth, LanguageManager.translate(k), LanguageManager.translate(k + "_hint"), modeIdx == mi, dealActive, 32, mi, accent);
                }
            }
        }

        // Without an active deal the rows are still drawn, followed by a lock notice.
        // bitmaskTarget 1 selects the economic-union wording.
        if (!dealActive) {
            y += UiKit.scaled(4);
            y += drawHeaderRow(contentX, y, contentWidth, ImageAssets.lockIcon, textColor, batch, LanguageManager.translate(bitmaskTarget == 1 ? "econ_rules_readonly" : "alliance_rules_readonly"));
        }

        y += UiKit.scaled(10);
        // During a measuring pass the focused section records its extent. The top is raised by at
        // least 44 scaled pixels, or more if the header needs it, so the header stays in view.
        if (measuring && focusedSection == action) {
            int minGap = UiKit.scaled(44);
            int headerHeight = headerHeight();
            focusTop = top - Math.max(minGap, UiKit.scaled(22) + headerHeight);
            focusBottom = y;
        }
        return y - top;
    }

    public final void applyEconomicUnionRules() {
        if (centerNation == null || centerNation != boundUnion) return;
        int discountPercent = discountOverride < 0 ? centerNation.econUnionDiscount : discountOverride;
        int tariffPercent = tariffOverride < 0 ? centerNation.econUnionTariff : tariffOverride;
        boolean commonMarket = commonMarketOverride >= 0 ? commonMarketOverride == 1 : centerNation.econUnionCommonMarket;
        int fundMode = fundModeOverride >= 0 ? fundModeOverride : centerNation.econUnionFundMode;
        // Each rule falls back to centerNation's stored value when no override is set, so the
        // action always carries a full rule set.
        queueAction(new EconomicUnionRulesAction(GameState.getInstance().localPlayerId, discountPercent, tariffPercent, commonMarket, fundMode));
    }

    /*
     * Turns a finger release on the alliance and economic-union panel into the matching diplomacy
     * action, and draws the card shown when the player has no bloc of a kind yet. A release only acts
     * when it lands on the same active HitArea the press began on, matched by kind, parameter and
     * caption. Each kind then either edits panel state (pending overrides, lend-lease and transfer
     * amounts, open sections, pickers), queues a game action, or opens a confirm or name dialog whose
     * task does the work later. Rule edits go through recalcLayout before the apply step. The empty
     * card can be measured without drawing by passing a null batch.
     */

    /**
     * Diplomacy panel for alliances and economic unions.
     */

	
	public static final Color accentColor = UiDraw.accentColor;
	public static final Color baseTextColor = UiDraw.baseTextColor;
	public boolean allianceListOpen;
	public boolean transferListOpen;
	public int panelX;
	public int panelY;
	public boolean scrolling;
	public int panelWidth;
	/**
	 * Compared on release with the HitArea's param, so a press and release on two rows of the same
	 * kind do not count as a click.
	 */
	public int pressedParam;
	public String pressedText;
	/**
	 * While true, the next release commits the slider at the release x instead of being read as a
	 * click.
	 */
	public boolean sliderDragging;
	public String allianceTarget;
	public BitmapFont font;
	public String transferTarget;
	public int scrollY;
	/**
	 * Chooses which entry of toggles the section toggle with parameter 11 flips.
	 */
	public int toggleIndex = 0;
	/**
	 * Set to 1 when the alliance target picker opens and to 2 when the transfer target picker
	 * opens.
	 */
	public int pickerMode = 0;
	/**
	 * Zero means no section is open; otherwise it holds the parameter of the one open section.
	 */
	public int openSection = 0;
	/**
	 * Kind of the hit area under the current press, or -1 when there is none; only positive kinds
	 * are dispatched.
	 */
	public int pressedKind = -1;
	public int lendLeaseKind = 0;
	/**
	 * Kept between zero and the unit count of lendLeaseKind by every step that changes it.
	 */
	public long lendLeaseAmount = 0L;
	/**
	 * Read as an index into AllianceHelper.CHECKPOINT_DAYS, clamped to 0..2 when the lend-lease is
	 * sent.
	 */
	public int lendLeaseTerm = 1;
	/**
	 * Uses Integer.MIN_VALUE as "no override" because subsidies range over -100..100, so -1 is a
	 * legal value.
	 */
	public int subsidyOverride = Integer.MIN_VALUE;
	public int allianceRuleOverride = -1;
	public final int[] effectTypes = new int[4];
	public final String[] effectNames = new String[4];
	public final ArrayList allianceTargets = new ArrayList<>();
	public final ArrayList transferTargets = new ArrayList<>();
	public final ArrayList resourceKeys = new ArrayList<>();
	public final int[] columnWidths = new int[4];

	@Override
	public final boolean onTouchUp(int x, int y) {
		// A hidden panel lets the release pass through to whatever is underneath.
		if (!visible) {
			return false;
		}
		if (sliderDragging) {
			confirmAction(x, true);
			sliderDragging = false;
			return true;
		}
		// The release that ends a scroll is swallowed so the scroll does not also click the row it
		// stopped on.
		if (scrolling) {
			scrolling = false;
			canUsurpFlag = false;
			pressedKind = -1;
			return true;
		}
		// The press is cleared before dispatch, so early returns below leave no press behind and a
		// second release does nothing.
		final int down = pressedKind;
		final int downId = pressedParam;
		final String downCap = pressedText;
		pressedKind = -1;

		// A press only counts when it is released on the same active hit area it started on.
		if (down > 0) {
			final HitArea a = findHitArea(x, y);
			if (a != null && a.active && a.id == down && a.param == downId && sameText(a.caption, downCap)) {
				final GameState state = GameState.current();
				final CountryState me = boundUnion;
				if (me != null || down == 1) {
					final SoundManager.SoundEffect click = SoundManager.SoundEffect.BUTTON_CLICK;
					final SoundManager.SoundEffect deny = SoundManager.SoundEffect.DENIED;
					final SoundManager.SoundEffect select = SoundManager.SoundEffect.SELECT;
					final ConcurrentHashMap<String, CountryState> countries = state.countryMap;
					// Kinds that break fall through to the shared click sound below; kinds that
					// return handle their own feedback or hand off to a dialog.
					switch (down) {
					case 1:
						playSound(click);
						setVisible(false);
						return true;
					case 2:
						selectPage(downId);
						return true;
					case 3:
						mandatoryWarOverride = downId;
						recalcLayout();
						applyAllianceRules();
						break;
					case 4: {
						// A non-null block reason is shown as a notice with the denied sound;
						// otherwise a zero or negative cost applies the doctrine at once, and a
						// positive cost asks for confirmation first.
						String reason = SetAllianceDoctrineAction.blockReason(state, me, downId);
						if (reason != null) {
							showNotice(LanguageManager.translate(reason));
							playSound(deny);
							return true;
						}
						long cost = SetAllianceDoctrineAction.costFor(boundUnion);
						AllianceTask task = new AllianceTask(this, downId, 2);
						if (cost <= 0L) {
							task.run();
							playSound(select);
							return true;
						}
						showConfirm(LanguageManager.format("alliance_confirm_doctrine_title",
								LanguageManager.translate(AllianceHelper.doctrineKey(downId))),
								LanguageManager.format("alliance_confirm_doctrine_desc", cost), task);
						return true;
					}
					case 5: {
						CountryState target = countries.get(downCap);
						// With no enemy returned there is no war to join, so only the denied sound
						// plays.
						CountryState enemy = JoinAllyWarAction.allyAtWarWith(state, boundUnion, target);
						if (enemy == null) {
							playSound(deny);
							return true;
						}
						showConfirm(LanguageManager.format("alliance_confirm_join_title", target.getLocalizedName()),
								LanguageManager.format("alliance_confirm_join_desc", enemy.getLocalizedName()),
								new ActionRunnable(this, downCap, enemy, 8));
						return true;
					}
					case 6:
						queueAction(new CallAlliesAction(GameState.current().localPlayerId, downCap));
						showNotice(LanguageManager.translate("dip_msg_calling_allies"));
						break;
					case 7:
						allianceTarget = downCap;
						allianceListOpen = true;
						pickerMode = 1;
						break;
					case 8: {
						MapScreen screen = MapScreen.instance;
						CountryState target = countries.get(downCap);
						// Opens the country panel when one exists; with or without it the release
						// is consumed silently.
						if (screen != null) {
							CountryPanel panel = screen.countryPanel;
							if (panel != null && target != null) {
								panel.showCountry(target);
								return true;
							}
						}
						return true;
					}
					case 9:
						selectedMember = null;
						showConfirm(LanguageManager.format("alliance_confirm_kick_title", countryDisplayName(state, downCap)),
								LanguageManager.translate("alliance_confirm_kick_desc"),
								new AllianceMembershipTask(this, downId, downCap, 0));
						return true;
					case 10:
						selectedMember = null;
						showConfirm(LanguageManager.format("alliance_confirm_lead_title", countryDisplayName(state, downCap)),
								LanguageManager.translate("alliance_confirm_lead_desc"),
								new AllianceMembershipTask(this, downId, downCap, 1));
						return true;
					case 11:
					case 12:
						// Moves the picked alliance target one place forward for kind 12 and one
						// place back for kind 11.
						allianceTarget = shiftIndex(allianceTargets, allianceTarget, down == 12 ? 1 : -1);
						break;
					case 13:
						// Switching unit kind trims the amount to what the new kind allows, e.g.
						// 500 with 120 units available becomes 120.
						if (lendLeaseKind != downId) {
							lendLeaseKind = downId;
							lendLeaseAmount = Math.min(lendLeaseAmount, AllianceHelper.getUnitCount(downId, me));
						}
						break;
					case 15:
					case 16: {
						// Amount steps by 5% of what is available.
						long total = AllianceHelper.getUnitCount(lendLeaseKind, me);
						// The step is a twentieth of the stock with a floor of one: 45 units step
						// by 2, while 10 units give 10 / 20 = 0 and so step by 1.
						long step = Math.max(1L, total / 20L);
						lendLeaseAmount = Math.max(0L, Math.min(total, lendLeaseAmount + (down != 16 ? -step : step)));
						break;
					}
					case 17:
						lendLeaseTerm = downId;
						break;
					case 18:
						if (lendLeaseAmount > 0L && downCap != null) {
							// A term above 2 reads the last checkpoint entry and a negative term
							// reads the first.
							final int due = AllianceHelper.CHECKPOINT_DAYS[Math.max(0, Math.min(lendLeaseTerm, 2))];
							queueAction(new LendLeaseAction(GameState.current().localPlayerId, downCap, lendLeaseKind, lendLeaseAmount, due));
							showNotice(LanguageManager.format("lendlease_toast_sent", countryDisplayName(state, downCap)));
							playSound(select);
						}
						// With a zero amount or no target nothing is queued, and the release is
						// still consumed without a sound.
						return true;
					case 19:
						queueAction(LendLeaseAction.cancel(GameState.current().localPlayerId, downCap, downId));
						break;
					case 20:
						showConfirm(LanguageManager.format("alliance_confirm_leave_title", allianceNameOf(downId)),
								LanguageManager.translate("alliance_confirm_leave_desc"), new AllianceTask(this, downId, 0));
						return true;
					case 21:
						showConfirm(LanguageManager.format("alliance_confirm_disband_title", allianceNameOf(downId)),
								LanguageManager.translate("alliance_confirm_disband_desc"), new AllianceTask(this, downId, 1));
						return true;
					case 22:
						queueAction(new UsurpLeadershipAction(GameState.current().localPlayerId));
						break;
					case 23: {
						// Rename: ask for a new name, or keep the current one without a dialog.
						String featureKey = LanguageManager.translate("alliance_rename_prompt");
						String allianceLabel = allianceNameOf(downId);
						RenameCallback callback = new RenameCallback(this, downId);
						MapScreen ms = MapScreen.instance;
						// Without a dialog the callback receives the current name at once.
						if (ms != null) {
							NumberInputDialog dialog = ms.dialogPanel;
							if (dialog != null) {
								dialog.open(featureKey, allianceLabel, LanguageManager.translate("alliance_name_hint"),
										new AllianceNameInputHandler(callback, allianceLabel));
								return true;
							}
						}
						callback.accept(allianceLabel);
						return true;
					}
					case 24: {
						final CountryState target = countries.get(downCap);
						if (target == null) {
							return true;
						}
						// Neither side has such a bloc yet: a new one is founded and needs a name.
						if (AllianceHelper.allianceOf(downId, boundUnion) == null
								&& AllianceHelper.allianceOf(downId, target) == null) {
							String defaultName;
							// Parameter 1 is the economic-union case, and it takes its default
							// name from econ_union_default_name; any other value gets the alliance
							// prefix before the player's country name.
							if (downId == 1) {
								defaultName = LanguageManager.format("econ_union_default_name",
										boundUnion.getLocalizedName());
							} else {
								StringBuilder builder = new StringBuilder();
								MathUtil.appendKey("alliance_default_prefix", " ", builder);
								defaultName = builder.append(boundUnion.getLocalizedName()).toString();
							}
							final String queryKey = LanguageManager.translate(downId == 1
								? "econ_name_prompt"
								: "alliance_name_prompt");
							final CreateAllianceCallback callback = new CreateAllianceCallback(this, downCap, downId, target);
							MapScreen mapScreen = MapScreen.instance;
							if (mapScreen != null) {
								NumberInputDialog dialog = mapScreen.dialogPanel;
								if (dialog != null) {
									dialog.open(queryKey, defaultName, LanguageManager.translate("alliance_name_hint"),
											new AllianceNameInputHandler(callback, defaultName));
									return true;
								}
							}
							// Without a dialog, the bloc is founded with the default name
							// unchanged.
							callback.accept(defaultName);
							return true;
						}
						queueAction(new AllianceInviteAction(GameState.current().localPlayerId, downCap, downId, null));
						showNotice(LanguageManager.format("alliance_toast_invite_sent", target.getLocalizedName()));
						playSound(select);
						return true;
					}
					case 25:
						// Parameter 0 sets the common-market override to 1; any other value sets
						// it to 0.
						commonMarketOverride = downId == 0 ? 1 : 0;
						recalcLayout();
						applyEconomicUnionRules();
						break;
					case 27:
					case 28: {
						// Starts from the pending override when there is one, else from the center
						// nation's current discount, or 0 with no center nation; the step is one
						// point, with 100 and 0 passed to clampStep as bounds.
						int baseline = discountOverride < 0 ? (centerNation != null ? centerNation.econUnionDiscount : 0) : discountOverride;
						discountOverride = MathUtil.clampStep(baseline, down == 28 ? 1 : -1, 100, 0);
						recalcLayout();
						applyEconomicUnionRules();
						break;
					}
					case 30:
					case 31: {
						// Same pattern as the discount: the base is the pending tariff or the
						// center nation's current value, and the step is one point in either
						// direction.
						final int current = tariffOverride < 0 ? (centerNation != null ? centerNation.econUnionTariff : 0) : tariffOverride;
						tariffOverride = MathUtil.clampStep(current, down == 31 ? 1 : -1, 100, 0);
						recalcLayout();
						applyEconomicUnionRules();
						break;
					}
					case 32:
						fundModeOverride = downId;
						recalcLayout();
						applyEconomicUnionRules();
						break;
					case 33:
						transferTarget = downCap;
						transferListOpen = true;
						pickerMode = 2;
						break;
					case 34:
					case 35:
						// Moves the transfer target one place forward for kind 35 and one place
						// back for kind 34.
						transferTarget = shiftIndex(transferTargets, transferTarget, down == 35 ? 1 : -1);
						break;
					case 36:
						// Selects the resource to send.
						if (downId >= 0 && downId < resourceKeys.size()) {
							selectedResource = (String) resourceKeys.get(downId);
							// The pending amount is trimmed to the stock of the newly chosen
							// resource.
							sendAmount = Math.min(sendAmount, boundUnion.getResourceAmount(selectedResource));
						}
						break;
					case 38:
					case 39: {
						// Amount steps by 5% of the stock.
						final long available = selectedResource != null ? me.getResourceAmount(selectedResource) : 0L;
						// A stock of 1000 gives steps of 50; with no resource selected the stock
						// counts as 0, so the amount is held at 0.
						final long share = Math.max(1L, available / 20L);
						sendAmount = Math.max(0L, Math.min(available, sendAmount + (down != 39 ? -share : share)));
						break;
					}
					case 40:
						if (sendAmount > 0L && selectedResource != null && downCap != null) {
							queueAction(new SendResourcesAction(GameState.current().localPlayerId, downCap, selectedResource, sendAmount));
							showNotice(LanguageManager.format("econ_res_toast_sent", countryDisplayName(state, downCap)));
							// The amount resets after each send, so repeated taps cannot send the
							// same amount twice.
							sendAmount = 0L;
							playSound(select);
						}
						return true;
					case 42:
					case 43: {
						// Subsidies step by 10% within -100..100.
						int current = subsidiesOverride == Integer.MIN_VALUE ? (allianceCountry != null ? allianceCountry.getAllianceSubsidiesPercent() : 0) : subsidiesOverride;
						subsidiesOverride = MathUtil.clampStep(current, down == 43 ? 10 : -10, 100, -100);
						recalcLayout();
						applyAllianceRules();
						break;
					}
					case 44: {
						boolean toggled;
						switch (downId) {
							case 10:
								toggled = !cooldownPending;
								cooldownPending = toggled;
								break;
							case 11:
								// Flips the chosen flag in place and reads back its new value.
								toggled = toggles[toggleIndex] ^= true;
								break;
							case 12:
								toggled = !allianceListOpen;
								allianceListOpen = toggled;
								break;
							case 13:
								toggled = !transferListOpen;
								transferListOpen = toggled;
								break;
							case 14:
								toggled = !expanded;
								expanded = toggled;
								break;
							default:
								// Sections open one at a time; tapping the open one closes it.
								openSection = openSection == downId ? 0 : downId;
								toggled = openSection == downId;
								break;
						}
						// Focus follows whatever was just switched on and is cleared when it was
						// switched off.
						focusedSection = toggled ? downId : 0;
						break;
					}
					case 45:
						// Tapping the selected member again clears the selection.
						selectedMember = downCap != null && downCap.equals(selectedMember) ? null : downCap;
						break;
					case 46:
						activeTab = downId;
						playSound(SoundManager.SoundEffect.TAB_SWITCH);
						break;
					case 47:
						if (downCap != null) {
							// Removing an existing name unmarks it; a name that was not present is
							// added instead.
							if (!markedNames.remove(downCap)) {
								markedNames.add(downCap);
							}
						}
						break;
					default:
						// Unknown kinds are consumed without any sound or state change.
						return true;
					}
					playSound(click);
				}
				return true;
			}
		}
		// A release that matches no press is consumed only when it falls inside the panel.
		return containsPoint(x, y);
	}

	/** Draws the card shown when there is no bloc yet and returns its height. */
	public final int drawEmptyPanel(SpriteBatch batch, int x, int y, int width, int event) {
		// Event 1 draws the economic-union card; any other value draws the military card, and the
		// same value picks the tone color for the strip and icon.
		final boolean econ = event == 1;
		final int pad = UiDraw.scaled(18), accent = UiDraw.scaled(4);
		final int icon = UiDraw.scaled(40);
		final int leftBase = x + accent + pad, textX = UiDraw.scaled(16) + (leftBase + icon);
		final int textWidth = MathUtil.fitWidth(x, width, pad, textX);
		// The body falls back to the default font when no preferred font is set.
		final BitmapFont nameFont = UiDraw.preferredFont, bodyFont = nameFont == null ? UiDraw.defaultFont : nameFont;

		List desc = wrapText(textWidth, LanguageManager.translate(econ ? "alliance_empty_econ_desc" : "alliance_empty_mil_desc"));
		// Space above the description covers one line of the body font plus a scaled 12-pixel gap.
		final int bodyTop = UiDraw.scaled(12) + lineHeightOf(bodyFont);
		final int descLines = desc.size();
		final int bodyHeight = rowHeight() * descLines + bodyTop;
		// The card fits whichever is taller, the icon or the text block, plus padding above and
		// below.
		final int cardHeight = Math.max(icon, bodyHeight) + pad + pad;

		// A null batch only measures, so callers can lay out the card before drawing it.
		if (batch != null) {
			fillRoundRect(batch, x, y, width, cardHeight, UiDraw.panelFill);
			final Color border = UiDraw.borderColor;
			UiDraw.drawFrame(x, y, width, cardHeight, UiDraw.scaled(1), border, batch);
			// A thin strip in the tone color marks the card's left edge.
			fillRoundRect(batch, x, y, accent, cardHeight, colorForTone(event));
			drawIcon(batch, econ ? ImageAssets.goldIcon : ImageAssets.decoShieldIcon, leftBase,
					Align.centerY(cardHeight, icon, 2, y), icon, colorForTone(event));
			// Title and description are centered vertically within the card.
			final int textBlock = bodyHeight - rowHeight();
			final int textY = (cardHeight - (lineHeightOf(UiDraw.titleFont) + textBlock)) / 2 + y;
			// Long titles are cut with "..." to fit the text width.
			UiDraw.drawString(batch, bodyFont,
					UiDraw.fitText(bodyFont,
					LanguageManager.translate(econ ? "alliance_empty_econ_title" : "alliance_empty_mil_title"), textWidth,
					"..."), textX, textY, accentColor);
			// The first description line starts one body line plus the scaled gap below the title,
			// matching bodyTop.
			int lineY = UiDraw.scaled(12) + (lineHeightOf(bodyFont) + textY);
			for (int i = 0; i < desc.size(); i++) {
				String line = (String) desc.get(i);
				UiDraw.drawText(textX, lineY, baseTextColor, batch, line);
				lineY += rowHeight();
			}
		}
		return cardHeight;
	}

    /*
     * Draws two parts of the alliance screen: a summary card for the player's military alliance or
     * economic union, and a lend-lease section that lists active shipments and holds a form for
     * sending a new one. Both methods can run with a null batch, which lays out and measures the
     * content without drawing it. They take a top y and return the height they used, so callers can
     * stack sections. They read public panel fields that other code sets, such as the union heads,
     * member, war and candidate lists, and the form selections. When trackingFocus is on, they also
     * record the bounds of the focused section.
     */

    /**
     * Both draw methods here lay out from the given y and return the height used; in the lend-lease
     * section, content between beginSection and endSection is tagged with section id 5.
     */


    public static final Color SHADE_COLOR = new Color(0.0F, 0.0F, 0.0F, 0.45F);

    public float scrollAmount;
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
    public int maxScroll;
    public String statusMessage;
    public int dragStartX;
    public int dragIndex;
    /** Name of the country picked as lend-lease receiver. */
    public String lendLeaseTarget;
    public String pendingTarget;
    public Popup.Handler popup;
    public int viewWidth;
    public int viewHeight;
    public int tick = 0;
    /** When set, the bounds of the section {@link #focusedSection} are recorded while drawing. */
    public boolean trackingFocus = false;
    public final int[] sectionTops = new int[9];
    public int hoverSection = -1;
    public int pressedSection = -1;
    public final boolean[] sectionCollapsed = new boolean[2];
    public int focusedItem = 0;
    /**
     * focusedTop and focusedBottom get the lend-lease form's top and bottom when trackingFocus is
     * on and focusedSection is 12; they stay -1 until then.
     */
    public int focusedTop = -1;
    public int focusedBottom = -1;
    public String selectedMember;
    /**
     * Resource type 0 to 3; it marks the highlighted choice and also selects which available
     * amount scales the slider.
     */
    public String selectedResource;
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
    public final boolean[] resourceEnabled = new boolean[4];
    public final Color[] resourceColors = new Color[4];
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

    /** Draws the alliance card ({@code kind == 0}) or the economic-union card; returns its height. */
    public final int drawUnionCard(SpriteBatch batch, GameState state, int x, int y, int width, int kind) {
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
                        !atPeace ? ImageAssets.warIcon : ImageAssets.diploTruceIcon);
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
        int statusIcon = isAlliance ? ImageAssets.allianceIcon : ImageAssets.paidIcon;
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
    public final int drawLendLeaseSection(SpriteBatch batch, GameState state, int x, int y, int width) {
        String sectionTitle = LanguageManager.get("alliance_sec_lendlease");
        // The header height is added so all rows start below it.
        int top = y + drawSectionHeader(x, y, width, ImageAssets.tankIcon, -1, batch, sectionTitle);
        List<CountryState.AidShipment> lendLeases = playerCountry.lendLeases;
        boolean hasActive = lendLeases != null && !lendLeases.isEmpty();
        ArrayList candidates = lendLeaseCandidates;
        boolean noCandidates = candidates.isEmpty();
        Color mutedColor = textColor;
        if (noCandidates && !hasActive) {
            // With nothing to show and no one to send to, the section is just the header plus a
            // note, and no section bounds are recorded.
            return top - y + drawNote(x, top, width, ImageAssets.tankIcon, mutedColor, batch,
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
                CountryState.AidShipment lease = playerCountry.lendLeases.get(i);
                if (lease != null) {
                    int nextShown = shown + 1;
                    if (shown > 0) {
                        drawDivider(batch, x + pad, rowY, width - pad * 2);
                    }
                    // When the receiver is not found in the game's countries, its raw stored name
                    // is shown instead.
                    CountryState receiver = state.countries.get(lease.receiverName);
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
                            Align.center(leaseRowHeight, cancelSize, 2, rowY), cancelSize, cancelSize, ImageAssets.closeIcon,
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
                int firstIcon = ImageAssets.infantryIcon;
                int[] icons = this.resourceIcons;
                icons[0] = firstIcon;
                icons[1] = ImageAssets.artilleryIcon;
                icons[2] = ImageAssets.tankIcon;
                icons[3] = ImageAssets.rocketIcon;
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
                int selected = this.lendLeaseKind;
                String[] labels = resourceLabels;
                int columns = columnsFor(fieldWidth, labels, 4, true, 4, true);
                int[] iconIds = this.resourceIcons;
                // Saved before the form grows, so focus tracking covers the toggle row as well as
                // the form.
                int formStart = rowY;
                int amountY = Metrics.below(12, drawChoiceGrid(batch, fieldX, choiceY, fieldWidth, labels, iconIds, 4,
                        selected, 13, columns, accent), choiceY);
                CountryState sender = playerCountry;
                long available = AllianceHelper.available(this.lendLeaseKind, sender);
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

    /**
     * Layout is built top-down: each section adds the height a helper returns to its running y, so
     * helpers must return the same height whether or not a batch is given.
     */

    public static final Color TEXT_COLOR = UiDraw.textColor;
    public static final Color MUTED_TEXT = UiDraw.mutedColor;
    public int anchorY3;
    public boolean formExpanded;
    public int rowCount;
    public int chipTotal;
    public int frame = 0;
    public final ArrayList leftCandidates = new ArrayList<>();
    public final ArrayList allianceInvites = new ArrayList<>();

    public final void recalcLayout() {
        // Only stamps cooldownEnd with the current System.nanoTime reading; nothing is measured or
        // placed here.
        cooldownEnd = System.nanoTime();
    }

    /**
     * The returned height is computed before the null-batch check, so measuring and drawing agree;
     * with all buckets empty only the background strip is drawn and the segment loop is skipped.
     */
    public final int drawMoodTally(SpriteBatch batch, int startX, int startY, int width) {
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
    public final int drawHeaderRow(int x, int y, int width, int iconIndex, Color color, SpriteBatch batch, String body) {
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

    public final int drawMemberRow(SpriteBatch batch, int x, int y, int width, String title, String body,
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

    public final int drawAllianceMember(SpriteBatch batch, GameState state, int x, int y, int width, CountryState entry,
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
                AllianceHelper.getProvince(state.warManager, entry.getName()), batch);
        int nameX = MathUtil.advance(10, cx, flagW);
        int textX = nameX + UiDraw.dp(10);
        // Shows the at-war status whenever the adjacent-country list for this entry's name is
        // non-empty, and the accent colour marks that case.
        boolean atWar = !AllianceHelper.getAdjacentCountries(state.warManager, entry.getName()).isEmpty();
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

    public final void drawButton(SpriteBatch batch, int x, int y, int width, int height, String label, boolean selected,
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

    public final void drawActionButton(SpriteBatch batch, int x, int y, int width, int height, int iconIndex,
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

    public final int drawResourcesSection(SpriteBatch batch, GameState state, int startX, int startY, int width) {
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

                int day = state.getTurn();
                // Stays 0 when selectedResource is not among the keys, so the first option is
                // highlighted.
                int selectedRowIndex = 0;
                for (int i = 0; i < n; i++) {
                    String key = (String) keys.get(i);
                    // Reads amounts from boundUnion, which must be set whenever resourceKeys is
                    // non-empty.
                    this.labelBuffer[i] = ProductionPanel.resourceLabel(key) + " "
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

    public final int drawField(int x, int y, int width, int icon, SpriteBatch batch, String description,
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

    /*
     * Draws the rows and controls of a scrolling alliance panel and passes user actions on to the
     * game. Every draw method registers its hit region through addHitRegion before it checks the
     * batch. With a null batch a method only registers regions and returns its height, so one call
     * serves both hit testing and painting. Callers stack controls by adding each returned height to
     * y. Wheel scrolling keeps scrollOffset between 0 and scale. Actions go to the listener's owner
     * when a listener is set, and otherwise run at once on the current game state.
     */

    // Drawing of item rows, sliders, step buttons and wrapped text lists, plus scrolling and the
    // handling of input actions. The members below are declared in other parts of the class and
    // are used here:
    //   public final void addHitRegion(int id, int index, String label, int x, int y, int width, int height, boolean selected, String extra)
    //   public final boolean containsPoint(int x, int y)
    //   public final List wrapText(int width, String text)
    //   public static int getHeaderHeight()
    //   public static void fillRect(SpriteBatch batch, int x, int y, int width, int height, Color color)
    //   public static void drawIcon(SpriteBatch batch, int iconIndex, int x, int y, int size, Color color)
    //   public static void drawMarker(int x, int y, int size, Color color, SpriteBatch batch, boolean selected)
    //   public static int iconIndexFor(int id)
    //   public static int textHeight()
    //   public static int fontHeight(BitmapFont font)
    //   public static int lineAdvance()
    //   public static int iconSize()

    public GameListener listener;
    /**
     * anchor starts at -1 and is set back to -1 by onScroll, which also keeps scrollOffset within
     * 0 to scale.
     */
    public float scrollOffset, scrollVelocity, scale, anchor = -1f;
    public int tariffOverride = -1, fundModeOverride = -1, commonMarketOverride = -1, mandatoryWarOverride = -1;
    public int contentBottom;
    public int hoverRow;
    /**
     * Unlike the slot and button arrays these two are not final, so they can be replaced with
     * arrays of another length.
     */
    public String[] lineTexts = new String[8];
    public int[] lineValues = new int[8];
    public final int[] buttonIds = new int[3];

    /**
     * Returns the row height from MathUtil.paddedAtLeast, which takes the text height and a
     * minimum of dp(44); callers add it to y for the next row. The marker is drawn as hovered when
     * openSection equals id.
     */
    public final int drawItemRow(SpriteBatch batch, int x, int y, int width, int id, String label, String value) {
        int minHeight = UiKit.dp(44);
        int rh = MathUtil.paddedAtLeast(22, textHeight(), minHeight);
        int labelWidth = 0;
        boolean hovered = this.openSection == id;
        // Registered before the null check, so a measuring pass with no batch still produces the
        // clickable region under id 44.
        addHitRegion(44, id, null, x, y, width, rh, true, null);
        if (batch == null) {
            return rh;
        }
        int padding = UiKit.dp(14);
        int markerMin = UiKit.dp(16);
        int countSize = MathUtil.paddedAtLeast(6, fontHeight(UiKit.bodyFont), markerMin);
        // The marker sits at the right end, and safeRight leaves a dp(10) gap before it; the value
        // is right-aligned to safeRight.
        int markerX = MathUtil.alignEnd(x, width, padding, countSize);
        int safeRight = markerX - UiKit.dp(10);
        int valueWidth = UiKit.textWidth(UiKit.bodyFont, value);
        int textY = UiKit.centeredTextY(UiKit.bodyFont, y, rh);

        int icon = iconIndexFor(id);
        int iconMin = UiKit.dp(16);
        int iconSize = MathUtil.paddedAtLeast(6, fontHeight(UiKit.bodyFont), iconMin);
        int currentX = x + padding;
        if (icon > 0) {
            drawIcon(batch, icon, currentX, Layout.center(rh, iconSize, 2, y), iconSize, textColor);
            currentX = MathUtil.advance(10, iconSize, currentX);
        }
        BitmapFont labelFont = UiKit.bodyFont;
        int labelMin = UiKit.dp(40);
        // The space held back for the value is capped at half the padded row width. Example at dp
        // scale 1: width 400 gives (400 - 28) / 2 = 186, so a value 250 wide holds back only 186
        // from the label's room.
        String truncateText = UiKit.clipText(labelFont, label, Easing.fitWidth(16, safeRight - Math.min(valueWidth, (width - padding * 2) / 2), currentX, labelMin));
        BitmapFont measureFont = UiKit.bodyFont;
        // If clipping yields null, labelWidth stays 0 and the value may use the whole space left
        // of safeRight.
        if (truncateText != null && measureFont != null) {
            GlyphLayout layout = UiKit.glyphLayout;
            layout.setText(measureFont, truncateText);
            labelWidth = (int) layout.width;
        }
        UiKit.drawLabel(currentX, textY, highlightColor, batch, truncateText);
        // The value gets whatever is left after the label plus a dp(16) gap, but never less than
        // dp(30).
        String shownValue = UiKit.truncate(UiKit.bodyFont, value, Math.max(UiKit.dp(30), safeRight - (UiKit.dp(16) + (currentX + labelWidth))), "...");
        UiKit.drawRightAligned(batch, UiKit.bodyFont, shownValue, safeRight, textY, highlightColor);
        drawMarker(markerX, Layout.center(rh, countSize, 2, y), countSize, textColor, batch, hovered);
        return rh;
    }

    /**
     * Lays out an optional small label line, then a row with a decrease button, the bar and an
     * increase button, each button iconSize square. The result is the label advance plus iconSize
     * plus dp(6). With no label and iconSize 32 at scale 1, it returns 38.
     */
    public final int drawSlider(SpriteBatch batch, int x, int y, int width, String label, float progress, float inertiaAnchor, int bodyTileId, int decreaseTileId, int increaseTileId, boolean enabled, Color fillColor) {
        Color effText = textColor;
        Color addText = highlightColor;

        int top;
        if (label != null) {
            if (batch != null) {
                UiKit.drawSmallText(x, y, enabled ? addText : effText, batch, UiKit.truncate(UiKit.smallFont, label, width, "..."));
            }
            top = MathUtil.advance(6, lineAdvance(), y);
        } else {
            top = y;
        }
        int iconSize = iconSize();

        int barX = UiKit.dp(14) + (x + iconSize);
        // The bar fills the width between the two buttons, with a dp(14) gap on each side. For
        // width 300 and iconSize 32, barWidth is 300 - 92 = 208 and barX is x + 46.
        int barWidth = width - (UiKit.dp(14) + iconSize) * 2;
        int barY = iconSize / 2 + top;

        drawStepButton(batch, x, top, iconSize, false, enabled, decreaseTileId);
        drawStepButton(batch, x + width - iconSize, top, iconSize, true, enabled, increaseTileId);

        // The bar's hit region reaches dp(6) past each end of the bar and always uses index 0.
        addHitRegion(bodyTileId, 0, null, barX - UiKit.dp(6), top, UiKit.dp(12) + barWidth, iconSize, enabled, null);

        if (batch != null && barWidth > 0) {
            int trackHeight = UiKit.dp(6);
            int trackY = barY - (trackHeight / 2);
            fillRect(batch, barX, trackY, barWidth, trackHeight, UiKit.trackColor);

            float clamped = Math.max(0.0f, Math.min(1.0f, progress));
            float trackLength = barWidth;
            // The fill runs between progress and inertiaAnchor, whichever comes first. With
            // progress 0.7, anchor 0.4 and a 200-wide bar, it fills from 80 to 140. With an anchor
            // of 0 it fills from the start up to the thumb.
            int startOffset = Math.round(Math.min(clamped, inertiaAnchor) * trackLength);
            int endOffset = Math.round(Math.max(clamped, inertiaAnchor) * trackLength);
            fillRect(batch, barX + startOffset, trackY, endOffset - startOffset, trackHeight, enabled ? fillColor : UiKit.disabledColor);

            // The anchor tick is drawn only for a positive anchor, and it extends dp(5) above and
            // below the track.
            if (inertiaAnchor > 0.0f) {
                int anchorW = Math.max(2, UiKit.dp(2));
                int anchorX = Layout.scaledOffset(trackLength, inertiaAnchor, barX) - (anchorW / 2);
                fillRect(batch, anchorX, trackY - UiKit.dp(5), anchorW, UiKit.dp(10) + trackHeight, effText);
            }

            // The thumb is a filled circle with a smaller panel-colored circle over it, leaving a
            // ring at least 1.5 wide. Its radius is the larger of dp(7) and 30% of iconSize.
            float r = Math.max(UiKit.dpExact(7.0f), iconSize * 0.3f);
            float thumbX = barX + (trackLength * clamped);
            float thumbY = barY;
            UiKit.drawArc(thumbX, thumbY, r, 0.0f, 0.0f, 360.0f, enabled ? addText : UiKit.disabledColor, batch);
            UiKit.drawArc(thumbX, thumbY, r - Math.max(1.5f, UiKit.dpExact(2.0f)), 0.0f, 0.0f, 360.0f, UiKit.panelColor, batch);
        }
        return UiKit.dp(6) + ((top - y) + iconSize);
    }

    /**
     * isFocused serves as the enabled flag. It sets the region's selected state and picks the
     * symbol color. A horizontal bar is always drawn, and the increase button adds a vertical bar.
     * For size 40 at scale 1, the symbol is 16 long and 2 thick, offset 12 along its length and 19
     * across.
     */
    public final void drawStepButton(SpriteBatch batch, int x, int y, int size, boolean isIncrease, boolean isFocused, int actionId) {
        addHitRegion(actionId, 0, null, x, y, size, size, isFocused, null);
        if (batch == null) return;

        // A pressed button is drawn shifted down by one unit
        boolean isActive = (isFocused && this.focusIndex == actionId && !this.canUsurpFlag);
        int pressOffset = isActive ? UiKit.dp(1) : 0;

        // Pressed means enabled, focusIndex equal to actionId and canUsurpFlag false; only then is
        // the background filled.
        if (isActive) fillRect(batch, x, y + pressOffset, size, size, UiKit.pressedColor);

        UiKit.drawRectOutline(x, y + pressOffset, size, size, UiKit.dp(1), UiKit.borderColor, batch);

        Color symbolColor = isFocused ? highlightColor : UiKit.inactiveColor;
        int symbolSize = Math.max(UiKit.dp(8), (size * 2) / 5);
        int barThickness = Math.max(2, UiKit.dp(2));
        int offset = (size - symbolSize) / 2;
        int barOffset = (size - barThickness) / 2;
        fillRect(batch, x + offset, (y + pressOffset) + barOffset, symbolSize, barThickness, symbolColor);
        if (isIncrease) {
            fillRect(batch, x + barOffset, (y + pressOffset) + offset, barThickness, symbolSize, symbolColor);
        }
    }

    /**
     * Consumes the wheel only when the panel is visible and the mouse is inside it. It clears
     * anchor and scrollVelocity so that no earlier motion carries on. One unit moves
     * getHeaderHeight() * 1.5, so a 40-high header scrolls by 60, kept within 0 to scale.
     */
    @Override
    public final boolean onScroll(float scrollAmount) {
        if (!this.visible) return false;
        boolean handled = containsPoint(Budget.volatileCounterI, Budget.volatileCounterJ);

        if (handled) {
            this.anchor = -1.0f;
            this.scrollOffset = Math.max(0.0f, Math.min(this.scale, this.scrollOffset + (scrollAmount * getHeaderHeight() * 1.5f)));
            this.scrollVelocity = 0;
        }
        return handled;
    }

    /**
     * The height is computed the same way with or without a batch: lines times lineAdvance() plus
     * dp(2). When wrapText yields no lines, the result is just dp(2).
     */
    public final int drawTextList(int x, int y, int width, Color color, SpriteBatch batch, String text) {
        List wrapText = wrapText(width, text);
        if (batch != null) {
            Iterator it = wrapText.iterator();
            while (it.hasNext()) {
                UiKit.drawText(x, y, color, batch, (String) it.next());
                y += lineAdvance();
            }
        }
        int size = wrapText.size();
        return (lineAdvance() * size) + UiKit.dp(2);
    }

    /**
     * A null action is ignored. Otherwise the action is either handed to the listener's owner or
     * executed immediately against GameState.current(), and lastClickTime is reset to 0 after
     * either path.
     */
    public final void queueAction(InputAction inputAction) {
        if (inputAction == null) return;
        if (this.listener != null) {
            this.listener.owner.submitAction(inputAction);
        } else {
            inputAction.execute(GameState.current());
        }
        this.lastClickTime = 0L;
    }

    // ── Members the view's parts call under other names; each hands on to the member above that
    // does the same work, plus the few rows and lists no part drew. ──

    /** Set by the diplomacy panel's "show in bloc" action: the country to bring into view. */
    public String focusCountryName;
    public boolean focusPending;
    public int focusMode;

    /** Opens the view on a tab: 0 the military alliance, 1 the economic union. */
    public final void showTab(int tab) {
        reset(tab);
    }

    /** Switches the tab the view shows without resetting its other state. */
    public final void selectPage(int page) {
        if (bitmaskTarget == page) return;
        bitmaskTarget = page;
        scrollOffset = 0.0F;
        scrollVelocity = 0.0F;
        refreshData(GameState.current(), true);
    }

    public final String allianceNameOf(int type) {
        return getUnionName(type);
    }

    public static void playSound(SoundManager.SoundEffect effect) {
        openScreen(effect);
    }

    /**
     * The view's body as the panel draws it: its frame, then the sections of drawDiplomacyPanel
     * from the top, moved up by the scroll; the hit areas the sections add are made anew each
     * frame, and the height they take bounds the scroll.
     */
    @Override
    public void drawContent(SpriteBatch batch) {
        hitCount = 0;
        active = true;
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
        GameState state = GameState.current();
        refreshData(state, false);
        // the diplomacy panel's lend-lease button: its country as the target, the form open
        if (focusPending) {
            focusPending = false;
            allianceTarget = focusCountryName;
            allianceListOpen = true;
        }
        // the lend-lease form reads the choices the touch code makes under these names
        lendLeaseFormOpen = allianceListOpen;
        lendLeaseTarget = allianceTarget;
        selectedTerm = lendLeaseTerm;
        // the other toggle rows (command 44) and the resources form's target, as the touch code keeps them
        doctrineExpanded = cooldownPending;
        toggleIndex = bitmaskTarget;
        formExpanded = transferListOpen;
        causesExpanded = expanded;
        hintText = transferTarget;
        UiDraw.drawPanel(batch, x, y, width, height);
        int pad = UiDraw.dp(12);
        measuring = true;
        drawDiplomacyPanel(null, state, x + pad, y + pad - (int) scrollOffset, width - pad * 2);
        measuring = false;
        contentHeight = drawDiplomacyPanel(batch, state, x + pad, y + pad - (int) scrollOffset, width - pad * 2);
        maxScroll = Math.max(0, contentHeight + pad * 2 - height);
        scrollMax = scale = maxScroll;
        // a drag from inside the panel scrolls it (onDragged's list area)
        buttonTotal = y;
        cursorX = height;
    }

    public final void collectRelations(GameState state, ArrayList countries, int type, ArrayList out) {
        // collectCandidates reads the viewing country (the player) as centerNation, the field
        // refreshData keeps the economic union's leader in: it is handed the player for the call.
        CountryState unionLeader = centerNation;
        centerNation = boundUnion;
        try {
            collectCandidates(state, countries, type, out);
        } finally {
            centerNation = unionLeader;
        }
    }

    public static String countryDisplayName(GameState state, String id) {
        return resolveCountryName(state, id);
    }

    public static String shiftIndex(ArrayList neighbours, String current, int step) {
        return neighbourName(neighbours, current, step);
    }

    public static CountryState findByName(String name, ArrayList countries) {
        return findCountry(name, countries);
    }

    public static boolean namesMatch(String a, String b) {
        return equalsNullable(a, b);
    }

    public static boolean sameText(String a, String b) {
        return equalsNullable(a, b);
    }

    public static String formatCount(int n) {
        return n >= 0 && n < 256 ? cachedIndexString(n) : String.valueOf(n);
    }

    // Sections: the panel background measured in the measuring pass.
    public final void beginSection(SpriteBatch batch, int index, int x, int y, int width) {
        drawBar(batch, index, x, y, width);
    }

    public final void endSection(int index, int start, int end) {
        setBarLength(index, start, end);
    }

    public final void closeSection(int index, int start, int end) {
        setBarLength(index, start, end);
    }

    public final void finishSection(int index, int start, int end) {
        setBarLength(index, start, end);
    }

    // Rows and shapes.
    public static void fillRect(SpriteBatch batch, int x, int y, int width, int height, Color color) {
        drawColoredRect(batch, x, y, width, height, color);
    }

    public static void drawCellBackground(SpriteBatch batch, int x, int y, int width, int height, Color color) {
        drawColoredRect(batch, x, y, width, height, color);
    }

    public static void fillRoundRect(SpriteBatch batch, int x, int y, int width, int height, Color color) {
        drawColoredRect(batch, x, y, width, height, color);
    }

    public static void drawSeparator(SpriteBatch batch, int x, int y, int width) {
        drawDivider(batch, x, y, width);
    }

    public static void drawPanelFrame(SpriteBatch batch, int x, int y, int width) {
        drawDivider(batch, x, y, width);
    }

    public static void drawIcon(SpriteBatch batch, int icon, int x, int y, int size, Color tint) {
        drawIconAt(batch, icon, x, y, size, tint);
    }

    public static void drawSwatch(SpriteBatch batch, int icon, int x, int y, int size, Color tint) {
        drawIconAt(batch, icon, x, y, size, tint);
    }

    public static void drawLabel(SpriteBatch batch, int x, int y, int w, int h, int strategicType, String text, boolean ellipsis,
            Color color) {
        drawRowLabel(batch, x, y, w, h, strategicType, text, ellipsis, color);
    }

    public static void drawSlot(SpriteBatch batch, int x, int y, int w, int h, int strategicType, String text, boolean ellipsis,
            Color color) {
        drawRowLabel(batch, x, y, w, h, strategicType, text, ellipsis, color);
    }

    public static void drawMarker(int x, int y, int size, Color color, SpriteBatch batch, boolean reverse) {
        drawArrowIcon(x, y, size, color, batch, reverse);
    }

    public static void drawChip(SpriteBatch batch, int x, int y, int width, int height, String label, Color boxColor,
            Color labelColor, int icon) {
        drawLabeledBar(batch, x, y, width, height, label, boxColor, labelColor, icon);
    }

    public static int drawFormLabel(int x, int y, int width, int height, SpriteBatch batch, String text) {
        return drawHeaderText(x, y, width, height, batch, text);
    }

    public static int drawLabelRow(int x, int y, int width, int height, SpriteBatch batch, String text) {
        return drawHeaderText(x, y, width, height, batch, text);
    }

    public final int drawNote(int x, int y, int width, int icon, Color color, SpriteBatch batch, String text) {
        return drawHeaderRow(x, y, width, icon, color, batch, text);
    }

    public final int drawWrappedText(int x, int y, int width, Color color, SpriteBatch batch, String text) {
        return drawTextList(x, y, width, color, batch, text);
    }

    public final void drawIconButton(SpriteBatch batch, int x, int y, int width, int height, int icon, int groupIndex,
            int itemIndex, String connectedId, String tooltip) {
        drawActionButton(batch, x, y, width, height, icon, groupIndex, itemIndex, connectedId, tooltip);
    }

    public final int drawChoiceGrid(SpriteBatch batch, int left, int top, int width, String[] labels, int[] icons,
            int totalCount, int selectedIndex, int actionId, int baseId, Color accent) {
        return drawOptionGrid(batch, left, top, width, labels, icons, totalCount, selectedIndex, actionId, baseId, accent);
    }

    public final int drawAmountSlider(SpriteBatch batch, int x, int y, int width, String label, float progress,
            float anchor, int bodyTile, int decreaseTile, int increaseTile, boolean enabled, Color fill) {
        return drawSlider(batch, x, y, width, label, progress, anchor, bodyTile, decreaseTile, increaseTile, enabled, fill);
    }

    public final int drawFactionRow(SpriteBatch batch, GameState state, int x, int y, int width, int kind) {
        return drawUnionCard(batch, state, x, y, width, kind);
    }

    public static int drawDoctrineEffects(SpriteBatch batch, int doctrine, int x, int y, int width) {
        return drawEffectLines(batch, doctrine, x, y, width);
    }

    /** A toggle row (a ring, filled while expanded) that sends toggle command 44 with id when tapped. */
    public final int drawMemberRow(int x, int y, int width, int id, SpriteBatch batch, String label, boolean expanded) {
        int before = hitCount;
        int h = drawMemberRow(batch, x, y, width, label, null, expanded, true, 44, id, UiDraw.accentColor);
        if (hitCount > before) {
            HitArea area = hitAreas.get(before);
            area.hover = area.selected = area.active = true;
        }
        return h;
    }

    public final int drawToggleHeader(int x, int y, int width, int id, SpriteBatch batch, String label, boolean expanded) {
        return drawMemberRow(x, y, width, id, batch, label, expanded);
    }

    public final int drawToggleRow(int x, int y, int width, int id, SpriteBatch batch, String label, boolean expanded) {
        return drawMemberRow(x, y, width, id, batch, label, expanded);
    }

    /** A section title with its icon; a non-negative id makes the title tappable. */
    public final int drawSectionHeader(int x, int y, int width, int icon, int id, SpriteBatch batch, String label) {
        int h = drawHeaderRow(x, y, width, icon, TEXT_COLOR, batch, label) + UiDraw.dp(8);
        if (id >= 0) addHitRegion(id, 0, null, x, y, width, h, true, null);
        return h;
    }

    public final int drawSectionTitle(int x, int y, int width, int icon, int id, SpriteBatch batch, String label) {
        return drawSectionHeader(x, y, width, icon, id, batch, label);
    }

    /**
     * The members of a bloc, one row each; a tap selects a member (command 45), and under the
     * selected member the leader gets remove (9) and hand-leadership (10) buttons.
     */
    public final int drawMemberList(SpriteBatch batch, GameState state, int x, int y, int width, int kind, boolean isLeader,
            ArrayList members) {
        int top = y;
        int h = buttonHeight();
        for (int i = 0; i < members.size(); i++) {
            if (!(members.get(i) instanceof CountryState)) continue;
            CountryState member = (CountryState) members.get(i);
            String name = member.getName();
            boolean selected = name.equals(selectedMember);
            drawButton(batch, x, y, width, h, member.getLocalizedName(), selected, 45, kind, name, null);
            y += h;
            if (selected && isLeader && member != boundUnion) {
                int half = (width - UiDraw.dp(8)) / 2;
                String label = member.getLocalizedName();
                drawButton(batch, x, y, half, h, LanguageManager.format("alliance_confirm_kick_title", label), false,
                        9, kind, name, null);
                drawButton(batch, x + width - half, y, half, h, LanguageManager.format("alliance_confirm_lead_title", label),
                        false, 10, kind, name, null);
                y += h;
            }
        }
        return y - top;
    }

    /** The bloc's own commands: rename and disband for its leader, leave for a member. */
    public final int drawButtons(SpriteBatch batch, int x, int y, int width, int kind, boolean isLeader) {
        int h = buttonHeight();
        String name = allianceNameOf(kind);
        if (isLeader) {
            int gap = UiDraw.dp(8);
            int half = (width - gap) / 2;
            drawButton(batch, x, y, half, h, LanguageManager.translate("alliance_rename_prompt"), false, 23, kind, null, null);
            drawButton(batch, x + half + gap, y, width - half - gap, h,
                    LanguageManager.format("alliance_confirm_disband_title", name), false, 21, kind, null, null);
        } else {
            drawButton(batch, x, y, width, h, LanguageManager.format("alliance_confirm_leave_title", name), false, 20, kind,
                    null, null);
        }
        return h;
    }

    /** The chosen country between previous and next buttons (ids prevId, nextId). */
    public final int drawCountryPicker(SpriteBatch batch, GameState state, int x, int y, int width, CountryState target,
            int prevId, int nextId, boolean enabled) {
        int h = defaultRowHeight() + UiDraw.dp(8);
        if (enabled) {
            drawButton(batch, x, y, h, h, "<", false, prevId, 0, null, null);
            drawButton(batch, x + width - h, y, h, h, ">", false, nextId, 0, null, null);
        }
        if (batch != null && target != null) {
            int textX = x + h + UiDraw.dp(8);
            int textWidth = width - (h + UiDraw.dp(8)) * 2;
            drawHeaderText(textX, y, textWidth, h, batch, target.getLocalizedName());
        }
        return h;
    }

    /** A summary line above the send button; returns the height of both. */
    public final int drawSubmitRow(int x, int y, int width, int id, SpriteBatch batch, String summary, String sendLabel,
            String targetName, boolean enabled) {
        int textHeight = drawTextList(x, y, width, enabled ? TEXT_COLOR : MUTED_TEXT, batch, summary);
        int buttonY = y + textHeight + UiDraw.dp(8);
        int h = buttonHeight();
        if (enabled) {
            drawButton(batch, x, buttonY, width, h, sendLabel, false, id, 0, targetName, null);
        } else if (batch != null) {
            drawRowLabel(batch, x, buttonY, width, h, -1, sendLabel, true, MUTED_TEXT);
        }
        return buttonY + h - y;
    }

    // Colours and icons.
    public static Color accentColor(int kind) {
        return accentFor(kind);
    }

    public static Color colorForTarget(int kind) {
        return accentFor(kind);
    }

    public static Color colorForTone(int tier) {
        return tierColor(tier);
    }

    public static Color sectionColor(int tier) {
        return tierColor(tier);
    }

    public static int iconIndexFor(int category) {
        return categoryIcon(category);
    }

    // Text measures.
    public static int textWidth(String text) {
        return measureText(text);
    }

    public static int measureLayoutWidth(String text) {
        return layoutWidth(text);
    }

    public static int textBlockHeight(int width, String text) {
        return wrappedRowHeight(width, text);
    }

    public static int iconWidth(int strategicType) {
        return iconSlotWidth(strategicType);
    }

    public static int buttonIconWidth(int strategicType) {
        return iconSlotWidth(strategicType);
    }

    public static int labelWidth(int width, String a, String b) {
        return computeLabelWidth(width, a, b);
    }

    public static int labelColumnWidth(int width, String a, String b) {
        return computeLabelWidth(width, a, b);
    }

    public static int columnsFor(int width, String[] texts, int count, boolean banner, int max, boolean divisor) {
        return countFittingColumns(width, texts, count, banner, max, divisor);
    }

    public static int fitColumns(int width, String[] texts, int count, boolean banner, int max, boolean divisor) {
        return countFittingColumns(width, texts, count, banner, max, divisor);
    }

    public static int measureOptionWidth(int width, String[] texts, int count, boolean banner, int max, boolean divisor) {
        return countFittingColumns(width, texts, count, banner, max, divisor);
    }

    // Line and row heights.
    public static int lineHeight(BitmapFont font) {
        return font != null ? (int) Math.ceil(font.getLineHeight()) : lineHeight();
    }

    public static int fontLineHeight(BitmapFont font) {
        return lineHeight(font);
    }

    public static int lineHeightOf(BitmapFont font) {
        return lineHeight(font);
    }

    public static int fontHeight(BitmapFont font) {
        return lineHeight(font);
    }

    public static int lineHeightLarge() {
        return largeLineHeight();
    }

    public static int lineHeightMedium() {
        return UiDraw.mediumFont != null ? (int) Math.ceil(UiDraw.mediumFont.getLineHeight()) : UiDraw.scaled(18);
    }

    public static int lineHeightSmall() {
        return UiDraw.smallFont != null ? (int) Math.ceil(UiDraw.smallFont.getLineHeight()) : UiDraw.scaled(13);
    }

    public static int smallLineHeight() {
        return lineHeightSmall();
    }

    public static int textHeight() {
        return lineHeight();
    }

    public static int labelHeight() {
        return lineHeight();
    }

    public static int lineAdvance() {
        return lineHeight();
    }

    public static int rowTextOffset() {
        return lineHeight();
    }

    public static int spacing() {
        return defaultRowHeight();
    }

    public static int headerHeight() {
        return getHeaderHeight();
    }

    public static int cellHeight() {
        return defaultRowHeight();
    }

    public static int boxHeight() {
        return defaultRowHeight();
    }

    public static int buttonHeight() {
        return UiDraw.buttonHeight();
    }

    public static int smallButtonHeight() {
        return rowHeight();
    }

    public static int buttonSize() {
        return defaultRowHeight();
    }

    public static int choiceRowHeight() {
        return defaultRowHeight();
    }

    public static int pickerRowHeight() {
        return defaultRowHeight();
    }

    public static int centeredTextY(int y, int height) {
        return centerTextX(y, height);
    }

    public static int scaledSize(int value) {
        return UiDraw.scaled(value);
    }

    /** The accent a grid of the given kind is drawn in (the period grid of the union view). */
    public static Color scaledGap(int kind) {
        return accentFor(kind);
    }

    public static void drawBadge(int x, int y, int width, int height, Color boxColor, Color labelColor, SpriteBatch batch,
            String text) {
        drawTitledBox(x, y, width, height, boxColor, labelColor, batch, text);
    }

    public final void drawSmallButton(SpriteBatch batch, int x, int y, int width, int height, String label, boolean selected,
            int groupIndex, int itemIndex, String connectedId, String tooltip) {
        drawButton(batch, x, y, width, height, label, selected, groupIndex, itemIndex, connectedId, tooltip);
    }

    /** A labelled command button; a disabled one is drawn muted and takes no taps. */
    public final void drawActionButton(int x, int y, int width, int height, int command, Color color, SpriteBatch batch,
            String label, String connectedId, String tooltip, boolean enabled) {
        if (enabled) {
            drawButton(batch, x, y, width, height, label, false, command, 0, connectedId, tooltip);
        } else if (batch != null) {
            drawRowLabel(batch, x, y, width, height, -1, label, true, MUTED_TEXT);
        }
    }
}
