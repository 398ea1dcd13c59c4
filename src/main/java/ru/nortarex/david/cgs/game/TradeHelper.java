/*
 * Plans automatic trade contracts for one country each time runAutoTrade is called. It first drops
 * the country's own auto contracts that fell behind schedule. It then turns each resource's stock,
 * production, consumption and running contracts, gathered by fillResourceTotals into one reused
 * TradeTotals, into buy and sell candidates. Buy candidates are ranked by days of stock left and
 * matched to the cheapest partners within a gold budget from estimateBudget; sell candidates go,
 * in market order, to the partners paying the most. Every opened contract is added to the
 * country's list and recorded on both sides.
 */
package ru.nortarex.david.cgs.game;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import app.util.MathUtil;

public final class TradeHelper {
    public static final String[] resourceNames = {"infantry", "artillery", "tanks", "aircraft", "ships"};
    /**
     * Allowed budget percentages; nearestBudgetStep snaps the country's tradeAutoBudget setting to
     * one of these.
     */
    public static final int[] budgetSteps = {25, 50, 100};

    /**
     * Per-resource daily figures for one country, filled by fillResourceTotals. stock is the
     * amount above the stockpile floor and may be negative; the two rates are the daily shares of
     * contracts that are on schedule.
     */
    public static final class TradeTotals {
        public long stock;
        public long production;
        public long consumption;
        public double buyingRate;
        public double sellingRate;
        public boolean hasBuyContracts;
        public boolean hasSellContracts;

        /**
         * Returns how much to buy over a year, or 0 when the yearly shortfall is under 30 units or
         * stock already covers more than 90 days of it. Example: consumption 10, production 4 and
         * no contracts give a daily shortfall of 6, or 2190 a year; with stock 200 (not above 540)
         * the top-up is 10*30-200 = 100, so the result is 2290.
         */
        public final long computeValue() {
            double netDemand = consumption - production - buyingRate + sellingRate;
            double yearlyDemand = netDemand * 365.0;
            if (yearlyDemand < 30.0) return 0L;
            if (stock > netDemand * 90.0) return 0L;
            // Adds whatever is missing for a 30-day consumption reserve; a negative stock counts
            // as zero here, so the top-up is at most one full month.
            long target = Math.max(0L, consumption
                    * 30L - Math.max(0L, stock));
            return (long) Math.ceil(yearlyDemand) + target;
        }
    }

    /**
     * One resource proposed for trade. For buy candidates, a lower priority is served first and
     * order, the market index, breaks ties.
     */
    public static final class TradeCandidate {
        public final String resource; public final long amount; public final double priority; public final int order;
        public TradeCandidate(String resourceName, long amount, double priority, int order) { this.resource = resourceName; this.amount = amount; this.priority = priority; this.order = order; }
    }

    /**
     * A partner considered for one resource. rank is its trade cost and also becomes the contract
     * price; availableAmount is its stock above its floor, and sell offers leave it at zero.
     */
    public static final class PartnerOffer {
        public final CountryState partner; public final int rank; public final long availableAmount;
        public PartnerOffer(int rank, long availableAmount, CountryState partner) { this.partner = partner; this.rank = rank; this.availableAmount = availableAmount; }
    }

