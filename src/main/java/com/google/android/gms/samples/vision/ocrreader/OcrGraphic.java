/*
 * Draws one recognized text block on the camera overlay: a white outlined rectangle at the block's
 * bounding box, with the text written along the box's bottom edge. The two paints are static,
 * shared by every instance, and set up once when the class loads.
 */
package com.google.android.gms.samples.vision.ocrreader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.samples.vision.ocrreader.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.text.TextBlock;

/**
 * A text block on the overlay: its box and its text.
 */
public class OcrGraphic extends GraphicOverlay.Graphic {
    private static final Paint boxPaint = new Paint();
    private static final Paint textPaint = new Paint();

    static {
        boxPaint.setColor(Color.WHITE);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(54.0f);
    }

    final TextBlock mText;

    /**
     * The graphic of text, for the given overlay.
     */
    OcrGraphic(GraphicOverlay overlay, TextBlock text) {
        mText = text;
    }

    @Override
    public void draw(Canvas canvas) {
        // The box is drawn in the coordinates the block reports, with no scaling to the overlay.
        RectF rect = new RectF(mText.getBoundingBox());
        canvas.drawRect(rect, boxPaint);
        // The rectangle's bottom-left corner is where the text's baseline starts, so the text sits
        // on the box's lower edge.
        canvas.drawText(mText.getValue(), rect.left, rect.bottom, textPaint);
    }
}
