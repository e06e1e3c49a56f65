/*
 * Robolectric tests that drive the main Service's shell commands and lifecycle hooks from outside.
 * Each test builds an AppActivity, reaches the service through viewController.mainSvc, and feeds
 * it either a URL the web view would request or a _CMD query through ServingTest.command. Results
 * are read back from Robolectric shadows: the last JavaScript run in the service's WebUI, the last
 * requested permission, the media player's state and the children of the content view. The fields
 * are instance fields, so every test method gets a fresh activity and service.
 */
package com.Ixvoza;

import static com.Ixvoza.ServingTest.command;
import static com.Ixvoza.ServingTest.lastJs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
	/**
	 * Only create() and start() run, not resume, so pauseAndResumeReachTheService can first check
	 * that onResume has not reached the web view and then resume it itself.
	 */
	private final ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create().start();
	private final AppActivity app = controller.get();
	private final Service svc = app.viewController.mainSvc;

	@Test
	public void oauthLaysThePopupOverTheContentAndItsCloseButtonRemovesIt(){
		// A WCI=OAUTH URL on the service's web view opens a popup web view, added as the content's
		// second child, instead of being served. The popup loads the URL with the WCI=OAUTH
		// parameter taken out, so auth?WCI=OAUTH&client=1 becomes auth?client=1.
		svc.WebUI.getWebViewClient().shouldInterceptRequest(svc.WebUI, "https://login.example.com/auth?WCI=OAUTH&client=1");
		ViewGroup content = app.findViewById(android.R.id.content);
		MyWebView popup = (MyWebView)content.getChildAt(1);
		assertEquals("https://login.example.com/auth?client=1", shadowOf(popup).getLastLoadedUrl());

		// Once the popup's page finishes loading, the popup is handed the main service URL as
		// self._ShellURL.
		popup.getWebViewClient().onPageFinished(popup, "https://login.example.com/auth?client=1");
		assertEquals("self._ShellURL='http://0.0.0.0/Ixvoza.aspx'", shadowOf(popup).getLastEvaluatedJavascript());

		((ViewGroup)popup.getChildAt(0)).getChildAt(0).performClick();
		// The popup's first child holds a view that acts as the close button; clicking it leaves
		// only the main web view in the content.
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void aDeniedAndAGrantedPermissionReachTheWebApp() throws Exception {
		// CHECKPERMISSION for a permission not yet held asks the activity for it, and nothing
		// reaches the page yet; the OnCheckPermissionResult call is only pushed when
		// onRequestPermissionsResult arrives.
		command(svc, "_CMD=CHECKPERMISSION&PERMISSION=android.permission.CAMERA");
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadowOf(app).getLastRequestedPermission().requestedPermissions);
		// The result is matched to the page by permission name, and a denial is reported as the
		// word denied.
		app.onRequestPermissionsResult(0, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("OnCheckPermissionResult(\"android.permission.CAMERA\", \"denied\");", lastJs(svc));

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Once the permission is held, the same command answers at once with granted and makes no
		// new request.
		command(svc, "_CMD=CHECKPERMISSION&PERMISSION=android.permission.CAMERA");
		assertEquals("OnCheckPermissionResult(\"android.permission.CAMERA\", \"granted\");", lastJs(svc));
	}

	@Test
	public void pauseAndResumeReachTheService(){
		assertFalse(shadowOf(svc.WebUI).wasOnResumeCalled());
		controller.resume();
		assertTrue(shadowOf(svc.WebUI).wasOnResumeCalled());
		assertFalse(app.isInBackground);
		controller.pause();
		assertTrue(shadowOf(svc.WebUI).wasOnPauseCalled());
		// isInBackground follows pause and resume; NotificationTest depends on it to choose
		// between posting a notification and calling the page.
		assertTrue(app.isInBackground);
	}

	@Test
	public void playSoundPlaysTheFileAndItsTempFileGoesAtTheEnd() throws Exception {
		// The device's part: any data source plays for a second
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// PLAYSOUND answers with an empty body on success. It takes the named file from the
		// service's Data folder and copies it into a cache file whose name starts with audio
		// before playing it.
		assertEquals("", command(svc, "_CMD=PLAYSOUND&FILE=welcome.txt"));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(svc.Player).getState());
		File[] temp = app.getCacheDir().listFiles((dir, name) -> name.startsWith("audio"));
		assertArrayEquals(StartTest.asset("Res/Data/welcome.txt"), StartTest.read(temp[0].getPath()));

		// Firing the completion listener deletes that temporary copy, so a finished sound leaves
		// nothing behind in the cache.
		shadowOf(svc.Player).invokeCompletionListener();
		assertFalse(temp[0].exists());

		// A missing file is reported in the response body as Error: followed by the exception, not
		// thrown to the caller.
		assertTrue(command(svc, "_CMD=PLAYSOUND&FILE=missing.mp3").startsWith("Error: java.io.FileNotFoundException"));
	}

	@Test
	public void sendMailAnswersTheLicenceRefusal() throws Exception {
		// The query values are URL-decoded, so %40 becomes @, before they reach CkMailMan. The
		// component stays locked there, so the command answers with its lastErrorText, which names
		// the HOST.
		assertEquals("SendEmail: the component is not unlocked; nothing was sent to smtp.example.com",
				command(svc, "_CMD=SENDMAIL&HOST=smtp.example.com&FROM=a%40example.com&TO=b%40example.com&SUBJECT=Hi&BODY=Hello"));
	}
}
