/*
 * Opens the profile tab of MainActivity under Robolectric against the backend TestSupport starts.
 * It checks how the form loads, validates and saves, how dealer accounts see it, how a birth date
 * is picked and how the profile picture is replaced. Each test signs in with a token, launches the
 * splash screen, follows it into MainActivity and opens the profile tab. openProfile then waits
 * for the container view to become visible. Server state is read and written directly through
 * server and profileOf, with the same URL resource the app uses, so tests can compare what the app
 * sent with what was stored and restore changed data. idle advances the main looper so that posted
 * UI work runs before assertions.
 */
package com.brimenia.myaccount;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.brimenia.myaccount.activities.MainActivity;
import com.brimenia.myaccount.activities.SplashScreenActivity;
import com.android.volley.RequestQueue;
import com.brimenia.myaccount.helpers.AppHelper;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import app.network.volley.requests.RequestQueueSingleton;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The Profile screen as MainActivity shows it, against the stub server. Ben's saves are put back;
 * his picture changes for good (the server keeps uploads), so Ada's stored image stays as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /**
     * Tokens for two more accounts of the stub server: BEN's data is changed and restored, and
     * CORA is loaded as a dealer.
     */
    private static final String BEN = "tok-ben-19d0a5";
    private static final String CORA = "tok-cora-5be913";

    /**
     * Set by openProfile, or directly in the failed-load test, and read by every helper.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Every test needs the backend running before it signs in.
        TestSupport.startBackend();
    }

    @Test
    public void loadFillsTheFormAndShowsTheStoredImage() {
        openProfile(TestSupport.ADA_TOKEN);
        assertEquals("100231", text(R.id.customerNo));
        assertEquals("Ada Lindqvist", text(R.id.profileName));
        assertEquals("ada@example.com", text(R.id.profileEmail));
        assertEquals("ada.collector", text(R.id.profileUsername));
        assertEquals("555-0142", text(R.id.profilePhoneNumber));
        assertEquals("04/12/1980", text(R.id.profileDob));
        assertEquals("12 Birch Lane", text(R.id.address));
        assertEquals("Apt 3", text(R.id.addressLine2));
        assertEquals("Riverton", text(R.id.city));
        assertEquals("97001", text(R.id.postalCode));
        // The spinners are checked by their selected display names, so the load must map the
        // stored values onto spinner entries.
        assertEquals("Oregon", spinner(R.id.state).getSelectedItem());
        assertEquals("United States", spinner(R.id.country).getSelectedItem());
        assertEquals(View.GONE, main.findViewById(R.id.dealer_disclaimer_container).getVisibility());
        // A freshly loaded form has no pending edit, so the save item stays hidden.
        assertFalse(saveItemVisible());
        CircleImageView image = main.findViewById(R.id.profileImage);
        // The stored image arrives asynchronously, so the test waits for a bitmap drawable instead
        // of asserting at once.
        TestSupport.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void failedLoadShowsTheGenericErrorAndAPausedLoadStartsAgain() {
        TestSupport.signIn(TestSupport.ADA_TOKEN);
        SplashScreenActivity splash = TestSupport.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        // Unlike openProfile, this builds the activity through an ActivityController, so the test
        // can pause and resume it later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, TestSupport.nextStarted(splash)).setup();
        main = screen.get();
        // Switching to an unknown token after MainActivity is set up makes only the profile load
        // fail.
        TestSupport.signIn("tok-unknown");
        ShadowToast.reset();
        main.findViewById(R.id.navigation_profile).performClick();
        TestSupport.waitUntil(() -> main.getString(R.string.generic_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());

        // A pause before the answer cancels the load, and the resume sends it again
        TestSupport.signIn(TestSupport.ADA_TOKEN);
        // Leaving the tab first lets the next click open the profile again and start a new load.
        main.findViewById(R.id.navigation_home).performClick();
        RequestQueue queue = RequestQueueSingleton.getInstance(main).getRequestQueue();
        // Stopping the shared Volley queue keeps the request unanswered, so the pause below comes
        // before any response.
        queue.stop();
        main.findViewById(R.id.navigation_profile).performClick();
        // Running the looper lets the fragment put its request into the stopped queue.
        idle();
        screen.pause();
        // The queue runs again before the resume, so the request sent on resume can be answered;
        // the container turning visible marks a finished load.
        queue.start();
        screen.resume();
        TestSupport.waitUntil(() -> main.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        assertEquals("Ada Lindqvist", text(R.id.profileName));
    }

    @Test
    public void saveValidFormPostsTheProfileAndAReloadShowsIt() throws Exception {
        // BEN's profile JSON as stored before the test; the finally block posts it back so later
        // tests see the original data.
        String original = server("GET", BEN, "api/profile", null);
        try {
            openProfile(BEN);
            // Changing the country counts as a form edit, which shows the save item once the
            // looper has run.
            spinner(R.id.country).setSelection(1);
            idle();
            assertTrue(saveItemVisible());
            type(R.id.profileName, "Ben A. Okafor");
            type(R.id.city, "Lakeside");
            spinner(R.id.state).setSelection(4);
            shadowOf(main).clickMenuItem(R.id.action_save);
            // A ProgressDialog shows while the POST is in flight; the saved toast, the hidden item
            // and the closed dialog mark its completion.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
            TestSupport.waitUntil(() -> main.getString(R.string.profile_saved).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(saveItemVisible());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // The server keeps the name and address under PrimaryAddress, with state and country
            // as codes; the street line, untouched here, is sent as it was loaded.
            JsonObject address = profileOf(BEN).getAsJsonObject("PrimaryAddress");
            assertEquals("Ben A. Okafor", address.get("Name").getAsString());
            assertEquals("400 Elm Street", address.get("Address").getAsString());
            assertEquals("TX", address.get("StateCode").getAsString());
            assertEquals("CA", address.get("CountryCode").getAsString());

            // A fresh openProfile builds a new activity, so these values come from the server and
            // not from the edited form.
            openProfile(BEN);
            assertEquals("Ben A. Okafor", text(R.id.profileName));
            assertEquals("Lakeside", text(R.id.city));
            assertEquals("Texas", spinner(R.id.state).getSelectedItem());
            assertEquals("Canada", spinner(R.id.country).getSelectedItem());
        } finally {
            // Posting the original body to the update path restores BEN whether or not the
            // assertions passed.
            server("POST", BEN, "api/profile/update", original);
        }
    }

    @Test
    public void validateFormFlagsTheFirstBadFieldAndPostsNothing() throws Exception {
        openProfile(TestSupport.ADA_TOKEN);
        // A selection on the state spinner is the edit that makes the save item visible.
        spinner(R.id.state).setSelection(0);
        idle();
        assertTrue(saveItemVisible());
        // Every validated field is made invalid at once, so each save must flag only the first bad
        // one: name, then email, username, address, city and postal code.
        type(R.id.profileName, "");
        type(R.id.profileEmail, "ada@");
        for (int id : new int[]{R.id.profileUsername, R.id.address, R.id.city, R.id.postalCode}) {
            type(id, "");
        }
        assertRefused(R.id.customer_name_layout, R.string.name_error);
        type(R.id.profileName, "Ada");
        assertRefused(R.id.email_address_layout, R.string.email_address_error);
        type(R.id.profileEmail, "ada@example.org");
        assertRefused(R.id.username_layout, R.string.username_error);
        type(R.id.profileUsername, "ada");
        assertRefused(R.id.address_layout, R.string.address_error);
        type(R.id.address, "1 Road");
        assertRefused(R.id.city_layout, R.string.city_error);
        type(R.id.city, "Town");
        assertRefused(R.id.postal_code_layout, R.string.postal_code_error);
        idle();
        // The stored name is unchanged after all the refused saves, which shows that no POST was
        // made.
        assertEquals("Ada Lindqvist", profileOf(TestSupport.ADA_TOKEN).get("Name").getAsString());
    }

    @Test
    public void failedSaveShowsTheGenericErrorAndKeepsTheSaveItem() {
        openProfile(TestSupport.ADA_TOKEN);
        // The phone edit makes the save item visible; the unknown token then makes the POST fail.
        type(R.id.profilePhoneNumber, "555-9999");
        TestSupport.signIn("tok-unknown");
        shadowOf(main).clickMenuItem(R.id.action_save);
        TestSupport.waitUntil(() -> main.getString(R.string.generic_error).equals(ShadowToast.getTextOfLatestToast()));
        // On failure the progress dialog must be dismissed and the save item must stay visible.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(saveItemVisible());
    }

    @Test
    public void dealerSeesADisabledFormAndEmailsTheDealerDesk() {
        // The CORA account loads as a dealer: every field and both spinners are disabled and the
        // disclaimer shows.
        openProfile(CORA);
        for (int id : new int[]{R.id.profileName, R.id.profileEmail, R.id.profileUsername, R.id.profilePhoneNumber,
                R.id.profileDob, R.id.address, R.id.addressLine2, R.id.city, R.id.postalCode, R.id.state, R.id.country}) {
            assertFalse(main.findViewById(id).isEnabled());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.dealer_disclaimer_container).getVisibility());
        main.findViewById(R.id.dealer_email_button).performClick();
        // The email button starts a chooser that wraps an ACTION_SEND intent of type
        // message/rfc822, addressed only to the dealer_email string.
        Intent chooser = TestSupport.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertArrayEquals(new String[]{main.getString(R.string.dealer_email)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void birthDatePickerWritesTheChosenDate() {
        openProfile(TestSupport.ADA_TOKEN);
        main.findViewById(R.id.profileDob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months in updateDate count from zero, so 0 is January, and the field shows the date as
        // month/day/year.
        picker.updateDate(1990, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("01/05/1990", text(R.id.profileDob));
        assertTrue(saveItemVisible());
    }

    @Test
    public void galleryPictureIsTurnedUprightShownAndUploaded() throws Exception {
        openProfile(BEN);
        // String.valueOf keeps this comparison valid when the profile has no image yet, since a
        // missing key gives null and so the text null.
        String before = String.valueOf(profileOf(BEN).get("ProfileImage"));
        main.findViewById(R.id.profileImage).performClick();
        // Item 1 of the source dialog is the gallery; the storage permission is requested before
        // any picker opens.
        chooseImageSource(1);
        // Robolectric records the permission request as a started intent with
        // ACTION_REQUEST_PERMISSIONS, so it is taken off the queue here, ahead of the pick intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, TestSupport.nextStarted(main).getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted to the shadow application and the result is delivered by hand,
        // after which the fragment starts ACTION_PICK.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = TestSupport.nextStarted(main);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "turned.jpg");
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // A MediaStore row is inserted so the picked URI has a DATA path, and the JPEG bytes are
        // then written to the file that path names.
        Uri picked = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        try (Cursor row = main.getContentResolver().query(picked, null, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
            // The parent directories may not exist in the test file system, so they are created
            // first.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), turnedJpeg());
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Bitmap shown = ((BitmapDrawable) ((CircleImageView) main.findViewById(R.id.profileImage)).getDrawable()).getBitmap();
        // The 40x20 image with its EXIF turn is shown 20 wide and 40 high, so it was rotated
        // before display.
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
        TestSupport.waitUntil(() -> main.getString(R.string.profile_image_updated).equals(ShadowToast.getTextOfLatestToast()));
        String after = profileOf(BEN).get("ProfileImage").getAsString();
        // A new image name on the server shows that the upload replaced the previous picture.
        assertNotEquals(before, after);
        // The stored file is fetched through profile_image_base_url and decoded with ImageIO; its
        // 20x40 size shows that the uploaded image was already upright.
        BufferedImage stored = ImageIO.read(TestSupport.call("GET",
                TestSupport.app().getString(R.string.profile_image_base_url, after), BEN).getInputStream());
        assertEquals(20, stored.getWidth());
        assertEquals(40, stored.getHeight());

        // A shared photo that is no picture: the generic error, and nothing shown or uploaded
        Uri junk = Uri.parse("content://com.google.android.apps.photos.contentprovider/0/1/junk");
        // Three bytes that decode to no image are registered as the stream behind that URI.
        shadowOf(main.getContentResolver()).registerInputStream(junk, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        main.findViewById(R.id.profileImage).performClick();
        chooseImageSource(1);
        ShadowToast.reset();
        // No permission request precedes the pick this time, since the permission is already
        // granted, so the next started intent is the pick itself.
        shadowOf(main).receiveResult(TestSupport.nextStarted(main), Activity.RESULT_OK, new Intent().setData(junk));
        assertEquals(main.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        // assertSame proves that the earlier bitmap is still the one displayed.
        assertSame(shown, ((BitmapDrawable) ((CircleImageView) main.findViewById(R.id.profileImage)).getDrawable()).getBitmap());
    }

    @Test
    public void cameraPictureGoesThroughAFileProviderFileAndIsUploaded() throws Exception {
        openProfile(BEN);
        String before = String.valueOf(profileOf(BEN).get("ProfileImage"));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A camera activity is registered for ACTION_IMAGE_CAPTURE, so the capture intent has an
        // activity to resolve to.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        main.findViewById(R.id.profileImage).performClick();
        chooseImageSource(0);
        Intent capture = TestSupport.nextStarted(main);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The EXTRA_OUTPUT URI has the package name as its authority, and its last segment names a
        // file already created in the app's external Pictures directory.
        assertEquals("com.brimenia.myaccount", output.getAuthority());
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        assertTrue(file.exists());
        // Writing the turned JPEG plays the camera's part, and the result carries no data because
        // the image sits at the output URI.
        Files.write(file.toPath(), turnedJpeg());
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        TestSupport.waitUntil(() -> main.getString(R.string.profile_image_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(before, profileOf(BEN).get("ProfileImage").getAsString());
    }

    private void openProfile(String token) {
        TestSupport.signIn(token);
        SplashScreenActivity splash = TestSupport.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        main = TestSupport.launch(MainActivity.class, TestSupport.nextStarted(splash));
        main.findViewById(R.id.navigation_profile).performClick();
        // The container may not exist right after the click, hence the null check before the
        // visibility test.
        TestSupport.waitUntil(() -> main.findViewById(R.id.container) != null
                && main.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        // Runs pending main-looper work once the container is visible, before tests inspect the
        // form.
        idle();
    }

    private void chooseImageSource(int which) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick takes the child view, position and id, and the same index serves for
        // all three.
        items.performItemClick(items.getChildAt(which), which, which);
        idle();
    }

    /** A 40x20 JPEG whose EXIF orientation says it is turned 90 degrees. */
    private static byte[] turnedJpeg() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all zero pixels, so it encodes as a plain black 40x20 JPEG.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] image = jpeg.toByteArray();
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        jpeg.reset();
        // The first two bytes of the encoded image are written first, then the EXIF segment, then
        // the rest, so the segment sits directly after the opening marker.
        jpeg.write(image, 0, 2);
        jpeg.write(exif);
        jpeg.write(image, 2, image.length - 2);
        return jpeg.toByteArray();
    }

    /**
     * Clicks save and checks that only the given layout shows the given error while the other five
     * show none, and that no progress is showing, so the save stopped at validation.
     */
    private void assertRefused(int layout, int error) {
        shadowOf(main).clickMenuItem(R.id.action_save);
        for (int id : new int[]{R.id.customer_name_layout, R.id.email_address_layout, R.id.username_layout,
                R.id.address_layout, R.id.city_layout, R.id.postal_code_layout}) {
            CharSequence shown = ((TextInputLayout) main.findViewById(id)).getError();
            // The error is compared as a String, and a missing error stays null.
            assertEquals(id == layout ? main.getString(error) : null, shown == null ? null : shown.toString());
        }
        assertFalse(AppHelper.isProgressShowing());
    }

    private void type(int id, String value) {
        ((TextView) main.findViewById(id)).setText(value);
    }

    private static void idle() {
        // Advances the main looper clock by 200 ms, running tasks posted with delays within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static JsonObject profileOf(String token) throws Exception {
        return JsonParser.parseString(server("GET", token, "api/profile", null)).getAsJsonObject();
    }

    /** Reads or writes the stub server directly, as the app's calls do. */
    private static String server(String method, String token, String path, String body) throws Exception {
        // Reuses the profile URL resource with its api/profile part replaced by the given path,
        // e.g. api/profile/update for the POST, and sends the given token.
        HttpURLConnection http = TestSupport.call(method, TestSupport.app().getString(R.string.profile_url)
                .replace("api/profile", path), token);
        // A body turns on output and is sent as UTF-8 JSON; with a null body the request sends
        // nothing.
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return TestSupport.body(http);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private Spinner spinner(int id) {
        return main.findViewById(id);
    }

    private boolean saveItemVisible() {
        // Reads the visibility of the toolbar's action_save item, which the tests treat as the
        // sign of an unsaved edit.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save).isVisible();
    }
}
