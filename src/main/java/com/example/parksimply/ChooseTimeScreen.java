/*
 * Shows a full-screen dialog listing the paid time options of one parking zone and lets the user
 * pick one and start a purchase. The host must set zone and caller before the view is built.
 * onCreateView turns the zone's JSON items into TimeItemsClass rows. A row click reports the
 * period to caller and stores the choice in shared preferences. The buy button then calls
 * caller.buyTicket, while the card switch only updates the preference.
 */
package com.example.parksimply;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseTimeScreen extends DialogFragment implements AdapterView.OnItemClickListener,View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private ArrayList<TimeItemsClass> items;
    private TimeArrayAdapter adapterTime;
    private ListView listViewTime;
    private Button buttonBuy;
    /**
     * Must be assigned before onCreateView runs, which reads its zoneName, items and description.
     */
    public ZoneClass zone;
    public CallbackListener caller;
    private Switch switchCard;
    /**
     * When true, onCreateView drops options whose sms_text is empty.
     */
    public boolean showSMSonly=false;
    private DialogInterface.OnClickListener abortListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    };


    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        // Full-screen style; onResume additionally stretches the window to the display size.
        setStyle(DialogFragment.STYLE_NORMAL,R.style.AppTheme_FullScreenDialog);

    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstancesState)
    {
        View view = layoutInflater.inflate(R.layout.choose_time,container,false);
        // The same preferences file is written by onItemClick and onCheckedChanged, so all three
        // share the dataSaveCard key.
        SharedPreferences settings = getContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        boolean defSaveCard=settings.getBoolean("prefSaveCard",false);
        boolean showSwitch = (settings.getString("dataPay", "1").equals("2"));
        // The switch row stays visible only when prefSaveCard is false and dataPay is not "2", and
        // then dataSaveCard is reset to false so the switch and the stored value start out
        // matching. In every other case the row is hidden and dataSaveCard keeps its old value.
        if (!defSaveCard && !showSwitch) {
            SharedPreferences.Editor data = settings.edit();
            data.putBoolean("dataSaveCard", false);
            data.commit();
        } else view.findViewById(R.id.layoutSwitch).setVisibility(View.GONE);
        listViewTime= view.findViewById(R.id.listViewTime);
        items = new ArrayList<TimeItemsClass>();
        String zoneName=new String();
        try {
            // Build the time items from the zone's item list.
            zoneName=zone.zoneName;
            JSONArray parkItems=zone.items;
            int i = 0;
            while (i < parkItems.length()) {
                JSONObject jo_inside =  parkItems.getJSONObject(i);
                int t_index=jo_inside.getInt("index");
                String t_label=jo_inside.getString("label");
                int t_period=jo_inside.getInt("period");
                String t_datepart=jo_inside.getString("datepart");
                String t_currency=jo_inside.getString("currency");
                // The price is read as a double and converted with BigDecimal.valueOf, which uses
                // the double's shortest decimal form, so 1.5 becomes exactly 1.5.
                BigDecimal t_price=BigDecimal.valueOf(jo_inside.getDouble("price"));
                String t_SMS=jo_inside.getString("sms_text");
                TimeItemsClass tic = new TimeItemsClass(t_index, t_label, t_period, t_datepart, t_price, t_currency,t_SMS);
                // An item is kept unless SMS-only mode is on and its sms_text is "". For example,
                // with showSMSonly true, an entry with sms_text "" is skipped.
                if (!showSMSonly || !"".equals(t_SMS)) {
                    items.add(tic);
                }
                i++;
            }
        } catch (Exception e) {
            Log.i("debug", "catch");
            e.printStackTrace();
        }
        TextView textViewCity = view.findViewById(R.id.textViewZone);
        textViewCity.setText(zoneName);
        adapterTime = new TimeArrayAdapter(getActivity().getApplicationContext(), items);
        // Before any click the selection holds 999999; onItemClick replaces it with the clicked
        // row index.
        adapterTime.selection = 999999;
        adapterTime.zoneInfo = zone.description;
        listViewTime.setAdapter(adapterTime);
        listViewTime.setOnItemClickListener(this);
        buttonBuy = view.findViewById(R.id.buttonBuy);
        Button btnCancel = view.findViewById(R.id.buttonCancel);
        buttonBuy.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        switchCard = view.findViewById(R.id.switchCard);
        switchCard.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
        SharedPreferences settings = getContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        // Only indexes below getCount()-1 are handled, so a click on the adapter's last row does
        // nothing here. With 4 rows, indexes 0 to 2 act and 3 is ignored.
        if (index<adapterTime.getCount()-1) {
            adapterTime.selection = index;
            adapterTime.notifyDataSetChanged();
            TimeItemsClass item = (TimeItemsClass) adapterTime.getItem(index);
            // Only datepart and period go to the caller; the item's index is stored separately in
            // preferences below.
            JSONObject timeData = new JSONObject();
            try {
                timeData.put("datepart", item.datepart);
                timeData.put("period", item.period);
                Log.i("debug", "onItemClick");
                if (caller != null) {
                    caller.dataRetrievedTime(timeData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences.Editor data = settings.edit();
            data.putString("dataTime", String.valueOf(item.index));
            // Saves the switch state together with the time, so the saved card choice follows the
            // most recent selection.
            data.putBoolean("dataSaveCard", switchCard.isChecked());
            data.commit();
            // Sets the text that onClick compares against, so buying becomes possible after a
            // valid row is chosen.
            buttonBuy.setText(R.string.buttonBuy);
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        // Uses the whole display size instead of the dialog's default size.
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.buttonBuy:
            // buyTicket runs only while the button text equals R.string.buttonBuy; that text is
            // set in onItemClick.
            if (String.valueOf(buttonBuy.getText()).equals(getResources().getString(R.string.buttonBuy))) {
                caller.buyTicket();
            }
            break;
        case R.id.buttonCancel:
            //отмена
            dismiss();
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        SharedPreferences settings = getContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor data = settings.edit();
        switch (button.getId()) {
            case R.id.switchCard:
                // Keeps dataSaveCard in step with the switch even if the user toggles it after
                // choosing a time.
                data.putBoolean("dataSaveCard",isChecked);
                data.commit();
        }
    }
}
