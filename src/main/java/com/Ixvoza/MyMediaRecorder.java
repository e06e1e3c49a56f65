/*
 * A MediaRecorder subclass that adds only a fileName field for callers to fill.
 */
package com.Ixvoza;

import android.media.MediaRecorder;

class MyMediaRecorder extends MediaRecorder {
	String fileName;
}
