/*
 * Updates one card's icon, title, subtitle and status text by handing each change to
 * MainActivity.instance's runOnUiThread, so the methods can be called from any thread. The
 * rotation field is only stored here, starting at 0.
 */
package app.cards;

import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleto.gms.activities.MainActivity;

public class ViewUpdater
{
	private ImageView icon;
	/**
	 * Not read or changed by this class after the constructor; callers keep it.
	 */
	public float rotation;
	private TextView subtitleView;
	private TextView titleView;
	private TextView statusView;
	public ViewUpdater(ImageView icon, TextView subtitleView, TextView titleView, TextView statusView)
	{
		this.icon = icon;
		rotation = 0.0F;
		this.subtitleView = subtitleView;
		this.titleView = titleView;
		this.statusView = statusView;
	}
	public void animateIcon(final RotateAnimation animation)
	{
		MainActivity.instance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				icon.startAnimation(animation);
			}
		});
	}
	/**
	 * Both texts change in the same Runnable, so they are applied together.
	 */
	public void setTitleAndSubtitle(final String title, final String subtitle)
	{
		MainActivity.instance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				titleView.setText(title);
				subtitleView.setText(subtitle);
			}
		});
	}
	public void setIconResource(final int resId)
	{
		MainActivity.instance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				icon.setImageResource(resId);
			}
		});
	}
	/**
	 * A null color or text keeps the current value, while visibility is always applied, so
	 * updateStatus(false, null, null) only hides the view and frees its layout space.
	 */
	public void updateStatus(final boolean visible, final Integer color, final String text)
	{
		MainActivity.instance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (color != null)
					statusView.setTextColor(color);
				if (text != null)
					statusView.setText(text);
				statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}
}
