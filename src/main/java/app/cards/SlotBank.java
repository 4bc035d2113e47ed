/*
 * Holds the slots of one generated table: eight primary and five secondary Slot references. Each
 * Slot carries two texts, a title, a key, and one or eight rows of Creature arrays filled through
 * setEntryRow.
 */
package app.cards;

import app.core.SpeciesData;

public class SlotBank
{
	public static class Slot
	{
		public Creature[][] entries;
		public String primaryText;
		public String secondaryText;
		public String title;
		public String key;
		public Slot(String key, boolean singleRow)
		{
			primaryText = null;
			secondaryText = null;
			this.key = key;
			// Rows stay null until setEntryRow fills them; the index must be 0 for a single-row
			// slot and 0–7 otherwise.
			entries = new Creature[singleRow ? 1 : 8][];
		}
		public void copyTexts(SpeciesData.Badge variant)
		{
			primaryText = variant.name;
			secondaryText = variant.icon;
		}
		public void setTitle(String title)
		{
			this.title = title;
		}
		public void setEntryRow(int index, Creature[] group)
		{
			entries[index] = group;
		}
	}

	public Slot[] primarySlots;
	public Slot[] secondarySlots;

	public SlotBank()
	{
		primarySlots = new Slot[8];
		secondarySlots = new Slot[5];
	}
	public void setSecondarySlot(int index, Slot slot)
	{
		secondarySlots[index] = slot;
	}
	public void setPrimarySlot(int index, Slot slot)
	{
		primarySlots[index] = slot;
	}
	/**
	 * setPrimarySlot must have filled this index first, since an empty entry is null.
	 */
	public int getSlotTag(int index)
	{
		return SpeciesData.getColor(primarySlots[index].key);
	}
}
