/*
 * Drives the scanner end to end under Robolectric. A SCANBARCODE command from the main service
 * starts BarCodeScanner, and the test builds that activity from the recorded intent. It then feeds
 * the shadow camera synthetic frames or presses the overlay's first button, and checks the script
 * last run in the WebUI. JUnit makes a new instance for each test, so every test starts its own
 * app.
 */
package com.Ixvoza;

import static com.Ixvoza.ServingTest.lastJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarCodeTest {
	private final AppActivity app = StartTest.start();
	private final Service svc = app.viewController.mainSvc;

	private BarCodeScanner scan(String shutter) throws Exception {
		ServingTest.command(svc, "_CMD=SCANBARCODE&FORMATS=1&SHUTTER=" + shutter);
		// getNextStartedActivity returns the intent the command started. setup runs the activity
		// through create, start and resume, so the camera is already open.
		return Robolectric.buildActivity(BarCodeScanner.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/** The overlay's buttons and reticle, over the camera preview. */
	private static ViewGroup overlay(BarCodeScanner scanner){
		// The content view's first child is the view set in onCreate, and index 1 inside it is
		// taken as the overlay.
		ViewGroup view = (ViewGroup)((ViewGroup)scanner.findViewById(android.R.id.content)).getChildAt(0);
		return (ViewGroup)view.getChildAt(1);
	}

	/** An NV21 preview frame of the camera's size showing a QR code of text. */
	private static void showQrCode(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 holds width*height luma bytes followed by half as many chroma bytes. For a 640 by
		// 480 preview that is 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma; the luma bytes are overwritten below.
		Arrays.fill(frame, (byte)128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte)255;
		// The shadow hands the frame to the registered preview callback, if there is one.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void aQrCodeInAFrameReachesTheWebApp() throws Exception {
		BarCodeScanner scanner = scan("0");
		showQrCode(scanner.CaptureDevice, "hello 42");
		assertEquals("OnBarcodeScanResult(\"hello 42\", null);", lastJs(svc));
		// done finishes the activity after delivering the result.
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void backCancelsWithAnError() throws Exception {
		BarCodeScanner scanner = scan("0");
		scanner.onBackPressed();
		assertEquals("OnBarcodeScanResult(null, \"Scan cancelled\");", lastJs(svc));
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void withTheShutterOnlyTheFrameAfterAPressIsDecoded() throws Exception {
		BarCodeScanner scanner = scan("1");
		showQrCode(scanner.CaptureDevice, "first");
		// With the shutter on and no press yet, this frame is not decoded.
		assertNotEquals("OnBarcodeScanResult(\"first\", null);", lastJs(svc));
		overlay(scanner).getChildAt(0).performClick();
		showQrCode(scanner.CaptureDevice, "second");
		// After the press, the next frame is decoded, as this assertion requires.
		assertEquals("OnBarcodeScanResult(\"second\", null);", lastJs(svc));
	}

	@Test
	public void theTorchButtonTogglesTheFlash() throws Exception {
		// The package manager reports a camera flash for this test.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		BarCodeScanner scanner = scan("0");
		// The device's part: a camera with a torch, off at first
		Camera.Parameters cp = scanner.CaptureDevice.getParameters();
		shadowOf(cp).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		cp.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		scanner.CaptureDevice.setParameters(cp);

		// Each press of the overlay's first button switches between torch and off.
		overlay(scanner).getChildAt(0).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, scanner.CaptureDevice.getParameters().getFlashMode());
		overlay(scanner).getChildAt(0).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, scanner.CaptureDevice.getParameters().getFlashMode());
	}
}
