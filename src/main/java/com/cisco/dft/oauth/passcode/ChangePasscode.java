/*
 * Screen for changing a four-digit passcode that is typed into one edit field and shown as four
 * indicator images. Each text change repaints the indicators, and a fourth character hands the
 * entry to validatePassCode, which uses the header text as its step. The steps are: the current
 * passcode is checked against PassCodeUtils, a new passcode is held in savedPassCode, and a
 * matching re-entry is saved before the screen finishes. The forgot-passcode link logs out through
 * AuthUtils and relaunches the app, and back reports a false match flag. The header text and a
 * pending first entry survive recreation through the saved instance state.
 */
package com.cisco.dft.oauth.passcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cisco.dft.oauth.activities.R;
import com.cisco.dft.oauth.utils.AuthUtils;
import com.cisco.dft.oauth.utils.GetIds;

/**
 * Acts as its own TextWatcher and click listener, so the edit field, the cancel button and the
 * forgot-passcode text all report here.
 */
public class ChangePasscode extends Activity implements TextWatcher, View.OnClickListener
{

	private TextView mTextViewHeader;
        private TextView mTextViewForgotPasscode;
	private EditText mEditText;
	/**
	 * First entry of the new passcode, held until the re-entry is compared with it; empty when
	 * nothing is pending.
	 */
	private String savedPassCode = "";
	/**
	 * Assigned the application context only on the forgot-passcode path.
	 */
	private static Context mCtx;
	private Button mButtonCancel;
	private RelativeLayout mRelative_layout_Cancel;
	private String mPackageName;
	private int mEnterAnimation, mExitAnimation, mDrawableGray, mDrawableWhite;


	private ImageView mImageViewOne;
	private ImageView mImageViewTwo;
	private ImageView mImageViewThree;
	private ImageView mImageViewFour;

	/**
	 * Indicators in digit order; its length of 4 is the entry length that triggers validation.
	 */
	private ImageView[] imageViews;

	
	public ChangePasscode()
	{
		// Sized here so that bindViews can fill it once onCreate runs.
		imageViews=new ImageView[4];
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mPackageName = getPackageName();
		// Resource ids are looked up by name under this app's package through GetIds.
		setContentView(GetIds.getResourseIdByName(mPackageName, "layout", "layout_passcode"));
		bindViews();
		getExtras();
		initListeners();
	}

	private void bindViews()
	{
		mTextViewHeader = (TextView)findViewById(GetIds.getResourseIdByName(mPackageName, "id", "id_textview_head"));
		mImageViewOne = (ImageView)findViewById(GetIds.getResourseIdByName(mPackageName, "id", "id_imageview_one"));
		mImageViewTwo = (ImageView)findViewById(GetIds.getResourseIdByName(mPackageName, "id", "id_imageview_two"));
		mImageViewThree = (ImageView)findViewById(GetIds.getResourseIdByName(mPackageName, "id", "id_imageview_three"));
		mImageViewFour = (ImageView)findViewById(GetIds.getResourseIdByName(mPackageName, "id", "id_imageview_four"));
		mButtonCancel = (Button)findViewById(GetIds.getResourseIdByName(mPackageName,"id","id_button_cancel"));
		mRelative_layout_Cancel=(RelativeLayout) findViewById(GetIds.getResourseIdByName(mPackageName, "id", "id_relative_layout_cancel"));
		mTextViewForgotPasscode=(TextView) findViewById(GetIds.getResourseIdByName(mPackageName,"id","id_textview_forgot_passcode"));
		mEditText=(EditText) findViewById(GetIds.getResourseIdByName(mPackageName,"id","id_edittext_focus"));

        mRelative_layout_Cancel.setVisibility(View.VISIBLE);

			mEditText.requestFocus();
		mEnterAnimation = GetIds.getResourseIdByName(mPackageName,"anim","screen_hide_to_bottom");
		mExitAnimation = GetIds.getResourseIdByName( mPackageName,"anim","screen_appear_from_top");
		// Gray marks a filled digit position and white an empty one.
		mDrawableGray = R.drawable.edittext_round_gray;
		mDrawableWhite = R.drawable.edittext_round_white;

		imageViews[0]=mImageViewOne;
		imageViews[1]=mImageViewTwo;
		imageViews[2]=mImageViewThree;
		imageViews[3]=mImageViewFour;



		
	}

	private void getExtras()
	{
		// Setting this prompt places validatePassCode in its first step, where entries are checked
		// against the stored passcode.
		mTextViewHeader.setText(PassCodeConstants.MSG_CURRENT_PASSWORD);
		clearEdit();
	}

	private void initListeners()
	{
		mEditText.addTextChangedListener(this);
		mButtonCancel.setOnClickListener(this);
                mTextViewForgotPasscode.setOnClickListener(this);



	}
	

	private void clearEdit()
	{
		mEditText.setText("");
		fillPassCodeColors("");
	}

	/**
	 * Packs the match flag under KEY_PASSCODE_MATCH_FLAG, returns RESULT_OK and finishes with the
	 * two transition animations.
	 */
	private void setResult(boolean isPassCodeMatched)
	{
		Intent intent = new Intent();
		intent.putExtra(PassCodeConstants.KEY_PASSCODE_MATCH_FLAG, isPassCodeMatched);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(mEnterAnimation, mExitAnimation);
	}

