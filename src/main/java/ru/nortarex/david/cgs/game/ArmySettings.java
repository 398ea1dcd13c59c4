/*
 * A country's army templates under the name the first commit's WarBalance template builders gave
 * them: the same settings as the country's armyDoctrine TemplateConfig (automation flags, the
 * militia and professional templates and the professional division target), which the builders
 * take.
 */
package ru.nortarex.david.cgs.game;

public final class ArmySettings extends TemplateConfig {
}
