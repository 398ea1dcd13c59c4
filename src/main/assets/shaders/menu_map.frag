// Title-menu world map: the map texture; the country under the pointer (u_hover), the player's
// country (u_player) and the revealed country (u_mask, when u_maskOn is 1) are read from the owner
// mask in u_owner and brightened. u_paintAll brightens every country during the dissolve.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform sampler2D u_owner;
uniform vec2 u_texel;
uniform vec3 u_hover;
uniform vec3 u_player;
uniform vec3 u_mask;
uniform float u_maskOn;
uniform float u_paintAll;
uniform float u_time;

float same(vec3 a, vec3 b) {
    return step(length(a - b), 0.02);
}

void main() {
    vec4 c = v_color * texture2D(u_texture, v_texCoords);
    vec3 owner = texture2D(u_owner, v_texCoords).rgb;
    float lit = max(same(owner, u_hover), same(owner, u_player));
    lit = max(lit, same(owner, u_mask) * u_maskOn);
    lit = max(lit, u_paintAll * step(0.01, length(owner)));
    c.rgb = mix(c.rgb, owner, 0.35 * lit * (0.85 + 0.15 * sin(u_time * 2.0)));
    gl_FragColor = c;
}
