/*
 * Estimates battle odds between two countries as a ratio clamped to [0.05, 20], where larger
 * values mean the first side is stronger. refinedOdds projects each side one period ahead:
 * militaryTargets picks spending and conscription, militaryOutput turns them into new units, and
 * combatEntryWithLoss folds those into a CombatEntry that duelOdds compares. combatEntry instead
 * snapshots current strength. strengthRatio is the plain fallback, used when there is no
 * WarManager, when a computation throws a RuntimeException, or when odds come out NaN or infinite.
 * Global settings are read from the GameState singleton on every call.
 */
package app.editor;

import app.core.Align;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.AiBrain;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.Difficulty;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentAspects;
import ru.nortarex.david.cgs.game.InstitutionRules;

public final class CombatMath {
   /**
    * Upper bound on conscription percentages in militaryTargets, computed once in the static block
    * through AiBrain.applyEfficiencyPenalty(50).
    */
   public static final int baseCost;

   /**
    * Clamping the square root of ratio to [min, max] and squaring it again clamps ratio itself to
    * [min², max²]: [0.7225, 1.69] for active sides and [0.81, 1.44] for others. For example, ratio
    * 4 with active true gives root 2, which is capped at 1.3, so the method returns 1.69. A
    * negative or NaN ratio gives a NaN root that fails both comparisons and is returned, and
    * duelOdds catches that.
    */
   public static float clampedRatio(float ratio, boolean active) {
      float min;
      if(active) {
         min = 0.85F;
      } else {
         min = 0.9F;
      }

      float max;
      if(active) {
         max = 1.3F;
      } else {
         max = 1.2F;
      }

      float root = (float)Math.sqrt((double)ratio);
      if(root < min) {
         ratio = min;
      } else {
         ratio = root;
         if(root > max) {
            ratio = max;
         }
      }

      return ratio * ratio;
   }

   /**
    * Uses the current snapshot of both sides. Returns 1.0 when either country is null, and
    * strengthRatio when there is no manager or when duelOdds throws a RuntimeException.
    */
   public static double oddsWithFallback(CountryState attacker, CountryState defender, int attackerSlot, int defenderSlot, WarManager manager) {
      double odds;
      if(attacker != null && defender != null) {
         if(manager == null) {
            odds = strengthRatio(attacker, defender);
         } else {
            try {
               odds = duelOdds(combatEntry(attacker, attackerSlot, manager), combatEntry(defender, defenderSlot, manager), manager);
            } catch (RuntimeException e) {
               odds = strengthRatio(attacker, defender);
            }
         }
      } else {
         odds = 1.0D;
      }

      return odds;
   }

   /**
    * Divides the first side's attack by its opposing defense, times its clamped speed factor, by
    * the same quantity for the second side. Each defense is the attacker's techBonus times the
    * opponent's resistance, floored at 0.05 so a zero resistance cannot divide by zero. The whole
    * denominator is floored at 1e-4. endValue defaults to 1 when no difficulty is set.
    */
   public static double duelOdds(CombatEntry first, CombatEntry second, WarManager manager) {
      GameState game = GameState.getInstance();
      Difficulty difficulty = game.difficulty;
      float endValue;
      if(difficulty != null) {
         endValue = difficulty.endValue;
      } else {
         endValue = 1.0F;
      }

      float scale = game.aiBattleBuffModifier;
      float firstRatio = WarManager.computeSpeedRatio(first.score, second.score);
      float secondRatio = WarManager.computeSpeedRatio(second.score, first.score);
      float firstAttack = attackPower(first, manager, scale, endValue, firstRatio);
      float secondAttack = attackPower(second, manager, scale, endValue, secondRatio);
      float secondResistance = second.resistance;
      float firstDefense = techBonus(firstRatio, manager, first.slot, second.slot) * secondResistance;
      float firstResistance = first.resistance;
      float secondDefense = techBonus(secondRatio, manager, second.slot, first.slot) * firstResistance;
      float firstFactor = clampedRatio(firstRatio, first.active);
      float secondFactor = clampedRatio(secondRatio, second.active);
      double odds = (double)firstAttack / Math.max(0.05D, (double)firstDefense) * (double)firstFactor / Math.max(1.0E-4D, (double)secondAttack / Math.max(0.05D, (double)secondDefense) * (double)secondFactor);
      if(!Double.isNaN(odds) && !Double.isInfinite(odds)) {
         if(odds < 0.05D) {
            return 0.05D;
         }

         if(odds > 20.0D) {
            return 20.0D;
         }

         return odds;
      }

      return strengthRatio(first.country, second.country);
   }

