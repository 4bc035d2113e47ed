/*
 * Keeps three static maps keyed by item name: description text, bitmaps, and tint specs that
 * derive a bitmap by hue-shifting another. initialize fills them from SpeciesData keywords and
 * images, loading images through ImageLoader with bundled resources as fallbacks. Each type's bait
 * is registered as a TintSpec over the generic bait image. applyTint renders those tinted bitmaps
 * and caches them in the image map. getDescription and getDrawable look names up here first and
 * fall back to SpeciesData. initialize needs the generic bait bitmap stored before tinting can
 * succeed, and clear empties all three maps.
 */
package app.core;

import app.cards.AppUtils;
import app.cards.BackgroundRunner;
import app.cards.ItemCallback;
import app.cards.ValueHolder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.galleto.gms.R;
import com.galleto.gms.activities.MainActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ItemCatalog {
    /**
     * Item name to description text; "generictm" holds a template with an "xxx" placeholder.
     */
    private static Map descriptions = new HashMap();
    /**
     * Item name to Bitmap, filled directly by initialize and lazily by applyTint.
     */
    private static Map images = new HashMap();
    /**
     * Item name to TintSpec for entries whose bitmap is rendered on demand.
     */
    private static Map tints = new HashMap();

    static Map getImages() {
        return images;
    }

    /**
     * Package-level entry to applyTint; with createDrawable false it only caches the bitmap.
     */
    static Drawable loadTintedDrawable(String key, boolean createDrawable) {
        return applyTint(key, createDrawable);
    }

    // Builds the tinted bait images for every type in the background
    private static void prepareSpeciesImages(List typeNames) {
        // Skips types whose tinted image is already cached, so repeated calls add only what is
        // missing.
        new BackgroundRunner(new ItemCallback() {

            @Override
            public void accept(ValueHolder value) {
                Iterator it = typeNames.iterator();
                while (it.hasNext()) {
                    String[] nameParts = SpeciesData.getNameParts((String) it.next());
                    if (nameParts != null) {
                        // Same key format as initialize: the type name, a space and the
                        // capitalized food keyword, for example "Fire" and "bait" give "Fire
                        // Bait".
                        String key = nameParts[0] + " " + AppUtils.capitalize(SpeciesData.foodKeyword);
                        if (!getImages().containsKey(key)) {
                            ItemCatalog.loadTintedDrawable(key, false);
                        }
                    }
                }
            }
        }).run();
    }

    public static void clear() {
        descriptions.clear();
        images.clear();
        tints.clear();
    }

    /**
     * Order matters: the generic bait bitmap is stored before the tint specs and
     * prepareSpeciesImages run, because applyTint reads the source bitmap from the image map.
     */
    public static void initialize() {
        List types = SpeciesData.getTypeNames();
        Bitmap defaultFoodImg = null;
        // A data-pack bait image is used when it is named and decodes; otherwise the bundled
        // bit_food resource is used.
        Bitmap foodImage = SpeciesData.foodImage != null ? ImageLoader.getBitmap(SpeciesData.foodImage) : null;
        if (foodImage == null) {
            foodImage = BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.bit_food);
        }
        // The generic bait key is the monster keyword plus the capitalized food keyword; per-type
        // tints reference this key as their source.
        descriptions.put(SpeciesData.monsterKeyword + " " + AppUtils.capitalize(SpeciesData.foodKeyword), "A bait that can attract swarms of " + SpeciesData.monsterKeyword + "s of any type.\nSet it over one of your markers.");
        images.put(SpeciesData.monsterKeyword + " " + AppUtils.capitalize(SpeciesData.foodKeyword), foodImage);
        Iterator it = types.iterator();
        while (it.hasNext()) {
            String[] nameParts = SpeciesData.getNameParts((String) it.next());
            // Types whose name parts cannot be resolved get no description or tint entry.
            if (nameParts != null) {
                descriptions.put(nameParts[0] + " " + AppUtils.capitalize(SpeciesData.foodKeyword), "A bait that can attract swarms of " + nameParts[0] + "-type " + SpeciesData.monsterKeyword + "s.\nSet it over one of your markers.");
                // nameParts[2] is a color string for Color.parseColor, whose hue becomes the shift
                // applied to the generic bait image.
                tints.put(nameParts[0] + " " + AppUtils.capitalize(SpeciesData.foodKeyword), new TintSpec(SpeciesData.monsterKeyword + " " + AppUtils.capitalize(SpeciesData.foodKeyword), AppUtils.hueOf(Color.parseColor(nameParts[2]))));
            }
        }
        prepareSpeciesImages(types);
        if (SpeciesData.wildItemImages != null) {
            // Data-pack wild item images are stored by index as "wilditem_0", "wilditem_1" and so
            // on; getDrawable picks one using the image style option.
            for (int i = 0; i < SpeciesData.wildItemImages.length; i++) {
                images.put("wilditem_" + i, AppUtils.cropAndPad(ImageLoader.getBitmap(SpeciesData.wildItemImages[i]), 2));
            }
        } else {
            // Without that list, a single "wilditem" entry is stored from "wildItem.png", or
            // "wildItem_ico.png" if the first is missing.
            Bitmap wildImg = ImageLoader.getBitmap("wildItem.png");
            if (wildImg == null) {
                wildImg = ImageLoader.getBitmap("wildItem_ico.png");
            }
            images.put("wilditem", AppUtils.cropAndPad(wildImg, 2));
        }
        descriptions.put("catchitem", "A special item you can use to " + AppUtils.toLowerLocale(SpeciesData.catchKeyword) + " wild " + SpeciesData.monsterKeyword + "s.\nThey're a bit pricey in the shop, so you might consider getting them by following the radar or by fairly defeating npc " + AppUtils.toLowerLocale(SpeciesData.trainerNpcKeyword) + "s instead!");
        descriptions.put("ppelixir", "Invigorating item that restores all the " + SpeciesData.ppKeyword + "s.");
        descriptions.put("randomegg", "A totally random " + AppUtils.toLowerLocale(SpeciesData.eggKeyword) + " with unknown content.\nKeep it in your team while traveling, and keep it warm. Who knows what's gonna " + AppUtils.toLowerLocale(SpeciesData.hatchKeyword) + " from it!");
        descriptions.put("Item Grabber Boost", "It extends your item grabbing range by 20+ meters, so you can get hidden items even when they appear in some private property or some house.\nBut remember to be already as close as possible when you buy it, because the effect expires in just 1 minute!");
        descriptions.put("sellitem", "Sell some of your items to the shop, and receive some coins.\nSelling prices are not the best so it's better if you do it only with items you don't need!");
        descriptions.put("Legendary Bait", "A rare item that can be activated or deactivated at will.\nIt strongly raises the chances of a legendary " + SpeciesData.monsterKeyword + " appearing.\nBe wary though: a bait is consumed whenever you catch a legendary, even if not active!\nIf a Legendary Charm is also activated, the baits will have priority.");
        descriptions.put("Shiny Charm", "A rare item that can be activated or deactivated at will.\nIt doubles the chances of a shiny " + SpeciesData.monsterKeyword + " appearing.");
        descriptions.put("Shiny Hex", "A rare item that can be activated or deactivated at will.\nIt greatly reduces the chances of a shiny " + SpeciesData.monsterKeyword + " appearing.");
        descriptions.put("Legendary Charm", "A rare item that can be activated or deactivated at will.\nIt slightly raises the chances of a legendary " + SpeciesData.monsterKeyword + " appearing.");
        descriptions.put("Item Charm", "A rare item that can be activated or deactivated at will.\nIt doubles the chances of finding wild " + SpeciesData.monsterKeyword + "s that are carrying items.");
        descriptions.put("Dex Assistant", "A rare item that can be activated or deactivated at will.\nIt alerts you every time you're about to leave a battle without catching a " + SpeciesData.monsterKeyword + " you still don't have in your dex (whether it is in normal or 'Shiny' mode).");
        descriptions.put("Recall Whistle", "This rare whistle lets you recall all active missions directly to your current position.\nUsing it will allow " + SpeciesData.monsterKeyword + "s to return a bit more quickly and even without the game being on.\nThey'll also ignore your current position until they reach their destination (where the whistle has been played).\nYou can use it whenever you want.");
        descriptions.put("Gen Selector", "This divine item warps you and your monsters to an alternate dimension where monster species have evolved in a different way through the planet history, and therefore some of them do or do not exist, depending on your choice.\n\nEven though the side effects on the fabric of the universe remain unknown, you can use it whenever you want.");
        descriptions.put("Local Meeting poster", "Set it over one of your markers to organize a meeting for " + SpeciesData.trainerNpcKeyword + "s of a certain level.\nOnly local " + SpeciesData.trainerNpcKeyword + "s will attend.");
        // Like the bait image, each poster image comes from the data pack when named and
        // decodable, else from a bundled resource.
        Bitmap localPosterImg = SpeciesData.posterLocImage != null ? ImageLoader.getBitmap(SpeciesData.posterLocImage) : null;
        if (localPosterImg == null) {
            localPosterImg = BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.bit_trainer_loc);
        }
        images.put("Local Meeting poster", localPosterImg);
        descriptions.put("Regional Meeting poster", "Set it over one of your markers to organize a meeting for " + SpeciesData.trainerNpcKeyword + "s of a certain level.\n" + SpeciesData.trainerNpcKeyword + "s from the whole " + AppUtils.toLowerLocale(SpeciesData.regionKeyword) + " will attend.");
        // The regional poster bitmap is held in defaultFoodImg despite the name; it is null here
        // unless a regional poster image decodes.
        if (SpeciesData.posterRegImage != null) defaultFoodImg = ImageLoader.getBitmap(SpeciesData.posterRegImage);
        if (defaultFoodImg == null) {
            defaultFoodImg = BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.bit_trainer_reg);
        }
        images.put("Regional Meeting poster", defaultFoodImg);
        // The "xxx" placeholder is replaced with the move's type name by getDescription.
        descriptions.put("generictm", "An uncommon item capable of teaching a xxx-type move to a " + SpeciesData.monsterKeyword + ", under certain conditions.");
        descriptions.put("Lucky Egg", "A rare item to be held by a " + SpeciesData.monsterKeyword + ", to increase the experience points obtained in battle.");
        descriptions.put("Happiness Bell", "A special item that makes a " + SpeciesData.monsterKeyword + " really happy while holding it.\nHard to find anymore these days.");
        descriptions.put("Trade Memento", "A special item that makes a " + SpeciesData.monsterKeyword + " recall someone else's trade like if it was its own.\nYou can always make a real trade instead of using this item, anyway.");
    }

    /**
     * TM names take priority over everything else. For example, a TM whose type part is "Water"
     * gets "...teaching a Water-type move...". Names with no entry here fall back to
     * SpeciesData.getDescription.
     */
    public static String getDescription(String name) {
        String tmname = SpeciesData.getTmName(name);
        if (tmname != null) {
            String[] partNames = SpeciesData.getNameParts(tmname);
            if (partNames != null) {
                return ((String) descriptions.get("generictm")).replace("xxx", partNames[0]);
            }
        }
        if (descriptions.containsKey(name)) {
            return (String) descriptions.get(name);
        }
        return SpeciesData.getDescription(name);
    }

    /**
     * Lookup order is a cached bitmap, then a tint spec rendered now, then SpeciesData's icon. The
     * tinted flag only decides whether a missing item falls back to a wild item image (true) or
     * returns null (false).
     */
    public static Drawable getDrawable(String name, boolean tinted) {
        Drawable drawable;
        if (images.containsKey(name)) {
            drawable = new BitmapDrawable(MainActivity.instance.getResources(), (Bitmap) images.get(name));
        } else if (tints.containsKey(name)) {
            drawable = applyTint(name, true);
        } else {
            drawable = SpeciesData.getIconDrawable(name);
        }
        if (drawable != null) {
            return drawable;
        }
        if (!tinted) {
            return null;
        }
        // A single "wilditem" entry wins; otherwise the indexed entry chosen by
        // ImageLoader.getSampleSize is used.
        return new BitmapDrawable(MainActivity.instance.getResources(), images.containsKey("wilditem") ? (Bitmap) images.get("wilditem") : (Bitmap) images.get("wilditem_" + ImageLoader.getSampleSize()));
    }

    /**
     * Synchronized so the tinting pass and getDrawable do not render the same entry concurrently.
     * Each call re-renders and overwrites the cached bitmap. A name with no TintSpec throws
     * NullPointerException on the field access and yields null.
     */
    private static synchronized Drawable applyTint(String name, boolean wrap) {
        Drawable drawable;
        try {
            TintSpec tintInfo = (TintSpec) tints.get(name);
            Bitmap tinted = AppUtils.withHue((Bitmap) images.get(tintInfo.sourceKey), tintInfo.hueShift);
            images.put(name, tinted);
            drawable = wrap ? new BitmapDrawable(MainActivity.instance.getResources(), tinted) : null;
        } catch (NullPointerException e) {
            drawable = null;
        }
        return drawable;

    }

    /**
     * Pairs the image key to recolor with the hue passed to AppUtils.withHue.
     */
    private static class TintSpec {
        String sourceKey;
        float hueShift;

        public TintSpec(String key, float hue) {
            this.sourceKey = key;
            this.hueShift = hue;
        }
    }
}
