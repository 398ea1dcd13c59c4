/*
 * Finds scenario and asset files across several roots: an absolute path, the external
 * scenariosRoot, a local assets directory, the working directory, internal assets and, for
 * listings, the running jar. The static scenariosRoot and allowInternalListing switch every method
 * between its external and local branches, so they should be set before lookups begin. resolveFile
 * first tries a _mobile variant, calling itself to test candidates; the localized helpers and
 * hasScenario build on it, while getFileHandle picks a single root without checking existence, for
 * writing.
 */
package app.editor;

import app.core.AppSupport;
import app.core.Budget;
import app.core.Align;
import com.badlogic.gdx.Files;
import app.util.Strings;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import ru.nortarex.david.cgs.game.GameSettings;

import java.io.File;
import java.net.URI;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.backends.android.g_2;

/**
 * Resolves scenario file paths with fallback chains:
 * scenariosRoot → defaultRootDir/scenarios → internal assets.
 */
public final class ScenarioFileResolver {

	/**
	 * Root directory for external scenario files.
	 * When set, relative paths resolve against it.
	 */
	public static String scenariosRoot = null;

	/** Scenarios whose mobile variants are used without checking that they exist. */
	public static final HashSet<String> mobileScenarioNames = new HashSet<>(Arrays.asList(
		"ModernWorld", "WorldWarII", "Victorian Era"));

	/** Mobile variant suffixes to replace with _mobile version. */
	public static final String[] mobileVariantSuffixes = {
		"_political.png", "_landscape.png", "_growth.png", "_wasteland.png" };

	/**
	 * When true, the internal asset listing that precedes the scenariosRoot
	 * listing in listFiles() is skipped.
	 */
	public static volatile boolean allowInternalListing = true;

		/** Recursively collects all files under dir, keyed by their path relative to it. */
		public static void collectFiles(FileHandle dir, String prefix, LinkedHashMap<String, FileHandle> result) {
			FileHandle[] children;
			FileHandle[] all;

			// A failure or null from m() ends this branch silently, so an unreadable subdirectory
			// just contributes nothing.
			try {
				children = dir.list();
				all = children;
				if (all == null) {
					return;
				}
			} catch (Exception e) {
				return;
			}

			for (FileHandle child : all) {
				boolean isdir = false;
				// If k() throws, isdir stays false and the child is stored as a file rather than
				// walked.
				try { isdir = child.isDirectory(); }
				catch (Exception e) { }
				if (isdir) {
					// Each level appends the child's name and a slash to the key prefix, so a.png
					// inside maps under the listed directory is keyed maps/a.png.
					collectFiles(child, Strings.builder(prefix).append(child.file().getName()).append("/").toString(), result);
				} else {
					// put replaces an existing key, so when listFiles merges roots, a later root's
					// handle wins for the same relative path.
					result.put(Strings.builder(prefix).append(child.file().getName()).toString(), child);
				}
			}
		}

	/** Returns the local "assets" or "../assets" directory if one exists, else the working directory. */
	public static FileHandle defaultRootDir() {
		// Candidates are tried in order, each needing both i() and k() true; callers skip the
		// last-resort empty-path handle whenever its t() is empty or ".".
		AndroidFileHandle local = new g_2(null, "assets", Files.FileType.Local);
		if (local.exists() && local.isDirectory()) {
			return local;
		}
		local = new g_2(null, "../assets", Files.FileType.Local);
		if (local.exists() && local.isDirectory()) {
			return local;
		}
		return new g_2(null, "", Files.FileType.Local);
	}

	/** Returns true if the file name starts with noisy_cache or sdf_cache. */
	public static boolean isNoisyOrSdfCache(String name) {
		// Lowercasing with Locale.ROOT makes the match case-insensitive in every locale, and only
		// the last segment is tested: Maps/SDF_Cache_1.bin gives true, noisy_cache/x.png gives
		// false.
		String n = name.toLowerCase(Locale.ROOT);
		int slash = n.lastIndexOf('/');
		if (slash >= 0) {
			n = n.substring(slash + 1);
		}
		return n.startsWith("noisy_cache") || n.startsWith("sdf_cache");
	}

