/*
 * Maps a fixed kind number to a freshly built empty value: an ArrayList for kinds 0 to 5, a
 * HashSet, PixelSet, long[3] or float[3] for the others, and a HashMap for any kind outside 0 to
 * 28. Every call builds a new object, so two keys never share one container.
 */
package app.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Function;

import ru.nortarex.david.cgs.game.MapAreas;

// Creates the empty default value for a map entry; the kind selects which container is built.
public final class DefaultValueFactory implements Function {

    /**
     * Set once at construction, so one factory always yields the same type of value.
     */
    public final int kind;

    public DefaultValueFactory(int kind) {
        this.kind = kind;
    }

    /**
     * The key is only cast, never stored. A key of the wrong type for the kind, such as a String
     * for kind 0, makes the cast throw ClassCastException, while a null key passes.
     */
    @Override
    public final Object apply(Object key) {
        switch (kind) {
            // Kinds 0, 1, 3 and 5 take Integer keys and kinds 2 and 4 take Long keys, yet all six
            // return an empty ArrayList.
            case 0:
                Integer p = (Integer) key;
                return new ArrayList();
            case 1:
                Integer p2 = (Integer) key;
                return new ArrayList();
            case 2:
                Long p3 = (Long) key;
                return new ArrayList();
            case 3:
                Integer p4 = (Integer) key;
                return new ArrayList();
            case 4:
                Long p5 = (Long) key;
                return new ArrayList();
            case 5:
                Integer p6 = (Integer) key;
                return new ArrayList();
            case 6:
                Integer p7 = (Integer) key;
                return new PixelSet();
            case 7:
                Integer p8 = (Integer) key;
                return new PixelSet();
            case 8:
                Integer p9 = (Integer) key;
                return new PixelSet();
            // Kinds 9 and 16 stamp the new PixelSet's cacheVersion with the current
            // MapAreas.version; the other PixelSet kinds leave that field as the constructor sets
            // it.
            case 9:
                Integer p10 = (Integer) key;
                PixelSet pixelSet = new PixelSet();
                pixelSet.cacheVersion = MapAreas.version;
                return pixelSet;
            case 10:
                Integer p11 = (Integer) key;
                return new PixelSet();
            case 11:
                Integer p12 = (Integer) key;
                return new PixelSet();
            case 12:
                Integer p13 = (Integer) key;
                return new HashSet();
            case 13:
                Integer p14 = (Integer) key;
                return new HashSet();
            case 14:
                Integer p15 = (Integer) key;
                return new HashSet();
            case 15:
                Integer p16 = (Integer) key;
                return new HashSet();
            case 16:
                Integer p17 = (Integer) key;
                PixelSet versionedSet = new PixelSet();
                versionedSet.cacheVersion = MapAreas.version;
                return versionedSet;
            case 17:
                Integer p18 = (Integer) key;
                return new HashSet();
            case 18:
                Integer p19 = (Integer) key;
                return new HashSet();
            case 19:
                Integer p20 = (Integer) key;
                return new PixelSet();
            case 20:
                Integer p21 = (Integer) key;
                return new HashSet();
            case 21:
                Integer p22 = (Integer) key;
                return new PixelSet();
            case 22:
                Integer p23 = (Integer) key;
                return new PixelSet();
            case 23:
                Integer p24 = (Integer) key;
                return new PixelSet();
            // Kind 24 returns a zeroed long array of length 3 for an Integer key.
            case 24:
                Integer p25 = (Integer) key;
                return new long[3];
            case 25:
                Integer p26 = (Integer) key;
                return new PixelSet();
            case 26:
                Integer p27 = (Integer) key;
                return new PixelSet();
            // Kinds 27 and 28 are the only ones keyed by String, and both return a zeroed float
            // array of length 3.
            case 27:
                String p28 = (String) key;
                return new float[3];
            case 28:
                String p29 = (String) key;
                return new float[3];
            // Any kind not listed, including negatives and values above 28, expects a Long key and
            // returns an empty HashMap.
            default:
                Long p30 = (Long) key;
                return new HashMap();
        }
    }
}
