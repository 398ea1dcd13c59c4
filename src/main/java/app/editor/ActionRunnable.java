/*
 * Runs one of several deferred editor and game actions, chosen by the integer kind given at
 * construction. Each branch casts owner, firstArg and secondArg to the types it expects, so
 * pairing a kind with the wrong arguments fails with a ClassCastException when run is called. The
 * branches cover launching an Android document creator, copying an imported file into the cache,
 * finishing an import, backing up, renaming and relabelling scenarios, resolving a puppet
 * rebellion, queuing a join-war action, saving a game, refreshing a settings label and topping up
 * tutorial resources before an upgrade. Any kind outside 0 to 11 falls to the tutorial branch.
 */
package app.editor;

import app.core.AppSupport;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.badlogic.gdx.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.base.Objects2;
import app.core.Align;
import app.core.GameTimer;
import app.editor2.ConfirmDialog;
import app.editor2.NumberInputDialog;
import app.ui.AllianceView;
import app.ui.NameEntryCallback;
import com.badlogic.gdx.files.FileHandle;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameActions;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.GameFlags;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.game.UpgradeCost;
import ru.nortarex.david.cgs.game.actions.JoinAllyWarAction;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;
import ui.settings.SettingsPage;
import ui.settings.WidgetUtils;

public final class ActionRunnable implements Runnable {
	/**
	 * What owner, firstArg and secondArg hold depends entirely on kind; each case below shows the
	 * casts it applies.
	 */
	public final Object owner;
	public final Object firstArg;
	public final Object secondArg;
	public final int kind;

	/**
	 * Assigns the same fields as the general constructor and differs only in parameter types: the
	 * listener becomes owner and the string becomes firstArg.
	 */
	public ActionRunnable(NumberInputDialog.Listener2 listener, Object dummy, String desc, int kind) {
		this.kind = kind;
		this.owner = listener;
		this.secondArg = dummy;
		this.firstArg = desc;
	}

