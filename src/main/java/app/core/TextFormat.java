/*
 * Stateless string helpers that append to a caller's StringBuilder and return its whole text.
 */
package app.core;

import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Text helpers.
 */
public final class TextFormat {

  private TextFormat() {
  }

  public static String appendFormatted(String key, Object[] args, StringBuilder sb) { return sb.append(LanguageManager.format(key, args)).toString(); }
  public static String signed(Object value, String prefix) { return prefix + value; }
}
