/*
 * Stores the selected target string on its Effect, with no check on the value, and marks the
 * editor screen modified.
 */
package app.editor;

import events.Effect;

public final class TargetListener
implements EditorScreen.EventListener
{

	public final Effect entry;

	public final EditorScreen screen;

	public TargetListener(EditorScreen screen, Effect entry)
	{
		this.screen = screen;
		this.entry = entry;
	}

	@Override
	public final void onSelected(String target)
	{
		this.entry.target = target;
		this.screen.markModified();
	}
}
