/*
 * Holds the editing state for an EventStore document and the routines that turn it into screen
 * data. Whole-document replacement goes through setDocument, which resets the selection, raises
 * the needsRefresh, graphDirty and listDirty flags, and records the store as saved. Smaller edits
 * end in markModified. filterEvents and filterChoices rebuild index lists (visibleEvents,
 * visibleChoices) from the document and the chooser rows. rebuildGraph turns trigger_event effects
 * and conditions into a laid-out EventGraph and hands it to graphView. applyBounds computes every
 * panel rectangle from the screen size, chaining each position from the bottom of the block above
 * it.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;

import app.editor2.GraphView;
import app.editor2.PopupMenu;
import app.editor2.TextInputDialog;
import app.editor2.WidgetPanel;
import events.Effect;
import events.EffectType;
import events.Event;
import events.EventGraph;
import events.EventOption;
import events.EventStore;
import events.EventTrigger;
import events.FloatMapComparator;
import events.LocalizedText;
import ru.nortarex.david.cgs.game.LanguageManager;
import screens.BaseScreen;
import util.MathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/** Редактор EventStore: список событий, граф связей, редактирование событий, опций и эффектов. */
public final class EditorScreen extends BaseScreen {
    /**
     * The panel rectangles below are written by applyBounds, so they keep their old values until
     * it runs again after the screen size changes.
     */
    public int headerX;
    public int headerY;
    public int headerWidth;
    public int headerHeight;
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int listTitleY;
    public int listTitleHeight;
    public int searchY;
    public int searchHeight;
    public int listInnerX;
    public int rowsY;
    public int listInnerWidth;
    public int rowsHeight;
    public int listButtonsY;
    public int listButtonsHeight;
    public int editX;
    public int editY;
    public int editWidth;
    public int dialogX;
    public int editHeight;
    public int dialogY;
    public int editTitleY;
    public int dialogWidth;
    public int editTitleHeight;
    public int dialogHeight;
    public int editSubtitleHeight;
    public int dialogInnerX;
    public int toolbarY;
    public int dialogListY;
    public int toolbarHeight;
    public int dialogInnerWidth;
    public int editInnerX;
    public int dialogListHeight;
    public int contentY;
    public int editInnerWidth;
    public int contentHeight;
    public int infoX;
    public int infoY;
    public int infoWidth;
    public int infoHeight;
    public int graphX;
    public int graphY;
    public int graphWidth;
    public int graphHeight;
    public int graphInnerX;
    public int graphInnerY;
    public int graphInnerWidth;
    public int graphInnerHeight;
    /**
     * The document being edited; setDocument replaces it, and redo swaps in the store taken from
     * redoStack.
     */
    public EventStore document = new EventStore();
    /**
     * Index into document.events; setDocument clamps it to the last event, which gives -1 for an
     * empty store.
     */
    public int selectedIndex;
    public int activeTab;
    public boolean needsRefresh;
    /**
     * Holds EventStore states; redo appends the current document here and drops the oldest entry
     * once there are more than 40.
     */
    public final ArrayList undoStack;
    /**
     * redo pops from the end, so the most recently pushed store is restored first.
     */
    public final ArrayList redoStack;
    /**
     * setDocument increments revision and copies it to savedRevision, so the two are equal right
     * after a document is set.
     */
    public int revision;
    public int savedRevision;
    public final GraphView graphView;
    public String graphTag;
    public boolean showIsolated;
    /**
     * Set by setDocument and cleared at the end of rebuildGraph.
     */
    public boolean graphDirty;
    public String language;
    /**
     * Must be non-null because filterEvents calls trim on it; addEvent resets it to the empty
     * string.
     */
    public String searchText;
    /**
     * 0 shows every event, and 3 keeps only events for which firstProblemIndex returns a
     * non-negative index.
     */
    public int filterMode;
    /**
     * Integer indices into document.events, not the events themselves, rebuilt by filterEvents.
     */
    public final ArrayList visibleEvents;
    public boolean listDirty;
    public int selectedOption;
    public boolean busy;
    public String statusText;
    public int statusTimer;
    public float listScroll;
    public float listScrollMax;
    public float detailScroll;
    public float detailScrollMax;
    public float caretTime;
    public final TextInputDialog textDialog;
    public final PopupMenu popup;
    /**
     * Rows of type Choice; visibleChoices refers into this list by position, so it must be
     * refiltered whenever this list changes.
     */
    public ArrayList choices;
    /**
     * Must be non-null, as filterChoices trims it.
     */
    public String choiceFilter;
    /**
     * Integer positions into choices, chosen by filterChoices.
     */
    public final ArrayList visibleChoices;
    public final ArrayList notices;
    public final EditorHost host;
    public final EditorSession session;
    /**
     * Taken from document.copy() each time setDocument runs.
     */
    public EventStore savedDocument;

