/*
 * Builds one push-event popup from fields that the setters fill before showMessageWindow runs,
 * which reads them once, so setters called later don't change an open dialog. Recording playback
 * uses one static MediaPlayer and the static image view it animates, shared by all popups. Because
 * of that, starting a recording in one popup stops any other, and stopRecordAnim resets both.
 */
package com.zxing.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.kidproject.R;

import java.io.File;

import linktop.bw.activity.LogsSysMapsActivity;
import linktop.bw.uis.ToastUtil;
import utils.common.Config;

/**
 * Popup for push events: title, time and message. Style 1 (system/location message) has a "look"
 * button opening the map, style 0 (recording) a play button; SOS shows in red. It closes on the
 * "window_close" broadcast.
 */
public class MessageWindow {
	/**
	 * Shared by every MessageWindow; null when nothing plays.
	 */
	private static MediaPlayer player;
	/**
	 * The play button now animated; stopRecordAnim puts it back on the still icon.
	 */
	private static ImageView playingView;
	private Context context;
	/**
	 * Defaults to 0 (recording); the play button also needs fn.
	 */
	private int style;
	private boolean sos;
	private Intent lookIntent;
	private String fn;
	private ImageView redDot;

	public MessageWindow(Context context) {
		this.context = context;
	}

	/** 0 recording, 1 system / location message */
	public void setWindowStyle(int style) {
		this.style = style;
	}

	public void setLookClickListenner(double lat, double lng, int range, long timestamp, String title, String msg,
			int from) {
		// Map extras for LogsSysMapsActivity; the intent is started only when style is 1.
		lookIntent = new Intent(context, LogsSysMapsActivity.class);
		lookIntent.putExtra("lat", lat);
		lookIntent.putExtra("lng", lng);
		lookIntent.putExtra("radius", range);
		lookIntent.putExtra("from", from);
		lookIntent.putExtra("time", timestamp);
		lookIntent.putExtra("title", title);
		lookIntent.putExtra("message", msg);
	}

	public void showSOS() {
		sos = true;
	}

	/** the recording Config.audioPath + fn; redDot (unread mark) is hidden once it is played */
	public void setRecordListenner(String fn, String token, ImageView redDot) {
		this.fn = fn;
		this.redDot = redDot;
	}

	public void showMessageWindow(String title, String time, String message) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.shell_window_message);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.shell_msg_title);
		tvTitle.setText(sos ? context.getString(R.string.shell_sos) + " " + title : title);
		if (sos) {
			tvTitle.setTextColor(Color.RED);
			dialog.findViewById(R.id.shell_msg_root).setBackgroundColor(Color.parseColor("#FFE5E5"));
		}
		((TextView) dialog.findViewById(R.id.shell_msg_time)).setText(time);
		((TextView) dialog.findViewById(R.id.shell_msg_text)).setText(message);
		if (style == 1 && lookIntent != null) {
			View look = dialog.findViewById(R.id.shell_msg_look);
			look.setVisibility(View.VISIBLE);
			look.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(lookIntent);
					dialog.dismiss();
				}
			});
		}
		if (style == 0 && fn != null) {
			final ImageView play = (ImageView) dialog.findViewById(R.id.shell_msg_play);
			play.setVisibility(View.VISIBLE);
			play.setImageResource(R.drawable.anim_play_2);
			play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play(play);
				}
			});
		}
		dialog.findViewById(R.id.shell_msg_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				dialog.dismiss();
			}
		};
		// Registered for each shown dialog and unregistered in the dismiss listener, so the close
		// button, the look button and the broadcast all release it.
		context.registerReceiver(closeReceiver, new IntentFilter("window_close"));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				context.unregisterReceiver(closeReceiver);
				// Stops only playback that this dialog started; a recording started from another
				// popup keeps playing.
				if (playingView != null && playingView == dialog.findViewById(R.id.shell_msg_play)) {
					stopRecordAnim();
				}
			}
		});
		dialog.show();
	}

	private void play(ImageView play) {
		// Stops any current recording first, so only one plays at a time.
		stopRecordAnim();
		String path = Config.audioPath + fn;
		// A missing file shows a toast and leaves the button on its still icon, since the stop
		// above already reset it.
		if (!new File(path).exists()) {
			ToastUtil.show(context, R.string.shell_record_missing);
			return;
		}
		try {
			player = new MediaPlayer();
			player.setDataSource(path);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopRecordAnim();
				}
			});
			// prepare runs synchronously on the calling thread; on completion the listener resets
			// the icon and frees the player.
			player.prepare();
			player.start();
			playingView = play;
			// The playing drawable must be an AnimationDrawable for the cast below; any exception
			// in this block releases the player and resets the icon.
			play.setImageResource(R.drawable.anim_play);
			((AnimationDrawable) play.getDrawable()).start();
			// The unread mark hides only after playback has started.
			if (redDot != null) {
				redDot.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			stopRecordAnim();
		}
	}

	/** Stops the popup's recording and its animation. */
	public static void stopRecordAnim() {
		// Does nothing when nothing plays; release frees the player even while it is still
		// playing.
		if (player != null) {
			player.release();
			player = null;
		}
		if (playingView != null) {
			playingView.setImageResource(R.drawable.anim_play_2);
			playingView = null;
		}
	}
}
