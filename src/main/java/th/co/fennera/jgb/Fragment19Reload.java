/*
 * Shows a connection-failure screen with a refresh button. The value it receives as "curUrl" is a
 * post number, null or "NULL". When Util.isConnected reports a connection, the refresh button
 * hands that value as "postNo" to a new Fragment20WebviewReload; otherwise it only updates the
 * message text.
 */
package th.co.fennera.jgb;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class Fragment19Reload extends Fragment implements View.OnClickListener{

	SharedPreferences sp;
	public TextView info;
	public String tempurl;

	//ประกาศ WebView
	private WebView webview;

	private Uri imageUri;
	private String currentUrl ;

	
	private static ProgressDialog waitDialog;
	//ตัวดึง link URL
	private String url;



	// ฟังชั่นสร้าง Fragment Reload
	public Fragment19Reload(){}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState){

		View rootView = inflater.inflate(R.layout.reload_fragment, container, false);

		sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
		info = (TextView) rootView.findViewById(R.id.reloadTextview);
		Button btn = (Button) rootView.findViewById(R.id.refreshBtn19);
		btn.setOnClickListener(this);


		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Bundle bundle = this.getArguments();
		// Fragment20WebviewReload passes its last seen post number, and Fragment2Profile passes
		// "NULL". Arguments are required, or this line throws.
		currentUrl = bundle.getString("curUrl");
		
	}
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.refreshBtn19:
			if (Util.isConnected(getActivity())) {
				Bundle bundle = new Bundle();
				// The key changes from "curUrl" to "postNo" because that is the key
				// Fragment20WebviewReload reads; null or "NULL" makes it open the top page.
				bundle.putString("postNo", currentUrl);
			Fragment fragment = new Fragment20WebviewReload();
			fragment.setArguments(bundle);

			FragmentManager fragmentManager = getFragmentManager();	
			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
			} else {
				// With no connection the user stays on this screen and can press refresh again.
				info.setText("No Internet Connection");				
			}

		}
	}



}// End Fragment
