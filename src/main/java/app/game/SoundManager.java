/*
 * Plays the game's sound effects through libGDX audio (also spelled AudioManager and SoundPlayer,
 * which extend it). Each effect is loaded on first use from sounds/<name>.wav among the internal
 * assets and kept; an effect whose file is missing is skipped. The volume is the settings' sound
 * volume, read again by applySettings.
 */
package app.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.EnumMap;

import ru.nortarex.david.cgs.game.GameSettings;

public class SoundManager {

    /** The effects the game plays. */
    public enum SoundEffect implements Sound {
        ATTACK_HIT, BUTTON_CLICK, BUTTON_RELEASE, CLICK, COINS, DENIED, DIPLOMACY_POINT, ESPIONAGE_FAIL,
        EVENT_CIVIL_WAR, EVENT_IDEOLOGY_CHANGE, EVENT_WAR_DECLARATION, NATION_FORMED, NOTIFICATION,
        PEACE_SIGNED, PURCHASE, SCREEN_TRANSITION, SELECT, TAB_SWITCH, UI_MODIFIER_APPLY,
        UI_SCENARIO_SCROLL, UI_SLIDER, UPGRADE_LEVELUP;

        /** The asset the effect is loaded from. */
        public String path() {
            return "sounds/" + name().toLowerCase(java.util.Locale.ROOT) + ".wav";
        }
    }

    /** The effects under their other name; each constant is the SoundEffect of that name. */
    public interface Sound {
        SoundEffect BUTTON_CLICK = SoundEffect.BUTTON_CLICK;
        SoundEffect DENIED = SoundEffect.DENIED;
        SoundEffect PURCHASE = SoundEffect.PURCHASE;
        SoundEffect UI_SLIDER = SoundEffect.UI_SLIDER;
    }

    /** Throttled plays of one effect closer together than this are dropped. */
    public static final long THROTTLE_MILLIS = 60L;

    private static SoundManager instance;

    private final EnumMap<SoundEffect, com.badlogic.gdx.audio.Sound> loaded = new EnumMap<>(SoundEffect.class);
    private final EnumMap<SoundEffect, Boolean> missing = new EnumMap<>(SoundEffect.class);
    private final EnumMap<SoundEffect, Long> lastPlayed = new EnumMap<>(SoundEffect.class);
    private float volume = 1.0F;

    protected SoundManager() {
        applySettings();
    }

    public static synchronized SoundManager getInstance() {
        if (instance == null) instance = new SoundManager();
        return instance;
    }

    public static SoundManager get() {
        return getInstance();
    }

    public static SoundManager instance() {
        return getInstance();
    }

    public static SoundManager effects() {
        return getInstance();
    }

    public static SoundManager player() {
        return getInstance();
    }

    /** Reads the sound volume from the settings again. */
    public void applySettings() {
        float v = GameSettings.getInstance().soundVolume;
        volume = Math.max(0.0F, Math.min(1.0F, v));
    }

    public void play(Sound effect) {
        playWithOptions(effect, 1.0F, 0.0F, false);
    }

    /**
     * Plays the effect at the given pitch (1 normal) and pan (-1 left to 1 right). A throttled
     * play is dropped when the same effect started less than THROTTLE_MILLIS ago, as when a held
     * button repeats.
     */
    public void playWithOptions(Sound effect, float pitch, float pan, boolean throttle) {
        if (!(effect instanceof SoundEffect) || volume <= 0.0F || Gdx.audio == null) return;
        SoundEffect e = (SoundEffect) effect;
        long now = System.currentTimeMillis();
        if (throttle) {
            Long last = lastPlayed.get(e);
            if (last != null && now - last < THROTTLE_MILLIS) return;
        }
        com.badlogic.gdx.audio.Sound sound = load(e);
        if (sound == null) return;
        lastPlayed.put(e, now);
        sound.play(volume, pitch, pan);
    }

    public void playAdjusted(Sound effect, float pitch, float pan, boolean throttle) {
        playWithOptions(effect, pitch, pan, throttle);
    }

    /** Stops every effect that is playing. */
    public void stopAll() {
        for (com.badlogic.gdx.audio.Sound sound : loaded.values()) sound.stop();
    }

    private com.badlogic.gdx.audio.Sound load(SoundEffect e) {
        com.badlogic.gdx.audio.Sound sound = loaded.get(e);
        if (sound != null || missing.containsKey(e)) return sound;
        try {
            FileHandle file = Gdx.files.internal(e.path());
            if (file.exists()) sound = Gdx.audio.newSound(file);
        } catch (RuntimeException ex) {
            Gdx.app.error("SoundManager", "Cannot load " + e.path(), ex);
            sound = null;
        }
        if (sound == null) missing.put(e, Boolean.TRUE);
        else loaded.put(e, sound);
        return sound;
    }
}
