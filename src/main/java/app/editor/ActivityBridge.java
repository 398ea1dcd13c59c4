/*
 * Wraps one target object whose type depends on the method called. drainActions and queueAction
 * treat it as an ArrayList of actions, the theme methods and openUrl cast it to an activity, and
 * newInstanceOf casts it to a Constructor. get returns the target unchanged for ScopedFactory.
 * Calling a method meant for another kind of target fails with ClassCastException, so each
 * instance serves one role.
 */
package app.editor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import di.ScopedFactory;
import ru.nortarex.david.cgs.AndroidLauncher;
import ru.nortarex.david.cgs.game.InputAction;
import com.badlogic.gdx.utils.reflect.ReflectionException;

/**
 * Holder of a single object that its methods use in different roles: an input action queue,
 * the launcher activity, or a reflective constructor.
 */
public class ActivityBridge implements ScopedFactory {
  @Override public Object get() {
    return target;
  }

  /**
   * Resolves the launcher theme's attributes and applies the theme they point to.
   */
  public void applyThemeAttributes() {
    TypedValue typedvalue = new TypedValue();
    // All lookups write into the same TypedValue, each overwriting the last; only the final lookup
    // inside applyStoredTheme decides which theme is set.
    android.content.res.Resources.Theme theme = ((AndroidLauncher)target).getTheme();
    theme.resolveAttribute(2130903067, typedvalue, true);
    if (theme.resolveAttribute(2130903065, typedvalue, true)) {
      theme.getDrawable(typedvalue.resourceId);
    }
    theme.resolveAttribute(2130903063, typedvalue, true);
    applyStoredTheme(theme, typedvalue);
  }

  /**
   * Creates a new instance through the held constructor.
   *
   * @param args
   *         -- the arguments passed to
   *         {@link java.lang.reflect.Constructor#newInstance(Object[])}
   * @return a new instance of the class for which the constructor is defined
   * @throws ReflectionException
   *         -- when the constructor cannot be invoked or throws
   */
  public Object newInstanceOf(Object... args) throws ReflectionException {
    Constructor<?> ctor = (Constructor<?>)target;
    // Every reflective failure is wrapped in ReflectionException with the declaring class name; for
    // InvocationTargetException the cause is the exception thrown by the constructor.
    try {
      return ctor.newInstance(args);
    } catch (IllegalArgumentException e) {
      throw new ReflectionException("Illegal argument(s) supplied to constructor for class: " + ctor.getDeclaringClass().getName(), e);
    } catch (InstantiationException e) {
      throw new ReflectionException("Could not instantiate instance of class: " + ctor.getDeclaringClass().getName(), e);
    } catch (IllegalAccessException e) {
      throw new ReflectionException("Could not instantiate instance of class: " + ctor.getDeclaringClass().getName(), e);
    } catch (InvocationTargetException e) {
      throw new ReflectionException("Exception occurred in constructor for class: " + ctor.getDeclaringClass().getName(), e);
    }
  }

  public ActivityBridge() {}

  /** Held object: the action queue, the launcher activity or a constructor, depending on use. */
  public Object target;

  public ActivityBridge(Object value) {
    target = value;
  }

  /** Returns all queued actions and clears the internal queue. */
  public synchronized ArrayList drainActions() {
    // Copy and clear share the lock used by queueAction, so an action queued concurrently lands
    // either in this copy or in the next drain and is not lost in between.
    ArrayList copy = new ArrayList((ArrayList)target);
    ((ArrayList)target).clear();
    return copy;
  }

  /** Enqueues an action to be processed later. */
  public synchronized void queueAction(InputAction action) {
    ((ArrayList)target).add(action);
  }

  /** Shared instance. */
  public static ActivityBridge instance;

  /**
   * Resolves the theme to be used from the provided attributes.
   */
  public void applyStoredTheme(android.content.res.Resources.Theme theme, TypedValue typedvalue) {
    // The theme is applied only when the attribute resolves to a nonzero resource id; otherwise
    // the activity keeps its current theme.
    if (theme.resolveAttribute(2130903059, typedvalue, true) && typedvalue.resourceId != 0) {
      ((AndroidLauncher)target).setTheme(typedvalue.resourceId);
    }
  }

  public void openUrl(String url) {
    com.badlogic.gdx.backends.android.AndroidApplicationBase activity = (com.badlogic.gdx.backends.android.b_2)target;
    Uri uri = Uri.parse(url);
    try {
      // When no activity can handle the VIEW intent, the exception is swallowed and the call
      // returns without effect.
      activity.startActivity(new Intent("android.intent.action.VIEW", uri));
    } catch (ActivityNotFoundException ex) {
    }
  }

}
