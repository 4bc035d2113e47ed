/*
 * Static helpers shared across the app: resource strings, unit and density conversions, bitmap
 * processing, map camera fitting, window-inset handling and status and label lookups. Most helpers
 * reach resources and services through MainActivity.instance, so they only work once that instance
 * is set. recolorWithSeed is the largest path: it counts the hues of vivid pixels and the exact
 * colors of other pixels, groups up to two dominant hues, and draws seeded hue offsets with
 * hueDistance as the spacing check. It then either shifts brightness or rotates hues on a mutable
 * copy of the bitmap. Map fitting runs in two stages: fitMapToRegion chooses the corner
 * coordinates, and fitMapBounds applies them on the UI thread.
 */
package app.cards;

import app.core.BaitManager;
import app.core.CalendarUtils;
import app.core.DialogHelper;
import app.core.GridMath;
import app.bait.GameData;
import app.map.view.RegionMapView;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galleto.gms.activities.MainActivity;
import com.galleto.gms.activities.OptionsActivity;
import com.galleto.gms.utilities.RegionGridPager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapView;

/**
 * Holds only static members plus two small nested holder types, so it is used without instances.
 */
@SuppressWarnings("ALL")
public abstract class AppUtils {

	/**
	 * Preset effects for playAnimationByIndex, which accepts indices 0 to 5 only.
	 */
	private static Techniques[] animations = new Techniques[]{Techniques.Tada, Techniques.Wobble, Techniques.Swing, Techniques.Shake, Techniques.Bounce, Techniques.RubberBand};
	/**
	 * Formats the resource string with the given arguments as format args, using the activity's
	 * locale resources.
	 */
	public static String getString(int id, Object... a) { return MainActivity.instance.getString(id, a); }
	public static String[] getStringArray(int id) { return MainActivity.instance.getResources().getStringArray(id); }
	/**
	 * Runs String.format with the same args over every entry and writes the result back into the
	 * array that is returned.
	 */
	public static String[] getFormattedStringArray(int id, Object... args){
		String[] arr = MainActivity.instance.getResources().getStringArray(id);
		for (int i = 0; i < arr.length; i++)
			arr[i] = String.format(arr[i], args);

		return arr;
	}
	/**
	 * Returns true only when an active network exists and reports both available and connected; it
	 * returns false when there is no active network at all.
	 */
	public static boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null) && ni.isAvailable() && ni.isConnected();
	}

	/**
	 * Saturation of at least 0.35 and value of at least 0.3 count as vivid; recolorWithSeed counts
	 * vivid pixels by hue and all other pixels by exact color.
	 */
	private static boolean isVividColor(float[] hsv) {
		return hsv[1] >= .35f && hsv[2] >= .3f;
	}

	public static String toLowerLocale(String a) {
		return a.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * The cast truncates toward zero, so 100 m gives 328.084 and then 328 ft.
	 */
	public static long metersToFeet(long meters) {
		return (long)(3.28084f * meters);
	}

	/**
	 * Divides feet by 3 before truncating, so 100 m gives 109.36 and then 109 yd.
	 */
	public static long metersToYards(long a) {
		return (long)(3.28084f * a / 3);
	}

	/**
	 * The BigDecimal is built from a double, so the factor carries that double's full binary
	 * expansion instead of a short decimal.
	 */
	public static BigDecimal metersToYardsDecimal(BigDecimal a) {
		return a.multiply(new BigDecimal(1.0936132669448853));
	}

	public static int dpToPx(int a) {
		return dpToPxWith(a, MainActivity.instance.getResources());
	}

	/**
	 * Adding 0.5 before the cast rounds non-negative results to nearest: 10 dp at density 2.625
	 * gives 26.25 + 0.5 and then 26 px.
	 */
	public static int dpToPxWith(int a, Resources res) {
		final float scale = res.getDisplayMetrics().density;
		return (int)(a * scale + 0.5f);
	}

	/**
	 * Does nothing when limitToGridWhenNoSelection is set and there is no current grid point, or
	 * when the network is down or the network-map option index is 0. With forceSelection it uses
	 * the selected pager page; otherwise it uses the current grid point.
	 */
	public static void fitMapToRegion(final RegionGridPager p, MapView v, boolean limitToGridWhenNoSelection, boolean forceSelection) {
		if (limitToGridWhenNoSelection && GridMath.currentPoint == null)
			return;

		if (isNetworkAvailable() && GameData.getOptionIndex(OptionsActivity.networkMapKey) != 0) {
			if (forceSelection) {
				int[] p1 = p.getSelectedPosition();
				RegionMapView r = (RegionMapView)p.getPageAt(p1[0], p1[1]);
				boolean setState = r.isReady();
				// Leaves the map untouched until the selected page reports ready.
				if (!setState)
					return;

				RegionMap data = r.getRegionData();
				int a = r.getZoneIdx();
				// A negative zone index fits the whole region's corner tiles, and any other index
				// fits that slot's corners. Both calls pass longitudes from second of corners 0
				// and 1 and latitudes from first of corners 0 and 2, in fitMapBounds' west, east,
				// north, south order.
				if (a < 0) {
					RatingPair[] b = data.getCornerTiles();
					fitMapBounds(b[0].second, b[1].second, b[0].first, b[2].first, v);
				} else {
					RatingPair[] c = data.getSlot(a).getCorners();
					fitMapBounds(c[0].second, c[1].second, c[0].first, c[2].first, v);
				}
			} else {
				// Bounds come from GridMath offsets around the current point's kind and coordinate
				// at BaitManager's grid cell.
				RatingPair coord = GridMath.currentPoint;
				fitMapBounds(GridMath.lowerOffsetMeters(coord.kind, BaitManager.gridY, coord.first), GridMath.scaledDistance(coord.kind, BaitManager.gridY, coord.first), GridMath.offsetDegrees(coord.kind, BaitManager.gridX), GridMath.lowerOffsetDegrees(coord.kind, BaitManager.gridX), v);
			}
		}
	}

	/**
	 * The scale b ends as 10^p for p of at least 1; any p of 1 or less gives 10. For x = 1.235 and
	 * p = 2, x becomes 123.5, the fraction 0.5 adds 1 to make 124.5, and truncation then division
	 * give 1.24 (subject to float precision). For negative x the fraction is negative, so the
	 * value truncates toward zero.
	 */
	public static float roundToDecimals(float x, int p) {
		int a = 1;
		int b = 10;
		while (a < p) {
			b *= 10;
			a++;
		}
		
		x *= b;
		
		int i1 = (int)x;
		float f1 = (float)i1;
		
		if (x - f1 >= .5f) {
			x += 1f;
		}
		
		return (float)(int)x / (float)b;
	}
	
	public static Bitmap scaleBitmap(Bitmap a, float maxWidthHeight) {
		// The longer side is scaled to maxWidthHeight with the aspect ratio kept, so 200x100 with
		// 50 gives a factor of 0.25 and a 50x25 result; smaller inputs are enlarged.
		float x = maxWidthHeight / (a.getWidth() > a.getHeight() ? a.getWidth() : a.getHeight());
		return Bitmap.createScaledBitmap(a, (int)(a.getWidth() * x), (int)(a.getHeight() * x), true);
	}
	
	/**
	 * Returns silently if any bound is null. Otherwise it hops to the UI thread, loads the style,
	 * hides attribution, logo and compass, locks the camera target to the bounds and moves the
	 * camera to fit them. It then stretches the MapView itself so that the requested span fills
	 * it.
	 */
	private static void fitMapBounds(BigDecimal west, BigDecimal east, BigDecimal north, BigDecimal south, MapView v_) {
		final MapView v = v_;

		if (west != null && east != null && north != null && south != null) {
			MainActivity.instance.runOnUiThread(() -> {
				v.getMapAsync(map -> {
					map.setStyle("https://tiles.openfreemap.org/styles/liberty");

					map.getUiSettings().setAttributionEnabled(false);
					map.getUiSettings().setLogoEnabled(false);
					map.getUiSettings().setCompassEnabled(false);

					// MapLibre's LatLngBounds constructor takes north, east, south, west in that
					// order, which differs from this method's parameter order.
					LatLngBounds bounds = new LatLngBounds(north.doubleValue(), east.doubleValue(), south.doubleValue(), west.doubleValue());
					map.setLatLngBoundsForCameraTarget(bounds);

					CameraPosition b = map.getCameraForLatLngBounds(bounds);

					if (b != null)
						map.setCameraPosition(b);

					// The visible region is read right after the camera move, so it reflects the
					// fitted camera; it usually differs from the requested bounds because of the
					// view's aspect ratio.
					final LatLngBounds a = map.getProjection().getVisibleRegion().latLngBounds;
					double dw = Math.abs(bounds.longitudeEast - bounds.longitudeWest);
					double dh = Math.abs(bounds.latitudeNorth - bounds.latitudeSouth);
					double aw = Math.abs(a.longitudeEast - a.longitudeWest);
					double ah = Math.abs(a.latitudeNorth - a.latitudeSouth);
					
					double diffw = Math.abs(dw - aw);
					double diffh = Math.abs(dh - ah);

					// Each axis is scaled by visible span over requested span only when they
					// differ by more than 1e-6 degrees: a requested width of 0.01 against a
					// visible width of 0.012 gives scaleX 1.2.
					if (diffw > 0.000001)
						v.setScaleX(Double.valueOf(aw).floatValue() / Double.valueOf(dw).floatValue());
					if (diffh > 0.000001)
						v.setScaleY(Double.valueOf(ah).floatValue() / Double.valueOf(dh).floatValue());

					// The view becomes visible only after the camera and scale are set.
					v.setVisibility(View.VISIBLE);
				});
			});
		}
	}

	public static void adjustPanelHeights(
			final View rootView,
			final View topPanel,
			final View bottomPanel
	) {
		// The top spacer always takes the status-bar top inset. The bottom panel takes the
		// system-bar bottom inset as its height; if that is 0 it takes the right inset as its
		// width, and if both are 0 it is hidden. Insets are returned unconsumed in every branch,
		// so child views still receive them.
		ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
			// Top inset → spacer height
			int topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
			ViewGroup.LayoutParams spacerLayoutParams = topPanel.getLayoutParams();
			spacerLayoutParams.height = topInset;
			topPanel.setLayoutParams(spacerLayoutParams);

			// Bottom inset → spacer height
			int bottomHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
			if (bottomHeight != 0) {
				ViewGroup.LayoutParams bottomSpacerLayoutParams = bottomPanel.getLayoutParams();
				bottomSpacerLayoutParams.height = bottomHeight;
				bottomPanel.setLayoutParams(bottomSpacerLayoutParams);
				return insets;
			} else {
				int bottomWidth = insets.getInsets(WindowInsetsCompat.Type.systemBars()).right;
				if (bottomWidth != 0) {
					ViewGroup.LayoutParams bottomSpacerLayoutParams = bottomPanel.getLayoutParams();
					bottomSpacerLayoutParams.width = bottomWidth;
					bottomPanel.setLayoutParams(bottomSpacerLayoutParams);
					return insets;
				} else {
					bottomPanel.setVisibility(View.GONE);
				}
			}

			return insets;
		});
	}

	/**
	 * Makes the window draw edge to edge behind the system bars. System bar backgrounds must be
	 * drawn by the window and the translucent flags cleared for the two bar colors to take effect;
	 * both bars get the same color resource.
	 */
	public static void configureSystemBars(Activity activity) {
		Window w = activity.getWindow();

		WindowCompat.setDecorFitsSystemWindows(w, false);
		w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		w.setStatusBarColor(activity.getResources().getColor(2131100162));
		w.setNavigationBarColor(activity.getResources().getColor(2131100162));
	}

	public static Bitmap recolorWithSeed(Bitmap bitmap, String seed) {
		// Works on a mutable copy, so the input bitmap is left unchanged. The seed's hashCode
		// seeds every random draw, so equal seeds always give equal output, and a null seed
		// throws.
		Bitmap recolored = bitmap.copy(bitmap.getConfig(), true);

		int width = recolored.getWidth();
		int height = recolored.getHeight();
		int[] pixels = new int[width * height];
		recolored.getPixels(pixels, 0, width, 0, 0, width, height);

		float[] hsv = new float[3];
		Map<Float, Integer> hueMap = new HashMap<>();
		Map<Integer, Integer> colorFrequency = new HashMap<>();
		SparseIntArray pixelColors = new SparseIntArray();

		boolean isUsingColorEval = false;

		// Step 1: Analyze image
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			int alpha = Color.alpha(pixel);

			if (alpha > 0) {
				pixelColors.put(i, pixel);
				Color.colorToHSV(pixel, hsv);

				if (isVividColor(hsv)) {
					int count = hueMap.containsKey(hsv[0]) ? hueMap.get(hsv[0]) : 0;
					hueMap.put(hsv[0], count + 1);
				} else {
					int count = colorFrequency.containsKey(pixel) ? colorFrequency.get(pixel) : 0;
					colorFrequency.put(pixel, count + 1);
				}
			}
		}

		// Step 2: Sort colors by frequency
		List<Float> sortedHues = new ArrayList<>(hueMap.keySet());
		// Both sorts order by descending pixel count; the counts are non-negative and bounded by
		// the pixel count, so the subtracting comparators cannot overflow.
		Collections.sort(sortedHues, new Comparator<Float>() {
			@Override
			public int compare(Float a, Float b) {
				return hueMap.get(b) - hueMap.get(a);
			}
		});

		List<Integer> sortedColors = new ArrayList<>(colorFrequency.keySet());
		Collections.sort(sortedColors, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return colorFrequency.get(b) - colorFrequency.get(a);
			}
		});

		// Step 3: Decide whether non-vivid colors get a brightness change instead of a hue shift
		if (!sortedColors.isEmpty() && !(sortedHues.size() >= 2 && colorFrequency.get(sortedColors.get(0)) <= hueMap.get(sortedHues.get(0)) + hueMap.get(sortedHues.get(1)))) {
			isUsingColorEval = true;
		}

		// Step 4: Select hue clusters
		List<Pair> selectedHues = new ArrayList<>();
		// Hues within 30 degrees of a cluster's reference hue belong to that cluster, both when
		// clusters are built and when pixels are recolored.
		float clusterThreshold = 30;

		if (selectedHues.size() > 0) {
			selectedHues.clear();
			clusterThreshold = 25;
		}

		// Greedy grouping in frequency order: each hue joins the nearest existing cluster within
		// the threshold, or else starts a new one. The count stored in second is the number of
		// distinct hues merged, not pixels. The loop stops as soon as two clusters exist, so every
		// later hue is ignored.
		for (float hue : sortedHues) {
			int closest = -1;
			float shortestDistance = 360;
			for (int i = 0; i < selectedHues.size(); i++) {
				float distance = hueDistance(hue, (Float) selectedHues.get(i).first);
				if (distance < shortestDistance) {
					shortestDistance = distance;
					closest = i;
				}
			}
			if (closest >= 0 && shortestDistance <= clusterThreshold) {
				Pair entry = selectedHues.get(closest);
				selectedHues.set(closest, new Pair((Float) entry.first, (Integer) entry.second + 1));
			} else {
				selectedHues.add(new Pair(hue, 1));
			}
			if (selectedHues.size() >= 2) break;
		}

		// Step 5: Choose target hues with minimum distance
		int usable = selectedHues.size();
		float[] targetHues = new float[usable];
		if (selectedHues.size() > 0) {
			Random rand = new Random(seed.hashCode());

			targetHues[0] = 15 + rand.nextFloat() * 330;
			float primaryTarget = ((Float) selectedHues.get(0).first + targetHues[0]) % 360;

			if (selectedHues.size() > 1) {
				// The second offset is redrawn until the rotated secondary hue is at least min(50,
				// original gap) away from the rotated primary. For clusters at 10 and 40 degrees
				// the rotated pair must stay 30 apart.
				float minDist = Math.min(50, hueDistance((Float) selectedHues.get(0).first, (Float) selectedHues.get(1).first));
				float recolorDev;

				do {
					targetHues[1] = 15 + rand.nextFloat() * 330;
					float secondaryTarget = ((Float) selectedHues.get(1).first + targetHues[1]) % 360;
					recolorDev = hueDistance(primaryTarget, secondaryTarget);
				} while (recolorDev < minDist);
			}
		}

		// Step 6: Tweak brightness
		float brightnessMod = 0;

		// Uses the most frequent non-vivid color. A fresh Random with the same seed is created, so
		// its first float equals the one behind targetHues[0].
		if (isUsingColorEval) {
			Color.colorToHSV(sortedColors.get(0), hsv);
			Random rand = new Random(seed.hashCode());

			// Determine if image will be darkened or lightened
			boolean vividColor = hsv[1] >= .35f;
			// A non-vivid color that is saturated must have value below 0.3, so both tests select
			// dark colors, and those get a positive mod in [0.1, 1 - v). For v = 0.3 the range is
			// 0.1 to 0.7. Light desaturated colors get a negative mod in (-(v - 0.3), -0.1]; for v
			// = 0.8 it goes down to -0.5.
			boolean invert = vividColor || hsv[2] < .5;
			if (invert) {
				brightnessMod = 0.1f + (rand.nextFloat() * ((1 - (hsv[2]) - (0.1f))));
			}
			else {
				// Light desaturated colors
				brightnessMod = -0.1f - (rand.nextFloat() * (hsv[2] - 0.4f));
			}
		}

		// Step 7: Apply transformations
		boolean adjustBrightness = isUsingColorEval;
		int[] clusterColorCount = new int[2];
		Map<Integer, Boolean> primarySamples = new HashMap<>();

		// Iterates only the positions recorded in step 1 and writes the results into the same
		// pixels array that setPixels copies back later.
		for (int i = 0; i < pixelColors.size(); i++) {
			int position = pixelColors.keyAt(i);
			int pixel = pixelColors.get(position);
			int alpha = Color.alpha(pixel);
			Color.colorToHSV(pixel, hsv);

			if (alpha - 0 > 0) {
				// In brightness mode, non-vivid pixels only change value: a positive mod brightens
				// dark ones, capped at 1, and a negative mod darkens light desaturated ones,
				// floored at 0.2. Any other non-vivid pixel is re-encoded unchanged.
				if (adjustBrightness && !isVividColor(hsv)) {
					// Brighten dark non-vivids
					if ((brightnessMod > 0 && (hsv[1] >= .35f || hsv[2] < .5)))
						hsv[2] = Math.min(1, hsv[2] + brightnessMod);

					// Darken light desaturated non-vivids
					else if (brightnessMod < 0 && hsv[1] < .35f && hsv[2] >= .5)
						hsv[2] = Math.max(.2f, hsv[2] + brightnessMod);

					pixels[position] = Color.HSVToColor(alpha, hsv);
				} else {
					// Apply hue
					int closest = -1;
					float shortestDistance = 360;
					for (int j = 0; j < selectedHues.size(); j++) {
						float hueDiff = hueDistance(hsv[0], (Float) selectedHues.get(j).first);
						if (hueDiff < shortestDistance) {
							shortestDistance = hueDiff;
							closest = j;
						}
					}
					// Pixels farther than the threshold from every cluster keep their color, as do
					// all pixels when no cluster exists, because the distance then stays 360.
					if (shortestDistance <= clusterThreshold) {
						// Remember source colors whose hue is exactly a cluster's reference hue
						float srcHueOrig = hsv[0];
						int srcPixel = Color.HSVToColor(alpha, hsv);
						// Rotates the hue by the cluster's offset with wraparound, then
						// hueShiftFor may lower the saturation of the result.
						hsv[0] = (hsv[0] + targetHues[closest]) % 360;
						hsv[1] += hueShiftFor(hsv);
						if (!primarySamples.containsKey(srcPixel) && closest >= 0 && srcHueOrig == (Float) selectedHues.get(closest).first) {
							primarySamples.put(srcPixel, true);
						}

						int dstPixel = Color.HSVToColor(alpha, hsv);
						pixels[position] = dstPixel;

						if (closest >= 0)
							clusterColorCount[closest]++;
					}
				}
			}
		}
		
		recolored.setPixels(pixels, 0, width, 0, 0, width, height);
		
		return recolored;
	}
	/**
	 * Shortest angular distance, from 0 to 180: for 350 and 10 the candidates are 20 and 340, so
	 * the result is 20.
	 */
	private static float hueDistance(float a, float b) {
		return Math.min((b - a + 360) % 360, (a - b + 360) % 360);
	}

	public static void playAnimation(View v, Techniques animation, long duration) {
		YoYo.with(animation)
				.duration(duration)
				.playOn(v);
	}

	/**
	 * Indices outside the preset array are ignored; every preset plays for 700 ms.
	 */
	public static void playAnimationByIndex(View v, int idx) {
		if (idx >= 0 && idx < animations.length) playAnimation(v, animations[idx], 700);
	}

	/**
	 * Returns -0.3 only for results with saturation above 0.8, value above 0.7 and hue between 220
	 * and 330, so a saturation of 0.9 drops to 0.6; every other color gets 0.
	 */
	private static float hueShiftFor(float[] hsv) {
		return hsv[1] > 0.8f && hsv[2] > 0.7f && hsv[0] >= 220 && hsv[0] <= 330 ? -0.30f : 0f;
	}

	/**
	 * Masks to the low byte and left-pads to two digits: 10 gives "0a", 300 gives 44 and "2c", and
	 * -1 gives "ff".
	 */
	public static String toHexByte(int n) {
		StringBuilder b = new StringBuilder(Integer.toHexString(n & 0xff));
		while (b.length() < 2) {
			b.insert(0, "0");
		}

		return b.toString().toLowerCase();
	}

	/**
	 * Counts up without bound; isReached holds once count is at least limit, so a limit of 0 or
	 * less is reached at once.
	 */
	public static class Counter {
		private int count = 0, limit;

		public Counter(int limit) {
			this.limit = limit;
		}

		public void increment() {
			count++;
		}

		public boolean isReached() {
			return count >= limit;
		}

		public void reset() {
			count = 0;
		}
	}

	public static void updateBackgroundAlpha(RegionGridPager p) {
		// Without a network map the background is fully opaque. Otherwise each call cycles the
		// alpha: 1 becomes 0.4, any other non-zero value becomes 0, and 0 becomes 1.
		boolean q = !isNetworkAvailable() || GameData.getOptionIndex(OptionsActivity.networkMapKey) == 0;
		float a = p.backgroundAlpha;
		p.setBackgroundAlpha(q ? 1 : (a != 0 ? (a == 1 ? 0.4f : 0) : 1));
	}

	public static String toUpperLocale(String a) {
		return a.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Needs a non-empty string, because substring(0, 1) throws on "".
	 */
	public static String capitalize(String a) {
		return toUpperLocale(a.substring(0, 1)) + a.substring(1);
	}

	public static String decapitalize(String a) {
		return toLowerLocale(a.substring(0, 1)) + a.substring(1);
	}

	/**
	 * English ordinal suffix: 1 gives "st", 2 "nd", 3 "rd", 11 to 13 and the rest "th".
	 */
	public static String ordinalSuffix(int n) {
		// The teens are checked before the last digit: 112 gives 12 and "th", while 122 gives 22,
		// then 2 and "nd".
		int lastTwo = Math.abs(n) % 100;
		if (lastTwo >= 11 && lastTwo <= 13)
			return "th";
		switch (lastTwo % 10) {
			case 1:
				return "st";
			case 2:
				return "nd";
			case 3:
				return "rd";
			default:
				return "th";
		}
	}

	public static Bitmap viewToBitmap(View v) {
		// The view must already be laid out, because createBitmap throws on zero width or height;
		// a white fill stands in when the view has no background.
		Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		Drawable bgDrawable =v.getBackground();
		if (bgDrawable!=null)
			bgDrawable.draw(canvas);
		else
			canvas.drawColor(Color.WHITE);

		v.draw(canvas);
		return returnedBitmap;
	}

	public static BitmapDrawable bitmapToDrawable(Bitmap a) {
		return new BitmapDrawable(MainActivity.instance.getResources(), a);
	}

	/**
	 * Uses 31-based hashing over bytes[start] through bytes[len], with len as the last index,
	 * included. A null array returns the seed or 0. A null seed starts at 1, and byte values found
	 * in exclude are skipped. For {1, 2} with start 0, len 1, no exclusions and no seed: 1*31+1 =
	 * 32, then 32*31+2 = 994.
	 */
	public static int hashBytesExcluding(byte[] bytes, int start, int len, byte[] exclude, Integer hashOrNull) {
		Integer hash = hashOrNull;
		if (bytes == null) {
			return hash != null ? hash.intValue() : 0;
		}
		int hash2 = hash == null ? 1 : hash.intValue();
		if (exclude == null) {
			for (int i = start; i <= len; i++) {
				hash2 = (hash2 * 31) + bytes[i];
			}
			return hash2;
		}
		int excludeLen = exclude.length;
		for (int i2 = start; i2 <= len; i2++) {
			byte b = bytes[i2];
			boolean shouldInclude = true;
			for (int j = 0; shouldInclude && j < excludeLen; j++) {
				if (exclude[j] == b) {
					shouldInclude = false;
				}
			}
			if (shouldInclude) {
				hash2 = (hash2 * 31) + b;
			}
		}
		return hash2;
	}

	public static Bitmap withHue(Bitmap a, float hue) {
		// Replaces the hue of every non-transparent pixel while keeping saturation, value and
		// alpha, so pure grays stay gray.
		Bitmap recolored = a.copy(a.getConfig(), true);

		int width = recolored.getWidth();
		int height = recolored.getHeight();
		int[] pixels = new int[width * height];
		recolored.getPixels(pixels, 0, width, 0, 0, width, height);

		float[] hsv = new float[3];
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			int alpha = Color.alpha(pixel);

			if (alpha > 0) {
				Color.colorToHSV(pixel, hsv);
				hsv[0] = hue;
				pixels[i] = Color.HSVToColor(alpha, hsv);
			}
		}

		recolored.setPixels(pixels, 0, width, 0, 0, width, height);

		return recolored;
	}

	public static Bitmap cropAndPad(Bitmap b, Integer padding) {
		// Returns null for null input. Otherwise it finds the box of pixels with alpha above 0:
		// top and bottom rows are scanned over the full width, then left and right columns only
		// between those rows.
		if (b == null) return null;
		int w = b.getWidth();
		int h = b.getHeight();
		int l = 0, r = w - 1, t = 0, bt = h - 1;
		boolean found = false;

		// Check pixels from the top
		for (int y = 0; !found && y < h; y++) {
			for (int x = 0; !found && x < w; x++) {
				if (((b.getPixel(x, y) >> 24) & 0xff) > 0) {
					t = y;
					found = true;
				}
			}
		}

		found = false;
		// Check pixels from the bottom
		for (int y = h - 1; !found && y >= 0; y--) {
			for (int x = 0; !found && x < w; x++) {
				if (((b.getPixel(x, y) >> 24) & 0xff) > 0) {
					bt = y;
					found = true;
				}
			}
		}

		found = false;
		// Check pixels from the left
		for (int x = 0; !found && x < w; x++) {
			for (int y = t; !found && y <= bt; y++) {
				if (((b.getPixel(x, y) >> 24) & 0xff) > 0) {
					l = x;
					found = true;
				}
			}
		}

		found = false;
		// Check pixels from the right
		for (int x = w - 1; !found && x >= 0; x--) {
			for (int y = t; !found && y <= bt; y++) {
				if (((b.getPixel(x, y) >> 24) & 0xff) > 0) {
					r = x;
					found = true;
				}
			}
		}

		Bitmap cropped = Bitmap.createBitmap(b, l, t, r - l + 1, bt - t + 1);

		// Create a square bitmap with the specified padding
		if (padding != null) {
			// Padding is given in dp. The crop is centered in a square of side max(w, h) plus
			// twice the padding: 40x20 with 5 dp at density 2 gives 10 px, a side of 60, and a
			// draw at (10, 20).
			padding = dpToPx(padding);
			int s = Math.max(cropped.getWidth() + padding * 2, cropped.getHeight() + padding * 2);
			Bitmap squareBitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(squareBitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(cropped, (s - cropped.getWidth()) / 2, (s - cropped.getHeight()) / 2, paint);
			cropped = squareBitmap;
		}
		return cropped;
	}

	public static Action showChoiceDialog(final boolean single, String prompt, JSONArray choices, final HashSet selectedValue, final ListCallback onResult, Action onCancel){
		try {
			final int choicesLength = choices.length();
			String[] items = new String[choicesLength];
			final boolean[] chosen = new boolean[choicesLength];
			for (int i = 0; i < choicesLength; i++) {
				final JSONObject item = choices.getJSONObject(i);
				items[i] = item.getString("name");
				// Single mode starts with everything checked, as does multi mode with an empty
				// selection; otherwise an item is checked when its "num" is in selectedValue.
				chosen[i] = single ? true : (selectedValue.isEmpty() ? true : selectedValue.contains(item.getInt("num")));
			}

			TextView v = new TextView(MainActivity.instance);
			v.setText(getString(single ? 2131820680 : 2131820679));
			v.setPadding(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(10));

			// The confirm action collects the "num" of each checked item. onResult fires in single
			// mode always, and in multi mode only if the set changed: with a selection of {2, 5},
			// checking 5 and 2 gives the same size and contents, so there is no callback.
			return DialogHelper.showMultiChoiceDialog(getString(2131820681, prompt), v, items, chosen, getString(single ? 2131820678 : 2131820677), false,() -> {
				try {
					ArrayList<Integer> values = new ArrayList<>();

					for (int i1 = 0; i1 < choicesLength; i1++) {
						if (chosen[i1]) values.add(choices.getJSONObject(i1).getInt("num"));
					}

					boolean isDifferent = single || values.size() != selectedValue.size();
					if (!isDifferent) {
						for (Integer value : values) {
							if (!selectedValue.contains(value)) {
								isDifferent = true;
								break;
							}
						}
					}

					if (!isDifferent)
						return;
					else
						onResult.accept(values);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}, onCancel);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached only when reading choices throws before the dialog is built.
		return null;
	}

	public static int pxToDp(int px) {
		return pxToDpWith(px, MainActivity.instance.getResources());
	}

	/**
	 * Rounds to nearest for non-negative values: 27 px at density 2.625 gives 10.29 + 0.5 and then
	 * 10 dp.
	 */
	public static int pxToDpWith(int px, Resources resources) {
		return (int) ((px / resources.getDisplayMetrics().density) + 0.5f);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned directly, so changes to the result affect the
		// drawable.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;
		// Check if the drawable has dimensions, else create a 1x1 pixel bitmap
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static int averageColor(Bitmap bitmap, float brightness) {
		// Uses plain averaging: alpha comes from brightness, with no blending toward white and no
		// channel offset.
		return averageColorAdjusted(bitmap, brightness, false, 0);
	}

	public static int averageColorAdjusted(Bitmap bitmap, float brightness, boolean lighten, int countouredMod) {
		// Get the dimensions of the bitmap
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Define the size of the center region to sample (at most 100x100 pixels)
		int sampleWidth = Math.min(width, 100);
		int sampleHeight = Math.min(height, 100);

		final int sqs = sampleWidth * sampleHeight;

		// Create an array to hold the pixel data
		int[] pixels = new int[sqs];

		// Get the pixel data from the center region
		bitmap.getPixels(pixels, 0, sampleWidth, (width - sampleWidth) / 2, (height - sampleHeight) / 2, sampleWidth, sampleHeight);

		// Initialize variables to hold the sum of each color channel and count of non-transparent pixels
		long totalRed = 0;
		long totalGreen = 0;
		long totalBlue = 0;
		long nonTransparentPixelCount = 0;

		// Sum the color values of non-transparent pixels
		for (int pixel : pixels) {
			int alpha = Color.alpha(pixel);
			if (alpha > 0) { // Only consider non-transparent pixels
				totalRed += Color.red(pixel);
				totalGreen += Color.green(pixel);
				totalBlue += Color.blue(pixel);
				nonTransparentPixelCount++;
			}
		}

		// Calculate the average color values
		int avgRed = nonTransparentPixelCount == 0 ? 0 : Math.min(Math.max((int) (totalRed / nonTransparentPixelCount) + countouredMod, 0), 255);
		int avgGreen = nonTransparentPixelCount == 0 ? 0 : Math.min(Math.max((int) (totalGreen / nonTransparentPixelCount) + countouredMod, 0), 255);
		int avgBlue = nonTransparentPixelCount == 0 ? 0 : Math.min(Math.max((int) (totalBlue / nonTransparentPixelCount) + countouredMod, 0), 255);

		int alpha = Math.round((lighten ? 1 : brightness) * 255);

		// Blend toward white instead of using transparency
		if (lighten) {
			// In lighten mode alpha is 255 and each channel is mixed with white: an average of 100
			// at brightness 0.6 gives 255*0.4 + 100*0.6 = 162. Brightness is expected to lie
			// between 0 and 1, since these results are not clamped.
			float interpFactor = 1 - brightness;
			int topValue = 255;

			avgRed = Math.round(topValue * interpFactor + avgRed * brightness);
			avgGreen = Math.round(topValue * interpFactor + avgGreen * brightness);
			avgBlue = Math.round(topValue * interpFactor + avgBlue * brightness);
		}

		return makeColor(alpha, avgRed, avgGreen, avgBlue);
	}

	public static float emptyBottomFraction(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int t = height;
		boolean found = false;
		// Needs a width of at least 5, because the step is width / 5 and the offset update takes a
		// modulo by it.
		int sampleStep = width / 5;
		int sampleOfs = 0;

		// Check pixels from the bottom
		for (int y = height - 1; !found && y >= 0; y--) {
			for (int x = sampleOfs; !found && x < width; x = x + sampleStep) {
				// Get the alpha value of the pixel
				int alpha = (bitmap.getPixel(x, y) >> 24) & 0xFF;

				// If the pixel is not fully transparent, we found the trim position
				if (alpha > 0) {
					t = y;
					found = true;
				}
			}
			// The sample offset moves by 2 on each row, so successive rows test different columns
			// between the stepped samples.
			sampleOfs = (sampleOfs + 2) % sampleStep;
		}

		// t is the lowest row where a non-transparent sample was found, or height if none was.
		// Height 100 with a hit at row 79 gives 21/100 = 0.21, and no hit gives 0.
		return (float)(height - t) / height;
	}

	public static float hueOf(int colorInt) {
		float[] hsv = new float[3];
		Color.colorToHSV(colorInt, hsv);
		// now hsv[0] is the hue angle 0–360
		return hsv[0];
	}

	/**
	 * Each channel is shifted then masked, so values outside 0 to 255 wrap instead of clamping: a
	 * red of 256 becomes 0.
	 */
	public static int makeColor(int alpha, int red, int green, int blue) {
		// Keep only the lowest 8 bits of each channel
		alpha = alpha << 24 & 0xFF000000;

		red = red << 16 & 0x00FF0000;
		green = green << 8 & 0x0000FF00;
		blue = blue & 0x000000FF;

		// Combine the ARGB values into a single int
		return alpha | red | green | blue;
	}

	public static String getCompassDirection() {
		// Splits the heading into 16 sectors of 22.5 degrees that alternate between a single
		// direction name and a pair joined by a two-argument format string. For example, 45 falls
		// in a single-name sector and 20 in a pair. Edge values such as 11.25 go to the pair
		// sectors, and a NaN heading fails every test and reaches the final pair.
		float azimuth = MainActivity.getHeading();

		int[] directions = new int[0];
		if ((azimuth < 11.25f || azimuth > 348.75f))
			directions = new int[]{2131820634};
		else if (azimuth >= 11.25f && azimuth <= 33.75f)
			directions = new int[]{2131820634, 2131820635};
		else if (azimuth > 33.75f && azimuth < 56.25f)
			directions = new int[]{2131820635};
		else if (azimuth >= 56.25f && azimuth <= 78.75f)
			directions = new int[]{2131820633, 2131820635};
		else if (azimuth > 78.75f && azimuth < 101.25f)
			directions = new int[]{2131820633};
		else if (azimuth >= 101.25f && azimuth <= 123.75f)
			directions = new int[]{2131820633, 2131820638};
		else if (azimuth > 123.75f && azimuth < 146.25f)
			directions = new int[]{2131820638};
		else if (azimuth >= 146.25f && azimuth <= 168.75f)
			directions = new int[]{2131820637, 2131820638};
		else if (azimuth > 168.75f && azimuth < 191.25f)
			directions = new int[]{2131820637};
		else if (azimuth >= 191.25f && azimuth <= 213.75f)
			directions = new int[]{2131820637, 2131820639};
		else if (azimuth > 213.75f && azimuth < 236.25f)
			directions = new int[]{2131820639};
		else if (azimuth >= 236.25f && azimuth <= 258.75f)
			directions = new int[]{2131820640, 2131820639};
		else if (azimuth > 258.75f && azimuth < 281.25f)
			directions = new int[]{2131820640};
		else if (azimuth >= 281.25f && azimuth <= 303.75f)
			directions = new int[]{2131820640, 2131820636};
		else if (azimuth > 303.75f && azimuth < 326.25f)
			directions = new int[]{2131820636};
		else
			directions = new int[]{2131820634, 2131820636};

		return directions.length > 1
				? getString(2131820631,
				getString(directions[0]),
				getString(directions[1]))
				: getString(directions[0]);
	}

	/**
	 * A final reference to this holder can be captured by a lambda while enabled is still
	 * reassigned.
	 */
	public static class Flag {
		public boolean enabled;

		public Flag(boolean enabled) {
			this.enabled = enabled;
		}
	}

	/**
	 * Statuses -1 to 4 map to drawable ids and anything else returns null, so callers must check
	 * before unboxing.
	 */
	public static Integer getIconResource(int status) {
		switch (status) {
			case -1:
				return 2131231174;
			case 0:
				return 2131231169;
			case 1:
				return 2131231170;
			case 2:
				return 2131231171;
			case 3:
				return 2131231172;
			case 4:
				return 2131231173;
			default:
				return null;
		}
	}

	/**
	 * Width in pixels of the activity's default display.
	 */
	public static int getScreenWidth() {
		return MainActivity.instance.getWindowManager().getDefaultDisplay().getWidth();
	}

	public static String getModeLabel(int mode) {
		switch (mode) {
			case -1:
				// The label for -1 depends on whether CalendarUtils.isInYearRange holds; unknown
				// modes give "???".
				return getString(CalendarUtils.isInYearRange() ? 2131820933 : 2131820934);
			case 0:
				return getString(2131820932);
			case 1:
				return getString(2131820931);
			case 2:
				return getString(2131820935);
			case 3:
				return getString(2131820930);
			default:
				return "???";
		}

	}

	public static String getStatusLabel(int status) {
		// Covers statuses -1 to 4, the same range as getIconResource; others give "???".
		switch (status) {
			case -1:
				return getString(2131820862);
			case 0:
				return getString(2131820858);
			case 1:
				return getString(2131820860);
			case 2:
				return getString(2131820864);
			case 3:
				return getString(2131820859);
			case 4:
				return getString(2131820861);
			default:
				return "???";
		}
	}

	public static String getLevelLabel(int level) {
		// Covers levels -2 to 2; others give "???".
		switch (level) {
			case -2:
				return getString(2131820914);
			case -1:
				return getString(2131820904);
			case 0:
				return getString(2131820905);
			case 1:
				return getString(2131820903);
			case 2:
				return getString(2131820913);
			default:
				return "???";
		}
	}
}
