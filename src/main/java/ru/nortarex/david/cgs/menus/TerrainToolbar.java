/*
 * The terrain tools column on the left edge: buttons stacked from the middle of the screen, one
 * per tool; the toggles flip buildings and brush mode, the others become the selected tool.
 */
package ru.nortarex.david.cgs.menus;

import java.util.ArrayList;
import java.util.Arrays;

import app.editor.UiDraw;

public final class TerrainToolbar {
    public enum Tool {
        TOGGLE_BUILDINGS, BRUSH_MODE
    }

    public boolean shown;
    public boolean showBuildings = true;
    public boolean brushMode;
    public Tool selectedTool;
    public int left = UiDraw.dp(8);
    public int width = UiDraw.dp(64);
    public int buttonSize = UiDraw.dp(48);
    public int padding = UiDraw.dp(8);
    public int spacing = UiDraw.dp(6);

    public static ArrayList<Tool> tools() {
        return new ArrayList<>(Arrays.asList(Tool.values()));
    }

    /** True when the point is on the column. */
    public boolean contains(int x, int y) {
        int n = Tool.values().length;
        int height = n * buttonSize + (n - 1) * spacing + padding * 2;
        int top = UiDraw.height / 2 - height / 2;
        return shown && x >= left && x <= left + width && y >= top && y <= top + height;
    }
}
