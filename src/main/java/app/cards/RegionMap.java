/*
 * Lays out a rectangular cell of geographic tiles around a center point and splits it into a 3x3
 * set of sub-regions. It derives spawn slots and creature teams for those sub-regions from random
 * streams seeded by coordinates, so the same cell always yields the same results. RegionMap holds
 * the cell geometry and lazily builds the tile grid, the per-sub-region RegionSlot objects and
 * neighboring RegionMaps. RegionSlot spreads its tiles over slots and simulates each slot's team
 * over a number of generations, and Encounter wraps one sub-region and slot pair. Each lazy cache
 * is filled on first use and nothing here resets it, so later changes in the stores it reads are
 * not picked up.
 */
package app.cards;

import app.core.BaitManager;
import app.core.GridMath;
import app.core.SpeciesData;
import app.bait.BaitStore;
import app.bait.ProgressStore;

import android.util.SparseIntArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionMap {
    // 3x3 sub-region grid. Each index holds a RegionSlot for that sub-region, or null if not yet created.
    private RegionSlot[]  slots     = new RegionSlot[9];
    // Last column of the first column band.
    public int            xSplitA;
    // Last column of the second column band.
    public int            xSplitB;
    // Last row of the first row band.
    public int            ySplitA;
    // Last row of the second row band.
    public int            ySplitB;
    // Built only when requested in the constructor.
    public SlotBank       labelSource;
    // Center geolocation and surrounding zone parameters (mirrors GridCell fields).
    public GeoLocation    center;
    /**
     * Column and row of this cell's own tile within the tile grid; getNeighborTile indexes
     * tiles[row][col] with them and getSlotIndices receives them as cell-grid coordinates.
     */
    public int            col;
    public int            row;
    /**
     * Highest column and row index, so the grid is (maxCol + 1) by (maxRow + 1) tiles.
     */
    public int            maxCol;
    public int            maxRow;

    /**
     * Tile grid indexed [row][col], null until getTiles, getNeighborTile, getInRangeCount or a
     * RegionSlot first needs it.
     */
    private GeoLocation[][]       tiles       = null;
    /**
     * Per-tile result of BaitStore.hasFamily, built only by a validating fill or by recountValid.
     */
    private boolean[][]           tileValid   = null;
    /**
     * -1 marks the count as not yet computed.
     */
    private int          inRangeCount = -1;
    private String       cacheKey     = null;
    /**
     * -1 marks the value as not yet computed.
     */
    private int          pointCount   = -1;

    // Lazily built regions for the surrounding cells, indexed like sourceCells.
    public RegionMap[][]          neighbors = new RegionMap[7][7];

    /**
     * Cells around this one, passed to the constructor; getSubRegion reads it, so it needs a
     * non-null value there, while regions built by getSubRegion get null.
     */
    public GridCell[][]   sourceCells = null;

    // Derive all display values from the GridCell and optionally build its label source.
    public RegionMap(GridCell cell, GridCell[][] neighbors, boolean preGenerate)
    {
        // Copies the cell's geometry; the GridCell itself is not kept, only the neighbor array.
        center       = cell.center;
        col          = cell.col;
        row          = cell.row;
        maxCol       = cell.maxCol;
        maxRow       = cell.maxRow;

        sourceCells  = neighbors;

        // Splits the columns into three bands whose widths differ by at most one: a remainder of 2
        // widens the first and last bands, a remainder of 1 widens the middle one. Example: maxCol
        // = 9 gives 10 columns, base 3, remainder 1, so boundary0 = 3, boundary1 = 7 and the bands
        // are columns 0-2, 3-6 and 7-9; with 11 columns they are 0-3, 4-6 and 7-10.
        int totalCols   = maxCol + 1;
        int baseCols    = totalCols / 3;
        int remCols     = totalCols % 3;
        int boundary0   = baseCols + (remCols == 2 ? 1 : 0);
        int boundary1   = boundary0 + baseCols + (remCols == 1 ? 1 : 0);
        // Stored as the last index of each band, so regionOf compares with <=; RegionSlot
        // recomputes the same band widths and must stay in step with these values.
        xSplitA         = boundary0 - 1;
        xSplitB         = boundary1 - 1;

        // Rows use the same three-band rule as the columns.
        int totalRows   = maxRow + 1;
        int baseRows    = totalRows / 3;
        int remRows     = totalRows % 3;
        int rowB0       = baseRows + (remRows == 2 ? 1 : 0);
        int rowB1       = rowB0 + baseRows + (remRows == 1 ? 1 : 0);
        ySplitA         = rowB0 - 1;
        ySplitB         = rowB1 - 1;

        // Seeded from the center with salt 0, the same inputs computeKey uses; without preGenerate
        // labelSource stays null.
        if(preGenerate) labelSource = BaitManager.generateSpeciesTable(GridMath.seedFor(center.latitude, center.longitude, center.direction, 0));
    }

    /**
     * Places the center at the grid corner chosen by direction: [0][0] for 1, [0][maxCol] for 2,
     * [maxRow][maxCol] for 3 and [maxRow][0] for 4, with every other tile offset from it by whole
     * row and column steps. With validate set it also records BaitStore.hasFamily for each tile
     * and counts the true results.
     */
    private void fillTiles(boolean validate) {
        int rows = maxRow + 1;
        int cols = maxCol + 1;
        tiles    = new GeoLocation[rows][];
        if(validate) {
            tileValid    = new boolean[rows][];
            inRangeCount = 0;
        }
        // The row step is a fixed number of degrees; the column step comes from
        // GridMath.lookupFactor at the center latitude, and every row uses that same column step.
        final BigDecimal rowStep = GridMath.unitDegrees;
        final BigDecimal colStep = GridMath.lookupFactor(center.latitude);
        for (int r = 0; r < rows; r++) {
            tiles[r] = new GeoLocation[cols];
            if(validate) tileValid[r] = new boolean[cols];
            for (int c = 0; c < cols; c++) {
                // Direction 1 grows latitude with r and longitude with c from the center. Example:
                // r = 2, c = 3 gives latitude center + 2 rowStep and longitude center + 3 colStep.
                if (center.direction == 1) {
                    tiles[r][c] = new GeoLocation(center.latitude.add(new BigDecimal(r).multiply(rowStep)),
                                                  center.longitude.add(new BigDecimal(c).multiply(colStep)),
                                                  center.direction);
                } else if (center.direction == 2) {
                    // Direction 2 counts longitude back from the last column, so c = maxCol sits
                    // at the center longitude.
                    tiles[r][c] = new GeoLocation(center.latitude.add(new BigDecimal(r).multiply(rowStep)),
                                                  center.longitude.subtract(new BigDecimal((maxCol - c)).multiply(colStep)),
                                                  center.direction);
                } else if (center.direction == 3) {
                    // Direction 3 counts both axes back from the last row and column, so the
                    // center is the [maxRow][maxCol] entry.
                    tiles[r][c] = new GeoLocation(center.latitude.subtract(new BigDecimal((maxRow - r)).multiply(rowStep)),
                                                  center.longitude.subtract(new BigDecimal((maxCol - c)).multiply(colStep)),
                                                  center.direction);
                } else if (center.direction == 4) {
                    // Direction 4 counts latitude back from the last row and longitude forward
                    // from column 0; a direction outside 1-4 leaves the entry null.
                    tiles[r][c] = new GeoLocation(center.latitude.subtract(new BigDecimal((maxRow - r)).multiply(rowStep)),
                                                  center.longitude.add(new BigDecimal(c).multiply(colStep)),
                                                  center.direction);
                }
                if(validate) {
                    boolean valid = BaitStore.hasFamily(tiles[r][c]);
                    if (valid) inRangeCount++;
                    tileValid[r][c] = valid;
                }
            }
        }
    }

    /**
     * Rebuilds only the validity flags and count over an existing grid that was filled without
     * validation; row lengths come from tiles, so both arrays keep the same shape.
     */
    private void recountValid() {
        tileValid = new boolean[tiles.length][];
        inRangeCount = 0;
        for (int r = 0; r < tileValid.length; r++) {
            int cols = tiles[r].length;
            tileValid[r] = new boolean[cols];
            for (int c = 0; c < cols; c++) {
                boolean valid = BaitStore.hasFamily(tiles[r][c]);
                if (valid) inRangeCount++;
                tileValid[r][c] = valid;
            }
        }
    }

    // Returns which of the 9 sub-regions contains this cell's column and row.
    public int getTypeIndex() {
        // Uses this cell's own column and row against the splits; regionOf defines the numbering.
        return regionOf(col, row);
    }

    // Maps a global (col, row) to a sub-region index 0-8 using the current split values.
    public int regionOf(int col, int row) {
        // Returns -1 only when both coordinates are negative; a single negative coordinate falls
        // into the first band.
        if(col < 0 && row < 0) return -1;

        // Bands are numbered 1-3 from the low-index side using the inclusive split values.
        int          colBand  = col <= xSplitA ? 1 : (col <= xSplitB ? 2 : 3);
        int          rowBand  = row <= ySplitA ? 1 : (row <= ySplitB ? 2 : 3);

        // Sub-region numbers are not row-major: the first row band maps to 5, 6, 7, the middle
        // band to 3, 8, 4 and the last to 0, 1, 2, so 8 is the center and 5, 7, 0, 2 are the
        // corners. RegionSlot's constructor decodes the same numbering. Example: with splits 2 and
        // 6 on both axes, column 4 and row 8 fall in column band 2 and row band 3, giving 1.
        if(colBand == 1) return rowBand == 1 ? 5 : (rowBand == 2 ? 3 : 0);
        if(colBand == 2) return rowBand == 1 ? 6 : (rowBand == 2 ? 8 : 1);
                         return rowBand == 1 ? 7 : (rowBand == 2 ? 4 : 2);
    }

    // Picks two different slot indices of this cell's tile, seeded by the given ids and variant
    // so the same input always gives the same pair.
    public int[] pickPair(int[] idList, int variant) {
        // Reads the six slot ids that took this cell's tile from the six pools of its sub-region,
        // building that sub-region's index if needed.
        int[]             typeSlots = getSlot(getTypeIndex()).getSlotIndices(row, col);

        // The three ids are multiplied in int arithmetic, which wraps on overflow but still gives
        // the same seed for the same input; that generator's first draw, plus 1, seeds the one
        // used for the picks. idList needs at least three entries.
        long              seed = new Random(idList[0] * idList[1] * idList[2] * 100 + variant).nextInt(Integer.MAX_VALUE) + 1L;
        Random            rng  = new Random(seed);

        // The first element is drawn once and the loop redraws only the second until it differs,
        // so the six entries must hold at least two distinct ids.
        int first = typeSlots[rng.nextInt(typeSlots.length)];
        int[] pair;
        do {
            pair = new int[]{first, typeSlots[rng.nextInt(typeSlots.length)]};
        } while(pair[0] == pair[1]);

        return pair;
    }

    // Builds the tile grid on first use.
    public GeoLocation[][] getTiles() {
        // Tiles built here skip validation; getInRangeCount later fills the flags with
        // recountValid.
        if(tiles == null) fillTiles(false);
        return tiles;
    }

    public String getCacheKey() {
        // Cached after the first call, so the name is generated once per instance.
        if(cacheKey == null) computeKey();
        return cacheKey;
    }

    // Generate random but deterministic name based on lat/lon of center point
    private void computeKey() {
        cacheKey = RegionNameGenerator.generateName(GridMath.seedFor(center.latitude, center.longitude, center.direction, 0L));
    }

    // 0 = next row | 1 = next column | 2 = previous row | 3 = previous column
    public GeoLocation getNeighborTile(int dir) {
        // Builds the grid without validation if needed. Returns null at the grid edge in the
        // requested direction or for a dir outside 0-3.
        if(tiles == null) fillTiles(false);

        if(dir == 0) return (row == maxRow ? null : tiles[row + 1][col]);
        if(dir == 1) return (col == maxCol ? null : tiles[row][col + 1]);
        if(dir == 2) return (row == 0 ? null : tiles[row - 1][col]);
        if(dir == 3) return (col == 0 ? null : tiles[row][col - 1]);
        return null;
    }

    /**
     * Builds the RegionMap for sourceCells[x][y] on first request, with a label source and no
     * neighbor array of its own; a null source cell leaves the entry null, and it is looked up
     * again on the next call. x and y must lie within both the 7x7 cache and sourceCells.
     */
    public RegionMap getSubRegion(int x, int y) {
        if(neighbors[x][y] == null) {
            GridCell chosen = sourceCells[x][y];
            if(chosen != null) neighbors[x][y] = new RegionMap(chosen, null, true);
        }
        return neighbors[x][y];
    }

    // Four corner points of the cell, ordered according to the cell's direction.
    public GeoLocation[] getCornerTiles() {
        // Spans cover maxRow + 1 rows and maxCol + 1 columns, one full step past the last tile
        // position, so the corners enclose the whole last row and column of tiles.
        final BigDecimal rowStep = GridMath.unitDegrees;
        final BigDecimal colStep = GridMath.lookupFactor(center.latitude);

        final BigDecimal rowSpan = new BigDecimal(maxRow + 1).multiply(rowStep);
        final BigDecimal colSpan = new BigDecimal(maxCol + 1).multiply(colStep);
        // For every direction the order is higher latitude with lower longitude, higher with
        // higher, lower with higher, then lower with lower, and the center takes the place of the
        // corner it occupies; other directions return null.
        return switch(center.direction) {
            case 1 -> new GeoLocation[]{
                          new GeoLocation(center.latitude.add(rowSpan),         center.longitude,                  center.direction),
                          new GeoLocation(center.latitude.add(rowSpan),         center.longitude.add(colSpan),     center.direction),
                          new GeoLocation(center.latitude,                      center.longitude.add(colSpan),     center.direction),
                                      center
            };
            case 2 -> new GeoLocation[]{
                          new GeoLocation(center.latitude.add(rowSpan),         center.longitude.subtract(colSpan), center.direction),
                          new GeoLocation(center.latitude.add(rowSpan),         center.longitude,                  center.direction),
                                      center,
                          new GeoLocation(center.latitude,                      center.longitude.subtract(colSpan), center.direction)
            };
            case 3 -> new GeoLocation[]{
                          new GeoLocation(center.latitude,                      center.longitude.subtract(colSpan), center.direction),
                                      center,
                          new GeoLocation(center.latitude.subtract(rowSpan),    center.longitude,                  center.direction),
                          new GeoLocation(center.latitude.subtract(rowSpan),    center.longitude.subtract(colSpan), center.direction)
            };
            case 4 -> new GeoLocation[]{
                                      center,
                          new GeoLocation(center.latitude,                      center.longitude.add(colSpan),     center.direction),
                          new GeoLocation(center.latitude.subtract(rowSpan),    center.longitude.add(colSpan),     center.direction),
                          new GeoLocation(center.latitude.subtract(rowSpan),    center.longitude,                  center.direction)
            };
            default -> null;
        };
    }

    // Count every tile that has a bait family. Computed lazily on first call.
    public int getInRangeCount() {
        // An unbuilt grid is filled with validation in one pass; a grid already built without it
        // gets its flags counted over the existing tiles. The count is not refreshed after that.
        if(tiles == null) fillTiles(true);
        else if(tileValid == null) recountValid();
        return inRangeCount;
    }

    // Triangular count for the cell's (col, row) position, clipped at the grid edges; computed lazily.
    public int getPointCount() {
        if(pointCount < 0) computePointCount();
        return pointCount;
    }

    /**
     * Counts tiles, not geographic area: maxCol 9 and maxRow 11 give 12 * 10 = 120.
     */
    public int getArea() {
        return (maxRow + 1) * (maxCol + 1);
    }

    /**
     * Sum of the integers a through b; it yields 0 when b = a - 1. Example: rangeSum(3, 5) = 8 * 3
     * / 2 = 12.
     */
    private static int rangeSum(int a, int b) {
        return (a + b) * (b - a + 1) / 2;
    }

    /**
     * Adds 1 through col + 1 and col + 1 through col + row, then removes the triangles that fall
     * past maxRow and maxCol + 1. Example: col 2, row 3 gives 6 + 12 = 18; with maxRow 4 and
     * maxCol 3, col + row = 5 exceeds both limits, each cut removes rangeSum(1, 1) = 1, leaving
     * 16. Row 0 makes the second term 0.
     */
    private void computePointCount() {
        int total = rangeSum(1, col + 1)
                  + rangeSum(col + 1, col + row);
        if(col + row > maxRow) total -= rangeSum(1, col + row - maxRow);
        if(col + row > maxCol + 1) total -= rangeSum(1, col + row - maxCol - 1);
        pointCount = total;
    }

    /**
     * rowID is used as the sub-region index and colID as the slot id within it, as the Encounter
     * constructor shows.
     */
    public Encounter newEncounter(int rowID, int colID) { return new Encounter(rowID, colID); }

    /**
     * Counts team type values across slots. The cell's own sub-region is counted without the six
     * slots tied to this cell's tile; with directOnly false, every slot of the other eight
     * sub-regions is added. Each sub-region index also serves as the progress key passed to
     * ProgressStore.
     */
    public SparseIntArray countSpecies(boolean directOnly) {
        int               mainType  = getTypeIndex();
        int[]             mainSlots = getSlot(mainType).getSlotIndices(row, col);
        SparseIntArray    result    = getSlot(mainType).countTypes(mainType, mainSlots);

        // Also include the other sub-regions if requested.
        if(!directOnly) for (int t = 0; t < 9; t++) {
            if (t == mainType) continue;
            SparseIntArray counts = getSlot(t).countTypes(t, null);
            for (int i = 0; i < counts.size(); i++) {
                // Merges by adding to any count already present for the same type value.
                int key = counts.keyAt(i), val = counts.get(key);
                result.put(key, result.get(key, 0) + val);
            }
        }
        return result;
    }

    /**
     * Creates each RegionSlot on first request and reuses it afterwards; regionIndex must be 0-8.
     */
    public RegionSlot getSlot(int regionIndex) {
        if(slots[regionIndex] == null) slots[regionIndex] = new RegionSlot(regionIndex);
        return slots[regionIndex];
    }

    // Picks up to 3 samples with probability scaled by the available spawn points.
    // If hideDistributed is true only the cell's own sub-region is sampled.
    public int[][] pickSamples(int variant, long seed, boolean hideDistributed) {
        // Returns up to three entries of {sub-region, slot id, 0}; entries stay null once no
        // candidates are left. Picks are weighted by how many matching slots each sub-region has
        // and are removed as they are taken, so no slot repeats.
        int                 regionIdx = getTypeIndex();
        int[]               mainSlot  = getSlot(regionIdx).getSlotIndices(row, col);

        // Lists stay null for sub-regions hidden by hideDistributed; their count of 0 keeps them
        // from being chosen.
        List<Integer>[]     validSlots = new ArrayList[9];
        int[]               regionText = new int[9];
        int                 totalPoints = 0;

        // Build up the lists of matching spawn points per sub-region.
        for(int i = 0; i < 9; i++) {
            if(hideDistributed && i != regionIdx) {
                regionText[i] = 0;
            } else {
                // slotsForType generates the team of every slot in the sub-region, so this loop
                // can be costly.
                validSlots[i] = getSlot(i).slotsForType(variant, i);
                // Skip the slots of this cell's own tile.
                if(i == regionIdx) {
                    for(int j = 0; j < mainSlot.length; j++) {
                        // indexOf finds the slot id by value and remove(int) then deletes it by
                        // position; a repeated id in mainSlot finds nothing the second time.
                        int mainIndex = validSlots[i].indexOf(mainSlot[j]);
                        if(mainIndex >= 0) validSlots[i].remove(mainIndex);
                    }
                }
                regionText[i] = validSlots[i].size();
            }
            totalPoints += regionText[i];
        }

        // Start randomizing.
        Random         rng      = new Random(seed);
        int[][]        result   = new int[3][];
        for(int i = 0; i < 3; i++) {
            if(totalPoints <= 0)   break;
            // The roll indexes the combined list of remaining candidates; the walk subtracts each
            // sub-region's count until the roll falls inside one. Example: counts 2, 0, 3 with
            // roll 3 pass sub-region 0 (roll becomes 1) and the empty sub-region 1, then take
            // position 1 of sub-region 2.
            int roll           = rng.nextInt(totalPoints);
            int region         = 0;
            while(result[i] == null) {
                // A sub-region with zero candidates always passes this test, so empty or hidden
                // ones are stepped over.
                if (regionText[region] <= roll) { roll   -= regionText[region]; }
                else {
                    result[i] = new int[] { region, validSlots[region].remove(roll), 0 };
                    // Both counters shrink so later rolls stay within the remaining candidates.
                    regionText[region]--;
                    totalPoints--;
                }
                region++;
            }
        }
        return result;
    }

    // World position and geometry data for one sub-region.
    public class RegionSlot {
        // Anchor corner, width/height in points, and grid bounds of this sub-region.
        public GeoLocation  anchor;
        /**
         * Inclusive tile bounds in the cell's grid, not offsets inside this sub-region.
         */
        public int          minCol;
        public int          maxCol;
        public int          minRow;
        public int          maxRow;
        /**
         * Sub-region size in tiles.
         */
        public int          width;
        public int          height;

        // indexGrid[row][col][pool] = slot index that took this tile from that pool.
        private int[][][]       indexGrid = null;
        // slotTiles[slotId][pos] = resolved GeoLocation for that spawn point.
        private GeoLocation[][] slotTiles = null;
        // slotIndex[slotId][pos] = int[]{rowOffset, colOffset} inside this sub-region.
        private int[][][]       slotIndex = null;

        // Calculate grid boundaries and anchor from sub-region type.
        public RegionSlot(int type) {
            // Split the cell's rows and columns into three bands each.
            int cellMaxRow = RegionMap.this.maxRow;
            // Same band widths as the outer constructor: rowBand0 is the first band's height,
            // rowBand1 the middle band's, and the last band runs to cellMaxRow. Types decode as in
            // regionOf: 5, 6, 7 are the first row band, 3, 8, 4 the middle and 0, 1, 2 the last;
            // for columns 0, 3, 5 are the first, 1, 8, 6 the middle and 2, 4, 7 the last. A type
            // outside 0-8 leaves the bounds at 0.
            int rowBand0   = (cellMaxRow + 1) / 3 + ((cellMaxRow + 1) % 3 == 2 ? 1 : 0);
            int rowBand1   = (cellMaxRow + 1) / 3 + ((cellMaxRow + 1) % 3 == 1 ? 1 : 0);
            int cellMaxCol = RegionMap.this.maxCol;
            int colBand0   = (cellMaxCol + 1) / 3 + ((cellMaxCol + 1) % 3 == 2 ? 1 : 0);
            int colBand1   = (cellMaxCol + 1) / 3 + ((cellMaxCol + 1) % 3 == 1 ? 1 : 0);

            // Pick the row band and column band from the type.
            if(type == 5 || type == 6 || type == 7) {
                minRow = 0;
                maxRow = rowBand0 - 1;
            } else if(type == 3 || type == 8 || type == 4) {
                minRow = rowBand0;
                maxRow = rowBand0 + rowBand1 - 1;
            } else if(type == 0 || type == 1 || type == 2) {
                minRow = rowBand0 + rowBand1;
                maxRow = cellMaxRow;
            }
            if(type == 0 || type == 3 || type == 5) {
                minCol = 0;
                maxCol = colBand0 - 1;
            } else if(type == 1 || type == 8 || type == 6) {
                minCol = colBand0;
                maxCol = colBand0 + colBand1 - 1;
            } else if(type == 2 || type == 4 || type == 7) {
                minCol = colBand0 + colBand1;
                maxCol = cellMaxCol;
            }
            // width counts columns and height rows; both are at least 1 when the axis has three or
            // more tiles.
            this.width = (this.maxCol - minCol + 1);
            this.height = (maxRow - minRow + 1);

            // Anchor corner = the tile at the origin-most position of the sub-region, depending on direction.
            GeoLocation[][] tiles = RegionMap.this.getTiles();
            // The anchor is the sub-region tile at the same corner the center occupies in the cell
            // for this direction, which getCorners builds on; a direction outside 1-4 leaves it
            // null.
            if(center.direction == 1) anchor = tiles[minRow][minCol];
            else if(center.direction == 2) anchor = tiles[minRow][maxCol];
            else if(center.direction == 3) anchor = tiles[maxRow][maxCol];
            else if(center.direction == 4) anchor = tiles[maxRow][minCol];
        }

        // Assigns 6 tiles of this sub-region to every slot.
        // Each tile starts in the first pool; every pick moves it to the next pool,
        // so tiles are spread evenly across the slots.
        private void buildIndex() {
            // There are as many slots as tiles and each takes cap = 6 of them, so 6 * count picks
            // are made: pool 0 empties after count picks, then pool 1, and so on, so each tile is
            // taken exactly once from each pool and every indexGrid entry is written once.
            // Example: a 2 by 2 sub-region has 4 tiles and 4 slots; slot 0 takes all 4 tiles from
            // pool 0 and 2 more from pool 1, so it holds two tiles twice.
            int          cap = 6;
            // This local maxCol shadows the field and holds the column count.
            int          maxCol = this.maxCol - this.minCol + 1;
            int          totalRows = this.maxRow - this.minRow + 1;
            int          count = totalRows * maxCol;

            indexGrid      = new int[totalRows][][];
            // Entries are {row, col} offsets inside the sub-region.
            List<Integer[]> unused0 = new ArrayList<>(),
                           unused1 = new ArrayList<>(),
                           unused2 = new ArrayList<>(),
                           unused3 = new ArrayList<>(),
                           unused4 = new ArrayList<>(),
                           unused5 = new ArrayList<>();
            for(int rowID = 0; rowID < indexGrid.length; rowID ++) {
                indexGrid[rowID] = new int[maxCol][];
                for(int colID = 0; colID < indexGrid[rowID].length; colID ++) {
                    indexGrid[rowID][colID] = new int[6];
                    unused0.add(new Integer[]{ rowID, colID });
                }
            }

            // Pre-compute the geographic locations and 2D grid indices for each spawn slot in this sub-region.
            slotTiles      = new GeoLocation[count][];
            slotIndex = new int[count][][];
            GeoLocation[][] cellTiles = RegionMap.this.getTiles();

            // Each slot is seeded by the anchor and its own index.
            for(int slotID = 0; slotID < count; slotID++) {
                slotTiles[slotID]    = new GeoLocation[cap];
                slotIndex[slotID] = new int[cap][];
                // Seeded by the anchor and slot id; generateMonsters seeds its own generator with
                // the same inputs.
                Random rng = GridMath.seedFor(anchor.latitude, anchor.longitude, anchor.direction, slotID);

                for(int order = 0; order < cap; order ++) {
                    List<Integer[]> source = null;
                    int sourceID = 0;
                    // Always draws from the lowest-numbered non-empty pool.
                    if(unused0.size() > 0) { source = unused0; sourceID = 0; }
                    else if(unused1.size() > 0) { source = unused1; sourceID = 1; }
                    else if(unused2.size() > 0) { source = unused2; sourceID = 2; }
                    else if(unused3.size() > 0) { source = unused3; sourceID = 3; }
                    else if(unused4.size() > 0) { source = unused4; sourceID = 4; }
                    else                        { source = unused5; sourceID = 5; }

                    // Get and remove a new point.
                    Integer[] unassigned = source.remove(rng.nextInt(source.size()));

                    // Move the point to the next pool.
                    if(sourceID == 0) unused1.add(unassigned);
                    else if(sourceID == 1) unused2.add(unassigned);
                    else if(sourceID == 2) unused3.add(unassigned);
                    else if(sourceID == 3) unused4.add(unassigned);
                    else if(sourceID == 4) unused5.add(unassigned);

                    // slotTiles keeps cell-grid locations, while slotIndex and indexGrid use
                    // sub-region offsets.
                    slotTiles[slotID][order] = cellTiles[minRow + unassigned[0]][minCol + unassigned[1]];
                    slotIndex[slotID][order] = new int[]{ unassigned[0], unassigned[1] };
                    indexGrid[unassigned[0]][unassigned[1]][sourceID] = slotID;
                }
            }
        }

        // Spawns the initial set of monsters for this region slot from the base level.
        private WildCreature[] spawnMonsters(GeoLocation[] tiles, int base, Random rng) {
            // Each tile's species family comes from the tile's own location seed, not from rng;
            // the level, variant, gender, gene and dual draws come from rng in that order, so
            // adding or reordering a draw changes every later creature in the slot. Any
            // JSONException discards the whole array and returns null.
            WildCreature[] result = new WildCreature[tiles.length];
            try {
                for (int index = 0; index < tiles.length; index++) {
                    // Levels fall in base through base + 9.
                    int level = base + rng.nextInt(10);
                    GeoLocation tile = tiles[index];
                    JSONObject monster = SpeciesData.getMonsterByIndex(SpeciesData.pickMonsterIndex(GridMath.seedFor(tile.latitude, tile.longitude, tile.direction, 0L), true), true);
                    JSONArray levelVariants = monster.getJSONArray("members");
                    JSONArray eligile = new JSONArray();
                    for (int i = 0; i < levelVariants.length(); i++) {
                        JSONObject variant = levelVariants.getJSONObject(i);
                        int[] range = SpeciesData.getLevelRange(variant);
                        // Keeps only members whose inclusive level range contains the rolled
                        // level.
                        if (level >= range[0] && level <= range[1]) eligile.put(variant);
                    }
                    JSONObject chosen = eligile.getJSONObject(rng.nextInt(eligile.length()));
                    JSONObject baseSpecies = SpeciesData.getMonster(chosen.getString("id"));
                    // genders holds two percentages; without them both are 0 and the roll always
                    // yields gender 2.
                    JSONArray genders = baseSpecies.has("genders") ? baseSpecies.getJSONArray("genders") : new JSONArray().put(0.0).put(0.0);
                    double roll = rng.nextDouble();
                    // Example: genders 25 and 50 give 0 for rolls below 0.25, 1 below 0.75 and 2
                    // otherwise.
                    int gender = (roll < genders.getDouble(0) / 100) ? 0 :
                            (roll < (genders.getDouble(0) + genders.getDouble(1)) / 100) ? 1 : 2;
                    int gene = 0;
                    if (baseSpecies.has("genes")) {
                        // A family gene overrides the species genes and consumes no draw.
                        if (monster.has("familyGene")) {
                            gene = monster.getInt("familyGene");
                        } else {
                            JSONArray genes = baseSpecies.getJSONArray("genes");
                            // Gene weights are cumulative percentages; if the roll passes their
                            // total the gene stays -1.
                            double genRoll = rng.nextDouble(), chance = 0;
                            gene = -1;
                            for (int i = 0; i < genes.length() && gene < 0; i++) {
                                chance += genes.getDouble(i);
                                if (genRoll < chance / 100)
                                    gene = i;
                            }
                        }
                    }
                    // The second condition is evaluated, and rng drawn, only when versionStart
                    // exceeds 1.
                    boolean dual = SpeciesData.versionStart > 1 && rng.nextDouble() < SpeciesData.secondaryChance.doubleValue();
                    result[index] = new WildCreature(chosen.getString("id"), level, 0, gender, gene, null, dual);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return result;
        }

        // Iteratively evolves and increments levels for the monster set over the given number of generations.
        private WildCreature[] simulateGenerations(GeoLocation[] indices, int base, Random rng, int generations)
        {
            // Each generation raises base by 1 to 5, up to 91, then levels and possibly evolves
            // every creature and reshuffles the team; zero generations return the spawned team as
            // is.
            WildCreature[] monsters = spawnMonsters(indices, base, rng);
            for (int gen = 0; gen < generations; gen++) {
                // Because applyEvolution's upper bound is base + 9, this cap keeps levels at or
                // below 100.
                if(base < 91) base = Math.min(91, base + rng.nextInt(5) + 1);

                for (int i = 0; i < monsters.length; i ++) {
                    WildCreature creature = monsters[i];
                    monsters[i] = applyEvolution(creature, base, rng);
                }
                monsters = shuffleMonsters(monsters, rng);
            }
            return monsters;
        }

        // Increments the creature's level (if below 100) and may evolve it into a random matching form or give it an item.
        private WildCreature applyEvolution(WildCreature m, int base, Random rng) {
            // Mutates m in place and returns it.
            int newLevel = m.getLevel();
            if(newLevel < 100) {
                // Takes the larger of one level up and the new base, then adds a random extra up
                // to min(old level + 5, base + 9). Example: level 30 with base 28 gives newLevel
                // 31 and an upper bound of 35, so the result is 31-35. Within simulateGenerations
                // a level is at least the previous base and base rises by at most 5, so the bound
                // passed to nextInt stays at least 1.
                newLevel = Math.max(newLevel + 1, base);
                m.setLevel(newLevel + rng.nextInt(Math.min(m.getLevel() + 5, base + 9) - newLevel + 1));
            }
            try {
                JSONObject species = SpeciesData.getMonster(m.getSpeciesId());
                JSONArray evolutions = SpeciesData.expandConditions(species.optJSONArray("evolutions"));
                JSONArray matches = null;
                for (int i = 0; i < evolutions.length(); i++) {
                    JSONObject e = evolutions.getJSONObject(i);
                    JSONObject c = e.getJSONObject("conditions");
                    boolean ok = true;
                    // Level, gender and gene conditions must all hold; other condition keys are
                    // ignored here.
                    if (c.has("level") && m.getLevel() < c.getInt("level")) ok = false;
                    if (c.has("gender") && m.getGender() != c.getInt("gender")) ok = false;
                    if (c.has("gene") && m.getGene() != c.getInt("gene")) ok = false;
                    if (ok) {
                        if (matches == null) matches = new JSONArray();
                        matches.put(e);
                    }
                }
                // A species with evolutions but no match returns without any item roll.
                if (evolutions.length() > 0) {
                    if (matches == null || matches.length() <= 0)
                        return m;
                    JSONObject result = matches.getJSONObject(rng.nextInt(matches.length()));
                    // Item-based evolutions happen with a 1 in 4 chance, all others with 3 in 4.
                    if (result.getJSONObject("conditions").has("item") ? rng.nextInt(4) == 0 : rng.nextInt(4) > 0) {
                        String id = result.getString("id");
                        int newGene;
                        // Without a fixed gene the current one is kept when the new species has
                        // enough genes, otherwise reduced modulo their count: gene 3 into a
                        // species with 2 genes becomes 1.
                        if (result.has("gene")) newGene = result.getInt("gene");
                        else {
                            JSONObject newSpecies = SpeciesData.getMonster(id);
                            int total = newSpecies.has("genes") ? newSpecies.getJSONArray("genes").length() : 1;
                            newGene = m.getGene() < total ? m.getGene() : m.getGene() % total;
                        }
                        m.setSpecies(id);
                        m.setGene(newGene);
                    }
                } else if (m.getItem() == null) {
                    // Reached only for species with no evolutions while no item is held; one
                    // item-condition form is chosen and its item is given with a 1 in 8 chance. A
                    // missing forms array throws and is caught below.
                    JSONArray forms = species.getJSONArray("forms");
                    JSONArray itemForms = null;
                    for (int i = 0; i < forms.length(); i++) {
                        JSONObject form = forms.getJSONObject(i);
                        if (form.has("conditions") && ((JSONObject) SpeciesData.toObjectList(form.get("conditions")).get(0)).has("item")) {
                            if (itemForms == null) itemForms = new JSONArray();
                            itemForms.put(form);
                        }
                    }
                    if (itemForms != null && itemForms.length() > 0) {
                        JSONObject chosen = itemForms.getJSONObject(rng.nextInt(itemForms.length()));
                        String item = ((JSONObject) SpeciesData.toObjectList(chosen.get("conditions")).get(0)).getString("item");
                        if (rng.nextInt(8) == 0) m.setItem(item);
                    }
                }
            } catch (JSONException e) {
                // On a JSON error the level change above is kept and m is returned.
                e.printStackTrace();
            }
            return m;
        }

        // Fisher-Yates shuffle using the provided rng.
        private WildCreature[] shuffleMonsters(WildCreature[] list, Random rng) {
            // Shuffles in place and returns the same array; it draws from rng once per element
            // after the first, which shifts the draws of later generations.
            for (int i = list.length - 1; i > 0; i--) {
                int j = rng.nextInt(i + 1);
                WildCreature temp = list[j];
                list[j] = list[i];
                list[i] = temp;
            }
            return list;
        }

        // Return the slot indices assigned to the tile at the given row and column.
        public int[] getSlotIndices(int row, int col) {
            // row and col are cell-grid coordinates and must fall within this sub-region; the
            // returned array has one slot id per pool.
            if(indexGrid == null) buildIndex();
            return indexGrid[row - minRow][col - minCol];
        }

        // Return the slots within this sub-region whose team type equals the given type.
        protected List<Integer> slotsForType(int type, int regionID) {
            // Slot ids run from 0 to width * height - 1. Each slot's team is regenerated with the
            // enhancement stored for regionID and that slot, and kept when its averageLevel value
            // equals type.
            int          maxCol = (this.maxCol - this.minCol + 1);
            int          totalRows = (maxRow - this.minRow + 1);
            int          count = totalRows * maxCol;
            List<Integer> list = new ArrayList<>();
            for(int slotID = 0; slotID < count; slotID++) {
                WildCreature[] monsters = generateMonsters(slotID, ProgressStore.getEnhancement(center, regionID, slotID));
                if(TeamViews.averageLevel(monsters, true) == type) list.add(slotID);
            }
            return list;
        }

        // Generates the team for a slot, seeded by the anchor and slot, evolved over the given number of generations.
        public WildCreature[] generateMonsters(int slotId, int enhance) {
            // Builds the index first, since slotTiles supplies the tiles the team spawns on.
            if(slotTiles == null) buildIndex();
            int initLevel;
            Random rng = GridMath.seedFor(anchor.latitude, anchor.longitude, anchor.direction, slotId);
            // The starting base level is 1-41 and is drawn from the same generator that then
            // drives the whole simulation.
            initLevel = rng.nextInt(41) + 1;

            // enhance is the number of generations simulated.
            return simulateGenerations(slotTiles[slotId], initLevel, rng, enhance);
        }

        // Count how many slots in this sub-region produce each team type, skipping skipSlots.
        protected SparseIntArray countTypes(int mainType, int[] skipSlots) {
            // mainType is both the region key for ProgressStore and the sub-region being counted;
            // skipSlots is scanned linearly for each slot, and negative type values are not
            // counted.
            int          maxCol  = (this.maxCol - this.minCol + 1);
            int          totalRows = (maxRow - this.minRow + 1);
            int          total   = totalRows * maxCol;
            SparseIntArray result = new SparseIntArray();
            for(int s = 0; s < total; s++) {
                boolean skip = false;
                if(skipSlots != null) for (int k : skipSlots) if (s == k) { skip = true; break; }
                if(skip) continue;
                int       avg      = TeamViews.averageLevel(generateMonsters(s, ProgressStore.getEnhancement(center, mainType, s)), true);
                if(avg >= 0) result.put(avg, result.get(avg, 0) + 1);
            }
            return result;
        }

        // Four corner points of the sub-region, ordered according to the anchor's direction.
        public GeoLocation[] getCorners() {
            // Same corner layout as getCornerTiles, built from the anchor and this sub-region's
            // size, with the column step taken at the anchor latitude.
            final BigDecimal rowStep = GridMath.unitDegrees;
            final BigDecimal colStep = GridMath.lookupFactor(anchor.latitude);

            final BigDecimal rowSpan = new BigDecimal(maxRow - minRow + 1).multiply(rowStep);
            final BigDecimal colSpan = new BigDecimal(maxCol - this.minCol + 1).multiply(colStep);
            return switch(anchor.direction) {
                case 1 -> new GeoLocation[]{
                                       new GeoLocation(anchor.latitude.add(rowSpan),         anchor.longitude,                  anchor.direction),
                                       new GeoLocation(anchor.latitude.add(rowSpan),         anchor.longitude.add(colSpan),     anchor.direction),
                                       new GeoLocation(anchor.latitude,                      anchor.longitude.add(colSpan),     anchor.direction),
                                               anchor
                };
                case 2 -> new GeoLocation[]{
                                       new GeoLocation(anchor.latitude.add(rowSpan),         anchor.longitude.subtract(colSpan), anchor.direction),
                                       new GeoLocation(anchor.latitude.add(rowSpan),         anchor.longitude,                  anchor.direction),
                                               anchor,
                                       new GeoLocation(anchor.latitude,                      anchor.longitude.subtract(colSpan), anchor.direction)
                };
                case 3 -> new GeoLocation[]{
                                       new GeoLocation(anchor.latitude,                      anchor.longitude.subtract(colSpan), anchor.direction),
                                               anchor,
                                       new GeoLocation(anchor.latitude.subtract(rowSpan),    anchor.longitude,                  anchor.direction),
                                       new GeoLocation(anchor.latitude.subtract(rowSpan),    anchor.longitude.subtract(colSpan), anchor.direction)
                };
                case 4 -> new GeoLocation[]{
                                               anchor,
                                       new GeoLocation(anchor.latitude,                      anchor.longitude.add(colSpan),     anchor.direction),
                                       new GeoLocation(anchor.latitude.subtract(rowSpan),    anchor.longitude.add(colSpan),     anchor.direction),
                                       new GeoLocation(anchor.latitude.subtract(rowSpan),    anchor.longitude,                  anchor.direction)
                };
                default -> null;
            };
        }
    }

    // Name, appearance and team of one spawn.
    public class Encounter {
        /**
         * Sub-region index and slot id of this spawn.
         */
        public int          slotRow;
        public int          slotCol;
        /**
         * Enhancement stored for this sub-region and slot; it is also the generation count used
         * for the team.
         */
        public int          level;
        public String       speciesKey;
        public boolean      female;
        /**
         * Team generated at the full level during construction.
         */
        public WildCreature[] monsters;
        public SpeciesData.AppearanceOverride stats;
        /**
         * -1 means not yet computed, so a negative averageLevel result is recomputed on every
         * getHash call.
         */
        private int cachedHash = -1;
        private WildCreature[] cachedMonsters = null;

        public Encounter(int spawnRow, int spawnCol) {
            slotRow = spawnRow;
            slotCol = spawnCol;
            // Seeded by the center and spawnRow * 1000 + spawnCol, for example 3012 for row 3 and
            // slot 12; name loading and appearance draw from the same rng in that order.
            SeededRandom rng = GridMath.seedFor(center.latitude, center.longitude, center.direction, spawnRow * 1000 + spawnCol);
            // trainerInfo[0] becomes speciesKey, and a trainerInfo[1] equal to f, ignoring case,
            // marks female.
            String[] trainerInfo = TrainerNameLoader.loadTrainerName(rng, spawnCol);
            speciesKey = trainerInfo[0];
            female = trainerInfo[1].equalsIgnoreCase("f");
            level = ProgressStore.getEnhancement(center, spawnRow, spawnCol);
            // spawnRow must be a sub-region index 0-8 for getSlot.
            monsters = getSlot(spawnRow).generateMonsters(spawnCol, level);
            stats = SpeciesData.pickTrainerAppearance(rng, female, TeamViews.averageLevel(monsters, false), TeamViews.countByKey(monsters));
        }

        private boolean canEvolve(WildCreature monster) {
            // Below level 100 a creature always counts as able to change, since further
            // generations still raise its level.
            if (monster.getLevel() < 100) return true;
            try {
                JSONObject species = SpeciesData.getMonster(monster.getSpeciesId());
                JSONArray evolutions = SpeciesData.expandConditions(species.optJSONArray("evolutions"));
                boolean canEvolve = false;
                for (int i = 0; !canEvolve && i < evolutions.length(); i++) {
                    JSONObject e = evolutions.getJSONObject(i);
                    JSONObject c = e.getJSONObject("conditions");
                    // Entries with a fixed gene are skipped and level conditions ignored; only
                    // gender and gene conditions are checked.
                    if (!e.has("gene") &&
                            (!c.has("gender") || monster.getGender() == c.getInt("gender")) &&
                            (!c.has("gene") || monster.getGene() == c.getInt("gene")))
                        canEvolve = true;
                }
                if (canEvolve) return true;
                // Otherwise an item-condition form counts only while the creature holds no item.
                JSONArray forms = species.getJSONArray("forms");
                boolean hasItemCond = false;
                for (int i = 0; !hasItemCond && i < forms.length(); i++) {
                    JSONObject form = forms.getJSONObject(i);
                    if (form.has("conditions") && ((JSONObject) SpeciesData.toObjectList(form.get("conditions")).get(0)).has("item") && monster.getItem() == null)
                        hasItemCond = true;
                }
                return hasItemCond;
            } catch (JSONException e) {
                // A JSON error counts as unable to evolve.
                e.printStackTrace();
                return false;
            }
        }

        // Raises the level until no team member can still evolve, stopping at 100.
        public int computeLevelFloor() {
            // Each step regenerates the whole team with one more generation and rechecks it, so
            // the cost grows with the steps taken. Example: starting at 10, if the first team with
            // no member able to evolve is the one for 12, the result is 12; the loop also stops at
            // 100.
            int level = this.level;
            WildCreature[] team = monsters;
            boolean canEvolve;
            do {
                canEvolve = false;
                for (WildCreature m : team)
                    if (canEvolve(m)) canEvolve = true;
                if (canEvolve) {
                    level++;
                    team = getSlot(slotRow).generateMonsters(slotCol, level);
                }
            } while (canEvolve && level < 100);
            return level;
        }

        // Team generated one level below this encounter's level, cached.
        public WildCreature[] getMonsters() {
            // Uses one generation fewer than level, but not below 0, and is cached separately from
            // the monsters field.
            if(cachedMonsters == null) cachedMonsters = getSlot(slotRow).generateMonsters(slotCol, (level > 0 ? level - 1 : level));
            return cachedMonsters;
        }

        // Team type value, computed on first use.
        public int getHash() {
            if(cachedHash < 0) cachedHash = TeamViews.averageLevel(monsters, true);
            return cachedHash;
        }
    }
}
