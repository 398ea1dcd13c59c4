/*
 * Decides which formable nations a country can create and how close it is to each, caching one
 * territory mask per formable and results per country. loadFormables reads formables.json, bumps
 * generation and epoch, and calls rebuildCache. rebuildCache publishes a TerritoryCache whose
 * slots startBuild fills on the single background thread from submitTask. getCandidates,
 * computeStatus and explainNotFormable read masks through getCurrentCache, count a nation's cells
 * with countMatchingCells or buildScore, then apply isEligible, requiredLandCount, meetsGovernment
 * and getFormationCost. Background results are stored only if epoch and the current cache still
 * match the values captured when the work was queued.
 */
package ru.nortarex.david.cgs.game;

import app.editor.GridGraph;
import app.editor.IntGrid;
import app.editor.NamedThreadFactory;
import app.editor.NationInfo;
import app.editor.ScenarioFileResolver;
import app.editor.WarManager;

import com.badlogic.gdx.backends.android.AndroidFileHandle;

import android.content.res.AssetManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntSet;
import app.core.Budget;
import com.badlogic.gdx.backends.android.g_2;

public final class FormableManager {
    /**
     * Whitelist used by findAchievementKey; a formable gets an achievement key only when its
     * explicit or tag-derived key is in this set.
     */
    public static final java.util.HashSet<String> formAchievementTags = new java.util.HashSet<String>(java.util.Arrays.asList(
            "ach_form_ger",
            "ach_form_ger_m",
            "ach_form_spqr",
            "ach_form_iber",
            "ach_form_yug",
            "ach_form_auhu",
            "ach_form_rus_m",
            "ach_form_byza"
    ));
    /**
     * Definitions from the last parse, in file order; rebuildCache snapshots them into an array,
     * so a cache already built keeps its own copy of the order.
     */
    public final ArrayList<TerritoryInfo> formables = new ArrayList<TerritoryInfo>();
    /**
     * Keyed by formable identity and nation color id; cleared on every loadFormables call, changed
     * or not.
     */
    public final ConcurrentHashMap<ScoreKey, TerritoryStats> scoreCache = new ConcurrentHashMap<ScoreKey, TerritoryStats>();
    /**
     * Keys with a background score queued; add returning false stops a second submission for the
     * same key.
     */
    public final Set<ScoreKey> pendingScores = Collections.newSetFromMap(new ConcurrentHashMap<ScoreKey, Boolean>());
    /**
     * Latest CandidateSnapshot per color id, replaced only by background runs whose epoch and
     * cache still match.
     */
    public final ConcurrentHashMap<Integer, CandidateSnapshot> candidateCache =
            new ConcurrentHashMap<Integer, CandidateSnapshot>();
    /**
     * Color ids with a candidate refresh queued; the id is removed when the task ends or fails to
     * queue.
     */
    public final Set<Integer> pendingCandidates =
            Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    /**
     * Created lazily by submitTask under a lock on this manager; all background work runs on its
     * one thread in submission order.
     */
    public ExecutorService executor;
    public static FormableManager instance;
    public String loadedSignature;
    public String baseDir;
    /**
     * Bumped only when the loaded definitions change; a TerritoryCache counts as current only
     * while its epoch field equals this value.
     */
    public volatile int generation;
    /**
     * Bumped on every loadFormables call; queued candidate and score work captures it and discards
     * its result if it has moved.
     */
    public volatile int epoch;
    /**
     * Replaced by rebuildCache and set to null on reload; a running build stops as soon as this no
     * longer points at its own target.
     */
    public volatile TerritoryCache cache;
    /**
     * Frame whose inline scoring budget frameBudgetUsed tracks; Long.MIN_VALUE forces a reset on
     * the first scoring call.
     */
    public long currentFrameId = Long.MIN_VALUE;
    /**
     * Cells scored inline during currentFrameId; computeStatus resets it to zero when the frame id
     * changes.
     */
    public int frameBudgetUsed;

    /**
     * Creates the manager on first use and loads formables.json with no base directory; baseDir
     * then stays null, so rebuildCache builds nothing until loadFormables is called with a real
     * directory.
     */
    public static FormableManager getInstance() {
        if (instance == null) {
            instance = new FormableManager();
            instance.loadFormables(null);
        }
        return instance;
    }

    /**
     * Null when no GameState exists; most callers then return early or keep defaults.
     */
    public static WarManager getMap() {
        GameState current = GameState.instance;
        return current != null ? current.warManager : null;
    }

    /**
     * Missing, NaN, non-positive or infinite shares fall back to 0.8, and others are clamped into
     * 0.5 to 1.0; for example 0.3 becomes 0.5 and 1.2 becomes 1.0.
     */
    public static float getFormShare(TerritoryInfo t) {
        float value = (t == null) ? 0.8f : t.formShare;
        if (!(value > 0f) || Float.isInfinite(value)) {
            return 0.8f;
        }
        if (value < 0.5f) {
            return 0.5f;
        }
        if (value > 1.0f) {
            return 1.0f;
        }
        return value;
    }

    /**
     * One eighth of the total population by integer division: a population of 1,000,007 costs
     * 125,000.
     */
    public static long getFormationCost(CountryState country) {
        return (country == null) ? 0L : country.getTotalPopulation() / 8L;
    }

