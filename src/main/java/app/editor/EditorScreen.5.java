/*
 * Holds an EventStore of events plus selection, hover, drag, scroll and search state in public
 * fields that collaborators read and write. drawScopeField renders a scope either as icon plus
 * name for a concrete tag or as a plain text label. duplicateEvent inserts a copy of the selected
 * event right after it, then refilters and scrolls to it. pickArgument chooses a picker from the
 * effect type's argument kind, writes the chosen key into effect.textArg and marks the document
 * modified. hide clears the shared VariableRegistry.current.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k_2;

import java.util.ArrayList;

import app.core.Align;
import app.ui.BaseScreen;
import app.editor2.NumberInputDialog;
import app.editor2.WidgetPanel;
import events.Effect;
import events.EffectType;
import events.Event;
import events.EventStore;
import events.Scopes;
import events.VariableRegistry;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Main screen of the event editor.
 */
public final class EditorScreen extends BaseScreen {
    public int panelW;
    public int panelH;
    public int px0;
    public int py0;
    public int pw;
    public int ph;
    public int listX;
    public int listTop;
    public int listBottom;
    public int listW;
    /**
     * The event list that selectedIndex indexes into; duplicateEvent inserts into it at
     * selectedIndex + 1.
     */
    public EventStore document = new EventStore();
    public int selectedIndex;
    public int hoverIndex;
    public boolean dragging;
    public int cursor;
    public boolean searchActive;
    public int dragIndex;
    public float scrollY;
    public final WidgetPanel widgets;
    public float dragOffset;
    public final NumberInputDialog buttonBar;
    public final ArrayList filteredList;
    public final ScopeLabels scopeLabels;
    public int searchIndex;
    public final GameApp app;

    /** One entry of a pick list: the stored key, the shown label and a hint line. */
    public static final class Choice {
        /**
         * hintColor and preview are not set by the constructor and stay null until assigned.
         */
        public Color hintColor;
        public String preview;
        public final String key;
        public final String label;
        public final String hint;

        public Choice(String k, String l, String h) {
            key = k;
            label = l;
            hint = h;
        }
    }

    /**
     * pickArgument's callbacks receive the chosen key here and store it in effect.textArg.
     */
    public interface SelectionListener {
        void onSelected(String key);
    }

    /**
     * Draws a field whose value is a scope. A concrete country tag is shown as its flag followed by
     * its name; an empty scope, SELF or PLAYER is shown as a plain text label.
     */
    public final void drawScopeField(k_2 batch, String label, int row, int x, int y, int width, int height,
            String scope) {
        String tag;
        // A null scope is treated as SELF, so it takes the text-label branch; other values are
        // trimmed, so " FRA " is drawn as FRA.
        if (scope == null) {
            tag = "SELF";
        } else {
            tag = scope.trim();
        }
        // The checks ignore case, so "self" and "Player" also get a text label, as does an empty
        // or all-blank scope.
        if (!tag.isEmpty() && !"SELF".equalsIgnoreCase(tag) && !"PLAYER".equalsIgnoreCase(tag)) {
            // The field is drawn with an empty value so that the icon and name drawn next are its
            // only visible content.
            widgets.drawField(row, x, y, width, height, batch, label, "", false);
            int minIcon = Theme.scale(10);
            int iconH = Sizing.fit(14, height, Theme.scale(18), minIcon);
            // The icon keeps a 3:2 ratio; for example, iconH 14 gives iconW 21.
            int iconW = iconH * 3 / 2;
            int iconX = Theme.scale(7) + x;
            drawScopeIcon(iconX, Align.center(height, iconH, 2, y), iconW, iconH, batch, tag);
            // The font scale is reset to 1 before the name is fitted and drawn.
            Theme.font.getData().setScale(1.0F, 1.0F);
            int textX = Theme.scale(7) + (iconX + iconW);
            String name = scopeName(tag);
            // The space left runs from textX to the right edge, minus the same 7-unit padding used
            // on the left.
            String shown = WidgetPanel.ellipsize(x + width - Theme.scale(7) - textX, name);
            Theme.drawText(textX, Theme.textY(Theme.font, y, height), Theme.textColor, batch, shown);
            // Returning here keeps the plain-label branch from drawing over the icon and name.
            return;
        }
        String text = Scopes.label(scopeLabels, tag);
        widgets.drawField(row, x, y, width, height, batch, label, text, false);
    }

