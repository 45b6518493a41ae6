/*
 * Shows the first-launch introduction once; its start button clears the first-launch flag and
 * replaces this screen with SMSLoginActivity.
 */
package linktop.bw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.kidproject.R;

import utils.common.SPUtils;

/**
 * 首次启动的介绍页：看过后清除首次启动标记，进入登录。
 */
public class SpanlishActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_spanlish);
		findViewById(R.id.btn_spanlish_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// WelcomeActivity shows this page while the flag is true; nothing else clears it.
				SPUtils.put(SpanlishActivity.this, SPUtils.ISFIRST, false);
				startActivity(new Intent(SpanlishActivity.this, SMSLoginActivity.class));
				// finish removes the introduction, so Back from the login screen does not show it
				// again.
				finish();
			}
		});
	}
}