    /**
     * True only if some entry has non-blank text; a list of null or whitespace entries counts as
     * no claimants, so isEligible then uses the land rule.
     */
    public static boolean hasClaimants(TerritoryInfo t) {
        if (t == null || t.claimants == null) {
            return false;
        }
        for (int i = 0, n = t.claimants.size(); i < n; i++) {
            String claimant = t.claimants.get(i);
            if (claimant != null && !claimant.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares trimmed names ignoring case; a null or blank name never matches.
     */
    public static boolean isClaimant(TerritoryInfo t, String name) {
        if (t.claimants == null || name == null) {
            return false;
        }
        final String wanted = name.trim();
        if (wanted.isEmpty()) {
            return false;
        }
        for (int i = 0, n = t.claimants.size(); i < n; i++) {
            String claimant = t.claimants.get(i);
            if (claimant != null && claimant.trim().equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * No requirement list, or an empty one, accepts any country; otherwise the name() of
     * country.currentForm must equal one of the trimmed entries, ignoring case.
     */
    public static boolean meetsGovernment(TerritoryInfo t, CountryState country) {
        if (t == null || t.requiredGovernments == null || t.requiredGovernments.isEmpty()) {
            return true;
        }
        if (country == null || country.currentForm == null) {
            return false;
        }
        final String form = country.currentForm.name();
        for (int i = 0, n = t.requiredGovernments.size(); i < n; i++) {
            String allowed = t.requiredGovernments.get(i);
            if (allowed != null && allowed.trim().equalsIgnoreCase(form)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The explicit achievement wins if whitelisted; otherwise ach_form_ plus the lower-cased tag
     * is tried, so tag GER gives ach_form_ger. Anything not in formAchievementTags yields null.
     */
    public static String findAchievementKey(TerritoryInfo t) {
        if (t == null) {
            return null;
        }
        if (t.achievement != null) {
            String value = t.achievement.trim().toLowerCase(Locale.ROOT);
            if (formAchievementTags.contains(value)) {
                return value;
            }
        }
        if (t.tag != null) {
            String value = "ach_form_" + t.tag.trim().toLowerCase(Locale.ROOT);
            if (formAchievementTags.contains(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Preference order: the name for the current Settings language, then CountryNames.localize of
     * the tag, then nameEN, nameRU, the raw tag, and finally an empty string.
     */
    public static String getDisplayName(TerritoryInfo t) {
        if (t == null) {
            return "";
        }
        String language = GameSettings.getInstance().language;
        if ("RU".equalsIgnoreCase(language) && hasText(t.nameRU)) {
            return t.nameRU;
        }
        if ("EN".equalsIgnoreCase(language) && hasText(t.nameEN)) {
            return t.nameEN;
        }
        // Leaving this labeled block skips localization; that happens when a nation on the map
        // already uses the tag, or when walking the players throws.
        localized:
        if (hasText(t.tag)) {
            String tag = t.tag;
            WarManager map = getMap();
            if (map != null) {
                HashMap players = map.playersByColor;
                if (players != null) {
                    try {
                        for (NationInfo player : (Collection<NationInfo>) players.values()) {
                            // A country on the map already carries this tag: skip the localized name.
                            if (player != null && player.tag != null && player.tag.equalsIgnoreCase(tag)) {
                                break localized;
                            }
                        }
                    } catch (RuntimeException e) {
                        break localized;
                    }
                }
            }
            try {
                String name = LanguageManager.countryName(t.tag);
                // A localization that just echoes the tag back counts as no translation.
                if (hasText(name) && !name.equalsIgnoreCase(t.tag)) {
                    return name;
                }
            } catch (Exception e) {
                // Fall back to the names from the formable definition.
            }
        }
        if (hasText(t.nameEN)) {
            return t.nameEN;
        }
        if (hasText(t.nameRU)) {
            return t.nameRU;
        }
        return t.tag != null ? t.tag : "";
    }

    /**
     * Builds a formable's territory as a SpanMask of the match size in one of two ways: from a
     * territory mask file sampled onto the map, or, for legacy formables without a file, from the
     * land of the required tags. Only out-of-memory failures escape, as TerritoryException, so
     * callers can retry; every other failure yields an empty mask.
     */
    public static SpanMask buildTerritory(String baseDir, int matchW, int matchH,
                                          TerritoryInfo t, GridGraph map,
                                          ColonizationMap context,
                                          Map<String, IntSet> legacyTags) throws TerritoryException {
        try {
            if (t.territory != null) {
                FileHandle territoryFile;
                // Without a base directory the relative territory path cannot be resolved, so the
                // formable ends up with an empty mask.
                if (baseDir != null) {
                    territoryFile = ScenarioFileResolver.resolveFile(baseDir + t.territory);
                    // A file not found through ScenarioFileResolver is looked up a second way with
                    // the same path.
                    if (!territoryFile.exists()) {
                        territoryFile = Budget.fileHandler.c(baseDir + t.territory);
                    }
                } else {
                    territoryFile = null;
                }
                // The definition's own mapW and mapH win over the match size when positive; bx and
                // by are passed unchanged.
                FormableMask background = territoryFile == null ? null :
                        FormableMask.load(
                                territoryFile,
                                t.mapW > 0 ? t.mapW : matchW,
                                t.mapH > 0 ? t.mapH : matchH,
                                t.bx,
                                t.by
                        );
                if (background == null) {
                    Gdx.app.error("FormableManager", "No territory mask for " +
                            t.tag + ": " + t.territory);
                    // An empty mask rather than null lets startBuild treat the slot as done, so a
                    // missing file costs only one attempt per cache.
                    return new SpanMask(matchW, matchH, SpanMask.EMPTY);
                }
                return SpanMask.fromSampling(background, matchW, matchH, map, context,
                        t.capitalX, t.capitalY);
            }
            // Legacy formables: territory is the land of the required tags.
            IntSet requiredCountries = new IntSet();
            if (t.required != null && legacyTags != null) {
                for (String requiredTag : t.required) {
                    if (requiredTag == null) continue;
                    // Keys are upper-cased on both sides, see buildLegacyTagMap, so a required tag
                    // matches regardless of case; tags not on the map add nothing.
                    IntSet ids = legacyTags.get(requiredTag.toUpperCase(Locale.ROOT));
                    if (ids != null) {
                        requiredCountries.ensureCapacity(ids.size);
                        if (ids.contains(0)) requiredCountries.add(0);
                        for (int id : ids.iterator().toArray().items) {
                            if (id != 0) requiredCountries.add(id);
                        }
                    }
                }
            }
            return SpanMask.fromMask(map, requiredCountries, matchW, matchH);
        } catch (Throwable t0) {
            // Out-of-memory anywhere in the cause chain is reported so the build can be retried later.
            int depth = 0;
            Throwable cursor = t0;
            // Checks up to eight links of the cause chain, by type or by an out-of-memory message,
            // so a wrapped error is still recognised.
            while (cursor != null && depth < 8) {
                boolean oom = cursor instanceof OutOfMemoryError;
                String msg = cursor.getMessage();
                if (!oom && msg != null) {
                    String lower = msg.toLowerCase(Locale.ROOT);
                    oom = lower.contains("outofmem") || lower.contains("out of memory");
                }
                if (oom) {
                    throw new TerritoryException(t0);
                }
                cursor = cursor.getCause();
                depth++;
            }
            Gdx.app.error("FormableManager", "Territory build failed for " + t.tag + ": " + t0);
            // Any other failure is final: the empty mask fills the slot and is not rebuilt for
            // this cache.
            return new SpanMask(matchW, matchH, SpanMask.EMPTY);
        }
    }

    /**
     * Rounds the share to four decimals before multiplying so float noise cannot add a cell: 0.8f
     * is slightly above 0.8, so 0.8f times 1000 would round up to 801, while the rounded share
     * gives exactly 800. The small epsilon absorbs double error in the product, and the result is
     * clamped to between 1 and totalLand.
     */
    public static int requiredLandCount(float share, int totalLand) {
        if (totalLand <= 0) return 0;
        double cleanShare = java.lang.Math.round(share * 10000.0d) / 10000.0d;
        double requiredExact = cleanShare * totalLand;
        return java.lang.Math.max(1, java.lang.Math.min(totalLand,
                (int) java.lang.Math.ceil(requiredExact - 1.0E-7d)));
    }

    /**
     * With claimants only a claim match counts and land is ignored. Otherwise the nation needs
     * some land plus either a tenth of the territory and land of at least a quarter of its armies,
     * or land of at least half its armies. For example, with 1000 cells and 200 armies, 100 cells
     * pass and 60 fail both. Products use long to avoid int overflow.
     */
    public static boolean isEligible(TerritoryInfo territory, boolean claimMatch, int land, int totalLand, int armies) {
        if (totalLand <= 0) return false;
        if (hasClaimants(territory)) return claimMatch;
        if (land <= 0) return false;
        long longLand = land;
        return longLand * 10L >= totalLand && longLand * 4L >= armies || longLand * 2L >= armies;
    }

    /**
     * Groups the map's nations by upper-cased tag, passing each nation's colorId to that tag's
     * entry, but only when at least one formable is legacy (no territory file and a non-empty
     * required list). The result does not depend on which legacy formable triggered it, so the
     * loop ends after the first. If reading the players throws, whatever was gathered so far is
     * returned.
     */
    public static HashMap<String, IntSet> buildLegacyTagMap(WarManager map, TerritoryInfo[] formables) {
        HashMap<String, IntSet> tags = new HashMap<String, IntSet>();
        for (TerritoryInfo formable : formables) {
            if (formable.territory != null || formable.required == null || formable.required.isEmpty()) continue;
            try {
                for (NationInfo player : map.playersByColor.values()) {
                    if (player == null || player.tag == null) continue;
                    String key = player.tag.toUpperCase(Locale.ROOT);
                    IntSet ids = tags.get(key);
                    if (ids == null) {
                        ids = new IntSet();
                        tags.put(key, ids);
                    }
                    ids.add(player.id);
                }
            } catch (Exception e) {
                Gdx.app.error("FormableManager", "Legacy tag snapshot failed: " + e);
                break;
            }
            break;
        }
        return tags;
    }

    /**
     * Folds one value into a running 64-bit hash by xor with shifted copies of the hash, a
     * multiply and a final xor-shift; buildScore chains it over runs, and computeStatus mixes in
     * the mask serial.
     */
    public static long mixHash(long hash, long value) {
        hash ^= value + 0x9E3779B97F4A7C15L + (hash << 6) + (hash >>> 2);
        hash *= 0xBF58476D1CE4E5B9L;
        return hash ^ (hash >>> 31);
    }

    public static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Loads or reloads the definitions from customBaseDir, or from the bundled asset, then resets
     * cached results and rebuilds territories for the running map.
     */
    public void loadFormables(String customBaseDir) {
        // Backslashes become slashes and a trailing slash is added, so mods\rome becomes
        // mods/rome/; a blank directory is treated as none.
        String basePath = customBaseDir == null ? null : customBaseDir.trim().replace('\\', '/');
        if (basePath != null && !basePath.isEmpty() && !basePath.endsWith("/")) basePath += "/";
        if (basePath != null && basePath.isEmpty()) basePath = null;
        FileHandle configFile;
        if (basePath != null) {
            configFile = ScenarioFileResolver.resolveFile(basePath + "formables.json");
            if (!configFile.exists()) {
                configFile = Budget.fileHandler.c(basePath + "formables.json");
            }
        } else {
            configFile = null;
        }
        // Falls back to the bundled formables.json whenever the scenario directory has none.
        if (configFile == null || !configFile.exists()) {
            AssetManager assets = Budget.fileHandler.c;
            configFile = new g_2(assets, "formables.json", Files.FileType.Internal);
        }
        String json = FormableJsonIO.readText(configFile);
        // The signature covers the directory, the resolved path, and the text length and hashCode,
        // so an unchanged file skips reparsing; a missing file gives the marker missing.
        String signature = (basePath == null ? "" : basePath) + "|" + configFile.path() + "|" +
                (json == null ? "missing" : (json.length() + ":" + json.hashCode()));
        if (signature.equals(loadedSignature)) {
            Gdx.app.log("FormableManager", "Formables unchanged (" + formables.size() + " from " + configFile.path() + ")");
        } else {
            // A parse failure leaves formables empty but still records the signature, so the same
            // text is not parsed again until it changes.
            ArrayList<TerritoryInfo> parsed = json == null ? null : FormableJsonIO.parseFormables(json, configFile.path());
            formables.clear();
            if (parsed != null) formables.addAll(parsed);
            loadedSignature = signature;
            baseDir = basePath;
            // Only a real change bumps generation and drops the cache, which makes rebuildCache
            // build new territory masks.
            generation++;
            cache = null;
            if (json == null) {
                Gdx.app.error("FormableManager", "formables.json NOT found!");
            } else if (parsed == null) {
                Gdx.app.error("FormableManager", "Failed to load formable nations from " + configFile.path());
            } else {
                Gdx.app.log("FormableManager", "Loaded " + formables.size() + " formable nations from " + configFile.path());
            }
        }
        // Runs on every call: cached scores and candidates are dropped even when definitions are
        // unchanged, and the new epoch invalidates work still queued.
        epoch++;
        scoreCache.clear();
        candidateCache.clear();
        WarManager map = getMap();
        if (map != null) rebuildCache(map);
    }

    /**
     * Does nothing without a base directory, a positive map size, both grids and fallbackOwnerMap.
     * An existing cache is kept when it matches the generation and size and is either complete or
     * still tied to the same source graph, so a complete cache survives a new game on a map of
     * equal size.
     */
    public void rebuildCache(WarManager map) {
        if (baseDir == null) return;
        int width = map.width;
        int height = map.height;
        if (width <= 0 || height <= 0
                || map.colorGrid == null || map.ownerGrid2 == null) return;
        GridGraph source = map.fallbackOwnerMap;
        if (source == null) return;
        TerritoryCache current = cache;
        if (current != null && current.epoch == generation
                && current.mapWidth == width && current.mapHeight == height
                && (current.complete || current.mapRef.get() == source)) {
            return;
        }
        TerritoryInfo[] items = formables.toArray(new TerritoryInfo[0]);
        TerritoryCache created = new TerritoryCache(generation, baseDir, width, height,
                items, buildLegacyTagMap(map, items), source, map.blockedCells);
        // The new cache is published before its build starts, so readers see it at once with empty
        // slots, and an older build task notices the swap and stops.
        cache = created;
        // With no formables there is nothing to build, so the cache is complete straight away.
        if (items.length == 0) {
            created.legacyTags = null;
            created.complete = true;
        } else {
            startBuild(created);
        }
    }

    /**
     * Fills the cache's empty territory slots in order on the background thread; the building flag
     * keeps a second build of the same cache from starting while one runs.
     */
    public void startBuild(TerritoryCache target) {
        if (!target.building.compareAndSet(false, true)) return;
        target.retryAfter = 0L;
        if (!submitTask(new Runnable() {
            @Override
            public void run() {
                try {
                    long started = System.nanoTime();
                    for (int i = 0; i < target.formables.length; i++) {
                        // A reload or rebuild has replaced this cache, so its remaining slots are
                        // left empty.
                        if (cache != target) {
                            Gdx.app.log("FormableManager", "Territory build superseded");
                            return;
                        }
                        // Slots already filled, by an earlier interrupted run or by getTerritory,
                        // are skipped, so a restarted build resumes where it stopped.
                        if (target.territories.get(i) != null) continue;
                        GridGraph source = target.mapRef.get();
                        ColonizationMap context = target.contextRef.get();
                        HashMap<String, IntSet> legacyTags = target.legacyTags;
                        WarManager currentMap = getMap();
                        // Either the weak references were cleared or the running game now has
                        // another graph. Setting retryAfter to now lets the next getCurrentCache
                        // call restart or replace the build.
                        if (source == null || legacyTags == null ||
                                currentMap == null || currentMap.fallbackOwnerMap != source) {
                            Gdx.app.log("FormableManager", "Territory build paused: its game is no longer running");
                            target.retryAfter = System.currentTimeMillis();
                            return;
                        }
                        SpanMask built;
                        try {
                            built = buildTerritory(target.baseDir, target.mapWidth,
                                    target.mapHeight, target.formables[i], source,
                                    context, legacyTags);
                        } catch (TerritoryException e) {
                            // Out of memory: stop here, keep the slots built so far, and let
                            // getCurrentCache restart the build after the backoff delay.
                            scheduleRetry(target);
                            Gdx.app.error("FormableManager", "Territory build stopped at " +
                                    target.formables[i].tag + " (" + e.getCause() + "), retry in " +
                                    java.lang.Math.max(0L, target.retryAfter - System.currentTimeMillis()) + " ms");
                            return;
                        }
                        // Store unless another thread has already filled the slot.
                        AtomicReferenceArray<SpanMask> slots = target.territories;
                        // The CAS fails only when the slot is already non-null, which ends the
                        // loop and keeps the first stored mask.
                        while (!slots.compareAndSet(i, null, built) && slots.get(i) == null) {
                        }
                    }
                    // Spans are stored as triples of row, start and exclusive end, so the array
                    // length divided by three is the number of runs.
                    long totalPixels = 0L;
                    int totalSpans = 0;
                    for (int i = 0; i < target.formables.length; i++) {
                        SpanMask built = target.territories.get(i);
                        if (built == null) continue;
                        totalPixels += built.totalLength;
                        totalSpans += built.spans.length / 3;
                    }
                    // Legacy tags are not needed once every slot is filled; getTerritory builds a
                    // one-formable map if it needs one later.
                    target.legacyTags = null;
                    target.retryAfter = 0L;
                    target.failures = 0;
                    target.complete = true;
                    Gdx.app.log("FormableManager", "Territories ready: " + target.formables.length +
                            " nations, " + totalPixels + " land px, " + totalSpans + " runs, " +
                            ((System.nanoTime() - started) / 1_000_000L) + " ms");
                } finally {
                    // Cleared on every exit path so a later startBuild can run again.
                    target.building.set(false);
                }
            }
        })) {
            // The task was never queued, so the flag is cleared and a retry time is set through
            // scheduleRetry.
            target.building.set(false);
            scheduleRetry(target);
        }
    }

    /** Exponential backoff: 5 s doubling per failure, capped at 60 s. */
    public static void scheduleRetry(TerritoryCache target) {
        // Failures before this one: 0 gives 5 s, 1 gives 10 s, 2 gives 20 s, 3 gives 40 s, and 4
        // or more give 80 s, capped to 60 s; clamping the count to 4 keeps the shift small.
        int previousFailures = java.lang.Math.min(target.failures, 4);
        target.failures++;
        long now = System.currentTimeMillis();
        target.retryAfter = now + java.lang.Math.min(60_000L, 5_000L << previousFailures);
    }

    /**
     * Wraps the task in SafeTask so a throwing task is caught. Returns false when queuing throws,
     * so callers can undo their pending markers.
     */
    public boolean submitTask(Runnable task) {
        try {
            ExecutorService service;
            synchronized (this) {
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(Thread.MIN_PRIORITY));
                }
                service = executor;
            }
            service.execute(new SafeTask(task));
            return true;
        } catch (Throwable error) {
            Gdx.app.error("FormableManager", "Could not queue background task: " + error);
            return false;
        }
    }

    /**
     * Repairs the cache on the way. A missing cache, an old generation or a changed map size
     * triggers rebuildCache; an incomplete cache whose source graph changed is rebuilt, and one
     * whose retry time has passed is restarted. Returns null unless the result belongs to the
     * current generation, for example when no map is running or baseDir is null.
     */
    public TerritoryCache getCurrentCache() {
        TerritoryCache value = cache;
        final WarManager map = getMap();
        if (map != null && (value == null || value.epoch != generation
                || value.mapWidth != map.width || value.mapHeight != map.height)) {
            rebuildCache(map);
            value = cache;
        } else if (map != null && value != null && !value.complete) {
            final GridGraph source = map.fallbackOwnerMap;
            if (source == null || value.mapRef.get() != source) {
                rebuildCache(map);
                value = cache;
            } else if (value.retryAfter != 0L && System.currentTimeMillis() >= value.retryAfter) {
                startBuild(value);
            }
        }
        return value == null || value.epoch != generation ? null : value;
    }

    /**
     * Never builds on the caller's thread: a formable missing from the cache, a slot still empty,
     * or an empty mask all return null.
     */
    public SpanMask getCachedTerritory(TerritoryInfo t) {
        final TerritoryCache current = getCurrentCache();
        if (current == null) {
            return null;
        }
        Integer indexRef = current.formableIndex.get(t);
        SpanMask territory = indexRef == null ? null : current.territories.get(indexRef);
        if (territory == null || territory.totalLength == 0) {
            return null;
        }
        return territory;
    }

    /**
     * Only the needle is trimmed; stored tags are compared as they are, ignoring case.
     */
    public TerritoryInfo findFormableByTag(String tag) {
        if (tag == null) return null;
        String needle = tag.trim();
        for (int i = 0, n = formables.size(); i < n; i++) {
            TerritoryInfo f = formables.get(i);
            if (f == null || f.tag == null) continue;
            if (f.tag.equalsIgnoreCase(needle)) return f;
        }
        return null;
    }

    /**
     * Unlike getCachedTerritory, builds a missing mask synchronously on the calling thread. The
     * mask is stored in the cache only while the cache still points at the same source graph;
     * otherwise it is returned uncached. Without a cache of the map's size it is built from the
     * manager's baseDir and never stored. Returns null on out-of-memory.
     */
    public SpanMask getTerritory(TerritoryInfo target, WarManager fallbackMap) {
        if (target == null || fallbackMap == null) {
            return null;
        }
        GridGraph source = fallbackMap.fallbackOwnerMap;
        TerritoryCache current = getCurrentCache();
        if (current != null && current.mapWidth == fallbackMap.width
                && current.mapHeight == fallbackMap.height) {
            Integer indexRef = current.formableIndex.get(target);
            if (indexRef != null) {
                SpanMask territory = current.territories.get(indexRef);
                if (territory != null) {
                    return territory;
                }
                // After a complete build the cache has dropped its legacy tags, so a one-formable
                // map is built for this call.
                HashMap<String, IntSet> legacyTags = current.legacyTags;
                if (legacyTags == null) {
                    legacyTags = buildLegacyTagMap(fallbackMap, new TerritoryInfo[]{target});
                }
                SpanMask built;
                try {
                    // The map's blockedCells is passed as context, as rebuildCache does when it
                    // creates the cache.
                    built = buildTerritory(current.baseDir, current.mapWidth, current.mapHeight,
                            target, source, fallbackMap.blockedCells, legacyTags);
                } catch (TerritoryException e) {
                    Gdx.app.error("FormableManager", "Territory of " + target.tag +
                            " unavailable right now: " + e.getCause());
                    return null;
                }
                if (source != null && current.mapRef.get() == source) {
                    AtomicReferenceArray<SpanMask> slots = current.territories;
                    while (!slots.compareAndSet(indexRef, null, built) &&
                            slots.get(indexRef) == null) {
                    }
                    // Re-read after the CAS, so a mask another thread stored first wins over this
                    // one.
                    return current.territories.get(indexRef);
                }
                return built;
            }
        }
        try {
            return buildTerritory(baseDir, fallbackMap.width, fallbackMap.height,
                    target, source, fallbackMap.blockedCells,
                    buildLegacyTagMap(fallbackMap, new TerritoryInfo[]{target}));
        } catch (TerritoryException e) {
            Gdx.app.error("FormableManager", "Territory of " + target.tag +
                    " unavailable right now: " + e.getCause());
            return null;
        }
    }

    /**
     * Returns a short reason for the first failed requirement, or null when everything passes.
     * Checks run in this order: identity, tag conflict, claims, territory, eligibility, land
     * share, government and gold.
     */
    public String explainNotFormable(TerritoryInfo t, CountryState country,
                                     int nationId, WarManager map) {
        if (t == null || t.tag == null) {
            return "unknown nation";
        }
        if (country == null || map == null) {
            return "no country";
        }
        NationInfo player = map.getPlayerByColor(nationId);
        if (player == null) {
            return "no map country for colorKey " + nationId;
        }
        String currentTag = country.getTag();
        if (currentTag != null && t.tag.equalsIgnoreCase(currentTag.trim())) {
            return "already " + t.tag;
        }
        // Only living nations (armies above zero) block a tag, and the checking nation itself is
        // excluded.
        for (NationInfo other : map.playersByColor.values()) {
            if (other == null || other.id == nationId || other.armies <= 0) {
                continue;
            }
            if (other.tag != null && t.tag.equalsIgnoreCase(other.tag.trim())) {
                return "tag " + t.tag + " is carried by " + other.name;
            }
        }
        // A claim can match either the country's tag or the tag the map records in armyMap for
        // this nation.
        boolean claimMatch = isClaimant(t, currentTag)
                || isClaimant(t, map.armyMap.get(nationId));
        if (hasClaimants(t) && !claimMatch) {
            return "not a claimant of " + t.tag;
        }
        SpanMask territory = getTerritory(t, map);
        if (territory == null) {
            return "territory could not be built right now";
        }
        int totalLand = territory.totalLength;
        if (totalLand == 0) {
            return "no territory on this map";
        }
        // Integer.MAX_VALUE disables the early stop, so land is the exact count used in the land
        // text.
        int land = countMatchingCells(territory, map.colorGrid, map.ownerGrid2, nationId, Integer.MAX_VALUE);
        if (!isEligible(t, claimMatch, land, totalLand, player.armies)) {
            return "not eligible";
        }
        int required = requiredLandCount(getFormShare(t), totalLand);
        if (land < required) {
            // For example, territory 650/800 of 1000 means 150 more cells are needed.
            return "territory " + land + "/" + required + " of " + totalLand;
        }
        if (!meetsGovernment(t, country)) {
            return "government";
        }
        long cost = getFormationCost(country);
        if (country.gold < cost) {
            return "gold " + country.gold + " < " + cost;
        }
        return null;
    }

    /** Counts cells of the territory held by nationId in both grids, stopping once target is reached. */
    public static int countMatchingCells(SpanMask territory, IntGrid colorGrid,
                                         IntGrid ownerGrid, int nationId, int target) {
        // Only cells where both grids hold nationId count. The flat index uses colorGrid's width
        // for both grids, x stops at the narrower grid width, and rows outside either grid are
        // skipped. The target is checked after each whole run, so the result can exceed it: with
        // target 5 and a first run of 8 matching cells, 8 is returned.
        if (colorGrid == null || ownerGrid == null) return 0;
        int count = 0;
        for (int i = 0; i < territory.spans.length; i += 3) {
            int y = territory.spans[i];
            if (y < 0 || y >= colorGrid.height || y >= ownerGrid.height) continue;
            int rowBase = y * colorGrid.width;
            int maxX = Math.min(territory.spans[i + 2],
                    Math.min(colorGrid.width, ownerGrid.width));
            for (int x = territory.spans[i + 1]; x < maxX; x++) {
                int cell = rowBase + x;
                if (colorGrid.getFlat(cell) == nationId &&
                        ownerGrid.getFlat(cell) == nationId) {
                    count++;
                }
            }
            if (count >= target) return count;
        }
        return count;
    }

    /**
     * Returns the last candidate list for this country at once and refreshes it in the background.
     * Callers see an empty list until the first refresh finishes, and afterwards a list up to a
     * few seconds old.
     */
    public List<TerritoryInfo> getCandidates(CountryState country) {
        List<TerritoryInfo> empty = Collections.emptyList();
        WarManager map = getMap();
        if (map == null) return empty;
        final int colorId = map.findNameId(country.getName());
        if (colorId == -1) return empty;
        final TerritoryCache current = getCurrentCache();
        if (current == null) return empty;
        final String countryTagRaw = country.getTag();
        final String countryTag = countryTagRaw == null ? "" : countryTagRaw.trim().toUpperCase(Locale.ROOT);
        final String armyTag = map.armyMap.get(colorId);
        // stateVersion serves as the turn for snapshot freshness.
        final long turn = map.stateVersion;
        NationInfo player = map.getPlayerByColor(colorId);
        final int armies = player == null ? 0 : player.armies;
        CandidateSnapshot cached = candidateCache.get(colorId);
        long now = System.currentTimeMillis();
        // A snapshot is usable only for the same cache and the same trimmed, upper-cased tag;
        // otherwise the empty list is returned.
        boolean valid = cached != null && cached.cache == current && cached.tag.equals(countryTag);
        // Because && binds tighter than ||, a changed turn or army count triggers a refresh only
        // once the snapshot is 750 ms old. Any snapshot refreshes after 3000 ms, and one built
        // from a half-filled cache refreshes as soon as the build completes. When valid is false
        // the later terms are never evaluated, so cached may be null.
        boolean refresh = !valid
                || (cached.incomplete && current.complete)
                || now - cached.createdAt >= 3000L
                || (cached.turn != turn || cached.armies != armies)
                && now - cached.createdAt >= 750L;
        // add returns false while a refresh for this color id is queued, which keeps at most one
        // in flight per nation.
        if (refresh && pendingCandidates.add(colorId)) {
            // Tags of other living nations are gathered here on the calling thread; formables with
            // those tags are left out of the list.
            final HashSet<String> frontierEligibleTags = new HashSet<String>();
            for (NationInfo other : map.playersByColor.values()) {
                if (other == null || other.id == colorId || other.armies <= 0 || other.tag == null) continue;
                frontierEligibleTags.add(other.tag.trim().toUpperCase(Locale.ROOT));
            }
            final IntGrid colorGrid = map.colorGrid;
            final IntGrid ownerGrid = map.ownerGrid2;
            final int expectedEpoch = epoch;
            if (!submitTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        CandidateSnapshot fresh = buildCandidateList(current, colorId,
                                countryTag, armyTag, turn, armies, frontierEligibleTags,
                                colorGrid, ownerGrid);
                        // A reload or cache swap while the task waited makes the result stale, so
                        // it is discarded.
                        if (epoch == expectedEpoch && cache == current) {
                            candidateCache.put(colorId, fresh);
                        }
                    } finally {
                        pendingCandidates.remove(colorId);
                    }
                }
            })) {
                pendingCandidates.remove(colorId);
            }
        }
        return valid ? cached.candidates : empty;
    }

    /**
     * Runs on the background thread with grids and tags captured earlier. Empty slots mark the
     * snapshot incomplete, so getCandidates refreshes again once the build finishes. Empty masks,
     * the country's own tag and tags held by other living nations are skipped.
     */
    public static CandidateSnapshot buildCandidateList(TerritoryCache current, int colorId,
                                                       String countryTag, String armyTag,
                                                       long turn, int armies,
                                                       HashSet<String> frontierEligibleTags,
                                                       IntGrid colorGrid, IntGrid ownerGrid) {
        ArrayList<TerritoryInfo> list = new ArrayList<TerritoryInfo>();
        boolean incomplete = !current.complete;
        for (int i = 0; i < current.formables.length; i++) {
            TerritoryInfo t = current.formables[i];
            SpanMask territory = current.territories.get(i);
            if (territory == null) {
                incomplete = true;
                continue;
            }
            if (territory.totalLength == 0 || t.tag == null
                    || t.tag.equalsIgnoreCase(countryTag)
                    || frontierEligibleTags.contains(t.tag.toUpperCase(Locale.ROOT))) continue;
            boolean claimMatch = isClaimant(t, countryTag) || isClaimant(t, armyTag);
            int land = 0;
            // With claimants, eligibility depends only on claimMatch, so no cells are counted.
            if (!hasClaimants(t)) {
                // Counting can stop once enough land is found for the eligibility check.
                int tenthOfLand = (int) ((territory.totalLength + 9L) / 10L);
                int quarterOfArmies = (int) ((java.lang.Math.max(0, armies) + 3L) / 4L);
                int halfOfArmies = (int) ((java.lang.Math.max(0, armies) + 1L) / 2L);
                // The counting target is the smallest land that makes isEligible true. For
                // example, 1000 cells and 10 armies give a tenth of 100, a quarter of 3 and a half
                // of 5, so counting stops at 5 cells, since 5 times 2 reaches 10. Rounding up
                // keeps each threshold sufficient, and the minimum of 1 covers zero armies, where
                // land must still be positive.
                int noClaimantNeed = java.lang.Math.max(tenthOfLand, quarterOfArmies);
                land = countMatchingCells(territory, colorGrid, ownerGrid, colorId, java.lang.Math.max(1,
                        java.lang.Math.min(noClaimantNeed, halfOfArmies)));
            }
            if (isEligible(t, claimMatch, land, territory.totalLength, armies)) {
                list.add(t);
            }
        }
        return new CandidateSnapshot(current, countryTag, turn, armies, incomplete,
                Collections.unmodifiableList(list));
    }

    /**
     * Builds the progress view of one formable for one country from the cached mask only; while
     * the mask is missing, the estimate keeps its defaults, with zero land and hash -1.
     */
    public CountryEstimate computeStatus(TerritoryInfo t, CountryState country) {
        CountryEstimate out = new CountryEstimate();
        // ownerShare starts as the grid's averageArea and stays so for a missing or empty mask.
        out.ownerShare = MapAreas.current.averageArea;
        out.colorIds = new int[0];
        out.colorCounts = new int[0];
        out.territoryHash = -1L;
        out.formShare = getFormShare(t);
        out.goldCost = getFormationCost(country);
        out.hasGold = country != null && country.gold >= out.goldCost;
        out.governmentOk = meetsGovernment(t, country);
        SpanMask territory = getCachedTerritory(t);
        WarManager map = getMap();
        if (territory != null && map != null) {
            out.totalLand = territory.totalLength;
            if (out.totalLand <= 0) {
                out.ownerShare = MapAreas.current.averageArea;
            } else {
                int contentVersion = MapAreas.version;
                // The area sum is stored on the mask and tagged with MapAreas.version, so it is
                // recomputed only after the area grid changes.
                double weightedLand = territory.cachedValue;
                if (weightedLand < 0D || territory.cachedIndex != contentVersion) {
                    MapAreas.MapGrid grid = MapAreas.current;
                    weightedLand = 0D;
                    for (int i = 0; i < territory.spans.length; i += 3) {
                        int row = territory.spans[i];
                        int start = territory.spans[i + 1];
                        int end = territory.spans[i + 2];
                        double area = 0D;
                        // Empty runs and rows outside the area grid contribute nothing.
                        if (end > start && row >= 0 && row < grid.rows) {
                            if (grid.cellAreas.length == 0) {
                                // Uniform rows: one area value per row.
                                area = (double) (end - start) * grid.rowAreas[row];
                            } else {
                                // Otherwise each cell's area is looked up one by one.
                                for (int col = start; col < end; col++) {
                                    area += grid.areaAt(col, row);
                                }
                            }
                        }
                        weightedLand += area;
                    }
                    territory.cachedValue = weightedLand;
                    territory.cachedIndex = contentVersion;
                }
                // ownerShare is the average area per territory cell; for example, 3 cells with
                // areas 2, 2 and 5 give 3.
                out.ownerShare = weightedLand / (double) territory.totalLength;
            }
            int countryId = country == null ? -1 : map.findNameId(country.getName());
            TerritoryStats stats = null;
            if (countryId != -1) {
                ScoreKey key = new ScoreKey(t, countryId);
                long turn = map.stateVersion;
                NationInfo player = map.getPlayerByColor(countryId);
                int armies = player == null ? 0 : player.armies;
                stats = scoreCache.get(key);
                long now = System.currentTimeMillis();
                // refresh marks the stats as outdated, but a new count runs only when none exist,
                // the mask serial changed, or the stats are 250 ms old. Turn and army changes are
                // therefore recounted at most four times a second, and the old stats are shown in
                // between.
                boolean refresh = stats == null || stats.mapVersion != territory.serial
                        || stats.turn != turn || stats.armies != armies
                        || now - stats.computedAt >= 3000L;
                if (refresh && (stats == null || stats.mapVersion != territory.serial
                        || now - stats.computedAt >= 250L)) {
                    IntGrid colorGrid = map.colorGrid;
                    IntGrid ownerGrid = map.ownerGrid2;
                    int territorySize = territory.totalLength;
                    // The inline size limit and the per-frame budget below are both halved when
                    // Gdx.p is non-null.
                    int maxInlineArea = Gdx.app == null ? 60_000 : 30_000;
                    boolean smallEnough = territorySize <= maxInlineArea;
                    if (smallEnough) {
                        // Small territories are scored inline, limited by a per-frame cell budget.
                        Graphics graphics = Gdx.graphics;
                        // Without graphics, the frame id is System.nanoTime in 16 ms steps.
                        long frameId = graphics != null
                                ? graphics.getFrameId()
                                : System.nanoTime() / 16_000_000L;
                        if (frameId != currentFrameId) {
                            currentFrameId = frameId;
                            frameBudgetUsed = 0;
                        }
                        int frameBudget = Gdx.app == null ? 40_000 : 20_000;
                        // The first territory of a frame is always scored, even above the budget;
                        // later ones must fit what is left. For example, with a 20,000 cell budget
                        // and 15,000 used, a 6,000 cell mask goes to the background.
                        smallEnough = frameBudgetUsed <= 0
                                || frameBudgetUsed + territorySize <= frameBudget;
                        if (smallEnough) {
                            frameBudgetUsed += territorySize;
                            stats = buildScore(territory, colorGrid, ownerGrid,
                                    countryId, turn, armies);
                            scoreCache.put(key, stats);
                        }
                    }
                    // Too large for this frame: queue one background ResultTask per key, carrying
                    // the current epoch. If queuing fails the key is released so a later call can
                    // try again.
                    if (!smallEnough && pendingScores.add(key)) {
                        final WarManager scoringMap = map;
                        final NationInfo scoringPlayer = player;
                        final SpanMask scoringTerritory = territory;
                        final IntGrid scoringColor = colorGrid;
                        final IntGrid scoringOwner = ownerGrid;
                        final int scoringColorId = countryId;
                        final int expectedEpoch = epoch;
                        final ScoreKey scoringKey = key;
                        if (!submitTask(new ResultTask(this, scoringMap, scoringPlayer, scoringTerritory,
                                scoringColor, scoringOwner, scoringColorId,
                                expectedEpoch, scoringKey))) {
                            pendingScores.remove(key);
                        }
                    }
                    // Stats for an older mask serial describe other cells and are dropped; stats
                    // for this serial are used even if out of date.
                    if (stats == null || stats.mapVersion != territory.serial) {
                        stats = null;
                    }
                }
            }
            int totalLand = territory.totalLength;
            int required = requiredLandCount(out.formShare, totalLand);
            int land = stats == null ? 0 : stats.ownedCells;
            out.totalLand = totalLand;
            out.ownedLand = land;
            // For example, a share of 0.8 of 1000 cells needs 800; with 650 owned, missingLand is
            // 150 and ownedRatio is 0.65.
            out.missingLand = java.lang.Math.max(0, required - land);
            out.ownedRatio = totalLand > 0 ? (float) land / (float) totalLand : 0f;
            out.complete = totalLand > 0 && land >= required;
            out.ready = out.complete && out.governmentOk && out.hasGold;
            if (stats != null) {
                out.contestedLand = stats.contestedCells;
                // Arrays are cloned so callers cannot change the cached stats.
                out.colorIds = stats.colorIds.clone();
                out.colorCounts = stats.colorCounts.clone();
                long hash = mixHash(stats.hash, stats.mapVersion);
                // -1 means no stats, so a real hash of -1 is reported as -2.
                out.territoryHash = hash == -1L ? -2L : hash;
            }
        }
        out.publish();
        return out;
    }

    /**
     * Walks the territory runs, tallying cells owned by colorId, contested cells (-1) and
     * the six largest other occupants, and hashes the run layout.
     */
    public static TerritoryStats buildScore(SpanMask territory, IntGrid colorGrid, IntGrid ownerGrid,
                                            int colorId, long turn, int armies) {
        // Each cell is reduced to one value: Integer.MIN_VALUE when both grids hold colorId, the
        // owner grid's value when only the color grid does, and the color grid's value otherwise.
        // Equal values next to each other in a row form one run. Each finished run goes to
        // ownedCells, to contested (value -1) or to top, and is then mixed into the hash with its
        // row, start, value and length. The hash therefore changes whenever the run layout
        // changes.
        IntIntMap top = new IntIntMap();
        int ownedCells = 0;
        int contested = 0;
        long hash = 2611923443488327891L;
        if (colorGrid != null && ownerGrid != null) {
            for (int i = 0; i < territory.spans.length; i += 3) {
                int rowIndex = territory.spans[i];
                if (rowIndex < 0 || rowIndex >= colorGrid.height || rowIndex >= ownerGrid.height) {
                    continue;
                }
                int rowBase = rowIndex * colorGrid.width;
                int rowEnd = Math.min(territory.spans[i + 2], Math.min(colorGrid.width, ownerGrid.width));
                int offset = territory.spans[i + 1];
                int runValue = 0;
                int runLength = 0;
                while (offset < rowEnd) {
                    int cell = rowBase + offset;
                    int occupant = colorGrid.getFlat(cell);
                    int owner = ownerGrid.getFlat(cell);
                    int value = occupant == colorId
                            ? (owner == colorId ? Integer.MIN_VALUE : owner)
                            : occupant;
                    if (runLength > 0 && value == runValue) {
                        runLength++;
                        offset++;
                        continue;
                    }
                    if (runLength > 0) {
                        if (runValue == Integer.MIN_VALUE) {
                            ownedCells += runLength;
                        } else if (runValue == -1) {
                            contested += runLength;
                        } else {
                            top.getAndIncrement(runValue, 0, runLength);
                        }
                        hash = mixHash(hash, ((long) rowIndex << 32) | (offset - runLength));
                        hash = mixHash(hash, (((long) runValue) << 32) | runLength);
                    }
                    runValue = value;
                    runLength = 1;
                    offset++;
                }
                // The row's last run has no following cell to close it, so it is flushed here;
                // rowEnd minus its length is its start.
                if (runLength > 0) {
                    if (runValue == Integer.MIN_VALUE) {
                        ownedCells += runLength;
                    } else if (runValue == -1) {
                        contested += runLength;
                    } else {
                        top.getAndIncrement(runValue, 0, runLength);
                    }
                    hash = mixHash(hash, ((long) rowIndex << 32) | (rowEnd - runLength));
                    hash = mixHash(hash, (((long) runValue) << 32) | runLength);
                }
            }
        }
        // Keep the six largest occupants, ordered by count descending, then id ascending.
        int[] colors = new int[6];
        int[] counts = new int[6];
        int n = 0;
        IntIntMap.Entries iterator = top.entries();
        while (iterator.hasNext()) {
            IntIntMap.Entry entry = iterator.next();
            // Insertion into a sorted array of at most six. pos moves left past every entry with a
            // smaller count, or with an equal count and a larger id. Later entries shift right,
            // dropping the sixth if the array is full, and an entry that would land at 6 is
            // discarded. For example, ids 2, 4, 7 with counts 9, 5, 5 and an entry with a 3 and b
            // 5 place it at index 1, giving ids 2, 3, 4, 7.
            int pos = n;
            while (pos > 0 && (counts[pos - 1] < entry.value
                    || counts[pos - 1] == entry.value && colors[pos - 1] > entry.key)) pos--;
            if (pos < 6) {
                for (int j = java.lang.Math.min(n, 5); j > pos; j--) {
                    colors[j] = colors[j - 1];
                    counts[j] = counts[j - 1];
                }
                colors[pos] = entry.key;
                counts[pos] = entry.value;
                if (n < 6) n++;
            }
        }
        // Arrays are trimmed to the n filled entries; territory.serial is recorded so
        // computeStatus can tell which mask the counts belong to.
        return new TerritoryStats(ownedCells, contested, java.util.Arrays.copyOf(colors, n),
                java.util.Arrays.copyOf(counts, n), turn, armies, territory.serial,
                System.currentTimeMillis(), hash);
    }

    // The names below are the ones the AI and the editor use; each hands on to the member above.

    public static boolean hasFounderList(TerritoryInfo t) { return hasClaimants(t); }
    public static boolean allowsFounder(TerritoryInfo t, String name) { return isClaimant(t, name); }
    public static boolean canForm(TerritoryInfo t, CountryState country) { return meetsGovernment(t, country); }
    public static float requiredShare(TerritoryInfo t) { return getFormShare(t); }
    public static int requiredCells(float share, int totalLand) { return requiredLandCount(share, totalLand); }
    public static String achievementOf(TerritoryInfo t) { return findAchievementKey(t); }

    public static boolean meetsLandShare(TerritoryInfo territory, boolean claimMatch, int land, int totalLand, int armies) {
        return isEligible(territory, claimMatch, land, totalLand, armies);
    }

    public SpanMask maskFor(TerritoryInfo target, WarManager fallbackMap) {
        return getTerritory(target, fallbackMap);
    }

    /**
     * Result of computeStatus. complete means owned land reaches requiredLandCount, and ready also
     * requires the government and gold checks; territoryHash is -1 while no stats are available.
     */
    public static final class CountryEstimate {
        public double ownerShare;
        public float ownedRatio;
        public float formShare;
        public int ownedLand;
        public int totalLand;
        public int missingLand;
        public int contestedLand;
        public int[] colorIds;
        public int[] colorCounts;
        public long goldCost;
        public boolean complete;
        public boolean governmentOk;
        public boolean hasGold;
        public boolean ready;
        public long territoryHash;
        // The same values under the names the formables panel reads them by; computeStatus sets both.
        public double areaScale;
        public float ownedShare;
        public float requiredShare;
        public int ownedArea;
        public int totalArea;
        public int missingArea;
        public int freeArea;
        public int[] holderIds;
        public int[] holderAreas;
        public long cost;
        public boolean landMet;
        public boolean governmentMet;
        public boolean goldMet;
        public boolean canForm;
        public long stateHash;

        void publish() {
            areaScale = ownerShare;
            ownedShare = ownedRatio;
            requiredShare = formShare;
            ownedArea = ownedLand;
            totalArea = totalLand;
            missingArea = missingLand;
            freeArea = contestedLand;
            holderIds = colorIds;
            holderAreas = colorCounts;
            cost = goldCost;
            landMet = complete;
            governmentMet = governmentOk;
            goldMet = hasGold;
            canForm = ready;
            stateHash = territoryHash;
        }
    }

    /**
     * Immutable count for one formable and one nation. mapVersion holds the serial of the mask it
     * was counted on, and turn, armies and computedAt decide when computeStatus recounts.
     */
    public static final class TerritoryStats {
        public final int ownedCells;
        public final int contestedCells;
        public final int[] colorIds;
        public final int[] colorCounts;
        public final long turn;
        public final int armies;
        public final int mapVersion;
        public final long computedAt;
        public final long hash;

        public TerritoryStats(int ownedCells, int contestedCells, int[] colorIds, int[] colorCounts,
                              long turn, int armies, int mapVersion, long computedAt, long hash) {
            this.ownedCells = ownedCells;
            this.contestedCells = contestedCells;
            this.colorIds = colorIds;
            this.colorCounts = colorCounts;
            this.turn = turn;
            this.armies = armies;
            this.mapVersion = mapVersion;
            this.computedAt = computedAt;
            this.hash = hash;
        }
    }

    /**
     * Compares formables by identity, not content, matching the IdentityHashMap in TerritoryCache,
     * so two equal-looking definitions never share a score.
     */
    public static final class ScoreKey {
        public final TerritoryInfo formable;
        public final int countryIndex;

        public ScoreKey(TerritoryInfo formable, int countryIndex) {
            this.formable = formable;
            this.countryIndex = countryIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ScoreKey)) return false;
            ScoreKey other = (ScoreKey) o;
            return other.formable == formable && other.countryIndex == countryIndex;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(formable) * 31 + countryIndex;
        }
    }

    /**
     * Territory masks for one generation and map size, with one slot per formable in array order.
     * The source graph and blocked-cells context are held weakly, so the cache does not keep an
     * ended game's map reachable. building, retryAfter and failures drive startBuild and the
     * backoff.
     */
    public static final class TerritoryCache {
        /**
         * Holds the manager's generation at creation, not its epoch.
         */
        public final int epoch;
        public final String baseDir;
        public final int mapWidth;
        public final int mapHeight;
        public final TerritoryInfo[] formables;
        public final java.util.IdentityHashMap<TerritoryInfo, Integer> formableIndex;
        public final AtomicReferenceArray<SpanMask> territories;
        public volatile HashMap<String, IntSet> legacyTags;
        public final WeakReference<GridGraph> mapRef;
        public final WeakReference<ColonizationMap> contextRef;
        public final AtomicBoolean building = new AtomicBoolean();
        public volatile boolean complete;
        public volatile long retryAfter;
        public volatile int failures;

        public TerritoryCache(int epoch, String baseDir, int mapWidth, int mapHeight,
                              TerritoryInfo[] formables, HashMap<String, IntSet> legacyTags,
                              GridGraph map, ColonizationMap context) {
            this.epoch = epoch;
            this.baseDir = baseDir;
            this.mapWidth = mapWidth;
            this.mapHeight = mapHeight;
            this.formables = formables;
            // Indexes formables by identity, so two equal-looking definitions keep separate slots.
            formableIndex = new java.util.IdentityHashMap<TerritoryInfo, Integer>(Math.max(16, formables.length * 2));
            for (int i = 0; i < formables.length; i++) formableIndex.put(formables[i], i);
            territories = new AtomicReferenceArray<SpanMask>(formables.length);
            this.legacyTags = legacyTags;
            mapRef = new WeakReference<GridGraph>(map);
            contextRef = new WeakReference<ColonizationMap>(context);
        }
    }

    /**
     * Candidate list of one nation, tied to the cache and tag it was built from. createdAt is set
     * at construction on the background thread and drives the 750 ms and 3000 ms refresh rules in
     * getCandidates.
     */
    public static final class CandidateSnapshot {
        public final TerritoryCache cache;
        public final String tag;
        public final long turn;
        public final int armies;
        public final boolean incomplete;
        public final List<TerritoryInfo> candidates;
        public final long createdAt;

        public CandidateSnapshot(TerritoryCache cache, String tag, long turn, int armies,
                                 boolean incomplete, List<TerritoryInfo> candidates) {
            this.cache = cache;
            this.tag = tag;
            this.turn = turn;
            this.armies = armies;
            this.incomplete = incomplete;
            this.candidates = candidates;
            createdAt = System.currentTimeMillis();
        }
    }

    /**
     * Signals an out-of-memory failure in buildTerritory, keeping the original error as its cause.
     */
    public static final class TerritoryException extends Exception {
        public TerritoryException(Throwable cause) {
            super(cause);
        }
    }
}
