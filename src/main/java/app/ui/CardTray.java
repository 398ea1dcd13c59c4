/*
 * Keeps a newest-first stack of notice cards, draws each one and can send a card along a curved
 * flight to a point that the listener resolves. addCard puts a CardView at index 0, fills in its
 * icon ids and, when more than three cards are resting, starts the oldest ones on their way
 * through layoutCard. The static draw helpers build a card from a drop-shadowed frame, a ring face
 * chosen by the notice type's ordinal, and text rows laid out by wrapText and measureHeight. Those
 * helpers share the static scratch colours and UiDraw.layout, so any colour they return is
 * overwritten by the next helper call.
 */
package app.ui;

import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.UiDraw;
import app.effects.FadeEffect;
import app.game.SoundManager;
import ru.nortarex.david.cgs.menus.AnimState;
import ru.nortarex.david.cgs.menus.CardListener;
import ui.cell.ActionWidget;
import ui.cell.BaseActor;
import app.util.MathUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stack of notice cards, each drawn with an animated progress ring and its
 * text rows. A card can fly off along a curved path towards a point that the
 * {@link CardListener} resolves.
 */
public final class CardTray {
	
	/**
	 * Receives the target that listener.resolvePosition writes in layoutCard; only indexes 0 and 1
	 * are read from it.
	 */
	public static final float[] scratchPoint = new float[3];
	public static final float[] scratchCurve = new float[2];
	public static final float[] scratchArc = new float[2];
	
	public static final Color shadowColor = UiDraw.themeColor("fffcf6ff", "1c1b19ff");
	public static final Color frameColor = UiDraw.themeColor("c9bfadff", "4a4744ff");
	public static final Color textColor = UiDraw.themeColor("2b2823ff", "f4f0e2ff");
	public static final Color mutedColor = UiDraw.themeColor("857c6eff", "beb7a6ff");
	public static final Color slotColor = UiDraw.themeColor("ede7dbff", "2e2c29ff");
	public static final Color ringBackColor = UiDraw.themeColor("ede7dcff", "131211ff");
	public static final Color trackColor = UiDraw.themeColor("cdc3b1ff", "423f3bff");
	public static final Color accentColor = UiDraw.themeColor("9c6a14ff", "f2b447ff");
	public static final Color positiveColor = UiDraw.themeColor("2e7632ff", "8cd973ff");
	public static final Color negativeColor = UiDraw.themeColor("b3342bff", "ff6e5dff");
	public static final Color alertColor = negativeColor;
	public static final Color dropShadowColor = UiDraw.themeColor("00000038", "00000052");
	/**
	 * Returned by withAlpha and reused on every call, so a caller must pass the result on before
	 * calling withAlpha again.
	 */
	public static final Color tintScratch = new Color();
	/**
	 * Shared working colour of drawCircle, drawArc and drawProgressArc; each of them sets it just
	 * before it draws.
	 */
	public static final Color haloScratch = new Color();
	/**
	 * Holds the badge font's colour while drawCardFace draws the count, so the finally block can
	 * put it back.
	 */
	public static final Color labelScratch = new Color();
	/**
	 * Outline colour for drawIconDisc; its alpha follows the caller's fade.
	 */
	public static final Color pipScratch = new Color();
	
	public float scrollX;
	public float scrollY;
	
	/**
	 * Index 0 is the newest card: addCard inserts there and also moves a refreshed duplicate
	 * there.
	 */
	public final ArrayList<CardView> cards = new ArrayList<>();
	
	/** Bounded history of notices. */
	public final ArrayList<Notice> recentEntries = new ArrayList<>();
	
	/**
	 * May be null; fireAction, layoutCard and resolveIcons each check it before use.
	 */
	public final CardListener listener;
	
	// three permanent slots, updated in place
	public final ArrayList<BaseActor> slots = new ArrayList<>(3);
	/**
	 * Parallel to slots, one owner per slot index; resetSlots clears both together.
	 */
	public final CardView[] slotOwners = new CardView[3];
	
	public CardTray(CardListener listener) {
		this.listener = listener;
		// Exactly three slots are made here and never added or removed later, so slot indexes 0 to
		// 2 are always valid.
		for (int i = 0; i < 3; i++) {
			slots.add(new ActionWidget(this, i, 2));
		}
	}
	
	/**
	 * Returns dp(16) plus the slot index unless an animation is running, in which case the result
	 * comes from MathUtil.maxWithGap over the animation's bottom edge (baseY + extent) and that
	 * base.
	 */
	public static int offsetForSlot(int slot, AnimState s) {
		int base = UiDraw.dp(16) + slot;
		return (s != null && s.phase != AnimState.Phase.IDLE) ?
		       MathUtil.maxWithGap(8, s.baseY + s.extent, base) :
		       base;
	}
	
