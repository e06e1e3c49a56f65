/*
 * Hosts the web app. onCreate records the process context in Glb, builds the WorkerManager and the
 * ViewController, and passes any push notification in the launch intent to the main service's
 * WebUI as a handleNotification call. The lifecycle callbacks keep isInBackground current and tell
 * the ViewController to pause or resume. onDestroy terminates the workers, and permission answers
 * are passed on one at a time as "granted" or "denied".
 */
package com.Ixvoza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's activity: it starts the main service (ViewController) and owns the workers.
 */
public class AppActivity extends Activity {
	public ViewController viewController;
	public WorkerManager workerManager;
	public boolean isInBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Glb.init must run first, because Glb.getViewController and every Glb.theApp lookup
		// resolve through this activity.
		Glb.init(this);
		workerManager = new WorkerManager();
		viewController = new ViewController();
		// This runs only after viewController exists, since handleNotification reaches the
		// ViewController's main service.
		handleNotificationIntent(getIntent());
	}

	/**
	 * A tapped notification brings the activity up with the message in its extras.
	 */
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent instead of the launch
		// one.
		setIntent(intent);
		handleNotificationIntent(intent);
	}

	private void handleNotificationIntent(Intent intent){
		if (GcmBroadcastReceiver.RECEIVE_NOTIFICATION.equals(intent.getAction()))
			handleNotification(intent.getStringExtra(GcmBroadcastReceiver.EXTRA_GUID), intent.getStringExtra(GcmBroadcastReceiver.EXTRA_TITLE),
					intent.getStringExtra(GcmBroadcastReceiver.EXTRA_TEXT), intent.getStringExtra(GcmBroadcastReceiver.EXTRA_PAYLOAD));
	}

	/**
	 * Hands a push message to the web app.
	 */
	public void handleNotification(String svcGUID, String title, String text, String payload){
		// Each argument goes through jsString, so a missing extra becomes JS null and quotes
		// inside the text are escaped.
		viewController.mainSvc.WebUI.ExecuteJS("handleNotification(" + Service.jsString(svcGUID) + ", " + Service.jsString(title) + ", "
				+ Service.jsString(text) + ", " + Service.jsString(payload) + ");");
	}

	@Override
	protected void onPause(){
		super.onPause();
		isInBackground = true;
		viewController.enterBackground();
	}

	@Override
	protected void onResume(){
		super.onResume();
		isInBackground = false;
		viewController.exitBackground();
	}

	@Override
	protected void onDestroy(){
		// The workers are terminated before the activity itself is torn down.
		workerManager.Terminate();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// permissions and grantResults are parallel arrays, and the request code is not consulted.
		// Example: permissions {CAMERA} with grantResults {PERMISSION_DENIED} gives
		// OnCheckPermissionResult(CAMERA, "denied").
		for (int I = 0; I < permissions.length; I++)
			viewController.OnCheckPermissionResult(permissions[I], (grantResults[I] == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied");
	}
}
