/*
 * Filters map entries whose values are topology edges. Edges whose id is in the excluded set are
 * rejected. Each kept edge has its point array appended to the owner's boundary rings and widens
 * the owner's bounds box. The bounds array must be seeded before iteration, because each test only
 * pushes the existing values outward.
 */
package app.editor;

import java.util.HashSet;
import java.util.Map;
import java.util.function.Predicate;

public final class BoundsCollector implements Predicate {
   public final MapTopology owner;
   public final HashSet excluded;

   public BoundsCollector(MapTopology topology, HashSet excludedEdgeIds) {
      this.owner = topology;
      this.excluded = excludedEdgeIds;
   }

   // Keeps edges that are not excluded and grows the topology bounds with their points.
   @Override
   public boolean test(Object o) {
      MapTopology topology = this.owner;
      HashSet excludedIds = this.excluded;
      MapTopology.Edge edge = (MapTopology.Edge)((Map.Entry)o).getValue();
      if (excludedIds.contains(edge.id)) return false;

      // Smoothed points are used when present, otherwise raw points. Coords are interleaved x,y
      // pairs, so bounds holds [minX, minY, maxX, maxY].
      float[] coords = edge.smoothPoints != null ? edge.smoothPoints : edge.points;
      if (coords != null) {
         topology.boundaryRings.add(coords);

         // The i + 1 < length check skips a trailing unpaired value; for example, a length-5 array
         // visits only i = 0 and 2.
         for(int i = 0; i + 1 < coords.length; i += 2) {
            if (coords[i] < topology.bounds[0]) {
               topology.bounds[0] = coords[i];
            }

            if (coords[i + 1] < topology.bounds[1]) {
               topology.bounds[1] = coords[i + 1];
            }

            if (coords[i] > topology.bounds[2]) {
               topology.bounds[2] = coords[i];
            }

            if (coords[i + 1] > topology.bounds[3]) {
               topology.bounds[3] = coords[i + 1];
            }
         }
      }

      return true;
   }
}