    /**
     * Overwrites every field of totals, so one TradeTotals can be reused across resources without
     * leftovers. Every matching contract sets the flag for its direction, but only contracts
     * passing isOnSchedule add totalAmount/365 to the daily rates; for example, a 730-unit buying
     * contract adds 2 per day.
     */
    public static void fillResourceTotals(CountryState country, String resourceName, TradeTotals totals) {
        totals.stock = country.getResourceAmount(resourceName) - country.stockpileFloorOf(resourceName);
        totals.production = Math.max(0L, country.getResourceProduction(resourceName));
        long consumption = country.getResourceConsumption(resourceName);
        // For consumerGoods, the country's daily goods demand, rounded, is added to consumption
        // before it is clamped at zero.
        totals.consumption = Math.max(0L, "consumerGoods".equalsIgnoreCase(resourceName)
                ? consumption + Math.round(country.goodsDemandPerDay()) : consumption);
        totals.buyingRate = 0;
        totals.sellingRate = 0;
        totals.hasBuyContracts = false;
        totals.hasSellContracts = false;
        List<CountryState.TradeContract> contracts = country.tradeContracts;
        // Without a contract list, the rates and flags keep the zero values set above.
        if (contracts == null) return;
        for (int i = 0; i < contracts.size(); i++) {
            CountryState.TradeContract contract = contracts.get(i);
            if (contract == null || contract.resource == null || !contract.resource.equalsIgnoreCase(resourceName)) continue;
            if (contract.buying) totals.hasBuyContracts = true; else totals.hasSellContracts = true;
            if (isOnSchedule(contract)) {
                double rate = contract.totalAmount / 365.0;
                if (contract.buying) totals.buyingRate += rate; else totals.sellingRate += rate;
            }
        }
    }

    /**
     * The route status must be 0. Within the first 60 days a contract always passes; after that it
     * needs at least half of what scheduledBy gives for the elapsed days. With 1000 scheduled, 500
     * delivered passes and 499 fails.
     */
    public static boolean isOnSchedule(CountryState.TradeContract contract) {
        if (contract.routeStatus != 0) return false;
        return contract.daysElapsed < 60 || contract.deliveredAmount * 2L >= contract.scheduledBy(contract.daysElapsed);
    }

