/*
 * A confirm listener whose cancel and confirm callbacks both do nothing.
 */
package app.editor;

import app.editor2.ConfirmDialog;

public final class EmptyCallback
	implements ConfirmDialog.ConfirmListener
{

	@Override
	public final void onCancel()
	{
	}

	@Override
	public final void onConfirm()
	{
	}
}
