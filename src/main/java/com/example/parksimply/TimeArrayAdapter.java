/*
 * Feeds ChooseTimeScreen's list from a list of TimeItemsClass and adds one row past the end for
 * the zone text. getCount reports that extra row, getItem returns null for it, and getView treats
 * null as the text row. The caller sets selection and zoneInfo, and changing them shows only after
 * the list is redrawn.
 */
package com.example.parksimply;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Tariff rows of ChooseTimeScreen: one row per tariff with its label and price, the picked row
 * (selection) highlighted, and a last row holding the zone's description (zoneInfo), which is
 * never a pick.
 */
public class TimeArrayAdapter extends ArrayAdapter {
    private final Context context;
    public int selection;
    public String zoneInfo = "";

    public TimeArrayAdapter(Context context, ArrayList<TimeItemsClass> items) {
        super(context, R.layout.time_list_row, items);
        this.context = context;
    }

    @Override
    public int getCount() {
        // With three tariffs the list shows four rows: positions 0 to 2 for the tariffs and 3 for
        // the text.
        return super.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < super.getCount() ? super.getItem(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated each time instead of reusing convertView, so the colours of a
        // highlighted row never carry over to a row that should be plain.
        View rowView = inflater.inflate(R.layout.time_list_row, parent, false);
        TextView textLabel = rowView.findViewById(R.id.textTimeLabel);
        TextView textPrice = rowView.findViewById(R.id.textTimePrice);

        TimeItemsClass item = (TimeItemsClass) getItem(position);
        if (item == null) {
            textLabel.setText(zoneInfo);
            textPrice.setVisibility(View.GONE);
            return rowView;
        }
        textLabel.setText(item.label);
        textPrice.setText(item.price + " " + item.currency);
        // selection starts at 0, so the first tariff is highlighted until the caller sets it. A
        // selection pointing at the text row highlights nothing, because that row returns earlier.
        if (position == selection) {
            int green = ResourcesCompat.getColor(context.getResources(), R.color.ps_buttonGreen, null);
            int white = ResourcesCompat.getColor(context.getResources(), R.color.ps_white, null);
            rowView.findViewById(R.id.layoutTimeRow).setBackgroundColor(green);
            textLabel.setTextColor(white);
            textPrice.setTextColor(white);
        }
        return rowView;
    }
}
