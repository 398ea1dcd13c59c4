/*
 * Draws a modal detail card for the entry at selectedIndex, with a header, a wrapped name, two
 * status lines and one button, fading in and out. render dims the screen, recomputes the card and
 * button rectangles from the screen size and the wrapped name height, and stores them in the
 * public fields. It then calls drawContents between fader.begin and fader.end. drawContents draws
 * four blocks, each between a scissor.applyPulse call with indexes 0 to 3 and its matching
 * restorePulse.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Layout;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.UiDraw;
import app.effects.PulseEffect;
import app.effects.Transition;
import app.util.Numbers;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class DiplomacyDetailPanel {

	/**
	 * Recomputed on every render call, so they hold the geometry of the last frame drawn.
	 */
	public int panelX, panelY, panelWidth, panelHeight, buttonX, buttonY, buttonWidth, buttonHeight;
	public boolean visible;
	/**
	 * -1 means nothing is selected, and render then draws nothing even while visible is true.
	 */
	public int selectedIndex;
	public final Transition fader;
	public final PulseEffect scissor;
	public boolean pressed;
	/**
	 * Scratch colours overwritten while drawing, so no Color objects are allocated per frame.
	 */
	public final Color titleColor;
	public final Color bodyColor;
	public final Color warColor;
	public final Color peaceColor;
	public final Color allyColor;
	public final Color tintColor;
	public String headerText;
	public String nameText;
	public String statusText;
	public String actionText;
	public String footerText;

	public DiplomacyDetailPanel() {
		visible = false;
		selectedIndex = -1;
		fader = new Transition();
		scissor = new PulseEffect();
		pressed = false;
		titleColor = new Color();
		bodyColor = new Color();
		warColor = new Color();
		peaceColor = new Color();
		allyColor = new Color();
		tintColor = new Color();
		headerText = "";
		nameText = "";
		statusText = "";
		actionText = "";
		footerText = "";
	}

	public final void render(SpriteBatch batch) {
		// A running fader keeps the card drawn after visible turns false, so it can fade out.
		if ((!visible && !fader.isRunning()) || selectedIndex < 0) {
			return;
		}
		int screenW = AppSupport.graphics.getWidth();
		int screenH = AppSupport.graphics.getHeight();
		// The backdrop alpha follows the fade, up to half opacity at full progress.
		batch.setColor(0f, 0f, 0f, fader.progress() * 0.5f);
		ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, screenW, screenH);
		panelWidth = Numbers.clamp(40, screenW, UiDraw.scale(380));
		int textWidth = panelWidth - UiDraw.scale(40);
		UiDraw.font.getData().setScale(1f, 1f);
		// The name is laid out here only to measure its wrapped height, which becomes extra card
		// height and is passed on to drawContents.
		UiDraw.glyphLayout.setText(UiDraw.font, nameText, Color.WHITE, textWidth, 1, true);
		float textHeight = UiDraw.glyphLayout.height;
		panelHeight = UiDraw.scale(220) + (int) textHeight;
		// Centres the card; on a 1280-pixel-wide screen with a 380-pixel card, panelX is (1280 -
		// 380) / 2 = 450.
		panelX = (screenW - panelWidth) / 2;
		panelY = (screenH - panelHeight) / 2;
		buttonWidth = UiDraw.scale(200);
		buttonHeight = UiDraw.scale(40);
		buttonX = Layout.place(panelWidth, buttonWidth, 2, panelX);
		// The button sits scale(20) above the card's bottom edge, so it moves down as the name
		// gets longer.
		buttonY = panelY + panelHeight - buttonHeight - UiDraw.scale(20);
		fader.begin(batch);
		fader.draw(batch, panelX, panelY, panelWidth, panelHeight);

		try {
			drawContents(batch, textWidth, textHeight);
		} finally {
			fader.finish(batch);
			fader.end(batch);
		}

		batch.setColor(Color.WHITE);
	}

	/**
	 * Relies on render having already set the panel and button fields and measured textWidth and
	 * textHeight for the current frame.
	 */
	public final void drawContents(SpriteBatch batch, int textWidth, float textHeight) {
		batch.setColor(Color.WHITE);
		UiDraw.drawFrame(batch, panelX, panelY, panelWidth, panelHeight);
		batch.setColor(Color.WHITE);
		int barHeight = UiDraw.scale(6);
		bodyColor.set(UiDraw.accentColor.r, UiDraw.accentColor.g, UiDraw.accentColor.b, 1f);
		batch.setColor(bodyColor);
		// A thin coloured bar across the top edge, inset scale(4) from the frame.
		ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, panelX + UiDraw.scale(4),
				panelY + UiDraw.scale(4), panelWidth - UiDraw.scale(8), barHeight);
		batch.setColor(Color.WHITE);
		int textX = panelX + UiDraw.scale(20);
		int headerY = Numbers.stack(20, panelY, barHeight);
		// The header and the name are both drawn in the accent colour, copied here with full
		// alpha.
		titleColor.set(UiDraw.accentColor.r, UiDraw.accentColor.g, UiDraw.accentColor.b, 1f);
		GlyphLayout layout = UiDraw.glyphLayout;
		scissor.applyPulse(batch, 0);

		try {
			UiDraw.titleFont.getData().setScale(1f, 1f);
			layout.setText(UiDraw.titleFont, headerText);
			int headerWidth = (int) layout.width;
			// Centres the header using its measured width; a 120-pixel header in a 380-pixel card
			// starts 130 pixels in.
			UiDraw.drawText(panelX + (panelWidth - headerWidth) / 2, headerY, titleColor, batch, headerText);
			batch.setColor(UiDraw.dividerColor.r, UiDraw.dividerColor.g, UiDraw.dividerColor.b, 1f);
			// The divider sits scale(28) below the header's y, across the text width.
			ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textX, UiDraw.scale(28) + headerY,
					textWidth, UiDraw.scale(1));
			batch.setColor(Color.WHITE);
		} finally {
			scissor.restorePulse(batch);
		}

		int nameY = Numbers.stack(8, UiDraw.scale(28), headerY);
		scissor.applyPulse(batch, 1);

		try {
			UiDraw.font.getData().setScale(1f, 1f);
			// The shared layout now holds the header, so the name is laid out again, this time
			// with titleColor, before drawing.
			layout.setText(UiDraw.font, nameText, titleColor, textWidth, 1, true);
			UiDraw.font.draw(batch, layout, textX, nameY);
			// Resets the shared font's colour to white after the name is drawn.
			UiDraw.font.setColor(Color.WHITE);
		} finally {
			scissor.restorePulse(batch);
		}

		// The status lines start after the name height measured in render.
		int statusY = Numbers.stack(24, (int) textHeight, nameY);
		scissor.applyPulse(batch, 2);

		try {
			warColor.set(0.15f, 0.55f, 0.15f, 1f);
			UiDraw.drawLabel(textX, statusY, warColor, batch, statusText);
			peaceColor.set(0.7f, 0.3f, 0.1f, 1f);
			String action = actionText;
			// The action line sits scale(18) below the status line.
			UiDraw.drawLabel(textX, statusY + UiDraw.scale(18), peaceColor, batch, action);
		} finally {
			scissor.restorePulse(batch);
		}

		scissor.applyPulse(batch, 3);

		try {
			int pressOffset = pressed ? 2 : 0;
			allyColor.set(UiDraw.accentColor.r, UiDraw.accentColor.g, UiDraw.accentColor.b, 1f);
			// The press offset is passed to drawButton, and the label below is shifted by the same
			// amount on both axes so it moves with the button.
			UiDraw.drawButton(buttonX, buttonY, buttonWidth, buttonHeight, pressOffset, allyColor, batch);
			UiDraw.font.getData().setScale(1f, 1f);
			layout.setText(UiDraw.font, footerText);
			int labelWidth = (int) layout.width;
			int labelHeight = (int) layout.height;
			int labelX = buttonX + (buttonWidth - labelWidth) / 2 + pressOffset;
			int labelY = buttonY + (buttonHeight - labelHeight) / 2 + pressOffset;
			tintColor.set(1f, 1f, 1f, 1f);
			UiDraw.drawButtonText(labelX, labelY, tintColor, batch, footerText);
		} finally {
			scissor.restorePulse(batch);
		}

		// Leaves the batch tinted white for whatever is drawn next.
		batch.setColor(Color.WHITE);
	}
}
