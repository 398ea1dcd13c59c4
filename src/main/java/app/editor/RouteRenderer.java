/*
 * Builds the on-map polylines for the player's trade contracts and draws moving markers and
 * glowing trails along them. `updateTracks` resolves the home city and each partner's best city,
 * then finds a road path, avoiding third parties that border either side. When no path exists, it
 * chains a partial path, a jump and another partial path into the shared
 * `pathX`/`pathY`/`pathFlags` buffers. Those buffers are copied or downsampled into pooled
 * `RouteTrack` objects that stay cached until their key fields change. `drawFlowMarkers` and
 * `drawTrackGlow` then read only the tracks, so `updateTracks` must run before drawing.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import app.core.IntToIntMap;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.effects.SplineTrail;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.WarBalance;
import app.util.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps every scratch buffer as a field so that per-frame updates and draws reuse storage instead
 * of allocating, which makes an instance usable from one thread at a time.
 */
public final class RouteRenderer {
   public static final Color PAPER_COLOR = new Color(0.96F, 0.93F, 0.86F, 0.95F);
   public static final Color INK_COLOR = new Color(0.11F, 0.10F, 0.09F, 0.92F);
   public static final Color GREY_COLOR = new Color(0.62F, 0.60F, 0.56F, 1.0F);

   /**
    * Pool of tracks that grows as needed; only the first `trackCount` entries are live, and slot i
    * is reused by the i-th drawable contract of the latest update.
    */
   public final Array<RouteRenderer.RouteTrack> tracks = new Array<>();
   public int trackCount = 0;
   /**
    * Per-city flags telling `findPath` which cities to avoid; the array is only grown, so it can
    * be longer than the current city count.
    */
   public boolean[] avoidMask = new boolean[0];
   /**
    * Caches, for each owner id, whether its cities are avoided (1) or not (0) during one
    * `buildAvoidMask` call.
    */
   public final IntToIntMap avoidIndex = new IntToIntMap();
   /**
    * Per-city flag for cities with a positive grid cell nearby, valid while `cachedGraph` and
    * `cachedGraphSize` still match the city manager.
    */
   public boolean[] coastMask = new boolean[0];
   public CityManager cachedGraph;
   public int cachedGraphSize = -1;
   public final IntArray pathNodes = new IntArray();
   /**
    * Raw route polyline shared by `appendPoint` and `appendPath`, capped at 4096 points;
    * `pathFlags[i]` marks a jump from point i to i+1.
    */
   public final float[] pathX = new float[4096];
   public final float[] pathY = new float[4096];
   public final boolean[] pathFlags = new boolean[4096];
   /**
    * Marks which raw points survive downsampling; sized like the raw buffers so it can index any
    * raw point.
    */
   public final boolean[] scratchFlags = new boolean[4096];
   /**
    * Raw-buffer index of each kept point, used to tell whether two kept points were adjacent in
    * the raw path.
    */
   public final int[] sampleIndex = new int[160];
   public int pointCount = 0;
   /**
    * Seven samples of one road edge's arc, written by `EntryList.sampleArc`.
    */
   public final float[] arcX = new float[7];
   public final float[] arcY = new float[7];
   public final SplineTrail splineBuilder = new SplineTrail();
   /**
    * Copy of a track sub-range handed to the spline fitter; 160 matches the track capacity.
    */
   public final float[] sampleXs = new float[160];
   public final float[] sampleYs = new float[160];
   public final float[] pointBuf = new float[2];
   /**
    * Maps an owner id to a slot in `bestIndex`/`bestCost`, which hold that owner's best city and
    * its level.
    */
   public final IntToIntMap nodeBest = new IntToIntMap();
   public int[] bestIndex;
   public int[] bestCost;
   /**
    * Lets the best-city table be built at most once per `updateTracks` call, and only when some
    * contract has a known partner.
    */
   public boolean bestsComputed;

