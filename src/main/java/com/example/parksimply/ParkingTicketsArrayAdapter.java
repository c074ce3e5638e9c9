/*
 * Shows parking tickets as list rows and lets the user reorder one of them. getView fills each row
 * from a ParkingTicket, colours it by expiry and by the two ticket ids stored in shared
 * preferences under ticketForTimer1 and ticketForTimer2, and tags its repeat button with the row
 * position. onClick reads that position back and asks for confirmation. It then builds a
 * form-encoded request with preparePostData from the ticket's orderNext JSON. The request goes to
 * a BackgroundPurchaseTask when a card is saved, or to a MyWebView dialog otherwise. The public
 * fields parkingTicketsActivity and supportFragmentManager must be set before a button is clicked.
 */
package com.example.parksimply;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class ParkingTicketsArrayAdapter extends ArrayAdapter implements View.OnClickListener {
    private final Context context;
    /**
     * Overwritten by every getView call, so it holds the button of the row bound last; onClick
     * takes the position from the clicked view's tag instead.
     */
    private Button btnRepeatOrder;
    public ParkingTicketsActivity parkingTicketsActivity;
    public FragmentManager supportFragmentManager;

    /**
     * An empty list gets one default-constructed ticket, so getItem(0) returns that blank ticket
     * rather than the list showing nothing; a non-empty list is shown as given.
     */
    public ParkingTicketsArrayAdapter(Context context, ArrayList<ParkingTicket> tickets) {
        // getView never calls super.getView, so activity_main is not used to build rows.
        super(context, R.layout.activity_main, tickets);
        this.context = context;
        if (tickets.size()==0) {
            ParkingTicket newTicket = new ParkingTicket();
            addAll(newTicket);
        }
        Log.i("task","ParkingTicketsArrayAdapter");
    }

    /**
     * Inflates a fresh row on every call and ignores convertView. A null item gets the
     * tickets_list_row layout with only a no-data text; otherwise ticket_new is filled field by
     * field.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get ticket data for the current position
        ParkingTicket ticket = (ParkingTicket) getItem(position);

        if (ticket !=null) {
            View rowView = inflater.inflate(R.layout.ticket_new, parent, false);

            LinearLayout layoutBluePart = rowView.findViewById(R.id.layoutBluePart);
            LinearLayout layoutBorder = rowView.findViewById(R.id.layoutBorder);
            LinearLayout layoutBottom = rowView.findViewById(R.id.layoutBottom);
            TextView text_place = rowView.findViewById(R.id.textTicketPlace);
            TextView text_zone = rowView.findViewById(R.id.textTicketZone);
            TextView text_vv = rowView.findViewById(R.id.textTicketValidTo);
            TextView text_spz = rowView.findViewById(R.id.textTicketSPZ);
            TextView text_code = rowView.findViewById(R.id.textTicketCode);
            TextView text_time = rowView.findViewById(R.id.textTicketTime);
            TextView text_price = rowView.findViewById(R.id.textTicketPrice);

            btnRepeatOrder = rowView.findViewById(R.id.buttonRepeatOrder);
            // onClick reads this integer tag back to pick the ticket; the row itself gets the
            // position as a string tag.
            btnRepeatOrder.setTag(position);
            btnRepeatOrder.setOnClickListener(this);
            rowView.setTag(""+position);

            Long vv = ticket.validTo;
            // Day and month are zero-padded and HH is the 24-hour clock, so 2:05 pm prints as
            // 14:05 after the valid-to label.
            DateFormat df = new SimpleDateFormat("dd. MM. yyyy HH:mm");
            String vvSTR = getContext().getResources().getString(R.string.textViewTicketValidTo)+" ";
            String vvSTR2 = vvSTR + df.format(ticket.validTo);
            // For example, price 20 and currency EUR give "20 EUR".
            String priceSTR = ticket.price + " ";
            String priceSTR2 = priceSTR + ticket.currency;
            String timeSTR = "";
            String next = ticket.orderNext;
            boolean emptyPeriod = false;
            // The time text comes only from a non-empty orderNext. A parse failure or a missing
            // period key leaves it empty while emptyPeriod stays false, so the button remains
            // visible. Only a period key holding an empty string sets emptyPeriod; a period of 30
            // gives "30 " plus the minute string.
            if (next.length() > 0) {
                try {
                    JSONObject jObj = new JSONObject(next);
                    String period = jObj.getString("period");
                    timeSTR = ""+period;
                    emptyPeriod = timeSTR.equals("");
                    timeSTR = timeSTR + " ";
                    timeSTR = timeSTR + context.getString(R.string.min);
                } catch (Exception e) {
                    timeSTR = "";
                    e.printStackTrace();
                }
            }
            // Without a period to repeat, show the ticket's own duration
            if (emptyPeriod) {
                Long vf = ticket.validFrom;
                Long periodMs = vv-vf;
                // Integer division truncates to whole minutes: validFrom 12:00 and validTo 13:30
                // differ by 5,400,000 ms, giving 90, and a 119,999 ms span gives 1.
                Long period = periodMs/60000;
                timeSTR = period + " ";
                timeSTR = timeSTR + getContext().getResources().getString(R.string.textViewTicketMinute);
            }
            text_vv.setText(vvSTR2);
            text_spz.setText(String.valueOf(ticket.spz));
            text_code.setText(String.valueOf(ticket.code));
            text_place.setText(String.valueOf(ticket.place));
            text_zone.setText(String.valueOf(ticket.zone));
            text_time.setText(timeSTR);
            text_price.setText(priceSTR2);
            // INVISIBLE hides the button but keeps its space, so the row layout does not shift.
            if (emptyPeriod)
                btnRepeatOrder.setVisibility(View.INVISIBLE);

            // All ten drawables are loaded for every row; the branches below pick three of them,
            // one each for border, bottom and top.
            Drawable dwBottom1 = ContextCompat.getDrawable(layoutBorder.getContext(), R.drawable.ticket_bottom_green);
            Drawable dwBottom2 = ContextCompat.getDrawable(layoutBorder.getContext(), R.drawable.ticket_bottom_old);
            Drawable dwTop1 = ContextCompat.getDrawable(layoutBorder.getContext(), R.drawable.ticket_top_color1);
            Drawable dwTop2 = ContextCompat.getDrawable(layoutBorder.getContext(), R.drawable.ticket_top_color2);
            Drawable dwTop3 = ContextCompat.getDrawable(layoutBorder.getContext(), R.drawable.ticket_top_color3);
            Drawable dwTop4 = ContextCompat.getDrawable(layoutBorder.getContext(), R.drawable.ticket_top_old);
            Drawable dwBorder1 = ContextCompat.getDrawable(layoutBorder.getContext(), R.drawable.ticket_border_color1);
            Drawable dwBorder2 = ContextCompat.getDrawable(layoutBorder.getContext(), R.drawable.ticket_border_color2);
            Drawable dwBorder3 = ContextCompat.getDrawable(layoutBorder.getContext(), R.drawable.ticket_border_color3);
            Drawable dwBorder4 = ContextCompat.getDrawable(layoutBorder.getContext(), R.drawable.ticket_border_old);

            SharedPreferences sharedPref;
            // The same preferences file is read and written by PaymentMethods and PrefsHelper.
            sharedPref = getContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
            String ticketForTimer1 = sharedPref.getString("ticketForTimer1", "");
            String ticketForTimer2 = sharedPref.getString("ticketForTimer2", "");
            Date date = new Date();
            long currentTime = date.getTime();

            // A ticket whose validTo equals the current millisecond already counts as expired and
            // gets the old set, whatever the timer ids hold.
            if (vv<=currentTime){
                layoutBorder.setBackground(dwBorder4);
                layoutBottom.setBackground(dwBottom2);
                layoutBluePart.setBackground(dwTop4);
            } else {
                // ticketForTimer1 is checked first, so if both keys hold the same id, colour 1 wins.
                if (ticket.id.equals(ticketForTimer1)) {
                    layoutBorder.setBackground(dwBorder1);
                    layoutBottom.setBackground(dwBottom1);
                    layoutBluePart.setBackground(dwTop1);
                } else {
                    // Every unexpired ticket shares the green bottom; only top and border tell
                    // timer 1, timer 2 and other tickets apart.
                    if (ticket.id.equals(ticketForTimer2)) {
                        layoutBorder.setBackground(dwBorder2);
                        layoutBottom.setBackground(dwBottom1);
                        layoutBluePart.setBackground(dwTop2);
                    } else {
                        layoutBorder.setBackground(dwBorder3);
                        layoutBottom.setBackground(dwBottom1);
                        layoutBluePart.setBackground(dwTop3);
                    }
                }
            }
            return rowView;
        } else {

            View rowView = inflater.inflate(R.layout.tickets_list_row, parent, false);

            TextView textViewValidTo = rowView.findViewById(R.id.textTicketValidTo);
            textViewValidTo.setText(context.getString(R.string.noData));

            return rowView;
        }
    }

    /**
     * Reads the row position from the tag set in getView. setNeutralButton is called twice with
     * the same listener, and the second call replaces the first. The ticket is fetched with
     * getItem when OK is pressed, not when the dialog opens.
     */
    @Override
    public void onClick(View v){
        final int pos = (int) v.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(parkingTicketsActivity);
        builder.setTitle(R.string.dialogTitleRepeatOrder);
        builder.setMessage(R.string.dialogTextRepeatOrder);
        builder.setNeutralButton(R.string.buttonBack, abortListener);

        builder.setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ParkingTicket ticket = (ParkingTicket) getItem(pos);
                        String paymentRequest = preparePostData(ticket);
                        SharedPreferences sharedPref = getContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
                        // The saved-card flag picks the route: with it, the request goes to a
                        // background task that shows no dialog of its own; without it, MyWebView
                        // is shown as a dialog fragment tagged "dialog".
                        boolean saveCard = sharedPref.getBoolean("prefSaveCard", false);
                        if (saveCard) {
                            BackgroundPurchaseTask backgroundPurchaseTask = new BackgroundPurchaseTask(parkingTicketsActivity);
                            backgroundPurchaseTask.paymentRequest = paymentRequest;
                            backgroundPurchaseTask.caller = parkingTicketsActivity;
                            backgroundPurchaseTask.parkingTicketsActivity = parkingTicketsActivity;
                            backgroundPurchaseTask.id = "backgroundPayment";
                            backgroundPurchaseTask.execute();
                        } else {
                            MyWebView paymentRequestDialogFragment = new MyWebView();
                            paymentRequestDialogFragment.caller = parkingTicketsActivity;
                            paymentRequestDialogFragment.requestPayment = paymentRequest;
                            paymentRequestDialogFragment.show(supportFragmentManager, "dialog");
                        }
                    }
                })
                .setNeutralButton(R.string.buttonBack, abortListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private DialogInterface.OnClickListener abortListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    };

    /**
     * Draws the image resource, mirrored to fill, into a new bitmap of the given size and sets it
     * as the view's background. The top corners are rounded with a 20 px radius and the bottom
     * corners stay square. For 300 x 100 the rounded rectangle covers y 0 to 80 and the plain one
     * y 20 to 100, so the plain one covers the rounded bottom corners.
     */
    public void setTopRounded(int resImg, int bitmapWidth, int bitmapHeight, View view){
        Bitmap output = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), resImg);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setShader(shader);

        float roundPx = 20.0f;

        RectF rectRounded = new RectF(0, 0, bitmapWidth, bitmapHeight-roundPx);
        RectF rectPlain = new RectF(0, roundPx, bitmapWidth, bitmapHeight);
        canvas.drawRect(rectPlain, paint);
        canvas.drawRoundRect(rectRounded, roundPx, roundPx, paint);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), output);
        view.setBackgroundDrawable(bitmapDrawable);
    }

    /**
     * Returns an empty string when orderNext is not valid JSON or lacks any of place_id, zone_id,
     * datepart, currency, registration_plate, period or price, because the first try returns
     * before any pair is appended. Otherwise every pair ends with "&", so the result has a
     * trailing ampersand, for example "...&period=30&price=1.5&SaveCardToken=false&".
     */
    private String preparePostData(ParkingTicket ticket){
        String paymentRequest = new String();
        String MID = "nic";
        String msisdn="";
        String place_id="";
        String zone_id="";
        String datepart="";
        String currency="";
        String registration_plate="";
        String period="";
        String price="";
        SharedPreferences sharedPref = getContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        boolean saveCard = sharedPref.getBoolean("prefSaveCard", false);
        String next = ticket.orderNext;
        try {
            JSONObject jsonOrder = new JSONObject(next);

            msisdn = sharedPref.getString("prefPhoneNumber","");
            // msisdn, datepart and the plate are URL-encoded here, so a leading "+" becomes "%2B"
            // and a space "+"; the other values are inserted as read.
            msisdn = URLEncoder.encode(msisdn, "UTF-8");
            place_id = jsonOrder.getString("place_id");
            zone_id = jsonOrder.getString("zone_id");
            datepart = URLEncoder.encode(jsonOrder.getString("datepart"), "UTF-8");
            currency=jsonOrder.getString("currency");
            registration_plate=URLEncoder.encode(jsonOrder.getString("registration_plate"), "UTF-8");
            int iperiod = jsonOrder.getInt("period");
            period = String.valueOf(iperiod);
            double dPrice = jsonOrder.getDouble("price");
            // BigDecimal.valueOf goes through Double.toString, so 1.5 becomes "1.5" and 20 becomes
            // "20.0" rather than a long binary expansion.
            BigDecimal bigDecimal = BigDecimal.valueOf(dPrice);
            price = String.valueOf(bigDecimal);
        } catch (Exception e) {
            e.printStackTrace();
            return paymentRequest;
        }
        try {
            paymentRequest = paymentRequest + String.format("%s=%s&", "mid", MID);
            paymentRequest = paymentRequest + String.format("%s=%s&", "msisdn", msisdn);
            paymentRequest = paymentRequest + String.format("%s=%s&", "place_id", place_id);
            paymentRequest = paymentRequest + String.format("%s=%s&", "zone_id", zone_id);
            paymentRequest = paymentRequest + String.format("%s=%s&", "datepart", datepart);
            paymentRequest = paymentRequest + String.format("%s=%s&", "currency", currency);
            paymentRequest = paymentRequest + String.format("%s=%s&", "registration_plate", registration_plate);
            // The locale sent is fixed and does not follow the device setting.
            paymentRequest = paymentRequest + String.format("%s=%s&", "locale", "cz");

            paymentRequest = paymentRequest + String.format("%s=%s&", "period", period);
            paymentRequest = paymentRequest + String.format("%s=%s&", "price", price);
            // With a saved card, the stored token is sent URL-encoded as CardToken. Otherwise
            // SaveCardToken is always "false", since this branch runs only when saveCard is false.
            if (saveCard) {
                String cardToken = URLEncoder.encode(sharedPref.getString("prefCardToken", ""), "UTF-8");
                paymentRequest = paymentRequest + String.format("%s=%s&", "CardToken", cardToken);
            } else {
                paymentRequest = paymentRequest + String.format("%s=%s&", "SaveCardToken", String.valueOf(saveCard));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return paymentRequest;
    }


}
