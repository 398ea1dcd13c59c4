/*
 * The diplomacy panel's toggle and selector slots (field types; the panel reads nothing from them).
 */
package app.editor;

public final class PanelWidgets {

    private PanelWidgets() {
    }

    public static final class Toggle {
    }

    public static final class Selector {
    }
}
