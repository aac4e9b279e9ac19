/*
 * Checks MainActivity's navigation for a logged-in member whose code TestApp.main stores. The top
 * page shows on create, and each menu item loads its section's page with the member code in the
 * query. The map item also carries a simulated GPS fix into its address. Pages are compared by the
 * WebView's last loaded address.
 */
package th.co.fennera.jgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void loggedIn() {
        activity = TestApp.main();
    }

    @Test
    public void showsTheTopPageOnCreate() {
        assertTrue(TestApp.shown(activity) instanceof Fragment16Top);
        assertEquals("http://portal.dinerclub.example/app_top.php?id=M0001", TestApp.loaded(activity));
    }

    @Test
    public void eachMenuItemOpensItsSection() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.75);
        here.setLongitude(100.5);
        // simulateLocation sets the last known GPS fix that lastLocation reads, so the map row
        // expects 13.75 and 100.5 as lat and lon.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        // Top comes last, so the loop also shows that switching back from another section reloads
        // the top page.
        Object[][] sections = {
            { R.id.menu_profile, "http://member.portal.example/profile.php?id=M0001" },
            { R.id.menu_restaurant, "http://member.cityguide.example/restaurants.php?id=M0001" },
            { R.id.menu_coupon, "http://member.cityguide.example/coupons.php?id=M0001" },
            { R.id.menu_event, "http://member.cityguide.example/events.php?id=M0001" },
            { R.id.menu_travel, "http://member.cityguide.example/travels.php?id=M0001" },
            { R.id.menu_map, "http://member.cityguide.example/maptest.php?id=M0001&lat=13.75&lon=100.5" },
            { R.id.menu_reward, "http://member.portal.example/rewards.php?id=M0001" },
            { R.id.menu_lifestyle, "http://member.portal.example/posts.php?id=M0001" },
            { R.id.menu_promotion, "http://member.app.example/promotions.php?id=M0001" },
            { R.id.menu_survey, "http://member.app.example/survey.php?id=M0001" },
            { R.id.menu_receipt2, "http://portal.dinerclub.example/recp2pt2.php?id=M0001" },
            { R.id.menu_top, "http://portal.dinerclub.example/app_top.php?id=M0001" },
        };
        // The sections open one after another on the same activity, each replacing the one before
        // it.
        for (Object[] section : sections) {
            TestApp.open(activity, (Integer) section[0]);
            assertEquals(section[1], TestApp.loaded(activity));
        }
        // The receipt section is checked only by fragment type, unlike the sections in the table.
        TestApp.open(activity, R.id.menu_receipt);
        assertTrue(TestApp.shown(activity) instanceof Fragment15Receipt);
    }
}
