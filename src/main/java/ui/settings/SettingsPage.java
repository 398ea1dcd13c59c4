/*
 * Builds a settings page for one of three tabs as a flat list of actors grouped into titled
 * sections. buildPage clears the page's lists and stacks Section cursors vertically, each placed
 * where nextSectionY left the previous one. Each Section adds rows (sliders, toggles, two-option
 * choices, steppers, text settings) at its running y and records divider offsets in its header
 * row. Widgets read and write values through binding objects. Runnables that fill in button text
 * are queued in deferredActions and run by runDeferred after a build, and again when a color
 * dialog confirms. Callers then clip with updateItemVisibility and hit-test sliders with
 * findSliderAt.
 */
package ui.settings;

import app.core.AppSupport;
import app.core.Budget;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.ActionRunnable;
import app.editor.CapturedTask;
import app.editor.DispatchTask;
import app.editor.GameContext;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.editor2.ColorPicker;
import app.ui.Tooltip;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

import app.util.MathUtil;
import com.badlogic.gdx.Graphics;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.cell.TextButton;

public final class SettingsPage {
    /**
     * Queried in buildPage for consent data that decides whether the privacy row is built.
     */
    public final SettingsHost host;

    /**
     * Captured once when the page is constructed.
     */
    public final GameSettings settings = GameSettings.getInstance();
    /**
     * Every actor in build order, section header rows included; updateItemVisibility walks it, and
     * addStepper relies on the order in which it appends.
     */
    public final ArrayList<BaseActor> items = new ArrayList<>();
    /**
     * The slider subset of items, kept separately so findSliderAt does not have to scan every
     * actor.
     */
    public final ArrayList<SliderWidget> sliders = new ArrayList<>();
    /**
     * Cleared together with items in buildPage, so it only ever holds work for the widgets of the
     * current build.
     */
    public final ArrayList<Runnable> deferredActions = new ArrayList<>();
    public final int[] values = new int[4];

    /**
     * Compared against Tooltip.hoverText in releaseFocus so that only this page's own hover text
     * gets cleared.
     */
    public String activeKey;

    public SettingsPage(SettingsHost host) {
        this.host = host;
    }

    // Closes the section's header box and returns the y where the next section starts.
    public static int nextSectionY(Section cursor) {
        // The header box spans from its own top to the cursor's last row, plus 6 scaled units of
        // padding; the next section starts 12 scaled units below it. If scale returns its input,
        // buffer.y 0 and cursor.y 200 give height 206 and a return value of 218.
        cursor.buffer.height = (cursor.y - cursor.buffer.y) + UiDraw.scale(6);
        return cursor.buffer.y + cursor.buffer.height + UiDraw.scale(12);
    }

