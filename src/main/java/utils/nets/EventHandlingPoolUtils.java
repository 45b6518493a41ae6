/*
 * Keeps one lazily created four-thread executor behind a synchronized singleton accessor, so every
 * runnable queued through execute shares at most four worker threads. It also shrinks picture
 * files into JPEG bytes by sampling them down and then compressing them.
 */
package utils.nets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The shared background pool, and image bytes for the square page. */
public class EventHandlingPoolUtils {
    private static EventHandlingPoolUtils instance;
    private ExecutorService pool = Executors.newFixedThreadPool(4);

    public static synchronized EventHandlingPoolUtils newInstance() {
        if (instance == null) {
            instance = new EventHandlingPoolUtils();
        }
        return instance;
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    /** The picture at the path, scaled to at most 800 px a side, as JPEG bytes (null when unreadable). */
    public byte[] getimage(String imageFilePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // This first pass only reads the size. The loop then doubles the sample until the longer
        // side fits: for example, 3000x2000 gives 3000, 1500, then 750, so the sample is 4 and the
        // result is about 750x500.
        BitmapFactory.decodeFile(imageFilePath, opts);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / sample > 800) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, opts);
        // For an unreadable file the size stays unset, so the sample stays 1, the second decode
        // yields null, and null is returned.
        return bitmap == null ? null : decodeImage(bitmap, 80);
    }

    public byte[] decodeImage(Bitmap bitmap, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        return bos.toByteArray();
    }
}
