/*
 * Builds an in-app help screen of fourteen numbered topics, each holding titled text entries. Each
 * time the fragment's view is created, onCreateView rebuilds the InfoEntry tree. Every entry gets
 * an optional timestamp, so addItem can mark the entry and its topic as new for one week after it.
 * The list reaches InfoAdapter through setGroups, which must run before the adapter is set on the
 * AnimatedExpandableListView. The adapter renders topics as group rows, with a separate layout for
 * new ones, and entries as child rows. Group taps toggle expansion with animation, and the
 * layout's button calls ScreenNavigator.showMain.
 */
package com.galleto.gms.activities;

import app.core.DataPackStorage;
import app.core.ScreenNavigator;

import app.cards.DebouncedClickListener;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galleto.gms.R;
import com.galleto.gms.utilities.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends Fragment and produces all of its content in onCreateView. The help data is rebuilt every
 * time that method runs, so the new flags reflect the clock at view creation and are not stored
 * anywhere else.
 */
public class InfoActivity extends Fragment {
	
	/**
	 * Holds the host activity captured in onCreateView through getActivity; it is null until that
	 * method has run.
	 */
	private FragmentActivity ftManager;
	/**
	 * Set in onCreateView before any listener is attached. The group click listener reads it both
	 * to check expansion state and to run the animated expand and collapse.
	 */
	private AnimatedExpandableListView expandableListView;
	/**
	 * Looked up from the inflated layout by numeric id in onCreateView, which also gives it its
	 * click listener.
	 */
	Button actionButton;
    /**
     * Root of the inflated layout. The list and the button are both found inside it, and it is the
     * view that onCreateView hands back to the fragment framework.
     */
    private RelativeLayout superView;


	/**
	 * Caches the text views of one row in that row's tag, so recycled rows skip findViewById.
	 * Group rows fill only titleView and newLayout; child rows fill titleView and subtitleView.
	 */
	private static class ViewHolder {
		TextView titleView;
		TextView subtitleView;
		/**
		 * Records which group layout a row was inflated from, so getGroupView can tell whether a
		 * recycled row fits the group it is about to show. Child rows leave it false and never
		 * read it.
		 */
		boolean newLayout;
	}
	
	/**
	 * Serves as both a topic (group) and an entry (child). Topics are built with the constructor
	 * and filled through addItem. Entries are created only inside addItem, get a description and
	 * keep an empty children list.
	 */
	private static class InfoEntry {
		
		/**
		 * Static initializers run in textual order, so each constant can read the one declared
		 * before it. MILLIS_DAY is 24 × 60 × 60 × 1000 = 86,400,000 and MILLIS_WEEK is 7 × that =
		 * 604,800,000. NEW_WINDOW_MS copies MILLIS_WEEK, giving a one-week new window.
		 */
		private static long MILLIS_DAY = 86400000l, MILLIS_WEEK = MILLIS_DAY * 7, NEW_WINDOW_MS = MILLIS_WEEK;
		
		/**
		 * The description is set only for entries created by addItem. Topics keep it null, and
		 * getGroupView never reads it.
		 */
		String title, description;
		/**
		 * Computed once when addItem runs, from the clock at that moment. Nothing recomputes it
		 * later, so a screen left open keeps the flags it was built with.
		 */
		boolean isNew = false;
		/**
		 * Holds entries in display order. Only topics gain children, and only through addItem.
		 */
		List<InfoEntry> children = new ArrayList<InfoEntry>();
		
		/**
		 * Leaves description null and isNew false. Use it for topics, since entries need addItem
		 * to get a description and a new flag.
		 */
		public InfoEntry(String title) { this.title = title; }

		/**
		 * Wraps the given text in a child entry and appends it to this topic. itemMS may be null,
		 * in which case the entry is never treated as new. A non-null value is an
		 * epoch-millisecond timestamp compared against System.currentTimeMillis.
		 */
		public void addItem(String item, Long itemMS, String description) {
			InfoEntry infoItem = new InfoEntry(item);
			infoItem.description = description;
			// Items dated less than a week ago are flagged as new, and so is their group
			if (itemMS != null && System.currentTimeMillis() < itemMS + NEW_WINDOW_MS) {
				// Worked example: with itemMS = T, the entry is new while now < T + 604,800,000.
				// At T + 6 days (T + 518,400,000) it qualifies. At exactly T + 7 days it no longer
				// does, because the comparison is strict.
				infoItem.isNew = true;
				// The topic flag is only ever raised, never cleared, so one new entry is enough to
				// switch the topic row to its new layout.
				this.isNew = true;
			}
			// Appending keeps call order, and that is the order in which entries appear under the
			// topic.
			children.add(infoItem);
		}
	}
	
	/**
	 * Inner adapter that feeds the animated list. Group methods read the InfoEntry list passed to
	 * setGroups, while child rows come from the getRealChildView and getRealChildrenCount
	 * overrides of AnimatedBaseAdapter.
	 */
	private class InfoAdapter extends AnimatedExpandableListView.AnimatedBaseAdapter {

		/**
		 * Held by reference, not copied. It is null until setGroups runs, so any count or lookup
		 * before then throws NullPointerException.
		 */
		private List<InfoEntry> groups;
		/**
		 * Inflater handed in by onCreateView; every row, group or child, is inflated through it.
		 */
		private LayoutInflater inflater;
		
		/**
		 * Takes only the inflater, so setGroups must follow before the adapter is attached to a
		 * list.
		 */
		public InfoAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}
		
