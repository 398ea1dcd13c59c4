/*
 * Adapts a ScrollPanel to the settings page's host interface, passing on the panel's bounds,
 * context and tooltip as the renderer.
 */
package app.ui;

import app.editor.GameContext;
import app.editor2.ColorPicker;
import ui.settings.SettingsPage.SettingsHost;

/** Exposes a {@link ScrollPanel}'s context, bounds and renderer to the settings page. */
public final class ProvinceAdapter implements SettingsHost
{
	public final ScrollPanel host;

	public ProvinceAdapter(ScrollPanel host)
	{
		this.host = host;
	}

	@Override
	public final void onSettingsChanged(int[] bounds)
	{
		// The caller's array must hold at least four slots. It is filled in the order x, y, width,
		// height.
		bounds[0] = host.x;
		bounds[1] = host.y;
		bounds[2] = host.width;
		bounds[3] = host.height;
	}

	@Override
	public final GameContext getConsent()
	{
		return host.host;
	}

	@Override
	public final ColorPicker getRenderer()
	{
		return host.tooltip;
	}
}
