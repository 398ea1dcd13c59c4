/*
 * Holds one deferred step as a kind code, a target and a payload, and run casts the target and
 * payload to whatever that kind expects before acting on them. Several producers appear here:
 * ExportTask.ExportListener posts kind 9, ImportHandler posts kinds 10 and 11, and kind 4 posts
 * kind 3 or a failure task back through AppSupport.platformConfig.post. The casts are unchecked,
 * so a target or payload of the wrong type for its kind fails with ClassCastException only when
 * run executes. Kinds without a case fall to the default branch, which fills a StatRow label.
 */
package app.editor;

import app.core.AppSupport;
import android.net.Uri;

import assets.IconAtlas;

import com.badlogic.gdx.backends.android.g_2;
import com.badlogic.gdx.graphics.Color;

import app.core.Budget;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import app.util.Strings;

import app.editor2.ImagePickerCallback;
import app.editor2.NewLevelDialog;

import com.badlogic.gdx.files.FileHandle;

import com.badlogic.gdx.graphics.Pixmap;

import com.badlogic.gdx.Files;

import java.util.ArrayList;
import java.util.HashSet;

import app.ui.Panel;

import ui.cell.Widget;

import app.ui.ColorSelectionGroup;
import app.ui.SaveDeleteTask;
import app.ui.CountryPanel;
import app.ui.SaveDeleteTask;
import app.ui.SaveListScreen;
import app.ui.Tooltip;

import app.game.TradeRules;

import ui.settings.ButtonWidget;
import ui.settings.SettingsButton;
import ui.settings.SettingsPage;
import ui.cell.BaseActor;
import app.draw.CountryFlagManager;
import ru.nortarex.david.cgs.game.GameSettings;

import ru.nortarex.david.cgs.game.Catalog;
import ru.nortarex.david.cgs.game.GameSave;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.PendingAction;
import ru.nortarex.david.cgs.game.GameFlags;
import ru.nortarex.david.cgs.game.Texts;
import ru.nortarex.david.cgs.platform.ImageSniff;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/**
 * Runnable posted to the render thread; {@link #run} dispatches on
 * {@code kind} to the handler that the target and payload belong to.
 */
public final class DispatchTask implements Runnable {
    /**
     * Named codes mark the kinds that other code in this file posts or that need a hint. Kind 3 is
     * posted by kind 4 once an image has been converted.
     */
    private static final int FILE_CHOOSER_ON_IMAGE_PICKED = 3;
    private static final int DELETE_SCENARIO_FILES = 8;
    private static final int EXPORT_DONE = 9;
    private static final int IMPORT_FAILED = 10;

    /** id 15 payload: string handed to the region name listener. */
    private static final int REGION_ADD_CONFIRMED = 15;
    /** id 16 payload: string handed to the country name listener. */
    private static final int COUNTRY_CREATE_CONFIRMED = 16;

    /**
     * Selects the branch in run; values 0 to 28 have cases and any other value takes the default
     * branch.
     */
    public final int                kind;
    /**
     * Object that the step acts on or reports to, cast per kind.
     */
    public final Object                  target;
    /**
     * Data for the step, cast per kind; it may be null only where a branch checks for it, as kind
     * 21 does.
     */
    public final Object payload;

