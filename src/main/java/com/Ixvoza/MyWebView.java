/*
 * A WebView built from a URL. It enables JavaScript, DOM storage, a wide viewport and zoom, turns
 * caching off and ignores downloads. It overlays a 30dp close button at the top right that removes
 * the view from its parent. When a page finishes loading, it sets self._ShellURL in the page to
 * the main service's URL, if a main service exists.
 */
package com.Ixvoza;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class MyWebView extends WebView {

	MyWebView(String url) {
		super(Glb.theApp);
		
		getSettings().setLoadWithOverviewMode(true); 
		getSettings().setUseWideViewPort(true); 
		getSettings().setJavaScriptEnabled(true);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDomStorageEnabled(true);

        // Download requests are accepted and dropped, so no file is ever fetched.
        setDownloadListener(new DownloadListener() { 
            @Override
            public void onDownloadStart(String url, String userAgent, 
                    String contentDisposition, String mimetype, 
                    long contentLength)  { 
            }
        }); 
        
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		setWebViewClient(new BaseWebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				MyWebView.this.webViewDidFinishLoad(view, url);
			}
		});

		loadUrl(url);
		requestFocus();

		RelativeLayout rl = new RelativeLayout(Glb.theApp);
		rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final float scale = Glb.theApp.getResources().getDisplayMetrics().density;
		// Converts 30dp to pixels: at density 2.0, d is 60, so the button is 60x60 px.
		int d = (int)(30 * scale);
		
		ImageView closeButt = new ImageView(Glb.theApp);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(d, d);
	    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButt.setLayoutParams(params);
		closeButt.setImageResource(R.drawable.close_30);
		
		rl.addView(closeButt);
		
		this.addView(rl);
		
		closeButt.setOnClickListener( new View.OnClickListener() {
	        @Override
	        public void onClick(View paramView) {
	        	MyWebView.this.close();
	        }
	    });		
	}

	/**
	 * The view must be attached to a ViewGroup parent when the button is tapped, because the cast
	 * relies on it.
	 */
	private void close(){
		((ViewGroup) this.getParent()).removeView(this);
	}

	// called when page loaded
	public void webViewDidFinishLoad(WebView webView, String URL) {
		if (Glb.getViewController().mainSvc != null)
			loadUrl("javascript:self._ShellURL='" + Glb.getViewController().mainSvc.URL + "'");
	}
	
	@Override
	public void loadUrl(String url){
        // From KitKat on, javascript: URLs run through evaluateJavascript with the 11-character
        // "javascript:" prefix cut off. Older versions, and all other URLs, go to the base
        // loadUrl.
        if (url.startsWith("javascript:") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
                this.evaluateJavascript(url.substring(11), null);
        else
        	super.loadUrl(url);
	}	
}
