/*
 * Decodes images by string key from one of three sources: bitmaps generated at runtime (keys
 * ending in "_autoS"), a map of encoded image bytes, or a JSON object of Base64 strings, with the
 * bytes map taking precedence over the JSON. setImageBytes and setJsonImages install the sources
 * and reset drops them along with the generated bitmaps and the cached option value. Every
 * drawable and bitmap getter funnels into decodeBitmap, which can subsample with
 * calculateSampleSize and scale to a requested size. A negative requested dimension is derived
 * from the aspect ratio, and Integer.MAX_VALUE means no limit on that axis.
 */
package app.core;

import app.bait.GameData;

import app.cards.AppUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.galleto.gms.activities.OptionsActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds only static state and static methods, so all callers share the same image sources and
 * generated bitmaps.
 */
public abstract class ImageLoader {
    /**
     * Key to encoded image bytes. While it is non-null, jsonImages is never consulted.
     */
    private static HashMap imageBytes = null;
    /**
     * Key to Base64-encoded image text. Read only when imageBytes is null.
     */
    private static JSONObject jsonImages = null;
    /**
     * Lazily read option index, kept until reset clears it.
     */
    private static Integer sampleSizeSetting = null;
    // Bitmaps generated at runtime, stored under keys ending in "_autoS"
    private static HashMap generatedBitmaps = new HashMap();

