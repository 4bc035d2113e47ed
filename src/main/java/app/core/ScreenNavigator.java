/*
 * Switches the main activity between full-screen "world" views, each backed by a fragment that
 * bindActivities looks up, and tracks which one is showing in one static field. Most show methods
 * first close the current screen, which calls that fragment's hide hook, hides its view, requests
 * a route refresh and sets the state back to MAIN. They then make their own view visible, record
 * the new screen and call the fragment's show hook. The status screen instead lies on top of team
 * or boxes, so leaving it has its own rules. handleBack maps the back button onto these same
 * transitions.
 */
package app.core;

import app.bait.GameData;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.galleto.gms.R;
import com.galleto.gms.activities.BasesActivity;
import com.galleto.gms.activities.BattleActivity;
import com.galleto.gms.activities.BoxesActivity;
import com.galleto.gms.activities.DexActivity;
import com.galleto.gms.activities.InfoActivity;
import com.galleto.gms.activities.ItemsActivity;
import com.galleto.gms.activities.MainActivity;
import com.galleto.gms.activities.OptionsActivity;
import com.galleto.gms.activities.ProfileActivity;
import com.galleto.gms.activities.SplashActivity;
import com.galleto.gms.activities.StatusActivity;
import com.galleto.gms.activities.StoreActivity;
import com.galleto.gms.activities.TeamActivity;
import com.galleto.gms.activities.TradeActivity;
import com.galleto.gms.activities.TrainerActivity;
import com.galleto.gms.activities.TravelStatsActivity;

/**
 * All members are static, so navigation state is shared by the whole process and lives as long as
 * the class does.
 */
public abstract class ScreenNavigator {

    /**
     * MAIN means no world view is open; every other value names the one world view the navigator
     * treats as showing.
     */
    private enum Screen {
        MAIN,
        BASES,
        DEX,
        STATUS,
        STORE,
        ITEMS,
        OPTIONS,
        INFO,
        TEAM,
        BOXES,
        TRAINER,
        TRAVELSTATS,
        PROFILE,
        TRADE,
        BATTLE,
    }

    /**
     * Fragment references set by bindActivities; they stay null until it runs, or if the layout
     * has no matching frame.
     */
    private static BasesActivity bases;
    private static StoreActivity store;
    private static ItemsActivity items;
    private static OptionsActivity options;
    private static InfoActivity info;
    private static BattleActivity battle;
    private static TeamActivity team;
    private static BoxesActivity boxes;
    private static DexActivity dex;
    private static TrainerActivity trainer;
    private static TravelStatsActivity travelStats;
    private static ProfileActivity profile;
    private static TradeActivity trade;
    private static StatusActivity status;
    private static SplashActivity splash;

    /**
     * Starts at MAIN and returns to MAIN after every successful close; only exitCurrent and the
     * show methods change it.
     */
    private static Screen currentScreen = Screen.MAIN;

    private static void closeCurrent() {
        exitCurrent(false);
    }

