// Splash logo: the logo texture revealed from left to right by u_reveal, a light band while
// u_shine is in 0..1 and a soft pulse from u_glow.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_reveal;
uniform float u_shine;
uniform float u_glow;
uniform float u_aspect;

void main() {
    vec4 c = v_color * texture2D(u_texture, v_texCoords);
    c.a *= smoothstep(v_texCoords.x - 0.1, v_texCoords.x, u_reveal);
    float band = u_shine < 0.0 ? 0.0 : 1.0 - smoothstep(0.0, 0.15, abs(v_texCoords.x * u_aspect - u_shine * (u_aspect + 0.3)));
    c.rgb += (band * 0.5 + u_glow * 0.15) * c.a;
    gl_FragColor = c;
}
