/*
 * Runs one menu action, chosen by kind, when it is posted as a Runnable. Kind 0 returns to the
 * menu screen, kinds 1 and 3 post GameTask codes 3 and 8, kind 2 shows the game screen, kind 4
 * restarts into the tutorial scenario and kind 5 resumes the game. Kinds 2 to 4 do nothing unless
 * the game's genuine flag is set, and any unknown kind posts GameTask code 9.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.Screen;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.TutorialManager;

public final class ScreenActionTask
implements Runnable
{

	public final MainMenuScreen owner;

	public final int kind;

	public ScreenActionTask(MainMenuScreen owner, int kind)
	{
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		switch (this.kind)
		{
			case 0:
			{
				GameContext game = this.owner.game;
				game.setScreen(game.menuScreen);
				return;
			}
			case 1:
			{
				GameContext game = this.owner.game;
				game.post(new GameTask(game, 3));
				return;
			}
			case 2:
			{
				GameContext game = this.owner.game;
				if (game.genuine)
				{
					game.setScreen(game.gameScreen);
				}
				return;
			}
			case 3:
			{
				GameContext game = this.owner.game;
				if (game.genuine)
				{
					game.post(new GameTask(game, 8));
				}
				return;
			}
			case 4:
			{
				GameContext game = this.owner.game;
				if (game.genuine)
				{
					game.clearOverlays();
					Screen current = game.getScreen();
					// Only a current MapScreen is torn down. Its map flags are reset first, and a
					// failure while disposing is logged, so the tutorial start still goes ahead.
					if (current instanceof MapScreen)
					{
						game.mapReady = false;
						game.mapPaused = false;
						game.transitionTime = 0.0F;
						try
						{
							((MapScreen) current).dispose();
						}
						catch (Exception e)
						{
							AppSupport.platform.error("cgsGame", "Error disposing old MapScreen (tutorial)", e);
						}
						game.mapScreen = null;
						game.setMapScreen(null);
					}
					ScenarioScreen menu = game.menu;
					if (menu != null)
					{
						menu.dispose();
						game.menu = null;
					}
					// Start the tutorial scenario from a clean game and tutorial state
					GameState.initialize();
					GameState.get().tutorialActive = true;
					// Each tutorial field is reset by hand to its idle value (-1 indexes, null
					// targets, cleared collections) before loading starts, so no step, highlight
					// or queued entry carries over from an earlier run.
					TutorialManager tutorial = TutorialManager.getInstance();
					tutorial.steps.clear();
					tutorial.reset();
					tutorial.active = false;
					tutorial.paused = false;
					tutorial.stepIndex = -1;
					tutorial.currentStep = null;
					tutorial.focusIndex = -1;
					tutorial.targetCountry = null;
					tutorial.stepDone = false;
					tutorial.running = false;
					tutorial.completedSteps.clear();
					tutorial.targetProvince = -1;
					tutorial.startTime = 0L;
					tutorial.unusedTime = 0L;
					tutorial.targetId = -1;
					tutorial.unusedCounter = 0;
					tutorial.pendingSteps.clear();
					// The loading screen gets the 1936 scenario folder, with both of the remaining
					// arguments null.
					game.setScreen(new LoadingScreen(game, "scenarios/1936/", null, null));
				}
				return;
			}
			case 5:
				this.owner.game.resumeGame();
				return;
			default:
			{
				GameContext game = this.owner.game;
				game.post(new GameTask(game, 9));
				return;
			}
		}
	}
}
