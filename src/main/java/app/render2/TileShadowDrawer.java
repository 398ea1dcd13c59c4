/*
 * Draws a repeating dot pattern over the visible area using one 16 by 16 texture. The texture is
 * built on the first call and kept in a static field. Each call derives a start offset from the
 * tile sizes, then passes the texture to the batch once per 256-unit grid cell.
 */
package app.render2;

import com.badlogic.gdx.graphics.Pixmap;

import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.glutils.PixmapTextureData;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class TileShadowDrawer {

	public static Texture shadowSprite;

	/** drawShadowTiles under the title menu's name: screen size, offsets and alpha. */
	public static void draw(SpriteBatch batch, int width, int height, float offsetX, float offsetY, float alpha) {
		drawShadowTiles(batch, width, height, offsetX, offsetY, alpha);
	}

	public static void drawShadowTiles(
			SpriteBatch batch,
			int numVisibleTilesX,
			int numVisibleTilesY,
			float scaledTileSize,
			float tileSize,
			float viewScale) {
		int shadowSpriteSize = 16;
		int offsetX = (int) (scaledTileSize * 0.8f) % shadowSpriteSize;
		int offsetY = (int) (0.8f * tileSize) % shadowSpriteSize;

		// A positive remainder moves down by 16 so the grid starts at or before zero. For example,
		// scaledTileSize 50 gives (int) 40 % 16 = 8, which becomes -8. X uses scaledTileSize while
		// Y uses tileSize.
		if (offsetX > 0) offsetX -= shadowSpriteSize;
		if (offsetY > 0) offsetY -= shadowSpriteSize;

		if (shadowSprite == null) {
			// Lazily builds a transparent 16x16 sprite with a 2x2 white dot.
			Pixmap pixmap = new Pixmap(shadowSpriteSize, shadowSpriteSize, Pixmap.Format.RGBA8888);
			pixmap.setBlending(Pixmap.Blending.None);
			pixmap.setColor(0,0,0,0);
			pixmap.fill();
			pixmap.setColor(Color.WHITE);
			pixmap.fillRectangle(0, 0, 2, 2);
			shadowSprite = new Texture(new PixmapTextureData(pixmap, null, false, false, true));
			shadowSprite.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
			shadowSprite.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
		}
		batch.setColor(0.75f, 0.7f, 0.63f, 0.2f * viewScale);
		for (int y = offsetY; y < numVisibleTilesY; y += 256) {
			for (int x = offsetX; x < numVisibleTilesX; x += 256) {
				batch.draw(shadowSprite, x, y, 256f, 256f, 0f, 0f, 16f, 16f);
			}
		}
		batch.setColor(Color.WHITE);
	}
}
