/*
 * The price of one building or autoclicker upgrade: gold (amount) and the resources it also
 * takes, one field per resource, plus any scenario resource by name. tempoMaterial is the
 * material an autoclicker's tempo upgrade is paid in.
 */
package ru.nortarex.david.cgs.game;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpgradeCost {

    /** Gold to pay. */
    public long amount;
    public long iron, coal, oil, timber, rubber, aluminum, uranium, copper;
    public long steel, fuel, ammo, mechParts, electronics, trucks, consumerGoods;
    public long tempoMaterial;
    /** Scenario resources without a field of their own. */
    public final HashMap<String, Long> custom = new HashMap<>();

    public UpgradeCost() {
    }

    public UpgradeCost(long gold) {
        this.amount = gold;
    }

    /** Sets the amount of a resource by name (as CountryState names resources). */
    public void set(String resource, long value) {
        String k = CountryState.resourceKey(resource);
        if (k == null) return;
        switch (k) {
            case "gold": amount = value; break;
            case "iron": iron = value; break;
            case "coal": coal = value; break;
            case "oil": oil = value; break;
            case "timber": timber = value; break;
            case "rubber": rubber = value; break;
            case "aluminum": aluminum = value; break;
            case "uranium": uranium = value; break;
            case "copper": copper = value; break;
            case "steel": steel = value; break;
            case "fuel": fuel = value; break;
            case "ammo": ammo = value; break;
            case "mechparts": mechParts = value; break;
            case "electronics": electronics = value; break;
            case "trucks": trucks = value; break;
            case "consumergoods": consumerGoods = value; break;
            default: custom.put(k, value);
        }
    }

    /** Every resource other than gold that this price asks for, by name. */
    public Map<String, Long> resources() {
        LinkedHashMap<String, Long> out = new LinkedHashMap<>();
        put(out, "iron", iron);
        put(out, "coal", coal);
        put(out, "oil", oil);
        put(out, "timber", timber);
        put(out, "rubber", rubber);
        put(out, "aluminum", aluminum);
        put(out, "uranium", uranium);
        put(out, "copper", copper);
        put(out, "steel", steel);
        put(out, "fuel", fuel);
        put(out, "ammo", ammo);
        put(out, "mechparts", mechParts);
        put(out, "electronics", electronics + tempoMaterial);
        put(out, "trucks", trucks);
        put(out, "consumergoods", consumerGoods);
        for (Map.Entry<String, Long> e : custom.entrySet()) put(out, e.getKey(), e.getValue());
        return out;
    }

    private static void put(Map<String, Long> out, String key, long value) {
        if (value > 0L) out.put(key, value);
    }
}
