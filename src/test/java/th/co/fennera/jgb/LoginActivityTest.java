/*
 * Drives the login screen end to end under Robolectric. It types both fields, presses the button
 * and checks that StartActivity comes next. It then lets StartActivity's portal check run to learn
 * which screen follows, which is MainActivity for a known user and the login screen again for an
 * empty password.
 */
package th.co.fennera.jgb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** Types the login, presses the button, and follows StartActivity's check to the next screen. */
    static String logIn(String username, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        Intent start = shadowOf(login).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // The captured intent is launched through TestApp.start, so StartActivity reads the
        // preferences the click has just committed.
        return TestApp.start(start).getComponent().getClassName();
    }

    @Test
    public void knownUserEndsInMain() throws Exception {
        assertEquals(MainActivity.class.getName(), logIn("somchai", "pass1234"));
    }

    @Test
    public void emptyPasswordComesBackToLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), logIn("somchai", ""));
    }
}
