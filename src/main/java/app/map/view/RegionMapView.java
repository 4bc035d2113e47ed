/*
 * Draws a tile grid as a custom Android View in one of two modes: the whole region split into up
 * to nine zones, or one zone enlarged to fill the view. setRegion copies the tiles from a
 * RegionMap, reads each cell's two found flags from BaitStore, counts found cells per zone and
 * then calls buildLabels, which caches each cell's note and invalidates. onDraw paints the cells,
 * highlight triangles, note icons, family icons, completion corner marks and medal markers, and at
 * the end of each drawn mode installs a new tap listener that changes the zoom through setZoom.
 * updateInfoPanel pushes the found percentages and a rotating direction icon to a ViewUpdater, and
 * a long press opens a menu for family highlighting, the rare/common switch and corner details.
 * Most drawing values live in fields that each onDraw pass overwrites, not in locals.
 */
package app.map.view;

import app.cards.Action;
import app.cards.BaitRecord;
import app.cards.ChoiceItem;
import app.cards.DoubleTapListener;
import app.cards.EntryListAdapter;
import app.cards.AppUtils;
import app.cards.RatingPair;
import app.cards.RegionMap;
import app.cards.SeededRandom;
import app.cards.ViewUpdater;

import app.bait.BaitStore;
import app.bait.GameData;
import app.bait.ProgressStore;

