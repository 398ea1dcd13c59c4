/*
 * Editable copy of a government form's name, regime, colour, aspects, country name and images,
 * with the regime stored as an enum name string.
 */
package ru.nortarex.david.cgs.game;

public class GovernmentDesign {
    public String editId;
    public String name;
    public String regime;
    public String colorHex;
    public int[] aspects;
    public String countryName;
    public byte[] emblemPng;
    public byte[] flagPng;

    /**
     * A fresh design has regime DEMOCRACY and an empty, non-null aspects array.
     */
    public GovernmentDesign() {
        regime = GovernmentForm.Regime.DEMOCRACY.name();
        aspects = new int[0];
    }

    /**
     * A null form yields the default design, and a missing regime falls back to DEMOCRACY.
     */
    public static GovernmentDesign of(GovernmentForm form) {
        GovernmentDesign design = new GovernmentDesign();
        if (form == null) return design;
        design.editId = form.name();
        design.name = form.getLocalizedName();
        design.regime = (form.regime != null ? form.regime : GovernmentForm.Regime.DEMOCRACY).name();
        design.colorHex = form.colorHex;
        design.aspects = form.aspects != null ? form.aspects.clone() : new int[0];
        design.countryName = form.countryName;
        design.emblemPng = form.emblemPng;
        design.flagPng = form.flagPng;
        return design;
    }

    /**
     * The aspects array is cloned, so editing the copy leaves this design unchanged; the emblem
     * and flag byte arrays are shared.
     */
    public GovernmentDesign copy() {
        GovernmentDesign design = new GovernmentDesign();
        design.editId = editId;
        design.name = name;
        design.regime = regime;
        design.colorHex = colorHex;
        design.aspects = aspects != null ? aspects.clone() : new int[0];
        design.countryName = countryName;
        design.emblemPng = emblemPng;
        design.flagPng = flagPng;
        return design;
    }

    public GovernmentForm.Regime regimeValue() {
        return GovernmentForm.Regime.fromString(regime);
    }
}
