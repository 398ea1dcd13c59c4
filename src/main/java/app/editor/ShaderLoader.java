/*
 * Builds GLSL fragment programs that draw one owner's territory from two textures: an id texture
 * that records which owner holds each map cell, and a mask texture that is sampled only over cells
 * whose ownership matches the wanted value. The shared GLSL source is assembled from strings, with
 * weightedTap and ringSample emitting repeated tap code into cgsTerritory. rimShaderSource and
 * fillShaderSource each prepend a precision header and append their own main. compileShader pairs
 * either one with a world-space vertex shader, and the setUniform helpers push values by name. Two
 * probes cache device limits in static fields that the static initializer sets to -1.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.IntBuffer;

import app.core.Budget;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.GL20;
import app.core.Budget;

/**
 * Compiles the shared mask-territory shaders and applies their uniforms.
 */
public final class ShaderLoader {

    /**
     * Colour constants in red, green, blue, alpha order, each component from 0 to 1.
     */
    public static final float[] BLACK = {0.0F, 0.0F, 0.0F, 1.0F};
    public static final float[] RED = {1.0F, 0.0F, 0.0F, 1.0F};

    // -- Shaders -------------------------------------------------------------
    //
    // COMMON maps the world-space varying to a mask cell and samples the
    // territory mask for the wanted owner, blending the four nearest owned
    // cells and falling back to a ring search of nearby cells. The FILL shader
    // draws the owned area; the RIM shader draws where owned and other
    // territory meet.

    public static final String commonShaderSource = ""
            + "varying vec2 v_world;\n"
            + "uniform sampler2D u_texture;\n"
            + "uniform sampler2D u_idTexture;\n"
            + "uniform vec2 u_idSize;\n"
            + "uniform vec4 u_maskRect;\n"
            + "uniform vec3 u_owner;\n"
            + "uniform float u_mapHeight;\n"
            + "uniform float u_searchCells;\n"
            + "\n"
            + "vec2 cgsCell() {\n"
            + "    return vec2(v_world.x, u_mapHeight - v_world.y);\n"
            + "}\n"
            + "\n"
            + "bool cgsOutsideMask(vec2 g) {\n"
            + "    float m = u_searchCells + 1.0;\n"
            + "    return g.x < u_maskRect.x - m || g.y < u_maskRect.y - m\n"
            + "        || g.x > u_maskRect.x + u_maskRect.z + m || g.y > u_maskRect.y + u_maskRect.w + m;\n"
            + "}\n"
            + "\n"
            + "float cgsOwnership(vec2 cell, out float unowned) {\n"
            + "    unowned = 0.0;\n"
            + "    if (cell.x < 0.0 || cell.y < 0.0 || cell.x >= u_idSize.x || cell.y >= u_idSize.y) return -1.0;\n"
            + "    vec4 id = texture2D(u_idTexture, (cell + 0.5) / u_idSize);\n"
            + "    if (id.a < 0.5) {\n"
            + "        unowned = 1.0;\n"
            + "        return u_owner.z < 0.5 ? 1.0 : 0.0;\n"
            + "    }\n"
            + "    if (u_owner.z < 0.5) return 0.0;\n"
            + "    float lo = floor(id.r * 255.0 + 0.5);\n"
            + "    float hi = floor(id.g * 255.0 + 0.5);\n"
            + "    return (abs(lo - u_owner.x) < 0.5 && abs(hi - u_owner.y) < 0.5) ? 1.0 : 0.0;\n"
            + "}\n"
            + "\n"
            + "vec4 cgsMaskCell(vec2 cell) {\n"
            + "    vec2 t = cell - u_maskRect.xy;\n"
            + "    if (t.x < 0.0 || t.y < 0.0 || t.x >= u_maskRect.z || t.y >= u_maskRect.w) return vec4(0.0);\n"
            + "    return texture2D(u_texture, (t + 0.5) / u_maskRect.zw);\n"
            + "}\n"
            + "\n"
            + "vec4 cgsTerritory(vec2 g, float want, out float found, out float unownedShare) {\n"
            + "    float u0;\n"
            + "    vec2 inMask = g - u_maskRect.xy;\n"
            + "    if (inMask.x >= 0.5 && inMask.y >= 0.5 && inMask.x < u_maskRect.z - 0.5 && inMask.y < u_maskRect.w - 0.5\n"
            + "            && cgsOwnership(floor(g), u0) == want) {\n"
            + "        vec4 m = texture2D(u_texture, (g - u_maskRect.xy) / u_maskRect.zw);\n"
            + "        vec4 e = min(m, 1.0 - m);\n"
            + "        if (max(max(e.x, e.y), max(e.z, e.w)) < 0.002) {\n"
            + "            found = 1.0;\n"
            + "            unownedShare = u0;\n"
            + "            return m;\n"
            + "        }\n"
            + "    }\n"
            + "    vec2 b = floor(g - 0.5);\n"
            + "    vec2 f = g - 0.5 - b;\n"
            + "    vec4 acc = vec4(0.0);\n"
            + "    float wsum = 0.0;\n"
            + "    float un = 0.0;\n"
            + "    float u = 0.0;\n"
            + "    float w = 0.0;\n"
            + "    vec2 q = b;\n"
            + weightedTap("0.0", "0.0", "(1.0 - f.x) * (1.0 - f.y)")
            + weightedTap("1.0", "0.0", "f.x * (1.0 - f.y)")
            + weightedTap("0.0", "1.0", "(1.0 - f.x) * f.y")
            + weightedTap("1.0", "1.0", "f.x * f.y")
            + "    if (wsum > 0.0001) {\n"
            + "        found = 1.0;\n"
            + "        unownedShare = un / wsum;\n"
            + "        return acc / wsum;\n"
            + "    }\n"
            + "    vec2 c = floor(g);\n"
            + "    for (int i = 1; i <= 8; i++) {\n"
            + "        float r = float(i);\n"
            + "        if (r > u_searchCells) break;\n"
            + "        float d = max(1.0, floor(r * 0.7071 + 0.5));\n"
            + "        vec4 hit = vec4(0.0);\n"
            + "        float n = 0.0;\n"
            + "        un = 0.0;\n"
            + ringSample("r", "0.0")
            + ringSample("-r", "0.0")
            + ringSample("0.0", "r")
            + ringSample("0.0", "-r")
            + ringSample("d", "d")
            + ringSample("d", "-d")
            + ringSample("-d", "d")
            + ringSample("-d", "-d")
            + "        if (n > 0.0) {\n"
            + "            found = 1.0;\n"
            + "            unownedShare = un / n;\n"
            + "            return hit / n;\n"
            + "        }\n"
            + "    }\n"
            + "    found = 0.0;\n"
            + "    unownedShare = 0.0;\n"
            + "    return vec4(0.0);\n"
            + "}\n";

