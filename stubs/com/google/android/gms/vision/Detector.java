// Stand-in for the Vision API's Detector (not served by any reachable registry): only the members
// that OcrDetectorProcessor uses. The host that runs a detector and hands its results on is not
// here; a caller plays that part by building Detections and calling receiveDetections.
package com.google.android.gms.vision;

import android.util.SparseArray;

public class Detector<T> {

    /** Receives what a detector found in each frame. */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /** The items found in one frame, by id. */
    public static class Detections<T> {
        private final SparseArray<T> items;

        /**
         * Takes only items; Vision's Detections also carries frame metadata and operational flag.
         */
        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