   /**
    * Projects both sides one period ahead with combatEntryWithLoss and runs duelOdds twice. A null
    * manager skips the projection and uses strengthRatio. Any RuntimeException in either pass,
    * such as one raised by a null country, drops to oddsWithFallback.
    */
   public static double refinedOdds(CountryState attacker, CountryState defender, int attackerSlot, int defenderSlot, WarManager manager) {
      double odds;
      if(manager == null) {
         odds = strengthRatio(attacker, defender);
      } else {
         try {
            odds = duelOdds(combatEntryWithLoss(attacker, attackerSlot, defender, manager, 0.0F), combatEntryWithLoss(defender, defenderSlot, attacker, manager, 0.0F), manager);
            // With first-pass odds of 3, total is 4, so the attacker loses 0.45/4 = 0.1125 and the
            // defender loses 0.45*3/4 = 0.3375; the side the odds favor loses less.
            double total = odds + 1.0D;
            // Second pass: a 45% loss is split between the sides by the first-pass odds.
            odds = duelOdds(combatEntryWithLoss(attacker, attackerSlot, defender, manager, (float)(0.45D / total)), combatEntryWithLoss(defender, defenderSlot, attacker, manager, (float)(0.45D * odds / total)), manager);
         } catch (RuntimeException e) {
            odds = oddsWithFallback(attacker, defender, attackerSlot, defenderSlot, manager);
         }
      }

      return odds;
   }

   /**
    * Snapshot entry taken from current state, with no projected output or losses. Its score is the
    * slot's territory strength alone.
    */
   public static CombatEntry combatEntry(CountryState country, int slot, WarManager manager) {
      CombatEntry entry = new CombatEntry();
      entry.country = country;
      entry.slot = slot;
      entry.active = manager.isLocalOrAllied(slot);
      entry.power = country.getCombatPowerMultiplier();
      entry.resistance = country.getDefenseResistance();
      entry.score = manager.getTerritoryStrength(slot);
      return entry;
   }