    // Tab 1 is display, tab 2 is graphics, any other tab is general; returns the content height.
    public final int buildPage(int tab, int x, int width) {
        // The lists are reset before the rebuild, so calling buildPage again on a tab switch does
        // not duplicate rows or rerun stale deferred work.
        this.items.clear();
        sliders.clear();
        ArrayList<Runnable> deferred = this.deferredActions;
        deferred.clear();
        int bottom;
        if (tab != 1) {
            if (tab != 2) {
                // The first section of every tab starts at y 0, and each later one starts at the
                // value returned by nextSectionY for the section before it.
                Section audio = addSection(x, LanguageManager.get("settings_sec_audio"), 0, width, ImageAssets.volumeIcon);
                audio.addSlider(LanguageManager.get("settings_music"), 0, 100, 1, new MusicVolumeBinding(this), null);
                audio.addSlider(LanguageManager.get("settings_sounds"), 0, 100, 1, new SoundVolumeBinding(this), null);
                int gameY = nextSectionY(audio);
                Section game = addSection(x, LanguageManager.get("settings_sec_game"), gameY, width, ImageAssets.videogameIcon);
                game.addToggle(LanguageManager.get("settings_tutorial"), new TutorialToggle(this), null);
                game.addChoice(LanguageManager.get("settings_combat_mode"), LanguageManager.get("settings_combat_classic"),
                        LanguageManager.get("settings_combat_advanced"), new CombatModeToggle(this),
                        LanguageManager.get("settings_combat_mode_tt"));
                game.addStepper(LanguageManager.get("settings_autosave"), LanguageManager.get("settings_tt_autosave"),
                        new SettingsAction(this, 0), new SettingsAction(this, 2), new SettingsBinding(this, 17));
                game.addToggle(LanguageManager.get("settings_notifications"), new NotificationsSetting(this), null);
                game.addToggle(LanguageManager.get("settings_hold_click"), new HoldToClickSetting(this),
                        LanguageManager.get("settings_hold_click_tt"));
                // The vibration row exists only when platformConfig is set; the graphics and
                // display tabs use the same test.
                if (AppSupport.platformConfig != null) {
                    game.addToggle(LanguageManager.get("settings_vibration"), new HapticSetting(this), null);
                }
                int lookY = nextSectionY(game);
                Section look = addSection(x, LanguageManager.get("settings_sec_look"), lookY, width, ImageAssets.visibilityIcon);
                ButtonWidget language = look.addStepper(LanguageManager.get("settings_language"), null,
                        new SettingsAction(this, 25), new SettingsAction(this, 26), new ExtraSettingsBinding(this, 2));
                // This extra task is queued after the stepper's own text task, so runDeferred runs
                // it second and it sees the language button with its text already set.
                deferred.add(new DispatchTask(this, 27, language));
                look.addChoice(LanguageManager.get("settings_ui_theme"), LanguageManager.get("settings_theme_light"),
                        LanguageManager.get("settings_theme_dark"), new FullscreenSetting(this),
                        LanguageManager.get("settings_ui_theme_tt"));
                look.addToggle(LanguageManager.get("settings_bg"), new WindowModeSetting(this),
                        LanguageManager.get("settings_bg_tt"));
                bottom = nextSectionY(look);
                // Each link of the consent chain is null-checked before isPrivacyOptionsRequired
                // is called. When any link is missing, bottom keeps the value from the look
                // section and no extra section appears.
                if (host.getConsent() != null && host.getConsent().consentInformation != null
                        && host.getConsent().consentInformation.isPrivacyOptionsRequired()) {
                    Section other = addSection(x, LanguageManager.get("settings_sec_other"), bottom, width,
                            ImageAssets.tuneIcon);
                    String label = LanguageManager.get("settings_privacy_options");
                    String buttonText = LanguageManager.get("settings_edit");
                    SettingsAction editAction = new SettingsAction(this, 7);
                    int rowHeight = WidgetUtils.getTitleHeight();
                    int rowY = other.advance();
                    // The button takes at most 140 scaled units or half the row, and the label
                    // gets the rest minus a 10-unit gap. For example, a row width of 400 gives a
                    // 140-wide button and a 250-wide label.
                    int buttonWidth = Math.min(UiDraw.scale(140), other.width / 2);
                    items.add(new LabelWidget(other.x, label, rowY, other.width - buttonWidth - UiDraw.scale(10), rowHeight));
                    // The button is inset 3 units from the row top and is 6 units shorter than the
                    // row, so it sits vertically centred, matching the buttons that addTextSetting
                    // creates.
                    TextButton editButton = new TextButton(other.x + other.width - buttonWidth - UiDraw.scale(10),
                            UiDraw.scale(3) + rowY, buttonWidth, rowHeight - UiDraw.scale(6), buttonText,
                            UiDraw.accentColor, UiDraw.buttonTextColor, editAction);
                    editButton.bordered = true;
                    editButton.wrapping = true;
                    items.add(editButton);
                    // The row is laid out by hand here, so the cursor must be advanced explicitly;
                    // otherwise nextSectionY would size the header without this row.
                    other.advanceBy(rowHeight);
                    bottom = nextSectionY(other);
                }
            } else {
                Section quality = addSection(x, LanguageManager.get("settings_quality"), 0, width, ImageAssets.tuneIcon);
                quality.addStepper(LanguageManager.get("settings_preset"), LanguageManager.get("settings_preset_tt"),
                        new SettingsAction(this, 15), new SettingsAction(this, 1), new SettingsBinding(this, 13));
                quality.addStepper(LanguageManager.get("settings_shader_quality"),
                        LanguageManager.get("settings_shader_quality_tt"), new SettingsAction(this, 3),
                        new SettingsAction(this, 4), new SettingsBinding(this, 20));
                // MSAA and anisotropy appear only without platformConfig, and map detail only with
                // it. The two conditions are complementary, so exactly one of these groups is
                // shown.
                if (hasNoPlatform()) {
                    quality.addToggle(LanguageManager.get("settings_map_msaa"), new MapMsaaToggle(this),
                            LanguageManager.get("settings_map_msaa_tt"));
                    quality.addToggle(LanguageManager.get("settings_aniso"), new AnisoToggle(this),
                            LanguageManager.get("settings_aniso_tt"));
                }
                quality.addStepper(LanguageManager.get("settings_city_detail"),
                        LanguageManager.get("settings_city_detail_tt"), new SettingsAction(this, 5),
                        new SettingsAction(this, 6), new SettingsBinding(this, 21));
                quality.addToggle(LanguageManager.get("settings_clouds"), new CloudsToggle(this), null);
                quality.addChoice(LanguageManager.get("settings_painted_map"), LanguageManager.get("settings_painted_map_off"),
                        LanguageManager.get("settings_painted_map_on"), new PaintedMapToggle(this),
                        LanguageManager.get("settings_painted_map_tt"));
                if (!hasNoPlatform()) {
                    quality.addChoice(LanguageManager.get("settings_map_detail"),
                            LanguageManager.get("settings_map_detail_lite"), LanguageManager.get("settings_map_detail_high"),
                            new MapDetailToggle(this), LanguageManager.get("settings_map_detail_tt"));
                }
                if (AppSupport.platformConfig != null) {
                    Graphics graphics = Budget.graphics;
                    // The string is "3.0" only when graphics is non-null and reports GL 3.0
                    // support; it is substituted into the tooltip text.
                    String glVersion = graphics != null && graphics.isGL30Available() ? "3.0" : "2.0";
                    quality.addChoice(LanguageManager.get("settings_gles3"), LanguageManager.get("settings_gles3_off"),
                            LanguageManager.get("settings_gles3_auto"), new Gles3Toggle(this),
                            LanguageManager.format("settings_gles3_tt", glVersion));
                }
                int fillY = nextSectionY(quality);
                Section fill = addSection(x, LanguageManager.get("settings_sec_fill"), fillY, width, ImageAssets.paletteIcon);
                String politicalLabel = LanguageManager.get("settings_fill_political");
                SettingsBinding politicalGetter = new SettingsBinding(this, 22);
                ExtraSettingsBinding politicalSetter = new ExtraSettingsBinding(this, 0);
                // Both fill sliders run from 20 to 125 in steps of 5, with a marker at 100.
                // PercentBinding adapts the separate getter and setter to the slider's value
                // holder.
                fill.addSlider(politicalLabel, 20, 125, 5, new PercentBinding(politicalGetter, politicalSetter),
                        LanguageManager.get("settings_fill_tt")).markerValue = 100;
                String modesLabel = LanguageManager.get("settings_fill_modes");
                ExtraSettingsBinding modesGetter = new ExtraSettingsBinding(this, 3);
                ExtraSettingsBinding modesSetter = new ExtraSettingsBinding(this, 4);
                fill.addSlider(modesLabel, 20, 125, 5, new PercentBinding(modesGetter, modesSetter),
                        LanguageManager.get("settings_fill_tt")).markerValue = 100;
                int frameY = nextSectionY(fill);
                Section frame = addSection(x, LanguageManager.get("settings_sec_frame"), frameY, width, ImageAssets.aspectRatioIcon);
                String gradeLabel = LanguageManager.get("settings_frame_grade");
                // Evaluates to 150, so the grade slider runs from 0 to 150 in steps of 5.
                int gradeMax = Math.round(150.0F);
                ExtraSettingsBinding gradeGetter = new ExtraSettingsBinding(this, 5);
                ExtraSettingsBinding gradeSetter = new ExtraSettingsBinding(this, 6);
                frame.addSlider(gradeLabel, 0, gradeMax, 5, new PercentBinding(gradeGetter, gradeSetter),
                        LanguageManager.get("settings_frame_grade_tt")).markerValue = 100;
                int bordersY = nextSectionY(frame);
                // This single binding object is shared as the condition of several width, mode and
                // alpha rows and feeds the ConditionalText sources, so every colour-dependent row
                // tests the same setting.
                SettingsBinding colorsDisabled = new SettingsBinding(this, 0);
                String offText = LanguageManager.get("settings_off");
                Section borders = addSection(x, LanguageManager.get("settings_borders"), bordersY, width,
                        ImageAssets.borderColorIcon);
                borders.addToggle(LanguageManager.get("settings_borders_show"), new BordersToggle(this),
                        LanguageManager.get("settings_borders_show_tt"));
                borders.addChoice(LanguageManager.get("settings_country_fill"),
                        LanguageManager.get("settings_country_fill_smooth"), LanguageManager.get("settings_country_fill_sharp"),
                        new CountryFillToggle(this), LanguageManager.get("settings_country_fill_tt"));
                String noiseLabel = LanguageManager.get("settings_border_noise");
                SettingsBinding noiseGetter = new SettingsBinding(this, 1);
                SettingsBinding noiseSetter = new SettingsBinding(this, 2);
                SliderWidget noise = borders.addSlider(noiseLabel, 0, 400, 10,
                        new SliderBinding(this, noiseGetter, noiseSetter), LanguageManager.get("settings_border_noise_tt"));
                // The noise slider has its own condition binding rather than colorsDisabled, and
                // its marker sits at the bottom of its 0 to 400 range.
                noise.markerValue = 0;
                noise.condition = new SettingsBinding(this, 3);
                String borderWidthLabel = LanguageManager.get("settings_border_width");
                SettingsBinding borderWidthGetter = new SettingsBinding(this, 4);
                SettingsBinding borderWidthSetter = new SettingsBinding(this, 5);
                SliderWidget borderWidth = borders.addSlider(borderWidthLabel, 0, 300, 5,
                        new SliderBinding(this, borderWidthGetter, borderWidthSetter), null);
                // Evaluates to 110; the outline and alpha markers below round to 230 and 15 in the
                // same way.
                borderWidth.markerValue = Math.round(110.0F);
                borderWidth.condition = colorsDisabled;
                borders.addTextSetting(LanguageManager.get("settings_border_color"),
                        LanguageManager.get("settings_border_select_color"), new SettingsBinding(this, 6),
                        new SettingsBinding(this, 7), new ConditionalText(colorsDisabled, offText, 0));
                int outlineY = nextSectionY(borders);
                Section outline = addSection(x, LanguageManager.get("settings_sec_outline"), outlineY, width,
                        ImageAssets.borderColorIcon);
                String outlineWidthLabel = LanguageManager.get("settings_outline_width");
                SettingsBinding outlineGetter = new SettingsBinding(this, 8);
                SettingsBinding outlineSetter = new SettingsBinding(this, 9);
                SliderWidget outlineWidth = outline.addSlider(outlineWidthLabel, 0, 300, 5,
                        new SliderBinding(this, outlineGetter, outlineSetter), null);
                outlineWidth.markerValue = Math.round(230.0F);
                outlineWidth.condition = colorsDisabled;
                outline.addChoice(LanguageManager.get("settings_gradient_mode"), LanguageManager.get("settings_gradient_default"),
                        LanguageManager.get("settings_gradient_country"), new GradientModeToggle(this),
                        LanguageManager.get("settings_outline_tt")).condition = colorsDisabled;
                outline.addTextSetting(LanguageManager.get("settings_gradient_color"),
                        LanguageManager.get("settings_gradient_select_color"), new SettingsBinding(this, 10),
                        new SettingsBinding(this, 11), new ConditionalText(colorsDisabled, offText, 1));
                String alphaLabel = LanguageManager.get("settings_gradient_alpha");
                SettingsBinding alphaGetter = new SettingsBinding(this, 12);
                SettingsBinding alphaSetter = new SettingsBinding(this, 14);
                SliderWidget alpha = outline.addSlider(alphaLabel, 0, 100, 5,
                        new SliderBinding(this, alphaGetter, alphaSetter), null);
                alpha.markerValue = Math.round(15.000001F);
                alpha.condition = colorsDisabled;
                int glowY = nextSectionY(outline);
                Section glow = addSection(x, LanguageManager.get("settings_sec_glow"), glowY, width, ImageAssets.autoAwesomeIcon);
                String glowSizeLabel = LanguageManager.get("settings_glow_size");
                SettingsBinding glowGetter = new SettingsBinding(this, 15);
                SettingsBinding glowSetter = new SettingsBinding(this, 16);
                SliderWidget glowSize = glow.addSlider(glowSizeLabel, 0, 300, 5,
                        new SliderBinding(this, glowGetter, glowSetter), null);
                glowSize.markerValue = Math.round(300.0F);
                glowSize.condition = colorsDisabled;
                glow.addChoice(LanguageManager.get("settings_glow_mode"), LanguageManager.get("settings_glow_default"),
                        LanguageManager.get("settings_glow_country"), new GlowModeToggle(this),
                        LanguageManager.get("settings_glow_tt")).condition = colorsDisabled;
                glow.addTextSetting(LanguageManager.get("settings_glow_color"),
                        LanguageManager.get("settings_glow_select_color"), new SettingsBinding(this, 18),
                        new SettingsBinding(this, 19), new ColorChoiceSource(this, colorsDisabled, offText, 0));
                bottom = nextSectionY(glow);
            }
        } else {
            Section display = addSection(x, LanguageManager.get("settings_sec_display"), 0, width, ImageAssets.desktopWindowsIcon);
            if (hasNoPlatform()) {
                display.addStepper(LanguageManager.get("settings_monitor"), null, new SettingsAction(this, 8),
                        new SettingsAction(this, 17), new SettingsBinding(this, 28));
                display.addStepper(LanguageManager.get("settings_resolution"), null, new SettingsAction(this, 20),
                        new SettingsAction(this, 21), new SettingsBinding(this, 29));
                display.addStepper(LanguageManager.get("settings_mode"), null, new SettingsAction(this, 22),
                        new SettingsAction(this, 23), new ExtraSettingsBinding(this, 1));
            }
            if (AppSupport.platformConfig != null) {
                display.addStepper(LanguageManager.get("settings_orientation"), null, new SettingsAction(this, 24),
                        new SettingsAction(this, 9), new SettingsBinding(this, 23));
                display.addToggle(LanguageManager.get("settings_cutout_mode"), new CutoutModeToggle(this), null);
            }
            int scaleY = nextSectionY(display);
            Section scale = addSection(x, LanguageManager.get("settings_sec_scale"), scaleY, width, ImageAssets.formatSizeIcon);
            scale.addStepper(LanguageManager.get("settings_ui_scale"), null, new SettingsAction(this, 10),
                    new SettingsAction(this, 11), new SettingsBinding(this, 24));
            scale.addStepper(LanguageManager.get("settings_ui_density"), LanguageManager.get("settings_ui_density_hint"),
                    new SettingsAction(this, 12), new SettingsAction(this, 13), new SettingsBinding(this, 25));
            scale.addStepper(LanguageManager.get("settings_font_scale"), null, new SettingsAction(this, 14),
                    new SettingsAction(this, 16), new SettingsBinding(this, 26));
            int performanceY = nextSectionY(scale);
            Section performance = addSection(x, LanguageManager.get("settings_sec_performance"), performanceY, width,
                    ImageAssets.speedIcon);
            performance.addToggle(LanguageManager.get("settings_show_fps"), new ShowFpsToggle(this), null);
            performance.addStepper(LanguageManager.get("settings_target_fps"), LanguageManager.get("settings_tt_target_fps"),
                    new SettingsAction(this, 18), new SettingsAction(this, 19), new SettingsBinding(this, 27));
            if (hasNoPlatform()) {
                performance.addToggle(LanguageManager.get("settings_vsync"), new VsyncToggle(this), null);
            }
            bottom = nextSectionY(performance);
        }
        // bottom already includes the 12-unit gap that nextSectionY adds after the last section.
        // Removing that gap and adding 6 back makes the content end 6 units below the last box.
        // For example, with scale returning its input, 518 becomes 512.
        int trimmed = bottom - UiDraw.scale(12);
        return UiDraw.scale(6) + trimmed;
    }

