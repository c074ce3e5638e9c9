/*
 * Draws one detected barcode on the camera overlay as a coloured rectangle, with its raw value
 * written at the rectangle's bottom-left corner. Each new instance takes the next colour from a
 * three-colour cycle shared by all instances, so successive graphics differ. updateItem stores the
 * latest barcode from the tracker and requests a redraw. draw reads that field once into a local,
 * so an update arriving mid-draw cannot mix two barcodes, and maps the bounding box from preview
 * to view coordinates.
 */
package com.example.parksimply;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.example.parksimply.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    private int id;
    private static final int[] COLOR_CHOICES = {
            Color.BLUE,
            Color.YELLOW,
            Color.GREEN,
    };
    /**
     * This index is static and shared by all instances. The constructor advances it before use, so
     * the first graphic gets YELLOW (index 1), the next GREEN, then BLUE, and the cycle repeats.
     */
    private static int currentColorIndex = 0;

    private Paint rectPaint;
    private Paint textPaint;
    private volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        currentColorIndex = (currentColorIndex + 1) % COLOR_CHOICES.length;
        final int selectedColor = COLOR_CHOICES[currentColorIndex];
        rectPaint = new Paint();
        rectPaint.setColor(selectedColor);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(3.0f);
        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(32.0f);
    }

    public Barcode getBarcode() {
        return barcode;
    }

    void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode barcode = this.barcode;
        if (barcode == null) {
            return;
        }
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.right = translateX(rect.right);
        rect.top = translateY(rect.top);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, rectPaint);
        // The text baseline sits on the rectangle's bottom edge, in view coordinates.
        canvas.drawText(barcode.rawValue, rect.left, rect.bottom, textPaint);
    }
}
