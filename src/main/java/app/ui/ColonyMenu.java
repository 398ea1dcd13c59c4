/*
 * Draws a right-hand panel about the colony candidate held in selectedColony, redrawn from scratch
 * on each drawContent call. The panel shows a pulsing flag preview, status and distance lines,
 * three stat bars, cost rows, a deny reason or treasury line, a send button, clear and close
 * buttons, and a footer listing the active city's open expeditions. The constructor works out
 * fixed panel sizes and button rectangles once. drawContent reads selectedColony, the button hover
 * flags and GameState.current() each time, so a new selection or a change in gold shows up on the
 * next draw with no extra call.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.WarManager;
import app.editor.EditorScreen;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.game.SoundManager;
import app.core.Align;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.ColonyRules;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.MapAreas;
import ui.cell.BaseActor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The static colours and helpers are public and static, so other HUD code can reuse the same bar,
 * row and button styling without an instance.
 */
public final class ColonyMenu extends Panel {
	public static final Color accentColor = UiDraw.colorOf("8a6a24ff", "d9b45cff");
	public static final Color greenColor = UiDraw.colorOf("2d6b3fff", "56c169ff");
	public static final Color redColor = UiDraw.colorOf("991b1bff", "e06a60ff");
	public static final Color grayColor = UiDraw.colorOf("cfc5baff", "35322eff");
	public final EditorScreen.ParentScreen parentScreen;
	/**
	 * A null value, or a result whose scan is null or empty, makes drawContent show the paint
	 * hints instead of colony details.
	 */
	public ColonyRules.ColonyResult selectedColony;
	/**
	 * contentX, listY, sectionBottom and footerY are offsets from the panel's own origin;
	 * drawContent adds the panel y to footerY before using it.
	 */
	public final int contentX;
	public final int contentWidth;
	public final int listY;
	public final int sectionBottom;
	public final int footerY;
	public final ConfirmTradeButton sendButton;
	public final ClearTradeButton clearButton;
	public final ConfirmTradeButton closeButton;
	public final ConfirmTradeButton xButton;
	/**
	 * Feeds the sine in drawContent that pulses the flag preview; drawContent only reads it.
	 */
	public float pulseTime = 0.0F;

	public ColonyMenu(EditorScreen.ParentScreen parentScreen) {
		this.parentScreen = parentScreen;
		int sw = UiDraw.screenWidth;
		int sh = UiDraw.screenHeight;
		int menuWidth = MathUtil.clampSize(24, sw, UiDraw.scale(330));
		int topY = UiDraw.scale(16);
		// The height is the screen height minus scaled margins of 16 at top and bottom, but never
		// less than scale(300), so on a short screen the panel can run past the bottom edge.
		int menuHeight = Math.max(UiDraw.scale(300), sh - UiDraw.scale(16) - topY);
		// Pins the panel to the right screen edge with a scaled gap of 10.
		int menuX = sw - menuWidth - UiDraw.scale(10);
		this.contentX = UiDraw.scale(14);
		this.contentWidth = LayoutMath.subtractProduct(14, 2, menuWidth);
		// The stacked chain feeds each value into the next, ending in listY = financeY +
		// scale(34); drawContent recomputes the map and stat positions on its own and only picks
		// up listY, sectionBottom and footerY through the buttons and the footer.
		int mapSize = MathUtil.clampBetween(12, UiDraw.scale(78), UiDraw.scale(40) + UiDraw.scale(10));
		int statsY = MathUtil.clampBetween(10, UiDraw.scale(20) * 3, mapSize);
		int financeY = MathUtil.clampBetween(14, UiDraw.scale(20) * 4, statsY);
		this.listY = UiDraw.scale(34) + financeY;
		int buttonH = UiDraw.scale(34);
		this.sectionBottom = MathUtil.clampBetween(8, UiDraw.scale(46), this.listY);
		this.footerY = MathUtil.clampBetween(12, UiDraw.scale(34), this.sectionBottom);
		ArrayList<BaseActor> buttons = new ArrayList<>();
		// The last argument tells the ConfirmTradeButton instances apart: 0 for send, 1 for close
		// and 2 for the X corner button.
		this.sendButton = new ConfirmTradeButton(this, this.contentX, this.listY, this.contentWidth, UiDraw.scale(46), 0);
		buttons.add(this.sendButton);
		int clearW = MathUtil.scaleBy(8, this.contentWidth, 2);
		this.clearButton = new ClearTradeButton(this, this.contentX, this.sectionBottom, clearW, buttonH);
		buttons.add(this.clearButton);
		int closeX = this.contentX + clearW + UiDraw.scale(8);
		// closeW takes whatever clearW and the scaled 8 gap leave over, so the clear button, the
		// gap and the close button always add up to exactly contentWidth.
		int closeW = this.contentWidth - clearW - UiDraw.scale(8);
		this.closeButton = new ConfirmTradeButton(this, closeX, this.sectionBottom, closeW, buttonH, 1);
		buttons.add(this.closeButton);
		int xSize = UiDraw.scale(24);
		// Puts a square X button scale(24) wide in the top-right corner, inset by a scaled 8.
		this.xButton = new ConfirmTradeButton(this, menuWidth - xSize - UiDraw.scale(8), UiDraw.scale(8), xSize, xSize, 2);
		buttons.add(this.xButton);
		this.openPanel(menuX, topY, menuWidth, menuHeight, buttons, false, true);
		// The panel is built hidden, and close() only acts when it is visible.
		this.setVisible(false);
	}

