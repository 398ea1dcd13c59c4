/*
 * Each StatEntry turns a country into one HUD text row. value() reads a number through the row's
 * own ValueSource or through the registry variable resolved at construction, the ValueFormatter
 * renders it, and the ColorRule picks a color that buildText maps onto the shared good, bad and
 * warn text colors. The static block registers every row once, in display order, into entries,
 * then copies their keys into entryKeys, which topBarGauges reads live as its candidate list. Rows
 * whose help depends on the country override tooltip, and buildText appends that text below a rule
 * line.
 */
package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.graphics.Color;
import app.util.Numbers;
import app.editor.MapScreen;
import app.editor.TerritoryTable;
import app.editor.UiDraw;
import app.draw.ImageAssets;
import events.VariableRegistry;
import java.util.ArrayList;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.LivingStandard;
import ui.RichText;

/**
 * Static catalogue of the country statistic rows. Every row is built from one
 * shape - icon | label | colored value, with an optional tooltip body - and its
 * value comes through a shared formatter. The row keys are also the candidates
 * of the configurable top-bar gauges.
 */
public final class TerritoryData
{
	/** One statistic's display recipe: label, optional tooltip, icon, sample
	 *  text, value source, formatter and color rule. */
	public static class StatEntry
	{
		/**
		 * Unique row id: findEntry searches by it, entryKeys lists it, and it names the registry
		 * variable when no source is given.
		 */
		public final String key;
		public final String labelKey;
		/**
		 * Icon id from ImageAssets, handed to RichText.colorTag together with the value color in
		 * front of the label.
		 */
		public final int statId;
		/** Language key for the tooltip body, or null. */
		public final String tooltipKey;
		public final String sampleText;
		/** Direct value reader, or null to use the registry variable. */
		public final ValueSource source;
		/** Builds the value text. */
		public final ValueFormatter formatter;
		/** The severity class of the value. */
		public final ColorRule colorRule;

		/** The matching registry variable, resolved only when no source is given. */
		public final VariableRegistry.VariableDef fallback;
		/** Integer count shown in a fixed color. */
		public final boolean plainNumeric;

		public StatEntry (final String key, final String labelKey, final int statId,
							final String tooltipKey, final String sampleText,
							final ValueSource source, final ValueFormatter formatter,
							final ColorRule colorRule)
		{
			this.key = key;
			this.labelKey = labelKey;
			this.statId = statId;
			this.tooltipKey = tooltipKey;
			this.sampleText = sampleText;
			this.source = source;
			this.formatter = formatter;
			this.colorRule = colorRule;
			// Looked up once here, so a row with a source never consults the registry. A failed
			// lookup leaves fallback null, and value() then returns 0.
			this.fallback = (source == null) ? VariableRegistry.find(key) : null;
			// Identity test on the shared INT_FORMATTER instance. population gives true, while
			// war_count gives false because its color rule is a lambda, not a FixedColor.
			this.plainNumeric = (formatter == INT_FORMATTER) && (colorRule instanceof FixedColor);
		}

		/** The row's tooltip body, or null when the key is missing or not translated.
		 *  A row may override it with copy that depends on the country. */
		public String tooltip (final CountryState state)
		{
			// A null key and a key with no translation both give null, which buildText treats like
			// an empty tooltip and then adds no separator.
			return ((tooltipKey != null) && LanguageManager.hasKey(tooltipKey))
				? LanguageManager.translate(tooltipKey)
				: null;
		}

		/** The row as one multi-line string: the icon and label, the value in the
		 *  color of its severity class, then the tooltip body. */
		public final String buildText (final CountryState state)
		{
			// The text starts with the [H] markup tag; 192 is only the builder's starting
			// capacity.
			final var sb = new StringBuilder(192);
			sb.append("[H]");
			final var rule = this.colorRule;
			final Color valueColor;
			if (state != null)
			{
				// Colors are matched by identity against the constants below: good becomes
				// UiDraw.textGood, bad and danger become textBad, warn and amber become textWarn.
				// colorNeutral, colorDim or any other Color instance, even an equal one, leaves
				// the row untinted.
				final var c = rule.colorOf(value(state));
				if(c == colorGood) { valueColor = UiDraw.textGood; }
				else if(c == colorBad || c == colorDanger) { valueColor = UiDraw.textBad; }
				else if(c == colorWarn || c == colorAmber) { valueColor = UiDraw.textWarn; }
				else { valueColor = null; }
			} else { valueColor = null; }
			sb.append(RichText.colorTag(valueColor, this.statId)).append(LanguageManager.translate(this.labelKey)).append('\t');
			// Formatted even for a null country, whose value() is 0, so a percent row then reads
			// 0%.
			String valStr = this.formatter.format(value(state));
			if (state != null)
			{
				final var c = rule.colorOf(value(state));
				// The same identity mapping tints the value text itself, and each tinted span is
				// closed with the [] tag.
				if(c == colorGood) { valStr = UiDraw.openColorTag(UiDraw.textGood) + valStr + "[]"; }
				else if(c == colorBad || c == colorDanger) { valStr = UiDraw.openColorTag(UiDraw.textBad) + valStr + "[]"; }
				else if(c == colorWarn || c == colorAmber) { valStr = UiDraw.openColorTag(UiDraw.textWarn) + valStr + "[]"; }
			}
			sb.append(valStr).append('\n');

			final var tip = tooltip(state);
			// The [HR] separator goes in only when there is tooltip text, so rows without help end
			// right after the value line.
			if ((tip != null) && ! tip.isEmpty()) { sb.append("[HR]\n").append(tip); }
			return sb.toString();
		}

