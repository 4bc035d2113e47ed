/*
 * Holds fixed tables of attribute ids: each int array is one set, and each int constant beside it
 * is a position inside that array, so a reader picks an array and then reads the entry at a named
 * position. Every non-empty set lists its ids in ascending order. One id can sit in several sets
 * at different positions, so an index constant is only valid for the array it is named after.
 * There is no state and there are no methods, so no call order applies.
 */
package app.resources;

/** Attribute sets and the indices of attributes within them. */
public abstract class AttrIds {
	/**
	 * 29 ids at positions 0 to 28, and only 16 of those positions have a constant. To keep
	 * ascending order, a new id must go in by value, and every constant for a later position would
	 * then point one entry short.
	 */
	public static final int[] styleableMain = new int[] {
		2130968644, 2130968651, 2130968652, 2130968884, 2130968885, 2130968886, 2130968887, 2130968888,
		2130968889, 2130968928, 2130968947, 2130968948, 2130968979, 2130969098, 2130969106, 2130969112,
		2130969113, 2130969117, 2130969134, 2130969156, 2130969280, 2130969505, 2130969554, 2130969562,
		2130969563, 2130969684, 2130969688, 2130969821, 2130969835};
	/**
	 * Each index is a compile-time constant, so Java copies its value into every class that reads
	 * it; after editing one, those classes must be recompiled to see the new value.
	 */
	public static final int styleableMainIndex0 = 0;
	public static final int styleableMainIndex1 = 1;
	public static final int styleableMainIndex2 = 2;
	public static final int styleableMainIndex3 = 3;
	public static final int styleableMainIndex7 = 7;
	public static final int styleableMainIndex9 = 9;
	public static final int styleableMainIndex10 = 10;
	public static final int styleableMainIndex13 = 13;
	public static final int styleableMainIndex15 = 15;
	public static final int styleableMainIndex17 = 17;
	public static final int styleableMainIndex20 = 20;
	public static final int styleableMainIndex22 = 22;
	public static final int styleableMainIndex25 = 25;
	public static final int styleableMainIndex26 = 26;
	public static final int styleableMainIndex27 = 27;
	public static final int styleableMainIndex28 = 28;

	/**
	 * Its single id, 16842931, is also position 0 of styleableDivider, but the two arrays are
	 * separate objects with separate index constants.
	 */
	public static final int[] styleableHidden = new int[] {16842931};
	public static final int styleableHiddenIndex0 = 0;

	/**
	 * One id, so styleableSingleIndex0 is the only position that can be read.
	 */
	public static final int[] styleableSingle = new int[] {16843071};
	public static final int styleableSingleIndex0 = 0;

	/**
	 * Zero length: reading any index throws ArrayIndexOutOfBoundsException, and no index constant
	 * is named for it.
	 */
	public static final int[] styleableEmpty = new int[0];

	/**
	 * Shares four ids with styleableMain at other positions: 0 and 1 match, but 2130969098 sits at
	 * 3 here and 13 there, and positions 4 and 5 here are 26 and 28 there. Position 1 has no
	 * constant.
	 */
	public static final int[] styleableSpacing = new int[] {
		2130968644, 2130968651, 2130968800, 2130969098, 2130969688, 2130969835};
	public static final int styleableSpacingIndex0 = 0;
	public static final int styleableSpacingIndex2 = 2;
	public static final int styleableSpacingIndex3 = 3;
	public static final int styleableSpacingIndex4 = 4;
	public static final int styleableSpacingIndex5 = 5;

	public static final int[] styleableCorners = new int[] {2130969006, 2130969140};

	/**
	 * Eight ids at positions 0 to 7 with no index constants, so any reader relies on bare position
	 * numbers, which shift if an id is inserted.
	 */
	public static final int[] styleableBorder = new int[] {
		16842994, 2130968717, 2130968720, 2130969269, 2130969270, 2130969501, 2130969628, 2130969636};

	/**
	 * Also zero length, yet a distinct object from styleableEmpty, so comparing the two with ==
	 * gives false.
	 */
	public static final int[] styleableNone = new int[0];

	/**
	 * Four ids; positions 1 to 3 have constants and position 0 has none.
	 */
	public static final int[] styleableShadow = new int[] {16843033, 2130969654, 2130969818, 2130969819};
	public static final int styleableShadowIndex1 = 1;
	public static final int styleableShadowIndex2 = 2;
	public static final int styleableShadowIndex3 = 3;

	/**
	 * Four ids with no index constants; its first id, 16843074, is also position 2 of
	 * styleablePanel.
	 */
	public static final int[] styleableTouch = new int[] {16843074, 2130969812, 2130969813, 2130969814};