	/**
	 * The visibility guard keeps a repeated call from playing the click sound twice or closing the
	 * parent screen twice; a null parentScreen just hides the panel.
	 */
	public final void close() {
		if (this.visible) {
			SoundManager.get().play(SoundManager.SoundEffect.BUTTON_CLICK);
			this.setVisible(false);
			if (this.parentScreen != null) {
				this.parentScreen.owner.closeScreen();
			}
		}
	}

	@Override
	public final void drawContent(SpriteBatch batch) {
		if (!this.isActive()) {
			return;
		}
		int cardX = this.x;
		int y = this.y;
		int width = this.width;
		int height = this.height;
		UiDraw.drawPanelBackground(batch, cardX, y, width, height);
		UiDraw.drawRoundedRect(
			batch, cardX + UiDraw.scale(8), y + UiDraw.scale(8), width - UiDraw.scale(16), height - UiDraw.scale(16), UiDraw.scale(14)
		);
		int headerPad = UiDraw.scale(4);
		int headerY = y + headerPad;
		int headerH = UiDraw.scale(40);
		UiDraw.fillBar(batch, cardX + headerPad, headerY, width - headerPad * 2, headerH, UiDraw.borderColor);
		UiDraw.fillRect(batch, cardX + headerPad, headerY + headerH, width - headerPad * 2, UiDraw.scale(3), accentColor);
		UiDraw.drawHeading(cardX + width / 2, headerY + headerH / 2, Color.WHITE, batch, LanguageManager.translate("colony_menu_title"));
		int xX = this.xButton.x;
		int xY = this.xButton.y;
		int xSize = this.xButton.width;
		// The fourth value is 0.2 while the X button is active or smooth and 0.08 otherwise, so
		// the square behind the "X" gets brighter on interaction.
		batch.setColor(1.0F, 1.0F, 1.0F, this.xButton.active || this.xButton.smooth ? 0.2F : 0.08F);
		ImageManager.getImage(ImageAssets.pixelImage).draw(batch, xX, xY, xSize, xSize);
		batch.setColor(Color.WHITE);
		UiDraw.drawCenter(xX + xSize / 2, xY + xSize / 2, Color.WHITE, batch, "X");
		int mapX = cardX + this.contentX;
		int mapY = y + UiDraw.scale(40) + UiDraw.scale(14);
		int mapSize = UiDraw.scale(78);
		UiDraw.drawBorder(batch, mapX, mapY, mapSize, mapSize, UiDraw.panelFrame, UiDraw.borderColor, UiDraw.scale(2));
		WarManager c = GameState.current().activeCity;
		var flagTex = c != null ? c.blockedCells.overlay : null;
		// A flag is drawn only if the active city has a flag texture and a scanned colony is
		// selected; otherwise the box shows the no-selection text.
		if (flagTex != null && this.selectedColony != null && this.selectedColony.scan != null) {
			int pw = flagTex.getTextureData().getWidth();
			int ph = flagTex.getTextureData().getHeight();
			float fit = mapSize - UiDraw.scale(10);
			// Scales the texture to fit a square scale(10) smaller than the box and keeps its
			// aspect ratio. With scale at 1, a 136x34 texture in a 68 fit gives min(0.5, 2) = 0.5,
			// so it is drawn 68x17 and centred at offsets 5 and 30.5 inside the 78 box.
			float scale = Math.min(fit / pw, fit / ph);
			// Math.max keeps each drawn side at least one pixel when the texture is far larger
			// than the box.
			int dw = Math.max(1, (int)(pw * scale));
			int dh = Math.max(1, (int)(ph * scale));
			Color tint = this.selectedColony.isAllowed() ? accentColor : redColor;
			// Swings between 0.5 and 1.0 with a period of 2π/2.4 ≈ 2.62 units of pulseTime; the
			// flag gets the accent tint when allowed and red when not.
			float pulse = 0.75F + (float)Math.sin(this.pulseTime * 2.4) * 0.25F;
			batch.setColor(tint.r, tint.g, tint.b, pulse);
			batch.draw(
				flagTex, mapX + (mapSize - dw) / 2.0F, mapY + (mapSize - dh) / 2.0F, dw, dh
			);
			batch.setColor(Color.WHITE);
		} else {
			UiDraw.drawCenter(
				mapX + mapSize / 2, mapY + mapSize / 2, UiDraw.textColor, batch, LanguageManager.translate("colony_menu_no_selection")
			);
		}

		int infoX = mapX + mapSize + UiDraw.scale(10);
		int infoW = this.contentWidth - mapSize - UiDraw.scale(10);
		// Details need a scan with at least one cell; the flag check above only needs a scan, so
		// an empty scan can still show a flag next to the paint hint.
		if (this.selectedColony != null && this.selectedColony.scan != null && this.selectedColony.scan.cellCount() != 0) {
			float gap = MathUtil.scaleFloat(18, 2, UiDraw.scale(22));
			// Centres the title plus the following lines in the box height by subtracting the body
			// cap height and a scaled gap from mapSize and halving the rest.
			int by = Math.round((mapSize - (UiDraw.bodyFont.getCapHeight() + gap)) / 2.0F) + mapY;
			String title = this.selectedColony.metropolis
				? LanguageManager.translate("colony_desc_status_metropolis")
				: LanguageManager.translate("colony_desc_status_colony");
			String titleFit = UiDraw.fitText(UiDraw.headingFont, title, infoW);
			Color titleColor = this.selectedColony.isAllowed() ? accentColor : UiDraw.textColor;
			UiDraw.drawStrongLeft(infoX, by, titleColor, batch, titleFit);
			by += UiDraw.scale(22);
			UiDraw.drawLeft(infoX, by, UiDraw.positiveColor, batch, UiDraw.formatNumber(this.selectedColony.landSize()));
			by += UiDraw.scale(18);
			UiDraw.drawLeft(
				infoX,
				by,
				UiDraw.textColor,
				batch,
				LanguageManager.format("colony_menu_distance", String.valueOf(Math.round(this.selectedColony.distance)))
			);
			by += UiDraw.scale(18);
			// The last info line says whether the colony is overseas or adjacent.
			String due = this.selectedColony.overseas ? LanguageManager.translate("colony_menu_overseas") : LanguageManager.translate("colony_menu_adjacent");
			UiDraw.drawLeft(infoX, by, UiDraw.textColor, batch, due);
		} else {
			String hint = UiDraw.fitText(UiDraw.bodyFont, LanguageManager.translate("colony_paint_hint"), infoW);
			UiDraw.drawLeft(infoX, UiDraw.verticalCenter(UiDraw.bodyFont, mapY, mapSize), UiDraw.textColor, batch, hint);
		}

		int statsY = mapY + mapSize + UiDraw.scale(12);
		int statsW = this.contentWidth;
		float terrain = 0.0F;
		float disease = 0.0F;
		float barren = 0.0F;
		if (this.selectedColony != null && this.selectedColony.scan != null && this.selectedColony.scan.cellCount() > 0) {
			// avgCost is scaled so that 1.4 fills the bar: an avgCost of 0.7 gives 0.5, and 2.0
			// gives about 1.43, which clamp01 cuts to 1.
			terrain = clamp01(this.selectedColony.scan.avgCost / 1.4F);
			disease = clamp01(this.selectedColony.scan.wetlandRatio);
			barren = clamp01(this.selectedColony.scan.flaggedRatio);
		}

		// Each row returns the y for the next one, scale(20) lower; disease and barren pass bad =
		// true, so their percentages turn red above 0.35.
		statsY = drawStatRow(batch, mapX, statsY, statsW, LanguageManager.translate("colony_menu_terrain"), terrain, greenColor, false);
		statsY = drawStatRow(batch, mapX, statsY, statsW, LanguageManager.translate("colony_menu_disease"), disease, redColor, true);
		statsY = drawStatRow(batch, mapX, statsY, statsW, LanguageManager.translate("colony_menu_barren"), barren, redColor, true);
		statsY += UiDraw.scale(10);
		int keyW = this.contentWidth;
		GameState g = GameState.current();
		CountryState player = g.playerCountry;
		long gold = player != null ? player.getGold() : 0L;
		if (this.selectedColony != null && this.selectedColony.scan != null && this.selectedColony.scan.cellCount() != 0) {
			// canAfford is true exactly when the deny reason is TOO_POOR, and in that case the
			// deposit value is drawn in red.
			boolean canAfford = this.selectedColony.deny == ColonyRules.DenyReason.TOO_POOR;
			drawInfoRow(
				mapX,
				statsY,
				keyW,
				canAfford ? redColor : UiDraw.positiveColor,
				batch,
				LanguageManager.translate("colony_menu_deposit"),
				UiDraw.formatGold(this.selectedColony.deposit)
			);
			statsY += UiDraw.scale(20);
			drawInfoRow(
				mapX,
				statsY,
				keyW,
				UiDraw.textColor,
				batch,
				LanguageManager.translate("colony_menu_total"),
				UiDraw.formatGold(this.selectedColony.totalCost)
			);
			statsY += UiDraw.scale(20);
			drawInfoRow(
				mapX,
				statsY,
				keyW,
				UiDraw.textColor,
				batch,
				LanguageManager.translate("colony_menu_daily"),
				UiDraw.formatGold(this.selectedColony.dailyCost)
			);
			statsY += UiDraw.scale(20);
			drawInfoRow(
				mapX,
				statsY,
				keyW,
				UiDraw.textColor,
				batch,
				LanguageManager.translate("colony_menu_duration"),
				LanguageManager.format(
					"colony_menu_days",
					String.valueOf(this.selectedColony.days),
					String.format(Locale.US, "%.1f", this.selectedColony.days / 365.0F)
				)
			);
			statsY = MathUtil.clampBetween(6, UiDraw.scale(20), statsY);
			// Any deny reason replaces the treasury line with a framed red message; with no deny
			// reason the player's gold is shown, green when it covers the deposit and red when it
			// doesn't.
			if (this.selectedColony.deny != ColonyRules.DenyReason.NONE) {
				UiDraw.drawBorder(batch, mapX, statsY, keyW, UiDraw.scale(28), UiDraw.rowFrame, UiDraw.borderColor, UiDraw.scale(2));
				String reason = UiDraw.fitText(UiDraw.bodyFont, denyReason(this.selectedColony), keyW - UiDraw.scale(12));
				UiDraw.drawLeft(mapX + UiDraw.scale(6), UiDraw.verticalCenter(UiDraw.bodyFont, statsY, UiDraw.scale(28)), redColor, batch, reason);
			} else {
				String treasuryText = LanguageManager.translate("colony_menu_treasury");
				UiDraw.drawLeft(mapX, baselineOffset(statsY + UiDraw.scale(6)), UiDraw.textColor, batch, treasuryText);
				String goldText = UiDraw.formatGold(gold);
				UiDraw.drawRight(
					mapX + keyW,
					statsY + UiDraw.scale(6),
					gold >= this.selectedColony.deposit ? UiDraw.positiveColor : redColor,
					batch,
					goldText
				);
			}
		} else {
			UiDraw.drawLeft(mapX, statsY, UiDraw.textColor, batch, LanguageManager.translate("colony_paint_hint"));
		}

		boolean canSend = this.selectedColony != null && this.selectedColony.isAllowed();
		// The send button only reacts to presses and hover while the colony can be sent.
		BaseActor send = this.sendButton;
		int sendX = send.x;
		int sendW = send.width;
		int sendH = send.height;
		// The pressed look needs both hover and a sendable colony, so a disabled send button never
		// sinks or darkens.
		boolean sendPressed = send.smooth && canSend;
		int sendOffset = sendPressed ? UiDraw.scale(2) : 0;
		Color sendFill = canSend ? greenColor : UiDraw.idleColor;
		int sendY = send.y + sendOffset;
		UiDraw.drawBorderedBox(batch, sendX, sendY, sendW, sendH, sendFill, UiDraw.borderColor, UiDraw.scale(3));
		UiDraw.drawHighlight(1.0F, sendX, sendY, sendW, sendH, UiDraw.scale(3), sendFill, batch);
		// The dark overlay is 0.18 while pressed, 0.1 while active and sendable, and skipped
		// otherwise.
		float sendShadow = sendPressed ? 0.18F : (send.active && canSend ? 0.1F : 0.0F);
		if (sendShadow > 0.0F) {
			batch.setColor(0.0F, 0.0F, 0.0F, sendShadow);
			ImageManager.getImage(ImageAssets.pixelImage)
				.draw(batch, sendX + UiDraw.scale(3), sendY + UiDraw.scale(3), sendW - UiDraw.scale(6), sendH - UiDraw.scale(6));
			batch.setColor(Color.WHITE);
		}

		String sendLabel = UiDraw.fitText(UiDraw.headingFont, LanguageManager.translate("colony_menu_send"), sendW - UiDraw.scale(16));
		UiDraw.drawStrongCenter(
			sendX + sendW / 2,
			Align.alignY(sendH, 2, send.y, sendOffset),
			canSend ? Color.WHITE : UiDraw.disabledTextColor,
			batch,
			sendLabel
		);
		drawButton(batch, this.clearButton, LanguageManager.translate("paint_clear"), false);
		// The close button is always drawn with selectedColor and the clear button with idleColor;
		// neither depends on the current selection.
		drawButton(batch, this.closeButton, LanguageManager.translate("menu_close"), true);
		int seedY = y + this.footerY;
		int seedW = this.contentWidth;
		// maxY keeps a scaled 14 margin at the panel bottom, and the expedition list stops before
		// crossing it.
		int maxY = y + height - UiDraw.scale(14);
		drawActiveExpeditions(batch, mapX, seedY, seedW, maxY);
	}

