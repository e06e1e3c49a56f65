/*
 * Holds one instance, created when the class loads and reached through getInstance. Any screen can
 * read and set its three values, which start as 0, null and false.
 */
package com.google.android.gms.samples.vision.ocrreader.ui.camera;

/**
 * State shared by the OCR screens: the last plate read (data), how many plates were asked for
 * before this pass (nr) and the flag set when a plate ends the reading (found).
 */
public class Globals {
    private static final Globals instance = new Globals();

    private int nr;
    private String data;
    private boolean found;

    public static Globals getInstance() {
        return instance;
    }

    public int getNr() {
        return nr;
    }

    public void setNr(int nr) {
        this.nr = nr;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean getFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }
}
