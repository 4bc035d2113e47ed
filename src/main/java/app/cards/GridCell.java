package app.cards;

/**
 * A block of the grid: its corner point, the column and row of the current cell inside it
 * (-1 when the cell lies elsewhere) and the last column and row indexes.
 */
public class GridCell {
    public final GeoLocation center;
    public final int col;
    public final int row;
    public final int maxCol;
    public final int maxRow;

    public GridCell(RatingPair corner, int maxCol, int maxRow) {
        this(corner, -1, -1, maxCol, maxRow);
    }

    public GridCell(RatingPair corner, int col, int row, int maxCol, int maxRow) {
        this.center = new GeoLocation(corner.first, corner.second, corner.kind);
        this.col = col;
        this.row = row;
        this.maxCol = maxCol;
        this.maxRow = maxRow;
    }
}
