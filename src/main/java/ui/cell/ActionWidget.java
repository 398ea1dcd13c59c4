/*
 * Implements one actor whose behaviour and data type are chosen by mode: in mode 0 data is a tint
 * Color and key an image id drawn scaled to fit the bounds; in mode 1 data is an ArmyPlanPanel and
 * key a plan index used for the tooltip and for selecting that plan; any other mode treats data as
 * a CardTray and key as a card slot. The constructors set the mode, and data must match it or the
 * casts in draw, getText and act fail.
 */
package ui.cell;

import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.MapScreen;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.game.HapticManager;
import app.game.SoundManager;
import app.ui.ArmyPlanPanel;
import app.ui.ArmyPlansBar;
import app.ui.CardData;
import app.ui.CardTray;
import app.ui.Tooltip;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.menus.MainMenu;

/** Painted, thumbnail and action: all in one.*/
public class ActionWidget extends BaseActor {
    public int mode, key;
    public Object data;

    /**
     * Starts interactive, invisible and with zero bounds until the BaseActor setters give it a
     * position and size.
     */
    public ActionWidget(Object data, int k, int mode) {
        super(0, 0, 0, 0, true, false); this.mode = mode;
        this.data = data;
        this.key = k;
    }

    private final void reset() {}

    @Override public void draw(SpriteBatch batch, int dx, int dy) {
        switch(mode) {
            case 0: { if (!visible) return;
                final int px = x + dx, py = y + dy;

                batch.setColor((Color) data);

                Color c = (Color) data;
                boolean whiteish = c.r >= 0.999f && c.g >= 0.999f && c.b >= 0.999f;
                // A pure white tint uses key as the image id directly; any other tint maps the id
                // through ImageManager.resolveMapped first.
                int imgID = whiteish ? key : ImageManager.resolveMapped(key);
                LazyTexture img = ImageManager.getImage(imgID);

                img.ensureLoaded();
                float iw = img.width;
                img.ensureLoaded();
                float ih = img.height;
                if (iw > 0 && ih > 0) {
                    // The smaller ratio keeps the aspect and fits both sides; e.g. a 64x32 widget
                    // and a 128x128 image give scale 0.25 and a 32x32 image.
                    float scale = Math.min(width / iw, height / ih);
                    float finalImageX = iw * scale, finalImageY = ih * scale;
                    // centred inside the widget bounds
                    img.drawAtSize(batch, (int) com.badlogic.gdx.scenes.scene2d.actions.a_2.a(width, finalImageX, 2f, px),
                            (int) com.badlogic.gdx.scenes.scene2d.actions.a_2.a(height, finalImageY, 2f, py),
                            (int) finalImageX, (int) finalImageY);
                }
                batch.setColor(Color.WHITE); break;
            }
            case 1: {break;}
        }
    }
    @Override public String getText() {
        switch(mode) {
            default: return super.getText();
            case 1: {
                StringBuilder builder = new StringBuilder("[H]");
                ArmyPlanPanel panel = (ArmyPlanPanel) data;
                ArmyPlansBar bar = panel.parent;
                int plan = key;
                int value;
                // Only plans 0 to 3 have counts, icons and names; any other key shows -1 with the
                // default icon and an empty name, while describePlan still receives the raw key.
                if (plan >= 0 && plan < 4) {
                    // The bar is refreshed before planCounts is read so the tooltip shows the
                    // current count.
                    bar.update();
                    value = bar.planCounts[plan];
                } else {
                    value = -1;
                }
                return builder.append(Tooltip.valueLine(plan >= 0 && plan < 4 ? bar.planIcons[plan] : UiDraw.defaultIcon, value))
                        .append(plan >= 0 && plan < 4 ? LanguageManager.get(ArmyPlansBar.planNames[plan]) : "")
                        .append("\n").append(ArmyPlansBar.describePlan(plan))
                        .toString();
            }
        }
    }

    @Override public final void act() {
        switch(mode) {
            case 0: {
                return;
            }
            case 1: {
                ArmyPlanPanel panel = (ArmyPlanPanel) data;
                SoundManager.getInstance().play(SoundManager.Sound.BUTTON_CLICK);
                HapticManager.getInstance().vibrate(4);
                if (panel.listener != null)
                    MainMenu.selectArmyPlan(panel.listener.menu, key);
                return;
            }
        }
        CardTray tray = (CardTray) data;
        // Only slots 0 to 2 exist; an out-of-range key, an empty slot or an already active card
        // makes the click do nothing, not even the sound.
        CardTray.CardView card = (key >= 0 && key < 3) ? tray.slotOwners[key] : null;
        if (card == null || card.isActive()) return;
        SoundManager.getInstance().play(SoundManager.Sound.BUTTON_CLICK);
        card.startTime = 0f;
        tray.fireAction(card, false);
        // The map side effects run only when the tray has a listener; a card with an action string
        // is routed by its prefix, otherwise its nameKey is resolved to a province and focused.
        if (tray.listener != null) {
            app.ui.Notice cd = card.notice;
            String cardContext = cd.action;
            if (cardContext != null) {
                MapScreen ms = MapScreen.instance;
                if (ms != null) {
                    if (cardContext.startsWith("course:")) {
                        int cid = -1;
                        // The id follows the seven-character prefix; a non-numeric id leaves -1,
                        // which is still passed to hidePanels.
                        try { cid = Integer.parseInt(cardContext.substring(7)); } catch (NumberFormatException ignored) {}
                        ms.hidePanels(cid);
                    } else if (cardContext.startsWith("formables:")) {
                        String name = cardContext.substring(10);
                        // An empty name after the ten-character prefix is passed on as null.
                        ms.showHint(name.isEmpty() ? null : name);
                    } else if ("land".equals(cardContext)) {
                        ms.startLandIntegration(-1, -1);
                    }
                }
            } else {
                String target = cd.nameKey;
                if (target != null) {
                    MapScreen ms = MapScreen.instance;
                    if (ms != null) {
                        WarManager wm = ms.world;
                        if (wm != null) {
                            int provinceId = wm.findNameId(target);
                            // findNameId gives -1 for an unknown name, and then nothing is
                            // focused.
                            if (provinceId != -1) ms.focusProvince(provinceId);
                        }
                    }
                }
            }
        }
    }

    public ActionWidget(int x, int y, int width, int height, int idx) {
        this(x, y, width, height, idx, Color.WHITE, 0);
    }
    public ActionWidget(int x, int y, int width, int height, int idx, Color imageColor, int imageScale) {
        super(x, y, width, height, false, true);
        mode = 0;
        // A null tint becomes white, which also makes draw use idx without mapping.
        data = imageColor == null? Color.WHITE: imageColor;
        key = idx;
    }
    @Override public int getIndex() {
        // Mode 0 reports its image id; other modes fall back to -1.
        if (mode != 0) return super.getIndex();
        return key;
    }
}
