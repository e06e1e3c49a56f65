/*
 * Builds the barcode scanner's screen by stacking the owner's camera preview layer under a
 * transparent overlay that holds optional shutter and flashlight buttons and a centred reticle
 * bitmap. Everything is built once from the constructor, which reads the owner's PreviewLayer,
 * UseShutter, Formats and CaptureDevice fields, so these must be ready before construction. The
 * buttons act directly on the owner's camera. The shutter asks for both a picture and one preview
 * frame, and both go to the owner as callback. The flashlight toggles torch mode through the
 * camera parameters. The reticle's shape depends on which format bits the owner has enabled.
 */
package com.Ixvoza;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

// Camera preview with the scanner overlay (shutter, flashlight and reticle)
class BarCodeViewController extends RelativeLayout
{
	/**
	 * Scanner that supplies the preview view, the camera, the format mask and the shutter flag,
	 * and that receives the camera callbacks.
	 */
	private BarCodeScanner Owner;
	/**
	 * Reticle bitmap side in raw pixels with no density scaling, so it covers a different share of
	 * the screen on different densities.
	 */
	private static final float RETICLE_SIZE = 500f; 
	/**
	 * Gap from each bitmap edge to the reticle box; with a size of 500 the box spans 60 to 440 on
	 * both axes.
	 */
	private static final float RETICLE_OFFSET = 60f;
	private static final float RETICLE_WIDTH = 10f;
	/**
	 * Alpha as a fraction; (int)(0.4 * 255) gives 102 of 255 for both reticle colours.
	 */
	private static final float RETICLE_ALPHA = 0.4f;
	
	// Constructor
	BarCodeViewController(BarCodeScanner owner)
	{
		// Invoke the Base Class Constructor
		super(Glb.theApp, null, 0);

		// Copy the Reference to the Owner Process
		Owner = owner;

		// Build the View
		loadView();
	}

	/**
	 * The preview is added first so that the overlay, added second, is drawn on top of it.
	 */
	private void loadView()
	{
		// Add the Camera Preview Layer
		addView(Owner.PreviewLayer);

		// Add in the Overlay View
		addView(buildOverlayView());
	}

	/**
	 * Passes the owner as the shutter callback of takePicture and as the one-shot preview
	 * callback, so a single tap delivers both a still picture and the next preview frame to the
	 * owner.
	 */
	private void shutterButtonPressed()
	{
       	// Tell it to Capture the next Image
		Owner.CaptureDevice.takePicture(Owner, null, null);

		// Tell it to Capture the next Frame as well!
		Owner.CaptureDevice.setOneShotPreviewCallback(Owner);
	}

	/**
	 * Reads the current parameters, flips the flash mode between torch and off, and writes the
	 * whole parameter set back; without torch support it returns before changing anything.
	 */
	private void flashButtonPressed()
	{
		// Get the Camera Parameters
		Camera.Parameters cp = Owner.CaptureDevice.getParameters();

		// If it doesn't have Flash Lamp then Exit
		if (!cp.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH))
			return;

		// Determine the Current State
		if (cp.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
			cp.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		else
			cp.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

		// Send the Change to the Camera
		Owner.CaptureDevice.setParameters(cp);
	}

	private RelativeLayout buildOverlayView()
	{
		// We will be Returning a View
		RelativeLayout rv = new RelativeLayout(Owner);

		// Set it to Fill the Space
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		rv.setLayoutParams(lp);

		// Define the Button Size
		float scale = Owner.getResources().getDisplayMetrics().density;
		final int pad = 10;
		// Button side in pixels is 40 dp of image plus 10 px of padding on each side; for example,
		// density 2 gives 80 + 20 = 100 px, and the padding itself is not scaled.
		final int bs = (int)(40f * scale) + (pad * 2);

		// Create the Shutter Button
		if (Owner.UseShutter)
		{
			// Create the Button
			ImageView shutterButton = new ImageView(Owner);
			shutterButton.setPadding(pad,  pad,  pad,  pad);

	        // Add the Layout Parameters
	        LayoutParams slp = new LayoutParams(bs, bs);
	        // The shutter sits in the bottom-right corner, while the flashlight button takes the
	        // bottom-left.
	        slp.addRule(ALIGN_PARENT_BOTTOM);
	        slp.addRule(ALIGN_PARENT_RIGHT);
	        shutterButton.setLayoutParams(slp);

	        // Set the Image
	        shutterButton.setImageResource(R.drawable.camera);
	
	        // Respond to Click Events
	        shutterButton.setOnClickListener(
	        	new OnClickListener()
	        	{
		        	public void onClick(View v)
		        	{
		        		shutterButtonPressed();
		        	}
	        	}
	        );

	        rv.addView(shutterButton);
		}

		// Build the Flashlight Button
		PackageManager pm = Owner.getPackageManager();
		// The flashlight button is offered only on devices that report a camera flash, and
		// flashButtonPressed still checks for torch support before acting.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
		{
			// Create a Button to toggle the Flashlight
			ImageView flashButton = new ImageView(Owner);
			flashButton.setImageResource(R.drawable.torch);
			flashButton.setPadding(pad,  pad,  pad,  pad);

	        // Add the Layout Parameters
	        LayoutParams flp = new LayoutParams(bs, bs);
	        flp.addRule(ALIGN_PARENT_BOTTOM);
	        flp.addRule(ALIGN_PARENT_LEFT);
	        flashButton.setLayoutParams(flp);

	        // Respond to Click Events
	        flashButton.setOnClickListener(
	        	new OnClickListener()
	        	{
		        	public void onClick(View v)
		        	{
		        		// The selected state flips before the camera call, so the button's look
		        		// changes on every tap.
		        		flashButton.setSelected(!flashButton.isSelected());
		        		flashButtonPressed();
		        	}
	        	}
	        );
		
	        rv.addView(flashButton);
		}

		// Build an Image to go on top of the Camera
		ImageView reticleView = buildReticleImage();
        LayoutParams vlp = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Wrap-content makes the view take the 500 px bitmap size, centred over the preview.
        vlp.addRule(CENTER_IN_PARENT);
        reticleView.setLayoutParams(vlp);
		rv.addView(reticleView);

		// return the View to the Caller
		return rv;
	}

