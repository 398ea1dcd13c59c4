/*
 * Disbands one army unit owned by the issuing country and refunds resources scaled by 0.7 times
 * its remaining share of strength. execute resolves the war manager, the source country and the
 * unit registry, then works out the owner colour. It looks the unit up by id and rejects missing
 * units, units whose state is 6 and units of another owner before refunding and removing the unit.
 */
package ru.nortarex.david.cgs.game.actions;

import com.badlogic.gdx.utils.IntMap;
import app.editor.WarManager;
import app.util.ParcelZipUtil;

import campaign.units.ArmyUnit;
import campaign.units.UnitRegistry;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Расформировать юнит армии — вернуть часть ресурсов пропорционально оставшейся силе.
 *
 * <p>Коэффициент возврата = 0.7 × доля силы: при полной силе возвращается 70%.</p>
 */
public class DisbandUnitAction extends InputAction {

    /** Коэффициент возврата ресурсов при расформировании полного юнита. */
    public static final float REFUND_FRAC = 0.7f;

    public int unitId;

    public DisbandUnitAction() {
    }

    public DisbandUnitAction(int playerId, int unitId) {
        this.playerId = playerId;
        this.unitId = unitId;
    }

    @Override
    public void execute(GameState state) {
        WarManager mgr = state.warManager;
        CountryState src = resolveSourceCountry(state);
        if (mgr == null || src == null) return;

        UnitRegistry reg = mgr.spatialIndex;
        if (reg == null) return;

        // Без явного sourceColorKey цвет владельца ищется по имени страны.
        int targetColor = (sourceColorKey != -1) ? sourceColorKey : mgr.findNameId(src.getName());
        if (targetColor == -1) return;

        int id = unitId;
        ArmyUnit unit = (ArmyUnit) ((IntMap) reg.units).get(id);
        if (unit == null || unit.state == 6) return;
        if (unit.ownerColorKey != targetColor) return; // чужой юнит — не расформировать

        // Возврат ресурсов пропорционально доле оставшейся силы.
        if (unit.composition != null && unit.maxStrength > 0) {
            // The share is clamped to 0..1, so even a unit above its maximum refunds at most 70%.
            // For instance, a share of 0.5 gives refundCoef 0.35.
            float frac = Math.max(0, Math.min(1, unit.strength / unit.maxStrength));
            float refundCoef = REFUND_FRAC * frac;
            // Each pool has its own rate: infantry at 1000 per composition infantry and cavalry
            // into tanks at 50 each, while artillery and manpower use the ParcelZipUtil cost
            // totals. Each product is truncated to long, so with refundCoef 0.35 four infantry
            // return 1400.
            src.infantry += (long)(unit.composition.infantry * 1000L * refundCoef);
            src.artillery += (long)(ParcelZipUtil.calcArtilleryAndSiegeCost(unit.composition) * refundCoef);
            src.tanks += (long)(unit.composition.cavalry * 50L * refundCoef);
            src.manpower += (long)(ParcelZipUtil.calcSupportAndTotalCost(unit.composition) * refundCoef);
        }

        // Resources are refunded before the unit is disbanded. Zeroing deathTimer after disbandNow
        // removes the unit at once.
        unit.disbandNow();
        unit.deathTimer = 0f; // мгновенное исчезновение
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("DisbandUnit(id=");
        sb.append(unitId).append(")");
        return sb.toString();
    }
}
