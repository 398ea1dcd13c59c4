/*
 * A list whose selected index can be set.
 */
package app.util;

/**
 * Selectable list.
 */
public interface SelectableList {
    void setSelected(int index);
}
