/*
 * Lays out and draws the scene that is laid over the camera photo, then hands a snapshot of it to
 * the camera activity. `loadRoute` picks the creatures, either encounters built from `SpeciesData`
 * when the mode is negative, or the team or a box from `GameData` otherwise. It also gives each
 * creature random placement values and records its image size, and it tags the scene with the
 * current region's name, number and `RatingPair`. `onDraw` turns those values into pixel sizes and
 * positions for the current canvas and sorts by visible bottom edge so nearer items paint last. It
 * then adds the route badge, labels and footer. `refreshMode` or `toggleMode` must precede
 * `loadRoute` for a mode change to take effect.
 */
package com.galleto.gms.activities;

import app.core.BaitManager;
import app.core.ImageLoader;
import app.core.SpeciesData;

import app.bait.GameData;

import app.cards.AppUtils;
import app.cards.Creature;
import app.cards.Pet;
import app.cards.RatingPair;
import app.cards.RegionMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.galleto.gms.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class RoutePhotoView extends View {
    /**
     * Chance per load, 0.4%, that slot 0 is forced to come from the encounter table's alternate
     * form.
     */
    private static BigDecimal CHANCE_THRESHOLD = new BigDecimal("0.004");
    /**
     * Chance per slot, 30%, that a slot draws from the {1, 100} array instead of the level
     * bracket.
     */
    private static BigDecimal MAX_ALPHA_RATIO = new BigDecimal("0.3");
    private Paint activePaint;
    private Bitmap drawBitmap;
    private Paint footerPaint;
    private Typeface footerTypeface;
    private boolean hasSubLabel;
    private float iconScale;
    private int iconWidth;
    private float iconX;
    private Matrix matrix;
    /**
     * Negative means encounter mode, 0 the team, and any positive value is passed to `GameData` as
     * a box index.
     */
    private int mode = -1;
    private RouteItem currentItem;
    /**
     * Raw-typed list of `RouteItem`, rebuilt by `loadRoute` and re-sorted in place by `onDraw`.
     */
    private List items;
    private BitmapFactory.Options decodeOptions;
    private int subIconWidth;
    private float subIconScale;
    private float subIconX;
    private Paint subLabelPaint;
    private Typeface labelTypeface;
    private String routeName;
    private String routeNameText;
    private int routeNumber;
    private String routeNumberText;
    private RatingPair routeInfo;
    private Paint routePaintFiltered;
    private Paint routePaint;
    private Paint labelPaint;
    private String subLabelText;
    private Rect textBounds;
    private Bitmap subIconBitmap;
    private Bitmap iconBitmap;
    private Bitmap tempBitmap;
    private int textOffset;
    private int textX;
    private float scaleMax;
    private float scaleMin;
    private int viewHeight;
    private int iconHeight;
    private int viewWidth;

    /**
     * Holds one creature's placement: `xPosition` and `yRatio` are percentages fixed at load time,
     * while the scaled size and pixel position are recomputed on every draw. `kind` is 0 for
     * ground, 1 for flying and 2 for a crowded team or box.
     */
    private class RouteItem implements Comparable {
        public float emptyBottom;
        public int bitmapHeight;
        public int bitmapWidth;
        public boolean mirrored;
        public int kind;
        public float rotation;
        public float xPosition;
        public float xPixel;
        public float yPixel;
        public float yRatio;
        public int scaledWidth;
        public int scaledHeight;
        public String routeId;

        private RouteItem() {
            this.bitmapWidth = -1;
            this.bitmapHeight = -1;
        }

        // Orders items by the y position of their visible bottom edge
        public int compareDepth(RouteItem other) {
            // The key is the visible bottom edge, `yPixel + scaledHeight * (1 - emptyBottom)`; for
            // instance 100 + 200 * 0.75 = 250, so the item is drawn after any item whose key is
            // below 250.
            return Float.compare(this.yPixel + ((float) this.scaledHeight) - (((float) this.scaledHeight) * this.emptyBottom), other.yPixel + ((float) other.scaledHeight) - (((float) other.scaledHeight) * other.emptyBottom));
        }

        @Override
        public int compareTo(Object o) {
            return compareDepth((RouteItem) o);
        }
    }

    /**
     * Carries the overlay snapshot and the route tags captured at load time into the activity's
     * picture callback.
     */
    public class PhotoData {
        public Bitmap bitmap;
        public RatingPair info;
        public int mode;
        public String name;
        public int number;

        public PhotoData(Bitmap bitmap, String name, int number, RatingPair info, int mode) {
            this.bitmap = bitmap;
            this.name = name;
            this.number = number;
            this.info = info;
            this.mode = mode;
        }
    }

    public RoutePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layer type 1 is the software layer.
        setLayerType(1, null);
    }

    /**
     * Builds the drawing cache and copies it with `createBitmap` before the cache is turned off
     * again.
     */
    private Bitmap getBitmap() {
        setDrawingCacheEnabled(true);
        buildDrawingCache();
        Bitmap photo = Bitmap.createBitmap(getDrawingCache());
        setDrawingCacheEnabled(false);
        return photo;
    }

    /**
     * Must run before `loadRoute`, which branches on `mode`.
     */
    public void refreshMode() {
        this.mode = MainActivity.pendingPhotoSlot;
    }

    /**
     * Builds new paints and typefaces and then the item list, and ends with `invalidate` so
     * `onDraw` lays out the new items. Each call draws fresh random values, so repeated calls give
     * different scenes.
     */
    public void loadRoute() {
        int petCount;
        int i;
        this.routePaint = new Paint();
        this.routePaint.setAntiAlias(false);
        this.routePaint.setFilterBitmap(false);
        this.routePaintFiltered = new Paint();
        this.labelPaint = new Paint();
        // -16777216 is opaque black (0xFF000000); the footer shadow's -1 is opaque white.
        this.labelPaint.setColor(-16777216);
        this.labelTypeface = Typeface.create(Typeface.createFromAsset(MainActivity.instance.getAssets(), "dirt_road.ttf"), 0);
        this.labelPaint.setTypeface(this.labelTypeface);
        this.labelPaint.setTextSize((float) AppUtils.dpToPx(20));
        this.subLabelPaint = new Paint();
        this.subLabelPaint.setColor(-16777216);
        this.labelTypeface = Typeface.create(Typeface.createFromAsset(MainActivity.instance.getAssets(), "dirt_road.ttf"), 0);
        this.subLabelPaint.setTypeface(this.labelTypeface);
        this.subLabelPaint.setTextSize((float) AppUtils.dpToPx(12));
        this.footerPaint = new Paint();
        this.footerPaint.setColor(Color.parseColor("#aa333333"));
        this.footerTypeface = Typeface.create(Typeface.createFromAsset(MainActivity.instance.getAssets(), "pixelsplitter_bold.ttf"), 0);
        this.footerPaint.setTypeface(this.footerTypeface);
        this.footerPaint.setTextSize((float) AppUtils.dpToPx(10));
        this.footerPaint.setShadowLayer(1.0f, 1.0f, 1.0f, -1);
        this.decodeOptions = new BitmapFactory.Options();
        // `inScaled` off keeps the badge drawables at their stored pixel size, so the dp-based
        // scaling in `onDraw` is the only scaling applied.
        this.decodeOptions.inScaled = false;
        // With no region the labels later draw "???" and "?", and the saved photo carries a null
        // name and a null info.
        RegionMap region = BaitManager.region;
        if (region == null) {
            this.routeName = null;
            this.routeNumber = -1;
            this.routeInfo = null;
        } else {
            this.routeInfo = new RatingPair(BaitManager.originX, BaitManager.originY, BaitManager.zoneType);
            this.routeName = region.getCacheKey();
            this.routeNumber = region.getPointCount();
        }
        this.items = new ArrayList();
        if (this.mode < 0) {
            int slotCount;
            SpeciesData.EncounterTable encounterTable = SpeciesData.buildEncounterTable();
            int[] normalSlots = GameData.getLevelBracket();
            // Passed to `createEncounterWith` in place of the level bracket for forced or
            // 30%-chance slots.
            int[] rareSlots = {1, 100};
            if (encounterTable.useAlt) {
                // An alternate-form table yields exactly one creature, centred at x = 50.
                slotCount = 1;
            } else {
                slotCount = 6;
            }
            Random random = new Random();
            List xPositions = new ArrayList();
            if (!encounterTable.useAlt) {
                for (i = 0; i < slotCount; i++) {
                    // Each of the six values falls in its own band: slot i lies in [16.67*i,
                    // 16.67*i + 8.33), so i = 2 gives 33.3 to 41.7.
                    xPositions.add(Float.valueOf((((100.0f * random.nextFloat()) / 12.0f) + (((float) i) * 16.666666f))));
                }
            } else {
                xPositions.add(Float.valueOf(50.0f));
            }
            // Rarely the first slot is filled from the rare family
            boolean forceRare = (encounterTable.altForm == null || encounterTable.useAlt || random.nextDouble() >= CHANCE_THRESHOLD.doubleValue() || !SpeciesData.isRareFamily(encounterTable.altForm, false)) ? false : true;
            int rareCount = 0;
            boolean isAlphaOrNoShiny = false;
            for (int slot = 0; slot < slotCount; slot++) {
                // Never true when a slot is forced or after three rare slots, so at most three
                // slots use the {1, 100} array.
                if (!encounterTable.useAlt && rareCount < 3 && !forceRare && random.nextDouble() < MAX_ALPHA_RATIO.doubleValue()) {
                    isAlphaOrNoShiny = true;
                } else {
                    isAlphaOrNoShiny = false;
                }
                if (isAlphaOrNoShiny || (forceRare && slot == 0)) {
                    rareCount++;
                }
                int[] sourceSlots = (isAlphaOrNoShiny || (forceRare && slot == 0)) ? rareSlots : normalSlots;
                // The second argument is true only for the forced slot 0 or for an alternate-form
                // table.
                Creature pet = encounterTable.createEncounterWith(sourceSlots, (forceRare && slot == 0) || encounterTable.useAlt);
                this.currentItem = new RouteItem();
                this.currentItem.kind = 0;
                String[] types = pet.getTypeNames();
                if (types != null) {
                    for (String type : types) {
                        // Any type named "flying", in any case, marks the item as kind 1; once
                        // set, later types do not change it.
                        if (this.currentItem.kind == 0 && type.equalsIgnoreCase("flying")) {
                            this.currentItem.kind = 1;
                        }
                    }
                }
                this.currentItem.mirrored = random.nextBoolean();
                // The forced creature gets yRatio 0, the smallest size and highest position;
                // 30%-chance slots stay in [0, 50) and others in [0, 100).
                this.currentItem.yRatio = (forceRare && slot == 0) ? 0.0f : random.nextFloat() * (isAlphaOrNoShiny ? 50.0f : 100.0f);
                // Removing a random entry gives each item a different band.
                this.currentItem.xPosition = ((Float) xPositions.remove(random.nextInt(xPositions.size()))).floatValue();
                // Tilt is uniform in [-8, 8) degrees.
                this.currentItem.rotation = (16.0f * random.nextFloat()) - 8.0f;
                this.currentItem.routeId = pet.getImageName();
                this.tempBitmap = ImageLoader.getBitmap(this.currentItem.routeId);
                // Only the image's size and empty-bottom fraction are kept; if the image does not
                // load, the width stays -1 and `onDraw` skips layout for the item.
                if (this.tempBitmap != null) {
                    this.currentItem.bitmapWidth = this.tempBitmap.getWidth();
                    this.currentItem.bitmapHeight = this.tempBitmap.getHeight();
                    this.currentItem.emptyBottom = AppUtils.emptyBottomFraction(this.tempBitmap);
                    this.tempBitmap.recycle();
                    this.tempBitmap = null;
                }
                this.items.add(this.currentItem);
            }
            this.hasSubLabel = false;
        } else {
            Pet[] pets;
            if (this.mode == 0) {
                // The team array is copied into a new array of the same length.
                Pet[] allPets = GameData.getTeam(false, true, false);
                petCount = allPets.length;
                pets = new Pet[petCount];
                for (i = 0; i < petCount; i++) {
                    pets[i] = allPets[i];
                }
            } else {
                pets = GameData.getBoxPets(this.mode);
                petCount = pets.length;
            }
            Random random = new Random();
            List xPositions = null;
            // Up to six pets share the six bands; with more, each x is fully random and every pet
            // becomes kind 2.
            if (petCount <= 6) {
                xPositions = new ArrayList();
                for (i = 0; i < 6; i++) {
                    xPositions.add(Float.valueOf((((100.0f * random.nextFloat()) / 12.0f) + (((float) i) * 16.666666f))));
                }
            }
            for (Pet pet : pets) {
                this.currentItem = new RouteItem();
                if (petCount > 6) {
                    this.currentItem.kind = 2;
                } else {
                    this.currentItem.kind = 0;
                    String[] types = pet.getTypeNames();
                    if (types != null) {
                        for (String type : types) {
                            if (this.currentItem.kind == 0 && type.equalsIgnoreCase("flying")) {
                                this.currentItem.kind = 1;
                            }
                        }
                    }
                }
                this.currentItem.mirrored = random.nextBoolean();
                // For crowds the percentage is shrunk by a factor in [0.5, 1): for example 80 *
                // 0.75 = 60.
                this.currentItem.yRatio = (100.0f * random.nextFloat()) * (petCount > 6 ? (0.5f * random.nextFloat()) + 0.5f : 1.0f);
                this.currentItem.xPosition = xPositions != null ? ((Float) xPositions.remove(random.nextInt(xPositions.size()))).floatValue() : random.nextFloat() * 100.0f;
                this.currentItem.rotation = (16.0f * random.nextFloat()) - 8.0f;
                this.currentItem.routeId = pet.getImageName();
                this.tempBitmap = ImageLoader.getBitmap(this.currentItem.routeId);
                if (this.tempBitmap != null) {
                    this.currentItem.bitmapWidth = this.tempBitmap.getWidth();
                    this.currentItem.bitmapHeight = this.tempBitmap.getHeight();
                    this.currentItem.emptyBottom = AppUtils.emptyBottomFraction(this.tempBitmap);
                    this.tempBitmap.recycle();
                    this.tempBitmap = null;
                }
                this.items.add(this.currentItem);
            }
            // Only team and box scenes draw the box-name sub-label.
            this.hasSubLabel = true;
        }
        invalidate();
    }

    public void toggleMode() {
        // Any non-negative mode, including a box index, goes back to -1; a negative mode goes to
        // 0.
        this.mode = this.mode < 0 ? 0 : -1;
    }

    public PhotoData getPhotoData() {
        // The snapshot is taken now, while the route tags were captured at the last `loadRoute`.
        return new PhotoData(getBitmap(), this.routeName, this.routeNumber, this.routeInfo, this.mode);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clears to transparent so the camera preview shows through wherever nothing is drawn.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (this.items != null) {
            float maxYPixel;
            int i;
            this.viewWidth = canvas.getWidth();
            this.viewHeight = canvas.getHeight();
            for (i = 0; i < this.items.size(); i++) {
                this.currentItem = (RouteItem) this.items.get(i);
                // Items with width -1 keep their old sizes and positions.
                if (this.currentItem.bitmapWidth >= 0) {
                    // Size grows linearly with `yRatio` from a seventh of the view height to a
                    // half, or to 1/1.8 for kind 2. With a view height of 1400, an image height of
                    // 100 and yRatio 50, the scale is 2 + 0.5 * (7 - 2) = 4.5, giving a height of
                    // 450.
                    this.scaleMax = ((float) this.viewHeight) / (this.currentItem.kind == 2 ? 1.8f : 2.0f);
                    this.scaleMax /= (float) this.currentItem.bitmapHeight;
                    this.scaleMin = (((float) this.viewHeight) / 7.0f) / ((float) this.currentItem.bitmapHeight);
                    this.currentItem.scaledWidth = (int) (((float) this.currentItem.bitmapWidth) * (this.scaleMin + ((this.currentItem.yRatio / 100.0f) * (this.scaleMax - this.scaleMin))));
                    this.currentItem.scaledHeight = (int) (((float) this.currentItem.bitmapHeight) * (this.scaleMin + ((this.currentItem.yRatio / 100.0f) * (this.scaleMax - this.scaleMin))));
                    // Kinds 0 and 1 stay fully inside the width; kind 2 may overhang a third of
                    // its width on the left, since xPosition 0 gives -scaledWidth/3.
                    this.currentItem.xPixel = this.currentItem.kind == 2 ? ((this.currentItem.xPosition / 100.0f) * (((float) this.viewWidth) - (((float) this.currentItem.scaledWidth) / 3.0f))) - (((float) this.currentItem.scaledWidth) / 3.0f) : (this.currentItem.xPosition / 100.0f) * (((float) this.viewWidth) - ((float) this.currentItem.scaledWidth));
                    if (this.currentItem.kind == 2) {
                        // Kind 2 spans the whole height, down to where its bottom third crosses
                        // the edge.
                        this.currentItem.yPixel = (this.currentItem.yRatio / 100.0f) * (((float) this.viewHeight) - ((2.0f * ((float) this.currentItem.scaledHeight)) / 3.0f));
                    } else {
                        // Ground items start at 40% of the height and flying ones at 10%.
                        // Continuing the example, with yRatio 50: 0.5 * (840 - 393.75) + 560 =
                        // 783.1.
                        maxYPixel = ((float) this.viewHeight) * (this.currentItem.kind == 1 ? 0.9f : 0.6f);
                        this.currentItem.yPixel = (this.currentItem.yRatio / 100.0f) * (maxYPixel - ((7.0f * ((float) this.currentItem.scaledHeight)) / 8.0f));
                        RouteItem routeItem = this.currentItem;
                        routeItem.yPixel += ((float) this.viewHeight) * (this.currentItem.kind == 1 ? 0.1f : 0.4f);
                    }
                }
            }
            // Depends on the sizes and positions just computed, because `compareTo` reads them.
            Collections.sort(this.items);
            // The filtered paint smooths scaled sprites when pixelated images are disabled;
            // otherwise the unfiltered paint keeps hard pixels.
            if (SpeciesData.noPixelatedImages) {
                this.activePaint = this.routePaintFiltered;
            } else {
                this.activePaint = this.routePaint;
            }
            for (i = 0; i < this.items.size(); i++) {
                this.currentItem = (RouteItem) this.items.get(i);
                this.tempBitmap = ImageLoader.getBitmap(this.currentItem.routeId);
                if (this.tempBitmap != null) {
                    this.matrix = new Matrix();
                    // Rotates about the centre of the scaled image, then mirrors across x = 0,
                    // which moves the image to negative x.
                    this.matrix.postRotate(this.currentItem.rotation, ((float) this.currentItem.scaledWidth) / 2.0f, ((float) this.currentItem.scaledHeight) / 2.0f);
                    if (this.currentItem.mirrored) {
                        this.matrix.postScale(-1.0f, 1.0f);
                    }
                    Matrix matrix = this.matrix;
                    // Adding `scaledWidth` for mirrored items cancels the shift caused by the
                    // flip, so both cases start at `xPixel`.
                    float translateX = this.currentItem.xPixel + ((float) (this.currentItem.mirrored ? this.currentItem.scaledWidth : 0));
                    float translateY = this.currentItem.yPixel;
                    matrix.postTranslate(translateX, translateY);
                    // The image is re-fetched and rescaled on every draw, and both bitmaps are
                    // recycled right after drawing.
                    this.drawBitmap = Bitmap.createScaledBitmap(this.tempBitmap, this.currentItem.scaledWidth, this.currentItem.scaledHeight, false);
                    canvas.drawBitmap(this.drawBitmap, this.matrix, this.activePaint);
                    this.tempBitmap.recycle();
                    this.tempBitmap = null;
                    this.drawBitmap.recycle();
                    this.drawBitmap = null;
                    this.matrix = null;
                }
            }
            this.iconBitmap = BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.route_adventure, this.decodeOptions);
            // The route badge is scaled to 80 dp tall and placed at the top, 40 dp from the right
            // edge.
            this.iconScale = ((float) AppUtils.dpToPx(80)) / ((float) this.iconBitmap.getHeight());
            this.iconWidth = (int) (((float) this.iconBitmap.getWidth()) * this.iconScale);
            this.iconHeight = (int) (((float) this.iconBitmap.getHeight()) * this.iconScale);
            this.iconX = (float) ((this.viewWidth - this.iconWidth) - AppUtils.dpToPx(40));
            this.matrix = new Matrix();
            this.matrix.postTranslate(this.iconX, 0.0f);
            canvas.drawBitmap(Bitmap.createScaledBitmap(this.iconBitmap, this.iconWidth, this.iconHeight, false), this.matrix, this.routePaint);
            this.routeNameText = this.routeName;
            if (this.routeNameText == null) {
                this.routeNameText = "???";
            }
            this.textBounds = new Rect();
            this.labelPaint.getTextBounds(this.routeNameText, 0, this.routeNameText.length(), this.textBounds);
            // Centres the text over the badge width; the baseline sits 21 dp plus the text height
            // below the top.
            this.textX = (int) (this.iconX + ((this.iconWidth - this.textBounds.width()) / 2.0f));
            this.textOffset = AppUtils.dpToPx(21);
            canvas.drawText(this.routeNameText, (float) this.textX, (float) (this.textOffset + this.textBounds.height()), this.labelPaint);
            StringBuilder builder = new StringBuilder().append(AppUtils.capitalize(SpeciesData.routeAbbrKeyword)).append(" ");
            // A negative route number, as set when there is no region, shows as "?".
            String numberText = (this.routeNumber < 0 ? "?" : this.routeNumber + "");
            this.routeNumberText = builder.append(numberText).toString();
            this.textBounds = new Rect();
            this.labelPaint.getTextBounds(this.routeNumberText, 0, this.routeNumberText.length(), this.textBounds);
            this.textX = (int) (this.iconX + ((this.iconWidth - this.textBounds.width()) / 2.0f));
            this.textOffset = AppUtils.dpToPx(55);
            canvas.drawText(this.routeNumberText, (float) this.textX, (float) (this.textOffset + this.textBounds.height()), this.labelPaint);
            if (this.hasSubLabel) {
                // Team mode (mode 0) shows the box name in upper case; other modes show it
                // unchanged.
                this.subLabelText = GameData.getBoxName(this.mode);
                if (this.mode == 0) {
                    this.subLabelText = AppUtils.toUpperLocale(this.subLabelText);
                }
                this.subIconBitmap = BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.route_subtitle, this.decodeOptions);
                this.subIconScale = ((float) AppUtils.dpToPx(25)) / ((float) this.subIconBitmap.getHeight());
                this.subIconWidth = (int) (((float) this.subIconBitmap.getWidth()) * this.subIconScale);
                // The sub-badge is 25 dp tall, centred under the main badge, with its label
                // baseline 10 dp below the badge plus the text height.
                this.subIconX = this.iconX + ((this.iconWidth - this.subIconWidth) / 2);
                this.matrix = new Matrix();
                this.matrix.postTranslate(this.subIconX, (float) this.iconHeight);
                canvas.drawBitmap(Bitmap.createScaledBitmap(this.subIconBitmap, this.subIconWidth, (int) (((float) this.subIconBitmap.getHeight()) * this.subIconScale), false), this.matrix, this.routePaint);
                this.textBounds = new Rect();
                this.subLabelPaint.getTextBounds(this.subLabelText, 0, this.subLabelText.length(), this.textBounds);
                this.textX = (int) (this.subIconX + ((this.subIconWidth - this.textBounds.width()) / 2.0f));
                this.textOffset = AppUtils.dpToPx(10) + this.iconHeight;
                canvas.drawText(this.subLabelText, (float) this.textX, (float) (this.textOffset + this.textBounds.height()), this.subLabelPaint);
            }
            // The app name is drawn 5 dp from the left and bottom edges in the translucent grey
            // footer paint.
            canvas.drawText(AppUtils.getString(R.string.app_name), (float) AppUtils.dpToPx(5), (float) (this.viewHeight - AppUtils.dpToPx(5)), this.footerPaint);
        }
        super.onDraw(canvas);
    }
}
