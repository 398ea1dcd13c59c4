/*
 * Singleton that tracks four epochs. Progress builds up per epoch through addProgress, and
 * applyPendingEpoch promotes a pending epoch by raising its level, clearing its progress and
 * starting a timed active phase with a speed multiplier. setEpoch separately loads a production,
 * trade and military bonus triple from epochWeights.
 */
package ru.nortarex.david.cgs.game;

import app.editor.Easing;

public final class EpochManager {
	public static EpochManager instance;

	/**
	 * One row per epoch index; setEpoch reads the columns as production, trade and military bonus.
	 */
	public static final float[][] epochWeights =
			{{0.9f, 0.5f, 0.1f}, {0.2f, 0.5f, 0.9f}, {0.8f, 0.15f, 0.1f}, {0.2f, 0.7f, 0.3f}};


	public final float[] progress = new float[4];
	public final int[] levels = new int[4];


	public boolean active = false;
	public int activeIndex = -1;
	public float duration = 0f;
	public float remaining = 0f;
	public float speedMultiplier = 1f;


	public boolean pending = false;
	public int pendingIndex = -1;

	public float productionBonus;
	public float tradeBonus;
	public float militaryBonus;
	public int currentIndex = 0;

	public float savedProduction;
	public float savedTrade;
	public float savedMilitary;

	/**
	 * The bonuses of epoch 0 are copied into the saved fields at construction.
	 */
	public EpochManager() {
		setEpoch(0);
		savedProduction = productionBonus;
		savedTrade = tradeBonus;
		savedMilitary = militaryBonus;
	}

	public static EpochManager getInstance() {
		if (instance == null) instance = new EpochManager();
		return instance;
	}

	public final void setEpoch(int index) {
		// An out-of-range index falls back to epoch 0 instead of throwing.
		if (index < 0 || index >= 4) index = 0;
		currentIndex = index;
		float[] w = epochWeights[index];
		productionBonus = w[0];
		tradeBonus = w[1];
		militaryBonus = w[2];
	}


	public final void addProgress(float amount, int epochIndex) {
		if (epochIndex < 0 || epochIndex >= 4) return;
		// Progress toward an epoch other than the active one is cut by 20%, then scaled by
		// InstitutionRules multiplier 29 when a GameState exists, e.g. 10 becomes 8 times that
		// multiplier.
		if (active && epochIndex != activeIndex) {
			amount *= 0.8f;
		}
		GameState gs = GameState.instance;
		float scaled = gs != null ? amount * InstitutionRules.totalMultiplier(29, gs.playerCountry) : amount;
		progress[epochIndex] += scaled;
	}


	public final float getSpeedMultiplier() {
		if (!active) return 1f;
		// Only epoch 3 while active returns its speed multiplier; everything else gets 1.
		return (activeIndex == 3) ? speedMultiplier : 1f;
	}


	public final float getCost(int epochIndex) {
		// Cost grows by 30% per level: 800 at level 0, 1040 at level 1 and 1352 at level 2.
		return 800f * (float) Math.pow(1.3f, levels[epochIndex]);
	}


	/**
	 * Does nothing unless pending is set; pendingIndex must then be 0 to 3, because it indexes
	 * levels and progress unchecked.
	 */
	public final void applyPendingEpoch() {
		if (!pending) return;
		int idx = pendingIndex;
		pending = false;
		pendingIndex = -1;
		active = true;
		activeIndex = idx;
		levels[idx]++;
		// Both duration and remaining get a random length from 30 up to 45.
		duration = remaining = 30f + (float)(Math.random() * 15f);
		// The level before the increment is passed, so the first activation eases from 0.
		speedMultiplier = Easing.easeValue(levels[idx] - 1, 0.3f, 1.5f, 3f);
		progress[idx] = 0f;
	}

	/** Reads back what the save wrote (GameFlags.saveGame: epochTimer from duration, epochDuration from remaining). */
	public final void restore(GameSave.EpochData data) {
		if (data == null) return;
		if (data.activity != null) System.arraycopy(data.activity, 0, progress, 0, Math.min(4, data.activity.length));
		if (data.completedEpochs != null) System.arraycopy(data.completedEpochs, 0, levels, 0, Math.min(4, data.completedEpochs.length));
		active = data.epochActive;
		activeIndex = data.activeSphere;
		duration = data.epochTimer;
		remaining = data.epochDuration;
		speedMultiplier = data.epochMultiplier;
	}

	// The names the mission and diplomacy panels use.
	public static EpochManager get() { return getInstance(); }
	public final float getTimeScale() { return getSpeedMultiplier(); }
	public static String epochName(int index) { return getEpochName(index); }
	public static String rewardName(int index) { return getEpochName(index); }
	public static String rewardDescription(int index) { return getEpochDescription(index); }

	public static String getEpochName(int index) {
		switch (index) {
			case 0: return LanguageManager.translate("epoch_production");
			case 1: return LanguageManager.translate("epoch_trade");
			case 2: return LanguageManager.translate("epoch_military");
			case 3: return LanguageManager.translate("epoch_diplomacy");
			default: return "???";
		}
	}

	public static String getEpochDescription(int index) {
		switch (index) {
			case 0: return LanguageManager.translate("epoch_desc_prod");
			case 1: return LanguageManager.translate("epoch_desc_trade");
			case 2: return LanguageManager.translate("epoch_desc_mil");
			case 3: return LanguageManager.translate("epoch_desc_diplo");
			default: return "";
		}
	}
}