    /**
     * The header picks highp when the fragment stage offers it and otherwise mediump. main samples
     * the territory twice: want 1.0 matches cells of the u_owner id, whose low and high bytes are
     * compared against the id texture's red and green channels after rounding (red 0.2 gives
     * floor(51.0 + 0.5) = 51). Want 0.0 matches every other in-bounds cell, and u2 is the unowned
     * share among them. Rim alpha peaks where mine is strong and other weak, or where other is
     * strong, partly unowned and mine weak; below 0.004 the fragment is discarded.
     */
    public static final String rimShaderSource = "#ifdef GL_ES\n#extension GL_OES_standard_derivatives : enable\n#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n#endif\n" + "" + commonShaderSource
            + "uniform vec4 u_rimColor;\n"
            + "uniform vec4 u_maskWeights;\n"
            + "void main() {\n"
            + "    vec2 g = cgsCell();\n"
            + "    float f1; float u1; float f2; float u2;\n"
            + "    float mine = clamp(dot(cgsTerritory(g, 1.0, f1, u1), u_maskWeights), 0.0, 1.0);\n"
            + "    float other = clamp(dot(cgsTerritory(g, 0.0, f2, u2), u_maskWeights), 0.0, 1.0);\n"
            + "    float m = smoothstep(0.3, 0.7, mine) * f1;\n"
            + "    float o = smoothstep(0.3, 0.7, other);\n"
            + "    float a = f2 * max(m * (1.0 - o), (1.0 - m) * o * u2);\n"
            + "    if (a < 0.004) discard;\n"
            + "    gl_FragColor = vec4(u_rimColor.rgb, u_rimColor.a * a);\n"
            + "}\n";

    /**
     * With u_stencilOnly above 0.5 every fragment writes transparent black and skips all sampling.
     * Otherwise fragments farther than u_searchCells + 1 cells outside u_maskRect are discarded.
     * The mask alpha is then thresholded at 0.5 with a band of 0.75 times its screen-space rate of
     * change from fwidth, which is why the header enables GL_OES_standard_derivatives.
     */
    public static final String fillShaderSource = "#ifdef GL_ES\n#extension GL_OES_standard_derivatives : enable\n#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n#endif\n" + "" + commonShaderSource
            + "uniform vec4 u_color;\n"
            + "uniform float u_stencilOnly;\n"
            + "void main() {\n"
            + "    if (u_stencilOnly > 0.5) {\n"
            + "        gl_FragColor = vec4(0.0);\n"
            + "        return;\n"
            + "    }\n"
            + "    vec2 g = cgsCell();\n"
            + "    if (cgsOutsideMask(g)) discard;\n"
            + "    float found;\n"
            + "    float unowned;\n"
            + "    float c = cgsTerritory(g, 1.0, found, unowned).a;\n"
            + "    float aa = max(fwidth(c), 0.0001) * 0.75;\n"
            + "    gl_FragColor = vec4(u_color.rgb, u_color.a * smoothstep(0.5 - aa, 0.5 + aa, c));\n"
            + "}\n";

