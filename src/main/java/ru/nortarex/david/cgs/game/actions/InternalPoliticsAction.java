/*
 * Takes a country's domestic policy targets from a player and writes them, each clamped to 0–100,
 * into the matching CountryState of the game state. Taxation, conscription, military, nuclear and
 * social-security targets are always overwritten. Science funding and the infantry and artillery
 * shares are overwritten only when given. A changed military or nuclear target is reported with
 * the country's current actual value. If the game state, its country map or the named country is
 * missing, execution does nothing.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * The constructors only store the requested values; all clamping and the infantry/artillery
 * coupling happen in execute, so the getters return the raw requested numbers.
 */
public class InternalPoliticsAction extends InputAction {
    private String countryName;
    private int targetTaxation;
    private int targetConscription;
    private int targetMilitarySpending;
    private int targetNuclearSpending;
    private int targetSocialSecurity;
    private int targetScienceFunding = -1; // -1 = unchanged
    private int targetInfantryPct = -1;    // -1 = unchanged
    private int targetArtilleryPct = -1;   // -1 = unchanged

    @Override
    public void execute(GameState gameState) {
        if (gameState == null) return;
        ConcurrentHashMap<String, CountryState> countries = gameState.countriesByName;
        if (countries == null) return;

        // countryName must be non-null, because ConcurrentHashMap.get throws NullPointerException
        // for a null key.
        CountryState country = countries.get(countryName);
        if (country != null) {
            // Each clamp maps out-of-range input to the nearest bound; for example 130 becomes 100
            // and -20 becomes 0.
            country.targetTaxation = Math.max(0, Math.min(100, targetTaxation));
            country.targetConscription = Math.max(0, Math.min(100, targetConscription));
            // The old target is captured before overwriting so the report below can show the
            // transition, for example "target 20 -> 35 (actual=28)".
            int prevMilTarget = country.targetMilitarySpending;
            country.targetMilitarySpending = Math.max(0, Math.min(100, targetMilitarySpending));
            // Only a real change is reported; resubmitting the same military target adds no entry
            // under the MilSpending tag.
            if (prevMilTarget != country.targetMilitarySpending) {
                AppSupport.platformConfig.log("MilSpending",
                    countryName + ": target " + prevMilTarget + " -> "
                        + country.targetMilitarySpending
                        + " (actual=" + country.actualMilitarySpending + ")");
            }
            int prevNukeTarget = country.targetNuclearSpending;
            country.targetNuclearSpending = Math.max(0, Math.min(100, targetNuclearSpending));
            if (prevNukeTarget != country.targetNuclearSpending) {
                AppSupport.platformConfig.log("NukeSpending",
                    countryName + ": target " + prevNukeTarget + " -> "
                        + country.targetNuclearSpending
                        + " (actual=" + country.actualNuclearSpending + ")");
            }
            country.targetSocialSecurity = Math.max(0, Math.min(100, targetSocialSecurity));
            // Only the exact value -1 means unchanged here, so any other negative value such as -5
            // is clamped and stored as 0.
            if (targetScienceFunding != -1) {
                country.targetScienceFunding = Math.max(0, Math.min(100, targetScienceFunding));
            }
            // Unlike science funding, any negative infantry or artillery value counts as
            // unchanged, so -5 leaves the stored share untouched.
            if (targetInfantryPct >= 0) {
                country.targetInfantryPct = Math.max(0, Math.min(100, targetInfantryPct));
                country.targetArtilleryPct = Math.min(country.targetArtilleryPct, 100 - country.targetInfantryPct);
            }
            if (targetArtilleryPct >= 0) {
                // Artillery share may not exceed what infantry leaves free
                int artillery = Math.max(0, Math.min(100, targetArtilleryPct));
                // The country's infantry target is already final by this point, whether just
                // updated or unchanged, so this step must stay after the infantry step. For
                // example, infantry 70 and artillery 50 give min(50, 100 - 70) = 30.
                country.targetArtilleryPct = Math.min(artillery, 100 - country.targetInfantryPct);
            }
        }
    }

    @Override
    public String describe() {
        // Only the country and the science target are described, so -1 appears here when science
        // funding is left unchanged.
        return new StringBuilder("Internal Politics updated for ")
            .append(countryName)
            .append(" (Science funding target: ")
            .append(targetScienceFunding)
            .append(")")
            .toString();
    }

    public InternalPoliticsAction() {
    }

    public InternalPoliticsAction(int playerId, String countryName, int targetTaxation,
                                  int targetConscription, int targetMilitarySpending,
                                  int targetNuclearSpending, int targetSocialSecurity) {
        // Passing -1 leaves science funding unchanged; the chained constructor also leaves both
        // troop shares unchanged.
        this(playerId, countryName, targetTaxation, targetConscription, targetMilitarySpending, targetNuclearSpending, targetSocialSecurity, -1);
    }

    public InternalPoliticsAction(int playerId, String countryName, int targetTaxation,
                                  int targetConscription, int targetMilitarySpending,
                                  int targetNuclearSpending, int targetSocialSecurity, int targetScienceFunding) {
        // Both troop shares get -1, so actions built this way never touch infantry or artillery.
        this(playerId, countryName, targetTaxation, targetConscription, targetMilitarySpending, targetNuclearSpending, targetSocialSecurity, targetScienceFunding, -1, -1);
    }

    public InternalPoliticsAction(int playerId, String countryName, int targetTaxation,
                                  int targetConscription, int targetMilitarySpending,
                                  int targetNuclearSpending, int targetSocialSecurity, int targetScienceFunding,
                                  int targetInfantryPct, int targetArtilleryPct) {
        this.playerId = playerId;
        this.countryName = countryName;
        this.targetTaxation = targetTaxation;
        this.targetConscription = targetConscription;
        this.targetMilitarySpending = targetMilitarySpending;
        this.targetNuclearSpending = targetNuclearSpending;
        this.targetSocialSecurity = targetSocialSecurity;
        this.targetScienceFunding = targetScienceFunding;
        this.targetInfantryPct = targetInfantryPct;
        this.targetArtilleryPct = targetArtilleryPct;
    }

    public String getCountryName() {
        return countryName;
    }

    public int getTargetArtilleryPct() {
        return targetArtilleryPct;
    }

    public int getTargetConscription() {
        return targetConscription;
    }

    public int getTargetInfantryPct() {
        return targetInfantryPct;
    }

    public int getTargetMilitarySpending() {
        return targetMilitarySpending;
    }

    public int getTargetNuclearSpending() {
        return targetNuclearSpending;
    }

    public int getTargetScienceFunding() {
        return targetScienceFunding;
    }

    public int getTargetSocialSecurity() {
        return targetSocialSecurity;
    }

    public int getTargetTaxation() {
        return targetTaxation;
    }
}