		/** The live value; 0 for a null country, a missing reader or a failed read. */
		public final float value (final CountryState state)
		{
			// Checked first, so a ValueSource lambda never receives null.
			if (state == null) return  ( 0.0f );
			// Any exception from a reader or the store is caught and reported as 0 instead of
			// propagating.
			try
			{
				if (this.source != null) { return  ( this.source.read(state) ); }
				final var f = this.fallback;
				if (f == null) return  ( 0.0f );
				// When the registry has a store, its value for this key is returned and state is
				// not consulted. The definition's own reader is applied to state only when no
				// store exists.
				final var store = VariableRegistry.previewStore;
				if (store != null) { return  ( store.getFloat(f.key) ); }
				final var reader = f.reader;
				return (reader == null) ? 0.0f : reader.read(state);
			} catch (Exception e) { return  ( 0.0f ); }
		}
	}

	/** Turns a row's value into its display text. */
	@FunctionalInterface
	public interface ValueFormatter
	{
		/**
		 * Receives the raw result of StatEntry.value, including 0 for a null country or a failed
		 * read.
		 */
		String format (float value);
	}

	@FunctionalInterface
	public interface ValueSource
	{
		float read (CountryState state);
	}

	@FunctionalInterface
	public interface ColorRule
	{
		/**
		 * buildText compares the returned instance by identity, so a rule has to return one of the
		 * shared color constants to get a tint.
		 */
		Color colorOf (float value);
	}

	/** One color for every value. */
	public static final class FixedColor implements ColorRule
	{
		public final Color color;
		public FixedColor (final Color color) { this.color = color; }
		@Override public Color colorOf (final float value) { return this.color; }
	}

	/** The value colors. */
	public static final Color colorNeutral = new Color(0.95f, 0.95f, 1.0f, 1.0f);
	public static final Color colorGood = new Color(0.4f, 0.85f, 0.4f, 1.0f);
	public static final Color colorWarn = new Color(0.95f, 0.8f, 0.2f, 1.0f);
	public static final Color colorBad = new Color(0.95f, 0.35f, 0.25f, 1.0f);
	public static final Color colorDim = new Color(0.62f, 0.58f, 0.55f, 1.0f);
	public static final Color colorAmber = new Color(0.95f, 0.72f, 0.25f, 1.0f);
	public static final Color colorDanger = new Color(0.95f, 0.25f, 0.22f, 1.0f);

	/** Percent value cells: the rounded value followed by "%". */
	private static final ValueFormatter PCT_FORMATTER = (final float value) -> Math.round(value) + "%";
	/** Fraction-stored percent value cells (0.05 is shown as 5%). */
	private static final ValueFormatter FRAC_PCT_FORMATTER = (final float value) -> Numbers.appendRoundedFloat(value, 100f, new StringBuilder(), "%");
	/** Whole-number value cells. */
	public static final ValueFormatter INT_FORMATTER = (final float value) -> UiDraw.formatCount((long) value);
	/** Amount value cells. */
	private static final ValueFormatter AMOUNT_FORMATTER = (final float value) -> UiDraw.formatAmount(value);

	/** Every row, in display order. */
	public static final ArrayList<StatEntry> entries = new ArrayList<>();

	/** The keys of every row, the top-bar gauge candidates. */
	public static final ArrayList<String> entryKeys = new ArrayList<>();

