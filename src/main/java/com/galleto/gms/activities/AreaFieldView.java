/*
 * Paints one background drawable over the whole view and works out how it fills the space at every
 * draw. The built-in tile is the default and is always repeated. Any other drawable given to
 * setTile is cropped to cover the view, repeated, or stretched, depending on the global
 * SpeciesData.tileMode string. setTile and resetTile only swap the drawable and ask for a redraw;
 * onDraw then recomputes the bounds from the measured size.
 */
package com.galleto.gms.activities;

import com.galleto.gms.R;

import app.core.SpeciesData;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class AreaFieldView extends View {
	Drawable tile;
	Rect tileBounds;
	/**
	 * Kept so that onDraw can recognise the default tile by identity and always repeat it.
	 */
	Drawable defaultDrawable;
	private int viewWidth;
	private int viewHeight;
	private int cropOffset;
	private float viewAspect;
	private float tileAspect;
	private float tileScale;
	/**
	 * A value of -1 means the view has never drawn, so the first redraw request always goes
	 * through.
	 */
	private long lastDrawTime = -1;
	
	public AreaFieldView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		tileBounds = new Rect();
		tile = context.getResources().getDrawable(R.drawable.tile);
		defaultDrawable = tile;

		redrawThrottled();
	}

	/**
	 * A request that comes within 16 ms of the last draw is dropped rather than postponed.
	 */
	private void redrawThrottled() {
		// throttle to no more than about 60 fps
		if (lastDrawTime < 0 || System.currentTimeMillis() - lastDrawTime >= 16) {
			invalidate();
		}
	}

	public void resetTile() {
		tile = defaultDrawable;
		redrawThrottled();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

    lastDrawTime = System.currentTimeMillis();
		
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
		
		// Crop mode scales the tile to cover the view and centres the overflow. For a 1000x500
		// view and a 100x100 tile, the scale is 10, the scaled height is 1000, cropOffset is
		// (1000-500)/2 = 250, and the bounds run from 0,-250 to 1000,750.
		if (tile != defaultDrawable && SpeciesData.tileMode.equalsIgnoreCase("crop")) {
			viewAspect = (float) viewWidth / viewHeight;
			tileAspect = (float) tile.getIntrinsicWidth() / tile.getIntrinsicHeight();
			if (viewAspect > tileAspect) {
				tileScale = (float) viewWidth / tile.getIntrinsicWidth();
				cropOffset = (int) (((float) (tile.getIntrinsicHeight() * tileScale) - viewHeight) / 2);
				tileBounds.set(0, 0 - cropOffset, viewWidth, viewHeight + cropOffset);
			} else {
				tileScale = (float) viewHeight / tile.getIntrinsicHeight();
				cropOffset = (int) (((float) (tile.getIntrinsicWidth() * tileScale) - viewWidth) / 2);
				tileBounds.set(0 - cropOffset, 0, viewWidth + cropOffset, viewHeight);
			}
		}
		else {
			// The default tile and any mode other than crop fill exactly the view's rectangle.
			// Repeat mode tiles within it; other modes stretch the image.
			tileBounds.set(0, 0, viewWidth, viewHeight);
		}

		// the default tile always repeats
		if (tile == defaultDrawable || SpeciesData.tileMode.equalsIgnoreCase("repeat"))
			((BitmapDrawable) tile).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		else
			((BitmapDrawable) tile).setTileModeXY(null, null);

		tile.setBounds(tileBounds);
		tile.draw(canvas);
	}
	
	/**
	 * Passing null restores the default tile. Any tile passed in must be a BitmapDrawable, because
	 * onDraw casts it.
	 */
	public void setTile(Drawable newTile) {
		tile = (newTile == null ? defaultDrawable : newTile);
		redrawThrottled();
	}

}
