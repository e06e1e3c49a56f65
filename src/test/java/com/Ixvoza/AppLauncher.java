/*
 * Starts the app through StartTest and prints three things: the URL the main WebUI loaded last,
 * the folder tree under the main service's Path with file sizes, and the start of the page the web
 * view client serves for that URL.
 */
package com.Ixvoza;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays the host and starts AppActivity; this prints what it shows. Its
 * name keeps it out of the default test run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		AppActivity app = StartTest.start();
		Service svc = app.viewController.mainSvc;
		String url = shadowOf(svc.WebUI).getLastLoadedUrl();
		System.out.println("Page URL: " + url);
		System.out.println("Installed under MainSvc:");
		list(new File(svc.Path), "  ");
		// Asks the web view client directly, as the web view would, for its response to the loaded
		// URL.
		WebResourceResponse page = svc.WebUI.getWebViewClient().shouldInterceptRequest(svc.WebUI, url);
		String text = ServingTest.text(page);
		System.out.println("Served page (" + page.getMimeType() + "):");
		// Prints at most the first 400 characters; shorter pages print whole.
		System.out.println(text.substring(0, Math.min(400, text.length())));
	}

	private static void list(File dir, String indent){
		// Depth-first: each folder's contents follow its name, indented two more spaces.
		for (File f : dir.listFiles()){
			System.out.println(indent + f.getName() + (f.isDirectory() ? "/" : " (" + f.length() + " bytes)"));
			if (f.isDirectory())
				list(f, indent + "  ");
		}
	}
}
