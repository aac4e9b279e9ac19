/*
 * Shows the member rewards page in a WebView and decides which tapped links stay inside it.
 * onCreateView opens the "login" preferences, then onStart sets up the WebView with ViewClient and
 * loads the page for the stored member id. ViewClient keeps the link rules of MyWebViewClient and
 * adds a load-error handler that replaces this fragment with Fragment19Reload in frame_container.
 */
package th.co.fennera.jgb;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Fragment8Reward extends Fragment {
	private WebView webview;
	private Uri imageUri;
	private String url;
	private static ProgressDialog waitDialog;
	SharedPreferences sp;
	public Fragment8Reward() {
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
		return inflater.inflate(R.layout.reward_fragment, container, false);
	}
	@Override
	public void onStart() {
		super.onStart();

		webview = (WebView) getView().findViewById(R.id.reward_webview);
		webview.setWebViewClient(new ViewClient());
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webview.getSettings().setAppCacheEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);


		// The "id" key is written by StartActivity after a successful login check; without it the
		// query ends in an empty id= value. Because the load happens in onStart, the page reloads
		// each time the fragment starts.
		webview.loadUrl("http://member.portal.example/rewards.php?id="+sp.getString("id", ""));

	}
	public class MyWebViewClient extends WebViewClient {
		private String startUrl;


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {


			// Becomes true whenever the link is stopped and opened by another app through
			// ACTION_VIEW. It stays false only for http(s) links that contain the portal host but
			// not "share", and the WebView then loads those itself.
			boolean result = false;
			Log.d("debug",url.toString());
			// This test runs first, so a link with this host string leaves the app even if it also
			// names the portal host.
			if(url.indexOf("line.me") > -1){
				view.stopLoading();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
				result = true;
			}else if (url.startsWith("http:") || url.startsWith("https:") || "".equals(startUrl)) {
				if(-1 != url.indexOf("portal.example") && url.indexOf("share") <= -1){
					// own site pages stay in the WebView; back key walks the WebView history
					webview.setOnKeyListener(new View.OnKeyListener()
					{
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event)
						{


							// BACK with history goes back one page and is consumed; otherwise
							// false lets the activity handle it.
							if (event.getAction() == KeyEvent.ACTION_DOWN){
								WebView webView = (WebView) v;

								switch (keyCode){
								case KeyEvent.KEYCODE_BACK:
									if (webView.canGoBack()){
										webView.goBack();
										return true;
									}
									break;
								}
							}
							return false;
						}
					});
				}else{
					view.stopLoading();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					result = true;
				}

			}else {
				view.stopLoading();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
				result = true;
			}
			return result;
		}




	}
	public class ViewClient extends MyWebViewClient{

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.v("onReceivedError : ", "NULL");
			Bundle bundle = new Bundle();
			// The literal string "NULL" is passed here, whereas Fragment9Lifestyle passes its last
			// post number.
			bundle.putString("curUrl", "NULL");
			Fragment fragment = new Fragment19Reload();
			fragment.setArguments(bundle); 
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager
			.beginTransaction()
			.replace(R.id.frame_container, fragment)
			.commit();

		}
	}

}
