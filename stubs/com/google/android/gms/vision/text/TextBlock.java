// Stand-in for the Vision API's TextBlock (not served by any reachable registry): a block of
// recognised text and its box, the members that the OCR processor and graphic use.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public class TextBlock {
    private final String value;
    private final Rect boundingBox;

    /**
     * Public here; Vision's TextRecognizer builds its TextBlocks itself.
     */
    public TextBlock(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
    }

    public String getValue() {
        return value;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