   /**
    * Picks the spending and conscription a country is assumed to run for one period. Active (local
    * or allied) sides take the larger of actual and intended values and cap conscription at that
    * same value. Other sides get a spending floor set by the enemy-to-own strength ratio and
    * enough conscription for their current forces, then a budget check.
    */
   public static MilitaryTargets militaryTargets(CountryState country, CountryState enemy, boolean active) {
      MilitaryTargets targets = new MilitaryTargets();
      if(active) {
         targets.spending = (float)Math.max((double)country.actualMilitarySpending, country.getIntendedMilitarySpending());
         targets.conscription = Math.max(country.actualConscription, country.targetConscription);
         targets.conscriptionCap = targets.conscription;
      } else {
         float strength = country.calculateTotalStrength();
         float enemyRatio = 1.0F;
         // A country with no strength keeps ratio 1, which avoids dividing by zero and selects the
         // 60 floor.
         if(strength > 0.0F) {
            enemyRatio = enemy.calculateTotalStrength() / strength;
         }

         byte minSpending;
         if(enemyRatio < 0.2F) {
            minSpending = 35;
         } else if(enemyRatio < 0.5F) {
            minSpending = 50;
         } else {
            minSpending = 60;
         }

         int spending = Math.max(Math.round(country.actualMilitarySpending), minSpending);
         long population = Math.max(1L, country.getTotalPopulation());
         double weightedForces = country.getInfantry() * 1.2D + country.getArtillery() * 12.0D + country.getTanks() * 6.0D + country.getAircraft() * 2.4D + country.getShips() * 240.0D;
         // Required conscription is the weighted force count as a percent of population, divided
         // by 0.95, rounded up, plus 5. For example, 9500 weighted forces against 1,000,000 people
         // give 0.95%, which becomes 1.0, ceiling 1, so 6.
         int required = (int)Math.ceil(weightedForces / (double)population * 100.0D / 0.95D) + 5;
         int conscription = Math.max(Math.round(country.actualConscription), Math.min(baseCost, required));
         GameState game = GameState.getInstance();
         int days = Math.max(1, game.turnLength) * 30;
         Difficulty difficulty = game.difficulty;
         int conscriptionCap = Math.max(5, AiBrain.applyEfficiencyPenalty(country.getDraftTolerance() + 15));
         int cappedConscription = Math.min(conscription, conscriptionCap);
         int[] result;
         if(difficulty == null) {
            result = new int[]{spending, cappedConscription, conscriptionCap};
         } else {
            int budgetDays = Math.max(1, days);
            int taxation = Math.round(country.actualTaxation);
            int socialSecurity = country.targetSocialSecurity;
            int science = Math.min(country.targetScienceFunding, 10);
            float exhaustion = Math.min(1.0F, (float)budgetDays / 3000.0F + country.getWarExhaustion());
            double income = AiBrain.incomeFactor(country, difficulty);
            int spendingFloor = Math.max((int)country.currentForm.minMilitarySpending, 15);
            // Science funding, already limited to 10, drops to 0 first if the budget is negative
            // with it.
            if(science > 0 && AiBrain.budgetBalance(country, taxation, cappedConscription, spending, socialSecurity, science, exhaustion, income, budgetDays, 0.1D) < 0.0D) {
               science = 0;
            }

            // Lower military spending in steps of 5 while the budget stays negative.
            while(spending > spendingFloor && AiBrain.budgetBalance(country, taxation, cappedConscription, spending, socialSecurity, science, exhaustion, income, budgetDays, 0.1D) < 0.0D) {
               // For example, spending 60 with floor 15 goes to 55, 50 and so on, stopping at the
               // first value that balances or at 15. Spending already at or below the floor is
               // left unchanged.
               spending = Math.max(spendingFloor, spending - 5);
            }

            result = new int[]{spending, cappedConscription, conscriptionCap};
         }

         targets.spending = (float)result[0];
         targets.conscription = (float)result[1];
         // The stored cap is also limited by baseCost, while conscription keeps only the
         // draft-tolerance cap.
         targets.conscriptionCap = (float)Math.min(baseCost, result[2]);
      }

      return targets;
   }

   /**
    * Builds an entry from the forces held after one period of projected output, then scales
    * everything by 1 - loss, floored at 0 so a loss above 1 leaves nothing. Deployed infantry,
    * artillery and tanks add to power but not to resistance, and aircraft have no deployed term.
    * Military quality for resistance comes from the targeted spending.
    */
   public static CombatEntry combatEntryWithLoss(CountryState country, int slot, CountryState enemy, WarManager manager, float loss) {
      CombatEntry entry = new CombatEntry();
      entry.country = country;
      entry.slot = slot;
      boolean active = manager.isLocalOrAllied(slot);
      entry.active = active;
      MilitaryTargets targets = militaryTargets(country, enemy, active);
      float[] output = militaryOutput(country, entry.active, targets);
      double remaining = Math.max(0.0D, 1.0D - (double)loss);
      double infantry = (double)((float)country.getInfantry() + output[0]) * remaining;
      double artillery = (double)((float)country.getArtillery() + output[1]) * remaining;
      double tanks = (double)((float)country.getTanks() + output[2]) * remaining;
      double aircraft = (double)((float)country.getAircraft() + output[3]) * remaining;
      float efficiency = country.militaryEfficiencyFor((long)infantry, (long)artillery, (long)tanks, (long)aircraft, targets.conscription);
      float infantryPower = (float)(country.deployedInfantry * 1.0F * remaining + infantry);
      float artilleryPower = (float)(country.deployedArtillery * 1.0F * remaining + artillery);
      float tanksPower = (float)(country.deployedTanks * 1.0F * remaining + tanks);
      float aircraftPower = (float)aircraft;
      entry.power = country.combatPowerMultiplierFor(infantryPower, artilleryPower, tanksPower, aircraftPower, efficiency);
      entry.resistance = country.defenseResistanceFor((float)infantry, (float)artillery, (float)tanks, aircraftPower, efficiency, CountryState.militaryQualityAt(targets.spending));
      float territory = manager.getTerritoryStrength(slot);
      float infantryOutput = output[0];
      float artilleryOutput = output[1];
      // Score mixes the period's produced tanks, artillery and infantry with the slot's territory
      // strength, all scaled by the remaining fraction. duelOdds turns it into speed ratios.
      entry.score = (float)((output[2] / 50.0F * 180.0F + Align.scaleAdd(artilleryOutput, 50.0F, 90.0F, infantryOutput / 1000.0F * 150.0F) + territory) * remaining);
      return entry;
   }

