/*
 * What would cure a country's shortage of consumer goods: nothing (no shortage), more light
 * industry, a technology for it, or imports.
 */
package ru.nortarex.david.cgs.game;

public final class GoodsSupply {

    public enum Fix { NONE, BUILD, TECH, IMPORT }

    public static String labelKey(Fix fix) {
        return "goods_fix_" + fix.name().toLowerCase(java.util.Locale.ROOT);
    }

    public static Fix of(CountryState country) {
        if (country == null || country.goodsCoverage < 0f || country.goodsCoverage >= 0.95f) return Fix.NONE;
        if (!country.hasTechForUpgrade("lightindustry")) return Fix.TECH;
        return country.getGold() > 5000L ? Fix.BUILD : Fix.IMPORT;
    }
}
