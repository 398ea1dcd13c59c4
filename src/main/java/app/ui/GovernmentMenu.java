/*
 * Slide-out side panel for the player country's government, with two views. The main view shows a
 * support donut chart, a ranked support legend, tolerance and pressure rows, the current form's
 * effects and the action buttons. The course-selection view lists every form by support. Each
 * frame, updateAnimation places the buttons from the scroll offset and from the same height
 * helpers that updateScrollLimit sums, then drawContent paints everything inside scissor clips.
 * The touch handlers share the scroll, slider and pressed-child fields, and an active confirm
 * dialog takes every touch first. Player choices are never applied here; they are forwarded as
 * GovernmentAction objects to the listener.
 */
package app.ui;

import app.core.AppSupport;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.util.Numbers;
import app.core.Layout;
import app.editor.AppTextHelper;
import app.editor.GovernmentActionForwarder;
import app.editor.UiKit;
import app.editor2.GovernmentDesignScreen;
import app.effects.Transition;
import app.game.SoundManager;
import app.game.TouchRouter;
import com.badlogic.gdx.InputProcessor;
import app.util.MathUtil;
import app.render2.TextEllipsizer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import app.core.Align;
import app.util.ParcelZipUtil;
import com.badlogic.gdx.backends.android.w_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ui.cell.BaseActor;
import ui.cell.Button;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentAspects;
import ru.nortarex.david.cgs.game.GovernmentDesign;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.PlayerFormUtils;
import ru.nortarex.david.cgs.game.actions.GovernmentAction;
import ru.nortarex.david.cgs.menus.MainMenu;

public final class GovernmentMenu extends Panel {

    /**
     * Panel this menu docks against: updateOpenProgress puts the menu's right edge on its left
     * edge and copies its height; while null, position and size are left alone.
     */
    public AnchorPanel parentPanel;
    /**
     * Receives every GovernmentAction built here; when null, the hold, propaganda and set-course
     * clicks only change local state.
     */
    public GovernmentActionForwarder listener;

    /**
     * When true, the main view shows the percentage slider, its cost line and the confirm button,
     * and both layout and scroll limit grow to hold them.
     */
    public boolean propagandaMode = false;
    /**
     * Holds GovernmentForm values, not buttons, in the order the course rows are shown;
     * drawContent pairs children entry i with entry i - 1 here.
     */
    public final ArrayList courseButtons = new ArrayList<>();

    // --- Propaganda State ---
    public int propagandaPercent = 10;
    /**
     * Set by a press on the slider and cleared by the next touch-up; while set, drags change
     * propagandaPercent (default 10) instead of scrolling.
     */
    public boolean draggingSlider = false;

    /**
     * Only setCourseSelection should change this, because that method also rebuilds children to
     * match the view.
     */
    public boolean selectingCourse = false;
    /**
     * Shape renderer for the donut chart, shared by all instances and created on the first draw of
     * the main view.
     */
    public static ShapeRenderer pieChart_;

    // --- Confirm dialog ---
    public final ModalScreen confirmDialog = new ModalScreen();

    // --- Scroll + drag ---
    public float scrollOffset = 0;
    /**
     * Largest allowed scrollOffset, recomputed by updateScrollLimit; zero when everything fits,
     * which also hides the scrollbar.
     */
    public float maxScroll = 0;
    /**
     * Fling speed in design units per second, set from drag movement and decayed each frame in
     * updateAnimation.
     */
    public float scrollVelocity = 0;
    public boolean draggingScroll = false;
    /**
     * Drag anchors captured in pressAt: the start point for scrolling and the tap-slop check, and
     * the last y for velocity.
     */
    public float touchStartY = 0, touchStartX = 0, scrollStartOffset = 0, lastTouchY = 0;

    public static GovernmentMenu instance;

    /**
     * Creates the single shared menu on the first call and returns that same object afterwards.
     */
    public static GovernmentMenu getInstance() {
        if (instance == null) instance = new GovernmentMenu();
        return instance;
    }

    /** The shared menu if one was created, else null (does not create it). */
    public static GovernmentMenu instance() {
        return instance;
    }

    public final int menuWidth = UiKit.scale(480);

    /**
     * Slide fraction from 0 (hidden) to 1 (fully open); the panel width is menuWidth times this.
     */
    public float openProgress = 0;
    /**
     * Requested visibility: visible stays true while openProgress runs back to 0, so the panel can
     * slide out before it is really hidden.
     */
    public boolean visible2 = false;


    /**
     * Strip reserved at the panel bottom for the back button; the scrollable content area is the
     * panel height minus this.
     */
    public final int backButtonHeight = UiKit.scale(56);

    public final Button backButton;
    public final Button changeCourseButton;
    public final Button holdCourseButton;
    public final Button propagandaButton;
    public final Button confirmPropagandaButton;
    public final Button designButton;
    public final Button reformButton;
    public final Button revolutionButton;

    public GovernmentMenu() {

        // The panel starts 110 scaled units from the top and fills the rest of the design height;
        // buttons other than back get y 0 here because updateAnimation positions them every frame.
        int MENU_WIDTH = menuWidth;
        int menuHeight = UiKit.designHeight - UiKit.scale(110);
        int MENU_Y = UiKit.scale(110);

        ArrayList<BaseActor> initialList = new ArrayList<>();

        int pad = UiKit.scale(24);
        int bw = MENU_WIDTH - (pad * 2);
        int rowHeight = UiKit.scale(48);

        // Back button sits at the panel bottom and leaves course selection first, hiding the menu
        // only from the main view; the English word is used when no translation exists.
        backButton = new Button(pad, menuHeight - backButtonHeight, bw, backButtonHeight,
            LanguageManager.translate("back") != null ? LanguageManager.translate("back") : "Back",
            UiKit.buttonFill, UiKit.textColor, new Runnable() {
                @Override
                public final void run() { if (selectingCourse) setCourseSelection(false); else setVisible(false); }
            }
        );
        initialList.add(backButton);

        String changeCourse = LanguageManager.translate("cgsgovernmentmenu_txtchange");
        String holdCourse = LanguageManager.translate("cgsgovernmentmenu_txthold");
        String propaganda = LanguageManager.translate("cgsgovernmentmenu_txtpropaganda");
        String reform = LanguageManager.translate("cgsgovernmentmenu_txtreform");
        String revolution = LanguageManager.translate("cgsgovernmentmenu_txtrevolution");

        changeCourseButton = new Button(pad, 0, bw, rowHeight, changeCourse, UiKit.buttonFill, UiKit.textColor, new Runnable() {
            @Override
            public final void run() { setCourseSelection(true); }
        });
        initialList.add(changeCourseButton);

        // Starts with the off label and fill; drawContent replaces text2 and fillColor every frame
        // from country.holdCourse.
        holdCourseButton = new Button(pad, 0, bw, rowHeight, AppTextHelper.format("cgsgovernmentmenu_off", Align.normalizeLabel(holdCourse)), Color.valueOf("ef4444ff"), Color.WHITE, new Runnable() {
            @Override
            public final void run() {
                CountryState playerCountry = GameState.getInstance().playerCountry;
                if (playerCountry == null || listener == null) return;
                // Only forwards the request; the on/off state shown comes back through
                // country.holdCourse.
                listener.forward(new GovernmentAction(0, playerCountry.getName(), GovernmentAction.ActionType.HOLD_COURSE));
            }
        }
        );
        initialList.add(this.holdCourseButton);

        propagandaButton = new Button(pad, 0, bw, rowHeight, propaganda, UiKit.buttonFill, UiKit.textColor, new Runnable() {
            // Toggles the slider and recomputes the scroll limit at once so the added rows are
            // reachable.
            @Override
            public final void run() { propagandaMode = !propagandaMode; updateScrollLimit(); }
        });
        initialList.add(this.propagandaButton);

        String confirmProp = LanguageManager.translate("cgsgovernmentmenu_confirmpropaganda");
        confirmPropagandaButton = new Button(pad, 0, bw, rowHeight, confirmProp, UiKit.highlightColor, Color.WHITE, new Runnable() {
            @Override
            public final void run() {
                CountryState playerCountry = GameState.getInstance().playerCountry;
                // Propaganda needs a target course; without one the click is ignored.
                if (playerCountry == null || playerCountry.targetCourse == null) return;
                // The diplomacy cost is 5 per percent, and the gold cost is that percent of 0.24
                // times the population. At 10% and 1,000,000 people that is 50 points and 24,000
                // gold. If either resource is short, the denied sound plays and nothing is sent.
                long cost = (long) (propagandaPercent * 5);
                long gold = (long) ((playerCountry.getTotalPopulation() * 0.24f) * (propagandaPercent / 100f));
                if (playerCountry.getDiplomacyPoints() < cost || playerCountry.gold < gold) { SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED); return; }
                if (listener != null) listener.forward(new GovernmentAction(0, playerCountry.getName(), GovernmentAction.ActionType.PROPAGANDA, propagandaPercent));
                // Leaves propaganda mode even when no listener is set.
                propagandaMode = false; updateScrollLimit();
            }
        }
        );
        // Hidden and disabled until propagandaMode; updateAnimation switches both flags along with
        // the mode.
        confirmPropagandaButton.visible = false; confirmPropagandaButton.enabled = false;
        initialList.add(this.confirmPropagandaButton);

