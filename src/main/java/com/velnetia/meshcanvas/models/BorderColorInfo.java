/*
 * Builds a fixed, process-wide catalogue of frame choices. The static initializer runs once when
 * the class loads and appends sixteen groups to border. Each group is a list of BorderColor
 * entries that pair a display label and a preview image with the names in set and an optional
 * pageSet. Callers pick a group by its position in border and an entry by its position in its
 * group, so both orders matter. Group positions follow the order of the add calls, not the number
 * in each local variable name. Everything is public, static and mutable, so a change made through
 * border is seen by every reader.
 */
package com.velnetia.meshcanvas.models;

import java.util.ArrayList;

public class BorderColorInfo {
	/**
	 * The outer index selects a group and the inner index an entry; callers get the lists
	 * themselves, and nothing here guards concurrent writes.
	 */
	public static ArrayList<ArrayList<BorderColor>> border = new ArrayList<ArrayList<BorderColor>>();
	static {
		// Index 0 holds a no-frame entry followed by colour series. Only its first entry uses
		// setNum 1, the rest use -1, and that first entry's set also carries 00_white50 besides
		// the no-frame name.
		ArrayList<BorderColor> bcarr6 = new ArrayList<BorderColor>();
		bcarr6.add(new BorderColor("No frame", "0_full.png", new String[]{"noframe_us", "00_white50"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr6.add(new BorderColor("Pure White", "1_White_only.png", new String[]{"00_white50"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr6.add(new BorderColor("White Series", "2_White_series.png", new String[]{"00_white50", "04_heart_white50", "08_spot_white50"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr6.add(new BorderColor("Peach Series", "3_Peach_series.png", new String[]{"01_pink50", "05_heart_pink50", "09_spot_pink50"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr6.add(new BorderColor("Blue Series", "4_Blue_series.png", new String[]{"03_blue50", "07_heart_blue50", "11_spot_blue50"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr6.add(new BorderColor("Pink Series", "5_Pink_series.png", new String[]{"12_pink_new", "13_heart_pink_new", "14_spot_pink_new"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr6.add(new BorderColor("Yellow Series", "6_Yellow_series.png", new String[]{"15_yellow", "16_heart_yellow", "17_spot_yellow"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr6.add(new BorderColor("Elegant Design", "7_Elegant.png", new String[]{"icon_100-3071", "icon_100-3072", "icon_100-3073"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		// This set is the six series sets above joined in listing order (white, peach, blue, pink,
		// yellow, then elegant), giving 6 × 3 = 18 names. Adding or renaming a name in any series
		// needs the same change here, or the combined choice drifts from its parts.
		bcarr6.add(new BorderColor("All Kinds", "8_All_colors.png", new String[]{"00_white50", "04_heart_white50", "08_spot_white50", "01_pink50", "05_heart_pink50", "09_spot_pink50", "03_blue50", "07_heart_blue50", "11_spot_blue50", "12_pink_new","13_heart_pink_new","14_spot_pink_new", "15_yellow", "16_heart_yellow", "17_spot_yellow", "icon_100-3071", "icon_100-3072", "icon_100-3073"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		// Appended first, so this group is border index 0.
		border.add(bcarr6);

		// Indexes 1, 2 and 3 (bcarr7, bcarr0, bcarr8) each hold one identical no-frame entry whose
		// set has only noframe_us and whose setNum is -1, unlike the first entry of index 0.
		ArrayList<BorderColor> bcarr7 = new ArrayList<BorderColor>();
		bcarr7.add(new BorderColor("No frame", "0_full.png", new String[]{"noframe_us"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		border.add(bcarr7);

		// Sits at index 2 although its variable ends in 0; moving any block here shifts the index
		// of every later group.
		ArrayList<BorderColor> bcarr0 = new ArrayList<BorderColor>();
		bcarr0.add(new BorderColor("No frame", "0_full.png", new String[]{"noframe_us"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		border.add(bcarr0);

		ArrayList<BorderColor> bcarr8 = new ArrayList<BorderColor>();
		bcarr8.add(new BorderColor("No frame", "0_full.png", new String[]{"noframe_us"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		border.add(bcarr8);
		// Index 4 holds nineteen framed choices, and each set in it has a single name.
		ArrayList<BorderColor> bcarr9 = new ArrayList<BorderColor>();
		bcarr9.add(new BorderColor("Full Bleeding", "book1_noframe.png", new String[]{"noframe"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Classic White", "book1_whiteframe.png", new String[]{"00_white50"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Peach", "book1_pinkframe.png", new String[]{"01_pink50"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Grass Green", "book1_greenframe.png", new String[]{"02_green50"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Sky Blue", "book1_blueframe.png", new String[]{"03_blue50"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Pink", "book1_newframe2.png", new String[]{"book5-icon-01"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Bright Blue", "book1_newframe2.png", new String[]{"book5-icon-02"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Dark Orange", "book1_newframe3.png", new String[]{"icon_100-orange"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Purple", "book1_newframe4.png", new String[]{"book5-icon-05"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Shiny Star", "book1_newframe5.png", new String[]{"book2-01"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Orange Romance", "book1_newframe6.png", new String[]{"book2-02"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Natural Herb", "book1_newframe7.png", new String[]{"book2-03"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Purple Beauty", "book1_newframe8.png", new String[]{"book2-04"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Original Life", "book1_newframe9.png", new String[]{"book2-05"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Happy Flower", "book1_newframe10.png", new String[]{"book2-06"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Simple Vanilla", "book1_newframe11.png", new String[]{"book2-07"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Baroque", "book1_oldframe.png", new String[]{"book_retro_icon"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr9.add(new BorderColor("Purple Country", "book1_countryframe.png", new String[]{"book_country_icon"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		// The only entry in this group with a non-empty pageSet: ten names from icon-2032 to
		// icon-2041, paired with pageSetNum -1 instead of the 0 used by every entry whose pageSet
		// is empty.
		bcarr9.add(new BorderColor("Handmade Collage", "book1_flowerframe.png", new String[]{"book1_style_icon"}, -1, new int[]{}, new int[]{}, new String[]{"icon-2032","icon-2033","icon-2034","icon-2035","icon-2036","icon-2037","icon-2038","icon-2039","icon-2040","icon-2041"}, -1));
		border.add(bcarr9);
		// Index 5 repeats index 4 entry for entry but in separate objects, so editing one group
		// leaves the other unchanged and both must be edited to keep them alike.
		ArrayList<BorderColor> bcarr10 = new ArrayList<BorderColor>();
		bcarr10.add(new BorderColor("Full Bleeding", "book1_noframe.png", new String[]{"noframe"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Classic White", "book1_whiteframe.png", new String[]{"00_white50"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Peach", "book1_pinkframe.png", new String[]{"01_pink50"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Grass Green", "book1_greenframe.png", new String[]{"02_green50"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Sky Blue", "book1_blueframe.png", new String[]{"03_blue50"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Pink", "book1_newframe2.png", new String[]{"book5-icon-01"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Bright Blue", "book1_newframe2.png", new String[]{"book5-icon-02"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Dark Orange", "book1_newframe3.png", new String[]{"icon_100-orange"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Purple", "book1_newframe4.png", new String[]{"book5-icon-05"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Shiny Star", "book1_newframe5.png", new String[]{"book2-01"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Orange Romance", "book1_newframe6.png", new String[]{"book2-02"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Natural Herb", "book1_newframe7.png", new String[]{"book2-03"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Purple Beauty", "book1_newframe8.png", new String[]{"book2-04"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Original Life", "book1_newframe9.png", new String[]{"book2-05"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Happy Flower", "book1_newframe10.png", new String[]{"book2-06"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Simple Vanilla", "book1_newframe11.png", new String[]{"book2-07"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Baroque", "book1_oldframe.png", new String[]{"book_retro_icon"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Purple Country", "book1_countryframe.png", new String[]{"book_country_icon"}, -1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr10.add(new BorderColor("Handmade Collage", "book1_flowerframe.png", new String[]{"book1_style_icon"}, -1, new int[]{}, new int[]{}, new String[]{"icon-2032","icon-2033","icon-2034","icon-2035","icon-2036","icon-2037","icon-2038","icon-2039","icon-2040","icon-2041"}, -1));
		border.add(bcarr10);
		ArrayList<BorderColor> bcarr11 = new ArrayList<BorderColor>();
		// Index 6 has an empty label and image, so only set and setNum 1 carry data. Its three
		// names are later split between index 9 (the two 20x30 names) and index 10 (the 20x20
		// name).
		bcarr11.add(new BorderColor("", "", new String[]{"canvas20x20-icon-1","canvas20x30-icon-port1","canvas20x30-icon-land1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		border.add(bcarr11);
		ArrayList<BorderColor> bcarr12 = new ArrayList<BorderColor>();
		// Index 7 holds Mirror, Full and White, all with the same three-name set and setNum 1.
		bcarr12.add(new BorderColor("Mirror", "canvas2_mirror.jpg", new String[]{"canvas20x20-icon-1","canvas20x30-icon-port1","canvas20x30-icon-land1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr12.add(new BorderColor("Full", "canvas2_extend.jpg", new String[]{"canvas20x20-icon-1","canvas20x30-icon-port1","canvas20x30-icon-land1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr12.add(new BorderColor("White", "canvas2_blank.jpg", new String[]{"canvas20x20-icon-1","canvas20x30-icon-port1","canvas20x30-icon-land1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		border.add(bcarr12);
		ArrayList<BorderColor> bcarr13 = new ArrayList<BorderColor>();
		// Index 8, like indexes 6, 9 and 10, has an empty label and image; its set holds a single
		// name not used by any other group.
		bcarr13.add(new BorderColor("", "", new String[]{"canvas20x20-icon-d"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		border.add(bcarr13);
		ArrayList<BorderColor> bcarr17 = new ArrayList<BorderColor>();
		bcarr17.add(new BorderColor("", "", new String[]{"canvas20x30-icon-port1","canvas20x30-icon-land1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		border.add(bcarr17);
		ArrayList<BorderColor> bcarr18 = new ArrayList<BorderColor>();
		bcarr18.add(new BorderColor("", "", new String[]{"canvas20x20-icon-1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		border.add(bcarr18);
		// Index 11 repeats index 7 exactly. Indexes 12 and 13 keep the same three labels and
		// images but narrow the set to the two 20x30 names and to the 20x20 name respectively.
		ArrayList<BorderColor> bcarr19 = new ArrayList<BorderColor>();
		bcarr19.add(new BorderColor("Mirror", "canvas2_mirror.jpg", new String[]{"canvas20x20-icon-1","canvas20x30-icon-port1","canvas20x30-icon-land1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr19.add(new BorderColor("Full", "canvas2_extend.jpg", new String[]{"canvas20x20-icon-1","canvas20x30-icon-port1","canvas20x30-icon-land1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr19.add(new BorderColor("White", "canvas2_blank.jpg", new String[]{"canvas20x20-icon-1","canvas20x30-icon-port1","canvas20x30-icon-land1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		border.add(bcarr19);
		ArrayList<BorderColor> bcarr20 = new ArrayList<BorderColor>();
		bcarr20.add(new BorderColor("Mirror", "canvas2_mirror.jpg", new String[]{"canvas20x30-icon-port1","canvas20x30-icon-land1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr20.add(new BorderColor("Full", "canvas2_extend.jpg", new String[]{"canvas20x30-icon-port1","canvas20x30-icon-land1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr20.add(new BorderColor("White", "canvas2_blank.jpg", new String[]{"canvas20x30-icon-port1","canvas20x30-icon-land1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		border.add(bcarr20);
		ArrayList<BorderColor> bcarr21 = new ArrayList<BorderColor>();
		bcarr21.add(new BorderColor("Mirror", "canvas2_mirror.jpg", new String[]{"canvas20x20-icon-1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr21.add(new BorderColor("Full", "canvas2_extend.jpg", new String[]{"canvas20x20-icon-1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr21.add(new BorderColor("White", "canvas2_blank.jpg", new String[]{"canvas20x20-icon-1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		border.add(bcarr21);

		// Indexes 14 and 15 each offer Black and White with .png previews; index 15 is the only
		// group whose set uses canvas6_noframe.
		ArrayList<BorderColor> bcarr22 = new ArrayList<BorderColor>();
		bcarr22.add(new BorderColor("Black", "canvas5_black.png", new String[]{"canvas20x20-icon-1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr22.add(new BorderColor("White", "canvas5_white.png", new String[]{"canvas20x20-icon-1"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		border.add(bcarr22);
		ArrayList<BorderColor> bcarr23 = new ArrayList<BorderColor>();
		bcarr23.add(new BorderColor("Black", "canvas6_black.png", new String[]{"canvas6_noframe"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		bcarr23.add(new BorderColor("White", "canvas6_white.png", new String[]{"canvas6_noframe"}, 1, new int[]{}, new int[]{}, new String[]{}, 0));
		// Index 15 is the last group; as built, valid group indexes run from 0 to 15, and get with
		// 16 or more throws IndexOutOfBoundsException.
		border.add(bcarr23);
	}

	/**
	 * Plain holder for one frame choice. The constructor stores every argument as given, arrays
	 * included, so the caller's arrays become the entry's state.
	 */
	public static class BorderColor {
		public String text;
		public String image;
		/**
		 * Holds from one to eighteen names in the data above.
		 */
		public String[] set;
		/**
		 * Either 1 or -1 in the data above.
		 */
		public int setNum;
		/**
		 * Both layout arrays are empty in every entry built above.
		 */
		public int[] layoutSetOdd;
		public int[] layoutSetEven;
		/**
		 * Empty except for the Handmade Collage entries at indexes 4 and 5.
		 */
		public String[] pageSet;
		/**
		 * Set to 0 whenever pageSet is empty and to -1 for the two entries that fill it.
		 */
		public int pageSetNum;
		/**
		 * The two int arrays share a type, as do text and image, so passing either pair in swapped
		 * order still compiles.
		 */
		public BorderColor(String text, String image, String[] set, int setNum, int[] layoutSetOdd, int[] layoutSetEven, String[] pageSet, int pageSetNum) {
			this.text = text;
			this.image = image;
			this.set = set;
			this.setNum = setNum;
			this.layoutSetOdd = layoutSetOdd;
			this.layoutSetEven = layoutSetEven;
			this.pageSet = pageSet;
			this.pageSetNum = pageSetNum;
		}
	}
}
