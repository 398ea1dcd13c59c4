/*
 * Holds a titled list of items; the constructor stores the given list reference and title
 * directly, without checks.
 */
package app.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import app.editor.InputAdapterImpl;

public final class Group {
    public static final int NONE;

    public final String title;
    public final List<InputAdapterImpl> items;

    static {
        NONE = 0;
        Collections.unmodifiableList(new ArrayList<>());
    }

    public Group(List items, String title) {
        this.title = title;
        this.items = items;
    }
}
