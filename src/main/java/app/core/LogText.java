/*
 * Appends a suffix to a message builder and logs its whole text under a tag.
 */
package app.core;

import com.badlogic.gdx.Application;

/**
 * Log lines.
 */
public final class LogText {

  private LogText() {
  }

  public static void appendAndLog(StringBuilder sb, String suffix, Application app, String tag) { app.log(tag, sb.append(suffix).toString()); }
}
