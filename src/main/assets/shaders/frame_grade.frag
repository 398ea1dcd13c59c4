// Frame grade: the captured frame with contrast raised by u_strength.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_strength;

void main() {
    vec4 c = texture2D(u_texture, v_texCoords);
    vec3 graded = clamp((c.rgb - 0.5) * (1.0 + 0.2 * u_strength) + 0.5, 0.0, 1.0);
    gl_FragColor = vec4(graded, 1.0) * v_color;
}
