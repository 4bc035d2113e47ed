package com.galleto.gms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bait.GameData;
import app.cards.BluetoothService;
import app.cards.CardData;
import app.cards.Pet;
import app.core.DataPackStorage;

import com.galleto.gms.GameFixture;
import com.galleto.gms.R;

import java.io.Serializable;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Trade and battle over Bluetooth: the other phone is a bare BluetoothService end sending what the app sends. */
@RunWith(RobolectricTestRunner.class)
public class TradeActivityTest {
    // What BluetoothService advertises for the player name "Misty" and the title "Rookie"
    private static final String MISTY_UUID = "4d697374-7920-4202-8020-202020205145";
    private static final String ROOKIE_UUID = "526f6f6b-0696-4520-8202-020202029235";

    private final Map<Integer, Serializable> received = new HashMap<>();
    private BluetoothService other;
    private MainActivity main;

    /** A new game whose trainer set a name on the profile. */
    private void newTrainer() throws Exception {
        main = GameFixture.start();
        GameFixture.nameTrainer("Ash");
    }

    private void click(int id) throws Exception {
        main.findViewById(id).performClick();
        GameFixture.idle();
    }

    /** The first seek of an empty team gives the starter. */
    private Pet seekStarter() throws Exception {
        GameFixture.moveTo(45.4642, 9.1900);
        click(R.id.battle_layout);
        GameFixture.press(AlertDialog.BUTTON_POSITIVE); // "... joins your team!"
        GameFixture.press(AlertDialog.BUTTON_POSITIVE); // the new dex entry
        return GameData.getTeam(false, false, false)[0];
    }

