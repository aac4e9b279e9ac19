/*
 * Shows the member's survey page in a WebView, with the member id from the "login" preferences as
 * the id parameter. Its client keeps in-app links inside the WebView, sends other links out
 * through ACTION_VIEW intents, and adds Back navigation through the page history. Unlike the post
 * and promotion screens, it has no comment button and keeps no post number. Any load error swaps
 * in Fragment19Reload with the literal "NULL".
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

import java.util.Locale;

public class Fragment12Survey extends Fragment {
	
	private WebView webview;
	private static ProgressDialog waitDialog;
    private Uri imageUri;
    private String url;
    SharedPreferences sp;
    
	public Fragment12Survey(){
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
    	// Stored here so onStart, which always runs after onCreateView, can build the survey URL.
    	sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);

        return inflater.inflate(R.layout.event_fragment, container, false);
        

    }
	
	@Override
    public void onStart() {
        super.onStart();
              
              
      //******* Web View Starts Here**********
    	
        	webview = (WebView)getView().findViewById(R.id.event_webview);
    	    // Installed before loadUrl so the survey page's own load errors go to onReceivedError.
    	    webview.setWebViewClient(new ViewClient());
    	    
    	    WebSettings webSettings = webview.getSettings();
    	    webSettings.setJavaScriptEnabled(true);
    	    webSettings.setLoadWithOverviewMode(true);
    	    
        // Enable Caching     
        webview.getSettings().setAppCacheEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    	    
    	    // With stored id "7" this loads survey.php?id=7. A missing id leaves the parameter
    	    // empty.
    	    webview.loadUrl("http://member.app.example/survey.php?id=" +sp.getString("id","" ));
         
        
      //********WebView Ends Here *******************
    	    
    	
    }
	
	 public class MyWebViewClient extends WebViewClient {
    	   private String startUrl;

    	   /**
    	    * Accepts "app.example" and its subdomains in any letter case. Lowercasing uses
    	    * Locale.US so the result does not depend on the device language, and hostless URLs
    	    * give false.
    	    */
    	   private boolean isAppHost(String url) {
    	     String host = Uri.parse(url).getHost();
    	     if (host == null) {
    	       return false;
    	     }
    	     host = host.toLowerCase(Locale.US);
    	     return host.equals("app.example") || host.endsWith(".app.example");
    	   }
    	   @Override
    	   public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	     // True means the app handles the link, by opening an outside app; false is set only
    	     // for links the WebView should load.
    	     boolean ret = true;
    	     if (url.startsWith("http:") || url.startsWith("https:") || "".equals(startUrl)) {
    	       // In-app means the host passes isAppHost and the URL has no "share" in it. For
    	       // example, .../survey.php?id=7 on the member host stays inside.
    	       if (isAppHost(url) && -1 >= url.indexOf("share")) { 
    	         // UrlがFQDN一致時は内部読込
    	         ret = false;
    	         
    	         // Set again on each in-app link. While history exists, Back goes back a page and
    	         // consumes the event; at the first page it returns false so the activity gets
    	         // Back.
    	         webview.setOnKeyListener(new View.OnKeyListener() {
    	         	@Override
    	         	public boolean onKey(View v, int keyCode, KeyEvent event) {
    	         		if (event.getAction() == KeyEvent.ACTION_DOWN) {
    	         			WebView webView = (WebView) v;
    	         			switch (keyCode) {
    	         			case KeyEvent.KEYCODE_BACK:
    	         			if (webView.canGoBack()) {
    	         				webView.goBack(); return true; }
    	         				break; }
    	         				} 
    	         		return false; 
    	         		} 
    	         	});
    	       } else {
    	         // Urlが外部サイトの場合は外部ブラウザ起動.
    	         view.stopLoading(); 
    	         // Stops the load and lets the system pick the app for this URL.
    	         Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	         startActivity(browser);
    	       } 
    	     } else { // UrlがHTTP/HTTPSスキーム以外の場合
    	       // Non-HTTP links, such as mailto: or tel:, are always sent to an outside app.
    	       view.stopLoading();
    	       Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	       startActivity(browser);
    	     }
    	     return ret; 
    	   } 
    	 }
	 
	 public class ViewClient extends MyWebViewClient {
		  @Override
		  public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    super.onPageStarted(view, url, favicon);
		  }
		  
		  @Override
		  public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)  
		  {
		    // No post number is tracked here, so the reload screen always gets the literal "NULL"
		    // under "curUrl".
		    Log.v("onReceivedError : ", "NULL");
	            Bundle bundle = new Bundle();
				  
				 bundle.putString("curUrl", "NULL");
				 // create new fragment.
			    Fragment f = new Fragment19Reload();
			    f.setArguments(bundle);
			  FragmentManager fragmentManager;
			fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction()
			.replace(R.id.frame_container, f).commit(); 
		  }
		  
		}
    	    

}
