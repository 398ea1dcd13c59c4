/*
 * Treats a selection as new search text, with null becoming empty. The screen then rebuilds its
 * graph with false and refits the map.
 */
package app.editor;

public final class EventSearchListener
implements EventEditor.SelectionListener
{

	public final EventEditor screen;

	public EventSearchListener(EventEditor available)
	{
		this.screen = available;
	}

	@Override
	public final void onSelected(String text)
	{
		if (text == null)
		{
			text = "";
		}

		this.screen.searchText = text;
		this.screen.rebuildGraph(false);
		this.screen.fitMapToView();
	}
}
