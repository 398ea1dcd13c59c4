/*
 * TODO p4
 */
package ru.nortarex.david.cgs.game;

public class GameState {

    public static class AnnexPlan {
    }

    public static class CoupPlan {
    }

    public static class PendingAlliance {
    }

    public static class RebelSpawn {
    }
}