    /**
     * The arguments come in the order target, kind, payload, which differs from the field order,
     * so check call sites when adding a kind.
     */
    public DispatchTask(final Object target, final int kind, final Object payload) {
        this.kind    = kind;
        this.target  = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((PlatformFileChooser.ImportCallback) target).onFileImported((FileHandle) payload);
                break;
            case 1:
                ((PlatformFileChooser.ImportCallback) target).onError((Throwable) payload);
                break;
            case 2:
                ((PlatformFileChooser.ExportCallback) target).onError((Throwable) payload);
                break;
            // Delivers the picked image bytes once: the callback is cleared right after the call,
            // so a second delivery for the same pick finds null and is dropped.
            case FILE_CHOOSER_ON_IMAGE_PICKED: {
                final AndroidFileChooser connection = (AndroidFileChooser) target;
                final PlatformFileChooser.FileChooserCallback chooser = connection.fileChooserCallback;

                if (chooser != null) {
                    chooser.onImagePicked((byte[]) payload);
                    connection.fileChooserCallback = null;
                }
                break;
            }
            // Reads the chosen image, converts it and reports the result as a newly posted task
            // instead of calling back directly.
            case 4: {
                final Uri uri = (Uri) payload;
                final AndroidFileChooser receiver = (AndroidFileChooser) target;

                try {
                    final byte[] out = receiver.readLimitedBytes(uri);

                    final byte[] pix = receiver.convertToPng(uri, out);

                    // A null or zero-length conversion counts as an unsupported image. The format
                    // sniffed from the raw bytes goes into the failure task so it can be named.
                    if (pix != null && pix.length > 0) {
                        Budget.platformConfig.postRunnable(new DispatchTask(receiver, FILE_CHOOSER_ON_IMAGE_PICKED, pix));
                    } else {
                        final String format = ImageSniff.format(out);
                        Budget.platformConfig.postRunnable(new FileOpenTask(receiver, format, 0));
                    }
                } catch (Throwable t) {
                    Budget.platformConfig.error("AndroidFileChooser", "Failed to read image", t);
                    Budget.platformConfig.postRunnable(new FileChooserTask(receiver, 1));
                }
                break;
            }
            // Runs one recalculation pass for the country name renderer and decides whether
            // another pass is needed.
            case 5: {
                final CountryNameRenderer renderer = (CountryNameRenderer) target;
                final HashSet changed = (HashSet) payload;
                boolean reschedule = true;
                try {
                    // A disposed renderer skips the work, but the finally block still clears its
                    // flags.
                    if (!renderer.disposed) {
                        renderer.recalculate(changed);
                    }
                } catch (Exception e) {
                    Budget.platformConfig.log("CountryNameRenderer", "Recalculation failed: " + e.getMessage());
                } finally {
                    // The flags are changed under the pendingUpdates lock, so a producer adding an
                    // update at the same moment is not lost. Another pass is skipped only when the
                    // renderer is not dirty and nothing is pending.
                    synchronized (renderer.pendingUpdates) {
                        renderer.recalculating = false;
                        renderer.lastRecalculation = System.currentTimeMillis();
                        if (!renderer.dirty && renderer.pendingUpdates.isEmpty()) {
                            reschedule = false;
                        }
                    }
                    // Run again later while changes are still waiting.
                    if (reschedule && !renderer.disposed) {
                        // The next pass is scheduled 3000 ms out, which caps recalculation at
                        // about one pass every three seconds while changes keep arriving.
                        renderer.scheduleRecalculation(3000L);
                    }
                }
                break;
            }
            // Runs the background chain and passes its outcome on. A thrown Throwable is caught
            // and handed on as failure, and null is handed on when the chain finished normally.
            case 6: {
                final EditorSelectScreen.Task chain = (EditorSelectScreen.Task) payload;
                final EditorSelectScreen outer = (EditorSelectScreen) target;

                Throwable failure = null;
                try {
                    chain.run();
                } catch (Throwable t) {
                    failure = t;
                }

                AppSupport.platformConfig.postRunnable(new ActionRunnable(outer, chain, failure, 2));
                break;
            }
            // Disables the scenario's mod. Its folder name is added to the disabled list only when
            // it is absent, so repeating the step leaves no duplicates.
            case 7: {
                final PostLoadListener outer = (PostLoadListener) target;
                TradeRules mgr = TradeRules.getInstance();

                String id = ((ScenarioData) payload).folderName;
                Array<String> disabled = mgr.disabledMods;

                if (!disabled.contains(id, false)) {
                    disabled.add(id);
                }

                // The mod settings are saved before the screen reloads, so the reload reads the
                // updated list.
                mgr.save();

                final EditorSelectScreen screen_name = outer.screen;
                // The selection is cleared before reload, so the removed or disabled entry is not
                // left selected.
                screen_name.selectedMod = null;
                screen_name.reload();
                break;
            }
            case DELETE_SCENARIO_FILES: {
                final AgeScreenCallback outer = (AgeScreenCallback) target;
                final FileHandle request = (FileHandle) payload;

                // Deletes the scenario folder only when it exists, so a folder that is already
                // gone still gets the same screen reset.
                if (request.exists()) {
                    request.deleteDirectory();
                }

                final EditorSelectScreen screen_name = outer.screen;
                screen_name.selectedMod = null;
                screen_name.reload();
                break;
            }
            // Posted by ExportTask.ExportListener.onSuccess after the zip has been handed off. It
            // shows a message whose text names the exported file as the folder name plus ".zip",
            // for example "Rome.zip" for folder "Rome".
            case EXPORT_DONE: {
                final ExportTask.ExportListener listener = (ExportTask.ExportListener) target;
                final EditorSelectScreen outer  = listener.outer.screen;
                final ScenarioData nameSetter = (ScenarioData) payload;
                final String title = Texts.get("editor_btn_export");
                final String body  = Texts.format("editor_export_done", Strings.concat(nameSetter.folderName, ".zip", new StringBuilder()));
                final Color color = EditorSelectScreen.HIGHLIGHT_COLOR;
                final ExportNoticeListener onDone = new ExportNoticeListener();
                outer.messageDialog.show(title, body, onDone);
                break;
            }
            // Posted by ImportHandler.onError after logging; the error is turned into readable
            // text and shown in the editor.
            case IMPORT_FAILED: {
                final EditorSelectScreen outer = ((ImportHandler) target).editor;
                final Throwable failure = (Throwable) payload;
                final String body = Texts.format("editor_import_failed_msg", EditorSelectScreen.describeError(failure));
                outer.showError(body);
                break;
            }
            // Posted by ImportHandler.onFileImported. Each import gets a new ImportState and a
            // staging handle for "temp_import_stage/" in local storage, and the work runs through
            // runBusy with the busy import text.
            case 11: {
                final EditorSelectScreen outer = ((ImportHandler) target).editor;

                final g_2 staging = new g_2(null, "temp_import_stage/", Files.FileType.Local);

                EditorSelectScreen.ImportJob state = new EditorSelectScreen.ImportJob();

                final String busyText = Texts.get("editor_busy_import");
                final ImportCallbackTask job = new ImportCallbackTask(outer, staging, (FileHandle) payload, state);
                outer.runBusy(busyText, job);
                break;
            }
            // Stores the search text, refilters, then relayouts; the filter must run before layout
            // so the layout sees the new result set.
            case 12: {
                final EditorSelectScreen outer = ((EditorSearchCallback) target).screen;

                outer.searchText = (String) payload;
                outer.applySearch();
                outer.relayout();
                break;
            }
            // Changes the regime of the current government entry. Nothing happens when there is no
            // entry, when the entry is locked or when the new regime equals the old one.
            case 13: {
                final GameSession outer = (GameSession) target;

                final GameSession.FormEntry entry = outer.selectedForm;
                if (entry != null) {
                    if (!entry.locked) {
                        GovernmentForm data = entry.form;
                        GovernmentForm.Regime oldType = data.regime;
                        GovernmentForm.Regime newType = (GovernmentForm.Regime) payload;

                        if (oldType != newType) {
                            // The form is marked changed with touchDesign before the lists,
                            // summary and entry view are refreshed, so those refreshes read the
                            // new regime.
                            data.regime = newType;
                            data.touchDesign();

                            outer.updateRegimeList();
                            outer.updateSummary();
                            outer.showEntry(entry);
                        }
                    }
                }
                break;
            }
            // Reports that a government id is already taken; the payload id is formatted into the
            // message.
            case 14: {
                final RenameCallback outer = (RenameCallback) target;

                final String title = Texts.get("editor_gov_id_title");
                final String body = Texts.format("editor_gov_id_taken", (String) payload);
                final GovIdNoticeListener onClose = new GovIdNoticeListener();
                outer.owner.noticeDialog.show(title, body, onClose);
                break;
            }
            // Opens the region name prompt with an empty starting name. The listener keeps the
            // payload string so it is available when the name is confirmed.
            case REGION_ADD_CONFIRMED: {
                final RegionAddCallback outer = (RegionAddCallback) target;

                final String title = Texts.get("editor_map_region_add_title");
                final String hint = Texts.get("editor_map_region_add_hint");
                final String initialName = "";

                final RegionNameListener listener = new RegionNameListener(outer, (String) payload);
                outer.editor.inputDialog.prompt(title, initialName, hint, listener);
                break;
            }
            // Same flow as kind 15 for a new country, reached through the action's owner editor.
            case COUNTRY_CREATE_CONFIRMED: {
                final CountryCreateAction action = (CountryCreateAction) target;

                final String title = Texts.get("editor_map_add_country_title");
                final String hint = Texts.get("editor_map_add_country_hint");
                final String initialName = "";

                final CountryTagInput listener =
                    new CountryTagInput(action, (String) payload);
                action.owner.editor.inputDialog.prompt(title, initialName, hint, listener);
                break;
            }
            // Kinds 17 and 18 behave the same. The screen's waiting flag is cleared before the
            // pending action runs, so the action sees the screen as no longer waiting and may set
            // the flag again.
            case 17:
                ((MapScreen) target).awaitingConfirm = false;
                ((PendingAction) payload).run();
                break;
            case 18:
                ((MapScreen) target).awaitingConfirm = false;
                ((PendingAction) payload).run();
                break;
            // Records the chosen colour action on the group and, when a listener is attached, on
            // the listener's owner too.
            case 19: {
                final ColorSelectionGroup group = (ColorSelectionGroup) target;
                final ColorSelectionGroup.Listener listener = group.listener;
                final ColorSelectionGroup.Action action = (ColorSelectionGroup.Action) payload;
                if (listener != null) {
                    listener.owner.chosenAction = action;
                }
                group.actionChosen = true;
                group.action = action;
                group.updateButtons();
                final Panel panel = group.layout;
                // The panel is invalidated and then validated straight away, so the new button
                // states are laid out in this same step.
                panel.invalidate();
                panel.validate();
                break;
            }
            // The session group is compared by reference. Reapplying the same group object does
            // nothing.
            case 20: {
                final CountryPanel panel = (CountryPanel) target;
                final CountryPanel.SessionGroup current = panel.sessionGroup;
                final CountryPanel.SessionGroup next = (CountryPanel.SessionGroup) payload;
                if (current != next) {
                    panel.sessionGroup = next;
                    panel.applySessionGroup();
                }
                break;
            }
            // A null session is ignored. A session that is the same object as the current one is
            // not reapplied.
            case 21: {
                final CountryPanel panel = ((CountryPanel.SessionListener) target).owner;
                final Object session = payload;
                if (session != null) {
                    if (session != panel.session) {
                        panel.session = session;
                        panel.applySession();
                    }
                }
                break;
            }
            // Handles the deletion of a single save. The cached copy is evicted under its name,
            // then the list is reloaded, rebuilt and laid out again in that order.
            case 22: {
                final SaveListScreen.DeleteListener outer = (SaveListScreen.DeleteListener) target;
                final GameSave save = (GameSave) payload;
                AppSupport.files.d("saves/" + save.saveName).deleteDirectory();
                GameFlags.evictCache(save.saveName);
                final SaveListScreen screen = outer.owner;
                screen.loadSaves();
                screen.rebuildList();
                screen.relayout();
                break;
            }
            // Handles the deletion of a whole group of saves. Saves without a name are skipped and
            // each named save's cache entry is evicted.
            case 23: {
                final SaveDeleteTask task = (SaveDeleteTask) target;
                final SaveListScreen.SaveGroup group = (SaveListScreen.SaveGroup) payload;

                for (final GameSave save : group.saves) {
                    if (save.saveName != null) {
                        AppSupport.files.d("saves/" + save.saveName).deleteDirectory();
                        GameFlags.evictCache(save.saveName);
                    }
                }

                final SaveListScreen screen = task.owner;
                // The group is removed from the screen's map by key before reloading, so the
                // rebuilt list no longer shows it even if loading brings back nothing for that
                // key.
                screen.groups.remove(group.key);
                screen.loadSaves();
                screen.rebuildList();
                screen.relayout();
                break;
            }
            // Renames a save by rewriting the displayName stored in the save folder's data.json
            // and then the in-memory save.
            case 24: {
                final GameSave save = (GameSave) target;

                final String saveName = save.saveName;
                final boolean savesLoaded = GameFlags.saveInProgress;

                final g_2 dir = AppSupport.files.d("saves/" + saveName);
                final boolean dirExists = dir.exists();
                final String newName = (String) payload;
                if (dirExists && dir.isDirectory()) {
                    final FileHandle data = dir.a("data.json");
                    if (data.exists()) {
                        // The codec gets the government form serializer and ignores unknown
                        // fields, so a save that has extra fields still loads.
                        final Json json = new Json();
                        GovernmentForm.registerSerializer(json);
                        json.setIgnoreUnknownFields(true);
                        try {
                            final GameSave loaded = json.fromJson(GameSave.class, data);
                            if (loaded != null) {
                                loaded.displayName = newName;
                                // The file is written back as plain json and the cache entry is
                                // evicted, so the next read sees the new name.
                                json.setOutputType(com.badlogic.gdx.utils.JsonWriter.OutputType.json);
                                json.toJson(loaded, data);
                                GameFlags.evictCache(saveName);
                            }
                        } catch (Exception e) {
                            // A read or write failure is only logged, and the in-memory name below
                            // is updated anyway.
                            Budget.platformConfig.error("SaveManager", "Failed to rename save: " + saveName, e);
                        }
                    }
                }

                // Runs on every path, so the list shows the new name even when the file was
                // missing or could not be rewritten.
                save.displayName = newName;
                break;
            }
            // The confirm screen's busy flag is cleared before the follow-up Runnable runs.
            case 25:
                ((SaveDeleteTask) target).owner.saving = false;
                ((Runnable) payload).run();
                break;
            // Probes the picked background image by decoding it. For an 800x600 image the dialog
            // keeps the bytes, records "800x600" and writes the scaled width and height from
            // scaledSize into fields 3 and 4.
            case 26: {
                final byte[] data = (byte[]) payload;
                final NewLevelDialog screen = ((ImagePickerCallback) target).owner;
                Pixmap probe = null;
                try {
                    probe = new Pixmap(data, 0, data.length);
                    final Pixmap px = probe;
                    screen.imageData = data;
                    screen.backgroundSize =
                        px.getWidth() + "x" + px.getHeight();

                    final int[] size = NewLevelDialog.scaledSize(px.getWidth(), px.getHeight());
                    screen.fields[3] = String.valueOf(size[0]);
                    screen.fields[4] = String.valueOf(size[1]);
                } catch (Exception e) {
                    Budget.platformConfig.error(
                        "CGSNewScenarioDialog",
                        "Unreadable background image", e);
                    screen.imageData = null;
                    screen.backgroundSize = "";
                } finally {
                    // The probe exists only to read dimensions, so it is disposed on both paths
                    // once decoding has succeeded.
                    if (probe != null) probe.dispose();
                }
                break;
            }
            // Looks up the row's icon through the catalog key at the binder source's index. When
            // no atlas instance exists the row keeps its current icon.
            case 27: {
                final SettingsPage binder = (SettingsPage) target;
                final IconAtlas atlas = IconAtlas.getInstance();
                if (atlas != null) {
                    final int icon = CountryFlagManager.getInstance().getFlag(GameSettings.LANGUAGE_FLAG_KEYS[binder.settings.getLanguageIndex()], null);
                    ((ButtonWidget) payload).iconIndex = icon;
                }
                break;
            }
            // Places the hovered widget's tooltip and publishes it through TooltipOverlay's static
            // fields. Null or empty tooltip text leaves the overlay unchanged.
            case 28: {
                final SettingsPage.Section listener = (SettingsPage.Section) target;
                final BaseActor widget = ((SettingsButton[]) payload)[0];
                final SettingsPage binder = listener.page;
                final String text = widget.text;
                if (text != null && !text.isEmpty()) {
                    final int[] size = Tooltip.measure(text);
                    final SettingsPage.SettingsHost anchor = binder.host;
                    final int[] rect = new int[4];
                    anchor.onSettingsChanged(rect);
                    final int gap = UiDraw.dp(10);
                    final int left = rect[0];
                    // The first try starts the gap g past the anchor's right edge: with left 100
                    // and width entry 200 that is x = 300 + g, used when x plus the tooltip width
                    // fits on screen.
                    int x = rect[2] + left + gap;
                    final int width = size[0];
                    int y;
                    // Prefer the right of the anchor, then its left, then below or above the widget.
                    if (x + width <= UiDraw.width) {
                        y = widget.y - size[1] / 3;
                    } else {
                        // Next the tooltip is tried to the anchor's left. If that goes below 0 it
                        // is placed near the widget, below it when it fits under the screen height
                        // and above it otherwise.
                        x = left - gap - width;
                        if (x < 0) {
                            x = widget.x - UiDraw.dp(12);
                            final int below = widget.y + widget.height + UiDraw.dp(2);
                            final int height = size[1];
                            y = below + height > UiDraw.height ? widget.y - height - UiDraw.dp(2) : below;
                        } else {
                            y = widget.y - size[1] / 3;
                        }
                    }
                    // Both coordinates are kept within screen bounds, while the overlay size stays
                    // the measured size.
                    final int clampedX = Layouts.clampPosition(UiDraw.width, size[0], x, 0);
                    final int clampedY = Layouts.clampPosition(UiDraw.height, size[1], y, 0);
                    Tooltip.hoverText = text;
                    Tooltip.hoverX = clampedX;
                    Tooltip.hoverY = clampedY;
                    Tooltip.hoverWidth = size[0];
                    Tooltip.hoverHeight = size[1];
                    binder.activeKey = text;
                }
                break;
            }
            // Fallback for every unlisted kind: the StatRow label takes the source's text, and
            // null becomes an empty string.
            default: {
                final String text = ((SettingsPage.TextSupplier) payload).getText();
                ((ButtonWidget) target).text4 = text == null ? "" : text;
                break;
            }
        }
    }
}
