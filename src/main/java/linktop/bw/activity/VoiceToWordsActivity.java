/*
 * Checks that the audio file named by the "voice_file_name" extra exists under Config.recordPath.
 * If the name is empty or the file is missing, it hides the progress bar and shows a toast. When
 * the file exists, nothing more is done here and the progress bar stays visible.
 */
package linktop.bw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.example.kidproject.R;

import java.io.File;

import linktop.bw.uis.ToastUtil;

import utils.common.Config;

/**
 * 语音转文字
 *
 */
public class VoiceToWordsActivity extends AppCompatActivity {

	private ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_to_words);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		Intent intent = getIntent();
		if (intent != null) {
			String fn = intent.getStringExtra("voice_file_name");
			if (TextUtils.isEmpty(fn)) {
				mProgress.setVisibility(View.GONE);
				ToastUtil.show(this, "文件名为空，无法转换");
			} else {
				// The name is appended to recordPath as is, so the directory string must end with
				// a separator.
				String audioPath = Config.recordPath + fn;
				File file = new File(audioPath);
				if (!file.exists()) {
					mProgress.setVisibility(View.GONE);
					ToastUtil.show(this, "找不到语音文件");
				}
			}
		}
	}
}
