// Painted-map bake: the painted base image over the map, tinted by the terrain splat (red desert,
// green grass, blue forest, alpha mountain; snow where the splat is empty) using each terrain's
// mean colour and a touch of its material texture and the detail texture.
#ifdef GL_ES
precision mediump float;
#endif
varying vec2 v_world;
uniform sampler2D u_base;
uniform sampler2D u_fields;
uniform sampler2D u_splat;
uniform sampler2D u_detail;
uniform sampler2D u_desert;
uniform sampler2D u_grass;
uniform sampler2D u_forest;
uniform sampler2D u_mountain;
uniform sampler2D u_snow;
uniform vec3 u_meanDesert;
uniform vec3 u_meanGrass;
uniform vec3 u_meanForest;
uniform vec3 u_meanMountain;
uniform vec3 u_meanSnow;
uniform vec2 u_mapSize;
uniform vec2 u_offset;
uniform vec4 u_baseSize;
uniform vec4 u_fieldSize;
uniform float u_texel;
uniform float u_cells;
uniform float u_sdfRange;
uniform float u_depthRange;

void main() {
    vec2 uv = (v_world + u_offset) / u_mapSize;
    vec4 base = texture2D(u_base, uv);
    vec4 s = texture2D(u_splat, uv);
    float snow = clamp(1.0 - s.r - s.g - s.b - s.a, 0.0, 1.0);
    vec2 tuv = v_world / (u_cells * 64.0 + 1.0);
    vec3 terrain = s.r * (u_meanDesert + 0.2 * texture2D(u_desert, tuv).rgb)
            + s.g * (u_meanGrass + 0.2 * texture2D(u_grass, tuv).rgb)
            + s.b * (u_meanForest + 0.2 * texture2D(u_forest, tuv).rgb)
            + s.a * (u_meanMountain + 0.2 * texture2D(u_mountain, tuv).rgb)
            + snow * (u_meanSnow + 0.2 * texture2D(u_snow, tuv).rgb);
    float field = texture2D(u_fields, uv).r;
    float detail = texture2D(u_detail, tuv).r;
    vec3 rgb = mix(base.rgb, terrain / 1.2, 0.5) * (0.9 + 0.1 * detail) * (0.95 + 0.05 * field);
    gl_FragColor = vec4(rgb, 1.0);
}
