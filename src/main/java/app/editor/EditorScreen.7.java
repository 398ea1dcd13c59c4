/*
 * Turns every button press on the scenario event editor into an edit, a view change or a picker
 * dialog, keyed by a string button id plus two integers whose meaning depends on the id.
 * handleAction works as one ordered dispatch chain. Overlay list ids, graph-view ids, toolbar ids
 * and list ids come first and work without a selected event. Every later id edits the event
 * returned by getSelectedEvent. Pickers are built as lists of Choice rows and handed to openList
 * with a listener object, so their results arrive later through that listener. Most direct edits
 * end in markModified so the document counts as changed.
 */
package app.editor;

import app.editor2.ColorPicker;
import app.editor2.ConfirmDialog;
import app.editor2.NumberInputDialog;
import app.editor2.TextInputDialog;
import app.editor2.TimelineView;
import app.game.SoundManager;
import app.screen.BaseScreen;
import app.ui.OptionDialog;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import events.Condition;
import events.Effect;
import events.EffectType;
import events.Event;
import events.EventLayout;
import events.EventOption;
import events.EventStore;
import events.EventTranslations;
import events.EventTrigger;
import events.EventValidator;
import events.TagCollector;
import events.VariableRegistry;
import events.VariableStore;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the editor's shared state: layout metrics, list and graph view state, the loaded
 * EventStore, validation results, the check-state variables and the reusable dialog instances that
 * handleAction opens.
 */
public final class EditorScreen extends BaseScreen {
    public int viewHeight;
    public int filterY;
    public int bottomPanelHeight;
    public int fieldY;
    public int buttonRowHeight;
    public int areaY;
    public int fieldX;
    /**
     * Receives the chosen key when the open list dialog is in single-select mode; handleAction
     * reads it into a local before calling reset().
     */
    public SelectionListener callback;
    /**
     * Its target, cast to EditorScreen, receives the scenario import when the multi-select list is
     * confirmed with "ov_confirm".
     */
    public ActivityBridge pendingDialog;
    public int graphWidth;
    public int summaryWidth;
    public int detailBottom;
    public Matrix4 projection;
    public int listAreaY;
    public int listAreaWidth;
    /**
     * Scenario chosen as the import source; cleared together with importedEvents once an import
     * finishes.
     */
    public ScenarioData importSource;
    public int filterX;
    public EventStore importedEvents;
    public int menuY2;
    public int dropdownX;
    public int hoverIndex;
    public int dragIndex2;
    public int dragRow;
    public int dropRow;
    public int menuY;
    public EventStore document = new EventStore();
    /** Index of the selected event in document.events. */
    public int selectedIndex;
    public int activeTab;
    public boolean dirty;
    public final ArrayList undoStack;
    public final ArrayList redoStack;
    public int lastIndex;
    /**
     * Cleared by every handler that leaves the graph for an event's detail view, and by
     * "tree_back"; "tree" and "view" only call applyBounds while it is false.
     */
    public boolean dirty2;
    public final TimelineView bounds;
    public boolean orphansOnly;
    public String language;
    public String searchText;
    public int filterMode;
    /**
     * ValidationMessage objects filled by validateEvents; errorCount and warningCount go into the
     * problems dialog title.
     */
    public ArrayList issues;
    public int errorCount;
    public int warningCount;
    /**
     * Variable values used to check an event's conditions; the "check_*" buttons read and change
     * its floats, strings and toggles.
     */
    public final VariableStore checkState;
    public boolean dragging;
    public int cursor;
    public boolean canScroll;
    public String pendingKey;
    public int undoScrollX;
    public float listScroll;
    public float scrollY;
    public float maxScrollY;
    public float contentHeight;
    public int hoverRow;
    public float dragOffset;
    public final NumberInputDialog buttonBar;
    public final TextInputDialog labelRenderer;
    public final ConfirmDialog buttonStyle;
    public final ColorPicker colorPicker;
    public final OptionDialog previewRenderer;
    public String overlayTitle;
    /**
     * Choice rows of the list dialog currently open; "ov_item" uses x as an index into it.
     */
    public ArrayList pendingActions;
    public boolean multiSelect;
    /**
     * Keys ticked in a multi-select list; "ov_item" toggles membership and "ov_confirm" consumes a
     * copy.
     */
    public final HashSet expandedIds;
    public String hintText;
    public String lastFileName;
    /**
     * CountryEntry objects for the scenario's countries, the source of every country picker here.
     */
    public final ArrayList scenarios;
    public String footerText;
    public float lineScale;
    public final Color highlightColor;
    public final int[] cellSizes;
    public final ArrayList clipboard2;
    public int cachedStateVersion;
    public int cachedEventCount;
    public final GameContext appContext;
    public final ScenarioData layoutConfig;
    public final com.badlogic.gdx.graphics.g2d.k_2 batch;

