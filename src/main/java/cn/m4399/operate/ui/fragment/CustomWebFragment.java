/*
 * Hosts a WebView with JavaScript and zoom enabled under a navigation bar, and passes page events
 * to a CustomWebListener. A caller can set it up before or after the view exists. setUrl,
 * setTitle, setCloseText and addJavascriptInterface store values that onCreateView applies, while
 * loadUrl, setTitle, setCloseText and addJavascriptInterface also act on live views once they
 * exist. The WebViewClient sends sms: links to an external activity and shows a progress dialog
 * from page start to page finish. Other URL handling goes to the listener. Downloads go to an
 * external viewer, after which the hosting activity is finished.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import cn.m4399.operate.ui.widget.NavigationBarView;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SystemUtils;

public class CustomWebFragment extends Fragment implements View.OnClickListener {
	private WebView webView = null;
	private String url = null;
	private CustomWebListener listener = null;
	private MyProgressDialog progressDialog = null;
	private String title = null;
	private NavigationBarView navigationBar = null;
	/**
	 * This pending interface pair is held only when addJavascriptInterface runs before
	 * onCreateView. A second early call replaces the first, so onCreateView registers only the
	 * latest pair.
	 */
	private String javascriptInterfaceName = null;
	private Object javascriptInterface = null;
	private Button backButton;
	/**
	 * Label for the navigation bar's back button, which setCloseText can replace. onCreateView
	 * reads it, so a value set before the view exists still appears.
	 */
	private String closeText = FtnnRes.RStringStr("m4399_ope_close");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				FtnnRes.RLayout("m4399_ope_fragment_webview"), container, false);
		webView = (WebView) view.findViewById(FtnnRes.RId("webview_browser"));
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(webViewClient);
		webView.setDownloadListener(downloadListener);

		// Only the pair stored while the view was absent is registered here; later pairs go
		// straight to the live WebView.
		if (javascriptInterfaceName != null)
			webView.addJavascriptInterface(javascriptInterface,
					javascriptInterfaceName);
		// A URL set before the view existed is loaded here, once the settings, client and
		// interface are in place; later loadUrl calls reach the WebView directly.
		if (url != null) {
			webView.loadUrl(url);
		}

		navigationBar = (NavigationBarView) view
				.findViewById(FtnnRes.RId("webview_navigation_bar"));
		navigationBar.setTitle(title);

		backButton = (Button) navigationBar
				.findViewById(FtnnRes.RId("back_to_game"));
		backButton.setText(closeText);
		// This button asks the listener to close without walking page history; handleBack is the
		// path that goes back through history first.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCloseWebView(CustomWebFragment.this);
			}
		});

		// Until this dialog exists, showProgress and hideProgress do nothing, because both skip a
		// null dialog.
		progressDialog = MyProgressDialog.create(getActivity(),
				FtnnRes.RStringStr("m4399_ope_loading_page"));

		return view;
	}

	@Override
	public void onDestroy() {
		// Dismisses a loading dialog that is still showing, so it does not outlive the fragment.
		hideProgress();
		super.onDestroy();
	}

	/**
	 * Only stores the URL. onCreateView loads it, so calling this after the view exists changes
	 * nothing on screen; use loadUrl for that.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Stores the URL for a later onCreateView and, if the WebView already exists, loads it at
	 * once.
	 */
	public void loadUrl(String url) {
		this.url = url;

		if (webView != null){
			webView.loadUrl(url);
		}
	}

	public void setListener(CustomWebListener listener) {
		this.listener = listener;
	}

	/**
	 * Each download becomes an ACTION_VIEW intent on its URL. If no app can handle it, the failure
	 * is only logged, and the hosting activity is finished in either case.
	 */
	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {
			FtnnLog.i("CustomWebFragment", "onDownloadStart:URL=" + url);
			Uri uriUrl = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				FtnnLog.w("CustomWebFragment", "onDownloadStart: no app can view " + url);
			}
			getActivity().finish();
		}
	};
	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// sms: links always return true, so the WebView never loads them itself. They open in
			// an external activity only when canSendSms allows; otherwise a toast is shown.
			if (url != null && url.startsWith("sms:")) {
				if (canSendSms()) {
					FtnnLog.i("CustomWebFragment", "shouldOverrideUrlLoading:SMS-URL="
							+ url);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);
				} else {
					showNoSmsToast();
				}
				return true;
			}

			// Other URLs go to the listener, whose default returns false so the WebView loads the
			// page itself.
			if (listener != null) {
				return listener.shouldOverrideUrl(CustomWebFragment.this, view,
						url);
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Repeats the sms: check for loads that reach onPageStarted directly. After launching
			// the external activity it steps the WebView back off that entry. The progress dialog
			// below is still shown for these URLs.
			if (url != null && url.startsWith("sms:")) {
				if (canSendSms()) {
					FtnnLog.i("CustomWebFragment",
							"onPageStarted:SMS-URL=" + url);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);
					view.goBack();
				} else {
					showNoSmsToast();
				}
			}

			showProgress();
			super.onPageStarted(view, url, favicon);
			if (listener != null) {
				listener.onPageStarted(CustomWebFragment.this, view, url,
						favicon);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			FtnnLog.d("CustomWebFragment", "onPageFinishedURL=" + url);
			// Once the page is loaded, moves focus to the WebView and dismisses the dialog that
			// onPageStarted showed.
			view.requestFocus();
			hideProgress();
			if (listener != null) {
				listener.onPageFinished(CustomWebFragment.this, view, url);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if (listener != null) {
				listener.onLoadResource(CustomWebFragment.this, view, url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (listener != null) {
				listener.onReceivedError(CustomWebFragment.this, view, errorCode,
						description, failingUrl);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// The base class runs first, then the listener decides; the default listener cancels
			// the request.
			super.onReceivedSslError(view, handler, error);
			if (listener != null) {
				listener.onReceivedSslError(CustomWebFragment.this, view,
						handler, error);
			}
		}
	};

	@Override
	public void onClick(View view) {
		// Dispatches by view id. Back and forward move through history only when that is possible,
		// and close asks the listener, if one is set, to close.
		int id = view.getId();
		if (id == FtnnRes.RId("webview_go_back")) {
			if (webView.canGoBack()) {
				webView.goBack();
			}
		} else if (id == FtnnRes.RId("webview_go_forward")) {
			if (webView.canGoForward()) {
				webView.goForward();
			}
		} else if (id == FtnnRes.RId("webview_close")) {
			if (listener != null) {
				listener.onCloseWebView(CustomWebFragment.this);
			}
		}
	}

	private void showProgress() {
		// The isShowing check keeps repeated onPageStarted calls from showing the dialog a second
		// time.
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Goes back through page history first, and asks the listener to close only when no history is
	 * left.
	 */
	public void handleBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			listener.onCloseWebView(CustomWebFragment.this);
		}
	}

	public void setTitle(String title) {
		this.title = title;

		if (navigationBar != null) {
			navigationBar.setTitle(title);
		}
	}

	public void setCloseText(String text) {
		this.closeText = text;

		if (backButton != null) {
			backButton.setText(text);
		}
	}

	/**
	 * Registers on the live WebView when one exists; otherwise stores the pair for onCreateView.
	 */
	public void addJavascriptInterface(Object object, String name) {
		if (webView != null) {
			webView.addJavascriptInterface(object, name);
		} else {
			this.javascriptInterfaceName = name;
			this.javascriptInterface = object;
		}
	}

	private boolean canSendSms() {
		// Any positive value from getSMSType counts as able to send; zero or a negative value
		// means the no-SMS toast is shown instead.
		if (SystemUtils.getSMSType(getActivity()) > 0) {
			return true;
		} else {
			return false;
		}
	}

	private void showNoSmsToast() {
		Toast.makeText(getActivity(),
				FtnnRes.RStringStr("m4399_ope_have_no_sms"), Toast.LENGTH_LONG)
				.show();
	}
}
