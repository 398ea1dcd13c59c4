// Painted-map bake: a_position is the tile quad in clip space, a_world its map coordinates.
attribute vec2 a_position;
attribute vec2 a_world;
varying vec2 v_world;

void main() {
    v_world = a_world;
    gl_Position = vec4(a_position, 0.0, 1.0);
}
