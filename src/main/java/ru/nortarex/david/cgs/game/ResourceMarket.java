/*
 * Keeps one shared market with a stock and a price multiplier per resource name and works out
 * every buy, sell and trade price from them. getBasePrice combines the fixed cost, the multiplier
 * capped by getMaxPrice and a stock-based surge; getSellPrice, getLowPrice and getTradeCost then
 * add terrain, relations, embargo, economic union and sanction factors. sellResource and
 * buyResource move goods in lots and read the price again before each lot, because every lot
 * changes stock and multiplier. updateMarket, called per game period, pulls multipliers back
 * toward 1.0, refills stock and caps raw-material prices again; custom names enter through
 * registerResource.
 */
package ru.nortarex.david.cgs.game;

import editor.FloatMath;
import app.editor.MapDefaults;
import editor.MapValues;
import app.util.MathUtil;

import java.util.List;
import java.util.Locale;

/** Биржа ресурсов: динамические цены по спросу/предложению. */
public final class ResourceMarket {
    /**
     * Created on the first getInstance call if nothing has set it before.
     */
    public static ResourceMarket instance;

    public static final String[] RESOURCES = {
        "iron", "coal", "oil", "timber", "rubber",                       // базовые
        "aluminum", "uranium", "copper",                                 // стратегические
        "steel", "fuel", "ammo", "mechParts", "electronics",             // промышленные
        "trucks", "consumerGoods",                                       // производные
        "infantry", "artillery", "tanks", "aircraft", "ships"            // военные
    };

    /** Сырьевые ресурсы, цена которых при ежемесячном обновлении ограничивается потолком getMaxPrice. */
    public static final String[] STRATEGIC_RESOURCES = { "iron", "coal", "oil", "timber", "rubber", "aluminum", "copper", "uranium" };

    // Базовая стоимость единицы ресурса
    public final java.util.HashMap<String, Integer> costs = new java.util.HashMap<>();

    /**
     * Every built-in resource starts at 0 stock, so the first base prices carry the +0.5 low-stock
     * surge.
     */
    public final java.util.HashMap<String, Long> stock = new java.util.HashMap<>();   // запас на рынке
    public final java.util.HashMap<String, Float> prices = new java.util.HashMap<>();  // множитель цены (1.0 = норма)
    public final java.util.ArrayList<String> extraResources = new java.util.ArrayList<>(); // кастомные ресурсы
    /** Список имён ресурсов — кэшируем, пересобираем только при изменении числа кастомных ресурсов */
    public java.util.ArrayList cachedNames;
    public int cachedSize = -1;

    /**
     * Fills cost, stock and multiplier for all twenty built-in names, so later unboxing lookups on
     * these keys find a value.
     */
    public ResourceMarket() {
        costs.put("iron", 2); costs.put("coal", 2); costs.put("oil", 4); costs.put("timber", 2);
        costs.put("rubber", 4); costs.put("aluminum", 4); costs.put("uranium", 10);
        costs.put("copper", 2);
        costs.put("steel", 6); costs.put("fuel", 8); costs.put("ammo", 4); costs.put("mechParts", 10); costs.put("electronics", 14);
        costs.put("trucks", 16); costs.put("consumerGoods", 10);
        costs.put("infantry", 22); costs.put("artillery", 108); costs.put("tanks", 360);
        costs.put("aircraft", 504); costs.put("ships", 1080);
        for (String resource : RESOURCES) {
            stock.put(resource, 0L);
            prices.put(resource, 1.0f);
        }
    }

    public static ResourceMarket getInstance() {
        if (instance == null) instance = new ResourceMarket();
        return instance;
    }

    /** Степень торгового эмбарго страны, от 0 до 1. */
    public static float getEmbargoFactor(CountryState country) {
        if (country == null) return 0;
        float embargo = country.tradeEmbargo;
        // Clamps to 0..1; for example an embargo of 1.7 counts as 1.
        return embargo <= 0 ? 0 : Math.min(embargo, 1f);
    }

