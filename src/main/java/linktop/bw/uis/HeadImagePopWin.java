/*
 * Offers a bottom sheet with camera, gallery and back buttons, then turns the returned image into
 * a 200 by 200 head. setShowLocation must be called before setLayout, because the sheet is shown
 * over that view; setShowView names where the result appears. The camera writes to a fixed temp
 * file under Config.imageTempPath, while the gallery returns a content Uri. onImageResult decodes
 * either source at reduced size, crops the centre square with ThumbnailUtils, shows it in the
 * ImageView and keeps it for getBitmap.
 */
package linktop.bw.uis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.example.kidproject.R;

import java.io.File;
import java.io.InputStream;

import utils.common.Config;

/**
 * Head image chooser: camera or gallery. The activity's onActivityResult hands the result to
 * onImageResult, which makes a square head bitmap.
 */
public class HeadImagePopWin {
	/**
	 * These are the request codes that onImageResult matches. HEAD_SIZE is the side of the square
	 * head in pixels and also sets the decode sample size.
	 */
	private static final int REQUEST_CAMERA = 1, REQUEST_GALLERY = 2, HEAD_SIZE = 200;
	private Activity activity;
	private View location, showView;
	private Bitmap bitmap;
	private File cameraFile = new File(Config.imageTempPath, "head_temp.jpg");

	public HeadImagePopWin(Activity activity) {
		this.activity = activity;
	}

	/** the view the chooser is shown over */
	public void setShowLocation(View location) {
		this.location = location;
	}

	/** the ImageView that shows the chosen head */
	public void setShowView(View showView) {
		this.showView = showView;
	}

	@SuppressLint("InflateParams")
	public void setLayout() {
		View view = LayoutInflater.from(activity).inflate(R.layout.layout_choose_head, null);
		final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		view.findViewById(R.id.babyhead_btn_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
				// The camera app writes straight into cameraFile, so its folder has to exist
				// before the intent starts.
				cameraFile.getParentFile().mkdirs();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
				activity.startActivityForResult(intent, REQUEST_CAMERA);
			}
		});
		view.findViewById(R.id.babyhead_btn_choosephoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				activity.startActivityForResult(intent, REQUEST_GALLERY);
			}
		});
		view.findViewById(R.id.babyhead_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
		window.showAtLocation(location, Gravity.BOTTOM, 0, 0);
	}

	/** Call for RESULT_OK only. */
	public void onImageResult(int requestCode, Intent data) {
		Bitmap picture = null;
		try {
			if (requestCode == REQUEST_CAMERA) {
				// The full-size temp file takes priority. The small bitmap in the "data" extra is
				// used only when that file is absent or cannot be decoded.
				picture = cameraFile.exists() ? decode(Uri.fromFile(cameraFile)) : null;
				if (picture == null && data != null && data.getExtras() != null) {
					picture = (Bitmap) data.getExtras().get("data");
				}
			} else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
				picture = decode(data.getData());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (picture != null) {
			bitmap = ThumbnailUtils.extractThumbnail(picture, HEAD_SIZE, HEAD_SIZE);
			if (showView instanceof ImageView) {
				((ImageView) showView).setImageBitmap(bitmap);
			}
		}
	}

	private Bitmap decode(Uri uri) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = activity.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		// The sample size keeps the shorter side at roughly 400 px or more. A 3000 x 4000 photo
		// gives 3000 / 400 = 7; a 300 px image gives 0, which is raised to 1 for a full-size
		// decode.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / (2 * HEAD_SIZE));
		options.inJustDecodeBounds = false;
		in = activity.getContentResolver().openInputStream(uri);
		Bitmap result = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return result;
	}

	/** the chosen head, null when none */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