   public RouteRenderer() {
      super();
      this.bestIndex = new int[32];
      this.bestCost = new int[32];
   }

   /**
    * Adds one city to the raw polyline, flipping y by subtracting it from `referenceY`; points
    * beyond the 4096 cap are silently dropped.
    */
   public void appendPoint(MapNode node, float referenceY, boolean breakBefore) {
      if (this.pointCount != 4096) {
         boolean[] flags = this.pathFlags;
         // A flagged point is followed by a jump instead of a connected segment.
         if (breakBefore && this.pointCount > 0) {
            flags[this.pointCount - 1] = true;
         }

         this.pathX[this.pointCount] = node.x;
         this.pathY[this.pointCount] = referenceY - node.y;
         flags[this.pointCount] = false;
         this.pointCount++;
      }
   }

   /**
    * Converts the city chain in `pathNodes` into raw points and appends it to whatever is already
    * buffered. The first city is added only when the buffer is empty, so a call that continues an
    * existing chain does not duplicate its junction point.
    */
   public void appendPath(RoadNetwork graph, List<MapNode> sharedCities, float referenceY) {
      if (this.pathNodes.size != 0) {
         if (this.pointCount == 0) {
            MapNode first = sharedCities.get(this.pathNodes.get(0));
            this.appendPoint(first, referenceY, false);
         }

         for (int i = 0; i + 1 < this.pathNodes.size; i++) {
            int fromCity = this.pathNodes.get(i);
            int toCity = this.pathNodes.get(i + 1);
            // A missing edge between consecutive cities becomes a straight connected segment, not
            // a flagged jump.
            int edge = graph.findEdge(fromCity, toCity);
            if (edge < 0) {
               MapNode next = sharedCities.get(toCity);
               this.appendPoint(next, referenceY, false);
            } else {
               int edgeStart = graph.edgeFrom[edge];
               int edgeEnd = graph.edgeTo[edge];
               MapNode startNode = sharedCities.get(edgeStart);
               MapNode endNode = sharedCities.get(edgeEnd);
               // The arc is always sampled from the edge's stored start to its stored end, with an
               // integer derived from those two endpoints, so both travel directions reuse
               // identical arc points.
               RoadRenderer.wobblePath(startNode.x, referenceY - startNode.y, endNode.x, referenceY - endNode.y, edgeStart * 733 + edgeEnd, this.arcX, this.arcY, 7);
               boolean forward = edgeStart == fromCity;

               // Arc points are taken in the direction of travel along the edge.
               for (int step = 1; step < 7; step++) {
                  // Skips the sample at the city just left: forward takes indices 1..6; backward
                  // takes 5,4,3,2,1,0, skipping index 6, which is the edge end where travel began.
                  int arcIndex = forward ? step : 7 - 1 - step;
                  if (this.pointCount == 4096) {
                     return;
                  }

                  this.pathX[this.pointCount] = this.arcX[arcIndex];
                  this.pathY[this.pointCount] = this.arcY[arcIndex];
                  this.pathFlags[this.pointCount] = false;
                  this.pointCount++;
               }
            }
         }
      }
   }

