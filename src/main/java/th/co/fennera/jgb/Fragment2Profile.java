/*
 * Shows the signed-in user's profile page in a WebView, using the id from the "login" preferences.
 * Link routing matches Fragment20WebviewReload without the comment button: other schemes and
 * off-site links go to an ACTION_VIEW intent, and site links load in place with Back stepping
 * through history. A load error replaces this fragment with Fragment19Reload and passes "NULL", so
 * its refresh opens the top page rather than the profile.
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

public class Fragment2Profile extends Fragment{ 
	
	SharedPreferences sp;
	//------คำสั่งสำหรับสร้าง WebView-----------------//
	private WebView webview;
	
	private static ProgressDialog waitDialog;
	//ตัวดึง link URL
	private String url;

    private Uri imageUri;
	
	// ฟังชั่นสร้าง Fragment Profile
    public Fragment2Profile(){}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState){
    
    	// The preferences are read here so onStart can build the profile URL from "id", which is
    	// empty if no login was stored.
    	sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
    	return inflater.inflate(R.layout.profile_fragment, container,false);
    	
    }
    
    @Override
    public void onStart() {
        super.onStart();
    	
    	//-------------- WebView----------------------//
		webview = (WebView)getView().findViewById(R.id.profile_webview);
		// ViewClient adds error handling on top of MyWebViewClient's link routing.
		webview.setWebViewClient(new ViewClient());
	
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);

		webview.getSettings().setAppCacheEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);	
		webview.loadUrl("http://member.portal.example/profile.php?id="+sp.getString("id", ""));
		
		}
    
   
    public class MyWebViewClient extends WebViewClient{
    							
    							private String startUrl;
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url){
    		

    		// startUrl is never assigned and stays null, so every URL not starting with http: or
    		// https: is sent to another app.
    		if (!url.startsWith("http:") && !url.startsWith("https:") && !"".equals(startUrl)) { 
             view.stopLoading();
             Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
             startActivity(intent); 
    		} else if ((-1 != url.indexOf("portal.example")) && (url.indexOf("share") <= -1)) {
    			
				// The Back key listener is installed only after a site link is followed; until
				// then Back is not handled here.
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
    		// true tells the WebView that the outside app has taken the URL.
    		return true;

	        }// End shouldOverrideUrlLoading.
    	}// End MyWebViewClient.
    
    	//------------------ท่อน sign webview---------------//
	    public class ViewClient extends MyWebViewClient{
			
			@Override
			 public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	          
			}
			
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	Log.v("onReceivedError : ", "NULL");
	        
	        	Bundle bundle = new Bundle();
    			// "NULL" tells Fragment20WebviewReload, by way of the reload screen, to open the
    			// top page.
    			bundle.putString("curUrl", "NULL");
    			Fragment fragment = new Fragment19Reload();
    			fragment.setArguments(bundle);
    			FragmentManager fragmentManager = getFragmentManager();
    			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();	

	        }
	        
		
	      }
}
