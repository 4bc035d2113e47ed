// Stand-in for the grid pager view of com.lucabl.gridviewpager, which no registry serves; written from
// its callers. A grid of pages made on demand by a page factory, one page filling the view at a time;
// a swipe left, right, up or down selects the neighbouring page.
package com.lucabl.gridviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class GridViewPager extends ViewGroup {

    public interface PageFactory {
        View createPage(int x, int y, GridViewPager grid);
    }

    public interface OnPageCreatedListener {
        void onPageCreated(int x, int y, GridViewPager grid);
    }

    public interface OnPageSelectedListener {
        void onPageSelected(int x, int y, GridViewPager grid);
    }

    private View[][] pagesGrid = new View[0][0];
    private final List<View> pagesList = new ArrayList<>();
    private final int[] selected = new int[2];
    private PageFactory factory;
    private OnPageCreatedListener createdListener;
    private OnPageSelectedListener selectedListener;
    private final int touchSlop;
    private float downX, downY;
    private boolean dragging, horizontal;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Sets up a grid of columns x rows pages, selecting the middle page when centered, else (0, 0).
     * Pages are made after the caller's current work, once the view is attached: the selected page
     * first, then its neighbours, and each again when a swipe reaches it. Pages are views of this
     * view's own context; host is the caller's activity and is not needed for that.
     */
    public void setup(Context host, int columns, int rows, boolean centered, PageFactory factory,
                      OnPageCreatedListener createdListener, OnPageSelectedListener selectedListener) {
        removeAllViews();
        pagesList.clear();
        pagesGrid = new View[rows][columns];
        selected[0] = centered ? columns / 2 : 0;
        selected[1] = centered ? rows / 2 : 0;
        this.factory = factory;
        this.createdListener = createdListener;
        this.selectedListener = selectedListener;
        post(this::createAroundSelection);
    }

    public int[] getSelectedPosition() {
        return new int[]{selected[0], selected[1]};
    }

    /** The page at column x, row y, or null while it is not made or outside the grid. */
    public View getPageAt(int x, int y) {
        if (y < 0 || y >= pagesGrid.length || x < 0 || x >= pagesGrid[y].length)
            return null;
        return pagesGrid[y][x];
    }

    /** Indexed [row][column]; pages not made yet are null. */
    public View[][] getPagesGrid() {
        return pagesGrid;
    }

    /** The pages made so far, in the order they were made. */
    public List<View> getPagesList() {
        return pagesList;
    }

    private void createAroundSelection() {
        int x = selected[0], y = selected[1];
        createPage(x, y);
        createPage(x - 1, y);
        createPage(x + 1, y);
        createPage(x, y - 1);
        createPage(x, y + 1);
    }

    private void createPage(int x, int y) {
        if (factory == null || y < 0 || y >= pagesGrid.length || x < 0 || x >= pagesGrid[y].length || pagesGrid[y][x] != null)
            return;
        View page = factory.createPage(x, y, this);
        pagesGrid[y][x] = page;
        pagesList.add(page);
        addView(page);
        if (createdListener != null)
            createdListener.onPageCreated(x, y, this);
    }

    private void select(int x, int y) {
        boolean changed = x != selected[0] || y != selected[1];
        selected[0] = x;
        selected[1] = y;
        scrollTo(x * getWidth(), y * getHeight());
        createAroundSelection();
        if (changed && selectedListener != null)
            selectedListener.onPageSelected(x, y, this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (View page : pagesList)
            page.measure(childWidth, childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        for (int y = 0; y < pagesGrid.length; y++) {
            for (int x = 0; x < pagesGrid[y].length; x++) {
                if (pagesGrid[y][x] != null)
                    pagesGrid[y][x].layout(x * width, y * height, (x + 1) * width, (y + 1) * height);
            }
        }
        if (!dragging)
            scrollTo(selected[0] * width, selected[1] * height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(event.getX() - downX), dy = Math.abs(event.getY() - downY);
            if (dx > touchSlop || dy > touchSlop) {
                dragging = true;
                horizontal = dx >= dy;
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagesGrid.length == 0)
            return super.onTouchEvent(event);
        float dx = event.getX() - downX, dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onInterceptTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging)
                    onInterceptTouchEvent(event);
                if (dragging) {
                    if (horizontal)
                        scrollTo((int) (selected[0] * getWidth() - dx), selected[1] * getHeight());
                    else
                        scrollTo(selected[0] * getWidth(), (int) (selected[1] * getHeight() - dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int x = selected[0], y = selected[1];
                // A drag over a quarter of the page moves one page against the finger, within the grid.
                if (dragging && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (horizontal && Math.abs(dx) > getWidth() / 4f)
                        x = Math.max(0, Math.min(pagesGrid[y].length - 1, x - (int) Math.signum(dx)));
                    else if (!horizontal && Math.abs(dy) > getHeight() / 4f)
                        y = Math.max(0, Math.min(pagesGrid.length - 1, y - (int) Math.signum(dy)));
                }
                dragging = false;
                select(x, y);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
