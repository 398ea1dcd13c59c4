/*
 * Collects the cells of one owner's set that WarManager.touchesOwned accepts. Each cell is an int
 * with one coordinate in the high 16 bits and the other in the low 16. A Runnable passed to
 * AppSupport.app.o then stores the list in routeCache4 under the owner id.
 */
package app.editor;

import app.core.AppSupport;
import java.util.Iterator;
import java.util.Set;

import com.badlogic.gdx.utils.IntArray;

public final class LoadSetTask implements Runnable {
    public final WarManager owner;
    public final int id;

    public LoadSetTask(int id, WarManager owner) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final void run() {
        if (this.owner.running) {
            return;
        }
        final IntArray intList = new IntArray(1024);
        Set set = (Set) this.owner.ownerSets.get(this.id);
        // A missing set still stores an empty list.
        if (set != null) {
            int[] tileIndex = null;
            int count = -1;
            if (set instanceof PixelSet) {
                PixelSet pixelSet = (PixelSet) set;
                int size = pixelSet.size();
                // The array is sized past the set size: 1600 entries give 1600 + 100 + 64 = 1764
                // slots.
                tileIndex = WarManager.buildTileIndex(size + (size >> 4) + 64);
                count = pixelSet.copyToIntArray(tileIndex);
            }
            // A negative count, either the initial -1 for a non-PixelSet or one returned by
            // copyToIntArray, falls to the generic path.
            if (count >= 0) {
                for (int index = 0; index < count; index++) {
                    int packed = tileIndex[index];
                    if (WarManager.touchesOwned(this.owner, packed >> 16, 65535 & packed)) {
                        intList.add(packed);
                    }
                }
            } else {
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    // Here each element is a Long split into its upper and lower 32 bits, repacked
                    // into 16-bit halves like the PixelSet path.
                    long value = ((Long) it.next()).longValue();
                    int high = (int) (value >> 32);
                    int low = (int) (value & 4294967295L);
                    if (WarManager.touchesOwned(this.owner, high, low)) {
                        intList.add((high << 16) | low);
                    }
                }
            }
        }
        AppSupport.app.postRunnable(new Runnable() {
            @Override
            public final void run() {
                // running is checked again, so a list gathered before the flag was set isn't
                // stored afterwards.
                if (!LoadSetTask.this.owner.running) {
                    LoadSetTask.this.owner.routeCache4.put(LoadSetTask.this.id, intList);
                }
            }
        });
    }
}
