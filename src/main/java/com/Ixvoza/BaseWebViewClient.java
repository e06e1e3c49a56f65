/*
 * Decides, for each resource the web view requests, whether the page loads it itself (null) or
 * receives data produced by the Service held by Glb's view controller. The checks run in order.
 * With no Service, no path or a file scheme, the request falls through. An OAUTH query is sent to
 * the Service as a command and answered with a one-space body. Off-domain URLs fall through, _CMD=
 * queries go to handleCommand, and any other query must begin with the RD3 prefix. What remains is
 * served by the Service, with bundled assets prepended or substituted depending on whether the app
 * is an AppActivity or a WorkerService. Link clicks outside the Service's domain open in an
 * external viewer.
 */
package com.Ixvoza;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;

// Create a specialized WebViewClient Class for the Resource Manager
class BaseWebViewClient extends WebViewClient
{
  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, String url)
  {
  	// Any failure lands in the catch and falls back to normal loading, for example an unparsable
  	// URL, a missing asset, or a null Service response in the patch branches.
  	try
  	{
  		// Parse to Get the Host
  		URI uri = new URI(url);

  		// Trim the URL so it does not print too much
  		if (Glb.debug)
  		{
  			String surl = url;
  			if (surl.length() > 1000)
  				surl = surl.substring(0, 1000) + "...";
  				
  			Glb.DLog("[BaseWebViewClient::shouldInterceptRequest] Requested URL = " + surl);
  		}

  		// We can get called before the Service is ready
  		Service svc = Glb.getViewController().mainSvc;
  		if (svc == null)
  			return null;
  			
  		// Special handling for different url types
  		if (uri.getPath() == null)
  		  return null;

  		// A URL without a scheme makes getScheme return null and throws here, which ends in the
  		// same null result.
  		if (uri.getScheme().compareToIgnoreCase("file") == 0)
  		  return null;

			// Check if this is an OAUTH request
			String qry = uri.getQuery();
			if ((qry != null) && (qry.startsWith("WCI=OAUTH")))
			{
				Glb.DLog("[BaseWebViewClient::shouldInterceptRequest] OAUTH REQUEST DETECTED -> Redirect command");

				// Build the Command Parameters
				HashMap<String, String> params = new HashMap<String, String>();

				params.put("CMD", "OAUTH");
				params.put("URL", url.substring(0, url.indexOf("?")));
				// Skips the nine characters of WCI=OAUTH plus the separator after them, so
				// WCI=OAUTH&code=1 gives code=1; URL keeps only the part before the first question
				// mark.
				params.put("PARAMS", qry.substring(10));

				// Tell the Process to go off and handle it
				svc.SVCCMD(params);

				// Return an empty string
				return new WebResourceResponse("", "UTF-8", new ByteArrayInputStream(" ".getBytes("UTF8")));
			}

  		// Filter out anything that is not within our domain
  		if (!svc.isSameDomain(uri.toURL()))
  		  return null;

  		// Handle Command Requests and filter out the other queries
			if (qry != null)
			{
				// Requested a Command
	    	if ((qry.length() > 4) && (qry.substring(0, 5).compareTo("_CMD=") == 0))
	       	return svc.handleCommand(uri.toURL());

	  		// Filter out requests that do not begin with 'WCI=RD3&WCE=GZ&FN='
			  if ((qry.length() < 18) || (qry.substring(0, 18).compareToIgnoreCase("WCI=RD3&WCE=GZ&FN=") != 0))
					return null;
			}
  
  		// Concatenate the Patch Files for specific requests
  		WebResourceResponse cResp = null;
  		if (Glb.theApp instanceof AppActivity)
  		{
  			if (url.endsWith("custom3.js"))
  			{
  				// The page receives WebDatabase.js, then WebWorker.js, then the Service's own
  				// custom3.js as one stream, placed in the response object the Service returned.
  				ConcatInputStream	is = new ConcatInputStream();
  				cResp = svc.getDataForURL(uri.toURL());
  				is.addInputStream(Glb.theApp.getAssets().open("WebDatabase.js"));
  				is.addInputStream(Glb.theApp.getAssets().open("WebWorker.js"));
  				is.addInputStream(cResp.getData());
  				is.lastInputStreamAdded();
  				cResp.setData(is);
  				return cResp;
  			}
  			else if (url.endsWith("custom.css"))
  			{
  				ConcatInputStream	is = new ConcatInputStream();
  				cResp = svc.getDataForURL(uri.toURL());
  				// The font definitions from the Service are placed ahead of the Service's
  				// custom.css.
  				is.addInputStream(new ByteArrayInputStream(svc.defineFonts().getBytes()));
  				is.addInputStream(cResp.getData());
  				is.lastInputStreamAdded();
  				cResp.setData(is);
  				return cResp;
  			}
  		}
  		else if (Glb.theApp instanceof WorkerService)
  		{
  			// If this should be the Worker HTML File then return that
  			if (((IDWebView)view).getUrl().equals(url))
  				return Glb.getWebResourceResponseFromAsset("Worker.html");
  				
  			// If this should be a Database Support File
  			if (url.endsWith("WebDatabase.js"))
  				return Glb.getWebResourceResponseFromAsset("WebDatabase.js");
  			
  			if (url.endsWith("WebWorker.js"))
  				return Glb.getWebResourceResponseFromAsset("WebWorker.js");
  		}

			// Get the Response Data from the Process
  		cResp = svc.getDataForURL(uri.toURL());
  		// A null from the Service is answered with a one-space body rather than null, so the web
  		// view does not try to fetch the URL itself.
  		if (cResp == null)
			{
				Glb.DLog("[BaseWebViewClient::shouldInterceptRequest]   Empty RESPONSE -> Answering with dummy data");

				// Otherwise answer with dummy data
				cResp = new WebResourceResponse("", "UTF-8", new ByteArrayInputStream(" ".getBytes("UTF8")));  
			}
  		
  		return cResp;
  	}
  	catch (Exception e)
  	{
  		return null;
  	}
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url)
  {
  	// Without a service (not yet or no longer), the web view loads the link itself
  	Service svc = Glb.getViewController().mainSvc;
  	// Returning false lets the web view navigate in place, so same-domain links always stay inside
  	// the view.
  	if (svc == null || svc.isSameDomain(url))
  		return false;

  	// Start up the Standard Viewer for it
  	Glb.DLog("[BaseWebViewClient::shouldOverrideUrlLoading] Start activity for uri = " + url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(url));
		// Other links go to whatever activity handles ACTION_VIEW, and returning true stops the
		// web view from loading them.
		Glb.theApp.startActivity(browserIntent);
  	return true;
  }
}
