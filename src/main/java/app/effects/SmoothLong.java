/*
 * Holds a long target and eases the reported value from the previously shown value to it over 0.38
 * s, with the first setValue snapping; it also records the direction and time of large changes.
 */
package app.effects;

public final class SmoothLong {
  private static final float BLEND_DURATION = 0.38f;
  private static final long MIN_DRAG_DELTA = 25L;
  private static final float MIN_DRAG_FRACTION = 0.04f;
  public long value = 0;
  public long fromValue = 0;
  public long changeTime = 0;
  public boolean initialized = false;
  public long directionTime = 0;
  public int direction = 0;
  
  public final long getValue() {
    if (!initialized) return value;
    
    float elapsed = (System.nanoTime() - changeTime) / 1_000_000_000f;
    if (elapsed >= BLEND_DURATION) return value;
    
    float t = elapsed / BLEND_DURATION;
    t = Curves.ease(t);
    return fromValue + (long) ((value - fromValue) * t);
  }
  
  public final void setValue(long target) {
    if (!initialized) {
      value = target;
      fromValue = target;
      changeTime = System.nanoTime();
      initialized = true;
    } else if (target != value) {
      long current = getValue();
      long delta = target - value;
      long absDelta = Math.abs(delta);
      // A change sets direction only if it is at least 25 and at least 4% of the old value's
      // magnitude: from 1000, going to 1030 (4% is 40) leaves direction as it was.
      long scale = Math.max(Math.abs(value), 1L);
      if (absDelta >= MIN_DRAG_DELTA &&
          absDelta >= scale * MIN_DRAG_FRACTION) {
        direction = delta > 0 ? 1 : -1;
        directionTime = System.nanoTime();
      }
      fromValue = current;
      value = target;
      changeTime = System.nanoTime();
    }
  }
}
