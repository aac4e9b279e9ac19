/*
 * Shows the member's promotions page in a WebView, loaded from a URL carrying the id stored in the
 * "login" preferences. ViewClient decides per link whether the WebView loads it or an outside app
 * opens it. Post and review links reveal a comment button, and each link's "no" query value is
 * kept in tempurl. On a load error the fragment is replaced by Fragment19Reload, which receives
 * tempurl.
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
import android.widget.ImageButton;

import java.util.Locale;

public class Fragment11Promotion extends Fragment {
	
	private WebView webview;
	private static ProgressDialog waitDialog;
    private Uri imageUri;
    private String url;
    /**
     * Holds the literal text "NULL" until a link is intercepted, so an error on the first page
     * passes "NULL". After that it holds the last link's "no" value, which can be null.
     */
    public String tempurl = "NULL";
    SharedPreferences sp;
    private ImageButton btn;
    
	public Fragment11Promotion(){
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
    	// onStart reads the member id from this, and onCreateView always runs before onStart.
    	sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);

        return inflater.inflate(R.layout.event_fragment, container, false);
        

    }
	
	@Override
    public void onStart() {
        super.onStart();
        btn = (ImageButton) getView().findViewById(R.id.commentButton);
        // The promotions page starts with the comment button hidden; only a post_info or
        // res_review link shows it.
        btn.setVisibility(View.INVISIBLE);

        //******* Web View Starts Here**********
    	
        	webview = (WebView)getView().findViewById(R.id.event_webview);
    	    // Set before the first load so that errors on the promotions page itself also reach
    	    // onReceivedError.
    	    webview.setWebViewClient(new ViewClient());
    	    
    	    WebSettings webSettings = webview.getSettings();
    	    webSettings.setJavaScriptEnabled(true);
    	    webSettings.setLoadWithOverviewMode(true);
    	    
        // Enable Caching     
        webview.getSettings().setAppCacheEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    	    
    	    // With stored id "7" this loads promotions.php?id=7. With no stored id, the parameter
    	    // is empty.
    	    webview.loadUrl("http://member.app.example/promotions.php?id=" +sp.getString("id","" ));
         
        
      //********WebView Ends Here *******************
    	    
    	
    }
	
	public class MyWebViewClient extends WebViewClient {
    	   private String startUrl; 
    	   private String webUrl;
    	   private String webUrlNo;

    	   /**
    	    * Lowercases the host, then accepts "app.example" or a name ending in ".app.example".
    	    * "MEMBER.APP.EXAMPLE" passes, while a host of null gives false.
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
    	     // Stays true for links the app sends elsewhere. It becomes false only for in-app
    	     // links, which the WebView then loads.
    	     boolean ret = true;
    	     Log.d("debug", url.toString()); 
    	     webUrl = url.toString();
    	     Uri uri = Uri.parse(webUrl);
    	     // For ...post_info.php?no=42&id=7 this yields "42". For a link without "no", or an
    	     // opaque link like tel:, it yields null.
    	     webUrlNo = uri.isHierarchical() ? uri.getQueryParameter("no") : null;
    	     tempurl = webUrlNo;
    	     Log.d("debug", String.valueOf(webUrlNo)); 
    	     
    	     // Visibility follows the tapped link whether or not the link is then loaded here.
    	     if(webUrl.contains("post_info")||webUrl.contains("res_review")){
    	    	 btn.setVisibility(View.VISIBLE);
    	     } else {
    	    	 btn.setVisibility(View.INVISIBLE);
    	     }
    	     if (url.startsWith("http:") || url.startsWith("https:") || "".equals(startUrl)) {
    	       // Both tests must hold to stay inside: the app host and no "share" in the URL.
    	       if (isAppHost(url) && -1 >= url.indexOf("share")) { 
    	         // UrlがFQDN一致時は内部読込
    	         ret = false;
    	         
    	         	
    	    	 // The button is rebound on every in-app link. Its listener reads webUrlNo at tap
    	    	 // time and opens Fragment18Comment with it under "postNo".
    	    	 btn.setOnClickListener(new View.OnClickListener() {
 					
 					@Override
 					public void onClick(View v) {
 						
 						  Bundle bundle = new Bundle();
 						  
 						 bundle.putString("postNo", webUrlNo);
 						 // create new fragment.
 					    Fragment f = new Fragment18Comment();
 					    f.setArguments(bundle);
 					  FragmentManager fragmentManager;
 					fragmentManager = getFragmentManager();
 					fragmentManager.beginTransaction()
 					.replace(R.id.frame_container, f).commit();
 					}
 				});
    	         
    	         // Until this is first installed, the WebView does not handle Back. After that,
    	         // Back walks the page history and falls through to the activity at the first
    	         // page.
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
    	         // External hosts and URLs containing "share" leave the WebView through an
    	         // ACTION_VIEW intent.
    	         Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	         startActivity(browser);
    	       } 
    	     } else { // UrlがHTTP/HTTPSスキーム以外の場合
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
		    // Whatever tempurl holds at the time of the error is passed under "curUrl" to
		    // Fragment19Reload, which replaces this fragment.
		    Log.v("onReceivedError : ", String.valueOf(tempurl));
	            Bundle bundle = new Bundle();
				  
				 bundle.putString("curUrl", tempurl);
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