    /**
     * Shows items whose vertical span overlaps the open interval between top and bottom.
     */
    public final void updateItemVisibility(int top, int bottom) {
        for (int i = 0; i < items.size(); i++) {
            BaseActor item = items.get(i);
            // Both comparisons are strict, so an item that only touches an edge counts as hidden.
            // With top 100, an item at y 40 with height 60 ends exactly at 100 and is hidden.
            boolean visible = (item.y + item.height) > top && item.y < bottom;
            // Items scrolled out of view are deactivated, but nothing here reactivates them when
            // they come back into view.
            if (!visible && item.active) item.setActive(false);
            item.visible = visible;
        }
    }

    public final void releaseFocus() {
        // The hover text is shared with other owners, so it is cleared only when it still equals
        // the key this page set.
        if (activeKey != null && activeKey.equals(Tooltip.hoverText)) {
            Tooltip.hoverText = null;
        }
        activeKey = null;
    }

    public final Section addSection(int x, String title, int y, int width, int iconIdx) {
        Section s = new Section(x, y, width, title, iconIdx);
        // The header row goes into items before any of its rows, so in build order it precedes the
        // content it frames.
        items.add(s.buffer);
        return s;
    }

    public final void runDeferred() {
        // Tasks run in insertion order, which keeps each stepper's own text task ahead of any
        // extra task queued for the same button.
        for (int i = 0; i < deferredActions.size(); i++) deferredActions.get(i).run();
    }