		/**
		 * Indexes straight into the topic's children list, so an out-of-range position throws
		 * IndexOutOfBoundsException rather than returning null.
		 */
		@Override
		public InfoEntry getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).children.get(childPosition);
		}

		/**
		 * A child's id is just its position. Because hasStableIds returns true, these ids stay
		 * valid only while a topic's children are not reordered or changed after setGroups.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Binds one entry row. It reuses the recycled row and its ViewHolder when given one,
		 * otherwise it inflates the child layout. It then always rewrites both texts, so a
		 * recycled row never shows a previous entry's content.
		 */
		@Override
		public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
			ViewHolder holder;
			final InfoEntry infoItem = getChild(groupPosition, childPosition);
			// A null view means there is nothing to recycle. The holder is then created and stored
			// in the tag, which the else branch depends on later.
			if (view == null) {
				holder = new ViewHolder();
				// Passing parent with attachToRoot false resolves the layout's parameters against
				// the list without attaching the row; the list attaches the returned view itself.
				view = inflater.inflate(R.layout.listitem_child, parent, false);
				holder.titleView = (TextView) view.findViewById(R.id.item_text);
				holder.subtitleView = (TextView) view.findViewById(R.id.item_details_text);
				// Storing the holder in the tag is what lets later calls take the else branch
				// instead of searching the layout again.
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Entries flagged by addItem get the " *NEW*" suffix. The text is rebuilt on every
			// bind, so a recycled row drops a suffix it no longer needs.
			holder.titleView.setText(infoItem.title + (infoItem.isNew ? " *NEW*" : ""));
			holder.subtitleView.setText(infoItem.description);
			return view;
		}

		/**
		 * Counts the entries under a topic, taken from the same children list that getChild
		 * indexes.
		 */
		@Override
		public int getRealChildrenCount(int groupPosition) {
			return groups.get(groupPosition).children.size();
		}
		
		/**
		 * Returns the topic itself, whose title and isNew are what getGroupView reads.
		 */
		@Override
		public InfoEntry getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		/**
		 * Size of the list set by setGroups; with the list built in onCreateView, this is fourteen
		 * topics.
		 */
		@Override
		public int getGroupCount() {
			return groups.size();
		}

		/**
		 * A topic's id equals its position, matching the position-based child ids.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Binds one topic row. There are two layouts, one for topics flagged new and one for the
		 * rest, so a recycled row is reused only when it was inflated from the layout this topic
		 * needs.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
			ViewHolder holder;
			InfoEntry group = getGroup(groupPosition);
			// The null check runs first, so getTag is never called on a null view. Example: a row
			// inflated for a new topic and then offered for a topic that is not new has newLayout
			// true against false, so a fresh row is inflated. The cast assumes any recycled row
			// arriving here carries a ViewHolder tag.
			if (view == null || ((ViewHolder) view.getTag()).newLayout != group.isNew) {
				holder = new ViewHolder();
				// Both layouts must contain an item_text view, because the holder looks it up the
				// same way for either one.
				view = inflater.inflate(group.isNew ? R.layout.listitem_new_group : R.layout.listitem_group, parent, false);
				holder.titleView = (TextView) view.findViewById(R.id.item_text);
				// Remembered so the recycling check above can compare it the next time this row is
				// reused.
				holder.newLayout = group.isNew;
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// As with child rows, the title text, including the " *NEW*" suffix, is rewritten on
			// every bind.
			holder.titleView.setText(group.title + (group.isNew ? " *NEW*" : ""));
			return view;
		}

		/**
		 * Ids come from positions, so this promise holds only while the groups list keeps its
		 * order after being set.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Every entry row reports itself as selectable, whatever its position.
		 */
		@Override        
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Stores the caller's list itself, so any later change to that list shows up in the
		 * adapter without a copy step.
		 */
		public void setGroups(List<InfoEntry> groups) { this.groups = groups; }
	}

	public void onResumeHook() {}

	public void onPauseHook() {}

	/**
	 * Builds the whole screen in one pass. It inflates the layout, builds every topic and entry in
	 * order, hands the list to the adapter, attaches the adapter and listeners, then returns the
	 * root view. Because the data is rebuilt on every call, the new flags are re-evaluated each
	 * time the view is created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// getActivity returns the host activity while the fragment is attached, as it is during
		// onCreateView.
		ftManager = super.getActivity();

		// The layout's root must be a RelativeLayout, or this cast throws ClassCastException.
		// attachToRoot is false because the framework attaches the returned view.
		superView = (RelativeLayout) inflater.inflate(R.layout.content_info, container, false);
		
		// The generic findViewById infers its target type from the field, so no cast is written.
		// The layout must contain this id, or later calls on the field throw NullPointerException.
		expandableListView = superView.findViewById(R.id.expandableListView);

		
/* BASIC INFO */
		List<InfoEntry> data = new ArrayList<>();
		
		// Topics are added to data in display order. Each label's leading number is only text, so
		// reordering the add calls changes the display order without renumbering the titles.
		InfoEntry basicInfo = new InfoEntry("1 - Basic Info");
		// The topic is put into data before its entries are filled. Since data holds the
		// reference, the later addItem calls still reach the listed topic.
		data.add(basicInfo);

		// The text opens with a string resource looked up by numeric id at runtime. That lookup
		// needs the fragment attached to a context, as it is here. A null timestamp means this
		// entry is never marked new.
		basicInfo.addItem("1a - The game", null, getString(2131820579) + " is a customizable monster catching&training game based on GPS for Android, created in 2014 and still in development."+
		"\nIt works with any fanmade data pack containing all the data for a set group of monsters."
		);		

		// Also passes null, so this entry never shows the suffix and never raises the topic's flag
		// on its own.
		basicInfo.addItem("1b - NO internet connection", null,	"The game doesn't use internet connection at all."+
		"\nEven if some online functionalities should be added in the future, they're going to be totally optional and to be activated manually, so that you can use them only when and where (and if) you want."
		);		
		
		// Declared as a boxed Long because addItem takes Long, where null means no timestamp; the
		// literal autoboxes. Entries 2e, 2f, 3c and 12i reuse the same value, so all five enter
		// and leave the new window together.
		Long MILLIS_2016_DECEMBER_11 = 1481454000000L;
		basicInfo.addItem("1c - Everywhere in the world", MILLIS_2016_DECEMBER_11, "The game works at its full potential (or should) everywhere in the world, as long as the coordinates can be tracked."+
		"\nEverything is autogenerated, so there are countless regions and routes, everywhere, all of them perfectly structured."+
		"\nNot a single spot in the world is left behind, no matter how little it is populated."
		);		

		// Entries with null timestamps, like this one, rely on their siblings to set the topic's
		// new flag.
		basicInfo.addItem("1d - Goal", null, "This is a game designed to be played while you're outside, in a matter of seconds."+
		"\nAn important keyword is, EXPLORE."+
		"\nThis game's goal is to encourage you exploring, going around outside and discovering new places and things."
		);

		basicInfo.addItem("1e - Habitats", null, "The basic idea is that through the game, the entire real world is composed of regions and routes, and every route is a habitat for a different family of monsters.");		

		basicInfo.addItem("1f - Concept", null, "Imagine being a child in a monster world: you start befriending the species living around your house, and then you begin your adventure exploring the surroundings and finding new monsters to add to your squad."+
		"\nBattling with other trainers and players, getting stronger, and earning badges from gyms, to finally snatch your champion title and become a grand trainer."
		);		
		
		basicInfo.addItem("1g - Using the data packs", null, "A data pack just needs to be downloaded to the 'download' folder of your device, absolutely no need to install anything. The game will read and use it just like that, moving it to the game's own folder first."+
		"\nIn case of problems, the app will help you understand what is the folder you're supposed to put the pack in."
		);

		// Plain text only; no preference or folder is read here, unlike entry 1i below.
		basicInfo.addItem("1h - Setting up the music", null, "The game's musics are custom."+
		"\nYou can select any folder on your device (through the Preferences), and the game will distribute all the mp3s found inside to all routes."+
		"\nOn the data packs website you can find suggested music folders that you can download and unzip on your device."
		);

		// Declared just before its only use: entry 1i is the single entry given this timestamp.
		Long MILLIS_2018_APRIL_05 = 1522922400000L;
		// The path in this text uses the folder name returned by DataPackStorage.getAppFolderName()
		// at runtime. It is not fixed text.
		basicInfo.addItem("1i - Setting up other sounds", MILLIS_2018_APRIL_05, "If the pack allows external sound packets (containing cries and sound effects)"
			+", you can put all the sound files in the '"+DataPackStorage.getAppFolderName()+"\\sounds\\<pack name>' folder of your device."
			+"\nOn the data packs website you can find suggested sound packets that you can download and unzip on your device, along with specific instructions."
		);

		basicInfo.addItem("1j - Custom data packs", null, "You can also create your own data pack with dinosaurs, bugs, or whatever franchise you like, on your own or cooperating with other players."+
		"\nAny large group of creatures/characters is perfect!"+
		"\nIf you're an artist, or a group of artists, you can make one with your own creations and get credits and links to your pages."+
		"\nDownload the 'GMS Pack creation tools' from the game website, and receive support in the discord 'pack creation' channel! Info also on reddit."
		);

		// Used only by entry 1k.
		Long MILLIS_2018_MARCH_14 = 1521025200000L;
		basicInfo.addItem("1k - Supporter rewards", MILLIS_2018_MARCH_14, "Supporting the project can get you some nice rewards: large amounts of coins, items to get more experience, to find more items, to find more legendaries, to find more shinies, a dex assistant to never let an uncaught monster (or an uncaught shiny, in shiny mode) pass by by mistake, a whistle to recall active missions to your position, a generation selector for multi-gen packs, and even more useful features."+
		"\nMore info on reddit!"
		);


		// Last entry of topic 1, which holds twelve entries labelled 1a to 1l.
		basicInfo.addItem("1l - Transfer save data", null, "You can transfer your adventure to a new device, if you need it."+
		"\nJust do a backup, transfer it to the new device in the 'download' folder, or in the game's own folder in the same location, start a new install of the game there and choose to load a backup."
		);		


