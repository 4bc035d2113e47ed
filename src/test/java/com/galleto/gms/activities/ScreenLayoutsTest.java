/*
 * A single Robolectric test checks that each layout in LAYOUTS contains every listed view id, and
 * that each view found is an instance of the listed class. After binding a LocationService and
 * setting up MainActivity, it searches the decor view for activity_main and inflates every other
 * layout by name. Each spec string is split into groups: "=X" checks the root, and "Class:id,id"
 * checks ids found under it. viewClass turns the simple class names into classes by trying
 * PACKAGES in order. Mismatches are gathered across all entries and reported together in one
 * assertion.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.widget.FrameLayout;
import com.galleto.gms.services.LocationService;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each layout a screen inflates, with the views that screen looks up and the class it casts them to
 * ("=X" is the cast of the inflated root). activity_main is read from the started MainActivity, whose
 * onCreate also inflates the 15 hosted screens; the others are inflated as their screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTest {
    // battle_row and battle_row_2 hold the same views; only their background differs
    private static final String BATTLE_ROW = "View:container,pet_left_card,pet_right_match ImageView:bait_image,"
            + "pet_left_decoration,pet_left_pic,pet_left_pic_2,pet_left_rarity,pet_right_pic,"
            + "pet_right_decoration TextView:bait_action,bait_count,pet_left_text,pet_left_match,pet_left_stat,"
            + "pet_left_extra,pet_match_TAG,pet_match_TAGvalue,pet_right_text,pet_right_level,pet_right_stat,"
            + "pet_right_extra,pet_right_xp,pet_right_xp_badge,pet_right_TAG,pet_right_status_title,"
            + "pet_left_value,pet_right_status_value,pet_left_delta,pet_right_delta,pet_center_bar "
            + "LinearLayout:pet_left_bar,pet_right_bar ProgressBar:pet_right_bar_1,pet_right_bar_2 "
            + "RelativeLayout:match_result_panel";
    /**
     * Each row is {layout name, spec}. The spec holds space-separated groups: "=Class" for the
     * root, or "Class:id1,id2" with comma-separated ids and no spaces inside. Rows with no "="
     * group, such as activity_main and initial, leave the root unchecked. A view passes if it is
     * an instance of the class, so a subclass passes too, and View accepts any view that is found.
     */
    private static final String[][] LAYOUTS = {
        {"activity_main", "View:basesWorld,dexWorld,statusWorld,teamWorld,boxesWorld,storeWorld,"
                + "itemsWorld,optionsWorld,infoWorld,trainerWorld,travelStatsWorld,profileWorld,tradeWorld,"
                + "battleWorld,music_hint,music_hint_beta,tutorial_hint_map,tutorial_hint_team,"
                + "tutorial_hint_battle,tutorial_hint_items,tutorial_hint_dex,hero_container,main_wrapper,"
                + "bottom_bar,collection_backdrop,loading_home,splashLayout RelativeLayout:drawer_layout,"
                + "drawer_header,battle_layout,monster_panel,distance_container,collection_layout,overlay_layout,"
                + "right_panel ImageView:drawer_header_icon,battle_slot_icon_type,battle_slot_icon_category,"
                + "status_icon,slot_image_0,slot_image_1,slot_image_2,slot_image_3,side_icon,needle_image,"
                + "marker_icon0,marker_icon1,marker_icon2,marker_icon3,marker_icon4,marker_icon5,marker_icon6,"
                + "marker_icon7,marker_icon8,info_icon,compass_image ListView:drawer_list TextView:profile_name,"
                + "profile_sub,battle_slot_label,battle_slot_note,battle_name_text,countdown_text,version_text,"
                + "profile_name_text,profile_level_text,rank_text,profile_stats_text,balance_text,distance_text,"
                + "currency_text,ticket_text,gps_warning_text,gps_off_text,info_number,info_title,info_subtitle,"
                + "suggestion_text DrawerLayout:root_layout ImageButton:toggle_button,drawer_button,music_button "
                + "LinearLayout:battle_start_layout,menu_row,slot_layout_0,slot_layout_1,slot_layout_2,"
                + "slot_layout_3,info_panel ProgressBar:distance_progress "
                + "CollectionCircleView:collection_circle_view RegionGridPager:region_pager "
                + "AreaFieldView:area_field_view AreaView:area_view MapView:map_view"},
        {"activity_route_camera", "View:galleto_logo_container,cardframe_header,cardframe_footer "
                + "RelativeLayout:overlay RoutePhotoView:routepanel ImageButton:shoot,save "
                + "ToggleButton:overlay_toggle"},
        {"attack_row", "=RelativeLayout ImageView:attack_image TextView:hp_text,combat_level_text"},
        {"bases_layout", "=RelativeLayout TextView:baseEmptyMsg LinearLayout:baseMarksList "
                + "Button:backToMapButton"},
        {"battle_row", BATTLE_ROW},
        {"battle_row_2", BATTLE_ROW},
        {"box_layout", "=RelativeLayout TextView:box_layout_time_text,box_layout_distance_text,"
                + "box_layout_egg_name,box_layout_name,box_layout_level,box_layout_extra "
                + "ProgressBar:box_layout_progressbar,box_layout_energybar ImageButton:box_layout_button "
                + "ImageView:box_layout_image,box_layout_evolve_icon,box_layout_item_icon,box_layout_icon,"
                + "box_layout_status_badge LinearLayout:box_layout_details_layout"},
        {"boxes", "=RelativeLayout Button:boxesMenuButton BoardView:board_view"},
        {"chooser_trade_card", "=LinearLayout ImageView:localPhoto,localIcon,remotePhoto,"
                + "remoteIcon TextView:localName,localLevelLabel,remoteName,remoteLevelLabel"},
        {"column_drag_alt", "=ViewGroup TextView:itemTitleText,itemTitleCount "
                + "LinearLayout:headerBackground"},
        {"column_header_alt", "TextView:itemTitleCount,itemTitleText View:menuFastTeam "
                + "ImageButton:menuButton"},
        {"configs_squarebutton", "=RelativeLayout CircleProgressBar:cube_progressbar "
                + "ImageView:cube_icon"},
        {"content_info", "=RelativeLayout AnimatedExpandableListView:expandableListView "
                + "Button:info_close_button"},
        {"device_item", "=LinearLayout TextView:nameLabel,detailsLabel ImageView:deviceIcon"},
        {"dex_entry_cell", "ImageView:variant_icon,dex_cell_badge"},
        {"dex_entry_page", "TextView:text"},
        {"dialog_dexreg", "=RelativeLayout ImageView:dexreg_image,dexreg_status_icon "
                + "TextView:dexreg_title,dexreg_number,dexreg_status,dexreg_seen LinearLayout:dexreg_types"},
        {"encounter_preview", "=RelativeLayout ImageView:encounter_icon TextView:encounter_title,"
                + "encounter_details,encounter_progress_text,encounter_items_text "
                + "ProgressBar:encounter_progress_bar LinearLayout:encounter_items_layout"},
        {"evolving_layout", "=LinearLayout ImageView:evolving_pet_b1_image,"
                + "evolving_pet_b1_status_badge,evolving_pet_b1_type_icon,evolving_pet_b2_image,"
                + "evolving_pet_b2_status_badge,evolving_pet_b2_type_icon TextView:evolving_pet_b1_name,"
                + "evolving_pet_b1_level,evolving_pet_b1_type_text,evolving_pet_b2_name,evolving_pet_b2_level,"
                + "evolving_pet_b2_type_text LinearLayout:evolving_pet_b1_type_m_layout,"
                + "evolving_pet_b2_type_m_layout"},
        {"expedition_map_content", "=LinearLayout ImageView:item_image TextView:title_text,"
                + "first_text,second_text MapView:expedition_map RegionGridPager:map_grid"},
        {"fragment_battle", "=RelativeLayout HorizontalScrollView:battle_slot_scroll "
                + "LinearLayout:battle_area RelativeLayout:battle_message_layout TextView:battle_message_text "
                + "View:battle_slots_left,battle_slots_right ImageView:battle_slot_0,battle_slot_1,battle_slot_2,"
                + "battle_slot_3,battle_slot_4,battle_slot_5 Button:battle_continue_button,battle_action_button"},
        {"fragment_dex", "=RelativeLayout RelativeLayout:dex_grid_panel,dex_list_panel,"
                + "dex_grid_extra_panel,dex_list_bottom_panel ScrollView:dex_grid_scroll,dex_list_scroll "
                + "LinearLayout:dex_grid_rows,dex_grid_types,dex_grid_header,dex_grid_author_block,"
                + "dex_grid_variant_row,dex_list_rows,dex_list_types,dex_list_header,dex_list_author_block "
                + "ConstraintLayout:dex_grid_toggle ImageView:dex_grid_image,dex_grid_kind_icon,"
                + "dex_grid_power_icon,dex_list_image,dex_list_power_icon TextView:dex_grid_name,"
                + "dex_grid_auto_label,dex_grid_number,dex_grid_attribute,dex_grid_power_label,dex_grid_author,"
                + "dex_grid_page_indicator,dex_grid_seen_count,dex_grid_obtained_count,dex_list_name,"
                + "dex_list_auto_label,dex_list_attribute,dex_list_power_label,dex_list_author,"
                + "dex_list_page_indicator,dex_list_seen_count,dex_list_obtained_count ViewPager2:dex_grid_pager,"
                + "dex_list_pager HorizontalScrollView:dex_grid_variant_scroll Button:dex_close_button"},
        {"fragment_items", "=RelativeLayout TextView:fitems_noitems_text "
                + "LinearLayout:fitems_activeitems_linear_main Button:fitems_close_button"},
        {"fragment_options", "=RelativeLayout LinearLayout:fopt_linear_main "
                + "Button:fopt_close_button"},
        {"fragment_profile", "=RelativeLayout TextView:card_title,card_id_no,card_name,"
                + "card_title_1,card_title_2,card_title_3,card_tier3_count,card_tier2_count,card_tier1_count,"
                + "profile_other_cards_title,profile_other_cards_count ImageView:card_medal_1,card_medal_2,"
                + "card_medal_3,card_image,card_team_1,card_team_2,card_team_3,card_team_4,card_team_5,card_team_6,"
                + "profile_other_cards_arrow RelativeLayout:profile_other_cards_button,profile_selected_card,"
                + "profile_card_header HorizontalScrollView:profile_card_scroll LinearLayout:profile_card_strip,"
                + "profile_achievements,card_body Button:profile_hide_button,profile_info_button"},
        {"fragment_splash", "=RelativeLayout"},
        {"fragment_status", "=RelativeLayout RelativeLayout:topLayout,backgroundLayout,"
                + "actionLayout,toggleLayout,lockLayout,affinityInfoLayout,infoLayout Button:closeButton "
                + "ImageView:imageButton,spriteImage,fadeImage,statusIcon,happyIcon,statusStateIcon,"
                + "statusSecondIcon,locationIcon,toggleIcon,lockIcon,affinityIcon,elementIcon,infoIcon,"
                + "secondaryElementIcon TextView:nameText,levelText,extraLevelText,numberText,originText,mapText,"
                + "hpText,labelText,countText,statusText,affinityLabel,affinityTypeText,secondAffinityText,"
                + "heldItemText,typeText,ratingText,skillText,infoTitleText,infoText,learnAffinityText,"
                + "secondaryTypeText LinearLayout:statusLayout,typesLayout,affinityLayout,heldItemLayout,"
                + "statsBarsLayout,infoHeaderLayout,learnLayout,learnTagsLayout ProgressBar:hpBar,countProgressBar,"
                + "infoProgressBar"},
        {"gym_card", "=RelativeLayout RelativeLayout:gym_header,region_button "
                + "TextView:card_badge_count_text,city_text,distance_text ImageView:card_expand_image "
                + "LinearLayout:medals_layout"},
        {"initial", "View:initalPanel2,initalPanelL1,initalPanelR1"},
        {"item_box_alt", "=RelativeLayout TextView:box_layout_time_text,box_layout_distance_text,"
                + "box_layout_egg_name,box_layout_name,box_layout_level,box_layout_extra "
                + "ProgressBar:box_layout_progressbar,box_layout_energybar ImageButton:box_layout_button "
                + "ImageView:box_layout_image,box_layout_evolve_icon,box_layout_item_icon,box_layout_icon,"
                + "box_layout_status_badge LinearLayout:box_layout_details_layout View:itemCardViewArea"},
        {"item_column_add_alt", "ImageView:btnAddBox"},
        {"layout_actionbar", "TextView:action_bar_title"},
        {"listitem_child", "TextView:item_text,item_details_text"},
        {"listitem_group", "TextView:item_text"},
        {"listitem_new_group", "TextView:item_text"},
        {"mark_row", "=LinearLayout ImageView:markIcon,markVitalIcon TextView:markName,markAlias"},
        {"medal_row", "=RelativeLayout RelativeLayout:header TextView:rank_text,name_text,"
                + "date_text ImageView:type_image,expand_image LinearLayout:team_layout"},
        {"profile_achievement_row", "=LinearLayout CircleProgressBar:achievement_progress "
                + "ImageView:achievement_medal TextView:achievement_count,achievement_name,achievement_hint"},
        {"profile_trainer_card", "=RelativeLayout TextView:card_title,card_id_no,card_name,"
                + "card_title_1,card_title_2,card_title_3,card_tier3_count,card_tier2_count,card_tier1_count,"
                + "card_trades,card_record ImageView:card_medal_1,card_medal_2,card_medal_3,card_image,card_team_1,"
                + "card_team_2,card_team_3,card_team_4,card_team_5,card_team_6 LinearLayout:card_body"},
        {"quantity_select", "=RelativeLayout TextView:quantityview ImageButton:increase,decrease"},
        {"store", "=RelativeLayout TextView:cashview LinearLayout:linearimagelayout "
                + "Button:menubutton"},
        {"store_item", "=RelativeLayout RelativeLayout:layoutitem TextView:nameview,textView2 "
                + "ImageView:imageView2,helpview"},
        {"team", "=RelativeLayout ImageView:team_preview TextView:team_bait_name,team_level_range,"
                + "team_desc,team_monster ProgressBar:team_progress_bar LinearLayout:team_pets"},
        {"team_scroll", "=RelativeLayout LinearLayout:Dex_leftTeam,Dex_rightTeam "
                + "TextView:Rest_leftTeamLabel,Rest_rightTeamLabel ImageButton:leftPicker,rightPicker "
                + "Button:Dex_backToGame"},
        {"team_section", "=RelativeLayout TextView:section_title_text LinearLayout:attacks_layout"},
        {"trade_screen", "=RelativeLayout LinearLayout:deviceListLayout,battleContainer "
                + "RelativeLayout:connectedLayout,battleLayout TextView:connectedNameView,statusView,vsTitleView "
                + "Button:shoutingButton,vsOkButton,retryButton,cancelButton HorizontalScrollView:battleScroll"},
        {"trainer_screen", "=RelativeLayout TextView:gym_count_text,badge_count_text,"
                + "hall_of_fame_count_text,empty_message_text ScrollView:scroll_view LinearLayout:list_container "
                + "Button:action_button"},
        {"view_items", "=RelativeLayout RelativeLayout:ivitems_activeitem_root_linear_main "
                + "TextView:ivitems_activeitem_text ImageView:ivitems_activeitem_image,ivitems_activeitem_info"},
        {"view_options", "=LinearLayout TextView:vopt_option_header,vopt_option_option"},
        {"view_team_member_button", "=RelativeLayout ImageView:imageView_teamImage "
                + "TextView:textView_teamImageName,textView_teamImageLevel"}
    };

    /**
     * For a simple class name, these prefixes are tried in this order, and the first one
     * Class.forName loads wins. A name defined in two of these packages therefore resolves to the
     * earlier one. For example, "View" fails under android.widget and loads on the second try,
     * from android.view.
     */
    private static final String[] PACKAGES = {"android.widget.", "android.view.", "com.galleto.gms.utilities.",
            "com.galleto.gms.activities.", "org.maplibre.android.maps.", "androidx.drawerlayout.widget.",
            "androidx.viewpager2.widget.", "androidx.constraintlayout.widget.", "com.woxthebox.draglistview."};

    @Test
    public void screensFindTheirViewsOfTheClassTheyCast() {
        // Registers the created service's binder for the LocationService component, so under
        // Robolectric a bindService to that component from the activity receives this binder.
        Application app = RuntimeEnvironment.getApplication();
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.onBind(null));
        // setup() takes the activity through create, start and resume, so its window's views are
        // in place before any lookup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Faults pile up instead of failing at the first, so one run lists every wrong layout.
        List<String> faults = new ArrayList<>();
        // Entries run in table order; each one searches either the running window or a fresh,
        // unattached tree, so one entry's inflation never changes another's lookups.
        for (String[] entry : LAYOUTS) {
            // activity_main is not inflated again; its ids are searched in the running window.
            // Other layouts are found by name and inflated with a FrameLayout as parent but not
            // attached to it, so the returned root is the layout's own top view, which the "="
            // check inspects. A name with no layout resource gives identifier 0, and inflating
            // that throws rather than adding a fault.
            View root = entry[0].equals("activity_main") ? activity.getWindow().getDecorView()
                    : activity.getLayoutInflater().inflate(
                            app.getResources().getIdentifier(entry[0], "layout", app.getPackageName()),
                            new FrameLayout(activity), false);
            // Groups are split on single spaces; a doubled space would yield an empty group with
            // no colon, which throws at parts[1] below.
            for (String group : entry[1].split(" ")) {
                if (group.startsWith("=")) {
                    // Example: for box_layout, "=RelativeLayout" fails if the inflated root is a
                    // LinearLayout, recording "box_layout root is LinearLayout".
                    if (!viewClass(group.substring(1)).isInstance(root)) {
                        faults.add(entry[0] + " root is " + root.getClass().getSimpleName());
                    }
                    // A root group has no ids, so the id loop below is skipped for it.
                    continue;
                }
                // parts[0] is the class name and parts[1] the comma-separated ids; a group without
                // a colon throws here instead of being recorded.
                String[] parts = group.split(":");
                // The class is resolved once per group, before its ids; an unknown class name
                // throws from viewClass and ends the test.
                Class<?> type = viewClass(parts[0]);
                for (String name : parts[1].split(",")) {
                    // Id names are resolved at run time, and findViewById searches the whole tree
                    // under root, so for activity_main this includes views of the screens hosted
                    // inside it.
                    View view = root.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
                    // isInstance is false for null, so a missing view and a view of the wrong
                    // class both land here. Example: if rank_text in activity_main were found as a
                    // plain View, the fault would read "activity_main/rank_text is View, cast to
                    // TextView".
                    if (!type.isInstance(view)) {
                        faults.add(entry[0] + "/" + name + " is " + (view == null ? "missing" : view.getClass().getSimpleName())
                                + ", cast to " + type.getSimpleName());
                    }
                }
            }
        }
        // The joined list is the failure message, one fault per line; an empty list passes.
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /**
     * Resolves a simple name from the table to a class by trying each prefix in turn.
     */
    private static Class<?> viewClass(String name) {
        for (String prefix : PACKAGES) {
            try {
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        // Reached only when no prefix loads the name; the exception carries that name and ends the
        // test at once rather than adding a fault.
        throw new IllegalArgumentException(name);
    }
}
