/*
 * Detects the typed code: the buffer keeps only the last three lowercased characters and is
 * cleared after a pause longer than 1.5 s. A match returns true once and empties the buffer.
 */
package app.ui;

import ru.nortarex.david.cgs.game.ItemKind;

public final class CheatCodeDetector {
    public static final ItemKind[] ICON_CYCLE =
            new ItemKind[]{ItemKind.HEART, ItemKind.HAND, ItemKind.LANG_FLAG};

    private static final long CODE_RESET_MS = 1500;
    private static final String CODE = "dvd";

    public final StringBuilder keyBuffer = new StringBuilder(8);
    public long lastKeyTime;

    public boolean accept(char typed) {
        return acceptChar(typed);
    }

    public boolean acceptChar(char typed) {
        long now = System.currentTimeMillis();
        if (now - lastKeyTime > CODE_RESET_MS) {
            keyBuffer.setLength(0);
        }
        lastKeyTime = now;
        keyBuffer.append(Character.toLowerCase(typed));
        // Typing x, d, v, d gives "xdvd", which is trimmed to "dvd" and matches.
        if (keyBuffer.length() > CODE.length()) {
            keyBuffer.delete(0, keyBuffer.length() - CODE.length());
        }
        if (keyBuffer.length() == CODE.length()
                && CODE.contentEquals(keyBuffer)) {
            keyBuffer.setLength(0);
            return true;
        }
        return false;
    }
}