    /**
     * Skips hidden or inactive sliders. The horizontal bounds are inclusive, the top bound comes
     * from MathUtil.offset instead of s.y, and the first match in build order wins. Returns null
     * when no slider contains the point.
     */
    public final SliderWidget sliderAt(int x, int y) {
        return findSliderAt(x, y);
    }

    /** Leaving the page: drops the hover text it set. */
    public final void close() {
        releaseFocus();
    }

    public final SliderWidget findSliderAt(int x, int y) {
        for (int i = 0; i < sliders.size(); i++) {
            SliderWidget s = sliders.get(i);
            if (!s.visible || !s.isActive()) continue;
            int top = MathUtil.offset(8, WidgetUtils.getLineHeight(), s.y);
            if (x >= s.x && x <= s.x + s.width && y >= top && y <= s.y + s.height) return s;
        }
        return null;
    }

    public static boolean hasNoPlatform() {
        // True when platformConfig is null; buildPage uses it to choose between the two sets of
        // platform-dependent rows.
        return AppSupport.platformConfig == null;
    }

    /**
     * Of these methods, only getConsent is called in this class, from buildPage.
     */
    public interface SettingsHost {
        GameContext getConsent();

        ColorPicker getRenderer();

        /** The colour picker under the name the colour rows' task asks for it by. */
        default ColorPicker getColorPicker() {
            return getRenderer();
        }

