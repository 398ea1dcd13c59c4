/*
 * The regime-change panel for one target nation: invest influence in a faction of the player's
 * own government form, or strike. While an attempt runs (mode 1) the outcome arrives as
 * pendingRecord; otherwise showReport tells it on the map.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

import app.editor.MapScreen;
import app.editor.NationInfo;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.EventRecord;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.RegimeChangeAction;

public final class CoupPanel extends TitledPanel {
    public static final Color accentColor = new Color(0.55F, 0.1F, 0.12F, 1.0F);
    /** Influence one investment puts in. */
    public static final int INVEST_POINTS = 10;

    /** A rectangle of the layout (x, y, width, height). */
    public static final class Bounds {
        public int x, y, width, height;

        public void set(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public void clear() {
            set(0, 0, 0, 0);
        }

        public boolean contains(int px, int py) {
            return width > 0 && height > 0 && px >= x && px <= x + width && py >= y && py <= y + height;
        }

        public int centerX() {
            return x + width / 2;
        }

        public int centerY() {
            return y + height / 2;
        }
    }

    public final MapScreen screen;
    /** 0 choosing, 1 an attempt was sent and its result is awaited. */
    public int mode;
    public NationInfo target;
    public EventRecord pendingRecord;

    public CoupPanel(MapScreen screen) {
        super("dip_regime_change");
        this.screen = screen;
    }

    public void open(NationInfo target) {
        this.target = target;
        mode = 0;
        pendingRecord = null;
        children.clear();
        setVisible(true);
    }

    /** The outcome of a regime change, told on the map. */
    public static void showReport(EventRecord record) {
        MapScreen screen = MapScreen.instance;
        if (screen == null || record == null) return;
        // 1 and 2 take the country over, 3 splits it in a civil war, 4 is repelled
        String key = record.outcome == 3 ? "regime_change_civil_war"
                : record.outcome == 1 || record.outcome == 2 ? "regime_change_success" : "regime_change_failed";
        screen.showToast(LanguageManager.format(key, nameOf(record.targetName), nameOf(record.rebelName)));
    }

    /** The name players see for a country's key, or the key itself. */
    private static String nameOf(String name) {
        CountryState c = name != null ? GameState.getInstance().countries.get(name) : null;
        return c != null ? c.getLocalizedName() : name != null ? name : "";
    }

    private String formId() {
        CountryState player = GameState.getInstance().playerCountry;
        GovernmentForm form = player != null && player.currentForm != null ? player.currentForm : GovernmentForm.getDefault();
        return form.name();
    }

    @Override
    public void layoutRows() {
        if (target == null) return;
        addRow(target.getDisplayName(), accentColor, null);
        addRow(LanguageManager.translate("regime_change_invest"), null, new Runnable() {
            @Override
            public void run() {
                screen.sendAction(RegimeChangeAction.invest(GameState.getInstance().localPlayerId, target.name, formId(),
                        INVEST_POINTS));
            }
        });
        addRow(LanguageManager.translate("regime_change_strike"), accentColor, new Runnable() {
            @Override
            public void run() {
                mode = 1;
                screen.sendAction(RegimeChangeAction.strike(GameState.getInstance().localPlayerId, target.name, formId()));
            }
        });
        addRow(LanguageManager.translate("menu_close"), null, new Runnable() {
            @Override
            public void run() {
                setVisible(false);
            }
        });
    }

    @Override
    public void drawContent(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        if (pendingRecord != null) {
            showReport(pendingRecord);
            pendingRecord = null;
            mode = 0;
        }
        super.drawContent(batch);
    }
}
