/*
 * Builds and runs the side panel where the local player sees the nations they can form, how far
 * each requirement is met, and can submit a formation. reloadNations turns FormableManager
 * candidates into NationEntry rows, updateNationState caches each row's texts and flags,
 * sortNations puts affordable nations first, and layoutNations assigns row positions and the
 * scroll range. draw and drawPanel render the list and the expanded details and record hit
 * rectangles, which touchUp then reads, so only what was drawn in the last frame can be clicked.
 * updateAnimation drives timed refreshes, expansion, inertial scrolling and the pendingTag
 * hand-off that submitForm starts.
 */
package app.ui;

import app.core.AppSupport;
import app.editor.WarManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.core.Align;
import app.core.Budget;
import app.draw.CountryFlagManager;
import app.editor.FormableOverlay;
import app.editor.IntGrid;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.effects.FadeEffect;
import app.effects.Transition;
import app.game.SoundManager;
import app.util.ParcelZipUtil;
import app.util.MathHelper;
import layout.Midpoint;
import ui.cell.BaseActor;
import app.util.MathUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.FormableManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.SpanMask;
import ru.nortarex.david.cgs.game.TerritoryInfo;
import ru.nortarex.david.cgs.game.actions.FormNationAction;

/**
 * Side panel listing the nations the local player can form, with their requirements.
 */
public final class FormablesPanel extends Panel {

    public static FormablesPanel instance;
    /**
     * Colour for met requirements, the ready section header and affordable share texts; built once
     * from two hex values by UiDraw.themedColor.
     */
    public static final Color greenColor = UiDraw.themedColor("2d6b3fff", "6fd27cff");
    /**
     * Colour for unmet requirements and the blocked-reason block in the expanded details.
     */
    public static final Color redColor = UiDraw.themedColor("a3301eff", "f08a6aff");
    /** Formable nations first, then by owned share (descending), then by name. */
    public static final Comparator<NationEntry> nationOrder = new Comparator<NationEntry>() {
        @Override
        public final int compare(NationEntry first, NationEntry second) {
            // Readiness outranks share: when exactly one side can afford, the ready one sorts
            // first; a non-ready first returns 1 and a ready first falls through to the final
            // return -1.
            boolean firstReady = first.canAfford;
            boolean secondReady = second.canAfford;
            if (firstReady != secondReady) {
                if (!firstReady) {
                    return 1;
                }
            } else {
                FormableManager.CountryEstimate firstInfo = first.regionInfo;
                // Entries with no estimate yet count as a 0 share, so they sink below any entry
                // that has progress.
                float firstShare = firstInfo != null ? firstInfo.ownedShare : 0.0F;
                FormableManager.CountryEstimate secondInfo = second.regionInfo;
                float secondShare = secondInfo != null ? secondInfo.ownedShare : 0.0F;
                // Equal shares fall back to a case-insensitive name order, so two entries at 0.5
                // sort "alpha" before "Beta".
                if (firstShare == secondShare) {
                    return first.name.compareToIgnoreCase(second.name);
                }
                // Higher share sorts first: 0.7 against 0.4 reaches the final return -1, while 0.4
                // against 0.7 returns 1 here.
                if (!(firstShare > secondShare)) {
                    return 1;
                }
            }
            return -1;
        }
    };

    /**
     * Set on a selection change; updateAnimation keeps pulling the selected row into view until
     * its expansion reaches 1, because the row grows every frame while it expands.
     */
    public boolean needsScroll;
    /**
     * Round-robin cursor into nations for the 0.9 s background refresh of already counted entries
     * in updateAnimation.
     */
    public int rotateIndex;
    /**
     * Counts consecutive empty candidate lists; reloadNations only clears a non-empty list once
     * this reaches 2.
     */
    public int emptyRefreshCount;
    /**
     * True while the formation confirm dialog is up; it disables hover, tooltips and the close
     * button, and updateAnimation clears it once the dialog is no longer active.
     */
    public boolean confirmOpen;
    /**
     * Seconds since the last reloadNations call; the period is 0.5 s while the list is empty and 2
     * s otherwise.
     */
    public float refreshTimer;
    public long confirmOpenedAt;
    /**
     * Seconds since the selected entry was last recomputed; at 0.9 s it is refreshed and
     * refreshSelection runs.
     */
    public float focusTimer;
    /**
     * Entry shown in the confirm dialog; confirmCondition reads it on every check, so the dialog
     * follows the entry's current affordability.
     */
    public NationEntry pendingNation;
    /**
     * Seconds since the last sweep over entries that are not yet counted; the sweep runs every 0.3
     * s.
     */
    public float updateTimer;
    public float rotateTimer;
    /**
     * Set by updateNationState when an entry's affordability differs from the value recorded at
     * the last sort; updateAnimation re-sorts once no press is active.
     */
    public boolean sortDirty;
    /**
     * Read by closePanel before hiding, because hiding resets it to false.
     */
    public boolean reopenMenu;
    /**
     * Tag of a formation already submitted; rows with this tag show the forming label, and
     * updateAnimation watches the player's tag and the tracker to learn how the attempt ended.
     */
    public String pendingTag;
    /**
     * Screen y of the row returned by nationAtScroll; scrollIntoPosition uses it to put that row
     * back at the same place after the list changes.
     */
    public int anchorY;
    /**
     * Panel width in pixels, computed by recalcLayout and used for drawing, hit testing and
     * keeping map focus clear of the panel.
     */
    public int panelWidth;
    public int headerHeight;
    public int subtitleY;
    public int legendY;
    public int legendHeight;
    /**
     * Screen y where the list area starts, below header, subtitle and legend; layoutHeader can
     * move it up by dropping subtitle lines.
     */
    public int listTopY;
    /**
     * Pixels scrolled from the top of the list content, kept within 0..maxScroll by clampScroll.
     */
    public float scrollOffset;
    /**
     * Content height minus list height, never below 0; 0 means the list fits and no scrollbar is
     * drawn.
     */
    public float maxScroll;
    public MapScreen.FormActionSender formActionSender;
    /**
     * Fling speed in pixels per second; drags set it and updateAnimation applies and decays it
     * after release.
     */
    public float scrollVelocity;
    public MapScreen.ShownCallback onShown;
    /**
     * Total height of the laid-out rows plus a bottom margin, used for maxScroll and the scrollbar
     * thumb size.
     */
    public int contentHeight;
    public MapScreen.HiddenCallback onHidden;
    /**
     * Number of leading entries that can be afforded; the in-progress header is drawn before the
     * entry at this index.
     */
    public int eligibleCount;
    /**
     * Last pointer y seen during a drag; each move scrolls by the difference from it.
     */
    public int dragLastY;
    public NationEntry selectedNation;
    public boolean dragInList;
    /**
     * Tag of the last selection, kept so reloadNations can reselect the same nation after its
     * entries are rebuilt.
     */
    public String selectedTag;
    public boolean dragging;
    /**
     * Asks refreshSelection to move the camera to the selected nation; it stays set until the
     * territory span is available.
     */
    public boolean focusPending;
    /**
     * Tooltip requested during the current frame; draw resets it first and showTooltip sets it, so
     * the last request in a frame wins.
     */
    public String tooltipText;
    /**
     * When true, refreshSelection moves the camera even if the territory is already visible.
     */
    public boolean focusForced;
    /**
     * Current rows in display order; entries are reused across reloads so their animation and
     * cached texts survive.
     */
    public final ArrayList<NationEntry> nations = new ArrayList<>();
    public final ScreenRect closeButton = new ScreenRect();
    public final ScreenRect listRect = new ScreenRect();
    public final ScreenRect formButton = new ScreenRect();
    /**
     * One hit rectangle per holder row, four to match the size of the NationEntry slot arrays and
     * the cap of four holders in updateNationState.
     */
    public final ScreenRect[] holderRects = {new ScreenRect(), new ScreenRect(), new ScreenRect(), new ScreenRect()};
    public final ScreenRect landRect = new ScreenRect();
    public final ScreenRect govRect = new ScreenRect();
    public final ScreenRect costRect = new ScreenRect();
    /**
     * Subtitle lines actually drawn, at least 1; layoutHeader lowers it on short screens so two
     * collapsed rows still fit.
     */
    public int visibleRows = 1;
    public final WrappedText subtitleLines = new WrappedText(3);
    public final WrappedText hintLines = new WrappedText(4);
    public String subtitle = "";
    /**
     * Share percentage the subtitle was last built for; -1 forces a rebuild on the next reload.
     */
    public int subtitleRound = -1;
    public final CachedLabel titleLabel = new CachedLabel();
    public final CachedLabel titleLabelAlt = new CachedLabel();
    public final CachedLabel legendHeldLabel = new CachedLabel();
    public final CachedLabel legendMissingLabel = new CachedLabel();
    public final CachedLabel readyLabel = new CachedLabel();
    public final CachedLabel progressLabel = new CachedLabel();
    public final CachedLabel holdersLabel = new CachedLabel();
    public final CachedLabel emptyLabel = new CachedLabel();
    /**
     * The four cached values start at impossible values so the first recalcLayout call always
     * computes the layout.
     */
    public int cachedWidth = -1;
    public int cachedHeight = -1;
    public float cachedDensity = -1.0F;
    public float cachedScale = -1.0F;
    /**
     * Pointer position of the current press, -1 when no press is active; the form button uses it
     * to draw its pressed state.
     */
    public int pressX = -1;
    public int pressY = -1;
    public final ScreenRect tooltipRect = new ScreenRect();
    public final BaseActor tooltip = new BaseActor(0, 0, 1, 1, false, false);
    /**
     * Scratch colour for the dimmed form-button label, so the shared brightTextColor is never
     * changed.
     */
    public final Color tintColor = new Color();
    public final NationRow confirmModel = new NationRow();
    /**
     * Live check handed to the confirm dialog: confirmation requires a pending entry that can
     * still be afforded.
     */
    public final ConfirmDialog.Condition confirmCondition = new ConfirmDialog.Condition() {
        @Override
        public final boolean isMet() {
            NationEntry pending = FormablesPanel.this.pendingNation;
            return pending != null && pending.canAfford;
        }
    };

    public FormablesPanel() {
        // Layout is computed before the first setVisible call so panel bounds exist before the
        // panel is registered as hidden.
        recalcLayout();
        Transition.TransitionType type = Transition.TransitionType.CUSTOM;
        transition.type = type;
        setVisible(false);
    }

    /**
     * Copies a span's inclusive bounds into width and height form, so minRow 10 and maxRow 14 give
     * spanY 10 and spanHeight 5; spanSerial lets callers skip the copy while the mask is
     * unchanged.
     */
    public static void updateSpan(NationEntry entry, SpanMask span) {
        entry.spanSerial = span.serial;
        int top = entry.spanY = span.minRow;
        entry.spanHeight = span.maxRow - top + 1;
        int left = entry.spanX = span.minCol;
        entry.spanWidth = span.maxCol - left + 1;
    }

    /**
     * Fits the flag into the box with its aspect ratio kept and centred, outlined by a border of
     * at least 1 pixel; a 100x50 flag in a 33x22 box scales by min(0.33, 0.44) to width 33. A
     * negative id or a missing or zero-sized sprite gives a plain track-coloured box instead.
     */
    public static void drawFlag(SpriteBatch batch, int flagId, int x, int y, int width, int height) {
        LazyTexture flag = flagId >= 0 ? ImageManager.getImage(flagId) : null;
        int border = Math.max(1, UiDraw.dp(1));
        if (flag != null) {
            // ensureLoaded runs before each read of the sprite's width or height, so the sizes are
            // valid when scaling.
            flag.ensureLoaded();
            if (flag.width > 0) {
                flag.ensureLoaded();
                if (flag.height > 0) {
                    flag.ensureLoaded();
                    float scaleX = (float) width / flag.width;
                    flag.ensureLoaded();
                    float scale = Math.min(scaleX, (float) height / flag.height);
                    flag.ensureLoaded();
                    int drawWidth = Math.max(1, Math.round(flag.width * scale));
                    flag.ensureLoaded();
                    int drawHeight = MathUtil.scaleAtLeast(flag.height, scale, 1);
                    int drawX = Align.centerIn(width, drawWidth, 2, x);
                    int drawY = Align.centerIn(height, drawHeight, 2, y);
                    int doubleBorder = border * 2;
                    UiDraw.fillRect(batch, drawX - border, drawY - border, drawWidth + doubleBorder,
                            drawHeight + doubleBorder, UiDraw.outlineColor);
                    batch.setColor(Color.WHITE);
                    flag.draw(batch, drawX, drawY, drawWidth, drawHeight);
                    return;
                }
            }
        }
        UiDraw.fillRect(batch, x, y, width, height, UiDraw.trackColor);
    }

    /**
     * Draws an icon centred on the first row of the block and the wrapped lines to its right,
     * dp(8) after the icon; measureTextBlock gives the height this occupies.
     */
    public static void drawTextBlock(SpriteBatch batch, int iconId, Color iconColor, WrappedText block, Color textColor,
            int x, int y) {
        int rowHeight = Math.max(getSmallLineHeight(), UiDraw.dp(16));
        // The dp(6) terms cancel, so the icon is centred in one row of height max(small line,
        // dp(16)).
        int blockHeight = UiDraw.dp(6) + rowHeight - UiDraw.dp(6);
        int iconSize = Math.min(UiDraw.dp(16), getSmallLineHeight());
        LayoutMath.tintedIcon(iconId, iconColor, batch, iconId)
                .draw(batch, x, Align.centerIn(blockHeight, iconSize, 2, y), iconSize, iconSize);
        batch.setColor(Color.WHITE);
        int textY = UiDraw.centerTextY(UiDraw.fontSmall, y, blockHeight);
        for (int ix = 0; ix < block.lineCount; ix++) {
            String line = block.lines[ix];
            UiDraw.drawSmallText(UiDraw.dp(8) + (x + iconSize), getSmallLineHeight() * ix + textY, textColor, batch,
                    line);
        }
    }

    /**
     * Falls back to 18 scaled by density and uiScale when the font is not loaded, so layout still
     * works; density 2 at scale 1 gives 36.
     */
    public static int getLargeLineHeight() {
        BitmapFont font = UiDraw.fontNormal;
        return font != null ? (int) Math.ceil(font.getLineHeight())
                : Math.round(UiDraw.density * 18.0F * UiDraw.uiScale);
    }

    public static int getSmallLineHeight() {
        BitmapFont font = UiDraw.fontSmall;
        return font != null ? (int) Math.ceil(font.getLineHeight())
                : Math.round(UiDraw.density * 15.0F * UiDraw.uiScale);
    }

