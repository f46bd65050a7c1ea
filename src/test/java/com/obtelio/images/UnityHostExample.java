/*
 * Plays through the calls a game makes, in order: a permission check, a photo search in a box,
 * then a resized copy of the first photo found, printing every message logged under the Unity tag.
 * Three photos go into the in-memory media store first. The box 47.0 to 47.6 by 8.2 to 8.8 holds
 * the first two, and the third, at 46.20, 6.14, lies outside it.
 */
package com.obtelio.images;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.MediaStore;

import device.MediaStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Not a test: Android (Robolectric) starts the plug-in, and this makes the calls the game's C#
 * scripts make, printing each message the game would receive.
 * Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Host.addPhoto(Host.writeJpeg("IMG_0001.jpg", 1600, 1200), 47.37, 8.54, 1700000000000L);
        Host.addPhoto(Host.writeJpeg("IMG_0002.jpg", 1600, 1200), 47.25, 8.45, 1700000100000L);
        Host.addPhoto(Host.writeJpeg("IMG_0003.jpg", 1600, 1200), 46.20, 6.14, 1700000200000L);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // READ_EXTERNAL_STORAGE is granted only after setup, so the activity still asks for CAMERA
        // when it is created, while the permission call below reports success.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        activity.requestPhotoPermission("PhotoManager", "OnPermission", null, null, null, null, true);
        activity.requestPhotos(47.0, 47.6, 8.2, 8.8, "PhotoManager", "OnPhotos", null, null, null, null, false);
        // One idle lets both calls log their replies. The photo list is the last line, parsed from
        // its first '['.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = Host.messages();
        String photos = messages.get(messages.size() - 1);
        JSONObject first = new JSONArray(photos.substring(photos.indexOf('['))).getJSONObject(0);

        activity.generateResizeImageUrl(first.getString("url"), first.getString("localUrl"), "PhotoManager", "OnCopy");
        // The copy reports asynchronously, so the run waits for exactly one message beyond those
        // already logged.
        for (String message : Host.awaitMessages(messages.size() + 1)) {
            System.out.println(message);
        }
    }
}
