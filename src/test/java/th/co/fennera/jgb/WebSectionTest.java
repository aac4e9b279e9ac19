/*
 * Checks the link handling shared by the web sections. Links on a section's own site stay in its
 * WebView. Other sites, share pages and phone numbers open the browser, and post pages show a
 * comment button that opens the comment screen with the post number. Sections are reached through
 * the menu or, for fragments that other screens open, set up with the argument they are given. A
 * page error swaps in a reload screen whose refresh either picks the page to reload or reports a
 * missing connection.
 */
package th.co.fennera.jgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebSectionTest {
    MainActivity activity;

    @Before
    public void loggedIn() {
        activity = TestApp.main();
    }

    /** Opens a fragment as the fragments that hand on to it do. */
    void open(Fragment fragment, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        fragment.setArguments(bundle);
        // This is the same replace as MainActivity.show, and the looper is idled so the fragment's
        // view exists before it is looked up.
        activity.getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        TestApp.idle(Duration.ZERO);
    }

    WebViewClient client() {
        return shadowOf(TestApp.webView(activity)).getWebViewClient();
    }

    void assertGoesToTheBrowser(String url) {
        // true means the WebView does not load the link itself, and the url doubles as the
        // assertion message.
        assertTrue(url, client().shouldOverrideUrlLoading(TestApp.webView(activity), url));
        assertBrowserOpened(url);
    }

    void assertBrowserOpened(String url) {
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    /** Own site stays (the back key walking back); other sites, share and phone links go out; a post's comment button, or none. */
    void assertLinkRules(String site, boolean backKey, boolean commentButton) {
        WebView page = TestApp.webView(activity);
        // false keeps the link in the section's WebView.
        assertFalse(site, client().shouldOverrideUrlLoading(page, "http://" + site + "/list.php?id=M0001"));
        if (backKey) {
            // The two history entries make going back possible, so the key must be consumed and
            // goBack called exactly once.
            shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
            shadowOf(page).pushEntryToHistory("http://" + site + "/list.php?id=M0001");
            // the key as a WebView hands it to its OnKeyListener (Robolectric's WebView does not hand it on)
            View.OnKeyListener keys =
                    ReflectionHelpers.getField(ReflectionHelpers.getField(page, "mListenerInfo"), "mOnKeyListener");
            // A key-down event is passed because back is handled on ACTION_DOWN here.
            assertTrue(keys.onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(site, 1, shadowOf(page).getGoBackInvocations());
        }

        assertGoesToTheBrowser("http://elsewhere.example/page.php");
        // A share page goes out even when it is on the section's own host.
        assertGoesToTheBrowser("http://" + site + "/share.php?no=7");
        assertGoesToTheBrowser("tel:021234567");
        View button = TestApp.shown(activity).getView().findViewById(R.id.commentButton);
        if (commentButton) {
            // A post link stays in the WebView and shows the button, and a later non-post link
            // hides it again, so visibility follows the last link.
            assertFalse(client().shouldOverrideUrlLoading(page, "http://" + site + "/post_info.php?no=41"));
            assertEquals(site, View.VISIBLE, button.getVisibility());
            client().shouldOverrideUrlLoading(page, "http://" + site + "/list.php?id=M0001");
            assertEquals(site, View.INVISIBLE, button.getVisibility());
            client().shouldOverrideUrlLoading(page, "http://" + site + "/post_info.php?no=42");
            button.performClick();
            Fragment comment = TestApp.shown(activity);
            assertTrue(site, comment instanceof Fragment18Comment);
            // The number of the post followed last, 42 and not 41, is the one handed to the
            // comment screen.
            assertEquals("42", comment.getArguments().getString("postNo"));
        } else {
            // A section without comments may lack the button entirely or keep it hidden.
            assertTrue(site, button == null || button.getVisibility() != View.VISIBLE);
        }
    }

    @Test
    public void sectionsKeepTheirOwnSiteAndSendOtherLinksToTheBrowser() {
        // Columns are the menu item, the section's own host, whether back walks the history and
        // whether posts get a comment button.
        Object[][] sections = {
            { R.id.menu_top, "portal.dinerclub.example", true, true },
            { R.id.menu_profile, "member.portal.example", true, false },
            { R.id.menu_restaurant, "member.cityguide.example", true, true },
            { R.id.menu_coupon, "member.cityguide.example", true, true },
            { R.id.menu_event, "member.cityguide.example", true, true },
            { R.id.menu_travel, "member.cityguide.example", true, true },
            { R.id.menu_map, "member.cityguide.example", true, true },
            { R.id.menu_reward, "member.portal.example", true, false },
            { R.id.menu_lifestyle, "member.portal.example", true, true },
            { R.id.menu_promotion, "member.app.example", true, true },
            { R.id.menu_survey, "member.app.example", true, false },
            { R.id.menu_receipt2, "portal.dinerclub.example", false, false },
        };
        for (Object[] section : sections) {
            TestApp.open(activity, (Integer) section[0]);
            assertLinkRules((String) section[1], (Boolean) section[2], (Boolean) section[3]);
        }
        // These two are opened directly with the argument each reads, postnoz and postNo
        // respectively, both holding post 42.
        open(new Fragment10Webview(), "postnoz", "42");
        assertLinkRules("member.app.example", true, true);
        open(new Fragment20WebviewReload(), "postNo", "42");
        assertLinkRules("member.portal.example", true, true);

        TestApp.open(activity, R.id.menu_reward);
        // An https link to another host also leaves for the browser from a section that keeps its
        // own site.
        client().shouldOverrideUrlLoading(TestApp.webView(activity), "https://line.me/R/msg/text/?hello");
        assertBrowserOpened("https://line.me/R/msg/text/?hello");
    }

    /** A page error in the shown section, then the reload screen's refresh button. */
    void errorThenRefresh() {
        // Reports a host lookup failure as a failed page load would, after which the section must
        // have swapped itself for Fragment19Reload.
        client().onReceivedError(TestApp.webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "failed", "http://x");
        assertTrue(TestApp.shown(activity) instanceof Fragment19Reload);
        TestApp.shown(activity).getView().findViewById(R.id.refreshBtn19).performClick();
    }

    @Test
    public void refreshAfterARewardsErrorLoadsTheTopPage() {
        TestApp.open(activity, R.id.menu_reward);
        errorThenRefresh();
        assertTrue(TestApp.shown(activity) instanceof Fragment20WebviewReload);
        // After a rewards error, refresh loads the rewards host's top page in
        // Fragment20WebviewReload, not the rewards page itself.
        assertEquals("http://member.portal.example/app_top.php?id=M0001", TestApp.loaded(activity));
    }

    @Test
    public void refreshAfterAPostsErrorLoadsThePost() {
        TestApp.open(activity, R.id.menu_lifestyle);
        client().shouldOverrideUrlLoading(TestApp.webView(activity), "http://member.portal.example/post_info.php?no=42");
        errorThenRefresh();
        // A failed post is reloaded by its number, 42, with the member code appended.
        assertEquals("http://member.portal.example/post_info.php?no=42&id=M0001", TestApp.loaded(activity));
        // the reloaded post fails again before any link: the same post
        errorThenRefresh();
        assertEquals("http://member.portal.example/post_info.php?no=42&id=M0001", TestApp.loaded(activity));
        // a page without a post number fails: the top page
        client().shouldOverrideUrlLoading(TestApp.webView(activity), "http://member.portal.example/list.php?id=M0001");
        errorThenRefresh();
        assertEquals("http://member.portal.example/app_top.php?id=M0001", TestApp.loaded(activity));
    }

    @Test
    public void refreshWithoutNetworkSaysSo() {
        TestApp.open(activity, R.id.menu_profile);
        // With no active network, refresh keeps the reload screen and shows a message instead of
        // loading.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        errorThenRefresh();
        assertTrue(TestApp.shown(activity) instanceof Fragment19Reload);
        TextView info = (TextView) TestApp.shown(activity).getView().findViewById(R.id.reloadTextview);
        assertEquals("No Internet Connection", info.getText().toString());
    }
}
