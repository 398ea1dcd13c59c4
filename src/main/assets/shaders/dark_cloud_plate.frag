// Patch-notes plate: the batch colour darkened slightly toward the bottom, with a slow shimmer.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_time;
uniform vec2 u_resolution;

void main() {
    vec4 c = v_color * texture2D(u_texture, v_texCoords);
    float shade = 0.85 + 0.15 * v_texCoords.y + 0.03 * sin(u_time + v_texCoords.x * 6.0);
    gl_FragColor = vec4(c.rgb * shade, c.a);
}
