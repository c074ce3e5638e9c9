/*
 * Holds one parking ticket's data in public fields. The four constructors differ only in how many
 * trailing fields they take: orderNext and ticketID default to empty strings when omitted. The
 * no-argument constructor sets every string to empty, card to false, price to zero and both times
 * to 0. No constructor assigns items, so it stays null until set directly.
 */
package com.example.parksimply;

import java.math.BigDecimal;

import org.json.JSONArray;

public class ParkingTicket {
    public String id;
    public String place;
    public String zone;
    public String spz;
    public String currency;
    public String code;
    public String message;
    public boolean card;
    /**
     * BigDecimal keeps the amount exact and avoids the rounding of binary floating point.
     */
    public BigDecimal price;
    public long validFrom;
    public long validTo;
    public String orderNext;
    public String ticketID;
    public JSONArray items;

    public ParkingTicket (String id, String place, String zone, String spz,
                          String currency, String code, String message, boolean card, BigDecimal price, long validFrom,
                          long validTo, String orderNext, String ticketID) {
        this.id = id;
        this.place = place;
        this.zone = zone;
        this.spz = spz;
        this.currency = currency;
        this.code = code;
        this.message = message;
        this.card = card;
        this.price = price;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.orderNext = orderNext;
        this.ticketID = ticketID;
    }

    /**
     * Same as the full constructor, with ticketID set to an empty string rather than left null.
     */
    public ParkingTicket (String id, String place, String zone, String spz,
                          String currency, String code, String message, boolean card, BigDecimal price, long validFrom,
                          long validTo, String orderNext) {
        this.id = id;
        this.place = place;
        this.zone = zone;
        this.spz = spz;
        this.currency = currency;
        this.code = code;
        this.message = message;
        this.card = card;
        this.price = price;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.orderNext = orderNext;
        this.ticketID = "";
    }

    /**
     * Leaves both orderNext and ticketID empty, so code reading them never gets null from this
     * path.
     */
    public ParkingTicket (String id, String place, String zone, String spz,
                          String currency, String code, String message, boolean card, BigDecimal price, long validFrom,
                          long validTo) {
        this.id = id;
        this.place = place;
        this.zone = zone;
        this.spz = spz;
        this.currency = currency;
        this.code = code;
        this.message = message;
        this.card = card;
        this.price = price;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.orderNext = "";
        this.ticketID = "";
    }

    /**
     * Every field except items gets a non-null value, including a zero price, so the object can
     * serve as an empty placeholder.
     */
    public ParkingTicket () {
        this.id = "";
        this.place = "";
        this.zone = "";
        this.spz = "";
        this.currency = "";
        this.code = "";
        this.message = "";
        this.card = false;
        this.price = new BigDecimal(0);
        this.validFrom = 0l;
        this.validTo = 0l;
        this.orderNext = "";
        this.ticketID = "";
    }
}
