package com.example.parksimply;

import android.content.Context;

import com.example.parksimply.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode: keeps its graphic on the overlay while it is seen and tells the listener
 * when it first appears.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener barcodeUpdateListener;

    /**
     * Implemented by the activity that receives the detected barcodes.
     */
    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic,
                          Context context) {
        this.overlay = overlay;
        this.graphic = graphic;
        // The context passed in is the activity, which implements the listener.
        this.barcodeUpdateListener = (BarcodeUpdateListener) context;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        graphic.setId(id);
        barcodeUpdateListener.onBarcodeDetected(item);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        overlay.add(graphic);
        graphic.updateItem(item);
    }

    /** The barcode is not seen in this frame; its graphic is hidden until it is seen again. */
    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        overlay.remove(graphic);
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }
}
