/*
 * Shows two pet boxes side by side, each picked by an index into GameData's boxes, and moves a pet
 * to the opposite box when its card is clicked and GameData allows it. Each arrow button opens a
 * menu to order, photograph, rename, delete, switch, add or save the box pair as default. Nearly
 * all state is static and exposed through the package-level accessors at the end. reloadTeams
 * rebuilds both columns from GameData. start3 needs the views and handler made in onCreateView; it
 * starts a thread that, on each full second while ready, posts updater to refresh busy cards until
 * stop clears active.
 */
package com.galleto.gms.activities;

import app.core.DialogHelper;
import app.core.ScreenNavigator;
import app.core.SpeciesData;

import app.bait.GameData;

import app.cards.AppUtils;
import app.cards.PetCard;
import app.cards.Action;
import app.cards.Pet;
import app.cards.StringCallback;
import app.cards.DebouncedClickListener;

import com.galleto.gms.R;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class TeamActivity extends Fragment
{
	/**
	 * Cards that reported busy when added; refreshAllEntries updates only these and drops any that
	 * are no longer busy.
	 */
	private static List<PetCard> entries;
	private RelativeLayout parentView;
	private static LinearLayout leftBox;
	private static LinearLayout rightBox;
	/**
	 * Each list mirrors, in order, the card views in its column; attachEntry and detachEntry
	 * change both together.
	 */
	private static List<PetCard> leftEntries;
	private static List<PetCard> rightEntries;
	/**
	 * Box indices shown on each side; 0 and 1 are the two fixed boxes, and custom boxes follow
	 * from 2 up to getCustomBoxCount() + 1.
	 */
	private static int leftIndex;
	private static int rightIndex;
	private static boolean active;
	/**
	 * Generation counter: each start3 increments it, so an older refresh thread sees a mismatch
	 * and leaves its loop.
	 */
	private static volatile int ticker;
	/**
	 * False while reloadTeams rebuilds the columns, so the refresh thread posts nothing in the
	 * meantime.
	 */
	private static boolean ready;
	private static Handler handler;
	private static Runnable updater;
	private static TextView leftLabel;
	private static TextView rightLabel;
	private static ImageButton leftArrow;
	private static ImageButton rightArrow;
	private static Button backToGame;
	private static TextView restrictionMsg;
	/**
	 * Option read in start3 and passed to every PetCard built afterwards.
	 */
	private static int status;
	private FragmentActivity context;
	
	/**
	 * value 0 builds the card in the left column and 1 in the right. type is this card's box and
	 * sideIndex the opposite one, both captured now, so every slot change needs reloadTeams to
	 * rebuild the cards with the new indices.
	 */
	private void addEntry(final Pet pet, final int value)
	{
		final int type = value == 0 ? leftIndex : rightIndex;
		final int sideIndex = value == 0 ? rightIndex : leftIndex;
		final LinearLayout team = value == 0 ? leftBox : rightBox;
		final List<PetCard> currentEntries = value == 0 ? leftEntries : rightEntries;
		final PetCard item = new PetCard(context, pet, new Action()
		{
			public void call()
			{
				// REFRESH ALL
				reloadTeams();
			}

		}, status);
		// On click, GameData.canMovePet decides whether the pet may leave this box for the other;
		// a refused move changes nothing.
		item.setClickActions(new Action()
		{
			public void call()
			{
				if( GameData.canMovePet(pet.getUid(), type, sideIndex) )
				{
					if( item.isBusy() )
					{
						// A moved busy card leaves entries so the timer stops updating a view that
						// is being detached.
						entries.remove(item);
					}
					// remove from this team
					detachEntry(team, currentEntries, item);
					// reindex the remaining entries
					for( int j = 0; j < currentEntries.size(); j++ )
					{
						PetCard card = currentEntries.get(j);
						// Slots follow list order, so after removing slot 1 of three cards the
						// former slot 2 becomes slot 1.
						card.getPet().setBoxSlot(j);
					}
					// Box 0 carries the MIN/MAX hint, so it is recounted after a card leaves it.
					if( type == 0 )
						refreshCountHint();
					// add item in another team
					pet.setBoxNumber(sideIndex);
					// The other list's size before the add puts the pet at the end: with 4 cards
					// there it gets slot 4.
					pet.setBoxSlot((value == 0 ? rightEntries : leftEntries).size());
					// A new card is built for the opposite column, with its own click action
					// pointing back to this side.
					addEntryAt(TeamActivity.this, pet, value == 0 ? 1 : 0);
					refreshLabels(TeamActivity.this);
					// Refreshes busy cards at once instead of waiting for the next tick.
					refreshEntries();
				}
			}
		}, status);
		// The card is attached before updateCountHint runs, because the hint counts the column's
		// child views.
		attachEntry(team, currentEntries, item);
		if( item.isBusy() )
		{
			entries.add(item);
		}
		if( type == 0 )
			updateCountHint();
	}

	/**
	 * Adds the view and the list entry together so the two stay aligned.
	 */
	private void attachEntry(LinearLayout view, List<PetCard> players, PetCard item)
	{
		view.addView(item.root);
		players.add(item);
	}

	private void detachEntry(LinearLayout view, List<PetCard> entries, PetCard item)
	{
		view.removeView(item.root);
		entries.remove(item);
	}

	private void renameTeam(final int index)
	{
		final StringCallback callback = new StringCallback()
		{
			public void accept(String input)
			{
				// Null or empty input keeps the old name, but the teams are still reloaded.
				if( input == null || input.isEmpty() )
					input = null;
				if( input != null )
				{
					GameData.setBoxName(input, index);
				}
				reloadTeams();
			}
		};
		DialogHelper.showLimitedInputDialog("New name for " + GameData.getBoxName(index), "", "Give this name", callback);
	}

	private static void refreshAllEntries()
	{
		// Cards to drop are gathered in a second list, because removing from entries inside the
		// for-each would throw ConcurrentModificationException.
		List<PetCard> toRemove = null;
		// One timestamp is shared, so every timer in this pass shows the same moment.
		long now = System.currentTimeMillis();
		for( final PetCard entry : entries )
		{
			if( !entry.isBusy() )
			{
				if( toRemove == null )
					toRemove = new ArrayList();
				toRemove.add(entry);
			}
			else
			{
				if( entry.isTrainable() )
					entry.updateStatus(true, true);
				if( entry.isEnergyShown() )
					entry.updateEnergy(true);
				if( entry.isDistanceShown() )
					entry.updateDistance(true);
				if( entry.isTimerShown() )
					entry.updateTimer(now, true);
			}
		}
		if( toRemove != null )
			for( final PetCard entry : toRemove )
			{
				entries.remove(entry);
			}
	}

	private void updateLabels()
	{
		// Box 0 shows its name alone; any other box appends its size, as in "name (5)".
		leftLabel.setText(GameData.getBoxName(leftIndex) + (leftIndex == 0 ? "" : " (" + GameData.getBoxSize(leftIndex) + ")"));
		rightLabel.setText(GameData.getBoxName(rightIndex) + (rightIndex == 0 ? "" : " (" + GameData.getBoxSize(rightIndex) + ")"));
	}

	private void reloadTeams()
	{
		long a = System.currentTimeMillis();
		// Keeps the refresh thread from posting while the cards are rebuilt.
		ready = false;
		if( entries != null )
			entries.clear();
		// The old entries list is emptied, then replaced with a fresh one that addEntry fills
		// again.
		entries = new ArrayList();
		leftBox.removeAllViews();
		leftEntries.clear();
		rightBox.removeAllViews();
		rightEntries.clear();
		updateLabels();
		long b = System.currentTimeMillis();
		final Pet left[] = GameData.getBoxPets(leftIndex);
		long c = System.currentTimeMillis();
		// A null pet array leaves that column empty.
		if( left != null )
		{
			for( int i = 0; i < left.length; i++ )
			{
				addEntry(left[i], 0);
			}
		}
		long d = System.currentTimeMillis();
		final Pet right[] = GameData.getBoxPets(rightIndex);
		long e = System.currentTimeMillis();
		if( right != null )
		{
			for( int i = 0; i < right.length; i++ )
			{
				addEntry(right[i], 1);
			}
		}
		long f = System.currentTimeMillis();
		// Both columns are complete, so refreshes may resume.
		ready = true;
	}

	private void setupSlotButton(final int value)
	{
		final ImageButton v = (ImageButton) (value == 0 ? leftArrow : rightArrow);
		v.setOnClickListener(new DebouncedClickListener()
		{
			@Override
			public void onDebouncedClick(View v)
			{
				// The index is read when clicked, not at setup, so the menu always matches the box
				// now shown on that side.
				int boxIndex = value == 0 ? getLeftSlot() : getRightSlot();
				final int isLeft = value;
				// INIT
				String menuTitle = GameData.getBoxName(boxIndex) + " options";
				final int boxSize = GameData.getBoxSize(boxIndex);
				String[] items;
				Action[] actions;
				boolean hasCamera = getHost(TeamActivity.this).getPackageManager().hasSystemFeature("android.hardware.camera");
				int available = GameData.getCustomBoxCount();
				// order, add, default and one entry per box that is not shown
				int n = available + 3;
				// Example: 2 custom boxes, no camera, box 3 shown: n = 2 + 3 + 2 = 7, that is
				// order, rename, delete, two switch entries (4 boxes minus the 2 shown), add and
				// default.
				if( hasCamera )
					n = available + 4;
				if( boxIndex > 1 )
					n += 2;
				items = new String[n];
				actions = new Action[n];
				items[0] = "Order by...";
				actions[0] = new Action()
				{
					public void call()
					{
						String[] items;
						Action[] actions;
						// INIT
						items = new String[9];
						actions = new Action[9];
						items[0] = "Level (min)";
						actions[0] = new Action()
						{
							public void call()
							{
								GameData.sortBox(0, boxIndex);
								reloadTeams();
							}
						};
						items[1] = "Level (max)";
						actions[1] = new Action()
						{
							public void call()
							{
								GameData.sortBox(1, boxIndex);
								reloadTeams();
							}
						};
						items[2] = "Power (min)";
						actions[2] = new Action()
						{
							public void call()
							{
								GameData.sortBox(2, boxIndex);
								reloadTeams();
							}
						};
						items[3] = "Power (max)";
						actions[3] = new Action()
						{
							public void call()
							{
								GameData.sortBox(3, boxIndex);
								reloadTeams();
							}
						};
						items[4] = "Date caught (recent)";
						actions[4] = new Action()
						{
							public void call()
							{
								GameData.sortBox(4, boxIndex);
								reloadTeams();
							}
						};
						items[5] = "Date caught (old)";
						actions[5] = new Action()
						{
							public void call()
							{
								GameData.sortBox(5, boxIndex);
								reloadTeams();
							}
						};
						items[6] = "Dex number";
						actions[6] = new Action()
						{
							public void call()
							{
								GameData.sortBox(6, boxIndex);
								reloadTeams();
							}
						};
						items[7] = "Name";
						actions[7] = new Action()
						{
							public void call()
							{
								GameData.sortBox(7, boxIndex);
								reloadTeams();
							}
						};
						items[8] = "Satisfaction (max)";
						actions[8] = new Action()
						{
							public void call()
							{
								GameData.sortBox(8, boxIndex);
								reloadTeams();
							}
						};
						DialogHelper.showItemsDialog("Order " + AppUtils.toLowerLocale(SpeciesData.boxKeyword) + " by...", items, actions, null);
					}
				};
				int index;
				if( hasCamera )
				{
					items[1] = "Take " + AppUtils.capitalize(SpeciesData.boxKeyword) + " photo";
					actions[1] = new Action()
					{
						public void call()
						{
							// The box is recorded before the camera opens so the photo can be
							// matched to this box afterwards.
							MainActivity.pendingPhotoSlot = boxIndex;
							MainActivity.instance.openCamera();
						}
					};
					index = 2;
				}
				else
					index = 1;
				// Rename and delete are offered only for custom boxes, never for the fixed boxes 0
				// and 1.
				if( boxIndex > 1 )
				{
					items[index] = "Rename " + AppUtils.toLowerLocale(SpeciesData.boxKeyword);
					actions[index] = new Action()
					{
						public void call()
						{
							renameTeam(boxIndex);
						}
					};
					index++;
				}
				if( boxIndex > 1 )
				{
					items[index] = "Delete " + AppUtils.toLowerLocale(SpeciesData.boxKeyword);
					actions[index] = new Action()
					{
						public void call()
						{
							// An empty box is removed at once; a box with pets needs three
							// confirmations.
							if( boxSize == 0 )
							{
								// IF EMPTY
								if( GameData.removeBox(boxIndex) )
								{
									if( value == 0 )
									{
										// Removing a box shifts higher indices down by one.
										// Example: left 3, right 4, three custom boxes (2 to 4);
										// delete 3 leaves two custom boxes. Right 4 becomes 3,
										// left 3 equals right and drops to 2, and 2 - 2 = 0 is
										// below 2, so the loop stops.
										if( getRightSlot() > getLeftSlot() )
											setRightSlot(getRightSlot() - 1);
										while( getLeftSlot() == getRightSlot() || getLeftSlot() - 2 >= GameData.getCustomBoxCount() )
											setLeftSlot(getLeftSlot() - 1);
									}
									if( value == 1 )
									{
										// Mirror of the left-side case: the left index shifts down
										// if above the removed box, then the right index drops
										// until distinct and in range.
										if( getLeftSlot() > getRightSlot() )
											setLeftSlot(getLeftSlot() - 1);
										while( getRightSlot() == getLeftSlot() || getRightSlot() - 2 >= GameData.getCustomBoxCount() )
											setRightSlot(getRightSlot() - 1);
									}
								}
								reloadTeams();
							}
							else
							{
								// IF NOT EMPTY
								String message = "Are you really sure you want to delete the " + AppUtils.toLowerLocale(SpeciesData.boxKeyword) + "?\n" + "You'll also " + AppUtils.toLowerLocale(SpeciesData.releaseKeyword) + " the " + (boxSize > 1 ? boxSize + " " + SpeciesData.monsterKeyword + "s" : SpeciesData.monsterKeyword) + " inside!";
								new DialogHelper.DialogBuilder(message, "Yes, " + AppUtils.toLowerLocale(SpeciesData.releaseKeyword) + " everyone!", "Wait, no!").setPositiveStyleDanger().setPositiveAction(new Action()
								{
									public void call()
									{
										String sub = "This is going to delete the " + AppUtils.toLowerLocale(SpeciesData.boxKeyword) + " " + GameData.getBoxName(boxIndex) + " and " + AppUtils.toLowerLocale(SpeciesData.releaseKeyword) + " the " + (boxSize > 1 ? boxSize + " " + SpeciesData.monsterKeyword + "s" : SpeciesData.monsterKeyword) + " inside...\n" + "Are you really really sure?";
										new DialogHelper.DialogBuilder(sub, "Yes, " + AppUtils.toLowerLocale(SpeciesData.releaseKeyword) + " everyone!", "Wait, no!").setPositiveStyleDanger().setPositiveAction(new Action()
										{
											public void call()
											{
												Pet pet;
												// first pet in the box
												Pet list[] = GameData.getPetsFrom(boxIndex, 1);
												pet = list[0];
												String message = "Do you really want to " + AppUtils.toLowerLocale(SpeciesData.releaseKeyword) + " " + pet.displayName() + (boxSize > 1 ? " and all the others" : "") + " and delete the " + AppUtils.toLowerLocale(SpeciesData.boxKeyword) + "?\n" + "This is the final confirmation.";
												new DialogHelper.DialogBuilder(message, "Yes, " + AppUtils.toLowerLocale(SpeciesData.releaseKeyword) + " everyone!", "Wait, no!").setPositiveStyleDanger().setPositiveAction(new Action()
													{
														public void call()
														{
															if( GameData.removeBox(boxIndex) )
															{
																// Same index adjustment as the empty-box path, run
																// after the last confirmation.
																if( isLeft == 0 )
																{
																	if( getRightSlot() > getLeftSlot() )
																		setRightSlot(getRightSlot() - 1);
																	while( getLeftSlot() == getRightSlot() || getLeftSlot() - 2 >= GameData.getCustomBoxCount() )
																		setLeftSlot(getLeftSlot() - 1);
																}
																if( isLeft == 1 )
																{
																	if( getLeftSlot() > getRightSlot() )
																		setLeftSlot(getLeftSlot() - 1);
																	while( getRightSlot() == getLeftSlot() || getRightSlot() - 2 >= GameData.getCustomBoxCount() )
																		setRightSlot(getRightSlot() - 1);
																}
															}
															reloadTeams();
														}

													})
													.show2();
											}

										}).show2();
									}

								})
									.show2();
							}
						}
					};
					index++;
				}
				// Walks every box, 0 to available + 1, skipping the two shown, which leaves
				// available entries as n assumed.
				for( int i = 0; i < available + 2; i++ )
				{
					if( getLeftSlot() != i && getRightSlot() != i )
					{
						items[index] = "Switch to " + GameData.getBoxName(i) + " (" + GameData.getBoxSize(i) + ")";
						final int ad = i;
						actions[index] = new Action()
						{
							public void call()
							{
								if( value == 0 )
									setLeftSlot(ad);
								else
									setRightSlot(ad);
								reloadTeams();
							}
						};
						index++;
					}
				}
				items[index] = "Add new " + AppUtils.toLowerLocale(SpeciesData.boxKeyword);
				actions[index] = new Action()
				{
					public void call()
					{
						// addNewBox returns the new box's index, which is then shown on the side
						// whose menu was opened.
						int n = GameData.addNewBox();
						if( value == 0 )
							setLeftSlot(n);
						else
							setRightSlot(n);
						reloadTeams();
					}
				};
				// The pre-increment steps past the add entry, so this fills the last element, n -
				// 1.
				items[++index] = "Set default setup...";
				actions[index] = new Action()
				{
					public void call()
					{
						final String message = "Do you want to save these boxes as the default setup?" + "\n\n" + "Left: " + GameData.getBoxName(getLeftSlot()) + "\n" + "Right: " + GameData.getBoxName(getRightSlot());
						new DialogHelper.DialogBuilder(message, "Proceed!", "Don't...").setPositiveStyleDefault().setPositiveAction(new Action()
						{
							public void call()
							{
								// The toast appears only when saving reports success.
								if( GameData.saveDefaultSetup(getLeftSlot(), getRightSlot()) )
									DialogHelper.showToast("Default boxes set");
							}

						}).show2();
					}

				};
				DialogHelper.showItemsDialog(menuTitle, items, actions, null);
			}
		});
	}
	

	/**
	 * Saved pair: position 0 is the left box and position 1 the right box.
	 */
	public static void loadSlots()
	{
		int[] currents = GameData.getSavedBoxes();
		leftIndex = currents[0];
		rightIndex = currents[1];
	}

	public void stop()
	{
		// Clearing active ends the refresh thread's loop at its next wake-up.
		active = false;
		ready = false;
	}

	public void start3()
	{
		// Read on each start, so cards built by reloadTeams use the current option.
		status = GameData.getOptionIndex(OptionsActivity.statusAccessKey);
		reloadTeams();
		active = true;
		// Captured per thread; a later start3 raises ticker and retires this thread.
		final int generation = ++ticker;
		new Thread()
		{
			@Override
			public void run()
			{
				while( active && generation == ticker )
				{
					if( ready )
						handler.post(updater);
					try
					{
						// wake up on the next full second
						long whole = 1000;
						long current = System.currentTimeMillis();
						// Example: at 12345 ms, 12345 % 1000 = 345, so it sleeps 655 ms and wakes
						// at 13000.
						long sleep = whole - current % whole;
						Thread.sleep(sleep);
					}
					catch(InterruptedException e)
					{
						// An interrupt only cuts the sleep short; the loop still checks active and
						// the generation.
						e.printStackTrace();
					}
				}
			}

		}.start();
	}
	
	private static void updateCountHint()
	{
		// Only box 0 gets the hint, looked for on the left first, then the right; with box 0 on
		// neither side nothing happens.
		final ViewGroup layout = (ViewGroup) (leftIndex == 0 ? leftBox : rightIndex == 0 ? rightBox : null);
		if( layout != null )
		{
			// Removed first so the child count covers cards only; counts other than 1 or 6 leave
			// the hint off.
			layout.removeView(restrictionMsg);
			int n = layout.getChildCount();
			if( n == 1 )
			{
				restrictionMsg.setText("MIN");
				layout.addView(restrictionMsg);
			}
			if( n == 6 )
			{
				restrictionMsg.setText("MAX");
				layout.addView(restrictionMsg);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		context = super.getActivity();
		parentView = (RelativeLayout) inflater.inflate(R.layout.team_scroll, container, false);
		leftBox = (LinearLayout) parentView.findViewById(R.id.Dex_leftTeam);
		rightBox = (LinearLayout) parentView.findViewById(R.id.Dex_rightTeam);
		leftEntries = new ArrayList();
		rightEntries = new ArrayList();
		leftLabel = (TextView) parentView.findViewById(R.id.Rest_leftTeamLabel);
		rightLabel = (TextView) parentView.findViewById(R.id.Rest_rightTeamLabel);
		leftArrow = (ImageButton) parentView.findViewById(R.id.leftPicker);
		rightArrow = (ImageButton) parentView.findViewById(R.id.rightPicker);
		backToGame = (Button) parentView.findViewById(R.id.Dex_backToGame);
		// A single red TextView is reused and moved to whichever column shows box 0.
		restrictionMsg = new TextView(context);
		restrictionMsg.setTextColor(Color.RED);
		// Starts with box 0 on the left and box 1 on the right.
		leftIndex = 0;
		rightIndex = 1;
		setupSlotButton(0);
		setupSlotButton(1);
		backToGame.setOnClickListener(new DebouncedClickListener()
		{
			@Override
			public void onDebouncedClick(View v)
			{
				ScreenNavigator.showMain();
			}
		});
		// The no-argument Handler binds to the creating thread's Looper, so updater posted by the
		// refresh thread runs on the UI thread.
		handler = new Handler();
		updater = new Runnable()
		{
			public void run()
			{
				refreshEntries();
			}
		};
		return parentView;
	}

	/**
	 * Package-level static accessors expose the shared state and the private methods to other
	 * code.
	 */
	static List<PetCard> getEntries() { return entries; }
	static FragmentActivity getHost(TeamActivity fragment) { return fragment.context; }
	static void addEntryAt(TeamActivity fragment, Pet pet, int boxIndex) { fragment.addEntry(pet, boxIndex); }
	static void promptRename(TeamActivity fragment, int boxIndex) { fragment.renameTeam(boxIndex); }
	static void refreshLabels(TeamActivity fragment) { fragment.updateLabels(); }
	static void reloadAll(TeamActivity fragment) { fragment.reloadTeams(); }
	static void removeEntryFrom(TeamActivity fragment, LinearLayout box, List<PetCard> list, PetCard card) { fragment.detachEntry(box, list, card); }
	static boolean isLoaded() { return ready; }
	static int getLeftSlot() { return leftIndex; }
	static int getRightSlot() { return rightIndex; }
	static void setLeftSlot(int value) { leftIndex = value; }
	static void setRightSlot(int value) { rightIndex = value; }
	static Handler getHandler() { return handler; }
	static Runnable getRefreshTask() { return updater; }
	static boolean isRunning() { return active; }
	static void refreshCountHint() { updateCountHint(); }
	static void refreshEntries() { refreshAllEntries(); }
}