	/**
	 * Runs once at class load. Rows appear in the order registered here.
	 */
	static
	{
		/* Territory count: the player's own index comes from the session, others by name. */
		final ValueSource territorySource = (final CountryState state) -> {
			// A missing game or territory table yields 0; game is dereferenced only after table is
			// known to be non-null.
			final GameState game = GameState.current;
			final TerritoryTable table = (game != null) ? game.territoryTable : null;
			float result = 0.0f;
			if ((table != null) && (state != null))
			{
				final MapScreen session = MapScreen.instance;
				final int index;
				// The player's country is matched by identity with game.playerCountry and takes
				// its index from the session when one exists. Any other country, or the player
				// without a session, is looked up by name, and an index of -1 leaves the count at
				// 0.
				if ((session != null) && (state == game.playerCountry)) { index = session.playerColorKey; }
				else { index = table.indexOf(state.getName()); }
				if (index != -1) { result = (float) table.countOf(index); }
			}
			return result;
		};

		// One of only two rows with a direct reader; the others read their registry variable.
		register(new StatEntry("territory", "evt_var_territory", ImageAssets.mapIcon, null, "999 999",
			territorySource, AMOUNT_FORMATTER, new FixedColor(colorNeutral)));
		// INT_FORMATTER casts to long, so a fractional 12.9 shows as 12.
		register(new StatEntry("population", "evt_var_population", ImageAssets.peopleIcon, null, "999,9 M",
			null, INT_FORMATTER, new FixedColor(colorNeutral)));
		register(new StatEntry("science_points", "evt_var_science_points", ImageAssets.scienceIcon, null, "999,9 K",
			null, INT_FORMATTER, new FixedColor(colorNeutral)));
		register(new StatEntry("manpower", "evt_var_manpower", ImageAssets.manpowerIcon, null, "999,9 K",
			null, INT_FORMATTER, new FixedColor(colorNeutral)));
		register(new StatEntry("nukes", "evt_var_nukes", ImageAssets.nuclearWeaponIcon, null, "999",
			null, INT_FORMATTER, new FixedColor(colorNeutral)));
		// Amber while at war, dim at zero. Because the rule is a lambda, plainNumeric is false for
		// this row even though it uses INT_FORMATTER.
		register(new StatEntry("war_count", "evt_var_war_count", ImageAssets.warIcon, null, "99",
			null, INT_FORMATTER, (final float v) -> (v > 0.0f) ? colorAmber : colorDim));
		register(new StatEntry("ally_count", "evt_var_ally_count", ImageAssets.allianceIcon, null, "99",
			null, INT_FORMATTER, new FixedColor(colorNeutral)));
		// Stored as whole percents: PCT_FORMATTER rounds 72.6 to 73%.
		register(new StatEntry("tax_rate", "dip_taxation", ImageAssets.receiptIcon, "tt_dip_tax", "100%",
			null, PCT_FORMATTER, new FixedColor(colorNeutral)));
		register(new StatEntry("conscription", "dip_conscription", ImageAssets.groupAddIcon, "tt_dip_cons", "100%",
			null, PCT_FORMATTER, new FixedColor(colorNeutral)));
		register(new StatEntry("military_spending", "dip_military_spending", ImageAssets.navMilitaryIcon, "tt_dip_mil_spending", "100%",
			null, PCT_FORMATTER, new FixedColor(colorNeutral)));
		register(new StatEntry("social_security", "dip_social_security", ImageAssets.healingIcon, "tt_dip_social_security", "100%",
			null, PCT_FORMATTER, new FixedColor(colorNeutral)));
		// Percent scale: 70 and up is good, 55 is warn, 39 is bad.
		register(new StatEntry("happiness", "stats_tab_happiness", ImageAssets.healingIcon, null, "100%",
			null, PCT_FORMATTER, new ThresholdColor(70.0f, 40.0f)));
		register(new StatEntry("living_standard", "evt_var_living_standard", ImageAssets.homeIcon, null, "100%",
			null, PCT_FORMATTER, (final float v) -> {
				// Tier 3 or higher is good, tier 2 is warn, lower tiers are bad.
				final int tier = LivingStandard.tierOf(v);
				if (tier >= 3) return ( colorGood );
				return (tier == 2) ? colorWarn : colorBad;
			}));
		// Stored as a fraction: 0.45 shows as 45% and, under RiskColor, in warn.
		register(new StatEntry("revolution_risk", "evt_var_revolution_risk", ImageAssets.fireIcon, null, "100%",
			null, FRAC_PCT_FORMATTER, new RiskColor()));

		/* Infamy: the tooltip switches to its danger copy from 28 on. */
		register(new StatEntry("infamy", "infamy_label", ImageAssets.skullIcon, "infamy_tt", "999",
			null, INT_FORMATTER, (final float v) -> {
				// Infamy 30 is danger, which buildText tints like bad. 15 is amber, and 5 is dim,
				// which stays untinted.
				if (v >= 28.0f) return ( colorDanger );
				return (v >= 12.0f) ? colorAmber : colorDim;
			})
		{
			@Override
			public String tooltip (final CountryState state)
			{
				// Translates directly, skipping the base tooltip's hasKey check. It reads
				// getInfamy rather than value(), using the same threshold of 28 as the color rule.
				return LanguageManager.translate(((state != null) && (state.getInfamy() >= 28.0f)) ? "infamy_tt_danger" : "infamy_tt");
			}
		});

		/* Land quality: the tooltip breaks the value down into natural, limit and developed. */
		register(new StatEntry("land_quality", "growth_modifier", ImageAssets.mapIcon, "growth_modifier_desc", "100%",
			(final CountryState state) -> state.getEffectiveLandQuality(), FRAC_PCT_FORMATTER, new ThresholdColor(0.7f, 0.4f))
		{
			// The source reads getEffectiveLandQuality as a fraction, so 0.55 shows as 55% and is
			// warn under ThresholdColor(0.7, 0.4).
			@Override
			public String tooltip (final CountryState state)
			{
				// A null country gets the base tooltip, the translated growth_modifier_desc.
				if (state == null) { return ( super.tooltip(state) ); }
				// The natural and limit lines truncate while the developed line rounds: 0.426
				// shows as 42% in the first two lines but as 43 in the developed line.
				final StringBuilder sb = new StringBuilder(256).append(LanguageManager.translate("landdev_natural")).append('\t')
					.append((int) (state.getNaturalLandQuality() * 100.0f)).append("%\n")
					.append(LanguageManager.translate("landdev_limit")).append('\t')
					.append((int) (state.getLandPotentialQuality() * 100.0f)).append("%\n");
				final int developed = Math.round(state.getLandDevelopment01() * 100.0f);
				return sb.append(RichText.tintByPercent(LanguageManager.format("landdev_developed", Integer.valueOf(developed)), developed))
					.append("\n[HR]\n").append(LanguageManager.translate("growth_modifier_desc")).toString();
			}
		});

		/* War exhaustion: the first tooltip line is highlighted while exhaustion is above zero. */
		register(new StatEntry("war_exhaustion", "res_exhaustion", ImageAssets.warExhaustionIcon, null, "100%",
			null, FRAC_PCT_FORMATTER, new RiskColor())
		{
			@Override
			public String tooltip (final CountryState state)
			{
				if (state == null) { return ( null ); }
				// Truncated, so exhaustion below 0.01 gives 0 and no highlight.
				final int percent = (int) (state.warExhaustion * 100.0f);
				final String text = LanguageManager.format("ingame_tt_war_exhaustion", percent);
				final int lineEnd = text.indexOf('\n');
				// Only the first line is highlighted. Text without a newline, or starting with
				// one, is returned as it is.
				if ((percent > 0) && (lineEnd > 0))
				{
					return ( RichText.highlight(text.substring(0, lineEnd), false) + text.substring(lineEnd) );
				}
				return ( text );
			}
		});

		// Like population, a plain numeric row: INT_FORMATTER with a FixedColor.
		register(new StatEntry("diplomacy_points", "evt_var_diplomacy_points", ImageAssets.navDiplomacyIcon, "ingame_tt_diplo", "999,9 K",
			null, INT_FORMATTER, new FixedColor(colorNeutral)));

		// Runs after every row is registered, so entryKeys matches entries in order at this point.
		for (var i = 0; i < entries.size(); i ++)
		{
			entryKeys.add(entries.get(i).key);
		}
	}

	/**
	 * Appends to entries only. A row registered after class initialisation is found by findEntry
	 * but never becomes a gauge candidate.
	 */
	public static void register (final StatEntry entry) { entries.add(entry); }

	/** The entry with the given key, or null. */
	public static StatEntry findEntry (final String key)
	{
		// Linear scan in display order. With duplicate keys the first row wins, and a null or
		// unknown key gives null.
		if (key == null) { return ( null ); }
		for (var i = 0; i < entries.size(); i ++)
		{
			if (entries.get(i).key.equals(key)) { return  ( entries.get(i) ); }
		}
		return ( null );
	}

	/** The top-bar quick-read gauges: the candidates are {@link #entryKeys},
	 *  at most eight are shown. */
	public static final TopBarGauges topBarGauges = new TopBarGauges("topBarGauges", 8,
		new String[] {"infamy", "land_quality", "war_exhaustion", "diplomacy_points"},
		() -> entryKeys);
}
