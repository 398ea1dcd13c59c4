/*
 * Draws a country-selection card and handles two inputs that feed it: a pointer position turned
 * into a scroll offset, and a difficulty choice. drawCard reads only fields filled in beforehand,
 * such as labels, layout offsets, the selected country and the parallel entry and stat arrays.
 * When countryName2 is null it draws an empty-slot prompt; otherwise it draws the country's name,
 * flag and details. It also records one clickable rectangle in hitX2, hitY2, hitWidth2 and
 * hitHeight2, so hit tests should read those only after a draw. setScroll and selectOption store
 * new state and then call applyScroll or applyDifficulty to pass it on.
 */
package app.ui;

import app.editor.Easing;
import app.editor.NationInfo;
import app.editor.UiKit;
import app.layout.Layout;
import app.sprites.SpriteId;
import app.sprites.Sprites;
import app.util.MathUtil;
import app.widget.Widget;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import java.util.ArrayList;
import java.util.HashMap;
import ru.nortarex.david.cgs.game.Country;
import ru.nortarex.david.cgs.game.Difficulty;

public final class BackgroundEditor extends HudBase {
	/**
	 * One shared renderer instance that drawCard uses to draw the chip beside the country name
	 * once a country is set.
	 */
	public static final TopBarFlagRenderer EMPTY = new TopBarFlagRenderer();
	public static final Color textColor;
	public static final Color accentColor;
	public static final Color disabledColor;
	public static final Color frameColor;
	public static final Color barColor;
	public static final Color[] PLAYER_COLORS;
	public static final Color[] PLAYER_COLORS_LIGHT;
	public String footerText;
	public String leftLabel;
	public String caption;
	public String description;
	public String countryName;
	public String hintText;
	public int columnOffset;
	public String gameName;
	public String formText;
	/**
	 * Clickable rectangle written by drawCard. hitWidth2 is zeroed at the start of every draw, so
	 * a zero width means no target was drawn in the last frame.
	 */
	public int hitX2;
	public int hitY2;
	public int column1X;
	public int hitWidth2;
	public int hitHeight2;
	public String clickHint1;
	public String actionLabel1;
	public String clickHint2;
	public String actionLabel2;
	public String leftTopLabel;
	public String actionLabel3;
	public int contentLeft;
	public String areaLabel;
	public String actionSub1;
	public int contentWidth;
	public String actionSub2;
	public int column2Y;
	public int rightX;
	public String actionSub3;
	public int contentY;
	public int column2Width;
	public ActionHandler actionHandler;
	public int column3X;
	public String armyLabel;
	public String bottomValue;
	public String chipsHint;
	public int columnWidth2;
	public int rowHeight2;
	public int column1X2;
	public int actionRowHeight;
	public int column2X;
	public int spacing;
	public int bottomRowY;
	public int barWidth1;
	public int column4X;
	public int artilleryCount;
	public int bottomGap;
	public int barWidth3;
	public int clickX;
	public int cellHeight;
	public int armySize;
	public int iconHeight;
	public int rowHeight;
	public int rowGap2;
	public Popup popup;
	public int lineHeight;
	public int contentHeight;
	public Widget titleWidget;
	public String primaryText = null;
	public String countryName2 = null;
	public String defaultText = "";
	public String formName = null;
	public Country countryInfo = null;
	public int ideologyCode = 0;
	public final ArrayList entries = new ArrayList<>();
	/**
	 * Starts at index 2; selectOption clamps every later value into the bounds of difficulties.
	 */
	public int difficultyIndex = 2;
	public final Difficulty[] difficulties;
	public int scrollOffset;
	public float battleBuff;
	public boolean animating;
	public float devBuff;
	public boolean animating2;
	public int anchor;
	public boolean dragRowMode;
	public boolean dragSlotFour;
	public boolean expanded;
	public final ArrayList rows;
	public boolean dragging;
	public final HashMap valuesByKey;
	public float currentScroll;
	public float lineX;
	public float dragMaxY;
	public boolean scrolling;
	public boolean pressed;
	public int pressedIndex;
	public boolean dirty;
	public float phase;
	public boolean flagA;
	public boolean flagB;
	/**
	 * Bounds the parallel arrays entryX, entryY, entryWidth, countryRows and entryLabels. drawCard
	 * reads index i of all five together, so they must be filled in step and hold at least
	 * entryCount items each.
	 */
	public int entryCount;
	public final int[] entryX;
	public final int[] entryY;
	public final int[] entryWidth;
	public final NationInfo[] countryRows;
	public final String[] entryLabels;
	/**
	 * Bounds statLabels, statY and statValues, which are read by the same index. A null value
	 * draws the label alone.
	 */
	public int statCount;
	public final String[] statLabels;
	public final int[] statY;
	public final String[] statValues;
	/**
	 * Index of the entry drawn with the selected fill. A value outside 0 to entryCount-1
	 * highlights nothing.
	 */
	public int focusRow;
	/**
	 * A negative value hides the chips hint row under the entries; zero or more gives its top y.
	 */
	public int footerRowY;

