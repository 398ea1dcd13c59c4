/*
 * A full-screen editor for an event graph, holding the graph, the current selection, view state
 * and the dialogs used to edit it. The UI sends string action codes to handleOptionAction, which
 * edits an event's options and effects directly or opens a dialog with a listener object that
 * receives the result later. Every edit goes through markModified, which raises the dirty, layout
 * and validation flags and bumps the revision so later passes know to recompute. fitMapToView sets
 * the timeline's zoom and offset from the graph layout, and confirmExit asks before leaving while
 * changes are unsaved.
 */
package app.editor;

import app.editor2.ConfirmDialog;
import app.editor2.NumberInputDialog;
import app.editor2.PickerDialog;
import app.editor2.TextInputDialog;
import app.editor2.TimelineView;
import com.badlogic.gdx.graphics.Color;
import events.Effect;
import events.EffectType;
import events.Event;
import events.EventGraph;
import events.EventOption;
import events.EventValidator;
import events.GraphLayout;
import events.LocalizedText;
import events.VariableRegistry;
import ru.nortarex.david.cgs.game.LanguageManager;
import screens.BaseScreen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Полноэкранный редактор сетки событий.
 */
public final class EditorScreen extends BaseScreen {
    public int toolbarHeight;
    public int sidebarWidth;
    public int inspectorWidth;
    public int inspectorScroll;
    public int listScroll;
    public int menuScroll;
    public int gesture;
    public int lastTouchX;
    public int lastTouchY;
    public int touchPointer;
    public int hoverNode;
    public int linkSource;
    // ===== модель и окружение =====
    public EventGraph events = new EventGraph();
    /**
     * Treated as a node id; fitMapToView only centres on it when it is zero or more.
     */
    public int selectedNode;
    // Whether there are unsaved changes.
    public boolean dirty;
    /**
     * Incremented on every markModified call, so it counts edits rather than saves.
     */
    public int revision;

    // ===== состояние редактора =====
    public final TimelineView timeline;
    /**
     * Raised by markModified together with dirty and validationDirty.
     */
    public boolean layoutDirty;
    public String language;
    public ArrayList issues;
    public boolean validationDirty;
    /**
     * Index of the option shown expanded, or -1 when none is open.
     */
    public int expandedOption;
    public boolean expandAll;
    public String searchQuery;
    public int searchIndex;
    public float uiScale;

    public final NumberInputDialog numberDialog;
    public final TextInputDialog textDialog;
    public final ConfirmDialog confirmDialog;
    public final PickerDialog pickerDialog;
    public final ArrayList drawQueue;
    public final Game game;

    /**
     * One entry for the picker dialog; key, label and hint are fixed by the constructor, while
     * color and tag are left null until set.
     */
    public static final class Choice {
        public Color color;
        public String tag;
        public final String key, label, hint;

        public Choice(String k, String l, String n) { key = k; label = l; hint = n; }
    }

    /**
     * Wraps the LocalizedText being edited, so the text listener can write the dialog's result
     * back into that same object.
     */
    public static final class EventHolder {
        public final LocalizedText eventRef;

        public EventHolder(LocalizedText eventRef) {this.eventRef = eventRef;}
    }

    /**
     * Turns a reference into a readable label: a null or blank ref gives "?", an id with no
     * matching event gives "[!] " plus the id, and a non-negative option index adds a separator
     * and the option number shown 1-based, so index 0 appears as 1.
     */
    public final String describeRef(String ref) {
        if (ref == null || ref.trim().isEmpty()) return "?";
        String id = VariableRegistry.eventIdOf(ref);
        String label = "?";
        if (id != null && !id.trim().isEmpty()) {
            Event ev = events.byId(id.trim());
            label = ev == null ? "[!] ".concat(id) : ev.listLabel();
        }
        int opt = VariableRegistry.optionIndexOf(ref);
        if (opt < 0) return label;
        StringBuilder builder = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(label, " \u00b7 ");
        return TextFormat.appendFormatted("eved_opt_n", new Object[]{String.valueOf(opt + 1)}, builder);
    }