   /**
    * Draws animated dots along every undisrupted track with at least two points; alpha at or below
    * 0.01 or no tracks draws nothing.
    */
   public void drawFlowMarkers(SpriteBatch batch, float uiScale, float alpha, double seconds) {
      if (this.trackCount != 0 && !(alpha <= 0.01F)) {
         float savedColor = batch.getPackedColor();
         float speed = 9.0F * WarBalance.scale;
         float spacing = 45.0F * WarBalance.scale;
         LazyTexture dot = ImageManager.getImage(ImageAssets.dotIcon);
         float markerSize = 18.0F * uiScale;

         for (int trackIdx = 0; trackIdx < this.trackCount; trackIdx++) {
            RouteRenderer.RouteTrack track = this.tracks.get(trackIdx);
            if (track.pointCount >= 2 && !(track.totalLength <= 0.0F) && !track.disrupted) {
               // Markers are clamped to 1..8 and evenly spread; a 200-unit track with spacing 45
               // gives 4 markers 50 apart.
               int markerCount = Math.max(1, Math.min(8, (int) (track.totalLength / spacing)));
               float gap = track.totalLength / markerCount;

               for (int marker = 0; marker < markerCount; marker++) {
                  // Each marker advances `speed * seconds` along the track and wraps at its
                  // length; buying contracts run the same offsets from the far end.
                  float offset = (float) ((speed * seconds + marker * gap) % track.totalLength);
                  float distance = track.buying ? track.totalLength - offset : offset;
                  float[] point = this.pointBuf;
                  int segment = 0;
                  int count = track.pointCount;
                  float[] ys = track.ys;
                  float[] xs = track.xs;

                  // Linear search for the segment containing `distance`; past the last cumulative
                  // length it clamps to the final point and reports the last segment.
                  while (true) {
                     if (segment + 1 >= count) {
                        point[0] = xs[count - 1];
                        point[1] = ys[count - 1];
                        segment = Math.max(0, count - 2);
                        break;
                     }

                     float nextLength = track.cumLength[segment + 1];
                     if (!(distance > nextLength)) {
                        float startLength = track.cumLength[segment];
                        float span = nextLength - startLength;
                        // Near-zero segments use fraction 0 to avoid dividing by almost nothing.
                        float fraction = span > 1.0E-4F ? (distance - startLength) / span : 0.0F;
                        point[0] = MathUtil.interpolate(xs[segment + 1], xs[segment], fraction, xs[segment]);
                        point[1] = MathUtil.interpolate(ys[segment + 1], ys[segment], fraction, ys[segment]);
                        break;
                     }

                     segment++;
                  }

                  // Markers fade in and out near both ends of the route.
                  float fade = Math.min(1.0F, Math.min(offset, track.totalLength - offset) / Math.max(0.001F, track.totalLength * 0.06F)) * alpha;
                  if (!(fade <= 0.01F)) {
                     float x = point[0];
                     float y = point[1];
                     batch.setColor(PAPER_COLOR.r, PAPER_COLOR.g, PAPER_COLOR.b, PAPER_COLOR.a * fade);
                     dot.draw(batch, x - markerSize * 0.5F, y - markerSize * 0.5F, markerSize, markerSize, false);
                     float innerSize = markerSize * 0.84F;
                     batch.setColor(INK_COLOR.r, INK_COLOR.g, INK_COLOR.b, INK_COLOR.a * fade);
                     dot.draw(batch, x - innerSize * 0.5F, y - innerSize * 0.5F, innerSize, innerSize, false);
                     // The icon follows the segment the marker sits on: a segment that starts at a
                     // jump shows the sailing icon, otherwise the contract's resource; a negative
                     // id shows no icon.
                     int iconId = track.breaks[segment] ? ImageAssets.sailingIcon : track.resourceId;
                     LazyTexture icon = iconId >= 0 ? ImageManager.getImage(iconId) : null;
                     if (icon != null) {
                        icon.ensureLoaded();
                        if (icon.texture != null) {
                           float iconSize = markerSize * 0.56F;
                           batch.setColor(1.0F, 1.0F, 1.0F, fade);
                           icon.draw(batch, x - iconSize * 0.5F, y - iconSize * 0.5F, iconSize, iconSize, false);
                        }
                     }
                  }
               }
            }
         }

         batch.setPackedColor(savedColor);
      }
   }

