/*
 * Adapter (outside code): libGDX's GlyphLayout under the shrunk name d_2 that the game's code uses;
 * each one-letter member forwards to the real GlyphLayout member.
 */
package com.badlogic.gdx.graphics.g2d;

public class d_2 extends GlyphLayout {
}
