/*
 * Builds the event editor's pickers on one modal option list. Each picker assembles Choice rows
 * and calls open, which resets the overlay state and passes the rows and a SelectionListener to
 * filterItems; the listener later receives the chosen row's key. pickTargetEvent chains two lists
 * by opening the second one from inside the first listener. applyBounds copies the saved anchors
 * back into the timeline view, then rebuilds the graph and refreshes the view.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;
import ru.nortarex.david.cgs.game.LanguageManager;
import events.Condition;
import events.Event;
import events.EventStore;
import events.LocalizedText;
import app.editor2.NumberInputDialog;
import app.editor2.TimelineView;
import ui.BaseScreen;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The event editor screen. A single modal list overlay serves all of its
 * pickers.
 */
public final class EditorScreen extends BaseScreen {

    /**
     * pickTargetEvent lists these events and looks up the chosen one by id.
     */
    public EventStore document = new EventStore();

    public final Game appContext;
    public final com.badlogic.gdx.graphics.g2d.k_2 batch;

    public String language;
    public final ArrayList scenarios;

    // timeline view and the anchors that applyBounds restores into it
    public final TimelineView bounds;
    public int savedOriginX;
    public int savedOriginY;
    public int savedDragX;
    public int savedDragY;

    public static final class EventHolder {
        public final LocalizedText eventRef;

        public EventHolder(LocalizedText event) { this.eventRef = event; }
    }

    public String overlayTitle;
    public String footerText;
    public String hintText;

    // ---- select-option overlay ------------------------------

    public final NumberInputDialog buttonBar;

    public boolean dirty2;
    public boolean active;
    public boolean multiSelect;
    public final HashSet expandedIds;
    public float glowAmount;

    /**
     * open always clears pendingDialog, so reopening leaves callback as the only handler.
     */
    public SelectionListener callback;
    public EventPickCallback pendingDialog;

    /** Receives the key of the chosen overlay row. */
    public interface SelectionListener {
        /**
         * Keys include "SELF", "PLAYER", event ids, and option indexes as decimal strings such as
         * "-1" or "0".
         */
        void onSelected(String textValue);
    }

    /** One selectable option in the select-option overlay. */
    public static final class Choice {
        public final String key;
        public final String label;
        public final String hint;
        public Color color;
        public String tag;

        public Choice(String key, String label, String hint) {
            this.key = key;
            this.label = label;
            this.hint = hint;
        }
    }

    // ---- list browsing --------------------------------------------------------------

    public ArrayList pendingActions;
    public int filterX;
    public int filterW;
    public int listAreaWidth;
    public int listX;
    public int listY;
    public int listHeight;
    public int rowHeight;
    public int hoverIndex;

    public float listScroll;
    public float listScrollTarget;
    public int lastIndex;

    // ---- shared modal helpers ---------------------------------------------------------

    public final void open(String title, String footer, ArrayList items, SelectionListener done) {
        // A null footer becomes the empty string, while the title is kept as given.
        footerText = footer == null ? "" : footer;
        active = true;
        overlayTitle = title;
        pendingActions = items;
        callback = done;
        // Clearing multi-select, expansion, glow and hint here lets a picker opened after another
        // start clean. filterItems runs last so it sees the new items.
        pendingDialog = null;
        multiSelect = false;
        expandedIds.clear();
        glowAmount = 0f;
        hintText = "";
        filterItems();
    }

    public final void openList(String title, ArrayList items, SelectionListener done) {
        open(title, "", items, done);
    }

    /** Scope picker: optional SELF, PLAYER, the whole scenario, then every country. */
    public final void openScopePicker(String title, boolean withSelf, SelectionListener done) {
        ArrayList rows = new ArrayList();
        if (withSelf)
            rows.add(new Choice("SELF", LanguageManager.translate("evt_scope_self"),
                    LanguageManager.translate("evt_scope_self_hint")));
        rows.add(new Choice("PLAYER", LanguageManager.translate("evt_scope_player"),
                LanguageManager.translate("evt_scope_player_hint")));
        // The whole-scenario row has a null key and no hint, and sits between the player row and
        // the country rows.
        Choice all = new Choice(null, LanguageManager.translate("eved_tree_all_scenario"), null);

        rows.add(all);
        // Every scenario entry must be a CountryEntry, or the cast throws ClassCastException.
        for (int ci = 0; ci < scenarios.size(); ci++)
            rows.add(createCountryDisplay((CountryEntry) scenarios.get(ci)));

        // The footer explains scope when SELF is offered, and target otherwise.
        open(title, LanguageManager.translate(withSelf ? "eved_scope_explain" : "eved_target_explain"), rows, done);
    }

    /** Restores the saved timeline anchors and rebuilds the graph. */
    public final void applyBounds() {
        // All four anchors are restored before rebuildGraph(false), so the rebuild runs with the
        // saved view position.
        dirty2 = true;
        bounds.originX = savedOriginX;
        bounds.originY = savedOriginY;
        bounds.dragX = savedDragX;
        bounds.dragY = savedDragY;
        rebuildGraph(false);
        refreshView();
    }

    /** Picks the target event of a condition, then which of its options. */
    public final void pickTargetEvent(Condition leaf) {
        ArrayList eventRows = new ArrayList();
        Event current = getSelectedEvent();
        // Excludes the selected event by identity, so an event can't target itself. Each hint
        // shows the id and the trigger's scope.
        for (int ei = 0; ei < document.events.size(); ei++) {
            Event other = document.events.get(ei);
            if (other != current)
                eventRows.add(new Choice(other.id, other.listLabel(), other.id + "  \u00b7  " + other.trigger.scopeLabel()));
        }
        // With no other events, a message is shown instead and the condition is left unchanged.
        if (eventRows.isEmpty()) {
            showMessage(LanguageManager.translate("eved_tree_no_targets"));
            return;
        }
        openList(LanguageManager.translate("eved_pick_event"), eventRows, new SelectionListener() {
            @Override
            public final void onSelected(String textValue) {
                // The event id is stored and marked modified before the option list opens, so it
                // stays set even if no option is picked.
                leaf.textValue = textValue;
                markModified();
                Event picked = document.byId(textValue);
                // For an unknown id, the stored value stays and no option list opens.
                if (picked == null)
                    return;
                ArrayList optRows = new ArrayList();
                String anyLabel = LanguageManager.translate("eved_cond_any_option");
                // "-1" means any option. Real options use zero-based keys with one-based labels,
                // so index 0 is shown as option 1.
                Choice any = new Choice("-1", anyLabel, null);

                optRows.add(any);
                for (int oi = 0; oi < picked.options.size(); oi++) {
                    // Prefers the text for the editor's language and falls back to get(). A null
                    // or empty result leaves the row without a hint.
                    String raw = picked.options.get(oi).text.getRaw(language);
                    if (raw == null)
                        raw = picked.options.get(oi).text.get();
                    String optLabel = LanguageManager.format("eved_opt_n", String.valueOf(oi + 1));
                    optRows.add(new Choice(String.valueOf(oi), optLabel,
                            raw == null || raw.isEmpty() ? null : raw));
                }
                // The second list replaces the first listener. SuffixedTextListener gets the leaf
                // and the chosen event id along with the option key.
                openList(LanguageManager.translate("eved_cond_which_option"), optRows,
                        new SuffixedTextListener(EditorScreen.this, leaf, textValue));
            }
        });
    }

    /**
     * createCountryDisplay turns each entry into a row placed after the whole-scenario row.
     */
    public static final class CountryEntry {
        public String code;
        public String displayText;
    }
}