        designButton = new Button(pad, 0, bw, rowHeight, LanguageManager.translate("gov_design_create_btn"), UiKit.buttonFill, UiKit.textColor, new Runnable() {
            @Override
            public final void run() {
                // Opening the designer needs the router's root layer to be the MainMenu with a
                // design screen and a player country; any gap ends the click silently.
                TouchRouter router = UiKit.touchRouter;
                if (router == null) return;
                Panel root = router.rootLayer;
                if (!(root instanceof MainMenu)) return;
                MainMenu mainMenu = (MainMenu) root;
                GameState gameState = GameState.getInstance();
                CountryState playerCountry = gameState.playerCountry;
                if (playerCountry == null) return;
                GovernmentDesignScreen screen = mainMenu.governmentDesignScreen;
                if (screen == null) return;

                GovernmentDesign design;
                // A form the player already owns is edited; otherwise a new design is created.
                if (PlayerFormUtils.isOwnedPlayerForm(playerCountry, playerCountry.currentForm)) {
                    design = GovernmentDesign.of(playerCountry.currentForm);
                } else {
                    // new design starts from the current regime, democracy when there is none
                    design = new GovernmentDesign();
                    GovernmentForm currentForm = playerCountry.currentForm;
                    GovernmentForm.Regime regime;
                    if (currentForm == null || (regime = currentForm.regime) == null) {
                        regime = GovernmentForm.Regime.DEMOCRACY;
                    }
                    design.regime = regime.name();
                    design.colorHex = PlayerFormUtils.defaultColorHex(null, regime);
                }

                // The callback is given the main menu, game state and country, and is stored as
                // the screen's onSave.
                ImageDialogHelper callback = new ImageDialogHelper(mainMenu, gameState, playerCountry);
                screen.game = playerCountry;
                screen.host = callback;
                // The screen receives design.copy(), with a fresh design as fallback, and a
                // missing color is filled from the first palette entry.
                GovernmentDesign editCopy = design != null ? design.copy() : new GovernmentDesign();
                screen.design = editCopy;
                if (editCopy.colorHex == null) {
                    editCopy.colorHex = GovernmentDesignScreen.colorHexes[0];
                }
                // Resets the designer's scroll, tab, drag, selection and hover state so each
                // opening starts fresh, and requests a new layout.
                screen.mouseX = screen.mouseY = -1;
                screen.scrollOffset = 0f;
                screen.scrollTarget = 0f;
                screen.pressedRegion = 0;
                screen.dragScrolling = false;
                screen.dragCandidate = false;
                screen.reset();
                screen.tooltip = null;
                screen.dragStartScroll = 0f;
                screen.hoveredRegion = 0;
                screen.open = true;

                Transition transition = screen.inputBlocker;
                transition.mode = Transition.Mode.RISE;
                transition.restart();

                // The current input processor is remembered as previousInput unless it is already
                // the design screen, so a repeated click cannot store the screen as its own
                // predecessor; input then goes to the screen.
                w_2 input = AppSupport.inputHandler;
                InputProcessor current = input.getInputProcessor();
                if (current != screen) {
                    screen.savedInputProcessor = current;
                }
                input.setInputProcessor(screen);
                SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
            }
        }
        );
        designButton.icon = ImageAssets.paletteIcon;
        designButton.wrapping = true;
        initialList.add(this.designButton);

        reformButton = new Button(pad, 0, bw, rowHeight, reform, UiKit.buttonFill, UiKit.textColor, new Runnable() {
            @Override
            public final void run() {
                CountryState playerCountry = GameState.getInstance().playerCountry;
                if (playerCountry == null || playerCountry.targetCourse == null) return;
                confirmDialog.onSelect = new ReformConfirmAction(GovernmentMenu.this, playerCountry);
                confirmDialog.open(ModalScreen.ModalType.REFORM);
            }
        }
        );
        initialList.add(this.reformButton);

        revolutionButton = new Button(pad, 0, bw, rowHeight, revolution, UiKit.buttonFill, UiKit.textColor, new Runnable() {
            @Override
            public final void run() {
                CountryState playerCountry = GameState.getInstance().playerCountry;
                if (playerCountry == null || playerCountry.targetCourse == null) return;
                confirmDialog.onSelect = new RevolutionConfirmAction(GovernmentMenu.this, playerCountry);
                confirmDialog.open(ModalScreen.ModalType.REVOLUTION);
            }
        }
        );
        initialList.add(revolutionButton);

        // Replaces the constructor labels with icon-prefixed texts; the design button's icon is
        // set separately through designButton.icon.
        changeCourseButton.text = TooltipHelpers.iconPrefix(ImageAssets.autorenewIcon) + LanguageManager.translate("gov_tt_change_course");
        holdCourseButton.text = TooltipHelpers.iconPrefixColored(UiKit.iconColor, ImageAssets.shieldIcon) + LanguageManager.translate("gov_tt_hold_course");
        propagandaButton.text = TooltipHelpers.iconPrefix(ImageAssets.campaignIcon) + LanguageManager.translate("gov_tt_propaganda");
        confirmPropagandaButton.text = TooltipHelpers.iconPrefix(ImageAssets.campaignIcon) + LanguageManager.translate("gov_tt_propaganda_confirm");
        designButton.text = LanguageManager.translate("gov_tt_design");
        reformButton.text = TooltipHelpers.iconPrefix(ImageAssets.constructionIcon) + LanguageManager.translate("gov_tt_reform");
        revolutionButton.text = TooltipHelpers.iconPrefix(ImageAssets.fireIcon) + LanguageManager.translate("gov_tt_revolution");

        // initialList starts with backButton, the same order setCourseSelection keeps; loops over
        // children start at index 1 to skip it.
        openPanel(0, MENU_Y, MENU_WIDTH, menuHeight, initialList, false, true);

        transition.mode = Transition.Mode.RISE;

