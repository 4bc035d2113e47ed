/*
 * Builds display text for one, two or three pets from templates fetched through AppUtils by
 * integer keys. Templates are chosen by each pet's personality (0 to 5) and, for titles and single
 * names, by whether its satisfaction level is negative, zero or positive. String.format fills in
 * the pet names, and substituteTags resolves tags of the form [n|x|y|z] by each pet's gender. The
 * single, pair and triple template tables load once, in static initialisers, when the class is
 * first used. The pair and triple tables are filled only for personalities in ascending order,
 * which is why buildName sorts the pets before any lookup.
 */
package app.cards;

import java.util.Random;

public abstract class NameGenerator
{
    /**
     * For each personality from 0 to 5, the nested conditional picks one of three keys, in the
     * order negative, zero and positive satisfaction level. Any other personality uses one shared
     * final key whatever the level. The pet's name goes to AppUtils.getString along with the key.
     * For example, personality 1 with level -2 takes the first of personality 1's three keys.
     */
    public static String buildTitle(Pet p)
    {
        int element = p.getPersonality();
        int level = p.getSatisfactionLevel();
        String t = AppUtils.getString(
                element == 0 ?
                        level < 0 ?
                                2131820576 :
                                level == 0 ?
                                        2131820577 :
                                        2131820575 :
                        element == 1 ?
                                level < 0 ?
                                        2131820573 :
                                        level == 0 ?
                                                2131820574 :
                                                2131820572 :
                                element == 2 ?
                                        level < 0 ?
                                                2131820704 :
                                                level == 0 ?
                                                        2131820705 :
                                                        2131820703 :
                                        element == 3 ?
                                                level < 0 ?
                                                        2131820892 :
                                                        level == 0 ?
                                                                2131820893 :
                                                                2131820891 :
                                                element == 4 ?
                                                        level < 0 ?
                                                                2131820839 :
                                                                level == 0 ?
                                                                        2131820840 :
                                                                        2131820838 :
                                                        element == 5 ?
                                                                level < 0 ?
                                                                        2131820609 :
                                                                        level == 0 ?
                                                                                2131820610 :
                                                                                2131820608 :
                                                                2131820644,
                p.getName());

        // Only index-1 tags are resolved here, by the pet's gender. Tags with other indexes stay
        // in the text.
        return substituteTags(t, 1, p.getGender());
    }

    /**
     * The key depends on level and pointLevel together. Levels without a branch of their own, such
     * as 3, negatives or anything above 13, fall to the final key, and many level and flag pairs
     * share that same key too.
     */
    public static String buildLevelTitle(Pet c, int level, boolean pointLevel)
    {
        String t = AppUtils.getString(
                level == 0 ?
                        pointLevel ?
                                2131820912 :
                                2131820911 :
                        level == 1 ?
                                pointLevel ?
                                        2131820915 :
                                        2131820900 :
                                level == 2 ?
                                        pointLevel ?
                                                2131820898 :
                                                2131820900 :
                                        level == 4 ?
                                                pointLevel ?
                                                        2131820908 :
                                                        2131820900 :
                                                level == 5 ?
                                                        pointLevel ?
                                                                2131820902 :
                                                                2131820900 :
                                                        level == 6 ?
                                                                pointLevel ?
                                                                        2131820910 :
                                                                        2131820909 :
                                                                level == 7 ?
                                                                        pointLevel ?
                                                                                2131820907 :
                                                                                2131820906 :
                                                                        level == 8 ?
                                                                                pointLevel ?
                                                                                        2131820901 :
                                                                                        2131820900 :
                                                                                level == 9 ?
                                                                                        pointLevel ?
                                                                                                2131820899 :
                                                                                                2131820900 :
                                                                                        level == 10 ?
                                                                                                pointLevel ?
                                                                                                        2131820916 :
                                                                                                        2131820900 :
                                                                                                level == 11 ?
                                                                                                        pointLevel ?
                                                                                                                2131820900 :
                                                                                                                2131820917 :
                                                                                                        level == 12 ?
                                                                                                                pointLevel ?
                                                                                                                        2131820895 :
                                                                                                                        2131820900 :
                                                                                                                level == 13 ?
                                                                                                                        pointLevel ?
                                                                                                                                2131820897 :
                                                                                                                                2131820896 :
                                                                                                                        2131820900,
                c.getName());

        return substituteTags(t, 1, c.getGender());
    }

    /**
     * Same as buildName with only the first pet.
     */
    public static String buildSingleName(Pet p)
    {
        return buildName(p, null, null);
    }

    /**
     * The order of the two pets does not change the template chosen, because buildName sorts them
     * by personality.
     */
    public static String buildPairName(Pet a, Pet b)
    {
        return buildName(a, b, null);
    }

