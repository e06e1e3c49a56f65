/*
 * Graphics may be added or cleared from any thread. The list is guarded by its own lock, and each
 * change calls postInvalidate so the redraw happens on the UI thread. onDraw draws a copy of the
 * list in the order the graphics were added, so changes made meanwhile show only in the next
 * frame.
 */
package com.google.android.gms.samples.vision.ocrreader.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view over the camera preview that draws the graphics added to it.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final List<T> mGraphics = new ArrayList<>();

    /**
     * Something drawn on the overlay.
     */
    public abstract static class Graphic {
        public abstract void draw(Canvas canvas);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        synchronized (mGraphics) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (mGraphics) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    /**
     * The graphics on the overlay now.
     */
    public List<T> getGraphics() {
        synchronized (mGraphics) {
            // The copy lets callers and onDraw iterate without holding the lock while other
            // threads change the list.
            return new ArrayList<>(mGraphics);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Later graphics are drawn over earlier ones.
        for (T graphic : getGraphics()) {
            graphic.draw(canvas);
        }
    }
}
