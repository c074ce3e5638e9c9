/*
 * Gives every screen a shared top bar. setCustomView inflates the common template, puts the
 * screen's layout inside its content area and wires the bar buttons, so subclasses call it in
 * onCreate before using the bar. onResume refreshes the saved-card icon and restarts the two
 * countdowns from ticket data read through DBHelper, and onPause cancels them so no timer runs on
 * a hidden screen. The ids of the counted tickets are mirrored in preferences and cleared when a
 * countdown ends.
 */
package com.example.parksimply;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Base of the app's screens: setCustomView puts the screen's layout under the top bar, which
 * shows whether a card is saved, counts down the two tickets that end soonest and opens the other
 * screens.
 */
public class TemplateActivity extends AppCompatActivity implements View.OnClickListener {
    public ImageView imageBarCard;
    private TextView textTimer1;
    private TextView textTimer2;
    private CountDownTimer timer1;
    private CountDownTimer timer2;

    /**
     * Not every layout holds all of these buttons, so setCustomView skips any it does not find.
     */
    private static final int[] barButtons = {R.id.btnBarTickets, R.id.btnBarSettings, R.id.btnBarHelp,
            R.id.btnBarAbout, R.id.btnBarBill, R.id.btnBack};

    public void setCustomView(int layout) {
        setContentView(R.layout.template);
        LayoutInflater.from(this).inflate(layout, (ViewGroup) findViewById(R.id.layoutContent), true);
        imageBarCard = findViewById(R.id.imageBarCard);
        textTimer1 = findViewById(R.id.textTimer1);
        textTimer2 = findViewById(R.id.textTimer2);
        for (int id : barButtons) {
            View button = findViewById(id);
            if (button != null)
                button.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // imageBarCard is null when setCustomView was never called, so a screen without the bar
        // skips the refresh.
        if (imageBarCard != null) {
            boolean savedCard = getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE)
                    .getBoolean("prefSaveCard", false);
            imageBarCard.setImageResource(savedCard ? R.drawable.card : R.drawable.cardoff);
            setTimers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (timer1 != null)
            timer1.cancel();
        if (timer2 != null)
            timer2.cancel();
    }

    /**
     * The two unexpired tickets that end soonest: their ids go to ticketForTimer1 / 2 (the ticket
     * list colours by them) and each bar timer counts down to its end.
     */
    public void setTimers() {
        if (textTimer1 == null)
            return;
        ArrayList<ArrayList> tickets = new DBHelper(this).getIDandValidToOfTwoTicket();
        SharedPreferences.Editor editor = getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE).edit();
        // Each entry holds the ticket id at index 0 and its end time in epoch milliseconds, as a
        // string, at index 1. When there are fewer than two tickets, each missing slot is stored
        // as an empty string.
        editor.putString("ticketForTimer1", tickets.size() > 0 ? (String) tickets.get(0).get(0) : "");
        editor.putString("ticketForTimer2", tickets.size() > 1 ? (String) tickets.get(1).get(0) : "");
        editor.commit();

        // setTimers can run again while the old timers are still going, so they are cancelled
        // first; otherwise two timers would write to the same text.
        if (timer1 != null)
            timer1.cancel();
        if (timer2 != null)
            timer2.cancel();
        timer1 = null;
        timer2 = null;
        textTimer1.setText(R.string.textTimerEmpty);
        textTimer2.setText(R.string.textTimerEmpty);
        if (tickets.size() > 0)
            timer1 = startTimer(textTimer1, Long.parseLong((String) tickets.get(0).get(1)), true);
        if (tickets.size() > 1)
            timer2 = startTimer(textTimer2, Long.parseLong((String) tickets.get(1).get(1)), false);
    }

    private CountDownTimer startTimer(final TextView textTimer, long validTo, final boolean first) {
        // Remaining time is measured against the device clock; for example, an end 90 seconds
        // ahead shows 0:01:30 and then counts down once per second.
        long left = validTo - Calendar.getInstance().getTimeInMillis();
        textTimer.setText(formatTime(left));
        return new CountDownTimer(left, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                textTimer.setText(formatTime(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // first tells which slot is ending, so each countdown clears only its own text and
                // preference entry.
                if (first)
                    resetTimer1();
                else
                    resetTimer2();
            }
        }.start();
    }

    private static String formatTime(long millis) {
        // Hours are not wrapped at 24: 90,061,000 ms gives 90061 s, printed as 25:01:01.
        // Locale.ROOT keeps ASCII digits whatever the device language.
        long seconds = millis / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Runs when the first countdown ends; emptying ticketForTimer1 leaves no preference pointing
     * at the expired ticket.
     */
    public void resetTimer1() {
        timer1 = null;
        textTimer1.setText(R.string.textTimerEmpty);
        getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE).edit()
                .putString("ticketForTimer1", "").commit();
    }

    public void resetTimer2() {
        timer2 = null;
        textTimer2.setText(R.string.textTimerEmpty);
        getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE).edit()
                .putString("ticketForTimer2", "").commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBarTickets:
                startActivity(new Intent(this, ParkingTicketsActivity.class));
                break;
            case R.id.btnBarSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.btnBarHelp:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.btnBarAbout:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.btnBarBill:
                startActivity(new Intent(this, BillActivity.class));
                break;
            // btnBack closes only this screen and returns to the one below it.
            case R.id.btnBack:
                finish();
                break;
        }
    }
}
