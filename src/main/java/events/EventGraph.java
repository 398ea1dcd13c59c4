/*
 * Builds a dependency graph of events in which each link records that one event's condition waits
 * on another event firing. addEventLinks finds the waited-for node through nodesById, so that map
 * must be filled before links are added. Each link goes into the waited-for node's incoming list
 * and the waiting node's outgoing list, and collectReachable and detectCycles walk those lists in
 * that direction. The static helpers gather lowercased target names from conditions without
 * duplicates.
 */
package events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class EventGraph {
	public static final class EventNode {
		public int id;
		public Event event;
		public final ArrayList<EventLink> incoming = new ArrayList<EventLink>();
		public final ArrayList<EventLink> outgoing = new ArrayList<EventLink>();

		public int layer;
		public int rank;
		public boolean visited;

		public int depth;
		public int index;

		/** Layout column and row given by the event editor's rebuildGraph. */
		public int column;
		public int row;
		/** No link in or out. */
		public boolean isolated;
	}

	public static final class EventLink {
		public EventNode source;
		public EventNode target;
		public int type = 0;
		public int argument = -1;
		public int order = -1;
		public int weight;
		public boolean inCycle;
	}

	public final ArrayList<EventNode> nodes = new ArrayList<EventNode>();
	public final ArrayList<EventLink> links = new ArrayList<EventLink>();

	public int depth;
	public boolean cyclic;

	public int nodeCount;

	public int firstId;
	public int eventIndex;

	/**
	 * Keyed by VariableRegistry.namePart values and holding EventNode values, which addEventLinks
	 * casts back.
	 */
	public final HashMap nodesById = new HashMap();

	/**
	 * Trims and lowercases with the root locale, drops empty names and the words self and player,
	 * and appends to out only when seen accepts the name, so out keeps first-seen order; " Guard"
	 * then "guard" give a single "guard" entry.
	 */
	public static void addTarget(String name, HashSet seen, ArrayList out) {
		if (name == null) return;
		name = name.trim().toLowerCase(Locale.ROOT);
		if (name.isEmpty() || "self".equals(name) || "player".equals(name)) return;
		if (seen.add(name)) out.add(name);
	}

	/**
	 * Takes each condition's scope, plus its text value when the registry marks the variable as
	 * text with subject tag; null lists and null entries are skipped.
	 */
	public static void collectTargets(ArrayList source, HashSet seen, ArrayList out) {
		if (source == null) return;
		for (int i = 0; i < source.size(); i++) {
			Condition c = (Condition)source.get(i);
			if (c == null) continue;
			addTarget(c.scope, seen, out);
			VariableRegistry.VariableDef def = VariableRegistry.find(c.var);
			if (def != null && def.usesText() && "tag".equals(def.subject)) {
				addTarget(c.textValue, seen, out);
			}
		}
	}

	/**
	 * Depth-first walk: positive follows incoming links to their targets, otherwise outgoing links
	 * to their sources. The seen set stops revisits, and start itself is added only if a cycle
	 * leads back to it.
	 */
	public static void collectReachable(EventNode start, HashSet seen, boolean positive) {
		List links = positive ? start.incoming : start.outgoing;
		for (int i = 0; i < links.size(); i++) {
			EventLink link = (EventLink)links.get(i);
			EventNode next = positive ? link.target : link.source;
			if (seen.add(next)) collectReachable(next, seen, positive);
		}
	}

	// Links every "event_fired" condition to the node of the event it waits for.
	public final void addEventLinks(EventNode target, List<Condition> conditionLists, int order) {
		if (conditionLists == null) return;
		for (int i = 0; i < conditionLists.size(); i++) {
			Condition c = conditionLists.get(i);
			if (c == null || !"event_fired".equals(c.var)) continue;
			EventNode source = (EventNode)nodesById.get(VariableRegistry.namePart(c.textValue));
			// Unknown event names and a condition naming its own event produce no link.
			if (source == null || source == target) continue;

			EventLink link = new EventLink();
			link.source = source;
			link.target = target;
			link.type = 1;
			link.argument = VariableRegistry.numberPart(c.textValue);
			link.order = order;
			links.add(link);
			link.source.incoming.add(link);
			link.target.outgoing.add(link);
		}
	}

	/**
	 * Linear scan returning the first node with a matching id, or null; nodesById is not
	 * consulted.
	 */
	public final EventNode findNode(int id) {
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).id == id) return nodes.get(i);
		}
		return null;
	}

	/**
	 * Depth-first search over incoming links in which onStack holds the current path, so a link
	 * back into that path is flagged inCycle and sets cyclic. Nodes visited in an earlier call are
	 * not re-entered, so one visited set can be shared across calls for every start node.
	 */
	public final void detectCycles(EventNode node, HashSet visited, HashSet onStack) {
		visited.add(node);
		onStack.add(node);

		for (int i = 0; i < node.incoming.size(); i++) {
			EventLink link = node.incoming.get(i);
			if (onStack.contains(link.target)) {
				link.inCycle = true;
				cyclic = true;
			} else if (!visited.contains(link.target)) {
				detectCycles(link.target, visited, onStack);
			}
		}
		// Leaving the path here keeps a link into an already finished branch from counting as a
		// cycle.
		onStack.remove(node);
	}
}