   /**
    * Adding 1 to each nonnegative strength keeps zero from dividing: 0 against 0 gives 1.0, and 9
    * against 1 gives 5.0. Results outside [0.05, 20] are clamped to that range.
    */
   public static double strengthRatio(CountryState first, CountryState second) {
      double firstStrength = (double)Math.max(0, first.calculateTotalStrength());
      double secondStrength = (double)Math.max(0, second.calculateTotalStrength());
      double ratio = (firstStrength + 1.0D) / (secondStrength + 1.0D);
      double result;
      if(ratio < 0.05D) {
         result = 0.05D;
      } else {
         result = 20.0D;
         if(ratio > 20.0D) {
            return result;
         }

         result = ratio;
      }

      return result;
   }

   /**
    * Active sides cap power at 8, then multiply by the slot's deploy ratio and
    * InstitutionRules.modifierFor(9, ...). Other sides multiply power by the combat scale before
    * the cap of 8. They then apply 1.2, the difficulty end value, their speed ratio and government
    * aspect modifier 9, which is 1 for a null country.
    */
   public static float attackPower(CombatEntry entry, WarManager manager, float scale, float endValue, float ratio) {
      float power = entry.power;
      if(entry.active) {
         float capped = Math.min(power, 8.0F);
         float deployed = manager.getDeployRatio(entry.slot) * capped;
         return InstitutionRules.modifierFor(9, entry.country) * deployed;
      } else {
         float base = Math.min(power * scale, 8.0F) * 1.2F * endValue * ratio;
         CountryState country = entry.country;
         int[] aspects = GovernmentAspects.aspectIds;
         float modifier;
         if(country == null) {
            modifier = 1.0F;
         } else {
            modifier = GovernmentAspects.aspectModifier(GovernmentAspects.profileFor(country.currentForm), 9);
         }

         return modifier * base;
      }
   }

   /**
    * Adjusts a speed ratio by the opponent's tech level relative to this slot's: a tech ratio of
    * 1.3 or more goes through computeLogFactor, and a lower one through speedPenalty. Missing
    * nation info or a nonpositive tech level on either side returns 1. A result that is zero,
    * negative or NaN is also replaced by 1.
    */
   public static float techBonus(float ratio, WarManager manager, int slot, int otherSlot) {
      NationInfo nation = manager.getNationInfo(slot);
      NationInfo other = manager.getNationInfo(otherSlot);
      if(nation != null && other != null && nation.techLevel > 0 && other.techLevel > 0) {
         float techRatio = (float)other.techLevel / (float)nation.techLevel;
         if(techRatio >= 1.3F) {
            ratio = WarManager.computeLogFactor(techRatio, ratio, 0.65F, 4.0F);
         } else {
            ratio = WarManager.speedPenalty(techRatio, ratio);
         }

         if(!(ratio > 0.0F)) {
            ratio = 1.0F;
         }

         return ratio;
      } else {
         return 1.0F;
      }
   }

