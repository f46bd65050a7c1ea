package com.obtelio.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the plug-in: image copies are kept in the app's own pictures folder.
 */
public class FileUtils {

    /**
     * Writes the bitmap to path as a JPEG. Returns the file, or null when it can't be written.
     */
    public static File storeImage(Bitmap image, String path) {
        File file = new File(path);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                if (!image.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    return null;
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Returns the file of that name in the app's pictures folder, for example
     * ".../files/Pictures/IMG_1.jpg" for "IMG_1.jpg".
     */
    public static File getOutputMediaFile(Context context, String fileName) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
    }
}
