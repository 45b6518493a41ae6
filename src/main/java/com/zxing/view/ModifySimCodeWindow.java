/*
 * Keeps one shared instance whose context and watch id are replaced on each getInstance call, so
 * showMessageWindow works with the latest caller's values. It builds a dialog with a phone-number
 * field; the positive button stores a non-empty number for that watch and mirrors it into
 * BearApplication.simCode when that watch is the current one.
 */
package com.zxing.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.example.kidproject.R;

import java.util.List;

import linktop.bw.activity.BearApplication;
import linktop.bw.uis.BaseDialog;
import utils.common.SPUtils;

/**
 * Asks for the new SIM number of a watch that reported a new SIM card and stores it. From a
 * receiver context it shows over the app's top open screen, or not at all when none is open.
 */
public class ModifySimCodeWindow {
	private static ModifySimCodeWindow instance;
	private Context context;
	private String pid;

	private ModifySimCodeWindow() {
	}

	public static ModifySimCodeWindow getInstance(Context context, String pid) {
		if (instance == null) {
			instance = new ModifySimCodeWindow();
		}
		instance.context = context;
		instance.pid = pid;
		return instance;
	}

	@SuppressLint("InflateParams")
	public void showMessageWindow() {
		// A non-Activity context, such as a receiver's, can't host a dialog, so the last live
		// Activity in the app's list is used instead.
		Context ctx = context instanceof Activity ? context : topActivity();
		if (ctx == null) {
			return;
		}
		// Copied so that a later getInstance call can't change which watch this dialog saves for.
		final String devid = pid;
		final BaseDialog dialog = new BaseDialog(ctx);
		dialog.setTitle(R.string.shell_new_sim);
		View view = LayoutInflater.from(ctx).inflate(R.layout.layout_edittext, null);
		final EditText editText = (EditText) view.findViewById(R.id.editText1);
		editText.setHint(R.string.shell_new_sim_hint);
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		dialog.setCustomView(view);
		final Context appContext = ctx.getApplicationContext();
		dialog.setPositiveButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String simCode = editText.getText().toString().trim();
				// Empty input keeps the dialog open and stores nothing.
				if (!TextUtils.isEmpty(simCode)) {
					SPUtils.StoreDeviceSimCode(appContext, devid, simCode);
					if (BearApplication.deviceId.equals(devid)) {
						BearApplication.simCode = simCode;
					}
					dialog.dismiss();
				}
			}
		});
	}

	private static Context topActivity() {
		List<Activity> activities = BearApplication.getInstance().activities;
		// Walks from the list's end, skipping activities that are finishing or already destroyed.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).isFinishing() && !activities.get(i).isDestroyed()) {
				return activities.get(i);
			}
		}
		return null;
	}
}
