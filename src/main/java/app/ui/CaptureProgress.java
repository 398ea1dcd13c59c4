/*
 * The tiles of the nations a peace conference clears completely (taken whole rather than cut),
 * kept as packed tile keys (x high, y low).
 */
package app.ui;

import java.util.HashSet;

public final class CaptureProgress extends HashSet<Long> {
}
