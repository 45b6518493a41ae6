// Stand-in for the JPush SDK's cn.jpush.android.api.InstrumentedActivity (an Activity reporting resume/pause to JPush).
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
