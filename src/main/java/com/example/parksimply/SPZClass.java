/*
 * Holds one vehicle plate with its category and id, and converts a list of them to and from the
 * single string kept under prefSPZs. Entries are joined by '#' and fields by '*', so no field may
 * contain either sign.
 */
package com.example.parksimply;

import java.util.ArrayList;

public class SPZClass {
    public String spz;
    public String category;
    public String id;



    public SPZClass(String spz, String category, String id) {
        this.spz = spz;
        this.category = category;
        this.id = id;
    }

    public SPZClass(String spz, String category) {
        this.spz = spz;
        this.category = category;
        this.id = "";
    }

    public SPZClass() {
        this.spz = "";
        this.category = "0";  // default is 0
        this.id = "";
    }

    public static String spzsArrayToString (ArrayList<SPZClass> mySPZs) {
        if (mySPZs.size() == 0) return "";

        String text = new String();
        // Two entries ("1AB","1","a") and ("2CD","2","") build "#1AB*1*a#2CD*2*", which the
        // substring below trims to start at "1AB".
        for (int i = 0; i < mySPZs.size(); i++) {
            text += "#";
            text += mySPZs.get(i).spz;
            text += "*";
            text += mySPZs.get(i).category;
            text += "*";
            text += mySPZs.get(i).id;
        }

        text = text.substring(1);   // should remove leading #

        return text;
    }

    public static ArrayList spzsStringToArray (String text) {
        ArrayList mySPZs = new ArrayList<SPZClass>();
        if (text.equals("")) return mySPZs;

        String[] sPieces = text.split("[#]");
        for (int i=0; i< sPieces.length; i++) {
            // split drops trailing empty strings, so "2CD*2*" yields only two fields and id stays
            // empty; a piece without '*' makes details[1] throw.
            String[] details = sPieces[i].split("[*]");

            String category = details[1];
            String spz = details[0];
	        String id = "";
	        if (details.length > 2) {
		        id = details[2];
            }
            SPZClass spzClass = new SPZClass(spz, category, id);

            mySPZs.add(spzClass);
        }
        return mySPZs;
    }
}