    /** Строка списка выбора; строка без ключа служит заголовком группы. */
    public static final class Choice {
        public final String key;
        public final String label;
        public final String hint;
        public Color color;
        public String tag;

        /**
         * Color and tag start as null here and are the only members that can change after
         * construction.
         */
        public Choice(String key, String label, String hint) {
            this.key = key;
            this.label = label;
            this.hint = hint;
        }
    }

    /** Пересобирает граф связей событий: trigger_event и условия, раскладка по колонкам и рядам. */
    public final void rebuildGraph(boolean keepView) {
        // The graph is built in stages: collect nodes, add edges, split linked from isolated
        // nodes, mark cycles, assign columns by longest path, order rows inside each column, then
        // turn columns and rows into pixel positions.
        EventStore store = document;
        String tag = graphTag;
        boolean showIsolated = this.showIsolated;
        EventGraph graph = new EventGraph();
        if (store != null && store.events != null) {
            String tagKey;
            if (tag == null) {
                // An empty key turns tag filtering off, so every non-null event becomes a node.
                tagKey = "";
            } else {
                // Tags are compared case-insensitively after trimming, so "ENG" and " eng " select
                // the same events.
                tagKey = tag.trim().toLowerCase(Locale.ROOT);
            }
            int eventIndex = 0;
            HashMap nodesById;
            ArrayList<EventGraph.Node> nodes;
            while (true) {
                int size = store.events.size();
                nodesById = graph.nodesById;
                nodes = graph.nodes;
                if (eventIndex >= size) {
                    break;
                }
                Event event = store.events.get(eventIndex);
                // skip is left for null and hidden events, include is left to add the node, and
                // hide is left when the tag is found in excludeTags.
                skip: {
                    if (event != null) {
                        include: {
                            if (!tagKey.isEmpty()) {
                                // An event without a trigger is always shown, whatever tag is
                                // selected.
                                EventTrigger trigger = event.trigger;
                                if (trigger != null) {
                                    hide: {
                                        if (trigger.excludeTags != null) {
                                            for (int i = 0; i < trigger.excludeTags.size(); i++) {
                                                if (tagKey.equalsIgnoreCase(trigger.excludeTags.get(i))) {
                                                    break hide;
                                                }
                                            }
                                        }
                                        // A trigger whose scope is not "TAGS" is shown for every
                                        // tag it does not exclude, while a "TAGS" trigger is shown
                                        // only when the tag is in countryTags. The exclusion check
                                        // runs first, so a tag in both lists hides the event.
                                        if (!"TAGS".equals(trigger.scope)) {
                                            break include;
                                        }
                                        if (trigger.countryTags != null) {
                                            for (int i = 0; i < trigger.countryTags.size(); i++) {
                                                if (tagKey.equalsIgnoreCase(trigger.countryTags.get(i))) {
                                                    break include;
                                                }
                                            }
                                        }
                                    }
                                    // Событие не относится к выбранному тегу и в граф не попадает.
                                    graph.hiddenCount++;
                                    break skip;
                                }
                            }
                        }
                        EventGraph.Node node = new EventGraph.Node();
                        node.event = event;
                        // index keeps the event's position in store.events, which differs from its
                        // position in nodes once some events are hidden.
                        node.index = eventIndex;
                        nodes.add(node);
                        String id = event.id;
                        // Only the first event with a given id is registered, so trigger_event
                        // effects naming a duplicate id always link to the earliest one. Hidden
                        // events are never registered and get no incoming edges.
                        if (id != null && !id.isEmpty() && !nodesById.containsKey(event.id)) {
                            nodesById.put(event.id, node);
                        }
                    }
                }
                eventIndex++;
            }
            int nodeIndex = 0;
            ArrayList<EventGraph.Edge> edges;
            while (true) {
                int size = nodes.size();
                edges = graph.edges;
                if (nodeIndex >= size) {
                    break;
                }
                EventGraph.Node node = nodes.get(nodeIndex);
                Event event = node.event;
                if (event.options != null) {
                    for (int optionIndex = 0; optionIndex < event.options.size(); optionIndex++) {
                        EventOption option = event.options.get(optionIndex);
                        if (option != null && option.effects != null) {
                            for (int effectIndex = 0; effectIndex < option.effects.size(); effectIndex++) {
                                Effect effect = option.effects.get(effectIndex);
                                // Each trigger_event effect whose trimmed textArg names a
                                // registered node creates a kind 0 edge. A null textArg is looked
                                // up as the empty string, which is never registered because empty
                                // ids are skipped.
                                if (effect != null && "trigger_event".equals(effect.type)) {
                                    String textArg = effect.textArg;
                                    EventGraph.Node target = (EventGraph.Node) nodesById.get(textArg == null ? "" : textArg.trim());
                                    if (target != null) {
                                        EventGraph.Edge edge = new EventGraph.Edge();
                                        edge.from = node;
                                        edge.to = target;
                                        edge.kind = 0;
                                        edge.optionIndex = optionIndex;
                                        // Negative values become 0 and fractions are truncated, so
                                        // a value of 2.7 gives a delay of 2 and -1 gives 0.
                                        edge.delay = (int) Math.max(0.0F, effect.value);
                                        edges.add(edge);
                                        // Each edge is also recorded on both endpoints; incoming
                                        // and outgoing drive isolation, cycle marking and row
                                        // ordering below.
                                        edge.from.outgoing.add(edge);
                                        edge.to.incoming.add(edge);
                                    }
                                }
                            }
                        }
                    }
                }
                // Event-level conditions pass -1 as the option index, while each option's
                // visibleIf passes that option's position.
                graph.addConditionEdges(node, event.conditions, -1);
                if (event.options != null) {
                    for (int optionIndex = 0; optionIndex < event.options.size(); optionIndex++) {
                        EventOption option = event.options.get(optionIndex);
                        if (option != null) {
                            graph.addConditionEdges(node, option.visibleIf, optionIndex);
                        }
                    }
                }
                nodeIndex++;
            }
            ArrayList linked = new ArrayList<>();
            ArrayList isolated = new ArrayList<>();
            for (int i = 0; i < nodes.size(); i++) {
                EventGraph.Node node = nodes.get(i);
                boolean alone;
                // Isolation is decided after condition edges exist, so an event referenced only
                // through conditions still counts as linked.
                if (node.incoming.isEmpty() && node.outgoing.isEmpty()) {
                    alone = true;
                } else {
                    alone = false;
                }
                node.isolated = alone;
                if (alone) {
                    isolated.add(node);
                } else {
                    linked.add(node);
                }
            }
            graph.isolatedCount = isolated.size();
            // Одиночные события показываются, если это включено или связанных событий нет вовсе.
            boolean includeIsolated = showIsolated || linked.isEmpty();
            List gridNodes;
            if (includeIsolated) {
                // The isolated list is used directly as the grid. When isolated nodes are
                // excluded, an empty list means no grid is laid out.
                gridNodes = isolated;
            } else {
                gridNodes = new ArrayList<>();
            }
            HashSet visited = new HashSet<>();
            HashSet onStack = new HashSet<>();
            // Сначала обходятся корни без входящих связей, затем всё оставшееся.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < linked.size(); i++) {
                    EventGraph.Node node = (EventGraph.Node) linked.get(i);
                    // Pass 0 starts only from nodes with no incoming edges. Pass 1 then reaches
                    // nodes that lie on cycles with no such root above them. visited and onStack
                    // persist across all calls, so a node already walked is not started from
                    // again.
                    if (node.incoming.isEmpty() == (pass == 0) && !visited.contains(node)) {
                        graph.markCycles(node, visited, onStack);
                    }
                }
            }
            // Only linked nodes are reset here; isolated nodes get their column from the grid
            // layout.
            for (int i = 0; i < linked.size(); i++) {
                ((EventGraph.Node) linked.get(i)).column = 0;
            }
            // Колонка узла — длина самого длинного пути к нему; число проходов ограничено.
            int remaining = linked.size() + 1;
            boolean changed = true;
            while (changed) {
                int next = remaining - 1;
                if (remaining <= 0) {
                    break;
                }
                changed = false;
                for (int i = 0; i < edges.size(); i++) {
                    EventGraph.Edge edge = edges.get(i);
                    if (!edge.backEdge) {
                        EventGraph.Node from = edge.from;
                        if (!from.isolated) {
                            EventGraph.Node to = edge.to;
                            if (!to.isolated) {
                                int column = to.column;
                                int wanted = from.column + 1;
                                if (column < wanted) {
                                    to.column = wanted;
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                remaining = next;
            }
            int maxColumn = 0;
            for (int i = 0; i < linked.size(); i++) {
                maxColumn = Math.max(maxColumn, ((EventGraph.Node) linked.get(i)).column);
            }
            for (int column = 0; column <= maxColumn; column++) {
                ArrayList columnNodes = new ArrayList<>();
                for (int i = 0; i < linked.size(); i++) {
                    if (((EventGraph.Node) linked.get(i)).column == column) {
                        columnNodes.add((EventGraph.Node) linked.get(i));
                    }
                }
                if (!columnNodes.isEmpty()) {
                    // Порядок в колонке — по среднему ряду предков из предыдущих колонок.
                    HashMap averages = new HashMap<>();
                    for (int i = 0; i < columnNodes.size(); i++) {
                        EventGraph.Node node = (EventGraph.Node) columnNodes.get(i);
                        float sum = 0.0F;
                        int count = 0;
                        for (int k = 0; k < node.incoming.size(); k++) {
                            EventGraph.Node source = node.incoming.get(k).from;
                            // Only parents in earlier columns count, since columns are processed
                            // left to right and their rows are already final.
                            if (source.column < column) {
                                sum += (float) source.row;
                                count++;
                            }
                        }
                        // A node with no such parent gets Float.MAX_VALUE as its average and
                        // simply takes the next free row.
                        averages.put(node, count == 0 ? Float.MAX_VALUE : sum / count);
                    }
                    Collections.sort(columnNodes, new FloatMapComparator(averages));
                    int nextRow = 0;
                    for (int i = 0; i < columnNodes.size(); i++) {
                        EventGraph.Node node = (EventGraph.Node) columnNodes.get(i);
                        float average = (Float) averages.get(node);
                        // Each row is at least one past the previous node's row and at least the
                        // rounded parent average, so rows never collide. Averages 0.5 and 0.6 both
                        // round to 1, giving rows 1 and 2.
                        nextRow = (node.row = Math.max(nextRow, average == Float.MAX_VALUE ? nextRow : Math.round(average))) + 1;
                    }
                }
            }
            // Узел 210x68, промежутки 96 по горизонтали и 20 по вертикали.
            int lastColumn = 0;
            int lastRow = 0;
            for (int i = 0; i < linked.size(); i++) {
                EventGraph.Node node = (EventGraph.Node) linked.get(i);
                int column = node.column;
                // 306 is one node width plus one horizontal gap, and 88 is one node height plus
                // one vertical gap.
                node.x = column * 306;
                node.y = node.row * 88;
                lastColumn = Math.max(lastColumn, column);
                lastRow = Math.max(lastRow, node.row);
            }
            // Three columns give 3*210 + 2*96 = 822, with no trailing gap after the last column.
            graph.width = linked.isEmpty() ? 0 : (lastColumn + 1) * 210 + lastColumn * 96;
            graph.height = linked.isEmpty() ? 0 : (lastRow + 1) * 68 + lastRow * 20;
            if (!gridNodes.isEmpty()) {
                // Одиночные события раскладываются сеткой под основным графом.
                int perRow = Math.max(1, Math.min(6, (int) Math.ceil(Math.sqrt(gridNodes.size()))));
                int top = graph.height;
                // With no linked nodes the grid starts at the top; otherwise it starts 90 below
                // the bottom of the main graph.
                if (top == 0) {
                    top = 0;
                } else {
                    top += 90;
                }
                for (int i = 0; i < gridNodes.size(); i++) {
                    EventGraph.Node node = (EventGraph.Node) gridNodes.get(i);
                    int column = node.column = i % perRow;
                    int row = node.row = i / perRow;
                    node.x = column * 306;
                    node.y = row * 88 + top;
                }
                int rows = (gridNodes.size() + perRow - 1) / perRow;
                int columns = Math.min(perRow, gridNodes.size());
                // Ten nodes at four per row need a width of at least 4*210 + 3*96 = 1128, and the
                // height includes top, so the total covers both graph and grid.
                graph.width = Math.max(graph.width, (columns - 1) * 96 + columns * 210);
                graph.height = (rows - 1) * 20 + (rows * 68 + top);
            }
            if (!includeIsolated) {
                // Isolated nodes are dropped from nodes, but isolatedCount still reports them.
                nodes.removeAll(isolated);
            }
        }
        GraphView view = this.graphView;
        view.graph = graph;
        // Hover and press state is cleared because it refers to nodes of the previous graph.
        view.hovered = null;
        view.pressed = null;
        if (!keepView) {
            // Without keepView, zoom resets to 0.9 and both pans get the same value:
            // Theme.scale(20) divided by the view scale. That scale is kept above 0.01 so the
            // division never uses zero.
            view.zoom = 0.9F;
            view.panY = view.panX = -Theme.scale(20) / Math.max(0.01F, view.getScale());
        }
        graphDirty = false;
    }

    /** Отбирает строки списка выбора по фильтру; заголовки групп без строк убираются. */
    public final void filterChoices() {
        // visibleChoices receives positions in choices, not Choice objects, so callers look rows
        // up through choices.
        ArrayList visible = visibleChoices;
        visible.clear();
        // A row matches when the query is a case-insensitive substring of its label or hint; a
        // null label or hint counts as no match.
        String query = choiceFilter.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < choices.size(); i++) {
            Choice choice = (Choice) choices.get(i);
            if (choice.key == null) {
                // Group headers are always added at first, and the pass below removes those left
                // without rows.
                visible.add(Integer.valueOf(i));
            } else {
                if (!query.isEmpty()) {
                    String label = choice.label;
                    if (label == null || !label.toLowerCase(Locale.ROOT).contains(query)) {
                        String hint = choice.hint;
                        if (hint == null || !hint.toLowerCase(Locale.ROOT).contains(query)) {
                            continue;
                        }
                    }
                }
                visible.add(Integer.valueOf(i));
            }
        }
        // With an empty query every header stays, even one whose group has no rows.
        if (query.isEmpty()) {
            return;
        }
        // Walking backwards means a removal only shifts entries already checked. A header is
        // removed when it is last or followed by another header: for H1, H2, row, H2 is kept and
        // H1 is removed.
        for (int i = visible.size() - 1; i >= 0; i--) {
            if (((Choice) choices.get((Integer) visible.get(i))).key == null
                    && (i == visible.size() - 1 || ((Choice) choices.get((Integer) visible.get(i + 1))).key == null)) {
                visible.remove(i);
            }
        }
    }

    public final void addEvent() {
        // createNew must produce at least one option, since the first option's text is set right
        // away. The title and that text are set only for the current language.
        Event event = Event.createNew(document.freeId("event"));
        event.title.set(language, LanguageManager.translate("eved_new_title"));
        event.options.get(0).text.set(language, LanguageManager.translate("eved_opt_default_text"));
        document.events.add(event);
        selectedIndex = document.events.size() - 1;
        activeTab = 0;
        selectedOption = 0;
        detailScroll = 0.0F;
        // Search and filter are cleared so that the new event passes filterEvents before it is
        // selected.
        searchText = "";
        filterMode = 0;
        filterEvents();
        selectEvent(selectedIndex);
        // markModified runs last, after the list and selection already show the new event.
        markModified();
    }

    /** Отбирает события по режиму фильтра и строке поиска (id, заголовки на всех языках, комментарий). */
    public final void filterEvents() {
        ArrayList visible = visibleEvents;
        visible.clear();
        // The query is trimmed and lowercased once; each candidate string is lowercased with
        // Locale.ROOT before the substring test.
        String query = searchText.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < document.events.size(); i++) {
            Event event = document.events.get(i);
            // Null entries are skipped and never appear in the visible list.
            if (event != null) {
                // filterMode: 1 — только включённые, 2 — только выключенные.
                int mode = filterMode;
                // The mode test comes first, so the search only looks at events that pass the
                // filter.
                if ((mode != 1 || event.enabled) && (mode != 2 || !event.enabled) && (mode != 3 || firstProblemIndex(i) >= 0)) {
                    matched: {
                        // Matching tries the id, then every localized title value in any language,
                        // then the comment, and the first hit adds the event. For the query "war",
                        // an event with id war_start matches without its titles being read.
                        if (!query.isEmpty()) {
                            String id = event.id;
                            if (id == null || !id.toLowerCase(Locale.ROOT).contains(query)) {
                                LocalizedText title = event.title;
                                if (title != null) {
                                    LinkedHashMap<String, String> values = title.values;
                                    if (values != null) {
                                        Iterator<String> iterator = values.values().iterator();
                                        while (iterator.hasNext()) {
                                            String text = iterator.next();
                                            if (text != null && text.toLowerCase(Locale.ROOT).contains(query)) {
                                                break matched;
                                            }
                                        }
                                    }
                                }
                                String comment = event.comment;
                                if (comment == null || !comment.toLowerCase(Locale.ROOT).contains(query)) {
                                    // No field matched, so the event is left out.
                                    continue;
                                }
                            }
                        }
                    }
                    visible.add(Integer.valueOf(i));
                }
            }
        }
    }

    /**
     * Replaces the document as a whole and treats the new one as saved.
     */
    public final void setDocument(EventStore store) {
        document = store;
        // A selection past the end moves to the last event, which is -1 when the store is empty.
        if (selectedIndex >= store.events.size()) {
            selectedIndex = document.events.size() - 1;
        }
        // A negative selection moves to the first event when there is one.
        if (selectedIndex < 0 && !document.events.isEmpty()) {
            selectedIndex = 0;
        }
        selectedOption = 0;
        // Only flags are set here; the list, graph and details are rebuilt later by the code that
        // checks them.
        needsRefresh = true;
        graphDirty = true;
        listDirty = true;
        // revision is incremented first and then copied, so the new value is marked as saved.
        savedRevision = ++revision;
        savedDocument = document.copy();
    }

    /**
     * When there is nothing to redo, the method only shows a message and leaves both stacks
     * unchanged.
     */
    public final void redo() {
        ArrayList redo = redoStack;
        if (redo.isEmpty()) {
            showMessage(LanguageManager.translate("eved_redo_none"));
            return;
        }
        ArrayList undo = undoStack;
        // The current state is pushed for undo before it is replaced.
        undo.add(document.copy());
        // История отмены хранит не больше 40 состояний.
        if (undo.size() > 40) {
            // Removing index 0 discards the oldest state, so the 41st push drops the first one.
            undo.remove(0);
        }
        // The top redo state becomes the document through setDocument, which also clamps the
        // selection and marks the document as saved.
        setDocument((EventStore) redo.remove(redo.size() - 1));
        showMessage(LanguageManager.translate("eved_redo_done"));
    }

    /**
     * Edits the given effect directly through a text dialog; the change lands on that object, not
     * on a copy of the document.
     */
    public final void editEffectValue(Effect effect) {
        EffectType.Info info = EffectType.find(effect.type);
        // The title falls back to a generic translated prompt when the effect type is not found.
        String title = info != null ? info.label() : LanguageManager.translate("eved_pick_value");
        String current = formatValue(effect.value);
        TextInputDialog.Listener listener = new TextInputDialog.Listener() {
            @Override
            public final void onCancel() {}

            @Override
            public final void onSubmit(String text) {
                // Неверный ввод просто игнорируется; допускается запятая как разделитель.
                try {
                    // A comma becomes a point, so "1,5" stores 1.5. Text that does not parse
                    // leaves both the value and the modified state unchanged, and markModified
                    // runs only after a successful parse.
                    effect.value = Float.parseFloat(text.trim().replace(',', '.'));
                    EditorScreen.this.markModified();
                } catch (Exception ignored) {}
            }
        };
        // The dialog opens with the current value as formatted by formatValue.
        textDialog.show(title, current, "0", listener);
    }

    /** Раскладка: шапка, список событий слева, редактор справа, полноэкранный граф и диалог по центру. */
    public final void applyBounds() {
        // Every rectangle is derived from the screen size in a fixed order. Each y coordinate is
        // built from the bottom of the block above it, so reordering these assignments would read
        // stale values.
        int screenWidth = Theme.screenWidth;
        int screenHeight = Theme.screenHeight;
        int margin = Theme.scale(12);
        int gap = Theme.scale(10);
        int pad = Theme.scale(10);
        headerX = margin;
        headerY = margin;
        int fullWidth = screenWidth - margin * 2;
        headerWidth = fullWidth;
        int minHeader = Theme.scale(52);
        int header = headerHeight = MathUtil.fit(16, Math.max(smallTextHeight(), titleTextHeight()), minHeader);
        int bodyTop = headerY + header + gap;
        listX = margin;
        listY = bodyTop;
        // The list width is 27% of the screen width, clamped between Theme.scale(290) and
        // Theme.scale(420). On a 1920-wide screen at unit scale, 27% is 518, so 420 is used.
        int list = listWidth = Math.max(Theme.scale(290), Math.min(Theme.scale(420), (int) (screenWidth * 0.27F)));
        // The list fills the height from the body top down to the bottom margin.
        listHeight = screenHeight - margin - bodyTop;
        listInnerX = listX + pad;
        int doublePad = pad * 2;
        listInnerWidth = list - doublePad;
        listTitleY = listY + pad;
        int title = listTitleHeight = titleTextHeight();
        int titleBottom = listTitleY + title;
        searchY = Theme.scale(8) + titleBottom;
        int minSearch = Theme.scale(30);
        int search = searchHeight = MathUtil.fit(14, WidgetPanel.getLineHeight(), minSearch);
        int searchBottom = searchY + search;
        rowsY = Theme.scale(10) + searchBottom;
        int minButtons = Theme.scale(38);
        int buttons = listButtonsHeight = MathUtil.fit(20, WidgetPanel.getLineHeight(), minButtons);
        // The buttons sit at the bottom of the list panel, and the rows take the space between the
        // search field and the buttons.
        listButtonsY = MathUtil.alignBottom(listY, listHeight, pad, buttons);
        // rowsHeight never drops below Theme.scale(40), even when the screen is too short to fit
        // it.
        rowsHeight = Math.max(Theme.scale(40), listButtonsY - Theme.scale(10) - rowsY);
        int editLeft = listX + listWidth + gap;
        editX = editLeft;
        editY = bodyTop;
        // The editor takes all the width to the right of the list and gap, minus the right margin.
        editWidth = screenWidth - editLeft - margin;
        editHeight = listHeight;
        editInnerX = Theme.scale(14) + editLeft;
        // 14 scaled units of padding on each side give the 28 subtracted here.
        editInnerWidth = editWidth - Theme.scale(28);
        int editTop = editY;
        editTitleY = Theme.scale(12) + editTop;
        editTitleHeight = Math.max(smallTextHeight(), titleTextHeight());
        int minSubtitle = Theme.scale(26);
        editSubtitleHeight = MathUtil.fit(10, WidgetPanel.getLineHeight(), minSubtitle);
        infoX = editInnerX;
        infoWidth = editInnerWidth;
        int titleEnd = editTitleY + editTitleHeight;
        int subtitleEnd = Theme.scale(4) + titleEnd + editSubtitleHeight;
        infoY = Theme.scale(6) + subtitleEnd;
        int twoLines = WidgetPanel.getLineHeight() * 2;
        // The info block is two text lines tall plus Theme.scale(14) of padding.
        int info = infoHeight = Theme.scale(14) + twoLines;
        int infoBottom = infoY + info;
        toolbarY = Theme.scale(12) + infoBottom;
        int minToolbar = Theme.scale(36);
        int toolbar = toolbarHeight = MathUtil.fit(20, WidgetPanel.getLineHeight(), minToolbar);
        int toolbarBottom = toolbarY + toolbar;
        contentY = Theme.scale(12) + toolbarBottom;
        // The content area runs to Theme.scale(10) above the editor's bottom, with a floor of
        // Theme.scale(60).
        contentHeight = Math.max(Theme.scale(60), editY + editHeight - Theme.scale(10) - contentY);
        // The graph panel shares the list's left edge, top and height and spans the full width, so
        // it covers both the list and the editor.
        int graphLeft = graphX = listX;
        graphY = bodyTop;
        graphWidth = fullWidth;
        graphHeight = listHeight;
        graphInnerX = graphLeft + pad;
        graphInnerWidth = fullWidth - doublePad;
        int graphTitleBottom = titleTextHeight() + (bodyTop + pad);
        graphInnerY = Theme.scale(10) + graphTitleBottom;
        int graphBottom = graphY + graphHeight - pad;
        graphInnerHeight = LineGrid.align(12, WidgetPanel.getLineHeight(), graphBottom) - graphInnerY;
        dialogWidth = MathUtil.portion(60, screenWidth, Theme.scale(620));
        int dialog = dialogHeight = MathUtil.portion(80, screenHeight, Theme.scale(620));
        // The dialog is centered; integer division can leave one pixel more on the right or
        // bottom.
        int dialogLeft = dialogX = (screenWidth - dialogWidth) / 2;
        dialogY = (screenHeight - dialog) / 2;
        dialogInnerX = Theme.scale(14) + dialogLeft;
        dialogInnerWidth = dialogWidth - Theme.scale(28);
        int dialogTop = dialogY;
        dialogListY = Theme.scale(92) + dialogTop;
        // Theme.scale(92) above the dialog list and Theme.scale(62) below it are reserved for
        // other dialog content.
        dialogListHeight = dialogHeight - Theme.scale(92) - Theme.scale(62);
    }
}