    /**
     * Returns how many contracts this call opened. It returns 0 when the state or country is
     * missing, auto trade is off, the game is paused or the country is not controlled.
     */
    public static int runAutoTrade(GameState state, CountryState country, boolean goldEconomy) {
        if (state == null || country == null || !country.tradeAutoOn || state.paused) return 0;
        if (!state.isControlled(country.getName())) return 0;
        ConcurrentHashMap<String, CountryState> countries = state.countryMap;
        if (countries == null) return 0;
        // Creating the list here is required because hasContract, countAutoContracts and
        // openContract use it without a null check.
        if (country.tradeContracts == null) country.tradeContracts = new ArrayList<CountryState.TradeContract>();
        List<CountryState.TradeContract> contracts = country.tradeContracts;

        // Walks backwards so that removing by index does not skip the next contract. Only auto
        // contracts failing isOnSchedule are cancelled. A buying one whose route status is still 0
        // survives while gold covers 30 days of it; for example, 20 units a day at price 3 needs
        // 1800 gold.
        for (int i = contracts.size() - 1; i >= 0; i--) {
            CountryState.TradeContract contract = contracts.get(i);
            if (contract == null || !contract.auto || isOnSchedule(contract)) continue;
            if (contract.routeStatus == 0 && contract.buying) {
                long unitsPerDay = contract.unitsPerDay();
                long price = Math.max(1, contract.lockedPrice);
                if (country.getGold() >= unitsPerDay * price * 30L) continue;
            }
            contracts.remove(i);
            // Both sides record the cancellation, and recentlyCancelled then blocks this pair and
            // resource from being reopened for a year.
            country.recordAgreement(state, "contract_cancelled", contract.counterpartyName,
                    contract.resource, contract.deliveredAmount, contract.totalAmount, 0, 0L);
            CountryState partner = countries.get(contract.counterpartyName);
            if (partner != null) {
                partner.recordAgreement(state, "contract_cancelled", country.getName(),
                        contract.resource, contract.deliveredAmount, contract.totalAmount, 0, 0L);
            }
        }

        ResourceMarket market = ResourceMarket.getInstance();
        int resourcesCount = market.getResourceCount();
        TradeTotals scratch = new TradeTotals();
        ArrayList<TradeCandidate> buyCandidates = new ArrayList<TradeCandidate>();
        ArrayList<TradeCandidate> sellCandidates = new ArrayList<TradeCandidate>();
        for (int resourceIndex = 0; resourceIndex < resourcesCount; resourceIndex++) {
            String resourceName = market.getResourceName(resourceIndex);
            if (resourceName == null) continue;
            // ресурсы из resourceNames автоторговлей не обрабатываются
            boolean excluded = false;
            for (int i = 0; i < resourceNames.length; i++) {
                if (resourceNames[i].equalsIgnoreCase(resourceName)) { excluded = true; break; }
            }
            if (excluded) continue;
            fillResourceTotals(country, resourceName, scratch);
            if (country.tradeAutoBuy) {
                long amount = scratch.computeValue();
                if (amount > 0) {
                    // Priority is the number of days of usable stock left at the current
                    // shortfall, so the scarcest resource is bought first. The 1e-06 floor keeps
                    // the division defined. Example: stock 120 with a shortfall of 6 a day gives
                    // 20.
                    double netDemand = Math.max(1e-06, scratch.consumption
                            - scratch.production - scratch.buyingRate + scratch.sellingRate);
                    buyCandidates.add(new TradeCandidate(resourceName, amount,
                            Math.max(0L, scratch.stock) / netDemand, resourceIndex));
                }
            }
            // Selling is considered only in a gold economy, and never for a resource the country
            // also has buying contracts for.
            if (goldEconomy && country.tradeAutoSell) {
                long amount = 0L;
                if (!scratch.hasBuyContracts) {
                    // netSurplus is consumption minus supply, so a negative value is a daily
                    // excess; a year of that excess becomes fromDeficit. When no sell contracts
                    // exist yet, stock beyond 180 days of consumption and beyond a year of any
                    // shortfall is added. Example: consumption 2, production 5 and stock 1000 give
                    // 1095 + 640 = 1735; totals under 30 are dropped.
                    double netSurplus = scratch.consumption - scratch.production
                            - scratch.buyingRate + scratch.sellingRate;
                    long fromDeficit = netSurplus < 0 ? (long) Math.floor(-netSurplus * 365.0) : 0L;
                    long fromStock = scratch.hasSellContracts ? 0L : Math.max(0L,
                            scratch.stock - scratch.consumption * 180L
                            - (netSurplus > 0 ? (long) Math.ceil(netSurplus * 365.0) : 0L));
                    amount = fromDeficit + fromStock;
                    if (amount < 30L) amount = 0L;
                }
                // The market index serves as both priority and order, and this list is never
                // sorted, so sell candidates stay in market order.
                if (amount > 0) sellCandidates.add(new TradeCandidate(resourceName, amount, resourceIndex, resourceIndex));
            }
        }

        int contractsBefore = 0;

        if (!buyCandidates.isEmpty()) {
            // Insertion sort by ascending priority, with ties broken by market index.
            for (int i = 1; i < buyCandidates.size(); i++) {
                TradeCandidate value = buyCandidates.get(i);
                int hole = i;
                while (hole > 0 && (buyCandidates.get(hole - 1).priority > value.priority
                        || buyCandidates.get(hole - 1).priority == value.priority
                        && buyCandidates.get(hole - 1).order > value.order)) {
                    buyCandidates.set(hole, buyCandidates.get(hole - 1)); hole--;
                }
                buyCandidates.set(hole, value);
            }
            // The remaining budget is estimateBudget minus the value of the existing auto buying
            // contracts. Resources stop being served once it reaches zero or the country holds 30
            // auto contracts.
            long budget = estimateBudget(country) - totalContractValue(country, true, true);
            for (int candidateIndex = 0; candidateIndex < buyCandidates.size() && budget > 0
                    && countAutoContracts(country) < 30; candidateIndex++) {
                String resourceName = buyCandidates.get(candidateIndex).resource;
                long needed = buyCandidates.get(candidateIndex).amount;
                // Partners whose trade cost exceeds this limit, derived from the resource's base
                // price, are left out.
                int maxRank = MathUtil.Easing.scale(market.getBasePrice(resourceName),
                        4.0F, 1);
                int today = state.day;
                ArrayList<PartnerOffer> offers = new ArrayList<PartnerOffer>();
                // Keeps partners that pass canTradeWith and hold stock above their floor. A
                // partner is dropped if it already has a buying contract with this country for the
                // resource, or had one cancelled within a year. Cost is clamped to at least 1,
                // which keeps budget/rank defined.
                for (CountryState partner : countries.values()) {
                    if (!canTradeWith(state, country, partner)) continue;
                    long available = partner.getResourceAmount(resourceName)
                            - partner.stockpileFloorOf(resourceName);
                    if (available <= 0) continue;
                    if (hasContract(country, partner.getName(), resourceName, true)
                            || recentlyCancelled(country, partner.getName(), resourceName, today)) continue;
                    int rank = Math.max(1, market.getTradeCost(country, partner, resourceName));
                    if (rank > maxRank) continue;
                    offers.add(new PartnerOffer(rank, available, partner));
                }
                // Cheapest first with ties broken by name, so the order does not depend on the
                // map's iteration order.
                sortOffers(offers, true);
                AiBrain aiBrain = state.aiBrain;
                int checked = 0;
                int opened = 0;
                // For each resource, at most 3 contracts are opened and at most 8 reachable
                // partners are examined; the loop also stops once less than 30 units are still
                // needed.
                for (int offerIndex = 0; offerIndex < offers.size() && needed >= 30L
                        && opened < 3 && checked < 8
                        && countAutoContracts(country) < 30; offerIndex++) {
                    PartnerOffer offer = offers.get(offerIndex);
                    // The budget caps the quantity at budget/rank; for example, 9000 at rank 4
                    // allows 2250. Later offers cost at least as much, so a cap below 30 ends the
                    // search rather than skipping one partner.
                    long budgetCap = budget / offer.rank;
                    if (budgetCap < 30L) break;
                    CountryState partner = offer.partner;
                    // Partners with a non-zero routeLinkStatus are skipped without counting toward
                    // the 8 checks.
                    if (MapReachability.routeLinkStatus(state, country, partner) != 0) continue;
                    checked++;
                    long spare = Math.max(0L, partner.getResourceProduction(resourceName)
                            - partner.getResourceConsumption(resourceName));
                    // The amount is limited by what is still needed, by a year of the partner's
                    // spare production plus its surplus stock, and by the budget cap.
                    long amount = Math.min(needed, Math.min(spare
                            * 365L + offer.availableAmount, budgetCap));
                    if (amount < 30L) continue;
                    if (aiBrain != null && !AiBrain.isWithinTradeBudget(partner, country,
                            resourceName, true, amount, offer.rank)) continue;
                    openContract(state, country, partner, resourceName, true, amount, offer.rank);
                    needed -= amount;
                    // Deducting amount*rank matches how totalContractValue values the contract.
                    // Since amount is at most budget/rank, the budget never goes negative.
                    budget -= amount * offer.rank;
                    opened++;
                }
                contractsBefore += opened;
            }
        }

        // This counter is shared by all sell candidates, so the whole sell phase examines at most
        // 120 partners.
        int checks = 0;
        for (int candidateIndex = 0; candidateIndex < sellCandidates.size()
                && countAutoContracts(country) < 30
                && checks < 120; candidateIndex++) {
            String resourceName = sellCandidates.get(candidateIndex).resource;
            long offered = sellCandidates.get(candidateIndex).amount;
            // Partners whose trade cost, computed with the partner as the first argument, is below
            // this base-price-derived floor are left out.
            int minRank = MathUtil.Easing.scale(market.getBasePrice(resourceName),
                    1.0F, 1);
            int today = state.day;
            ArrayList<PartnerOffer> offers = new ArrayList<PartnerOffer>();
            for (CountryState partner : countries.values()) {
                if (!canTradeWith(state, country, partner)) continue;
                if (hasContract(country, partner.getName(), resourceName, false)) continue;
                if (recentlyCancelled(country, partner.getName(), resourceName, today)) continue;
                int rank = Math.max(1, market.getTradeCost(partner, country, resourceName));
                if (rank < minRank) continue;
                offers.add(new PartnerOffer(rank, 0L, partner));
            }
            // Highest cost first, so the partners paying the most are tried first.
            sortOffers(offers, false);
            AiBrain aiBrain = state.aiBrain;
            int opened = 0;
            for (int offerIndex = 0; offerIndex < offers.size() && offered >= 30L
                    && opened < 3 && checks < 120
                    && countAutoContracts(country) < 30; offerIndex++) {
                PartnerOffer offer = offers.get(offerIndex);
                if (MapReachability.routeLinkStatus(state, country, offer.partner) != 0) continue;
                checks++;
                CountryState partner = offer.partner;
                // Only partners that consume more than they produce are sold to, and each gets at
                // most a year of that gap; a gap of 3 a day caps the amount at 1095.
                long need = partner.getResourceConsumption(resourceName)
                        - partner.getResourceProduction(resourceName);
                if (need <= 0) continue;
                long amount = Math.min(offered, need * 365L);
                if (amount < 30L) continue;
                // When an AiBrain exists, the partner's score for the deal must reach 50.
                if (aiBrain != null && AiBrain.scoreResourceAction(partner, country, resourceName,
                        false, amount, offer.rank) < 50) continue;
                openContract(state, country, partner, resourceName, false, amount, offer.rank);
                offered -= amount;
                opened++;
            }
            contractsBefore += opened;
        }
        return contractsBefore;
    }