	/**
	 * Lists the active city's open expeditions under a header that shows their count. Each row is
	 * scale(34) tall and holds a yield value, a days-left or stalled label, and a progress bar.
	 * Rows that don't fit are summed up as one "+N" line.
	 */
	private static void drawActiveExpeditions(
		SpriteBatch batch, int x, int y, int width, int maxY
	) {
		GameState g = GameState.current();
		WarManager city = g.activeCity;
		if (city == null) {
			return;
		}

		int activeCityId = city.selectedId;
		List<ColonyRules.CityRef> expeditions = new ArrayList<>();
		ColonyRules rules = g.colonyRules;
		if (rules != null) {
			for (ColonyRules.CityRef ref : rules.cities) {
				// Only refs that are not closed and whose cityId matches the active city's
				// selectedId are listed.
				if (!ref.closed && ref.cityId == activeCityId) {
					expeditions.add(ref);
				}
			}
		}

		CountryState player = g.playerCountry;
		UiDraw.drawDivider(x, y, width, UiDraw.separatorColor, batch);
		y += UiDraw.scale(8);
		UiDraw.drawLeft(x, baselineOffset(y), UiDraw.positiveColor, batch, LanguageManager.translate("colony_menu_expeditions"));
		UiDraw.drawRight(x + width, y, UiDraw.textColor, batch, String.valueOf(expeditions.size()));
		y += UiDraw.scale(20);
		if (expeditions.isEmpty()) {
			UiDraw.drawLeft(x, y, UiDraw.textColor, batch, LanguageManager.translate("colony_menu_no_expeditions"));
			return;
		}

		long goldNow = player != null ? player.getGold() : 0L;
		int i = 0;

		while (i < expeditions.size()) {
			int nextBarY = y + UiDraw.scale(34);
			// Before drawing a row, checks that its full scale(34) height still fits. With five
			// expeditions and room for three, the fourth pass draws "+2" and stops.
			if (nextBarY > maxY) {
				String more = "+" + (expeditions.size() - i);
				UiDraw.drawLeft(x, y, UiDraw.textColor, batch, more);
				break;
			}

			ColonyRules.CityRef exp = expeditions.get(i);
			// An expedition counts as stalled while the player's current gold is below its
			// goldCost; with no player state, gold is 0, so any positive cost stalls it.
			boolean stalled = goldNow < exp.goldCost;
			// Recompute the cached yield when the counts or the map areas changed.
			if (exp.counts.size != exp.cachedSize || exp.cachedVersion != MapAreas.version) {
				exp.cachedSize = exp.counts.size;
				exp.cachedVersion = MapAreas.version;
				// With counts, the yield is the summed cell value; without them, it is baseValue
				// times the area at the expedition's tile.
				exp.yieldValue = (long) (exp.counts.size > 0
					? MapAreas.sumCells(exp.counts.size, exp.counts.items)
					: (double)exp.baseValue * MapAreas.current.areaAt(exp.tileX, exp.tileY));
			}

			UiDraw.drawLeft(x, baselineOffset(y), UiDraw.positiveColor, batch, UiDraw.formatNumber(exp.yieldValue));
			UiDraw.drawRight(
				x + width,
				y,
				stalled ? redColor : UiDraw.textColor,
				batch,
				stalled
					? LanguageManager.translate("colony_menu_stalled")
					: LanguageManager.format("colony_menu_days_left", String.valueOf(Math.max(0, exp.totalDays - exp.elapsedDays)))
			);
			int barY = y + UiDraw.scale(16);
			UiDraw.fillRect(batch, x, barY, width, UiDraw.scale(8), grayColor);
			float fill = 0.0F;
			int countSize = exp.counts.size;
			// Progress is filled/counts.size when counts exist, otherwise capacity/baseValue, and
			// a full bar when neither gives a divisor. For example, 3 of 12 filled gives 0.25,
			// which is 50 px on a 200 px bar.
			if (countSize > 0) {
				fill = Math.min(1.0F, (float)exp.filled / countSize);
			} else if (exp.baseValue > 0) {
				fill = Math.min(1.0F, (float)exp.capacity / exp.baseValue);
			} else {
				fill = 1.0F;
			}

			int fillWidth = Math.round(width * clamp01(fill));
			if (fillWidth > 0) {
				UiDraw.fillRect(batch, x, barY, fillWidth, UiDraw.scale(8), stalled ? redColor : accentColor);
			}

			// A one-unit border line is drawn across the top of the bar after the fill, so it
			// stays visible over both the fill and the empty part.
			UiDraw.fillRect(batch, x, barY, width, UiDraw.scale(1), UiDraw.borderColor);
			y += UiDraw.scale(34);
			i++;
		}
	}

