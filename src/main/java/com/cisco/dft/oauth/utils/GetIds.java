package com.cisco.dft.oauth.utils;

/**
 * Finds the app's resources by name, so the library's screens can use the layouts, views, anims
 * and drawables that the embedding app's generated R class holds.
 */
public class GetIds {

	/**
	 * Returns the int field name of packageName.R.type, or 0 when there is none.
	 */
	public static int getResourseIdByName(String packageName, String type, String name) {
		// Any failure in the lookup, such as a missing R class or field, ends in the catch and
		// gives 0.
		try {
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
