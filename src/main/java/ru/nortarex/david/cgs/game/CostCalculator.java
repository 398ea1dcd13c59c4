/*
 * Lookups for the tier choices of a building: the option of a choice by id, and the key under
 * which a country stores the option it chose for a building's tier.
 */
package ru.nortarex.david.cgs.game;

public final class CostCalculator {

    public static UpgradeRegistry.TierOption findOption(UpgradeRegistry.TierChoice choice, String optionId) {
        if (choice == null || choice.options == null || optionId == null) return null;
        for (UpgradeRegistry.TierOption option : choice.options) {
            if (option != null && optionId.equals(option.id)) return option;
        }
        return null;
    }

    /** "building#tier", the key of CountryState.tierChoices. */
    public static String tierKey(int tier, String buildingKey) {
        return BuildingUtils.normalizeKey(buildingKey) + "#" + tier;
    }
}