	/**
	 * Label, bar and percentage columns: with width 300 and scale at 1, the label gets 150, the
	 * bar starts 154 in and is 300 - 150 - 4 - 34 = 112 wide, so a value of 0.5 fills 56.
	 */
	public static int drawStatRow(SpriteBatch batch, int x, int y, int width, String label, float value, Color barColor, boolean bad) {
		int labelW = width / 2;
		String labelText = UiDraw.fitText(UiDraw.bodyFont, label, labelW);
		UiDraw.drawLeft(x, baselineOffset(y), UiDraw.textColor, batch, labelText);
		int barX = x + labelW + UiDraw.scale(4);
		int pctW = UiDraw.scale(34);
		int barW = width - labelW - UiDraw.scale(4) - pctW;
		// Centres the 8-tall bar against the heading font's cap height so it lines up with the
		// right-aligned percentage.
		int barY = y + Math.round((UiDraw.headingFont.getCapHeight() - UiDraw.scale(8)) / 2.0F);
		UiDraw.fillRect(batch, barX, barY, barW, UiDraw.scale(8), grayColor);
		int fillWidth = Math.round(barW * clamp01(value));
		if (fillWidth > 0) {
			UiDraw.fillRect(batch, barX, barY, fillWidth, UiDraw.scale(8), barColor);
		}

		UiDraw.fillRect(batch, barX, barY, barW, UiDraw.scale(1), UiDraw.borderColor);
		String pct = LayoutMath.appendRoundedFloat(value, 100.0F, new StringBuilder(), "%");
		// Only rows marked bad turn red, and only above 0.35, so a high terrain value stays in
		// normal text colour.
		Color pctColor = bad && value > 0.35F ? redColor : UiDraw.textColor;
		UiDraw.drawRight(x + width, y, pctColor, batch, pct);
		return y + UiDraw.scale(20);
	}

