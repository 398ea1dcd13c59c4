/*
 * Holds process-wide static state and small helpers. It builds a localized hotkey help text and
 * maps resource keys to icon ids, retrying the lookup once with a normalized key. It checks device
 * features and caches the results in static fields. As a factory it produces scheduler settings
 * whose clock is a fresh instance of this class, so timing comes from now() and wall-clock
 * milliseconds. The static fields are shared by every caller, and only the two counters marked
 * volatile are declared for cross-thread visibility.
 */
package app.core;

import app.draw.ImageAssets;
import app.editor.ActivityBridge;
import app.priority.Priority;
import app.scheduling.PriorityConfig;
import app.scheduling.SchedulerConfig;
import app.scheduling.SchedulerSettings;
import clock.TimeSource;
import di.ScopedFactory;
import ru.nortarex.david.cgs.game.LanguageManager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Implements both interfaces so that get() can hand a new instance of itself to the scheduler
 * settings as its time source.
 */
public class Budget implements ScopedFactory, TimeSource {

  public static boolean enabled;
  public static int flagsB;
  public static int flagsC;
  public static int flagsD;
  public static String placeholder = "-";

  public static long lastTime;
  public static int counterG;
  public static int counterH;
  public static volatile int volatileCounterI;
  public static volatile int volatileCounterJ;
  public static String cachedName;

  /**
   * These Boolean wrappers use null to mean "not queried yet". isSpecialDevice fills isWatchDevice
   * and hasCnFeature on first use and reuses them afterwards.
   */
  public static Boolean isWatchDevice;
  public static Boolean hasCnFeature;
  public static Boolean cachedFlagN;
  public static Boolean cachedFlagO;

  public static com.badlogic.gdx.backends.android.b_2 platformConfig;
  public static AndroidGraphics graphics;
  public static com.badlogic.gdx.backends.android.DefaultAndroidAudio audioHandler;
  public static com.badlogic.gdx.backends.android.w_2 inputHandler;
  public static com.badlogic.gdx.backends.android.t_2 fileHandler;
  public static ActivityBridge preferences;

  public static GL20 primaryStore;
  public static GL20 secondaryStore;
  public static com.badlogic.gdx.graphics.GL30 storeX;
  public static com.badlogic.gdx.graphics.GL30 storeY;
  public static com.badlogic.gdx.graphics.GL30 storeZ;

  /**
   * The same backend objects under the other names callers read them by; AndroidLauncher sets
   * each one together with the field above that it repeats.
   */
  public static com.badlogic.gdx.backends.android.b_2 app, config, platform, application, logger, log, backend;
  public static AndroidGraphics frameInfo;
  public static com.badlogic.gdx.backends.android.w_2 input;
  public static com.badlogic.gdx.backends.android.t_2 files;
  public static GL20 gl;

  /** Logs through the application's log under the tag. */
  public static void log(String tag, String message) {
    platformConfig.log(tag, message);
  }

  /** Appends the suffix and logs the finished line through app. */
  public static void logLine(StringBuilder builder, String suffix,
      com.badlogic.gdx.backends.android.b_2 app, String tag) {
    app.log(tag, builder.append(suffix).toString());
  }

  /** Maps value in 0..max linearly onto offset..offset + scale. */
  public static float unitScale(long value, float max, float scale, float offset) {
    return value / max * scale + offset;
  }

