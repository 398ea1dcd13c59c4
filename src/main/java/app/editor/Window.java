/*
 * A map screen window: a panel the map screen shows over the map (its alert panel).
 */
package app.editor;

import app.ui.Panel;
import com.badlogic.gdx.graphics.Color;

public class Window extends Panel {
    /** What the alert shows: an icon, an accent colour, a title, a body and one action (a label and the link it opens). */
    public int iconId = -1;
    public Color accent;
    public String title, body, actionLabel, actionLink;

    public void show(int iconId, Color accent, String title, String body, String actionLabel, String actionLink) {
        this.iconId = iconId;
        this.accent = accent;
        this.title = title;
        this.body = body;
        this.actionLabel = actionLabel;
        this.actionLink = actionLink;
        setVisible(true);
    }
}