/* MONSTERS */
		InfoEntry monsters = new InfoEntry("2 - Monsters");
		// Added to data before its entries, like every topic, relying on the list holding the
		// reference.
		data.add(monsters);

		monsters.addItem("2a - Wild monsters", null, "The species of wild monsters you find and their levels depend on your carreer as a trainer."+
		"\nIn further details, they depend on the level of your team and the number of badges you got in that region."
		);

		monsters.addItem("2b - Personalities", null, "Each monster has its genetic traits and personality."+
		"\nMonsters in the active team have different interactions with each other depending on their personalities, and you can observe their behaviour."
		);

		// Used only by entry 2c.
		Long MILLIS_2017_FEBRUARY_16 = 1487242800000L;
		monsters.addItem("2c - Satisfaction", MILLIS_2017_FEBRUARY_16, "Depending on their personalities, different factors will determine their general satisfaction with their trainer."+
		"\nThis affects their behavior, possible evolutions, TM learning, and many other things in the future."+
		"\nIn the status screen you can see some useful indicators, plus daily advices on how to make them happier."
		);		

		monsters.addItem("2d - Legendaries", null, "You can encounter legendaries if you're lucky, but only when you're already a experienced trainer."+
		"\nEvery route can be visited by a specific legendary, and only that one."+
		"\nOnce you've caught a legendary, you'll never encounter another of that same species again."
		);		

		// Shares the timestamp declared for entry 1c, as does 2f below.
		monsters.addItem("2e - Shinies", MILLIS_2016_DECEMBER_11, "You can even find shinies, if the pack you're using supports them!"+
		"\nThere is a mark behind the shiny ones to make it more clear."
		);		

		monsters.addItem("2f - Eggs", MILLIS_2016_DECEMBER_11, "Obtain eggs (for now you find them in the shop) and travel with them in your team."+
		"\nAfter a certain distance walked together, they'll be ready to hatch!"
		);		
		
		
/* CATCHING YOUR TEAM */
		InfoEntry catchingTeam = new InfoEntry("3 - Catching monsters");
		data.add(catchingTeam);

		catchingTeam.addItem("3a - Starter", null, "When your adventure starts, seek monsters, and a little cub will join your journey as your starter monster.");		
		
		catchingTeam.addItem("3b - Catch monsters", null, "Monsters are 100% catchable when they are defeated. Simple as that. They're ko, what can they do in that state?"+
		"\nTap the catch button after a victory, and that's it."
		);

		// Shares the timestamp of entry 1c. Its text points the reader to section 5e by label, so
		// renaming or renumbering that entry means updating this text too.
		catchingTeam.addItem("3c - Catching items", MILLIS_2016_DECEMBER_11, "Catch items are precious here!"+
		"\nCatch the monsters you really like first, and establish a deep relationship with them."+			
		"\nAside for the first batch initially available, additional catch items can be found in various ways:"+			
		"\n1) By following the radar and the sparkles around you yourself (otherwise you can just keep the game open as you travel in car/train/bike and hope to find them accidentally, but since it's a low-effort method, the faster you travel and the lower will be the accuracy)."+
		"\n2) By following the radar and sending your monsters on a mission to retrieve them, when you see the sparkles (read section 5e!)."+
		"\n3) By defeating npc trainers in fair enough fights."+
		"\n4) By buying them in the in-game shop."
		);

		catchingTeam.addItem("3d - Neighboring routes", null, "Monsters from the 4 neighboring routes can appear sometimes during your wild hunts, and the icons of the neighboring routes will appear at the borders, if you already visited them."
		);
		
		
