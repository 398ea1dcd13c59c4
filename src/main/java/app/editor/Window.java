/*
 * A map screen window: the alert panel the map screen shows over the map. show lays out the
 * alert's icon, title and wrapped body over two buttons, both MenuButtons of the alert's slide
 * menu: the action (mode 0) opens the alert's link, which is the menu's selected id, and the other
 * only closes. Either one slides the menu out, which hides the panel.
 */
package app.editor;

import app.ui.MenuButton;
import app.ui.Panel;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.menus.SlideMenu;
import ui.cell.BaseActor;
import ui.cell.TextButton;

public class Window extends Panel {
    /** What the alert shows: an icon, an accent colour, a title, a body and one action (a label and the link it opens). */
    public int iconId = -1;
    public Color accent;
    public String title, body, actionLabel, actionLink;
    /** The alert's slide state: the selected id is the action link, and sliding out hides the panel. */
    public final SlideMenu menu = new SlideMenu() {
        @Override
        public void onStateChanged() {
            if (state == State.OUT) {
                Window.this.setVisible(false);
                Navigator.getInstance().alertOpen = false;
            }
        }
    };
    private String wrappedBody = "";

    public void show(int iconId, Color accent, String title, String body, String actionLabel, String actionLink) {
        this.iconId = iconId;
        this.accent = accent;
        this.title = title;
        this.body = body;
        this.actionLabel = actionLabel;
        this.actionLink = actionLink;
        menu.selectedId = actionLink;
        menu.listener = this;
        menu.state = SlideMenu.State.SHOWN;
        menu.stateTime = 0.0F;
        layout();
        setVisible(true);
    }

    /** Sizes the panel to its text, centred near the top, with the action and close buttons at the bottom. */
    private void layout() {
        int pad = UiDraw.dp(12), icon = UiDraw.dp(32), rowH = UiDraw.dp(44);
        width = Math.min(UiDraw.dp(420), UiDraw.designWidth - pad * 2);
        wrappedBody = UiDraw.wrapText(UiDraw.bodyFont, body, width - pad * 2);
        int lines = wrappedBody.isEmpty() ? 0 : wrappedBody.split("\n", -1).length;
        height = pad * 4 + icon + lines * UiDraw.lineHeight(UiDraw.bodyFont) + rowH;
        x = (UiDraw.designWidth - width) / 2;
        y = UiDraw.dp(72);
        children.clear();
        int buttonW = (width - pad * 3) / 2, buttonY = y + height - pad - rowH;
        final MenuButton action = new MenuButton(0, menu), close = new MenuButton(1, menu);
        if (actionLink != null) {
            children.add(new TextButton(x + pad, buttonY, buttonW, rowH, actionLabel,
                    accent != null ? accent : UiDraw.buttonColor, Color.WHITE, action::act));
        }
        children.add(new TextButton(x + pad * 2 + buttonW, buttonY, buttonW, rowH,
                LanguageManager.translate("menu_close"), UiDraw.buttonColor, Color.WHITE, close::act));
    }

    @Override
    public void drawContent(SpriteBatch batch) {
        int pad = UiDraw.dp(12), icon = UiDraw.dp(32);
        UiDraw.drawPanel(batch, x, y, width, height);
        if (accent != null) UiDraw.fillRect(batch, x, y, width, UiDraw.dp(4), accent);
        if (iconId >= 0) UiDraw.drawSprite(batch, iconId, x + pad, y + pad, icon, icon, accent, null, 0);
        UiDraw.drawText(batch, UiDraw.titleFont, title, x + pad * 2 + icon, y + pad + icon / 4, UiDraw.titleColor);
        UiDraw.drawText(batch, UiDraw.bodyFont, wrappedBody, x + pad, y + pad * 2 + icon, UiDraw.textColor);
        for (BaseActor child : children) {
            if (child != null && child.visible) child.draw(batch, 0, 0);
        }
    }
}
