/*
 * Applies one number typed into a NumberInputDialog to the EventTrigger field chosen by key, then
 * marks the editor screen as modified; cancelling changes nothing.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import events.EventTrigger;

/**
 * NumberInputDialog listener that stores entered values into an EventTrigger.
 */
public final class TriggerFieldListener implements NumberInputDialog.Listener2
  {
  public final EventEditor screen;
  public final String key;
  public final EventTrigger settings;

  public TriggerFieldListener(EventEditor screen, String key, EventTrigger settings)
    {
    this.screen = screen;
    this.key = key;
    this.settings = settings;
    }

  @Override
  public void onInput(String value)
    {
    try
      {
      // Commas count as decimal separators and the cast truncates toward zero, so "3,9" gives 3
      // and "-0.5" gives 0; unparsable text throws, is silently dropped, and markModified is
      // skipped.
      int v = (int) Float.parseFloat(value.trim().replace(',', '.'));
      if (v < 0)
        {
        v = 0;
        }

      if ("trg_year_from".equals(key))
        {
        settings.startYear = v;
        }
      else if ("trg_year_to".equals(key))
        {
        settings.endYear = v;
        }
      else if ("trg_day_from".equals(key))
        {
        settings.startDay = v;
        }
      else if ("trg_day_to".equals(key))
        {
        settings.endDay = v;
        }
      else if ("trg_interval".equals(key))
        {
        // A zero interval or cooldown is stored as 1.
        settings.checkIntervalDays = Math.max(1, v);
        }
      else if ("trg_cooldown".equals(key))
        {
        settings.cooldownDays = Math.max(1, v);
        }
      else if ("trg_max_fires".equals(key))
        {
        settings.maxFires = v;
        }
      else if ("trg_chance".equals(key))
        {
        // Together with the clamp at 0 above, this keeps chance within 0 to 100, so 150 becomes
        // 100.
        settings.chancePercent = Math.min(100, v);
        }
      screen.markModified();
      }
    catch (Exception ignored)
      {
      }
    }

  @Override
  public void onCanceled()
    {
    }
  }