        void onSettingsChanged(int[] quality);
    }

    public interface FloatConsumer {
        void setValue(float value);
    }

    public interface FloatSupplier {
        float get();
    }

    /**
     * Receives text produced by an editor; SectionCallbackAdapter passes it the confirmed hex
     * string from the colour picker.
     */
    public interface StringConsumer {
        void onTextChanged(String text);
    }

    /**
     * Pulled for button and label text, either once at build time or by the deferred tasks.
     */
    public interface TextSupplier {
        String getText();
    }

    /**
     * A layout cursor for one section. x and width describe the inset content column, y is the
     * next free row position, and dirty stays true until the first row is placed.
     */
    public final class Section {
        public boolean dirty = true;
        public final CaptionRow buffer;
        public final int x, width;
        public int y;

        public Section(int x, int y, int width, String title, int iconIdx) {
            this.buffer = new CaptionRow(x, title, y, width, iconIdx);
            // The content column is inset 6 scaled units from the header's left edge, and its
            // width is narrowed from the header width by subtractProduct.
            this.x = x + UiDraw.scale(6);
            this.width = LayoutMath.subtractProduct(6, 2, width);
            // Rows start below the title by at least 32 scaled units, or 14 plus the line height
            // if that is larger. With scale returning its input and a line height of 20, the first
            // row starts 34 units below y.
            this.y = Math.max(UiDraw.scale(32), UiDraw.scale(14) + WidgetUtils.getLineHeight()) + y;
        }

