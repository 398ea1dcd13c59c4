/*
 * Stores a country's army-formation rules in its armyDoctrine TemplateConfig: automatic mode, the
 * professional target size, and the professional and militia unit templates. of copies an existing
 * config into an action, so the settings can be edited and sent back. execute writes the fields
 * back after limiting them. The target is held under a cap derived from military spending and
 * territory, each militia count is held to 0..6, and an all-zero template is stored as null. No
 * points are charged.
 */
package ru.nortarex.david.cgs.game.actions;

import campaign.units.ArmyComposition;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.TemplateConfig;
import ru.nortarex.david.cgs.game.WarBalance;

/** Сохранение doctrine/auto правил формирования армии. Ничего не списывает. */
public class SetArmyDoctrineAction extends InputAction {

  public boolean auto = true;
  /**
   * -1 means no explicit target; execute keeps -1 unchanged instead of clamping it.
   */
  public int proTarget = -1;
  public int proInf;
  public int proArt;
  public int proCav;
  public int proSiege;
  public int proSup;
  public boolean militiaAuto = true;
  public int milInf;
  public int milArt;
  public int milCav;
  public int milSiege;
  public int milSup;

  /**
   * A null cfg gives the defaults: auto on, target -1 and zero counts. A null template leaves its
   * five counts at 0, which execute turns back into a null template.
   */
  public static SetArmyDoctrineAction of(TemplateConfig cfg) {
    SetArmyDoctrineAction a = new SetArmyDoctrineAction();
    if (cfg == null) return a;
    a.auto = cfg.auto;
    a.proTarget = cfg.proTarget;
    ArmyComposition p = cfg.proTemplate;
    if (p != null) {
      a.proInf = p.infantry;
      a.proArt = p.artillery;
      a.proCav = p.cavalry;
      a.proSiege = p.siege;
      a.proSup = p.support;
    }
    a.militiaAuto = cfg.militiaAuto;
    ArmyComposition m = cfg.militiaTemplate;
    if (m != null) {
      a.milInf = m.infantry;
      a.milArt = m.artillery;
      a.milCav = m.cavalry;
      a.milSiege = m.siege;
      a.milSup = m.support;
    }
    return a;
  }

  /**
   * Limits one militia unit count to 0..6; for example, -2 becomes 0 and 9 becomes 6.
   */
  private static int clampMil(int n) {
    return n < 0 ? 0 : Math.min(6, n);
  }

  @Override
  public String describe() {
    // Only sums are reported; for example, 3 infantry plus 2 artillery give pro=5.
    int proT = proInf + proArt + proCav + proSiege + proSup;
    int milT = milInf + milArt + milCav + milSiege + milSup;
    return "SetArmyDoctrine(auto=" + auto + ", target=" + proTarget + ", pro=" + proT + ", militiaAuto=" + militiaAuto + ", militia=" + milT + ")";
  }

  @Override
  public void execute(GameState game) {
    CountryState c = this.resolveSourceCountry(game);
    if (c == null) return;
    // Created on first use, so a country without a doctrine gets one when it first saves.
    if (c.armyDoctrine == null) c.armyDoctrine = new TemplateConfig();
    TemplateConfig t = c.armyDoctrine;
    t.auto = this.auto;
    float sp = c.actualMilitarySpending;
    float territoryTiers = WarBalance.territoryTierCount(c);
    // The cap is the spending factor times the territory tiers, truncated and held in 3..40. For
    // example, a factor of 1.5 with 4 tiers gives 6, while 0.2 with 5 tiers gives 1, which is
    // raised to 3. The added 0.001 keeps a product like 5.9999 from truncating to 5.
    int armyCap = Math.max(3, Math.min(40, (int) (WarBalance.militarySpendingFactor(sp) * territoryTiers + 0.001f)));
    // A requested target of 50 with a cap of 6 is stored as 6, and any negative value other than
    // -1 becomes 0.
    t.proTarget = this.proTarget == -1 ? -1 : Math.max(0, Math.min(armyCap, this.proTarget));
    ArmyComposition pro = new ArmyComposition(this.proInf, this.proArt, this.proCav, this.proSiege, this.proSup);
    // Professional counts are not clamped, unlike militia counts. A getTotal() of zero or less
    // stores null instead of the template.
    t.proTemplate = pro.getTotal() <= 0 ? null : pro;
    t.militiaAuto = this.militiaAuto;
    ArmyComposition mil = new ArmyComposition(
        clampMil(this.milInf), clampMil(this.milArt), clampMil(this.milCav), clampMil(this.milSiege), clampMil(this.milSup));
    // Militia counts are clamped before the total is checked, so negative counts cannot offset
    // positive ones.
    t.militiaTemplate = mil.getTotal() <= 0 ? null : mil;
  }
}