    // -1 until probed, then 1 if high-precision fragment floats are available, else 0.
    public static int highPrecisionSupport;
    // Cached maximum texture size; not positive until it has been queried.
    public static int maxTextureSizeCache;

    /**
     * Emits one of the four bilinear taps in cgsTerritory and relies on that function's locals q,
     * b, w, u, want, acc, wsum and un being in scope. Example: g = (10.3, 4.8) gives b = (9, 4)
     * and f = (0.8, 0.3), so the weights are 0.14, 0.56, 0.06 and 0.24. A tap whose ownership
     * differs from want, including an off-map cell where cgsOwnership returns -1, adds nothing,
     * and the sum is renormalised by wsum.
     */
    public static String weightedTap(String x, String y, String weight) {
        return "    q = b + vec2(" + x + ", " + y + ");\n"
                + "    w = " + weight + ";\n"
                + "    if (cgsOwnership(q, u) == want) { acc += w * cgsMaskCell(q); wsum += w; un += w * u; }\n";
    }

    /**
     * Emits one of eight ring probes around c, the cell holding g, using that loop's hit, n, un
     * and r or d. The diagonal offset d is r times 0.7071 rounded, at least 1, so r = 3 probes (2,
     * 2) rather than (3, 3). The constant bound of 8 means u_searchCells above 8 widens nothing.
     */
    public static String ringSample(String dx, String dy) {
        return "        q = c + vec2(" + dx + ", " + dy + ");\n"
                + "        if (cgsOwnership(q, u) == want) { hit += cgsMaskCell(q); n += 1.0; un += u; }\n";
    }