        /**
         * Gives outside helpers such as SectionCallbackAdapter access to the enclosing page, so
         * they can reach runDeferred.
         */
        public SettingsPage page() {
            return SettingsPage.this;
        }
        /** The enclosing page, as a field for ActionRunner. */
        public final SettingsPage page = SettingsPage.this;

        // Every row after the first records a divider offset in the section header.
        public final int advance() {
            // The first row gets no divider, because there is nothing above it within the section.
            if (!dirty) {
                int mid = UiDraw.scale(3);
                // With mid 3 the divider lies at y minus 2, inside the 3-unit gap between rows;
                // integer division halves mid rounding down.
                int divY = y - mid + mid / 2;
                // Stored relative to the header's y, so the dividers stay aligned with the box
                // however it is placed.
                int offset = divY - buffer.y;
                // The divider array doubles in size when it is full, and dividerCount tracks how
                // many slots are in use.
                if (buffer.dividerCount == buffer.dividers.length) {
                    int[] grown = new int[buffer.dividers.length * 2];
                    System.arraycopy(buffer.dividers, 0, grown, 0, buffer.dividers.length);
                    buffer.dividers = grown;
                }
                buffer.dividers[buffer.dividerCount++] = offset;
            }
            dirty = false;
            // Returns the row's top before its height is added; every add method must call
            // advanceBy afterwards, or the next row would overlap this one.
            return y;
        }

