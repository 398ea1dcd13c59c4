/*
 * Turns one player click into income for the clicking country. Base gold is scaled by the epoch
 * speed and, outside cheat mode, by worker efficiency. Each click also feeds a per-second tempo
 * and pulse, may count toward a mission bonus, and yields eight raw resources from the country's
 * incomes. When map coordinates are given and the nearest owned city belongs to the country, the
 * click also repairs, grows or boosts that city for extra gold and a city resource share. Base
 * gold always ends up multiplied by institution rule 27.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.util.MathUtil;


import app.editor.MapNode;
import app.editor.UiDraw;
import app.editor.WarManager;

import com.esotericsoftware.kryonet.a_2;

import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.EconomyCycle;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.MissionState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.PlayerState;

public class ManualClickAction
		extends InputAction {
	/**
	 * Cheat mode multiplies base gold by 100 and skips the worker-efficiency factor.
	 */
	public boolean debugCheatMode;
	/**
	 * -1 on either axis means no map position, so all city handling is skipped.
	 */
	public int clickX = -1;
	public int clickY = -1;

	public ManualClickAction() {
	}

	public ManualClickAction(int playerId, boolean cheat) {
		this.playerId = playerId;
		this.debugCheatMode = cheat;
	}

	public ManualClickAction(int playerId, boolean cheat, int cx, int cy) {
		this.playerId = playerId;
		this.debugCheatMode = cheat;
		this.clickX = cx;
		this.clickY = cy;
	}

	/**
	 * Autoclicker clicks still pay out but do not count toward the mission bonus.
	 */
	public boolean fromAutoclicker;

	public ManualClickAction(int pId, boolean cheat, boolean auto) {

		this.playerId = pId;

		this.debugCheatMode = cheat;

		this.fromAutoclicker = auto;

	}

	@Override
	public String describe() {
		return "ManualClick(cheat=" + this.debugCheatMode + ")";
	}

	@Override
	public void execute(GameState gs) {
		CountryState country = this.resolveSourceCountry(gs);
		PlayerState p = this.resolvePlayerState(gs);
		if (country == null || p == null) {
			return;
		}
		// Cheat mode reads the raw field; normal mode goes through the getter.
		long base = this.debugCheatMode ? p.baseGold * 100L : p.getBaseGold();
		float clickEpochProg = 0.5F;

		// Every click adds 0.5 epoch progress before the speed multiplier is read.
		EpochManager.getInstance().addProgress(clickEpochProg, 0);

		float epochMulti = EpochManager.getInstance().active ? EpochManager.getInstance().speedMultiplier : 1.0f;

		// E.g. base 10 with an active multiplier of 1.5 gives 15; an inactive epoch uses 1.0.
		long base2 = (long) ((float) base * epochMulti);
		float workerMul = country.getWorkerEfficiency();
		long baseY = base2;
		if (!this.debugCheatMode) {
			baseY = (long) ((float) baseY * workerMul);
		}
		float extractionEff = 0.013066666F;

		long nowMs = System.currentTimeMillis();

		long sec = nowMs / 1000L;

		// floor division, so negative timestamps round down
		if (nowMs < 0L && nowMs % 1000L != 0L) {
			--sec;
		}
		// The per-second click count restarts whenever the clock moves to a new second.
		if (sec != country.cycleClickSecond) {
			country.cycleClickSecond = sec;
			country.cycleClicksThisSecond = 0;
		}
		country.cycleSinceLastClick = 0.0f;

		// Once a million clicks land in one second, further clicks stop changing tempo and pulse.
		if (country.cycleClicksThisSecond < 1000000) {
			int prevClicks = country.cycleClicksThisSecond;
			int curClicks = prevClicks + 1;

			country.cycleClicksThisSecond = curClicks;
			// Tempo follows n/(n+5), so each extra click adds less: click 1 gives 1/6 ≈ 0.167 and
			// click 2 gives 2/7 ≈ 0.286. Only that 0.119 difference feeds the stored tempo (limit
			// 1.0) and pulse (limit 100.0).
			float curTempo = curClicks <= 0 ? 0.0f
					: (float) curClicks / ((float) curClicks + 5.0f);
			float prevTempo = prevClicks <= 0 ? 0.0f
					: (float) prevClicks / (5.0f + (float) prevClicks);

			float delta = curTempo - prevTempo;
			float tempoCurrent = Math.max(0.0f, country.cycleClickTempo);

			country.cycleClickTempo = MathUtil.stepClamped(delta, 0.0625f, tempoCurrent, 1.0f);
			float pulse = Math.max(0.0f, country.cycleClickPulse);

			country.cycleClickPulse = MathUtil.stepClamped(delta, 1.5f, pulse, 100.0f);
		}

		if (!this.fromAutoclicker) {
			MissionState tut = MissionState.getInstance();
			if (tut.mode == 0 && tut.source == 2) {
				tut.bonusB++;
			}
		}

		// One yield factor, derived from the final base gold, is shared by all eight resources and
		// the city share below.
		float goldYield = CountryState.clickExtractionMultiplier(baseY);
		float incProd = country.getProductionSpeedBonus();
		// Each resource starts from the country's income for it times the production-speed bonus.
		float rawIron = country.getIronIncome() * incProd;
		float rawCoal = country.getCoalIncome() * incProd;
		float rawOil = country.getOilIncome() * incProd;
		float rawTimber = country.getTimberIncome() * incProd;
		float rawRubber = country.getRubberIncome() * incProd;
		float rawAluminum = country.getAluminumIncome() * incProd;
		float rawUranium = country.getUraniumIncome() * incProd;
		float rawCopper = country.getCopperIncome() * incProd;
		float ironAdd = a_2.c(country, "iron",
				rawIron, 0.013066666f, goldYield);
		float coalAdd = a_2.c(country, "coal",
				rawCoal, 0.013066666f, goldYield);
		float oilAdd = a_2.c(country, "oil",
				rawOil,
				0.013066666f, goldYield);
		float timberAdd = a_2.c(country, "wood",
				rawTimber, 0.013066666f, goldYield);
		float rubberAdd = a_2.c(country, "rubber",
				rawRubber, 0.013066666f, goldYield);
		float alumAdd = a_2.c(country, "aluminum",
				rawAluminum, 0.013066666f, goldYield);
		float uraniumAdd = a_2.c(country, "uranium",
				rawUranium, 0.013066666f, goldYield);
		float copperAdd = a_2.c(country, "copper",
				rawCopper, 0.013066666f, goldYield);

		long cityGold = 0L;
		if (this.clickX >= 0 && this.clickY >= 0) {
			CountryState clickedOwner;
			CityManager cm = gs.cityManager;
			if (cm != null) {
				int bestI = -1;
				WarManager wm = gs.warManager;
				bestI = wm != null
						? cm.nearestOwnedCity(this.clickX, this.clickY,
								wm.findNameId(country.getName()))
						: -1;
				// The city only counts if its coalition maps back to this same country.
				if (bestI >= 0
						&& (clickedOwner = CityManager.cityFaction(gs, cm.coalitionIds[bestI])) != null
						&& clickedOwner == country) {
					// A damaged city (damage above 0.01) is repaired first; an undamaged city
					// grows until level 10; a level-10 city earns boost clicks.
					if (cm.damage[bestI] > 0.01f) {

						int lvl = cm.levels[bestI];
						float repairPower = (float) (lvl * 150);

						// Repair is baseY / (level × 150), capped at 0.12 per click, e.g. baseY 9
						// at level 1 removes 0.06 damage.
						float repairGain = Math.min(0.12f, (float) baseY / repairPower);
						cm.damage[bestI] = Math.max(0.0f, cm.damage[bestI] - repairGain);
						cm.changeCount++;

						cityGold = (long) ((float) baseY * (CityManager.levelScale(cm.levels[bestI]) - 1.0f));
					} else if (cm.levels[bestI] < 10) {
						// growth accumulates fractionally; whole points count towards the next level
						float growth = EconomyCycle.cityGrowthByPhase[EconomyCycle
								.phaseOf(clickedOwner.economicCycleValue)] + cm.growthRates[bestI];
						// The fraction is kept in growthRates, e.g. 1.7 + 0.5 = 2.2 adds 2 points
						// and carries 0.2; 120 points raise the level by one and reset the
						// counter.
						int wholeGrowth = (int) growth;
						cm.growthRates[bestI] = growth - wholeGrowth;
						if ((cm.growthClicks[bestI] += wholeGrowth) >= 120) {
							cm.growthClicks[bestI] = 0;
							cm.levels[bestI]++;
							cm.changeCount++;
							cm.levelUpEvents.add(bestI);
							AppSupport.platformConfig.log("CityManager",
									"City leveled up: " + cm.cities.get(bestI).name + " -> "
											+ cm.levels[bestI]);
						}
						// Every branch adds baseY × (levelScale − 1) as bonus gold.
						cityGold = (long) ((float) baseY * (CityManager.levelScale(cm.levels[bestI]) - 1.0f));
					} else {
						long reward;
						// Every 100th click on a max-level city pays the tribute cost × 30,
						// weighted by the owner's income and tax multipliers, rounded and never
						// negative.
						int maxClicks = 100;

						cm.boostClicks[bestI] = cm.boostClicks[bestI] + 1;
						if (cm.boostClicks[bestI] >= maxClicks) {

							cm.boostClicks[bestI] = 0;

							long tribute = CityManager.tributeCost(cm.damage[bestI],
									cm.levels[bestI],
									cm.ownerNames[bestI] != null);

							double w = Math.max(0.0, (double) clickedOwner.goldMultiplierStack(
									clickedOwner.getEffectiveIncomeMultiplier()) * clickedOwner.getTaxMultiplier());

							reward = Math.max(0L, Math.round(w * tribute * 30.0));

							AppSupport.platformConfig.log("CityManager",
									"City max-level boost triggered: "
											+ cm.cities.get(bestI).name + ", payout: " + reward);
						} else {
							reward = 0L;
						}

						cityGold = reward + (long) ((float) baseY * (CityManager.levelScale(cm.levels[bestI]) - 1.0f));
					}
				}

				// City gold gets the same institution multiplier as the base gold, in a separate
				// addGold call.
				if (cityGold > 0L) {
					country.addGold(Math.round((double) cityGold * InstitutionRules
							.totalMultiplier(27, country)));
				}

				WarManager wmLocal = gs.warManager;
				int srcIdLocal = wmLocal != null ? wmLocal.findNameId(country.getName()) : -1;
				// The nearest city is looked up again without the ownership check; with no war
				// manager the id passed is -1.
				int tgIdLocal = gs.cityManager.nearestOwnedCity(this.clickX, this.clickY, srcIdLocal);
				if (tgIdLocal >= 0) {
					String ownerName = gs.cityManager.ownerName(tgIdLocal);
					if (ownerName != null) {
						int lvlLocal = gs.cityManager.levels[tgIdLocal];
						// City resource is level × 2 × goldYield × workerMul × 0.013066666, e.g.
						// level 3 gives 6 × those factors, credited under the owner's name.
						float cityBase = lvlLocal * 2.0f;

						float totalCityRes = cityBase * goldYield * workerMul * extractionEff;
						country.addRawResourceWithCarry(ownerName, totalCityRes);
					}
				}
			}
		}

		// The base payout is added on every click, whether or not city gold was paid above.
		long finalGold = Math.round((double) baseY * InstitutionRules
				.totalMultiplier(27, country));
		country.addGold(finalGold);
		country.addRawResourceWithCarry("iron", ironAdd);
		country.addRawResourceWithCarry("coal", coalAdd);
		country.addRawResourceWithCarry("oil", oilAdd);
		country.addRawResourceWithCarry("timber", timberAdd);
		country.addRawResourceWithCarry("rubber", rubberAdd);
		country.addRawResourceWithCarry("aluminum", alumAdd);
		country.addRawResourceWithCarry("uranium", uraniumAdd);
		country.addRawResourceWithCarry("copper", copperAdd);
		int cancelMask = UiDraw.cancelMask;
		AppSupport.platformConfig.log("InputAction", this.describe());
	}
}
