/*
 * Times named frame sections between consecutive calls and turns the totals into report lines
 * about once a second. recordSection and update each charge the time since lastTickNanos to one
 * section, so calls must come in frame order with update last. A phase 1 frame also samples GL
 * counters through stats, and a phase 2 frame times Budget.primaryStore.glFinish per category.
 * update resets phase to 0, so a nonzero phase covers one frame.
 */
package app.render2;

import app.core.ArmyPlansScreen;
import app.core.Budget;

import com.badlogic.gdx.graphics.profiling.GLProfiler;

/** Rolling per-section frame timing and GL statistics. */
public final class RenderProfiler {

	public static final String[] sectionNames = {"prep", "game", "war", "tick", "cap", "logic", "map", "ui", "rest", "roads", "obj", "shapes"};
	public static long maxFrameNanos;
	public static int frameSamples;
	public static int gcCount;
	public static long lastUsedMemory;
	/**
	 * Read once per update and folded into aiPassMaxNanos, the maximum for the current window.
	 */
	public static volatile long aiPassNanos;
	public static long aiPassMaxNanos;
	/**
	 * Only when this is set are report lines rebuilt at window close, and it is cleared at every
	 * window close either way.
	 */
	public static boolean reportRequested;
	public static GLProfiler stats;
	public static boolean refreshMain = true;
	public static boolean refreshAux = true;
	/**
	 * Indexed by categoryOf: 0 for the map sections, 1 for ui, 2 for everything else.
	 */
	public static final int[] drawCalls = new int[3];
	public static final int[] textureBinds = new int[3];
	public static final int[] shaderBinds = new int[3];
	/**
	 * Holds the current frame's section times until update decides whether the frame counts.
	 */
	public static final long[] pendingNanos = new long[sectionNames.length];
	public static final long[] sectionNanos = new long[sectionNames.length];
	public static long lastTickNanos;
	public static long frameStartNanos;
	public static long extraNanos;
	public static long markNanos;
	/**
	 * Counter readings from the previous accumulateStats call, subtracted so each call adds only
	 * the increase since then.
	 */
	public static int prevDrawA;
	public static int prevDrawB;
	public static int prevDrawC;
	public static int prevDrawD;
	public static boolean hasGlSnapshot;
	public static boolean hasAloneSnapshot;
	/**
	 * Replaced as a whole array when a report is built; empty until the first one.
	 */
	public static String[] lastReport = new String[0];

	public static long reportStartNanos;
	public static long cpuTotalNanos;
	public static long frameTotalNanos;
	public static int frameCount;
	public static int reportCounter;

	public static void accumulateStats(final int index) {
		GLProfiler probe = stats;
		if (probe == null || !probe.isEnabled()) return;
		int category = categoryOf(index);
		int calls = probe.getCalls();
		int draws = probe.getDrawCalls();
		int textures = probe.getTextureBindings();
		int shaders = probe.getShaderSwitches();
		// GLProfiler counters are treated as running totals, so only the increase since the last
		// reading is added, to this section's category.
		glCallTotal += calls - prevDrawA;
		drawCalls[category] += draws - prevDrawB;
		textureBinds[category] += textures - prevDrawC;
		shaderBinds[category] += shaders - prevDrawD;
		prevDrawA = calls;
		prevDrawB = draws;
		prevDrawC = textures;
		prevDrawD = shaders;
	}

	public static void timeGlFinish(final int index, final long elapsed) {
		int category = categoryOf(index);
		cpuNanos[category] += elapsed;
		long before = System.nanoTime();
		try {
			Budget.primaryStore.glFinish();
		} catch (Throwable ignored) {
		}
		long after = System.nanoTime();
		gpuNanos[category] += after - before;
		// Resetting the tick after the finish keeps its wait out of the next section's time.
		lastTickNanos = after;
	}

	public static int frameGlCalls;
	public static final int[] drawCallsSnapshot = new int[3];
	public static final int[] textureBindsSnapshot = new int[3];
	public static final int[] shaderBindsSnapshot = new int[3];
	public static final long[] cpuNanos = new long[3];
	public static final long[] gpuNanos = new long[3];
	public static final long[] cpuSnapshot = new long[3];
	public static final long[] gpuSnapshot = new long[3];
	public static int glCallTotal;
	public static int phase;
	public static boolean active;

