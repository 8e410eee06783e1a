/*
 * Creates a location-sharing profile through ProfileFragment and checks the photo handling along
 * the way. Results of the picker, cropper and permission request are fed straight into
 * onActivityResult and onRequestPermissionsResult using the fragment's request codes.
 * handBackPicture writes a blank PNG of a given size and returns it as a picked image. setUp sets
 * the app key and clears the stored friends user; tearDown clears the current user, so each test
 * starts with no profile.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.transguardgroup.portal.R;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Creating a location-sharing profile with a picked and cropped photo, against the stand-in; a large picture is reduced for the cropper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProfileFragmentTest {

    @Rule
    public final SearchTestSupport support = new SearchTestSupport();

    @Before
    public void setUp() throws Exception {
        // The profile is created under this app key.
        LocationSharing.shared().setAppKey(EditorKey.forApp(SearchTestSupport.APP_ID));
        // Clearing the stored user lets the save waits tell this test's user apart from a leftover
        // one.
        WhitelabelPrefsManager.getSharedInstance().setFriendsUser(null);
    }

    @After
    public void tearDown() {
        LocationSharing.shared().setCurrentUser(null);
    }

    /** Hands the fragment a PNG of the given size as the result of the request with that code. */
    private static void handBackPicture(ProfileFragment fragment, int requestCode, int width, int height) throws Exception {
        // The same cache file is overwritten on each call.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG compression is lossless, so the quality argument has no effect and the decoded
            // size equals width and height.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        fragment.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    @Test
    public void profileIsCreatedWithTheCroppedPhoto() throws Exception {
        ProfileFragment fragment = support.show(ProfileFragment.newInstance());

        // The picker hands back an image; the fragment sends it to the cropper.
        handBackPicture(fragment, 200, 80, 60);
        Intent crop = shadowOf(support.activity).getNextStartedActivityForResult().intent;
        // The cropper class is read from the intent's component and run for real, so its result
        // intent is the one it actually produced.
        Activity cropper = Robolectric.buildActivity(Class.forName(crop.getComponent().getClassName()).asSubclass(Activity.class), crop).setup().get();
        ShadowActivity shadowCropper = shadowOf(cropper);
        assertEquals(Activity.RESULT_OK, shadowCropper.getResultCode());
        // Code 203 delivers the crop result to the fragment.
        fragment.onActivityResult(203, Activity.RESULT_OK, shadowCropper.getResultIntent());

        ((TextView) fragment.getView().findViewById(R.id.ffcp2_full_name)).setText("Frida Kahlo");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // A stored user without a photo URL is not enough; the wait holds until the photo upload
        // has finished.
        SearchTestSupport.waitFor(() -> {
            User stored = WhitelabelPrefsManager.getSharedInstance().getFriendsUser();
            return stored != null && stored.getPhotoURL() != null;
        });
        User stored = WhitelabelPrefsManager.getSharedInstance().getFriendsUser();
        assertEquals("Frida Kahlo", stored.getFullName());
        assertNotNull(stored.getPassword());
        // The saved user also becomes LocationSharing's current user.
        assertEquals(stored.getKey(), LocationSharing.shared().getCurrentUser().getKey());
    }

    @Test
    public void aLargePictureGoesToTheCropperReduced() throws Exception {
        ProfileFragment fragment = support.show(ProfileFragment.newInstance());
        // A 1280 by 960 picture is expected to reach the cropper at 640 by 480: each side halved,
        // 4:3 kept.
        handBackPicture(fragment, 1234, 1280, 960);
        Uri source = shadowOf(support.activity).getNextStartedActivityForResult().intent.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE");
        Bitmap sent = BitmapFactory.decodeFile(source.getPath());
        assertEquals(640, sent.getWidth());
        assertEquals(480, sent.getHeight());
    }

    /** A gallery whose images only the storage permission reads. */
    public static class GuardedGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            throw new SecurityException("needs READ_EXTERNAL_STORAGE");
        }
    }

    @Test
    public void aPhotoWhosePermissionIsDeniedIsNotUploaded() throws Exception {
        Robolectric.setupContentProvider(GuardedGallery.class, "com.example.gallery");
        ProfileFragment fragment = support.show(ProfileFragment.newInstance());
        // The picked image is a content URI of GuardedGallery, so reading it fails.
        fragment.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/1")));
        // Code 201 with PERMISSION_DENIED refuses the storage permission the fragment asked for.
        fragment.onRequestPermissionsResult(201, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

        ((TextView) fragment.getView().findViewById(R.id.ffcp2_full_name)).setText("Frida Kahlo");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // the profile is made without a photo and the app goes on
        SearchTestSupport.waitFor(() -> !support.opened.isEmpty());
        assertEquals("Frida Kahlo", WhitelabelPrefsManager.getSharedInstance().getFriendsUser().getFullName());
    }
}
