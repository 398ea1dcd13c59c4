/*
 * Holds a lease lookup table in a compressed row layout and computes an order-independent
 * fingerprint of territory leases. rowStarts gives each row a half-open range in entries. Each
 * entry packs a key in its high 32 bits and an index into values in its low 32 bits. hasLease
 * binary searches a row for the first entry of a key, then scans that key's run for a matching
 * value. leaseHash reads countries directly and does not use the table.
 */
package ru.nortarex.david.cgs.game;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class LeaseIndex {
    /**
     * EMPTY has a single row start and no entries; row 0 would need rowStarts[1], which does not
     * exist, so every hasLease call on it returns false.
     */
    public static final LeaseIndex EMPTY = new LeaseIndex(0L, new int[1], new long[0], new int[0]);
    public final long hash;
    public final int[] rowStarts;
    public final long[] entries;
    public final int[] values;

    public LeaseIndex(final long hash, final int[] rowStarts, final long[] entries, final int[] values) {
        this.hash = hash;
        this.rowStarts = rowStarts;
        this.entries = entries;
        this.values = values;
    }

    // Order-independent hash over all non-empty territory leases of the registered countries.
    public static long leaseHash(final ConcurrentHashMap<String, CountryState> map, final Collection<CountryState> collection) {
        // A null map or collection gives 0, the same result as having no leases at all.
        if (map != null) {
            if (collection != null) {
                long total = 0L;
                boolean found = false;
                for (final CountryState country : collection) {
                    if (country != null) {
                        final List<CountryState.TerritoryLease> leases = country.territoryLeases;
                        if (leases != null) {
                            if (!leases.isEmpty()) {
                                // When the collection is not the map's own values view, a country
                                // counts only if the map maps its name to that exact object or
                                // holds it as some value; other country objects are skipped.
                                if (collection != map.values()) {
                                    final String name = country.getName();
                                    final boolean unregistered = (name == null || map.get(name) != country) && !map.containsValue(country);
                                    if (unregistered) {
                                        continue;
                                    }
                                }
                                final String name = country.getName();
                                for (int i = 0; i < country.territoryLeases.size(); ++i) {
                                    final CountryState.TerritoryLease lease = country.territoryLeases.get(i);
                                    if (lease != null) {
                                        final HashSet<Long> pixels = lease.pixels;
                                        if (pixels != null) {
                                            if (!pixels.isEmpty()) {
                                                // Each lease mixes the owner name hash, the lessee
                                                // name hash, the pixel count and the daily rent
                                                // through multiplications, then folds the high bits
                                                // down with a shift; null names count as 0.
                                                long mixed = name != null ? name.hashCode() : 0;
                                                final String lessee = lease.lesseeCountryName;
                                                mixed = (mixed * 31L + (lessee != null ? lessee.hashCode() : 0)) * 1000003L;
                                                mixed = (mixed + lease.pixels.size()) * 1000003L;
                                                mixed = (mixed + lease.dailyRent) * -7046029254386353131L;
                                                // Per-lease results are summed with wrapping
                                                // overflow, so the total stays the same whatever the
                                                // order of countries and leases.
                                                total += (mixed ^ mixed >>> 31);
                                                found = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A non-empty lease set never hashes to 0.
                if (found && total == 0L) {
                    total = 1L;
                }
                return total;
            }
        }
        return 0L;
    }

    /**
     * Returns whether the row holds an entry with this key whose referenced value equals value; a
     * negative key or row, an empty row or a row past the table gives false.
     */
    public final boolean isLeased(final int key, final int row, final int value) {
        return hasLease(key, row, value);
    }

    public final boolean hasLease(final int key, final int row, final int value) {
        if (key >= 0 && row >= 0) {
            final int next = row + 1;
            if (next < this.rowStarts.length) {
                int low = this.rowStarts[row];
                int end = this.rowStarts[next];
                if (low >= end) {
                    return false;
                }
                // Entries keep the key in the high 32 bits and an index into values in the low 32 bits.
                final long lowerBound = (long) key << 32;
                // Searches for the first entry not below key << 32, which is the first entry with
                // this key if one exists; this relies on the entries within a row being sorted
                // ascending and on key being non-negative.
                int high = end - 1;
                while (low <= high) {
                    final int mid = low + high >>> 1;
                    if (this.entries[mid] < lowerBound) {
                        low = mid + 1;
                    }
                    else {
                        high = mid - 1;
                    }
                }
                // Scans forward over the run with this key; the first entry with another key ends
                // the search with false.
                while (low < end) {
                    final long entry = this.entries[low];
                    if ((int)(entry >>> 32) != key) {
                        return false;
                    }
                    // (int)entry keeps only the low 32 bits, the index into values.
                    if (this.values[(int)entry] == value) {
                        return true;
                    }
                    ++low;
                }
                return false;
            }
        }
        return false;
    }

    public final class Bounds {
        public int start;
        public int end;
    }
}
