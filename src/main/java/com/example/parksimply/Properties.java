/*
 * Central constants for the app: map position and zoom for the single served location, web and
 * asset addresses, purchase and SMS values, download and payment timeouts, plate history size,
 * notification channel data and permission request codes. Every field is static, so callers read
 * it without an instance; DATEFORMAT and notificationID are the only fields not final and can be
 * reassigned at run time.
 */
package com.example.parksimply;

public class Properties extends MyProperties {

    /**
     * As a date pattern, the quoted T is a literal and SSS gives milliseconds; it has no zone
     * field.
     */
    public static String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    public static final String defaultCurrency = "Kč";

    // offline validity of a ticket
    public static final int offlineOKinMS = 24 * 60 * 60 * 1000;    // 24 hours

    public static final String pref = "com.example.parksimply.mbud.preference";

    // location of this place
    public static final double onePlaceLat = 49.0520;
    public static final double onePlaceLon = 15.8086;
    public static final float onePlaceZoom = 14.5f;

    public static final boolean onePlace = true;

    public static final String onePlaceID = "MB";

    public static final String api2onePlaceID = "73";

    public static final String urlMapyCZ = "file:///android_asset/mbud.html";
    public static final String urlBill = "http://www.parkovacilistek.cz/moravske-budejovice/cityDefB/";

    public static final String valuePurchaseLocale = "cz";
    public static final String valuePurchaseMID = "nic";

    public static final String askZonesAttributs = "EXT_PRICE";

    public static final String numberSMSpurchase = "90206";

    public static final int timeoutDownloadPriceList = 25000;
    public static final int timeoutDownloadPolygons = 25000;
    public static final int timeoutBackgroundPayment = 60000;

    public static final int prefShowTicketExpireInDays = 1;


    // number of previous SPZ to be saved
    public static final int numberOfSavedSPZ = 3;


    public  static final String urlAbout = "file:///android_asset/ps-about.html";
    public  static final String urlAboutPrivacy = "https://parksimply.cz/gdpr/";
    public  static final String urlHelp = "file:///android_asset/ps-help.html";

    public static int notificationID = 11;

    // Use a unique notificationChannelId for each notification channel. Use notificationChannelName to display to the user
    public static final String notificationChannelID = "PS1MBud";
    public static final String notificationChannelName = "ParkSimplyMBud";  // channel name shown to the users
    public static final String notificationChannelDescription = "Parking ticket expires soon.";

    public static final int notifyFor = 300000; // 5 min. = 300 000 ms.

    public static final int SEND_SMS_REQUEST_CODE = 400;
    public static final int MY_LOCATION_REQUEST_CODE = 200;

}
