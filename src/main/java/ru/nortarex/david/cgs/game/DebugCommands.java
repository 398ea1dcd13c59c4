/*
 * The debug console's command side: runs a typed command through the game's console, tells which
 * commands it can run, and gives the autocompletion its inputs (the target typed so far and the
 * nations on the map).
 */
package ru.nortarex.david.cgs.game;

import app.editor.NationInfo;

import java.util.ArrayList;

public final class DebugCommands {

    public static String execute(String command) {
        return DebugConsole.execute(command);
    }

    public static boolean isExecutableCommand(String command) {
        return DebugConsole.isExecutableCommand(command);
    }

    /** The words after the command joined by spaces, or null when only the command was typed. */
    public static String joinTarget(String[] tokens) {
        if (tokens == null || tokens.length < 2) return null;
        StringBuilder sb = new StringBuilder(tokens[1]);
        for (int i = 2; i < tokens.length; i++) sb.append(' ').append(tokens[i]);
        return sb.toString();
    }

    /** Every nation on the current map. */
    public static ArrayList<NationInfo> listNations() {
        GameState gs = GameState.current;
        ArrayList<NationInfo> out = new ArrayList<>();
        if (gs != null && gs.warManager != null) out.addAll(gs.warManager.playersByColor.values());
        return out;
    }
}