    public final void duplicateEvent() {
        Event selectedEvent = getSelectedEvent();
        // When no event is selected, only a message is shown and the document is not changed.
        if (selectedEvent == null) { showMessage(LanguageManager.translate("eved_no_events")); return; }

        Event clone = selectedEvent.copy();
        // The id is requested from freeId with the base "<id>_copy", so copying "war" asks for
        // "war_copy".
        clone.id = document.freeId(selectedEvent.id + "_copy");
        document.events.add(selectedIndex + 1, clone);
        // The new event sits right after the original, so this increment moves the selection onto
        // the copy.
        selectedIndex++;
        // Cursor and scroll are reset before filterEvents and scrollToEvent so the view is rebuilt
        // around the new selection.
        cursor = 0;
        scrollY = 0.0F;
        markModified();
        filterEvents();
        scrollToEvent(selectedIndex);
        showMessage(LanguageManager.format("eved_duplicated", clone.id));
    }

    @Override
    public final void hide() {
        VariableRegistry.current = null;
    }

    /** Opens the picker that fits the effect's argument kind, then continues editing the effect. */
    public final void pickArgument(Effect effect) {
        EffectType.Definition effectType = EffectType.lookup(effect.type);
        // With no definition or a NONE_ARG kind, the method returns without calling editEffect,
        // unlike the final fallback.
        if (effectType == null || effectType.argKind == EffectType.CategoryKind.NONE_ARG) return;

        if (effectType.argKind == EffectType.CategoryKind.COUNTRY) {
            // The country picker only stores the value and does not continue to editEffect.
            openScopePicker(LanguageManager.translate("eved_pick_country"), false, new SelectionListener() { @Override public void onSelected(String value) { effect.textArg = value; markModified(); } });
            return;
        }
        if (effectType.argKind == EffectType.CategoryKind.GOVERNMENT) {
            ArrayList choices = new ArrayList();
            for (String name : (ArrayList<String>) VariableRegistry.names()) {
                choices.add(new Choice(name, EffectType.displayName(name), name));
            }
            openList(LanguageManager.translate("eved_pick_value"), choices, new SelectionListener() { @Override public void onSelected(String value) {
                effect.textArg = value; markModified();
                // For set_government, picking the value ends the edit; other effects of this kind
                // go on to the value editor.
                if (!"set_government".equals(effect.type)) editEffect(effect);
            } });
            return;
        }
        if (effectType.argKind == EffectType.CategoryKind.EVENT) {
            ArrayList choices = new ArrayList();
            Event owningEvent = getSelectedEvent();
            for (int i = 0; i < document.events.size(); i++) {
                Event candidate = document.events.get(i);
                // The selected event is skipped by identity, so an effect cannot target its own
                // event.
                if (candidate != owningEvent) {
                    choices.add(new Choice(candidate.id, candidate.listLabel(), candidate.id + "  \u00b7  " + candidate.trigger.scopeLabel()));
                }
            }
            // This happens, for example, when the document holds only the selected event.
            if (choices.isEmpty()) { showMessage(LanguageManager.translate("eved_tree_no_targets")); return; }
            openList(LanguageManager.translate("eved_pick_event"), choices, new SelectionListener() { @Override public void onSelected(String value) {
                effect.textArg = value; markModified();
                // The delay dialog starts from the current value cut to a whole number (2.7 gives
                // "2"), and DelayListener receives the entry.
                buttonBar.open(LanguageManager.translate("eved_eff_event_delay"), String.valueOf((long) effect.value),
                            "0", new DelayListener(EditorScreen.this, effect));
            } });
            return;
        }
        if (effectType.argKind == EffectType.CategoryKind.RESOURCE) {
            ArrayList choices = new ArrayList();
            for (String name : EffectType.RESOURCE_NAMES) {
                choices.add(new Choice(name, EffectType.resourceLabel(name), name));
            }
            openList(LanguageManager.translate("eved_pick_value"), choices, new SelectionListener() { @Override public void onSelected(String value) {
                // Resource effects always go on to the value editor after a resource is chosen.
                effect.textArg = value; markModified(); editEffect(effect);
            } });
            return;
        }
        // Any other argument kind is handled by the generic value editor.
        editEffect(effect);
    }
}
