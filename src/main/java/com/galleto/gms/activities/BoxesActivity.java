/*
 * Shows the user's pet boxes as draggable columns on a drag-and-drop board and writes every drag,
 * sort, rename and delete back through GameData. reloadBoard rebuilds the whole board from
 * GameData: two fixed columns (0 and 1), the custom boxes, and then a trailing add column. Board
 * callbacks decide which drags are allowed, and drop handlers either renumber the affected pets in
 * place or rebuild the board. startUpdates runs a background loop that, about once a second, posts
 * updateItemPanels to the main thread. That method refreshes the busy PetCards that createPetCard
 * recorded in the shared, locked itemPanels map. onCreateView must run before startUpdates,
 * because it creates the board and the handler that the loop uses.
 */
package com.galleto.gms.activities;

import androidx.core.util.Pair;

import app.core.DialogHelper;
import app.core.ScreenNavigator;
import app.core.SpeciesData;

import app.bait.GameData;

import app.cards.Action;
import app.cards.BoxListAdapter;
import app.cards.DebouncedClickListener;
import app.cards.PetCard;
import app.cards.Pet;
import app.cards.AppUtils;
import app.cards.StringCallback;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galleto.gms.R;

import com.woxthebox.draglistview.BoardView;
import com.woxthebox.draglistview.DragItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BoxesActivity extends Fragment
{
    private FragmentActivity hostActivity;
    /**
     * Static so the static helpers and the posted runnable can reach it; each onCreateView
     * replaces it with the newly inflated view.
     */
    private static BoardView board;
    private static Button menuButton;
    /**
     * Number of box columns, not counting the add column, which therefore sits at index
     * columnCount; it stays 0 until the first reloadBoard.
     */
    private static int columnCount;
    /**
     * Lock held whenever itemPanels is replaced, filled or iterated.
     */
    private static final Boolean synchronizedObject = true;
    /**
     * running keeps the update loop alive; ready is false while reloadBoard rebuilds the columns,
     * so ticks in that window post nothing.
     */
    private static volatile boolean running, ready;
    /**
     * Each startUpdates call takes a new generation, so a loop from an earlier call stops at its
     * next check instead of running beside the new one.
     */
    private static volatile int updateGeneration;
    /**
     * Built in onCreateView; dragRunnable calls updateItemPanels and is the only thing the update
     * loop posts.
     */
    private static Handler dragHandler;
    private static Runnable dragRunnable;
    /**
     * Never reset, so adapter ids stay unique across reloads; each pet row gets a new id every
     * time the board is rebuilt.
     */
    private static long itemIdCounter;
    /**
     * Raw map from a pet uid (cast to String when read) to its PetCard; it holds only cards that
     * were busy when they were created.
     */
    private static Map itemPanels;
    private RelativeLayout rootLayout;
    /**
     * Set when a drag starts and read by canDropItemAtPosition and onItemDragEnded, because the
     * dragged row index moves while the pet is carried.
     */
    private Pet draggedItem;

    /**
     * Only clears the flags; the loop notices when it next wakes, up to one second later.
     */
    public void stopUpdates() {
        running = false;
        ready = false;
    }

    /**
     * Calls reloadBoard first, which touches views, so this must run on the main thread and after
     * onCreateView.
     */
    public void startUpdates() {
        reloadBoard();
        running = true;
        final int generation = ++updateGeneration;
        Thread updateThread = new Thread() {
            @Override
            public void run() {
                // A loop exits once stopUpdates clears running or a later startUpdates bumps the
                // generation.
                while (running && generation == updateGeneration) {
                    if (ready) {
                        // Posting moves the card updates onto the handler's thread, so this
                        // background thread never touches views.
                        dragHandler.post(dragRunnable);
                    }

                    // Wake up at the start of the next full second
                    try {
                        // Example: at a clock reading ending in 250 ms it sleeps 750 ms; at a
                        // reading ending in 0 it sleeps a full 1000 ms.
                        Thread.sleep(1000 - (System.currentTimeMillis() % 1000));
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop goes on to recheck its flags.
                        e.printStackTrace();
                    }
                }
            }
        };
        updateThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hostActivity = super.getActivity();
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.boxes, container, false);
        // Returns to the main screen; the debounced listener filters out repeated quick taps.
        menuButton = rootLayout.findViewById(R.id.boxesMenuButton);
        menuButton.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onDebouncedClick(View v) {
                ScreenNavigator.showMain();
            }
        });
        board = rootLayout.findViewById(R.id.board_view);
        board.setSnapToColumnsWhenScrolling(false);
        board.setSnapToColumnWhenDragging(false);
        board.setSnapDragItemToTouch(false);
        // Both drag items are built from hostActivity, so this needs the fragment to be attached.
        board.setCustomDragItem(new ItemDragView(hostActivity, R.layout.item_box_alt));
        board.setCustomColumnDragItem(new ColumnDragView(hostActivity, R.layout.column_drag_alt));
        // Set before any column is added, since the width applies only to columns added
        // afterwards.
        board.setColumnWidth(AppUtils.dpToPxWith(165, hostActivity.getResources()));
        board.setColumnSnapPosition(BoardView.ColumnSnapPosition.CENTER);

        board.setBoardListener(new BoardView.BoardListener()
        {
            @Override
            public void onItemDragStarted(int column, int row) {
                // Each adapter row is a Pair of a numeric id and its Pet; the Pet is kept because
                // the row index changes during the drag.
                BoxListAdapter adapter = (BoxListAdapter) board.getAdapter(column);
                List itemList = adapter.getItemList();
                draggedItem = (Pet) ((Pair) itemList.get(row)).second;
            }

            @Override
            public void onItemDragEnded(int column, int row, int column2, int row2) {
                try{
                    // A drop at the starting position writes nothing to GameData.
                    if (column == column2 && row == row2) {
                        return;
                    }
                    // Writes the move to the game data; the local fix-up below runs only when this
                    // returns true.
                    boolean lastUpdate = GameData.movePet(draggedItem.getUid(), column, row, column2, row2);
                    if (lastUpdate) {
                        // Only the destination column is auto-sorted; a true result means the
                        // order changed, so the whole board is rebuilt instead of patched.
                        boolean refreshAll = GameData.applyAutoSort(column2);
                        if (refreshAll) {
                            reloadBoard();
                        }
                        else {
                            // Removing a pet shifts every later row up, so slots are renumbered
                            // from the vacated row. Example: leaving row 2 of a five-pet column
                            // gives the remaining rows 2 and 3 slots 2 and 3.
                            List itemList = ((BoxListAdapter) board.getAdapter(column)).getItemList();
                            for (int i = row; i < itemList.size(); i++) {
                                Pair itemEntry = (Pair) itemList.get(i);
                                if (itemEntry != null) {
                                    Pet pet = (Pet) itemEntry.second;
                                    if (pet != null) {
                                        pet.setBoxSlot(i);
                                    }
                                }
                            }
                            itemList = ((BoxListAdapter) board.getAdapter(column2)).getItemList();
                            // The pet now at row2 is the one that was dropped, so only it gets the
                            // new box number.
                            Pair itemEntry = (Pair) itemList.get(row2);
                            if (itemEntry != null) {
                                Pet pet = (Pet) itemEntry.second;
                                if (pet != null) {
                                    pet.setBoxNumber(column2);
                                }
                            }
                            // Inserting shifts the later rows of the destination down, so they are
                            // renumbered from row2.
                            for (int i = row2; i < itemList.size(); i++) {
                                itemEntry = (Pair) itemList.get(i);
                                if (itemEntry != null) {
                                    Pet pet = (Pet) itemEntry.second;
                                    if (pet != null) {
                                        pet.setBoxSlot(i);
                                    }
                                }
                            }
                            // Column 0's header never shows a count (addColumn leaves it blank),
                            // so only the other headers are updated.
                            if (column > 0) {
                                ((TextView) board.getHeaderView(column).findViewById(R.id.itemTitleCount)).setText(" (" + GameData.getBoxSize(column) + ")");
                            }
                            if (column2 > 0) {
                                ((TextView) board.getHeaderView(column2).findViewById(R.id.itemTitleCount)).setText(" (" + GameData.getBoxSize(column2) + ")");
                            }
                            // Refreshes timers right away instead of waiting for the next tick.
                            updateItemPanels();
                        }
                    }
                    draggedItem = null;
                }
                catch (Exception e) {
                    // Any failure while syncing the move is logged and the user is sent to the
                    // main screen.
                    e.printStackTrace();
                    ScreenNavigator.showMain();
                }
            }

            @Override
            public void onItemChangedColumn(int oldColumn, int newColumn) {}

            @Override
            public void onItemChangedPosition(int oldColumn, int oldRow, int newColumn, int newRow) {}

            @Override
            public void onColumnDragStarted(int position) {}

            @Override
            public void onColumnDragChangedPosition(int oldPosition, int newPosition) {}

            @Override
            public void onColumnDragEnded(int position, int newPosition) {
                // The board has already reordered the column on screen; this only writes the new
                // box order.
                GameData.moveBox(position, newPosition);
            }

            @Override
            public void onFocusedColumnChanged(int oldColumn, int newColumn) {}
        });

        board.setBoardCallback(new BoardView.BoardCallback()
        {
            @Override
            public boolean canDragItemAtPosition(int column, int row) {
                // The add column and later columns never drag, and column 0 cannot give up its
                // last pet. Example: with one pet in column 0 this returns false.
                return column < columnCount && (column != 0 || GameData.getBoxSize(0) > 1);
            }

            @Override
            public boolean canDropItemAtPosition(int oldColumn, int oldRow, int newColumn, int newRow) {
                // Three rules apply: nothing drops into the add column; pets from other columns
                // enter column 0 only while it holds fewer than 6; and a pet on a mission cannot
                // leave column 0. Example: column 0 holds 6 and a pet comes from column 3, so the
                // drop is refused, though reordering inside column 0 is still allowed.
                return newColumn < columnCount && (newColumn != 0 || oldColumn == 0 || GameData.getBoxSize(0) < 6) && (oldColumn != 0 || newColumn == 0 || !draggedItem.isOnMission());
            }

            @Override
            public boolean canDragColumnAtPosition(int position) {
                // Columns 0 and 1 and the add column stay fixed; only the custom boxes, from index
                // 2 up, can move.
                return position > 1 && position < columnCount;
            }

            @Override
            public boolean canDropColumnAtPosition(int oldPosition, int newPosition) {
                return newPosition > 1 && newPosition < columnCount;
            }
        });

        // onCreateView runs on the main thread, so this handler, and every updateItemPanels it
        // runs, uses the main looper.
        dragHandler = new Handler();
        dragRunnable = new Runnable() {
            @Override
            public void run() {
                updateItemPanels();
            }
        };
        return rootLayout;
    }

    /**
     * Rebuilds every column from GameData; ready stays false until the add column is in place.
     */
    private static void reloadBoard() {
        ready = false;
        synchronized (synchronizedObject) {
            if (itemPanels != null) {
                itemPanels.clear();
            }
            // A fresh map is needed because the old cards belong to views that clearBoard just
            // removed.
            itemPanels = new HashMap();
        }
        board.clearBoard();
        int originalColumnCount = columnCount;
        // The width applies to columns added from now on. The add column was narrowed to 100dp,
        // so the boxes go back to 165dp. It is skipped on the first load, when columnCount is
        // still 0.
        if (originalColumnCount > 1) {
            board.setColumnWidth(AppUtils.dpToPxWith(165, MainActivity.instance.getResources()));
        }
        // Example: three custom boxes give columnCount 5, so box columns 0 to 4 are built and the
        // add column lands at index 5.
        columnCount = GameData.getCustomBoxCount() + 2;
        for (int i = 0; i < columnCount; i++) {
            addColumn(i);
        }
        // Only the add column, added next, gets this narrower width.
        board.setColumnWidth(AppUtils.dpToPxWith(100, MainActivity.instance.getResources()));
        addNewColumnButton();
        ready = true;
    }

    /**
     * Builds one box column whose adapter rows are (unique id, Pet) pairs, with a header showing
     * the name and, except for column 0, the pet count.
     */
    private static void addColumn(final int column) {
        String name = GameData.getBoxName(column);
        int itemCount = (column == 0 ? 0 : GameData.getBoxSize(column));
        ArrayList items = new ArrayList();
        Pet pets[] = GameData.getBoxPets(column);
        // A null pet array gives an empty column instead of a failure.
        if (pets != null) {
            for (Pet pet : pets) {
                items.add(new Pair(itemIdCounter++, pet));
            }
        }
        BoxListAdapter adapter = new BoxListAdapter(items, R.layout.item_box_alt, R.id.itemCardViewArea, false);
        View header = View.inflate(MainActivity.instance, R.layout.column_header_alt, null);
        ((TextView) header.findViewById(R.id.itemTitleText)).setText(name);
        if (column > 0) {
            ((TextView) header.findViewById(R.id.itemTitleCount)).setText(" (" + itemCount + ")");
        }
        // The fast-team menu appears only on the two fixed columns.
        header.findViewById(R.id.menuFastTeam).setVisibility(column <= 1 ? View.VISIBLE : View.GONE);
        ImageButton menuButton = header.findViewById(R.id.menuButton);
        // The column index is looked up from the header when tapped, not taken from the column
        // parameter, because column drags can move the header to another position.
        header.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                board.scrollToColumn(board.getColumnOfHeader(view), true);
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Uses the header's current position for the same reason, so the menu always acts
                // on the box that is shown there.
                showColumnMenu(board.getColumnOfHeader(header));
            }
        });
        board.addColumn(adapter, header, header, false);
        // The first column is widened to 195dp, and a snapshot of the team info layout becomes its
        // background.
        if (column == 0) {
            ((View) board.getRecyclerView(0).getParent()).getLayoutParams().width = AppUtils.dpToPxWith(195, MainActivity.instance.getResources());
            // Render the team info layout into a bitmap and use it as the team column's background
            View teamInfo = View.inflate(MainActivity.instance, R.layout.item_team_alt, null);
            // Before any measure both getters return 0, so both specs are 0, which is UNSPECIFIED
            // mode and lets the layout take its natural size.
            teamInfo.measure(View.MeasureSpec.getSize(teamInfo.getMeasuredWidth()),
                    View.MeasureSpec.getSize(teamInfo.getMeasuredHeight()));
            int width = teamInfo.getMeasuredWidth();
            int height = teamInfo.getMeasuredHeight();
            // The layout must have a nonzero natural size, because createBitmap rejects a width or
            // height of 0.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            teamInfo.layout(0, 0, width, height);
            teamInfo.draw(canvas);
            BitmapDrawable background = new BitmapDrawable(MainActivity.instance.getResources(), bitmap);
            // CLAMP repeats the edge pixels when the column is larger than the snapshot, instead
            // of tiling it.
            Shader.TileMode tileMode = Shader.TileMode.CLAMP;
            background.setTileModeXY(tileMode, tileMode);
            board.getRecyclerView(0).setBackgroundDrawable(background);
        }
    }

    /**
     * Adds the trailing column: an empty adapter whose header is the add button, given no column
     * drag view so it cannot be picked up.
     */
    private static void addNewColumnButton() {
        View addButton = View.inflate(MainActivity.instance, R.layout.item_column_add_alt, null);
        // Match-parent parameters let the add button fill the whole header area.
        addButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ArrayList items = new ArrayList();
        BoxListAdapter adapter = new BoxListAdapter(items, R.layout.item_box_alt, R.id.itemCardViewArea, false);
        board.addColumn(adapter, addButton, null, false);
        ((ImageView)addButton.findViewById(R.id.btnAddBox)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String str = "Add a new " + AppUtils.capitalize(SpeciesData.boxKeyword) + "?";

                // The box is created only after the user confirms in the dialog.
                new DialogHelper.DialogBuilder(str, "Add new " + AppUtils.capitalize(SpeciesData.boxKeyword), "No")
                        .setPositiveStyleDefault()
                        .setPositiveAction(new Action()
                        {
                            @Override
                            public void call()
                            {
                                GameData.addNewBox();
                                // After the rebuild columnCount includes the new box, which sits
                                // at columnCount - 1, just left of the add column at columnCount.
                                reloadBoard();
                                ViewTreeObserver viewTreeObserver = board.getHeaderView(columnCount).getViewTreeObserver();
                                final ViewTreeObserver viewTreeObserver2 = viewTreeObserver;
                                // Scrolling waits for the next layout pass, because the rebuilt
                                // columns have not been measured yet.
                                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        board.scrollToColumn(columnCount, true);
                                        // Removed on the first call, so the scroll happens only
                                        // once.
                                        viewTreeObserver2.removeGlobalOnLayoutListener(this);
                                    }
                                });
                            }
                        }).show2();
            }
        });
    }

    /**
     * Every card reloads the whole board through its action. Busy cards are also recorded for
     * per-second updates, which needs itemPanels to exist, so reloadBoard must have run first.
     */
    public static PetCard createPetCard(Pet pet, final View view) {
        PetCard petCard = new PetCard(MainActivity.instance, pet, new Action() {
            @Override
            public void call() {
                reloadBoard();
            }
        }, 100, view);
        if (petCard.isBusy()) {
            synchronized (synchronizedObject) {
                // Keyed by pet uid, so a newer card for the same pet replaces the older one.
                itemPanels.put(petCard.getPet().getUid(), petCard);
            }
            return petCard;
        }
        return petCard;
    }

    /**
     * Under the lock, updates the visible parts of each busy card using one timestamp, and drops
     * cards that are no longer busy.
     */
    private static void updateItemPanels()
    {
        synchronized (synchronizedObject)
        {
            // A single timestamp makes every timer on screen show the same moment.
            long currentTime = System.currentTimeMillis();
            ArrayList list = null;
            for (String key : (Set<String>) itemPanels.keySet())
            {
                PetCard petCard = (PetCard) itemPanels.get(key);
                if (petCard.isBusy())
                {
                    if (petCard.isTrainable())
                    {
                        petCard.updateStatus(true, true);
                    }
                    if (petCard.isEnergyShown())
                    {
                        petCard.updateEnergy(true);
                    }
                    if (petCard.isDistanceShown())
                    {
                        petCard.updateDistance(true);
                    }
                    if (petCard.isTimerShown())
                    {
                        petCard.updateTimer(currentTime, true);
                    }
                }
                else
                {
                    // Stale keys are collected and removed after the loop, because removing them
                    // during keySet iteration would throw ConcurrentModificationException.
                    if (list == null)
                    {
                        list = new ArrayList();
                    }
                    list.add(key);
                }
            }
            if (list != null)
            {
                Iterator iterator = list.iterator();
                while (iterator.hasNext())
                {
                    itemPanels.remove((String) iterator.next());
                }
            }
        }
    }

    private static void showColumnMenu(final int column) {
        // A one-element array gives the anonymous actions a final reference to the value; a
        // negative value means the box has no auto-sort.
        final int[] sortIndex2 = {GameData.getAutoSortType(column)};
        String title = GameData.getBoxName(column) + " options" + (sortIndex2[0] < 0 ? "" : "\nAuto-sort: " + getSortName(sortIndex2[0]));
        // The count is taken when the menu opens, and the delete confirmations below rely on it.
        final int itemCount = GameData.getBoxSize(column);
        boolean testHasCamera = MainActivity.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

        // Example: column 0 on a device with a camera gets 3+1 = 4 items, column 1 without a
        // camera gets 2, and a custom box with a camera gets 2+1+2 = 5.
        String[] items = new String[(column == 0 ? 3 : 2) + (testHasCamera ? 1 : 0) + (column > 1 ? 2 : 0)];
        Action[] actions = new Action[items.length];

        items[0] = "Sort by...";
        actions[0] = new Action() {
            @Override
            public void call() {
                showSortOptions(column, false, sortIndex2[0]);
            }
        };
        items[1] = "Auto-sort by...";
        actions[1] = new Action() {
            @Override
            public void call() {
                showSortOptions(column, true, sortIndex2[0]);
            }
        };
        // Next free slot; the optional entries below fill slots in order, ending exactly at
        // items.length.
        int itemCountIndex = 2;
        if (column == 0) {
            items[itemCountIndex] = "Replace tired with reserves";
            actions[itemCountIndex++] = new Action() {
                @Override
                public void call() {
                    GameData.replaceTiredWithReserves();
                    // Both fixed columns are re-sorted, because the swap changes both.
                    GameData.applyAutoSort(0);
                    GameData.applyAutoSort(1);
                    reloadBoard();
                }
            };
        }

        if (testHasCamera) {
            items[itemCountIndex] = "Take " + AppUtils.capitalize(SpeciesData.boxKeyword) + " photo";
            actions[itemCountIndex++] = new Action()
            {
                @Override
                public void call()
                {
                    // Records which box the next camera result belongs to, before the camera
                    // opens.
                    MainActivity.pendingPhotoSlot = column;
                    MainActivity.instance.openCamera();
                }
            };
        }
        if (column > 1) {
            items[itemCountIndex] = "Rename " + AppUtils.toLowerLocale(SpeciesData.boxKeyword);
            actions[itemCountIndex++] = new Action() {
                @Override
                public void call() {
                    renameColumn(column);
                }
            };
        }
        if (column > 1) {
            items[itemCountIndex] = "Delete " + AppUtils.toLowerLocale(SpeciesData.boxKeyword);
            actions[itemCountIndex++] = new Action() {
                @Override
                public void call() {
                    // An empty box is deleted at once; an occupied one needs three confirmations
                    // and releases its pets.
                    if (itemCount == 0) {
                        GameData.removeBox(column);
                        reloadBoard();
                        return;
                    }
                    String str = "Are you really sure you want to delete the " +
                            AppUtils.toLowerLocale(SpeciesData.boxKeyword) + "?\nYou'll also " +
                            AppUtils.toLowerLocale(SpeciesData.releaseKeyword) + " the " + (itemCount > 1 ? (itemCount + " " + SpeciesData.monsterKeyword + "s") : SpeciesData.monsterKeyword) + " inside!";

                    new DialogHelper.DialogBuilder(str, "Yes, " + AppUtils.toLowerLocale(SpeciesData.releaseKeyword) + " everyone!", "Wait, no!")
                            .setPositiveStyleDanger()
                            .setPositiveAction(new Action() {
                                @Override
                                public void call() {
                                    GameData.getBoxName(column);
                                    String str = "This is going to delete the " + AppUtils.toLowerLocale(SpeciesData.boxKeyword) + " " + GameData.getBoxName(column) + " and " +
                                            AppUtils.toLowerLocale(SpeciesData.releaseKeyword) + " the " + (itemCount > 1 ? (itemCount + " " + SpeciesData.monsterKeyword + "s") : SpeciesData.monsterKeyword) + " inside...\nAre you really really sure?";

                                    new DialogHelper.DialogBuilder(str, "Yes, " + AppUtils.toLowerLocale(SpeciesData.releaseKeyword) + " everyone!", "Wait, no!")
                                            .setPositiveStyleDanger()
                                            .setPositiveAction(
                                                    new Action() {
                                                        @Override
                                                        public void call() {
                                                            // Safe to index 0 only because the empty case
                                                            // returned earlier, using the count taken when the
                                                            // menu opened.
                                                            Pet firstPet = GameData.getPetsFrom(column, 1)[0];
                                                            String str = "Do you really want to " + AppUtils.toLowerLocale(SpeciesData.releaseKeyword) + " " + firstPet.displayName()
                                                                    + (itemCount > 1 ? " and all the others" : "") + " and delete the " + AppUtils.toLowerLocale(SpeciesData.boxKeyword) + "?\nThis is the final confirmation.";

                                                            new DialogHelper.DialogBuilder(str, "Yes, " + AppUtils.toLowerLocale(SpeciesData.releaseKeyword) + " everyone!", "Wait, no!")
                                                                    .setPositiveStyleDanger()
                                                                    .setPositiveAction(new Action() {
                                                                        @Override
                                                                        public void call() {
                                                                            // Every pet is released before the box itself is
                                                                            // removed, then the board is rebuilt.
                                                                            Pet[] pets = GameData.getBoxPets(column);
                                                                            for (Pet currPet : pets) {
                                                                                GameData.releasePet(currPet, false);
                                                                            }
                                                                            GameData.removeBox(column);
                                                                            reloadBoard();
                                                                        }
                                                                    })
                                                                    .show2();
                                                        }
                                                    }
                                            ).show2();
                                }
                            })
                            .show2();
                }
            };
        }
        DialogHelper.showItemsDialog(title, items, actions, null);
    }

    /**
     * Lists the nine sort keys, with an extra first entry to clear an existing auto-sort; start
     * shifts the keys down. Example: in auto mode with key 3 set there are 10 entries, with entry
     * 0 to remove and entries 1 to 9 for keys 0 to 8.
     */
    private static void showSortOptions(final int column, final boolean autoSort, final int sortIndex2) {
        String[] items = new String[9 + ((autoSort && sortIndex2 >= 0) ? 1 : 0)];
        Action[] actions = new Action[items.length];
        int start = 0;
        if (autoSort && sortIndex2 >= 0) {
            items[0] = "Remove auto-sorting";
            actions[0] = new Action() {
                @Override
                public void call() {
                    GameData.setAutoSortType(-1, column);
                }
            };
            start = 1;
        }
        for (int i = 0; i <= 8; i++) {
            items[i + start] = getSortName(i);
            final int index = i;
            actions[i + start] = new Action()
            {
                @Override
                public void call() {
                    // In auto mode the key is stored as well as applied. A one-off sort on a box
                    // that has an auto-sort re-applies the auto key afterwards, so the auto key
                    // remains the primary order.
                    if (autoSort) {
                        GameData.setAutoSortType(index, column);
                    }
                    GameData.sortBox(index, column);
                    if (!autoSort && sortIndex2 >= 0) {
                        GameData.sortBox(sortIndex2, column);
                    }
                    reloadBoard();
                }
            };
        }
        String title = ((autoSort) ? "Auto-sort " : "Sort ") + AppUtils.toLowerLocale(SpeciesData.boxKeyword) + " by..." + (sortIndex2 < 0 ? "" : ("\n" + (autoSort ? "Current" : "Auto-sort") + ": " + getSortName(sortIndex2)));
        DialogHelper.showItemsDialog(title, items, actions, null);
    }

    /**
     * Index matches the sort keys passed to GameData; any value outside 0 to 8 gives an empty
     * label.
     */
    private static String getSortName(int index) {
        switch (index) {
            case 0:
                return "Level (min)";
            case 1:
                return "Level (max)";
            case 2:
                return "Power (min)";
            case 3:
                return "Power (max)";
            case 4:
                return "Date caught (recent)";
            case 5:
                return "Date caught (old)";
            case 6:
                return "Dex number";
            case 7:
                return "Name";
            case 8:
                return "Satisfaction (max)";
            default:
                return "";
        }
    }

    private static void renameColumn(final int column) {
        DialogHelper.showLimitedInputDialog("New name for " + GameData.getBoxName(column), "", "Give this name", new StringCallback()
        {
            @Override
            public void accept(String name) {
                // Null or empty input keeps the current name, but the board is reloaded either
                // way.
                if (name == null || name.isEmpty()) {
                    name = null;
                }
                if (name != null)
                {
                    GameData.setBoxName(name, column);
                }
                reloadBoard();
            }
        });
    }

    /**
     * Fills the floating item with a bitmap snapshot of the card's first child; the card root must
     * be a RelativeLayout.
     */
    private static class ItemDragView extends DragItem
    {
        ItemDragView(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View dragView, View transplantedView) {
            ImageView newDragView = new ImageView(transplantedView.getContext());
            newDragView.setImageBitmap(AppUtils.viewToBitmap(((RelativeLayout)dragView).getChildAt(0)));
            ViewGroup dragViewGroup = (ViewGroup) transplantedView;
            dragViewGroup.removeAllViews();
            dragViewGroup.addView(newDragView);
        }
    }

    /**
     * Builds the floating column header by copying the title and count text and a snapshot of the
     * header's second child. The pivot is set at top centre, so the 0.9 scale during a drag
     * shrinks the header toward its top middle.
     */
    private static class ColumnDragView extends DragItem {
        ColumnDragView(Context context, int layoutId) {
            super(context, layoutId);
            // Keeps the dragged header where it was grabbed, instead of jumping it under the
            // finger.
            this.setSnapToTouch(false);
        }

        @Override
        public void onBindDragView(View dragView, View transplantedView) {
            TextView title = dragView.findViewById(R.id.itemTitleText);
            TextView title2 = transplantedView.findViewById(R.id.itemTitleText);
            title2.setText(title.getText());

            TextView titleNumber = dragView.findViewById(R.id.itemTitleCount);
            TextView titleNumber2 = transplantedView.findViewById(R.id.itemTitleCount);
            titleNumber2.setText(titleNumber.getText());

            LinearLayout headerBackgroundAll = transplantedView.findViewById(R.id.headerBackground);
            headerBackgroundAll.removeAllViews();
            ImageView headerBackground = new ImageView(transplantedView.getContext());
            headerBackground.setImageBitmap(AppUtils.viewToBitmap(((LinearLayout)dragView).getChildAt(1)));
            headerBackgroundAll.addView(headerBackground);

            transplantedView.setPivotY(0);
            transplantedView.setPivotX((dragView.getMeasuredWidth()/2));
        }

        @Override
        public void onStartDragAnimation(View view) {
            super.onStartDragAnimation(view);
            view.animate().scaleX(0.9f).scaleY(0.9f).start();
        }

        @Override
        public void onEndDragAnimation(View view) {
            super.onEndDragAnimation(view);
            view.animate().scaleX(1.0f).scaleY(1.0f).start();
        }
    }
}