    /**
     * The case is chosen by which arguments are non-null: only p gives a single name, p and q give
     * a pair name, and all three give a triple name. Any other combination, such as q without p,
     * returns null. A fresh Random picks the template, so repeated calls can return different
     * names.
     */
    public static String buildName(Pet p, Pet q, Pet r)
    {
        String n = null;
        String[] t;

        if (q == null && r == null && p != null)
        {
            String a = p.getName();
            int level = p.getSatisfactionLevel();

            String[][] list = singleNameTemplates[p.getPersonality()];
            // Row 0 is negative satisfaction, row 1 zero and row 2 positive. The level <= 0 test
            // is only reached when level is exactly 0. A personality outside 0 to 5 throws
            // ArrayIndexOutOfBoundsException.
            t = list[level < 0 ? 0 : level <= 0 ? 1 : 2];

            Random rand = new Random();
            String nameFormat = t[rand.nextInt(t.length)];
            // Tags are resolved before String.format, so the template's format specifiers,
            // including any inside the chosen tag option, receive the name.
            nameFormat = substituteTags(nameFormat, 1, p.getGender());
            n = String.format(nameFormat, a);
        }
        else if (r == null && p != null && q != null)
        {
            Pet temp;
            // Putting the lower personality first keeps the lookup inside the filled half of
            // pairNameTemplates. For example, personalities 4 and 1 are swapped so the lookup is
            // [1][4], and the personality-1 pet's name becomes the first format argument.
            if (p.getPersonality() > q.getPersonality())
            {
                temp = q;
                q = p;
                p = temp;
            }

            String a = p.getName();
            String b = q.getName();

            t = pairNameTemplates[p.getPersonality()][q.getPersonality()];

            Random rand = new Random();
            String nameFormat = t[rand.nextInt(t.length)];
            nameFormat = substituteTags(nameFormat, 1, p.getGender());
            // After the swap, tag index 1 follows p's gender and index 2 follows q's, so tags and
            // name arguments stay aligned with the same pets.
            nameFormat = substituteTags(nameFormat, 2, q.getGender());
            n = String.format(nameFormat, a, b);
        }
        else if (p != null && q != null && r != null)
        {
            // Three compare-and-swap steps sort p, q and r by ascending personality. For example,
            // 3, 0, 1 becomes 0, 3, 1 after the first swap, is unchanged by the second, and
            // becomes 0, 1, 3 after the third.
            Pet temp;
            if (p.getPersonality() > q.getPersonality())
            {
                temp = q;
                q = p;
                p = temp;
            }

            if (p.getPersonality() > r.getPersonality())
            {
                temp = r;
                r = p;
                p = temp;
            }

            if (q.getPersonality() > r.getPersonality())
            {
                temp = r;
                r = q;
                q = temp;
            }

            // Only five sorted triples have templates: (0,1,4), (0,2,5), (0,3,5), (1,2,4) and
            // (1,3,4). Any other combination, including one with repeated personalities, returns
            // null instead of a name.
            if (tripleNameTemplates[p.getPersonality()] == null || tripleNameTemplates[p.getPersonality()][q.getPersonality()] == null || tripleNameTemplates[p.getPersonality()][q.getPersonality()][r.getPersonality()] == null)
                return null;

            String a = p.getName();
            String b = q.getName();
            String c = r.getName();

            t = tripleNameTemplates[p.getPersonality()][q.getPersonality()][r.getPersonality()];

            Random rand = new Random();
            String nameFormat = t[rand.nextInt(t.length)];
            nameFormat = substituteTags(nameFormat, 1, p.getGender());
            nameFormat = substituteTags(nameFormat, 2, q.getGender());
            nameFormat = substituteTags(nameFormat, 3, r.getGender());
            // Names are passed in the sorted order, so the first %s argument always belongs to the
            // lowest personality.
            n = String.format(nameFormat, a, b, c);
        }

        return n;
    }

    // Replaces each "[index|a|b|c]" tag with the option selected by podIndex (0, 1, or any other value for the last).
    private static String substituteTags(String n, int index, int podIndex)
    {
        int tagPos;
        // The loop repeats until no tag for this index remains, so every occurrence is replaced.
        // Each tag needs three '|' separators and a closing ']' after its opening. For example,
        // "[1|x|y|z] runs" with podIndex 1 becomes "y runs".
        while ((tagPos = n.indexOf("[" + index + "|")) >= 0)
        {
            int pos1 = n.indexOf("|", tagPos + 1);
            int pos2 = n.indexOf("|", pos1 + 1);
            int pos3 = n.indexOf("|", pos2 + 1);
            int pos4 = n.indexOf("]", pos3 + 1);

            String option = "";
            switch (podIndex)
            {
                case 0:
                    option = n.substring(pos1 + 1, pos2);
                    break;
                case 1:
                    option = n.substring(pos2 + 1, pos3);
                    break;
                default:
                    option = n.substring(pos3 + 1, pos4);
                    break;
            }

            // Rebuilds the string without the tag, so the next search starts from the original tag
            // position in the shortened text.
            n = n.substring(0, tagPos).concat(option).concat(n.substring(pos4 + 1));
        }

        return n;
    }

    /**
     * The first character is tested after AppUtils.toLowerLocale, and only against lowercase a, e, i,
     * o and u.
     */
    public static boolean startsWithVowel(String s)
    {
        // Uppercase input also counts, since the first character is tested after lowering.
        char first = AppUtils.toLowerLocale(s).charAt(0);
        return first == 'a' || first == 'e' || first == 'i' || first == 'o' || first == 'u';
    }

