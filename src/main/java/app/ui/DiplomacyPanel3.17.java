/*
 * Holds the diplomacy HUD panel's selection state and slider settings. Each setter turns (first
 * minus second) divided by third argument into a percentage, clamps it to 0..100 and snaps it to a
 * multiple of 5 before storing it; most also report a tutorial click event. onScroll shifts the
 * child widgets by the clamped scroll change, and isSelected checks the chosen nation against
 * selectedId.
 */
package app.ui;

import app.core.AppSupport;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.TutorialManager;
import ui.cell.TextButton;

public final class DiplomacyPanel3 extends HudBase {

    public NationInfo selectedNation;
    public CountryState country;
    public int selectedId = -1;

    public boolean compact = false;

    public int taxRate = 50;

    public int artilleryLimit = 0;

    public int scienceRate = 20;

    public int maxIconHeight = 50;

    public int barWidth = 50;

    public int helperBandPx = 0;

    public int value = 0;

    public int armor = 0;

    public int hoverIndex = 0;
    public int dealX = 0;

    public int animStep = 0;

    public int dealWidth = 0;

    public float scrollOffset = 0.0f;
    public float maxScroll = 0.0f;
    public float scrollVelocity = 0.0f;
    public String tooltipText2 = null;
    public Color accentColor = UiDraw.defaultColor;

    public final TextButton espionageButton;
    public final TextButton callAlliesButton;
    public final TextButton btnOk;

    public final void setMilitary(int minus, final int plus, final int multiply) {
        // Example: minus 70, plus 10, multiply 200 gives 30; a ratio of 0.37 gives 37, then 7.4
        // rounds to 7, so 35. The division is in float, so a zero multiply does not throw:
        // infinity casts to the int maximum and is clamped to 100, and NaN casts to 0.
        maxIconHeight = Math.round(Math.max(0, Math.min(100, (int) ((float) (minus - plus) / multiply * 100f)))
                / 5.0f) * 5;
        TutorialManager.getInstance().onClickEvent("dip_mil_spending", Analytics.EventCategory.CLICK_UI);
    }

    public final void setPolice(int minus, int plus, int multiply) {
        int rawProgress = Math.max(0, Math.min(100, (int) ((float) (minus - plus) / multiply * 100f)));
        barWidth = Math.round(rawProgress / 5.0f) * 5;
    }

    @Override
    public final boolean onScroll(final float amountY) {
        // Returning false leaves the scroll for other handlers when the panel is hidden, compact
        // or has nothing to scroll.
        if (!visible || compact || maxScroll <= 0f) return false;
        // convert the pointer position from screen pixels to virtual UI units
        final float sx = (float) AppSupport.graphics.getWidth()  / UiDraw.virtualWidth;
        final float sy = (float) AppSupport.graphics.getHeight() / UiDraw.virtualHeight;
        final int mx = (int)( AppSupport.inputHandler.getX() / sx);
        final int my = (int)( AppSupport.inputHandler.getY() / sy);
        // The bounds are inclusive, and a pointer outside the panel does not consume the event.
        if (mx < x || mx > x + getWidth() || my < y || my > y + getHeight()) return false;
        final float prev = scrollOffset;
        // Each unit of amountY moves the content by 120 units.
        scrollOffset = MathUtil.clamp(scrollOffset + amountY * 120.0f, 0f, maxScroll);
        // Children move by the change the clamp allowed, not the raw request. With offset 100, max
        // 150 and amountY 1, applied is 50.
        final float applied = scrollOffset - prev;
        if (applied != 0f) {
            moveChildren(0, (int)(-applied));
        }
        scrollVelocity = 0f;
        return true;
    }

    public final boolean isSelected() {
        // The nation's id must still equal selectedId and a country must be set.
        if (selectedNation == null || selectedId == -1 || selectedNation.id != selectedId || country == null) return false;
        return InstitutionRules.isTrackedCountry(country);
    }

    public final void setTaxOrConsumption(int minus, int plus, int multiply, boolean isTax) {
        // slider position as a percentage, snapped to steps of 5
        int rawProgress = Math.max(0, Math.min(100, (int) ((float) (minus - plus) / multiply * 100f)));
        // This local shadows the field value, so the field keeps its old number.
        int value = Math.round(rawProgress / 5.0f) * 5;
        Analytics.EventCategory category = Analytics.EventCategory.CLICK_UI;
        if (isTax) {
            this.taxRate = value;
            TutorialManager.getInstance().onClickEvent("dip_tax", category);
        } else {
            this.artilleryLimit = value;
            TutorialManager.getInstance().onClickEvent("dip_cons", category);
        }
    }

    public final void setScience(final int value, final int minus, final int plus) {
        // Here the span is divided by the third argument, plus, not by the first.
        final int rawProgress = Math.max(0, Math.min(100, (int) ((float) (value - minus) / plus * 100f)));
        scienceRate = Math.round(rawProgress / 5.0f) * 5;
        TutorialManager.getInstance().onClickEvent("dip_science", Analytics.EventCategory.CLICK_UI);
    }
}
