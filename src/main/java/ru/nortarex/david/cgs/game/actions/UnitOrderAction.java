/*
 * Applies one order (move, defend a line, or clear) to a single army unit looked up by id in the
 * war manager's unit registry. When the game is player-restricted, the unit must belong to the
 * sending country. That country is identified by sourceColorKey, or by its name when the key is
 * -1. A move follows the flat pathPoints list when it holds at least one coordinate pair,
 * otherwise it goes to the single point (x1, y1). A missing war manager, registry or unit, or an
 * unknown orderType, leaves the unit unchanged.
 */
package ru.nortarex.david.cgs.game.actions;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntMap;
import app.editor.WarManager;

import campaign.units.ArmyUnit;
import campaign.units.UnitRegistry;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class UnitOrderAction extends InputAction {
    public static final int TYPE_MOVE = 0;
    public static final int TYPE_DEFEND_LINE = 1;
    public static final int TYPE_CLEAR = 2;

    public int unitId;
    public int orderType;
    /**
     * x1 and y1 are the move target or the start of a line, while x2 and y2 are the line end and
     * are used only by TYPE_DEFEND_LINE.
     */
    public int x1, y1, x2, y2;
    public boolean fromPlan;
    public int[] pathPoints; // flat [x1, y1, x2, y2, ...]

    public UnitOrderAction() {
        super();
    }

    public UnitOrderAction(int playerId, int unitId, int orderType, int x1, int y1, int x2, int y2, boolean fromPlan) {
        this.playerId = playerId;
        this.unitId = unitId;
        this.orderType = orderType;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.fromPlan = fromPlan;
    }

    @Override
    public void execute(GameState state) {
        WarManager warManager = state.warManager;
        if (warManager == null) return;
        
        UnitRegistry registry = warManager.spatialIndex;
        if (registry == null) return;

        ArmyUnit unit = registry.units.get(unitId);
        if (unit == null) return;

        // Validation: when restricted, ensure the unit belongs to the source country
        if (state.playerRestricted) {
            // A failed name lookup, or a unit owned by another color, drops the order silently.
            int srcId = sourceColorKey;
            if (srcId == -1 && sourceCountryName != null) {
                srcId = warManager.findNameId(sourceCountryName);
            }
            if (srcId == -1 || unit.ownerColorKey != srcId) {
                return; // Unauthorized unit command
            }
        }

        switch (orderType) {
            case TYPE_MOVE:
                // A length of 2 or more guarantees at least one x,y pair; for example {10, 20, 30,
                // 40} gives two waypoints. The values are copied into a new IntArray before being
                // passed to the unit.
                if (pathPoints != null && pathPoints.length >= 2) {
                    IntArray nodes = new IntArray(pathPoints.length);
                    nodes.addAll(pathPoints, 0, pathPoints.length);
                    unit.issueMoveOrderPath(nodes, fromPlan);
                } else {
                    unit.issueMoveOrder(x1, y1, fromPlan);
                }
                break;
            case TYPE_DEFEND_LINE:
                unit.issueDefendLine(x1, y1, x2, y2);
                break;
            case TYPE_CLEAR:
                unit.clearOrders();
                break;
        }
    }

    @Override
    public String describe() {
        // Only x1,y1 are shown, whatever the order type, so line ends and path points are not in
        // the description.
        StringBuilder sb = new StringBuilder("UnitOrder(unit=").append(unitId).append(", type=").append(orderType).append(", to=").append(x1).append(",").append(y1).append(")");
        return sb.toString();
    }
}
