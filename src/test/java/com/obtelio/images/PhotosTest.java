/*
 * Tests MainActivity.requestPhotos and requestPhotoPermission against an in-memory media store
 * provider and reads the results as the game would, from lines logged under the Unity tag. Each
 * test rebuilds the activity after resetting its static cache flags. CAMERA is granted, so the
 * photo request is the only permission request seen. Photo scans are checked for progress
 * messages, the bounding-box filter and the JSON fields of each photo, and for a cache that is
 * reused until the media store reports a change. The permission tests cover a grant, and a denial
 * answered through a dialog with given or default texts.
 */
package com.obtelio.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import device.MediaStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    private MainActivity activity;

    @Before
    public void start() {
        // The activity's static cache starts as a new process has it.
        MainActivity.shouldReloadPhotos = true;
        // Both flags are static, so they are reset here or values left by an earlier test could
        // carry into this one.
        MainActivity.isLoading = false;
        // Every media store query and insert in these tests goes to this provider's SQLite tables,
        // and each insert notifies observers of the inserted URI.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // With CAMERA granted, the only permission request is the fragment's.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLog.clear();
    }

    private void grantRead() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static JSONArray photos(String message) throws Exception {
        assertTrue(message.startsWith("Photos.OnPhotos: "));
        // Strips the "Photos.OnPhotos: " prefix, so the rest parses as a JSON array of photo
        // objects.
        return new JSONArray(message.substring("Photos.OnPhotos: ".length()));
    }

    private List<String> requestPhotos() {
        ShadowLog.clear();
        // The box runs from latitude 47 to 48 and longitude 8 to 9. Idling the looper lets posted
        // messages be logged before they are read.
        activity.requestPhotos(47.0, 48.0, 8.0, 9.0, "Photos", "OnPhotos", null, null, null, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        return Host.messages();
    }

    @Test
    public void photosInsideTheBoxAreSentWithProgress() throws Exception {
        grantRead();
        File inside = Host.writeJpeg("IMG_1.jpg", 40, 30);
        ExifInterface exif = new ExifInterface(inside.getAbsolutePath());
        // EXIF orientation 6 is the rotated-by-90-degrees value and is expected back as angle
        // "90".
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        long id = ContentUris.parseId(Host.addPhoto(inside, 47.5, 8.5, 1600000000000L));
        Host.addPhoto(Host.writeJpeg("IMG_2.jpg", 40, 30), 46.5, 8.5, 1600000001000L);
        // This photo sits exactly on the box's lower latitude edge of 47.0, and the test expects
        // it left out, so that bound is exclusive.
        Host.addPhoto(Host.writeJpeg("IMG_3.jpg", 40, 30), 47.0, 8.5, 1600000002000L);
        ContentValues thumbnail = new ContentValues();
        thumbnail.put(MediaStore.Images.Thumbnails.IMAGE_ID, id);
        thumbnail.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MINI_KIND);
        thumbnail.put(MediaStore.Images.Thumbnails.DATA, "/thumbs/IMG_1.jpg");
        // A MINI_KIND thumbnail row, linked by IMAGE_ID to the first photo, supplies that photo's
        // thumbnailUrl.
        activity.getContentResolver().insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbnail);

        List<String> messages = requestPhotos();

        assertEquals(4, messages.size());
        // Progress counts every row scanned, matching or not: three rows give 1;3, 2;3 and 3;3
        // before the single result message.
        assertEquals(Arrays.asList("Photos.OnPhotoLoading: 1;3", "Photos.OnPhotoLoading: 2;3", "Photos.OnPhotoLoading: 3;3"), messages.subList(0, 3));
        JSONArray photos = photos(messages.get(3));
        assertEquals(1, photos.length());
        JSONObject photo = photos.getJSONObject(0);
        // All fields arrive as JSON strings, so numbers are compared as text.
        assertEquals("47.5", photo.get("lat"));
        assertEquals("8.5", photo.get("lon"));
        assertEquals("1600000000000", photo.get("date"));
        assertEquals("/thumbs/IMG_1.jpg", photo.get("thumbnailUrl"));
        assertEquals(inside.getAbsolutePath(), photo.get("url"));
        // localUrl is the same file name in the app's pictures folder, the path
        // FileUtils.getOutputMediaFile gives.
        assertEquals(FileUtils.getOutputMediaFile(activity, "IMG_1.jpg").getAbsolutePath(), photo.get("localUrl"));
        assertEquals("90", photo.get("angle"));
    }

    @Test
    public void cachedPhotosAreSentUntilTheMediaStoreChanges() throws Exception {
        grantRead();
        Host.addPhoto(Host.writeJpeg("IMG_4.jpg", 40, 30), 47.5, 8.5, 1600000000000L);
        List<String> first = requestPhotos();
        assertEquals("Photos.OnPhotoLoading: 1;1", first.get(0));
        JSONObject photo = photos(first.get(1)).getJSONObject(0);
        // With no thumbnail row the key is absent, and with no EXIF orientation the angle is "0".
        assertFalse(photo.has("thumbnailUrl"));
        assertEquals("0", photo.get("angle"));

        // A second request with no change in between replays only the cached result message, with
        // no progress messages.
        assertEquals(Arrays.asList(first.get(1)), requestPhotos());

        Host.addPhoto(Host.writeJpeg("IMG_5.jpg", 40, 30), 47.6, 8.6, 1600000001000L);
        // The insert's change notification reaches the activity's observer only once the looper
        // runs, and it marks the cache for reload.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.shouldReloadPhotos);
        List<String> rescan = requestPhotos();
        // The rescan counts both rows, giving 1;2 and 2;2, and both photos lie inside the box.
        assertEquals(Arrays.asList("Photos.OnPhotoLoading: 1;2", "Photos.OnPhotoLoading: 2;2"), rescan.subList(0, 2));
        assertEquals(2, photos(rescan.get(2)).length());
    }

    @Test
    public void grantedReadAccessGivesSuccess() {
        grantRead();
        activity.requestPhotoPermission("Photos", "OnPermission", null, null, null, null, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Photos.OnPermission: success"), Host.messages());
        // No fragment tagged images_fragment is left once access is confirmed.
        assertNull(activity.getFragmentManager().findFragmentByTag("images_fragment"));
    }

    private AlertDialog deny(String title, String message) {
        activity.requestPhotoPermission("Photos", "OnPermission", title, message, null, null, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The permission request is recorded as a started activity. Answering it with
        // receiveResult delivers both READ and WRITE storage as denied.
        Intent request = shadowOf(activity).getNextStartedActivity();
        Intent answer = new Intent();
        answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        // A denial is reported as "[]".
        assertEquals(Arrays.asList("Photos.OnPermission: []"), Host.messages());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void deniedAccessShowsTheGivenTextsAndSettingsOpensTheAppDetails() {
        AlertDialog dialog = deny("Photos please", "Open the settings");
        assertEquals("Photos please", shadowOf(dialog).getTitle());
        assertEquals("Open the settings", shadowOf(dialog).getMessage());
        // The positive button opens the app's details in Settings, the same target that
        // showAppSetting opens.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.prineno.swissarena", settings.getDataString());
        assertNull(activity.getFragmentManager().findFragmentByTag("images_fragment"));
    }

    @Test
    public void deniedAccessWithoutTextsShowsDefaultsAndCancelOnlyCloses() {
        AlertDialog dialog = deny(null, null);
        // A null title and message fall back to built-in default texts.
        assertEquals("SwissARena needs Access to your Photos", shadowOf(dialog).getTitle());
        assertEquals("Allow access to Photos in Settings", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancel starts no activity and only dismisses the dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(dialog.isShowing());
        assertNull(activity.getFragmentManager().findFragmentByTag("images_fragment"));
    }
}
