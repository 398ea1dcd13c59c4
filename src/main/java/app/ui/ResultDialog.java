/*
 * Draws a modal result dialog: a dimmed full-screen overlay, then a centred panel with an accent
 * line, title, separator, wrapped message, three label rows and one button. render recomputes
 * every layout field each frame from the screen size and the measured message, and only then calls
 * drawContent, which reads those fields. The panel is drawn inside the overlay transition's
 * transform, and each of the four sections sits between its own numbered scissor begin/end pair.
 * The public Color fields are reused and overwritten on each draw rather than allocated per frame.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Layout;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.UiDraw;
import app.effects.PulseEffect;
import app.effects.Transition;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import app.util.MathUtil;

public final class ResultDialog {
	/* ── 状態 ── */
	public boolean visible = false;
	public final Transition overlay = new Transition();
	public final PulseEffect scissor = new PulseEffect();
	
	/* ── レイアウト ── */
	public int panelX, panelY, panelWidth, panelHeight;
	public int buttonX, buttonY, buttonWidth, buttonHeight;
	public boolean highlighted = false;

	public final Color textColor = new Color();
	public final Color accentColor = new Color();
	public final Color subColor = new Color();
	public final Color iconColor = new Color();
	public final Color shadowColor = new Color();

	/* ── テキスト用データ ── */
	public String titleText = "", messageText = "";
	public String label1 = "", label2 = "", label3 = "";
	public String footerText = "";

	public final void render(SpriteBatch batch) {
		// Drawing continues while the overlay is still animating, so a dialog that has just been
		// hidden keeps rendering until its transition finishes.
		if (!this.visible && !this.overlay.isAnimating()) {
			return;
		}

		final int screenWidth = AppSupport.graphics.getWidth(), screenHeight = AppSupport.graphics.getHeight();

		// オーバーレイを描画
		batch.setColor(0.0f, 0.0f, 0.0f, 0.6f * this.overlay.alpha());
		ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, screenWidth, screenHeight);

		/* ── コンテンツ幅の計算とレイアウト ── */
		final int contentWidth = (this.panelWidth = MathUtil.clampSize(40, screenWidth, UiDraw.scaleForUi(400)))
				- UiDraw.scaleForUi(40);

		UiDraw.font.getData().setScale(1.0f, 1.0f);
		final GlyphLayout layout = UiDraw.layout;
		layout.setText(UiDraw.font, this.messageText, Color.WHITE, contentWidth, 1, true);
		final float messageHeight = layout.height;

		this.panelHeight = UiDraw.scaleForUi(245) + (int) messageHeight;
		// The panel is centred; with a 1280-wide screen and a 400-wide panel, panelX is (1280 -
		// 400) / 2 = 440.
		this.panelX = (screenWidth - this.panelWidth) / 2;
		this.panelY = (screenHeight - this.panelHeight) / 2;

		this.buttonWidth = UiDraw.scaleForUi(200);
		this.buttonHeight = UiDraw.scaleForUi(40);
		this.buttonX = Layout.centered(this.panelWidth, this.buttonWidth, 2, this.panelX);
		// The button sits 20 scaled units above the panel's bottom edge.
		this.buttonY = this.panelY + this.panelHeight - this.buttonHeight - UiDraw.scaleForUi(20);

		// パネルのアニメーション
		this.overlay.begin(batch);
		this.overlay.applyTransform(batch, this.panelX, this.panelY, this.panelWidth, this.panelHeight);

		// The finally block always clears the transform and ends the transition, even if drawing
		// throws, so later draws on the batch do not inherit the panel transform.
		try {
			drawContent(batch, contentWidth, messageHeight);
		} finally {
			this.overlay.clearTransform(batch);
			this.overlay.end(batch);
		}

		batch.setColor(Color.WHITE);
	}

	/**
	 * Relies on panelX, panelY, panelWidth, panelHeight and the button fields that render has just
	 * set; called alone, it draws with the previous frame's geometry.
	 */
	public final void drawContent(final SpriteBatch batch, final int contentWidth, final float messageHeight) {
		/* ── 色 ── */
		this.accentColor.set(0.8f, 0.15f, 0.1f, 1.0f);

		/* ── 背景パネル ── */
		batch.setColor(Color.WHITE);
		UiDraw.drawPanel(batch, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
		batch.setColor(Color.WHITE);

		/* ── アクセントライン ── */
		final int accentH = UiDraw.scaleForUi(6);
		batch.setColor(this.accentColor);
		ImageManager.getImage(ImageAssets.pixelImage).draw(batch, UiDraw.scaleForUi(4) + this.panelX,
				UiDraw.scaleForUi(4) + this.panelY,
				this.panelWidth - UiDraw.scaleForUi(8), accentH);
		batch.setColor(Color.WHITE);

		/* ── コンテンツ位置の計算 ── */
		final int textX = UiDraw.scaleForUi(20) + this.panelX;
		final int titleY = MathUtil.offsetY(20, this.panelY, accentH);

		// タイトル
		this.scissor.begin(batch, 0);
		try {
			this.textColor.set(UiDraw.highlightColor.r, UiDraw.highlightColor.g, UiDraw.highlightColor.b, 1.0f);
			UiDraw.boldFont.getData().setScale(1.0f, 1.0f);

			final GlyphLayout layout = UiDraw.layout;
			layout.setText(UiDraw.boldFont, this.titleText);
			final int titleW = (int) layout.width;

			// The title is centred by its measured width: a 400-wide panel at x 440 and a 120-wide
			// title give 440 + 140 = 580.
			UiDraw.drawTitle(this.panelX + (this.panelWidth - titleW) / 2, titleY, this.textColor,
					batch, this.titleText);

			// セパレーター
			batch.setColor(UiDraw.bgColor.r, UiDraw.bgColor.g, UiDraw.bgColor.b, 1.0f);
			ImageManager.getImage(ImageAssets.pixelImage).draw(batch, textX, titleY + UiDraw.scaleForUi(28), contentWidth, UiDraw.scaleForUi(1));
			batch.setColor(Color.WHITE);
		} finally {
			this.scissor.end(batch);
		}

		// メッセージ本文
		final int msgY = MathUtil.offsetY(8, UiDraw.scaleForUi(28), titleY);
		// The message block uses textColor as set in the title block above, so these two blocks
		// must stay in this order.
		this.scissor.begin(batch, 1);
		try {
			UiDraw.font.getData().setScale(1.0f, 1.0f);
			GlyphLayout layout = UiDraw.layout;
			layout.setText(UiDraw.font, this.messageText, this.textColor, contentWidth, 1, true);

			UiDraw.drawLayout(batch, layout, textX, msgY, this.textColor);
			UiDraw.font.setColor(Color.WHITE);
		} finally {
			this.scissor.end(batch);
		}

		// ラベル
		final int labelStartY = MathUtil.offsetY(24, (int) messageHeight, msgY);
		this.scissor.begin(batch, 2);
		try {
			UiDraw.drawText(textX, labelStartY, this.textColor, batch, this.label1);
			this.subColor.set(UiDraw.mutedColor.r, UiDraw.mutedColor.g, UiDraw.mutedColor.b, 1.0f);

			UiDraw.drawText(textX, labelStartY + UiDraw.scaleForUi(20), this.subColor, batch, this.label2);
			// label2 sits 20 scaled units below label1, and label3 a further 18 below that.
			UiDraw.drawText(textX, labelStartY + UiDraw.scaleForUi(20)
					+ UiDraw.scaleForUi(18), this.subColor, batch, this.label3);
		} finally {
			this.scissor.end(batch);
		}

		// ボタン
		this.scissor.begin(batch, 3);
		try {
			// When highlighted, the button and its text both shift by 2 pixels.
			final int pressOffset = this.highlighted ? 2 : 0;
			this.iconColor.set(UiDraw.buttonColor.r, UiDraw.buttonColor.g, UiDraw.buttonColor.b, 1.0f);
			UiDraw.drawButton(this.buttonX, this.buttonY, this.buttonWidth, this.buttonHeight, pressOffset,
					this.iconColor, batch);

			UiDraw.font.getData().setScale(1.0f, 1.0f);
			GlyphLayout layout = UiDraw.layout;
			layout.setText(UiDraw.font, this.footerText);
			final int btnTextW = (int) layout.width, btnTextH = (int) layout.height;
			final int textTopX = this.buttonX + (this.buttonWidth - btnTextW) / 2 + pressOffset;
			// The text is centred inside the button and then shifted by pressOffset: a 200x40
			// button with 60x16 text puts the text at buttonX + 70 + offset and buttonY + 12 +
			// offset.
			final int textTopY = this.buttonY + (this.buttonHeight - btnTextH) / 2 + pressOffset;
			this.shadowColor.set(UiDraw.highlightColor.r, UiDraw.highlightColor.g, UiDraw.highlightColor.b, 1.0f);
			UiDraw.drawText(textTopX, textTopY, this.shadowColor, batch, this.footerText);
		} finally {
			this.scissor.end(batch);
		}
		batch.setColor(Color.WHITE);
	}
}
