/*
 * Holds the settings that decide whether and when an event may fire. allowsCountry checks a
 * country against the blacklist and then the scope, inWindow and windowExpired test a day and year
 * against the window bounds, and copy gives an independent duplicate. All fields are public and
 * changed directly, and the checks read them on each call without caching.
 */
package events;

import java.util.ArrayList;
import java.util.Locale;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Firing parameters for an event: which countries it can fire for,
 * the year/day window, the check interval and chance, and whether the
 * event is repeatable.
 */
public class EventTrigger {

    public static final String SCOPE_PLAYER = "PLAYER";
    public static final String SCOPE_ANY    = "ANY";
    public static final String SCOPE_AI     = "AI";
    public static final String SCOPE_TAGS   = "TAGS";
    /**
     * All scope values in one array, in a fixed order.
     */
    public static final String[] SCOPES = { SCOPE_PLAYER, SCOPE_ANY, SCOPE_AI, SCOPE_TAGS };

    /** What countries this event may target. */
    public String scope = SCOPE_PLAYER;
    /** Explicit whitelist used when scope is SCOPE_TAGS. */
    public ArrayList<String> countryTags = new ArrayList<String>();
    /** Explicit blacklist used for all scopes. */
    public ArrayList<String> excludeTags = new ArrayList<String>();

    /** Inclusive year window. 0 on either end means "open". */
    public int startYear = 0;
    public int endYear   = 0;
    /** Inclusive day window. 0 on either end means "open". */
    public int startDay  = 0;
    public int endDay    = 0;

    public int   checkIntervalDays = 30;
    /**
     * A percentage, so the default of 100 means the chance never blocks firing.
     */
    public float chancePercent     = 100f;

    public boolean repeatable = false;
    public int cooldownDays = 365;
    /**
     * Stored and copied here. This class does not read it.
     */
    public int maxFires = 0;
    public boolean globalOnce = false;
    public boolean pauseGame = true;
    public boolean silent = false;

    /** True when {@code c} is not excluded and falls within this
     *  trigger's scope. */
    public boolean allowsCountry(CountryState c) {
        if (c == null) return false;
        String tag = c.getTag();
        // A null tag becomes "", which matches no tag in the lists.
        String t = tag == null ? "" : tag.toUpperCase(Locale.ROOT);
        // The blacklist is checked before scope, so an excluded tag is refused even under
        // SCOPE_ANY or SCOPE_TAGS. The match ignores case.
        if (excludeTags != null) {
            for (int i = 0; i < excludeTags.size(); i++) {
                if (t.equalsIgnoreCase(excludeTags.get(i))) return false;
            }
        }
        // The player is found by identity with the GameState country, not by comparing tags.
        boolean isPlayer = (GameState.getInstance().playerCountry == c);
        if (SCOPE_PLAYER.equals(scope)) return isPlayer;
        if (SCOPE_AI.equals(scope)) return !isPlayer;
        if (SCOPE_TAGS.equals(scope)) {
            if (countryTags == null) return false;
            for (int i = 0; i < countryTags.size(); i++) {
                if (t.equalsIgnoreCase(countryTags.get(i))) return true;
            }
            return false;
        }
        // SCOPE_ANY or unknown -> permissive
        return true;
    }

    /** Return a copy of this EventTrigger with its own tag lists. */
    public EventTrigger copy() {
        EventTrigger c = new EventTrigger();
        c.scope                 = scope;
        // New lists are made so that changing the copy's tags never changes this trigger. A null
        // list becomes an empty one.
        c.countryTags           = new ArrayList<String>(countryTags == null ? new ArrayList<String>() : countryTags);
        c.excludeTags           = new ArrayList<String>(excludeTags == null ? new ArrayList<String>() : excludeTags);
        c.startYear             = startYear;
        c.endYear               = endYear;
        c.startDay              = startDay;
        c.endDay                = endDay;
        c.checkIntervalDays     = checkIntervalDays;
        c.chancePercent         = chancePercent;
        c.repeatable            = repeatable;
        c.cooldownDays          = cooldownDays;
        c.maxFires              = maxFires;
        c.globalOnce            = globalOnce;
        c.pauseGame             = pauseGame;
        c.silent                = silent;
        return c;
    }

    /** True when {@code (day, year)} sits inside both the year and the
     *  day window. */
    public boolean inWindow(int day, int year) {
        // Each bound is inclusive and applies only when positive. For example, startYear 1900 and
        // endYear 0 let year 1950 pass and refuse 1899.
        if (startYear > 0 && year < startYear) return false;
        if (endYear > 0   && year > endYear)   return false;
        if (startDay > 0 && day < startDay)    return false;
        if (endDay > 0   && day > endDay)      return false;
        return true;
    }

    /** UI label for the trigger's scope. */
    public String scopeLabel() {
        // Builds a lowercase key, so "TAGS" looks up "evt_scope_tags". When the key is missing,
        // the raw scope is returned instead, and a null scope gives the text "null".
        String key = "evt_scope_" + (scope == null ? "player" : scope.toLowerCase(Locale.ROOT));
        return LanguageManager.hasKey(key) ? LanguageManager.translate(key) : String.valueOf(scope);
    }

    /** True when the end year or the end day has passed. */
    public boolean windowExpired(int day, int year) {
        // Only the upper bounds count here. A date before the start is outside the window, but it
        // has not expired.
        if (endYear > 0 && year > endYear) return true;
        if (endDay   > 0 && day  > endDay)  return true;
        return false;
    }
}