	/**
	 * Draws from top to bottom: the name cell, then either the placeholder prompt or the flag with
	 * its resource and support lines, then two detail rows, a button row, a three-column row, a
	 * footer button row and the stat lines. The single noCountry test taken at the start picks the
	 * variant for every section, so the card never mixes the two states.
	 */
	public final void drawCard(k_2 spriteBatch) {
		int baseX = rightX + UiKit.scale(24);
		int contentWidth = Easing.subtractProduct(24, 2, column2Width);
		int baseY = contentY + UiKit.scale(24);
		boolean noCountry = countryName2 == null;

		// Cleared first so a target from the previous frame cannot stay clickable when neither
		// branch below records a new one.
		hitWidth2 = 0;
		if (noCountry) {
			drawFittedText(spriteBatch, UiKit.fontDefault, clickHint1,
					baseX, baseY + column1X2, cellHeight, contentWidth, textColor, 0.8f);
		} else {
			int nameY = baseY + column1X2;
			BitmapFont nameFont = UiKit.fontHeading;
			// The heading font is used only if the whole name fits on one line; otherwise it falls
			// back to the default font, which is split or fitted to the cell.
			if (nameFont != null && measureTextWidth(nameFont, countryName2) <= contentWidth) {
				drawColoredText(spriteBatch, nameFont, countryName2, baseX,
						UiKit.textBaselineY(nameFont, nameY, cellHeight), textColor);
			} else {
				BitmapFont nameFont2 = UiKit.fontDefault;
				if (nameFont2 != null) {
					int names = measureTextWidth(nameFont2, countryName2);
					// indexOf > 0 means a space at position 0 does not count, so a name with only
					// a leading space is fitted on one line instead of being split into an empty
					// first line.
					int splitAt = countryName2.indexOf(' ') > 0 ? indexOfSpaceNearestMiddle(
							countryName2) : -1;
					if (names > contentWidth && splitAt >= 0) {
						String first = countryName2.substring(0, splitAt).trim();
						String second = countryName2.substring(splitAt + 1).trim();
						int lineH = fontHeight(nameFont2);
						int gap = UiKit.scale(6);
						int blockH = lineH * 2 + gap;
						// The two-line block is centred in the cell. For example, cellHeight 60,
						// lineH 20 and gap 6 give blockH 46, so the first line starts 7 pixels
						// below nameY.
						int topY = nameY + (cellHeight - blockH) / 2;
						drawFittedText(spriteBatch, nameFont2, first, baseX, topY, lineH,
								contentWidth, textColor, 0.8f);
						drawFittedText(spriteBatch, nameFont2, second, baseX, topY + lineH + gap,
								lineH, contentWidth, textColor, 0.8f);
					} else {
						drawFittedText(spriteBatch, nameFont2, countryName2, baseX, nameY,
								cellHeight, contentWidth, textColor, 0.8f);
					}
				}
			}
		}

		int cardNameY = baseY + column2X;
		int goldY = Layout.align(rowHeight, iconHeight, 2, cardNameY);
		int countryEnd = MathUtil.endWithGap(10, Math.round(iconHeight * 1.6f), baseX);
		// rightInset is the x where text to the right of the flag or placeholder begins. goldWidth
		// is the room left from there to the card's right edge.
		int rightInset = UiKit.scale(12) + countryEnd;
		int goldWidth = baseX + contentWidth - rightInset;

		if (noCountry) {
			int placeholderWidth = Math.round(iconHeight * 1.5f);
			int placeholderX = baseX + UiKit.scale(2);
			int placeholderH = iconHeight;

			// dashed outline of the empty slot
			Color dashed = UiKit.trackColor;
			int dashW = UiKit.scale(8);
			int gapW = UiKit.scale(6);
			int thickness = Math.max(1, UiKit.scale(2));
			spriteBatch.H(dashed);
			// Dashes repeat every dashW+gapW, and the last one is clipped by Math.min. With scale
			// returning its argument and a width of 30, dashes start at 0, 14 and 28 with lengths
			// 8, 8 and 2.
			for (int px = 0; px < placeholderWidth; px += dashW + gapW) {
				int seg = Math.min(dashW, placeholderWidth - px);
				Sprites.getImage(SpriteId.pixelImage).drawAtSize(spriteBatch, placeholderX + px,
						goldY, seg, thickness);
				Sprites.getImage(SpriteId.pixelImage).drawAtSize(spriteBatch, placeholderX + px,
						goldY + placeholderH - thickness, seg, thickness);
			}
			for (int py = 0; py < placeholderH; py += dashW + gapW) {
				int seg = Math.min(dashW, placeholderH - py);
				Sprites.getImage(SpriteId.pixelImage).drawAtSize(spriteBatch, placeholderX,
						goldY + py, thickness, seg);
				Sprites.getImage(SpriteId.pixelImage).drawAtSize(spriteBatch,
						placeholderX + placeholderWidth - thickness, goldY + py, thickness, seg);
			}
			spriteBatch.H(Color.WHITE);

			// The sine keeps bob between -1 and 1, so as phase advances the icon moves by up to
			// scale(2) pixels above and below its centred position.
			float bob = (float) Math.sin(phase * 2.2f);
			int arrowSize = Math.round(placeholderH * 0.72f);
			int arrowX = Layout.align(placeholderWidth, arrowSize, 2, placeholderX);
			int arrowY = Easing.sumOffsets(placeholderH, arrowSize, 2, goldY,
					Math.round(bob * UiKit.scale(2)));
			spriteBatch.H(UiKit.tintFor(accentColor, SpriteId.touchAppIcon));
			Sprites.getImage(SpriteId.touchAppIcon)
					.drawAtSize(spriteBatch, arrowX, arrowY, arrowSize, arrowSize);
			spriteBatch.H(Color.WHITE);
			String clickText = clickHint2;
			// Starts the prompt so that two small text lines are centred vertically in rowHeight,
			// even when it ends up on one line.
			int promptY = cardNameY + (this.rowHeight - getSmallLineHeight() * 2) / 2;
			BitmapFont innerFont = UiKit.fontValue;
			if (innerFont != null && clickText != null) {
				int textWidth = measureTextWidth(innerFont, clickText);
				int spaceAt = clickText.indexOf(' ');
				// The prompt is wrapped only when it is too wide and contains a space. Each half
				// is still truncated to goldWidth, so a very long word cannot overflow.
				if (textWidth > goldWidth && spaceAt >= 0) {
					int split = indexOfSpaceNearestMiddle(clickText);
					drawColoredText(spriteBatch, innerFont,
							truncateText(goldWidth, innerFont,
									clickText.substring(0, split).trim()), rightInset, promptY,
							accentColor);
					drawColoredText(spriteBatch, innerFont,
							truncateText(goldWidth, innerFont,
									clickText.substring(split + 1).trim()), rightInset,
							promptY + getSmallLineHeight(), accentColor);
				} else {
					drawColoredText(spriteBatch, innerFont,
							truncateText(goldWidth, innerFont, clickText), rightInset, promptY,
							accentColor);
				}
			}
		} else {
			int chipX = baseX + UiKit.scale(2);
			int chipH = iconHeight;
			EMPTY.draw(spriteBatch, chipX, goldY, chipH, 0.0f, 0.0f);

			// Centres the block whose height computeContentHeight returns inside rowHeight,
			// starting from cardNameY.
			int resourceY = (rowHeight - this.computeContentHeight()) / 2 + cardNameY;
			BitmapFont rowFont = UiKit.fontValue;
			// This labelled block lets the trophy branch leave with break, so the level bar is
			// skipped when the game name is shown.
			resources:
			{
				// The ideology pill and whatever follows it are drawn only for a positive
				// ideologyCode; zero or less leaves this space empty.
				if (rowFont != null && ideologyCode > 0) {
					int pillH = getSmallLineHeight() + UiKit.scale(8);
					int pad8 = UiKit.scale(8);
					int pillGap = pad8 * 2;
					int pillW = Math.min(goldWidth, measureTextWidth(rowFont, defaultText) + pillGap);
					// Clamps the code into the palette. For example, a code of 9 with six colours
					// uses index 5.
					Color banner = PLAYER_COLORS[Math.max(0, Math.min(PLAYER_COLORS.length - 1,
							ideologyCode))];
					UiKit.drawBox(spriteBatch, rightInset, resourceY, pillW, pillH, banner,
							UiKit.borderColor, UiKit.scale(1));
					String line = defaultText;
					drawColoredText(spriteBatch, rowFont,
							truncateText(pillW - pillGap, rowFont, line), rightInset + pad8,
							UiKit.textBaselineY(rowFont, resourceY, pillH), UiKit.valueTextColor);

					// The game name is placed beside the pill only when flagB is off; with flagB
					// on, the same trophy appears in the support lines instead.
					if (!flagB && gameName != null) {
						int trophy = UiKit.scale(14);
						int gap = UiKit.scale(10);
						int trophyX = rightInset + pillW + gap;
						int nameW = measureTextWidth(rowFont, gameName);
						int iconEnd = trophyX + trophy;
						// Draws the trophy and name only if their combined run ends within the
						// card. If it does not fit, control falls through to the level bar.
						if (MathUtil.endWithGap(5, iconEnd, nameW) <= rightInset + goldWidth) {
							spriteBatch.H(UiKit.tintFor(UiKit.iconTint, SpriteId.trophyIcon));
							Sprites.getImage(SpriteId.trophyIcon).drawAtSize(spriteBatch, trophyX,
									Layout.align(pillH, trophy, 2, resourceY), trophy, trophy);
							spriteBatch.H(Color.WHITE);
							drawColoredText(spriteBatch, rowFont, gameName, UiKit.scale(5) + iconEnd,
									UiKit.textBaselineY(rowFont, resourceY, pillH), textColor);
							hitX2 = trophyX;
							hitY2 = resourceY;
							// The hit area covers both the trophy and the name text, so clicking
							// either one counts.
							hitWidth2 = MathUtil.endWithGap(5, trophy, nameW);
							hitHeight2 = pillH;
							break resources;
						}
					}

					// five-step level bar next to the pill
					int segW = UiKit.scale(7);
					int segGap = UiKit.scale(3);
					int segH = UiKit.scale(10);
					int left = UiKit.scale(10) + (rightInset + pillW);
					// The bar is drawn only if four gaps, five segments and the left offset fit.
					// With scale returning its argument, that is 12 + 35 = 47 pixels past left.
					if (segGap * 4 + segW * 5 + left <= rightInset + goldWidth) {
						Color segFill = PLAYER_COLORS_LIGHT[Math.max(0, Math.min(PLAYER_COLORS_LIGHT.length - 1, ideologyCode))];
						int iy = Layout.align(pillH, segH, 2, resourceY);
						for (int i = 0; i < 5; i++) {
							int ix = MathUtil.segmentX(segW, segGap, i, left);
							// Segments whose index is below ideologyCode are filled. A code of 3
							// fills the first three and leaves two as outlines only.
							if (i < ideologyCode) {
								UiKit.fillRect(spriteBatch, ix, iy, segW, segH, segFill);
							}
							UiKit.strokeRect(ix, iy, segW, segH, Math.max(1, UiKit.scale(1)), frameColor,
									spriteBatch);
						}
					}
				}
			}

			BitmapFont supportFont = UiKit.fontSubtext;
			if (supportFont != null) {
				int glyph = UiKit.scale(16);
				int stripSize = this.getDefaultLineHeight();
				int gap = UiKit.scale(7);
				int textX = gap + (rightInset + glyph);

				int supportY = UiKit.scale(8) + MathUtil.endWithGap(8, this.getSmallLineHeight(),
						resourceY);

				// With flagB on, the hint strip takes the first support line. supportY moves down
				// even when hintText is null, which leaves that strip blank.
				if (flagB) {
					if (hintText != null) {
						spriteBatch.H(UiKit.tintFor(UiKit.iconTint, SpriteId.trophyIcon));
						Sprites.getImage(SpriteId.trophyIcon).drawAtSize(spriteBatch, rightInset,
								Layout.align(stripSize, glyph, 2, supportY), glyph, glyph);
						spriteBatch.H(Color.WHITE);
						drawFittedText(spriteBatch, supportFont, hintText, textX, supportY, stripSize,
								rightInset + goldWidth - textX, textColor, 0.85f);
						// This overwrites nothing from the trophy branch above, because that
						// branch only runs when flagB is off.
						hitX2 = rightInset;
						hitY2 = supportY;
						hitWidth2 = goldWidth;
						hitHeight2 = stripSize;
					}
					supportY = MathUtil.endWithGap(5, stripSize, supportY);
				}

				if (formName != null) {
					Country country = countryInfo;
					EmblemRenderer.drawDefaultEmblem(spriteBatch, country, rightInset,
							(stripSize - glyph) / 2.0f + supportY, glyph,
							EmblemRenderer.readableFormColor(country));
					drawFittedText(spriteBatch, supportFont, formName, textX, supportY, stripSize,
							rightInset + goldWidth - textX, textColor, 0.85f);
				}

				// Moves down one strip for the footer line whether or not formName was drawn, so
				// the footer keeps a fixed position.
				supportY = supportY + stripSize + UiKit.scale(5);
				String subtitle = footerText;
				if (subtitle != null) {
					spriteBatch.H(UiKit.tintFor(accentColor, SpriteId.decoCastleIcon));
					Sprites.getResolved(SpriteId.decoCastleIcon).drawAtSize(spriteBatch, rightInset,
							Layout.align(stripSize, glyph, 2, supportY), glyph, glyph);
					spriteBatch.H(Color.WHITE);
					drawFittedText(spriteBatch, supportFont, subtitle, textX, supportY, stripSize,
							rightInset + goldWidth - textX, textColor, 0.85f);
				}
			}
		}

		// The second column gets what is left rather than another halfWidth, so an odd width is
		// absorbed. For example, 301 gives columns of 146 and 147 with an 8-pixel gap.
		int halfWidth = (contentWidth - UiKit.scale(8)) / 2;
		int row1Y = baseY + bottomRowY;
		drawDetailRow(baseX, row1Y, halfWidth, SpriteId.peopleIcon, spriteBatch, leftTopLabel,
				leftLabel, description, noCountry);
		drawDetailRow(baseX + halfWidth + UiKit.scale(8), row1Y,
				contentWidth - halfWidth - UiKit.scale(8), SpriteId.globeIcon, spriteBatch,
				areaLabel, caption, countryName, noCountry);
		int row2Y = baseY + column4X;
		drawButtonRow(baseX, row2Y, contentWidth, SpriteId.strengthIcon, spriteBatch, armyLabel);

		int row3Y = row2Y + rowGap2;
		// The first two columns use colWidth and the third takes the rest of contentWidth, so
		// rounding never leaves a gap at the right edge.
		int colWidth = Easing.solveLinearDivide(UiKit.scale(8), 2, contentWidth, 3);
		drawCountryRow(baseX, row3Y, colWidth, barWidth1, spriteBatch, actionLabel1, actionSub1,
				noCountry);
		drawCountryRow(baseX + colWidth + UiKit.scale(8), row3Y, colWidth, artilleryCount,
				spriteBatch, actionLabel2, actionSub2, noCountry);
		drawCountryRow(baseX + (colWidth + UiKit.scale(8)) * 2, row3Y,
				contentWidth - (colWidth + UiKit.scale(8)) * 2, barWidth3, spriteBatch, actionLabel3,
				actionSub3, noCountry);

		int footerRow = baseY + bottomGap;
		drawButtonRow(baseX, footerRow, contentWidth, SpriteId.handshakeIcon, spriteBatch,
				bottomValue);

		BitmapFont hintFont = UiKit.fontSubtext;
		if (hintFont != null) {
			// Each stat label is truncated to end 8 pixels before columnOffset, where its value
			// starts.
			for (int i = 0; i < statCount; i++) {
				int baseline = UiKit.textBaselineY(hintFont, statY[i], lineHeight);
				drawColoredText(spriteBatch, hintFont,
						truncateText(columnOffset - UiKit.scale(8), hintFont, statLabels[i]),
						baseX, baseline, accentColor);
				if (statValues[i] != null) {
					drawColoredText(spriteBatch, hintFont, statValues[i], baseX + columnOffset,
							baseline, accentColor);
				}
			}

			if (noCountry) {
				// placeholder bars instead of the entry chips
				if (statCount != 0) {
					int top = statY[0];
					int barX = baseX + columnOffset;
					// Two fixed placeholder bars stand in for the entry chips. barX moves past
					// each bar before the next one is drawn.
					for (int i = 0; i < 2; i++) {
						int barWidth = Easing.subtractProduct(18, i, UiKit.scale(92));
						UiKit.drawBox(spriteBatch, barX, top, barWidth, lineHeight,
								UiKit.idleFill, UiKit.trackColor, Math.max(1, UiKit.scale(1)));
						UiKit.fillRect(spriteBatch, barX + UiKit.scale(8),
								Easing.divideOffset(8, lineHeight, 2, top),
								barWidth - UiKit.scale(16), UiKit.scale(8), barColor);
						barX = MathUtil.endWithGap(6, barWidth, barX);
					}
				}
			} else {
				for (int i = 0; i < entryCount; i++) {
					int rowX = entryX[i];
					int rowY = entryY[i];
					int w = entryWidth[i];
					int bh = lineHeight;
					boolean iconed = countryRows[i] != null;
					// The selected entry always gets the selected fill, but it gets the accent
					// border only when it also has a country row to show as an icon.
					boolean match = i == focusRow;
					UiKit.drawBox(spriteBatch, rowX, rowY, w, bh,
							match ? UiKit.selectedFill : UiKit.idleFill,
							(match && iconed) ? accentColor : UiKit.trackColor,
							Math.max(1, UiKit.scale(1)));
					BitmapFont textFont = UiKit.fontSubtext;
					if (textFont != null && entryLabels[i] != null) {
						int baseline = UiKit.textBaselineY(textFont, rowY, bh);
						if (iconed) {
							int tx = rowX + UiKit.scale(6);
							int tw = UiKit.scale(21);
							int th = UiKit.scale(14);
							int ty = Easing.divideOffset(14, bh, 2, rowY);
							drawItemIcon(tx, ty, tw, th, countryRows[i], spriteBatch);
							drawColoredText(spriteBatch, textFont, entryLabels[i],
									tx + tw + UiKit.scale(6), baseline, textColor);
						} else {
							// Entries without an icon centre their text. For example, w 80 and
							// text 50 wide place it 15 pixels in from rowX.
							int w2 = measureTextWidth(textFont, entryLabels[i]);
							drawColoredText(spriteBatch, textFont, entryLabels[i],
									rowX + (w - w2) / 2, baseline, accentColor);
						}
					}
				}

				BitmapFont extraFont = UiKit.fontValue;
				if (footerRowY >= 0 && extraFont != null) {
					int iconSize = UiKit.scale(14);
					int rowRight = baseX + columnOffset;
					int rowMid = footerRowY + lineHeight / 2;
					int iconY = rowMid - iconSize / 2;
					spriteBatch.H(UiKit.tintFor(accentColor, SpriteId.touchAppIcon));
					Sprites.getImage(SpriteId.touchAppIcon).drawAtSize(spriteBatch, rowRight, iconY,
							iconSize, iconSize);
					spriteBatch.H(Color.WHITE);
					int textW = UiKit.scale(5);
					int textX = rowRight + iconSize + textW;
					// The hint text width is measured against the card's right edge, rightX +
					// column2Width, starting from textX after the icon.
					int textW2 = MathUtil.fitWidth(24, rightX + column2Width, textX);
					BitmapFont smallFont = UiKit.fontValue;
					String extraLine = chipsHint;
					drawColoredText(spriteBatch, smallFont,
							truncateText(textW2, UiKit.fontValue, extraLine), textX,
							rowMid - fontHeight(UiKit.fontValue) / 2, accentColor);
				}
			}
		}
	}