	private ImageView buildReticleImage()
	{
		// Create an Image View we'll Return
		ImageView rv = new ImageView(Owner);

		// Create the Bitmap Backing
		int wid = (int)RETICLE_SIZE;
		int hgt = (int)RETICLE_SIZE;
		// An ARGB_8888 bitmap starts fully transparent, so only the drawn strokes cover the
		// preview; the strokes are drawn into this same bitmap after it is handed to the view.
		Bitmap bmNew = Bitmap.createBitmap(wid, hgt, Bitmap.Config.ARGB_8888);
		Canvas bmNewCanvas = new Canvas(bmNew);

		// Show the Bitmap in the Image View
		rv.setImageBitmap(bmNew);

		// Determine if we are to display the Linear Scanning Line or the 2D Scanning Box
		boolean adding1DLine = false;
		// Both flags can be true, which draws the line and the box together; if none of the tested
		// bits is set, the reticle stays an empty transparent image.
		boolean adding2DCode = false;

        // Adjust the View Based on the 2D Scanning Formats (bits 0x1 and 0x2)
        if (((Owner.Formats & 0x1) > 0) || ((Owner.Formats & 0x2) > 0))
        	adding2DCode = true;

        // Adjust the View Based on the 1D Scanning Formats (bits 0x4 to 0x100)
        if (((Owner.Formats & 0x4) > 0) || 
        	((Owner.Formats & 0x8) > 0) ||
        	((Owner.Formats & 0x10) > 0) ||
        	((Owner.Formats & 0x20) > 0) ||
        	((Owner.Formats & 0x40) > 0) ||
        	((Owner.Formats & 0x80) > 0) ||
         	((Owner.Formats & 0x100) > 0))
        	adding1DLine = true;

        // If we are adding a 1D Line
        if (adding1DLine)
       	{
       		// Paint the Line of the Reticle
       		Paint reticlePaint = new Paint();
       		// Red at 40% opacity for the 1D line, which runs at y = 250 from 65 to 435; its ends
       		// are pulled in by half the 10 px stroke so they meet the inner edge of the box
       		// stroke.
       		reticlePaint.setColor(Color.argb((int)(RETICLE_ALPHA * 255), 0xFF, 0, 0));
       		reticlePaint.setStyle(Paint.Style.STROKE);
       		reticlePaint.setStrokeWidth(RETICLE_WIDTH);

       		// Draw a 1D Line for the Bar Code
       		bmNewCanvas.drawLine(RETICLE_OFFSET + RETICLE_WIDTH / 2f, (hgt / 2f), wid - (RETICLE_OFFSET + RETICLE_WIDTH / 2f), (hgt / 2f), reticlePaint);
       	}

        // If we are adding a 2D Box
        if (adding2DCode)
       	{
       		// Paint the Box of the Reticle
       		Paint reticlePaint = new Paint();
       		// Green at 40% opacity for the 2D box, stroked along 60..440 on both axes, so it
       		// covers 55 to 445 once the 10 px stroke is counted.
       		reticlePaint.setColor(Color.argb((int)(RETICLE_ALPHA * 255), 0, 0xFF, 0));
       		reticlePaint.setStyle(Paint.Style.STROKE);
       		reticlePaint.setStrokeWidth(RETICLE_WIDTH);

       		// Draw a 2D Box for the Bar Code
      		bmNewCanvas.drawRect(RETICLE_OFFSET, RETICLE_OFFSET, wid - RETICLE_OFFSET, hgt - RETICLE_OFFSET, reticlePaint);
       	}

		// Return the Result
		return rv;
	}
}