    /** Множитель цены по наличию ресурса на территории страны: при отсутствии ресурса ×1.5. */
    public static float getTerrainFactor(String resource, CountryState country) {
        if (country == null || resource == null) return 1.0f;
        String key = "timber".equals(resource) ? "wood" : resource;   // timber на местности хранится под ключом wood
        float resourceMul = country.getTerrainResourceMul(key);
        if (resourceMul <= 0.0f) return 1.5f;               // ресурса нет на территории
        // Passes the square root of the terrain multiplier into the curve, so a multiplier of 4
        // enters as 2.
        return FloatMath.curve(1.0f, (float) Math.sqrt(resourceMul), 1.5f, 0.7f);
    }

    /** Множитель цены по AI-отношению покупателя к продавцу: от 0.75 (+100) до 1.25 (−100). */
    public static float getRelationFactor(CountryState buyer, CountryState seller) {
        if (buyer == null || seller == null) return 1.0f;
        int relation = Math.max(-100, Math.min(100, buyer.getAiRelation(seller.getName())));
        // Example: a relation of 40 gives 1 - 0.25 * 0.4 = 0.9; values beyond ±100 are clamped
        // first.
        return 1.0f - 0.25f * (relation / 100.0f);
    }

    /** Цена закупки ресурса для страны from у страны target: база × местность × отношения,
     *  с поправками на эмбарго, скидку экономсоюза и санкции. */
    public int getTradeCost(CountryState from, CountryState target, String resource) {
        int cost = getBasePrice(resource);
        // With no target country the price is the base price scaled by 2.
        if (target == null) return MathUtil.scale(cost, 2.0f, 1);   // рынок: ×2
        // The terrain factor is applied and rounded before the multiplier, and the result is never
        // below 1.
        cost = Math.max(1, Math.round(cost * getTerrainFactor(resource, target)));
        float multiplier = 2.0f * getRelationFactor(from, target);
        float embargo = getEmbargoFactor(target);
        // Countries with market access or a shared economic union are exempt from the embargo
        // blend on the next line.
        boolean trades = from != null && (target.hasMarketAccessTo(from.getName()) || AllianceHelper.sameEconUnion(from, target));
        if (embargo > 0 && !trades) multiplier = FloatMath.mix(embargo, 0.9f, 1.0f, multiplier);
        if (AllianceHelper.sameEconUnion(from, target)) {   // скидка экономсоюза (econUnionDiscount)
            CountryState leader1 = AllianceHelper.getEconUnionLeader(from);
            // The discount comes from the leader of the buyer's union, as a percentage off the
            // multiplier.
            multiplier *= (1 - (leader1 != null ? AllianceHelper.clamp(leader1.econUnionDiscount, 100) : 0) / 100.0f);
        }
        // Санкции: уровень 2 — ×3, уровень 1 — ×1.5
        if (from != null) {
            // The higher sanction level in either direction applies.
            int sanctions = Math.max(from.getSanctionLevelAgainst(target.getName()),
                                     target.getSanctionLevelAgainst(from.getName()));
            if (sanctions >= 2) multiplier *= 3.0f;
            else if (sanctions == 1) multiplier *= 1.5f;
        }
        // Example: base 10, terrain 1.0, relation 0 gives multiplier 2 and cost 20; with sanction
        // level 1 the multiplier becomes 3 and the cost 30.
        return Math.max(1, (int) Math.ceil(cost * multiplier));
    }

    /** Цена покупки единицы ресурса у рынка для страны (с пошлиной экономсоюза и поправкой на эмбарго). */
    public int getSellPrice(String resource, CountryState seller) {
        float price = getBasePrice(resource);
        // Floor of 80 % of the base price, never below 1, which the result below cannot go under.
        float lower = Math.max(1, (int) (price * 0.8f));   // не ниже 80 % от базовой цены
        float amount = getTerrainFactor(resource, seller) * price;
        CountryState leader = AllianceHelper.getEconUnionLeader(seller);
        int econUnionTariff = leader != null ? AllianceHelper.clamp(leader.econUnionTariff, 100) : 0;
        float m = econUnionTariff <= 0 ? 1.0f : econUnionTariff / 100.0f + 1.0f;
        // Player countries pay double. Example: base 100, terrain 1.5 and a 10 % union tariff give
        // 1.1 * 150 = 165, or 330 for a player country.
        int raised = Math.max(1, Math.round(m * amount * (seller != null && seller.isPlayerCountry() ? 2.0f : 1.0f)));
        int base = Math.max(raised, (int) lower);
        float embargo = getEmbargoFactor(seller);
        if (embargo <= 0) return base;
        // The embargo blend is rounded up and kept at least 1.
        return Math.max(1, (int) Math.ceil(FloatMath.mix(embargo, 0.9f, 1.0f, base)));
    }