	/** Lists all files in a directory, merging results from all search roots. */
	/** Same as listFiles: every file of a scenario folder by relative path. */
	public static LinkedHashMap<String, FileHandle> collectFiles(String path) {
		return listFiles(path);
	}

	/** Same as isNoisyOrSdfCache: files an export or a copy leaves out. */
	public static boolean isSkipped(String name) {
		return isNoisyOrSdfCache(name);
	}

	public static LinkedHashMap<String, FileHandle> listFiles(String path) {
		LinkedHashMap<String, FileHandle> result = new LinkedHashMap<>();
		// Backslashes become slashes and a trailing slash is added, so scenarios\WW becomes
		// scenarios/WW/; the jar prefix test and key cut below rely on this form.
		String dir = path.replace('\\', '/');
		if (!dir.endsWith("/")) {
			dir += "/";
		}

			// Absolute path — list from single root, no merging with other roots
			if (new File(dir).isAbsolute()) {
				// An absolute directory is listed on its own; no other root is merged in.
				AndroidFileHandle absDir = AppSupport.fileHandler.a(dir);
				if (absDir.exists() && absDir.isDirectory()) {
					collectFiles(absDir, "", result);
				}
				return result;
			}

			// Merge all available roots into result
			if (scenariosRoot != null) {
				// Internal assets first, only while allowInternalListing is false
				if (!allowInternalListing) {
					// Listed before the external root so that external files added afterwards
					// replace internal ones under the same key.
					try {
						AndroidFileHandle ic = AppSupport.fileHandler.c(dir);
						if (ic.exists()) {
							collectFiles(ic, "", result);
						}
					} catch (Exception e) {
						LayoutMath.logFailure(e, new StringBuilder(Align.concat("Internal listing failed for ", dir, ": ")), Budget.platformConfig, "ScenarioFileResolver");
					}
				}
				// External scenariosRoot (filesystem)
				AndroidFileHandle ext = AppSupport.fileHandler.a(scenariosRoot + "/" + dir);
				if (ext.exists() && ext.isDirectory()) {
					collectFiles(ext, "", result);
				}
				// Fallback: if no results yet, try internal
				if (result.isEmpty()) {
					// Runs whenever result is still empty, whether or not the internal listing
					// above already ran.
					try {
						AndroidFileHandle ic = AppSupport.fileHandler.c(dir);
						if (ic.exists()) {
							collectFiles(ic, "", result);
						}
					} catch (Exception e) {
						LayoutMath.logFailure(e, new StringBuilder(Align.concat("Internal listing failed for ", dir, ": ")), Budget.platformConfig, "ScenarioFileResolver");
					}
				}
				return result;
			}

			// No scenariosRoot: internal first → jar scan → local fallbacks

			// Internal assets
			AndroidFileHandle ic = AppSupport.fileHandler.c(dir);
			// result is still empty here, so before is 0 and the jar scan runs only when internal
			// assets gave no entries.
			int before = result.size();
			try {
				if (ic.exists()) {
					collectFiles(ic, "", result);
				}
			} catch (Exception e) {
				LayoutMath.logFailure(e, new StringBuilder(Align.concat("Internal listing failed for ", dir, ": ")), Budget.platformConfig, "ScenarioFileResolver");
			}

	
			// Jar scan, only when the internal listing added nothing
			if (result.size() == before) {
				try {
					// The class's code source is scanned only when its location is a regular file
					// opened as a zip; a directory or null source skips the scan, and any failure
					// is logged while listing continues.
					CodeSource cs = ScenarioFileResolver.class.getProtectionDomain().getCodeSource();
					if (cs != null && cs.getLocation() != null) {
						URI jarUri = cs.getLocation().toURI();
						File jarFile = new File(jarUri);
						if (jarFile.isFile()) {
							try (ZipFile zf = new ZipFile(jarFile)) {
								Enumeration<? extends ZipEntry> entries = zf.entries();
								while (entries.hasMoreElements()) {
									ZipEntry entry = entries.nextElement();
									if (entry.isDirectory()) {
										continue;
									}
									String entryName = entry.getName();
									if (!entryName.startsWith(dir)) {
										continue;
									}
									// Keys match collectFiles keys: entry scenarios/WW/sub/x.png
									// under dir scenarios/WW/ becomes sub/x.png; directory entries
									// and the dir entry itself are skipped.
									String relPath = entryName.substring(dir.length());
									if (relPath.isEmpty()) {
										continue;
									}
									result.put(relPath, new g_2(Budget.fileHandler.c, entryName, Files.FileType.Internal));
								}
							}
						}
					}
				} catch (Exception e) {
					LayoutMath.logFailure(e, new StringBuilder(Align.concat("Jar listing failed for ", dir, ": ")), Budget.platformConfig, "ScenarioFileResolver");
				}
			}

			// Default root directory
			FileHandle defaultRoot = defaultRootDir();
			// Local roots are added after internal and jar entries, so local files replace them
			// under the same key; the empty-path fallback is skipped here because the bare listing
			// below covers the working directory.
			if (!defaultRoot.path().isEmpty() && !defaultRoot.path().equals(".")) {
				String localRoot = defaultRoot.path() + "/" + dir;
				AndroidFileHandle lf = AppSupport.fileHandler.d(localRoot);
				if (lf.exists() && lf.isDirectory()) {
					collectFiles(lf, "", result);
				}
			}

			// Path relative to the working directory
			AndroidFileHandle bare = new g_2(null, dir, Files.FileType.Local);
			if (bare.exists() && bare.isDirectory()) {
				collectFiles(bare, "", result);
			}

	
		return result;
	}

