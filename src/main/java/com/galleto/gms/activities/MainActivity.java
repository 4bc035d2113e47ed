/*
 * Runs the game's main map screen and acts as a process-wide hub: most views, icons and flags sit
 * in public static fields, so other screens and services drive the UI through static methods,
 * several of which post their work to the UI thread through the current instance. onCreate binds
 * the views, wires click handlers, builds a 7x7 pager of region pages and binds LocationService.
 * startGame then loads the save, starts a ticker thread that posts periodicUpdate once per second,
 * and fills icons and labels. The static ready flag gates location resumption and team-marker
 * drawing until a save is loaded, and resetUi clears it again. The area view holds four marker
 * layers keyed by spawn index, which the show and reset methods below add to and clear.
 */
package com.galleto.gms.activities;

import android.Manifest;
import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.galleto.gms.R;
import com.galleto.gms.services.LocationService;
import com.galleto.gms.utilities.CircleProgressBar;
import com.galleto.gms.utilities.CollectionCircleView;
import com.galleto.gms.utilities.RegionGridPager;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.maplibre.android.MapLibre;
import org.maplibre.android.maps.MapView;

import androidx.core.graphics.ColorUtils;
import app.cards.Action;
import app.cards.AppUtils;
import app.cards.ChoiceItem;
import app.cards.FormData;
import app.cards.DebouncedClickListener;
import app.cards.DoubleClickListener;
import app.cards.EntryListAdapter;
import app.cards.MenuItem;
import app.cards.NameGenerator;
import app.cards.ObjectCallback;
import app.cards.Pet;
import app.cards.RegionMap;
import app.cards.RegionNameGenerator;
import app.cards.SimpleListAdapter;
import app.cards.SpeciesInfo;
import app.cards.ViewUpdater;
import androidx.core.content.ContextCompat;
import app.core.AchievementText;
import app.core.Analytics;
import app.core.BaitManager;
import app.core.CalendarUtils;
import app.core.Changelog;
import app.core.DataPackStorage;
import app.core.DialogHelper;
import app.core.EncounterSlots;
import app.core.GridMath;
import app.core.ImageLoader;
import app.core.ItemCatalog;
import app.core.SpeciesData;
import app.core.MusicPlayer;
import app.core.OrientationSensor;
import app.core.ScreenNavigator;
import location.GnssStatusCallback;
import location.GpsStatusListener;
import location.LocationListenerImpl;
import app.map.view.RegionMapView;
import androidx.core.app.ActivityCompat;
import app.bait.BackupManager;
import app.bait.BaitStore;
import app.bait.GameData;

public class MainActivity extends FragmentActivity implements SensorEventListener {

	/**
	 * Put between the player name and the first achievement title in the drawer header, so the
	 * title appears on its own line.
	 */
	private static final String HEADER_SEPARATOR = ",\n";
	private static final String FANMADE_DATA_URL = "http://datapacks.example/fanmade-data-packs/";

	/**
	 * Set in onCreate. Many static methods below dereference it, so they must not run before the
	 * activity has been created.
	 */
	public static MainActivity instance = null;

	public static MapView mapView;

	private static OrientationSensor compassSensor;

	public static ActionBar actionBar;
	public static DrawerLayout drawerLayout;

	public static SimpleListAdapter menuAdapter;

	private static ImageButton toggleButton;

	private static RelativeLayout battleLayout;
	private static ImageView typeIcon;
	private static ImageView areaIcon;
	private static TextView battleLabel;
	private static TextView statusText;

	private static RelativeLayout monsterPanel;
	private static LinearLayout battleStartLayout;
	private static TextView battleNameText;
	private static ImageView statusIcon;

	private static ImageButton drawerButton;
	private static ImageButton musicButton;

	public static TextView countdownText;
	public static TextView versionText;

	public static LinearLayout slotLayout0;
	public static LinearLayout slotLayout1;
	public static LinearLayout slotLayout2;
	public static LinearLayout slotLayout3;

	public static TextView nameText;
	public static TextView levelText;
	public static TextView rankText;
	public static TextView statsText;

	public static ImageView slotImage0;
	public static ImageView slotImage1;
	public static ImageView slotImage2;
	public static ImageView slotImage3;

	/**
	 * Set to dpToPx(-2) in onCreate. setSlotIcon applies this negative margin to one side of each
	 * filled team slot.
	 */
	private static int slotMarginPx;

	public static TextView balanceText;

	public static RelativeLayout distanceContainer;
	public static TextView distanceText;
	public static ProgressBar distanceProgress;

	public static TextView currencyText;
	public static TextView ticketText;

	public static RelativeLayout collectionLayout;
	public static ImageView sideIcon;
	public static View collectionBackdrop;
	public static CollectionCircleView collectionCircleView;
	public static RelativeLayout overlayLayout;
	/**
	 * Set in onCreate as 51dp converted to pixels.
	 */
	public static int circleSize;

	public static ImageView needleImage;
	public static ImageView markerIcon0;
	public static ImageView markerIcon1;
	public static ImageView markerIcon2;
	public static ImageView markerIcon3;
	public static ImageView markerIcon4;
	public static ImageView markerIcon5;
	public static ImageView markerIcon6;
	public static ImageView markerIcon7;
	public static ImageView markerIcon8;

	public static TextView gpsWarningText;
	public static TextView gpsOffText;

	public static LinearLayout infoPanel;

	private static LinearLayout menuRow;

	/**
	 * Stays null when the default locale's NumberFormat is not a DecimalFormat, because the static
	 * block only assigns it in that case.
	 */
	public static DecimalFormat distanceFormat;

	/**
	 * heading is the last azimuth given to rotateCompass. The two rotation fields hold the angles
	 * the needle and compass images were last animated to, and each becomes the start angle of the
	 * next animation.
	 */
	private static float heading = 0, needleRotation = 0, compassRotation = 0;

	/**
	 * resumed gates the UI work in periodicUpdate, and threadRunning keeps the ticker thread from
	 * startGame looping.
	 */
	private static boolean menuOpen, resumed, threadRunning;
	/**
	 * Incremented by each startGame call. A ticker thread exits once it sees a newer value, so
	 * repeated startGame calls leave only the latest thread posting ticks. It is volatile because
	 * that background thread reads it.
	 */
	private static volatile int tickGeneration;
	/** True once startGame has loaded a save; SplashActivity runs the first-run flow while it is false. */
	public static boolean ready;
	/**
	 * -1 means no battle is selected. setBattleSelection switches the button label and background,
	 * and updateRouteMarkers switches its enabling rule, on whether battleIndex is negative.
	 */
	private static int battleIndex = -1, battleSlot = -1;
	/**
	 * When no battle is selected and this is 0 or more, setBattleSelection shows that encounter's
	 * image in areaIcon.
	 */
	public static int pendingItemId = -1;
	/**
	 * Cached team-preview option: 0 draws the rest timer, 1 draws PP, 2 draws both, as handled in
	 * updateRouteMarkers. Null makes the next updateRouteMarkers read the option again.
	 */
	private static Integer circleMode;
	private static boolean showTimer = true;
	/**
	 * Wall-clock time of the last new suggestion in updateTimer. A value of 0 makes the next call
	 * pick a new one at once.
	 */
	private static long lastRefreshTime = 0L;
	/**
	 * timerDirty and routeDirty each force updateTimer to pick a new suggestion on its next call,
	 * ahead of the three-minute interval.
	 */
	private static boolean timerDirty = false;
	private static boolean routeDirty = false;

	public static ImageView headingIcon = null;
	/**
	 * One progress ring per team member. updateRouteMarkers rebuilds the array and its cards when
	 * it is null, when viewsDirty is set or when the team size changes.
	 */
	private static CircleProgressBar[] circleBars = null;
	private static boolean viewsDirty = false;
	public static Drawable balanceIcon;
	public static Drawable ticketIcon;
	public static Drawable goldIcon;
	public static Drawable dexIcon;
	public static Drawable dexIconTinted;
	public static Drawable battleIcon;
	public static Drawable smallIcon;
	public static Drawable typeIconA, typeIconB, typeIconC, typeIconD = null;

	/**
	 * Decoded once from drawable resources in onCreate.
	 */
	public static Bitmap mapIconOn, mapIconOff;

	public static ViewUpdater dexInfoHolder;

	/**
	 * Pager of RegionMapView pages set up in onCreate. Several methods cast every page to
	 * RegionMapView, so it must hold only such pages.
	 */
	public static RegionGridPager regionGrid;

	public static AreaFieldView fieldView;
	public static AreaView areaView;

	public static int pendingPhotoSlot = -1;

	static {
		// Rounds half-up to at most one decimal in the locale's separators: 1.25 prints as 1.3 and
		// 2.0 prints as 2.
		NumberFormat current = NumberFormat.getInstance();
		if (current instanceof DecimalFormat) {
			distanceFormat = (DecimalFormat) current;
			distanceFormat.setRoundingMode(RoundingMode.HALF_UP);
			distanceFormat.applyPattern("#.#");
		}
	}

	// GPS/Location
	public static LocationManager locationManager;
	/**
	 * Created in onCreate and handed to LocationService in onServiceConnected. The SDK level
	 * decides which one of legacyListener and fusedListener is created, and the other stays null.
	 */
	public static LocationListener locationListener;
	public static GpsStatusListener legacyListener;
	public static GnssStatusCallback fusedListener;

	/**
	 * Replaced with a fresh instance by resetUi and by startGame.
	 */
	public static LocationState locationState;
	/**
	 * Null until the binding made in onCreate connects, and null again after unbinding or
	 * disconnection, so callers check it before use.
	 */
	public static LocationService locationService;
	private static ServiceConnection serviceConnection = null;
	/**
	 * Set when startGame asks for location updates before the service is bound. onServiceConnected
	 * then starts the updates and clears it.
	 */
	private static boolean locationPending = false;
	/**
	 * Set by resumeLocationUpdates. If the service connects later, onServiceConnected reads it to
	 * promote the service to the foreground. As an instance field it starts false for every new
	 * activity instance.
	 */
	private boolean serviceStarted = false;
	/**
	 * Cleared through setPeriodicCheck to stop periodicUpdate from scheduling encounters.
	 */
	private static boolean periodicCheckEnabled = true;
	/**
	 * Ticks left before periodicUpdate next tries to schedule an encounter.
	 */
	private static int idleTicks = 8;
	/**
	 * A negative value means updateAreaAlpha has not stored an alpha yet, and restoreAreaAlpha
	 * then does nothing.
	 */
	private static float savedAlpha = -1f;

	// Battle
	public static String battleTarget = null;
	/**
	 * While true, periodicUpdate shows the swarm countdown in ticketText. It clears the flag when
	 * the remaining time reaches zero.
	 */
	public static boolean timerActive;
	public static RelativeLayout rightPanel;
	private static TextView suggestionText;

	private static ImageView compassImage;

	/**
	 * The same request code is used by both permission requests in openCamera and is matched in
	 * onRequestPermissionsResult.
	 */
	private final int cameraRequestCode = 0x42;

	/**
	 * handler and tickTask are created in startGame and read by the ticker thread through
	 * getHandler and getTickTask.
	 */
	private Handler handler;
	private Runnable tickTask;

	/**
	 * Clears the label layer that showMarker fills.
	 */
	public static void resetAreaMarkers() {
		areaView.clearLabels();
	}

	/**
	 * Clears the mover layer that showMonsterMarker fills.
	 */
	public static void resetAreaMonsterMarkers() {
		areaView.clearMovers();
	}

