/*
 * Four difficulty tiers with tuning values. fromScores picks a tier by mapping two scores onto the
 * tier scale with interpolateLevel and rounding their average.
 */
package ru.nortarex.david.cgs.game;

public enum Difficulty {

	VERY_EASY(0.60f, 0.40f, 0.15f, 0.56f, 0.60f, 1.25f, 0.80f, 0.80f, 3),
	EASY(1.15f, 1.10f, 0.45f, 1.40f, 1.10f, 1.05f, 1.05f, 1.00f, 5),
	NORMAL(2.10f, 1.55f, 0.90f, 2.35f, 1.40f, 0.90f, 1.20f, 1.15f, 10),
	HARD(2.70f, 3.00f, 1.60f, 3.20f, 2.20f, 0.75f, 1.40f, 1.40f, 15);

	public final float startValue;
	public final float midValue;
	public final float lowThreshold;
	public final float highThreshold;
	public final float targetValue;
	public final float scaleFactor;
	public final float speedFactor;
	public final float endValue;
	public final int level;
	/** The tier's AI strength and income (its type 0 and type 1 values) and its upgrade price factor. */
	public final float aiStrength;
	public final float aiIncome;
	public final float upgradeCostMultiplier;
	/** The type 0 and type 1 values under the names the country screen reads (its development and battle sliders). */
	public final float development;
	public final float battle;
	/** The tier's values under the names the country screen's difficulty tooltip lists them by. */
	public final float strength;
	public final float economy;
	public final float reaction;
	public final float research;
	public final float production;
	public final float aggression;
	public final float period;
	/** The NORMAL tier's strength, the reference the tooltip compares against. */
	public float normalStrength;

	static {
		for (Difficulty d : values()) d.normalStrength = NORMAL.strength;
	}

	Difficulty(float startValue, float midValue, float lowThreshold, float highThreshold, float targetValue, float scaleFactor, float speedFactor, float endValue, int level) {
		this.startValue = startValue;
		this.midValue = midValue;
		this.lowThreshold = lowThreshold;
		this.highThreshold = highThreshold;
		this.targetValue = targetValue;
		this.scaleFactor = scaleFactor;
		this.speedFactor = speedFactor;
		this.endValue = endValue;
		this.level = level;
		this.aiStrength = startValue;
		this.aiIncome = endValue;
		this.upgradeCostMultiplier = speedFactor;
		this.development = startValue;
		this.battle = endValue;
		this.strength = startValue;
		this.economy = midValue;
		this.reaction = lowThreshold;
		this.research = highThreshold;
		this.production = targetValue;
		this.aggression = speedFactor;
		this.period = scaleFactor;
	}

	/**
	 * Type 0 reads startValue and any other type reads endValue.
	 */
	public final float valueFor(int type) {
		return type == 0 ? startValue : endValue;
	}

	public final float factor(int type) {
		return valueFor(type);
	}

	public final float defaultValue(int type) {
		return valueFor(type);
	}

	public static Difficulty fromFactors(float development, float battle) {
		return fromScores(development, battle);
	}


	/**
	 * Finds the pair of neighbouring tiers around value, stopping at the last pair, and returns
	 * the lower index plus the fraction along it. For type 0, 1.6 lies between EASY 1.15 and
	 * NORMAL 2.10, which gives index 1 and fraction 0.47, about 1.47. Values beyond the ends
	 * extrapolate and are clamped to -1..4.
	 */
	public static float interpolateLevel(float value, int type) {
		Difficulty[] values = values();
		int index = 0;
		for (; index < values.length - 2; index++) {
			if (!(value > values[index + 1].valueFor(type))) break;
		}
		float lowBound = values[index].valueFor(type);
		float highBound = values[index + 1].valueFor(type);
		if (highBound <= lowBound) return index;
		float fraction = (value - lowBound) / (highBound - lowBound);
		float result = index + fraction;
		return Math.max(-1f, Math.min(values.length, result));
	}


	public static Difficulty fromScores(float p1Strength, float p2Strength) {
		Difficulty[] values = values();

		float p1Level = interpolateLevel(p1Strength, 0);
		float p2Level = interpolateLevel(p2Strength, 1);

		float avg = (p1Level + p2Level) * 0.5f;
		// Rounds half up, with the small epsilon lifting averages that float error leaves just
		// under .5, then clamps to 0..3. Levels 1.47 and 2.0 average 1.735 and pick NORMAL.
		int index = (int) Math.floor(avg + 0.5f + 1e-4f);

		index = Math.max(0, Math.min(values.length - 1, index));

		return values[index];
	}
}