        // Starts closed; setVisible(true) opens it.
        visible2 = false;
    }

    @Override
    public final void setVisible(boolean visible) {
        // Opening sets the target flag, shows the panel, resets to the main view and recomputes
        // the scroll limit, and updateOpenProgress(0) applies the current width at once. Closing
        // only clears visible2; updateOpenProgress hides the panel when the slide-out reaches 0.
        if (visible) { visible2 = true; super.setVisible(true); setCourseSelection(false); updateScrollLimit(); updateOpenProgress(0); }
        else { visible2 = false; }
    }

    @Override
    public final void updateAnimation(float delta) {
        if (this.visible) {
            // Recomputed every frame because the content height depends on live country state such
            // as the target course.
            updateScrollLimit();
            super.updateAnimation(delta);

            if (confirmDialog.active) {
                ModalScreen dialog = confirmDialog;
                dialog.panel.freeze();

                int mouseX = AppSupport.inputHandler.getX();
                int mouseY = AppSupport.inputHandler.getY();

                // hoverIndex is 0 over the first dialog button, 1 over the second, and -1
                // elsewhere.
                if (dialog.active) {
                    dialog.hoverIndex = -1;
                    if (mouseX >= dialog.firstX && mouseX <= dialog.firstX + dialog.buttonWidth && mouseY >= dialog.firstY && mouseY <= dialog.firstY + dialog.buttonHeight) dialog.hoverIndex = 0;
                    else if (mouseX >= dialog.secondX && mouseX <= dialog.secondX + dialog.buttonWidth && mouseY >= dialog.secondY && mouseY <= dialog.secondY + dialog.buttonHeight) dialog.hoverIndex = 1;
                }
            }

            // When no drag is active, the fling moves the offset by velocity times delta, clamps
            // it to [0, maxScroll] and keeps 92% of the velocity per frame. Below 0.5 the velocity
            // snaps to 0. Example: 300 at 60 fps moves 5 units, then the velocity drops to 276.
            if (!this.draggingScroll) {
                if (Math.abs(this.scrollVelocity) > 0.5f) {
                    this.scrollOffset += this.scrollVelocity * delta;
                    this.scrollOffset = Math.max(0, Math.min(this.maxScroll, this.scrollOffset));
                    this.scrollVelocity *= 0.92f;
                } else {
                    this.scrollVelocity = 0;
                }
            }

            int xPos = this.x;
            int yPos = this.y;

            int rowH = UiKit.scale(44);
            int headerHeight = UiKit.scale(32);
            int spacing = UiKit.scale(8);
            int scrollY = (int) this.scrollOffset;
            // Content is shifted up by the scroll offset; the back button ignores it and stays
            // pinned.
            int actualY = yPos - scrollY;
            int pad = UiKit.scale(24);
            int bw = menuWidth - (pad * 2);

            if (this.selectingCourse) {
                // Course rows start one row below the header and stack every rowH + spacing;
                // children index 0 is the back button, so the loop starts at 1.
                int curY = actualY + headerHeight + rowH;
                ArrayList children = this.children;
                for (int i = 1; i < children.size(); ++i) {
                    BaseActor btn = (BaseActor) children.get(i);
                    btn.x = xPos + pad; btn.width = bw; btn.y = curY; btn.height = rowH;
                    curY += rowH + spacing;
                }
                backButton.y = (yPos + this.height) - backButtonHeight; backButton.x = xPos + pad; backButton.width = bw;
            } else {
                // Main buttons come after the header, the chart block and the info block, using
                // the same height helpers as updateScrollLimit so the layout and the scroll range
                // agree.
                int curY = Numbers.stackOffset(44, headerHeight, actualY);
                curY += getChartHeight();
                curY += getInfoHeight();
                int step = spacing + rowH;

                changeCourseButton.x = xPos + pad; changeCourseButton.width = bw; changeCourseButton.y = curY; changeCourseButton.height = rowH; curY += step;
                holdCourseButton.x = xPos + pad; holdCourseButton.width = bw; holdCourseButton.y = curY; holdCourseButton.height = rowH; curY += step;
                propagandaButton.x = xPos + pad; propagandaButton.width = bw; propagandaButton.y = curY; propagandaButton.height = rowH; curY += step;

                if (this.propagandaMode) {
                    // The confirm button sits 50 scaled units below propaganda. This leaves room
                    // for the slider, drawn at the propaganda button's bottom plus 8, and for the
                    // cost label, drawn 12 above confirm.
                    int confirmY = UiKit.scale(50) + curY;
                    confirmPropagandaButton.x = xPos + pad; confirmPropagandaButton.width = bw; confirmPropagandaButton.y = confirmY; confirmPropagandaButton.height = rowH;
                    curY = confirmY + step;
                    confirmPropagandaButton.visible = true; confirmPropagandaButton.enabled = true;
                }
                else { confirmPropagandaButton.visible = false; confirmPropagandaButton.enabled = false; }

                designButton.x = xPos + pad; designButton.width = bw; designButton.y = curY; designButton.height = rowH;
                curY += step;

                CountryState playerCountry = GameState.getInstance().playerCountry;
                if (playerCountry != null && playerCountry.targetCourse != null && playerCountry.targetCourse != playerCountry.currentForm) curY += UiKit.scale(55);

                reformButton.x = xPos + pad; reformButton.width = bw; reformButton.y = curY; reformButton.height = rowH;
                // Revolution is one step below reform.
                revolutionButton.x = xPos + pad; revolutionButton.width = bw; revolutionButton.y = curY + step; revolutionButton.height = rowH;

                // Back button pinned to the panel bottom regardless of scroll.
                backButton.y = (yPos + this.height) - backButtonHeight; backButton.x = xPos + pad; backButton.width = bw;
            }
        }

        // Runs on every call, outside the visible check.
        updateOpenProgress(delta);
    }

    /**
     * Must mirror the layout in updateAnimation: sums the heights of everything above the back
     * button and sets maxScroll to how far that exceeds the visible content area. Example: content
     * 900, height 700 and back button 56 give 256.
     */
    public final void updateScrollLimit() {
        int curY = UiKit.scale(32) + UiKit.scale(44);
        int spacing = UiKit.scale(8);

        if (this.selectingCourse) {
            int contentH = UiKit.scale(24) + Numbers.fitStep(UiKit.scale(44), spacing, GovernmentForm.values().length, curY);
            this.maxScroll = Math.max(0, contentH - (this.height - this.backButtonHeight));
        } else {
            int rowH = UiKit.scale(44);
            curY += getChartHeight();
            curY += getInfoHeight();
            int step = rowH + spacing;
            // Four steps cover the change, hold, propaganda and design buttons.
            curY += step * 4;

            if (this.propagandaMode) {
                // Propaganda mode adds the 50-unit slider gap plus the confirm button row.
                curY += UiKit.scale(50) + rowH + spacing;
            }

            CountryState playerCountry = GameState.getInstance().playerCountry;
            if (playerCountry != null && playerCountry.targetCourse != null && playerCountry.targetCourse != playerCountry.currentForm) curY += UiKit.scale(55);

            // Reform and revolution rows, then 24 units of bottom padding.
            curY += step * 2;
            int contentH = UiKit.scale(24) + curY;
            this.maxScroll = Math.max(0, contentH - (this.height - this.backButtonHeight));
        }
    }

    /**
     * Returns {slider left x, slider width}. The label column is sized for "30%", the widest
     * value, at the 0.85 font scale drawContent uses. The shared font's scale is reset to 1
     * afterwards.
     */
    public final int[] getSliderBounds() {
        int[] bounds = new int[2];

        int pad = UiKit.scale(24);

        UiKit.font.getData().setScale(0.85f, 0.85f);
        UiKit.glyphLayout.setText(UiKit.font, "30%");
        int labelW = (int) UiKit.glyphLayout.width + UiKit.scale(8);
        UiKit.font.getData().setScale(1f, 1f);

        bounds[0] = (this.x + pad + labelW + UiKit.scale(4));
        bounds[1] = (this.width - pad * 2 - labelW - UiKit.scale(8));

        return bounds;
    }

    /**
     * Switches views and rebuilds children from scratch, always with backButton at index 0, and
     * resets scroll, fling and propaganda mode so the new view opens at the top. Course mode
     * creates one button per GovernmentForm, sorted by the player's support with the highest
     * first. With no player country, only the back button remains.
     */
    public final void setCourseSelection(boolean select) {
        this.selectingCourse = select;
        this.scrollOffset = 0; this.scrollVelocity = 0; this.propagandaMode = false;
        ArrayList children = new ArrayList<>();
        children.add(backButton);
        this.courseButtons.clear();

        if (select) {
            CountryState playerCountry = GameState.getInstance().playerCountry;
            if (playerCountry != null) {

                int w = menuWidth;
                int rowH = UiKit.scale(44);
                int pad = UiKit.scale(24);
                int bw = w - (pad * 2);

                for (final GovernmentForm form : GovernmentForm.values()) {
                    courseButtons.add(form);
                }
                courseButtons.sort(new FormSupportComparator(playerCountry));

                for (final GovernmentForm form : (ArrayList<GovernmentForm>) courseButtons) {
                    // Buttons have empty text; drawContent paints the emblem, name, percentage and
                    // effect line over them.
                    Button btn = new Button(pad, 0, bw, rowH, "", UiKit.buttonFill, UiKit.textColor, new Runnable() {
                        @Override
                        public final void run() {
                            CountryState country = GameState.getInstance().playerCountry;
                            if (country == null) return;
                            // Sends the course by its enum name, then returns to the main view.
                            if (listener != null) listener.forward(new GovernmentAction(0, country.getName(), GovernmentAction.ActionType.SET_COURSE, form.name()));
                            setCourseSelection(false);
                        }
                    });
                    children.add(btn);
                }
            }
        } else {
            children.add(changeCourseButton);
            children.add(holdCourseButton);
            children.add(propagandaButton);
            children.add(confirmPropagandaButton);
            children.add(designButton);
            children.add(reformButton);
            children.add(revolutionButton);
        }

        this.children = children;
        // The children have changed, so the scroll range is recomputed.
        updateScrollLimit();
    }

    /**
     * Moves openProgress toward 1 while visible2 is set and toward 0 otherwise, at 5 per second,
     * so a full slide takes 0.2 s; reaching 0 finally hides the panel. The right edge stays on the
     * parent's left edge: at 0.5 and menuWidth 480, width is 240 and x is the parent's x minus
     * 240.
     */
    public final void updateOpenProgress(float delta) {
        if (this.visible2) { if (this.openProgress < 1) { this.openProgress += delta * 5f; if (this.openProgress > 1) this.openProgress = 1; } }
        else { if (this.openProgress > 0) { this.openProgress -= delta * 5f; if (this.openProgress <= 0) { this.openProgress = 0; super.setVisible(false); } } }

        if (this.parentPanel != null) {
            int menuWidth = (int) (this.menuWidth * this.openProgress);
            int parentHeight = parentPanel.getHeight();
            setPosition(parentPanel.x - menuWidth, parentPanel.y);
            this.height = parentHeight;
            this.width = menuWidth;
        }
    }

    @Override
    public final boolean onDragged(int x, int y) {
        if (!this.visible) return false; this.clearPress();

        if (this.draggingSlider) {
            int[] bounds = getSliderBounds();
            int sliderX = bounds[0], sliderW = bounds[1];
            // The touch's fraction across the track, times 29, goes to Numbers.clampInt, which adds
            // 1 and clamps to 1..30, so halfway across gives 15. This inverts the (percent - 1) / 29
            // fill ratio that drawContent draws.
            int percent = Numbers.clampInt((int) ((float) (x - sliderX) / (float) sliderW * 29f), 1, 30, 1);
            this.propagandaPercent = percent; return true;
        }

        if (this.draggingScroll) {
            float delta = this.touchStartY - (float) y;
            // Once the finger has moved more than 10 scaled units (vertical plus horizontal), the
            // pressed child is released so the scroll cannot also trigger a button.
            if (Math.abs(delta) + Math.abs(this.touchStartX - (float) x) > (float) UiKit.scale(10) && this.pressedChild != null) { this.pressedChild.smooth = false; this.pressedChild = null; }
            // The offset follows the finger from its value at press time, clamped to [0,
            // maxScroll].
            this.scrollOffset = Math.max(0f, Math.min(this.maxScroll, this.scrollStartOffset + delta));
            // Velocity is 10 times the last per-event movement, so the fling after release
            // continues in the drag's direction.
            this.scrollVelocity = (this.lastTouchY - (float) y) * 10f; this.lastTouchY = (float) y; return true;
        }
        return false;
    }

    /**
     * While the confirm dialog is active, every press is swallowed. A press inside one of its
     * buttons only records pressedIndex: the confirm button only when the dialog's options report
     * the checked index available (3 for a revolution dialog, 2 otherwise), the cancel button
     * always; onTouchUp completes the choice.
     */
    @Override
    public final boolean pressAt(int x, int y) {
        if (!this.visible) return false;

        if (this.confirmDialog.active) {
            ModalScreen dialog = this.confirmDialog;
            if (!dialog.active) return true;

            int selected = dialog.kind == ModalScreen.ModalType.REVOLUTION ? 3 : 2;
            if (dialog.options.isAvailable(selected)) {
                if (x >= dialog.firstX && x <= dialog.firstX + dialog.buttonWidth && y >= dialog.firstY && y <= dialog.firstY + dialog.buttonHeight) { dialog.pressedIndex = 0; return true; }
            }
            if (x >= dialog.secondX && x <= dialog.secondX + dialog.buttonWidth && y >= dialog.secondY && y <= dialog.secondY + dialog.buttonHeight) { dialog.pressedIndex = 1; return true; }
            return true;
        }

        if (x >= this.x && x <= this.x + this.width) {
            // The back button is tested before the content bounds because it lies below the
            // scrollable area.
            if (this.backButton.visible && x >= this.backButton.x && x <= this.backButton.x + this.backButton.width && y >= this.backButton.y && y <= this.backButton.y + this.backButton.height) { this.backButton.smooth = true; this.pressedChild = this.backButton; return true; }

            int contentHeight = this.height - this.backButtonHeight;
            // Presses in the back-button strip outside the button, or above or below the panel,
            // are not taken.
            if (y < this.y || y > this.y + contentHeight) return false;

            if (!this.selectingCourse && this.propagandaMode) {
                // The slider hit box matches drawContent's slider position, widened by 10 units on
                // each side, with 16 more below for the slider height.
                int sliderY = this.propagandaButton.y + this.propagandaButton.height + UiKit.scale(8);

                int hitPadY = UiKit.scale(16);
                int hitPad = UiKit.scale(10);

                int[] bounds = getSliderBounds();
                int sliderX = bounds[0], sliderW = bounds[1];

                if (x >= sliderX - hitPad && x <= sliderX + sliderW + hitPad && y >= sliderY - hitPad && y <= sliderY + hitPadY + hitPad) {
                    this.draggingSlider = true;
                    int pct = Numbers.clampInt((int) ((float) (x - sliderX) / (float) sliderW * 29f), 1, 30, 1);
                    this.propagandaPercent = pct;
                    return true;
                }
            }

            // Any other press in the content starts a possible scroll drag and also goes to the
            // panel, so a tap still presses a button; onDragged cancels that press once the
            // movement passes the slop.
            this.draggingScroll = true;
            this.touchStartY = (float) y; this.touchStartX = (float) x; this.lastTouchY = (float) y;
            this.scrollStartOffset = this.scrollOffset; this.scrollVelocity = 0;

            super.pressAt(x, y); return true;
        }
        return false;
    }

    /**
     * A dialog choice happens only when the release is over the same button that was pressed.
     * Button 0 runs onSelect, and either button closes the dialog and releases its panel; an
     * unavailable option cancels a press on button 0.
     */
    @Override
    public final boolean onTouchUp(int x, int y) {
        if (!this.visible) return false;

        if (this.confirmDialog.active) {
            ModalScreen dialog = this.confirmDialog;
            if (!dialog.active) {
                return true;
            }

            int selected = dialog.kind == ModalScreen.ModalType.REVOLUTION ? 3 : 2;
            if (!dialog.options.isAvailable(selected) && dialog.pressedIndex == 0) { dialog.pressedIndex = -1; return true; }

            int released = dialog.pressedIndex;
            if (released != -1) {
                int hit = -1;
                if (x >= dialog.firstX && x <= dialog.firstX + dialog.buttonWidth && y >= dialog.firstY && y <= dialog.firstY + dialog.buttonHeight) hit = 0;
                else if (x >= dialog.secondX && x <= dialog.secondX + dialog.buttonWidth && y >= dialog.secondY && y <= dialog.secondY + dialog.buttonHeight) hit = 1;

                if (hit == released) {
                    if (hit == 0 && dialog.onSelect != null) dialog.onSelect.run();
                    dialog.active = false; dialog.panel.release();
                    SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
                }
            }
            dialog.pressedIndex = -1;
            return true;
        }

        if (this.draggingSlider) {
            this.draggingSlider = false;
            return true;
        }

        // A back press fires act() only if released over the button; releasing elsewhere just
        // cancels it.
        if (this.pressedChild == this.backButton) {
            this.backButton.smooth = false;
            this.pressedChild = null;

            if (x >= this.backButton.x && x <= this.backButton.x + this.backButton.width && y >= this.backButton.y && y <= this.backButton.y + this.backButton.height) {
                this.backButton.act();
                return true;
            }
            return false;
        }

        // Otherwise the panel completes any child press, and the scroll drag ends either way.
        if (super.onTouchUp(x, y)) { this.draggingScroll = false; return true; }
        if (this.draggingScroll) { this.draggingScroll = false; return true; }

        return false;
    }

    /**
     * Draws the frame, then clips scrolled content to the area above the back button and paints
     * the active view. It then restores the full-panel clip for the scrollbar and back button. The
     * confirm dialog comes last with clipping off, so the panel edges do not cut it.
     */
    @Override
    public final void drawContent(SpriteBatch batch) {
        if (!this.isActive()) return;

        int panelX = this.x;
        int panelY = this.y;
        int panelWidth = this.width;
        int panelHeight = this.height;
        int pad = UiKit.scale(24);

        // Draw background and scissor clip
        int bgY = UiKit.designHeight - panelY - panelHeight;
        // Scissor y is flipped (design height minus the panel's bottom edge) because the scissor
        // rectangle is measured from the bottom.
        AppSupport.gl.glEnable(GL20.GL_SCISSOR_TEST);
        ParcelZipUtil.setScissor(panelX, bgY, panelWidth, panelHeight);

        UiKit.drawFrame(batch, panelX, panelY, this.menuWidth, panelHeight, UiKit.frameColor, UiKit.barColor, UiKit.scale(4));
        // Flushed so the frame is drawn under the full-panel clip before the clip narrows.
        batch.flush();

        int contentHeight = panelHeight - this.backButtonHeight;
        // The content clip ends at the back-button strip, again with y measured from the bottom.
        int scrollH = UiKit.designHeight - panelY - contentHeight;
        ParcelZipUtil.setScissor(panelX, scrollH, panelWidth, contentHeight);

        CountryState country = GameState.getInstance().playerCountry;

        if (country != null) {
            int headerHeight = UiKit.scale(32);
            int scrollInt = (int) this.scrollOffset;
            int actualY = panelY - scrollInt;

            int bw = menuWidth - (pad * 2);

            if (this.selectingCourse) {
                int curY = actualY + headerHeight;

                String title = LanguageManager.translate("cgsgovernmentmenu_selectcourse");
                UiKit.drawTextLeft(panelX + pad, curY, UiKit.textColor, batch, title);

                // The four support values form the denominator; a zero total becomes 1, so every
                // share reads 0% instead of dividing by zero.
                float totalSupport = country.supportDemocracy + country.supportAuthoritarianism + country.supportTotalitarianism + country.supportCommunism;
                if (totalSupport == 0) totalSupport = 1;

                ArrayList children = this.children;
                // Row i belongs to courseButtons[i - 1] because children[0] is the back button;
                // the break guards against more children than forms.
                for (int i = 1; i < children.size(); ++i) {
                    int formIdx = i - 1;
                    if (formIdx >= courseButtons.size()) break;

                    BaseActor btn = (BaseActor) children.get(i);
                    if (btn.visible) {
                        int bx = btn.x, by = btn.y, bwLocal = btn.width, bh = btn.height;

                        btn.draw(batch, 0, 0);
                        GovernmentForm form = (GovernmentForm) courseButtons.get(formIdx);
                        float support = country.getSupportForm(form);
                        float perc = (support / totalSupport) * 100f;

                        // The background fill is proportional to the share, inside a 2-unit inset:
                        // at 25% and a 432-unit row, maxFillW is 428 and fillW is 107, drawn at
                        // 22% alpha in the form's color.
                        int maxFillW = (int) ((float) (bwLocal - UiKit.scale(4)));
                        int fillW = (int) ((Math.max(0f, Math.min(100f, perc))) * (float) (maxFillW) / 100f);

                        if (fillW > 0) {
                            Color fillCol = form.getFormColor();
                            batch.setColor(fillCol.r, fillCol.g, fillCol.b, 0.22f);
                            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, bx + UiKit.scale(2), by + UiKit.scale(2), fillW, bh - UiKit.scale(4));

                            batch.setColor(Color.WHITE);
                        }

                        boolean isCurrent = (country.currentForm == form);
                        boolean isTarget = (country.targetCourse == form);

                        // A 3-unit stripe marks the current form in text color or the target in
                        // the target color; when a form is both, current wins.
                        if (isCurrent || isTarget) {
                            batch.setColor(isCurrent ? UiKit.textColor : Color.valueOf("10b981ff"));
                            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, bx, by, UiKit.scale(3), bh);

                            batch.setColor(Color.WHITE);
                        }

                        int iconSize = UiKit.scale(18);
                        int iconX = bx + UiKit.scale(12);
                        int iconY = Layout.centerOffset(bh, iconSize, 2, by);
                        Color iconCol = FactionColors.readableFormColor(form);
                        FactionColors.drawDefaultEmblem(batch, form, iconX, iconY, iconSize, iconCol);

                        UiKit.font.getData().setScale(0.85f, 0.85f);

                        String name = form.getLocalizedName();
                        Color textCol = isTarget ? Color.valueOf("10b981ff") : UiKit.textColor;

                        int textX = iconX + iconSize + UiKit.scale(10);
                        int fontH = (int) Math.ceil(UiKit.font.getLineHeight());

                        GovernmentAspects.GovernmentProfile profile = GovernmentAspects.profileFor(form);
                        int[] order = GovernmentAspects.displayOrder;
                        boolean hasEffects = false;

                        // hasEffects is set by the first nonzero aspect among the 24 in display
                        // order, and only if the small font exists.
                        for (int k = 0; k < 24; k++) {
                            if (profile.aspectLevels[order[k]] != 0f) {
                                hasEffects = UiKit.smallFont != null;
                                break;
                            }
                        }

                        // with effects the name and the effect line are centered together
                        int textY;
                        if (hasEffects) {
                            // With an effect line, the name line and the small font's 0.8-scaled
                            // cap height are centered together in the row.
                            textY = Math.round((bh - (UiKit.smallFont.getCapHeight() * 0.8f + fontH)) / 2f) + by;
                        } else {
                            textY = UiKit.centerY(UiKit.font, by, bh);
                        }

                        String pctStr = Math.round(perc) + "%";
                        UiKit.glyphLayout.setText(UiKit.font, pctStr);
                        int pctWidth = (int) UiKit.glyphLayout.width;

                        // The name gets what remains after the 12-unit margins, the icon offset
                        // and the percentage text.
                        int maxNameW = bwLocal - UiKit.scale(24) - (textX - bx) - pctWidth;
                        UiKit.drawText(textX, textY, textCol, batch, fitText(maxNameW, name));

                        int rightX = bx + bwLocal;
                        UiKit.drawTextRight(rightX - UiKit.scale(12), textY, UiKit.textColor, batch, pctStr);
                        UiKit.font.getData().setScale(1f, 1f);

                        if (hasEffects) {
                            int subY = textY + fontH;

                            int colSpan = Numbers.spanBetween(12, rightX, textX);

                            if (UiKit.smallFont != null) {
                                GovernmentAspects.GovernmentProfile prof = GovernmentAspects.profileFor(form);
                                int[] aspectOrder = GovernmentAspects.displayOrder;
                                int bestUp = -1, bestDown = -1;

                                for (int k = 0; k < 24; k++) {
                                    int ai = aspectOrder[k];
                                    float val = prof.aspectLevels[ai];

                                    // Picks the strongest positive and the most negative aspect;
                                    // strict comparisons keep the earliest in display order on
                                    // ties.
                                    if (val > 0 && (bestUp < 0 || val > prof.aspectLevels[bestUp])) bestUp = ai;
                                    if (val < 0 && (bestDown < 0 || val < prof.aspectLevels[bestDown])) bestDown = ai;
                                }

                                UiKit.smallFont.getData().setScale(0.8f, 0.8f);
                                try {
                                    // The best positive goes in the left half column and the worst
                                    // negative in the right, each clipped 8 units short of its
                                    // column.
                                    int colW = colSpan / 2;

                                    if (bestUp >= 0) {
                                        String txt = UiKit.clipText(UiKit.smallFont, GovernmentText.formatEffectValue(prof.aspectLevels[bestUp], bestUp), colW - UiKit.scale(8));
                                        UiKit.drawTextAt(textX, subY, UiKit.goodColor, batch, txt);
                                    }
                                    if (bestDown >= 0) {
                                        String txt = UiKit.clipText(UiKit.smallFont, GovernmentText.formatEffectValue(prof.aspectLevels[bestDown], bestDown), colW - UiKit.scale(8));
                                        UiKit.drawTextAt(textX + colW, subY, UiKit.badColor, batch, txt);
                                    }
                                } finally {
                                    // Scale restored in finally so an exception cannot leave the
                                    // shared small font shrunk.
                                    UiKit.smallFont.getData().setScale(1f, 1f);
                                }
                            }
                        }
                    }
                }
            } else {
                int curY = actualY + headerHeight;

                String currentFormStr = country.currentForm != null ? country.currentForm.getLocalizedName() : LanguageManager.translate("cgsgovernmentmenu_none");
                Color startColorType = country.currentForm != null ? country.currentForm.getFormColor() : UiKit.textColor;
                UiKit.drawTextLeft(panelX + pad, curY, startColorType, batch, currentFormStr);

                // The chart starts 44 units below the header, and the ring's center is one radius
                // (65 units) right of the padding and below this line.
                curY += UiKit.scale(44);
                int chartSize = UiKit.scale(65);
                int centerX = panelX + pad + chartSize;
                int centerY = curY + chartSize;

                float totalSupport = country.supportDemocracy + country.supportAuthoritarianism + country.supportTotalitarianism + country.supportCommunism;
                if (totalSupport == 0) totalSupport = 1;
                country.initSupportFormsIfNeeded();

                // The sprite batch is ended while pieChart_ draws with the batch's projection, and
                // begun again afterwards so the two do not interleave.
                batch.end();

                if (pieChart_ == null) {
                    pieChart_ = new ShapeRenderer();
                    pieChart_.setAutoShapeType(true);
                }
                pieChart_.setProjectionMatrix(batch.getProjectionMatrix());
                AppSupport.gl.glEnable(GL20.GL_BLEND);
                AppSupport.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

                pieChart_.begin(ShapeRenderer.ShapeType.Filled);
                float startAngle = 0;

                // Each form with more than 0.01 degrees gets a wedge starting where the previous
                // one ended. Segments are half the angle, at least 10: 90 degrees uses 45 and 10
                // degrees uses 10.
                for (final GovernmentForm form : GovernmentForm.values()) {
                    float angle = (country.getSupportForm(form) / totalSupport) * 360f;
                    if (angle > 0.01f) {
                        pieChart_.setColor(form.getFormColor());
                        pieChart_.arc(centerX, centerY, chartSize, startAngle, angle, Math.max(10, (int) (angle / 2f)));
                        startAngle += angle;
                    }
                }

                Color bgC = UiKit.frameColor;
                pieChart_.setColor(bgC.r, bgC.g, bgC.b, 1f);
                // A disc in the frame color at 56% of the radius covers the center, turning the
                // pie into a ring for the percentage text; the ring texture is drawn over the edge
                // afterwards.
                pieChart_.circle(centerX, centerY, (int) (chartSize * 0.56f));
                pieChart_.end();

                batch.begin();

                batch.setColor(UiKit.barColor);
                LazyTexture ring = ImageManager.getImage(ImageAssets.ringTexture);
                int ringTop = centerY - chartSize;
                int ringSize = chartSize * 2;
                ring.drawAtSize(batch, centerX - chartSize, ringTop, ringSize, ringSize);
                batch.setColor(Color.WHITE);

                if (country.currentForm != null) {
                    float totalPerc = (country.getSupportForm(country.currentForm) / totalSupport) * 100f;
                    String pcent = AppTextHelper.formatWithSuffix(Math.round(totalPerc), "%");
                    UiKit.drawTextCenter(centerX, centerY, country.currentForm.getFormColor(), batch, pcent);
                }

                // The legend sits right of the chart with at least 60 units of width.
                int listX = centerX + chartSize + UiKit.scale(24);
                int listY = ringTop + UiKit.scale(4);
                UiKit.font.getData().setScale(0.85f, 0.85f);

                int listW = menuWidth - (pad * 2) - (listX - (panelX + pad));
                listW = Math.max(UiKit.scale(60), listW);

                ArrayList activeForms = new ArrayList();
                for (GovernmentForm form : GovernmentForm.values()) {
                    if (country.getSupportForm(form) > 0) activeForms.add(form);
                }

                // Sorted by support with the highest first; the top four get bars and the rest are
                // summed into one other row, shown only above 0.5%. Shares of 40, 30, 15, 10, 3
                // and 2 leave 5% for other.
                activeForms.sort(new FormSupportRankComparator(country));

                float aggregated = 0f;
                int maxDisplay = 4;

                for (int i = 0; i < activeForms.size(); ++i) {
                    GovernmentForm form = (GovernmentForm) activeForms.get(i);
                    float angle = (country.getSupportForm(form) / totalSupport) * 100f;

                    if (i < maxDisplay) {
                        drawSupportBar(batch, listX, listY, listW, form.getLocalizedName(), angle, FactionColors.readableFormColor(form), form, country.currentForm == form, country.targetCourse == form);
                        listY += UiKit.scale(28);
                    } else {
                        aggregated += angle;
                    }
                }

                if (aggregated > 0.5f) {
                    drawSupportBar(batch, listX, listY, listW, LanguageManager.translate("cgsgovernmentmenu_otherstr").replace(":", "").trim(), aggregated, Color.GRAY, null, false, false);
                }
                UiKit.font.getData().setScale(1f, 1f);

                // Info rows start after the full chart block height rather than after the legend,
                // matching the getChartHeight step in the layout.
                int afterChartY = curY + getChartHeight();

                int effectsY = afterChartY;
                if (UiKit.font != null) {
                    // Effects come from the current form, or from the default form when there is
                    // none.
                    GovernmentForm displayForm = country.currentForm != null ? country.currentForm : GovernmentForm.getDefault();
                    GovernmentAspects.GovernmentProfile profile = GovernmentAspects.profileFor(displayForm);

                    int rowHeight = getRowHeight();
                    int iconSize = UiKit.scale(14);
                    float taxTolerance = country.getTaxTolerance();
                    float conscriptionCap = country.getDraftTolerance();
                    float streetPressure = country.publicPressure;
                    UiKit.font.getData().setScale(0.8f, 0.8f);
                    try {
                        drawInfoRow(batch, panelX + pad, effectsY, menuWidth - (pad * 2), rowHeight, iconSize,
                            GovernmentText.regimeLabelId(displayForm.regime), LanguageManager.translate("gov_menu_regime"),
                            GovernmentText.regimeName(displayForm.regime), UiKit.textColor);

                        effectsY += rowHeight;

                        // Taxation is colored bad above tolerance and cautionary within 5 points
                        // below it. With tolerance 30, 31 is bad, 27 is caution and 25 is normal;
                        // conscription follows the same rule.
                        Color taxC = country.actualTaxation > taxTolerance ? UiKit.badColor : (country.actualTaxation > taxTolerance - 5f ? UiKit.cautionColor : UiKit.textColor);

                        drawInfoRow(batch, panelX + pad, effectsY, menuWidth - (pad * 2), rowHeight, iconSize, ImageAssets.menuAttachMoneyIcon,
                            LanguageManager.translate("dip_taxation"), LanguageManager.format("gov_menu_of_tolerated", Math.round(country.actualTaxation), Math.round(taxTolerance)), taxC);

                        effectsY += rowHeight;

                        Color conscriptionC = country.actualConscription > conscriptionCap ? UiKit.badColor : (country.actualConscription > conscriptionCap - 5f ? UiKit.cautionColor : UiKit.textColor);

                        drawInfoRow(batch, panelX + pad, effectsY, menuWidth - (pad * 2), rowHeight, iconSize, ImageAssets.manpowerIcon,
                            LanguageManager.translate("dip_conscription"), LanguageManager.format("gov_menu_of_tolerated", Math.round(country.actualConscription), Math.round(conscriptionCap)), conscriptionC);

                        effectsY += rowHeight;

                        // Pressure of 0.5 or more reads as protests, 0.25 or more as discontent,
                        // and anything lower as calm. A cause is appended only from 0.25 up and
                        // for a nonzero cause code; unknown codes use the none text.
                        String statusKey = streetPressure >= 0.5f ? "gov_pressure_protests" : streetPressure >= 0.25f ? "gov_pressure_discontent" : "gov_pressure_calm";

                        String pressureStr = LanguageManager.translate(statusKey);
                        if (streetPressure >= 0.25f && country.publicPressureCause != 0) {
                            String causeKey;

                            switch (country.publicPressureCause) {
                                case 1: causeKey = "gov_cause_taxes"; break;
                                case 2: causeKey = "gov_cause_tax_hike"; break;
                                case 3: causeKey = "gov_cause_draft"; break;
                                case 4: causeKey = "gov_cause_cuts"; break;
                                case 5: causeKey = "gov_cause_misery"; break;
                                default: causeKey = "gov_cause_none"; break;
                            }
                            pressureStr = pressureStr + ": " + LanguageManager.translate(causeKey);
                        }
                        Color streetC = streetPressure >= 0.5f ? UiKit.badColor : (streetPressure >= 0.25f ? UiKit.cautionColor : UiKit.goodColor);
                        drawInfoRow(batch, panelX + pad, effectsY, menuWidth - (pad * 2), rowHeight, iconSize, ImageAssets.campaignIcon, LanguageManager.translate("gov_menu_street"),
                            pressureStr, streetC);

                        effectsY += rowHeight;
                        // A separator line with 6 units above and below divides the info rows from
                        // the effects list.
                        effectsY += UiKit.scale(6);

                        batch.setColor(UiKit.separatorColor);
                        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, panelX + pad, effectsY, menuWidth - (pad * 2), Math.max(1, UiKit.scale(1)));
                        batch.setColor(Color.WHITE);

                        effectsY += UiKit.scale(6);

                        boolean wroteAny = false;

                        // positive effects first, then negative ones
                        for (int positive = 0; positive < 2; ++positive) {
                            boolean positiveRow = positive == 0;

                            // Each pass starts with the stability line if its sign matches, then
                            // the aspects in display order with a matching sign; zero values are
                            // skipped in both passes.
                            if (profile.stability != 0f && (profile.stability > 0 == positiveRow)) {
                                drawRow(panelX + pad, effectsY, menuWidth - (pad * 2), rowHeight, batch,
                                    GovernmentText.formatLivingEffect(profile.stability), positiveRow);

                                effectsY += rowHeight;
                                wroteAny = true;
                            }

                            int[] order = GovernmentAspects.displayOrder;
                            for (int k = 0; k < 24; k++) {
                                int aspect = order[k];
                                float value = profile.aspectLevels[aspect];

                                if (value != 0f && (value > 0 == positiveRow)) {
                                    drawRow(panelX + pad, effectsY, menuWidth - (pad * 2), rowHeight, batch,
                                        GovernmentText.formatEffectValue(value, aspect), positiveRow);

                                    effectsY += rowHeight;
                                    wroteAny = true;
                                }
                            }
                        }

                        // A placeholder line appears when the profile has no nonzero stability or
                        // aspect.
                        if (!wroteAny) {
                            int noneY = UiKit.centerY(UiKit.font, effectsY, rowHeight);
                            String none = LanguageManager.translate("gov_fx_none");
                            UiKit.drawText(panelX + pad, noneY, UiKit.dimColor, batch, none);
                        }

                    } finally {
                        UiKit.font.getData().setScale(1f, 1f);
                    }
                }

                if (this.propagandaMode) {
                    // The slider sits 8 units under the propaganda button, the same position
                    // pressAt tests.
                    int sliderY = this.propagandaButton.y + this.propagandaButton.height + UiKit.scale(8);
                    int sliderHeight = UiKit.scale(16);

                    UiKit.font.getData().setScale(0.85f, 0.85f);

                    String percStr = Layout.formatWithSuffix(this.propagandaPercent, "%", new StringBuilder());
                    // The label width is measured on "30%" so the track does not shift as the
                    // percentage changes.
                    UiKit.glyphLayout.setText(UiKit.font, "30%");
                    int labelW = (int) UiKit.glyphLayout.width + UiKit.scale(8);

                    int labelY = sliderHeight / 2 + sliderY - UiKit.scale(5);
                    UiKit.drawText(panelX + pad, labelY, UiKit.textColor, batch, percStr);

                    int sliderX = panelX + pad + labelW + UiKit.scale(4);
                    int sliderW = bw - labelW - UiKit.scale(8);

                    UiKit.drawBorderedRect(batch, sliderX, sliderY, sliderW, sliderHeight, UiKit.trackColor, UiKit.barColor, UiKit.scale(1));

                    // The fill ratio runs from 0 at 1% to 1 at 30%; at 10% it is 9/29, about 0.31
                    // of the width.
                    float fillRatio = (float) (this.propagandaPercent - 1) / 29f;
                    int fillW = (int) (fillRatio * (float) (sliderW));

                    if (fillW > 0) {
                        batch.setColor(UiKit.highlightColor);
                        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, sliderX + UiKit.scale(1), sliderY + UiKit.scale(1), fillW - UiKit.scale(2), sliderHeight - UiKit.scale(2));

                        batch.setColor(Color.WHITE);
                    }

                    int handleW = UiKit.scale(10);
                    int handleH = UiKit.scale(20);

                    // The handle is centered on the fill's end and is taller than the track by
                    // handleH minus sliderHeight, split evenly above and below: 20 over 16 puts 2
                    // units above.
                    int handleHW = handleH - sliderHeight;
                    UiKit.drawBorderedRect(batch, sliderX + fillW - handleW / 2, sliderY - handleHW / 2, handleW, handleH, UiKit.handleColor, UiKit.barColor, UiKit.scale(1));

                    // Same cost formula as the confirm button, so the shown price is the one
                    // checked.
                    long cost = (long) (this.propagandaPercent * 5);
                    float totalGold = country.getTotalPopulation() * 0.24f;
                    long goldCost = (long) (totalGold * ((float) this.propagandaPercent / 100f));

                    String costLabel = LanguageManager.format("cgsgovernmentmenu_propagandacost", cost, UiKit.formatMoney(goldCost));
                    UiKit.font.getData().setScale(0.95f, 0.95f);
                    // The cost text is centered 12 units above the confirm button.
                    UiKit.drawTextMid((panelX + panelWidth / 2), (confirmPropagandaButton.y - UiKit.scale(12)), UiKit.textColor, batch, costLabel);
                    UiKit.font.getData().setScale(1f, 1f);
                }

                if (country.targetCourse != null && country.targetCourse != country.currentForm) {
                    final GovernmentForm targetCourse = country.targetCourse;
                    // A change within the same regime needs 40 support, 50 diplomacy and 0.12 gold
                    // per person; a change across regimes needs 60, 100 and 0.24. At 1,000,000
                    // people that is 120,000 or 240,000 gold.
                    boolean sameRegime = country.currentForm != null && country.currentForm.regime == targetCourse.regime;
                    float requiredSupport = sameRegime ? 40f : 60f;

                    long dipCost = sameRegime ? 50 : 100;
                    long goldCost = (long) (country.getTotalPopulation() * (sameRegime ? 0.12f : 0.24f));
                    float currentSupport = country.getSupportForm(country.targetCourse);
                    String supportText = LanguageManager.format("cgsgovernmentmenu_reformsupport", Math.round(currentSupport), Math.round(requiredSupport));
                    String costText = LanguageManager.format("cgsgovernmentmenu_reformcost", dipCost, UiKit.formatMoney(goldCost));

                    int labelY = (reformButton.y - UiKit.scale(45));
                    UiKit.font.getData().setScale(0.8f, 0.8f);

                    // The support line uses the target color once the requirement is met; the cost
                    // line uses the warning color when diplomacy or gold is short.
                    Color supCol = currentSupport >= requiredSupport ? Color.valueOf("10b981ff") : Color.valueOf("ef4444ff");
                    UiKit.drawTextMid((panelWidth / 2 + panelX), labelY, supCol, batch, supportText);

                    Color costCol = country.getDiplomacyPoints() >= dipCost && country.gold >= goldCost ? UiKit.textColor : Color.valueOf("ef4444ff");
                    UiKit.drawTextMid((panelWidth / 2 + panelX), labelY + UiKit.scale(20), costCol, batch, costText);
                    UiKit.font.getData().setScale(1f, 1f);
                }

                // Button texts and the hold fill are refreshed every frame so they follow language
                // and state changes.
                this.changeCourseButton.text2 = LanguageManager.translate("cgsgovernmentmenu_txtchange");
                holdCourseButton.text2 = LanguageManager.translate("cgsgovernmentmenu_txthold") + LanguageManager.translate(country.holdCourse ? "cgsgovernmentmenu_on" : "cgsgovernmentmenu_off");

                if (country.holdCourse) holdCourseButton.fillColor = Color.valueOf("10b981ff");
                else holdCourseButton.fillColor = Color.valueOf("ef4444ff");

                // The label reads edit when the player already owns the current form and create
                // otherwise, matching the designer click.
                designButton.text2 = LanguageManager.translate(PlayerFormUtils.isOwnedPlayerForm(country, country.currentForm) ? "gov_design_edit_btn" : "gov_design_create_btn");

                // Buttons are drawn here, inside the content clip; confirm is drawn only in
                // propaganda mode.
                this.changeCourseButton.draw(batch, 0, 0);
                this.holdCourseButton.draw(batch, 0, 0);
                this.propagandaButton.draw(batch, 0, 0);
                if (this.propagandaMode) this.confirmPropagandaButton.draw(batch, 0, 0);
                this.designButton.draw(batch, 0, 0);
                this.reformButton.draw(batch, 0, 0);
                this.revolutionButton.draw(batch, 0, 0);

            }
        }

        // Flush under the content clip, then restore the full-panel clip for the scrollbar and
        // back button.
        batch.flush();
        ParcelZipUtil.setScissor(panelX, bgY, panelWidth, panelHeight);

        if (this.maxScroll > 0f) {
            int scrollbarW = UiKit.scale(4);
            int scrollbarX = this.x + this.menuWidth - UiKit.scale(8);
            int trackH = contentHeight - UiKit.scale(4);

            float pct = this.scrollOffset / this.maxScroll;
            float vraitH = (float) contentHeight;

            // The thumb length is the visible share of the total content, at least 20 units:
            // content 600 and maxScroll 300 over a 596 track give 397. The thumb moves over the
            // rest of the track by scrollOffset / maxScroll.
            int minVisibleHeight = (int) (vraitH / (vraitH + this.maxScroll) * (float) (trackH));
            int visibleHeight = Math.max(UiKit.scale(20), minVisibleHeight);

            int scrollBtnY = UiKit.scale(2) + panelY + (int) (pct * (float) (trackH - visibleHeight));

            batch.setColor(UiKit.separatorColor);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, scrollbarX, UiKit.scale(2) + panelY, scrollbarW, trackH);

            batch.setColor(UiKit.barColor);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, scrollbarX, scrollBtnY, scrollbarW, visibleHeight);

            batch.setColor(Color.WHITE);
        }

        this.backButton.draw(batch, 0, 0);

        batch.flush();
        AppSupport.gl.glDisable(GL20.GL_SCISSOR_TEST);
        // The dialog is drawn last, with clipping off.
        this.confirmDialog.draw(batch);
    }

    /**
     * Draws one effect line: a small square in the good or bad color, then the text fitted to the
     * row.
     */
    public static void drawRow(int xPos, int yPos, int widthW, int h, SpriteBatch batch, String txt, boolean isGood) {
        int textY = UiKit.centerY(UiKit.font, yPos, h);

        int markerWH = UiKit.scale(6);
        batch.setColor(isGood ? UiKit.goodColor : UiKit.badColor);
        int markerY = Layout.centerOffset(h, markerWH, 2, yPos);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, xPos + UiKit.scale(4), markerY, markerWH, markerWH);

        int markerEnd = Layout.drawIcon(4, xPos, markerWH, Color.WHITE, batch);

        int xOff = UiKit.scale(8) + markerEnd;

        // Available width is the row's right edge minus the text start.
        int maxTextWidth = xPos + widthW - xOff;
        String drawnTxt = fitText(maxTextWidth, txt);

        UiKit.drawText(xOff, textY, UiKit.textColor, batch, drawnTxt);
    }

    /**
     * Draws one info row: a dimmed icon and label on the left, and the colored value right-aligned
     * in the remaining width.
     */
    public static void drawInfoRow(SpriteBatch batch, int xPos, int yPos, int widthW, int h, int iconSize, int iconId, String labelStr, String valStr, Color valCol) {
        int textY = UiKit.centerY(UiKit.font, yPos, h);

        Color cGray80 = UiKit.dimColor;
        AppTextHelper.iconSprite(iconId, cGray80, batch, iconId).drawAtSize(batch, xPos, Layout.centerOffset(h, iconSize, 2, yPos), iconSize, iconSize);
        batch.setColor(Color.WHITE);

        int startX = xPos + iconSize + UiKit.scale(6);

        UiKit.glyphLayout.setText(UiKit.font, labelStr);
        int labelW = (int) UiKit.glyphLayout.width;

        // the label takes at most half of the row
        int maxLabelW = widthW / 2;
        int shownLabelW = Math.min(labelW, maxLabelW);
        UiKit.drawText(startX, textY, cGray80, batch, fitText(maxLabelW, labelStr));

        // The value starts after the label as actually shown, so a short label leaves more room
        // for the value.
        int valueX = startX + shownLabelW + UiKit.scale(10);
        int rightX = xPos + widthW;
        UiKit.drawTextRight(rightX, textY, valCol, batch, fitText(rightX - valueX, valStr));
    }

    /**
     * Draws one legend row with an emblem (or a plain colored square when form is null, as for the
     * other row). The name and right-aligned percentage sit above a thin bar filled to the share,
     * and a left stripe marks the current or target form.
     */
    public static void drawSupportBar(SpriteBatch batch, int xPos, int yPos, int widthW, String nameStr, float perc, Color colorCol, GovernmentForm form, boolean isCurrent, boolean isTarget) {
        int rowHeight = UiKit.scale(28);
        int iconSize = UiKit.scale(16);

        int yStart = Layout.centerOffset(rowHeight, iconSize, 2, yPos);

        if (form != null) {
            FactionColors.drawDefaultEmblem(batch, form, xPos, yStart, iconSize, colorCol);
        } else {
            batch.setColor(colorCol);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, xPos + UiKit.scale(2), yStart + UiKit.scale(2), iconSize - UiKit.scale(4), iconSize - UiKit.scale(4));
        }

        batch.setColor(Color.WHITE);

        int textXOffset = xPos + iconSize + UiKit.scale(8);

        int rightX = xPos + widthW;
        int safeMaxWidth = Math.max(UiKit.scale(20), rightX - textXOffset);
        float avgCapH = UiKit.font.getCapHeight();
        int baseLabelY = (int) (((float) rowHeight - avgCapH) / 2f) + yPos - UiKit.scale(5);

        String pctStr = Math.round(perc) + "%";
        UiKit.glyphLayout.setText(UiKit.font, pctStr);
        int pctWidth = (int) UiKit.glyphLayout.width;

        // The target color wins over current, and all other forms are dimmed.
        Color nameColor = isTarget ? Color.valueOf("10b981ff") : (isCurrent ? UiKit.textColor : UiKit.dimColor);
        UiKit.drawText(textXOffset, baseLabelY, nameColor, batch, fitText(safeMaxWidth - pctWidth - UiKit.scale(6), nameStr));
        UiKit.drawTextRight(rightX, baseLabelY, UiKit.textColor, batch, pctStr);

        // The bar sits 8 units above the row bottom, is 4 units tall and spans the same width as
        // the text.
        int barYOffset = (yPos + rowHeight) - UiKit.scale(8);
        int barHeight = UiKit.scale(4);
        batch.setColor(UiKit.trackColor);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textXOffset, barYOffset, safeMaxWidth, barHeight);

        // The fill clamps the percentage to 0–100: 40% of a 200-unit bar is 80.
        int fillW = (int) ((Math.max(0f, Math.min(100f, perc))) * safeMaxWidth / 100f);
        if (fillW > 0) {
            batch.setColor(colorCol);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textXOffset, barYOffset, fillW, barHeight);
        }

        batch.setColor(Color.WHITE);

        if (isCurrent || isTarget) {
            batch.setColor(!isCurrent ? Color.valueOf("10b981ff") : UiKit.textColor);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, xPos - UiKit.scale(8), yPos + UiKit.scale(2), UiKit.scale(3), (rowHeight - UiKit.scale(4)));
            batch.setColor(Color.WHITE);
        }
    }

    /**
     * Acts as a back action that closes one layer per call: the dialog, then propaganda mode, then
     * course selection, then the panel itself. It returns true to consume the action while
     * visible2 is set, and false once a close is already in progress.
     */
    @Override
    public final boolean isBlocking() {
        if (!this.visible2) return false;
        if (this.confirmDialog.active) { this.confirmDialog.active = false; this.confirmDialog.panel.release(); }
        else if (this.propagandaMode) { this.propagandaMode = false; updateScrollLimit(); }
        else if (this.selectingCourse) setCourseSelection(false);
        else this.visible2 = false;
        return true;
    }

    /** Open only while visible2 is set: a menu sliding out no longer counts as open. */
    @Override
    public final boolean isShowing() { return this.visible2; }

    public static String fitText(int maxWidth, String str) {
        // Ellipsizes to maxWidth when the font exists; a null string becomes empty, and without a
        // font the text is returned unchanged.
        return (str != null && UiKit.font != null) ? TextEllipsizer.ellipsize(1, UiKit.font, str, maxWidth) : (str != null ? str : "");
    }

    /**
     * Height of the info and effects block: four info rows plus the effect lines (at least one,
     * counting stability when nonzero), plus two 12-unit gaps. With no player country it is 10
     * units; three aspects plus stability give 8 rows.
     */
    public static int getInfoHeight() {
        GameState.getInstance();
        CountryState playerCountry = GameState.getInstance().playerCountry;
        int rows = 0;
        if (playerCountry != null) {
            GovernmentAspects.GovernmentProfile profile = GovernmentAspects.profileFor(playerCountry.currentForm);
            int effectCount = 0;
            for (float level : profile.aspectLevels) {
                if (level != 0f) effectCount++;
            }
            if (profile.stability != 0f) rows = 1;
            // four info rows plus at least one effect line
            rows = Math.max(1, effectCount + rows) + 4;
        }
        if (rows == 0) return UiKit.scale(10);
        int rowsHeight = getRowHeight() * rows;
        return UiKit.scale(12) + (UiKit.scale(12) + rowsHeight);
    }

    /**
     * Row height follows the font's line height at the 0.8 scale used for info rows, or 16 units
     * without a font, and is passed to Numbers.boundedSize with 6 and 22 units.
     */
    public static int getRowHeight() {
        return Numbers.boundedSize(6, UiKit.font != null ? (int) Math.ceil(UiKit.font.getLineHeight() * 0.8f) : UiKit.scale(16), UiKit.scale(22));
    }

    /**
     * Chart block height: 32 units plus the larger of 130 and 28 units per legend row, with at
     * most 5 rows (four bars and other), so 8 forms give 32 + 140.
     */
    public static int getChartHeight() {
        return UiKit.scale(32) + Math.max(UiKit.scale(130), UiKit.scale(28) * Math.min(5, GovernmentForm.values().length));
    }

    /**
     * Converts the pointer to design coordinates by dividing by the screen-to-design ratio (1920
     * wide over 960 gives 2, so 800 becomes 400). Inside the panel, each wheel unit scrolls 120,
     * clamped to the range, and any fling stops.
     */
    @Override
    public final boolean onScroll(float amountY) {
        if (!this.visible) return false;
        float widthF = (float) AppSupport.graphics.getWidth() / UiKit.designWidth;
        float heightF = (float) AppSupport.graphics.getHeight() / UiKit.designHeight;

        int mouseX = (int) (AppSupport.inputHandler.getX() / widthF);
        int mouseY = (int) (AppSupport.inputHandler.getY() / heightF);

        if (mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height) {
            this.scrollOffset += amountY * 120f;
            this.scrollOffset = MathUtil.clamp(this.scrollOffset, 0f, this.maxScroll);
            this.scrollVelocity = 0f;
            return true;
        }
        return false;
    }
}
