/*
 * Runs the dialog in which the player pays for an uprising inside another nation, and then the
 * map-picking step that follows it. In mode 0 the panel is a centred popup. refresh() rebuilds the
 * eligible banner forms, their support shares, the funding target, the block reason and the cost
 * preview. drawContent() lays out the hit rectangles that the touch handlers test on the next
 * input event. Pressing the action button either submits a funding action at once, or switches to
 * mode 1. In mode 1 the panel shrinks to a bar, and confirmPickAt() checks the chosen tile, asks
 * for confirmation and submits the start action. update() must run every frame: it recomputes the
 * layout, refreshes at most every 100 ms, eases the strength bar and applies scroll inertia.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Budget;
import app.core.Layout;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.effects.FadeEffect;
import app.effects.Transition;
import app.game.SoundManager;
import app.util.ParcelZipUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.KeyedComparator;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.SupportCalc;
import ru.nortarex.david.cgs.game.UpriRules;
import ru.nortarex.david.cgs.game.actions.SponsorUprisingAction;
import app.util.MathUtil;

/**
 * Overrides the Panel hooks for visibility, hit testing, touch, drag, scroll, backdrop and content
 * drawing, so that the base Panel's input and transition handling drive both modes.
 */
public final class UprisingPanel
extends Panel {
    /**
     * Backdrop tint with one value for each theme. drawBackdrop multiplies its alpha by the
     * transition alpha, so the dimming fades in and out together with the panel.
     */
    public static final Color shadeColor = UiDraw.themedColor("0000008c", "000000a6");
    /**
     * Set to 4 in the static block. computeCost treats slots 0 to 2 as multiples of the minimum
     * funding, and any other index, in practice slot 3, as the whole treasury.
     */
    public static final int SLOT_COUNT;
    // 0 = choosing banner and budget, 1 = picking the start tile on the map
    public int mode = 0;
    /**
     * Translation key returned by UpriRules.checkBlock, or null. getBlockState still treats the
     * gold and treasury keys as configurable; any other key blocks the panel.
     */
    public String blockReason;
    /**
     * Localized reason why the action cannot go ahead right now. Null means the action button is
     * drawn enabled. refresh() recomputes it every time, and onActionPressed shows it as a toast
     * instead of acting.
     */
    public String hintText;
    /**
     * Non-null puts the panel into funding mode (block state 1). It also lowers the affordability
     * floor to a fixed 1000 instead of UpriRules.minFunding.
     */
    public CountryState fundTarget;
    /**
     * pickedForm and pickCost are copied when picking starts. Periodic refreshes during mode 1 can
     * therefore change the live cost without changing what confirmPickAt validates and submits.
     */
    public GovernmentForm pickedForm;
    public long pickCost;
    /**
     * Only the nation's key is used. getTargetCountry looks the live CountryState up again on each
     * call, so a nation that disappears makes update() close the panel.
     */
    public NationInfo target;
    public GovernmentForm selectedForm;
    /**
     * Defaults to the second slot; open() falls back to slot 0 when the player cannot afford slot
     * 1.
     */
    public int selectedSlot = 1;
    /**
     * Sorted eligible GovernmentForm values. Index i here matches supportRatios[i] and
     * bannerRows[i], so all three must be read with the same index.
     */
    public final ArrayList candidates = new ArrayList();
    /**
     * Grows to the candidate count plus 8 when it is too small, and never shrinks. Entries past
     * candidates.size() keep stale values and must not be read.
     */
    public float[] supportRatios = new float[24];
    /**
     * Time of the last refresh. update() refreshes again once 100 ms have passed, so setting this
     * to zero forces a refresh on the next frame.
     */
    public long lastRefreshMillis = 0L;
    /**
     * leftBudget holds the preview for the selected slot. rightBudget is filled only while
     * hoveredSlot is non-negative, and drawContent prefers it in that case.
     */
    public final UpriRules.Preview leftBudget = new UpriRules.Preview();
    public final UpriRules.Preview rightBudget = new UpriRules.Preview();
    public int hoveredSlot = -1;
    /**
     * Scroll offset in pixels, and a fling velocity in pixels per second that update() integrates.
     * The maximum is known only after drawContent has measured the list, so clampScroll depends on
     * the last frame.
     */
    public float leftScroll;
    public float leftScrollVel;
    public float leftScrollMax;
    /**
     * Eased copy of the success chance shown by the strength bar. The -1 sentinel makes update()
     * snap straight to the current chance on the first frame instead of animating up from zero.
     */
    public float animatedValue = -1.0f;
    /**
     * True while this panel's confirmation dialog is on the shared MessageDialog. closeConfirm and
     * confirmPickAt use it so that a second dialog is never opened over the first.
     */
    public boolean confirmPending = false;
    /**
     * Recomputed on every draw from the body width. pressAt, onTouchUp and onScroll read the value
     * from the last frame to decide whether the banner list exists.
     */
    public boolean wideLayout = true;
    public float rightScroll;
    public float rightScrollVel;
    public float rightScrollMax;
    /**
     * Hit rectangles that drawContent clears and then sets again each frame. A rectangle that was
     * not drawn in the current mode stays cleared, so taps on controls from the other mode or
     * layout find nothing.
     */
    public final CoupPanel.Bounds closeButton = new CoupPanel.Bounds();
    public final CoupPanel.Bounds titleBar = new CoupPanel.Bounds();
    public final CoupPanel.Bounds leftPanel = new CoupPanel.Bounds();
    public final CoupPanel.Bounds bannerArea = new CoupPanel.Bounds();
    public final CoupPanel.Bounds rightPanel = new CoupPanel.Bounds();
    /**
     * One rectangle per banner row. drawContent adds entries as needed but never removes them, and
     * onTouchUp stops at the smaller of this size and the candidate count.
     */
    public final ArrayList bannerRows = new ArrayList();
    public final CoupPanel.Bounds prevButton = new CoupPanel.Bounds();
    public final CoupPanel.Bounds nextButton = new CoupPanel.Bounds();
    public final CoupPanel.Bounds[] slotRects = new CoupPanel.Bounds[UprisingPanel.SLOT_COUNT];
    public final CoupPanel.Bounds actionButton = new CoupPanel.Bounds();
    public final CoupPanel.Bounds fxArea = new CoupPanel.Bounds();
    public final CoupPanel.Bounds hintArea = new CoupPanel.Bounds();
    public final CoupPanel.Bounds cancelButton = new CoupPanel.Bounds();
    /**
     * Set by drawEffectLine whenever a line's text had to be clipped, covering the whole row.
     */
    public final CoupPanel.Bounds tooltipArea = new CoupPanel.Bounds();
    /**
     * touchX of -1 means no press is in progress. onDragged and onTouchUp both check this before
     * acting.
     */
    public int touchX = -1;
    public int touchY = -1;
    /**
     * Y position of the previous drag event. onDragged turns the difference from it into scroll
     * distance.
     */
    public int lastDragY = 0;
    // 0 = none, 1 = banner list, 2 = right panel, 3 = map pick
    public int dragMode = 0;
    /**
     * Becomes true once a press moves more than 8 dp vertically. onTouchUp then treats the gesture
     * as a scroll and suppresses the tap.
     */
    public boolean dragged = false;
    /**
     * Scratch colours that are overwritten by many draw helpers. Their contents are valid only
     * until the next helper call in the same frame.
     */
    public final Color tintColor = new Color();
    public final Color textColor = new Color();
    /**
     * Cached word-wrap results. descText is shared by the funding and blocked cards, pickHintText
     * serves layout sizing, and titleText serves drawing the picking bar.
     */
    public final WrappedText descText = new WrappedText();
    public final WrappedText titleText = new WrappedText();
    public final WrappedText pickHintText = new WrappedText();
    /**
     * When set, actions go through handler.owner.submitAction. Otherwise they are put directly on
     * GameState.current's queue.
     */
    public MapScreen.ActionRelay actionHandler;
    /**
     * Run after the close button hides the panel. It is not run when the panel closes by other
     * means.
     */
    public MapScreen.Dismissal closeCallback;

    /**
     * The slot rectangles must exist before computeLayout and the first draw. The panel starts
     * hidden, and open() is what shows it.
     */
    public UprisingPanel() {
        for (int i = 0; i < this.slotRects.length; i++) {
            this.slotRects[i] = new CoupPanel.Bounds();
        }
        super.open(0, 0, UiDraw.dp(400), UiDraw.dp(300), new ArrayList());
        this.computeLayout();
        this.transition.type = Transition.TransitionType.RISE;
        this.setVisible(false);
    }

    /**
     * Shared height for the action, cancel and arrow buttons, derived from the medium line height
     * through Numbers.MathUtil.paddedAtLeast with a dp(40) bound. computeLayout and drawContent
     * both call it, so the mode-1 bar height matches the button drawn inside it.
     */
    public static int buttonHeight() {
        return MathUtil.paddedAtLeast(20, UprisingPanel.getMediumLineHeight(), UiDraw.dp(40));
    }

    /**
     * The translated cancel label plus 32 dp of padding, but never less than 110 dp. Before the
     * medium font is loaded the text cannot be measured, so the minimum is returned.
     */
    public static int cancelButtonWidth() {
        int min = UiDraw.dp(110);
        if (UiDraw.mediumFont == null) {
            return UiDraw.dp(110);
        }
        String translated = LanguageManager.translate("btn_cancel");
        return Math.max(min, UiDraw.textWidth(UiDraw.mediumFont, translated) + UiDraw.dp(32));
    }

    /**
     * Slots 0 to 2 cost ceil(minFunding × multipliers[slot]). For example, a minimum of 2000 with
     * a multiplier of 1.25 gives 2500. Rounding up keeps fractional results from dropping below
     * the intended amount. Any other index, including slot 3, costs the whole non-negative
     * treasury.
     */
    public static long computeCost(CountryState player, CountryState target, int slot) {
        if (slot < 0 || slot >= 3) {
            return UprisingPanel.getTreasuryGold(player);
        }
        return (long)Math.ceil((double)UpriRules.minFunding(target) * UpriRules.multipliers[slot]);
    }

    /**
     * Draws an ellipsized label. When more than 8 dp of width remain after it, a 1-pixel rule runs
     * to the right edge at half the label's cap height. Callers add the returned height to their
     * top to find the first content line.
     */
    public static int drawSectionTitle(int left, int top, int width, SpriteBatch spriteBatch, String title) {
        int smallLine = UprisingPanel.getSmallLineHeight();
        int height = smallLine + UiDraw.dp(10);
        String clipped = UprisingPanel.ellipsize(width, UiDraw.smallFont, title);
        UiDraw.drawSectionLabel(left, top + UiDraw.dp(2), UiDraw.textSecondary, spriteBatch, clipped);
        int lineX = left + UiDraw.textWidth(UiDraw.smallFont, clipped) + UiDraw.dp(8);
        int lineWidth = left + width - lineX;
        if (lineWidth > UiDraw.dp(8)) {
            int labelTop = top + UiDraw.dp(2);
            UiDraw.fillRect(spriteBatch, lineX, Math.round(UiDraw.smallFont.getCapHeight() / 2.0f) + labelTop, lineWidth, Math.max(1, UiDraw.dp(1)), UiDraw.border);
        }
        return height;
    }

    /**
     * Thumb length is track²/content with a 24 dp floor, and its position is scroll/max × the
     * remaining travel. For example, a 400 px track with 1000 px of content gives a 160 px thumb
     * and 240 px of travel, so scrolling halfway places the thumb 120 px down. The long
     * multiplication keeps the square from overflowing, and the max(1, …) avoids dividing by zero.
     */
    public static void drawScrollBar(SpriteBatch spriteBatch, CoupPanel.Bounds bounds, float scroll, float maxScroll, int contentHeight) {
        if (maxScroll <= 0.0f) return;
        if (bounds.height <= 0) {
            return;
        }
        int barX = bounds.x + bounds.width - UiDraw.dp(5);
        int trackHeight = bounds.height;
        int minThumb = UiDraw.dp(24);
        int thumbHeight = Math.max(minThumb, (int)((long)trackHeight * (long)trackHeight / (long)Math.max(1, contentHeight)));
        int travel = trackHeight - thumbHeight;
        int thumbY = bounds.y + (travel > 0 ? Math.round(scroll / maxScroll * (float)travel) : 0);
        UiDraw.fillRect(spriteBatch, barX, bounds.y, UiDraw.dp(4), trackHeight, UiDraw.border);
        UiDraw.fillRect(spriteBatch, barX, thumbY, UiDraw.dp(4), thumbHeight, UiDraw.mutedAccent);
    }

    /**
     * Hard clip without an ellipsis, with the width floored at 8 dp. A null text becomes an empty
     * string, and a null font returns the text unchanged.
     */
    public static String clipText(int width, BitmapFont bitmapFont, String text) {
        if (bitmapFont == null || text == null) return text != null ? text : "";
        return UiDraw.clip(bitmapFont, text, Math.max(UiDraw.dp(8), width));
    }

    /**
     * Same rules as clipText, but cut text ends in "...".
     */
    public static String ellipsize(int width, BitmapFont bitmapFont, String text) {
        if (bitmapFont == null || text == null) return text != null ? text : "";
        return UiDraw.ellipsize(bitmapFont, text, Math.max(UiDraw.dp(8), width), "...");
    }

    /**
     * Returns -1 when there is no nation or the flag lookup throws. drawFlag is then called with
     * -1 instead of failing the whole frame.
     */
    public static int resolveIcon(NationInfo nationInfo) {
        if (nationInfo == null) {
            return -1;
        }
        try {
            return CountryFlagManager.getInstance().findFlagId(nationInfo.tag, nationInfo.color);
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Row height for one effect line, derived from the small line height; drawEffects and the
     * effect sections step down by this amount.
     */
    public static int gapHeight() {
        return MathUtil.paddedAtLeast(8, UprisingPanel.getSmallLineHeight(), UiDraw.dp(20));
    }

    /**
     * A missing country and negative gold both read as 0. computeCost for slot 3 and canAfford
     * therefore never see a negative treasury.
     */
    public static long getTreasuryGold(CountryState country) {
        if (country == null) return 0L;
        return Math.max(0L, country.getGold());
    }

    /**
     * Before the fonts load, the three line-height helpers estimate from base sizes of 22, 18 and
     * 15, scaled by uiScale and fontScale. Once loaded they round the font's line height up, so
     * layouts made before and after loading may differ slightly.
     */
    public static int getLargeLineHeight() {
        BitmapFont bitmapFont = UiDraw.largeFont;
        if (bitmapFont == null) return Math.round(UiDraw.uiScale * 22.0f * UiDraw.fontScale);
        return (int)Math.ceil(bitmapFont.getLineHeight());
    }

    public static int getMediumLineHeight() {
        BitmapFont bitmapFont = UiDraw.mediumFont;
        if (bitmapFont == null) return Math.round(UiDraw.uiScale * 18.0f * UiDraw.fontScale);
        return (int)Math.ceil(bitmapFont.getLineHeight());
    }

    public static int getSmallLineHeight() {
        BitmapFont bitmapFont = UiDraw.smallFont;
        if (bitmapFont == null) return Math.round(UiDraw.uiScale * 15.0f * UiDraw.fontScale);
        return (int)Math.ceil(bitmapFont.getLineHeight());
    }

    /**
     * Null when no game is running; nearly every action here returns early in that case.
     */
    public static CountryState getPlayerCountry() {
        GameState gameState = GameState.current;
        if (gameState == null) return null;
        return gameState.playerCountry;
    }

    /**
     * Does nothing until the platform configuration and the audio handler exist. Any exception
     * from playback is swallowed.
     */
    public static void playSound(SoundManager.SoundEffect soundEffect) {
        if (AppSupport.platformConfig == null || AppSupport.audioHandler == null) {
            return;
        }
        try {
            SoundManager.getInstance().play(soundEffect);
        }
        catch (Exception exception) {
            // sound failures never interrupt the UI
        }
    }

    /**
     * Measures with the shared UiDraw.glyphLayout, which overwrites its previous contents. The
     * width is truncated to whole pixels, and a null font or text measures 0.
     */
    public static int measureText(BitmapFont bitmapFont, String text) {
        if (bitmapFont == null || text == null) return 0;
        GlyphLayout layout = UiDraw.glyphLayout;
        layout.setText(bitmapFont, text);
        return (int)layout.width;
    }

    /**
     * Greedy word wrap into at most lines.length lines. Empty text yields zero lines, because its
     * single empty word never makes a non-empty line. A word wider than maxWidth stays on its own
     * line and is clipped rather than broken.
     */
    public static void wrapText(WrappedText wrappedText, String text, BitmapFont bitmapFont, int maxWidth) {
        if (text == null) {
            text = "";
        }
        // Returns early when the text, width and font (compared by identity) match the last call,
        // which keeps per-frame wrapping cheap. A different font object with the same glyphs still
        // forces a rewrap.
        if (text.equals(wrappedText.text) && maxWidth == wrappedText.maxWidth && bitmapFont == wrappedText.font) {
            return;
        }
        wrappedText.text = text;
        wrappedText.maxWidth = maxWidth;
        wrappedText.font = bitmapFont;
        wrappedText.lineCount = 0;
        String[] lines = wrappedText.lines;
        int maxLines = lines.length;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int i = 0;
        while (i < words.length) {
            String candidate = line.length() == 0 ? words[i] : line + " " + words[i];
            // The non-empty check stops a single overlong word from being pushed to a new line
            // forever. It is placed on the current line and clipped there.
            if (UprisingPanel.measureText(bitmapFont, candidate) > maxWidth && line.length() != 0) {
                if (wrappedText.lineCount == maxLines - 1) {
                    // the last line takes all remaining words and gets clipped
                    StringBuilder rest = new StringBuilder(line);
                    while (i < words.length) {
                        rest.append(' ');
                        rest.append(words[i]);
                        ++i;
                    }
                    lines[wrappedText.lineCount++] = UprisingPanel.clipText(maxWidth, bitmapFont, rest.toString());
                    return;
                }
                int index = wrappedText.lineCount++;
                lines[index] = UprisingPanel.clipText(maxWidth, bitmapFont, line.toString());
                line.setLength(0);
                line.append(words[i]);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
            ++i;
        }
        // Flushes the last partial line, unless it is empty or every line is already used.
        if (line.length() <= 0 || wrappedText.lineCount >= maxLines) return;
        int index = wrappedText.lineCount++;
        lines[index] = UprisingPanel.clipText(maxWidth, bitmapFont, line.toString());
    }

    /**
     * Hiding always closes the pending confirmation and returns to mode 0. wasPicking is read
     * before that reset: when the bar is hidden from picking mode, the transition is finished at
     * once instead of animating.
     */
    @Override
    public final void setVisible(boolean visible) {
        boolean wasPicking = this.mode == 1;
        if (!visible) {
            this.closeConfirm();
            this.mode = 0;
        }
        super.setVisible(visible);
        if (visible || !wasPicking) return;
        this.transition.finish();
    }

    /**
     * Refreshes first so that the decision uses the current treasury and rules. The branches are
     * then checked in order. Blocked plays the denied sound. A hint is shown as a toast instead of
     * acting. Funding mode submits the funding action at once. Otherwise the panel enters picking
     * mode.
     */
    public final void onActionPressed() {
        CountryState player = UprisingPanel.getPlayerCountry();
        CountryState targetCountry = this.getTargetCountry();
        if (player == null) return;
        if (targetCountry == null) {
            return;
        }
        this.refresh(false);
        int blockState = this.getBlockState();
        SoundManager.SoundEffect denied = SoundManager.SoundEffect.DENIED;
        if (blockState == 2) {
            UprisingPanel.playSound(denied);
            return;
        }
        if (this.hintText != null) {
            UprisingPanel.playSound(denied);
            String message = this.hintText;
            if (message == null) return;
            MapScreen screen = MapScreen.instance;
            if (screen == null) return;
            screen.showToast(message);
            return;
        }
        if (blockState == 1) {
            GameState gameState = GameState.current;
            // The funding cost comes from the selected slot, and the player id falls back to 0
            // when no game state exists. Resetting lastRefreshMillis afterwards makes the next
            // update refresh the funding state.
            SponsorUprisingAction sponsorUprisingAction = SponsorUprisingAction.fund(gameState != null ? gameState.localPlayerId : 0, targetCountry.getName(), UprisingPanel.computeCost(player, targetCountry, this.selectedSlot));
            MapScreen.ActionRelay handler = this.actionHandler;
            if (handler != null) {
                handler.owner.submitAction(sponsorUprisingAction);
            } else if (GameState.current != null) {
                GameState.current.queueAction(sponsorUprisingAction);
            }
            this.lastRefreshMillis = 0L;
            return;
        }
        // Copies the form and cost for the map step. The layout then switches to the bar and the
        // transition is restarted, so the bar animates in with the rise effect.
        this.pickedForm = this.selectedForm;
        this.pickCost = UprisingPanel.computeCost(player, targetCountry, this.selectedSlot);
        this.mode = 1;
        this.touchX = -1;
        this.dragged = false;
        this.computeLayout();
        this.transition.finish();
        this.transition.restart();
        UprisingPanel.playSound(SoundManager.SoundEffect.TAB_SWITCH);
    }

    /**
     * Returns from the map bar to the dialog and dismisses any open confirmation. The refresh
     * catches up on changes that happened while the player was picking.
     */
    public final void cancelPicking() {
        this.closeConfirm();
        this.mode = 0;
        this.touchX = -1;
        this.computeLayout();
        this.transition.finish();
        this.transition.restart();
        this.refresh(false);
    }

    /**
     * Three conditions must all hold: the cost is positive, it reaches the floor, and it fits the
     * treasury. The floor is 1000 in funding mode and minFunding otherwise. For example, with an
     * empty treasury slot 3 costs 0 and fails the first test. With 5000 gold, slot 3 costs 5000
     * and passes, provided 5000 is at least the floor.
     */
    public final boolean canAfford(CountryState player, CountryState target, int slot) {
        long cost = UprisingPanel.computeCost(player, target, slot);
        return cost > 0L && cost >= (this.fundTarget != null ? 1000L : UpriRules.minFunding(target)) && cost <= UprisingPanel.getTreasuryGold(player);
    }

    /**
     * The lower bound is applied after the upper bound, so a scroll range that is somehow negative
     * still ends at 0.
     */
    public final void clampScroll() {
        if (this.leftScroll > this.leftScrollMax) {
            this.leftScroll = this.leftScrollMax;
        }
        if (this.leftScroll < 0.0f) {
            this.leftScroll = 0.0f;
        }
        if (this.rightScroll > this.rightScrollMax) {
            this.rightScroll = this.rightScrollMax;
        }
        if (this.rightScroll >= 0.0f) return;
        this.rightScroll = 0.0f;
    }

    /**
     * Always clears the flag. It returns true only when it actually hid an active MessageDialog,
     * so a dialog that was already closed is left alone.
     */
    public final boolean closeConfirm() {
        if (!this.confirmPending) {
            return false;
        }
        this.confirmPending = false;
        MapScreen mapScreen = MapScreen.instance;
        if (mapScreen == null) return false;
        ConfirmDialog dialog = mapScreen.board;
        if (dialog == null) return false;
        if (!dialog.active) return false;
        dialog.hide();
        return true;
    }

    /**
     * Shows the hint in the danger colour on a line above a right-aligned button. The button is at
     * least 220 dp or the label plus 40 dp wide, but never wider than the column. The returned
     * height includes the hint line even when there is no hint, so the content height and scroll
     * range stay the same whether or not a hint appears.
     */
    public final int drawPickButton(int left, int top, int width, SpriteBatch spriteBatch, String label, String tooltip) {
        String hint = this.hintText;
        if (hint != null) {
            String clipped = UprisingPanel.ellipsize(width, UiDraw.smallFont, hint);
            UiDraw.drawSectionLabel(left, top, Palette.DANGER, spriteBatch, clipped);
            this.hintArea.set(left, top - UiDraw.dp(2), width, UprisingPanel.getSmallLineHeight() + UiDraw.dp(4));
            clipped.equals(hint);
        }
        int buttonTop = top + UprisingPanel.getSmallLineHeight() + UiDraw.dp(6);
        int minWidth = UiDraw.dp(220);
        int labelWidth = UiDraw.textWidth(UiDraw.mediumFont, label);
        int buttonWidth = Math.min(width, Math.max(minWidth, UiDraw.dp(40) + labelWidth));
        int buttonHeight = UprisingPanel.buttonHeight();
        this.actionButton.set(left + width - buttonWidth, buttonTop, buttonWidth, buttonHeight);
        boolean enabled = hint == null;
        this.drawButton(spriteBatch, this.actionButton, label, UiDraw.accent, enabled, this.rightPanel);
        return UiDraw.dp(6) + UprisingPanel.getSmallLineHeight() + UprisingPanel.buttonHeight();
    }

    /**
     * When a form is selected, draws its emblem, its name and a support chip. The chip appears
     * only if the name would still have more than 140 dp. The line below always shows the form
     * currently in power with its share, and it is empty when the target has no current form.
     */
    public final int drawHeader(SpriteBatch spriteBatch, CountryState countryState, int left, int top, int width) {
        BitmapFont bitmapFont = UiDraw.largeFont != null ? UiDraw.largeFont : UiDraw.mediumFont;
        int textY = Math.round(((float)UprisingPanel.getLargeLineHeight() - bitmapFont.getCapHeight()) / 2.0f) + top;
        GovernmentForm governmentForm = this.selectedForm;
        if (governmentForm != null) {
            int emblemSize = Math.max(UiDraw.dp(20), UprisingPanel.getLargeLineHeight());
            FactionColors.drawDefaultEmblem(spriteBatch, governmentForm, left, (UprisingPanel.getLargeLineHeight() - emblemSize) / 2.0f + top, emblemSize, FactionColors.readableFormColor(governmentForm));
            int nameX = left + emblemSize + UiDraw.dp(10);
            String chip = LanguageManager.format("uprising_support_chip", Math.round(this.getSupportRatio(governmentForm)));
            int chipWidth = UprisingPanel.measureText(UiDraw.smallFont, chip) + UiDraw.dp(14);
            int chipHeight = UprisingPanel.getSmallLineHeight() + UiDraw.dp(4);
            boolean showChip = width - chipWidth - UiDraw.dp(10) > UiDraw.dp(140);
            int nameWidth = width - (nameX - left) - (showChip ? UiDraw.dp(10) + chipWidth : 0);
            String name = UprisingPanel.ellipsize(nameWidth, bitmapFont, governmentForm.getLocalizedName());
            Color primary = UiDraw.textPrimary;
            UiDraw.drawText(spriteBatch, bitmapFont, name, nameX, textY, primary);
            if (showChip) {
                int chipX = left + width - chipWidth;
                int chipY = top + (UprisingPanel.getLargeLineHeight() - chipHeight) / 2;
                UiDraw.drawBox(spriteBatch, chipX, chipY, chipWidth, chipHeight, UiDraw.chipFill, FactionColors.readableFormColor(governmentForm), UiDraw.dp(1));
                UiDraw.drawSmallText(chipX + UiDraw.dp(7), UiDraw.baselineY(UiDraw.smallFont, chipY, chipHeight), primary, spriteBatch, chip);
            }
        }
        GovernmentForm currentForm = countryState.currentForm;
        String inPower = currentForm != null ? LanguageManager.format("coup_in_power", currentForm.getLocalizedName(), Integer.valueOf(Math.round(SupportCalc.getSupportShare(countryState, currentForm)))) : "";
        String clipped = UprisingPanel.clipText(width, UiDraw.smallFont, inPower);
        UiDraw.drawSmallText(left, top + UprisingPanel.getLargeLineHeight() + UiDraw.dp(4), UiDraw.textSecondary, spriteBatch, clipped);
        return UiDraw.dp(4) + UprisingPanel.getLargeLineHeight() + UprisingPanel.getSmallLineHeight();
    }

    /**
     * A disabled button uses the muted fill, a half-opacity outline and text at 60% alpha. The
     * text colour is built in the shared textColor, so it must be used before another helper
     * overwrites it.
     */
    public final void drawButton(SpriteBatch spriteBatch, CoupPanel.Bounds bounds, String label, Color color, boolean enabled, CoupPanel.Bounds clip) {
        Color fill = enabled ? color : UiDraw.mutedAccent;
        UiDraw.drawButtonFill(spriteBatch, bounds.x, bounds.y, bounds.width, bounds.height, fill, UiDraw.headerFill, UiDraw.dp(2));
        UiDraw.drawButtonOutline(enabled ? 1.0f : 0.5f, bounds.x, bounds.y, bounds.width, bounds.height, UiDraw.dp(2), fill, spriteBatch);
        Color contrast = UiDraw.contrastText(fill);
        this.textColor.set(contrast.r, contrast.g, contrast.b, contrast.a * (enabled ? 1.0f : 0.6f));
        UiDraw.drawCentered(spriteBatch, label, bounds.centerX(), bounds.centerY(), bounds.width - UiDraw.dp(16), this.textColor);
    }

    /**
     * Cost column with four fixed rows: gold cost, a relation penalty that always reads -60,
     * infamy of at least 1, and a note that payment happens at the start. The returned height
     * equals the section title plus four rows, which matches what callers add below it.
     */
    public final int drawEffects(SpriteBatch spriteBatch, UpriRules.Preview preview, int left, int top, int width) {
        int linesTop = UprisingPanel.drawSectionTitle(left, top, width, spriteBatch, LanguageManager.translate("uprising_sec_cost")) + top;
        int rowHeight = UprisingPanel.gapHeight();
        int goldIcon = ImageAssets.goldIcon;
        String costText = LanguageManager.format("uprising_fx_cost", UiDraw.formatNumber(preview.gold));
        Color goldColor = UiDraw.goldColor;
        Color primary = UiDraw.textPrimary;
        this.drawEffectLine(left, linesTop, width, goldIcon, goldColor, primary, spriteBatch, costText);
        int relationIcon = ImageAssets.handshakeIcon;
        String relationText = LanguageManager.format("uprising_fx_relation", "-" + Math.abs(-60));
        Color danger = Palette.DANGER;
        this.drawEffectLine(left, linesTop + rowHeight, width, relationIcon, danger, primary, spriteBatch, relationText);
        this.drawEffectLine(left, rowHeight * 2 + linesTop, width, ImageAssets.skullIcon, danger, primary, spriteBatch, LanguageManager.format("coup_fx_infamy", Math.max(1, Math.round(preview.infamy))));
        int paidIcon = ImageAssets.paidIcon;
        String paidText = LanguageManager.translate("uprising_fx_paid_on_start");
        Color secondary = UiDraw.textSecondary;
        this.drawEffectLine(left, rowHeight * 3 + linesTop, width, paidIcon, secondary, secondary, spriteBatch, paidText);
        return UiDraw.dp(10) + UprisingPanel.getSmallLineHeight() + rowHeight * 4;
    }

    /**
     * Right-aligns the treasury amount and ellipsizes the label into what is left. The slots share
     * the width evenly, and the last slot takes the remainder so it ends exactly at the right
     * edge. For example, a width of 400 with 6 px gaps gives slots 95 px wide at 0, 101 and 202,
     * and a last slot 97 px wide at 303.
     */
    public final int drawTreasury(SpriteBatch spriteBatch, CountryState player, CountryState targetCountry, int left, int top, int width) {
        String goldText = LanguageManager.format("uprising_gold_have", UiDraw.formatNumber(UprisingPanel.getTreasuryGold(player)));
        int goldWidth = UprisingPanel.measureText(UiDraw.smallFont, goldText);
        int right = left + width;
        UiDraw.drawSmallText(right - goldWidth, top, UiDraw.goldColor, spriteBatch, goldText);
        String label = LanguageManager.translate("uprising_sec_gold");
        String clippedLabel = UprisingPanel.ellipsize(width - goldWidth - UiDraw.dp(14), UiDraw.smallFont, label);
        UiDraw.drawSectionLabel(left, top, UiDraw.textSecondary, spriteBatch, clippedLabel);
        int slotTop = top + UprisingPanel.getSmallLineHeight() + UiDraw.dp(6);
        int gap = UiDraw.dp(6);
        int slotCount = this.slotRects.length;
        int lastSlot = slotCount - 1;
        int slotWidth = Math.max(UiDraw.dp(40), (width - gap * lastSlot) / slotCount);
        // Cleared before the slots are laid out. The preview fill after the loop therefore runs
        // only when something has set it again in between.
        this.hoveredSlot = -1;
        int slotX = left;
        for (int i = 0; i < slotCount; ++i) {
            CoupPanel.Bounds bounds = this.slotRects[i];
            int boundsWidth = i == lastSlot ? right - slotX : slotWidth;
            bounds.set(slotX, slotTop, boundsWidth, MathUtil.paddedAtLeast(14, UprisingPanel.getMediumLineHeight(), UiDraw.dp(34)));
            if (bounds.contains(Budget.volatileCounterI, Budget.volatileCounterJ)) {
                this.hoveredSlot = i;
            }
            long cost = UprisingPanel.computeCost(player, targetCountry, i);
            boolean affordable = this.canAfford(player, targetCountry, i);
            boolean selected = i == this.selectedSlot;
            // Slots 0 to 2 show their computed cost. Slot 3 shows a translated "all gold" label,
            // because its cost follows the treasury.
            String slotLabel = i < 3 ? UiDraw.formatNumber(cost) : LanguageManager.translate("uprising_gold_all");
            Color fill = selected ? UiDraw.goldColor : UiDraw.cardFill;
            // A selected but unaffordable slot keeps the gold fill at 45% alpha, so the selection
            // stays visible while reading as unavailable.
            if (selected && !affordable) {
                this.tintColor.set(fill.r, fill.g, fill.b, fill.a * 0.45f);
                fill = this.tintColor;
            }
            UiDraw.drawBox(spriteBatch, bounds.x, bounds.y, bounds.width, bounds.height, fill, selected ? UiDraw.goldColor : UiDraw.border, UiDraw.dp(1));
            Color labelColor = selected ? (affordable ? UiDraw.contrastText(UiDraw.goldColor) : UiDraw.textSecondary) : (affordable ? UiDraw.textPrimary : UiDraw.textDisabled);
            UiDraw.drawCentered(spriteBatch, slotLabel, bounds.centerX(), bounds.centerY(), bounds.width - UiDraw.dp(10), labelColor);
            slotX = bounds.width + gap + slotX;
        }
        if (this.hoveredSlot >= 0) {
            UpriRules.fillPreview(GameState.current, player, targetCountry, this.selectedForm, UprisingPanel.computeCost(player, targetCountry, this.hoveredSlot), this.rightBudget);
        }
        // Fixed height of the label line, a 6 dp gap and the slot boxes, which does not depend on
        // how many slots were drawn.
        return UprisingPanel.getSmallLineHeight() + UiDraw.dp(6) + Math.max(UiDraw.dp(34), UiDraw.dp(14) + UprisingPanel.getMediumLineHeight());
    }

    /**
     * The icon covers three fifths of the button's smaller side, with a 16 dp minimum. It is
     * greyed out when cycling is impossible, and the batch colour is reset to white because
     * drawWithColor tints the batch.
     */
    public final void drawArrow(SpriteBatch spriteBatch, CoupPanel.Bounds bounds, int icon, boolean enabled, CoupPanel.Bounds clip) {
        UiDraw.drawBox(spriteBatch, bounds.x, bounds.y, bounds.width, bounds.height, UiDraw.cardFill, UiDraw.border, UiDraw.dp(1));
        int iconSize = Math.max(UiDraw.dp(16), Math.min(bounds.width, bounds.height) * 3 / 5);
        LazyTexture lazyTexture = LayoutMath.drawWithColor(icon, enabled ? UiDraw.iconEnabled : UiDraw.textDisabled, spriteBatch, icon);
        lazyTexture.drawAtSize(spriteBatch, bounds.centerX() - iconSize / 2, bounds.centerY() - iconSize / 2, iconSize, iconSize);
        spriteBatch.setColor(Color.WHITE);
    }

    /**
     * Called every frame from update(), so the panel follows screen resizes and mode changes. Both
     * branches only set the base Panel's position and size; the inner layout is worked out during
     * drawing.
     */
    public final void computeLayout() {
        int screenWidth = UiDraw.screenWidth;
        int screenHeight = UiDraw.screenHeight;
        if (this.mode == 1) {
            // The bar is clamped between min(screen, 300 dp) and min(screen − 32 dp, 820 dp). At
            // dp = 1, a 1920-wide screen gives 820, and a 280-wide screen gives 280 because the
            // first term wins.
            int width = Math.max(Math.min(screenWidth, UiDraw.dp(300)), Math.min(screenWidth - UiDraw.dp(32), UiDraw.dp(820)));
            // The hint's text width is estimated from the same parts drawContent places in the
            // bar: the padding, a 3:2 flag based on the large line height, the cancel button and
            // the gaps. The wrapped line count, and with it the bar height, should therefore match
            // what is drawn.
            int textWidth = LayoutMath.subtractProduct(14, 2, width) - Math.max(UiDraw.dp(18), UprisingPanel.getLargeLineHeight()) * 3 / 2 - UiDraw.dp(12) - UprisingPanel.cancelButtonWidth() - UiDraw.dp(12) - UiDraw.dp(4);
            int lineCount = 1;
            if (UiDraw.mediumFont != null) {
                CountryState countryState = this.getTargetCountry();
                String targetName = countryState != null ? countryState.getLocalizedName() : (this.target != null ? this.target.getDisplayName() : "");
                String hint = LanguageManager.format("uprising_pick_hint", targetName);
                UprisingPanel.wrapText(this.pickHintText, hint, UiDraw.mediumFont, Math.max(UiDraw.dp(60), textWidth));
                lineCount = Math.max(1, this.pickHintText.lineCount);
            }
            int buttonHeight = UprisingPanel.buttonHeight();
            // The bar is tall enough for the button plus 16 dp, or for every wrapped hint line
            // plus 20 dp, whichever is larger, but no taller than the screen. Its top follows
            // UiDraw.pickBarTop, clamped so the bar stays fully on screen.
            int wanted = Math.max(UiDraw.dp(16) + buttonHeight, UiDraw.dp(20) + UprisingPanel.getMediumLineHeight() * lineCount);
            int height = Math.min(screenHeight, wanted);
            super.x = (screenWidth - width) / 2;
            super.y = Math.max(0, Math.min(screenHeight - height, UiDraw.pickBarTop()));
            super.width = width;
            super.height = height;
            return;
        }
        // The dialog is centred and clamped to 320–980 dp wide and 300–700 dp tall, with 24 dp
        // kept free on each axis when the screen allows it.
        int width = Math.max(Math.min(screenWidth, UiDraw.dp(320)), Math.min(screenWidth - UiDraw.dp(24), UiDraw.dp(980)));
        int height = Math.max(Math.min(screenHeight, UiDraw.dp(300)), Math.min(screenHeight - UiDraw.dp(24), UiDraw.dp(700)));
        super.x = (screenWidth - width) / 2;
        super.y = (screenHeight - height) / 2;
        super.width = width;
        super.height = height;
    }

    /**
     * Drags in dragMode 0 or 3 are consumed without scrolling. Scrolling starts only after 8 dp of
     * vertical travel. The delta is last minus current, so dragging up scrolls down, and ten times
     * the per-event delta becomes the fling velocity that update() decays.
     */
    @Override
    public final boolean onDragged(int screenX, int screenY) {
        if (!this.visible) return false;
        if (this.touchX < 0) return false;
        if (this.dragMode == 0) return true;
        if (this.dragMode == 3) return true;
        if (!this.dragged && Math.abs(screenY - this.touchY) > UiDraw.dp(8)) {
            this.dragged = true;
        }
        if (!this.dragged) return true;
        int delta = this.lastDragY - screenY;
        if (delta != 0) {
            if (this.dragMode == 1) {
                this.leftScroll += (float)delta;
                this.leftScrollVel = (float)delta * 10.0f;
            } else {
                this.rightScroll += (float)delta;
                this.rightScrollVel = (float)delta * 10.0f;
            }
            this.clampScroll();
        }
        this.lastDragY = screenY;
        return true;
    }

    /**
     * Draws an icon, tinted with the batch colour, and clipped small text, vertically centred in
     * one gapHeight row. When clipping cut the text, tooltipArea is set to this row.
     */
    public final void drawEffectLine(int left, int top, int width, int icon, Color iconColor, Color textColor, SpriteBatch spriteBatch, String text) {
        int rowHeight = UprisingPanel.gapHeight();
        int iconSize = MathUtil.paddedAtMost(1, UprisingPanel.getSmallLineHeight(), UiDraw.dp(12));
        LazyTexture lazyTexture = LayoutMath.drawWithColor(icon, iconColor, spriteBatch, icon);
        lazyTexture.drawAtSize(spriteBatch, left, Layout.centerIn(rowHeight, iconSize, 2, top), iconSize, iconSize);
        spriteBatch.setColor(Color.WHITE);
        int textX = left + iconSize + UiDraw.dp(7);
        int textWidth = left + width - textX;
        String clipped = UprisingPanel.clipText(textWidth, UiDraw.smallFont, text);
        UiDraw.drawSmallText(textX, UiDraw.baselineY(UiDraw.smallFont, top, rowHeight), textColor, spriteBatch, clipped);
        if (!clipped.equals(text)) {
            this.tooltipArea.set(left, top, width, rowHeight);
        }
    }

    /**
     * Records the press even when the point hits no control, and consumes every press inside the
     * panel. In mode 1 each press becomes dragMode 3, so the bar never scrolls. The banner list is
     * checked only when the last frame used the wide layout.
     */
    @Override
    public final boolean pressAt(int screenX, int screenY) {
        if (!this.visible) {
            return false;
        }
        if (!super.containsPoint(screenX, screenY)) return false;
        this.touchX = screenX;
        this.touchY = screenY;
        this.lastDragY = screenY;
        this.dragged = false;
        if (this.mode == 1) {
            this.dragMode = 3;
            return true;
        }
        if (this.wideLayout && this.bannerArea.contains(screenX, screenY)) {
            this.dragMode = 1;
            this.leftScrollVel = 0.0f;
            return true;
        }
        if (this.rightPanel.contains(screenX, screenY)) {
            this.dragMode = 2;
            this.rightScrollVel = 0.0f;
            return true;
        }
        this.dragMode = 0;
        return true;
    }

    /**
     * Press state is reset before anything else, so an early return cannot leave a stale drag.
     * When no press was recorded, the event is swallowed only by the mode-0 popup, and only inside
     * its bounds. A drag ends as a scroll and does not count as a tap.
     */
    @Override
    public final boolean onTouchUp(int screenX, int screenY) {
        if (!this.visible) {
            return false;
        }
        boolean wasDown = this.touchX >= 0;
        boolean wasDragged = this.dragged;
        this.touchX = -1;
        this.touchY = -1;
        this.dragged = false;
        this.dragMode = 0;
        if (!wasDown) {
            return this.mode == 0 && super.containsPoint(screenX, screenY);
        }
        if (wasDragged) {
            return true;
        }
        SoundManager.SoundEffect soundEffect = SoundManager.SoundEffect.BUTTON_CLICK;
        // In the picking bar only the cancel button responds. Taps anywhere else on the bar are
        // still consumed.
        if (this.mode == 1) {
            if (this.cancelButton.contains(screenX, screenY)) {
                UprisingPanel.playSound(soundEffect);
                this.cancelPicking();
            }
            return true;
        }
        if (this.closeButton.contains(screenX, screenY)) {
            UprisingPanel.playSound(soundEffect);
            if (this.visible) {
                this.setVisible(false);
                Runnable callback = this.closeCallback;
                if (callback != null) {
                    callback.run();
                }
            }
            return true;
        }
        CountryState player = UprisingPanel.getPlayerCountry();
        CountryState targetCountry = this.getTargetCountry();
        if (player == null) return true;
        if (targetCountry == null) {
            return true;
        }
        // A tap in the banner list selects the row under the finger, unless the panel is blocked
        // or in funding mode. Selecting the form that is already selected does nothing, not even a
        // sound.
        if (this.wideLayout && this.bannerArea.contains(screenX, screenY)) {
            if (this.isBlocked()) return true;
            int index = 0;
            while (index < this.candidates.size()) {
                if (index >= this.bannerRows.size()) return true;
                if (((CoupPanel.Bounds)this.bannerRows.get(index)).contains(screenX, screenY)) {
                    GovernmentForm governmentForm = (GovernmentForm)this.candidates.get(index);
                    if (governmentForm != null && governmentForm != this.selectedForm && !this.isBlocked()) {
                        this.selectedForm = governmentForm;
                        UprisingPanel.playSound(SoundManager.SoundEffect.TAB_SWITCH);
                        this.refresh(false);
                    }
                    return true;
                }
                ++index;
            }
            return true;
        }
        // Controls are tested in this order: the arrows, then the four slots, then the action
        // button. The first rectangle that contains the point wins, which matters only if
        // rectangles from the last frame overlap.
        if (!this.rightPanel.contains(screenX, screenY)) return true;
        if (this.prevButton.contains(screenX, screenY)) {
            this.cycleSelection(-1);
            return true;
        }
        if (this.nextButton.contains(screenX, screenY)) {
            this.cycleSelection(1);
            return true;
        }
        int slot = 0;
        while (slot < this.slotRects.length) {
            if (this.slotRects[slot].contains(screenX, screenY)) {
                this.selectSlot(slot);
                return true;
            }
            ++slot;
        }
        if (!this.actionButton.contains(screenX, screenY)) return true;
        this.onActionPressed();
        return true;
    }

    public final boolean isPicking() {
        if (!this.visible) return false;
        if (this.mode != 1) return false;
        return true;
    }

    /**
     * Only the mode-0 dialog is a popup. The picking bar reports false.
     */
    @Override
    public final boolean isPopup() {
        return this.mode == 0;
    }

    /**
     * Every hit rectangle is cleared before drawing. Controls from a mode or layout that is not
     * drawn this frame therefore cannot catch taps.
     */
    @Override
    public final void drawContent(SpriteBatch spriteBatch) {
        if (!this.isActive()) return;
        if (spriteBatch == null) return;
        this.closeButton.clear();
        this.titleBar.clear();
        for (CoupPanel.Bounds bounds : (ArrayList<CoupPanel.Bounds>)this.bannerRows) {
            bounds.clear();
        }
        this.prevButton.clear();
        this.nextButton.clear();
        for (CoupPanel.Bounds bounds : this.slotRects) {
            bounds.clear();
        }
        this.actionButton.clear();
        this.fxArea.clear();
        this.hintArea.clear();
        this.cancelButton.clear();
        // Picking bar layout: an accent strip, the target's flag, the wrapped hint, and a
        // right-aligned cancel button. It mirrors the width estimate in computeLayout.
        if (this.mode == 1) {
            int left = super.x;
            int top = super.y;
            int width = super.width;
            int height = super.height;
            UiDraw.drawPanel(spriteBatch, left, top, width, height);
            // The panel background is still drawn before this return, so the bar is visible even
            // when the fonts are not loaded yet.
            if (UiDraw.mediumFont == null) return;
            int padding = UiDraw.dp(14);
            UiDraw.fillRect(spriteBatch, left + UiDraw.dp(4), top + UiDraw.dp(4), UiDraw.dp(4), height - UiDraw.dp(8), UiDraw.accent);
            int flagHeight = Math.min(height - UiDraw.dp(16), Math.max(UiDraw.dp(18), UprisingPanel.getLargeLineHeight()));
            int flagWidth = 3 * flagHeight / 2;
            spriteBatch.setColor(Color.WHITE);
            int flagId = UprisingPanel.resolveIcon(this.target);
            int flagX = left + padding;
            UiDraw.drawFlag(spriteBatch, flagId, flagX, Layout.centerIn(height, flagHeight, 2, top), flagWidth, flagHeight, UiDraw.chipFill, UiDraw.border, UiDraw.dp(1));
            spriteBatch.setColor(Color.WHITE);
            int cancelWidth = UprisingPanel.cancelButtonWidth();
            this.cancelButton.set(MathUtil.alignEnd(left, width, padding, cancelWidth), top + (height - UprisingPanel.buttonHeight()) / 2, cancelWidth, UprisingPanel.buttonHeight());
            String cancelLabel = LanguageManager.translate("btn_cancel");
            this.drawButton(spriteBatch, this.cancelButton, cancelLabel, UiDraw.mutedAccent, true, null);
            int textX = flagX + flagWidth + UiDraw.dp(12);
            int textWidth = MathUtil.gapBetween(12, this.cancelButton.x, textX);
            CountryState countryState = this.getTargetCountry();
            String targetName = countryState != null ? countryState.getLocalizedName() : (this.target != null ? this.target.getDisplayName() : "");
            String hint = LanguageManager.format("uprising_pick_hint", targetName);
            UprisingPanel.wrapText(this.titleText, hint, UiDraw.mediumFont, Math.max(UiDraw.dp(60), textWidth));
            int lineCount = this.titleText.lineCount;
            // Centres the wrapped lines vertically. For example, a 60 px bar with 20 px lines and
            // two lines starts the text 10 px below the top.
            int textTop = top + (height - UprisingPanel.getMediumLineHeight() * lineCount) / 2;
            int line = 0;
            while (line < this.titleText.lineCount) {
                String lineText = this.titleText.lines[line];
                UiDraw.drawMediumStrong(textX, UiDraw.baselineY(UiDraw.mediumFont, textTop + UprisingPanel.getMediumLineHeight() * line, UprisingPanel.getMediumLineHeight()), UiDraw.textPrimary, spriteBatch, lineText);
                ++line;
            }
            return;
        }
        int left = super.x;
        int top = super.y;
        int width = super.width;
        int height = super.height;
        UiDraw.drawPanel(spriteBatch, left, top, width, height);
        CountryState player = UprisingPanel.getPlayerCountry();
        CountryState targetCountry = this.getTargetCountry();
        int headerHeight = UiDraw.headerHeight(UprisingPanel.getLargeLineHeight());
        Color headerFill = UiDraw.headerFill;
        UiDraw.fillHeader(spriteBatch, left, top, width, headerHeight, headerFill);
        int headerBottom = top + headerHeight;
        Color headerAccent = Palette.HEADER_ACCENT;
        UiDraw.fillRect(spriteBatch, left, headerBottom, width, UiDraw.dp(3), headerAccent);
        int closeSize = MathUtil.paddedAtLeast(12, UprisingPanel.getMediumLineHeight(), UiDraw.dp(32));
        int closeX = left + width - closeSize - UiDraw.dp(10);
        int closeY = Layout.centerIn(headerHeight, closeSize, 2, top);
        this.closeButton.set(closeX, closeY, closeSize, closeSize);
        int closeIconSize = Math.max(UiDraw.dp(18), closeSize * 2 / 3);
        spriteBatch.setColor(UiDraw.iconTint(UiDraw.closeIconColor, ImageAssets.closeIcon));
        LazyTexture closeTexture = ImageManager.getImage(ImageAssets.closeIcon);
        int closeInset = (closeSize - closeIconSize) / 2;
        closeTexture.drawAtSize(spriteBatch, this.closeButton.x + closeInset, this.closeButton.y + closeInset, closeIconSize, closeIconSize);
        spriteBatch.setColor(Color.WHITE);
        int flagX = left + UiDraw.dp(18);
        int titleRight = this.closeButton.x - UiDraw.dp(16);
        // Header text needs both fonts. Without them only the header fill, the accent rule and the
        // close icon appear.
        if (UiDraw.mediumFont != null && UiDraw.smallFont != null) {
            if (player != null) {
                String goldText = UiDraw.formatNumber(UprisingPanel.getTreasuryGold(player));
                int coinSize = UiDraw.dp(18);
                int goldY = UiDraw.baselineY(UiDraw.mediumFont, top, headerHeight);
                int goldWidth = UiDraw.textWidth(UiDraw.mediumFont, goldText);
                String treasuryLabel = LanguageManager.translate("uprising_treasury");
                int labelWidth = UprisingPanel.measureText(UiDraw.smallFont, treasuryLabel);
                // The treasury chip is coin, label and amount joined with 6 dp gaps and
                // right-aligned against the close button. titleRight then moves 24 dp left of the
                // chip so the title cannot run into it.
                int chipWidth = MathUtil.sumPadded(6, MathUtil.sumPadded(6, coinSize, labelWidth), goldWidth);
                int chipX = titleRight - chipWidth;
                spriteBatch.setColor(UiDraw.iconTint(headerAccent, ImageAssets.goldIcon));
                ImageManager.getImage(ImageAssets.goldIcon).drawAtSize(spriteBatch, chipX, Math.round((UiDraw.mediumFont.getCapHeight() - coinSize) / 2.0f) + goldY, coinSize, coinSize);
                spriteBatch.setColor(Color.WHITE);
                int labelY = Math.round(UiDraw.mediumFont.getCapHeight() - UiDraw.smallFont.getCapHeight()) + goldY;
                int coinRight = chipX + coinSize;
                UiDraw.drawSmallText(UiDraw.dp(6) + coinRight, labelY, headerAccent, spriteBatch, treasuryLabel);
                int labelRight = MathUtil.sumPadded(6, coinRight, labelWidth);
                UiDraw.drawMediumStrong(UiDraw.dp(6) + labelRight, goldY, Color.WHITE, spriteBatch, goldText);
                this.titleBar.set(chipX, top, chipWidth, headerHeight);
                titleRight = chipX - UiDraw.dp(24);
            }
            BitmapFont bitmapFont = UiDraw.largeFont == null ? UiDraw.mediumFont : UiDraw.largeFont;
            int titleY = UiDraw.baselineY(bitmapFont, top, headerHeight);
            int flagHeight = Math.max(UiDraw.dp(20), Math.min(headerHeight - UiDraw.dp(20), UprisingPanel.getLargeLineHeight()));
            int flagWidth = flagHeight * 3 / 2;
            int flagY = Layout.centerIn(headerHeight, flagHeight, 2, top);
            // The header accent at 55% alpha is used as the border around the target flag.
            this.tintColor.set(headerAccent.r, headerAccent.g, headerAccent.b, 0.55f);
            spriteBatch.setColor(Color.WHITE);
            int flagId = UprisingPanel.resolveIcon(this.target);
            UiDraw.drawFlag(spriteBatch, flagId, flagX - UiDraw.dp(1), flagY - UiDraw.dp(1), UiDraw.dp(2) + flagWidth, UiDraw.dp(2) + flagHeight, headerFill, this.tintColor, UiDraw.dp(1));
            int titleX = Layout.advanceWithColor(14, flagWidth, flagX, Color.WHITE, spriteBatch);
            String title = LanguageManager.translate("uprising_title");
            String targetName = targetCountry != null ? targetCountry.getLocalizedName() : (this.target != null ? this.target.getDisplayName() : "");
            int separator = UiDraw.dp(26);
            int available = Math.max(UiDraw.dp(40), titleRight - titleX);
            // The nation name keeps at least the smaller of its own width and 90 dp. Beyond that
            // it gets whatever the title leaves. The title is then ellipsized into what remains,
            // so a long title shrinks before the name is cut below 90 dp.
            String nameText = UprisingPanel.clipText(Math.max(Math.min(UprisingPanel.measureText(bitmapFont, targetName), UiDraw.dp(90)), available - UiDraw.textWidth(bitmapFont, title) - separator), bitmapFont, targetName);
            String titleText = UprisingPanel.ellipsize(Math.max(UiDraw.dp(40), available - UprisingPanel.measureText(bitmapFont, nameText) - separator), bitmapFont, title);
            UiDraw.drawText(spriteBatch, bitmapFont, titleText, titleX, titleY, headerAccent);
            int titleEnd = titleX + UiDraw.textWidth(bitmapFont, titleText);
            // A thin vertical divider, half the header's height, centred in the 26 dp gap between
            // title and name.
            UiDraw.fillRect(spriteBatch, titleEnd + separator / 2 - Math.max(1, UiDraw.dp(1)), top + headerHeight / 4, Math.max(1, UiDraw.dp(2)), headerHeight / 2, headerAccent);
            UiDraw.drawHeaderName(titleEnd + separator, titleY, Color.WHITE, spriteBatch, nameText);
        }
        // The body needs a player, a target and both fonts. Without them the dialog shows only its
        // header.
        if (player == null || targetCountry == null || UiDraw.mediumFont == null) return;
        if (UiDraw.smallFont == null) {
            return;
        }
        int margin = UiDraw.dp(14);
        int bodyTop = MathUtil.sumPadded(3, headerBottom, margin);
        int bodyBottom = top + height - margin;
        int bodyLeft = left + margin;
        int bodyWidth = width - margin * 2;
        // The two-column layout needs at least 700 dp of body width and a non-compact UI.
        this.wideLayout = bodyWidth >= UiDraw.dp(700) && !UiDraw.isCompact();
        if (this.wideLayout) {
            // The banner column takes 31% of the body, clamped to 240–320 dp. For example, a 900
            // dp body gives 279 dp.
            int leftWidth = Math.max(UiDraw.dp(240), Math.min(UiDraw.dp(320), Math.round((float)bodyWidth * 0.31f)));
            int bodyHeight = bodyBottom - bodyTop;
            this.leftPanel.set(bodyLeft, bodyTop, leftWidth, Math.max(UiDraw.dp(40), bodyHeight));
            int leftRight = bodyLeft + leftWidth;
            this.rightPanel.set(leftRight + UiDraw.dp(18), bodyTop, bodyWidth - leftWidth - UiDraw.dp(18), Math.max(UiDraw.dp(40), bodyHeight));
            this.bannerArea.set(this.leftPanel.x, this.leftPanel.y, this.leftPanel.width, this.leftPanel.height);
            int listWidth = this.leftPanel.width - UiDraw.dp(10);
            int cardHeight = MathUtil.paddedAtLeast(14, UprisingPanel.getSmallLineHeight() + UprisingPanel.getMediumLineHeight(), UiDraw.dp(46));
            int cardGap = UiDraw.dp(4);
            int rowHeight = Math.max(UiDraw.dp(30), UprisingPanel.getMediumLineHeight() + UiDraw.dp(12));
            // The batch is flushed before the scissor is enabled, so sprites already queued are
            // not clipped. The scissor's y is flipped because GL counts from the bottom of the
            // screen, while this layout grows downward.
            spriteBatch.flush();
            // 3089 = GL_SCISSOR_TEST
            AppSupport.gl.glEnable(3089);
            ParcelZipUtil.setScissor(this.bannerArea.x, UiDraw.screenHeight - this.bannerArea.y - this.bannerArea.height, this.bannerArea.width, this.bannerArea.height);
            int listTop = this.leftPanel.y - Math.round(this.leftScroll);
            int cursor = UprisingPanel.drawSectionTitle(this.leftPanel.x, listTop, listWidth, spriteBatch, LanguageManager.translate("uprising_sec_banner")) + listTop;
            // With no eligible forms, a single message line takes the list's place.
            if (this.candidates.isEmpty()) {
                String noBanner = UprisingPanel.clipText(listWidth, UiDraw.smallFont, LanguageManager.translate("uprising_no_banner"));
                UiDraw.drawSmallText(this.leftPanel.x, cursor + UiDraw.dp(4), UiDraw.textSecondary, spriteBatch, noBanner);
                cursor = MathUtil.sumPadded(8, UprisingPanel.getSmallLineHeight(), cursor);
            }
            boolean noSupportTitleDrawn = false;
            // Forms with under 0.5% support are drawn as compact one-line rows. The heading for
            // them is drawn once, just before the first such row. Rows with more support are drawn
            // as two-line cards with a support bar.
            for (int i = 0; i < this.candidates.size(); ++i) {
                // bannerRows is extended to match the candidates, so onTouchUp can index it with
                // the same index.
                while (this.bannerRows.size() <= i) {
                    this.bannerRows.add(new CoupPanel.Bounds());
                }
                CoupPanel.Bounds row = (CoupPanel.Bounds)this.bannerRows.get(i);
                if (this.supportRatios[i] < 0.5f) {
                    if (!noSupportTitleDrawn) {
                        int sectionTop = cursor + UiDraw.dp(6);
                        cursor = UprisingPanel.drawSectionTitle(this.leftPanel.x, sectionTop, listWidth, spriteBatch, LanguageManager.translate("uprising_sec_no_support")) + sectionTop;
                        noSupportTitleDrawn = true;
                    }
                    row.set(this.leftPanel.x, cursor, listWidth, rowHeight);
                    // Rows outside the visible list area are skipped for drawing, but their bounds
                    // and the cursor still advance, so scroll height and hit rectangles stay
                    // right.
                    if (row.y + row.height >= this.bannerArea.y && row.y <= this.bannerArea.y + this.bannerArea.height) {
                        GovernmentForm governmentForm = (GovernmentForm)this.candidates.get(i);
                        boolean selected = governmentForm == this.selectedForm;
                        boolean blocked = this.isBlocked();
                        if (selected) {
                            UiDraw.drawBox(spriteBatch, row.x, row.y, row.width, row.height, UiDraw.cardSelectedFill, FactionColors.readableFormColor(governmentForm), UiDraw.dp(1));
                            UiDraw.fillRect(spriteBatch, row.x, row.y, UiDraw.dp(4), row.height, FactionColors.readableFormColor(governmentForm));
                        }
                        int emblemSize = Math.max(UiDraw.dp(16), UprisingPanel.getMediumLineHeight());
                        int emblemX = row.x + UiDraw.dp(12);
                        FactionColors.drawDefaultEmblem(spriteBatch, governmentForm, emblemX, (row.height - emblemSize) / 2.0f + row.y, emblemSize, FactionColors.readableFormColor(governmentForm));
                        int nameX = emblemX + emblemSize + UiDraw.dp(8);
                        int nameY = UiDraw.baselineY(UiDraw.mediumFont, row.y, row.height);
                        int nameWidth = MathUtil.gapBetween(10, row.x + row.width, nameX);
                        Color nameColor = blocked && !selected ? UiDraw.textSecondary : UiDraw.textPrimary;
                        if (selected) {
                            UiDraw.drawMediumStrong(nameX, nameY, nameColor, spriteBatch, UprisingPanel.ellipsize(nameWidth, UiDraw.mediumFont, governmentForm.getLocalizedName()));
                        } else {
                            UiDraw.drawMediumText(nameX, nameY, nameColor, spriteBatch, UprisingPanel.clipText(nameWidth, UiDraw.mediumFont, governmentForm.getLocalizedName()));
                        }
                    }
                    cursor = MathUtil.sumPadded(2, rowHeight, cursor);
                } else {
                    row.set(this.leftPanel.x, cursor, listWidth, cardHeight);
                    if (row.y + row.height >= this.bannerArea.y && row.y <= this.bannerArea.y + this.bannerArea.height) {
                        GovernmentForm governmentForm = (GovernmentForm)this.candidates.get(i);
                        float share = this.supportRatios[i];
                        boolean selected = governmentForm == this.selectedForm;
                        boolean blocked = this.isBlocked();
                        Color fill = selected ? UiDraw.cardSelectedFill : UiDraw.cardFill;
                        Color formColor = FactionColors.readableFormColor(governmentForm);
                        UiDraw.drawBox(spriteBatch, row.x, row.y, row.width, row.height, fill, selected ? formColor : UiDraw.border, UiDraw.dp(1));
                        if (selected) {
                            UiDraw.fillRect(spriteBatch, row.x, row.y, UiDraw.dp(4), row.height, formColor);
                        }
                        int emblemX = row.x + UiDraw.dp(12);
                        int minEmblem = Math.max(UiDraw.dp(16), UprisingPanel.getMediumLineHeight());
                        int emblemSize = Math.max(minEmblem, Math.min(row.height - UiDraw.dp(14), UprisingPanel.getMediumLineHeight() + UprisingPanel.getSmallLineHeight()));
                        FactionColors.drawDefaultEmblem(spriteBatch, governmentForm, emblemX, (row.height - emblemSize) / 2.0f + row.y, emblemSize, formColor);
                        int nameX = emblemX + emblemSize + UiDraw.dp(10);
                        String percent = Math.round(share) + "%";
                        int percentWidth = UiDraw.textWidth(UiDraw.mediumFont, percent);
                        int contentRight = row.x + row.width - UiDraw.dp(10);
                        int firstLineTop = row.y + UiDraw.dp(8);
                        int nameY = Math.round((UprisingPanel.getMediumLineHeight() - UiDraw.mediumFont.getCapHeight()) / 2.0f) + firstLineTop;
                        Color textColor = blocked && !selected ? UiDraw.textSecondary : UiDraw.textPrimary;
                        UiDraw.drawTextRight(spriteBatch, UiDraw.mediumFont, percent, contentRight, nameY, textColor);
                        int nameWidth = MathUtil.gapBetween(10, contentRight - percentWidth, nameX);
                        String formName = governmentForm.getLocalizedName();
                        if (selected) {
                            UiDraw.drawMediumStrong(nameX, nameY, textColor, spriteBatch, UprisingPanel.ellipsize(nameWidth, UiDraw.mediumFont, formName));
                        } else {
                            UiDraw.drawMediumText(nameX, nameY, textColor, spriteBatch, UprisingPanel.clipText(nameWidth, UiDraw.mediumFont, formName));
                        }
                        int secondLineY = row.y + UiDraw.dp(8) + UprisingPanel.getMediumLineHeight() + UiDraw.dp(2);
                        // The regime label comes from the translation key "regime_" followed by
                        // the lower-case enum name. It is hidden when it repeats the form's name,
                        // ignoring case.
                        String regime = governmentForm.regime == null ? "" : LanguageManager.translate("regime_" + governmentForm.regime.name().toLowerCase(Locale.ROOT));
                        if (regime.equalsIgnoreCase(formName)) {
                            regime = "";
                        }
                        // The regime text gets at most half of the card's inner width, and at
                        // least 30 dp. The support bar takes the rest of the second line.
                        int regimeWidth = regime.isEmpty() ? 0 : Math.min(UprisingPanel.measureText(UiDraw.smallFont, regime), Math.max(UiDraw.dp(30), (row.width - UiDraw.dp(22)) / 2));
                        if (regimeWidth > 0) {
                            String regimeText = UprisingPanel.clipText(regimeWidth, UiDraw.smallFont, regime);
                            UiDraw.drawSmallText(nameX, secondLineY, UiDraw.textSecondary, spriteBatch, regimeText);
                        }
                        int barX = nameX + (regimeWidth > 0 ? regimeWidth + UiDraw.dp(10) : 0);
                        int barWidth = contentRight - barX;
                        int barY = Math.round(UiDraw.smallFont.getCapHeight() / 2.0f) + secondLineY - UiDraw.dp(2);
                        if (barWidth > UiDraw.dp(20)) {
                            UiDraw.fillRect(spriteBatch, barX, barY, barWidth, UiDraw.dp(4), UiDraw.barTrack);
                            // The share is a percentage, capped at 100. For example, 37.4% on a
                            // 200 px bar fills 75 px.
                            int filled = Math.round(Math.min(100.0f, share) * barWidth / 100.0f);
                            if (filled > 0) {
                                UiDraw.fillRect(spriteBatch, barX, barY, filled, UiDraw.dp(4), formColor);
                            }
                        }
                    }
                    cursor = cardHeight + cardGap + cursor;
                }
            }
            // The scissor is turned off before the scroll bar is drawn. The list height, including
            // 4 dp of slack, sets the left scroll range that the next frame clamps against.
            spriteBatch.flush();
            AppSupport.gl.glDisable(3089);
            int listHeight = cursor - listTop + UiDraw.dp(4);
            this.leftScrollMax = Math.max(0, listHeight - this.leftPanel.height);
            this.clampScroll();
            UprisingPanel.drawScrollBar(spriteBatch, this.bannerArea, this.leftScroll, this.leftScrollMax, listHeight);
            // 1-pixel divider centred in the 18 dp gutter between the two columns.
            UiDraw.fillRect(spriteBatch, leftRight + UiDraw.dp(9), bodyTop, Math.max(1, UiDraw.dp(1)), bodyHeight, UiDraw.border);
        } else {
            // The narrow layout clears the list rectangles, so pressAt and onTouchUp cannot match
            // a list that is not shown.
            this.leftPanel.clear();
            this.bannerArea.clear();
            this.rightPanel.set(bodyLeft, bodyTop, bodyWidth, Math.max(UiDraw.dp(40), bodyBottom - bodyTop));
        }
        CoupPanel.Bounds panel = this.rightPanel;
        int contentWidth = panel.width - UiDraw.dp(12);
        spriteBatch.flush();
        AppSupport.gl.glEnable(3089);
        ParcelZipUtil.setScissor(panel.x, UiDraw.screenHeight - panel.y - panel.height, panel.width, panel.height);
        int panelTop = panel.y - Math.round(this.rightScroll);
        int blockState = this.getBlockState();
        int cursor;
        // In the narrow layout, while the uprising can be configured, an arrow selector replaces
        // the banner list. The arrows are greyed out with fewer than two candidates.
        if (!this.wideLayout && blockState == 0) {
            int arrowsLeft = panel.x;
            int arrowSize = UprisingPanel.buttonHeight();
            this.prevButton.set(arrowsLeft, panelTop, arrowSize, arrowSize);
            this.nextButton.set(arrowsLeft + contentWidth - arrowSize, panelTop, arrowSize, arrowSize);
            boolean canCycle = this.candidates.size() > 1;
            this.drawArrow(spriteBatch, this.prevButton, ImageAssets.chevronLeftIcon, canCycle, this.rightPanel);
            this.drawArrow(spriteBatch, this.nextButton, ImageAssets.chevronRightIcon, canCycle, this.rightPanel);
            int boxX = arrowsLeft + arrowSize + UiDraw.dp(8);
            // The selector box fills the space between the two arrows, with 8 dp gaps on each
            // side.
            int boxWidth = contentWidth - (UiDraw.dp(8) + arrowSize) * 2;
            UiDraw.drawBox(spriteBatch, boxX, panelTop, boxWidth, arrowSize, UiDraw.cardFill, UiDraw.border, UiDraw.dp(1));
            if (this.selectedForm != null) {
                Color formColor = FactionColors.readableFormColor(this.selectedForm);
                UiDraw.fillRect(spriteBatch, boxX, panelTop, UiDraw.dp(4), arrowSize, formColor);
                String percent = Math.round(this.getSupportRatio(this.selectedForm)) + "%";
                int percentWidth = UiDraw.textWidth(UiDraw.mediumFont, percent);
                int textY = UiDraw.baselineY(UiDraw.mediumFont, panelTop, arrowSize);
                int boxRight = boxX + boxWidth;
                UiDraw.drawTextRight(spriteBatch, UiDraw.mediumFont, percent, boxRight - UiDraw.dp(10), textY, UiDraw.textPrimary);
                int emblemSize = Math.max(UiDraw.dp(16), UprisingPanel.getMediumLineHeight());
                FactionColors.drawDefaultEmblem(spriteBatch, this.selectedForm, boxX + UiDraw.dp(14), (arrowSize - emblemSize) / 2.0f + panelTop, emblemSize, formColor);
                int nameX = MathUtil.sumPadded(14, boxX, emblemSize) + UiDraw.dp(8);
                String formName = this.selectedForm.getLocalizedName();
                UiDraw.drawMediumStrong(nameX, textY, UiDraw.textPrimary, spriteBatch, UprisingPanel.ellipsize(boxRight - percentWidth - UiDraw.dp(20) - nameX, UiDraw.mediumFont, formName));
            }
            cursor = MathUtil.sumPadded(12, arrowSize, panelTop);
        } else {
            cursor = panelTop;
        }
        int contentEnd;
        // Funding card. The sponsor's flag is found through the war manager's name id, and shows
        // the flag fallback when the name id is -1.
        if (blockState == 1) {
            int boxX = panel.x;
            int boxHeight = UiDraw.dp(3) + UiDraw.dp(12) + UprisingPanel.getMediumLineHeight() + UiDraw.dp(6) + UprisingPanel.getSmallLineHeight() * 2 + UiDraw.dp(12);
            CountryState sponsor = this.fundTarget;
            Color cardFill = UiDraw.cardFill;
            Color border = UiDraw.border;
            UiDraw.drawBox(spriteBatch, boxX, cursor, contentWidth, boxHeight, cardFill, border, UiDraw.dp(1));
            UiDraw.fillRect(spriteBatch, boxX, cursor, contentWidth, UiDraw.dp(3), UiDraw.accent);
            int innerX = boxX + UiDraw.dp(12);
            int innerWidth = contentWidth - UiDraw.dp(24);
            int rowTop = cursor + UiDraw.dp(3) + UiDraw.dp(12);
            int flagHeight = Math.max(UiDraw.dp(16), UprisingPanel.getMediumLineHeight());
            int flagWidth = flagHeight * 3 / 2;
            GameState gameState = GameState.current;
            NationInfo sponsorNation = null;
            if (sponsor != null && gameState != null) {
                WarManager warManager = gameState.warManager;
                if (warManager != null) {
                    int nameId = warManager.findNameId(sponsor.getName());
                    if (nameId != -1) {
                        sponsorNation = gameState.warManager.getPlayerByColor(nameId);
                    }
                }
            }
            spriteBatch.setColor(Color.WHITE);
            UiDraw.drawFlag(spriteBatch, UprisingPanel.resolveIcon(sponsorNation), innerX, rowTop, flagWidth, flagHeight, UiDraw.chipFill, border, UiDraw.dp(1));
            spriteBatch.setColor(Color.WHITE);
            int titleX = innerX + flagWidth + UiDraw.dp(10);
            String fundTitle = UprisingPanel.ellipsize(innerX + innerWidth - titleX, UiDraw.mediumFont, LanguageManager.translate("uprising_fund_title"));
            UiDraw.drawMediumStrong(titleX, UiDraw.baselineY(UiDraw.mediumFont, rowTop, UprisingPanel.getMediumLineHeight()), UiDraw.textPrimary, spriteBatch, fundTitle);
            // The description names the sponsor and its infantry, clamped at zero. An empty
            // description wraps to zero lines.
            String description = sponsor != null ? LanguageManager.format("uprising_fund_desc", sponsor.getLocalizedName(), UiDraw.formatNumber(Math.max(0L, sponsor.getInfantry()))) : "";
            UprisingPanel.wrapText(this.descText, description, UiDraw.smallFont, innerWidth);
            int descTop = rowTop + UprisingPanel.getMediumLineHeight() + UiDraw.dp(6);
            for (int i = 0; i < this.descText.lineCount; ++i) {
                String lineText = this.descText.lines[i];
                UiDraw.drawSmallText(innerX, UprisingPanel.getSmallLineHeight() * i + descTop, UiDraw.textPrimary, spriteBatch, lineText);
            }
            int treasuryTop = MathUtil.sumPadded(12, boxHeight, cursor);
            int effectsTop = MathUtil.sumPadded(12, this.drawTreasury(spriteBatch, player, targetCountry, panel.x, treasuryTop, contentWidth), treasuryTop);
            int effectsLeft = panel.x;
            // The effects follow the hovered slot when there is one, and otherwise the selected
            // slot.
            long cost = this.hoveredSlot >= 0 ? UprisingPanel.computeCost(player, targetCountry, this.hoveredSlot) : UprisingPanel.computeCost(player, targetCountry, this.selectedSlot);
            GameState current = GameState.current;
            // The army estimate takes the game speed multiplier, using 1 when no game state
            // exists.
            float speed = current != null ? current.speedMultiplier : 1.0f;
            int linesTop = UprisingPanel.drawSectionTitle(effectsLeft, effectsTop, contentWidth, spriteBatch, LanguageManager.translate("uprising_sec_effect")) + effectsTop;
            int rowHeight = UprisingPanel.gapHeight();
            String armyText = LanguageManager.format("uprising_fund_fx_army", UiDraw.formatNumber(UpriRules.fundedArmy(cost, targetCountry, speed)));
            Color primary = UiDraw.textPrimary;
            this.drawEffectLine(effectsLeft, linesTop, contentWidth, ImageAssets.strengthIcon, Palette.ARMY, primary, spriteBatch, armyText);
            // The treasury effect is half the cost, truncated. For example, 3001 gives 1500.
            String treasuryText = LanguageManager.format("uprising_fund_fx_treasury", UiDraw.formatNumber((long)(Math.max(0L, cost) * 0.5)));
            Color goldColor = UiDraw.goldColor;
            this.drawEffectLine(effectsLeft, linesTop + rowHeight, contentWidth, ImageAssets.goldIcon, goldColor, primary, spriteBatch, treasuryText);
            this.drawEffectLine(effectsLeft, rowHeight * 2 + linesTop, contentWidth, ImageAssets.goldIcon, goldColor, primary, spriteBatch, LanguageManager.format("uprising_fx_cost", UiDraw.formatNumber(cost)));
            // The button sits below the effects title plus three effect rows and a 12 dp gap.
            int buttonTop = MathUtil.sumPadded(12, rowHeight * 3 + UiDraw.dp(10) + UprisingPanel.getSmallLineHeight(), effectsTop);
            contentEnd = buttonTop + this.drawPickButton(panel.x, buttonTop, contentWidth, spriteBatch, LanguageManager.translate("uprising_fund_btn"), LanguageManager.translate("uprising_fund_btn_tt"));
        } else if (blockState != 2) {
            int headerEnd = MathUtil.sumPadded(12, this.drawHeader(spriteBatch, targetCountry, panel.x, cursor, contentWidth), cursor);
            int boxTop = MathUtil.sumPadded(12, this.drawTreasury(spriteBatch, player, targetCountry, panel.x, headerEnd, contentWidth), headerEnd);
            int boxX = panel.x;
            int boxHeight = UiDraw.dp(10) + UprisingPanel.getMediumLineHeight() + UiDraw.dp(8) + UiDraw.dp(10) + UiDraw.dp(12);
            this.fxArea.set(boxX, boxTop, contentWidth, boxHeight);
            UiDraw.drawBox(spriteBatch, boxX, boxTop, contentWidth, boxHeight, UiDraw.cardFill, UiDraw.border, UiDraw.dp(1));
            int innerX = boxX + UiDraw.dp(12);
            int innerWidth = contentWidth - UiDraw.dp(24);
            int lineTop = boxTop + UiDraw.dp(10);
            boolean hovering = this.hoveredSlot >= 0;
            UpriRules.Preview current = this.leftBudget;
            UpriRules.Preview hovered = this.rightBudget;
            // The chance is stored as a fraction, and appendRoundedFloat scales it by 100 and adds
            // a percent sign. It is shown in gold while a slot is hovered and in the accent colour
            // otherwise.
            String chance = LayoutMath.appendRoundedFloat(hovering ? hovered.chance : current.chance, 100.0f, new StringBuilder(), "%");
            int innerRight = innerX + innerWidth;
            UiDraw.drawTextRight(spriteBatch, UiDraw.mediumFont, chance, innerRight, UiDraw.baselineY(UiDraw.mediumFont, lineTop, UprisingPanel.getMediumLineHeight()), hovering ? UiDraw.goldColor : UiDraw.accent);
            int chanceWidth = UiDraw.textWidth(UiDraw.mediumFont, chance);
            String strengthLabel = LanguageManager.translate("uprising_strength");
            String strengthText = UprisingPanel.ellipsize(innerWidth - chanceWidth - UiDraw.dp(10), UiDraw.mediumFont, strengthLabel);
            Color primary = UiDraw.textPrimary;
            UiDraw.drawMediumStrong(innerX, UiDraw.baselineY(UiDraw.mediumFont, lineTop, UprisingPanel.getMediumLineHeight()), primary, spriteBatch, strengthText);
            int barY = lineTop + UprisingPanel.getMediumLineHeight() + UiDraw.dp(8);
            UiDraw.fillRect(spriteBatch, innerX, barY, innerWidth, UiDraw.dp(10), UiDraw.barTrack);
            // The bar shows the eased chance, or the raw chance before update() has set
            // animatedValue. The bar therefore slides when the selection changes.
            float shown = !(this.animatedValue >= 0.0f) ? current.chance : this.animatedValue;
            float barWidth = innerWidth;
            int filled = Math.round(FadeEffect.saturate(shown) * barWidth);
            if (filled > 0) {
                UiDraw.fillRect(spriteBatch, innerX, barY, filled, UiDraw.dp(10), UiDraw.accent);
            }
            // On hover, a gain shows as a faint extension past the current fill. A loss shows as a
            // 2 dp marker in the negative colour at the hovered value.
            if (hovering) {
                int hoverFilled = Math.round(FadeEffect.saturate(hovered.chance) * barWidth);
                Color accent = UiDraw.accent;
                this.tintColor.set(accent.r, accent.g, accent.b, accent.a * 0.4f);
                if (hoverFilled > filled) {
                    UiDraw.fillRect(spriteBatch, innerX + filled, barY, hoverFilled - filled, UiDraw.dp(10), this.tintColor);
                } else if (hoverFilled < filled) {
                    UiDraw.fillRect(spriteBatch, innerX + hoverFilled, barY, Math.max(1, UiDraw.dp(2)), UiDraw.dp(10), UiDraw.negative);
                }
            }
            int effectsTop = MathUtil.sumPadded(12, boxHeight, boxTop);
            int effectsLeft = panel.x;
            UpriRules.Preview preview = this.hoveredSlot >= 0 ? this.rightBudget : this.leftBudget;
            // At 520 dp and wider, the effects and costs sit side by side and the button goes
            // below the taller column. Narrower panels stack the costs below the effects.
            boolean twoColumns = contentWidth >= UiDraw.dp(520);
            int columnGap = UiDraw.dp(18);
            int columnWidth = twoColumns ? (contentWidth - columnGap) / 2 : contentWidth;
            int linesTop = UprisingPanel.drawSectionTitle(effectsLeft, effectsTop, columnWidth, spriteBatch, LanguageManager.translate("uprising_sec_effect")) + effectsTop;
            int rowHeight = UprisingPanel.gapHeight();
            // The land chance is shown as a whole percentage, never below 1.
            this.drawEffectLine(effectsLeft, linesTop, columnWidth, ImageAssets.mapIcon, UiDraw.accent, primary, spriteBatch, LanguageManager.format("uprising_fx_land", Math.max(1, Math.round(preview.landChance * 100.0f))));
            this.drawEffectLine(effectsLeft, linesTop + rowHeight, columnWidth, ImageAssets.strengthIcon, Palette.ARMY, primary, spriteBatch, LanguageManager.format("uprising_fx_army", UiDraw.formatNumber(Math.max(0L, preview.army))));
            this.drawEffectLine(effectsLeft, rowHeight * 2 + linesTop, columnWidth, ImageAssets.goldIcon, UiDraw.goldColor, primary, spriteBatch, LanguageManager.format("uprising_fx_treasury", UiDraw.formatNumber(Math.max(0L, preview.treasury))));
            Color secondary = UiDraw.textSecondary;
            this.drawEffectLine(effectsLeft, rowHeight * 3 + linesTop, columnWidth, ImageAssets.strengthIcon, secondary, secondary, spriteBatch, LanguageManager.format("uprising_fx_target_army", UiDraw.formatNumber(Math.max(0L, preview.targetArmy))));
            int effectsHeight = rowHeight * 4 + UiDraw.dp(10) + UprisingPanel.getSmallLineHeight();
            int buttonTop = MathUtil.sumPadded(12, twoColumns ? Math.max(effectsHeight, this.drawEffects(spriteBatch, preview, effectsLeft + columnWidth + columnGap, effectsTop, contentWidth - columnWidth - columnGap)) : MathUtil.sumPadded(8, effectsHeight, this.drawEffects(spriteBatch, preview, effectsLeft, UiDraw.dp(8) + effectsTop + effectsHeight, contentWidth)), effectsTop);
            contentEnd = buttonTop + this.drawPickButton(panel.x, buttonTop, contentWidth, spriteBatch, LanguageManager.translate("uprising_btn_pick"), LanguageManager.translate("uprising_btn_pick_tt"));
        } else {
            if (this.selectedForm != null) {
                cursor = MathUtil.sumPadded(12, this.drawHeader(spriteBatch, targetCountry, panel.x, cursor, contentWidth), cursor);
            }
            int boxX = panel.x;
            int boxHeight = UiDraw.dp(3) + UiDraw.dp(14) + UprisingPanel.getMediumLineHeight() + UiDraw.dp(8) + UprisingPanel.getSmallLineHeight() * 2 + UiDraw.dp(14);
            String blockTitle = LanguageManager.translate("uprising_block_none");
            GameState gameState = GameState.current;
            String reason = this.selectedForm == null ? LanguageManager.translate("uprising_no_banner") : UpriRules.describeBlock(gameState, player, targetCountry, this.blockReason);
            UiDraw.drawBox(spriteBatch, boxX, cursor, contentWidth, boxHeight, UiDraw.cardFill, UiDraw.border, UiDraw.dp(1));
            Color secondary = UiDraw.textSecondary;
            UiDraw.fillRect(spriteBatch, boxX, cursor, contentWidth, UiDraw.dp(3), secondary);
            int innerX = boxX + UiDraw.dp(14);
            int innerWidth = contentWidth - UiDraw.dp(28);
            int rowTop = cursor + UiDraw.dp(3) + UiDraw.dp(14);
            int iconSize = Math.max(UiDraw.dp(18), UprisingPanel.getMediumLineHeight());
            spriteBatch.setColor(UiDraw.iconTint(secondary, ImageAssets.lockIcon));
            ImageManager.getImage(ImageAssets.lockIcon).drawAtSize(spriteBatch, innerX, rowTop + (UprisingPanel.getMediumLineHeight() - iconSize) / 2, iconSize, iconSize);
            spriteBatch.setColor(Color.WHITE);
            int textX = innerX + iconSize + UiDraw.dp(10);
            int textWidth = innerX + innerWidth - textX;
            String titleText = UprisingPanel.ellipsize(textWidth, UiDraw.mediumFont, blockTitle);
            UiDraw.drawMediumStrong(textX, UiDraw.baselineY(UiDraw.mediumFont, rowTop, UprisingPanel.getMediumLineHeight()), UiDraw.textPrimary, spriteBatch, titleText);
            // The reason is wrapped under the title only when it adds something, so an empty or
            // duplicate reason leaves the card's second part blank.
            if (reason != null && !reason.isEmpty() && !reason.equals(blockTitle)) {
                UprisingPanel.wrapText(this.descText, reason, UiDraw.smallFont, textWidth);
                int descTop = rowTop + UprisingPanel.getMediumLineHeight() + UiDraw.dp(8);
                for (int i = 0; i < this.descText.lineCount; ++i) {
                    String lineText = this.descText.lines[i];
                    UiDraw.drawSmallText(textX, UprisingPanel.getSmallLineHeight() * i + descTop, UiDraw.textPrimary, spriteBatch, lineText);
                }
            }
            contentEnd = cursor + boxHeight;
        }
        // Ends the right-hand scissor. The measured content height sets the right scroll range and
        // the scroll bar.
        spriteBatch.flush();
        AppSupport.gl.glDisable(3089);
        int contentHeight = contentEnd - panelTop + UiDraw.dp(4);
        this.rightScrollMax = Math.max(0, contentHeight - panel.height);
        this.clampScroll();
        UprisingPanel.drawScrollBar(spriteBatch, panel, this.rightScroll, this.rightScrollMax, contentHeight);
    }

    @Override
    public final void drawBackdrop(SpriteBatch spriteBatch, float alpha) {
        if (spriteBatch == null) return;
        if (alpha <= 0.01f) {
            return;
        }
        if (this.mode != 0) return;
        Color shade = UprisingPanel.shadeColor;
        spriteBatch.setColor(shade.r, shade.g, shade.b, shade.a * alpha);
        ImageManager.getImage(ImageAssets.shadowBlur).drawAtSize(spriteBatch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        spriteBatch.setColor(Color.WHITE);
    }

    /**
     * Picking mode and funding mode both count as blocked. Banner selection and cycling are
     * therefore allowed only in the configurable state.
     */
    public final boolean isBlocked() {
        if (this.mode != 0) {
            return true;
        }
        if (this.getBlockState() == 0) return false;
        return true;
    }

    /** Returns 0 when the uprising can be configured, 1 when only funding is possible, 2 when blocked. */
    public final int getBlockState() {
        // The funding check comes first, so a funding target overrides a missing form. Reasons
        // about gold and treasury still count as configurable, so the slots stay usable; any other
        // reason blocks.
        if (this.fundTarget != null) {
            return 1;
        }
        if (this.selectedForm == null) {
            return 2;
        }
        if (this.blockReason == null) return 0;
        if ("uprising_block_gold".equals(this.blockReason)) return 0;
        if ("uprising_block_treasury".equals(this.blockReason)) return 0;
        return 2;
    }

    /**
     * Resets all per-target state, then refreshes with a selection reset so the best form is
     * chosen. If the default slot is unaffordable it drops to slot 0, and the second refresh
     * recomputes the preview and hint for that slot.
     */
    public final void open(NationInfo nation) {
        this.target = nation;
        this.mode = 0;
        this.selectedForm = null;
        this.pickedForm = null;
        this.rightScroll = 0.0f;
        this.leftScroll = 0.0f;
        this.rightScrollVel = 0.0f;
        this.leftScrollVel = 0.0f;
        this.animatedValue = -1.0f;
        this.hoveredSlot = -1;
        this.selectedSlot = 1;
        this.refresh(true);
        if (!this.canAfford(UprisingPanel.getPlayerCountry(), this.getTargetCountry(), this.selectedSlot)) {
            this.selectedSlot = 0;
        }
        this.refresh(false);
        this.computeLayout();
        this.setVisible(true);
    }

    /**
     * Ignored while picking, for an out-of-range slot, or when blocked. An unaffordable slot stays
     * unselected and gets a toast instead.
     */
    public final void selectSlot(int slot) {
        if (this.mode != 0) return;
        if (slot < 0) return;
        if (slot >= this.slotRects.length) return;
        if (this.getBlockState() == 2) {
            return;
        }
        CountryState player = UprisingPanel.getPlayerCountry();
        CountryState targetCountry = this.getTargetCountry();
        if (!this.canAfford(player, targetCountry, slot)) {
            String message;
            UprisingPanel.playSound(SoundManager.SoundEffect.DENIED);
            // Exceeding the treasury takes priority over being under the minimum. For example,
            // with 500 gold and a slot costing 2000, the toast shows the 500 treasury.
            if (UprisingPanel.computeCost(player, targetCountry, slot) > UprisingPanel.getTreasuryGold(player)) {
                message = LanguageManager.format("uprising_block_treasury", UiDraw.formatNumber(UprisingPanel.getTreasuryGold(player)));
            } else {
                long minimum = this.fundTarget != null ? 1000L : UpriRules.minFunding(targetCountry);
                message = LanguageManager.format("uprising_block_gold", UiDraw.formatNumber(minimum));
            }
            if (message != null) {
                MapScreen mapScreen = MapScreen.instance;
                if (mapScreen != null) {
                    mapScreen.showToast(message);
                }
            }
            return;
        }
        this.selectedSlot = slot;
        UprisingPanel.playSound(SoundManager.SoundEffect.SELECT);
        this.refresh(false);
    }

    /**
     * Receives the tapped map tile while picking. A confirmation dialog that is already open makes
     * repeated taps no-ops. Missing game state cancels picking altogether.
     */
    public final void confirmPickAt(final int tileX, final int tileY) {
        if (!this.isPicking()) {
            return;
        }
        if (this.confirmPending) {
            MapScreen mapScreen = MapScreen.instance;
            if (mapScreen != null) {
                ConfirmDialog dialog = mapScreen.board;
                if (dialog != null && dialog.active) {
                    return;
                }
            }
        }
        GameState gameState = GameState.current;
        CountryState player = UprisingPanel.getPlayerCountry();
        CountryState targetCountry = this.getTargetCountry();
        WarManager warManager = gameState != null ? gameState.warManager : null;
        if (warManager == null || player == null || targetCountry == null || this.pickedForm == null) {
            this.cancelPicking();
            return;
        }
        int nameId = warManager.findNameId(targetCountry.getName());
        String targetName = targetCountry.getLocalizedName();
        SoundManager.SoundEffect denied = SoundManager.SoundEffect.DENIED;
        // The tile must belong to the target, and the ownership grid must agree. A tile outside
        // the grid reads as owner -1 and is reported as occupied. Either failure leaves picking
        // active so the player can try another tile.
        if (nameId == -1 || warManager.tileIdAt(tileX, tileY) != nameId) {
            UprisingPanel.playSound(denied);
            String message = LanguageManager.format("uprising_pick_not_target", targetName);
            if (message == null) return;
            MapScreen mapScreen = MapScreen.instance;
            if (mapScreen == null) return;
            mapScreen.showToast(message);
            return;
        }
        int owner = tileX < 0 || tileX >= warManager.width || tileY < 0 || tileY >= warManager.height ? -1 : warManager.ownerGrid.get(tileX, tileY);
        if (owner != nameId) {
            UprisingPanel.playSound(denied);
            String message = LanguageManager.format("uprising_pick_occupied", targetName);
            if (message == null) return;
            MapScreen mapScreen = MapScreen.instance;
            if (mapScreen == null) return;
            mapScreen.showToast(message);
            return;
        }
        // The start rules are checked again with the cost copied when picking began, and the
        // picked form must still be eligible. If either check fails, picking is cancelled after
        // the toast.
        String reason = UpriRules.checkStart(gameState, player, targetCountry, this.pickCost);
        if (reason == null && !SupportCalc.isEligibleForm(player, targetCountry, this.pickedForm, gameState.getTurn())) {
            reason = "uprising_block_party";
        }
        if (reason != null) {
            UprisingPanel.playSound(denied);
            String message = UpriRules.describeBlock(gameState, player, targetCountry, reason);
            if (message != null) {
                MapScreen mapScreen = MapScreen.instance;
                if (mapScreen != null) {
                    mapScreen.showToast(message);
                }
            }
            this.cancelPicking();
            return;
        }
        // The name, form name, coordinates and cost are captured now. The action that is
        // eventually submitted therefore does not depend on later changes to panel state.
        final String countryName = targetCountry.getName();
        final String formName = this.pickedForm.name();
        final long cost = this.pickCost;
        Runnable runnable = new Runnable(){

            // Confirm path: clears the pending flag, submits the start action through the handler
            // or the game queue, and hides the panel, which also returns it to mode 0.
            @Override
            public final void run() {
                UprisingPanel panel = UprisingPanel.this;
                panel.confirmPending = false;
                GameState current = GameState.current;
                int playerId = current != null ? current.localPlayerId : 0;
                SponsorUprisingAction sponsorUprisingAction = SponsorUprisingAction.start(playerId, countryName, formName, tileX, tileY, cost);
                MapScreen.ActionRelay handler = panel.actionHandler;
                if (handler != null) {
                    handler.owner.submitAction(sponsorUprisingAction);
                } else if (GameState.current != null) {
                    GameState.current.queueAction(sponsorUprisingAction);
                }
                panel.setVisible(false);
            }
        };
        MapScreen mapScreen = MapScreen.instance;
        // Without a dialog to confirm in, the action is submitted at once.
        if (mapScreen == null || mapScreen.board == null) {
            runnable.run();
            return;
        }
        // The chance shown in the confirmation is recomputed from the copied cost and rounded to a
        // whole percentage.
        int chance = Math.round(UpriRules.successChance(cost, targetCountry) * 100.0f);
        String description = LanguageManager.format("uprising_confirm_desc", this.pickedForm.getLocalizedName(), targetName, UiDraw.formatNumber(cost), chance);
        ConfirmDialog messageDialog = mapScreen.board;
        int icon = ImageAssets.fireIcon;
        messageDialog.markOpened();
        messageDialog.iconRegion = icon;
        ConfirmDialog messageDialog2 = mapScreen.board;
        Color color = UiDraw.accent;
        messageDialog2.markOpened();
        messageDialog2.buttonColor = color;
        // Set before show(), so that hiding the panel while the dialog is up lets closeConfirm
        // dismiss it.
        this.confirmPending = true;
        mapScreen.board.show(LanguageManager.translate("uprising_confirm_title"), description, LanguageManager.translate("uprising_confirm_yes"), LanguageManager.translate("uprising_confirm_no"), runnable, new Runnable(){

            // Declining only clears the flag. The bar stays in picking mode for another tile.
            @Override
            public final void run() {
                UprisingPanel.this.confirmPending = false;
            }
        });
    }

    /**
     * The timestamp is set first, so even an early return throttles the next refresh. On early
     * return, candidates, hint and funding target are left empty.
     */
    public final void refresh(boolean resetSelection) {
        this.lastRefreshMillis = System.currentTimeMillis();
        GameState gameState = GameState.current;
        CountryState player = UprisingPanel.getPlayerCountry();
        CountryState targetCountry = this.getTargetCountry();
        this.candidates.clear();
        this.fundTarget = null;
        this.blockReason = null;
        this.hintText = null;
        if (gameState == null) return;
        if (player == null) return;
        if (targetCountry == null) {
            return;
        }
        int turn = gameState.getTurn();
        ArrayList<GovernmentForm> eligible = new ArrayList<GovernmentForm>();
        for (GovernmentForm governmentForm : GovernmentForm.values()) {
            if (!SupportCalc.isEligibleForm(player, targetCountry, governmentForm, turn)) continue;
            eligible.add(governmentForm);
        }
        // Eligible forms come from GovernmentForm.values() and are ordered by KeyedComparator with
        // key 1 and the target. Support shares are computed in that same order.
        eligible.sort(new KeyedComparator(1, targetCountry));
        this.candidates.addAll(eligible);
        if (this.supportRatios.length < this.candidates.size()) {
            this.supportRatios = new float[this.candidates.size() + 8];
        }
        for (int i = 0; i < this.candidates.size(); ++i) {
            this.supportRatios[i] = SupportCalc.getSupportShare(targetCountry, (GovernmentForm)this.candidates.get(i));
        }
        this.fundTarget = UpriRules.findFundTarget(gameState, player, targetCountry);
        this.blockReason = UpriRules.checkBlock(gameState, player, targetCountry);
        // The selection is replaced only in the dialog, and only when a reset is requested or the
        // current form is no longer eligible. Otherwise the player's choice survives refreshes.
        // The best form is preferred, falling back to the first candidate.
        if (this.mode == 0 && (resetSelection || this.selectedForm == null || !this.candidates.contains(this.selectedForm))) {
            GovernmentForm governmentForm = SupportCalc.pickBestForm(gameState, player, targetCountry);
            if (governmentForm == null || !this.candidates.contains(governmentForm)) {
                governmentForm = this.candidates.isEmpty() ? null : (GovernmentForm)this.candidates.get(0);
            }
            this.selectedForm = governmentForm;
        }
        // The preview always uses the selected slot, and the hint comes from the funding check,
        // the no-banner message or the start check, depending on the state.
        long cost = UprisingPanel.computeCost(player, targetCountry, this.selectedSlot);
        UpriRules.fillPreview(gameState, player, targetCountry, this.selectedForm, cost, this.leftBudget);
        String hint;
        if (this.fundTarget != null) {
            String reason = UpriRules.checkFund(gameState, player, targetCountry, cost);
            hint = reason != null ? UpriRules.describeBlock(gameState, player, targetCountry, reason) : null;
        } else if (this.selectedForm == null) {
            hint = LanguageManager.translate("uprising_no_banner");
        } else {
            String reason = UpriRules.checkStart(gameState, player, targetCountry, cost);
            if (reason == null && !SupportCalc.isEligibleForm(player, targetCountry, this.selectedForm, gameState.getTurn())) {
                reason = "uprising_block_party";
            }
            hint = reason != null ? UpriRules.describeBlock(gameState, player, targetCountry, reason) : null;
        }
        this.hintText = hint;
        this.hoveredSlot = -1;
    }

    /**
     * Reads the cached share by identity. A form outside the candidate list is computed directly.
     */
    public final float getSupportRatio(GovernmentForm governmentForm) {
        for (int i = 0; i < this.candidates.size(); ++i) {
            if (this.candidates.get(i) != governmentForm) continue;
            return this.supportRatios[i];
        }
        return SupportCalc.getSupportShare(this.getTargetCountry(), governmentForm);
    }

    /**
     * Steps through the candidates, wrapping around. For example, with 5 candidates, index 0 and
     * step −1 give ((−1 % 5) + 5) % 5 = 4. A selection missing from the list, at index −1, lands
     * on 0 going forward and on 3 going back.
     */
    public final void cycleSelection(int step) {
        if (this.isBlocked()) return;
        if (this.candidates.size() < 2) return;
        int currentIndex = this.candidates.indexOf(this.selectedForm);
        int size = this.candidates.size();
        int nextIndex = ((currentIndex + step) % size + size) % size;
        GovernmentForm governmentForm = (GovernmentForm)this.candidates.get(nextIndex);
        if (governmentForm == null) return;
        if (governmentForm == this.selectedForm) return;
        if (this.isBlocked()) return;
        this.selectedForm = governmentForm;
        UprisingPanel.playSound(SoundManager.SoundEffect.TAB_SWITCH);
        this.refresh(false);
    }

    /**
     * A hidden panel never claims a point, even if its last bounds contain it.
     */
    @Override
    public final boolean containsPoint(int screenX, int screenY) {
        if (!this.visible) return false;
        if (!super.containsPoint(screenX, screenY)) return false;
        return true;
    }

    /**
     * Looks the country up by the nation's key on every call, so a removed country reads as null.
     */
    public final CountryState getTargetCountry() {
        GameState gameState = GameState.current;
        if (gameState == null) return null;
        NationInfo nation = this.target;
        if (nation == null) return null;
        ConcurrentHashMap countries = gameState.countries;
        if (countries == null) return null;
        return (CountryState)countries.get(nation.name);
    }

    /**
     * The frame time is clamped to 0–0.05 s, so a long pause cannot overshoot the fling or the
     * easing. The layout is updated even while inactive.
     */
    public final void update(float delta) {
        delta = delta < 0.0f ? 0.0f : (delta > 0.05f ? 0.05f : delta);
        this.computeLayout();
        if (!this.isActive()) {
            return;
        }
        CountryState player = UprisingPanel.getPlayerCountry();
        CountryState targetCountry = this.getTargetCountry();
        // Closes the dialog when the player or the target no longer exists.
        if (this.visible && (player == null || targetCountry == null)) {
            this.setVisible(false);
            return;
        }
        if (player == null) return;
        if (targetCountry == null) {
            return;
        }
        if (System.currentTimeMillis() - this.lastRefreshMillis >= 100L) {
            this.refresh(false);
        }
        float chance = this.leftBudget.chance;
        this.animatedValue = this.animatedValue < 0.0f ? chance : FadeEffect.damp(this.animatedValue, chance, 0.09f, delta);
        // Inertia applies to each list unless that list is being dragged. Velocity decays by 8%
        // per frame and snaps to zero below 0.1 when no drag is active, so a drag on one list does
        // not stop the other list's fling.
        if (!this.dragged || this.dragMode != 1) {
            if (Math.abs(this.leftScrollVel) > 0.1f) {
                this.leftScroll += this.leftScrollVel * delta;
                this.leftScrollVel *= 0.92f;
            } else if (!this.dragged) {
                this.leftScrollVel = 0.0f;
            }
        }
        if (!this.dragged || this.dragMode != 2) {
            if (Math.abs(this.rightScrollVel) > 0.1f) {
                this.rightScroll += this.rightScrollVel * delta;
                this.rightScrollVel *= 0.92f;
            } else if (!this.dragged) {
                this.rightScrollVel = 0.0f;
            }
        }
        this.clampScroll();
    }

    /**
     * Ignored while picking. One scroll notch moves the larger of 48 dp and three medium lines. It
     * goes to the banner list only when the pointer is over it in the wide layout, and it stops
     * any fling.
     */
    @Override
    public final boolean onScroll(float amount) {
        if (!this.visible) {
            return false;
        }
        if (this.mode == 1) {
            return false;
        }
        int pointerX = Budget.volatileCounterI;
        int pointerY = Budget.volatileCounterJ;
        float scrollDelta = amount * (float)Math.max(UiDraw.dp(48), UprisingPanel.getMediumLineHeight() * 3);
        if (this.wideLayout && this.bannerArea.contains(pointerX, pointerY)) {
            this.leftScroll += scrollDelta;
            this.leftScrollVel = 0.0f;
        } else {
            this.rightScroll += scrollDelta;
            this.rightScrollVel = 0.0f;
        }
        this.clampScroll();
        return true;
    }

    static {
        SLOT_COUNT = 4;
    }

    /**
     * Holds up to two wrapped lines. text, maxWidth and font together form the cache key, and the
     * initial null text and width of -1 force the first wrapText call to compute.
     */
    public static final class WrappedText {
        public int lineCount = 0;
        public String text = null;
        public int maxWidth = -1;
        public BitmapFont font = null;
        public final String[] lines = new String[2];
    }

}
