/*
 * Stateless column arithmetic: equal column widths after the gaps.
 */
package app.editor;

/**
 * Column widths.
 */
public final class ColumnMath {

    private ColumnMath() {
    }

    public static int columnWidth(int n, int k, int gap, int total, int count) { return (total - (n - k) * gap) / count; }
    public static int evenWidth(int gap, int gaps, int total, int count) { return (total - gap * gaps) / count; }
}
