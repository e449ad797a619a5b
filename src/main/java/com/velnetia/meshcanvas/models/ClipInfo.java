/*
 * Holds one shared, mutable Clip per product as a static field, each with optional left and right
 * int arrays.
 */
package com.velnetia.meshcanvas.models;

public class ClipInfo {
	public static Clip photo = new Clip();
	public static Clip photoS = new Clip();
	public static Clip calendar1 = new Clip();
	public static Clip calendar2 = new Clip();
	public static Clip magnet = new Clip();
	/**
	 * book2 to book4 get equal values in separate arrays; every other field uses the no-arg
	 * constructor and keeps both arrays null.
	 */
	public static Clip book2 = new Clip(new int[]{0,50,0,0}, new int[]{50,0,0,0});
	public static Clip book3 = new Clip(new int[]{0,50,0,0}, new int[]{50,0,0,0});
	public static Clip book4 = new Clip(new int[]{0,50,0,0}, new int[]{50,0,0,0});
	public static Clip book5 = new Clip();
	public static Clip keychain = new Clip();
	public static Clip photosticker = new Clip();

	public static class Clip {
		public int left[];
		public int right[];

		public Clip() {}

		public Clip(int left[], int right[]) {
			this.left = left;
			this.right = right;
		}
	}
}