   /**
    * Projects the units produced over one period of turnLength * 73 days, so a turn length of 1
    * gives 73 days. Production comes from spending times crew availability, and the economy factor
    * differs for active and AI sides. Element 4 of the per-day result is the manpower need, used
    * only to scale the four returned counts.
    */
   public static float[] militaryOutput(CountryState country, boolean active, MilitaryTargets targets) {
      int turnLength = Math.max(1, GameState.getInstance().turnLength);
      long infantry = country.getInfantry();
      long artillery = country.getArtillery();
      long tanks = country.getTanks();
      long aircraft = country.getAircraft();
      float conscription = targets.conscription;
      float periodDays = (float)turnLength * 73.0F;
      float crew = CountryState.crewAvailabilityAt(country.militaryEfficiencyFor(infantry, artillery, tanks, aircraft, conscription));
      float production = CountryState.militarySpendingProductionMulAt(targets.spending) * crew;
      GameState game = GameState.getInstance();
      Difficulty difficulty = game.difficulty;
      float economy = country.getEconomyMultiplier();
      float manpowerShare = 1.0F;
      float economyFactor;
      if(active) {
         EpochManager epoch = EpochManager.getInstance();
         // Active sides scale the economy by the difficulty, and by the epoch speed multiplier
         // only while the epoch at index 0 is active.
         economyFactor = economy * (difficulty != null ? difficulty.scaleFactor : 1.0F) * (epoch != null && epoch.active && epoch.activeIndex == 0 ? epoch.speedMultiplier : 1.0F);
      } else {
         float aiScale = game.aiDevelopmentBuffModifier;
         float bonus = Math.max(0.0F, ((difficulty != null ? difficulty.targetValue : 1.0F) - 1.0F) * economy);
         economyFactor = MathUtil.weightedFactor(economy, difficulty != null ? difficulty.startValue : 1.0F, aiScale, bonus);
      }

      float[] perDay = country.militaryOutputPerDay(production, economyFactor);
      double needed = (double)perDay[4] * (double)periodDays;
      if(needed > 0.0D) {
         // Scale output down when the available manpower cannot cover the period's needs.
         double manpower = (double)Math.max(0L, country.getManpower());
         double population = (double)country.getTotalPopulation();
         double conscriptable = targets.conscription / 100.0D * population;
         double totalPopulation = (double)country.getTotalPopulation();
         double available = Math.max(manpower, targets.conscriptionCap / 100.0D * totalPopulation - country.getConscriptedCount());
         double taxFactor = Math.max(0.1D, 1.5D - country.actualTaxation / 100.0D);
         // The share is the period's manpower supply (growth of at least the conscription-based
         // estimate, times 73, plus the pool), limited by availability, divided by need and capped
         // at 1. taxFactor falls as taxation rises: 50 gives 1.0, and 140 or more gives the 0.1
         // floor.
         manpowerShare = (float)Math.min(1.0D, Math.min(Math.max(country.lastManpowerGrowth, conscriptable * 0.002D * taxFactor * (double)turnLength) * 73.0D + manpower, available) / needed);
      }

      float scale = periodDays * manpowerShare;
      return new float[]{perDay[0] * scale, perDay[1] * scale, perDay[2] * scale, perDay[3] * scale};
   }

   /**
    * Weighted sum of one period's projected infantry, artillery, tanks and aircraft. Infantry
    * always weighs 0.001, and the other weights switch to a second set when the current year is
    * before 1500.
    */
   public static double costScore(CountryState country, int slot, CountryState enemy, WarManager manager) {
      boolean active = manager.isLocalOrAllied(slot);
      float[] output = militaryOutput(country, active, militaryTargets(country, enemy, active));
      GameState.getInstance();
      boolean early;
      if(GameState.getInstance().currentYear() < 1500) {
         early = true;
      } else {
         early = false;
      }

      float infantryOutput = output[0];
      float artilleryWeight;
      if(early) {
         artilleryWeight = 0.008333334F;
      } else {
         artilleryWeight = 0.011111111F;
      }

      float artilleryOutput = output[1];
      float tankWeight;
      if(early) {
         tankWeight = 0.015015015F;
      } else {
         tankWeight = 0.083333336F;
      }

      float tankOutput = output[2];
      float aircraftWeight;
      if(early) {
         aircraftWeight = 0.01F;
      } else {
         aircraftWeight = 0.071428575F;
      }

      return (double)(output[3] * aircraftWeight + (tankOutput * tankWeight + (artilleryOutput * artilleryWeight + infantryOutput * 0.001F)));
   }

   static {
      baseCost = AiBrain.applyEfficiencyPenalty(50);
   }

   /**
    * Per-side input for duelOdds: power drives attack, resistance drives the opposing defense,
    * score drives the speed ratio, and active marks local or allied slots.
    */
   public static final class CombatEntry {
      public CountryState country;
      public int slot;
      public boolean active;
      public float power;
      public float resistance;
      public float score;
   }

   /**
    * militaryOutput reads conscription and conscriptionCap as percents of total population.
    */
   public static final class MilitaryTargets {
      public float spending;
      public float conscription;
      public float conscriptionCap;
   }
}
