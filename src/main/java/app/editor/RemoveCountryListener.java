/*
 * On confirm, removes the selected country, filters entries matching its tag out of
 * referencingEntries when that list exists, clears the selection, recomputes maxScroll and clamps
 * scrollOffset into range; cancel does nothing.
 */
package app.editor;

import java.util.ArrayList;

import app.editor2.ConfirmDialog;

/**
 * On confirmation removes the selected country from the map editor, drops the entries that
 * refer to its tag and clamps the list scroll.
 */
public final class RemoveCountryListener implements ConfirmDialog.ConfirmListener {
  @Override public final void onCancel() {
  }

  @Override public final void onConfirm() {
    EditorScreen2 owner = editor;
    EditorScreen2.CountryData victim = owner.selectedCountry;
    // selectedCountry must be non-null here, and its tag is read before removal.
    String gen = victim.tag;
    owner.countries.remove(victim);
    ArrayList entries = owner.referencingEntries;
    if (entries != null) {
      MapUtils.removeIfJ(entries, new EntityFilter(3, gen));
    }
    owner.selectedCountry = null;
    int totalRows = owner.countries.size() + 1;
    float maxScroll = Math.max(0, (owner.rowHeight + owner.rowGap) * totalRows - owner.viewHeight);
    owner.maxScroll = maxScroll;
    // For example, maxScroll dropping to 40 with offset 60 clamps the offset to 40.
    float clamped = Math.max(0.0F, Math.min(owner.scrollOffset, maxScroll));
    owner.scrollOffset = clamped;
    owner.dirty = true;
  }

  public RemoveCountryListener(EditorScreen2 editor) {
    this.editor = editor;
  }

  public final EditorScreen2 editor;

}
