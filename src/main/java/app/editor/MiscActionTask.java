/*
 * Runs one of several small platform or map tasks, chosen by kind. It reads MapScreen.instance or
 * AppSupport.platform when it runs rather than holding references. Kinds 1, 4 through 9 and 11
 * do nothing.
 */
package app.editor;

import app.core.AppSupport;
import app.core.TaskSource;
import app.ui.DiplomacyPanel3;

public final class MiscActionTask
implements Runnable
{

	public final int kind;

	public MiscActionTask(int kind)
	{
		this.kind = kind;
	}

	private void init()
	{
	}

	private void initPanels()
	{
	}

	private void initGun()
	{
	}

	private void initSoldier()
	{
	}

	private void initTank()
	{
	}

	private void initGlobalVariables()
	{
	}

	private void initPlayers()
	{
	}

	@Override
	public final void run()
	{
		switch (this.kind)
		{
			case 0:
			{
				com.badlogic.gdx.backends.android.b_2 platform = AppSupport.platform;
				platform.handler.post(new TaskRunner(7, platform));
				return;
			}
			case 1:
				return;
			case 2:
				try
				{
					// Kind 2 waits half a second before requesting garbage collection. An
					// interrupt only cuts the wait short, and the request still runs.
					Thread.sleep(500L);
				}
				catch (InterruptedException e)
				{
				}
				System.gc();
				AppSupport.platform.log("cgsGame", "Post-game GC hint fired");
				return;
			case 3:
			{
				// Kinds 3 and 10 do nothing when there is no MapScreen instance or no active
				// panel.
				MapScreen scr = MapScreen.instance;
				if (scr != null)
				{
					scr.onRelease();
				}
				return;
			}
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
				break;
			case 10:
			{
				MapScreen son = MapScreen.instance;
				if (son != null)
				{
					DiplomacyPanel3 mrv = son.activePanel;
					if (mrv != null)
					{
						mrv.setVisible(true);
					}
				}
				break;
			}
			default:
				throw null;
		}
	}

	public MiscActionTask(TaskSource source)
	{
		this(11);
	}
}
