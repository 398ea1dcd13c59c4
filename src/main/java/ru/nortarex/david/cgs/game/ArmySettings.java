/*
 * A country's army templates as WarBalance's template builders take them: the same settings as
 * the country's armyDoctrine TemplateConfig (automation flags, the militia and professional
 * templates and the professional division target).
 */
package ru.nortarex.david.cgs.game;

public final class ArmySettings extends TemplateConfig {
}
