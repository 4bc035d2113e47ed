/*
 * Draws two groups of ring segments on one circle, and strokes each group with a paint tiled from
 * its own bitmap. The constructor builds both paints and the square the ring sits in.
 * setCollectionStates turns two boolean slot arrays into lists of {start, sweep} angle pairs,
 * caches their sizes and calls invalidate; onDraw then strokes one arc per pair. Only true slots
 * yield a segment.
 */
package com.galleto.gms.utilities;

import app.cards.AppUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.galleto.gms.R;

import java.util.ArrayList;
import java.util.List;

public class CollectionCircleView extends View
{
	/**
	 * Each list holds float[] pairs of {start angle, sweep angle} in degrees.
	 */
	List leftArcs;
	List rightArcs;
	RectF arcBounds;
	Paint leftPaint;
	Paint rightPaint;
	/**
	 * onDraw keeps its loop index and current arc in these fields; leftCount and rightCount match
	 * the list sizes after each setCollectionStates.
	 */
	float[] currentArc;
	int drawIndex;
	int leftCount;
	int rightCount;
	final int strokeWidthDp = 5;
	final int innerSizeDp = 52;
	final int outerSizeDp = 60;
	final int maxSlots = 40;
	final int gapDp = 3;

	public CollectionCircleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initPaints(context);
	}

	private void initPaints(Context context)
	{
		int strokeWidth = AppUtils.dpToPxWith(strokeWidthDp, context.getResources());
		int innerSize = AppUtils.dpToPxWith(innerSizeDp, context.getResources());
		int outerSize = AppUtils.dpToPxWith(outerSizeDp, context.getResources());
		// Half the outer-to-inner difference centres the inner square in the outer one: with 60
		// and 52 dp that is 4 dp, enough room for half the 5 dp stroke.
		float arcPadding = (outerSize - innerSize) / 2F;
		
		arcBounds = new RectF(arcPadding, arcPadding, arcPadding + innerSize, arcPadding + innerSize);

		Bitmap leftBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_left_circle);
		leftBitmap = AppUtils.scaleBitmap(leftBitmap, outerSize);
		BitmapShader leftShader = new BitmapShader(leftBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		Bitmap rightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_right_circle);
		rightBitmap = AppUtils.scaleBitmap(rightBitmap, outerSize);
		BitmapShader rightShader = new BitmapShader(rightBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		leftPaint = new Paint();
		leftPaint.setStyle(Paint.Style.STROKE);
		leftPaint.setStrokeWidth(strokeWidth);
		leftPaint.setShader(leftShader);
		leftPaint.setAntiAlias(true);
		
		rightPaint = new Paint();
		rightPaint.setStyle(Paint.Style.STROKE);
		rightPaint.setStrokeWidth(strokeWidth);
		rightPaint.setShader(rightShader);
		rightPaint.setAntiAlias(true);
		
		leftArcs = new ArrayList<float[]>();
		rightArcs = new ArrayList<float[]>();
	}

	public void clearCollection()
	{
		setCollectionStates(null, null);
	}

	/**
	 * The first argument fills the right-hand arcs and the second the left-hand ones; a null or
	 * empty array leaves that side with no arcs.
	 */
	public void setCollectionStates(boolean[] rightSlots, boolean[] leftSlots)
	{
		leftArcs.clear();
		rightArcs.clear();

		if (leftSlots != null && leftSlots.length > 0)
		{
			// The left side shares out 320 degrees less 3 degrees of gap per slot: 4 slots give
			// (320 − 12) / 4 = 77 degrees each.
			float sweepAngle = (320 - (gapDp * leftSlots.length)) / (float) leftSlots.length;

			for (int i = 0; i < leftSlots.length; i++)
			{
				// Slots are placed in reverse order: with 4 slots, slot 3 starts at 291.5 and slot
				// 0 at 291.5 + 3 × 80 = 531.5. The 1.5 is half the 3-degree gap.
				if (leftSlots[i] == true)
				{
					// angle = Bottom + (reversed Slot# * (ArcSweep + Gap))
					float startAngle = (290 + 1.5f) + (leftSlots.length - 1 - i) * (sweepAngle + gapDp);
	
					leftArcs.add(new float[]
					{ startAngle, sweepAngle });
				}
			}
		}

		leftCount = leftArcs.size();

		if (rightSlots != null && rightSlots.length > 0)
		{
			// The right side shares out 40 degrees the same way: 4 slots give (40 − 12) / 4 = 7
			// degrees each, starting at 251.5, 261.5, 271.5 and 281.5. From 14 slots up the sweep
			// is negative.
			float sweepAngle = (maxSlots - (gapDp * rightSlots.length)) / (float)rightSlots.length;

			for (int i = 0; i < rightSlots.length; i++)
			{
				if (rightSlots[i] == true)
				{
					// angle = Top + (Slot# * (ArcSweep + Gap))
					float startAngle = ((250 + 1.5f) + (sweepAngle + gapDp) * i);
	
					rightArcs.add(new float[]
					{ startAngle, sweepAngle });
				}
			}
		}

		rightCount = rightArcs.size();
		
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		for (drawIndex = 0; drawIndex < leftCount; drawIndex++)
		{
			currentArc = (float[]) leftArcs.get(drawIndex);
			canvas.drawArc(arcBounds, currentArc[0], currentArc[1], false, leftPaint);
		}

		for (drawIndex = 0; drawIndex < rightCount; drawIndex++)
		{
			currentArc = (float[]) rightArcs.get(drawIndex);
			canvas.drawArc(arcBounds, currentArc[0], currentArc[1], false, rightPaint);
		}
	}
}