   /**
    * Fits a spline through points `startIndex..endIndex` inclusive of one track and draws it in
    * two `drawTrail` passes, the second using the tint. The range must hold at least two and at
    * most 160 points, and nothing is drawn when fewer than two spline points result.
    */
   public void drawTrackGlow(
      ShapeRenderer renderer, RouteRenderer.RouteTrack track, int startIndex, int endIndex, Color tint, float intensity
   ) {
      int count = endIndex - startIndex + 1;
      if (count >= 2) {
         for (int i = 0; i < count; i++) {
            this.sampleXs[i] = track.xs[startIndex + i];
            this.sampleYs[i] = track.ys[startIndex + i];
         }

         if (this.splineBuilder.fitSpline(this.sampleXs, this.sampleYs, count) >= 2) {
            this.splineBuilder.buildQuads(track.flowRate * intensity * 0.5F, false);
            this.splineBuilder.drawTrail(renderer, 0.0F, 0.0F, 0.0F, 0.45F, 0.45F, intensity * 1.2F, intensity);
            this.splineBuilder.drawTrail(renderer, tint.r, tint.g, tint.b, 0.85F, 0.85F, 0.0F, intensity * 0.7F);
         }
      }
   }

   /**
    * Rebuilds the live track list from the player's trade contracts. Missing inputs, no player
    * contracts or no home city leave zero tracks. A pooled track recomputes its geometry only when
    * its home city, partner city, graph version, `centerY`, route status or route hash differ from
    * its last build. Otherwise only the per-frame display fields are refreshed.
    */
   public void updateTracks(GameState gs, WarManager wars, RoadNetwork graph, float centerY) {
      this.trackCount = 0;
      this.bestsComputed = false;
      if (gs != null && wars != null && graph != null) {
         CountryState self = gs.playerCountry;
         CityManager cities = gs.cityManager;
         if (self != null && cities != null && self.tradeContracts != null) {
            int selfId = wars.findNameId(self.getName());
            // The home city is the player's city chosen by `RoadNetwork.findBestCity`; without one
            // no tracks are produced.
            int homeCity = RoadNetwork.findBestCity(cities, selfId);
            if (homeCity < 0) {
               return;
            }

            int resourceSet = gs.currentYear();
            int cityCount = cities.cityCount;
            // Hash of city ownership and wars; a change forces cached tracks to be rebuilt.
            int routeHash = 17;

            for (int city = 0; city < cityCount; city++) {
               routeHash = 31 * routeHash + cities.coalitionIds[city];
            }

            ArrayList<?> warList = wars.wars;

            for (int warIdx = 0; warIdx < warList.size(); warIdx++) {
               WarManager.War war = (WarManager.War) warList.get(warIdx);
               // Only wars that are still running and have both sides set contribute; ended wars
               // leave the hash unchanged.
               if (war != null && !war.ended && war.from != null && war.to != null) {
                  routeHash = 31 * routeHash + 7 * war.from.id + war.to.id;
               }
            }

            List<CountryState.TradeContract> contracts = self.tradeContracts;

            for (int contractIdx = 0; contractIdx < contracts.size(); contractIdx++) {
               CountryState.TradeContract contract = contracts.get(contractIdx);
               if (contract != null && contract.counterpartyName != null) {
                  String partnerName = contract.counterpartyName;
                  int partnerId = wars.findNameId(partnerName);
                  int partnerCity = -1;
                  if (partnerId != -1) {
                     if (!this.bestsComputed) {
                        // Best city per owner: highest level, main cities win ties.
                        this.nodeBest.clear();
                        int total = cities.cityCount;
                        int slotCount = 0;

                        for (int city = 0; city < total; city++) {
                           int owner = cities.coalitionIds[city];
                           if (owner != -1) {
                              int slot = this.nodeBest.get(owner, -1);
                              if (slot < 0) {
                                 slot = slotCount++;
                                 // Slot arrays double when full, e.g. the 33rd owner grows them
                                 // from 32 to 64 entries.
                                 if (slot == this.bestIndex.length) {
                                    int newLength = slot * 2;
                                    this.bestIndex = Arrays.copyOf(this.bestIndex, newLength);
                                    this.bestCost = Arrays.copyOf(this.bestCost, newLength);
                                 }

                                 this.bestIndex[slot] = -1;
                                 this.bestCost[slot] = -1;
                                 this.nodeBest.put(owner, slot);
                              }

                              int level = cities.levels[city];
                              int currentBest = this.bestIndex[slot];
                              int currentLevel = this.bestCost[slot];
                              // A higher level always replaces the current best; an equal level
                              // replaces it only when the new city is a main city and the current
                              // one is not.
                              if (level > currentLevel || level == currentLevel && cities.isMainCity(city) && (currentBest < 0 || !cities.isMainCity(currentBest))) {
                                 this.bestCost[slot] = level;
                                 this.bestIndex[slot] = city;
                              }
                           }
                        }

                        this.bestsComputed = true;
                     }

                     int partnerSlot = this.nodeBest.get(partnerId, -1);
                     if (partnerSlot >= 0) {
                        partnerCity = this.bestIndex[partnerSlot];
                     }
                  }

                  // Contracts whose partner is unknown, owns no city or resolves to the home city
                  // itself produce no track.
                  if (partnerCity >= 0 && partnerCity != homeCity) {
                     if (this.trackCount == this.tracks.size) {
                        this.tracks.add(new RouteRenderer.RouteTrack());
                     }

                     RouteRenderer.RouteTrack track = this.tracks.get(this.trackCount++);
                     int routeStatus = contract.routeStatus;
                     // Any change in these key fields discards the cached geometry; because slots
                     // follow contract order, reordering contracts also triggers rebuilds.
                     if (track.fromNode != homeCity
                        || track.toNode != partnerCity
                        || track.generation != graph.version
                        || track.time != centerY
                        || track.routeStatus != routeStatus
                        || track.routeHash != routeHash) {
                        boolean disrupted = routeStatus != 0;
                        this.pointCount = 0;
                        List<MapNode> nodes = cities.cities;
                        // Disrupted routes path without any avoid mask, while normal routes steer
                        // around third parties.
                        boolean[] avoid = disrupted ? null : this.buildAvoidMask(cities, selfId, partnerId, wars);
                        if (graph.findPath(cities, homeCity, partnerCity, this.pathNodes, avoid)) {
                           this.appendPath(graph, nodes, centerY);
                        } else {
                           // No connected path: join the closest cities of both sides with a jump.
                           boolean[] coast = this.buildCoastMask(cities, wars);
                           MapNode partnerNode = nodes.get(partnerCity);
                           // Prefers the home-side city nearest the partner that is in the coast
                           // mask, then any nearest city, and finally the home city itself; the
                           // partner side is chosen the same way relative to that exit.
                           int homeExit = graph.nearestCity(cities, homeCity, partnerNode.x, partnerNode.y, avoid, coast);
                           if (homeExit < 0) {
                              homeExit = graph.nearestCity(cities, homeCity, partnerNode.x, partnerNode.y, avoid, null);
                           }

                           if (homeExit < 0) {
                              homeExit = homeCity;
                           }

                           MapNode exitNode = nodes.get(homeExit);
                           int partnerEntry = graph.nearestCity(cities, partnerCity, exitNode.x, exitNode.y, avoid, coast);
                           if (partnerEntry < 0) {
                              partnerEntry = graph.nearestCity(cities, partnerCity, exitNode.x, exitNode.y, avoid, null);
                           }

                           if (partnerEntry < 0) {
                              partnerEntry = partnerCity;
                           }

                           if (homeExit != homeCity && graph.findPath(cities, homeCity, homeExit, this.pathNodes, avoid)) {
                              this.appendPath(graph, nodes, centerY);
                           } else {
                              MapNode homeNode = nodes.get(homeCity);
                              this.appendPoint(homeNode, centerY, false);
                           }

                           MapNode entryNode = nodes.get(partnerEntry);
                           // The break flag makes the step from the home exit to the partner entry
                           // a jump rather than a drawn road.
                           this.appendPoint(entryNode, centerY, true);
                           if (partnerEntry != partnerCity && graph.findPath(cities, partnerEntry, partnerCity, this.pathNodes, avoid)) {
                              this.appendPath(graph, nodes, centerY);
                           }
                        }

                        int rawCount = this.pointCount;
                        float[] srcY = this.pathY;
                        float[] srcX = this.pathX;
                        boolean[] srcFlags = this.pathFlags;
                        // Raw paths of up to 160 points are copied unchanged, keeping their break
                        // flags.
                        if (rawCount <= 160) {
                           for (int p = 0; p < this.pointCount; p++) {
                              track.xs[p] = srcX[p];
                              track.ys[p] = srcY[p];
                              track.breaks[p] = srcFlags[p];
                           }

                           track.pointCount = this.pointCount;
                        } else {
                           // Downsample to evenly spaced points, always keeping both ends of each jump.
                           boolean[] keep = this.scratchFlags;
                           Arrays.fill(keep, 0, rawCount, false);

                           // Sample s maps to `round((n - 1) * s / 157)`, so s = 0 and s = 157
                           // pick the first and last raw points; with n = 1000, s = 1 picks index
                           // 6.
                           for (int sample = 0; sample < 158; sample++) {
                              keep[Math.round((float)((this.pointCount - 1) * sample) / 157)] = true;
                           }

                           for (int p = 0; p + 1 < this.pointCount; p++) {
                              if (srcFlags[p]) {
                                 keep[p] = true;
                                 keep[p + 1] = true;
                              }
                           }

                           int kept = 0;

                           // Jump ends added on top of the 158 samples can exceed capacity, so
                           // keeping stops at 160 points.
                           for (int p = 0; p < this.pointCount && kept < 160; p++) {
                              if (keep[p]) {
                                 track.xs[kept] = srcX[p];
                                 track.ys[kept] = srcY[p];
                                 this.sampleIndex[kept] = p;
                                 kept++;
                              }
                           }

                           // A kept point stays a break only if its successor was the very next
                           // raw point, so a jump is never attached to a segment that skips raw
                           // points.
                           for (int p = 0; p < kept; p++) {
                              boolean isBreak = p + 1 < kept
                                    && this.sampleIndex[p + 1] == this.sampleIndex[p] + 1
                                    && srcFlags[this.sampleIndex[p]];
                              track.breaks[p] = isBreak;
                           }

                           track.pointCount = kept;
                        }

                        // Cumulative distances let `drawFlowMarkers` place a marker by distance;
                        // the first entry is 0 and the last equals `totalLength`.
                        float length = 0.0F;

                        for (int p = 0; p < track.pointCount; p++) {
                           if (p > 0) {
                              float dx = track.xs[p] - track.xs[p - 1];
                              float dy = track.ys[p] - track.ys[p - 1];
                              length += (float)Math.sqrt(dx * dx + dy * dy);
                           }

                           track.cumLength[p] = length;
                        }

                        track.totalLength = length;
                        track.fromNode = homeCity;
                        track.toNode = partnerCity;
                        track.generation = graph.version;
                        track.time = centerY;
                        track.routeStatus = routeStatus;
                        track.routeHash = routeHash;
                     }

                     // These fields come from the contract and are refreshed every update even
                     // when the geometry is reused.
                     track.disrupted = routeStatus != 0;
                     track.buying = contract.buying;
                     // Flow rate is 1.8 plus units per day divided by 200, capped at +4; 400 units
                     // per day gives 3.8, and 800 or more gives 5.8.
                     track.flowRate = 1.8F + Math.min(4.0F, contract.unitsPerDay() / 200.0F);
                     track.resourceId = AppSupport.resolveResourceId(resourceSet, contract.resource);
                  }
               }
            }
         }
      }
   }

