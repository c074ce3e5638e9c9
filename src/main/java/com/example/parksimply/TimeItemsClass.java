package com.example.parksimply;

import java.math.BigDecimal;

/**
 * One tariff of a zone, as ChooseTimeScreen reads it from the zone's items.
 */
public class TimeItemsClass {
    public int index;
    public String label;
    public int period;
    public String datepart;
    public BigDecimal price;
    public String currency;
    public String sms;

    public TimeItemsClass(int index, String label, int period, String datepart, BigDecimal price, String currency, String sms) {
        this.index = index;
        this.label = label;
        this.period = period;
        this.datepart = datepart;
        this.price = price;
        this.currency = currency;
        this.sms = sms;
    }
}
