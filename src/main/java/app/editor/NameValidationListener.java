/*
 * Renames a country entry to a lower-case tag made only of letters, digits and underscores,
 * rejecting empty tags and tags used by another entry.
 */
package app.editor;

import java.util.Locale;

import app.editor2.NumberInputDialog;

public final class NameValidationListener implements NumberInputDialog.Listener2 {
	public final MapEditor owner;
	public final MapEditor.CountryData entry;

	public NameValidationListener(MapEditor owner, MapEditor.CountryData entry) {
		this.owner = owner;
		this.entry = entry;
	}

	@Override
	public void onConfirm(String value) {
		// E.g. " Foo-Bar 1 " becomes "foobar1".
		String tag = value.replaceAll("[^a-zA-Z0-9_]", "").trim().toLowerCase(Locale.ROOT);
		if (tag.isEmpty()) return;
		for (MapEditor.CountryData other : (Iterable<MapEditor.CountryData>) owner.countries) {
			// The duplicate check ignores case and skips the entry itself, so re-entering its
			// current name is accepted.
			if (other != entry && other.tag.equalsIgnoreCase(tag)) {
				return;
			}
		}
		entry.tag = tag;
		owner.dirty = true;
	}

	@Override
	public void onCancel() {
	}
}
