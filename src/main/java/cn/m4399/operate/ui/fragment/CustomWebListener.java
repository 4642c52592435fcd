/*
 * Default callbacks for CustomWebFragment, which a subclass can override. Each page event only
 * logs, URL overriding is declined so the WebView loads pages itself, and an SSL error cancels the
 * request.
 */
package cn.m4399.operate.ui.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import cn.m4399.recharge.utils.common.FtnnLog;

public class CustomWebListener {
	public boolean shouldOverrideUrl(CustomWebFragment fragment, WebView view,
			String url) {
		// Returning false lets the WebView load the URL itself.
		return false;
	}

	public void onPageStarted(CustomWebFragment fragment, WebView view,
			String url, Bitmap favicon) {
		FtnnLog.d("CustomWebClient",
				"onPageStarted:URL=" + url);
	}

	public void onPageFinished(CustomWebFragment fragment, WebView view,
			String url) {
		FtnnLog.d("CustomWebClient",
				"onPageFinished:URL=" + url);
	}

	public void onLoadResource(CustomWebFragment fragment, WebView view,
			String url) {
		FtnnLog.d("CustomWebClient",
				"onLoadResource:URL=" + url);
	}

	public void onReceivedError(CustomWebFragment fragment, WebView view,
			int errorCode, String description, String failingUrl) {
		FtnnLog.d("CustomWebClient", "onReceivedError:"
				+ "errorCode=" + errorCode + ";description=" + description
				+ ";failingUrl=" + failingUrl);
	}

	public void onReceivedSslError(CustomWebFragment fragment, WebView view,
			SslErrorHandler handler, SslError error) {
		// Cancels the load that raised the SSL error before logging it, so the page is not shown.
		handler.cancel();
		FtnnLog.d("CustomWebClient",
				"onReceivedSslError:error=" + error.toString());
	}

	/**
	 * Only logs; closing the fragment or its activity is left to a subclass.
	 */
	public void onCloseWebView(CustomWebFragment fragment) {
		FtnnLog.i("CustomWebClient", "onCloseWebView");
	}
}
