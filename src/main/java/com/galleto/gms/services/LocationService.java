/*
 * A bound service that runs location tracking and shows its status in an ongoing notification. A
 * client binds to it, gets the instance through LocationBinder, hands over the location manager
 * and listeners with attachSources, and then calls startLocationUpdates, stopLocationUpdates,
 * promoteToForeground and demoteFromForeground to switch tracking and foreground state.
 * updateNotification stores the track, icon and point fields and reposts the notification, which
 * buildNotification rebuilds from those same fields each time. onBind must run before
 * updateNotification posts anything, because it creates the notification manager and, from Android
 * O, the channel. onDestroy leaves the foreground and stops updates.
 */
package com.galleto.gms.services;

import location.GpsStatusListener;

import location.GnssStatusCallback;

import app.core.SpeciesData;

import app.bait.GameData;

import notify.NotificationChannels;

import app.cards.AppUtils;

import notify.NotificationBuilders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.AndroidRuntimeException;

import com.galleto.gms.R;
import com.galleto.gms.activities.MainActivity;
import com.galleto.gms.activities.OptionsActivity;

import java.util.HashSet;

public class LocationService extends Service
{
	/**
	 * trackName, icon, pointName and pointValue are written only by updateNotification and read by
	 * buildNotification, so a later promoteToForeground shows the most recently stored values.
	 */
	private String trackName;
	
	private Drawable icon;
	
	private String pointName;
	
	/**
	 * A negative value means there is no point to show; resetNotification passes -1 so that no
	 * subtitle is built.
	 */
	private int pointValue;
	
	/**
	 * Assigned in onBind; updateNotification uses it to repost on devices outside knownDevices.
	 */
	private NotificationManager notificationManager;
	
	private NotificationChannel notificationChannel;
	
	private LocationManager locationManager = null;
	
	private LocationListener locationListener = null;
	
	/**
	 * Only one of the two status listeners is stored, chosen by SDK level in attachSources; the
	 * other stays null.
	 */
	private GpsStatusListener gpsStatusListener = null;
	
	private GnssStatusCallback gnssStatusCallback = null;
	
	// On these devices the notification is updated by restarting the foreground state
	private static HashSet knownDevices = new HashSet();
	
	private final IBinder binder = new LocationBinder();
	
	private final String channelId = "gms_channel_v2";
	
	private final String channelName = "GPS Monster Scouter";
	
	/**
	 * Guards promoteToForeground and demoteFromForeground so each runs its platform call once per
	 * transition; updateNotification posts only while this is true.
	 */
	private boolean foregroundActive = false;

	private boolean locationActive = false;

	/**
	 * The same id is used by startForeground and notify, so every update replaces the existing
	 * notification instead of adding another.
	 */
	private final int notificationId = 88;

	private final int pendingIntentRequestCode = 888;

	static
	{
		knownDevices.add("kccat6");
		knownDevices.add("kltevzw");
		knownDevices.add("klte");
		knownDevices.add("kltetmo");
		knownDevices.add("kmini3g");
		knownDevices.add("a3ulte");
		knownDevices.add("kminilte");
		knownDevices.add("trltevzw");
	}
	
	private Notification buildNotification()
	{
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pendingIntent;

		int sdkVersion = Build.VERSION.SDK_INT;
		// From Android S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
		// there.
		if (sdkVersion >= Build.VERSION_CODES.S)
		{
			pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		}
		else
		{
			pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		String subtitle = null;
		
		// With pointValue -1, as from resetNotification, subtitle stays null, so the title stays
		// "GPS Monster Scouter" and the text stays "(searching GPS signal)".
		if (pointName != null && pointValue >= 0)
		{
			subtitle = pointName + " " + AppUtils.toLowerLocale(SpeciesData.regionKeyword) + " - " + AppUtils.capitalize(SpeciesData.routeKeyword) + " " + pointValue;
		}
		
		String title = "GPS Monster Scouter";
		
		String text = "(searching GPS signal)";
		
		String tickerText = title;
		
		// Both a track name and a subtitle are needed before the defaults are replaced; a track
		// name with no point keeps the searching text.
		if (trackName != null && subtitle != null)
		{
			title = trackName;
			
			text = subtitle;
			
			tickerText = trackName + ", " + subtitle;
		}
		
		Notification.Builder notificationBuilder;
		
		// Notification channels exist from Android O, so the builder is tied to channelId only
		// there.
		if (sdkVersion >= Build.VERSION_CODES.O)
		{
			notificationBuilder = NotificationBuilders.createBuilder(this, channelId);
		}
		else
		{
			notificationBuilder = new Notification.Builder(this);
		}

		if (sdkVersion >= Build.VERSION_CODES.S)
		{
			notificationBuilder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
		}

		notificationBuilder.setContentTitle(title).setContentText(text).setTicker(tickerText).setContentIntent(pendingIntent);
		
		if (icon != null)
		{
			Bitmap cropped = AppUtils.drawableToBitmap(icon);
			
			cropped = AppUtils.cropAndPad(cropped, 0);
			
			// MainActivity.mapIconOn must already be loaded whenever an icon is supplied.
			Bitmap scaled = AppUtils.scaleBitmap(cropped, MainActivity.mapIconOn.getWidth());
			
			// Icon.createWithBitmap needs Android M, so older versions take the resource small
			// icon below.
			if (sdkVersion >= Build.VERSION_CODES.M)
			{
				// The option index picks the icon layout: with 0, mapIconOn is the large icon and
				// the scaled bitmap the small one; with 1, mapIconOff is the small icon and, below
				// O, the color is fixed; with any other value, the scaled bitmap is used for both
				// icons.
				int notificationState = GameData.getOptionIndex(OptionsActivity.notificationStateKey);
				
				if (notificationState == 1 && sdkVersion < Build.VERSION_CODES.O)
				{
					notificationBuilder.setColor(Color.parseColor("#7AB038"));
				}
				else
				{
					notificationBuilder.setColor(AppUtils.averageColorAdjusted(cropped, 0.5f, true, 64));
				}
				
				if (notificationState == 0)
				{
					notificationBuilder.setLargeIcon(MainActivity.mapIconOn);
				}
				else
				{
					notificationBuilder.setLargeIcon(scaled);
				}
				
				if (notificationState == 1)
				{
					notificationBuilder.setSmallIcon(Icon.createWithBitmap(MainActivity.mapIconOff));
				}
				else
				{
					
					notificationBuilder.setSmallIcon(Icon.createWithBitmap(scaled));
				}
			}
			else
			{
				notificationBuilder.setColor(Color.parseColor("#7AB038")).setLargeIcon(scaled).setSmallIcon(R.drawable.notification_icon);
			}
		}
		else
		{
			// Without an icon, the notification uses the fixed color and the map icon bitmaps.
			notificationBuilder.setColor(Color.parseColor("#7AB038")).setLargeIcon(MainActivity.mapIconOn);
			
			if (sdkVersion >= Build.VERSION_CODES.M)
			{
				notificationBuilder.setSmallIcon(Icon.createWithBitmap(MainActivity.mapIconOff));
			}
			else
			{
				notificationBuilder.setSmallIcon(R.drawable.notification_icon);
			}
		}

		if (sdkVersion >= Build.VERSION_CODES.O)
		{
			notificationBuilder.setColorized(true);
		}

		return notificationBuilder.build();
	}
	
	/**
	 * Must be called before startLocationUpdates or stopLocationUpdates, which use these fields
	 * directly. From Android N only the GNSS callback is kept; otherwise only the GPS listener is
	 * kept.
	 */
	public void attachSources(LocationManager locationManager, LocationListener locationListener, GpsStatusListener gpsStatusListener, GnssStatusCallback gnssStatusCallback)
	{
		this.locationManager = locationManager;
		
		this.locationListener = locationListener;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			this.gnssStatusCallback = gnssStatusCallback;
		}
		else
		{
			this.gpsStatusListener = gpsStatusListener;	
		}
	}
	