        public final ToggleSwitch addChoice(String label, String optionA, String optionB,
                                            ToggleWidget.BooleanHolder getter, String tooltip) {
            int h = WidgetUtils.getTitleHeight();
            int y = advance();
            ToggleSwitch segmented = new ToggleSwitch(
                    x, y, width, h, label, optionA, optionB, getter, new SettingsAction(SettingsPage.this, 27));
            // Both halves are added as separate items, so updateItemVisibility clips and
            // deactivates them independently of the outer switch.
            items.add(segmented);
            items.add(segmented.offHalf);
            items.add(segmented.onHalf);
            if (tooltip != null && !tooltip.isEmpty()) {
                segmented.text = tooltip;
                // With a tooltip, the label is narrowed to fit before the off half, and the help
                // button is placed just after the measured label text.
                int midTextW = MathUtil.fitWidth(10, segmented.offHalf.x - segmented.x, WidgetUtils.getRowHeight()) - UiDraw.scale(10);
                segmented.labelWidth = midTextW;
                addTooltip(x + UiDraw.scale(10) + WidgetUtils.measureText(midTextW, label), y, h, tooltip);
            }
            advanceBy(h);
            return segmented;
        }

        public final void addTextSetting(String label, String dialogTitle, TextSupplier getter, StringConsumer setter,
                                         TextSupplier colorSupplier) {
            int h = WidgetUtils.getTitleHeight();
            int y = advance();
            // Same split as the privacy row: the value button takes at most 140 units or half the
            // row, and the label gets the rest minus 10.
            int labelW = Math.min(UiDraw.scale(140), width / 2);
            SettingsPage page = SettingsPage.this;
            page.items.add(new LabelWidget(x, label, y, width - labelW - UiDraw.scale(10), h));
            // The button starts with getter's current text. The deferred ActionRunnable below,
            // built from the colour source and the getter, is queued so runDeferred can update
            // this button again later.
            TextButton colorBtn = new ValueLabel(
                    x + width - labelW - UiDraw.scale(10), y + UiDraw.scale(3), labelW, h - UiDraw.scale(6),
                    getter.getText(), Color.WHITE, UiDraw.buttonTextColor, null);
            colorBtn.bordered = true;
            colorBtn.wrapping = true;
            page.items.add(colorBtn);

            page.deferredActions.add(new ActionRunnable(colorSupplier, colorBtn, getter, 10));
            // Set as fallbackAction rather than the constructor action, which is null here; the
            // task captures the dialog title, getter and setter.
            colorBtn.fallbackAction = new CapturedTask(this, colorBtn, dialogTitle, getter, setter, 1);
            advanceBy(h);
        }

        public final void advanceBy(int height) {
            // Advances by the row height through MathUtil.offset; every add method calls this as
            // its last step.
            y = MathUtil.offset(3, height, y);
        }

        public final void addTooltip(int helpX, int rowY, int rowH, String text) {
            // The one-element array lets the DispatchTask refer to the button, which does not
            // exist yet when the task is built inside the constructor call; the slot is filled
            // right afterwards.
            SettingsButton[] holder = new SettingsButton[1];
            holder[0] = new SettingsButton(helpX + UiDraw.scale(2), rowY, WidgetUtils.getRowHeight(), rowH, text,
                    new DispatchTask(this, 28, holder));
            items.add(holder[0]);
        }

        public final SliderWidget addSlider(String label, int min, int max, int step, SliderWidget.ValueHolder callback,
                                            String tooltip) {
            // A slider row is taller than the other rows; its height comes from MathUtil.rowHeight
            // based on the line height.
            int sp = MathUtil.rowHeight(33, WidgetUtils.getLineHeight(), UiDraw.scale(50));
            int y = advance();
            SliderWidget sl = new SliderWidget(x, y, width, sp, label, min, max, step, callback);
            SettingsPage page = SettingsPage.this;
            page.items.add(sl);
            // Registered in both lists: items for visibility and sliders for findSliderAt.
            page.sliders.add(sl);
            if (tooltip != null && !tooltip.isEmpty()) {
                sl.labelWidth = sl.computeValueWidth(WidgetUtils.getRowHeight());
                addTooltip(x + UiDraw.scale(10) + WidgetUtils.measureText(sl.labelWidth, label), y,
                        UiDraw.scale(8) + WidgetUtils.getLineHeight(), tooltip);
            }
            advanceBy(sp);
            return sl;
        }

