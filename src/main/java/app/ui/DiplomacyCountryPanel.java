/*
 * Draws a centred modal card for one country that fades in and out, with a dimmed backdrop, a
 * skull icon beside a title, a wrapped name, a red subtitle and one button. The caller sets
 * country, the four strings, visible and pressed; render reads them and draws nothing while the
 * card is hidden and the fader has stopped. Each frame, render recomputes the panel and button
 * rectangles from the screen size and the wrapped name height, then draws inside fader.begin/end.
 * Each of the five content blocks is drawn between a scissor.applyPulse call with its own index (0
 * to 4) and a matching restorePulse.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Layout;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.CityEventTask;
import app.editor.UiDraw;
import app.effects.PulseEffect;
import app.effects.Transition;
import app.util.Numbers;
import ru.nortarex.david.cgs.game.CountryState;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class DiplomacyCountryPanel {

	/**
	 * Rewritten on every render call from the current screen size, so they always hold the
	 * geometry of the most recently drawn frame.
	 */
	public int panelX, panelY, panelWidth, panelHeight, buttonX, buttonY, buttonWidth, buttonHeight;
	public CityEventTask skin;
	public CountryState country;
	public static final Color DARK_BROWN = new Color(0.12f, 0.08f, 0.05f, 1f);
	public static final Color GOLD_BORDER = new Color(0.7f, 0.5f, 0.2f, 1f);
	public static final Color BUTTON_BROWN = new Color(0.4f, 0.2f, 0.1f, 1f);
	public static final Color RED_ACCENT = new Color(1f, 0.4f, 0.4f, 1f);
	/**
	 * While false but the fader is still running, render keeps drawing so the card can fade out,
	 * but the button no longer shows a hover state.
	 */
	public boolean visible;
	public final Transition fader;
	public final PulseEffect scissor;
	public boolean pressed;
	/**
	 * Scratch colours reused and overwritten on every frame instead of allocating new Color
	 * objects while drawing.
	 */
	public final Color labelColor;
	public final Color buttonColor;
	public final Color textColor;
	public String titleText;
	public String nameText;
	public String subtitleText;
	public String buttonText;

	public DiplomacyCountryPanel() {
		visible = false;
		fader = new Transition();
		scissor = new PulseEffect();
		pressed = false;
		labelColor = new Color();
		buttonColor = new Color();
		textColor = new Color();
		titleText = "";
		nameText = "";
		subtitleText = "";
		buttonText = "";
	}

	public final void render(SpriteBatch batch) {
		// A null country hides the card even when visible is true.
		if ((!visible && !fader.isRunning()) || country == null) {
			return;
		}
		int screenW = AppSupport.graphics.getWidth();
		int screenH = AppSupport.graphics.getHeight();
		// The backdrop darkens with the fade; at progress 0.5 its alpha is 0.5 * 0.75 = 0.375.
		batch.setColor(0f, 0f, 0f, fader.progress() * 0.75f);
		ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, screenW, screenH);
		batch.setColor(Color.WHITE);
		// Width is scale(440) bounded by the clamp against the screen width, and the name wraps to
		// that width minus scale(60) of side padding.
		panelWidth = Numbers.clamp(40, screenW, UiDraw.scale(440));
		int textWidth = panelWidth - UiDraw.scale(60);
		UiDraw.font.getData().setScale(1f, 1f);
		// Lays out the name once only to measure its wrapped height; the panel grows by that
		// height so long names stay inside the card.
		UiDraw.glyphLayout.setText(UiDraw.font, nameText, Color.WHITE, textWidth, 1, true);
		float textHeight = UiDraw.glyphLayout.height;
		panelHeight = UiDraw.scale(220) + (int) textHeight;
		// Centres the card, for example (1280 - 440) / 2 = 420 on a 1280-pixel-wide screen.
		panelX = (screenW - panelWidth) / 2;
		panelY = (screenH - panelHeight) / 2;
		buttonWidth = UiDraw.scale(280);
		buttonHeight = UiDraw.scale(44);
		buttonX = Layout.place(panelWidth, buttonWidth, 2, panelX);
		// Anchors the button to the bottom edge with a scale(20) margin, so it moves down as the
		// name adds height.
		buttonY = panelY + panelHeight - buttonHeight - UiDraw.scale(20);
		// Every begin is paired with fader.end in the outer finally, and the inner finally calls
		// fader.finish, so the batch state is restored even if drawing throws.
		fader.begin(batch);

		try {
			fader.draw(batch, panelX, panelY, panelWidth, panelHeight);

			try {
				batch.setColor(1f, 1f, 1f, 1f);
				UiDraw.drawPanel(batch, panelX, panelY, panelWidth, panelHeight, DARK_BROWN, GOLD_BORDER,
						UiDraw.scale(6));
				batch.setColor(0.4f, 0.2f, 0f, 0.5f);
				ImageManager.getImage(ImageAssets.gradientFull3).drawAtSize(batch, panelX + UiDraw.scale(6),
						panelY + UiDraw.scale(6), panelWidth - UiDraw.scale(12), panelHeight - UiDraw.scale(12));
				int headerHeight = UiDraw.scale(6);
				labelColor.set(0.8f, 0.6f, 0.1f, 1f);
				batch.setColor(labelColor);
				ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, panelX + UiDraw.scale(6),
						panelY + UiDraw.scale(6), panelWidth - UiDraw.scale(12), headerHeight);
				batch.setColor(Color.WHITE);
				int localX = panelX + UiDraw.scale(30);
				int cursorY = panelY + UiDraw.scale(30) + headerHeight;
				int localY = cursorY;
				UiDraw.titleFont.getData().setScale(1f, 1f);
				UiDraw.glyphLayout.setText(UiDraw.titleFont, titleText);
				int titleWidth = (int) UiDraw.glyphLayout.width;
				int iconSize = UiDraw.scale(36);
				// The icon, a scale(12) gap and the title are measured together so the whole row
				// can be centred in the panel.
				int rowWidth = iconSize + UiDraw.scale(12) + titleWidth;
				int rowX = panelX + (panelWidth - rowWidth) / 2;
				scissor.applyPulse(batch, 0);

				try {
					batch.setColor(UiDraw.tintOf(ImageAssets.skullIcon, UiDraw.defaultTint, 1f));
					// vertically centre the icon on the title's cap height
					int round = Math.round((UiDraw.titleFont.getCapHeight() - iconSize) / 2f);
					// With a cap height of 20 and an icon size of 36, the offset is round(-8) =
					// -8, so the icon starts 8 pixels above the title's y.
					ImageManager.getImage(ImageAssets.skullIcon).drawAtSize(batch, rowX, localY + round, iconSize,
							iconSize);
					batch.setColor(Color.WHITE);
				} finally {
					scissor.restorePulse(batch);
				}

				scissor.applyPulse(batch, 1);

				try {
					labelColor.set(0.9f, 0.7f, 0.2f, 1f);
					String title = titleText;
					// The title starts after the icon and the scale(12) gap, matching the rowWidth
					// used for centring.
					UiDraw.drawText(rowX + iconSize + UiDraw.scale(12), localY, labelColor, batch, title);
				} finally {
					scissor.restorePulse(batch);
				}

				scissor.applyPulse(batch, 2);
				localY += UiDraw.scale(40);

				try {
					batch.setColor(0.5f, 0.3f, 0.1f, 1f);
					// Draws a scale(2)-high divider line under the title row, across the text
					// width.
					ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, localX, localY, textWidth,
							UiDraw.scale(2));
					localY += UiDraw.scale(16);
					UiDraw.font.getData().setScale(1f, 1f);
					// The shared glyphLayout was overwritten by the title measurement, so the name
					// has to be laid out again before it can be drawn.
					UiDraw.glyphLayout.setText(UiDraw.font, nameText, Color.WHITE, textWidth, 1, true);
					UiDraw.font.draw(batch, UiDraw.glyphLayout, localX, localY);
				} finally {
					scissor.restorePulse(batch);
				}

				scissor.applyPulse(batch, 3);
				// Moves past the name using the height measured before drawing began, plus a
				// scale(20) gap.
				localY += (int) textHeight + UiDraw.scale(20);

				try {
					// The subtitle uses a font scale of 1.1 on the shared font, which is set back
					// to 1 after drawing so later text is not enlarged.
					UiDraw.font.getData().setScale(1.1f, 1.1f);
					UiDraw.glyphLayout.setText(UiDraw.font, subtitleText);
					labelColor.set(RED_ACCENT.r, RED_ACCENT.g, RED_ACCENT.b, 1f);
					String subtitle = subtitleText;
					UiDraw.drawCentered(panelX + panelWidth / 2, localY, labelColor, batch, subtitle);
					UiDraw.font.getData().setScale(1f, 1f);
				} finally {
					scissor.restorePulse(batch);
				}

				scissor.applyPulse(batch, 4);

				try {
					// While pressed, the button and its label are drawn 2 pixels lower to look
					// pushed in.
					int pressOffset = pressed ? 2 : 0;
					int mouseX = AppSupport.inputHandler.getX();
					int mouseY = AppSupport.inputHandler.getY();
					boolean hovered;
					// The bounds test is inclusive on all four edges, and a pressed button or a
					// fading-out card never shows the hover colour.
					if (visible && mouseX >= buttonX && mouseX <= buttonX + buttonWidth && mouseY >= buttonY
							&& mouseY <= buttonY + buttonHeight && !pressed) {
						hovered = true;
					} else {
						hovered = false;
					}

					// fill is the same object as buttonColor, so setting it changes the colour
					// passed to drawPanel below.
					Color fill = buttonColor;
					if (hovered) {
						fill.set(0.9f, 0.6f, 0.25f, 1f);
					} else {
						fill.set(0.8f, 0.5f, 0.15f, 1f);
					}

					UiDraw.drawPanel(batch, buttonX, buttonY + pressOffset, buttonWidth, buttonHeight, buttonColor,
							BUTTON_BROWN, UiDraw.scale(4));
					UiDraw.font.getData().setScale(1f, 1f);
					UiDraw.glyphLayout.setText(UiDraw.font, buttonText);
					int labelWidth = (int) UiDraw.glyphLayout.width;
					int labelHeight = (int) UiDraw.glyphLayout.height;
					// Centres the label in the button; a 100-pixel label in a 280-pixel button
					// starts 90 pixels in.
					int labelX = buttonX + (buttonWidth - labelWidth) / 2;
					int labelY = buttonY + (buttonHeight - labelHeight) / 2;
					textColor.set(1f, 1f, 1f, 1f);
					UiDraw.drawButtonText(labelX, labelY + pressOffset, textColor, batch, buttonText);
				} finally {
					scissor.restorePulse(batch);
				}
			} finally {
				fader.finish(batch);
			}
		} finally {
			fader.end(batch);
		}

		// Leaves the batch tinted white for whatever is drawn after the card.
		batch.setColor(Color.WHITE);
	}
}
