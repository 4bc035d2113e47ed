package app.cards;

import app.core.Analytics;
import app.core.SpeciesData;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One monster: its species, level and traits. The form it shows (name, types, power, images) is
 * looked up in the pack from species, level, gender, gene, held item, TMs and battle record, and
 * is cached until refresh() or a change of those values.
 */
public class Creature
{
    /** Distance in meters that one egg cycle takes. */
    public static final int stepSize = 250;

    protected String speciesId;
    protected int level;
    protected int levelX;
    protected int gender;
    protected int gene;
    protected int personality;
    protected boolean special;
    protected int eggCycles;
    protected String item;
    protected int wins;
    protected int losses;
    protected boolean lastIsLoss;
    protected String[] tms = new String[2];

    private JSONObject form;
    private MonsterData formData;

    public Creature(String speciesId, int level, int levelX, int gender, int gene, String item, boolean special)
    {
        this(speciesId, level, levelX, gender, gene, item, -1, special, 0);
    }

    public Creature(String speciesId, int level, int levelX, int gender, int gene, String item, int personality, boolean special, int eggCycles)
    {
        this.speciesId = speciesId;
        this.level = level;
        this.levelX = levelX;
        this.gender = gender;
        this.gene = gene;
        this.item = item;
        this.personality = personality;
        this.special = special;
        this.eggCycles = eggCycles;
    }

    /** Reads the keys written by fillMap. */
    public Creature(HashMap map)
    {
        speciesId = (String) map.get("id");
        level = (Integer) map.get("lvl");
        levelX = (Integer) map.get("lvlx");
        gender = (Integer) map.get("gender");
        gene = (Integer) map.get("gene");
        personality = (Integer) map.get("personality");
        special = (Boolean) map.get("special");
        eggCycles = (Integer) map.get("eggCycles");
        item = (String) map.get("item");
        wins = (Integer) map.get("wins");
        losses = (Integer) map.get("losses");
        lastIsLoss = (Boolean) map.get("lastIsLoss");
        tms[0] = (String) map.get("tm1");
        tms[1] = (String) map.get("tm2");
    }

    /** Reads the keys written by Pet.toJson. */
    public Creature(JSONObject j)
    {
        speciesId = j.optString("id", null);
        level = j.optInt("lvl", 1);
        levelX = j.optInt("lvlx", 0);
        gender = j.optInt("gender", 2);
        gene = j.optInt("gene", 0);
        personality = j.optInt("personality", 0);
        special = j.optBoolean("special", false);
        eggCycles = j.optInt("eggCycles", 0);
        item = j.optString("item", null);
        wins = j.optInt("wins", 0);
        losses = j.optInt("losses", 0);
        lastIsLoss = j.optBoolean("lastIsLoss", false);
        tms[0] = j.optString("tm1", null);
        tms[1] = j.optString("tm2", null);
    }

    protected void fillMap(HashMap map)
    {
        map.put("id", speciesId);
        map.put("lvl", level);
        map.put("lvlx", levelX);
        map.put("gender", gender);
        map.put("gene", gene);
        map.put("personality", personality);
        map.put("special", special);
        map.put("eggCycles", eggCycles);
        map.put("item", item);
        map.put("wins", wins);
        map.put("losses", losses);
        map.put("lastIsLoss", lastIsLoss);
        map.put("tm1", tms[0]);
        map.put("tm2", tms[1]);
    }

    /** Looks the form up again, e.g. after the held item, level or species changed. */
    public void refresh()
    {
        form = SpeciesData.findForm(speciesId, level, gender, gene, item, getTms(), getBattleRecord());
        formData = form == null ? null : new MonsterData(form, speciesId);
    }

    private MonsterData data()
    {
        if (formData == null)
            refresh();
        return formData;
    }

    protected void invalidate()
    {
        form = null;
        formData = null;
    }

    public String getSpeciesId()
    {
        return speciesId;
    }

    public String getId()
    {
        return speciesId;
    }

    public int getLevel()
    {
        return level;
    }

    /** Levels earned beyond level 100. */
    public int getLevelX()
    {
        return levelX;
    }

    public int getBonusLevel()
    {
        return levelX;
    }

    /** Level used to compare two fighters: level plus bonus levels. */
    public int getRank()
    {
        return level + levelX;
    }

    /** 0 male, 1 female, anything else none. */
    public int getGender()
    {
        return gender;
    }

    public int getRarity()
    {
        return gender;
    }

    public int getGene()
    {
        return gene;
    }

    public int getForm()
    {
        return gene;
    }

