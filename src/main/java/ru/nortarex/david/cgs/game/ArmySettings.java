/*
 * A country's army templates: whether the militia and professional divisions follow the automatic
 * templates, the templates themselves and the professional division count it aims for.
 */
package ru.nortarex.david.cgs.game;

import army.DivisionTemplate;

public final class ArmySettings {
    public boolean auto = true;
    public boolean militiaAuto = true;
    public DivisionTemplate militiaTemplate;
    public DivisionTemplate proTemplate;
    public int proTarget;
}
