package linktop.bw.uis;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.kidproject.R;

import linktop.bw.activity.MainActivity;
import linktop.bw.activity.SubSquarePageActivity;

/**
 * First-use guide over the screen, one tip per step. The main guide ends by opening the square's
 * "my" page (MainActivity.guideToMyUrl), whose own step ends with SubSquarePageActivity.hideGuideWindow.
 */
public class GuiderWindow {
	private Activity activity;
	private Dialog dialog;
	private TextView tvText;
	private Button btnNext;
	private String[] steps;
	private int step;

	/** @param step the step to start from */
	public GuiderWindow(Activity activity, int step) {
		this.activity = activity;
		this.step = step;
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.shell_window_guide);
		dialog.setCancelable(false);
		tvText = (TextView) dialog.findViewById(R.id.shell_guide_text);
		btnNext = (Button) dialog.findViewById(R.id.shell_guide_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GuiderWindow.this.step++;
				if (GuiderWindow.this.step < steps.length) {
					showStep();
				} else if (GuiderWindow.this.activity instanceof MainActivity) {
					((MainActivity) GuiderWindow.this.activity).guideToMyUrl();
				} else if (GuiderWindow.this.activity instanceof SubSquarePageActivity) {
					((SubSquarePageActivity) GuiderWindow.this.activity).hideGuideWindow();
				} else {
					cancel();
				}
			}
		});
	}

	public GuiderWindow show() {
		dialog.show();
		return this;
	}

	/** Guide of the main screen. */
	public void startGuide() {
		start(R.array.shell_guide_main);
	}

	/** Guide of the square's "my" page. */
	public void startStepMy() {
		start(R.array.shell_guide_my);
	}

	private void start(int stepsRes) {
		steps = activity.getResources().getStringArray(stepsRes);
		step = Math.max(0, Math.min(step, steps.length - 1));
		showStep();
	}

	private void showStep() {
		tvText.setText(steps[step]);
		btnNext.setText(step == steps.length - 1 ? R.string.shell_got_it : R.string.shell_next);
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void cancel() {
		dialog.cancel();
	}
}
