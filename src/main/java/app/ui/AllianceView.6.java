/*
 * Turns a finger release on the alliance and economic-union panel into the matching diplomacy
 * action, and draws the card shown when the player has no bloc of a kind yet. A release only acts
 * when it lands on the same active HitArea the press began on, matched by kind, parameter and
 * caption. Each kind then either edits panel state (pending overrides, lend-lease and transfer
 * amounts, open sections, pickers), queues a game action, or opens a confirm or name dialog whose
 * task does the work later. Rule edits go through recalcLayout before the apply step. The empty
 * card can be measured without drawing by passing a null batch.
 */
package app.ui;

import app.core.Align;
import app.draw.ImageAssets;
import app.editor.ActionRunnable;
import app.editor.MapScreen;
import app.editor.MapScreen.GameListener;
import app.editor.UiDraw;
import app.editor2.NumberInputDialog;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import Numbers.MathUtil;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.AllianceInviteAction;
import ru.nortarex.david.cgs.game.actions.CallAlliesAction;
import ru.nortarex.david.cgs.game.actions.JoinAllyWarAction;
import ru.nortarex.david.cgs.game.actions.LendLeaseAction;
import ru.nortarex.david.cgs.game.actions.SendResourcesAction;
import ru.nortarex.david.cgs.game.actions.SetAllianceDoctrineAction;
import ru.nortarex.david.cgs.game.actions.UsurpLeadershipAction;

/**
 * Diplomacy panel for alliances and economic unions.
 */
public final class AllianceView extends Panel {
	
	public static final Color accentColor = UiDraw.accentColor;
	public static final Color baseTextColor = UiDraw.baseTextColor;

	public float scale;
	public int contentHeight;
	/**
	 * The country the panel acts for; every release kind except closing (kind 1) does nothing
	 * while this is null.
	 */
	public CountryState boundUnion;
	public CountryState allianceCountry;
	public CountryState centerNation;
	/**
	 * Flipped by the section toggle with parameter 10.
	 */
	public boolean cooldownPending;
	public boolean allianceListOpen;
	public boolean transferListOpen;
	public String selectedMember;
	public boolean expanded;
	public int panelX;
	public int panelY;
	public boolean scrolling;
	public int panelWidth;
	public int panelHeight;
	/**
	 * Compared on release with the HitArea's param, so a press and release on two rows of the same
	 * kind do not count as a click.
	 */
	public int pressedParam;
	public String pressedText;
	/**
	 * While true, the next release commits the slider at the release x instead of being read as a
	 * click.
	 */
	public boolean sliderDragging;
	public String allianceTarget;
	public BitmapFont font;
	public String transferTarget;
	public String selectedResource;
	public GameListener listener;
	public int scrollY;
	/**
	 * Chooses which entry of toggles the section toggle with parameter 11 flips.
	 */
	public int toggleIndex = 0;
	/**
	 * Set to 1 when the alliance target picker opens and to 2 when the transfer target picker
	 * opens.
	 */
	public int pickerMode = 0;
	/**
	 * Zero means no section is open; otherwise it holds the parameter of the one open section.
	 */
	public int openSection = 0;
	public final boolean[] toggles = new boolean[2];
	public final HashSet<String> markedNames = new HashSet<>();
	public int activeTab = 0;
	public int focusedSection = 0;
	/**
	 * Kind of the hit area under the current press, or -1 when there is none; only positive kinds
	 * are dispatched.
	 */
	public int pressedKind = -1;
	public int lendLeaseKind = 0;
	/**
	 * Kept between zero and the unit count of lendLeaseKind by every step that changes it.
	 */
	public long lendLeaseAmount = 0L;
	/**
	 * Read as an index into AllianceHelper.CHECKPOINT_DAYS, clamped to 0..2 when the lend-lease is
	 * sent.
	 */
	public int lendLeaseTerm = 1;
	public long sendAmount = 0L;
	/**
	 * The overrides hold rule values picked in the panel but not yet part of the game state; -1
	 * means use the nation's current value.
	 */
	public int discountOverride = -1;
	public int tariffOverride = -1;
	/**
	 * Uses Integer.MIN_VALUE as "no override" because subsidies range over -100..100, so -1 is a
	 * legal value.
	 */
	public int subsidyOverride = Integer.MIN_VALUE;
	public int fundModeOverride = -1;
	public int commonMarketOverride = -1;
	public int allianceRuleOverride = -1;
	public final int[] effectTypes = new int[4];
	public final String[] effectNames = new String[4];
	public final String[] sectionTitles = new String[3];
	public final String[] effectTooltips = new String[4];
	public final Color[] rowColors = new Color[4];
	public final ArrayList allianceEntries = new ArrayList<>();
	public final ArrayList candidateEntries = new ArrayList<>();
	public final ArrayList diploRows = new ArrayList<>();
	public final ArrayList allianceTargets = new ArrayList<>();
	public final ArrayList transferTargets = new ArrayList<>();
	public final ArrayList resourceKeys = new ArrayList<>();
	public final int[] columnWidths = new int[4];
	public final String[] columnKeys = new String[4];
	public final int[] columnHeights = new int[4];
	public final HashMap cache = new HashMap<>();

