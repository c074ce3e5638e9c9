/*
 * Shows a full-screen dialog listing parking zones and passes the tapped zone back to the host.
 * The host must fill zonesD and set caller before the view is built. A row tap hands the ZoneClass
 * to caller.dataRetrievedZone and closes the dialog, and the back button closes it without a
 * choice.
 */
package com.example.parksimply;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class ChooseZoneScreen extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ZonesArrayAdapter adapterZones;
    private ListView listViewZones;
    /**
     * Must be set before onCreateView; the adapter is built from this list.
     */
    public ArrayList<ZoneClass> zonesD;
    public String cityID;
    public int screenWidth,screenHeight;

    public CallbackListener caller;
    private static final String purchase_zone_id="zone_id";
    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setStyle(DialogFragment.STYLE_NORMAL,R.style.AppTheme_FullScreenDialog);

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstancesState)
    {
        View view = layoutInflater.inflate(R.layout.choose_zone,container,false);
        listViewZones= view.findViewById(R.id.listViewZone);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        adapterZones = new ZonesArrayAdapter(getActivity().getApplicationContext(), zonesD);
        listViewZones.setAdapter(adapterZones);
        listViewZones.setOnItemClickListener(this);

        return view;
    }


    @Override
    public void onResume(){
        super.onResume();
        // Stored in public fields as well as applied to the window, so the host can read the
        // display size after onResume.
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        getDialog().getWindow().setLayout(screenWidth, screenHeight);
    }



    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
        ZoneClass item = (ZoneClass) adapterZones.getItem(index);
        String zoneID=item.id;
        try {
            Log.i("debug", "onItemClick");
            // The dialog closes only when a caller is present; without one, a tap leaves it open.
            if (caller != null) {
                caller.dataRetrievedZone(item);
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View view) {
        // Only the back button registers this listener, so any click here just closes the dialog.
        dismiss();
    }

}
