/*
 * Holds one parking zone as a plain record of public fields: an identifier and name, a JSON array
 * of items, display texts, two payment flags, a vehicle code, a keyword and pattern, and a map
 * center with zoom. Five constructors of growing length fill more fields from their arguments.
 * Each one sets every field it doesn't take to an empty string, false or 0.0f, so no field starts
 * out null unless a null is passed in. The three longest constructors turn the incoming vehicle
 * letter into a stored code instead of keeping it as given. Callers then read and write the fields
 * directly.
 */
package com.example.parksimply;

import org.json.JSONArray;

public class ZoneClass {

    /**
     * Every text field starts empty, flags are false, and center and zoom are zero. Items is a
     * fresh empty array rather than null.
     */
    public ZoneClass() {

        id = "";
        zoneName = "";
        items = new JSONArray();
        description = "";
        title = "";
        subtitle = "";
        type = "";
        vehicle = "";
        card = false;
        sms = false;
        regex = "";
        keyword = "";
        centerLat = 0.0f;
        centerLon = 0.0f;
        centerZoom = 0.0f;
    };


    /**
     * Items keeps the caller's array reference, so later changes made through either reference are
     * seen by both.
     */
    public ZoneClass(String _id, String _name, JSONArray _items) {
        this.id = _id;
        this.zoneName = _name;
        this.items = _items;
        description = "";
        title = "";
        subtitle = "";
        type = "";
        vehicle = "";
        card = false;
        sms = false;
        regex = "";
        keyword = "";
        centerLat = 0.0f;
        centerLon = 0.0f;
        centerZoom = 0.0f;
    };

    public ZoneClass(String _id, String _name, JSONArray _items, String description) {
        this.id = _id;
        this.zoneName = _name;
        this.items = _items;
        this.description = description;
        title = "";
        subtitle = "";
        type = "";
        vehicle = "";
        card = false;
        sms = false;
        regex = "";
        keyword = "";
        centerLat = 0.0f;
        centerLon = 0.0f;
        centerZoom = 0.0f;
    };

    /**
     * Keyword and regex stay empty and the center stays zero here. Vehicle must not be null,
     * because equals is called on it.
     */
    public ZoneClass(String _id, String _name, JSONArray _items, String description, String title, String subtitle, String type,
    boolean card, boolean sms, String vehicle) {
        this.id = _id;
        this.zoneName = _name;
        this.items = _items;
        this.description = description;
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
        this.card = card;
        this.sms = sms;
        this.regex = "";
        this.keyword = "";      
        centerLat = 0.0f;
        centerLon = 0.0f;
        centerZoom = 0.0f;
        // Maps the vehicle letter to the stored code: "A" becomes "1", "B" becomes "2", "M"
        // becomes "3" and "D" becomes "X". Any other value, including lowercase "a", leaves
        // vehicle empty, since matching is exact and case-sensitive.
        if (vehicle.equals("A")) {
            this.vehicle = "1";
        } else if (vehicle.equals("B")) {
            this.vehicle = "2";
        } else if (vehicle.equals("M")) {
            this.vehicle = "3";
        } else if (vehicle.equals("D")) {
            this.vehicle = "X";
        } else {
            this.vehicle = "";
        }
    };

    /**
     * Same as the previous form plus keyword and regex; the center still defaults to zero.
     */
    public ZoneClass(String _id, String _name, JSONArray _items, String description, String title, String subtitle, String type,
    boolean card, boolean sms, String vehicle, String keyword, String regex) {
        this.id = _id;
        this.zoneName = _name;
        this.items = _items;
        this.description = description;
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
        this.card = card;
        this.sms = sms;
        this.keyword = keyword;
        this.regex = regex;     
        centerLat = 0.0f;
        centerLon = 0.0f;
        centerZoom = 0.0f;
        
        // Repeats the letter-to-code mapping above, so any change to the codes has to be made in
        // all three long constructors.
        if (vehicle.equals("A")) {
            this.vehicle = "1";
        } else if (vehicle.equals("B")) {
            this.vehicle = "2";
        } else if (vehicle.equals("M")) {
            this.vehicle = "3";
        } else if (vehicle.equals("D")) {
            this.vehicle = "X";
        } else {
            this.vehicle = "";
        }
    };

    /**
     * Only constructor that takes the map center and zoom from its arguments.
     */
    public ZoneClass(String _id, String _name, JSONArray _items, String description, String title, String subtitle, String type,
            boolean card, boolean sms, String vehicle, String keyword, String regex, float centerLat, float centerLon, float centerZoom) {
        this.id = _id;
        this.zoneName = _name;
        this.items = _items;
        this.description = description;
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
        this.card = card;
        this.sms = sms;
        this.keyword = keyword;
        this.regex = regex;       
        this.centerLat = centerLat;
        this.centerLon = centerLon;
        this.centerZoom = centerZoom;
        if (vehicle.equals("A")) {
            this.vehicle = "1";
        } else if (vehicle.equals("B")) {
            this.vehicle = "2";
        } else if (vehicle.equals("M")) {
            this.vehicle = "3";
        } else if (vehicle.equals("D")) {
            this.vehicle = "X";
        } else {
            this.vehicle = "";
        }
    };

    /**
     * Vehicle holds the translated code, not the letter passed to the constructor.
     */
    public String id,zoneName,description,title,subtitle,type,vehicle, regex, keyword;
    public JSONArray items;
    public boolean card,sms;
    public float centerLat;
    public float centerLon;
    public float centerZoom;
}
