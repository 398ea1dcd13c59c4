/*
 * Eases a 2D position toward its latest target over 0.2 s; the first setTarget snaps without
 * animating.
 */
package app.effects;

public final class SmoothPoint {
  private static final float BLEND_DURATION = 0.20f;
  public float fromX, fromY;
  public float targetX, targetY;
  public long changeTime;
  public boolean initialized;
  
  public final float getSmoothX() {
    if (!initialized) return targetX;
    float elapsed = (System.nanoTime() - changeTime) / 1_000_000_000f;
    float t = Curves.clamp01(elapsed / BLEND_DURATION);
    if (t >= 1f) return targetX;
    t = Curves.ease(t);
    return fromX + (targetX - fromX) * t;
  }
  
  public final float getSmoothY() {
    if (!initialized) return targetY;
    float elapsed = (System.nanoTime() - changeTime) / 1_000_000_000f;
    float t = Curves.clamp01(elapsed / BLEND_DURATION);
    if (t >= 1f) return targetY;
    t = Curves.ease(t);
    return fromY + (targetY - fromY) * t;
  }
  
  public final void setTarget(float x, float y) {
    if (!initialized) {
      targetX = x; fromX = x;
      targetY = y; fromY = y;
      changeTime = System.nanoTime();
      initialized = true;
      return;
    }
    // Repeating the current target is ignored so the blend isn't restarted; otherwise the blend
    // restarts from the position shown right now, which must be read before the target fields are
    // overwritten.
    if (x == targetX && y == targetY) return;
    fromX = getSmoothX();
    fromY = getSmoothY();
    targetX = x;
    targetY = y;
    changeTime = System.nanoTime();
  }

  // The tab indicator keeps an x and a width in the two coordinates.
  public final void animateTo(float x, float width) {
    setTarget(x, width);
  }

  public final float currentX() {
    return getSmoothX();
  }

  public final float currentWidth() {
    return getSmoothY();
  }
}
