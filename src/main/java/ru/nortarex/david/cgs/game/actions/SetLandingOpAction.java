/*
 * Adds or cancels a country's planned landing operations, which are stored in landingOps as
 * records of beach point, embark point, target and estimated march time. execute first matches the
 * country's map colour against a set sourceColorKey. Cancelling passes a 26-unit radius to
 * nearestFreeSlot and removes the record it returns. Adding checks the plan with WarManager and
 * refuses a beach within 10 units of an existing record. An accepted plan is appended together
 * with an ETA from estimateMarchTime.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import app.editor.WarManager;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.WarBalance;

/**
 * Планирование операции высадки: точка посадки (embark) и пляж высадки (beach).
 * Отмена убирает операцию, ближайшую к указанной точке пляжа.
 */
public class SetLandingOpAction extends InputAction {

  public static final int OP_ADD = 0;
  public static final int OP_CANCEL_AT = 1;

  public int op = OP_ADD;
  /**
   * A target of -1 means no target, and describe prints it in hex as ffffffff.
   */
  public int beachX, beachY, embarkX, embarkY, target = -1;

  public static SetLandingOpAction add(int beachX, int beachY, int embarkX, int embarkY, int target) {
    SetLandingOpAction a = new SetLandingOpAction();
    a.op = OP_ADD;
    a.beachX = beachX; a.beachY = beachY; a.embarkX = embarkX; a.embarkY = embarkY; a.target = target;
    return a;
  }

  public static SetLandingOpAction cancelAt(int beachX, int beachY) {
    SetLandingOpAction a = new SetLandingOpAction();
    a.op = OP_CANCEL_AT; a.beachX = beachX; a.beachY = beachY;
    return a;
  }

  @Override
  public String describe() {
    if (op == OP_CANCEL_AT) {
      return "LandingOp(cancel at " + beachX + "," + beachY + ")";
    }
    return "LandingOp(" + embarkX + "," + embarkY + " -> " + beachX + "," + beachY + " target=" + Integer.toHexString(target) + ")";
  }

  @Override
  public void execute(GameState game) {
    CountryState c = this.resolveSourceCountry(game);
    WarManager wm = game.warManager;
    if (c == null || wm == null) return;
    int self = wm.findNameId(c.getName());
    if (self == -1) return;
    if (this.sourceColorKey != -1 && this.sourceColorKey != self) return;
    if (op == OP_CANCEL_AT) {
      // The radius is 26 × scale; for example, a scale of 2 gives 52, wider than the 10 × scale
      // used for the duplicate check.
      float maxDistance = 26f * WarBalance.scale;
      int idx = WarBalance.nearestFreeSlot(c.landingOps, beachX, beachY, maxDistance);
      if (idx >= 0) c.landingOps = WarBalance.removeRecord(idx, c.landingOps);
      return;
    }
    // A plan that canRetreatTo rejects is dropped without any effect.
    if (!wm.canRetreatTo(self, beachX, beachY, embarkX, embarkY, target)) return;
    // A beach within 10 × scale of an existing operation counts as a duplicate and is ignored.
    if (WarBalance.nearestFreeSlot(c.landingOps, beachX, beachY, 10f * WarBalance.scale) >= 0) return;
    // The ETA is computed once, when the plan is added, and stored with the record.
    int eta = wm.estimateMarchTime(self, embarkX, embarkY, beachX, beachY);
    c.landingOps = WarBalance.appendRecord(c.landingOps,
        beachX, beachY, embarkX, embarkY, target, eta);
    AppSupport.platformConfig.log("InputAction", this.describe());
  }
}