	/** A clickable area of the panel and the action it triggers. */
	public static final class HitArea {
		/**
		 * Matched against pressedKind; it is the case value the release dispatches on.
		 */
		public int id;
		public int param;
		public int x;
		public int y;
		public int w;
		public int h;
		public String caption;
		/**
		 * Inactive areas never trigger an action, even when the press and release both land on
		 * them.
		 */
		public boolean active;
	}

	@Override
	public final boolean onTouchUp(int x, int y) {
		// A hidden panel lets the release pass through to whatever is underneath.
		if (!visible) {
			return false;
		}
		if (sliderDragging) {
			confirmAction(x, true);
			sliderDragging = false;
			return true;
		}
		// The release that ends a scroll is swallowed so the scroll does not also click the row it
		// stopped on.
		if (scrolling) {
			scrolling = false;
			pressedKind = -1;
			return true;
		}
		// The press is cleared before dispatch, so early returns below leave no press behind and a
		// second release does nothing.
		final int down = pressedKind;
		final int downId = pressedParam;
		final String downCap = pressedText;
		pressedKind = -1;

		// A press only counts when it is released on the same active hit area it started on.
		if (down > 0) {
			final HitArea a = findHitArea(x, y);
			if (a != null && a.active && a.id == down && a.param == downId && sameText(a.caption, downCap)) {
				final GameState state = GameState.current();
				final CountryState me = boundUnion;
				if (me != null || down == 1) {
					final SoundManager.SoundEffect click = SoundManager.SoundEffect.BUTTON_CLICK;
					final SoundManager.SoundEffect deny = SoundManager.SoundEffect.DENIED;
					final SoundManager.SoundEffect select = SoundManager.SoundEffect.SELECT;
					final ConcurrentHashMap<String, CountryState> countries = state.countryMap;
					// Kinds that break fall through to the shared click sound below; kinds that
					// return handle their own feedback or hand off to a dialog.
					switch (down) {
					case 1:
						playSound(click);
						setVisible(false);
						return true;
					case 2:
						selectPage(downId);
						return true;
					case 3:
						allianceRuleOverride = downId;
						recalcLayout();
						applyAllianceRules();
						break;
					case 4: {
						// A non-null block reason is shown as a notice with the denied sound;
						// otherwise a zero or negative cost applies the doctrine at once, and a
						// positive cost asks for confirmation first.
						String reason = SetAllianceDoctrineAction.blockReason(state, me, downId);
						if (reason != null) {
							showNotice(LanguageManager.translate(reason));
							playSound(deny);
							return true;
						}
						long cost = SetAllianceDoctrineAction.costFor(boundUnion);
						AllianceTask task = new AllianceTask(this, downId, 2);
						if (cost <= 0L) {
							task.run();
							playSound(select);
							return true;
						}
						showConfirm(LanguageManager.format("alliance_confirm_doctrine_title",
								LanguageManager.translate(AllianceHelper.doctrineKey(downId))),
								LanguageManager.format("alliance_confirm_doctrine_desc", cost), task);
						return true;
					}
					case 5: {
						CountryState target = countries.get(downCap);
						// With no enemy returned there is no war to join, so only the denied sound
						// plays.
						CountryState enemy = JoinAllyWarAction.allyAtWarWith(state, boundUnion, target);
						if (enemy == null) {
							playSound(deny);
							return true;
						}
						showConfirm(LanguageManager.format("alliance_confirm_join_title", target.getLocalizedName()),
								LanguageManager.format("alliance_confirm_join_desc", enemy.getLocalizedName()),
								new ActionRunnable(this, downCap, enemy, 8));
						return true;
					}
					case 6:
						queueAction(new CallAlliesAction(GameState.current().game, downCap));
						showNotice(LanguageManager.translate("dip_msg_calling_allies"));
						break;
					case 7:
						allianceTarget = downCap;
						allianceListOpen = true;
						pickerMode = 1;
						break;
					case 8: {
						MapScreen screen = MapScreen.instance;
						CountryState target = countries.get(downCap);
						// Opens the country panel when one exists; with or without it the release
						// is consumed silently.
						if (screen != null) {
							CountryPanel panel = screen.countryPanel;
							if (panel != null && target != null) {
								panel.showCountry(target);
								return true;
							}
						}
						return true;
					}
					case 9:
						selectedMember = null;
						showConfirm(LanguageManager.format("alliance_confirm_kick_title", countryDisplayName(state, downCap)),
								LanguageManager.translate("alliance_confirm_kick_desc"),
								new AllianceMembershipTask(this, downId, downCap, 0));
						return true;
					case 10:
						selectedMember = null;
						showConfirm(LanguageManager.format("alliance_confirm_lead_title", countryDisplayName(state, downCap)),
								LanguageManager.translate("alliance_confirm_lead_desc"),
								new AllianceMembershipTask(this, downId, downCap, 1));
						return true;
					case 11:
					case 12:
						// Moves the picked alliance target one place forward for kind 12 and one
						// place back for kind 11.
						allianceTarget = shiftIndex(allianceTargets, allianceTarget, down == 12 ? 1 : -1);
						break;
					case 13:
						// Switching unit kind trims the amount to what the new kind allows, e.g.
						// 500 with 120 units available becomes 120.
						if (lendLeaseKind != downId) {
							lendLeaseKind = downId;
							lendLeaseAmount = Math.min(lendLeaseAmount, AllianceHelper.getUnitCount(downId, me));
						}
						break;
					case 15:
					case 16: {
						// Amount steps by 5% of what is available.
						long total = AllianceHelper.getUnitCount(lendLeaseKind, me);
						// The step is a twentieth of the stock with a floor of one: 45 units step
						// by 2, while 10 units give 10 / 20 = 0 and so step by 1.
						long step = Math.max(1L, total / 20L);
						lendLeaseAmount = Math.max(0L, Math.min(total, lendLeaseAmount + (down != 16 ? -step : step)));
						break;
					}
					case 17:
						lendLeaseTerm = downId;
						break;
					case 18:
						if (lendLeaseAmount > 0L && downCap != null) {
							// A term above 2 reads the last checkpoint entry and a negative term
							// reads the first.
							final int due = AllianceHelper.CHECKPOINT_DAYS[Math.max(0, Math.min(lendLeaseTerm, 2))];
							queueAction(new LendLeaseAction(GameState.current().game, downCap, lendLeaseKind, lendLeaseAmount, due));
							showNotice(LanguageManager.format("lendlease_toast_sent", countryDisplayName(state, downCap)));
							playSound(select);
						}
						// With a zero amount or no target nothing is queued, and the release is
						// still consumed without a sound.
						return true;
					case 19:
						queueAction(LendLeaseAction.cancel(GameState.current().game, downCap, downId));
						break;
					case 20:
						showConfirm(LanguageManager.format("alliance_confirm_leave_title", allianceNameOf(downId)),
								LanguageManager.translate("alliance_confirm_leave_desc"), new AllianceTask(this, downId, 0));
						return true;
					case 21:
						showConfirm(LanguageManager.format("alliance_confirm_disband_title", allianceNameOf(downId)),
								LanguageManager.translate("alliance_confirm_disband_desc"), new AllianceTask(this, downId, 1));
						return true;
					case 22:
						queueAction(new UsurpLeadershipAction(GameState.current().game));
						break;
					case 23: {
						// Rename: ask for a new name, or keep the current one without a dialog.
						String featureKey = LanguageManager.translate("alliance_rename_prompt");
						String allianceLabel = allianceNameOf(downId);
						RenameCallback callback = new RenameCallback(this, downId);
						MapScreen ms = MapScreen.instance;
						// Without a dialog the callback receives the current name at once.
						if (ms != null) {
							NumberInputDialog dialog = ms.dialogPanel;
							if (dialog != null) {
								dialog.open(featureKey, allianceLabel, LanguageManager.translate("alliance_name_hint"),
										new NameInputHandler(callback, allianceLabel));
								return true;
							}
						}
						callback.accept(allianceLabel);
						return true;
					}
					case 24: {
						final CountryState target = countries.get(downCap);
						if (target == null) {
							return true;
						}
						// Neither side has such a bloc yet: a new one is founded and needs a name.
						if (AllianceHelper.allianceOf(downId, boundUnion) == null
								&& AllianceHelper.allianceOf(downId, target) == null) {
							String defaultName;
							// Parameter 1 is the economic-union case, and it takes its default
							// name from econ_union_default_name; any other value gets the alliance
							// prefix before the player's country name.
							if (downId == 1) {
								defaultName = LanguageManager.format("econ_union_default_name",
										boundUnion.getLocalizedName());
							} else {
								StringBuilder builder = new StringBuilder();
								MathUtil.appendKey("alliance_default_prefix", " ", builder);
								defaultName = builder.append(boundUnion.getLocalizedName()).toString();
							}
							final String queryKey = LanguageManager.translate(downId == 1
								? "econ_name_prompt"
								: "alliance_name_prompt");
							final CreateAllianceCallback callback = new CreateAllianceCallback(this, downCap, downId, target);
							MapScreen mapScreen = MapScreen.instance;
							if (mapScreen != null) {
								NumberInputDialog dialog = mapScreen.dialogPanel;
								if (dialog != null) {
									dialog.open(queryKey, defaultName, LanguageManager.translate("alliance_name_hint"),
											new NameInputHandler(callback, defaultName));
									return true;
								}
							}
							// Without a dialog, the bloc is founded with the default name
							// unchanged.
							callback.accept(defaultName);
							return true;
						}
						queueAction(new AllianceInviteAction(GameState.current().game, downCap, downId, null));
						showNotice(LanguageManager.format("alliance_toast_invite_sent", target.getLocalizedName()));
						playSound(select);
						return true;
					}
					case 25:
						// Parameter 0 sets the common-market override to 1; any other value sets
						// it to 0.
						commonMarketOverride = downId == 0 ? 1 : 0;
						recalcLayout();
						applyEconomicUnionRules();
						break;
					case 27:
					case 28: {
						// Starts from the pending override when there is one, else from the center
						// nation's current discount, or 0 with no center nation; the step is one
						// point, with 100 and 0 passed to clampStep as bounds.
						int baseline = discountOverride < 0 ? (centerNation != null ? centerNation.econUnionDiscount : 0) : discountOverride;
						discountOverride = MathUtil.clampStep(baseline, down == 28 ? 1 : -1, 100, 0);
						recalcLayout();
						applyEconomicUnionRules();
						break;
					}
					case 30:
					case 31: {
						// Same pattern as the discount: the base is the pending tariff or the
						// center nation's current value, and the step is one point in either
						// direction.
						final int current = tariffOverride < 0 ? (centerNation != null ? centerNation.econUnionTariff : 0) : tariffOverride;
						tariffOverride = MathUtil.clampStep(current, down == 31 ? 1 : -1, 100, 0);
						recalcLayout();
						applyEconomicUnionRules();
						break;
					}
					case 32:
						fundModeOverride = downId;
						recalcLayout();
						applyEconomicUnionRules();
						break;
					case 33:
						transferTarget = downCap;
						transferListOpen = true;
						pickerMode = 2;
						break;
					case 34:
					case 35:
						// Moves the transfer target one place forward for kind 35 and one place
						// back for kind 34.
						transferTarget = shiftIndex(transferTargets, transferTarget, down == 35 ? 1 : -1);
						break;
					case 36:
						// Selects the resource to send.
						if (downId >= 0 && downId < resourceKeys.size()) {
							selectedResource = (String) resourceKeys.get(downId);
							// The pending amount is trimmed to the stock of the newly chosen
							// resource.
							sendAmount = Math.min(sendAmount, boundUnion.getResourceAmount(selectedResource));
						}
						break;
					case 38:
					case 39: {
						// Amount steps by 5% of the stock.
						final long available = selectedResource != null ? me.getResourceAmount(selectedResource) : 0L;
						// A stock of 1000 gives steps of 50; with no resource selected the stock
						// counts as 0, so the amount is held at 0.
						final long share = Math.max(1L, available / 20L);
						sendAmount = Math.max(0L, Math.min(available, sendAmount + (down != 39 ? -share : share)));
						break;
					}
					case 40:
						if (sendAmount > 0L && selectedResource != null && downCap != null) {
							queueAction(new SendResourcesAction(GameState.current().game, downCap, selectedResource, sendAmount));
							showNotice(LanguageManager.format("econ_res_toast_sent", countryDisplayName(state, downCap)));
							// The amount resets after each send, so repeated taps cannot send the
							// same amount twice.
							sendAmount = 0L;
							playSound(select);
						}
						return true;
					case 42:
					case 43: {
						// Subsidies step by 10% within -100..100.
						int current = subsidyOverride == Integer.MIN_VALUE ? (allianceCountry != null ? allianceCountry.getAllianceSubsidiesPercent() : 0) : subsidyOverride;
						subsidyOverride = MathUtil.clampStep(current, down == 43 ? 10 : -10, 100, -100);
						recalcLayout();
						applyAllianceRules();
						break;
					}
					case 44: {
						boolean toggled;
						switch (downId) {
							case 10:
								toggled = !cooldownPending;
								cooldownPending = toggled;
								break;
							case 11:
								// Flips the chosen flag in place and reads back its new value.
								toggled = toggles[toggleIndex] ^= true;
								break;
							case 12:
								toggled = !allianceListOpen;
								allianceListOpen = toggled;
								break;
							case 13:
								toggled = !transferListOpen;
								transferListOpen = toggled;
								break;
							case 14:
								toggled = !expanded;
								expanded = toggled;
								break;
							default:
								// Sections open one at a time; tapping the open one closes it.
								openSection = openSection == downId ? 0 : downId;
								toggled = openSection == downId;
								break;
						}
						// Focus follows whatever was just switched on and is cleared when it was
						// switched off.
						focusedSection = toggled ? downId : 0;
						break;
					}
					case 45:
						// Tapping the selected member again clears the selection.
						selectedMember = downCap != null && downCap.equals(selectedMember) ? null : downCap;
						break;
					case 46:
						activeTab = downId;
						playSound(SoundManager.SoundEffect.TAB_SWITCH);
						break;
					case 47:
						if (downCap != null) {
							// Removing an existing name unmarks it; a name that was not present is
							// added instead.
							if (!markedNames.remove(downCap)) {
								markedNames.add(downCap);
							}
						}
						break;
					default:
						// Unknown kinds are consumed without any sound or state change.
						return true;
					}
					playSound(click);
				}
				return true;
			}
		}
		// A release that matches no press is consumed only when it falls inside the panel.
		return containsPoint(x, y);
	}