    /**
     * A country code with the text used when it is shown; createCountryDisplay turns it into a
     * Choice, and the code is matched against tags gathered from events.
     */
    public static final class CountryEntry {
        public String code;
        public String displayText;
    }

    /** One line in the list dialog; the color is optional. */
    public static final class Choice {
        public Color color;
        public String note;
        public final String key;
        public final String label;
        public final String hint;

        public Choice(String key, String label, String hint) {
            this.key = key;
            this.label = label;
            this.hint = hint;
        }
    }

    /**
     * Single-select result hook for openList dialogs; it gets the key of the tapped row.
     */
    public interface SelectionListener {
        void onSelected(String key);
    }

    /**
     * Dispatches one press by buttonId; x is usually a row, tab or index and y an extra index. The
     * order of the checks matters: prefix branches such as "tree_", "cond_" and "trg_" follow the
     * exact ids that share their prefix, and every id after the selected-event lookup is silently
     * ignored when no event is selected.
     */
    public final void handleAction(int x, int y, String buttonId) {
        // The click sound plays for every press, including ids that end up doing nothing.
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);

        if ("ov_cancel".equals(buttonId)) {
            reset();
            return;
        }
        // With nothing ticked, confirming leaves the list open and does nothing.
        if ("ov_confirm".equals(buttonId)) {
            if (expandedIds.isEmpty()) return;
            ActivityBridge dialogTarget = pendingDialog;
            // The target and a copy of the ticked keys are held in locals before reset(), and only
            // these locals are used afterwards.
            HashSet picked = new HashSet(expandedIds);
            reset();
            if (dialogTarget != null) {
                EditorScreen target = (EditorScreen) dialogTarget.target;
                int imported = target.document.importFrom(target.importSource, target.importedEvents, picked, target.layoutConfig.directory);
                // Only a successful import marks the document changed and selects the last event
                // in the list; the result message is shown even when zero events came in.
                if (imported > 0) {
                    target.markModified();
                    target.selectedIndex = target.document.events.size() - 1;
                }
                target.showMessage(LanguageManager.format("eved_import_done", String.valueOf(imported)));
                target.importSource = null;
                target.importedEvents = null;
            }
            return;
        }
        if ("ov_item".equals(buttonId)) {
            // x is the tapped row; out-of-range rows and rows with a null key are ignored.
            if (x < 0 || x >= pendingActions.size()) return;
            Choice entry = (Choice) pendingActions.get(x);
            if (entry.key == null) return;
            if (multiSelect) {
                // remove returns false when the key was not ticked, so the same tap either unticks
                // or ticks it.
                if (!expandedIds.remove(entry.key)) {
                    expandedIds.add(entry.key);
                }
                // Multi-select keeps the list open.
                return;
            }
            // The listener is read before reset() so it can still be called after the dialog
            // closes.
            SelectionListener selectionCallback = callback;
            reset();
            if (selectionCallback != null) selectionCallback.onSelected(entry.key);
            return;
        }
        if ("tree".equals(buttonId)) {
            // "tree" acts as a toggle: it clears the flag when set and otherwise calls
            // applyBounds.
            if (dirty2) {
                dirty2 = false;
            } else {
                applyBounds();
            }
            return;
        }
        if ("view".equals(buttonId)) {
            // x == 1 calls applyBounds only while the flag is clear; x == 0 clears it; other
            // values do nothing.
            if (x == 1 && !dirty2) {
                applyBounds();
            } else if (x == 0) {
                dirty2 = false;
            }
            return;
        }
        if (buttonId.startsWith("tree_")) {
            if ("tree_back".equals(buttonId)) {
                dirty2 = false;
                return;
            }
            if ("tree_filter".equals(buttonId)) {
                ArrayList choices = new ArrayList();
                // The empty key stands for "all countries" and is the first row of the filter
                // list.
                choices.add(new Choice("", LanguageManager.translate("eved_tree_all_countries"), null));
                // Tags mentioned by any event come first, then the rest of the scenario's countries.
                EventStore source = document;
                // Tags are gathered from trigger country and exclude lists, event conditions,
                // option visibility conditions and effect targets across the whole document; found
                // and mentioned are shared by every call so the result covers all events.
                ArrayList mentioned = new ArrayList();
                if (source != null && source.events != null) {
                    HashSet found = new HashSet();
                    for (int i = 0; i < source.events.size(); i++) {
                        Event candidate = source.events.get(i);
                        if (candidate == null) continue;
                        EventTrigger eventTrigger = candidate.trigger;
                        if (eventTrigger != null) {
                            List countryTags = eventTrigger.countryTags;
                            if (countryTags != null) {
                                for (int t = 0; t < countryTags.size(); t++) {
                                    TagCollector.add((String) countryTags.get(t), found, mentioned);
                                }
                            }
                            List excludeTags = candidate.trigger.excludeTags;
                            if (excludeTags != null) {
                                for (int t = 0; t < excludeTags.size(); t++) {
                                    TagCollector.add((String) excludeTags.get(t), found, mentioned);
                                }
                            }
                        }
                        TagCollector.addFromConditions(candidate.conditions, found, mentioned);
                        if (candidate.options != null) {
                            for (int o = 0; o < candidate.options.size(); o++) {
                                EventOption option = candidate.options.get(o);
                                if (option == null) continue;
                                TagCollector.addFromConditions(option.visibleIf, found, mentioned);
                                if (option.effects != null) {
                                    for (int k = 0; k < option.effects.size(); k++) {
                                        Effect effect = option.effects.get(k);
                                        if (effect == null) continue;
                                        TagCollector.add(effect.target, found, mentioned);
                                        EffectType.Definition definition = EffectType.find(effect.type);
                                        // An effect's textArg counts as a country tag only when
                                        // its type's definition takes a COUNTRY argument.
                                        if (definition != null && definition.argKind == EffectType.ArgKind.COUNTRY) {
                                            TagCollector.add(effect.textArg, found, mentioned);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Collections.sort(mentioned);
                }
                // seen keeps the scenario section from repeating countries already listed under
                // the mentioned heading.
                HashSet seen = new HashSet();
                if (!mentioned.isEmpty()) {
                    choices.add(new Choice(null, LanguageManager.translate("eved_tree_mentioned"), null));
                    for (int i = 0; i < mentioned.size(); i++) {
                        String code = (String) mentioned.get(i);
                        seen.add(code);
                        // The hint shows the code upper-cased with Locale.ROOT, so the result does
                        // not depend on the device locale.
                        choices.add(new Choice(code, resolveAlias(code), code.toUpperCase(Locale.ROOT)));
                    }
                }
                // The "all scenario" heading is added lazily, so it appears only if at least one
                // scenario country was not mentioned.
                boolean headered = false;
                for (int i = 0; i < scenarios.size(); i++) {
                    CountryEntry entry = (CountryEntry) scenarios.get(i);
                    if (seen.contains(entry.code)) continue;
                    if (!headered) {
                        choices.add(new Choice(null, LanguageManager.translate("eved_tree_all_scenario"), null));
                        headered = true;
                    }
                    choices.add(createCountryDisplay(entry));
                }
                openList(LanguageManager.translate("eved_tree_country"), choices, new CountryFilterListener(this));
                return;
            }
            if ("tree_orphans".equals(buttonId)) {
                orphansOnly = !orphansOnly;
                // The graph is rebuilt right away so the orphan filter takes effect at once.
                rebuildGraph(true);
                return;
            }
            if ("tree_zoom_in".equals(buttonId)) {
                // Zooms around the point dropRow/2 past dragIndex2 and menuY/2 past dragRow; the
                // sign of the middle argument picks the direction, -1 here and +1 for zoom out.
                bounds.zoomAt(dragIndex2 + dropRow / 2, -1.0F, dragRow + menuY / 2);
                return;
            }
            if ("tree_zoom_out".equals(buttonId)) {
                bounds.zoomAt(dragIndex2 + dropRow / 2, 1.0F, dragRow + menuY / 2);
                return;
            }
            if ("tree_reset".equals(buttonId)) {
                fitMapToView();
                return;
            }
            if ("tree_node".equals(buttonId)) {
                // First tap selects, a second tap on the same node opens it.
                if (selectedIndex == x) {
                    dirty2 = false;
                    activeTab = 0;
                    scrollY = 0;
                    scrollToEvent(x);
                } else {
                    selectedIndex = x;
                }
                return;
            }
            // A pip opens the event straight on tab 3 with cursor set from y; a negative y becomes
            // 0.
            if ("tree_pip".equals(buttonId)) {
                selectedIndex = x;
                dirty2 = false;
                activeTab = 3;
                cursor = y >= 0 ? y : 0;
                scrollY = 0;
                scrollToEvent(x);
                return;
            }
        }
        if ("back".equals(buttonId)) {
            confirmExit();
            return;
        }
        if ("save".equals(buttonId)) {
            // dirty is cleared and the message shown only when save reports success; on failure
            // the document stays marked changed.
            if (document.save(layoutConfig.directory)) {
                dirty = false;
                showMessage(LanguageManager.translate("eved_saved"));
            }
            return;
        }
        if ("preview".equals(buttonId)) {
            Event event = getSelectedEvent();
            if (event != null) previewRenderer.show(event, null, layoutConfig.directory, document.layoutFor(event), new PreviewCallback());
            return;
        }
        if ("undo".equals(buttonId)) {
            undo();
            return;
        }
        if ("redo".equals(buttonId)) {
            redo();
            return;
        }
        // All three ids validate the whole document again; "row_issues" first selects the row's
        // event when x is in range.
        if ("problems".equals(buttonId) || "event_issues".equals(buttonId) || "row_issues".equals(buttonId)) {
            if ("row_issues".equals(buttonId) && x >= 0 && x < document.events.size()) {
                selectedIndex = x;
            }
            validateEvents();
            if (issues.isEmpty()) {
                showMessage(LanguageManager.translate("eved_problems_clean"));
            } else {
                ArrayList choices = new ArrayList();
                for (int i = 0; i < issues.size(); i++) {
                    EventValidator.ValidationMessage message = (EventValidator.ValidationMessage) issues.get(i);
                    String owner;
                    // A message whose order is not a valid event index belongs to the document as
                    // a whole. Its key is still String.valueOf(order), for example "-1", for
                    // IssueJumpListener to read.
                    if (message.order >= 0 && message.order < document.events.size()) {
                        owner = document.events.get(message.order).listLabel();
                    } else {
                        owner = LanguageManager.translate("eved_problems_document");
                    }
                    Choice choice = new Choice(String.valueOf(message.order), message.text, owner);
                    // Level 0 gets the error color; any other level gets the warning color.
                    choice.color = message.level == 0 ? UiDraw.ERROR_COLOR : UiDraw.WARNING_COLOR;
                    choices.add(choice);
                }
                String title = LanguageManager.format("eved_problems_title", String.valueOf(errorCount), String.valueOf(warningCount));
                openList(title, choices, new IssueJumpListener(this));
            }
            return;
        }
        if ("new".equals(buttonId)) {
            addEvent();
            return;
        }
        if ("duplicate".equals(buttonId)) {
            duplicateEvent();
            return;
        }
        if ("import".equals(buttonId)) {
            // Other scenarios that have events of their own.
            ArrayList choices = new ArrayList();
            ArrayList sources = new ArrayList();
            // Only other scenarios (by folder name) that already have an event store are offered.
            // Each row's key is its index in sources as a string: the third scenario kept gets
            // "2", and ImportSourceListener is handed the same list.
            for (ScenarioData scenario : (ArrayList<ScenarioData>) ScenarioData.loadScenarios(true)) {
                if (scenario.folderName.equals(layoutConfig.folderName) || !EventStore.exists(scenario.directory)) continue;
                sources.add(scenario);
                choices.add(new Choice(String.valueOf(sources.size() - 1), scenario.title, scenario.folderName));
            }
            if (choices.isEmpty()) {
                showMessage(LanguageManager.translate("eved_import_none"));
            } else {
                openList(LanguageManager.translate("eved_pick_scenario"), choices, new ImportSourceListener(this, sources));
            }
            return;
        }
        if ("list_search".equals(buttonId)) {
            buttonBar.open(LanguageManager.translate("eved_search"), searchText, "", new SearchInputListener(this));
            return;
        }
        if ("list_search_clear".equals(buttonId)) {
            searchText = "";
            // Changing or clearing the search or filter resets listScroll so the shortened list is
            // not left scrolled past its end.
            listScroll = 0;
            return;
        }
        if ("list_filter".equals(buttonId)) {
            // Only filter modes 0 to 3 are accepted; anything else falls back to 0, so x = 7 gives
            // mode 0.
            filterMode = x < 0 || x >= 4 ? 0 : x;
            listScroll = 0;
            return;
        }
        if ("tab".equals(buttonId)) {
            activeTab = x;
            scrollY = 0;
            return;
        }
        if ("row".equals(buttonId)) {
            // Picking a row also resets cursor and detail scroll, so no position from the previous
            // event carries over.
            selectedIndex = x;
            cursor = 0;
            scrollY = 0;
            return;
        }
        if ("summary".equals(buttonId)) {
            activeTab = 1;
            scrollY = 0;
            return;
        }
        if ("delete".equals(buttonId)) {
            confirmDeleteEvent(x);
            return;
        }
        if ("toggle_enabled".equals(buttonId)) {
            // x is the list index of the event, so any row can be toggled without selecting it
            // first.
            if (x >= 0 && x < document.events.size()) {
                document.events.get(x).enabled = !document.events.get(x).enabled;
                markModified();
            }
            return;
        }
        if ("toggle_enabled_detail".equals(buttonId)) {
            Event selected = getSelectedEvent();
            if (selected != null) {
                selected.enabled = !selected.enabled;
                markModified();
            }
            return;
        }
        if ("lang".equals(buttonId)) {
            // x indexes GameSettings.languageCodes; this only changes the language being edited
            // and marks nothing modified.
            if (x >= 0 && x < 13) language = GameSettings.languageCodes[x];
            return;
        }

        // Every id handled below needs a selected event; with none, the press is ignored.
        Event event = getSelectedEvent();
        if (event == null) return;

        if ("edit_id".equals(buttonId)) {
            buttonBar.open(LanguageManager.translate("eved_id"), event.id, "event_id", new EventIdRenameCallback(this, event));
            return;
        }
        if ("translate_file".equals(buttonId)) {
            ArrayList choices = new ArrayList();
            // The export row's label takes counts[1] from the translation counts for the current
            // language.
            int[] counts = EventTranslations.countTranslated(document, language);
            String export = LanguageManager.format("eved_tr_export", String.valueOf(counts[1]));
            choices.add(new Choice("export", export, ScenarioFileResolver.resolveLocalizedHandle(layoutConfig.directory, "events_translations.json").path()));
            // The import row is offered only when the localized translations file exists;
            // otherwise a null-key note row takes its place.
            if (ScenarioFileResolver.resolveLocalizedFile(layoutConfig.directory, "events_translations.json").exists()) {
                choices.add(new Choice("import", LanguageManager.translate("eved_tr_import"), LanguageManager.translate("eved_tr_import_hint")));
            } else {
                choices.add(new Choice(null, LanguageManager.translate("eved_tr_no_file"), null));
            }
            openList(LanguageManager.translate("eved_tr_file"), choices, new TranslationFileListener(this));
            return;
        }
        if ("edit_title".equals(buttonId)) {
            // The language is read once and passed to the callback, so the text is stored under
            // the language shown in the dialog title even if the language changes later.
            String active = language;
            labelRenderer.show(LanguageManager.translate("eved_title_field") + " [" + active + "]",
                    event.title.getRaw(active), 300, new TitleSetterCallback(this, event, active));
            return;
        }
        if ("edit_desc".equals(buttonId)) {
            String active = language;
            labelRenderer.show(LanguageManager.translate("eved_desc_field") + " [" + active + "]",
                    event.description.getRaw(active), 4000, new DescriptionSetterCallback(this, event, active));
            return;
        }
        if ("edit_comment".equals(buttonId)) {
            labelRenderer.show(LanguageManager.translate("eved_comment"), event.comment, 1000, new CommentSetterCallback(this, event));
            return;
        }
        if ("pick_image".equals(buttonId)) {
            ArrayList choices = new ArrayList();
            choices.add(new Choice("", LanguageManager.translate("eved_image_none"), null));
            for (String archive : EventStore.listScenarioImages(layoutConfig.directory)) {
                // The label drops everything up to the first '/': "images/a.png" shows as "a.png".
                // A path with no '/' gives indexOf -1, so the whole path is shown.
                choices.add(new Choice(archive, archive.substring(archive.indexOf('/') + 1), archive));
            }
            openList(LanguageManager.translate("eved_pick_image"), choices, new ImagePickListener(this, event, x));
            return;
        }
        if ("import_image".equals(buttonId)) {
            appContext.imagePicker.pickImage(new FileImportCallback(this, event, x));
            return;
        }
        if ("clear_image".equals(buttonId)) {
            setEventImage(x, event, "");
            return;
        }
        if ("pick_layout".equals(buttonId)) {
            ArrayList choices = new ArrayList();
            choices.add(new Choice("", LanguageManager.translate("eved_layout_builtin"), LanguageManager.translate("eved_layout_builtin_hint")));
            for (int i = 0; i < document.layouts.size(); i++) {
                EventLayout layout = (EventLayout) document.layouts.get(i);
                choices.add(new Choice(layout.id, layout.name, layout.id + "  ·  " + layout.elements.size()));
            }
            // "__new__" is a sentinel key for LayoutIdCallback, and "" at the top of the list
            // selects the built-in layout.
            choices.add(new Choice("__new__", LanguageManager.translate("eved_layout_new"), null));
            openList(LanguageManager.translate("eved_layout"), choices, new LayoutIdCallback(this, event));
            return;
        }
        if ("edit_layout".equals(buttonId)) {
            EventLayout layout = document.layoutFor(event);
            // With no layout linked, one is created and linked to the event, which marks the
            // document changed before the layout editor opens.
            if (layout == null) {
                layout = createLayoutFor(event);
                event.layoutId = layout.id;
                markModified();
            }
            appContext.switchingScreen = true;
            // The layout editor gets the live document together with the event id, selectedIndex
            // and the current dirty flag.
            appContext.openScreen(new LayoutEditorScreen(appContext, layoutConfig, document, layout.id, event.id, selectedIndex, dirty));
            return;
        }
        if ("pick_accent".equals(buttonId)) {
            String title = LanguageManager.translate("eved_accent");
            // An unset or empty accent starts the picker at a fixed default color.
            String current = event.accentColor != null && !event.accentColor.isEmpty() ? event.accentColor : "#8C6B38";
            colorPicker.open(title, current, new AccentColorListener(this, event));
            return;
        }
        if ("check_reset".equals(buttonId)) {
            // All three maps are emptied before loadDefaults, so only default values remain
            // afterwards.
            checkState.floats.clear();
            checkState.strings.clear();
            checkState.toggles.clear();
            checkState.loadDefaults();
            showMessage(LanguageManager.translate("eved_check_reset_done"));
            return;
        }
        if ("check_satisfy".equals(buttonId)) {
            // Top-level conditions follow the event's all/any mode, while option visibility
            // conditions are always applied with true.
            applyConditions(event.conditions, event.conditionsAll);
            for (int i = 0; i < event.options.size(); i++) {
                applyConditions(((EventOption) event.options.get(i)).visibleIf, true);
            }
            ArrayList fired = collectFiredEvents(event);
            for (int i = 0; i < fired.size(); i++) {
                String id = (String) fired.get(i);
                // Fired ids are only switched on, never off, so pressing satisfy twice leaves them
                // set.
                if (!checkState.isToggled(id)) checkState.toggle(id);
            }
            showMessage(LanguageManager.translate("eved_check_satisfied"));
            return;
        }
        if ("check_fired".equals(buttonId)) {
            ArrayList fired = collectFiredEvents(event);
            // x indexes the list that collectFiredEvents returns at the moment of the press, so it
            // must match the order shown on screen.
            if (x >= 0 && x < fired.size()) {
                checkState.toggle((String) fired.get(x));
            }
            return;
        }
        if ("check_var".equals(buttonId)) {
            ArrayList referenced = collectReferencedVars(event);
            if (x < 0 || x >= referenced.size()) return;
            final String varName = (String) referenced.get(x);
            final VariableRegistry.VariableDef varDef = VariableRegistry.find(varName);
            if (varDef == null) return;
            // Text variables open a value list: government names, regime names, or by default the
            // scenario's countries.
            if (varDef.isText()) {
                ArrayList choices = new ArrayList();
                if ("government".equals(varName)) {
                    ArrayList names = VariableRegistry.governmentNames();
                    for (int i = 0; i < names.size(); i++) {
                        String name = (String) names.get(i);
                        choices.add(new Choice(name, EffectType.labelFor(name), name));
                    }
                } else if ("regime".equals(varName)) {
                    for (String name : (ArrayList<String>) VariableRegistry.regimeNames()) choices.add(new Choice(name, name, null));
                } else {
                    for (int i = 0; i < scenarios.size(); i++) choices.add(createCountryDisplay((CountryEntry) scenarios.get(i)));
                }
                openList(varDef.displayName(), choices, new CheckTextValueListener(this, varName));
                return;
            }
            // Booleans toggle instead of asking for a number.
            if (varDef.kind == VariableRegistry.VariableKind.BOOL) {
                // A value of 0.5 or more counts as on and becomes 0, anything below becomes 1: 0.7
                // gives 0.0 and 0.2 gives 1.0.
                float next = checkState.getFloat(varName) >= 0.5f ? 0.0f : 1.0f;
                checkState.floats.put(varName, next);
                return;
            }
            float current = checkState.getFloat(varName);
            // FRACTION values are shown as percentages, so a stored 0.25 opens as 25.
            if (varDef.kind == VariableRegistry.VariableKind.FRACTION) current *= 100f;
            buttonBar.open(varDef.displayName(), formatNumber(current), "0", new FractionValueListener(this, varName, varDef));
            return;
        }
        if ("cond_mode".equals(buttonId)) {
            event.conditionsAll = x == 1;
            markModified();
            return;
        }
        if ("cond_add".equals(buttonId)) {
            // A new condition always starts as gold gte 10000; the user then edits variable,
            // operator and value.
            event.conditions.add(new Condition("gold", "gte", 10000.0F));
            markModified();
            return;
        }
        if ("ocond_add".equals(buttonId)) {
            if (x >= 0 && x < event.options.size()) {
                event.options.get(x).visibleIf.add(new Condition("gold", "gte", 10000.0F));
                markModified();
            }
            return;
        }
        // Reached only by ids not matched above, so "cond_add" and "ocond_add" never fall into
        // this branch.
        if (buttonId.startsWith("cond_") || buttonId.startsWith("ocond_")) {
            // Option conditions pack the option index into the thousands.
            List table = null;
            if (buttonId.startsWith("ocond")) {
                // For option conditions x = 1000 × option + row, so x = 2003 means option 2, row
                // 3.
                int option = x / 1000;
                if (option >= 0 && option < event.options.size()) {
                    table = ((EventOption) event.options.get(option)).visibleIf;
                }
            } else {
                table = event.conditions;
            }
            if (table == null) return;
            // The row is x mod 1000 for both kinds, so a plain "cond_" x of 1000 or more wraps
            // around. A negative remainder is moved back up by 1000.
            int row = x % 1000;
            if (row < 0) row += 1000;
            if (row < 0 || row >= table.size()) return;
            final Condition condition = (Condition) table.get(row);
            // The suffix chooses the action: _del, _var, _op, _value or _scope.
            if (buttonId.endsWith("_del")) {
                table.remove(row);
                markModified();
                return;
            }
            if (buttonId.endsWith("_var")) {
                ArrayList choices = new ArrayList();
                String[] groups = VariableRegistry.categories;
                // The first six categories each get a null-key heading, using the translated label
                // when LanguageManager has that key and the raw category name otherwise. Their
                // variables follow in the iteration order of the definitions map.
                for (int g = 0; g < 6; g++) {
                    String group = groups[g];
                    String label = com.esotericsoftware.kryonet.a_2.l("evt_grp_", group);
                    choices.add(new Choice(null, LanguageManager.hasKey(label) ? LanguageManager.translate(label) : group, null));
                    ArrayList names = new ArrayList();
                    for (Map.Entry entry : VariableRegistry.definitions.entrySet()) {
                        if (((VariableRegistry.VariableDef) entry.getValue()).group.equals(group)) {
                            names.add(entry.getValue());
                        }
                    }
                    for (int i = 0; i < names.size(); i++) {
                        VariableRegistry.VariableDef def = (VariableRegistry.VariableDef) names.get(i);
                        choices.add(new Choice(def.name, def.displayName(), def.name));
                    }
                }
                openList(LanguageManager.translate("eved_pick_variable"), choices, new ConditionVariableListener(this, condition));
                return;
            }
            if (buttonId.endsWith("_op")) {
                VariableRegistry.VariableDef varDef = VariableRegistry.find(condition.var);
                // Text variables cycle through TEXT_OPS and all others through NUMERIC_OPS.
                String[] ops = varDef != null && varDef.isText() ? Condition.TEXT_OPS : Condition.NUMERIC_OPS;
                int current = 0;
                for (int i = 0; i < ops.length; i++) {
                    if (ops[i].equals(condition.op)) {
                        current = i;
                        break;
                    }
                }
                // If the current op is not in the list, current stays 0, so the next op is ops[1]
                // rather than ops[0].
                condition.op = ops[(current + 1) % ops.length];
                markModified();
                return;
            }
            if (buttonId.endsWith("_value")) {
                final VariableRegistry.VariableDef varDef = VariableRegistry.find(condition.var);
                // event_fired conditions pick their value through the target-event picker instead
                // of a number or text list.
                if (varDef != null && "event_fired".equals(varDef.name)) {
                    pickTargetEvent(condition);
                    return;
                }
                if (varDef != null && varDef.isText()) {
                    ArrayList choices = new ArrayList();
                    if ("government".equals(varDef.name)) {
                        ArrayList names = VariableRegistry.governmentNames();
                        for (int i = 0; i < names.size(); i++) {
                            String name = (String) names.get(i);
                            choices.add(new Choice(name, EffectType.labelFor(name), name));
                        }
                    } else if ("regime".equals(varDef.name)) {
                        for (String name : (ArrayList<String>) VariableRegistry.regimeNames()) choices.add(new Choice(name, name, null));
                    } else {
                        for (int i = 0; i < scenarios.size(); i++) choices.add(createCountryDisplay((CountryEntry) scenarios.get(i)));
                    }
                    openList(LanguageManager.translate("eved_pick_value"), choices, new ConditionValuePickListener(this, condition));
                    return;
                }
                if (varDef != null && varDef.kind == VariableRegistry.VariableKind.BOOL) {
                    // Booleans toggle between 0 and 1.
                    condition.value = condition.value >= 0.5f ? 0.0f : 1.0f;
                    markModified();
                    return;
                }
                float current = condition.value;
                if (varDef != null && varDef.kind == VariableRegistry.VariableKind.FRACTION) current *= 100f;
                // varDef can be null for an unknown variable; the dialog title then falls back to
                // the generic value label and the value is not scaled.
                buttonBar.open(varDef != null ? varDef.displayName() : LanguageManager.translate("eved_pick_value"),
                        formatNumber(current), "0", new ScriptVariableListener(this, condition, varDef));
                return;
            }
            if (buttonId.endsWith("_scope")) {
                openScopePicker(LanguageManager.translate("eved_pick_country"), true, new ConditionScopeListener(this, condition));
                return;
            }
        }
        // handleOptionAction returns true when it handled the id, which ends dispatch before the
        // trigger checks.
        if (handleOptionAction(x, event, buttonId)) return;

        EventTrigger trigger = event.trigger;
        if ("trg_scope".equals(buttonId)) {
            // x indexes EventTrigger.SCOPES; out-of-range values change nothing.
            if (x >= 0 && x < EventTrigger.SCOPES.length) {
                trigger.scope = EventTrigger.SCOPES[x];
                markModified();
            }
            return;
        }
        if ("trg_tag_add".equals(buttonId) || "trg_excl_add".equals(buttonId)) {
            // One picker serves both lists; the button id decides whether picks go to countryTags
            // or excludeTags.
            final ArrayList target = "trg_tag_add".equals(buttonId) ? trigger.countryTags : trigger.excludeTags;
            ArrayList choices = new ArrayList();
            for (int i = 0; i < scenarios.size(); i++) choices.add(createCountryDisplay((CountryEntry) scenarios.get(i)));
            openList(LanguageManager.translate("eved_pick_country"), choices, new UniqueListAdder(this, target));
            return;
        }
        if ("trg_tag".equals(buttonId)) {
            // Tapping an existing tag chip removes it by index.
            if (x >= 0 && x < trigger.countryTags.size()) {
                trigger.countryTags.remove(x);
                markModified();
            }
            return;
        }
        if ("trg_excl".equals(buttonId)) {
            if (x >= 0 && x < trigger.excludeTags.size()) {
                trigger.excludeTags.remove(x);
                markModified();
            }
            return;
        }
        if ("trg_repeatable".equals(buttonId)) {
            trigger.repeatable = !trigger.repeatable;
            markModified();
            return;
        }
        if ("trg_global_once".equals(buttonId)) {
            trigger.globalOnce = !trigger.globalOnce;
            markModified();
            return;
        }
        if ("trg_pause".equals(buttonId)) {
            trigger.pauseGame = !trigger.pauseGame;
            markModified();
            return;
        }
        if ("trg_silent".equals(buttonId)) {
            trigger.silent = !trigger.silent;
            markModified();
            return;
        }
        // Any other "trg_" id is a numeric field opened in the number dialog. TriggerFieldListener
        // receives buttonId to know which field to write, and unknown ids return without a dialog.
        if (buttonId.startsWith("trg_")) {
            int current;
            if ("trg_year_from".equals(buttonId)) {
                current = trigger.startYear;
            } else if ("trg_year_to".equals(buttonId)) {
                current = trigger.endYear;
            } else if ("trg_day_from".equals(buttonId)) {
                current = trigger.startDay;
            } else if ("trg_day_to".equals(buttonId)) {
                current = trigger.endDay;
            } else if ("trg_interval".equals(buttonId)) {
                current = trigger.checkIntervalDays;
            } else if ("trg_cooldown".equals(buttonId)) {
                current = trigger.cooldownDays;
            } else if ("trg_max_fires".equals(buttonId)) {
                current = trigger.maxFires;
            } else if ("trg_chance".equals(buttonId)) {
                // The chance is rounded for display, so 12.6 percent opens as 13.
                current = Math.round(trigger.chancePercent);
            } else {
                return;
            }
            buttonBar.open(LanguageManager.translate("eved_pick_value"), String.valueOf(current), "0", new TriggerFieldListener(this, buttonId, trigger));
        }
    }
}