    /**
     * Returns null when no game exists; callers either stop or hide the panel in that case.
     */
    public static CountryState getLocalPlayer() {
        GameState game = GameState.instance;
        return game != null ? game.playerCountry : null;
    }

    /**
     * Height of a text block: one row of max(small line, dp(16)) plus dp(6) padding, plus a small
     * line per further line. Taking dp(n) as n with a 20 px small line, three lines give 26 + 40 =
     * 66; an empty block still takes one row.
     */
    public static int measureTextBlock(WrappedText block) {
        int rowHeight = Math.max(getSmallLineHeight(), UiDraw.dp(16));
        int firstLine = UiDraw.dp(6) + rowHeight;
        int extraLines = Math.max(0, block.lineCount - 1);
        return getSmallLineHeight() * extraLines + firstLine;
    }

    /** Height of a collapsed row: flag/title line, progress bar and paddings. */
    public static int getRowHeight() {
        // The sum mirrors drawNationRow: dp(10) top, the title line, dp(8) gap, the dp(8) bar and
        // dp(11) bottom; with dp(n) as n and a 24 px line that is 61. Both methods must change
        // together.
        int top = UiDraw.dp(10);
        int title = Math.max(getLargeLineHeight(), UiDraw.dp(22)) + top;
        int barTop = UiDraw.dp(8) + title;
        int barBottom = UiDraw.dp(8) + barTop;
        return UiDraw.dp(11) + barBottom;
    }

    public static void applyClipRect(SpriteBatch batch, int x, int y, int width, int height, int offsetX) {
        // Flushing first makes the queued draws use the previous clip before the new one takes
        // effect.
        batch.flush();
        int clipX = x + offsetX;
        // The panel slides by offsetX during its transition, so the clip is shifted too; a clip
        // starting left of the screen is trimmed by the overflow and starts at 0.
        if (clipX < 0) {
            width += clipX;
            clipX = 0;
        }
        // UI y grows downward, so the clip's y is measured from the screen bottom: screen 1000, y
        // 100, height 300 gives 600. Negative sizes are clamped to 0.
        ParcelZipUtil.setScissor(clipX, UiDraw.screenHeight - y - height, Math.max(0, width), Math.max(0, height));
    }