	/** A word-wrap into at most {@code maxLines} rows; oversized words are hard-broken, the last row is ellipsized. */
	public static void wrapText(BitmapFont font, String text, int width, int maxLines, ArrayList<String> out) {
		// Cleared first, so after any return the list holds only this call's rows; null or empty
		// text leaves it empty.
		out.clear();
		if (text == null || text.isEmpty()) {
			return;
		}
		// With no font to measure or no positive width, the whole text becomes one unwrapped row.
		if (font == null || width <= 0) {
			out.add(text);
			return;
		}
		// Splits on single spaces, so a run of spaces produces empty words that each join the line
		// with one extra space.
		ArrayDeque<String> words = new ArrayDeque<>(Arrays.asList(text.split(" ")));
		StringBuilder line = new StringBuilder();
		// Stops one row short of maxLines so the last row can collect every remaining word and be
		// ellipsized. With maxLines 1 or less the loop never runs and all the text goes into that
		// single ellipsized row.
		while (!words.isEmpty() && out.size() < maxLines - 1) {
			String word = words.peekFirst();
			// The word joins the current line only if the joined string still measures within
			// width; it is then consumed.
			String candidate = line.length() == 0 ? word : line + " " + word;
			UiDraw.layout.setText(font, candidate);
			if (UiDraw.layout.width <= width) {
				line.setLength(0);
				line.append(candidate);
				words.pollFirst();
				continue;
			}
			// The word doesn't fit but the line has content: that line is emitted and the same
			// word is retried on an empty row without being consumed.
			if (line.length() > 0) {
				out.add(line.toString());
				line.setLength(0);
				continue;
			}
			// otherwise a single word that cannot fit width.
			int lo = 1;
			int hi = word.length();
			while (lo < hi) {
				// Rounding mid up ensures that lo = mid always makes progress and the search ends.
				int mid = (lo + hi + 1) >>> 1;
				UiDraw.layout.setText(font, word, 0, mid, Color.WHITE, 0, 0,
						false, null);
				if (UiDraw.layout.width <= width) {
					lo = mid;
				}
				else {
					hi = mid - 1;
				}
			}
			// The fitting prefix becomes its own row; the rest is pushed back to the front so it
			// is wrapped again.
			out.add(word.substring(0, lo));
			words.pollFirst();
			if (lo < word.length()) {
				words.addFirst(word.substring(lo));
			}
		}
		// Words left over once the row limit is reached are added to whatever partial line
		// remains.
		for (String rest : words) {
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(rest);
		}
		if (line.length() > 0) {
			// The last row is cut to width here; when every word already fitted, this row is
			// unchanged.
			out.add(UiDraw.ellipsize(font, line.toString(), width));
		}
	}
	
	/** The accent colour of a notice, chosen by the ordinal of its type. */
	public static Color colorForKind(Notice n) {
		// Chooses the colour by ordinal, so reordering the enum changes colours; ordinal 0 and
		// anything past 11 fall back to mutedColor. Ordinals 8 and 11 prefer the notice's own tint
		// when it has one.
		switch (n.type.ordinal()) {
			case 1:
				return accentColor;
			case 2:
				return positiveColor;
			case 3:
			case 4:
			case 5:
				return negativeColor;
			case 6:
			case 7:
				return Palette.PALETTE_10;
			case 8:
				return n.tint != null ? n.tint : positiveColor;
			case 9:
				return positiveColor;
			case 10:
				return accentColor;
			case 11:
				return n.tint != null ? n.tint : accentColor;
			default:
				return mutedColor;
		}
	}
	
	/** {@code color} with its alpha multiplied by {@code alpha}, for slide fades. */
	public static Color withAlpha(Color color, float alpha) {
		// Example: a colour with alpha 0.8 and an alpha of 0.5 gives 0.4; the colour channels stay
		// as they are.
		tintScratch.set(color.r, color.g, color.b, color.a * alpha);
		return tintScratch;
	}
	
	/** A filled disc with a fainter one-pixel rim. */
	public static void drawCircle(float cx, float cy, float radius, float alpha, Color color, SpriteBatch batch) {
		// Nothing is drawn for a non-positive radius or for an alpha that is nearly zero.
		if (radius <= 0 || alpha <= 0.01f) {
			return;
		}
		Color w = haloScratch;
		w.set(color.r, color.g, color.b, color.a * alpha);
		// An inner radius of 0 over a full 360 degrees fills the disc.
		UiDraw.drawRing(cx, cy, radius, 0f, 0f, 360f, w, batch);
		w.set(color.r, color.g, color.b, color.a * alpha * 0.45f);
		// A one-pixel annulus just outside the disc at 45% of its alpha softens the edge.
		UiDraw.drawRing(cx, cy, radius + 1f, radius, 0f, 360f, w, batch);
	}
	
	public static int measureHeight(CardView slot) {
		// Must match what drawCardText draws, because drawCardText centres the text block
		// vertically with (height - measureHeight) / 2.
		int h = slot.lines.size() * bodyLineHeight();
		if (slot.notice.header != null) {
			// The header row is added with the same MathUtil.nextPosition call that drawCardText
			// uses to step past the header, so the two stay in step.
			h = MathUtil.nextPosition(2, titleLineHeight(), h);
		}
		if (slot.descLines > 0) {
			int gap = UiDraw.dp(6);
			int rows = LayoutMath.rowsHeight(4, titleLineHeight(), slot.descLines, gap);
			// Each description row after the first adds one dp(6) gap on top of the height from
			// LayoutMath.rowsHeight.
			h += UiDraw.dp(6) * (slot.descLines - 1) + rows;
		}
		return h;
	}
	