	private void showApplicationLauncherActivity() {
        mCtx  =getApplicationContext();
        AuthUtils.doLogOut(mCtx);
        PackageManager pm = mCtx.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(mCtx.getPackageName());
        // Logs out first, then starts this package's launch activity in a new task, clearing the
        // existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mCtx.startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The header is saved because its text is the flow's current step.
		bundle.putString("textviewheader", mTextViewHeader.getText().toString());
		// A code is stored only while a first new entry awaits re-entry.
		if(savedPassCode.length() != 0)
		{
			bundle.putString("code", savedPassCode);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			String val = savedInstanceState.getString("code");
			String headerText = savedInstanceState.getString("textviewheader");
			// At the re-enter step the saved code is the pending first entry rather than typed
			// digits, so it moves into savedPassCode and the indicators stay empty.
			if(headerText.equalsIgnoreCase(PassCodeConstants.MSG_RE_ENTER_PASSWORD))
			{
				savedPassCode = val;
				val = "";
			}
			mTextViewHeader.setText(headerText);
			if(val != null && val.length()>0){

				fillPassCodeColors(val);

				// A restored full-length code is validated at once.
				if(val.length()==imageViews.length){
					validatePassCode(val);
				}
			}
		}
	}

	private void validatePassCode(String enteredPassCode)
	{
		String text = mTextViewHeader.getText().toString().trim();
		// Yields "" when nothing is stored, so a four-character entry cannot match it.
		String storedPassCode = PassCodeUtils.getPassCode(this);
		// Example with stored "1234": entering 1234 sets the new-passcode prompt, entering 5678
		// holds it and asks for re-entry, and 5678 again saves it. Entering 5679 instead shows the
		// mismatch message and clears the held code, so the next entry starts over as a first
		// entry.
		if(text.equalsIgnoreCase(PassCodeConstants.MSG_NEW_PASSCODE)||text.equalsIgnoreCase(PassCodeConstants.MSG_DID_NOT_MATCH)){
			mTextViewHeader.setText(PassCodeConstants.MSG_RE_ENTER_PASSWORD);
			savedPassCode = enteredPassCode;
			clearEdit();}
		else if(text.equalsIgnoreCase(PassCodeConstants.MSG_RE_ENTER_PASSWORD))
		{
			mTextViewForgotPasscode.setVisibility(View.GONE);
			if(savedPassCode.equalsIgnoreCase(enteredPassCode))
			{
				clearEdit();
				savePassCodeInfo(enteredPassCode);
			}
			else
			{
				mTextViewHeader.setText(PassCodeConstants.MSG_DID_NOT_MATCH);
				savedPassCode = "";
				clearEdit();
			}
		}
		else{
			// Reached for both the current-passcode prompt and the invalid message, so after a
			// wrong entry the next one is checked against the stored value again.
			if(enteredPassCode.equalsIgnoreCase(storedPassCode))
			{
				mTextViewHeader.setText(PassCodeConstants.MSG_NEW_PASSCODE);
				mTextViewForgotPasscode.setVisibility(View.GONE);
				clearEdit();
			}
			else
			{
				mTextViewHeader.setText(PassCodeConstants.MSG_INVALID);
				clearEdit();
			}
		}

	}

	private void savePassCodeInfo(String enteredPassCode)
	{
		// Saves the passcode, marks the user as no longer first-time and finishes without setting
		// a result.
		PassCodeUtils.savePassCode(this, enteredPassCode);
		PassCodeUtils.setFirstTimeUserFlag(this, false);
		finish();
	}	
	
	
	private void fillPassCodeColors(String passCode)
	{
		int count=passCode.length();
		// Always paints four positions; an entry of 4 or more characters grays all of them.
		for(int i=0;i<4;i++)
		{
			if(i<count)
				imageViews[i].setBackgroundResource(mDrawableGray);
			else
				imageViews[i].setBackgroundResource(mDrawableWhite);

		}
	}

	@Override
	public void afterTextChanged(Editable passCodeEditable) {
		fillPassCodeColors(passCodeEditable.toString());
		// Fires only at exactly four characters. clearEdit inside validatePassCode empties the
		// field, which calls back here with length 0 and only repaints.
		if(passCodeEditable.toString().length()==imageViews.length){
			validatePassCode(passCodeEditable.toString());
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}


	@Override
	protected void onResume()
	{
		super.onResume();
		mEditText.requestFocus();
		// Entry happens only through the focused edit field, so the keyboard is shown on every
		// resume.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onClick(View v)
	{
		// Cancel finishes without setting a result, unlike back.
		if(v == mButtonCancel){
			finish();
		}else if(v == mTextViewForgotPasscode){
			dismissKeyboard();
			showApplicationLauncherActivity();
		}
	}

	@Override
	public void onBackPressed() {
		// setResult(false) reports that no passcode match took place before the screen finishes.
		setResult(false);
		super.onBackPressed();
	}

	private void dismissKeyboard(){
		InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current visibility before the relaunch.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
	}
}
