package app.cards;

/**
 * One species' collection record: whether it was seen and obtained, and how many were caught,
 * gifted, hatched, received, evolved, traded away and released, with the wins they scored.
 */
public class CollectionStats
{
    public boolean seen;
    public boolean obtained;
    public int caught;
    public int gifted;
    public int hatched;
    public int tradedIn;
    public int evolved;
    public int traded;
    public int released;
    public int wins;
    public int specialCount;
}
