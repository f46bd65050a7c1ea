/*
 * Scans MediaStore images for photos whose stored latitude and longitude fall inside a bounding
 * box, or only confirms storage permission. Found photos go to a Unity object as a JSON array of
 * location, date, paths and rotation. MainActivity adds the fragment with arguments, and
 * processBundle reads them. On Android 6 and later it first asks for storage permission when
 * reading is not granted. processPhotoRequest then either runs getAllShownImagesPath or sends
 * "success". The scan shares MainActivity's static isLoading, shouldReloadPhotos and jsonArray, so
 * a repeated request is answered from the cached array until the observer flags a change.
 */
package com.obtelio.images;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagesFragment extends Fragment {

    /**
     * Request code matched in onRequestPermissionsResult to pick out this fragment's storage
     * request.
     */
    private static final int REQUEST_READ_WRITE_STORAGE = 999 ;
    final FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();

    private String handlerName;
    private String handlerObject;
    private String dialogTitle;
    private String dialogMessage;
    private String settingText;
    private String cancelText;
    private boolean isRequestPermission;

    /**
     * Bounding box from the arguments; getAllShownImagesPath compares against it with strict
     * inequalities.
     */
    private double latMin, latMax, lonMin, lonMax;

    /**
     * Both are requested together, but only READ_EXTERNAL_STORAGE is checked before asking and
     * only the first result is checked after.
     */
    private String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * While another scan runs, the fragment is removed with no message to Unity. When nothing
     * changed since the last scan, the cached JSON is resent. Otherwise the flag is cleared and
     * the cache replaced before querying, so a change observed during the scan sets the flag again
     * and the next request rescans.
     */
    public void getAllShownImagesPath(double latMin, double latMax, double lonMin, double lonMax) {
        if (MainActivity.isLoading) {
            removeFragment();
            return;
        }

        if (!MainActivity.shouldReloadPhotos) {
            UnityPlayer.UnitySendMessage(handlerObject, handlerName, MainActivity.jsonArray.toString());
            removeFragment();
            return;
        }

        MainActivity.shouldReloadPhotos = false;

        MainActivity.isLoading = true;

        MainActivity.jsonArray = new JSONArray();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE, MediaStore.Images.Media.DATE_TAKEN };
        // No selection is passed, so every external image is read and the filtering happens here
        // in Java.
        final Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(uri, projection, null, null, null);
        int latitudeColumnIndex =cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);
        int longitudeColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);
        int idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        int totalCount = cursor.getCount();
        // Progress counts from 1 over every row, matched or not, and each row sends
        // "current;total" to OnPhotoLoading, e.g. "3;120" for the third of 120 images.
        int currentIndex = 1;
        while(cursor.moveToNext()) {
            double latitude = cursor.getDouble(latitudeColumnIndex);
            double longitude = cursor.getDouble(longitudeColumnIndex);
            // Bounds are exclusive: with latMin 46 and latMax 48, a photo at latitude 46.0 is
            // skipped, and with all bounds 0, as requestPhotoPermission passes, no row can match.
            if (!(latitude > latMin && latitude < latMax && longitude > lonMin && longitude < lonMax)) {
                UnityPlayer.UnitySendMessage(handlerObject, "OnPhotoLoading", String.format("%d;%d", currentIndex, totalCount));
                currentIndex++;
                continue;
            }

            long id = cursor.getInt(idColumnIndex);
            int dateTakenIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            long date = cursor.getLong(dateTakenIndex);

            // localUrl is the path FileUtils gives for the original file's name, reported to Unity
            // next to the source path.
            String localUrl = getLocalUrl(imagePath);

            // If MediaStore has no mini thumbnail, getThumbnail is called to have one generated
            // and the query is repeated. If the path is still null, thumbnailUrl is left out of
            // the object, because JSONObject.put with null removes the key.
            String thumbNailImagePath = queryThumbnail(id);
            if (thumbNailImagePath == null) {
                MediaStore.Images.Thumbnails.getThumbnail(UnityPlayer.currentActivity.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                thumbNailImagePath = queryThumbnail(id);
            }

            int angle = getExifOrientation(imagePath);
            // Every value except the paths is stored as a string, so Unity receives e.g.
            // "lat":"46.5" rather than a number.
            JSONObject json = new JSONObject();
            try {
                json.put("lat", String.valueOf(latitude));
                json.put("lon",String.valueOf(longitude));
                json.put("date", String.valueOf(date));
                json.put("thumbnailUrl", thumbNailImagePath);
                json.put("url", imagePath);
                json.put("localUrl", localUrl);
                json.put("angle",String.valueOf(angle));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            MainActivity.jsonArray.put(json);
            UnityPlayer.UnitySendMessage(handlerObject, "OnPhotoLoading", String.format("%d;%d",currentIndex,totalCount));
            currentIndex++;
        }
        cursor.close();
        // Cleared only after the cursor is fully read; the whole result then goes to the handler
        // method as one JSON string.
        MainActivity.isLoading = false;

        UnityPlayer.UnitySendMessage(handlerObject, handlerName, MainActivity.jsonArray.toString());
        removeFragment();

    }

    public void removeFragment() {
        fragmentManager.beginTransaction().remove(this).commit();
    }


    public String getLocalUrl(String url) {
        File originFile = new File(url);
        File dest = FileUtils.getOutputMediaFile(getActivity(), originFile.getName());
        return dest.getAbsolutePath();
    }

    /**
     * Returns the DATA path of the first mini-thumbnail row for the image id, or null when the
     * cursor is null or empty; the cursor is closed on both paths.
     */
    public String queryThumbnail(long id) {
        Cursor thumbnailsCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(UnityPlayer.currentActivity.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (thumbnailsCursor != null && thumbnailsCursor.getCount() > 0)
        {
            thumbnailsCursor.moveToFirst();
            String thumbnailPath = thumbnailsCursor.getString(thumbnailsCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
            thumbnailsCursor.close();
            return thumbnailPath;

        }
        if (thumbnailsCursor != null) {
            thumbnailsCursor.close();
        }
        return null;
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees; an unreadable file, a missing tag
     * or any other value, such as a mirrored one, yields 0.
     */
    public int getExifOrientation(String path) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            if (orientation != -1) {
                // We only recognize a subset of orientation tag values.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                }
            }
        }
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        processBundle();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Keys must match those MainActivity.requestPhotos puts; the dialog texts fall back to
     * built-in defaults when their key is missing or holds null.
     */
    void processBundle() {
        Bundle bundle = getArguments();
        latMin = bundle.getDouble("latMin");
        latMax = bundle.getDouble("latMax");
        lonMin = bundle.getDouble("lonMin");
        lonMax = bundle.getDouble("lonMax");
        handlerObject = bundle.getString("handlerObject");
        handlerName = bundle.getString("handlerName");
        dialogTitle = bundle.getString("title", "SwissARena needs Access to your Photos");
        dialogMessage = bundle.getString("message", "Allow access to Photos in Settings");
        settingText = bundle.getString("setting", "Settings");
        cancelText = bundle.getString("cancel", "Cancel");
        isRequestPermission = bundle.getBoolean("isRequestPermission", false);

        // When permission must be asked, the work waits for onRequestPermissionsResult; below
        // Android 6, or when reading is already granted, it runs at once.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(storagePermissions, REQUEST_READ_WRITE_STORAGE);
            return;
        }
        processPhotoRequest();
    }

    void processPhotoRequest() {
        // The isRequestPermission flag turns the request into a permission check: reaching here
        // means access is granted, so only "success" is sent.
        if (!isRequestPermission) {
            getAllShownImagesPath(latMin, latMax, lonMin, lonMax);
        } else {
            sendPermissionMessage();
        }
    }

    void sendPermissionMessage() {
        UnityPlayer.UnitySendMessage(handlerObject, handlerName, "success" );
        removeFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_WRITE_STORAGE:
                // An empty result array, which the platform gives when the request is interrupted,
                // counts as denial. On denial Unity gets "[]" before the dialog shows, so it is
                // answered whichever button is pressed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    processPhotoRequest();
                } else {
                    UnityPlayer.UnitySendMessage(handlerObject, handlerName, new JSONArray().toString());
                    showDialogAskPermission(dialogTitle, dialogMessage, settingText, cancelText);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    /**
     * The dialog is not cancelable, so the fragment stays until a button is pressed. The positive
     * button opens this app's system settings page, and both buttons remove the fragment.
     */
    private void showDialogAskPermission(String dialogTitle, String dialogMessage, String settingText, String cancelText) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(UnityPlayer.currentActivity, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        }
        builder.setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(settingText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showAppSetting();
                        removeFragment();
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        removeFragment();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
}
