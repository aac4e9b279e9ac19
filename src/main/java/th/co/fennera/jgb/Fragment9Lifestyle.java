/*
 * Shows the member posts page in a WebView, with a comment button that is visible only on post and
 * review pages. onStart hides the button, installs ViewClient and loads the page for the stored
 * member id. Each intercepted link updates the button, records the link's "no" query value in
 * tempurl, and decides whether the WebView or another app opens it. Tapping the button opens
 * Fragment18Comment with that number, and a load error opens Fragment19Reload with it.
 */
package th.co.fennera.jgb;

import android.annotation.SuppressLint;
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
import android.widget.ImageButton;

public class Fragment9Lifestyle extends Fragment {
	private WebView webview;
	private Uri imageUri;
	private String url;
	private static ProgressDialog waitDialog;
	private ImageButton btn;
	SharedPreferences sp;
	/**
	 * Holds the "no" value of the last intercepted link. It starts as the string "NULL" and
	 * becomes null when a link has no such parameter.
	 */
	public String tempurl = "NULL";
	public Fragment9Lifestyle() {
	}
	@SuppressLint("JavascriptInterface")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
		return inflater.inflate(R.layout.lifestyle_fragment, container, false);
	}
	@Override
	public void onStart() {
		super.onStart();
		btn = (ImageButton) getView().findViewById(R.id.commentButton);

		// Hidden on each start; the posts list loaded below contains neither post_info nor
		// res_review.
		btn.setVisibility(View.INVISIBLE);
		webview = (WebView) getView().findViewById(R.id.lifestyle_webview);
		webview.setWebViewClient(new ViewClient());
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webview.getSettings().setAppCacheEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);



		webview.loadUrl("http://member.portal.example/posts.php?id="+sp.getString("id", ""));

	}

	public class MyWebViewClient extends WebViewClient {
		private String startUrl;
		private String webUrl,webUrlNo;


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			webUrl = url.toString();
			
			Uri uri = Uri.parse(webUrl);
			// getQueryParameter throws on opaque URIs such as mailto: links, so those get null
			// instead. Example: a link ending in ?no=42 gives "42".
			webUrlNo = uri.isHierarchical() ? uri.getQueryParameter("no") : null;
			tempurl = webUrlNo;
			// comment button only for post and review pages
			if(webUrl.contains("post_info") || webUrl.contains("res_review") ){
				btn.setVisibility(View.VISIBLE);
			} else {
				btn.setVisibility(View.INVISIBLE);
			}
			// Starts true: any link not kept in the WebView is stopped and passed to another app
			// with ACTION_VIEW.
			boolean result = true;

			if (url.startsWith("http:") || url.startsWith("https:") || "".equals(startUrl)) {
				if(-1 != url.indexOf("portal.example") && url.indexOf("share") <= -1){
					// Portal links without "share" are left to the WebView to load.
					result = false;

					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							

							Bundle bundle = new Bundle(); 
							// webUrlNo is read when the button is tapped, so it carries the number
							// from the most recent intercepted link, for example "42" after a link
							// with no=42.
							bundle.putString("postNo",webUrlNo); 
							Fragment fragment = new Fragment18Comment();
							fragment.setArguments(bundle); 
							FragmentManager fragmentManager = getFragmentManager();
							fragmentManager
							.beginTransaction()
							.replace(R.id.frame_container, fragment)
							.commit();
						}
					});



					webview.setOnKeyListener(new View.OnKeyListener()
					{
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event)
						{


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
					result = true;
					view.stopLoading();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				}

			}else {
				result = true;
				view.stopLoading();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);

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
			Log.v("onReceivedError : ", String.valueOf(tempurl));
			Bundle bundle = new Bundle();
			// Hands Fragment19Reload the last recorded post number as curUrl; the log line above
			// prints "null" when no number was found.
			bundle.putString("curUrl", tempurl);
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
