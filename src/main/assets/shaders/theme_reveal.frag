// Theme switch: the snapshot of the old theme stays outside a circle of u_radius around u_center
// (in units of the largest radius, u_scale maps texture coordinates to them) with a soft u_edge.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec2 u_scale;
uniform vec2 u_center;
uniform float u_radius;
uniform float u_edge;

void main() {
    vec4 c = v_color * texture2D(u_texture, v_texCoords);
    vec2 p = vec2(v_texCoords.x, 1.0 - v_texCoords.y) * u_scale;
    float inside = 1.0 - smoothstep(u_radius - u_edge, u_radius, distance(p, u_center));
    gl_FragColor = vec4(c.rgb, c.a * (1.0 - inside));
}
