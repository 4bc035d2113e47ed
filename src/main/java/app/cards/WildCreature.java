package app.cards;

/**
 * A member of a region trainer's team. The region simulation levels it up, evolves it and hands
 * it items in place.
 */
public class WildCreature extends Creature
{
    public WildCreature(String speciesId, int level, int levelX, int gender, int gene, String item, boolean special)
    {
        super(speciesId, level, levelX, gender, gene, item, special);
    }

    public void setLevel(int level)
    {
        this.level = level;
        invalidate();
    }

    public void setSpecies(String speciesId)
    {
        this.speciesId = speciesId;
        invalidate();
    }

    public void setGene(int gene)
    {
        this.gene = gene;
        invalidate();
    }

    public void setItem(String item)
    {
        setHeldItem(item);
    }
}
