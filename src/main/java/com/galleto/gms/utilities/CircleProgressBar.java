/*
 * A square custom view that draws circular progress as a translucent filled disc, an optional full
 * ring in a marker color, and an arc swept clockwise from the top. init reads stroke width,
 * progress, colors and range from styled attributes and builds the paints. onMeasure fixes the
 * square size and the drawing rectangle. onDraw turns progress within min..max into the arc's
 * sweep angle. Setters update the paints or values and redraw, and setProgressWithAnimation drives
 * setProgress through an ObjectAnimator.
 */
package com.galleto.gms.utilities;

import app.styles.StyleableAttrs;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class CircleProgressBar extends View
{
	/**
	 * Used when the layout gives no stroke-width attribute. onMeasure also uses it to inset the
	 * drawing rectangle.
	 */
	private float strokeWidth = 4;
	
	private float progress = 0;
	
	private int min = 0;
	
	private int max = 100;
	
	/**
	 * Canvas angles start at 3 o'clock and grow clockwise, so -90 starts the arc at 12 o'clock.
	 */
	private int startAngle = -90;
	
	private int progressColor = Color.DKGRAY;
	
	private int backgroundColor = Color.DKGRAY;
	
	private Paint fillPaint;
	
	private Paint progressPaint;
	
	/**
	 * Stays null until setColorsWithMarker is called; while it is null, onDraw draws no marker
	 * ring.
	 */
	private Paint markerPaint = null;
	
	private RectF progressRect;
	
	public CircleProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs)
	{
		this.progressRect = new RectF();
		
		// The attribute indexes below refer to positions in this attribute array. Each read falls
		// back to the current field value, and the array is recycled in finally even if a read
		// throws.
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.attrIds032, 0, 0);
		
		try
		{
			this.strokeWidth = array.getDimension(3, this.strokeWidth);
			
			this.progress = array.getFloat(4, this.progress);
			
			this.progressColor = array.getInt(2, this.progressColor);
			
			this.backgroundColor = array.getInt(2, this.backgroundColor);
			
			this.min = array.getInt(1, this.min);
			
			this.max = array.getInt(0, this.max);
		}
		finally
		{
			array.recycle();
		}
		
		this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		// The disc is drawn with the background color at 30% of its alpha.
		this.fillPaint.setColor(this.scaleAlpha(this.backgroundColor, 0.3f));
		
		this.fillPaint.setStyle(Paint.Style.FILL);
		
		this.fillPaint.setStrokeWidth(this.strokeWidth);
		
		this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		this.progressPaint.setColor(this.progressColor);
		
		this.progressPaint.setStyle(Paint.Style.STROKE);
		
		this.progressPaint.setStrokeWidth(this.strokeWidth);
	}
	
	/**
	 * Only the alpha is scaled. For example, alpha 255 with factor 0.3 gives 76.5, which rounds to
	 * 77, and the RGB values are unchanged.
	 */
	public int scaleAlpha(int color, float factor)
	{
		return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
	}
	
	public void setColor(int color)
	{
		this.setColors(color, color);
	}
	
	/**
	 * requestLayout is needed as well as invalidate, because onMeasure rebuilds progressRect from
	 * the stroke width.
	 */
	public void setStrokeWidth(float strokeWidth)
	{
		this.strokeWidth = strokeWidth;
		
		this.fillPaint.setStrokeWidth(strokeWidth);
		
		this.progressPaint.setStrokeWidth(strokeWidth);
		
		if (this.markerPaint != null)
		{
			this.markerPaint.setStrokeWidth(strokeWidth);
		}
		
		this.invalidate();
		this.requestLayout();
	}
	
	public void setColors(int color1, int color2)
	{
		this.progressColor = color1;
		
		this.backgroundColor = color2;
		
		this.fillPaint.setColor(this.scaleAlpha(this.backgroundColor, 0.3f));
		
		this.progressPaint.setColor(this.progressColor);
		
		this.invalidate();
		this.requestLayout();
	}
	
	/**
	 * color1 colors the progress arc, color2 the marker ring and color3 the disc. A new marker
	 * paint is created on each call, using the current stroke width.
	 */
	public void setColorsWithMarker(int color1, int color2, int color3)
	{
		this.progressColor = color1;
		
		this.backgroundColor = color3;
		
		this.fillPaint.setColor(this.scaleAlpha(this.backgroundColor, 0.3f));
		
		this.progressPaint.setColor(this.progressColor);
		
		this.markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		this.markerPaint.setColor(color2);
		
		this.markerPaint.setStyle(Paint.Style.STROKE);
		
		this.markerPaint.setStrokeWidth(this.strokeWidth);
		
		this.invalidate();
		this.requestLayout();
	}
	
	public int getMax()
	{
		return this.max;
	}
	
	public int getMin()
	{
		return this.min;
	}
	
	public float getProgress()
	{
		return this.progress;
	}
	
	public float getStrokeWidth()
	{
		return this.strokeWidth;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.drawOval(this.progressRect, this.fillPaint);
		
		if (this.markerPaint != null)
		{
			canvas.drawArc(this.progressRect, this.startAngle, 360, false, this.markerPaint);
		}
		
		// The sweep is (progress - min) * 360 / (max - min). For example, with min 0, max 100 and
		// progress 25, the sweep is 90 degrees, a quarter circle. Progress below min is clamped to
		// a sweep of 0.
		canvas.drawArc(this.progressRect, this.startAngle, (Math.max(0, progress - min) * 360f) / Math.max(0, max - min), false, this.progressPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The smaller of the two resolved sizes is used, which keeps the view square. For example,
		// with size 100 and stroke 4, the rectangle is inset by 2 on each side to span 2..98, so
		// the stroke stays inside the view bounds.
		int size = Math.min(getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec), getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec));
		
		setMeasuredDimension(size, size);
		
		this.progressRect.set(0 + this.strokeWidth / 2f, 0 + this.strokeWidth / 2f, size - this.strokeWidth / 2f, size - this.strokeWidth / 2f);
	}
	
	public void setMax(int max)
	{
		this.max = max;
		
		this.invalidate();
	}
	
	public void setMin(int min)
	{
		this.min = min;
		
		this.invalidate();
	}
	
	// Called by the "progress" animator in setProgressWithAnimation
	@androidx.annotation.Keep
	public void setProgress(float progress)
	{
		this.progress = progress;
		
		this.invalidate();
	}
	
	public void setProgressWithAnimation(float progress)
	{
		// With a single target value, the animator reads its start value through getProgress. It
		// then calls setProgress on each frame for 1.5 seconds, slowing down as it nears the
		// target.
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", progress);
		
		animator.setDuration(1500);
		
		animator.setInterpolator(new DecelerateInterpolator());
		
		animator.start();
	}
}