	public ActionRunnable(Object outerThis, Object arg1, Object arg2, int kind) {
		this.kind = kind;
		this.owner = outerThis;
		this.firstArg = arg1;
		this.secondArg = arg2;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 0: {
			AndroidFileChooser launcher = (AndroidFileChooser) this.owner;
			String mimeType = (String) this.firstArg;
			String fileName = (String) this.secondArg;

			// Asks the system for a user-chosen place to create a document of the given MIME type,
			// with fileName as the suggested title; the result comes back to the launcher activity
			// under request code 9002.
			try {
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType(mimeType);
				intent.putExtra(Intent.EXTRA_TITLE, fileName);
				launcher.launcher.startActivityForResult(intent, 9002);
			} catch (Exception e) {
				AppSupport.platformConfig.error("AndroidFileChooser", "Failed to launch document creator", e);
				// On failure, a pending export is reported through an ErrorCallbackTask and its
				// callback and source are cleared, leaving no export pending; with no callback
				// set, only the log entry is made.
				if (launcher.exportCallback != null) {
					AppSupport.platformConfig.postRunnable(new ErrorCallbackTask(launcher, e, 1));
					launcher.exportCallback = null;
					launcher.exportSource = null;
				}
			}
			break;
		}
		case 1: {
			Uri fileUri = (Uri) this.firstArg;
			PlatformFileChooser.ImportCallback callback = (PlatformFileChooser.ImportCallback) this.secondArg;
			Context context = ((AndroidFileChooser) this.owner).launcher;

			try {
				File cacheDir = context.getCacheDir();
				// The timestamp keeps successive imports from sharing a name unless two run in the
				// same millisecond; the copy always gets a .zip suffix, whatever the source type.
				File tempFile = new File(cacheDir, "imported_" + System.currentTimeMillis() + ".zip");

				InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
				try {
					OutputStream outputStream = new FileOutputStream(tempFile);
					try {
						byte[] buffer = new byte[8192];

						int bytesRead;
						// Copies in 8 KB chunks until read returns -1 at end of stream.
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, bytesRead);
						}
					} catch (Throwable throwable) {
						try {
							outputStream.close();
						} catch (Throwable throwable2) {
							throwable.addSuppressed(throwable2);
						}
						throw throwable;
					}
					outputStream.close();
				} catch (Throwable throwable) {
					// The null check only guards the close; a null stream would already have
					// failed at its first read and landed here.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Throwable throwable3) {
							throwable.addSuppressed(throwable3);
						}
					}
					throw throwable;
				}
				inputStream.close();
				// Success and failure both report through a ResultRunnable: mode 0 carries the
				// cached file handle, and mode 1 carries the error.
				com.badlogic.gdx.backends.android.g_2 fileHandle = AppSupport.fileHandler.a(tempFile.getAbsolutePath());
				ResultRunnable task = new ResultRunnable(callback, 0, fileHandle);
				AppSupport.platformConfig.postRunnable(task);
			} catch (Throwable throwable) {
				AppSupport.platformConfig.error("AndroidFileChooser", "Failed to import file", throwable);
				ResultRunnable task = new ResultRunnable(callback, 1, throwable);
				AppSupport.platformConfig.postRunnable(task);
			}
			break;
		}
		case 2: {
			EditorSelectScreen editor = (EditorSelectScreen) this.owner;
			EditorSelectScreen.Task outerCallback = (EditorSelectScreen.Task) this.firstArg;
			Throwable throwable = (Throwable) this.secondArg;
			// The busy flag and message are cleared before the callback runs, so the callback sees
			// the editor idle.
			editor.busy = false;
			editor.busyMessage = null;
			outerCallback.onComplete(throwable);
			break;
		}
		case 3: {
			NavigateListener callback5 = (NavigateListener) this.owner;
			ScenarioData scenario = (ScenarioData) this.firstArg;
			// For a folder named europe, the candidate is europe_backup, passed through
			// EditorScreen.uniqueName; the title gets " (Backup)" appended through a fresh
			// builder.
			String newFolderName = EditorSelectScreen.uniqueName(scenario.folderName + "_backup");
			StringBuilder builder = new StringBuilder();
			String newTitle = Align.concatInto(scenario.title, " (Backup)", builder);
			EditorSelectScreen screen = callback5.owner;
			screen.cloneScenario(scenario, newFolderName, newTitle);

			// The folder in secondArg (the scenario's changed copy) is deleted once the clone has
			// finished (the clone's completion does it); the screen then reloads.
			FileHandle zipHandle = (FileHandle) this.secondArg;
			if (zipHandle.exists()) {
				screen.revertDir = zipHandle;
			}

			screen.reload();
			break;
		}
		case 4: {
			NameSanitizingListener nameSanitizingListener = (NameSanitizingListener) this.owner;
			NumberInputDialog nameDialog = nameSanitizingListener.owner.textInputDialog;
			// Opens the name dialog prefilled with the translated clone default name. The listener
			// carries the scenario and the initial text from firstArg for use on submit.
			String dialogTitle = LanguageManager.translate("editor_enter_name");
			ScenarioData scenario2 = (ScenarioData) this.secondArg;
			String defaultName = LanguageManager.format("editor_clone_default_name", scenario2.title);
			String placeholder = LanguageManager.translate("editor_hint_display_name");
			String initialText = (String) this.firstArg;
			NameCommitListener listener = new NameCommitListener(nameSanitizingListener, scenario2, initialText);
			nameDialog.open(dialogTitle, defaultName, placeholder, listener);
			break;
		}
		case 5: {
			TextLengthValidator validatorInputListener = (TextLengthValidator) this.owner;
			EditorSelectScreen nameSanitizingValidator = validatorInputListener.owner;
			ScenarioData scenario6 = (ScenarioData) this.secondArg;
			// Target paths are built as directory plus file name with no separator inserted
			// between them.
			String folderName = scenario6.directory;
			String scenarioName = (String) this.firstArg;
			Map<String, String> properties = new LinkedHashMap<>();
			properties.put("name", scenarioName);

			int written = 0;
			if (!properties.isEmpty()) {
				Map<String, FileHandle> configFiles = new LinkedHashMap<>();
				try {
					Map<String, FileHandle> resolvedFiles = ScenarioFileResolver.listFiles(folderName);
					for (Map.Entry<String, FileHandle> entry : resolvedFiles.entrySet()) {
						String fileName = entry.getKey();
						// Only top-level files count, and matching ignores case: scenario.txt and
						// Scenario_EN.txt are kept, while maps/scenario.txt and readme.txt are
						// not.
						if (fileName.indexOf('/') >= 0) continue;
						String lowerName = fileName.toLowerCase(Locale.ROOT);
						if (lowerName.equals("scenario.txt") || lowerName.startsWith("scenario_") && lowerName.endsWith(".txt")) {
							configFiles.put(fileName, entry.getValue());
						}
					}
				} catch (Exception e) {
					AppSupport.platformConfig.error("ScenarioMetadata", "Failed to list metadata for " + folderName, e);
				}

				// If listing failed or matched nothing, a fresh scenario.txt with a null handle is
				// queued, so the rename still writes one metadata file.
				if (configFiles.isEmpty()) {
					configFiles.put("scenario.txt", null);
				}

				for (Map.Entry<String, FileHandle> entry2 : configFiles.entrySet()) {
					String fileName = entry2.getKey();
					FileHandle handle = entry2.getValue();

					// Missing or unreadable files start from empty content. Carriage returns and a
					// leading byte order mark are stripped before the name property is merged in.
					String content = "";
					try {
						if (handle != null && handle.exists()) {
							content = handle.readString("UTF-8").replace("\r", "");
							if (!content.isEmpty() && content.charAt(0) == '\ufeff') {
								content = content.substring(1);
							}
						}
					} catch (Exception e) {
						AppSupport.platformConfig.error("ScenarioMetadata", Align.concat("Failed to read ", folderName, fileName), e);
					}

					// Each file is written on its own: a failure is logged and the loop moves on,
					// and written counts only successful writes.
					try {
						FileHandle target = ScenarioFileResolver.getFileHandle(folderName + fileName);
						target.parent().mkdirs();
						String newContent = MetadataFormat.mergeProperties(content, properties);
						target.writeString(newContent, false, "UTF-8");
						written++;
					} catch (Exception e2) {
						AppSupport.platformConfig.error("ScenarioMetadata", Align.concat("Failed to write ", folderName, fileName), e2);
					}
				}
			}

			// The in-memory title changes and the screen reloads only when at least one file was
			// written; otherwise the user sees the translated error and nothing else changes.
			if (written == 0) {
				nameSanitizingValidator.showError(LanguageManager.translate("editor_rename_write_failed"));
			} else {
				com.badlogic.gdx.backends.android.b_2 platformConfig = AppSupport.platformConfig;
				StringBuilder logMessage = new StringBuilder("Renamed ");
				com.badlogic.gdx.scenes.scene2d.actions.a_2.d(logMessage, scenario6.folderName, " to \"", scenarioName, "\" (");
				LayoutMath.logWithValue(logMessage, written, " metadata file(s))", platformConfig, "EditorSelectScreen");
				scenario6.title = scenarioName;
				nameSanitizingValidator.reload();
			}
			break;
		}
		case 6: {
			// Shows a confirm dialog saying the government id is in use, with change-id and keep
			// buttons; RenameApplyAction receives the entry and the new id from firstArg.
			RenameCallback renameListener = (RenameCallback)this.owner;
			ConfirmDialog d = renameListener.session.confirmDialog;
			String titleText = LanguageManager.translate("editor_gov_used_title");
			String msgFormat = "editor_gov_used_id_msg";
			GameSession.FormEntry govEnt = (GameSession.FormEntry)this.secondArg;
			String message = LanguageManager.format(msgFormat, govEnt.form.name());
			String changeIdLabel = LanguageManager.translate("editor_gov_change_id");
			String keepLabel = LanguageManager.translate("editor_gov_keep");
			String newId = (String)this.firstArg;
			RenameApplyAction callback3 = new RenameApplyAction(renameListener, govEnt, newId);
			d.showWithLabels(titleText, message, changeIdLabel, keepLabel, callback3);
			break;
		}
		case 7: {
			WarManager warManager = (WarManager) this.owner;
			CountryState countryState = (CountryState) this.firstArg;
			WarManager.War conflict = (WarManager.War) this.secondArg;

			// Puppet status, alliance and liberty desire are cleared before the war is resolved,
			// so resolveRebellion sees the country already detached.
			countryState.setPuppet(false, null);
			countryState.setAlly(false);
			countryState.setLibertyDesire(0.0f);
			warManager.resolveRebellion(conflict);
			break;
		}
		case 8: {
			AllianceView view = (AllianceView) this.owner;
			CountryState targetCountry = (CountryState) this.secondArg;
			String attackerId = (String) this.firstArg;

			// The join action is built from the local player id, the attacker id string and the
			// target's display name, not its id, and is queued on the view rather than applied
			// here.
			int humanId = GameState.getInstance().localPlayerId;
			String targetName = targetCountry.getName();
			view.queueAction(new JoinAllyWarAction(humanId, attackerId, targetName));

			break;
		}
		case 9: {
			final NameEntryCallback nameEntryCallback = (NameEntryCallback) this.owner;
			// saving is set before saveGame runs, and a PollTask for the same callback is
			// scheduled 0.15 seconds later.
			nameEntryCallback.parent.saving = true;
			GameFlags.saveGame(-1, (String) this.firstArg, (String) this.secondArg, false);
			GameTimer.schedule(new app.ui.PollTask(nameEntryCallback), 0.15f);
			break;
		}
		case 10: {
			final SettingsPage.TextSupplier textSupplier = (SettingsPage.TextSupplier) this.owner;
			String text = textSupplier.getText();
			SettingsPage.Section.ValueLabel label = (SettingsPage.Section.ValueLabel) this.firstArg;
			label.value = text;
			// Non-null text is shown as plain text. Null switches the label to colour mode using
			// the second supplier's hex, so "#FF8800" is parsed as "FF8800". A parse failure is
			// swallowed, leaving colorText updated but color and brightness unchanged.
			if (text != null) {
				label.colorMode = false;
			} else {
				label.colorMode = true;
				String colorHex = ((SettingsPage.TextSupplier) this.secondArg).getText();
				label.colorText = colorHex;
				try {
					label.color = Color.valueOf(colorHex.replace("#", ""));
					Color accentColor = WidgetUtils.accentColor;
					label.brightness = Theme.brightness(label.color);
				} catch (Exception ignored) {}
			}
			break;
		}
		case 11: {
			ArrayList backStack = (ArrayList) this.owner;
			Object obj = this.firstArg;
			Object fragmentManager = this.secondArg;
			Objects2.checkNotNullParameter(fragmentManager, "this$0");
			if (backStack.contains(obj)) {
				backStack.remove(obj);
			}
			break;
		}
		default: {
			((TutorialManager) this.owner).getClass();
			CountryState player = GameState.getInstance().playerCountry;
			if (player != null) {
				String upgradeKey = ((String) this.firstArg).toLowerCase(Locale.ROOT);
				UpgradeCost cost = player.getResourceCostForUpgrade(upgradeKey);
				if (cost != null) {
					// Gold is raised to exactly the effective cost plus 10000: a cost of 5000 with
					// 2000 on hand adds 13000, leaving 15000.
					long requiredGold = player.calculateEffectiveGoldCost(cost) + 10000L;
					if (requiredGold > player.getGold()) {
						player.addGold(requiredGold - player.getGold());
					}
					// Each other resource that falls short is raised to its cost plus 100: iron
					// costing 500 with 200 held adds 400, leaving 600. Stocks already at or above
					// cost are left alone.
					if (cost.iron > player.getIron()) {
						player.addIron(cost.iron - player.getIron() + 100L);
					}
					if (cost.coal > player.getCoal()) {
						player.addCoal(cost.coal - player.getCoal() + 100L);
					}
					if (cost.oil > player.getOil()) {
						player.addOil(cost.oil - player.getOil() + 100L);
					}
					if (cost.timber > player.getTimber()) {
						player.addTimber(cost.timber - player.getTimber() + 100L);
					}
					if (cost.rubber > player.getRubber()) {
						player.addRubber(cost.rubber - player.getRubber() + 100L);
					}
					if (cost.aluminum > player.getAluminum()) {
						player.addAluminum(cost.aluminum - player.getAluminum() + 100L);
					}
					if (cost.uranium > player.getUranium()) {
						player.addUranium(cost.uranium - player.getUranium() + 100L);
					}
					if (cost.copper > player.getCopper()) {
						player.addResourceAmount("copper", cost.copper - player.getCopper() + 100L);
					}
					if (cost.steel > player.getSteel()) {
						player.addResourceAmount("steel", cost.steel - player.getSteel() + 100L);
					}
					if (cost.mechParts > player.getMechParts()) {
						player.addResourceAmount("mechParts", cost.mechParts - player.getMechParts() + 100L);
					}
					if (cost.ammo > player.getAmmo()) {
						player.addResourceAmount("ammo", cost.ammo - player.getAmmo() + 100L);
					}
				}
			}
			GameActions.selectUpgrade((String) this.secondArg);
			break;
		}
		}
	}
}
