package app.cards;

import app.core.SpeciesData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dex details of one species from the pack: author, cry, dex icon, dex entries, its first form
 * (data) and the form shown (form).
 */
public class SpeciesInfo
{
    public String authorId;
    public String authorName;
    public String authorLink;
    public String cry;
    public String dexIcon;
    public FormData data;
    public FormData form;
    private JSONArray dexEntries;

    public SpeciesInfo(String key)
    {
        this(key, null);
    }

    /** The form shown is the one a level 1 creature of that gene and gender takes. */
    public SpeciesInfo(String key, int gene, int gender)
    {
        this(key, SpeciesData.getMonsterForm(key, 1, gender, gene, null));
    }

    private SpeciesInfo(String key, JSONObject shown)
    {
        JSONObject species = SpeciesData.getMonster(key);
        if (species == null)
            return;
        authorId = species.optString("authorId", null);
        authorName = species.optString("authorName", null);
        authorLink = species.optString("authorLink", null);
        cry = species.optString("cry", key);
        dexIcon = species.optString("dexIcon", null);
        dexEntries = species.optJSONArray("dexEntries");
        JSONArray forms = species.optJSONArray("forms");
        if (forms == null || forms.length() == 0)
            return;
        data = new FormData(forms.optJSONObject(0), key, 0);
        form = data;
        for (int i = 1; shown != null && i < forms.length(); i++)
            if (forms.opt(i) == shown)
                form = new FormData(shown, key, i);
    }

    /** The dex pages of a form: entry dexEntriesPos, one text or an array of texts. */
    public String[] entriesFor(FormData f)
    {
        Object entry = dexEntries == null || f == null ? null : dexEntries.opt(f.dexEntriesPos);
        if (entry instanceof JSONArray)
        {
            JSONArray pages = (JSONArray) entry;
            String[] texts = new String[pages.length()];
            for (int i = 0; i < texts.length; i++)
                texts[i] = pages.optString(i);
            return texts;
        }
        return entry instanceof String ? new String[]{(String) entry} : null;
    }

    public String getFirstEntry()
    {
        String[] entries = entriesFor(form);
        return entries != null && entries.length > 0 ? entries[0] : null;
    }
}
