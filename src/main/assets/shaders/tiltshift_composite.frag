// Tilt-shift: the frame blurred away from a horizontal focus band, with saturation, contrast and
// vignette, mixed over the sharp frame by u_blendAlpha (blur only when u_blurOnly is 1).
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_focusPosition;
uniform float u_focusArea;
uniform float u_blurAmount;
uniform vec2 u_resolution;
uniform float u_saturation;
uniform float u_contrast;
uniform float u_vignetteStrength;
uniform float u_blendAlpha;
uniform float u_blurOnly;

void main() {
    vec4 sharp = texture2D(u_texture, v_texCoords);
    float away = smoothstep(u_focusArea, u_focusArea * 3.0, abs(v_texCoords.y - u_focusPosition));
    vec2 step2 = u_blurAmount * away / u_resolution;
    vec3 blur = (texture2D(u_texture, v_texCoords + vec2(step2.x, 0.0)).rgb
            + texture2D(u_texture, v_texCoords - vec2(step2.x, 0.0)).rgb
            + texture2D(u_texture, v_texCoords + vec2(0.0, step2.y)).rgb
            + texture2D(u_texture, v_texCoords - vec2(0.0, step2.y)).rgb) * 0.25;
    vec3 graded = blur;
    if (u_blurOnly < 0.5) {
        float grey = dot(graded, vec3(0.299, 0.587, 0.114));
        graded = mix(vec3(grey), graded, u_saturation);
        graded = (graded - 0.5) * u_contrast + 0.5;
        graded *= 1.0 - u_vignetteStrength * 0.5 * length(v_texCoords - 0.5);
    }
    gl_FragColor = vec4(mix(sharp.rgb, clamp(graded, 0.0, 1.0), u_blendAlpha), 1.0);
}