    /** 0 to 5, -1 when none was rolled. */
    public int getPersonality()
    {
        return personality;
    }

    /** The shiny flag. */
    public boolean getSpecial()
    {
        return special;
    }

    public boolean isShiny()
    {
        return special;
    }

    /** Above 0 for an egg, below 0 once hatched, 0 for a creature met outside an egg. */
    public int getEggCycles()
    {
        return eggCycles;
    }

    public boolean isEgg()
    {
        return eggCycles > 0;
    }

    public String getItem()
    {
        return item;
    }

    public String getHeldItem()
    {
        return item;
    }

    public void setHeldItem(String item)
    {
        this.item = item;
        invalidate();
    }

    /** The description of the held item, null without one. */
    public String getHeldItemName()
    {
        return item == null ? null : SpeciesData.getDescription(item);
    }

    public int getWins()
    {
        return wins;
    }

    public int getLosses()
    {
        return losses;
    }

    public boolean isLastLoss()
    {
        return lastIsLoss;
    }

    /** Wins, losses and 1 when the last battle was lost, as the form conditions read them. */
    public int[] getBattleRecord()
    {
        return new int[]{wins, losses, lastIsLoss ? 1 : 0};
    }

    /** The two TM slots, holding type names; either may be null. */
    public String[] getTms()
    {
        return tms;
    }

    public boolean knowsTm(String name)
    {
        return name != null && (name.equalsIgnoreCase(tms[0]) || name.equalsIgnoreCase(tms[1]));
    }

    public String displayName()
    {
        if (isEgg())
            return SpeciesData.eggKeyword;
        MonsterData d = data();
        return d != null ? d.getName() : speciesId;
    }

    public String getName()
    {
        return displayName();
    }

    /** The types of the current form, or null. */
    public String[] getTypeNames()
    {
        MonsterData d = data();
        return d != null ? d.types : null;
    }

    /** The form's types, then the types learned from TMs, which count for less in a fight. */
    public String[][] getTypes()
    {
        String[] own = getTypeNames();
        int learned = (tms[0] != null ? 1 : 0) + (tms[1] != null ? 1 : 0);
        String[] tmTypes = new String[learned];
        int i = 0;
        for (String tm : tms)
            if (tm != null)
                tmTypes[i++] = tm;
        return new String[][]{own != null ? own : new String[0], tmTypes};
    }

    /** The power of the current form, -1 to 4. */
    public int getTier()
    {
        MonsterData d = data();
        return d != null ? d.power : 0;
    }

    public boolean canTransform()
    {
        MonsterData d = data();
        return d != null && d.transforms;
    }

    /** Index of the current form in the species' forms, -1 when unknown. */
    public int getFormIndex()
    {
        data();
        JSONObject species = SpeciesData.getMonster(speciesId);
        JSONArray forms = species == null ? null : species.optJSONArray("forms");
        for (int i = 0; form != null && forms != null && i < forms.length(); i++)
            if (forms.opt(i) == form)
                return i;
        return -1;
    }

    /** Experience needed for the next level, from the species' growth rate. */
    public int getMaxExp()
    {
        JSONObject species = SpeciesData.getMonster(speciesId);
        String growth = species == null ? "mediumfast" : species.optString("growth", "mediumfast");
        return SpeciesData.experienceFor(growth, level, levelX);
    }

    public String getSprite(boolean back)
    {
        if (isEgg())
            return SpeciesData.getEggImage();
        MonsterData d = data();
        return d != null ? d.resolveImage(special, back) : null;
    }

    public String getSprite()
    {
        return getSprite(false);
    }

    public String getImageName()
    {
        return getSprite(false);
    }

    public String getIcon()
    {
        return getSprite(false);
    }

    public String getIconName()
    {
        return getSprite(false);
    }

    /** "+N" for bonus levels, null without any. */
    public String getHpText()
    {
        return levelX > 0 ? "+" + levelX : null;
    }

    private String getCry()
    {
        JSONObject species = SpeciesData.getMonster(speciesId);
        String defaultCry = species == null ? speciesId : species.optString("cry", speciesId);
        MonsterData d = data();
        return d != null ? d.getCryOrDefault(defaultCry) : defaultCry;
    }

    /** Plays the cry on the given channel, as for a creature heard nearby. */
    public void schedule(int channel, float volume)
    {
        Analytics.log(new Analytics.StatEntry(getCry(), channel));
    }

    /** Plays the cry when the creature shows up in a fight. */
    public void showSparkles(int channel, float volume, boolean shiny)
    {
        schedule(channel, volume);
    }
}