    /** The market price of a resource: getBasePrice. */
    public int getPrice(String resource) {
        return getBasePrice(resource);
    }

    /** Базовая цена ресурса: стоимость × множитель цены (не выше потолка) с поправкой на запас;
     *  военные ресурсы ×4, прочие ×1.4, всё ещё ×1.6. */
    public int getBasePrice(String resource) {
        // The cast unboxes the looked-up cost, so the resource needs a cost entry.
        int cost = (Integer) MapValues.lookup(costs, resource);
        float price = Math.min((Float) MapDefaults.getFloatOrOne(prices, resource), getMaxPrice(resource));
        long amount = getStock(resource);
        // Stock below 100 adds 0.5 to the multiplier; above 1000 subtracts 0.1, above 10000
        // subtracts 0.3.
        float surge = amount < 100 ? 0.5f : amount > 10000 ? -0.3f : amount > 1000 ? -0.1f : 0.0f;
        int model = Math.max(1, (int) Math.ceil((price + surge) * cost));
        float mul = resource == null ? 1.4f : switch (resource) {
            case "aircraft", "ships", "tanks", "infantry", "artillery" -> 4.0f;
            default -> 1.4f;
        };
        // Example: iron with cost 2, multiplier 1.0 and stock 5000 gives ceil(0.9 * 2) = 2, then
        // round(1.4 * 1.6 * 2) = 4.
        return Math.max(1, Math.round(mul * 1.6f * model));
    }

    /** Цена продажи ресурса рынку страной: 80 % базовой, с поправкой на эмбарго. */
    public int getLowPrice(String resource, CountryState owner) {
        int price = getBasePrice(resource);
        int downside = Math.max(1, (int) (price * 0.8f));   // ×0.8 от базовой
        float embargo = getEmbargoFactor(owner);
        if (embargo <= 0) return downside;
        // Blends the 80 % price toward a lower value as embargo rises, and keeps it at least 1.
        return Math.max(1, (int) MathUtil.interpolate(embargo, 0.45f, 1.0f, downside));
    }

    /** Пополняет запас рынка, пока он меньше 50 порций пополнения. */
    public void addStock(String resource, long amount) {
        // ресурсы, не допущенные к торговле, рынок не пополняет
        String canonical = UpgradeIndex.resolveKey(resource);
        // Resources whose key resolves but is not tradable are never refilled.
        if (canonical != null && !UpgradeIndex.isTradable(canonical)) return;
        // The cap grows with the refill size: iron refilled 500 a month stops once stock reaches
        // 25000; since the check runs before adding, stock can exceed the cap by one refill. The
        // resource needs an existing stock entry, as the stored value is unboxed directly.
        if (stock.get(resource) >= amount * 50L) return;   // ограничение запаса
        stock.put(resource, stock.get(resource) + amount);
    }

    /** Потолок множителя цены по запасу: от ×6 при пустом рынке до ×3 при запасе ≥ 250 базовых порций. */
    public float getMaxPrice(String resource) {
        // Raw-material refill sizes per month; every other resource gets 0 and a flat ceiling.
        long queueCap = resource == null ? 0 : switch (resource) {
            case "iron", "coal", "timber" -> 500;
            case "oil" -> 200;
            case "uranium" -> 15;
            case "rubber", "aluminum", "copper" -> 100;
            default -> 0;
        };
        if (queueCap <= 0) return 3.0f;   // прочие ресурсы — потолок ×3
        // Example: iron has cap 500, so stock 62500 is half of 125000 and the ceiling is 3 + 0.5 *
        // 3 = 4.5; empty stock gives 6.
        return 3.0f + (1.0f - Math.min(1.0f, getStock(resource) / (queueCap * 250.0f))) * 3.0f;
    }