	/**
	 * The label is cut to half the width so a long translation cannot run into the right-aligned
	 * value.
	 */
	public static void drawInfoRow(int x, int y, int width, Color value, SpriteBatch batch, String label, String text) {
		String fitted = UiDraw.fitText(UiDraw.bodyFont, label, width / 2);
		UiDraw.drawLeft(x, baselineOffset(y), UiDraw.textColor, batch, fitted);
		UiDraw.drawRight(x + width, y, value, batch, text);
	}

	/**
	 * The switch uses ordinal(), so the message each reason gets depends on the declaration order
	 * of DenyReason; ordinal 0 and anything above 8 fall to the default text, and a null result
	 * gives an empty string.
	 */
	public static String denyReason(ColonyRules.ColonyResult p) {
		if (p == null) {
			return "";
		} else {
			return switch (p.deny.ordinal()) {
				case 1 -> LanguageManager.translate("colony_no_free_land");
				case 2 -> LanguageManager.translate("colony_too_small");
				case 3 -> LanguageManager.translate("colony_too_big");
				case 4 -> LanguageManager.translate("colony_out_of_reach");
				case 5 -> LanguageManager.translate("colony_no_coast");
				case 6 -> LanguageManager.translate("colony_not_maritime");
				case 7 -> LanguageManager.translate("colony_too_weak");
				// This case passes the colony's deposit into the format so the message can include
				// the amount.
				case 8 -> LanguageManager.format("colony_too_poor", p.deposit);
				default -> LanguageManager.translate("colony_default_deny");
			};
		}
	}

