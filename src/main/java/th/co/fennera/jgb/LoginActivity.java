/*
 * Takes the username and password typed on the login screen and writes both to the private "login"
 * preferences. It then opens StartActivity and finishes, so StartActivity does the checking once
 * this screen is gone, and back does not return to it.
 */
package th.co.fennera.jgb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        final EditText username = (EditText) findViewById(R.id.username);
        final EditText password = (EditText) findViewById(R.id.password);

        // stores what was typed; StartActivity checks it with the portal
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // commit() writes before returning, so StartActivity reads the new values when it
                // starts; these two keys are the ones StartActivityTest seeds for the same check.
                getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                        .putString("app_username", username.getText().toString())
                        .putString("app_password", password.getText().toString())
                        .commit();
                startActivity(new Intent(LoginActivity.this, StartActivity.class));
                finish();
            }
        });
    }
}
