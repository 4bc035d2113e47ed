/*
 * Expands groups of an ExpandableListView with their child rows fading in.
 * expandGroupWithAnimation marks the group in the adapter, and expandGroup then makes the list ask
 * for the group's child views. The final getChildView fetches each view from getRealChildView and
 * gives the rows of the marked group a 250 ms alpha fade. Only one group is marked at a time, and
 * an adapter that is not an AnimatedBaseAdapter still expands and collapses, just without fading.
 */
package com.galleto.gms.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups can be expanded with their rows fading in. Its adapter extends
 * AnimatedBaseAdapter and gives its rows through getRealChildView / getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {
	private static final long FADE_MS = 250;

	private AnimatedBaseAdapter adapter;

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// With any other adapter this is null, so the animated calls act as plain expand and
		// collapse.
		this.adapter = adapter instanceof AnimatedBaseAdapter ? (AnimatedBaseAdapter) adapter : null;
	}

	public boolean expandGroupWithAnimation(int groupPosition) {
		if (adapter != null) {
			// The mark must be set before expandGroup so the child views built for the expansion
			// see it.
			adapter.fadingGroup = groupPosition;
		}
		return expandGroup(groupPosition);
	}

	public boolean collapseGroupWithAnimation(int groupPosition) {
		// The mark is cleared only for the same group; collapsing another group leaves a pending
		// fade in place.
		if (adapter != null && adapter.fadingGroup == groupPosition) {
			adapter.fadingGroup = -1;
		}
		return collapseGroup(groupPosition);
	}

	public static abstract class AnimatedBaseAdapter extends BaseExpandableListAdapter {
		/** The group just expanded with animation; its rows fade in until its last row is shown. */
		private int fadingGroup = -1;

		/**
		 * Subclasses supply their rows here, because getChildView is final.
		 */
		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			// The value -1 never matches a real group position, so no rows fade until a group is
			// marked.
			if (groupPosition == fadingGroup) {
				AlphaAnimation fade = new AlphaAnimation(0f, 1f);
				fade.setDuration(FADE_MS);
				view.startAnimation(fade);
				// The mark is cleared once the last row is drawn, so later redraws, such as when
				// scrolling, do not fade again.
				if (isLastChild) {
					fadingGroup = -1;
				}
			}
			return view;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}
	}
}