/* EXERCISING YOUR TEAM */
		InfoEntry training = new InfoEntry("4 - Training monsters");
		data.add(training);

		// No timestamp, yet topic 4 is still flagged new whenever 4c, 4e or 4f falls inside its
		// window.
		training.addItem("4a - Battles", null, "Monsters automatically fight and their levels, type advantages and inner powers determine who wins."+
		"\nThey can be tired after a fight depending on how they performed: if they had a flawless victory they'll probably be as fresh as new, but if they barely won, or worse, if they lost, they're gonna need a bit of time to recover."+
		"\nThe first three rested monsters will be used in battle."+
		"\nIn case of a draw, the outcome is randomly chosen."
		);		

		training.addItem("4b - Experience & Levels", null, "Monsters will gain experience points from victories, and grow in level, becoming stronger."+
		"\nToo easy victories will give less exp than normal, while tough ones will give lots more!"+
		"\nSo even if they have to recover afterwards, never restrain your monsters' potential."
		);		

		// Also used by entries 6d and 10f, so all three PP entries share one new window.
		Long MILLIS_2022_NOVEMBER_09 = 1667991600000L;
		training.addItem("4c - Power points (PP)", MILLIS_2022_NOVEMBER_09, "They also have PP (power points), representing the number of attacks they are able to perform, so they become tired after using lots of attacks."+
		"\nPPs slowly recover over time, but you can restore them more quickly by petting the monster, or by using an Elixir purchased from the store."
		);		

		training.addItem("4d - Evolution items", null, "You can find evolution-inducing items on wild monsters, you'll see a specific icon when they have them."+
		"\nSometimes they drop the item as soon as they get defeated, otherwise you can catch the whole monster and therefore get its item without fail."+
		"\nOtherwise, you can get them from the shop."
		);		

		// Reused by entry 6f.
		Long MILLIS_2018_FEBRUARY_09 = 1518174000000L;
		training.addItem("4e - Evolve", MILLIS_2018_FEBRUARY_09, "All evolutions are induced manually, not in the midst of battle."+
		"\nThey require some conditions, like the monster being at least at a certain level, being male or female, having a certain genetic trait, holding a specific item, being happy enough, having been traded before or knowing a certain type TM move, or the current time being at a certain hour or season."+
		"\nWhen the conditions are met you can evolve the monster from its own options and status screen."
		);

		// Reused by future-improvement entry 14d.
		Long MILLIS_2017_FEBRUARY_18 = 1487415600000L;
		training.addItem("4f - TMs", MILLIS_2017_FEBRUARY_18, "TMs are generic typed moves the monster can learn to deal effective damage more often in battles. They're a little less powerful than original types but can be very useful, and you can find them in various ways."+
		"\nEach monster has affinities toward specific types, and needs to reach a certain level of satisfaction to learn a TM. Some factors determine which level:"+
		"\n- If the monster has only one type and has affinity with the TM type -> Medium"+
		"\n- If the monster has only one type and lacks affinity with the TM type -> High"+
		"\n- If the monster has two types and has affinity with the TM type -> High"+
		"\n- If the monster has two types and lacks affinity with the TM type -> Very High"
		);	
		
		
/* EXPLORATION SCREEN */
		InfoEntry explorationScreen = new InfoEntry("5 - Exploration screen");
		data.add(explorationScreen);

		// Reused by entry 5e, so the radar entry and the item-retrieving entry are flagged
		// together.
		Long MILLIS_2019_SEPTEMBER_25 = 1569405600000L;
		explorationScreen.addItem("5a - Radar", MILLIS_2019_SEPTEMBER_25, "Sometimes you can see blue arrows around your cursor."+
		"\nThese point in the direction of the nearest hidden item."+
		"\nIf you get close enough, you'll also see a sparkle on the field, telling you where it is exactly, and then even a beeping sound will start (if sound is enabled), making you understand how much you're close."+
		"\nCollect it yourself and you'll have a chance of getting multiple items!"
		);		
		
		explorationScreen.addItem("5b - Team preview", null, "An active team preview is visible inside the battle button."+
		"\nDisposition and size of the little circles will change depending on how many monsters you have in team."+
		"\nYou can set it with various options inside the Preferences."
		);

		// Reused by entry 12e.
		Long MILLIS_2016_SEPTEMBER_13 = 1473760800000L;
		explorationScreen.addItem("5c - Markers", MILLIS_2016_SEPTEMBER_13, "Hold pressed the exploration area, and you will be able to put a mark on the route: you can place only one 'Home' for now, but the other symbols (Star, Heart, Cross, Circle) can be used freely without restrictions."+
		"\nThe purpose is to mark your frequently visited places, like a friend's house, your workplace, a supermarket, and orient yourself better."+
		"\nYou can name, change or remove them in the Markers screen, from anywhere."
		);		

		explorationScreen.addItem("5d - Route collection circle", null, "You can see the main family of the route in the top corner."+
		"\nRoute family images are surrounded by a circle, that shows how many new species you can still collect in that particular route."+
		"\nA full circle means that you already have everything you can find in there."+
		"\nA big part of the circle, in black color, refers to the common family."+
		"\nA small section of the circle at the top, in gold color, refers to the rare family (legendaries)."
		);
		
		// Shares the radar timestamp. Its mention of the supporter reward from 1k is plain text
		// and creates no link between the entries.
		explorationScreen.addItem("5e - Item retrieving missions", MILLIS_2019_SEPTEMBER_25, "When you see a sparkling lost item on the field that you can't reach, you can send one monster of your team on a mission to retrieve it. Just tap on the item, and select the monster. Remember though that, if you send a monster instead of collecting it yourself, you won't have a chance to get multiple items."
		+"\nThe monster's movements speed depends on his level, his power, and his satisfaction."
		+"\nWhen he completes the mission, he'll have to rest for 15 minutes."
		+"\nYou can have up to 3 active missions at the same time."
		+"\nBe wary though, because if you start a mission and then go away without waiting for your monster's return, once he comes back to the starting point and doesn't find you there, the poor thing will have to chase after you wherever you are, searching for your trace every now and then, and if you're very far away it can take lots of time before he can catch up."
		+"\nDon't abandon your monsters! Remember that once the monster leaves for a mission, you can't remove it from the team until he comes back!"
		+"\n(On the other hand, it can be fun to play tag with them, and you can arrange races for multiple monsters toward the same item.)"
		+"\nIf you have troubles with a lost monster, consider getting the 'Recall Whistle' supporter reward!"
		);

		// Used only by entry 5f, which entry 6g refers back to by label.
		Long MILLIS_2017_MAY_24 = 1495620000000L;
		// Like entry 1i, this reads the folder name from DataPackStorage.getAppFolderName while
		// the list is built, so the text shows the value at view creation.
		explorationScreen.addItem("5f - Route photos", MILLIS_2017_MAY_24, "Hold pressed the exploration area, and you'll see an option to take a photo of the route."
		+"\nThis functionality will give you an overlay that will get attached over photos. Press the refresh button to display a new group of monsters in different positions. Toggle the team button to switch between wild monsters or your own team. Press the photo button to take a photo and to save it in your 'GMS photos' folder (which is under the '" + DataPackStorage.getAppFolderName() + "' folder)."
		);
		
		
