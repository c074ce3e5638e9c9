/*
 * Holds static configuration shared across the app: feature flags, the single place with its map
 * position, service URL templates, preference keys, JSON field names, request parameter names and
 * timeouts. Most members are constants. The message, allZones, notificationID and DATEFORMAT
 * fields are mutable shared state. For example, GateEnterCode writes message and reads allZones
 * when it checks a zone.
 */
package com.example.parksimply;

import java.util.ArrayList;

public class MyProperties {

    //set a general condition denoting we use the single place service (Brno)
    public static final boolean onePlace = true;
    public static final boolean gateOnly = false;
    public static final boolean useAPI2 = true;
    public static final String onePlaceID = "BR";
    public static final String api2onePlaceID = "0";
    public static final double onePlaceLat = 49.1970281;
    public static final double onePlaceLon = 16.6058389;
    public static final float onePlaceZoom = 13.f;
    public static final String version_text = "Verze";
    public static final String version_value = "1.1.2";
    public static final String build_text = "Build";
    public static final String build_value = "1";
    public static final int MY_LOCATION_REQUEST_CODE = 200;
    public static final int SEND_SMS_REQUEST_CODE = 400;
    /**
     * Read into GateEnterCode.useToasts; true shows errors as toasts instead of alert dialogs.
     */
    public static final boolean useToast = true;
    /**
     * The last error text shown by cannotContinue; being static, the next caller overwrites it.
     */
    public static String message = "";
    public static final String urlMapyCZ = "file:///android_asset/brno.html";
    public static final String defaultCurrency = "Kč";

    public static final String urlHelp = "file:///android_asset/ps-help.html";
    public static final String urlAbout = "file:///android_asset/ps-about.html";
    public static final String base_url = "https://api.parking.example";

    public static final String urlQR = base_url +"/prepareOrder/getItemInfo?";
    /**
     * The ##1, ##2 and ##3 markers are to be replaced with the place id, zone id and registration
     * plate.
     */
    public static final String urlZoneItems = base_url +"/getPrices?place_id=##1&zone_id=##2&reg_plate=##3";

    public static final String urlPayGateway = base_url +"/prepareOrder/street/v2";
    public static final String urlPayGatewayBackground = base_url +"/prepareOrder/street/auto";
    /**
     * The ## marker takes the ticket id, and the trailing token parameter is left empty so a value
     * can be appended.
     */
    public static final String urlPayGarageGateway = base_url +"/prepareOrder/buyTicket?ticket_id=##&save_token=";
    public static final String urlPayGarageBackground = base_url +"/prepareOrder/buyTicket?ticket_id=##&card_token=";

    public static final String urlBill = "http://www.bill.example/brno/cityDefB/";
    public static final String QRprefixMBud = "https://www.parking.example/?p=MB";
    public static final String QRprefixHvB = "https://www.parking.example/?p=HVB&z=";
    public static final String QRprefixBrno = "https://www.parking.example/?p=BR&z=";
    public static final String QRprefixGarage = "https://www.parking.example?";
    public static final String QRzoneFNHK = "https://www.parking.example/?p=FNHK";
    public static final String QRprefixStreet = "*PSMP";

    public static final String QRcity = "city";
    public static final String QRzone = "zone_id";
    public static final String QRprefixHK = "zone_id:";
    public static final String QRprefixUnL = "zone_id:";
    public static final String QRdownload = "https://www.parking.example/download";
    public static final String urlGarageEnterCode = base_url +"/prepareOrder/getItemInfo?";
    /**
     * GateEnterCode.checkCode fills the #phoneNumber#, #placeID#, #zoneID# and #code# markers with
     * plain string replacement, so any marker that is not replaced stays in the URL as literal
     * text.
     */
    public static final String urlAPI2GateEnterCode = base_url +"/prepareOrder/getItemInfo?msisdn=#phoneNumber#&p=#placeID#&z=#zoneID#&c=#code#&locale=cz";

    public static final String pref = "com.example.parksimply.preference";