    /**
     * Adds an auto contract only to the first country's list, with buying describing that
     * country's side, and records the mirrored kind on the partner. price is the offer rank.
     */
    public static void openContract(GameState state, CountryState buyer, CountryState partner,
                                    String resource, boolean buying, long amount, int price) {
        CountryState.TradeContract contract = new CountryState.TradeContract(partner.getName(),
                resource, buying, amount, price);
        contract.auto = true;
        buyer.tradeContracts.add(contract);
        buyer.recordAgreement(state, buying ? "contract_buy" : "contract_sell", partner.getName(),
                resource, amount, price, 0, 0L);
        partner.recordAgreement(state, buying ? "contract_sell" : "contract_buy", buyer.getName(),
                resource, amount, price, 0, 0L);
    }

    /**
     * Insertion sort by rank, ascending when cheapFirst and descending otherwise, with equal ranks
     * ordered by partner name. Names must be non-null, which canTradeWith guarantees.
     */
    public static void sortOffers(ArrayList<PartnerOffer> offers, boolean cheapFirst) {
        for (int i = 1; i < offers.size(); i++) {
            PartnerOffer offer = offers.get(i);
            int hole = i;
            while (hole > 0) {
                PartnerOffer current = offers.get(hole - 1);
                if (current.rank != offer.rank) {
                    if (cheapFirst ? current.rank <= offer.rank : current.rank >= offer.rank) break;
                } else if (current.partner.getName().compareTo(offer.partner.getName()) <= 0) break;
                offers.set(hole, offers.get(hole - 1));
                hole--;
            }
            offers.set(hole, offer);
        }
    }