    public void registerResource(String resource) {
        // Lowercased so different spellings of the same custom name share one entry.
        String id = resource.toLowerCase(Locale.ROOT);
        // A name that already has stock is left unchanged, including its cost and price.
        if (!stock.containsKey(id)) {
            stock.put(id, 0L);
            prices.put(id, 1.0f);
            // Custom resources get a fixed cost of 10.
            costs.put(id, 10);
            if (!extraResources.contains(id)) extraResources.add(id);
        }
    }

    /** Продажа ресурса рынку страной лотами; возвращает выручку. */
    public long sellResource(CountryState country, String resource, long amount) {
        if (amount <= 0) return 0;
        long property = country.getResourceAmount(resource);
        // The country cannot sell more than it holds; a null country throws here.
        long want = Math.min(amount, property);
        if (want <= 0) return 0;
        int cost = (Integer) MapHelpers.getOrOne(costs, resource);
        // Lot size is 2500 divided by cost, at least 1; iron at cost 2 sells in lots of 1250.
        long lot = Math.max(1L, 2500L / cost);
        // Limits the loop: selling 5,000,000 iron would be 4000 lots, so the lot grows to 5000.
        if (want / lot > 1000) lot = Math.max(lot, want / 1000L);   // не больше ~1000 лотов
        long credited = 0;
        for (long done = 0; done < want; ) {
            long chunk = Math.min(lot, want - done);
            // Read again for each lot because the previous lot raised stock and lowered the
            // multiplier.
            int lowPrice = getLowPrice(resource, country);
            double unit = surchargedAmount(lowPrice, resource, country);
            // Falls back to the plain low price times the lot when the surcharge gives no value or
            // no change.
            long gold = unit <= 0 || unit == lowPrice ? lowPrice * chunk : Math.round(chunk * unit);
            country.deductResourceAmount(resource, chunk);
            country.addGold(gold);
            // Продажа пополняет запас и снижает цену (не ниже 0.5)
            stock.put(resource, stock.get(resource) + chunk);
            // Each lot lowers the multiplier by chunk * cost / 50000, at least 0.0005, never below
            // 0.5; a 1250-iron lot lowers it by 0.05.
            prices.put(resource, Math.max(0.5f, prices.get(resource) - Math.max(0.0005f, chunk * cost / 50000.0f)));
            done += chunk;
            credited += gold;
        }
        // Reports the total income once after all lots.
        InstitutionRules.addGoldCarry(credited, country);
        return credited;
    }

