package app.cards;

import app.core.SpeciesData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of a species' "forms" in the dex, with its place in that list.
 */
public class FormData extends MonsterData
{
    private final int formIndex;

    FormData(JSONObject form, String speciesId, int formIndex)
    {
        super(form, speciesId);
        this.formIndex = formIndex;
    }

    /** The first form of the species with that gene, or its first form when none has it. */
    public FormData(String speciesId, int gene, boolean shiny)
    {
        this(speciesId, indexFor(forms(speciesId), gene));
    }

    private FormData(String speciesId, int formIndex)
    {
        this(forms(speciesId) == null ? null : forms(speciesId).optJSONObject(formIndex), speciesId, formIndex);
    }

    private static JSONArray forms(String speciesId)
    {
        JSONObject species = SpeciesData.getMonster(speciesId);
        return species == null ? null : species.optJSONArray("forms");
    }

    private static int indexFor(JSONArray forms, int gene)
    {
        for (int i = 0; forms != null && i < forms.length(); i++)
            if (geneOf(forms.optJSONObject(i)) == gene)
                return i;
        return 0;
    }

    // As MonsterData.getGene: the first condition with a gene decides, 0 without one
    private static int geneOf(JSONObject form)
    {
        Object conditions = form == null ? null : form.opt("conditions");
        if (conditions != null)
            for (Object condition : SpeciesData.toObjectList(conditions))
                if (((JSONObject) condition).has("gene"))
                    return ((JSONObject) condition).optInt("gene", 0);
        return 0;
    }

    public int getFormIndex()
    {
        return formIndex;
    }

    /** The gender the form is bound to (0 or 1), -1 for any. */
    public int getVariantKind()
    {
        return getGender();
    }
}