    /**
     * Rejects missing or nameless partners, the country itself, partners that are off the map,
     * controlled countries, and any pair where either side lists the other as an active enemy.
     */
    public static boolean canTradeWith(GameState state, CountryState country, CountryState partner) {
        if (partner == null || partner == country || partner.getName() == null) return false;
        if (!partner.isOnMap()) return false;
        if (state.isControlled(partner.getName())) return false;
        if (partner.activeEnemies != null && partner.activeEnemies.contains(country.getName())) return false;
        if (country.activeEnemies != null && country.activeEnemies.contains(partner.getName())) return false;
        return true;
    }

    /**
     * Looks for a cancelled or lapsed contract with this partner and resource in the last 365
     * days. The partner name must match exactly; the resource match ignores case.
     */
    public static boolean recentlyCancelled(CountryState country, String partnerName, String resource, int today) {
        if (country.agreementHistory == null) return false;
        for (int i = country.agreementHistory.size() - 1; i >= 0; i--) {
            CountryState.AgreementRecord record = country.agreementHistory.get(i);
            if (record == null || today - record.day > 365) continue;
            if (!"contract_cancelled".equals(record.kind) && !"contract_lapsed".equals(record.kind)) continue;
            if (partnerName.equals(record.counterpartyName) && resource.equalsIgnoreCase(record.subject)) return true;
        }
        return false;
    }

