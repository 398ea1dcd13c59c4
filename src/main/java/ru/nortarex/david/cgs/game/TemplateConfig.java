/*
 * Holds army template choices for professional and militia units; proTarget stays AUTO (-1) until
 * set explicitly, and the copy methods return null for an unset template.
 */
package ru.nortarex.david.cgs.game;

import campaign.units.ArmyComposition;

public class TemplateConfig {
    public static final int AUTO = -1;
    public boolean auto = true;
    public ArmyComposition proTemplate;
    public int proTarget = AUTO;
    public ArmyComposition militiaTemplate;
    public boolean militiaAuto = true;
    public ArmyComposition militiaTemplateCopy() { return militiaTemplate == null ? null : militiaTemplate.copy(); }
    public ArmyComposition proTemplateCopy() { return proTemplate == null ? null : proTemplate.copy(); }
}
