package com.example.parksimply;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Full-screen dialog showing a bought ticket. The caller sets the public fields before showing it.
 * They are not restored if the system recreates the fragment, which then closes.
 */
public class PurchaseConfirmation extends DialogFragment implements View.OnClickListener {

    public CameraScannerActivity caller;
    public ParkingTicket parkingTicket;
    public String ticketLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fields are not restored when the system recreates the fragment, so it closes.
        if (parkingTicket == null) {
            dismiss();
            return null;
        }

        View purchaseView = inflater.inflate(R.layout.purchase_confirmation, container, false);
        final TextView tvTicketLabel = purchaseView.findViewById(R.id.tv_ticket_label);
        final TextView tvCode = purchaseView.findViewById(R.id.textViewCode);
        final TextView tvValidTo = purchaseView.findViewById(R.id.textViewValidTo);

        tvTicketLabel.setText(ticketLabel);

        Button buttonOK = purchaseView.findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(this);

        String textViewCodeIs = getResources().getString(R.string.textViewCodeIs) + " ";

        String code = textViewCodeIs + parkingTicket.code;
        tvCode.setText(code);

        // validTo is in epoch milliseconds.
        Date date = new Date(parkingTicket.validTo);
        // Uses the default locale and time zone. Day and month have no leading zero.
        SimpleDateFormat formatter = new SimpleDateFormat("d. M. yyyy HH:mm");
        tvValidTo.setText(formatter.format(date));

        return purchaseView;
    }

    /**
     * The window size is set here because the dialog's window exists once the dialog is shown.
     */
    public void onResume() {
        super.onResume();

        // full screen size
        int width = android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels;
        // Set the width and height for the layout parameters
        getDialog().getWindow().setLayout(width, height);
    }

    public void onClick(View v) {

        if (v.getId() == R.id.buttonOK) {
            dismiss();

            // Closing also finishes the calling activity. With a null caller, only the dialog
            // closes.
            if (caller != null) caller.finish();
        }

    }

}
