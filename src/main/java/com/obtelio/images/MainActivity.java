/*
 * Unity host activity that holds the shared photo cache state and starts the viewless fragments
 * that do the work. ImagesFragment reads and writes the static shouldReloadPhotos, isLoading and
 * jsonArray. A content observer registered in onCreate and removed in onDestroy sets
 * shouldReloadPhotos whenever external images change. requestPhotos, requestPhotoPermission and
 * generateResizeImageUrl pack their arguments into a Bundle under the keys the fragments read and
 * add the fragment by tag. The fragment then reports back to Unity itself.
 */
package com.obtelio.images;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;

public class MainActivity extends UnityPlayerActivity {

    private static final int REQUEST_CAMERA_PERMISSION = 111  ;
    /**
     * Starts true so the first photo request always scans MediaStore.
     */
    public static boolean shouldReloadPhotos = true;
    public static boolean isLoading;
    /**
     * Result of the last scan, resent while shouldReloadPhotos stays false.
     */
    public static JSONArray jsonArray = new JSONArray();

    private String[] cameraPermissions = new  String[]{
        Manifest.permission.CAMERA
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // notifyForDescendants is true, so a change to any single image URI under the collection
        // also reaches the observer.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        // Camera permission is only asked for, not acted on; the result goes straight to the
        // superclass.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(cameraPermissions, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(contentObserver);
        super.onDestroy();
    }

    /**
     * The Handler is created on the thread that builds the activity, so onChange runs on that
     * thread's looper.
     */
    public ContentObserver contentObserver =  new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            MainActivity.shouldReloadPhotos = true;
            super.onChange(selfChange);
        }
    };
     void requestPhotos(double latMin, double latMax, double lonMin, double lonMax, String handlerObject, String handlerName,
                               String title,
                               String message,
                               String setting,
                               String cancel, boolean isRequestPermission) {
        FragmentTransaction transaction = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();

        ImagesFragment fragment = new ImagesFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("latMin", latMin);
        bundle.putDouble("latMax", latMax);
        bundle.putDouble("lonMin", lonMin);
        bundle.putDouble("lonMax", lonMax);
        bundle.putString("handlerObject", handlerObject);
        bundle.putString("handlerName", handlerName);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("setting", setting);
        bundle.putString("cancel", cancel);
        bundle.putBoolean("isRequestPermission", isRequestPermission);
        fragment.setArguments(bundle);
        // Added with a tag and no container, so the fragment has no visible view.
        transaction.add(fragment, "images_fragment");
        transaction.commit();
    }

    void showAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    void requestPhotoPermission(String handlerObject, String handlerName,
                              String title,
                              String message,
                              String setting,
                              String cancel, boolean isRequestPermission) {
        // Bounds are all zero because processPhotoRequest never uses them in the permission-only
        // case.
        requestPhotos(0,0,0,0,handlerObject,handlerName, title, message, setting, cancel, isRequestPermission);
    }

    /**
     * Each call adds a new fragment, so several resize requests can run side by side, each
     * replying to the handler it was given.
     */
    void generateResizeImageUrl(String url, String copyImageUrl, String handlerObject, String handlerName) {
        FragmentTransaction transaction = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();

        DecodeImageFragment fragment = new DecodeImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("imageUrl", url);
        bundle.putString("copyImageUrl", copyImageUrl);
        bundle.putString("handlerObject", handlerObject);
        bundle.putString("handlerName", handlerName);
        fragment.setArguments(bundle);
        transaction.add(fragment, "decode_fragment");
        transaction.commit();
    }

}