	/**
	 * Draws the card's ring at ({@code cx}, {@code cy}): a track that fills by
	 * the notice's type, with its icons and badge; {@code alpha} fades it all.
	 */
	public static void drawCardFace(SpriteBatch batch, CardView view, float cx, float cy, int ringSize, float alpha) {
		// The ordinal cases match those in colorForKind; ordinal 0 and unknown ordinals draw only
		// the background disc.
		Notice n = view.notice;
		float ringRadius = ringSize * 0.5f;
		float trackFrac = 1f;
		// Maps appearProgress 0.13 to 0 and 1.03 to 1, clamped; for example, 0.58 gives 0.5. A
		// refreshed duplicate restarts at 0.26, so its ring strokes in again from about 0.14.
		float draw = FadeEffect.saturate((view.appearProgress - 0.13f) / 0.9f); // the ring strokes in during 0.13-1.03
		// Stays 0 until draw reaches 0.55 and reaches its end value when draw reaches 1.
		float badgeDraw = FadeEffect.easeOutBackParam(FadeEffect.saturate((draw - 0.55f) / 0.45f), 0.8f); // badge pops in once the ring is 55% drawn
		// The coloured band is inset at least one pixel from the ring edge and is at least 2.5
		// pixels thick.
		float strokeOuter = ringRadius - Math.max(1f, UiDraw.dpF(1.5f));
		float strokeInner = strokeOuter - Math.max(2.5f, UiDraw.dpF(3.5f));
		drawCircle(cx, cy, ringRadius, alpha, ringBackColor, batch);
		switch (n.type.ordinal()) {
			case 1: {
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac, trackColor, alpha);
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac *
				                                                     FadeEffect.easeOut(draw), accentColor, alpha);
				// Comes from resolveIcons; -1 makes drawIconDisc draw nothing.
				int coin = view.resolvedIcons[0];
				drawIconDisc(cx, cy, ringRadius * 1.04f, alpha, coin, batch);
				drawIconBadge(batch, cx, cy, ringRadius, ImageAssets.accountBalanceIcon, accentColor, badgeDraw, alpha);
				break;
			}
			case 2: {
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac, trackColor, alpha);
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac *
				                                                     FadeEffect.easeOut(draw), positiveColor, alpha);
				// As eased goes from 0 to 1, the second icon's centre moves from 0.5 to 0.24 ring
				// radii left of centre while its alpha rises through MathUtil.scaledLerp.
				float eased = FadeEffect.easeOut(draw);
				// the second icon slides in behind the first
				drawIconDisc(cx - (0.5f - 0.26f * eased) * ringRadius, cy - 0.22f * ringRadius, 0.74f * ringRadius,
						MathUtil.scaledLerp(eased, 0.2f, 1f, alpha), view.resolvedIcons[1], batch);
				float shift = 0.14f * ringRadius;
				drawIconDisc(cx + shift, cy + shift, ringRadius * 0.84f, alpha, view.resolvedIcons[0], batch);
				drawIconBadge(batch, cx, cy, ringRadius, ImageAssets.checkIcon, positiveColor, badgeDraw, alpha);
				break;
			}
			case 3:
			case 4: {
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac, trackColor, alpha);
				// Clamped only from below, so a fillRatio above 1 draws past the track's end.
				float fill = Math.max(0f, n.fillRatio);
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac * fill *
				                                                     FadeEffect.easeOut(draw), negativeColor, alpha);
				drawProgressArc(batch, n, cx, cy, strokeInner, strokeOuter, alpha);
				drawIconDisc(cx, cy, ringRadius * 1.04f, alpha, view.resolvedIcons[0], batch);
				drawIconBadge(batch, cx, cy, ringRadius, ImageAssets.warningIcon, negativeColor, badgeDraw, alpha);
				break;
			}
			case 5: {
				// Clamped to 1 to 12 segments; a single segment has no gaps.
				int segs = Math.max(1, Math.min(12, n.segments));
				float segGap = segs > 1 ? 0.025f : 0f; // fraction of the ring per gap
				// Example with 4 segments: each takes (1 - 0.1) / 4 = 0.225 of the ring, and
				// segment i starts at i * 0.25 + 0.0125, half a gap from the top.
				float segFrac = trackFrac * (1f - segGap * segs) / segs;
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac, trackColor, alpha);
				for (int i = 0; i < segs; i++) {
					// Segments fill one after another as draw * segs passes each index; once one
					// has not started, none after it have, hence the break.
					float gp = FadeEffect.saturate(draw * segs - i);
					if (gp <= 0f) {
						break;
					}
					float start = i * (segFrac + segGap) + segGap * 0.5f;
					// Only the last segment is drawn at full alpha; the earlier ones are drawn at
					// 62%.
					drawArc(batch, cx, cy, strokeInner, strokeOuter, start, start + segFrac *
					                                                              FadeEffect.easeOut(gp), negativeColor, alpha *
					                                                                                                     (i ==
					                                                                                                      segs -
					                                                                                                      1 ?
					                                                                                                      1f :
					                                                                                                      0.62f));
				}
				drawIconDisc(cx, cy, ringRadius * 1.04f, alpha, view.resolvedIcons[0], batch);
				drawIconBadge(batch, cx, cy, ringRadius, ImageAssets.decoSwordsIcon, negativeColor, badgeDraw, alpha);
				break;
			}
			case 6: {
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac, trackColor, alpha);
				float fill = FadeEffect.easeOut(draw);
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac * fill, Palette.PALETTE_10, alpha);
				drawStatusIcon(batch, n, cx, cy, strokeInner - Math.max(2f, UiDraw.dpF(3f)), alpha);
				// the urgent mark wins over the count
				if (n.urgent) {
					drawIconBadge(batch, cx, cy, ringRadius, ImageAssets.workspacePremiumIcon, Palette.PALETTE_10,
							badgeDraw, alpha);
				}
				else if (badgeDraw > 0.01f && n.badgeCount > 0) {
					float br = ringRadius * 0.38f * badgeDraw;
					float bx = cx + ringRadius * 0.64f;
					float by = cy - ringRadius * 0.64f;
					float bezel = br + Math.max(1.5f, UiDraw.dpF(2f));
					drawCircle(bx, by, bezel, alpha, shadowColor, batch);
					drawCircle(bx, by, br, alpha, Palette.PALETTE_10, batch);
					// Counts above nine are shown as "9+" so the label stays short.
					String count = n.badgeCount > 9 ? "9+" : String.valueOf(n.badgeCount);
					float maxDia = br * 1.5f;
					BitmapFont badgeFont = UiDraw.badgeFont != null ? UiDraw.badgeFont : UiDraw.fallbackFont;
					if (badgeFont != null && count != null && maxDia > 2f && alpha > 0.01f) {
						float prevSx = badgeFont.getData().scaleX;
						float prevSy = badgeFont.getData().scaleY;
						labelScratch.set(badgeFont.getColor());
						try {
							UiDraw.layout.setText(badgeFont, count);
							// Scales the label down, never up, to fit both the badge width and 78%
							// of its height. Example: with br 10, maxDia is 15, so a 20-pixel-wide
							// label gets fit 0.75.
							float fit = Math.min(1f, Math.min(maxDia /
							                                  Math.max(1f, UiDraw.layout.width),
									maxDia *
									0.78f /
									Math.max(1f, UiDraw.layout.height)));
							if (fit < 1f) {
								badgeFont.getData().setScale(prevSx * fit, prevSy * fit);
								UiDraw.layout.setText(badgeFont, count);
							}
							badgeFont.setColor(shadowColor.r, shadowColor.g, shadowColor.b, shadowColor.a *
							                                                                alpha);
							badgeFont.draw(batch, count,
									Math.round(bx - UiDraw.layout.width *
									                0.5f),
									Math.round(by - UiDraw.layout.height *
									                0.5f));
						}
						finally {
							// The font is shared with other drawing, so its scale and colour are
							// always restored, even if drawing throws.
							badgeFont.getData().setScale(prevSx, prevSy);
							badgeFont.setColor(labelScratch);
						}
						
					}
				}
				break;
			}
			case 7: {
				// two segments around the ring
				int n0 = 2;
				// Each of the two segments covers 0.47 of the ring; they start at 0.015 and 0.515,
				// which leaves a 0.03 gap between them.
				float seg = (1f - 0.03f * n0) / n0;
				float thick = Math.max(1f, UiDraw.dpF(1.5f));
				for (int i = 0; i < n0; i++) {
					float start = i * (seg + 0.03f) + 0.015f;
					// Segments below badgeCount are drawn whole in mutedColor. The others get a
					// track plus two thin edge strokes that grow with draw.
					if (i < n.badgeCount) {
						drawArc(batch, cx, cy, strokeInner, strokeOuter, start, start + seg, mutedColor, alpha);
					}
					else {
						float fill = seg * FadeEffect.easeOut(draw);
						drawArc(batch, cx, cy, strokeInner, strokeOuter, start, start + seg, trackColor, alpha);
						drawArc(batch, cx, cy, strokeOuter - thick, strokeOuter,
								start, start + fill, Palette.PALETTE_10, alpha);
						drawArc(batch, cx, cy, strokeInner, strokeInner + thick,
								start, start + fill, Palette.PALETTE_10, alpha);
					}
				}
				// A negative badgeIcon or a missing image ends the case without a centre mark.
				if (n.badgeIcon < 0) {
					break;
				}
				LazyTexture mark = ImageManager.getImage(n.badgeIcon);
				if (mark == null) {
					break;
				}
				float markSize = strokeInner * 1.1f;
				batch.setColor(UiDraw.fadedColor(n.badgeIcon, Palette.PALETTE_10, alpha));
				mark.drawStretched(batch, cx - markSize * 0.5f,
						cy - markSize * 0.5f, markSize,
						markSize, true);
				batch.setColor(Color.WHITE);
				break;
			}
			case 8: {
				float fill = FadeEffect.easeOut(draw);
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac, trackColor, alpha);
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac * fill, positiveColor, alpha);
				drawStatusIcon(batch, n, cx, cy, strokeInner - Math.max(2f, UiDraw.dpF(3f)), alpha);
				drawIconBadge(batch, cx, cy, ringRadius, ImageAssets.insightsIcon, positiveColor, badgeDraw, alpha);
				break;
			}
			case 9: {
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac, trackColor, alpha);
				float fill = Math.max(0f, n.fillRatio);
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac * fill *
				                                                     FadeEffect.easeOut(draw), positiveColor, alpha);
				drawProgressArc(batch, n, cx, cy, strokeInner, strokeOuter, alpha);
				drawIconDisc(cx, cy, ringRadius * 1.04f, alpha, view.resolvedIcons[0], batch);
				drawIconBadge(batch, cx, cy, ringRadius, ImageAssets.flagIcon, accentColor, badgeDraw, alpha);
				break;
			}
			case 10: {
				float fill = FadeEffect.easeOut(draw);
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac, trackColor, alpha);
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac * fill, accentColor, alpha);
				drawIconDisc(cx, cy, ringRadius * 1.04f, alpha, view.resolvedIcons[0], batch);
				drawIconBadge(batch, cx, cy, ringRadius, ImageAssets.checkIcon, positiveColor, badgeDraw, alpha);
				break;
			}
			case 11: {
				// Uses the notice's tint when it has one, else accentColor, through colorForKind.
				Color color = colorForKind(n);
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac, trackColor, alpha);
				float fill = Math.max(0f, n.fillRatio);
				drawArc(batch, cx, cy, strokeInner, strokeOuter, 0f, trackFrac * fill *
				                                                     FadeEffect.easeOut(draw), color, alpha);
				drawProgressArc(batch, n, cx, cy, strokeInner, strokeOuter, alpha);
				drawIconDisc(cx, cy, ringRadius * 1.04f, alpha, view.resolvedIcons[0], batch);
				// The badge is drawn only when the notice names a badge icon.
				if (n.badgeIcon >= 0) {
					drawIconBadge(batch, cx, cy, ringRadius, n.badgeIcon, color, badgeDraw, alpha);
				}
				break;
			}
			default:
				break;
		}
	}
	
	/** A small badge disc at the ring's lower right, with an icon on it. */
	public static void drawIconBadge(SpriteBatch batch, float cx, float cy, float ringRadius, int iconId, Color color,
	                                 float amount, float alpha) {
		// Skipped until the pop-in has started, so no badge flashes in at size zero.
		if (amount <= 0.01f) {
			return;
		}
		// Example: ringRadius 20 and amount 1 give a 7.2 radius badge centred 12.8 right of and
		// 12.8 below or above the centre, along the ring's diagonal.
		float badge = ringRadius * 0.36f * amount; // grows with the pop-in
		float bx = cx + ringRadius * 0.64f; // lower right
		float by = cy - ringRadius * 0.64f;
		// A shadow-coloured bezel at least 1.5 pixels wide is drawn under the badge so it stands
		// apart from the ring.
		float bezel = badge + Math.max(1.5f, UiDraw.dpF(2f));
		drawCircle(bx, by, bezel, alpha, shadowColor, batch);
		drawCircle(bx, by, badge, alpha, color, batch);
		LazyTexture mark = ImageManager.getResolved(iconId);
		if (mark == null) {
			return;
		}
		// The icon is 1.5 times the badge radius, so it covers three quarters of the badge's
		// diameter.
		float markSize = badge * 1.5f; // bleeds over the rim
		batch.setColor(UiDraw.fadedColor(iconId, shadowColor, alpha)); // a shape on a flat colour
		mark.drawStretched(batch, bx - markSize * 0.5f,
				by - markSize * 0.5f, markSize, markSize, true);
		batch.setColor(Color.WHITE);
	}
	
	/**
	 * Description rows wrap in at most two lines. With a null {@code batch}
	 * only measures; returns the row count.
	 */
	public static int drawDescription(SpriteBatch batch, CardView slot, int tx, int ty, int descMax, float alpha) {
		// Returns 0 with nothing drawn when there are no description lines or no title font; in
		// that case measureHeight adds no description height.
		if (slot.notice.lineCount <= 0 || UiDraw.titleFont == null) {
			return 0;
		}
		int rowH = titleLineHeight() + UiDraw.dp(4);
		int padX = UiDraw.dp(6);
		int iconSize = MathUtil.fitSize(6, rowH, UiDraw.dp(10));
		int iconGap = UiDraw.dp(4);
		int left = tx;
		int rowX = tx;
		int rowY = ty;
		// Starts at 1, so any call that gets past the early return reports at least one row, even
		// if no chip fits.
		int rows = 1;
		for (int i = 0; i < slot.notice.lineCount; i++) {
			int icon = slot.notice.lineIcons[i];
			boolean hasIcon = icon >= 0;
			int chrome = padX * 2 + (hasIcon ? iconSize + iconGap : 0);
			// Wraps to a second row only when the chip is not first on its row, would overflow
			// descMax, and only one row is used so far. On the second row, chips that overflow are
			// not wrapped again; they are ellipsized to the room left.
			if (rowX > left &&
			    rowX + chrome + textWidth(UiDraw.titleFont, slot.notice.lineTexts[i]) > left + descMax && rows < 2) {
				rows++;
				rowY = MathUtil.nextPosition(6, rowH, rowY);
				rowX = left;
			}
			int textMax = descMax - (rowX - left) - chrome;
			// Once fewer than dp(28) pixels remain on the row, this chip and all later ones are
			// dropped.
			if (textMax < UiDraw.dp(28)) {
				break;
			}
			// Measured after ellipsizing, so the chip background fits the text actually drawn.
			String text = UiDraw.ellipsize(UiDraw.titleFont, slot.notice.lineTexts[i], textMax);
			int w = chrome + textWidth(UiDraw.titleFont, text);
			// The layout above also runs when batch is null, so measuring and drawing always agree
			// on the row count.
			if (batch != null) {
				drawFillRect(batch, rowX, rowY, w, rowH, slotColor, alpha);
				int ix = rowX + padX;
				if (hasIcon) {
					LazyTexture tex = ImageManager.getResolved(icon);
					if (tex != null) {
						Color tint = slot.notice.lineColors[i];
						// A line without its own colour is tinted mutedColor.
						batch.setColor(UiDraw.fadedColor(icon, tint != null ? tint : mutedColor, alpha));
						tex.draw(batch, ix, rowY + (rowH - iconSize) /
						                           2, iconSize,
								iconSize);
						batch.setColor(Color.WHITE);
					}
					ix += iconSize + iconGap;
				}
				int baseline = UiDraw.centeredBaseline(UiDraw.titleFont, rowY, rowH);
				UiDraw.drawLabel(ix, baseline,
						withAlpha(textColor, alpha), batch,
						text);
			}
			// Chips are placed left to right using the same gap argument, 6, that is used between
			// rows.
			rowX = MathUtil.nextPosition(6, w, rowX);
		}
		return rows;
	}
	
	/** The status-coloured disc with the notice's badge icon on it. */
	public static void drawStatusIcon(SpriteBatch batch, Notice n, float cx, float cy, float built, float alpha) {
		// The built argument is the disc radius; callers pass a value somewhat smaller than the
		// ring's inner stroke edge.
		drawCircle(cx, cy, built, alpha, n.tint != null ? n.tint : mutedColor, batch);
		if (n.badgeIcon < 0) {
			return;
		}
		LazyTexture mark = ImageManager.getImage(n.badgeIcon);
		if (mark == null) {
			return;
		}
		// The mark is 1.15 times the radius, a little over half the disc's diameter.
		float size = built * 1.15f;
		batch.setColor(UiDraw.fadedColor(n.badgeIcon, shadowColor, alpha));
		mark.drawStretched(batch, (cx - size * 0.5f),
				(cy - size * 0.5f), size, size, true);
		batch.setColor(Color.WHITE);
	}
	
	/** A one-pixel frame with a hard drop shadow and, for non-plain notices, a coloured left strip. */
	public static void drawFrame(SpriteBatch batch, CardView view, int x, int y, int width, int height, float alpha) {
		int border = Math.max(1, UiDraw.dp(1));
		// Drawn first, offset dp(3) and dp(4), so the frame and its fill cover all of it except
		// that offset edge.
		drawFillRect(batch, UiDraw.dp(3) + x, UiDraw.dp(4) + y, width, height, dropShadowColor, alpha);
		drawFillRect(batch, x, y, width, height, frameColor, alpha);
		int innerX = x + border;
		int innerY = y + border;
		int twice = border * 2;
		int innerHeight = height - twice;
		// Inset by the border on every side, leaving a border-wide ring of frameColor; for
		// example, width 100 with border 1 leaves 98.
		drawFillRect(batch, innerX, innerY, width - twice, innerHeight, shadowColor, alpha);
		if (view.notice.type != Notice.NoticeType.PLAIN) {
			drawFillRect(batch, innerX, innerY, UiDraw.dp(3), innerHeight, colorForKind(view.notice), alpha);
		}
	}
	
	/** The card's text: a bulleted list for plain notices, else header, body rows and description beside the ring. */
	public static void drawCardText(SpriteBatch batch, CardView view, int x, int y, int height, float alpha) {
		int pad = UiDraw.dp(10);
		ArrayList<String> lines = view.lines;
		// Plain notices skip the ring, header and description entirely.
		if (view.notice.type == Notice.NoticeType.PLAIN) {
			int dot = UiDraw.dp(6);
			int left = x + pad;
			float dotRadius = dot * 0.5f;
			float dotX = UiDraw.dp(1) + (left + dotRadius);
			int lineY = y + pad;
			// Only one bullet is drawn, centred on the first body row; later rows only share its
			// indent.
			drawCircle(dotX, bodyLineHeight() * 0.5f + lineY, dotRadius, alpha, mutedColor, batch);
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				UiDraw.drawBodyText(UiDraw.dp(14) + left,
						UiDraw.centeredBaseline(UiDraw.bodyFont, lineY, bodyLineHeight()),
						withAlpha(textColor, alpha), batch, line);
				lineY += bodyLineHeight();
			}
			return;
		}
		// Text starts after the ring's left padding, its width and a dp(12) gap.
		int textX = ringSize() + (pad + x) + UiDraw.dp(12);
		// Centres the header, body and description block vertically within the card.
		int textY = (height - measureHeight(view)) / 2 + y;
		String header = view.notice.header;
		if (header != null) {
			// Ellipsized to view.textWidth, the same width used for the description chips.
			String title = UiDraw.ellipsize(UiDraw.titleFont, header, view.textWidth);
			UiDraw.drawLabel(textX, UiDraw.centeredBaseline(UiDraw.titleFont, textY, titleLineHeight()),
					withAlpha(colorForKind(view.notice), alpha), batch, title);
			textY = MathUtil.nextPosition(2, titleLineHeight(), textY);
		}
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			UiDraw.drawBodyText(textX, UiDraw.centeredBaseline(UiDraw.bodyFont, textY, bodyLineHeight()),
					withAlpha(textColor, alpha), batch, line);
			textY += bodyLineHeight();
		}
		if (view.descLines > 0) {
			// Placed dp(6) below the last body row, matching the gap measureHeight counts before
			// the description.
			drawDescription(batch, view, textX, UiDraw.dp(6) + textY, view.textWidth, alpha);
		}
	}
	
	/** The card's ring size, independent of text length. */
	public static int ringSize() {
		// Example: a title line of 13 and body lines of 17 give 47, so dp(48) is used whenever it
		// is larger.
		int min = UiDraw.dp(48);
		int twoLines = bodyLineHeight() * 2;
		return Math.max(min, titleLineHeight() + twoLines);
	}
	
	/** Vertical offset of a card while it slides in or starts its flight; 0 once it is placed. */
	public static int slideOffset(CardView view) {
		// Once the flight's endpoints are set, position comes from curvedPosition and the slide
		// offset is no longer used.
		if (view.placed) {
			return 0;
		}
		int offset;
		if (view.isActive()) {
			float distance = UiDraw.dp(8);
			// While flying, the offset grows with slideProgress and reaches dp(8) when
			// slideProgress is 0.22.
			offset = Math.round(FadeEffect.easeIn(view.slideProgress / 0.22f) * distance);
		}
		else {
			float distance = UiDraw.dp(14);
			// While resting, the offset shrinks from dp(14) to 0 as appearProgress goes from 0 to
			// 0.26, which is why a refreshed duplicate is clamped to 0.26 and doesn't slide in
			// again.
			offset = Math.round((1f - FadeEffect.easeOut(view.appearProgress / 0.26f)) * distance);
		}
		// The result is negated, so both offsets move the card the same way on screen.
		return -offset;
	}
	
	public static void drawFillRect(SpriteBatch batch, int x, int y, int width, int height, Color color, float alpha) {
		// Empty or negative sizes are skipped.
		if (width > 0 && height > 0) {
			batch.setColor(color.r, color.g, color.b, color.a * alpha);
			// A single-pixel image is stretched over the rectangle to fill it.
			ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x, y, width, height);
			batch.setColor(Color.WHITE);
		}
	}
	
	/** An icon in a 3:2 box with a dark outline, centred on ({@code cx}, {@code cy}). */
	public static void drawIconDisc(float cx, float cy, float size, float alpha, int icon, SpriteBatch batch) {
		if (icon < 0 || alpha <= 0.01f) {
			return;
		}
		// Nothing is drawn for a negative icon id, an icon with no image, or an alpha that is
		// nearly zero.
		if (ImageManager.getImage(icon) == null) {
			return;
		}
		// Example: size 30 gives a 30 by 20 box, never smaller than 4 by 3.
		int width = Math.max(4, Math.round(size));
		int height = Math.max(3, Math.round(2f * size / 3f));
		int x = Math.round(cx - width * 0.5f);
		int y = Math.round(cy - height * 0.5f);
		int border = Math.max(1, UiDraw.dp(1));
		pipScratch.set(0.1f, 0.09f, 0.07f, alpha);
		batch.setColor(0.95f, 0.95f, 0.95f, alpha);
		int twice = border * 2;
		// The outline is drawn one border width outside the box on every side.
		UiDraw.drawOutlinedIcon(batch, icon, x - border, y - border, width + twice, height + twice, null, pipScratch,
				border);
		batch.setColor(Color.WHITE);
	}
	
	/** A short tick on the ring at the notice's progress. */
	public static void drawProgressArc(SpriteBatch batch, Notice n, float cx, float cy, float inner, float outer,
	                                   float alpha) {
		float progress = n.progress;
		// The tick is drawn only for progress strictly between 0 and 1; at 0 or 1 it would fall at
		// the top of the ring.
		if (progress > 0f && progress < 1f) {
			// Converts a one-pixel half-width at the outer radius into degrees, so the tick keeps
			// roughly the same pixel width on any ring size.
			float halfDeg = (float) Math.toDegrees(Math.max(1f, UiDraw.dpF(1f)) / outer);
			Color w = haloScratch;
			w.set(textColor.r, textColor.g, textColor.b, 0.9f * alpha);
			// Angles start at -90 degrees, so progress 0.25 puts the tick centre at 0 degrees, a
			// quarter turn along.
			UiDraw.drawRing(cx, cy, outer + 1f, inner - 1f, n.progress * 360f + -90f - halfDeg, halfDeg * 2f, w,
					batch);
		}
	}
	
	public static int bodyLineHeight() {
		// Rounded up to whole pixels; dp(17) is used when no body font is loaded, so layout still
		// works.
		return UiDraw.bodyFont != null ? (int) Math.ceil(UiDraw.bodyFont.getLineHeight()) :
		       UiDraw.dp(17);
	}
	
	/**
	 * Same rule as bodyLineHeight, with a dp(13) fallback.
	 */
	public static int titleLineHeight() {
		return UiDraw.titleFont != null ? (int) Math.ceil(UiDraw.titleFont.getLineHeight()) :
		       UiDraw.dp(13);
	}
	
	/**
	 * A card's position at {@code t} on its curved flight: a cubic bezier bowed
	 * to one side of the straight chord, plus a small sine wobble. Writes
	 * {x, y} to {@code out}.
	 */
	public static void curvedPosition(CardView slot, int index, float t, float[] out) {
		float dx = slot.endX - slot.startX;
		float dy = slot.endY - slot.startY;
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		// A flight shorter than one pixel jumps straight to the end point, so the division by len
		// below never gets near zero.
		if (len < 1f) {
			out[0] = slot.endX;
			out[1] = slot.endY;
			return;
		}
		// The unit normal to the chord; flipping it keeps py non-negative, so for a given pair of
		// end points the bow side doesn't depend on which one is the start.
		float px = -dy / len;
		float py = dx / len;
		if (py < 0) {
			px = -px;
			py = -py;
		}
		// Example: for a 100-pixel chord the first control point sits 30% along and 22 pixels to
		// the side; the second sits 80% along and 11 pixels to the side.
		float bow = len * 0.22f;
		float bx = slot.startX + dx * 0.3f + px * bow;
		float by = slot.startY + dy * 0.3f + py * bow;
		float cx = (slot.endX - dx * 0.2f) + px * bow * 0.5f;
		float cy = (slot.endY - dy * 0.2f) + py * bow * 0.5f;
		ShapePainter.cubicBezierPoint(t, slot.startX, slot.startY, bx, by, cx, cy, slot.endX,
				slot.endY, out);
		// a gentle sideways wobble that vanishes at both ends
		float wobble = Math.min(UiDraw.dpF(12f), len * 0.05f) * (float) Math.sin(t * Math.PI) *
		               (float) Math.sin((index / 5f + 1.5f * t) * (Math.PI * 2));
		out[0] += px * wobble;
		out[1] += py * wobble;
	}
	
	public static void drawArc(SpriteBatch batch, float cx, float cy, float r0, float r1, float fromUnit, float toUnit,
	                           Color color, float alpha) {
		// An empty or reversed range, or an alpha that is nearly zero, draws nothing.
		if (toUnit <= fromUnit || alpha <= 0.01f) {
			return;
		}
		Color w = haloScratch;
		w.set(color.r, color.g, color.b, color.a * alpha);
		// Units are fractions of a full turn from the top: 0.25 starts at 0 degrees and a 0.5
		// range sweeps 180 degrees.
		float startDeg = -90f + fromUnit * 360f;
		float sweepDeg = (toUnit - fromUnit) * 360f;
		UiDraw.drawRing(cx, cy, r1, r0, startDeg, sweepDeg, w, batch);
		// One-pixel rims at 40% alpha just outside the outer edge and just inside the inner edge
		// soften both edges of the band.
		w.set(color.r, color.g, color.b, color.a * alpha * 0.4f);
		UiDraw.drawRing(cx, cy, r1 + 1f, r1, startDeg, sweepDeg, w, batch);
		UiDraw.drawRing(cx, cy, r0, Math.max(0f, r0 - 1f), startDeg, sweepDeg, w, batch);
	}
	
	public static int textWidth(BitmapFont font, String text) {
		// A missing font or text measures as 0, so callers need no null checks.
		if (font == null || text == null) {
			return 0;
		}
		UiDraw.layout.setText(font, text);
		// Rounded up so chips and rows are never narrower than their text.
		return (int) Math.ceil(UiDraw.layout.width);
	}
	
	/**
	 * Pop a card. A notice whose key matches a resting card replaces that
	 * card's notice and moves it to the top instead of adding a duplicate. A
	 * non-plain notice plays the notification sound.
	 */
	public final void addCard(Notice notice) {
		if (notice.key != null) {
			for (int i = 0; i < cards.size(); i++) {
				CardView dup = cards.get(i);
				// Only resting cards are matched; a card already in flight is left alone and the
				// notice gets a new card.
				if (!dup.isActive() && notice.key.equals(dup.notice.key)) {
					dup.notice = notice;
					// Clamped to 0.26 so the card doesn't slide in again, while the ring, which
					// starts stroking at 0.13, redraws.
					dup.appearProgress = Math.min(dup.appearProgress, 0.26f);
					dup.slotIndex = -1;
					resolveIcons(dup);
					// Moved to the top so the refreshed card reads as the newest. The early return
					// below means a refresh never plays the sound.
					if (i != 0) {
						cards.remove(i);
						cards.add(0, dup);
					}
					return;
				}
			}
		}
		CardView slot = new CardView();
		slot.notice = notice;
		resolveIcons(slot);
		cards.add(0, slot);
		// keep at most three resting cards: oldest unpinned ones are sent off
		// first, then any resting card
		int idle = 0;
		// Counts resting cards, the new one included, to enforce the cap of three.
		for (int i = 0; i < cards.size(); i++) {
			if (!cards.get(i).isActive()) {
				idle++;
			}
		}
		// Walks from the oldest card and stops before index 0 so the new card is never sent off.
		// layoutCard always makes a card active, so each call lowers idle by one.
		for (int i = cards.size() - 1; i > 0 && idle > 3; i--) {
			CardView old = cards.get(i);
			if (old.isActive() || old.pinned) {
				continue;
			}
			layoutCard(old);
			idle--;
		}
		// Second pass only if unpinned cards were not enough: pinned resting cards are sent off
		// too, oldest first.
		for (int i = cards.size() - 1; i > 0 && idle > 3; i--) {
			CardView old = cards.get(i);
			if (old.isActive()) {
				continue;
			}
			layoutCard(old);
			idle--;
		}
		if (notice.type != Notice.NoticeType.PLAIN) {
			SoundManager.getInstance().play(SoundManager.SoundEffect.NOTIFICATION);
		}
	}
	
	/** Fires the card's action at most once. */
	public final void fireAction(CardView slot, boolean paid) {
		// A notice without an actionId never fires, and the latch is set before the listener is
		// called, so the action fires at most once per card even when listener is null.
		if (slot.notified || slot.notice.actionId == null) {
			return;
		}
		slot.notified = true;
		if (listener != null) {
			listener.onCardActivated(slot.notice, paid);
		}
	}
	
	/** Starts the card's flight and, when the listener resolves a target, snapshots its endpoints. */
	public final void layoutCard(CardView slot) {
		// Setting 0 makes the card active even when no target resolves below, so it leaves the
		// resting set either way.
		slot.slideProgress = 0f;
		// No target is looked up without an action, a listener and canResolve; placed then stays
		// false and slideOffset keeps handling the card.
		if (slot.notice.actionId == null || listener == null || !slot.canResolve) {
			return;
		}
		if (!listener.resolvePosition(slot.notice, scratchPoint)) {
			return;
		}
		slot.placed = true;
		// The flight starts at the ring's centre, or at the bullet for plain notices. Example:
		// headerOffset 20, dp(10) = 10 and a ring of 48 give startX 54.
		float height = (slot.notice.type == Notice.NoticeType.PLAIN) ? UiDraw.dp(14) : ringSize();
		slot.startX = slot.headerOffset + UiDraw.dp(10) + height * 0.5f;
		slot.startY = slot.topOffset + slot.cardHeight * 0.5f;
		slot.endX = scratchPoint[0];
		slot.endY = scratchPoint[1];
	}
	
	/**
	 * Retain a notice in the bounded history. When full, the first plain entry
	 * is dropped, or else the oldest one.
	 */
	public final void addRecent(Notice notice) {
		synchronized (recentEntries) {
			// Holds at most eight entries: before a ninth is added, one is removed.
			if (recentEntries.size() >= 8) {
				// Defaults to the oldest entry when no plain notice is found.
				int dropIndex = 0;
				for (int i = 0; i < recentEntries.size(); i++) {
					Notice existing = recentEntries.get(i);
					if (existing.type == Notice.NoticeType.PLAIN) {
						dropIndex = i;
						break;
					}
				}
				recentEntries.remove(dropIndex);
			}
			recentEntries.add(notice);
		}
	}
	
	/** Clears the slots from {@code firstSlot} on. */
	public final void resetSlots(int firstSlot) {
		// A firstSlot of 0 clears all three slots; 3 or more clears none.
		for (int s = firstSlot; s < 3; s++) {
			BaseActor slot = slots.get(s);
			slot.visible = false;
			slot.width = 0;
			slot.height = 0;
			slotOwners[s] = null;
		}
	}
	
	/**
	 * Resolve the icons the card draws: a flag by name and colour, or else a
	 * slot looked up on the map screen; -1 where none.
	 */
	public final void resolveIcons(CardView view) {
		// Always writes all four entries, so no value from a previous notice is left behind after
		// a duplicate refresh.
		for (int s = 0; s < 4; s++) {
			if (s >= view.notice.slotCount) {
				view.resolvedIcons[s] = -1;
				continue;
			}
			String flag = view.notice.flagNames[s];
			if (flag != null) {
				String hex = view.notice.flagColors[s];
				Color tint = Color.GRAY;
				// Only a hex string of exactly six characters after trimming is parsed; anything
				// else, or a parse failure, leaves the tint gray.
				if (hex != null && hex.trim().length() == 6) {
					try {
						tint = Color.valueOf(hex.trim());
					}
					catch (RuntimeException ignored) {
						tint = Color.GRAY;
					}
				}
				try {
					// A lookup failure becomes -1, which makes drawIconDisc skip the icon instead
					// of stopping the whole card.
					view.resolvedIcons[s] = CountryFlagManager.getInstance().findFlagId(flag, tint);
				}
				catch (RuntimeException ignored) {
					view.resolvedIcons[s] = -1;
				}
			}
			else {
				// Without a listener or a map screen instance, the slot gets no icon.
				view.resolvedIcons[s] = (listener != null && MapScreen.instance != null) ?
				                        MapScreen.instance.findSlot(view.notice.slotNames[s]) : -1;
			}
		}
	}
	
	/** One on-screen card: the notice, its animation state and action latch. */
	public static final class CardView {
		public Notice notice;
		/** Entrance progress. */
		public float appearProgress;
		public float startTime;
		/** Kept in the stack while newer cards push older ones out. */
		public boolean pinned;
		/**
		 * layoutCard looks up a flight target only when this is set.
		 */
		public boolean canResolve;
		/**
		 * Latch used by fireAction; once true the card's action never fires again.
		 */
		public boolean notified;
		/** Set once the flight's endpoints are resolved. */
		public boolean placed;
		/** Flight endpoints, snapshotted once at launch. */
		public float startX;
		public float startY;
		public float endX;
		public float endY;
		/** Flight progress; negative while the card rests in the stack. */
		public float slideProgress = -1f;
		/**
		 * layoutCard starts the flight from half of this height below topOffset.
		 */
		public int cardHeight;
		/** The card's left edge. */
		public int headerOffset;
		/** The card's top edge. */
		public int topOffset;
		public BitmapFont font;
		/**
		 * Width that the header and the description chips are fitted to.
		 */
		public int textWidth;
		public int order;
		/** The resolved icon of each slot, -1 where none. */
		public final int[] resolvedIcons = new int[4];
		/** Row count of the wrapped description. */
		public int descLines;
		/** Word-wrapped body rows. */
		public final ArrayList<String> lines = new ArrayList<>(4);
		/**
		 * Reset to -1 when addCard refreshes a duplicate card.
		 */
		public int slotIndex = -1;
		
		/**
		 * Resting cards keep the initial -1; layoutCard sets 0, which marks the card as flying
		 * from then on.
		 */
		public boolean isActive() {
			return slideProgress >= 0;
		}
	}
	
}
