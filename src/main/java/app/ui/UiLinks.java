/*
 * Helpers for in-text links of the form kind:arg: joining them, dispatching them to a static
 * handler, and resolving resource words against the market registry.
 */
package app.ui;

import app.core.AppSupport;
import java.util.Locale;

import app.core.Align;
import app.editor.LinkTooltips;
import com.badlogic.gdx.backends.android.b_2;
import com.esotericsoftware.kryonet.a_2;
import ru.nortarex.david.cgs.game.ResourceMarket;

public final class UiLinks {
    /**
     * Must be set before openLink can succeed; while it is null every link returns false.
     */
    public static LinkTooltips linkHandler;
    /**
     * Splits a link into kind and argument and dispatches it through the installed handler. Returns
     * the handler's result, or false when the link is empty, no handler is set or the handler throws.
     */
    public static boolean openLink(String link) {
        if (link == null || link.isEmpty() || linkHandler == null) {
            return false;
        }
        // Splits at the first colon only, so "res:iron:2" gives kind "res" and arg "iron:2"; with
        // no colon the whole link is the kind and arg is empty.
        final int colon = link.indexOf(':');
        final String kind = colon < 0 ? link : link.substring(0, colon);
        final String arg = colon < 0 ? "" : link.substring(colon + 1);
        try {
            return linkHandler.runLinkAction(kind, arg);
        } catch (RuntimeException ex) {
            // Only a RuntimeException is caught; the failure is logged through the platform config
            // when one is present, and false is returned either way.
            final b_2 cfg = AppSupport.platformConfig;
            if (cfg != null) cfg.error("UiLinks", Align.concat("link ", link, " failed"), ex);
            return false;
        }
    }
    /** Joins a kind and argument into the "kind:arg" form {@link #openLink} parses. */
    public static String buildLink(String kind, String arg) {
        // A null or empty argument yields the bare kind with no colon.
        return arg == null || arg.isEmpty() ? kind : a_2.i(kind, ":", arg);
    }
    public static String build(String kind, String arg) {
        return buildLink(kind, arg);
    }
    /** Maps a resource word, ignoring case and underscores, onto a registered resource name; null when none matches. */
    public static String normalizeResource(String frag) {
        if (frag == null || frag.isEmpty()) {
            return null;
        }
        // Underscores are dropped and case is folded, so "Mech_Parts" becomes "mechparts".
        String key = frag.replace("_", "").toLowerCase(Locale.ROOT);
        // The aliases are applied after normalizing, so "WOOD" and "Wood" both map to "timber".
        if (key.equals("wood")) key = "timber";
        else if (key.equals("parts")) key = "mechparts";
        final ResourceMarket market = ResourceMarket.getInstance();
        // Returns the first registry name, in registry order, whose normalized form equals the
        // key, keeping its own underscores and case.
        for (int i = 0; i < market.getResourceCount(); i++) {
            final String id = market.getResourceName(i);
            if (id == null || !id.replace("_", "").toLowerCase(Locale.ROOT).equals(key)) {
                continue;
            }
            return id;
        }
        return null;
    }
}
