/*
 * Robolectric tests of MainActivity's options menu, each clicking a menu item through the activity
 * shadow and checking the dialog, intent or state it leads to. Other tests cover the seasonal
 * event notices and the CalendarUtils windows behind them. Dates are moved by replacing, through
 * reflection, the calendars of the private static formats in CalendarUtils, so only timestamps
 * near the present are shifted to the chosen day. The GPS reset tests swap the LocationManager's
 * service for a proxy that records extra commands.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;

import app.bait.GameData;
import app.core.CalendarUtils;

import com.galleto.gms.GameFixture;
import com.galleto.gms.R;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.DateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's options menu, and the seasonal event notice at the start of a game. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndEventsTest {
    @After
    public void realDate() throws Exception {
        // setToday(null) resets each format's shift to zero and clears the cached event dates, so
        // one test's day does not leak into the next one run in the same process.
        setToday(null);
    }

    @Test
    public void changelogShowsTheReleaseNotes() throws Exception {
        MainActivity main = GameFixture.start();
        shadowOf(main).clickMenuItem(R.id.changelog);
        GameFixture.idle();
        // A new game has seen the newest release, so every entry counts as previous
        String notes = shadowOf(GameFixture.dialog()).getMessage().toString();
        // The notes open with the previous-updates heading and the newest release, and end with
        // the oldest entry's text.
        assertTrue(notes, notes.startsWith("-----Previous updates-----\n\n0.29 ("));
        assertTrue(notes.endsWith("(even hidden legendaries)"));
    }

    @Test
    public void changelogMarksReleasesAfterTheLastSeenAsNew() throws Exception {
        MainActivity main = GameFixture.start();
        // Marking an older release as last seen puts every later release under the new-updates
        // heading, with the remembered one and those before it under previous.
        GameData.setLastSeenChangelogVersion("0.28.5");
        shadowOf(main).clickMenuItem(R.id.changelog);
        GameFixture.idle();
        String notes = shadowOf(GameFixture.dialog()).getMessage().toString();
        assertTrue(notes, notes.startsWith("-----New updates!-----\n\n0.29 ("));
        assertTrue(notes.indexOf("-----Previous updates-----\n\n0.28.5 (") > 0);
        // Opening the changelog records the newest release as seen.
        assertEquals("0.29", GameData.getLastSeenChangelogVersion());
    }

    @Test
    public void resetGpsWithoutAccessAsksForIt() throws Exception {
        MainActivity main = GameFixture.start();
        // The proxy is installed before the click so any command sent would be recorded; none may
        // be.
        List<String> commands = gpsCommands(main);
        shadowOf(main).clickMenuItem(R.id.resetGps);
        GameFixture.idle();
        assertEquals("Grant access to GPS utility commands to be able to reset it.", shadowOf(GameFixture.dialog()).getMessage().toString());
        assertTrue(commands.isEmpty());
    }

    @Test
    public void resetGpsClearsTheAidingData() throws Exception {
        MainActivity main = GameFixture.start();
        List<String> commands = gpsCommands(main);
        // A normal permission: the device grants it at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        shadowOf(main).clickMenuItem(R.id.resetGps);
        // The three commands go to the gps provider in this order, each recorded as provider then
        // command.
        assertEquals(List.of("gps delete_aiding_data", "gps force_xtra_injection", "gps force_time_injection"), commands);
    }

    @Test
    public void changeDataPackGoesBackToTheFirstRun() throws Exception {
        MainActivity main = GameFixture.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Changing the pack drops the running game and shows the splash again before the first-run
        // dialogs start over.
        assertFalse(MainActivity.ready);
        assertEquals(View.VISIBLE, main.findViewById(R.id.splashLayout).getVisibility());
        GameFixture.expectTitle("Android Restrictions");
        GameFixture.press(AlertDialog.BUTTON_NEGATIVE);
        // "Do you want the game to remember this choice?"
        GameFixture.press(AlertDialog.BUTTON_NEGATIVE);
        // After both declines, the flow reaches the pack file chooser.
        GameFixture.expectTitle("Choose datapack file");
    }

    @Test
    public void morePacksOpensThePackSite() throws Exception {
        MainActivity main = GameFixture.start();
        shadowOf(main).clickMenuItem(R.id.buyMoreRegions);
        // The menu item opens the pack site with a view intent.
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("http://datapacks.example/fanmade-data-packs/"), site.getData());
    }

    @Test
    public void exitLeavesForTheHomeScreen() throws Exception {
        MainActivity main = GameFixture.start();
        shadowOf(main).clickMenuItem(R.id.exit);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Exit sends the home intent, marks the game not ready and shows the loading view.
        assertFalse(MainActivity.ready);
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_home).getVisibility());
    }

    @Test
    public void eventNoticeOnADayInsideItsWindow() throws Exception {
        // A day inside the Halloween window gives exactly one notice.
        setToday(LocalDate.of(2026, 10, 30));
        GameFixture.start();
        assertEquals(List.of("Halloween event is on!"), eventNotices());
    }

    @Test
    public void noEventNoticeOutsideTheWindows() throws Exception {
        setToday(LocalDate.of(2026, 7, 10));
        GameFixture.start();
        // A day outside every window gives none.
        assertEquals(List.of(), eventNotices());
    }

    @Test
    public void eventWindowsIncludeBothEnds() throws Exception {
        // Easter 2024 fell on 31 March: from the day before to two days after
        assertWindow(CalendarUtils::isInEventWindow, LocalDate.of(2024, 3, 30), LocalDate.of(2024, 4, 2));
        assertWindow(CalendarUtils::isHalloweenWindow, LocalDate.of(2025, 10, 28), LocalDate.of(2025, 11, 1));
        assertWindow(CalendarUtils::isChristmas, LocalDate.of(2025, 12, 23), LocalDate.of(2025, 12, 26));
        assertWindow(CalendarUtils::isNewYearWindow, LocalDate.of(2025, 12, 30), LocalDate.of(2026, 1, 2));
    }

    /**
     * A check of one window against the moved "today", passed as a method reference to a
     * CalendarUtils test.
     */
    private interface Check {
        boolean now();
    }

    private static void assertWindow(Check check, LocalDate first, LocalDate last) throws Exception {
        // Four days are tried: the day before first, first, last, and the day after last. Only
        // first and last may fall inside the window.
        for (LocalDate day : new LocalDate[] {first.minusDays(1), first, last, last.plusDays(1)}) {
            setToday(day);
            assertEquals(day.toString(), !day.isBefore(first) && !day.isAfter(last), check.now());
        }
    }

    private static List<String> eventNotices() {
        List<String> notices = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs carry a message here; other shown dialogs count as having none.
            CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
            // Every dialog shown since the start is scanned, not only the open one, so a notice
            // hidden behind later dialogs is still found.
            if (message != null && message.toString().endsWith("event is on!")) {
                notices.add(message.toString());
            }
        }
        return notices;
    }

    /**
     * Moves "today" as CalendarUtils reads it: it formats new Date() with its own formats, so
     * their calendars see the present moment (and only that) on the given day, at noon; null gives
     * the real day back. The Easter window is computed once per process, so it starts anew.
     */
    private static void setToday(LocalDate day) throws Exception {
        for (String name : new String[] {"dateFormat", "yearFormat", "monthFormat", "dayFormat", "hourFormat", "minuteFormat", "secondFormat"}) {
            DateFormat format = (DateFormat) field(name).get(null);
            TimeZone zone = format.getTimeZone();
            // The shift is the gap from now to noon of the day in the format's own zone, worked
            // out once per format. For example, at 10:00 with a day one day ahead, it is 26 hours
            // in milliseconds.
            long shift = day == null ? 0 : day.atTime(12, 0).atZone(zone.toZoneId()).toInstant().toEpochMilli() - System.currentTimeMillis();
            format.setCalendar(new GregorianCalendar(zone, Locale.US) {
                @Override
                public void setTimeInMillis(long millis) {
                    // Only times within a minute of the real clock are moved, so other dates
                    // passed through the format keep their values; with a shift of 0, nothing
                    // changes.
                    super.setTimeInMillis(Math.abs(millis - System.currentTimeMillis()) < 60000 ? millis + shift : millis);
                }
            });
        }
        field("eventDates").set(null, null);
    }

    private static Field field(String name) throws Exception {
        Field field = CalendarUtils.class.getDeclaredField(name);
        // The fields are private, so access is opened before they are read or set.
        field.setAccessible(true);
        return field;
    }

    /** The commands the device's location service receives from now on. */
    private static List<String> gpsCommands(MainActivity main) throws Exception {
        List<String> commands = new ArrayList<>();
        LocationManager manager = main.getSystemService(LocationManager.class);
        // The manager's service field is kept, then replaced by a proxy of the ILocationManager
        // interface.
        Object service = ReflectionHelpers.getField(manager, "mService");
        Class<?> type = Class.forName("android.location.ILocationManager");
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // sendExtraCommand calls are recorded as provider and command and not passed on; every
            // other call is forwarded to the kept service.
            if (method.getName().equals("sendExtraCommand")) {
                commands.add(args[0] + " " + args[1]);
                return null;
            }
            return method.invoke(service, args);
        }));
        return commands;
    }
}
