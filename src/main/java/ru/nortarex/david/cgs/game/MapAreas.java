/*
 * Computes how many square kilometres each map pixel covers and sums those areas over sets of
 * pixels. A fixed list of presets, each with a reference size and either a spherical projection or
 * a flat scale, is matched against the map by aspect ratio. buildArea turns the matching preset
 * into a MapGrid of per-row values, optional rectangular regions with their own per-row values,
 * and fixed-point copies. setMapSize replaces the shared current grid and raises version, and
 * sumCells and sumCellSet read current to add up areas.
 */
package ru.nortarex.david.cgs.game;

import app.editor.PixelSet;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import app.core.Budget;

public final class MapAreas {
    public static final MapPreset[] PRESETS;
    /**
     * Raised on every replacement of current, so a changed value means a new grid has been
     * installed.
     */
    public static volatile int version;
    /**
     * Volatile so readers on other threads see the latest grid; writes go through the synchronized
     * setMapSize.
     */
    public static volatile MapGrid current;

    static {
        // Only the usa preset has a region; duel has no projection and uses its scale 10.4 as the
        // per-pixel area at its reference size.
        PRESETS = new MapPreset[]{ 
            new MapPreset("world", 2730, 1598, new SphericalProjection(0.857, 0.632633, 0.291751, 0.158122, 1.0155), 0.0, new MapRegion[0]), 
            new MapPreset("europe", 1486, 999, new SphericalProjection(0.8, 1.376657, 0.895965, 0.598138, 1.0025), 0.0, new MapRegion[0]), 
            new MapPreset("vikings", 855, 1000, new SphericalProjection(0.8, 2.083315, 1.394886, 1.632475, 1.0), 0.0, new MapRegion[0]), 
            new MapPreset("rutheni", 1359, 1000, new SphericalProjection(0.8, 2.812421, 2.178601, 1.595607, 1.0), 0.0, new MapRegion[0]), 
            new MapPreset("ruscivwar", 959, 1000, new SphericalProjection(0.8, 1.39728, 0.907854, 0.951455, 1.0), 0.0, new MapRegion[0]), 
            new MapPreset("sengoku", 1437, 1530, new SphericalProjection(1.0, 1.490305, 1.50797, 1.60384, 1.0), 0.0, new MapRegion[0]), 
            new MapPreset("usa", 2730, 2386, new SphericalProjection(0.9304, 1.035799, 0.54744, 0.463725, 1.0), 0.0, new MapRegion(new SphericalProjection(0.8, 1.106329, 0.631224, 0.465128, 1.0)) ), 
            new MapPreset("duel", 1486, 937, null, 10.4, new MapRegion[0]) 
        };
        // A 0x0 size matches no preset and 0 is not a positive default, so the initial grid is the
        // non-flat "unknown" one with no rows.
        MapAreas.current = buildArea(0, 0.0f, 0);
        MapAreas.version = 1;
    }

    /**
     * Parameters come in the order width, defaultValue, height, here and in setMapSize.
     */
    public static MapGrid buildArea(final int width, final float defaultValue, final int height) {
        MapGrid grid;
        if (width > 0 && height > 0) {
            for (final MapPreset preset : MapAreas.PRESETS) {
                // Presets apply to any map with the same aspect ratio.
                if ((long) width * preset.height != (long) height * preset.width) {
                    continue;
                }
                final float[] rowValues = new float[height];
                if (preset.projection == null) {
                    // A flat preset spreads its reference area over the actual pixel count; e.g.
                    // duel at 2972x1874 gives 10.4 * 1486 * 937 / (2972 * 1874) = 2.6 per pixel.
                    Arrays.fill(rowValues, (float)(preset.scale * preset.width * preset.height / (width * (double)height)));
                }
                else {
                    for (int row = 0; row < height; ++row) {
                        rowValues[row] = (float)preset.projection.pixelArea(row, width, height);
                    }
                }
                final int[] regionBounds = new int[preset.regions.length * 4];
                final float[][] regionValues = new float[preset.regions.length][];
                for (int index = 0; index < preset.regions.length; ++index) {
                    final MapRegion regionArea = preset.regions[index];
                    final int base = index * 4;
                    // Every region gets the same rectangle, starting at 0,0 and ending (exclusive)
                    // at 0.32967 of the width and 0.48198 of the height; e.g. at 2730x2386 it
                    // covers x 0..899 and y 0..1149.
                    regionBounds[base] = (int)Math.round(0.0 * width);
                    regionBounds[base + 1] = (int)Math.round(0.0 * height);
                    regionBounds[base + 2] = (int)Math.round(0.32967032967032966 * width);
                    regionBounds[base + 3] = (int)Math.round(0.48197820620285 * height);
                    final float[] regionRow = new float[height];
                    for (int row = 0; row < height; ++row) {
                        regionRow[row] = (float)regionArea.projection.pixelArea(row, width, height);
                    }
                    regionValues[index] = regionRow;
                }
                return new MapGrid(preset.name, true, width, height, rowValues, regionBounds, regionValues, defaultValue);
            }
        }
        // Reached when no preset matches or a size is not positive; negative sizes clamp to 0. A
        // positive default gives a flat grid with that value in every row, otherwise every row is
        // 1.0 and the grid is the non-flat "unknown" one.
        final int max = Math.max(0, height);
        final float[] fallbackValues = new float[max];
        final boolean flat = defaultValue > 0.0f;
        Arrays.fill(fallbackValues, flat ? defaultValue : 1.0f);
        grid = new MapGrid(flat ? "flat" : "unknown", flat, Math.max(0, width), max, fallbackValues, new int[0], new float[0][], defaultValue);
        return grid;
    }