/* TEAM MANAGEMENT */
		InfoEntry teamManagement = new InfoEntry("6 - Team Management");
		data.add(teamManagement);

		// Used only by entry 6a.
		Long MILLIS_2021_MAY_22 = 1621677600000L;
		teamManagement.addItem("6a - Boxes", MILLIS_2021_MAY_22, "Drag the monsters using the handle on the left side, to move them to a different box or to change their order."
			+"\n(In case you're using the old '2 columns' version, just tap the monsters to move them from a box to the other."
			+"\nFrom the boxes' options at the top, you can change which boxes are currently displayed, and you can also set your current setup as the default one.)"
		);

		// Used only by entry 6b.
		Long MILLIS_2022_JUNE_12 = 1655028000000L;
		teamManagement.addItem("6b - Sorting", MILLIS_2022_JUNE_12, "From the boxes' options at the top, you can choose how to sort a box."
			+"\nThere a lot of options involving levels, power grades, dates, names, satisfaction and dex number."
			+"\nYou can also set an auto-sorting option, so that the content gets sorted every time it changes."
		);

		teamManagement.addItem("6c - Customization", null, "You can add new boxes, or remove them, and name them the way you want."
		+"\nThe only unchangeable ones are 'Team' and 'Reserves'."
		);
		
		// Shares the PP timestamp introduced with entry 4c.
		teamManagement.addItem("6d - Monsters", MILLIS_2022_NOVEMBER_09, "Go to the status screen by tapping a monster's button."
		+"\nCheck the full status, give a nickname, assign/remove an item, hatch an egg, learn/forget a TM, evolve or release the monster."
		+"\nYou can also pet the monster by tapping or rubbing it. Doing so will restore a bit of their PPs when not full."
		+"\nOr tap the PP bar to use an Elixir to restore all of them in one go."
		);

		// Used only by entry 6e.
		Long MILLIS_2018_JANUARY_24 = 1516791600000L;
		teamManagement.addItem("6e - Hatch/Evolve", MILLIS_2018_JANUARY_24, "Some actions that you may think happen automatically, are actually triggered manually to allow the players to do them whenever they want."+
		"\nWhen an egg is ready to hatch, or when a monster is ready to evolve, you can do it directly from the monster's options or its status screen."
		);		

		// Shares the timestamp of entry 4e.
		teamManagement.addItem("6f - Indicators", MILLIS_2018_FEBRUARY_09, "The blue bar on right edge shows the experience points of the monsters for that level."+
		"\nFor eggs, there is a pink bar showing how much it's ready to hatch."+
		"\nIf some PP have been consumed, another bar will appear, showing how many PP are left."+
		"\nA fully yellow dna icon means that that monster is ready to evolve."+
		"\nA half gray dna icon means that that monster could evolve, if being given the proper item or being taught the proper TM. If the bottom half is yellow, you already have the needed item in your bag, and if it's black, you don't have it."
		+"\nWhile searching for the right item, the dna icon could turn half yellow and half blue when trying a TM item. This means that TM move is needed for an evolution, so you just need to let the monster learn it."
		);
		
		Long MILLIS_2018_MARCH_20 = 1521543600000L;
		// Refers to section 5f by label, so that entry's label and this text must change together.
		teamManagement.addItem("6g - Box photos", MILLIS_2018_MARCH_20, "From a box's options, select 'Take Box photo'. It works similar to route photos (see section 5f).");

		// Used only by entry 6h.
		Long MILLIS_2021_MAY_30 = 1622368800000L;
		teamManagement.addItem("6h - Team replacements", MILLIS_2021_MAY_30, "From the Team options, select 'Replace tired with reserves' to quickly reform your team by replacing tired monsters with ready ones from the top of the Reserves box."
			+"\nIn case there are not enough ready reserves to fill the entire team, the monsters with the lowest wait time will be selected."
			+"\nAvailable only in Board mode."
		);

		
