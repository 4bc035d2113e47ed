/*
 * Helpers that summarise and show a team of Creature objects. One gives the average level. Another
 * counts species ids and type keys, flagging the most repeated types. A third builds a row of
 * inflated member views that share the width equally. The view helpers inflate through
 * MainActivity.instance, so that activity must exist when they run.
 */
package app.cards;

import app.core.ImageLoader;
import app.core.SpeciesData;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galleto.gms.R;
import com.galleto.gms.activities.MainActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public abstract class TeamViews
{
	/**
	 * Tally used by countByKey; flagged marks type keys that reach the highest repeat count seen
	 * so far.
	 */
	public static class Counter
	{
		public boolean flagged;
		public int count;
		public Counter(int count)
		{
			this(count, false);
		}
		public int increment()
		{
			return ++count;
		}
		public Counter(int count, boolean flagged)
		{
			this.count = count;
			this.flagged = flagged;
		}
	}

	/**
	 * With roundToFive, the mean goes to the nearest multiple of five but never below 5. For
	 * levels 12 and 15 the mean is 13.5, and 13.5 / 5 = 2.7 rounds to 3, giving 15. An empty array
	 * divides to NaN, which Math.round turns into 0, or into 5 when rounding to fives.
	 */
	private static int computeAverage(int[] values, boolean roundToFive)
	{
		double sum = 0.0;
		for (int value : values)
			sum += value;
		sum /= values.length;
		if (roundToFive)
		{
			long rounded = Math.round((sum) / 5);
			rounded = Math.max(1, rounded);
			return (int) (rounded * 5);
		}
		else
			return (int) Math.round(sum);
	}
	/**
	 * Returns -1 when team or any member is null, or when reading a level throws
	 * NullPointerException.
	 */
	public static int averageLevel(Creature[] team, boolean roundToFive)
	{
		try
		{
			int[] levels = new int[team.length];
			for (int i = 0; i < team.length; ++i)
				levels[i] = team[i].getLevel();
			return computeAverage(levels, roundToFive);
		}
		catch (NullPointerException ex)
		{
			return -1;
		}
	}
	public static LinearLayout createTeamLayout(Creature[] team)
	{
		LinearLayout layout = new LinearLayout(MainActivity.instance);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// A weight sum of 6 with weight 1 per member gives each member a sixth of the row, so a
		// six-member team fills it.
		layout.setWeightSum(6F);
		layout.setBaselineAligned(false);
		populateLayout(layout, team);
		return layout;
	}
	public static Map countByKey(Creature[] team)
	{
		Map map = new HashMap();
		// count is the repeat level a type key must reach to be flagged. A second occurrence ties
		// 2 and is flagged, while a higher count clears every flag and flags only that key. Water,
		// Water, Fire, Fire, Fire leaves only Fire flagged.
		int count = 2;
		for (int i = 0; i < team.length; ++i)
		{
			Creature creature = team[i];
			// Species ids share the map but only add to their tally; flags are set below from type
			// keys.
			if (!map.containsKey(creature.getSpeciesId()))
				map.put(creature.getSpeciesId(), new Counter(1));
			else
				((Counter) map.get(creature.getSpeciesId())).increment();
			JSONObject form = SpeciesData.getMonsterForm(creature.getSpeciesId(), creature.getLevel(), creature.getGender(), creature.getGene(), creature.getHeldItem());
			String keys[] = MonsterData.parseTypes(form);
			if (keys != null)
			{
				for (String key : keys)
					if (key != null)
					{
						if (!map.containsKey(key))
							map.put(key, new Counter(1));
						else
						{
							int newCount = ((Counter) map.get(key)).increment();
							if (newCount > count)
							{
								// The cast requires every map key, species ids included, to be a
								// String.
								for (Iterator it = map.keySet().iterator(); it.hasNext();)
								{
									String k = (String) it.next();
									((Counter) map.get(k)).flagged = false;
								}
								((Counter) map.get(key)).flagged = true;
								count = newCount;
							}
							else if (newCount == count)
								((Counter) map.get(key)).flagged = true;
						}
					}
			}
		}
		return map;
	}
	/**
	 * Appends one member view per creature without removing existing children, so calling it twice
	 * on one layout shows the team twice.
	 */
	public static void populateLayout(LinearLayout layout, Creature[] team)
	{
		int count = team.length;
		for (int i = 0; i < count; ++i)
		{
			RelativeLayout memberView = (RelativeLayout) MainActivity.instance.getLayoutInflater().inflate(R.layout.view_team_member_button, null);
			ImageView imageView = (ImageView) memberView.findViewById(R.id.imageView_teamImage);
			TextView nameView = (TextView) memberView.findViewById(R.id.textView_teamImageName);
			TextView levelView = (TextView) memberView.findViewById(R.id.textView_teamImageLevel);
			Creature creature = team[i];
			String pokemon = creature.getImageName();
			String name = creature.displayName();
			String level = AppUtils.getString(R.string.gui_level_format, creature.getLevel());
			// The sprite is loaded at 32 dp converted to pixels.
			imageView.setImageDrawable(ImageLoader.getBitmapDrawableSized(pokemon, -1, AppUtils.dpToPx(32)));
			nameView.setText(name);
			nameView.setVisibility(View.VISIBLE);
			levelView.setText(level);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1F;
			layout.addView(memberView, params);
		}
	}
}