	/**
	 * Clears the tile layer that showItemMarker fills.
	 */
	public static void resetAreaItemMarkers() {
		areaView.clearTiles();
	}

	/**
	 * Clears the overlay layer that showSecondaryMarker fills.
	 */
	public static void resetAreaSecondaryMarkers() {
		areaView.clearOverlays();
	}

	/**
	 * Registered with the back dispatcher in onCreate and enabled from the start, so it handles
	 * every back press.
	 */
	OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			View drawer = drawerLayout.findViewById(R.id.drawer_layout);
			// The drawer is handled first. The home screen is only launched when
			// ScreenNavigator.handleBack(), and finish() is never called here.
			if (drawerLayout.isDrawerOpen(drawer)) {
				drawerLayout.closeDrawer(drawer);
			} else if (ScreenNavigator.handleBack()) {
				// Brings up the launcher. This activity stays in its task and is not finished.
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				startActivity(home);
			}
		}
	};

	/**
	 * Returns the screen to its pre-game state. It hides the hint views, stops the compass and
	 * location updates, resets grid, bait, encounter, species and item state, and clears ready.
	 * After that, resumeLocationUpdates and updateRouteMarkers do nothing until startGame loads a
	 * save again. Clearing threadRunning stops the ticker thread when it next wakes.
	 */
	private void resetUi() {
		// Each hint is null-checked because findViewById returns null when the id is not present.
		View uiView = findViewById(R.id.music_hint);
		if (uiView != null) uiView.setVisibility(View.GONE);
		uiView = findViewById(R.id.music_hint_beta);
		if (uiView != null) uiView.setVisibility(View.GONE);
		uiView = findViewById(R.id.tutorial_hint_map);
		if (uiView != null) uiView.setVisibility(View.GONE);
		uiView = findViewById(R.id.tutorial_hint_team);
		if (uiView != null) uiView.setVisibility(View.GONE);
		uiView = findViewById(R.id.tutorial_hint_battle);
		if (uiView != null) uiView.setVisibility(View.GONE);
		uiView = findViewById(R.id.tutorial_hint_items);
		if (uiView != null) uiView.setVisibility(View.GONE);
		uiView = findViewById(R.id.tutorial_hint_dex);
		if (uiView != null) uiView.setVisibility(View.GONE);
		resumed = false;
		threadRunning = false;
		if (compassSensor != null) {
			compassSensor.stopListening();
		}
		// Zero makes the first updateTimer after a restart pick a suggestion at once.
		lastRefreshTime = 0;
		if (locationService != null) {
			locationService.stopLocationUpdates();
		}
		locationState = new LocationState();
		GridMath.reset();
		BaitManager.reset();
		EncounterSlots.clearCache();

		// Forces the next updateRouteMarkers to rebuild the team cards from scratch.
		circleBars = null;
		battleTarget = null;
		ready = false;
		setActionBarTitle(null);
		SpeciesData.resetDefaults();
		ItemCatalog.clear();
		setKeepScreenOn(false);
	}

	/**
	 * Makes the next updateRouteMarkers read the team-preview option again, so a changed setting
	 * takes effect.
	 */
	public static void clearCircleMode() {
		circleMode = null;
	}

	public static void resetBattleSlot() {
		setBattleSelection(-1, -1);
	}

	/**
	 * Clears dex and profile state, this activity's UI and the image and analytics state, then
	 * shows the splash screen. It needs instance to be set.
	 */
	public static void resetAllScreens() {
		DexActivity.requestReset();
		DexActivity.clearState();
		ProfileActivity.resetOtherCards();
		instance.resetUi();
		ImageLoader.reset();
		Analytics.reset();
		ScreenNavigator.showSplash();
	}

	/**
	 * Does nothing until a save is loaded. Otherwise it starts the compass and sets resumed, so
	 * ticks do their UI work. It refreshes the suggestion, the region pages and the team markers,
	 * and marks the service as started. If the service is not bound yet, serviceStarted lets
	 * onServiceConnected promote it to the foreground later.
	 */
	private void resumeLocationUpdates() {
		if (ready) {
			compassSensor.startListening();

			resumed = true;
			refreshMarkers();
			serviceStarted = true;
			if (locationService != null) {
				locationService.promoteToForeground();
			}
		}
	}

	/**
	 * Does nothing when the activity has no action bar. Otherwise it writes into the custom title
	 * view installed in onCreate, so with a bar present it must run after setCustomView.
	 */
	public static void setActionBarTitle(String text) {
		ActionBar bar = actionBar;
		if (bar != null) {
			View customView = bar.getCustomView();
			TextView title = customView.findViewById(R.id.action_bar_title);
			title.setText(text);
		}
	}

	/**
	 * Chooses the metric or imperial template for each of the four texts from the measure-system
	 * option, read on the calling thread. The four values are formatted into those templates on
	 * the UI thread.
	 */
	public static void setStatsText(final String i1, final String i2, final String i3, final String i4) {
		boolean isMetric = GameData.getOptionIndex(OptionsActivity.measureSystemKey) == 0;
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				nameText.setText(
						instance.getString(
								isMetric ? R.string.stat_name_metric : R.string.stat_name_imperial,
								i1
						)
				);
				rankText.setText(
						instance.getString(
								isMetric ? R.string.rank_metric : R.string.rank_imperial,
								i2
						)
				);
				statsText.setText(
						instance.getString(
								isMetric ? R.string.stats_metric : R.string.stats_imperial,
								i3
						)
				);
				levelText.setText(
						instance.getString(
								isMetric ? R.string.level_metric : R.string.level_imperial,
								i4
						)
				);
			}
		});
	}

	/**
	 * Draws team slot 0 to 3. State 0, 1 or 2 selects that slot's plain, ball or egg background;
	 * any other state passes resource 0, which removes the background. The image is loaded through
	 * ImageLoader sized by dpToPx(31). A null name or a failed load shows the egg icon and clears
	 * the species padding instead of applying it.
	 */
	public static void setSlotIcon(final int slotIndex, final int state, final String imageFileName) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int drawableResId = 0;

				View slotContainer = null;
				ImageView slotImageView = null;
				if (slotIndex == 0) {
					slotContainer = MainActivity.slotLayout0;
					slotImageView = MainActivity.slotImage0;
					drawableResId =
							state == 0 ? R.drawable.slot_bg :
							state == 1 ? R.drawable.slot_ball :
							state == 2 ? R.drawable.slot_egg : 0;
				} else if (slotIndex == 1) {
					slotContainer = MainActivity.slotLayout1;
					slotImageView = MainActivity.slotImage1;
					drawableResId =
							state == 0 ? R.drawable.slot_bg_1 :
							state == 1 ? R.drawable.slot_ball_1 :
							state == 2 ? R.drawable.slot_egg_1 : 0;
				} else if (slotIndex == 2) {
					slotContainer = MainActivity.slotLayout2;
					slotImageView = MainActivity.slotImage2;
					drawableResId =
							state == 0 ? R.drawable.slot_bg_2 :
							state == 1 ? R.drawable.slot_ball_2 :
							state == 2 ? R.drawable.slot_egg_2 : 0;
				} else if (slotIndex == 3) {
					slotContainer = MainActivity.slotLayout3;
					slotImageView = MainActivity.slotImage3;
					drawableResId =
							state == 0 ? R.drawable.slot_bg_3 :
							state == 1 ? R.drawable.slot_ball_3 :
							state == 2 ? R.drawable.slot_egg_3 : 0;
				}
				slotContainer.setBackgroundResource(drawableResId);

				BitmapDrawable drawable = null;
				if (imageFileName != null) {
					drawable = ImageLoader.getBitmapDrawableSized(imageFileName, dpToPx(31), -1);
				}
				if (drawable != null) {
					slotImageView.setImageDrawable(drawable);
					SpeciesData.applyPadding(slotImageView, SpeciesData.CounterHolder.count);
				} else {
					slotImageView.setImageResource(R.drawable.ic_egg);
					SpeciesData.clearPadding(slotImageView);
				}

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slotContainer.getLayoutParams();
				// A filled slot (state above 0) gets slotMarginPx on a single side: slot 3 on the
				// left, slot 0 on top, slot 1 on the right and slot 2 at the bottom. An empty slot
				// has all margins set to zero, which undoes an earlier filled state.
				params.setMargins(
						slotIndex == 3 && state > 0 ? getSlotMarginPx() : 0,
						slotIndex == 0 && state > 0 ? getSlotMarginPx() : 0,
						slotIndex == 1 && state > 0 ? getSlotMarginPx() : 0,
						slotIndex == 2 && state > 0 ? getSlotMarginPx() : 0
				);
				slotContainer.setLayoutParams(params);
			}
		});
	}

	/**
	 * A long press on the area view opens a menu with a mark or remove action, plus a photo action
	 * when the device has a camera. Nothing is shown until BaitManager is ready, but the press is
	 * still marked as handled.
	 */
	private void setupAreaLongClick() {
		areaView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The release that ends this press is then not also a tap on a sprite
				areaView.longPressed = true;
				if (BaitManager.ready) {
					String title = AppUtils.capitalize(SpeciesData.routeKeyword) + " options";
					boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
					// Both arrays hold one entry, or two with a camera, and idx keeps options and
					// actions at matching positions.
					String[] options = new String[hasCamera ? 2 : 1];
					final Action[] actions = new Action[hasCamera ? 2 : 1];
					int idx = 0;
					if (BaitManager.ready) {
						if (BaitManager.baitActive) {
							options[idx] = "Remove this mark";
							actions[idx] = new Action() {
								@Override
								public void call() {
									// Checked again when the item is picked, because the bait
									// state can change while the dialog is open.
									if (BaitManager.ready && BaitManager.baitActive) {
										// When bait is inside (stage above 0), removal asks for
										// confirmation and then refreshes spawns. An empty marker
										// is removed at once, without that spawn refresh.
										if (BaitManager.baitStage > 0) {
											new DialogHelper.DialogBuilder(
													"Are you sure?\n\nBy removing this marker, you'll also lose the bait inside.",
													"Yes, remove it.",
													"Don't!"
											).setPositiveStyleDanger().setPositiveAction(new Action() {
												@Override
												public void call() {
													BaitStore.setCurrentBase(BaitManager.bait.key, false);
													BaitManager.updateBait();
													// Every region page rebuilds its labels, so the
													// marker change shows on the grid.
													for (View pageView : regionGrid.getPagesList()) {
														((RegionMapView) pageView).buildLabels();
													}
													BaitManager.refreshSpawns();
												}
											}).show2();
										} else {
											BaitStore.setCurrentBase(BaitManager.bait.key, false);
											BaitManager.updateBait();
											for (View pageView : regionGrid.getPagesList()) {
												((RegionMapView) pageView).buildLabels();
											}
										}
									}
								}
							};
						} else {
							options[idx] = "Mark this position";
							actions[idx] = new Action() {
								@Override
								public void call() {
									if (BaitManager.ready && !BaitManager.baitActive) {
										List<ChoiceItem> baitOptions = new ArrayList<>();
										int miniCount = GameData.getUnlockedTypeCount();
										String[] baitNames = BaitManager.shapeNames;
										// One action per offered shape. With no unlocked types the
										// first shape is skipped, so four shape names give three
										// dialog entries for shapes 1 to 3, at action indices 0 to
										// 2.
										Action[] baitActions = new Action[miniCount <= 0 ? baitNames.length - 1 : baitNames.length];
										// actionIdx keeps baitActions in the same order as
										// baitOptions, whether or not the first shape was added.
										int actionIdx = 0;
										// The first shape is only offered when there are marked positions
										if (miniCount > 0) {
											String baitAction = baitNames[0];
											baitOptions.add(new ChoiceItem(
													BaitManager.getDrawableId(baitAction),
													AppUtils.capitalize(baitAction))
											);
											baitActions[0] = new Action() {
												@Override
												public void call() {
													if (BaitManager.ready && !BaitManager.baitActive) {
														BaitStore.setCurrentBase(baitAction, true);
														BaitManager.updateBait();
														for (View pageView : regionGrid.getPagesList()) {
															((RegionMapView) pageView).buildLabels();
														}
													}
												}
											};
											actionIdx++;
										}
										for (int b = 1; b < baitNames.length; b++) {
											String baseName = baitNames[b];
											baitOptions.add(new ChoiceItem(
													BaitManager.getDrawableId(baseName),
													AppUtils.capitalize(baseName))
											);
											baitActions[actionIdx] = new Action() {
												@Override
												public void call() {
													if (BaitManager.ready && !BaitManager.baitActive) {
														BaitStore.setCurrentBase(baseName, true);
														BaitManager.updateBait();
														for (View pageView : regionGrid.getPagesList()) {
															((RegionMapView) pageView).buildLabels();
														}
													}
												}
											};
											actionIdx++;
										}
										DialogHelper.showChoiceDialog(
												"Mark this position",
												new EntryListAdapter(baitOptions, dpToPx(10)),
												baitActions,
												null
										);
									}
								}
							};
						}
						idx++;
					}
					if (hasCamera) {
						options[idx] = "Take " + AppUtils.capitalize(SpeciesData.routeKeyword) + " photo";
						actions[idx] = new Action() {
							@Override
							public void call() {
								pendingPhotoSlot = -1;
								openCamera();
							}
						};
					}
					DialogHelper.showItemsDialog(
							title,
							options,
							actions,
							null
					);
				}
				// Returning true consumes the long press even when no menu was shown.
				return true;
			}
		});
	}

	private static void setBattleButtonsEnabled(boolean enabled) {
		battleLayout.setEnabled(enabled);
		battleLabel.setEnabled(enabled);
		statusText.setEnabled(enabled);
	}

	public static void setToggleIcon(final boolean online) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getStatusIcon().setImageResource(online ? R.drawable.ic_online : R.drawable.ic_offline);
			}
		});
	}

	public static void setMenuButtonsEnabled(boolean enabled) {
		battleStartLayout.setEnabled(enabled);
		battleNameText.setEnabled(enabled);
	}

	/**
	 * FLAG_KEEP_SCREEN_ON only holds the screen on while this window is visible. startGame sets it
	 * from the screen-on option, and resetUi clears it.
	 */
	public static void setKeepScreenOn(boolean enabled) {
		if (enabled) {
			instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * This accessor and the similar static ones below give the ticker thread and the anonymous
	 * listeners access to activity state.
	 */
	static Handler getHandler(MainActivity activity) {
		return activity.handler;
	}

	/**
	 * A hidden spawn is removed from the label layer by its index. A shown spawn gets no icon when
	 * it has no item, dexIcon at battle stage 0 and battleIcon at any other stage, placed at the
	 * spawn's screen coordinates with its click handler.
	 */
	public static void showMarker(BaitManager.Spawn spawn, boolean visible, boolean hasItem, int battleStage) {
		if (!visible) {
			areaView.removeLabel(spawn.index);
			return;
		}
		Drawable drawable = !hasItem ? null :
			battleStage == 0 ? dexIcon : battleIcon;
		areaView.addLabel(
				spawn.index,
				drawable,
				spawn.screenX,
				spawn.screenY,
				spawn.onClick
		);
	}

	static boolean isServiceStarted(MainActivity activity) {
		return activity.serviceStarted;
	}

	/**
	 * An invisible entry is removed from the mover layer by index. A visible one gets a sprite
	 * sized through dpToPx(40) and is added at the given screen position, with the alternate flag
	 * passed on.
	 */
	public static void showMonsterMarker(int index, float x, float y, String imageFileName, boolean visible, boolean alternate) {
		if (!visible) {
			areaView.removeMover(index);
			return;
		}
		BitmapDrawable drawable = ImageLoader.getBitmapDrawableSized(
				imageFileName,
				dpToPx(40),
				-1
		);
		areaView.addMover(
				index,
				drawable,
				x,
				y,
				alternate
		);
	}

	static Runnable getTickTask(MainActivity activity) {
		return activity.tickTask;
	}

	/**
	 * The parameter named battleIcon hides the static field of the same name, so the tile shows
	 * the drawable passed in, not the shared icon.
	 */
	public static void showItemMarker(BaitManager.Spawn spawn, Drawable battleIcon, boolean hasItem) {
		if (!hasItem) {
			areaView.removeTile(spawn.index);
			return;
		}
		areaView.addTile(
				spawn.index,
				battleIcon,
				spawn.screenX,
				spawn.screenY,
				spawn.onClick
		);
	}

	/**
	 * Runs periodicUpdate on the thread whose looper backs the handler; the ticker thread posts
	 * this once per second.
	 */
	static void callUpdateStatus(MainActivity activity) {
		activity.periodicUpdate();
	}

	/**
	 * Same pattern as showMonsterMarker, but for the overlay layer, with the hovered flag passed
	 * on.
	 */
	public static void showSecondaryMarker(
			int index,
			float x,
			float y,
			String imageName,
			boolean visible,
			boolean hovered
	) {
		if (!visible) {
			areaView.removeOverlay(index);
			return;
		}
		BitmapDrawable drawable = ImageLoader.getBitmapDrawableSized(
				imageName,
				dpToPx(40),
				-1
		);
		areaView.addOverlay(
				index,
				drawable,
				x,
				y,
				hovered
		);
	}

	static boolean isThreadRunning() {
		return threadRunning;
	}

	/**
	 * Slots 0 to 7 map to markerIcon0, 5, 1, 7, 2, 6, 3 and 4 in that order, and only the chosen
	 * one stays visible. markerIcon8 is never touched here, and any other slot value hides all
	 * eight.
	 */
	public static void showSlotIcon(final int slot) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				markerIcon0.setVisibility(slot == 0 ? View.VISIBLE : View.INVISIBLE);
				markerIcon5.setVisibility(slot == 1 ? View.VISIBLE : View.INVISIBLE);
				markerIcon1.setVisibility(slot == 2 ? View.VISIBLE : View.INVISIBLE);
				markerIcon7.setVisibility(slot == 3 ? View.VISIBLE : View.INVISIBLE);
				markerIcon2.setVisibility(slot == 4 ? View.VISIBLE : View.INVISIBLE);
				markerIcon6.setVisibility(slot == 5 ? View.VISIBLE : View.INVISIBLE);
				markerIcon3.setVisibility(slot == 6 ? View.VISIBLE : View.INVISIBLE);
				markerIcon4.setVisibility(slot == 7 ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	static int getSlotMarginPx() {
		return slotMarginPx;
	}

	/**
	 * Stores the selection and redraws the battle button. With no battle selected during an event,
	 * the type icon shows the first matching season in the order Halloween, Christmas, New Year,
	 * special day; otherwise the icon is cleared. It ends with updateRouteMarkers(false), because
	 * whether a battle is selected changes the rule for enabling the button.
	 */
	public static void setBattleSelection(int index, int slot) {
		battleIndex = index;
		battleSlot = slot;
		if (SpeciesData.isEventActive()) {
			boolean clearIcon = true;
			if (battleIndex < 0) {
				int resId =
						SpeciesData.isHalloweenSeason() ? R.drawable.ic_trick_or_treating :
						SpeciesData.isChristmasSeason() ? R.drawable.ic_event_gift :
						SpeciesData.isNewYearSeason() ? R.drawable.ic_winter_loot :
						SpeciesData.isSpecialDay() ? R.drawable.ic_event_easter :
						-1;
				if (resId >= 0) {
					typeIcon.setImageResource(resId);
					clearIcon = false;
				}
			}
			if (clearIcon) {
				typeIcon.setImageDrawable(null);
			}
		} else {
			typeIcon.setImageDrawable(null);
		}
		// The pending encounter image only shows while no battle is selected. It is sized 22dp by
		// 22dp, with padding matched to that size.
		if (battleIndex < 0 && pendingItemId >= 0) {
			areaIcon.setImageDrawable(ImageLoader.getBitmapDrawableSized(
					EncounterSlots.getEncounterName(pendingItemId),
					dpToPx(22), dpToPx(22)
			));
			SpeciesData.applyPaddingSized(areaIcon, SpeciesData.CounterHolder.count, 22);
		} else {
			areaIcon.setImageDrawable(null);
		}
		battleLabel.setText(battleIndex < 0 ? SpeciesData.seekKeyword : "Battle " + SpeciesData.trainerNpcKeyword);
		battleLayout.setBackgroundResource(battleIndex < 0 ? R.drawable.bg_battle_orange : R.drawable.bg_battle);
		updateRouteMarkers(false);
	}

	static ImageView getStatusIcon() {
		return statusIcon;
	}

	public static void setButtonEnabled(final boolean enabled) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getToggleButton().setEnabled(enabled);
			}
		});
	}

	static ImageButton getMusicButton() {
		return musicButton;
	}

	/**
	 * Shows the same registration dialog with no action on acknowledgment.
	 */
	public static void setDexEntryMessage(final String index, final int form, final int state) {
		showDexDialog(index, form, state, null);
	}

	static int getBattleIndex() {
		return battleIndex;
	}

	/**
	 * Returns at once unless the new-dex option is at index 0. Otherwise it builds a registration
	 * card from SpeciesInfo: padded number, image 48dp tall, name, one colored label per type,
	 * power status with an optional icon, and the first entry text when the dex is enabled and has
	 * one.
	 */
	public static void showDexDialog(final String index, final int form, final int state, Action acknowledge) {
		if (GameData.getOptionIndex(OptionsActivity.newDexKey) != 0) {
			return;
		}

		SpeciesInfo dex = new SpeciesInfo(index, form, state);

		RelativeLayout container = (RelativeLayout) instance.getLayoutInflater()
				.inflate(R.layout.dialog_dexreg, null);

		ImageView imageView = container.findViewById(R.id.dexreg_image);
		TextView titleView = container.findViewById(R.id.dexreg_title);
		TextView numberView = container.findViewById(R.id.dexreg_number);
		LinearLayout typesView = container.findViewById(R.id.dexreg_types);
		TextView statusView = container.findViewById(R.id.dexreg_status);
		ImageView statusIcon = container.findViewById(R.id.dexreg_status_icon);
		TextView seenView = container.findViewById(R.id.dexreg_seen);

		numberView.setText(SpeciesData.getPaddedIndex(index));
		FormData creature = dex.form;
		// Option value 1 asks resolveImage for the inverted image variant.
		boolean inverted = GameData.getOptionIndex(OptionsActivity.dexTypeKey) == 1;
		BitmapDrawable image = ImageLoader.getBitmapDrawableSized(
				creature.resolveImage(inverted, false),
				-1,
				dpToPx(48)
		);
		if (image != null) {
			imageView.setImageDrawable(image);
		}
		titleView.setText(dex.form.getName());

		int count = dex.form.types.length;
		String[][] typeData = new String[count][];
		// Each type's name parts are fetched first. Part 0 becomes the label text and part 2 is
		// parsed as its background color.
		for (int i = 0; i < count; i++) {
			typeData[i] = SpeciesData.getNameParts(dex.form.types[i]);
		}
		// A weight sum equal to the type count, with weight 1 and zero width per label, splits the
		// row evenly; two types each take half the width.
		typesView.setWeightSum(count);
		for (int i = 0; i < count; i++) {
			String[] type = typeData[i];

			TextView typeLabel = new TextView(instance);
			typeLabel.setText(type[0]);
			typeLabel.setTextColor(-1);
			typeLabel.setGravity(Gravity.CENTER);
			typeLabel.setEllipsize(TextUtils.TruncateAt.END);
			typeLabel.setSingleLine();
			typeLabel.setMaxLines(1);
			typeLabel.setBackgroundColor(Color.parseColor(type[2]));
			typeLabel.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
			typesView.addView(typeLabel);
		}

		int power = dex.form.power;
		statusView.setText(AppUtils.getStatusLabel(power));

		// A null resource id hides the status icon instead of showing an empty image.
		Integer statusDrawable = AppUtils.getIconResource(power);
		statusIcon.setVisibility(statusDrawable != null ? View.VISIBLE : View.GONE);
		if (statusDrawable != null) {
			statusIcon.setImageResource(statusDrawable);
		}

		if (SpeciesData.dexEnabled) {
			String current = dex.getFirstEntry();
			if (current != null) {
				seenView.setText(current);
			}
			seenView.setVisibility(current == null ? View.GONE : View.VISIBLE);
		} else {
			seenView.setVisibility(View.GONE);
		}
		DialogHelper.showViewDialog(
				"New Dex entry registered!",
				container,
				"Great!",
				acknowledge
		);
	}

	static int getBattleSlot() {
		return battleSlot;
	}

	/**
	 * Refreshes the suggestion line when three minutes have passed since the last refresh or a
	 * refresh was requested, and skips everything when the timer option is off. A refresh names
	 * one, two or three random distinct members of the active team, then schedules a refresh of
	 * the grid, bait and spawns.
	 */
	public static void updateTimer() {
		if (!showTimer) {
			return;
		}
		long now = System.currentTimeMillis();
		// Pick a new suggestion at most every three minutes unless a refresh was requested
		if (now - lastRefreshTime > 180000L || timerDirty || routeDirty) {
			lastRefreshTime = now;
			timerDirty = false;
			routeDirty = false;

			Pet[] pets = GameData.getTeam(false, true, true);
			int activeCount = pets.length;
			if (activeCount > 0) {
				// Weights for describing one pet, a pair or a trio
				int weight1 = activeCount * 5;
				int pairs = (activeCount - 1) * activeCount / 2;
				int weight2 = pairs * 3;
				int trios = (activeCount - 1) * activeCount * (activeCount - 2) / 6;
				int weight3 = trios;
				int total = weight1 + weight2 + weight3;

				Random rng = new Random();
				int pick = rng.nextInt(total);
				int groupType;
				if (pick < weight1) {
					groupType = 1;
				} else if (pick - weight1 < weight2) {
					groupType = 2;
				} else {
					groupType = 3;
				}

				// Build list of available indices
				List<Integer> indices = new ArrayList<>();
				for (int i = 0; i < activeCount; i++) {
					indices.add(i);
				}

				String suggestion;
				if (groupType == 1) {
					int idx = indices.remove(rng.nextInt(indices.size()));
					suggestion = NameGenerator.buildSingleName(pets[idx]);
				} else if (groupType == 2) {
					int idx1 = indices.remove(rng.nextInt(indices.size()));
					int idx2 = indices.remove(rng.nextInt(indices.size()));
					suggestion = NameGenerator.buildPairName(pets[idx1], pets[idx2]);
				} else {
					int idx1 = indices.remove(rng.nextInt(indices.size()));
					int idx2 = indices.remove(rng.nextInt(indices.size()));
					int idx3 = indices.remove(rng.nextInt(indices.size()));
					suggestion = NameGenerator.buildName(pets[idx1], pets[idx2], pets[idx3]);
					// When no trio name can be built, it falls back to a pair name for the first
					// two drawn members.
					if (suggestion == null) {
						suggestion = NameGenerator.buildPairName(pets[idx1], pets[idx2]);
					}
				}
				suggestionText.setText(suggestion);
				suggestionText.setBackgroundResource(R.drawable.bg_hint_active);
				// Region pages are redrawn so they pick up the changed state.
				for (View pageView : regionGrid.getPagesList()) {
					((RegionMapView) pageView).invalidate();
				}

				// new Handler() binds to the calling thread's looper. After 5 ms it updates the
				// marker position, refits the grid and refreshes bait and spawns.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						GridMath.updateMarkerPosition(true);
						refreshRegionGrid();
						BaitManager.updateBait();
						BaitManager.regenerateSpawns();
					}
				}, 5L);
			} else {
				// With no active team the text is emptied and styled as idle.
				suggestionText.setText("");
				suggestionText.setBackgroundResource(R.drawable.bg_hint_idle);
			}
		} else {
			// Between refreshes only the background returns to idle, so the active style lasts
			// until the next call.
			suggestionText.setBackgroundResource(R.drawable.bg_hint_idle);
		}
	}

	static boolean isLocationPending() {
		return locationPending;
	}

	/**
	 * Opens the data-pack page with whatever app handles view intents.
	 */
	public static void openRegionSite() {
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse(FANMADE_DATA_URL));
		instance.startActivity(intent);
	}

	static TextView getStatusText() {
		return statusText;
	}

	/**
	 * Stores the encounter in BattleActivity's static state before navigating, so the battle
	 * screen finds it when it is shown.
	 */
	public static void startBattle(int index, int slot, int[] regionPoints, int seedSalt, RegionMap region) {
		BattleActivity.setPendingFlag();
		BattleActivity.setSavedEncounter(index, slot, regionPoints, seedSalt, region);
		ScreenNavigator.showBattle();
	}

	static TextView getBattleLabel() {
		return battleLabel;
	}

	/**
	 * With a network map shown (network available, map option on, current point known), each call
	 * cycles the field overlay alpha from 1.0 to 0.4, from 0.4 to 0.0 and from 0.0 back to 1.0;
	 * any other current value also goes to 0.0. The result is saved for restoreAreaAlpha. Without
	 * a network map the alpha is forced to 1.0 and the saved value is kept.
	 */
	public static void updateAreaAlpha() {
		boolean inArea = AppUtils.isNetworkAvailable()
				&& GameData.getOptionIndex(OptionsActivity.networkMapKey) != 0
				&& GridMath.currentPoint != null;
		float currentAlpha = fieldView.getAlpha();
		float alpha = 1.0f;
		// Cycles the overlay through 1.0, 0.4 and 0.0
		if (inArea) {
			if (currentAlpha != 0.0f) {
				alpha = currentAlpha == 1.0f ? 0.4f : 0.0f;
			}
			savedAlpha = alpha;
		}
		fieldView.setAlpha(alpha);
		regionGrid.setBackgroundAlpha(alpha);
	}

	static ImageButton getToggleButton() {
		return toggleButton;
	}

	/**
	 * Switches between the area screen (field view, area view, right panel) and the region menu
	 * (info panel and grid), changes the toggle image and refits the map. When closed, the grid
	 * becomes INVISIBLE rather than GONE, so it keeps its place in the layout.
	 */
	private static void toggleMenu() {
		menuOpen = !menuOpen;
		if (menuOpen) {
			fieldView.setVisibility(View.GONE);
			areaView.setVisibility(View.GONE);
			rightPanel.setVisibility(View.GONE);
			infoPanel.setVisibility(View.VISIBLE);
			regionGrid.setVisibility(View.VISIBLE);
		} else {
			infoPanel.setVisibility(View.GONE);
			regionGrid.setVisibility(View.INVISIBLE);
			fieldView.setVisibility(View.VISIBLE);
			areaView.setVisibility(View.VISIBLE);
			rightPanel.setVisibility(View.VISIBLE);
		}
		toggleButton.setBackgroundResource(menuOpen ? R.drawable.ic_close : R.drawable.ic_emojimon);
		refreshRegionGrid();
	}

	static boolean isMenuOpen() {
		return menuOpen;
	}

	/**
	 * Does nothing before a save is loaded. It builds one card with a progress ring per team
	 * member when needed, then colors each ring for the pet's state and the preview mode. It
	 * updates the ready-count text when animate is set, and enables the battle and menu buttons by
	 * how many pets are ready.
	 */
	public static void updateRouteMarkers(boolean animate) {
		if (!ready) {
			return;
		}
		Pet[] pets = GameData.getTeam(false, false, false);
		int count = pets.length;
		if (circleBars == null || viewsDirty || circleBars.length != count) {
			viewsDirty = false;
			monsterPanel.removeAllViews();
			circleBars = new CircleProgressBar[count];
			int[] ids = new int[count];

			for (int i = 0; i < count; i++) {
				Pet pet = pets[i];
				// View id derived from the position
				int id = new String("circle" + i).hashCode();
				ids[i] = id;

				LayoutInflater inflater = instance.getLayoutInflater();
				RelativeLayout cardView = (RelativeLayout) inflater.inflate(R.layout.configs_squarebutton, null);

				CircleProgressBar circleBar = cardView.findViewById(R.id.cube_progressbar);
				circleBar.setMin(0);
				circleBar.setStrokeWidth(6.0f);

				ImageView sprite = cardView.findViewById(R.id.cube_icon);
				cardView.setId(id);

				final String image = pet.getImageName();
				// Cards shrink from 44dp to 22dp once there are more than two pets.
				int spriteSize = dpToPx(count > 2 ? 22 : 44);
				BitmapDrawable drawable = image != null ? ImageLoader.getBitmapDrawableSized(image, spriteSize, -1) : null;
				if (drawable != null) {
					sprite.setImageDrawable(drawable);
					SpeciesData.applyPaddingSized(sprite, SpeciesData.CounterHolder.count, count > 2 ? 22 : 44);
				}

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						dpToPx(count > 2 ? 22 : 44), dpToPx(count > 2 ? 22 : 44)
				);

				// With 3 or 4 pets, the card at index 2 starts a second row under the first card;
				// with 5 or more, index 3 does. Every other card sits right of the previous one,
				// 2dp apart. With 3 or 5 pets the second row is indented 12dp. So 5 pets give rows
				// 0-1-2 and 3-4, and 4 pets give rows 0-1 and 2-3.
				if ((count > 4) && i == 3 || (count > 2 && count < 5) && i == 2) {
					params.addRule(RelativeLayout.BELOW, ids[0]);
					params.addRule(RelativeLayout.ALIGN_LEFT, ids[0]);
					if (count == 3 || count == 5) {
						// Offset start of row 2
						params.setMargins(dpToPx(12), 0, 0, 0);
					}
				} else
				// If not the first one, put it next to the previous one
				if (i > 0) {
					int prev = ids[i - 1];
					params.addRule(RelativeLayout.RIGHT_OF, prev);
					params.addRule(RelativeLayout.ALIGN_TOP, prev);
					params.setMargins(dpToPx(2), 0, 0, 0);
				}
				circleBars[i] = circleBar;
				monsterPanel.addView(cardView, params);
			}
		}

		if (circleMode == null) {
			circleMode = GameData.getOptionIndex(OptionsActivity.teamPreviewKey);
		}
		long nowTime = System.currentTimeMillis();
		Long firstPendingTime = null;
		int pendingCount = 0;
		// Eggs show walked distance against their requirement, pets on a mission show an empty
		// gray ring, and the rest follow circleMode.
		for (int i = 0; i < count; i++) {
			Pet pet = pets[i];
			CircleProgressBar circleBar = circleBars[i];
			if (pet.isEgg()) {
				int distGoal = pet.getDistanceRequirement();
				// The distance is capped at the goal so the ring never overfills, and the color
				// darkens once the goal is reached.
				int distance = Math.min(pet.getDistance(), distGoal);
				circleBar.setMax(distGoal);
				circleBar.setProgress(distance);
				if (distance < distGoal) {
					circleBar.setColor(Color.parseColor("#EC65B4"));
				} else {
					circleBar.setColor(Color.parseColor("#d51a87"));
				}
			} else if (pet.isOnMission()) {
				circleBar.setMax(100);
				circleBar.setProgress(0.0f);
				circleBar.setColor(Color.parseColor("#444444"));
			} else {
				// A null or past ready time counts as ready and adds to pendingCount. When animate
				// is set, the earliest future ready time is kept for the countdown text. Eggs and
				// pets on a mission never count as ready.
				Long readyTime = pet.getReady();
				boolean isReady;
				if (readyTime == null || readyTime <= nowTime) {
					isReady = true;
				} else {
					isReady = false;
					if (animate && (firstPendingTime == null || readyTime < firstPendingTime)) {
						firstPendingTime = readyTime;
					}
				}
				if (isReady) {
					pendingCount++;
				}

				// The ring shows seconds until ready, rounded and capped at 180. Its hue runs from
				// 106 with nothing left to 6 at 180 seconds; 90 seconds left gives 106 - 50 = 56.
				// A ready pet gets an empty light-gray ring.
				if (circleMode == 0) {
					circleBar.setMax(180);
					if (readyTime == null || readyTime <= nowTime) {
						circleBar.setProgress(0.0f);
						circleBar.setColor(Color.parseColor("#cccccc"));
					} else {
						float secondsLeft = Math.max(Math.min(Math.round((readyTime - nowTime) / 1000.0f), 180), 0);
						circleBar.setProgress(secondsLeft);
						// The hue shifts with the remaining time
						float[] hsl = new float[] {
								106 - (secondsLeft * 100 / 180),
								0.78f,
								0.47f
						};
						circleBar.setColor(ColorUtils.HSLToColor(hsl));
					}
				} else if (circleMode == 1) {
					// The ring shows current PP, capped at the maximum. Zero PP is an empty gray
					// ring, full PP uses hue 6, and partial PP uses 106 minus 70 times the
					// fraction, so 5 of 10 gives hue 71.
					int energyMax = pet.getMaxPp();
					int energy = Math.min(energyMax, pet.getCurrentPp());
					circleBar.setMax(energyMax);
					if (energy == 0) {
						circleBar.setProgress(0.0f);
						circleBar.setColor(Color.parseColor("#cccccc"));
					} else if (energy >= energyMax) {
						circleBar.setProgress(energy);
						float[] hsl = new float[] {
								6f,
								0.78f,
								0.47f
						};
						circleBar.setColor(ColorUtils.HSLToColor(hsl));
					} else {
						float progress = energy;
						circleBar.setProgress(progress);
						float[] hsl = new float[] {
								106 - (progress * 70 / energyMax),
								0.78f,
								0.47f
						};
						circleBar.setColor(ColorUtils.HSLToColor(hsl));
					}
				} else if (circleMode == 2) {
					// The ring length follows the rest timer as in mode 0. setColors receives the
					// timer color plus a second color, which is hue 6 when PP is full and
					// otherwise the timer color again.
					circleBar.setMax(180);
					int color1, color2;
					if (readyTime == null || readyTime <= nowTime) {
						circleBar.setProgress(0.0f);
						color1 = Color.parseColor("#cccccc");
					} else {
						float secondsLeft = Math.max(Math.min(Math.round((readyTime - nowTime) / 1000.0f), 180), 0);
						circleBar.setProgress(secondsLeft);
						// The hue shifts with the remaining time
						float[] hsl = new float[] {
								106 - (secondsLeft * 100 / 180),
								0.78f,
								0.47f
						};
						color1 = ColorUtils.HSLToColor(hsl);
					}

					int energyMax = pet.getMaxPp();
					int energy = Math.min(energyMax, pet.getCurrentPp());
					if (energy >= energyMax) {
						float[] hsl = new float[] {
								6f,
								0.78f,
								0.47f
						};
						color2 = ColorUtils.HSLToColor(hsl);
					} else {
						color2 = color1;
					}
					circleBar.setColors(color1, color2);
				}
			}
		}
		// Only calls with animate set (periodicUpdate passes true) touch the status line. With a
		// pet still resting it reads, for 2 ready and the next in 12.4 s, "2 ready, next one in
		// 12s", and the label is squeezed to 24dp. Otherwise the line is hidden and the label
		// fills the button again.
		if (animate) {
			int nextSeconds = firstPendingTime == null ? -1 : Math.round((firstPendingTime - nowTime) / 1000.0f);
			int pendingCopy = pendingCount;
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (nextSeconds >= 0) {
						getStatusText().setText(pendingCopy + " ready, next one in " + nextSeconds + "s");
						getStatusText().setVisibility(View.VISIBLE);
						getBattleLabel().setLayoutParams(new LinearLayout.LayoutParams(-1, dpToPx(24)));
						getBattleLabel().setGravity(81);
					} else {
						getStatusText().setText("");
						getStatusText().setVisibility(View.GONE);
						getBattleLabel().setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
						getBattleLabel().setGravity(17);
					}
				}
			});
		}
		// With a battle selected, at least six pets must be ready. Without one, the button works
		// for an empty team or for any ready pet. The menu button always needs six ready pets, and
		// both require BaitManager to be ready.
		boolean battleReady = BaitManager.ready && (battleIndex >= 0
				? pendingCount >= 6
				: pets.length == 0 || pendingCount > 0);
		setBattleButtonsEnabled(battleReady);
		boolean menuReady = BaitManager.ready && pendingCount >= 6;
		setMenuButtonsEnabled(menuReady);
	}

	static void setLocationPending(boolean pending) {
		locationPending = pending;
	}

	/**
	 * Reads the catch item count when the posted task runs on the UI thread, not when it is
	 * posted.
	 */
	public static void updateItemCount() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currencyText.setText(" x " + GameData.getCatchItemCount());
			}
		});
	}

	static void toggleMenuAction() {
		toggleMenu();
	}

	public static void updateBallCount() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				balanceText.setText(" x " + GameData.getCoins());
			}
		});
	}

	/**
	 * Makes the next updateTimer pick a new suggestion and the next updateRouteMarkers rebuild the
	 * team cards.
	 */
	public static void requestTimerRefresh() {
		timerDirty = true;
		viewsDirty = true;
	}

	/**
	 * Shows the distance left to the next target in metric or imperial units; a negative target
	 * hides the container. The bar's maximum is the target, its primary progress is current minus
	 * start (floored at 0) and its secondary progress is current. All three are cast to int.
	 */
	public static void updateDistance(final long targetDistance, final long currentDistance, final long startDistance) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (targetDistance < 0) {
					distanceContainer.setVisibility(View.INVISIBLE);
					return;
				}
				long remaining = targetDistance - currentDistance;
				String label;
				if (GameData.getOptionIndex(OptionsActivity.measureSystemKey) == 0) {
					// Under 1000 m the value shows in metres, under 1000 km with one decimal, and
					// beyond that it is rounded and given one "k" per factor of a thousand. For
					// example, 2,500,000 m is 2500 km, which the loop rounds to 3, giving "3k km".
					if (remaining < 1000L) {
						label = remaining + " mt";
					} else {
						double km = remaining / 1000.0;
						if (km < 1000.0) {
							label = distanceFormat.format(km) + " km";
						} else {
							long rounded = Math.round(km);
							String prefix = "";
							while (rounded >= 1000) {
								rounded = Math.round(rounded / 1000.0);
								if (prefix.isEmpty()) {
									prefix = " ";
								}
								prefix = "k" + prefix;
							}
							label = rounded + prefix + "km";
						}
					}
				} else {
					// After converting to feet, values under 3 show in feet and values under 5280
					// show as whole yards (truncated, so 100 ft shows 33 yd). Larger values show
					// in miles with one decimal, with the same "k" scaling as the metric branch.
					remaining = AppUtils.metersToFeet(remaining);
					if (remaining < 3L) {
						label = remaining + " ft";
					} else if (remaining < 5280L) {
						remaining = (long) (remaining / 3.0);
						label = remaining + " yd";
					} else {
						double miles = remaining / 5280.0;
						if (miles < 1000.0) {
							label = distanceFormat.format(miles) + " mi";
						} else {
							long rounded = Math.round(miles);
							String prefix = "";
							while (rounded >= 1000) {
								rounded = Math.round(rounded / 1000.0);
								if (prefix.isEmpty()) {
									prefix = " ";
								}
								prefix = "k" + prefix;
							}
							label = rounded + prefix + "mi";
						}
					}
				}
				distanceProgress.setMax((int) targetDistance);
				distanceProgress.setProgress((int) Math.max(currentDistance - startDistance, 0));
				distanceProgress.setSecondaryProgress((int) currentDistance);
				distanceText.setText(label + " next");
				distanceContainer.setVisibility(View.VISIBLE);
			}
		});
	}

	public static void requestRouteRefresh() {
		routeDirty = true;
		viewsDirty = true;
	}

	/**
	 * Calls rotateCompass without an azimuth, so the compass stays put and only the needle moves,
	 * toward GridMath.lastSpacing when that is set.
	 */
	public static void refreshHeading() {
		rotateCompass(null);
	}

	public static void setPeriodicCheck(boolean enabled) {
		periodicCheckEnabled = enabled;
	}

	/** Tells the player that a team member is too tired (short of PP) to battle again. */
	public static void showNotice() {
		DialogHelper.showTimedMessage("Some of your " + AppUtils.toLowerLocale(SpeciesData.monsterKeyword)
				+ "s are too tired to battle. Let them rest or swap them with rested ones.", 2500L);
	}

	/**
	 * With an azimuth, it stores the heading and turns the compass image to its negative. The
	 * needle follows the heading only while GridMath.lastSpacing is null. Without an azimuth, only
	 * the needle moves, to lastSpacing.
	 */
	public static void rotateCompass(Float azimuth) {
		String contentDescription;
		Float targetAzimuth = null;
		Float tilt;

		if (azimuth != null) {
			heading = azimuth.floatValue();
			contentDescription = AppUtils.getCompassDirection();

			targetAzimuth = -heading;

			tilt = GridMath.lastSpacing == null ? heading : null;
		} else {
			tilt = GridMath.lastSpacing;
			contentDescription = null;
		}

		if (targetAzimuth != null) {
			// The animation goes from the last angle to the target that GridMath.shortestAngleTo
			// returns, over 210 ms, and fillAfter keeps the image at the end angle. It is skipped
			// when the angle is unchanged, and the stored angle becomes the start of the next
			// animation.
			float rotation = GridMath.shortestAngleTo(compassRotation, targetAzimuth.floatValue());
			if (compassRotation != rotation) {
				RotateAnimation anim = new RotateAnimation(
						compassRotation, rotation, 1, 0.5f, 1, 0.5f);
				anim.setDuration(210L);
				anim.setFillAfter(true);
				compassImage.startAnimation(anim);
				compassRotation = rotation;
				// The accessibility description is updated only when the compass actually turns.
				compassImage.setContentDescription(instance.getString(R.string.compass_format, contentDescription));
			}
		}
		if (tilt != null) {
			float rotation = GridMath.shortestAngleTo(needleRotation, tilt.floatValue());
			if (needleRotation != rotation) {
				RotateAnimation anim = new RotateAnimation(
						needleRotation, rotation, 1, 0.5f, 1, 0.5f);
				anim.setDuration(210L);
				anim.setFillAfter(true);
				needleImage.startAnimation(anim);
				needleRotation = rotation;
			}
		}
	}

	public static float getHeading() {
		return heading;
	}

	/**
	 * Fills the navigation drawer. The header opens the profile, and each list entry runs its
	 * callback after the drawer closes.
	 */
	private void setupDrawerMenu() {
		RelativeLayout drawer = findViewById(R.id.drawer_layout);
		RelativeLayout header = findViewById(R.id.drawer_header);
		ImageView headerIcon = header.findViewById(R.id.drawer_header_icon);
		headerIcon.setImageResource(R.drawable.ic_menu_profile);
		header.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View view) {
				ScreenNavigator.showProfile();
				MainActivity.drawerLayout.closeDrawer(drawer);
			}
		});
		// List order matters: updateProfileView renames the entries at positions 1 and 4 by index.
		List<MenuItem> menuItems = new ArrayList<>();
		menuItems.add(new MenuItem("Dex", "Monster index", R.drawable.ic_menu_dex, new MenuItem.Callback() {
			@Override
			public void call() {
				ScreenNavigator.showDex();
			}
		}));
		menuItems.add(new MenuItem("Badges", "Badges list", R.drawable.ic_menu_badges, new MenuItem.Callback() {
			@Override
			public void call() {
				ScreenNavigator.showTrainer();
			}
		}));
		menuItems.add(new MenuItem("Items", "Your items", R.drawable.ic_menu_items, new MenuItem.Callback() {
			@Override
			public void call() {
				ScreenNavigator.showItems();
			}
		}));
		menuItems.add(new MenuItem("Shop", "Buy/sell items", R.drawable.ic_menu_shop, new MenuItem.Callback() {
			@Override
			public void call() {
				ScreenNavigator.showStore();
			}
		}));
		menuItems.add(new MenuItem("Markers", "Marked routes", R.drawable.ic_flag_arrow, new MenuItem.Callback() {
			@Override
			public void call() {
				ScreenNavigator.showBases();
			}
		}));
		menuItems.add(new MenuItem("Stats", "Travel Records", R.drawable.ic_menu_stats, new MenuItem.Callback() {
			@Override
			public void call() {
				ScreenNavigator.showTravelStats();
			}
		}));
		menuItems.add(new MenuItem("Preferences", "Change your preferences", R.drawable.ic_menu_options, new MenuItem.Callback() {
			@Override
			public void call() {
				ScreenNavigator.showOptions();
			}
		}));
		menuItems.add(new MenuItem("Trade / Battle", "Bluetooth Multiplayer modes", R.drawable.ic_menu_trade, new MenuItem.Callback() {
			@Override
			public void call() {
				// Multiplayer needs both a set trainer name and Bluetooth support; each missing
				// piece gets its own message.
				if (!GameData.isTrainerNameSet()) {
					DialogHelper.showMessageDialog(
							"Your " + SpeciesData.trainerKeyword + " name has not been set.\nIt is required for multiplayer options.",
							"Ok", null
					);
				} else if (!TradeActivity.isBluetoothSupported()) {
					DialogHelper.showMessageDialog(
							"Bluetooth is not supported on this device.\nIt is required for multiplayer options.",
							"Ok", null
					);
				} else {
					ScreenNavigator.showTrade();
				}
			}
		}));
		menuItems.add(new MenuItem("Game Guide", "Explanations and tips", R.drawable.ic_menu_help, new MenuItem.Callback() {
			@Override
			public void call() {
				ScreenNavigator.showInfo();
			}
		}));
		menuItems.add(new MenuItem("Backup save data", "Do it every now and then!", R.drawable.ic_menu_backup, new MenuItem.Callback() {
			@Override
			public void call() {
				BackupManager.createBackupAsync(
						false,
						new ObjectCallback() {
							@Override
							public void accept(Object result) {
								// A non-null result is reported as a completed backup and null as
								// a failure.
								DialogHelper.showToast("Backup " + (result != null ? "Completed" : "Failed"));
							}
						}
				);
			}
		}));
		final ListView listView = findViewById(R.id.drawer_list);
		menuAdapter = new SimpleListAdapter(this, menuItems);
		listView.setAdapter(menuAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				listView.setItemChecked(position, true);
				drawerLayout.closeDrawer(drawer);
				((MenuItem) menuAdapter.getItem(position)).execute();
			}
		});
	}

	/**
	 * Gives ScreenNavigator the fragment manager. onCreate does this before any view is bound.
	 */
	private void requestAccount() {
		ScreenNavigator.bindActivities(getSupportFragmentManager());
	}

	/**
	 * Tick body. While resumed, it refreshes team markers, the swarm countdown, the bait stage
	 * and, at midnight, the distance target. Separately from resumed, it counts down idleTicks and
	 * schedules an encounter when the count runs out.
	 */
	private void periodicUpdate() {
		if (resumed) {
			updateRouteMarkers(true);

			if (timerActive) {
				long ticksRemaining = BaitManager.getSwarmRemainingTime();
				if (ticksRemaining <= 0L) {
					timerActive = false;
					ticketText.setVisibility(View.GONE);
				} else {
					// Converts milliseconds to rounded seconds, so 9400 ms shows 9s. The text
					// turns red at 10 seconds or less.
					int secondsRemaining = Math.round(ticksRemaining / 1000.0f);
					ticketText.setText(" " + secondsRemaining + "s");
					ticketText.setTextColor(secondsRemaining > 10 ? Color.BLACK : Color.parseColor("#cce74c3c"));
					ticketText.setVisibility(View.VISIBLE);
				}
			}

			if (BaitManager.baitActive) {
				int stage = BaitManager.baitStage;
				// For stages 1 and 3 the stored stage is compared with the bait's current state,
				// and the bait is refreshed only when they differ.
				if (stage == 1 || stage == 3) {
					int currentStage = BaitManager.getBaitState(BaitManager.bait);
					if (BaitManager.baitStage != currentStage) {
						BaitManager.updateBait();
					}
				}
			}

			if (CalendarUtils.isMidnight()) {
				long[] distances = GameData.splitDuration(GameData.getCurrentMillis());
				updateDistance(distances[0], distances[1], 0L);
			}
		}

		// Every few ticks, schedule a new encounter
		if (periodicCheckEnabled && Analytics.isActive()) {
			// When the count reaches zero with a region loaded, an encounter is built and
			// scheduled. The count is reset either way.
			if (idleTicks <= 0) {
				if (BaitManager.regionLoaded) {
					SpeciesData.EncounterTable encounterTable = SpeciesData.buildEncounterTable();
					// The rare path applies when the table already uses its alternate, or when an
					// alternate form exists, a rare roll succeeds and the form is a rare family.
					// It then uses a fixed spawn point in place of the player's level bracket.
					boolean canSpawnRare = encounterTable.useAlt
							|| (encounterTable.altForm != null && SpeciesData.rollRare()
								&& SpeciesData.isRareFamily(encounterTable.altForm, false));
					// Gives a value of at least 0.1 and below 0.5.
					float cooldownScale = (float) (Math.random() * 0.4000000059604645) + 0.1f;
					int[] spawnPoint = canSpawnRare ? new int[] {100, 100} : GameData.getLevelBracket();
					encounterTable
							.createEncounterWith(spawnPoint, canSpawnRare)
							.schedule(2, cooldownScale);
				}
				// Math.random() times 5 plus 4, truncated, gives a wait of 4 to 8 ticks.
				idleTicks = (int) (Math.random() * 5 + 4);
			} else {
				idleTicks--;
			}
		} else if (idleTicks < 8) {
			idleTicks = 8;
		}
	}

	/**
	 * Uses instance's resources, so it can only run after onCreate has set instance.
	 */
	public static int dpToPx(int dp) {
		return AppUtils.dpToPxWith(dp, instance.getResources());
	}

	/**
	 * Regenerates the suggestion if due, reloads species families on every region page and redraws
	 * the team rings without touching the status line.
	 */
	public static void refreshMarkers() {
		updateTimer();
		for (View page : regionGrid.getPagesList()) {
			((RegionMapView) page).reloadFamilies();
		}
		updateRouteMarkers(false);
	}

	/**
	 * Reapplies the alpha last chosen by updateAreaAlpha, but only when a network map is shown and
	 * an alpha has been saved, and only when it differs from the field view's current value.
	 */
	public static void restoreAreaAlpha() {
		boolean inArea = AppUtils.isNetworkAvailable()
				&& GameData.getOptionIndex(OptionsActivity.networkMapKey) != 0
				&& GridMath.currentPoint != null;
		if (savedAlpha < 0.0f || !inArea) {
			return;
		}
		if (fieldView.getAlpha() != savedAlpha) {
			fieldView.setAlpha(savedAlpha);
			regionGrid.setBackgroundAlpha(savedAlpha);
		}
	}

	/**
	 * A loaded region counts as GPS on. The warning shows only when GPS is on but no region is
	 * loaded, and the off text shows only when GPS is off and no region is loaded.
	 */
	public static void updateGpsStatus() {
		boolean loaded = BaitManager.regionLoaded;
		boolean gpsEnabled = loaded || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		gpsWarningText.setVisibility(!gpsEnabled || loaded ? View.INVISIBLE : View.VISIBLE);
		gpsOffText.setVisibility(gpsEnabled ? View.INVISIBLE : View.VISIBLE);
		// Since a loaded region forces gpsEnabled to true, this holds exactly when no region is
		// loaded, and an open menu is then closed.
		if (menuOpen && (!gpsEnabled || !loaded)) {
			toggleMenu();
		}
	}

	public static void refreshRegionGrid() {
		AppUtils.fitMapToRegion(regionGrid, mapView, true, menuOpen);
	}

	/**
	 * Does nothing when the selected page does not exist or is not ready; otherwise that page
	 * fills the info panel.
	 */
	public static void activateSelectedCell() {
		int[] pos = regionGrid.getSelectedPosition();
		RegionMapView view = (RegionMapView) regionGrid.getPageAt(pos[0], pos[1]);
		if (view == null || !view.isReady()) {
			return;
		}
		view.updateInfoPanel();
	}

	/**
	 * The header reads, for example, the player name, a comma and a line break, then the first
	 * achievement title; with no name set, only the title shows. It needs setupDrawerMenu to have
	 * built menuAdapter, then renames entries 1 and 4 with the current keywords and redraws the
	 * list.
	 */
	public static void updateProfileView() {
		RelativeLayout header = instance.findViewById(R.id.drawer_header);
		TextView nameView = header.findViewById(R.id.profile_name);
		TextView subView = header.findViewById(R.id.profile_sub);
		String name = GameData.getPlayerName();
		String header2 = (name != null ? name + HEADER_SEPARATOR : "") + AchievementText.getTitles()[0];
		nameView.setText(header2);
		subView.setText(SpeciesData.trainerKeyword + " profile");
		((MenuItem) menuAdapter.getItem(1)).setTitle(AppUtils.capitalize(SpeciesData.badgeKeyword) + "s");
		((MenuItem) menuAdapter.getItem(1)).setDescription(AppUtils.capitalize(SpeciesData.badgeKeyword) + "s list");
		((MenuItem) menuAdapter.getItem(4)).setDescription("Marked " + AppUtils.toLowerLocale(SpeciesData.routeKeyword) + "s");
		menuAdapter.notifyDataSetChanged();
	}

	/**
	 * Option index 0 means show. The line is hidden with GONE, and updateTimer also stops
	 * refreshing it.
	 */
	public static void updateTimerVisibility() {
		showTimer = GameData.getOptionIndex(OptionsActivity.behaviorNotifyKey) == 0;
		suggestionText.setVisibility(showTimer ? View.VISIBLE : View.GONE);
	}

	/**
	 * Without the location extra-commands permission it only explains and returns. Otherwise it
	 * sends three commands to the GPS provider, and skips them when locationManager is null.
	 */
	private void resetGps() {
		if (ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)
				!= PackageManager.PERMISSION_GRANTED) {
			DialogHelper.showMessageDialog("Grant access to GPS utility commands to be able to reset it.", "Ok!", null);
			return;
		}
		if (locationManager != null) {
			locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
			Bundle extras = new Bundle();
			locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", extras);
			locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", extras);
		}
	}

	/**
	 * With the camera permission it opens the route camera at once. If Android suggests showing a
	 * rationale, it asks through a dialog before requesting; otherwise it requests directly. Both
	 * requests use cameraRequestCode, and the result arrives in onRequestPermissionsResult.
	 */
	public void openCamera() {
		if (ContextCompat.checkSelfPermission(instance, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			startActivity(new Intent(instance, RouteCameraActivity.class));
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.CAMERA)) {
			new DialogHelper.DialogBuilder(
					"You need to grant access to the camera to take photos!",
					"Ok, fine",
					"Don't want to"
			).setPositiveStyleDefault().setPositiveAction(new Action() {
				@Override
				public void call() {
					ActivityCompat.requestPermissions(MainActivity.instance, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
				}
			}).show2();
		} else {
			ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Code 88 imports a data pack from the returned document. Code 77 keeps access to a chosen
	 * data folder, and code 99 to a chosen music folder. Both then run DataPackStorage's pending
	 * callback. Other codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 88:
				if (resultCode == RESULT_OK && data != null && data.getData() != null) {
					Uri dataUri = data.getData();
					if (dataUri != null) {
						DataPackStorage.importFromUri(dataUri);
					}
				}
				return;
			case 77:
				if (resultCode == RESULT_OK && data != null) {
					Uri treeUri = data.getData();
					if (treeUri != null) {
						// Persisting the read and write grant keeps access to the folder across
						// restarts of the app.
						getContentResolver().takePersistableUriPermission(
								treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
										Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						);
						SplashActivity.onFolderPicked(treeUri);
						DataPackStorage.runPendingCallback();
					}
				}
				return;
			case 99:
				if (resultCode == RESULT_OK && data != null) {
					Uri musicUri = data.getData();
					if (musicUri != null) {
						getContentResolver().takePersistableUriPermission(
								musicUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
										Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						);
						MusicPlayer.selectFolderUri(musicUri);
						DataPackStorage.runPendingCallback();
					}
				}
				return;
			default:
		}
	}

	/**
	 * Binds every view into the static fields, resets static state left by an earlier instance,
	 * wires the click handlers, sets up the region pager and binds LocationService. Game data is
	 * only loaded later, by startGame.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null means nothing from an earlier instance's saved state is restored.
		super.onCreate(null);

		AppUtils.configureSystemBars(this);
		getOnBackPressedDispatcher().addCallback(backCallback);
		MapLibre.getInstance(this);
		setContentView(R.layout.activity_main);
		View heroContainer = findViewById(R.id.hero_container);
		View mainWrapper = findViewById(R.id.main_wrapper);
		View bottomBar = findViewById(R.id.bottom_bar);
		AppUtils.adjustPanelHeights(heroContainer, mainWrapper, bottomBar);

		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.layout_actionbar);
		setActionBarTitle(null);

		// instance is set before DataPackStorage.init and before the first dpToPx call below, both
		// of which may depend on it.
		instance = this;
		DataPackStorage.init(this);
		MusicPlayer.reset();

		// Static fields outlive an activity instance in the same process, so a recreated activity
		// resets each one here.
		ready = false;
		locationService = null;
		serviceConnection = null;
		locationPending = false;
		menuOpen = false;
		timerActive = false;
		battleIndex = -1;
		battleSlot = -1;
		circleMode = null;

		showTimer = true;
		lastRefreshTime = 0L;
		timerDirty = false;
		routeDirty = false;
		headingIcon = null;
		circleBars = null;
		viewsDirty = false;
		compassRotation = 0.0f;
		needleRotation = 0.0f;
		resumed = false;
		threadRunning = false;

		requestAccount();
		setupDrawerMenu();

		drawerLayout = findViewById(R.id.root_layout);
		toggleButton = findViewById(R.id.toggle_button);

		battleLayout = findViewById(R.id.battle_layout);
		typeIcon = findViewById(R.id.battle_slot_icon_type);
		areaIcon = findViewById(R.id.battle_slot_icon_category);
		battleLabel = findViewById(R.id.battle_slot_label);
		statusText = findViewById(R.id.battle_slot_note);

		monsterPanel = findViewById(R.id.monster_panel);
		battleStartLayout = findViewById(R.id.battle_start_layout);
		battleNameText = findViewById(R.id.battle_name_text);
		statusIcon = findViewById(R.id.status_icon);

		drawerButton = findViewById(R.id.drawer_button);
		menuRow = findViewById(R.id.menu_row);
		musicButton = findViewById(R.id.music_button);
		countdownText = findViewById(R.id.countdown_text);
		versionText = findViewById(R.id.version_text);

		slotLayout0 = findViewById(R.id.slot_layout_0);
		slotLayout1 = findViewById(R.id.slot_layout_1);
		slotLayout2 = findViewById(R.id.slot_layout_2);
		slotLayout3 = findViewById(R.id.slot_layout_3);

		nameText = findViewById(R.id.profile_name_text);
		levelText = findViewById(R.id.profile_level_text);
		rankText = findViewById(R.id.rank_text);
		statsText = findViewById(R.id.profile_stats_text);

		slotImage0 = findViewById(R.id.slot_image_0);
		slotImage1 = findViewById(R.id.slot_image_1);
		slotImage2 = findViewById(R.id.slot_image_2);
		slotImage3 = findViewById(R.id.slot_image_3);

		slotMarginPx = dpToPx(-2);

		balanceText = findViewById(R.id.balance_text);

		distanceContainer = findViewById(R.id.distance_container);
		distanceText = findViewById(R.id.distance_text);
		distanceProgress = findViewById(R.id.distance_progress);

		currencyText = findViewById(R.id.currency_text);
		ticketText = findViewById(R.id.ticket_text);
		collectionLayout = findViewById(R.id.collection_layout);
		sideIcon = findViewById(R.id.side_icon);
		collectionBackdrop = findViewById(R.id.collection_backdrop);
		collectionCircleView = findViewById(R.id.collection_circle_view);

		overlayLayout = findViewById(R.id.overlay_layout);
		circleSize = dpToPx(51);

		needleImage = findViewById(R.id.needle_image);
		markerIcon0 = findViewById(R.id.marker_icon0);
		markerIcon1 = findViewById(R.id.marker_icon1);
		markerIcon2 = findViewById(R.id.marker_icon2);
		markerIcon3 = findViewById(R.id.marker_icon3);
		markerIcon4 = findViewById(R.id.marker_icon4);
		markerIcon5 = findViewById(R.id.marker_icon5);

		markerIcon6 = findViewById(R.id.marker_icon6);
		markerIcon7 = findViewById(R.id.marker_icon7);
		markerIcon8 = findViewById(R.id.marker_icon8);

		gpsWarningText = findViewById(R.id.gps_warning_text);
		gpsOffText = findViewById(R.id.gps_off_text);

		infoPanel = findViewById(R.id.info_panel);
		ImageView infoIcon = infoPanel.findViewById(R.id.info_icon);
		TextView infoNumber = infoPanel.findViewById(R.id.info_number);
		TextView infoTitle = infoPanel.findViewById(R.id.info_title);
		TextView infoSubtitle = infoPanel.findViewById(R.id.info_subtitle);
		dexInfoHolder = new ViewUpdater(infoIcon, infoNumber, infoTitle, infoSubtitle);

		regionGrid = findViewById(R.id.region_pager);
		// 7x7 grid of region pages centered on the current region
		regionGrid.setup(this, 7, 7, true,
				new com.lucabl.gridviewpager.GridViewPager.PageFactory() {
					@Override
					public View createPage(int x, int y, com.lucabl.gridviewpager.GridViewPager grid) {
						return new RegionMapView(
								instance,
								x - 3,
								3 - y,
								dexInfoHolder,
								regionGrid.backgroundAlpha,
								MainActivity::refreshRegionGrid,
								MainActivity::updateAreaAlpha
						);
					}
				},
				new com.lucabl.gridviewpager.GridViewPager.OnPageCreatedListener() {
					@Override
					public void onPageCreated(int x, int y, com.lucabl.gridviewpager.GridViewPager grid) {
						// Each newly created page makes the pager reapply its region data.
						regionGrid.applyRegionData();
					}
				},
				new com.lucabl.gridviewpager.GridViewPager.OnPageSelectedListener() {
					@Override
					public void onPageSelected(int x, int y, com.lucabl.gridviewpager.GridViewPager grid) {
						// The newly selected page fills the info panel, and the map is refit to
						// it.
						RegionMapView view = (RegionMapView) grid.getPageAt(x, y);
						if (view != null) {
							view.updateInfoPanel();
						}
						refreshRegionGrid();
					}
				}
		);

		fieldView = findViewById(R.id.area_field_view);
		fieldView.setDrawingCacheEnabled(true);
		areaView = findViewById(R.id.area_view);
		areaView.setDrawingCacheEnabled(true);
		rightPanel = findViewById(R.id.right_panel);
		suggestionText = findViewById(R.id.suggestion_text);

		compassImage = findViewById(R.id.compass_image);
		mapView = findViewById(R.id.map_view);

		mapIconOn = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_on);
		mapIconOff = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_off);

		menuRow.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View view) {
				ScreenNavigator.showBoxesOrTeam();
			}
		});

		battleLayout.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View view) {
				// With no battle selected, it opens a battle titled from the current region's
				// cache key and point count. Otherwise it starts the selected battle with the bait
				// seed and salt.
				if (getBattleIndex() < 0) {
					BattleActivity.setPendingFlag();
					BattleActivity.setBattleTitle(
							BaitManager.region.getCacheKey(),
							BaitManager.region.getPointCount()
					);
					BattleActivity.setBackgroundName(battleTarget);
					ScreenNavigator.showBattle();
				} else {
					BattleActivity.setBackgroundName(battleTarget);
					startBattle(
							getBattleIndex(),
							getBattleSlot(),
							BaitManager.getSeed(),
							BaitManager.getSeedSalt(),
							BaitManager.region
					);
				}
			}
		});

		battleStartLayout.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View view) {
				// Sets both the pending and resume flags on BattleActivity before showing it.
				BattleActivity.setPendingFlag();
				BattleActivity.setResumeFlag();
				BattleActivity.setBackgroundName(battleTarget);
				ScreenNavigator.showBattle();
			}
		});

		toggleButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View view) {
				toggleMenuAction();
			}
		});

		musicButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View view) {
				// MusicPlayer.toggleMusic returns the new state, and that state picks the button image.
				boolean state = MusicPlayer.toggleMusic();
				getMusicButton().setBackgroundResource(state ? R.drawable.ic_music_on : R.drawable.ic_emojimon);
			}
		});

		drawerButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View view) {
				drawerLayout.openDrawer(Gravity.START);
			}
		});

		compassImage.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View view) {
				drawerLayout.openDrawer(Gravity.START);
			}
		});

		setupAreaLongClick();

		// A double tap cycles the field overlay's alpha, but only while the region menu is closed.
		areaView.setOnClickListener(new DoubleClickListener() {
			@Override
			public void onDoubleClick(View view) {
				if (!isMenuOpen()) {
					updateAreaAlpha();
				}
			}
		});

		compassSensor = new OrientationSensor(this, (SensorManager) getSystemService(Context.SENSOR_SERVICE));

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListenerImpl();
		// On Android N and later a GNSS status callback is used; older versions get the legacy GPS
		// status listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			fusedListener = new GnssStatusCallback();
		} else {
			legacyListener = new GpsStatusListener();
		}
		// When the service connects, it receives the location manager and listeners. It is
		// promoted to the foreground if resumeLocationUpdates has already run, and starts updates
		// if startGame asked for them before the binding was ready.
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				locationService = ((LocationService.LocationBinder) binder).getService();
				locationService.attachSources(
						locationManager,
						locationListener,
						legacyListener,
						fusedListener
				);
				if (isServiceStarted(MainActivity.this)) {
					locationService.promoteToForeground();
				}
				if (isLocationPending()) {
					locationService.startLocationUpdates();
					setLocationPending(false);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the reference is dropped here; onDestroy still unbinds the connection.
				locationService = null;
			}
		};

		// BIND_AUTO_CREATE creates the service if it is not running, and the connection callbacks
		// above then fire.
		bindService(
				new Intent(this, LocationService.class), serviceConnection,
				Context.BIND_AUTO_CREATE
		);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		threadRunning = false;
		resetUi();
		// unbindService throws IllegalArgumentException when the connection is not bound, and that
		// case is ignored.
		try {
			if (serviceConnection != null) {
				unbindService(serviceConnection);
				locationService = null;
			}
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Storing the new intent makes later getIntent calls return it instead of the launching
		// one.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case R.id.writeInitialData:
				DataPackStorage.backupAll();
				return true;
			// Goes back to the splash screen after a full reset that also forgets the last data
			// pack.
			case R.id.action_settings:
				// Same reset as resetAllScreens, plus DataPackStorage.clearLastPack.
				DexActivity.requestReset();
				DexActivity.clearState();
				ProfileActivity.resetOtherCards();
				DataPackStorage.clearLastPack();
				resetUi();
				ImageLoader.reset();
				Analytics.reset();
				ScreenNavigator.showSplash();
				return true;
			case R.id.buyMoreRegions:
				openRegionSite();
				return true;
			case R.id.resetGps:
				resetGps();
				return true;
			case R.id.changelog:
				Changelog.showLatestUpdates();
				return true;
			case R.id.exit:
				// Shows the loading overlay, resets the UI and sends the user to the launcher. The
				// activity is not finished.
				findViewById(R.id.loading_home).setVisibility(View.VISIBLE);
				resetUi();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		// Only the UI part of the ticks stops here. The ticker thread keeps posting, and encounter
		// scheduling in periodicUpdate does not depend on resumed.
		super.onPause();
		resumed = false;
		compassSensor.stopListening();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == cameraRequestCode) {
			// The camera opens only for a single granted permission, and only once BaitManager is
			// ready; any other answer shows the retry message.
			if (permissions.length == 1 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (BaitManager.ready) {
					Intent intent = new Intent(instance, RouteCameraActivity.class);
					startActivity(intent);
				}
			} else {
				DialogHelper.showMessageDialog("Camera permission was not granted. Enable it and retry.", "Ok", null);
			}
		} else {
			// The splash screen asks through this activity, so its answer is handed on to it.
			for (androidx.fragment.app.Fragment fragment : getSupportFragmentManager().getFragments()) {
				fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a save is loaded, returning to the screen restarts the compass and markers and
		// promotes the location service.
		resumeLocationUpdates();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (compassSensor != null) {
			compassSensor.handleSensorEvent(event);
		}
	}

	/**
	 * Bumps the tick generation and starts a ticker thread that posts periodicUpdate once per
	 * second, then loads the save. On success it resets grid and bait state, sets ready, starts
	 * location updates (now or on connection), prepares every icon and label, resumes updates and
	 * shows any start, test or event dialogs. If the save fails to load, the ticker still runs
	 * while ready stays false.
	 */
	public void startGame(List savedErrors) {
		resumed = false;
		threadRunning = true;
		final int generation = ++tickGeneration;

		// new Handler() binds to the looper of the thread calling startGame, and every tick is
		// posted there.
		handler = new Handler();
		tickTask = new Runnable() {
			@Override
			public void run() {
				callUpdateStatus(MainActivity.this);
			}
		};
		// Ticks once per second, aligned to the wall clock
		new Thread() {
			@Override
			public void run() {
				// Each pass sleeps until the next whole second of the wall clock: a clock value
				// ending in 250 ms gives a 750 ms sleep. An interrupt only prints the trace, and
				// the loop carries on.
				while (isThreadRunning() && generation == tickGeneration) {
					getHandler(MainActivity.this).post(getTickTask(MainActivity.this));
					try {
						long now2 = System.currentTimeMillis();
						Thread.sleep(1000L - now2 % 1000L);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
		}.start();

		if (GameData.loadSave(false)) {
			BackupManager.loadBackupIndex();
			BackupManager.updateInterval();
			BackupManager.autoBackup();
			locationState = new LocationState();
			GridMath.reset();
			BaitManager.reset();
			ready = true;

			setActionBarTitle(SpeciesData.setCode + " " + SpeciesData.setTitle);

			int version = GameData.getLoadedVersion();

			if (savedErrors != null) {
				GameData.saveGenerations(savedErrors);
			}

			MusicPlayer.loadSavedFolder();
			TeamActivity.loadSlots();

			setKeepScreenOn(GameData.getOptionIndex(OptionsActivity.screenOnKey) == 1);
			// The drawer is unlocked for use only after a save has loaded.
			drawerLayout.setDrawerLockMode(0);
			updateGpsStatus();
			// If the service is not bound yet, locationPending hands the start-up over to
			// onServiceConnected.
			if (locationService != null) {
				locationService.startLocationUpdates();
			} else {
				locationPending = true;
			}
			battleNameText.setText(SpeciesData.gymKeyword);
			String compass = SpeciesData.compassImage;
			BitmapDrawable drawable = compass != null ? ImageLoader.getBitmapDrawableSized(compass, dpToPx(60), -1) : null;
			if (drawable != null) {
				compassImage.setImageDrawable(drawable);
			} else {
				compassImage.setImageResource(R.drawable.ic_compass);
			}
			balanceIcon = getResources().getDrawable(R.drawable.ic_pokedollar);
			balanceIcon.setBounds(new Rect(0, 0, dpToPx(14), dpToPx(14)));
			balanceText.setCompoundDrawables(balanceIcon, null, null, null);
			updateBallCount();
			long[] distances = GameData.splitDuration(GameData.getCurrentMillis());
			updateDistance(distances[0], distances[1], 0L);
			goldIcon = ImageLoader.getBitmapDrawableSized(SpeciesData.getCatchItemImage(), dpToPx(14), -1);
			if (goldIcon != null) {
				goldIcon.setBounds(new Rect(0, 0, dpToPx(14), dpToPx(14)));
				currencyText.setCompoundDrawables(goldIcon, null, null, null);
			}
			updateItemCount();
			smallIcon = ImageLoader.getBitmapDrawableSized(SpeciesData.getCaughtSpeciesImage(), dpToPx(10), -1);
			if (smallIcon != null) {
				smallIcon.setBounds(new Rect(0, 0, dpToPx(10), dpToPx(10)));
			}
			ticketIcon = getResources().getDrawable(R.drawable.ic_ticket);
			ticketIcon.setBounds(new Rect(0, 0, dpToPx(14), dpToPx(14)));
			ticketText.setCompoundDrawables(ticketIcon, null, null, null);
			dexIcon = ImageLoader.getBitmapDrawable(SpeciesData.getCatchItemImage());
			dexIconTinted = ImageLoader.getBitmapDrawable(SpeciesData.getCatchItemImage());
			if (dexIconTinted != null) {
				dexIconTinted.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
			}
			// battleIcon is the egg image cropped and padded, or null when no egg image exists;
			// showMarker uses it for spawns past stage 0.
			battleIcon = ImageLoader.hasImage(SpeciesData.getEggImage())
					? AppUtils.bitmapToDrawable(
					AppUtils.cropAndPad(ImageLoader.getBitmap(SpeciesData.getEggImage()), 0)
			) : null;
			typeIconA = ImageLoader.getBitmapDrawable(SpeciesData.getCaughtSpeciesImage());
			typeIconB = ImageLoader.getBitmapDrawable(SpeciesData.getWildItemImage());
			typeIconC = ImageLoader.getBitmapDrawableSized(SpeciesData.getWildItemImage(), dpToPx(16), -1);
			if (typeIconC != null) {
				typeIconC.setBounds(new Rect(0, 0, dpToPx(16), dpToPx(16)));
			}
			typeIconD = ImageLoader.getBitmapDrawableSized(SpeciesData.getPpElixirImage(), dpToPx(16), -1);
			if (typeIconD != null) {
				typeIconD.setBounds(new Rect(0, 0, dpToPx(16), dpToPx(16)));
			}
			updateTimerVisibility();
			AchievementText.initTables();
			updateProfileView();

			// Runs again now that ready is true, because the earlier onResume call did nothing
			// while ready was false.
			resumeLocationUpdates();
			Changelog.checkUpdates(version == 1);

			String testStart = SpeciesData.testStartText;
			if (testStart != null) {
				DialogHelper.showHtmlDialog(
						testStart,
						"Ok",
						null
				);
			}
			// The start text shows only once per save, because the shown flag is stored right
			// after the dialog opens.
			if (SpeciesData.startText != null && !GameData.isStartTextShown()) {
				DialogHelper.showHtmlDialog(
						SpeciesData.startText,
						"Ok",
						null
				);
				GameData.markStartTextShown();
			}

			if (SpeciesData.testRegionNames != null) {
				// A fixed seed makes the list repeatable. Each of the 100 names gets its own
				// Random, seeded from the master generator.
				Random random = new Random(SpeciesData.testRegionNames.longValue());
				String out = "";
				for (int i = 0; i < 100; i++) {
					out += RegionNameGenerator.generateName(new Random(random.nextLong())) + "\n";
				}
				DialogHelper.showTitledMessageDialog("Test Region Names", out, "Ok", null);
			}

			// Only the first matching event is announced, checked in the order Christmas, Easter,
			// Halloween, New Year.
			String event =
					CalendarUtils.isChristmas() ? "Christmas" :
					CalendarUtils.isInEventWindow() ? "Easter" :
					CalendarUtils.isHalloweenWindow() ? "Halloween" :
					CalendarUtils.isNewYearWindow() ? "New Year" : null;
			if (event != null) {
				DialogHelper.showTimedMessage(event + " event is on!", 1600L);
			}
		}
	}

	/**
	 * A non-static inner class, so each instance holds a reference to the MainActivity that
	 * created it. A fresh instance has no location, timestamp -1 and valid set to true.
	 */
	public class LocationState {
		public Location location = null;
		public long timestamp = -1;
		public boolean valid = true;
	}
}
