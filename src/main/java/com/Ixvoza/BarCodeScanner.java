/*
 * Opens the camera and shows its preview through a surface callback. It decodes NV21 preview
 * frames with ZXing until one holds a code, and the back button cancels. Both outcomes go through
 * done, which releases the camera, finishes the activity and only then reports the text or the
 * error to this process's ViewController.
 */
package com.Ixvoza;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Scans a bar code with the camera: Formats (the bit mask the reticle shows) and UseShutter come
 * from the intent. Without the shutter every preview frame is decoded, with it the frame after a
 * shutter press (BarCodeViewController). The result goes to ViewController.OnBarcodeScanResult.
 */
public class BarCodeScanner extends Activity implements Camera.ShutterCallback, Camera.PreviewCallback, SurfaceHolder.Callback {
	SurfaceView PreviewLayer;
	Camera CaptureDevice;
	boolean UseShutter;
	int Formats;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Missing extras give Formats 0 and no shutter.
		Formats = getIntent().getIntExtra("FORMATS", 0);
		UseShutter = getIntent().getBooleanExtra("SHUTTER", false);

		CaptureDevice = Camera.open();
		// With the shutter on, no callback is registered here, so preview frames are ignored until
		// one is set elsewhere.
		if (!UseShutter)
			CaptureDevice.setPreviewCallback(this);

		PreviewLayer = new SurfaceView(this);
		PreviewLayer.getHolder().addCallback(this);
		setContentView(new BarCodeViewController(this));
	}

	public void surfaceCreated(SurfaceHolder holder){
		try {
			// The preview can start only once the surface exists. A failure is only logged and
			// leaves the preview blank.
			CaptureDevice.setPreviewDisplay(holder);
			CaptureDevice.startPreview();
		} catch (Exception e) {
			Glb.DLog("[BarCodeScanner::surfaceCreated] " + e.getLocalizedMessage());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
	}

	public void surfaceDestroyed(SurfaceHolder holder){
	}

	/**
	 * The shutter sound plays; the frame after it is decoded through the one-shot preview callback.
	 */
	public void onShutter(){
	}

	public void onPreviewFrame(byte[] data, Camera camera){
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Only the luminance plane is read: the first width*height bytes, taken whole with no crop
		// and no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			// With no hints, the reader tries every format it supports, so Formats plays no part
			// in decoding.
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			done(result.getText(), null);
		} catch (ReaderException e) {
			// No code in this frame: wait for the next one
		}
	}

	@Override
	public void onBackPressed(){
		done(null, "Scan cancelled");
	}

	private void done(String text, String error){
		// Releasing the camera first stops further preview callbacks before the result is
		// reported.
		CaptureDevice.release();
		finish();
		Glb.getViewController().OnBarcodeScanResult(text, error);
	}
}