    /** Покупка ресурса у рынка лотами; возвращает купленное количество. */
    public long buyResource(CountryState buyingCountry, String resource, long needed, float procurementCost) {
        if (needed <= 0) return 0;
        // Purchase is limited by market stock; the buyer's gold is checked per lot below.
        long stockBought = Math.min(needed, getStock(resource));
        if (stockBought <= 0) return 0;
        int basePrice = (Integer) MapHelpers.getOrOne(costs, resource);
        // Uses the fixed cost from costs, not the computed base price; iron at cost 2 buys in lots
        // of 500.
        long lot = Math.max(1L, 1000L / basePrice);
        if (stockBought / lot > 1000) lot = Math.max(lot, stockBought / 1000L);   // не больше ~1000 лотов
        long totalSpend = 0;   // общая трата на покупку
        long done = 0;
        for (; done < stockBought; ) {
            long chunk = Math.min(lot, stockBought - done);
            // The market sell price is scaled by the caller's procurementCost before the
            // institution factor is applied.
            int buyPrice = MathUtil.scale(getSellPrice(resource, buyingCountry), procurementCost, 1);
            double unit = effectiveAmount(buyPrice, resource, buyingCountry);
            long lotValue = scaleAmount(chunk, unit, buyPrice);
            long effectivePurchase = buyingCountry.getGold();
            if (effectivePurchase >= lotValue) {
                buyingCountry.spendGold(lotValue);
                totalSpend += lotValue;
                // Пошлина экономсоюза идёт в фонд лидера союза
                long dutyTax = AllianceEconomy.applyTariff(lotValue, buyingCountry);
                // The tariff amount goes to the union leader's fund and is recorded in the buyer's
                // monthly tariff total.
                if (dutyTax > 0) { CountryState union = AllianceHelper.getEconUnionLeader(buyingCountry); if (union != null) { union.econUnionFund += dutyTax; buyingCountry.econTariffMonth += dutyTax; } }
                stock.put(resource, stock.get(resource) - chunk);
                buyingCountry.addResourceAmount(resource, chunk);
                // Закупка поднимает цену (не выше потолка)
                prices.put(resource, Math.min(getMaxPrice(resource), prices.get(resource) + Math.max(0.001f, chunk * basePrice / 20000.0f)));
                done += chunk;
            } else {
                // Денег не хватает на весь лот — покупаем, сколько по карману
                long affordable = unit == buyPrice ? effectivePurchase / buyPrice : (long) (effectivePurchase / Math.max(1.0, unit));
                while (affordable > 0 && scaleAmount(affordable, unit, buyPrice) > effectivePurchase) affordable--;
                if (affordable > 0) {
                    totalSpend += scaleAmount(affordable, unit, buyPrice);
                    buyingCountry.spendGold(scaleAmount(affordable, unit, buyPrice));
                    long dutyTax = AllianceEconomy.applyTariff(scaleAmount(affordable, unit, buyPrice), buyingCountry);   // таможенная пошлина блока
                    if (dutyTax > 0) { CountryState union = AllianceHelper.getEconUnionLeader(buyingCountry); if (union != null) { union.econUnionFund += dutyTax; buyingCountry.econTariffMonth += dutyTax; } }
                    stock.put(resource, stock.get(resource) - affordable);
                    buyingCountry.addResourceAmount(resource, affordable);
                    prices.put(resource, Math.min(getMaxPrice(resource), prices.get(resource) + Math.max(0.001f, affordable * basePrice / 20000.0f)));
                    done += affordable;
                }
                // After a partial lot, or none, buying stops even if more was needed.
                break;
            }
        }
        InstitutionRules.addGoldCarry(totalSpend, buyingCountry);
        // Returns the quantity received, which can be less than needed when stock or gold runs
        // short.
        return done;
    }

    /** Цена единицы при покупке с поправкой на множитель InstitutionRules (категория 3);
     *  скидка не опускает цену ниже цены продажи с наценкой. */
    public double effectiveAmount(int unit, String resource, CountryState Nation) {
        float track = InstitutionRules.trackMultiplier(3, Nation);
        // With the neutral track of 1.0 the price is returned unchanged.
        float mul = track == 1.0f ? 1.0f : MathUtil.blend(1f, track, 0.5f, 1f);
        if (mul == 1.0f) return unit;
        double full = unit * (double) mul;
        // A discount cannot bring the buy price below the surcharged sell-side price, unless that
        // is above the unit price itself. This calls surchargedAmount, which never calls back into
        // this method.
        return mul < 1f ? Math.max(full, Math.min((double) unit, surchargedAmount(getLowPrice(resource, Nation), resource, Nation))) : full;
    }

    /** Цена единицы при продаже с наценкой (×1.5 и множитель InstitutionRules);
     *  наценка не поднимает цену выше цены покупки. */
    public double surchargedAmount(int unit, String resource, CountryState Nation) {
        float track = InstitutionRules.trackMultiplier(3, Nation);
        // The ×1.5 is always applied, so even with a neutral track the sell price is raised.
        float mul = (track == 1.0f ? 1.0f : MathUtil.blend(track, 1f, 0.5f, 1f)) * 1.5f;
        if (mul == 1.0f) return unit;
        double full = unit * (double) mul;
        // Example with a neutral track: unit 8 gives 12, but if the market sell price is 10 the
        // result is min(12, max(8, 10)) = 10, so selling never earns more than buying costs.
        return mul > 1f ? Math.min(full, Math.max((double) unit, getSellPrice(resource, Nation))) : full;
    }

