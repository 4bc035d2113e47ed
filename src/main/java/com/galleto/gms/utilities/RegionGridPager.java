/*
 * Extends a grid pager whose pages are RegionMapView instances, addressed as
 * pagesGrid[row][column]. setRegionData stores the region. applyRegionData and setZoomedRegion
 * then post a pass over the page grid to the UI thread through MainActivity.instance, which gives
 * page (3, 3) the whole region and every other page getSubRegion(x, y). Each pass reads the region
 * field when it runs, not when it was posted.
 */
package com.galleto.gms.utilities;

import app.map.view.RegionMapView;

import app.cards.RegionMap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lucabl.gridviewpager.GridViewPager;
import com.galleto.gms.activities.MainActivity;

public class RegionGridPager extends GridViewPager
{
	RegionMap region = null;
	boolean hasRegion = false;
	public float backgroundAlpha = 1F;

	public RegionGridPager(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
	}

	/**
	 * Does nothing until setRegionData has received a non-null region. It runs on the UI thread
	 * and fills only pages whose isReady() is false, so ready pages keep their content.
	 */
	public void applyRegionData()
	{
		if (hasRegion == true)
		{
			MainActivity.instance.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					View[][] pagesGrid = getPagesGrid();
					// Reads the field only once, because setRegionData may have replaced or
					// cleared it between posting and running.
					final RegionMap currentRegion = region;
					if (currentRegion == null)
						return;

					for (int y = 0; y < pagesGrid.length; y++)
					{
						if (pagesGrid[y] != null)
						{
							for (int x = 0; x < pagesGrid[y].length; x++)
							{
								if(pagesGrid[y][x] != null && ((RegionMapView) pagesGrid[y][x]).isReady() == false)
								{
									// the centre page shows the whole region
									if (y == 3 && x == 3)
										((RegionMapView) pagesGrid[y][x]).setRegion(currentRegion, true);
									else
										((RegionMapView) pagesGrid[y][x]).setRegion(currentRegion.getSubRegion(x, y), true);
								}
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Only a page that exists and reports isReady() refreshes its info panel; in any other case
	 * nothing happens.
	 */
	public void activateSelectedPage()
	{
		int[] selectedPosition = getSelectedPosition();
		RegionMapView regionView = ((RegionMapView) getPageAt(selectedPosition[0], selectedPosition[1]));
		
		if(regionView != null && regionView.isReady())
			regionView.updateInfoPanel();
	}
	
	/**
	 * Stores the alpha and pushes it to every current page. Each page must be a RegionMapView, or
	 * the cast throws ClassCastException.
	 */
	public void setBackgroundAlpha(float alpha)
	{
		backgroundAlpha = alpha;
		
		for(View page : getPagesList())
			((RegionMapView)page).setBackgroundAlpha(alpha);
	}

	public void setRegionData(RegionMap region)
	{
		this.region = region;
		hasRegion = region != null;
	}
	
	public void setZoomedRegion(final boolean zoomed)
	{
		if (hasRegion == true)
		{
			MainActivity.instance.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{				
						View[][] pagesGrid = getPagesGrid();
	
						if (pagesGrid != null)
						{
							// Zooming in gives every page a region again, ready or not. Zooming
							// out touches only the centre page, and only when the grid has a row 3
							// with at least four columns.
							if (zoomed == true)
							{
								for (int y = 0; y < pagesGrid.length; y++)
								{
									if (pagesGrid[y] != null)
									{
										for (int x = 0; x < pagesGrid[y].length; x++)
										{
											if(pagesGrid[y][x] != null && hasRegion == true)
											{
												if (y == 3 && x == 3)
													((RegionMapView) pagesGrid[y][x]).setRegion(region, zoomed);						
												else
													((RegionMapView) pagesGrid[y][x]).setRegion(region.getSubRegion(x, y), zoomed);
											}
										}
									}
								}
							}
							else if (hasRegion == true && pagesGrid.length > 3 && pagesGrid[3].length > 3)
								((RegionMapView) pagesGrid[3][3]).setRegion(region, zoomed);
						}
					}
					catch (Exception e)
					{
						// A failure partway through leaves the earlier pages updated; the
						// exception is printed and the rest of the grid is skipped.
						e.printStackTrace();
					}
				}
			});
		}
	}
}
