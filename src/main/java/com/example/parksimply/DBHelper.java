/*
 * Reads and writes parking ticket rows in the parkingTickets table of the SQLite database opened
 * through DBHelperDB, turning each row into a ParkingTicket. Each query and write method opens its
 * own DBHelperDB, so the only state kept between calls is the Context given to the constructor.
 * All full-row reads select the same thirteen columns in the same order, so cursor indices 0 to 12
 * map to id through transaction_id identically everywhere. Time filters compare valid_from and
 * valid_to with the current clock in epoch milliseconds. Writes run inside a transaction and
 * report success as a boolean instead of throwing.
 */
package com.example.parksimply;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper {
    /**
     * Passed to every DBHelperDB this class creates, so it must be set before any query or write
     * method runs.
     */
    public Context context;

    public DBHelper(Context ctx){
        context = ctx;
    }

    /**
     * Describes the table for callers as a one-element array holding an object whose single key
     * "tickets" lists the column names, in the same order as every SELECT in this class.
     */
    public JSONArray getDBStructure (){

        ArrayList<String> tickets_columnName = new ArrayList<>();
        JSONArray db = new JSONArray();

        tickets_columnName.add("id");
        tickets_columnName.add("place");
        tickets_columnName.add("zone");
        tickets_columnName.add("spz");
        tickets_columnName.add("valid_from");
        tickets_columnName.add("valid_to");
        tickets_columnName.add("price");
        tickets_columnName.add("currency");
        tickets_columnName.add("code");
        tickets_columnName.add("message");
        tickets_columnName.add("card");
        tickets_columnName.add("order_next");
        tickets_columnName.add("transaction_id");

        JSONObject tickets = new JSONObject();
        try {
            tickets.put("tickets", tickets_columnName);
            db.put(tickets);
        }
        catch (Exception e){

        }
        return db;
    }

    /**
     * Looks up one ticket by primary key with a bound parameter and returns null when no row
     * matches; moveToFirst is false on an empty cursor, and both paths close the cursor and the
     * helper before returning.
     */
    public ParkingTicket getParkingTicketWithId(String ticketId){

        DBHelperDB dbhelper = new DBHelperDB(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        String sql = "SELECT id, place, zone, spz, valid_from, valid_to, price, currency, code, message, card, order_next, transaction_id FROM parkingTickets WHERE id = ?;";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(ticketId)});

        if(cursor.moveToFirst()){
            String id = cursor.getString(0);
            String place = cursor.getString(1);
            String zone = cursor.getString(2);
            String spz = cursor.getString(3);
            long valid_from = cursor.getLong(4);
            long valid_to = cursor.getLong(5);
            // BigDecimal.valueOf goes through Double.toString, so a stored 1.1 reads back as 1.1.
            BigDecimal price = BigDecimal.valueOf(cursor.getDouble(6));
            String currency = cursor.getString(7);
            String code = cursor.getString(8);
            String message = cursor.getString(9);
            // The Boolean(String) constructor yields true only for "true" in any letter case, so
            // the "false" written by createParkingTicket, or a null column, becomes false.
            Boolean card = new Boolean(cursor.getString(10));
            String order_next = cursor.getString(11);
            String transaction_id = cursor.getString(12);
            cursor.close();
            dbhelper.close();

            return new ParkingTicket(id, place, zone, spz, currency, code, message, card, price, valid_from, valid_to, order_next, transaction_id);
        }
        else {
            cursor.close();
            dbhelper.close();
            return null;
        }
    }

    /**
     * Returns every row as a ParkingTicket in whatever order SQLite yields, since the query has no
     * ORDER BY; an empty table gives an empty array.
     */
    public JSONArray getParkingTickets(){

        DBHelperDB dbhelper = new DBHelperDB(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        String sql = "SELECT id, place, zone, spz, valid_from, valid_to, price, currency, code, message, card, order_next, transaction_id FROM parkingTickets;";
        Cursor cursor = db.rawQuery(sql, null);

        JSONArray jsonparkingTickets = new JSONArray();

        // Starts on moveToFirst and steps with moveToNext until it returns false, so a cursor with
        // no rows never enters the body.
        for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()){
            String id = cursor.getString(0);
            String place = cursor.getString(1);
            String zone = cursor.getString(2);
            String spz = cursor.getString(3);
            long valid_from = cursor.getLong(4);
            long valid_to = cursor.getLong(5);
            BigDecimal price = BigDecimal.valueOf(cursor.getDouble(6));
            String currency = cursor.getString(7);
            String code = cursor.getString(8);
            String message = cursor.getString(9);
            Boolean card = new Boolean(cursor.getString(10));
            String order_next = cursor.getString(11);
            String transaction_id = cursor.getString(12);

            jsonparkingTickets.put(new ParkingTicket(id, place, zone, spz, currency, code, message, card, price, valid_from, valid_to, order_next, transaction_id));
        }
        cursor.close();
        return jsonparkingTickets;
    }

    /**
     * Same rows as getParkingTickets but ordered by valid_to ascending, so the ticket that expires
     * soonest comes first.
     */
    public JSONArray getParkingTicketsSorted(){

        DBHelperDB dbhelper = new DBHelperDB(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        String sql = "SELECT id, place, zone, spz, valid_from, valid_to, price, currency, code, message, card, order_next, transaction_id FROM parkingTickets ORDER BY valid_to ASC;";
        Cursor cursor = db.rawQuery(sql, null);

        JSONArray jsonparkingTickets = new JSONArray();

        for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()){
            String id = cursor.getString(0);
            String place = cursor.getString(1);
            String zone = cursor.getString(2);
            String spz = cursor.getString(3);
            long valid_from = cursor.getLong(4);
            long valid_to = cursor.getLong(5);
            BigDecimal price = BigDecimal.valueOf(cursor.getDouble(6));
            String currency = cursor.getString(7);
            String code = cursor.getString(8);
            String message = cursor.getString(9);
            Boolean card = new Boolean(cursor.getString(10));
            String order_next = cursor.getString(11);
            String transaction_id = cursor.getString(12);

            jsonparkingTickets.put(new ParkingTicket(id, place, zone, spz, currency, code, message, card, price, valid_from, valid_to, order_next, transaction_id));
        }
        cursor.close();
        return jsonparkingTickets;
    }

    /**
     * Returns up to two tickets still valid now, soonest expiry first, each as a two-element list
     * of id and valid_to as a decimal string; an empty list means no ticket ends after the current
     * time.
     */
    public ArrayList<ArrayList> getIDandValidToOfTwoTicket(){

        DBHelperDB dbhelper = new DBHelperDB(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();


        String sql = "SELECT id, valid_to FROM parkingTickets WHERE valid_to > " + Calendar.getInstance().getTimeInMillis() + " ORDER BY valid_to ASC;";
        Cursor cursor = db.rawQuery(sql, null);

        ArrayList<ArrayList> ticketAttributes = new ArrayList<>();
        int count = 0;

        // count is 0 on the first row and 1 on the second; after the second step it becomes 2 and
        // the count <= 1 test ends the loop, capping the result at two.
        for(boolean hasItem = cursor.moveToFirst(); hasItem && count <= 1; hasItem = cursor.moveToNext(), count++){
            ArrayList<String> ticket = new ArrayList<>();
            String id = cursor.getString(0);
            long valid_to = cursor.getLong(1);

            ticket.add(id);
            ticket.add(String.valueOf(valid_to));
            ticketAttributes.add(ticket);
        }

        cursor.close();
        return ticketAttributes;
    }

    /**
     * Same filter and order as getIDandValidToOfTwoTicket, but returns only the ids, at most two.
     */
    public ArrayList<String> getIDsOfTwoTicket(){

        DBHelperDB dbhelper = new DBHelperDB(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();


        String sql = "SELECT id FROM parkingTickets WHERE valid_to > " + Calendar.getInstance().getTimeInMillis() + " ORDER BY valid_to ASC;";
        Cursor cursor = db.rawQuery(sql, null);

        ArrayList<String> idsOfTickets = new ArrayList<>();
        int count = 0;

        for(boolean hasItem = cursor.moveToFirst(); hasItem && count <= 1; hasItem = cursor.moveToNext(), count++){
            idsOfTickets.add(cursor.getString(0));
        }

        cursor.close();
        return idsOfTickets;
    }

    /**
     * Like getIDandValidToOfTwoTicket, but each inner list holds four strings in the order id,
     * zone, spz, valid_to.
     */
    public ArrayList<ArrayList> getIDandValidToOfTwoTicketOld(){

        DBHelperDB dbhelper = new DBHelperDB(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();


        String sql = "SELECT id, zone, spz, valid_to FROM parkingTickets WHERE valid_to > " + Calendar.getInstance().getTimeInMillis() + " ORDER BY valid_to ASC;";
        Cursor cursor = db.rawQuery(sql, null);

        ArrayList<ArrayList> ticketAttributes = new ArrayList<>();
        int count = 0;

        for(boolean hasItem = cursor.moveToFirst(); hasItem && count <= 1; hasItem = cursor.moveToNext(), count++){
            ArrayList<String> ticket = new ArrayList<>();
            String id = cursor.getString(0);
            String zone = cursor.getString(1);
            String spz = cursor.getString(2);
            long valid_to = cursor.getLong(3);

            ticket.add(id);
            ticket.add(zone);
            ticket.add(spz);
            ticket.add(String.valueOf(valid_to));
            ticketAttributes.add(ticket);
        }

        cursor.close();
        return ticketAttributes;
    }

    /**
     * Returns tickets whose valid_to is later than a cutoff moved back from now by 7,200,000 ms
     * per unit of days, newest valid_from first. Example: days = 3 puts the cutoff 21,600,000 ms
     * before now, so a ticket that ended 20,000,000 ms ago is kept and one that ended 30,000,000
     * ms ago is not.
     */
    public JSONArray getParkingTicketsUptoExpireInDays(int days){

        DBHelperDB dbhelper = new DBHelperDB(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        String sql = "SELECT id, place, zone, spz, valid_from, valid_to, price, currency, code, message, card, order_next, transaction_id FROM parkingTickets WHERE valid_to > " + (Calendar.getInstance().getTimeInMillis() - 7200000*days) + " ORDER BY valid_from DESC;";
        Cursor cursor = db.rawQuery(sql, null);

        JSONArray jsonparkingTickets = new JSONArray();

        for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()){
            String id = cursor.getString(0);
            String place = cursor.getString(1);
            String zone = cursor.getString(2);
            String spz = cursor.getString(3);
            long valid_from = cursor.getLong(4);
            long valid_to = cursor.getLong(5);
            BigDecimal price = BigDecimal.valueOf(cursor.getDouble(6));
            String currency = cursor.getString(7);
            String code = cursor.getString(8);
            String message = cursor.getString(9);
            Boolean card = new Boolean(cursor.getString(10));
            String order_next = cursor.getString(11);
            String transaction_id = cursor.getString(12);

            jsonparkingTickets.put(new ParkingTicket(id, place, zone, spz, currency, code, message, card, price, valid_from, valid_to, order_next, transaction_id));
        }
        cursor.close();
        return jsonparkingTickets;
    }

    /**
     * Builds one array in two passes: first every still-valid ticket with the soonest expiry
     * first, then tickets that ended inside the window of 7,200,000 ms per unit of days, most
     * recently ended first.
     */
    public JSONArray getSortedParkingTicketsUptoExpireInDays(int days){

        DBHelperDB dbhelper = new DBHelperDB(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        long currentTime = Calendar.getInstance().getTimeInMillis();
        // With days = 0 the window collapses to the single instant currentTime, so the second pass
        // finds only a ticket whose valid_to equals now exactly.
        long beforeHoursTime = currentTime - 7200000*days ;

        String sql = "SELECT id, place, zone, spz, valid_from, valid_to, price, currency, code, message, card, order_next, transaction_id FROM parkingTickets WHERE valid_to > " + currentTime + " ORDER BY valid_to ASC;";
        Cursor cursor = db.rawQuery(sql, null);

        JSONArray jsonparkingTickets = new JSONArray();

        for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()){
            String id = cursor.getString(0);
            String place = cursor.getString(1);
            String zone = cursor.getString(2);
            String spz = cursor.getString(3);
            long valid_from = cursor.getLong(4);
            long valid_to = cursor.getLong(5);
            BigDecimal price = BigDecimal.valueOf(cursor.getDouble(6));
            String currency = cursor.getString(7);
            String code = cursor.getString(8);
            String message = cursor.getString(9);
            Boolean card = new Boolean(cursor.getString(10));
            String order_next = cursor.getString(11);
            String transaction_id = cursor.getString(12);

            jsonparkingTickets.put(new ParkingTicket(id, place, zone, spz, currency, code, message, card, price, valid_from, valid_to, order_next, transaction_id));
        }

         // BETWEEN includes both ends, so a ticket with valid_to equal to currentTime lands in
         // this pass rather than the first, which used a strict >; no row appears in both.
         sql = "SELECT id, place, zone, spz, valid_from, valid_to, price, currency, code, message, card, order_next, transaction_id FROM parkingTickets WHERE valid_to BETWEEN " + beforeHoursTime + " AND " + currentTime + " ORDER BY valid_to DESC;";
         // The first cursor is closed before the variable is reassigned, since after reassignment
         // it could no longer be reached to close it.
         cursor.close();
         cursor = db.rawQuery(sql, null);

        for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()){
            String id = cursor.getString(0);
            String place = cursor.getString(1);
            String zone = cursor.getString(2);
            String spz = cursor.getString(3);
            long valid_from = cursor.getLong(4);
            long valid_to = cursor.getLong(5);
            BigDecimal price = BigDecimal.valueOf(cursor.getDouble(6));
            String currency = cursor.getString(7);
            String code = cursor.getString(8);
            String message = cursor.getString(9);
            Boolean card = new Boolean(cursor.getString(10));
            String order_next = cursor.getString(11);
            String transaction_id = cursor.getString(12);

            jsonparkingTickets.put(new ParkingTicket(id, place, zone, spz, currency, code, message, card, price, valid_from, valid_to, order_next, transaction_id));
        }

        cursor.close();
        return jsonparkingTickets;
    }

    /**
     * Does what getSortedParkingTicketsUptoExpireInDays does, then, only when both passes found
     * nothing, falls back to the single ticket that ended most recently within 648,000,000 ms
     * before now, so the result has one entry whenever such a ticket exists.
     */
    public JSONArray getAtLeastOneSortedParkingTicketsUptoExpireInDays(int days){

        DBHelperDB dbhelper = new DBHelperDB(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        long currentTime = Calendar.getInstance().getTimeInMillis();
        long beforeHoursTime = currentTime - 7200000*days ;

        String sql = "SELECT id, place, zone, spz, valid_from, valid_to, price, currency, code, message, card, order_next, transaction_id FROM parkingTickets WHERE valid_to > " + currentTime + " ORDER BY valid_to ASC;";
        Cursor cursor = db.rawQuery(sql, null);

        JSONArray jsonparkingTickets = new JSONArray();

        for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()){
            String id = cursor.getString(0);
            String place = cursor.getString(1);
            String zone = cursor.getString(2);
            String spz = cursor.getString(3);
            long valid_from = cursor.getLong(4);
            long valid_to = cursor.getLong(5);
            BigDecimal price = BigDecimal.valueOf(cursor.getDouble(6));
            String currency = cursor.getString(7);
            String code = cursor.getString(8);
            String message = cursor.getString(9);
            Boolean card = new Boolean(cursor.getString(10));
            String order_next = cursor.getString(11);
            String transaction_id = cursor.getString(12);

            jsonparkingTickets.put(new ParkingTicket(id, place, zone, spz, currency, code, message, card, price, valid_from, valid_to, order_next, transaction_id));
        }

        sql = "SELECT id, place, zone, spz, valid_from, valid_to, price, currency, code, message, card, order_next, transaction_id FROM parkingTickets WHERE valid_to BETWEEN " + beforeHoursTime + " AND " + currentTime + " ORDER BY valid_to DESC;";
        cursor.close();
        cursor = db.rawQuery(sql, null);

        for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()){
            String id = cursor.getString(0);
            String place = cursor.getString(1);
            String zone = cursor.getString(2);
            String spz = cursor.getString(3);
            long valid_from = cursor.getLong(4);
            long valid_to = cursor.getLong(5);
            BigDecimal price = BigDecimal.valueOf(cursor.getDouble(6));
            String currency = cursor.getString(7);
            String code = cursor.getString(8);
            String message = cursor.getString(9);
            Boolean card = new Boolean(cursor.getString(10));
            String order_next = cursor.getString(11);
            String transaction_id = cursor.getString(12);

            jsonparkingTickets.put(new ParkingTicket(id, place, zone, spz, currency, code, message, card, price, valid_from, valid_to, order_next, transaction_id));
        }

        long ticketPeriod = 648000000L;

        // Example: days = 1 and the last ticket ended 10,000,000 ms ago, outside the 7,200,000 ms
        // window, so both passes are empty; the fallback cutoff of 648,000,000 ms still covers it
        // and it is returned alone.
        if(jsonparkingTickets.length() == 0){
            cursor.close();
            cursor = db.rawQuery("SELECT id, place, zone, spz, valid_from, valid_to, price, currency, code, message, card, order_next, transaction_id FROM parkingTickets WHERE valid_to > " + (currentTime - ticketPeriod) + " ORDER BY valid_to DESC;", null);

            // Only the first row is read; with valid_to DESC that is the latest-ending ticket in
            // the fallback window.
            if(cursor.moveToFirst()){
                String id = cursor.getString(0);
                String place = cursor.getString(1);
                String zone = cursor.getString(2);
                String spz = cursor.getString(3);
                long valid_from = cursor.getLong(4);
                long valid_to = cursor.getLong(5);
                BigDecimal price = BigDecimal.valueOf(cursor.getDouble(6));
                String currency = cursor.getString(7);
                String code = cursor.getString(8);
                String message = cursor.getString(9);
                Boolean card = new Boolean(cursor.getString(10));
                String order_next = cursor.getString(11);
                String transaction_id = cursor.getString(12);

                jsonparkingTickets.put(new ParkingTicket(id, place, zone, spz, currency, code, message, card, price, valid_from, valid_to, order_next, transaction_id));
            }
        }
        cursor.close();
        return jsonparkingTickets;
    }

    /**
     * Queries tickets valid after now but adds only the row the cursor lands on first, so the
     * array holds zero or one ticket; the query has no ORDER BY to decide which.
     */
    public JSONArray getValidParkingTickets(){

        long currentTime = Calendar.getInstance().getTimeInMillis();

        JSONArray rVal = new JSONArray();
        DBHelperDB dbhelper = new DBHelperDB(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        // Locale.ROOT keeps %d as plain ASCII digits, so the SQL literal parses the same under
        // every device locale.
        String sql = String.format(Locale.ROOT, "SELECT id, place, zone, spz, valid_from, valid_to, price, currency, code, message, card, order_next, transaction_id FROM parkingTickets WHERE valid_to > %d;", currentTime);
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToFirst()){
            String id = cursor.getString(0);
            String place = cursor.getString(1);
            String zone = cursor.getString(2);
            String spz = cursor.getString(3);
            long valid_from = cursor.getLong(4);
            long valid_to = cursor.getLong(5);
            BigDecimal price = BigDecimal.valueOf(cursor.getDouble(6));
            String currency = cursor.getString(7);
            String code = cursor.getString(8);
            String message = cursor.getString(9);
            Boolean card = new Boolean(cursor.getString(10));
            String order_next = cursor.getString(11);
            String transaction_id = cursor.getString(12);

            rVal.put(new ParkingTicket(id, place, zone, spz, currency, code, message, card, price, valid_from, valid_to, order_next, transaction_id));
        }
        cursor.close();
        return rVal;
    }

    /**
     * Inserts the ticket or overwrites the row with the same derived id; returns false, with the
     * transaction rolled back, if binding or execution throws.
     */
    public boolean createParkingTicket(ParkingTicket ticket){

        DBHelperDB dbhelper = new DBHelperDB(context);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        db.beginTransaction();
        boolean result = true;
        try {

            // The key is place, zone and spz joined by dots, so place "A", zone "1" and spz "X"
            // give "A.1.X", and a later ticket with the same three values replaces the earlier
            // one. The ticket's ticketID goes into transaction_id and is not the key.
            String id = ticket.place + "." + ticket.zone + "." +ticket.spz;
            // "insert or replace" deletes the conflicting row before inserting. No column of the
            // old row survives.
            SQLiteStatement stm = db.compileStatement("insert or replace into parkingTickets (id, place, zone, spz, valid_from, valid_to, price, currency, code, message, card, order_next, transaction_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            stm.clearBindings();
            // Android's bindString throws on a null value, so a null in any string field lands in
            // the catch block and the method returns false.
            stm.bindString(1,id);
            stm.bindString(2,ticket.place);
            stm.bindString(3,ticket.zone);
            stm.bindString(4,ticket.spz);
            stm.bindLong(5,ticket.validFrom);
            stm.bindLong(6,ticket.validTo);
            // The BigDecimal goes through its decimal string into a double for the numeric column;
            // the reads turn it back with BigDecimal.valueOf.
            stm.bindDouble(7,Double.valueOf(String.valueOf(ticket.price)));
            stm.bindString(8,ticket.currency);
            stm.bindString(9,ticket.code);
            stm.bindString(10,ticket.message);
            // card is stored as its text form, which the reads parse back with the Boolean(String)
            // constructor.
            stm.bindString(11,String.valueOf(ticket.card));
            stm.bindString(12,ticket.orderNext);
            stm.bindString(13,ticket.ticketID);
            stm.execute();
            stm.close();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            // endTransaction runs in finally so the transaction is always closed, and it commits
            // only if setTransactionSuccessful was reached first.
            db.endTransaction();
        }
        return result;
    }

    /**
     * Deletes the row whose id matches, bound as a parameter; an id with no row still counts as
     * success.
     */
    public boolean deleteParkingTicketWithID(String id){

        DBHelperDB dbhelper = new DBHelperDB(context);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        db.beginTransaction();
        boolean result = true;
        try {
            String query = "delete from parkingTickets where id = ?;";
            db.execSQL(query, new Object[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * time is compared directly with valid_from, so callers pass an epoch time in milliseconds,
     * not a count of days.
     */
    public boolean deleteParkingTicketsOlderThan(long time){

        DBHelperDB dbhelper = new DBHelperDB(context);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        db.beginTransaction();
        boolean result = true;
        try {
            // The test is strict, so a ticket whose valid_from equals time exactly is kept.
            String query = String.format(Locale.ROOT, "delete from parkingTickets where valid_from < %d;", time);
            db.execSQL(query);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            db.endTransaction();
        }
        return result;
    }
}
