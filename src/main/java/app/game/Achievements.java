/*
 * The player's achievements and their progress, kept in the CGS_Achievements preferences store.
 * The list holds every achievement the game's code names. An achievement unlocks once its progress
 * reaches its target; one-step achievements have a target of 1 and unlock through unlock(id).
 * Progress that follows a lifetime statistic is pulled in by sync, veteran follows the latest
 * game day passed to recordTurn and idle empire the idle days passed to recordIdleDays.
 */
package app.game;

import app.core.Budget;
import app.draw.ImageAssets;

import com.badlogic.gdx.Preferences;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.FormableManager;

public final class Achievements {

    public enum AchievementCategory {
        MILITARY,
        ECONOMY,
        POPULATION,
        DIPLOMACY,
        GENERAL
    }

    public static final class Achievement {
        public final String id;
        public final String nameKey;
        public final String descriptionKey;
        public final AchievementCategory category;
        public final int icon;
        public final long target;
        /** Whether the achievement must be earned within a single game. */
        public final boolean singleGame;
        public long progress;
        public boolean unlocked;

        Achievement(String id, AchievementCategory category, long target, boolean singleGame) {
            this.id = id;
            this.nameKey = id;
            this.descriptionKey = id + "_desc";
            this.category = category;
            this.icon = ImageAssets.achievementIcon;
            this.target = target;
            this.singleGame = singleGame;
        }

        /** Progress as a fraction of the target, 0 to 1. */
        public float progressRatio() {
            return target <= 0 ? (unlocked ? 1f : 0f) : Math.max(0f, Math.min(1f, (float) progress / target));
        }
    }

    public static Achievements instance;

    public final ArrayList<Achievement> entries = new ArrayList<>();
    /** Institution focus the player last dropped, or -1; a switch to its opposite earns ach_u_turn. */
    public int lastDroppedFocus = -1;

    public static Achievements getInstance() {
        if (instance == null) {
            instance = new Achievements();
            instance.load();
        }
        return instance;
    }

    private Achievements() {
        add("ach_veteran", AchievementCategory.GENERAL, 3650, false);
        add("ach_pacifist", AchievementCategory.DIPLOMACY, 365, false);
        add("ach_time_breach", AchievementCategory.GENERAL, 1, false);
        add("ach_fashionista", AchievementCategory.GENERAL, 1, false);
        add("ach_own_form", AchievementCategory.POPULATION, 1, false);
        add("ach_afk_empire", AchievementCategory.ECONOMY, 365, false);
        add("ach_u_turn", AchievementCategory.POPULATION, 1, true);
        for (String id : FormableManager.formAchievementTags) {
            add(id, AchievementCategory.MILITARY, 1, true);
        }
    }

    private void add(String id, AchievementCategory category, long target, boolean singleGame) {
        entries.add(new Achievement(id, category, target, singleGame));
    }

    private static Preferences store() {
        return Budget.platformConfig.getPreferences("CGS_Achievements");
    }

    private void load() {
        Preferences prefs = store();
        for (Achievement a : entries) {
            a.unlocked = prefs.getBoolean(a.id, false);
            a.progress = prefs.getLong(a.id + ".progress", 0L);
        }
    }

    public Achievement find(String id) {
        for (Achievement a : entries) {
            if (a.id.equals(id)) return a;
        }
        return null;
    }

    public int getUnlockedCount() {
        int n = 0;
        for (Achievement a : entries) {
            if (a.unlocked) n++;
        }
        return n;
    }

    /** Completes the achievement with this id; unknown ids are ignored. */
    public void unlock(String id) {
        Achievement a = find(id);
        if (a != null && !a.unlocked) {
            a.progress = Math.max(a.progress, a.target);
            update(a, true);
        }
    }

    /**
     * Stores the achievement's progress, unlocking it once the progress reaches the target;
     * announce logs a new unlock.
     */
    public void update(Achievement a, boolean announce) {
        boolean unlockedNow = !a.unlocked && a.progress >= a.target;
        if (unlockedNow) {
            a.unlocked = true;
            if (announce) Budget.platformConfig.log("Achievements", "Unlocked " + a.id);
        }
        Preferences prefs = store();
        prefs.putBoolean(a.id, a.unlocked);
        prefs.putLong(a.id + ".progress", a.progress);
        prefs.flush();
    }

    /** Veteran follows the furthest game day reached. */
    public void recordTurn(int turn) {
        advance("ach_veteran", turn);
    }

    /** Idle empire follows the most game days in a row the player left the map alone. */
    public void recordIdleDays(long days) {
        advance("ach_afk_empire", days);
    }

    /** Raises the achievement's progress to value; a lower value changes nothing. */
    private void advance(String id, long value) {
        Achievement a = find(id);
        if (a != null && !a.unlocked && value > a.progress) {
            a.progress = value;
            update(a, true);
        }
    }

    /** Re-checks the achievements that follow the state of the player's game. */
    public void evaluate(CountryState country) {
        sync();
    }

    /** Pulls the lifetime statistics into the achievements that follow them. */
    public void sync() {
        advance("ach_pacifist", GameStatistics.getInstance().longestPeaceDays);
    }
}
