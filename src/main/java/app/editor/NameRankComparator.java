/*
 * Sorts CountryState values using two rank maps keyed by country name; each compared name needs an
 * Integer in both maps because the looked-up values are unboxed.
 */
package app.editor;

import java.util.Comparator;

import ru.nortarex.david.cgs.game.CountryState;

// Orders countries by primary rank, then secondary rank (both descending), then by name
public final class NameRankComparator implements Comparator {
	public final java.util.HashMap primaryRank;
	public final java.util.HashMap secondaryRank;

	public NameRankComparator(java.util.HashMap primaryRank, java.util.HashMap secondaryRank) {
		this.primaryRank = primaryRank;
		this.secondaryRank = secondaryRank;
	}

	@Override
	public final int compare(Object firstObj, Object secondObj) {
		int cmp;
		CountryState first = (CountryState) firstObj;
		String secondName = ((CountryState) secondObj).getName();
		java.util.HashMap primaryMap = this.primaryRank;
		Integer firstPrimaryRank = (Integer) primaryMap.get(first.getName());
		// Arguments are passed second then first, so the higher rank comes first: ranks 5 and 3
		// give Integer.compare(3, 5) = -1, placing the rank-5 country ahead.
		cmp = Integer.compare((Integer) primaryMap.get(secondName), firstPrimaryRank);
		if (cmp == 0) {
			String secondName2 = ((CountryState) secondObj).getName();
			java.util.HashMap secondaryMap = this.secondaryRank;
			Integer firstSecondaryRank = (Integer) secondaryMap.get(first.getName());
			cmp = Integer.compare((Integer) secondaryMap.get(secondName2), firstSecondaryRank);
			if (cmp == 0) {
				// Equal ranks fall back to ascending String order of names, so only identical
				// names compare as equal.
				cmp = first.getName().compareTo(((CountryState) secondObj).getName());
			}
		}
		return cmp;
	}
}