	public static void update() {
		long now = System.nanoTime();
		long restNanos = now - lastTickNanos;
		// Time since the last recorded section is charged to section 8, rest.
		pendingNanos[8] += restNanos;
		lastTickNanos = now;
		int current = phase;
		if (current == 1) {
			accumulateStats(8);
			try {
				stats.disable();
			} catch (Throwable ignored) {
			}
			frameGlCalls = glCallTotal;
			for (int index = 0; index < 3; index++) {
				drawCallsSnapshot[index] = drawCalls[index];
				textureBindsSnapshot[index] = textureBinds[index];
				shaderBindsSnapshot[index] = shaderBinds[index];
			}
			hasGlSnapshot = true;
		} else if (current == 2) {
			timeGlFinish(8, restNanos);
			for (int index = 0; index < 3; index++) {
				cpuSnapshot[index] = cpuNanos[index];
				gpuSnapshot[index] = gpuNanos[index];
			}
			hasAloneSnapshot = true;
		}
		// Only phase 0 frames are added to the window sums and counted in frameSamples; phase 1
		// and 2 frames discard their pending times.
		boolean endFrame = phase == 0;
		if (endFrame) {
			for (int index = 0; index < sectionNanos.length; index++) {
				sectionNanos[index] += pendingNanos[index];
				pendingNanos[index] = 0;
			}
			cpuTotalNanos += now - frameStartNanos;
			frameSamples++;
		} else {
			for (int index = 0; index < pendingNanos.length; index++) pendingNanos[index] = 0;
		}
		active = !endFrame;
		phase = 0;
		long ai = aiPassNanos;
		if (ai > aiPassMaxNanos) aiPassMaxNanos = ai;
		Runtime rt = Runtime.getRuntime();
		long heap = rt.totalMemory() - rt.freeMemory();
		// A heap drop of more than 512 KiB since the previous update is counted as one collection.
		if (lastUsedMemory - heap > 512 * 1024) gcCount++;
		lastUsedMemory = heap;
		long windowNanos = now - reportStartNanos;
		if (windowNanos >= 1_000_000_000L) {
			if (reportRequested) {
				long cap = rt.maxMemory();
				// Averages divide by counted frames, at least 1. For example, 120 ms of game time
				// over 60 frames shows 2.0.
				long fade = Math.max(1, frameSamples);
				// Four fixed lines, one more for each snapshot present, and the final ai/gc/heap
				// line.
				var auxLines = new String[4 + (hasGlSnapshot ? 1 : 0) + (hasAloneSnapshot ? 1 : 0) + 1];
				auxLines[0] = "cpu " + (formatMillis(cpuTotalNanos / fade)) + " / frame " + (formatMillis(frameTotalNanos / Math.max(1, frameCount))) + " (max " + (formatMillis(maxFrameNanos)) + ") ms";
				var top = new StringBuilder(96);
				for (int index = 0; index <= 3; index++) {
					if (index > 0) top.append("  ");
					top.append(sectionNames[index]).append(' ').append(formatMillis(sectionNanos[index] / fade));
				}
				auxLines[1] = top.toString();
				var detail = new StringBuilder(96);
				long mapTotal = sectionNanos[6] + sectionNanos[9] + sectionNanos[10] + sectionNanos[11];
				for (int index = 4; index <= 8; index++) {
					if (index > 4) detail.append("  ");
					long value = index == 6 ? mapTotal : sectionNanos[index];
					detail.append(sectionNames[index]).append(' ').append(formatMillis(value / fade));
				}
				auxLines[2] = detail.toString();
				auxLines[3] = "map: terr " + (formatMillis(sectionNanos[6] / fade)) + "  roads " + (formatMillis(sectionNanos[9] / fade)) + "  obj " + (formatMillis(sectionNanos[10] / fade)) + "  shapes " + (formatMillis(sectionNanos[11] / fade));
				int row = 4;
				if (hasGlSnapshot) {
					auxLines[row++] = "gl: map draws " + drawCallsSnapshot[0] + " tex " + textureBindsSnapshot[0] + " | ui draws " + drawCallsSnapshot[1] + " tex " + textureBindsSnapshot[1] + " shd " + shaderBindsSnapshot[1] + " | other " + drawCallsSnapshot[2] + " | calls " + frameGlCalls;
				}
				if (hasAloneSnapshot) {
					auxLines[row++] = "alone: map cpu " + formatMillis(cpuSnapshot[0]) + " gpu " + formatMillis(gpuSnapshot[0]) + " | ui cpu " + formatMillis(cpuSnapshot[1]) + " gpu " + formatMillis(gpuSnapshot[1]) + " | other cpu " + formatMillis(cpuSnapshot[2]) + " gpu " + formatMillis(gpuSnapshot[2]) + " ms";
				}
				// The gc rate uses the real window length. For example, 3 drops over 1.5 s gives
				// round(3e9 / 1.5e9) = 2/s. Heap and cap are shown in MiB.
				auxLines[row] = ArmyPlansScreen.appendUnit(new StringBuilder().append("ai ").append(aiPassMaxNanos / 1_000_000L).append(" ms/pass  gc ").append(Math.round(1e9 * gcCount / windowNanos)).append("/s  heap ").append(heap / 1048576).append("/"), cap / 1048576, " MB");
				lastReport = auxLines;
			}
			reportRequested = false;
			// Every fifth closed window raises both refresh flags.
			if (++reportCounter >= 5) {
				reportCounter = 0;
				refreshMain = true;
				refreshAux = true;
			}
			// Window accumulators restart from zero; the per-category GL, CPU and GPU totals are
			// not cleared here.
			for (int i = 0; i < sectionNanos.length; i++) sectionNanos[i] = 0;
			cpuTotalNanos = 0;
			frameTotalNanos = 0;
			frameCount = 0;
			maxFrameNanos = 0;
			frameSamples = 0;
			gcCount = 0;
			aiPassMaxNanos = 0;
			reportStartNanos = now;
		}
	}

	/** Collection bucket for a section index; unknown indices fold into other. */
	public static int categoryOf(int index) {
		// These are the same four sections summed as map on the report's second line.
		if (index == 6 || index == 9 || index == 10 || index == 11) return 0;
		if (index == 7) return 1;
		return 2;
	}

	public static void recordSection(int index) {
		// Charges the time since the previous tick to this section. In phase 1 it also samples GL
		// counters, and in phase 2 it also times the finish, for the section's category.
		long now = System.nanoTime();
		long delta = now - lastTickNanos;
		pendingNanos[index] += delta;
		lastTickNanos = now;
		int current = phase;
		if (current == 1) {
			accumulateStats(index);
			return;
		}
		if (current == 2) {
			timeGlFinish(index, delta);
		}
	}

	/** Nanoseconds as milliseconds with one decimal, e.g. 12345678L -> "12.3". */
	public static String formatMillis(long nanos) {
		// Rounds to the nearest tenth of a millisecond. For example, 50_000 ns gives 0.5 tenths,
		// which rounds to 1 and prints "0.1".
		long tenths = Math.round(nanos / 100_000.0);
		return tenths / 10 + "." + tenths % 10;
	}
}
