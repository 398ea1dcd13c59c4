/*
 * Adds a selected tag to a list the editor owns, refreshing the editor only when the tag is new.
 */
package app.editor;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends the picked name to its list unless already present and refreshes
 * the editor.
 */
public final class UniqueListAdder implements EventEditor.SelectionListener {

    public final EventEditor owner;
    public final ArrayList list;

    public UniqueListAdder(EventEditor owner, ArrayList list){
        this.owner =owner;
        this.list =list;
    }

    @Override
    public void onSelected(String tag) {
        List list = this.list;
        // contains compares by equals, so a repeated tag changes nothing and triggers no refresh.
        if (!list.contains(tag)) {
            list.add(tag);
            owner.refreshList();
        }
    }

}
