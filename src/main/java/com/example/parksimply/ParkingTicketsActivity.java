/*
 * Lists the stored parking tickets and opens a detail dialog for the one tapped. Tickets are read
 * from DBHelper into one ArrayList that is cleared and refilled in place, never reassigned, so the
 * instance given to the adapter in onCreate stays the one that is updated. Each refill is followed
 * by notifyDataSetChanged. Refills happen on resume, on the two timer resets and after a payment
 * result arrives; the payment result is first handed on to PaymentMethods.
 */
package com.example.parksimply;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingTicketsActivity extends TemplateActivity implements View.OnClickListener, CallbackListener {

    private ParkingTicketsArrayAdapter adapterTickets;
    ArrayList<ParkingTicket> parkingTickets;
    private DetailParkingTicket detailPT;
    public Long now;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCustomView(R.layout.list_parking_tickets);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        ListView parkingTicketsLV = findViewById(R.id.listViewTickets);
        parkingTickets = new ArrayList<>();
        prepareParkingTickets();
        adapterTickets = new ParkingTicketsArrayAdapter(getApplicationContext(), parkingTickets);
        adapterTickets.supportFragmentManager = getSupportFragmentManager();
        adapterTickets.parkingTicketsActivity = this;
        parkingTicketsLV.setAdapter(adapterTickets);
        parkingTicketsLV.setOnItemClickListener(this::onItemClick);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so the list is read again on first start and on
        // every return from another screen.
        prepareParkingTickets();
        adapterTickets.notifyDataSetChanged();
    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnBack:
                finish();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ParkingTicket parkingTicket = (ParkingTicket) adapterTickets.getItem(position);

        // Create and show the dialog.
        detailPT = new DetailParkingTicket();
        // The dialog is given the fragment manager, this activity and the tapped ticket before
        // show() is called.
        detailPT.supportFragmentManager = getSupportFragmentManager();
        detailPT.parkingTicketsActivity = this;
        detailPT.parkingTicket = parkingTicket;
        detailPT.show(getSupportFragmentManager(), "detailPT");
    }

    /**
     * After the base class resets the timer, the adapter is told to redraw its rows.
     */
    public void resetTimer1() {
        super.resetTimer1();
        adapterTickets.notifyDataSetChanged();
    }
    public void resetTimer2() {
        super.resetTimer2();
        adapterTickets.notifyDataSetChanged();
    }

    private void prepareParkingTickets() {
        DBHelper dbhelper = new DBHelper(getApplicationContext());
        JSONArray json = dbhelper.getAtLeastOneSortedParkingTicketsUptoExpireInDays(1);

        parkingTickets.clear();
        // now records the moment of this refill as a millisecond time taken from Date.
        now = new Date().getTime();
        try {
            for (int i = 0; i < json.length(); i++) {
                // The array holds ParkingTicket objects rather than JSON values, so each element
                // is cast directly. A failure stops the loop and keeps the tickets added so far.
                ParkingTicket parkingTicket = (ParkingTicket) json.get(i);
                parkingTickets.add(parkingTicket);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void paymentRetrieved(JSONObject message, String code) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // PaymentMethods is built with this activity as its caller, so its own callbacks come back
        // here. Afterwards the tickets are read again and redrawn.
        PaymentMethods pm = new PaymentMethods(getApplicationContext(), fragmentManager, null);
        pm.caller = this;
        pm.paymentRetrieved(message, code);
        prepareParkingTickets();
        adapterTickets.notifyDataSetChanged();
    }

    /**
     * The remaining CallbackListener methods are empty because this screen reacts only to payment
     * results.
     */
    @Override
    public void buyTicket() {
    }

    @Override
    public void dataRetrieved(JSONArray jsonSPZ) {
    }

    @Override
    public void dataRetrievedTime(JSONObject jsonTime) {
    }

    @Override
    public void polygonsRetrieved(JSONArray jsonData) {
    }

    @Override
    public void dataRetrievedZone(ZoneClass dataItem) {
    }

    @Override
    public void dataRetrievedOneZone(JSONArray jsonSPZ) {
    }

}
