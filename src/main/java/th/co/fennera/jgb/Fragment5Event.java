/*
 * Shows the user's event pages in a WebView and routes each tapped link to that WebView or to
 * another app. onCreateView loads the "login" preferences, and onStart, running afterwards, builds
 * the start URL from the stored id. MyWebViewClient handles each tap: it saves the link's no value
 * in tempurl, shows or hides the comment button and chooses where the URL opens. ViewClient adds a
 * load-error handler that replaces the fragment with Fragment19Reload, passing tempurl as curUrl.
 */
package th.co.fennera.jgb;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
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

public class Fragment5Event extends Fragment {
    private WebView webview;
    /**
     * Holds the last tapped link's no value for the error path. It is "NULL" before any tap and
     * null after a link that has no no parameter.
     */
    public String tempurl = "NULL";
    private ImageButton btn;
    private Uri imageUri;
    private String url;

    SharedPreferences sp;
    private static ProgressDialog waitDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onStart needs sp for the URL, and onCreateView always runs first, so sp is ready in
        // time.
        sp = getActivity().getSharedPreferences("login", getActivity().MODE_PRIVATE);

        return inflater.inflate(R.layout.event_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        btn = (ImageButton)getView().findViewById(R.id.commentButton);
        btn.setVisibility(View.INVISIBLE);

        webview = (WebView) getView().findViewById(R.id.event_webview);
        webview.setWebViewClient(new ViewClient());
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webview.getSettings().setAppCacheEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // This runs on every onStart, so the first page reloads whenever the fragment returns.
        // Without a stored id the URL ends in "id=".
        webview.loadUrl("http://member.cityguide.example/events.php?id="+sp.getString("id",""));
    }

    /**
     * The check ignores case and requires the bare domain or a dot-prefixed subdomain.
     * "M.CityGuide.example" passes; "othercityguide.example" fails; a URI without a host fails.
     */
    private static boolean isSiteHost(Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals("cityguide.example") || host.endsWith(".cityguide.example");
    }

    public class MyWebViewClient extends WebViewClient {
        private String webUrl;
        private String webUrlNo;
        private String startUrl;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean loadUrl = false;
            webUrl = url.toString();
            Uri uri = Uri.parse(webUrl);
            // For example, ".../res_review.php?no=9" gives "9". getQueryParameter throws on opaque
            // URIs such as "tel:123", so those give null.
            webUrlNo = uri.isHierarchical() ? uri.getQueryParameter("no") : null;
            tempurl = webUrlNo;

            if(webUrl.contains("post_info") || (webUrl.contains("res_review")) ){
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.INVISIBLE);
            }

            // Site pages (except share links) stay in the WebView; everything else opens externally
            if (!url.startsWith("http:") && !url.startsWith("https:")&& !"".equals(startUrl)) {
                // startUrl is never assigned, so the empty-string test always passes and any
                // scheme other than http or https comes here.
                loadUrl=true;
                view.stopLoading();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }else if ((isSiteHost(uri) && url.indexOf("share") <= -1)) {
                // The listener is reset on every in-site link; webUrlNo is read at click time, so
                // the latest link's no value is posted.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("postNo", webUrlNo);
                        Fragment fragment = new Fragment18Comment();
                        fragment.setArguments(bundle);

                        FragmentManager fragmentManager = getFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                    }
                });

                // Only installed after the first in-site link; until then Back is left to the
                // activity.
                webview.setOnKeyListener(new WebView.OnKeyListener(){

                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {

                        if (event.getAction() == KeyEvent.ACTION_DOWN){
                            WebView webview = (WebView) view;

                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                    if (webview.canGoBack()){
                                        webview.goBack();
                                        return true;
                                    }
                                    break;
                            }

                        }
                        // Returning false lets the activity handle other keys, and Back when there
                        // is no history.
                        return false;
                    }
                });

            } else {
                loadUrl=true;
                view.stopLoading();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
            return loadUrl;
        }

    }

    public class ViewClient extends MyWebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);
        }

        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
            Log.v("onReceivedError : ", String.valueOf(tempurl));
            Bundle bundle = new Bundle();
            // An error after tapping ".../post_info.php?no=9" passes "9"; an error on the first
            // page passes "NULL".
            bundle.putString("curUrl", tempurl);
            Fragment fragment = new Fragment19Reload();
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
    }

}