    /**
     * Any failure while playing a sound is swallowed, so audio problems never interrupt input
     * handling.
     */
    public static void playSound(SoundManager.SoundEffect effect) {
        try {
            SoundManager.getInstance().play(effect);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void setVisible(boolean show) {
        // The previous visibility decides whether this is a real transition; repeated calls with
        // the same value skip the reset but still run the callbacks.
        boolean wasVisible = visible;
        super.setVisible(show);
        int ix = 0;
        if (show) {
            // Opening resets timers, scroll, confirm state and the list, then reloads with force
            // so every entry is recomputed.
            if (!wasVisible) {
                recalcLayout();
                scrollOffset = 0.0F;
                scrollVelocity = 0.0F;
                refreshTimer = 0.0F;
                focusTimer = 0.0F;
                updateTimer = 0.0F;
                rotateTimer = 0.0F;
                rotateIndex = 0;
                emptyRefreshCount = 0;
                confirmOpen = false;
                pendingTag = null;
                subtitleRound = -1;
                ArrayList<NationEntry> list = this.nations;
                list.clear();
                this.selectedNation = null;
                reloadNations(true);
                // Snaps expansion so the panel opens without animating: the selected row fully
                // open, all others closed.
                for (; ix < list.size(); ix++) {
                    NationEntry entry = list.get(ix);
                    entry.animProgress = entry == this.selectedNation ? 1.0F : 0.0F;
                }
                layoutHeader();
                layoutNations();
                clampScrollToSelected();
            }
            // onShown runs on every show call, even when the panel was already visible.
            Runnable callback = onShown;
            if (callback != null) {
                callback.run();
            }
        } else {
            // Closing clears the map overlay and any press, drag, pending tag and tooltip, so
            // nothing carries into the next opening.
            if (wasVisible) {
                MapScreen screen = MapScreen.instance;
                if (screen != null) {
                    screen.borderCache.clear();
                    screen.cameraDirty = false;
                    screen.clipboardModel.highlight = 0.0F;
                }
                focusPending = false;
                pressX = -1;
                dragging = false;
                pendingTag = null;
                reopenMenu = false;
                BaseActor actor = tooltip;
                actor.visible = false;
                actor.setActive(false);
            }
            // The shared hover text is cleared on every hide call, whether or not the panel was
            // visible.
            Tooltip.hoverText = null;
            Runnable callback = onHidden;
            if (callback != null) {
                callback.run();
            }
        }
    }

    @Override
    public final void updateAnimation(float delta) {
        super.updateAnimation(delta);
        // Delta is clamped to 0..0.1 s, so a long frame cannot skip several refreshes at once or
        // fling the list too far.
        if (delta < 0.0F) {
            delta = 0.0F;
        }
        if (delta > 0.1F) {
            delta = 0.1F;
        }
        // Runs every frame; recalcLayout returns at once unless the screen size, density or scale
        // changed.
        recalcLayout();
        if (!isActive()) {
            return;
        }
        layoutHeader();
        // While active but not visible (the closing transition) only the header layout is
        // refreshed.
        if (!visible) {
            return;
        }
        CountryState player = getLocalPlayer();
        GameState game = GameState.instance;
        WarManager world;
        if (game != null) {
            world = game.world;
        } else {
            world = null;
        }
        if (player != null && world != null) {
            claimCheck: {
                // After submitForm, a player whose tag now equals the pending tag means the
                // formation succeeded, so the panel closes.
                if (pendingTag != null) {
                    String tag = player.getTag();
                    if (tag != null && tag.trim().equalsIgnoreCase(pendingTag.trim())) {
                        pendingTag = null;
                        setVisible(false);
                        return;
                    }
                    MapScreen screen = MapScreen.instance;
                    if (screen != null) {
                        String claimTag = pendingTag;
                        String trackedTag = screen.clipboardModel.pendingTag;
                        // While the map's tracker still holds the same pending tag, the result is
                        // awaited and pendingTag is kept.
                        if (trackedTag != null && FormableTracker.tagsEqual(trackedTag, claimTag)) {
                            break claimCheck;
                        }
                    }
                    // The tracker no longer holds the tag, so the attempt ended without a tag
                    // change: the entry's cache is dropped, recomputed and selected again without
                    // a camera move.
                    NationEntry claimed = findNationByTag(pendingTag);
                    pendingTag = null;
                    if (claimed != null) {
                        claimed.dataCached = false;
                        updateNationState(claimed, player, world);
                        selectNation(claimed, false, false);
                        needsScroll = true;
                    }
                }
            }
            float elapsed = refreshTimer += delta;
            ArrayList<NationEntry> list = this.nations;
            // The reload period is 0.5 s while the list is empty and 2 s otherwise, so a list that
            // is still loading fills in quickly.
            if (elapsed >= (list.isEmpty() ? 0.5F : 2.0F)) {
                refreshTimer = 0.0F;
                reloadNations(false);
            }
            boolean changed = this.focusPending;
            // Every 0.9 s the selected entry is recomputed and the map overlay refreshed through
            // refreshSelection.
            if ((focusTimer += delta) >= 0.9F) {
                focusTimer = 0.0F;
                NationEntry selected = this.selectedNation;
                if (selected != null) {
                    updateNationState(selected, player, world);
                }
                changed = true;
            }
            // Every 0.3 s entries still being counted are recomputed; a selected entry that
            // becomes counted forces a selection refresh.
            if ((updateTimer += delta) >= 0.3F) {
                updateTimer = 0.0F;
                for (int ix = 0; ix < list.size(); ix++) {
                    NationEntry entry = list.get(ix);
                    if (!entry.isFormed) {
                        updateNationState(entry, player, world);
                        if (entry == this.selectedNation && entry.isFormed) {
                            changed = true;
                        }
                    }
                }
            }
            if (changed) {
                refreshSelection();
            }
            // Every 0.9 s one counted, unselected entry is recomputed in turn; with five rows each
            // gets a turn every 4.5 s.
            if ((rotateTimer += delta) >= 0.9F && !list.isEmpty()) {
                rotateTimer = 0.0F;
                NationEntry entry = list.get(rotateIndex = (rotateIndex + 1) % list.size());
                if (entry != this.selectedNation && entry.isFormed) {
                    updateNationState(entry, player, world);
                }
            }
            // Re-sorting waits until no press is active so rows never move under the pointer; the
            // anchor row keeps its screen position.
            if (sortDirty && pressX < 0) {
                NationEntry anchor = nationAtScroll();
                sortNations();
                scrollIntoPosition(anchor);
            }
            for (int ix = 0; ix < list.size(); ix++) {
                NationEntry entry = list.get(ix);
                float target = 1.0F;
                if (entry != this.selectedNation) {
                    target = 0.0F;
                }
                float progress = entry.animProgress;
                if (progress < target) {
                    // Expansion moves toward its target at 1/0.2 per second: a 0.05 s frame adds
                    // 0.25, so a full open or close takes 0.2 s.
                    entry.animProgress = Math.min(target, delta / 0.2F + progress);
                } else if (progress > target) {
                    entry.animProgress = Math.max(target, progress - delta / 0.2F);
                }
            }
            layoutNations();
            // Re-clamping runs each frame while the selected row grows and stops once it is fully
            // expanded or nothing is selected.
            if (needsScroll) {
                clampScrollToSelected();
                NationEntry selected = this.selectedNation;
                if (selected == null || selected.animProgress >= 1.0F) {
                    needsScroll = false;
                }
            }
            // While a drag inside the list is in progress the stored velocity is kept for the
            // fling on release; a velocity of 0.1 or less is zeroed.
            if (dragging && dragInList || !(Math.abs(this.scrollVelocity) > 0.1F)) {
                if (!dragging) {
                    this.scrollVelocity = 0.0F;
                }
            } else {
                float offset = this.scrollOffset;
                float velocity = this.scrollVelocity;
                // Inertia: the offset moves by velocity times delta and the velocity loses 8% each
                // frame; a 12 px drag step gives 120 px/s, about 1.9 px in a 16 ms frame.
                this.scrollOffset = delta * velocity + offset;
                this.scrollVelocity = velocity * 0.92F;
            }
            clampScroll();
            MapScreen screen = MapScreen.instance;
            // The confirm state lasts only while the dialog is active; once it closes, by confirm
            // or cancel, the flags reset.
            if (confirmOpen) {
                if (screen != null) {
                    ConfirmDialog dialog = screen.board;
                    if (dialog != null && dialog.active) {
                        return;
                    }
                }
                confirmOpen = false;
                pendingNation = null;
            }
            return;
        }
        // Reached when there is no player or no world, which closes the panel.
        setVisible(false);
    }

    public final int getListWidth() {
        // Matches the dp(10) side padding drawNationRow uses inside each row; never below 1.
        return Math.max(1, listRect.width - UiDraw.dp(10) * 2);
    }

    public final void clampScroll() {
        float offset = this.scrollOffset;
        float limit = this.maxScroll;
        // The upper bound is applied first, so a maxScroll of 0 leaves the offset at 0 after the
        // lower check.
        if (offset > limit) {
            this.scrollOffset = limit;
        }
        if (this.scrollOffset < 0.0F) {
            this.scrollOffset = 0.0F;
        }
    }

    public final void closePanel() {
        // Read before hiding, because setVisible(false) resets reopenMenu; when set, the main menu
        // panel is shown again.
        boolean reopen = reopenMenu;
        setVisible(false);
        if (!reopen) {
            return;
        }
        MapScreen screen = MapScreen.instance;
        if (screen != null) {
            if (screen.menuPanel != null) {
                screen.menuPanel.setVisible(true);
            }
        }
    }

    /**
     * Draws the expanded part of a row in the order layoutNations measures it: full name, land,
     * government, cost, holders, free land, blocked reason and form button. Hit rectangles are
     * only set when interactive, so in other rows they stay cleared.
     */
    public final void drawNationDetails(SpriteBatch batch, NationEntry entry, int left, int right, int y,
            boolean interactive) {
        WrappedText nameLines = entry.nameLines;
        // The name lines are only non-empty when the row title was shortened, since layoutNations
        // wraps the name only then.
        if (nameLines.lineCount > 0) {
            int lineHeight = getLargeLineHeight();
            for (int ix = 0; ix < nameLines.lineCount; ix++) {
                String line = nameLines.lines[ix];
                UiDraw.drawText(left, UiDraw.centerTextY(UiDraw.fontNormal, ix * lineHeight + y, lineHeight),
                        UiDraw.textColor, batch, line);
            }
            y = MathUtil.addWithGap(6, nameLines.lineCount * lineHeight, y);
        }
        int width = right - left;
        // The land line shows a check only when counted and met, and the muted counting icon while
        // counting is in progress.
        boolean landMet = entry.lockedToLand && entry.isFormed;
        boolean counting = !entry.isFormed;
        int nextY = drawRequirementLines(batch, left, y, width, landMet, counting, entry.landLines,
                entry.territoryTooltip, interactive ? landRect : null);
        if (entry.hasGovRequirement) {
            nextY = drawRequirementLines(batch, left, nextY, width, entry.governmentMatch, false, entry.govLines,
                    entry.govTooltip, interactive ? govRect : null);
        }
        nextY = drawRequirementLines(batch, left, nextY, width, entry.costMatch, false, entry.costLines,
                entry.costTooltip, interactive ? costRect : null);
        // Holders and free land are listed only when the estimate is counted and the land
        // requirement is not yet met.
        if (entry.isFormed && !entry.lockedToLand) {
            if (entry.slotCount > 0) {
                int headerY = UiDraw.dp(4) + nextY;
                String header = holdersLabel.ellipsize(width, UiDraw.fontSmall,
                        LanguageManager.translate("cgsformables_holders"));
                UiDraw.drawSmallText(left, headerY, UiDraw.mutedTextColor, batch, header);
                nextY = MathUtil.addWithGap(4, getSmallLineHeight(), headerY);
                int rowHeight = UiDraw.dp(6) + Math.max(getSmallLineHeight(), UiDraw.dp(18));
                for (int ix = 0; ix < entry.slotCount; ix++) {
                    ScreenRect slotRect = holderRects[ix];
                    // The holder hit area is padded vertically to at least dp(28); taking dp(n) as
                    // n with a 24 px row, the inner height 22 gives padY (28 - 22 + 1) / 2 = 3 and
                    // a 28 px target.
                    int padY = Math.max(0, (UiDraw.dp(28) - (rowHeight - UiDraw.dp(2)) + 1) / 2);
                    if (interactive) {
                        slotRect.set(left - UiDraw.dp(4), nextY - padY, UiDraw.dp(8) + width,
                                padY * 2 + (rowHeight - UiDraw.dp(2)));
                    }
                    // Hover highlight and tooltip only appear on the fully expanded selected row,
                    // under the same conditions as other list hovers.
                    if (interactive && isButtonEnabled(slotRect)) {
                        UiDraw.fillRectBlended(batch, left - UiDraw.dp(4), nextY, UiDraw.dp(8) + width,
                                rowHeight - UiDraw.dp(2), UiDraw.hoverColor);
                        showTooltip(LanguageManager.translate("cgsformables_tt_holder"), slotRect);
                    }
                    int flagHeight = MathUtil.fitWithGap(8, rowHeight, UiDraw.dp(16));
                    // Holder flags keep a 3:2 ratio to their height.
                    int flagWidth = flagHeight * 3 / 2;
                    drawFlag(batch, entry.slotIcons[ix], left, (rowHeight - UiDraw.dp(2) - flagHeight) / 2 + nextY,
                            flagWidth, flagHeight);
                    BitmapFont font = UiDraw.fontSmall;
                    String[] notes = entry.slotNotes;
                    String note = notes[ix];
                    int noteWidth;
                    // The area note is drawn right-aligned, and the holder name is shortened to
                    // fit between the flag and the note with a gap.
                    if (font != null && note != null) {
                        GlyphLayout layout = UiDraw.glyphLayout;
                        layout.setText(font, note);
                        noteWidth = (int) layout.width;
                    } else {
                        noteWidth = 0;
                    }
                    int textY = UiDraw.centerTextY(UiDraw.fontSmall, nextY, rowHeight - UiDraw.dp(2));
                    String noteText = notes[ix];
                    int noteX = right - noteWidth;
                    UiDraw.drawSmallText(noteX, textY, UiDraw.mutedTextColor, batch, noteText);
                    int nameX = UiDraw.dp(8) + (left + flagWidth);
                    CachedLabel label = entry.slotLabels[ix];
                    String name = label.ellipsize(MathUtil.spanMinusGap(10, noteX, nameX), UiDraw.fontSmall,
                            entry.slotNames[ix]);
                    UiDraw.drawSmallText(nameX, textY, UiDraw.textColor, batch, name);
                    nextY += rowHeight;
                }
            }
            if (entry.freeLandText != null) {
                Color muted = UiDraw.mutedTextColor;
                WrappedText freeLines = entry.freeLandLines;
                drawTextBlock(batch, ImageAssets.expandMoreIcon, muted, freeLines, muted, left, nextY);
                nextY = measureTextBlock(freeLines) + nextY;
            }
        }
        // dp(6) separates the requirement blocks from the warning block and the button.
        int blockY = UiDraw.dp(6) + nextY;
        if (entry.blockedText != null) {
            WrappedText blocked = entry.blockedLines;
            if (blocked.lineCount > 0) {
                int lineHeight = getSmallLineHeight();
                int iconSize = Math.min(UiDraw.dp(16), getSmallLineHeight());
                Color color = redColor;
                batch.setColor(UiDraw.iconTint(color, ImageAssets.warningIcon));
                ImageManager.getImage(ImageAssets.warningIcon)
                        .draw(batch, left, Align.centerIn(lineHeight, iconSize, 2, blockY), iconSize, iconSize);
                batch.setColor(Color.WHITE);
                int textY = UiDraw.centerTextY(UiDraw.fontSmall, blockY, lineHeight);
                for (int ix = 0; ix < blocked.lineCount; ix++) {
                    String line = blocked.lines[ix];
                    UiDraw.drawSmallText(UiDraw.dp(8) + (left + iconSize), ix * lineHeight + textY, color, batch,
                            line);
                }
                blockY = MathUtil.addWithGap(8, blocked.lineCount * lineHeight, blockY);
            }
        }
        // The button is at least dp(44) tall, or the large line height plus a gap when that is
        // taller.
        int buttonHeight = MathUtil.maxWithGap(16, getLargeLineHeight(), UiDraw.dp(44));
        ScreenRect button = formButton;
        if (interactive) {
            button.set(left, blockY, width, buttonHeight);
        }
        // The button is busy while the entry is being counted or its formation is pending; the
        // label then reads forming or counting instead of form.
        boolean busy = !entry.isFormed || isPendingTag(entry);
        boolean canForm = entry.canAfford;
        String busyKey = isPendingTag(entry) ? "cgsformables_forming" : "cgsformables_counting";
        boolean hovered = interactive && !busy && isButtonEnabled(button);
        // The pressed look needs the press to have started inside the button and no drag, and
        // shifts the button down by dp(2).
        boolean pressed = hovered && pressX >= 0 && button.contains(pressX, pressY) && !this.dragging;
        int pressOffset = pressed ? UiDraw.dp(2) : 0;
        // A counted entry that cannot be afforded gets a dimmed button that can still be clicked;
        // tryOpenNation then explains the reason.
        boolean dimmed = !canForm && !busy;
        Color color = canForm && !busy ? UiDraw.accentColor : UiDraw.buttonColor;
        int buttonY = blockY + pressOffset;
        UiDraw.drawButton(batch, left, buttonY, width, buttonHeight, color, UiDraw.outlineColor, UiDraw.dp(2));
        UiDraw.drawGloss(dimmed ? 0.5F : 1.0F, left, buttonY, width, buttonHeight, UiDraw.dp(2), color, batch);
        if (hovered) {
            batch.setColor(0.0F, 0.0F, 0.0F, pressed ? 0.18F : 0.1F);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, UiDraw.dp(2) + left, UiDraw.dp(2) + buttonY,
                    width - UiDraw.dp(4), buttonHeight - UiDraw.dp(4));
            batch.setColor(Color.WHITE);
        }
        Color textColor = UiDraw.brightTextColor;
        // The dimmed label copies the bright text colour at 55% alpha into tintColor, so the
        // shared colour stays unchanged.
        if (dimmed) {
            float red = textColor.r;
            float green = textColor.g;
            float blue = textColor.b;
            float alpha = textColor.a * 0.55F;
            textColor = tintColor;
            textColor.set(red, green, blue, alpha);
        }
        UiDraw.drawCenteredLabel(batch, LanguageManager.translate(busy ? busyKey : "cgsformables_form"),
                width / 2 + left, Midpoint.of(buttonHeight, 2, blockY, pressOffset), width - UiDraw.dp(16), textColor);
    }

    /**
     * Draws the panel chrome, the title, subtitle and legend, then either an empty-state message
     * or the clipped list of rows and a scrollbar. offsetX is the slide offset of the transition,
     * passed on to clipping.
     */
    public final void drawPanel(SpriteBatch batch, int screenHeight, int offsetX) {
        int width = panelWidth;
        UiDraw.fillRectBlended(batch, 0, 0, width, screenHeight, UiDraw.panelBg);
        int borderWidth = UiDraw.snapPx(UiDraw.dp(3));
        // The right border is snapped to whole pixels; innerWidth is the panel width left of it.
        int innerWidth = width - borderWidth;
        Color outline = UiDraw.outlineColor;
        UiDraw.fillRect(batch, innerWidth, 0, borderWidth, screenHeight, outline);
        UiDraw.fillRectBlended(batch, 0, 0, innerWidth, headerHeight, outline);
        int closeSize = MathUtil.maxWithGap(12, getLargeLineHeight(), UiDraw.dp(32));
        // The close button is square, sized from the large line height with a dp(32) minimum, and
        // vertically centred in the header.
        closeButton.set(innerWidth - closeSize - UiDraw.dp(10), (headerHeight - closeSize) / 2, closeSize, closeSize);
        if (visible && !isClosing() && !confirmOpen
                && closeButton.contains(Budget.volatileCounterI, Budget.volatileCounterJ)) {
            batch.setColor(1.0F, 1.0F, 1.0F, 0.18F);
            ImageManager.getImage(ImageAssets.pixelImage)
                    .draw(batch, closeButton.x, closeButton.y, closeButton.width, closeButton.height);
            showTooltip(LanguageManager.translate("menu_close"), closeButton);
        }
        int iconSize = Math.max(UiDraw.dp(18), closeSize * 2 / 3);
        Color titleColor = UiDraw.brightTextColor;
        batch.setColor(UiDraw.iconTint(titleColor, ImageAssets.closeIcon));
        int iconOffset = (closeSize - iconSize) / 2;
        ImageManager.getImage(ImageAssets.closeIcon)
                .draw(batch, closeButton.x + iconOffset, closeButton.y + iconOffset, iconSize, iconSize);
        Color white = Color.WHITE;
        batch.setColor(white);
        int headerIcon = UiDraw.dp(22);
        int headerIconX = UiDraw.dp(16);
        batch.setColor(UiDraw.iconTint(titleColor, ImageAssets.flagIcon));
        ImageManager.getImage(ImageAssets.flagIcon)
                .draw(batch, headerIconX, (headerHeight - headerIcon) / 2, headerIcon, headerIcon);
        int titleX = Align.afterIcon(10, headerIcon, headerIconX, white, batch);
        if (UiDraw.fontTitle != null) {
            String title = LanguageManager.translate("cgsformables_title");
            int titleWidth = MathUtil.spanMinusGap(8, closeButton.x, titleX);
            String fitted = titleLabel.ellipsize(titleWidth, UiDraw.fontTitle, title);
            String result;
            // A result of different length from its source means the title was shortened in the
            // title font; the normal font is then tried instead.
            boolean truncated = titleLabel.source != null && (result = titleLabel.result) != null
                    && result.length() != titleLabel.source.length();
            if (truncated) {
                // The title does not fit in the large font: fall back to the normal one.
                String smaller = titleLabelAlt.ellipsize(titleWidth, UiDraw.fontNormal, title);
                UiDraw.drawText(titleX, UiDraw.centerTextY(UiDraw.fontNormal, 0, headerHeight), titleColor, batch,
                        smaller);
            } else {
                UiDraw.drawTitleText(titleX, UiDraw.centerTextY(UiDraw.fontTitle, 0, headerHeight), titleColor,
                        batch, fitted);
            }
        }
        int textX = UiDraw.dp(16);
        int textWidth = innerWidth - textX * 2;
        // Only visibleRows subtitle lines are drawn, which can be fewer than were wrapped on short
        // screens.
        for (int ix = 0; ix < Math.min(subtitleLines.lineCount, visibleRows); ix++) {
            String line = subtitleLines.lines[ix];
            UiDraw.drawSmallText(textX, getSmallLineHeight() * ix + subtitleY, UiDraw.mutedTextColor, batch, line);
        }
        // The legend splits the text width into two halves, held and missing, each a colour swatch
        // followed by a shortened label.
        int swatch = MathUtil.reduceByGap(4, getSmallLineHeight(), UiDraw.dp(10));
        int halfWidth = textWidth / 2;
        int swatchY = Align.centerIn(legendHeight, swatch, 2, legendY);
        UiDraw.fillRect(batch, textX, swatchY, swatch, swatch, FormableOverlay.heldColor);
        String heldText = LanguageManager.translate("cgsformables_legend_held");
        int labelWidth = halfWidth - swatch;
        String held = legendHeldLabel.ellipsize(labelWidth - UiDraw.dp(14), UiDraw.fontSmall, heldText);
        int heldX = UiDraw.dp(6) + (textX + swatch);
        int labelY = UiDraw.centerTextY(UiDraw.fontSmall, legendY, legendHeight);
        Color textColor = UiDraw.textColor;
        UiDraw.drawSmallText(heldX, labelY, textColor, batch, held);
        int missingX = textX + halfWidth;
        UiDraw.fillRect(batch, missingX, swatchY, swatch, swatch, FormableOverlay.missColor);
        String missingText = LanguageManager.translate("cgsformables_legend_missing");
        String missing = legendMissingLabel.ellipsize(labelWidth - UiDraw.dp(6), UiDraw.fontSmall, missingText);
        UiDraw.drawSmallText(UiDraw.dp(6) + (missingX + swatch),
                UiDraw.centerTextY(UiDraw.fontSmall, legendY, legendHeight), textColor, batch, missing);
        UiDraw.fillRect(batch, textX, listTopY - UiDraw.dp(1), textWidth, Math.max(1, UiDraw.dp(1)),
                UiDraw.dividerColor);
        int listX = listRect.x;
        int listWidth = listRect.width;
        // With no rows, one of three messages is shown: the scenario has no formables, nothing is
        // formable once the territory cache is complete, or counting is still in progress.
        if (nations.isEmpty()) {
            int emptyY = listTopY + UiDraw.dp(14);
            FormableManager manager = FormableManager.getInstance();
            String hint = null;
            String message;
            int iconId;
            if (manager.formables.isEmpty()) {
                message = LanguageManager.translate("cgsformables_none_scenario");
                iconId = ImageAssets.flagIcon;
            } else {
                FormableManager.TerritoryCache cache = manager.getCurrentCache();
                if (cache != null && cache.complete) {
                    message = LanguageManager.translate("cgsformables_empty");
                    hint = LanguageManager.translate("cgsformables_empty_hint");
                    iconId = ImageAssets.flagIcon;
                } else {
                    message = LanguageManager.translate("cgsformables_loading");
                    iconId = ImageAssets.hourglassIcon;
                }
            }
            int emptyIcon = Math.min(UiDraw.dp(20), getLargeLineHeight());
            LayoutMath.tintedIcon(iconId, UiDraw.mutedTextColor, batch, iconId)
                    .draw(batch, textX, (getLargeLineHeight() - emptyIcon) / 2 + emptyY, emptyIcon, emptyIcon);
            batch.setColor(Color.WHITE);
            String shown = emptyLabel.ellipsize(textWidth - emptyIcon - UiDraw.dp(10), UiDraw.fontNormal, message);
            UiDraw.drawText(UiDraw.dp(10) + (textX + emptyIcon),
                    UiDraw.centerTextY(UiDraw.fontNormal, emptyY, getLargeLineHeight()), textColor, batch, shown);
            if (hint != null) {
                hintLines.wrap(textWidth, UiDraw.fontSmall, hint);
                int hintY = UiDraw.dp(8) + (getLargeLineHeight() + emptyY);
                for (int ix = 0; ix < hintLines.lineCount; ix++) {
                    String line = hintLines.lines[ix];
                    UiDraw.drawSmallText(textX, getSmallLineHeight() * ix + hintY, UiDraw.mutedTextColor, batch, line);
                }
            }
            return;
        }
        ScreenRect list = listRect;
        batch.flush();
        // glEnable here is paired with glDisable in the finally block, so the state never outlasts
        // the list even if drawing a row throws.
        AppSupport.gl.glEnable(3089);
        applyClipRect(batch, list.x, list.y, list.width, list.height, offsetX);
        try {
            // Rows store content-relative rowY; the list top minus the rounded scroll offset
            // converts them to screen y.
            int baseY = listRect.y - Math.round(scrollOffset);
            for (int ix = 0; ix < nations.size(); ix++) {
                NationEntry entry = nations.get(ix);
                // A section header goes above the first row, and above the first non-ready row
                // when ready rows exist; at index 0 it reads ready only when eligibleCount is
                // above 0.
                if (ix == 0 || ix == eligibleCount && eligibleCount > 0) {
                    boolean ready = ix < eligibleCount;
                    int headerY = entry.rowY - (UiDraw.dp(16) + getSmallLineHeight()) + baseY;
                    int headerBottom = UiDraw.dp(16) + getSmallLineHeight() + headerY;
                    // Headers and rows outside the list rectangle are skipped, so long lists only
                    // draw visible rows.
                    if (headerBottom >= listRect.y && headerY <= listRect.y + listRect.height) {
                        drawSectionHeader(batch, listX + UiDraw.dp(8), headerY, listWidth - UiDraw.dp(16), ready);
                    }
                }
                int rowTop = baseY + entry.rowY;
                int rowBottom = entry.rowHeight + rowTop;
                if (rowBottom >= listRect.y && rowTop <= listRect.y + listRect.height) {
                    drawNationRow(batch, entry, listX, rowTop, listWidth, offsetX);
                }
            }
        } finally {
            batch.flush();
            AppSupport.gl.glDisable(3089);
        }
        // The scrollbar is drawn only when the content is taller than the list.
        if (!(maxScroll <= 0.0F)) {
            if (listRect.height > 0) {
                int barX = innerWidth - UiDraw.dp(9);
                int trackHeight = listRect.height;
                long trackLength = trackHeight;
                // The thumb length is track squared over content, at least dp(24): track 600 and
                // content 1500 give 240. The product is taken in long before dividing.
                int thumbHeight = Math.max(UiDraw.dp(24),
                        (int) (trackLength * trackLength / Math.max(1, contentHeight)));
                int travel = trackHeight - thumbHeight;
                // The thumb moves over the remaining track in proportion to offset/maxScroll:
                // travel 360 at half scroll puts it 180 px down.
                int thumbY = listRect.y + (travel > 0 ? Math.round(scrollOffset / maxScroll * travel) : 0);
                UiDraw.fillRect(batch, barX, listRect.y, UiDraw.dp(4), trackHeight, UiDraw.dividerColor);
                UiDraw.fillRect(batch, barX, thumbY, UiDraw.dp(4), thumbHeight, UiDraw.buttonColor);
            }
        }
    }

    /**
     * Draws a row's collapsed part (flag, name, share, progress bar) and, while it has expansion,
     * the details below it, clipping them during the animation.
     */
    public final void drawNationRow(SpriteBatch batch, NationEntry entry, int x, int y, int width, int offsetX) {
        boolean selected = entry == selectedNation;
        // The row rectangle set here is the one touchUp tests; draw cleared it earlier in the
        // frame.
        entry.rect.set(x, y, width, entry.rowHeight);
        // The selected row gets a filled, outlined background and never the hover tint.
        boolean hovered = !selected && isButtonEnabled(entry.rect);
        if (selected) {
            UiDraw.fillRectBlended(batch, x, y, width, entry.rowHeight, UiDraw.selectedColor);
            int border = Math.max(1, UiDraw.dp(1));
            Color borderColor = UiDraw.dividerColor;
            UiDraw.fillRect(batch, x, y, width, border, borderColor);
            UiDraw.fillRect(batch, x, entry.rowHeight + y - border, width, border, borderColor);
            UiDraw.fillRect(batch, x, y, border, entry.rowHeight, borderColor);
            UiDraw.fillRect(batch, x + width - border, y, border, entry.rowHeight, borderColor);
        } else if (hovered) {
            UiDraw.fillRectBlended(batch, x, y, width, entry.rowHeight, UiDraw.hoverColor);
        }
        int padding = UiDraw.dp(10);
        int left = x + padding;
        int right = x + width - padding;
        int titleY = UiDraw.dp(10) + y;
        int titleHeight = Math.max(getLargeLineHeight(), UiDraw.dp(22));
        drawFlag(batch, entry.flagId, left, LayoutMath.centeredDp(22, titleHeight, 2, titleY), UiDraw.dp(33),
                UiDraw.dp(22));
        // The share text is right-aligned using the width cached by layoutNations, with a check
        // badge before it when the nation can be afforded.
        int shareX = right - entry.shareWidth;
        int nameY = UiDraw.centerTextY(UiDraw.fontNormal, titleY, titleHeight);
        // The small share text is moved down by the cap-height difference of the two fonts,
        // relative to the name baseline.
        int shareY = Math.round(UiDraw.fontNormal.getCapHeight() - UiDraw.fontSmall.getCapHeight()) + nameY;
        if (entry.canAfford) {
            int badge = Math.min(UiDraw.dp(14), getSmallLineHeight());
            batch.setColor(UiDraw.iconTint(greenColor, ImageAssets.checkIcon));
            ImageManager.getImage(ImageAssets.checkIcon).draw(batch, shareX - badge - UiDraw.dp(4),
                    Math.round((UiDraw.fontSmall.getCapHeight() - badge) / 2.0F) + shareY, badge, badge);
            batch.setColor(Color.WHITE);
        }
        UiDraw.drawSmallText(shareX, shareY, entry.canAfford ? greenColor : UiDraw.mutedTextColor, batch,
                entry.shareText);
        int flagRight = UiDraw.dp(33) + left;
        int nameX = UiDraw.dp(10) + flagRight;
        String name = entry.nameLabel.ellipsize(entry.nameMaxWidth, UiDraw.fontNormal, entry.name);
        Color textColor = UiDraw.textColor;
        UiDraw.drawText(nameX, nameY, textColor, batch, name);
        // The full name becomes a tooltip only when it was shortened and the pointer is over the
        // title line of the row.
        if (entry.nameWrapped && isButtonEnabled(entry.rect) && Budget.volatileCounterJ <= titleY + titleHeight) {
            showTooltip(entry.name, entry.rect);
        }
        int titleBottom = titleY + titleHeight;
        int barY = UiDraw.dp(8) + titleBottom;
        int barWidth = right - left;
        int barHeight = UiDraw.dp(8);
        UiDraw.fillRectBlended(batch, left, barY, barWidth, barHeight, UiDraw.trackColor);
        FormableManager.CountryEstimate estimate = entry.regionInfo;
        // Without an estimate the required marker sits at 0.8, and the owned part stays empty
        // until the entry is counted.
        float required = estimate != null ? estimate.requiredShare : 0.8F;
        float owned = estimate != null && entry.isFormed
                ? Math.max(0.0F, Math.min(1.0F, estimate.ownedShare)) : 0.0F;
        float barLength = barWidth;
        // Bar maths: a 300 px bar with ownedShare 0.5 and requiredShare 0.8 fills 150 px held,
        // with the marker from Align.offsetByFraction near 240.
        int ownedWidth = Math.round(owned * barLength);
        int markerX = Align.offsetByFraction(barLength, required, left);
        if (ownedWidth > 0) {
            Color held = FormableOverlay.heldColor;
            UiDraw.fillRect(batch, left, barY, ownedWidth, barHeight, held);
            UiDraw.drawGloss(0.6F, left, barY, ownedWidth, barHeight, 0, held, batch);
        }
        int missingStart;
        // The missing part runs from the end of the held part to the marker, 90 px in that
        // example, and is skipped once held reaches the marker.
        if (entry.isFormed && (missingStart = left + ownedWidth) < markerX) {
            UiDraw.fillRect(batch, missingStart, barY, markerX - left - ownedWidth, barHeight,
                    FormableOverlay.missColor);
        }
        int markerWidth = Math.max(2, UiDraw.dp(2));
        UiDraw.fillRect(batch, markerX - markerWidth / 2, barY - UiDraw.dp(3), markerWidth,
                UiDraw.dp(6) + barHeight, textColor);
        // Fully collapsed rows stop here, with no details.
        float progress = entry.animProgress;
        if (progress <= 0.0F) {
            return;
        }
        boolean partial = progress < 1.0F;
        if (partial) {
            // While expanding or collapsing, clip the details to the row itself.
            int clipTop = Math.max(listRect.y, y);
            int clipBottom = Math.min(listRect.y + listRect.height, entry.rowHeight + y);
            applyClipRect(batch, listRect.x, clipTop, listRect.width, Math.max(0, clipBottom - clipTop), offsetX);
        }
        try {
            // Details start below the bar; only the selected, fully expanded row is interactive.
            // The finally block restores the list clip even if drawing throws.
            drawNationDetails(batch, entry, left, right, barY + UiDraw.dp(8) + UiDraw.dp(10),
                    selected && entry.animProgress >= 1.0F);
        } finally {
            if (partial) {
                applyClipRect(batch, listRect.x, listRect.y, listRect.width, listRect.height, offsetX);
            }
        }
    }

    /**
     * Draws the ready or in-progress label and a divider line filling the rest of the width at 45%
     * of the small line height.
     */
    public final void drawSectionHeader(SpriteBatch batch, int x, int y, int width, boolean ready) {
        String label;
        if (ready) {
            String text = LanguageManager.translate("cgsformables_section_ready");
            label = readyLabel.ellipsize(width, UiDraw.fontSmall, text);
        } else {
            String text = LanguageManager.translate("cgsformables_section_progress");
            label = progressLabel.ellipsize(width, UiDraw.fontSmall, text);
        }
        int labelY = UiDraw.dp(10) + y;
        UiDraw.drawSmallText(x, labelY, ready ? greenColor : UiDraw.mutedTextColor, batch, label);
        BitmapFont font = UiDraw.fontSmall;
        int labelWidth;
        if (font != null && label != null) {
            GlyphLayout layout = UiDraw.glyphLayout;
            layout.setText(font, label);
            labelWidth = (int) layout.width;
        } else {
            labelWidth = 0;
        }
        int labelEnd = labelWidth + x;
        int lineX = UiDraw.dp(8) + labelEnd;
        int lineEnd = x + width;
        // The line is skipped when the label already fills the width.
        if (lineX < lineEnd) {
            UiDraw.fillRect(batch, lineX, Align.offsetByFraction(getSmallLineHeight(), 0.45F, labelY), lineEnd - lineX,
                    Math.max(1, UiDraw.dp(1)), UiDraw.dividerColor);
        }
    }

    /**
     * Computes the panel width and registers the panel bounds with the tooltip actor; screen size,
     * density and uiScale are cached so repeated calls cost a comparison.
     */
    public final void recalcLayout() {
        if (cachedWidth == UiDraw.screenWidth && cachedHeight == UiDraw.screenHeight
                && cachedDensity == UiDraw.density && cachedScale == UiDraw.uiScale) {
            return;
        }
        cachedWidth = UiDraw.screenWidth;
        cachedHeight = UiDraw.screenHeight;
        cachedDensity = UiDraw.density;
        cachedScale = UiDraw.uiScale;
        int screenWidth = UiDraw.screenWidth;
        int maxWidth = UiDraw.dp(400);
        int minWidth = UiDraw.dp(300);
        float screenWidthF = screenWidth;
        // Width maths, taking dp(n) as n: a 1280 px screen gives base clamp(384, 300, 400) = 384;
        // at uiScale 1 the factor max(1, 0.8) keeps 384, under the cap max(384, 576); at uiScale
        // 1.5 the factor 1.2 gives 461.
        int baseWidth = Math.min(maxWidth, Math.max(minWidth, Math.round(0.3F * screenWidthF)));
        int scaledWidth = Math.min(Math.round(Math.max(1.0F, UiDraw.uiScale * 0.8F) * baseWidth),
                Math.max(baseWidth, Math.round(screenWidthF * 0.45F)));
        // The result is finally capped to leave at least dp(40) of screen, but never below
        // dp(260).
        panelWidth = Math.min(Math.max(UiDraw.dp(260), screenWidth - UiDraw.dp(40)), scaledWidth);
        ArrayList actors = new ArrayList<>();
        actors.add(tooltip);
        setPanelBounds(0, 0, panelWidth, UiDraw.screenHeight, actors, visible, true);
    }

    public final void submitForm(NationEntry entry) {
        GameState game = GameState.instance;
        CountryState player;
        if (game != null) {
            player = game.playerCountry;
        } else {
            player = null;
        }
        WarManager world;
        if (game != null) {
            world = game.world;
        } else {
            world = null;
        }
        // Nothing happens unless player, world, entry and tag all exist.
        if (player != null && world != null && entry != null && entry.nation.tag != null) {
            FormNationAction action = new FormNationAction(game.localPlayerId, player.getName(),
                    world.findNameId(player.getName()), entry.nation.tag);
            // A configured sender gets the action through its owner; otherwise the game submits it
            // directly.
            MapScreen.FormActionSender sender = this.formActionSender;
            if (sender != null) {
                sender.owner.sendAction(action);
            } else {
                game.queueAction(action);
            }
            pendingNation = null;
            MapScreen screen = MapScreen.instance;
            // Without a map screen there is no tracker to await the result, so the panel simply
            // closes.
            if (screen == null) {
                setVisible(false);
                return;
            }
            FormableTracker tracker = screen.clipboardModel;
            tracker.pendingTag = entry.nation.tag;
            GameState current = GameState.instance;
            // The tracker waits 6 s for an online game and 2 s otherwise; pendingTag lets
            // updateAnimation and the form button follow the attempt.
            tracker.pendingDeadline = System.currentTimeMillis()
                    + (current != null && current.multiplayer ? 6000L : 2000L);
            pendingTag = entry.nation.tag;
        }
    }

    /** Updates the map overlay for the selected nation and moves the camera to it when needed. */
    public final void refreshSelection() {
        MapScreen screen = MapScreen.instance;
        GameState game = GameState.instance;
        WarManager world;
        if (game != null) {
            world = game.world;
        } else {
            world = null;
        }
        CountryState player = getLocalPlayer();
        // Needs the screen, world, selection and player; otherwise the overlay is cleared at the
        // end.
        if (screen != null && world != null && this.selectedNation != null && player != null) {
            SpanMask span = FormableManager.getInstance().getCachedTerritory(this.selectedNation.nation);
            int playerId = world.findNameId(player.getName());
            FormableManager.CountryEstimate estimate = this.selectedNation.regionInfo;
            long stateHash = estimate != null ? estimate.stateHash : -1L;
            FormableOverlay overlay = screen.borderCache;
            int wrap = 0;
            // The overlay gets the territory only when the span is cached, the player has an id
            // and the span is not empty; a different serial resets the overlay's progress.
            if (span != null && playerId != -1 && span.spans.length != 0) {
                SpanMask previous = overlay.region;
                if (previous != null && previous.serial != span.serial) {
                    overlay.invalidate();
                    overlay.failCount = 0;
                }
                overlay.region = span;
                overlay.regionId = playerId;
                overlay.lastHash = stateHash;
            } else {
                overlay.clear();
            }
            // A pending focus waits for the span: with a null span focusPending stays set and the
            // next call tries again.
            if (focusPending && span != null) {
                focusPending = false;
                NationEntry entry = this.selectedNation;
                boolean forced = this.focusForced;
                if (entry.spanSerial != span.serial) {
                    updateSpan(entry, span);
                }
                // Unless forced, the camera stays put when the territory's bounding box already
                // overlaps the part of the view not covered by the panel.
                if (!forced) {
                    float spanX = entry.spanX;
                    float spanY = entry.spanY;
                    float spanWidth = entry.spanWidth;
                    float spanHeight = entry.spanHeight;
                    int width = panelWidth;
                    if (screen.camera != null) {
                        if (!(screen.mapSize.width <= 0.0F)) {
                            // Skip the camera move when the area is already visible beside the panel.
                            int visibleLeft = MapScreen.panelOffset(width);
                            // World units per screen pixel at the current zoom; the panel's pixel
                            // offset converted by it moves the view's left edge past the panel.
                            float unitsPerPixel = screen.camera.viewportWidth * screen.camera.zoom
                                    / Math.max(1, UiDraw.screenWidth);
                            float cameraX = screen.camera.position.x;
                            float zoom = screen.camera.zoom;
                            float halfWidth = screen.camera.viewportWidth * zoom * 0.5F;
                            float viewLeft = visibleLeft * unitsPerPixel + (cameraX - halfWidth);
                            float viewRight = halfWidth + cameraX;
                            float mapHeight = screen.mapSize.height;
                            float cameraY = screen.camera.position.y;
                            float halfHeight = screen.camera.viewportHeight * zoom * 0.5F;
                            // The view's top and bottom are turned into row coordinates by
                            // subtracting from mapHeight; the span passes when it neither ends
                            // above the view nor starts below it.
                            if (!(spanHeight + spanY < mapHeight - (halfHeight + cameraY))
                                    && !(spanY > mapHeight - (cameraY - halfHeight))) {
                                float mapWidth = screen.mapSize.width;
                                // wrap starts at 0 and stops after 0, so the span is tested at its
                                // own x; overlap with the visible range returns without moving the
                                // camera.
                                for (; wrap <= 0; wrap++) {
                                    float shiftedX = wrap * mapWidth + spanX;
                                    if (shiftedX + spanWidth >= viewLeft && shiftedX <= viewRight) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached when forced or not visible: the camera is framed on the territory's
                // bounding box beside the panel.
                float spanX = entry.spanX;
                float spanY = entry.spanY;
                float spanWidth = entry.spanWidth;
                float spanHeight = entry.spanHeight;
                screen.focusOnArea(panelWidth, spanX, spanY, spanWidth, spanHeight);
            }
            return;
        }
        // Missing screen, world, selection or player leaves no overlay.
        MapScreen current = MapScreen.instance;
        if (current != null) {
            current.borderCache.clear();
        }
    }

    /** Finds the row under the pointer, or else the first row visible at the top of the list. */
    public final NationEntry nationAtScroll() {
        if (!nations.isEmpty() && listRect.height > 0) {
            int pointerY = Budget.volatileCounterJ;
            boolean inside = listRect.contains(Budget.volatileCounterI, pointerY);
            int baseY = listRect.y - Math.round(scrollOffset);
            if (inside) {
                for (int ix = 0; ix < nations.size(); ix++) {
                    NationEntry entry = nations.get(ix);
                    int rowTop = entry.rowY + baseY;
                    if (pointerY >= rowTop && pointerY <= entry.rowHeight + rowTop) {
                        // anchorY records the chosen row's current screen y as a side effect, for
                        // scrollIntoPosition.
                        anchorY = rowTop;
                        return entry;
                    }
                }
            }
            // At the top of the list with the pointer off the rows there is no anchor, so a
            // reorder leaves the list at the top.
            if (scrollOffset <= 0.0F) {
                return null;
            }
            for (int ix = 0; ix < nations.size(); ix++) {
                NationEntry entry = nations.get(ix);
                int rowTop = entry.rowY + baseY;
                if (entry.rowHeight + rowTop > listRect.y) {
                    anchorY = rowTop;
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Matches case-insensitively against the trimmed tag; entry tags are compared as stored.
     */
    public final NationEntry findNationByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int ix = 0; ix < nations.size(); ix++) {
            NationEntry entry = nations.get(ix);
            String entryTag = entry.nation.tag;
            if (entryTag != null && entryTag.equalsIgnoreCase(tag.trim())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Matches by reference, which is how reloadNations reuses entries for candidates it has seen
     * before.
     */
    public final NationEntry findNationFor(TerritoryInfo nation) {
        for (int ix = 0; ix < nations.size(); ix++) {
            if (nations.get(ix).nation == nation) {
                return nations.get(ix);
            }
        }
        return null;
    }

    /**
     * Hover and clicks on list elements need the pointer inside both the element and the list
     * area, with the panel visible, not closing, no confirm dialog and no drag.
     */
    public final boolean isButtonEnabled(ScreenRect rect) {
        return (visible && !isClosing() && !confirmOpen
                ? rect.contains(Budget.volatileCounterI, Budget.volatileCounterJ) : false)
                && listRect.contains(Budget.volatileCounterI, Budget.volatileCounterJ) && !dragging;
    }

    /**
     * Trims both tags and ignores case, so a formation submitted for a tag marks its row as
     * forming.
     */
    public final boolean isPendingTag(NationEntry entry) {
        if (pendingTag != null) {
            String tag = entry.nation.tag;
            if (tag != null && tag.trim().equalsIgnoreCase(pendingTag.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lays out header, subtitle, legend and list rectangle top to bottom, from the panel width and
     * the font line heights.
     */
    public final void layoutHeader() {
        int screenHeight = UiDraw.screenHeight;
        int borderWidth = UiDraw.snapPx(UiDraw.dp(3));
        int inset = UiDraw.dp(16);
        int textWidth = panelWidth - borderWidth - inset * 2;
        int minHeader = UiDraw.dp(52);
        BitmapFont titleFont = UiDraw.fontTitle;
        // The header is at least dp(52) tall, or the title line height plus a gap when larger; 22
        // scaled by density and uiScale stands in while the title font is missing.
        int header = headerHeight = MathUtil.maxWithGap(20,
                titleFont != null ? (int) Math.ceil(titleFont.getLineHeight())
                        : Math.round(UiDraw.density * 22.0F * UiDraw.uiScale),
                minHeader);
        subtitleY = UiDraw.dp(12) + header;
        WrappedText lines = subtitleLines;
        lines.wrap(textWidth, UiDraw.fontSmall, subtitle);
        int rows = visibleRows = Math.max(1, lines.lineCount);
        int subtitleBottom = getSmallLineHeight() * rows + subtitleY;
        legendY = UiDraw.dp(8) + subtitleBottom;
        int legend = legendHeight = getSmallLineHeight();
        int legendBottom = legendY + legend;
        listTopY = UiDraw.dp(12) + legendBottom;
        // Drop subtitle lines while the list would not fit two collapsed rows.
        while (screenHeight - listTopY < getRowHeight() * 2 && visibleRows > 1) {
            legendY -= getSmallLineHeight();
            listTopY -= getSmallLineHeight();
            visibleRows--;
        }
        // The list leaves dp(8) on the left and dp(14) on the right, which holds the scrollbar.
        int listWidth = panelWidth - borderWidth - UiDraw.dp(8) - UiDraw.dp(14);
        int listX = UiDraw.dp(8);
        int listY = listTopY;
        // The list is at least dp(60) tall, even if that runs past the screen bottom.
        int listHeight = Math.max(UiDraw.dp(60), screenHeight - UiDraw.dp(8) - listTopY);
        listRect.set(listX, listY, listWidth, listHeight);
    }

    /**
     * Assigns each row its content-relative y and height, including the expanded details scaled by
     * eased progress, then derives contentHeight and maxScroll. The header gaps here must match
     * the header positions in drawPanel.
     */
    public final void layoutNations() {
        int y = UiDraw.dp(4);
        int rowHeight = getRowHeight();
        for (int ix = 0; ix < nations.size(); ix++) {
            // The first row leaves room for a section header; the first non-ready row gets the
            // same room plus dp(6).
            if (ix == 0) {
                y = MathUtil.addWithGap(16, getSmallLineHeight(), y);
            } else if (ix == eligibleCount && eligibleCount > 0) {
                int gap = UiDraw.dp(6);
                int line = getSmallLineHeight();
                y += UiDraw.dp(16) + line + gap;
            }
            NationEntry entry = nations.get(ix);
            entry.rowY = y;
            String share = entry.shareText;
            // The share width is measured only when the share text object changes;
            // updateNationState builds a new string only when its data changes.
            if (share != entry.lastShareText) {
                entry.lastShareText = share;
                BitmapFont font = UiDraw.fontSmall;
                int shareWidth;
                if (font != null && share != null) {
                    GlyphLayout layout = UiDraw.glyphLayout;
                    layout.setText(font, share);
                    shareWidth = (int) layout.width;
                } else {
                    shareWidth = 0;
                }
                entry.shareWidth = shareWidth;
            }
            int available = getListWidth() - entry.shareWidth;
            int badgeSpace;
            if (entry.canAfford) {
                int badge = Math.min(UiDraw.dp(14), getSmallLineHeight());
                badgeSpace = UiDraw.dp(4) + badge;
            } else {
                badgeSpace = 0;
            }
            // The name gets what remains after the share text, the check badge when affordable,
            // the flag and the gaps.
            int nameSpace = available - badgeSpace - UiDraw.dp(10);
            int nameWidth = entry.nameMaxWidth = LayoutMath.remaining(10, UiDraw.dp(33), nameSpace);
            CachedLabel label = entry.nameLabel;
            label.ellipsize(nameWidth, UiDraw.fontNormal, entry.name);
            String result;
            // A shortened result marks the name as truncated, which enables the full-name line in
            // the details and the row tooltip.
            entry.nameWrapped = label.source != null && (result = label.result) != null
                    && result.length() != label.source.length();
            WrappedText nameLines = entry.nameLines;
            WrappedText landLines = entry.landLines;
            WrappedText govLines = entry.govLines;
            WrappedText costLines = entry.costLines;
            WrappedText freeLandLines = entry.freeLandLines;
            WrappedText blockedLines = entry.blockedLines;
            // Detail texts are wrapped only for rows with some expansion; collapsed rows keep
            // their previous wrapping.
            if (entry.animProgress > 0.0F) {
                int lineWidth = MathUtil.reduceByGap(8, getListWidth() - Math.min(UiDraw.dp(16), getSmallLineHeight()),
                        1);
                nameLines.wrap(getListWidth(), UiDraw.fontNormal, entry.nameWrapped ? entry.name : null);
                landLines.wrap(lineWidth, UiDraw.fontSmall, entry.landText);
                govLines.wrap(lineWidth, UiDraw.fontSmall, entry.hasGovRequirement ? entry.govText : null);
                costLines.wrap(lineWidth, UiDraw.fontSmall, entry.costText);
                freeLandLines.wrap(lineWidth, UiDraw.fontSmall,
                        entry.isFormed && !entry.lockedToLand ? entry.freeLandText : null);
                blockedLines.wrap(lineWidth, UiDraw.fontSmall, entry.blockedText);
            }
            float eased = FadeEffect.ease(entry.animProgress);
            int detailHeight;
            // The measured height follows drawNationDetails block by block; any block added there
            // must be added here as well.
            if (entry.animProgress > 0.0F) {
                int height = UiDraw.dp(10);
                int nameLineCount = nameLines.lineCount;
                if (nameLineCount > 0) {
                    height = MathUtil.addWithGap(6, getLargeLineHeight() * nameLineCount, height);
                }
                height = measureTextBlock(landLines) + height;
                if (entry.hasGovRequirement) {
                    height += measureTextBlock(govLines);
                }
                height = measureTextBlock(costLines) + height;
                if (entry.isFormed && !entry.lockedToLand) {
                    if (entry.slotCount > 0) {
                        int headerTop = UiDraw.dp(4);
                        int headerLine = getSmallLineHeight() + headerTop;
                        int headerHeight = UiDraw.dp(4) + headerLine;
                        int slots = entry.slotCount;
                        int slotRow = Math.max(getSmallLineHeight(), UiDraw.dp(18));
                        height += (UiDraw.dp(6) + slotRow) * slots + headerHeight;
                    }
                    if (entry.freeLandText != null) {
                        height += measureTextBlock(freeLandLines);
                    }
                }
                int blockedTop = UiDraw.dp(6) + height;
                if (entry.blockedText != null) {
                    int blockedCount = blockedLines.lineCount;
                    if (blockedCount > 0) {
                        blockedTop = MathUtil.addWithGap(8, getSmallLineHeight() * blockedCount, blockedTop);
                    }
                }
                int buttonMin = UiDraw.dp(44);
                // The full detail height is multiplied by the eased progress, so at progress 0.5
                // the row shows the eased fraction of it.
                detailHeight = Math.round(
                        MathUtil.addWithGap(12, MathUtil.maxWithGap(16, getLargeLineHeight(), buttonMin), blockedTop)
                                * eased);
            } else {
                detailHeight = 0;
            }
            // Row height is the collapsed height plus details; rows are separated by a gap.
            y = MathUtil.addWithGap(4, entry.rowHeight = detailHeight + rowHeight, y);
        }
        // maxScroll is content height minus list height: 1500 of content in a 600 px list gives
        // 900; it never goes below 0.
        maxScroll = Math.max(0, (contentHeight = UiDraw.dp(8) + y) - Math.max(1, listRect.height));
    }

    @Override
    public final boolean touchDragged(int x, int y) {
        // Moves are consumed while a press from inside the panel is active, even outside the list,
        // so the map does not pan.
        if (visible && pressX >= 0) {
            markDragged();
            if (!dragInList) {
                return true;
            }
            // Scrolling starts only after more than dp(8) of vertical travel, so small jitter
            // during a tap still selects.
            if (!dragging && Math.abs(y - pressY) > UiDraw.dp(8)) {
                dragging = true;
            }
            if (dragging) {
                int delta = this.dragLastY - y;
                if (delta != 0) {
                    float offset = this.scrollOffset;
                    float deltaF = delta;
                    this.scrollOffset = offset + deltaF;
                    // Velocity is ten times the last step in pixels, so the list keeps gliding
                    // after release; manual scrolling also stops the auto-scroll to the selection.
                    scrollVelocity = deltaF * 10.0F;
                    clampScroll();
                    needsScroll = false;
                }
                this.dragLastY = y;
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean touchDown(int x, int y) {
        if (!visible) {
            return false;
        }
        // Presses outside the panel clear the press and return false, so the map receives them.
        if (!containsPoint(x, y)) {
            this.pressX = -1;
            return false;
        }
        this.pressX = x;
        this.pressY = y;
        dragLastY = y;
        dragging = false;
        dragInList = listRect.contains(x, y);
        // Pressing in the list stops any running fling.
        if (dragInList) {
            scrollVelocity = 0.0F;
        }
        return true;
    }

    /**
     * Moves the selection by step; with nothing selected the first row is chosen.
     * MathUtil.clampOffset turns the current index and step into the target index in the list's
     * range.
     */
    public final void cycleSelection(int step) {
        ArrayList<NationEntry> list = this.nations;
        if (list.isEmpty()) {
            return;
        }
        NationEntry selected = this.selectedNation;
        int index;
        if (selected != null) {
            index = list.indexOf(selected);
        } else {
            index = -1;
        }
        int target = 0;
        if (index >= 0) {
            target = MathUtil.clampOffset(index, step, list.size() - 1, 0);
        }
        // The sound and selection only happen when the target differs from the current selection.
        if (list.get(target) != this.selectedNation) {
            playSound(SoundManager.SoundEffect.TAB_SWITCH);
            selectNation(list.get(target), true, true);
        }
    }

    @Override
    public final boolean touchUp(int x, int y) {
        boolean shown = visible;
        int ix = 0;
        if (!shown) {
            return false;
        }
        boolean wasPressed = pressX >= 0;
        boolean wasDragging = this.dragging;
        // The press state is reset before any branch, so every release ends the press.
        pressX = -1;
        pressY = -1;
        this.dragging = false;
        dragInList = false;
        if (!wasPressed) {
            return false;
        }
        // A release after a drag is consumed without counting as a click.
        if (wasDragging) {
            return true;
        }
        if (closeButton.contains(x, y)) {
            playSound(SoundManager.SoundEffect.BUTTON_CLICK);
            closePanel();
            return true;
        }
        if (listRect.contains(x, y)) {
            NationEntry selected = this.selectedNation;
            ArrayList<NationEntry> list = this.nations;
            if (selected != null || !list.isEmpty()) {
                NationEntry current = this.selectedNation;
                SoundManager.SoundEffect tabSwitch = SoundManager.SoundEffect.TAB_SWITCH;
                // The form button and holder rows only react on the selected row once it is fully
                // expanded, the state in which their rectangles were drawn.
                if (current != null && current.animProgress >= 1.0F) {
                    if (formButton.contains(x, y)) {
                        tryOpenNation(this.selectedNation);
                        return true;
                    }
                    // A holder click moves the camera to that holder's part of the territory.
                    for (int slot = 0; slot < this.selectedNation.slotCount; slot++) {
                        if (holderRects[slot].contains(x, y)) {
                            playSound(tabSwitch);
                            NationEntry entry = this.selectedNation;
                            int holderId = entry.slotNations[slot];
                            MapScreen screen = MapScreen.instance;
                            GameState game = GameState.instance;
                            WarManager world;
                            if (game != null) {
                                world = game.world;
                            } else {
                                world = null;
                            }
                            CountryState player = getLocalPlayer();
                            if (screen != null && world != null && player != null) {
                                SpanMask span = FormableManager.getInstance().getCachedTerritory(entry.nation);
                                IntGrid owners = world.ownerGrid;
                                IntGrid occupants = world.colorGrid;
                                int playerId = world.findNameId(player.getName());
                                if (span != null && owners != null && occupants != null && playerId != -1) {
                                    // Bounding box of the cells of this nation's territory held by the holder.
                                    int minCol = Integer.MAX_VALUE;
                                    int spanIndex = 0;
                                    int maxCol = -1;
                                    int maxRow = -1;
                                    int minRow = Integer.MAX_VALUE;
                                    while (true) {
                                        int[] spans = span.spans;
                                        if (spanIndex >= spans.length) {
                                            break;
                                        }
                                        // Spans are triples of row, first column and end column;
                                        // {5, 2, 6} covers columns 2 to 5 of row 5. Rows and
                                        // columns outside both grids are skipped.
                                        int row = spans[spanIndex];
                                        if (row >= 0 && row < owners.height && row < occupants.height) {
                                            int columns = owners.width;
                                            int rowStart = row * columns;
                                            int end = Math.min(spans[spanIndex + 2], Math.min(columns, occupants.width));
                                            int col = Math.max(0, spans[spanIndex + 1]);
                                            boolean found = false;
                                            for (; col < end; col++) {
                                                int cell = rowStart + col;
                                                int owner = owners.getFlat(cell);
                                                // Cells the player owns count their occupant
                                                // instead, so occupied parts of the player's own
                                                // land are attributed to the occupier.
                                                if (owner == playerId) {
                                                    owner = occupants.getFlat(cell);
                                                }
                                                if (owner == holderId) {
                                                    if (col < minCol) {
                                                        minCol = col;
                                                    }
                                                    if (col > maxCol) {
                                                        maxCol = col;
                                                    }
                                                    found = true;
                                                }
                                            }
                                            if (found) {
                                                if (row < minRow) {
                                                    minRow = row;
                                                }
                                                if (row > maxRow) {
                                                    maxRow = row;
                                                }
                                            }
                                        }
                                        spanIndex += 3;
                                    }
                                    // When any cell matched, the focus box is centred on the
                                    // holder's cells but is made at least 35% of the full
                                    // territory's size through MathUtil.scaleAtLeast.
                                    if (maxCol >= 0 && maxRow >= 0) {
                                        int[] bounds = {minCol, minRow, maxCol - minCol + 1, maxRow - minRow + 1};
                                        if (entry.spanSerial != span.serial) {
                                            updateSpan(entry, span);
                                        }
                                        int boundsWidth = bounds[2];
                                        int width = MathUtil.scaleAtLeast(entry.spanWidth, 0.35F, boundsWidth);
                                        int boundsHeight = bounds[3];
                                        int height = MathUtil.scaleAtLeast(entry.spanHeight, 0.35F, boundsHeight);
                                        int boundsX = bounds[0];
                                        int centerX = bounds[2] / 2 + boundsX;
                                        int boundsY = bounds[1];
                                        int centerY = bounds[3] / 2 + boundsY;
                                        float left = centerX - width / 2;
                                        float top = centerY - height / 2;
                                        screen.focusOnArea(panelWidth, left, top, width, height);
                                        return true;
                                    }
                                }
                                // Without grid data or matching cells, the camera moves to the
                                // holder country's centre at the target zoom clamped to the
                                // screen's zoom limits.
                                int panel = panelWidth;
                                WarManager mapWorld = screen.warWorld;
                                if (mapWorld != null) {
                                    float[] center = mapWorld.countryCenter(holderId);
                                    if (center != null) {
                                        float centerX = center[0];
                                        float centerY = center[1];
                                        if (screen.camera != null && !(screen.mapSize.width <= 0.0F)) {
                                            screen.dismissToast("toast_front_cam_off");
                                            float zoom = MathHelper.clamp(screen.targetZoom, screen.minZoom,
                                                    screen.maxZoom);
                                            screen.moveCamera(centerX, centerY, MapScreen.panelOffset(panel), zoom);
                                        }
                                    }
                                }
                            }
                            return true;
                        }
                    }
                }
                // Clicking another row selects it with camera focus; clicking the selected row
                // only counts in its collapsed top part, so clicks in the details do nothing.
                while (ix < list.size()) {
                    NationEntry entry = list.get(ix);
                    if (!entry.rect.contains(x, y)) {
                        ix++;
                        continue;
                    }
                    if (entry != this.selectedNation) {
                        playSound(tabSwitch);
                        selectNation(entry, true, true);
                    } else {
                        int rowTop = entry.rect.y;
                        if (y <= getRowHeight() + rowTop) {
                            playSound(tabSwitch);
                            selectNation(entry, true, true);
                        }
                    }
                    return true;
                }
            }
        }
        // Any release inside the panel is consumed.
        return true;
    }

    public final void reloadNations(boolean force) {
        CountryState player = getLocalPlayer();
        FormableManager manager = FormableManager.getInstance();
        List candidates;
        if (player != null) {
            candidates = new ArrayList<>(manager.getCandidates(player));
        } else {
            candidates = Collections.emptyList();
        }
        ArrayList<NationEntry> list = this.nations;
        // Tolerate a single empty result before clearing the list.
        if (!force && candidates.isEmpty() && !list.isEmpty() && ++emptyRefreshCount < 2) {
            return;
        }
        // Any non-empty result restarts the tolerance.
        if (!candidates.isEmpty()) {
            emptyRefreshCount = 0;
        }
        // With equal sizes and every candidate already present, the list holds the same nations
        // and nothing is rebuilt.
        if (!force && candidates.size() == list.size()) {
            boolean same = true;
            for (int ix = 0; ix < candidates.size() && same; ix++) {
                if (findNationFor((TerritoryInfo) candidates.get(ix)) == null) {
                    same = false;
                }
            }
            if (same) {
                return;
            }
        }
        // The anchor row is taken before rebuilding so its screen position can be restored; a
        // forced reload starts at the top.
        NationEntry anchor = force ? null : nationAtScroll();
        ArrayList<NationEntry> next = new ArrayList<>(candidates.size());
        for (int ix = 0; ix < candidates.size(); ix++) {
            TerritoryInfo nation = (TerritoryInfo) candidates.get(ix);
            if (nation != null) {
                // Known nations keep their entry objects; new ones get a name and a flag looked up
                // by tag and colour.
                NationEntry entry = findNationFor(nation);
                if (entry == null) {
                    entry = new NationEntry(nation);
                    entry.name = FormableManager.getDisplayName(nation);
                    CountryFlagManager flags = CountryFlagManager.getInstance();
                    String tag = nation.tag;
                    String colorHex = nation.colorHex;
                    Color color;
                    parseColor: {
                        // The colour must be exactly six characters after trimming and parse;
                        // otherwise gray is used for the flag lookup.
                        if (colorHex != null && colorHex.trim().length() == 6) {
                            try {
                                color = Color.valueOf(colorHex.trim());
                                break parseColor;
                            } catch (RuntimeException ignored) {
                            }
                        }
                        color = Color.GRAY;
                    }
                    entry.flagId = flags.findFlagId(tag, color);
                }
                next.add(entry);
            }
        }
        list.clear();
        list.addAll(next);
        GameState game = GameState.instance;
        WarManager world = game != null ? game.world : null;
        for (int ix = 0; ix < list.size(); ix++) {
            NationEntry entry = list.get(ix);
            // Only entries without an estimate are recomputed, or all of them on a forced reload.
            if (entry.regionInfo == null || force) {
                updateNationState(entry, player, world);
            }
        }
        sortNations();
        // The subtitle shows the shared form share when every nation needs the same one, rounded
        // to percent, e.g. 0.75 for all gives 75; otherwise it shows 80.
        int sharePercent = Math.round(80.0F);
        if (!list.isEmpty()) {
            int first = Math.round(FormableManager.getFormShare(list.get(0).nation) * 100.0F);
            boolean same = true;
            for (int ix = 1; ix < list.size() && same; ix++) {
                if (Math.round(FormableManager.getFormShare(list.get(ix).nation) * 100.0F) == first) {
                    same = true;
                } else {
                    same = false;
                }
            }
            if (same) {
                sharePercent = first;
            }
        }
        // The subtitle is formatted again only when the percentage changes.
        if (sharePercent != subtitleRound) {
            subtitleRound = sharePercent;
            subtitle = LanguageManager.format("cgsformables_subtitle", sharePercent);
        }
        scrollIntoPosition(anchor);
        NationEntry selected = this.selectedNation;
        // A selection that fell out of the list is dropped, then restored by tag or replaced by
        // the first row; an empty list clears the overlay.
        if (selected != null && !list.contains(selected)) {
            this.selectedNation = null;
        }
        if (this.selectedNation == null) {
            NationEntry fallback = findNationByTag(selectedTag);
            if (fallback == null && !list.isEmpty()) {
                fallback = list.get(0);
            }
            if (fallback != null) {
                selectNation(fallback, false, false);
            } else {
                MapScreen screen = MapScreen.instance;
                if (screen != null) {
                    screen.borderCache.clear();
                }
            }
        }
    }

    @Override
    public final void draw(SpriteBatch batch) {
        if (!isActive()) {
            return;
        }
        // Hit rectangles and the tooltip are cleared each frame, so only what this frame draws can
        // be hovered or clicked.
        this.tooltipText = null;
        closeButton.clear();
        formButton.clear();
        landRect.clear();
        govRect.clear();
        costRect.clear();
        for (ScreenRect rect : holderRects) {
            rect.clear();
        }
        for (int ix = 0; ix < nations.size(); ix++) {
            nations.get(ix).rect.clear();
        }
        // Nothing is drawn until both fonts exist.
        if (UiDraw.fontNormal != null && UiDraw.fontSmall != null) {
            int screenHeight = UiDraw.screenHeight;
            int width = panelWidth;
            float slideX = -(UiDraw.dp(12) + width);
            Transition panelTransition = transition;
            // slideX is the full slide distance, the panel width plus dp(12), to the left; the
            // same offset is given to applyClipRect so clipping follows the moving panel.
            int offsetX = Math.round(panelTransition.getProgress() * slideX);
            panelTransition.apply(batch, slideX, 0.0F);
            try {
                drawPanel(batch, screenHeight, offsetX);
            } finally {
                panelTransition.restore(batch);
            }
            String text = this.tooltipText;
            BaseActor actor = tooltip;
            // The tooltip actor takes the rectangle of the last showTooltip call this frame and is
            // hidden while closing or when nothing asked for one.
            if (text != null && !isClosing()) {
                ScreenRect rect = this.tooltipRect;
                actor.x = rect.x;
                actor.y = rect.y;
                actor.width = Math.max(1, rect.width);
                actor.height = Math.max(1, rect.height);
                actor.text = this.tooltipText;
                actor.visible = true;
                actor.setActive(true);
            } else {
                actor.visible = false;
                actor.setActive(false);
            }
        }
    }

    /** Recomputes the cached texts of an entry when its formation status or the player's gold changes. */
    public final void updateNationState(NationEntry entry, CountryState player, WarManager world) {
        if (player == null) {
            return;
        }
        // computeStatus gives the estimate; a stateHash of -1 means counting is not finished,
        // which leaves isFormed false.
        FormableManager.CountryEstimate estimate = FormableManager.getInstance().computeStatus(entry.nation, player);
        entry.regionInfo = estimate;
        long stateHash = estimate.stateHash;
        boolean counted = stateHash != -1L;
        entry.isFormed = counted;
        // Texts are rebuilt only when an input changed: hash, areas, government, counted state or
        // theme, since the tooltips embed theme colours.
        boolean changed = !(entry.dataCached && entry.cachedHash == stateHash
                && entry.cachedOwned == estimate.ownedArea && entry.cachedTotal == estimate.totalArea
                && entry.cachedFree == estimate.freeArea && entry.cachedForm == player.currentForm
                && entry.cachedCounted == counted && entry.cachedTheme == UiDraw.isDarkTheme());
        TerritoryInfo nation = entry.nation;
        if (changed) {
            FormableManager.CountryEstimate data = entry.regionInfo;
            entry.dataCached = true;
            entry.cachedHash = data.stateHash;
            entry.cachedOwned = data.ownedArea;
            entry.cachedTotal = data.totalArea;
            entry.cachedFree = data.freeArea;
            entry.cachedForm = player.currentForm;
            entry.cachedCounted = entry.isFormed;
            entry.cachedTheme = UiDraw.isDarkTheme();
            entry.requiredPercent = Math.round(data.requiredShare * 100.0F);
            // The owned percentage is floored, so 79.6% shows as 79; with the land requirement met
            // it shows at least the required percentage, and otherwise LayoutMath.clampBelow
            // bounds it from the required one.
            int ownedPercent = (int) Math.floor(data.ownedShare * 100.0F);
            entry.ownedPercent = data.landMet ? Math.max(ownedPercent, entry.requiredPercent)
                    : LayoutMath.clampBelow(entry.requiredPercent, 1, ownedPercent, 0);
            entry.lockedToLand = data.landMet;
            ArrayList<String> requiredGovernments = nation.requiredGovernments;
            entry.hasGovRequirement = requiredGovernments != null && !requiredGovernments.isEmpty();
            entry.governmentMatch = data.governmentMet;
            entry.shareText = entry.isFormed
                    ? LanguageManager.format("cgsformables_share_of", Integer.valueOf(entry.ownedPercent),
                    Integer.valueOf(entry.requiredPercent)) : "...";
            entry.landText = entry.isFormed
                    ? LanguageManager.format("cgsformables_req_land", Integer.valueOf(entry.ownedPercent),
                    Integer.valueOf(entry.requiredPercent)) : LanguageManager.translate("cgsformables_counting");
            String ownedArea = UiDraw.formatArea(data.ownedArea, data.areaScale);
            entry.territoryTooltip = LanguageManager.format("cgsformables_tt_territory", entry.requiredPercent,
                    entry.isFormed ? Tooltip.linkMarkup(ownedArea, entry.lockedToLand) : ownedArea,
                    UiDraw.formatArea(data.totalArea, data.areaScale));
            if (entry.hasGovRequirement) {
                ArrayList<String> governments = nation.requiredGovernments;
                String requiredNames;
                if (governments != null && !governments.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (int ix = 0; ix < nation.requiredGovernments.size(); ix++) {
                        String government = nation.requiredGovernments.get(ix);
                        if (government != null) {
                            // Each required government is shown by its localized name when it
                            // parses as a GovernmentForm (trimmed, upper-cased); other values are
                            // shown as written.
                            try {
                                government = GovernmentForm.valueOf(government.trim().toUpperCase(Locale.ROOT))
                                        .getLocalizedName();
                            } catch (RuntimeException ignored) {
                            }
                            if (builder.length() > 0) {
                                builder.append(", ");
                            }
                            builder.append(government);
                        }
                    }
                    requiredNames = builder.toString();
                } else {
                    requiredNames = LanguageManager.translate("cgsformables_any");
                }
                entry.govText = LanguageManager.format("cgsformables_req_gov", requiredNames);
                GovernmentForm currentForm = player.currentForm;
                entry.govTooltip = LanguageManager.format("cgsformables_tt_gov", requiredNames,
                        currentForm != null ? currentForm.getLocalizedName()
                                : LanguageManager.translate("cgsgovernmentmenu_none"));
            } else {
                entry.govText = null;
                entry.govTooltip = null;
            }
            int freeArea;
            String freeLandText;
            // Free land is reported only when counted, the land requirement is unmet and the free
            // area is positive.
            if (entry.isFormed && !entry.lockedToLand && (freeArea = data.freeArea) > 0) {
                freeLandText = LanguageManager.format("cgsformables_free_land",
                        UiDraw.formatArea(freeArea, data.areaScale));
            } else {
                freeLandText = null;
            }
            entry.freeLandText = freeLandText;
            entry.slotCount = 0;
            if (entry.isFormed && !entry.lockedToLand && world != null) {
                MapScreen screen = MapScreen.instance;
                // At most four holders are listed, matching the slot arrays; unknown ids are
                // skipped, so slotCount can be lower. Areas are read by source index, not slot
                // index.
                int holders = Math.min(4, data.holderIds.length);
                for (int ix = 0; ix < holders; ix++) {
                    NationInfo holder = world.getPlayerByColor(data.holderIds[ix]);
                    if (holder != null) {
                        int slot = entry.slotCount;
                        entry.slotCount = slot + 1;
                        entry.slotNations[slot] = holder.id;
                        entry.slotNames[slot] = holder.getDisplayName();
                        int flagId = screen != null ? screen.flagIdFor(holder.name)
                                : CountryFlagManager.getInstance().findFlagId(holder.tag, holder.color);
                        entry.slotIcons[slot] = flagId;
                        String note = UiDraw.formatArea(data.holderAreas[ix], data.areaScale);
                        entry.slotNotes[slot] = note;
                    }
                }
            }
        }
        long gold = player.gold;
        // Cost texts depend on gold and cost as well, so they are rebuilt when either changes even
        // if the territory data did not.
        if (changed || !entry.costCached || entry.cachedGold != gold || entry.cachedCost != estimate.cost) {
            FormableManager.CountryEstimate data = entry.regionInfo;
            entry.costCached = true;
            entry.cachedGold = gold;
            long cost = entry.cachedCost = data.cost;
            entry.costMatch = data.goldMet;
            // Formation needs the estimate's canForm and a finished count.
            entry.canAfford = data.canForm && entry.isFormed;
            entry.costText = LanguageManager.format("cgsformables_req_cost", UiDraw.formatGold(cost),
                    UiDraw.formatGold(gold));
            entry.costTooltip = LanguageManager.format("cgsformables_tt_cost", UiDraw.formatGold(data.cost),
                    Tooltip.linkMarkup(UiDraw.formatGold(gold), entry.costMatch));
            // The blocked reason names the first unmet requirement in the order land, government,
            // gold.
            if (!entry.canAfford && entry.isFormed) {
                if (!entry.lockedToLand) {
                    entry.blockedText = LanguageManager.format("cgsformables_need_land",
                            UiDraw.formatArea(data.missingArea, data.areaScale));
                } else if (!entry.governmentMatch) {
                    GovernmentForm currentForm = player.currentForm;
                    entry.blockedText = LanguageManager.format("cgsformables_block_gov",
                            currentForm != null ? currentForm.getLocalizedName()
                                    : LanguageManager.translate("cgsgovernmentmenu_none"));
                } else if (!entry.costMatch) {
                    entry.blockedText = LanguageManager.format("cgsformables_need_gold",
                            UiDraw.formatGold(Math.max(0L, data.cost - gold)));
                } else {
                    entry.blockedText = null;
                }
            } else {
                entry.blockedText = null;
            }
        }
        boolean canForm = entry.canAfford;
        // A change from the affordability recorded at the last sort marks the list for re-sorting.
        if (canForm != entry.wasEligible) {
            sortDirty = true;
        }
        // Affordable nations are recorded in the tracker by upper-cased, trimmed tag.
        if (canForm) {
            MapScreen screen = MapScreen.instance;
            if (screen != null) {
                String tag = nation.tag;
                FormableTracker tracker = screen.clipboardModel;
                if (tag != null) {
                    tracker.notifiedTags.add(tag.trim().toUpperCase(Locale.ROOT));
                }
            }
        }
    }

    /**
     * Draws one requirement block with a counting, check or cross icon and returns the y where the
     * next block starts. The hit rectangle leaves out the dp(6) padding, and its tooltip is
     * prefixed with a colour tag matching the icon.
     */
    public final int drawRequirementLines(SpriteBatch batch, int x, int y, int width, boolean met, boolean counting,
            WrappedText block, String tip, ScreenRect rect) {
        int iconId;
        if (counting) {
            iconId = ImageAssets.hourglassIcon;
        } else if (met) {
            iconId = ImageAssets.checkIcon;
        } else {
            iconId = ImageAssets.closeIcon;
        }
        Color color;
        if (counting) {
            color = UiDraw.mutedTextColor;
        } else if (met) {
            color = greenColor;
        } else {
            color = redColor;
        }
        drawTextBlock(batch, iconId, color, block, UiDraw.textColor, x, y);
        int height = measureTextBlock(block);
        if (rect != null) {
            rect.set(x, y, width, height - UiDraw.dp(6));
            if (tip != null && isButtonEnabled(rect)) {
                showTooltip(Tooltip.colorTag(color, iconId) + tip, rect);
            }
        }
        return height + y;
    }

    /** Keeps the given row at the screen position it had before the list changed. */
    public final void scrollIntoPosition(NationEntry entry) {
        if (entry != null && nations.contains(entry)) {
            layoutNations();
            // layoutNations runs first because rowY values change after a reorder; if the anchor
            // was 50 px below the list top and its new rowY is 400, the offset becomes 350.
            scrollOffset = entry.rowY - (anchorY - listRect.y);
            clampScroll();
        }
    }

    /**
     * Scrolls minimally so the selected row, with dp(4) margins, is inside the list.
     */
    public final void clampScrollToSelected() {
        NationEntry selected = this.selectedNation;
        if (selected != null) {
            ScreenRect list = listRect;
            if (list.height > 0) {
                int top = selected.rowY - UiDraw.dp(4);
                NationEntry current = this.selectedNation;
                int rowBottom = current.rowY + current.rowHeight;
                int bottom = UiDraw.dp(4) + rowBottom;
                float overflow = bottom - scrollOffset;
                int visibleHeight = list.height;
                // A row whose bottom passes the view is scrolled up to align its bottom, but never
                // past its top, so tall rows show their beginning.
                if (overflow > visibleHeight) {
                    scrollOffset = Math.min(top, bottom - visibleHeight);
                }
                float topF = top;
                // A row above the view is scrolled down to its top.
                if (topF - scrollOffset < 0.0F) {
                    scrollOffset = topF;
                }
                clampScroll();
            }
        }
    }

    public final void selectNation(NationEntry entry, boolean forceFocus, boolean animate) {
        if (entry == null) {
            return;
        }
        if (entry != this.selectedNation) {
            this.selectedNation = entry;
            selectedTag = entry.nation.tag;
            // Without animation the new row opens fully at once; with it, updateAnimation expands
            // it.
            if (!animate) {
                entry.animProgress = 1.0F;
            }
            CountryState player = getLocalPlayer();
            GameState game = GameState.instance;
            updateNationState(entry, player, game != null ? game.world : null);
            needsScroll = true;
            focusTimer = 0.0F;
        }
        // Focus is requested even when the row was already selected, so clicking it again can
        // recentre the map.
        focusPending = true;
        this.focusForced = forceFocus;
        refreshSelection();
    }

    public final void sortNations() {
        ArrayList<NationEntry> list = this.nations;
        Collections.sort(list, nationOrder);
        // Sorting puts affordable entries first, so eligibleCount counts a leading block;
        // wasEligible records the value updateNationState compares against.
        eligibleCount = 0;
        for (int ix = 0; ix < list.size(); ix++) {
            NationEntry entry = list.get(ix);
            entry.wasEligible = entry.canAfford;
            if (entry.wasEligible) {
                eligibleCount++;
            }
        }
        sortDirty = false;
    }

    /**
     * Only the last call in a frame takes effect, since draw shows a single tooltip.
     */
    public final void showTooltip(String text, ScreenRect rect) {
        if (text == null) {
            return;
        }
        this.tooltipText = text;
        int x = rect.x;
        int y = rect.y;
        int width = rect.width;
        int height = rect.height;
        tooltipRect.set(x, y, width, height);
    }

    /** Forms the nation, asking for confirmation first when the confirm dialog is available. */
    public final void tryOpenNation(final NationEntry entry) {
        if (entry == null) {
            return;
        }
        MapScreen screen = MapScreen.instance;
        if (screen != null) {
            ConfirmDialog dialog = screen.board;
            // Nothing happens while the confirm dialog is already active.
            if (dialog != null && dialog.active) {
                return;
            }
        }
        // Only counted entries can be formed, and only when no earlier formation is still pending.
        if (entry.isFormed && pendingTag == null) {
            // An entry that cannot be afforded plays the denied sound and shows its blocked reason
            // as a toast, when there is one.
            if (!entry.canAfford) {
                playSound(SoundManager.SoundEffect.DENIED);
                String reason = entry.blockedText;
                MapScreen toastScreen = MapScreen.instance;
                if (toastScreen != null && reason != null && !reason.isEmpty()) {
                    toastScreen.showToast(reason);
                }
                return;
            }
            if (screen != null && screen.board != null) {
                CountryState player = getLocalPlayer();
                NationRow model = confirmModel;
                MapScreen current = MapScreen.instance;
                // The dialog content shows the player's flag and name going to the nation's flag
                // and name; a missing player gives flag -1 and an empty name.
                model.fromFlag = player != null && current != null ? current.flagIdFor(player.getName()) : -1;
                model.fromName = player != null ? player.getLocalizedName() : "";
                model.toFlag = entry.flagId;
                model.toName = entry.name;
                pendingNation = entry;
                ConfirmDialog dialog = screen.board;
                dialog.ensureInitialized();
                dialog.dismissible = false;
                ConfirmDialog sized = screen.board;
                sized.ensureInitialized();
                sized.maxWidth = 550;
                ConfirmDialog iconed = screen.board;
                int iconId = ImageAssets.flagIcon;
                iconed.ensureInitialized();
                iconed.iconId = iconId;
                ConfirmDialog colored = screen.board;
                Color accent = UiDraw.accentColor;
                colored.ensureInitialized();
                colored.accentColor.set(accent);
                ConfirmDialog withContent = screen.board;
                withContent.ensureInitialized();
                withContent.content = model;
                ConfirmDialog withCondition = screen.board;
                withCondition.ensureInitialized();
                // The confirm button depends on confirmCondition, so it follows affordability
                // while the dialog is open.
                withCondition.condition = confirmCondition;
                confirmOpenedAt = System.currentTimeMillis();
                ConfirmDialog shownDialog = screen.board;
                String title = LanguageManager.translate("cgsformables_confirm_title");
                String name = entry.name;
                FormableManager.CountryEstimate estimate = entry.regionInfo;
                shownDialog.show(title,
                        LanguageManager.format("cgsformables_confirm_desc", name,
                                UiDraw.formatGold(estimate != null ? estimate.cost : 0L)),
                        LanguageManager.translate("cgsformables_form"), LanguageManager.translate("btn_cancel"),
                        new Runnable() {
                            @Override
                            public final void run() {
                                FormablesPanel.this.submitForm(entry);
                            }
                        }, null);
                // confirmOpen disables panel hover and the close button until updateAnimation sees
                // the dialog close.
                confirmOpen = true;
                return;
            }
            // Without a dialog the formation is submitted at once.
            submitForm(entry);
        }
    }

    @Override
    public final boolean containsPoint(int x, int y) {
        // Input hits the panel as a full-height strip from x 0 to panelWidth.
        return visible && x >= 0 && x <= panelWidth && y >= 0 && y <= UiDraw.screenHeight;
    }

    @Override
    public final boolean isPopup() {
        return true;
    }

    @Override
    public final boolean onScroll(float amount) {
        if (!visible) {
            return false;
        }
        if (!containsPoint(Budget.volatileCounterI, Budget.volatileCounterJ)) {
            return false;
        }
        if (maxScroll > 0.0F) {
            float offset = this.scrollOffset;
            // Each scroll unit moves max(dp(48), three large lines); scrolling also stops flings
            // and the auto-scroll. Events over the panel are consumed even when nothing can
            // scroll.
            this.scrollOffset = amount * Math.max(UiDraw.dp(48), getLargeLineHeight() * 3) + offset;
            scrollVelocity = 0.0F;
            needsScroll = false;
            clampScroll();
        }
        return true;
    }

    /**
     * Per-nation row state: layout, animation, the last estimate, cached display texts and the
     * inputs they were built from.
     */
    public static final class NationEntry {
        /**
         * The cached fields record the inputs the current texts were built from; updateNationState
         * compares them to decide whether to rebuild.
         */
        public GovernmentForm cachedForm;
        public boolean cachedCounted;
        public boolean dataCached;
        public boolean costCached;
        public boolean cachedTheme;
        /**
         * Content-relative top and total height of the row, set by layoutNations.
         */
        public int rowY;
        public int rowHeight;
        /**
         * Expansion from 0 (collapsed) to 1 (fully open).
         */
        public float animProgress;
        public int shareWidth;
        public int nameMaxWidth;
        public String lastShareText;
        public boolean nameWrapped;
        /**
         * Territory bounding box in map cells, copied from a SpanMask by updateSpan.
         */
        public int spanX;
        public int spanY;
        public int spanWidth;
        public int spanHeight;
        public FormableManager.CountryEstimate regionInfo;
        /**
         * Set by updateNationState when the estimate's stateHash is not -1, i.e. counting has
         * finished.
         */
        public boolean isFormed;
        /**
         * Affordability at the last sort; a difference triggers re-sorting.
         */
        public boolean wasEligible;
        public int ownedPercent;
        public int requiredPercent;
        public boolean lockedToLand;
        public boolean hasGovRequirement;
        public boolean governmentMatch;
        public boolean costMatch;
        public boolean canAfford;
        public String territoryTooltip;
        public String govText;
        public String govTooltip;
        public String costTooltip;
        public String freeLandText;
        public String blockedText;
        /**
         * Number of filled holder slots, at most 4.
         */
        public int slotCount;
        public String name = "";
        public int flagId = -1;
        public String shareText = "";
        public String landText = "";
        public String costText = "";
        public final int[] slotNations = new int[4];
        public final int[] slotIcons = new int[4];
        public final String[] slotNames = new String[4];
        public final String[] slotNotes = new String[4];
        /**
         * Initial values that no real input is expected to match, alongside dataCached and
         * costCached starting false.
         */
        public long cachedHash = Long.MIN_VALUE;
        public long cachedGold = Long.MIN_VALUE;
        public long cachedCost = Long.MIN_VALUE;
        public int cachedOwned = -1;
        public int cachedTotal = -1;
        public int cachedFree = -1;
        public final ScreenRect rect = new ScreenRect();
        public int spanSerial = -1;
        public final CachedLabel nameLabel = new CachedLabel();
        public final WrappedText nameLines = new WrappedText(2);
        public final WrappedText landLines = new WrappedText(2);
        public final WrappedText govLines = new WrappedText(2);
        public final WrappedText costLines = new WrappedText(2);
        public final WrappedText freeLandLines = new WrappedText(2);
        public final WrappedText blockedLines = new WrappedText(2);
        public final CachedLabel[] slotLabels = {new CachedLabel(), new CachedLabel(), new CachedLabel(),
                new CachedLabel()};
        public final TerritoryInfo nation;

        public NationEntry(TerritoryInfo nation) {
            this.nation = nation;
        }
    }

    /**
     * Integer screen rectangle used for layout and hit testing.
     */
    public static final class ScreenRect {
        public int x;
        public int y;
        public int width;
        public int height;

        /**
         * A zero size makes contains false, which is how hit areas are switched off between
         * frames.
         */
        public final void clear() {
            width = 0;
            height = 0;
        }

        /**
         * Edges count as inside; empty rectangles never contain a point.
         */
        public final boolean contains(int pointX, int pointY) {
            int w = width;
            if (w > 0) {
                int h = height;
                if (h > 0) {
                    int left = x;
                    if (pointX >= left && pointX <= left + w) {
                        int top = y;
                        if (pointY >= top && pointY <= top + h) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public final void set(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /** Word-wraps a text into a fixed number of lines; the last line is ellipsized. */
    public static final class WrappedText {
        public String source;
        public BitmapFont font;
        public int lineCount;
        public int width = -1;
        public final String[] lines;

        public WrappedText(int maxLines) {
            lines = new String[maxLines];
        }

        /**
         * Splits text into at most lines.length lines of at most maxWidth pixels, ellipsizing the
         * remainder into the last line. A null font or text empties the block, which callers use
         * for optional sections.
         */
        public final void wrap(int maxWidth, BitmapFont font, String text) {
            int start = 0;
            if (font != null && text != null) {
                // Text is compared by reference, so an equal but new String wraps again.
                if (text == source && maxWidth == width && font == this.font) {
                    return;
                }
                source = text;
                width = maxWidth;
                this.font = font;
                lineCount = 0;
                int length = text.length();
                String[] output;
                int lastLine;
                while (true) {
                    int count = lineCount;
                    output = lines;
                    if (count >= output.length) {
                        return;
                    }
                    // Leading spaces are skipped; text that runs out before the last line leaves
                    // fewer lines.
                    for (; start < length && text.charAt(start) == ' '; start++) {
                    }
                    if (start >= length) {
                        return;
                    }
                    lastLine = lineCount;
                    // The final line gets all remaining text, shortened by UiDraw.ellipsize.
                    if (lastLine == output.length - 1) {
                        break;
                    }
                    int end = text.length();
                    GlyphLayout layout = UiDraw.glyphLayout;
                    layout.setText(font, text.substring(start, end));
                    float restWidth = layout.width;
                    float limit = maxWidth;
                    if (!(restWidth <= limit)) {
                        // Binary search for the longest prefix that fits, then break at the last space.
                        int low = start + 1;
                        while (low < end) {
                            // low is the end of the longest prefix known to fit and end the
                            // shortest known not to; the middle rounds up, so the loop always
                            // narrows.
                            int middle = low + end + 1 >>> 1;
                            GlyphLayout probe = UiDraw.glyphLayout;
                            probe.setText(font, text.substring(start, middle));
                            if (probe.width <= limit) {
                                low = middle;
                                continue;
                            }
                            middle--;
                            end = middle;
                        }
                        // A break inside a word moves back to the last space; a word with no
                        // earlier space is cut at low, so each line takes at least one character.
                        if (text.charAt(low) != ' ') {
                            end = text.lastIndexOf(32, low - 1);
                            if (end <= start) {
                                end = low;
                            }
                        } else {
                            end = low;
                        }
                    }
                    // The line is trimmed, and the next starts at the break, whose leading spaces
                    // are skipped.
                    output[lineCount++] = text.substring(start, end).trim();
                    start = end;
                }
                lineCount = lastLine + 1;
                output[lastLine] = UiDraw.ellipsize(font, text.substring(start), Math.max(1, maxWidth));
                return;
            }
            // Missing text or font resets the cache and leaves no lines.
            source = null;
            lineCount = 0;
        }
    }

    /** Single ellipsized line, recomputed only when text, width or font change. */
    public static final class CachedLabel {
        public String source;
        public BitmapFont font;
        public int width = -1;
        public String result = "";

        public final String ellipsize(int maxWidth, BitmapFont font, String text) {
            if (text != null && font != null) {
                // Text is compared by reference; a null text or font returns an empty string and
                // keeps the old cache.
                if (text != source || maxWidth != width || font != this.font) {
                    source = text;
                    width = maxWidth;
                    this.font = font;
                    result = UiDraw.ellipsize(font, text, Math.max(1, maxWidth));
                }
                return result;
            }
            return "";
        }
    }

    /** Confirm dialog content: current flag, arrow and the flag of the nation to form. */
    public static final class NationRow implements ConfirmDialog.DialogContent {
        public int fromFlag = -1;
        public int toFlag = -1;
        public String fromName = "";
        public String toName = "";
        public final WrappedText fromLines = new WrappedText(2);
        public final WrappedText toLines = new WrappedText(2);
        public final Color textColor = new Color();

        /**
         * Draws a flag fitted and centred in the box with a dp(2) outline, both at the given
         * alpha; unlike drawFlag, an unusable flag draws nothing.
         */
        public static void drawBadge(SpriteBatch batch, int flagId, int x, int y, int width, int height, float alpha) {
            LazyTexture flag = flagId >= 0 ? ImageManager.getImage(flagId) : null;
            if (flag != null) {
                flag.ensureLoaded();
                if (flag.width > 0) {
                    flag.ensureLoaded();
                    if (flag.height > 0) {
                        flag.ensureLoaded();
                        float scaleX = (float) width / flag.width;
                        flag.ensureLoaded();
                        float scale = Math.min(scaleX, (float) height / flag.height);
                        flag.ensureLoaded();
                        int drawWidth = Math.max(1, Math.round(flag.width * scale));
                        flag.ensureLoaded();
                        int drawHeight = MathUtil.scaleAtLeast(flag.height, scale, 1);
                        int drawX = Align.centerIn(width, drawWidth, 2, x);
                        int drawY = Align.centerIn(height, drawHeight, 2, y);
                        int border = Math.max(1, UiDraw.dp(2));
                        Color outline = UiDraw.outlineColor;
                        batch.setColor(outline.r, outline.g, outline.b, alpha);
                        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
                        int doubleBorder = border * 2;
                        pixel.draw(batch, drawX - border, drawY - border, drawWidth + doubleBorder,
                                drawHeight + doubleBorder);
                        batch.setColor(1.0F, 1.0F, 1.0F, alpha);
                        flag.draw(batch, drawX, drawY, drawWidth, drawHeight);
                        batch.setColor(Color.WHITE);
                    }
                }
            }
        }

        @Override
        public final void update(float delta) {
        }

        @Override
        public final void drawContent(float alpha, int x, int y, int width, SpriteBatch batch) {
            // The source flag is centred on the left quarter and the target flag on the right
            // quarter, with an arrow between them.
            int flagHeight = UiDraw.dp(48);
            int flagWidth = flagHeight * 3 / 2;
            int arrowSize = UiDraw.dp(26);
            int half = width / 2;
            int quarter = half / 2;
            int leftCenter = x + quarter;
            int from = fromFlag;
            int halfFlag = flagWidth / 2;
            drawBadge(batch, from, leftCenter - halfFlag, y, flagWidth, flagHeight, alpha);
            Color muted = UiDraw.mutedTextColor;
            batch.setColor(UiDraw.iconTintAlpha(ImageAssets.chevronRightIcon, muted, alpha));
            ImageManager.getImage(ImageAssets.chevronRightIcon).draw(batch, x + half - arrowSize / 2,
                    Align.centerIn(flagHeight, arrowSize, 2, y), arrowSize, arrowSize);
            batch.setColor(Color.WHITE);
            int to = toFlag;
            int rightCenter = x + width - quarter;
            drawBadge(batch, to, rightCenter - halfFlag, y, flagWidth, flagHeight, alpha);
            // The names are wrapped under each flag in half-width columns, muted for the current
            // name and in the normal text colour for the target.
            layoutTexts(width);
            int lineHeight = getSmallLineHeight();
            int textTop = UiDraw.dp(8) + (y + flagHeight);
            Color color = textColor;
            color.set(muted.r, muted.g, muted.b, alpha);
            for (int ix = 0; ix < fromLines.lineCount; ix++) {
                String line = fromLines.lines[ix];
                UiDraw.drawSmallTextCentered(leftCenter, lineHeight / 2 + (ix * lineHeight + textTop), color, batch,
                        line);
            }
            Color primary = UiDraw.textColor;
            color.set(primary.r, primary.g, primary.b, alpha);
            for (int ix = 0; ix < toLines.lineCount; ix++) {
                String line = toLines.lines[ix];
                UiDraw.drawSmallTextCentered(rightCenter, lineHeight / 2 + (ix * lineHeight + textTop), color, batch,
                        line);
            }
        }

        /**
         * Each name column is half the width minus dp(40) and a gap, matching its flag's half of
         * the dialog.
         */
        public final void layoutTexts(int width) {
            int padding = UiDraw.dp(40);
            int lineWidth = MathUtil.reduceByGap(12, width / 2, padding);
            fromLines.wrap(lineWidth, UiDraw.fontSmall, fromName);
            toLines.wrap(lineWidth, UiDraw.fontSmall, toName);
        }

        @Override
        public final int measureHeight(int width, int maxHeight) {
            // Height is the flag, dp(8) and the taller name column (at least one line), capped at
            // maxHeight.
            layoutTexts(width);
            int lines = Math.max(1, Math.max(fromLines.lineCount, toLines.lineCount));
            int flagHeight = UiDraw.dp(48);
            int top = UiDraw.dp(8) + flagHeight;
            return Math.min(maxHeight, getSmallLineHeight() * lines + top);
        }
    }

    /** A move during a press: the pressed child no longer counts as tapped (the press point stays). */
    public final void markDragged() {
        if (pressedChild != null) {
            pressedChild.smooth = false;
            pressedChild = null;
        }
    }
}
