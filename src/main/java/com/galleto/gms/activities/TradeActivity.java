/*
 * Runs the Bluetooth trade and battle screen. It scans for nearby devices, reads each player's
 * name and message from the service UUIDs they publish, and lists them as tappable rows. After a
 * connection it takes both players through a message-driven state machine, either for trading one
 * pet each or for a battle between full teams. All session data sits in static fields shared by
 * the fragment instance, the broadcast receiver, the service message handler, a once-per-second
 * poll thread and the battle callbacks; the trade and battle steps run under a lock on the class
 * object. onCreateView must run before startSession, because it builds the collections and finds
 * the views the static code uses. Most peer messages are dropped unless the local state matches
 * their step, and each step waits until both the local and the remote half are known before moving
 * on.
 */
package com.galleto.gms.activities;

import battle.BattleView;

import app.core.DialogHelper;
import app.core.ImageLoader;
import app.core.ScreenNavigator;

import app.bait.GameData;

import app.cards.FightHelper;
import app.cards.BluetoothService;
import app.cards.AppUtils;
import app.cards.Action;
import app.cards.EntryListAdapter;
import app.cards.ChoiceItem;
import app.cards.Pet;
import app.cards.DebouncedClickListener;
import app.cards.CardData;

import com.galleto.gms.R;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

/**
 * The fields are static, so every instance of this fragment shares one set of views and one
 * session. The instance methods are the ones that need a Fragment: permission requests, lifecycle
 * callbacks and getContext for the discoverable request.
 */
public class TradeActivity extends Fragment {


    //region #### Local static variables ####

    private static ArrayList pendingDevices;
    /**
     * Maps a device address to the row view shown for it in deviceListLayout, so a later UUID
     * reply updates that row instead of adding a second one.
     */
    private static Map deviceViews;
    /**
     * Maps a device address to how many SDP UUID queries it has had. An address with no entry is
     * either identified already or was never queued, and the queue handlers then skip it.
     */
    private static Map retryCounts;
    /**
     * Addresses seen during this session, in discovery order. ACTION_FOUND uses the list to drop
     * duplicates, and the UUID handler uses it to ignore replies for devices that have been
     * pruned.
     */
    private static ArrayList foundAddresses;
    /**
     * Maps an address to SystemClock.elapsedRealtime() at its last sighting. Entries older than 20
     * seconds are pruned when a scan finishes.
     */
    private static Map lastSeenTimes;

    /**
     * Gates every discovery restart, both in startDiscoveryIfEnabled and in the pollTick watchdog.
     * It is cleared when a connection is made (message 2) and in stopSession, and set again by
     * startBluetoothService and resetAll.
     */
    private static boolean discoveryAllowed;
    /**
     * True between the DISCOVERY_STARTED and DISCOVERY_FINISHED broadcasts; it only feeds the
     * status text.
     */
    private static boolean listening;
    /**
     * elapsedRealtime of the last startDiscovery call. It starts at -1, so the first pollTick
     * check passes straight away.
     */
    private static long lastScanRestart;
    /**
     * Loop condition of the poll thread; stopSession clears it.
     */
    private static boolean running;
    /**
     * Volatile because the poll thread reads it. Each startSession increments it, so a poll thread
     * left from an earlier session exits on its next check even if running is already true again.
     */
    private static volatile int sessionGeneration;
    /**
     * The poll thread posts pollTask only while this is true, that is, between a successful
     * registerReceiver and stopSession.
     */
    private static boolean receiverRegistered;

    /**
     * Created in onCreateView with the no-argument constructor, so it is bound to the looper of
     * the thread running onCreateView, which is the UI thread.
     */
    private static Handler mainHandler;
    private static Runnable pollTask;

    /**
     * elapsedRealtime when the adapter reported discoverable mode; pollTick counts 60 seconds down
     * from it.
     */
    private static long shoutStartTime;
    private static boolean shouting;

    /**
     * Set when the service reports the link is up (message 2). tryEstablishConnection needs this
     * and remoteInfo before it leaves state 0.
     */
    private static boolean connected;
    /**
     * The other player's card from message 3. Its okForBattle decides whether the activity chooser
     * is offered, and its maxLevel limits which pets may be offered.
     */
    private static CardData remoteInfo;

    /**
     * Local choice: -1 = not chosen, 0 = trade, 1 = battle. remoteActivity uses the same values
     * plus -2, which means the other player dismissed the connection.
     */
    private static int localActivity;
    private static int remoteActivity;

    /**
     * Pet offered by this player in a trade. It is set only by a row action in showTeamPicker.
     */
    private static Pet localMember;
    /**
     * Pet offered by the other player. A null value while tradeOffered is true means the other
     * player dismissed the trade.
     */
    private static Pet remoteMember;
    /**
     * Set when message 4 arrives, so that "no offer yet" (false) can be told apart from "offer of
     * null" (true with remoteMember null).
     */
    private static boolean tradeOffered;
    /**
     * Most message cases and step methods check this first and drop input that belongs to another
     * phase.
     */
    private static int state;

    /**
     * Boxed on purpose: null means no answer yet, while true or false is the answer. The same
     * holds for the three flags below.
     */
    private static Boolean localTradeConfirmed;
    private static Boolean remoteTradeConfirmed;
    private static Boolean localTradeDone;
    private static Boolean remoteTradeDone;

    /**
     * Each side's battle completion; checkBattleEnd acts only when both are true and clears both
     * before continuing.
     */
    private static boolean localBattleDone;
    private static boolean remoteBattleDone;
    /**
     * Per-fight stats delivered by the battle view's result callback. If the battle ends through
     * setOnFinished while this is still null, checkBattleEnd shows the retry button instead of
     * results.
     */
    private static FightHelper.FightStats[] battleResults;
    /**
     * Six-slot team built in the battle choice of showActivityChooser; it is sent to the peer as
     * message 9.
     */
    private static Pet[] localTeam;
    /**
     * Team decoded from the peer's message 9. tryStartBattle starts the battle once this and
     * localTeam are both non-null.
     */
    private static Pet[] remoteTeam;
    private static BattleView battleController;
    /**
     * Host activity captured in onCreateView; the static code uses it for inflating, toasts,
     * receiver registration and permission checks.
     */
    private static FragmentActivity context;
    /**
     * Action handed back by the dialog builders and by the battle view's dismiss hook. It is
     * called before a new dialog is shown when the peer cancels, refuses or dismisses.
     */
    private static Action pendingDialogAction;


  private static RelativeLayout rootLayout;
  private static RelativeLayout connectedLayout;
  private static RelativeLayout battleLayout;
    private static LinearLayout deviceListLayout;

    private static TextView connectedNameView;
    private static TextView statusView;
    private static Button cancelButton;
    private static Button shoutButton;
    private static HorizontalScrollView battleScroll;
    private static LinearLayout battleContainer;
    private static TextView battleTitleView;
    private static Button battleOkButton;
    private static Button battleRetryButton;
    /**
     * Image name taken from MainActivity.battleTarget when a battle starts; every reset clears it.
     */
    private static String battleBackground;

    /**
     * Public flag, true while the battle layout is shown.
     */
    public static boolean inBattle;

    /**
     * True when this code turned the radio on. stopSession and onDestroy turn the radio back off
     * only in that case, so a radio the user had on stays on.
     */
    private static boolean bluetoothEnabledByApp;

    // Request code of the Bluetooth permissions request
    private final int PERMISSIONS_REQUEST_CODE = 125;

    //endregion

    //region #### Bluetooth-related stuff ####

    private static BluetoothService bluetoothService;

    //endregion

