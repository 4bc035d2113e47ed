package app.cards;

/**
 * The evolution SpeciesData.getEvolution picked for a pet, with what still stands in its way. It
 * can happen now only when no item or TM is missing and it is not locked by an unmet condition
 * such as level, trade, happiness or coins.
 */
public class EvolutionInfo
{
    public final String speciesId;
    public final int gene;
    public final boolean shiny;
    /** The item the pet keeps after evolving, null when it is used up. */
    public final String heldItem;
    public final int coinCost;
    /** The required held item is missing. */
    public final boolean needsItem;
    /** The required TM is not learned yet. */
    public final boolean needsTrade;
    /** A condition other than item and TM is not met. */
    public final boolean locked;
    /** The missing item or TM is in the bag. */
    public final boolean inBag;
    /** The pet holds the TM item it must learn. */
    public final boolean holdingExact;
    private final MonsterData target;

    public EvolutionInfo(MonsterData target, String speciesId, int gene, boolean shiny, String heldItem, int coinCost, boolean needsItem, boolean needsTm, boolean inBag, boolean holdingExact, boolean locked)
    {
        this.target = target;
        this.speciesId = speciesId;
        this.gene = gene;
        this.shiny = shiny;
        this.heldItem = heldItem;
        this.coinCost = coinCost;
        this.needsItem = needsItem;
        this.needsTrade = needsTm;
        this.inBag = inBag;
        this.holdingExact = holdingExact;
        this.locked = locked;
    }

    public boolean isAvailable()
    {
        return !needsItem && !needsTrade && !locked;
    }

    public boolean isPending()
    {
        return locked;
    }

    public boolean isPossible()
    {
        return needsItem || needsTrade;
    }

    public boolean needsItem()
    {
        return needsItem;
    }

    public boolean needsLearning()
    {
        return needsTrade;
    }

    public String getName()
    {
        return target.getName();
    }

    public String getImageName()
    {
        return target.resolveImage(shiny, false);
    }

    /** The types of the form the pet evolves into. */
    public String[] getAffinities()
    {
        return target.types;
    }

    public int getStatus()
    {
        return target.power;
    }
}
