package com.example.parksimply;

import android.content.Context;

public class SPZHandler extends MySPZHandler {

	public SPZHandler(Context context) {
		super(context);
	}

	/**
	 * save SPZ (number plate) string from Preferences into the first free slot,
	 * returns its index or 99999 when not saved
	 */
	public int saveWhere() {

		// Plates of two characters or fewer, or ones already saved, are not stored. 99999 also
		// means no slot was empty.
		String spz = pref.getString("dataSPZ", "");

		// do not save empty or contained
		if (spz.length() <= 2 || contains(spz))
			return 99999;

		for (int i = 0; i < size(); i++) {
			if (getSPZ(i).equals("")) {
				SPZClass spzClass = new SPZClass();
				spzClass.spz = spz;
				spzClass.category = pref.getString("dataVehicle", "1");

				setSPZClass(spzClass, i);
				return i;
			}
		}
		return 99999;
	}

}
