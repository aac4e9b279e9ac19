/*
 * Tests the two upload flows end to end against a stub portal that saves each upload as a folder
 * under target/uploads holding fields.txt and the file. One flow sends a receipt from the receipt
 * section and the other sends a comment picture on a post. A media provider registered under the
 * media authority turns files into content addresses and back, so gallery picks and camera output
 * resolve to real paths. Each test picks or photographs a picture, presses send, and waits for the
 * next section. It then compares the saved fields and bytes with what was sent.
 */
package th.co.fennera.jgb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Each successful upload adds one entry here, so counting entries before and after a send
     * tells whether it reached the portal.
     */
    static final File UPLOADS = new File("target/uploads");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MainActivity activity;

    /** The device's media provider: it indexes the files it scans and gives their paths to a query. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so it is shared between the provider instance Robolectric creates and the test's
         * helpers. A file's index in this list is the last path segment of its address, and
         * entries are never removed here.
         */
        static final List<String> files = new ArrayList<>();

        static Uri add(File file) {
            files.add(file.getPath());
            // For example, the first file added gets index 0 and an address ending in /0, which
            // path() turns back into the stored path.
            return Uri.parse("content://media/external/images/media/" + (files.size() - 1));
        }

        static String path(Uri uri) {
            // A segment that is not a number throws NumberFormatException, and an index that was
            // never added throws IndexOutOfBoundsException.
            return files.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        /**
         * Answers any call by registering the given path and returning its new address under
         * EXTRA_STREAM; the method name and extras are ignored.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) { // MediaStore.scanFile
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(new File(path)));
            return out;
        }

        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // One row holding the path is added whatever columns were asked for, so a query for
            // more than one column fails; selection, args and order are ignored.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] { path(uri) });
            return cursor;
        }

        /**
         * The remaining operations are not used by these flows and do nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void loggedIn() {
        // Registered before the activity starts, so media queries and scan calls from the app
        // reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = TestApp.main();
    }

    static File picture(File file) throws IOException {
        // A blank 300 by 200 PNG gives real image bytes for the app to read and for assertSaved to
        // compare.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Presses browse, picks Gallery or Camera, and hands the picker's request back. */
    Intent browse(int button) {
        // Browse opens a dialog whose positive button leads to the gallery and whose negative
        // button leads to the camera, as pickFromGallery and takePhoto rely on.
        shown().getView().findViewById(R.id.browse).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The looper is idled so the chosen button's handler runs and starts the picker.
        TestApp.idle(Duration.ZERO);
        // Only the request intent is returned; receiveResult later finds the pending request by
        // this intent.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    void pickFromGallery(File file) {
        Intent pick = browse(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result carries this provider's address for the file as its data, as a gallery pick
        // would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MediaProvider.add(file)));
    }

    /** Takes a photo: the camera writes it where it was asked to, then answers with the intent given. */
    File takePhoto(Intent answer) throws IOException {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Intent capture = browse(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera output address comes from this provider, so path() gives the file that the
        // photo must be written to before the result arrives.
        File photo = picture(new File(MediaProvider.path(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
        // A null answer is a camera that returns no data, and withThumbnail covers one that does.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, answer);
        return photo;
    }

    /** A camera's answer that holds a thumbnail of the photo as well. */
    static Intent withThumbnail() {
        // A 30 by 20 bitmap under the data extra; assertSaved still expects the full photo written
        // to the output file.
        return new Intent().putExtra("data", Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
    }

    Fragment shown() {
        return TestApp.shown(activity);
    }

    int uploadCount() {
        String[] names = UPLOADS.list();
        // list() returns null while the folder does not exist yet, which counts as zero uploads.
        return names == null ? 0 : names.length;
    }

    /** Presses send and waits for the upload's answer; returns the folder where the stub portal saved it. */
    File send(Class<?> next) throws Exception {
        int before = uploadCount();
        shown().getView().findViewById(R.id.sendReceipt).performClick();
        // Polls the looper until the section that follows a successful upload is shown, within
        // TestApp.until's time limit.
        TestApp.until(() -> next.isInstance(shown()));
        assertEquals("Image uploaded successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, uploadCount());
        String[] names = UPLOADS.list();
        // The newest upload is taken to be the last name in sorted order, which holds as long as
        // the stub's folder names sort by creation.
        Arrays.sort(names);
        return new File(UPLOADS, names[names.length - 1]);
    }

    static Properties fields(File upload) throws IOException {
        Properties fields = new Properties();
        // fields.txt is read as Java properties, one key=value per line.
        try (FileReader reader = new FileReader(new File(upload, "fields.txt"))) {
            fields.load(reader);
        }
        return fields;
    }

    static void assertSaved(File picture, File upload) throws IOException {
        // The file property names the saved file inside the upload folder, and its bytes must
        // equal the picture's exactly.
        File saved = new File(upload, fields(upload).getProperty("file"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void receiptFromTheGalleryIsUploadedAndTheHistoryOpens() throws Exception {
        TestApp.open(activity, R.id.menu_receipt);
        Spinner restaurants = (Spinner) shown().getView().findViewById(R.id.Res_Name);
        // The four entries come from the portal's restaurant list, and the test picks the one at
        // position 1.
        assertEquals(4, restaurants.getCount());
        assertEquals("Siam Noodle House", restaurants.getItemAtPosition(1));
        restaurants.setSelection(1);
        ((Spinner) shown().getView().findViewById(R.id.People)).setSelection(2);
        File picture = picture(folder.newFile("receipt.png"));
        pickFromGallery(picture);

        File upload = send(Fragment17Receipt2.class);
        Properties fields = fields(upload);
        assertEquals("Siam Noodle House", fields.getProperty("restaurant_name"));
        assertEquals("3", fields.getProperty("amount_people"));
        assertEquals("M0001", fields.getProperty("id"));
        assertSaved(picture, upload);
        assertEquals("http://portal.dinerclub.example/recp2pt2.php?id=M0001", TestApp.loaded(activity));
    }

    @Test
    public void receiptFromTheCameraIsUploaded() throws Exception {
        TestApp.open(activity, R.id.menu_receipt);
        // With the spinners left alone, their defaults are sent: one person and the restaurant at
        // the default position.
        File photo = takePhoto(null);

        File upload = send(Fragment17Receipt2.class);
        Properties fields = fields(upload);
        assertEquals("1", fields.getProperty("amount_people"));
        assertEquals("Baan Suan Thai", fields.getProperty("restaurant_name"));
        assertSaved(photo, upload);

        // The section is reopened for the second photo because a successful send moved on to
        // Fragment17Receipt2.
        TestApp.open(activity, R.id.menu_receipt);
        photo = takePhoto(withThumbnail());
        assertSaved(photo, send(Fragment17Receipt2.class));
    }

    @Test
    @Config(shadows = TestApp.ShadowUnknownHost.class, instrumentedPackages = "org.apache.http.impl.client")
    public void withoutTheRestaurantListTheReceiptIsNotSent() throws Exception {
        TestApp.open(activity, R.id.menu_receipt);
        // With the host lookup failing, the restaurant list comes back empty.
        assertEquals(0, ((Spinner) shown().getView().findViewById(R.id.Res_Name)).getCount());
        pickFromGallery(picture(folder.newFile("receipt.png")));
        int before = uploadCount();
        shown().getView().findViewById(R.id.sendReceipt).performClick();
        // The wait is for the latest dialog to close rather than for a section change, since none
        // happens.
        TestApp.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, uploadCount());
        assertTrue(shown() instanceof Fragment15Receipt);
    }

    @Test
    public void aFileThatIsNoImageIsNotSent() throws Exception {
        TestApp.open(activity, R.id.menu_receipt);
        File text = folder.newFile("notes.txt");
        Files.writeString(text.toPath(), "not a picture");
        pickFromGallery(text);
        int before = uploadCount();
        shown().getView().findViewById(R.id.sendReceipt).performClick();
        // The image check gives its toast straight after the click, before any background work.
        assertEquals("Please Select Image", ShadowToast.getTextOfLatestToast());
        // No callback marks the end of a refused send, so the short sleep gives any upload that
        // had started time to reach the stub before the count is compared.
        Thread.sleep(500);
        assertEquals(before, uploadCount());
        assertTrue(shown() instanceof Fragment15Receipt);
    }

    @Test
    public void commentWithAPictureIsUploadedAndThePostOpens() throws Exception {
        TestApp.open(activity, R.id.menu_lifestyle);
        WebView page = TestApp.webView(activity);
        // Following a post link records post number 42, which the comment screen then sends as
        // post_no.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://member.portal.example/post_info.php?no=42");
        shown().getView().findViewById(R.id.commentButton).performClick();
        ((EditText) shown().getView().findViewById(R.id.editText1)).setText("Great food & view");
        File picture = picture(folder.newFile("dish.png"));
        pickFromGallery(picture);

        File upload = send(Fragment10Webview.class);
        Properties fields = fields(upload);
        assertEquals("42", fields.getProperty("post_no"));
        assertEquals("M0001", fields.getProperty("id"));
        // The comment arrives percent-encoded: spaces as %20 and & as %26.
        assertEquals("Great%20food%20%26%20view", fields.getProperty("comment"));
        assertSaved(picture, upload);
        // After the upload the post is reloaded with the member code appended, from a different
        // host than the link that was followed.
        assertEquals("http://member.app.example/post_info.php?no=42&id=M0001", TestApp.loaded(activity));

        // again, with a camera that hands back a thumbnail as well
        page = TestApp.webView(activity);
        // This time the link is on the host the previous upload reloaded, and the comment button
        // must still work from there.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://member.app.example/post_info.php?no=42");
        shown().getView().findViewById(R.id.commentButton).performClick();
        File photo = takePhoto(withThumbnail());
        assertSaved(photo, send(Fragment10Webview.class));
    }
}
