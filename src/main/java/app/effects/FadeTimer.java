/*
 * Gives per-item fade-in alpha, delaying each item's 0.2 s fade by 0.028 s per index, with items
 * past 14 sharing the 0.392 s delay.
 */
package app.effects;

public final class FadeTimer {
  private static final float FADE_DURATION = 0.20f;
  public long startTime = 0;
  public boolean started = false;
  
  public final float getStaggeredAlpha(int index) {
    if (!started) return 1f;
    
    float stagger = Math.min(index, 14) * 0.028f;
    float elapsed = (System.nanoTime() - startTime) / 1_000_000_000f;
    float t = (elapsed - stagger) / FADE_DURATION;
    if (t <= 0) return 0f;
    return Curves.ease(t);
  }

  /** getStaggeredAlpha under the name the rating list reads a row's progress by. */
  public final float rowProgress(int index) {
    return getStaggeredAlpha(index);
  }
}
