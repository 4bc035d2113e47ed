package app.styles;

import com.galleto.gms.R;

/**
 * Attribute tables read with obtainStyledAttributes. attrIds032 is CircleProgressBar's table:
 * index 0 max, 1 min, 2 color, 3 stroke width, 4 progress.
 */
public abstract class StyleableAttrs
{
	public static final int[] attrIds032 = R.styleable.CircleProgressBar;
}