    /**
     * Matches by direction, exact partner name and case-insensitive resource. The contract list
     * must already exist.
     */
    public static boolean hasContract(CountryState country, String partnerName, String resource, boolean buying) {
        List<CountryState.TradeContract> contracts = country.tradeContracts;
        for (int i = 0; i < contracts.size(); i++) {
            CountryState.TradeContract contract = contracts.get(i);
            if (contract == null || contract.buying != buying || contract.resource == null) continue;
            if (partnerName.equals(contract.counterpartyName) && contract.resource.equalsIgnoreCase(resource)) return true;
        }
        return false;
    }

    /**
     * runAutoTrade stops opening contracts once this count reaches 30. The contract list must
     * already exist.
     */
    public static int countAutoContracts(CountryState country) {
        int count = 0;
        List<CountryState.TradeContract> contracts = country.tradeContracts;
        for (int i = 0; i < contracts.size(); i++) {
            CountryState.TradeContract contract = contracts.get(i);
            if (contract != null && contract.auto) count++;
        }
        return count;
    }

    /**
     * Adds the yearly net gold income, with negative income counted as zero, to the value of all
     * selling contracts, then scales the sum by the snapped percentage. Example: 40 a day gives
     * 14600, selling contracts worth 5400 bring it to 20000, and the 50 step yields 10000.
     */
    public static long estimateBudget(CountryState country) {
        long dailyIncome = Math.max(0L, country.getLastNetGoldIncome());
        long annualIncome = dailyIncome * 365L;
        long tradeDebt = totalContractValue(country, false, false);
        int percent = nearestBudgetStep(country.tradeAutoBudget);
        return (tradeDebt + annualIncome) * percent / 100L;
    }

    // The names the automation action uses.
    public static int normalizeBudget(int percent) {
        return nearestBudgetStep(percent);
    }

    public static int runAutomation(GameState state, CountryState country, boolean goldEconomy) {
        return runAutoTrade(state, country, goldEconomy);
    }

    /**
     * On a tie the smaller step wins, because only a strictly closer step replaces the current
     * best; so 75 gives 50 and 37 gives 25.
     */
    public static int nearestBudgetStep(int percent) {
        int best = budgetSteps[0];
        for (int i = 0; i < budgetSteps.length; i++) {
            if (Math.abs(budgetSteps[i] - percent) < Math.abs(best - percent)) best = budgetSteps[i];
        }
        return best;
    }

    /**
     * Sums totalAmount times lockedPrice for one direction, optionally counting only auto
     * contracts. Negative prices count as zero, and a missing list gives 0.
     */
    public static long totalContractValue(CountryState country, boolean buying, boolean autoOnly) {
        long total = 0;
        List<CountryState.TradeContract> contracts = country.tradeContracts;
        if (contracts == null) return 0;
        for (int i = 0; i < contracts.size(); i++) {
            CountryState.TradeContract contract = contracts.get(i);
            if (contract == null || contract.buying != buying) continue;
            if (autoOnly && !contract.auto) continue;
            total += contract.totalAmount * Math.max(0, contract.lockedPrice);
        }
        return total;
    }
}