  /**
   * Every row has the form label, tab, binding, newline. When includeSectionTags is true the text
   * gains [H] section headers and [HR] separators, and ends with an [S] hint that has no trailing
   * newline. When it is false, only the title and the rows remain. The builder starts at 768 chars
   * and grows if the text is longer.
   */
  public static String buildHotkeyHelp(boolean includeSectionTags) {
    StringBuilder builder = new StringBuilder(768);
    builder.append("[H]").append(LanguageManager.get("hk_title")).append('\n');

    if (includeSectionTags) {
      builder.append("[H]").append(LanguageManager.get("hk_sec_panels")).append('\n');
    }
    appendHelpRow(LanguageManager.get("dock_economy"), "E", builder);
    appendHelpRow(LanguageManager.get("tech_panel_title"), "R", builder);
    appendHelpRow(LanguageManager.get("dock_trade"), "T", builder);
    appendHelpRow(LanguageManager.get("dock_military"), "M", builder);
    appendHelpRow(LanguageManager.get("dock_diplomacy"), "C", builder);
    appendHelpRow(LanguageManager.get("dip_internal_politics"), "P", builder);
    appendHelpRow(LanguageManager.get("budget_nav_tab"), "B", builder);
    appendHelpRow(LanguageManager.get("course_title"), "G", builder);
    appendHelpRow(LanguageManager.get("rating_title"), "L", builder);
    appendHelpRow(LanguageManager.get("cgsformables_title"), "N", builder);

    if (includeSectionTags) {
      builder.append("[HR]").append('\n');
      builder.append("[H]").append(LanguageManager.get("hk_sec_map")).append('\n');
    }
    appendHelpRow(LanguageManager.get("hk_pan"), "W A S D", builder);
    appendHelpRow(LanguageManager.get("hk_zoom"), "+  -", builder);
    appendHelpRow(LanguageManager.get("hk_mapmode"), "Tab", builder);
    appendHelpRow(LanguageManager.get("hk_home"), "Home", builder);
    appendHelpRow(LanguageManager.get("hk_hide_ui"), "U", builder);

    if (includeSectionTags) {
      builder.append("[HR]").append('\n');
      builder.append("[H]").append(LanguageManager.get("hk_sec_time")).append('\n');
    }
    // Unlike most bindings, the pause and tooltip-lock keys are themselves localized strings
    // rather than literal key names.
    appendHelpRow(LanguageManager.get("hk_pause"), LanguageManager.get("hk_key_space"), builder);
    appendHelpRow(LanguageManager.get("hk_speed_set"), "1 - 5", builder);
    appendHelpRow(LanguageManager.get("hk_speed_step"), ",  .", builder);

    if (includeSectionTags) {
      builder.append("[HR]").append('\n');
    }
    appendHelpRow(LanguageManager.get("hk_tooltip_lock"), LanguageManager.get("hk_key_mmb"), builder);
    appendHelpRow(LanguageManager.get("hk_back"), "Esc", builder);

    if (includeSectionTags) {
      builder.append("[S]").append(LanguageManager.get("hk_close_hint"));
    }
    return builder.toString();
  }

  /**
   * Never returns -1, because every miss falls back to ImageAssets.resourceIcon. For example,
   * "Consumer_Goods" misses the exact lookup, is normalized to "consumergoods", and then resolves
   * to goodsIcon.
   */
  public static int resolveResourceId(int ruMonth, String key) {
    if (key == null) return ImageAssets.resourceIcon;

    int id = resolveResourceByName(ruMonth, key);
    if (id != -1) return id;

    String stripped = key.replace("_", "").toLowerCase(Locale.ROOT);
    // If normalizing left the key unchanged, a second lookup would only repeat the first miss, so
    // the default icon is returned at once.
    if (stripped.equals(key)) return ImageAssets.resourceIcon;

    id = resolveResourceByName(ruMonth, stripped);
    if (id != -1) return id;

    return ImageAssets.resourceIcon;
  }

  // True when neither bit 0x8 nor bit 0x10 is set.
  public static final boolean areFlagsClear(int n) {
    // For example, n = 4 gives true, while n = 12 gives false because bit 0x8 is set.
    return (n & 8) == 0 && (n & 0x10) == 0;
  }

  /**
   * Returns true for a watch on SDK below 24. Otherwise it returns true only when the second
   * feature is present and the SDK is below 26 or at least 30. For example, a device with that
   * feature on SDK 28 gives false. A watch on SDK 24 or above falls through to the second check.
   */
  public static boolean isSpecialDevice(Context context) {
    PackageManager pm = context.getPackageManager();
    if (isWatchDevice == null) {
      isWatchDevice = pm.hasSystemFeature("android.hardware.type.watch");
    }
    // Unboxing is safe here because the field was filled just above if it was still null.
    if (isWatchDevice && Build.VERSION.SDK_INT < 24) {
      return true;
    } else {
      if (hasCnFeature == null) {
        hasCnFeature = context.getPackageManager().hasSystemFeature("cn.google");
      }
      return hasCnFeature && ((Build.VERSION.SDK_INT < 26) || (Build.VERSION.SDK_INT >= 30));
    }
  }

