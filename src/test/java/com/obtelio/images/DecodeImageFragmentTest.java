/*
 * Drives MainActivity.generateResizeImageUrl on a freshly set-up activity and judges the outcome
 * from lines logged under the Unity tag and from the files left on disk. Results are read through
 * Host.awaitMessages, which idles the main looper and polls for up to 20 s, so a message may
 * arrive after the call has returned. One test covers a successful copy at half size, the other a
 * missing source and a target that cannot be written.
 */
package com.obtelio.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@RunWith(RobolectricTestRunner.class)
public class DecodeImageFragmentTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the log lines from activity setup, so awaitMessages counts only this test's
        // messages.
        ShadowLog.clear();
    }

    @Test
    public void imageIsCopiedAtHalfSizeThenCompleted() throws Exception {
        File image = Host.writeJpeg("IMG_6.jpg", 4400, 3300);
        File copy = FileUtils.getOutputMediaFile(activity, image.getName());

        activity.generateResizeImageUrl(image.getAbsolutePath(), copy.getAbsolutePath(), "Photos", "OnCopy");

        assertEquals(Arrays.asList("Photos.OnCopy: Completed"), Host.awaitMessages(1));
        ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        reader.setInput(ImageIO.createImageInputStream(copy));
        // The 4400 x 3300 source must come back as 2200 x 1650, each side halved.
        assertEquals(2200, reader.getWidth(0));
        assertEquals(1650, reader.getHeight(0));
        assertFalse(new File(copy.getAbsolutePath() + ".temp").exists());
    }

    @Test
    public void missingImageOrUnwritableCopyFails() throws Exception {
        File copy = FileUtils.getOutputMediaFile(activity, "IMG_7.jpg");

        activity.generateResizeImageUrl(new File(activity.getCacheDir(), "none.jpg").getAbsolutePath(), copy.getAbsolutePath(), "Photos", "OnCopy");

        assertEquals(Arrays.asList("Photos.OnCopy: Failed"), Host.awaitMessages(1));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the failure is posted and the looper has run, no fragment tagged decode_fragment
        // may remain.
        assertNull(activity.getFragmentManager().findFragmentByTag("decode_fragment"));
        assertFalse(copy.exists());
        assertFalse(new File(copy.getAbsolutePath() + ".temp").exists());

        // The missing folder is never created, so the copy cannot be written here.
        File unwritable = new File(activity.getCacheDir(), "missing/IMG_8.jpg");
        activity.generateResizeImageUrl(Host.writeJpeg("IMG_8.jpg", 40, 30).getAbsolutePath(), unwritable.getAbsolutePath(), "Photos", "OnCopy");

        // The log is not cleared between the two calls, so the earlier Failed line is still listed
        // and two entries are awaited.
        assertEquals(Arrays.asList("Photos.OnCopy: Failed", "Photos.OnCopy: Failed"), Host.awaitMessages(2));
        assertFalse(unwritable.exists());
    }
}
