/*
 * Sorts background image files alphabetically by their file name, ignoring letter case, for the
 * list that reloadList builds.
 */
package app.editor;

import app.files.GameFile;

import java.util.Comparator;

/** Orders background files by name, ignoring case. */
public final class NameComparator implements Comparator {

	@Override
	public final int compare(Object first, Object second) {
		GameFile left = (GameFile) first;
		GameFile right = (GameFile) second;
		return left.file.getName().compareToIgnoreCase(right.file.getName());
	}
}
