/*
 * Parses one species entry from a JSON object and answers questions about it: its display name,
 * types, the gender and gene taken from its conditions, its cry, and which image to show. A simple
 * parse reads only the names. Images come either from a baseImages array, passed to
 * SpeciesData.buildImageName, or from separate image or icon name fields. resolveImage falls back
 * through variants until ImageLoader reports an existing image. Name styling and generated small
 * images depend on global settings read at each call (a GameData option and
 * SpeciesData.autoShinies), so results can change between calls.
 */
package app.cards;

import app.core.Analytics;
import app.core.ImageLoader;
import app.core.SpeciesData;
import app.bait.GameData;

import android.util.Pair;

import com.galleto.gms.activities.OptionsActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonsterData
{
    public MonsterData(JSONObject jsonObj, String l)
    {
        this(jsonObj, l, false);
    }

    /**
     * Any exception, such as a missing "name" or "power", is printed and swallowed. Fields read
     * before the failure stay set and the rest keep their defaults.
     */
    public MonsterData(JSONObject jsonObj, String l, boolean simple)
    {
        try
        {
            language = l;
            name = jsonObj.getString("name");
            fullName = jsonObj.optString("fullName", null);

            if (!simple)
            {
                power = jsonObj.getInt("power");
                transforms = jsonObj.optBoolean("transforms");
                types = parseTypes(jsonObj);

                // The literal text "null", in any case, is treated as absent, just like a real
                // JSON null.
                typeAttack = jsonObj.optString("typeatk", null);
                if (typeAttack != null && typeAttack.equalsIgnoreCase("null"))
                    typeAttack = null;
                baseImages = jsonObj.optJSONArray("baseImages");
                // The separate image fields are read only when there is no baseImages array.
                // "image..." keys win over "icon...", and for back images the short key is tried
                // before the long one.
                if (baseImages == null)
                {
                    if (jsonObj.has("image"))
                    {
                        image = jsonObj.getString("image");
                        imageSmall = jsonObj.optString("imageS", null);
                        imageBack = jsonObj.optString("imageB", jsonObj.optString("imageBack", null));
                        imageSmallBack = jsonObj.optString("imageSB", jsonObj.optString("imageBackS", null));
                    }
                    else
                    {
                        // getString throws when neither "image" nor "icon" exists, which ends the
                        // parse through the catch and leaves the later fields unset.
                        image = jsonObj.getString("icon");
                        imageSmall = jsonObj.optString("iconS", null);
                        imageBack = jsonObj.optString("iconB", jsonObj.optString("iconBack", null));
                        imageSmallBack = jsonObj.optString("iconSB", jsonObj.optString("iconBackS", null));
                    }
                }
                baseImagesSmall = jsonObj.optJSONArray("baseImagesS");

                cry = jsonObj.optString("cry", null);
                attribute = jsonObj.optString("attribute", null);

                // Kept as a raw Object and turned into a list of JSON objects by
                // SpeciesData.toObjectList each time it is needed.
                conditions = jsonObj.has("conditions") ? jsonObj.get("conditions") : null;

                dexEntriesPos = jsonObj.optInt("dexEntriesPos");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the gender shared by the conditions, or -1 when there are no conditions or they
     * disagree. A condition without a gender reads as -1. Before any gender is found it is simply
     * replaced, but afterwards it counts as a disagreement. So genders [-1, 1] give 1, while [1,
     * -1] give -1, and so do [1, 0].
     */
    public int getGender()
    {
        if (conditions != null)
        {
            int gender;
            int conditionGender = -1;

            for (JSONObject cond : (List<JSONObject>) SpeciesData.toObjectList(conditions))
            {
                gender = cond.optInt("gender", -1);

                if (conditionGender < 0)
                    conditionGender = gender;
                else if (conditionGender != gender)
                    return -1;
            }

            return conditionGender;
        }

        return -1;
    }

    /**
     * The first condition that has a "gene" key decides the result. With no conditions, or no gene
     * in any of them, the result is 0.
     */
    public int getGene()
    {
        if (conditions != null)
        {
            for (JSONObject cond : (List<JSONObject>) SpeciesData.toObjectList(conditions))
            {
                if (cond.has("gene"))
                    return cond.optInt("gene", 0);
            }
        }

        return 0;
    }

    public String getCryOrDefault(String defaultCry)
    {
        // The stored cry is returned only when Analytics.exists accepts it, so a null or
        // unaccepted cry gives the caller's default.
        if (cry != null && Analytics.exists(cry))
            return cry;
        else
            return defaultCry;
    }

    /**
     * A missing small image is generated from the full-size name, but only while
     * SpeciesData.autoShinies is on.
     */
    private String loadImage(boolean small, boolean isBack)
    {
        String imageName = SpeciesData.buildImageName(baseImages, baseImagesSmall, small, isBack);
        // The generated name is built from the full-size name for the same side, not from the
        // missing small one.
        if ((small && SpeciesData.autoShinies && !ImageLoader.hasImage(imageName)))
            return ImageLoader.createAutoImage(SpeciesData.buildImageName(baseImages, baseImagesSmall, false, isBack), language);
        else
            return imageName;
    }

    /**
     * Generated small variants are stored back into their fields on first request, so later calls
     * reuse them. Full-size images are never generated.
     */
    private String loadAltImage(boolean small, boolean isBack)
    {
        if (small && isBack)
        {
            if (imageSmallBack == null && SpeciesData.autoShinies && imageBack != null)
                imageSmallBack = ImageLoader.createAutoImage(imageBack, language);
            return imageSmallBack;
        }
        else if (small)
        {
            if (imageSmall == null && SpeciesData.autoShinies && image != null)
                imageSmall = ImageLoader.createAutoImage(image, language);
            return imageSmall;
        }
        else
        {
            if (isBack)
                return imageBack;
            else
                return image;
        }
    }

    public String resolveImage(boolean small, boolean isBack)
    {
        String imageName;

        if (baseImages != null)
            imageName = loadImage(small, isBack);
        else
            imageName = loadAltImage(small, isBack);

        //Drop the back variant first, then the small one, until an image exists.
        boolean originalBack = isBack;
        // Tracing a request for small back: small back, then small front, then full back, then
        // full front. Full front ends the loop whether or not it exists, so the result can still
        // name a missing image.
        while ((small || isBack) && !ImageLoader.hasImage(imageName))
        {
            //Switch between small and back.
            if (isBack)
            {
                isBack = false;
            }
            else
            {
                small = false;
                isBack = originalBack;
            }

            if (baseImages != null)
                imageName = loadImage(small, isBack);
            else
                imageName = loadAltImage(small, isBack);
        }

        return imageName;
    }

    public String applyNameStyle(String n)
    {
        if (n != null)
        {
            // Option index 0 means no styling. Index k uses entry k-1 of
            // SpeciesData.monsterNameStyles, whose first member is the style code looked up in
            // "nameStyles".
            int monsterNameStyle = GameData.getOptionIndex(OptionsActivity.monsterNamesKey);
            if (monsterNameStyle > 0)
            {
                String styleCode = (String) ((Pair) SpeciesData.monsterNameStyles.get(monsterNameStyle - 1)).first;
                JSONObject golDex = SpeciesData.getMonster(language);

                JSONObject nameStyles = golDex.optJSONObject("nameStyles");
                if (nameStyles != null)
                {
                    String format = nameStyles.optString(styleCode, null);
                    String defaultFormat = nameStyles.optString("default", null);

                    // replaceAll treats defaultFormat as a regular expression and format as the
                    // replacement text, so "$" or a backslash in either has special meaning. If
                    // either is missing or empty, the name is returned unchanged.
                    if (format != null && !format.isEmpty() && defaultFormat != null && !defaultFormat.isEmpty())
                        n = n.replaceAll(defaultFormat, format);
                }
            }
        }

        return n;
    }

    public String getName()
    {
        return getDisplayName(false);
    }

    public String getDisplayName(boolean full)
    {
        String n = name;
        // Without a full name, the short name is used even when full is requested.
        if (full && fullName != null)
            n = fullName;

        return applyNameStyle(n);
    }

    public boolean hasType(String typeName)
    {
        if (types == null)
            return false;

        // The match ignores case. A types array is only filled when parsing was not simple.
        for (String t : types)
        {
            if (t.equalsIgnoreCase(typeName))
                return true;
        }

        return false;
    }

    /**
     * Returns null rather than an empty array when no type is found: for an empty "types" array, a
     * missing "type1" in the fallback form, or a JSON error.
     */
    public static String[] parseTypes(JSONObject data)
    {
        if (data == null)
            return null;

        try
        {
            if (data.has("types"))
            {
                JSONArray typesArray = data.getJSONArray("types");
                int n = typesArray.length();
                if (n == 0)
                    return null;

                String[] types = new String[n];
                for (int i = 0; i < types.length; i++)
                    types[i] = typesArray.getString(i);

                return types;
            }
            else
            {
                // Fallback form with separate fields. For example, {"type1":"A","type2":"null"}
                // yields a one-element array holding "A".
                String type2 = data.optString("type2", null);
                if (type2 != null && type2.equalsIgnoreCase("null"))
                    type2 = null;
                String[] types = new String[type2 != null ? 2 : 1];

                if (type2 != null)
                    types[1] = type2;
                // This is filled after the array is sized for type2, and a missing type1 makes the
                // whole result null even when type2 is present.
                types[0] = data.optString("type1", null);
                if (types[0] == null)
                    return null;

                return types;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public int power;
    public String[] types;
    boolean transforms;
    String typeAttack;
    /**
     * language is passed to ImageLoader.createAutoImage and SpeciesData.getMonster.
     */
    private String name, fullName, language;
    private String image, imageSmall, imageBack, imageSmallBack;
    public String cry;
    private JSONArray baseImages, baseImagesSmall;
    private Object conditions;
    public int dexEntriesPos;

    public boolean favorite = false;
    public String attribute;
}
