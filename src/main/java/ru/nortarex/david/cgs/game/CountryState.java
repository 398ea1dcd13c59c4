/*
 * TODO p4
 */
package ru.nortarex.david.cgs.game;

public class CountryState {

    public static class AgreementRecord {
    }

    public static class AidShipment {
    }

    public static class ConqueredRegion {
    }

    public static class ConstructionProject {
    }

    public static class IntegrationJob {
    }

    public static class Loan {
    }

    public static class ProductionStoppage {
    }

    public static class TerritoryLease {
    }

    public static class TradeContract {
    }
}
