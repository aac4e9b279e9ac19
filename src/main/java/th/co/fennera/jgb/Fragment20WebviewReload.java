/*
 * Shows the site in a WebView, opening either the top page or one post's page depending on the
 * "postNo" argument. Each link the user follows updates tempurl with the link's "no" query value
 * and shows the comment button only on post_info or res_review pages; that button opens
 * Fragment18Comment for the post. Links on the site's own domain load in place, and others open
 * through an ACTION_VIEW intent. A load error replaces this fragment with Fragment19Reload,
 * carrying tempurl so refresh can reopen the same post.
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

public class Fragment20WebviewReload extends Fragment{
	
	
	
	SharedPreferences sp;
	private ImageButton btn;
	/**
	 * The post number of the page most recently opened by a link, or the starting argument;
	 * onReceivedError passes it to Fragment19Reload.
	 */
	public String tempurl;
	
	//------คำสั่งสำหรับสร้าง WebView-----------------//
	private WebView webview;
	
	private static ProgressDialog waitDialog;
	//ตัวดึง link URL
	private String url;
	
	
	// ฟังชั่นสร้าง Fragment Webview
    public Fragment20WebviewReload(){}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState){
    
    	View rootView = inflater.inflate(R.layout.webview_fragment, container, false);
    	
    	sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
    	
    	return rootView;
    }
    
	//	ฟังชั่นการทำงาน WebView
    @Override
    public void onStart() {
        super.onStart();
        
        
    	btn = (ImageButton)getView().findViewById(R.id.commentButton);
    	// Hidden until a followed link reaches a post page. loadUrl does not go through
    	// shouldOverrideUrlLoading, so the first page never shows the button.
    	btn.setVisibility(View.INVISIBLE);
    	//ถ้ามาจาก Homepage หรือ List
        Bundle bundle = this.getArguments();
		String postid = bundle.getString("postNo");
		tempurl = postid;
    	    	
    	// Both null and the string "NULL" mean no post, which is the value Fragment2Profile sends
    	// through Fragment19Reload.
    	if(postid == null || "NULL".equals(postid)){
    	
    		url = "http://member.portal.example/app_top.php?id="+sp.getString("id", "");
    		Log.d("debug",url );

    	} else {
    
    		// The post number is put into the query unencoded, along with the user id from the
    		// "login" preferences.
    		url = "http://member.portal.example/post_info.php?no="+postid+"&id="+sp.getString("id", "");
    		Log.d("debug",url );
    	}
    	
    	//-------------- WebView----------------------//
		webview = (WebView)getView().findViewById(R.id.webview_webview);
		// ViewClient adds error handling to MyWebViewClient's link routing.
		webview.setWebViewClient(new ViewClient());
	
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webview.getSettings().setAppCacheEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);		
		webview.loadUrl(url);
		}
    
   
    /**
     * Runs when the user follows a link. It records the link's post number, toggles the comment
     * button, then picks in-WebView loading, history-aware back handling or an outside app.
     */
    public class MyWebViewClient extends WebViewClient{
    							private String webUrl;
    							private String webUrlNo;
    							private String startUrl;
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url){
    		
    		
    		Log.d("debug",url.toString());

            webUrl = url.toString();
            Uri uri = Uri.parse(webUrl);
            // Non-hierarchical Uris, such as mailto:, have no query, so webUrlNo becomes null.
            webUrlNo = uri.isHierarchical() ? uri.getQueryParameter("no") : null;
            tempurl = webUrlNo;
            if(webUrl.contains("post_info") || webUrl.contains("res_review")){
            	btn.setVisibility(View.VISIBLE);
            } else {
            	btn.setVisibility(View.INVISIBLE);
            }


    		// startUrl is never assigned and stays null, so the last test always holds and any URL
    		// not starting with http: or https: is handed to another app.
    		if (!url.startsWith("http:") && !url.startsWith("https:") && !"".equals(startUrl)) { 
             view.stopLoading();
             Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
             startActivity(intent); 
    		} else if ((-1 != url.indexOf("portal.example")) && (url.indexOf("share") <= -1)) {
    			// The listener reads the webUrlNo field when clicked, so it uses the post number
    			// of the latest followed link.
    			btn.setOnClickListener(new View.OnClickListener() {
    		    	
    				@Override
    				public void onClick(View vr) {
    					
    						Bundle bundle = new Bundle();
                			bundle.putString("postNo", webUrlNo);
                			Fragment fragment = new Fragment18Comment();
                			fragment.setArguments(bundle);
                			FragmentManager fragmentManager = getFragmentManager();
                			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();	
                			
                		
                		
    				}
    				});
    			
    			
    			// Makes Back step through WebView history before it reaches the fragment; once
    			// there is no history, false lets the key through.
    			webview.setOnKeyListener(new View.OnKeyListener() {
    			    @Override
    			    public boolean onKey(View v, int keyCode, KeyEvent event) {
    			        if (event.getAction() == KeyEvent.ACTION_DOWN) {
    			            WebView webView = (WebView) v;
    			
    			        switch (keyCode) {
    			            case KeyEvent.KEYCODE_BACK:
    			                if (webView.canGoBack()) {
    			                    webView.goBack();
    			                    return true;
    			                }
    			                break;
    			            }
    			        }
    			
    			        return false;
    			    }
    			});
    			
    			// Returning false lets the WebView load the site's own link itself.
    			return false;
				}else {// external link: open it outside the app
    			view.stopLoading();
    			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));	               	      	                              			startActivity(i);     			
    		}		    		
    		return true;

	        }// End shouldOverrideUrlLoading.
    	}// End MyWebViewClient.
    
    	//------------------ท่อน sign webview---------------//
	    public class ViewClient extends MyWebViewClient{
			
			@Override
			 public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	          
			}
			
	        /**
	         * Any load error replaces the page with the reload screen; tempurl at that moment
	         * decides which post refresh reopens.
	         */
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	Log.v("onReceivedError : ", String.valueOf(tempurl));
	        
	        	Bundle bundle = new Bundle();
    			bundle.putString("curUrl", tempurl);
    			Fragment fragment = new Fragment19Reload();
    			fragment.setArguments(bundle);
    			FragmentManager fragmentManager = getFragmentManager();
    			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();	

	        }
	        
		
	      }
}