    /**
     * prefSaveCard and prefMyDataSaveCard are separate keys: GateEnterCode reads the first to
     * decide whether to offer saving, and writes the second from the switch.
     */
    public static final String prefSaveCard = "prefSaveCard";
    public static final String prefSPZs = "prefSPZs";
    public static final String prefCardToken = "prefCardToken";
    public static final String prefCardName = "prefCardName";
    public static final String prefPhoneNumber = "prefPhoneNumber";

    public static final String prefMyDataNotifications = "dataNotifications";
    public static final String prefMyDataSaveCard = "dataSaveCard";
    /**
     * Stored as a string; GateEnterCode treats "2" as SMS payment and anything else, including the
     * default "1", as card payment.
     */
    public static final String prefMyDataChosenPaymentMethod = "dataPay";
    public static final String prefMyDataChosenVehicle = "dataVehicle";
    public static final String prefMyDataChosenSPZ = "dataSPZ";
    public static final String prefMyDataChosenCity = "dataCity";
    public static final String prefMyDataChosenZoneType = "zoneType";
    public static final String prefMyDataChosenZoneName = "zoneName";
    public static final String prefMyDataChosenZone = "dataZone";
    public static final String prefMyDataChosenTime = "dataTime";
    public static final String prefDownloadedPriceList = "downloadedPriceList";
    public static final String prefPricelistExists = "downloadedPriceListOK";
    public static final String prefLastDownload = "prefLastDownload";
    public static final String prefPriceListChanged = "downloadedPriceListVersion";

    public static final String prefFirstRun = "prefFirstRun";
    public static final String prefFirstRunWithoutClick = "prefFirstRunNoClick";
    public static final String prefBoolTerms = "prefTerms";
    public static final String prefBoolWarnings = "prefWarnings";
    public static final String prefBoolMarketing = "prefOffers";

    /**
     * Date patterns: the update format has a space and whole seconds, while DATEFORMAT has a
     * literal T and milliseconds.
     */
    public static final String dateformat_update = "yyyy-MM-dd HH:mm:ss";
    public static String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String prefMyDataNotificationID = "dataNotificationID";
    public static final String prefMyDataTicketForTimer1 = "ticketForTimer1";
    public static final String prefMyDataTicketForTimer2 = "ticketForTimer2";
    /**
     * Timeouts in milliseconds: 60 seconds for background payment and 25 seconds for each
     * download.
     */
    public static final int timeoutBackgroundPayment = 60000;
    public static final int timeoutDownloadPriceList = 25000;
    public static final int timeoutDownloadPolygons = 25000;

    public static final int prefShowTicketExpireInDays = 1;
    public static final int prefShowTicketExpireInDaysGDPR = 90;
    /**
     * Eight characters is also the length at which GateEnterCode starts matching a gate code.
     */
    public static final int prefOnePlaceLengthCodeGarage = 8;
    /**
     * 20 × 60 × 60 × 1000 = 72,000,000 milliseconds.
     */
    public static final int offlineOKinMS = 20*60*60*1000; //20 hours, 60 mins, 60 secs, 1000 milliseconds

    public static final String urlAboutPrivacy = "https://parking.example/gdpr/";

    public static final String notificationChannelName = "ParkSimply";
    public static final String notificationChannelDescription = "Parking ticket expires soon.";
    public static final String notificationChannelID = "PS1";
    /**
     * Not final, so code can change it at runtime.
     */
    public static int notificationID = 11;
    /**
     * 5 × 60 × 1000 = 300,000 milliseconds, which is five minutes.
     */
    public static final int notifyFor = 5*60*1000; //min, sec, msec

    public static final String urlPolygons = base_url +"/prepareOrder/street";
    public static final String urlPriceList = base_url +"/getPriceList";
    public static final String urlPriceListCheckUpdate = base_url +"/lastPriceListUpdate";