    //region onActivityResult, onRequestPermissionsResult

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The condition holds exactly when requestCode is 2. An OK result then starts the service
    // directly instead of waiting for the STATE_ON broadcast.
    if (requestCode != 1 && requestCode == 2) {
        if (Activity.RESULT_OK == resultCode) startBluetoothService();
    }
  }

  @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the Android 12+ Bluetooth request is handled here; any other request code or older
        // platform goes to the default handling.
        if (PERMISSIONS_REQUEST_CODE == requestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Permissions missing from the result count as granted
            Map permissionsResult = new HashMap();
            permissionsResult.put(Manifest.permission.BLUETOOTH_SCAN, PackageManager.PERMISSION_GRANTED);
            permissionsResult.put(Manifest.permission.BLUETOOTH_ADVERTISE, PackageManager.PERMISSION_GRANTED);
            permissionsResult.put(Manifest.permission.BLUETOOTH_CONNECT, PackageManager.PERMISSION_GRANTED);

            // Actual results overwrite the defaults. For example, if only BLUETOOTH_CONNECT was
            // requested because the other two were already held, the two defaults stay granted and
            // the check below depends only on CONNECT.
            for (int i = 0; i < permissions.length; i++) permissionsResult.put(permissions[i], grantResults[i]);

            // All three permissions are required; the casts unbox the Integer values stored in the
            // raw map.
            if (PackageManager.PERMISSION_GRANTED == (int)permissionsResult.get(Manifest.permission.BLUETOOTH_SCAN) &&
                    PackageManager.PERMISSION_GRANTED == (int)permissionsResult.get(Manifest.permission.BLUETOOTH_ADVERTISE) &&
                    PackageManager.PERMISSION_GRANTED == (int)permissionsResult.get(Manifest.permission.BLUETOOTH_CONNECT)) {
                ensureBluetoothReady();

            } else {
                // Without every permission the screen cannot work, so dismissing this dialog goes
                // back to the main screen.
                DialogHelper.showMessageDialog("Some permission was not granted. Enable them and retry.", "Ok", new Action() {
                    @Override
                    public void call() {
                        ScreenNavigator.showMain();
                    }
                });
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //endregion

    //region Permissions and device discovery

    private void checkPermissionsAndScan() {
    // Before Android 12 these runtime permissions do not exist, so the code goes straight to the
    // radio check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ensureBluetoothReady();

        } else {
            // The three checks below collect only the missing permissions. requestRationale ends
            // up true if Android asks for an explanation for any one of them, and later checks
            // skip the rationale query once it is true.
            boolean hasScan, hasAdvertise, hasConnect;
            boolean requestRationale = false;
            List neededPermissions = new ArrayList();

            hasScan = PackageManager.PERMISSION_GRANTED ==
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
            if (!hasScan) {
                neededPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
                requestRationale = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.BLUETOOTH_SCAN);
            }

            hasAdvertise = PackageManager.PERMISSION_GRANTED ==
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE);
            if (!hasAdvertise) {
                neededPermissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                if (!requestRationale) requestRationale = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.BLUETOOTH_ADVERTISE);
            }

            hasConnect = PackageManager.PERMISSION_GRANTED ==
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            if (!hasConnect) {
                neededPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                if (!requestRationale) requestRationale = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.BLUETOOTH_CONNECT);
            }

            // Missing permissions lead either to a rationale dialog or to a direct request. Both
            // paths end in onRequestPermissionsResult with PERMISSIONS_REQUEST_CODE.
            if (neededPermissions.size() > 0) {
                // We need permissions that are not given
                if (requestRationale) {
                    // Android asks us to request permissions with some rationale explanation
                    new DialogHelper.DialogBuilder("Allow Bluetooth permissions for these functions to work.", "Ok", "No")
                            .setPositiveStyleDefault()
                            .setPositiveAction(new Action() {
                        @Override
                        public void call() {
                            // neededPermissions is captured by the anonymous Action, which is why
                            // it is never reassigned.
                            requestScanPermissions(neededPermissions);
                        }
                    })
                            .setNegativeAction(new Action() {
                        @Override
                        public void call() {
                            // Refusing the explanation leaves the screen, since nothing here works
                            // without the permissions.
                            ScreenNavigator.showMain();
                        }
                    })
                            .show2();

                } else
                    // We need permissions, we can request them
                    requestPermissions((String[]) neededPermissions.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);

            } else {
                // We have the permissions
                ensureBluetoothReady();
            }
        }
    }

    /**
     * Uses Fragment.requestPermissions, so the answer is delivered to this fragment's
     * onRequestPermissionsResult and not to the host activity.
     */
    private void requestScanPermissions(List permissions) {
        requestPermissions((String[]) permissions.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
    }

    /**
     * If the radio is off, only an enable request is made here. The service is started later by
     * the receiver's STATE_ON branch, which works because startSession registers the receiver
     * before it calls checkPermissionsAndScan.
     */
    private void ensureBluetoothReady() {
        if (!BluetoothHelper.isEnabled()) {
            // Records whether the enable request was accepted, so the radio is turned off again on
            // stop or destroy only when this code turned it on.
            bluetoothEnabledByApp = BluetoothHelper.enableBluetooth();

        } else onBluetoothOn();
    }

    /**
     * The default adapter is null on hardware without Bluetooth, and BluetoothHelper relies on it
     * being non-null.
     */
    public static boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * Precondition: onCreateView has already run, because the collections and views cleared below
     * are created there. The steps run in order: pause MainActivity's periodic check, reset all
     * session data, register the receiver, start the poll thread, and only then ask for
     * permissions and the radio.
     */
    public void startSession() {
        MainActivity.setPeriodicCheck(false);
        // Held false while the collections are cleared and the receiver is registered; set true
        // only after registration succeeds.
        receiverRegistered = false;

        // Dispose UI
        deviceListLayout.removeAllViews();

        // Set up members
        deviceViews.clear();
        retryCounts.clear();
        foundAddresses.clear();
        lastSeenTimes.clear();

        connected = false;
      remoteInfo = null;
      localActivity = -1;
      remoteActivity = -1;
      localMember = null;
      remoteMember = null;
      tradeOffered = false;
        state = -1;  // Local state: -1 = no state   0 = connected
                    //               1 = activity    2 = team transfer
                    //               3 = trade/battle 4 = trade completing
                    //               5 = finished
      localTradeConfirmed = null;
      remoteTradeConfirmed = null;
      localTradeDone = null;
      remoteTradeDone = null;
      battleController = null;
      battleResults = null;
      localBattleDone = false;
      remoteBattleDone = false;
      localTeam = null;
      remoteTeam = null;
        // Hides the connected panel and the battle screen, so a new session opens on the bare
        // device list.
        connectedLayout.setVisibility(View.GONE);

        battleLayout.setVisibility(View.GONE);
        inBattle = false;
        battleContainer.removeAllViews();
        BattleActivity.clearBattleArea();
        battleBackground = null;

        // Register intent for notifications
        IntentFilter intentFilter = new IntentFilter();
        // FOUND and DISCOVERY_STARTED/FINISHED drive the scan loop, UUID carries SDP replies with
        // the player data, STATE_CHANGED follows the radio, and SCAN_MODE_CHANGED tracks
        // discoverable ("shouting") mode.
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

        // From Android 8 the Compat registration with an explicit export flag is used; older
        // releases take the plain two-argument register call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ContextCompat.registerReceiver(context, bluetoothReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        else
            context.registerReceiver(bluetoothReceiver, intentFilter);

        receiverRegistered = true;

        // Start session
        running = true;
        // The thread keeps the generation number it started with. A later startSession increments
        // sessionGeneration and makes this thread's loop condition false.
        final int generation = ++sessionGeneration;
        new Thread() {
            @Override
            public void run() {
                while (isRunning() && generation == sessionGeneration) {
                    // Only a post happens here: pollTick runs on the main thread through
                    // mainHandler because it changes views.
                    if (isReceiverRegistered()) getMainHandler().post(pollTask);

                    try {
                        // Sleeps until the next whole second of wall-clock time. At a time ending
                        // in 1234 ms it sleeps 766 ms, so ticks land near second boundaries. After
                        // an interrupt the loop simply checks its condition again.
                        Thread.sleep(1000 - (System.currentTimeMillis() % 1000));

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

        // Check Bluetooth status and start up acquisition
        checkPermissionsAndScan();
    }

    /**
     * Undoes startSession. Clearing running ends the poll thread, clearing discoveryAllowed stops
     * scan restarts, and the receiver is unregistered before the service and the discovery are
     * stopped.
     */
    public void stopSession() {
        MainActivity.setPeriodicCheck(true);
        running = false;
        receiverRegistered = false;
        discoveryAllowed = false;

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and it is caught so calling stopSession twice does no harm.
            context.unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException ex) {}

        if (bluetoothService != null) bluetoothService.stop();

        if (BluetoothHelper.isDiscovering()) BluetoothHelper.stopDiscovery();
        // The radio is turned off only if the app turned it on, and the flag is cleared so
        // onDestroy does not turn it off again.
        if (bluetoothEnabledByApp) {
        BluetoothHelper.disableBluetooth();
        bluetoothEnabledByApp = false;
        }

        // A null service makes the next startBluetoothService build a new one.
        bluetoothService = null;
    }

    @Override
    public void onDestroy() {
        // Covers destroying the fragment without a stopSession, turning off a radio that the app
        // enabled.
        if (bluetoothEnabledByApp) {
            BluetoothHelper.disableBluetooth();
            bluetoothEnabledByApp = false;
        }
        super.onDestroy();
    }

    //endregion

    //region Create (launch)

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity is non-null here because onCreateView runs only while the fragment is
        // attached; every static method reaches the activity through this field.
        context = super.getActivity();

        // Not in a battle yet
        inBattle = false;

        // Every view below is stored in a static field, so the static handlers and callbacks can
        // reach the views without a fragment instance.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.trade_screen, container, false);
        deviceListLayout = (LinearLayout) rootLayout.findViewById(R.id.deviceListLayout);
        connectedLayout = (RelativeLayout) rootLayout.findViewById(R.id.connectedLayout);
        connectedNameView = (TextView) rootLayout.findViewById(R.id.connectedNameView);
        statusView = (TextView) rootLayout.findViewById(R.id.statusView);

        shoutButton = (Button) rootLayout.findViewById(R.id.shoutingButton);
        shoutButton.setText("Shout \"I want to trade/battle!\"");

        battleLayout = (RelativeLayout) rootLayout.findViewById(R.id.battleLayout);
        battleScroll = (HorizontalScrollView) battleLayout.findViewById(R.id.battleScroll);
        battleContainer = (LinearLayout) battleLayout.findViewById(R.id.battleContainer);
        battleTitleView = (TextView) battleLayout.findViewById(R.id.vsTitleView);
        battleOkButton = (Button) battleLayout.findViewById(R.id.vsOkButton);
        // The retry button is looked up in the root layout, not inside battleLayout.
        battleRetryButton = (Button) rootLayout.findViewById(R.id.retryButton);
        cancelButton = (Button) rootLayout.findViewById(R.id.cancelButton);

        bluetoothEnabledByApp = false;
        bluetoothService = null;

        // New collections replace any from an earlier instance; startSession and resetAll only
        // clear them, so these instances last for the life of the view.
        pendingDevices = new ArrayList();
        deviceViews = new HashMap();
        retryCounts = new HashMap();
        foundAddresses = new ArrayList();
        lastSeenTimes = new HashMap();

      discoveryAllowed = false;
      listening = false;
      lastScanRestart = -1;

      shoutStartTime = -1;
      shouting = false;

        connected = false;
      remoteInfo = null;
      localActivity = -1;
      remoteActivity = -1;
      localMember = null;
      remoteMember = null;
      tradeOffered = false;
        state = -1;
      localTradeConfirmed = null;
      remoteTradeConfirmed = null;
      localTradeDone = null;
      remoteTradeDone = null;
      battleController = null;
      battleResults = null;
      localBattleDone = false;
      remoteBattleDone = false;
      localTeam = null;
      remoteTeam = null;
        pendingDialogAction = null;

        // Debounced listeners guard these buttons against repeated taps.
        shoutButton.setOnClickListener(new DebouncedClickListener () {
                                           @Override
                                           public void onDebouncedClick(View view) {
                                               onShoutClicked(TradeActivity.this);
                                           }
                                       });
        cancelButton.setOnClickListener(new DebouncedClickListener() {
                                            @Override
                                            public void onDebouncedClick(View view) {
                                                // Sends the dismissal (-2) only once the session is
                                                // past state 0, when the peer has a dialog or battle
                                                // that it must close.
                                                if (getState() > 0)
                                                    sendPayload(new BluetoothService.ServiceMessage(-2, true).toMap());
                                                ScreenNavigator.showMain();
                                            }
                                        });
        // Hides the button and starts the same battle view again.
        battleRetryButton.setOnClickListener(new DebouncedClickListener() {
                                                 @Override
                                                 public void onDebouncedClick(View view) {
                                                     getBattleRetryButton().setVisibility(View.GONE);
                                                     final BattleView controller = getBattleController();
                                                     if (controller != null)
                                                         controller.start();
                                                 }
                                             });
        // pollTask is posted here by the poll thread, so pollTick always runs on this handler's
        // thread.
        mainHandler = new Handler();
        pollTask = new Runnable() {
            @Override
            public void run() { pollTick(); }
        };

        return rootLayout;
    }

    //endregion

    // region #### Static methods #####

    public static void clearBattleContainer() {
        battleContainer.removeAllViews();
    }

    /**
     * Reached from the receiver with uuidResult null for a fresh sighting, or with parsed player
     * data once the SDP reply is decoded.
     */
    static void addDeviceRow(BluetoothDevice device, final String[] uuidResult) {
        updateDeviceRow(device, uuidResult);
    }

    static BattleView getBattleController() {
        return battleController;
    }

    static Button getBattleRetryButton() {
        return battleRetryButton;
    }

    static LinearLayout getBattleContainer() {
        return battleContainer;
    }

    static RelativeLayout getBattleLayout() {
        return battleLayout;
    }

    static BluetoothService getBluetoothService() {
        return bluetoothService;
    }

    /**
     * Reached both from the local chooser actions and from message 8. It acts only once enough is
     * known: a remote -2, or both choices made in state 1. The class lock is the same monitor used
     * by the static synchronized methods below.
     */
    private static void handleActivityChange() {
        synchronized (TradeActivity.class) {
            // A -2 is acted on only in state 1 (still choosing) or state 5 (finished). In any
            // other state the value is stored and nothing else happens.
            if (remoteActivity == -2) {
                // Bluetooth connection was dismissed by the other player
                if (state == 1) {
                    // Closes the open chooser before falling back to scanning and telling the
                    // user.
                    pendingDialogAction.call();
                    resetToIdle();

                    DialogHelper.showMessageDialog("The other player dismissed the connection.", "Ok", null);

                } else if (state == 5) {
                    pendingDialogAction.call();
                    // resetAll(true) keeps the battle screen visible after a finished battle; its
                    // OK button later hides it, because the state is then below 0.
                    resetAll(true);

                    DialogHelper.showMessageDialog("The other player dismissed the connection.", "Ok", null);
                }

            } else if (state == 1 && localActivity >= 0 && remoteActivity >= 0) {
                // A mismatch clears both choices. The cancel action calls resetSession(false),
                // which shows the chooser again when the peer can battle.
                if (localActivity != remoteActivity) {
                    // The activities don't match!
                    localActivity = -1;
                    remoteActivity = -1;

                    // The other player chose a different activity
                    DialogHelper.showMessageDialog("The other player proposed a different activity.", "Ok", makeCancelAction());

                } else {
                    // From here on message 4 (trade offer) and message 9 (battle team) are
                    // accepted.
                    state = 2;  // Next step will be transferring the teams

                    // Trade: both players pick a pet next. Battle: this side sends its team as
                    // message 9 right away, and tryStartBattle starts only once the peer's team
                    // has arrived as well; whichever side finishes second starts the battle.
                    if (localActivity == 0)
                        // Just trading one pet with the other
                        showTeamPicker();
                    else {
                        // Transfer your team over to your friend, so they can battle with you
                        HashMap[] maps = new HashMap[localTeam.length];

                        // Each Pet is converted to a HashMap so the team can travel as a
                        // Serializable array.
                        for (int i = 0; i < localTeam.length; i++)
                            maps[i] = localTeam[i].toMap();

                        sendPayload(new BluetoothService.ServiceMessage(9, maps).toMap());
                        tryStartBattle();
                    }
                }
            }
        }
    }

    static Button getShoutButton() {
        return shoutButton;
    }

    /**
     * Any running scan is cancelled first, so this always starts a fresh one and stamps
     * lastScanRestart for the three-second watchdog in pollTick.
     */
    private static void startDiscoveryIfEnabled() {
        if (discoveryAllowed) {
            if (BluetoothHelper.isDiscovering()) BluetoothHelper.stopDiscovery();
            lastScanRestart = SystemClock.elapsedRealtime();
            BluetoothHelper.startDiscovery();
        }
    }

    /**
     * Needs the fragment's context to start the system discoverable prompt, which is why it is an
     * instance method.
     */
    private void makeDiscoverable() {
        BluetoothHelper.requestDiscoverable(getContext());
    }

    static int getSelectedActivity() {
        return localActivity;
    }

    /**
     * The getters below give the anonymous receiver and handler access to the static state under
     * stable names.
     */
    static Map getRetryCounts() {
        return retryCounts;
    }

    static boolean isReceiverRegistered() {
        return receiverRegistered;
    }

    static Action getPendingAction() {
        return pendingDialogAction;
    }

    static boolean isShouting() {
        return shouting;
    }

    private static void setListening(boolean value) {
        listening = value;
    }

    static LinearLayout getDeviceListLayout() {
        return deviceListLayout;
    }

    static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Written by message 2 to stop scanning once a peer is connected.
     */
    static void setDiscoveryAllowed(boolean discoveryAllowed) {
        TradeActivity.discoveryAllowed = discoveryAllowed;
    }

    static boolean isRunning() {
        return running;
    }

    static boolean isDiscoveryAllowed() {
        return discoveryAllowed;
    }

    static Map getLastSeenTimes() {
        return lastSeenTimes;
    }

    static Map getDeviceViews() {
        return deviceViews;
    }

    static ArrayList getFoundAddresses() {
        return foundAddresses;
    }

    static ArrayList getPendingDevices() {
    return pendingDevices;
}



    //endregion

    //region #### Static helpers ####

    static String[] parseUuids(Parcelable[] uuids) {
      // Returns null for devices that do not publish BluetoothService.APP_UUID; see
      // parseUuidStrings.
      return parseUuidStrings(uuids);
    }

    static void refreshStatus() {
      updateStatusText();
    }

    static void resetDiscovery() {
      startDiscoveryIfEnabled();
    }

    /**
     * Static so a click listener can reach it, but it needs the fragment instance for
     * makeDiscoverable.
     */
    static void onShoutClicked(final TradeActivity instance) {
      instance.makeDiscoverable();
    }

    /**
     * Used by the cancel button and by message 2 to send payloads to the peer.
     */
    static void sendPayload(Serializable payload) {
      sendMessage(payload);
    }

    static void setShouting(boolean value) {
      shouting = value;
    }

    static void setRemoteInfo(CardData info) {
      remoteInfo = info;
    }

    static void setConnected(boolean value) {
      connected = value;
    }

    /**
     * Called from the receiver's STATE_ON branch and from ensureBluetoothReady when the radio was
     * already on.
     */
    static void onBluetoothOn() {
      startBluetoothService();
    }

    static void setShoutStartTime(long value) {
      shoutStartTime = value;
    }

    //endregion

    //region #### Discovery Receiver  ####

    private static final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        // Runs on the main thread and handles one of the six registered actions per broadcast.
        // Discovery and SDP queries take turns: each finished scan queries one queued device, and
        // each UUID reply either queries the next device or starts a new scan.
        @Override
        public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // New address: queue it for an SDP query with a retry count of 0, note the time, and show
        // a placeholder row. Known address: only refresh its last-seen time.
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // A device has been found! Add it in the queue
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Duplicates are detected by address, so repeated sightings during one scan never
            // queue a device twice.
            if (!getFoundAddresses().contains(device.getAddress())) {
                getPendingDevices().add(device);
                getRetryCounts().put(device.getAddress(), 0);
                getFoundAddresses().add(device.getAddress());
                getLastSeenTimes().put(device.getAddress(), SystemClock.elapsedRealtime());
                // A null uuidResult makes the row show the system device name while the player
                // data is fetched.
                addDeviceRow(device, null);

            } else getLastSeenTimes().put(device.getAddress(), SystemClock.elapsedRealtime());

        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            // Device discovery has started
          setListening(true);
          // Refreshes the status line to "Listening...", or to the combined text when shouting
          // too.
          refreshStatus();

        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Device discovery has finished
            setListening(false);
          // The scan has ended, so stale rows are pruned before the next queued device is queried.
          refreshStatus();

            // Remove devices that were not seen for more than 20 seconds (they're gone)
            ArrayList clone = new ArrayList(getFoundAddresses());

            String address;
                // Loops over a copy, because removing from foundAddresses while iterating it would
                // throw ConcurrentModificationException.
                for (Object item : clone) {
                    address = (String) item;
                    // For example, last seen at 10000 ms and now 31000 ms gives 21000 > 20000, so
                    // the row and its entries go. The pending queue and retry counts are left as
                    // they are.
                    if (SystemClock.elapsedRealtime() - (Long)getLastSeenTimes().get(address) > 20000) {
                        getDeviceListLayout().removeView((View)getDeviceViews().get(address));
                        getDeviceViews().remove(address);
                        getFoundAddresses().remove(address);
                        getLastSeenTimes().remove(address);
                    }
                }

                // Is there device pending?
                if (!getPendingDevices().isEmpty()) {
                    // Take out the next
                    BluetoothDevice device = (BluetoothDevice) getPendingDevices().remove(0);
                    // A null count means the device was identified or its entry was dropped, so
                    // scanning restarts instead of querying it.
                    Integer retryCount = (Integer) getRetryCounts().get(device.getAddress());

                    if (retryCount != null && isDiscoveryAllowed()) {
                        // Do the query: May cause broadcast reply
                        getRetryCounts().put(device.getAddress(), retryCount + 1);
                        // The reply arrives later as ACTION_UUID, which then picks the next device
                        // or restarts discovery.
                        BluetoothHelper.fetchDeviceUuids(device);

                    } else {
                        // Restart discovery
                        TradeActivity.resetDiscovery();
                    }

                } else {
                    // Restart discovery
                    TradeActivity.resetDiscovery();
                }

            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                // Service discovery has finished
                boolean found;
                // The device is taken from the broadcast, not from the queue, so a reply is
                // matched by address.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                String address = device.getAddress();

                // Devices without the app's service UUID give null and are neither listed nor
                // requeued; only the queue step below runs for them.
                String[] uuidResult = parseUuids(uuids);
                if (uuidResult != null && uuidResult[0] != null) {
                    // An empty name means no long-form UUID matched yet, so the device goes to the
                    // back of the queue for a later try.
                    if (uuidResult[0].isEmpty()) { // No player name read yet?
                        // Add to the end of the list again for retrying
                        getPendingDevices().add(device);

                    } else {
                        // Only devices still in foundAddresses get their row updated, so a reply
                        // for a pruned device adds no row back.
                        if (getFoundAddresses().contains(address)) {
                            // Device was found and name could be read - it's valid
                            getRetryCounts().remove(address);
                            getLastSeenTimes().put(address, SystemClock.elapsedRealtime());
                            addDeviceRow(device, uuidResult);
                        }
                    }
                }

                // Is there device pending?
                if (!getPendingDevices().isEmpty()) {
                    // Take out the next
                    device = (BluetoothDevice) getPendingDevices().remove(0);
                    // Picks the next device to query. Devices already queried at least once are
                    // dropped from retryCounts and skipped.
                    Integer retryCount = (Integer) getRetryCounts().get(device.getAddress());

                    found = false;
                    // Example: queue [A with count 1, B with count 0] gives A dropped and B
                    // queried with count 1. Queue [A with count 1] leaves no device, found becomes
                    // true, the count is null, and discovery restarts.
                    while (!found && retryCount != null && retryCount >= 1) {
                        // Remove it from the retry list and try getting the next device
                        getRetryCounts().remove(device.getAddress());

                        device = null;
                        if (!getPendingDevices().isEmpty()) device = (BluetoothDevice) getPendingDevices().remove(0);

                        retryCount = null;
                        if (device != null) retryCount = (Integer) getRetryCounts().get(device.getAddress());
                        else found = true;
                    }

                    // A non-null count here implies a non-null device, because the count is read
                    // only from a dequeued device.
                    if (retryCount != null && isDiscoveryAllowed()) {
                        // Do the query: May cause broadcast reply
                        getRetryCounts().put(device.getAddress(), retryCount + 1);
                        BluetoothHelper.fetchDeviceUuids(device);

                    } else {
                        // Restart discovery
                        TradeActivity.resetDiscovery();
                    }

                } else {
                    // Restart discovery
                    TradeActivity.resetDiscovery();
                }

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The Bluetooth radio state has changed
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // The local state here shadows the static session state field; it holds the radio
                // state from the broadcast.
                switch (state) {
                    case BluetoothAdapter.STATE_ON: {
                        // Covers both the app's own enable request and a user turning the radio
                        // on, since either delivers STATE_ON.
                        onBluetoothOn();
                        break;
                    }
                    // Turning the radio off during a session makes the app turn it back on, and
                    // the record of who enabled it is updated so stop and destroy turn it off
                    // again.
                    case BluetoothAdapter.STATE_OFF: {
                        // Turn the radio back on for discovery
                        if (!BluetoothHelper.isEnabled())
                            setBluetoothEnabledByApp(BluetoothHelper.enableBluetooth());
                        break;
                    }
                }

            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                // ERROR is the fallback when the extra is missing and falls into the default
                // branch below.
                int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);

                switch (mode) {
                    case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE: {
                        // Made discoverable
                        setShoutStartTime(SystemClock.elapsedRealtime());
                        setShouting(true);
                        refreshStatus();
                        break;
                    }
                    // Any mode other than discoverable ends shouting; the button text goes back
                    // only if shouting was on.
                    default: {
                        // No longer discoverable
                        if (isShouting()) {
                            setShouting(false);
                refreshStatus();
                            getShoutButton().setText("Shout \"I want to trade/battle!\"");
                        }
                    }
                }
            }
        }
    };

    //endregion

    //region #### Message handler functions ####

    private static final Handler messageHandler = new Handler() {
        // Receives events and peer messages from BluetoothService, with the payload as a
        // Serializable under "obj" in the data bundle. Most cases check the session state first
        // and ignore messages that arrive in the wrong phase.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A remote cancel matters only after the connection step (state above 0). The
                // battle screen is kept (resetAll(true)) only after a finished battle, so its
                // results stay visible; for example, state 5 with activity 1 keeps it and state 5
                // with activity 0 does not.
                case -2: {
                    if (getState() > 0) {
                        // The other player cancelled the connection
                        getPendingAction().call();

                        resetAll(getState() == 5 && getSelectedActivity() == 1);
                    }
                    break;
                }
                // Both peers get this event, so both send their card. Whichever of the two events
                // comes second, our own connection or the peer's card, moves
                // tryEstablishConnection from state 0 to 1.
                case 2: {
                    // Connection established: disable auto-scan
                    setDiscoveryAllowed(false);

                    // Reset state
                    setState(0);

                    // Send basic card information
                    CardData info = GameData.getPlayerCard();
                    sendPayload(new BluetoothService.ServiceMessage(3, info.toMap()).toMap());

                    setConnected(true);
                    onConnectionEstablished();
                    break;
                }
                // The card is accepted only in state 0, after this side's own connection event has
                // set that state.
                case 3: {
                    // Card information of the other player
                    if (getState() == 0) {
                        HashMap data = (HashMap) msg.getData().getSerializable("obj");
                        setRemoteInfo(data != null ? new CardData(data) : null);

                        onConnectionEstablished();
                    }
                    break;
                }
                // Accepted only in state 2, when a pet choice is expected; a null map stands for a
                // dismissed trade.
                case 4: {
                    // Pet offered by the other player (null = trade dismissed)
                    if (getState() == 2) {
                        HashMap pet = (HashMap) msg.getData().getSerializable("obj");
                        remoteMember = pet != null ? new Pet(pet) : null;
                        tradeOffered = true;

                        onTradeRequested();
                    }
                    break;
                }
                // The peer's yes or no to the trade, accepted only in state 3 while the confirm
                // dialog is open.
                case 5: {
                    // Trade confirmation of the other player
                    if (getState() == 3) {
                        remoteTradeConfirmed = (Boolean) msg.getData().getSerializable("obj");

                        onTradeAnswered();
                    }
                    break;
                }
                // The peer's trade result, accepted only in state 4 after this side has applied
                // its own trade.
                case 6: {
                    // Trade completion of the other player
                    if (getState() == 4) {
                        remoteTradeDone = (Boolean) msg.getData().getSerializable("obj");

                        onTradeCompleteAck();
                    }
                    break;
                }
                // Shows a text sent by the service under the "toast" key; no state check applies.
                case 7: {
                    Toast.makeText(getHostActivity(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                }
                case 8: {
                    // Activity chosen by the other player
                    Serializable activity = msg.getData().getSerializable("obj");
                    // States 1 and 5 are accepted so a remote -2 can end a finished session. A
                    // non-negative value at state 5 is only stored, because handleActivityChange
                    // compares choices only in state 1.
                    if ((getState() == 1 || getState() == 5) && activity instanceof Integer) {
                        remoteActivity = (Integer) activity;

                        onActivityChosen();
                    }
                    break;
                }
                // Accepted only in state 2. A payload that is not a HashMap array, or an empty
                // array, is ignored; a null entry leaves the handler without storing any team.
                case 9: {
                    // Battle team of the other player
                    if (getState() == 2) {
                        Serializable team = msg.getData().getSerializable("obj");
                        if (!(team instanceof HashMap[])) break;
                        HashMap[] maps = (HashMap[]) team;
                        if (maps.length == 0) break;
                        Pet[] pets = new Pet[maps.length];
                        for (int i = 0; i < maps.length; i++) {
                            if (maps[i] == null) return;
                            pets[i] = new Pet(maps[i]);
                        }

                        remoteTeam = pets;

                        onTeamsReady();
                    }
                    break;
                }
                // Mirrors the peer's round number into the running battle view, so both screens
                // show the same round.
                case 10: {
                    // Battle round of the other player
                    Serializable round = msg.getData().getSerializable("obj");
                    if (getState() == 3 && getBattleController() != null && round instanceof Integer) {
                        getBattleController().setRound((Integer) round);
                    }
                    break;
                }
                // Marks the peer's battle as finished; checkBattleEnd waits for the local side
                // too.
                case 11: {
                    // Battle of the other player is done
                    Serializable done = msg.getData().getSerializable("obj");
                    if (getState() == 3 && getBattleController() != null && done instanceof Boolean) {
                        remoteBattleDone = (Boolean) done;

                        onBattleResultsReady();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Same as resetAll(false): back to scanning with the battle screen hidden.
     */
    public static void resetToIdle() {
    resetAll(false);
  }

  //endregion

    //region #### Helpers

    static FragmentActivity getHostActivity() {
    return context;
  }

  //endregion

  //region Service Message handlers

  static void onConnectionEstablished() {
    // These wrappers give the message handler named entry points; each forwards to a step that
    // checks its own preconditions.
    tryEstablishConnection();
  }

  static void onTradeRequested() {
    handleTradeRequest();
  }

  static void onTradeAnswered() {
    completeTradeOffer();
  }

    static void onTradeCompleteAck() {
    finishTrade();
  }

    static void onActivityChosen() {
        handleActivityChange();
    }

    static void onTeamsReady() {
      tryStartBattle();
    }

  static void onBattleResultsReady() {
      checkBattleEnd();
  }

  //endregion

    //region #### private static UI methods ####

    public static void resetAll(boolean saveTextSize) {
        // Returns to scanning while keeping the link service: the device list and session data are
        // cleared, the service is stopped and started again, and discovery resumes. saveTextSize
        // true keeps the battle screen and inBattle as they are, so results stay on screen until
        // its OK button is pressed.
        deviceListLayout.removeAllViews();

        deviceViews.clear();
        retryCounts.clear();
        foundAddresses.clear();
        lastSeenTimes.clear();

        // The service is restarted only if it exists, so resetting before it was first started
        // creates nothing.
        if (bluetoothService != null) {
            bluetoothService.stop();
            bluetoothService.start2();
        }

        connected = false;
        remoteInfo = null;
        localActivity = -1;
        remoteActivity = -1;
        localMember = null;
        remoteMember = null;
        tradeOffered = false;
        state = -1;
        localTradeConfirmed = null;
        remoteTradeConfirmed = null;
        localTradeDone = null;
        remoteTradeDone = null;
        battleController = null;
        battleResults = null;
        localBattleDone= false;
        remoteBattleDone = false;
        localTeam = null;
        remoteTeam = null;

        connectedLayout.setVisibility(View.GONE);

        if (!saveTextSize) {
            battleLayout.setVisibility(View.GONE);
            inBattle = false;

            battleContainer.removeAllViews();
        }

        battleBackground = null;

        // Discovery was turned off when connecting (message 2), so it is turned on again before
        // the restart.
        discoveryAllowed = true;
        startDiscoveryIfEnabled();
    }

    /**
     * Called after both message 2 and message 3, and it runs only once the connection flag and the
     * peer card are both present. Example: if the card arrives first it is stored and this
     * returns; our own connection event then finds both and moves to state 1.
     */
    private static void tryEstablishConnection() {
        synchronized (TradeActivity.class) {
            if (state == 0 && connected && remoteInfo != null) {
                // Connection has been established with the other player
                state = 1;

                // The title goes on a second line only when the card has one.
                connectedNameView.setText(remoteInfo.name + (remoteInfo.title != null ? "\n" + remoteInfo.title : ""));
                connectedLayout.setVisibility(View.VISIBLE);

                Toast.makeText(context, "Connected to " + remoteInfo.name, Toast.LENGTH_SHORT).show();

                // A peer that cannot battle skips the chooser; both choices are set to trade (0)
                // and the state goes straight to 2.
                if (remoteInfo.okForBattle) {
                    // Other player can battle too!
                    localActivity = -1;
                    remoteActivity = -1;

                    // Pick activity - WAIT for opposite choice
                    showActivityChooser();

                } else {
                    // All we can do is to swap...
                    localActivity = 0;
                    remoteActivity = 0;
                    state = 2;

                    showTeamPicker();
                }
            }
        }
    }

    /**
     * resetSession(false) goes back to the activity chooser when the peer can battle, and
     * otherwise to the team picker.
     */
    private static Action makeCancelAction() {
        return new Action() {
            @Override
            public void call() {
                resetSession(false);
            }
        };
    }

    /**
     * An existing service is kept, so repeated STATE_ON broadcasts do not build a second one.
     * Discovery is allowed from this point.
     */
    private static void startBluetoothService() {
        // Start Bluetooth service
        if (bluetoothService == null) bluetoothService = new BluetoothService(context, messageHandler);
        bluetoothService.start2();

        // Allow discovery
        discoveryAllowed = true;

        // Now start device scan in case it was disabled
        startDiscoveryIfEnabled();
    }

    /**
     * Messages are dropped, not queued, when the service is in any other state.
     */
    private static void sendMessage(Serializable msg) {
        // Check that we're actually connected before trying anything
        if (bluetoothService.getState() == 3) {
            // Nothing to send
            if (msg == null) return;

            // Send the payload
            bluetoothService.write(msg);
        }
    }

    /**
     * Battle is offered only with at least six pets from GameData.getTeam with these flags. The
     * prompt explains why the Battle button is disabled when there are fewer.
     */
    private static void showActivityChooser() {
        String title = "Choose Activity";

        Pet[] onlyActive = GameData.getTeam(true, true, true);

        String prompt = onlyActive.length >= 6 ? null : "(You can't battle without a full and ready team of 6.)";
        // The returned action is stored so a remote cancel or mismatch can close this chooser.
        pendingDialogAction = new DialogHelper.DialogBuilder(prompt, "Trade", "Battle")
                .setTitle(title)
                .setDisableNegative(onlyActive.length < 6)
                .setPositiveAction(new Action() {
                    @Override
                    public void call() {
                        // Trade chosen
                        sendMessage(new BluetoothService.ServiceMessage(8, 0).toMap());
                        localActivity = 0;
                        handleActivityChange();
                    }})
                .setNegativeAction(new Action() {
                    @Override
                    public void call() {
                        // Battle chosen
                        sendMessage(new BluetoothService.ServiceMessage(8, 1).toMap());
                        localActivity = 1;

                        // Copies the ready pets into a fresh six-slot array, which
                        // handleActivityChange serializes as message 9.
                        int k = 0;
                        localTeam = new Pet[6];
                        for (int i = 0; i < onlyActive.length; i++)
                            localTeam[k++] = onlyActive[i];

                        handleActivityChange();
                    }})
                .setCancelAction(new Action() {
                    // Cancelling sends -2 as this side's activity, so the peer's
                    // handleActivityChange treats it as a dismissal.
                    @Override
                    public void call() {
                        // We canceled this transfer
                        sendMessage(new BluetoothService.ServiceMessage(8, -2).toMap());
                        resetToIdle();
                    }})
                .show2();
    }

    /**
     * Lists pets from GameData.getTeam with these flags and builds one Action per row, matched by
     * index to the dialog entries.
     */
    private static void showTeamPicker() {
        Pet[] onlyActive = GameData.getTeam(false, true, false);

        // With no eligible pet only a timed notice is shown and nothing is sent to the peer.
        if (onlyActive.length > 0) {
            List<ChoiceItem> adapter = new ArrayList<>();
            Action[] actions = new Action[onlyActive.length];

            int index = 0;
            for (final Pet pet : onlyActive) {
                // Pets above the other player's max level can't be selected
                boolean levels_matched = pet.getLevel() <= remoteInfo.maxLevel;

                ChoiceItem item = new ChoiceItem(pet.getImageName(), pet.displayName())
                        .setSubtitle(levels_matched ? null : "Level too high!", levels_matched ? -1 : Color.parseColor("#D52D1A"))
                        .setEnabled(levels_matched);
                // Eggs get no level, gender, shiny or item details.
                if (!pet.isEgg()) item = item.setDetails(pet.getLevel(), pet.getGender(), pet.isShiny(), pet.getHeldItem());

                adapter.add(item);

                // Choosing a pet sends it as message 4 and records it. handleTradeRequest then
                // waits for the peer's offer if it has not arrived yet.
                actions[index++] = new Action() {
                    @Override
                    public void call() {
                        // Send this Pet
                        sendMessage(new BluetoothService.ServiceMessage(4, pet.toMap()).toMap());
                        localMember = pet;

                        handleTradeRequest();
                    }
                };
            }

            // The last Action runs when nothing is chosen. It sends a null offer so the peer sees
            // a dismissal, then goes back to the chooser (state 1) or to scanning.
            pendingDialogAction = DialogHelper.showChoiceDialog(
                    "Which one will be traded?",
                    new EntryListAdapter(adapter, 0),
                    actions,
                    new Action() {
                        @Override
                        public void call() {
                            // Nothing chosen = Cancel
                            sendMessage(new BluetoothService.ServiceMessage(4, null).toMap());

                            if (remoteInfo.okForBattle) {
                                localActivity = -1;
                                remoteActivity = -1;
                                localMember = null;
                                remoteMember = null;
                                tradeOffered = false;
                                state = 1;

                                showActivityChooser();

                            } else
                                resetToIdle();
                        }
                    });

        } else
            DialogHelper.showTimedMessage("There's no one available in your team that can be traded at the moment.", 2000);
    }

    /**
     * Called on the peer's offer (message 4) and on the local choice. The dismissal is checked
     * first, so a null remote pet never reaches the confirm text; the confirm dialog opens only
     * once both pets are known.
     */
    private static void handleTradeRequest() {
        synchronized (TradeActivity.class) {
            // The peer sent a null pet: the local picker is closed, then the flow goes back to the
            // chooser when the peer can battle, or to scanning when it cannot.
            if (state == 2 && tradeOffered && remoteMember == null) {
                // Trade dismissed by the other player
                pendingDialogAction.call();
                if (remoteInfo.okForBattle) {
                    localActivity = -1;
                    remoteActivity = -1;
                    localMember = null;
                    remoteMember = null;
                    tradeOffered = false;
                    state = 1;

                    showActivityChooser();

                } else
                    resetToIdle();

                DialogHelper.showMessageDialog("The other player dismissed the trade.", "Ok", null);

            } else if (state == 2 && localMember != null && tradeOffered) {
                // Both were chosen!!!
                state = 3;

                // Both sides get the mirrored question, each with its own pet named first.
                String msg = "Do you want to trade " + localMember.displayName() + " for " + remoteMember.displayName() + "?";
                LinearLayout customView = TradeActivity.buildTradeDialogView(localMember, remoteMember);

                pendingDialogAction = new DialogHelper.DialogBuilder(msg, "Yes", "No")
                        .setCustomView(customView)
                        .setPositiveAction(new Action() {
                            @Override
                            public void call() {
                                // Trade with remote pet :)
                                sendMessage(new BluetoothService.ServiceMessage(5, true).toMap());
                                localTradeConfirmed = true;

                                completeTradeOffer();
                            }})
                        .setNegativeAction(new Action() {
                            @Override
                            public void call() {
                                // Don't trade with remote pet :(
                                sendMessage(new BluetoothService.ServiceMessage(5, false).toMap());

                                resetSession(true);
                            }})
                        .show2();
            }
        }
    }

    /**
     * Called on the local yes and on the peer's answer (message 5). A peer refusal is handled at
     * once, even before the local answer; otherwise the trade happens only when the local yes and
     * a peer answer are both present.
     */
    private static void completeTradeOffer() {
        synchronized (TradeActivity.class) {
            if (state == 3 && remoteTradeConfirmed != null && !remoteTradeConfirmed) {
                // Remote player refused the trade :(
                pendingDialogAction.call();
                DialogHelper.showMessageDialog("The other player refused the trade.", "Ok", makeAbortAction());

            } else if (state == 3 && localTradeConfirmed != null && localTradeConfirmed && remoteTradeConfirmed != null) {
                // Trade with remote pet :)
                state = 4;
                // The stamps are written on the received Pet object itself before
                // GameData.tradePets stores it.
                remoteMember.setTimesTraded(remoteMember.getTimesTraded() + 1); // In-place
                remoteMember.setTradeId(remoteMember.getSpeciesId());
                remoteMember.setTradeLevel(remoteMember.getLevel());
                remoteMember.setTradeDate(System.currentTimeMillis());

                    // The local result is sent as message 6. On failure localTradeDone stays null,
                    // so finishTrade does not continue on this side.
                    if (!GameData.tradePets(localMember, remoteMember)) {
                        sendMessage(new BluetoothService.ServiceMessage(6, false).toMap());
                        DialogHelper.showMessageDialog("An error occurred during the trade.", "Ok", makeAbortAction());

                    } else {
                        sendMessage(new BluetoothService.ServiceMessage(6, true).toMap());
                        localTradeDone = true;

                        finishTrade();
                    }
            }
        }
    }

    /**
     * Called after the local trade and on the peer's result (message 6); it needs a local success
     * and any peer answer. A peer failure passes the local pet to GameData.cancelTrade and offers
     * a reset.
     */
    private static void finishTrade() {
        synchronized (TradeActivity.class) {
            if (state == 4 && localTradeDone != null && localTradeDone && remoteTradeDone != null) {
                // Both finished
                if (!remoteTradeDone) {
                    // The trade failed on the other side
                    GameData.cancelTrade(localMember);
                    DialogHelper.showMessageDialog("An error occurred during the trade.", "Ok", makeAbortAction());

                } else {
                    // State 5 marks the session finished; afterwards only a remote -2 leads to
                    // further action.
                    state = 5;

                    // Reflect in collection
                    boolean success = GameData.applyTrade(
                        localMember.isEgg() ? null : localMember.getSpeciesId(),
                        localMember.getGene(),
                        localMember.getGender(),
                        localMember.isShiny(),
                        remoteMember.isEgg() ? null : remoteMember.getSpeciesId(),
                        remoteMember.getGene(),
                        remoteMember.getGender(),
                        remoteMember.isShiny()) && !remoteMember.isEgg();

                    // Write into history
                  GameData.recordTrade(remoteInfo, localMember, remoteMember);

                    // We're finally done
                    DialogHelper.showMessageDialog("You traded " + localMember.displayName() + " for " + remoteMember.displayName() + "!", "Great!",
                            success ?
                                    new Action() {
                                        @Override
                                        public void call() {
                                            MainActivity.showDexDialog(remoteMember.getSpeciesId(), remoteMember.getGene(), remoteMember.getGender(), makeAbortAction());
                                        }
                                    } :
                                    makeAbortAction());
                }
            }
        }
    }

    /**
     * resetSession(true) sends this side back to the team picker for another trade with the same
     * peer.
     */
    private static Action makeAbortAction() {
        return new Action() {
            @Override
            public void call() {
                resetSession(true);
            }
        };
    }


    /**
     * Resets only the current round and keeps the connection and the peer's card; nothing happens
     * without a card. saveTextSize true, or a peer that cannot battle, goes to the team picker in
     * state 2; otherwise the chooser opens in state 1.
     */
    private static void resetSession(boolean saveTextSize) {
        if (remoteInfo != null) {
            localMember = null;
            remoteMember = null;
            tradeOffered = false;
            state = 1;
            localTradeConfirmed = null;
            remoteTradeConfirmed = null;
            localTradeDone = null;
            remoteTradeDone = null;
            battleController = null;
            battleResults = null;
            localBattleDone= false;
            remoteBattleDone = false;
            localTeam = null;
            remoteTeam = null;

            // The battle screen is always hidden here, whichever branch follows.
            battleLayout.setVisibility(View.GONE);
            inBattle = false;

            battleContainer.removeAllViews();
            battleBackground = null;

            if (saveTextSize || !remoteInfo.okForBattle) {
                localActivity = 0;
                remoteActivity = 0;
                state = 2;

                showTeamPicker();

            } else {
                // Pick activity - WAIT for opposite choice
                localActivity = -1;
                remoteActivity = -1;

                showActivityChooser();
            }
        }
    }

    /**
     * Static synchronized, so it shares the class lock with the synchronized blocks above. It is
     * called from the local battle callbacks and from message 11, and acts only when both sides
     * are done in state 3.
     */
    private static synchronized void checkBattleEnd() {
        // End battle if both players are done
        if (state == 3 && localBattleDone && remoteBattleDone) {
            // Both flags are cleared before the result is handled, so a repeated done signal
            // cannot record the result twice.
            localBattleDone = false;
            remoteBattleDone = false;

            FightHelper.FightStats[] fightStats = battleResults;
            // No stats means the battle ended without a result, so the retry button is shown and
            // the state stays 3.
            if (fightStats == null) {
                battleRetryButton.setVisibility(View.VISIBLE);

            } else {
                state = 5;

                // Each stat counts as a win when the left side, the local team passed first to
                // BattleView, won. Example: six stats with four leftWon give 4 wins and 2 losses.
                int wins = 0, losses = 0;
                for (FightHelper.FightStats stat : fightStats) {
                    if (stat.leftWon) wins++;
                    else losses++;
                }

                // Record the battle result
                GameData.recordBattles(wins + losses, wins, losses, false);

                // Apply the battle outcome
                GameData.applyBattleRewards(remoteInfo, remoteTeam, wins, losses);

                // Build result message
                String msg =
                        "Vs. " + remoteInfo.name + (remoteInfo.title != null ? ", " + remoteInfo.title : "") + "\n" +
                                "Results: " + wins + " win" + (wins != 1 ? "s" : "") + " / " + losses + " loss" + (losses != 1 ? "es" : "") +
                                "\n\n" +
                                (wins == losses ?
                                        "It's a draw! You were both the very best!" :
                                        (wins > losses ?
                                                "You won the battle!\nCongratulations!" :
                                                remoteInfo.name + " won the battle!\nBetter luck next time!"));


                // With 1 win and 5 losses the text reads "1 win / 5 losses" and the peer is named
                // as the winner.
                DialogHelper.showMessageDialog(msg, "Ok", null);

                // Replace OK button: Remove Battle screen and show interactive menu
                battleOkButton.setOnClickListener(new DebouncedClickListener() {
                    // A state below 0 means a remote cancel already reset the session with the
                    // screen kept, so the screen is only hidden here; otherwise
                    // resetSession(false) returns to the chooser with the same peer.
                    @Override
                    public void onDebouncedClick(View view) {
                        if (getState() < 0) {
                            getBattleLayout().setVisibility(View.GONE);
                            inBattle = false;
                            getBattleContainer().removeAllViews();
                        } else
                            resetSession(false);
                    }
                });

                // The OK button was disabled when the battle started and only becomes usable once
                // results exist.
                battleOkButton.setEnabled(true);
            }
        }
    }

    /**
     * Called after the local team is sent and when the peer's team arrives (message 9), so
     * whichever comes second starts the battle. State 3 is set first so a repeated call does
     * nothing.
     */
    private static synchronized void tryStartBattle() {
        if (getState() == 2 && localTeam != null && remoteTeam != null) {
            state = 3;

            battleTitleView.setText("Vs. " + remoteInfo.name + (remoteInfo.title != null ? ", " + remoteInfo.title : ""));

            // The OK button stays inert until checkBattleEnd installs its real listener.
            battleOkButton.setEnabled(false);
            battleOkButton.setOnClickListener(null);

            // Get battle background
            Drawable background = null;
            battleBackground = MainActivity.battleTarget;
            // The background image is used only when the battle background option index is 0, and
            // it is tiled in both directions.
            if (battleBackground != null && GameData.getOptionIndex(OptionsActivity.battleBackgroundKey) == 0) {
                background = ImageLoader.getBitmapDrawable(battleBackground);

                // Tile the background image
                if (background != null)
                    ((BitmapDrawable) background).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }

            final Drawable finalBackground = background;
            // The background is applied through runOnUiThread, so the view change runs on the UI
            // thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finalBackground != null) getBattleLayout().setBackgroundDrawable(finalBackground);
                    else getBattleLayout().setBackgroundColor(Color.WHITE);
                }
            });

            // Show Battle layout
            battleLayout.setVisibility(View.VISIBLE);
            inBattle = true;

            // Start battle and show dialog at the end
            battleController = (BattleView) new BattleView(
                    localTeam,
                    remoteTeam,
                    context,
                    battleContainer,
                    battleScroll,
                    null,
                    true,
                    false,
                    null,
                    -1,
                    fightStats -> {
                        // Result path: the stats are stored first, so checkBattleEnd can show
                        // results instead of the retry button.
                        battleResults = fightStats;

                        // Transmit to remote
                        sendMessage(new BluetoothService.ServiceMessage(11, true).toMap());
                        localBattleDone = true;
                        checkBattleEnd();
                    },
                    // Expose retry button
                    () -> battleRetryButton.setVisibility(View.VISIBLE),
                    true)
                    .setOnDismiss(pendingAction -> TradeActivity.pendingDialogAction = pendingAction)
                    .setOnProgress(round -> sendMessage(new BluetoothService.ServiceMessage(10, round).toMap()))
                    .setOnFinished(value -> {
                        // Transmit to remote
                        sendMessage(new BluetoothService.ServiceMessage(11, true).toMap());
                        // Finish path without a stats update: if no stats were stored,
                        // checkBattleEnd shows the retry button.
                        localBattleDone = true;
                        checkBattleEnd();
                    });

            battleController.start();
        }
    }

    /**
     * Builds the side-by-side card used in the trade confirmation, inflated with
     * MainActivity.instance's inflater.
     */
    public static LinearLayout buildTradeDialogView(Pet localMember, Pet remoteMember) {
        LinearLayout layout = (LinearLayout) MainActivity.instance.getLayoutInflater().inflate(R.layout.chooser_trade_card, null);

        ImageView localIcon = (ImageView)layout.findViewById(R.id.localPhoto);
        TextView localName = (TextView)layout.findViewById(R.id.localName);
        TextView localLevel = (TextView)layout.findViewById(R.id.localLevelLabel);
        ImageView localForm = (ImageView)layout.findViewById(R.id.localIcon);

        ImageView remoteIcon = (ImageView)layout.findViewById(R.id.remotePhoto);
        TextView remoteName = (TextView)layout.findViewById(R.id.remoteName);
        TextView remoteLevel = (TextView)layout.findViewById(R.id.remoteLevelLabel);
        ImageView remoteForm = (ImageView)layout.findViewById(R.id.remoteIcon);

        // The photo is loaded at 60dp and set only when loading succeeds; eggs show only a name.
        BitmapDrawable drawable = ImageLoader.getBitmapDrawableSized(localMember.getImageName(), AppUtils.dpToPx(60), -1);
        if (drawable != null) localIcon.setImageDrawable(drawable);
        localName.setText(localMember.displayName());
        if (!localMember.isEgg()) {
            localLevel.setText(AppUtils.getString(R.string.chooser_level, localMember.getLevel()));
            // The form icon is shown only for gender values 0 and 1, each with its own drawable.
            if (localMember.getGender() <= 1) {
                localForm.setImageResource(localMember.getGender() == 0 ? R.drawable.lvl_new_shiny : R.drawable.lvl_new);
                localForm.setVisibility(View.VISIBLE);
            }
        }

        drawable = ImageLoader.getBitmapDrawableSized(remoteMember.getImageName(), AppUtils.dpToPx(60), -1);
        if (drawable != null) remoteIcon.setImageDrawable(drawable);
        remoteName.setText(remoteMember.displayName());
        if (!remoteMember.isEgg()) {
            remoteLevel.setText(AppUtils.getString(R.string.chooser_level, remoteMember.getLevel()));
            if (remoteMember.getGender() <= 1) {
                remoteForm.setImageResource(remoteMember.getGender() == 0 ? R.drawable.lvl_new_shiny : R.drawable.lvl_new);
                remoteForm.setVisibility(View.VISIBLE);
            }
        }

        return layout;
    }

    /**
     * Example: listening and shouting gives "Listening & Shouting...", listening alone gives
     * "Listening...", and neither gives an empty line.
     */
    private static void updateStatusText() {
        String listening = "";
        if (TradeActivity.listening) listening += "Listening";
        if (TradeActivity.listening && TradeActivity.shouting) listening += " & ";
        if (TradeActivity.shouting) listening += "Shouting";

        if (TradeActivity.listening || TradeActivity.shouting) listening += "...";

      statusView.setText(listening);
  }

    /**
     * Rows are keyed by address: a missing row is created and added, an existing row has its texts
     * refreshed. uuidResult supplies the player name at index 0 and the message at index 1.
     */
    private static void updateDeviceRow(BluetoothDevice device, String[] uuidResult) {
        View view = (View)getDeviceViews().get(device.getAddress());

        if (view == null) {
            LinearLayout deviceView = (LinearLayout) context.getLayoutInflater().inflate(R.layout.device_item, null);
            TextView nameLabel = (TextView) deviceView.findViewById(R.id.nameLabel);
            TextView detailsLabel = (TextView) deviceView.findViewById(R.id.detailsLabel);
            ImageView deviceIcon = (ImageView) deviceView.findViewById(R.id.deviceIcon);

            nameLabel.setVisibility(View.VISIBLE);
            detailsLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(26)));
            detailsLabel.setGravity(Gravity.LEFT|Gravity.TOP);

            // Parsed player data switches the icon to the trade drawable; otherwise the system
            // device name stands in.
            if (uuidResult != null) {
                nameLabel.setText(uuidResult[0]);
                detailsLabel.setText(uuidResult[1]);

                deviceIcon.setBackgroundResource(R.drawable.trade);

            } else {
                String name = "Device " + BluetoothHelper.getDeviceName(device);
                nameLabel.setText(name);
                detailsLabel.setText("Trying to identify the player...");
            }

            // Tapping a row connects to that device through the current service; the result comes
            // back to the message handler as message 2.
            deviceView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View view) {
                    getBluetoothService().connect2(device);
                }
            });

            // Each row is 54dp tall, with 5dp side and top margins and a 10dp bottom margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(54));
            params.setMargins(/*LEFT*/AppUtils.dpToPx(5), /*TOP*/AppUtils.dpToPx(5), /*RIGHT*/AppUtils.dpToPx(5), /*BOTTOM*/AppUtils.dpToPx(10));
            getDeviceListLayout().addView(deviceView, params);

            getDeviceViews().put(device.getAddress(), deviceView);

        } else {
            TextView nameLabel = (TextView) view.findViewById(R.id.nameLabel);
            TextView detailsLabel = (TextView) view.findViewById(R.id.detailsLabel);
            ImageView deviceIcon = (ImageView) view.findViewById(R.id.deviceIcon);

            if (uuidResult != null) {
                nameLabel.setText(uuidResult[0]);
                detailsLabel.setText(uuidResult[1]);

                deviceIcon.setBackgroundResource(R.drawable.trade);

            } else {
                String name = "Device " + BluetoothHelper.getDeviceName(device);
                nameLabel.setText(name);
                detailsLabel.setText("Trying to get player data...");
            }
        }
    }

    //endregion

    //region #### private static helpers ####

    private static void pollTick() {
        // Runs once per second on the main thread. Example: shouting started at 100000 ms and now
        // is 130400 ms, so 29600 ms remain, which rounds to 30 and shows "Still shouting for
        // 30s...". At zero or below the text is left for the scan-mode broadcast to reset.
        if (shouting) {
            long elapsedTime = shoutStartTime + 60000 - SystemClock.elapsedRealtime();
            if (elapsedTime > 0) {
                int remaining = Math.round(elapsedTime / 1000f);
                shoutButton.setText("Still shouting for " + remaining + "s... (Restart)");
            }
        }

        // Watchdog: discovery restarts only if it is allowed, not running, and more than 3000 ms
        // have passed since the last restart.
        if (discoveryAllowed && !BluetoothHelper.isDiscovering() && SystemClock.elapsedRealtime() > lastScanRestart + 3000) {
            startDiscoveryIfEnabled();
        }
    }

    static void setBluetoothEnabledByApp(boolean value) {
        bluetoothEnabledByApp = value;
    }

    /**
     * Written by message 2; the step methods write the static field directly.
     */
    static void setState(int value) {  state = value;  }
    static int getState() {  return state;  }

    //endregion

    //region #### UUID Parsing ####

    private static final Pattern uuidLongPattern = Pattern.compile("([a-f0-9]{8})-([a-f0-9]{4})-4([a-f0-9]{3})-8([a-f0-9]{3})-([a-f0-9]{6})2([a-f0-9]{1})5145");
    /**
     * The long pattern gathers 8+4+3+3+6 = 24 hex digits of name data plus one activity digit. The
     * short pattern gathers a slot digit plus 8+3+3+3+7 = 24 hex digits of message data. The other
     * characters must match literally.
     */
    private static final Pattern uuidShortPattern = Pattern.compile("([a-f0-9]{8})-([a-f0-9]{1})([a-f0-9]{3})-4([a-f0-9]{3})-8([a-f0-9]{3})-([a-f0-9]{7})29235");

    // Returns {player name, message, activity} when the app's service UUID is present, else null
    private static String[] parseUuidStrings(Parcelable[] uuids) {
        // Each UUID is checked for the app's service UUID and then matched against the long form
        // (name) or the short form (one message slot). Slots are joined in order, with trailing
        // spaces trimmed.
        String uuidString, username = "", nickname = "", activity = "0";
        String[] msgChars = new String[10];
        boolean isGmsDevice = false;
        Matcher matcher;
        BigInteger bigInteger;
        if (uuids != null) {
            for (Parcelable uuid : uuids) {
                uuidString = uuid.toString();
                if (BluetoothService.APP_UUID.equals(UUID.fromString(uuidString))) isGmsDevice = true;
                // The patterns use lowercase hex, so each UUID is lowercased before matching.
                matcher = uuidLongPattern.matcher(AppUtils.toLowerLocale(uuidString));
                if (matcher.find()) {
                    // The activity is the single hex digit captured by the long pattern; it stays
                    // "0" when no UUID matches that form.
                    activity = matcher.group(6);
                    uuidString = matcher.group(1) + matcher.group(2) + matcher.group(3) + matcher.group(4) + matcher.group(5);
                    // The joined hex is read as one number and its bytes decoded as UTF-8.
                    // BigInteger.toByteArray drops leading zero bytes and adds a 0x00 sign byte
                    // when the top bit is set.
                    bigInteger = new BigInteger(uuidString, 16);
                    username = new String(bigInteger.toByteArray(), Charset.forName("UTF-8"));
                    while (username.endsWith(" ")) username = username.substring(0, username.length() - 1);
                } else {
                    matcher = uuidShortPattern.matcher(AppUtils.toLowerLocale(uuidString));
                    if (matcher.find()) {
                        // The digit after the first dash selects which of the ten msgChars slots
                        // this chunk fills.
                        int i = Integer.parseInt(matcher.group(2));
                        uuidString = matcher.group(1) + matcher.group(3) + matcher.group(4) + matcher.group(5) + matcher.group(6);
                        bigInteger = new BigInteger(uuidString, 16);
                        msgChars[i] = new String(bigInteger.toByteArray(), Charset.forName("UTF-8"));
                    }
                }
            }
        }
        // Missing slots are skipped, so chunks arriving in any order still join in slot order.
        for (int i = 0; i < 10; i++) {
            if (msgChars[i] != null) nickname += msgChars[i];
        }
        while (nickname.endsWith(" ")) nickname = nickname.substring(0, nickname.length() - 1);

        // Only devices publishing the app's service UUID give a result, even when the name
        // patterns matched.
        if (isGmsDevice) {
            return new String[]{username, nickname, activity};

        } else return null;
    }

    //endregion

    //region #### Bluetooth Helper ####

    private static abstract class BluetoothHelper {
        /**
         * Wraps adapter calls with the Android 12+ runtime permission check. When a permission is
         * missing it shows a toast and does nothing, or returns false or null.
         */
        private static final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        public static void stopDiscovery() {
            boolean allowed = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                allowed = false;

            if (allowed) adapter.cancelDiscovery();
            else showPermissionError();
        }

        public static boolean disableBluetooth() {
            boolean allowed = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                allowed = false;

            if (!allowed) showPermissionError();
            // Returns false without the permission, otherwise the value of adapter.disable().
            return allowed && adapter.disable();
        }

        public static boolean enableBluetooth() {
            boolean allowed = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                allowed = false;

            if (!allowed) showPermissionError();
            // True means the enable request was accepted; the radio being on is reported later by
            // STATE_ON.
            return allowed && adapter.enable();
        }

        public static void fetchDeviceUuids(BluetoothDevice device) {
            boolean allowed = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                allowed = false;

            // The SDP results come back as the ACTION_UUID broadcast handled by the receiver.
            if (allowed) device.fetchUuidsWithSdp();
            else showPermissionError();
        }

        public static String getDeviceName(BluetoothDevice device) {
            boolean allowed = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                allowed = false;

            if (!allowed) showPermissionError();
            // Returns null without CONNECT permission, in which case the row shows "Device null".
            return allowed ? device.getName() : null;
        }

        public static boolean isDiscovering() {
            boolean allowed = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                allowed = false;

            if (!allowed) showPermissionError();
            return allowed && adapter.isDiscovering();
        }

        public static boolean isEnabled() {
            // This call is made without a permission check.
            return adapter.isEnabled();
        }

        private static void showPermissionError() {
            DialogHelper.showToast("Bluetooth permissions are not granted");
        }

        /**
         * Needs BLUETOOTH_ADVERTISE on Android 12+. The 60-second duration matches the countdown
         * in pollTick, and the actual mode change arrives as SCAN_MODE_CHANGED.
         */
        public static void requestDiscoverable(Context context) {
            boolean allowed = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED)
                allowed = false;

            if (!allowed) {
                showPermissionError();
                return;
            }

            Intent settingsIntent = new Intent();
            settingsIntent.setAction("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
            settingsIntent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 60);
            context.startActivity(settingsIntent);
        }

        public static void startDiscovery() {
            boolean allowed = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                allowed = false;

            // Discovery start shows up later as DISCOVERY_STARTED, which sets the listening flag.
            if (allowed) adapter.startDiscovery();
            else showPermissionError();
        }
    }

    //endregion

}
