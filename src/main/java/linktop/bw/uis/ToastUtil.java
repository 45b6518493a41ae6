/*
 * Turns a resource id or a string into a short toast built on the application context. It runs the
 * toast directly when already on the main thread and posts it to the main looper from any other
 * thread.
 */
package linktop.bw.uis;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short toasts; safe from worker threads, a null context shows nothing. */
public class ToastUtil {

	public static void show(Context context, int resId) {
		if (context != null) {
			show(context, context.getString(resId));
		}
	}

	public static void show(final Context context, final String msg) {
		if (context == null) {
			return;
		}
		Runnable toast = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		};
		// Toast creation needs a Looper thread; posting to the main looper means the calling
		// thread does not need one.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			toast.run();
		} else {
			new Handler(Looper.getMainLooper()).post(toast);
		}
	}
}