	public final void setScroll(int mouseY) {
		// Reads the fields contentLeft and contentWidth, not the contentWidth local that drawCard
		// declares for its own use.
		int trackY = contentLeft + clickX;
		int trackH = contentWidth - clickX - UiKit.scale(8);
		// Returns before the division when the track has no height, so a zero or negative size
		// cannot produce an invalid ratio.
		if (trackH <= 0) return;
		float thumbRatio = Easing.clampQuotient(mouseY - trackY, trackH, 1.0f, 0.0f);
		// Sets lineX and currentScroll to the same value, so both start from the new position
		// before applyScroll runs.
		lineX = currentScroll = thumbRatio * dragMaxY;
		applyScroll();
	}

	public final void selectOption(int index) {
		// Clamps the index into range. For example, with four difficulties, -1 becomes 0 and 7
		// becomes 3. If the array is empty the index becomes 0 and the lookup below throws.
		difficultyIndex = Math.max(0, Math.min(difficulties.length - 1, index));
		Difficulty d = difficulties[difficultyIndex];
		devBuff = d.startValue;
		battleBuff = d.endValue;
		// The handler's label is refreshed before applyDifficulty, so it already shows the new
		// difficulty when that call runs.
		if (actionHandler != null) actionHandler.text2 = getDifficultyLabel();
		applyDifficulty();
	}
}
