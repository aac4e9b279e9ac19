package th.co.fennera.jgb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Runs the app under Robolectric as the device would. */
final class TestApp {

    /**
     * The portal's name can't be looked up: an HttpClient request fails before any response. With
     * {@code @Config(shadows = ShadowUnknownHost.class, instrumentedPackages = "org.apache.http.impl.client")}.
     */
    @Implements(CloseableHttpClient.class)
    public static class ShadowUnknownHost {
        @Implementation
        protected CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
            throw new UnknownHostException(request.getURI().getHost());
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** MainActivity as StartActivity opens it after a good login of the user M0001. */
    static MainActivity main() {
        context().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("id", "M0001").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks a section from MainActivity's menu. */
    static void open(Activity activity, int menuItem) {
        assertTrue(shadowOf(activity).clickMenuItem(menuItem));
    }

    /** Starts StartActivity with the intent given (the launcher's when null). */
    static StartActivity launch(Intent intent) {
        // an installed app always has a signature; StartActivity logs its hash
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo("th.co.fennera.jgb").signatures =
                new Signature[] { new Signature("0102") };
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    /** Starts StartActivity and returns the activity that it goes on to after its check. */
    static Intent start(Intent intent) throws InterruptedException {
        StartActivity activity = launch(intent);
        idle(Duration.ofSeconds(1));
        until(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until what a background task posts back has happened. */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle(Duration.ZERO);
        }
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static Fragment shown(Activity activity) {
        idle(Duration.ZERO);
        return activity.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The shown section's WebView. */
    static WebView webView(Activity activity) {
        View view = shown(activity).getView();
        return (WebView) (view instanceof WebView ? view : ((ViewGroup) view).getChildAt(0));
    }

    /** The address the shown section's WebView loaded last. */
    static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }
}
