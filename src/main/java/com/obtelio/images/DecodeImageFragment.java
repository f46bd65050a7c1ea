/*
 * Loads the image at a URL or path through Glide, scales it to fit within 1080 by 1080 pixels,
 * writes it to a requested file and reports the outcome to a Unity object. The fragment is added
 * without a view. processBundle reads its arguments when the view is created and starts
 * copyImageUrl. The Glide callback sends "Completed" or "Failed" through UnitySendMessage and then
 * removes the fragment, so each instance handles the single request in its arguments.
 */
package com.obtelio.images;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class DecodeImageFragment extends Fragment {
    /**
     * Taken from the Unity activity when the fragment is constructed, so an instance can only be
     * built while that activity is set; removeFragment uses it.
     */
    final FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();

    private int maxWidth = 1080;
    private int maxHeight = 1080;

    private String handlerName;
    private String handlerObject;

    private void copyImageUrl(String url, final String copyUrlPath) {
        // The request uses the application context, so Glide ties it to the application rather
        // than to this fragment, and removing the fragment does not cancel it.
        Glide.with(getActivity().getApplicationContext())
                .load(url)
                .asBitmap()
                .override(maxWidth,maxHeight)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The bitmap is first written to the path plus ".temp" (for example
                        // out.jpg.temp) and is only renamed to the requested path once storeImage
                        // has returned a file.
                        String tempPath = copyUrlPath + ".temp";
                        File f = FileUtils.storeImage(resource, tempPath);
                        if (f != null) {
                            f.renameTo(new File(copyUrlPath));
                            UnityPlayer.UnitySendMessage(handlerObject, handlerName, "Completed");

                        } else {
                            UnityPlayer.UnitySendMessage(handlerObject, handlerName, "Failed");
                        }
                        removeFragment();
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        UnityPlayer.UnitySendMessage(handlerObject, handlerName, "Failed");
                        removeFragment();
                    }
                });
    }

    public void removeFragment() {
        fragmentManager.beginTransaction().remove(this).commit();
    }

    public static final String TAG = "DecodeImageFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        processBundle();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void processBundle() {
        Bundle bundle = getArguments();
        String imageUrl = bundle.getString("imageUrl");
        String copyImageUrlPath = bundle.getString("copyImageUrl");
        handlerObject = bundle.getString("handlerObject");
        handlerName = bundle.getString("handlerName");
        copyImageUrl(imageUrl, copyImageUrlPath);
    }
}
