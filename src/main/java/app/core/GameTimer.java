/*
 * Runs tasks after a delay on the application thread: libGDX's Timer does the work, and
 * GameTimer.schedule is its static Timer.schedule.
 */
package app.core;

import com.badlogic.gdx.utils.Timer;

/**
 * Delayed tasks.
 */
public class GameTimer extends Timer {

  /** A task for GameTimer.schedule; subclasses implement run(). */
  public abstract static class TimerTask extends Timer.Task {
  }
}
