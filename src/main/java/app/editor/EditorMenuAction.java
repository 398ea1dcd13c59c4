/*
 * Runs one command of the government editor screen. The command is chosen by an integer action
 * code fixed at construction, so a single Runnable class can serve every menu entry. Most codes
 * read the screen's selected entry. They either edit its form directly and then refresh and mark
 * the screen dirty, or open one of the screen's input, confirm or color dialogs with a callback
 * object that makes the change later. Codes without their own case, including negative ones, open
 * the color dialog.
 */
package app.editor;

import java.util.ArrayList;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class EditorMenuAction implements Runnable {

    /**
     * Action code. Values 0 to 12 have their own branches, and every other value opens the color
     * picker.
     */
    public final int action;

    /**
     * Screen whose selection, entry list and dialogs every action works on.
     */
    public final GameSession screen;

    public EditorMenuAction(GameSession screen, int action) {
        this.action = action;
        this.screen = screen;
    }

    @Override
    public final void run() {

        GameSession screen = this.screen;

        switch (this.action) {
            // Code 0 asks the platform for an image. The callback is given the form captured here,
            // so it holds that form no matter what is selected when the pick arrives.
            case 0: {
                GovernmentForm form = screen.selectedForm.form;
                screen.game.fileChooser.pickImage(new SymbolImageCallback(screen, form));
                break;
            }
            case 1: {
                GovernmentForm form = screen.selectedForm.form;
                String title = LanguageManager.translate("governmentseditorscreen_icon_title");
                // A form with no icon name shows an empty field instead of null.
                String current = form.iconName != null ? form.iconName : "";
                // Fixed example icon names, passed as the dialog's hint text.
                String examples = "ic_mat_groups, ic_factory, ic_church";
                screen.inputDialog.show(title, current, examples, new IconNameCallback(screen, form));
                break;
            }
            // Code 2 clears the custom color and icon and drops the cached resolved icon, so no
            // stale icon stays in use. It then refreshes the view and flags unsaved changes.
            case 2: {
                GovernmentForm form = screen.selectedForm.form;
                form.colorHex = null;
                form.iconName = null;
                form.resetResolvedIcon();
                screen.refreshSelection();
                screen.markDirty();
                break;
            }
            case 3: {
                screen.close();
                break;
            }
            case 4: {
                // Saving runs only when the screen reports changes, so code 4 does nothing on an
                // unchanged screen.
                if (screen.dirty) {
                    screen.saveAll();
                }
                break;
            }
            case 5: {
                // Code 5 only asks for confirmation. The reset itself is done by GameResetAction
                // if the user accepts.
                String title = LanguageManager.translate("governmentseditorscreen_restore_title");
                String msg = LanguageManager.translate("editor_gov_reset_all_msg");
                String okText = LanguageManager.translate("editor_gov_reset_all_ok");
                String cancelText = LanguageManager.translate("editor_gov_keep");
                screen.confirmDialog.show(title, msg, okText, cancelText, new GameResetAction(screen));
                break;
            }
            case 6: {
                String title = LanguageManager.translate("editor_gov_new_title");
                String message = LanguageManager.translate("editor_gov_new_hint");
                // The new-government dialog starts empty, and the callback handles whatever value
                // is typed.
                screen.inputDialog.show(title, "", message, new NewGovernmentCallback(screen));
                break;
            }
            case 7: {
                GameSession.FormEntry entry = screen.selectedForm;
                // Code 7 toggles the selected entry. A missing selection, or an entry that cannot
                // be toggled, leaves everything unchanged.
                if (entry == null || !entry.builtIn) {
                    break;
                }
                if (entry.enabled) {
                    // Counts enabled entries across the whole list, including the selected one.
                    // Example: with three entries of which only the selected one is enabled, the
                    // count is 1 and disabling is refused.
                    int activeGovCount = 0;

                    ArrayList<GameSession.FormEntry> allGovernments = screen.entries;
                    for (GameSession.FormEntry govEntry : allGovernments) {
                        if (govEntry.enabled) {
                            activeGovCount++;
                        }
                    }

                    int GOV_COUNT = activeGovCount;
                    // At least one government has to stay enabled
                    if (GOV_COUNT <= 1) {
                        String title = LanguageManager.translate("editor_gov_last_on_title");
                        String message = LanguageManager.translate("editor_gov_last_on");
                        screen.confirmDialog.showInfo(title, message, new NoOpCallback());
                        break;
                    }
                    // Disabling an entry that is still in use needs confirmation. ClearFlagAction
                    // receives the entry so it can switch it off if the user accepts.
                    if (entry.userCount > 0) {
                        String title = LanguageManager.translate("editor_gov_used_title");
                        String message = LanguageManager.format("editor_gov_used_off_msg", entry.userCount);
                        String okText = LanguageManager.translate("editor_gov_turn_off");
                        String cancelText = LanguageManager.translate("editor_gov_keep");
                        screen.confirmDialog.show(title, message, okText, cancelText, new ClearFlagAction(screen, entry));
                        break;
                    }
                    // An unused entry is disabled at once, then the list is rebuilt and the screen
                    // told that entries changed.
                    entry.enabled = false;
                    screen.rebuildList();
                    screen.onEntriesChanged();
                    break;
                }
                // Enabling a disabled entry needs no check.
                entry.enabled = true;
                screen.rebuildList();
                screen.onEntriesChanged();
                break;
            }
            case 8: {
                // Code 8 resets slots 0, 1 and 2 to their per-slot default color and name. It then
                // clears color and icon the same way code 2 does.
                GovernmentForm form = screen.selectedForm.form;
                for (int index = 0; index < 3; index++) {
                    GameSession.setSlot(form, index, GameSession.defaultSlotColor(form, index),
                            GameSession.defaultSlotName(form, index));
                }
                form.colorHex = null;
                form.iconName = null;
                form.resetResolvedIcon();
                screen.refreshSelection();
                screen.markDirty();
                break;
            }
            case 9: {
                GameSession.FormEntry entry = screen.selectedForm;
                String name = entry.form.getLocalizedName();
                String message = LanguageManager.format("governmentseditorscreen_delete_msg", name);
                // The usage count is appended as a second line, so the user sees how often the
                // government is in use before deleting it.
                if (entry.userCount > 0) {
                    message = message + "\n" + LanguageManager.format("editor_gov_used_delete_msg", entry.userCount);
                }
                String title = LanguageManager.translate("governmentseditorscreen_delete_title");
                String okText = LanguageManager.translate("editor_gov_delete_ok");
                String cancelText = LanguageManager.translate("editor_gov_keep");
                screen.confirmDialog.show(title, message, okText, cancelText, new RemoveItemAction(screen, entry));
                break;
            }
            case 10: {
                // Codes 10 and 11 move the selected entry, with true passed for code 10 and false
                // for code 11.
                screen.moveEntry(screen.selectedForm, true);
                break;
            }
            case 11: {
                screen.moveEntry(screen.selectedForm, false);
                break;
            }
            case 12: {
                GameSession.FormEntry entry = screen.selectedForm;
                String title = LanguageManager.translate("editor_gov_id_title");
                // The identifier dialog is prefilled with the form's current name().
                String current = entry.form.name();
                String message = LanguageManager.translate("editor_gov_id_hint");
                screen.inputDialog.show(title, current, message, new RenameCallback(screen, entry));
                break;
            }
            default: {
                // Any other code opens the color dialog with the entry's current color as hex.
                GameSession.FormEntry entry = screen.selectedForm;
                String title = LanguageManager.translate("governmentseditorscreen_color_title");
                String hex = GameSession.colorHexOf(entry);
                screen.colorDialog.show(title, hex, new GovernmentColorCallback(screen, entry));
                break;
            }
        }
    }
}