  // Returns -1 for unknown keys.
  public static int resolveResourceByName(int ruMonth, String key) {
    switch (key) {
      case "gold": return ImageAssets.goldIcon;
      case "copper": return ImageAssets.copperIcon;
      case "iron": return ImageAssets.ironResourceIcon;
      case "coal": return ImageAssets.coalBadgeIcon;
      case "oil": return ImageAssets.oilBadgeIcon;
      case "rubber": return ImageAssets.rubberIcon;
      case "aluminum": return ImageAssets.aluminumIcon;
      case "steel": return ImageAssets.steelIcon;
      case "wood": case "timber": return ImageAssets.timberIcon;
      case "fuel": return ImageAssets.fuelIcon;
      case "uranium":
        return (ruMonth < 1800) ? ImageAssets.flaskIcon : ImageAssets.uraniumIcon;
      default:
    }

    switch (key) {
      case "electronics":
        return (ruMonth < 1800) ? ImageAssets.booksIcon : ImageAssets.electronicsIcon;
      case "manpower": return ImageAssets.manpowerIcon;
      case "infantry": return ImageAssets.infantryIcon;
      case "artillery": return ImageAssets.artilleryIcon;
      case "tanks":
        return (ruMonth < 1900) ? ImageAssets.decoSwordsIcon : ImageAssets.tankBadgeIcon;
      case "ships":
        return (ruMonth < 1900) ? ImageAssets.sailingIcon : ImageAssets.shipsIcon;
      case "aircraft": return ImageAssets.badgeTexture;
      case "ammo": return ImageAssets.ammoIcon;
      case "consumer_goods":
      case "consumergoods":
      case "consumerGoods": return ImageAssets.goodsIcon;
      case "parts":
      case "mechparts":
      case "mechParts": return ImageAssets.partsIcon;
      case "trucks": return ImageAssets.trucksIcon;
      case "nukes":
        return (ruMonth < 1800) ? ImageAssets.whatshotIcon : ImageAssets.rocketLaunchIcon;
      default:
        return -1;
    }
  }

  /**
   * Appends one help row as label, tab, binding and newline, with no escaping of either string.
   */
  public static void appendHelpRow(String label, String binding, StringBuilder builder) {
    builder.append(label).append('\t').append(binding).append('\n');
  }

  @Override
  public long now() {
    return System.currentTimeMillis();
  }

  // Builds the scheduler settings with a configuration for every priority.
  @Override
  public Object get() {
    Budget clock = new Budget();
    HashMap map = new HashMap<>();

    Priority defaultPriority = Priority.DEFAULT;
    Set defaultFlags = Collections.emptySet();
    if (defaultFlags == null) {
      throw new NullPointerException("Null flags");
    }
    map.put(defaultPriority, new PriorityConfig(30000L, 86400000L, defaultFlags));

    Priority highestPriority = Priority.HIGHEST;
    Set highestFlags = Collections.emptySet();
    if (highestFlags == null) {
      throw new NullPointerException("Null flags");
    }
    map.put(highestPriority, new PriorityConfig(1000L, 86400000L, highestFlags));

    Priority veryLowPriority = Priority.VERY_LOW;
    if ((Set) Collections.emptySet() == null) {
      throw new NullPointerException("Null flags");
    }
    SchedulerConfig.Flag[] idleFlagArray = {SchedulerConfig.Flag.DEVICE_IDLE};
    // The flag set is copied into a HashSet and wrapped so that it cannot be modified through the
    // config.
    Set idleFlags = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(idleFlagArray)));
    if (idleFlags == null) {
      throw new NullPointerException("Null flags");
    }
    map.put(veryLowPriority, new PriorityConfig(86400000L, 86400000L, idleFlags));

    // This check makes a Priority constant without its own map.put above fail at get() time with
    // IllegalStateException.
    if (map.keySet().size() < Priority.values().length) {
      throw new IllegalStateException("Not all priorities have been configured");
    }
    new HashMap<>();
    return new SchedulerSettings(clock, map);
  }
}