    /**
     * Indexed by [personality][satisfaction row][template]. The rows are negative, zero and
     * positive, in that order, matching the row choice in buildName.
     */
    private static String[][][] singleNameTemplates = new String[6][][];

    /**
     * These lookups run when the class is first loaded, so AppUtils must be able to answer
     * getStringArray by then.
     */
    static
    {
        singleNameTemplates[0] = new String[][]
        {
                AppUtils.getStringArray(2130903057),
                AppUtils.getStringArray(2130903058),
                AppUtils.getStringArray(2130903054)
        };

        singleNameTemplates[1] = new String[][]
        {
                AppUtils.getStringArray(2130903045),
                AppUtils.getStringArray(2130903046),
                AppUtils.getStringArray(2130903042)
        };

        singleNameTemplates[2] = new String[][]
        {
                AppUtils.getStringArray(2130903069),
                AppUtils.getStringArray(2130903070),
                AppUtils.getStringArray(2130903067)
        };

        singleNameTemplates[3] = new String[][]
        {
                AppUtils.getStringArray(2130903102),
                AppUtils.getStringArray(2130903103),
                AppUtils.getStringArray(2130903101)
        };

        singleNameTemplates[4] = new String[][]
        {
                AppUtils.getStringArray(2130903075),
                AppUtils.getStringArray(2130903076),
                AppUtils.getStringArray(2130903074)
        };

        singleNameTemplates[5] = new String[][]
        {
                AppUtils.getStringArray(2130903064),
                AppUtils.getStringArray(2130903065),
                AppUtils.getStringArray(2130903063)
        };
    }

    /**
     * Every entry [i][j] with i <= j in 0 to 5 is filled and the rest stay null. The ascending
     * sort in buildName keeps pair lookups on filled entries.
     */
    private static String[][][] pairNameTemplates = new String[6][][];

    static
    {
        pairNameTemplates[0] = new String[6][];
        pairNameTemplates[0][0] = AppUtils.getStringArray(2130903052);
        pairNameTemplates[0][1] = AppUtils.getStringArray(2130903050);
        pairNameTemplates[0][2] = AppUtils.getStringArray(2130903055);
        pairNameTemplates[0][3] = AppUtils.getStringArray(2130903060);
        pairNameTemplates[0][4] = AppUtils.getStringArray(2130903059);
        pairNameTemplates[0][5] = AppUtils.getStringArray(2130903053);

        pairNameTemplates[1] = new String[6][];
        pairNameTemplates[1][1] = AppUtils.getStringArray(2130903040);
        pairNameTemplates[1][2] = AppUtils.getStringArray(2130903043);
        pairNameTemplates[1][3] = AppUtils.getStringArray(2130903048);
        pairNameTemplates[1][4] = AppUtils.getStringArray(2130903047);
        pairNameTemplates[1][5] = AppUtils.getStringArray(2130903041);

        pairNameTemplates[2] = new String[6][];
        pairNameTemplates[2][2] = AppUtils.getStringArray(2130903068);
        pairNameTemplates[2][3] = AppUtils.getStringArray(2130903072);
        pairNameTemplates[2][4] = AppUtils.getStringArray(2130903071);
        pairNameTemplates[2][5] = AppUtils.getStringArray(2130903066);

        pairNameTemplates[3] = new String[6][];
        pairNameTemplates[3][3] = AppUtils.getStringArray(2130903105);
        pairNameTemplates[3][4] = AppUtils.getStringArray(2130903104);
        pairNameTemplates[3][5] = AppUtils.getStringArray(2130903100);

        pairNameTemplates[4] = new String[6][];
        pairNameTemplates[4][4] = AppUtils.getStringArray(2130903077);
        pairNameTemplates[4][5] = AppUtils.getStringArray(2130903073);

        pairNameTemplates[5] = new String[6][];
        pairNameTemplates[5][5] = AppUtils.getStringArray(2130903062);
    }

    /**
     * Sparse table. Rows 2 to 5 and most inner entries stay null, which buildName checks before
     * indexing.
     */
    private static String[][][][] tripleNameTemplates = new String[6][][][];

    static
    {
        tripleNameTemplates[0] = new String[6][][];

        tripleNameTemplates[0][1] = new String[6][];
        tripleNameTemplates[0][1][4] = AppUtils.getStringArray(2130903051);

        tripleNameTemplates[0][2] = new String[6][];
        tripleNameTemplates[0][2][5] = AppUtils.getStringArray(2130903056);

        tripleNameTemplates[0][3] = new String[6][];
        tripleNameTemplates[0][3][5] = AppUtils.getStringArray(2130903061);

        tripleNameTemplates[1] = new String[6][][];

        tripleNameTemplates[1][2] = new String[6][];
        tripleNameTemplates[1][2][4] = AppUtils.getStringArray(2130903044);

        tripleNameTemplates[1][3] = new String[6][];
        tripleNameTemplates[1][3][4] = AppUtils.getStringArray(2130903049);
    }
}