    /**
     * Runs validation, keeps the issues whose eventId equals the argument, and joins at most four
     * messages with newlines; six matching issues give four lines followed by an ellipsis line,
     * and none give an empty string.
     */
    public final String previewOptionText(int optionOrder) {
        validateEvents();
        ArrayList<EventValidator.Issue> own = new ArrayList<EventValidator.Issue>();
        for (int i = 0; i < issues.size(); i++) {
            if (((EventValidator.Issue) issues.get(i)).eventId == optionOrder) own.add((EventValidator.Issue) issues.get(i));
        }
        if (own.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < own.size() && i < 4; i++) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(own.get(i).message);
        }
        if (own.size() > 4) sb.append("\n\u2026");
        return sb.toString();
    }

    /**
     * Fits the whole layout into the view, using dragX and dragY as the view's width and height
     * and nodeCount and firstId as the layout's extent in cells.
     */
    public final void fitMapToView() {
        TimelineView view = this.timeline;
        GraphLayout layout = view.graph;
        if (layout != null && view.dragX > 0 && view.dragY > 0 && layout.nodeCount > 0 && layout.firstId > 0) {
            float pad = Theme.dpf(36.0F);
            float cellPixels = Theme.dpf(1.0F);
            float viewWidth = view.dragX;
            float margin = pad * 2.0F;
            GraphLayout fitted = view.graph;
            // Worked case with dpf returning its input: view 1000x600, layout 800x400, margins 72,
            // so the ratios are 928/800=1.16 and 528/400=1.32, and the smaller one, 1.16, is
            // chosen so both axes fit.
            float fit = Math.min((viewWidth - margin) / (fitted.nodeCount * cellPixels), (view.dragY - margin) / (fitted.firstId * cellPixels));
            if (!(fit < 0.6F)) {
                // The zoom is kept within 0.35 to 1.35 even when the fitted value is larger.
                view.zoom = Math.max(0.35F, Math.min(1.35F, fit));
                float scale = Math.max(0.01F, view.getScale());
                GraphLayout current = view.graph;
                // Places the layout's centre at the view's centre, with half the view size turned
                // into layout units by dividing by the scale.
                view.offsetX = current.nodeCount / 2.0F - view.dragX / 2.0F / scale;
                view.offsetY = current.firstId / 2.0F - view.dragY / 2.0F / scale;
                view.clampOffset();
                return;
            }
        }
        // Too small to fit: default zoom, optionally centred on the selected node
        view.zoom = 0.9F;
        // Starts both offsets at minus 20 dp in layout units; the scale is kept at least 0.01 so
        // the division cannot blow up.
        view.offsetY = view.offsetX = -Theme.dp(20) / Math.max(0.01F, view.getScale());
        int selectedId = selectedNode;
        if (selectedId >= 0) {
            GraphLayout current = view.graph;
            if (current != null && view.dragX > 0) {
                GraphLayout.EventNode node = current.findNode(selectedId);
                if (node != null) {
                    float scale = Math.max(0.01F, view.getScale());
                    view.offsetX = node.x + 105.0F - view.dragX / 2.0F / scale;
                    view.offsetY = node.y + 34.0F - view.dragY / 2.0F / scale;
                    view.clampOffset();
                }
            }
        }
    }

    /**
     * Exits straight away when nothing is unsaved; otherwise leaving is handed to
     * ExitConfirmAction and only happens if the user confirms.
     */
    public final void confirmExit() {
        if (dirty) {
            String title = LanguageManager.get("eved_confirm_exit_title");
            String message = LanguageManager.get("eved_confirm_exit");
            ExitConfirmAction action = new ExitConfirmAction(this);
            confirmDialog.showYesNo(title, message, action);
            return;
        }
        game.goBack();
    }

    @Override
    public final void resize(int width, int height) {
        // The new size is stored in Theme before the projection and layout are recomputed.
        Theme.screenWidth = width;
        Theme.screenHeight = height;
        updateProjection();
        computeLayout();
    }

    /**
     * Returns true when the action is handled, including when an index is out of range and nothing
     * changes, and false for an action it does not know.
     */
    public final boolean handleOptionAction(int index, Event event, String action) {
        if ("opt_head".equals(action)) {
            // Clicking the open header collapses it, and clicking any other header opens that one
            // instead.
            expandedOption = expandedOption == index ? -1 : index;
            return true;
        }
        if ("opt_expand_all".equals(action)) {
            expandAll ^= true;
            return true;
        }
        if ("opt_add".equals(action)) {
            EventOption option = new EventOption();
            option.text.set(language, LanguageManager.get("eved_opt_default_text"));
            event.options.add(option);
            // The new option is appended at the end and shown expanded.
            expandedOption = event.options.size() - 1;
            markModified();
            return true;
        }
        if ("opt_del".equals(action)) {
            // An event keeps at least one option; trying to delete the last one only shows a
            // message.
            if (event.options.size() > 1 && index >= 0 && index < event.options.size()) {
                event.options.remove(index);
                // Keeps the expanded index in range: with three options, the third expanded and
                // the third deleted, two remain and the expanded index moves from 2 to 1.
                if (expandedOption >= event.options.size()) {
                    expandedOption = event.options.size() - 1;
                }
                markModified();
            } else {
                showMessage(LanguageManager.get("eved_opt_last"));
            }
            return true;
        }
        if ("opt_up".equals(action)) {
            // Moves the option one place up by removing it and inserting it at index - 1, and the
            // expanded marker follows the moved option.
            if (index > 0 && index < event.options.size()) {
                EventOption option = event.options.remove(index);
                ArrayList<EventOption> options = event.options;
                int target = index - 1;
                options.add(target, option);
                if (expandedOption == index) {
                    expandedOption = target;
                }
                markModified();
            }
            return true;
        }
        if ("opt_down".equals(action)) {
            // The upper bound stops the last option from moving down past the end of the list.
            if (index >= 0 && index < event.options.size() - 1) {
                EventOption option = event.options.remove(index);
                ArrayList<EventOption> options = event.options;
                int target = index + 1;
                options.add(target, option);
                if (expandedOption == index) {
                    expandedOption = target;
                }
                markModified();
            }
            return true;
        }
        // Text and tooltip editing skip this branch and are handled at the end of the method.
        if (!"opt_text".equals(action) && !"opt_tooltip".equals(action)) {
            if ("opt_weight".equals(action)) {
                if (index >= 0 && index < event.options.size()) {
                    EventOption option = event.options.get(index);
                    String title = LanguageManager.get("eved_opt_weight");
                    String value = formatNumber(option.aiWeight);
                    OptionWeightListener listener = new OptionWeightListener(this, option);
                    // The dialog opens with the current weight, and OptionWeightListener receives
                    // the entered value for this option.
                    numberDialog.show(title, value, "1", listener);
                }
                return true;
            }
            if ("eff_add".equals(action)) {
                if (index >= 0 && index < event.options.size()) {
                    // A new effect is always add_gold with an amount of 10000.
                    event.options.get(index).effects.add(new Effect("add_gold", 10000.0F));
                    markModified();
                }
                return true;
            }
            if (!action.startsWith("eff_")) {
                return false;
            }
            // Effect actions encode the option index as index / 1000 and the effect index as index % 1000
            int optionIndex = index / 1000;
            // For example, index 2003 decodes to option 2 and effect 3, so only effect indices up
            // to 999 can be reached this way.
            int effectIndex = index % 1000;
            if (optionIndex >= 0 && optionIndex < event.options.size()) {
                EventOption option = event.options.get(optionIndex);
                if (effectIndex >= 0 && effectIndex < option.effects.size()) {
                    Effect effect = option.effects.get(effectIndex);
                    if ("eff_del".equals(action)) {
                        option.effects.remove(effectIndex);
                        markModified();
                        return true;
                    }
                    if ("eff_type".equals(action)) {
                        // Choices follow the registry's insertion order, and each uses the effect
                        // id as both key and hint.
                        ArrayList list = new ArrayList<>();
                        LinkedHashMap<String, EffectType.Def> registry = EffectType.registry;
                        Collection<EffectType.Def> collection = EffectType.registry.values();
                        for (EffectType.Def def : new ArrayList<>(collection)) {
                            String id = def.id;
                            String label = def.label();
                            String hint = def.id;
                            list.add(new Choice(id, label, hint));
                        }
                        showPicker(LanguageManager.get("eved_pick_effect"), list, new EffectTypePickListener(this, effect));
                        return true;
                    }
                    if ("eff_arg".equals(action)) {
                        editEffectArgument(effect);
                        return true;
                    }
                    if ("eff_target".equals(action)) {
                        showCountryPicker(LanguageManager.get("eved_pick_country"), true, new EffectTargetPickListener(this, effect));
                        return true;
                    }
                    return false;
                }
            }
            // An out-of-range option or effect index is treated as handled, whatever the eff_
            // action is.
            return true;
        }
        if (index >= 0 && index < event.options.size()) {
            EventOption option = event.options.get(index);
            // Both actions share one path: they pick either the option's text or its tooltip and
            // edit it in the current editor language, which is also shown in the dialog title.
            boolean isText = "opt_text".equals(action);
            String lang = language;
            LocalizedText text;
            if (isText) {
                text = option.text;
            } else {
                text = option.tooltip;
            }
            EventHolder holder = new EventHolder(text);
            String title = new StringBuilder()
                    .append(LanguageManager.get(isText ? "eved_opt_text" : "eved_opt_tooltip")).append(" [")
                    .append(lang).append("]").toString();
            // The dialog is filled with the raw stored text for that language.
            String raw = text.getRaw(lang);
            OptionTextListener listener = new OptionTextListener(this, holder, lang);
            textDialog.show(title, raw, 300, listener);
        }
        return true;
    }

    /**
     * The single place that records an edit, so every change to the model should go through here
     * to keep the three flags and the revision in step.
     */
    public final void markModified() {
        dirty = true;
        layoutDirty = true;
        validationDirty = true;
        revision++;
    }
}