	/** Lists scenario directories (scenariosRoot/scenarios/*) merged across all roots. */
	public static ArrayList<FileHandle> listScenarios() {
		ArrayList<FileHandle> scenarioDirs = new ArrayList<>();
		// Names are deduplicated across roots and the first root to supply a name keeps it, the
		// reverse of listFiles where later roots win.
		HashSet<String> seenNames = new HashSet<>();

			// External scenariosRoot
			if (scenariosRoot != null) {
				AndroidFileHandle dir = AppSupport.fileHandler.a(scenariosRoot + "/scenarios");
				if (dir.exists() && dir.isDirectory()) {
					FileHandle[] subs = dir.list();
					if (subs != null) {
						for (FileHandle sub : subs) {
							// Only children whose k() is true are taken from filesystem roots.
							if (sub.isDirectory() && seenNames.add(sub.file().getName())) {
								scenarioDirs.add(sub);
							}
						}
					}
				}
			} else {
				// Default local dir
				FileHandle defaultRoot = defaultRootDir();
				if (!defaultRoot.path().isEmpty() && !defaultRoot.path().equals(".")) {
					String localDir = defaultRoot.path() + "/scenarios";
					AndroidFileHandle fh = AppSupport.fileHandler.d(localDir);
					if (fh.exists() && fh.isDirectory()) {
						FileHandle[] fhArr = fh.list();
						if (fhArr != null) {
							for (FileHandle sub : fhArr) {
								if (sub.isDirectory() && seenNames.add(sub.file().getName())) {
									scenarioDirs.add(sub);
								}
							}
						}
					}
				}
				// Fallback
				AndroidFileHandle fh = new g_2(null, "scenarios", Files.FileType.Local);
				// With no scenariosRoot, both the default root and the plain scenarios directory
				// are read; names already seen are dropped.
				if (fh.exists() && fh.isDirectory()) {
					FileHandle[] fhArr = fh.list();
					if (fhArr != null) {
						for (FileHandle sub : fhArr) {
							if (sub.isDirectory() && seenNames.add(sub.file().getName())) {
								scenarioDirs.add(sub);
							}
						}
					}
				}
			}

			// Internal assets (merged, not fallback)
			try {
				// Internal entries are always merged last and are not tested with k(); a failure
				// is logged and the directories gathered so far are still returned.
				AndroidFileHandle dir = new g_2(Budget.fileHandler.c, "scenarios", Files.FileType.Internal);
				FileHandle[] subs = dir.list();
				if (subs != null) {
					for (FileHandle sub : subs) {
						// A host that lists every file below (Robolectric) gives "1936/x.png": its folder is the scenario.
						String rel = sub.path().substring(dir.path().length() + 1);
						if (rel.indexOf('/') > 0) sub = dir.child(rel.substring(0, rel.indexOf('/')));
						if (seenNames.add(sub.file().getName())) {
							scenarioDirs.add(sub);
						}
					}
				}
			} catch (Exception e) {
				AppSupport.platformConfig.log("ScenarioFileResolver", "Failed to list internal scenarios (non-critical)", e);
			}

			return scenarioDirs;
	}

