/*
 * Builds game-event notices and posts them to the notice feed. Each builder fills a new Notice
 * with its kicker, body, colour, icon, chips, group and key, then passes it to pushNotice, which
 * forwards it to the map screen's card tray. addInfamyNotice is the exception: it only decorates a
 * notice the caller already holds and posts nothing.
 */
package app.ui;

import app.core.KeyUtil;
import app.draw.ImageAssets;
import app.editor.MapScreen;
import com.badlogic.gdx.graphics.Color;
import ru.nortarex.david.cgs.game.CoalitionManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;

import java.util.Locale;

/** Static builders that turn game events into {@link Notice} objects and push them into the notice feed.
 *  Each notice gets its type, icon, colour, body text, gauge, chips, group and key. */
public final class NoticeBuilder
{

	/** Uppercases the first character only. */
	public static String capitalize(String s)
	{
		// A null or empty input comes back unchanged. Locale.ROOT makes the result the same
		// whatever the device's default locale is.
		if (s == null || s.isEmpty())
			return s;
		return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
	}

	/** Posts a Course notice for {@code points} gained on a track, or for the reform taken on it when
	 *  {@code reformIndex >= 0}, with a points chip and the track's multiplier chip. */
	public static void addCourseNotice(CountryState country, int trackIndex, int points, int reformIndex)
	{
		// A zero or negative amount posts nothing, even when a reform index is given.
		if (points <= 0)
			return;
		String track = LanguageManager.translate(InstitutionRules.trackKey(trackIndex));
		String body;
		// A reform index of zero or more selects the reform wording and drops the points count
		// from the body text. Otherwise one point uses the singular key and any larger count uses
		// the plural key.
		if (reformIndex >= 0)
			body = LanguageManager.format("notice_course_look", track, LanguageManager.translate(InstitutionRules.reformKey(trackIndex, reformIndex)));
		else
			body = points == 1 ? LanguageManager.format("notice_course_point", track) : LanguageManager.format("notice_course_points", track, points);
		Notice n = new Notice(Notice.NoticeType.COURSE);
		n.kicker = LanguageManager.translate("notice_kicker_course_point");
		n.setBody(body);
		n.points = points;
		n.hasLook = reformIndex >= 0;
		n.color = Palette.paletteColor(trackIndex);
		n.iconId = Palette.shortLabelIdForIndex(trackIndex);
		String pts = LanguageManager.format("notice_chip_course_points", points);
		n.addChip(ImageAssets.insightsIcon, Palette.PALETTE_10, pts);
		// Second chip: this track's point multiplier, shown with the track's icon and colour.
		int trackIcon = Palette.shortLabelIdForIndex(trackIndex);
		float mult = InstitutionRules.trackMultiplier(trackIndex, country);
		Color sub = CourseView.tmpColor;
		String cm = InstitutionRules.trackName(trackIndex);
		// Tracks 2 and 4 show the bonus of the reciprocal multiplier; track 3 shows half the bonus.
		float shownMult = (trackIndex == 2 || trackIndex == 4) ? 1f / mult : mult;
		float fracChip = trackIndex == 3 ? (shownMult - 1f) * 0.5f : shownMult - 1f;
		String shown = CourseView.formatFractionPercent(fracChip);
		n.addChip(trackIcon, Palette.paletteColor(trackIndex),
				capitalize(LanguageManager.format("inst_" + cm + "_effect", shown)));
		// Notices from the same track share this group and key, while different tracks never share
		// them.
		n.group = "course:" + trackIndex;
		n.priority = 10f;
		// Per-track key.
		n.key = KeyUtil.Align.pointsLabel(trackIndex, "course_points:");
		pushNotice(n);
	}

	/** Posts a notice that a country reformed its government, naming the country and the government form. */
	public static void addRegimeChangeNotice(CountryState target, GovernmentForm oldForm)
	{
		Notice n = new Notice(Notice.NoticeType.REGIME_CHANGE);
		n.kicker = LanguageManager.translate("coup_notice_kicker");
		n.setBody(LanguageManager.format("notice_gov_reformed_abroad", target.getLocalizedName(), oldForm.getLocalizedName()));
		n.setTarget(target.getName());
		n.color = CardTray.accentColor;
		n.iconId = ImageAssets.accountBalanceIcon;
		// The gauge is always full for this notice type.
		n.setGauge(1f, -1f);
		n.targetName = target.getName();
		// Per-country key.
		n.key = "gov_reformed:" + target.getName();
		pushNotice(n);
	}

	/** Adds the infamy gauge and chip to {@code n} and, when it is above zero, the coalition-chance chip
	 *  ({@link CoalitionManager#coalitionChance}). */
	public static void addInfamyNotice(Notice n, GameState state, CountryState c)
	{
		float infame = c.getInfamy();
		// Infamy is scaled by 100, so an infamy of 56 gives a gauge value of 0.56.
		n.setGauge(infame / 100f, 0.28f);
		String infameText = LanguageManager.format("notice_chip_infamy", String.valueOf(Math.round(infame)));
		n.addChip(ImageAssets.warningIcon, CardTray.negativeColor, infameText);
		float coupChance = CoalitionManager.coalitionChance(state, c);
		// Math.round rounds halves up: a chance of 0.004 becomes 0 and the chip is left out, while
		// 0.005 becomes 1 and the chip is shown.
		int pct = Math.round(coupChance * 100f);
		if (pct > 0)
			n.addChip(ImageAssets.decoSwordsIcon, null, LanguageManager.format("notice_chip_coalition_chance", String.valueOf(pct)));
	}

	/** Posts an unrest notice targeting {@code state} at {@code unrest}; {@code name} is shown in the body and
	 *  {@code warning} switches to the high-unrest wording. */
	public static void addUnrestNotice(String state, String name, float unrest, boolean warning)
	{
		Notice n = new Notice(Notice.NoticeType.THREAT);
		n.kicker = LanguageManager.translate(warning ? "notice_kicker_unrest_high" : "notice_kicker_unrest");
		n.setBody(LanguageManager.format(warning ? "notice_unrest_high" : "notice_unrest", name));
		n.setTarget(state);
		// The unrest value goes into the gauge as it is, unscaled. The chip text shows it rounded
		// through WarBalance.roundPercent.
		n.setGauge(unrest, -1f);
		n.addChip(ImageAssets.campaignIcon, CardTray.negativeColor,
				LanguageManager.format("land_integration_unrest", String.valueOf(WarBalance.roundPercent(unrest))));
		// Grouped with land notices, keyed per target.
		n.group = "land";
		// The key includes the target, so each target gets its own key.
		n.key = "unrest:" + state;
		pushNotice(n);
	}

	public static void post(Notice n)
	{
		pushNotice(n);
	}

	/** Hands {@code n} to the card tray, if the map screen, its menu and the tray exist. */
	public static void pushNotice(Notice n)
	{
		// If any link in this chain is missing, the notice is silently dropped. This happens, for
		// example, before the map screen and its menu exist.
		if (MapScreen.instance != null && MapScreen.instance.menu != null && MapScreen.instance.menu.cardTray != null)
			MapScreen.instance.menu.cardTray.addRecent(n);
	}
}
