/*
 * Orders cities by name alphabetically, ignoring case. A null name counts as an empty string, so
 * such cities sort first.
 */
package app.editor;

import java.util.Comparator;
import com.badlogic.gdx.files.FileHandle;

public final class NameComparator implements Comparator {
    public final int compare(MapNode a1, MapNode a2) {
        String n1 = a1.name == null ? "" : a1.name;
        String n2 = a2.name == null ? "" : a2.name;
        return n1.compareToIgnoreCase(n2);
    }

    /*
     * Sorts background image files alphabetically by their file name, ignoring letter case, for the
     * list that reloadList builds.
     */
    /** Orders background files by name, ignoring case. */


	@Override
	public final int compare(Object first, Object second) {
		FileHandle left = (FileHandle) first;
		FileHandle right = (FileHandle) second;
		return left.file().getName().compareToIgnoreCase(right.file().getName());
	}
}