	public static void drawButton(SpriteBatch batch, BaseActor btn, String label, boolean selected) {
		int x = btn.x;
		int y = btn.y;
		int w = btn.width;
		int h = btn.height;
		boolean hover = btn.smooth;
		// Hover shifts the box and its label down by a scaled 2 and gives the strongest dark
		// overlay; an active but unhovered button gets a lighter 0.1 overlay.
		int offset = hover ? UiDraw.scale(2) : 0;
		Color fillColor = selected ? UiDraw.selectedColor : UiDraw.idleColor;
		UiDraw.drawBorderedBox(batch, x, y + offset, w, h, fillColor, UiDraw.borderColor, UiDraw.scale(2));
		float shadowAlpha = hover ? 0.18F : (btn.active ? 0.1F : 0.0F);
		if (shadowAlpha > 0.0F) {
			batch.setColor(0.0F, 0.0F, 0.0F, shadowAlpha);
			ImageManager.getImage(ImageAssets.pixelImage)
				.draw(batch, x + UiDraw.scale(2), y + offset + UiDraw.scale(2), w - UiDraw.scale(4), h - UiDraw.scale(4));
			batch.setColor(Color.WHITE);
		}

		String fit = UiDraw.fitText(UiDraw.bodyFont, label, w - UiDraw.scale(10));
		UiDraw.drawCenter(x + w / 2, Align.alignY(h, 2, y, offset), Color.WHITE, batch, fit);
	}

	/**
	 * Shifts y down by the heading cap height minus the body cap height, so left-hand body text
	 * lines up with right-hand text drawn at the unshifted y; if either font is null, y is
	 * returned unchanged.
	 */
	public static int baselineOffset(int y) {
		return UiDraw.headingFont != null && UiDraw.bodyFont != null
			? Math.round(UiDraw.headingFont.getCapHeight() - UiDraw.bodyFont.getCapHeight()) + y
			: y;
	}

	/**
	 * NaN fails both comparisons and is returned as it is, while any other value ends up in the
	 * range 0 to 1.
	 */
	public static float clamp01(float value) {
		if (value < 0.0F) {
			value = 0.0F;
		}

		if (value > 1.0F) {
			value = 1.0F;
		}

		return value;
	}

	/** What must hold before the trade can be confirmed; the screen that opens the menu sets it. */
	public ConfirmDialog.Condition requirement;
}
