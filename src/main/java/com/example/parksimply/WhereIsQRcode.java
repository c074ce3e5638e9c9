/*
 * Shows the where-is-the-QR-code help layout as a dialog fragment whose OK button dismisses it.
 */
package com.example.parksimply;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Help dialog showing where the QR code is found. OK closes it.
 */
public class WhereIsQRcode extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself, and a
        // view attached here would already have a parent.
        View view = inflater.inflate(R.layout.where_is_qrcode, container, false);
        view.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
