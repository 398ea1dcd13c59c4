// Epoch orb: the orb texture filled from the bottom up to u_fillLevel with u_liquidColor; the
// surface sways with u_sway over u_time.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_fillLevel;
uniform vec3 u_liquidColor;
uniform float u_time;
uniform float u_sway;

void main() {
    vec4 c = v_color * texture2D(u_texture, v_texCoords);
    float surface = u_fillLevel + 0.03 * u_sway * sin(u_time * 3.0 + v_texCoords.x * 6.0);
    float filled = step(1.0 - v_texCoords.y, surface);
    c.rgb = mix(c.rgb, u_liquidColor, filled * 0.8);
    gl_FragColor = c;
}
