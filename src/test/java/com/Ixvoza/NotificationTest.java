/*
 * Robolectric tests of how a push message reaches the web app. push() sends an ordered broadcast
 * with GcmBroadcastReceiver's action and then idles the main looper so the receivers run. With the
 * activity in the foreground, the message becomes a handleNotification call in the main service's
 * page. After pause it becomes a system notification instead, and replaying that notification's
 * tap intent through newIntent and resume produces the same call.
 */
package com.Ixvoza;

import static com.Ixvoza.ServingTest.lastJs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * Base64 image data, sent as a data: URL in the push; the test only checks that it yields a
	 * large icon.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
	/**
	 * The expected page call: guid, title, message and payload in that order, with the JSON
	 * payload escaped inside a JavaScript string.
	 */
	private static final String JS = "handleNotification(\"G1\", \"Order\", \"Ready\", \"{\\\"id\\\":7}\");";

	/**
	 * setup() runs through resume, so tests start with the activity in the foreground.
	 */
	private final ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
	private final AppActivity app = controller.get();

	/** A push message, as the push service broadcasts it. */
	private void push(){
		Intent push = new Intent(GcmBroadcastReceiver.RECEIVE_NOTIFICATION)
				.putExtra("guid", "G1").putExtra("title", "Order").putExtra("message", "Ready").putExtra("payload", "{\"id\":7}")
				.putExtra("badge", "3").putExtra("image", "data:image/png;base64," + PNG).putExtra("sound", "data:audio/mpeg;base64,SUQzBA==");
		// The broadcast is ordered and needs no permission, so every matching receiver gets it in
		// turn.
		app.sendOrderedBroadcast(push, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void inTheForegroundTheMessageReachesTheWebApp(){
		push();
		assertEquals(JS, lastJs(app.viewController.mainSvc));
	}

	@Test
	public void inTheBackgroundANotificationIsPostedAndTappingItReachesTheWebApp() throws Exception {
		// Pausing sets isInBackground, which switches delivery from the page to a notification.
		controller.pause();
		push();
		Notification n = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Order", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Ready", n.extras.getString(Notification.EXTRA_TEXT));
		// The badge extra, sent as the string 3, becomes the notification's number.
		assertEquals(3, n.number);
		assertNotNull(n.getLargeIcon());
		// The sound data: URL is decoded into notificationSound.mp3 in the cache folder. It is
		// exposed through the app's content provider, with the file's full path after the
		// authority, and reading it back gives the decoded bytes.
		assertEquals(Uri.parse("content://com.Ixvoza.provider/" + app.getCacheDir() + "/notificationSound.mp3"), n.sound);
		assertArrayEquals(new byte[] { 'I', 'D', '3', 4 }, app.getContentResolver().openInputStream(n.sound).readAllBytes());
		try {
			// The provider refuses a path outside the cache folder with FileNotFoundException,
			// even for a file the app owns.
			app.getContentResolver().openInputStream(Uri.parse("content://com.Ixvoza.provider/" + app.getFilesDir() + "/MainSvc/info.xml"));
			fail("a file outside the cache folder was served");
		} catch (FileNotFoundException expected) {
		}

		// The notification's PendingIntent is replayed as a new intent to the activity, and
		// resuming then hands the stored message to the page.
		controller.newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
		assertEquals(JS, lastJs(app.viewController.mainSvc));
	}
}