	/**
	 * Seven ids, and the constants cover every position from 0 to 6. Its first id, 16842804, also
	 * opens styleableText and styleableProgress.
	 */
	public static final int[] styleableFocus = new int[] {
		16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
	public static final int styleableFocusIndex0 = 0;
	public static final int styleableFocusIndex1 = 1;
	public static final int styleableFocusIndex2 = 2;
	public static final int styleableFocusIndex3 = 3;
	public static final int styleableFocusIndex4 = 4;
	public static final int styleableFocusIndex5 = 5;
	public static final int styleableFocusIndex6 = 6;

	/**
	 * 22 ids at positions 0 to 21. Constants exist for 1 to 15, 18 and 19, which leaves 0, 16, 17,
	 * 20 and 21 unnamed.
	 */
	public static final int[] styleableText = new int[] {
		16842804, 2130968638, 2130968639, 2130968640, 2130968641, 2130968642, 2130968960, 2130968961,
		2130968962, 2130968963, 2130968965, 2130968966, 2130968967, 2130968968, 2130968983, 2130969039,
		2130969075, 2130969085, 2130969182, 2130969262, 2130969731, 2130969786};
	/**
	 * Each value equals its position, so styleableTextIndex15 reads 2130969039.
	 */
	public static final int styleableTextIndex1 = 1;
	public static final int styleableTextIndex2 = 2;
	public static final int styleableTextIndex3 = 3;
	public static final int styleableTextIndex4 = 4;
	public static final int styleableTextIndex5 = 5;
	public static final int styleableTextIndex6 = 6;
	public static final int styleableTextIndex7 = 7;
	public static final int styleableTextIndex8 = 8;
	public static final int styleableTextIndex9 = 9;
	public static final int styleableTextIndex10 = 10;
	public static final int styleableTextIndex11 = 11;
	public static final int styleableTextIndex12 = 12;
	public static final int styleableTextIndex13 = 13;
	public static final int styleableTextIndex14 = 14;
	public static final int styleableTextIndex15 = 15;
	public static final int styleableTextIndex18 = 18;
	public static final int styleableTextIndex19 = 19;

	/**
	 * 15 rows of 8 plus 7 give 127 ids, so indices run from 0 to 126.
	 */
	public static final int[] styleableToolbar = new int[] {
		16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
		2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
		2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
		2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
		2130968609, 2130968610, 2130968614, 2130968616, 2130968617, 2130968618, 2130968619, 2130968636,
		2130968690, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968721, 2130968722,
		2130968748, 2130968759, 2130968813, 2130968814, 2130968815, 2130968817, 2130968818, 2130968819,
		2130968820, 2130968845, 2130968847, 2130968868, 2130968899, 2130968944, 2130968945, 2130968946,
		2130968950, 2130968955, 2130968972, 2130968973, 2130968976, 2130968977, 2130968978, 2130969112,
		2130969128, 2130969265, 2130969266, 2130969267, 2130969268, 2130969271, 2130969272, 2130969273,
		2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969531, 2130969532,
		2130969533, 2130969553, 2130969555, 2130969572, 2130969574, 2130969575, 2130969576, 2130969601,
		2130969602, 2130969603, 2130969604, 2130969646, 2130969647, 2130969696, 2130969754, 2130969756,
		2130969757, 2130969758, 2130969760, 2130969761, 2130969762, 2130969763, 2130969774, 2130969775,
		2130969838, 2130969839, 2130969841, 2130969842, 2130969878, 2130969892, 2130969893, 2130969894,
		2130969895, 2130969896, 2130969897, 2130969898, 2130969899, 2130969900, 2130969901};
	/**
	 * Index 117 is the tenth id from the end. Inserting an id anywhere before it moves it.
	 */
	public static final int styleableToolbarIndex117 = 117;

	public static final int[] styleableBadge = new int[] {2130968620};
	public static final int styleableBadgeIndex0 = 0;

	public static final int[] styleableTab = new int[] {16843016, 2130968745, 2130968746, 2130968747};

	/**
	 * Four ids, and every position from 0 to 3 has a constant.
	 */
	public static final int[] styleableChip = new int[] {16843015, 2130968714, 2130968723, 2130968724};
	public static final int styleableChipIndex0 = 0;
	public static final int styleableChipIndex1 = 1;
	public static final int styleableChipIndex2 = 2;
	public static final int styleableChipIndex3 = 3;

	public static final int[] styleableIcon = new int[] {
		2130968632, 2130968633, 2130968670, 2130968812, 2130968964, 2130969091, 2130969645, 2130969797};

	/**
	 * Nine ids at positions 0 to 8, each with a constant. Its id 2130968948 is position 11 in
	 * styleableMain, where no constant names it.
	 */
	public static final int[] styleableSlider = new int[] {
		16842927, 16842948, 16843046, 16843047, 16843048, 2130968948, 2130968953, 2130969438, 2130969624};
	public static final int styleableSliderIndex0 = 0;
	public static final int styleableSliderIndex1 = 1;
	public static final int styleableSliderIndex2 = 2;
	public static final int styleableSliderIndex3 = 3;
	public static final int styleableSliderIndex4 = 4;
	public static final int styleableSliderIndex5 = 5;
	public static final int styleableSliderIndex6 = 6;
	public static final int styleableSliderIndex7 = 7;
	public static final int styleableSliderIndex8 = 8;

	/**
	 * Four ids with no index constants; position 0 repeats the single id of styleableHidden.
	 */
	public static final int[] styleableDivider = new int[] {16842931, 16842996, 16842997, 16843137};

	public static final int[] styleableGroup = new int[] {16843436, 16843437};
	public static final int styleableGroupIndex0 = 0;
	public static final int styleableGroupIndex1 = 1;

	/**
	 * Six ids, all named. Five of them reappear in styleableCard, at positions 1, 2, 4, 5 and 6
	 * there instead of 0 to 4 here.
	 */
	public static final int[] styleableList = new int[] {
		16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
	public static final int styleableListIndex0 = 0;
	public static final int styleableListIndex1 = 1;
	public static final int styleableListIndex2 = 2;
	public static final int styleableListIndex3 = 3;
	public static final int styleableListIndex4 = 4;
	public static final int styleableListIndex5 = 5;

	/**
	 * 23 ids at positions 0 to 22, each named by a constant below. Inserting an id anywhere but at
	 * the end means renumbering every later constant by hand.
	 */
	public static final int[] styleableCard = new int[] {
		16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
		16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968622, 2130968883,
		2130969123, 2130969124, 2130969512, 2130969622, 2130969844};
	public static final int styleableCardIndex0 = 0;
	public static final int styleableCardIndex1 = 1;
	public static final int styleableCardIndex2 = 2;
	public static final int styleableCardIndex3 = 3;
	public static final int styleableCardIndex4 = 4;
	public static final int styleableCardIndex5 = 5;
	public static final int styleableCardIndex6 = 6;
	public static final int styleableCardIndex7 = 7;
	public static final int styleableCardIndex8 = 8;
	public static final int styleableCardIndex9 = 9;
	public static final int styleableCardIndex10 = 10;
	public static final int styleableCardIndex11 = 11;
	public static final int styleableCardIndex12 = 12;
	public static final int styleableCardIndex13 = 13;
	public static final int styleableCardIndex14 = 14;
	public static final int styleableCardIndex15 = 15;
	public static final int styleableCardIndex16 = 16;
	public static final int styleableCardIndex17 = 17;
	public static final int styleableCardIndex18 = 18;
	public static final int styleableCardIndex19 = 19;
	public static final int styleableCardIndex20 = 20;
	public static final int styleableCardIndex21 = 21;
	public static final int styleableCardIndex22 = 22;

	/**
	 * Nine ids; only positions 1, 5, 7 and 8 are named. Position 0, 16842926, is also position 1
	 * of styleableToolbar.
	 */
	public static final int[] styleableDialog = new int[] {
		16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969559, 2130969678};
	public static final int styleableDialogIndex1 = 1;
	public static final int styleableDialogIndex5 = 5;
	public static final int styleableDialogIndex7 = 7;
	public static final int styleableDialogIndex8 = 8;

	/**
	 * Three ids; positions 0 and 2 are named and position 1 is not. Its first id, 16843126, is
	 * also position 1 of styleableSearch.
	 */
	public static final int[] styleableMenu = new int[] {16843126, 16843465, 2130969521};
	public static final int styleableMenuIndex0 = 0;
	public static final int styleableMenuIndex2 = 2;

	public static final int[] styleableSwitch = new int[] {2130969664};

	public static final int[] styleableRadio = new int[] {2130969523, 2130969529};
	public static final int styleableRadioIndex0 = 0;
	public static final int styleableRadioIndex1 = 1;

	/**
	 * 27 ids, none of them named by an index constant.
	 */
	public static final int[] styleableProgress = new int[] {
		16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968625, 2130968626,
		2130968637, 2130968793, 2130968873, 2130968938, 2130969093, 2130969097, 2130969105, 2130969125,
		2130969184, 2130969569, 2130969570, 2130969598, 2130969599, 2130969600, 2130969683, 2130969692,
		2130969873, 2130969884};

	/**
	 * Five ids, none named. Its last id is position 22 of styleableMain and position 17 of
	 * styleableScroll.
	 */
	public static final int[] styleableSearch = new int[] {16842930, 16843126, 16843131, 16843362, 2130969554};

	/**
	 * 14 ids, none named.
	 */
	public static final int[] styleablePanel = new int[] {
		16843044, 16843045, 16843074, 2130969627, 2130969648, 2130969694, 2130969695, 2130969697,
		2130969806, 2130969807, 2130969808, 2130969849, 2130969859, 2130969860};

	/**
	 * 16 ids; the constants cover 0 to 5 and 10 to 15 and skip 6 to 9. Positions 12 to 15 hold the
	 * same four ids as positions 16, 17, 20 and 21 of styleableText, which have no constants
	 * there.
	 */
	public static final int[] styleableFrame = new int[] {
		16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
		16843108, 16843692, 16844165, 2130969075, 2130969085, 2130969731, 2130969786};
	public static final int styleableFrameIndex0 = 0;
	public static final int styleableFrameIndex1 = 1;
	public static final int styleableFrameIndex2 = 2;
	public static final int styleableFrameIndex3 = 3;
	public static final int styleableFrameIndex4 = 4;
	public static final int styleableFrameIndex5 = 5;
	public static final int styleableFrameIndex10 = 10;
	public static final int styleableFrameIndex11 = 11;
	public static final int styleableFrameIndex12 = 12;
	public static final int styleableFrameIndex13 = 13;
	public static final int styleableFrameIndex14 = 14;
	public static final int styleableFrameIndex15 = 15;

	/**
	 * 30 ids at positions 0 to 29, and every position except 1 has a constant. Positions 5 to 10
	 * repeat positions 3 to 8 of styleableMain.
	 */
	public static final int[] styleableScroll = new int[] {
		16842927, 16843072, 2130968715, 2130968801, 2130968802, 2130968884, 2130968885, 2130968886,
		2130968887, 2130968888, 2130968889, 2130969280, 2130969282, 2130969430, 2130969439, 2130969502,
		2130969503, 2130969554, 2130969684, 2130969686, 2130969687, 2130969821, 2130969825, 2130969826,
		2130969827, 2130969828, 2130969829, 2130969830, 2130969832, 2130969833};
	public static final int styleableScrollIndex0 = 0;
	public static final int styleableScrollIndex2 = 2;
	public static final int styleableScrollIndex3 = 3;
	public static final int styleableScrollIndex4 = 4;
	public static final int styleableScrollIndex5 = 5;
	public static final int styleableScrollIndex6 = 6;
	public static final int styleableScrollIndex7 = 7;
	public static final int styleableScrollIndex8 = 8;
	public static final int styleableScrollIndex9 = 9;
	public static final int styleableScrollIndex10 = 10;
	public static final int styleableScrollIndex11 = 11;
	public static final int styleableScrollIndex12 = 12;
	public static final int styleableScrollIndex13 = 13;
	public static final int styleableScrollIndex14 = 14;
	public static final int styleableScrollIndex15 = 15;
	public static final int styleableScrollIndex16 = 16;
	public static final int styleableScrollIndex17 = 17;
	public static final int styleableScrollIndex18 = 18;
	public static final int styleableScrollIndex19 = 19;
	public static final int styleableScrollIndex20 = 20;
	public static final int styleableScrollIndex21 = 21;
	public static final int styleableScrollIndex22 = 22;
	public static final int styleableScrollIndex23 = 23;
	public static final int styleableScrollIndex24 = 24;
	public static final int styleableScrollIndex25 = 25;
	public static final int styleableScrollIndex26 = 26;
	public static final int styleableScrollIndex27 = 27;
	public static final int styleableScrollIndex28 = 28;
	public static final int styleableScrollIndex29 = 29;

	/**
	 * Five ids, none named; 16842970 also sits at position 1 of styleableProgress.
	 */
	public static final int[] styleableRipple = new int[] {16842752, 16842970, 2130969525, 2130969528, 2130969796};

	/**
	 * Three ids, and each position has a constant.
	 */
	public static final int[] styleableOverlay = new int[] {16842964, 2130968653, 2130968654};
	public static final int styleableOverlayIndex0 = 0;
	public static final int styleableOverlayIndex1 = 1;
	public static final int styleableOverlayIndex2 = 2;

	/**
	 * Three ids, all named; 16842960 sits at position 0 here, 1 in styleableList and 2 in
	 * styleableCard.
	 */
	public static final int[] styleableCollapse = new int[] {16842960, 16842994, 16842995};
	public static final int styleableCollapseIndex0 = 0;
	public static final int styleableCollapseIndex1 = 1;
	public static final int styleableCollapseIndex2 = 2;
}
