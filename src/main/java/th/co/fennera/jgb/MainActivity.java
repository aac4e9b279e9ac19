/*
 * Hosts the app's sections as fragments in a single container. It shows the top page when created
 * and swaps in the fragment that matches each options-menu item. Each swap replaces the fragment
 * in place without a back-stack entry. Of the sections shown here, only the map gets arguments,
 * which hold the last GPS fix as strings. The thread policy is relaxed before the first fragment
 * is shown, and it stays relaxed for every section opened later on this thread.
 */
package th.co.fennera.jgb;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment15Receipt reads the restaurant list on the main thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.main);
        // commit() is asynchronous, so the top fragment appears once the main looper runs, not
        // during onCreate.
        show(new Fragment16Top());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        // Each known item builds a fresh fragment, so reopening a section reloads it from scratch.
        switch (item.getItemId()) {
            case R.id.menu_top: fragment = new Fragment16Top(); break;
            case R.id.menu_profile: fragment = new Fragment2Profile(); break;
            case R.id.menu_restaurant: fragment = new Fragment3Restaurant(); break;
            case R.id.menu_coupon: fragment = new Fragment4Coupon(); break;
            case R.id.menu_event: fragment = new Fragment5Event(); break;
            case R.id.menu_travel: fragment = new Fragment6Travel(); break;
            case R.id.menu_map:
                fragment = new Fragment7Map();
                // The bundle is empty when there is no fix, and the map fragment then gets no
                // coordinates.
                fragment.setArguments(lastLocation());
                break;
            case R.id.menu_reward: fragment = new Fragment8Reward(); break;
            case R.id.menu_lifestyle: fragment = new Fragment9Lifestyle(); break;
            case R.id.menu_promotion: fragment = new Fragment11Promotion(); break;
            case R.id.menu_survey: fragment = new Fragment12Survey(); break;
            case R.id.menu_receipt: fragment = new Fragment15Receipt(); break;
            case R.id.menu_receipt2: fragment = new Fragment17Receipt2(); break;
            // Other IDs go to the superclass, which returns false for items it does not handle.
            default: return super.onOptionsItemSelected(item);
        }
        show(fragment);
        return true;
    }

    // the device's last known location, as Fragment7Map reads it
    private Bundle lastLocation() {
        Bundle bundle = new Bundle();
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the cached GPS fix is read and no update is requested, so the value may be stale or
        // null. For example, a fix at 13.75, 100.5 is stored as the strings "13.75" and "100.5"
        // under latitu and longit.
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            bundle.putString("latitu", String.valueOf(location.getLatitude()));
            bundle.putString("longit", String.valueOf(location.getLongitude()));
        }
        return bundle;
    }

    private void show(Fragment fragment) {
        // replace() removes the fragment already in the container, and without addToBackStack the
        // back key leaves the activity instead of returning to the earlier section.
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }
}