	public void stopLocationUpdates()
	{
		// Undoes startLocationUpdates in reverse order: each status listener is unregistered
		// before it is deactivated, the mirror of activating it before registering.
		if (locationActive == true)
		{
			this.locationManager.removeUpdates(this.locationListener);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				this.locationManager.unregisterGnssStatusCallback(this.gnssStatusCallback);

				this.gnssStatusCallback.deactivate();
			}
			else
			{
				this.locationManager.removeGpsStatusListener(this.gpsStatusListener);

				this.gpsStatusListener.deactivate();
			}

			locationActive = false;
		}
	}

	public void startLocationUpdates()
	{
		if (locationActive == false)
		{
			// The network provider is added only when the option index is 0 and that provider is
			// enabled. GPS is requested in every case. With a minimum time and distance of 0,
			// every fix is delivered.
			if (GameData.getOptionIndex(OptionsActivity.locationTrackKey) == 0 && this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.locationListener);
			}

			this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.locationListener);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				this.gnssStatusCallback.activate();

				this.locationManager.registerGnssStatusCallback(this.gnssStatusCallback);
			}
			else
			{
				this.gpsStatusListener.activate();

				this.locationManager.addGpsStatusListener(this.gpsStatusListener);
			}

			locationActive = true;
		}
	}

	public void promoteToForeground()
	{
		if (foregroundActive == false)
		{
			// If startForeground throws, foregroundActive stays false, so a later call tries
			// again.
			try
			{
				startForeground(notificationId, buildNotification());

				foregroundActive = true;
			}
			catch (AndroidRuntimeException e)
			{
				// The service stays in the background if the notification cannot be posted
			}
		}
	}
	
	public void demoteFromForeground()
	{
		if (foregroundActive == true)
		{
			// Passing true to stopForeground also removes the notification.
			foregroundActive = false;

			stopForeground(true);
		}
	}
	
	public void resetNotification()
	{
		updateNotification(null, null, null, -1);
	}
	
	/**
	 * The fields are stored even while in the background, so the next promoteToForeground shows
	 * them.
	 */
	public void updateNotification(String trackName, Drawable icon, String pointName, int pointValue)
	{
		this.trackName = trackName;
		
		this.icon = icon;
		
		this.pointName = pointName;
		
		this.pointValue = pointValue;
		
		if (foregroundActive == true)
		{
			try
			{
				Notification notification = buildNotification();

				// For the device names in knownDevices, the notification is refreshed by leaving
				// and re-entering the foreground instead of by calling notify.
				if (knownDevices.contains(Build.DEVICE))
				{
					stopForeground(true);

					startForeground(notificationId, notification);
				}
				else
				{
					notificationManager.notify(notificationId, notification);
				}
			}
			catch (AndroidRuntimeException e)
			{
				// A failed update leaves the previous notification in place
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The low-importance channel has its sound, lights and vibration turned off, so frequent
		// updates stay silent. It must be registered before any notification is posted to it.
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			notificationChannel = NotificationChannels.createChannel(this.channelId, this.channelName, NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setSound(null, null);

			notificationChannel.enableLights(false);

			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(this.notificationChannel);
		}
		
		return this.binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		demoteFromForeground();

		stopLocationUpdates();

		super.onDestroy();
	}
	
	/**
	 * Returns the service instance itself, so a client in the same process can call its public
	 * methods directly.
	 */
	public class LocationBinder extends Binder
	{
		public LocationService getService()
		{
			return LocationService.this;
		}
	}
}
