/*
 * List adapter that turns SPZClass entries into rows showing the plate text, a tinted vehicle icon
 * and a delete button. Each row's delete button is tagged with its entry's id, and a tap passes
 * that id to SettingsActivity.deleteItem through the parent field, which must be set before any
 * row is tapped. The list given to the constructor is handed to ArrayAdapter, so removing from it
 * and calling notifyDataSetChanged refreshes the rows.
 */
package com.example.parksimply;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.ImageViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SPZArrayAdapter extends ArrayAdapter implements View.OnClickListener {
    private final Context context;
    private ArrayList<SPZClass> myValues;
    public SettingsActivity parent;

    public SPZArrayAdapter(Context context, ArrayList<SPZClass> values) {
        // Rows never use this layout id, because getView inflates spz_list_row itself.
        super(context, R.layout.activity_settings, values);
        this.myValues = values;
        this.context = context;
        Log.i("task", "SPZArrayAdapter");
    }

    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.i("SPZArrayAdapter", "getView, position:  " + String.valueOf(position));

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SPZClass newSPZ = (SPZClass) getItem(position);

        // convertView is not reused, so every call inflates a fresh row.
        View rowView = inflater.inflate(R.layout.spz_list_row, parent, false);

        // Screen width minus 50 pixels, e.g. a 1080 pixel screen gives a 1030 minimum.
        rowView.setMinimumWidth(android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels - 50);

        TextView textView = rowView.findViewById(R.id.textViewSPZ);
        ImageView imageView = rowView.findViewById(R.id.imageViewSPZ);

        String category = newSPZ.category;

        int mColor = ResourcesCompat.getColor(getContext().getResources(), R.color.ps_buttonGreen, null);

        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(mColor));

        // Category "1" shows a car, "2" a bus, and any other value, including the default "0", a
        // motorbike.
        if (category.equals("1")) {
            imageView.setImageResource(R.drawable.car);
        } else if (category.equals("2")) {
            imageView.setImageResource(R.drawable.bus);
        } else {
            imageView.setImageResource(R.drawable.motorbike);
        }
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(mColor));

        ImageButton imageButtonDelete = rowView.findViewById(R.id.imageButtonDelete);
        imageButtonDelete.setTag(newSPZ.id);
        imageButtonDelete.setOnClickListener(this);

        if (newSPZ != null) {
            textView.setText(String.valueOf(newSPZ.spz));
        } else {
            textView.setText(R.string.noData);
        }
        return rowView;
    }

    public void onClick(View v) {
        String id = (String) v.getTag();
        parent.deleteItem(id);
    }
}
