/*
 * Holds recipes by name in insertion order, with each node listing its prerequisites and
 * dependents. computeDepth gives each node its depth in the prerequisite graph by depth-first
 * search.
 */
package ru.nortarex.david.cgs.game;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class ProductionGraph {
    public static final class RecipeNode {
        public final String name;
        public final HashMap requirements;
        public final HashMap outputs;
        /**
         * Both lists start empty and are filled after construction; computeDepth reads only
         * prerequisites.
         */
        public final ArrayList<String> prerequisites;
        public final ArrayList<String> dependents;
        public int depth;

        public RecipeNode(String name, HashMap ingredients, HashMap outputs) {
            this.dependents = new ArrayList<>();
            this.prerequisites = new ArrayList<>();
            this.name = name;
            this.requirements = ingredients;
            this.outputs = outputs;
        }
    }

    public final LinkedHashMap<String, RecipeNode> recipes;

    public ProductionGraph(LinkedHashMap<String, RecipeNode> recipes) {
        this.recipes = recipes;
    }

    // Depth is one more than the deepest prerequisite; cycles are logged and cut.
    public static int computeDepth(String name, LinkedHashMap<String, RecipeNode> recipes, HashSet<String> visiting, HashSet<String> done) {
        // Unknown names count as depth 0. done remembers finished nodes across calls that reuse
        // the same set, and visiting holds the current search path. Meeting a name already on that
        // path means a cycle, so the node's stored depth is returned without recursing. For
        // example, A with no prerequisites gets 0, B needing A gets 1, and C needing A and B gets
        // 2.
        RecipeNode node = recipes.get(name);
        if (node == null) {
            return 0;
        }
        if (done.contains(name)) {
            return node.depth;
        }
        if (visiting.contains(name)) {
            AppContext.application.error("ProductionGraph", "Cycle detected in production recipes at '" + name + "' — check upgrades_config.json");
            return node.depth;
        }
        visiting.add(name);
        int maxPrereq = -1;
        for (String prereq : node.prerequisites) {
            maxPrereq = Math.max(maxPrereq, computeDepth(prereq, recipes, visiting, done));
        }
        node.depth = maxPrereq + 1;
        visiting.remove(name);
        done.add(name);
        return node.depth;
    }
}
