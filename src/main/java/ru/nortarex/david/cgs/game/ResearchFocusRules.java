/*
 * Whether research focus can be set: it is switched off in sandbox games.
 */
package ru.nortarex.david.cgs.game;

public final class ResearchFocusRules {

    private static final ResearchFocusRules INSTANCE = new ResearchFocusRules();

    public static ResearchFocusRules get() { return INSTANCE; }

    public boolean isDisabled() {
        GameState gs = GameState.current;
        return gs != null && gs.sandboxEnabled;
    }
}
