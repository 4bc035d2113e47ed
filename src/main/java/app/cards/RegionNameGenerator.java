/*
 * Builds random, capitalised region names from a Random in one of three ways. When
 * SpeciesData.regionNames holds a JSON config, a weighted style lists part keys whose lists supply
 * the pieces. Otherwise regionNamesStyle 1 selects a scheme of syllables, clusters and endings,
 * and any other value selects a scheme of an optional vowel, syllables and n/h/s endings. The
 * fixed pools are filled once by the static initialiser, while the parsed config is cached in
 * static fields on the first configured call and dropped by reset. Each rejected name makes
 * generateName call itself with the same Random.
 */
package app.cards;

import app.core.SpeciesData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RegionNameGenerator
{
    private static List vowels;
    private static List syllables;
    private static List nhSuffixes;
    private static List nhsSuffixes;
    private static List doubleN;
    private static List singleN;
    private static List tchClusters;
    private static List ntClusters;
    private static List clusters;
    private static List clustersNoPla;
    /**
     * Lower-case names that both built-in schemes reject; generated names are checked against them
     * before capitalising.
     */
    private static HashSet reservedWords;
    /**
     * Maps each config part key to its list of part strings. It stays null until loadConfig runs,
     * and generateName loads the config whenever it finds it null.
     */
    private static Map partsByKey;
    /**
     * Exact names, and below them regular expressions, that configured mode rejects; each stays
     * null when the config lacks its array, which turns that check off.
     */
    private static HashSet avoidedNames;
    private static List avoidPatterns;

    static
    {
        RegionNameGenerator.initLists();
    }

    /**
     * Fills the fixed pools for the built-in schemes: vowels and syllables serve both schemes, and
     * clusters serves only as the source of clustersNoPla.
     */
    private static void initLists()
    {
        vowels = new ArrayList();
        vowels.add("a");
        vowels.add("e");
        vowels.add("i");
        vowels.add("o");
        vowels.add("u");
        nhSuffixes = new ArrayList();
        nhSuffixes.add("n");
        nhSuffixes.add("h");
        nhsSuffixes = new ArrayList();
        nhsSuffixes.add("n");
        nhsSuffixes.add("s");
        nhsSuffixes.add("h");
        doubleN = new ArrayList();
        doubleN.add("nn");
        syllables = new ArrayList();
        syllables.add("ka");
        syllables.add("ki");
        syllables.add("ku");
        syllables.add("ke");
        syllables.add("ko");
        syllables.add("sa");
        syllables.add("si");
        syllables.add("su");
        syllables.add("se");
        syllables.add("so");
        syllables.add("ta");
        syllables.add("ti");
        syllables.add("tu");
        syllables.add("te");
        syllables.add("to");
        syllables.add("na");
        syllables.add("ni");
        syllables.add("nu");
        syllables.add("ne");
        syllables.add("no");
        syllables.add("ha");
        syllables.add("hi");
        syllables.add("hu");
        syllables.add("he");
        syllables.add("ho");
        syllables.add("ma");
        syllables.add("mi");
        syllables.add("mu");
        syllables.add("me");
        syllables.add("mo");
        syllables.add("ya");
        syllables.add("yu");
        syllables.add("yo");
        syllables.add("ra");
        syllables.add("ri");
        syllables.add("ru");
        syllables.add("re");
        syllables.add("ro");
        syllables.add("la");
        syllables.add("li");
        syllables.add("lu");
        syllables.add("le");
        syllables.add("lo");
        syllables.add("wa");
        syllables.add("wo");
        syllables.add("ga");
        syllables.add("gi");
        syllables.add("gu");
        syllables.add("ge");
        syllables.add("go");
        syllables.add("za");
        syllables.add("zi");
        syllables.add("zu");
        syllables.add("ze");
        syllables.add("zo");
        syllables.add("da");
        syllables.add("di");
        syllables.add("du");
        syllables.add("de");
        syllables.add("do");
        syllables.add("ba");
        syllables.add("bi");
        syllables.add("bu");
        syllables.add("be");
        syllables.add("bo");
        syllables.add("va");
        syllables.add("vi");
        syllables.add("vu");
        syllables.add("ve");
        syllables.add("vo");
        syllables.add("pa");
        syllables.add("pi");
        syllables.add("pu");
        syllables.add("pe");
        syllables.add("po");
        syllables.add("ja");
        syllables.add("ji");
        syllables.add("ju");
        syllables.add("je");
        syllables.add("jo");
        syllables.add("fa");
        syllables.add("fi");
        syllables.add("fu");
        syllables.add("fe");
        syllables.add("fo");
        singleN = new ArrayList();
        singleN.add("n");
        tchClusters = new ArrayList();
        tchClusters.add("tch");
        ntClusters = new ArrayList();
        ntClusters.add("nt");
        clusters = new ArrayList();
        clusters.add("kla");
        clusters.add("kli");
        clusters.add("klu");
        clusters.add("kle");
        clusters.add("klo");
        clusters.add("sla");
        clusters.add("sli");
        clusters.add("slu");
        clusters.add("sle");
        clusters.add("slo");
        clusters.add("tla");
        clusters.add("tli");
        clusters.add("tlu");
        clusters.add("tle");
        clusters.add("tlo");
        clusters.add("mla");
        clusters.add("mli");
        clusters.add("mlu");
        clusters.add("mle");
        clusters.add("mlo");
        clusters.add("gla");
        clusters.add("gli");
        clusters.add("glu");
        clusters.add("gle");
        clusters.add("glo");
        clusters.add("zla");
        clusters.add("zli");
        clusters.add("zlu");
        clusters.add("zle");
        clusters.add("zlo");
        clusters.add("dla");
        clusters.add("dli");
        clusters.add("dlu");
        clusters.add("dle");
        clusters.add("dlo");
        clusters.add("bla");
        clusters.add("bli");
        clusters.add("blu");
        clusters.add("ble");
        clusters.add("blo");
        clusters.add("vla");
        clusters.add("vli");
        clusters.add("vlu");
        clusters.add("vle");
        clusters.add("vlo");
        clusters.add("pla");
        clusters.add("pli");
        clusters.add("plu");
        clusters.add("ple");
        clusters.add("plo");
        clusters.add("fla");
        clusters.add("fli");
        clusters.add("flu");
        clusters.add("fle");
        clusters.add("flo");
        // Copy of clusters without "pla", picked in regionNamesStyle 1 before the "nt" ending.
        clustersNoPla = new ArrayList<String>(clusters);
        clustersNoPla.remove("pla");
        reservedWords = new HashSet();
        reservedWords.add("kanto");
        reservedWords.add("johto");
        reservedWords.add("hoenn");
        reservedWords.add("sinnoh");
        reservedWords.add("unova");
        reservedWords.add("kalos");
        reservedWords.add("bitch");
    }
    /**
     * Clears the cache first, so a config without "avoidNames" or "avoidPatterns" leaves those
     * checks off rather than keeping earlier values.
     */
    private static void loadConfig(JSONObject config)
    {
        RegionNameGenerator.reset();
        // Without a "parts" object, partsByKey stays null after reset, so every configured
        // generateName call parses the config again.
        JSONObject parts = config.optJSONObject("parts");
        if(parts != null)
        {
            partsByKey = new HashMap();
            Iterator iterator = parts.keys();
            do
            {
                if(!iterator.hasNext())
                    break;
                String key = (String)iterator.next();
                // Each value under "parts" must be a JSON array, since its length is read without
                // a null check.
                JSONArray values = parts.optJSONArray(key);
                List list = new ArrayList();
                for(int i = 0; i < values.length(); i++)
                {
                    String part = values.optString(i, null);
                    if(part != null)
                        list.add(part);
                }

                partsByKey.put(key, list);
            } while(true);
        }
        JSONArray names = config.optJSONArray("avoidNames");
        if(names != null)
        {
            avoidedNames = new HashSet();
            for(int j = 0; j < names.length(); j++)
            {
                String avoidedName = names.optString(j, null);
                if(avoidedName != null)
                    avoidedNames.add(avoidedName);
            }

        }
        JSONArray patterns = config.optJSONArray("avoidPatterns");
        if(patterns != null)
        {
            avoidPatterns = new ArrayList();
            for(int k = 0; k < patterns.length(); k++)
            {
                String pattern = patterns.optString(k, null);
                if(pattern != null)
                    avoidPatterns.add(pattern);
            }

        }
    }
    /**
     * Uniform pick; the list must be non-empty, because Random.nextInt(0) throws
     * IllegalArgumentException.
     */
    private static String pickRandom(List list, Random random)
    {
        return (String)list.get(random.nextInt(list.size()));
    }
    public static String generateName(Random random)
    {
        if(SpeciesData.regionNames != null)
        {
            // The config is parsed only while partsByKey is null, so a replaced regionNames object
            // is not read again until reset clears the cache.
            if(partsByKey == null)
                RegionNameGenerator.loadConfig(SpeciesData.regionNames);
            // A "styles" array is required. Each style's "prob" defaults to 1.0, so styles without
            // weights are equally likely.
            JSONArray styles = SpeciesData.regionNames.optJSONArray("styles");
            int styleCount = styles.length();
            BigDecimal totalProbability = new BigDecimal(0);
            // Sums the weights after rounding each to five decimals with setScale(5, 4), where 4
            // is BigDecimal.ROUND_HALF_UP; the running sum below adds the unrounded doubles
            // instead.
            for(int i = 0; i < styleCount; i++)
            {
                JSONObject style = styles.optJSONObject(i);
                if(style != null)
                    totalProbability = totalProbability.add(new BigDecimal(String.valueOf(style.optDouble("prob", 1.0D))).setScale(5, 4));
            }

            // pick a style weighted by its "prob" value
            double target = random.nextDouble() * totalProbability.doubleValue();
            // For probs 1, 2 and 1 the total is 4. A target of 2.5 passes the first style at a
            // running sum of 1, then stops at the second once the sum reaches 3, so the second
            // style's parts are used.
            double countProbability = 0.0D;
            JSONArray styleParts = null;
            for(int i = 0; i < styleCount; i++)
            {
                JSONObject style = styles.optJSONObject(i);
                if(style == null)
                    continue;
                countProbability += style.optDouble("prob", 1.0D);
                if(!(target < countProbability))
                    continue;
                styleParts = style.optJSONArray("parts");
                break;
            }

            // Falls back to the first style when the running sum never passed the target, which
            // the rounded total can allow; the first style must then exist and have "parts".
            if(styleParts == null)
                styleParts = styles.optJSONObject(0).optJSONArray("parts");
            String name = "";
            boolean avoidRepeat = false;
            // Each entry is either a part key, whose list adds one random pick, or "|", which
            // makes only the next picked part avoid starting with the name's current last
            // character.
            for(int i = 0; i < styleParts.length(); i++)
            {
                String loadedKey = styleParts.optString(i, null);
                if(loadedKey != null)
                {
                    if(loadedKey.equalsIgnoreCase("|"))
                    {
                        avoidRepeat = true;
                        continue;
                    }
                    List parts = (List)partsByKey.get(loadedKey);
                    String selectedPart = RegionNameGenerator.pickRandom(parts, random);
                    if(avoidRepeat)
                    {
                        // name must already hold at least one character here, so "|" has to come
                        // after a part.
                        String lastChar;
                        avoidRepeat = false;
                        // re-pick until the part no longer starts with the current last character
                        for(lastChar = name.substring(name.length() - 1); selectedPart.startsWith(lastChar); selectedPart = RegionNameGenerator.pickRandom(parts, random));
                    }
                    name = name + selectedPart;
                }
            }

            // String.matches needs the whole lower-case name to fit a pattern. Any rejection
            // starts a fresh attempt that draws further values from the same Random.
            if(avoidedNames != null && avoidedNames.contains(name))
                return RegionNameGenerator.generateName(random);
            if(avoidPatterns != null)
            for(Iterator iterator = avoidPatterns.iterator(); iterator.hasNext();)
            {
                String pattern = (String)iterator.next();
                if(name.matches(pattern))
                    return RegionNameGenerator.generateName(random);
            }

            return AppUtils.capitalize(name);
        }
        // In scheme 1, nextInt(64) chooses the shape. Values 0–1 give a vowel plus "n", 2 gives
        // "plant " plus a digit from 1 to 9, 3–6 give a cluster plus "nt", and 7–63 give a
        // syllable-based name.
        if(SpeciesData.regionNamesStyle == 1)
        {
            String name;
            int nameStyle = random.nextInt(64);
            if(nameStyle < 2)
                name = RegionNameGenerator.pickRandom(vowels, random) + RegionNameGenerator.pickRandom(singleN, random);
            else if(nameStyle < 3)
                name = "plant " + (1 + random.nextInt(9));
            else if(nameStyle < 7)
                name = RegionNameGenerator.pickRandom(clustersNoPla, random) + RegionNameGenerator.pickRandom(ntClusters, random);
            else
            {
                name = RegionNameGenerator.pickRandom(syllables, random);
                // An extension of 0 keeps one syllable and 1 adds "tch". Values 2–15 add a second
                // syllable, and then, half the time, a third syllable and a trailing vowel.
                int extension = random.nextInt(16);
                if(extension >= 1)
                {
                    if(extension < 2)
                        name = name + RegionNameGenerator.pickRandom(tchClusters, random);
                    else
                    {
                        name = name + RegionNameGenerator.pickRandom(syllables, random);
                        if(random.nextInt(2) >= 1)
                            name = (name + RegionNameGenerator.pickRandom(syllables, random)) + RegionNameGenerator.pickRandom(vowels, random);
                    }
                }
            }
            // Reserved names and names with more than one "h" are redrawn. indexOf equals
            // lastIndexOf both for a single "h" and for none, when both return -1.
            if(!reservedWords.contains(name) && name.indexOf("h") == name.lastIndexOf("h"))
                return AppUtils.capitalize(name);
            else
                return RegionNameGenerator.generateName(random);
        }
        // Default scheme: one draw in six starts the name with a vowel, followed by a syllable in
        // every case.
        String name = "";
        boolean startsWithVowel;
        if(random.nextInt(6) < 1)
        {
            name = "" + RegionNameGenerator.pickRandom(vowels, random);
            startsWithVowel = true;
        } else
            startsWithVowel = false;
        name = name + RegionNameGenerator.pickRandom(syllables, random);
        boolean addedVowel = false;
        boolean addedSuffix = false;
        if(!startsWithVowel)
        {
            // Middle 0 appends a vowel that differs from the syllable's last letter and later ends
            // the name in "nn", so "ka"+"i"+"nn" gives "kainn". Middles 1–3 append "n" or "h"
            // before a second syllable, and 4 goes straight to the second syllable.
            int middle = random.nextInt(5);
            if(middle < 1)
            {
                String vowel;
                for(vowel = RegionNameGenerator.pickRandom(vowels, random); name.substring(name.length() - 1).equalsIgnoreCase(vowel); vowel = RegionNameGenerator.pickRandom(vowels, random));
                name = name + vowel;
                addedVowel = true;
            } else
            if(middle < 4)
            {
                name = name + RegionNameGenerator.pickRandom(nhSuffixes, random);
                addedSuffix = true;
            }
        }
        boolean addedSyllable = false;
        if(startsWithVowel || !addedVowel)
        {
            name = name + RegionNameGenerator.pickRandom(syllables, random);
            addedSyllable = true;
        }
        // The n/s/h ending is always added after middle 4, added one time in three after an "n" or
        // "h" middle, and never added to a vowel-led name. "ka"+"n"+"to" with no ending makes
        // "kanto", which the reserved check below rejects.
        int ending = random.nextInt(3);
        if(!addedSyllable)
            name = name + RegionNameGenerator.pickRandom(doubleN, random);
        else
        if(!startsWithVowel && (!addedSuffix || ending < 1))
            name = name + RegionNameGenerator.pickRandom(nhsSuffixes, random);
        if(!reservedWords.contains(name) && name.indexOf("h") == name.lastIndexOf("h"))
            return AppUtils.capitalize(name);
        else
            return RegionNameGenerator.generateName(random);
    }
    /**
     * Drops only the cached config, so the next configured generateName call parses
     * SpeciesData.regionNames again, while the fixed pools stay filled.
     */
    public static void reset()
    {
        partsByKey = null;
        avoidedNames = null;
        avoidPatterns = null;
    }
}