	/** Draws the card shown when there is no bloc yet and returns its height. */
	public final int drawEmptyPanel(k_2 batch, int x, int y, int width, int event) {
		// Event 1 draws the economic-union card; any other value draws the military card, and the
		// same value picks the tone color for the strip and icon.
		final boolean econ = event == 1;
		final int pad = UiDraw.scaled(18), accent = UiDraw.scaled(4);
		final int icon = UiDraw.scaled(40);
		final int leftBase = x + accent + pad, textX = UiDraw.scaled(16) + (leftBase + icon);
		final int textWidth = MathUtil.fitWidth(x, width, pad, textX);
		// The body falls back to the default font when no preferred font is set.
		final BitmapFont nameFont = UiDraw.preferredFont, bodyFont = nameFont == null ? UiDraw.defaultFont : nameFont;

		List desc = wrapText(textWidth, LanguageManager.translate(econ ? "alliance_empty_econ_desc" : "alliance_empty_mil_desc"));
		// Space above the description covers one line of the body font plus a scaled 12-pixel gap.
		final int bodyTop = UiDraw.scaled(12) + lineHeightOf(bodyFont);
		final int descLines = desc.size();
		final int bodyHeight = rowHeight() * descLines + bodyTop;
		// The card fits whichever is taller, the icon or the text block, plus padding above and
		// below.
		final int cardHeight = Math.max(icon, bodyHeight) + pad + pad;

		// A null batch only measures, so callers can lay out the card before drawing it.
		if (batch != null) {
			fillRoundRect(batch, x, y, width, cardHeight, UiDraw.panelFill);
			final Color border = UiDraw.borderColor;
			UiDraw.drawFrame(x, y, width, cardHeight, UiDraw.scaled(1), border, batch);
			// A thin strip in the tone color marks the card's left edge.
			fillRoundRect(batch, x, y, accent, cardHeight, colorForTone(event));
			drawIcon(batch, econ ? ImageAssets.goldIcon : ImageAssets.decoShieldIcon, leftBase,
					Align.centerY(cardHeight, icon, 2, y), icon, colorForTone(event));
			// Title and description are centered vertically within the card.
			final int textBlock = bodyHeight - rowHeight();
			final int textY = (cardHeight - (lineHeightOf(UiDraw.titleFont) + textBlock)) / 2 + y;
			// Long titles are cut with "..." to fit the text width.
			UiDraw.drawString(batch, bodyFont,
					UiDraw.fitText(bodyFont,
					LanguageManager.translate(econ ? "alliance_empty_econ_title" : "alliance_empty_mil_title"), textWidth,
					"..."), textX, textY, accentColor);
			// The first description line starts one body line plus the scaled gap below the title,
			// matching bodyTop.
			int lineY = UiDraw.scaled(12) + (lineHeightOf(bodyFont) + textY);
			for (int i = 0; i < desc.size(); i++) {
				String line = (String) desc.get(i);
				UiDraw.drawText(textX, lineY, baseTextColor, batch, line);
				lineY += rowHeight();
			}
		}
		return cardHeight;
	}

}
