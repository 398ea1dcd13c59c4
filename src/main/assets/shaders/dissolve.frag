// Age silhouette cross-dissolve: pixels appear along u_direction as u_progress goes from 0 to 1.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_progress;
uniform float u_direction;

void main() {
    vec4 c = v_color * texture2D(u_texture, v_texCoords);
    float t = u_direction < 0.0 ? 1.0 - v_texCoords.x : v_texCoords.x;
    c.a *= smoothstep(t - 0.1, t, u_progress * 1.1);
    gl_FragColor = c;
}
