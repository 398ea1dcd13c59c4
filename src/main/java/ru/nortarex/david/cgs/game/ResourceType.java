/*
 * Enumerates the game's resource kinds, each with a lookup key, a fallback display name and a base
 * amount. parseResource maps free-form text to a constant, and getLocalizedName turns a constant
 * into a label through LanguageManager, falling back to displayName.
 */
package ru.nortarex.david.cgs.game;

import java.util.Locale;

public enum ResourceType {

	GOLD("gold", "Gold", 5000),
	MANPOWER("manpower", "Manpower", 10000),
	IRON("iron", "Iron", 500),
	COAL("coal", "Coal", 500),
	OIL("oil", "Oil", 500),
	TIMBER("timber", "Timber", 500),
	RUBBER("rubber", "Rubber", 500),
	ALUMINUM("aluminum", "Aluminum", 500),
	URANIUM("uranium", "Uranium", 100),
	COPPER("copper", "Copper", 500),
	STEEL("steel", "Steel", 200),
	FUEL("fuel", "Fuel", 200),
	AMMO("ammo", "Ammo", 200),
	MECH_PARTS("mechparts", "Mech Parts", 200),
	ELECTRONICS("electronics", "Electronics", 200),
	TRUCKS("trucks", "Trucks", 200),
	CONSUMER_GOODS("consumergoods", "Consumer Goods", 200),
	INFANTRY("infantry", "Infantry", 10),
	ARTILLERY("artillery", "Artillery", 10),
	TANKS("tanks", "Tanks", 5),
	AIRCRAFT("aircraft", "Aircraft", 5),
	SHIPS("ships", "Ships", 3),
	NUCLEAR_WEAPONS("nuclearweapons", "Nukes", 1);

	public final String key;
	public final String displayName;
	public final long baseAmount;

	ResourceType(String key, String displayName, long baseAmount) {
		this.key = key;
		this.displayName = displayName;
		this.baseAmount = baseAmount;
	}

	/**
	 * Input is trimmed and lowercased with Locale.ROOT, then either the key or the constant name
	 * is accepted, so "mechparts" and " MECH_PARTS " both give MECH_PARTS. "wood" is an extra
	 * alias for TIMBER, and null or unmatched input returns null, so callers must check the
	 * result.
	 */
	public static ResourceType parseResource(String name) {

		if (name == null) return null;
		String norm = name.trim().toLowerCase(java.util.Locale.ROOT);
		if ("wood".equalsIgnoreCase(norm)) return TIMBER; // алиас

		for (ResourceType res : values()) {
			if (res.key.equalsIgnoreCase(norm) || res.name().equalsIgnoreCase(norm)) {
				return res;
			}
		}
		return null;
	}

	public final String getLocalizedName() {
		String keyRes = "res_" + this.key.toLowerCase(Locale.ROOT);
		String localized = LanguageManager.translate(keyRes);
		// A translation counts as missing when it is null, empty or the lookup key itself, so
		// "res_iron" coming back unchanged yields "Iron".
		return (localized == null || localized.equals(keyRes) || localized.isEmpty())
				? displayName : localized;
	}
}
