/*
 * Shows a list of zones by inflating one row per position and writing the zone's name into it, or
 * a no-data text when the item at that position is null. The constructor hands the list to
 * ArrayAdapter, which supplies getItem, and keeps the context that getView uses for inflating and
 * for string lookup.
 */
package com.example.parksimply;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

	public class ZonesArrayAdapter extends ArrayAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A null entry in the list is allowed and takes the else branch.
			ZoneClass datum = (ZoneClass) getItem(position);
			View rowView;
			if (datum != null) {
				rowView = inflater.inflate(R.layout.zones_list_row, parent,
						false);
				TextView textView = rowView
						.findViewById(R.id.zoneName);
                // String.valueOf turns a null zoneName into the text "null" instead of throwing.
                textView.setText(String.valueOf(datum.zoneName));
			} else {
				rowView = inflater.inflate(R.layout.zones_list_row, parent,
						false);
				TextView textView = rowView
						.findViewById(R.id.zoneName);

				textView.setText(context.getString(R.string.noData));
			}

			return rowView;
		}

		private final Context context;

		@SuppressWarnings("unchecked")
		public ZonesArrayAdapter(Context context, ArrayList<ZoneClass> data) {

			// Rows are built from zones_list_row in getView, not from the layout id passed here.
			super(context, R.layout.activity_main, data);
			this.context = context;

			Log.i("task", "ZonesArrayAdapter");
		}
	}
