/*
 * Shows the portal's top page for the stored login id in a WebView and routes each tapped link.
 * ViewClient, through MyWebViewClient, records the link's "no" query parameter in tempurl and
 * shows a comment button only on post_info or res_review pages. Links outside the portal host, and
 * share links, go to an external app. The comment button opens Fragment18Comment with that post
 * number. A load error replaces this fragment with Fragment19Reload and passes tempurl.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class Fragment16Top extends Fragment{
	private String url;
	private Uri imageUri;
	private WebView webview;
	private static ProgressDialog waitDialog;
	private ImageButton btn;
	/**
	 * Keeps the string "NULL" until the first tapped link, so an error on the first load passes
	 * "NULL" to Fragment19Reload.
	 */
	public String tempurl = "NULL";
	SharedPreferences sp;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
		return inflater.inflate(R.layout.travel_fragment, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		btn = (ImageButton) getView().findViewById(R.id.commentButton);
		// Hidden on each start until a tapped link shows a post or review page.
		btn.setVisibility(View.INVISIBLE);
		webview = (WebView) getView().findViewById(R.id.travel_webview);
		webview.setWebViewClient(new ViewClient());
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
        webview.getSettings().setAppCacheEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.loadUrl("http://portal.dinerclub.example/app_top.php?id="+sp.getString("id", ""));
	}
	
	public class MyWebViewClient extends WebViewClient {
		
		private String webUrl;
		private String webUrlNo;
		private String startUrl;
		
		/**
		 * Called for navigations started from inside the page, not for the loadUrl in onStart.
		 * Returning false lets the WebView load the link itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			webUrl = url.toString();
			Uri uri = Uri.parse(webUrl);
			// Opaque URIs such as mailto: have no query, so webUrlNo becomes null for them.
			webUrlNo = uri.isHierarchical() ? uri.getQueryParameter("no") : null;
			tempurl = webUrlNo;
			// Visibility is set before the link is routed, so even a link sent to an external app
			// changes the button's visibility.
			if(webUrl.contains("post_info")||webUrl.contains("res_review"))
			{
				btn.setVisibility(View.VISIBLE);
			} else {
				btn.setVisibility(View.INVISIBLE);
			}
			
			// A non-http(s) scheme is handed to the system as an ACTION_VIEW intent, and the web
			// view stays where it was.
			if (!url.startsWith("http:") && !url.startsWith("https:")
					&& !"".equals(startUrl)) {
				view.stopLoading();
				
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);
				return true;
			} else if (-1 != url.indexOf("dinerclub.example")
					&& url.indexOf("share") <= -1) {
				// comment button opens the comments of the current post
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle data = new Bundle();
						data.putString("postNo", webUrlNo);
						Fragment fragment =new Fragment18Comment();
						fragment.setArguments(data);
						FragmentManager fragmentManager = getFragmentManager();
						fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
						
					}
				});		
				
			} else {
				
				view.stopLoading();

				// Using external browser for other links
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
				return true;
			}
			
			// back key navigates the web view history
	        webview.setOnKeyListener(new View.OnKeyListener()
	     {
	         @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event)
	         {
	             if(event.getAction() == KeyEvent.ACTION_DOWN)
	             {
	                 WebView webView = (WebView) v;
	                    switch(keyCode)
	                    {
	                        case KeyEvent.KEYCODE_BACK:
	                            if(webView.canGoBack())
	                            {
	                                webView.goBack();
	                                return true;
	                            }
	                            break;
	                    }
	             }
	             return false;
	        }
	     });	
			return false;
		}
		
			

	}

 
public class ViewClient extends MyWebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	super.onPageStarted(view, url, favicon);
            
        }

        /**
         * Any load error leaves the web page and shows the reload screen in the same container.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
                Bundle data = new Bundle();
                data.putString("curUrl", tempurl);
                Fragment fragment =new Fragment19Reload();
				fragment.setArguments(data);
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
}
}
