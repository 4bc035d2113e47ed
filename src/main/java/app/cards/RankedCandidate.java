/*
 * Wraps a RatingPair as a sortable candidate. The constructor turns the flagged slots of a value
 * array into a list of Rank entries sorted by value. It derives a name and a SlotBank from seeds
 * built from the pair. When a base pair is given, it sets a sortKey: -1 for the same pair, or the
 * base's distance when the base ranks the pair. compareWith then orders candidates by that key,
 * then by rank count, then by their lowest rank value.
 */
package app.cards;

import app.core.BaitManager;
import app.core.GridMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RankedCandidate implements Comparable
{
	public static class Rank implements Comparable
	{
		public int index;
		public Long value;
		public Rank(int index, Long value)
		{
			this.index = index;
			this.value = value;
		}
		/**
		 * A null value on this side returns 0 against another null value and -1 otherwise, so null
		 * values sort first.
		 */
		public int compareValue(Rank other)
		{
			if (value == null)
				return other.value == null ? 0 : -1;
			else if (other.value == null)
				return 1;
			else
				return value.compareTo(other.value);
		}
		@Override
		public int compareTo(Object obj)
		{
			return compareValue((Rank) obj);
		}
	}

	public RatingPair source;
	public Long sortKey;
	public int matchIndex;
	public String generatedName;
	public SlotBank groups;
	private boolean[] flags;
	private Long[] values;
	public List extras;
	public List ranks;

	/**
	 * flags and values are read at the same index, so values must be at least as long as flags;
	 * only indices whose flag is set become Rank entries.
	 */
	public RankedCandidate(RatingPair pair, boolean[] flags, Long[] values, List extras, RatingPair base)
	{
		this.sortKey = null;
		this.matchIndex = -1;
		source = pair;
		this.flags = flags;
		this.values = values;
		this.extras = extras;
		ranks = new ArrayList();
		for (int index = 0; index < this.flags.length; index++)
			if (this.flags[index])
				ranks.add(new Rank(index, this.values[index]));
		// After this sort, ranks.get(0) holds the smallest value, or a null one if any exists,
		// which is the entry compareWith compares.
		Collections.sort(ranks);

		// The name and the species table come from two seedFor calls with identical arguments, so
		// both follow from the pair's first, second and kind.
		generatedName = RegionNameGenerator.generateName(GridMath.seedFor(source.first, source.second, source.kind, 0));
		groups = BaitManager.generateSpeciesTable(GridMath.seedFor(source.first, source.second, source.kind, 0));

		// With base null, sortKey stays null and matchIndex stays -1. Otherwise matchIndex takes
		// base.rank's result even when it is negative, and sortKey stays null in that case. A pair
		// the base counts as the same one gets -1, so it sorts ahead of any larger distance.
		if (base != null)
		{
			if (base.isSameAs(pair))
				sortKey = -01L;
			else if ((matchIndex = base.rank(pair)) >= 0)
				sortKey = base.distanceTo(pair);
		}
	}
	/**
	 * Order: non-null sortKey before null, then ascending key, then more ranks first, then the
	 * smaller first rank. Two candidates with no ranks compare equal.
	 */
	public int compareWith(RankedCandidate other)
	{
		Long local = sortKey;
		Long remote = other.sortKey;
		if (local != null && remote == null)
			return -1;
		else if (local == null && remote != null)
			return 1;
		else if (local != null && remote != null)
		{
			int result = local.compareTo(remote);
			if (result != 0)
				return result;
		}
		int localCount = ranks.size();
		int remoteCount = other.ranks.size();
		if (localCount > remoteCount)
			return -1;
		else if (localCount < remoteCount)
			return 1;
		else if (localCount == 0)
			return 0;
		else
			return ((Rank) ranks.get(0)).compareValue((Rank) other.ranks.get(0));
	}
	@Override
	public int compareTo(Object obj)
	{
		return compareWith((RankedCandidate) obj);
	}
}