	/** Reads a text file as UTF-8, stripping BOM characters. */
	public static String readTextFile(FileHandle file) {
		String content = file.readString("UTF-8");
		// Strip BOM characters
		content = content.replace(String.valueOf((char) 0xFEFF), "");
		return content;
	}

	/**
	 * Resolves a file handle by trying multiple search roots.
	 * Order: _mobile variant → absolute → scenariosRoot, or defaultRootDir → local → internal
	 */
	public static FileHandle resolveFile(String path) {
		boolean useMobile;
		boolean platformReady;
		HashSet<String> set;
		String mobilePath = null;

			// Check for _mobile variants before loading, once the platform is available
			try {
				// Throwable is caught so this check can only disable the mobile lookup; without a
				// platform configuration the search starts at the absolute path step.
				platformReady = AppSupport.platformConfig != null;
			} catch (Throwable t) {
				platformReady = false;
			}
			if (platformReady) {
					// Normalize path separators
					String normPath = path.replace('\\', '/');
					int mSlash = normPath.lastIndexOf('/');
					String mDir = mSlash >= 0 ? normPath.substring(0, mSlash + 1) : "";
					String mName = mSlash >= 0 ? normPath.substring(mSlash + 1) : normPath;

					// bg_map.png always uses its _mobile variant
					if (mName.endsWith("bg_map.png")) {
						// Dropping the last four characters removes .png, giving
						// scenarios/WW/bg_map_mobile.png; the candidate is used only if it
						// resolves with i() true below.
						String candidate = Strings.builder(mDir).append(mName.substring(0, mName.length() - 4)).append("_mobile.png").toString();
						mobilePath = candidate;
					} else {

					try {
						// Low map detail selects mobile files, and a failure to read settings also
						// defaults to mobile.
						useMobile = !GameSettings.getInstance().mapDetailHigh;
					} catch (Throwable t) {
						useMobile = true;
					}
					String mSN;
					// Mobile variants apply only when ScenarioData.getFileName returns a scenario
					// name for the directory; that name is then checked against
					// mobileScenarioNames.
					if (useMobile && (mSN = ScenarioData.getFileName(mDir)) != null) {
							set = mobileScenarioNames;

							if (mName.equals("cities.json")) {
								String cm = com.esotericsoftware.kryonet.a_2.h(mDir, "cities_mobile.json");
								// Listed scenarios take the candidate without a check; others keep
								// it only when a recursive resolveFile of it gives i() true.
								if (set.contains(mSN) || resolveFile(cm).exists()) {
									mobilePath = cm;
								}
							}

							if (mobilePath == null) {
								
								String[] msps = mobileVariantSuffixes;
								
								for (String sp : msps) {
									if (mName.equals(mSN + sp) || mName.endsWith(sp)) {
										// The first matching suffix yields a candidate; listed
										// scenarios accept it at once, others keep it only if it
										// resolves, else it is cleared and the next suffix is
										// tried.
										mobilePath = mDir + mName.substring(0, mName.length() - sp.length()) + com.esotericsoftware.kryonet.a_2.f(4, 0, sp) + "_mobile.png";
										if (set.contains(mSN)) {
											break;
										}
										// Candidates end in _mobile.png, which matches no suffix
										// and not bg_map.png, so this recursion goes only one
										// level deep.
										if (resolveFile(mobilePath).exists()) {
											break;
										}
										mobilePath = null;
									}
								}
							}
						}
					}
			}
			if (mobilePath != null) {
				FileHandle mobHandle = resolveFile(mobilePath);
				// A mobile candidate that fails i() is ignored and the original path is searched
				// instead.
				if (mobHandle.exists()) {
					return mobHandle;
				}
			}

			// Absolute path
			if (new File(path).isAbsolute()) {
				AndroidFileHandle abs = AppSupport.fileHandler.a(path);
				if (abs.exists()) {
					return abs;
				}
			}

			// Search root: scenariosRoot / path
			if (scenariosRoot != null) {
				// With scenariosRoot set, only that root is tried before internal assets; if every
				// root fails, the internal handle is returned without testing i(), so callers must
				// check it.
				AndroidFileHandle extRoot = AppSupport.fileHandler.a(scenariosRoot + "/" + path);
				if (extRoot.exists()) {
					return extRoot;
				}
			} else {
				// Default local dir
				FileHandle defaultRoot = defaultRootDir();
				if (!defaultRoot.path().isEmpty() && !defaultRoot.path().equals(".")) {
					String localRoot = defaultRoot.path() + "/" + path;
					AndroidFileHandle logicalFh = AppSupport.fileHandler.d(localRoot);
					if (logicalFh.exists()) {
						return logicalFh;
					}
				}
				// Local (relative to working directory)
				AndroidFileHandle f = AppSupport.fileHandler.d(path);
				if (f.exists()) {
					return f;
				}
			}

			// Internal assets: last resort
			return AppSupport.fileHandler.c(path);
	}

