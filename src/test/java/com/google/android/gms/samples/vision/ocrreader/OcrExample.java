/*
 * Prints what the processor makes of one text: the plate kept in Globals, and the box and text of
 * each overlay graphic after drawing on a 400x100 bitmap canvas.
 */
package com.google.android.gms.samples.vision.ocrreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.android.gms.samples.vision.ocrreader.ui.camera.Globals;
import com.google.android.gms.samples.vision.ocrreader.ui.camera.GraphicOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Vision host: the overlay and the processor on an activity, and the text given with
 * -Dtext as a detected block. Its name keeps it out of the default test run:
 * mvn -B test -Dtest=OcrExample -Dtext="AB 123 CD"
 */
@RunWith(RobolectricTestRunner.class)
public class OcrExample {

    @Test
    public void run() {
        GraphicOverlay<OcrGraphic> overlay = new GraphicOverlay<>(Robolectric.buildActivity(Activity.class).setup().get(), null);
        OcrDetectorProcessor processor = new OcrDetectorProcessor(overlay);
        // Defaults to AB 123 CD when -Dtext is not given.
        String text = System.getProperty("text", "AB 123 CD");
        processor.receiveDetections(OcrDetectorProcessorTest.detections(text));
        // Drawing runs each graphic's draw code on an off-screen canvas; nothing is asserted, and
        // the results are only printed.
        overlay.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));

        // Globals is a single shared instance, so this is whatever the last detection stored; a
        // null value prints No plate.
        String plate = Globals.getInstance().getData();
        System.out.println("Text: " + text);
        System.out.println(plate != null ? "Plate: " + plate : "No plate");
        System.out.println("Graphics drawn: " + overlay.getGraphics().size());
        // mText is the TextBlock a graphic was built from.
        for (OcrGraphic graphic : overlay.getGraphics())
            System.out.println("  box " + graphic.mText.getBoundingBox().toShortString() + " text " + graphic.mText.getValue());
    }
}
