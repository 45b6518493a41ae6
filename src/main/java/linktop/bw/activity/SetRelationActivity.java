/*
 * Lets the user choose how they relate to a device's wearer, either from six preset check boxes or
 * as a typed-in name, and sends that relation to the server. The launching intent supplies the
 * device id, the current relation to pre-check, and whether this screen may be left with back.
 * onClick ticks one preset and clears the rest, copies the choice into tvRelation, and the bottom
 * button then either opens the free-text dialog when tvRelation is empty or calls updateToSrv. A
 * success reply reaches setSuccess, which stores the relation and then closes this screen or
 * reopens MainActivity.
 */
package linktop.bw.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;

import com.example.kidproject.R;
import com.umeng.analytics.MobclickAgent;

import linktop.bw.uis.BaseDialog;
import linktop.bw.uis.ToastUtil;

import utils.common.CheckUtil;
import utils.common.DevListUtil;
import utils.common.LogUtils;
import utils.common.SPUtils;
import utils.interfaces.OnResultListener;
import utils.nets.UpdateRelationAsync;

/**
 * Suppressed because initCustomView inflates the dialog layout with a null parent.
 */
@SuppressLint("InflateParams")
public class SetRelationActivity extends BaseActivity implements
		OnClickListener {
	
	/**
	 * Only this value, compared against the "typeIntent" extra, sets canGoBack; any other value,
	 * including a missing extra, leaves back disabled.
	 */
	public static final String TYPE_BACK = "back";
	public static final String TYPE_NO_BACK = "noback";

	/**
	 * Its label switches between ok and relation_other, but its click action depends only on
	 * whether tvRelation is empty, not on the label.
	 */
	private Button btnOther;

	/**
	 * Read in onCreate before any click can occur, so onClick can reset every unselected label to
	 * it.
	 */
	private int textColorDefault;
	
	private CheckBox mCbDad, mCbMom, mCbGrandfather, mCbGrandmother,
	          mCbGrandpa, mCbGrandma;
	
	/**
	 * Comes from the "relation" extra and may be null until initView replaces null with "".
	 */
	private String mRelation;
	
	private	TextView tvDad, tvMom, tvGrandfather, tvGrandmother, tvGrandpa,
	                            tvGrandma, tvRelation;
	
	private EditText mEtText;
	
	/**
	 * Overwritten by initIntent with the extra, which may be null; updateToSrv tests it with
	 * TextUtils.isEmpty, which covers both null and "".
	 */
	private String devid = "";
	
	private String typeIntent;
	
	/**
	 * Decides both whether the toolbar shows a back action and whether the back key is allowed,
	 * and also which exit path setSuccess takes.
	 */
	private boolean canGoBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_set_relation);
		
		// Registered in the application's activity list so that finishActivities in setSuccess can
		// close the tracked screens before MainActivity opens.
		BearApplication.getInstance().activities.add(this);
		
		// Must run before initToolBar, which reads canGoBack, and before initView, which reads
		// mRelation.
		initIntent();
		
		initToolBar();
		
		textColorDefault = getResources().getColor(R.color.color_unchecked);
		
		initView();
	}


	private void initToolBar(){
		// 设置标题
		if(canGoBack){
			// The back action is added only when leaving is allowed; the title call below runs in
			// either case.
			setToolbar(-1, -11, "default", getDefualtClickListener(this));
		}
		setToolbar(0, 0, getString(R.string.set_relation), null);
	}
	
	private void initView() {
		
		mCbDad = (CheckBox) findViewById(R.id.cb_dad);
		mCbMom = (CheckBox) findViewById(R.id.cb_mom);
		mCbGrandfather = (CheckBox) findViewById(R.id.cb_grandfather);
		mCbGrandmother = (CheckBox) findViewById(R.id.cb_grandmother);
		mCbGrandpa = (CheckBox) findViewById(R.id.cb_grandpa);
		mCbGrandma = (CheckBox) findViewById(R.id.cb_grandma);
		
		tvRelation = (TextView) findViewById(R.id.tv_relation);
		tvDad = (TextView) findViewById(R.id.tv_dad);
		tvMom = (TextView) findViewById(R.id.tv_mom);
		tvGrandfather = (TextView) findViewById(R.id.tv_grandfather);
		tvGrandmother = (TextView) findViewById(R.id.tv_grandmother);
		tvGrandpa = (TextView) findViewById(R.id.tv_grandpa);
		tvGrandma = (TextView) findViewById(R.id.tv_grandma);
		
		btnOther = (Button) findViewById(R.id.btn_other);
		btnOther.setOnClickListener(this);
		
		// Guards checkRelation, which calls equals on its argument and would throw on null.
		if( null == mRelation){
			mRelation = "";
		}
		
		mCbDad.setOnClickListener(this);
		mCbMom.setOnClickListener(this);
		mCbGrandfather.setOnClickListener(this);
		mCbGrandmother.setOnClickListener(this);
		mCbGrandpa.setOnClickListener(this);
		mCbGrandma.setOnClickListener(this);
		// The relation passed in is shown pre-checked when it is one of the presets.
		checkRelation(mRelation);
	}
	
	/**
	 * Ticks the preset box whose string equals relation and colours its label, so "" matches
	 * nothing. It neither clears the other boxes nor touches tvRelation or btnOther. For example,
	 * a relation equal to getString(R.string.mom) checks mCbMom and turns tvMom to color_mom.
	 */
	private void checkRelation(String relation){
		if( !"".equals(relation) && relation.equals(getString(R.string.dad))){
			mCbDad.setChecked(true);
			tvDad.setTextColor(getResources().getColor(R.color.color_dad));
		  }
		
			if( !"".equals(relation) && relation.equals(getString(R.string.mom)) ){
				mCbMom.setChecked(true);
				tvMom.setTextColor(getResources().getColor(R.color.color_mom));
			}
			
			if( !"".equals(relation) &&  relation.equals(getString(R.string.grandfather)) ){
				mCbGrandfather.setChecked(true);
				tvGrandfather.setTextColor(getResources().getColor(R.color.color_grandfather));
			}
			
			if( !"".equals(relation) && relation.equals(getString(R.string.grandmother)) ){
				mCbGrandmother.setChecked(true);
				tvGrandmother.setTextColor(getResources().getColor(R.color.color_grandmother));
			}
			
			if( !"".equals(relation) && relation.equals(getString(R.string.grandpa)) ){
				mCbGrandpa.setChecked(true);
				tvGrandpa.setTextColor(getResources().getColor(R.color.color_grandpa));
			}
			if( !"".equals(relation) && relation.equals(getString(R.string.grandma)) ){
				mCbGrandma.setChecked(true);
				tvGrandma.setTextColor(getResources().getColor(R.color.color_grandma));
			}

	}
	
	

	private void initIntent() {
		Intent intent = getIntent();
		// getStringExtra yields null when the extra is absent, so devid, typeIntent and mRelation
		// can all be null here.
		devid = intent.getStringExtra("devid");
		typeIntent = intent.getStringExtra("typeIntent");
		mRelation = intent.getStringExtra("relation");
		
		if(TYPE_BACK.equals(typeIntent)){
			canGoBack = true;
		}
	}

	@Override
	public void onClick(View v) {

		// A CheckBox has already toggled itself when this listener runs, so isChecked reports the
		// new state. In the checked branch every other box is cleared, so tvRelation holds exactly
		// this preset's text.
		if(v.getId() == R.id.cb_dad){
			if(mCbDad.isChecked()){
				mCbDad.setChecked(true);
				mCbMom.setChecked(false);
				mCbGrandfather.setChecked(false);
				mCbGrandmother.setChecked(false);
				mCbGrandpa.setChecked(false);
				mCbGrandma.setChecked(false);
				tvRelation.setText(R.string.dad);
				tvDad.setTextColor(getResources().getColor(R.color.color_dad));
				tvMom.setTextColor(textColorDefault);
				tvGrandfather.setTextColor(textColorDefault);
				tvGrandmother.setTextColor(textColorDefault);
				tvGrandpa.setTextColor(textColorDefault);
				tvGrandma.setTextColor(textColorDefault);
				btnOther.setText(R.string.ok);
			} else{
				// Unchecking empties tvRelation, so the next press of btnOther opens the free-text
				// dialog instead of uploading.
				mCbDad.setChecked(false);
				tvDad.setTextColor(textColorDefault);
				tvRelation.setText("");
				btnOther.setText(R.string.relation_other);
			}
		} else if(v.getId() == R.id.cb_mom){
			if(mCbMom.isChecked()){
				mCbDad.setChecked(false);
				mCbMom.setChecked(true);
				mCbGrandfather.setChecked(false);
				mCbGrandmother.setChecked(false);
				mCbGrandpa.setChecked(false);
				mCbGrandma.setChecked(false);
				tvRelation.setText(R.string.mom);
				tvDad.setTextColor(textColorDefault);					
				tvMom.setTextColor(getResources().getColor(R.color.color_mom));
				tvGrandfather.setTextColor(textColorDefault);
				tvGrandmother.setTextColor(textColorDefault);
				tvGrandpa.setTextColor(textColorDefault);
				tvGrandma.setTextColor(textColorDefault);
				btnOther.setText(R.string.ok);
			} else{
				mCbMom.setChecked(false);
				tvMom.setTextColor(textColorDefault);
				tvRelation.setText("");
				btnOther.setText(R.string.relation_other);
			}
			
		} else if(v.getId() == R.id.cb_grandfather){
			if(mCbGrandfather.isChecked()){
				mCbDad.setChecked(false);
				mCbMom.setChecked(false);
				mCbGrandfather.setChecked(true);
				mCbGrandmother.setChecked(false);
				mCbGrandpa.setChecked(false);
				mCbGrandma.setChecked(false);
				tvRelation.setText(R.string.grandfather);
				tvDad.setTextColor(textColorDefault);					
				tvMom.setTextColor(textColorDefault);
				tvGrandfather.setTextColor(getResources().getColor(R.color.color_grandfather));
				tvGrandmother.setTextColor(textColorDefault);
				tvGrandpa.setTextColor(textColorDefault);
				tvGrandma.setTextColor(textColorDefault);
				btnOther.setText(R.string.ok);
			} else{
				mCbGrandfather.setChecked(false);
				tvGrandfather.setTextColor(textColorDefault);
				tvRelation.setText("");
				btnOther.setText(R.string.relation_other);
			}
		} else if(v.getId() == R.id.cb_grandmother){
			if(mCbGrandmother.isChecked()){
				mCbDad.setChecked(false);
				mCbMom.setChecked(false);
				mCbGrandfather.setChecked(false);
				mCbGrandmother.setChecked(true);
				mCbGrandpa.setChecked(false);
				mCbGrandma.setChecked(false);
				tvRelation.setText(R.string.grandmother);
				tvDad.setTextColor(textColorDefault);					
				tvMom.setTextColor(textColorDefault);
				tvGrandfather.setTextColor(textColorDefault);
				tvGrandmother.setTextColor(getResources().getColor(R.color.color_grandmother));
				tvGrandpa.setTextColor(textColorDefault);
				tvGrandma.setTextColor(textColorDefault);
				btnOther.setText(R.string.ok);
			} else{
				mCbGrandmother.setChecked(false);
				tvGrandmother.setTextColor(textColorDefault);
				tvRelation.setText("");
				btnOther.setText(R.string.relation_other);
			}
		} else if(v.getId() == R.id.cb_grandpa){
			if(mCbGrandpa.isChecked()){
				mCbDad.setChecked(false);
				mCbMom.setChecked(false);
				mCbGrandfather.setChecked(false);
				mCbGrandmother.setChecked(false);
				mCbGrandpa.setChecked(true);
				mCbGrandma.setChecked(false);
				tvRelation.setText(R.string.grandpa);
				tvDad.setTextColor(textColorDefault);					
				tvMom.setTextColor(textColorDefault);
				tvGrandfather.setTextColor(textColorDefault);
				tvGrandmother.setTextColor(textColorDefault);
				tvGrandpa.setTextColor(getResources().getColor(R.color.color_grandpa));
				tvGrandma.setTextColor(textColorDefault);
				btnOther.setText(R.string.ok);
			} else{
				mCbGrandpa.setChecked(false);
				tvGrandpa.setTextColor(textColorDefault);
				tvRelation.setText("");
				btnOther.setText(R.string.relation_other);
			}
		} else if(v.getId() == R.id.cb_grandma){
			if(mCbGrandma.isChecked()){
				mCbDad.setChecked(false);
				mCbMom.setChecked(false);
				mCbGrandfather.setChecked(false);
				mCbGrandmother.setChecked(false);
				mCbGrandpa.setChecked(false);
				mCbGrandma.setChecked(true);
				tvRelation.setText(R.string.grandma);
				tvDad.setTextColor(textColorDefault);					
				tvMom.setTextColor(textColorDefault);
				tvGrandfather.setTextColor(textColorDefault);
				tvGrandmother.setTextColor(textColorDefault);
				tvGrandpa.setTextColor(textColorDefault);
				tvGrandma.setTextColor(getResources().getColor(R.color.color_grandma));
				btnOther.setText(R.string.ok);
			} else{
				mCbGrandma.setChecked(false);
				tvGrandma.setTextColor(textColorDefault);
				tvRelation.setText("");
				btnOther.setText(R.string.relation_other);
			}
		}else if(v.getId() == R.id.btn_other){
			// The text is trimmed first, so a relation of only spaces also opens the dialog. For
			// example, after Dad is ticked, tvRelation holds the dad string and a press uploads
			// it, while after unticking it the dialog appears.
			String relation = tvRelation.getText().toString().trim();
			if(TextUtils.isEmpty(relation)){
				showInsertRelationDlg();
			} else {
				updateToSrv(relation);
			}
		}

	}

	private void showInsertRelationDlg() {
		// A new dialog and a new EditText are created on each press, so the positive listener
		// always reads the field of the dialog being shown.
		final BaseDialog baseDialog = new BaseDialog(this);
		baseDialog.setTitle(getString(R.string.relation_other));
		baseDialog.setCustomView(initCustomView());
		baseDialog.setNegativeButton(null);
		baseDialog.setPositiveButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = mEtText.getText().toString();
				
				// Illegal characters are checked first, then length, and a rejected name keeps the
				// dialog open. For example, a nine-character name passes the character check but
				// fails the limit of 7 and shows max_length_relation.
				boolean charIllegal = CheckUtil.isCharIllegal(name);
				if(charIllegal){
					ToastUtil.show(getBaseContext(), R.string.charIll);
				} else if (name.length() > 7) {
					ToastUtil.show(getBaseContext(), R.string.max_length_relation);
				} else {
					// A typed name that equals a preset string also ticks that preset's box,
					// without clearing any box already ticked.
					checkRelation(name);
					// An empty accepted name turns the button back to relation_other and clears
					// tvRelation, so the next press opens the dialog again.
					if(!"".equals(name)){
						btnOther.setText(R.string.ok);
					} else {
						btnOther.setText(R.string.relation_other);
					}
					tvRelation.setText(name);
					baseDialog.dismiss();
				}
			}
		});
	}

	private View initCustomView() {

		// Inflated with a null root and handed to the dialog through setCustomView; mEtText then
		// points at this new field.
		View view = getLayoutInflater().inflate(R.layout.layout_edittext, null);
		mEtText = (EditText) view.findViewById(R.id.editText1);
		
		mEtText.setHint(R.string.insert_other_relation);
		return view;
	}
	
	private void updateToSrv(final String name){
		
		// Without a device id nothing is sent: setSuccess(null) skips all storage and only
		// performs the exit navigation.
		if(TextUtils.isEmpty(devid)){
			ToastUtil.show(getBaseContext(), "抱歉！邦邦熊遇到点问题，无法成功设置关系，可能需要重启app后再设置");
			setSuccess(null);
		} else {
			// Not cancelable; the callback dismisses it on every result path before any
			// navigation.
			showProgressDialog(getString(R.string.waiting), false);
			new UpdateRelationAsync(this, devid, name, new OnResultListener() {
				
				@Override
				public void onResult(int resultCode, String result) {
					boolean isSuccess = false;					
					// Only HTTP 200 with a body of exactly "success" counts as success. The body
					// "nomoney" gets its own message, a code of -1 shows check_net, and every
					// other outcome shows set_relation_fail.
					if (resultCode == HttpURLConnection.HTTP_OK) {

						if ("success".equals(result)) {

							isSuccess = true;
							ToastUtil.show(SetRelationActivity.this, R.string.set_relation_suc);
						} else if ("nomoney".equals(result)) {
							ToastUtil.show(SetRelationActivity.this,
									R.string.nomoney);
						} else {
							ToastUtil.show(SetRelationActivity.this, R.string.set_relation_fail);
						}

					} else if (resultCode == -1) {

						ToastUtil.show(SetRelationActivity.this, R.string.check_net);
					} else {

						ToastUtil.show(SetRelationActivity.this, R.string.set_relation_fail);
					}
					
					dismissProgressDialog();
					// A failure leaves the user on this screen with the current selection, so they
					// can press the button again.
					if(isSuccess){
						setSuccess(name);
					}
				}
			}).execute();
		}
		
	}
	
	/**
	 * A null or empty relation skips the device-list refresh and the local storage and goes
	 * straight to the exit logic.
	 */
	private void setSuccess(String relation){
		if(!TextUtils.isEmpty(relation)){
			DevListUtil.getInstance().refresh(getApplicationContext(), false);
	
			// The relation is stored under the account string saved with key "_userI" together
			// with devid.
			String username = SPUtils.getAccountString(this, "_userI");
	
			LogUtils.e("+++++++++++", "username: "+ username +",devid: " + devid + ",relation: " + relation );
			SPUtils.storeUserNDevRelation(this, username, devid, relation);
		}
		// A screen that may go back updates the application's relation for devid and just
		// finishes. Otherwise the tracked activities are finished and MainActivity is started.
		if(canGoBack){
			if(!TextUtils.isEmpty(relation)){
				BearApplication.getInstance().setRelation(devid, relation, 0);
			}
			finish();
		} else {
			BearApplication.getInstance().finishActivities();
			startActivity(new Intent(SetRelationActivity.this, MainActivity.class));
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Paired with onPause so the analytics agent records this screen's sessions.
	    MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When back is not allowed, the event is consumed without calling super, so the activity
		// stays open and a toast asks the user to set a relation. Every other key, and back when
		// allowed, goes to the default handling.
		if((keyCode == KeyEvent.KEYCODE_BACK) && (!canGoBack)){
			ToastUtil.show(getBaseContext(), R.string.set_up_relationship_please);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