	/** Finds an existing directory by trying all search roots, falling back to internal assets. */
	public static FileHandle findFile(String path) {
		// Absolute path
		if (new File(path).isAbsolute()) {
			// Unlike resolveFile there is no mobile variant step, and each root must pass both i()
			// and k(); the internal handle at the end is returned unchecked.
			AndroidFileHandle abs = AppSupport.fileHandler.a(path);
			if (abs.exists() && abs.isDirectory()) {
				return abs;
			}
		}

		// Search root: scenariosRoot / path
		if (scenariosRoot != null) {
			AndroidFileHandle extRoot = AppSupport.fileHandler.a(scenariosRoot + "/" + path);
			if (extRoot.exists() && extRoot.isDirectory()) {
				return extRoot;
			}
		} else {
			// Default local dir
			FileHandle defaultRoot = defaultRootDir();
			if (!defaultRoot.path().isEmpty() && !defaultRoot.path().equals(".")) {
				String localRoot = defaultRoot.path() + "/" + path;
				AndroidFileHandle logicalFh = AppSupport.fileHandler.d(localRoot);
				if (logicalFh.exists() && logicalFh.isDirectory()) {
					return logicalFh;
				}
			}
			// Local (relative)
			AndroidFileHandle f = AppSupport.fileHandler.d(path);
			if (f.exists() && f.isDirectory()) {
				return f;
			}
		}

		// Internal assets
		return AppSupport.fileHandler.c(path);
	}