/* REGION MAP */
		InfoEntry regionMap = new InfoEntry("7 - Region Map");
		data.add(regionMap);

		// Reused by entry 14i.
		Long MILLIS_2018_JANUARY_18 = 1516273200000L;
		regionMap.addItem("7a - Region Map", MILLIS_2018_JANUARY_18, "Activate the Map button to zoom out and see the whole region you're in."
		+"\nTap the map to view a specific 'gym zone' instead, and tap again to return to the whole region."
		+"\nDrag and scroll to check nearby regions."
		+"\nThe region and zone exploration percentages are shown at the top."
		+"\nDeactivate the map button to go back to the current route view."
		);
		
		regionMap.addItem("7b - Squares colors", null, "The white square shows where you are."+
		"\nThe routes you've already visited are colored, and the ones you've yet to visit are black."+
		"\nThe color of colored squares is a hint to the corresponding gym's type."
		);
		
		regionMap.addItem("7c - Markers", null, "All the markers you've put around in this region's routes will be visible from here."
		);
		
		// Used only by entry 7d.
		Long MILLIS_2017_MARCH_15 = 1489575600000L;
		regionMap.addItem("7d - Route collection circle", MILLIS_2017_MARCH_15, "Like in the exploration screen, you can see, for each route, if you already collected all the species you can find in it."+
		"\nWhile zooming on a specific 'gym zone', each route can have a rounded mark in the top-right corner. This mark has a black external section if you collected all the members of the common family, and a gold internal section regarding the rare family (legendaries)."+
		"\nTo sum up:"+
		"\n- If the mark is not shown: you still lack species from both the families."+
		"\n- If the mark is black and white: you collected the whole common family, but you still lack some rare species."+
		"\n- If the mark is white and gold: you collected the whole rare family, but you still lack some common species."+
		"\n- If the mark is black and gold: you collected both the common and the rare families."
		);		

		// Shared by entries 7e and 7f.
		Long MILLIS_2016_DECEMBER_20 = 1482231600000L;
		regionMap.addItem("7e - Highlight family", MILLIS_2016_DECEMBER_20, "Hold pressed the region map, and you will have access to a highlighting functionality."+
		"\nWith this you can research the location of families and legendaries that you have already encountered in that region."
		);		

		regionMap.addItem("7f - Show common/rare families", MILLIS_2016_DECEMBER_20, "Hold pressed the region map, and you will have a option to change the families you can see and highlight in the region map."+
		"\nYou can switch between the common families and the rare families (legendaries)."
		);			


		
/* LEAGUES & GYMS */
		InfoEntry leagues = new InfoEntry("8 - Leagues & Gyms");
		data.add(leagues);

		leagues.addItem("8a - League", null, "Every region has an established league, 8 gym leaders and 5 elites."
		+"\nGyms can be challenged in any order, and each gym leader uses a different team depending on how many badges you already have in that region."
		);			
		
		leagues.addItem("8b - Gyms", null, "Gyms can be accessed from anywhere: every gym has its own domain, and every route is placed inside one of these domains, so you always have access to a corresponding gym."+
		"\nOne of the 9 domains is the final league though, and must be challenged last."
		);		

		// Reused by entries 9c, 9d and 12g.
		Long MILLIS_2022_SEPTEMBER_04 = 1662285600000L;
		leagues.addItem("8c - Battles", MILLIS_2022_SEPTEMBER_04, "Each gym leader or elite always uses a squad of 6."
		+"\nEnough with the easy battles, these guys should be though to beat, and you need a full team to compete with them."
		);		

		
/* NPC TRAINERS */
		InfoEntry npcTrainers = new InfoEntry("9 - NPC Trainers");
		data.add(npcTrainers);

		npcTrainers.addItem("9a - Trainers", null, "NPC trainers frequently appear in routes."+
		"\nInstead of being one-shot random guys, you can encounter them multiple times and turn them into your rivals."+
		"\nEven if you're not near them, you can tap on their sprites to get some info about them."
		);
		
		npcTrainers.addItem("9b - Teams", null, "Their teams are not really random."+
		"\nThey frequently visit various routes of the zone you find them in, and just like you, they end up using what they find in their usual places."+
		"\nThis can also be useful for you..."
		);
		
		npcTrainers.addItem("9c - Battles", MILLIS_2022_SEPTEMBER_04, "Go near them to have a battle!"
		+"\nNo need to reach their exact position, they can see you from a distance."
		+"\nYou need a full team of 6 to fight them, if you don't they'll look disappointed."
		);

		npcTrainers.addItem("9d - Powering up", MILLIS_2022_SEPTEMBER_04, "Every time you beat them, they leave to train their team some more and make it stronger."
		+"\nThe next time you'll notice some more levels, or a new form... who knows how much they can grow and how strong they can become!"
		);

		// A null timestamp, so this entry never shows the new suffix.
		npcTrainers.addItem("9e - Rewards", null, "Beat them, and you'll get random rewards."
		+"\nThe more fair the fight, the more they'll be happy, and the rewards will be better!"
		+"\nThis means that your levels must be as low as possible to get the best things."
		+"\nAlso making them your frequent sparring partners will help."
		+"\nRemember that you can always see the average level of their teams by tapping their icons on the map, so you can prepare in advance."
		);		
		
		
/* COINS & SHOP */
		InfoEntry coinsShop = new InfoEntry("10 - Coins & Shop");
		data.add(coinsShop);

		// Used only by entry 10a.
		Long MILLIS_2017_APRIL_18 = 1492509600000L;
		coinsShop.addItem("10a - Coins", MILLIS_2017_APRIL_18, "Like on 3DS, you gain coins by simply traveling."+
		"\nThere's not a max per day, because it would be unfair when you go on long journeys, but the distance needed to gain coins constantly increases."+
		"\nThe count starts over the next day."+
		"\nYou can always see how much you have yet to travel for the next coin."
		);		
		
		coinsShop.addItem("10b - Shop", null, "In the in-game shop you can spend coins to buy catching items, evolutionary items and much more."+
		"\nDaily offers change everyday, and every player sees the same items so you can even tell your friends what's up in the store today."+
		"\nYou can also sell your items if you don't need them."
		);
		
		coinsShop.addItem("10c - Eggs", null, "The only not changing daily offer is the random egg."+
		"\nYou can have only one per day, but every player gets a different egg with a different content."
		);
		
		coinsShop.addItem("10d - Item Grabber Boost", null, "A peculiar item in the shop is the Item Grabber Boost."+
		"\nIt extends your item grabbing range by 20+ meters, so you can get hidden items even when they appear in some private property or some house."+
		"\nBut remember to be already as close as possible when you buy it, because the effect expires in just 1 minute!"
		);

		// Shared by entries 10e and 11c.
		Long MILLIS_2017_MARCH_06 = 1488798000000L;
		coinsShop.addItem("10e - Baits", MILLIS_2017_MARCH_06, "Foods will attract swarms of monsters, Meeting posters will attract trainers. 'Daily products' change everyday."+
		"\nSee the baits section in the guide for how to use them."
		);		

		coinsShop.addItem("10f - PP Elixirs", MILLIS_2022_NOVEMBER_09, "PP Elixirs will completely restore a monster's PPs."+
		"\nYou can use them from the status screen, just tap the PP bar and confirm your choice."
		);		
		
		
