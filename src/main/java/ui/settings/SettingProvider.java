/*
 * Binds one settings row to GameSettings. A single class implements the condition, float getter,
 * float setter, text getter and text setter interfaces, and kind picks which field each method
 * reads or writes. The kind numbers differ between methods: get answers kinds 1, 4, 8, 12 and 15,
 * while accept answers 2, 5, 9 and 14. A row that both reads and writes a value therefore uses two
 * instances with different kinds. Any kind a method does not list goes to that method's default
 * field.
 */
package ui.settings;

import app.core.Align;
import app.editor.LayoutMath;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Provides dynamic settings values/actions for different setting rows.
 */
public class SettingProvider implements SliderWidget.Condition, SettingsPage.FloatSupplier, SettingsPage.FloatConsumer, SettingsPage.TextSupplier, SettingsPage.StringConsumer {

    /** Discriminator for {@link #get()}, {@link #setValue(float)}, {@link #getText()}, and {@link #onTextChanged(String)}. */
    public final int kind;
    /**
     * All reads and writes go through screen.settings, so instances built on the same page share
     * one settings object.
     */
    public final SettingsPage screen;

    public SettingProvider(SettingsPage screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public boolean act() {
        // Kind 0 enables its row only while borders are not disabled; every other kind, whatever
        // its number, follows rasterMapFill.
        switch (kind) {
            case 0:
                return !screen.settings.bordersDisabled;

            default:
                return screen.settings.rasterMapFill;
        }
    }

    @Override
    public void onTextChanged(String value) {
        // Kinds 7 and 11 store the border and gradient colour strings exactly as given; every
        // other kind writes the glow colour.
        switch (kind) {
            case 7:
                screen.settings.borderColorHex = value;
                return;

            case 11:
                screen.settings.gradientColorHex = value;
                return;

            default:
                screen.settings.glowColorHex = value;
        }
    }

    @Override
    public void setValue(float value) {
        // Incoming values are clamped before they are stored. Kind 2 is held to 0..4 (so 5.2
        // stores 4), the two modifier defaults are bounded only from below, gradient alpha is held
        // to 0..1 and the glow modifier to 0..3.
        switch (kind) {
            case 2:
                screen.settings.borderNoise = Math.max(0.0f, Math.min(4.0f, value));
                return;

            case 5:
                screen.settings.borderModifierDefault = Math.max(0.0f, value);
                return;

            case 9:
                screen.settings.sdfModifierDefault = Math.max(0.0f, value);
                return;

            case 14:
                screen.settings.gradientAlpha = Math.max(0.0f, Math.min(1.0f, value));
                return;

            default:
                screen.settings.glowModifier = Math.max(0.0f, Math.min(3.0f, value));
        }
    }

    @Override
    public float get() {
        switch (kind) {
            case 1:
                return screen.settings.borderNoise;

            case 4:
                return screen.settings.borderModifierDefault;

            case 8:
                return screen.settings.sdfModifierDefault;

            case 12:
                return screen.settings.gradientAlpha;

            case 15:
                return screen.settings.glowModifier;

            // The default read is the political fill density, so kind 0 and any other unlisted
            // kind show that value.
            default:
                return screen.settings.fillDensityPolitical;
        }
    }

    @Override
    public String getText() {
        switch (kind) {
            case 6:
                // A missing colour string falls back to a fixed hex default, so this never returns
                // null.
                String hex2 = screen.settings.borderColorHex;
                return hex2 == null ? "#0D0D0D" : hex2;

            case 10:
                String hex1 = screen.settings.gradientColorHex;
                return hex1 == null ? "#000000" : hex1;

            case 13:
                // Maps -1..3 and 99 to their own translated names; any other value is labelled
                // medium.
                int ql = screen.settings.graphicsQuality;
                return ql == 99 ? LanguageManager.translate("settings_graphics_custom")
                     : (ql == -1 ? LanguageManager.translate("settings_graphics_very_low")
                     : (ql == 0 ? LanguageManager.translate("settings_graphics_low")
                     : (ql == 1 ? LanguageManager.translate("settings_graphics_med")
                     : (ql == 2 ? LanguageManager.translate("settings_graphics_high")
                     : (ql == 3 ? LanguageManager.translate("settings_graphics_ultra")
                     : LanguageManager.translate("settings_graphics_med"))))));

            case 17: {
                GameSettings settings = screen.settings;
                String s;
                // Zero or negative minutes means autosave is off.
                if (settings.autosaveIntervalMinutes <= 0) {
                    s = LanguageManager.translate("settings_off");
                } else {
                    // With 5 minutes and no usable translation, this yields "5 min"; otherwise {0}
                    // in the translated pattern is replaced in the same way.
                    String format = LanguageManager.translate("settings_autosave_min");
                    // Fall back when the translation is missing or only echoes its key
                    s = (format == null || format.equals("settings_autosave_min") ? "{0} min" : format)
                            .replace("{0}", String.valueOf(settings.autosaveIntervalMinutes));
                }
                return s;
            }

            case 18:
                String hex = screen.settings.glowColorHex;
                return hex == null ? "#FFFFFF" : hex;

            case 20:
                // Shader levels 0, 1 and 3 have their own names; 2 and any other value show as
                // high.
                int ms = screen.settings.mapShaderQuality;
                return ms == 0 ? LanguageManager.translate("settings_shader_low")
                     : (ms == 1 ? LanguageManager.translate("settings_shader_med")
                     : (ms == 3 ? LanguageManager.translate("settings_shader_ultra")
                     : LanguageManager.translate("settings_shader_high")));

            case 21:
                // City detail 0 is off, 1 is low and 2 is medium; 3 and any other value show as
                // high.
                int cd = screen.settings.cityDetail;
                return cd == 0 ? LanguageManager.translate("settings_city_detail_off")
                     : (cd == 1 ? LanguageManager.translate("settings_city_detail_low")
                     : (cd == 2 ? LanguageManager.translate("settings_city_detail_med")
                     : LanguageManager.translate("settings_city_detail_high")));

            case 23:
                int om = screen.settings.orientationMode;
                // Mode 1 is portrait and 2 is auto; every other value, 0 included, is landscape.
                // English fallbacks are used when a translation returns null.
                return om != 1
                     ? (om != 2
                     ? (LanguageManager.translate("settings_orient_landscape") != null ? LanguageManager.translate("settings_orient_landscape") : "Landscape")
                     : (LanguageManager.translate("settings_orient_auto") != null ? LanguageManager.translate("settings_orient_auto") : "Auto"))
                     : (LanguageManager.translate("settings_orient_portrait") != null ? LanguageManager.translate("settings_orient_portrait") : "Portrait");

            case 24:
                StringBuilder sb9 = new StringBuilder();
                // Scale, density and font scale are each formatted through LayoutMath with a
                // factor of 100 and a % suffix, using a new StringBuilder on every call.
                return LayoutMath.appendRoundedFloat(screen.settings.uiScale, 100.0f, sb9, "%");

            case 25:
                StringBuilder sb8 = new StringBuilder();
                return LayoutMath.appendRoundedFloat(screen.settings.uiDensity, 100.0f, sb8, "%");

            case 26:
                StringBuilder sb7 = new StringBuilder();
                return LayoutMath.appendRoundedFloat(screen.settings.fontScale, 100.0f, sb7, "%");

            case 27:
                // A zero or negative targetFps reads as unlimited.
                return screen.settings.targetFps > 0 ? Align.appendWithSuffix(screen.settings.targetFps, " FPS", new StringBuilder()) : LanguageManager.translate("settings_unlimited");

            case 28:
                // A label is looked up only for an index inside the label list; otherwise a
                // translated default is shown, which also covers an empty list.
                return (screen.settings.monitorIndex >= 0 && screen.settings.monitorIndex < screen.settings.monitorLabels.size())
                ? screen.settings.monitorLabels.get(screen.settings.monitorIndex) : LanguageManager.translate("monitor_default");

            default:
                // Resolution labels use the same bounds check, with their own translated default.
                return (screen.settings.resolutionIndex >= 0 && screen.settings.resolutionIndex < screen.settings.resolutionLabels.size())
                ? screen.settings.resolutionLabels.get(screen.settings.resolutionIndex) : LanguageManager.translate("resolution_auto");
        }
    }
}
