/*
 * Builds a web view with JavaScript and DOM storage on and BaseWebViewClient set, and runs scripts
 * in it from any thread.
 */
package com.Ixvoza;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

/**
 * A service's WebUI: a web view whose requests BaseWebViewClient serves from the service's files.
 */
public class IDWebView extends WebView {

	IDWebView(Context context){
		super(context);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebViewClient(new BaseWebViewClient());
	}

	/**
	 * Runs the script in the page, on the UI thread.
	 */
	public void ExecuteJS(final String js){
		// evaluateJavascript must run on the main thread. Called there, the script runs at once;
		// from any other thread it is posted to the main looper, which keeps the order of posts
		// made from one thread.
		if (Looper.myLooper() == Looper.getMainLooper()){
			evaluateJavascript(js, null);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run(){
				evaluateJavascript(js, null);
			}
		});
	}
}