/* BAITS */
		InfoEntry baits = new InfoEntry("11 - Baits");
		data.add(baits);
	
		// Shared by entries 11a and 11b.
		Long MILLIS_2017_MARCH_02 = 1488452400000L;
		baits.addItem("11a - How to use baits", MILLIS_2017_MARCH_02, "Baits can be purchased in the shop."+
		"\nYou can set them on your markers, by tapping on them in the map or in the markers screen. (To create a marker where you are, long-press the exploration area)"+
		"\nOnce a bait has been set, you'll have to wait 12 hours to see the effects."+
		"\nAfter 12 hours, the bait will be ready, and from that moment, you will have 24 hours to make use of it."+
		"\nIf 36 hours (12+24) pass after a bait has been set without any interaction, the bait will vanish."+
		"\nYou can make this become a daily activity."+
		"\nYou can check the status and the time remaining by tapping on a marker, on the map or in the markers screen. Of course, if you remove your marker while it has a bait, you'll lose the bait."
		);		

		baits.addItem("11b - Food Baits", MILLIS_2017_MARCH_02, "Food Baits can be generic or typed. Generic ones can attract all types of monsters, while typed ones attract only specific types."+
		"\nOnce a food bait is ready after 12 hours, you will just have to get near enough to find the swarming family you have attracted."+
		"\nAlternatively, you can set the activation to 'manual' in the preferences, and you'll have to tap the marker to activate it."+
		"\nBut be aware! Once that happens, the swarm will start moving away, so you have only 30 minutes before the bait is consumed and the effects disappear!"+
		"\nAlso, make sure you stay near the bait you set, because, the more nearby you are, the better the chances to encounter the swarming family in battle. You can see all these info anytime by tapping on the marker while the effects are active."
		);		

		baits.addItem("11c - Meeting posters", MILLIS_2017_MARCH_06, "A Meeting poster will attract npc trainers, from your local zone or from the entire region, depending on the type."
		+"\nYou can also decide what level the trainers should be!"
		+"\nThis bait type has no 'activation': the bait will remain set until you send all the trainers away or until 36h has passed."
		+"\nYou can even use this to train all the trainers around and make them all stronger!"
		);		
		
		
/* TRAINER PANEL */
		InfoEntry trainerPanel = new InfoEntry("12 - Trainer panel");
		data.add(trainerPanel);

		// Used only by entry 12a.
		Long MILLIS_2017_SEPTEMBER_03 = 1504432800000L;
		trainerPanel.addItem("12a - Trainer Profile", MILLIS_2017_SEPTEMBER_03, "Your trainer traits and your achievements."+
		"\nYou can register your name, up to 3 titles, a trainer image and your main team. Your card will be shared with any other player you trade or battle with, and you can view the other players' cards just below."+
		"\nThe achievements are a lot already but will continue to be expanded through time."+
		"\nTap the circles to get new titles, or to know what to do to fill them!"+
		"\nEnter hide mode and tap any of them to set them as hidden."
		);			

		trainerPanel.addItem("12b - Dex", null, "Your index of seen and obtained monsters."+
		"\nNeedless to say, try to fill it all!"
		);
		
		trainerPanel.addItem("12c - Badges", null, "The summary of all the badges you've earned battling against gym leaders and elites."
		);
		
		trainerPanel.addItem("12d - Items", null, "A summary of all your (unassigned) items."+
		"\nIf you received some key items as a supporter reward, you can activate them here."
		);
		
		trainerPanel.addItem("12e - Markers", MILLIS_2016_SEPTEMBER_13, "A summary of all the markers you placed around the world."+
		"\nTap them to access their options: you can give them a name to recognize them better, change their symbol, or remove them."
		);		

		// Used only by entry 12f.
		Long MILLIS_2017_JUNE_20 = 1497952800000L;
		trainerPanel.addItem("12f - Stats", MILLIS_2017_JUNE_20, "A detailed chart of your travel records in the last two weeks."+
		"\nTap the columns, representing the days, to see a detailed breakdown of your whole day in the chart above."+
		"\nTap the points in your day chart to view the precise values."+
		"\nRemember that you can zoom them in and out with your fingers!"
		);		

		// One long entry built by string concatenation. Each option starts on its own line through
		// a leading newline, and the whole text lands in a single subtitle view.
		trainerPanel.addItem("12g - Preferences", MILLIS_2022_SEPTEMBER_04, "Available options include (for now):"
		+"\n- Dex layout: the new grid, or the old list version if you want."
		+"\n- Dex type: normal for most players, and shiny mode for hardcore shiny hunters. (only if the pack supports shinies)"
		+"\n- New Dex entry notices: enable or disable them."
		+"\n- Team preview: the preview shows how much recovery time is left for each monster, but you can also set it to show the PP status, or both."
		+"\n- Behavior notices: show or hide them."
		+"\n- Swarm activation: automatic or manual activation of baits."
		+"\n- Location Tracking: both satellites and wi-fi spots, or just satellites."
		+"\n- Visible Monsters: you can select whether monsters appear on field or not. You can also choose to only allow common monsters, so that appearances of rare monsters in unreachable places won't be frustrating."
		+"\n- Keep Screen On: in case you want the game to keep the screen on while playing."
		+"\n- Battle Background: you can select whether to have terrain backgrounds in battle or the old full white screen."
		+"\n- NPC battles: select your preferred style, the classic and fast 'Automatic' or one of the new interactive ones. With 'Turns & Advantages', you'll have to select monsters based on the potential advantages you can have with the next opponents (this style is currently used in bluetooth battles). With the new 'Turns & Health', you can keep using monsters multiple times as long as they remain healthy, although with possibly decreased power, for a last-monster-standing challenge."
		+"\n- Boxes management: use the new board with draggable elements, or the old two-columns system."
		+"\n- Status access (List): the way you prefer accessing a monster's status screen, only for the List layout."
		+"\n- Auto-Backups Interval: set the preferred time interval for your automatic backups."
		+"\n- Measurement system: metric or imperial."
		+"\n- Monster Names Style: if supported by the pack, you can select the language used for the monsters' names."
		+"\n- Images Style: if supported by the pack, you can select the style used for the monsters' images."
		+"\n- Images filters: with some packs, images could look better unfiltered (pixelated)."
		+"\n- Notification style: depending on the device, different notification styles could be better looking. (only on newer devices)"
		+"\n- Sounds allowed: select which sound types you want to allow."
		+"\n- Select music folder: select the folder of your device from where the mp3 songs will be loaded, it also shows how many songs there are."
		);	

		// Reused by entries 14k and 14l.
		Long MILLIS_2017_AUGUST_27 = 1503828000000L;
		trainerPanel.addItem("12h - Trade / Battle", MILLIS_2017_AUGUST_27, "Trade monsters or battle via bluetooth with your friends! You need to set a name for your trainer to use this."
		+"\nShout that you want to trade or battle, and wait for other players, or tap the name of a player in your list. After a connection is established, choose what you want to do."
		+"\n- When trading, both will get to choose what to trade among their active team. Please note that you can't trade the ones with a level superior to the other trainer's max level reached."
		+"\n- When battling, you'll get to choose which monster to use for each phase, and some hints will let you know the probability of it having an Effectiveness bonus higher than the opponent."
		+"\nThese functionalities are still in testing and to be improved over time. If you have troubles, try restarting the app."
		);		
		
		// Shares the timestamp of entry 1c.
		trainerPanel.addItem("12i - Backup", MILLIS_2016_DECEMBER_11, "Backups of your save data are not really required but, since the game is still in development, it's best if you do one every now and then, just to be safe."+
		"\nSo that in the unlikely case of grave problems, you can rest assured that your adventure is safe."+
		"\nYou only need very few seconds to make one anyway."+
		"\nThey're also useful to report bugs. If you find a bug related to your save game, send it to me and I'll include a fix in the next update."+
		"\nNote that the system creates some automatic backups anyway, every now and then, but they eventually get deleted, so it's still recommended to do them manually sometimes. User-created backups never get deleted."
		);		
		
		
