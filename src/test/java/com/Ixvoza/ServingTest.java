package com.Ixvoza;

import static com.Ixvoza.StartTest.asset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServingTest {
	private final AppActivity app = StartTest.start();
	private final Service svc = app.viewController.mainSvc;
	private final WebViewClient client = svc.WebUI.getWebViewClient();

	/**
	 * Decodes the whole body as UTF-8. The stream is consumed by this, so each response can be
	 * read only once.
	 */
	static String text(WebResourceResponse response) throws Exception {
		return new String(response.getData().readAllBytes(), "UTF-8");
	}

	/** A request of the page's, as the web view makes it. */
	String serve(String url) throws Exception {
		return text(client.shouldInterceptRequest(svc.WebUI, url));
	}

	/** The script last run in the service's page. */
	static String lastJs(Service svc){
		return shadowOf(svc.WebUI).getLastEvaluatedJavascript();
	}

	/** A shell command, as the web app asks for it. */
	static String command(Service svc, String query) throws Exception {
		// Passes the query straight into the shell URL for handleCommand, so callers must
		// URL-encode it themselves, as the %20 and %40 in their queries show.
		return text(svc.handleCommand(new URL("http://0.0.0.0/Ixvoza.aspx?" + query)));
	}

	@Test
	public void thePageAndTheFilesComeFromTheServiceFolders() throws Exception {
		// The bare shell URL is served from the CACHE copy of Res/Ixvoza.aspx, with the type
		// text/html.
		WebResourceResponse page = client.shouldInterceptRequest(svc.WebUI, "http://0.0.0.0/Ixvoza.aspx");
		assertEquals("text/html", page.getMimeType());
		assertEquals(new String(asset("Res/Ixvoza.aspx")), text(page));
		// Not in CACHE, so from Data
		assertEquals(new String(asset("Res/Data/welcome.txt")), serve("http://0.0.0.0/Ixvoza.aspx?WCI=RD3&WCE=GZ&FN=welcome.txt"));
	}

	@Test
	public void custom3GetsTheDatabaseAndWorkerPatchesInFront() throws Exception {
		// custom3.js is served with the WebDatabase.js and WebWorker.js assets joined in front of
		// it, in that order.
		assertEquals(new String(asset("WebDatabase.js")) + new String(asset("WebWorker.js")) + new String(asset("Res/custom3.js")),
				serve("http://0.0.0.0/custom3.js"));
	}

	@Test
	public void customCssGetsTheFontsInFront() throws Exception {
		// Only .TTF files in CACHE produce an @font-face rule, and notes.txt adds nothing. The
		// family name is the file name without its extension, so Title.TTF gives font-family
		// 'Title' with url('Title.TTF').
		new File(svc.Path + "CACHE/Title.TTF").createNewFile();
		new File(svc.Path + "CACHE/notes.txt").createNewFile();
		assertEquals("@font-face { font-family: 'Title'; src: url('Title.TTF'); }\n" + new String(asset("Res/custom.css")),
				serve("http://0.0.0.0/custom.css"));
	}

	@Test
	public void commandRequestsReachSVCCMD() throws Exception {
		// %20 is decoded before the command is looked up, and an unknown name is answered in the
		// body rather than failing.
		assertEquals("Unknown command NO SUCH", serve("http://0.0.0.0/Ixvoza.aspx?_CMD=NO%20SUCH"));
	}

	@Test
	public void otherDomainsPassThroughAndTheirLinksOpenOutside() throws Exception {
		// null leaves other hosts for the web view to load itself.
		assertNull(client.shouldInterceptRequest(svc.WebUI, "https://example.com/lib.js"));
		// false keeps a shell-host navigation inside the web view; true means the client handled
		// the link by starting an ACTION_VIEW activity.
		assertFalse(client.shouldOverrideUrlLoading(svc.WebUI, "http://0.0.0.0/other.aspx"));
		assertTrue(client.shouldOverrideUrlLoading(svc.WebUI, "https://example.com/help"));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/help"), view.getData());
		// Even with mainSvc cleared, the client still returns false for a shell URL instead of
		// throwing.
		app.viewController.mainSvc = null;
		assertFalse(client.shouldOverrideUrlLoading(svc.WebUI, "http://0.0.0.0/other.aspx"));
	}
}
