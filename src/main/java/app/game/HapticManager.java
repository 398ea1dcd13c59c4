/*
 * Throttles and dispatches vibration requests: vibrate turns a numeric type into a fixed duration
 * in milliseconds and hands it to the input handler held in Budget. A request is dropped if the
 * type is 0, if haptics are off in GameSettings, or if less than 300 ms have passed since the last
 * accepted call. The single lazily created instance holds that last timestamp, so the throttle
 * applies across all callers.
 */
package app.game;

import app.core.Budget;
import app.editor.LayoutMath;

import com.badlogic.gdx.backends.android.w_2;

import ru.nortarex.david.cgs.game.GameSettings;

public final class HapticManager {
    
    public static HapticManager instance;
    public long lastVibrateTime = 0;
    private static final long MIN_VIBRATE_DURATION_MS = 300;
    
    /** getInstance under the name the scenario carousel calls it by. */
    public static HapticManager instance() {
        return getInstance();
    }

    public static HapticManager getInstance() {
        if (instance == null) {
            instance = new HapticManager();
        }
        return instance;
    }
    
    public void trigger(int type) {
        vibrate(type);
    }

	public void vibrate(int type) 
	{
        if (type == 0) return;
		
		if (!GameSettings.getInstance().hapticEnabled) return;
        
        long currentTime = System.currentTimeMillis();
        // Example: with the last accepted call at time 1000, a call at 1250 is dropped and one at
        // 1300 or later goes through.
        if (currentTime - lastVibrateTime < MIN_VIBRATE_DURATION_MS) 
		{
            return;
        }
        // The timestamp is stored before the duration lookup and the call, so a request that then
        // fails still blocks others for the next 300 ms.
        lastVibrateTime = currentTime;
        
        try {
            w_2 input = Budget.inputHandler;
            // Each vibration type has its own duration in milliseconds
            int durationMs;
            switch (type) {
                case 1:
                    durationMs = 1000;
                    break;
                case 2:
                    durationMs = 400;
                    break;
                case 3:
                    durationMs = 100;
                    break;
                case 4:
                    durationMs = 30;
                    break;
                case 5:
                    durationMs = 250;
                    break;
                case 6:
                    durationMs = 150;
                    break;
                case 7:
                    durationMs = 200;
                    break;
                case 8:
                    durationMs = 800;
                    break;
                default:
                    throw null;
            }
            input.vibrate(durationMs);
        } catch (Exception e) {
			LayoutMath.logError(e, new StringBuilder("Vibration failed: "), Budget.platformConfig, "HapticManager");
        }
    }
	
}