/* OPTIONAL ONLINE FEATURES */
		InfoEntry onlineFeatures = new InfoEntry("13 - Optional online functionalities");
		data.add(onlineFeatures);
		
		// The timestamp is passed as a literal rather than a named local. It behaves the same,
		// autoboxed to Long like the others. The two consecutive newlines leave one blank line in
		// the text.
		onlineFeatures.addItem("13a - Real world map", 1758470948000L, "Activate it from the preferences!"
            + "\nWhen on the route or region map, double tap to see the real world map. You can also see it when looking at past regions through the Badges screen."
            + "\n"
            + "\nFirst double tap = show real map in transparency"
            + "\nSecond double tap = show real map only"
            + "\nThird double tap = restore to normal"
		);


		/* FUTURE IMPROVEMENTS */
		InfoEntry futureImprovements = new InfoEntry("14 - Future improvements");
		data.add(futureImprovements);

		// Entries without a timestamp, like this one, are never flagged new.
		futureImprovements.addItem("14a - Graphics improvements", null, "Not really my area of expertise, sorry!");
		
		// Shared by entries 14b, 14e and 14h.
		Long MILLIS_2017_FEBRUARY_03 = 1486119600000L;
		futureImprovements.addItem("14b - Multiplayer modes", MILLIS_2017_FEBRUARY_03, "(Partially done) Mainly battles and trades with nearby players, but also achievement synchronization with other players everywhere." );
		
		futureImprovements.addItem("14c - Recover items", null, "Buyable potions to make monsters recover fast." );
		
		// Shares the timestamp of entry 4f.
		futureImprovements.addItem("14d - Personalities", MILLIS_2017_FEBRUARY_18, "(Partially done) MBTI instead of the current 6 personalities, with tons of new behaviours and deeper monster unique traits system." );

		futureImprovements.addItem("14e - Satisfaction", MILLIS_2017_FEBRUARY_03, "(Partially done) Enhanced satisfaction system to enable evolution by happiness and affect battles outcomes." );

		futureImprovements.addItem("14f - Backgrounds", null, "Secret enhancements to have landscapes more similar to the real world and feeling more alive." );
		
		futureImprovements.addItem("14g - Trainer cursor", null, "Customizable cursor, with the first monster following you." );

		futureImprovements.addItem("14h - Location tracking", MILLIS_2017_FEBRUARY_03, "(Partially done) Hybrid location tracking system, to have less problems inside buildings." );

		futureImprovements.addItem("14i - Region scrolling", MILLIS_2018_JANUARY_18, "(Partially done) Region scrolling to see neighboring regions or wherever else you've been." );

		futureImprovements.addItem("14j - Side games", null, "I won't reveal much for now, but I have some ideas for simple management and tamagotchi-style side games." );
			
		futureImprovements.addItem("14k - Dynamic battles", MILLIS_2017_AUGUST_27, "(Partially done) More dynamic battles against npc trainers and other players." );
		
		futureImprovements.addItem("14l - Better npc trainers", MILLIS_2017_AUGUST_27, "(Partially done) Npc trainers will have not only a name, but also a category, a customizable appearance, a personality and catchphrases." );		
		
		futureImprovements.addItem("14m - Want more?", null, "Suggest it! Post on discord or reddit or send me an email ;)" );		
		
		
/* SET DATA ON ADAPTER */
		InfoAdapter infoAdapter = new InfoAdapter(inflater);
		// Must come before setAdapter: once the adapter is attached the list may ask for counts,
		// and getGroupCount on a null list would throw.
		infoAdapter.setGroups(data);
		expandableListView.setAdapter(infoAdapter);
		// Handles every group tap itself, so the list's built-in expand and collapse does not run
		// alongside the animated one.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView listView, View view, int groupPosition, long id) {
				// Expansion state is read from the list rather than stored here, so the toggle
				// stays correct however the group was opened.
				if (expandableListView.isGroupExpanded(groupPosition)) {
					expandableListView.collapseGroupWithAnimation(groupPosition);
				} else {
					expandableListView.expandGroupWithAnimation(groupPosition);
				}
				// Returning true marks the click as handled. Returning false would let
				// ExpandableListView also toggle the group itself, without animation.
				return true;
			}
		});

		// Looked up by numeric view id and cast to Button. The layout must contain a Button with
		// that id, or the cast or the listener call below fails.
		actionButton = (Button) superView.findViewById(2131296691);
		// The button's only action is ScreenNavigator.showMain().
		actionButton.setOnClickListener(new DebouncedClickListener() {

			// Only this callback is overridden; when it runs is decided by DebouncedClickListener.
			@Override
			public void onDebouncedClick(View view) {
				ScreenNavigator.showMain();
			}
		});


      // Returned unattached, leaving the fragment framework to add it to container.
      return superView;

	}
}
