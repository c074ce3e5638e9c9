/*
 * Declares the callbacks a screen implements to receive zone lists, a single zone, polygons, time
 * data and payment results, plus a hook to buy a ticket.
 */
package com.example.parksimply;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CallbackListener {
    void polygonsRetrieved(JSONArray polygons);
    void dataRetrieved(JSONArray dataZones);
    void dataRetrievedZone(ZoneClass zone);
    void dataRetrievedOneZone(JSONArray allData);
    void dataRetrievedTime(JSONObject jsonObject);
    void paymentRetrieved(JSONObject object, String code);
    void buyTicket();

}
