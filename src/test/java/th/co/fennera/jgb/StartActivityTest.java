/*
 * Exercises how StartActivity picks the next screen from the private login preferences, a Facebook
 * session and the network state. Each test seeds the preferences, launches StartActivity through
 * TestApp and checks both the screen that follows and what is left in the store. The Facebook
 * token is cleared after each test so that a session does not carry into the next one.
 */
package th.co.fennera.jgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.facebook.AccessToken;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    Context context = TestApp.context();
    SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);

    @After
    public void noSession() {
        AccessToken.setCurrentAccessToken(null);
    }

    static String next() throws InterruptedException {
        // A null intent launches StartActivity as the launcher would, and the name of the activity
        // it starts next is returned.
        return TestApp.start(null).getComponent().getClassName();
    }

    @Test
    public void knownLoginOpensMainAndStoresTheUsercode() throws Exception {
        sp.edit().putString("app_username", "malee").putString("app_password", "secret77").commit();
        assertEquals(MainActivity.class.getName(), next());
        assertEquals("M0002", sp.getString("id", ""));
        assertEquals("100200301", sp.getString("app_fbid", ""));
    }

    @Test
    public void refusedLoginClearsTheStoreAndOpensLogin() throws Exception {
        sp.edit().putString("app_username", "malee").putString("app_password", "wrong").commit();
        assertEquals(LoginActivity.class.getName(), next());
        // A refused login removes every key, not only the password.
        assertTrue(sp.getAll().isEmpty());
    }

    @Test
    public void nothingStoredAndNoFacebookSessionOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), next());
    }

    @Test
    public void facebookSessionIsCheckedByTheStoredFacebookId() throws Exception {
        // A bare token is enough for StartActivity to take the Facebook path, and the username
        // then comes back from the portal rather than from the store.
        AccessToken.setCurrentAccessToken(new AccessToken());
        sp.edit().putString("app_fbid", "100200302").commit();
        assertEquals(MainActivity.class.getName(), next());
        assertEquals("M0003", sp.getString("id", ""));
        assertEquals("john", sp.getString("app_username", ""));
    }

    @Test
    @Config(shadows = TestApp.ShadowUnknownHost.class, instrumentedPackages = "org.apache.http.impl.client")
    public void unreachablePortalOpensLoginAndKeepsTheStoredLogin() throws Exception {
        sp.edit().putString("app_username", "malee").putString("app_password", "secret77").commit();
        // The host lookup failure comes from the shadowed HttpClient, and the stored password is
        // still there after login opens.
        assertEquals(LoginActivity.class.getName(), next());
        assertEquals("secret77", sp.getString("app_password", ""));
    }

    @Test
    public void withoutNetworkTheDialogsOkOpensLogin() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Util.isConnected false, which StartActivity answers with the
        // network-failure dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        StartActivity activity = TestApp.launch(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.network_fail), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dialog button listeners run through a posted message, so the main looper is idled before
        // the started activity is read.
        TestApp.idle(Duration.ZERO);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