    /**
     * The flag matters only when leaving STATUS: true keeps the team or boxes view under it open,
     * false closes that too. For every other screen both values behave the same.
     */
    private static void exitCurrent(boolean b) {
        Screen scr = currentScreen;
        if (scr == Screen.MAIN) {
            return;
        }
        if (scr == Screen.BASES) {
            if (bases != null) {
                MainActivity.requestRouteRefresh();
                bases.onListUpdated();
                MainActivity.instance.findViewById(R.id.basesWorld).setVisibility(View.GONE);
            } else {
                // A missing fragment makes this return before the state is reset, so currentScreen
                // stays on the screen that could not be closed; every other branch below does the
                // same.
                return;
            }
        } else if (scr == Screen.DEX) {
            if (dex != null) {
                MainActivity.requestRouteRefresh();
                dex.onPageHidden();
                MainActivity.instance.findViewById(R.id.dexWorld).setVisibility(View.GONE);
            } else {
                return;
            }
        } else if (currentScreen == Screen.STATUS) {
            if (status != null) {
                status.release();
                MainActivity.instance.findViewById(R.id.statusWorld).setVisibility(View.GONE);
                // Status is opened on top of team or boxes; fall back to whichever is still shown.
                if (MainActivity.instance.findViewById(R.id.teamWorld).getVisibility() == View.VISIBLE){

                    currentScreen = Screen.TEAM;
                }
                else if (MainActivity.instance.findViewById(R.id.boxesWorld).getVisibility() == View.VISIBLE){

                    currentScreen = Screen.BOXES;
                } else {
                    currentScreen = Screen.MAIN;
                }
                // Example: status over team with the flag true leaves currentScreen as TEAM with
                // teamWorld still visible. With no underlying view shown, it is left at MAIN with
                // nothing more to hide.
                if (b || currentScreen == Screen.MAIN) {
                    return;
                } else {
                    MainActivity.requestRouteRefresh();
                    // Reached only when the flag is false, so the team or boxes view under the
                    // status view is shut down as well, and the code then drops through to the
                    // MAIN reset at the end.
                    if (currentScreen == Screen.TEAM && team != null) {
                        team.stop();
                        MainActivity.instance.findViewById(R.id.teamWorld).setVisibility(View.GONE);
                    } else if (currentScreen == Screen.BOXES) {
                        if (boxes != null) {
                            boxes.stopUpdates();
                            MainActivity.instance.findViewById(R.id.boxesWorld).setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                return;
            }
        } else if (currentScreen == Screen.STORE) {
            if (store != null) {
                MainActivity.requestRouteRefresh();
                store.onSelectionChanged();
                MainActivity.instance.findViewById(R.id.storeWorld).setVisibility(View.GONE);
            } else {
                return;
            }
        } else if (currentScreen == Screen.ITEMS) {
            if (items != null) {
                MainActivity.requestRouteRefresh();
                items.onItemsChanged();
                MainActivity.instance.findViewById(R.id.itemsWorld).setVisibility(View.GONE);
            } else {
                return;
            }
        } else if (currentScreen == Screen.OPTIONS) {
            if (options != null) {
                MainActivity.requestRouteRefresh();
                options.onOptionsChanged();
                MainActivity.instance.findViewById(R.id.optionsWorld).setVisibility(View.GONE);
            } else {
                return;
            }
        } else if (currentScreen == Screen.INFO) {
            if (info != null) {
                MainActivity.requestRouteRefresh();
                info.onResumeHook();
                MainActivity.instance.findViewById(R.id.infoWorld).setVisibility(View.GONE);
            } else {
                return;
            }
        } else if (currentScreen == Screen.TEAM) {
            if (team != null) {
                MainActivity.requestRouteRefresh();
                team.stop();
                MainActivity.instance.findViewById(R.id.teamWorld).setVisibility(View.GONE);
            } else {
                return;
            }
        } else if (currentScreen == Screen.BOXES) {
            if (boxes != null) {
                MainActivity.requestRouteRefresh();
                boxes.stopUpdates();
                MainActivity.instance.findViewById(R.id.boxesWorld).setVisibility(View.GONE);
            } else {
                return;
            }
        } else if (currentScreen == Screen.TRAINER) {
            if (trainer != null) {
                MainActivity.requestRouteRefresh();
                trainer.onHidden();
                MainActivity.instance.findViewById(R.id.trainerWorld).setVisibility(View.GONE);
            } else {
                return;
            }
        } else if (currentScreen == Screen.TRAVELSTATS) {
            if (travelStats != null) {
                MainActivity.requestRouteRefresh();
                travelStats.onHidden();
                MainActivity.instance.findViewById(R.id.travelStatsWorld).setVisibility(View.GONE);
            } else {
                return;
            }
        } else if (currentScreen == Screen.PROFILE) {
            if (profile != null){
                MainActivity.requestRouteRefresh();
                profile.refreshToolBar();
                MainActivity.instance.findViewById(R.id.profileWorld).setVisibility(View.GONE);
            } else {
                return;
            }
        } else if (currentScreen == Screen.TRADE) {
            if (trade != null) {
                MainActivity.requestRouteRefresh();
                trade.stopSession();
                MainActivity.instance.findViewById(R.id.tradeWorld).setVisibility(View.GONE);
            } else {
                return;
            }
        } else if (currentScreen == Screen.BATTLE) {
            if (battle != null) {
                MainActivity.requestRouteRefresh();
                battle.resetBattleState();
                MainActivity.instance.findViewById(R.id.battleWorld).setVisibility(View.GONE);
                // Undoes the drawer lock that showBattle applies, so the side drawer can be opened
                // again after a battle.
                MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                return;
            }
        } else {
            return;
        }
        // Reached only after a view was hidden, or after the status path that closed everything,
        // so MAIN always matches what is on screen here.
        currentScreen = Screen.MAIN;
    }

    /**
     * Returns true only when already on MAIN, meaning nothing was handled here; every other screen
     * returns false after acting or deliberately ignoring the press.
     */
    public static boolean handleBack() {
        boolean action = false;
        if (currentScreen == Screen.MAIN) {
            action = true;
        } else if (currentScreen == Screen.STATUS) {
            showBoxesOrTeam();
        } else if (currentScreen == Screen.BATTLE) {
            if (battle != null) {
                // While the battle's buttons are disabled the back press is ignored, so a battle
                // cannot be left mid-action.
                if (battle.buttonsEnabled) {
                    battle.leaveBattle();
                }
            }
        } else if (currentScreen == Screen.TRADE) {
            // A trade screen stays open while TradeActivity.inBattle is set; if the fragment was
            // never bound it closes normally.
            if (trade == null || !TradeActivity.inBattle) {
                closeCurrent();
            }
        } else {
            closeCurrent();
        }
        return action;
    }

    /**
     * Must run before any show method, since those call the fragments without null checks.
     */
    public static void bindActivities(FragmentManager act) {
        bases = (BasesActivity) act.findFragmentById(R.id.FrameBases);
        store = (StoreActivity) act.findFragmentById(R.id.FrameStore);
        items = (ItemsActivity) act.findFragmentById(R.id.FrameItems);
        options = (OptionsActivity) act.findFragmentById(R.id.FrameOptions);
        info = (InfoActivity) act.findFragmentById(R.id.FrameInfo);
        battle = (BattleActivity) act.findFragmentById(R.id.FrameBattle);
        team = (TeamActivity) act.findFragmentById(R.id.FrameTeam);
        boxes = (BoxesActivity) act.findFragmentById(R.id.FrameBoxes);
        dex = (DexActivity) act.findFragmentById(R.id.FrameDex);
        trainer = (TrainerActivity) act.findFragmentById(R.id.FrameTrainer);
        travelStats = (TravelStatsActivity) act.findFragmentById(R.id.FrameTravelStats);
        profile = (ProfileActivity) act.findFragmentById(R.id.FrameProfile);
        trade = (TradeActivity) act.findFragmentById(R.id.FrameTrade);
        status = (StatusActivity) act.findFragmentById(R.id.FrameStatus);
        splash = (SplashActivity) act.findFragmentById(R.id.FrameSplash);

        // Resets only the recorded state; views that are currently visible are not hidden here.
        currentScreen = Screen.MAIN;
    }

    public static void showBases() {
        // The same order holds in every plain show method: close the old screen first so its hook
        // and view change run before the new screen is marked current.
        closeCurrent();
        MainActivity.instance.findViewById(R.id.basesWorld).setVisibility(View.VISIBLE);
        currentScreen = Screen.BASES;
        bases.reload();
    }

    public static void showBattle() {
        closeCurrent();
        // Locks the drawer shut for the whole battle; exitCurrent unlocks it when the battle
        // screen closes.
        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        MainActivity.instance.findViewById(R.id.battleWorld).setVisibility(View.VISIBLE);
        currentScreen = Screen.BATTLE;
        battle.startPendingBattle();
    }

    public static void showBoxes() {
        // True when leaving the status overlay; then exitCurrent(true) keeps the view under it
        // open and only the state is switched.
        boolean fromTeam = currentScreen == Screen.STATUS;
        exitCurrent(true);
        if (!fromTeam) {
            MainActivity.instance.findViewById(R.id.boxesWorld).setVisibility(View.VISIBLE);
        }
        currentScreen = Screen.BOXES;
        // Updates are started only for a fresh open, since returning from status over boxes finds
        // them never stopped.
        if (!fromTeam) {
            boxes.startUpdates();
        }
    }

    public static void showDex() {
        closeCurrent();
        MainActivity.instance.findViewById(R.id.dexWorld).setVisibility(View.VISIBLE);
        currentScreen = Screen.DEX;
        dex.refreshEntries();
    }

    public static void showInfo() {
        closeCurrent();
        MainActivity.instance.findViewById(R.id.infoWorld).setVisibility(View.VISIBLE);
        currentScreen = Screen.INFO;
        // The info hooks run in the opposite order to their names: onPauseHook when the view is
        // shown, onResumeHook in exitCurrent when it is hidden.
        info.onPauseHook();
    }

    public static void showItems() {
        closeCurrent();
        MainActivity.instance.findViewById(R.id.itemsWorld).setVisibility(View.VISIBLE);
        currentScreen = Screen.ITEMS;
        items.reloadItems();
    }

    public static void showMain() {
        // Closing alone is enough, because a successful close already leaves the state at MAIN.
        closeCurrent();
    }

    public static void showOptions() {
        closeCurrent();
        MainActivity.instance.findViewById(R.id.optionsWorld).setVisibility(View.VISIBLE);
        currentScreen = Screen.OPTIONS;
        options.refresh();
    }

    public static void showProfile() {
        closeCurrent();
        MainActivity.instance.findViewById(R.id.profileWorld).setVisibility(View.VISIBLE);
        currentScreen = Screen.PROFILE;
        profile.reload();
    }

    /**
     * No splash view or screen value is set, so after a successful close the state stays MAIN
     * while the splash fragment starts.
     */
    public static void showSplash() {
        closeCurrent();
        splash.unlockAndStart();
    }

    /**
     * Does not close the current screen: status is laid over the team or boxes view, and
     * exitCurrent later checks which of them is still visible to know where to return.
     */
    public static void showStatus() {
        MainActivity.instance.findViewById(R.id.statusWorld).setVisibility(View.VISIBLE);
        currentScreen = Screen.STATUS;
        status.refresh();
    }

    public static void showStore() {
        closeCurrent();
        MainActivity.instance.findViewById(R.id.storeWorld).setVisibility(View.VISIBLE);
        currentScreen = Screen.STORE;
        store.refresh();
    }

    public static void showTeam() {
        // Mirrors showBoxes: when coming back from the status overlay, the team view is neither
        // made visible nor restarted.
        boolean fromBoxes = currentScreen == Screen.STATUS;
        exitCurrent(true);
        if (!fromBoxes) {
            MainActivity.instance.findViewById(R.id.teamWorld).setVisibility(View.VISIBLE);
        }
        currentScreen = Screen.TEAM;
        if (!fromBoxes) {
            team.start3();
        }
    }

    /**
     * From STATUS this drops only the overlay and returns to whichever view lay under it;
     * otherwise the box manager option picks the screen.
     */
    public static void showBoxesOrTeam() {
        if (currentScreen == Screen.STATUS) {
            exitCurrent(true);
        } else if (GameData.getOptionIndex(OptionsActivity.boxManagerKey) == 0) {
            showBoxes();
        } else {
            showTeam();
        }
    }

    public static void showTrade() {
        closeCurrent();
        MainActivity.instance.findViewById(R.id.tradeWorld).setVisibility(View.VISIBLE);
        currentScreen = Screen.TRADE;
        // Pairs with stopSession in exitCurrent, so each opened trade session is stopped when the
        // trade screen closes.
        trade.startSession();
    }

    public static void showTrainer() {
        closeCurrent();
        MainActivity.instance.findViewById(R.id.trainerWorld).setVisibility(View.VISIBLE);
        currentScreen = Screen.TRAINER;
        trainer.refresh();
    }

    public static void showTravelStats() {
        closeCurrent();
        MainActivity.instance.findViewById(R.id.travelStatsWorld).setVisibility(View.VISIBLE);
        currentScreen = Screen.TRAVELSTATS;
        // Like the other plain screens, its refresh runs after the view is visible and the state
        // is set to TRAVELSTATS.
        travelStats.refresh();
    }
}
