/*
 * Holds one card's identity, up to three titles with their ids and grades, an image name, an
 * optional team list and battle stats, and converts the card to and from a HashMap. toMap and the
 * HashMap constructor use the same keys, so a map written by one can rebuild the other. Team
 * entries become an array of Pet maps and are rebuilt as Pets. The stats from setStats and the
 * trade, win, draw and loss counters are not written to the map, so a rebuilt card has them at
 * zero.
 */
package app.cards;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CardData
{
    /**
     * The team list is stored by reference. okForBattle starts true here, while the map
     * constructor gives false when the key is missing.
     */
    public CardData(String name, String uid, String cardId, int maxLevel, String title, String titleId, int titleGrade, String title2, String titleId2, int titleGrade2, String title3, String titleId3, int titleGrade3, String cardImage, List cardTeam)
    {
        this.name = name;
        this.uid = uid;
        this.cardId = cardId;
        this.maxLevel = maxLevel;
        this.title = title;
        this.titleId = titleId;
        this.titleGrade = titleGrade;
        this.title2 = title2;
        this.titleId2 = titleId2;
        this.titleGrade2 = titleGrade2;
        this.title3 = title3;
        this.titleId3 = titleId3;
        this.titleGrade3 = titleGrade3;
        this.cardImage = cardImage;
        this.cards = cardTeam;
        this.okForBattle = true;
    }

    /**
     * Stats are set separately from construction, and nothing in this class derives them.
     */
    public void setStats(int attack, int defense, int speed, int health, int energy, long experience)
    {
        this.attack = attack;
        this.defense = defense;
        this.speed = speed;
        this.health = health;
        this.energy = energy;
        this.experience = experience;
    }

    public HashMap toMap()
    {
        HashMap map = new HashMap();
        map.put("name", name);
        map.put("uid", uid);
        map.put("id", cardId);
        map.put("maxLevel", maxLevel);
        map.put("title", title);
        map.put("titleid", titleId);
        map.put("titlegrade", titleGrade);
        map.put("title2", title2);
        map.put("titleid2", titleId2);
        map.put("titlegrade2", titleGrade2);
        map.put("title3", title3);
        map.put("titleid3", titleId3);
        map.put("titlegrade3", titleGrade3);
        map.put("cardImage", cardImage);

        // A null team writes no "cardTeam" key. Every element must be a Pet, or the cast throws
        // ClassCastException.
        if(cards != null)
        {
            // For example, a team of three Pets gives a three-element array holding their maps, in
            // list order.
            HashMap[] maps = new HashMap[cards.size()];
            for (int i = 0; i < cards.size(); i++)
                maps[i] = ((Pet) cards.get(i)).toMap();

            map.put("cardTeam", maps);
        }

        map.put("okForBattle", okForBattle);

        return map;
    }

    /**
     * Every int key must be present and hold an Integer, because the (int) cast unboxes the value
     * and a missing key throws NullPointerException.
     */
    public CardData(HashMap map)
    {
        name = (String) map.get("name");
        uid = (String) map.get("uid");
        cardId = (String) map.get("id");
        maxLevel = (int) map.get("maxLevel");
        title = (String) map.get("title");
        titleId = (String) map.get("titleid");
        titleGrade = (int) map.get("titlegrade");
        title2 = (String) map.get("title2");
        titleId2 = (String) map.get("titleid2");
        titleGrade2 = (int) map.get("titlegrade2");
        title3 = (String) map.get("title3");
        titleId3 = (String) map.get("titleid3");
        titleGrade3 = (int) map.get("titlegrade3");
        cardImage = (String) map.get("cardImage");

        // Without "cardTeam" the cards field stays null, which matches a card saved with a null
        // team.
        if(map.containsKey("cardTeam"))
        {
            HashMap[] maps = (HashMap[]) map.get("cardTeam");
            List<Pet> list = new ArrayList<>();
            for (int i = 0; i < maps.length; i++)
                list.add(new Pet(maps[i]));

            cards = list;
        }

        // A map without "okForBattle" reads as false, not as the true that the other constructor
        // sets.
        okForBattle = (Boolean) (map.containsKey("okForBattle") ? (Serializable) map.get("okForBattle") : Boolean.FALSE);
    }

    public String name;
    public String uid;
    public String cardId;
    public int maxLevel;
    public String title;
    public String titleId;
    public int titleGrade;
    public String title2;
    public String titleId2;
    public int titleGrade2;
    public String title3;
    public String titleId3;
    public int titleGrade3;
    public String cardImage;
    /**
     * Raw list. toMap casts each element to Pet.
     */
    public List cards;
    public int attack;
    public int defense;
    public int speed;
    public int health;
    public int energy;
    public long experience;
    public boolean okForBattle;
    /** Trades and battle results against this trainer, kept with the record of other trainers. */
    public int trades;
    public int wins;
    public int draws;
    public int losses;
}
