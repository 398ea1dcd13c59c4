/*
 * Handles a finished land-integration selection on the map. It finds the country owning the most
 * selected tiles, prices the integration for the player, and then either rejects it with a denied
 * sound and a toast or sends a StartIntegrationAction whose tile list is run-length packed.
 * Whatever the outcome, the screen's integration state is reset afterwards.
 */
package app.editor;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.badlogic.gdx.utils.IntArray;
import app.game.SoundManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;
import ru.nortarex.david.cgs.game.actions.StartIntegrationAction;

public final class IntegrationPurchaseListener implements MapScreen.Callback2 {
   public final MapScreen screen;

   public IntegrationPurchaseListener(MapScreen screen) {
      this.screen = screen;
   }

   @Override
   public final void onReset() {
      this.screen.resetIntegrationState();
   }

   @Override
   public final void onSelectionChanged(AbstractSet selected) {
      MapScreen m = this.screen;
      // An empty selection or a missing player skips straight to the reset at the end.
      if (!selected.isEmpty()) {
         CountryState player = GameState.getInstance().playerCountry;
         if (player != null) {
            float preciseSize = WarBalance.scaledCount(selected.size());
            int dominantOwner;
            if (!selected.isEmpty() && m.world != null) {
               HashMap<Integer, int[]> ownerCounts = new HashMap<>();
               Iterator it = selected.iterator();

               while(it.hasNext()) {
                  // Each key holds x in the high 32 bits and y in the low 32 bits; tiles whose
                  // owner id is not positive are not counted.
                  Long key = (Long)it.next();
                  if (key != null) {
                     long v = key;
                     int x = (int)(v >> 32);
                     int y = (int)(v & 4294967295L);
                     int countryId = m.world.getOwner(x, y);
                     if (countryId > 0) {
                        ownerCounts.computeIfAbsent(countryId, (k) -> {
                           return new int[1];
                        })[0]++;
                     }
                  }
               }

               // Starting maxTiles at -1 lets any counted owner win the first comparison; with no
               // counted owners, dominantOwner stays 0.
               dominantOwner = 0;
               int maxTiles = -1;

               // Owner with the most tiles wins; ties go to the lower id
               for (Map.Entry<Integer, int[]> e : ownerCounts.entrySet()) {
                  int val = e.getValue()[0];
                  if (val > maxTiles || val == maxTiles && e.getKey() < dominantOwner) {
                     dominantOwner = e.getKey();
                     maxTiles = val;
                  }
               }
            } else {
               dominantOwner = 0;
            }

            long cost = player.integrationCostFor(preciseSize, dominantOwner);
            // Only gold is checked; the toast shows the cost and current gold formatted by
            // Theme.formatAmount.
            if (player.getGold() < cost) {
               SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
               m.showToast(LanguageManager.format("land_integration_cant_afford_short", Theme.formatAmount(cost), Theme.formatAmount(player.getGold())));
            } else {
               int[] packedBounds;
               if (selected.isEmpty()) {
                  packedBounds = new int[0];
               } else {
                  long[] tiles = new long[selected.size()];
                  int count = 0;

                  // A null key decrements count before the loop increments it, so its slot is
                  // reused and count ends as the number of non-null keys.
                  for(Iterator tileIt = selected.iterator(); tileIt.hasNext(); ++count) {
                     Long key = (Long)tileIt.next();
                     if (key == null) {
                        --count;
                     } else {
                        long v = key;
                        int x = (int)(v >> 32);
                        int y = (int)(v & 4294967295L);
                        // Repacks with y high and x low, so sorting orders tiles by y and then by
                        // x; masking both halves keeps a negative x from spilling into the high
                        // word.
                        tiles[count] = ((long)y & 4294967295L) << 32 | (long)x & 4294967295L;
                     }
                  }

                  if (count == 0) {
                     packedBounds = new int[0];
                  } else {
                     Arrays.sort(tiles, 0, count);
                     // Encode the sorted tiles as (x, y, run length) triples
                     IntArray outputList = new IntArray(Math.max(16, count / 8));
                     // After repacking, curX holds the high word (y) and curY the low word (x), so
                     // a run grows across consecutive x within one y. Tiles
                     // (3,5),(4,5),(5,5),(3,6) pack as [5,3,3,6,3,1].
                     long currentTile = tiles[0];
                     int curX = (int)(currentTile >> 32);
                     int curY = (int)(currentTile & 4294967295L);
                     int runLength = 1;

                     for(int i = 1; i < count; ++i) {
                        long nextTile = tiles[i];
                        int nextX = (int)(nextTile >> 32);
                        int nextY = (int)(nextTile & 4294967295L);
                        if (nextX != curX || nextY != curY + runLength) {
                           outputList.add(curX);
                           outputList.add(curY);
                           outputList.add(runLength);
                           curX = nextX;
                           curY = nextY;
                           runLength = 1;
                        } else {
                           ++runLength;
                        }
                     }

                     // The final run is flushed here because the loop only emits a triple when a
                     // run breaks.
                     outputList.add(curX);
                     outputList.add(curY);
                     outputList.add(runLength);
                     packedBounds = outputList.toArray();
                  }
               }

               // After sending, the purchase sound plays, and the world's snapshotSet is added to
               // visitedKeys when a world exists.
               m.sendAction(new StartIntegrationAction(m.playerColorKey, 0, packedBounds));
               SoundManager.getInstance().play(SoundManager.SoundEffect.PURCHASE);
               WarManager world = m.world;
               if (world != null) {
                  world.visitedKeys.addAll(world.snapshotSet);
               }
            }
         }
      }

      // The reset runs on every path, including empty, unaffordable and no-player cases.
      m.resetIntegrationState();
   }
}