    // Builds a 4x4 kernel sampling snippet over the owned-cell taps; the
    // result is not used. Also resets the probe caches.
    static {
        String[] axis = {"x", "y", "z", "w"};
        StringBuilder kernel = new StringBuilder();
        kernel.append("        vec4 kbx = vec4(cgsKb(0.0, f.x), cgsKb(1.0, f.x), cgsKb(2.0, f.x), cgsKb(3.0, f.x));\n");
        kernel.append("        vec4 kby = vec4(cgsKb(0.0, f.y), cgsKb(1.0, f.y), cgsKb(2.0, f.y), cgsKb(3.0, f.y));\n");
        kernel.append("        vec4 kxx = vec4(1.0 - f.x, 1.0, 1.0, f.x);\n");
        kernel.append("        vec4 kxy = vec4(1.0 - f.y, 1.0, 1.0, f.y);\n");
        kernel.append("        vec4 khx = vec4(0.0, 1.0 - f.x, f.x, 0.0);\n");
        kernel.append("        vec4 khy = vec4(0.0, 1.0 - f.y, f.y, 0.0);\n");
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                kernel.append("        q = b + vec2(").append(col).append(".0, ").append(row).append(".0);\n");
                kernel.append("        if (cgsOwnership(q, u) > 0.5) {\n");
                kernel.append("            m = cgsMaskCell(q);\n");
                kernel.append("            wt = kbx.").append(axis[col]).append(" * kby.").append(axis[row]).append(";\n");
                kernel.append("            sb += wt * m.a;\n");
                kernel.append("            nb += wt;\n");
                kernel.append("            wt = kxx.").append(axis[col]).append(" * kxy.").append(axis[row]).append(";\n");
                kernel.append("            srgb += wt * m.rgb;\n");
                kernel.append("            sa += wt * m.a;\n");
                kernel.append("            wt = khx.").append(axis[col]).append(" * khy.").append(axis[row]).append(";\n");
                kernel.append("            sh += wt * m.a;\n");
                kernel.append("            nh += wt;\n");
                kernel.append("            cnt += 1.0;\n");
                kernel.append("        }\n");
            }
        }
        // highPrecisionSupport must start at -1 because 0 already means unsupported.
        // maxTextureSizeCache only needs to be non-positive to force a query.
        highPrecisionSupport = -1;
        maxTextureSizeCache = -1;
    }

    // Pairs the world-space vertex shader with the given fragment source;
    // logs the compile log and returns null when compilation fails.
    public static ShaderProgram compileShader(String label, String fragmentSource) {
        // The vertex shader copies a_position.xy into v_world unchanged, so meshes must be given
        // in world units for cgsCell and u_maskRect to line up.
        ShaderProgram shader = new ShaderProgram(
                "attribute vec4 a_position;\n"
                        + "uniform mat4 u_projTrans;\n"
                        + "varying vec2 v_world;\n"
                        + "void main() {\n"
                        + "    v_world = a_position.xy;\n"
                        + "    gl_Position = u_projTrans * a_position;\n"
                        + "}\n",
                fragmentSource);
        // Callers must handle the null return, since a failed program is disposed here and never
        // handed out.
        if (!shader.isCompiled()) {
            // Without a platform config the compile log is dropped silently.
            com.badlogic.gdx.backends.android.b_2 app = AppSupport.platformConfig;
            if (app != null) {
                app.error("TerritoryMask", label + " shader failed:\n" + shader.getLog());
            }
            shader.dispose();
            return null;
        }
        return shader;
    }

    // Desktop is assumed to support high precision; on Android and iOS the
    // fragment shader's high-float precision is queried.
    public static boolean supportsHighPrecisionFloat() {
        // A probed state of 0 or 1 is returned without touching GL again.
        int state = highPrecisionSupport;
        if (state >= 0) {
            return state == 1;
        }
        com.badlogic.gdx.backends.android.b_2 app;
        try {
            app = AppSupport.platformConfig;
        } catch (Throwable ignored) {
            // If reading the platform config throws, support is assumed and cached as 1.
            highPrecisionSupport = 1;
            return true;
        }
        int supported = 1;
        try {
            // type is Android exactly when the platform config is non-null, so the precision query
            // runs only then.
            Application.ApplicationType type = app != null ? Application.ApplicationType.Android : null;
            if (type == Application.ApplicationType.Android || type == Application.ApplicationType.iOS) {
                IntBuffer range = BufferUtils.newIntBuffer(2);
                IntBuffer precision = BufferUtils.newIntBuffer(1);
                // GL_FRAGMENT_SHADER, GL_HIGH_FLOAT
                AppSupport.primaryStore.glGetShaderPrecisionFormat(35632, 36338, range, precision);
                // 35632 and 36338 are the fragment-shader and high-float enums. A precision of 0
                // bits is reported when highp is unsupported, which caches 0.
                supported = precision.get(0) > 0 ? 1 : 0;
            }
        } catch (Throwable ignored) {
        }
        // A throwing query leaves supported at 1, so failures are cached as support.
        highPrecisionSupport = supported;
        return supported != 0;
    }

    // -- Uniforms ------------------------------------------------------------

    public static void setUniformFloat(ShaderProgram program, String name, float value) {
        // A uniform that is absent from the program gives a negative location and makes the call a
        // no-op, so the shared helpers can be used with either shader. The same holds for the vec3
        // and vec4 variants below.
        int location = program.fetchUniformLocation(name, false);
        if (location >= 0) {
            GL20 gl = Budget.secondaryStore;
            program.bind();
            gl.glUniform1f(location, value);
        }
    }

    public static void setUniformVec3(ShaderProgram program, String name, float x, float y, float z) {
        int location = program.fetchUniformLocation(name, false);
        if (location >= 0) {
            GL20 gl = Budget.secondaryStore;
            program.bind();
            gl.glUniform3f(location, x, y, z);
        }
    }

    public static void setUniformVec4(ShaderProgram program, String name, float x, float y, float z, float w) {
        int location = program.fetchUniformLocation(name, false);
        if (location >= 0) {
            GL20 gl = Budget.secondaryStore;
            program.bind();
            gl.glUniform4f(location, x, y, z, w);
        }
    }

    // Maximum texture size, capped at 8192; mobile platforms use 2048.
    public static int maxTextureSize() {
        // Only a positive cached value is trusted; -1 or 0 triggers a fresh probe.
        int cached = maxTextureSizeCache;
        if (cached > 0) return cached;
        int result = 2048;
        com.badlogic.gdx.backends.android.b_2 app;
        try {
            app = AppSupport.platformConfig;
        } catch (Throwable ignored) {
            // A throwing config read returns 2048 without caching, so the next call probes again.
            return result;
        }
        try {
            // Because type is Android whenever a platform config exists, the GL query runs only
            // when the config is null, and the Android case keeps 2048.
            Application.ApplicationType type = app != null ? Application.ApplicationType.Android : null;
            if (type != Application.ApplicationType.Android && type != Application.ApplicationType.iOS) {
                IntBuffer max = BufferUtils.newIntBuffer(16);
                // GL_MAX_TEXTURE_SIZE
                AppSupport.primaryStore.glGetIntegerv(3379, max);
                int reported = max.get(0);
                // A report of 16384 gives 8192, 4096 stays 4096, and 0 or a negative report keeps
                // 2048.
                if (reported > 0) result = Math.min(8192, reported);
            }
            // The result is cached inside the try, so a query that throws returns 2048 uncached
            // and is retried on the next call.
            maxTextureSizeCache = result;
        } catch (Throwable ignored) {
        }
        return result;
    }
}
