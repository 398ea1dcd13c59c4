/*
 * Applies one settings change, chosen by actionId, to the owner page's GameSettings, wherever a
 * Runnable callback is expected. Most ids come in pairs that step the same setting backward and
 * forward, wrapping at the ends of its range. Some steps are delegated to GameSettings methods,
 * while others edit fields directly and clamp them into range. Any id without a case falls through
 * to owner.runDeferred().
 */
package ui.settings;

import app.editor.GameCommandTask;
import ru.nortarex.david.cgs.game.GameSettings;

public final class SettingsAction implements Runnable {

    /** Discriminator for the action handled by {@link #run()}. */
    public final int actionId;
    /**
     * Supplies both the settings object and, for the privacy case, the host activity.
     */
    public final SettingsPage owner;

    public SettingsAction(SettingsPage owner, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (actionId) {
            case 0:
                owner.settings.adjustAutosaveInterval(-1);
                return;

            case 1: {
                GameSettings settings = owner.settings;
                int quality = settings.graphicsQuality;
                // 99 marks custom settings; continue from the underlying preset
                if (quality == 99) {
                    quality = settings.graphicsCustomBase;
                }
                // Steps forward through -1, 0, 1, 2 and wraps: 0 becomes 1, while 2 becomes 3,
                // which exceeds 2, so -1 is applied.
                settings.applyGraphicsQuality(++quality > 2 ? -1 : quality);
                return;
            }

            case 2:
                owner.settings.adjustAutosaveInterval(1);
                return;

            case 3:
                owner.settings.cycleMapShaderQuality(-1);
                return;

            case 4:
                owner.settings.cycleMapShaderQuality(1);
                return;

            case 5: {
                GameSettings settings = owner.settings;
                // City detail cycles through 0..3 backward: 2 becomes 1, and 0 - 1 = -1 wraps to
                // 3.
                int level = settings.cityDetail - 1;
                if (level < 0) {
                    level = 3;
                }
                settings.cityDetail = level > 3 ? 0 : level;
                return;
            }

            case 6: {
                GameSettings settings = owner.settings;
                // Forward step: 3 + 1 = 4 exceeds 3 and wraps to 0.
                int level = settings.cityDetail + 1;
                if (level < 0) {
                    level = 3;
                }
                settings.cityDetail = level > 3 ? 0 : level;
                return;
            }

            case 7:
                // This is the only case that leaves the settings object alone and works through
                // the host activity instead.
                ((ru.nortarex.david.cgs.AndroidLauncher) app.core.Budget.platformConfig).consentManager.showPrivacyOptionsForm(new GameCommandTask(6));
                return;

            case 8: {
                GameSettings settings = owner.settings;
                int index = settings.monitorIndex - 1;
                // Below zero the index wraps to the last monitor, then is clamped into
                // 0..monitorCount-1, which also repairs a stored index already out of range. With
                // no monitors, wrapped is -1, the min gives -1 and the max gives 0.
                int wrapped = index < 0 ? settings.monitorCount - 1 : index;
                settings.monitorIndex = Math.max(0, Math.min(settings.monitorCount - 1, wrapped));
                // The resolutions are listed again after the index is settled, for the clamped monitor.
                settings.refreshResolutions();
                return;
            }

            case 9: {
                GameSettings settings = owner.settings;
                int mode = settings.orientationMode + 1;
                // Orientation modes are 0..2: stepping forward past 2 wraps to 0, and the clamp
                // keeps an out-of-range stored mode inside the range.
                settings.orientationMode = Math.max(0, Math.min(2, mode > 2 ? 0 : mode));
                return;
            }

            case 10:
                owner.settings.adjustUiScale(-1);
                return;

            case 11:
                owner.settings.adjustUiScale(1);
                return;

            case 12:
                owner.settings.adjustUiDensity(-1);
                return;

            case 13:
                owner.settings.adjustUiDensity(1);
                return;

            case 14:
                owner.settings.adjustFontScale(-1);
                return;

            case 15: {
                GameSettings settings = owner.settings;
                int quality = settings.graphicsQuality;
                // Backward graphics step, which resolves custom 99 to its base preset first. For
                // example, -1 - 1 = -2 is below -1 and wraps to 2, while 1 becomes 0.
                int previous = (quality == 99 ? settings.graphicsCustomBase : quality) - 1;
                settings.applyGraphicsQuality(previous < -1 ? 2 : previous);
                return;
            }

            case 16:
                owner.settings.adjustFontScale(1);
                return;

            case 17: {
                GameSettings settings = owner.settings;
                int index = settings.monitorIndex + 1;
                int count = settings.monitorCount;
                // Forward monitor step: reaching monitorCount wraps to 0, and with a count of 0
                // the clamp still stores 0.
                int wrapped = index >= count ? 0 : index;
                settings.monitorIndex = Math.max(0, Math.min(count - 1, wrapped));
                settings.refreshResolutions();
                return;
            }

            case 18:
                owner.settings.cycleTargetFps(-1);
                return;

            case 19:
                owner.settings.cycleTargetFps(1);
                return;

            case 20: {
                GameSettings settings = owner.settings;
                int index = settings.resolutionIndex - 1;
                // Below zero the index wraps to the last resolution. With an empty list, size() -
                // 1 is -1 and the clamp still stores 0.
                int wrapped = index < 0 ? settings.resolutionOptions.size() - 1 : index;
                settings.resolutionIndex = Math.max(0, Math.min(settings.resolutionOptions.size() - 1, wrapped));
                return;
            }

            case 21: {
                GameSettings settings = owner.settings;
                int index = settings.resolutionIndex + 1;
                // Forward resolution step: reaching the list size wraps to 0, with the same clamp
                // as the backward case.
                int wrapped = index >= settings.resolutionOptions.size() ? 0 : index;
                settings.resolutionIndex = Math.max(0, Math.min(settings.resolutionOptions.size() - 1, wrapped));
                return;
            }

            case 22: {
                GameSettings settings = owner.settings;
                int mode = settings.windowMode - 1;
                // Window modes 0..2 step backward, with 0 wrapping to 2.
                settings.windowMode = Math.max(0, Math.min(2, mode < 0 ? 2 : mode));
                return;
            }

            case 23: {
                GameSettings settings = owner.settings;
                int mode = settings.windowMode + 1;
                settings.windowMode = Math.max(0, Math.min(2, mode > 2 ? 0 : mode));
                return;
            }

            case 24: {
                GameSettings settings = owner.settings;
                int mode = settings.orientationMode - 1;
                // Orientation steps backward, with 0 wrapping to 2.
                settings.orientationMode = Math.max(0, Math.min(2, mode < 0 ? 2 : mode));
                return;
            }

            case 25: {
                GameSettings settings = owner.settings;
                int index = settings.getLanguageIndex() - 1;
                // Language indices run from 0 to 12, a fixed count of 13 in this code; stepping
                // back from 0 lands on 12.
                settings.setLanguageIndex(index < 0 ? 12 : index);
                return;
            }

            case 26: {
                GameSettings settings = owner.settings;
                int index = settings.getLanguageIndex() + 1;
                // Stepping forward from 12 gives 13, which wraps to 0.
                settings.setLanguageIndex(index >= 13 ? 0 : index);
                return;
            }

            default:
                // Every id not listed above, negatives included, is handed to the page.
                owner.runDeferred();
        }
    }
}