	/**
	 * Resolves a scenario-prefixed file name: tries {dir}{scenarioName}_{name} first,
	 * then falls back to {dir}{name}.
	 */
	public static FileHandle resolveLocalizedFile(String dir, String name) {
		// A null dir counts as empty, and a slash is appended unless dir already ends in / or \,
		// so scenarios/WW and scenarios/WW/ resolve alike.
		String d = dir == null ? "" : dir;
		if (!d.isEmpty() && !d.endsWith("/") && !d.endsWith("\\")) {
			d = d.concat("/");
		}
		String locale = ScenarioData.getFileName(d);
		// With a prefix S from getFileName, cities.json in scenarios/WW tries
		// scenarios/WW/S_cities.json first, then scenarios/WW/cities.json; a null or empty prefix
		// goes straight to the plain name.
		if (locale != null && !locale.isEmpty()) {
			String localized = d + locale + "_" + name;
			FileHandle fh = resolveFile(localized);
			if (fh.exists()) {
				return fh;
			}
		}
		return resolveFile(d + name);
	}

	/**
	 * Like resolveLocalizedFile, but returns the handle from getFileHandle,
	 * regardless of file existence (for write operations).
	 */
	public static FileHandle resolveLocalizedHandle(String dir, String name) {
		String d = dir == null ? "" : dir;
		if (!d.isEmpty() && !d.endsWith("/") && !d.endsWith("\\")) {
			d = d.concat("/");
		}
		String locale = ScenarioData.getFileName(d);
		if (locale != null && !locale.isEmpty()) {
			String localized = d + locale + "_" + name;
			// Existence is judged by resolveFile across every root, including internal assets and
			// mobile variants, but the handle comes from getFileHandle's single root, so a
			// prefixed name found only internally still yields a write handle for that name.
			if (resolveFile(localized).exists()) {
				return getFileHandle(localized);
			}
		}
		return getFileHandle(d + name);
	}

	/**
	 * Returns a FileHandle using the first available search root,
	 * regardless of whether the file exists. Useful for writing.
	 * Absolute paths are used as is; otherwise tries scenariosRoot,
	 * then defaultRootDir, then the local root.
	 */
	public static FileHandle getFileHandle(String path) {
		if (new File(path).isAbsolute()) {
			return AppSupport.fileHandler.a(path);
		}
		// Once scenariosRoot is set, writes always target it, even for paths that resolveFile
		// would find under another root.
		if (scenariosRoot != null) {
			return AppSupport.fileHandler.a(scenariosRoot + "/" + path);
		}
		FileHandle defaultRoot = defaultRootDir();
		if (!defaultRoot.path().isEmpty() && !defaultRoot.path().equals(".")) {
			return Budget.fileHandler.d(defaultRoot.path() + "/" + path);
		}
		return AppSupport.fileHandler.d(path);
	}

	/** Same as resolveFile: the handle to read path from. */
	public static FileHandle open(String path) {
		return resolveFile(path);
	}

	/** Same as getFileHandle: the handle to write path to. */
	public static FileHandle openWritable(String path) {
		return getFileHandle(path);
	}

	/** Returns true if the scenario directory can be located via any search root. */
	public static boolean hasScenario(String scenarioName) {
		// Null, empty or whitespace-only names return false before any lookup.
		if (scenarioName == null || scenarioName.trim().isEmpty()) {
			return false;
		}
		String scenarioPath = Align.join("scenarios/", scenarioName, "/");

		String[] scenarioFiles = {
			"scenario.txt",
			"scenario_Rus.txt",
			"scenario_Eng.txt"
		};

		// Each candidate goes through the full resolveFile chain, so a copy in internal assets
		// counts; the first hit returns true.
		for (String fileName : scenarioFiles) {
			FileHandle fh = resolveFile(scenarioPath + fileName);
			if (fh.exists()) {
				return true;
			}
		}

		// Directory exists check
		FileHandle dir = getFileHandle(scenarioPath);
		return dir.exists() && dir.isDirectory();
	}

	/** No scenario is copied in from outside storage in this build (the hub's clone report reads it). */
	public static boolean noExternalSeeding = true;

	/** The same as resolveFile (the editor hub's name). */
	public static FileHandle locate(String path) {
		return resolveFile(path);
	}

	/** Whether a scenario with this folder id exists (the hub's unique-id check). */
	public static boolean idTaken(String id) {
		return hasScenario(id);
	}
}
