/*
 * Robolectric tests of OcrDetectorProcessor, which turns text blocks from the Vision detector into
 * licence-plate strings. Match pulls a plate out of a text. receiveDetections stores the plate in
 * the Globals singleton and then, depending on Globals' Nr, either draws a graphic on the overlay
 * or sets the found flag.
 */
package com.google.android.gms.samples.vision.ocrreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.samples.vision.ocrreader.ui.camera.Globals;
import com.google.android.gms.samples.vision.ocrreader.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OcrDetectorProcessorTest {
    /**
     * The overlay gets a real activity context and a null attribute set, and the processor draws
     * into it.
     */
    private final GraphicOverlay<OcrGraphic> overlay = new GraphicOverlay<>(Robolectric.buildActivity(Activity.class).setup().get(), null);
    private final OcrDetectorProcessor processor = new OcrDetectorProcessor(overlay);

    /** What the Vision detector hands on: one block of text. */
    static Detector.Detections<TextBlock> detections(String text) {
        SparseArray<TextBlock> items = new SparseArray<>();
        // The box is arbitrary; only the text matters to matching.
        items.put(0, new TextBlock(text, new Rect(10, 10, 300, 80)));
        return new Detector.Detections<>(items);
    }

    @Test
    public void matchReadsItalianAndForeignPlates() {
        // Spaces are dropped from AB 123 CD, dots and dashes in the other formats are kept, and a
        // text with no plate gives an empty string.
        assertEquals("AB123CD", processor.Match("AB 123 CD", 0));
        assertEquals("ABC.123", processor.Match("ABC.123", 0));
        assertEquals("AB-1234", processor.Match("AB-1234", 0));
        assertEquals("", processor.Match("hello", 0));
    }

    @Test
    public void aPlateIsDrawnWithNr0AndSetsTheFlagWithNr1() {
        // Globals is a single shared instance, so the test sets Nr and Found itself instead of
        // relying on whatever another test left there.
        Globals g = Globals.getInstance();
        g.setNr(0);
        g.setFound(false);
        processor.receiveDetections(detections("AB 123 CD"));
        assertEquals("AB123CD", g.getData());
        // With Nr 0 the plate is stored and drawn once, and Found stays false.
        assertEquals(1, overlay.getGraphics().size());
        assertFalse(g.getFound());

        g.setNr(1);
        processor.receiveDetections(detections("XY 987 ZW"));
        assertEquals("XY987ZW", g.getData());
        // With Nr 1 the plate is still stored, but the overlay is emptied of the earlier graphic
        // and Found becomes true.
        assertEquals(0, overlay.getGraphics().size());
        assertTrue(g.getFound());
    }
}
