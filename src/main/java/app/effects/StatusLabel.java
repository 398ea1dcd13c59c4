/*
 * Shows a SmoothLong value on a Button as formatted text and briefly tints that text green or red
 * while the timer reports a direction. setTarget binds the button to the shared currentColor
 * instance. update, called each frame, rewrites the text only when the value changes and blends
 * currentColor toward the flash colour for up to 0.55 seconds.
 */
package app.effects;

import app.editor.UiDraw;
import app.util.MathUtil;
import ui.cell.Button;

import com.badlogic.gdx.graphics.Color;

public final class StatusLabel {

	public final SmoothLong	timer = new SmoothLong();
	public Button 				target;
	public final Color 		baseColor = new Color(Color.WHITE);
    
	public final Color currentColor = new Color(Color.WHITE);
    private static final float FLASH_DURATION = 0.55f;
    private static final float FLASH_INTENSITY = 0.80f;
    public static final Color GREEN = new Color(0.29f, 0.62f, 0.29f, 1f);
    public static final Color RED = new Color(0.72f, 0.21f, 0.18f, 1f);
    
    public long lastValue = Long.MIN_VALUE;
    
    public final String prefix = "";
    public final String suffix = "";
    
    public final void setTarget(Button button, Color color) {
        if (target == button) return;
        target = button; if (button == null) return;
        // The button keeps a reference to currentColor itself, so later changes in update recolour
        // it without reassigning textColor.
        if (color != null) baseColor.set(color); currentColor.set(baseColor);
        button.textColor = currentColor;
        // Resetting to Long.MIN_VALUE forces the next update to write the text even if the value
        // is unchanged.
        lastValue = Long.MIN_VALUE;
    }
    
    public final void update() {
        if (target == null) return;
        long val = timer.getValue();
        if (val != lastValue) { lastValue = val; target.setText(prefix + UiDraw.formatNumber(val) + suffix); }
        int dir = timer.direction;
        float flash = 0f;
        if (dir != 0) { 
        		float elapsed = (System.nanoTime() - timer.directionTime) / 1e9f;
	        // Clearing direction after 0.55 seconds ends the flash until timer.direction is set
	        // again.
	        if (elapsed >= FLASH_DURATION) timer.direction = 0; 
	        else flash = FadeEffect.easeInOutParam(elapsed / FLASH_DURATION, 0.18f);
        }
        if (flash <= 0.001f) {
        		if (!currentColor.equals(baseColor)) currentColor.set(baseColor);
        } else { 
	        Color flashTarget = timer.direction >= 0 ? GREEN : RED;
	        // The flash is scaled by 0.8 before each colour channel is blended, and alpha always
	        // comes from baseColor.
	        float b = flash * FLASH_INTENSITY;
	        float r = MathUtil.blend(flashTarget.r, baseColor.r, b, baseColor.r);
	        float g = MathUtil.blend(flashTarget.g, baseColor.g, b, baseColor.g);
	        float bl = MathUtil.blend(flashTarget.b, baseColor.b, b, baseColor.b);
	        currentColor.set(r, g, bl, baseColor.a); 
        }
    }
}
