/*
 * Rebuilds a default layout with the edited layout's id and name, copies its elements, size,
 * centre, window style and accent bar into the live layout object, then clears the selection and
 * flags the editor dirty.
 */
package app.editor;

import events.EventLayout;

/** Confirm action that resets the edited event layout to its built-in default. Captures the owning editor. */
public final class RegionResetAction implements app.editor2.ConfirmDialog.ConfirmListener {
	public RegionResetAction(LayoutEditorScreen editor) { this.editor = editor; }
	public final LayoutEditorScreen editor;
	@Override public void onConfirm() {
		LayoutEditorScreen e = editor;
		EventLayout def = EventLayout.createDefault(e.layout.id, e.layout.name);
		e.layout.elements       = def.elements;
		e.layout.widthPct       = def.widthPct;
		e.layout.heightPct      = def.heightPct;
		e.layout.centerXPct     = def.centerXPct;
		e.layout.centerYPct     = def.centerYPct;
		e.layout.windowStyle    = def.windowStyle;
		e.layout.accentBar      = def.accentBar;
		// The selection is dropped because the old index may not exist in the new element list.
		e.selectedElement = -1;
		e.dirty = true;
	}
	@Override public void onCancel() {}
}