    public static synchronized void setMapSize(final int width, final float defaultValue, final int height) {
        boolean matched = false;
        for (final MapPreset preset : MapAreas.PRESETS) {
            if (width > 0 && height > 0 && (long) width * preset.height == (long) height * preset.width) {
                matched = true;
                break;
            }
        }
        // A default is kept only when no preset matches, so a preset map always compares against
        // 0; e.g. 1486x999 with default 5 matches europe and stores 0, while 1000x1000 with
        // default 5 builds a flat grid of 5.
        final float effectiveDefault = (matched || !(defaultValue > 0.0f)) ? 0 : defaultValue;
        final MapGrid previous = MapAreas.current;
        // Same size and effective default leave the grid and version untouched, except that a size
        // with both dimensions non-positive is rebuilt on every call.
        if (previous.width != width || previous.height != height || previous.defaultValue != effectiveDefault || (width <= 0 && height <= 0)) {
            final MapGrid grid = buildArea(width, effectiveDefault, height);
            MapAreas.current = grid;
            ++MapAreas.version;
            // The new grid is already installed, so any logging failure is swallowed without
            // undoing the switch; sample values are printed only for flat grids with rows.
            try {
                final com.badlogic.gdx.backends.android.b_2 logger = Budget.logger;
                if (logger != null) {
                    logger.log("MapArea", "Map " + width + "x" + height + " -> " + grid.name + (grid.flat && height > 0 ? String.format(Locale.ROOT, ", km2/px top %.2f, middle %.2f, bottom %.2f", new Object[] { grid.rowValues[0], grid.rowValues[height / 2], grid.rowValues[height - 1] }) : ""));
                }
            }
            catch (Throwable t) {}
        }
    }

    /** The area of a number of cells at the current grid's mean cell area. */
    public static double areaFor(final int cells) {
        final MapGrid grid = MapAreas.current;
        return grid == null ? cells : cells * grid.averageValue;
    }

    // Cells are packed as x in the high 16 bits and y in the low 16 bits.
    public static double sumCells(final int count, final int[] cells) {
        // Sums only the first count cells, capped at the array length; a count of zero or less
        // gives 0.
        if (cells == null) {
            return 0.0;
        }
        double total = 0.0;
        // The grid is read once so a concurrent setMapSize cannot mix two grids within one sum.
        final MapGrid grid = MapAreas.current;
        for (int limit = Math.min(count, cells.length), i = 0; i < limit; ++i) {
            // The unsigned shift keeps x in 0..65535 whatever the sign bit; e.g. cell 0x00050003
            // reads x 5, y 3, and rows outside the grid add 0.
            total += grid.valueAt(cells[i] >>> 16, cells[i] & 0xFFFF);
        }
        return total;
    }

    // Cells are packed as x in the high 32 bits and y in the low 32 bits.
    public static double sumCellSet(final Set<Long> set) {
        if (set == null) {
            return 0.0;
        }
        if (set.isEmpty()) {
            return 0.0;
        }
        double total;
        if (set instanceof PixelSet) {
            // A PixelSet supplies its own total weight, so no per-cell lookup happens for it.
            total = ((PixelSet)set).totalWeight();
        }
        else {
            total = 0.0;
            final MapGrid grid = MapAreas.current;
            for (final Long cell : set) {
                if (cell == null) {
                    continue;
                }
                // Cell >> 32 gives x with its sign kept and the int cast gives y; null elements
                // are skipped.
                total += grid.valueAt((int)(cell >> 32), (int)(long)cell);
            }
        }
        return total;
    }

    public static final class MapRegion {
        public final SphericalProjection projection;

        public MapRegion(final SphericalProjection projection) {
            this.projection = projection;
        }
    }

    public static final class MapPreset {
        public final String name;
        public final int width;
        public final int height;
        public final SphericalProjection projection;
        public final double scale;
        public final MapRegion[] regions;

