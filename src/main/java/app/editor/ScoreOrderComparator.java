/*
 * Compares LandIntegrationScreen.RegionInfo values for sorting; both arguments are cast, so any
 * other element type throws ClassCastException.
 */
package app.editor;

import java.util.Comparator;

import app.ui.LandIntegrationScreen;

// Orders regions by rate, then free slots, then total slots, all descending
public final class ScoreOrderComparator implements Comparator {

	public ScoreOrderComparator() {
	}

	@Override
	public final int compare(Object firstObj, Object secondObj) {
		int cmp;
		LandIntegrationScreen.RegionInfo firstInfo = (LandIntegrationScreen.RegionInfo) firstObj;
		// Subtracting first from second puts larger values first: rates 40 and 70 give 70 - 40 =
		// 30, so the 70 region sorts ahead.
		cmp = ((LandIntegrationScreen.RegionInfo) secondObj).ratePercent - firstInfo.ratePercent;
		if (cmp == 0) {
			cmp = ((LandIntegrationScreen.RegionInfo) secondObj).freeSlots() - firstInfo.freeSlots();
			if (cmp == 0) {
				cmp = ((LandIntegrationScreen.RegionInfo) secondObj).totalSlots - firstInfo.totalSlots;
			}
		}
		return cmp;
	}
}