import app.core.BaitManager;
import app.core.DialogHelper;
import app.core.GridMath;
import app.core.ImageLoader;
import app.core.SpeciesData;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.galleto.gms.R;
import com.galleto.gms.activities.MainActivity;
import com.galleto.gms.activities.OptionsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionMapView extends View {
	
	/**
	 * Values of mode; defaultMapMode starts at 2, so the view opens and resets to the whole-region
	 * map.
	 */
	private static final int MAP_ZONE = 1;
	private static final int MAP_REGION = 2;
	
	/**
	 * Kept until the next setRegion; reset only clears hasData, so a null region leaves the old
	 * arrays in place but unused.
	 */
	private RegionMap regionData;
	/**
	 * Gates onDraw, buildHighlightMap, updateCell, reloadFamilies and the title text in
	 * updateInfoPanel.
	 */
	private boolean hasData = false;
	
	/**
	 * setRegion fills originRow from the RegionMap col and originCol from its row, and arrays are
	 * read as [originCol][originRow], so originCol picks the grid row and originRow the column; -1
	 * after reset means no origin tile.
	 */
	private int originRow;
	private int originCol;
	
	/**
	 * Shown in the highlight dialog title as the current choice; null means no family is
	 * highlighted.
	 */
	public String highlightName;
	/**
	 * true reads flag and family slot 0, false reads slot 1, in onDraw and the long-press menu.
	 */
	public boolean showRare = true;
	
	private ViewUpdater infoPanel;
	/**
	 * Reloaded from ProgressStore on every region-map draw; indices 0 to 8 are read, one per zone.
	 */
	boolean[] ownedZones;
	/**
	 * Both offsets at zero count as standing at the origin: cells use the darker base colour and
	 * the panel icon returns to angle 0.
	 */
	private float offsetX;
	private float offsetY;
	/**
	 * Multiplied by 255 for the fill alpha of every cell, so values from 0 to 1 map onto the full
	 * alpha range.
	 */
	public float bgAlpha;
	
	/**
	 * Shared by cell fills and grid lines; its alpha goes back to 255 after each fill and its
	 * stroke width back to 0 after medal borders, so later drawing starts from known values.
	 */
	private final Paint p = new Paint();
	private int defaultMapMode = 2;//region map
	private Action onZoomChanged;
	private Action onSelected;
	/**
	 * Tile grid from RegionMap.getTiles, indexed [row][column] like every per-cell array here.
	 */
	private RatingPair[][] cellData;
	/**
	 * Per cell, the two found flags from BaitStore.getFamilies; a cell counts as found when either
	 * flag is set.
	 */
	private boolean[][][] cellFlags;
	/**
	 * Per cell {familyA, familyB, flagA, flagB}, with -1 where no family was picked; null until a
	 * zone draw or reloadFamilies builds it, and dropped again by setRegion.
	 */
	private int[][][] cellFamilies;
	/**
	 * Two maps from family index to {member total, owned count}, slot 0 for the first family pick
	 * and slot 1 for the second.
	 */
	private Map[] cellFamilyStats;
	/**
	 * Row index to set of column indices; each listed cell gets a filled triangle in its
	 * lower-left half.
	 */
	private Map<Integer, Set<Integer>> highlight;
	
	/**
	 * Per-cell note from BaitStore, null when the tile has no record; a non-null note selects the
	 * icon drawn over the cell.
	 */
	private String[][] labelCoordMap;	
	/**
	 * Set by the long click; the single tap that follows from the same touch only clears it, so
	 * closing the menu does not also change the zoom.
	 */
	public boolean longPressed = false;
	private int maxRow;
	private int maxCol;
	private int viewWidth;
	private int viewHeight;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Pixels left after integer division of the view size by the cell count; they widen the last
	 * cells by one pixel each.
	 */
	private int remainderX;	
	private int remainderY;	
	/**
	 * Count of leading columns (rows for extraRows) that get no extra pixel; cells past this index
	 * each add one.
	 */
	private int extraCols;
	private int extraRows;	
	/**
	 * The draw loop's row and column counters are fields so other steps in the same pass, such as
	 * the bottom-row border, can read them.
	 */
	private int rowCursor;
	private int colCursor;	
	private int cellTop;	
	private int cellBottom;
	private int cellLeft;	
	private int cellRight;	
	private int rowIdx;
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
	private Paint familyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
	private Path path = new Path();
	private Drawable labelDrawable;
	/**
	 * Scratch zone index, also written by setRegion and updateCell while counting.
	 */
	private int currentZone;	
	private int cellColor;	
	/**
	 * Marker drawn at the centre of each zone whose medal is set.
	 */
	private Drawable selectIcon = getResources().getDrawable(R.drawable.icon_location);
	/**
	 * Per-zone pixel bounding boxes collected while drawing the region map; -1 is the unset
	 * default, since real edges are never negative.
	 */
	private SparseIntArray minTopMap = new SparseIntArray();
	private SparseIntArray maxBottomMap = new SparseIntArray();
	private SparseIntArray minLeftMap = new SparseIntArray();
	private SparseIntArray maxRightMap = new SparseIntArray();
	private RegionMap.RegionSlot currentZoneRegion;
	/**
	 * Pixel right edges of the two x split columns and bottom edges of the two y split rows; the
	 * region tap handler compares touches against them.
	 */
	private int boundX1;
	private int boundX2;
	private int boundY1;
	private int boundY2;
	private int mode;	
	private int iconSizeY = dp(17);
	private int iconSizeX = dp(11);	
	private int leftEdge;
	private int topEdge;
	private int rightEdge;
	private int bottomEdge;	
	private String labelText;
	private int familyA;
	private int familyB;
	private int[] familyStats;	
	private boolean hasFamilyMark;
	private boolean fullFamilyA;
	private boolean fullFamilyB;	
	private int iconOffsetY;
	private int iconOffsetX;
	private int iconH;
	private int iconW;
	private float iconScale;
	private int iconAreaH;
	private int iconAreaW;
	private String infoText;
	private Drawable infoIcon;
	private int lastValue;
	private int lastIdx;
	private int[][] cellCounts;//per zone counts, index 9 is the whole region
	private int zoneIdx;
	/**
	 * true when the enlarged zone is the one holding the current tile; a later setRegion then
	 * keeps zone mode and follows the tile's zone.
	 */
	private boolean zoneLocked;
	private final int colorFamily = Color.parseColor("#68A090");
	private final int colorDark = Color.parseColor("#333333");	
	private final int colorGrey = Color.parseColor("#444444");
	private final float strokeWidthDp = 6;//zone medal border width	
	/**
	 * Stores the offsets, panel and callbacks, then reset puts the view into the no-data state;
	 * labelPaint is created after that, and it must exist before the first draw because the
	 * no-data screen writes its text with it.
	 */
	public RegionMapView(Context context, int x, int y, final ViewUpdater infoPanel,
		float transparency, final Action onZoomChanged, final Action onSelected
	) {
		super(context);
		offsetX = x;
		offsetY = y;
		this.infoPanel = infoPanel;
		bgAlpha = transparency;
		this.onZoomChanged = onZoomChanged;
		this.onSelected = onSelected;
		reset();
		labelPaint = new Paint();
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(AppUtils.dpToPx(20));
		setDrawingCacheEnabled(true);
		setupLongPress();
	}	
	////////////////////////////////////////////////////////////////////////////////
	
	private void buildFamilyStats() {//init cellFamilies and the family completion stats
        boolean dexTypeSet = GameData.getOptionIndex(OptionsActivity.dexTypeKey) == 1;
		cellFamilyStats = new Map[2];
        // Arrays are sized from maxRow and maxCol, so they match the grid loaded by the last
        // setRegion.
        cellFamilies = new int[maxRow+1][][];
        for (int y = 0; y <= maxRow; ++y) {
            cellFamilies[y] = new int[maxCol+1][];
            for (int x = 0; x <= maxCol; ++x) {
            	if (cellData != null) {
	                RatingPair tile = cellData[y][x];
	                boolean[] families = cellFlags[y][x];
	                
	                int familyA = -1, familyB = -1;
	                // Cells with neither flag set keep -1 for both families and get no stats
	                // entry.
	                if (families[0] || families[1]) {
	                    SeededRandom rng = GridMath.seedFor(tile.first, tile.second, tile.kind, 0L);
	                    familyA = SpeciesData.pickMonsterIndex(rng, true);
	                    familyB = SpeciesData.pickMonsterIndex(rng, false);
	                    
	                    // A negative pick means no first family for this tile, so no stats are
	                    // looked up.
	                    if (familyA >= 0) {
		                    if (cellFamilyStats[0] == null) cellFamilyStats[0] = new HashMap<>();
		                    if (!cellFamilyStats[0].containsKey(familyA)) {
			                    int total = 0;
			                    int count = 0;
			                    // If the family data lacks members or an id, total and count both
			                    // become 0; the completion mark needs a total above 0, so such a
			                    // family never shows as complete.
			                    try {
			                        JSONObject dump = SpeciesData.getMonsterByIndex(familyA, true);
			                        int gene = dump.optInt("familyGene", -1);
			                        JSONArray array = dump.getJSONArray("members");
			                        total = array.length();
			                        for (int i = 0; i < array.length(); ++i) {//count family members
			                            String id = array.getJSONObject(i).getString("id");
			                            // The status call takes the family gene and the dex
			                            // option; only results above 1 count as owned.
			                            int n = GameData.getSpeciesStatus(id, gene, dexTypeSet);
			                            if (n > 1) count++;
			                        }
			                    } catch (JSONException e) {
			                        total = 0;
			                        count = 0;
			                    }
			                    cellFamilyStats[0].put(familyA, new int[] {total, count});
		                    }
	                    }
	                    if (familyB >= 0) {
		                    if (cellFamilyStats[1] == null) cellFamilyStats[1] = new HashMap<>();
		                    if (!cellFamilyStats[1].containsKey(familyB)) {
			                    int count = 0;
			                    int total = 0;
			                    try {
			                        JSONObject dump = SpeciesData.getMonsterByIndex(familyB, false);
			                        int gene = dump.optInt("familyGene", -1);
			                        JSONArray array = dump.getJSONArray("members");
			                        total = array.length();
			                        for (int i = 0; i < array.length(); ++i) {
			                            String id = array.getJSONObject(i).getString("id");
			                            int n = GameData.getSpeciesStatus(id, gene, dexTypeSet);
			                            if (n > 1) count++;
			                        }
			                    } catch (JSONException e) {
			                        total = 0;
			                        count = 0;
			                    }
			                    cellFamilyStats[1].put(familyB, new int[] {total, count});
		                    }
	                    }
	                }
	                // Layout read by onDraw: slots 0 and 1 are the family indices, slots 2 and 3
	                // the flags as 0 or 1.
	                cellFamilies[y][x] = new int[] {familyA, familyB, families[0] ? 1 : 0, families[1] ? 1 : 0};
            	}
            }
        }
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
	private boolean isHighlighted(int currentY, int currentX) {
        // Either flag set means the cell is found; this decides both the cell colour and the found
        // counts.
        boolean[] currentFamilies = cellFlags[currentY][currentX];
        return currentFamilies[0] || currentFamilies[1];
	}
	
	private int dp(int pixel) {
		// Converts a dp value into pixels for this view's resources.
		return AppUtils.dpToPxWith(pixel, getResources());
	}
	
	/**
	 * The long-press menu offers family highlighting, the rare/common switch and a corner summary
	 * of the loaded region.
	 */
	private void setupLongPress() {
		setOnLongClickListener(new OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View v) {
		    	// Set before the loaded check, so the tap ending this press is swallowed even when
		    	// no menu opens.
		    	longPressed = true;
    			if (!BaitManager.regionLoaded) return true;
		    	String title = AppUtils.capitalize(SpeciesData.regionKeyword) + " options";
		    	String[] labels = new String[] {
		    		"Highlight Family",
		    		"Show " + (showRare ? "rare" : "common") + " families",
		    		"Check " + AppUtils.capitalize(SpeciesData.regionKeyword) + " info"
		    	};
		    	Action[] actions = new Action[] {
	    			new Action() {//pick highlight
		    			@Override
		    			public void call() {
		    				RegionMapView outer = RegionMapView.this;
		                    // byFamily maps family index to row to columns; several indices can
		                    // share a display name, so names is deduplicated, idsByName collects
		                    // every index per name and imagesByName keeps the first image seen.
		                    final SparseArray byFamily = outer.buildHighlightMap(outer.showRare);
		                    final List names = new ArrayList();
		                    final Map idsByName = new HashMap();
		                    final Map imagesByName = new HashMap();
		            		int size = byFamily.size();
		                    for (int i = 0; i < size; ++i) {
		                    	final int index = byFamily.keyAt(i);
		                    	String name = SpeciesData.getMonsterName(index, outer.showRare);
		                        if (!names.contains(name)) {
		                            names.add(name);
		                            imagesByName.put(name, SpeciesData.getMonsterImage(index, outer.showRare));
		                        }
		                        if (!idsByName.containsKey(name)) idsByName.put(name, new ArrayList());
		                        ((List) idsByName.get(name)).add(index);
		                    }
		                    // Names are sorted for display; entry 0 of images and actions is the
		                    // no-highlight choice, so name i sits at slot i + 1.
		                    Collections.sort(names);
		                    String familyName = outer.highlightName == null ? "" : "\nNow: " + outer.highlightName;
		                    String title = "Highlight Family" + familyName;
		                    
		        			List images = new ArrayList();
		        			Action[] actions = new Action[names.size() + 1];
		        			images.add(new ChoiceItem(null, "No highlight"));
		        			actions[0] = new Action() {
		    					@Override
		    					public void call() {//remove highlight
		    						highlightName = null;
		    						setHighlightData(null);
		    					}
		        			};
		        			int i = 1;
                            for (int index = 0; index < names.size(); ++index){
                            	// Copied into a final local so each action captures its own list
                            	// position.
                            	final int idx = index;
                                String name = (String) names.get(index);
                                String imageName = (String) imagesByName.get(name);
                                images.add(new ChoiceItem(imageName, name));
                                actions[i++] = new Action() {
                                	public void call() {
		                                highlightName = (String) names.get(idx);
		                                // Merges the row-to-columns maps of every index sharing
		                                // the chosen name; keys are row indices, and a row already
		                                // present gets the other columns added to its set.
		                                Map currentZones = new HashMap();
		                                int size = ((List) idsByName.get(names.get(idx))).size();
		                                for(int j = 0; j < size; ++j) {
		                                    int id = ((Integer) ((List) idsByName.get(names.get(idx))).get(j));
		                                    Map zones = (Map) byFamily.get(id);
		                                    for(Integer k : (Set<Integer>) zones.keySet()) {
		                                        if (!currentZones.containsKey(k)) currentZones.put(k, zones.get(k));
		                                        else {
		                                            Set current = (Set) currentZones.get(k);
		                                            current.addAll((Set) zones.get(k));
	                                            }
	                                        }
	                                    }
		    							setHighlightData(currentZones);//update highlighted cells
	                                }
		                        };
                            }
                            DialogHelper.showChoiceDialog(title, new EntryListAdapter(images, 0), actions, null);
		    			}
	    			},
		    		new Action() {//show common/rare
		    			@Override
		    			public void call() {
						    toggleRare();
		    			}
	    			},
		    		new Action() {//region debug
		    			@Override
		    			public void call() {
		    				// Entry 3 is shown as the bottom-left corner and entry 1 as the
		    				// top-right; when corners are null no dialog opens. Rows and columns
		    				// are shown as max index plus one.
		    				RatingPair[] corners = regionData.getCornerTiles();
		    				if(corners != null) {
			    		    	String log =
				    			"<b>Bottom Left</b>:<br/>Lat " + corners[3].first.toString() + "<br/>Lon " + corners[3].second.toString() +
				    			"<br/><br/><b>Top Right</b>:<br/>Lat " + corners[1].first.toString() + "<br/>Lon " + corners[1].second.toString() +
				    			"<br/><br/><b>Rows</b>: " + (maxRow + 1) + "<br/><br/><b>Columns</b>: " + (maxCol + 1);
		    		    	DialogHelper.showHtmlDialog(log, "Ok", null);
		    				}
		    			}
	    			}
		    	};
		    	DialogHelper.showItemsDialog(title, labels, actions, null);
		        return true;
		    }
		});
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
	private String formatPercent(int[] entry) {
		// entry is {total, found}; {40, 10} gives 25 passed to distanceFormat, while a total of 0
		// makes the double division give NaN instead of throwing.
		return MainActivity.distanceFormat.format(100.0 * entry[1] / entry[0]);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
	public RegionMap getRegionData() {
		return regionData;
	}
	public int getZoneIdx() {
		return zoneIdx;
	}	
	
    /**
     * Reads flags fresh from BaitStore rather than from cellFlags, and returns a SparseArray from
     * family index to a map of row to column sets, or null without data.
     */
    public SparseArray buildHighlightMap(boolean showRare) {//groups the cells by family index, then by row
        if (!hasData) return null;
        SparseArray byFamily = new SparseArray();
        for(int y = 0; y <= regionData.maxRow; ++y) {
        	for (int x = 0; x <= regionData.maxCol; ++x) {
                RatingPair tile = regionData.getTiles()[y][x];
                boolean[] entries = BaitStore.getFamilies(tile);
                boolean found = entries[showRare ? 0 : 1];
                if (found) {
                    SeededRandom rng = GridMath.seedFor(tile.first, tile.second, tile.kind, 0L);
                    // For the second family the first pick is drawn and discarded, so the
                    // generator reaches the same value buildFamilyStats stores in slot 1.
                    if (!showRare) SpeciesData.pickMonsterIndex(rng, !showRare);
                    int id = SpeciesData.pickMonsterIndex(rng, showRare);
                    if (byFamily.indexOfKey(id) < 0) {
                    	byFamily.put(id, new HashMap());
                    }
                    if (!((Map) byFamily.get(id)).containsKey(y)) {
                    	((Map) byFamily.get(id)).put(y, new HashSet());
                    }
                    if (!((Set) ((Map) byFamily.get(id)).get(y)).contains(x)) {
                    	((Set) ((Map) byFamily.get(id)).get(y)).add(x);
                    }
                }
            }
        }
        return byFamily;
    }
    
    public boolean isReady() {
    	return hasData;
    }
    
    private Paint labelPaint;
    /**
     * Caches every cell's note once per region so onDraw only picks a drawable; called at the end
     * of setRegion, which then redraws.
     */
    public void buildLabels() {
        labelCoordMap = new String[maxRow + 1][];//build cache for the entire map
        for (int y = 0; y <= maxRow; ++y) {
        	labelCoordMap[y] = new String[maxCol + 1];
            for (int x = 0; x <= maxCol; ++x) {
            	if (cellData != null) {
	                RatingPair tile = cellData[y][x];
	                BaitRecord record = BaitStore.get(tile);
	                labelCoordMap[y][x] = (record == null ? null : record.note);
            	}
            }
        }
        invalidate();
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The tap listener is removed at the start and installed again at the end of each drawn
		// mode, so the no-data screen has no tap handler.
		setOnTouchListener(null);//cancel double tap
		if (!hasData) {
			// No region: grey fill with the message centred by labelPaint's centre alignment.
			canvas.drawColor(colorGrey);
			canvas.drawText("OUT OF RANGE", canvas.getWidth() / 2, canvas.getHeight() / 2, labelPaint);
			return;
		}
		if (mode == MAP_ZONE) {// === zone map
			currentZone = zoneIdx;
			currentZoneRegion = regionData.getSlot(currentZone);
			// Family data is built lazily on the first zone draw after setRegion cleared it.
			if (cellFamilies == null) buildFamilyStats();
			viewWidth = getMeasuredWidth();
			viewHeight = getMeasuredHeight();
			// Leftover pixels go to the last cells: width 1000 over 3 columns gives cellWidth 333,
			// remainderX 1, extraCols 2, so column 2 ends at 3 * 333 + 1 = 1000 and the grid fills
			// the view exactly.
			cellWidth = viewWidth / currentZoneRegion.width;
			cellHeight = viewHeight / currentZoneRegion.height;
			remainderX = viewWidth % currentZoneRegion.width;
			remainderY = viewHeight % currentZoneRegion.height;
			extraCols = currentZoneRegion.width - remainderX;
			extraRows = currentZoneRegion.height - remainderY;
			// rowCursor counts down so the highest row lands at the top (rowIdx 0) and row 0 at
			// the bottom.
			for (rowCursor = currentZoneRegion.height - 1; rowCursor >= 0; --rowCursor) {
				rowIdx = currentZoneRegion.height - 1 - rowCursor;
				cellTop = rowIdx * cellHeight + (rowIdx > extraRows ? rowIdx - extraRows : 0);
				cellBottom = (rowIdx+1) * cellHeight + (rowIdx+1 > extraRows ? (rowIdx + 1) - extraRows : 0);
				for (colCursor = 0; colCursor < currentZoneRegion.width; ++colCursor) {
					cellLeft = colCursor * cellWidth + (colCursor > extraCols ? colCursor - extraCols : 0);
					cellRight = (colCursor + 1) * cellWidth + ((colCursor + 1) > extraCols ? (colCursor + 1) - extraCols : 0);
					// absoluteX is a grid row and absoluteY a grid column, matching the
					// [row][column] order of the per-cell arrays.
					int absoluteX = currentZoneRegion.minRow + rowCursor;
					int absoluteY = currentZoneRegion.minCol + colCursor;
					// Origin cell is white; otherwise found cells take the zone colour and other
					// cells the dark or grey base.
					if (absoluteX == originCol && absoluteY == originRow) {
						cellColor = Color.WHITE;
					} else if (isHighlighted(absoluteX, absoluteY)) {
						// Zones below 8 take their colour from labelSource; the index 8 zone uses
						// colorFamily.
						cellColor = (currentZone < 8 ? regionData.labelSource.getSlotTag(currentZone) : colorFamily);
					} else cellColor = (offsetX == 0 && offsetY == 0) ? colorDark : colorGrey;
					
					p.setColor(cellColor);
					// Only the base fill uses bgAlpha; icons and borders are drawn at full alpha.
					p.setAlpha((int)(255 * bgAlpha));
					canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, p);
					p.setAlpha(255);//draw base
					// The path runs top-left, bottom-left, bottom-right and back, a filled
					// triangle in the cell's lower-left half drawn with the white borderPaint.
					if (highlight != null && highlight.containsKey(absoluteX) && highlight.get(absoluteX).contains(absoluteY)) {
						path.reset();
						path.moveTo(cellLeft, cellTop);
						path.lineTo(cellLeft, cellBottom);
						path.lineTo(cellRight, cellBottom);
						path.lineTo(cellLeft, cellTop);
						path.close();
						canvas.drawPath(path, borderPaint);
					}//highlight border
					if ((labelText = labelCoordMap[absoluteX][absoluteY]) != null) {//draw icon square at highest scale
						// The note icon is a square of the shorter side, centred: a 60x40 cell
						// gives diameter 40, distX 20, so 10 pixels are cut from each side.
						int diameter = Math.min(cellBottom - cellTop, cellRight - cellLeft);
						int distX = cellRight - cellLeft - diameter;
						int distY = cellBottom - cellTop - diameter;
						labelDrawable = getResources().getDrawable(BaitManager.getDrawableId(labelText));
						labelDrawable.setBounds(cellLeft + distX / 2, cellTop + distY / 2, cellRight - distX / 2, cellBottom - distY / 2);
						labelDrawable.draw(canvas);
					}//draw type
					if (cellFamilies != null) {
						// Flag slot 2 or 3 and family slot 0 or 1 follow showRare, so only the
						// chosen family kind shows an icon.
						hasFamilyMark = cellFamilies[absoluteX][absoluteY][showRare ? 2 : 3] == 1;
						if (hasFamilyMark) {
							lastIdx = cellFamilies[absoluteX][absoluteY][showRare ? 0 : 1];
							if (lastIdx >= 0) {
								infoText = SpeciesData.getMonsterImage(lastIdx, showRare);//don't do anything if result is null
								if (infoText != null) {
									// The image is fitted into a box of at most 40dp, reduced by
									// twice the size offset, keeping its aspect ratio: a 30x30 box
									// and a 40x60 icon give scale min(0.5, 0.75) = 0.5, so a 20x30
									// image is drawn centred in the cell.
									if ((infoIcon = ImageLoader.getBitmapDrawableSized(infoText, dp(40), -1)) != null) {
							            int offset = SpeciesData.getSizeOffset(SpeciesData.CounterHolder.count, Math.min(dp(40), cellBottom - cellTop));
							            iconAreaH = Math.min(dp(40), cellBottom - cellTop) - 2 * offset;
							            iconAreaW = Math.min(dp(40), cellRight - cellLeft) - 2 * offset;
			    		 	            iconH = dp(infoIcon.getIntrinsicHeight());
			    		 	            iconW = dp(infoIcon.getIntrinsicWidth());
			    		 	            iconScale = Math.min((float) iconAreaH / iconH, (float) iconAreaW / iconW);
			    		 	            iconOffsetX = (cellRight - cellLeft) - (int)(iconW * iconScale);
			    		 	            iconOffsetY = (cellBottom - cellTop) - (int)(iconH * iconScale);
			    		 	            infoIcon.setBounds(
			    							cellLeft + iconOffsetX / 2,
			    							cellTop + iconOffsetY / 2, 
			    							cellRight - iconOffsetX / 2, 
			    							cellBottom - iconOffsetY / 2
			    		 	            );
			    		 	            infoIcon.draw(canvas);
									}
								}
							}//dex icon
						}
					}//dex flag
					// A family is complete when its total is above 0 and every member counts as
					// owned.
					if (cellFamilies != null && cellFamilyStats != null) {//family completion
						familyA = cellFamilies[absoluteX][absoluteY][0];
						fullFamilyA = false;
						if (familyA >= 0 && cellFamilyStats[0] != null) {
							familyStats = (int[]) cellFamilyStats[0].get(familyA);
							if (familyStats != null && familyStats[0] > 0 && familyStats[0] == familyStats[1]) {
								fullFamilyA = true;
							}
						}
						familyB = cellFamilies[absoluteX][absoluteY][1];
						fullFamilyB = false;
						if (familyB >= 0 && cellFamilyStats[1] != null) {
							familyStats = (int[]) cellFamilyStats[1].get(familyB);
							if (familyStats != null && familyStats[0] > 0 && familyStats[0] == familyStats[1]) {
								fullFamilyB = true;
							}
						}
						// Two rounded wedges share the cell's top-right corner: the outer 8dp one
						// is dark for a complete first family and white otherwise, and the inner
						// 5dp one is gold for a complete second family and white otherwise.
						if (fullFamilyA || fullFamilyB) {
							path.reset();
							path.moveTo(cellRight, cellTop);
							path.lineTo(cellRight, cellTop + dp(8));
							path.quadTo(cellRight - dp(8), cellTop + dp(8), cellRight - dp(8), cellTop);
							path.lineTo(cellRight, cellTop);
							path.close();
							canvas.drawPath(path, fullFamilyA ? highlightPaint : borderPaint);							
							path.reset();
							path.moveTo(cellRight, cellTop);
							path.lineTo(cellRight, cellTop + dp(5));
							path.quadTo(cellRight - dp(5), cellTop + dp(5), cellRight - dp(5), cellTop);
							path.lineTo(cellRight, cellTop);
							path.close();
							canvas.drawPath(path, fullFamilyB ? familyPaint : borderPaint);							
						}
					}//full families indicator
					// Vertical lines are drawn only while the bottom row is drawn, each spanning
					// the full height, so every column line is drawn once; the last column adds
					// its right edge.
					if (rowCursor == 0) {
						p.setColor(Color.BLACK);
						canvas.drawRect(cellLeft - 2, 0, cellLeft + 2, viewHeight, p);//vertical border
						if (colCursor == currentZoneRegion.width - 1) canvas.drawRect(cellRight - 2, 0, cellRight + 2, viewHeight, p);
					}//last row only
				}
				p.setColor(Color.BLACK);
				// Each row draws its top border, and the bottom row also draws its lower edge,
				// closing the grid.
				canvas.drawRect(0, cellTop - 2, viewWidth, cellTop + 2, p);//horizontal border
				if (rowCursor == 0) canvas.drawRect(0, cellBottom - 2, viewWidth, cellBottom + 2, p);
			}
			// A medal for this zone puts the marker at the view centre with half-sizes of iconSize
			// / 1.25, about 1.6 times the region-map marker size.
			if (ProgressStore.getMedals(regionData.center)[currentZone]) {//check medal
				selectIcon.setBounds(
					viewWidth / 2 - (int)((float)iconSizeX / 1.25F), 
					viewHeight / 2 - (int)((float)iconSizeY / 1.25F), 
					viewWidth / 2 + (int)((float)iconSizeX / 1.25F), 
					viewHeight / 2 + (int)((float)iconSizeY / 1.25F)
				);
				selectIcon.draw(canvas);
			}//center indicator
			// The listener's constructor flag is true only when the network map option is set to
			// index 1.
			setOnTouchListener(new DoubleTapListener(GameData.getOptionIndex(OptionsActivity.networkMapKey) == 1 ? true : false) {
				@Override
				public void onDoubleTap(View view, float x, float y) {
					if (onSelected != null) onSelected.call();//select current tile
				}
				@Override
				public void onSingleTap(View view, float x, float y) {
					if (longPressed) {longPressed = false;return;}
					// A single tap in zone mode goes back to the region map and refreshes the
					// panel for the tile's zone.
					setZoom(-1);//back to the region map
        			updateInfoPanel();
				}
			});//gesture handler
		} else if (mode == MAP_REGION) {//=== region map
			viewWidth = getMeasuredWidth();
			viewHeight = getMeasuredHeight();
			// Same pixel distribution as zone mode, over every row and column of the region.
			cellWidth = viewWidth / (maxCol + 1);
			cellHeight = viewHeight / (maxRow + 1);
			remainderX = viewWidth % (maxCol + 1);//leftover pixels widen the last cells by one each
			remainderY = viewHeight % (maxRow + 1);
			extraCols = (maxCol + 1) - remainderX;
			extraRows = (maxRow + 1) - remainderY;
			//zone borders
			boundX1 = (regionData.xSplitA + 1) * cellWidth + ((regionData.xSplitA + 1) > extraCols ? (regionData.xSplitA + 1) - extraCols : 0);
			boundX2 = (regionData.xSplitB + 1) * cellWidth + ((regionData.xSplitB + 1) > extraCols ? (regionData.xSplitB + 1) - extraCols : 0);
			boundY1 = (regionData.ySplitA + 1) * cellHeight + ((regionData.ySplitA + 1) > extraRows ? (regionData.ySplitA + 1) - extraRows : 0);
			boundY2 = (regionData.ySplitB + 1) * cellHeight + ((regionData.ySplitB + 1) > extraRows ? (regionData.ySplitB + 1) - extraRows : 0);
			// Bounding boxes are gathered again on every draw because cell sizes follow the
			// measured view size.
			minTopMap.clear();
			maxBottomMap.clear();
			minLeftMap.clear();
			maxRightMap.clear();
			for (rowCursor = maxRow; rowCursor >= 0; --rowCursor) {
				rowIdx = maxRow - rowCursor;
				cellTop = rowIdx * cellHeight + (rowIdx > extraRows ? rowIdx - extraRows : 0);
				cellBottom = (rowIdx+1) * cellHeight + (rowIdx+1 > extraRows ? (rowIdx + 1) - extraRows : 0);
				for (colCursor = 0; colCursor <= maxCol; ++colCursor) {
					cellLeft = colCursor * cellWidth + (colCursor > extraCols ? colCursor - extraCols : 0);
					cellRight = (colCursor + 1) * cellWidth + ((colCursor + 1) > extraCols ? (colCursor + 1) - extraCols : 0);
					// regionOf takes the column first and the row second.
					currentZone = regionData.regionOf(colCursor, rowCursor);
					if (rowCursor == originCol && colCursor == originRow) {
						cellColor = Color.WHITE;
					} else if (isHighlighted(rowCursor, colCursor)) {
						cellColor = (currentZone < 8 ? regionData.labelSource.getSlotTag(currentZone) : colorFamily);
					} else cellColor = (offsetX == 0 && offsetY == 0) ? colorDark : colorGrey;
					
					p.setColor(cellColor);
					p.setAlpha((int)(255 * bgAlpha));
					canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, p);
					p.setAlpha(255);//draw base
					if (highlight != null && highlight.containsKey(rowCursor) && highlight.get(rowCursor).contains(colCursor)) {
						path.reset();
						path.moveTo(cellLeft, cellTop);
						path.lineTo(cellLeft, cellBottom);
						path.lineTo(cellRight, cellBottom);
						path.lineTo(cellLeft, cellTop);
						path.close();
						canvas.drawPath(path, borderPaint);
					}//highlight border
					if ((labelText = labelCoordMap[rowCursor][colCursor]) != null) {//draw icon square at highest scale
						int diameter = Math.min(cellBottom - cellTop, cellRight - cellLeft);
						int distX = cellRight - cellLeft - diameter;
						int distY = cellBottom - cellTop - diameter;
						labelDrawable = getResources().getDrawable(BaitManager.getDrawableId(labelText));
						labelDrawable.setBounds(cellLeft + distX / 2, cellTop + distY / 2, cellRight - distX / 2, cellBottom - distY / 2);
						labelDrawable.draw(canvas);
					}//draw type
					// Each map keeps the extreme edge seen for the zone; the -1 default marks a
					// zone not yet seen.
					if ((lastValue = minTopMap.get(currentZone, -1)) < 0 || lastValue > cellTop) {
						minTopMap.put(currentZone, cellTop);
					}//track zone bounds
					if ((lastValue = maxBottomMap.get(currentZone, -1)) < 0 || lastValue < cellBottom) {
						maxBottomMap.put(currentZone, cellBottom);
					}
					if ((lastValue = minLeftMap.get(currentZone, -1)) < 0 || lastValue > cellLeft) {
						minLeftMap.put(currentZone, cellLeft);
					}
					if ((lastValue = maxRightMap.get(currentZone, -1)) < 0 || lastValue < cellRight) {
						maxRightMap.put(currentZone, cellRight);
					}
					// Region mode draws grid lines with zero stroke width, where zone mode uses
					// 4-pixel bars.
					if (rowCursor == 0) {
						p.setColor(Color.BLACK);
						canvas.drawLine(cellLeft, 0, cellLeft, viewHeight, p);//vertical border
						if (colCursor == maxCol) canvas.drawLine(cellRight, 0, cellRight, viewHeight, p);
					}//last row only
				}
				p.setColor(Color.BLACK);
				canvas.drawLine(0, cellTop, viewWidth, cellTop, p);//horizontal border
				if (rowCursor == 0) canvas.drawLine(0, cellBottom, viewWidth, cellBottom, p);
			}
			ownedZones = ProgressStore.getMedals(regionData.center);
			// A zone with a medal but no cells reads 0 from every map, so its marker goes to the
			// top-left corner.
			for (int i = 0; i < 9; ++i) {//one marker per zone with a medal
				if (ownedZones[i]) {
					leftEdge = minLeftMap.get(i);
					topEdge = minTopMap.get(i);
					rightEdge = maxRightMap.get(i);
					bottomEdge = maxBottomMap.get(i);
					selectIcon.setBounds(//center icon in the zone
						leftEdge + (rightEdge - leftEdge) / 2 - iconSizeX / 2, 
						topEdge + (bottomEdge - topEdge) / 2 - iconSizeY / 2,
						leftEdge + (rightEdge - leftEdge) / 2 + iconSizeX / 2,
						topEdge + (bottomEdge - topEdge) / 2 + iconSizeY / 2
					);
					selectIcon.draw(canvas);
					if (i < 8) p.setColor(regionData.labelSource.getSlotTag(i));
					else p.setColor(colorFamily);
					// The 6-pixel stroke is drawn 3 pixels inside each box edge so the whole
					// border stays inside the zone.
					p.setStrokeWidth(strokeWidthDp);
					canvas.drawLine(leftEdge, bottomEdge - 3, rightEdge, bottomEdge - 3, p);
					canvas.drawLine(leftEdge, topEdge + 3, rightEdge, topEdge + 3, p);
					canvas.drawLine(leftEdge + 3, topEdge, leftEdge + 3, bottomEdge, p);
					canvas.drawLine(rightEdge - 3, topEdge, rightEdge - 3, bottomEdge, p);
					p.setStrokeWidth(0);
				}
			}//zone medals
			setOnTouchListener(new DoubleTapListener(GameData.getOptionIndex(OptionsActivity.networkMapKey) == 1 ? true : false) {
				@Override
				public void onDoubleTap(View view, float x, float y) {
					if (onSelected != null) onSelected.call();//select current tile
				}
				@Override
				public void onSingleTap(View view, float x, float y) {
					if (longPressed) {longPressed = false;return;}
					int idx1, idx2;
					// x splits into thirds 1 to 3 from the left; y into 3 at the top and 1 at the
					// bottom. The table then picks the zone: left-bottom 5, left-middle 3, middle
					// 6, 8, 1 from bottom to top, right 7, 4, 2. A left-top tap keeps 0; a
					// right-top tap gives idx1 3, idx2 3, zone 2.
					if (x <= boundX1) {idx1 = 1;}
					else if (x <= boundX2) {idx1 = 2;}
					else {idx1 = 3;}
					if (y <= boundY1) {idx2 = 3;}
					else if (y < boundY2) {idx2 = 2;}
					else {idx2 = 1;}
					int zone = 0;
					if (idx1 == 1) {
						if (idx2 == 1) zone = 5;
						else if (idx2 == 2) zone = 3;
					} else if (idx1 == 2) {
						if (idx2 == 1) zone = 6;
						else if (idx2 == 2) zone = 8;
						else zone = 1;
					} else {
						if (idx2 == 1) zone = 7;
						else if (idx2 == 2) zone = 4;
						else zone = 2;
					}//gesture mapping
					setZoom(zone);
        			updateInfoPanel();
				}
			});//gesture handler
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
	public void setRegion(RegionMap newData, boolean refresh) {
		// A null region puts the view into the no-data state without replacing the arrays.
		if (newData == null) {
			reset();
			return;
		}
		regionData = newData;
		// The RegionMap col goes into originRow and its row into originCol; every later lookup
		// keeps this pairing.
		originRow = newData.col;
		originCol = newData.row;
		maxCol = newData.maxCol;
		maxRow = newData.maxRow;
		cellData = newData.getTiles();
		// The first load or a forced refresh clears any highlight; zoom falls back to the region
		// map unless a zone view was locked to the tile.
		if (!hasData || refresh) {
			highlight = null;
			highlightName = null;
			if (!hasData || !zoneLocked) {
				zoneIdx = -1;
				mode = defaultMapMode;//always set region map when switching
				zoneLocked = false;
			}
		}
		// With the zone view locked, the zoom follows the zone of the current tile as the tile
		// moves.
		if (hasData && zoneLocked && zoneIdx >= 0 && mode == MAP_ZONE) {//follow the zone of the current tile
			zoneIdx = regionData.getTypeIndex();
		}
		//prepare paint tools
		path.setFillType(Path.FillType.EVEN_ODD);
		borderPaint.setStrokeWidth(2);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.FILL);
		borderPaint.setAntiAlias(true);
		highlightPaint.setStrokeWidth(2);
		highlightPaint.setColor(colorDark);
		highlightPaint.setStyle(Paint.Style.FILL);
		highlightPaint.setAntiAlias(true);
		familyPaint.setStrokeWidth(2);
		familyPaint.setColor(Color.parseColor("#FFD700"));
		familyPaint.setStyle(Paint.Style.FILL);
		familyPaint.setAntiAlias(true);
		// Family caches are dropped so the next zone draw or reloadFamilies rebuilds them for this
		// grid.
		cellFamilies = null;
		cellFamilyStats = null;
		// Slots 0 to 8 hold {cells, found} for each zone and slot 9 for the whole region; a zone
		// slot stays null when no cell falls in that zone.
		cellCounts = new int[10][];//9 zones + 1 global
		//fill flags and per-zone counts
		cellFlags = new boolean[maxRow + 1][][];
		for (int y = 0; y <= maxRow; ++y) {
			cellFlags[y] = new boolean[maxCol + 1][];
			for (int x = 0; x <= maxCol; ++x) {
				// Without tile data each cell gets two false flags, so it counts toward the totals
				// but never as found.
				cellFlags[y][x] = (cellData != null ? BaitStore.getFamilies(cellData[y][x]) : new boolean[] {false, false});
				boolean stats = isHighlighted(y, x);
				if (cellCounts[9] == null) cellCounts[9] = new int[] {0, 0};
				cellCounts[9][0]++;
				if (stats) cellCounts[9][1]++;
				currentZone = regionData.regionOf(x, y);
				if (cellCounts[currentZone] == null) cellCounts[currentZone] = new int[] {0, 0};
				cellCounts[currentZone][0]++;
				if (stats) cellCounts[currentZone][1]++;
			}
		}
		// Set before buildLabels, whose invalidate then draws the new grid.
		hasData = true;
		buildLabels();
	}
	
	public void refresh() {
		invalidate();
	}
	
    public void toggleRare() {
        showRare = !showRare;
        invalidate();
    }
	
	public void setBackgroundAlpha(float a) {
		bgAlpha = a;
		invalidate();
	}
	
	public void setHighlightData(Map<Integer, Set<Integer>> highlight) {
		this.highlight = highlight;
		invalidate();
	}	
	
	/**
	 * A negative zone returns to the region map and unlocks; any other value enters zone mode,
	 * locked only when it is the zone of the current tile. onZoomChanged runs after the redraw
	 * request.
	 */
	public void setZoom(int zone) {
		if (zone < 0) {
			zoneIdx = -1;
			mode = defaultMapMode;
			zoneLocked = false;
		}
		else {
			zoneIdx = zone;
			mode = MAP_ZONE;
			zoneLocked = zone == regionData.getTypeIndex();
		}
		invalidate();//draw everything in ondraw
		if (onZoomChanged != null) {
			onZoomChanged.call();//update zone indicator
		}
	}	
	
	/**
	 * Clears the data flag and origin so the next draw shows the out-of-range screen; zoom and
	 * lock go back to their defaults.
	 */
	public void reset() {
		hasData = false;
		originRow = -1;
		originCol = -1;
		zoneIdx = -1;
		mode = defaultMapMode;
		zoneLocked = false;
		invalidate();
	}
	
	/**
	 * Reads the origin tile's flags again from BaitStore and updates counts, family picks and the
	 * drawing for that one cell.
	 */
	public void updateCell() {//refresh the origin tile
		if (!hasData || cellFlags == null) return;
		try {
			boolean old = isHighlighted(originCol, originRow);
			cellFlags[originCol][originRow] = (cellData != null ? BaitStore.getFamilies(cellData[originCol][originRow]) : new boolean[] {false, false});
			boolean stats = isHighlighted(originCol, originRow);
			// Counts only grow when the tile changes from not found to found; a change the other
			// way leaves them as they were.
			if (!old && stats) {//the tile is already part of the totals, only the found count grows
				if (cellCounts[9] == null) cellCounts[9] = new int[] {0, 0};
				cellCounts[9][1]++;
				currentZone = regionData.regionOf(originRow, originCol);
				if (cellCounts[currentZone] == null) cellCounts[currentZone] = new int[] {0, 0};
				cellCounts[currentZone][1]++;
			}
			if (cellFamilies != null && cellData != null) {
				RatingPair tile = cellData[originCol][originRow];
				boolean[] flags = cellFlags[originCol][originRow];
				int familyA = -1, familyB = -1;
				if (flags[0] || flags[1]) {
					// Same seeding and pick order as buildFamilyStats, so the cell gets the
					// indices a full rebuild would give.
					SeededRandom rng = GridMath.seedFor(tile.first, tile.second, tile.kind, 0L);
					familyA = SpeciesData.pickMonsterIndex(rng, true);
					familyB = SpeciesData.pickMonsterIndex(rng, false);
				}
				cellFamilies[originCol][originRow] = new int[] {familyA, familyB, flags[0] ? 1 : 0, flags[1] ? 1 : 0};
			}	
			invalidate();
		} catch (Exception e) {//nothing
        }	
	}
	
	/**
	 * Recomputes family completion: with no cached family picks it runs the full build, otherwise
	 * it keeps the picks and only recounts each family's owned members under the current dex
	 * option.
	 */
	public void reloadFamilies() {
		if (!hasData) return;
		if (cellFamilies == null) {//perform full calculation
			buildFamilyStats();
        } else {//only go through result table
	        boolean dexTypeSet = GameData.getOptionIndex(OptionsActivity.dexTypeKey) == 1;
			// A new stats array replaces the old one, so families no longer present on the grid
			// drop out.
			cellFamilyStats = new Map[2];
	        for (int y = 0; y <= maxRow; ++y) {
	            for (int x = 0; x <= maxCol; ++x) {
	                int[] families = cellFamilies[y][x];
	                if (families != null) {
		                if (families[0] >= 0) {
		                    if (cellFamilyStats[0] == null) cellFamilyStats[0] = new HashMap<>();
		                    if (!cellFamilyStats[0].containsKey(families[0])) {
			                    int total = 0;
			                    int count = 0;
			                    try {
			                        JSONObject dump = SpeciesData.getMonsterByIndex(families[0], true);
			                        int gene = dump.optInt("familyGene", -1);
			                        JSONArray array = dump.getJSONArray("members");
			                        total = array.length();
			                        for (int i = 0; i < array.length(); ++i) {//count family members
			                            String id = array.getJSONObject(i).getString("id");
			                            int n = GameData.getSpeciesStatus(id, gene, dexTypeSet);
			                            if (n > 1) count++;
			                        }
			                    } catch (JSONException e) {
			                        total = 0;
			                        count = 0;
			                    }
			                    cellFamilyStats[0].put(families[0], new int[] {total, count});
		                    }
		                }
		                if (families[1] >= 0) {
		                    if (cellFamilyStats[1] == null) cellFamilyStats[1] = new HashMap<>();
		                    if (!cellFamilyStats[1].containsKey(families[1])) {
			                    int count = 0;
			                    int total = 0;
			                    try {
			                        JSONObject dump = SpeciesData.getMonsterByIndex(families[1], false);
			                        int gene = dump.optInt("familyGene", -1);
			                        JSONArray array = dump.getJSONArray("members");
			                        total = array.length();
			                        for (int i = 0; i < array.length(); ++i) {
			                            String id = array.getJSONObject(i).getString("id");
			                            int n = GameData.getSpeciesStatus(id, gene, dexTypeSet);
			                            if (n > 1) count++;
			                        }
			                    } catch (JSONException e) {
			                        total = 0;
			                        count = 0;
			                    }
			                    cellFamilyStats[1].put(families[1], new int[] {total, count});
		                    }
		                }
	                }
	            }
	        }
        }
        invalidate();
	}
	
	/**
	 * Shows the found percentage of the enlarged zone, or of the origin tile's zone in region
	 * mode; the title has the whole-region percentage and the subtitle shows the cache key only
	 * once some cell is found.
	 */
	public void updateInfoPanel() {// update correct marker info
		if (infoPanel != null) {
    		int index = zoneIdx;
			// Without an origin tile and in region mode the index stays -1 and the status is
			// switched off.
			if (index < 0 && (originRow >= 0 || originCol >= 0)) index = regionData.regionOf(originRow, originCol);
			if (index < 0) {
    			infoPanel.updateStatus(false, null, null);
			} else {
				int iconColor = Color.WHITE;
				// The icon stays white until the zone has at least one found cell.
				if (cellCounts[index][1] != 0) {
					iconColor = (index < 8 ? regionData.labelSource.getSlotTag(index) : colorFamily);
				}
				infoPanel.updateStatus(true, iconColor, formatPercent(cellCounts[index]) + "%");
			}
			infoPanel.setTitleAndSubtitle(
				(hasData ? formatPercent(cellCounts[9]) : "?") + "%",
				(hasData && cellCounts[9][1] != 0 ? regionData.getCacheKey() : "???")
			);
			final float destAngle;
			boolean atOrigin = offsetX == 0 && offsetY == 0;
			if (!atOrigin) {
				// The angle uses the larger offset axis: offsetX 10, offsetY 5 gives 270 + 0.5 *
				// -45 = 247.5, and offsetX 0, offsetY -3 gives 0. shortestAngleTo then adjusts it
				// against the current rotation.
				if (Math.abs(offsetX) >= Math.abs(offsetY)) {
					float partial = offsetY / offsetX * -45f;
					float extra = (offsetX > 0 ? 270f : 90f);
					destAngle = GridMath.shortestAngleTo(infoPanel.rotation, extra + partial);
				} else {
					float partial = offsetX / offsetY * 45f;
					float extra = (offsetY > 0 ? 180f : 0f);
					destAngle = GridMath.shortestAngleTo(infoPanel.rotation, extra + partial);
				}
			} else destAngle = 0f;//at origin
			
			RotateAnimation rotate = new RotateAnimation(
				infoPanel.rotation, destAngle,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
			);
			// 210 ms turn about the icon centre; fill-after keeps the icon at its end angle.
			rotate.setDuration(210);
			rotate.setFillAfter(true);
			// At the origin the arrow turns back to 0 and then switches to the index icon; away
			// from it, the arrow icon is set only when the turn starts from 0.
			if (atOrigin) {
				//switch to the origin icon when the animation ends
				rotate.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {}
					@Override
					public void onAnimationRepeat(Animation arg0) {}
					@Override
					public void onAnimationEnd(Animation arg0) {
						infoPanel.setIconResource(R.drawable.icon_index);
					}
				});
			} else {
				if (infoPanel.rotation == 0f) infoPanel.setIconResource(R.drawable.icon_arrow);
			}
			infoPanel.animateIcon(rotate);
			// The end angle is stored as the start angle for the next call, which keeps the turns
			// continuous.
			infoPanel.rotation = destAngle;
		}
	}
	
}