        public MapPreset(final String name, final int width, final int height, final SphericalProjection projection, final double scale, final MapRegion... regions) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.projection = projection;
            this.scale = scale;
            this.regions = regions;
        }
    }

    /**
     * Immutable snapshot of per-pixel areas; region rectangles are four ints each (start x, start
     * y, end x, end y) and checked before the row table.
     */
    public static final class MapGrid {
        public final String name;
        public final boolean flat;
        public final int width;
        public final int height;
        public final float[] rowValues;
        public final int[] rowFixed;
        public final int[] regionBounds;
        public final float[][] regionValues;
        public final int[][] regionFixed;
        public final double average;
        public final float defaultValue;

        public MapGrid(final String name, final boolean flat, final int width, final int height, final float[] rowValues, final int[] regionBounds, final float[][] regionValues, final float defaultValue) {
            this.name = name;
            this.flat = flat;
            this.width = width;
            this.height = height;
            this.rowValues = rowValues;
            this.defaultValue = defaultValue;
            this.rowFixed = toFixed(rowValues);
            this.regionBounds = regionBounds;
            this.regionValues = regionValues;
            this.regionFixed = new int[regionValues.length][];
            for (int i = 0; i < regionValues.length; ++i) {
                this.regionFixed[i] = toFixed(regionValues[i]);
            }
            double sum = 0.0;
            for (int j = 0; j < rowValues.length; ++j) {
                sum += rowValues[j];
            }
            // Average is the mean of the row values, or 1.0 when there are no rows, so it is never
            // divided from zero rows.
            this.average = (rowValues.length > 0) ? (sum / rowValues.length) : 1.0;
            this.averageValue = this.average;
            this.rows = height;
            this.cellAreas = regionBounds;
            this.rowAreas = rowValues;
            this.averageArea = this.average;
        }

        /** The mean row value under the name the release menu reads it by. */
        public final double averageValue;
        /**
         * The names the formable code reads: the row count, the region table (empty when every
         * row is uniform), the per-row areas and the mean area.
         */
        public final int rows;
        public final int[] cellAreas;
        public final float[] rowAreas;
        public final double averageArea;

        public final double areaAt(final int x, final int y) {
            return this.valueAt(x, y);
        }

        // Fixed point with a step of 1/1024.
        public static int[] toFixed(final float[] values) {
            final int[] fixed = new int[values.length];
            for (int i = 0; i < values.length; ++i) {
                // Each value becomes a count of 1/1024 steps; e.g. 2.6 gives round(2662.4) = 2662,
                // and negative values clamp to 0.
                fixed[i] = (int)Math.max(0L, Math.round(values[i] / 0.0009765625));
            }
            return fixed;
        }

        public final int regionIndex(final int x, final int y) {
            // Regions are tested in order and the first rectangle containing the point wins;
            // starts are inclusive, ends exclusive, and -1 means no region.
            for (int i = 0; i < this.regionBounds.length; i += 4) {
                if (x >= this.regionBounds[i]) {
                    if (y >= this.regionBounds[i + 1]) {
                        if (x < this.regionBounds[i + 2]) {
                            if (y < this.regionBounds[i + 3]) {
                                return i >> 2;
                            }
                        }
                    }
                }
            }
            return -1;
        }

        public final double valueAt(final int x, final int y) {
            // Only y is range-checked; an x outside the map still gets its row's value unless it
            // falls in a region.
            if (y < 0 || y >= this.height) {
                return 0.0;
            }
            if (this.regionBounds.length > 0) {
                final int regionIndex = this.regionIndex(x, y);
                if (regionIndex >= 0) {
                    return this.regionValues[regionIndex][y];
                }
            }
            return this.rowValues[y];
        }

        /**
         * Same lookup as valueAt, but on the fixed-point tables, with 0 for rows outside the grid.
         */
        public final int fixedAt(final int x, final int y) {
            if (y < 0 || y >= this.height) {
                return 0;
            }
            if (this.regionBounds.length > 0) {
                final int regionIndex = this.regionIndex(x, y);
                if (regionIndex >= 0) {
                    return this.regionFixed[regionIndex][y];
                }
            }
            return this.rowFixed[y];
        }
    }

    public static final class SphericalProjection {
        public final double exponent;
        public final double centerY;
        public final double ySpan;
        public final double density;
        public final double radiusScale;

        public SphericalProjection(final double exponent, final double centerY, final double ySpan, final double density, final double radiusScale) {
            this.exponent = exponent;
            this.centerY = centerY;
            this.ySpan = ySpan;
            this.density = density;
            this.radiusScale = radiusScale;
        }

        // Area in km2 covered by one pixel of the given row.
        public final double pixelArea(final int row, final int width, final int height) {
            // offset is the row centre's distance from centerY in map-height units; dividing by
            // ySpan and scaling by exponent gives a Mercator-style y, which 2*atan(exp(y)) - pi/2
            // inverts to an angle, and dividing by exponent yields the latitude.
            final double offset = this.centerY - (row + 0.5) / height;
            final double exponent = this.exponent;
            double latitude = (2.0 * Math.atan(Math.exp(offset / this.ySpan * exponent)) - 1.5707963267948966) / exponent;
            final double radians = Math.toRadians(89.9);
            // Latitude is clamped to ±89.9 degrees so rows near the poles keep a small positive
            // area instead of zero.
            if (latitude > radians) {
                latitude = radians;
            }
            if (latitude < -radians) {
                latitude = -radians;
            }
            // Area is the squared mean Earth radius (6371.0088 km) times the two cosine terms and
            // radiusScale, divided by width, height, density and ySpan.
            return this.radiusScale * 6371.0088 * 6371.0088 * Math.cos(latitude) * Math.cos(exponent * latitude) / (this.density * width * this.ySpan * height);
        }
    }
}