   /**
    * Marks cities of every third owner that borders the home owner, or the target owner when it is
    * not -1. Unowned cities and the two parties' own cities are never avoided. Returns null when
    * nothing is avoided, so the pathfinder gets no mask.
    */
   private boolean[] buildAvoidMask(CityManager cities, int homeOwner, int targetOwner, WarManager wars) {
      int cityCount = cities.cityCount;
      if (this.avoidMask.length < cityCount) {
         this.avoidMask = new boolean[cityCount];
      }

      this.avoidIndex.clear();
      boolean any = false;

      for (int city = 0; city < cityCount; city++) {
         int owner = cities.coalitionIds[city];
         boolean avoid;
         if (owner != -1 && owner != homeOwner && owner != targetOwner) {
            int cached = this.avoidIndex.get(owner, -1);
            if (cached < 0) {
               cached = wars.hasBorder(owner, homeOwner) || targetOwner != -1 && wars.hasBorder(owner, targetOwner) ? 1 : 0;
               this.avoidIndex.put(owner, cached);
            }

            avoid = cached == 1;
         } else {
            avoid = false;
         }

         this.avoidMask[city] = avoid;
         any |= avoid;
      }

      return any ? this.avoidMask : null;
   }

   /**
    * Flags cities that have a grid cell with a positive value within reach. The result is cached
    * by manager identity and city count, so changes that keep both unchanged reuse stale flags.
    * Without grid data it returns null and caches nothing.
    */
   private boolean[] buildCoastMask(CityManager cities, WarManager wars) {
      if (this.cachedGraph == cities && this.cachedGraphSize == cities.cityCount) {
         return this.coastMask;
      } else if (!wars.hasGridData()) {
         return null;
      } else {
         int cityCount = cities.cityCount;
         if (this.coastMask.length < cityCount) {
            this.coastMask = new boolean[cityCount];
         }

         float radius = 8.0F * WarBalance.scale;
         List<MapNode> nodes = cities.cities;
         int gridWidth = wars.width;
         int gridHeight = wars.height;

         for (int city = 0; city < cityCount; city++) {
            MapNode node = nodes.get(city);
            boolean found = false;

            // Probe two rings of 16 directions around the city.
            for (int ring = 1; ring <= 2 && !found; ring++) {
               // Ring 1 probes at half the radius and ring 2 at the full radius, in 16 directions
               // 22.5 degrees apart, stopping at the first hit.
               float distance = ring * radius / 2.0F;

               for (int dir = 0; dir < 16; dir++) {
                  if (found) {
                     break;
                  }

                  double angle = dir * 3.141592653589793 / 8.0;
                  int cellX = LayoutMath.roundAffine((float)Math.cos(angle), distance, node.x);
                  int cellY = LayoutMath.roundAffine((float)Math.sin(angle), distance, node.y);
                  // Probes outside the grid count as misses.
                  found = cellX >= 0 && cellY >= 0 && cellX < gridWidth && cellY < gridHeight && wars.getCellValueAt(cellX, cellY) > 0;
               }
            }

            this.coastMask[city] = found;
         }

         this.cachedGraph = cities;
         this.cachedGraphSize = cityCount;
         return this.coastMask;
      }
   }

   /**
    * Cached geometry for one contract route plus the display fields refreshed each update;
    * `breaks[p]` marks a jump from point p to p+1.
    */
   public static final class RouteTrack {
      public int pointCount;
      public final float[] xs = new float[160];
      public final float[] ys = new float[160];
      public final float[] cumLength = new float[160];
      public final boolean[] breaks = new boolean[160];
      public float totalLength;
      /**
       * The key fields start at -1, which cannot match a real home city, so a fresh track always
       * builds on first use.
       */
      public int fromNode = -1;
      public int toNode = -1;
      public int generation = -1;
      public float time = -1.0F;
      public int routeStatus = -1;
      public int routeHash;
      public boolean disrupted;
      public boolean buying;
      public float flowRate;
      public int resourceId;
   }
}
