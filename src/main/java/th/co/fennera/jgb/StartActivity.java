/*
 * Splash screen that checks a saved login with the server and then routes to MainActivity or
 * LoginActivity. onCreate reads the stored username, password and Facebook id from the "login"
 * preferences. When online, it waits one second and then starts PostMessageTask with either the
 * password pair or the Facebook login fields. The task's GET request returns JSON that
 * onPostExecute parses: a confirmed user has its details and member id saved for the fragments to
 * use, and otherwise the preferences are cleared. Offline, a dialog leads to LoginActivity; the
 * signing-key hash is logged in every case.
 */
package th.co.fennera.jgb;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity{
    SharedPreferences sp;
    String username,password,facebookid;
    /**
     * Sent as the app_fblogin value on the Facebook token path; dummy fills the unused fields of
     * whichever login path is taken.
     */
    String fbckeck = "nigolbf";
    String dummy = "";

    @SuppressLint("NewApi") @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate and setContentView. From Jelly Bean on, the
        // system UI fullscreen flag and a hidden action bar are used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { //ice cream sandwich
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else { // jellybean
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            ActionBar actionBar = getActionBar();
            actionBar.hide();
        }
        super.onCreate(savedInstanceState);
        // Must run before AccessToken is read in the delayed runnable.
        FacebookSdk.sdkInitialize(getApplicationContext());
        sp = getSharedPreferences("login", Context.MODE_PRIVATE);
        setContentView(R.layout.splash);




        username = sp.getString("app_username", "");
        password = sp.getString("app_password", "");
        facebookid = sp.getString("app_fbid", "");

        if(Util.isConnected(getApplicationContext())){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // If either stored value is empty, a current Facebook token leads to the
                    // Facebook path with empty username and password. With no token, the user goes
                    // straight to LoginActivity.
                    if(username.equals("") || password.equals("")){
                        boolean fbloggedIn = AccessToken.getCurrentAccessToken() != null;
                        if(fbloggedIn){
                            // ดึง profile
                            Profile.getCurrentProfile();
                            PostMessageTask login = new PostMessageTask();
                            login.execute(new String[] {dummy, dummy, fbckeck, facebookid});
                        }else {
                            startActivity(new Intent(StartActivity.this, LoginActivity.class));
                            finish();
                        }
                    }else {
                        PostMessageTask login = new PostMessageTask();
                        // The argument order matches the query built in doInBackground: username,
                        // password, fblogin value, Facebook id.
                        login.execute(new String[] {username, password, dummy, dummy});
                    }
                }
            }, 1000);
        }else{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.network_fail));
            alertDialogBuilder
                    .setMessage(getString(R.string.network_fail_msg))
                    .setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            startActivity(new Intent(StartActivity.this, LoginActivity.class));
                            finish();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        printKeyHash();


    }

    // logs the hash of the app's signing key
    private void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("th.co.fennera.jgb", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // The JCA name "SHA" selects SHA-1. The digest of each signing certificate is
                // logged in Base64, and errors are only logged.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("KeyHash:", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.d("KeyHash:", e.toString());
        }
    }

    // checks the stored login with the server
    public class PostMessageTask extends AsyncTask<String, Integer, String> {
        private String id;
        Integer user_exists;
        @Override
        protected String doInBackground(String... contents) {
            // The address already ends in ?, so the encoded query is appended directly.
            String url = "http://member.portal.example/user_exists2.php?";
            HttpClient httpClient = new DefaultHttpClient();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("app_username", contents[0]));
            params.add(new BasicNameValuePair("app_password", contents[1]));
            params.add(new BasicNameValuePair("app_fblogin", contents[2]));
            params.add(new BasicNameValuePair("app_fbid", contents[3]));

            // Encodes the values as name=value pairs joined by &; for example, username "a b"
            // gives app_username=a+b.
            String query = URLEncodedUtils.format(params, "utf-8");
            HttpGet get = new HttpGet(url + query);

            HttpResponse res = null;
            String msg = "";

            try {
                res = httpClient.execute(get);
                InputStream content = res.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                try{
                    String s = "";
                    StringBuilder response = new StringBuilder();
                    // readLine drops line breaks, so a multi-line body is joined into one string
                    // before JSON parsing.
                    while ((s = buffer.readLine()) != null) {
                        response.append(s);
                    }
                    msg = response.toString();
                }finally {
                    // Both streams are closed even if reading fails, and an IOException from
                    // reading still reaches the outer catch.
                    content.close();
                    buffer.close();
                }
            }catch (IOException e)
            {
                e.printStackTrace();
                if (res != null) {
                    // If a response exists, its status code is appended to the empty message: 500
                    // gives "500", which is not a JSON object, so onPostExecute sends the user to
                    // LoginActivity. An empty result from a failed connection fails parsing the
                    // same way.
                    msg = msg + res.getStatusLine().getStatusCode();
                }
            }
            return msg ;
        }
        @Override
        protected void onPostExecute(String result) {
            JSONObject j = null;
            try {
                j = new JSONObject(result);
            } catch (JSONException e1) {
                e1.printStackTrace();
                // no answer to the check: log in again, the stored login stays
                startActivity(new Intent(StartActivity.this, LoginActivity.class));
                finish();
                return;
            }

            try {
                // Keys are read in order, so if one is missing, the fields after it keep their
                // earlier values; a missing user_exists leaves it null.
                user_exists = j.getInt("user_exists");
                id = j.getString("usercode");
                // These assign the activity's username and facebookid fields, replacing the stored
                // values with the server's.
                username = j.getString("username");
                facebookid = j.getString("facebookid");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Comparing from the Integer side treats a null user_exists as not equal, so an absent
            // value or any value other than 1 takes the clearing branch.
            if(Integer.valueOf(1).equals(user_exists)){
                SharedPreferences.Editor editor = sp.edit();

                // Saves the member id that Fragment8Reward and Fragment9Lifestyle append to their
                // page addresses. The password keeps the value read in onCreate.
                editor.putString("id", id);
                editor.putString("app_username", username);
                editor.putString("app_password", password);
                editor.putString("app_fbid", facebookid);
                    // commit writes synchronously, so MainActivity starts with the new values
                    // already stored.
                    editor.commit();
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }else{
                SharedPreferences.Editor editor = sp.edit();
                // Clears every key of the "login" file, so the next start goes to LoginActivity
                // unless a Facebook token exists.
                editor.clear();
                editor.commit();
                Intent intent = new Intent(StartActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }



        }

    }
}
