/*
 * Gives each screen a shared toolbar frame and one reusable progress dialog; subclasses call
 * setContentLayout before setToolbar, since only setContentLayout registers the toolbar with
 * LQMBaseActivity.
 */
package linktop.bw.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.example.kidproject.R;

/**
 * Screen frame: the layout given to setContentLayout goes below a shared toolbar with three slots.
 */
public class BaseActivity extends AppCompatActivity {
	protected Context mContext;
	/**
	 * Holds the toolbar slots; it receives this activity as its context in setContentLayout.
	 */
	private LQMBaseActivity base = new LQMBaseActivity();
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	public void setContentLayout(int layoutResId) {
		setContentView(R.layout.shell_activity_base);
		base.mContext = this;
		base.findAndRegisterView((Toolbar) findViewById(R.id.shell_toolbar));
		// Attaches the screen's own layout inside the frame's content container rather than
		// replacing the frame.
		getLayoutInflater().inflate(layoutResId, (ViewGroup) findViewById(R.id.shell_content), true);
	}

	/** position -1 left, 0 centre, 1 right; see LQMBaseActivity.setToolbar */
	public void setToolbar(int position, int icon, String text, View.OnClickListener listener) {
		base.setToolbar(position, icon, text, listener, this);
	}

	public View.OnClickListener getDefualtClickListener(Activity a) {
		return LQMBaseActivity.finishListener(a);
	}

	public void showProgressDialog(String message, boolean canceledOnTouchOutside) {
		// One dialog per activity, reused: a later call only changes its message and touch
		// setting.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		mProgressDialog.setMessage(message);
		// Not shown again while already showing, nor for a finishing activity.
		if (!mProgressDialog.isShowing() && !isFinishing()) {
			mProgressDialog.show();
		}
	}

	public void dismissProgressDialog() {
		// Does nothing before the first show or when the dialog is already hidden.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