    /**
     * Picks a power-of-two subsampling factor for BitmapFactory from the bounds already in opts.
     * For example, a 1000x800 (w x h) image with requested width 200 and height -1 gets a derived
     * height of 200*800/1000 = 160. Then halfWidth is 500 and halfHeight 400, and the sample size
     * doubles from 1 to 2 to 4 and stops because 400/4 = 100 < 160. The result is 4, which decodes
     * to 250x200.
     */
    public static int calculateSampleSize(BitmapFactory.Options opts, int requestedWidth, int requestedHeight) {
        int imageHeight = opts.outHeight;
        int imageWidth = opts.outWidth;
        int requestedWidth2 = requestedWidth;
        if (requestedWidth2 < 0) {
            // A negative width is derived from the height and the image's aspect ratio; for
            // example, height 400 on an 800x600 (w x h) image gives round(400*800/600) = 533.
            requestedWidth2 = Math.round(((float) (requestedHeight * imageWidth)) / ((float) imageHeight));
        }
        int requestedHeight2 = requestedHeight;
        if (requestedHeight2 < 0) {
            requestedHeight2 = Math.round(((float) (requestedWidth2 * imageHeight)) / ((float) imageWidth));
        }
        int sampleSize = 1;
        // An image already within both bounds is never subsampled; with Integer.MAX_VALUE requests
        // this always returns 1.
        if (imageHeight <= requestedHeight2 && imageWidth <= requestedWidth2) {
            return 1;
        }
        int halfHeight = imageHeight / 2;
        int halfWidth = imageWidth / 2;
        // Largest power of two that keeps both halved dimensions at or above the requested size
        while (halfHeight / sampleSize >= requestedHeight2 && halfWidth / sampleSize >= requestedWidth2) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Uses the same source precedence as decodeBitmap, so a key is reported present only in the
     * source that decodeBitmap would read.
     */
    public static boolean hasImage(String key) {
        if (key == null) {
            return false;
        }
        if (key.endsWith("_autoS")) {
            return generatedBitmaps.containsKey(key);
        }
        if (imageBytes != null) {
            return imageBytes.containsKey(key);
        }
        if (jsonImages != null) {
            return jsonImages.has(key);
        }
        return false;
    }

    /**
     * Idempotent per reference key: a second call returns the existing "_autoS" key without
     * recoloring again. Returns null if the reference image cannot be decoded. The generated
     * bitmap stays in memory until reset.
     */
    public static String createAutoImage(String referenceKey, String referenceContent) {
        String autoKey = referenceKey + "_autoS";
        if (hasImage(autoKey)) {
            return autoKey;
        }
        Bitmap bitmap = getBitmap(referenceKey);
        if (bitmap == null) {
            return null;
        }
        generatedBitmaps.put(autoKey, AppUtils.recolorWithSeed(bitmap, referenceContent));
        return autoKey;
    }

    public static Drawable openDrawable(String file64) {
        // Reads from DataPackStorage's asset manager rather than the image sources; the stream is
        // closed by try-with-resources, and an IOException yields null.
        try (InputStream in = DataPackStorage.assetManager.open(file64)) {
            return Drawable.createFromStream(in, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static BitmapDrawable getBitmapDrawable(String key) {
        return getBitmapDrawableSized(key, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public static BitmapDrawable getBitmapDrawableSized(String key, int requestedWidth, int requestedHeight) {
        return getBitmapDrawableFiltered(key, requestedWidth, requestedHeight, false);
    }

    public static BitmapDrawable getBitmapDrawableFiltered(String key, int requestedWidth, int requestedHeight, boolean forceBilinear) {
        return buildBitmapDrawable(key, requestedWidth, requestedHeight, forceBilinear, true, false);
    }

    /**
     * Decodes and wraps the bitmap. When forceBilinear is true or the filter option is on,
     * antialiasing, dithering and bitmap filtering are all turned off; otherwise the drawable
     * keeps its defaults. Returns null when decoding yields nothing.
     */
    public static BitmapDrawable buildBitmapDrawable(String key, int requestedWidth, int requestedHeight, boolean forceBilinear, boolean useNativeScaling, boolean allowUpscale) {
        Bitmap bitmap = decodeBitmap(key, requestedWidth, requestedHeight, useNativeScaling, allowUpscale);
        if (bitmap != null) {
            BitmapDrawable drawable = AppUtils.bitmapToDrawable(bitmap);
            if (!forceBilinear && !isSmoothingEnabled()) {
                return drawable;
            }
            drawable.setAntiAlias(false);
            drawable.setDither(false);
            drawable.setFilterBitmap(false);
            return drawable;
        }
        return null;
    }

    public static BitmapDrawable getBitmapDrawableOpts(String key, boolean forceBilinear) {
        return getBitmapDrawableFiltered(key, Integer.MAX_VALUE, Integer.MAX_VALUE, forceBilinear);
    }

    /**
     * Full-size decode: with Integer.MAX_VALUE bounds the sample size is 1 and no scaling happens.
     */
    public static Bitmap getBitmap(String key) {
        return decodeBitmap(key, Integer.MAX_VALUE, Integer.MAX_VALUE, true, false);
    }

    /**
     * Any exception, such as a missing JSON key or a null key, is swallowed and returns whatever
     * had been decoded so far, which is null unless the failure came after decoding.
     */
    private static Bitmap decodeBitmap(String key, int requestedWidth, int requestedHeight, boolean useNativeScaling, boolean allowUpscale) {
        Bitmap bitmap = null;
        try {
            Bitmap source;
            byte[] bytes;
            if (key.endsWith("_autoS")) {
                source = (Bitmap) generatedBitmaps.get(key);
                bytes = null;
            } else if (imageBytes != null) {
                bytes = (byte[]) imageBytes.get(key);
                source = null;
            } else if (jsonImages == null) {
                source = null;
                bytes = null;
            } else {
                // Flag 0 is Base64.DEFAULT; getString throws for a missing key, which is caught
                // below.
                bytes = Base64.decode(jsonImages.getString(key), 0);
                source = null;
            }
            if (bytes != null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // First pass reads only the dimensions into opts.outWidth and opts.outHeight, so
                // calculateSampleSize can run without allocating pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                opts.inSampleSize = useNativeScaling ? calculateSampleSize(opts, requestedWidth, requestedHeight) : 1;
                opts.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                // After the second decode, outWidth and outHeight describe the subsampled bitmap.
                // Scaling up happens only when allowUpscale is set and some finite requested
                // dimension exceeds the decoded one.
                if (!allowUpscale || ((requestedHeight >= Integer.MAX_VALUE || requestedHeight <= opts.outHeight) && (requestedWidth >= Integer.MAX_VALUE || requestedWidth <= opts.outWidth))) {
                    return bitmap;
                }
                int targetWidth = requestedWidth;
                if (requestedWidth < 0) {
                    targetWidth = Math.round(((float) (opts.outWidth * requestedHeight)) / ((float) opts.outHeight));
                }
                return Bitmap.createScaledBitmap(bitmap, targetWidth, requestedHeight < 0 ? Math.round(((float) (opts.outHeight * targetWidth)) / ((float) opts.outWidth)) : requestedHeight, false);
            } else if (source != null) {
                // Generated bitmaps are never subsampled, so native scaling here means scaling
                // down with createScaledBitmap when either requested dimension is finite,
                // non-negative and smaller than the source.
                if (useNativeScaling && ((requestedHeight < Integer.MAX_VALUE && requestedHeight >= 0 && requestedHeight < source.getHeight()) || (requestedWidth < Integer.MAX_VALUE && requestedWidth >= 0 && requestedWidth < source.getWidth()))) {
                    int targetWidth2 = requestedWidth;
                    if (requestedWidth < 0) {
                        targetWidth2 = Math.round(((float) (source.getWidth() * requestedHeight)) / ((float) source.getHeight()));
                    }
                    return Bitmap.createScaledBitmap(source, targetWidth2, requestedHeight < 0 ? Math.round(((float) (source.getHeight() * targetWidth2)) / ((float) source.getWidth())) : requestedHeight, false);
                } else if (!allowUpscale || ((requestedHeight >= Integer.MAX_VALUE || requestedHeight <= source.getHeight()) && (requestedWidth >= Integer.MAX_VALUE || requestedWidth <= source.getWidth()))) {
                    // Otherwise the bitmap comes back at its stored size through
                    // Bitmap.createBitmap.
                    return Bitmap.createBitmap(source);
                } else {
                    int targetWidth3 = requestedWidth;
                    if (requestedWidth < 0) {
                        targetWidth3 = Math.round(((float) (source.getWidth() * requestedHeight)) / ((float) source.getHeight()));
                    }
                    return Bitmap.createScaledBitmap(source, targetWidth3, requestedHeight < 0 ? Math.round(((float) (source.getHeight() * targetWidth3)) / ((float) source.getWidth())) : requestedHeight, false);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            return bitmap;
        }
    }

    /**
     * Reads the image style option once and caches it; reset forces a fresh read.
     */
    public static int getSampleSize() {
        if (sampleSizeSetting == null) {
            sampleSizeSetting = GameData.getOptionIndex(OptionsActivity.imageStyleKey);
        }
        return sampleSizeSetting.intValue();
    }

    public static boolean isAutoImage(String key) {
        return key != null && key.endsWith("_autoS");
    }

    /**
     * Clears every source and the cached option, so hasImage returns false and decoding returns
     * null until new sources are installed.
     */
    public static void reset() {
        jsonImages = null;
        imageBytes = null;
        sampleSizeSetting = null;
        generatedBitmaps.clear();
    }

    /**
     * Replaces the bytes map, which then overrides any JSON images already set.
     */
    public static void setImageBytes(String file64, HashMap imageBytes2) {
        imageBytes = imageBytes2;
    }

    public static void setJsonImages(String file64, JSONObject jsonImages2) {
        jsonImages = jsonImages2;
    }

    /**
     * Option index 1 of the image filter setting counts as enabled; buildBitmapDrawable then turns
     * off filtering on the drawables it builds.
     */
    public static boolean isSmoothingEnabled() {
        return GameData.getOptionIndex(OptionsActivity.imageFilterKey) == 1;
    }

    // Skipped while a data pack import is in progress
    static {
        // Runs once, when the class is first initialized, so the splash request depends on the
        // import flags at that moment.
        if (!DataPackStorage.importing && !ArrowPayloadCodec.inProgress) {
            ScreenNavigator.showSplash();
        }
    }
}
