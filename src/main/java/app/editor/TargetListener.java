/*
 * Stores the selected target string on its Effect, with no check on the value, and marks the
 * editor screen modified.
 */
package app.editor;

import events.Effect;

public final class TargetListener
implements EventEditor.SelectionListener
{

	public final Effect entry;

	public final EventEditor screen;

	public TargetListener(EventEditor screen, Effect entry)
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