    /** Стоимость партии: по множителю, если он задан и отличается от цены единицы, иначе value × unitValue. */
    public static long scaleAmount(long value, double multiplier, int unitValue) {
        // A non-positive or unchanged multiplier falls back to plain value times unit price.
        if (multiplier <= 0 || multiplier == unitValue) return value * unitValue;
        // Rounds the scaled total and never charges less than 1 per unit; 3 units at 2.5 give
        // round(7.5) = 8.
        return Math.max(value, Math.round(value * multiplier));
    }

    public long getStock(String resource) { return (Long) MapHelpers.getOrZeroLong(stock, resource); }

    // ==================== ИГРОВОЙ ЦИКЛ ====================

    /** Обновление рынка за stockMonths месяцев: множители цен сходятся к 1.0 на 0.01 за месяц,
     *  запасы пополняются, цены сырья ограничиваются потолком. */
    public void updateMarket(final int stockMonths) {
        // The loop covers custom resources too, because getResourceNames adds them.
        for (String name : getResourceNames()) {
            float value = (Float) MapDefaults.getFloatOrOne(prices, name);
            if (value > 1.0f) {
                value -= 0.01f * stockMonths;
                // Drifts 0.01 per month and stops at 1.0: 1.35 after 10 months becomes 1.25, and
                // 0.97 after 5 months becomes 1.0.
                if (value < 1.0f) value = 1.0f;
            } else if (value < 1.0f) {
                value += 0.01f * stockMonths;
                if (value > 1.0f) value = 1.0f;
            }
            prices.put(name, value);
        }
        // Пополнение запасов рынка
        addStock("iron", 500L * stockMonths); addStock("coal", 500L * stockMonths);
        addStock("oil", 200L * stockMonths); addStock("timber", 500L * stockMonths);
        addStock("rubber", 100L * stockMonths); addStock("aluminum", 100L * stockMonths); addStock("copper", 100L * stockMonths);
        addStock("steel", 200L * stockMonths); addStock("fuel", 150L * stockMonths);
        addStock("ammo", 250L * stockMonths); addStock("mechParts", 80L * stockMonths);
        addStock("electronics", 50L * stockMonths);
        addStock("trucks", 30L * stockMonths);
        addStock("consumerGoods", 80L * stockMonths);
        addStock("uranium", 15L * stockMonths);
        addStock("infantry", 150L * stockMonths); addStock("artillery", 30L * stockMonths);
        addStock("tanks", 15L * stockMonths); addStock("aircraft", 10L * stockMonths); addStock("ships", 2L * stockMonths);
        // Сырьё: цена не выше потолка
        for (String resource : STRATEGIC_RESOURCES) {
            Float price = prices.get(resource);
            if (price != null) {
                prices.put(resource, Math.min(price, getMaxPrice(resource)));
            }
        }
    }

    public String getResourceName(int index) {
        // Valid indices run from 0 to getResourceCount() - 1; built-in names come first, then
        // custom ones.
        if (index < RESOURCES.length) return RESOURCES[index];
        return extraResources.get(index - RESOURCES.length);
    }

    public int getResourceCount() {
        return RESOURCES.length + extraResources.size();
    }

    public List<String> getResourceNames() {
        // The cached list is rebuilt only when the custom count differs from cachedSize.
        if (cachedNames == null || cachedSize != extraResources.size()) {
            java.util.ArrayList<String> names = new java.util.ArrayList<>(RESOURCES.length + extraResources.size());
            for (String resource : RESOURCES) names.add(resource);
            for (String resource : extraResources) {
                // Skips custom names that match a built-in exactly.
                if (!names.contains(resource)) names.add(resource);
            }
            cachedNames = names;
            cachedSize = extraResources.size();
        }
        // Returns the shared cached list itself, so a caller that changes it changes the cache.
        return cachedNames;
    }
}
