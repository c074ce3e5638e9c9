/*
 * Builds one BarcodeGraphicTracker for each barcode the multi-processor starts tracking, each with
 * a new BarcodeGraphic on the shared overlay. The context given here must implement
 * BarcodeGraphicTracker.BarcodeUpdateListener, because each tracker casts it to that type.
 */
package com.example.parksimply;

import android.content.Context;

import com.example.parksimply.camera.GraphicOverlay;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a tracker with its own graphic for each new barcode the detector finds.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private Context context;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> graphicOverlay, Context context) {
        this.graphicOverlay = graphicOverlay;
        this.context = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay);
        return new BarcodeGraphicTracker(graphicOverlay, graphic, context);
    }
}