        public final ButtonWidget addStepper(String label, String tooltip,
                                             Runnable onDecrement, Runnable onIncrement, TextSupplier btnSource) {
            int h = WidgetUtils.getTitleHeight();
            int y = advance();
            SettingsPage page = SettingsPage.this;
            // The current size marks the index of this row's first actor. The label is appended
            // first, so the cast at that index below is valid only while that order holds.
            int n = page.items.size();
            ActionRunner decrement = new ActionRunner(this, onDecrement, 0);
            ActionRunner increment = new ActionRunner(this, onIncrement, 1);
            int labelW = UiDraw.scale(10);
            int arrowW = UiDraw.scale(30);
            int controlW = WidgetUtils.computeWidth(width);
            // The two arrows take 30 units each, and the middle button gets the rest of the
            // control width. With a control width of 150, < sits at middleX, the middle button at
            // +30 with width 90, and > at +120.
            int textW = controlW - arrowW * 2;
            int middleX = MathUtil.alignRight(x, width, labelW, controlW);
            page.items.add(new LabelWidget(x, label, y, middleX - x - UiDraw.scale(6), h));
            page.items.add(new RepeatButtonWidget(middleX, y + UiDraw.scale(3), arrowW, h - UiDraw.scale(6),
                    "<", decrement));
            // Clicking the value itself runs the same increment runner as the > arrow.
            ButtonWidget middleBtn = new ButtonWidget(middleX + arrowW, y + UiDraw.scale(3), textW, h - UiDraw.scale(6),
                    increment);
            page.items.add(middleBtn);
            page.items.add(new RepeatButtonWidget(middleX + arrowW + textW, y + UiDraw.scale(3), arrowW, h - UiDraw.scale(6),
                    ">", increment));

            if (tooltip != null && !tooltip.isEmpty()) {
                // The tooltip is copied onto all four actors of the row, so hovering any of them
                // shows it.
                for (int i = n; i < page.items.size(); i++) page.items.get(i).text = tooltip;
                LabelWidget lb = (LabelWidget) page.items.get(n);
                lb.textOffset = Math.max(0, WidgetUtils.getRowHeight());
                int labelColW = MathUtil.fitWidth(10, lb.width, WidgetUtils.getRowHeight());
                addTooltip(x + UiDraw.scale(10) + WidgetUtils.measureText(labelColW, label), y, h, tooltip);
            }
            // The middle button's text is filled from btnSource only when runDeferred runs. It is
            // returned so callers can queue more work on it, as the language row does.
            page.deferredActions.add(new DispatchTask(middleBtn, 29, btnSource));
            advanceBy(h);
            return middleBtn;
        }

        public final void addToggle(String label, ToggleWidget.BooleanHolder callback, String tooltip) {
            int h = WidgetUtils.getTitleHeight();
            int y = advance();
            ToggleWidget switchWidget = new ToggleWidget(x, y, width, h, label, callback,
                    new SettingsAction(SettingsPage.this, 27));
            items.add(switchWidget);
            if (tooltip != null && !tooltip.isEmpty()) {
                switchWidget.text = tooltip;
                // The measured width is stored on the widget as its label width and also reused to
                // place the help button after the label text.
                int pw = switchWidget.labelWidthCache = switchWidget.computeWidth(WidgetUtils.getRowHeight());
                addTooltip(x + UiDraw.scale(10) + WidgetUtils.measureText(pw, label), y, h, tooltip);
            }
            advanceBy(h);
        }

        /**
         * A TextButton that, once value is set, draws a plain bordered box with value centred in
         * it instead of its normal look.
         */
        public final class ValueLabel extends TextButton {
            public String value;
            /** Colour rows: with no text value the label shows colorText on a fill of color (ActionRunnable kind 10 sets them). */
            public boolean colorMode;
            public String colorText;
            public Color color;
            public float brightness;

            public ValueLabel(int x, int y, int w, int h, String text, Color textColor, Color border, Runnable action) {
                super(x, y, w, h, text, textColor, border, action);
            }

            @Override
            public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
                // Both branches ignore offsetX: the fallback passes 0 for it, and the custom
                // branch draws at x.
                if (value == null) {
                    if (colorMode && color != null) {
                        fillColor = color;
                        textColor = brightness > 0.5f ? Color.BLACK : Color.WHITE;
                        text2 = colorText;
                    }
                    super.draw(batch, 0, offsetY);
                    return;
                }
                if (!visible) return;
                int drawX = x, drawY = offsetY + y;
                // The panel colour is passed to batch.H before the one-pixel image is stretched
                // over the button, and white is passed afterwards so the outline and text start
                // from an untinted batch.
                batch.setColor(UiDraw.panelColor);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, drawX, drawY, width, height);
                batch.setColor(Color.WHITE);
                UiDraw.drawOutline(drawX, drawY, width, height, UiDraw.scale(1),
                        WidgetUtils.withAlpha(UiDraw.borderColor, 0.6f), batch);
                // The text is limited to the button width minus 12 units, leaving 6 units of
                // padding on each side.
                UiDraw.drawCenteredText(batch, value, drawX + width / 2, drawY + height / 2,
                        width - UiDraw.scale(12), UiDraw.textColor);
            }
        }
    }
}
