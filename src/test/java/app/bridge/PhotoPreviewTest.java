/*
 * Checks that PreviewLoader.loadImagePreview decodes a JPEG from the media provider with a
 * power-of-two sample size chosen against the requested box, and applies the EXIF orientation so
 * the written preview is upright. The same red and blue source is stored twice, the second time
 * after its orientation tag is set to 6. Each preview is then decoded again from the file path
 * given in the result map.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import app.standin.MediaStoreProvider;
import app.video.PreviewLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPreviewTest {

    /**
     * Fails with the whole result map as its message unless "loaded" is true, then decodes the
     * written file from previewPath.
     */
    private static Bitmap preview(Map<String, Object> result) {
        assertEquals(result.toString(), true, result.get("loaded"));
        return BitmapFactory.decodeFile((String) result.get("previewPath"));
    }

    @Test
    public void samplesAgainstTheTurnedRequestAndRotatesByExifOrientation() throws Exception {
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Context context = RuntimeEnvironment.getApplication();
        // 800x400, left half red and right half blue.
        Bitmap source = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(400, 0, 800, 400, blue);
        File jpeg = new File(context.getCacheDir(), "source.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            source.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The plain copy is added before the tag is rewritten in place, and the turned copy after
        // it, so the two rows differ only in EXIF orientation.
        Uri plain = store.addImage(jpeg, "plain.jpg", "image/jpeg", "DCIM/", 1000L);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // In the EXIF standard, value 6 means the stored pixels must be rotated a quarter turn
        // clockwise for display.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        Uri turned = store.addImage(jpeg, "turned.jpg", "image/jpeg", "DCIM/", 1000L);
        PreviewLoader loader = new PreviewLoader(context.getContentResolver(), 12, context.getCacheDir());

        // 800x400 into 200x400: scale 0.25, sample size 4, so 200x100.
        Bitmap upright = preview(loader.loadImagePreview(plain, plain.toString(), 200, 400));
        assertEquals(200, upright.getWidth());
        assertEquals(100, upright.getHeight());

        // Orientation 6 compares the request turned (400x200): sample size 2, 400x200 turned to 200x400.
        Bitmap rotated = preview(loader.loadImagePreview(turned, turned.toString(), 200, 400));
        assertEquals(200, rotated.getWidth());
        assertEquals(400, rotated.getHeight());
        // A quarter turn clockwise puts the red left half on top.
        int top = rotated.getPixel(100, 50);
        int bottom = rotated.getPixel(100, 350);
        assertTrue(Integer.toHexString(top), Color.red(top) > 200 && Color.blue(top) < 60);
        assertTrue(Integer.toHexString(bottom), Color.blue(bottom) > 200 && Color.red(bottom) < 60);
    }
}
