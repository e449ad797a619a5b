/*
 * Mutable container for the city-type, state-type, country and district lists, with nested item
 * classes that only store their constructor arguments; nothing here fills the lists.
 */
package com.velnetia.meshcanvas.models;

import java.util.ArrayList;

public class CountryInfo {
	public ArrayList<String> cityType = new ArrayList<>();
	public ArrayList<String> stateType = new ArrayList<>();
	public ArrayList<countryItem> country = new ArrayList<>();
	public ArrayList<countryItem> countryFull = new ArrayList<>();
	public ArrayList<districtSet> district = new ArrayList<>();

	public static class countryItem {
		public String name, abbr, code;
		public boolean postCode;
		public boolean select;
		public int cityType, stateType;
		/**
		 * Not set by the constructor, so it stays an empty array until a caller assigns one.
		 */
		public int excludeProducts[] = {};
		public int telLen;

		/**
		 * Argument order differs from field order: select and code come after stateType, so
		 * positional calls must follow this signature.
		 */
		public countryItem(String name, String abbr, boolean postCode, int cityType, int stateType, boolean select, String code, int telLen) {
			this.name = name;
			this.abbr = abbr;
			this.postCode = postCode;
			this.cityType = cityType;
			this.stateType = stateType;
			this.select = select;
			this.code = code;
			this.telLen = telLen;
		}
	}

	public static class districtSet {
		public String name = "";
		public ArrayList<districtItem> districts = new ArrayList<>();

		public districtSet(String name, ArrayList<districtItem> districts) {
			this.name = name;
			this.districts = districts;
		}
	}

	public static class districtItem {
		public String ename, name, abbr;

		/**
		 * Takes name before ename, although the fields declare ename first.
		 */
		public districtItem(String name, String ename, String abbr) {
			this.name = name;
			this.ename = ename;
			this.abbr = abbr;
		}
	}
}