        // key map values
    public static final String key_zone_id          = "zone_id";
    /**
     * Zone attribute names, plus the names of the entries nested under key_zone_items.
     */
    public static final String key_zone_title       = "title";
    public static final String key_zone_name        = "name";
    public static final String key_zone_description = "description";
    public static final String key_zone_subtitle    = "subtitle";
    public static final String key_zone_type        = "type";
    public static final String key_zone_regex       = "code_pattern";
    public static final String key_zone_keyword     = "zone_keyword";
    public static final String key_zone_sms         = "sms";
    public static final String key_zone_vehicle     = "vehicle";
    public static final String key_zone_card        = "card";
    public static final String key_zone_items       = "items";
    public static final String key_zone_item_id       = "index";
    public static final String key_zone_item_price    = "price";
    public static final String key_zone_item_datepart = "datepart";
    public static final String key_zone_item_period   = "period";
    public static final String key_zone_item_name     = "label";
    public static final String key_zone_item_sms_text   = "sms_text";
    public static final String key_zone_item_currency   = "currency";

    /**
     * Result field names; the garage keys reuse the same strings as "price", "valid_from" and
     * "valid_to".
     */
    public static final String key_result_message       = "message";
    public static final String key_result_spz           = "license_plate";
    public static final String key_result_zone          = "zone_label";
    public static final String key_result_place         = "place_label";
    public static final String key_result_validFrom     = "valid_from";
    public static final String key_result_validTo       = "valid_to";
    public static final String key_result_code          = "ticket_code";
    public static final String key_result_price         = "amount";
    public static final String key_result_currency      = "currency";
    public static final String key_result_ticket_label  = "ticket_label";
    public static final String key_result_next          = "order_next";
    public static final String key_result_card          = "save_card";
    public static final String key_result_orderID       = "order_id";
    public static final String key_result_transactionID = "transaction_id";
    public static final String key_result_text          = "msg_text";
    public static final String key_result_title         = "msg_title";
    public static final String key_result_garage_price          = "price";
    public static final String key_result_garage_ticketID       = "ticket_id";
    public static final String key_result_garage_validFrom      = "valid_from";
    public static final String key_result_garage_validTo        = "valid_to";

    public static final String key_update_changed = "changed";
    public static final String key_update_place_id = "place_id";

    /**
     * A shared, mutable list that GateEnterCode scans by zone id. While it is empty, every SMS and
     * card zone check fails.
     */
    public static ArrayList<ZoneClass> allZones = new ArrayList<ZoneClass>();

    public static final String key_gate = "GATE";

    /**
     * Parameter names for purchase requests.
     */
    public static final String purchase_msisdn          = "msisdn";
    public static final String purchase_place_id        = "place_id";
    public static final String purchase_zone_id         = "zone_id";
    public static final String purchase_mid             = "mid";
    public static final String purchase_currency        = "currency";
    public static final String purchase_spz             = "registration_plate";
    public static final String purchase_price           = "price";
    public static final String purchase_period          = "period";
    public static final String purchase_datepart        = "datepart";
    public static final String purchase_save_card       = "SaveCardToken";
    public static final String purchase_card_token      = "CardToken";

    public static final String purchase_locale        = "locale";

    /**
     * These match the p, z, locale, msisdn and c query names already written into
     * urlAPI2GateEnterCode.
     */
    public static final String key_request_garage_placeID        = "p";
    public static final String key_request_garage_zoneID        = "z";
    public static final String key_request_garage_locale        = "locale";
    public static final String key_request_garage_phoneNumber        = "msisdn";
    public static final String key_request_garage_code        = "c";

    public static final String numberSMSpurchase = "90206";
    /**
     * The literal marker text that stands for the registration plate.
     */
    public static final String smsStringReplaceSPZ = "$reg_plate";

    public static final String askZonesAttributs = "EXT_PRICE";
    public static final String valuePurchaseMID = "nic";
    public static final String valuePurchaseLocale = "cz";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000; the trailing l makes the literal a long.
     */
    public static final long dayInMillis = 86400000l;
    /**
     * The number of registration plates to keep.
     */
    public static final int numberOfSavedSPZ = 3;

}