    /** The radio the screen talks to: TradeActivity keeps the adapter of its first use for good. */
    private static BluetoothAdapter radio() {
        return ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(TradeActivity.class.getClassLoader(), TradeActivity.class.getName() + "$BluetoothHelper"), "adapter");
    }

    /** The radio as this test's device has it: on or off, not scanning. */
    private static void radio(boolean on) {
        radio().cancelDiscovery();
        shadowOf(radio()).setEnabled(on);
    }

    /** Drawer, "Trade / Battle", and the system's answer to the Bluetooth permissions asked for. */
    private void openTrade(boolean grant) throws Exception {
        // Frames come as the clock moves; else the map's wandering creatures run the clock away
        ShadowChoreographer.setPaused(true);
        GameFixture.openMenu("Trade / Battle");
        GameFixture.answerPermissions(main, grant);
        GameFixture.idle();
    }

    private BluetoothDevice found(String address, String name) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        GameFixture.idle();
        return device;
    }

    private View row(int index) {
        return ((LinearLayout) main.findViewById(R.id.deviceListLayout)).getChildAt(index);
    }

    /** The player taps the other phone in the list; both ends exchange their cards. */
    private void connect() throws Exception {
        connect("Rookie");
    }

    private void connect(String title) throws Exception {
        BluetoothDevice phone = found("00:11:22:33:44:55", "Pixel");
        BluetoothSocket mine = phone.createRfcommSocketToServiceRecord(BluetoothService.APP_UUID);
        BluetoothSocket theirs = Shadow.newInstanceOf(BluetoothSocket.class);
        shadowOf(mine).setOutputStream(shadowOf(theirs).getInputStreamFeeder());
        shadowOf(theirs).setOutputStream(shadowOf(mine).getInputStreamFeeder());
        other = new BluetoothService(main, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Serializable obj = msg.getData().getSerializable("obj");
                received.put(msg.what, obj == null ? "" : obj);
            }
        });
        other.connected(theirs, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"));
        row(0).performClick();
        until(() -> got(3) != null);
        send(3, new CardData("Misty", "uid-misty", "12345", 50, title, null, 0, null, null, 0, null, null, 0, null, null).toMap());
        until(() -> showing("Choose Activity"));
    }

    /** A full team of six: catches the player made. */
    private static void catchTeamOfSix() {
        for (String species : new String[]{"emberkit", "dropling", "sproutle", "emberkit", "dropling", "sproutle"}) {
            GameData.catchCreature(species, 12, 0, 0, 0, false, null, null, 0);
        }
    }

    private void send(int code, Serializable obj) {
        other.write(new BluetoothService.ServiceMessage(code, obj).toMap());
    }

    /** What the other phone last received under this code, or null. */
    private Serializable got(int code) {
        return received.get(code);
    }

    private static boolean showing(String text) {
        AlertDialog dialog = GameFixture.dialog();
        return dialog != null && dialog.isShowing() && (String.valueOf(shadowOf(dialog).getTitle()).startsWith(text)
                || String.valueOf(shadowOf(dialog).getMessage()).startsWith(text));
    }

    /** Runs the main thread in small steps of clock while the Bluetooth threads carry the messages. */
    private static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private JSONObject save() throws Exception {
        return new JSONObject(DataPackStorage.readInternalText(GameFixture.PACK + ".savedata"));
    }

    private static HashMap pet(String uid, String species, int level) throws Exception {
        return new Pet(new JSONObject().put("uid", uid).put("id", species).put("lvl", level).put("exp", 0), -1, -1).toMap();
    }

    /** Both phones choose to trade, both offer a pet and the player confirms the swap. */
    private void tradePets() throws Exception {
        send(8, 0);
        GameFixture.press(AlertDialog.BUTTON_POSITIVE); // "Trade"
        offerPets();
    }

    private void offerPets() throws Exception {
        until(() -> showing("Which one will be traded?"));
        send(4, pet("pet-misty", "dropling", 7));
        shadowOf(GameFixture.dialog().getListView()).performItemClick(0);
        until(() -> showing("Do you want to trade Emberkit for Dropling?"));
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The one member of the team in this phone's save. */
    private JSONObject teamMember() throws Exception {
        JSONArray team = save().getJSONArray("boxes").getJSONObject(0).getJSONArray("pets");
        assertEquals(1, team.length());
        return team.getJSONObject(0);
    }

    @Test
    public void discoveryListsANearbyPlayer() throws Exception {
        newTrainer();
        radio(true);
        openTrade(true);
        assertTrue(radio().isDiscovering());
        BluetoothDevice phone = found("00:11:22:33:44:55", "Pixel");
        BluetoothDevice headset = found("00:11:22:33:44:66", "Headset");
        assertTrue(GameFixture.shows(row(0), "Device Pixel"));
        assertTrue(GameFixture.shows(row(0), "Trying to identify the player..."));

        // Discovery ends: the app asks the first one found for its services
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        GameFixture.idle();
        assertEquals(1, shadowOf(phone).getFetchUuidsWithSdpCount());
        ParcelUuid[] services = {new ParcelUuid(BluetoothService.APP_UUID), ParcelUuid.fromString(MISTY_UUID), ParcelUuid.fromString(ROOKIE_UUID)};
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, phone).putExtra(BluetoothDevice.EXTRA_UUID, services));
        GameFixture.idle();
        assertTrue(GameFixture.shows(row(0), "Misty"));
        assertTrue(GameFixture.shows(row(0), "Rookie"));

        // Then the next one; without the game's service it stays a bare device
        assertEquals(1, shadowOf(headset).getFetchUuidsWithSdpCount());
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                .putExtra(BluetoothDevice.EXTRA_UUID, new ParcelUuid[]{ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb")}));
        GameFixture.idle();
        assertTrue(GameFixture.shows(row(1), "Device Headset"));
    }

    @Test
    public void tradeSwapsThePetsInBothSaves() throws Exception {
        newTrainer();
        Pet starter = seekStarter();
        radio(true);
        openTrade(true);
        connect();
        assertEquals("Ash", ((HashMap) got(3)).get("name"));
        tradePets();
        send(5, true);
        until(() -> got(6) != null);
        send(6, true);
        until(() -> showing("You traded Emberkit for Dropling!"));

        // This phone's save holds Misty's pet; the other phone got the starter and the go-ahead
        assertEquals("pet-misty", teamMember().getString("uid"));
        assertEquals(1, teamMember().getInt("timesTraded"));
        assertEquals(starter.getUid(), ((HashMap) got(4)).get("uid"));
        assertEquals(Boolean.TRUE, got(6));
        JSONObject card = save().getJSONArray("cards").getJSONObject(0);
        assertEquals("Misty", card.getString("name"));
        assertEquals(1, card.getInt("trades"));
    }

    @Test
    public void refusedOrFailedTradeKeepsThePet() throws Exception {
        newTrainer();
        Pet starter = seekStarter();
        radio(true);
        openTrade(true);
        connect();
        tradePets();
        send(5, false);
        until(() -> showing("The other player refused the trade."));
        assertEquals(starter.getUid(), teamMember().getString("uid"));

        // Offered again, accepted, but the other phone fails to store it: the starter comes back
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        offerPets();
        send(5, true);
        until(() -> got(6) != null);
        send(6, false);
        until(() -> showing("An error occurred during the trade."));
        assertEquals(starter.getUid(), teamMember().getString("uid"));
        assertFalse(save().has("pendingTrade"));

        // An offer that holds what no message holds ends the connection unread
        send(4, new Date());
        until(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(starter.getUid(), teamMember().getString("uid"));
    }

    @Test
    public void bluetoothBattleEndsWithAResult() throws Exception {
        newTrainer();
        catchTeamOfSix();
        radio(true);
        openTrade(true);
        connect();
        // Ash picked no title: his card carries the default one, as his profile shows it
        assertEquals("Novice Trainer", ((HashMap) got(3)).get("title"));
        send(8, 1);
        GameFixture.press(AlertDialog.BUTTON_NEGATIVE); // "Battle"
        until(() -> got(9) != null);
        assertEquals(6, ((HashMap[]) got(9)).length);
        send(9, new HashMap[]{pet("b1", "sproutle", 9), pet("b2", "emberkit", 14)});
        send(10, 0);
        until(() -> showing("Choose your fighter"));
        shadowOf(GameFixture.dialog().getListView()).performItemClick(0);
        View retry = main.findViewById(R.id.retryButton);
        until(() -> retry.getVisibility() == View.VISIBLE);

        // The next round waits for the other player to reach it
        retry.performClick();
        GameFixture.idle();
        assertEquals("Waiting for the other player...", ShadowToast.getTextOfLatestToast());
        assertFalse(showing("Choose who to send"));
        send(10, 1);
        until(() -> showing("Choose who to send"));
        shadowOf(GameFixture.dialog().getListView()).performItemClick(0);
        until(() -> got(11) != null);
        send(11, true);
        until(() -> showing("Vs. Misty, Rookie\nResults: "));

        JSONObject records = save().getJSONObject("generalRecords");
        assertEquals(2, records.getInt("battles"));
        assertEquals(2, records.optInt("battleWins") + records.optInt("battleLosses"));
        JSONObject card = save().getJSONArray("cards").getJSONObject(0);
        assertEquals(1, card.optInt("wins") + card.optInt("draws") + card.optInt("losses"));
    }

    @Test
    public void battleWithAnUntitledPlayerShowsTheirName() throws Exception {
        newTrainer();
        catchTeamOfSix();
        radio(true);
        openTrade(true);
        connect(null);
        send(8, 1);
        GameFixture.press(AlertDialog.BUTTON_NEGATIVE); // "Battle"
        until(() -> got(9) != null);
        send(9, new HashMap[]{pet("b1", "sproutle", 9)});
        send(10, 0);
        until(() -> showing("Choose your fighter"));
        assertEquals("Vs. Misty", ((TextView) main.findViewById(R.id.vsTitleView)).getText().toString());
    }

    @Test
    public void tradeNeedsANameARadioAndThePermissions() throws Exception {
        main = GameFixture.start();
        GameFixture.openMenu("Trade / Battle");
        assertTrue(showing("Your Trainer name has not been set.\nIt is required for multiplayer options."));
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        GameFixture.nameTrainer("Ash");
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        GameFixture.openMenu("Trade / Battle");
        assertTrue(showing("Bluetooth is not supported on this device.\nIt is required for multiplayer options."));
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        radio(true);
        openTrade(false);
        assertTrue(showing("Some permission was not granted. Enable them and retry."));
        assertFalse(radio().isDiscovering());
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, main.findViewById(R.id.tradeWorld).getVisibility());

        // A radio that is off: the app switches it on, scans once the system reports it on, and
        // switches it off again when the player leaves
        radio(false);
        openTrade(true);
        assertTrue(radio().isEnabled());
        assertFalse(radio().isDiscovering());
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        GameFixture.idle();
        assertTrue(radio().isDiscovering());
        click(R.id.cancelButton);
        assertFalse(radio().isEnabled());
    }
}
