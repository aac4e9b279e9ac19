/*
 * Shows the receipt result page for the stored login id in a WebView. It is opened after a
 * successful upload. It reads "post_id" and "url" from its arguments, but the address it loads is
 * always rebuilt from the stored id. Links on the portal host stay in the web view unless they
 * contain "share", and other links leave through an ACTION_VIEW intent.
 */
package th.co.fennera.jgb;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Fragment17Receipt2 extends Fragment{
	private String url;
	private WebView webview;
	SharedPreferences sp;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
		return inflater.inflate(R.layout.webview_fragment, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		int postID = 0;
		Bundle bundle = this.getArguments();
	      // Without arguments, postID stays 0 and url keeps its previous value.
	      if (null != bundle) {
	    	 postID = bundle.getInt("post_id", 0);
	    	 url = bundle.getString("url");
	    	 
	      }
		
		
		if (url == null) url = "http://portal.dinerclub.example/recp2pt2.php?id="+sp.getString("id","");
		// Whatever the arguments held, url is reassigned here, so the page always follows the "id"
		// stored in the login preferences, or an empty id if none is stored.
		url = "http://portal.dinerclub.example/recp2pt2.php?id="+sp.getString("id","");
		
		webview = (WebView) getView().findViewById(R.id.webview_webview);
		// ViewClient applies the link routing below to every link tapped on the page.
		webview.setWebViewClient(new ViewClient());
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
        webview.getSettings().setAppCacheEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.loadUrl(url);
	}
	public class MyWebViewClient extends WebViewClient {
		
		private String startUrl;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// A non-http(s) scheme, such as tel: or mailto:, is opened by another app through
			// ACTION_VIEW.
			if (!url.startsWith("http:") && !url.startsWith("https:")
					&& !"".equals(startUrl)) {
				view.stopLoading();
				
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);
				return true;
			} else if (-1 != url.indexOf("dinerclub.example")
					&& url.indexOf("share") <= -1) {
				// site links stay inside the web view
			} else {
				
				// Links off the portal host, or containing "share", go to an external app, and the
				// web view stops its load.
				view.stopLoading();

				// Using external browser for other links
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
				return true;
			}
			
			// False lets the WebView load portal links in place.
			return false;
		}
		
			

	}

 
public class ViewClient extends MyWebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	super.onPageStarted(view, url, favicon);
            
        }

}
}
