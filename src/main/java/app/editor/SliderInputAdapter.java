/*
 * Turns keyboard, wheel and touch input into age changes on an AgeScreen and keeps no state of its
 * own: the drag, hold and hover flags all live on the panel. Relative steps go through changeAge,
 * while a touch on the track sets the age directly and starts a drag.
 */
package app.editor;

import app.game.SoundManager;
import app.ui.Panel;
import app.input.InputAdapter;
import java.util.ArrayList;
import ui.cell.BaseActor;
import ui.cell.TextButton;

public final class SliderInputAdapter
extends InputAdapter
{

	public final AgeScreen panel;

	public SliderInputAdapter(AgeScreen panel)
	{
		this.panel = panel;
	}

	// Home resets the age, Space/Enter confirm, Escape goes back, End jumps to the maximum,
	// page and arrow keys step the age
	@Override
	public final boolean keyDown(int keycode)
	{
		// Keycodes 62, 66 and 160 all fall through to the confirm button at the end. Up and down
		// arrows step by 5, left and right by 1, and the page keys by 10.
		if (keycode != 3)
		{
			if (keycode != 62 && keycode != 66)
			{
				if (keycode == 111)
				{
					TextButton wt = this.panel.backButton;
					if (wt != null)
					{
						wt.fireAction();
					}
					return true;
				}
				else if (keycode == 123)
				{
					AgeScreen son = this.panel;
					// A relative step of 99 minus the age lands exactly on 99. Home, below, uses
					// minus the age to land on 0.
					son.changeAge(99 - son.age);
					return true;
				}
				else
				{
					if (keycode != 160)
					{
						if (keycode != 92)
						{
							if (keycode != 93)
							{
								switch (keycode)
								{
									case 19:
										this.panel.changeAge(5);
										return true;
									case 20:
										this.panel.changeAge(-5);
										return true;
									case 21:
										this.panel.changeAge(-1);
										return true;
									case 22:
										this.panel.changeAge(1);
										return true;
									default:
										return false;
								}
							}
							else
							{
								this.panel.changeAge(-10);
								return true;
							}
						}
						else
						{
							this.panel.changeAge(10);
							return true;
						}
					}
				}
			}
			TextButton mem = this.panel.confirmButton;
			if (mem != null)
			{
				mem.fireAction();
			}
			return true;
		}
		else
		{
			AgeScreen son2 = this.panel;
			son2.changeAge(0 - son2.age);
			return true;
		}
	}

	@Override
	public final boolean mouseMoved(int screenX, int screenY)
	{
		AgeScreen son = this.panel;
		// Hovering over the track sets pressed, which gates wheel scrolling. Returning false
		// leaves the move unconsumed.
		son.pressed = AgeScreen.isOnSlider(son, screenX, screenY);
		Panel stage = son.stage;
		if (stage != null)
		{
			ArrayList children = stage.children;
			if (children != null)
			{
				for (BaseActor actor : (ArrayList<BaseActor>) children)
				{
					if (actor != null && actor.visible)
					{
						actor.setActive(AgeScreen.isInsideButton(son, actor, screenX, screenY));
					}
				}
			}
		}
		return false;
	}

	@Override
	public final boolean scrolled(float amountX, float amountY)
	{
		if (this.panel.pressed)
		{
			AgeScreen son = this.panel;
			int step;
			if (amountY > 0.0F)
			{
				step = -1;
			}
			else
			{
				step = 1;
			}
			son.changeAge(step);
			return true;
		}
		return false;
	}

	@Override
	public final boolean touchDown(int screenX, int screenY, int pointer, int button)
	{
		if (AgeScreen.isInsideButton(this.panel, this.panel.leftButton, screenX, screenY))
		{
			// A hold-button press records the direction and zeroes its timers, then still falls
			// through to the stage.
			this.panel.holdDirection = -1;
			this.panel.holdTimer = 0.0F;
			this.panel.holdAccumulator = 0.0F;
		}
		else if (AgeScreen.isInsideButton(this.panel, this.panel.rightButton, screenX, screenY))
		{
			this.panel.holdDirection = 1;
			this.panel.holdTimer = 0.0F;
			this.panel.holdAccumulator = 0.0F;
		}
		else if (AgeScreen.isOnSlider(this.panel, screenX, screenY))
		{
			this.panel.dragging = true;
			this.panel.ageConfirmed = true;
			AgeScreen son = this.panel;
			// With sliderX 100 and sliderWidth 200, a touch at x 150 gives 0.25 × 99 = 24.75,
			// which rounds to age 25. Offsets outside the track clamp to 0 or 99.
			float maxZ = Math.max(0.0F, Math.min(1.0F, (float) (screenX - son.sliderX) / son.sliderWidth));
			son.setAge(Math.round(maxZ * 99.0F));
			SoundManager.instance().play(SoundManager.SoundEffect.UI_SLIDER);
			// The touch x and the resulting age become the drag origin that touchDragged measures
			// from.
			this.panel.moveDirection = screenX;
			this.panel.holdSpeed = this.panel.age;
			return true;
		}
		Panel stage = this.panel.stage;
		if (stage != null && stage.visible)
		{
			return stage.pressAt(screenX, screenY);
		}
		return false;
	}

	@Override
	public final boolean touchDragged(int screenX, int screenY, int pointer)
	{
		if (this.panel.dragging)
		{
			AgeScreen son = this.panel;
			// Moving 40 px right on a 200-px track adds 40 × 99 / 200 = 19.8 to the origin age
			// before rounding. The sound plays only when the age actually changes.
			float delta = (screenX - son.moveDirection) * 99.0F / son.sliderWidth;
			int previousAge = son.age;
			son.setAge(Math.round(son.holdSpeed + delta));
			if (son.age != previousAge)
			{
				SoundManager.instance().play(SoundManager.SoundEffect.UI_SLIDER);
			}
			return true;
		}
		return false;
	}

	@Override
	public final boolean touchUp(int screenX, int screenY, int pointer, int button)
	{
		if (this.panel.dragging)
		{
			this.panel.dragging = false;
			return true;
		}
		Panel stage = this.panel.stage;
		boolean handled = stage != null && stage.visible ? stage.onTouchUp(screenX, screenY) : false;
		// A release that is not a drag always stops any hold and clears skipNextHold, whatever the
		// stage reports.
		this.panel.holdDirection = 0;
		this.panel.skipNextHold = false;
		return handled;
	}
}
